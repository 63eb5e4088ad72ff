/*
 * A mutable size with public fields; equals(int, int) is an overload, so equals(Object) and
 * hashCode stay Object's identity versions.
 */
package com.cylevex.reader.render;

/**
 * A width and a height, e.g. a page size or the tile size of a repeated image.
 */
public class XYDimension
{
	public int				width;
	public int				height;

	public XYDimension(int widthA, int heightA)
	{
		width = widthA;
		height = heightA;
	}

	public boolean equals(int widthA, int heightA)
	{
		return width == widthA && height == heightA;
	}
}
