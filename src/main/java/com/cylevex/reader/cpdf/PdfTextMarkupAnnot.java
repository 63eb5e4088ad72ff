/*
 * Holds underline, squiggly and strikeout markup annotations as a list of rectangles kept in two
 * coordinate spaces. Device rectangles are used for hit testing and on-screen drawing. User-space
 * quad points are read from and written to the PDF dictionary, stored as integers scaled by 100.
 * Whichever list the constructor supplies is the source, and the other is built lazily through the
 * page's CTM when first asked for. On save, writeDictEntries emits /QuadPoints and
 * createAppearanceStream strokes one line per rectangle. Both place the line according to
 * getTextBaseline, which combines each rectangle's writing mode with the page rotation.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;

import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * Rectangles in wModes, devRects and quadPoints are matched by index, so all three lists must keep
 * the same order.
 */
public class PdfTextMarkupAnnot extends PdfMarkupAnnot {
    /**
     * Values returned by getTextBaseline, naming the edge of a rectangle that the text baseline
     * lies on. getTextMarkupLine starts its line from that edge.
     */
    protected static final int TEXT_BASELINE_BOTTOM = 0;
    protected static final int TEXT_BASELINE_TOP = 1;
    protected static final int TEXT_BASELINE_RIGHT = 2;
    protected static final int TEXT_BASELINE_LEFT = 3;
    /**
     * The markup line sits this percent of the rectangle's height (or width, for vertical text)
     * away from the baseline edge. Integer division applies: for height 20, underline is 20*13/100
     * = 2 and strikeout is 20*43/100 = 8.
     */
    public static final int UNDERLINE_OFFSET_PERCENT = 13;
    public static final int CROSSOUT_OFFSET_PERCENT = 43;


    /**
     * One writing mode per rectangle, where 1 is treated as vertical by getTextBaseline. The
     * dictionary constructor does not set it, so readers check for null and fall back to mode 0.
     */
    public Vector<Integer> wModes;
    /**
     * Device-space rectangles. Null until the first constructor sets them or getDevRects derives
     * them from quadPoints.
     */
    public Vector<XYRect> devRects;
    /**
     * User-space bounding boxes scaled by 100. Null until parsed or derived from devRects by
     * getQuadPoints.
     */
    public Vector<XYRect> quadPoints;

    /**
     * Builds a new annotation from device rectangles. rectsA must hold XYRect elements, and quad
     * points are derived later on demand.
     */
    protected PdfTextMarkupAnnot(int typeA, String subjectA, Vector<?> rectsA, Vector<Integer> wModesA, int rotateA, int pageNumA, String authorA, int colorA, float widthA, PdfAnnotList annotListA) {
        super(typeA, subjectA, rectsA, rotateA, pageNumA, authorA, colorA, widthA, annotListA);
        this.devRects = makeScalarRects((Vector<XYRect>) rectsA);
        this.wModes = wModesA;
    }

    /**
     * Loads an existing annotation. Quad points are parsed right away, and any malformed
     * /QuadPoints exception propagates to the caller.
     */
    protected PdfTextMarkupAnnot(int subtypeA, PDFDict dictA, PDFRef refA, int rotateA, int pageNumA, PdfAnnotList annotListA) throws Exception {
        super(subtypeA, dictA, refA, rotateA, pageNumA, annotListA);
        this.quadPoints = this.parseQuadPoints(dictA);
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isTextMarkup() {
        return true;
    }

    /**
     * The result follows the subtype field; strikeout gives CROSSOUT and any other subtype stays
     * UNKNOWN.
     */
    protected int getType(int subtype) {
        int type;
        type = UNKNOWN;
        switch(this.subtype) {
            // Underline and squiggly share the UNDERLINE type. getSubtype maps it back to underline
            // only, so squiggly does not survive a round trip.
            case SUBTYPE_UNDERLINE:
            case SUBTYPE_SQUIGGLY: {
                type = UNDERLINE;
                break;
            }

            case SUBTYPE_STRIKEOUT: {
                type = CROSSOUT;
            }
        }

        return type;
    }

    /**
     * Inverse of getType for saving. Types other than UNDERLINE and CROSSOUT give SUBTYPE_UNKNOWN.
     */
    protected int getSubtype(int type) {
        int subtype;
        subtype = SUBTYPE_UNKNOWN;
        switch(type) {
            case UNDERLINE: {
                subtype = SUBTYPE_UNDERLINE;
                break;
            }

            case CROSSOUT: {
                subtype = SUBTYPE_STRIKEOUT;
            }
        }

        return subtype;
    }

    /**
     * Unrecognised subtypes defer to the superclass name.
     */
    protected String getSubtypeName() {
        String s;
        if(this.subtype == SUBTYPE_UNDERLINE) {
            s = "Underline";
        }
        else if(this.subtype == SUBTYPE_SQUIGGLY) {
            s = "Squiggly";
        }
        else if(this.subtype == SUBTYPE_STRIKEOUT) {
            s = "StrikeOut";
        }
        else {
            s = super.getSubtypeName();
        }

        return s;
    }

    /**
     * Returns true if the point lies in any rectangle, and false for an empty list. Read mode
     * tests the reflow rectangles instead of the device ones.
     */
    public boolean contains(int x, int y, boolean readMode) {
        Iterator<XYRect> iter;
        Vector<XYRect> annotRects;

        if(readMode) {
            annotRects = this.getReflowRects();
        }
        else {
            annotRects = this.getDevRects();
        }
        iter = annotRects.iterator();
        while(iter.hasNext()) {
            if(iter.next().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * While the page has no CTM, returns a fresh empty vector without caching it, so a later call
     * can still build and keep the real list.
     */
    public Vector<XYRect> getDevRects() {
        if(this.devRects == null) {
            if(!this.annotList.getPdfRender().hasCTM(this.pageNum)) {
                return new Vector<XYRect>();
            }
            Vector<XYRect> qp = this.getQuadPoints();
            int size = qp.size();

            this.devRects = new Vector<XYRect>(size);
            for(int i = 0; i < size; i++) {
                XYRect userR = qp.elementAt(i);
                XYRect devR = userToDevRect(userR);
                this.devRects.addElement(devR);
            }
        }
        return this.devRects;
    }

    /**
     * Falls back to converting the device bounding rectangle when no user rectangle has been
     * stored.
     */
    public XYRect getUserRect() {
        return this.userRect != null ? this.userRect : this.devToUserRect(this.getDevRect());
    }

    /**
     * The vector is created and cached even when devRects is null or the CTM is missing, so later
     * calls return that same list without converting again.
     */
    public Vector<XYRect> getQuadPoints() {
        if(this.quadPoints == null) {
            this.quadPoints = new Vector<XYRect>();
            if(this.devRects != null && this.annotList.getPdfRender().hasCTM(this.pageNum)) {
                int size = this.devRects.size();

                for(int i = 0; i < size; i++) {
                    XYRect devR = this.devRects.elementAt(i);
                    XYRect userR = super.devToUserRect(devR);
                    this.quadPoints.addElement(userR);
                }
            }
        }
        return this.quadPoints;
    }

    /**
     * Bounding box of all rectangles after scaling. Minimums start at the largest int and maximums
     * at the smallest, so the first rectangle sets all four.
     */
    protected XYRect calcBoundingRect(Vector<?> rects, float borderWidthA) {
        int i;
        int xMin;
        int yMin;
        int xMax;
        int yMax;
        int numRects = rects.size();

        xMin = 0x7FFFFFFF;
        yMin = 0x7FFFFFFF;
        xMax = 0x80000000;
        yMax = 0x80000000;
        for(i = 0; i < numRects; i++) {
            XYRect tempRect = makeScalarRect(((XYRect)rects.elementAt(i)));

            xMin = Math.min(xMin, tempRect.x);
            yMin = Math.min(yMin, tempRect.y);
            xMax = Math.max(xMax, tempRect.x + tempRect.width);
            yMax = Math.max(yMax, tempRect.y + tempRect.height);
        }
        return new XYRect(xMin, yMin, xMax - xMin, yMax - yMin);
    }

    /**
     * Keeps input order so indexes still match wModes.
     */
    protected Vector<XYRect> makeScalarRects(Vector<XYRect> rects) {
        Vector<XYRect> scalerRects;
        int size = rects.size();

        scalerRects = new Vector<XYRect>(size);
        for(int i = 0; i < size; i++) {
            XYRect scalarRect = makeScalarRect(rects.elementAt(i));
            scalerRects.addElement(scalarRect);
        }
        return scalerRects;
    }

    /**
     * Builds the stroked line for the rectangle at rectIndex. x2 and y1 are the last pixel column
     * and row, hence the minus one.
     */
    public Vector<RenderObj> createRenderObjs(XYRect pathRect, int rectIndex, boolean readMode) {
        Vector<RenderObj> pathObjs = new Vector<RenderObj>();
        float x2;
        float y1;
        float x1 = (float)pathRect.x;
        float y2 = (float)pathRect.y;

        x2 = (float)(pathRect.x + pathRect.width - 1);
        y1 = (float)(pathRect.y + pathRect.height - 1);
        Path path = new Path();
        int wMode;
        // Read mode always draws horizontally, since reflowed text has no stored writing mode.
        if(!readMode && this.wModes != null) {
            wMode = this.wModes.elementAt(rectIndex).intValue();
        }
        else {
            wMode = 0;
        }
        int pathFlags = PathObj.PATHFLAG_STYLE_STROKE;
        float strokeWidth = LINE_WIDTH_1_POINT;
        XYRect clipBox = createClipBox(((float)pathRect.x), ((float)pathRect.y), ((float)(pathRect.x + pathRect.width)), ((float)(pathRect.y + pathRect.height)), (strokeWidth / 2f));

        int percent;

        if(this.subtype == SUBTYPE_STRIKEOUT) {
            percent = CROSSOUT_OFFSET_PERCENT;
        }
        else {
            percent = UNDERLINE_OFFSET_PERCENT;
        }
        // Horizontal text draws offset pixels above the bottom row. For y=100 and height=20, y1 is
        // 119, so underline lands at 117 and strikeout at 111.
        if(wMode == 0 || readMode) {
            int offset = pathRect.height * percent / 100;

            path.moveTo(x1, y1 - offset);
            path.lineTo(x2, y1 - offset);
        }
        else {
            // Vertical text draws a vertical line offset pixels left of the right column, spanning
            // from the top row to the bottom row.
            int offset = pathRect.width * percent / 100;

            path.moveTo(x2 - offset, y2);
            path.lineTo(x2 - offset, y1);
        }
        path.close();
        PathObj pathObj = new PathObj(clipBox, this.color.intValue(), strokeWidth, path, pathFlags, 1, null, null, null);
        // Opacity is a percentage, so 50 becomes a fill opacity of 0.5.
        if(this.opacity != 100) {
            pathObj.setFillOpacity(((double)this.opacity) / 100.0);
            pathObj.setBlendMode(0);
        }
        pathObjs.addElement(pathObj);

        PdfAnnot.DebugPathObj.addClipBox(pathObjs, clipBox);
        return pathObjs;
    }

    /**
     * A missing or non-array /QuadPoints gives an empty list, and a length that is not a multiple
     * of 8 throws. Each group of 8 numbers is four points, and only their axis-aligned bounding
     * box is kept.
     */
    protected Vector<XYRect> parseQuadPoints(PDFDict dict) throws Exception {
        Vector<XYRect> userRs;

        userRs = new Vector<XYRect>();
        Object obj = dict.lookup("/QuadPoints");
        if(obj instanceof PDFArray) {
            if(((PDFArray)obj).getLength() % 8 != 0) {
                throw new Exception("Bad quadpoints for annotation");
            }
            else {
                PDFArray array = (PDFArray)obj;

                int length = array.getLength();
                int i = 0;

                // Each quadrilateral has four points; keep their bounding box
                while(i < length) {
                    // Example: points (10.5,20), (50,20), (10.5,32), (50,32) scale to x 1050..5000
                    // and y 2000..3200, giving rect (1050, 2000, 3950, 1200).
                    int xMin = Integer.MAX_VALUE;
                    int yMin = Integer.MAX_VALUE;
                    int xMax = Integer.MIN_VALUE;
                    int yMax = Integer.MIN_VALUE;
                    // A non-numeric entry reuses the previous coordinate, or 0 for the first point
                    // of a group.
                    int x = 0;
                    int y = 0;

                    for(int pt = 0; pt < 4; pt++) {
                        obj = array.get(i++);
                        if(obj instanceof Number) {
                            x = (int)((((Number)obj).doubleValue()) * 100.0);
                        }
                        obj = array.get(i++);
                        if(obj instanceof Number) {
                            y = (int)((((Number)obj).doubleValue()) * 100.0);
                        }
                        if(x < xMin) {
                            xMin = x;
                        }
                        if(x > xMax) {
                            xMax = x;
                        }
                        if(y < yMin) {
                            yMin = y;
                        }
                        if(y > yMax) {
                            yMax = y;
                        }
                    }
                    XYRect userR = new XYRect(xMin, yMin, xMax - xMin, yMax - yMin);

                    userRs.addElement(userR);
                }
            }
        }
        return userRs;
    }

    /**
     * Only the appearance stream object gets content; any other object id yields an empty array.
     */
    public byte[] writeSubObject(int objId) throws Exception {
        byte[] buf;
        if(this.appearanceRefs.isStreamRef(objId)) {
            XYRect userRect = this.getUserRect();
            buf = this.writeAppearanceStream(userRect);
        }
        else {
            buf = new byte[0];
        }
        return buf;
    }

    /**
     * Superclass entries are written first, then /QuadPoints is appended to the same dictionary.
     */
    protected void writeDictEntries(DataOutputStream dos) throws Exception {
        super.writeDictEntries(dos);
        this.writeQuadPoints(dos);
    }

    /**
     * Stroke color goes first (RG) if valid, then line width (w). The /R0 graphics state is
     * selected when opacity is below 100, followed by one moveto, lineto and stroke per rectangle.
     * Coordinates use the same scale of 100 as parsing.
     */
    protected String createAppearanceStream() {
        StringBuffer sb = new StringBuffer();
        Vector<XYRect> userRs = this.getQuadPoints();
        int size = userRs.size();

        if(this.color.isValid()) {
            sb.append(this.color.toString());
            sb.append(" RG\n");
        }
        sb.append(this.borderWidth);
        sb.append(" w\n");
        if(this.opacity != 100) {
            sb.append("/R0 gs\n");
        }
        for(int i = 0; i < size; i++) {
            XYRect userR = userRs.elementAt(i);
            XYRect r = this.getTextMarkupLine(userR, this.wModes == null ? 0 : this.wModes.elementAt(i).intValue());

            sb.append(intToFloatString(r.x, 4, 100));
            sb.append(' ');
            sb.append(intToFloatString(r.y, 4, 100));
            sb.append(" m\n");
            sb.append(intToFloatString(r.x + r.width, 4, 100));
            sb.append(' ');
            sb.append(intToFloatString(r.y + r.height, 4, 100));
            sb.append(" l\n");
            sb.append("S\n");
        }
        return sb.toString();
    }

    /**
     * Writes eight numbers per rectangle between '[' and ']', separated by spaces. y1 is the top
     * edge and y2 the bottom edge.
     */
    protected void writeQuadPoints(DataOutputStream dos) throws Exception {
        int i;
        Vector<XYRect> userRs = this.getQuadPoints();
        if(userRs != null) {
            dos.writeBytes("/QuadPoints");
            dos.write(91);
            this.annotList.getPdfRender();
            int numRects = userRs.size();
            for(i = 0; i < numRects; i++) {
                XYRect rect = userRs.elementAt(i);
                int x1 = rect.x;
                int y1 = rect.y + rect.height;
                int x2 = rect.x + rect.width;
                int y2 = rect.y;
                int wMode;
                if(this.wModes == null) {
                    wMode = 0;
                }
                else {
                    wMode = this.wModes.elementAt(i);
                }
                int dir = getTextBaseline(wMode);
                if(i > 0) {
                    dos.write(32);
                }
                dos.writeBytes(intToFloatString(x1, 4, 100));
                dos.write(32);
                dos.writeBytes(intToFloatString(y1, 4, 100));
                dos.write(32);
                // Horizontal baselines order the points as top-left, top-right, bottom-left,
                // bottom-right. For rect (1000, 2000, 3000, 1200) that is (1000,3200) (4000,3200)
                // (1000,2000) (4000,2000).
                if(dir != 2 && dir != 3) {
                    dos.writeBytes(intToFloatString(x2, 4, 100));
                    dos.write(32);
                    dos.writeBytes(intToFloatString(y1, 4, 100));
                    dos.write(32);
                    dos.writeBytes(intToFloatString(x1, 4, 100));
                    dos.write(32);
                    dos.writeBytes(intToFloatString(y2, 4, 100));
                }
                else {
                    dos.writeBytes(intToFloatString(x1, 4, 100));
                    dos.write(32);
                    dos.writeBytes(intToFloatString(y2, 4, 100));
                    dos.write(32);
                    dos.writeBytes(intToFloatString(x2, 4, 100));
                    dos.write(32);
                    dos.writeBytes(intToFloatString(y1, 4, 100));
                }
                dos.write(32);
                dos.writeBytes(intToFloatString(x2, 4, 100));
                dos.write(32);
                dos.writeBytes(intToFloatString(y2, 4, 100));
            }
            dos.write(93);
        }
    }

    /**
     * Returns a line segment packed into an XYRect: x and y are the start point, while width and
     * height are the deltas to the end point. The line runs along the baseline edge, shifted
     * inward by the subtype's percentage.
     */
    private XYRect getTextMarkupLine(XYRect rect, int wMode) {
        int offset;
        int x2;
        int x1;
        int y1;
        int y2;

        x1 = 0;
        x2 = 0;
        y1 = 0;
        y2 = 0;
        offset = 0;
        int dir = this.getTextBaseline(wMode);
        if(dir == TEXT_BASELINE_BOTTOM) {
            x1 = rect.x;
            x2 = x1 + rect.width;
            y2 = rect.y;
            y1 = y2;
            // A positive offset moves the line up from the bottom edge. For y=2000 and
            // height=1200, underline sits at 2156 and strikeout at 2516.
            offset = rect.height;
        }
        else if(dir == TEXT_BASELINE_TOP) {
            x1 = rect.x;
            x2 = x1 + rect.width;
            y2 = rect.y + rect.height;
            y1 = y2;
            // A negative offset moves the line down from the top edge.
            offset = -rect.height;
        }
        else if(dir == TEXT_BASELINE_RIGHT) {
            x2 = rect.x + rect.width;
            x1 = x2;
            y1 = rect.y;
            y2 = y1 + rect.height;
            // A vertical line on the right edge, moved left into the rectangle.
            offset = -rect.width;
        }
        else if(dir == TEXT_BASELINE_LEFT) {
            x2 = rect.x;
            x1 = x2;
            y1 = rect.y;
            y2 = y1 + rect.height;
            // A vertical line on the left edge, moved right into the rectangle.
            offset = rect.width;
        }
        if(this.subtype == SUBTYPE_STRIKEOUT) {
            offset = offset * CROSSOUT_OFFSET_PERCENT / 100;
        }
        else {
            offset = offset * UNDERLINE_OFFSET_PERCENT / 100;
        }
        int xOffset;
        int yOffset;
        if(dir != TEXT_BASELINE_RIGHT && dir != TEXT_BASELINE_LEFT) {
            xOffset = 0;
            yOffset = offset;
        }
        else {
            xOffset = offset;
            yOffset = 0;
        }
        return new XYRect(x1 + xOffset, y1 + yOffset, x2 - x1, y2 - y1);
    }

    /**
     * With wMode 0, rotation 0/180/90/270 gives bottom/top/right/left. With wMode 1, rotation
     * 270/90/0/180 gives the same sequence. Any other combination returns 0, the bottom baseline.
     */
    protected int getTextBaseline(int wMode) {
        int dir;

        dir = 0;
        if(wMode == 0 && this.rotate == 0 || wMode == 1 && this.rotate == 270) {
            dir = 0;
        }
        else if(wMode == 0 && this.rotate == 180 || wMode == 1 && this.rotate == 90) {
            dir = 1;
        }
        else if(wMode == 0 && this.rotate == 90 || wMode == 1 && this.rotate == 0) {
            dir = 2;
        }
        else if(wMode == 0 && this.rotate == 270 || wMode == 1 && this.rotate == 180) {
            dir = 3;
        }
        return dir;
    }
}
