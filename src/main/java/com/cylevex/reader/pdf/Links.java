/*
 * Collects the Link annotations of a page and finds which one lies under a point.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

public class Links
{
	private Vector<Link> links = new Vector<Link>();

	Links(Object annots, String baseURI)
	{
		// A missing or non-array /Annots leaves the list empty rather than failing.
		if (!(annots instanceof PDFArray))
		{
			return;
		}
		PDFArray annotArray = (PDFArray)annots;
		for (int i = 0; i < annotArray.getLength(); ++i)
		{
			PDFDict annot;
			Object obj;
			// Annotations of other subtypes are skipped silently.
			if ((obj = annotArray.get(i)) instanceof PDFDict && ((PDFDict)obj).lookup("/Subtype") == "/Link")
			{
				annot = (PDFDict)obj;
				try
				{
					this.links.addElement(new Link(annot, baseURI));
					continue;
				}
				catch (SyntaxException e)
				{
					// A malformed link is reported and left out; the remaining annotations are
					// still read.
					PDFError.error(-1, e.getMessage());
				}
			}
		}
	}

	public int getNumLinks()
	{
		return this.links.size();
	}

	public Link getLink(int i)
	{
		return this.links.elementAt(i);
	}

	/**
	 * Returns the action of the first matching link in annotation order, so earlier entries win
	 * where rectangles overlap; returns null if none contains the point.
	 */
	LinkAction find(int x, int y)
	{
		Link link;
		for (int i = 0; i < this.links.size(); ++i)
		{
			if ((link = this.links.elementAt(i)).inRect(x, y))
			{
				return link.getAction();
			}
		}
		return null;
	}

	boolean onLink(int x, int y)
	{
		for (int i = 0; i < this.links.size(); ++i)
		{
			Link link = this.links.elementAt(i);
			if (link.inRect(x, y))
			{
				return true;
			}
		}
		return false;
	}
}
