package com.cylevex.reader.render;

/**
 * XYPoint coordinates the x and y position of a point.
 *
 */
public class XYPoint
{
	public int				x;
	public int				y;

	/**
	 * Construct a point with (0, 0) coordinates
	 */
	public XYPoint() { }

	public XYPoint(int xA, int yA)
	{
		x = xA;
		y = yA;
	}

	public XYPoint(XYPoint pt)
	{
		x = pt.x;
		y = pt.y;
	}

	/**
	 * @param pt The point to compare to this one.
	 * @return True if the x and y positions are the same
	 */
	public boolean  equals(XYPoint pt)
	{
		// Takes an XYPoint, so it overloads Object.equals; calls made through Object compare
		// identity.
		return (pt != null && x == pt.x && y == pt.y);
	}
}
