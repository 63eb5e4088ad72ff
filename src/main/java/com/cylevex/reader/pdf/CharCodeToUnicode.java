/*
 * Converts font character codes (or CIDs) to Unicode values. Each instance keeps an int table
 * indexed by code, holding a single Unicode value, plus a list of string entries for codes that
 * map to several values. An instance is filled from a line-based hex file, from a ready 8-bit
 * table, or by tokenizing a CMap byte buffer whose bfchar and bfrange sections feed the addMapping
 * and addContMapping methods. Lookups try the table first and fall back to the string list. While
 * a CMap is parsed, the byte buffer and its cursor fields are shared by parseCMap1 and getToken,
 * so the cursor must be set before any token is read.
 */
package com.cylevex.reader.pdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------------------------
// CharCodeToUnicode
//------------------------------------------------------------------------

public
class CharCodeToUnicode {
    /**
     * Also caps how many target values parseUnicodeToUnicode reads per line and how many values
     * are copied into one string entry; any extra values are dropped.
     */
    private static final int maxUnicodeString = 8; // 8 chars max in Unicode string
    /**
     * Codes above this are rejected, so the map array never needs more than 65536 entries.
     */
    private static final int maxCharCode = 0xffff; // largest char code kept in the map
    /**
     * Indexed by byte value 0 to 255, with 0 meaning an ordinary character. getToken ends a bare
     * word at any nonzero entry, while the whitespace skippers only pass over entries equal to 1.
     */
    private static final int[] specialChars = new int[256]; // 1 = whitespace
                                                            // 2 = delimiters % ( ) / < > [ ] { }
    static {
        // These are the six PDF whitespace bytes: NUL, tab, line feed, form feed, carriage return
        // and space.
        specialChars[0x00] = 1;
        specialChars[0x09] = 1;
        specialChars[0x0a] = 1;
        specialChars[0x0c] = 1;
        specialChars[0x0d] = 1;
        specialChars[0x20] = 1;
        // 0x25 is '%', which the scanners also treat as the start of a comment running to the end
        // of the line.
        specialChars[0x25] = 2;
        specialChars[0x28] = 2;
        specialChars[0x29] = 2;
        specialChars[0x2f] = 2;
        specialChars[0x3c] = 2;
        specialChars[0x3e] = 2;
        specialChars[0x5b] = 2;
        specialChars[0x5d] = 2;
        specialChars[0x7b] = 2;
        specialChars[0x7d] = 2;
    }
    /**
     * Compared by match to identify a table loaded from a file or collection; ref plays the same
     * role for CMaps read from a PDF object.
     */
    private String tag; // for CIDToUnicode / UnicodeToUnicode
    private PDFRef ref; // for CMaps
    /**
     * Indexed by character code. A 0 entry means there is no single-value mapping, and
     * mapToUnicode then searches sMap instead.
     */
    private int[] map; // if 1-to-1 map is sufficient
    /**
     * Searched linearly by code. It may be null when the instance wraps arrays passed in from
     * outside.
     */
    private Vector<CharCodeToUnicodeString> sMap; // if variable-length string mappings needed
    /**
     * Input of the CMap parser. bufIndex is the next byte to read and bufMaxIndex is the end; both
     * are set by parseCMap1 and advanced by getToken and by the inline scanners in the bfchar
     * loop.
     */
    private byte[] buf;
    private int bufIndex;
    private int bufMaxIndex;
    

//------------------------------------------------------------------------
// CharCodeToUnicode - parsing
//------------------------------------------------------------------------

    static 
    CharCodeToUnicode parseCIDToUnicode(String fileName, String collection) {        
        // Line n of the file, counting from 0, holds the Unicode value for CID n. Null is returned
        // if the file cannot be opened or a read fails, and the collection name becomes the tag.
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(fileName,"r");
        } catch (FileNotFoundException ex) {
            PDFError.error(-1, "Couldn't open cidToUnicode file '" + fileName + "'");
            return null;
        }

        // Starts at 32768 entries and doubles whenever it is full, so any number of lines fits;
        // the array is trimmed at the end.
        int[] map1 = new int[32768];
        int mapLen = 0;
        try {        
            while (true) {
                String buf = f.readLine();
                if (buf == null)
                    break;
                if (mapLen == map1.length) {
                    int[] map2 = new int[map1.length*2];
                    System.arraycopy(map1,0,map2,0,map1.length);
                    map1 = map2;
                }
                try {
                    // The whole line is read as hex, so "4E00" gives 0x4E00. Any non-hex
                    // character, even a trailing space, makes parseInt16 return 0, which leaves
                    // that CID unmapped.
                    map1[mapLen] = parseInt16(buf.toCharArray(),0,buf.length());
                } catch (NumberFormatException ex) {
                    PDFError.error(-1, 
                                "Bad line (" + (mapLen + 1) + ") in cidToUnicode file '" + fileName +  "'");
                    // A bad line still takes a slot, so every later line keeps its CID position.
                    map1[mapLen] = 0;
                }
                ++mapLen;
            }
            f.close();
        } catch (IOException exc) {
            PDFError.error(-1,exc.getMessage());
            return null;
        }

            
        // Trimmed to exactly mapLen entries, so getLength reports the number of lines read.
        int[] map2 = new int[mapLen];
        System.arraycopy(map1,0,map2,0,mapLen);
    
    
        // Every entry is one-to-one, so no string list is needed.
        return new CharCodeToUnicode(collection, map2, null);
    }

    static CharCodeToUnicode 
    parseUnicodeToUnicode(String fileName) {
        // Scratch space reused for every line; it holds the target values before they are stored.
        int[] uBuf = new int[maxUnicodeString];
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(fileName,"r");
        } catch (FileNotFoundException ex) {
            PDFError.error(-1,"Couldn't open unicodeToUnicode file '" + fileName + "'");
            return null;
        }
        // Starts at 4096 entries and grows by doubling until it covers the largest source value
        // seen.
        int[] map1 = new int[4096];
        Arrays.fill(map1,0);
        int len = 0;
        Vector<CharCodeToUnicodeString> sMapA = new Vector<CharCodeToUnicodeString>();

        try {
            // One-based line number, used only in error messages.
            int line = 0;
            while (true) {
                String buf = f.readLine();
                if (buf == null)
                    break;
                ++line;
                // Each line is a source value in hex followed by one to eight hex target values,
                // separated by spaces or tabs. A blank line is reported and skipped.
                StringTokenizer tokBuf = new StringTokenizer(buf, " \t\r\n");
                if (!tokBuf.hasMoreTokens()) {
                    PDFError.error(-1, 
                                    "Bad line (" + line + ") in unicodeToUnicode file '" + fileName + "'");
                    continue;
                }
                int u0;
                int n = 0;
                try {
                    String nextTok = tokBuf.nextToken();
                    u0 = parseInt16(nextTok.toCharArray(),0,nextTok.length());
                    // Tokens after the eighth target are ignored, and n ends as the number of
                    // targets read.
                    for (n = 0; n < maxUnicodeString && tokBuf.hasMoreTokens(); ++n) {
                        nextTok = tokBuf.nextToken();
                        uBuf[n] =  parseInt16(nextTok.toCharArray(),0,nextTok.length()); 
                    } 
                } catch (NumberFormatException ex) {
                    PDFError.error(-1,
                                    "Bad line (" + line + ") in unicodeToUnicode file '" + fileName + "'");
                    continue;
                }
                // A line holding only a source value has no target, so it is rejected.
                if (n < 1) {
                    PDFError.error(-1, 
                                    "Bad line (" + line + ") in unicodeToUnicode file '" + fileName + "'");
                    continue;
                }
                // For example, u0 = 10000 with a 4096-entry map doubles to 8192 and then to 16384,
                // which is the first size greater than u0.
                if (u0 >= map1.length) {
                    int newSize = map1.length;
                    while (u0 >= newSize) {
                        newSize *= 2;
                    }
                    int[] map2 = new int[newSize];
                    System.arraycopy(map1,0,map2,0,map1.length);
                    Arrays.fill(map2, map1.length,map2.length, 0);
                    map1 = map2;
                }
                // For several targets, the map slot is cleared so that lookups go to the string
                // list. A later one-target line for the same source would set the slot again, and
                // because the slot is checked first, that value wins.
                if (n != 1) {
                    map1[u0] = 0;
                    CharCodeToUnicodeString ctus = new CharCodeToUnicodeString();
                    ctus.c = u0;
                    for (int i = 0; i < n; ++i) {
                        ctus.u[i] = uBuf[i];
                    }
                    ctus.len = n;
                    sMapA.add(ctus);
                } else {
                    map1[u0] = uBuf[0];
                }
                if (u0 >= len) {
                    len = u0 + 1;
                }
            }
            f.close();
        } catch (IOException ex) {
            PDFError.error(-1,ex.getMessage());
            return null;
        }
        // The map is returned at its grown size, which can be larger than the highest source used,
        // and the file name becomes the tag.
        return new CharCodeToUnicode(fileName, map1, sMapA);
    }

    static 
    CharCodeToUnicode make8BitToUnicode(int[] toUnicode) {
        // The caller's array is used directly as the map, indexed by 8-bit code. Since every
        // mapping is single-valued, sMap stays null.
        return new CharCodeToUnicode(null, toUnicode, null);
    }

    static 
    CharCodeToUnicode parseCMap(PDFRef ref, byte[] buf, int nBits) {
        // Starts from an empty 256-entry map that grows as codes arrive; ref is kept so match can
        // find this instance again.
        CharCodeToUnicode ctu = new CharCodeToUnicode(null, ref);
        ctu.parseCMap1(buf, nBits);
        return ctu;
    }

    /**
     * Adds entries on top of the existing tables. A code seen again overwrites its single-value
     * slot.
     */
    void mergeCMap(byte[] buf, int nBits) {
        parseCMap1(buf, nBits);
    }

    private void 
    parseCMap1(byte[] buf_, int nBits) {    
        // Each token buffer holds TOKENMAXSIZE chars. getToken drops characters beyond that but
        // still consumes them.
        char[] tok1 = new char[CharCodeToUnicode.TOKENMAXSIZE];
        char[] tok2 = new char[CharCodeToUnicode.TOKENMAXSIZE];
        char[] tok3 = new char[CharCodeToUnicode.TOKENMAXSIZE];
        boolean comment;
        // nBits is the width of a source code. For example, 16 bits gives 4 hex digits, so a
        // source token looks like "<0041>" with length nDigits + 2 = 6.
        int nDigits = nBits / 4;

        // Resets the shared cursor that getToken and the inline scanners below read from.
        this.buf =  buf_;
        this.bufIndex = 0;
        this.bufMaxIndex = buf.length;
        // tok1 holds the previous token and tok2 the current one. An operator is matched in tok2,
        // and its operand, such as the base name for usecmap, is read from tok1.
        int tok1Len = getToken(tok1);
        while (true) {
            int tok2Len = getToken(tok2);
            if (tok2Len == 0)
                break;
            // When the previous token names one of the four listed collections, the map is
            // replaced by that collection's array. Any other base name is ignored.
            if (areEqual(tok2, tok2Len, "usecmap")) {
                CharCodeToUnicode ctuToUse = null;
                if (tok1Len >= 13 && areEqual(tok1,10,"/Adobe-GB1")) {
                    ctuToUse = CidToUnicodeTableG1.getCidToUnicodeTable("Adobe-GB1");
                } else if (tok1Len >= 11 && areEqual(tok1, 11, "/Adobe-CNS1")) {
                    ctuToUse = CidToUnicodeTableC1.getCidToUnicodeTable("Adobe-CNS1");
                } else if (tok1Len >= 13 && areEqual(tok1, 13, "/Adobe-Japan1")) {
                    ctuToUse = CidToUnicodeTableJ1.getCidToUnicodeTable("Adobe-Japan1");
                } else if (tok1Len >= 13 && areEqual(tok1, 13, "/Adobe-Korea1")) {
                    ctuToUse = CidToUnicodeTableK1.getCidToUnicodeTable("Adobe-Korea1");
                }
                if (ctuToUse != null) {
                    map = ctuToUse.map;
                }
            } else if (areEqual(tok2, tok2Len, "beginbfchar")) {
                // Each bfchar entry is a source code followed by a destination. A fast path
                // decodes fixed-width hex directly from buf, and when the bytes don't fit that
                // shape it falls back to getToken.
                while (true) {
                    int code1 = -1;
                    // The fast path is tried only while more than 8 bytes remain.
                    if (bufIndex < bufMaxIndex - 8) {
                        comment = false;
                        int c;
                        // Skips whitespace and %-comments up to the end of the line. At the end of
                        // the buffer, c is set to a space so the '<' test below fails.
                        do { 
                            if (bufIndex >= bufMaxIndex) {
                                c = 0x20;
                                break;
                            } else {
                                c = buf[bufIndex] & 0xff;
                            }
                            if (comment) {
                                ++bufIndex;
                                if (c == 0x0d || c == 0x0a)
                                    comment = false;
                            } else if (c == 0x25) {
                                ++bufIndex;
                                comment = true;
                            } else if (specialChars[c] == 1) {
                                ++bufIndex;
                            } else {
                                break;
                            }
                        } while (true);
                        // Accepts '<', then exactly nDigits hex digits, then '>' at a fixed
                        // offset. With nDigits 4, "<0041>" has its '>' at bufIndex + 5. On success
                        // the cursor moves past all 6 bytes; otherwise it stays on the '<' so
                        // getToken can read the same text again.
                        if (c == 0x3c && bufIndex + nDigits + 1 < bufMaxIndex
                                && buf[bufIndex + nDigits + 1] == 0x3e) {
                            code1 = 0;
                            for (int j = 1; j < nDigits + 1; ++j) {
                                // buf holds signed bytes, so a non-ASCII byte is negative and
                                // lands in the error branch.
                                int ch = buf[bufIndex + j];
                                code1 *= 16;
                                if (ch >= 0x30 && ch <= 0x39)
                                    code1 += ch - 0x30;
                                else if (ch >= 0x41 && ch <= 0x46)
                                    code1 += ch - 0x41 + 10;
                                else if (ch >= 0x61 && ch <= 0x66)
                                    code1 += ch - 0x61 + 10;
                                else {
                                    code1 = -1; // signal error
                                    break;
                                }
                            }
                            if (code1 != -1)
                                bufIndex += nDigits + 2;
                        }
                    }
                    // Fallback path. endbfchar or the end of the data closes the block, and a
                    // malformed source token is reported and skipped.
                    if (code1 == -1) {
                        tok1Len = getToken(tok1);
                        if (tok1Len == 0 || areEqual(tok1, tok1Len, "endbfchar"))
                            break;
                        if (tok1Len != nDigits + 2 || tok1[0] != '<'
                                            || tok1[tok1Len-1] != '>') {
                            PDFError.error(-1, "Illegal entry in bfchar block in ToUnicode CMap");
                            continue;
                        }
                        // i is the index of the closing '>', which is excluded from the hex digits
                        // parsed.
                        int i = tok1Len - 1;
                        try {
                            code1 = parseInt16(tok1, 1, i);
                        } catch (NumberFormatException ex) {
                            PDFError.error(-1, "Illegal entry in bfchar block in ToUnicode CMap");
                            continue;
                        }
                    }
                    // The destination fast path handles only a four-digit "<XXXX>", stored as one
                    // 16-bit value. It skips at most two whitespace bytes before it; longer
                    // destinations go through getToken.
                    int code2 = -1;
                    // The 8-byte margin keeps the unchecked reads after skipping up to two
                    // whitespace bytes inside the buffer.
                    if (bufIndex < bufMaxIndex - 8) {
                        int c = buf[bufIndex] & 0xff;
                        if (specialChars[c] == 1) {
                            ++bufIndex;
                            c = buf[bufIndex] & 0xff;
                            if (specialChars[c] == 1) {
                                ++bufIndex;
                                c = buf[bufIndex] & 0xff;
                            }
                        }
                        if (c == 0x3c && bufIndex + 5 < bufMaxIndex && buf[bufIndex + 5] == 0x3e) {
                            code2 = 0;
                            for (int j = 1; j < 5; ++j) {
                                int ch = buf[bufIndex + j];
                                code2 *= 16;
                                if (ch >= 0x30 && ch <= 0x39)
                                    code2 += ch - 0x30;
                                else if (ch >= 0x41 && ch <= 0x46)
                                    code2 += ch - 0x41 + 10;
                                else if (ch >= 0x61 && ch <= 0x66)
                                    code2 += ch - 0x61 + 10;
                                else {
                                    code2 = -1; // signal error
                                    break;
                                }
                            }
                            // The value is already decoded, so it is stored directly without
                            // parsing any text again.
                            if (code2 != -1) {
                                addMapping(code1, code2);
                                bufIndex += 6;
                            }
                        }
                    }
                    // Here endbfchar means a source code has no destination, so it is reported and
                    // ends the block. A hex destination of any length goes to addMapping, which
                    // splits long ones into groups of 4 digits.
                    if (code2 == -1) {
                        tok2Len = getToken(tok2);
                        if (tok2Len == 0 || areEqual(tok2, tok2Len, "endbfchar")) {
                            PDFError.error(-1, "Illegal entry in bfchar block in ToUnicode CMap");
                            break;
                        }
                        if (tok2[0] != '<' || tok2[tok2Len-1] != '>') {
                            PDFError.error(-1, "Illegal entry in bfchar block in ToUnicode CMap");
                            continue;
                        }
                        addMapping(code1, tok2, 1, tok2Len - 1, 0);
                    }
                }
                // Refills tok1 so that the lookbehind carries on from the token after the block.
                tok1Len = getToken(tok1);
            } else if (areEqual(tok2, tok2Len, "beginbfrange")) {
                // Each bfrange entry is a low code, a high code, and either one base destination
                // or an array of destinations.
                while (true) {
                    tok1Len = getToken(tok1);
                    if (tok1Len == 0 || areEqual(tok1, tok1Len, "endbfrange"))
                        break;
                    tok2Len = getToken(tok2);
                    if (tok2Len == 0 || areEqual(tok2, tok2Len, "endbfrange")) {
                        PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                        break;
                    }
                    int tok3Len = getToken(tok3);
                    if (tok3Len == 0 || areEqual(tok3, tok3Len, "endbfrange")) {
                        PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                        break;
                    }
                    // Both bounds must be exactly nDigits hex digits inside angle brackets.
                    if (tok1Len != nDigits + 2 || tok1[0] != '<' || tok1[tok1Len-1] != '>' ||
                          tok2Len != nDigits + 2 || tok2[0] != '<' || tok2[tok2Len-1] != '>') {
                        PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                        continue;
                    }
                    int code1, code2;
                    int i = tok1Len - 1;
                    try {
                        code1 = parseInt16(tok1, 1, i);
                        code2 = parseInt16(tok2, 1, tok2Len - 1);
                    } catch (NumberFormatException ex) {
                        PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                        continue;
                    }
                    // Both ends must lie within 0 to maxCharCode. If code1 is greater than code2,
                    // nothing gets filled.
                    if (code1 < 0 || code2 > maxCharCode) {
                        PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                        continue;
                    }
                    // In the array form, element i maps code1 + i. Reading stops at ']', at the
                    // end of the data, or once the range is full. A malformed element is reported
                    // but still uses up an index.
                    if (tok3Len == 1 && tok3[0] == '[') {
                        i = 0;
                        while (true) {
                            tok1Len = getToken(tok1);
                            if (tok1Len == 0 || code1 + i > code2||
                                ( tok1Len == 1 && tok1[0] == ']'))
                                break;
                            if (tok1[0] != '<' || tok1[tok1Len-1] != '>' ) {
                             PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                            } else {
                                addMapping(code1 + i, tok1,  1, tok1Len - 1, 0);
                            }
                            ++i;
                        }
                        // Moves to the next entry, because the array has already been handled.
                        continue;
                    }
                    if (tok3[0] != '<' || tok3[tok3Len-1] != '>') {
                         PDFError.error(-1, "Illegal entry in bfrange block in ToUnicode CMap");
                         continue;
                    }
                    // A base of up to 4 digits gives consecutive single values; for example,
                    // <0020> <0022> <0041> maps 0x20, 0x21 and 0x22 to 0x41, 0x42 and 0x43. A
                    // longer base gives each code the full string with i added to its last value,
                    // so <0005> <0006> <00660066> maps 5 to 0x66 0x66 and 6 to 0x66 0x67.
                    if (tok3Len-2 <= 4) {
                        addContMapping(code1, code2, tok3, 1, tok3Len - 1);
                    } else {
                        i = 0;
                        while (code1 <= code2) {
                            addMapping(code1, tok3, 1, tok3Len - 1, i);
                            ++code1;
                            ++i;
                        }
                    }
                }
                tok1Len = getToken(tok1);
            } else {
                // Any other token is shifted into tok1 so it can serve as the operand of the next
                // operator. The loop ends when tok2 comes back empty at the end of the buffer.
                tok1Len = tok2Len;
                System.arraycopy(tok2, 0, tok1, 0, tok2Len);
            }
        }
    }

    void 
    addMapping(int code, char[] uStr, int start, int end, int offset) {

        // Maps code to the hex text uStr[start, end). Four digits or fewer go into the map plus
        // offset, and longer text becomes a string entry.
        if (code < 0 || code > maxCharCode) {
            PDFError.error(-1, "Illegal entry in ToUnicode CMap");
            return;
        }
        // Doubles until the length is greater than code. For example, 256 with code 1000 becomes
        // 512 and then 1024. Since code is at most 65535, the length stays at 65536 or less.
        if (code >= map.length) {
            int newLength = map.length * 2;            
            while (newLength <= code) {
                newLength *= 2;
            }
            int[] newMap = new int[newLength];
            System.arraycopy(map, 0, newMap, 0, map.length);
            for (int i = map.length; i < newMap.length; ++i) {
                newMap[i] = 0;
            }
            map = newMap;
        }
        // "<0041>" passes start and end 4 apart, so 0x41 is stored as a single value.
        if (end - start <= 4) {
            try {
                map[code] = parseInt16(uStr, start, end) + offset;
            } catch (NumberFormatException ex) {
                PDFError.error(-1, "Illegal entry in ToUnicode CMap");
            }
        } else {
            // The slot is cleared so that mapToUnicode looks in sMap for this code.
            map[code] = 0;
            CharCodeToUnicodeString ctus = new CharCodeToUnicodeString();
            ctus.c = code;
            // Counts whole groups of 4 digits, so 8 digits give 2 values. Digits past the last
            // full group are ignored, and the count is capped at 8.
            ctus.len = Math.min((end - start) / 4, maxUnicodeString);
            for (int j = 0; j < ctus.len && j < maxUnicodeString; ++j) {
                try {
                    ctus.u[j] = parseInt16(uStr, j * 4 + start, j * 4 + start + 4);
                } catch (NumberFormatException ex) {
                    PDFError.error(-1, "Illegal entry in ToUnicode CMap");
                }
            }
            // The offset is added only to the last value, so each step of a bfrange advances the
            // final character of the string.
            ctus.u[ctus.len-1] += offset;
            // Created on demand because the three-argument constructor can leave sMap null.
            if (sMap == null) {
                sMap = new Vector<CharCodeToUnicodeString>();
            }
            sMap.add(ctus);
        }
    }

    void
    addMapping(int code1, int code2) {
        // Uses the same range check and doubling growth as the string version, then stores the
        // already decoded value directly.
        if (code1 < 0 || code1 > maxCharCode) {
            PDFError.error(-1, "Illegal entry in ToUnicode CMap");
            return;
        }
        if (code1 >= map.length) {
            int newLength = map.length * 2;            
            while (newLength <= code1) {
                newLength *= 2;
            }
            int[] newMap = new int[newLength];
            System.arraycopy(map, 0, newMap, 0, map.length);
            for (int i = map.length; i < newMap.length; ++i) {
                newMap[i] = 0;
            }
            map = newMap;
        }
        map[code1] = code2;
    }

    void addContMapping(int startCode, int endCode, 
                        char[] uStr,
                        int start, int end) {
                
        // Fills startCode through endCode with consecutive values counting up from the parsed base
        // value.
        int code = 0;
        
        try {
            code = parseInt16(uStr, start,end);
        } catch (NumberFormatException ex) {
            PDFError.error(-1, "Illegal entry in ToUnicode CMap");
        }

        if (startCode < 0 || endCode > maxCharCode) {
            PDFError.error(-1, "Illegal entry in ToUnicode CMap");
            return;
        }

        // A range spanning 256 codes or fewer grows the map by doubling, capped at 65536; a wider
        // range grows it to exactly endCode + 1. For example, 256 entries with range 0x100 to
        // 0x1FF gives 512, while range 0 to 0x4FFF on a small map gives 0x5000.
        if (endCode > map.length - 1) {
            int newLength;
            if (endCode - startCode <= 256) {
                newLength = map.length * 2;
                while ((newLength < endCode  + 1)) {
                    newLength *= 2;
                }
                newLength = Math.min(newLength,65536);
            } else {
                newLength = endCode + 1;
            }
            int[] newMap = new int[newLength]; 
            System.arraycopy(map, 0, newMap, 0, map.length);            
            for (int i = map.length; i < newMap.length; ++i) {
                newMap[i] = 0;
            }            
            map = newMap;
        }

        int j = 0;
        // For example, base 0x41 over codes 0x20 to 0x22 stores 0x41, 0x42 and 0x43, overwriting
        // any earlier values.
        for (int i = startCode; i <= endCode; ++i) {
            map[i] = code + j;
            ++j;
        }        
    }




//------------------------------------------------------------------------
// CharCodeToUnicode
//------------------------------------------------------------------------

    CharCodeToUnicode(String tag, PDFRef ref) {
        // Empty tables for CMap parsing; the map grows as codes are added.
        this.tag = tag;
        this.ref = ref;
        map = new int[256];
        sMap = new Vector<CharCodeToUnicodeString>();
    }

    /**
     * Adopts the given arrays as they are; sMap may be null.
     */
    CharCodeToUnicode(String tag, int[] map, Vector<CharCodeToUnicodeString> sMap) {
        this.tag = tag;
        this.map = map;
        this.sMap = sMap;
    }

    boolean match(String tagA, PDFRef refA) {
        // True when both tags are non-null and equal, or both refs are non-null and equal.
        return (tag != null & tagA != null)  && (this.tag.equals(tagA))
                    || (ref != null && refA != null && ref.equals(refA));
    }

    void setMapping(int c, int[] u, int len) {
        // c must already be inside map, because unlike addMapping this does not grow it. One value
        // is stored in the slot. For several values, the slot is cleared, and an existing string
        // entry for c is updated in place or a new one is appended.
        if (len == 1) {
            map[c] = u[0];
        } else {
            map[c] = 0;
            int i;
            CharCodeToUnicodeString ctus;
            if (sMap != null) {
                for (i = 0; i < sMap.size(); ++i) {
                    ctus = sMap.elementAt(i);
                    if (ctus.c == c) {
                        ctus.len = len;
                        for (int j = 0; j < len && j < maxUnicodeString; ++j) {
                            ctus.u[j] = u[j];
                        }
                        return;
                    }
                }
            }
            ctus = new CharCodeToUnicodeString();
            ctus.c = c;
            ctus.len = len;
            for (i = 0; i < len && i < maxUnicodeString; ++i) {
                ctus.u[i] = u[i];
            }
            if (sMap == null) {
                sMap = new Vector<CharCodeToUnicodeString>();
            }
            sMap.add(ctus);
        }
    }

    int mapToUnicode(int c, int[] u) {
        // Writes the values for c into u and returns how many there are. A nonzero slot in map
        // wins; otherwise the first matching string entry is copied, up to u.length values. An
        // out-of-range or unmapped code returns 0, so a single value of 0 cannot be told apart
        // from no mapping.
        if (c < map.length) {
            int j = 0;
            if (map[c] != 0) {
                u[0] = map[c];
                j = 1;
            } else if (sMap != null) {
                for (int i = 0; i < sMap.size(); ++i) {
                    CharCodeToUnicodeString ctus = sMap.elementAt(i);
                    if (ctus.c == c) {
                        for (j = 0; j < ctus.len && j < u.length; ++j) {
                            u[j] = ctus.u[j];
                        }
                        break;
                    }
                }
            }
            return j;
        } else {
            return 0;
        }
    }

    /**
     * Can be larger than the highest mapped code, because the map grows by doubling.
     */
    int getLength() { return map.length; }

    static 
    int parseInt16(char[] cStr, int start, int end) {
        // Reads the hex digits in cStr[start, end), in either case; for example, "4e00" gives
        // 0x4E00. At the first non-hex character the result becomes 0 and parsing stops, so "4G"
        // gives 0, and an empty range also gives 0.
        int val = 0;
        for (int i = start; i < end; ++i) {
            char c = cStr[i];
            val *= 16;
            if (c >= '0' && c <= '9') {
                val += c - '0';
            } else if (c >= 'A' && c <= 'F') {
                val += c - 'A' + 10;
            } else if (c >= 'a' && c <= 'f') {
                val += c - 'a' + 10;
            } else {
                val =  0;
                break;
            }
        }
        return val;
    }

   
    static 
    boolean areEqual(char[] cStr, int cStrLen, String s) {
        // True only when s has exactly cStrLen chars and each one matches the start of cStr.
        boolean equal = false;
        if (s.length() == cStrLen) {
            for (int i = 0; i < cStrLen; ++i) {
                char c = s.charAt(i);
                if (c != cStr[i])
                    return equal;
            }
            equal = true;
        } 
        return equal;
    }
    
    /**
     * Size of every token buffer passed to getToken.
     */
    private static final int TOKENMAXSIZE = 1024;
    int 
    getToken(char[] token) {
        // Returns the length of the next token, or 0 when only whitespace and comments remain. A
        // "(...)" string keeps its parentheses and runs to an unescaped ')'. A "<...>" token keeps
        // '<' and '>' but drops inner whitespace, so "<00 41>" becomes "<0041>". '[' and ']' are
        // single-character tokens, and anything else is a run up to the next whitespace or
        // delimiter.
        int tokenIndex = 0;
        boolean comment = false;
        boolean found = false;
        int c = 0;
        while (bufIndex < bufMaxIndex) {
            c = buf[bufIndex] & 0xff;
            ++bufIndex;
            if (comment) {
                if (c == 0x0d || c == 0x0a)
                    comment = false;
            } else if (c == 0x25) {
                comment = true;
            } else if (specialChars[c] == 1) {
                // skip whitespace
            } else {
                found = true;
                break;
            }
        }

        if (found) {
            // store first character of the token
            if (tokenIndex < TOKENMAXSIZE) token[tokenIndex++] = (char)c;
            if (c == 0x28) {
                // A backslash makes the next ')' part of the string instead of ending it.
                boolean backslash = false;
                while (bufIndex < bufMaxIndex) {
                    c = buf[bufIndex] & 0xff;
                    ++bufIndex;
                    if (tokenIndex < TOKENMAXSIZE) token[tokenIndex++] = (char)c;
                    if (c == 0x5c) {
                        backslash = true;
                    } else if (!backslash && c == 0x29) {
                        break;
                    } else {
                        backslash = false;
                    }
                } 
            } else if (c == 0x3c) {
                // Reading stops after '>', which is kept in the token, and whitespace inside is
                // left out.
                while (bufIndex < bufMaxIndex) {
                    c = buf[bufIndex] & 0xff;
                    ++bufIndex;
                    if (specialChars[c] != 1 && 
                        tokenIndex < TOKENMAXSIZE) {
                        token[tokenIndex++] = (char)c;
                    }
                    if (c == 0x3e) {
                        break;
                    }
                }

            } else if (c != 0x5b && c != 0x5d) {
                // The run stops before a special byte without consuming it, so a delimiter such as
                // '/' or '<' starts the next token.
                while (bufIndex < bufMaxIndex &&
                    specialChars[buf[bufIndex]&0xff] == 0) {
                    c = buf[bufIndex] & 0xff;
                    ++bufIndex;
                    if (tokenIndex < TOKENMAXSIZE)
                        token[tokenIndex++] = (char)c;
                }
            }
        } else {
                // Callers treat a length of 0 as the end of the data.
                tokenIndex = 0;
        }
        return tokenIndex;
    }

    
//#######################################################################
    public
    static class CharCodeToUnicodeString {
        /**
         * c is the source code, u holds up to maxUnicodeString target values, and len is how many
         * of them are used.
         */
        int c;
        int[] u = new int[maxUnicodeString];
        int len;
    };

    public
    int mapToCharCode(int c) {
        // Reverse lookup. Values below 0xff come back unchanged. Larger ones return the first
        // index whose map value equals them; for example, if map[0x30] is 0x4E00, then 0x4E00
        // gives 0x30. If there is no match the result is 0, and string entries are not searched.
        if (c >= 0xff) { 
            boolean match = false;
            for (int i = 0; i < map.length; i++) {
                if (map[i] == c) {
                    c = i;
                    match = true;
                    break;
                }
            }
            if (!match) c = 0;
        }
        return c;
    }
}
