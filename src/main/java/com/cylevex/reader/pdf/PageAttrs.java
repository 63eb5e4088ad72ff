/*
 * Works out the effective attributes of one page-tree node, starting from the parent's values, or
 * from fixed defaults at the root, and overriding them with whatever the node's own dictionary
 * supplies. readBox parses boxes into integer rectangles scaled by 100. The optional boxes fall
 * back to the crop box, and all boxes are clipped to the media box. Page reads the results through
 * the getters and public fields.
 */
package com.cylevex.reader.pdf;

class PageAttrs {

    PageAttrs(PageAttrs parent, PDFDict dict) {
	Object obj;
	PDFRectangle tmp;

	// init parent-inherited attributes
	if (parent != null) {
	    // The inherited media box and resources are assigned by reference; the crop box is copied,
	    // since it is clipped below.
	    mediaBox = parent.mediaBox;
	    // Clipping the widest possible rectangle to the parent's crop box gives a separate
	    // rectangle with the parent's bounds.
	    cropBox = new PDFRectangle(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
	    cropBox.clipTo(parent.cropBox);
	    haveCropBox = parent.haveCropBox;
	    rotate = parent.rotate;
	    resources = parent.resources;
	    // -1 marks an absent /StructParents, which Page.hasStructParents tests for; the value is
	    // not inherited.
	    structParents = -1;
	    inheritedResources = true;
	} else {
	    // The root default is 612 by 792 units, stored in the same scale of 100 that readBox uses.
	    mediaBox = new PDFRectangle(0, 0, 61200, 79200);
	    cropBox = new PDFRectangle();
	    haveCropBox = false;
	    rotate = 0;
	    resources = null;
	}

	// read the attributes
	tmp = readBox(dict, "/MediaBox");
	if (tmp != null) {
	    mediaBox = tmp;
	}
	tmp = readBox(dict, "/CropBox");
	if (tmp != null) {
	    cropBox = tmp;
	    haveCropBox = true;
	}
	// When neither this node nor an ancestor has a crop box, the crop box is the media box object
	// itself, and the bleed, trim and art defaults below reuse that same rectangle.
	if (!haveCropBox) {
	    cropBox = mediaBox;
	}
	bleedBox = readBox(dict, "/BleedBox");
	if (bleedBox == null) {
	    bleedBox = cropBox;
	}
	trimBox = readBox(dict, "/TrimBox");
	if (trimBox == null) {
	    trimBox = cropBox;
	}
	artBox = readBox(dict, "/ArtBox");
	if (artBox == null) {
	    artBox = cropBox;
	}
	// Clipping comes after all fallbacks, so inherited or defaulted boxes never extend past this
	// node's media box.
	cropBox.clipTo(mediaBox);
	bleedBox.clipTo(mediaBox);
	trimBox.clipTo(mediaBox);
	artBox.clipTo(mediaBox);
	obj = dict.lookup("/Rotate");
	if (obj instanceof Integer) {
	    rotate = ((Integer) obj).intValue();
	}
	// Any integer /Rotate is brought into 0 to 359 here, e.g. -90 becomes 270 and 450 becomes 90,
	// which lets Page normalise its combined rotation in a single step.
	while (rotate < 0) {
	    rotate += 360;
	}
	while (rotate >= 360) {
	    rotate -= 360;
	}
	obj = dict.lookup("/LastModified");
	if (obj instanceof String) {
	    lastModified = (String) obj;
	}
	obj = dict.lookup("/BoxColorInfo");
	if (obj instanceof PDFDict) {
	    boxColorInfo = (PDFDict) obj;
	}
	obj = dict.lookup("/Group");
	if (obj instanceof PDFDict) {
	    group = (PDFDict) obj;
	}
	obj = dict.lookup("/Metadata");
	if (obj instanceof PDFStream) {
	    metadata = (PDFStream) obj;
	}
	obj = dict.lookup("/PieceInfo");
	if (obj instanceof PDFDict) {
	    pieceInfo = (PDFDict) obj;
	}
	obj = dict.lookup("/SeparationInfo");
	if (obj instanceof PDFDict) {
	    separationInfo = (PDFDict) obj;
	}
	// A node's own resources clear the inherited flag; resourceRef is set only when the unresolved
	// entry is an indirect reference.
	obj = dict.lookup("/Resources");
	if (obj instanceof PDFDict) {
	    resources = (PDFDict) obj;
	    inheritedResources = false;
	    obj = dict.lookupNF("/Resources");
	    if (obj instanceof PDFRef) {
		resourceRef = (PDFRef) obj;
	    }
	}
	obj = dict.lookupNF("/Parent");
	if (obj instanceof PDFRef) {
	    parentRef = (PDFRef) obj;
	}
	obj = dict.lookup("/StructParents");
	if (obj instanceof Integer) {
	    structParents = ((Integer) obj).intValue();
	}
	obj = dict.lookup("/Tabs");
	// Only a value that starts with a slash is kept as tabs.
	if (obj instanceof String && ((String) obj).startsWith("/")) {
	    tabs = (String) obj;
	}
    }

    /**
     * Returns null unless the entry is an array of exactly four numbers. Each coordinate is
     * multiplied by 100 and truncated to an int, so 612.5 becomes 61250. Corners are swapped where
     * needed so that x1 <= x2 and y1 <= y2; e.g. [612 0 0 792] gives (0, 0, 61200, 79200).
     */
    PDFRectangle readBox(PDFDict dict, String key) {
	Object obj1, obj2;
	int x1, y1, x2, y2, t;

	PDFRectangle tmpPDFRectangle = null;
	obj1 = dict.lookup(key);
	if (obj1 instanceof PDFArray) {
	    PDFArray pdfArray = (PDFArray) obj1;
	    boolean flag1 = pdfArray.getLength() == 4;
	    if (flag1) {
		obj2 = pdfArray.get(0);
		flag1 = obj2 instanceof Number;
		if (flag1) {
		    x1 = (int) (((Number) obj2).doubleValue() * 100.);
		    obj2 = pdfArray.get(1);
		    flag1 = obj2 instanceof Number;
		    if (flag1) {
			y1 = (int) (((Number) obj2).doubleValue() * 100.);
			obj2 = pdfArray.get(2);
			flag1 = obj2 instanceof Number;
			if (flag1) {
			    x2 = (int) (((Number) obj2).doubleValue() * 100.);
			    obj2 = pdfArray.get(3);
			    flag1 = obj2 instanceof Number;
			    if (flag1) {
				y2 = (int) (((Number) obj2).doubleValue() * 100.);
				if (x1 > x2) {
				    t = x1;
				    x1 = x2;
				    x2 = t;
				}
				if (y1 > y2) {
				    t = y1;
				    y1 = y2;
				    y2 = t;
				}
				tmpPDFRectangle = new PDFRectangle(x1, y1, x2, y2);
			    }
			}
		    }
		}
	    }
	}
	return tmpPDFRectangle;
    }

    PDFRectangle getMediaBox() {
	return (mediaBox);
    }

    PDFRectangle getCropBox() {
	return (cropBox);
    }

    boolean isCropped() {
	return (haveCropBox);
    }

    PDFRectangle getBleedBox() {
	return (bleedBox);
    }

    PDFRectangle getTrimBox() {
	return (trimBox);
    }

    PDFRectangle getArtBox() {
	return (artBox);
    }

    int getRotate() {
	return (rotate);
    }

    String getLastModified() {
	return (lastModified);
    }

    PDFDict getBoxColorInfo() {
	return (boxColorInfo);
    }

    PDFDict getGroup() {
	return (group);
    }

    PDFStream getMetadata() {
	return (metadata);
    }

    PDFDict getPieceInfo() {
	return (pieceInfo);
    }

    PDFDict getSeparationInfo() {
	return (separationInfo);
    }

    PDFDict getResourceDict() {
	return (resources);
    }

    private PDFRectangle mediaBox;
    private PDFRectangle cropBox;
    private boolean haveCropBox;
    private int rotate;
    private PDFDict resources;
    public int structParents;
    public boolean inheritedResources;

    private PDFRectangle bleedBox;
    private PDFRectangle trimBox;
    private PDFRectangle artBox;
    private String lastModified;
    private PDFDict boxColorInfo;
    private PDFDict group;
    private PDFStream metadata;
    private PDFDict pieceInfo;
    private PDFDict separationInfo;

    public PDFRef resourceRef;
    public PDFRef parentRef;
    public String tabs;
}
