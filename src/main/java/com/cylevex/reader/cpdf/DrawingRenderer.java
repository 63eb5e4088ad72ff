package com.cylevex.reader.cpdf;

import android.graphics.Path;

import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Base class for handling rendering of drawing annots
 */
public class DrawingRenderer extends AnnotRenderer {

	//render a rectangle annot
	private final static int SHAPE_RECT = 1;
	
	//render an oval annot
	private final static int SHAPE_OVAL = 2;
	
	private final static int SHAPE_NONE = 1;
	
	DrawingRenderer(PdfAnnot annot)	{
		super(annot);
	}
	
	/**
	 * Builds up to two path objects for this annot: fill first, then stroke, so the outline is
	 * painted over the fill. Objects from renderBorderStyle are appended last. The device rect
	 * also serves as the clip box.
	 */
	public Vector<RenderObj> renderToObjects(XYRect devR, int rectIndex, boolean readMode)
	{					
		Vector<RenderObj> ros = new Vector<RenderObj>();
		XYRect clipBox = devR;

		float strokeWidth = annot.getDevBorderWidthF();
		
		//common code adds fill color
		PdfColor fillColor = annot.getFillColor();
		if (fillColor.isValid())
		{
			//fill path is inset by the full stroke width
			Path path = renderPath(devR, 2*strokeWidth);
			//fill mode
			PathObj pathObj = new PathObj(clipBox, fillColor.intValue(), 0.f, path, PathObj.PATHFLAG_STYLE_FILL, getPathSegmentCount(), null, null, null);
			//turn off antialiasing to avoid edge artifacts
			pathObj.setNoAntialiasMode(true);
			renderOpacity(pathObj);
			ros.addElement(pathObj);
		}

		//the underline border style draws no outline
		if (annot.getForeColor().isValid() && annot.getBorderStyle() != PdfAnnot.BS_UNDERLINE && strokeWidth != 0.)
		{
			// The stroke path is inset by half the stroke width per side, and the fill path by a
			// full stroke width. Example: devR x=10, width=50, stroke 4 gives stroke x0=12, x1=57
			// and fill x0=14, x1=55.
			Path path = renderPath(devR, strokeWidth);
			
			//stroke mode
			PathObj pathObj = new PathObj(clipBox, annot.getForeColor().intValue(), strokeWidth, path, 
					PathObj.PATHFLAG_STYLE_STROKE, getPathSegmentCount(),  null, null, null);
			//turn off antialiasing if shape is filled, or stroke may get overwritten by edges
			pathObj.setNoAntialiasMode(fillColor.isValid());
			
			renderOpacity(pathObj);
			
			ros.addElement(pathObj);
		}

		// Runs even when neither fill nor stroke was added, so border styles can draw on their
		// own.
		renderBorderStyle(devR, clipBox, ros);
		
		return ros;
	}
	
	/**
	 * apply annot opacity to render object
	 */
	protected void renderOpacity(RenderObj obj)
	{		
		if (annot.getOpacity() != 100)
		{
			// Opacity is a percentage, so 50 becomes 0.5. At exactly 100 nothing is set on the
			// object.
			obj.setFillOpacity(annot.getOpacity()/100.);
			obj.setBlendMode(0);
		}
	}
	
	/**
	 * callback to determine shape to render.  default implementation is SHAPE_RECT
	 */
	protected int getShape()
	{
		return annot.getType() == PdfAnnot.RECTANGLE ? SHAPE_RECT :
			annot.getType() == PdfAnnot.OVAL ? SHAPE_OVAL : SHAPE_RECT;
	}
	
	/**
	 * callback to determine how to approximate bezier curves for stroke and fill render objs.
	 * If not supported, return 0.
	 */
	protected int getPathSegmentCount() {
		// Returns 0 for any type other than square or circle, even though getShape still draws
		// those as a rect.
		return annot.getType() == PdfAnnot.RECTANGLE ? 4 : 
					annot.getType() == PdfAnnot.OVAL ? 12 : 0;
	}
	
	/**
	 * strokeWidth is the total inset across both sides, and half is applied to each edge. The
	 * right and bottom edges use width-1, so the last pixel is inclusive.
	 */
	protected Path renderPath(XYRect devR, float strokeWidth)
	{		
    	float half_width = strokeWidth / 2;
    			
        float x0 = devR.x + half_width;
        float y0 = devR.y + half_width;
        float x1 = (devR.x + devR.width-1) - half_width;
        float y1 = (devR.y + devR.height-1) - half_width;	    		
    		
		Path path = new Path();
		int shape = getShape();
		if (shape == SHAPE_RECT)
		{						
			path.addRect(x0, y0, x1, y1, Path.Direction.CW);
			path.close();		
		}
		else if (shape == SHAPE_OVAL)
		{	
			final float BEZIER_CP = 0.27f;	//offset for bezier control points	    		    	    
			
			float xMid = (x0 + x1) / 2;
			float yMid = (y0 + y1) / 2;
			// The offset is taken from the full rect, not the inset one. Because it is measured
			// from the midpoint, 0.27 of the width is about half the usual quarter-circle Bezier
			// factor of roughly 0.552.
			float xOff = BEZIER_CP * devR.width;
			float yOff = BEZIER_CP * devR.height;
			
			// Four curves from the top midpoint through the right, bottom and left midpoints and
			// back, clockwise in y-down device space.
			path.moveTo(xMid, y0);
			path.cubicTo(xMid + xOff, y0, x1, yMid-yOff, x1, yMid);
			path.cubicTo(x1, yMid+yOff, xMid + xOff, y1, xMid, y1);
			path.cubicTo(xMid - xOff, y1, x0, yMid+yOff, x0, yMid);
			path.cubicTo(x0, yMid-yOff, xMid - xOff, y0, xMid, y0);
			
			path.close();
		}
		return path;
	}
    	
	/**
	 * default implementation does nothing.
	 * @param devR
	 * @param clipBox
	 * @param ros
	 */
    protected void renderBorderStyle(XYRect devR, XYRect clipBox, Vector<RenderObj> ros)
	{}
	
	
	/**
	 * Add drawing to typed appearance stream.
	 */
	protected void renderAppearanceStream(DataOutputStream dos)	throws Exception {
		// Coordinates are in hundredths of user units. Line width is written only when it isn't 1,
		// which is the PDF default. Opacity state goes before any painting operator.
		float borderWidth = annot.getUserBorderWidth();				
		PdfColor fillColor = annot.getFillColor();
		if (fillColor.isValid())	{
			dos.writeBytes(PdfUtils.renderColorOp(fillColor, false));
			dos.write('\n');
		}
		PdfColor foreColor = annot.getForeColor();
		if (foreColor.isValid())	{
			dos.writeBytes(PdfUtils.renderColorOp(foreColor, true));
			dos.write('\n');
		}
		if (borderWidth != 1)	{
			dos.writeBytes(PdfUtils.fltToNumberStr(borderWidth, 2));
			dos.writeBytes(" w\n");
		}
		renderOpacity(dos);
		
		final float XY_SCALE = 100;
		// Example: borderWidth 2.5 gives border 250, so x and y move by 125 and width and height
		// shrink by 250. The cast truncates, so a width below 0.01 gives 0.
		int border = (int) (borderWidth * XY_SCALE);
		XYRect userR = annot.getUserRect();
		userR.x  += border / 2;
		userR.y += border / 2;
		userR.width -= border;
		userR.height -= border;
		if (fillColor.isValid())	{
			renderShape(dos, userR);			
			dos.writeBytes("f\n");
		}
		
		// Called between fill and stroke so the outline paints over any border-style output.
		renderBorderStyle(dos, userR);
		
		//only render outline if non-zero border width
		if (foreColor.isValid() && border != 0) {				
			renderShape(dos, userR);			
			dos.writeBytes("S\n");
		}
	}
	
	
	/** 
	 * callback to write shape to appearance stream, leaves pdf context pointing to start of new line.
	 * @throws Exception 
	 */
	protected void renderShape(DataOutputStream dos, XYRect userR) throws Exception
	{
		int shape = getShape();
		if (shape == SHAPE_RECT)
		{
			// userR holds hundredths, and intToNumberStr divides by 100 to write user units.
			dos.writeBytes(PdfUtils.intToNumberStr(userR.x, 4, 100));
			dos.write(' ');
			dos.writeBytes(PdfUtils.intToNumberStr(userR.y, 4, 100));
			dos.write(' ');
			dos.writeBytes(PdfUtils.intToNumberStr(userR.width, 4, 100));
			dos.write(' ');
			dos.writeBytes(PdfUtils.intToNumberStr(userR.height , 4, 100));
			dos.writeBytes(" re\n");
		}
		else if (shape == SHAPE_OVAL)
		{		    
			final float BEZIER_CP = 0.27f;	//offset for bezier control points			
			
			float lineWidth = annot.getUserBorderWidth();				
			
			//need to inset even larger rect
			float x0 = userR.x/100.0F + lineWidth/2;
			float y0 = userR.y/100.0F + lineWidth/2;
			// Here -1 is in hundredths, i.e. 0.01 user units, not one pixel as in renderPath.
			float x1 = (userR.x + userR.width-1)/100.0F - lineWidth/2;
			float y1 = (userR.y + userR.height-1)/100.0F - lineWidth/2;	    		    	    
			
			float xMid = (x0 + x1) / 2;
			float yMid = (y0 + y1) / 2;
			float xOff = userR.width/100.0F * BEZIER_CP;
			float yOff = userR.height/100.0F * BEZIER_CP;

			dos.writeBytes(PdfUtils.fltToFloatStr(xMid, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));
			dos.writeBytes(" m\n");
			
			dos.writeBytes(PdfUtils.fltToFloatStr(xMid + xOff, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(yMid-yOff, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(yMid, 4));
			dos.writeBytes(" c\n");
			
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(yMid+yOff, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(xMid + xOff, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(xMid, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1, 4));	
			dos.writeBytes(" c\n");
			
			dos.writeBytes(PdfUtils.fltToFloatStr(xMid - xOff, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(yMid+yOff, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(yMid, 4));	
			dos.writeBytes(" c\n");
			
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(yMid-yOff, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(xMid - xOff, 4));	
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(xMid, 4));		
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));		
			// h closes the subpath. Both branches end with a newline so the caller's f or S starts
			// a new line.
			dos.writeBytes(" c\nh\n");							
		}
	}
	
	/** 
	 * Write render opacity as graphics state
	 * @param dos
	 */	
	protected void renderOpacity(DataOutputStream dos) throws Exception
	{		
		// gs names an ExtGState resource, so R0 must be defined in the stream's resources for the
		// opacity to apply.
		if (annot.getOpacity() != 100)
			dos.writeBytes("/R0 gs\n");
	}
	
	
	/**
	 * CB to render borders of annotation.  default implementation does nothing
	 * @param dos
	 * @param userR
	 */
	protected void renderBorderStyle(DataOutputStream dos, XYRect userR) throws Exception
	{}
	

}
