/*
 * Evaluates exponential (type 2) functions: parse builds one from a function dictionary after the
 * shared init has read the domain and optional range, and transform maps a single input, clamped
 * to the domain, to n outputs by interpolating from C0 to C1 with the input raised to N.
 */
package com.cylevex.reader.pdf;

/**
 * Function type 2: out[i] = C0[i] + x^N * (C1[i] - C0[i]) for one input x.
 */
class ExponentialFunction extends Function {

	private double[] c0;
	private double[] c1;
	private double e;

	/*
	 * C0 defaults to [0] and C1 to [1]; N is required, and the two arrays must have the same
	 * length (the output count).
	 */
	static ExponentialFunction parse(Object funcObj, PDFDict dict) {
		ExponentialFunction func = new ExponentialFunction();
		if (!func.init(dict)) {
			return null;
		}
		// m is the input count read by init; only one input is accepted.
		if (func.m != 1) {
			PDFError.error(-1, "Exponential function with more than one input");
			return null;
		}
		func.c0 = readArray(dict.lookup("/C0"), 0);
		func.c1 = readArray(dict.lookup("/C1"), 1);
		// When a range is given, its output count must match the length of C0, checked before n is
		// overwritten below.
		if (func.c0 == null || func.c1 == null || func.c0.length != func.c1.length
				|| (func.hasRange && func.n != func.c0.length)) {
			PDFError.error(-1, "Bad C0 or C1 in exponential function");
			return null;
		}
		func.n = func.c0.length;
		Object obj = dict.lookup("/N");
		if (!(obj instanceof Number)) {
			PDFError.error(-1, "Function has missing or invalid N");
			return null;
		}
		func.e = ((Number)obj).doubleValue();
		return func;
	}

	/*
	 * A number array, or { def } when obj is null; null for anything else.
	 */
	private static double[] readArray(Object obj, double def) {
		if (obj == null) {
			return new double[] { def };
		}
		// More entries than maxOutputs make the array invalid, as do non-number entries.
		if (!(obj instanceof PDFArray) || ((PDFArray)obj).getLength() > maxOutputs) {
			return null;
		}
		double[] vals = new double[((PDFArray)obj).getLength()];
		for (int i = 0; i < vals.length; ++i) {
			Object obj2 = ((PDFArray)obj).get(i);
			if (!(obj2 instanceof Number)) {
				return null;
			}
			vals[i] = ((Number)obj2).doubleValue();
		}
		return vals;
	}

	int getType() { return 2; }

	void transform(double[] in, double[] out) {
		double x = Math.max(domain[0][0], Math.min(domain[0][1], in[0]));
		// Example: C0 [0], C1 [1], N 2 and input 0.5 give t = 0.25, so the output is 0.25.
		double t = Math.pow(x, e);
		for (int i = 0; i < n; ++i) {
			out[i] = c0[i] + t * (c1[i] - c0[i]);
			if (hasRange) {
				out[i] = Math.max(range[i][0], Math.min(range[i][1], out[i]));
			}
		}
	}

	public Object clone() {
		ExponentialFunction newObj = new ExponentialFunction();
		super.clone(newObj);
		// The arrays are copied, so a clone never shares C0 or C1 with the original.
		newObj.c0 = c0.clone();
		newObj.c1 = c1.clone();
		newObj.e = e;
		return newObj;
	}
}
