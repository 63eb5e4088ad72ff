/*
 * Groups CharObj glyphs into a word: a doubly linked list of chars inside a box that grows as
 * chars are added, with links to the neighbouring words.
 */
package com.cylevex.reader.blocker;

public class WordObj
{
	public WordObj nextWord=null,prevWord=null;
	public CharObj firstChar=null,lastChar=null;
	public int xBegin,yBegin,xEnd,yEnd,baseline,fontSize;

	public WordObj(int b0,int b1,int b2,int b3,int base,int bfont)
	{
		xBegin=b0;
		yBegin=b1;
		xEnd=b2;
		yEnd=b3;
		baseline=base;
		fontSize=bfont;
	}

	/**
	 * Appends a char to this word and grows the box as TextLineObj.AddWord does. Chars are linked
	 * only within the word: the first char's prevChar and the last char's nextChar stay null.
	 */
	public void AddChar(CharObj cobj)
	{
		if (firstChar==null)
		{
			firstChar=cobj;
			lastChar=cobj;
		}
		else
		{
			lastChar.nextChar=cobj;
			cobj.prevChar=lastChar;
			lastChar=cobj;
		}
		xBegin=Math.min(xBegin,cobj.xBegin);
		yBegin=Math.min(yBegin,cobj.yBegin);
		// xEnd comes from the newest char rather than from a maximum, so chars must be added left
		// to right.
		xEnd=cobj.xEnd;
		yEnd=Math.max(yEnd,cobj.yEnd);
	}
}
