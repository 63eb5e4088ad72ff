/*
 * Builds a simple Type1 font dictionary and a font descriptor, and writes them as two indirect
 * objects. renderToStream writes item 0 as the font dictionary and item 1 as the descriptor from
 * getAssociatedDict. Each is written under the object and generation numbers of refs.get(itemNum).
 * The encoding entry comes from getEncodingObject, which a subclass can override.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFObject;
import com.cylevex.reader.render.FontObj;

import java.io.DataOutputStream;

class FontType1 extends BaseFont
{
	FontType1(String encodingName, float heightInPts, int color, String facename, CpdfRender renderer)
	{
		super(encodingName, heightInPts, color, facename, renderer);
	}

	FontType1(FontObj fontObj, CpdfRender renderer)
	{
		super(fontObj, renderer);
	}

	/**
	 * Two objects: the font dictionary and its descriptor.
	 */
	@Override public int getNumRefs()
	{ return (2); }

	@Override protected void renderToStream(int itemNum, DataOutputStream dataStream) throws Exception
	{
		PDFDict dict = null;

		// itemNum is expected to be 0 or 1, matching getNumRefs.
		if (itemNum == 0)
			dict = makeFontDict(USE_INDIRECT_OBJS);
		else if (itemNum == 1)
			dict = this.getAssociatedDict();

		dataStream.writeBytes(Integer.toString(refs.get(itemNum).getNum()));
		dataStream.write(' ');
		dataStream.writeBytes(Integer.toString(refs.get(itemNum).getGen()));
		dataStream.writeBytes(" obj\n");
		dataStream.writeBytes(dict.toString());
		dataStream.writeBytes("\nendobj\n");
	}

	PDFDict getAssociatedDict()
	{
		return makeDescriptorDict();
	}

	@Override protected PDFDict makeFontDict(int format)
	{
		PDFDict dict = new PDFDict(null);
		PDFObject pdfObj = new PDFObject();

		pdfObj.type = 5; pdfObj.obj = "/Font"; // type 5: name
		dict.add("/Type", pdfObj);

		pdfObj.obj = "/Type1";
		dict.add("/Subtype", pdfObj);

		pdfObj.obj = "/" + getBaseFontName();
		dict.add("/BaseFont", pdfObj);

		pdfObj.obj = "/" + getRsrcName();
		dict.add("/Name", pdfObj);

		// A null encoding object leaves /Encoding out of the dictionary.
		Object encObj = getEncodingObject(format);
		if (encObj != null)
			appendToDict(dict, "/Encoding", encObj);

		return dict;
	}

	/**
	 * Always the name WinAnsiEncoding in this class; format is ignored here.
	 */
	protected Object getEncodingObject(int format)
	{
		return "/WinAnsiEncoding";
	}

	/**
	 * The same fixed metrics as the Type0 descriptor, in 1000-unit glyph space; only /FontName
	 * varies with the font.
	 */
	private PDFDict makeDescriptorDict()
	{
		PDFDict dict = new PDFDict(null);
		PDFObject pdfObj = new PDFObject();

		pdfObj.type = 5; pdfObj.obj = "/FontDescriptor"; // type 5: name
		dict.add("/Type", pdfObj);

		pdfObj.obj = "/" + getBaseFontName();
		dict.add("/FontName", pdfObj);

		pdfObj.obj = "/" + "Normal";
		dict.add("/FontStretch", pdfObj);

		pdfObj.type = 6; // type 6: string
		pdfObj.obj = "(" + "Droid Sans Fallback" + ")"; 
		dict.add("/FontFamily", pdfObj);

		pdfObj.type = 1; // type 1: integer
		pdfObj.intNum = 60;; 
		dict.add("/StemV", pdfObj);

		pdfObj.intNum = 400; 
		dict.add("/FontWeight", pdfObj);

		pdfObj.intNum = 32;
		dict.add("/Flags", pdfObj);

		pdfObj.intNum = -265;
		dict.add("/Descent", pdfObj);

		pdfObj.intNum = 1042;
		dict.add("/Ascent", pdfObj);

		pdfObj.intNum = 535;
		dict.add("/XHeight", pdfObj);

		pdfObj.intNum = 714;
		dict.add("/CapHeight", pdfObj);

		pdfObj.intNum = 0;
		dict.add("/ItalicAngle", pdfObj);

		PDFArray array = new PDFArray(null);

		array.add(-207);
		array.add(-265);
		array.add(1218);
		array.add(1042);

		pdfObj.type = 7; pdfObj.obj = array; // type 7: array
		dict.add("/FontBBox", pdfObj);

		return dict;
	}
}
