/*
 * A mutable token slot: type decides which of intNum, floatNum or obj holds the value. toObject()
 * gives that value as one Object.
 */
package com.cylevex.reader.pdf;

/**
 * Token and value holder filled by Lexer.getObj and Parser.getObj(PDFObject). Callers reuse one
 * instance for many values, so whoever keeps a value copies it out (see PDFDict.add).
 *
 * type: 0 boolean, 1 integer (intNum), 2 real (floatNum), 3 null, 4 name ("/Name"), 5 command or
 * delimiter, 6 string (PDFString), 7 array, 8 dictionary, 9 stream, 10 reference, 12 end of input,
 * 13 error, 14 none (nothing buffered). Names and commands are interned Strings.
 */
public class PDFObject {
	/**
	 * A new holder starts as type 14, so it reads as nothing buffered.
	 */
	public int type = 14;
	public int intNum;
	public float floatNum;
	public Object obj;

	public PDFObject() {
	}

	/**
	 * The value as Parser.getObj() returns it: Integer for type 1, Float for type 2, obj otherwise.
	 */
	Object toObject() {
		switch (type) {
		case 1:
			// The boxed value does not change when the holder is filled again later.
			return Integer.valueOf(intNum);
		case 2:
			return Float.valueOf(floatNum);
		default:
			return obj;
		}
	}
}
