/*
 * Holds a set of rectangles with a kind from the constants and, depending on the constructor, a
 * link, a string, a character span, or baselines and writing modes. Fields a constructor does not
 * set stay null or zero. Only the no-argument constructor creates its own rects vector; the others
 * keep the given reference.
 */
package com.cylevex.reader.blocker;

import com.cylevex.reader.pdf.LinkAction;
import com.cylevex.reader.render.XYRect;

import java.util.Vector;

public class PageRect {
	
	public static final int NONE = 0;
	public static final int SELECTION = 1;
	public static final int SEARCH = 2;
	public static final int GOTO = 3;
	public static final int URL = 4;
	
	public Vector<XYRect> rects;
	public int type, charStart, charEnd;
	public LinkAction link;
	public String str;
	public Vector<Integer> baselines;
	public Vector<Integer> wModes;	
	
	public PageRect() { rects = new Vector<XYRect>(); type = NONE;}
	public PageRect(Vector<XYRect> r, int t) { rects = r; type = t; }
	public PageRect(Vector<XYRect> r, LinkAction l, int t, int cs, int ce) { rects = r; link = l; type = t; charStart = cs; charEnd = ce; }
	public PageRect(Vector<XYRect> r, String s, int t, int cs, int ce) { rects = r; str = s; type = t; charStart = cs; charEnd = ce; }
	public PageRect(Vector<XYRect> r, Vector<Integer>b, Vector<Integer>wm, String s, int t) { rects = r; baselines = b; wModes = wm; str = s; type = t; }
}
