/*
 * A plain record filled once by its constructor and read through public fields. It holds a box
 * given by its begin and end corners, plus the type, block and line that tie the entry back to the
 * reflow data, with no checks on order or range.
 */
package com.cylevex.reader.render;

/**
 * One line of text, or one image block or slice of it, in a reflowed page. Read mode steps
 * through these, and only the visible ones are drawn.
 */
public class LineLocation
{
	public int				xBegin;
	public int				yBegin;
	public int				xEnd;
	public int				yEnd;
	public int				type;			// 0 text line, 1 image or graphic block (slice)
	public int				blockNumber;	// index into the page's reflow blocks
	public int				lineNumber;		// text line within the block, or slice number

	public LineLocation(int xBeginA, int yBeginA, int xEndA, int yEndA, int typeA, int blockNumberA, int lineNumberA)
	{
		xBegin = xBeginA;
		yBegin = yBeginA;
		xEnd = xEndA;
		yEnd = yEndA;
		type = typeA;
		blockNumber = blockNumberA;
		lineNumber = lineNumberA;
	}
}
