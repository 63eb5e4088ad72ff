/*
 * Turns a parsed destination or action dictionary into one of the LinkAction subclasses.
 * parseAction hands a /GoTo action's /D entry to parseDest. Every rejected input is reported
 * through PDFError.error and returned as null rather than thrown, so callers only need a null
 * check.
 */
package com.cylevex.reader.pdf;

/**
 * An action of a link or outline item. getKind() tells the subclass: 1 go-to (LinkGoTo), 4 URI
 * (LinkURI), 5 named (LinkNamed), 7 any other action (LinkUnknown).
 */
public abstract class LinkAction
{
	public abstract int getKind();

	/**
	 * An explicit destination array or a named destination (a name or a string). Anything else,
	 * or a bad destination array, gives null, so that an outline item keeps its place without an
	 * action.
	 */
	static LinkAction parseDest(Object destObj)
	{
		if (destObj instanceof PDFArray)
		{
			try
			{
				// LinkDest's constructor rejects a malformed array by throwing SyntaxException,
				// which is caught below.
				return new LinkGoTo(new LinkDest((PDFArray)destObj), null);
			}
			catch (SyntaxException e)
			{
				PDFError.error(-1, e.getMessage());
				return null;
			}
		}
		// A name arrives as a String that still carries its slash, so "/Chap1" becomes the named
		// destination "Chap1".
		if (destObj instanceof String && ((String)destObj).startsWith("/"))
		{
			return new LinkGoTo(null, ((String)destObj).substring(1));
		}
		if (destObj instanceof PDFString)
		{
			return new LinkGoTo(null, ((PDFString)destObj).getString());
		}
		PDFError.error(-1, "Illegal annotation destination");
		return null;
	}

	/**
	 * An action dictionary, chosen by its /S entry. Returns null when actionObj is not a
	 * dictionary, has no /S name or is a bad action of its kind.
	 */
	static LinkAction parseAction(Object actionObj, String baseURI)
	{
		if (!(actionObj instanceof PDFDict))
		{
			PDFError.error(-1, "Bad annotation action");
			return null;
		}
		PDFDict dict = (PDFDict)actionObj;
		Object type = dict.lookup("/S");
		// The /S value is compared by reference against literals, so a match needs the very same
		// interned String instance.
		if (type == "/GoTo")
		{
			return parseDest(dict.lookup("/D"));
		}
		if (type == "/URI")
		{
			Object uri = dict.lookup("/URI");
			if (!(uri instanceof PDFString))
			{
				PDFError.error(-1, "Illegal URI-type link");
				return null;
			}
			return new LinkURI(((PDFString)uri).getString(), baseURI);
		}
		if (type == "/Named")
		{
			try
			{
				return new LinkNamed(dict.lookup("/N"));
			}
			catch (SyntaxException e)
			{
				PDFError.error(-1, e.getMessage());
				return null;
			}
		}
		// This check runs last so the three known types never become LinkUnknown. A missing or
		// non-name /S falls through to the error below.
		if (type instanceof String && ((String)type).startsWith("/"))
		{
			return new LinkUnknown(((String)type).substring(1));
		}
		PDFError.error(-1, "Bad annotation action");
		return null;
	}
}
