/*
 * Interprets PDF content streams operator by operator and turns them into calls on an OutputDev,
 * keeping the graphics state as a GfxState save chain. go pulls tokens from a Parser, collects
 * operands in args and passes each operator to execOp, which checks operands with nums, name and
 * string and then updates the state, builds and paints paths, sets colours, shows text, or enters
 * images, forms, patterns and shadings. Forms, pattern cells and soft masks call go again with
 * their own resources, base matrix and bottom state, which go puts back on return. A page is drawn
 * by constructing Gfx, calling display, optionally drawAnnot, then done.
 */
package com.cylevex.reader.pdf;

import android.graphics.Matrix;
import android.graphics.Path;

import java.io.ByteArrayOutputStream;

/**
 * Runs content streams (a page, and the forms, pattern cells and annotation appearances it
 * uses) and draws them on an OutputDev. Every q has its out.saveState and every Q its
 * out.restoreState; states a stream leaves open are closed when it ends. Progress (status 6)
 * runs from 0 to 20 % while the fonts load and on to 100 % through the content; the output
 * device is asked every 256 operators whether the page load was cancelled.
 */
class Gfx {
	/**
	 * Operands past this many for one operator are reported and not stored.
	 */
	private static final int maxArgs = 33;
	// forms and pattern cells nested deeper than this are skipped (a form that draws itself)
	private static final int maxNesting = 20;
	/**
	 * Percentage of the page progress given to font loading; the content run fills the rest, as
	 * computed in go.
	 */
	private static final int fontPercent = 20;
	/**
	 * Upper bound on the number of cells one tiling fill may draw, compared in double arithmetic.
	 */
	private static final int maxTiles = 10000;
	private static final long dumpInterval = 500;	// ms between progressive dumps

	// blend mode names in PDF order; the index is the blend mode number
	private static final String[] blendModeNames = { "/Normal", "/Multiply", "/Screen", "/Overlay", "/Darken",
			"/Lighten", "/ColorDodge", "/ColorBurn", "/HardLight", "/SoftLight", "/Difference", "/Exclusion", "/Hue",
			"/Saturation", "/Color", "/Luminosity" };

	// abbreviated inline image keys, each followed by its full name
	private static final String[] inlineImageKeys = { "/BPC", "/BitsPerComponent", "/CS", "/ColorSpace", "/D",
			"/Decode", "/DP", "/DecodeParms", "/F", "/Filter", "/H", "/Height", "/IM", "/ImageMask", "/I",
			"/Interpolate", "/W", "/Width" };

	private XRef xref;
	private OutputDev out;
	private GfxResources res;
	/**
	 * Top of the save chain; saveState and restoreState replace it with the pushed or popped
	 * state.
	 */
	private GfxState state;
	private GfxState bottomState;		// Q never pops below the state the running stream began with
	private float[] baseMatrix;		// CTM at the start of the page or form: the space of its patterns
	private Parser parser;
	/**
	 * Reused for every operator: go resets numArgs after each one, so execOp and its helpers read
	 * only the first numArgs entries.
	 */
	private Object[] args = new Object[maxArgs];
	private int numArgs;
	private int clip;					// 1 after W, 2 after W*, applied by the painting operator
	private int ignoreUndef;			// inside BX ... EX
	private boolean ignoreColors;		// d1 glyph or uncoloured tiling pattern
	private int nesting;
	/**
	 * Set once, when the device reports cancellation; it stops go, the tile loops and the shading
	 * loops at every nesting level and is never cleared.
	 */
	private boolean aborted;
	/**
	 * Counts operators across nested streams, so the cancellation check every 256 operators also
	 * runs inside forms and pattern cells.
	 */
	private int opCount;
	private long lastDump;
	private GfxPath textClip;			// glyph outlines of text shown in a clipping render mode
	/**
	 * Scratch filled by getNextChar for each glyph; its contents are only valid until the next
	 * call.
	 */
	private GfxFontChar fontChar = new GfxFontChar();
	/**
	 * Device spaces used by g/G, rg/RG and k/K, and gray as the starting space of a coloured
	 * pattern cell.
	 */
	private GfxColorSpace grayCS = new GfxDeviceGrayColorSpace();
	private GfxColorSpace rgbCS = new GfxDeviceRGBColorSpace();
	private GfxColorSpace cmykCS = new GfxDeviceCMYKColorSpace();

	/**
	 * A page: box and cropBox in hundredths of a point, cropBox null when no clip is needed.
	 */
	Gfx(XRef xrefA, OutputDev outA, int pageNum, PDFDict resDict, int hDPI, int vDPI, PDFRectangle box,
			PDFRectangle cropBox, int rotate) {
		xref = xrefA;
		out = outA;
		// The page resources report font progress over 0 to fontPercent; nested resources made
		// later get no device and a zero range.
		res = new GfxResources(xref, resDict, null, out, 0, fontPercent);
		state = new GfxState(hDPI, vDPI, box, rotate, out.upsideDown());
		// The page is started before init, so the state updates init sends belong to the new page.
		out.startPage(pageNum, state);
		init(cropBox);
	}

	private void init(PDFRectangle cropBox) {
		// Every state attribute is pushed to the device once, so device and state agree before the
		// first operator runs.
		float[] m = state.getfloatCTM();
		out.updateCTM(state, m[0], m[1], m[2], m[3], m[4], m[5]);
		out.updateFillColorSpace(state);
		out.updateStrokeColorSpace(state);
		out.updateFont(state);
		out.updateTextMat(state);
		out.updateCharSpace(state);
		out.updateRender(state);
		out.updateRise(state);
		out.updateWordSpace(state);
		out.updateHorizScaling(state);
		// The page's starting CTM is the space in which its patterns are placed.
		baseMatrix = m;
		bottomState = state;
		if (cropBox != null) {
			// Hundredths of a point become points, so 61200 gives 612. The clip is applied without
			// a save, directly on bottomState, so no Q in the page can remove it.
			clipToRect(cropBox.x1 / 100f, cropBox.y1 / 100f, cropBox.x2 / 100f, cropBox.y2 / 100f);
		}
	}

	void saveState() {
		state = state.save();
		out.saveState(state);
	}

	void restoreState() {
		// Without a save this does nothing, so an unbalanced call never pops past the initial
		// state.
		if (!state.hasSaves()) {
			return;
		}
		state = state.restore();
		out.restoreState(state);
	}

	/**
	 * Runs a content stream or an array of them, then dumps what was drawn.
	 */
	void display(Object contents) {
		Lexer lexer;
		if (contents instanceof PDFArray) {
			// An array of content streams goes to one Lexer; any other object is reported and
			// nothing is drawn.
			lexer = new Lexer(xref, (PDFArray)contents);
		} else if (contents instanceof PDFStream) {
			lexer = new Lexer(xref, (PDFStream)contents);
		} else {
			PDFError.error(-1, "Weird page contents");
			return;
		}
		// topLevel true turns on progress reports, periodic dumps and the final dump in go.
		go(new Parser(xref, lexer, false), true);
	}

	/**
	 * Ends the page: closes states left open, flushes the device and dumps the rest.
	 */
	void done() {
		// Closes every save still open, down to the page's initial state.
		while (state.hasSaves()) {
			restoreState();
		}
		out.endPage();
		// After cancellation the final dump is skipped.
		if (!out.cancelled()) {
			out.dump();
		}
	}

	/**
	 * Draws an annotation: its appearance stream (its /BBox, through its /Matrix, fitted to the
	 * rectangle in user space) and its border, grouped under the annotation's object number.
	 */
	void drawAnnot(Object str, AnnotBorderStyle borderStyle, float xMin, float yMin, float xMax, float yMax,
			int refNum) {
		// The group brackets everything drawn for the annotation, and is opened and closed even
		// when there is no usable appearance.
		out.beginRenderGroup(RenderOutputDev.GROUP_ANNOTATION, refNum);
		float[] bbox = new float[4];
		float[] m = { 1, 0, 0, 1, 0, 0 };
		if (str instanceof PDFStream && readFloats(((PDFStream)str).getDict().lookup("/BBox"), bbox)) {
			readFloats(((PDFStream)str).getDict().lookup("/Matrix"), m);
			// Example: BBox [0 0 100 50] with an identity matrix fitted to the rectangle 10 10 210
			// 60 gives sx = 2, sy = 1 and a shift of (10, 10); a box of zero width or height keeps
			// scale 1 on that axis.
			float[] r = transformBox(bbox, m);
			float sx = r[2] > r[0] ? (xMax - xMin) / (r[2] - r[0]) : 1;
			float sy = r[3] > r[1] ? (yMax - yMin) / (r[3] - r[1]) : 1;
			// The appearance's own matrix comes first and the fitting matrix after it, so the bbox
			// is mapped through both.
			doForm((PDFStream)str, concat(m, new float[] { sx, 0, 0, sy, xMin - r[0] * sx, yMin - r[1] * sy }));
		}
		// A border is drawn only with a positive width and when the device wants non-text output.
		if (borderStyle != null && borderStyle.getWidth() > 0 && out.needNonText()) {
			float w = (float)borderStyle.getWidth();
			saveState();
			GfxColor color = new GfxColor();
			color.c[0] = GfxColor.dblToCol(borderStyle.getColorR());
			color.c[1] = GfxColor.dblToCol(borderStyle.getColorG());
			color.c[2] = GfxColor.dblToCol(borderStyle.getColorB());
			state.setStrokeColorSpace(rgbCS);
			state.setStrokeColor(color);
			out.updateStrokeColorSpace(state);
			state.setLineWidth(w);
			double[] dash = borderStyle.getDash();
			if (borderStyle.getType() == AnnotBorderStyle.borderDashed && dash != null) {
				float[] d = new float[dash.length];
				for (int i = 0; i < d.length; ++i) {
					d[i] = (float)dash[i];
				}
				state.setLineDash(d, 0);
			}
			state.clearPath();
			// The stroke runs half the width inside the rectangle, so it stays within it: width 2
			// with xMin 10 strokes at 11. An underlined border draws only the bottom edge.
			if (borderStyle.getType() == AnnotBorderStyle.borderUnderlined) {
				state.moveTo(xMin, yMin + w / 2);
				state.lineTo(xMax, yMin + w / 2);
			} else {
				state.moveTo(xMin + w / 2, yMin + w / 2);
				state.lineTo(xMax - w / 2, yMin + w / 2);
				state.lineTo(xMax - w / 2, yMax - w / 2);
				state.lineTo(xMin + w / 2, yMax - w / 2);
				state.closePath();
			}
			out.stroke(state);
			state.clearPath();
			// The restore drops the border colour, width and dash again.
			restoreState();
		}
		out.endRenderGroup();
	}

	//------------------------------------------------------------------------
	// the operator loop

	private void go(Parser p, boolean topLevel) {
		// The caller's parser, bottom state and ignoreColors are kept here and put back at the
		// end, so a nested stream cannot change them for its caller.
		Parser oldParser = parser;
		GfxState oldBottom = bottomState;
		boolean oldIgnore = ignoreColors;
		PDFObject tok = new PDFObject();
		int lastProgress = -1;
		parser = p;
		// The bottom is the state at entry, so a Q in this stream can never pop a save made by its
		// caller.
		bottomState = state;
		numArgs = 0;
		while (!aborted) {
			p.getObj(tok);
			if (tok.type == 12) {
				break;
			} else if (tok.type == 5) {
				execOp((String)tok.obj);
				numArgs = 0;
				// Every 256th operator checks for cancellation; at the top level it also reports
				// progress, e.g. 20 + 80 * 50 / 100 = 60 % when the parser is halfway through.
				if ((++opCount & 0xff) == 0) {
					if (out.cancelled()) {
						aborted = true;
					} else if (topLevel) {
						int pct = fontPercent + (100 - fontPercent) * p.getProgress() / 100;
						if (pct != lastProgress) {
							out.updateProgress(6, pct);
							lastProgress = pct;
						}
						long now = System.currentTimeMillis();
						// A partial page is dumped at most every dumpInterval ms, so long streams
						// show progress on screen.
						if (now - lastDump > dumpInterval) {
							out.dump();
							lastDump = now;
						}
					}
				}
			} else if (tok.type == 13) {
				numArgs = 0;
			} else if (numArgs < maxArgs) {
				// Operands are stored as plain objects for the type checks in execOp.
				args[numArgs++] = tok.toObject();
			} else {
				PDFError.error(p.getPos(), "Too many args in content stream");
			}
		}
		// Operands left after the last operator are reported unless the run was cancelled.
		if (numArgs > 0 && !aborted) {
			PDFError.error(-1, "Leftover args in content stream");
		}
		// Closes the saves this stream left open down to its own bottom, leaving the caller's
		// saves in place.
		while (state != bottomState && state.hasSaves()) {
			restoreState();
		}
		p.close();
		parser = oldParser;
		bottomState = oldBottom;
		// Restoring ignoreColors ends the effect of a d1 inside a glyph or of an uncoloured
		// pattern cell.
		ignoreColors = oldIgnore;
		if (topLevel && !aborted) {
			out.updateProgress(6, 100);
			out.dump();
		}
	}

	private void execOp(String op) {
		switch (op) {
		// graphics state
		case "q":
			saveState();
			break;
		case "Q":
			// A Q at this stream's bottom is reported and ignored.
			if (state == bottomState || !state.hasSaves()) {
				PDFError.error(-1, "Restore without matching save");
			} else {
				restoreState();
			}
			break;
		case "cm":
			// nums moves the six operands to args[0..5], which f then reads.
			if (nums(6)) {
				state.concatCTM(f(0), f(1), f(2), f(3), f(4), f(5));
				out.updateCTM(state, f(0), f(1), f(2), f(3), f(4), f(5));
			}
			break;
		case "w":
			if (nums(1)) {
				state.setLineWidth(f(0));
			}
			break;
		case "J":
			if (nums(1)) {
				// The cast truncates: 1.7 gives cap style 1.
				state.setLineCap((int)f(0));
			}
			break;
		case "j":
			if (nums(1)) {
				state.setLineJoin((int)f(0));
			}
			break;
		case "M":
			if (nums(1)) {
				state.setMiterLimit(f(0));
			}
			break;
		case "d":
			// d checks its last two operands directly; extra leading operands are ignored.
			if (numArgs >= 2 && args[numArgs - 2] instanceof PDFArray && args[numArgs - 1] instanceof Number) {
				setLineDash((PDFArray)args[numArgs - 2], ((Number)args[numArgs - 1]).floatValue());
			} else {
				PDFError.error(-1, "Bad arguments to 'd'");
			}
			break;
		// Rendering intent and flatness are accepted and ignored.
		case "ri":
		case "i":
			break;
		case "gs":
			if (name(1)) {
				opSetExtGState((String)args[0]);
			}
			break;

		// path construction
		case "m":
			if (nums(2)) {
				state.moveTo(f(0), f(1));
			}
			break;
		case "l":
			// A segment without a current point is reported and skipped, leaving the path
			// unchanged.
			if (nums(2) && curPt()) {
				state.lineTo(f(0), f(1));
			}
			break;
		case "c":
			if (nums(6) && curPt()) {
				state.curveTo(f(0), f(1), f(2), f(3), f(4), f(5));
			}
			break;
		case "v":
			if (nums(4) && curPt()) {
				GfxPath path = state.getPath();
				// v uses the current point as the first control point.
				state.curveTo(path.getCurX(), path.getCurY(), f(0), f(1), f(2), f(3));
			}
			break;
		case "y":
			if (nums(4) && curPt()) {
				// y repeats the end point as the second control point.
				state.curveTo(f(0), f(1), f(2), f(3), f(2), f(3));
			}
			break;
		case "h":
			if (state.isCurPt()) {
				state.closePath();
			}
			break;
		case "re":
			if (nums(4)) {
				// Example: 10 20 30 40 re gives corners (10,20), (40,20), (40,60), (10,60) as a
				// closed subpath.
				state.moveTo(f(0), f(1));
				state.lineTo(f(0) + f(2), f(1));
				state.lineTo(f(0) + f(2), f(1) + f(3));
				state.lineTo(f(0), f(1) + f(3));
				state.closePath();
			}
			break;

		// path painting and clipping
		case "S":
			doStroke();
			break;
		case "s":
			if (state.isCurPt()) {
				state.closePath();
			}
			doStroke();
			break;
		case "f":
		case "F":
			doFill(false);
			break;
		case "f*":
			doFill(true);
			break;
		case "B":
			doFillStroke(false);
			break;
		case "B*":
			doFillStroke(true);
			break;
		case "b":
			if (state.isCurPt()) {
				state.closePath();
			}
			doFillStroke(false);
			break;
		case "b*":
			if (state.isCurPt()) {
				state.closePath();
			}
			doFillStroke(true);
			break;
		case "n":
			doEndPath();
			break;
		case "W":
			// W and W* only mark the clip; doEndPath applies it after the next painting operator,
			// so that path is painted under the old clip.
			clip = 1;
			break;
		case "W*":
			clip = 2;
			break;

		// colour
		case "g":
			if (nums(1)) {
				setColor(false, grayCS, 1);
			}
			break;
		case "G":
			if (nums(1)) {
				setColor(true, grayCS, 1);
			}
			break;
		case "rg":
			if (nums(3)) {
				setColor(false, rgbCS, 3);
			}
			break;
		case "RG":
			if (nums(3)) {
				setColor(true, rgbCS, 3);
			}
			break;
		case "k":
			if (nums(4)) {
				setColor(false, cmykCS, 4);
			}
			break;
		case "K":
			if (nums(4)) {
				setColor(true, cmykCS, 4);
			}
			break;
		case "cs":
			if (name(1)) {
				opSetColorSpace(false, (String)args[0]);
			}
			break;
		case "CS":
			if (name(1)) {
				opSetColorSpace(true, (String)args[0]);
			}
			break;
		case "sc":
		case "scn":
			opSetColorN(false);
			break;
		case "SC":
		case "SCN":
			opSetColorN(true);
			break;

		// text
		case "BT":
			// BT resets the text and line matrices and drops any glyph clip that no ET closed.
			state.setTextMat(1, 0, 0, 1, 0, 0);
			state.textMoveTo(0, 0);
			out.updateTextMat(state);
			textClip = null;
			break;
		case "ET":
			// The accumulated glyph outlines become the clip; the current path is swapped out and
			// back so a path under construction survives.
			if (textClip != null) {
				GfxPath path = state.getPath();
				state.setPath(textClip);
				state.clip();
				out.clip(state);
				state.setPath(path);
				textClip = null;
			}
			break;
		case "Tc":
			if (nums(1)) {
				state.setCharSpace(f(0));
				out.updateCharSpace(state);
			}
			break;
		case "Tw":
			if (nums(1)) {
				state.setWordSpace(f(0));
				out.updateWordSpace(state);
			}
			break;
		case "Tz":
			if (nums(1)) {
				// Tz is a percentage: 50 becomes 0.5.
				state.setHorizScaling(f(0) / 100);
				out.updateHorizScaling(state);
			}
			break;
		case "TL":
			if (nums(1)) {
				state.setLeading(f(0));
			}
			break;
		case "Tf":
			if (numArgs >= 2 && args[numArgs - 2] instanceof String && args[numArgs - 1] instanceof Number) {
				state.setFont(res.lookupFont((String)args[numArgs - 2]), ((Number)args[numArgs - 1]).floatValue());
				out.updateFont(state);
			} else {
				PDFError.error(-1, "Bad arguments to 'Tf'");
			}
			break;
		case "Tr":
			if (nums(1)) {
				state.setRender((int)f(0));
				out.updateRender(state);
			}
			break;
		case "Ts":
			if (nums(1)) {
				state.setRise(f(0));
				out.updateRise(state);
			}
			break;
		case "Td":
			if (nums(2)) {
				state.textMoveTo(state.getLineX() + f(0), state.getLineY() + f(1));
			}
			break;
		case "TD":
			if (nums(2)) {
				// TD sets the leading to minus its y offset, e.g. 0 -14 TD gives leading 14, then
				// moves like Td.
				state.setLeading(-f(1));
				state.textMoveTo(state.getLineX() + f(0), state.getLineY() + f(1));
			}
			break;
		case "Tm":
			if (nums(6)) {
				state.setTextMat(f(0), f(1), f(2), f(3), f(4), f(5));
				state.textMoveTo(0, 0);
				out.updateTextMat(state);
			}
			break;
		case "T*":
			// T* starts the next line one leading below the current line start.
			state.textMoveTo(state.getLineX(), state.getLineY() - state.getLeading());
			break;
		case "Tj":
			if (string(1)) {
				doShowText(((PDFString)args[0]).getString());
			}
			break;
		case "'":
			if (string(1)) {
				state.textMoveTo(state.getLineX(), state.getLineY() - state.getLeading());
				doShowText(((PDFString)args[0]).getString());
			}
			break;
		case "\"":
			if (numArgs >= 3 && args[numArgs - 3] instanceof Number && args[numArgs - 2] instanceof Number
					&& args[numArgs - 1] instanceof PDFString) {
				// The " operator sets word spacing, then character spacing, pushes both to the
				// device, then does what ' does.
				state.setWordSpace(((Number)args[numArgs - 3]).floatValue());
				state.setCharSpace(((Number)args[numArgs - 2]).floatValue());
				out.updateWordSpace(state);
				out.updateCharSpace(state);
				state.textMoveTo(state.getLineX(), state.getLineY() - state.getLeading());
				doShowText(((PDFString)args[numArgs - 1]).getString());
			} else {
				PDFError.error(-1, "Bad arguments to '\"'");
			}
			break;
		case "TJ":
			if (numArgs >= 1 && args[numArgs - 1] instanceof PDFArray) {
				opShowSpaceText((PDFArray)args[numArgs - 1]);
			} else {
				PDFError.error(-1, "Bad arguments to 'TJ'");
			}
			break;

		// XObjects, inline images and shadings
		case "Do":
			if (name(1)) {
				opXObject((String)args[0]);
			}
			break;
		case "BI":
			opBeginImage();
			break;
		case "sh":
			if (name(1)) {
				opShFill((String)args[0]);
			}
			break;

		// Type 3 glyph metrics: after d1 the glyph takes the colour it is shown with
		case "d0":
			break;
		case "d1":
			// Colour operators are ignored from here until the enclosing go returns and restores
			// the previous value.
			ignoreColors = true;
			break;

		// marked content and compatibility sections
		case "BMC":
		case "BDC":
		case "EMC":
		case "MP":
		case "DP":
			break;
		case "BX":
			// BX sections nest; while the counter is above zero, unknown operators are ignored
			// silently.
			++ignoreUndef;
			break;
		case "EX":
			if (ignoreUndef > 0) {
				--ignoreUndef;
			}
			break;
		default:
			if (ignoreUndef == 0) {
				PDFError.error(-1, "Unknown operator '" + op + "'");
			}
			break;
		}
	}

	/**
	 * Checks that the last n operands are numbers and moves them to the front.
	 */
	private boolean nums(int n) {
		// Example: with operands [a b c 1 2] and n = 2, take moves 1 and 2 to args[0] and args[1]
		// and sets numArgs to 2; leading extras are dropped.
		if (!take(n)) {
			return false;
		}
		for (int i = 0; i < n; ++i) {
			if (!(args[i] instanceof Number)) {
				PDFError.error(-1, "Argument of wrong type (number expected)");
				return false;
			}
		}
		return true;
	}

	private boolean name(int n) {
		// Only the last operand is type-checked, which take has moved to args[n - 1].
		if (!take(n) || !(args[n - 1] instanceof String)) {
			PDFError.error(-1, "Argument of wrong type (name expected)");
			return false;
		}
		return true;
	}

	private boolean string(int n) {
		if (!take(n) || !(args[n - 1] instanceof PDFString)) {
			PDFError.error(-1, "Argument of wrong type (string expected)");
			return false;
		}
		return true;
	}

	private boolean take(int n) {
		if (numArgs < n) {
			PDFError.error(-1, "Too few (" + numArgs + ") args to operator");
			return false;
		}
		if (numArgs > n) {
			// Keeps the last n operands at the front; with exactly n nothing moves.
			System.arraycopy(args, numArgs - n, args, 0, n);
			numArgs = n;
		}
		return true;
	}

	private float f(int i) {
		return ((Number)args[i]).floatValue();
	}

	private boolean curPt() {
		if (!state.isCurPt()) {
			PDFError.error(-1, "No current point in path segment");
			return false;
		}
		return true;
	}

	//------------------------------------------------------------------------
	// graphics state

	private void setLineDash(PDFArray a, float phase) {
		float[] dash = new float[a.getLength()];
		float sum = 0;
		for (int i = 0; i < dash.length; ++i) {
			Object obj = a.get(i);
			// Non-number entries count as 0.
			dash[i] = obj instanceof Number ? ((Number)obj).floatValue() : 0;
			sum += dash[i];
		}
		// A pattern whose lengths sum to 0, such as [0 0] or [], makes the line solid.
		state.setLineDash(sum > 0 ? dash : null, phase);
	}

	private void opSetExtGState(String name) {
		Object obj = res.lookupGState(name);
		if (!(obj instanceof PDFDict)) {
			PDFError.error(-1, "ExtGState '" + name + "' is wrong type");
			return;
		}
		PDFDict dict = (PDFDict)obj;
		// Each entry is optional; an absent or mistyped one keeps the current value.
		if ((obj = dict.lookup("/LW")) instanceof Number) {
			state.setLineWidth(((Number)obj).floatValue());
		}
		if ((obj = dict.lookup("/LC")) instanceof Number) {
			state.setLineCap(((Number)obj).intValue());
		}
		if ((obj = dict.lookup("/LJ")) instanceof Number) {
			state.setLineJoin(((Number)obj).intValue());
		}
		if ((obj = dict.lookup("/ML")) instanceof Number) {
			state.setMiterLimit(((Number)obj).floatValue());
		}
		// /D is [dash-array phase], e.g. [[3 2] 0].
		if ((obj = dict.lookup("/D")) instanceof PDFArray && ((PDFArray)obj).getLength() == 2
				&& ((PDFArray)obj).get(0) instanceof PDFArray && ((PDFArray)obj).get(1) instanceof Number) {
			setLineDash((PDFArray)((PDFArray)obj).get(0), ((Number)((PDFArray)obj).get(1)).floatValue());
		}
		if ((obj = dict.lookup("/BM")) != null) {
			// /BM is a name or an array of names; from an array the first recognised one is used,
			// and with none the blend mode is left unchanged.
			int mode = blendMode(obj);
			if (mode < 0 && obj instanceof PDFArray) {
				for (int i = 0; i < ((PDFArray)obj).getLength() && mode < 0; ++i) {
					mode = blendMode(((PDFArray)obj).get(i));
				}
			}
			if (mode >= 0) {
				state.setBlendMode(mode);
			} else {
				PDFError.error(-1, "Invalid blend mode in ExtGState");
			}
		}
		if ((obj = dict.lookup("/CA")) instanceof Number) {
			state.setStrokeOpacity(((Number)obj).floatValue());
		}
		if ((obj = dict.lookup("/ca")) instanceof Number) {
			state.setFillOpacity(((Number)obj).floatValue());
		}
		// /SMask /None clears the soft mask, a dictionary builds a new one, and anything else
		// leaves it as it is.
		if ((obj = dict.lookup("/SMask")) == "/None") {
			out.clearSoftMask(state);
		} else if (obj instanceof PDFDict) {
			doSoftMask((PDFDict)obj);
		}
	}

	private static int blendMode(Object name) {
		// /Compatible maps to 0, the same as /Normal.
		if (name == "/Compatible") {
			return 0;
		}
		for (int i = 0; i < blendModeNames.length; ++i) {
			if (name == blendModeNames[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A soft mask from an ExtGState: its group is drawn with the current CTM and then made the
	 * mask of what follows.
	 */
	private void doSoftMask(PDFDict smask) {
		// The mask group must be a stream with a four-number /BBox; its /Matrix is optional and
		// defaults to identity.
		Object obj = smask.lookup("/G");
		if (!(obj instanceof PDFStream)) {
			PDFError.error(-1, "Invalid soft mask in ExtGState");
			return;
		}
		PDFStream str = (PDFStream)obj;
		PDFDict dict = str.getDict();
		float[] bbox = new float[4];
		float[] m = { 1, 0, 0, 1, 0, 0 };
		if (!readFloats(dict.lookup("/BBox"), bbox)) {
			PDFError.error(-1, "Bad soft mask bounding box");
			return;
		}
		readFloats(dict.lookup("/Matrix"), m);
		Function transferFunc = null;
		obj = smask.lookup("/TR");
		// An absent /TR or /Identity means no transfer function.
		if (obj != null && obj != "/Identity") {
			transferFunc = Function.parse(obj);
		}
		GfxColor backdrop = null;
		if ((obj = smask.lookup("/BC")) instanceof PDFArray) {
			backdrop = new GfxColor();
			// /BC entries past the size of GfxColor are ignored, and non-numbers leave that
			// component at 0.
			for (int i = 0; i < ((PDFArray)obj).getLength() && i < backdrop.c.length; ++i) {
				Object obj2 = ((PDFArray)obj).get(i);
				if (obj2 instanceof Number) {
					backdrop.c[i] = GfxColor.dblToCol(((Number)obj2).doubleValue());
				}
			}
		}
		GfxColorSpace blendingCS = null;
		boolean isolated = false, knockout = false;
		if ((obj = dict.lookup("/Group")) instanceof PDFDict) {
			PDFDict group = (PDFDict)obj;
			if ((obj = group.lookup("/CS")) != null) {
				blendingCS = GfxColorSpace.parse(obj);
			}
			isolated = Boolean.TRUE.equals(group.lookup("/I"));
			knockout = Boolean.TRUE.equals(group.lookup("/K"));
		}
		obj = dict.lookup("/Resources");
		// Drawn as a transparency group that becomes the soft mask; alpha is true only when /S is
		// /Alpha.
		drawForm(str, obj instanceof PDFDict ? (PDFDict)obj : null, m, bbox, true, true, blendingCS, isolated,
				knockout, smask.lookup("/S") == "/Alpha", transferFunc, backdrop);
	}

	//------------------------------------------------------------------------
	// path painting

	private void doStroke() {
		if (state.isPath() && out.needNonText()) {
			if (state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern) {
				doPatternFill(true, false);
			} else {
				out.stroke(state);
			}
		}
		// doEndPath always runs, so a pending W clip is applied and the path is cleared even when
		// nothing is stroked.
		doEndPath();
	}

	private void doFill(boolean eo) {
		if (state.isPath() && out.needNonText()) {
			if (state.getFillColorSpace().getMode() == GfxColorSpace.csPattern) {
				doPatternFill(false, eo);
			} else if (eo) {
				out.eoFill(state, true);
			} else {
				out.fill(state, true);
			}
		}
		doEndPath();
	}

	private void doFillStroke(boolean eo) {
		if (state.isPath() && out.needNonText()) {
			// With a pattern on either side, fill and stroke are done one after the other; the
			// combined device call is only used with plain colours on both.
			boolean fillPattern = state.getFillColorSpace().getMode() == GfxColorSpace.csPattern;
			boolean strokePattern = state.getStrokeColorSpace().getMode() == GfxColorSpace.csPattern;
			if (!fillPattern && !strokePattern) {
				if (eo) {
					out.eoFillStroke(state, true);
				} else {
					out.fillStroke(state, true);
				}
			} else {
				if (fillPattern) {
					doPatternFill(false, eo);
				} else if (eo) {
					out.eoFill(state, true);
				} else {
					out.fill(state, true);
				}
				if (strokePattern) {
					doPatternFill(true, false);
				} else {
					out.stroke(state);
				}
			}
		}
		doEndPath();
	}

	private void doEndPath() {
		// The clip is applied only when the path has a current point; the pending mark is cleared
		// either way.
		if (clip != 0 && state.isCurPt()) {
			state.clip();
			if (clip == 1) {
				out.clip(state);
			} else {
				out.eoClip(state);
			}
		}
		clip = 0;
		state.clearPath();
	}

	private void clipToRect(float x0, float y0, float x1, float y1) {
		// Replaces the current path and adds the clip without a save, so the clip lasts until the
		// enclosing restore.
		state.clearPath();
		state.moveTo(x0, y0);
		state.lineTo(x1, y0);
		state.lineTo(x1, y1);
		state.lineTo(x0, y1);
		state.closePath();
		state.clip();
		out.clip(state);
		state.clearPath();
	}

	private void setCTM(float[] m) {
		// Replaces the CTM instead of concatenating to it, and tells the device the new matrix.
		state.setCTM(m[0], m[1], m[2], m[3], m[4], m[5]);
		out.updateCTM(state, m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	//------------------------------------------------------------------------
	// colour

	private void setColor(boolean stroke, GfxColorSpace cs, int n) {
		if (ignoreColors) {
			return;
		}
		GfxColor color = new GfxColor();
		for (int i = 0; i < n; ++i) {
			// Components come from args[0..n-1], where nums has placed them.
			color.c[i] = GfxColor.dblToCol(f(i));
		}
		if (stroke) {
			// A plain colour drops any pattern set before.
			state.setStrokePattern(null);
			state.setStrokeColorSpace(cs);
			state.setStrokeColor(color);
			out.updateStrokeColorSpace(state);
		} else {
			state.setFillPattern(null);
			state.setFillColorSpace(cs);
			state.setFillColor(color);
			out.updateFillColorSpace(state);
		}
	}

	private void opSetColorSpace(boolean stroke, String name) {
		if (ignoreColors) {
			return;
		}
		GfxColorSpace cs = lookupColorSpace(name);
		if (cs == null) {
			PDFError.error(-1, "Bad color space '" + name + "'");
			return;
		}
		if (stroke) {
			state.setStrokePattern(null);
			state.setStrokeColorSpace(cs);
			// A new space starts with that space's default colour.
			state.setStrokeColor(cs.getDefaultColor());
			out.updateStrokeColorSpace(state);
		} else {
			state.setFillPattern(null);
			state.setFillColorSpace(cs);
			state.setFillColor(cs.getDefaultColor());
			out.updateFillColorSpace(state);
		}
	}

	/**
	 * sc, scn, SC and SCN: components, or a pattern name after the components of an uncoloured
	 * pattern.
	 */
	private void opSetColorN(boolean stroke) {
		if (ignoreColors) {
			return;
		}
		GfxColorSpace cs = stroke ? state.getStrokeColorSpace() : state.getFillColorSpace();
		int n = numArgs;
		if (cs.getMode() == GfxColorSpace.csPattern) {
			if (n > 0 && args[n - 1] instanceof String) {
				// The pattern name is consumed before the components are read.
				GfxPattern pattern = res.lookupPattern((String)args[--n]);
				if (stroke) {
					state.setStrokePattern(pattern);
				} else {
					state.setFillPattern(pattern);
				}
			}
			// Example: /P1 scn with no underlying space only sets the pattern; 0.5 /P1 scn with an
			// underlying gray space also sets the colour to 0.5.
			if (n == 0 || ((GfxPatternColorSpace)cs).getUnder() == null) {
				return;
			}
		} else if (n != cs.getNComps()) {
			// A wrong count is reported but the components given are still used.
			PDFError.error(-1, "Incorrect number of arguments in set color operator");
		}
		GfxColor color = new GfxColor();
		// Non-number components stay 0 and components past the GfxColor size are dropped.
		for (int i = 0; i < n && i < color.c.length; ++i) {
			if (args[i] instanceof Number) {
				color.c[i] = GfxColor.dblToCol(((Number)args[i]).doubleValue());
			}
		}
		if (stroke) {
			state.setStrokeColor(color);
		} else {
			state.setFillColor(color);
		}
	}

	/**
	 * A colour space by resource name, or a device space by its own name.
	 */
	private GfxColorSpace lookupColorSpace(String name) {
		Object obj = res.lookupColorSpaceNF(name);
		if (obj instanceof PDFRef) {
			return res.getColorSpaceViaRefCache((PDFRef)obj);
		}
		// A name missing from the resources is looked up by itself, e.g. /DeviceRGB.
		return res.getColorSpaceViaNameCache(obj != null ? obj : name);
	}

	//------------------------------------------------------------------------
	// patterns and shadings

	/**
	 * Fills (or strokes) the current path with the pattern of the fill (stroke) colour.
	 */
	private void doPatternFill(boolean stroke, boolean eo) {
		GfxPattern pattern = stroke ? state.getStrokePattern() : state.getFillPattern();
		// Nothing is drawn without a pattern or once forms and pattern cells are nested maxNesting
		// deep.
		if (pattern == null || nesting >= maxNesting) {
			return;
		}
		GfxColorSpace cs = stroke ? state.getStrokeColorSpace() : state.getFillColorSpace();
		GfxColor color = stroke ? state.getStrokeColor() : state.getFillColor();
		// The save makes the clip, CTM and colour changes below end with this fill.
		saveState();
		if (stroke) {
			// Stroking with a pattern clips to the outline of the stroke and fills that.
			out.clipToStrokePath(state);
		} else {
			state.clip();
			if (eo) {
				out.eoClip(state);
			} else {
				out.clip(state);
			}
		}
		state.clearPath();
		if (pattern instanceof GfxTilingPattern) {
			doTilingPatternFill((GfxTilingPattern)pattern, ((GfxPatternColorSpace)cs).getUnder(), color);
		} else if (pattern instanceof GfxShadingPattern) {
			GfxShading shading = ((GfxShadingPattern)pattern).getShading();
			// A shading pattern lives in the page's or form's pattern space: its matrix is applied
			// to baseMatrix, not to the current CTM.
			setCTM(concat(((GfxShadingPattern)pattern).getMatrix(), baseMatrix));
			if (shading.getHasBackground()) {
				// The background covers the whole clip bounds, taken under the pattern matrix set
				// just before.
				float[] bb = state.getClipBBox();
				state.setFillColorSpace(shading.getColorSpace());
				out.updateFillColorSpace(state);
				fillPolygon(new float[] { bb[0], bb[1], bb[2], bb[1], bb[2], bb[3], bb[0], bb[3] }, 4,
						shading.getBackground(), null);
			}
			doShading(shading);
		}
		restoreState();
	}

	/**
	 * Draws the pattern cell at every step that meets the clip region. The cell of an uncoloured
	 * pattern is drawn in the given colour of the pattern's underlying space.
	 */
	private void doTilingPatternFill(GfxTilingPattern tp, GfxColorSpace under, GfxColor color) {
		float[] b = tp.getBBox();
		// The cell bbox is normalised, so reversed corners still give a positive box.
		float bx0 = Math.min(b[0], b[2]), by0 = Math.min(b[1], b[3]);
		float bx1 = Math.max(b[0], b[2]), by1 = Math.max(b[1], b[3]);
		float xStep = Math.abs(tp.getXStep()), yStep = Math.abs(tp.getYStep());
		float[] m = concat(tp.getMatrix(), baseMatrix);
		setCTM(m);
		float[] area = state.getClipBBox();
		// Example: cell 0 0 10 10, step 10 and clip bounds 0 to 95 give i0 = floor(-10 / 10) = -1
		// and i1 = ceil(95 / 10) = 10, twelve columns.
		int i0 = (int)Math.floor((area[0] - bx1) / xStep), i1 = (int)Math.ceil((area[2] - bx0) / xStep);
		int j0 = (int)Math.floor((area[1] - by1) / yStep), j1 = (int)Math.ceil((area[3] - by0) / yStep);
		// The product is taken in double, so huge index ranges cannot overflow int before the
		// comparison.
		if (((double)i1 - i0 + 1) * ((double)j1 - j0 + 1) > maxTiles) {
			PDFError.error(-1, "Too many pattern tiles");
			return;
		}
		boolean oldIgnore = ignoreColors;
		GfxColorSpace cs = grayCS;
		GfxColor c = grayCS.getDefaultColor();
		// An uncoloured cell (paint type 2) draws in the colour given with the pattern when there
		// is an underlying space; otherwise cells start in default gray.
		if (tp.getPaintType() == 2) {
			if (under != null) {
				cs = under;
				c = color;
			}
		}
		state.setFillColorSpace(cs);
		state.setFillColor(c);
		state.setFillPattern(null);
		state.setStrokeColorSpace(cs);
		state.setStrokeColor(c);
		state.setStrokePattern(null);
		out.updateFillColorSpace(state);
		out.updateStrokeColorSpace(state);
		// In an uncoloured cell the cell's own colour operators are ignored.
		ignoreColors = tp.getPaintType() == 2;
		GfxResources oldRes = res;
		float[] oldBase = baseMatrix;
		// Cell resources chain to the current ones; no device and no progress range are given.
		res = new GfxResources(xref, tp.getResDict(), res, null, 0, 0);
		++nesting;
		for (int j = j0; j <= j1 && !aborted; ++j) {
			for (int i = i0; i <= i1 && !aborted; ++i) {
				saveState();
				// Each tile shifts the pattern matrix by whole steps: translation (i * xStep, j *
				// yStep) applied before m.
				setCTM(concat(new float[] { 1, 0, 0, 1, i * xStep, j * yStep }, m));
				// Patterns used inside the cell are placed relative to this tile.
				baseMatrix = state.getfloatCTM();
				// Each tile is clipped to the cell bbox, so content spilling past it stays hidden.
				clipToRect(bx0, by0, bx1, by1);
				go(new Parser(xref, new Lexer(xref, tp.getContentStream()), false), false);
				restoreState();
			}
		}
		--nesting;
		res = oldRes;
		baseMatrix = oldBase;
		ignoreColors = oldIgnore;
	}

	private void opShFill(String name) {
		// Shadings are skipped when the device wants no non-text output.
		if (!out.needNonText()) {
			return;
		}
		GfxShading shading = res.lookupShading(name);
		if (shading == null) {
			return;
		}
		// The save makes the bbox clip and the shading's colour space end with this operator.
		saveState();
		doShading(shading);
		restoreState();
	}

	/**
	 * Paints a shading over the clip region, in the current user space, clipped to its /BBox.
	 */
	private void doShading(GfxShading shading) {
		// The /BBox clip is added without a save of its own, so it lasts until the caller's
		// restore.
		if (shading.getHasBBox()) {
			GfxBBox b = shading.getBBox();
			clipToRect(b.x0, b.y0, b.x1, b.y1);
		}
		state.setFillColorSpace(shading.getColorSpace());
		state.setFillPattern(null);
		out.updateFillColorSpace(state);
		// Shading types other than 1 to 7 draw nothing.
		switch (shading.getType()) {
		case 1:
			doFunctionShFill((GfxFunctionShading)shading);
			break;
		case 2:
			doAxialShFill((GfxAxialShading)shading);
			break;
		case 3:
			doRadialShFill((GfxRadialShading)shading);
			break;
		case 4:
		case 5:
			doGouraudShFill((GfxGouraudTriangleShading)shading);
			break;
		case 6:
		case 7:
			doPatchMeshShFill((GfxPatchMeshShading)shading);
			break;
		}
	}

	/**
	 * Fills a polygon (x, y pairs) in one colour; hole, when given, is cut out of it.
	 */
	private void fillPolygon(float[] xy, int n, GfxColor color, float[] hole) {
		GfxPath path = new GfxPath();
		addPolygon(path, xy, n);
		if (hole != null) {
			// The hole is added as a second subpath; callers pass it with reversed winding.
			addPolygon(path, hole, hole.length / 2);
		}
		state.setPath(path);
		state.setFillColor(color);
		out.fill(state, false);
		state.clearPath();
	}

	private static void addPolygon(GfxPath path, float[] xy, int n) {
		path.moveTo(xy[0], xy[1]);
		for (int i = 1; i < n; ++i) {
			path.lineTo(xy[2 * i], xy[2 * i + 1]);
		}
		path.closePath();
	}

	// the colour as 0xRRGGBB, to merge steps that look the same
	private int rgbKey(GfxColor color) {
		// Colours that map to the same 8-bit RGB get the same key, so neighbouring steps merge
		// into one polygon.
		GfxRGB rgb = state.getFillColorSpace().getRGB(color);
		return (GfxColor.colToByte(rgb.r) << 16) | (GfxColor.colToByte(rgb.g) << 8) | GfxColor.colToByte(rgb.b);
	}

	// the length of a user-space vector in device pixels
	private float devLength(float dx, float dy) {
		float[] m = state.getfloatCTM();
		// Example: CTM [2 0 0 2 0 0] maps (3, 4) to (6, 8), length 10.
		return (float)Math.hypot(m[0] * dx + m[2] * dy, m[1] * dx + m[3] * dy);
	}

	private static int clampSteps(float n, int min, int max) {
		// Example with min 1 and max 64: 3.7 gives 3, 0.2 gives 1, 500 gives 64.
		return n < min ? min : (n > max ? max : (int)n);
	}

	private void doFunctionShFill(GfxFunctionShading sh) {
		float[] m = sh.getMatrix();
		// The shading matrix is put on top of the CTM and not taken off here; the caller's restore
		// does that.
		setCTM(concat(m, state.getfloatCTM()));
		float x0 = sh.getDomainX0(), y0 = sh.getDomainY0(), x1 = sh.getDomainX1(), y1 = sh.getDomainY1();
		// Cells are about four device pixels wide and high, between 1 and 64 on each axis.
		int nx = clampSteps(devLength(x1 - x0, 0) / 4, 1, 64), ny = clampSteps(devLength(0, y1 - y0) / 4, 1, 64);
		for (int j = 0; j < ny && !aborted; ++j) {
			float ya = y0 + (y1 - y0) * j / ny, yb = y0 + (y1 - y0) * (j + 1) / ny;
			int start = 0, key = 0;
			GfxColor color = null;
			for (int i = 0; i <= nx; ++i) {
				// Each cell takes the colour at its centre; the extra step i = nx has no colour
				// and key -1, forcing the last run to be drawn.
				GfxColor c = i < nx ? sh.getColor(x0 + (x1 - x0) * (i + 0.5) / nx, (ya + yb) / 2) : null;
				int k = c != null ? rgbKey(c) : -1;
				// Example: keys A A B then the end draw two rectangles, cells 0 to 2 in A and cell
				// 2 to 3 in B.
				if (color != null && k != key) {
					float xa = x0 + (x1 - x0) * start / nx, xb = x0 + (x1 - x0) * i / nx;
					fillPolygon(new float[] { xa, ya, xb, ya, xb, yb, xa, yb }, 4, color, null);
				}
				if (color == null || k != key) {
					color = c;
					key = k;
					start = i;
				}
			}
		}
	}

	/**
	 * Strips across the axis: one colour before t0 and after t1 when extended, steps of about two
	 * pixels in between, neighbours of the same colour merged.
	 */
	private void doAxialShFill(GfxAxialShading sh) {
		float[] bb = state.getClipBBox();
		float x0 = sh.getCoordX0(), y0 = sh.getCoordY0();
		float dx = sh.getCoordX1() - x0, dy = sh.getCoordY1() - y0;
		float len2 = dx * dx + dy * dy;
		if (len2 == 0) {
			return;
		}
		float len = (float)Math.sqrt(len2);
		float sMin = Float.MAX_VALUE, sMax = -Float.MAX_VALUE, w = 0;
		for (int k = 0; k < 4; ++k) {
			// Corners of the clip box: k = 0..3 gives (bb[0], bb[1]), (bb[2], bb[1]), (bb[0],
			// bb[3]), (bb[2], bb[3]). s is each corner's position along the axis, 0 at the start
			// point and 1 at the end.
			float cx = bb[(k & 1) * 2] - x0, cy = bb[1 + (k & 2)] - y0;
			float s = (cx * dx + cy * dy) / len2;
			sMin = Math.min(sMin, s);
			sMax = Math.max(sMax, s);
			// w is the greatest distance of a corner from the axis line.
			w = Math.max(w, Math.abs(cy * dx - cx * dy) / len);
		}
		if (!sh.getExtend0()) {
			// Without extension painting stops at the axis ends: an axis from (0,0) to (100,0)
			// over a clip box 0..200 by 0..50 gives sMin 0, sMax 2 and w 50, and with no end
			// extension sMax becomes 1.
			sMin = Math.max(sMin, 0);
		}
		if (!sh.getExtend1()) {
			sMax = Math.min(sMax, 1);
		}
		if (sMin >= sMax) {
			return;
		}
		// Strips reach w + 1 to each side of the axis, so they cover the clip region.
		float nx = -dy / len * (w + 1), ny = dx / len * (w + 1);
		float t0 = sh.getDomain0(), t1 = sh.getDomain1();
		float a = Math.max(sMin, 0), b = Math.min(sMax, 1);
		// Steps of about two device pixels across the axis part within [0, 1], between 1 and 256;
		// none when that part is empty.
		int n = a < b ? clampSteps(devLength(dx * (b - a), dy * (b - a)) / 2, 1, 256) : 0;
		float[] s = new float[n + 3];
		GfxColor[] colors = new GfxColor[n + 2];
		int m = 0;
		s[0] = sMin;
		if (sMin < a) {
			colors[m] = sh.getColor(t0);
			s[++m] = a;
		}
		for (int i = 0; i < n; ++i) {
			// Each step takes the colour at its centre, mapped into the domain by t = t0 + (t1 -
			// t0) * s.
			colors[m] = sh.getColor(t0 + (t1 - t0) * (a + (b - a) * (i + 0.5f) / n));
			s[++m] = a + (b - a) * (i + 1) / n;
		}
		if (b < sMax) {
			colors[m] = sh.getColor(t1);
			s[++m] = sMax;
		}
		for (int i = 0, start = 0; i < m && !aborted; ++i) {
			// A strip is drawn when the next colour differs or at the end, spanning s[start] to
			// s[i + 1].
			if (i == m - 1 || rgbKey(colors[i]) != rgbKey(colors[i + 1])) {
				float xa = x0 + s[start] * dx, ya = y0 + s[start] * dy;
				float xb = x0 + s[i + 1] * dx, yb = y0 + s[i + 1] * dy;
				fillPolygon(new float[] { xa + nx, ya + ny, xb + nx, yb + ny, xb - nx, yb - ny, xa - nx, ya - ny }, 4,
						colors[i], null);
				start = i + 1;
			}
		}
	}

	/**
	 * Each step between two circles is painted as the hull of both, larger circles first, so
	 * the colour of a point is that of the last circle through it. The extensions run until the
	 * circles shrink to a point or cover (or leave) the clip region.
	 */
	private void doRadialShFill(GfxRadialShading sh) {
		float[] bb = state.getClipBBox();
		float x0 = sh.getCoordX0(), y0 = sh.getCoordY0(), r0 = sh.getCoordR0();
		float x1 = sh.getCoordX1(), y1 = sh.getCoordY1(), r1 = sh.getCoordR1();
		float t0 = sh.getDomain0(), t1 = sh.getDomain1();
		// Without extension painting runs from s = 0 to 1; with it, to where radialExtent says the
		// circles stop mattering.
		float sA = sh.getExtend0() ? radialExtent(bb, x0, y0, r0, x1, y1, r1, -1) : 0;
		float sB = sh.getExtend1() ? radialExtent(bb, x0, y0, r0, x1, y1, r1, 1) : 1;
		float dr = r1 - r0;
		float rMax = Math.max(Math.max(r0 + sA * dr, r0 + sB * dr), Math.max(r0, r1));
		int nPts = clampSteps((float)(Math.PI * state.transformWidth(rMax) / 3), 16, 128);
		// Steps follow the device length of the larger of the radius change and the centre shift
		// (x plus y distance), about two pixels each, 1 to 256.
		int n = clampSteps(devLength(Math.max(Math.abs(dr), Math.abs(x1 - x0) + Math.abs(y1 - y0)), 0) / 2, 1, 256);
		float[] s = new float[n + 3];
		GfxColor[] colors = new GfxColor[n + 2];
		int m = 0;
		s[0] = sA;
		if (sA < 0) {
			colors[m] = sh.getColor(t0);
			s[++m] = 0;
		}
		for (int i = 0; i < n; ++i) {
			colors[m] = sh.getColor(t0 + (t1 - t0) * (i + 0.5f) / n);
			s[++m] = (i + 1f) / n;
		}
		if (sB > 1) {
			colors[m] = sh.getColor(t1);
			s[++m] = sB;
		}
		// without extension the inside of the smaller end circle stays unpainted
		float[] hole = null;
		float dc = (float)Math.hypot(x1 - x0, y1 - y0);
		// The hole applies when the smaller end circle lies wholly inside the other one, dc + r0
		// <= r1 or dc + r1 <= r0.
		if (!sh.getExtend0() && dr > 0 && dc + r0 <= r1) {
			hole = circle(x0, y0, r0, nPts, true);
		} else if (!sh.getExtend1() && dr < 0 && dc + r1 <= r0) {
			hole = circle(x1, y1, r1, nPts, true);
		}
		// merge runs of one colour into segments
		int[] segStart = new int[m];
		int nSegs = 0;
		for (int i = 0, start = 0; i < m; ++i) {
			if (i == m - 1 || rgbKey(colors[i]) != rgbKey(colors[i + 1])) {
				segStart[nSegs++] = start;
				start = i + 1;
			}
		}
		float[] pts = new float[4 * nPts];
		float[] hull = new float[8 * nPts];
		for (int k = 0; k < nSegs && !aborted; ++k) {
			// When the radius grows with s, later segments have the larger circles and are painted
			// first, so each inner, smaller segment is painted over them.
			int seg = dr > 0 ? nSegs - 1 - k : k;
			int i0 = segStart[seg], i1 = seg + 1 < nSegs ? segStart[seg + 1] : m;
			// A segment spans s[i0] to s[i1] and takes the colour of its last step.
			float sa = s[i0], sb = s[i1];
			// The radius is clamped at 0 where an extension passes the point circle.
			System.arraycopy(circle(x0 + sa * (x1 - x0), y0 + sa * (y1 - y0), Math.max(r0 + sa * dr, 0), nPts, false),
					0, pts, 0, 2 * nPts);
			System.arraycopy(circle(x0 + sb * (x1 - x0), y0 + sb * (y1 - y0), Math.max(r0 + sb * dr, 0), nPts, false),
					0, pts, 2 * nPts, 2 * nPts);
			// The hull of both end circles covers every circle in between.
			fillPolygon(hull, convexHull(pts, 2 * nPts, hull), colors[i1 - 1], hole);
		}
	}

	// the s beyond 0 (dir -1) or 1 (dir 1) where the extension of a radial shading can stop
	private static float radialExtent(float[] bb, float x0, float y0, float r0, float x1, float y1, float r1,
			int dir) {
		float dr = r1 - r0;
		// When the circles shrink in this direction the extension stops at zero radius: r0 10, r1
		// 20 and dir -1 give s = -1.
		if (dr * dir < 0) {
			return -r0 / dr;
		}
		float base = dir < 0 ? 0 : 1;
		// Otherwise s moves 1, 2, 4, ... up to 65536 past the end, stopping when the circle covers
		// all four clip corners or no longer reaches the clip box.
		for (float k = 1; k <= 65536; k *= 2) {
			float s = base + dir * k;
			float cx = x0 + s * (x1 - x0), cy = y0 + s * (y1 - y0), r = r0 + s * dr;
			float far = 0;
			for (int i = 0; i < 4; ++i) {
				far = Math.max(far, (float)Math.hypot(bb[(i & 1) * 2] - cx, bb[1 + (i & 2)] - cy));
			}
			// ox and oy are the distances from the centre to the box on each axis, 0 when the
			// centre is within the box on that axis.
			float ox = Math.max(Math.max(bb[0] - cx, cx - bb[2]), 0), oy = Math.max(Math.max(bb[1] - cy, cy - bb[3]), 0);
			if (far <= r || Math.hypot(ox, oy) > r) {
				return s;
			}
		}
		return base + dir * 65536;
	}

	private static float[] circle(float cx, float cy, float r, int n, boolean reverse) {
		float[] xy = new float[2 * n];
		for (int i = 0; i < n; ++i) {
			// reverse runs the angles backwards for the opposite winding; i = 0 then sits at 2π,
			// the same point as 0.
			double a = 2 * Math.PI * (reverse ? n - i : i) / n;
			xy[2 * i] = cx + r * (float)Math.cos(a);
			xy[2 * i + 1] = cy + r * (float)Math.sin(a);
		}
		return xy;
	}

	/**
	 * The convex hull (monotone chain) of n points, written to hull; returns its point count.
	 */
	private static int convexHull(float[] pts, int n, float[] hull) {
		Integer[] idx = new Integer[n];
		for (int i = 0; i < n; ++i) {
			idx[i] = i;
		}
		// Sorts point indices by x, then y, as the monotone chain needs.
		java.util.Arrays.sort(idx, (p, q) -> pts[2 * p] != pts[2 * q] ? Float.compare(pts[2 * p], pts[2 * q])
				: Float.compare(pts[2 * p + 1], pts[2 * q + 1]));
		int k = 0;
		for (int j = 0; j < n; ++j) {
			// Lower hull; min 2 means the first point is never popped.
			k = hullAdd(hull, k, 2, pts, idx[j]);
		}
		// Upper hull from the second-last point back; lower = k + 1 keeps pops from reaching the
		// lower hull's points.
		for (int j = n - 2, lower = k + 1; j >= 0; --j) {
			k = hullAdd(hull, k, lower, pts, idx[j]);
		}
		// The chain ends on the first point again, which is dropped; at least one point is
		// returned. Example: the corners of the unit square give four points, counterclockwise
		// from (0,0).
		return Math.max(k - 1, 1);
	}

	// appends point i after dropping the points that would make a clockwise turn
	private static int hullAdd(float[] hull, int k, int min, float[] pts, int i) {
		// Points that turn clockwise or lie on a line with the last two are dropped.
		while (k >= min && cross(hull, k, pts[2 * i], pts[2 * i + 1]) <= 0) {
			--k;
		}
		hull[2 * k] = pts[2 * i];
		hull[2 * k + 1] = pts[2 * i + 1];
		return k + 1;
	}

	private static float cross(float[] h, int k, float x, float y) {
		// Positive when (x, y) lies to the left of the line from the second-last to the last hull
		// point.
		float ax = h[2 * k - 4], ay = h[2 * k - 3], bx = h[2 * k - 2], by = h[2 * k - 1];
		return (bx - ax) * (y - ay) - (by - ay) * (x - ax);
	}

	private void doGouraudShFill(GfxGouraudTriangleShading sh) {
		int nComps = sh.getColorSpace().getNComps();
		for (int t = 0; t < sh.getNTriangles() && !aborted; ++t) {
			gouraudFill(sh.getTriangleX(t, 0), sh.getTriangleY(t, 0), sh.getTriangleColor(t, 0),
					sh.getTriangleX(t, 1), sh.getTriangleY(t, 1), sh.getTriangleColor(t, 1),
					sh.getTriangleX(t, 2), sh.getTriangleY(t, 2), sh.getTriangleColor(t, 2), nComps, 0);
		}
	}

	/**
	 * Splits a triangle in four until its corners differ by less than 1/64 in every component,
	 * it is under three pixels, or six levels deep; then fills it with the mean colour.
	 */
	private void gouraudFill(float xa, float ya, GfxColor ca, float xb, float yb, GfxColor cb, float xc, float yc,
			GfxColor cc, int nComps, int depth) {
		// Flat after six levels, at most 4096 pieces per triangle, or when both edges from the
		// first corner are under three device pixels.
		boolean flat = depth >= 6 || (devLength(xb - xa, yb - ya) < 3 && devLength(xc - xa, yc - ya) < 3);
		boolean same = !flat;
		for (int i = 0; i < nComps && same; ++i) {
			int lo = Math.min(ca.c[i], Math.min(cb.c[i], cc.c[i])), hi = Math.max(ca.c[i], Math.max(cb.c[i], cc.c[i]));
			// 0x400 is the largest spread in one component that still counts as the same colour.
			same = hi - lo < 0x400;
		}
		if (flat || same) {
			GfxColor c = new GfxColor();
			for (int i = 0; i < nComps; ++i) {
				c.c[i] = (ca.c[i] + cb.c[i] + cc.c[i]) / 3;
			}
			fillPolygon(new float[] { xa, ya, xb, yb, xc, yc }, 3, c, null);
			return;
		}
		GfxColor cab = mix(ca, cb, nComps), cbc = mix(cb, cc, nComps), cca = mix(cc, ca, nComps);
		float xab = (xa + xb) / 2, yab = (ya + yb) / 2, xbc = (xb + xc) / 2, ybc = (yb + yc) / 2;
		float xca = (xc + xa) / 2, yca = (yc + ya) / 2;
		// Four pieces: the three corner triangles and the middle one formed by the edge midpoints.
		gouraudFill(xa, ya, ca, xab, yab, cab, xca, yca, cca, nComps, depth + 1);
		gouraudFill(xab, yab, cab, xb, yb, cb, xbc, ybc, cbc, nComps, depth + 1);
		gouraudFill(xca, yca, cca, xbc, ybc, cbc, xc, yc, cc, nComps, depth + 1);
		gouraudFill(xab, yab, cab, xbc, ybc, cbc, xca, yca, cca, nComps, depth + 1);
	}

	private static GfxColor mix(GfxColor a, GfxColor b, int nComps) {
		GfxColor c = new GfxColor();
		for (int i = 0; i < nComps; ++i) {
			c.c[i] = (a.c[i] + b.c[i]) / 2;
		}
		return c;
	}

	/**
	 * Each patch is cut into a grid of cells (about six pixels, at most 32 a side, or 8 in a
	 * mesh of many patches), each filled with the colour at its centre.
	 */
	private void doPatchMeshShFill(GfxPatchMeshShading sh) {
		// Meshes of more than 16 patches get a coarser grid, at most 8 cells a side instead of 32.
		int maxCells = sh.getNPatches() > 16 ? 8 : 32;
		for (int k = 0; k < sh.getNPatches() && !aborted; ++k) {
			GfxPatchMeshShading.GfxPatch p = sh.getPatch(k);
			float xMin = Float.MAX_VALUE, yMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					xMin = Math.min(xMin, p.x[i][j]);
					xMax = Math.max(xMax, p.x[i][j]);
					yMin = Math.min(yMin, p.y[i][j]);
					yMax = Math.max(yMax, p.y[i][j]);
				}
			}
			// Cells are about six device pixels along the larger side of the patch's control-point
			// bounds.
			int n = clampSteps(Math.max(devLength(xMax - xMin, 0), devLength(0, yMax - yMin)) / 6, 1, maxCells);
			float[] gx = new float[(n + 1) * (n + 1)], gy = new float[gx.length];
			for (int i = 0; i <= n; ++i) {
				for (int j = 0; j <= n; ++j) {
					// Each grid point is the bicubic Bernstein blend of the 4 x 4 control points.
					float u = (float)i / n, v = (float)j / n;
					float x = 0, y = 0;
					for (int a = 0; a < 4; ++a) {
						for (int b = 0; b < 4; ++b) {
							float w = bernstein(a, u) * bernstein(b, v);
							x += w * p.x[a][b];
							y += w * p.y[a][b];
						}
					}
					gx[i * (n + 1) + j] = x;
					gy[i * (n + 1) + j] = y;
				}
			}
			double[] in = new double[32];
			for (int i = 0; i < n; ++i) {
				for (int j = 0; j < n; ++j) {
					double u = (i + 0.5) / n, v = (j + 0.5) / n;
					for (int c = 0; c < 32; ++c) {
						// The colour at a cell centre is blended between the patch's four corner
						// colours, in all 32 component slots.
						in[c] = (1 - u) * ((1 - v) * p.color[0][0][c] + v * p.color[0][1][c])
								+ u * ((1 - v) * p.color[1][0][c] + v * p.color[1][1][c]);
					}
					// Grid index q = i * (n + 1) + j; with n = 2, cell (0,0) uses points 0, 1, 4
					// and 3.
					int q = i * (n + 1) + j;
					fillPolygon(new float[] { gx[q], gy[q], gx[q + 1], gy[q + 1], gx[q + n + 2], gy[q + n + 2],
							gx[q + n + 1], gy[q + n + 1] }, 4, sh.getColor(in), null);
				}
			}
		}
	}

	private static float bernstein(int i, float t) {
		float s = 1 - t;
		// Cubic Bernstein weights, summing to 1: t = 0.5 gives 0.125, 0.375, 0.375, 0.125.
		return i == 0 ? s * s * s : i == 1 ? 3 * t * s * s : i == 2 ? 3 * t * t * s : t * t * t;
	}

	//------------------------------------------------------------------------
	// text

	private void opShowSpaceText(PDFArray a) {
		GfxFont font = state.getFont();
		if (font == null) {
			PDFError.error(-1, "No font in show/space");
			return;
		}
		boolean vert = font.getWMode() == 1;
		for (int i = 0; i < a.getLength(); ++i) {
			Object obj = a.get(i);
			if (obj instanceof Number) {
				// A number moves the text left by number / 1000 of the font size: 250 with size 12
				// shifts by -3, scaled by Tz when horizontal, along y in vertical mode.
				float d = -((Number)obj).floatValue() * 0.001f * state.getFontSize();
				if (vert) {
					state.textShift(0, d);
				} else {
					state.textShift(d * state.getHorizScaling(), 0);
				}
			} else if (obj instanceof PDFString) {
				doShowText(((PDFString)obj).getString());
			} else {
				PDFError.error(-1, "Element of show/space array must be number or string");
			}
		}
	}

	/**
	 * Shows a string: per glyph, or in one call when the device allows fast text (an upright
	 * 8-bit font with no spacing, scaling, rise or render mode).
	 */
	private void doShowText(String s) {
		GfxFont font = state.getFont();
		if (font == null) {
			PDFError.error(-1, "No font in show");
			return;
		}
		boolean type3 = font.getType() == GfxFont.fontType3;
		out.beginString(state, s);
		if (!type3 && out.fastText()) {
			doShowTextFast(font, s);
			out.endString(state);
			return;
		}
		GfxFontChar ch = fontChar;
		float fontSize = state.getFontSize(), hs = state.getHorizScaling();
		float[] tm = state.getTextMat();
		// Rise moves the glyph along the text y axis, through the text matrix's second column.
		float riseX = tm[2] * state.getRise(), riseY = tm[3] * state.getRise();
		boolean vert = font.getWMode() == 1;
		int render = state.getRender();
		int len = s.length();
		for (int pos = 0; pos < len;) {
			font.getNextChar(ch, s, pos, len - pos);
			// At least one byte is consumed, so the loop always advances.
			int n = Math.max(ch.n, 1);
			float spacing = state.getCharSpace();
			// Word spacing applies only to a one-byte code 32.
			if (n == 1 && s.charAt(pos) == ' ') {
				spacing += state.getWordSpace();
			}
			float tdx, tdy, ox = 0, oy = 0;
			if (vert) {
				tdx = 0;
				tdy = ch.dy * 0.001f * fontSize + spacing;
				ox = ch.originX * 0.001f * fontSize;
				oy = ch.originY * 0.001f * fontSize;
			} else {
				// Example: width 500, size 10, Tc 1 and Tz 100 give an advance of (5 + 1) * 1 = 6.
				tdx = (ch.dx * 0.001f * fontSize + spacing) * hs;
				tdy = 0;
			}
			float x = state.getCurX() + riseX, y = state.getCurY() + riseY;
			// The first Unicode value if the font gives one, else the code.
			char text = (char)(ch.uLen > 0 ? ch.u[0] : ch.code);
			if (render >= 4) {
				// In a clipping render mode the outline is added before the glyph is drawn.
				addTextClip(font, ch.code, x, y, ch.dx);
			}
			if (type3) {
				// Advance and origin go through the linear part of the text matrix before reaching
				// the device.
				out.drawCharType3(state, x, y, tm[0] * tdx + tm[2] * tdy, tm[1] * tdx + tm[3] * tdy,
						tm[0] * ox + tm[2] * oy, tm[1] * ox + tm[3] * oy, (char)ch.code, n, text,
						type3Matrix(font, x, y));
			} else {
				out.drawChar(state, x, y, tm[0] * tdx + tm[2] * tdy, tm[1] * tdx + tm[3] * tdy,
						tm[0] * ox + tm[2] * oy, tm[1] * ox + tm[3] * oy, (char)ch.code, n, text);
			}
			// The shift uses the text-space advance; the state applies the matrices itself.
			state.textShift(tdx, tdy);
			pos += n;
		}
		out.endString(state);
	}

	private void doShowTextFast(GfxFont font, String s) {
		int len = s.length();
		// The fast path applies no spacing, rise or Tz, only glyph widths times the font size.
		if (len == 0) {
			return;
		}
		if (len == 1) {
			font.getNextChar(fontChar, s, 0, 1);
			float dx = fontChar.dx * 0.001f * state.getFontSize();
			out.drawCharFast(state, state.getCurX(), state.getCurY(), state.getTextMat()[0] * dx,
					(char)(fontChar.uLen > 0 ? fontChar.u[0] : fontChar.code), (char)fontChar.code);
			state.textShift(dx, 0);
			return;
		}
		char[] text = new char[len], glyphs = new char[len];
		float[] xPts = new float[len + 1];
		float scale = 0.001f * state.getFontSize(), tm0 = state.getTextMat()[0];
		float x = state.getCurX(), tx = 0;
		int n = 0;
		for (int pos = 0; pos < len; ++n) {
			font.getNextChar(fontChar, s, pos, len - pos);
			glyphs[n] = (char)fontChar.code;
			text[n] = (char)(fontChar.uLen > 0 ? fontChar.u[0] : fontChar.code);
			// Example: two glyphs of width 500 at size 10, tm0 1 and x 100 give edges 100, 105 and
			// 110.
			xPts[n] = x + tm0 * tx;
			tx += fontChar.dx * scale;
			pos += Math.max(fontChar.n, 1);
		}
		xPts[n] = x + tm0 * tx;
		out.drawStringFast(state, text, glyphs, xPts, state.getCurY(), n);
		state.textShift(tx, 0);
	}

	/**
	 * Glyph space of a Type 3 glyph drawn at (x, y) to device space.
	 */
	private float[] type3Matrix(GfxFont font, float x, float y) {
		float[] fm = font.getFontMatrix(), tm = state.getTextMat();
		float fs = state.getFontSize(), h = fs * state.getHorizScaling();
		// The font matrix is scaled by the font size, with Tz on the x column only.
		float[] m = { fm[0] * h, fm[1] * fs, fm[2] * h, fm[3] * fs, fm[4] * h, fm[5] * fs };
		// Then the text matrix with its origin moved to (x, y), then the CTM.
		return concat(concat(m, new float[] { tm[0], tm[1], tm[2], tm[3], x, y }), state.getfloatCTM());
	}

	/**
	 * Adds the outline of a glyph at (x, y) to the text clip: the font's own outline where the
	 * font file is loaded, otherwise its advance box from descent to ascent.
	 */
	private void addTextClip(GfxFont font, int code, float x, float y, float width) {
		Path glyph = null;
		float unit = 0.001f;
		int src = font.getFontSrc();
		// The font's own outline is used only for embedded or base-14 fonts whose glyph tables are
		// loaded and cover the code.
		if ((src == GfxFont.FONTSRC_EMBEDDED || src == GfxFont.FONTSRC_BASE14) && font.glyphPaths != null
				&& font.glyphPathLoaded != null && font.charToGlyphTable != null && code >= 0
				&& code < font.charToGlyphTable.length && font.glyphBoxHeight > 0) {
			int gid = font.charToGlyphTable[code];
			if (gid >= 0 && gid < font.glyphPaths.length) {
				// The lock keeps concurrent renderers from loading the same glyph twice.
				synchronized (font.glyphPathLoaded) {
					if (!font.glyphPathLoaded[gid]) {
						font.loadGlyphPath(gid);
					}
				}
				glyph = font.glyphPaths[gid];
				// Glyph path units are scaled to text space by the glyph box height.
				unit = 1 / font.glyphBoxHeight;
			}
		}
		if (glyph == null) {
			glyph = new Path();
			// The fallback box runs from descent to ascent, -250 and 750 when the font gives 0,
			// and is the glyph's advance wide.
			glyph.addRect(0, font.getDescent() != 0 ? font.getDescent() : -250, width,
					font.getAscent() != 0 ? font.getAscent() : 750, Path.Direction.CW);
			unit = 0.001f;
		}
		float[] tm = state.getTextMat();
		float a = unit * state.getFontSize() * state.getHorizScaling(), d = unit * state.getFontSize();
		Matrix m = new Matrix();
		// Row-major 3 x 3: glyph (gx, gy) maps to (a*tm0*gx + d*tm2*gy + x, a*tm1*gx + d*tm3*gy +
		// y).
		m.setValues(new float[] { a * tm[0], d * tm[2], x, a * tm[1], d * tm[3], y, 0, 0, 1 });
		if (textClip == null) {
			textClip = new GfxPath();
		}
		textClip.addGlyph(glyph, m);
	}

	//------------------------------------------------------------------------
	// XObjects and images

	private void opXObject(String name) {
		Object obj = res.lookupXObject(name);
		if (!(obj instanceof PDFStream)) {
			if (obj != null) {
				PDFError.error(-1, "XObject '" + name + "' is wrong type");
			}
			return;
		}
		PDFStream str = (PDFStream)obj;
		Object subtype = str.getDict().lookup("/Subtype");
		// The subtype is compared by identity with string literals, as are all names in this
		// class; /PS forms are skipped silently.
		if (subtype == "/Image") {
			if (out.needNonText() && res.showImages()) {
				// The unresolved reference goes along with the stream; inline images pass null.
				doImage(res.lookupXObjectNF(name), str, false);
			}
		} else if (subtype == "/Form") {
			doForm(str, null);
		} else if (subtype != "/PS") {
			PDFError.error(-1, "XObject subtype is missing or wrong type");
		}
	}

	/**
	 * Draws an image in the unit square of the CTM: a stencil mask, or a colour image with a
	 * soft mask, a stencil /Mask or colour-key /Mask.
	 */
	private void doImage(Object ref, PDFStream str, boolean inlineImg) {
		PDFDict dict = str.getDict();
		int width = intValue(dict.lookup("/Width"));
		int height = intValue(dict.lookup("/Height"));
		if (width < 1 || height < 1) {
			PDFError.error(-1, "Bad image parameters");
			return;
		}
		Object decode = dict.lookup("/Decode");
		// Masks are tried in order: stencil image, /SMask, a /Mask stream, then a colour-key /Mask
		// array.
		if (Boolean.TRUE.equals(dict.lookup("/ImageMask"))) {
			out.drawImageMask(state, ref, str, width, height, isInverted(decode), inlineImg, true);
			return;
		}
		GfxColorSpace cs = imageColorSpace(dict);
		GfxImageColorMap colorMap = imageColorMap(intValue(dict.lookup("/BitsPerComponent")), decode, cs);
		if (colorMap == null) {
			return;
		}
		Object obj = dict.lookup("/SMask");
		if (obj instanceof PDFStream) {
			PDFStream maskStr = (PDFStream)obj;
			PDFDict maskDict = maskStr.getDict();
			Object csObj = maskDict.lookup("/ColorSpace");
			GfxImageColorMap maskColorMap = imageColorMap(intValue(maskDict.lookup("/BitsPerComponent")),
					maskDict.lookup("/Decode"), csObj != null ? GfxColorSpace.parse(csObj) : grayCS);
			int maskWidth = intValue(maskDict.lookup("/Width")), maskHeight = intValue(maskDict.lookup("/Height"));
			// An unusable soft mask falls through to the /Mask checks.
			if (maskColorMap != null && maskWidth > 0 && maskHeight > 0) {
				out.drawSoftMaskedImage(out.pdfObserver, state, ref, str, width, height, colorMap, maskStr, maskWidth,
						maskHeight, maskColorMap, true);
				return;
			}
		}
		obj = dict.lookup("/Mask");
		if (obj instanceof PDFStream) {
			PDFDict maskDict = ((PDFStream)obj).getDict();
			int maskWidth = intValue(maskDict.lookup("/Width")), maskHeight = intValue(maskDict.lookup("/Height"));
			if (maskWidth > 0 && maskHeight > 0) {
				out.drawMaskedImage(state, ref, str, width, height, colorMap, (PDFStream)obj, maskWidth, maskHeight,
						isInverted(maskDict.lookup("/Decode")), true);
				return;
			}
		}
		int[] maskColors = null;
		// A colour key needs exactly two numbers per component, e.g. six for RGB; any other array
		// is ignored.
		if (obj instanceof PDFArray && ((PDFArray)obj).getLength() == 2 * cs.getNComps()) {
			maskColors = new int[((PDFArray)obj).getLength()];
			for (int i = 0; i < maskColors.length; ++i) {
				maskColors[i] = intValue(((PDFArray)obj).get(i));
			}
		}
		out.drawImage(state, ref, str, width, height, colorMap, maskColors, inlineImg, true);
	}

	private GfxImageColorMap imageColorMap(int bits, Object decode, GfxColorSpace cs) {
		// Bits must lie in 1 to 16 and the space must exist.
		if (cs == null || bits < 1 || bits > 16) {
			PDFError.error(-1, "Bad image parameters");
			return null;
		}
		try {
			return new GfxImageColorMap(bits, decode, cs);
		} catch (SyntaxException e) {
			PDFError.error(-1, e.getMessage());
			return null;
		}
	}

	private GfxColorSpace imageColorSpace(PDFDict dict) {
		Object obj = dict.lookupNF("/ColorSpace");
		if (obj instanceof PDFRef) {
			return res.getColorSpaceViaRefCache((PDFRef)obj);
		} else if (obj instanceof String) {
			return lookupColorSpace((String)obj);
		}
		// Arrays and other objects are looked up in the name cache keyed by the object itself.
		return obj != null ? res.getColorSpaceViaNameCache(obj) : null;
	}

	// a stencil or mask with /Decode [1 0]
	private static boolean isInverted(Object decode) {
		// [1 0] gives true, [0 1] false.
		return decode instanceof PDFArray && ((PDFArray)decode).get(0) instanceof Number
				&& ((Number)((PDFArray)decode).get(0)).intValue() == 1;
	}

	private static int intValue(Object obj) {
		return obj instanceof Number ? ((Number)obj).intValue() : 0;
	}

	/**
	 * BI: reads the image dictionary up to ID and the data up to EI into a stream of its own,
	 * which the device may decode again later.
	 */
	private void opBeginImage() {
		PDFDict dict = new PDFDict(xref);
		PDFObject tok = new PDFObject();
		parser.getObj(tok);
		// Type 4 tokens are keys; each value is the next parsed object.
		while (tok.type == 4) {
			String key = (String)tok.obj;
			for (int i = 0; i < inlineImageKeys.length; i += 2) {
				// Abbreviated keys become their full names, e.g. /W becomes /Width.
				if (key == inlineImageKeys[i]) {
					key = inlineImageKeys[i + 1];
				}
			}
			dict.add(key, parser.getObj());
			parser.getObj(tok);
		}
		if (tok.type != 5 || tok.obj != "ID") {
			PDFError.error(-1, "Missing ID in inline image");
			return;
		}
		// unfiltered data has a known length; filtered data ends at white space, EI, white space
		int n = 0;
		if (dict.lookup("/Filter") == null) {
			boolean mask = Boolean.TRUE.equals(dict.lookup("/ImageMask"));
			GfxColorSpace cs = mask ? null : imageColorSpace(dict);
			int nComps = mask ? 1 : (cs != null ? cs.getNComps() : 0);
			int bits = mask ? 1 : intValue(dict.lookup("/BitsPerComponent"));
			// Example: width 10, height 5, one 8-bit component gives 50 bytes; a 1-bit mask of
			// width 10 gives 5 * 2 = 10.
			n = intValue(dict.lookup("/Height")) * ((intValue(dict.lookup("/Width")) * nComps * bits + 7) / 8);
		}
		EmbedStream raw = new EmbedStream(parser.getStream(), parser.getLexer(), dict, false, 0);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(n, 256));
		int c = 0, p1 = ' ', p2 = ' ', dataLen = -1;
		// The known length is copied first, so EI bytes inside the data are not taken as the end.
		for (int i = 0; i < n && (c = raw.getChar()) != -1; ++i) {
			buf.write(c);
		}
		while (c != -1 && (c = raw.getChar()) != -1) {
			// The end is white space, E, I, followed by white space, a delimiter or the end of
			// input.
			if (Lexer.isSpace(p2) && p1 == 'E' && c == 'I') {
				int next = raw.lookChar();
				if (next == -1 || Lexer.isSpace(next) || next == '/' || next == '[' || next == '<' || next == '%') {
					// Without a known length the trailing white space and E are dropped: data ab
					// then space EI leaves buf holding ab, space, E, size 4, so the length is 2.
					dataLen = n > 0 ? n : Math.max(buf.size() - 2, 0);
					break;
				}
			}
			buf.write(c);
			p2 = p1;
			p1 = c;
		}
		if (dataLen < 0) {
			PDFError.error(-1, "Missing EI after inline image");
			// Without EI the known length is used, or 0 for filtered data.
			dataLen = Math.min(n, buf.size());
		}
		// The filters in the dictionary are stacked on the copied bytes.
		PDFStream str = new MemStream(buf.toByteArray(), 0, dataLen, dict).addFilters(dict);
		if (out.needNonText()) {
			doImage(null, str, true);
		}
	}

	//------------------------------------------------------------------------
	// forms

	/**
	 * A form XObject, with matrix in place of its /Matrix when given.
	 */
	private void doForm(PDFStream str, float[] matrix) {
		PDFDict dict = str.getDict();
		float[] bbox = new float[4];
		float[] m = { 1, 0, 0, 1, 0, 0 };
		if (!readFloats(dict.lookup("/BBox"), bbox)) {
			PDFError.error(-1, "Bad form bounding box");
			return;
		}
		if (matrix != null) {
			// A given matrix replaces /Matrix instead of combining with it.
			m = matrix;
		} else {
			readFloats(dict.lookup("/Matrix"), m);
		}
		Object obj = dict.lookup("/Resources");
		PDFDict resDict = obj instanceof PDFDict ? (PDFDict)obj : null;
		boolean transpGroup = false, isolated = false, knockout = false;
		GfxColorSpace blendingCS = null;
		// Only a /Group whose /S is /Transparency makes a transparency group.
		if ((obj = dict.lookup("/Group")) instanceof PDFDict && ((PDFDict)obj).lookup("/S") == "/Transparency") {
			PDFDict group = (PDFDict)obj;
			transpGroup = true;
			if ((obj = group.lookup("/CS")) != null) {
				blendingCS = GfxColorSpace.parse(obj);
			}
			isolated = Boolean.TRUE.equals(group.lookup("/I"));
			knockout = Boolean.TRUE.equals(group.lookup("/K"));
		}
		drawForm(str, resDict, m, bbox, transpGroup, false, blendingCS, isolated, knockout, false, null, null);
	}

	/**
	 * Runs a form in its own state, clipped to its bbox. A transparency group or soft mask starts
	 * with opacity 1, normal blending and no soft mask; the group is painted (or becomes the soft
	 * mask) once the state is restored.
	 */
	private void drawForm(PDFStream str, PDFDict resDict, float[] m, float[] bbox, boolean transpGroup,
			boolean softMask, GfxColorSpace blendingCS, boolean isolated, boolean knockout, boolean alpha,
			Function transferFunc, GfxColor backdropColor) {
		if (nesting >= maxNesting) {
			PDFError.error(-1, "Forms nested too deeply");
			return;
		}
		GfxResources oldRes = res;
		float[] oldBase = baseMatrix;
		// Form resources chain to the current ones and are dropped again after the run.
		res = new GfxResources(xref, resDict, res, null, 0, 0);
		saveState();
		state.concatCTM(m[0], m[1], m[2], m[3], m[4], m[5]);
		out.updateCTM(state, m[0], m[1], m[2], m[3], m[4], m[5]);
		clipToRect(bbox[0], bbox[1], bbox[2], bbox[3]);
		// The group bounds are the bbox mapped through the form's CTM.
		float[] devBBox = transformBox(bbox, state.getfloatCTM());
		if (softMask || transpGroup) {
			// A group or mask starts with normal blending, full opacity and no soft mask.
			state.setBlendMode(0);
			state.setFillOpacity(1);
			state.setStrokeOpacity(1);
			out.clearSoftMask(state);
			out.beginTransparencyGroup(state, devBBox, blendingCS, isolated, knockout, softMask);
		}
		// Patterns used inside the form are placed in the form's space.
		baseMatrix = state.getfloatCTM();
		++nesting;
		go(new Parser(xref, new Lexer(xref, str), false), false);
		--nesting;
		baseMatrix = oldBase;
		if (softMask || transpGroup) {
			// The group ends before the restore, while the form's state is still current.
			out.endTransparencyGroup(state);
		}
		restoreState();
		res = oldRes;
		// The mask is set or the group painted after the restore, so it acts in the state outside
		// the form.
		if (softMask) {
			out.setSoftMask(state, devBBox, alpha, transferFunc, backdropColor);
		} else if (transpGroup) {
			out.paintTransparencyGroup(state, devBBox);
		}
	}

	//------------------------------------------------------------------------
	// helpers

	/**
	 * Fills vals from an all-number array of the same length; false (vals unchanged) otherwise.
	 */
	private static boolean readFloats(Object obj, float[] vals) {
		// All or nothing: vals changes only when the length matches and every entry is a number.
		if (!(obj instanceof PDFArray) || ((PDFArray)obj).getLength() != vals.length) {
			return false;
		}
		float[] v = new float[vals.length];
		for (int i = 0; i < v.length; ++i) {
			Object obj2 = ((PDFArray)obj).get(i);
			if (!(obj2 instanceof Number)) {
				return false;
			}
			v[i] = ((Number)obj2).floatValue();
		}
		System.arraycopy(v, 0, vals, 0, v.length);
		return true;
	}

	// m1 then m2
	private static float[] concat(float[] m1, float[] m2) {
		// Example: a translation by (10, 0) followed by a scale of 2 gives [2 0 0 2 20 0].
		return new float[] { m1[0] * m2[0] + m1[1] * m2[2], m1[0] * m2[1] + m1[1] * m2[3],
				m1[2] * m2[0] + m1[3] * m2[2], m1[2] * m2[1] + m1[3] * m2[3],
				m1[4] * m2[0] + m1[5] * m2[2] + m2[4], m1[4] * m2[1] + m1[5] * m2[3] + m2[5] };
	}

	// the bounds (xMin, yMin, xMax, yMax) of a box mapped through m
	private static float[] transformBox(float[] box, float[] m) {
		float[] r = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int i = 0; i < 4; ++i) {
			// Corners as in doAxialShFill: i = 0..3 gives (x1,y1), (x2,y1), (x1,y2), (x2,y2).
			float x = box[(i & 1) * 2], y = box[1 + (i & 2)];
			float tx = m[0] * x + m[2] * y + m[4], ty = m[1] * x + m[3] * y + m[5];
			r[0] = Math.min(r[0], tx);
			r[1] = Math.min(r[1], ty);
			r[2] = Math.max(r[2], tx);
			r[3] = Math.max(r[3], ty);
		}
		return r;
	}
}
