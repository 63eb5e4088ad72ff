/*
 * Builds a CID-keyed font from a Type 0 font dictionary and its first descendant font, then
 * answers per-character decoding and width queries. The constructor reads the descendant's
 * subtype, descriptor, character collection, Unicode mapping, encoding CMap, optional CID-to-glyph
 * table and the horizontal and vertical width tables into fields. After that, getNextChar and
 * getGlyphWidths only read this state. Both width tables are sorted by first CID at the end of
 * parsing, and the binary searches in both query methods depend on that order. Copies made by
 * clone share the CMap, Unicode map and width tables but own a separate glyph array.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

class GfxCIDFont
extends GfxFont 
{
	/**
	 * One horizontal width run: every CID from first through last, inclusive, advances by width.
	 */
	private static class WidthExcep {
		int first; //第一个指数
		int last;  //最后一个指数
		int width; //每个指数的宽度
   
		WidthExcep(int _first, int _last, int _width)
		{
			first = _first;
			last = _last;
			width = _width;
		}
	}

	/**
	 * One vertical metric run covering CIDs first through last, with height as the vertical
	 * advance and vx, vy as the vertical origin.
	 */
	private static class WidthExcepV {
		int first;  //第一个指数
		int last;   //最后一个指数
		int height; //每个指数的高度
		int vx, vy; //垂直原点
   
		WidthExcepV(int _first, int _last, int _height, int _vx, int _vy) {
			first = _first;
			last = _last;
			height = _height;
			vx = _vx;
			vy = _vy;
		}
	}

	/**
	 * Holds default metrics plus the two run tables. nExceps and nExcepsV count the filled slots,
	 * because the arrays grow in steps of 16 and may end in unused null entries.
	 */
	private static class CIDWidths {
		int defWidth;
		int defHeight;
		int defVY;
		WidthExcep[] exceps;
		int nExceps;
		WidthExcepV[] excepsV;
		int nExcepsV;

		/**
		 * These defaults apply when the font has no DW or DW2 entry: width 1000, vertical advance
		 * -1000 and vertical origin y 880.
		 */
		CIDWidths()
		{
			defWidth = 1000;
			defHeight = -1000;
			defVY = 880;
			exceps = null;
			nExceps = 0;
			excepsV = null;
			nExcepsV = 0;
		}
	}

	/**
	 * Orders horizontal runs by ascending first CID so the lookups can binary-search them.
	 */
	private static class CmpWidthExcep implements Comparator {
		public int compare(Object h1, Object h2) {
			WidthExcep w1, w2;

			w1 = (WidthExcep)h1;
			w2 = (WidthExcep)h2;
			return w1.first - w2.first;
		}
	}

	private static class CmpWidthExcepV implements Comparator {
		public int compare(Object h1, Object h2) {
			WidthExcepV w1, w2;

			w1 = (WidthExcepV)h1;
			w2 = (WidthExcepV)h2;
			return w1.first - w2.first;
		}
	}

	/**
	 * Fixed advance that getGlyphWidths uses for every glyph in vertical writing mode.
	 */
	private static final int defCharWidth = 1000;
   
	private CMap cMap;		//CMap的编码
	private CIDWidths widths;	//字形的全部宽度
	private int[] cidToGID;		//大小为cidToGIDLen的从CID到GID数组，如果非空！
	private int cidToGIDLen;	//cidToGID映射的长度

	/**
	 * Throws SyntaxException when DescendantFonts, the descendant dictionary, its Subtype or
	 * CIDSystemInfo is missing or malformed. Bad width entries are only reported and skipped.
	 */
	GfxCIDFont(XRef xref, PDFRef id, String tag, PDFDict fontDict)
		throws SyntaxException
	{
		super(id, tag);

		// Scratch buffer that receives Unicode values while the ToUnicode mapping is rewritten.
		int[] uBuf = new int[8];

		int excepsSize;
		ascent = 950;
		descent = -350;
		fontBBox[0] = fontBBox[1] = fontBBox[2] = fontBBox[3] = 0;
		cMap = null;
		widths = new CIDWidths();
		cidToGID = null;
		cidToGIDLen = 0;

		byte[] cMapBuf;
		
		Object obj1 = fontDict.lookup("/DescendantFonts");
		if (!(obj1 instanceof PDFArray)) {
			throw new SyntaxException("Missing DescendantFonts entry in Type 0 font");       
		}
	
		obj1 = (PDFArray)obj1;	
		// Only the first descendant font is used.
		obj1 = ((PDFArray)obj1).get(0);
		if (!(obj1 instanceof PDFDict)) {
			throw new SyntaxException("Bad descendant font in Type 0 font");
		}
		PDFDict desFontDict = (PDFDict)obj1;

		obj1 = desFontDict.lookup("/Subtype");
		if (obj1 == null) {
			throw new SyntaxException("Missing Subtype entry in Type 0 descendant font");
		}
		if (obj1 == "/CIDFontType0") {
			type = fontCIDType0;
    	} else if (obj1 == "/CIDFontType2") {
    		type = fontCIDType2;
    	} else {
    		throw new SyntaxException("Unknown Type 0 descendant font type '" + (obj1 instanceof String ? (String)obj1 : "???") + "'");
    	}

		readFontDescriptor(xref, desFontDict);
		findExtFontFile();

		obj1 = desFontDict.lookup("/CIDSystemInfo");
		if (!(obj1 instanceof PDFDict)) {
			throw new SyntaxException("Missing CIDSystemInfo dictionary in Type 0 descendant font");
		}
		Object obj2 = ((PDFDict)obj1).lookup("/Registry");
		obj1 = ((PDFDict)obj1).lookup("/Ordering");
		if (!(obj2 instanceof PDFString && obj1 instanceof PDFString)) {
		    throw new SyntaxException("Invalid CIDSystemInfo dictionary in Type 0 descendant font");
		}

		// Registry and Ordering are joined with a hyphen. The result is interned so that the
		// reference comparisons below match literal strings.
		String collection =
			(((PDFString)obj2).getString() + "-" + ((PDFString)obj1).getString()).intern();
		
		// An embedded ToUnicode map wins. The collection-wide mapping is loaded only when there is
		// none and the collection is neither Adobe-Identity nor Adobe-UCS.
		ctu = readToUnicodeCMap(fontDict, 16, null);
		if (ctu == null && collection != "Adobe-Identity" && collection != "Adobe-UCS") {
			ctu = GlobalParams.obj.getCIDToUnicode(collection, null);
		}
		// When a Unicode remap exists for the font name, each code's first Unicode value is passed
		// through it, and the result replaces that code's mapping. Codes with no mapping, or whose
		// value has no remap, keep their entry. If there is no other map, the remap itself becomes
		// ctu.
		if (name != null) {
			CharCodeToUnicode utu = GlobalParams.obj.getUnicodeToUnicode(name);
			if (utu != null) {
				if (ctu != null) {
					int c;
					int n;
					for (c = 0; c < ctu.getLength(); ++c) {
						n = ctu.mapToUnicode(c, uBuf);
						if (n >= 1) {
							n = utu.mapToUnicode(uBuf[0], uBuf);
							if (n >= 1) {
								ctu.setMapping(c, uBuf, n);
							}
						}
					}
				} else {
					ctu = utu;
				}
			}
		}

		obj1 = fontDict.lookup("/Encoding");
		// A name selects a predefined CMap for this collection, falling back to Identity-H when
		// the name is unknown. A stream holds an embedded CMap. Any other value leaves cMap null,
		// so getNextChar reads plain two-byte codes.
		if (obj1 instanceof String && ((String)obj1).startsWith("/")) {
			cMap = GlobalParams.obj.getCMap(collection, ((String)obj1).substring(1));
			if (cMap == null) {
				cMap = GlobalParams.obj.getCMap(collection, "Identity-H");
			}
		} else if (obj1 instanceof PDFStream) {
			PDFStream stream = (PDFStream)obj1;

			stream.reset();
			int bytesRead = 0;
			int size = 2048;
			int toRead = size;
			byte[] buf = new byte[size];
			try {
				// grow the buffer until a read comes back short
				while (true) {
					// Each read asks for exactly the free space, and a short read or -1 ends the
					// loop. Example: a first read fills 2048 bytes, so the buffer grows to 4096
					// and the next read asks for 2048 at offset 2048. If that read returns 500,
					// bytesRead becomes 2548 and reading stops. toRead takes the old size before
					// size grows, so capacity doubles each round.
					int temp = stream.read(buf, bytesRead, toRead);
					if (temp > 0) {
						bytesRead += temp;
					}
					if (temp < toRead) {
						break;
					}
					toRead = size;
					size += toRead;
					byte[] newBuf = new byte[size];
					System.arraycopy(buf, 0, newBuf, 0, bytesRead);
					buf = newBuf;
				}
			} catch (IOException e) {
			}

			// An IOException also ends reading, and whatever arrived before it is still parsed.
			// The copy trims the buffer to the bytes actually read.
			cMapBuf = new byte[bytesRead];
			System.arraycopy(buf, 0, cMapBuf, 0, bytesRead);			
			stream.close();
			cMap = CMap.parse(collection, cMapBuf);
		}

		// Only CIDFontType2 fonts read a CID-to-GID table. An Identity or absent entry leaves
		// cidToGID null and its length 0.
		if (type == fontCIDType2) {
			obj1 = desFontDict.lookup("/CIDToGIDMap");
			if (obj1 instanceof PDFStream) {
				PDFStream stream = (PDFStream)obj1;

				stream.reset();
				int bytesRead = 0;
				int size = 1024;
				int toRead = size;
				byte[] buf = new byte[size];

				try {
					while (true) {
						int temp = stream.read(buf, bytesRead, toRead);
						if (temp > 0) {
							bytesRead += temp;
						}
						if (temp < toRead) {
							break;
						}
						toRead = size;
						size += toRead;
						byte[] newBuf = new byte[size];
						System.arraycopy(buf, 0, newBuf, 0, bytesRead);
						buf = newBuf;
					}
				} catch (IOException e) {
				}
				
				// The entry count rounds down, so an odd trailing byte is ignored: 5 bytes give 2
				// entries.
				cidToGID = new int[bytesRead / 2];
				
				// each GID is a big-endian 16-bit value
				int i = 0;
				while (i + 1 < bytesRead) {
					cidToGID[cidToGIDLen++] = ((buf[i] & 0xff) << 8) + (buf[i + 1] & 0xff);
					i += 2;
				}
				stream.close();
			} else if (obj1 == "/Identity" || obj1 == null) {
				;
			} else {
				PDFError.error(-1, "Invalid CIDToGIDMap entry in CID font");
			}
		}

		// DW replaces the 1000 default width only when it is an integer.
		obj1 = desFontDict.lookup("/DW");
		if (obj1 instanceof Integer) {
			widths.defWidth = ((Integer)obj1).intValue();
		}

		// W entries take two forms. Two integers followed by a number give a range (first, last,
		// width). An integer followed by an array gives single-CID runs starting at that integer.
		// A malformed start skips one element and parsing continues.
		obj1 = desFontDict.lookup("/W");
		if (obj1 instanceof PDFArray) {
			PDFArray w = (PDFArray)obj1;
			excepsSize = 0;
			for (int i = 0; i + 1 < w.getLength();) {
				obj2 = w.get(i);
				obj1 = w.get(i + 1);
				if (obj2 instanceof Integer && obj1 instanceof Integer &&
					i + 2 < w.getLength()) {
					Object obj3 = w.get(i + 2);
					if (obj3 instanceof Number) {
						// Range entries grow the table by 16 slots whenever it is full.
						if (widths.nExceps == excepsSize) {
							excepsSize += 16;
							WidthExcep[] newExceps = new WidthExcep[excepsSize];
							if (widths.nExceps > 0) {
								System.arraycopy(widths.exceps, 0, newExceps, 0, widths.nExceps);
							}
							widths.exceps = newExceps;
						}
						widths.exceps[widths.nExceps++] = new WidthExcep(((Integer)obj2).intValue(),
							((Integer)obj1).intValue(), ((Number)obj3).intValue());
					} else {
						PDFError.error(-1, "Bad widths array in Type 0 font");
					}
					// The range form consumes three elements even when its width was rejected.
					i += 3;
				} else if (obj2 instanceof Integer && obj1 instanceof PDFArray) {
					PDFArray w2 = (PDFArray)obj1;
					// Room for the whole inner array is reserved at once, rounded up to a multiple
					// of 16. With 5 runs stored and 20 widths, (5 + 20 + 15) & ~15 gives 32.
					if (widths.nExceps + w2.getLength() > excepsSize) {
						excepsSize = (widths.nExceps + w2.getLength() + 15) & ~15;
						WidthExcep[] newExceps = new WidthExcep[excepsSize];
						if (widths.nExceps > 0) {
							System.arraycopy(widths.exceps, 0, newExceps, 0, widths.nExceps);
						}
						widths.exceps = newExceps;
					}
					int first = ((Integer)obj2).intValue();
					for (int j = 0; j < w2.getLength(); ++j) {
						Object obj3 = w2.get(j);
						if (obj3 instanceof Number) {
							// Each width becomes its own one-CID run, so n widths starting at c
							// cover c through c + n - 1. A non-number is reported and does not
							// advance the CID.
							widths.exceps[widths.nExceps++] = new WidthExcep(first, first, ((Number)obj3).intValue());
							++first;
						} else {
							PDFError.error(-1, "Bad widths array in Type 0 font");
						}
					}
					i += 2;
				} else {
					PDFError.error(-1, "Bad widths array in Type 0 font");
					++i;
				}
			}
			if (widths.nExceps > 0) {
				// Sorting is required because W may list runs in any order and both lookups
				// binary-search by first CID.
				Arrays.sort(widths.exceps, 0, widths.nExceps, new CmpWidthExcep());
			}
		}

		// DW2 holds the default vertical origin y first and the default vertical advance second.
		// Each part is used only if it is numeric.
		obj1 = desFontDict.lookup("/DW2");
		if (obj1 instanceof PDFArray &&
			((PDFArray)obj1).getLength() == 2) {
			PDFArray dw2 = (PDFArray)obj1;
			obj1 = dw2.get(0);
			if (obj1 instanceof Number) {
				widths.defVY = ((Number)obj1).intValue();
			}
			obj1 = dw2.get(1);
			if (obj1 instanceof Number) {
				widths.defHeight = ((Number)obj1).intValue();
			}
		}

		// W2 mirrors W. A range entry has five values (first, last, height, vx, vy). An integer
		// followed by an array gives one height, vx, vy triple per consecutive CID.
		obj1 = desFontDict.lookup("/W2");
		if (obj1 instanceof PDFArray) {
			PDFArray w2 = (PDFArray)obj1;
			excepsSize = 0;
			for (int i = 0; i + 1 < w2.getLength();) {
				obj2 = w2.get(i);
				obj1 = w2.get(i + 1);
				if (obj2 instanceof Integer && obj1 instanceof Integer &&
					i + 4 < w2.getLength()) {
					Object obj3 = w2.get(i + 2);
					Object obj4 = w2.get(i + 3);
					Object obj5 = w2.get(i + 4);
					if (obj3 instanceof Number && obj4 instanceof Number && obj5 instanceof Number) {
						if (widths.nExcepsV == excepsSize) {
							excepsSize += 16;
							WidthExcepV[] newExcepsV = new WidthExcepV[excepsSize];
							if (widths.nExcepsV > 0) {
								System.arraycopy(widths.excepsV, 0, newExcepsV, 0, widths.nExcepsV);
							}
							widths.excepsV = newExcepsV;
						}
						widths.excepsV[widths.nExcepsV++] = new WidthExcepV(
											((Integer)obj2).intValue(),
											((Integer)obj1).intValue(),
											((Number)obj3).intValue(),
											((Number)obj4).intValue(),
											((Number)obj5).intValue());
					} else {
						PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
					}
					i += 5;
				} else if (obj2 instanceof Integer && obj1 instanceof PDFArray) {
					PDFArray w2_2 = (PDFArray)obj1;
					// Capacity counts whole triples, and elements after the last full triple are
					// not read: 7 elements give 2 runs.
					if (widths.nExcepsV + w2_2.getLength() / 3 > excepsSize) {
						excepsSize = (widths.nExcepsV + w2_2.getLength() / 3 + 15) & ~15;
						WidthExcepV[] newExcepsV = new WidthExcepV[excepsSize];
						if (widths.nExcepsV > 0) {
							System.arraycopy(widths.excepsV, 0, newExcepsV, 0, widths.nExcepsV);
						}
						widths.excepsV = newExcepsV;
					}
					int first = ((Integer)obj2).intValue();
					for (int j = 0; j + 2 < w2_2.getLength(); j += 3) {
						Object obj3 = w2_2.get(j);
						Object obj4;
						Object obj5;
						if (obj3 instanceof Number && (obj4 = w2_2.get(j + 1)) instanceof Number
								&& (obj5 = w2_2.get(j + 2)) instanceof Number) {
							widths.excepsV[widths.nExcepsV++] = new WidthExcepV(first, first, ((Number)obj3).intValue(), ((Number)obj4).intValue(), ((Number)obj5).intValue());
							++first;
						} else {
							PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
						}
					}
					i += 2;
				} else {
					PDFError.error(-1, "Bad widths (W2) array in Type 0 font");
					++i;
				}
			}
			if (widths.nExcepsV > 0) {
				Arrays.sort(widths.excepsV, 0, widths.nExcepsV, new CmpWidthExcepV());
			}
		}
	}

	public boolean isCIDFont()
	{
		return true; 
	}

	/**
	 * Decodes one character at start in s and fills ch with its byte count, code, Unicode values,
	 * advance and vertical origin. Without a CMap, codes are fixed two-byte values. With one, the
	 * CMap decides the length and CID, ctu supplies the Unicode, and the CMap's writing mode
	 * chooses which metric table is searched.
	 */
	void getNextChar(GfxFontChar ch, String s, int start, int len) {
		int w, h, vx, vy, vert, widthIndex;

		if (cMap == null) {
			// without a CMap, codes are read as two-byte big-endian values
			if (len >= 2) {
				ch.n = 2;
				ch.code = ((s.charAt(start) & 0xff) << 8) + (s.charAt(start + 1) & 0xff);
			} else {
				// With fewer than two bytes left, the remaining bytes are consumed and code 0 is
				// used.
				ch.n = len;
				ch.code = 0;
			}
			// The code doubles as its single Unicode value here.
			ch.u[0] = ch.code;
			ch.uLen = 1;
			ch.dx = widths.defWidth;
			ch.originY = ch.originX = ch.dy = 0;
			vert = 0;
			widthIndex = ch.code - 31;
		} else {
			CMap.CIDMapping cidMapping = cMap.getCID(s, start);
			ch.code = cidMapping.cid;
			ch.n = cidMapping.codeLength;
			if (ctu != null) {
				ch.uLen = ctu.mapToUnicode(cidMapping.cid, ch.u);
			} else {
				ch.uLen = 0;
			}
			vert = cMap.getWMode();
			widthIndex = ch.code;
		}

		w = 0;

		if (vert == 0) {
			w = widths.defWidth;
			h = vy = vx = 0;
			// Binary search for the last run whose first is at or below the index; that run
			// applies only if the index is also within its last. Example: with firsts 1, 10, 20
			// and index 15, m=1 sets a=1 and m=2 sets b=2, so the run starting at 10 is checked.
			// CIDs before the first run or in a gap keep the default.
			if (widths.nExceps > 0 && widthIndex >= widths.exceps[0].first) {
				int a = 0;
				for (int b = widths.nExceps; b - a > 1;) {
					int m = (a + b) / 2;
					if (widths.exceps[m].first <= widthIndex) {
						a = m;
					} else {
						b = m;
					}
				}
				if (widthIndex <= widths.exceps[a].last) {
					w = widths.exceps[a].width;
				}
			}
		} else {
			// Vertical defaults are advance defHeight, origin x at half the default width (500
			// with defaults) and origin y defVY. A matching W2 run replaces all three.
			h = widths.defHeight;
			vx = widths.defWidth / 2;
			vy = widths.defVY;
			if (widths.nExcepsV > 0 && widthIndex >= widths.excepsV[0].first) {
				int a = 0;
				for (int b = widths.nExcepsV; b - a > 1;) {
					int m = (a + b) / 2;
					if (widths.excepsV[m].first <= widthIndex) {
						a = m;
					} else {
						b = m;
					}
				}
				if (widthIndex <= widths.excepsV[a].last) {
					h = widths.excepsV[a].height;
					vx = widths.excepsV[a].vx;
					vy = widths.excepsV[a].vy;
				}
			}
		}
		// In horizontal mode this leaves dy and both origins at 0, so only dx carries the width.
		ch.dx = w;
		ch.dy = h;
		ch.originX = vx;
		ch.originY = vy;
	}

	/**
	 * Fills glyphWidths[i] for i from start through start + nChars - 1 with each glyph's advance
	 * scaled to fontHeight. Output uses the same indexes as glyphs, so the array must hold at
	 * least start + nChars entries. The horizontal lookup matches the search in getNextChar.
	 */
	public void getGlyphWidths(char[] glyphs, int start, int nChars,
			int fontHeight, float[] glyphWidths) 
	{
		for (int i = start; i < start + nChars; i ++) {
			int w;
			int widthIndex;
			int vert;

			if (cMap == null) {
				widthIndex = glyphs[i] - 31;
				vert = 0;
			} else {
				widthIndex = glyphs[i];
				vert = cMap.getWMode();
			}

			if (vert == 0) {
				w = widths.defWidth;
				if (widths.nExceps > 0 && widthIndex >= widths.exceps[0].first) {
					int a = 0;
					for (int b = widths.nExceps; b - a > 1;) {
						int m = (a + b) / 2;
						if (widths.exceps[m].first <= widthIndex) {
							a = m;
						} else {
							b = m;
						}
					}
					if (widthIndex <= widths.exceps[a].last) {
						w = widths.exceps[a].width;
					}
				}
			} else {
				// vertical mode uses a fixed advance
				w = defCharWidth;
			}
			// Widths are in thousandths of the font height: width 500 at fontHeight 12 gives 6.0.
			// The float cast comes first, so no integer truncation occurs.
			glyphWidths[i] = (float)w * fontHeight / 1000;
		}
	}

	public int getWMode() {
		// Without a CMap the mode is 0, the horizontal case in getNextChar.
		return (cMap != null) ? cMap.getWMode() : 0;
	}

	String getCollection() {
		return (cMap != null) ? cMap.getCollection() : null;
	}

	int[] getCIDToGID() {
		// Returns the internal array itself, which stays null unless a CIDToGIDMap stream was
		// read.
		return cidToGID;
	}

	int getCIDToGIDLen() {
		return cidToGIDLen;
	}

	/**
	 * Empty constructor used by clone, which then sets every field itself.
	 */
	GfxCIDFont() {
	}

	/**
	 * The glyph array is cloned, while cMap, ctu and widths are shared with the original, so
	 * changes to those objects show in both copies.
	 */
	public Object clone() {
		GfxCIDFont newObj = new GfxCIDFont();
		super.clone(newObj);
		newObj.cMap = cMap;
		newObj.ctu = ctu;
		newObj.widths = widths;
		newObj.cidToGID = (cidToGID != null) ? cidToGID.clone() : null;
		newObj.cidToGIDLen = cidToGIDLen;

		return newObj;
	}
}
