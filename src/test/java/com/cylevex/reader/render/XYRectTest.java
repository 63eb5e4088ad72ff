/*
 * Tests XYRect, a rectangle kept as x, y, width and height, whose intersect and union change it in
 * place, with cases taken from how the renderer uses it: intersection, containment, edge contact,
 * merging adjoining tiles, and equality by value. Robolectric supplies android.graphics for
 * getRectF.
 */
package com.cylevex.reader.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XYRectTest {
	@Test
	public void intersectClipsInPlaceAndEmptiesDisjointRects() {
		// RenderContext.scroll: the valid area moved up by 100 and clipped to the screen
		XYRect valid = new XYRect(0, -100, 480, 800);
		// y -100..700 meets 0..800 in 0..700, so the height is 700.
		valid.intersect(new XYRect(0, 0, 480, 800));
		assertEquals(new XYRect(0, 0, 480, 700), valid);

		// Blocker picks the image block with the largest overlap area; no overlap is area 0
		XYRect apart = new XYRect(0, 0, 10, 10);
		// x 0..10 and 20..25 do not overlap, so width and height become 0, never negative.
		apart.intersect(new XYRect(20, 20, 5, 5));
		assertEquals(0, apart.width);
		assertEquals(0, apart.height);
		XYRect touching = new XYRect(0, 0, 10, 10);
		touching.intersect(new XYRect(10, 0, 10, 10));
		assertEquals(0, touching.width * touching.height);
	}

	@Test
	public void containmentDecidesWhetherAClipIsNeeded() {
		XYRect clip = new XYRect(0, 0, 100, 100);
		assertTrue(clip.contains(new XYRect(0, 0, 100, 100)));
		// 50 + 51 = 101 reaches past the right edge at 100.
		assertFalse(clip.contains(new XYRect(50, 50, 51, 10)));
		// half-open hit test, as android.graphics.Rect
		assertTrue(clip.contains(0, 99));
		assertFalse(clip.contains(100, 50));

		// culling keeps a hairline on the edge and draws everything before a clip is set
		assertTrue(XYRect.intersects(new XYRect(10, 100, 50, 0), clip));
		assertFalse(XYRect.intersects(new XYRect(10, 101, 50, 0), clip));
		assertTrue(XYRect.intersects(new XYRect(500, 500, 1, 1), null));
	}

	@Test
	public void adjoiningTilesMergeIntoTheirBoundingBox() {
		XYRect tile = new XYRect(0, 0, 10, 10);
		assertTrue(tile.adjoins(new XYRect(10, 0, 10, 10)));
		// A gap of one unit is not adjoining.
		assertFalse(tile.adjoins(new XYRect(11, 0, 10, 10)));
		// The rects touch in x, but y 11..21 shares no edge with 0..10.
		assertFalse(tile.adjoins(new XYRect(10, 11, 10, 10)));
		// x 0..10 and 10..20 with y 0..10 and 5..15 give x 0..20 and y 0..15.
		tile.union(new XYRect(10, 5, 10, 10));
		assertEquals(new XYRect(0, 0, 20, 15), tile);
	}

	@Test
	public void flippedRectsAreKeptAndComparedByValue() {
		// a line annotation keeps start and end in x, y, width, height
		XYRect line = new XYRect(100, 50, -40, -20);
		XYRect copy = new XYRect(line);
		assertEquals(-40, copy.width);
		assertEquals(-20, copy.height);
		assertTrue(copy.equals(line));
		assertEquals(line.hashCode(), copy.hashCode());
		// Each call returns a new RectF.
		assertNotSame(line.getRectF(), line.getRectF());
	}
}
