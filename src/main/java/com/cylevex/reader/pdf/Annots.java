/*
 * Collects the annotations built from an annotation array and generates form field appearances for
 * them. Each entry that resolves to a dictionary becomes an Annot, paired with the reference it
 * was reached through, or with (-1, -1) if it was stored directly. generateAppearances walks the
 * form's /Fields tree depth-first through scanFieldAppearances. For each leaf field, findAnnot
 * matches its reference against those pairs to find the annotation to draw.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

public class Annots {
	private Vector<Annot> annots;

	Annots(XRef xref, Catalog catalog, Object annotsObj) {
		Annot annot;
		PDFDict acroForm;
		Object obj1;
		PDFRef r;
		int i;

		annots = new Vector<Annot>();
		acroForm = null;
		// acroForm stays null unless the catalog's form entry is a dictionary.
		if (catalog.getAcroForm() instanceof PDFDict) {
			acroForm = catalog.getAcroForm();
		}
		if (annotsObj instanceof PDFArray) {
			for (i = 0; i < ((PDFArray) annotsObj).getLength(); ++i) {
				// The unresolved entry is read first so that the reference can be kept before it
				// is resolved.
				obj1 = ((PDFArray) annotsObj).getNF(i);
				if (obj1 instanceof PDFRef) {
					r = (PDFRef) obj1;
					obj1 = ((PDFArray) annotsObj).get(i);
				} else {
					r = new PDFRef(-1, -1);
				}
				if (obj1 instanceof PDFDict) {
					try {
						annot = new Annot(xref, acroForm, (PDFDict) obj1, r);
						annots.add(annot);
					} catch (SyntaxException exc) {
						// An annotation that fails to build is reported and left out, so getAnnot
						// indexes count only the annotations that were added.
						PDFError.error(-1, exc.getMessage());
					}
				}
			}
		}
	}

	public int getNumAnnots() {
		return annots.size();
	}

	public Annot getAnnot(int i) {
		return annots.elementAt(i);
	}

	void generateAppearances(PDFDict acroForm) {
		Object obj1;
		PDFRef r;
		int i;

		obj1 = acroForm.lookup("/Fields");
		if (obj1 instanceof PDFArray) {
			for (i = 0; i < ((PDFArray) obj1).getLength(); ++i) {
				Object obj2 = ((PDFArray) obj1).getNF(i);
				if (obj2 instanceof PDFRef) {
					r = (PDFRef) obj2;
					obj2 = ((PDFArray) obj1).get(i);
				} else {
					r = new PDFRef(-1, -1);
				}
				if (obj2 instanceof PDFDict) {
					scanFieldAppearances((PDFDict) obj2, r, null, acroForm);
				}
			}
		}
	}

	void scanFieldAppearances(PDFDict node, PDFRef ref, PDFDict parent, PDFDict acroForm) {
		Annot annot;
		PDFRef ref2;
		Object obj1;
		Object obj2;
		int i;

		obj1 = node.lookup("/Kids");
		// A node with a /Kids array is an inner node, and each of its dictionary kids is scanned
		// with this node as parent.
		if (obj1 instanceof PDFArray) {
			for (i = 0; i < ((PDFArray) obj1).getLength(); ++i) {
				obj2 = ((PDFArray) obj1).getNF(i);
				if (obj2 instanceof PDFRef) {
					ref2 = (PDFRef) obj2;
					obj2 = ((PDFArray) obj1).get(i);
				} else {
					ref2 = new PDFRef(-1, -1);
				}
				if (obj2 instanceof PDFDict) {
					scanFieldAppearances((PDFDict) obj2, ref2, node, acroForm);
				}
			}
		} else {
			annot = findAnnot(ref);
			if (annot != null) {
				obj1 = node.lookupNF("/Parent");
				// A leaf that has no /Parent entry but was reached through a parent passes that
				// parent as the field dictionary and itself as the widget.
				if (parent != null && obj1 == null) {
					annot.generateFieldAppearance(parent, node, acroForm);
				} else {
					annot.generateFieldAppearance(node, node, acroForm);
				}
			}
		}
	}

	/**
	 * Linear search returning the first annotation whose match accepts ref, or null if none does.
	 */
	Annot findAnnot(PDFRef ref) {
		Annot annot;

		Annot result = null;
		for (int i = 0; i < annots.size(); ++i) {
			annot = annots.get(i);
			if (annot.match(ref)) {
				result = annot;
				break;
			}
		}
		return result;

	}
}
