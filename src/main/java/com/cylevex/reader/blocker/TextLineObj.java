/*
 * Represents a line of text as a doubly linked chain of words, with links to neighbouring lines
 * plus a box, baseline, font size, direction and writing mode. AddWord appends words at the end.
 * AddUnderline walks the words and flags the characters where an underline box starts and ends.
 */
package com.cylevex.reader.blocker;

public class TextLineObj
{
	public TextLineObj nextTextLine=null,prevTextLine=null;
	public WordObj firstWord=null,lastWord=null;
	public TextLineObj aboveTextLine=null,belowTextLine=null;		/* closest above and below neighbors */
	public int xBegin,yBegin,xEnd,yEnd,layer,baseline,fontSize,direction,wMode;
	boolean bInBlock;

	public TextLineObj(int b0,int b1, int b2, int b3,int base,int lay,int bfont, int bdirection, int wm)
	{
		xBegin=b0;
		yBegin=b1;
		xEnd=b2;
		yEnd=b3;
		layer=lay;
		baseline=base;
		fontSize = bfont;
		direction=bdirection;
		wMode = wm;
		bInBlock=false;
	}

	public void AddWord(WordObj wobj)
	{
		if (firstWord==null)
		{
			firstWord=wobj;
			lastWord=wobj;
			xBegin=wobj.xBegin;
			yBegin=wobj.yBegin;
			xEnd=wobj.xEnd;
			yEnd=wobj.yEnd;
		}
		else 
		{
			lastWord.nextWord=wobj;
			wobj.prevWord=lastWord;
			lastWord=wobj;
			// xBegin keeps the first word's value and xEnd takes the newest word's end, which fits
			// words added left to right.
			yBegin=Math.min(yBegin,wobj.yBegin);
			xEnd=lastWord.xEnd;
			yEnd=Math.max(yEnd,wobj.yEnd);
		}
	}

	public void AddUnderline(PathColl pobj)
	{
		WordObj word = firstWord;
		boolean foundStart=false,foundEnd=false;
		while(word!=null&&!foundEnd)
		{
			if (!foundStart && word.xEnd>pobj.xBegin)
			{
				for (CharObj c = word.firstChar; c != null; c = c.nextChar)
				{
					// A start character must end past the underline start and have its midpoint on
					// it. With xBegin 100, a character at 95..103 (midpoint 99) is skipped and one
					// at 103..111 (midpoint 107) is marked.
					if (c.xEnd>pobj.xBegin && ((c.xBegin+c.xEnd)/2)>=pobj.xBegin)
					{
						c.flags |= 1;		// start of underline
						foundStart = true;
						break;
					}
				}
			}
			// The end is looked for in the first word whose end plus 10 passes the underline end.
			// If no word qualifies, the last word's last character is marked.
			if (foundStart && (word.xEnd+10>pobj.xEnd))
			{
				for (CharObj c = word.lastChar; c != null; c = c.prevChar)
				{
					if (c.xBegin<pobj.xEnd && ((c.xBegin+c.xEnd)/2)<= pobj.xEnd)
					{
						c.flags |= 0x20;	// end of underline
						foundEnd = true;
						break;
					}
				}
				if (!foundEnd)		// couldn't find a char that was in the underline box, just use last character in previous word
				{
					if (word.prevWord != null)
						word.prevWord.lastChar.flags |= 0x20;
					else
						word.firstChar.flags |= 0x20;
					foundEnd = true;
				}

			}
			word=word.nextWord;
		}
		if (foundStart && !foundEnd)
			lastWord.lastChar.flags |= 0x20;
	}
}
