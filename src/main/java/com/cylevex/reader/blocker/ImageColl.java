/*
 * Collects image objects into one group with a running bounding box, layer, width, height and
 * area. The constructor seeds the box from the first image, and addImageObj widens it to the union
 * with each later image. When an image has a clip box, only the overlap of its box and clip
 * counts.
 */
package com.cylevex.reader.blocker;

import com.cylevex.reader.render.ImageObj;

import java.util.Vector;

public class ImageColl
{
	public Vector<ImageObj> imageObjs=new Vector<ImageObj>(1,10);
	public int xBegin, yBegin, xEnd, yEnd, layer,width,height,area;


	public ImageColl(ImageObj obj, int lay)
	{
		imageObjs.addElement(obj);
		if (obj.userClipBox != null)
		{
			// Overlap example: a box at x 10 with width 50 and a clip at x 30 with width 100 give
			// xBegin 30 and xEnd min(60, 130) = 60, so width 30.
			xBegin = Math.max(obj.userBBox.x,obj.userClipBox.x);
			yBegin = Math.max(obj.userBBox.y,obj.userClipBox.y);
			xEnd = Math.min(obj.userBBox.x+obj.userBBox.width,obj.userClipBox.x+obj.userClipBox.width);
			yEnd = Math.min(obj.userBBox.y+obj.userBBox.height,obj.userClipBox.y+obj.userClipBox.height);
		}
		else
		{
			xBegin = obj.userBBox.x;
			yBegin = obj.userBBox.y;
			xEnd = obj.userBBox.x+obj.userBBox.width;
			yEnd = obj.userBBox.y+obj.userBBox.height;
		}
		layer = lay;
		width=xEnd-xBegin;
		// A width or height of zero or less becomes 1, so area is at least 1 unless the product
		// overflows.
		if (width<=0) width=1;
		height=yEnd-yBegin;
		if (height<=0) height=1;
		area = width*height;
	}

	public void addImageObj(ImageObj obj)
	{
		imageObjs.addElement(obj);
		if (obj.userClipBox != null)
		{
			xBegin = Math.min(Math.max(obj.userBBox.x,obj.userClipBox.x),xBegin);
			yBegin = Math.min(Math.max(obj.userBBox.y,obj.userClipBox.y),yBegin);
			xEnd = Math.max(Math.min(obj.userBBox.x+obj.userBBox.width,obj.userClipBox.x+obj.userClipBox.width),xEnd);
			yEnd = Math.max(Math.min(obj.userBBox.y+obj.userBBox.height,obj.userClipBox.y+obj.userClipBox.height),yEnd);
		}
		else
		{
			xBegin = Math.min(obj.userBBox.x,xBegin);
			yBegin = Math.min(obj.userBBox.y,yBegin);
			xEnd = Math.max(obj.userBBox.x+obj.userBBox.width,xEnd);
			yEnd = Math.max(obj.userBBox.y+obj.userBBox.height,yEnd);
		}
		width=xEnd-xBegin;
		if (width<=0) width=1;
		height=yEnd-yBegin;
		if (height<=0) height=1;
		area = width*height;
	}
}
