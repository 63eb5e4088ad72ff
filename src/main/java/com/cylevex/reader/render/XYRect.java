/*
 * Mutable integer rectangle for clips, bounds and hit tests. set, translate, intersect and union
 * change it in place. The contains, intersects and adjoins methods test it against points and
 * other rects, and getRect and getRectF convert it to Android's edge form, where right is x +
 * width and bottom is y + height. equals and hashCode both use all four fields, so equal rects
 * hash alike.
 */
package com.cylevex.reader.render;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An integer rectangle given by its top left corner and its size. Width and height may be
 * negative (a line annotation keeps its start in x, y and its end in x + width, y + height), and
 * they are stored as given.
 */
public class XYRect
{
	public int				x;
	public int				y;
	public int				width;
	public int				height;

	/**
	 * Construct an empty rect at (0, 0)
	 */
	public XYRect() { }

	public XYRect(int xA, int yA, int widthA, int heightA)
	{
		x = xA;
		y = yA;
		width = widthA;
		height = heightA;
	}

	public XYRect(XYRect r)
	{
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	public void set(int xA, int yA, int widthA, int heightA)
	{
		x = xA;
		y = yA;
		width = widthA;
		height = heightA;
	}

	public void translate(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	/**
	 * Shrinks this rect to its overlap with r. Disjoint rects leave a size of exactly 0 x 0, e.g.
	 * (0, -100, 480, 800) and (0, 0, 480, 800) give (0, 0, 480, 700).
	 */
	public void intersect(XYRect r)
	{
		int left = Math.max(x, r.x);
		int top = Math.max(y, r.y);
		int right = Math.min(x + width, r.x + r.width);
		int bottom = Math.min(y + height, r.y + r.height);
		x = left;
		y = top;
		// Rects that only touch count as disjoint, yet x and y still move to the overlap corner:
		// (0, 0, 10, 10) with (20, 0, 10, 10) gives (20, 0, 0, 0).
		if (right <= left || bottom <= top)
		{
			width = 0;
			height = 0;
		}
		else
		{
			width = right - left;
			height = bottom - top;
		}
	}

	/**
	 * Grows this rect to the bounding box of itself and r.
	 */
	public void union(XYRect r)
	{
		// The far edges are taken before x and y change, because they need the old values; (0, 0,
		// 10, 10) with (5, 5, 10, 10) gives (0, 0, 15, 15).
		int right = Math.max(x + width, r.x + r.width);
		int bottom = Math.max(y + height, r.y + r.height);
		x = Math.min(x, r.x);
		y = Math.min(y, r.y);
		width = right - x;
		height = bottom - y;
	}

	/**
	 * The right and bottom edges are outside, as for android.graphics.Rect.
	 */
	public boolean contains(int px, int py)
	{
		// For (0, 0, 10, 10), the point (9, 9) is inside and (10, 10) is not.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/**
	 * True when r lies completely inside this rect; edges may coincide.
	 */
	public boolean contains(XYRect r)
	{
		return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
	}

	/**
	 * Culling test with inclusive edges, so a hairline with a zero-size box still counts. A null
	 * rect (no clip set yet) intersects everything.
	 */
	public static boolean intersects(XYRect a, XYRect b)
	{
		if (a == null || b == null)
			return true;
		// Shared edges count here, so (0, 0, 10, 10) and (10, 0, 5, 5) intersect, unlike in
		// intersect.
		return a.x <= b.x + b.width && b.x <= a.x + a.width && a.y <= b.y + b.height && b.y <= a.y + a.height;
	}

	/**
	 * True when r overlaps this rect or touches one of its edges; false when there is a gap.
	 */
	public boolean adjoins(XYRect r)
	{
		// Same edge test as intersects, but on this rect and without the null shortcut.
		return r.x <= x + width && x <= r.x + r.width && r.y <= y + height && y <= r.y + r.height;
	}

	/**
	 * @return a new Rect on every call, since callers change it
	 */
	public Rect getRect()
	{
		return new Rect(x, y, x + width, y + height);
	}

	/**
	 * @return a new RectF on every call, since callers change it
	 */
	public RectF getRectF()
	{
		return new RectF(x, y, x + width, y + height);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof XYRect))
			return false;
		XYRect r = (XYRect)o;
		return x == r.x && y == r.y && width == r.width && height == r.height;
	}

	public int hashCode()
	{
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}
}
