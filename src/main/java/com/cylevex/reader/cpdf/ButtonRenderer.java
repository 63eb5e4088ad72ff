/*
 * Draws form button widgets as render objects instead of a content stream, since renderToStream
 * returns null. A radio button whose caption is null or "l" is drawn here as a filled and stroked
 * circle with its border arcs. When the field's value names the widget's on state, it also gets a
 * black dot. A non-push button with caption "8" is drawn as text by TextRenderer and gets an X
 * when it is on, and every other button is drawn as text only, always in black ZapfDingbats
 * centered both ways.
 */
package com.cylevex.reader.cpdf;

import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYRect;

import java.util.Vector;

 class ButtonRenderer extends TextRenderer
{

    ButtonRenderer(PdfWidgetAnnot widget)
    {
        super(widget);
        // Buttons always center their caption both horizontally and vertically.
        align = ALIGN_CENTER | ALIGN_MIDDLE;
    }

    private boolean isRoundRadioButton()
    {
        return (widget.field.flagIsSet(PdfField.FLAG_RADIOBUTTON) &&
                (widget.caption == null || widget.caption.equals("l")));
    }

    private boolean isCrossMark()
    {
        return (widget.caption != null && 
                widget.caption.equals("8") &&
                widget.field.flagIsClear(PdfField.FLAG_PUSHBUTTON));
    }

    /**
     * createFont
     * Create font instance from font and size.
     * Buttons always use ZapfDingbats in black.
     */
    PdfFont createFont(String face, float wantedSize, int wantedColor)
    {
        // The requested face and color are ignored; only the size is passed through.
        return super.createFont("ZapfDingbats", wantedSize, 0xFF000000);
    }

    public XYRect getCharObjRect(int charIndex)
    {
        // Every character reports the whole widget's device rectangle, so no per-character
        // position is given.
        return widget.getDevRect();
    }

    protected float calcAutoFontSize()
    {
        float fontSize;
        XYRect r = widget.getUserRect();
        int a;

        // The solid style reserves 4 border widths and any other style reserves 6. Example: user
        // height 2000, border 1, other style gives 20-6 = 14, never below 4.
        if (widget.getBorderStyle() == PdfAnnot.BS_SOLID)
            a = 4;
        else
            a = 6;
        fontSize = r.height/100f - a * widget.getUserBorderWidth();
        if (fontSize < 4)
            fontSize = 4;
        return fontSize;
    }
    
    // renderToStream v2: render to objects instead
    public Vector<RenderObj> renderToObjects(XYRect devR, int maxRot, boolean noStroke)
    {
        float bottom, right, centerX, centerY;

        float borderWidth = widget.getDevBorderWidthF();

        // Right and bottom are the last pixel inside the box: x 10 and width 21 give right 30 and
        // centerX 20.
        right = devR.x + devR.width-1;
        bottom = devR.y + devR.height-1;
        centerX = (devR.x + right) / 2;
        centerY = (devR.y + bottom) / 2;
   
        // Clip box inset by half the border width
        XYRect clipBox = PdfUtils.createClipBox(devR.x, devR.y, right, bottom, borderWidth/2);
        
        final Vector<RenderObj> ros;
        if (isRoundRadioButton())
        {
        	ros = new Vector<RenderObj>();

        	// Shrinking the radius by half the border keeps the stroke, which is centered on the
        	// circle, inside the smaller side.
        	float radius = Math.min(devR.width, devR.height)/2.0f;

        	radius -= borderWidth/2;

        	// A color whose int value is 0 counts as transparent, and that layer is skipped.
        	PdfColor backColor = widget.getFillColor();
        	PdfColor foreColor = widget.getForeColor();

        	if (backColor.intValue() != 0) // not transparent
        	{
        		Path path = new Path();
                path.addCircle(centerX, centerY, radius, Path.Direction.CW);
                path.close();
                PathObj pathObj = new PathObj(clipBox, backColor.intValue(), 0, path, PathObj.PATHFLAG_STYLE_FILL, 1, null, null, null);
        		ros.addElement(pathObj);
        	}

        	if (foreColor.intValue() != 0) // not transparent
        	{
        		Path path = new Path();
                path.addCircle(centerX, centerY, radius, Path.Direction.CW);
                path.close();
                PathObj pathObj = new PathObj(clipBox, foreColor.intValue(), borderWidth, path, PathObj.PATHFLAG_STYLE_STROKE, 1, null, null, null);
                ros.addElement(pathObj);
        	}

        	// The border arcs are added after the fill and outline and before the selection dot,
        	// so the dot is the last element.
        	renderBorderStyle(clipBox, devR, ros);

        	PdfField.FieldValue fv = widget.field.getValue();
        	// The dot appears only when the field value is a name equal to this widget's on-state
        	// name; a null value or a value that is not a name leaves the button off.
        	if (fv != null && fv.isName() && fv.getName().equals(widget.onState.getName()))
        	{
        	    // Selected: filled black dot of half the radius
                Path path = new Path();
                radius /= 2;
                path.addCircle(centerX, centerY, radius, Path.Direction.CW);
                path.close();
                PathObj pathObj = new PathObj(clipBox, 0xff000000, 0, path, PathObj.PATHFLAG_STYLE_FILL, 1, null, null, null);
                ros.addElement(pathObj);
        	}

        }
        else if (isCrossMark())
        {
            ros = super.renderToObjects(devR, maxRot, noStroke);
            PdfField.FieldValue fv = widget.field.getValue();
            if (fv != null && fv.isName() && fv.getName().equals(widget.onState.getName()))
            { // Center small cross mark in largest square that fits.
                float borderOffset = borderWidth;
                // Beveled and inset styles reserve a second border width for their extra band.
                if (widget.getBorderStyle() == PdfAnnot.BS_INSET || widget.getBorderStyle() == PdfAnnot.BS_BEVELED)
                    borderOffset += borderWidth;
                // A margin of 6.25 units is kept after the borders. Width 40 with border 2 in
                // solid style gives 40-4-6.25, truncated to 29; with height 30 giving 19, the unit
                // is 9.5, so each stroke spans 19 units through the center.
                int maxX = (int)((devR.width - 2 * borderOffset) - 6.25f);
                int maxY = (int)((devR.height - 2 * borderOffset) - 6.25f);
                float unit = Math.min(maxX, maxY)/2.0f;
                Path path = new Path();
                path.moveTo(centerX-unit, centerY-unit);
                path.lineTo(centerX+unit, centerY+unit);
                path.moveTo(centerX-unit, centerY+unit);
                path.lineTo(centerX+unit, centerY-unit);
                // The cross is stroked in the text color at a one-point line width.
                PathObj pathObj = new PathObj(clipBox, widget.getTextColor().intValue(), PdfAnnot.LINE_WIDTH_1_POINT, path, PathObj.PATHFLAG_STYLE_STROKE, 2, null, null, null);
                ros.addElement(pathObj);
           	
            }

        }
        else
        {
            ros = super.renderToObjects(devR, maxRot, noStroke);
        }
        return ros;
    }
    
    // renderToStream: use renderToObjects
    public byte[] renderToStream(XYRect strXY)
    {
    	// Returning null means no stream is produced; callers must use renderToObjects.
    	return null; // will use renderToObjects instead
    }
    
    // renderBorderStyle: render into vector (see here for round radio button border code; others in base class)
    protected void renderBorderStyle(XYRect clipBox, XYRect devR, Vector<RenderObj> ros)
    {
        float strokeWidth;

        if (isRoundRadioButton())
        {
            int borderStyle = widget.getBorderStyle();
            if (borderStyle == PdfAnnot.BS_INSET || borderStyle == PdfAnnot.BS_BEVELED)
            {
                strokeWidth = widget.getDevBorderWidthF();
                float right = devR.x + devR.width-1;
                float bottom = devR.y + devR.height-1;
                float centerX = (devR.x + right) / 2;
                float centerY = (devR.y + bottom) / 2;
                float radius = Math.min(devR.width, devR.height)/2.0f;
                // The arcs sit one and a half border widths in, inside the outer circle drawn by
                // renderToObjects.
                radius -= 3 * strokeWidth / 2;
                
                RectF rect = new RectF(centerX - radius, centerY - radius,
                		centerX + radius, centerY + radius);
                int color1, color2;

                if (borderStyle == PdfAnnot.BS_INSET)
                {
                    // Inset puts the darker gray on the upper-left half and the lighter gray on
                    // the lower-right; beveled puts white on the upper-left.
                    color1 = 0xFF808080; // gray
                    color2 = 0xFFC8C8C8; // light gray
                }
                else
                {
                    color1 = 0xFFFFFFFF; // white
                    color2 = 0xFFBF0000;
                }

                Path path = new Path();
                // Android measures arc angles clockwise from the positive x axis with y pointing
                // down, so a 180 sweep from 135 covers the upper-left half and one from 315 covers
                // the lower-right half.
                path.addArc(rect, 135, 180);
                PathObj pathObj = new PathObj(clipBox, color1, strokeWidth, path, PathObj.PATHFLAG_STYLE_STROKE, 1, null, null, null);
                ros.addElement(pathObj);

                Path path2 = new Path();
                path2.addArc(rect, 315, 180);
                PathObj pathObj2 = new PathObj(clipBox, color2, strokeWidth, path2, PathObj.PATHFLAG_STYLE_STROKE, 1, null, null, null);
                ros.addElement(pathObj2);
            }
        }
        else
        {
            // Every button other than a round radio button uses the base class borders.
            super.renderBorderStyle(clipBox, devR, ros);
        }
    }

    protected void adjustVertAlignment(Vector<TextObj> charObjs, XYRect devR, float charHeight)
    {
        // Center the first text object vertically
        TextObj textObj = charObjs.elementAt(0);
        int charAscent = font.getAscent();
        // The baseline is placed so the ascent is centered: height 30 and ascent 16 give
        // (30-16)/2+16 = 23 below the box top.
        int y = (devR.height - charAscent)/2 + charAscent;
        y += devR.y;
        int moveY = y - textObj.xyUserPts[1];
        textObj.xyUserPts[1] = y;
        // moveY is computed from the first object's old baseline and passed to translateCharObjs.
        translateCharObjs(0, moveY);
    }
}
