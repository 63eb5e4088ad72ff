/*
 * Builds the PDF objects of a composite Type0 font that always names DroidSansFallback, and writes
 * each one on request. makeFontDict gives the top font dictionary, whose /DescendantFonts array
 * holds a CIDFontType0 dictionary. That dictionary in turn holds a font descriptor and a /W widths
 * array, either nested inline or as the references refs.get(1) to refs.get(3). renderToStream
 * writes the four objects by index 0 to 3, so in the indirect form all four must be written for
 * the references to resolve. The encoding picks the Japan1 or Korea1 ordering and the width table
 * that goes with it.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFObject;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.render.FontObj;

import java.io.DataOutputStream;

class FontType0 extends BaseFont
{
	FontType0(String encodingName, float heightInPts, int color, String facename, CpdfRender renderer)
	{
		super(encodingName, heightInPts, color, facename, renderer);
	}

	FontType0(FontObj fontObj, CpdfRender renderer)
	{
		super(fontObj, renderer);
	}

	@Override protected String getSubtype()
	{ return "Type0"; }

	/**
	 * Joins the base name and the encoding; for example, name F1 with encoding UniJIS-UCS2-H gives
	 * F1-UniJIS-UCS2-H.
	 */
	@Override String getRsrcName() { return name + "-" + encoding; }

	/**
	 * The fontHeight argument is ignored, and the spacing is the font's own height.
	 */
	@Override int getLineSpacing(int fontHeight)
	{
		return getFontHeight();
	}

	/**
	 * One for each object renderToStream can write: the font dict, the CIDFont dict, the
	 * descriptor and the widths.
	 */
	@Override public int getNumRefs()
	{ return (4); }

	@Override protected void renderToStream(int itemNum, DataOutputStream dataStream) throws Exception
	{
		Object fontDict = null;

		// itemNum is expected to be 0 to 3, matching getNumRefs and the ref slots that the other
		// objects point to.
		if (itemNum == 0)
			fontDict = makeFontDict(USE_INDIRECT_OBJS);
		else if (itemNum == 1)
			fontDict = makeDescendantDict(USE_INDIRECT_OBJS);
		else if (itemNum == 2)
			fontDict = makeDescriptorDict();
		else if (itemNum == 3)
			fontDict = makeWidthsArray();

		// Writes the indirect object header from the reserved ref's object and generation numbers,
		// then the body and endobj; for example, ref 12 0 gives "12 0 obj".
		dataStream.writeBytes(Integer.toString(refs.get(itemNum).getNum()));
		dataStream.write(' ');
		dataStream.writeBytes(Integer.toString(refs.get(itemNum).getGen()));
		dataStream.writeBytes(" obj\n");
		dataStream.writeBytes(fontDict.toString());
		dataStream.writeBytes("\nendobj\n");
	}

	/**
	 * USE_DIRECT_OBJS nests the CIDFont inline; any other value points to it through
	 * refs.get(1), which the render path uses.
	 */
	@Override protected PDFDict makeFontDict(int format)
	{
		PDFDict dict = new PDFDict(null);
		PDFObject pdfObj = new PDFObject();

		pdfObj.type = 5; pdfObj.obj = "/Font"; // type 5: name
		dict.add("/Type", pdfObj);

		pdfObj.obj = "/Type0";
		dict.add("/Subtype", pdfObj);

		// The base font name is fixed here instead of coming from getBaseFontName, which the
		// descriptor uses.
		pdfObj.obj = "/" + "DroidSansFallback";
		dict.add("/BaseFont", pdfObj);

		// The encoding name is used as the predefined CMap name, for example /UniJIS-UCS2-H.
		pdfObj.obj = "/" + encoding;
		dict.add("/Encoding", pdfObj);

		PDFArray array = makeDescendantArray(format);
		appendToDict(dict, "/DescendantFonts", array);

		return dict;
	}

	private PDFArray makeDescendantArray(int format)
	{
		PDFArray array = new PDFArray(null);
		// Gives the inline dict for the direct form; otherwise gives the reference to the object
		// written as item 1.
		array.add((format == USE_DIRECT_OBJS) ? makeDescendantDict(USE_DIRECT_OBJS) : refs.get(1));
		return array;
	}

	private PDFDict makeDescendantDict(int format)
	{
		PDFDict dict = new PDFDict(null);
		PDFObject pdfObj = new PDFObject();

		//Non-embedded font items
		pdfObj.type = 5; pdfObj.obj = "/Font"; // type 5: name
		dict.add("/Type", pdfObj);

		pdfObj.obj = "/CIDFontType0";
		dict.add("/Subtype", pdfObj);

		pdfObj.obj = "/" + "DroidSansFallback";
		dict.add("/BaseFont", pdfObj);

		// /DW 1000 is the default width, in glyph space units, for any CID not listed in /W.
		pdfObj.type = 1; pdfObj.intNum = 1000; // type 1: integer
		dict.add("/DW", pdfObj);

		PDFDict dict2 = new PDFDict(null);

		pdfObj.intNum = 4;
		dict2.add("/Supplement", pdfObj);

		// Only UniJIS-UCS2-H selects Japan1, and every other encoding falls to Korea1.
		// makeWidthsArray makes the same choice, so the widths match the ordering.
		pdfObj.type = 6; // type 6: string
		if (encoding.equals("UniJIS-UCS2-H"))
			pdfObj.obj = new PDFString("Japan1");
		else
			pdfObj.obj = new PDFString("Korea1");
		dict2.add("/Ordering", pdfObj);

		pdfObj.obj = new PDFString("Adobe");
		dict2.add("/Registry", pdfObj);

		// Registry, Ordering and Supplement together give the CIDSystemInfo, for example
		// Adobe-Japan1-4.
		pdfObj.type = 8; pdfObj.obj = dict2; // type 8: dictionary
		dict.add("/CIDSystemInfo", pdfObj);

		//descendant items as direct objects, or else as references
		appendToDict(dict, "/FontDescriptor", (format == USE_DIRECT_OBJS) ? makeDescriptorDict() : refs.get(2));
		appendToDict(dict, "/W", (format == USE_DIRECT_OBJS) ? makeWidthsArray() : refs.get(3));

		return dict;
	}
	
	/**
	 * Fixed metrics in 1000-unit glyph space, the same for both orderings.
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

		// Flags 32 sets the Nonsymbolic bit.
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

		// FontBBox order is left, bottom, right, top; the bottom and top equal Descent and Ascent.
		PDFArray array = new PDFArray(null);

		array.add(-207);
		array.add(-265);
		array.add(1218);
		array.add(1042);

		pdfObj.type = 7; pdfObj.obj = array; // type 7: array
		dict.add("/FontBBox", pdfObj);

		return dict;
	}

	/**
	 * Parses the width table text into the /W layout: a starting CID followed by a sub-array of
	 * the widths of consecutive CIDs. For example, "1[261 269] 62[304]" yields 1, [261 269], 62,
	 * [304], so CID 1 gets 261, CID 2 gets 269 and CID 62 gets 304.
	 */
	private PDFArray makeWidthsArray()
	{
		PDFArray array = new PDFArray(null);
		PDFArray currArray;
		String pdfWidths;

		if (encoding.equals("UniJIS-UCS2-H"))
			pdfWidths = DroidSansFallbackJWidths;
		else
			pdfWidths = DroidSansFallbackKWidths;
		currArray = array;

		// Numbers go to currArray, which is the top array outside brackets and the open sub-array
		// inside them. Sub-arrays go only one level deep, because ']' always returns to the top
		// array.
		for (int i = 0; i < pdfWidths.length(); ) {
			char ch = pdfWidths.charAt(i);
			if (ch == '[') {
				//If we hit a '[', then we set our current working widths Array to a sub-array
				PDFArray subArray = new PDFArray(null);
				currArray = subArray;
				i++;
				continue;
			}
			if (ch == ']') {
				//If we hit a ']', then we add the sub-array to the main Array
				array.add(currArray);
				currArray = array;
				i++;
				continue;
			}
			if (ch == ' ') {
				i++;
				continue;
			}

			// A number ends at the first space, '[' or ']' after it, or at the end of the text.
			// For example, at "62[304" the '[' is nearest, so 62 is read and i moves onto the
			// bracket.
			int space = pdfWidths.indexOf(' ', i);
			if (space == -1)
				space = pdfWidths.length();
			int rb = pdfWidths.indexOf('[', i);
			if (rb == -1)
				rb = pdfWidths.length();
			int lb = pdfWidths.indexOf(']', i);
			if (lb == -1)
				lb = pdfWidths.length();
			int end = Math.min(space, Math.min(rb, lb));

			currArray.add(Integer.parseInt(pdfWidths.substring(i, end)));
			i = end;
		}

		return array;
	}

	/**
	 * Width tables in /W syntax for the Japan1 and Korea1 orderings, read by makeWidthsArray.
	 */
	private static String DroidSansFallbackJWidths = "1[261 269 402 644 550 824 703 226 300 300 550 550 250 320 269 375 550 550 550 550 550 550 550 550 550 550 269 269 550 550 550 425 867 609 621 601 683 527 492 691 703 339 269 578 492 871 730 742 578 742 589 519 519 699 566 882 546 527 539 304] 62[304 531 410 578 531 585 464 585 535 328 519 589 257 257 496 257 894 589 578 585 585 398 453 339 589 480 746 500 488 441 355 550 355 550] 97[375] 101[269] 107[550] 117[269] 126[425] 129[410] 134[207] 139[851 332] 142[742] 144[351 832] 148[578] 150[601 320] 154[832] 157[332 332] 160[332 738 738 738] 179[683] 192[578 531 531] 200[535 535 535] 204[257 257] 208[578] 210[578 578] 216[589 589] 219[589] 221[585] 645[578] 647[578] 694[550 550 550] 707[429] 720[484] 778[656]";
	private static String DroidSansFallbackKWidths = "1[261 269 402 644 550 824 703 226 300 300 550 550 250 320 269 375 550 550 550 550 550 550 550 550 550 550 269 269 550 550 550 425 867 609 621 601 683 527 492 691 703 339 269 578 492 871 730 742 578 742 589 519 519 699 566 882 546 527 539 304 375 304 531 410 578 531 585 464 585 535 328 519 589 257 257 496 257 894 589 578 585 585 398 453 339 589 480 746 500 488 441 355 550 355 550] 107[578] 130[550 550 550] 138[429] 155[484] 199[578] 206[207] 208[269 425] 214[550] 244[656] 666[851 683 332] 673[742] 675[351 578] 748[738] 751[738 738] 757[832] 759[578] 766[578] 768[601 585] 842[332 332 332]";

}
