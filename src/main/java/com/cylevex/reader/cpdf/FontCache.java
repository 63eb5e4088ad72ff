package com.cylevex.reader.cpdf;

import com.cylevex.reader.render.FontObj;

import java.util.ArrayList;

/**
 *  Maintain what fonts have been added to resource dict for a given page
 */
class FontCache	{
	//list of BaseFont references
	protected ArrayList<BaseFont> cache = new ArrayList<BaseFont>();

	/**
	 * return BaseFont object for specified details, or null if not found
	 * @param fName
	 * @param fSize
	 * @param color
	 * @param ext
	 */
	BaseFont find(String fName, float fSize, int color, String ext)
	{
		for (BaseFont bf : cache)	{
			FontObj fobj = bf.getFontObj(); 
			// Size, color and one of the two names must match. For CID fonts the resource name
			// must also contain ext. The first match wins.
			if (bf.getSize()== fSize && (fobj.color == color) && 
					(fName.equals(bf.getBaseFontName()) || fName.equals(bf.getRsrcName())) &&
					(!fobj.gfxFont.isCIDFont() || bf.getRsrcName().contains(ext)))
				return bf;
		}
		return null;
	}
	
	BaseFont find(FontObj fobj)
	{
		for (BaseFont bf : cache)	{
			// Matches on the hashCode field alone.
			if (bf.fontObj.hashCode ==  fobj.hashCode)
				return bf;
		}
		return null;		
	}
	
	void add(BaseFont bf)
	{
		// There is no duplicate check, and find returns the earliest entry added.
		cache.add(bf);
	}
	
	void clear()
	{
		cache.clear();
	}
	
}
