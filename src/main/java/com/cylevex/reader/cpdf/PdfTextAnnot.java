/*
 * Implements a sticky-note (PDF Text) annotation. It reads /Name and /Open from a parsed
 * dictionary, or sets defaults for a new note. It draws the speech-bubble icon on screen from
 * fixed point tables and writes a PDF appearance stream built from the same outline. A static
 * table keyed by the note's color value maps each color to one appearance-stream reference, so
 * notes of the same color share a stream. Entries come from loaded documents or from
 * writeSubObject, and are read by setForeColor, getNumAppearanceRefs, getAppearanceRefs and
 * writeDictEntries. On screen the note is a fixed 83x75 device rect; in user space it is 20x18
 * icon units times 100.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cylevex.reader.app.Utils;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.PDFString;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PdfTextAnnot extends PdfMarkupAnnot {

	protected static String STICKY_NOTE_APPEARANCE_STREAM;
	protected static final int MOVE_TO = 1;
	protected static final int LINE_TO = 2;
	protected static final int CURVE_TO = 3;
	/**
	 * Path op sequences read by createPath: MOVE_TO and LINE_TO each take one point, CURVE_TO
	 * takes three. So opsBackground needs 20 points and opsLines needs 15, which match the lengths
	 * of the point tables below.
	 */
	protected static final int[] opsBackground = {MOVE_TO,CURVE_TO,LINE_TO,LINE_TO,LINE_TO,LINE_TO,CURVE_TO,LINE_TO,CURVE_TO,LINE_TO,CURVE_TO,LINE_TO};
	protected static final int[] opsLines = {MOVE_TO,CURVE_TO,CURVE_TO,LINE_TO,CURVE_TO,CURVE_TO,LINE_TO};
	/**
	 * Icon-space coordinates with y pointing up and the first point repeated as the last. They
	 * trace the same bubble outline as the m/c/l operators in STICKY_NOTE_APPEARANCE_STREAM.
	 */
	protected static final float[] pointsBackground = {19.62f,7.52f,19.62f,5.72f,18.12f,4.26f,16.28f,4.26f,9.07f,4.25f,4.93f,0.32f,6.03f,4.26f,3.70f,4.26f,1.86f,4.26f,0.36f,5.72f,0.36f,7.52f,0.36f,14.37f,0.36f,16.17f,1.86f,17.63f,3.70f,17.63f,16.28f,17.63f,18.12f,17.63f,19.62f,16.17f,19.62f,14.37f,19.62f,7.52f};
	protected static final float[] pointsLine1 = {3.87f,14.41f,3.70f,14.41f,3.57f,14.28f,3.57f,14.11f,3.57f,13.95f,3.70f,13.81f,3.87f,13.81f,16.10f,13.81f,16.27f,13.81f,16.41f,13.95f,16.41f,14.11f,16.41f,14.28f,16.27f,14.41f,16.10f,14.41f,3.87f,14.41f};
	protected static final float[] pointsLine2 = {3.87f,11.23f,3.70f,11.23f,3.57f,11.10f,3.57f,10.93f,3.57f,10.76f,3.70f,10.63f,3.87f,10.63f,16.10f,10.63f,16.27f,10.63f,16.41f,10.76f,16.41f,10.93f,16.41f,11.10f,16.27f,11.23f,16.10f,11.23f,3.87f,11.23f};
	protected static final float[] pointsLine3 = {3.87f,8.05f, 3.70f,8.05f, 3.57f,7.91f, 3.57f,7.75f, 3.57f,7.58f, 3.70f,7.45f, 3.87f,7.45f, 12.84f,7.45f, 13.01f,7.45f, 13.15f,7.58f, 13.15f,7.75f, 13.15f,7.91f, 13.01f,8.05f, 12.84f,8.05f, 3.87f,8.05f};

	/**
	 * Shared by every instance and keyed by the integer color value, so one appearance stream
	 * serves all notes of that color.
	 */
	protected static Hashtable<Integer, RefInfo> stickyAppearances = new Hashtable<Integer, RefInfo>();
	private static final int TEXT_ANNOT_WIDTH = 20;
	private static final int TEXT_ANNOT_HEIGHT = 18;
	
	protected String iconName;
	protected boolean open;


	protected PdfTextAnnot(int type, String contents, Vector<?> rects,
			int flipMode, int pageNum, String author, int color,
			float opacity, PdfAnnotList pdfAnnots) {
		super(type, contents, rects, flipMode, pageNum, author, color, opacity,
				pdfAnnots);
		
		subtype = SUBTYPE_TEXT;
		// A new note gets the Text subtype, these three flags and the "Comment" icon name, since
		// there is no dictionary to read them from.
		flags = FLAGS_NO_ZOOM | FLAGS_NO_ROTATE | FLAGS_PRINTABLE;
		iconName = "Comment";
	}

	protected PdfTextAnnot(int subtype, PDFDict dict, PDFRef ref, int flipMode, int pageNum,  PdfAnnotList pdfAnnots) throws Exception {
		super(subtype, dict, ref, flipMode, pageNum, pdfAnnots);
		type = STICKY_NOTE;
		// /Name is kept only when the lookup yields a PDFString; any other value leaves iconName
		// unset.
		Object item = dict.lookup("/Name");
		if ((item instanceof PDFString))
			iconName = ((PDFString)item).getString();
		item = dict.lookup("/Open");
		// /Open is taken only when the lookup returns a String equal to "true"; anything else
		// leaves open false.
		if ((item instanceof String))
			open = ((String)item).equals("true");
		Integer c = new Integer(color.intValue());
		// The first loaded note of a color registers its appearance root as a PDF-sourced entry;
		// later notes of that color leave the existing entry in place.
		if (!stickyAppearances.containsKey(c)) {
			stickyAppearances.put(c, new RefInfo(this.appearanceRefs.getRootRef(), RefInfo.SOURCE_PDF));
		}
			
	}

	public boolean isSupported() {
		return true;
	}

	protected int getType(int subtype) {
		return STICKY_NOTE;
	}

	protected int getSubtype(int type) {
		return SUBTYPE_TEXT;
	}

	protected String getSubtypeName() {
		return "Text";
	}

	/**
	 * Read mode tests the first reflow rect, and other modes test the device rect. The clamp
	 * changes only y, so a rect at y=-10 with height 75 is tested over 0..75.
	 */
	public boolean contains(int devX, int devY, boolean readMode) {
		boolean contains;
		if (readMode) {
			XYRect r = getReflowRects().firstElement();	
			// make sure that an obscured icon can still be selected
			if (r.y < 0)
				r = new XYRect(r.x, 0, r.width, r.height);
			contains = r.contains(devX, devY);
			
		} else { 
			contains = getDevRect().contains(devX, devY);
		}
		return contains;
	}
	
	/**
	 * The device rect is computed lazily. If the page has no CTM yet, an empty rect is returned
	 * and nothing is stored, so a later call tries again.
	 */
	public XYRect getDevRect() {	
		if (!hasDevRect()) {
			CpdfRender pdfRender = annotList.getPdfRender(); 
			if (!pdfRender.hasCTM(pageNum))
				return new XYRect();
			else
				assignDevRect(userToDevRect(userRect));
		}
		return super.getDevRect();
	}

	public XYPoint getUserPoint() {
		XYRect userR = getUserRect();
		return new XYPoint(userR.x,userR.y+userR.height);
	}

	/**
	 * Example: r=(100,200,50,40) gives y=200+10-75=135 and the rect (150,135,83,75). A degenerate
	 * r=(100,200,0,0) is centered instead, giving (59,163,83,75) with integer halves.
	 */
	protected XYRect calcBoundingRect(Vector<?> devRects, float borderWidth) {	
		XYRect r = makeScalarRect((XYRect)devRects.elementAt(0));
		int width = 83;
		int height = 75;
		XYRect rect;
		if (r.width > 1 && r.height > 1) {
			// place the icon to the right of the existing rect
			int y = r.y+(r.height)/4-height;
			rect =  new XYRect(r.x+r.width,y,width,height);
		} else {
			int x = r.x+r.width/2-width/2; 
			int y = r.y+r.height/2-height/2; 
			rect = new XYRect(x,y,width,height);
		}
		return rect;
	}

	
	/**
	 * The top-left user corner is y+height because user y grows upward. The device size is fixed
	 * at 83x75, whatever the zoom.
	 */
	protected XYRect userToDevRect(XYRect userRect) {
		CpdfRender pdfRender = annotList.getPdfRender(); 
		XYPoint pt = pdfRender.cvtScaledUserToDev(userRect.x,userRect.y+userRect.height, pageNum);
		return new XYRect(pt.x,pt.y,83,75);
	}

	/**
	 * This is the inverse of userToDevRect: the device top-left becomes the user top, and the rect
	 * extends 1800 units downward and 2000 across.
	 */
	@Override
	protected XYRect devToUserRect(XYRect devRect) {
		CpdfRender pdfRender = annotList.getPdfRender(); 
		int height = TEXT_ANNOT_HEIGHT*100;
		XYPoint pt = pdfRender.cvtDevToScaledUser(devRect.x, devRect.y, pageNum);
		return new XYRect(pt.x,pt.y-height,TEXT_ANNOT_WIDTH*100,height);
	}

	
	/**
	 * After a color change, the note reuses the shared stream for the new color if one exists.
	 * Otherwise the refs are cleared so that a fresh stream is written.
	 */
	public void setForeColor(int newColor) {
		super.setForeColor(newColor);
		Integer c = new Integer(color.intValue());
		if (stickyAppearances.containsKey(c)) {
			PDFRef[] refs = {stickyAppearances.get(c).ref};
			appearanceRefs.setRefs(refs);
		} else {
			appearanceRefs.setRefs(null);
		}
	}

	/**
	 * No new refs are needed when a stream for this color already exists, because the shared one
	 * is reused.
	 */
	public int getNumAppearanceRefs() {
		return stickyAppearances.containsKey(new Integer(color.intValue())) ? 0 : appearanceRefs.getNumRequired(subtype);
	}

	public PDFRef[] getAppearanceRefs() {
		return stickyAppearances.containsKey(new Integer(color.intValue())) ? null : super.getAppearanceRefs();
	}

	/**
	 * Only element 0 is recolored, because createRenderObjs puts the colored fill first and the
	 * dark gray outline and bars after it. Opacity, a percentage, applies to every element.
	 */
	protected void updateRenderObjsColor() {
		int size = renderObjs.size();
		if (size > 0) {
			RenderObj first = renderObjs.elementAt(0);
			first.color = color.intValue();
			double objOpacity = opacity/100.0;
			for (int i=0; i < size; i++)
			{
				RenderObj item = renderObjs.elementAt(i);
				item.setFillOpacity(objOpacity);
			}
		}
	}

	/**
	 * Builds five objects in a fixed order: fill, outline stroke, then three text bars. rect.x and
	 * rect.y are the device translation for every point.
	 */
	public Vector<RenderObj> createRenderObjs(XYRect rect, int rectIndex, boolean readMode) {
		Vector<RenderObj> pathObjs = new Vector<RenderObj>();
		
		PointF[] points = convertToPointFs(pointsBackground);
		PointF devRotatePt = new PointF(rect.x, rect.y);
		userToDevPoints(points, devRotatePt);
		Path path = createPath(opsBackground, points);
		final float strokeWidth = 2.5F;
		RectF rectF = new RectF();
		path.computeBounds(rectF, true);
		// Half the stroke width is passed because the stroke straddles the path edge.
		XYRect clipBox = createClipBox(rectF.left, rectF.top, rectF.right, rectF.bottom, strokeWidth/2);

		// Filling
		PathObj fillObj = new PathObj(clipBox, color.intValue(), strokeWidth, path, PathObj.PATHFLAG_STYLE_FILL, 
			points.length, null, null, null);	
		pathObjs.addElement(fillObj);

		// Stroke
		PathObj strokeObj = new PathObj(clipBox, Color.DKGRAY, strokeWidth, path, PathObj.PATHFLAG_STYLE_STROKE,
			points.length, null, null, null); 
		pathObjs.addElement(strokeObj);

		points = convertToPointFs(pointsLine1);
		userToDevPoints(points, devRotatePt);
		path = createPath(opsLines, points);
        PathObj line1Obj = new PathObj(clipBox, Color.DKGRAY, strokeWidth, path, PathObj.PATHFLAG_STYLE_FILL, 
			points.length, null, null, null);
        pathObjs.addElement(line1Obj);

		points = convertToPointFs(pointsLine2);
		userToDevPoints(points, devRotatePt);
		path = createPath(opsLines, points);
		PathObj line2Obj = new PathObj(clipBox, Color.DKGRAY, strokeWidth, path, PathObj.PATHFLAG_STYLE_FILL, 
			points.length, null, null, null);
		pathObjs.addElement(line2Obj); 

		points = convertToPointFs(pointsLine3);
		userToDevPoints(points, devRotatePt);
		path = createPath(opsLines, points);
		PathObj line3Obj = new PathObj(clipBox, Color.DKGRAY, strokeWidth, path, PathObj.PATHFLAG_STYLE_FILL, 
			points.length, null, null, null);
		pathObjs.addElement(line3Obj); 

		// Opacity is a percentage, so 100 needs no change; 50 gives a fill opacity of 0.5.
		if (opacity != 100) {
			int count = pathObjs.size();
			for (int i =0; i<count; i++){
				PathObj obj = (PathObj)pathObjs.elementAt(i);
				obj.setFillOpacity(opacity/100.0);
			}
		}
		DebugPathObj.addClipBox(pathObjs, clipBox);
		return pathObjs;
	}	
	
	/**
	 * Values are read as x,y pairs. An odd trailing value is dropped because length is rounded
	 * down.
	 */
	protected PointF[] convertToPointFs(float[] points) {
		int length = points.length/2;
		PointF[] out = new PointF[length];
		int cur = 0;
		for (int i=0; i<length; i++) {
			out[i] = new PointF(points[cur++], points[cur++]);
		}
		return out;
	}

	/**
	 * The y axis is flipped against the icon height before scaling, because icon y points up and
	 * device y points down. For example, y=17.63 becomes 0.37, near the top.
	 */
	private void userToDevPoints(PointF[] points, PointF translate) {
		// At this scale the 18-unit icon height is 75 device pixels and the 20-unit width becomes
		// about 83 pixels, matching the 83x75 device rect used elsewhere.
		final float scale = SCALE_USER_TO_DEV;		// icon units to device pixels
        float a = scale, b = 0, c = 0, d = scale;
        float h = (float)TEXT_ANNOT_HEIGHT;
        int length = points.length;
        for (int i=0; i<length; i++) {
        	float x = points[i].x;
        	float y = h-points[i].y;
        	points[i].x = a*x+c*y+translate.x;
        	points[i].y = b*x+d*y+translate.y;				
        }
	}

	protected boolean doAppearanceStreamParse() {
		return false;
	}
	
	/**
	 * Sub-object 0 is the appearance stream in 2000x1800 bounds. Writing it records the root ref
	 * as a user-sourced entry for this color, so later notes reuse it; every other index writes
	 * nothing.
	 */
	public byte[] writeSubObject(int index) throws Exception {
		byte[] bytes;
		if (index == 0){
			XYRect bounds = new XYRect(0,0,TEXT_ANNOT_WIDTH*100, TEXT_ANNOT_HEIGHT*100);
			bytes = writeAppearanceStream(bounds);
			stickyAppearances.put(new Integer(color.intValue()), new RefInfo(this.appearanceRefs.getRootRef(), RefInfo.SOURCE_USER));
		} else {
			bytes = new byte[0];
		}
		return bytes;
	}

	/**
	 * A missing root ref is filled from the shared table before the base class writes the
	 * dictionary, so this note points at the shared stream.
	 */
	protected void writeDictEntries(DataOutputStream dos) throws Exception {
		if (appearanceRefs.getRootRef() == null) {
			Integer c = new Integer(color.intValue());
			if (stickyAppearances.containsKey(c)) {
				appearanceRefs.setRootRef(stickyAppearances.get(c).ref);
			}
		}
		super.writeDictEntries(dos);
		
		if (iconName != null && iconName.length()>0) {
			dos.writeBytes("/Name");
			ectx.writePdfString(iconName,dos);
		}
		if (open) {
			dos.writeBytes("/Open true");
		}
	}


	/**
	 * %1 is replaced by the color's string form and becomes the fill color (rg). The outline is
	 * stroked black (0 G), and the bars are filled black (0 g).
	 */
	protected String createAppearanceStream() {
		String appearanceStream = STICKY_NOTE_APPEARANCE_STREAM;
		String colorStr = color.toString();
		appearanceStream = Utils.replace(appearanceStream,"%1",colorStr);
		return appearanceStream;
	}
	/**
	 * Only entries created by writing are dropped. Entries loaded from a document stay, and
	 * removal goes through the iterator so the walk stays valid.
	 */
	public static void resetStickyNoteAppearances() {
		Iterator<RefInfo> iter = stickyAppearances.values().iterator();
		while (iter.hasNext()) {
			RefInfo ri = iter.next();
			if (ri.source == RefInfo.SOURCE_USER)
				iter.remove();
		}
	}
	
	static void clearStickyNoteAppearances() {
		stickyAppearances.clear();
	}
	
	/**
	 * Pairs a shared appearance reference with where it came from, so that reset can tell loaded
	 * entries from written ones.
	 */
	private class RefInfo
	{
		PDFRef ref;
		int source;
		final static int SOURCE_PDF = 1;
		final static int SOURCE_USER = 2;
		RefInfo(PDFRef ref, int source) {
			this.ref = ref;
			this.source = source;
		}
	}
	
	/**
	 * cur advances by one point for moves and lines and by three for curves. The ops and points
	 * arrays must agree, or the indexing runs past the end.
	 */
	private Path createPath(int[] ops, PointF[] points) {
		Path path = new Path();
		int length = ops.length;
		int cur = 0;		// index for the points		
		for (int i = 0; i<length; i++) {
			if (ops[i] == MOVE_TO) {
				path.moveTo(points[cur].x, points[cur].y);
				cur++;
			} else if (ops[i] == LINE_TO) {
				path.lineTo(points[cur].x, points[cur].y);
				cur++;
			} else if (ops[i] == CURVE_TO) {
				path.cubicTo(points[cur].x, points[cur].y,
							 points[cur+1].x, points[cur+1].y, points[cur+2].x, points[cur+2].y);
				cur += 3;
			}
		}
		path.close();
		return path;
	}

	/**
	 * The same bubble outline with no translation, so it is positioned at device origin 0,0.
	 */
	public Path getOutlinePath() {
		PointF[] points = convertToPointFs(pointsBackground);
		PointF devRotatePt = new PointF(0,0);
		userToDevPoints(points, devRotatePt);
		return createPath(opsBackground, points);

	}

	static {
 		// Draws the bubble with B (fill and stroke) and the three bars with f, in the same icon
 		// units as the point tables.
 		STICKY_NOTE_APPEARANCE_STREAM =
			"0 G\n%1 rg\n" +
			"0 i\n" +
			"0.60 w\n" +
			"4 M\n" +
			"1 j\n" +
			"0 J\n" +
			"[] 0 d\n" +
			"19.62 7.52 m\n" +
			"19.62 5.72 18.12 4.26 16.28 4.26 c\n" +
			"9.07 4.25 l\n" +
			"4.93 0.32 l\n" +
			"6.03 4.26 l\n" +
			"3.70 4.26 l\n" +
			"1.86 4.26 0.36 5.72 0.36 7.52 c\n" +
			"0.36 14.37 l\n" +
			"0.36 16.17 1.86 17.63 3.70 17.63 c\n" +
			"16.28 17.63 l\n" +
			"18.12 17.63 19.62 16.17 19.62 14.37 c\n" +
			"19.62 7.52 l\n" +
			"h\n" +
			"B\n" +
			"0 g\n" +
			"3.87 14.41 m\n" +
			"3.70 14.41 3.57 14.28 3.57 14.11 c\n" +
			"3.57 13.95 3.70 13.81 3.87 13.81 c\n" +
			"16.10 13.81 l\n" +
			"16.27 13.81 16.41 13.95 16.41 14.11 c\n" +
			"16.41 14.28 16.27 14.41 16.10 14.41 c\n" +
			"3.87 14.41 l\n" +
			"h\n" +
			"f\n" +
			"3.87 11.23 m\n" +
			"3.70 11.23 3.57 11.10 3.57 10.93 c\n" +
			"3.57 10.76 3.70 10.63 3.87 10.63 c\n" +
			"16.10 10.63 l\n" +
			"16.27 10.63 16.41 10.76 16.41 10.93 c\n" +
			"16.41 11.10 16.27 11.23 16.10 11.23 c\n" +
			"3.87 11.23 l\n" +
			"h\n" +
			"f\n" +
			"3.87 8.05 m\n" +
			"3.70 8.05 3.57 7.91 3.57 7.75 c\n" +
			"3.57 7.58 3.70 7.45 3.87 7.45 c\n" +
			"12.84 7.45 l\n" +
			"13.01 7.45 13.15 7.58 13.15 7.75 c\n" +
			"13.15 7.91 13.01 8.05 12.84 8.05 c\n" +
			"3.87 8.05 l\n" +
			"h\n" +
			"f";
			
	}
}
