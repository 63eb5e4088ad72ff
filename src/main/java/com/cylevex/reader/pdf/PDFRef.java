/*
 * An immutable object-number and generation pair. Equality and hash are by value, so two separate
 * instances for the same object match as map keys.
 */
package com.cylevex.reader.pdf;

/**
 * Indirect reference "num gen R". Compared by value, and toString() gives the PDF syntax that
 * saving writes and that some callers use as a hash key.
 */
public class PDFRef {
	private int num;
	private int gen;

	PDFRef(int num, int gen) {
		this.num = num;
		this.gen = gen;
	}

	public int getNum() {
		return num;
	}

	public int getGen() {
		return gen;
	}

	public boolean equals(Object o) {
		return o instanceof PDFRef && ((PDFRef) o).num == num && ((PDFRef) o).gen == gen;
	}

	public int hashCode() {
		// For example, 12 0 R hashes to 372.
		return num * 31 + gen;
	}

	public String toString() {
		return num + " " + gen + " R";
	}
}
