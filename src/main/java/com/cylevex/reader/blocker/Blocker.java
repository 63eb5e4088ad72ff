package com.cylevex.reader.blocker;

import android.graphics.Path;
import android.graphics.Point;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.cylevex.reader.app.Utils;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.Gfx8BitFont;
import com.cylevex.reader.pdf.GfxFont;
import com.cylevex.reader.pdf.Link;
import com.cylevex.reader.pdf.LinkAction;
import com.cylevex.reader.pdf.LinkURI;
import com.cylevex.reader.pdf.Links;
import com.cylevex.reader.render.FontObj;
import com.cylevex.reader.render.ImageObj;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderContext;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Blocker {
	
	/**
	 * Compared against the first char of a line in IsBulleted, together with ENDASH, as one of the
	 * marks that make a line a bulleted item.
	 */
	private static final char EMDASH = 151;
	private static final char ENDASH = 150;
	/**
	 * A line whose first char is this value counts as bulleted in IsBulleted.
	 */
	private static final char BULLET_CHAR = 0x2022;
	/**
	 * Chars in this inclusive range count as CJK. A CJK char can start its own word in addTextObj,
	 * and reflow may break a line between two CJK chars instead of moving the whole word.
	 */
	private static final char CJK_MIN = 0x3040;
	private static final char CJK_MAX = 0xFA6A;
	/**
	 * A char in this inclusive range sets bPageHasHindiChars. That flag switches glyph-based width
	 * measuring and space handling in addTextObj, and it turns off trailing-hyphen joining in
	 * makeReflowBlocks.
	 */
	private static final int HINDI_MIN = 0x0900;
	private static final int HINDI_MAX = 0x097F;
	/**
	 * Public and not read anywhere in this class.
	 */
	public static final int RESOLUTION = 300;
	/**
	 * Slack in user-space units. findTables uses it to grow a table box from nearby rule segments
	 * and to decide which text lines fall inside the table.
	 */
	private static final int TABLEPAD = 10;
	/**
	 * Used for several thresholds: a path thinner than this can be a rule line, and rule segments
	 * on one row or column join when their gap is within it. In text it marks a large gap between
	 * lines being merged and a large left indent when paragraphs are split.
	 */
	private static final int MEDSPACEPAD = 30;
	/**
	 * Tolerance for horizontal overlap when merging lines, and the margin a first word must beat
	 * before an early line end is treated as a paragraph break.
	 */
	private static final int SMALLSPACEPAD = 20;
	/**
	 * Static, so it applies to every Blocker at once. When it is false, makePageLinks returns
	 * before pageLinks is created, and makeLinkRects then returns null.
	 */
	private static boolean bLinksEnabled = false;
	
	/**
	 * Result of makeBlocks. sortBlocks rearranges it, and every later query and index numbering
	 * depends on the final order.
	 */
	Vector<BlockObj> blocks;
	/**
	 * Head and tail of the text-line list built by addTextLine. Lines created inside a special
	 * block are not in this list; they go straight into that block.
	 */
	TextLineObj firstTextLine, lastTextLine;
	/**
	 * Every path collection outside special blocks, in creation order, rule lines included;
	 * findTables, findUnderlines and findBlockBackgrounds scan it.
	 */
	public Vector<PathColl> pathColls;
	Vector<ImageColl> imageColls;
	/**
	 * Holds one vector of horizontal rule collections per y row and one of vertical ones per x
	 * column. It is keyed by the path's exact top or left coordinate and sized to the page.
	 */
	LineArray lineArray;
	
	/**
	 * Both lists are null until makeReflowBlocks and makeReflowAnnotationBlocks build them.
	 */
	Vector<ReflowBlockObj> reflowBlocks;
	Vector<ReflowBlockObj> reflowAnnotBlocks;
	
	/**
	 * State of the special block now being grown. A new special block number replaces it, and
	 * lastSpecialBlockNumber 0 means no special block is open.
	 */
	BlockObj lastSpecialBlock;
	int lastSpecialBlockNumber;
	/**
	 * Collections inside the current special block that new paths and images join. Adding a
	 * different kind of object clears them, so a later path or image starts a new collection.
	 */
	PathColl lastSpecialPathColl;
	ImageColl lastSpecialImageColl;
	
	private int pageWidth;
	private int pageHeight;
	/**
	 * Drawing-order stamp. It is incremented for each new text line, path collection and image
	 * collection, and is later used to pick the topmost background and to order blocks.
	 */
	private int layerCount;
	
	private boolean bNoGraphics;
	private boolean bNoBackgrounds;
	boolean bPageHasHindiChars;
	/**
	 * Kept across text objects, so a CJK run that is split over several objects still starts a new
	 * word at each wide char.
	 */
	private boolean bLastCJKChar;
	/**
	 * Set when any text object has neither the fill nor the stroke bit set. findGraphics then
	 * checks images against hidden text.
	 */
	private boolean bHasHiddenText;
	
	/**
	 * Lazy caches built from blocks. The string holds each char once plus one separator per word,
	 * and the vector holds a null at each separator, so one index addresses the same position in
	 * both.
	 */
	private String charValArray;
	private Vector<CharObj> charObjArray;
	/**
	 * Links built by makePageLinks. PDF links come first and text-detected links follow, each with
	 * a char range into the cached page text.
	 */
	private Vector<PageRect> pageLinks;
	
	private CpdfRender pdfRender;
	
	/**
	 * Insertion point for addChar. A null curWord forces the next char to start a word, and a null
	 * curTextLine forces it to start a line.
	 */
	WordObj curWord;
	TextLineObj curTextLine;
	/**
	 * Previous text object, used to skip an object drawn again at nearly the same place.
	 */
	TextObj lastTextObj;
	
	/**
	 * Per-line measurements of one paragraph chain in findParagraphs. "Left" and "right" run along
	 * the line, so for vertical text the fields hold y distances, and LeftWordWidth holds the
	 * first char's height.
	 */
	public static class LineMergeInfo {
		TextLineObj textLine;	
		int LeftWordWidth;
		int SpaceAtLeftFromAboveLine;
		int SpaceAtRightFromAboveLine;
		int SpaceAtLeftFromBelowLine;
		int SpaceAtRightFromBelowLine;
		int SpaceAtLeftFromMaxLine;
		int SpaceAtRightFromMaxLine;
		LineMergeInfo() {
		}
	}
	
	/**
	 * One char ready for reflow, with the substituted font and its width scaled to device units.
	 */
	public static class ReflowCharInfo {
		CharObj character;
		FontObj fontObj;
		int fontSize;
		int width;
		ReflowCharInfo() {
		}
	}
	
	/**
	 * A word measured for reflow. A word hyphenated at a line end and the first word of the next
	 * line share one instance. spaceSize is the gap emitted after the word, already in device
	 * units.
	 */
	public static class ReflowWordInfo {
		Vector<ReflowCharInfo> characters;
		int spaceSize;
		int maxFontSize;
		int width;
		int numCJKChars;
		ReflowWordInfo() {
			characters = new Vector<ReflowCharInfo>(10, 10);
		}
	}
	

	
	/**
	 * Public constructor
	 */
		public Blocker(CpdfRender pdfRender, int pageWidth, int pageHeight) {
		
			this.pdfRender = pdfRender;
		
		bNoGraphics = false;
		bNoBackgrounds = false;
		bLastCJKChar = false;
		bHasHiddenText = false;
		
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		blocks = new Vector<BlockObj>(50, 50);
		pathColls = new Vector<PathColl>(50, 50);
		imageColls = new Vector<ImageColl>(5, 5);
		// The LineArray is sized from the page dimensions, so addPath indexes it only after
		// checking that the row or column lies inside the page.
		lineArray = new LineArray(this.pageWidth, this.pageHeight);
		lastSpecialBlockNumber = 0;
		bPageHasHindiChars = false;
	}
		
	public void recycleObjs() {
		// Call this only when the page is done. blocks, pathColls and imageColls become null, and
		// every query method reads blocks.
		blocks.clear();
		blocks = null;
		pathColls.clear();
		pathColls = null;
		imageColls.clear();
		imageColls = null;
		
		charValArray = null;

		if(charObjArray != null) {
			charObjArray.clear();
			charObjArray = null;
		}
		
		pageLinks = null;
	}
	
	/***********************************************************************
	 *
	 *	makeBlocks
	 *
	 * *********************************************************************/
	/**
	 * Call this method after drawing is complete and you want the blocks
	 * to be created.
	 */
	public void makeBlocks(PDFObserver pdfObserver) {
		// The stages run in this order because each one reads the links the previous one left.
		// Words are fixed after lines merge. findTables claims lines and cuts their paragraph
		// links before makeTextBlockObjs groups the rest. Backgrounds, underlines and graphic
		// blocks need the text blocks, and sorting comes last.
		mergeTextLines(pdfObserver);
		fixUpWordsInTextLine();
		// After a cancel the object is left part-built. charValArray stays unset, and
		// getCharValArray builds it on demand for later callers.
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		findParagraphs();
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		findTables();
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		makeTextBlockObjs();
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		findBlockBackgrounds();
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		findUnderlines();
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		findGraphics();
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		sortBlocks(pdfObserver);
		if(pdfObserver != null && pdfObserver.pdfCancelled())
			return;
		// Caches the page text now, so search and link detection do not rebuild it.
		charValArray = getCharValArray();
	}
	
	/***********************************************************************
	 *
	 *	TextObj methods
	 *
	 * *********************************************************************/
	/**
	 * Method called when the object renderer detects a text object
	 * 
	 * @param textObj
	 * @param specialBlockNumber
	 */
	public void addTextObj(TextObj textObj, int specialBlockNumber) {
		
		// An object whose first char matches the previous one and whose box lies within offset on
		// x and y, and within 2 units in size, is taken as the same text drawn again. Only the
		// last char's textObj is repointed and nothing else is added. For a height of 80, offset
		// is 5; any height below 64 gives the minimum of 4.
		if (lastTextObj != null && textObj.text[0] == lastTextObj.text[0]) {
			int offset = Math.max(lastTextObj.userBBox.height / 16, 4);
			if (Math.abs(textObj.userBBox.x - lastTextObj.userBBox.x) <= offset &&
					Math.abs(textObj.userBBox.y - lastTextObj.userBBox.y) <= offset &&
					Math.abs(textObj.userBBox.width - lastTextObj.userBBox.width) <= 2 &&
					Math.abs(textObj.userBBox.height - lastTextObj.userBBox.height) <= 2) {
				if (curWord != null && curWord.lastChar != null)
					curWord.lastChar.textObj = textObj;
				return;
			}
		}
				
		// A nonzero special block number gathers all following text, paths and images with that
		// number into one graphic block. The block is created by the first object and grown to
		// cover each later one.
		if(specialBlockNumber != 0) {
			// The first object with a new number creates the block from its own box. The following
			// lines then grow the block to cover each later text object.
			if(specialBlockNumber != lastSpecialBlockNumber) {
				lastSpecialBlock = new BlockObj(textObj.userBBox.x, textObj.userBBox.y,
						textObj.userBBox.x + textObj.userBBox.width, textObj.userBBox.y + textObj.userBBox.height,
						0, -1, BlockObj.BLOCKTYPEGRAPHIC, 0, 0);
				addBlock(lastSpecialBlock);
				lastSpecialBlockNumber = specialBlockNumber;
				curTextLine = null;
			}
			if(textObj.userBBox.x < lastSpecialBlock.xBegin)
				lastSpecialBlock.xBegin = textObj.userBBox.x;
			if(textObj.userBBox.y < lastSpecialBlock.yBegin)
				lastSpecialBlock.yBegin = textObj.userBBox.y;
			if(textObj.userBBox.x + textObj.userBBox.width > lastSpecialBlock.xEnd)
				lastSpecialBlock.xEnd = textObj.userBBox.x + textObj.userBBox.width;
			if(textObj.userBBox.y + textObj.userBBox.height > lastSpecialBlock.yEnd)
				lastSpecialBlock.yEnd = textObj.userBBox.y + textObj.userBBox.height;
			// Text inside a special block ends the current path and image collections there, so a
			// path or image drawn after it starts a new collection.
			lastSpecialPathColl = null;
			lastSpecialImageColl = null;
		} else if(lastSpecialBlockNumber != 0) {
			lastSpecialBlockNumber = 0;
			curTextLine = null;
		}
		
		
		lastTextObj = textObj;
		char[] textObjBuf = textObj.getStringBuffer();
		char[] glyphBuf = textObj.getGlyphBuffer();
		int fontSize = textObj.getFontSize();
		
		//Hidden text has neither the fill nor the stroke bit
		bHasHiddenText |= (textObj.fontObj.style & FontObj.FONTOBJ_FILL_STROKE) == 0;
		
		// xyPts holds one x,y origin pair per char, at indexes i*2 and i*2+1. Using the shorter
		// buffer keeps the glyph and text arrays in step.
		int len = Math.min(textObjBuf.length, glyphBuf.length);
		int[] xyPts = textObj.getXYUserPts();
		GfxFont gfxFont = textObj.fontObj.gfxFont;
		boolean bIsCID = gfxFont != null  &&  gfxFont.isCIDFont();
		boolean bIs8Bit = gfxFont != null  &&  !bIsCID;
		boolean bIsType3 = gfxFont.getType() == GfxFont.fontType3;
		double fontHeight = 0;
		// Type3 widths are not in thousandths of an em. fontHeight is the glyph bbox height scaled
		// by the font matrix, with a floor of 1; a bbox height of 1000 with matrix scale 0.001
		// gives 1.0.
		if (bIsType3) {
			float[] fontMat = gfxFont.getFontMatrix();
			float[] fontBBox = gfxFont.getFontBBox();
			fontHeight = Math.max(Math.abs((fontBBox[3]-fontBBox[1]) * fontMat[0]), 1.0f);
		}
		
		// Horizontal text in a known font. A first pass measures widths and gaps and counts spaces
		// and CJK chars; a second pass decides word starts and adds each char.
		if((bIsCID || bIs8Bit) && textObj.wMode == 0) {
			int[] widths = null;
			if(bIs8Bit)
				widths = ((Gfx8BitFont)gfxFont).getWidthsArray();
			boolean bHasEncoding = gfxFont.getToUnicode() != null;
			int[] charToGlyphTable = gfxFont.charToGlyphTable;
			Path[] glyphPaths = gfxFont.glyphPaths;
			
			// Starting from the current word's end makes the first char's spacing the gap from the
			// previous text object, so text split across objects can continue the same word.
			int lastX;
			if(curWord != null)
				lastX = curWord.xEnd;
			else
				lastX = xyPts[0];
			int[] charWidths = new int[len];
			int[] charSpacing = new int[len];
			// With fontSize 50, a gap of 10 or more can start a word, and gaps under 6 count as
			// small distances.
			int minSpaceWidth = fontSize / 5;
			int numberSpaces = 0;
			int numCJKChars = 0;
			int smallDistanceThreshold = fontSize / 8;
			int numberSmallDistances = 0;
			int i, xyIndex;
			char glyph;
			int maxDistBetweenChars = 0;
			
			// determine character widths and spacings
			for(i = 0; i < len; i++) {
				xyIndex = i * 2;
				int charWidth;
				glyph = glyphBuf[i];
				// 8-bit widths are in thousandths of an em and are rounded up; width 500 at
				// fontSize 50 gives (25000+999)/1000 = 25. Other fonts take the distance to the
				// next char's origin, and the last char runs to the right edge of the object box.
				if (bIs8Bit && glyph < 256) {
					if (bIsType3)
						charWidth = (int)(widths[glyph] * fontSize / (1000.0 * fontHeight));
					else
						charWidth = (widths[glyph] * fontSize + 1000 - 1) / 1000;
				} else {
					if (i < len-1)
						charWidth = (xyPts[xyIndex+2] - xyPts[xyIndex]);
					else
						charWidth = textObj.userBBox.x + textObj.userBBox.width - xyPts[xyIndex];
				}
				charWidths[i] = charWidth;

				// Spacing is the gap between this char's origin and the previous char's end. It is
				// negative when chars overlap, as with kerning.
				int spacing = xyPts[xyIndex] - lastX;
				charSpacing[i] = spacing;
				lastX = xyPts[xyIndex] + charWidth;
				
				// Chars are classified only when the font has a ToUnicode map, because only then
				// does the text buffer hold reliable Unicode values.
				if(bHasEncoding) {
					char ch = textObjBuf[i];
					if(textObjBuf[i] == ' ')
						numberSpaces++;
					else if(ch >= CJK_MIN && ch <= CJK_MAX)
						numCJKChars++;
					else if(textObjBuf[i] >= HINDI_MIN && textObjBuf[i] <= HINDI_MAX) {
						bPageHasHindiChars = true;
					}
				}

				if(spacing > maxDistBetweenChars)
					maxDistBetweenChars = spacing;

				// The first char is excluded because its spacing measures the gap from the
				// previous object, not a gap inside this one.
				if(spacing < smallDistanceThreshold && i > 0) {
					numberSmallDistances++;
				}
			}
			
			// On Hindi pages, CID fonts are measured again from true glyph widths. Each gap after
			// the first is then recomputed from the previous char's new width; the first gap keeps
			// its earlier value.
			if(bPageHasHindiChars && !bIs8Bit  &&  charToGlyphTable != null) {
				char[] charValues = new char[len];
				for(i = 0; i < len; i++)
					charValues[i] = (char)charToGlyphTable[glyphBuf[i]];
				float[] floatCharWidths = new float[len];
				textObj.fontObj.gfxFont.getGlyphWidths(charValues, 0, len, fontSize, floatCharWidths);
				
				for(i = 0; i < len; i++) {
					charWidths[i] = (int)(floatCharWidths[i] + .5f);
				}
				for(i = 1; i < len; i++)
					charSpacing[i] = xyPts[i * 2] - (xyPts[(i - 1) * 2] + charWidths[i - 1]);
			}
			
			// For example, 40 chars with 4 spaces give 10. Eight or more chars per space, or no
			// spaces at all, suggests that spaces exist only as gaps in the positions.
			int avgWordSize;
			if(numberSpaces > 0)
				avgWordSize = len / numberSpaces;
			else
				avgWordSize = len;
			// In that case the threshold drops to fontSize/7 (7 at size 50) when no gap clearly
			// exceeds a space or when over two thirds of the gaps are small.
			if(avgWordSize >= 8) {
				//may be subset font which doesn't include spaces widths in the actual width
				if(maxDistBetweenChars <= minSpaceWidth + 1 || numberSmallDistances > len * 2 / 3)
					minSpaceWidth = fontSize / 7;
			}
			boolean bAddSpaces;
			// When spaces are implied by positions, any wide gap may start a word, unless every
			// char is CJK. When real spaces exist, only the first char's gap is checked, and
			// addChar ends words at each space.
			if(numberSpaces == 0 || avgWordSize >= 8) {
				if(numCJKChars < len)
					bAddSpaces = true; //may be subset font which does not include space widths in the actual widths
				else
					bAddSpaces = false;
			} else
				bAddSpaces = false;
			
			// fill new words with characters
			boolean bNewWord = false;
			int w;
			for(i = 0; i < len; i++) {
				xyIndex = i * 2;
				if(bHasEncoding) {
					// The lookahead keeps a wide gap followed by a negative one (kerned overlap)
					// from splitting a word. With min 10, gaps of 12 then -5 sum to 7 and do not
					// start a word, while 12 then 0 does.
					if((bAddSpaces || i == 0) && charSpacing[i] >= minSpaceWidth &&
								(i == len - 1 || (charSpacing[i + 1]) + charSpacing[i] > minSpaceWidth))
						bNewWord = true;
					// Entering a CJK run always starts a word. Inside a run, a new word starts at
					// the first char of the object or after a char wider than fontSize+2. Leaving
					// a run starts a word unless the char sorts at or below '.'.
					if(bLastCJKChar || numCJKChars > 0) {
						char ch = textObjBuf[i];
						if(ch >= CJK_MIN && ch <= CJK_MAX) {
							if(!bLastCJKChar)
								bNewWord = true;
							else if(i == 0 || charWidths[i - 1] > fontSize + 2)//chars wider than 1 em
								bNewWord = true;
							bLastCJKChar = true;
						} else {
							if(bLastCJKChar && ch > '.')
								bNewWord = true;
							bLastCJKChar = false;
						}
					}
					w = charWidths[i];
					// A CJK char wider than one em plus 2 is clamped to fontSize when a char above
					// '.' follows. This keeps an oversized advance from inflating the word box.
					if(bLastCJKChar && w > fontSize + 2 && i < len -1 && textObjBuf[i + 1] > '.')
						w = fontSize;
					
					// On Hindi pages a space whose glyph has an outline becomes a no-break space.
					// addChar then keeps it as a visible char instead of ending the word there.
					if(bPageHasHindiChars && textObjBuf[i] == ' ' && charToGlyphTable != null) {
						int index = charToGlyphTable[glyphBuf[i]];
						// Glyph outlines load lazily into a shared font. Checking and loading
						// under the font's lock means each outline is loaded once.
						synchronized (gfxFont.glyphPathLoaded) {
							if(!gfxFont.glyphPathLoaded[index])
								gfxFont.loadGlyphPath(index);
						}
						Path path = glyphPaths[index];
						if(path != null)
							textObjBuf[i] = '\u00A0';
					}

					addChar(xyPts[xyIndex], xyPts[xyIndex + 1] - fontSize, w, (4 * fontSize) / 3,
								textObjBuf[i],  glyphBuf[i], textObj, bNewWord);
					bNewWord = false;
				} else {
					// Without a Unicode map, words are split by gaps, and chars whose glyph has no
					// outline are treated as spaces.
					int glyphIndex = 0;
					if(charToGlyphTable != null) {
						glyphIndex = charToGlyphTable[glyphBuf[i]];
						
						synchronized (gfxFont.glyphPathLoaded) {
							if(!gfxFont.glyphPathLoaded[glyphIndex])
								gfxFont.loadGlyphPath(glyphIndex);
						}
					}
					if(charToGlyphTable != null && glyphPaths[glyphIndex] == null) {
						// glyph without outline acts as a word break
						bNewWord = true;
						continue;
					}
					// Without an encoding there is no lookahead: any gap of at least minSpaceWidth
					// starts a word.
					if(charSpacing[i] >= minSpaceWidth)
						bNewWord = true;
					addChar(xyPts[xyIndex], xyPts[xyIndex + 1] - fontSize, charWidths[i], 
						(4 * fontSize) / 3, textObjBuf[i],  glyphBuf[i], textObj, bNewWord);
					bNewWord = false;
				}
			}
		} else if(textObj.wMode == 1) {
			// Vertical writing mode. Each char is given a box one em wide and 4/3 em tall. Words
			// still break at spaces and at line changes in addChar.
			int i, xyIndex;
			int charWidth = fontSize;
			boolean bNewWord = false;
			for(i = 0; i < len; i++) {
				xyIndex = i * 2;
				addChar(xyPts[xyIndex], xyPts[xyIndex + 1] - fontSize, charWidth, 
					(4 *fontSize) / 3, textObjBuf[i], glyphBuf[i], textObj, bNewWord);
			}
		} else {
			// Fallback when the font is unknown. Widths come from the gaps between origins, and
			// boxes are one em tall, starting two thirds of an em above the baseline. A single
			// char gets a width of two thirds of an em.
			int i, xyIndex;
			if(len > 1) {
				for(i = 0; i < len; i++) {
					xyIndex = i * 2;
					int charWidth;
					if(i < len - 1)
						charWidth = xyPts[xyIndex + 2] - xyPts[xyIndex];
					else
						charWidth = textObj.userBBox.x + textObj.userBBox.width - xyPts[xyIndex];
					addChar(xyPts[xyIndex], xyPts[xyIndex + 1] - (2 * fontSize) / 3, charWidth, 
						fontSize, textObjBuf[i], glyphBuf[i], textObj, false);
				}
			} else if(len == 1)
				addChar(xyPts[0], xyPts[1] - (2 * fontSize) / 3, (2 * fontSize) / 3, fontSize, 
					textObjBuf[0], glyphBuf[0], textObj, false);
		}
	}
	
	/**
	 * addChar - Add a char to the current word and text line.  A space ends the current word.
	 * 
	 * @param x - parameter 1 to BBox constructor
	 * @param y - parameter 2 to BBox constructor
	 * @param dx - parameter 3 to BBox constructor
	 * @param dy - parameter 4 to BBox constructor
	 * @param c - character
	 * @param glyph - glyph index
	 * @param bNewWord - true if beginning of a new word
	 */
	private void addChar(int x, int y, int dx, int dy, char c, char glyph, TextObj textObj, boolean bNewWord) {
		// Boxes passed in start one em above the baseline and extend a third of an em below it.
		// For fontSize 30 at baseline 500 this is y 470 to 510.
		boolean bNewTextLine;
		int fontSize = textObj.getFontSize();

		// Spaces are not stored. They only end the current word, so word gaps in the model come
		// from geometry alone.
		if(c != ' ') {
			bNewTextLine = (curTextLine== null);
			if(!bNewTextLine) {
				if(textObj.wMode == 0) {
					// In horizontal mode a char stays on the line only when its vertical span
					// overlaps the line box by more than 2 units at both ends.
					if(!(y <= curTextLine.yEnd - 2 && y + dy >= curTextLine.yBegin + 2)) {
						// if the character is not inside the current textline bb
						bNewTextLine = true;
					} else if(curTextLine.wMode != 0) {
						bNewTextLine = true;
					} else if(x + dx < curTextLine.xEnd) {
						// A char that ends left of the line end starts a new line only when it
						// also ends before the last char begins, that is, when it jumps backward.
						// Overprinted or kerned chars stay on the line.
						if(x + dx < curTextLine.lastWord.lastChar.xBegin)
						//character is to the left of the previous BBox
							bNewTextLine = true;
					} else {
						//char is to the right of the current bb
						if(x > curTextLine.xEnd + 150) {
							// A char more than 150 units right of the line stays on it only when
							// its object's baseline equals the line's baseline. Far-apart text on
							// one baseline therefore stays one line until mergeTextLines and
							// paragraph analysis see it.
							int textObjBaseline = textObj.getXYUserPts()[1];
							if(textObjBaseline != curTextLine.baseline)
								bNewTextLine = true;
						}
					}
				} else {
					// Vertical mode uses the same rules with the axes swapped. The char must
					// overlap the column's x span by more than 2 on each side and must not jump
					// back above the last char.
					if(!(x <= curTextLine.xEnd - 2 && x + dx >= curTextLine.xBegin + 2))
						// if the character is not inside the current textline(vertical) bb
						bNewTextLine = true;
					else if(curTextLine.wMode != 1)
						bNewTextLine = true;
					else if(y + dy < curTextLine.yEnd && y + dy < curTextLine.lastWord.lastChar.yBegin)
						// if the character is above the tail of the current bb
						bNewTextLine = true; 
				}
			}
			
			// Each new line records its baseline from the text object's first origin and takes the
			// next layer stamp. A line inside an open special block goes to that block.
			if(bNewTextLine) {
				int baseline = textObj.getXYUserPts()[1];
				curTextLine = new TextLineObj(x, y, x + dx, y + dy, baseline, layerCount++, fontSize, textObj.direction, textObj.wMode);
				addTextLine(curTextLine);
				curWord = null;
			}
			
			// Clearing curWord on a new line makes every line start with a new word, so firstWord
			// is never null on a line addChar created.
			if( curWord == null || bNewWord) {
				curWord = new WordObj(x, y, x + dx, y + dy, y + dy, fontSize);
				curTextLine.AddWord(curWord);
			}
			curWord.AddChar(new CharObj(x, y, x + dx, y + dy, y + dy, c, glyph, textObj));
			
			// The line's end follows the current word's end rather than taking a maximum. A char
			// that steps slightly back, which is allowed above, therefore shrinks the line's end.
			if(textObj.wMode == 0) {
				curTextLine.xEnd = curWord.xEnd;
				curTextLine.yBegin = Math.min(curTextLine.yBegin, curWord.yBegin);
				curTextLine.yEnd = Math.max(curTextLine.yEnd, curWord.yEnd);
			} else {
				curTextLine.yEnd = curWord.yEnd;
				curTextLine.xBegin = Math.min(curTextLine.xBegin, curWord.xBegin);
				curTextLine.xEnd = Math.max(curTextLine.xEnd, curWord.xEnd);
			}
		} else
			curWord = null;
	}
	
	/***********************************************************************
	 *
	 *	PathObj
	 *
	 * *********************************************************************/
	public void addPath(PathObj pathObj, int specialBlockNumber) {
		// Paths with a nonzero group number are not recorded at all.
		boolean bHorLine = false;
		boolean bVertLine = false;
		PathColl pathColl;
		
		if(pathObj.getGroupNum() == 0) {
			// Special-block paths all join one collection per block run, and the block grows to
			// cover it.
			if(specialBlockNumber != 0) {
				if(specialBlockNumber != lastSpecialBlockNumber) {
					lastSpecialBlock = new BlockObj(pathObj.userBBox.x, pathObj.userBBox.y,
							pathObj.userBBox.x + pathObj.userBBox.width,
							pathObj.userBBox.y + pathObj.userBBox.height,
							0, -1, BlockObj.BLOCKTYPEGRAPHIC, 0, 0);
					addBlock(lastSpecialBlock);
					lastSpecialBlockNumber = specialBlockNumber;
					lastSpecialPathColl = null;
				}
				// A new collection is needed after a new block starts or after text or an image in
				// the block cleared the previous one.
				if(lastSpecialPathColl == null) {
					lastSpecialPathColl = new PathColl(pathObj, false, false, 0);
					lastSpecialBlock.AddPathColl(lastSpecialPathColl);
				}
				lastSpecialPathColl.addPathObj(pathObj);
				//Make sure that path object is inside current block
				lastSpecialBlock.xBegin = Math.min(lastSpecialPathColl.xBegin,
						lastSpecialBlock.xBegin);
				lastSpecialBlock.yBegin = Math.min(lastSpecialPathColl.yBegin,
						lastSpecialBlock.yBegin);
				lastSpecialBlock.xEnd = Math.max(lastSpecialPathColl.xEnd,
						lastSpecialBlock.xEnd);
				lastSpecialBlock.yEnd = Math.max(lastSpecialPathColl.yEnd,
						lastSpecialBlock.yEnd);	
				
				// Text drawn after a path in a special block starts a new line rather than
				// continuing one from before the path.
				curTextLine = null;
				lastSpecialImageColl = null;
			} else {
				lastSpecialBlockNumber = 0;
				// Zero or negative sizes become 1, so the aspect-ratio divisions below never
				// divide by zero.
				int width = pathObj.userBBox.width;
				if(width <= 0)
					width = 1;
				int height = pathObj.userBBox.height;
				if(height <= 0)
					height = 1;
				int xBegin = pathObj.userBBox.x;
				int yBegin = pathObj.userBBox.y; 

				// A path counts as a horizontal rule when it is under 30 tall and its height is at
				// most 34 percent of its width. A 200 by 10 path qualifies (5 percent), and a 40
				// by 20 path does not (50 percent). The row must also lie on the page so it can
				// index horLines.
				if(height < MEDSPACEPAD  &&  (height * 100) / width <= 34)
					if  (yBegin >= 0 && yBegin < pageHeight)
						bHorLine = true;
				if(width < MEDSPACEPAD  &&  (width * 100) / height <= 34)
					if  (xBegin >= 0 && xBegin < pageWidth)
						bVertLine = true;
				
				// The horizontal test runs first, and the two ratio limits exclude each other, so
				// a path is never both a horizontal and a vertical rule.
				if(bHorLine) {
					Vector<PathColl>[] horLines = lineArray.horLines;
					// Only the last collection on the same exact row is tried. A collection
					// spanning 100 to 300 absorbs a segment at x 320 of width 50, because 300+30
					// >= 320, and grows to 370. A segment one row lower goes to a different row
					// entirely.
					if(horLines[yBegin] != null) {
						pathColl = horLines[yBegin].lastElement();
						if(pathColl.xEnd + MEDSPACEPAD >= xBegin &&
								pathColl.xBegin - MEDSPACEPAD < xBegin + width) {
							if(xBegin < pathColl.xBegin)
								pathColl.xBegin = xBegin;
							if(xBegin + width > pathColl.xEnd)
								pathColl.xEnd = xBegin + width;
							pathColl.pathObjs.addElement(pathObj);
						} else {
							pathColl = new PathColl(pathObj, bHorLine, bVertLine, layerCount++);
							pathColls.addElement(pathColl);
							horLines[yBegin].addElement(pathColl);
						}
					} else {
						pathColl = new PathColl(pathObj, bHorLine, bVertLine, layerCount++);
						pathColls.addElement(pathColl);
						horLines[yBegin] = new Vector<PathColl>(5, 5);
						horLines[yBegin].addElement(pathColl);
					}
				} else if(bVertLine) {
					// Vertical rules follow the same joining rule, with columns keyed by exact x.
					Vector<PathColl>[] vertLines = lineArray.vertLines;
					if(vertLines[xBegin] != null) {
						pathColl = vertLines[xBegin].lastElement();
						if(pathColl.yEnd + MEDSPACEPAD >= yBegin &&
								pathColl.yBegin - MEDSPACEPAD < yBegin + height) {
							if(yBegin < pathColl.yBegin)
								pathColl.yBegin = yBegin;
							if(yBegin + height > pathColl.yEnd)
								pathColl.yEnd = yBegin + height;
							pathColl.pathObjs.addElement(pathObj);
						} else {
							pathColl = new PathColl(pathObj, bHorLine, bVertLine, layerCount++);
							pathColls.addElement(pathColl);
							vertLines[xBegin].addElement(pathColl);
						}
					} else {
						pathColl = new PathColl(pathObj, bHorLine, bVertLine, layerCount++);
						pathColls.addElement(pathColl);
						vertLines[xBegin] = new Vector<PathColl>(5, 5);
						vertLines[xBegin].addElement(pathColl);
					}
				} else {
					// Other paths, such as fills and curves, each get their own collection, which
					// findBlockBackgrounds may use as a background.
					pathColl = new PathColl(pathObj, bHorLine, bVertLine, layerCount++);
					pathColls.addElement(pathColl);
				}
			}
		}
	}
	
	/***********************************************************************
	 *
	 *	imageObj
	 *
	 * *********************************************************************/
	public void addImage(ImageObj imageObj, int specialBlockNumber) {
		ImageColl imageColl = null;
		
		// Special-block images share one collection per block run, like paths, and the block grows
		// to cover it.
		if(specialBlockNumber != 0) {
			if(specialBlockNumber != lastSpecialBlockNumber) {
				lastSpecialBlock = new BlockObj(imageObj.userBBox.x, imageObj.userBBox.y,
						imageObj.userBBox.x + imageObj.userBBox.width, 
						imageObj.userBBox.y + imageObj.userBBox.height,
						0, -1, BlockObj.BLOCKTYPEGRAPHIC, 0, 0);
				addBlock(lastSpecialBlock);
				lastSpecialBlockNumber = specialBlockNumber;
				curTextLine = null;
				lastSpecialImageColl = null;
			}
			if(lastSpecialImageColl == null) {
				lastSpecialImageColl = new ImageColl(imageObj, 0);
				lastSpecialBlock.AddImageColl(lastSpecialImageColl);
			}
			lastSpecialImageColl.addImageObj(imageObj);
			//Make sure that image object is inside current block
			lastSpecialBlock.xBegin = Math.min(lastSpecialImageColl.xBegin,
					lastSpecialBlock.xBegin);
			lastSpecialBlock.yBegin = Math.min(lastSpecialImageColl.yBegin,
					lastSpecialBlock.yBegin);
			lastSpecialBlock.xEnd = Math.max(lastSpecialImageColl.xEnd,
					lastSpecialBlock.xEnd);
			lastSpecialBlock.yEnd = Math.max(lastSpecialImageColl.yEnd,
					lastSpecialBlock.yEnd);
			
			// Text after an image in a special block starts a new line, and a later path starts a
			// new collection.
			curTextLine = null;
			lastSpecialPathColl = null;
		} else {
			lastSpecialBlockNumber = 0;
			boolean bOverlap = false;
			int area;
			XYRect bbox;
			int xBegin, xEnd;
			int yBegin, yEnd;
			// An image joins the last image collection when it lies wholly inside it, or when its
			// overlap area is between half and one and a half times the collection's area. An
			// overlap of 6000 against a collection of 10000 gives 0.6 and joins. Earlier
			// collections are never tried.
			if(imageColls.size() > 0) {
				// check whether the image overlaps the last image collection
				imageColl = imageColls.lastElement();
				bbox = imageObj.userBBox;
				if(bbox.x >= imageColl.xBegin &&
					bbox.y >= imageColl.yBegin &&
					bbox.x + bbox.width <= imageColl.xEnd &&
					bbox.y + bbox.height <= imageColl.yEnd)
					bOverlap = true;
				else if(bbox.x < imageColl.xEnd &&
						bbox.y < imageColl.yEnd &&
						bbox.x + bbox.width > imageColl.xBegin &&
						bbox.y + bbox.height > imageColl.yBegin) {
					xBegin = Math.max(bbox.x, imageColl.xBegin);
					yBegin = Math.max(bbox.y, imageColl.yBegin);
					xEnd = Math.min(bbox.x + bbox.width, imageColl.xEnd);
					yEnd = Math.min(bbox.y + bbox.height, imageColl.yEnd);
					area = (xEnd - xBegin) * (yEnd - yBegin);
					if(imageColl.area > 0) {
						float ratio = (float)area / imageColl.area;
						if(ratio > .5f && ratio < 1.5)
							bOverlap = true;
					}
				}
			}
			
			// A joined image grows the collection's box. The collection's area field is not
			// updated here.
			if(bOverlap) {
				bbox = imageObj.userBBox;
	            imageColl.imageObjs.addElement(imageObj);
	            imageColl.xBegin = Math.min(bbox.x, imageColl.xBegin);
	            imageColl.yBegin = Math.min(bbox.y, imageColl.yBegin);
	            imageColl.xEnd = Math.max(bbox.x + bbox.width, imageColl.xEnd);
	            imageColl.yEnd = Math.max(bbox.y + bbox.height, imageColl.yEnd);
			} else {
				// A new collection takes the next layer stamp, which findBlockBackgrounds uses to
				// prefer the topmost image.
				imageColl = new ImageColl(imageObj, layerCount++);
				imageColls.addElement(imageColl);
			}
		}
	}

	/***********************************************************************
	 *
	 *	addTextLine
	 *
	 ***********************************************************************/	
	private void addTextLine(TextLineObj textLine) {
		// Lines created inside a special block live only in that block. mergeTextLines,
		// findParagraphs and findTables therefore never see them.
		if(lastSpecialBlockNumber != 0) {
			lastSpecialBlock.AddTextLine(textLine);
		} else {
			if(firstTextLine == null) {
				firstTextLine = textLine;
				lastTextLine = textLine;
			} else {
				lastTextLine.nextTextLine = textLine;
				textLine.prevTextLine = lastTextLine;
				lastTextLine = textLine;
			}
		}
	}

	/***********************************************************************
	 *
	 *	mergeTextLines
	 *
	 ***********************************************************************/
	private void mergeTextLines(PDFObserver pdfObserver) {
		// For each horizontal line this repeatedly finds the nearest line to its right that
		// overlaps it vertically, and appends that line to it. textLine1 advances only when
		// nothing is merged, so one line can absorb several fragments in turn. The search is
		// quadratic, and cancellation is checked every 20 steps.
		TextLineObj textLine1;
		TextLineObj textLine2;
		TextLineObj closestTextLine;
		int maxSpacing;
		int closestSpacing;
		boolean merge;
		boolean bHindi;
		int count = 0;
		
		for(textLine1 = firstTextLine; textLine1 != null;) {
			if(textLine1.wMode == 0) {
				// A candidate may begin at most one font size after this line ends; with fontSize
				// 40, a gap of 41 is rejected.
				maxSpacing = textLine1.fontSize;
				closestSpacing = maxSpacing + 1;
				closestTextLine = null;
				for(textLine2 = firstTextLine; textLine2 != null;
							textLine2 = textLine2.nextTextLine) {
					if(textLine2 != textLine1) {
						merge = true;
						// Both lines must overlap vertically.
						if(!(textLine2.yBegin <= textLine1.yEnd &&
								textLine2.yEnd >= textLine1.yBegin))
							merge = false;
						else if(textLine2.xBegin < textLine1.xEnd - SMALLSPACEPAD) {
							// A candidate that starts more than SMALLSPACEPAD before this line's
							// end overlaps it. It is merged only when it shares the baseline,
							// starts at or after this line's start, and this line's first char is
							// in U+0900 to U+09FF.
							if(textLine1.baseline != textLine2.baseline)
								merge = false;
							else if(textLine2.xBegin < textLine1.xBegin)
								merge = false;
							else {
								bHindi = false;
								if(textLine1.firstWord.firstChar.unicodeValue >= HINDI_MIN &&
										textLine1.firstWord.firstChar.unicodeValue <= 0x09FF)
									bHindi = true;
								else if(textLine1.firstWord.firstChar.unicodeValue >= HINDI_MIN && 
										textLine1.firstWord.firstChar.unicodeValue <= 0x09FF)
									bHindi = true;
								if(!bHindi)
									merge = false;
							}
						} else {
							// A line entirely to the left also reaches this branch when its start
							// is before this line's end minus the pad, so only rightward
							// candidates within range survive.
							if(textLine2.xBegin - textLine1.xEnd > maxSpacing)
								merge = false;
						}
						if(merge) {
							// The candidate with the smallest gap wins. The gap can be negative
							// for the overlapping Hindi case.
							if(closestTextLine == null ||
									textLine2.xBegin - textLine1.xEnd < closestSpacing) {
								closestTextLine = textLine2;
								closestSpacing = textLine2.xBegin - textLine1.xEnd;
							}
						}
					}
				}
				merge = false;
				if(closestTextLine != null) {
					merge = true;
					// For a gap of 30 or more, the merge is refused when the next line in list
					// order is a different line whose layer is closer to this one. With this line
					// at layer 10, the next at 11 and the candidate at 25, a gap of 40 is not
					// merged.
					if(closestSpacing >= MEDSPACEPAD &&
							textLine1.nextTextLine != null &&
							textLine1.nextTextLine != closestTextLine)
						if (Math.abs(textLine1.nextTextLine.layer - textLine1.layer)
								< Math.abs(closestTextLine.layer - textLine1.layer))
							merge = false;
				}
				// Candidates are not filtered by writing mode in the loop, so a vertical candidate
				// is checked here and never merged.
				if(merge && closestTextLine.wMode == 0)
					combineTextLines(textLine1, closestTextLine);
				else
					textLine1 = textLine1.nextTextLine;
				if(++count == 20) {
					count = 0;
					if (pdfObserver != null && pdfObserver.pdfCancelled())
						return;
				}
			} else
				textLine1 = textLine1.nextTextLine;
		}
	}
	
	/***********************************************************************
	 *
	 *	fixUpWordsInTextLine
	 *
	 ***********************************************************************/
	private void fixUpWordsInTextLine() {
		// Within each line, joins adjacent words whose gap is at most fontSize/7 when baselines
		// and font sizes also agree that closely. It swaps such a pair when the second word
		// actually starts to the left. Up to 20 passes run per line, and a pass with no swap ends
		// the work early; merges alone never force another pass.
		TextLineObj textLine;
		WordObj word, nextWord;
		int count;
		int maxDiff;
		int baselineDiff, fontSizeDiff;
		boolean bDone;
		
		//Merge adjacent words and sort words in text line
		for(textLine = firstTextLine; textLine != null; textLine = textLine.nextTextLine) {
			bDone = false;
			count = 20;
			while(!bDone && count > 0) {
				bDone = true;
				word = textLine.firstWord;
				// Every line holds at least one word, because addChar adds a word right after
				// creating a line, so firstWord can be dereferenced.
				while(word.nextWord != null) {
					nextWord = word.nextWord;
					// With fontSize 42 the tolerance is 6, used for the gap, the baseline
					// difference and the font size difference alike.
					maxDiff = word.fontSize / 7;
					if(nextWord.xBegin - word.xEnd <= maxDiff) {
						baselineDiff = Math.abs(word.baseline - nextWord.baseline);
						fontSizeDiff = Math.abs(word.fontSize - nextWord.fontSize);
						if(baselineDiff <= maxDiff && fontSizeDiff <= maxDiff) {
							// The next word is absorbed. Its char chain is linked after this
							// word's chars, and it drops out of the word list. word is not
							// advanced, so the new neighbour is tested next.
							if (nextWord.xBegin >= word.xBegin) {
								word.xEnd = nextWord.xEnd;
								word.yBegin = Math.min(word.yBegin, nextWord.yBegin);
								word.yEnd = Math.max(word.yEnd, nextWord.yEnd);
								word.lastChar.nextChar = nextWord.firstChar;
								nextWord.firstChar.prevChar = word.lastChar;
								word.lastChar = nextWord.lastChar;
								word.nextWord = nextWord.nextWord;
								if(word.nextWord != null)
									word.nextWord.prevWord = word;
								else
									textLine.lastWord = word;
							} else {
								// A swap puts nextWord before word and marks the pass as not done.
								// The loop then continues from word's new successor.
								if(word.prevWord != null)
									word.prevWord.nextWord = nextWord;
								else
									textLine.firstWord = nextWord;
								word.nextWord = nextWord.nextWord;
								if(word.nextWord != null)
									word.nextWord.prevWord = word;
								else
									textLine.lastWord = word;
								nextWord.nextWord = word;
								nextWord.prevWord = word.prevWord;
								word.prevWord = nextWord;
								bDone = false;
							}
						} else
							word = word.nextWord;
					} else {
						word = word.nextWord;
					}
				}
				count--;
			}
		}
	}
	
	/***********************************************************************
	 *
	 *	combineTextLines
	 *
	 ***********************************************************************/	
	private void combineTextLines(TextLineObj leftTextLine, TextLineObj rightTextLine) {
		
		// The left line's box grows to cover the right line. The right line's words are appended
		// to its word chain, so those words now belong to the left line.
		leftTextLine.xBegin = Math.min(leftTextLine.xBegin, rightTextLine.xBegin);
		leftTextLine.yBegin = Math.min(leftTextLine.yBegin, rightTextLine.yBegin);
		leftTextLine.xEnd = Math.max(leftTextLine.xEnd, rightTextLine.xEnd);
		leftTextLine.yEnd = Math.max(leftTextLine.yEnd, rightTextLine.yEnd);
		
		leftTextLine.lastWord.nextWord = rightTextLine.firstWord;
		rightTextLine.firstWord.prevWord = leftTextLine.lastWord;
		leftTextLine.lastWord = rightTextLine.lastWord;
		
		//remove rightTextLine from the list
		//if rightTextLine has no previous text line
		//then firstTextLine has to be reset
		if(rightTextLine.prevTextLine != null) {	
			// Unlinking keeps the main list free of the absorbed line, so later loops never visit
			// it again.
			rightTextLine.prevTextLine.nextTextLine = rightTextLine.nextTextLine;
			if(rightTextLine.nextTextLine != null)
				rightTextLine.nextTextLine.prevTextLine = rightTextLine.prevTextLine;
		} else {
			firstTextLine = rightTextLine.nextTextLine;
			rightTextLine.nextTextLine.prevTextLine = null;
		}
		
		// The absorbed line is left with an empty box.
		rightTextLine.xBegin = 0;
		rightTextLine.yBegin = 0;
		rightTextLine.xEnd = 0;
		rightTextLine.yEnd = 0;
	}

	/***********************************************************************
	 *
	 *	findParagraphs
	 *
	 ***********************************************************************/
	private void findParagraphs() {
		// Links each line to its nearest line above and below, then removes links that should not
		// join a paragraph. Surviving chains become text blocks in makeTextBlockObjs. For vertical
		// text, "above" means the nearest line to the right and "below" the nearest to the left.
		TextLineObj textLine1, textLine2;
		TextLineObj closestTextLineAbove;
		TextLineObj closestTextLineBelow;
		TextLineObj textLineAbove, textLineBelow;
		int temp, above, below;
		Vector<LineMergeInfo> lineMergeInfoArray;
		LineMergeInfo lineMergeInfo, lineMergeInfoAbove;
		// Lines whose tops are more than 100 units apart are never linked.
		int maxTextLineSpacing = 100;
		int closestDistanceAbove;
		int closestDistanceBelow;
		int j, k;
		int xBegin, yBegin, xEnd, yEnd;
		int numberLines;
		boolean bFound;
		boolean bUnlinkAbove;
		int SpaceAtRightFromTwoAboveLines;
		
		// First pass: for each line, the nearest overlapping line of the same writing mode on each
		// side, measured top to top.
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			closestTextLineBelow = closestTextLineAbove = null;
			closestDistanceAbove = closestDistanceBelow = maxTextLineSpacing + 1;
			textLine2 = firstTextLine;
			
			if(textLine1.wMode == 0) {
				for(; textLine2 != null; textLine2 = textLine2.nextTextLine) {
					if(textLine1 == textLine2) continue;
					// Only lines that overlap horizontally are considered.
					if(textLine2.xBegin >= textLine1.xEnd ||
							textLine2.xEnd <= textLine1.xBegin) continue;
					// For example, with this line's top at 500 and the other's at 440, the
					// distance is 60, which can become the above link.
					if(textLine2.yBegin < textLine1.yBegin) {
						//textLine2 is above textLine1
						temp = textLine1.yBegin - textLine2.yBegin;
						if(temp < closestDistanceAbove &&
								textLine2.wMode == 0) {
							closestTextLineAbove = textLine2;
							closestDistanceAbove = temp;
						}
					} else {
						//textLine2 is below textLine1
						temp = textLine2.yBegin - textLine1.yBegin;
						if(temp < closestDistanceBelow &&
								textLine2.wMode == 0) {
							closestTextLineBelow = textLine2;
							closestDistanceBelow = temp;
						}
					}
				}
			} else {
				for(; textLine2 != null; textLine2 = textLine2.nextTextLine) {
					if(textLine1 == textLine2) continue;
					if(textLine2.yBegin >= textLine1.yEnd ||
							textLine2.yEnd <= textLine1.yBegin) continue;
					if(textLine2.xBegin > textLine1.xBegin) {
						//textLine2 is to the right of textLine1
						temp = textLine2.xBegin - textLine1.xBegin;
						if(temp < closestDistanceAbove &&
								textLine2.wMode == 1) {
							closestTextLineAbove = textLine2;
							closestDistanceAbove = temp;
						}
					} else {
						//textLine2 is to the left of textLine1
						temp = textLine1.xBegin - textLine2.xBegin;
						if(temp < closestDistanceBelow &&
								textLine2.wMode == 1) {
							closestTextLineBelow = textLine2;
							closestDistanceBelow = temp;
						}
					}
				}
			}
			// These links are tentative. The passes below only ever clear them.
			textLine1.aboveTextLine = closestTextLineAbove;
			textLine1.belowTextLine = closestTextLineBelow;
		}
		
		//delete cases when text line a is closest text line to b
		//and b is not the closest text line to a
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			// Links are kept only when mutual, so each line has at most one partner on each side
			// and chains cannot fork.
			textLineAbove = textLine1.aboveTextLine;
			if(textLineAbove != null) {
				if(textLineAbove.belowTextLine != textLine1)
					textLine1.aboveTextLine = null;
			}
			textLineBelow = textLine1.belowTextLine;
			if(textLineBelow != null) {
				if(textLineBelow.aboveTextLine != textLine1)
					textLine1.belowTextLine = null;
			}
		}
	
		//Compare line spacing above and below each line
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			textLineAbove = textLine1.aboveTextLine;
			textLineBelow = textLine1.belowTextLine;
			// Line spacing must be even. With 60 above and 45 below, 45/4+45 = 56 and 60 > 56, so
			// the above link is cut; both sides can be cut for the same line.
			if(textLineAbove != null && textLineBelow != null) {
				if(textLine1.wMode == 0) {
					above = textLine1.yBegin - textLineAbove.yBegin;
					below = textLineBelow.yBegin - textLine1.yBegin;
				} else {
					above = textLineAbove.xBegin - textLine1.xBegin;
					below = textLine1.xBegin - textLineBelow.xBegin;
				}
				//if line spacing above is larger by 25%, remove it
				if(above > below / 4 + below) {
					textLineAbove.belowTextLine = null;
					textLine1.aboveTextLine = null;
				}
				//if line spacing below is larger than line spacing above
				// by 25%, remove it
				if(below > above / 4 + above) {
					textLineBelow.aboveTextLine = null;
					textLine1.belowTextLine = null;
				}
			}
		}
		
		//delete cases when text line is bulleted
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			textLineAbove = textLine1.aboveTextLine;
			if(textLineAbove != null) {
				// A line that starts with a list marker begins a new paragraph, so its link above
				// is cut.
				if(IsBulleted(textLine1)) {
					textLineAbove.belowTextLine = null;
					textLine1.aboveTextLine = null;
				}
			}
		}
		
		//delete text line if it looks like a TOC leader
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			textLineAbove = textLine1.aboveTextLine;
			textLineBelow = textLine1.belowTextLine;
			if(textLineAbove != null || textLineBelow != null) {
				// A dot-leader line, such as a contents entry, is detached on both sides and
				// becomes its own block.
				if(IsDotLeader(textLine1)) {
					if(textLineAbove != null) {
						textLineAbove.belowTextLine = null;
						textLine1.aboveTextLine = null;
					}
					if(textLineBelow != null) {
						textLineBelow.aboveTextLine = null;
						textLine1.belowTextLine = null;
					}
				}
			}
		}
			
		
		//Compare left and right space of neighbouring lines as well as first word widths 
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			// Only chain heads are analysed. Any unlink sets bFound and the head's now-shorter
			// chain is analysed again. Each repeat cuts at least one link, so the loop ends.
			bFound = true;
			while(bFound) {
				bFound = false;
				if(textLine1.aboveTextLine == null && textLine1.belowTextLine != null) {
					lineMergeInfoArray = new Vector<LineMergeInfo>(30, 20);
					numberLines = 0;
					if(textLine1.wMode == 0) {
						xBegin = pageWidth; xEnd = 0; 
						// Walks the chain from its head down through the below links and records
						// per-line gaps against the neighbours and the chain's widest extent.
						for(textLine2 = textLine1; textLine2 != null; textLine2 = textLine2.belowTextLine) {
							lineMergeInfo = new LineMergeInfo();
							lineMergeInfo.textLine = textLine2;
							if(textLine2.xBegin < xBegin)
								xBegin = textLine2.xBegin;
							if(textLine2.xEnd > xEnd)
								xEnd = textLine2.xEnd;
							// The first word's width is the test for whether that word would have
							// fitted at the end of the line above.
							lineMergeInfo.LeftWordWidth = (textLine2.firstWord.xEnd -
							                               textLine2.firstWord.xBegin);
							
							if((textLineAbove = textLine2.aboveTextLine) != null) {
								lineMergeInfo.SpaceAtLeftFromAboveLine = textLine2.xBegin - textLineAbove.xBegin;
								lineMergeInfo.SpaceAtRightFromAboveLine = textLineAbove.xEnd - textLine2.xEnd;
							}
							if((textLineBelow = textLine2.belowTextLine) != null) {
								lineMergeInfo.SpaceAtLeftFromBelowLine = textLine2.xBegin - textLineBelow.xBegin;
								lineMergeInfo.SpaceAtRightFromBelowLine = textLineBelow.xEnd - textLine2.xEnd;
							}
							lineMergeInfoArray.addElement(lineMergeInfo);
							numberLines++;
						}
						//Now compute the space left and right of each line relative to the widest extent
						for(j = 0; j < numberLines; j++) {
							lineMergeInfo = lineMergeInfoArray.elementAt(j);
							lineMergeInfo.SpaceAtLeftFromMaxLine = lineMergeInfo.textLine.xBegin - xBegin;
							lineMergeInfo.SpaceAtRightFromMaxLine = xEnd - lineMergeInfo.textLine.xEnd;
						}
						//Now delete cases where line above and below have gained significant left or
						//significant right space above and below current line
						for(j = 1; j < numberLines; j++) {
							bUnlinkAbove = false;
							k = j - 1;
							lineMergeInfoAbove = lineMergeInfoArray.elementAt(k);
							lineMergeInfo = lineMergeInfoArray.elementAt(j);
							//Check for significant space at right of the line above compared to left word width
							SpaceAtRightFromTwoAboveLines = Math.min(lineMergeInfoAbove.SpaceAtRightFromAboveLine,
									lineMergeInfoAbove.SpaceAtRightFromBelowLine);
							// For the second line, the gap at the right of the head line, measured
							// against the line below the head, is compared with the first word of
							// this line plus 20. If the word would have fitted there, this line
							// starts a new paragraph; a gap of 150 against a first word of 100
							// gives 150 > 120 and the link is cut. Deeper lines use the smaller of
							// the above line's right gaps to both of its neighbours.
							if(j == 1 && lineMergeInfoAbove.SpaceAtRightFromBelowLine >
							lineMergeInfo.LeftWordWidth + SMALLSPACEPAD)
								bUnlinkAbove = true;
							else if(j > 1 && SpaceAtRightFromTwoAboveLines > lineMergeInfo.LeftWordWidth +
									SMALLSPACEPAD) 
								bUnlinkAbove = true;
							
							else  {
								//Check for significant space at left, left from above line and left from below line
								if(lineMergeInfo.SpaceAtLeftFromAboveLine > MEDSPACEPAD &&
										lineMergeInfo.SpaceAtLeftFromBelowLine > MEDSPACEPAD)
									bUnlinkAbove = true;
							}
							// An unlink also happens when this line starts more than 30 right of
							// both its neighbours, as an indented first line does.
							if(bUnlinkAbove) {
								bFound = true;
								lineMergeInfo.textLine.aboveTextLine = null;
								lineMergeInfoAbove.textLine.belowTextLine = null;
							}
						}
					} else {
						// The vertical-text version repeats the same tests on y coordinates.
						// LeftWordWidth there is the height of the first char only.
						yBegin = pageHeight; yEnd = 0;
						for(textLine2 = textLine1; textLine2 != null; textLine2 = textLine2.belowTextLine) {
							lineMergeInfo = new LineMergeInfo();
							lineMergeInfo.textLine = textLine2;
							if(textLine2.yBegin < yBegin)
								yBegin = textLine2.yBegin;
							if(textLine2.yEnd > yEnd)
								yEnd = textLine2.yEnd;
							lineMergeInfo.LeftWordWidth = (textLine2.firstWord.firstChar.yEnd -
							                               textLine2.firstWord.firstChar.yBegin);
							
							if((textLineAbove = textLine2.aboveTextLine) != null) {
								lineMergeInfo.SpaceAtLeftFromAboveLine = textLine2.yBegin - textLineAbove.yBegin;
								lineMergeInfo.SpaceAtRightFromAboveLine = textLineAbove.yEnd - textLine2.yEnd;
							}
							if((textLineBelow = textLine2.belowTextLine) != null) {
								lineMergeInfo.SpaceAtLeftFromBelowLine = textLine2.yBegin - textLineBelow.yBegin;
								lineMergeInfo.SpaceAtRightFromBelowLine = textLineBelow.yEnd - textLine2.yEnd;
							}
							lineMergeInfoArray.addElement(lineMergeInfo);
							numberLines++;
						}
						for(j = 0; j < numberLines; j++) {
							lineMergeInfo = lineMergeInfoArray.elementAt(j);
							lineMergeInfo.SpaceAtLeftFromMaxLine = lineMergeInfo.textLine.yBegin - yBegin;
							lineMergeInfo.SpaceAtRightFromMaxLine = yEnd - lineMergeInfo.textLine.yEnd;
						}
						for(j = 1; j < numberLines; j++) {
							bUnlinkAbove = false;
							k = j - 1;
							lineMergeInfoAbove = lineMergeInfoArray.elementAt(k);
							lineMergeInfo = lineMergeInfoArray.elementAt(j);
							SpaceAtRightFromTwoAboveLines = Math.min(lineMergeInfoAbove.SpaceAtRightFromAboveLine,
									lineMergeInfoAbove.SpaceAtRightFromBelowLine);
							if(j == 1 && lineMergeInfoAbove.SpaceAtRightFromBelowLine >
							lineMergeInfo.LeftWordWidth + SMALLSPACEPAD)
								bUnlinkAbove = true;
							else if(j > 1 && SpaceAtRightFromTwoAboveLines > lineMergeInfo.LeftWordWidth +
									SMALLSPACEPAD) 
								bUnlinkAbove = true;
							else  {
								//Check for significant space at left, left from above line and left from below line
								if(lineMergeInfo.SpaceAtLeftFromAboveLine > MEDSPACEPAD &&
										lineMergeInfo.SpaceAtLeftFromBelowLine > MEDSPACEPAD)
									bUnlinkAbove = true;
							}
							if(bUnlinkAbove) {
								bFound = true;
								lineMergeInfo.textLine.aboveTextLine = null;
								lineMergeInfoAbove.textLine.belowTextLine = null;
							}
						}
					}
				}
			}
		}
	}
	

	/***********************************************************************
	 *
	 *	makeTextBlockObjs
	 *
	 ***********************************************************************/
	public void makeTextBlockObjs() {
		TextLineObj textLine1, textLine2;
		BlockObj block;
		for(textLine1 = firstTextLine; textLine1 != null; textLine1 = textLine1.nextTextLine) {
			// Each chain head not already claimed by a table starts a text block holding it and
			// every line linked below it.
			if(textLine1.aboveTextLine == null && !textLine1.bInBlock) {
				// The block takes the head line's box, layer, direction and writing mode. Later
				// lines are added through AddTextLine, and sortBlocks orders blocks by this layer.
				block = new BlockObj(textLine1.xBegin, textLine1.yBegin, textLine1.xEnd, textLine1.yEnd, 
						textLine1.layer, -1, BlockObj.BLOCKTYPETEXT, textLine1.direction, textLine1.wMode);
				addBlock(block);
				textLine2 = textLine1;
				while(textLine2 != null) {
					block.AddTextLine(textLine2);
					textLine2 = textLine2.belowTextLine;
				}
			}
		}
	}
	
	/***********************************************************************
	 *
	 *	addBlock
	 *
	 ***********************************************************************/
	private void addBlock(BlockObj block) {
		blocks.addElement(block);
	}

	public Vector<BlockObj> getBlocks() {
		return(blocks);
		}

	public Vector<ReflowBlockObj> getReflowBlocks() {
		return(reflowBlocks);
		}

	public Vector<ReflowBlockObj> getReflowAnnotationBlocks() {
		return(reflowAnnotBlocks);
		}

	/*
	 *  getBlockObjFromPoint
	 *		returns BlockObj, if any is at the specified location,
	 *		or null if not.
	 */
	public BlockObj getBlockObjFromPoint(Point pt, boolean readMode) {
		// Returns the first text, graphic or table block in reading order that strictly contains
		// the point. In read mode the reflow bounds are used, and makeReflowBlocks sets them only
		// for blocks it lays out.
		Enumeration<BlockObj> en = blocks.elements();
		BlockObj blockObj;
		
		blockObj = null;
		while (en.hasMoreElements()) {
			blockObj = en.nextElement();
			if (blockObj.type != BlockObj.BLOCKTYPETEXT  &&  blockObj.type != BlockObj.BLOCKTYPEGRAPHIC
					&& blockObj.type != BlockObj.BLOCKTYPETABLE)
				continue;
			if (readMode) {
				if (pt.x > blockObj.reflowXBegin   &&   pt.y > blockObj.reflowYBegin
					&&   pt.x < blockObj.reflowXEnd  &&   pt.y < blockObj.reflowYEnd) {
					return blockObj;
				}
			} else {
				if (pt.x > blockObj.xBegin  &&  pt.y > blockObj.yBegin
						&&  pt.x < blockObj.xEnd  &&  pt.y < blockObj.yEnd) {
					return blockObj;
				}
			}
		}
		return null;
	}

	/*
	 *  getImageBlockObjFromPoint
	 *		returns BlockObj, if image is at the specified location,
	 *		or null if not.
	 */
	public BlockObj getImageBlockObjFromPoint(Point pt, boolean readMode) {
		// Same search as getBlockObjFromPoint, restricted to graphic blocks.
		Enumeration<BlockObj> en = blocks.elements();
		BlockObj blockObj;
		
		blockObj = null;
		while (en.hasMoreElements()) {
			blockObj = en.nextElement();
			if (blockObj.type != BlockObj.BLOCKTYPEGRAPHIC) {
				continue;
			}
			if (readMode) {
				if (pt.x > blockObj.reflowXBegin   &&   pt.y > blockObj.reflowYBegin
					&&   pt.x < blockObj.reflowXEnd  &&   pt.y < blockObj.reflowYEnd) {
					return blockObj;
				}
			} else {
				if (pt.x > blockObj.xBegin  &&  pt.y > blockObj.yBegin
						&&  pt.x < blockObj.xEnd  &&  pt.y < blockObj.yEnd) {
					return blockObj;
				}
			}
		}
		return null;
	}


	/*************************************************************************
	 *
	 *  getObjRangeFromPoints
	 *		Converts two input points into an object range.
	 */
	public ObjRange getObjRangeFromPoints(Point pt1, Point pt2,
			boolean allInsiders, boolean readMode, boolean singleLine, boolean singleWord) {

		// Walks every char in block order and gives it the same running index as makeCharObjArray:
		// one per char plus one per word gap. It tracks the char whose centre is nearest each
		// point, then trims the ends depending on which side of those centres the points fall. It
		// returns null when the range is empty.
		ObjRange objRange;
		int objRangeStart, objRangeEnd;
		CharObj ch1, ch2, charObj;
		double dist1, dist2;
		Enumeration<?> en1, en2;
		BlockObj block;
		Object obj;
		TextLineObj textLine, textLine1, textLine2;
		WordObj wordObj;
		int dx1, dy1, dx2, dy2;
		int xBegin, yBegin, xEnd, yEnd;
		int wMode1, wMode2;
		int index;
		boolean hyphen;
		boolean backwardSelection = false;
		int pt2y;

		index = 0;
		ch1 = ch2 = null;
		dist1 = dist2 = Double.MAX_VALUE;
		dx1 = dx2 = dy1 = dy2 = 0;
		wMode1 = wMode2 = 0;
		objRangeStart = objRangeEnd = -1;
		textLine1 = textLine2 = null;
		// In single-line mode the second point is searched at the first point's height, so it
		// snaps to text on the same row.
		if (singleLine)
			pt2y = pt1.y;
		else
			pt2y = pt2.y;

		en1 = blocks.elements();
		while (en1.hasMoreElements()) {
			block = (BlockObj)en1.nextElement();
			en2 = block.objs.elements();
			while (en2.hasMoreElements()) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					wordObj = textLine.firstWord;
					while (wordObj != null) {
						charObj = wordObj.firstChar;
						while (charObj != null) {
							// Setting the index here keeps CharObj.index current even if
							// charObjArray has not been built.
							charObj.index = index;
							if (readMode) {
								// In read mode, trailing hyphens that reflow marked with 0x40 are
								// not selectable, because they are not drawn there.
								if ((charObj.flags&0x40) != 0)
									hyphen = true;
								else
									hyphen = false;
								xBegin = charObj.reflowXBegin;
								yBegin = charObj.reflowYBegin;
								xEnd = charObj.reflowXEnd;
								yEnd = charObj.reflowYEnd;
							} else {
								hyphen = false;
								xBegin = charObj.xBegin;
								yBegin = charObj.yBegin;
								xEnd = charObj.xEnd;
								yEnd = charObj.yEnd;
							}
							if (!hyphen) {
								int xCenter = (xBegin+xEnd)/2;
								int yCenter = (yBegin+yEnd)/2;
								// With allInsiders the points are ignored: ch1 becomes the first
								// selectable char on the page and ch2 the last.
								if (allInsiders) {
									if (ch1 == null)
										ch1 = charObj;
									else
										ch2 = charObj;
								} else {
									double dist = Math.sqrt((xCenter-pt1.x)*(xCenter-pt1.x)+
															(yCenter-pt1.y)*(yCenter-pt1.y));
									if (dist < dist1) {
										ch1 = charObj;
										dist1 = dist;
										dx1 = pt1.x-xCenter;
										dy1 = pt1.y-yCenter;
										// Reflowed text is always laid out horizontally, so read
										// mode trims along x whatever the block's writing mode.
										if (readMode)
											wMode1 = 0;
										else
											wMode1 = block.wMode;
										textLine1 = textLine;
									}
									dist = Math.sqrt((xCenter-pt2.x)*(xCenter-pt2.x)+
													 (yCenter-pt2y)*(yCenter-pt2y));
									if (dist < dist2) {
										ch2 = charObj;
										dist2 = dist;
										dx2 = pt2.x-xCenter;
										dy2 = pt2y-yCenter;
										if (readMode)
											wMode2 = 0;
										else
											wMode2 = block.wMode;
										textLine2 = textLine;
									}
								}
							}
							charObj = charObj.nextChar;
							index++;
						}
						wordObj = wordObj.nextWord;
						index++;
					}
				}
			}
		}

		if (ch1 != null && ch2 != null) {
			// Word mode grows both ends along the char chain while the neighbours are letters or
			// digits, so a point inside "example" selects the whole word.
			if (singleWord) {
				while (ch1.prevChar != null && Character.isLetterOrDigit(ch1.prevChar.unicodeValue))
					ch1 = ch1.prevChar;
				while (ch2.nextChar != null && Character.isLetterOrDigit(ch2.nextChar.unicodeValue))
					ch2 = ch2.nextChar;
				objRangeStart = ch1.index;
				objRangeEnd = ch2.index;
			} else if (ch1 == ch2) {
					// When both points pick the same char, it is selected only if the points lie
					// on opposite sides of its centre; dx1 of -3 with dx2 of +4 selects it, two
					// points on one side select nothing.
					if ((dx1 < 0 && dx2 > 0) || (dx1 > 0 && dx2 < 0)) {
						objRangeStart = ch1.index;
						objRangeEnd = ch2.index;
					}
			} else if (ch1.index < ch2.index) {
				// Forward selection: start at the first point's char and end at the second's. The
				// checks below drop an end char the point only grazed, but never below one char.
				objRangeStart = ch1.index;
				objRangeEnd = ch2.index;
				if ((wMode1 == 0 && dx1 > 0) || (wMode1 == 1 && dy1 > 0)) {
					// Exclude the first character if the point was right of (or below) its center
					if (objRangeStart < objRangeEnd)
						objRangeStart++;
				}
				if ((wMode2 == 0 && dx2 < 0) || (wMode2 == 1 && dy2 < 0)) {
					// Exclude the last character if the point was left of (or above) its center
					if (objRangeEnd > objRangeStart)
						objRangeEnd--;
				}
			} else {
				// The second point lies earlier in reading order, so the roles swap, and
				// backwardSelection records this for the single-line clamp.
				backwardSelection = true;
				objRangeStart = ch2.index;
				objRangeEnd = ch1.index;
				if ((wMode2 == 0 && dx2 > 0) || (wMode2 == 1 && dy2 > 0)) {
					// Exclude the first character if the point was right of (or below) its center
					if (objRangeStart < objRangeEnd)
						objRangeStart++;
				}
				if ((wMode1 == 0 && dx1 < 0) || (wMode1 == 1 && dy1 < 0)) {
					// Exclude the last character if the point was left of (or above) its center
					if (objRangeEnd > objRangeStart)
						objRangeEnd--;
				}
			}
			// A single-line drag that ends on another line is clamped to the first point's line:
			// to its last char going forward, or to its first char going backward.
			if (singleLine  &&  textLine1 != null  &&  textLine2 != null  &&  textLine1 != textLine2) {
				if (!backwardSelection) {
					wordObj = textLine1.lastWord;
					charObj = wordObj.lastChar;
					objRangeEnd = charObj.index;
				} else {
					wordObj = textLine1.firstWord;
					objRangeStart = wordObj.firstChar.index;
				}
			}

			// Inclusive range. The end index can land on a word gap, which callers map to no char.
			if (objRangeStart != -1 && objRangeEnd != -1 && objRangeStart <= objRangeEnd) {
				objRange = new ObjRange(objRangeStart, objRangeEnd);
				return objRange;
			}
		}
		return null;
	}


	/********************************************************
	 *
	 *  getPageRectFromObjRange
	 *		Given an object range, create and return a PageRect.
	 *		If 'includeText' is false, the string in the PageRect is empty.
	 */
	public PageRect getPageRectFromObjRange(ObjRange objRange, boolean includeText, boolean readMode) {
		// Walks chars with the same index numbering as getObjRangeFromPoints and collects those in
		// [start, end]. It builds one rect per visual run, with baselines and writing modes kept
		// in parallel vectors. The text gets a space between words and a newline between blocks.
		Enumeration<?> en1, en2;
		BlockObj block;
		TextLineObj textLine;
		WordObj wordObj;
		CharObj charObj;
		XYRect rect;
		Vector<XYRect> rects;
		StringBuffer chars;
		Object obj;
		int index;
		boolean hyphen, bNewBaseline, wordBreak;
		int baseline;
		int padding, maxBaselineError;
		int xBegin, yBegin, xEnd, yEnd;
		int lastCharXBegin, lastCharYBegin;
		Vector<Integer> baselines;
		Vector<Integer> wModes;

		index = 0;
		rects = new Vector<XYRect>();
		lastCharXBegin = lastCharYBegin = Integer.MIN_VALUE;
		baselines = new Vector<Integer>();
		baseline = 0;		//dummy for compiler
		wModes = new Vector<Integer>();
		// A char whose baseline lies more than 37 units above the current baseline (smaller y)
		// starts a new rect. In page mode the current baseline also resets at each text line.
		maxBaselineError = 37;
		chars = new StringBuffer(100);
		rect = null;

		en1 = blocks.elements();
		// The walk stops once the running index passes the range end, so blocks after the
		// selection are never visited.
		while (en1.hasMoreElements() && index <= objRange.end) {
			block = (BlockObj)en1.nextElement();
			rect = null;
			wordBreak = false;
			// Once selection has started, each new block adds a newline before its text.
			if (index >= objRange.start  &&  includeText) {
				if (chars.length() > 0)
					chars.append('\n');
			}
			en2 = block.objs.elements();
			while (en2.hasMoreElements() && index <= objRange.end) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					wordObj = textLine.firstWord;
					// In page mode each text line starts a new rect. In read mode one rect keeps
					// growing across lines until a char moves left of or above the previous one.
					if (!readMode) {
						rect = null;
						baseline = textLine.baseline;
					}
					while (wordObj != null && index <= objRange.end) {
						charObj = wordObj.firstChar;
						while (charObj != null && index <= objRange.end) {
							if (index >= objRange.start) {
								if (readMode) {
									if ((charObj.flags&0x40) != 0)
										hyphen = true;
									else
										hyphen = false;
									// Read-mode rects are padded by an eighth of the char height
									// on each side; a 40-unit char gains 5 above and 5 below.
									padding = (charObj.reflowYEnd - charObj.reflowYBegin)/8;
									xBegin = charObj.reflowXBegin;
									yBegin = charObj.reflowYBegin-padding;
									xEnd = charObj.reflowXEnd;
									yEnd = charObj.reflowYEnd+padding;
								} else {
									hyphen = false;
									xBegin = charObj.xBegin;
									yBegin = charObj.yBegin;
									xEnd = charObj.xEnd;
									yEnd = charObj.yEnd;
								}
								if (!hyphen) {
									bNewBaseline = false;
									if (!readMode
											&& baseline-charObj.baseline > maxBaselineError) {
										// beginning of new line
										baseline = charObj.baseline;
										bNewBaseline = true;
									}
									// Otherwise the current rect is widened to this char's right
									// edge and to the union of the vertical spans.
									if (rect == null  ||
											bNewBaseline  ||
											(readMode &&
												(xBegin < lastCharXBegin  ||
												yBegin < lastCharYBegin))) {
										rect = new XYRect(xBegin, yBegin,
												xEnd-xBegin, yEnd-yBegin);
										rects.add(rect);
										// The read-mode baseline is put three quarters of the way
										// down the first char's padded box.
										if (readMode)
											baseline = yBegin + (yEnd-yBegin)*3/4;
										baselines.add(new Integer(baseline));
										wModes.add(new Integer(block.wMode));
									} else {
										// current character is over top of last rect
										int minY = Math.min(rect.y, yBegin);
										int maxY = Math.max(rect.y+rect.height, yEnd);
										rect.y = minY;
										rect.height = maxY - minY;
										rect.width = xEnd - rect.x;
									}
									lastCharXBegin = xBegin;
									lastCharYBegin = yBegin;
									// wordBreak puts one space before the first char of each
									// following word. It resets with each block, so block text is
									// joined only by the newline.
									if (includeText) {
										if (wordBreak)
											chars.append(' ');
										chars.append(charObj.unicodeValue);
										// insert space if this is the last char in a word
										if (charObj == wordObj.lastChar)
											wordBreak = true;
										else
											wordBreak = false;
									}
								}
							}
							charObj = charObj.nextChar;
							index++;
						}
						wordObj = wordObj.nextWord;
						index++;
					}
				}
			}
		}
		// With no selected chars an empty PageRect is returned rather than null.
		if (rects.size() > 0)
			return new PageRect(rects, baselines, wModes, chars.toString(), PageRect.SELECTION);
		else
			return new PageRect();
	}


	/********************************************************
	 *
	 *  getPageRectFromImageRects
	 *		Given a set of image rects, create and return a PageRect.
	 */
	public PageRect getPageRectFromImageRects(Vector<XYRect> xyRects, boolean readMode) {
		BlockObj blockObj, bestBlockObj;
		Enumeration<?> en;
		XYRect rect, xyRect;
		Vector<XYRect> rects;
		int area, bestArea;
		PageRect pageRect;

		bestBlockObj = null;
		bestArea = 0;
		// The input must hold at least one rect, because Vector.firstElement throws on an empty
		// vector. Only the first rect is used.
		xyRect = xyRects.firstElement();
		en = blocks.elements();
		while (en.hasMoreElements()) {
			blockObj = (BlockObj)en.nextElement();
			if (blockObj.type != BlockObj.BLOCKTYPEGRAPHIC)
				continue;
			// Each graphic block is intersected with that rect, and the block with the largest
			// overlap area wins; zero-area overlaps never win.
			rect = new XYRect(blockObj.xBegin, blockObj.yBegin,
								blockObj.xEnd-blockObj.xBegin, blockObj.yEnd-blockObj.yBegin);
			rect.intersect(xyRect);
			area = rect.width * rect.height;
			if (area > bestArea) {
				bestArea = area;
				bestBlockObj = blockObj;
			}
		}

		// The result is the chosen block's whole box, in reflow or page coordinates, not the
		// overlap.
		if (bestBlockObj != null) {
			rects = new Vector<XYRect>();
			if (readMode)
				rects.add(new XYRect(bestBlockObj.reflowXBegin,  bestBlockObj.reflowYBegin,
							bestBlockObj.reflowXEnd-bestBlockObj.reflowXBegin,
							bestBlockObj.reflowYEnd-bestBlockObj.reflowYBegin));
			else
				rects.add(new XYRect(bestBlockObj.xBegin,  bestBlockObj.yBegin,
							bestBlockObj.xEnd-bestBlockObj.xBegin,  bestBlockObj.yEnd-bestBlockObj.yBegin));
			pageRect = new PageRect(rects, PageRect.SELECTION);
		} else
			pageRect = new PageRect();
		return(pageRect);
	}


	/********************************************************
	 *
	 *  getPageRectFromTextRects
	 *		Given a set of text rects, create and return a PageRect.
	 *		If 'includeText' is false, the string in the PageRect is empty.
	 */
	public PageRect getPageRectFromTextRects(Vector<XYRect> xyRects, boolean includeText, boolean readMode) {

		// Selects the chars whose page-space centre lies in any input rect. The walk stops at the
		// first char outside once something has been collected, so only one contiguous run is
		// returned. Rect, baseline and text building match getPageRectFromObjRange.
		Enumeration<?> en1, en2;
		BlockObj block;
		TextLineObj textLine;
		WordObj wordObj;
		CharObj charObj;
		XYRect rect, xyRect;
		Vector<XYRect> rects;
		StringBuffer chars;
		Object obj;
		boolean inside, done, wordBreak, hyphen, newBaseline;
		int baseline;
		int maxBaselineError;
		int xBegin, yBegin, xEnd, yEnd;
		int xCenter, yCenter;
		int lastCharXBegin, lastCharYBegin;
		Vector<Integer> baselines;
		Vector<Integer> wModes;
		int xyRectsSize, i, padding;

		done = false;
		lastCharXBegin = lastCharYBegin = Integer.MIN_VALUE;
		rects = new Vector<XYRect>();
		baselines = new Vector<Integer>();
		baseline = 0;		//dummy for compiler
		wModes = new Vector<Integer>();
		maxBaselineError = 37;
		xyRectsSize = xyRects.size();
		chars = new StringBuffer(100);
		rect = null;

		// wordBreak is set once for the whole walk and is not reset per block.
		wordBreak = false;
		en1 = blocks.elements();
		while (en1.hasMoreElements()  &&  !done) {
			block = (BlockObj)en1.nextElement();
			rect = null;
			if (includeText) {
				if (chars.length() > 0)
					chars.append('\n');
			}
			en2 = block.objs.elements();
			while (en2.hasMoreElements()  &&  !done) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					wordObj = textLine.firstWord;
					if (!readMode) {
						rect = null;
						baseline = textLine.baseline;
					}
					while (wordObj != null && !done) {
						charObj = wordObj.firstChar;
						while (charObj != null && !done) {
							// Membership is always tested with page coordinates, even in read
							// mode, so the input rects are page rects; only the output switches to
							// reflow coordinates. makeReflowAnnotationBlocks relies on this to
							// move highlights onto reflowed text.
							inside = false;
							xCenter = (charObj.xBegin + charObj.xEnd)/2;
							yCenter = (charObj.yBegin + charObj.yEnd)/2;
							for (i = 0;  i < xyRectsSize;  i++) {
								xyRect = xyRects.elementAt(i);
								if (xyRect.contains(xCenter, yCenter)) {
									inside = true;
									break;
								}
							}
							if (inside) {
								if (readMode) {
									if ((charObj.flags&0x40) != 0)
										hyphen = true;
									else
										hyphen = false;
									padding = (charObj.reflowYEnd - charObj.reflowYBegin)/8;
									xBegin = charObj.reflowXBegin;
									yBegin = charObj.reflowYBegin-padding;
									xEnd = charObj.reflowXEnd;
									yEnd = charObj.reflowYEnd+padding;
								} else {
									hyphen = false;
									xBegin = charObj.xBegin;
									yBegin = charObj.yBegin;
									xEnd = charObj.xEnd;
									yEnd = charObj.yEnd;
								}
								if (!hyphen) {
									newBaseline = false;
									if (!readMode &&
											baseline-charObj.baseline > maxBaselineError) {
										// beginning of new line
										baseline = charObj.baseline;
										newBaseline = true;
									}
									if (rect == null  ||
											newBaseline  ||
											(readMode &&
												(xBegin < lastCharXBegin  ||
												yBegin < lastCharYBegin))) {
										rect = new XYRect(xBegin, yBegin,
												xEnd-xBegin, yEnd-yBegin);
										rects.add(rect);
										if (readMode)
											baseline = yBegin + (yEnd-yBegin)*3/4;
										baselines.add(new Integer(baseline));
										wModes.add(new Integer(block.wMode));
									} else {
										// current character is over top of last rect
										int minY = Math.min(rect.y, yBegin);
										int maxY = Math.max(rect.y+rect.height, yEnd);
										rect.y = minY;
										rect.height = maxY - minY;
										rect.width = xEnd - rect.x;
									}
									lastCharXBegin = xBegin;
									lastCharYBegin = yBegin;
									if (includeText) {
										if (wordBreak)
											chars.append(' ');
										chars.append(charObj.unicodeValue);
										// insert space if this is the last char in a word
										if (charObj == wordObj.lastChar)
											wordBreak = true;
										else
											wordBreak = false;
									}
								}
							} else if (rects.size() > 0)
								done = true;
							// The word and char loops advance without an index, because this
							// method selects by area, not by range.
							charObj = charObj.nextChar;
						}
						wordObj = wordObj.nextWord;
					}
				}
			}
		}
		if (rects.size() > 0)
			return new PageRect(rects, baselines, wModes, chars.toString(), PageRect.SELECTION);
		else
			return new PageRect();
	}


	/*
	 *  getRectFromTextAnnotRect
	 *		returns rect to display, or null if no text.
	 */
	public XYRect getRectFromTextAnnotRect(XYRect xyRect) {
		// Places a sticky-note icon beside reflowed text. It finds the text line nearest the
		// note's bottom-left corner, then the char in that line nearest that corner, and puts a
		// rect of the note's size just right of the char, with its bottom at the char's reflow
		// top. It returns null when there is no text.
		Enumeration<?> en1, en2;
		BlockObj block;
		TextLineObj textLine, minTextLine;
		WordObj wordObj;
		CharObj charObj, minCharObj;
		Object obj;
		int minDist, xDist, yDist;
		int xLeft, yBottom, yBegin;

		if (blocks.size() == 0)
			return null;
		xLeft = xyRect.x;
		yBottom = xyRect.y+xyRect.height;
		minDist = Integer.MAX_VALUE;
		minTextLine = null;
		en1 = blocks.elements();
		while (en1.hasMoreElements()) {
			block = (BlockObj)en1.nextElement();
			en2 = block.objs.elements();
			while (en2.hasMoreElements()) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					if (textLine.xBegin <= xLeft  &&  xLeft <= textLine.xEnd)
						xDist = 0;
					else
						xDist = Math.min(Math.abs(textLine.xBegin-xLeft), Math.abs(textLine.xEnd-xLeft));
					if (textLine.yBegin <= yBottom  &&  yBottom <= textLine.yEnd)
						yDist = 0;
					else
						yDist = Math.min(Math.abs(textLine.yBegin-yBottom), Math.abs(textLine.yEnd-yBottom));
					if (xDist + yDist < minDist) {
						minDist = xDist + yDist;
						minTextLine = textLine;
					}
					// A perfect score ends the scan of the current block only. The outer loop
					// keeps going, but the strict comparison means nothing can replace the match.
					if (minDist == 0)
						break;
				}
			}
		}
		if (minTextLine == null)
			return null;

		minCharObj = null;
		minDist = Integer.MAX_VALUE;
		wordObj = minTextLine.firstWord;
		while (wordObj != null) {
			charObj = wordObj.firstChar;
			while (charObj != null) {
				// The char score combines the distance from the char's right edge to the corner's
				// x with the distance from its top to the corner's y.
				xDist = Math.abs(charObj.xEnd-xLeft);
				yDist = Math.abs(charObj.yBegin - yBottom);
				if (xDist + yDist < minDist) {
					minDist = xDist + yDist;
					minCharObj = charObj;
				}
				charObj = charObj.nextChar;
			}
			wordObj = wordObj.nextWord;
		}

		// Uses reflow coordinates, so makeReflowBlocks must have placed this char. With reflow
		// right edge 300, reflow top 200 and a note 24 tall, the rect starts at (300, 176).
		yBegin = minCharObj.reflowYBegin - xyRect.height;
		return new XYRect(minCharObj.reflowXEnd, yBegin, xyRect.width, xyRect.height);
	}


	/*
	 *  getPageLinks
	 *		Converts pdf links and generates links from the 'linkify' software.
	 */
	public void getPageLinks(int pageNum, PDFObserver pdfObserver) {
		// Links are built only when the static links switch is on; see makePageLinks.
		makePageLinks(pageNum, pdfObserver);
	}


	/*
	 *  getLinkRects
	 *		Returns link rects for displaying in page mode or read mode.
	 */
	public Vector<PageRect> getLinkRects(int pageNum, boolean readMode) {
		return makeLinkRects(pageNum, readMode);
	}



	/*************************************************************************
	 *
	 *  getReflowPoint
	 *		Converts a coordinate into the reflowed position of the
	 *		nearest text.  makeReflowBlocks() must have been previously called.
	 */
	public XYPoint getReflowPoint(int x, int y) {
		return findReflowPoint(x, y);
	}


	/*************************************************************************
	 *
	 *  getScrollOffset
	 *		Converts an object range into the point at which to start the
	 *		displaying.
	 */
	public XYPoint getScrollOffset(ObjRange objRange, boolean readMode) {
		return findScrollOffset(objRange, readMode);
	}


	/*************************************************************************
	 *
	 *  getCharValArray, getCharObjArray
	 *
	 ************************************************************************/
	private String getCharValArray() {
		// Built once and then reused. The text reflects the block order at the time of the first
		// call, which is after sortBlocks when makeBlocks completed.
		if (charValArray == null) {
			charValArray = makeCharValArray();
		}
		return charValArray;
	}
	
	private Vector<CharObj> getCharObjArray() {
		// Built lazily; building it also writes every CharObj.index, which findTextPos reads.
		if (charObjArray == null) {
			charObjArray = makeCharObjArray();
		}
		return charObjArray;
	}
	
	public boolean isTextAtPoint(Point pt, boolean readMode) {
		Enumeration<?> en1, en2;
		BlockObj block;
		Object obj;
		TextLineObj textLine;
		WordObj wordObj;
		CharObj charObj;
		boolean hyphen;
		int xBegin, yBegin, xEnd, yEnd;
		
		// Hit-testing is inclusive on all edges, unlike the strict block tests, so a point exactly
		// on a char's edge counts as text.
		en1 = blocks.elements();
		while (en1.hasMoreElements()) {
			block = (BlockObj)en1.nextElement();
			en2 = block.objs.elements();
			while (en2.hasMoreElements()) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					wordObj = textLine.firstWord;
					while (wordObj != null) {
						charObj = wordObj.firstChar;
						while (charObj != null) {
							if (readMode) {
								if ((charObj.flags&0x40) != 0)
									hyphen = true;
								else
									hyphen = false;
								xBegin = charObj.reflowXBegin;
								yBegin = charObj.reflowYBegin;
								xEnd = charObj.reflowXEnd;
								yEnd = charObj.reflowYEnd;
							} else {
								hyphen = false;
								xBegin = charObj.xBegin;
								yBegin = charObj.yBegin;
								xEnd = charObj.xEnd;
								yEnd = charObj.yEnd;
							}
							if (!hyphen) {
								if (pt.x >= xBegin && pt.y >= yBegin &&
										pt.x <= xEnd && pt.y <= yEnd) {
									return true;
								}
							}
							charObj = charObj.nextChar;
						}
						wordObj = wordObj.nextWord;
					}
				}
			}
		}
		return false;
	}
	
	/*************************************************************************
	 *
	 *  Routines to create devRects from a set of reflow blocks
	 *
	 ************************************************************************/
	/**
	 * Create 'reflow' arrays.  This is done in a prepass when
	 * the page is loaded.
	 * 
	 * @return height of the reflowed content (or width for horizontal layout)
	 */
	public int makeReflowBlocks(int devWidth, int devHeight, int margin, int devRes,
			int userRes, int density, int layout) {
		
		// Lays the page out again as one column of width devWidth minus the margins. For each
		// flowable text block, a first pass measures words with substituted fonts and scaled
		// widths. A second pass flows those words into lines, splitting words that are too long or
		// contain CJK. Graphic and table blocks are scaled to fit and given a page-to-reflow
		// transform. Each CharObj and BlockObj receives reflow coordinates for later queries.
		int i, j, numWords, numChars;
		int newBlockWidth, newBlockHeight, oldBlockWidth, oldBlockHeight;
		int marginedWidth, marginedHeight;
		int outCurX, outCurY, outMarginX, outMarginY;
		int xOffset, blockSpacing;
		int baseline, newXBegin;
		boolean bLineEndsWithHyphen, bNewBlock, bNewReflowTextLine;
		boolean bHorText, bVertText, bOutput, bDiacritic, bLastWordInLine;		
		int numCJKChars, spaceSize, fontSize, origFontSize;
		int textColor, reflowTextColor;
		int reflowBackgroundColor;
		int fontColorMask;
		TextObj oldTextObj, newTextObj;
		CharObj charObj, charObj2;
		ReflowBlockObj reflowBlock;
		ReflowTextLineObj reflowTextLine;
		int[] transform;
		BlockObj block, prevBlock;
		XYRect bbox;
		FontObj fontObj;
		WordObj word;
		TextLineObj textLine;
		GfxFont gfxFont;
		boolean bUnderlined;
		int underlineStart;
		boolean bUseGlyphs;
		boolean bIsType3;
		boolean bHorizontalLayout, bOnePageWide;
		
		ReflowWordInfo reflowWordInfo, savedReflowWordInfo;
		ReflowCharInfo reflowCharInfo, reflowCharInfo2;
		Enumeration<?> en1, en2;
		Object obj;
		
		// Available area inside the margins on every side. For 1080 by 1920 with margin 40, the
		// text area is 1000 by 1840.
		marginedWidth = devWidth - margin * 2;
		marginedHeight = devHeight - margin * 2;
		// start past the right edge so that the first word opens a new line
		outCurX = margin + marginedWidth + 1;
		// outMarginX and outMarginY are the origin of the current column or page, and outCurX and
		// outCurY are the pen position.
		outCurY = outMarginX = outMarginY = margin;
		prevBlock = null;
		// Gap between blocks, a tenth of the device resolution; 160 gives 16.
		blockSpacing = devRes/10;
		// Set per font in the measuring pass. Without glyph mapping, word gaps keep the default
		// space size instead of measured ones.
		bUseGlyphs = true;
		baseline = 0;
		
		//If this mask is set, display reflows horizontally
		if((layout & RenderContext.LAYOUT_HORIZONTAL) == RenderContext.LAYOUT_HORIZONTAL)
			bHorizontalLayout = true;
		else
			bHorizontalLayout = false;
		// Once the height is used up, horizontal layout opens a new column one device width to the
		// right, single-page layout moves down one device height, and otherwise text keeps flowing
		// down.
		if((layout & RenderContext.LAYOUT_SINGLEPAGE) == RenderContext.LAYOUT_SINGLEPAGE)
			bOnePageWide = true;
		else
			bOnePageWide = false;
		
		reflowBlocks = new Vector<ReflowBlockObj>(50, 25);
		
		transform = new int[6];
		transform[3] = 1;
		transform[0] = 1;
		//Enumerate over all blocks
		en1 = blocks.elements();
		while (en1.hasMoreElements()) {
			bNewBlock = true;
			block = (BlockObj)en1.nextElement();
			
			// Text reads horizontally when its direction is within 45 degrees of 0 in either
			// direction and it is not vertical writing; 30 qualifies, 90 does not.
			if((block.direction > 45 && block.direction < 315) || block.wMode != 0)
				bHorText = false;
			else
				bHorText = true;
			// Vertical writing is flowed only when its direction is exactly 90. Other text blocks
			// get no reflow block, and hasReflowBlock mirrors this test.
			if(block.direction == 90 && block.wMode == 1) {
				bVertText = true;
			} else {
				bVertText = false;
			}
			
			// Text blocks contain only text lines, because makeTextBlockObjs adds nothing else, so
			// the cast below holds.
			if((block.type == BlockObj.BLOCKTYPETEXT  &&  (bHorText || bVertText))) {
				oldTextObj = null;
				spaceSize = 0;
				origFontSize = 0;
				fontSize = 0;
				fontObj = null;
				reflowWordInfo = null;
				savedReflowWordInfo = null;
				
				// One entry per word to be placed; a hyphenated word and its continuation share
				// one entry.
				Vector<ReflowWordInfo> reflowInfoTable = new Vector<ReflowWordInfo>(20);
				
				en2 = block.objs.elements();
				while (en2.hasMoreElements()) {
					obj = en2.nextElement();
					textLine = (TextLineObj)obj;
					bLineEndsWithHyphen = false;
					word = textLine.firstWord;
					while (word != null) {
						// Used for the trailing-hyphen test below.
						if(word.nextWord == null)
							bLastWordInLine = true;
						else
							bLastWordInLine = false;
						numChars = numCJKChars = 0;

						// Start a new WordInfo unless continuing a hyphenated word
						if (reflowWordInfo == null) {
							reflowWordInfo = new ReflowWordInfo();
							reflowInfoTable.addElement(reflowWordInfo);
							// The initial font size is the one from the last measured char, and
							// each font change later raises it.
							reflowWordInfo.maxFontSize = fontSize;
							reflowWordInfo.spaceSize = 0;
						}
						charObj = word.firstChar;
						while (charObj != null) {
							// A '-' ending the last word of a line, and not alone on the line, is
							// marked with 0x40 and not measured. The next line's first word then
							// continues in the same entry, so "reflow-" and "ing" become one word.
							// Hindi pages skip this.
							if (charObj.nextChar == null  &&
									charObj.unicodeValue == '-'  &&
									bLastWordInLine  &&
									(charObj.prevChar != null  || word.prevWord != null)  &&
									!bPageHasHindiChars) {
								// Read-mode selection, hit testing and hyphen checks skip chars
								// with this bit, because they are not drawn.
								charObj.flags |= 0x40;
								bLineEndsWithHyphen = true;
							} else {
								reflowCharInfo = new ReflowCharInfo();
								reflowWordInfo.characters.addElement(reflowCharInfo);
								reflowCharInfo.character = charObj;
								
								if(charObj.unicodeValue >= CJK_MIN && charObj.unicodeValue <= CJK_MAX)
									numCJKChars++;
								// Font work is redone only when the source font object changes;
								// consecutive chars in one font reuse the results.
								if(oldTextObj == null || charObj.textObj.fontObj != oldTextObj.fontObj) {
									newTextObj = charObj.textObj;
									gfxFont = newTextObj.fontObj.gfxFont;
									bIsType3 = (gfxFont.getType() == GfxFont.fontType3);
									// Fonts without a glyph table, other than Type3, keep the
									// default space size.
									if(gfxFont.charToGlyphTable == null && !bIsType3)
										bUseGlyphs = false;
									else
										bUseGlyphs = true;
									
									// The font size is scaled to the device and capped at half the
									// density. Size 12 at 72 user dpi and 160 device dpi gives 26;
									// with a density of 40 it is capped at 20.
									origFontSize = Math.max(newTextObj.fontObj.fontSize * devRes/userRes, 1);
									fontSize = Math.min(origFontSize, density / 2);
									
									textColor = charObj.textObj.getColor();
									fontColorMask = 0x00FFFFFF;
									reflowTextColor = textColor & fontColorMask;
									// White text that would sit on white, or on no background at
									// all, is drawn in opaque black so it stays visible.
									if(reflowTextColor == 0x00FFFFFF &&
											(bNoBackgrounds || (block.backgroundColor & fontColorMask) == 0x00FFFFFF))
										reflowTextColor = 0xFF000000;
									
									// The substitute font keeps the original horizontal and
									// vertical scale. A negative Type3 vertical scale is kept as a
									// flip.
									int xScale = newTextObj.fontObj.baseTransform[0];
									int yScale = newTextObj.fontObj.baseTransform[3];
									int yInvert = 1;
									if (bIsType3 && yScale < 0) {
										yInvert = -1;
										yScale = -yScale;
									}
									// fall back to an unrotated scale if the transform is skewed or not positive
									if (xScale > 0 && yScale > 0) {
										// A skew entry larger than the matching scale resets both
										// scales to 100.
										if ((newTextObj.fontObj.baseTransform[1] != 0 || newTextObj.fontObj.baseTransform[2] != 0) &&
											(Math.abs(newTextObj.fontObj.baseTransform[1]) > yScale || Math.abs(newTextObj.fontObj.baseTransform[2]) > xScale))
											xScale = yScale = 100;
									} else
										xScale = yScale = 100;
									
									// Font objects are looked up by a hash of their parameters in
									// the renderer's cache, so words in the same style share one
									// FontObj.
									int hashCode = FontObj.makeHashCode(fontSize, reflowTextColor, true, false,
										0,  0f,xScale, 0, 0, yInvert * yScale, 0, gfxFont);
									fontObj = pdfRender.fontObjCacheGet(hashCode);
									if(fontObj == null) {
										fontObj = new FontObj(fontSize, reflowTextColor, true, false, 0, 0f,
											xScale, 0, 0, yInvert * yScale, 0, gfxFont, hashCode);
										pdfRender.fontObjCachePut(hashCode, fontObj);
									}
									
									// Default word gap, a third of the font size.
									spaceSize = fontSize/3;
									
									if(fontSize > reflowWordInfo.maxFontSize) {
										reflowWordInfo.maxFontSize = fontSize;
									}
									oldTextObj = newTextObj;
								}
								reflowCharInfo.fontObj = fontObj;
								reflowCharInfo.fontSize = fontSize;
								
								// Only horizontal and vertical text reaches this point, so the
								// width always comes from the x extent; the other branches are not
								// reached here.
								if (bHorText || bVertText)
									reflowCharInfo.width = charObj.xEnd - charObj.xBegin;
								else if(block.direction < 135 || block.direction > 225)
									reflowCharInfo.width = charObj.yEnd - charObj.yBegin;
								else
									reflowCharInfo.width = charObj.xEnd - charObj.xBegin;
	
								// Converts to device units, then shrinks by the cap ratio. A
								// 20-unit char at 72 to 160 dpi gives 44 with no cap; capped from
								// 26 to 20 it gives 20*160*20/(72*26) = 34.
								reflowCharInfo.width = reflowCharInfo.width * devRes * fontSize / 
										(userRes * origFontSize);

								reflowWordInfo.width += reflowCharInfo.width;
							}
							charObj = charObj.nextChar;
						}

						// The word gap is the measured gap to the next word, or to the previous
						// one for a line's last word. It is scaled like widths. A gap wider than
						// the font becomes exactly one font size, and a negative gap becomes a
						// third of it. A one-word line uses half the font size before scaling.
						if(bUseGlyphs) {
							if(word.nextWord != null) {
								if (bHorText)
									spaceSize = word.nextWord.xBegin - word.xEnd;
								else if (bVertText)
									spaceSize = word.nextWord.yBegin - word.yEnd;
								else {
									if (block.direction < 135 || block.direction > 225) {
										if (word.nextWord.yBegin < word.yEnd)
											spaceSize = word.yBegin - word.nextWord.yEnd;
										else
											spaceSize = word.nextWord.yBegin - word.yEnd;
									} else
										spaceSize = word.xBegin - word.nextWord.xEnd;
								}
							} else if(word.prevWord != null) {
								if (bHorText)
									spaceSize = word.xBegin - word.prevWord.xEnd;
								else if (bVertText)
									spaceSize = word.yBegin - word.prevWord.yEnd;
								else {
									if (block.direction < 135 || block.direction > 225) {
										if (word.yBegin < word.prevWord.yEnd)
											spaceSize = word.prevWord.yBegin - word.yEnd;
										else
											spaceSize = word.yBegin - word.prevWord.yEnd;
									} else
										spaceSize = word.prevWord.xBegin - word.xEnd;
								}
							}
							else
								spaceSize = fontSize/2;
							spaceSize = spaceSize * devRes * fontSize / (userRes * origFontSize);
							if(spaceSize > fontSize)
								spaceSize = fontSize; //paragraph break
							else if(spaceSize < 0)
								spaceSize = fontSize/3;
						}
						
						reflowWordInfo.spaceSize = spaceSize;
						reflowWordInfo.numCJKChars = numCJKChars;
						
						// set up next word
						word = word.nextWord;
						
						// hyphenation for next word
						if (word != null  ||  !bLineEndsWithHyphen) {
							// The entry is kept open only when this was the line's last word and
							// the line ended in a hyphen, so the next line's first word joins it.
							reflowWordInfo = null;
						}
					}
				}
				
				// flush stale text objects from the measuring pass
				newTextObj = null;
				// Resetting these makes the first char of the layout pass open a new text object.
				fontObj = null;
				// set to white background color
				if (bNoBackgrounds)
					reflowBackgroundColor = 0xffffffff;		//white
				else
					reflowBackgroundColor = block.backgroundColor;
				// With backgrounds disabled the block is drawn on white; otherwise it keeps the
				// colour findBlockBackgrounds chose.
				reflowBlock =  new ReflowBlockObj(reflowBackgroundColor, block.type);
				reflowTextLine = null;
				bUnderlined = false;
				underlineStart = 0;	//dummy
					
				// A saved remainder of a split word is placed before the next entry is taken, and
				// the loop also runs while one is pending.
				for(i = 0, savedReflowWordInfo =null, numWords = reflowInfoTable.size();
								i < numWords  ||  savedReflowWordInfo != null;) {
					if (savedReflowWordInfo != null) {
						reflowWordInfo = savedReflowWordInfo;
						savedReflowWordInfo = null;
					} else
						reflowWordInfo = reflowInfoTable.elementAt(i++);
					// The line height step uses the word's largest font size.
					fontSize = reflowWordInfo.maxFontSize;
					spaceSize = reflowWordInfo.spaceSize;
					bNewReflowTextLine = false;
					
					// The first word of a block always opens a new line.
					if (bNewBlock) {
						bNewReflowTextLine = true;
					}
					// The word does not fit in what is left of the current line. The first test
					// covers a new block, where the current line is about to be replaced.
					if ((bNewBlock && reflowWordInfo.width > marginedWidth) ||
							reflowWordInfo.width > marginedWidth - (outCurX - outMarginX)) {
						bNewReflowTextLine = true;
						boolean bSplitWord = false;
						// Only a word wider than a whole line is split; any shorter word simply
						// moves to the next line.
						if(reflowWordInfo.width > marginedWidth) {
							// If the word is too long for one line, split it into 'normal' and 'rest of' parts.
							// calculate the number of chars that fit in the line.
							bSplitWord = true;
						}
						// A CJK word whose first char still fits stays on the current line and is
						// split there instead of moving down.
						if (!bNewBlock  &&  reflowWordInfo.numCJKChars > 0) {
							// For CJK text, split the word on the current line
							// if its first character still fits.
							reflowCharInfo = reflowWordInfo.characters.elementAt(0);
							if (reflowCharInfo.width < marginedWidth - (outCurX - outMarginX)) {
								bSplitWord = true;
								bNewReflowTextLine = false;
							}
						}
						if (bSplitWord) {
							int charCount = 0;
							int CJKCharCount = 0;
							int lastCJKCharIndex = -1;
							int prefixWidth = 0;
							int totalChars = reflowWordInfo.characters.size();
							// When the current line continues, the text already on it counts
							// toward the limit.
							if (!bNewReflowTextLine)
								prefixWidth = outCurX - outMarginX;
							for (; charCount < totalChars; charCount++) {
								reflowCharInfo = reflowWordInfo.characters.elementAt(charCount);
								// The first char is always taken, so even a single too-wide char
								// makes progress. With 300 left and chars of 60, five fit and the
								// sixth breaks.
								if (reflowCharInfo.width + prefixWidth > marginedWidth && charCount > 0)
									break;
								// Values at or above CJK_MIN count as CJK here.
								if (reflowCharInfo.character.unicodeValue >= CJK_MIN) {
									CJKCharCount++;
									lastCJKCharIndex = charCount;
								}
								prefixWidth += reflowCharInfo.width;
							}
							
							// If non-CJK chars follow the last CJK char that fits, the break moves
							// back to just after that CJK char. A '.' right after it stays on the
							// first part. With chars fitting up to index 7 and the last CJK char
							// at 4, the first part is 0..4.
							if (lastCJKCharIndex < charCount - 1 &&
									charCount < totalChars &&
									lastCJKCharIndex > 0) {
								charCount = lastCJKCharIndex + 1;
								reflowCharInfo = reflowWordInfo.characters.elementAt(
										lastCJKCharIndex + 1);
								if(reflowCharInfo.character.unicodeValue == '.')
									charCount++;
							}
							
							// Create a new WordInfo object for unplaced characters,
							// saved until next loop around
							savedReflowWordInfo = new ReflowWordInfo();
							// The remainder takes the unplaced chars, their summed width, the
							// word's font and space size, and the CJK count minus those placed.
							// The original entry is cut back to the placed chars.
							savedReflowWordInfo.characters = new Vector<ReflowCharInfo>(totalChars - charCount);
							savedReflowWordInfo.maxFontSize = reflowWordInfo.maxFontSize;
							savedReflowWordInfo.spaceSize = reflowWordInfo.spaceSize;
							savedReflowWordInfo.width = 0;
							savedReflowWordInfo.numCJKChars = reflowWordInfo.numCJKChars - CJKCharCount;
							for (int temp = charCount;  temp < totalChars;  temp++) {
								reflowCharInfo = reflowWordInfo.characters.elementAt(temp);
								savedReflowWordInfo.characters.addElement(reflowCharInfo);
								savedReflowWordInfo.width += reflowCharInfo.width;
							}
							reflowWordInfo.characters.setSize(charCount);
						}
					}
					
					if (bNewReflowTextLine) {
						// Finish text for previous text line
						if (newTextObj != null) {
							// Before a new line starts, the pending text object is finished at the
							// pen and added to the line. An open underline is closed at the pen,
							// and the next line's part of it starts at the left margin.
							newTextObj.finish(outCurX, outCurY);
							if (reflowTextLine == null)
								reflowTextLine = new ReflowTextLineObj();
							reflowTextLine.AddTextObj(newTextObj);
							if (bUnderlined) {
								reflowTextLine.AddUnderline(underlineStart, outCurX, baseline);
								underlineStart = outMarginX;
							}
							reflowBlock.AddReflowTextLine(reflowTextLine);
							reflowTextLine = null;
							newTextObj = null;
						}
						
						if (bNewBlock) {
							// add spacing between blocks, but not at top of page or column
							if (outCurY != outMarginY) {
								// Blocks are separated by blockSpacing, except at the top of a
								// column or page.
								outCurY += blockSpacing;
							}
							bNewBlock = false;
						}
						
						// advance outCurY to next line, adjusting for font size
						outCurY += 135 * fontSize / 100;
						// The pen moves down 135 percent of the font size (26 gives 35). If that
						// passes the bottom, the line moves to the next column or page, when one
						// of those layouts is set.
						if (outCurY > marginedHeight + outMarginY) {
							if (bHorizontalLayout) {
								outMarginX += devWidth;
								outCurY = outMarginY + (135 * fontSize / 100);
							} else if(bOnePageWide) {
								outMarginY += devHeight;
								outCurY = outMarginY + (135 * fontSize / 100);
							}
						}
						// The baseline sits a quarter of the font size above the line's bottom.
						baseline = outCurY - fontSize / 4;
						outCurX = outMarginX;
					}

					// output the characters of the word
					numChars = reflowWordInfo.characters.size();
					// Each char is placed, and a new text object opens whenever the font changes.
					for (j = 0; j < numChars; j++) {
						reflowCharInfo = reflowWordInfo.characters.elementAt(j);
						charObj = reflowCharInfo.character;
						
						if (newTextObj == null  ||  reflowCharInfo.fontObj != fontObj) {
							if (newTextObj != null) {
								newTextObj.finish(outCurX, outCurY);
								if (reflowTextLine == null)
									reflowTextLine = new ReflowTextLineObj();
								reflowTextLine.AddTextObj(newTextObj);
							}
							fontObj = reflowCharInfo.fontObj;
							// The box is provisional and is sized from the line's font; finish
							// supplies the end position.
							bbox = new XYRect(outCurX, outCurY-(fontSize+2), fontSize, (fontSize+4));
							newTextObj = new TextObj(bbox, fontObj);
						}
						
						// A char with bit 1 set starts an underline run at the pen, and a char
						// with bit 0x20 set closes it, as below.
						if (!bUnderlined) {
							if ((charObj.flags&1) != 0) {
								underlineStart = outCurX;
								bUnderlined = true;
							}
						}
						
						// Set the reflowed vertical extent of the character
						charObj.reflowYBegin = baseline - (fontSize*3)/4;
						// Reflowed chars span three quarters of the font size above the baseline
						// and a quarter below.
						charObj.reflowYEnd = baseline + fontSize/4;
						
						bOutput = false;
						bDiacritic = false;
						// Diacritics are drawn over a neighbour instead of advancing the pen. They
						// include U+00B4, U+02B0 to U+0362, and selected vowel signs and marks in
						// U+0901 to U+0963.
						if(charObj.unicodeValue >= 0x00B4) {
							if(charObj.unicodeValue == 0x00B4)
								bDiacritic = true; //Handle European characters with accents
							else if(charObj.unicodeValue >= 0x02B0 && charObj.unicodeValue <= 0x0362)
								bDiacritic = true; //Handle European characters with accents
							else if(charObj.unicodeValue >= 0x0901 && charObj.unicodeValue <= 0x0963) {
								// Handle Indic languages such as Hindi by overlapping vowel marks
								if(charObj.unicodeValue >= 0x0901 && charObj.unicodeValue <= 0x0903)
									bDiacritic = true;
								else if(charObj.unicodeValue == 0x093C)
									// 'nukta'
									bDiacritic = true; 
								else if(charObj.unicodeValue >= 0x0941 && charObj.unicodeValue <= 0x0948)
									bDiacritic = true;
								else if(charObj.unicodeValue == 0x094D)
									bDiacritic = true;
								else if(charObj.unicodeValue >= 0x0951 && charObj.unicodeValue <= 0x0954)
									bDiacritic = true;
								else if(charObj.unicodeValue >= 0x0962 && charObj.unicodeValue <= 0x0963)
									bDiacritic = true;
							}
							if(bDiacritic) {
								if(j < numChars - 1) {
									reflowCharInfo2 = reflowWordInfo.characters.elementAt(j + 1);
									charObj2 = reflowCharInfo2.character;
									// When the next char starts left of the mark in the page, the
									// mark keeps its offset from that char. A mark at 105 with the
									// next char at 100 and the pen at 300 lands at 305.
									if(charObj2.xBegin < charObj.xBegin) {
										newXBegin = charObj.xBegin + outCurX - charObj2.xBegin;
										charObj.reflowXBegin = newXBegin;
										charObj.reflowXEnd = newXBegin + reflowCharInfo.width;
										
										newTextObj.addChar(charObj.unicodeValue, 
												charObj.glyphValue,
												newXBegin,
												baseline);
										
										bOutput = true;
									}
								}
								// Otherwise, on Hindi pages, a mark that overlaps the previous
								// char keeps its offset from that char's end.
								if(!bOutput & bPageHasHindiChars && j > 0) {
									reflowCharInfo2 = reflowWordInfo.characters.elementAt(j - 1);
									charObj2 = reflowCharInfo2.character;
									if(charObj2.xEnd > charObj.xBegin) {
										newXBegin = charObj.xBegin + outCurX - charObj2.xEnd;
										charObj.reflowXBegin = newXBegin;
										charObj.reflowXEnd = newXBegin + reflowCharInfo.width;
										
										newTextObj.addChar(charObj.unicodeValue, 
												charObj.glyphValue,
												newXBegin,
												baseline);
										
										bOutput = true;
									}
								}
							}
						}
						// Ordinary chars, and marks with no neighbour to attach to, sit at the pen
						// and advance it by their width.
						if(!(bOutput)) {
							charObj.reflowXBegin = outCurX;
							charObj.reflowXEnd = outCurX + reflowCharInfo.width;
							newTextObj.addChar(charObj.unicodeValue, 
									charObj.glyphValue,
									outCurX,
									baseline);
							
							outCurX += reflowCharInfo.width;
						}
						
						if ((charObj.flags&0x20) != 0) {
							if (reflowTextLine == null)
								reflowTextLine = new ReflowTextLineObj();
							reflowTextLine.AddUnderline(underlineStart, outCurX, baseline);
							bUnderlined = false;
						}
					}
					// The pen moves on by the word's space size, even at the end of a line.
					outCurX += spaceSize;
				}
				// The last open text object of the block is finished and added, so no text is lost
				// when the block ends mid-line.
				if (newTextObj != null) {
					newTextObj.finish(outCurX, outCurY);
					if (reflowTextLine == null)
						reflowTextLine = new ReflowTextLineObj();
					reflowTextLine.AddTextObj(newTextObj);
					reflowBlock.AddReflowTextLine(reflowTextLine);
				}
				// set bounding box for text block
				block.reflowXBegin = reflowBlock.xBegin;
				block.reflowYBegin = reflowBlock.yBegin;
				block.reflowXEnd = reflowBlock.xEnd;
				block.reflowYEnd = reflowBlock.yEnd;
				reflowBlocks.addElement(reflowBlock);
				
				// The next block starts at the left of the current column.
				outCurX = outMarginX;
			} else if((block.type == BlockObj.BLOCKTYPEGRAPHIC && !bNoGraphics) || block.type == BlockObj.BLOCKTYPETABLE) {
				//If two or more boxes have the same x begin and x end, glue them together
				//by not adding line spacing.
				if(prevBlock != null && prevBlock.type == BlockObj.BLOCKTYPEGRAPHIC &&
						prevBlock.xBegin == block.xBegin && prevBlock.xEnd == block.xEnd &&
						block.yBegin <= prevBlock.yEnd && block.yBegin >= prevBlock.yEnd - 1)
					bNewBlock = false;
				
				oldBlockWidth = block.xEnd - block.xBegin;
				oldBlockHeight = block.yEnd - block.yBegin;

				newBlockWidth = oldBlockWidth;
				newBlockHeight = oldBlockHeight;
				
				// A block larger than the area shrinks by the tighter ratio and keeps its aspect.
				// 2000 by 1000 into 1000 by 1840 has ratios 2.0 against 0.54, so it becomes 1000
				// by 500.
				if ((oldBlockWidth > marginedWidth)  ||  (oldBlockHeight > marginedHeight)) {
					if (((float)oldBlockWidth / marginedWidth) >
							((float)oldBlockHeight / marginedHeight)) {
						// image is relatively too wide
						newBlockWidth = marginedWidth;
						newBlockHeight = (oldBlockHeight * marginedWidth)
								/ oldBlockWidth;
					} else {
						// image is relatively too tall
						newBlockWidth = (oldBlockWidth * marginedHeight)
								/ oldBlockHeight;
						newBlockHeight = marginedHeight;
					}
				}
				
				if (bNewBlock) {
					if (outCurY != outMarginY) {
						// don't add space if top of column
						outCurY += blockSpacing;
					}
				}

				// A picture that would pass the bottom moves to a new column or page when that
				// layout is set; otherwise it overflows downward.
				if (outCurY + newBlockHeight > marginedHeight + outMarginY) {
					if (bHorizontalLayout) {
						outMarginX += devWidth;
						outCurY = outMarginY;
					} else if(bOnePageWide) {
						outMarginY += devHeight;
						outCurY = outMarginY;
					}
				}
				
				reflowBlock = new ReflowBlockObj(block.backgroundColor, block.type);	
				
				// The picture is centred horizontally in the column.
				xOffset = (marginedWidth - newBlockWidth) / 2;
					
				reflowBlock.xBegin = outMarginX;
				reflowBlock.yBegin = outCurY;
				// The reflow box spans the full column width, while the drawn picture is narrower
				// and centred in it.
				reflowBlock.xEnd = outMarginX + marginedWidth;
				reflowBlock.yEnd = reflowBlock.yBegin + newBlockHeight;
				
				// The mapping is reflow = page * scaleNumerator / scaleDenominator + translate,
				// with one width ratio for both axes. A block at x 200 scaled 1000/2000 into a
				// column at 20 gets translateX = -100 + 20 = -80, so page x 200 maps to 20.
				reflowBlock.scaleNumerator = newBlockWidth;
				reflowBlock.scaleDenominator = oldBlockWidth;
				reflowBlock.translateX = -(block.xBegin * newBlockWidth
						/ oldBlockWidth) + (reflowBlock.xBegin + xOffset);
				reflowBlock.translateY = -(block.yBegin * newBlockWidth
						/ oldBlockWidth) + reflowBlock.yBegin;
				
				block.reflowXBegin = reflowBlock.xBegin;
				block.reflowYBegin = reflowBlock.yBegin;
				block.reflowXEnd = reflowBlock.xEnd;
				block.reflowYEnd = reflowBlock.yEnd;
				reflowBlocks.addElement(reflowBlock);
				
				// The reflow block shares the page block's own line, path and image objects rather
				// than copies.
				en2 = block.objs.elements();
				while (en2.hasMoreElements())	{
					obj = en2.nextElement();
					if (obj instanceof TextLineObj) {
						reflowBlock.AddTextLine((TextLineObj)obj);
					}	else	if (obj instanceof PathColl) {
						reflowBlock.AddPathColl((PathColl)obj);
					}	else	if (obj instanceof ImageColl) {
						reflowBlock.AddImageColl((ImageColl)obj);
					}
				}
				// The pen moves below the picture; spacing before the next block is added when
				// that block starts.
				outCurY += newBlockHeight;
			}
			prevBlock = block;
		}
		
		// Returns the total extent: for horizontal layout the right edge of the last column plus
		// margin, otherwise the bottom of the content plus margin.
		if (bHorizontalLayout)
			return outMarginX + marginedWidth + margin;
		return outCurY + margin;
	}
	

	/*************************************************************************
	 *
	 *  makeReflowAnnotationBlocks
	 * 		Given a page number, a pdf resolution and a device resolution to
	 * 		do mapping, build the list of annotation reflow blocks
	 * 		for this page.  Note that makeReflowBlocks() must have been called
	 * 		prior to calling this method.
	 */
	public void makeReflowAnnotationBlocks(int pageNum, int devRes, int userRes) {
		Vector<PdfAnnot> annotObjs;
		PdfAnnot annot;
		Enumeration<PdfAnnot> en;
		XYRect rect;
		Vector<XYRect> userRects;
		Vector<XYRect> rects;
		PageRect pageRect;
		PathColl pathColl;
		Vector pathObjs;
		ReflowBlockObj reflowBlock;
		int minX, maxX, minY, maxY;
		int newXBegin, newYEnd, minYEnd;
		int size;

		// Replaced on every call, so the list always matches the current annotations and reflow
		// layout.
		reflowAnnotBlocks = new Vector<ReflowBlockObj>();
		
		annotObjs = pdfRender.getAnnotList().getAnnotObjs(pageNum, true);

		// Process annotations with rects first, then text annotations
		if (annotObjs.size() > 0) {
			try {
				pdfRender.getPageRotation(pageNum);
			} catch (Exception e) {
			}
			en = annotObjs.elements();
			while (en.hasMoreElements()) {
				annot = en.nextElement();
				// Highlights, underlines and cross-outs follow the reflowed text under their rects. Each rect adds
				// paths to one collection, and the block bounds are the union of the rects. The
				// rects are already reflowed, so the scale is 1 and there is no translation.
				if (annot.getType() == PdfAnnot.HIGHLIGHT) {
				
					pathColl = null;
					minX = Integer.MAX_VALUE;  maxX = Integer.MIN_VALUE;
					minY = Integer.MAX_VALUE;  maxY = Integer.MIN_VALUE;
					userRects = annot.getDevRects();
					// The annotation's page rects are mapped to reflowed text rects, so highlights
					// follow the text wherever it flowed. Rects that cover no text contribute
					// nothing.
					pageRect = getPageRectFromTextRects(userRects, false, true);
					rects = pageRect.rects;
					size = rects.size();
					for (int i = 0;  i < size;  i++) {
						rect = rects.elementAt(i);
						pathObjs = annot.createRenderObjs(rect, i, true);
						// Each reflowed rect adds one set of render objects. The first set starts
						// the collection and the rest are appended to it.
						if (pathColl == null)
							pathColl = new PathColl(pathObjs, false, false, 0);
						else
							pathColl.append(pathObjs);
						minX = Math.min(minX, rect.x);	maxX = Math.max(maxX, rect.x + rect.width);
						minY = Math.min(minY, rect.y);	maxY = Math.max(maxY, rect.y + rect.height);
					}
					// The annotation keeps its reflowed rects for later use.
					annot.setReflowRects(rects);
					reflowBlock =  new ReflowBlockObj(-1, BlockObj.BLOCKTYPEANNOTATION);
					reflowBlock.AddPathColl(pathColl);
					
					reflowBlock.xBegin = minX;
					reflowBlock.yBegin = minY;
					reflowBlock.xEnd = maxX;
					reflowBlock.yEnd = maxY;
					// The paths are built in reflow coordinates already, so the block uses
					// identity scale and no translation.
					reflowBlock.scaleNumerator = 1;
					reflowBlock.scaleDenominator = 1;
					reflowBlock.translateX = 0;
					reflowBlock.translateY = 0;
				
					reflowAnnotBlocks.addElement(reflowBlock);
					
				} else if ((annot.getType() == PdfAnnot.CROSSOUT) ||
						(annot.getType() == PdfAnnot.UNDERLINE)) {
					
					// Cross-outs and underlines are handled exactly like highlights, with their
					// own render objects.
					pathColl = null;
					minX = Integer.MAX_VALUE;  maxX = Integer.MIN_VALUE;
					minY = Integer.MAX_VALUE;  maxY = Integer.MIN_VALUE;
					userRects = annot.getDevRects();
					pageRect = getPageRectFromTextRects(userRects, false, true);
					rects = pageRect.rects;
					size = rects.size();
					for (int i = 0;  i < size;  i++) {
						rect = rects.elementAt(i);
						pathObjs = annot.createRenderObjs(rect, i, true);
						if (pathColl == null)
							pathColl = new PathColl(pathObjs, false, false, 0);
						else
							pathColl.append(pathObjs);
						minX = Math.min(minX, rect.x);	maxX = Math.max(maxX, rect.x + rect.width);
						minY = Math.min(minY, rect.y);	maxY = Math.max(maxY, rect.y + rect.height);
					}
					annot.setReflowRects(rects);
					reflowBlock =  new ReflowBlockObj(-1, BlockObj.BLOCKTYPEANNOTATION);
					reflowBlock.AddPathColl(pathColl);
					
					reflowBlock.xBegin = minX;
					reflowBlock.yBegin = minY;
					reflowBlock.xEnd = maxX;
					reflowBlock.yEnd = maxY;
					reflowBlock.scaleNumerator = 1;
					reflowBlock.scaleDenominator = 1;
					reflowBlock.translateX = 0;
					reflowBlock.translateY = 0;
				
					reflowAnnotBlocks.addElement(reflowBlock);
				
				}
			}
			
			en = annotObjs.elements();
			while (en.hasMoreElements()) {
				annot = en.nextElement();
				// Sticky notes are handled after all others and placed next to the nearest
				// text. If there is no text, nothing is added.
				if (annot.getType() == PdfAnnot.STICKY_NOTE) {
					// Only the note's first rect is used. It is placed beside the nearest text by
					// getRectFromTextAnnotRect, or skipped when the page has no text.
					rect = getRectFromTextAnnotRect(annot.getDevRects().elementAt(0));
					if (rect != null) {
						pathObjs = annot.createRenderObjs(rect, 0, true);
						pathColl = new PathColl(pathObjs, false, false, 0);
						rects = new Vector<XYRect>();
						rects.addElement(rect);
						annot.setReflowRects(rects);
						reflowBlock =  new ReflowBlockObj(-1, BlockObj.BLOCKTYPEANNOTATION);
						reflowBlock.AddPathColl(pathColl);
						
						reflowBlock.xBegin = rect.x;
						reflowBlock.yBegin = rect.y;
						reflowBlock.xEnd = rect.x + rect.width;
						reflowBlock.yEnd = rect.y + rect.height;
						// The icon is drawn scaled from user to device resolution. The translation
						// keeps its left edge at rect.x and its bottom at the larger of rect's
						// bottom and the scaled icon height plus 2.
						reflowBlock.scaleNumerator = devRes;
						reflowBlock.scaleDenominator = userRes;
						// For example, a note at (300, 100), 20 by 24, with 160 over 72: newXBegin
						// 666 gives translateX -366, so x 300 maps back to 300. minYEnd is 53+2 =
						// 55 and newYEnd is 275, so translateY = 124-275 = -151 and the bottom
						// stays at 124.
						newXBegin = reflowBlock.xBegin * devRes / userRes;
						newYEnd = reflowBlock.yEnd * devRes / userRes;
						minYEnd = (reflowBlock.yEnd - reflowBlock.yBegin) * devRes / userRes + 2;
						reflowBlock.translateX = reflowBlock.xBegin - newXBegin;
						reflowBlock.translateY =  Math.max(reflowBlock.yEnd, minYEnd) - newYEnd;
						reflowAnnotBlocks.addElement(reflowBlock);
					}
				}
			}
		}
	}
	
	
	/***********************************************************************
	 *
	 *	findBlockBackgrounds
	 *
	 ***********************************************************************/
	private void findBlockBackgrounds() {
		// For each block, finds the topmost filled path collection and the topmost image
		// collection that cover the block's centre and are large enough. A path fill sets the
		// block's background colour. Either kind then triggers a check that text stays visible
		// against it.
		Enumeration<?> en1, en2, en3;
		BlockObj block;
		PathColl pathColl, backgroundPathColl;
		ImageColl imageColl, backgroundImageColl;
		int blockMiddleX, blockMiddleY;
		int minBackgroundSize;
		TextLineObj textLine;
		int textColor;
		
		en1 = blocks.elements();
		while(en1.hasMoreElements()) {
			block = (BlockObj)en1.nextElement();
			blockMiddleX = (block.xBegin + block.xEnd) / 2;
			blockMiddleY = (block.yBegin + block.yEnd) / 2;
			// A background must have more area than the block width times 30; a 400-wide block
			// needs more than 12000.
			minBackgroundSize = (block.xEnd - block.xBegin) * 30;
			backgroundPathColl = null;
			en2 = pathColls.elements();
			while(en2.hasMoreElements()){
				pathColl = (PathColl)en2.nextElement();
				if(!pathColl.bFilled)
					continue;
				if(pathColl.xBegin > blockMiddleX || pathColl.xEnd < blockMiddleX ||
						pathColl.yBegin > blockMiddleY || pathColl.yEnd < blockMiddleY)
					continue;
				if(pathColl.area <= minBackgroundSize)
					continue;
				if(backgroundPathColl == null)
					backgroundPathColl = pathColl;
				else {
					// A higher layer was drawn later, so it lies on top.
					if(pathColl.layer > backgroundPathColl.layer)
						//pathColl is on top of backgroundPathColl
						backgroundPathColl = pathColl;
				}
			}
			backgroundImageColl = null;
			en3 = imageColls.elements();
			while(en3.hasMoreElements()) {
				imageColl = (ImageColl)en3.nextElement();
				if(imageColl.xBegin > blockMiddleX || imageColl.xEnd < blockMiddleX ||
						imageColl.yBegin > blockMiddleY || imageColl.yEnd < blockMiddleY)
					continue;
				if(imageColl.area <= minBackgroundSize)
					continue;
				if(backgroundImageColl == null)
					backgroundImageColl = imageColl;
				else {
					if(imageColl.layer > backgroundImageColl.layer)
						//imageColl is on top of backgroundImageColl
						backgroundImageColl = imageColl;
				}
			}
			
			// The colour comes from the collection's first path.
			if(backgroundPathColl != null)
				block.backgroundColor =  backgroundPathColl.pathObjs.elementAt(0).color;
			if(backgroundImageColl != null || backgroundPathColl != null) {
				// For text blocks only the first char of the first line is compared with the
				// background. If they match, the background flips to opaque black for white text
				// and to opaque white otherwise.
				if(block.type == BlockObj.BLOCKTYPETEXT) {
					textLine = (TextLineObj)block.objs.elementAt(0);
					textColor = textLine.firstWord.firstChar.textObj.color;
					if(textColor == block.backgroundColor) {
						if(textColor == 0xFFFFFFFF)
							block.backgroundColor = 0xFF000000;
						else
							block.backgroundColor = 0xFFFFFFFF;
					}
				}
			}
		}
	}

	/***********************************************************************
	 *
	 *	findUnderlines
	 *
	 ***********************************************************************/
	private void findUnderlines() {
		// Attaches each horizontal rule to the lines it underlines. The rule is trimmed by 6 at
		// each end, then matched to the first text block that contains it, and within that block
		// to lines whose span covers it and whose area, from 6 above the baseline to 6 below the
		// bottom, holds it.
		Enumeration<?> en1, en2, en3;
		PathColl pathColl;
		BlockObj block;
		int xPathBegin, xPathEnd;
		Object obj;
		TextLineObj textLine;
		
		en1 = pathColls.elements();
		while(en1.hasMoreElements()) {
			pathColl = (PathColl)en1.nextElement();
			if(pathColl.bHorLine) {
				xPathBegin = pathColl.xBegin + 6;
				xPathEnd = pathColl.xEnd - 6;
				en2 = blocks.elements();
				while(en2.hasMoreElements()){
					block = (BlockObj)en2.nextElement();
					if(block.type != BlockObj.BLOCKTYPETEXT)
						continue;
					if(!(xPathBegin >= block.xBegin  &&
							xPathEnd <= block.xEnd  &&
							pathColl.yBegin >= block.yBegin  &&
							pathColl.yEnd <= block.yEnd))
						continue;
					en3 = block.objs.elements();
					while(en3.hasMoreElements()) {
						obj = en3.nextElement();
						textLine = (TextLineObj)obj;
						if(!(xPathBegin >= textLine.xBegin && xPathEnd <= textLine.xEnd
								&& pathColl.yBegin >= textLine.baseline - 6
								&& pathColl.yEnd <= textLine.yEnd + 6))
							continue;
						textLine.AddUnderline(pathColl);
					}
					// A rule is attached within the first containing block only, even if other
					// blocks would also match.
					break;
				}
			}
		}
	}

	/***********************************************************************
	 *
	 *	findGraphics
	 *
	 ***********************************************************************/
	private void findGraphics() {
		// Image collections over 150 units in both width and height become graphic blocks of their
		// own. Smaller images get no block.
		Enumeration<?> en1, en2, en3;
		ImageColl imageColl;
		BlockObj block;
		boolean bAdd;
		Object obj;
		TextLineObj textLine;
		
		en1 = imageColls.elements();
		while(en1.hasMoreElements()) {
			imageColl = (ImageColl)en1.nextElement();
			if(!(imageColl.width > 150 && imageColl.height > 150))
				continue;
			bAdd = true;
			// On pages with hidden text, an image is dropped when it overlaps a text block that
			// has a line whose first char is hidden.
			if(bHasHiddenText) {
				en2 = blocks.elements();
				while(en2.hasMoreElements() && bAdd) {
					block = (BlockObj)en2.nextElement();
					if(block.type != BlockObj.BLOCKTYPETEXT)
						continue;
					if(!(imageColl.xEnd > block.xBegin  &&
							imageColl.xBegin < block.xEnd  &&
							imageColl.yEnd > block.yBegin  &&
							imageColl.yBegin < block.yEnd))
						continue;
					en3 = block.objs.elements();
					while(en3.hasMoreElements()) {
						obj = en3.nextElement();
						textLine = (TextLineObj)obj;
						//find anything visible in text
						//neither fill nor stroke means hidden
						if((textLine.firstWord.firstChar.textObj.fontObj.style & FontObj.FONTOBJ_FILL_STROKE) == 0) {
							bAdd = false;
							break;
						}
					}
				}
			}
			// The block takes the image's layer, so sortBlocks orders it by when it was drawn.
			if(bAdd) {
				block = new BlockObj(imageColl.xBegin, imageColl.yBegin,
						imageColl.xEnd, imageColl.yEnd, imageColl.layer, -1, BlockObj.BLOCKTYPEGRAPHIC, 0, 0);
				addBlock(block);
				block.AddObj(imageColl);
			}
		}
	}

	
	/***********************************************************************
	 *
	 *	sortBlocks
	 *
	 ***********************************************************************/
	private void sortBlocks(PDFObserver pdfObserver) {
		// Orders blocks for reading in three stages. First it sorts by layer. Then it finds up to
		// two column gaps from a histogram and moves blocks left of a gap ahead of blocks to its
		// right. Finally it moves blocks ahead of earlier blocks they sit above and overlap
		// horizontally. Pages with more than 100 blocks, or with mostly vertical text, keep their
		// current order, apart from the layer sort, which only the vertical case skips.
		Enumeration<?> en2;
		BlockObj block1, block2;
		Object obj;
		int maxLoc1, maxLoc2;
		int[] histogram;
		int histCellSize, histSize, maxHistValue, numTextLines;
		int start, end, i, j, count;
		int numberBlocks;
		int numberVertBlocks;
		boolean bDone, vertTextPage;
		
		numberBlocks = blocks.size();
		
		if(numberBlocks <= 100) {
			// pages with mostly vertical text are not sorted
			numberVertBlocks = 0;
			// The count starts at the second block.
			for(i = 1; i < numberBlocks; i++) {
				block1 = blocks.elementAt(i);
				if(block1.wMode == 1)
					numberVertBlocks++;
			}
			if(numberVertBlocks > numberBlocks / 2)
				vertTextPage = true;
			else
				vertTextPage = false;
			
			bDone = vertTextPage;
			count = 0;

			// Bubble sort on layer, stopping after a clean pass or 50 passes, with a cancel check
			// after each pass.
			while(!bDone  &&  count < 50) {
				bDone = true;
				for(i = 0; i < numberBlocks - 1; i++) {
					block1 = blocks.elementAt(i);
					block2 = blocks.elementAt(i + 1);
					if(block2.layer < block1.layer) {
						blocks.setElementAt(block2, i);
						blocks.setElementAt(block1, i + 1);
						bDone = false;
					}
				}
				count++;
				if(pdfObserver != null && pdfObserver.pdfCancelled())
					return;
			}
			
			//make histogram of the space left and right of text blocks to find column gaps
			histCellSize = 30;
			// The histogram uses 30-unit cells across the page width.
			histSize = (pageWidth + histCellSize - 1) / histCellSize;
			histogram = new int[histSize];
			for(i = 0; i < numberBlocks; i++) {
				block1 = blocks.elementAt(i);
				numTextLines = 0;
				if(block1.type == BlockObj.BLOCKTYPETEXT) {
					en2 = block1.objs.elements();
					while(en2.hasMoreElements()) {
						obj = en2.nextElement();
						if(obj instanceof TextLineObj)
							numTextLines++;
					}
				}
				if(numTextLines > 0) {
					// The 150 units left and right of each text block add its line count to their
					// cells. A block from 400 to 900 with 10 lines adds 10 to cells 8..12 and
					// 30..34.
					start = Math.max(block1.xBegin - 150, 0) / histCellSize;
					end = block1.xBegin / histCellSize;
					for(j = start; j < end; j++)
						histogram[j] += numTextLines;
					start = Math.max(block1.xEnd / histCellSize, 0);
					end = Math.min(block1.xEnd + 150, pageWidth) / histCellSize;
					for(j = start; j < end; j++)
						histogram[j] += numTextLines;
				}
			}
			
			//find largest value
			maxHistValue = 10;
			// A peak must exceed 10 lines to count. With no such peak the gap location stays 0,
			// which blocks starting at or after x 0 always satisfy.
			maxLoc1 = 0;
			for(j = 0; j < histSize; j++) {
				if(histogram[j] > maxHistValue) {
					maxHistValue = histogram[j];
					maxLoc1 = j;
				}
			}
			// Clearing 15 cells (450 units) on each side of the first peak keeps the second search
			// from finding the same gap again.
			start = Math.max(maxLoc1 - 15, 0);
			end = Math.min(maxLoc1 + 15, histSize - 1);
			for(j = start; j <= end; j++)
				histogram[j] = 0;
			// Cell indexes are turned back into x positions.
			maxLoc1 *= histCellSize;
			
			maxHistValue = 10;
			maxLoc2 = 0;
			for(j = 0; j < histSize; j++) {
				if(histogram[j] > maxHistValue) {
					maxHistValue = histogram[j];
					maxLoc2 = j;
				}
			}
			maxLoc2 *= histCellSize;
			
			bDone = vertTextPage;
			count = 0;
			// Runs up to 50 passes, with a cancel check after each pass.
			while(!bDone  &&  count < 50) {
				for(i = 1; i < numberBlocks; i++) {
					block1 = blocks.elementAt(i);
					for(j = 0; j < i; j++) {
						block2 = blocks.elementAt(j);
						// A block ending within one cell left of a gap moves ahead of an earlier
						// block that starts at or right of that gap, so the left column is read
						// first.
						if((block1.xEnd - histCellSize <= maxLoc1  &&  block2.xBegin >= maxLoc1)
								|| (block1.xEnd - histCellSize <= maxLoc2  &&  block2.xBegin >= maxLoc2)) {
							blocks.removeElementAt(i);
							blocks.insertElementAt(block1, j);
							bDone = false;
							break;
						}
					}
				}
				count++;
				if(pdfObserver != null && pdfObserver.pdfCancelled())
					return;
			}
			
			bDone = vertTextPage;
			count = 0;
			while(!bDone  &&  count < 50) {
				for(i = 1; i < numberBlocks; i++) {
					block1 = blocks.elementAt(i);
					for(j = 0; j < i; j++) {
						block2 = blocks.elementAt(j);
						// A block that starts higher than an earlier block it overlaps
						// horizontally moves ahead of it, so stacked blocks within a column read
						// top to bottom.
						if(block1.yBegin < block2.yBegin &&
								block1.xBegin < block2.xEnd && block1.xEnd > block2.xBegin) {
							blocks.removeElementAt(i);
							blocks.insertElementAt(block1, j);
							bDone = false;
							break;
						}
					}
				}
				count++;
				if(pdfObserver != null && pdfObserver.pdfCancelled())
					return;
			}
		}
	}

	
	/***********************************************************************
	 *
	 *	findTables
	 *
	 ***********************************************************************/
	private void findTables() {
		// Each vertical rule not yet in a table seeds a box that grows to cover every rule within
		// TABLEPAD of it, until a pass adds nothing. If enough rules span a large enough area, the
		// box becomes a table block that claims the paths and text lines inside it.
		PathColl pathColl;
		Enumeration<?> en1, en2;
		PathColl pathColl2;
		TextLineObj textLine1;
		BlockObj block;
		int numberHorLines, numberVertLines;
		int xMin, yMin, xMax, yMax;
		boolean bDone;
		
		en1 = pathColls.elements();
		while(en1.hasMoreElements()) {
			pathColl = (PathColl)en1.nextElement();
			if(pathColl.bVertLine) {
				// Rules already claimed by an earlier table are not used as seeds, and are not
				// counted below.
				if(pathColl.bInBlock)
					continue;
				xMin = pathColl.xBegin;
				yMin = pathColl.yBegin;
				xMax = pathColl.xEnd;
				yMax = pathColl.yEnd;
				bDone = false;
				numberVertLines = 1;
				numberHorLines = 0;
				
				while(!bDone) {
					bDone = true;
					// The counts restart each pass, so the final counts reflect the rules near the
					// final box.
					numberVertLines = 1;
					numberHorLines = 0;
					en2 = pathColls.elements();
					while(en2.hasMoreElements()) {
						pathColl2 = (PathColl)en2.nextElement();
						if(pathColl2.bInBlock)
							continue;
						if(!(pathColl2.bHorLine || pathColl2.bVertLine))
							continue;
						if(pathColl2 == pathColl)
							continue;
						// A rule touches the box when it comes within TABLEPAD of it on every
						// side.
						if(pathColl2.xBegin > xMax + TABLEPAD  ||
								pathColl2.yBegin > yMax + TABLEPAD ||
								pathColl2.xEnd < xMin - TABLEPAD ||
								pathColl2.yEnd < yMin - TABLEPAD)
							continue;
						
						if(pathColl2.xBegin < xMin) {
							xMin = pathColl2.xBegin;
							bDone = false;
						}
						if(pathColl2.yBegin < yMin) {
							yMin = pathColl2.yBegin;
							bDone = false;
						}
						if(pathColl2.xEnd > xMax) {
							xMax = pathColl2.xEnd;
							bDone = false;
						}
						if(pathColl2.yEnd > yMax) {
							yMax = pathColl2.yEnd;
							bDone = false;
						}
						if(pathColl2.bHorLine)
							numberHorLines++;
						else
							numberVertLines++;
					}
				}
				
				// A table needs at least 2 horizontal and 2 vertical rules with more than 5 in
				// total, and must be wider than 175 and taller than 100. Three horizontal and
				// three vertical rules over a 400 by 200 box qualify.
				if(numberHorLines >= 2 && numberVertLines >= 2 &&
						numberHorLines + numberVertLines > 5 &&
						(xMax - xMin) > 175 && (yMax - yMin) > 100) {
					// The table takes the seed rule's layer for ordering.
					block = new BlockObj(xMin, yMin, xMax, yMax, pathColl.layer, -1,
							BlockObj.BLOCKTYPETABLE, 0, 0);
					addBlock(block);
					// Every unclaimed path collection fully inside the box joins the table,
					// including fills and curves.
					en2 = pathColls.elements();
					while(en2.hasMoreElements()) {
						pathColl2 = (PathColl)en2.nextElement();
						
						if(((pathColl2.xBegin >= xMin  &&
								pathColl2.yBegin >= yMin  &&
								pathColl2.xEnd <= xMax  &&
								pathColl2.yEnd <= yMax)) && !pathColl2.bInBlock) {
							block.AddObj(pathColl2);
							pathColl2.bInBlock = true;
						}
					}
					textLine1 = firstTextLine;
					while (textLine1 != null) {
						// A line joins the table when its baseline lies within the box and its
						// ends lie within TABLEPAD of it. Its paragraph links are cut on both
						// sides, and bInBlock keeps makeTextBlockObjs from putting it in a text
						// block.
						if(textLine1.xBegin >= xMin-TABLEPAD  &&
								textLine1.baseline >= yMin && 
								textLine1.xEnd <= xMax+TABLEPAD &&
								textLine1.baseline <= yMax+TABLEPAD && !textLine1.bInBlock) {
							if(textLine1.aboveTextLine != null) {
								textLine1.aboveTextLine.belowTextLine = null;
								textLine1.aboveTextLine = null;
							}
							if(textLine1.belowTextLine != null) {
								textLine1.belowTextLine.aboveTextLine = null;
								textLine1.belowTextLine = null;
							}
							block.AddObj(textLine1);
							textLine1.bInBlock = true;
						}
						textLine1 = textLine1.nextTextLine;
					}
				}
			}
		}
	}
	
	
	/*************************************************************************
	 *
	 *  makeSearchRects
	 *	Convert the searchStr to a set of 'searchRects'.
	 */
	public Vector<PageRect> makeSearchRects(String searchStr, boolean caseSensitive, boolean wordOnly, boolean readMode) {
		int flags;
		Pattern p;

		Vector<PageRect> searchResults = new Vector<PageRect>();
		
		// The search string is quoted, so characters such as '.' or '*' match only themselves.
		// Case counts only with caseSensitive, and with wordOnly no letter, digit or underscore
		// may touch either end of a match.
		flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
			
		p = Pattern.compile(wordOnly ? "(?<!\\w)" + Pattern.quote(searchStr) + "(?!\\w)" : Pattern.quote(searchStr), flags);
		// Match offsets in the page string line up with the char object array, so they map to
		// chars directly, with the end exclusive. Word gaps are spaces, so phrases match across
		// words; block ends are newlines, so a phrase with a space does not match across blocks.
		Matcher m = p.matcher(getCharValArray());
		while(m.find()) {
			// Each match gives one PageRect with one rect per visual line it spans.
			Vector<XYRect> xyRects = calcSpanRects(getCharObjArray(), m.start(), m.end(), readMode);
			PageRect pageRect = new PageRect(xyRects, PageRect.SEARCH);
			searchResults.add(pageRect);
		}
		
		return(searchResults);
	}


	/*************************************************************************
	 *
	 *  makePageLinks, makeLinkRects
	 *		Create linkRects from PDF links and text-detected links.
	 */
	public static void setLinksEnabled(boolean linksEnabled) {
		bLinksEnabled = linksEnabled;
	}
	

	/**
	 * Rebuilds pageLinks. PDF link annotations come first, then Linkify finds URLs, emails and
	 * phone numbers in the page text. Detected links that overlap a PDF link's chars are dropped.
	 * Unlike makeBlocks, a non-null observer is required here.
	 */
	public void makePageLinks(int pageNum, PDFObserver pdfObserver) {
		if (!bLinksEnabled)
			return;
		if (pdfObserver.pdfCancelled())
			return;
		// A cancel after this point leaves pageLinks holding only what was gathered so far.
		pageLinks = new Vector<PageRect>();
		
		// PDF links
		addPageLinksFromPDF(pageNum, pdfObserver);
		if (pdfObserver.pdfCancelled()) {
			return;
		}
		
		String charArrayValue = getCharValArray();
		
		// Linkify runs on the same string as search, so span offsets are char indexes.
		Spannable sp = Spannable.Factory.getInstance().newSpannable(charArrayValue);
		Linkify.addLinks(sp, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		if (pdfObserver.pdfCancelled()) {
			return;
		}
		URLSpan[] primarys = sp.getSpans(0, sp.length(), URLSpan.class);
		int count = primarys.length;
		if (count > 0) {
			Vector<PageRect> linkifyLinks = new Vector<PageRect>();
			for (int i = 0;  i < count;  i++) {
				int start = sp.getSpanStart(primarys[i]);
				int end = sp.getSpanEnd(primarys[i]);
				
				// Page-coordinate rects are stored here; read-mode rects are recomputed in
				// makeLinkRects from the char range.
				Vector<XYRect> rects = calcSpanRects(getCharObjArray(), start, end, false);
				if (rects == null)
					continue;
				
				// Phone links must also pass validPhoneNumber, which requires one rect, 7 to 15
				// digits and no wide gaps.
				if (primarys[i].getURL().startsWith("tel") && !validPhoneNumber(rects, start, end))
					continue;
				PageRect pageRect = new PageRect(rects, primarys[i].getURL(), PageRect.URL,
						start, end);
				linkifyLinks.add(pageRect);
			}
			//If list of links from pdf file overlap list of text detected links, discard linkify links
			filterLinks(pageLinks, linkifyLinks);
			// Detected links follow the PDF links in the list.
			pageLinks.addAll(linkifyLinks);

		}
	} 
	
	//convert the page links into rects for page mode or read mode
	public Vector<PageRect> makeLinkRects(int pageNum, boolean readMode) {
		// Converts pageLinks for display. Page mode copies each link's stored rects. Read mode
		// recomputes rects from the char range in reflow coordinates, and maps links without text
		// through a nearby graphic block. Any exception ends the conversion and keeps what was
		// built. Pages that are not in focus get null.
		Enumeration<PageRect> en;
		Enumeration<BlockObj> en2;
		PageRect pageRect1, pageRect2;
		Vector<XYRect> rects;
		Vector<PageRect> linkResults = null;
		int blockNumber;
		ReflowBlockObj reflowBlock;
		BlockObj block;
		XYRect xyRect, newRect;

		if (pageLinks != null) {
			try {
				// The new PageRects carry char range 0 to -1; only their rects and targets matter
				// from here on.
				if(!readMode) {
					linkResults = new Vector<PageRect>();
					en = pageLinks.elements();
					while(en.hasMoreElements()) {
						pageRect1 = en.nextElement();
						if(pageRect1.type == PageRect.URL) {
							pageRect2 = new PageRect(pageRect1.rects, pageRect1.str, PageRect.URL, 0, -1);
							linkResults.add(pageRect2);
						} else if(pageRect1.type == PageRect.GOTO) {
							pageRect2 = new PageRect(pageRect1.rects, pageRect1.link, PageRect.GOTO, 0, -1);
							linkResults.add(pageRect2);
						}
					}
				} else {
					linkResults = new Vector<PageRect>();
					en = pageLinks.elements();
					while(en.hasMoreElements()) {
						pageRect1 = en.nextElement();
						// Links that cover text follow that text into the reflowed layout.
						if (pageRect1.charEnd > pageRect1.charStart) {
							rects = calcSpanRects(getCharObjArray(), pageRect1.charStart, pageRect1.charEnd, true);
							if (rects != null) {
								if(pageRect1.type == PageRect.URL) {
									pageRect2 = new PageRect(rects, pageRect1.str, PageRect.URL, 0, -1);
									linkResults.add(pageRect2);
								} else if(pageRect1.type == PageRect.GOTO) {
									pageRect2 = new PageRect(rects, pageRect1.link, PageRect.GOTO, 0, -1);
									linkResults.add(pageRect2);
								}
							}
						} else {
							// A link with no text range, such as a PDF link over a picture, uses
							// its stored page rect.
							xyRect = pageRect1.rects.firstElement();
							blockNumber = 0;
							//link without text, map it through an image block
							en2 = blocks.elements();
							// The link rect must lie within a graphic block grown by 50 on every
							// side. A link may match several blocks and then yields one rect for
							// each.
							while(en2.hasMoreElements()) {
								block = en2.nextElement();
								if(block.type == BlockObj.BLOCKTYPEGRAPHIC  &&
										block.xBegin-50 < xyRect.x && block.xEnd+50 > xyRect.x+xyRect.width &&
										block.yBegin-50 < xyRect.y && block.yEnd+50 > xyRect.y+xyRect.height) {
									// blockNumber counts the earlier blocks that produced a
									// reflow block and is used as the index into reflowBlocks.
									reflowBlock = reflowBlocks.elementAt(blockNumber);
									// Applies the block's reflow transform: a page rect at x 200,
									// width 100, scaled 1000/2000 with translateX -80 becomes x
									// 20, width 50.
									int reflowXBegin = xyRect.x * reflowBlock.scaleNumerator / reflowBlock.scaleDenominator
										+ reflowBlock.translateX;
									int reflowYBegin = xyRect.y * reflowBlock.scaleNumerator / reflowBlock.scaleDenominator
										+ reflowBlock.translateY;
									int reflowWidth = xyRect.width * reflowBlock.scaleNumerator / reflowBlock.scaleDenominator;
									int reflowHeight = xyRect.height * reflowBlock.scaleNumerator / reflowBlock.scaleDenominator;
									newRect = new XYRect(reflowXBegin, reflowYBegin, reflowWidth, reflowHeight);
									rects = new Vector<XYRect>();
									rects.add(newRect);
									
								    if (pageRect1.type == PageRect.URL) {
								    	pageRect2 = new PageRect(rects, pageRect1.str, PageRect.URL, 0, -1);
										linkResults.add(pageRect2);
									} else if (pageRect1.type == PageRect.GOTO) {
										pageRect2 = new PageRect(rects, pageRect1.link, PageRect.GOTO, 0, -1);
										linkResults.add(pageRect2);
									}
								}
								// The index into reflowBlocks moves on only for blocks that
								// received a reflow block, keeping the two lists aligned.
								if (hasReflowBlock(block))
									blockNumber++;
							}
						}
					}
				}
			} catch(Exception e) {
			}
		}
		
		// Links are returned only for the page the renderer has in focus.
		if (!pdfRender.isFocusPage(pageNum))
			linkResults = null;
		
		return linkResults;
	}

	// True if makeReflowBlocks adds a reflow block for this block.
	private boolean hasReflowBlock(BlockObj block) {
		// Uses the same direction and writing-mode tests as makeReflowBlocks. Text blocks it skips
		// have no reflow block, and the rule for graphic blocks depends on bNoGraphics.
		if (block.type == BlockObj.BLOCKTYPETEXT)
			return !((block.direction > 45 && block.direction < 315) || block.wMode != 0)
					|| (block.direction == 90 && block.wMode == 1);
		return (block.type == BlockObj.BLOCKTYPEGRAPHIC && !bNoGraphics) || block.type == BlockObj.BLOCKTYPETABLE;
	}




	/*************************************************************************
	 *
	 *  findReflowPoint - use findTextPos to find the text under the touch, then
	 *		use calcSpanRects to convert the text found into a point.
	 *
	 ************************************************************************/
	public XYPoint findReflowPoint(int x, int y) {

		// Maps a page point to the reflowed position of the char findTextPos picks there. It
		// returns (0, 0) when no char is found. makeReflowBlocks must have run first.
		Vector<CharObj> chrObjArray;
		Vector<XYRect> rects;
		XYRect rect;
		XYPoint point;
		ObjRange objRange;

		chrObjArray = getCharObjArray();
		
		// Building the char array first ensures every CharObj.index is set before findTextPos
		// reads it.
		objRange = findTextPos(x, y);

		if(objRange != null) {
			// The range holds one char, so the first rect is that char's reflowed box.
			rects = calcSpanRects(chrObjArray, objRange.start, objRange.end, true);
			rect = rects.elementAt(0);
			
			point = new  XYPoint(rect.x, rect.y);
		} else
			point = new XYPoint(0, 0);
		
		return(point);
	}

	
	/*************************************************************************
	 *
	 *  findScrollOffset
	 *		Converts an object range into the x/y scroll offset at which to
	 *		start the displaying.
	 */
	public XYPoint findScrollOffset(ObjRange range, boolean readMode) {
		
		// converts an object range to an x and y value representing the
		// start of the range
		XYRect rect = calcSpanRects(getCharObjArray(), range.start, range.end, readMode).elementAt(0);
		
		// The range must cover at least one char; otherwise there is no first rect to read.
		return new XYPoint(rect.x, rect.y);
	}

	/*************************************************************************
	 *
	 *  makeCharValArray
	 *		Used by search and makePageLinks.
	 */
	public String makeCharValArray() {
		BlockObj block;
		TextLineObj textLine;
		WordObj wordObj;
		CharObj charObj;
		StringBuffer chars;
		Enumeration<?> en1, en2;
		Object obj;
		char ch;
		
		// Each char appears once and each word is followed by one space. The last space of each
		// block becomes a newline. A block with the words "Hi" and "there" yields "Hi there\n",
		// and the string has one entry per running index.
		chars = new StringBuffer(100);
		en1 = blocks.elements();
		while (en1.hasMoreElements()) {
			block = (BlockObj)en1.nextElement();
			en2 = block.objs.elements();
			while (en2.hasMoreElements()) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					wordObj = textLine.firstWord;
					while (wordObj != null) {
						charObj = wordObj.firstChar;
						while (charObj != null) {
							ch = charObj.unicodeValue;
							// Hyphens marked for reflow stay in the text, so search and link
							// offsets never shift.
							chars.append(ch);
							charObj = charObj.nextChar;
						}
						//append space in all cases
						wordObj = wordObj.nextWord;
						chars.append(' ');
					}
				}
			}
			// A block with no text reuses the newline already at the end.
			if (chars.length() > 0) {
				// replace last space with newline
				chars.setCharAt(chars.length()-1, '\n');
			}
		}

		return(chars.toString());
	}
	
	/*************************************************************************
	 *
	 *  makeCharObjArray
	 *
	 ************************************************************************/
	public Vector<CharObj> makeCharObjArray() {
		BlockObj block;
		TextLineObj textLine;
		WordObj wordObj;
		CharObj charObj;
		Vector<CharObj> charObjs;
		Enumeration<?> en1, en2;
		Object obj;
		int index;
		
		// Parallel to makeCharValArray: same walk, with a null where the string has a word
		// separator.
		charObjs = new Vector<CharObj>(100, 100);
		index = 0;
		en1 = blocks.elements();
		while (en1.hasMoreElements()) {
			block = (BlockObj)en1.nextElement();
			en2 = block.objs.elements();
			while (en2.hasMoreElements()) {
				obj = en2.nextElement();
				if (obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					wordObj = textLine.firstWord;
					while (wordObj != null) {
						charObj = wordObj.firstChar;
						while (charObj != null) {
							// Writes the running index into each char, so ranges found later map
							// back to positions here.
							charObj.index = index;
							index++;
							charObjs.addElement(charObj);
							charObj = charObj.nextChar;
						}
						//append space in all cases
						charObjs.addElement(null);
						// The gap counts as one index, matching the separator in the page string.
						index++;
						wordObj = wordObj.nextWord;
					}
				}
			}
		}
		
		return charObjs;
	}
	

	/*************************************************************************
	 *
	 *  calcSpanRects
	 *		For a given charObjArray and start/end values, return
	 *		the calculated rects.
	 */
	public Vector<XYRect> calcSpanRects(Vector<CharObj> charObjs, int xStart, int xEnd, boolean reflowCoords) {
		// Splits the index range [xStart, xEnd) into one rect per visual line, reaching from the
		// first char's top-left to the last char's bottom-right. Null entries from word gaps are
		// skipped and never start or end a rect.
		Vector<XYRect> rects;
		int pos;
		CharObj startCharObj, endCharObj, charObj;
		boolean rangeBreak;
		XYRect rect;
		int xPosMid;
		
		rects = new Vector<XYRect>();
		pos = xStart;
		// Each outer pass starts at the first non-null entry and extends a run until a break.
		while (pos<xEnd) {
			startCharObj = charObjs.elementAt(pos);
			// Leading gaps are skipped to find the run's first char.
			while (startCharObj==null && pos<xEnd) {
				pos++;
				startCharObj = charObjs.elementAt(pos);
			}

			// extend the range while the following chars stay on the same line
			endCharObj = startCharObj;
			rangeBreak = false;
			while (!rangeBreak) 	{
				pos++;
				if (pos<xEnd) {
					charObj = charObjs.elementAt(pos);
					if (charObj!=null) {
						// In reflowed text a line break shows as the next char starting left of,
						// or above, the last one.
						if (reflowCoords) {
							if (charObj.reflowXBegin < endCharObj.reflowXBegin) {
								rangeBreak = true;
								continue;
							} else if (charObj.reflowYBegin < endCharObj.reflowYBegin) {
								rangeBreak = true;
								continue;
							}
						} else {
							// In page coordinates a char entirely above or below the last char
							// breaks the run. A char ending left of the last one breaks it only
							// when its middle lies below the last char's bottom, so a
							// right-to-left step on the same line does not break.
							if (charObj.yEnd < endCharObj.yBegin) {
								// char lies entirely above the last char
								rangeBreak = true;
							} else if (charObj.yBegin > endCharObj.yEnd) {
								// char lies entirely below the last char
								rangeBreak = true;
							} else if (charObj.xEnd < endCharObj.xBegin) {
								// check to see if it wraps before the previous char
								xPosMid = (charObj.yBegin+charObj.yEnd)/2;
								if (xPosMid > endCharObj.yEnd)
									rangeBreak = true;
							}
						}
						if (!rangeBreak)
							endCharObj = charObj;
					}
				}	else {
					rangeBreak = true;
				}
			}
			// Each run gives one rect; a range of only gaps gives none.
			if (startCharObj != null  &&  endCharObj != null) {
				if (reflowCoords) {
					rect = new XYRect(startCharObj.reflowXBegin, startCharObj.reflowYBegin,
							endCharObj.reflowXEnd-startCharObj.reflowXBegin,
							endCharObj.reflowYEnd-startCharObj.reflowYBegin);
				} else {
					rect = new XYRect(startCharObj.xBegin,  startCharObj.yBegin,
							endCharObj.xEnd-startCharObj.xBegin,  endCharObj.yEnd-startCharObj.yBegin);
				}
				rects.addElement(rect);
			}
		}
		return rects;
	}



	/* validPhoneNumber
	 *		Examine a link that begins with 'tel' to ensure the characters
	 *		are consecutive.
	 */
	private boolean validPhoneNumber(Vector<XYRect> spanRects, int start, int end) {
		
		// A phone link is accepted only when its chars form one rect, it holds 7 to 15 digits, and
		// no two chars are more than twice the average char width apart.
		int numDigits = 0;
		char ch;
		String chrValueArray;
		Vector<CharObj> chrObjArray;
		CharObj prevCharObj, charObj;
		int charWidths = 0;
		int largeSpaceThreshold;
		
		// A number wrapped over two lines is rejected.
		if (spanRects.size() > 1)
			return false;
		chrValueArray = getCharValArray();
		chrObjArray = getCharObjArray();
		
		for (int j = start;  j < end;  j++) {
			ch = chrValueArray.charAt(j);
			if (ch >= '0'  &&  ch <= '9')
				numDigits++;
			charObj = chrObjArray.elementAt(j);
			if (charObj != null)
				charWidths += charObj.xEnd - charObj.xBegin;
		}
		// "555-0100" has 7 digits and passes this test; "12-34" fails it.
		if (numDigits < 7  ||  numDigits > 15)
			return false;
		// The average uses end-start+1 positions. A total width of 200 over a 10-char span gives
		// 200/11*2 = 36.
		largeSpaceThreshold = charWidths / (end - start + 1) * 2;
		prevCharObj = chrObjArray.elementAt(start);
		// Gap entries are skipped, and each char is compared with the previous real char.
		for (int j = start + 1;  j < end; j++) {
			charObj = chrObjArray.elementAt(j);
			if (charObj != null) {
				if (charObj.xBegin - prevCharObj.xEnd > largeSpaceThreshold)
					return false;
				prevCharObj = charObj;
			}
		}
		return true;
	}

		
	/**
	 * Decides from the line's first word alone whether the line starts a list item. It accepts
	 * bullet-like first chars and markers such as "1.", "12.", "a.", "iv.", "(a)", "3)" and
	 * "[12]".
	 */
	public boolean IsBulleted(TextLineObj textLine) {
		WordObj wordObj;
		CharObj charObj;
		int offset, rightParenOffset, rightBracketOffset;
		char firstUnicodeValue;
		boolean bBulleted, bLowerRoman, bUpperRoman, bLowerAlpha, bUpperAlpha, bNumeric;
		boolean bBracketed, bParenthesized, bLastCharIsPeriod, bLastCharIsAnyParen;
		int numberChars;
		int startOffset, endOffset;
		
		bBulleted = bBracketed = bParenthesized = bLastCharIsPeriod = bLastCharIsAnyParen = false;
		wordObj = textLine.firstWord;
		charObj = wordObj.firstChar;
		numberChars = 0;
		firstUnicodeValue = charObj.unicodeValue;
		// Counts the chars of the first word.
		while(charObj.nextChar != null) {
			numberChars++;
			charObj = charObj.nextChar;
		}
		numberChars++;
		rightBracketOffset = rightParenOffset = -1;
		offset = 0;
		charObj = wordObj.firstChar;
		// Notes the first closing parenthesis and the first closing bracket in the word.
		while (charObj != null) {
			//Searching for ) or ]
			if (charObj.unicodeValue == 0x29  &&  rightParenOffset == -1) {
				rightParenOffset = offset;
			} else if (charObj.unicodeValue == 0x5D  &&  rightBracketOffset == -1) {
				rightBracketOffset = offset;
			}
			charObj = charObj.nextChar;
			offset++;
		}
		
		// A first char of BULLET_CHAR, '-', '>', '*' or the two dash constants marks a bullet,
		// whatever follows.
		if (firstUnicodeValue == BULLET_CHAR  ||
				firstUnicodeValue == '-'  ||
				firstUnicodeValue  == '>'  ||
				firstUnicodeValue  == '*'  ||
				firstUnicodeValue  == ENDASH  ||
				firstUnicodeValue  == EMDASH)
			bBulleted = true;
		
		// A one-char word equal to that code also counts as a bullet.
		if (numberChars == 1  &&  firstUnicodeValue == 0x6F)
			bBulleted = true;
		
		if (!bBulleted) {
			bLowerRoman = bUpperRoman = bLowerAlpha = bUpperAlpha = bNumeric = false;
			startOffset = 0;
			endOffset = numberChars - 1;
			
			// Markers wrapped in brackets or parentheses need at least one char inside, so the
			// marker is tested only between the opening char and the close.
			if (numberChars > 2) {
				if (firstUnicodeValue  == 0x5B  &&  rightBracketOffset >= 2) {
					//bracketed character
					bBracketed = true;
					startOffset = 1;
					endOffset = rightBracketOffset - 1;
				} else if (firstUnicodeValue  == 0x28  &&  rightParenOffset >= 2) {
					//parenthesized character
					bParenthesized = true;
					startOffset = 1;
					endOffset = rightParenOffset - 1;
				}
			}
			// A close parenthesis with no opening one, as in "1)" or "a)", limits the marker to
			// the chars before it.
			if (numberChars >= 2  &&  rightParenOffset != -1  &&  !bParenthesized) {
				//1) or a)
				bLastCharIsAnyParen = true;
				endOffset = rightParenOffset - 1;
			}
			
			offset = 0;
			charObj = wordObj.firstChar;
			// First pass: which classes occur in the marker. A period counts only at the marker's
			// last position, so "1.2" does not count as ending in a period.
			while (charObj != null) {
				if (offset >= startOffset && offset <= endOffset) {
					if (charObj.unicodeValue >= '0'  && charObj.unicodeValue <= '9') {
						bNumeric = true;
					} else if (charObj.unicodeValue >= 'a'  &&  charObj.unicodeValue <= 'z') {
						bLowerAlpha = true;
						if(charObj.unicodeValue == 'i' || charObj.unicodeValue == 'v'  ||
								charObj.unicodeValue == 'x')
							bLowerRoman = true;
					} else if (charObj.unicodeValue >= 'A'  &&  charObj.unicodeValue <= 'Z') {
						bUpperAlpha = true;
						if(charObj.unicodeValue == 'I'  ||  charObj.unicodeValue == 'V'  ||
								charObj.unicodeValue == 'X')
							bUpperRoman = true;
					} else if (charObj.unicodeValue == '.') {
						//Only allow period at the end of the list marker
						if(offset == endOffset)
							bLastCharIsPeriod = true;
					}
				}
				charObj = charObj.nextChar;
				offset++;
			}
			offset = 0;
			charObj = wordObj.firstChar;
			// Second pass: any char outside a class clears that class's flag, so each flag ends up
			// meaning that every non-period char is of that class.
			while (charObj != null) {
				if (offset >= startOffset  &&  offset <= endOffset) {
					if  (charObj.unicodeValue != '.') {
						if (charObj.unicodeValue < '0'  ||  charObj.unicodeValue > '9')
							bNumeric = false;
						if (charObj.unicodeValue < 'a'  ||  charObj.unicodeValue > 'z')
							bLowerAlpha = false;
						if (charObj.unicodeValue < 'A'  ||  charObj.unicodeValue > 'Z')
							bUpperAlpha = false;
						if(charObj.unicodeValue != 'i' && charObj.unicodeValue != 'v' &&
								charObj.unicodeValue != 'x')
							bLowerRoman = false;
						if(!(charObj.unicodeValue == 'I' || charObj.unicodeValue == 'V' ||
								charObj.unicodeValue == 'X'))
							bUpperRoman = false;
					}
				}
				charObj = charObj.nextChar;
				offset++;
			}
			// Wrapped or closed markers accept digits or Roman letters of any length, or exactly
			// one letter with an optional period. Bare markers accept one or two digits with a
			// period ("12." yes, "123." no), one letter with a period, or Roman letters with a
			// period ("iv." yes, "ab." no).
			if ((bBracketed || bParenthesized || bLastCharIsAnyParen)) {
				if(bNumeric || bLowerRoman || bUpperRoman)
					bBulleted = true;
				else if(bLowerAlpha || bUpperAlpha)
					//bracketed lettered list item  [q], [QQ]
					if(startOffset == endOffset || (endOffset == startOffset + 1 && bLastCharIsPeriod))
						bBulleted = true;
			} else if(bNumeric && bLastCharIsPeriod &&
					endOffset <= startOffset + 2)
					bBulleted = true;
			else if((bLowerAlpha || bUpperAlpha) && bLastCharIsPeriod &&
					endOffset == startOffset + 1)
					bBulleted = true;
			else if((bLowerRoman || bUpperRoman) && bLastCharIsPeriod)
					bBulleted = true;
		}
		return(bBulleted);
	}
	
	/**
	 * A line counts as a dot leader when any one of its words holds at least five periods, as in
	 * "Contents ........ 12".
	 */
	public boolean IsDotLeader(TextLineObj textLine) {
		WordObj wordObj;
		CharObj charObj;
		int numPeriods;
		boolean bIsDotLeader = false;
		
		wordObj = textLine.firstWord;
		while(wordObj != null) {
			charObj = wordObj.firstChar;
			numPeriods = 0;
			while (charObj != null) {
				if(charObj.unicodeValue == '.')
					numPeriods++;
				charObj = charObj.nextChar;
			}
			if(numPeriods >= 5) {
				bIsDotLeader = true;
				break;
			}
			wordObj = wordObj.nextWord;
		}
		return bIsDotLeader;
	}

	/*************************************************************************
	 *
	 *  addPageLinksFromPDF
	 *		Add links from PDF to the set of internal PageRect vectors.
	 */
	private void addPageLinksFromPDF(int pageNum, PDFObserver pdfObserver) {
		
		// Turns the renderer's PDF links into PageRects. Kinds 1 and 5 become GOTO links with
		// their action, and kind 4 becomes a URL when verifyURIScheme accepts its URI. Each link
		// also records the char range of the text under it, or 0 to -1 when there is none.
		Links links;
		Link link;
		LinkAction action;
		PageRect pageRect;
		Vector<XYRect> rects;
		XYRect xyRect;
		XYPoint xyPt1, xyPt2;
		ObjRange objRange;
		int x1, y1, x2, y2;
		int yMin, yMax, i, numLinks, kind;
		int objRangeStart, objRangeEnd;
		String uri;
		
		try {
			if (bLinksEnabled) {
				links = pdfRender.getLinks();
				numLinks = links.getNumLinks();
				if(numLinks > 0) {
					// Makes sure every CharObj.index is set before findTextPos reads it.
					getCharObjArray();
					for (i = 0;  i < numLinks;  i++) {
						if (pdfObserver.pdfCancelled()) {
							break;
						}
						link = links.getLink(i);
						action = link.getAction();
						kind = action.getKind();
						if(kind == 1 || kind == 5 ||
								kind == 4) {
							// The corners are converted to device space. y is reordered so the
							// rect's top is the smaller value.
							xyPt1 = pdfRender.cvtUserToDev(link.getX1(), link.getY1(),
									pageNum);
							xyPt2 = pdfRender.cvtUserToDev(link.getX2(), link.getY2(),
									pageNum);
							x1 = xyPt1.x;
							y1 = xyPt1.y;
							x2 = xyPt2.x;
							y2 = xyPt2.y;
							yMin = Math.min(y1, y2);
							yMax = Math.max(y1, y2);
							objRangeStart = 0;
							objRangeEnd = -1;
							xyRect = new XYRect(x1, yMin, x2 - x1, yMax - yMin);
							rects = new Vector<XYRect>();
							rects.add(xyRect);
							// The text found under the link's area gives its char range. That
							// range lets read mode, and the overlap filter for Linkify links,
							// treat the link as text.
							objRange = findTextPos(x1, yMin, x2, yMax);
							if (objRange != null) {
								objRangeStart = objRange.start;
								objRangeEnd = objRange.end;
							}
	
							pageRect = null;
							
							if(kind == 1 || kind == 5) {
								pageRect = new PageRect(rects, action, PageRect.GOTO,
										objRangeStart, objRangeEnd);
							} else if(kind == 4) {
								// A URI that verifyURIScheme rejects produces no link.
								uri = ((LinkURI)action).getURI();
								uri = Utils.verifyURIScheme(uri);
								if(uri != null)
									pageRect = new PageRect(rects, uri, PageRect.URL,
											objRangeStart, objRangeEnd);
							}
							if(pageRect != null)
								pageLinks.add(pageRect);
						}
					}
				}
			}
		} catch(Exception e) {
		}
	}

	
	/**
	 * Removes each secondary link whose char range [start, end) overlaps any primary link's range.
	 * A primary at 10..20 removes a secondary at 18..30 but keeps one at 20..30. A primary with no
	 * text (end -1) removes nothing.
	 */
	private void filterLinks(Vector<PageRect> primaryLinks, Vector<PageRect> secondaryLinks) {
		int start1, start2;
		int end1, end2;
		int count1, count2;
		int i, j;
	
		count1 = primaryLinks.size();
		count2 = secondaryLinks.size();
		if(count1 == 0  ||  count2 == 0)
			return;
		for(i = 0; i < count1; i++) {
			start1 = primaryLinks.elementAt(i).charStart;
			end1 = primaryLinks.elementAt(i).charEnd;
			// Iterating backward means a removal does not shift the indexes still to be visited.
			for(j = count2 - 1; j>= 0; j--) {
				start2 = secondaryLinks.elementAt(j).charStart;
				if(start2 < end1) {
					end2 = secondaryLinks.elementAt(j).charEnd;
					if(start1 < end2) {
						secondaryLinks.remove(j);
						count2--;
					}
				}
			}
		}
	}


	/*************************************************************************
	 *
	 *  findTextPos
	 *		Given (x1, y1) - (x2, y2) coordinates, find the text that
	 *		is most likely meant by the input.
	 */
	private ObjRange findTextPos(int x1, int y1, int x2, int y2)  {
		
		// Finds the text inside a page rect. The first text or table block that contains the
		// rect's centre is used, and within it the first line whose vertical middle lies strictly
		// inside the rect and that overlaps it horizontally. It returns an exclusive range from
		// the first char whose centre is at or right of x1 to the last char whose centre is at or
		// left of x2.
		BlockObj blockObj;
		TextLineObj textLine;
		WordObj startWordObj, stopWordObj;
		CharObj startCharObj, stopCharObj;
		Vector<?> blockObjs;
		Object obj;
		int xMid, yMid, textLineYMid;
		int i, j;
		ObjRange range = null;
		int blockObjsSize;
		
		startCharObj = stopCharObj = null;
		
		
		// Block choice uses the rect's centre. xMid is later reused for char centres.
		xMid = (x1 + x2) / 2;
		yMid = (y1 + y2) / 2;
		
		for(i = 0, blockObjsSize = blocks.size(); i < blockObjsSize; i++) {
			blockObj = blocks.elementAt(i);
			if(!(blockObj.type == BlockObj.BLOCKTYPETEXT  ||  blockObj.type == BlockObj.BLOCKTYPETABLE))
				continue;
			if(xMid > blockObj.xBegin  &&  xMid < blockObj.xEnd
					&&  yMid > blockObj.yBegin  &&  yMid < blockObj.yEnd) {
				blockObjs = blockObj.objs;
				for(j = 0; j < blockObjs.size(); j++) {
					obj = blockObjs.elementAt(j);
					if(obj instanceof TextLineObj) {
						textLine = (TextLineObj)obj;
						textLineYMid = (textLine.yBegin + textLine.yEnd) / 2;
						if(textLineYMid > y1  &&  textLineYMid < y2  &&
								x1 < textLine.xEnd  && x2 > textLine.xBegin) {
							
							// lop off beginning
							startWordObj = textLine.firstWord;
							// Skips words that end left of x1. If all are skipped, this line gives
							// no match and the next line is tried.
							while(startWordObj != null  &&  x1 > startWordObj.xEnd) {
								startWordObj = startWordObj.nextWord;
							}
							if(startWordObj != null) {
								//find first char whose center is at or right of x1
								startCharObj = startWordObj.firstChar;
								while(startCharObj != null) {
									xMid = (startCharObj.xBegin + startCharObj.xEnd) / 2;
									if (x1 <= xMid) {
										break;
									}
									startCharObj = startCharObj.nextChar;
								}
								if(startCharObj == null) {
									if(startWordObj.nextWord != null)
										startCharObj = startWordObj.nextWord.firstChar;
									else
										startCharObj = startWordObj.lastChar;
								}
	
								// now lop off end
								stopWordObj = textLine.lastWord;
								// Steps back from the last word to the last one that starts at or
								// before x2.
								while(x2 < stopWordObj.xBegin) {
									stopWordObj = stopWordObj.prevWord;
								}
								stopCharObj = stopWordObj.lastChar;
								while(stopCharObj != null) {
									xMid = (stopCharObj.xBegin + stopCharObj.xEnd) / 2;
									if(xMid <= x2)
										break;
									stopCharObj = stopCharObj.prevChar;
								}
								if(stopCharObj == null) {
									if(stopWordObj.prevWord != null) {
										stopCharObj = stopWordObj.prevWord.lastChar;
										break;
									}
									stopCharObj = stopWordObj.firstChar;//never past start of line
								}
								break;
							}
						}
					}
				}
				if (stopCharObj != null)
					break;
			}
		}
		
		// The end is exclusive. Chars at indexes 40 to 44 give the range 40 to 45.
		if(stopCharObj != null)
			range = new ObjRange(startCharObj.index, stopCharObj.index+1);
		
		return range;
	}

	/*************************************************************************
	 *
	 *  findTextPos
	 *
	 *		Given an (x, y) coordinate, find the char that
	 *		is most likely meant by the input.
	 */
	private ObjRange findTextPos(int x, int y)  {
		
		// Finds the char a tap at (x, y) most likely means. In every text or table block whose
		// bottom is below y, it takes the first line whose middle is below y and the char at x in
		// that line. It keeps the candidate closest to the tap and returns a one-char range.
		BlockObj blockObj;
		TextLineObj textLine;
		WordObj wordObj;
		CharObj startCharObj, minCharObj;
		Vector<?> blockObjs;
		Object obj;
		int textLineMid, dist, minDist;
		int i, j;
		ObjRange range = null;
		int blockObjsSize;
		Integer index;
		Vector<Integer> list;
		int count;
		
		startCharObj = minCharObj = null;
		
		list = new Vector<Integer>();
		for(i = 0, blockObjsSize = blocks.size(); i < blockObjsSize; i++) {
			blockObj = blocks.elementAt(i);
			if(blockObj.type == BlockObj.BLOCKTYPETEXT  ||  blockObj.type == BlockObj.BLOCKTYPETABLE) {
				// Blocks that end at or above the tap are skipped.
				if(y < blockObj.yEnd)
					list.add(new Integer(i));
			}
		}
		minDist = Integer.MAX_VALUE;
		for(i = 0, count = list.size(); i < count; i++) {
			index = list.elementAt(i);
			blockObjs = blocks.elementAt(index.intValue()).objs;
			for(j = 0; j < blockObjs.size(); j++) {
				obj = blockObjs.elementAt(j);
				if(obj instanceof TextLineObj) {
					textLine = (TextLineObj)obj;
					textLineMid = (textLine.yBegin + textLine.yEnd) / 2;
					// Only the first line below the tap in each block is tried, because of the
					// break below.
					if (y < textLineMid) {
						wordObj = textLine.firstWord;
						while(wordObj != null  &&  x > wordObj.xEnd) {
							wordObj = wordObj.nextWord;
						}
						if(wordObj != null) {
							startCharObj = wordObj.firstChar;
							while(startCharObj != null) {
								int xMid = (startCharObj.xBegin + startCharObj.xEnd) / 2;
								if (x <= xMid) {
									break;
								}
								startCharObj = startCharObj.nextChar;
							}
							if(startCharObj == null) {
								if(wordObj.nextWord != null)
									startCharObj = wordObj.nextWord.firstChar;
								else
									startCharObj = wordObj.lastChar;
							}
							// The score is how far the char's right edge and bottom lie past the
							// tap. A char ending at (310, 520) for a tap at (300, 500) scores 30.
							dist = (startCharObj.xEnd - x) + (startCharObj.yEnd - y);
							if(dist < minDist) {
								minDist = dist;
								minCharObj = startCharObj;
							}
							break;
						}
					}
				}
			}
		}
		
		// One-char range with an exclusive end; null when no block has text below the tap.
		if(minCharObj != null)
			range = new ObjRange(minCharObj.index, minCharObj.index+1);
		return range;
	}
}
