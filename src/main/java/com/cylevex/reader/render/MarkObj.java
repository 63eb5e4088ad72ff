/*
 * A render object that draws nothing and only carries its bounding box, a start flag and a nesting
 * depth.
 */
package com.cylevex.reader.render;

public class MarkObj extends RenderObj {
	public boolean bFormStart;
	public int formDepth;

	public MarkObj(XYRect bboxA, boolean bFormStartA, int formDepthA) {
		super(bboxA, -1, null, null, null);
		this.bFormStart = bFormStartA;
		this.formDepth = formDepthA;
	}

	@Override
	public int getObjSize() {
		int size = super.getObjSize();
		// Four bytes are counted for the two extra fields on top of the parent's estimate.
		size += 4; // for boolean and int
		return size;
	}

	@Override
	public void render(RenderComps renderComps) {
	} // no op
}
