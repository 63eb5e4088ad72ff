package com.cylevex.reader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylevex.reader.blocker.BlockObj;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfField;
import com.cylevex.reader.cpdf.PdfWidgetAnnot;
import com.cylevex.reader.render.XYRect;
import java.util.Enumeration;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback {

    private RenderState rs;
    private Context ctx;
    private Resources res;

    public ObjectSelector selector;

    private BlockObj selectionBlockObj;
    private ObjRange selectionRange;

    private int selectionMode = 0;
    private int selectionTool = 0;
    private Point selectionPt0 = new Point();
    private Point selectionPt1 = new Point();

    // Highlight the supported form fields on the current page.
    private void drawFormFieldHighlights(Canvas canvas) {

        boolean readMode = rs.readMode;
        if (!readMode) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);

            // Only the current page's widget annotations are visited, and none are highlighted in
            // read mode.
            for (PdfWidgetAnnot wa : rs.pdfRender.getAnnotList().pageIter(rs.pageNum)) {
                PdfField field = wa.getField();

                if (wa.isSupported() && field != null && field.hasHighlight()) {
                    XYRect devR = new XYRect(wa.getDevRect());
                    // Allow for a 1 pixel border
                    devR.width--;
                    devR.height--;
                    Rect scrR = getScreenRect(wa.getPageNum(), devR);

                    if ((scrR.left >= getWidth() && scrR.right <= 0) ||
                        (scrR.top >= getHeight() && scrR.bottom <= 0))
                        continue;

                    p.setColor(0xFFDDE4FF);
                    // MULTIPLY tints the field area without hiding the content drawn under it.
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    canvas.drawRect(scrR, p);

                    // Draw in triangle for combos
                    if (field.hasDropDown()) {
                        XYRect devRect = wa.getDevRect();
                        int x2 = devRect.x + devRect.width;
                        // The drop-down button is 40 device units wide at the right edge. Its
                        // height is one less, matching the 1-pixel border allowance.
                        int x1 = x2 - (40);
                        XYRect r = new XYRect(x1, devRect.y, x2 - x1, devRect.height - 1);
                        scrR = getScreenRect(wa.getPageNum(), r);
                        p.setColor(0xFFCCCCCC);
                        // The blend mode is cleared so the grey button and the black triangle
                        // cover the field. MULTIPLY is set again at the top of each field, since
                        // the paint is reused.
                        p.setXfermode(null);
                        canvas.drawRect(scrR, p);

                        // The triangle spans the middle half of the button, and its point lies one
                        // third of the smaller side below the center. A 40x30 button gives x1 =
                        // left+10, x2 = right-10, y2 = centerY+10.
                        x1 = scrR.left + scrR.width() / 4;
                        x2 = scrR.right - scrR.width() / 4;
                        int y2 = scrR.centerY() + Math.min(scrR.width() / 3, scrR.height() / 3);

                        Path path = new Path();
                        path.moveTo(x1, scrR.centerY());
                        path.lineTo(x2, scrR.centerY());
                        path.lineTo(scrR.centerX(), y2);
                        path.lineTo(x1, scrR.centerY());

                        p.setColor(0xFF000000);
                        canvas.drawPath(path, p);
                    }
                }
            }
        }
    }
    
    // Draw the text selection
    private void drawSelection(Canvas canvas) {

        // A selected block object takes precedence over a text range; only one of the two is
        // drawn.
        if (selectionBlockObj != null) {
            Paint p = new Paint();
            p.setColor(res.getColor(R.color.cer_text_selection));
            p.setStyle(Paint.Style.FILL);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

            XYRect xyRect;
            // Read mode uses the block's reflowed coordinates instead of its page coordinates.
            if (rs.readMode)
                xyRect = new XYRect(selectionBlockObj.reflowXBegin,
                                    selectionBlockObj.reflowYBegin,
                                    selectionBlockObj.reflowXEnd - selectionBlockObj.reflowXBegin,
                                    selectionBlockObj.reflowYEnd - selectionBlockObj.reflowYBegin);
            else
                xyRect = new XYRect(selectionBlockObj.xBegin,
                                    selectionBlockObj.yBegin,
                                    selectionBlockObj.xEnd - selectionBlockObj.xBegin,
                                    selectionBlockObj.yEnd - selectionBlockObj.yBegin);

            Rect rect = getScreenRect(rs.pageNum, xyRect);
            canvas.drawRect(rect, p);
        }
        else if (selectionRange != null) {
            // Draw the selected text including column breaks
            PageRect objRects =
                rs.pdfRender.getPageRectFromObjRange(selectionRange,
                                                     false,
                                                     rs.readMode,
                                                     rs.pageNum);
            // Only a PageRect of type 1 is drawn; anything else leaves the selection invisible.
            if ((objRects != null) && (objRects.type == 1)) {
                Paint p = new Paint();
                if (selectionTool == 0) {
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    // Unioning the line rectangles into one Region yields a single outline.
                    // Overlapping rectangles are then not multiplied twice where they meet.
                    Region region = new Region();
                    Enumeration<XYRect> en = objRects.rects.elements();
                    while (en.hasMoreElements()) {
                        XYRect rect = en.nextElement();
                        region.union(new Rect(rect.x,
                                              rect.y,
                                              rect.x + rect.width,
                                              rect.y + rect.height));
                    }
                    p.setColor(res.getColor(R.color.cer_text_selection));
                    p.setStyle(Paint.Style.FILL);

                    Path path = region.getBoundaryPath();
                    // The boundary path is built in page coordinates and must be transformed
                    // before drawing.
                    path.transform(getMatrix(rs.pageNum));
                    canvas.drawPath(path, p);

                    // The outline is stroked in the same color after the fill, with the blend mode
                    // cleared, so the edge shows at full strength.
                    p.setStyle(Paint.Style.STROKE);
                    p.setXfermode(null);
                    canvas.drawPath(path, p);
                }
                else if (selectionTool == 1) {
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    p.setColor(Prefs.getHighlightColor(ctx));
                    p.setStyle(Paint.Style.FILL);

                    Path path  = new Path();

                    // Draw a bezier curve around each rectangle to make them draw as
                    // conjoined highlights.
                    if (rs.readMode || objRects.wModes.firstElement() == 0) {
                        for (XYRect r : objRects.rects) {
                            // Each end bulges out by a quarter of the line height. A 16-unit-high
                            // rectangle gets 4-unit curves.
                            int offset = r.height / 4;
                            // Despite its name, screenRect still holds page coordinates. The whole
                            // path is mapped to the screen once, by the page matrix after the
                            // loop.
                            Rect screenRect = r.getRect();
                            path.moveTo(screenRect.left,  screenRect.top);
                            path.lineTo(screenRect.right, screenRect.top);
                            path.cubicTo(screenRect.right + offset, screenRect.top + offset,
                                    screenRect.right + offset, screenRect.bottom - offset,
                                    screenRect.right, screenRect.bottom);
                            path.lineTo(screenRect.left,  screenRect.bottom);
                            path.cubicTo(screenRect.left - offset, screenRect.bottom - offset,
                                    screenRect.left - offset, screenRect.top + offset,
                                    screenRect.left,  screenRect.top);
                            path.close();
                        }
                    } else {
                        for (XYRect r : objRects.rects) {
                            // In vertical writing the bulge goes on the top and bottom ends
                            // instead, sized by a quarter of the width.
                            int offset = r.width / 4;
                            Rect screenRect = r.getRect();
                            path.moveTo(screenRect.left, screenRect.bottom);
                            path.lineTo(screenRect.left, screenRect.top);
                            path.cubicTo(screenRect.left + offset, screenRect.top - offset,
                                    screenRect.right - offset, screenRect.top - offset,
                                    screenRect.right, screenRect.top);
                            path.lineTo(screenRect.right,  screenRect.bottom);
                            path.cubicTo(screenRect.right - offset, screenRect.bottom + offset,
                                    screenRect.left + offset, screenRect.bottom + offset,
                                    screenRect.left,  screenRect.bottom);
                            path.close();
                        }
                    }
                    path.transform(getMatrix(rs.pageNum));
                    canvas.drawPath(path, p);
                }
                else {
                    if (selectionTool == 2) {
                        p.setColor(Prefs.getUnderlineColor(ctx));
                    } else {
                        p.setColor(Prefs.getCrossOutColor(ctx));
                    }
                    p.setStyle(Paint.Style.STROKE);
                    // The scaled 5-pixel width is multiplied by vDevDPI / vUserDPI. For example,
                    // 10 px with 144 device DPI and 72 user DPI gives a 20 px stroke.
                    p.setStrokeWidth(Utils.calcScaledPixelSize(ctx, 5) * rs.rc.vDevDPI / rs.rc.vUserDPI);
                    p.setAntiAlias(true);

                    Path path  = new Path();
                    int offset = (selectionTool == 2 ? 13 : 43);

                    if (rs.readMode || objRects.wModes.firstElement() == 0) {
                        for (XYRect r : objRects.rects) {
                            // The line sits offset percent of the height above the bottom edge: 13
                            // for underline, 43 for cross-out. For r.y 100 and height 20 (integer
                            // division), underline gives y = 100 + 19 - 2 = 117 and cross-out
                            // gives 100 + 19 - 8 = 111.
                            int y = r.y + r.height - 1 - r.height*offset/100;
                            path.moveTo(r.x, y);
                            path.lineTo(r.x + r.width, y);
                        }
                    } else {
                        for (XYRect r : objRects.rects) {
                            // In vertical writing the same percentage is measured in from the
                            // right edge using the width, so the line runs top to bottom.
                            int x = r.x + r.width - 1 - r.width*offset/100;
                            path.moveTo(x, r.y);
                            path.lineTo(x, r.y + r.height);
                        }
                    }
                    path.transform(getMatrix(rs.pageNum));
                    canvas.drawPath(path, p);
                }

                // Draw the start and end handles for resizable selections
                if (rs.supportsResizableSelections &&
                    (selectionMode != 5) && (selectionMode != 7))
                    drawSelectionHandles(canvas, objRects);
            }
        }
    }

    // Draw the text selection cursor
    private void drawSelectionCursor(Canvas canvas) {

        // The cursor bitmap is shown only in modes 6 and 7, centered on selectionPt1.
        if (selectionMode == 6 || selectionMode == 7) {
            Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.cer_cur_select_text);
            Point pt = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);

            int width = bm.getWidth(),
                height = bm.getHeight();
            int x = pt.x - width/2;
            int y = pt.y - height/2;

            if (rs.rotation == 0 || rs.rotation == 180) {
                canvas.drawBitmap(bm, x, y, null);
            } else {
                Matrix matrix = new Matrix();
                // For 90 and 270 rotation the bitmap turns about its own center, then moves to the
                // same centered position. The rotate must come before the translate.
                matrix.postRotate(90.0f, width/2, height/2);
                matrix.postTranslate(x, y);
                canvas.drawBitmap(bm, matrix, null);
            }
        }
    }

    private void drawSelectionHandles(Canvas canvas, PageRect objRects) {
        Paint paint = new Paint();
        int horzOffset = Utils.calcScaledPixelSize(ctx, 12);
        int vertOffset = Utils.calcScaledPixelSize(ctx, 2);

        // Draw start point bitmap
        XYRect rect = objRects.rects.firstElement();
        Point pt;
        // In horizontal text the start handle is placed at the bottom-left of the first rectangle.
        // In vertical text it sits at that rectangle's top-right, rotated -90 degrees.
        if (rs.readMode || (objRects.wModes.firstElement() == 0)) {
            Bitmap bm =
                BitmapFactory.decodeResource(res, R.drawable.cer_text_select_handle_left);
            pt = getScreenPoint(rs.pageNum, rect.x, rect.y + rect.height);
            // The bitmap is shifted left by its width less horzOffset, so its tip rather than its
            // corner lands on the point.
            canvas.drawBitmap(bm, pt.x - (bm.getWidth() - horzOffset) - 1, pt.y - vertOffset + 1, paint);
        }
        else {
            Bitmap bm =
                BitmapFactory.decodeResource(res, R.drawable.cer_text_select_handle_right);
            pt = getScreenPoint(rs.pageNum, rect.x + rect.width, rect.y);
            Matrix matrix = new Matrix();
            matrix.postRotate(-90.0f);
            matrix.postTranslate(pt.x - vertOffset + 1, pt.y + horzOffset - 1);
            canvas.drawBitmap(bm, matrix, paint);
        }

        // Draw end point bitmap
        rect = objRects.rects.lastElement();
        // The end handle is anchored at the bottom-right corner of the last rectangle.
        pt = getScreenPoint(rs.pageNum, rect.x + rect.width, rect.y + rect.height);
        if (rs.readMode || (objRects.wModes.firstElement() == 0)) {
            Bitmap bm =
                BitmapFactory.decodeResource(res, R.drawable.cer_text_select_handle_right);
            canvas.drawBitmap(bm, pt.x - horzOffset + 1, pt.y - vertOffset + 1, paint);
        }
        else {
            Bitmap bm =
                BitmapFactory.decodeResource(res, R.drawable.cer_text_select_handle_left);
            Matrix matrix = new Matrix();
            matrix.postRotate(-90.0f);
            matrix.postTranslate(pt.x - vertOffset + 1, pt.y + (bm.getWidth() - horzOffset) + 1);
            canvas.drawBitmap(bm, matrix, paint);
        }
    }

    // Get the text from the range of selected object
    public String getSelectedText() {
        if (selectionRange != null) {
            // Returns null when there is no range or no PageRect for it.
            PageRect objRects =
                rs.pdfRender.getPageRectFromObjRange(selectionRange,
                                                     true,
                                                     rs.readMode,
                                                     rs.pageNum);
            if (objRects != null)
                return objRects.str;
        }
        return null;
    }

    // Is text selected ?
    public boolean isTextSelected() {
        // Only mode 2 counts as selected text; the other modes return false.
        return selectionMode == 2;
    }

    // Move the selection cursor, clamped to the page, scrolling when it leaves the view
    private void moveSelectionCursor(int dx, int dy) {
        // The move is applied in screen space, converted to page space, then clamped to the page
        // size.
        Point pt = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);

        pt.x += dx;
        pt.y += dy;
        Point pagePt = getPagePoint(rs.pageNum, pt.x, pt.y);
        XYRect r = rs.rc.getUserRect(rs.pageNum, false);
        if (pagePt.x < 0)
            pagePt.x = 0;
        if (pagePt.y < 0)
            pagePt.y = 0;

        if ((rs.rotation == 0) || (rs.rotation == 180)) {
            if (pagePt.x > r.width)
                pagePt.x = r.width;
            if (pagePt.y > r.height)
                pagePt.y = r.height;
        } else {
            // At 90 and 270 rotation the page's width and height are swapped for the clamp.
            if (pagePt.x > r.height)
                pagePt.x = r.height;
            if (pagePt.y > r.width)
                pagePt.y = r.width;
        }
        selectionPt1.x = pagePt.x;
        selectionPt1.y = pagePt.y;

        // In mode 7 the range is recomputed from the fixed anchor selectionPt0 to the moved point.
        if (selectionMode == 7)
            selectionRange =
                rs.pdfRender.getObjRangeFromPoints(selectionPt0,
                                                   selectionPt1,
                                                   false,
                                                   rs.readMode,
                                                   false,
                                                   false,
                                                   rs.pageNum);


        // Scrolling uses the unclamped screen point. The view scrolls by the same delta only when
        // the cursor leaves the client area.
        if (pt.x < 0 || pt.x > getClientWidth())
            rs.scroll.x += dx;
        if (pt.y < 0 || pt.y > getClientHeight())
            rs.scroll.y += dy;

        validateScroll(null, false);

        invalidate();
    }

    // Select all objects in the page and display the action bar
    public void selectAll() {
        Point pt1 = new Point(0, 0);
        // The far corner at Integer.MAX_VALUE lets the range reach the end of the page whatever
        // its size.
        Point pt2 = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

        selectionRange = rs.pdfRender.getObjRangeFromPoints(pt1,
                                                            pt2,
                                                            true,
                                                            rs.readMode,
                                                            false,
                                                            false,
                                                            rs.pageNum);
        // A null range means nothing was selectable. An alert is shown, and the action bar is not
        // started.
        if (selectionRange != null) {
            invalidate();
            startActionMode();
        }
        else
            Utils.showAlertDlg(ctx, R.string.cer_misc_no_selection, false);
    }

    public void showColorPicker(int type) {
        int color = getToolColor(type);
        // Type 2 selects the fill color; every other type means the foreground or line color.
        boolean isFillColor = (type == 2);
        int title_id = isFillColor ? R.string.cer_menu_fill_color : R.string.cer_menu_color;

        ColorPickerDialog dlg = new ColorPickerDialog(getContext(),
                                                      res.getString(title_id),
                                                      color,
                                                      isFillColor,
                                                      new ColorPickerDialog.OnColorChangeListener() {
                @Override
                public void onColorChange(int newColor) {
                    RenderView.this.setToolColor(type, newColor);
                    selector.refresh();
                    // Changes to an annotation need it redrawn; other tools only need the view
                    // invalidated.
                    if (selector instanceof AnnotSelector)
                        redrawAnnotations();
                    else
                        RenderView.this.invalidate();

                }
            });
        dlg.show();
    }

    // Get the color associated with the current selector
    private int getToolColor(int type) {
        // Black is returned when no selector matches and the selection tool is 0.
        int color = Color.BLACK;

        if (selector instanceof AnnotSelector) {
            PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
            if (type == 2)
                color = annot.getFillColor();
            else
                color = annot.getForeColor();
        }
        else if (selector instanceof FreehandTool) {
            color = Prefs.getFreehandColor(ctx);
        }
        else if (selector instanceof RectSelector) {
            if (type == 2)
                color = Prefs.getDrawingFillColor(ctx);
            else
                color = Prefs.getDrawingColor(ctx);
        }
        else if (selectionTool == 1)
            color = Prefs.getHighlightColor(getContext());
        else if (selectionTool == 2)
            color = Prefs.getUnderlineColor(getContext());
        else if (selectionTool == 3)
            color = Prefs.getCrossOutColor(getContext());

        return color;
    }

    // Set the color associated with the current selector
    private void setToolColor(int type, int color) {
        if (selector instanceof AnnotSelector) {
            PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
            if (type == 2)
                annot.setFillColor(color);
            else
                annot.setForeColor(color);

            // The chosen color is also stored as the preference for the annotation's type. Types
            // not listed fall back to the drawing colors.
            int annotType = annot.getType();
            if (annotType == 1)
                Prefs.setStickyNoteColor(getContext(), color);
            else if (annotType == 2)
                Prefs.setHighlightColor(getContext(), color);
            else if (annotType == 3)
                Prefs.setUnderlineColor(getContext(), color);
            else if (annotType == 4)
                Prefs.setCrossOutColor(getContext(), color);
            else if (annotType == 7) {
                if (type == 2)
                    Prefs.setTextBoxFillColor(getContext(), color);
                else
                    Prefs.setTextBoxColor(getContext(), color);
            }
            else if (annotType == 18)
                Prefs.setFreehandColor(getContext(), color);
            else {
                if (type == 2)
                    Prefs.setDrawingFillColor(ctx, color);
                else
                    Prefs.setDrawingColor(ctx, color);
            }
        }
        else if (selector instanceof FreehandTool)
            Prefs.setFreehandColor(ctx, color);
        else if (selector instanceof RectSelector) {
            // A RectSelector gets the color directly as well as having it stored in preferences.
            if (type == 2) {
                ((RectSelector)selector).setFillColor(color);
                Prefs.setDrawingFillColor(ctx, color);
            }
            else {
                ((RectSelector)selector).setColor(color);
                Prefs.setDrawingColor(ctx, color);
            }
        }
        else if (selectionTool == 1)
            Prefs.setHighlightColor(getContext(), color);
        else if (selectionTool == 2)
            Prefs.setUnderlineColor(getContext(), color);
        else if (selectionTool == 3)
            Prefs.setCrossOutColor(getContext(), color);
    }

    public void showThicknessPicker() {
        String[] items;

        final boolean allowNoBorder = allowNoBorderWidth();
        // The array size must equal the number of entries added below: twelve point sizes, plus
        // one when "no border" is offered.
        items = new String[allowNoBorder ? 13 : 12];
        int i = 0;

        if (allowNoBorder)
            items[i++] = res.getString(R.string.cer_misc_no_border);

        items[i++] = res.getString(R.string.cer_misc_05_point);
        items[i++] = res.getString(R.string.cer_misc_1_point);
        items[i++] = res.getString(R.string.cer_misc_2_point);
        items[i++] = res.getString(R.string.cer_misc_3_point);
        items[i++] = res.getString(R.string.cer_misc_4_point);
        items[i++] = res.getString(R.string.cer_misc_5_point);
        items[i++] = res.getString(R.string.cer_misc_6_point);
        items[i++] = res.getString(R.string.cer_misc_7_point);
        items[i++] = res.getString(R.string.cer_misc_8_point);
        items[i++] = res.getString(R.string.cer_misc_9_point);
        items[i++] = res.getString(R.string.cer_misc_10_point);
        items[i++] = res.getString(R.string.cer_misc_11_point);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.cer_menu_thickness);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                float lineWidth = 1.0f;
                // With the "no border" entry absent the list starts at 0.5 point, so the index is
                // shifted by one to keep every case aligned. With 12 items, item 0 maps to case 1
                // and gives 0.5; with 13 items, item 0 gives 0.0.
                switch (allowNoBorder ? item : item + 1) {
                case 0:
                    lineWidth = 0.0f;
                    break;
                case 1:
                    lineWidth = 0.5f;
                    break;
                case 2:
                    lineWidth = 1.0f;
                    break;
                case 3:
                    lineWidth = 2.0f;
                    break;
                case 4:
                    lineWidth = 3.0f;
                    break;
                case 5:
                    lineWidth = 4.0f;
                    break;
                case 6:
                    lineWidth = 5.0f;
                    break;
                case 7:
                    lineWidth = 6.0f;
                    break;
                case 8:
                    lineWidth = 7.0f;
                    break;
                case 9:
                    lineWidth = 8.0f;
                    break;
                case 10:
                    lineWidth = 9.0f;
                    break;
                case 11:
                    lineWidth = 10.0f;
                    break;
                case 12:
                    lineWidth = 11.0f;
                    break;
                }
                setToolLineWidth(lineWidth);

                selector.refresh();
                if (selector instanceof AnnotSelector)
                    redrawAnnotations();
                else
                    RenderView.this.invalidate();
            }
        });
        AlertDialog dlg = builder.show();
        // Touching outside closes the dialog without changing the width.
        dlg.setCanceledOnTouchOutside(true);
    }

    private boolean allowNoBorderWidth() {
        if (selector instanceof AnnotSelector) {
            PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
            // Only annotation type 7 may have a zero-width border.
            return annot.getType() == 7;
        }
        return false;
    }

    void setToolLineWidth(float lineWidth) {
        if (selector instanceof AnnotSelector) {
            PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
            // The width goes to the annotation first, then into the preference matching its type.
            annot.setBorderWidth(lineWidth);
            if (annot.getType() == 7)
                Prefs.setTextBoxBorderWidth(getContext(), lineWidth);
            else if (annot.getType() == 18)
                Prefs.setFreehandWidth(getContext(), lineWidth);
            else
                Prefs.setDrawingWidth(getContext(), lineWidth);
        }
        else if (selector instanceof FreehandTool)
            Prefs.setFreehandWidth(getContext(), lineWidth);
        else if (selector instanceof RectSelector)
            Prefs.setDrawingWidth(getContext(), lineWidth);
    }
}
