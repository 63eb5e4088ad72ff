/*
 * Target of an in-document jump. parseDest fills exactly one of the two fields and leaves the
 * other null, so callers must check both.
 */
package com.cylevex.reader.pdf;

/**
 * A jump inside the document, to an explicit destination or to a named one that
 * Catalog.findDest resolves.
 */
public class LinkGoTo extends LinkAction
{
	private LinkDest dest;
	private String namedDest;

	LinkGoTo(LinkDest dest, String namedDest)
	{
		this.dest = dest;
		this.namedDest = namedDest;
	}

	@Override
	public int getKind()
	{
		return 1;
	}

	public LinkDest getDest()
	{
		return this.dest;
	}

	public String getNamedDest()
	{
		return this.namedDest;
	}
}
