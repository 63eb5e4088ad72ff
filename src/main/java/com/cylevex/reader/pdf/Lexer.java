/*
 * Tokenizer for PDF syntax. getObj skips white space and % comments, then dispatches on the first
 * character to the number, string, hex string, name or keyword reader. Each reader sets tok.type
 * and either tok.obj or intNum/floatNum. All reading goes through getChar and lookChar, which move
 * on to the next stream of an array when one runs out, so a single token may continue across a
 * stream boundary. Errors are reported and turned into an error token (type 13) instead of being
 * thrown.
 */
package com.cylevex.reader.pdf;

//------------------------------------------------------------------------
// Lexer
//------------------------------------------------------------------------

/**
 * Splits a stream (or an array of content streams, read one after the other) into PDF tokens,
 * filling a PDFObject with the codes listed there. Names and keywords are interned Strings, so
 * callers compare them with ==. A token ends where the next character is not part of it; that
 * character is only looked at, never consumed, so getPos() sits right after the token.
 */
class Lexer {
	/**
	 * Null when the lexer reads a single stream.
	 */
	private PDFArray streams;
	/**
	 * Index of the current element in streams, or -1 before the first.
	 */
	private int strPtr;
	private PDFStream curStr;

	Lexer(XRef xref, PDFStream str) {
		curStr = str;
		if (curStr != null) {
			curStr.reset();
		}
	}

	/**
	 * Content streams given as an array: elements that are not streams are skipped.
	 */
	Lexer(XRef xref, PDFArray streams) {
		// strPtr -1 makes nextStream start its scan at element 0.
		this.streams = streams;
		strPtr = -1;
		nextStream();
	}

	static boolean isSpace(int c) {
		// NUL also counts as white space.
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	private static boolean isDelimiter(int c) {
		return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
				|| c == '/' || c == '%';
	}

	private static boolean isRegular(int c) {
		return c != -1 && !isSpace(c) && !isDelimiter(c);
	}

	private static int hexValue(int c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		return -1;
	}

	/**
	 * Moves to the next stream of the array, passing over other elements; false when there is none
	 * (the last stream stays current).
	 */
	private boolean nextStream() {
		if (streams == null) {
			return false;
		}
		// Elements that are not streams are reported and passed over; strPtr still advances, so
		// they are never scanned again.
		for (int i = strPtr + 1; i < streams.getLength(); i++) {
			Object obj = streams.get(i);
			if (obj instanceof PDFStream) {
				// The previous stream is closed only once a next stream has been found, so at the
				// end of the array the last stream stays open for getPos and close.
				if (curStr != null) {
					curStr.close();
				}
				strPtr = i;
				curStr = (PDFStream) obj;
				curStr.reset();
				return true;
			}
			strPtr = i;
			PDFError.error(-1, "Weird page contents");
		}
		return false;
	}

	private int getChar() {
		int c;
		// On -1 from the current stream it moves to the next stream and retries. -1 comes back
		// only when every stream is exhausted or there is no stream at all.
		while ((c = curStr != null ? curStr.getChar() : -1) == -1 && nextStream()) {
		}
		return c;
	}

	private int lookChar() {
		int c;
		// Peeking at the end of one stream switches to the next and peeks there without consuming
		// anything from it.
		while ((c = curStr != null ? curStr.lookChar() : -1) == -1 && nextStream()) {
		}
		return c;
	}

	void getObj(PDFObject tok) {
		int c;
		boolean comment = false;

		// Cleared so that token kinds which set no object, such as null or numbers, do not carry
		// the previous token's object.
		tok.obj = null;
		// skip white space and comments
		while (true) {
			c = getChar();
			if (c == -1) {
				// Type 12 marks the end of input, which can also arrive inside a comment.
				tok.type = 12;
				return;
			}
			if (comment) {
				// A comment runs to the end of the line; the newline itself ends it and is
				// skipped.
				if (c == '\r' || c == '\n') {
					comment = false;
				}
			} else if (c == '%') {
				comment = true;
			} else if (!isSpace(c)) {
				break;
			}
		}

		switch (c) {
		case '0': case '1': case '2': case '3': case '4':
		case '5': case '6': case '7': case '8': case '9':
		// A lone sign also goes to getNumber and gives integer 0; a lone point gives real 0.
		case '+': case '-': case '.':
			getNumber(c, tok);
			break;
		case '(':
			getLiteralString(tok);
			break;
		case '<':
			// The first '<' is already consumed; a second one makes the dictionary opener,
			// anything else starts a hex string.
			if (lookChar() == '<') {
				getChar();
				tok.type = 5;
				tok.obj = "<<";
			} else {
				getHexString(tok);
			}
			break;
		case '>':
			if (lookChar() == '>') {
				getChar();
				tok.type = 5;
				tok.obj = ">>";
			} else {
				error(tok, "Illegal character '>'");
			}
			break;
		case '/':
			getName(tok);
			break;
		case '[':
			tok.type = 5;
			tok.obj = "[";
			break;
		case ']':
			tok.type = 5;
			tok.obj = "]";
			break;
		case '{':
			tok.type = 5;
			tok.obj = "{";
			break;
		case '}':
			tok.type = 5;
			tok.obj = "}";
			break;
		case ')':
			error(tok, "Illegal character ')'");
			break;
		default:
			getKeyword(c, tok);
			break;
		}
	}

	private void error(PDFObject tok, String msg) {
		PDFError.error(getPos(), msg);
		tok.type = 13;
		tok.obj = ErrorObj.error;
	}

	/**
	 * [+-]digits[.digits]: an integer, or a real when there is a point or the integer overflows.
	 */
	private void getNumber(int c, PDFObject tok) {
		StringBuilder sb = new StringBuilder();
		// A leading point already makes the number real.
		boolean real = c == '.';
		sb.append((char) c);
		while (true) {
			c = lookChar();
			if (c >= '0' && c <= '9') {
				sb.append((char) c);
			} else if (c == '.' && !real) {
				real = true;
				sb.append('.');
			} else {
				break;
			}
			// A character is consumed only after it has been accepted, so the character that ends
			// the number is left for the next token.
			getChar();
		}
		String s = sb.toString();
		double value = 0;
		boolean digits = false;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				digits = true;
				break;
			}
		}
		if (digits) {
			if (!real) {
				try {
					tok.type = 1;
					// A leading plus is stripped before parsing.
					tok.intNum = Integer.parseInt(s.charAt(0) == '+' ? s.substring(1) : s);
					tok.floatNum = tok.intNum;
					return;
				} catch (NumberFormatException e) {
					// too large for an int: taken as a real
				}
			}
			// Reached for reals and for integers too large for an int; for example, 3000000000
			// becomes real 3.0E9.
			value = Double.parseDouble(s);
		}
		// No digits at all, such as a lone '-', gives integer 0.
		if (!real && !digits) {
			tok.type = 1;
			tok.intNum = 0;
			tok.floatNum = 0;
			return;
		}
		tok.type = 2;
		// Narrowed to float; intNum is not set for reals.
		tok.floatNum = (float) value;
	}

	/**
	 * (...) with nested parentheses and backslash escapes. Unescaped bytes are kept as they are.
	 */
	private void getLiteralString(PDFObject tok) {
		StringBuilder sb = new StringBuilder();
		// Balanced parentheses inside the string are kept as text; only the ')' that brings depth
		// to 0 ends the string.
		int depth = 1;
		int c;
		while (true) {
			c = getChar();
			if (c == -1) {
				// At the end of input, the text read so far is still returned as a string token.
				PDFError.error(getPos(), "Unterminated string");
				break;
			} else if (c == '(') {
				++depth;
			} else if (c == ')') {
				if (--depth == 0) {
					break;
				}
			} else if (c == '\\') {
				c = getChar();
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case '0': case '1': case '2': case '3':
				case '4': case '5': case '6': case '7': {
					int v = c - '0';
					// Up to three octal digits; for example, \101 gives 65, and & 0xff keeps \777
					// within a byte as 255.
					for (int i = 0; i < 2 && lookChar() >= '0' && lookChar() <= '7'; i++) {
						v = (v << 3) + (getChar() - '0');
					}
					c = v & 0xff;
					break;
				}
				case '\r':
					// a backslash before the end of line continues the string on the next line
					if (lookChar() == '\n') {
						getChar();
					}
					continue;
				case '\n':
					continue;
				case -1:
					PDFError.error(getPos(), "Unterminated string");
					tok.type = 6;
					tok.obj = new PDFString(sb.toString());
					return;
				default:
					// \\, \(, \) and any other character stand for themselves
					break;
				}
			}
			sb.append((char) c);
		}
		tok.type = 6;
		tok.obj = new PDFString(sb.toString());
	}

	/**
	 * <...> hex digits, white space ignored; an odd final digit is taken as if followed by 0.
	 */
	private void getHexString(PDFObject tok) {
		StringBuilder sb = new StringBuilder();
		int hi = -1;
		int c;
		// Stops at '>' (which is consumed) or at the end of input.
		while ((c = getChar()) != '>') {
			if (c == -1) {
				PDFError.error(getPos(), "Unterminated hex string");
				break;
			}
			if (isSpace(c)) {
				continue;
			}
			int d = hexValue(c);
			if (d < 0) {
				PDFError.error(getPos(), "Illegal character <" + Integer.toHexString(c) + "> in hex string");
				// A bad character is reported and skipped, and the string carries on.
				continue;
			}
			if (hi < 0) {
				hi = d;
			} else {
				// Two digits make one char; for example, 4 then F gives 0x4F.
				sb.append((char) ((hi << 4) | d));
				hi = -1;
			}
		}
		if (hi >= 0) {
			// For example, <ABC> gives 0xAB then 0xC0.
			sb.append((char) (hi << 4));
		}
		tok.type = 6;
		tok.obj = new PDFString(sb.toString());
	}

	/**
	 * /Name with #xx escapes, stored with its slash: "/Name".
	 */
	private void getName(PDFObject tok) {
		StringBuilder sb = new StringBuilder();
		sb.append('/');
		int c;
		while (isRegular(c = lookChar())) {
			getChar();
			if (c == '#') {
				// #xx becomes one char only when two hex digits follow. With only one digit, '#'
				// and that digit are kept; with none, '#' is appended as it is.
				int d1 = hexValue(lookChar());
				if (d1 >= 0) {
					int c1 = getChar();
					int d2 = hexValue(lookChar());
					if (d2 >= 0) {
						getChar();
						sb.append((char) ((d1 << 4) | d2));
						continue;
					}
					sb.append('#').append((char) c1);
					continue;
				}
			}
			sb.append((char) c);
		}
		tok.type = 4;
		// Interned so names compare with ==; for example, /A#20B is stored as "/A B".
		tok.obj = sb.toString().intern();
	}

	/**
	 * true and false give a Boolean (type 0), null gives type 3, anything else a command (type 5).
	 */
	private void getKeyword(int c, PDFObject tok) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) c);
		// Reads until white space, a delimiter or the end of input; for example, BT/F1 stops at
		// the slash.
		while (isRegular(c = lookChar())) {
			getChar();
			sb.append((char) c);
		}
		String s = sb.toString();
		if (s.equals("true")) {
			tok.type = 0;
			tok.obj = Boolean.TRUE;
		} else if (s.equals("false")) {
			tok.type = 0;
			tok.obj = Boolean.FALSE;
		} else if (s.equals("null")) {
			// tok.obj stays null, as cleared in getObj.
			tok.type = 3;
		} else {
			tok.type = 5;
			tok.obj = s.intern();
		}
	}

	void close() {
		if (curStr != null) {
			curStr.close();
		}
	}

	int getPos() {
		// -1 when there is no stream.
		return curStr != null ? curStr.getPos() : -1;
	}

	void setPos(int pos) {
		if (curStr != null) {
			curStr.setPos(pos, 0);
		}
	}

	/**
	 * Percentage of the input read: streams of an array done, plus the position in the current
	 * one where its file or memory stream reports it.
	 */
	int getProgress() {
		// A single-stream lexer counts as one part.
		int n = streams != null ? streams.getLength() : 1;
		int part = 0;
		if (curStr != null) {
			BaseStream base = curStr.getBaseStream();
			if ((base instanceof FileStream || base instanceof MemStream) && base.getLength() > 0) {
				// Long arithmetic keeps the position times 100 from overflowing an int, and the
				// result is clamped to 0..100.
				part = (int) ((long) (curStr.getPos() - base.getStart()) * 100 / base.getLength());
				part = Math.max(0, Math.min(100, part));
			}
		}
		// For example, with 4 streams and the third (strPtr 2) half read: (200 + 50) / 4 = 62.
		return (Math.max(strPtr, 0) * 100 + part) / Math.max(n, 1);
	}

	int getRawChar() {
		return getChar();
	}

	int lookRawChar() {
		return lookChar();
	}

	PDFStream getStream() {
		return curStr;
	}

	void skipChar() {
		getChar();
	}

	/**
	 * Stops after \n, \r or \r\n, so a CRLF pair is consumed whole.
	 */
	void skipToNextLine() {
		int c;
		while (true) {
			c = getChar();
			if (c == -1 || c == '\n') {
				return;
			}
			if (c == '\r') {
				if (lookChar() == '\n') {
					getChar();
				}
				return;
			}
		}
	}
}
