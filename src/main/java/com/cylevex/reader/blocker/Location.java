package com.cylevex.reader.blocker;

import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

/**
 * Pairs a TYPE_* value with one payload object and OPT_* flags.
 */
public class Location 
{
	// The following are the allowed type values
	public static final int TYPE_NONE = 0;
	public static final int TYPE_IMAGE_RECT = 1;	///< an image may have changed shape/location on the screen such that we use the center of the image
	public static final int TYPE_TEXT_SEARCH = 2;	///< a search location: we center on the center of the bounding rect
	public static final int TYPE_TEXT_TTS = 3;		///< TTS location: we select the range of text, just like TYPE_TEXT_RANGE, but no text is highlighted.
	public static final int TYPE_TEXT_RANGE = 4;	///< a range location: we select the range of text
	public static final int TYPE_TEXT_RECT = 5;		///< a range location: we select the text in the range specified by the rect bounding box.
	public static final int TYPE_PAGE_BOTTOM = 6;	///< scroll to bottom of page
	public static final int TYPE_PAGE_OFFSET = 7;	///< scroll to offset y pixels from top of page
	public static final int TYPE_PAGE_RECT = 8;		///< scroll the rect into view
	public static final int TYPE_PAGE_TOP = 9;		///< scroll to top of page
	public static final int TYPE_PDF_POINT = 10;	///< a point on the page

	// The following are the allowed option values
	public static final int OPT_NONE = 0;	
	public static final int OPT_CENTER= 1;

	private int type;		///< the type of object to which this location refers. 
	private Object object;
	private int opt;		///< option flags for this location.  zero is none.
	
	public Location()
	{
		reset();
	}

	public int getType() {return type;}
	public int getOptions() {return opt;}
	/**
	 * Each getter is a plain cast. Use the one that matches the type, or a ClassCastException is
	 * thrown.
	 */
	public XYPoint getPoint() { return (XYPoint)object; }
	public ObjRange getRange() { return (ObjRange) object; }
	public XYRect getRect() { return (XYRect) object; }
	public String getString() { return (String) object; }
	
	/**
	 * Only type and payload are cleared here. opt keeps its last value.
	 */
	public void reset()
	{
		type = TYPE_NONE;
		object = null;
	}

	/**
	 * Set the location details.
	 * This is used to specify the various location parameters; type, position, etc. 
	 * @param type An integer representing the type of the location (I.E. TYPE_TEXT_SEARCH.)  See the TYPE_* constants.
	 * @param object The actual object referred to.  Depending on the type of the location, this will have to be cast to the proper object type
	 * (see getPoint, getRange, getRect and getString).
	 * @param opt Option flags for this location.  See the OPT_* constants.
	 */
	public void set(int type, Object object, int opt)
	{
		this.type = type;
		this.object = object;
		this.opt = opt;
	}
	
}
