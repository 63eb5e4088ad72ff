/*
 * Holds the items of one reflowed block with a background colour, type and bounds, plus a scale
 * and translation that start as identity. Reflow text lines widen the bounds. Plain text lines get
 * reflow coordinates for each character. Path and image groups are only appended.
 */
package com.cylevex.reader.blocker;

import java.util.Vector;

public class ReflowBlockObj
{
	public int backgroundColor,type;
	public int scaleNumerator,scaleDenominator,translateX,translateY;
	public int xBegin,yBegin,xEnd,yEnd;
	public Vector<Object> objs;

	public ReflowBlockObj(int bkgColor, int btype)
	{
		backgroundColor=bkgColor;
		type=btype;
		objs=new Vector<Object>(15,10);
		scaleNumerator=1;
		scaleDenominator=1;
		translateX=0;
		translateY=0;
		
	}
	public void AddReflowTextLine(ReflowTextLineObj rtobj)
	{
		if (objs.isEmpty())
		{
			xBegin = rtobj.xBegin;
			yBegin = rtobj.yBegin;
			xEnd = rtobj.xEnd;
			yEnd = rtobj.yEnd;
		}
		else
		{
			xBegin = Math.min(xBegin,rtobj.xBegin);
			yBegin = Math.min(yBegin,rtobj.yBegin);
			xEnd = Math.max(xEnd,rtobj.xEnd);
			yEnd = Math.max(yEnd,rtobj.yEnd);
		}
		objs.addElement(rtobj);
	}

	public void AddTextLine(TextLineObj tobj)
	{
		// Uses the scale and offsets in force at call time, so set those first. The integer math
		// multiplies before dividing: xBegin 11 at scale 3/2 with translateX 5 gives 33/2 + 5 =
		// 21.
		for (WordObj word=tobj.firstWord;word!=null;word=word.nextWord)
		{
			for (CharObj c=word.firstChar;c!=null;c=c.nextChar)
			{
				c.reflowXBegin=c.xBegin*scaleNumerator/scaleDenominator+translateX;
				c.reflowYBegin=c.yBegin*scaleNumerator/scaleDenominator +translateY;
				c.reflowXEnd=c.xEnd*scaleNumerator/scaleDenominator +translateX;
				c.reflowYEnd=c.yEnd*scaleNumerator/scaleDenominator +translateY;
			}
		}
		objs.addElement(tobj);
	}

	public void AddPathColl(PathColl pobj)
	{
		objs.addElement(pobj);
	}

	public void AddImageColl( ImageColl iobj )
	{
		objs.addElement(iobj);
	}
}
