/*
 * Represents a markup annotation on a PDF page, either built new or parsed from an existing
 * annotation dictionary. When parsing, the constructor reads the markup entries (author, date,
 * opacity, reply type, intent) before it derives the type, then finds the appearance root ref. The
 * inner AppearanceRefs holds that root ref and the stream refs, which are resolved lazily by
 * walking nested form XObjects through xref. On save, writeDictEntries emits the markup keys and
 * an /AP entry, and writeAppearanceStream serializes a Form XObject whose content comes from
 * createAppearanceStream.
 */
package com.cylevex.reader.cpdf;

import android.graphics.PointF;

import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFStream;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Vector;

class PdfMarkupAnnot extends PdfAnnot {

  // 0 for none, 1 for 'Group', 2 for 'R'
  protected int replyType;

  // PdfAnnot sub-class logic for generating appearance stream
  protected AnnotRenderer renderer;

  protected static final int INTENT_NONE = 0;
  protected static final int INTENT_FREETEXT = 1;
  protected static final int INTENT_CALLOUT = 2;
  protected static final int INTENT_TYPEWRITER = 3;
  protected static final int INTENT_REPLACE = 4;
  protected static final int INTENT_ARROW = 5;
  protected static final int INTENT_DIMENSION = 6;
  protected static final int INTENT_CLOUD = 7;
  protected static final int INTENT_TEXTEDIT = 8;

  /**
   * Stays INTENT_NONE unless /IT names one of the values parseIntent recognizes. It decides the
   * caret type and whether getDevRect defers to the reply annot.
   */
  protected int intent;
  /**
   * Set only for INTENT_TEXTEDIT annots whose /IRT is an indirect reference.
   */
  protected PDFRef irtRef;

  // reflow text for appearance stream creation
  protected Vector<XYRect> reflowRects;

  // ref(s) used to reconstruct final appearance
  // stream and N dictionary entry for write
  protected AppearanceRefs appearanceRefs;

  // newly created annot
  protected PdfMarkupAnnot(int type, String subject, Vector<?> rects, int rotate, int pageNum,
      String author, int foreColor, float lineWidth, PdfAnnotList annotList) {
    super(type, subject, rects, rotate, pageNum, author, foreColor, lineWidth, annotList);
    // Created after super so the renderer sees an annot whose base fields are already set.
    renderer = AnnotRenderer.createInstance(this);
    // New annots always get an AppearanceRefs, while parsed ones get one only when isSupported()
    // is true.
    appearanceRefs = new AppearanceRefs();
  }

  // annot already exists in the doc - parse markup entries and appearance root ref
  protected PdfMarkupAnnot(int subtype, PDFDict pdfDict, PDFRef ref,
      int rotate, int pageNum, PdfAnnotList annotList) throws Exception {
    super(subtype, pdfDict, ref, rotate, pageNum, annotList);
    // Must run before getType, which reads intent to pick the type for carets.
    parseMarkupEntries(pdfDict);
    type = getType(subtype);
    renderer = AnnotRenderer.createInstance(this);

    if (isSupported()) {
      appearanceRefs = new AppearanceRefs();
      appearanceRefs.parseRootRef(pdfDict);
    }
  }

  // replies are not displayed on their own
  public boolean isDisplayable() {
    // Only annots that are not replies are shown on their own.
    return replyType == IRT_NONE && super.isDisplayable();
  }

  public boolean isMarkup() {
    return true;
  }

  /**
   * Reads the subtype field rather than the parameter. Carets split on intent: INTENT_REPLACE
   * gives REPLACED_TEXT and any other intent gives INSERTED_TEXT. Subtypes outside the four listed
   * map to UNKNOWN.
   */
  protected int getType(int subType) {
    int t;
    switch (subtype) {
      case SUBTYPE_STAMP:
        t = STAMP;
        break;
      case SUBTYPE_CARET:
        t = intent == INTENT_REPLACE ? REPLACED_TEXT : INSERTED_TEXT;
        break;
      case SUBTYPE_FILE_ATTACHMENT:
        t = FILE_ATTACHMENT;
        break;
      case SUBTYPE_SOUND:
        t = SOUND;
        break;
      default:
        t = UNKNOWN;
    }
    return t;
  }

  // replacement intent - refer to the reply annot's rect
  public XYRect getDevRect() {
    // A replace caret reports the rect of the reply annot that annotList finds for it, and falls
    // back to its own rect when there is none.
    if (intent == INTENT_REPLACE) {
      PdfAnnot replyAnnot = annotList.getReplyAnnot(this);
      if (replyAnnot != null) {
        return replyAnnot.getDevRect();
      }
    }
    return super.getDevRect();
  }
  
  public Vector<XYRect> getDevRects() {
	  // Wraps the single getDevRect result, so a replace caret also reports its reply's rect here.
	  Vector<XYRect> v = new Vector<XYRect>(1);
	  v.addElement(getDevRect());
	  return v;
  }

  public Vector<XYRect> getReflowRects() {
    return reflowRects;
  }

  public void setReflowRects(Vector<XYRect> reflowRects) {
    this.reflowRects = reflowRects;
  }

  // add additional surface area around the canonical
  // bounding rect to accommodate the new border width
  protected void updateBoundingRect(float oldWidth, float lineWidth) {
    XYRect devR = getDevRect();
    // points to pixels (approximation)
    int diff = (int) ((lineWidth - oldWidth) * SCALE_USER_TO_DEV);
    devR.x -= diff;
    devR.y -= diff;
    devR.width += diff * 2;
    devR.height += diff * 2;
    super.setDevRect(devR);
  }

  // look up the appearance stream ref again if needed
  public void setForeColor(int foreColor) {
    super.setForeColor(foreColor);
    // Re-resolves only while STATE_NEW is clear.
    if (doAppearanceStreamParse()) {
      // parseStreamRef does work only when a root ref exists and no refs are held yet.
      appearanceRefs.parseStreamRef();
    }
  }

  public boolean isInReplyTo() {
    return replyType == IRT_REPLY;
  }

  public int inReplyTo() {
    return replyType;
  }

  public PDFRef getIRTRef() {
    return irtRef;
  }

  public PDFRef[] getAppearanceRefs() {
    return appearanceRefs.getRefs();
  }

  public int getNumAppearanceRefs() {
    // Counts refs still needing allocation, and only while STATE_NEW is set. It is 0 once refs
    // exist.
    return (state & STATE_NEW) != 0 ? appearanceRefs.getNumRequired(subtype) : 0;
  }

  public void setAppearanceRefs(PDFRef[] refs) {
    appearanceRefs.setRefs(refs);
  }

  protected boolean doAppearanceStreamParse() {
    // True unless the STATE_NEW bit is set in state.
    return (state & STATE_NEW) == 0;
  }

  protected void parseMarkupEntries(PDFDict dict) {
    // author
    Object obj = dict.lookup("/T");
    // A /T value that is not a string is ignored and author keeps its prior value.
    if (obj instanceof PDFString) {
      author = ((PDFString) obj).getString();
    }

    // creation date
    obj = dict.lookup("/CreationDate");
    if (obj instanceof PDFString) {
      creationDate = pdfDateToLong(((PDFString) obj).getString());
    }

    // opacity (100% default)
    if ((obj = dict.lookup("/CA")) instanceof Number) {
      // Stored as a whole percent, truncated: /CA 0.5 gives 50 and 0.333 gives 33.
      opacity = (int) (100 * (((Number) obj).doubleValue()));
    }

    // reply type
    if ((obj = dict.lookup("/RT")) instanceof String) {
      // An explicit /RT wins. Without it, a resolved /IRT dictionary alone marks the annot as a
      // reply.
      replyType = parseReplyType((String) obj);
    } else if (dict.lookup("/IRT") instanceof PDFDict) {
      replyType = IRT_REPLY;
    }

    // intent
    if ((obj = dict.lookup("/IT")) instanceof String) {
      intent = parseIntent((String) obj);
    }

    // if we are a TextEdit shape annotation,
    // and we have an IRT entry, save it
    if (intent == INTENT_TEXTEDIT) {
      // lookupNF keeps the indirect reference instead of resolving it to the target annot's
      // dictionary.
      if ((obj = dict.lookupNF("/IRT")) instanceof PDFRef) {
        irtRef = (PDFRef) obj;
      }
    }
  }

  protected int parseIntent(String str) {
    int i;
    // The only names recognized are these; any other name yields INTENT_NONE.
    if (str.equals("/Replace")) {
      i = INTENT_REPLACE;
    } else if (str.equals("/StrikeOutTextEdit")) {
      i = INTENT_TEXTEDIT;
    } else if (str.equals("/PolygonCloud")) {
      i = INTENT_CLOUD;
    } else if (str.equals("/PolyLineDimension") ||
        str.equals("/PolygonDimension")) {
      i = INTENT_DIMENSION;
    } else {
      i = INTENT_NONE;
    }
    return i;
  }

  private int parseReplyType(String str) {
    // "/Group" gives IRT_GROUP, "/R" gives IRT_REPLY, and anything else gives IRT_NONE.
    return str.equals("/Group") ? IRT_GROUP : str.equals("/R") ? IRT_REPLY : IRT_NONE;
  }

  /**
   * Uses the same lookup as AppearanceRefs.parseRootRef but returns the ref instead of storing it.
   * When /AS is a name, the ref comes from that key in the /N subdictionary, and there is no
   * fallback to a direct /N ref.
   */
  protected PDFRef parseAppearanceRef(PDFDict pdfDict) {
    PDFRef ref = null;
    Object obj = pdfDict.lookup("/AP");
      if (obj instanceof PDFDict) {
      Object obj2 = pdfDict.lookup("/AS");
      if (obj2 instanceof String && ((String) obj2).startsWith("/")) {
        if ((obj = ((PDFDict) obj).lookup("/N")) instanceof PDFDict) {
          if ((obj = ((PDFDict) obj).lookupNF((String) obj2)) instanceof PDFRef) {
            ref = (PDFRef) obj;
          }
        }
      } else if ((obj = ((PDFDict) obj).lookupNF("/N")) instanceof PDFRef) {
        ref = (PDFRef) obj;
      }
    }
    return ref;
  }

  public byte[] writeSubObject(int index) throws Exception {
    // The index is not used, so each sub-object index writes the same appearance stream for the
    // current user rect.
    return writeAppearanceStream(getUserRect());
  }

  protected void writeDictEntries(DataOutputStream dos) throws Exception {
    super.writeDictEntries(dos);

    // author
    if (author != null && author.length() > 0) {
      dos.writeBytes("/T");
      ectx.writePdfString(author, dos);
    }

    // creation date
    if (creationDate != 0) {
      dos.writeBytes("/CreationDate");
      ectx.writePdfLongDate(creationDate, dos);
    }

    // subject
    String str = getSubject();
    if (str != null && str.length() > 0) {
      dos.writeBytes("/Subj");
      ectx.writePdfString(str, dos);
    }

    // opacity
    if (opacity != 100) {
      dos.writeBytes("/CA ");
      dos.writeBytes(intToFloatString(opacity, 10, 100));
    }

    // /AP is written with only an /N entry pointing at the root ref, so any per-state /N
    // subdictionary read at parse time is written back as that single reference.
    if (appearanceRefs.rootRef != null) {
      dos.writeBytes("/AP<</N ");
      dos.writeBytes(appearanceRefs.rootRef.toString());
      dos.writeBytes(">>");
    }
  }

  protected byte[] writeAppearanceStream(XYRect userRect) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

      // ref
      PDFRef ref = appearanceRefs.getStreamRef();
      dos.writeBytes(Integer.toString(ref.getNum()));
      dos.write(' ');
      dos.writeBytes(Integer.toString(ref.getGen()));
      dos.writeBytes(" obj\n");

      // dict begin
      dos.writeBytes("<<");

      // Type
      dos.writeBytes("/Type/XObject");

      // Subtype
      dos.writeBytes("/Subtype/Form");

      // FormType
      dos.writeBytes("/FormType 1");

      // Matrix
      dos.writeBytes("/Matrix");
      dos.write('[');
      dos.writeBytes("1.0 0.0 0.0 1.0 ");
      // The translation is the negated origin of userRect, so the BBox written below maps to a box
      // starting at (0, 0).
      dos.writeBytes(intToFloatString(-userRect.x, 4, 100));
      dos.write(' ');
      dos.writeBytes(intToFloatString(-userRect.y, 4, 100));
      dos.write(']');

      // Resources
      dos.writeBytes("/Resources");

      // resource dict begin
      dos.writeBytes("<<");

      // ProcSet setup
      dos.writeBytes(getResourceList());

      // ExtGState
      if (opacity != 100) {
        dos.writeBytes("/ExtGState");

        // dict begin
        dos.writeBytes("<<");

        // ref
        String str = "/R0";
        dos.writeBytes(str);

        // dict begin
        dos.writeBytes("<<");

        // alpha
        str = "/CA ";
        dos.writeBytes(str);
        dos.writeBytes(intToFloatString(opacity, 10, 100));
        dos.writeBytes("/ca ");
        dos.writeBytes(intToFloatString(opacity, 10, 100));

        // alpha source
        str = "/AIS false";
        dos.writeBytes(str);

        // ExtGState identifier
        dos.writeBytes("/Type/ExtGState");

        // dict end
        dos.writeBytes(">>");
        dos.writeBytes(">>");
      }

      // resource dict end
      dos.writeBytes(">>");

      // group if opacity required
      if (opacity != 100) {
        // Added under the same opacity condition as /R0, so partial opacity composites as a
        // transparency group.
        dos.writeBytes("/Group<</S/Transparency>>");
      }

      // BBox
      writeRect(dos, "/BBox", userRect);

      dos.writeBytes("/Filter/FlateDecode");

      String str = createAppearanceStream();
      // Content is deflated first and then encrypted. /Length is written afterwards so it counts
      // the final bytes.
      byte[] bytes = PdfUtils.deflate(str.getBytes());
      if (xref.isEncrypted()) {
        // PDF standard encryption derives the per-object key from the object number and
        // generation, which is why the stream ref is passed.
        bytes = xref.encryptData(bytes, ref.getNum(), ref.getGen());
      }

      // length
      dos.writeBytes("/Length ");
      dos.writeBytes(Integer.toString(bytes.length));

      // dict end
      dos.writeBytes(">>");

      // stream begin
      dos.writeBytes("stream\n");

      // stream
      dos.write(bytes);
      dos.write('\n');

      // stream end
      dos.writeBytes("endstream\n");

      // object end
      dos.writeBytes("endobj\n");

    dos.flush();
    dos.close();
    baos.flush();
    baos.close();
    // ByteArrayOutputStream still returns its contents after close.
    return baos.toByteArray();
  }

  protected String getResourceList() {
    // Resource list inserted into the form's /Resources; this base version declares only the PDF
    // procset.
    return "/ProcSet[/PDF]";
  }

  protected String createAppearanceStream() {
    // This base version yields an empty content stream.
    return "";
  }

  /**
   * Holds the /AP root ref and the ref array. The first element is the root, the last is the
   * appearance stream, and in a three-ref array the middle one is returned by getRRFormRef.
   */
  protected class AppearanceRefs {
    private PDFRef rootRef;
    private PDFRef[] refs;

    AppearanceRefs() {}

    int getNumRequired(int type) {
      // Refs to allocate for a new annot: 3 for highlights and 1 otherwise, dropping to 0 once
      // refs are held. The type argument is not read.
      return refs != null ? 0 : PdfMarkupAnnot.this.subtype == SUBTYPE_HIGHLIGHT ? 3 : 1;
    }

    PDFRef[] getRefs() {
      if (refs == null) {
        parseStreamRef();
      }
      return refs;
    }

    PDFRef getStreamRef() {
      // With a one-element array, the root and stream refs are the same object.
      return refs == null ? null : refs[refs.length-1];
    }

    PDFRef getRootRef() {
      return rootRef;
    }

    PDFRef getRRFormRef() {
      return refs == null ? null : refs[1];
    }

    void setRootRef(PDFRef ref) {
      rootRef = ref;
    }

    void setRefs(PDFRef[] refs) {
      this.refs = refs;
      // Keeps rootRef consistent with the array: it is the first element, or null when the array
      // is null.
      rootRef = refs != null ? refs[0] : null;
    }

    boolean isStreamRef(int i) {
      return refs != null && i == refs.length - 1;
    }

    void parseRootRef(PDFDict pdfDict) {
      Object obj = pdfDict.lookup("/AP");
      if (obj instanceof PDFDict) {
        Object obj2 = pdfDict.lookup("/AS");
        // A name in /AS selects the matching entry of the /N subdictionary; otherwise /N must
        // itself be an indirect reference.
        if (obj2 instanceof String && ((String) obj2).startsWith("/")) {
          if ((obj = ((PDFDict) obj).lookup("/N")) instanceof PDFDict) {
            if ((obj = ((PDFDict) obj).lookupNF((String) obj2)) instanceof PDFRef) {
              rootRef = (PDFRef) obj;
            }
          }
        } else if ((obj = ((PDFDict) obj).lookupNF("/N")) instanceof PDFRef) {
          rootRef = (PDFRef) obj;
        }
      }
    }

    void parseStreamRef() {
      PDFRef ref = null;
      if (rootRef != null) {
        if (refs == null) {
          // find the appearance stream ref
          ref = rootRef;
          PDFRef found = null;
          HashSet<Long> visited = new HashSet<Long>();
          while (true) {
            // The object number goes in the high 32 bits and the generation in the low 32, so each
            // num/gen pair gives a distinct key. For example, 12 0 gives 12 << 32. A key seen
            // twice means a cycle and ends the walk.
            long key = ((long) ref.getNum() << 32) | (ref.getGen() & 0xffffffffL);
            if (!visited.add(key)) {
              break;
            }
            Object obj = xref.fetch(ref);
            if (!(obj instanceof PDFStream)) {
              break;
            }
            PDFDict dict = ((PDFStream) obj).getDict();
            if (!((obj = dict.lookup("/Resources")) instanceof PDFDict)) {
              break;
            }
            if (!((obj = ((PDFDict) obj).lookup("/XObject")) instanceof PDFDict)
                || !((PDFDict) obj).elements().hasMoreElements()) {
              found = ref;
              break;
            }
            // Follows only the first XObject entry of each form. The walk ends at a stream whose
            // Resources has no XObject dict or an empty one, which becomes the single stream ref.
            // Any other dead end leaves refs null.
            obj = ((PDFDict) obj).elements().nextElement();
            if (!(obj instanceof PDFRef)) {
              break;
            }
            ref = (PDFRef) obj;
          }

          if (found != null) {
            refs = new PDFRef[1];
            refs[0] = found;
          }
        }
      }
    }

    void removeFormObjectRefs() {
      if (refs != null && refs.length > 1) {
        // With the three refs a highlight uses, this keeps only the third (the stream ref) and
        // drops the root and form refs.
        PDFRef[] a = {refs[2]};
        refs = a;
      }
    }
  }

  // offset that moves the points' minimum corner to (x, y)
  protected float[] calcTranslation(PointF[] p, int x, int y) {
    // Returns the offset that moves the points' minimum corner to (x, y). For points (5, 8) and
    // (2, 10) with x = 0 and y = 0, the minimum is (2, 8) and the result is (-2, -8).
    float[] a = new float[2];

    float x_real = Float.MAX_VALUE;
    float y_real = Float.MAX_VALUE;
    for (int i = 0, n = p.length; i < n; ++i) {
      if (p[i].x < x_real) {
        x_real = p[i].x;
      }
      if (p[i].y < y_real) {
        y_real = p[i].y;
      }
    }

    a[0] = x - x_real;
    a[1] = y - y_real;

    return a;
  }

  protected void translatePoints(PointF[] p, float dx, float dy) {
    // Shifts each point in place, so the caller's array is changed. Applied to calcTranslation's
    // offset, it places the minimum corner at the target.
    for (int i = 0, n = p.length; i < n; ++i) {
      p[i].x += dx;
      p[i].y += dy;
    }
  }
}
