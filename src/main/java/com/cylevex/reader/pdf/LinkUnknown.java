/*
 * Keeps the name of an action type that has no class of its own, stored by parseAction with its
 * slash stripped.
 */
package com.cylevex.reader.pdf;

/**
 * An action type that has no class of its own, such as JavaScript or Launch.
 */
public class LinkUnknown extends LinkAction
{
	private String action;

	LinkUnknown(String action)
	{
		this.action = action;
	}

	@Override
	public int getKind()
	{
		return 7;
	}

	/**
	 * The action type without its slash, e.g. "JavaScript".
	 */
	public String getAction()
	{
		return this.action;
	}
}
