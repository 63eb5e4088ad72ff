/*
 * Models one page annotation for drawing. The constructor reads the rectangle, the /F flags and
 * the normal appearance, and for links also a border style. draw filters by those flags, then
 * hands the appearance stream, border and rectangle to Gfx. generateFieldAppearance can replace
 * the stored appearance with an in-memory stream built from a text or choice field's value, so it
 * must run before draw for that look to show. match and draw both rely on the object number of
 * ref, which is -1 for an annotation written directly into /Annots.
 */
package com.cylevex.reader.pdf;

import java.io.UnsupportedEncodingException;

/**
 * One annotation of a page: its rectangle, flags and normal appearance stream, drawn through Gfx
 * into the render group of its object number.
 */
public class Annot {
	// /F bits
	private static final int flagHidden = 0x02;
	private static final int flagPrint = 0x04;
	private static final int flagNoView = 0x20;

	// /Ff bits of a text field
	private static final int fieldMultiline = 4096;
	private static final int fieldPassword = 8192;

	private XRef xref;
	private PDFDict dict;
	private PDFRef ref;
	private float xMin, yMin, xMax, yMax;
	private int flags;
	// the normal appearance: a stream, or the reference to one
	private Object appearance;
	// only for links, which draw a border instead of an appearance
	private AnnotBorderStyle borderStyle;

	/**
	 * ref is (-1, -1) for an annotation written directly into the /Annots array. A missing or bad
	 * /Rect throws SyntaxException.
	 */
	Annot(XRef xrefA, PDFDict acroForm, PDFDict dictA, PDFRef refA) throws SyntaxException {
		Object obj;

		xref = xrefA;
		dict = dictA;
		ref = refA;

		obj = dict.lookup("/Rect");
		if (!(obj instanceof PDFArray) || ((PDFArray) obj).getLength() != 4) {
			throw new SyntaxException("Bad bounding box for annotation");
		}
		float[] r = new float[4];
		for (int i = 0; i < 4; ++i) {
			Object num = ((PDFArray) obj).get(i);
			if (!(num instanceof Number)) {
				throw new SyntaxException("Bad bounding box for annotation");
			}
			r[i] = ((Number) num).floatValue();
		}
		// /Rect corners may come in any order: [100 50 20 10] gives xMin 20, xMax 100, yMin 10,
		// yMax 50, so the width and height used later are never negative.
		xMin = Math.min(r[0], r[2]);
		xMax = Math.max(r[0], r[2]);
		yMin = Math.min(r[1], r[3]);
		yMax = Math.max(r[1], r[3]);

		obj = dict.lookup("/F");
		// A missing or non-integer /F counts as no flags, so the annotation is drawn on screen but
		// not in print.
		flags = obj instanceof Integer ? ((Integer) obj).intValue() : 0;

		// /AP /N is a stream, or a dictionary of streams indexed by the state in /AS
		obj = dict.lookup("/AP");
		if (obj instanceof PDFDict) {
			Object apN = ((PDFDict) obj).lookup("/N");
			if (apN instanceof PDFDict) {
				Object state = dict.lookup("/AS");
				if (state instanceof String) {
					// lookupNF keeps an indirect reference unresolved, and draw fetches it on each
					// call; without a name in /AS a state dictionary gives no appearance.
					appearance = ((PDFDict) apN).lookupNF((String) state);
				}
			} else {
				appearance = ((PDFDict) obj).lookupNF("/N");
			}
		}

		// Only links get a border; every other annotation draws its appearance alone.
		if (dict.lookup("/Subtype") == "/Link") {
			borderStyle = readBorderStyle();
		}
	}

	/**
	 * The border of a link from /BS (or else /Border) in the colour of /C. Without a colour or
	 * with a zero width there is no border, and null is returned.
	 */
	private AnnotBorderStyle readBorderStyle() {
		int type = AnnotBorderStyle.borderSolid;
		double width = 1;
		double[] dash = null;
		Object obj;

		obj = dict.lookup("/BS");
		if (obj instanceof PDFDict) {
			PDFDict bs = (PDFDict) obj;
			obj = bs.lookup("/S");
			if (obj == "/D") {
				type = AnnotBorderStyle.borderDashed;
			} else if (obj == "/B") {
				type = AnnotBorderStyle.borderBeveled;
			} else if (obj == "/I") {
				type = AnnotBorderStyle.borderInset;
			} else if (obj == "/U") {
				type = AnnotBorderStyle.borderUnderlined;
			}
			obj = bs.lookup("/W");
			if (obj instanceof Number) {
				width = ((Number) obj).doubleValue();
			}
			dash = readNumbers(bs.lookup("/D"));
		} else {
			obj = dict.lookup("/Border");
			if (obj instanceof PDFArray && ((PDFArray) obj).getLength() >= 3) {
				Object w = ((PDFArray) obj).get(2);
				if (w instanceof Number) {
					width = ((Number) w).doubleValue();
				}
				// A fourth /Border element that is an array of numbers makes the border dashed.
				dash = readNumbers(((PDFArray) obj).get(3));
				if (dash != null) {
					type = AnnotBorderStyle.borderDashed;
				}
			}
		}

		// Without /C, or with a zero or negative width, no border is drawn.
		double[] c = readNumbers(dict.lookup("/C"));
		if (width <= 0 || c == null) {
			return null;
		}
		// One component is gray and three are RGB; four are CMYK turned into RGB as (1-c)(1-k), so
		// C 0 M 1 Y 1 K 0 gives 1, 0, 0 (red). Any other count gives no border.
		switch (c.length) {
		case 1:
			return new AnnotBorderStyle(type, width, dash, c[0], c[0], c[0]);
		case 3:
			return new AnnotBorderStyle(type, width, dash, c[0], c[1], c[2]);
		case 4:
			return new AnnotBorderStyle(type, width, dash, (1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]),
					(1 - c[2]) * (1 - c[3]));
		default:
			return null;
		}
	}

	// A non-empty array of numbers, else null.
	private static double[] readNumbers(Object obj) {
		// A single non-number anywhere makes the whole array count as absent.
		if (!(obj instanceof PDFArray) || ((PDFArray) obj).getLength() == 0) {
			return null;
		}
		PDFArray a = (PDFArray) obj;
		double[] d = new double[a.getLength()];
		for (int i = 0; i < d.length; ++i) {
			Object num = a.get(i);
			if (!(num instanceof Number)) {
				return null;
			}
			d[i] = ((Number) num).doubleValue();
		}
		return d;
	}

	/**
	 * Hidden annotations are never drawn; on screen those marked NoView are skipped, and in print
	 * only those marked Print are drawn.
	 */
	void draw(Gfx gfx, boolean printing) {
		// Example: flags 0 draws only on screen; 0x04 draws on screen and in print; 0x24 draws
		// only in print.
		if ((flags & flagHidden) != 0 || (printing ? (flags & flagPrint) == 0 : (flags & flagNoView) != 0)) {
			return;
		}
		// Anything that is not a stream is dropped, and with neither an appearance nor a border
		// nothing reaches Gfx.
		Object ap = appearance instanceof PDFRef ? xref.fetch((PDFRef) appearance) : appearance;
		if (!(ap instanceof PDFStream)) {
			ap = null;
		}
		if (ap == null && borderStyle == null) {
			return;
		}
		gfx.drawAnnot(ap, borderStyle, xMin, yMin, xMax, yMax, ref.getNum());
	}

	/**
	 * Replaces the appearance of a text or choice field by one that shows its value (/V) in the
	 * font and colour of its default appearance (/DA, else the form's) with the form's /DR
	 * resources. Buttons keep their appearance states. field is the field dictionary, which may
	 * be the widget itself.
	 */
	void generateFieldAppearance(PDFDict field, PDFDict annot, PDFDict acroForm) {
		Object ft = fieldLookup(field, "/FT");
		if (ft != "/Tx" && ft != "/Ch") {
			return;
		}
		Object obj = fieldLookup(field, "/V");
		if (obj instanceof PDFArray) {
			// For a choice field with several selected values, only the first is shown.
			obj = ((PDFArray) obj).get(0);
		}
		String text = obj instanceof PDFString ? toBytes(((PDFString) obj).getString()) : "";
		obj = fieldLookup(field, "/Ff");
		int ff = obj instanceof Integer ? ((Integer) obj).intValue() : 0;
		if (ft == "/Tx" && (ff & fieldPassword) != 0) {
			// Every character except line breaks becomes an asterisk, so a multiline password
			// keeps its lines.
			text = text.replaceAll("[^\r\n]", "*");
		}
		obj = fieldLookup(field, "/DA");
		if (!(obj instanceof PDFString)) {
			obj = acroForm.lookup("/DA");
		}
		String da = obj instanceof PDFString ? ((PDFString) obj).getString() : "";

		float w = xMax - xMin;
		float h = yMax - yMin;
		boolean multiline = ft == "/Tx" && (ff & fieldMultiline) != 0;
		// a font size of 0 in /DA means: fit the height (one line) or 12 points (several lines)
		String[] tokens = da.trim().split("\\s+");
		float size = 12;
		for (int i = 1; i < tokens.length; ++i) {
			if (tokens[i].equals("Tf")) {
				try {
					size = Float.parseFloat(tokens[i - 1]);
				} catch (NumberFormatException e) {
					size = 0;
				}
				if (size <= 0) {
					size = multiline ? 12 : Math.max(1, (h - 4) * 0.8f);
					tokens[i - 1] = fmt(size);
				}
			}
		}
		// The text is clipped to the rectangle inset by 1 point and wrapped in /Tx marked content.
		StringBuilder s = new StringBuilder("/Tx BMC q 1 1 ");
		s.append(fmt(w - 2)).append(' ').append(fmt(h - 2)).append(" re W n BT");
		for (int i = 0; i < tokens.length; ++i) {
			s.append(' ').append(tokens[i]);
		}
		if (multiline) {
			String[] lines = text.split("\r\n|\r|\n");
			// The first baseline sits one font size below the inset top. Each further line moves
			// down 1.15 times the size: size 12 gives steps of -13.8.
			s.append(" 2 ").append(fmt(h - 2 - size)).append(" Td");
			for (int i = 0; i < lines.length; ++i) {
				if (i > 0) {
					s.append(" 0 ").append(fmt(-size * 1.15f)).append(" Td");
				}
				s.append(' ').append(new PDFString(lines[i])).append(" Tj");
			}
		} else {
			// The baseline is centred vertically: height 20 and size 12 give (20-12)/2 + 2.4 =
			// 6.4. The text starts 2 points from the left edge.
			s.append(" 2 ").append(fmt((h - size) / 2 + 0.2f * size)).append(" Td ");
			s.append(new PDFString(text)).append(" Tj");
		}
		s.append(" ET Q EMC\n");

		PDFDict apDict = new PDFDict(xref);
		apDict.add("/Subtype", "/Form");
		PDFArray bbox = new PDFArray(xref);
		bbox.add(0);
		bbox.add(0);
		bbox.add(w);
		bbox.add(h);
		apDict.add("/BBox", bbox);
		// Resources come from the form's /DR, never from the field.
		apDict.add("/Resources", acroForm.lookup("/DR"));
		byte[] content;
		try {
			// ISO-8859-1 maps each char below 256 to one byte; if the encoding is refused, the old
			// appearance stays.
			content = s.toString().getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		apDict.add("/Length", content.length);
		// This replaces any reference or state-selected appearance, so draw uses the stream
		// directly without a fetch.
		appearance = new MemStream(content, 0, content.length, apDict);
	}

	// An inheritable field entry: the field's own, or its nearest parent's.
	private static Object fieldLookup(PDFDict field, String key) {
		// The walk gives up after 32 levels, so a /Parent loop ends with null.
		for (int depth = 0; field != null && depth < 32; ++depth) {
			Object obj = field.lookup(key);
			if (obj != null) {
				return obj;
			}
			obj = field.lookup("/Parent");
			field = obj instanceof PDFDict ? (PDFDict) obj : null;
		}
		return null;
	}

	// Text string bytes as single bytes: UTF-16BE (with its marker) is narrowed, '?' for the rest.
	private static String toBytes(String s) {
		// Without the FE FF marker the string is returned as it is.
		if (!s.startsWith("\u00fe\u00ff")) {
			return s;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 2; i + 1 < s.length(); i += 2) {
			// After the marker, byte pairs form code units: 00 41 gives 'A', and 20 AC gives
			// 0x20AC and so '?'. An odd last byte is dropped.
			int c = (s.charAt(i) & 0xff) << 8 | (s.charAt(i + 1) & 0xff);
			b.append(c < 0x100 ? (char) c : '?');
		}
		return b.toString();
	}

	// two decimals, never an exponent
	private static String fmt(float v) {
		// Example: 12.345 becomes 1234.5, rounds to 1235, then 12.35.
		return Float.toString(Math.round(v * 100) / 100f);
	}

	boolean match(PDFRef refA) {
		// An annotation with number -1 never matches any reference.
		return ref.getNum() >= 0 && ref.getNum() == refA.getNum() && ref.getGen() == refA.getGen();
	}

	public PDFRef getRef() {
		return ref;
	}

	public PDFDict getDict() {
		return dict;
	}
}
