/*
 * Holds one static conversion; render fixed point also counts 10000 as 1.0, so 15000
 * ten-thousandths stays 15000.
 */
package com.cylevex.reader.render;

/**
 * Fixed point as used by the render objects: 10000 is 1.0 (see the zoom levels in RenderContext).
 */
public class Fixed32
{
	/**
	 * Converts a value in ten-thousandths to render fixed point. Both use the same scale, so the
	 * value is returned unchanged: TextObj computes pixel heights as (fontSize * v + 5000) / 10000.
	 */
	public static int tenThouToFP(int v)
	{
		return v;
	}
}
