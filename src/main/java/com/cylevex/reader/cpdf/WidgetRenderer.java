/*
 * Draws a form widget's background, outline and border style in two forms: device-space PathObj
 * render objects for drawing on screen, and PDF content-stream operators written in user space.
 * renderToObjects fills and strokes the device rectangle, then calls the device overload of
 * renderBorderStyle. renderBorders writes the colors and line width, a fill rectangle, then the
 * stream overload of renderBorderStyle, then the outline stroke. Colors, border width and style
 * are read from the wrapped widget on every call, so the output follows the widget's current
 * state.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;

import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.io.DataOutputStream;
import java.util.Vector;

public class WidgetRenderer {
	/**
	 * Source of every color, width, style, rectangle and rotation used below.
	 */
	PdfWidgetAnnot widget;
	
	/**
	 * Opaque ARGB colors for the two halves of inset and beveled borders.
	 */
	static protected final int LIGHT_GRAY = 0xffc8c8c8;
	static protected final int DARK_GRAY = 0xff808080;
	static protected final int DARK_RED = 0xffbf0000;

	WidgetRenderer(PdfWidgetAnnot widget) {
		this.widget = widget;
	}
	
	/**
	 * Objects are added in paint order: fill first, then outline, then border-style shapes, so
	 * later entries draw over earlier ones.
	 */
	public Vector<RenderObj> renderToObjects(XYRect devR, int rectIndex, boolean readMode) {
		
		Vector<RenderObj> ros = new Vector<RenderObj>();
		XYRect clipBox = devR;
		
		if (widget.getFillColor().isValid()) {
			Path path = new Path();
			// The right and bottom coordinates are inclusive pixels. For example, x=10 and
			// width=20 span 10..29.
			path.addRect(devR.x, devR.y,
					devR.x + devR.width - 1, devR.y + devR.height - 1,
					Path.Direction.CW);
			path.close();
			
			PathObj pathObj = new PathObj(clipBox, widget.getFillColor().intValue(), 0, /* no outline */
					path, PathObj.PATHFLAG_STYLE_FILL, 4, null, null, null);
			ros.addElement(pathObj);
		}

		// the underline border style is drawn by renderBorderStyle
		if (widget.getForeColor().isValid() && widget.getBorderStyle() != PdfAnnot.BS_UNDERLINE) {
			// The stroke is centered on the path, so each edge is moved inward by half its width.
			// For example, x=0, width=100 and stroke 2 give x0=1 and x1=98, so the ink covers
			// 0..99 and stays inside devR.
			float strokeWidth = widget.getDevBorderWidthF();
			
			float halfStrokeWidth = strokeWidth / 2f;
			float x0 = devR.x + halfStrokeWidth;
			float y0 = devR.y + halfStrokeWidth;
			float x1 = devR.x + devR.width - 1- halfStrokeWidth; 
			float y1 = devR.y + devR.height - 1 - halfStrokeWidth;
			
			Path path = new Path();
			path.addRect(x0, y0, x1, y1, Path.Direction.CW);
			path.close();
			PathObj pathObj = new PathObj(clipBox, widget.getForeColor().intValue(), strokeWidth,
					path, PathObj.PATHFLAG_STYLE_STROKE, 4, null, null, null);
			ros.addElement(pathObj);
		}
		
        renderBorderStyle(clipBox, devR, ros);
        
        return ros;
       }
	
	public byte[] renderToStream(XYRect userR) {
		return null;
	}
	
	protected void renderBorderStyle(XYRect clipBox, XYRect devR, Vector<RenderObj> ros) {
        int bdrStyle = widget.getBorderStyle();
        if (bdrStyle == PdfAnnot.BS_UNDERLINE && widget.getForeColor().isValid()) {
	        float strokeWidth = widget.getDevBorderWidthF();
        	
	        float x0 = devR.x;
	        float x1 = devR.x + devR.width - 1;
	        // The underline is raised by half the stroke so it stays inside the box. For example,
	        // y=0, height=20 and stroke 2 give y=18.
	        float y = devR.y + devR.height - 1 - strokeWidth / 2;
	        
			Path path = new Path();
	        path.moveTo(x0, y);
	        path.lineTo(x1, y);
			PathObj pathObj = new PathObj(clipBox, widget.getForeColor().intValue(), strokeWidth,
					path, PathObj.PATHFLAG_STYLE_STROKE, 1, null, null, null);
			ros.addElement(pathObj);

        } else if (bdrStyle == PdfAnnot.BS_INSET || bdrStyle == PdfAnnot.BS_BEVELED) {
        	// The bevel is a band bdrWidth wide that starts bdrWidth inside devR. For example, a
        	// 100x40 box at 0,0 with width 2 gives x0=2, y0=2, x1=97, y1=37.
        	float bdrWidth = widget.getDevBorderWidthF();
        	
        	float x0 = devR.x + bdrWidth;			// left margin
        	float y0 = devR.y + bdrWidth;			// top margin
        	float x1 = devR.x + devR.width - 1 - bdrWidth;	// right margin
        	float y1 = devR.y + devR.height - 1 - bdrWidth;	// bottom margin
        	
			// Top-left edge: dark gray for inset, white otherwise
			Path p0 = new Path();
			// Traces the outer left and top edges, then returns along the inner edge two border
			// widths in. This forms a closed L-shaped band.
			p0.moveTo(x0, y1);
	        p0.lineTo(x0, y0);
			p0.lineTo(x1, y0);
			p0.lineTo(x1 - bdrWidth, y0 + bdrWidth);
			p0.lineTo(x0 + bdrWidth, y0 + bdrWidth);
			p0.lineTo(x0 + bdrWidth, y1 - bdrWidth);
			p0.close();
			// Inset uses dark gray on the top-left and beveled uses white. Both styles use light
			// gray on the bottom-right, so the two styles look opposite.
			int color = bdrStyle == PdfAnnot.BS_INSET ? DARK_GRAY : 0xffffffff;
			PathObj rRO = new PathObj(clipBox, color, bdrWidth,
					p0, PathObj.PATHFLAG_STYLE_FILL, 6, null, null, null);
			ros.addElement(rRO);
			
			// Bottom-right edge in light gray
			Path p1 = new Path();
			// This is the mirror band along the bottom and right edges. It shares the two diagonal
			// corner points with p0.
			p1.moveTo(x0, y1);
			p1.lineTo(x1, y1);
			p1.lineTo(x1, y0);
			p1.lineTo(x1 - bdrWidth, y0 + bdrWidth);
			p1.lineTo(x1 - bdrWidth, y1 - bdrWidth);
			p1.lineTo(x0 + bdrWidth, y1 - bdrWidth);
			p1.close();
			PathObj rLO = new PathObj(clipBox, LIGHT_GRAY, bdrWidth,
					p1, PathObj.PATHFLAG_STYLE_FILL, 6, null, null, null);
			ros.addElement(rLO);
		}
	}
	
	/**
	 * Colors are set before any path is built, so the later f and S operators pick them up. The
	 * line width is written only when it differs from 1, which is the PDF default.
	 */
	protected void renderBorders(DataOutputStream dos) throws Exception {
		float strokeWidth = widget.getUserBorderWidth();
		PdfColor fillColor = widget.getFillColor();
        if (fillColor.isValid()) {
            dos.writeBytes(PdfUtils.renderColorOp(fillColor, false));
            dos.write('\n');
        }
        PdfColor foreColor = widget.getForeColor();
        if (foreColor.isValid()) {
            dos.writeBytes(PdfUtils.renderColorOp(foreColor, true));
            dos.write('\n');
        }
        if (strokeWidth != 1.0f) {
        	dos.writeBytes(PdfUtils.fltToNumberStr(strokeWidth, 2));
        	dos.writeBytes(" w\n");
        }
        // re fill
		XYRect userRect = widget.getUserRect();
        if (fillColor.isValid()) {
            dos.writeBytes("0 0 ");
            // A rotation of 90, 270 or -90 swaps width and height. For example, width 5000, height
            // 2000 and rotate 90 give a 20 by 50 rectangle at the origin.
            boolean swap = widget.rotate == 90 || widget.rotate == 270 || widget.rotate == -90;
            dos.writeBytes(PdfUtils.intToFloatStr(swap ? userRect.height : userRect.width, 4, 100));
            dos.write(' ');
            dos.writeBytes(PdfUtils.intToFloatStr(swap ? userRect.width : userRect.height, 4, 100));
            dos.writeBytes(" re\n");
            dos.writeBytes("f\n");
        }
		// The border style is drawn after the background fill and before the outline, so the
		// outline stays on top.
		renderBorderStyle(dos, userRect);
        // re border
		if (foreColor.isValid() && strokeWidth != 0 && widget.getBorderStyle() != PdfAnnot.BS_UNDERLINE) {
			// The rectangle starts half a stroke in and shrinks by a full stroke, so the stroked
			// ink fits the box. For example, a 50-unit width with stroke 2 gives x=1 and width 48.
			float bvalue = strokeWidth / 2.0f;
			dos.writeBytes(PdfUtils.fltToNumberStr(bvalue, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToNumberStr(bvalue, 4));
			dos.write(' ');
			// re
			if (widget.rotate == 90 || widget.rotate == 270 || widget.rotate == -90) {
				// swap height and width
				dos.writeBytes(PdfUtils.fltToNumberStr((userRect.height / 100.0f - strokeWidth), 4));
				dos.write(' ');
				dos.writeBytes(PdfUtils.fltToNumberStr((userRect.width / 100.0f - strokeWidth), 4));
			} else {
				dos.writeBytes(PdfUtils.fltToNumberStr((userRect.width / 100.0f - strokeWidth), 4));
				dos.write(' ');
				dos.writeBytes(PdfUtils.fltToNumberStr((userRect.height / 100.0f - strokeWidth), 4));
			}
			dos.writeBytes(" re\n");
			dos.writeBytes("S\n");
        }
	}
	
	/**
	 * PDF user space has its origin at the bottom-left with y growing upward. So the underline
	 * sits near y=0, and y1 below is the top edge.
	 */
	protected void renderBorderStyle(DataOutputStream dos, XYRect userR) throws Exception {
        int bdrStyle = widget.getBorderStyle();
        if (bdrStyle == PdfAnnot.BS_UNDERLINE && widget.getForeColor().isValid()) {
	        float strokeWidth = widget.getDevBorderWidthF();
        	
	        float x0 = 0;
	        float y = strokeWidth / 2.0f;
			float x1 = userR.width / 100.0f;
	        
	        // The foreground color is set as the non-stroking color here.
	        dos.writeBytes(PdfUtils.renderColorOp(widget.getForeColor(), false));
	        dos.write('\n');
	        
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y, 4));
			dos.writeBytes(" m\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes("S\n");
        } else if (bdrStyle == PdfAnnot.BS_INSET || bdrStyle == PdfAnnot.BS_BEVELED) {
        	// Both bands start bdrWidth in from the edges, matching the device version.
        	float bdrWidth = widget.getUserBorderWidth();
        	
        	float x0 = bdrWidth;			// left margin
        	float y0 = bdrWidth;			// top margin
        	float x1 = userR.width / 100.0f  - bdrWidth;	// right margin
        	float y1 = userR.height / 100.0f - bdrWidth;	// bottom margin
        	
			// Left and top edge: dark gray for inset, white otherwise
        	int fillColor = bdrStyle == PdfAnnot.BS_INSET ? DARK_GRAY : 0xffffffff;
	        
	        dos.writeBytes(PdfUtils.renderColorOp(new PdfColor(fillColor), false));
	        dos.write('\n');
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));
			dos.writeBytes(" m\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1 - bdrWidth, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1 - bdrWidth, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x0 + bdrWidth, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1 - bdrWidth, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x0 + bdrWidth, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0 + bdrWidth, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes("f\n");
			
			// Right and bottom edge in light gray
	        dos.writeBytes(PdfUtils.renderColorOp(new PdfColor(LIGHT_GRAY), false));
	        dos.write('\n');
			dos.writeBytes(PdfUtils.fltToFloatStr(x0, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));
			dos.writeBytes(" m\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1 - bdrWidth, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y1 - bdrWidth, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x1 - bdrWidth, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0 + bdrWidth, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes(PdfUtils.fltToFloatStr(x0 + bdrWidth, 4));
			dos.write(' ');
			dos.writeBytes(PdfUtils.fltToFloatStr(y0 + bdrWidth, 4));
			dos.writeBytes(" l\n");
			dos.writeBytes("f\n");
		}
	}

    protected float calcAutoFontSize() {
    	return 0.0f;
    }
    
    boolean allowTextInput() {
    	return true;
    }
	
	String getFontRsrcName() {
		return null;
	}

	protected RenderAppearanceResult renderAppearanceStream(DataOutputStream dos) throws Exception {
		return null;
	}

	/**
	 * A non-static inner class, so each instance belongs to a WidgetRenderer instance. It carries
	 * the font name back from renderAppearanceStream.
	 */
	class RenderAppearanceResult {
		String fontName;
	}
}
