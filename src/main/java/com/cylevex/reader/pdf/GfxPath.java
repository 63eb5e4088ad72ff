/*
 * Records path operations as op codes in ops and coordinate pairs in pts, both in user space, and
 * replays them through a six-entry CTM whenever a device path is needed. getNativePath builds the
 * Android path and leaves its device bounds in rectF, which getBBox and finalize rely on. finalize
 * must run before getPath and isRect, which only return what it stored. Glyph outlines are kept as
 * one separate path and appended after the subpaths.
 */
package com.cylevex.reader.pdf;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.reader.render.XYRect;

/**
 * The current path in user space: subpaths of lines and cubic Bezier curves, plus any glyph
 * outlines collected for a text clip. The output device takes it in device space through the
 * float CTM.
 */
class GfxPath {
	private static final byte MOVE = 0, LINE = 1, CURVE = 2, CLOSE = 3;

	// Device bounds left by the last getNativePath, getBBox or finalize.
	RectF rectF = new RectF();

	private byte[] ops = new byte[8];
	/**
	 * nOps and nPts are the used lengths of ops and pts; nSegs counts lines and curves only, never
	 * moves or closes.
	 */
	private int nOps;
	private float[] pts = new float[16];	// x, y pairs: one for a move or line, three for a curve
	private int nPts;
	private int nSegs;
	/**
	 * firstX and firstY mark the start of the current subpath, where closePath puts the current
	 * point back.
	 */
	private float firstX, firstY, curX, curY;
	private Path glyphs;					// user space
	private Path devPath;
	private boolean rect;

	boolean isCurPt() {
		// A lone move already counts as a current point, but isPath needs a drawn segment or
		// glyphs.
		return nOps > 0 || glyphs != null;
	}

	boolean isPath() {
		return nSegs > 0 || glyphs != null;
	}

	float getCurX() {
		return curX;
	}

	float getCurY() {
		return curY;
	}

	void moveTo(float x, float y) {
		// For example, moveTo(0,0) followed by moveTo(5,5) leaves a single MOVE at 5,5.
		if (nOps > 0 && ops[nOps - 1] == MOVE) {
			// a second move replaces an empty subpath
			nPts -= 2;
			--nOps;
		}
		add(MOVE, x, y);
		firstX = curX = x;
		firstY = curY = y;
	}

	void lineTo(float x, float y) {
		add(LINE, x, y);
		++nSegs;
		curX = x;
		curY = y;
	}

	void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		// A curve is one op but three points, and getNativePath relies on this when it steps
		// through pts.
		add(CURVE, x1, y1);
		addPt(x2, y2);
		addPt(x3, y3);
		++nSegs;
		curX = x3;
		curY = y3;
	}

	void closePath() {
		// A close right after a move or another close adds nothing, though the current point still
		// returns to the subpath start.
		if (nOps > 0 && ops[nOps - 1] != MOVE && ops[nOps - 1] != CLOSE) {
			if (nOps == ops.length) {
				ops = grow(ops);
			}
			ops[nOps++] = CLOSE;
		}
		curX = firstX;
		curY = firstY;
	}

	/**
	 * Adds a glyph outline, mapped into user space by m.
	 */
	void addGlyph(Path glyph, Matrix m) {
		if (glyphs == null) {
			glyphs = new Path();
		}
		glyphs.addPath(glyph, m);
	}

	int getNumSegments() {
		return nSegs;
	}

	/**
	 * A new device-space path, or null when there is nothing to paint. rectF gets its bounds.
	 */
	Path getNativePath(float[] ctm) {
		if (!isPath()) {
			return null;
		}
		Path p = new Path();
		float x, y, x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		int j = 0;
		// Starting from an inverted box lets the first union set all four sides.
		rectF.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (int i = 0; i < nOps; ++i) {
			// A CLOSE carries no point, so j is not advanced.
			if (ops[i] == CLOSE) {
				p.close();
				continue;
			}
			if (ops[i] == CURVE) {
				x1 = devX(ctm, j);
				y1 = devY(ctm, j);
				x2 = devX(ctm, j + 2);
				y2 = devY(ctm, j + 2);
				j += 4;
			}
			x = devX(ctm, j);
			y = devY(ctm, j);
			j += 2;
			if (ops[i] == MOVE) {
				p.moveTo(x, y);
			} else if (ops[i] == LINE) {
				p.lineTo(x, y);
			} else {
				p.cubicTo(x1, y1, x2, y2, x, y);
				// Control points join the bounds too, so a curve's box can be larger than the
				// curve itself.
				union(x1, y1);
				union(x2, y2);
			}
			union(x, y);
		}
		if (glyphs != null) {
			Path g = new Path(glyphs);
			g.transform(toMatrix(ctm));
			RectF r = new RectF();
			g.computeBounds(r, true);
			p.addPath(g);
			union(r.left, r.top);
			union(r.right, r.bottom);
		}
		return p;
	}

	/**
	 * The device box in whole pixels, widened by half the line width on each side.
	 */
	XYRect getBBox(float[] ctm, float lineWidth) {
		getNativePath(ctm);
		// getNativePath returns early without touching rectF, so it is emptied here; the result is
		// then just a line-width box around the origin.
		if (!isPath()) {
			rectF.setEmpty();
		}
		float w = lineWidth / 2;
		// For example, left 10.2, right 20.7 and line width 1 give x0 9 and a width of 22 - 9 =
		// 13.
		int x0 = (int)Math.floor(rectF.left - w);
		int y0 = (int)Math.floor(rectF.top - w);
		return new XYRect(x0, y0, (int)Math.ceil(rectF.right + w) - x0, (int)Math.ceil(rectF.bottom + w) - y0);
	}

	/**
	 * Builds the device path for clipping. An empty path gives an empty clip.
	 */
	void finalize(float[] ctm) {
		devPath = getNativePath(ctm);
		if (devPath == null) {
			devPath = new Path();
			rectF.setEmpty();
		}
		// rect describes the path and CTM as they were at this call.
		rect = checkRect(ctm);
	}

	boolean isRect() {
		return rect;
	}

	/**
	 * PDF closes every subpath of a clip, so any path qualifies; one without area clips out all.
	 */
	boolean isClosed() {
		return true;
	}

	Path getPath() {
		return devPath;
	}

	/**
	 * One subpath of four straight edges, axis aligned in device space (a fifth point that
	 * returns to the start and a final lone move are allowed).
	 */
	private boolean checkRect(float[] ctm) {
		// Three lines give four corners with the last edge implied; four lines give five points,
		// and the last must return to the start.
		if (glyphs != null || nSegs < 3 || nSegs > 4 || ops[0] != MOVE) {
			return false;
		}
		float[] x = new float[5], y = new float[5];
		int n = 0;
		for (int i = 0; i < nOps; ++i) {
			// A MOVE is allowed only first or as a trailing lone move, and that trailing move's
			// point is not collected.
			if (ops[i] == CURVE || (ops[i] == MOVE && i > 0 && i < nOps - 1)) {
				return false;
			}
			if (ops[i] == LINE || i == 0) {
				// With no curves each collected point is one pair, so the n-th corner sits at pts
				// index 2n; a CLOSE has no point and does not shift it.
				x[n] = devX(ctm, 2 * n);
				y[n] = devY(ctm, 2 * n);
				++n;
			}
		}
		if (n == 5) {
			if (!near(x[4], x[0]) || !near(y[4], y[0])) {
				return false;
			}
		} else if (n != 4) {
			return false;
		}
		// The edges must alternate between vertical and horizontal, starting with either; for
		// example, 0,0 to 0,10 to 10,10 to 10,0 passes the first test.
		return (near(x[0], x[1]) && near(y[1], y[2]) && near(x[2], x[3]) && near(y[3], y[0]))
				|| (near(y[0], y[1]) && near(x[1], x[2]) && near(y[2], y[3]) && near(x[3], x[0]));
	}

	private static boolean near(float a, float b) {
		return Math.abs(a - b) < 0.01f;
	}

	static Matrix toMatrix(float[] m) {
		Matrix matrix = new Matrix();
		// The CTM [a b c d e f] becomes the row-major Android matrix a c e / b d f / 0 0 1, the
		// same mapping that devX and devY use.
		matrix.setValues(new float[] { m[0], m[2], m[4], m[1], m[3], m[5], 0, 0, 1 });
		return matrix;
	}

	private float devX(float[] ctm, int j) {
		return ctm[0] * pts[j] + ctm[2] * pts[j + 1] + ctm[4];
	}

	private float devY(float[] ctm, int j) {
		return ctm[1] * pts[j] + ctm[3] * pts[j + 1] + ctm[5];
	}

	private void union(float x, float y) {
		rectF.left = Math.min(rectF.left, x);
		rectF.top = Math.min(rectF.top, y);
		rectF.right = Math.max(rectF.right, x);
		rectF.bottom = Math.max(rectF.bottom, y);
	}

	private void add(byte op, float x, float y) {
		if (nOps == ops.length) {
			ops = grow(ops);
		}
		ops[nOps++] = op;
		addPt(x, y);
	}

	private void addPt(float x, float y) {
		if (nPts + 2 > pts.length) {
			float[] p = new float[pts.length * 2];
			System.arraycopy(pts, 0, p, 0, nPts);
			pts = p;
		}
		pts[nPts++] = x;
		pts[nPts++] = y;
	}

	private static byte[] grow(byte[] a) {
		byte[] b = new byte[a.length * 2];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}
}
