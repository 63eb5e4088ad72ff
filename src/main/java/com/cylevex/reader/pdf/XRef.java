/*
 * Builds and keeps the cross-reference index of a PDF file, which maps each object number to a
 * byte offset, a generation and an entry type held in the parallel arrays of XRefEntryTable. The
 * constructor finds the startxref value near the end of the file and then follows the chain of
 * sections backwards through /Prev and /XRefStm links, reading both text xref tables and binary
 * cross-reference streams. A slot that is already filled is never overwritten, so the newest
 * section wins. If the chain breaks or the trailer has no /Root reference, constructXRef rebuilds
 * the table by scanning every line for "num gen obj" headers and trailers. fetch then uses the
 * table to parse single objects, decrypting with the key from setEncryption, and unpacks
 * compressed objects through weakly cached ObjectStream instances.
 */
package com.cylevex.reader.pdf;

import com.cylevex.reader.app.Utils;
import com.cylevex.reader.render.PDFObserver;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class XRef {
  static final int XREFENTRYSIZE = 7;

  /**
   * Bit masks tested against permFlags by the okTo* methods; a set bit grants that right when the
   * owner password does not already grant everything.
   */
  private static final int permPrint = 4;
  private static final int permChange = 8;
  private static final int permCopy = 16;
  private static final int permNotes = 32;

  private static final int permForms = 0X120;
  /**
   * Starting value of permFlags; setEncryption is the only method that replaces it, so unencrypted
   * files keep this value.
   */
  private static final int defPermFlags = 0xfffc;

  /**
   * Window length, in characters, read on each pass of getStartXref.
   */
  private static final int xrefSearchSize = 1024;
  /**
   * getStartXref gives up once posval passes this bound, so it makes at most about a hundred
   * passes before falling back to reconstruction.
   */
  private static final int MAX_STARTXREF_SCAN = xrefSearchSize * 100;
  /**
   * Table size used when a section needs room and the table is still empty.
   */
  private static final int XREFOffsetArrInitSize = 1024;
  /**
   * Caps the slack kept beyond the highest needed object number when the table grows, so a
   * doubling step never overshoots by more than this.
   */
  private static final int XREFOffsetArrResizeIncrement = 5000;

  /**
   * Values of xrefType: readXRefStream sets STREAM and readXRefTable upgrades it to HYBRID after a
   * good /XRefStm read; STANDARD is simply the default int value 0.
   */
  private static final int XREF_TYPE_STANDARD = 0;
  private static final int XREF_TYPE_STREAM = 1;
  private static final int XREF_TYPE_HYBRID = 2;

  // Key used to decrypt and encrypt strings and streams.
  private byte fileKey[] = new byte[16];
  // Length of <fileKey>, in bytes.
  private int keyLength;
  // Encryption algorithm.
  private int encAlgorithm;

  // Document-level xrefEntryTable.
  private XRefEntryTable xrefEntryTable = new XRefEntryTable();
  /**
   * Offset parsed after the last "startxref" keyword; setLastXRefPos can overwrite it.
   */
  private int lastXRefPos;
  /**
   * Set false at the start of every section read and true only once that section and its trailer
   * parse, so after the loop it describes the last section read.
   */
  private boolean xrefOk;
  private int xrefType;

  // The first trailer dictionary read, or the last one with a /Root
  // entry found while the xref table is reconstructed.
  private PDFDict trailerDict = null;
  // List of offsets of all "endstream" keywords - only populated when
  // the xref table is reconstructed.
  private Vector<Integer> streamEnds = null;

  // True if the file is encrypted.
  private boolean encrypted = false;
  // Encryption version.
  private int encVersion;
  // Permission flags from the encrypt dictionary.
  private int permFlags = defPermFlags;
  // True if the owner password was supplied, which grants all permissions.
  private boolean ownerPasswordOk = false;

  // Cached objects.
  private Hashtable<Integer, WeakReference<Object>> objCache = new Hashtable<Integer, WeakReference<Object>>();

  /**
   * Same weak caching scheme as objCache, keyed by number, for colour maps.
   */
  private Hashtable<Integer, WeakReference<GfxImageColorMap>> colorMapCache = new Hashtable<Integer, WeakReference<GfxImageColorMap>>();

  private BaseStream baseStream;
  /**
   * Offset of the PDF data inside baseStream; table offsets are relative to it, and fetch adds it
   * back before parsing.
   */
  private int start;
  private PDFRef root;

  // Single xref entry.
  private static class XRefEntry {
    /**
     * -1 marks a slot no section has filled yet; every reader writes only to slots that still hold
     * -1.
     */
    int offset = -1;
    short gen = 0;
    byte type = 0;

    static final int free = 0;
    static final int uncompressed = 1;
    /**
     * For compressed entries, offset holds the number of the object stream and gen holds the
     * object's index inside it, as fetch reads them.
     */
    static final int compressed = 2;
  }

  // Xref file entry table...
  private static class XRefEntryTable {
    /**
     * Three arrays indexed by object number, all with length size; keeping them parallel avoids
     * one object per entry.
     */
    public int offsetArray[];
    public short genArray[];
    public byte typeArray[];
    public int size = 0;

    /**
     * Reallocates all three arrays to n, copies the first size entries and marks the new tail as
     * unfilled; every caller in this class passes an n larger than the current size.
     */
    void setSize(int n) {
      int offsetArrayNewSize[] = new int[n];
      short genArrayNewSize[] = new short[n];
      byte typeArrayNewSize[] = new byte[n];
      if (size > 0) {
        System.arraycopy(offsetArray, 0, offsetArrayNewSize, 0, size);
        System.arraycopy(genArray, 0, genArrayNewSize, 0, size);
        System.arraycopy(typeArray, 0, typeArrayNewSize, 0, size);
      }
      // New slots get offset -1 so the readers still treat them as unfilled.
      Arrays.fill(offsetArrayNewSize, size, n, -1);
      Arrays.fill(genArrayNewSize, size, n, (short) 0);
      Arrays.fill(typeArrayNewSize, size, n, (byte) 0);

      offsetArray = offsetArrayNewSize;
      genArray = genArrayNewSize;
      typeArray = typeArrayNewSize;
      size = n;
    }

    XRefEntry get(int index) {
      // Returns a fresh copy, so changing the result never changes the table.
      XRefEntry entry = new XRefEntry();
      entry.offset = offsetArray[index];
      entry.gen = genArray[index];
      entry.type = typeArray[index];
      return entry;
    }
  }

  XRef(BaseStream str, PDFObserver observer) throws DamagedException {
    int pos;

    // Startup order: find startxref, read the section chain or rebuild the table, then require a
    // /Root reference in the trailer.
    baseStream = str;
    start = baseStream.getStart();

    // Check for 'startxref' pointer
    pos = getStartXref();
    // 0 means the keyword was missing or its value was unreadable, so the file is rebuilt from a
    // full scan.
    if (pos == 0) {
      constructXRef();
    } else {
      // Remembers every section start so that a /Prev cycle ends the loop; for example the chain
      // 500, 200, 500 stops before reading 500 a second time.
      Vector<Integer> visitedPos = new Vector<Integer>();
      do {
        visitedPos.addElement(new Integer(pos));
        pos = readXRef(pos, observer);
        if (observer != null && observer.pdfCancelled()) {
          // On cancel the constructor returns with the table partly read and root unset.
          return;
        }
      } while (pos != 0 && !visitedPos.contains(new Integer(pos)));

      // xrefOk reflects only the last section read; if it failed, constructXRef discards
      // everything and starts from a new, empty table.
      if (!xrefOk) {
        constructXRef();
      }
    }

    // Get catalog object.
    Object wrappedRoot = trailerDict.lookupNF("/Root");
    if (wrappedRoot instanceof PDFRef) {
      root = (PDFRef) wrappedRoot;
    }
    else {
      // A /Root that is not an indirect reference forces reconstruction, which either sets root
      // from a scanned trailer or throws DamagedException.
      constructXRef();
    }
    // Links the trailer to this table so that indirect values inside it, such as /Info, can be
    // resolved.
    trailerDict.setXRef(this);
  }

  //------------------------------------------------------------------------
  // Lookup startxref 
  //------------------------------------------------------------------------
  int getStartXref() {
    // Read last xrefSearchSize bytes
    StringBuffer buf = new StringBuffer(xrefSearchSize);
    boolean found = false;
    // posval is handed to setPos together with the -1 argument; each retry raises it by
    // xrefSearchSize minus the nine characters of "startxref", that is by 1015.
    int posval = xrefSearchSize;
    String bufStr;
    int a;

    do {
      baseStream.setPos(posval, -1);
      for (int i = 0; i < xrefSearchSize; ++i) {
        int c = baseStream.getChar();
        if (c == -1) {
          break;
        }
        // buf is never cleared, so each pass appends to what was read before and the keyword
        // search runs over all the text read so far.
        buf.append((char) c);
      }
      bufStr = buf.toString();
      // Find the last startxref
      int b;
      // Steps from one match to the next until no further match exists, leaving a at the last
      // "startxref", or at -1 if there is none.
      for (a = bufStr.indexOf("startxref"); a >= 0; a = b) {
        b = bufStr.indexOf("startxref", a + "startxref".length());
        if (b < 0) {
          break;
        }
      }

      if (a >= 0) {
        found = true;
      } else {
        // Gives up once the window has moved past the stream length or past MAX_STARTXREF_SCAN;
        // found stays false and the method returns 0.
        if (posval > baseStream.getLength() || posval > MAX_STARTXREF_SCAN) {
          break;
        }
        posval += (xrefSearchSize - "startxref".length());
      }
    } while (!found);

    if (!found) {
      return 0;
    }

    // Read after startxref
    a += "startxref".length();
    // Skips whitespace after the keyword, then b runs to the next whitespace; for example
    // "startxref\n1234\n%%EOF" yields the substring "1234".
    while (a < bufStr.length() && Lexer.isSpace(bufStr.charAt(a))) {
      a++;
    }
    int b = a + 1;
    while (b < bufStr.length() && !Lexer.isSpace(bufStr.charAt(b))) {
      b++;
    }
    try {
      lastXRefPos = Integer.parseInt(bufStr.substring(a, b));
    }
    catch (NumberFormatException ex) {
      return 0;
    }
    catch (IndexOutOfBoundsException ex) {
      return 0;
    }
    return lastXRefPos;
  }

  /**
   * Reads the section at pos and returns the offset of the next older section, or 0 to end the
   * constructor's loop; a section is either the "xref" keyword with a text table or a "num gen
   * obj" header followed by a stream.
   */
  private int readXRef(int pos, PDFObserver observer) {
    xrefOk = false;

    Parser parser = new Parser(null,
                               new Lexer(null,
                                         baseStream.makeSubStream(start + pos,
                                                                  false,
                                                                  0,
                                                                  null)),
                               true);
    Object obj = parser.getObj();
    try {
      if (obj == "xref") {
        xrefOk = true;
        pos = readXRefTable(parser, pos, observer);
        if (observer != null && observer.pdfCancelled()) {
          return 0;
        }
        return pos;
      }
      else if (obj instanceof Integer) {
        // An indirect object header must be two integers and the "obj" keyword; only a stream
        // after it is taken as a cross-reference stream.
        if (!(parser.getObj() instanceof Integer)) {
          return 0;
        }
        if (parser.getObj() != "obj") {
          return 0;
        }
        obj = parser.getObj();
        if (obj instanceof PDFStream) {
          xrefOk = true;
          pos = readXRefStream((PDFStream) obj, pos, observer);
          if (observer != null) {
            if (observer.pdfCancelled()) {
              return 0;
            }
          }
          return pos;
        }
      }
    } 
    finally {
      // Runs on every return path, including the early cancel returns.
      parser.close();
    }
    // Anything else at pos leaves xrefOk false, which makes the constructor rebuild the table.
    return 0;
  }

  /**
   * Reads subsections made of a "first count" header plus count fixed-width entries until
   * "trailer", then the trailer dictionary, and returns its /Prev offset or 0.
   */
  private int readXRefTable(Parser parser, int pos, PDFObserver observer) {
    int c;
    xrefOk = false;
    c = 0;

    byte xrefBuf[];
    Object obj;

    while (true) {
      // Only peeks at the token, so "trailer" stays unread until the loop ends and the trailer is
      // parsed below.
      obj = parser.lookObj();
      if (obj == "trailer") {
        break;
      }
      else if (!(obj instanceof Integer)) {
        return 0;
      }
      int newFirst = ((Integer) parser.getXrefTableObject()).intValue();
      Object numObjectsObj = parser.getXrefTableObject();
      if (!(numObjectsObj instanceof Integer)) {
        return 0;
      }
      int numObjects = ((Integer) numObjectsObj).intValue();
      // A negative sum means newFirst + numObjects overflowed int.
      if (newFirst < 0 || numObjects < 0 || newFirst + numObjects < 0) {
        return 0;
      }
      // Each entry takes 20 bytes of the file, so a section cannot hold
      // more entries than the file has room for.
      if (numObjects > baseStream.getLength() / 20) {
        return 0;
      }
      // Grows by doubling from the current size, or from 1024 when empty, then caps at need plus
      // 5000; for example size 0 and need 3000 gives 4096, while size 10000 and need 10001 doubles
      // to 20000 and is capped to 15001.
      if (newFirst + numObjects > xrefEntryTable.size) {
        int newArraySize = (xrefEntryTable.size > 0) ? xrefEntryTable.size * 2:
            XREFOffsetArrInitSize;
        while (newFirst + numObjects > newArraySize && newArraySize > 0) {
          newArraySize <<= 1;
        }
        // Shifting past the int range turns the size negative, which the loop condition stops on
        // and which is rejected here.
        if (newArraySize < 0) {
          return 0;
        }
        if (newArraySize > newFirst + numObjects + XREFOffsetArrResizeIncrement) {
          newArraySize = newFirst + numObjects + XREFOffsetArrResizeIncrement;
        }
        
        xrefEntryTable.setSize(newArraySize);
      }
      // Each entry is 20 bytes: 10-digit offset, space, 5-digit
      // generation, space, type, end-of-line.
      xrefBuf = new byte[numObjects * 20];
      
      PDFStream xrefStream = parser.makeXrefTableStream(numObjects * 20);
      xrefStream.reset();

      int numBytes = numObjects * 20;
      try {
        xrefStream.read(xrefBuf, 0, numBytes);
      }
      catch (IOException ex) {
        return 0;
      }
      xrefStream.close();
      
      int xrefIndex = 0;
      int progressCount = 0;
      // Entry k of this subsection belongs to object newFirst + k.
      for (int i = newFirst; i < newFirst + numObjects; i ++) {
        boolean bError = false;
        progressCount++;
        // Cancellation is polled only every 31 entries to keep the loop cheap.
        if (progressCount > 30) {
          if (observer != null && observer.pdfCancelled()) {
            return 0;
          }
          else {
            progressCount = 0;
          }
        }
        int aOffset = 0;
        // Accumulates ten decimal digits, for example "0000001234" gives 1234; a non-digit only
        // sets bError, so parsing goes on to the type byte.
        for (int j = 0; j < 10; j ++) {
          c = xrefBuf[xrefIndex] & 0xFF;
          ++xrefIndex;
          if (!((c >= 0x0030) && (c <= 0x0039))) {
            bError = true;
          }
          
          aOffset = 10 * aOffset + (c - 0x0030);
        }
        // skip the space after the offset
        ++xrefIndex;
        
        int aGen = 0;
        for (int j = 0; j < 5; j ++) {
          c = xrefBuf[xrefIndex] & 0xFF;
          ++xrefIndex;
          if (!((c >= 0x0030) && (c <= 0x0039))) {
            bError = true;
          }
          aGen = 10 * aGen + (c - 0x0030);
        }
        // skip the space after the generation
        ++xrefIndex;
        
        int aType = 0;
        c = xrefBuf[xrefIndex] & 0xFF;
        ++xrefIndex;
        // 'n' marks an in-use entry and 'f' a free one; bad digits are fatal only for in-use
        // entries, so a free entry with junk digits is still stored.
        if (c == 0x006E) {
          if (bError) {
            return 0;
          }
          aType = XRefEntry.uncompressed;
        
        }
        else if (c == 0x0066) {
          aType = XRefEntry.free;
        }
        else {
          return 0;
        }

        // skip the end-of-line bytes
        xrefIndex += 2;

        // Sections are read newest first, so the first section to fill a slot wins and older ones
        // cannot overwrite it.
        if (xrefEntryTable.offsetArray[i] == -1) {
          xrefEntryTable.offsetArray[i] = aOffset;
          xrefEntryTable.genArray[i] = (short) aGen;
          xrefEntryTable.typeArray[i] = (byte) aType;
          // A subsection that starts at 1 but whose first entry looks like the head of the free
          // list (offset 0, generation 65535, free) is moved down one: that entry goes to slot 0,
          // and resetting i to 0 makes the next entry land in slot 1. The 65535 is stored as
          // (short) -1.
          if (i == 1 && newFirst == 1 && aOffset == 0 && aGen == 65535 && aType == XRefEntry.free) {
            xrefEntryTable.offsetArray[i] = -1;
            newFirst = 0;
            i = newFirst;
            xrefEntryTable.offsetArray[0] = aOffset;
            xrefEntryTable.genArray[0] = (short) aGen;
            xrefEntryTable.typeArray[0] = (byte) aType;
          }
        }
      }
    }
    
    // Skip the 'trailer' keyword and read the trailer dictionary
    parser.getObj();
    // The dictionary must follow the keyword directly, or the whole section fails.
    obj = parser.getObj();
    if (!(obj instanceof PDFDict)) {
      return 0;
    }
    PDFDict dict = (PDFDict) obj;
    
    // Get the 'Prev' pointer
    Object prev = dict.lookupNF("/Prev");
    int prevPos = 0;
    // An integer /Prev is used as is; for a reference, its object number is used as the offset.
    if (prev instanceof Integer) {
      prevPos = ((Integer) prev).intValue();
    }
    else if (prev instanceof PDFRef) {
      prevPos = ((PDFRef) prev).getNum();
    }
    
    // Only the first trailer read, the newest in the chain, is kept.
    if (trailerDict == null) {
      trailerDict = dict;
    }
    
    // Set before the /XRefStm read, because that nested readXRef resets the flag and its result
    // then decides whether the section counts as good.
    xrefOk = true;
    
    // Check for an XRefStm entry
    Object xrefStmObj = dict.lookup("/XRefStm");
    // In a hybrid file the stream only fills slots that the table left unfilled; if it fails,
    // prevPos is zeroed and xrefOk stays false, so the chain stops and the constructor rebuilds
    // the table.
    if (xrefStmObj instanceof Integer) {
      int xrefStm = ((Integer) xrefStmObj).intValue();
      readXRef(xrefStm, observer);
      if (xrefOk && (observer == null || !observer.pdfCancelled())) {
        xrefType = XREF_TYPE_HYBRID;
      }
      else {
        prevPos = 0;
      }
    }
    return prevPos;
  }

  /**
   * Reads a cross-reference stream: /Size grows the table, /W gives the byte widths of the type,
   * offset and generation fields, and /Index lists (first, count) pairs, or the single section
   * from 0 to /Size when absent. Returns an integer /Prev or 0.
   */
  private int readXRefStream(PDFStream xrefStr, int pos, PDFObserver observer) {
    int i;
    int newFirst, newLast;
    Object obj;
    int w[] = new int[3];

    xrefOk = false;
    // Set before any checks, so even a stream that fails validation marks the type as STREAM.
    xrefType = XREF_TYPE_STREAM;

    PDFDict dict = xrefStr.getDict();

    obj = dict.lookupNF("/Size");
    if (!(obj instanceof Integer)) {
      return 0;
    }
    newLast = ((Integer) obj).intValue();
    if (newLast < 0) {
      return 0;
    }
    if (newLast > xrefEntryTable.size) {
      xrefEntryTable.setSize(newLast);
    }

    obj = dict.lookupNF("/W");
    if (!(obj instanceof PDFArray && ((PDFArray) obj).getLength() >= 3)) {
      return 0;
    }

    for (i = 0; i < 3; ++i) {
      Object obj0 = ((PDFArray) obj).get(i);
      if (!(obj0 instanceof Integer)) {
        return 0;
      }
      w[i] = ((Integer) obj0).intValue();
      // Fields are built by shifting 8 bits per byte into an int, so four bytes already fill it
      // and wider fields are refused.
      if (w[i] < 0 || w[i] > 4) {
        return 0;
      }
    }

    // All sections are then read in order from the same stream, so they must be decoded in /Index
    // order.
    xrefStr.reset();
    Object idx = dict.lookupNF("/Index");
    if (idx instanceof PDFArray) {
      // i + 1 < length ignores a trailing odd element of /Index.
      for (i = 0; i + 1 < ((PDFArray) idx).getLength(); i += 2) {
        obj = ((PDFArray) idx).get(i);
        if (!(obj instanceof Integer)) {
          xrefStr.close();
          return 0;
        }
        newFirst = ((Integer) obj).intValue();
        obj = ((PDFArray) idx).get(i+1);
        if (!(obj instanceof Integer)) {
          xrefStr.close();
          return 0;
        }
        newLast = ((Integer) obj).intValue();
        if (newFirst < 0 || newLast < 0) {
          xrefStr.close();
          return 0;
        }
        if (!readXRefStreamSection(xrefStr, w, newFirst, newLast, observer)) {
          xrefStr.close();
          return 0;
        }
        if (observer != null && observer.pdfCancelled()) {
          xrefStr.close();
          return 0;
        }
      }
    }
    else {
      if (!readXRefStreamSection(xrefStr, w, 0, newLast, observer)) {
        xrefStr.close();
        return 0;
      }
      if (observer != null && observer.pdfCancelled()) {
        xrefStr.close();
        return 0;
      }
    }
    obj = dict.lookupNF("/Prev");
    if (obj instanceof Integer) {
      pos = ((Integer) obj).intValue();
    } else {
      pos = 0;
    }

    if (trailerDict == null) {
      trailerDict = dict;
    }
    xrefOk = true;
    
    xrefStr.close();
    return pos;
  }

  // Reads newLast entries of a cross-reference stream, starting at
  // object number newFirst.
  private boolean readXRefStreamSection(PDFStream xrefStr, 
                                        int w[], int newFirst, int newLast, PDFObserver observer) {
    // Chooses one of three decoders: a fast in-place PNG undo for a Flate stream over a FileStream
    // with a PNG predictor (value 10 or more) and widths 1, 2 to 4, 1; a bulk read when there is
    // no predictor (no FlateStream, a null predictor or predictor value 1); otherwise a
    // byte-by-byte read through getChar.
    int type, offset, gen;
    int c;
    int newArraySize = 0;
    int streamIndex;

    // Catches overflow of newFirst + newLast; the growth rule below is the same as in
    // readXRefTable.
    if (newFirst + newLast < 0) {
      return false;
    }
    if (newFirst + newLast > xrefEntryTable.size) {
      newArraySize = (xrefEntryTable.size > 0) ? xrefEntryTable.size * 2:
          XREFOffsetArrInitSize;
      while (newFirst + newLast > newArraySize && newArraySize > 0) {
        newArraySize <<= 1;
      }
      if (newArraySize < 0) {
        return false;
      }
      if (newArraySize > newFirst + newLast + XREFOffsetArrResizeIncrement) {
        newArraySize = newFirst + newLast + XREFOffsetArrResizeIncrement;
      }
      
      xrefEntryTable.setSize(newArraySize);
    }
    
    FlateStream str = null;
    boolean useFastFilter = true;
    try {
      boolean pngPrediction = true;
      boolean noPrediction = true;
      // The fast PNG path hard-codes one type byte and one generation byte, so any other layout
      // sends it to a general path.
      if (!(w[0] == 1 && (w[1] >= 2 && w[1] <= 4) && w[2] == 1)) {
        pngPrediction = false;
      }
      if (!(xrefStr instanceof FlateStream)) {
        useFastFilter = false;
      }
      else {
        str = (FlateStream) xrefStr;
        if (str.pred == null) {
          pngPrediction = false;
        }
        else {
          if (str.pred.getPredictorValue() < 10) {
            pngPrediction = false;
          }
          if (str.pred.getPredictorValue() != 1) {
            noPrediction = false;
          }
        }
        boolean isFlateFileStream = (str.getBaseStream() instanceof FileStream);
        
        if (!isFlateFileStream) {
          useFastFilter = false;
        }
      }
      if (useFastFilter && pngPrediction) {
        // Undo the PNG predictor here: each row is a filter byte followed
        // by the type, offset and generation bytes.
        int w1 = w[1];
        // Each row holds a filter byte, the type byte, w1 offset bytes and one generation byte;
        // with W [1 2 1] and 100 entries, bufSize is 100 * 5 = 500.
        int bytesPerEntry = w1 + 2;
        int bufSize = newLast * (bytesPerEntry + 1);
        byte data[] = new byte[bufSize];
        str.read(data, 0, bufSize);
        // The rows decoded here overwrite this array in place, so it always holds the previous
        // decoded row that the Up, Average and Paeth filters need.
        int predLine[] = str.pred.getPredLine();
        int dataIndex = 0;
        int progressCount = 0;
        for (int processedEntries = 0; processedEntries < newLast; processedEntries++) {
          progressCount++;
          if (progressCount > 30) {
            if (observer != null && observer.pdfCancelled()) {
              return false;
            }
            progressCount = 0;
          }
          // The first byte of each row picks the PNG filter: 1 Sub adds the byte to its left, 2 Up
          // adds the byte above, 3 Average adds half the sum of left and above, 4 Paeth adds the
          // nearest of left, up and up-left; any other value is read raw.
          switch (0xff & data[dataIndex++]) {
          case 1:
            // Sub
            predLine[0] = 0xff & data[dataIndex++];
            type = predLine[0];
            predLine[1] = (predLine[0] + (0xff & data[dataIndex++])) & 0xff;
            offset = predLine[1];
            predLine[2] = (predLine[1] + (0xff & data[dataIndex++])) & 0xff;
            offset = (offset << 8) + predLine[2];
            streamIndex = 3;
            if (w1 >= 3) {
              predLine[streamIndex] = (predLine[streamIndex - 1]
                                       + (0xff & data[dataIndex++])) & 0xff;
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            if (w1 >= 4) {
              predLine[streamIndex] = (predLine[streamIndex - 1]
                                       + (0xff & data[dataIndex++])) & 0xff;
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            predLine[streamIndex] = (predLine[streamIndex - 1]
                                     + (0xff & data[dataIndex++])) & 0xff;
            gen = predLine[streamIndex];
            break;
          case 2:
            // Up
            predLine[0] = (predLine[0] + (0xff & data[dataIndex++])) & 0xff;
            type = predLine[0];
            predLine[1] = (predLine[1] + (0xff & data[dataIndex++])) & 0xff;
            offset = predLine[1];
            predLine[2] = (predLine[2] + (0xff & data[dataIndex++])) & 0xff;
            offset = (offset << 8) + predLine[2];
            streamIndex = 3;
            if (w1 >= 3) {
              predLine[streamIndex] = (predLine[streamIndex]
                                       + (0xff & data[dataIndex++])) & 0xff;
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            if (w1 >= 4) {
              predLine[streamIndex] = (predLine[streamIndex]
                                       + (0xff & data[dataIndex++])) & 0xff;
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            predLine[streamIndex] = (predLine[streamIndex]
                                     + (0xff & data[dataIndex++])) & 0xff;
            gen = predLine[streamIndex];
            break;
          case 3:
            // Average
            predLine[0] = ((predLine[0] >>> 1) + (0xff & data[dataIndex++])) & 0xff;
            type = predLine[0];
            predLine[1] = (((predLine[0] + predLine[1]) >>> 1)
                           + (0xff & data[dataIndex++])) & 0xff;
            offset = predLine[1];
            predLine[2] = (((predLine[1] + predLine[2]) >>> 1)
                           + (0xff & data[dataIndex++])) & 0xff;
            offset = (offset << 8) + predLine[2];
            streamIndex = 3;
            if (w1 >= 3) {
              predLine[streamIndex] = (((predLine[streamIndex - 1]
                                         + predLine[streamIndex]) >>> 1)
                                       + (0xff & data[dataIndex++])) & 0xff;
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            if (w1 >= 4) {
              predLine[streamIndex] = (((predLine[streamIndex - 1]
                                         + predLine[streamIndex]) >>> 1)
                                       + (0xff & data[dataIndex++])) & 0xff;
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            predLine[streamIndex] = (((predLine[streamIndex - 1]
                                       + predLine[streamIndex]) >>> 1)
                                     + (0xff & data[dataIndex++])) & 0xff;
            gen = predLine[streamIndex];
            break;
          case 4: {
            // Paeth
            int numBytes = w[0] + w[1] + w[2];
            int upLeft = 0;
            int left = 0;
            for (int k = 0; k < numBytes; k++) {
              int value = 0xff & data[dataIndex++];
              int up = predLine[k];
              int p = left + up - upLeft;
              int pa = p - left;
              if (pa < 0) {
                pa = -pa;
              }
              int pb = p - up;
              if (pb < 0) {
                pb = -pb;
              }
              int pc = p - upLeft;
              if (pc < 0) {
                pc = -pc;
              }
              if (pa <= pb && pa <= pc) {
                predLine[k] = (left + value) & 0xff;
              } else if (pb <= pc) {
                predLine[k] = (up + value) & 0xff;
              } else {
                predLine[k] = (upLeft + value) & 0xff;
              }
              upLeft = up;
              left = predLine[k];
            }
            type = predLine[0];
            offset = predLine[1];
            offset = (offset << 8) + predLine[2];
            streamIndex = 3;
            if (w1 >= 3) {
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            if (w1 >= 4) {
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            gen = predLine[streamIndex];
            break;
          }
          default:
            // None
            predLine[0] = 0xFF & data[dataIndex++];
            type = predLine[0];
            predLine[1] = 0xFF & data[dataIndex++];
            offset = predLine[1];
            predLine[2] = 0xFF & data[dataIndex++];
            offset = (offset << 8) + predLine[2];
            streamIndex = 3;
            if (w1 >= 3) {
              predLine[streamIndex] = 0xFF & data[dataIndex++];
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            if (w1 >= 4) {
              predLine[streamIndex] = 0xFF & data[dataIndex++];
              offset = (offset << 8) + predLine[streamIndex];
              ++streamIndex;
            }
            predLine[streamIndex] = 0xFF & data[dataIndex++];
            gen = predLine[streamIndex];
            break;
          }
          // Same first-writer-wins rule as the text table; an unknown type ends the section with
          // false, and readXRefStream then returns 0.
          if (xrefEntryTable.offsetArray[newFirst + processedEntries] == -1) {
            switch (type) {
            case XRefEntry.free:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.free;
              break;
            case XRefEntry.uncompressed:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.uncompressed;
              break;
            case XRefEntry.compressed:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.compressed;
              break;
            default:
              return false;
            }
          }
        }
      } else if (noPrediction) {
        // Read the whole section at once and decode the entries from the buffer.
        int w0 = w[0];
        int w1 = w[1];
        int w2 = w[2];
        int bytesPerEntry = w0 + w1 + w2;
        int bufSize = newLast * bytesPerEntry;
        byte data[] = new byte[bufSize];
        xrefStr.read(data, 0, bufSize);
        int progressCount = 0;
        int dataIndex = 0;
        for (int processedEntries = 0; processedEntries < newLast; processedEntries++) {
          progressCount++;
          if (progressCount > 30) {
            if (observer != null && observer.pdfCancelled()) {
              return false;
            }
            progressCount = 0;
          }
          if (w0 != 0) {
            type = 0;
            for (streamIndex = 0; streamIndex < w0; ++streamIndex) {
              type = (type << 8) + (0xff & data[dataIndex++]);
            }
          } else {
            // A type width of 0 means every entry in the section is an in-use, uncompressed entry.
            type = XRefEntry.uncompressed;
          }

          offset = 0;
          for (streamIndex = 0; streamIndex < w1; ++streamIndex) {
            offset = (offset << 8) + (0xff & data[dataIndex++]);
          }

          gen = 0;
          for (streamIndex = 0; streamIndex < w2; ++streamIndex) {
            gen = (gen << 8) + (0xff & data[dataIndex++]);
          }

          if (xrefEntryTable.offsetArray[newFirst + processedEntries] == -1) {
            switch (type) {
            case XRefEntry.free:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.free;
              break;
            case XRefEntry.uncompressed:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.uncompressed;
              break;
            case XRefEntry.compressed:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.compressed;
              break;
            default:
              return false;
            }
          }
        }
      } else {
        // Here the stream's own getChar delivers decoded bytes one at a time; an early end of
        // stream (-1) fails the section.
        int progressCount = 0;
        
        for (int processedEntries = 0; processedEntries < newLast; processedEntries++) {
          progressCount++;
          if (progressCount > 30) {
            if (observer != null && observer.pdfCancelled()) {
              return false;
            }
            progressCount = 0;
          }
          if (w[0] != 0) {
            type = 0;
            for (streamIndex = 0; streamIndex < w[0]; ++streamIndex) {
              c = xrefStr.getChar();
              if (c == -1) {
                return false;
              }
              type = (type << 8) + c;
            }
          } else {
            type = XRefEntry.uncompressed;
          }
          
          offset = 0;
          for (streamIndex = 0; streamIndex < w[1]; ++streamIndex) {
            c = xrefStr.getChar();
            if (c == -1) {
              return false;
            }
            offset = (offset << 8) + c;
          }
          
          gen = 0;
          for (streamIndex = 0; streamIndex < w[2]; ++streamIndex) {
            c = xrefStr.getChar();
            if (c == -1) {
              return false;
            }
            gen = (gen << 8) + c;
          }
          
          if (xrefEntryTable.offsetArray[newFirst + processedEntries] == -1) {
            switch (type) {
            case XRefEntry.free:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.free;
              break;
            case XRefEntry.uncompressed:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.uncompressed;
              break;
            case XRefEntry.compressed:
              xrefEntryTable.offsetArray[newFirst + processedEntries] = offset;
              xrefEntryTable.genArray[newFirst + processedEntries] = (short) gen;
              xrefEntryTable.typeArray[newFirst + processedEntries] = XRefEntry.compressed;
              break;
            default:
              return false;
            }
          }
        }
      }
    }
    catch (IOException ex) {
      // Read errors are ignored.
    }
    return true;
  }

  //------------------------------------------------------------------------
  // Create an xref table manually by scanning the PDF file (used for
  // corrupted files).
  //------------------------------------------------------------------------

  private void constructXRef() throws DamagedException {
    // Rebuilds the table by scanning the file line by line: "num gen obj" lines record offsets,
    // "trailer" lines are parsed for a /Root, and "endstream" lines are remembered for
    // getStreamEnd.
    String buf;
    char charBuf[] = new char[1024];

    PDFError.error(-1, "PDF file is damaged - attempting to reconstruct xref table...");
    boolean gotRoot = false;
    
    // Starts over with an empty table, so entries from a half-read chain are dropped.
    xrefEntryTable = new XRefEntryTable();
    streamEnds = new Vector<Integer>();
    baseStream.reset();
    while (true) {
      int pos = baseStream.getPos();
      int len = baseStream.getLine(charBuf);
      if (len < 0) {
        break;
      }
      buf = new String (charBuf, 0, len);
      // Find the first non-whitespace character
      int i = 0;
      for (i=0; i<buf.length(); i++) {
        if (!Lexer.isSpace(((int) buf.charAt(i)) & 0xFF)) {
          break;
        }
      }
      // Leading whitespace is stripped before the keyword tests, but pos still marks the start of
      // the raw line.
      if (i > 0) {
        buf = buf.substring(i, buf.length());
      }
      if (buf.startsWith("trailer")) {
        // 7 is the length of "trailer"; the dictionary is parsed from just after it.
        Parser parser = new Parser(null,
                                   new Lexer
                                   (null, baseStream.makeSubStream
                                    (pos + 7, false, 0, null)), false);
        Object newTrailerDict = parser.getObj();
        if (newTrailerDict instanceof PDFDict) {
          Object wrappedRoot = ((PDFDict) newTrailerDict).lookupNF("/Root");
          // Each later trailer with a /Root replaces the earlier one, so the last one in the file
          // wins.
          if (wrappedRoot instanceof PDFRef) {
            root = (PDFRef) wrappedRoot;
            trailerDict = (PDFDict) newTrailerDict;
            gotRoot = true;
          }
        }
        parser.close();
      } else if (buf.length() > 0 && buf.charAt(0) >= '0' && buf.charAt(0) <= '9') {
        // Read the object number, generation number, and the 'obj' keyword.
        int j = 0;
        for (i=j; ; ++i) { 
          if (! (i < buf.length() && buf.charAt(i) >= '0' && buf.charAt(i) <= '9') ) {
            break;
          }
        }
        
        int num; 
        try {
          // A digit run too long for int makes the line be skipped rather than stopping the scan.
          num = Integer.parseInt(buf.substring(j, i));
        }
        catch (NumberFormatException ex) {
          continue;
        }
        j = i; // End of last index value
        if (!(i < buf.length() && Lexer.isSpace(buf.charAt(i)))) {
          continue;
        }
        // Skip char and extra whitespace
        while (++i < buf.length() && Lexer.isSpace(buf.charAt(i))) {
        }
        if (!(i < buf.length() && buf.charAt(i) >= '0' && buf.charAt(i) <= '9')) {
          continue;
        }
        j = i;
        for (i=j; ; ++i) {
          if (! (i < buf.length() && buf.charAt(i) >= '0' && buf.charAt(i) <= '9') ) {
            break;
          }
        }
        int gen;
        try {
          gen = Integer.parseInt(buf.substring(j, i));
        }
        catch (NumberFormatException ex) {
          continue;
        }
        j = i; // End of last index value
        if (!(i < buf.length() && Lexer.isSpace(buf.charAt(i)))) {
          continue;
        }
        // Skip char and extra whitespace
        while (++i < buf.length() && Lexer.isSpace(buf.charAt(i))) {
        }
        // Only lines of the form "12 0 obj" reach here; for example num 12, gen 0.
        if (!buf.startsWith("obj", i)) {
          continue;
        }
        if (num >= xrefEntryTable.size) {
          int size = xrefEntryTable.size;
          // Rounds num + 1 up to a multiple of 256; for example num 300 gives (301 + 255) & ~255 =
          // 512. A huge num wraps this negative and aborts.
          int newSize = (num + 1 + 255) & ~255;
          if (newSize < 0) {
            PDFError.error(-1, "Bad object number");
            throw new DamagedException();
          }
          xrefEntryTable.setSize(newSize);
        }
        // Replaces the slot when it is free or the new generation is not lower, so among copies
        // with the same generation the last one in the file wins.
        if (xrefEntryTable.typeArray[num] == XRefEntry.free ||
            gen >= xrefEntryTable.genArray[num]) {
          xrefEntryTable.offsetArray[num] = pos - start;
          xrefEntryTable.genArray[num] = (short) gen;
          xrefEntryTable.typeArray[num] = XRefEntry.uncompressed;
        }
      } else if (buf.startsWith("endstream")) {
        // Filled in file order, so the list is ascending, which the binary search in getStreamEnd
        // depends on.
        streamEnds.addElement(new Integer(pos));
      }
    }
    // Without a trailer carrying /Root there is no catalog, so the file is rejected.
    if (!gotRoot) {
      PDFError.error(-1, "Couldn't find trailer dictionary");
      throw new DamagedException();
    }
  }

  //------------------------------------------------------------------------
  // Used for decryption.
  //------------------------------------------------------------------------

  void setEncryption(int permFlagsA, boolean ownerPasswordOKA, 
                     byte[] fileKeyA, int keyLengthA, 
                     int encVersionA, int encAlgorithmA) {
    // Saves the encryption settings; fetch, encryptData and the permission checks read these
    // fields afterwards.
    encrypted = true;
    permFlags = permFlagsA;
    ownerPasswordOk = ownerPasswordOKA;
    // fileKey holds 16 bytes, so a longer key is cut to its first 16 bytes and only keyLength
    // bytes are copied.
    if (keyLengthA <= 16) {
      keyLength = keyLengthA;
    }
    else {
      keyLength = 16;
    }
    for (int i = 0; i < keyLength; i++) {
      fileKey[i] = fileKeyA[i];
    }
    encVersion = encVersionA;
    encAlgorithm = encAlgorithmA;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  boolean okToPrint(boolean ignoreOwnerPW) {
    // The owner password grants every right unless ignoreOwnerPW is set; otherwise the matching
    // bit of permFlags decides, and the four methods below follow the same rule.
    return (!ignoreOwnerPW && ownerPasswordOk) || 
      (permFlags & permPrint) != 0;
  }

  boolean okToChange(boolean ignoreOwnerPW) {
    return (!ignoreOwnerPW && ownerPasswordOk) || 
      (permFlags & permChange) != 0;
  }

  boolean okToCopy(boolean ignoreOwnerPW) {
    return (!ignoreOwnerPW && ownerPasswordOk) || 
      (permFlags & permCopy) != 0;
  }

  boolean okToAddNotes(boolean ignoreOwnerPW) {
    return (!ignoreOwnerPW && ownerPasswordOk) || 
      (permFlags & permNotes) != 0;
  }

  boolean okToFillForms(boolean ignoreOwnerPW) {
    return (!ignoreOwnerPW && ownerPasswordOk) || 
      (permFlags & permForms) != 0;
  }
  //------------------------------------------------------------------------
  // Access
  //------------------------------------------------------------------------

  Object getCatalog() {
    return fetch(root);
  }

  // Fetches an object.
  public Object fetch(PDFRef ref) {  
    // Returns null for an out-of-range number, a generation mismatch, a header that does not match
    // the reference, or a free entry.
    Object obj1, obj2, obj3;
    Parser parser;
    XRefEntry e;
    // Check for bad PDFRef
    if (ref.getNum() < 0 || ref.getNum() >= xrefEntryTable.size) {
      return null;
    }
    e = xrefEntryTable.get(ref.getNum());
    switch (e.type) {
    case XRefEntry.uncompressed:
      if (e.gen != ref.getGen()) {
        return null;
      }
      // Parses "num gen obj" at the stored offset and checks it against the reference, so a stale
      // or wrong offset yields null rather than some other object.
      parser = new Parser(this, new Lexer(this, baseStream.
                                          makeSubStream(start + e.offset,
                                                        false, 0, null)), true);
      try {
        obj1 = parser.getObj();
        obj2 = parser.getObj();
        obj3 = parser.getObj();
        
        if (!(obj1 instanceof Integer &&
              ((Integer) obj1).intValue() == ref.getNum() &&
              obj2 instanceof Integer &&
              ((Integer) obj2).intValue() == ref.getGen() &&
              obj3 == "obj")) {
          return null;
        }
        byte[] key = null;
        if (encrypted) {
          key = fileKey;
        }
        // The key is passed only for encrypted files, along with the object number and generation
        // that per-object decryption uses.
        return parser.getObj(key, encAlgorithm, keyLength,
                             ref.getNum(), ref.getGen());
      }
      finally {
        parser.close();
      }
        
    case XRefEntry.compressed:
      // Objects inside object streams always have generation 0, so any other generation cannot
      // match.
      if (ref.getGen() != 0) {
        return null;
      }
      // Object streams are cached under keys past the end of the xref table.
      ObjectStream objStr  =
        (ObjectStream) objCacheGet(e.offset + xrefEntryTable.size);
      if (objStr == null) {
        // Parses the whole object stream at once; for example an entry with offset 15 and gen 3
        // asks stream 15 for its fourth object, under cache key 15 + size.
        objStr = new ObjectStream(this, e.offset);
        objCachePut(e.offset + xrefEntryTable.size, objStr);
      }
      return objStr.getObject(e.gen, ref.getNum()); 
    default:
      return null;
    }
  }

  public Object getDocInfo() {
    return trailerDict.lookup("/Info");
  }

  public Object getDocInfoNF() {
    return trailerDict.lookupNF("/Info");
  }

  int getNumObjects() {
    return xrefEntryTable.size;
  }

  int getLastXRefPos() {
    return lastXRefPos;
  }

  void setLastXRefPos(int o) {
    lastXRefPos = o;
  }

  PDFRef getRoot() {
    return root;
  }

  // Find where a stream ends.  It's just the first endstream that appears at
  // or after the start pos.
  
  int getStreamEnd(int start)    {
    // Returns 0 when the table was not rebuilt, so no endstream offsets exist, or when start lies
    // past the last endstream.
    if (streamEnds == null || streamEnds.isEmpty()) {
      return 0;
    }
    if (start > streamEnds.lastElement().intValue()) {
      return 0;
    }
    int lo = -1;
    int hi = streamEnds.size() - 1; 
    // Keeps streamEnds[lo] < start <= streamEnds[hi]; for ends 100, 500, 900 and start 450, mid 0
    // moves lo to 0, mid 1 moves hi to 1, and 500 is returned.
    while (hi - lo > 1) {
      int mid = (lo + hi) / 2;
      if (start <= streamEnds.get(mid).intValue()) {
        hi = mid;
      } else {
        lo = mid;
      }
    }
    return streamEnds.get(hi).intValue();
  }

  PDFDict getTrailerDict() {
    return trailerDict;
  }

  boolean isXRefStream() { 
    return xrefType == XREF_TYPE_STREAM;
  }

  /**
   * The misspelled name is the one callers use.
   */
  boolean isXRefHybird() { 
    return xrefType == XREF_TYPE_HYBRID;
  }

  // Encodes text as the bytes of a PDF string literal, encrypted if the
  // document is encrypted.
  public byte[] encodeText(String text, int num, int gen)
  {
    // Builds the literal bytes first; if encrypted, the bytes are encrypted with the object's
    // number and generation, then re-escaped so the encrypted bytes can sit inside parentheses.
    byte[] buf = formatContentString(text); 
    if (encrypted) {
      buf = escapeEncryptedData(encryptData(buf, num, gen));
    }
    return buf;
  }
  
  public byte[] encryptData(byte[] data, int num, int gen)
  {
    // Runs the bytes through DecryptStream in encrypting mode with the same key, algorithm and
    // per-object number and generation that fetch uses for decryption.
    DecryptStream encrypt = new DecryptStream(new MemStream(data, 0, data.length, null),
                                              fileKey, encAlgorithm, keyLength, num, gen);
    encrypt.setEncrypting(true);
    encrypt.reset();
    return encrypt.readFully();
  }

  private byte[] escapeEncryptedData(byte[] data)
  {
    // Every input byte becomes at most two output bytes, so 3n + 2 is enough; the result is
    // trimmed to the length actually used.
    byte[] buf = new byte[data.length * 3 + 2];
    int len = 0;
    for (int i = 0; i < data.length; i++) {
      byte c = data[i];
      if ((c == '(') || (c == ')') || (c == '\\')) {
        buf[len++] = '\\';
        buf[len++] = c;
      }
      else if (c == '\n') {
        buf[len++] = '\\';
        buf[len++] = 'n';
      }
      else if (c == '\r') {
        buf[len++] = '\\';
        buf[len++] = 'r';
      }
      else if (c == '\t') {
        buf[len++] = '\\';
        buf[len++] = 't';
      }
      else if (c == 0x8) {
        buf[len++] = '\\';
        buf[len++] = 'b';
      }
      else if (c == 0xff) {
        buf[len++] = '\\';
        buf[len++] = 'f';
      }
      else {
        buf[len++] = c;
      }
    }
    byte[] result = new byte[len];
    System.arraycopy(buf, 0, result, 0, len);
    return result;
  }

  private static byte[] formatContentString(String content)
  {
    try {
      // Text with only ASCII characters throws on purpose to jump to the catch and use the plain
      // escaping at the end.
      if (!Utils.hasNonASCIIChars(content)) {
        throw new Exception();
      }
      byte[] data = new byte[content.length() * 3 + 2];
      int len = 0;
      byte[] src = content.getBytes("UTF-16BE");
      // Non-ASCII text is written as UTF-16BE after the FE FF mark, and any byte equal to a
      // parenthesis or backslash gets a backslash before it.
      data[len++] = -2; // UTF-16BE byte order mark
      data[len++] = -1;
      for (int i = 0, srcLength = src.length; i < srcLength; i += 2) {
        byte hiByte = src[i];
        byte lowByte = src[i + 1];
        if ((hiByte == '(') || (hiByte == ')') || (hiByte == '\\')) {
          data[len++] = '\\';
        }
        data[len++] = hiByte;
        if ((lowByte == '(') || (lowByte == ')') || (lowByte == '\\')) {
          data[len++] = '\\';
        }
        data[len++] = lowByte;
      }
      byte[] result = new byte[len];
      System.arraycopy(data, 0, result, 0, len);
      return result;
    }
    catch (Exception e) {
    }
    // Backslashes are doubled first so that the backslashes added before parentheses are not
    // doubled again.
    return Utils.replace(Utils.replace(Utils.replace(Utils.replace
                                                       (content, "\\", "\\\\"), "(",
                                                       "\\("), ")", "\\)"), "\n",
                           "\\r").getBytes();
  }

  void setBaseStream(BaseStream baseStream) {
    this.baseStream = baseStream;
  }

  PDFRef getRef(int index) {
    // Grows the table to 100 past index when needed; a new slot has generation 0, which the
    // returned reference then carries.
    if (index >= xrefEntryTable.size) {
      xrefEntryTable.setSize(index + 100);
    }
    return new PDFRef(index, xrefEntryTable.genArray[index]);
  }

  PDFRef getNextFreeRef() {
    // Walks back over trailing slots that are free with generation 0 and returns the one just
    // after the last used slot; for example, with size 10, slots 7 to 9 free and slot 6 used, it
    // returns 7. If no slot is free, the table first grows by 100.
    int index = xrefEntryTable.size - 1;
    while (xrefEntryTable.typeArray[index] == XRefEntry.free
           && xrefEntryTable.genArray[index] == 0) {
      index--;
    }
    index++;
    if (index == xrefEntryTable.size) {
      xrefEntryTable.setSize(xrefEntryTable.size + 100);
    }
    return new PDFRef(index, 0);
  }

  void setRefEntry(int index, int generation, int offset) {
    if (index >= xrefEntryTable.size) {
      xrefEntryTable.setSize(index + 100);
    }
    // Records an object as in use at the given offset, growing the table by 100 past index when
    // needed.
    xrefEntryTable.typeArray[index] = (byte) XRefEntry.uncompressed;
    xrefEntryTable.genArray[index] = (short) generation;
    xrefEntryTable.offsetArray[index] = offset;
  }

  int getXRefSize() {
    // Same backward scan as getNextFreeRef: the count of slots up to and including the highest one
    // in use.
    int index = xrefEntryTable.size - 1;
    while (xrefEntryTable.typeArray[index] == XRefEntry.free
           && xrefEntryTable.genArray[index] == 0) {
      index--;
    }
    return index + 1;
  }

  //----------- cache stuff ---------

  Hashtable<Integer, WeakReference<Object>> getObjCache() {
    return objCache;
  }

  Object objCacheGet(int num) {
    // Values are weak references, so a lookup yields null both for a number never stored and for
    // an object already garbage-collected; callers must then rebuild and re-put it.
    WeakReference<Object> cachedObjectRef = objCache.get(num);
    if (cachedObjectRef != null) {
      return cachedObjectRef.get();
    } else
      return null;
  }

  void objCachePut(int num, Object o) {
    WeakReference<Object> cachedObjectRef = new WeakReference<Object>(o);
    objCache.put(num, cachedObjectRef);
  }

  void objCacheClear() {
    if (objCache != null) {
      objCache.clear();
    }
  }

  GfxImageColorMap colorMapCacheGet(int num) {
    WeakReference<GfxImageColorMap> cachedObjectRef = colorMapCache.get(num);
    if (cachedObjectRef != null) {
      return cachedObjectRef.get();
    } 
    else
      return null;
  }

  void colorMapCachePut(int num, GfxImageColorMap colorMap) {
    WeakReference<GfxImageColorMap> cachedObjectRef = new WeakReference<GfxImageColorMap>(colorMap);
    colorMapCache.put(num, cachedObjectRef);
  }

  void colorMapCacheClear() {
    if (colorMapCache != null) {
      colorMapCache.clear();
    }
  }

  /**
   * Holds every object of one object stream, parsed eagerly in the constructor, with objNums
   * recording which object number each index holds.
   */
  private static class ObjectStream {
    private int objStrNum;
    private int nObjects;
    private Object objs[];
    private int objNums[];

    ObjectStream(XRef xref, int objStrNum1) {
      objStrNum = objStrNum1;
      nObjects = 0;
      objs = null;
      objNums = null;
      
      // The stream must be an uncompressed object with generation 0; on any failed check the
      // constructor returns early and leaves nObjects, objs and objNums as set so far.
      Object objStr = xref.fetch(new PDFRef(objStrNum, 0));
      
      if (!(objStr instanceof PDFStream)) {
        return;
      }
      
      Object obj1 = ((PDFStream) objStr).getDict().lookup("/N");
      if (!(obj1 instanceof Integer)) {
        return;
      }
      
      nObjects = ((Integer) obj1).intValue();
      if (nObjects <= 0) {
        return;
      }
      obj1 =  ((PDFStream) objStr).getDict().lookup("/First");
      if (!(obj1 instanceof Integer)) {
        return;
      }
      
      int first = ((Integer) obj1).intValue();
      if (first < 0) {
        return;
      }
      
      objs = new Object[nObjects];
      objNums = new int[nObjects];

      int objOffsets[] = new int[nObjects];
      
      ((PDFStream) objStr).reset();
      
      // The header of (number, offset) pairs takes exactly /First bytes, so this view is limited
      // to that length.
      PDFStream embedStr = new EmbedStream((PDFStream) objStr, null, null, true, 
                                           first);

      // Read the initial offset pairs.
      Parser parser = new Parser(xref, new Lexer(xref, embedStr), false);
      for (int i = 0; i < nObjects; ++i) {
        Object obj2 = parser.getObj();
        obj1 = parser.getObj();
        
        if (!(obj1 instanceof Integer && obj2 instanceof Integer)) {
          parser.close();
          ((PDFStream) objStr).close();
          return;
        }
        
        objNums[i] = ((Integer) obj2).intValue();
        objOffsets[i] = ((Integer) obj1).intValue();
        
        // Offsets must be non-negative and non-decreasing, since each object's length is taken as
        // the gap to the next offset.
        if (objNums[i] < 0 || objOffsets[i] < 0 ||
            (i > 0 && objOffsets[i] < objOffsets[i-1])) {
          parser.close();
          ((PDFStream) objStr).close();
          return;
        }
      }
      
      // Draining the header view consumes all /First bytes, so the underlying stream is left at
      // the first object's base position.
      while (embedStr.getChar() != -1) {
        ;
      }
      
      parser.close();
      
      // Skip to the first object.
      for (int i = first; i < objOffsets[0]; ++i) {
        ((PDFStream) objStr).getChar();
      }
      PDFStream objStream;
      for (int i = 0; i < nObjects; ++i) {
        
        // The last object has no following offset, so its view runs to the end of the stream.
        if (i == nObjects - 1) {
          objStream = (new EmbedStream((PDFStream) objStr, null, null, false, 0));
        }
        else {
          objStream = new EmbedStream((PDFStream) objStr, null, null, true, 
                                      objOffsets[i+1] - objOffsets[i]);
        }
        
        parser = new Parser(xref, new Lexer(xref, objStream), false);
        objs[i] = parser.getObj();
        
        // Draining each view leaves the underlying stream exactly at the next object's offset,
        // even if the parser read less.
        while (objStream.getChar() != -1) {
          ;
        }
        parser.close();
      }
      ((PDFStream)objStr).close();
    }

    Object getObject(int objIdx, int objNum) {
      // Checks both the index and that the header listed the expected object number at that index,
      // so a mismatched xref entry yields null.
      if (objIdx < 0 || objIdx >= nObjects || objNum != objNums[objIdx]) {
        return null;
      } else {
        return objs[objIdx];
      }
    }
    
  }
}
