/*
 * Holds the top-level items of a document outline.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

class Outline
{
	private Vector<OutlineItem> items;

	Outline(Object outlineObj, XRef xref)
	{
		// Stays null when there is no outline dictionary, so callers must check for null.
		this.items = null;
		if (outlineObj instanceof PDFDict)
		{
			this.items = OutlineItem.readItemList(((PDFDict)outlineObj).lookupNF("/First"), ((PDFDict)outlineObj).lookupNF("/Last"),
					xref);
		}
	}

	Vector<OutlineItem> getItems()
	{
		return this.items;
	}
}
