/*
 * Builds a reflowed text line from text objects. The first object sets the bounding box and each
 * later one widens it. The line also keeps an optional list of underline rectangles.
 */
package com.cylevex.reader.blocker;

import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYRect;

import java.util.Vector;

public class ReflowTextLineObj
{
	public int xBegin,yBegin,xEnd,yEnd;
	public Vector<TextObj> textObjs=new Vector<TextObj>(5,5);
	public Vector<XYRect> underlines;

	public void AddTextObj(TextObj tobj)
	{
		if (textObjs.isEmpty())
		{
			xBegin = tobj.userBBox.x;
			yBegin = tobj.userBBox.y;
			xEnd = tobj.userBBox.x+tobj.userBBox.width;
			yEnd = tobj.userBBox.y+tobj.userBBox.height;
		}
		else
		{
			xBegin = Math.min(xBegin,tobj.userBBox.x);
			yBegin = Math.min(yBegin,tobj.userBBox.y);
			xEnd = Math.max(xEnd,tobj.userBBox.x+tobj.userBBox.width);
			yEnd = Math.max(yEnd,tobj.userBBox.y+tobj.userBBox.height);
		}
		textObjs.addElement(tobj);
	}

	public void AddUnderline(int xBegin,int xEnd,int baseline)
	{
		// The list is created on first use, so a line with no underlines keeps it null. Baseline
		// 50 with x from 10 to 40 gives 10, 51, 30, 2.
		if (underlines==null)
			underlines=new Vector<XYRect>(3,3);
		XYRect oneUnderline=new XYRect(xBegin,baseline+1,xEnd-xBegin,2);
		underlines.addElement(oneUnderline);
	}
}
