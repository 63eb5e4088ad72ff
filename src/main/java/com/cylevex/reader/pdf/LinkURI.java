/*
 * Holds the final URI string, built once in the constructor from the raw URI and an optional base.
 */
package com.cylevex.reader.pdf;

/**
 * A link to a URI. A relative URI is joined to the document's base URI (/URI /Base in the
 * catalog) when there is one.
 */
public class LinkURI extends LinkAction
{
	private String uri;

	LinkURI(String uri, String baseURI)
	{
		if (baseURI != null && baseURI.length() > 0 && !hasScheme(uri))
		{
			boolean baseSlash = baseURI.endsWith("/");
			boolean uriSlash = uri.startsWith("/");
			if (baseSlash && uriSlash)
			{
				uri = baseURI + uri.substring(1);
			}
			else if (baseSlash || uriSlash)
			{
				uri = baseURI + uri;
			}
			else
			{
				uri = baseURI + "/" + uri;
			}
		}
		this.uri = uri;
	}

	// A scheme is a letter followed by letters, digits, '+', '-' or '.', then ':'.
	private static boolean hasScheme(String uri)
	{
		int i;
		for (i = 0; i < uri.length(); ++i)
		{
			char c = uri.charAt(i);
			if (c == ':')
			{
				// A colon at index 0 is not a scheme, so ":x" gives false.
				return i > 0;
			}
			if (!(Character.isLetter(c) || i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.')))
			{
				break;
			}
		}
		// Also reached for an empty uri and for a string with no colon, such as "a b:c", which
		// stops at the space.
		return false;
	}

	@Override
	public int getKind()
	{
		return 4;
	}

	public String getURI()
	{
		return this.uri;
	}
}
