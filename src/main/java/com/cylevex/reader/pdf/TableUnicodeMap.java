/*
 * Maps Unicode code points to encoded byte sequences using a table read from a per-encoding text
 * file. parse turns each line into either a contiguous range, whose output code advances with the
 * code point, or a single extended mapping of more than four output bytes. mapUnicode
 * binary-searches the ranges by start, falls back to a linear scan of the extended mappings, and
 * returns an empty array when nothing matches.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

class TableUnicodeMap extends UnicodeMap {
  private boolean unicodeOut;
  /**
   * Searched by binary search on start, so entries must be in ascending start order and must not
   * overlap.
   */
  private Vector<UnicodeMapRange> ranges;
  private Vector<UnicodeMapExt> eMaps;

  public static class UnicodeMapExt {
    int u;
    byte[] code;

    UnicodeMapExt(int uA, byte[] codeA) {
      u = uA;
      code = codeA;
    }
  }

  /**
   * Code points start..end map to code, code+1 and so on, each written as nBytes big-endian bytes.
   */
  static class UnicodeMapRange {
    int start, end, code;
    int nBytes;

    UnicodeMapRange(int startA, int endA,
        int codeA, int nBytesA) {
      start = startA;
      end = endA;
      code = codeA;
      nBytes = nBytesA;
    }
  }

  static TableUnicodeMap parse(String encodingNameA) {
    RandomAccessFile f;
    TableUnicodeMap map;
    String line;
    StringTokenizer tok;
    String tok1, tok2, tok3;
    int nBytes;
    int start, end, code;
    int i;
    int lineNum;

    if ((f = GlobalParams.obj.getUnicodeMapFile(encodingNameA)) == null) {
      PDFError.error(-1,
          "Couldn't find unicodeMap file for the '"
          + encodingNameA + "' encoding");
      return null;
    }
    map = new TableUnicodeMap(encodingNameA);
    lineNum = 1;
    try {
      while (true) {
        line = f.readLine();
        if (line == null) {
          f.close();
          return map;
        }
        tok = new StringTokenizer(line, " \t\r\n");
        // Lines hold start, end and code or, with two tokens, a code point and a code; the
        // two-token form reuses tok1 as both start and end.
        if (tok.countTokens() >= 2) {
          tok1 = tok.nextToken();
          tok2 = tok.nextToken();
          if (tok.hasMoreTokens()) {
            tok3 = tok.nextToken();
          } else {
            tok3 = tok2;
            tok2 = tok1;
          }
          // Output width comes from the hex digit count of the code: "8140" gives 2 bytes.
          nBytes = tok3.length() / 2;
          try {
            if (nBytes <= 4) {
              start = Integer.parseInt(tok1, 16);
              end = Integer.parseInt(tok2, 16);
              code = Integer.parseInt(tok3, 16);
              map.ranges.add(new UnicodeMapRange(start, end, code, nBytes));
            } else {
              // Reference equality holds only after the two-token swap, so extended mappings come
              // only from single-code-point lines; three-token lines wider than four bytes are
              // skipped silently.
              if (tok2 == tok1) {
                byte [] codeArray = new byte [nBytes];
                start = Integer.parseInt(tok1, 16);
                for (i = 0; i < nBytes; ++i) {
                  codeArray[i] = (byte) Integer.parseInt(tok3.substring(i*2,(i+1)*2), 16);
                }
                map.eMaps.add(new UnicodeMapExt(start, codeArray));
              }
            }
          } catch (NumberFormatException e) {
            // A malformed hex field logs the line number, and parsing moves on to the next line.
            PDFError.error(-1,
                "Bad line (" + lineNum
                + ") in unicodeMap file for the '" + encodingNameA
                + "' encoding");
          }
        } else {
          PDFError.error(-1,
              "Bad line (" + lineNum
              + ") in unicodeMap file for the '" + encodingNameA
              + "' encoding");
        }
        ++lineNum;
      }
    } catch (IOException e) {
      PDFError.error(-1, e.getMessage());
      return null;
    }
  }

  TableUnicodeMap(String encodingNameA) {
    super(encodingNameA);
    unicodeOut = false;
    ranges = new Vector<UnicodeMapRange>();
    eMaps = new Vector<UnicodeMapExt>();
  }

  TableUnicodeMap(String encodingNameA, boolean unicodeOutA,
      UnicodeMapRange[] rangesA) {
    super(encodingNameA);
    unicodeOut = unicodeOutA;
    ranges = new Vector<UnicodeMapRange>();
    for(int i=0; i<rangesA.length; i++) {
      ranges.add(rangesA[i]);
    }
    eMaps = null;
  }

  boolean isUnicode() {
    return unicodeOut;
  }

  byte[] mapUnicode(int u) {
    byte[] bs;
    int a, b, m, i;
    int code;

    // binary search to find the right range
    a = 0;
    b = ranges.size();
    // Code points below the first range skip the search and go straight to the extended mappings.
    if (u >= ranges.elementAt(a).start) {
      while (b - a > 1) {
        m = (a + b) / 2;
        if (u >= ranges.elementAt(m).start) {
          a = m;
        } else if (u < ranges.elementAt(m).start) {
          b = m;
        }
      }
      // The search lands on the last range starting at or before u, and u must still lie within
      // its end. For example, range 0x20-0x7E with code 0x20 and one byte maps 0x41 to {0x41}.
      if (u <= ranges.elementAt(a).end) {
        bs = new byte[ranges.elementAt(a).nBytes];
        code = ranges.elementAt(a).code +(u - ranges
            .elementAt(a).start);
        // Writes the code big-endian, from the last byte back: code 0x8140 with nBytes 2 gives
        // {0x81, 0x40}.
        for (i = ranges.elementAt(a).nBytes - 1; i >= 0; --i) {
          bs[i] = (byte) (code & 0xFF);
          code >>= 8;
        }
        return bs;
      }
    }
    // not in any range: look in the extended mappings
    bs = null;
    // Maps built from a range array have no extended mappings.
    if (eMaps != null) {
      for (i = 0; i < eMaps.size(); i++) {
        UnicodeMapExt eMap = eMaps.elementAt(i);
        if (eMap.u == u) {
          bs = eMap.code;
          break;
        }
      }
    }
    // An unmapped code point yields an empty array rather than null.
    if (bs == null) {
      bs = new byte[0];
    }
    return bs;
  }

}
