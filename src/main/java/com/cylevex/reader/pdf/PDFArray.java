/*
 * Keeps a PDF array's elements in insertion order and leaves references unresolved until get()
 * fetches them. toString writes them back inside brackets, separated by spaces, using appendValue,
 * which PDFDict also uses for its values.
 */
package com.cylevex.reader.pdf;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A PDF array. Elements are kept raw (null included); get() resolves references through the xref
 * when there is one. toString() gives the PDF syntax that saving writes.
 */
public class PDFArray {
	private XRef xref;
	private ArrayList<Object> elems = new ArrayList<Object>();

	public PDFArray(XRef xref) {
		this.xref = xref;
	}

	public void add(Object o) {
		elems.add(o);
	}

	/**
	 * The element, fetched when it is a reference. Out of range gives null.
	 */
	public Object get(int i) {
		Object o = getNF(i);
		// Without an xref, the PDFRef itself comes back unresolved.
		if (o instanceof PDFRef && xref != null) {
			return xref.fetch((PDFRef) o);
		}
		return o;
	}

	public Object getNF(int i) {
		// An index outside 0..size-1 gives null, which looks the same as a stored null.
		return (i >= 0 && i < elems.size()) ? elems.get(i) : null;
	}

	public int getLength() {
		return elems.size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < elems.size(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			appendValue(sb, elems.get(i));
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Writes one value in PDF syntax. Strings (names, or literals already in parentheses) go out
	 * verbatim; reals never use an exponent.
	 */
	static void appendValue(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Float || o instanceof Double) {
			// Goes through the value's decimal string, so 1.50f writes 1.5, 2.0 writes 2 and
			// 1.0E-5 writes 0.00001.
			sb.append(new BigDecimal(o.toString()).stripTrailingZeros().toPlainString());
		} else {
			sb.append(o.toString());
		}
	}
}
