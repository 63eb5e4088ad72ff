/*
 * Pass-through function with no dictionary behind it. getType reports -1, and clone builds a fresh
 * instance with this fixed setup before copying the base-class fields into it.
 */
package com.cylevex.reader.pdf;

/**
 * The /Identity function: every output equals its input. It has no dictionary, so the 32 inputs
 * and outputs and the [0 1] domains are set here.
 */
class IdentityFunction extends Function {

	IdentityFunction() {
		m = n = 32;
		domain = new double[maxInputs][2];
		for (int i = 0; i < maxInputs; ++i) {
			domain[i][1] = 1;
		}
		hasRange = false;
	}

	/*
	 * Copies as many values as both arrays hold.
	 */
	void transform(double[] in, double[] out) {
		// n is 32, so at most 32 values are copied.
		for (int i = 0; i < in.length && i < out.length && i < n; ++i) {
			out[i] = in[i];
		}
	}

	int getType() { return -1; }

	public Object clone() {
		IdentityFunction newObj = new IdentityFunction();
		super.clone(newObj);
		return newObj;
	}
}
