/*
 * Reads the document catalog once, in the constructor. It walks the page tree depth-first into a
 * list of Page objects numbered from 1, and it stores the raw destination dictionary and name
 * tree, the base URI, the AcroForm and the outline. It also records whether reading succeeded.
 * getPage, findPage and findDest work only on that stored state, while readMetadata fetches the
 * metadata stream anew on each call. One visited table, shared through the recursion, keeps any
 * page-tree node from being read twice.
 */
package com.cylevex.reader.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The document catalog: every page of the page tree (read once, in order), the named
 * destinations, the outline, the AcroForm dictionary and the base URI.
 */
class Catalog {
	private XRef xref;
	private Vector<Page> pages;
	/**
	 * Kept unresolved as found; only findDest interprets them.
	 */
	private Object dests;
	private Object destsNameTree;
	private Object outline;
	private PDFDict acroForm;
	private String baseURI;
	private PDFDict catDict;
	/**
	 * False when the catalog or top-level /Pages is not a dictionary; the page list is then empty
	 * and the later fields stay unset.
	 */
	private boolean ok;

	/**
	 * isOk() tells whether the catalog and its page tree could be read. A page whose dictionary is
	 * bad is left out.
	 */
	Catalog(XRef xrefA) {
		Object obj;

		xref = xrefA;
		pages = new Vector<Page>();
		ok = true;

		obj = xref.getCatalog();
		if (!(obj instanceof PDFDict)) {
			PDFError.error(-1, "Catalog object is wrong type");
			ok = false;
			return;
		}
		PDFDict cat = catDict = (PDFDict) obj;

		// the page tree
		obj = cat.lookup("/Pages");
		if (!(obj instanceof PDFDict)) {
			PDFError.error(-1, "Top-level pages object is wrong type");
			ok = false;
			return;
		}
		Object count = ((PDFDict) obj).lookup("/Count");
		if (count instanceof Integer && ((Integer) count).intValue() > 0) {
			// /Count only presizes the list, capped at 100000; it never limits how many pages are
			// read.
			pages.ensureCapacity(Math.min(((Integer) count).intValue(), 100000));
		}
		Hashtable<PDFRef, PDFRef> visited = new Hashtable<PDFRef, PDFRef>();
		Object pagesRef = cat.lookupNF("/Pages");
		if (pagesRef instanceof PDFRef) {
			// The root's own reference is marked visited, so a kid pointing back at it counts as a
			// loop.
			visited.put((PDFRef) pagesRef, (PDFRef) pagesRef);
		}
		readPageTree((PDFDict) obj, new PageAttrs(null, (PDFDict) obj), visited);

		// named destinations: the old /Dests dictionary and the /Names /Dests name tree
		dests = cat.lookup("/Dests");
		obj = cat.lookup("/Names");
		if (obj instanceof PDFDict) {
			destsNameTree = ((PDFDict) obj).lookup("/Dests");
		}

		// base URI for relative links
		obj = cat.lookup("/URI");
		if (obj instanceof PDFDict) {
			obj = ((PDFDict) obj).lookup("/Base");
			if (obj instanceof PDFString) {
				baseURI = ((PDFString) obj).getString();
			}
		}

		// An indirect AcroForm carries its own reference under "AcroFormRef" (no slash), which
		// PdfForm takes out again to encrypt the rewritten form under that number.
		obj = cat.lookupNF("/AcroForm");
		if (obj instanceof PDFRef) {
			Object form = xref.fetch((PDFRef) obj);
			if (form instanceof PDFDict) {
				acroForm = (PDFDict) form;
				acroForm.add("AcroFormRef", obj);
			}
		} else if (obj instanceof PDFDict) {
			acroForm = (PDFDict) obj;
		}

		outline = cat.lookup("/Outlines");
	}

	/**
	 * Kids are visited in order; each node's attributes are inherited by its kids. A kid that is
	 * not an indirect dictionary, or that was seen before (a loop), is skipped.
	 */
	private void readPageTree(PDFDict node, PageAttrs attrs, Hashtable<PDFRef, PDFRef> visited) {
		Object kids = node.lookup("/Kids");
		if (!(kids instanceof PDFArray)) {
			// pages.size() + 1 is the number the next page would get, used only in messages.
			PDFError.error(-1, "Kids object (page " + (pages.size() + 1) + ") is wrong type");
			return;
		}
		PDFArray kidArray = (PDFArray) kids;
		for (int i = 0; i < kidArray.getLength(); ++i) {
			Object kidRef = kidArray.getNF(i);
			if (!(kidRef instanceof PDFRef)) {
				PDFError.error(-1, "Kid object (page " + (pages.size() + 1) + ") is not an indirect reference");
				continue;
			}
			// A reference seen before is skipped, so a page listed twice keeps only its first
			// place.
			if (visited.containsKey(kidRef)) {
				PDFError.error(-1, "Loop in Pages tree");
				continue;
			}
			visited.put((PDFRef) kidRef, (PDFRef) kidRef);
			Object kid = kidArray.get(i);
			if (!(kid instanceof PDFDict)) {
				PDFError.error(-1, "Kid object (page " + (pages.size() + 1) + ") is wrong type");
				continue;
			}
			PDFDict kidDict = (PDFDict) kid;
			Object type = kidDict.lookup("/Type");
			PageAttrs kidAttrs = new PageAttrs(attrs, kidDict);
			// A node is walked into if typed /Pages, or if it has a /Kids array and is not typed
			// /Page. Everything else, including an untyped dictionary without /Kids, is built as a
			// page.
			if (type == "/Pages" || type != "/Page" && kidDict.lookup("/Kids") instanceof PDFArray) {
				readPageTree(kidDict, kidAttrs, visited);
			} else {
				try {
					// A page's number is its list position. A page whose constructor throws is
					// reported and left out, and the next page takes its number.
					pages.addElement(new Page(xref, pages.size() + 1, (PDFRef) kidRef, kidDict, kidAttrs));
				} catch (SyntaxException e) {
					PDFError.error(-1, e.getMessage());
				}
			}
		}
	}

	boolean isOk() {
		return ok;
	}

	int getNumPages() {
		return pages.size();
	}

	// 1-based.
	Page getPage(int pageNum) {
		// Valid numbers run from 1 to getNumPages(); anything else throws from the Vector.
		return pages.elementAt(pageNum - 1);
	}

	/**
	 * The 1-based number of the page with this object number and generation, or 0.
	 */
	int findPage(int num, int gen) {
		for (int i = 0; i < pages.size(); ++i) {
			PDFRef ref = pages.elementAt(i).getRef();
			if (ref.getNum() == num && ref.getGen() == gen) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Looks the name up in /Dests (as a name) and then in the /Names /Dests tree (as a string).
	 * Returns null when it is in neither or its destination is bad.
	 */
	LinkDest findDest(String name) {
		Object obj = null;

		if (dests instanceof PDFDict) {
			// The old dictionary form keys destinations by name, hence the added slash.
			obj = ((PDFDict) dests).lookup("/" + name);
		}
		if (obj == null && destsNameTree instanceof PDFDict) {
			obj = findDestInTree((PDFDict) destsNameTree, name, 0);
		}
		// A destination may be wrapped in a dictionary whose /D holds the array.
		if (obj instanceof PDFDict) {
			obj = ((PDFDict) obj).lookup("/D");
		}
		if (!(obj instanceof PDFArray)) {
			return null;
		}
		try {
			return new LinkDest((PDFArray) obj);
		} catch (SyntaxException e) {
			PDFError.error(-1, e.getMessage());
			return null;
		}
	}

	// Keys are byte strings, compared as such; a kid whose /Limits exclude the name is skipped.
	private Object findDestInTree(PDFDict node, String name, int depth) {
		Object obj = node.lookup("/Names");
		if (obj instanceof PDFArray) {
			PDFArray names = (PDFArray) obj;
			// A leaf holds key-value pairs; a lone trailing key is ignored, and a leaf without a
			// match ends the search in its subtree.
			for (int i = 0; i + 1 < names.getLength(); i += 2) {
				Object key = names.get(i);
				if (key instanceof PDFString && ((PDFString) key).getString().equals(name)) {
					return names.get(i + 1);
				}
			}
			return null;
		}
		obj = node.lookup("/Kids");
		// Nesting deeper than 32 levels stops the search, so a looping tree still ends.
		if (!(obj instanceof PDFArray) || depth > 32) {
			return null;
		}
		PDFArray kids = (PDFArray) obj;
		for (int i = 0; i < kids.getLength(); ++i) {
			Object kid = kids.get(i);
			if (!(kid instanceof PDFDict)) {
				continue;
			}
			Object limits = ((PDFDict) kid).lookup("/Limits");
			if (limits instanceof PDFArray && ((PDFArray) limits).getLength() == 2) {
				Object lo = ((PDFArray) limits).get(0);
				Object hi = ((PDFArray) limits).get(1);
				// A kid is skipped when the name sorts below its low limit or above its high one;
				// kids without a two-element /Limits are always searched.
				if (lo instanceof PDFString && name.compareTo(((PDFString) lo).getString()) < 0
						|| hi instanceof PDFString && name.compareTo(((PDFString) hi).getString()) > 0) {
					continue;
				}
			}
			Object dest = findDestInTree((PDFDict) kid, name, depth + 1);
			if (dest != null) {
				return dest;
			}
		}
		return null;
	}

	// The resolved /Outlines entry, for Outline.
	Object getOutline() {
		return outline;
	}

	PDFDict getAcroForm() {
		return acroForm;
	}

	String getBaseURI() {
		return baseURI;
	}

	/**
	 * The XMP text of the document's /Metadata stream, or null when it has none. The stream is
	 * fetched on each call, so it reads the file the XRef holds now.
	 */
	String readMetadata() {
		Object obj = catDict.lookup("/Metadata");
		if (!(obj instanceof PDFStream)) {
			return null;
		}
		PDFStream metadata = (PDFStream) obj;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		metadata.reset();
		try {
			// Reading stops at the first read that returns 0 or less, the bytes are decoded as
			// UTF-8, and the stream is closed in every case.
			while ((n = metadata.read(buf, 0, buf.length)) > 0) {
				bytes.write(buf, 0, n);
			}
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			PDFError.error(-1, e.getMessage());
			return null;
		} finally {
			metadata.close();
		}
	}
}
