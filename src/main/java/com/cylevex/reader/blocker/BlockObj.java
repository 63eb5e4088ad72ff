/*
 * Groups page content into one block with a bounding box, a type from the BLOCKTYPE constants,
 * layer, direction and writing mode. AddTextLine, AddPathColl and AddImageColl grow the box to
 * cover each item they append. AddObj appends without touching the box. All items share one objs
 * vector in insertion order. The prev and next links start null and are not set here.
 */
package com.cylevex.reader.blocker;

import java.util.Vector;

public class BlockObj
{
	public static final int BLOCKTYPETEXT=1;
	public static final int BLOCKTYPEGRAPHIC=2;
	public static final int BLOCKTYPETABLE=3;
	public static final int BLOCKTYPEANNOTATION=4;

	public int type;
	public int direction;
	public int wMode;
	public int xBegin,yBegin,xEnd,yEnd,layer,backgroundColor;
	public int reflowXBegin,reflowYBegin,reflowXEnd,reflowYEnd;
	public BlockObj nextBlock=null,prevBlock;
	public Vector<Object> objs=new Vector<Object>(15,10);

	public BlockObj(int b0, int b1, int b2, int b3, int lay,int bkgClr,int btype, int dir, int wm)
	{
		prevBlock=nextBlock=null;
		xBegin=b0;
		yBegin=b1;
		xEnd=b2;
		yEnd=b3;
		layer=lay;
		type=btype;
		direction=dir;
		wMode = wm;
		backgroundColor=bkgClr;
	}

	public void AddTextLine( TextLineObj tobj )
	{
		// The first item replaces the constructor's bounds instead of merging with them. If
		// something was added earlier through AddObj, the list is not empty and those bounds stay
		// in the union.
		if (objs.isEmpty())
		{
			xBegin=tobj.xBegin;
			yBegin = tobj.yBegin;
			xEnd = tobj.xEnd;
			yEnd = tobj.yEnd;
		}
		else
		{
			xBegin = Math.min(xBegin,tobj.xBegin);
			xEnd = Math.max(xEnd,tobj.xEnd);
			yBegin = Math.min(yBegin,tobj.yBegin);
			yEnd = Math.max(yEnd, tobj.yEnd);
		}
		objs.addElement(tobj);
	}

	public void AddPathColl( PathColl pobj )
	{
		if (objs.isEmpty())
		{
			xBegin=pobj.xBegin;
			yBegin = pobj.yBegin;
			xEnd = pobj.xEnd;
			yEnd = pobj.yEnd;
		}
		else
		{
			xBegin = Math.min(xBegin,pobj.xBegin);
			yBegin = Math.min(yBegin,pobj.yBegin);
			xEnd = Math.max(xEnd,pobj.xEnd);
			yEnd = Math.max(yEnd, pobj.yEnd);
		}
		objs.addElement(pobj);
	}

	public void AddImageColl( ImageColl iobj )
	{
		if (objs.isEmpty())
		{
			xBegin=iobj.xBegin;
			yBegin = iobj.yBegin;
			xEnd = iobj.xEnd;
			yEnd = iobj.yEnd;
		}
		else
		{
			xBegin = Math.min(xBegin,iobj.xBegin);
			yBegin = Math.min(yBegin,iobj.yBegin);
			xEnd = Math.max(xEnd,iobj.xEnd);
			yEnd = Math.max(yEnd, iobj.yEnd);
		}
		objs.addElement(iobj);
	}

	/**
	 * Leaves the bounds alone, but makes the list non-empty, so later typed adds merge with the
	 * current box instead of replacing it.
	 */
	public void AddObj( Object obj )
	{
		objs.addElement(obj);
	}
}
