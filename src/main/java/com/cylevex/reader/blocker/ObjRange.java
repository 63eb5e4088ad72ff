/*
 * Plain start and end pair, stored with no checks.
 */
package com.cylevex.reader.blocker;

public class ObjRange
{
	public int start,end;

	public ObjRange() {}
	public ObjRange(int s, int e){start=s;end=e;}
}
