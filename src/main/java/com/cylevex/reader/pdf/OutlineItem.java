/*
 * Represents one entry of a PDF outline (bookmark) tree. The constructor decodes the title and
 * action and records the /First, /Last and /Next references. Children are read only when open is
 * called and are dropped by close. readItemList builds one sibling level by following /Next
 * references until it reaches the last item.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

public class OutlineItem
{
	private String title;
	private LinkAction action;
	/**
	 * Kept unresolved so hasKids can test for a reference and open can fetch the children later.
	 */
	private Object firstRef;
	private Object lastRef;
	private Object nextRef;
	private boolean startsOpen;
	private Vector<OutlineItem> kids;
	private XRef xref;

	OutlineItem(PDFDict dict, XRef xrefTable) throws SyntaxException
	{
		this.xref = xrefTable;
		this.title = null;
		this.action = null;
		this.kids = null;

		Object titleObj = dict.lookup("/Title");
		if (titleObj instanceof PDFString)
		{
			String s = ((PDFString)titleObj).getString();
			StringBuffer buf = new StringBuffer();
			// Text with the two-character UTF-16 marker is read as big-endian pairs; an odd
			// trailing byte is dropped.
			if (s.startsWith("þÿ"))
			{
				int titleLen = (s.length() - 2) / 2;
				for (int i = 0; i < titleLen; ++i)
				{
					buf.append((char)((s.charAt(i * 2 + 2) & 0xFF) << 8 | (s.charAt(i * 2 + 3) & 0xFF)));
				}
			}
			else
			{
				int titleLen = s.length();
				for (int i = 0; i < titleLen; ++i)
				{
					// Other titles map each byte through the PDFDocEncoding table.
					buf.append((char)PDFDocEncoding.enc[s.charAt(i) & 0xFF]);
				}
			}
			this.title = buf.toString();
		}
		else
		{
			this.title = "";
		}
		// /Dest takes precedence; /A is consulted only when no /Dest is present.
		Object destObj = dict.lookup("/Dest");
		if (destObj != null)
		{
			this.action = LinkAction.parseDest(destObj);
		}
		else
		{
			Object actionObj;
			if ((actionObj = dict.lookup("/A")) != null)
			{
				this.action = LinkAction.parseAction(actionObj, null);
			}
		}
		this.firstRef = dict.lookupNF("/First");
		this.lastRef = dict.lookupNF("/Last");
		this.nextRef = dict.lookupNF("/Next");
		this.startsOpen = false;
		Object countObj;
		// A positive /Count means the item starts expanded; zero, negative or missing leaves it
		// closed.
		if ((countObj = dict.lookup("/Count")) instanceof Integer && ((Integer)countObj).intValue() > 0)
		{
			this.startsOpen = true;
		}
	}

	static Vector<OutlineItem> readItemList(Object firstItemRef, Object lastItemRef, XRef xrefTable)
	{
		Vector<OutlineItem> items = new Vector<OutlineItem>();
		Object p = firstItemRef;
		// Stops when a link is not a reference, does not resolve to a dictionary, reaches
		// lastItemRef, or an item fails to parse. Items read before a failure are kept.
		while (p instanceof PDFRef)
		{
			Object node = xrefTable.fetch((PDFRef)p);
			if (!(node instanceof PDFDict))
			{
				break;
			}
			try
			{
				OutlineItem item = new OutlineItem((PDFDict)node, xrefTable);
				items.add(item);
				if (((PDFRef)p).equals((PDFRef)lastItemRef))
				{
					break;
				}
				p = item.nextRef;
			}
			catch (SyntaxException e)
			{
				PDFError.error(-1, e.getMessage());
				break;
			}
		}
		return items;
	}

	public void open()
	{
		if (this.kids == null)
		{
			// Reads the children only once; they stay cached until close clears them.
			this.kids = readItemList(this.firstRef, this.lastRef, this.xref);
		}
	}

	public void close()
	{
		this.kids = null;
	}

	public String getTitle()
	{
		return this.title;
	}

	public LinkAction getAction()
	{
		return this.action;
	}

	/**
	 * Reflects only the initial /Count state, not whether open has been called.
	 */
	boolean isOpen()
	{
		return this.startsOpen;
	}

	public boolean hasKids()
	{
		return this.firstRef instanceof PDFRef;
	}

	public Vector<OutlineItem> getKids()
	{
		// Null until open is called.
		return this.kids;
	}
}
