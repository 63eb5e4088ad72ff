/*
 * Turns the Lexer's token stream into PDF objects (numbers, names, arrays, dictionaries, indirect
 * references, strings and streams) by recursive descent with two tokens of lookahead held in
 * curToken and nextToken. Two parallel getObj families do the same parsing: one fills a
 * caller-supplied PDFObject holder, the other returns plain Java objects such as Integer, Float,
 * PDFArray or PDFDict. Every consuming step goes through shift, which also tracks inlineImgState
 * so the bytes after an ID command are not lexed. When a file key is given, strings are decrypted
 * as they are read and stream bodies are wrapped in DecryptStream.
 */
package com.cylevex.reader.pdf;

class Parser {
    private XRef xref;
    private Lexer lexer;
    /**
     * The token under inspection, with nextToken as the one-token lookahead; shift swaps the two
     * objects rather than allocating, so both instances are reused for the life of the parser.
     */
    private PDFObject curToken;
    private PDFObject nextToken;

    /**
     * When false, a dictionary followed by 'stream' is returned as a plain dictionary and no
     * PDFStream is built.
     */
    private boolean allowStreams;
    /**
     * 0 means normal lexing; 1 and 2 count the shifts after an ID token, during which nextToken is
     * a type 14 placeholder rather than lexed data.
     */
    private int inlineImgState;

    Parser(XRef xrefIn, Lexer lexerIn, boolean allowStreamsIn) {
        xref = xrefIn;
        lexer = lexerIn;
        inlineImgState = 0;
        allowStreams = allowStreamsIn;
        curToken = new PDFObject();
        nextToken = new PDFObject();
        // Both lookahead slots are primed here so curToken already holds the first token before
        // any getObj call.
        lexer.getObj(curToken);
        lexer.getObj(nextToken);
    }

    void close() {
        lexer.close();
    }

    // Get the next object from the input stream into <pdfObj>.
    void getObj(PDFObject pdfObj) {
		getObj(pdfObj, (byte[])null, 0, 0, 0, 0);
    }

    /**
     * Parses one complete object starting at curToken into pdfObj; the encryption parameters are
     * only used when fileKey is non-null.
     */
    void getObj(PDFObject pdfObj, byte[] fileKey, int encAlgorithm, int keyLength, int objNum, int objGen) {
        // After inline image data both tokens are placeholders, so they are re-read from wherever
        // the lexer now stands.
        if (inlineImgState == 2) {
            lexer.getObj(curToken);
            lexer.getObj(nextToken);
            inlineImgState = 0;
        }
 
        if (curToken.type == 2) {
            pdfObj.type = 2;
            pdfObj.floatNum = curToken.floatNum;
            shift();
        }
        else if (curToken.type == 5) {
            if (curToken.obj == "[") {
                shift();
                PDFArray array = new PDFArray(xref);
                // Elements are parsed with the Object-returning variant; the loop stops at ']' or
                // at token type 12, which the error below reports as end of file.
                while (curToken.type != 12 && (curToken.type != 5 || curToken.obj != "]"))
                    array.add(getObj(fileKey, encAlgorithm, keyLength, objNum, objGen));
                if (curToken.type == 12) {
                    PDFError.error(getPos(), "End of file inside arrray");
                }
                shift();
                pdfObj.type = 7;
                pdfObj.obj = array;
            }
            else if (curToken.obj == "<<") {
                shift();
                PDFDict dict = new PDFDict(xref);
                while (curToken.type != 12 && (curToken.type != 5 || curToken.obj != ">>")) {
                    // A non-name key is reported and dropped, and scanning resumes at the next
                    // token.
                    if (curToken.type != 4) {
                        PDFError.error(getPos(), "Dictionary key must be a name object");
                        shift();
                    }
                    else {
                        String key = (String) curToken.obj;
                        shift();
                        // A key followed by token type 12 or 13 ends the dictionary early, and
                        // that key is left out.
                        if (curToken.type == 12 || curToken.type == 13) {
                            break;
                        }
                        getObj(pdfObj, fileKey, encAlgorithm, keyLength, objNum, objGen);
                        dict.add(key, pdfObj);
                    }
                }
                if (curToken.type == 12) {
                    PDFError.error(getPos(), "End of file inside dictionary");
                }
                // a dictionary followed by 'stream' starts a stream object
                if (allowStreams && nextToken.type == 5 && nextToken.obj == "stream") {
                    PDFStream stream = makeStream(dict, fileKey, encAlgorithm, keyLength, objNum, objGen);
                    if (stream != null) {
                        pdfObj.type = 9;
                        pdfObj.obj = stream;
                    }
                    else {
                        pdfObj.type = 13;
                    }
                }
                else {
                    shift();
                    pdfObj.type = 8;
                    pdfObj.obj = dict;
                }
            }
            else {
                pdfObj.type = 5;
                pdfObj.obj = curToken.obj;
                shift();
            }
        }
        else if (curToken.type == 1) {
            int num = curToken.intNum;
            shift();
            // "num gen R" is an indirect reference
            if (curToken.type == 1 && nextToken.type == 5 && nextToken.obj == "R") {
                pdfObj.type = 10;
                pdfObj.obj = new PDFRef(num, curToken.intNum);
                shift();
                shift();
            }
            else {
                pdfObj.type = 1;
                pdfObj.intNum = num;
                // Integers also fill floatNum, so a reader taking the numeric value as a float
                // gets the same number.
                pdfObj.floatNum = num;
            }
        }
        else {
            // strings in encrypted documents are decrypted here
            if (curToken.type == 6 && fileKey != null) {
                String s = ((PDFString) curToken.obj).getString();
                // Each char is narrowed to its low 8 bits, so the string is handled as a byte
                // string for decryption.
                byte[] inBuf = new byte[s.length()];
                for (int i = 0; i < s.length(); i++) {
                    inBuf[i] = (byte) s.charAt(i);
                }
                // The bytes are run through a DecryptStream over an in-memory copy and read until
                // getChar returns -1; objNum and objGen are passed through from the caller.
                DecryptStream decrypt = new DecryptStream(new MemStream(inBuf, 0, s.length(), null), fileKey,
                        encAlgorithm, keyLength, objNum, objGen);
                decrypt.reset();
                StringBuffer strBuf = new StringBuffer();
                while (true) {
                    int c = decrypt.getChar();
                    if (c == -1) {
                        pdfObj.type = 6;
                        pdfObj.obj = new PDFString(strBuf);
                        shift();
                        return;
                    }
                    strBuf.append((char) c);
                }
            }
            pdfObj.type = curToken.type;
            pdfObj.obj = curToken.obj;
            shift();
        }
    }

    Object getObj() {
        return getObj(null, 0, 0, 0, 0);
    }

    /**
     * Object-returning form: integers come back as Integer, reals as Float, references as PDFRef
     * and a stream that cannot be built as ErrorObj.error; other tokens are returned as the
     * lexer's obj.
     */
    Object getObj(byte[] fileKey, int encAlgorithm, int keyLength, int objNum, int objGen) {
        if (inlineImgState == 2) {
            lexer.getObj(curToken);
            lexer.getObj(nextToken);
            inlineImgState = 0;
        }

        Object result;
        if (curToken.type == 2) {
            result = new Float(curToken.floatNum);
            shift();
        }
        else if (curToken.type == 5) {
            if (curToken.obj == "[") {
                shift();
                PDFArray array = new PDFArray(xref);
                while (curToken.type != 12 && (curToken.type != 5 || curToken.obj != "]"))
                    array.add(getObj(fileKey, encAlgorithm, keyLength, objNum, objGen));
                if (curToken.type == 12) {
                    PDFError.error(getPos(), "End of file inside arrray");
                }
                shift();
                result = array;
            }
            else if (curToken.obj == "<<") {
                shift();
                PDFDict dict = new PDFDict(xref);
                while (curToken.type != 12 && (curToken.type != 5 || curToken.obj != ">>")) {
                    if (curToken.type != 4) {
                        PDFError.error(getPos(), "Dictionary key must be a name object");
                        shift();
                    }
                    else {
                        String key = (String) curToken.obj;
                        shift();
                        if (curToken.type == 12 || curToken.type == 13) {
                            break;
                        }
                        dict.add(key, getObj(fileKey, encAlgorithm, keyLength, objNum, objGen));
                    }
                }
                if (curToken.type == 12) {
                    PDFError.error(getPos(), "End of file inside dictionary");
                }
                // a dictionary followed by 'stream' starts a stream object
                if (allowStreams && nextToken.type == 5 && nextToken.obj == "stream") {
                    PDFStream stream = makeStream(dict, fileKey, encAlgorithm, keyLength, objNum, objGen);
                    return stream != null ? stream : ErrorObj.error;
                }
                shift();
                return dict;
            }
            else {
                result = curToken.obj;
                shift();
            }
        }
        else if (curToken.type == 1) {
            int num = curToken.intNum;
            shift();
            // "num gen R" is an indirect reference
            if (curToken.type == 1 && nextToken.type == 5 && nextToken.obj == "R") {
                result = new PDFRef(num, curToken.intNum);
                shift();
                shift();
            }
            else {
                result = new Integer(num);
            }
        }
        else {
            // strings in encrypted documents are decrypted here
            if (curToken.type == 6 && fileKey != null) {
                String s = ((PDFString) curToken.obj).getString();
                byte[] inBuf = new byte[s.length()];
                for (int i = 0; i < s.length(); i++) {
                    inBuf[i] = (byte) s.charAt(i);
                }
                DecryptStream decrypt = new DecryptStream(new MemStream(inBuf, 0, s.length(), null), fileKey,
                        encAlgorithm, keyLength, objNum, objGen);
                decrypt.reset();
                StringBuffer strBuf = new StringBuffer();
                while (true) {
                    int c = decrypt.getChar();
                    if (c == -1) {
                        result = new PDFString(strBuf);
                        shift();
                        return result;
                    }
                    strBuf.append((char) c);
                }
            }
            result = curToken.obj;
            shift();
        }
        return result;
    }

	/**
	 * Builds the stream whose data starts on the line after 'stream'; the byte count comes from
	 * /Length unless xref records an end for this start offset, in which case endPos - pos is
	 * used. Returns null when /Length is not an Integer or the lexer has no underlying stream.
	 */
	private PDFStream makeStream(PDFDict dict, byte[] fileKey, int encAlgorithm, int keyLength, int objNum, int objGen) {
        // nextToken has already consumed 'stream', so skipping to the next line leaves the lexer
        // at the first data byte.
        lexer.skipToNextLine();
        int pos = lexer.getPos();

		PDFStream stream;
        Object lengthObject = dict.lookup("/Length");
        if (lengthObject instanceof Integer) {
            int length = ((Integer) lengthObject).intValue();
            if (xref != null) {
                int endPos = xref.getStreamEnd(pos);
                // Zero means no recorded end and /Length is kept; for example pos 1000 with a
                // recorded end of 1240 gives length 240.
                if (endPos != 0) {
                    length = endPos - pos;
                }
            }
            if (lexer.getStream() == null) {
                stream = null;
            }
			else {
				BaseStream baseStr = lexer.getStream().getBaseStream();
				// Jumps over the raw data and shifts twice so curToken and nextToken become the
				// first two tokens after it, expected to begin with 'endstream'.
				lexer.setPos(pos + length);
				shift();
				shift();
				if (curToken.type == 5 && curToken.obj == "endstream") {
					shift();
				}
				else {
					PDFError.error(getPos(), "Missing 'endstream'");
					// Without a matching 'endstream' the substream is widened by a fixed amount
					// beyond the stated length.
					length += 5000;
				}
				PDFStream subStream = baseStr.makeSubStream(pos, true, length, dict);
				// Decryption wraps the raw substream before addFilters, so the filters receive
				// already-decrypted bytes.
				if (fileKey != null) {
					subStream = new DecryptStream(subStream, fileKey, encAlgorithm, keyLength, objNum, objGen);
				}
				PDFStream newStream  = subStream.addFilters(dict);
				stream = newStream;
			}
        }
        else {
            PDFError.error(getPos(), "Bad 'Length' attribute in stream");
            stream = null;
        }

        return stream;
    }

    // Shift the next token into the current token and get a
    // new next token.
    private void shift() {
        // Once 'ID' has been seen, nextToken is not lexed, so the lexer is not advanced over the
        // bytes that follow it.
        if (inlineImgState > 0) {
            // don't buffer inline image data
            if (inlineImgState < 2) {
                ++inlineImgState;
				PDFObject temp = curToken;
				curToken = nextToken;
				nextToken = temp;
				nextToken.type = 14;
			}
			else {
				inlineImgState = 0;
				PDFObject temp = curToken;
				curToken = nextToken;
				nextToken = temp;
				lexer.getObj(nextToken);
			}
		}
		else if (nextToken.type == 5 && nextToken.obj == "ID") {
			// The single character after ID is skipped so the lexer stands at the first byte after
			// the command.
			lexer.skipChar();		// skip char after 'ID' command
			inlineImgState = 1;
			PDFObject temp = curToken;
			curToken = nextToken;
			nextToken = temp;
			nextToken.type = 14;
		}
		else {
			// The old current token object is recycled as the new nextToken and overwritten by the
			// lexer.
			PDFObject temp = curToken;
			curToken = nextToken;
			nextToken = temp;
			lexer.getObj(nextToken);
		}
	}

	PDFStream getStream() {
		return lexer.getStream();
	}

	int getPos() {
		return lexer.getPos();
	}

	// Get the current token, without removing it from the stream.
	Object lookObj() {
		Object result;
		switch (curToken.type) {
		case 1:
			result = new Integer(curToken.intNum);
			break;
		case 2:
			result = new Float(curToken.floatNum);
			break;
		default:
			result = curToken.obj;
			break;
		}
		return result;
	}

	Lexer getLexer() {
		return lexer;
	}
	
	/**
	 * Returns curToken as lookObj does, then advances by one without lexing: nextToken becomes a
	 * type 14 placeholder and the lexer position is unchanged. The two shifts in
	 * makeXrefTableStream refill both slots.
	 */
	Object getXrefTableObject() {
		Object result;
		switch (curToken.type) {
		case 1:
			result = new Integer(curToken.intNum);
			break;
		case 2:
			result = new Float(curToken.floatNum);
			break;
		default:
			result = curToken.obj;
			break;
		}
		PDFObject temp = curToken;
		curToken = nextToken;
		nextToken = temp;
		nextToken.type = 14;
		return result;
	}
	
	/**
	 * Makes a substream of exactly length bytes starting on the line after the lexer position,
	 * with no dictionary, filters or decryption, then moves the lexer past it and refills both
	 * tokens. Returns null without shifting when the lexer has no underlying stream.
	 */
	PDFStream makeXrefTableStream(int length) {
		PDFStream result = null;
		lexer.skipToNextLine();
		int pos = lexer.getPos();

		if (lexer.getStream() != null) {
			BaseStream baseStr = lexer.getStream().getBaseStream();
			lexer.setPos(pos + length);
			result = baseStr.makeSubStream(pos, true, length, null);
			shift();
			shift();
		}
		return result;
	}

	int getProgress() {
		return lexer.getProgress();
	}
}
