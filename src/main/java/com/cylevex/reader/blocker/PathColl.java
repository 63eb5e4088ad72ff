/*
 * Groups vector paths into one collection with a bounding box, layer, width, height and area. It
 * also keeps package-private flags for horizontal line, vertical line, filled and in-block, where
 * in-block starts false. One constructor starts from a single path and the other from a ready
 * vector. addPathObj widens the box for each path, while append adds paths and leaves the box
 * unchanged.
 */
package com.cylevex.reader.blocker;

import com.cylevex.reader.render.PathObj;

import java.util.Vector;

public class PathColl
{
	public int xBegin, yBegin, xEnd, yEnd, layer,width,height,area;
	boolean bHorLine,bVertLine,bInBlock,bFilled;
	public Vector<PathObj> pathObjs;

	public PathColl( PathObj first, boolean bHorL, boolean bVertL, int lay )
	{
		pathObjs=new Vector<PathObj>(25,15);
		pathObjs.addElement(first);
		if (first.userClipBox != null)
		{
			xBegin = Math.max(first.userBBox.x,first.userClipBox.x);
			yBegin = Math.max(first.userBBox.y,first.userClipBox.y);
			xEnd = Math.min(first.userBBox.x+first.userBBox.width,first.userClipBox.x+first.userClipBox.width);
			yEnd = Math.min(first.userBBox.y+first.userBBox.height,first.userClipBox.y+first.userClipBox.height);
		}
		else
		{
			xBegin = first.userBBox.x;
			yBegin = first.userBBox.y;
			xEnd = first.userBBox.x+first.userBBox.width;
			yEnd = first.userBBox.y+first.userBBox.height;
		}
		bHorLine = bHorL;
		bVertLine = bVertL;
		layer = lay;
		width=xEnd-xBegin;
		if (width<=0) width=1;
		height=yEnd-yBegin;
		if (height<=0) height=1;
		area = width*height;

		// Only the first path decides bFilled. A fill without bit 4 counts as filled; with bit 4
		// set it counts only at 5 segments or fewer. Otherwise bFilled stays false.
		if ((first.pathFlags & PathObj.PATHFLAG_STYLE_FILL) != 0)
		{
			if ((first.pathFlags & 4) == 0)	// Fill
				bFilled = true;
			else // Fill and Stroke
			{
				if (first.numSegments <= 5)
					bFilled = true;
			}
		}

		bInBlock = false;
	}

	public PathColl(Vector<PathObj> pathObjs2, boolean bHorL, boolean bVertL, int lay)
	{
		pathObjs = pathObjs2;
		// An empty vector makes elementAt throw. The bounds come from the first path's box alone,
		// with no clip, so the other paths do not widen them.
		PathObj first = pathObjs2.elementAt(0);

		xBegin = first.userBBox.x;
		yBegin = first.userBBox.y;
		xEnd = first.userBBox.x+first.userBBox.width;
		yEnd = first.userBBox.y+first.userBBox.height;
	
		bHorLine = bHorL;
		bVertLine = bVertL;
		layer = lay;
		width=xEnd-xBegin;
		if (width<=0) width=1;
		height=yEnd-yBegin;
		if (height<=0) height=1;
		area = width*height;

		if ((first.pathFlags & PathObj.PATHFLAG_STYLE_FILL) != 0)
		{
			if ((first.pathFlags & 4) == 0)	// Fill
				bFilled = true;
			else // Fill and Stroke
			{
				if (first.numSegments <= 5)
					bFilled = true;
			}
		}

		bInBlock = false;
	}
	
	public void addPathObj( PathObj pathObj )
	{
		pathObjs.addElement(pathObj);
		// Uses the same overlap rule as the first constructor, then takes the union with the
		// current box. For example, a current xBegin of 40 and a clipped start of 25 give 25.
		if (pathObj.userClipBox != null)
		{
			xBegin = Math.min(Math.max(pathObj.userBBox.x,pathObj.userClipBox.x),xBegin);
			yBegin = Math.min(Math.max(pathObj.userBBox.y,pathObj.userClipBox.y),yBegin);
			xEnd = Math.max(Math.min(pathObj.userBBox.x+pathObj.userBBox.width,pathObj.userClipBox.x+pathObj.userClipBox.width),xEnd);
			yEnd = Math.max(Math.min(pathObj.userBBox.y+pathObj.userBBox.height,pathObj.userClipBox.y+pathObj.userClipBox.height),yEnd);
		}
		else
		{
			xBegin = Math.min(pathObj.userBBox.x,xBegin);
			yBegin = Math.min(pathObj.userBBox.y,yBegin);
			xEnd = Math.max(pathObj.userBBox.x+pathObj.userBBox.width,xEnd);
			yEnd = Math.max(pathObj.userBBox.y+pathObj.userBBox.height,yEnd);
		}
		width=xEnd-xBegin;
		if (width<=0) width=1;
		height=yEnd-yBegin;
		if (height<=0) height=1;
		area = width*height;
	}
	
	/**
	 * Bounds, width and area are not updated here.
	 */
	public void append(Vector<PathObj> pathObjs2)
	{
		pathObjs.addAll(pathObjs2);
	}
}
