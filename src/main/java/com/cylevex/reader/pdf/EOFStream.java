/*
 * A filter stream that signals end of data at once: both character reads return -1, reset does
 * nothing, it offers no PostScript filter and it reports itself as not binary.
 */
package com.cylevex.reader.pdf;

//------------------------------------------------------------------------
// EOFStream
//------------------------------------------------------------------------

class EOFStream extends FilterStream {

  EOFStream(PDFStream strIn) {
    super(strIn);
  }

  @Override
  public void reset() {}

  @Override
  int getChar() { return -1; }

  @Override
  int lookChar() { return -1; }

  @Override
  String getPSFilter(int psLevel, String indent) { return null; }

  @Override
  boolean isBinary(boolean last) { return false; }
}
