/*
 * Holds one glyph's box, baseline, Unicode and glyph values and its TextObj, plus links to its
 * neighbouring chars and a second box for the reflowed layout.
 */
package com.cylevex.reader.blocker;

import com.cylevex.reader.render.TextObj;

/**
 * One glyph on the page, or in a form or text box field. Chars are linked through nextChar and
 * prevChar; on the page the links run only within a word.
 */
public class CharObj
{
	public CharObj nextChar=null,prevChar=null;
	public int xBegin,yBegin,xEnd,yEnd,baseline;
	public char unicodeValue,glyphValue;
	public TextObj textObj;
	public int index;		/* slot in Blocker.makeCharObjArray(), offset in makeCharValArray() */
	public int flags;		/* 0x01 underline starts, 0x20 underline ends, 0x40 hyphen hidden by reflow */
	/**
	 * These hold the char's box in the reflowed layout, kept apart from the page box in xBegin to
	 * yEnd.
	 */
	public int reflowXBegin,reflowYBegin,reflowXEnd,reflowYEnd;

	public CharObj(int b0,int b1,int b2,int b3,int base,char unicode,char glyph,TextObj tobj)
	{
		xBegin=b0;
		yBegin=b1;
		xEnd=b2;
		yEnd=b3;
		baseline=base;
		unicodeValue=unicode;
		glyphValue=glyph;
		textObj=tobj;
	}
}
