package com.cylevex.reader.blocker;

import java.util.Vector;

public class LineArray
{
	public int width,height;
	public Vector<PathColl> horLines[];	/* vector of PathColl pointers crossing horizontally */
	public Vector<PathColl> vertLines[];	/* vector of PathColl pointers crossing vertically */

	@SuppressWarnings("unchecked")
	public LineArray(int w, int h)
	{
		width = w;
		height = h;
		// Both arrays start with every slot null. No Vector is created here.
		horLines = (Vector<PathColl>[]) new Vector[height];
		vertLines = (Vector<PathColl>[]) new Vector[width];
}
}
