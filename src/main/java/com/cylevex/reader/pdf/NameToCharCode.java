package com.cylevex.reader.pdf;

import java.util.Hashtable;

/**
 * Maps glyph names to character codes using a hash table.
 */
class NameToCharCode
{
	private Hashtable<String, Integer> tab;

	NameToCharCode()
	{
		this.tab = new Hashtable<String, Integer>();
	}

	void add(String name, int c)
	{
		this.tab.put(name, new Integer(c));
	}

	int lookup(String name)
	{
		Integer i = this.tab.get(name);
		// An unknown name returns 0, the same as a name explicitly mapped to 0.
		return (i == null) ? 0 : i.intValue();
	}
}
