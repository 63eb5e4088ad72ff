/*
 * Resolves a go-to link into a page number and a scroll point. When the link has no direct
 * destination, a named destination is looked up through the renderer. The page number and scroll
 * point are each computed on first request and cached.
 */
package com.cylevex.reader.app;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.LinkDest;
import com.cylevex.reader.pdf.LinkGoTo;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.render.XYPoint;

class LinkTarget
{
    private CpdfRender pdfRender;
    private LinkDest dest;

    /**
     * -1 means the page number has not been worked out yet.
     */
    private int pageNum;
    private XYPoint scroll;

    LinkTarget(LinkGoTo gotoLink, CpdfRender pdfRender)
    {
        this.pdfRender = pdfRender;

        pageNum = -1;

        dest = gotoLink.getDest();
        if (dest == null) {
            String namedDest = gotoLink.getNamedDest();
            if (namedDest != null) {
                dest = pdfRender.findDest(namedDest);
            }
        }
    }

    boolean isValid()
    {
        return (dest != null);
    }

    int getPageNum()
    {
        if (pageNum == -1) {
            if (dest == null) {
                // Without a destination, the link goes to page 1.
                pageNum = 1;
            } else if (dest.isPageRef()) {
                PDFRef ref = dest.getPageRef();
                pageNum = pdfRender.findPage(ref);
            } else {
                pageNum = dest.getPageNum();
            }
        }

        return (pageNum);
    }

    XYPoint getScrollPoint()
    {
        int x, y;

        if (dest == null) {
            x = 0;
            try {
                y = pdfRender.getPageHeight(getPageNum());
            } catch (Exception e) {
                y = 0;
            }
        } else {
            // Destination coordinates are multiplied by 100 and truncated to int. For example, a
            // left of 72.5 becomes 7250.
            x = (int) (dest.getLeft() * 100.0f);
            y = (int) (dest.getTop() * 100.0f);

            // A top of 0 with getChangeTop false is replaced by the page height. If looking up the
            // height throws, y stays 0.
            if ((y == 0) && (!dest.getChangeTop())) {
                try {
                    y = pdfRender.getPageHeight(getPageNum());
                } catch (Exception e) {
                	// Intentionally ignored
                }
            }
        }

        return new XYPoint(x, y);
    }

    int getXScroll()
    {
        // getXScroll and getYScroll share one cached point, so getScrollPoint runs only once.
        if (scroll == null) {
            scroll = getScrollPoint();
        }

        return (scroll.x);
    }

    int getYScroll()
    {
        if (scroll == null) {
            scroll = getScrollPoint();
        }

        return (scroll.y);
    }
}
