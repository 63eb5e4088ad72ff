package com.cylevex.reader.pdf;

/**
 * Holds a named link action, whose name is stored without its leading slash.
 */
public class LinkNamed extends LinkAction
{
	private String name;

	LinkNamed(Object obj) throws SyntaxException
	{
		// Only a name object passes; for example, "/NextPage" is stored as "NextPage".
		if (obj instanceof String && ((String)obj).startsWith("/"))
		{
			this.name = ((String)obj).substring(1);
		}
		else
		{
			throw new SyntaxException("Illegal named-type link");
		}
	}

	@Override
	public int getKind()
	{
		// Kind code 5 identifies named actions.
		return 5;
	}

	public String getName()
	{
		return this.name;
	}
}
