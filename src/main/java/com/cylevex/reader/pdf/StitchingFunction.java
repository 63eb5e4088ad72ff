/*
 * Joins several one-input functions into one over a single input. parse() checks the dictionary
 * and builds each piece through Function.parse(). It then fills bounds with the domain ends around
 * /Bounds, and encode with the /Encode pairs. transform() finds the piece for x and maps x
 * linearly through that piece's encode pair before calling it.
 */
package com.cylevex.reader.pdf;

/**
 * Function type 3: the domain is cut at /Bounds into k pieces, and piece i maps its interval through
 * /Encode onto the input of /Functions[i].
 */
class StitchingFunction extends Function {

	private Function[] funcs;
	private double[] bounds;	// k + 1 entries: the domain start, /Bounds, the domain end
	private double[] encode;	// 2 k entries

	static StitchingFunction parse(Object funcObj, PDFDict dict) {
		StitchingFunction func = new StitchingFunction();
		if (!func.init(dict)) {
			return null;
		}
		// Only one input is allowed, since the pieces split a single interval.
		if (func.m != 1) {
			PDFError.error(-1, "Stitching function with more than one input");
			return null;
		}
		Object obj1 = dict.lookup("/Functions");
		if (!(obj1 instanceof PDFArray) || ((PDFArray)obj1).getLength() == 0) {
			PDFError.error(-1, "Missing 'Functions' entry in stitching function");
			return null;
		}
		PDFArray arr = (PDFArray)obj1;
		int k = arr.getLength();
		func.funcs = new Function[k];
		for (int i = 0; i < k; ++i) {
			// A piece that fails to parse, or takes more than one input, makes the whole function
			// fail.
			if ((func.funcs[i] = Function.parse(arr.get(i))) == null) {
				return null;
			}
			if (func.funcs[i].getInputSize() != 1) {
				PDFError.error(-1, "Bad function in stitching function");
				return null;
			}
		}
		func.bounds = new double[k + 1];
		func.bounds[0] = func.domain[0][0];
		func.bounds[k] = func.domain[0][1];
		obj1 = dict.lookup("/Bounds");
		// k pieces need exactly k - 1 bounds, so a single piece needs an empty array.
		if (!(obj1 instanceof PDFArray) || ((PDFArray)obj1).getLength() != k - 1) {
			PDFError.error(-1, "Missing or invalid 'Bounds' entry in stitching function");
			return null;
		}
		for (int i = 1; i < k; ++i) {
			Object obj2 = ((PDFArray)obj1).get(i - 1);
			if (!(obj2 instanceof Number)) {
				PDFError.error(-1, "Invalid type in 'Bounds' array in stitching function");
				return null;
			}
			func.bounds[i] = ((Number)obj2).doubleValue();
		}
		obj1 = dict.lookup("/Encode");
		if (!(obj1 instanceof PDFArray) || ((PDFArray)obj1).getLength() != 2 * k) {
			PDFError.error(-1, "Missing or invalid 'Encode' entry in stitching function");
			return null;
		}
		func.encode = new double[2 * k];
		for (int i = 0; i < 2 * k; ++i) {
			Object obj2 = ((PDFArray)obj1).get(i);
			if (!(obj2 instanceof Number)) {
				PDFError.error(-1, "Invalid type in 'Encode' array in stitching function");
				return null;
			}
			func.encode[i] = ((Number)obj2).doubleValue();
		}
		if (!func.hasRange) {
			// Without /Range, the output count comes from the first piece.
			func.n = func.funcs[0].getOutputSize();
		}
		return func;
	}

	int getType() { return 3; }

	/*
	 * Piece i covers [bounds[i], bounds[i+1]); the last piece also takes the domain end.
	 */
	void transform(double[] in, double[] out) {
		double x = Math.max(domain[0][0], Math.min(domain[0][1], in[0]));
		int k = funcs.length;
		int i = 0;
		// Linear scan: with bounds [0, 0.5, 1], x = 0.5 picks piece 1, and x = 1 stays in the last
		// piece.
		while (i < k - 1 && x >= bounds[i + 1]) {
			++i;
		}
		double[] t = new double[1];
		double w = bounds[i + 1] - bounds[i];
		// Example: piece [0.5, 1] with encode [1, 0] and x = 0.75 gives 1 + 0.25 * (0 - 1) / 0.5 =
		// 0.5. A piece of zero width gives its encode start.
		t[0] = encode[2 * i] + (w == 0 ? 0 : (x - bounds[i]) * (encode[2 * i + 1] - encode[2 * i]) / w);
		funcs[i].transform(t, out);
		if (hasRange) {
			for (int j = 0; j < n; ++j) {
				// Outputs are clamped only when /Range is present.
				out[j] = Math.max(range[j][0], Math.min(range[j][1], out[j]));
			}
		}
	}

	public Object clone() {
		StitchingFunction newObj = new StitchingFunction();
		super.clone(newObj);
		// Each piece is cloned too, so the copy shares no function objects.
		newObj.funcs = new Function[funcs.length];
		for (int i = 0; i < funcs.length; ++i) {
			newObj.funcs[i] = (Function)funcs[i].clone();
		}
		newObj.bounds = bounds.clone();
		newObj.encode = encode.clone();
		return newObj;
	}
}
