/*
 * Models one PDF annotation. It is either read from a page's annotation dictionary or created by
 * the client from device-space rectangles, and it is written back as an indirect PDF object. Two
 * static createInstance factories pick the concrete class, one from the /Subtype name and one from
 * a client type constant. Many methods here return null, zero or false, or do nothing, so real
 * behavior depends on the class the factory picked. Geometry is kept in two forms: userRect in
 * hundredths of PDF user units, and a lazily cached devRect in device units. They are converted
 * through the page CTM held by CpdfRender, and that CTM must exist before device rects or render
 * objects can be built. A state bitmask tracks new, dirty and deleted annotations, and editing
 * setters such as setContents call setDirty(true), which also marks the owning PdfAnnotList as
 * modified.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.pdf.XRef;
import com.cylevex.reader.render.GroupObj;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * This class represents a PDF annotation.
 *
 * The rectangles that define the boundaries of annotations are in the internal
 * PDF coordinate system, behind rotation.  The translation of the pdf reference
 * box (e.g. the mediabox) to the origin is included, but there is no special
 * scaling applied.
 */
public class PdfAnnot
{
    // Annotation supertypes
    public static final int UNKNOWN = 0;
    /**
     * Client-facing annotation kinds, stored in type. The client createInstance maps them to
     * concrete classes, and isDisplayable treats UNKNOWN (0) as not displayable.
     */
    public static final int STICKY_NOTE = 1;
    public static final int HIGHLIGHT = 2;
    public static final int UNDERLINE = 3;
    public static final int CROSSOUT = 4;
    public static final int INSERTED_TEXT = 5;
    public static final int REPLACED_TEXT = 6;
    public static final int TEXT_BOX = 7;
    public static final int TYPEWRITTEN_TEXT = 8;
    public static final int CALLOUT = 9;

    /**
     * LINE and ARROW both produce a PdfLineAnnot, and RECTANGLE and OVAL a PdfDrawingAnnot. CLOUD
     * has no case in the client factory and becomes a plain PdfAnnot.
     */
    public static final int LINE = 10;
    public static final int ARROW = 11;
    public static final int RECTANGLE = 12;
    public static final int OVAL = 13;
    public static final int CLOUD = 14;

    /**
     * PENCIL maps to PdfInkAnnot, while POLYGON, POLYGON_LINE and STAMP go to the default branch
     * of the client factory.
     */
    public static final int POLYGON = 15;
    public static final int POLYGON_LINE = 16;
    public static final int STAMP = 17;
    public static final int PENCIL = 18;

    /**
     * None of these three kinds has a case in the client factory.
     */
    public static final int FILE_ATTACHMENT = 19;
    public static final int SOUND = 20;
    public static final int WIDGET = 21;
    
    // In-reply-to modes.
    public static final int IRT_NONE = 0;
    /**
     * Possible results of inReplyTo(); this class always returns IRT_NONE.
     */
    public static final int IRT_GROUP = 1;
    public static final int IRT_REPLY = 2;

    /**
     * Reciprocal factors: 0.24 is 6/25 and 4.1666666 is about 25/6, the same ratio as
     * LINE_WIDTH_1_POINT. Multiplying by one and then the other gives back the start value up to
     * float rounding.
     */
    public static final float SCALE_DEV_TO_USER = 0.24f;
    public static final float SCALE_USER_TO_DEV = (float) 4.1666666;
    
    // Border style type.
    public static final int BS_NONE = 0;
    /**
     * Values held in borderStyle. parseBorderStyle only ever yields SOLID, BEVELED, INSET or
     * UNDERLINE, and SOLID is the default.
     */
    public static final int BS_SOLID = 1;
    public static final int BS_DASHED = 2;
    public static final int BS_BEVELED = 3;
    public static final int BS_INSET = 4;
    public static final int BS_UNDERLINE = 5;
    
    public static final int BORDER_COLOR = 1;
    public static final int FILL_COLOR = 2;

    /**
     * Codes for the PDF /Subtype name, set by parseSubtype and held in subtype. They are separate
     * from the client type constants above: HIGHLIGHT is 2 while SUBTYPE_HIGHLIGHT is 9.
     */
    protected static final int SUBTYPE_UNKNOWN = 0;
    protected static final int SUBTYPE_TEXT = 1;
    protected static final int SUBTYPE_LINK = 2;
    protected static final int SUBTYPE_FREETEXT = 3;
    protected static final int SUBTYPE_LINE = 4;
    protected static final int SUBTYPE_SQUARE = 5;
    protected static final int SUBTYPE_CIRCLE = 6;
    protected static final int SUBTYPE_POLYGON = 7;
    protected static final int SUBTYPE_POLYLINE = 8;
    protected static final int SUBTYPE_HIGHLIGHT = 9;
    protected static final int SUBTYPE_UNDERLINE = 10;
    protected static final int SUBTYPE_SQUIGGLY = 11;
    protected static final int SUBTYPE_STRIKEOUT = 12;
    protected static final int SUBTYPE_STAMP = 13;
    protected static final int SUBTYPE_CARET = 14;
    protected static final int SUBTYPE_INK = 15;
    protected static final int SUBTYPE_POPUP = 16;
    protected static final int SUBTYPE_FILE_ATTACHMENT = 17;
    protected static final int SUBTYPE_SOUND = 18;
    protected static final int SUBTYPE_MOVIE = 19;
    protected static final int SUBTYPE_WIDGET = 20;
    protected static final int SUBTYPE_SCREEN = 21;
    protected static final int SUBTYPE_PRINTER_MARK = 22;
    protected static final int SUBTYPE_TRAP_NET = 23;
    protected static final int SUBTYPE_WATERMARK = 24;
    protected static final int SUBTYPE_ANNOT_3D = 25;
    protected static final int SUBTYPE_REDACT = 26;

    // Annotation flag bits
    protected static final int FLAGS_HIDDEN = 0x02;
    protected static final int FLAGS_PRINTABLE = 0x04;
    protected static final int FLAGS_NO_ZOOM = 0x08;
    protected static final int FLAGS_NO_ROTATE = 0x10;
    protected static final int FLAGS_NO_VIEW = 0x20;
    protected static final int FLAGS_READ_ONLY = 0x40;
    protected static final int FLAGS_LOCKED = 0x80;
    protected static final int FLAGS_LOCKED_CONTENTS = 0x200;

    // State enumeration
    protected static final int STATE_NONE = 0;
    /**
     * Bits of the state mask. STATE_NONE is the value an annotation read from a dictionary starts
     * with.
     */
    protected static final int STATE_NEW = 0x01;
    protected static final int STATE_DIRTY = 0x02;
    protected static final int STATE_DELETED = 0x04;
    
    // Opacity as percentage.  Different from alpha.
    protected static final int DEFAULT_OPACITY = 100;
    
    // Conversion of user space units to device units.
    protected static final float LINE_WIDTH_1_POINT = 25.0f / 6.0f;
    
    // For creating text markup annotations, use 90% of the line height.
    protected static final float TEXT_MARKUP_WIDTH = 0.9f;
    
    /**
     * Owning list; it supplies the CpdfRender that holds each page's CTM and is told through
     * setDirty(true) when this annotation changes.
     */
    public PdfAnnotList annotList;
    protected PDFRef ref;
    protected XRef xref;
    /**
     * Encodes strings and dates on write. It is built from the xref and this object's number and
     * generation, so setRef rebuilds it whenever the reference changes.
     */
    protected EncryptionContext ectx;
    /**
     * SUBTYPE_* code, chosen by the reading factory or by getSubtype for client-made annotations.
     */
    protected int subtype;
    protected int type;
    protected int pageNum;
    protected int rotate;
    /**
     * Bitmask of STATE_NEW, STATE_DIRTY and STATE_DELETED.
     */
    protected int state;
    protected int flags;
    /**
     * Percent from 0 to 100. setOpacity converts from a 0 to 255 alpha, and updateRenderObjsColor
     * divides by 100 for render objects.
     */
    protected int opacity;
    protected PdfColor color;
    /**
     * Holds hundredths of user units as produced by parseRect. It stays null for client-made
     * annotations, which only set devRect.
     */
    protected XYRect userRect;           // behind rotation
    protected Vector<RenderObj> renderObjs;
    /**
     * Device-space rect cached by getDevRect or set by assignDevRect. Once it is non-null it
     * becomes the source for getUserRect.
     */
    private XYRect devRect;
    private String contents;
    private String subject;
    /**
     * Raw /P and /Popup entries, kept as references and written back unchanged.
     */
    protected PDFRef parentRef;
    protected PDFRef popupRef;
    protected String annotName;
    protected String author;
    protected int borderStyle;
    protected float borderWidth; // user space units
    protected long creationDate;  // millisecs since 1/1/1970
    protected long modifiedDate;  // millisecs since 1/1/1970
    protected int groupNum; // Reply grouping.

    // The PDF Render engine creates the object with a pdf dictionary.
    protected PdfAnnot(int subtype, PDFDict dict, PDFRef ref, int rotate, int pageNum, PdfAnnotList annotList)
        throws Exception
    {
        // Created first, so getRenderObjs and updateRenderObjsColor never meet a null vector.
        this.renderObjs = new Vector<RenderObj>();
        this.annotList = annotList;
        
        this.ref = ref;
        this.xref = dict.getXRef();
        // Strings are encoded with a context tied to this object's own number and generation,
        // hence one context per annotation.
        this.ectx = new EncryptionContext(xref, ref.getNum(), ref.getGen());

        this.subtype = subtype;
        this.rotate = rotate;
        this.pageNum = pageNum;
        this.opacity = DEFAULT_OPACITY;
        this.state = STATE_NONE;
        this.type = UNKNOWN;
        // Each annotation starts in its own reply group, keyed by its object number; setGroupNum
        // can move it later.
        this.groupNum = ref.getNum();

        // Contents.
        Object obj = dict.lookup("/Contents");
        if (obj instanceof PDFString)
        {
            this.contents = ((PDFString)obj).getString();
            // decodeText turns the raw PDF string into a Java string. A missing or non-string
            // /Contents leaves contents empty rather than null, which writeDictEntries needs
            // because it calls length() on it.
            contents = PdfUtils.decodeText(contents);
        }
        else
        {        
            this.contents = "";
        }

        // Modified date.
        obj = dict.lookup("/M");
        // Without /M the date stays 0, and writeDictEntries then leaves /M out.
        if (obj instanceof PDFString)
            this.modifiedDate = pdfDateToLong(((PDFString)obj).getString());

        // Subject.
        obj = dict.lookup("/Subj");
        // subject stays null when /Subj is absent.
        if (obj instanceof PDFString)
        {
            this.subject = ((PDFString)obj).getString();
            subject = PdfUtils.decodeText(subject);
        }

        // Bounding box. The rect is stored in PDF user space; when the page
        // CTM is available, the device rect is kept as well.
        this.userRect = parseRect(dict, "/Rect");
        // parseRect throws when /Rect is missing or not four entries, so no annotation is built in
        // that case. With a CTM, devRect is filled now; otherwise getDevRect computes it on first
        // use once the CTM exists.
        if (annotList.getPdfRender().hasCTM(this.pageNum))
        {
            XYRect devR = userToDevRect(userRect);
            assignDevRect(makeScalarRect(devR));
        }
        
        // Foreground color.
        this.color = parseColor(dict, foreColorKeyword());
        
        // Parent reference.
        obj = dict.lookupNF("/P");
        // The raw entries are tested for PDFRef, so /P and /Popup are stored as references rather
        // than as the objects they point to.
        if (obj instanceof PDFRef)
            this.parentRef = (PDFRef)obj;
        
        // Popup reference.
        obj = dict.lookupNF("/Popup");
        if (obj instanceof PDFRef)
            this.popupRef = (PDFRef) obj;

        // Name.
        obj = dict.lookup("/NM");
        if (obj instanceof PDFString)
            this.annotName = ((PDFString) obj).getString();

        // Flags.
        obj = dict.lookup("/F");
        // flags stays 0 when /F is missing or is not an integer.
        if (obj instanceof Integer)
            this.flags = ((Integer)obj).intValue();
            
        // Border width and style
        borderWidth = 1;
        // Width 1 and solid style hold when neither /BS nor /Border gives a value, and /BS is used
        // instead of /Border when both exist.
        borderStyle = BS_SOLID;
        obj = dict.lookup("/BS");
        
		if (obj instanceof PDFDict)    //Dict
		{ 
		    PDFDict tmpDict = (PDFDict)obj;
            Object obj2 = tmpDict.lookup("/W");
            //Get border width
            if (obj2 instanceof Number)
                this.borderWidth = (float) ((Number)obj2).doubleValue();
            //Set border style
            obj2 = tmpDict.lookup("/S");
            // Border style names arrive as strings that begin with a slash, and parseBorderStyle
            // matches them.
            if (obj2 instanceof String)
                this.borderStyle = parseBorderStyle((String)obj2);
		}
        else
        {       
        	obj = dict.lookup("/Border");  //Array
            if (obj instanceof PDFArray)
            {
                PDFArray a = (PDFArray)obj;
                // The third /Border entry is the width, and a fourth entry that is not an array
                // sets the width to 0 instead. For example, [0 0 2] gives width 2, while [0 0 2 5]
                // gives 0.
                if (a.getLength() >= 3)
                {
                    Object obj2 = a.get(2);
                    if (obj2 instanceof Number)
                        this.borderWidth = (float) ((Number) obj2).doubleValue();
                    if ((a.getLength() >= 4) && (!(a.get(3) instanceof PDFArray)))
                        this.borderWidth = 0;
                }
            }
		}
    }

    // Used by the client to create a new annotation.  The bounding
    // rectangles are passed into this class as a list of XYRect
    // objects, expressed in the current display coordinate system.
    protected PdfAnnot(int type, String subject, Vector<?> rects, int rotate, int pageNum, String author, int foreColor, float borderWidth, PdfAnnotList annotList)
    {
        this.renderObjs = new Vector<RenderObj>();
        this.annotList = annotList;
        
        this.type = type; // Internal type. (e.g. strike-out value)
        // getSubtype is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialized; in this class it returns SUBTYPE_UNKNOWN.
        this.subtype = getSubtype(type);
        this.subject = subject;
        this.author = author;
        this.contents = "";
        
        this.color = new PdfColor(foreColor); 
        this.opacity = DEFAULT_OPACITY;
        this.borderWidth = borderWidth;
        
        this.rotate = rotate;
        this.pageNum = pageNum;
        
        // Only devRect is set, so userRect stays null and getUserRect derives the user rect from
        // devRect through the page CTM. ref and ectx also stay null until setRef, and write needs
        // both.
        assignDevRect(calcBoundingRect(rects, borderWidth));
        
        this.creationDate = System.currentTimeMillis();
        this.modifiedDate = System.currentTimeMillis();
        
        this.flags = FLAGS_PRINTABLE;
        // A client-made annotation is both new and dirty, and setDirty(false) clears the two bits
        // together.
        this.state = STATE_NEW | STATE_DIRTY;
    }

    // Used by the client to create a new annotation.
    public static PdfAnnot createInstance(int type, String subject, String author, Vector<?> rects, Vector<Integer> wModes, int pageNum, int foreColor, int fillColor, float fontSize, float borderWidth, PdfAnnotList annotList)
    {
        // Rotation falls back to 0 when the page rotation cannot be read, so creation does not
        // fail on that.
        int rotate = 0;
        try
        {
            rotate = annotList.getPdfRender().getPageRotation(pageNum);
        }
        catch (Exception e)
        {
            ; // this is not a disaster
        }
        PdfAnnot a;
        switch (type)
        {
            case STICKY_NOTE:
                a = new PdfTextAnnot(type, subject, rects, rotate, pageNum, author, foreColor, 0, annotList);
                break;
            // Text markup passes TEXT_MARKUP_WIDTH where other kinds pass the user border width,
            // while sticky notes and highlights pass 0.
            case UNDERLINE:
            case CROSSOUT:
                a = new PdfTextMarkupAnnot(type, subject, rects, wModes, rotate, pageNum, author, foreColor, TEXT_MARKUP_WIDTH, annotList);
                break;
            case LINE:
            case ARROW:
                a = new PdfLineAnnot(type, subject, rects, rotate, pageNum, author, foreColor, borderWidth, annotList);
                break;
            case RECTANGLE:
            case OVAL:
                a  = new PdfDrawingAnnot(type, subject, rects, rotate, pageNum, author, foreColor, fillColor, borderWidth, annotList);
                break;
            case PENCIL:
                a  = new PdfInkAnnot(type, subject, rects, rotate, pageNum, author, foreColor, borderWidth, annotList);
                break;
            case HIGHLIGHT:
                a = new PdfHighlightAnnot(type, subject, rects, wModes, rotate, pageNum, author, foreColor, 0, annotList);
                break;
            case TEXT_BOX:
                a = new PdfTextBoxAnnot(type, subject, rects, rotate, pageNum, author, foreColor, fillColor, fontSize, borderWidth, annotList);
                break;
            // Any other type, including CLOUD and STAMP, becomes a plain PdfAnnot with foreground
            // color 0, and the fill color, font size and wModes are dropped.
            default:
                a = new PdfAnnot(type, subject, rects, rotate, pageNum, author, 0, borderWidth, annotList);
                break;
        }
        return a;
    }

    // Create an annotation based on what we found in the document.
    public static PdfAnnot createInstance(PDFDict dict, PDFRef ref, int rotate, int pageNum, PdfAnnotList annotList)
        throws Exception
    {
        // subtype stays UNKNOWN, which equals SUBTYPE_UNKNOWN, when /Subtype is missing or is not
        // a name beginning with a slash; such a dictionary becomes a plain PdfAnnot.
        int subtype = UNKNOWN;
        Object obj = dict.lookup("/Subtype");
        if (obj instanceof String && ((String)obj).startsWith("/"))
            subtype = parseSubtype((String)obj);

        PdfAnnot a;
        switch (subtype)
        {
            case SUBTYPE_TEXT:
                a = new PdfTextAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_HIGHLIGHT:
                a = new PdfHighlightAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_FREETEXT:
                a = new PdfTextBoxAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_UNDERLINE:
            case SUBTYPE_SQUIGGLY:
            case SUBTYPE_STRIKEOUT:
                a = new PdfTextMarkupAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_LINE:
                a = new PdfLineAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_SQUARE:
            case SUBTYPE_CIRCLE:
            case SUBTYPE_POLYGON:
            case SUBTYPE_POLYLINE:
                a = new PdfDrawingAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_STAMP:
            case SUBTYPE_CARET:
                a = new PdfMarkupAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_INK:
                a = new PdfInkAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            case SUBTYPE_WIDGET:
                a = new PdfWidgetAnnot(subtype, dict, ref, rotate, pageNum, annotList);
                break;
            // Link, popup, file attachment, sound, movie and every other subtype without a case
            // here also become plain PdfAnnot objects.
            default:
                a = new PdfAnnot(subtype, dict, ref, rotate, pageNum, annotList);
        }
        return a;
    }

    /**
     * Capability queries isSupported, isFormField, isTextMarkup and isDrawing all answer false in
     * this class.
     */
    public boolean isSupported()
    {
        return false;
    }
    
    public boolean isMarkup()
    {
        // Decided by the PDF subtype, not by type: every code from 1 to 15 counts except
        // SUBTYPE_LINK, and popup, widget and the higher codes do not.
        return subtype == SUBTYPE_TEXT
                || subtype == SUBTYPE_FREETEXT
                || subtype == SUBTYPE_LINE
                || subtype == SUBTYPE_SQUARE
                || subtype == SUBTYPE_CIRCLE
                || subtype == SUBTYPE_POLYGON
                || subtype == SUBTYPE_POLYLINE
                || subtype == SUBTYPE_HIGHLIGHT
                || subtype == SUBTYPE_UNDERLINE
                || subtype == SUBTYPE_SQUIGGLY
                || subtype == SUBTYPE_STRIKEOUT
                || subtype == SUBTYPE_STAMP
                || subtype == SUBTYPE_CARET
                || subtype == SUBTYPE_INK;
    }
    
    public boolean isFormField()
    {
        return false;
    }

    public boolean isTextMarkup()
    {
        return false;
    }

    public boolean isDisplayable()
    {
        // isDisplayable and isSelectable apply the same test: a known type, not hidden by /F, and
        // not marked deleted. The reading constructor sets type to UNKNOWN, so an annotation read
        // from a dictionary passes only if something later assigns a type.
        return type != UNKNOWN && !isHidden() && (state & STATE_DELETED) == 0;
    }

    public boolean isSelectable()
    {
        return type != UNKNOWN && !isHidden() && ((state & STATE_DELETED) == 0);
    }

    public boolean isHidden()
    {
        // Either bit hides the annotation; flags 0x24, PRINTABLE plus NO_VIEW, counts as hidden.
        return (flags & FLAGS_HIDDEN) != 0 || (flags & FLAGS_NO_VIEW) != 0;
    }

    public boolean isDrawing()
    {
        return false;
    }

    public boolean isNew()
    {
        return (state & STATE_NEW) != 0;
    }

    public boolean isDeleted()
    {
        return (state & STATE_DELETED) != 0;
    }

    public void markDeleted()
    {
        // Only sets the bit and does not remove the annotation from annotList; isDisplayable and
        // isSelectable then reject it.
        state |= STATE_DELETED;
    }

    public boolean isDirty()
    {
        return (state & STATE_DIRTY) != 0;
    }

    public void setDirty(boolean dirty)
    {
        // Marking dirty also tells the owning list that its annotations changed. Clearing removes
        // both NEW and DIRTY, so the annotation stops counting as new, and DELETED is left as it
        // was.
        if (dirty)
        {
            state |= STATE_DIRTY;
            annotList.markAnnotsModified();
        }
        else
            state &= ~(STATE_NEW | STATE_DIRTY);
    }

    public int getType()
    {
        return type;
    }
	
    /**
     * Maps a client type to a PDF subtype code for the client constructor; in this class it
     * returns SUBTYPE_UNKNOWN.
     */
    protected int getSubtype(int type)
    {
        return SUBTYPE_UNKNOWN;
    }
    
    /**
     * writeDictEntries writes this text right after "/Subtype/", so it forms the PDF name.
     */
    protected String getSubtypeName()
    {
        return "Unknown";
    }

    public boolean contains(int x, int y, boolean includeRdOnly)
    {
        // When includeRdOnly is true the answer is false. Otherwise the point is tested against
        // the device rect, which is empty while the page has no CTM.
        return includeRdOnly ? false : getDevRect().contains(x, y);
    }

    public XYRect getDevRect()
    {
        // Computed lazily from userRect and then cached. Both corners go through
        // cvtScaledUserToDev and one is added to width and height; the result is normalized
        // because the transform can put the second corner above or left of the first.
        if (devRect == null)
        {
            // Without a CTM an empty rect is returned and nothing is cached, so a later call made
            // after the CTM exists does the conversion.
            if (!annotList.getPdfRender().hasCTM(pageNum))
                return new XYRect();

            CpdfRender pdfRender = annotList.getPdfRender();
            XYPoint pt1 = pdfRender.cvtScaledUserToDev(userRect.x, userRect.y, pageNum);
            XYPoint pt2 = pdfRender.cvtScaledUserToDev(userRect.x + userRect.width, userRect.y + userRect.height, pageNum);

            devRect = new XYRect(pt1.x, pt1.y, (pt2.x - pt1.x) + 1, (pt2.y - pt1.y) + 1);
            devRect = makeScalarRect(devRect);
        }
        // A fresh XYRect built from devRect is returned, never the cached field itself.
        return new XYRect(devRect);
    }
    
    public Vector<XYRect> getDevRects()
    {
        // Null in this class, and createRenderObjs returns without building anything when this is
        // null.
        return null;
    }
    
    public EncryptionContext getEctx()
    {
        return ectx;
    }
    
    public XYRect getUserRect()
    {
        // Once devRect exists the user rect is derived from it through the CTM, so a rect set
        // through setDevRect is what writeDictEntries writes.
        return devRect == null ? userRect : devToUserRect(devRect);
    }

    public Vector<XYRect> getReflowRects()
    {
        return null;
    }

    public XYPoint getUserPoint()
    {
        XYPoint userPt = new XYPoint();
        XYRect userR = getUserRect();
        // Centre of the user rect: x 1000 with width 500 gives 1250.
        userPt.x = userR.x + (userR.width / 2);
        userPt.y = userR.y + (userR.height / 2);
        return userPt;
    }
	
    public void setDevRect(XYRect devR)
    {
        // Normalizes first, so a rect dragged in any direction is stored with a non-negative size.
        // Then it rebuilds render objects and marks the annotation dirty.
        assignDevRect(makeScalarRect(devR));
        createRenderObjs();
        setDirty(true);
    }
    
    public boolean hasDevRect()
    {
        return (devRect == null) ? false : true;
    }

    public void assignDevRect(XYRect devR)
    {
        // Sets the cache directly, without rebuilding render objects or marking dirty; the
        // constructors use this form.
        this.devRect = new XYRect(devR);
    }

    public void setReflowRects(Vector<XYRect> rects)
    {
    }
    
    protected XYRect calcBoundingRect(Vector<?> rects, float borderWidth)
    {
        // Only the first rect is used, normalized. rects must be non-empty and hold an XYRect
        // first, or this throws.
        XYRect r = (XYRect)rects.elementAt(0);
        return makeScalarRect(r);
    }
	
    protected XYRect devToUserRect(XYRect devR)
    {
        CpdfRender pdfRender = annotList.getPdfRender();
        // The inverse of userToDevRect, through cvtDevToScaledUser. Unlike getDevRect, neither
        // conversion adds one to width or height.
        XYPoint pt1 = pdfRender.cvtDevToScaledUser(devR.x, devR.y, pageNum);
        XYPoint pt2 = pdfRender.cvtDevToScaledUser(devR.x + devR.width, devR.y + devR.height, pageNum);
        XYRect r = new XYRect(pt1.x, pt1.y, (pt2.x - pt1.x), (pt2.y - pt1.y));
        return makeScalarRect(r);
    }

    protected XYRect userToDevRect(XYRect userRect)
    {
        CpdfRender pdfRender = annotList.getPdfRender();
        XYPoint pt1 = pdfRender.cvtScaledUserToDev(userRect.x, userRect.y, pageNum);
        XYPoint pt2 = pdfRender.cvtScaledUserToDev(userRect.x + userRect.width, userRect.y + userRect.height, pageNum);
        XYRect r = new XYRect(pt1.x, pt1.y, (pt2.x - pt1.x), (pt2.y - pt1.y));
        return makeScalarRect(r);
    }

    public XYRect makeScalarRect(XYRect r)
    {
        XYRect scalarRect = null;
        // A rect with negative width or height becomes the same area with positive size by moving
        // the origin to the other edge. For example, x 10 with width -5 becomes x 5 with width 5,
        // and height is handled on its own in the same way.
        if (r.width >= 0 && r.height >= 0)
        {
            scalarRect = new XYRect(r);
        }
        else
        {
            scalarRect = new XYRect();
            if (r.width >= 0)
            {
                scalarRect.x = r.x;
                scalarRect.width = r.width;
            }
            else
            {
                scalarRect.x = r.x + r.width;
                scalarRect.width = -r.width;
            }
            if (r.height >= 0)
            {
                scalarRect.y = r.y;
                scalarRect.height = r.height;
            }
            else
            {
                scalarRect.y = r.y + r.height;
                scalarRect.height = -r.height;
            }
        }
        return scalarRect;
    }
    
    public XYRect makeInvertedRect(XYRect userRect)
    {
        // Moves the origin to the opposite y edge and negates the height: y 20 with height 10
        // becomes y 30 with height -10, and makeScalarRect turns that back into y 20 with height
        // 10.
        return new XYRect(userRect.x, (userRect.y+userRect.height),userRect.width, -userRect.height);
    }

    public PDFRef getRef()
    {
        return ref;
    }
	
    public PDFRef getPopupRef()
    {
        return popupRef;
    }
    
    public String getContents()
    {
        return contents;
    }

    public String getSubject()
    {
        return subject;
    }
    
    public int getPageNum()
    {
        return pageNum;
    }
    
    public PdfColor getForeColor()
    {
        return color;
    }

    public PdfColor getFillColor()
    {
        // The fill color is always a fresh PdfColor(0) here, and setFillColor and writeFillColor
        // do nothing in this class.
        return new PdfColor(0);
    }

    public int getOpacity()
    {
        return opacity;
    }
	
    public int getRotate()
    {
        return rotate;
    }
    
    public int getDevBorderWidth()
    {
        // The border width is converted to device units by 25/6 and rounded: 1.5 user units gives
        // 6.25, rounded to 6.
        return Math.round(LINE_WIDTH_1_POINT * borderWidth);
    }
    
    public float getDevBorderWidthF()
    {
    	// Same conversion without rounding: 1.5 gives 6.25.
    	return LINE_WIDTH_1_POINT * borderWidth;
    }

    public float getUserBorderWidth()
    {
        return borderWidth;
    }

    public int getBorderStyle()
    {
        return borderStyle;
    }
    
    public long getCreationDate()
    {
        return creationDate;
    }
    
    public long getModifiedDate()
    {
        return modifiedDate;
    }
    
    public int getFlags()
    {
        return flags;
    }
    
    public int getGroupNum()
    {
        return groupNum;
    }
    
    /**
     * Null in this class, in line with inReplyTo returning IRT_NONE.
     */
    public PDFRef getIRTRef()
    {
        return null;
    }
    
    public void setRef(PDFRef ref, XRef xref)
    {
        // The encryption context must follow the reference, because strings are encoded per
        // object. A null ref also clears ectx, and write needs a non-null ref.
        this.ref = ref;
        this.xref = xref;
        if (ref != null)
            this.ectx = new EncryptionContext(xref, ref.getNum(), ref.getGen());
        else
            this.ectx = null;
    }

    public String getAuthor()
    {
        return author;
    }
    
    public void setAuthor(String author)
    {
    	this.author = author;
    }

    public void setContents(String newContents)
    {
        // Edits are refused without notice while the LOCKED_CONTENTS bit is set. The text goes
        // through decodeText, and a null result becomes empty so contents stays non-null for
        // writeDictEntries; render objects are then rebuilt and the annotation marked dirty.
        if ((flags & FLAGS_LOCKED_CONTENTS) == 0)
        {
            this.contents = PdfUtils.decodeText(newContents);
            if (contents == null)
                contents = "";
            createRenderObjs();
            setDirty(true);
        }
    }

    public void setSubject(String newSubject)
    {
        if ((flags & FLAGS_LOCKED_CONTENTS) == 0)
        {
            // Same lock and null rules as setContents, but no render objects are rebuilt.
            this.subject = PdfUtils.decodeText(newSubject);
            if (subject == null) subject = "";
            setDirty(true);
        }
    }
    
    public void setForeColor(int newColor)
    {
        this.color = new PdfColor(newColor);
        // Render objects are recoloured in place rather than rebuilt, and an invalid color removes
        // them all.
        updateRenderObjsColor();
        setDirty(true);
    }

    public void setFillColor(int newColor)
    {
    }

    public void setOpacity(int newOpacity)
    {
        // The input is an alpha from 0 to 255, stored as a percent with integer division: 128
        // gives 12800 / 255 = 50, and 255 gives 100.
        this.opacity = newOpacity * 100 / 255;
        updateRenderObjsColor();
        setDirty(true);
    }

    public void setBorderWidth(float newWidth)
    {
    }

    public void setModifiedDate(long date)
    {
        this.modifiedDate = date;
        setDirty(true);
    }
    
    public void setGroupNum(int num)
    {
        // Changes only the field; render objects already built keep the old group number until
        // createRenderObjs runs again.
        this.groupNum = num;
    }

    public int inReplyTo()
    {
        return IRT_NONE;
    }
    
    /**
     * Appearance, font and modified-object accessors return zero or null, and their setters do
     * nothing, in this class.
     */
    public int getNumAppearanceRefs()
    {
        return 0;
    }

    public PDFRef[] getAppearanceRefs()
    {
        return null;
    }

    public void setAppearanceRefs(PDFRef[] refs)
    {
    }

    public ArrayList<BaseFont> getFonts(){
    	return null;
    }
    
    public int getNumFontRefs()
    {
        return 0;
    }

    public PDFRef[] getFontRefs()
    {
        return null;
    }

    public void setFontRefs(PDFRef[] refs)
    {
    }

    public PDFRef[] getModifiedRefs()
    {
        return null;
    }
    
    public void addRenderObj(RenderObj renderObj)
    {
        renderObjs.addElement(renderObj);
    }
    
    public Vector<RenderObj> getRenderObjs()
    {
        // Render objects are built lazily on first request. If building yields nothing, each later
        // call tries again.
        if (renderObjs.size() == 0)
            createRenderObjs();
        return renderObjs;
    }
        
    public void clearRenderObjs()
    {
        renderObjs.clear();
    }

    public void createRenderObjs()
    {
    	// Render objects can only be built once the page CTM exists.
    	CpdfRender pdfRender = annotList.getPdfRender();
        // Without a CTM the current render objects are left as they are.
        if (pdfRender.hasCTM(pageNum))
        {
            Vector<XYRect> devRects = getDevRects();
            if (devRects == null)
                return;

            Vector<RenderObj> newRenderObjs = new Vector<RenderObj>();

            int numRects = devRects.size();
            for (int i = 0; i < numRects; i++)
            {
                XYRect rect = devRects.elementAt(i);
                // Each device rect gets its own objects from the per-rect hook, with its index as
                // ordinal and readMode false.
                Vector<RenderObj> objs = createRenderObjs(rect, i, false);
                if (objs != null)
                {
                    int numObjs = objs.size();
                    for (int j = 0; j < numObjs; j++)
                    {
                        RenderObj ro = objs.elementAt(j);
                        // Every object is stamped with this annotation's current group number.
                        ro.setGroupNum(groupNum);
                        newRenderObjs.addElement(ro);
                    }
                }
            }
            
            // The old vector is emptied before the field is replaced, so a caller still holding
            // the vector from getRenderObjs sees it empty rather than stale.
            renderObjs.removeAllElements();
            renderObjs = newRenderObjs;            
        }
    }

    public Vector<RenderObj> createRenderObjs(XYRect rect, int ordinal, boolean readMode)
    {
        // Per-rect hook; it returns null here, and createRenderObjs skips null results.
        return null;
    }
    
    protected void updateRenderObjsColor()
    {
        // An invalid color drops every render object instead of recolouring. Opacity goes from
        // percent to a 0 to 1 fraction, so 50 becomes 0.5.
        if (!color.isValid())
        {
            renderObjs.removeAllElements();
        }
        else
        {
            int objColor = color.intValue();
            double objOpacity = (double) opacity / 100;
            updateRenderObjsColor(renderObjs, objColor, objOpacity);
        }
    }

    protected void updateRenderObjsColor(Vector<RenderObj> renderObjs, int color, double opacity)
    {
        // Walks group objects recursively and leaves DebugPathObj boxes unchanged.
        for (RenderObj obj : renderObjs)
        {
            if (obj instanceof GroupObj)
            {
                updateRenderObjsColor(((GroupObj)obj).objs, color, opacity);
            }
            else if (obj instanceof DebugPathObj)
            {
                // Do nothing.  Don't change debug rectangles.
            }
            else
            {
                obj.color = color;
                obj.setFillOpacity(opacity);
            }
        }
    }
    
    public static int parseSubtype(String subtypeName)
    {
        // Prefixes are matched in a fixed order and the first one that fits wins, so any name
        // starting with /Text maps to SUBTYPE_TEXT. A name matching none of them gives
        // SUBTYPE_UNKNOWN.
        if (subtypeName.startsWith("/Text"))
            return SUBTYPE_TEXT;
        else if (subtypeName.startsWith("/Link"))
            return SUBTYPE_LINK;
        else if (subtypeName.startsWith("/FreeText"))
            return SUBTYPE_FREETEXT;
        else if (subtypeName.startsWith("/Line"))
            return SUBTYPE_LINE;
        else if (subtypeName.startsWith("/Square"))
            return SUBTYPE_SQUARE;
        else if (subtypeName.startsWith("/Circle"))
            return SUBTYPE_CIRCLE;
        else if (subtypeName.startsWith("/Polygon"))
            return SUBTYPE_POLYGON;
        else if (subtypeName.startsWith("/PolyLine"))
            return SUBTYPE_POLYLINE;
        else if (subtypeName.startsWith("/Highlight"))
            return SUBTYPE_HIGHLIGHT;
        else if (subtypeName.startsWith("/Underline"))
            return SUBTYPE_UNDERLINE;
        else if (subtypeName.startsWith("/Squiggly"))
            return SUBTYPE_SQUIGGLY;
        else if (subtypeName.startsWith("/StrikeOut"))
            return SUBTYPE_STRIKEOUT;
        else if (subtypeName.startsWith("/Popup"))
            return SUBTYPE_POPUP;             
        else if (subtypeName.startsWith("/Stamp"))
            return SUBTYPE_STAMP;
        else if (subtypeName.startsWith("/Caret"))
            return SUBTYPE_CARET;
        else if (subtypeName.startsWith("/Ink"))
            return SUBTYPE_INK;
        else if (subtypeName.startsWith("/FileAttachment"))
            return SUBTYPE_FILE_ATTACHMENT;
        else if (subtypeName.startsWith("/Sound"))
            return SUBTYPE_SOUND;
        else if (subtypeName.startsWith("/Movie"))
            return SUBTYPE_MOVIE;
        else if (subtypeName.startsWith("/Widget"))
            return SUBTYPE_WIDGET;
        else if (subtypeName.startsWith("/Screen"))
            return SUBTYPE_SCREEN;
        else if (subtypeName.startsWith("/PrinterMark"))
            return SUBTYPE_PRINTER_MARK;
        else if (subtypeName.startsWith("/TrapNet"))
            return SUBTYPE_TRAP_NET;
        else if (subtypeName.startsWith("/Watermark"))
            return SUBTYPE_WATERMARK;
        else if (subtypeName.startsWith("/Redact"))
            return SUBTYPE_REDACT;
        else if (subtypeName.startsWith("/3D"))
            return SUBTYPE_ANNOT_3D;
        else
            return SUBTYPE_UNKNOWN;
    }
	
	/* 
     * Note that many annotations have their Rect in a counterclockwise
     * direction.  makeScalarRect() normalizes such rects.
     */
    protected XYRect parseRect(PDFDict dict, String keyword)
        throws Exception
    {
        // Each coordinate is scaled to hundredths, and 0.5 is added before truncating, which
        // rounds non-negative values to the nearest hundredth. Width and height are max minus min
        // plus one, so [10 20 110.5 70] gives x 1000, y 2000, width 10051 and height 5001. A
        // non-number entry counts as 0, and anything but a four-element array throws.
        XYRect r;
        Object obj = dict.lookup(keyword);
        if (obj instanceof PDFArray)
        {
            PDFArray a = (PDFArray) obj;
            if (a.getLength() != 4)
                throw new Exception("Bad bounding box for annotation");

            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;

            obj = a.get(0);
            if (obj instanceof Number)
                minX = (int) (100 * ((Number) obj).doubleValue() + 0.5);
            obj = a.get(1);
            if (obj instanceof Number)
                minY = (int) (100 * ((Number) obj).doubleValue() + 0.5);
            obj = a.get(2);
            if (obj instanceof Number)
                maxX = (int) (100 * ((Number) obj).doubleValue() + 0.5);
            obj = a.get(3);
            if (obj instanceof Number)
                maxY = (int) (100 * ((Number) obj).doubleValue() + 0.5);
            r = new XYRect(minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
        }
        else
        {
            throw new Exception("Bad bounding box for annotation");
        }
        return r;
    }

    protected int[] parseNumericArray(PDFDict dict, String keyword)
        throws Exception
    {
        // Uses the same hundredths rounding as parseRect, but a missing or wrong-length array
        // yields four zeros instead of an exception, and non-number entries stay 0.
        int[] a = new int[4];

        Object obj = dict.lookup(keyword);
        if (obj instanceof PDFArray && ((PDFArray) obj).getLength() == 4)
        {
            Object obj1 = ((PDFArray) obj).get(0);
            if (obj1 instanceof Number)
                a[0] = (int) (100 * ((Number) obj1).doubleValue() + 0.5);

            Object obj2 = ((PDFArray) obj).get(1);
            if (obj2 instanceof Number)
                a[1] = (int) (100 * ((Number) obj2).doubleValue() + 0.5);

            Object obj3 = ((PDFArray) obj).get(2);
            if (obj3 instanceof Number)
                a[2] = (int) (100 * ((Number) obj3).doubleValue() + 0.5);

            Object obj4 = ((PDFArray) obj).get(3);
            if (obj4 instanceof Number)
                a[3] = (int) (100 * ((Number) obj4).doubleValue() + 0.5);
        }
        return a;
    }
    
    protected String foreColorKeyword()
    {
        // The constructor passes this key to parseColor, so an override takes effect while the
        // object is still being built.
        return "/C";
    }
    
    protected PdfColor parseColor(PDFDict dict, String keyword)
    {
        // The foreColorKeyword call is virtual.
        if (keyword != null)
        {
            // Three entries give an RGB color, and one entry gives that value in all three
            // channels. A missing key, a non-array value or any other length falls through to
            // PdfColor(0).
            Object obj = dict.lookup(keyword);
            if (obj instanceof PDFArray)
            {
                double red = 0.0;
                double green = 0.0;
                double blue = 0.0;

                PDFArray a = ((PDFArray) obj);

                Object obj1 = a.get(0);
                if (obj1 instanceof Number)
                    red = ((Number) obj1).doubleValue();

                Object obj2 = a.get(1);
                if (obj2 instanceof Number)
                    green = ((Number) obj2).doubleValue();

                Object obj3 = a.get(2);
                if (obj3 instanceof Number)
                    blue = ((Number) obj3).doubleValue();

                if (a.getLength() == 3)
                    return new PdfColor(red, green, blue);
                else if (a.getLength() == 1)
                    return new PdfColor(red, red, red);
            }
        }
        return new PdfColor(0);
    }
    
    protected int parseBorderStyle(String bs)
    {
        // Any name other than /B, /I and /U yields BS_SOLID.
        int style = BS_SOLID;
        if (bs.equals("/S") || bs.equals("/D"))
        {
            style = BS_SOLID;
        }       
        else if (bs.equals("/B"))
        {
            style = BS_BEVELED;
        }
        else if (bs.equals("/I"))
        {
            style = BS_INSET;
        }           
        else if (bs.equals("/U"))
        {
            style = BS_UNDERLINE;
        }               
        return style;
    }
    
    public byte[] write()
        throws Exception
    {
        // Frames the dictionary as an indirect object: for ref 12 0 the output starts with "12 0
        // obj\n<<" and ends with ">>\nendobj\n". writeBytes keeps only the low byte of each char,
        // so everything written must already be PDF bytes; strings therefore go through ectx.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeBytes(Integer.toString(ref.getNum()));
        dos.write(' ');
        dos.writeBytes(Integer.toString(ref.getGen()));
        dos.writeBytes(" obj\n");
        dos.writeBytes("<<");

        writeDictEntries(dos);

        dos.writeBytes(">>\n");
        dos.writeBytes("endobj\n");

        // Flushed and closed before toByteArray, so every byte written through the
        // DataOutputStream is in the buffer.
        dos.flush();
        dos.close();

        baos.flush();
        baos.close();

        return baos.toByteArray();
    }
    
    protected void writeDictEntries(DataOutputStream dos)
        throws Exception
    {
        // Entries need no separator where a name or delimiter already ends the token, but /F, /P
        // and /Popup put a space before an integer or reference.
        dos.writeBytes("/Type/Annot");
        dos.writeBytes("/Subtype/");
        dos.writeBytes(getSubtypeName());

        // getUserRect is used so that a rect moved on screen is written in user units.
        XYRect r = getUserRect();
        writeRect(dos, "/Rect", r);

        // Optional entries are skipped when empty: no /M at date 0, no /NM for a null or empty
        // name, no /F at flags 0 and no /Contents for empty text.
        if (modifiedDate != 0)
        {
            dos.writeBytes("/M");
            ectx.writePdfLongDate(modifiedDate, dos);
        }

        if (annotName != null && annotName.length() > 0)
        {
            dos.writeBytes("/NM");
            ectx.writePdfString(annotName, dos);
        }

        // The fill color hook writes nothing in this class.
        writeForeColor(dos);
        writeFillColor(dos);
        
        if (flags != 0)
        {
            dos.writeBytes("/F ");
            dos.writeBytes(Integer.toString(flags));
        }

        String txt = getContents();
        if (txt.length() > 0)
        {
            dos.writeBytes("/Contents");
            ectx.writePdfString(txt, dos);
        }

        if (parentRef != null)
        {
            dos.writeBytes("/P ");
            dos.writeBytes(parentRef.toString());
        }

        if (popupRef != null)
        {
            dos.writeBytes("/Popup ");
            dos.writeBytes(popupRef.toString());
        }
    }
    
    protected void writeObjectHeader(StringBuffer sb, PDFRef ref)
    {
        // The StringBuffer form of the header that write produces, such as "7 0 obj\n".
        sb.append(ref.getNum());
        sb.append(' ');
        sb.append(ref.getGen());
        sb.append(" obj\n");
    }

    /**
     * Hooks for extra objects by index; both return empty arrays in this class.
     */
    public byte[] writeSubObject(int i)
        throws Exception
    {
        // The subclass will take care of this.
        return new byte[0];
    }

    public byte[] writeModifiedObject(int i)
        throws Exception
    {
        // The subclass will take care of this.
        return new byte[0];
    }
    
    protected void writeRect(StringBuffer sb, String keyword, XYRect r)
    {
        // Turns the hundredths back into decimal text in corner form: x 1000, y 2000, width 500
        // and height 250 give [10.0 20.0 15.0 22.5].
        sb.append(keyword);
        sb.append('[');
        sb.append(intToFloatString(r.x, 4, 100));
        sb.append(' ');
        sb.append(intToFloatString(r.y, 4, 100));
        sb.append(' ');
        sb.append(intToFloatString(r.x + r.width, 4, 100));
        sb.append(' ');
        sb.append(intToFloatString(r.y + r.height, 4, 100));
        sb.append(']');
    }

    protected void writeRect(DataOutputStream dos, String keyword, XYRect r)
        throws Exception
    {
        // Gives the same output as the StringBuffer version, written to the stream.
        dos.writeBytes(keyword);
        dos.write('[');
        dos.writeBytes(intToFloatString(r.x, 4, 100));
        dos.write(' ');
        dos.writeBytes(intToFloatString(r.y, 4, 100));
        dos.write(' ');
        dos.writeBytes(intToFloatString(r.x + r.width, 4, 100));
        dos.write(' ');
        dos.writeBytes(intToFloatString(r.y + r.height, 4, 100));
        dos.write(']');
    }

    protected void writeForeColor(DataOutputStream dos)
        throws Exception
    {
        // /C is written only for a valid color, in the form toPDFString gives.
        if (color.isValid())
        {
            dos.writeBytes("/C");
            dos.writeBytes(color.toPDFString());
        }
    }

    protected void writeFillColor(DataOutputStream dos)
        throws Exception
    {
    }
    
    public static long pdfDateToLong(String pdfDate)
    {
        // Expects the layout "D:YYYYMMDDHHmmSS", where the "D:" prefix and every field after the
        // year are optional; a missing field takes the start of its range. Any time-zone suffix
        // is ignored, so the time is read in the default time zone. A missing or non-numeric year
        // throws a runtime exception. The month is made zero-based for GregorianCalendar.
        String s = pdfDate.startsWith("D:") ? pdfDate.substring(2) : pdfDate;
        int year = Integer.parseInt(s.substring(0, 4));
        int month = datePart(s, 4, 1) - 1;
        int day = datePart(s, 6, 1);
        int hour = datePart(s, 8, 0);
        int minute = datePart(s, 10, 0);
        int second = datePart(s, 12, 0);

        GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    private static int datePart(String s, int start, int dflt)
    {
        // Reads the two digits at start, or returns dflt when fewer than two characters remain or
        // the first one is not a digit. With "D:YYYYMM" only year and month are present, so the
        // day becomes 1 and the time 00:00:00.
        if (s.length() < start + 2 || !Character.isDigit(s.charAt(start)))
            return dflt;
        return Integer.parseInt(s.substring(start, start + 2));
    }

	protected static String intToNumberString(int x, int maxDecDigits, int multiplier)
    {
        // Like intToFloatString but drops a trailing ".0": 1200 over 100 gives "12", while 1250
        // gives "12.5".
        String s = intToFloatString(x, maxDecDigits, multiplier);
        // Change "myStr"(ends with ".0") to "myStr"(removed(".0"))
        if (s.endsWith(".0"))
        {
            s = s.substring(0, s.indexOf('.'));
        }
        return s;
    }

    protected static String intToFloatString(int x, int maxDecDigits, int multiplier)
    {
        // x equal to multiplier maps straight to "1.0". Otherwise the value is divided as a float,
        // so 1250 over 100 gives 12.5 and then "12.5".
        if (x == multiplier)
            return "1.0";
        else
            return fltToFloatString((float) x / multiplier, maxDecDigits);
    }

	protected static String fltToNumberString(float number, int maxDecimalDigits)
	{
		// Same trimming for a float: 3.0 gives "3", while 2.5 stays "2.5".
		String s = fltToFloatString(number, maxDecimalDigits);
		// Change "myStr"(ends with ".0") to "myStr"(removed(".0"))
		if (s.endsWith(".0"))
		{
			s = s.substring(0, s.indexOf('.'));
		}
		return s;
	}

    protected static String fltToFloatString(float number, int maxDecimalDigits)
    {
        /* We use Float.toString() because it produces compact float strings such as
         * 8.0E-7 rather than 0.0000008.  The decimal part is cut after at most
         * maxDecimalDigits digits, or before the first two consecutive zeros.
         */
        String s = Float.toString(number);
        
        // Index of the first decimal digit (assuming normal formatting)
        int len = s.length();
        // firstZero is the index just past the decimal point, and endZeroes caps the scan at
        // maxDecimalDigits digits or the end of the string. For "1.234567" with 4 digits the scan
        // covers indices 2 to 5 and returns "1.2345", cutting the rest rather than rounding.
        int firstZero = s.indexOf('.') + 1;
        int endZeroes = Math.min(len, firstZero + maxDecimalDigits);
        
        // Check for two consecutive zeros.
        int numZeros = 0;
        int cnt = firstZero;
        // The scan stops early after two zeros in a row. For the text "3.1004" it stops after
        // "3.100" with numZeros 2, and backing off gives "3.1".
        while ((cnt < endZeroes) && (numZeros != 2))
        {
            if (s.charAt(cnt++) == '0')
            {
                numZeros++;
            }
            else
            {
                numZeros = 0;
            }
        }
        
        // Drop trailing zeros seen at the end of the scanned digits, but keep
        // at least one decimal digit.
        cnt = cnt - numZeros;
        // For "2.0" the single zero is backed off, which leaves cnt at firstZero; the increment
        // keeps one digit, so the result is "2.0" rather than "2.".
        if (cnt == firstZero)
            cnt++;
        return s.substring(0, cnt);
    }

	protected static XYRect createClipBox(float x1, float y1, float x2, float y2, float border)
	{
		// Builds a box around two points given in either order, padded by border on each side,
		// with one unit plus 0.5 added to the span before truncating. For x1 10, x2 30 and border
		// 2 this gives x 8 and width (int)(20 + 1 + 0.5 + 4) = 25; y is handled the same way.
		XYRect bbox = new XYRect();
		if (x1 < x2)
		{
			bbox.x = (int)(x1 - border);
			bbox.width = (int)((x2 - x1) + 1 + 0.5f + (2 * border));
		}
		else
		{
			bbox.x = (int)(x2 - border);
			bbox.width = (int)((x1 - x2) + 1 + 0.5f + (2 * border));
		}
		if (y1 < y2) 
		{
			bbox.y = (int)(y1 - border);
			bbox.height = (int)((y2 - y1) + 1 + 0.5f + (2 * border));
		}
		else
		{
			bbox.y = (int)(y2 - border);
			bbox.height = (int)((y1 - y2) + 1 + 0.5f + (2 * border));
		}
		return bbox;
	}
    
	/***********************************************************************************/
	// This class draws boxes for debugging.
	protected static class DebugPathObj extends PathObj
	{
        protected static final int TYPE_CLIP_BOX = 1;
        protected static final int TYPE_OBJECT_RECT = 2;

        /**
         * Static switch: while it is false, addClipBox adds nothing. addObjectRect and updateWidth
         * have empty bodies.
         */
        private static boolean displayPath = false;
        
        DebugPathObj(int type, XYRect bbox, int color, float lineWidth, Path path, int numPoints, int numElements)
        {
            super(bbox, color, lineWidth, path, numPoints, numElements, null, null, null);
        }
        
        static void addClipBox(Vector <RenderObj> renderObjs, XYRect bbox)
        {
            if (displayPath)
            {
                Path path = createPath(bbox);
                // The box gets fill opacity 0.25 and blend mode 0, and updateRenderObjsColor skips
                // it when recolouring.
                DebugPathObj pathObj = new DebugPathObj(TYPE_CLIP_BOX, bbox, 0xff888888, 2.0833333f, path, 2, 3);
                pathObj.setFillOpacity(0.25);
                pathObj.setBlendMode(0);
                renderObjs.addElement(pathObj);
            }
        }
        
        static void addObjectRect(Vector <RenderObj> renderObjs, PdfAnnot annot)
        {
        }
        
        void updateWidth(PdfAnnot annot, XYRect bbox)
        {
        }
        
        private static Path createPath(XYRect bbox)
        {
            // A closed rectangle through the four corners, starting at (x, y) and going along x
            // first.
            Path path = new Path();
            path.moveTo(bbox.x, bbox.y);
            path.lineTo(bbox.x + bbox.width, bbox.y);
            path.lineTo(bbox.x + bbox.width, bbox.y + bbox.height);
            path.lineTo(bbox.x, bbox.y + bbox.height);
            path.close();
            return path;
        }
	}
}
