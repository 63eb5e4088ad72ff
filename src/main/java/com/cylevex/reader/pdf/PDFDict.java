/*
 * Extends Hashtable, so the map's own locking also covers the synchronized toString. add leaves
 * out nulls and the error marker and interns string values. lookup resolves references through the
 * xref that was set at construction or later replaced by setXRef.
 */
package com.cylevex.reader.pdf;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A PDF dictionary: a raw Hashtable from "/Key" names to raw values (references unresolved). A PDF
 * null is the same as an absent key, so it is never stored. lookup() resolves references through
 * the xref when there is one. toString() gives the PDF syntax that saving writes.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PDFDict extends Hashtable {
	private static final long serialVersionUID = 1L;

	private XRef xref;

	public PDFDict(XRef xref) {
		this.xref = xref;
	}

	public void add(String key, Object value) {
		// Leaving these out keeps the key absent; a null value would also make Hashtable throw
		// NullPointerException.
		if (value == null || value == ErrorObj.error) {
			return;
		}
		if (value instanceof String) {
			// Interning makes equal string values share one instance.
			value = ((String) value).intern();
		}
		// A repeated key replaces the earlier value.
		put(key, value);
	}

	/**
	 * Stores the holder's current value, never the holder, which the caller goes on reusing.
	 */
	public void add(String key, PDFObject value) {
		add(key, value.toObject());
	}

	public Object lookup(String key) {
		Object o = get(key);
		if (o instanceof PDFRef && xref != null) {
			return xref.fetch((PDFRef) o);
		}
		return o;
	}

	public Object lookupNF(String key) {
		// Returns the stored value as is, so a PDFRef stays unresolved.
		return get(key);
	}

	public XRef getXRef() {
		return xref;
	}

	void setXRef(XRef xref) {
		this.xref = xref;
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<<");
		// Entries come out in Hashtable iteration order, not insertion order. For example, key /W
		// with Float 1.0 writes << /W 1 >>.
		for (Iterator it = entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			sb.append(' ').append(e.getKey()).append(' ');
			PDFArray.appendValue(sb, e.getValue());
		}
		sb.append(" >>");
		return sb.toString();
	}
}
