/*
 * Represents one page of a parsed PDF document: it keeps the page's raw /Annots and /Contents
 * entries, which may be indirect references that are resolved through the XRef when needed, and it
 * passes every box, rotation and resource query on to a PageAttrs built by the caller. Rendering
 * goes through displaySlice. It asks the OutputDev whether to draw, adds the caller's rotation to
 * the page's own, and computes the visible box with makeBox. It then draws the contents through a
 * Gfx and finally builds and draws the annotation list. The Annots built during rendering stay in
 * annotList until clearAnnotsList drops them.
 */
package com.cylevex.reader.pdf;

public class Page {
    static final int PAGEOBJSIZE = 1200;

    private Annots annotList;

    /**
     * Only an indirect reference, an array or an absent entry is accepted for /Annots and
     * /Contents; anything else, such as an inline dictionary, raises SyntaxException. Both entries
     * are read unresolved with lookupNF, so a reference is fetched again each time it is used.
     */
    Page(XRef xrefA, int numA, PDFRef refA, PDFDict pageDict, PageAttrs attrsA) throws SyntaxException {
	xref = xrefA;
	num = numA;
	ref = refA;
	attrs = attrsA;

	annots = pageDict.lookupNF("/Annots");
	if (!(annots instanceof PDFRef) && !(annots instanceof PDFArray) && annots != null) {
	    throw (new SyntaxException("Page annotations object (page " + num + ") is wrong type"));
	}
	contents = pageDict.lookupNF("/Contents");
	if (!(contents instanceof PDFRef) && !(contents instanceof PDFArray) && contents != null) {
	    throw (new SyntaxException("Page contents object (page " + num + ") is wrong type"));
	}
    }

    public int getNum() {
	return (num);
    }

    PDFRectangle getMediaBox() {
	return (attrs.getMediaBox());
    }

    PDFRectangle getCropBox() {
	return (attrs.getCropBox());
    }

    boolean isCropped() {
	return (attrs.isCropped());
    }

    int getMediaWidth() {
	// The width is the difference of the box edges, in the scale of 100 that readBox produces; a
	// [0 0 612 792] media box gives 61200.
	return (attrs.getMediaBox().x2 - attrs.getMediaBox().x1);
    }

    int getMediaHeight() {
	return (attrs.getMediaBox().y2 - attrs.getMediaBox().y1);
    }

    int getCropWidth() {
	return (attrs.getCropBox().x2 - attrs.getCropBox().x1);
    }

    int getCropHeight() {
	return (attrs.getCropBox().y2 - attrs.getCropBox().y1);
    }

    PDFRectangle getBleedBox() {
	return (attrs.getBleedBox());
    }

    PDFRectangle getTrimBox() {
	return (attrs.getTrimBox());
    }

    PDFRectangle getArtBox() {
	return (attrs.getArtBox());
    }

    public int getRotate() {
	return (attrs.getRotate());
    }

    String getLastModified() {
	return (attrs.getLastModified());
    }

    PDFDict getBoxColorInfo() {
	return (attrs.getBoxColorInfo());
    }

    PDFDict getGroup() {
	return (attrs.getGroup());
    }

    PDFStream getMetadata() {
	return (attrs.getMetadata());
    }

    PDFDict getPieceInfo() {
	return (attrs.getPieceInfo());
    }

    PDFDict getSeparationInfo() {
	return (attrs.getSeparationInfo());
    }

    public PDFDict getResourceDict() {
	return (attrs.getResourceDict());
    }

    PDFRef getResourceRef() {
	return (attrs.resourceRef);
    }

    boolean inheritedResources() {
	return (attrs.inheritedResources);
    }

    PDFRef getRef() {
	return (ref);
    }

    PDFRef getParentRef() {
	return (attrs.parentRef);
    }

    /**
     * -1 is the marker PageAttrs stores before reading /StructParents when it has a parent, so any
     * other value counts as present.
     */
    boolean hasStructParents() {
	return (attrs.structParents != -1);
    }

    // only return valid structParents if there was one
    int getStructParents() {
	return (attrs.structParents);
    }

    public String getTabs() {
	return (attrs.tabs);
    }

    public Object getAnnots() {
	// A reference is resolved on every call, so after setAnnotsRef the new target is fetched; an
	// inline array or null is returned as stored.
	return (annots instanceof PDFRef) ? xref.fetch((PDFRef) annots) : annots;
    }

    Object getAnnotsNF() {
	return (annots);
    }

    void setAnnotsRef(PDFRef ref) {
	annots = ref;
    }

    public Annots getAnnotsList() {
	return (annotList);
    }

    public void clearAnnotsList() {
	annotList = null;
    }

    /**
     * A fresh Links is built from the resolved annotations on every call, and processLinks walks
     * that new list.
     */
    Links getLinks(Catalog catalog) {
	return (new Links(getAnnots(), catalog.getBaseURI()));
    }

    Object getContents() {
	return (contents instanceof PDFRef) ? xref.fetch((PDFRef) contents) : contents;
    }

    Object getContentsNF() {
	return (contents);
    }

    void display(OutputDev out, int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean crop, boolean printing,
	    Catalog catalog) {
	displaySlice(out, hDPI, vDPI, rotate, useMediaBox, crop, -1, -1, -1, -1, printing, catalog);
    }

    void displaySlice(OutputDev out, int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean crop, int sliceX,
	    int sliceY, int sliceW, int sliceH, boolean printing, Catalog catalog) {
	Gfx gfx;
	PDFRectangle box;
	PDFRectangle cropBox;
	boolean ok;
	Object obj;

	// The output device can refuse the whole page; when it returns false nothing is drawn and
	// annotList keeps its previous value.
	if (out.checkPageSlice(this, hDPI, vDPI, rotate, useMediaBox, crop, sliceX, sliceY, sliceW, sliceH, printing,
		catalog)) {
	    // PageAttrs has already brought the page rotation into 0 to 359, so a caller value in the
	    // same range needs at most one correction; e.g. 90 + 270 = 360 becomes 0, and -90 + 0
	    // becomes 270.
	    rotate += getRotate();
	    if (rotate >= 360) {
		rotate -= 360;
	    } else if (rotate < 0) {
		rotate += 360;
	    }
	    box = new PDFRectangle();
	    ok = makeBox(hDPI, vDPI, rotate, useMediaBox, out.upsideDown(), sliceX, sliceY, sliceW, sliceH, box, crop);
	    cropBox = getCropBox();
	    // The crop box is passed to Gfx only when makeBox reports that clipping applies; null is
	    // passed otherwise.
	    gfx = new Gfx(xref, out, num, attrs.getResourceDict(), hDPI, vDPI, box, ok ? cropBox : null, rotate);
	    if (!out.cancelled()) {
		obj = contents;
		if (obj instanceof PDFRef) {
		    obj = xref.fetch((PDFRef) obj);
		}
		if (obj != null) {
		    // Saving and restoring around the content stream makes the annotations below start
		    // from the graphics state that was in place before the page contents ran.
		    gfx.saveState();
		    gfx.display(obj);
		    gfx.restoreState();
		}

		// Annotations are built and drawn only when a renderer is attached and the page load was
		// not cancelled; the new list replaces annotList, which getAnnotsList returns.
		if (out.pdfRender != null && !out.pdfRender.bLoadPageCancelled) {
		    annotList = new Annots(xref, catalog, getAnnots());
		    // if AcroForm contains an NeedAppearances flag of true, generate appearance
		    // streams for all widget annotations
		    PDFDict acroForm = catalog.getAcroForm() instanceof PDFDict ? catalog.getAcroForm() : null;
		    if (acroForm != null) {
			obj = acroForm.lookup("/NeedAppearances");
			// Only a Boolean true triggers appearance generation; a missing or non-boolean flag
			// counts as false.
			boolean needAppearancesFlag = obj instanceof Boolean ? (Boolean) obj : false;
			if (needAppearancesFlag) {
			    annotList.generateAppearances(acroForm);
			}
		    }
		    if (annotList.getNumAnnots() > 0) {
			for (int _i = 0; _i < annotList.getNumAnnots(); ++_i) {
			    Annot curFld = annotList.getAnnot(_i);
			    curFld.draw(gfx, printing);
			}
			// The device is flushed only when at least one annotation was drawn.
			out.dump();
		    }
		}
		gfx.done();
	    }
	}
    }

    /**
     * Fills box with the page-space rectangle to render and returns whether the caller should clip
     * to the crop box. A slice, used when sliceW and sliceH are both non-negative, is given in
     * device pixels. It is converted with 72/DPI and truncated to an integer, then measured from
     * the edge that the rotation and upsideDown place at the slice origin. With no slice, the
     * whole media box or crop box is copied, and choosing the crop box returns false.
     */
    boolean makeBox(int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean upsideDown, int sliceX, int sliceY,
	    int sliceW, int sliceH, PDFRectangle box, boolean crop) {
	PDFRectangle mediaBox1, cropBox;
	PDFRectangle box2;

	mediaBox1 = getMediaBox();
	cropBox = getCropBox();
	if (sliceW >= 0 && sliceH >= 0) {
	    box2 = useMediaBox ? mediaBox1 : cropBox;
	    // At 90 degrees the slice's vertical pixel range maps onto the page's x axis and its
	    // horizontal range onto y.
	    if (rotate == 90) {
		if (upsideDown) {
		    box.x1 = box2.x1 + sliceY * 72 / vDPI;
		    box.x2 = box2.x1 + (sliceY + sliceH) * 72 / vDPI;
		} else {
		    box.x1 = box2.x2 - (sliceY + sliceH) * 72 / vDPI;
		    box.x2 = box2.x2 - sliceY * 72 / vDPI;
		}
		box.y1 = box2.y1 + sliceX * 72 / hDPI;
		box.y2 = box2.y1 + (sliceX + sliceW) * 72 / hDPI;
	    } else if (rotate == 180) {
		box.x1 = box2.x2 - (sliceX + sliceW) * 72 / hDPI;
		box.x2 = box2.x2 - sliceX * 72 / hDPI;
		if (upsideDown) {
		    box.y1 = box2.y1 + sliceY * 72 / vDPI;
		    box.y2 = box2.y1 + (sliceY + sliceH) * 72 / vDPI;
		} else {
		    box.y1 = box2.y2 - (sliceY + sliceH) * 72 / vDPI;
		    box.y2 = box2.y2 - sliceY * 72 / vDPI;
		}
	    } else if (rotate == 270) {
		if (upsideDown) {
		    box.x1 = box2.x2 - (sliceY + sliceH) * 72 / vDPI;
		    box.x2 = box2.x2 - sliceY * 72 / vDPI;
		} else {
		    box.x1 = box2.x1 + sliceY * 72 / vDPI;
		    box.x2 = box2.x1 + (sliceY + sliceH) * 72 / vDPI;
		}
		box.y1 = box2.y2 - (sliceX + sliceW) * 72 / hDPI;
		box.y2 = box2.y2 - sliceX * 72 / hDPI;
	    } else {
		// Example at rotation 0 with hDPI 144: sliceX 144 and sliceW 288 give x1 = box2.x1 + 72
		// and x2 = box2.x1 + 216.
		box.x1 = box2.x1 + sliceX * 72 / hDPI;
		box.x2 = box2.x1 + (sliceX + sliceW) * 72 / hDPI;
		if (upsideDown) {
		    box.y1 = box2.y2 - (sliceY + sliceH) * 72 / vDPI;
		    box.y2 = box2.y2 - sliceY * 72 / vDPI;
		} else {
		    box.y1 = box2.y1 + sliceY * 72 / vDPI;
		    box.y2 = box2.y1 + (sliceY + sliceH) * 72 / vDPI;
		}
	    }
	} else {
	    if (useMediaBox) {
		box.x1 = mediaBox1.x1;
		box.y1 = mediaBox1.y1;
		box.x2 = mediaBox1.x2;
		box.y2 = mediaBox1.y2;
	    } else {
		box.x1 = cropBox.x1;
		box.y1 = cropBox.y1;
		box.x2 = cropBox.x2;
		box.y2 = cropBox.y2;
		crop = false;
	    }
	}
	return (crop);
    }

    void processLinks(OutputDev out, Catalog catalog) {
	Links links;
	Link link;
	int i;

	links = getLinks(catalog);
	for (i = 0; i < links.getNumLinks(); ++i) {
	    link = links.getLink(i);
	    out.processLink(link, catalog);
	}
    }

    /**
     * Builds a throwaway GfxState with the same rotation handling as displaySlice and copies its
     * six-entry transformation matrix, so callers get the page-to-device mapping without
     * rendering.
     */
    int[] getDefaultCTM(int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean upsideDown) {
	int[] ctm;
	GfxState state;
	int i;

	ctm = new int[6];
	rotate += getRotate();
	if (rotate >= 360) {
	    rotate -= 360;
	} else if (rotate < 0) {
	    rotate += 360;
	}
	state = new GfxState(hDPI, vDPI, useMediaBox ? getMediaBox() : getCropBox(), rotate, upsideDown);
	for (i = 0; i < 6; ++i) {
	    ctm[i] = state.getCTM()[i];
	}
	return (ctm);
    }

    private XRef xref;
    private int num;
    private PDFRef ref;
    private PageAttrs attrs;
    private Object annots;
    private Object contents;

}
