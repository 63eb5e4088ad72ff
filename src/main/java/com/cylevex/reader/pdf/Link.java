/*
 * Reads a link annotation dictionary into a normalised rectangle and an action. The constructor
 * parses /Rect, takes /Dest in preference to /A, and throws rather than build a link without an
 * action. inRect then tests a user-space point against the rectangle.
 */
package com.cylevex.reader.pdf;

/**
 * A link annotation: its rectangle in user space and the action it triggers.
 */
public class Link
{
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private LinkAction action;

	/**
	 * Throws SyntaxException when /Rect is missing or bad, or when neither /Dest nor /A gives an
	 * action, so a Link always has one.
	 */
	Link(PDFDict annot, String baseURI) throws SyntaxException
	{
		Object obj = annot.lookup("/Rect");
		// More than four entries are accepted, but only the first four are read.
		if (!(obj instanceof PDFArray) || ((PDFArray)obj).getLength() < 4)
		{
			throw new SyntaxException("Bad annotation rectangle");
		}
		float[] r = new float[4];
		for (int i = 0; i < 4; ++i)
		{
			Object num = ((PDFArray)obj).get(i);
			if (!(num instanceof Number))
			{
				throw new SyntaxException("Bad annotation rectangle");
			}
			r[i] = ((Number)num).floatValue();
		}
		// Corners may come in any order and min/max normalise them; for example, [100 50 20 10]
		// gives x 20..100 and y 10..50.
		this.x1 = Math.min(r[0], r[2]);
		this.x2 = Math.max(r[0], r[2]);
		this.y1 = Math.min(r[1], r[3]);
		this.y2 = Math.max(r[1], r[3]);

		obj = annot.lookup("/Dest");
		if (obj != null)
		{
			// When /Dest is present, /A is never consulted, even if the destination gives no
			// action.
			this.action = LinkAction.parseDest(obj);
		}
		else if ((obj = annot.lookup("/A")) != null)
		{
			this.action = LinkAction.parseAction(obj, baseURI);
		}
		if (this.action == null)
		{
			throw new SyntaxException("Missing annotation destination/action");
		}
	}

	public LinkAction getAction()
	{
		return this.action;
	}

	public float getX1()
	{
		return this.x1;
	}

	public float getY1()
	{
		return this.y1;
	}

	public float getX2()
	{
		return this.x2;
	}

	public float getY2()
	{
		return this.y2;
	}

	boolean inRect(float x, float y)
	{
		// Points on the edges count as inside.
		return this.x1 <= x && x <= this.x2 && this.y1 <= y && y <= this.y2;
	}
}
