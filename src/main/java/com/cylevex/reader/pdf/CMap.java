/*
 * Maps byte codes from PDF strings to CIDs through a tree of 256-slot Object arrays, where each
 * slot holds either an Integer CID or another array for the next code byte. A CMap is built one of
 * three ways. Identity names get no tree, and getCID reads two bytes as the CID. Names found in a
 * per-collection table class are unpacked by parseCmapToCidTable. Embedded CMap bytes are split
 * into tokens by getToken and read by parse2, where codespace ranges must come before CID entries,
 * because addCIDs only fills subtables that addCodeSpace has already created.
 */
package com.cylevex.reader.pdf;

import java.util.Arrays;

class CMap	{
	private String	cMapName;
	private String	collection;
	private int	wMode;

	/**
	 * Opcodes of the packed tables read by parseCmapToCidTable. The first value of each range
	 * takes its count from the next char, and the others give the count as the offset from that
	 * first value, so 0x2d is an ascending run of 3.
	 */
	static final int	CMAP_VECTOR = 0;
	static final int	CMAP_ZERO_RUN = 1;
	static final int	CMAP_ZERO_RUN_END = 0x29;
	static final int	CMAP_INC_RUN = 0x2a;
	static final int	CMAP_INC_RUN_END = 0x54;
	static final int	CMAP_LITERAL_RUN = 0x55;
	static final int	CMAP_LITERAL_RUN_END = 0x7f;

	/**
	 * Root of the lookup tree. It is null for Identity CMaps, which getCID handles by reading
	 * two-byte codes directly.
	 */
	Object		vector;

	private byte[]	buf;
	private int	bufIndex, bufMaxIndex;

	private static final int TOKENMAXSIZE = 1024;

	/**
	 * Returns null when the collection is none of the four listed or the table class has no table
	 * for the name.
	 */
	static CMap parse(CMapCache cache, String collection, String cMapNameS) {
		CMap cMap = null;
		char[][] cMapTable = null;
		if (cMapNameS.equals("Identity") || cMapNameS.equals("Identity-H")) {
			cMap = new CMap(collection, cMapNameS, 0);
		} else if (cMapNameS.equals("Identity-V")) {
			cMap = new CMap(collection, cMapNameS, 1);
		} else {
			if (collection.equals("Adobe-GB1"))
				cMapTable = CmapToCidTableG1.getCmapToCidTable(cMapNameS);
			else if (collection.equals("Adobe-CNS1"))
				cMapTable = CmapToCidTableC1.getCmapToCidTable(cMapNameS);
			else if (collection.equals("Adobe-Japan1"))
				cMapTable = CmapToCidTableJ1.getCmapToCidTable(cMapNameS);
			else if (collection.equals("Adobe-Korea1"))
				cMapTable = CmapToCidTableK1.getCmapToCidTable(cMapNameS);
			if (cMapTable != null)
				cMap = new CMap(collection, cMapNameS, cMapTable);
		}
		return cMap;
	}

	static CMap parse(String collection, byte[] buf) {
		CMap cMap = new CMap(collection, null);
		cMap.parse2(buf);

		return cMap;
	}

	private CMap(String collection, String cMapNameS) {
		this.collection = collection;
		this.cMapName = cMapNameS;
		this.wMode = 0;
		vector = new Object[256];
		// Every slot shares one Integer 0, so a code byte outside any declared codespace resolves
		// to CID 0 after one byte.
		Arrays.fill((Object[])vector, new Integer(0));
	}

	private CMap(String collection, String cMapNameSIdentity, char[][] cMapTable) {
		this.collection = collection;
		this.cMapName = cMapNameSIdentity;
		this.wMode = 0;
		Object[] v = new Object[256];
		this.vector = v;
		Arrays.fill(v, new Integer(0));
		// A "-V" suffix or a bare "V" selects vertical writing mode 1.
		if ( cMapNameSIdentity.endsWith("-V") || cMapNameSIdentity.equals("V") ) 
			this.wMode = 1;

		// Each row is decoded into the same root. Passing 1 makes the first opcode read come from
		// index 1, because parseCmapToCidTable decrements the pointer and then pre-increments it.
		for ( int i = 0; i < cMapTable.length; i++ ) {
			parseCmapToCidTable(cMapTable[i], 1, v);
		}
	}

	private CMap(String collection, String cMapNameSIdentity, int wMode) {
		this.wMode = wMode;
		this.collection = collection;
		this.cMapName = cMapNameSIdentity;
		this.vector = null;
	}

	void parse2(byte[] buf) {
		this.buf = buf;
		bufIndex = 0;
		bufMaxIndex = this.buf.length;

		int tk1Size = TOKENMAXSIZE;
		int tk2Size = TOKENMAXSIZE;
		int tk3Size = TOKENMAXSIZE;
		char[] tk1 = new char[tk1Size];
		char[] tk2 = new char[tk2Size];
		char[] tk3 = new char[tk3Size];

		// tk1 holds the previous token and tk2 the current one, so an operator is recognized in
		// tk2 with its operand in tk1, as in "/Foo usecmap" or "/WMode 1 def".
		int tk1Len = getToken(tk1);
		while (true) {
			// read token 2
			int tk2Len = getToken(tk2);
			if (tk2Len == 0)
				break;
			if (areEqual(tk2, tk2Len, "usecmap")) { 
				// token 1 is the name of a CMap file
				if (tk1[0] == '/') {
					// Drops the leading '/'. With a null cache, the lookup goes through
					// GlobalParams.obj.
					useCMap(null, new String(tk1, 1, tk1Len-1));
				}
				tk1Len = getToken(tk1);
			} else if (areEqual(tk1, tk1Len, "/WMode")) {
				// The value is parsed as hex, which gives the same result as decimal for the
				// digits 0 and 1.
				wMode = parseInt16(tk2, 0, tk2Len);
				tk1Len = getToken(tk1);
			} else if (areEqual(tk2, tk2Len, "begincodespacerange")) {
				while (true) {
					tk1Len = getToken(tk1);
					if (tk1Len == 0)
						break;
					if (areEqual(tk1, tk1Len, "endcodespacerange")) {
						break;
					}
					tk2Len = getToken( tk2);
					if (tk2Len == 0 || areEqual(tk2, tk2Len, "endcodespacerange"))
						break;
					// Lengths include both angle brackets, so 4 to 10 accepts 1 to 4 code bytes.
					// For example, <8140> has length 6, which gives (6-2)>>1 = 2 bytes.
					if (tk1[0] == '<' && tk2[0] == '<' &&
						tk1Len == tk2Len &&
						tk1Len >= 4 && tk1Len <= 10 && (tk1Len & 1) == 0) {
						int start = parseInt16(tk1, 1, tk1Len-1);
						int end = parseInt16(tk2, 1, tk2Len-1);
						addCodeSpace(vector, start, end, (tk1Len - 2) >> 1);
					}
				}
				tk1Len = getToken(tk1);
			}  else if (areEqual(tk2, tk2Len, "begincidchar")) {
				while (true) {
					tk1Len = getToken(tk1);
					if (tk1Len == 0)
						break;
					if (areEqual(tk1, tk1Len, "endcidchar"))
						break;

					tk2Len = getToken(tk2);
					if (tk2Len == 0 || areEqual(tk2, tk2Len, "endcidchar"))
						break;

					// The second token of a cidchar entry is a decimal CID.
					if (tk1[0] == '<' && tk1Len >= 4 && tk1Len <= 10 && (tk1Len & 1) == 0 && tk1[tk1Len - 1] == '>') {
						int code = parseInt16(tk1, 1, tk1Len-1);
						addCIDs(code, code, (tk1Len - 2) >> 1, parseInt(tk2, 0, tk2Len));
					}
				}
				tk1Len = getToken(tk1);
			} else if (areEqual(tk2, tk2Len, "begincidrange")) {
				while (true) {
					tk1Len = getToken(tk1);
					if (tk1Len == 0)
						break;
					if (areEqual(tk1, tk1Len, "endcidrange"))
						break;

					tk2Len = getToken(tk2);
					if (tk2Len == 0 || areEqual(tk2, tk2Len, "endcidrange"))
						break;
					// A cidrange entry needs three tokens: low code, high code, and first CID.
					int tk3Len = getToken(tk3);
					if (tk3Len == 0 || areEqual(tk3, tk3Len, "endcidrange"))
						break;
					if (tk1[0] == '<' && tk2[0] == '<' && tk1Len == tk2Len &&
						tk1Len >= 4 && tk1Len <= 10 && (tk1Len & 1) == 0) {
						int start = parseInt16(tk1, 1, tk1Len-1);
						int end = parseInt16(tk2, 1, tk2Len-1);
						addCIDs(start, end, (tk1Len - 2) >> 1, parseInt(tk3, 0, tk3Len));
					}
				}
				tk1Len = getToken(tk1);
			} else {
				// Any other token becomes the operand candidate for the next operator.
				tk1Len = tk2Len;
				System.arraycopy(tk2, 0, tk1, 0, tk2Len);
			}
		}
	}

	String getCollection() { return this.collection; }
	boolean match(String collection2, String cMapNameS2) {
		return this.collection.equals(collection2) && this.cMapName.equals(cMapNameS2);
	}

	private void useCMap(CMapCache cache, String cMapNameS) {
		CMap subCMap;
		if (cache!=null) {
			subCMap=cache.getCMap(collection, cMapNameS);
		} else {
			subCMap=GlobalParams.obj.getCMap(collection, cMapNameS);
		}

		// A sub-CMap without a tree, such as an Identity one, contributes nothing.
		if (subCMap != null && subCMap.vector != null) {
			copyVector(vector, subCMap.vector);
		}
	}

	// Copy cmap subtree into <dest>.
	private void copyVector(Object dest, Object src) {
		// Subtables already in dest are kept and merged into. A src subtable replaces a dest leaf,
		// and a src leaf overwrites only a dest leaf.
		for (int i = 0; i < 256; ++i) {
			if (((Object[])src)[i] instanceof Object[]) {
				if (!(((Object[])dest)[i] instanceof Object[])) {
					Object[] vec = new Object[256];
					((Object[])dest)[i] = vec;
					Arrays.fill(vec, new Integer(0));
				}
				copyVector((((Object[])dest)[i]), ((Object[])src)[i]);
			} else if (!(((Object[])dest)[i] instanceof Object[])) {
				((Object[])dest)[i] = ((Object[])src)[i];
			}
		}
	}

	// Add a code space range: builds the lookup subtables for the leading code bytes
	private void addCodeSpace(Object vec, int start, int end, int nBytes) {
		// Only the leading bytes get subtables, and the last byte stays a leaf. For start 0x8140,
		// end 0xFEFE and 2 bytes, slots 0x81 through 0xFE of the root each get a table, and the
		// recursion with 1 byte does nothing.
		if (nBytes > 1) {
			int s = (start >> ((nBytes - 1) * 8)) & 0xFF;
			int e = (end >> ((nBytes - 1) * 8)) & 0xFF;
			start = start & ( (1 << ((nBytes - 1) * 8)) -1 );
			end = end & ( (1 << ((nBytes - 1) * 8)) -1 );
			for (int i = s; i <= e; ++i) {
				if (!(((Object[])vec)[i] instanceof Object[])) {
					Object[] o = new Object[256];
					((Object[])vec)[i] = o;
					Arrays.fill(o, new Integer(0));
				}
				addCodeSpace(((Object[])vec)[i], start, end, nBytes - 1);
			}
		}
	}

	// Add a CID to the CMap.
	private void addCIDs(int start, int end, int nBytes, int firstCID) {
		Object vec = vector;

		// Walks down using only the leading bytes of start. If a codespace range has not created
		// that path, the entry is dropped.
		for (int i = nBytes - 1; i >= 1; --i) {
			int byte_ = (start >> (8 * i)) & 0xFF;
			if (!(((Object[])vec)[byte_] instanceof Object[]))
				return;
			vec = ((Object[])vec)[byte_];
		}
		int cid = firstCID;

		// Only the last byte varies, and the upper bytes of end are ignored. For <8140> to <817E>
		// with first CID 633, slots 0x40 to 0x7E of table 0x81 receive 633 to 695.
		for (int byte__ = start & 0xFF; byte__ <= (end & 0xFF); ++byte__) {
			// A slot that already holds a subtable is not replaced, but cid still advances so
			// later slots stay aligned.
			if (!(((Object[])vec)[byte__] instanceof Object[])) {
				((Object[])vec)[byte__] = new Integer(cid);
			}
			++cid;
		}
	}

	// Use the CMap to map one code to a CID.
	// Returns the mapping and number of bytes used for the code
	CIDMapping getCID(String s, int pos) {
		if (vector != null) {
			Object vec = vector;
			// Consumes the low 8 bits of one char per level until a leaf is reached. The code
			// length returned is the number of chars consumed.
			for ( int n = pos; n<s.length(); ) {
				int c = (s.charAt(n++)) & 0xFF;
				vec = ((Object[])vec)[c];
				if (vec instanceof Integer) {
					return new CIDMapping(n-pos, (Integer)vec);
				}
			}
			// If the input runs out before a leaf is reached, all remaining chars are consumed and
			// CID 0 is returned.
			return new CIDMapping(s.length()-pos, 0);
		} else {
			if (s.length() - pos < 2) {
				return new CIDMapping(s.length()-pos, 0);
			} else {
				// Reads a big-endian two-byte code, so chars 0x01 and 0x02 give 258. Fewer than
				// two remaining chars give CID 0.
				return new CIDMapping(2, ((s.charAt(pos) & 0xFF) << 8) + (s.charAt(pos + 1) & 0xFF));
			}
		}
	}

	int getWMode() { return this.wMode; }

	static class CIDMapping {
		int codeLength;
		int cid;
		
		CIDMapping(int codeLength, int cid) {
			this.codeLength = codeLength;
			this.cid = cid;
		}
	}

	/**
	 * Reads decimal digits. Any other char makes the whole result 0.
	 */
	static int parseInt(char[] cStr, int pos, int max) {
		int val = 0;
		for (int i = pos; i < max; ++i) {
			char c = cStr[i];
			val *= 10;
			if (c >= '0' && c <= '9') {
				val += c - '0';
			} else {
				val = 0;
				break;
			}
		}
		return val;
	}

	/**
	 * Same as parseInt with hex digits of either case, so "1A" gives 26.
	 */
	static int parseInt16(char[] cStr, int pos, int max) {
		int val = 0;
		for (int i = pos; i < max; ++i) {
			char c = cStr[i];
			val *= 16;
			if (c >= '0' && c <= '9') {
				val += c - '0';
			} else if (c >= 'A' && c <= 'F') {
				val += c - 'A' + 10;
			} else if (c >= 'a' && c <= 'f') {
				val += c - 'a' + 10;
			} else {
				val = 0;
				break;
			}
		}
		return val;
	}

	/**
	 * Fills slots until i reaches 256 and returns the index of the last char consumed, so the
	 * caller resumes after a nested table.
	 */
	private int parseCmapToCidTable(char[] cmapToCidTable, int arrayPtr, Object[] v) {

		int i, n;
		char c;
		Integer ii;
		arrayPtr--;
		for (i = 0; i < 256; ) {
			c = cmapToCidTable[++arrayPtr];
			if (c == CMAP_VECTOR) {
				// table at next level of the hierarchy
				Object[] hierarchyTable = new Object[256];
				// Reusing an existing subtable lets several rows merge into one tree.
				if (v[i] instanceof Object[])
					hierarchyTable = (Object[]) v[i];
				// arrayPtr + 1 is passed because the callee decrements it first, so the nested
				// read starts at the next char.
				arrayPtr = parseCmapToCidTable( cmapToCidTable, arrayPtr + 1, hierarchyTable );
				v[i++] = hierarchyTable;

			} else if (c >= CMAP_ZERO_RUN && c <= CMAP_ZERO_RUN_END) {
				// N unused entries
				n = ((c & 255) == CMAP_ZERO_RUN) ? (cmapToCidTable[++arrayPtr]) : ((c & 255) - CMAP_ZERO_RUN);
				for (int j = 0; j < n; ++j) {
					// Zero runs only fill null slots, which keeps values set by earlier rows.
					if (v[i] == null)
						v[i] = new Integer(0);
					++i;
				}
			} else if (c >= CMAP_INC_RUN && c <= CMAP_INC_RUN_END) {
				// ascending run of N characters
				n = ((c & 255) == CMAP_INC_RUN) ? (cmapToCidTable[++arrayPtr]) : ((c & 255) - CMAP_INC_RUN);
				// An ascending run stores its start value after the count, and each following slot
				// gets the next CID.
				int val = cmapToCidTable[++arrayPtr];
				for (int j = 0; j < n; ++j) {
					v[i++] = new Integer(val++);
				}
			} else if (c >= CMAP_LITERAL_RUN && c <= CMAP_LITERAL_RUN_END) {
				// N random characters
				n = ((c & 255) == CMAP_LITERAL_RUN) ? (cmapToCidTable[++arrayPtr]) : ((c & 255) - CMAP_LITERAL_RUN);
				for (int j = 0; j < n; ++j) {
					v[i++] = new Integer(cmapToCidTable[++arrayPtr]);
				}
			}
		}
		return arrayPtr;
	}

	/**
	 * cStrPos is the used length of cStr. The match must be exact, with no prefix matches.
	 */
	static boolean areEqual(char[] cStr, int cStrPos, String s) {
		if (s.length() == cStrPos) {
			for (int i = 0; i < cStrPos; ++i) {
				char c = s.charAt(i);
				if (c != cStr[i]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 1 marks whitespace skipped between tokens, 2 marks delimiters that end a bare word, and 0 is
	 * an ordinary char.
	 */
	private static final int[] specialChars;
	static {
		specialChars = new int[256];
		specialChars[0] = 1;
		specialChars[9] = 1;      // tab
		specialChars[10] = 1;     // linefeed
		specialChars[12] = 1;     // form feed
		specialChars[13] = 1;     // carriage return
		specialChars[32] = 1;     // space
		specialChars['('] = 2;
		specialChars[')'] = 2;
		specialChars['<'] = 2;
		specialChars['>'] = 2;
		specialChars['['] = 2;
		specialChars[']'] = 2;
		specialChars['{'] = 2;
		specialChars['}'] = 2;
		specialChars['/'] = 2;
		specialChars['%'] = 2;
	};

	/**
	 * Returns the token length, or 0 at end of buffer. Chars beyond TOKENMAXSIZE are dropped, so
	 * word must hold at least 1024 chars.
	 */
	int getToken(char[] word) {
		int wordIndex = 0;
		int c;
		boolean comment = false;
		while (bufIndex < bufMaxIndex) {
			c = (buf[bufIndex]) & 0xFF;
			++bufIndex;
			if (comment) {
				if (c == 0x0D || c == 0x0A)
					comment = false;
				continue;
			}
			// '%' starts a comment that runs to the next CR or LF.
			if (c == '%') {
				comment = true;
				continue;
			}
			if (specialChars[c] == 1)
				continue;
			if (wordIndex < TOKENMAXSIZE)
				word[wordIndex++] = (char) c;
			// String tokens keep their parentheses. A backslash keeps the next char from ending
			// the string, so \) stays inside it.
			if (c == '(') {
				// This is a PS string
				boolean quote = false;
				while (bufIndex < bufMaxIndex) {
					c = (buf[bufIndex]) & 0xFF;
					++bufIndex;
					if (wordIndex < TOKENMAXSIZE)
						word[wordIndex++] = (char) c;
					if (c == '\\')
						quote = true;
					else if (!quote && c == ')')
						break;
					else
						quote = false;
				}
			} else if (c == '<') {
				// Hex tokens keep their brackets and drop inner whitespace, so "<81 40>" becomes
				// "<8140>", which the length checks in parse2 rely on.
				while (bufIndex < bufMaxIndex) {
					c = (buf[bufIndex]) & 0xFF;
					++bufIndex;
					if (specialChars[c] != 1 && wordIndex < TOKENMAXSIZE)
						word[wordIndex++] = (char) c;
					if (c == '>')
						break;
				}
			} else if (c == '[' || c == ']')
				;
			else {
				// A bare word, including a name after '/', stops before the next special char,
				// which is left unconsumed for the following call.
				while (bufIndex < bufMaxIndex && specialChars[(c = buf[bufIndex] & 0xFF)] == 0) {
					++bufIndex;
					if (wordIndex < TOKENMAXSIZE)
						word[wordIndex++] = (char) c;
				}
			}
			break;
		}
		return wordIndex;
	}
}
