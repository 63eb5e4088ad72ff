/*
 * Parses a PDF destination array into a page target and a view kind with coordinates. The first
 * element gives either a page reference or a zero-based page number, and the second names the fit
 * type. The remaining numbers fill left, bottom, right, top or zoom depending on that type. The
 * constructor throws SyntaxException for structural problems, such as a short array, a bad page
 * entry or an unknown type. Bad coordinates in the Fit variants are reported through PDFError
 * rather than thrown. Callers read the result through getKind and the getters, using isPageRef to
 * choose between getPageRef and getPageNum.
 */
package com.cylevex.reader.pdf;

public class LinkDest
{
	/**
	 * Values returned by getKind; the number after each name shows which coordinates are
	 * meaningful.
	 */
	static final int destXYZ = 1;
	static final int destFit = 2;
	static final int destFitH = 3;
	static final int destFitV = 4;
	static final int destFitR = 5;
	static final int destFitB = 6;
	static final int destFitBH = 7;
	static final int destFitBV = 8;

	private PDFRef pageRef;
	/**
	 * One-based page number, used only when pageRef is null.
	 */
	private int pageNum;
	private int kind;
	private float left;
	private float bottom;
	private float right;
	private float top;
	private float zoom;
	/**
	 * These flags are true only for /XYZ values that are present and non-null; a false flag means
	 * keep the current value of that coordinate.
	 */
	private boolean changeLeft;
	private boolean changeTop;
	private boolean changeZoom;

	LinkDest(PDFArray a) throws SyntaxException
	{
		this.pageRef = null;
		this.pageNum = 0;
		this.top = 0f;
		this.left = 0f;
		this.bottom = 0f;
		this.right = 0f;
		this.zoom = 0f;

		// A destination needs at least a page and a type.
		if (a.getLength() < 2)
		{
			throw new SyntaxException("Annotation destination array is too short");
		}
		// Read without resolving, so that an indirect page reference stays a PDFRef rather than
		// the page object.
		Object obj1 = a.getNF(0);
		if (obj1 instanceof Integer)
		{
			// Converts a zero-based page index to a page number; for example, 0 becomes page 1.
			this.pageNum = ((Integer)obj1).intValue() + 1;
		}
		else
		{
			if (!(obj1 instanceof PDFRef))
			{
				throw new SyntaxException("Bad annotation destination");
			}
			this.pageRef = (PDFRef)obj1;
		}
		Object obj2 = a.get(1);
		// Names compare by identity here, so this only matches if the parsed name string is the
		// same object as the literal.
		if (obj2 == "/XYZ")
		{
			this.kind = destXYZ;
			// A missing or null left entry leaves left at 0 and changeLeft false.
			if (a.getLength() < 3)
			{
				this.changeLeft = false;
			}
			else
			{
				Object obj3 = a.get(2);
				if (obj3 == null)
				{
					this.changeLeft = false;
				}
				else
				{
					// A present value that is not a number is a hard error for /XYZ, unlike the
					// Fit variants below.
					if (!(obj3 instanceof Number))
					{
						throw new SyntaxException("Bad annotation destination position");
					}
					this.changeLeft = true;
					this.left = ((Number)obj3).floatValue();
				}
			}
			if (a.getLength() < 4)
			{
				this.changeTop = false;
			}
			else
			{
				Object obj4 = a.get(3);
				if (obj4 == null)
				{
					this.changeTop = false;
				}
				else
				{
					if (!(obj4 instanceof Number))
					{
						throw new SyntaxException("Bad annotation destination position");
					}
					this.changeTop = true;
					this.top = ((Number)obj4).floatValue();
				}
			}
			if (a.getLength() < 5)
			{
				this.changeZoom = false;
			}
			else
			{
				Object obj5 = a.get(4);
				if (obj5 == null)
				{
					this.changeZoom = false;
				}
				else
				{
					if (!(obj5 instanceof Number))
					{
						throw new SyntaxException("Bad annotation destination position");
					}
					this.changeZoom = true;
					this.zoom = ((Number)obj5).floatValue();
				}
			}
		}
		else if (obj2 == "/Fit")
		{
			// Always false here, since a length below 2 was already rejected above.
			if (a.getLength() < 2)
			{
				throw new SyntaxException("Annotation destination array is too short");
			}
			this.kind = destFit;
		}
		else if (obj2 == "/FitH")
		{
			if (a.getLength() < 3)
			{
				// Problems in the Fit variants are reported and decoding continues instead of
				// throwing.
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			this.kind = destFitH;
			Object obj6 = a.get(2);
			if (!(obj6 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.top = ((Number)obj6).floatValue();
			}
		}
		else if (obj2 == "/FitV")
		{
			if (a.getLength() < 3)
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			this.kind = destFitV;
			Object obj7 = a.get(2);
			if (!(obj7 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.left = ((Number)obj7).floatValue();
			}
		}
		else if (obj2 == "/FitR")
		{
			if (a.getLength() < 6)
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			this.kind = destFitR;
			// The rectangle is read in array order: left, bottom, right, top.
			Object obj8 = a.get(2);
			if (!(obj8 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.left = ((Number)obj8).floatValue();
			}
			obj8 = a.get(3);
			if (!(obj8 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.bottom = ((Number)obj8).floatValue();
			}
			obj8 = a.get(4);
			if (!(obj8 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.right = ((Number)obj8).floatValue();
			}
			obj8 = a.get(5);
			if (!(obj8 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.top = ((Number)obj8).floatValue();
			}
		}
		else if (obj2 == "/FitB")
		{
			if (a.getLength() < 2)
			{
				throw new SyntaxException("Annotation destination array is too short");
			}
			this.kind = destFitB;
		}
		else if (obj2 == "/FitBH")
		{
			if (a.getLength() < 3)
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			this.kind = destFitBH;
			Object obj9 = a.get(2);
			if (!(obj9 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.top = ((Number)obj9).floatValue();
			}
		}
		else
		{
			// Any other name throws, so kind is always set when the constructor returns.
			if (obj2 != "/FitBV")
			{
				throw new SyntaxException("Unknown annotation destination type");
			}
			if (a.getLength() < 3)
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			this.kind = destFitBV;
			Object obj10 = a.get(2);
			if (!(obj10 instanceof Number))
			{
				PDFError.error(-1, "Bad annotation destination position");
				this.kind = destFit;
			}
			else
			{
				this.left = ((Number)obj10).floatValue();
			}
		}
	}

	int getKind()
	{
		return this.kind;
	}

	/**
	 * When true, the target is given by getPageRef and getPageNum is 0; otherwise the page number
	 * applies.
	 */
	public boolean isPageRef()
	{
		return this.pageRef != null;
	}

	public int getPageNum()
	{
		return this.pageNum;
	}

	public PDFRef getPageRef()
	{
		return this.pageRef;
	}

	public float getLeft()
	{
		return this.left;
	}

	float getBottom()
	{
		return this.bottom;
	}

	float getRight()
	{
		return this.right;
	}

	public float getTop()
	{
		return this.top;
	}

	float getZoom()
	{
		return this.zoom;
	}

	boolean getChangeLeft()
	{
		return this.changeLeft;
	}

	public boolean getChangeTop()
	{
		return this.changeTop;
	}

	boolean getChangeZoom()
	{
		return this.changeZoom;
	}
}
