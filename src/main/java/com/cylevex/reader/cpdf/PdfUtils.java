package com.cylevex.reader.cpdf;

import com.cylevex.reader.app.Utils;
import com.cylevex.reader.pdf.CharCodeToUnicode;
import com.cylevex.reader.pdf.XRef;
import com.cylevex.reader.render.FontObj;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;

public class PdfUtils 
{
	public static final float SCALE_DEV_TO_USER = 0.24f;
	public static final float SCALE_USER_TO_DEV = 4.1666665f;

	//=================================================================
	// Integer to String Conversion Methods.
	//=================================================================
	static String intToNumberStr(int i, int nbDigits, int divider) 
	{
		String s = intToFloatStr(i, nbDigits, divider);
		// Strips only a trailing ".0". For example, 300 over 100 gives "3.0" and returns "3",
		// while 250 over 100 stays "2.5".
		if(s.endsWith(".0")) s = s.substring(0, s.indexOf('.'));
		return s;
	}

	static String intToFloatStr(int i, int nbDigits, int divider) 
	{
		String s;
		// An exact match returns "1.0" directly, so the float division is never used for this
		// case.
		if (i == divider) 
			s = "1.0";
		else 
			s = fltToFloatStr((float)i / (float)divider, nbDigits);

		return s;
	}

	static String fltToNumberStr(float flt, int nbDigits) 
	{
		String s = fltToFloatStr(flt, nbDigits);
		if(s.endsWith(".0")) s = s.substring(0, s.indexOf('.'));
		return s;
	}

	/**
	 * Truncates the output of Float.toString and never rounds. Digits stop after nbDigits
	 * decimals, or just before the first run of two zeroes. For example, "3.1002" with 4 digits
	 * gives "3.1", and "1.2500001" with 3 digits gives "1.25".
	 */
	static String fltToFloatStr(float flt, int nbDigits) 
	{
		String fltBuf = Float.toString(flt);
		int fltLen  = fltBuf.length();
		int decIdx  = fltBuf.indexOf('.') + 1;
		int firstDigit = decIdx;
		int digitEnd = Math.min(fltLen, decIdx + nbDigits);
		// cut the digits off at the first two consecutive zeroes
		int zeroes = 0;
		while (decIdx < digitEnd) 
		{
			if (fltBuf.charAt(decIdx++) == '0')
				zeroes++;
			else
				zeroes = 0;
			if (zeroes == 2) 
			{
				break;
			}
		}
		// A single trailing zero read at the digit limit is also dropped, because zeroes still
		// counts it.
		int endIdx = decIdx - zeroes;
		// keep at least one decimal digit
		if (endIdx == firstDigit) 
			endIdx++;
		return fltBuf.substring(0, endIdx);
	}

	// returns an XYRect around the two points, padded by buffer on each side
	static XYRect createClipBox(float x1, float y1, float x2, float y2, float buffer)
	{
		XYRect clipBox = new XYRect();
		if (x1 < x2) 
		{
			clipBox.x	   = (int) (x1 - buffer);
			// The +1 makes both end points inclusive, and the 0.5 rounds before the int cast. For
			// example, x1=10, x2=20 and buffer=2 give x=8 and width=(int)(11+0.5+4)=15.
			clipBox.width  = (int) ((x2 - x1 + 1) + 0.5f + 2 * buffer);
		}
		else 
		{
			clipBox.x      = (int) (x2 - buffer);
			clipBox.width  = (int) ((x1 - x2 + 1) + 0.5f + 2 * buffer);
		}
		if (y1 < y2) 
		{
			clipBox.y      = (int) (y1 - buffer);
			clipBox.height = (int) ((y2 - y1 + 1) + 0.5f + 2 * buffer);
		}
		else 
		{
			clipBox.y      = (int) (y2 - buffer);
			clipBox.height = (int) ((y1 - y2 + 1) + 0.5f + 2 * buffer);
		}
		return clipBox;
	}

	/**
	 * Formats the operator that sets the stroke or fill color.
	 * Parm stroking is true for stroking, false for fill. Grayscale
	 * colors give a G/g op, all others give r g b RG/rg.
	 * 
	 * @param colorSpec - the color
	 * @param stroking - use for stroking colors
	 * 
	 * @return String F.ex. 0.0 1.0 0.0 RG/rg (pure green)
	 */
	static String formatColorOp (PdfColor colorSpec, boolean stroking) 
	{
		StringBuffer buf = new StringBuffer();
		if (colorSpec.isGrayscale()) 
		{
			buf.append(colorSpec.toGrayString()); 
			buf.append(stroking ? " G" : " g");
		}
		else 
		{
			buf.append(colorSpec.toString());
			buf.append(stroking ? " RG" : " rg"); 
		}
		return buf.toString();
	}
	/**
	  * Formats the operator that sets the stroke or fill color.
	  * Parm stroking is true for stroking, false for fill. Grayscale
	  * colors give a G/g op, all others give r g b RG/rg.
	  *
	  * @param colorSpec   - the color
	  * @param stroking - use for stroking colors
	  * @return String F.ex. 0.0 1.0 0.0 RG/rg (pure green)
	  */
	static String renderColorOp (PdfColor colorSpec, boolean stroking) 
	{
		StringBuffer buf = new StringBuffer();
		if (colorSpec.isGrayscale()) 
		{
			buf.append(colorSpec.toGrayString());
			buf.append(stroking ? " G" : " g");
		}
		else 
		{
			buf.append(colorSpec.toString());
			buf.append(stroking ? " RG" : " rg"); 
		}
		return buf.toString();
	}

	public static String longToPdfDate(long timeValue)
	{
		StringBuffer buff = new StringBuffer();
		
		try
		{
			// PDF date string: D:YYYYMMDDHHmmSS followed by the time zone offset
		
			Date sysDate = new Date( timeValue );

			Calendar cal = Calendar.getInstance();
			cal.setTime( sysDate );

			SimpleDateFormat sdf = new SimpleDateFormat("'D:'yyyyMMddHHmmss");
			
			buff.append( sdf.format( sysDate ) );

			TimeZone tz = TimeZone.getDefault();
			// The offset is used only in whole hours.
			int tzOffset = tz.getOffset(1, cal.get(Calendar.YEAR), 
					cal.get(Calendar.MONTH), 
					cal.get(Calendar.DAY_OF_MONTH), 
					cal.get(Calendar.DAY_OF_WEEK), 
					cal.get(Calendar.MILLISECOND) );

			// Integer division truncates toward zero, so +5:30 is written as "+05'00'" and -3:30
			// as "-03'00'".
			tzOffset /= 3600000; // convert msec into hours	
			
			if (tzOffset ==0 )
			{
				buff.append('Z');
			}
			else if (tzOffset > 0)
			{
				buff.append('+');
			}
			else 
			{
				buff.append('-');
			}

			tzOffset = Math.abs(tzOffset);

			if (tzOffset < 10)
			{
				buff.append('0');
			}
			
			buff.append(tzOffset);
			buff.append("'00'"); // hardcode minutes to 0
		}
		catch(Exception ex)
		{
		}
		
		// If an exception occurs partway through, whatever was appended so far is returned, which
		// may be "".
		return buff.toString();
	}
	
	/** Get the value(s) for the specified field.
	 * If the Value array is not empty and Opt exists,
	 * map values to their corresponding Opt entry. */
	public static String[] getFieldValues(PdfField f) 
	{
		String[] values = null;
		PdfField.FieldValue val = f.getValue();
		if (val == null)
			return null;
		if (val.isArray()) 
		{
			values = val.getArray();
		} else 
		{
			String single = null;
			if (val.isName()) 
			{
				single = val.getName().getName();
			} else if(val.isString()) 
			{
				single = val.getString();
			}
			if (single!=null) 
			{
				values = new String[] { single };
			}
		}
		if (values != null) 
		{
			Object[] opt = f.getOptArray();
			Object[] export = f.getOptExport();
			// Without export values, the raw values are returned unmapped. The test uses only the
			// first export entry.
			if (opt == null || export == null || export[0]==null)
				return values;
			Vector<String> vals = new Vector<String>();
			int len = values.length;
			for (int i = 0; i < len; ++i) 
			{
				String s = values[i];
				int index = 0;
				// Each value is looked up among the export values, and the Opt entry at the same
				// index is returned. opt must be at least as long as export. A value with no
				// matching export entry is dropped, so the result can be shorter than the input.
				for (Object exp : export) 
				{
					if(((String)exp).equals(s))
						break;
					++index;
				}
				if(index < export.length)
					vals.addElement((String)opt[index]);
			}
			values = vals.toArray(new String[vals.size()]);
		}
		return values;
	}

	public static byte[] deflate(byte[] stream) throws Exception
	{
		Deflater deflater = new Deflater();
		deflater.setInput(stream);
		// finish() has to come before the loop, otherwise deflate() would keep waiting for more
		// input and finished() would never become true.
		deflater.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(stream.length);
		byte[] buf = new byte[1024];
		while (!deflater.finished()) 
		{
			int compBytes = deflater.deflate(buf);
			bos.write(buf, 0, compBytes);
		}
		bos.close();
		return bos.toByteArray();
	}
	
	 public static String decodeText(String s) 
     {
    	   if(s != null)
    	   {
    		   //
    		   // Text starting with the byte order mark FE FF is UTF-16BE
    		   //
		       if(s.startsWith("\u00fe\u00ff")) 
		       {
						StringBuffer stringbuffer = new StringBuffer();
						
						  // Each pair of chars is read as the high and low byte of one UTF-16BE
						  // unit, starting after the two mark bytes. Only the low 8 bits of each
						  // char are used, and an odd trailing byte is ignored.
						  for(int i = 2; i + 1 < s.length(); i+=2) {
		                   stringbuffer.append((char)((s.charAt(i) & 0xff) << 8 | s.charAt(i + 1) & 0xff)); 	 				   
						 }
		                 
		                 s = stringbuffer.toString();
		       }
		       
		       // Replace any end-of-lines with \n
		       s = Utils.replace(s, "\r\n", "\n");
		       s = Utils.replace(s, "\r", "\n");
    	   }
         return s;
     }
	 
	 public static void writeEncodedText(String s, FontObj fontObj, XRef xref, int ref, int gen, DataOutputStream dos)
	 {
		String encodedStr = encodeText(s, fontObj, false);
	
		//
		// Remove the first and last delimiter
		String innerStr = encodedStr.substring(1, encodedStr.length()-1);
		
		try
		{

		    byte[] cryptBytes = xref.encodeText(innerStr, ref, gen);
		    dos.writeBytes("(");
		    dos.write(cryptBytes);
		    dos.writeBytes(")");
		}
		catch(IOException ex)
		{
			// Just write the encoded string
			try {
			    // If encoding throws an IOException, the encoded string is written unencrypted
			    // with its original delimiters. A failure in this write is ignored.
			    dos.writeBytes(encodedStr);
			}
			catch(Exception ex2)
			{
				
			}		   					
		}
		
	 }

	public static String encodeText(String s, FontObj fontObj, boolean addByteOrderMark) 
	{
		StringBuffer buf = new StringBuffer();
		try {
			// without a font, the characters are used as they are
			
			char[] chars; 
			if (fontObj == null) 
			{
				chars = s.toCharArray();			
			}
			else
			{
				chars = PdfUtils.unicodeToCharCode(s, fontObj, false);
			}
			boolean hex = false;

			// For non-CID fonts, hex is chosen only when a code from the mapping has a nonzero
			// high byte, so string mode can safely keep just the low byte.
			if ((fontObj == null) || (fontObj.gfxFont == null) || !fontObj.gfxFont.isCIDFont() )
			{	
	    		//
	    		// Check to see if we need to use hex encoding
	    		//
	    		int len = chars.length;
	    		for (int i = 0; i < len; i++) {
	    			int c = chars[i];
	    			if ((c & 0xff00) != 0) 
	    			{
	    				hex = true;
	    				break;
	    			}
	    		}
			}
			else
			{
				// A CID Font is always hex encoded
				hex = true;
			}
			
			if (hex) {
				// hex mode - convert each code (2 bytes) to hex, line feeds are dropped
				buf.append('<');
				if (addByteOrderMark) 
				{
					buf.append("FEFF");
				}
				int len = chars.length;
				for (int i = 0; i < len; i++) {
					int c = chars[i];
					if (c != '\n')
					{						
						int temp = ((c >> 12) & 0x0f); 
						buf.append((char)(temp + (temp > 9? ('A' - 10): '0')));
						temp = ((c >> 8) & 0x0f); buf.append((char)(temp + (temp > 9? ('A' - 10): '0')));
						temp = ((c >> 4) & 0x0f); buf.append((char)(temp + (temp > 9? ('A' - 10): '0')));
						temp = ((c)      & 0x0f); buf.append((char)(temp + (temp > 9? ('A' - 10): '0')));
					}

				}
				buf.append('>');
			} else {
				// string mode - append the low byte of each char. 
				// Non-ASCII bytes and ( ) \ are written as octal escapes.
		        buf.append('(');
				int len = chars.length;
				for (int i = 0; i < len; i++) 
				{
					int c = chars[i] & 0xff;
					// An escape is always three octal digits, so 0xE9 (233) is written as \351.
					if ((c > 127) || (c == '(') || (c == ')') || (c == '\\')) {
						// escape non-normal chars
						buf.append('\\');
						buf.append((char)(((c>>6)&7) + '0'));
						buf.append((char)(((c>>3)&7) + '0'));
						buf.append((char)((c&7)      + '0'));
					} 
					else 
					{
						if(c == '\n')
						{
							if (fontObj == null)
							{
								buf.append("\\r");
							}
							else
							{
								// With a font, a line feed is written as a space
								buf.append(' ');								
							}
						}
						else
						{
							buf.append((char)c);	
						}
					}
				}
		        buf.append(')');
			}
			s = buf.toString();
		}
		catch (Exception e) {
			// fall back to escaping the raw text
			s = Utils.replace(s, "(","\\050");
			s = Utils.replace(s,")","\\051");
			s = Utils.replace(s,"\n", "\\r");			
		}
		
		return s;
	}
	
	public static String encodeName(String s)
	{
		StringBuffer buf = new StringBuffer();

		try
		{
			char[] chars = s.toCharArray();
		    for (int i = 0; i < chars.length; i++) 
		    {
		    	char c = chars[i];
		      
		        // Characters outside 33..126, and # and /, become # followed by at least two hex
		        // digits. A space becomes "#20" and a tab becomes "#09".
		        if ((c != '#') && (c != '/') && (c != '\t') && (c != ' ') && (c != '\r') && (c != '\n')
		        		&& (c >= 33) && (c <= 126))
		        {
		        	buf.append(c);
		        }
		        else
		        {
		        	buf.append('#');
		        	if (c < 16)
		        	{
		        		buf.append('0');
		        	}
		        	buf.append(Integer.toHexString(c));
		        }
		    }
		    
		    s = buf.toString();
		}
		catch (Exception e) 
		{
			// just return original string
		}
		return s;
	 }
	
	public static char[] unicodeToCharCode(String s, FontObj fontObj,
			boolean skipNotdef) 
	{
		char[] chars = s.toCharArray();
		int len = s.length();

		// fontObj.gfxFont must not be null.
		CharCodeToUnicode toUnicode = fontObj.gfxFont.getToUnicode();
		for (int i = 0; i < len; i++) {
			// Chars up to 0xff pass through unchanged. Only higher chars go through the ToUnicode
			// reverse lookup.
			if ( chars[i] > 0xff ) 
			{
				int c = toUnicode.mapToCharCode(chars[i]);
				
				// A result of 0 counts as unmapped. With skipNotdef set, the 0 itself is stored.
				if ((c==0) && (skipNotdef==false)) {
					// Unmapped characters become the currency sign (164)
					chars[i] = 164;			
				}
				else
				{
					chars[i] = (char)c;					
				}
			}
		}
		
		return chars;
	}
	
	/**
	 * Simple utility class to create a separator string. 
	 * Valid within for-loops.
	 * <br>Example:
	 * 
	 * <pre>
	 * StringBuffer buf = new StringBuffer();
	 * Separator separator = new Separator(", ");
	 * for (String s : strings) 
	 * {
	 *   buf.append(separator);
	 *   buf.append(s);
	 * }
	 * </pre>
	 * 
	 * <br>
	 * <b>Yields </b><br>
	 * s1, s2, s3, ...
	 */
	public static class Separator 
	{
		/**
		 * Each instance is used once. The first toString() returns "" and every later call returns
		 * the separator, so create a new Separator for each loop.
		 */
		boolean first = true;
		private final String s;

		public Separator(char c) 
		{
			s = "" + c;
		}
		
		public Separator(String str) 
		{
			s = str;
		}

		@Override
		public String toString() 
		{
			if (!first) 
				return s;
			else 
			{
				first = false; 
				return "";
			}
		}
	
		/**
		 * 
		 * @param iterable
		 * @return true if <code>iterable</code> has no elements
		 */
		public static <T> boolean isEmpty(Iterable<T> iterable)
		{
			return !iterable.iterator().hasNext();
		}
		
		/**
		 * Puts <code>wrap</code> before and after the elements of <code>iterable</code>,
		 * which are separated by <code>separator</code>
		 * @param wrap
		 * @param iterable
		 * @param separator
		 * @return the wrapped string, or "" if <code>iterable</code> is empty
		 */
		public static <T> String wrap(String wrap, Iterable<T> iterable, String separator)
		{
			return wrap(wrap, wrap, iterable, separator);
		}

		/**
		 * Valid begin and end corresponds to '{', '[', '(', etc
		 * @param begin - those characters that begin an object - '{', '[', '('. You can also just put the wrap character.
		 * @param end   - those characters that end an object - '}', ']', ')'. You can also just put the wrap character.
		 * @param iterable
		 * @param between
		 * @return the wrapped string, or "" if <code>iterable</code> is empty
		 */
		public static <T> String wrap(String begin, String end, Iterable<T> iterable, String between)
		{
			if (!isEmpty(iterable))
			{
				String result = begin;
				Separator s = new Separator(between);
				for( T element : iterable)
				{
					// String concatenation calls s.toString() exactly once per element, so the
					// separator goes only between elements.
					result += s + element.toString();
				}
				result += end;
				return  result;
			}
			else
			{
				return "";
			}
		}

		/**
		 * Valid begin and end corresponds to '{', '[', '(', etc
		 * @param begin - those characters that begin an object - '{', '[', '('. You can also just put the wrap character.
		 * @param end   - those characters that end an object - '}', ']', ')'. You can also just put the wrap character.
		 * @param elements
		 * @param between
		 * @return the wrapped string, or "" if <code>elements</code> is empty
		 */
		public static <T> String wrap(String begin, String end, T[] elements, String between)
		{
			// elements must not be null. An empty array gives "" without begin or end.
			if (!(elements.length == 0))
			{
				String result = begin;
				Separator s = new Separator(between);
				for( T element : elements)
				{
					result += s + element.toString();
				}
				result += end;
				return  result;
			}
			else
			{
				return "";
			}
		}		
	}
}
