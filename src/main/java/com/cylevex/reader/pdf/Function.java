/*
 * Builds PDF function objects and holds the domain and range data that every function kind shares.
 * parse accepts a stream, a dictionary or the string "/Identity" (compared by reference), reads
 * /FunctionType and hands off to the subclass parser for types 0, 2, 3 and 4. Other types and bad
 * input are reported through PDFError and yield null. Subclass parsers are expected to call init
 * to fill m, domain, n and range before transform is used.
 */
package com.cylevex.reader.pdf;

//------------------------------------------------------------------------

//
// Function transform
//

abstract class Function implements Cloneable 
{
    /**
     * Inputs and outputs are capped at 32, and domain and range are allocated at that size
     * whatever the actual count.
     */
    static final int maxInputs = 32;
    static final int maxOutputs = 32;

    /**
     * m is the input count taken from /Domain; n is the output count taken from /Range, or 0 when
     * there is no range.
     */
    protected int m;
    protected int n;
    protected double domain[][];
    protected double range[][];
    protected boolean hasRange;

    protected static Function parse(Object dictionaryOrStream) 
	{
		Function func = null;
        PDFDict dict;
        if (dictionaryOrStream instanceof PDFStream) {
			// A stream's own dictionary is read here, but the original object is still passed to
			// the subclass parser so it can reach the stream.
			dict = ((PDFStream) dictionaryOrStream).getDict();
		} else if (dictionaryOrStream instanceof PDFDict) {
           	dict = (PDFDict) dictionaryOrStream;
		} else if ( dictionaryOrStream == "/Identity") {
			return new IdentityFunction();
		} else {
			PDFError.error(-1, "Expected function dictionary or stream");
            return func;    
        }

        Object obj = dict.lookup("/FunctionType");
        int type;
        // A missing /FunctionType, or one that is not an Integer (including a real number),
        // rejects the function.
        if (!(obj instanceof Integer)) {
            PDFError.error(-1, "Function type is missing or wrong type");
            return func;
        }
        type = (Integer)obj;

        if (type == 0) {
			func = SampledFunction.parse(dictionaryOrStream, dict);
        } else if (type == 2) {
			func = ExponentialFunction.parse(dictionaryOrStream, dict);
        } else if (type == 3) {
			func = StitchingFunction.parse(dictionaryOrStream, dict);
        } else if (type == 4) {
			func = PostScriptFunction.parse(dictionaryOrStream, dict);
        } else {
			PDFError.error(-1, "Unimplemented function type (" + type + ")");
		}
		return func;
    }

    protected boolean init(PDFDict dict) 
	{
        domain = new double[maxInputs][2];
        Object obj = dict.lookup("/Domain");
        if (!(obj instanceof PDFArray)) {
            PDFError.error(-1, "Function is missing domain");
            return false;
        }
        PDFArray domainArray = (PDFArray) obj;
        // Entries come in [min max] pairs, so [0 1 0 1] gives m = 2, and an odd trailing entry is
        // ignored.
        m = domainArray.getLength() / 2;
        if (m > maxInputs) {
            PDFError.error(-1, "Functions with more than " + maxInputs + " inputs are unsupported");
            return false;
        }
        for (int i = 0; i < m; ++i) {
            obj = domainArray.get(2 * i);
            if (!(obj instanceof Number)) {
                PDFError.error(-1, "Illegal value in function domain array");
                return false;
            }
            domain[i][0] = ((Number)obj).doubleValue();
            obj = domainArray.get(2 * i + 1);
            if (!(obj instanceof Number)) {
                PDFError.error(-1, "Illegal value in function domain array");
                return false;
            }
            domain[i][1] = ((Number)obj).doubleValue();
        }
        // /Range is optional: without it hasRange stays false, n is 0 and range keeps its previous
        // value.
        hasRange = false;
        n = 0;
        obj = dict.lookup("/Range");
        if (obj instanceof PDFArray) {
            range = new double[maxOutputs][2];
            hasRange = true;
            PDFArray rangeArray = (PDFArray) obj;
            n = rangeArray.getLength() / 2;
            if (n > maxOutputs) {
                PDFError.error(-1, "Functions with more than " + maxOutputs + " outputs are unsupported");
                return false;
            }
            for (int i = 0; i < n; ++i) {
                obj = rangeArray.get(2 * i);
                if (!(obj instanceof Number)) {
                    PDFError.error(-1, "Illegal value in function range array");
                    return false;
                }
                range[i][0] = ((Number)obj).doubleValue();
                obj = rangeArray.get(2 * i + 1);
                if (!(obj instanceof Number)) {
                    PDFError.error(-1, "Illegal value in function range array");
                    return false;
                }
                range[i][1] = ((Number)obj).doubleValue();
            }
        }
        return true;
    }

	public Object clone() {
		return null;
	}

	/**
	 * Copies the shared fields into an object made by a subclass. domain.clone() copies only the
	 * outer array, so the clone shares the inner double[2] rows with this object.
	 */
	protected void clone(Function obj) 
	{
		obj.m = m;
		obj.n = n;
        if (domain != null)
			obj.domain = domain.clone();
        if (range != null)
            obj.range = range.clone();
		obj.hasRange = hasRange;
	}

    /**
     * Reads in[0..m-1] and writes the outputs to out.
     */
    abstract void transform(double[] in, double[] out);

    int getInputSize() { return m; }
    int getOutputSize() { return n; }
    double getDomainMin(int i) { return domain[i][0]; }
    double getDomainMax(int i) { return domain[i][1]; }
    double getRangeMin(int i) { return range[i][0]; }
    double getRangeMax(int i) { return range[i][1]; }
    boolean getHasRange() { return hasRange; }
    abstract int getType();
}
