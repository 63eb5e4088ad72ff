/*
 * Serves the bytes of an embedded stream either through the lexer's raw reader or from the wrapped
 * stream, counting down length when limited. Only reading and getPos are supported: repositioning,
 * getStart and substreams throw InternalException, and reset and close do nothing, so the
 * enclosing stream stays open.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;

//------------------------------------------------------------------------
// EmbedStream
//
// Wrapper around a stream that is embedded in another stream.  Data is
// read either raw from the lexer or from the underlying stream; when
// 'limited' is set, at most 'length' bytes are delivered before
// end-of-stream is reported.
//------------------------------------------------------------------------

class EmbedStream extends BaseStream {

  private PDFStream str;
  private Lexer lexer;
  private boolean limited;
  private int length;

  EmbedStream(PDFStream strIn, Lexer lexerIn, PDFDict dict,
			     boolean limitedIn, int lengthIn) {
    super(dict);
    str = strIn;
    lexer = lexerIn;
    limited = limitedIn;
    length = lengthIn;
  }

  @Override
  PDFStream makeSubStream(int start, boolean limitedIn, int lengthIn,
				 PDFDict dict) {
    throw new InternalException("called makeSubStream() on EmbedStream");
  }

  @Override
  public void reset() {}

  @Override
  public void close() {}

  @Override
  int getChar() {
    if (lexer != null) {
      return lexer.getRawChar();
    } else {
      // length drops with each char taken from the wrapped stream; it also drops when the stream
      // is not limited, but it is only checked when limited is set.
      if (limited && length == 0) {
	return -1;
      } else {
	--length;
	return str.getChar();
      }
    }
  }

  @Override
  int lookChar() {
    if (lexer != null) {
      return lexer.lookRawChar();
    } else {
      // Peeking consumes nothing, so length stays unchanged.
      if (limited && length == 0) {
	return -1;
      } else {
	return str.lookChar();
      }
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n, c;

    n = 0;
    if (lexer != null) {
      // Copies byte by byte; an end on the first byte returns -1, while a later end returns the
      // short count read so far.
      for (; n < len; ++n) {
        c = lexer.getRawChar();
        if (c == -1) {
          if (n == 0) {
            return -1;
          } else {
            break;
          }
        }
        b[off++] = (byte)c;
      }
    } else {
      // When limited, the request shrinks to what remains; e.g. asking for 100 bytes with 30 left
      // reads at most 30, and the count actually read is then subtracted from length.
      len = limited && length < len ? length : len;
      n = str.read(b, off, len);
      length -= n;
    }
    return n;
  }

  @Override
  int getPos() {
    return lexer != null ? lexer.getPos() : str.getPos();
  }

  @Override
  void setPos(int pos, int dir) {
    throw new InternalException("called setPos() on EmbedStream");
  }

  @Override
  int getStart() {
    throw new InternalException("called getStart() on EmbedStream");
  }

  @Override
  void moveStart(int delta) {
    throw new InternalException("called moveStart() on EmbedStream");
  }
}
