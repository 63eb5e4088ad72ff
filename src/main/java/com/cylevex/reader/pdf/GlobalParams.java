/*
 * Holds process-wide settings for a PDF reader: PostScript output options, text extraction
 * options, font and character-map search paths, and tables that map glyph names and encodings to
 * Unicode. The single instance lives in obj and is created by init. Its constructor first loads
 * built-in defaults and tables, then, if a file name is given, reads a line-oriented config file
 * whose commands overwrite or extend those defaults. Each config line is split into tokens by
 * parseLine and sent to one parse method per command, and include recurses through parseFile.
 * Other code then reads settings and locates external files through the synchronized getters, and
 * may change settings through the setters.
 */
package com.cylevex.reader.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------------------------
// GlobalParams
//------------------------------------------------------------------------

public class GlobalParams {

	/**
	 * Shared instance read by the rest of the reader; it stays null until init runs, so nothing
	 * can be read through it before then.
	 */
	public static GlobalParams obj = null;

	/**
	 * Builds a fresh instance and replaces any previous one, so values changed through setters on
	 * the old instance are not carried over.
	 */
	static void init(String cfgFileName) {
		obj = new GlobalParams(cfgFileName);
	}

	/**
	 * Capacities passed to the two CharCodeToUnicodeCache instances built in the constructor.
	 */
	private static final int cidToUnicodeCacheSize = 4;
	private static final int unicodeToUnicodeCacheSize = 4;

	/**
	 * Reverse of the Mac Roman encoding table, from glyph name to byte code, filled by the
	 * constructor and read by getMacRomanCharCode.
	 */
	private NameToCharCode macRomanReverseMap = new NameToCharCode();

	private String baseDir;
	private NameToCharCode nameToUnicode;
	/**
	 * Config-file mappings from a key to a file name; a later command with the same key replaces
	 * the earlier value because Hashtable.put overwrites.
	 */
	private Hashtable<String, String> cidToUnicodes;
	private Hashtable<String, String> unicodeToUnicodes;
	/**
	 * Built-in maps keyed by encoding name; getUnicodeMap2 checks these before the cache, so a
	 * name registered here resolves to the built-in map there.
	 */
	private Hashtable<String, UnicodeMap> residentUnicodeMaps;
	private Hashtable<String, String> unicodeMaps;
	/**
	 * Per collection, the CMap directories in the order the cMapDir commands appeared;
	 * findCMapFile searches them in that order.
	 */
	private Hashtable<String, Vector<String>> cMapDirs;
	private Vector<String> toUnicodeDirs;

	/**
	 * Paper size in the same units as the named sizes in setPSPaperSize; -1 for both sides means
	 * the match setting.
	 */
	private int psPaperWidth;
	private int psPaperHeight;
	private int psImageableLLX, psImageableLLY, psImageableURX, psImageableURY;
	boolean psCrop;
	boolean psExpandSmaller;
	boolean psShrinkLarger;
	boolean psCenter;
	private boolean psDuplex;
	/**
	 * Holds one of the psLevel constants declared below.
	 */
	private int psLevel;
	private String psFile;
	private Hashtable<String, PSFontParam> psFonts; // indexed by PDF font name
	private Vector<PSFontParam> psNamedFonts16; // named 16-bit fonts
	private Vector<PSFontParam> psFonts16; // encoding-specific 16-bit fonts
	private boolean psEmbedType1;
	private boolean psEmbedTrueType;
	private boolean psEmbedCIDPostScript;
	private boolean psEmbedCIDTrueType;
	private boolean psPreload;
	private boolean psOPI;
	private boolean psASCIIHex;

	private String textEncoding;
	/**
	 * Holds one of the eol constants declared below.
	 */
	private int textEOL;
	private boolean textPageBreaks;
	private boolean textKeepTinyChars;

	private Vector<String> fontDirs;

	private boolean mapNumericCharNames;
	private boolean mapUnknownCharNames;

	private boolean printCommands;

	private boolean errQuiet;

	private CharCodeToUnicodeCache cidToUnicodeCache;
	private CharCodeToUnicodeCache unicodeToUnicodeCache;
	private UnicodeMapCache unicodeMapCache;
	private CMapCache cMapCache;

	private GlobalParams(String cfgFileName) {
		int i;

		// Walks codes from 255 down to 0, skipping codes with no glyph name; when a name appears
		// at more than one code, the lower code is the last one added.
		for (i = 255; i >= 0; --i) {
			if (FontEncodingTables.macRomanEncoding[i] != null) {
				macRomanReverseMap.add(FontEncodingTables.macRomanEncoding[i], i);
			}
		}
		// These defaults hold until a config command or setter changes them; the paper defaults to
		// 612 by 792, the same as letter, with the imageable area covering the whole page.
		baseDir = "";
		nameToUnicode = new NameToCharCode();
		cidToUnicodes = new Hashtable<String, String>();
		unicodeToUnicodes = new Hashtable<String, String>();
		residentUnicodeMaps = new Hashtable<String, UnicodeMap>();
		unicodeMaps = new Hashtable<String, String>();
		cMapDirs = new Hashtable<String, Vector<String>>();
		toUnicodeDirs = new Vector<String>();
		psPaperWidth = 612;
		psPaperHeight = 792;
		psImageableLLX = psImageableLLY = 0;
		psImageableURX = psPaperWidth;
		psImageableURY = psPaperHeight;
		psCrop = true;
		psExpandSmaller = false;
		psShrinkLarger = true;
		psCenter = true;
		psDuplex = false;
		psLevel = psLevel2;
		psFile = null;
		psFonts = new Hashtable<String, PSFontParam>();
		psNamedFonts16 = new Vector<PSFontParam>();
		psFonts16 = new Vector<PSFontParam>();
		psEmbedType1 = true;
		psEmbedTrueType = true;
		psEmbedCIDPostScript = true;
		psEmbedCIDTrueType = true;
		psPreload = false;
		psOPI = false;
		psASCIIHex = false;
		textEncoding = "Latin1";
		textEOL = eolUnix;
		textPageBreaks = true;
		textKeepTinyChars = false;
		fontDirs = new Vector<String>();
		mapNumericCharNames = true;
		mapUnknownCharNames = false;
		printCommands = false;
		errQuiet = true;
		cidToUnicodeCache = new CharCodeToUnicodeCache(cidToUnicodeCacheSize);
		unicodeToUnicodeCache = new CharCodeToUnicodeCache(unicodeToUnicodeCacheSize);
		unicodeMapCache = new UnicodeMapCache();
		cMapCache = new CMapCache();

		// Seeds the glyph-name table from the built-in list; nameToUnicode commands add to it
		// afterwards, because the config file is parsed later in this constructor.
		for (i = 0; i < NameToUnicodeTable.tab.length; ++i) {
			nameToUnicode.add(NameToUnicodeTable.tab[i].name, NameToUnicodeTable.tab[i].u);
		}

		// Each map is registered under the name it reports itself, which is the key that
		// getResidentUnicodeMap and the textEncoding setting use.
		UnicodeMap latin1Map = new TableUnicodeMap("Latin1", false, UnicodeMapTables.latin1UnicodeMapRanges);
		residentUnicodeMaps.put(latin1Map.getEncodingName(), latin1Map);
		UnicodeMap ascii7Map = new TableUnicodeMap("ASCII7", false, UnicodeMapTables.ascii7UnicodeMapRanges);
		residentUnicodeMaps.put(ascii7Map.getEncodingName(), ascii7Map);
		UnicodeMap symbolMap = new TableUnicodeMap("Symbol", false, UnicodeMapTables.symbolUnicodeMapRanges);
		residentUnicodeMaps.put(symbolMap.getEncodingName(), symbolMap);
		UnicodeMap zapfDingbatsMap = new TableUnicodeMap("ZapfDingbats", false, UnicodeMapTables.zapfDingbatsUnicodeMapRanges);
		residentUnicodeMaps.put(zapfDingbatsMap.getEncodingName(), zapfDingbatsMap);
		
		UnicodeMap utf8Map;
		UnicodeMap ucs2Map;
		utf8Map = new UTF8UnicodeMap();
		residentUnicodeMaps.put(utf8Map.getEncodingName(), utf8Map);
		ucs2Map = new UCS2UnicodeMap();
		residentUnicodeMaps.put(ucs2Map.getEncodingName(), ucs2Map);

		// A null name means built-in defaults only. A missing or unreadable top-level config file
		// is ignored with no error report, unlike included files, which parseLine reports.
		if (cfgFileName != null) {
			RandomAccessFile f;
			try {
				f = new RandomAccessFile(cfgFileName, "r");
				parseFile(cfgFileName, f);
				f.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Feeds each line to parseLine with a 1-based line number for error messages.
	 * RandomAccessFile.readLine turns each byte into one char and drops the line terminator, so
	 * multi-byte text in the file is not decoded. A read error stops this file and is reported,
	 * and the caller still closes it.
	 */
	private void parseFile(String fileName, RandomAccessFile f) {
		int line;
		String buf;

		line = 1;
		try {
			while ((buf = f.readLine()) != null) {
				parseLine(buf, fileName, line);
				++line;
			}
		} catch (IOException e) {
			PDFError.error(-1, e.getMessage());
		}
	}

	/**
	 * Splits one config line into tokens, drops blank and comment lines, then dispatches on the
	 * first token. Tokens are separated by whitespace as Lexer.isSpace defines it. A token opening
	 * with a double or single quote runs to the next matching quote and may hold spaces, so
	 * fontDir "My Fonts" yields the tokens fontDir and My Fonts.
	 */
	void parseLine(String buf, String fileName, int line) {
		int start;
		int end;
		Vector<String> tokens;
		String cmd;
		tokens = new Vector<String>();
		start = 0;
		while (start < buf.length()) {
			// Skip the whitespace before the next token.
			for (; start < buf.length() && Lexer.isSpace(buf.charAt(start)); ++start) {
			}
			if (start == buf.length())
				break; // only whitespace on this line

			// For a quoted token, end stops on the closing quote, or at the end of the line if
			// there is none, and start moves past the opening quote, so neither quote is kept. An
			// empty pair of quotes yields an empty token.
			if (buf.charAt(start) == '\"' || buf.charAt(start) == '\'') {
				for (end = start + 1; end < buf.length() && buf.charAt(end) != buf.charAt(start); ++end) {
				}
				++start;
			} else {
				for (end = start + 1; end < buf.length() && !Lexer.isSpace(buf.charAt(end)); ++end) {
				}
			}
			tokens.add(buf.substring(start, end));
			// Step over the character that ended the token, a space or the closing quote, so a
			// letter right after a closing quote starts a new token.
			if (end < buf.length()) {
				start = end + 1;
			} else {
				start = end;
			}
		}
		// Only the first token decides a comment, so a # later on the line is read as an ordinary
		// token.
		if (tokens.size() == 0 || tokens.elementAt(0).startsWith("#"))
			return;
		cmd = tokens.elementAt(0);
		// include takes exactly one path. A relative path resolves against the process working
		// directory, not the including file, and its lines are parsed in place before the rest of
		// this file goes on.
		if (cmd.equals("include")) {
			if (tokens.size() == 2) {
				String incFile = tokens.elementAt(1);
				try {
					RandomAccessFile incFileAccess = new RandomAccessFile(incFile, "r");
					parseFile(incFile, incFileAccess);
					incFileAccess.close();
				} catch (FileNotFoundException e) {
					PDFError.error(-1, "Couldn't find included config file: '" + incFile + "' (" + fileName + ":" + line + ")");
				} catch (IOException e) {
					PDFError.error(-1, e.getMessage());
				}

			} else {
				PDFError.error(-1, "Bad 'include' config file command (" + fileName + ":" + line + ")");
			}
		} else if (cmd.equals("nameToUnicode")) {
			parseNameToUnicode(tokens, fileName, line);
		} else if (cmd.equals("cidToUnicode")) {
			parseCIDToUnicode(tokens, fileName, line);
		} else if (cmd.equals("unicodeToUnicode")) {
			parseUnicodeToUnicode(tokens, fileName, line);
		} else if (cmd.equals("unicodeMap")) {
			parseUnicodeMap(tokens, fileName, line);
		} else if (cmd.equals("cMapDir")) {
			parseCMapDir(tokens, fileName, line);
		} else if (cmd.equals("toUnicodeDir")) {
			parseToUnicodeDir(tokens, fileName, line);
		} else if (cmd.equals("psFile")) {
			parsePSFile(tokens, fileName, line);
		} else if (cmd.equals("psFont")) {
			parsePSFont(tokens, fileName, line);
		} else if (cmd.equals("psNamedFont16")) {
			parsePSFont16("psNamedFont16", psNamedFonts16, tokens, fileName, line);
		} else if (cmd.equals("psFont16")) {
			parsePSFont16("psFont16", psFonts16, tokens, fileName, line);
		} else if (cmd.equals("psPaperSize")) {
			parsePSPaperSize(tokens, fileName, line);
		} else if (cmd.equals("psImageableArea")) {
			parsePSImageableArea(tokens, fileName, line);
		} else if (cmd.equals("psCrop")) {
			// Flag commands go through parseYesNo, which returns the current value on a bad line,
			// so the field is left unchanged on error.
			psCrop = parseYesNo("psCrop", psCrop, tokens, fileName, line);
		} else if (cmd.equals("psExpandSmaller")) {
			psExpandSmaller = parseYesNo("psExpandSmaller", psExpandSmaller, tokens, fileName, line);
		} else if (cmd.equals("psShrinkLarger")) {
			psShrinkLarger = parseYesNo("psShrinkLarger", psShrinkLarger, tokens, fileName, line);
		} else if (cmd.equals("psCenter")) {
			psCenter = parseYesNo("psCenter", psCenter, tokens, fileName, line);
		} else if (cmd.equals("psDuplex")) {
			psDuplex = parseYesNo("psDuplex", psDuplex, tokens, fileName, line);
		} else if (cmd.equals("psLevel")) {
			parsePSLevel(tokens, fileName, line);
		} else if (cmd.equals("psEmbedType1Fonts")) {
			// The command names ending in Fonts set the shorter-named fields, and the shorter name
			// is the one shown in error messages.
			psEmbedType1 = parseYesNo("psEmbedType1", psEmbedType1, tokens, fileName, line);
		} else if (cmd.equals("psEmbedTrueTypeFonts")) {
			psEmbedTrueType = parseYesNo("psEmbedTrueType", psEmbedTrueType, tokens, fileName, line);
		} else if (cmd.equals("psEmbedCIDPostScriptFonts")) {
			psEmbedCIDPostScript = parseYesNo("psEmbedCIDPostScript", psEmbedCIDPostScript, tokens, fileName, line);
		} else if (cmd.equals("psEmbedCIDTrueTypeFonts")) {
			psEmbedCIDTrueType = parseYesNo("psEmbedCIDTrueType", psEmbedCIDTrueType, tokens, fileName, line);
		} else if (cmd.equals("psPreload")) {
			psPreload = parseYesNo("psPreload", psPreload, tokens, fileName, line);
		} else if (cmd.equals("psOPI")) {
			psOPI = parseYesNo("psOPI", psOPI, tokens, fileName, line);
		} else if (cmd.equals("psASCIIHex")) {
			psASCIIHex = parseYesNo("psASCIIHex", psASCIIHex, tokens, fileName, line);
		} else if (cmd.equals("textEncoding")) {
			parseTextEncoding(tokens, fileName, line);
		} else if (cmd.equals("textEOL")) {
			parseTextEOL(tokens, fileName, line);
		} else if (cmd.equals("textPageBreaks")) {
			textPageBreaks = parseYesNo("textPageBreaks", textPageBreaks, tokens, fileName, line);
		} else if (cmd.equals("textKeepTinyChars")) {
			textKeepTinyChars = parseYesNo("textKeepTinyChars", textKeepTinyChars, tokens, fileName, line);
		} else if (cmd.equals("fontDir")) {
			parseFontDir(tokens, fileName, line);
		} else if (cmd.equals("mapNumericCharNames")) {
			mapNumericCharNames = parseYesNo("mapNumericCharNames", mapNumericCharNames, tokens, fileName, line);
		} else if (cmd.equals("mapUnknownCharNames")) {
			mapUnknownCharNames = parseYesNo("mapUnknownCharNames", mapUnknownCharNames, tokens, fileName, line);
		} else if (cmd.equals("printCommands")) {
			printCommands = parseYesNo("printCommands", printCommands, tokens, fileName, line);
		} else if (cmd.equals("errQuiet")) {
			errQuiet = parseYesNo("errQuiet", errQuiet, tokens, fileName, line);
		} else if (cmd.equals("fontpath") || cmd.equals("fontmap")) {
			PDFError.error(-1, "Unknown config file command");
		} else {
			PDFError.error(-1, "Unknown config file command '" + cmd + "' (" + fileName + ":" + line + ")");
		}

	}

	/**
	 * Reads a separate file whose lines hold a hexadecimal code and a glyph name; for example,
	 * 0041 A adds A mapped to 65. Tokens after the second are ignored. A line with fewer than two
	 * tokens, blank lines included, or with a bad hex value is reported and skipped while reading
	 * goes on.
	 */
	private void parseNameToUnicode(Vector<String> tokens, String fileName, int line) {
		String name;
		RandomAccessFile f;
		int line2;
		String buf;
		StringTokenizer st;
		String tok1;
		String tok2;
		int u;

		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'nameToUnicode' config file command (" + fileName + ":" + line + ")");
			return;
		}
		name = tokens.elementAt(1);
		try {
			// An unopenable file ends the command with an error; the name is used as written, so a
			// relative one resolves against the working directory.
			f = new RandomAccessFile(name, "r");

		} catch (FileNotFoundException e) {
			PDFError.error(-1, "Couldn't open 'nameToUnicode' file '" + name + "'");
			return;
		}
		line2 = 1;
		try {
			while ((buf = f.readLine()) != null) {
				st = new StringTokenizer(buf, " \t\r\n");
				if (st.countTokens() >= 2) {
					tok1 = st.nextToken();
					tok2 = st.nextToken();
					try {
						// Radix 16 parsing accepts an optional sign and any value that fits an
						// int; no further range check is made here.
						u = Integer.parseInt(tok1, 16);
						nameToUnicode.add(tok2, u);

					} catch (NumberFormatException e) {
						PDFError.error(-1, "Bad line in 'nameToUnicode' file (" + name + ":" + line2 + ")");
					}

				} else {
					PDFError.error(-1, "Bad line in 'nameToUnicode' file (" + name + ":" + line2 + ")");
				}
				++line2;
			}
			f.close();
		} catch (IOException e) {
			PDFError.error(-1, e.getMessage());
		}
	}

	/**
	 * Records only the file name for a collection; the file itself is not read here.
	 */
	private void parseCIDToUnicode(Vector<String> tokens, String fileName, int line) {
		String collection;
		String name;

		if (tokens.size() != 3) {
			PDFError.error(-1, "Bad 'cidToUnicode' config file command (" + fileName + ":" + line + ")");
			return;
		}
		collection = tokens.elementAt(1);
		name = tokens.elementAt(2);
		cidToUnicodes.put(collection, name);
	}

	/**
	 * The font key is a substring pattern that getUnicodeToUnicode matches against font names
	 * later.
	 */
	private void parseUnicodeToUnicode(Vector<String> tokens, String fileName, int line) {
		String font;
		String file;

		if (tokens.size() != 3) {
			PDFError.error(-1, "Bad 'unicodeToUnicode' config file command (" + fileName + ":" + line + ")");
			return;
		}
		font = tokens.elementAt(1);
		file = tokens.elementAt(2);
		unicodeToUnicodes.put(font, file);
	}

	/**
	 * Maps an encoding name to a map file, which getUnicodeMapFile opens on request.
	 */
	private void parseUnicodeMap(Vector<String> tokens, String fileName, int line) {
		String encodingName;
		String name;

		if (tokens.size() != 3) {
			PDFError.error(-1, "Bad 'unicodeMap' config file command (" + fileName + ":" + line + ")");
			return;
		}
		encodingName = tokens.elementAt(1);
		name = tokens.elementAt(2);
		unicodeMaps.put(encodingName, name);
	}

	/**
	 * Collects directories per collection and creates the list on first use; a repeated directory
	 * is kept as a second entry.
	 */
	private void parseCMapDir(Vector<String> tokens, String fileName, int line) {
		String collection;
		String dir;
		Vector<String> list;

		if (tokens.size() != 3) {
			PDFError.error(-1, "Bad 'cMapDir' config file command (" + fileName + ":" + line + ")");
			return;
		}
		collection = tokens.elementAt(1);
		dir = tokens.elementAt(2);
		list = cMapDirs.get(collection);
		if (list == null) {
			list = new Vector<String>();
			cMapDirs.put(collection, list);
		}
		list.add(dir);
	}

	/**
	 * findToUnicodeFile searches these directories in the order of the commands.
	 */
	private void parseToUnicodeDir(Vector<String> tokens, String fileName, int line) {
		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'toUnicodeDir' config file command (" + fileName + ":" + line + ")");
			return;
		}
		toUnicodeDirs.add(tokens.elementAt(1));
	}

	/**
	 * Accepts either a named size, passed to setPSPaperSize, or an explicit decimal width and
	 * height. For example, psPaperSize 600 800 sets the page to 600 by 800 and resets the
	 * imageable area to 0 0 600 800.
	 */
	private void parsePSPaperSize(Vector<String> tokens, String fileName, int line) {
		String tok;

		if (tokens.size() == 2) {
			tok = tokens.elementAt(1);
			if (!setPSPaperSize(tok)) {
				PDFError.error(-1, "Bad 'psPaperSize' config file command (" + fileName + ":" + line + ")");
			}
		} else if (tokens.size() == 3) {
			try {
				String widthTok = tokens.get(1);
				psPaperWidth = Integer.parseInt(widthTok);
				String heightTok = tokens.get(2);
				psPaperHeight = Integer.parseInt(heightTok);
				psImageableLLX = psImageableLLY = 0;
				psImageableURX = psPaperWidth;
				psImageableURY = psPaperHeight;
			} catch (NumberFormatException e) {
				PDFError.error(-1, "Bad 'psPaperSize' config file command (" + fileName + ":" + line + ")");
			}
		} else {
			PDFError.error(-1, "Bad 'psPaperSize' config file command (" + fileName + ":" + line + ")");
		}
	}

	/**
	 * Takes llx lly urx ury as four decimal integers, with no check that they lie inside the paper
	 * or that lower values are below upper ones. A later psPaperSize command resets this area, so
	 * the order of the two commands in the file matters.
	 */
	void parsePSImageableArea(Vector<String> tokens, String fileName, int line) {

		if (tokens.size() != 5) {
			PDFError.error(-1, "Bad 'psImageableArea' config file command (" + fileName + ":" + line + ")");
		}

		else {
			try {
				psImageableLLX = Integer.parseInt(tokens.elementAt(1));
				psImageableLLY = Integer.parseInt(tokens.elementAt(2));
				psImageableURX = Integer.parseInt(tokens.elementAt(3));
				psImageableURY = Integer.parseInt(tokens.elementAt(4));
			} catch (NumberFormatException e) {
				PDFError.error(-1, "Bad 'psImageableArea' config file command (" + fileName + ":" + line + ")");
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive, so each keyword must be spelled as in these tests,
	 * including level3Sep.
	 */
	private void parsePSLevel(Vector<String> tokens, String fileName, int line) {
		String tok;

		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'psLevel' config file command (" + fileName + ":" + line + ")");
			return;
		}
		tok = tokens.elementAt(1);
		if (tok.equals("level1")) {
			psLevel = psLevel1;
		} else if (tok.equals("level1sep")) {
			psLevel = psLevel1Sep;
		} else if (tok.equals("level2")) {
			psLevel = psLevel2;
		} else if (tok.equals("level2sep")) {
			psLevel = psLevel2Sep;
		} else if (tok.equals("level3")) {
			psLevel = psLevel3;
		} else if (tok.equals("level3Sep")) {
			psLevel = psLevel3Sep;
		} else {
			PDFError.error(-1, "Bad 'psLevel' config file command (" + fileName + ":" + line + ")");
		}
	}

	/**
	 * The last psFile command wins, and setPSFile can replace it later.
	 */
	private void parsePSFile(Vector<String> tokens, String fileName, int line) {
		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'psFile' config file command (" + fileName + ":" + line + ")");
			return;
		}
		psFile = tokens.elementAt(1);
	}

	/**
	 * Creates an 8-bit font entry with writing mode 0 and no fourth value, keyed by its PDF font
	 * name, so a repeated name replaces the earlier entry.
	 */
	private void parsePSFont(Vector<String> tokens, String fileName, int line) {
		PSFontParam param;

		if (tokens.size() != 3) {
			PDFError.error(-1, "Bad 'psFont' config file command (" + fileName + ":" + line + ")");
			return;
		}
		param = new PSFontParam(tokens.elementAt(1), 0, tokens.elementAt(2), null);
		psFonts.put(param.pdfFontName, param);
	}

	/**
	 * Shared by psNamedFont16 and psFont16, which differ only in the list they fill. The five
	 * tokens are the command, a name, H or V for writing mode 0 or 1, then two values passed
	 * through to PSFontParam. Entries are appended, so duplicates are kept and getPSFont16 returns
	 * the first match.
	 */
	private void parsePSFont16(String cmdName, Vector<PSFontParam> fontList, Vector<String> tokens, String fileName,
			int line) {
		String tok;
		int wMode;
		PSFontParam param;

		if (tokens.size() != 5) {
			PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":" + line + ")");
			return;
		}
		tok = tokens.elementAt(2);
		if (tok.equals("H")) {
			wMode = 0;
		} else if (tok.equals("V")) {
			wMode = 1;
		} else {
			PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":" + line + ")");
			return;
		}
		param = new PSFontParam(tokens.elementAt(1), wMode, tokens.elementAt(3), tokens.elementAt(4));
		fontList.add(param);
	}

	/**
	 * The name is stored unchecked and is resolved only when getTextEncoding is called.
	 */
	private void parseTextEncoding(Vector<String> tokens, String fileName, int line) {
		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'textEncoding' config file command (" + fileName + ":" + line + ")");
			return;
		}
		textEncoding = tokens.elementAt(1);
	}

	/**
	 * Uses the same keywords as setTextEOL; an unknown one is reported and leaves the current
	 * value.
	 */
	private void parseTextEOL(Vector<String> tokens, String fileName, int line) {
		String tok;

		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'textEOL' config file command (" + fileName + ":" + line + ")");
			return;
		}
		tok = tokens.elementAt(1);
		if (tok.equals("unix")) {
			textEOL = eolUnix;
		} else if (tok.equals("dos")) {
			textEOL = eolDOS;
		} else if (tok.equals("mac")) {
			textEOL = eolMac;
		} else {
			PDFError.error(-1, "Bad 'textEOL' config file command (" + fileName + ":" + line + ")");
		}
	}

	/**
	 * findFontFile tries these directories in the order of the commands.
	 */
	private void parseFontDir(Vector<String> tokens, String fileName, int line) {
		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad 'fontDir' config file command (" + fileName + ":" + line + ")");
			return;
		}
		fontDirs.add(tokens.elementAt(1));
	}

	/**
	 * Returns the new flag for yes or no. On a wrong token count, or any other word, it reports
	 * the error and returns f, the caller's current value, so the field stays as it was.
	 */
	private boolean parseYesNo(String cmdName, boolean f, Vector<String> tokens, String fileName, int line) {
		String tok;

		if (tokens.size() != 2) {
			PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":" + line + ")");
		} else {
			tok = tokens.elementAt(1);
			if (tok.equals("yes")) {
				f = true;
			} else if (tok.equals("no")) {
				f = false;
			} else {
				PDFError.error(-1, "Bad '" + cmdName + "' config file command (" + fileName + ":" + line + ")");
			}
		}
		return f;
	}

	// ------------------------------------------------------------------------
	// accessors.
	// ------------------------------------------------------------------------

	static final int eolUnix = 1;
	static final int eolDOS = 2;
	static final int eolMac = 3;

	/**
	 * PostScript levels numbered 1 to 6, each level followed by its separation variant.
	 */
	static final int psLevel1 = 1;
	static final int psLevel1Sep = 2;
	static final int psLevel2 = 3;
	static final int psLevel2Sep = 4;
	static final int psLevel3 = 5;
	static final int psLevel3Sep = 6;

	/**
	 * Stores the directory as given; nothing in this class builds paths from it.
	 */
	void setBaseDir(String dir) {
		baseDir = dir;
	}

	/**
	 * Looks the name up in the reverse Mac Roman map built in the constructor.
	 */
	synchronized int getMacRomanCharCode(String charName) {
		return macRomanReverseMap.lookup(charName);
	}

	synchronized String getBaseDir() {
		return baseDir;
	}

	/**
	 * Uses the built-in name table plus any nameToUnicode files read from the config.
	 */
	public synchronized int mapNameToUnicode(String charName) {
		return nameToUnicode.lookup(charName);
	}

	synchronized UnicodeMap getResidentUnicodeMap(String encodingName) {
		return residentUnicodeMaps.get(encodingName);
	}

	/**
	 * Opens the file named by a unicodeMap command. It returns null when the encoding has no entry
	 * or the file cannot be opened, and otherwise the caller owns the open file and must close it.
	 */
	synchronized RandomAccessFile getUnicodeMapFile(String encodingName) {
		String fileName;
		RandomAccessFile file;

		fileName = unicodeMaps.get(encodingName);
		if (fileName == null) {
			file = null;
		} else {
			file = null;
			try {
				file = new RandomAccessFile(fileName, "r");
			} catch (FileNotFoundException e) {
			}
		}
		return file;
	}

	/**
	 * Tries each directory registered for the collection, in config order, and returns the first
	 * file named cMapName that opens. It returns null if the collection has no directories or none
	 * holds the file. The returned file is open, and the caller must close it.
	 */
	synchronized RandomAccessFile findCMapFile(String collection, String cMapName) {
		Vector<?> list;
		int i;
		File filePath;
		String fileName;
		RandomAccessFile file;

		list = cMapDirs.get(collection);
		if (list != null) {
			for (i = 0; i < list.size(); ++i) {
				filePath = new File((String) list.elementAt(i), cMapName);
				fileName = filePath.getPath();
				try {
					file = new RandomAccessFile(fileName, "r");
				} catch (FileNotFoundException e) {
					continue;
				}
				return file;
			}
		}
		return null;
	}

	/**
	 * Same search as findCMapFile, but over the single toUnicodeDir list rather than a list per
	 * collection.
	 */
	synchronized RandomAccessFile findToUnicodeFile(String name) {
		int i;
		File filePath;
		String fileName;

		for (i = 0; i < toUnicodeDirs.size(); ++i) {
			filePath = new File(toUnicodeDirs.elementAt(i), name);
			fileName = filePath.getPath();
			RandomAccessFile file;
			try {
				file = new RandomAccessFile(fileName, "r");
			} catch (FileNotFoundException e) {
				continue;
			}
			return file;
		}
		return null;
	}

	synchronized String getPSFile() {
		return psFile;
	}

	/**
	 * A value of -1 here comes from the match paper size.
	 */
	synchronized int getPSPaperWidth() {
		return psPaperWidth;
	}

	synchronized int getPSPaperHeight() {
		return psPaperHeight;
	}

	synchronized int getPSImageableAreaLLX() {
		return psImageableLLX;
	}

	synchronized int getPSImageableAreaLLY() {
		return psImageableLLY;
	}

	synchronized int getPSImageableAreaURX() {
		return psImageableURX;
	}

	synchronized int getPSImageableAreaURY() {
		return psImageableURY;
	}

	synchronized boolean getPSCrop() {
		return psCrop;
	}

	synchronized boolean getPSExpandSmaller() {
		return psExpandSmaller;
	}

	synchronized boolean getPSShrinkLarger() {
		return psShrinkLarger;
	}

	synchronized boolean getPSCenter() {
		return psCenter;
	}

	synchronized boolean getPSDuplex() {
		return psDuplex;
	}

	synchronized int getPSLevel() {
		return psLevel;
	}

	synchronized PSFontParam getPSFont(String fontName) {
		return psFonts.get(fontName);
	}

	/**
	 * Looks first for a named entry matching fontName, then for an encoding-specific entry whose
	 * stored name equals collection; either one must also match the writing mode. A null argument
	 * skips its list. For example, with wMode 1 an entry made with V matches and one made with H
	 * does not.
	 */
	synchronized PSFontParam getPSFont16(String fontName, String collection, int wMode) {
		int i;
		PSFontParam p;

		if (fontName != null) {
			for (i = 0; i < psNamedFonts16.size(); ++i) {
				p = psNamedFonts16.elementAt(i);
				if (p.pdfFontName.equals(fontName) && p.wMode == wMode) {
					return p;
				}
			}
		}
		if (collection != null) {
			for (i = 0; i < psFonts16.size(); ++i) {
				p = psFonts16.elementAt(i);
				if (p.pdfFontName.equals(collection) && p.wMode == wMode) {
					return p;
				}
			}
		}
		return null;
	}

	synchronized boolean getPSEmbedType1() {
		return psEmbedType1;
	}

	synchronized boolean getPSEmbedTrueType() {
		return psEmbedTrueType;
	}

	synchronized boolean getPSEmbedCIDPostScript() {
		return psEmbedCIDPostScript;
	}

	synchronized boolean getPSEmbedCIDTrueType() {
		return psEmbedCIDTrueType;
	}

	synchronized boolean getPSPreload() {
		return psPreload;
	}

	synchronized boolean getPSOPI() {
		return psOPI;
	}

	synchronized boolean getPSASCIIHex() {
		return psASCIIHex;
	}

	synchronized String getTextEncodingName() {
		return textEncoding;
	}

	synchronized int getTextEOL() {
		return textEOL;
	}

	synchronized boolean getTextPageBreaks() {
		return textPageBreaks;
	}

	synchronized boolean getTextKeepTinyChars() {
		return textKeepTinyChars;
	}

	/**
	 * Returns the path of the first font file that opens, trying every extension in one directory
	 * before moving to the next. With directories a and b and extensions .pfa and .pfb, the order
	 * is a/Name.pfa, a/Name.pfb, b/Name.pfa, b/Name.pfb. Returns null when nothing matches.
	 */
	synchronized String findFontFile(String fontName, String[] exts) {
		String dir;
		String fileName;
		int i, j;
		File filePath;
		RandomAccessFile f;

		for (i = 0; i < fontDirs.size(); ++i) {
			dir = fontDirs.elementAt(i);
			for (j = 0; j < exts.length; ++j) {
				filePath = new File(dir, fontName + exts[j]);
				fileName = filePath.getPath();
				try {
					f = new RandomAccessFile(fileName, "r");
					try {
						// The file was opened only to prove it is readable; a close failure is
						// ignored because only the path is returned.
						f.close();
					} catch (IOException e) {
					}
					return fileName;
				} catch (FileNotFoundException e) {
				}
			}
		}
		return null;
	}

	synchronized boolean getMapNumericCharNames() {
		return mapNumericCharNames;
	}

	synchronized boolean getMapUnknownCharNames() {
		return mapUnknownCharNames;
	}

	synchronized boolean getPrintCommands() {
		return printCommands;
	}

	synchronized boolean getErrQuiet() {
		return errQuiet;
	}

	/**
	 * Lets callers put a CharCodeToUnicode they built into the CID cache that getCIDToUnicode
	 * searches.
	 */
	synchronized void addToCache(CharCodeToUnicode ctu) {
		cidToUnicodeCache.add(ctu);
	}

	/**
	 * Returns a cached entry for the collection and reference when one exists. On a miss it builds
	 * one from the compiled table for Adobe-CNS1, Adobe-GB1, Adobe-Japan1 or Adobe-Korea1 and
	 * caches it. On a miss, any other collection or a null one yields null. The cache was created
	 * with capacity cidToUnicodeCacheSize.
	 */
	synchronized CharCodeToUnicode getCIDToUnicode(String collection, PDFRef ref) {
		CharCodeToUnicode ctu;

		ctu = cidToUnicodeCache.getCharCodeToUnicode(collection, ref);
		if (ctu == null && collection != null) {
			ctu = cidToUnicodeCache.getCharCodeToUnicode(collection, ref);
			if (ctu == null) {
				if (collection.equals("Adobe-CNS1")) {
					ctu = CidToUnicodeTableC1.getCidToUnicodeTable(collection);
					if (ctu != null) {
						cidToUnicodeCache.add(ctu);
					}
				} else if (collection.equals("Adobe-GB1")) {
					ctu = CidToUnicodeTableG1.getCidToUnicodeTable(collection);
					if (ctu != null) {
						cidToUnicodeCache.add(ctu);
					}
				} else if (collection.equals("Adobe-Japan1")) {
					ctu = CidToUnicodeTableJ1.getCidToUnicodeTable(collection);
					if (ctu != null) {
						cidToUnicodeCache.add(ctu);
					}
				} else if (collection.equals("Adobe-Korea1")) {
					ctu = CidToUnicodeTableK1.getCidToUnicodeTable(collection);
					if (ctu != null) {
						cidToUnicodeCache.add(ctu);
					}
				}
			}
		}
		return ctu;
	}

	/**
	 * Finds the file for a font by substring match: the pattern Arial matches the font name
	 * XYZ+Arial-Bold. Hashtable enumeration order is unspecified, so when several patterns match,
	 * which one is used is not fixed. The parsed result is cached under its file name with a null
	 * reference, and later calls look it up under that same key.
	 */
	synchronized CharCodeToUnicode getUnicodeToUnicode(String fontName) {
		String fileName;
		CharCodeToUnicode ctu;
		Enumeration<String> e;
		String fontPattern;

		fileName = null;
		for (e = unicodeToUnicodes.keys(); e.hasMoreElements();) {
			fontPattern = e.nextElement();
			if (fontName.indexOf(fontPattern) >= 0) {
				fileName = unicodeToUnicodes.get(fontPattern);
				break;
			}
		}
		if (fileName != null) {
			ctu = unicodeToUnicodeCache.getCharCodeToUnicode(fileName, null);
			if (ctu == null) {
				// Parsing happens only on a cache miss; a null result is not cached, so a file
				// that fails to parse is parsed again on each call.
				ctu = CharCodeToUnicode.parseUnicodeToUnicode(fileName);
				if (ctu != null) {
					unicodeToUnicodeCache.add(ctu);
				}
			}
		} else {
			ctu = null;
		}
		return ctu;
	}

	/**
	 * Public entry that takes the lock; getUnicodeMap2 is unsynchronized and is called here only
	 * while that lock is held.
	 */
	synchronized UnicodeMap getUnicodeMap(String encodingName) {
		return getUnicodeMap2(encodingName);

	}

	// resident maps first, then the cache
	private UnicodeMap getUnicodeMap2(String encodingName) {
		UnicodeMap map;
		map = getResidentUnicodeMap(encodingName);
		// A config unicodeMap entry for a resident name such as Latin1 is therefore never reached
		// through this method.
		if (map == null) {
			map = unicodeMapCache.getUnicodeMap(encodingName);
		}
		return map;
	}

	/**
	 * Delegates entirely to the CMap cache; nothing in this class links that call to the cMapDir
	 * settings.
	 */
	synchronized CMap getCMap(String collection, String cMapName) {
		return cMapCache.getCMap(collection, cMapName);
	}

	/**
	 * Resolves the current textEncoding name on each call, so a later setTextEncoding takes effect
	 * without calling init again.
	 */
	synchronized UnicodeMap getTextEncoding() {
		return getUnicodeMap2(textEncoding);
	}

	// ------------------------------------------------------------------------
	// functions to set parameters
	// ------------------------------------------------------------------------

	synchronized void setPSFile(String file) {
		psFile = file;
	}

	/**
	 * Sets the page size in the same units as the defaults; for example, A4 gives 595 by 842, and
	 * the imageable area resets to the whole page. The value match sets both sides to -1, so the
	 * area becomes 0, 0, -1, -1. An unknown name returns false and changes nothing.
	 */
	synchronized boolean setPSPaperSize(String size) {
		boolean valid;

		valid = true;
		if (size.equals("match")) {
			psPaperWidth = psPaperHeight = -1;
		} else if (size.equals("letter")) {
			psPaperWidth = 612;
			psPaperHeight = 792;
		} else if (size.equals("legal")) {
			psPaperWidth = 612;
			psPaperHeight = 1008;
		} else if (size.equals("A4")) {
			psPaperWidth = 595;
			psPaperHeight = 842;
		} else if (size.equals("A3")) {
			psPaperWidth = 842;
			psPaperHeight = 1190;
		} else {
			valid = false;
		}
		if (valid) {
			psImageableLLX = psImageableLLY = 0;
			psImageableURX = psPaperWidth;
			psImageableURY = psPaperHeight;
		}
		return valid;
	}

	/**
	 * Resets only the horizontal bounds of the imageable area, so custom vertical bounds stay in
	 * place.
	 */
	synchronized void setPSPaperWidth(int width) {
		psPaperWidth = width;
		psImageableLLX = 0;
		psImageableURX = psPaperWidth;
	}

	/**
	 * Resets only the vertical bounds of the imageable area, so custom horizontal bounds stay in
	 * place.
	 */
	synchronized void setPSPaperHeight(int height) {
		psPaperHeight = height;
		psImageableLLY = 0;
		psImageableURY = psPaperHeight;
	}

	/**
	 * Values are stored as given, with no check against the paper size. Set the paper first, since
	 * the paper setters overwrite these bounds.
	 */
	synchronized void setPSImageableArea(int llx, int lly, int urx, int ury) {
		psImageableLLX = llx;
		psImageableLLY = lly;
		psImageableURX = urx;
		psImageableURY = ury;
	}

	synchronized void setPSCrop(boolean crop) {
		psCrop = crop;
	}

	synchronized void setPSExpandSmaller(boolean expand) {
		psExpandSmaller = expand;
	}

	synchronized void setPSShrinkLarger(boolean shrink) {
		psShrinkLarger = shrink;
	}

	synchronized void setPSCenter(boolean center) {
		psCenter = center;
	}

	synchronized void setPSDuplex(boolean duplex) {
		psDuplex = duplex;
	}

	/**
	 * Expects one of the psLevel constants; other values are stored unchecked.
	 */
	synchronized void setPSLevel(int level) {
		psLevel = level;
	}

	synchronized void setPSEmbedType1(boolean embed) {
		psEmbedType1 = embed;
	}

	synchronized void setPSEmbedTrueType(boolean embed) {
		psEmbedTrueType = embed;
	}

	synchronized void setPSEmbedCIDPostScript(boolean embed) {
		psEmbedCIDPostScript = embed;
	}

	synchronized void setPSEmbedCIDTrueType(boolean embed) {
		psEmbedCIDTrueType = embed;
	}

	synchronized void setPSPreload(boolean preload) {
		psPreload = preload;
	}

	synchronized void setPSOPI(boolean opi) {
		psOPI = opi;
	}

	synchronized void setPSASCIIHex(boolean hex) {
		psASCIIHex = hex;
	}

	/**
	 * The stored name is resolved later, by getTextEncoding.
	 */
	synchronized void setTextEncoding(String encodingName) {
		textEncoding = encodingName;
	}

	/**
	 * Returns false and keeps the current value for anything but unix, dos or mac; the match is
	 * case-sensitive.
	 */
	synchronized boolean setTextEOL(String s) {
		boolean ok;

		ok = true;
		if (s.equals("unix")) {
			textEOL = eolUnix;
		} else if (s.equals("dos")) {
			textEOL = eolDOS;
		} else if (s.equals("mac")) {
			textEOL = eolMac;
		} else {
			ok = false;
		}
		return ok;
	}

	synchronized void setTextPageBreaks(boolean pageBreaks) {
		textPageBreaks = pageBreaks;
	}

	synchronized void setTextKeepTinyChars(boolean keep) {
		textKeepTinyChars = keep;
	}

	synchronized void setMapNumericCharNames(boolean map) {
		mapNumericCharNames = map;
	}

	synchronized void setMapUnknownCharNames(boolean map) {
		mapUnknownCharNames = map;
	}

	synchronized void setPrintCommands(boolean print) {
		printCommands = print;
	}

	synchronized void setErrQuiet(boolean quiet) {
		errQuiet = quiet;
	}
}
