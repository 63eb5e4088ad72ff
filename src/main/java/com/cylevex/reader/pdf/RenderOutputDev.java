package com.cylevex.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.Path;

import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.render.EncodedImage;
import com.cylevex.reader.render.GroupObj;
import com.cylevex.reader.render.ImageObj;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYDimension;
import com.cylevex.reader.render.XYRect;

import java.util.Enumeration;
import java.util.Vector;

public class RenderOutputDev extends OutputDev {
	
    // constructors, etc.
	
    RenderOutputDev(CpdfRender pdfRender)
	{
		this.pdfRender = pdfRender;
	}

    public void clearObjs()
	{
		recycleObjs(objs);
		objs = null;
		if(pdfRender != null)
			pdfRender.cleanImageCache(pdfRender.getLoadingPageNum());
	}

    public Vector<RenderObj> getObjs()
	{
		return(objs);
	}

    public void setObjs(Vector<RenderObj> objs)
	{
		this.objs = objs;
	}
	
    public int getNumObjsRendered()
	{
		return(numberObjsRendered);
	}

    public int getObjsSize()
	{
		if(objs == null)
			objsSize = 0;
		else if(numberObjsSized != objs.size())
		{
			objsSize += calcObjsSize(numberObjsSized, objs.size()-1);
			numberObjsSized = objs.size();
		}
		
		return objsSize;
	}

    public int calcObjsSize(int firstObj, int lastObj)
	{
		int size = 0;
		for(int i=firstObj;i<=lastObj;i++)
		{
			RenderObj ro = objs.elementAt(i);
			size += ro.getObjSize();
		}
		return size;
	}

    public void recycleObjs(Vector<RenderObj> objList)
	{
		if(objList != null)
		{
			clearBitmaps(objList);
			objList.clear();
		}
	}

    public Vector<RenderObj> getAnnotRenderObjs()
	{
		return(annotationObjs);
	}

    public void setAnnotRenderObjs(Vector<RenderObj> objs)
	{
		this.annotationObjs = objs;
	}

    public void clearBitmaps(Vector<RenderObj> objList)
	{
		if(objList != null)
		{
			RenderObj ro;
			Enumeration<RenderObj> en = objList.elements();
			while(en.hasMoreElements())
			{
				ro = en.nextElement();
				ro.clearBitmaps();
			}
		}
		else
			return;
	}
	
	public void close()
	{
		lastFontID = null;
		pdfObserver = null;
		pdfRender = null;
	}

    int getPageWidth()
	{
		return(pageWidth);
	}
	
    int getPageHeight()
	{
		return(pageHeight);
	}
	
    public int getLoadingPageNum()
	{
			return (pdfRender != null ? pdfRender.getLoadingPageNum() : 0);
	}


	//------------------------------------------------------------------------
	// get/set state
	//------------------------------------------------------------------------

	// Does this device use beginType3Char/endType3Char?  Otherwise,
	// text in Type 3 fonts will be drawn with drawChar/drawString.
	boolean interpretType3Chars()
	{
		return false;
	}
	
	boolean useDrawChar()
	{
		return true;
	}
	
	//----- initialization and control
	
	// Start a page.
    void startPage(int pageNum, GfxState state)
	{
		super.startPage(pageNum, state);
		objs = new Vector<RenderObj>(250, 250);
		setLoadingObjs(objs);
		annotationObjs = new Vector<RenderObj>();
		curTextObj = null;
		lastTextPosition = 0;
		lastTextBaseline = 0;
		pageWidth = state.getPageWidth();
		pageHeight = state.getPageHeight();
		maxTextPositionX = pageWidth/100;
		maxTextPositionY = pageHeight/100;
		renderOutputState = new RenderOutputState();
		renderOutputState.clipBox = new XYRect(0, 0, maxTextPositionX, maxTextPositionY);
		numberObjsRendered = 0;
		numberObjsSized = 0;
		objsSize = 0;
	}
	
	// End a page.
    void endPage()
	{
		finalizeLoadingObjs();
	}
	
	void startSubPage(GfxState state)
	{
		objs = new Vector<RenderObj>(5, 5);
		setLoadingObjs(objs);
		curTextObj = null;
		pageWidth = state.getPageWidth();
		pageHeight = state.getPageHeight();
		maxTextPositionX = pageWidth/100;
		maxTextPositionY = pageHeight/100;
		renderOutputState = new RenderOutputState();
		renderOutputState.clipBox = new XYRect(0, 0, pageWidth, pageHeight);
	}
	
	void endSubPage()
	{
	}
	
	//----- dump
	void dump()
	{
	if(pdfRender != null && objs != null)
		{
			int pageNum = pdfRender.getLoadingPageNum();
			boolean drawWithBitmap = pdfRender.getDrawWithBitmap(pageNum);
			
			if(drawWithBitmap || pdfRender.isFocusPage(pageNum) && 
			   !pdfRender.isLoadingTextOnly() &&
			   pdfRender.getUseBitmapForProgress())
			{
				if(drawWithBitmap)
					numberObjsRendered = 0;

				int numberObjs = objs.size();
				pdfRender.getPageBitmapObj().render(objs, numberObjsRendered,
													numberObjs-1, drawWithBitmap, pdfObserver);
				numberObjsRendered = numberObjs;

				if(drawWithBitmap)
				{
					recycleObjs(objs);
					pdfRender.cleanObjCache();
					pdfRender.cleanImageCache(pdfRender.getLoadingPageNum());
				}
			}
		}
	}
	
	// Does this device need non-text content?
	boolean needNonText()
	{
		return(pdfRender == null || !pdfRender.isLoadingTextOnly());
	}
	
	//----- coordinate conversion
	
	// Does this device use upside-down coordinates?
	// (Upside-down means (0,0) is the top left corner of the page.)
	boolean upsideDown() { return true; }
	
	//----- image drawing

	ImageObj drawImageMask(GfxState state, Object ref, PDFStream str,
								   int width, int height, boolean invert,
								   boolean inlineImg, boolean bAddToList)
	{
		EncImageObj encImgObj = null;
		ImageInfo imgInfo;
		ImageObj imgObj = null;
		
		int[] ctm = state.getCTM();

		// if we can't get image info, just return - maybe it's not an image
		// and we don't care...
		if ((imgInfo = getImageInfo(ctm)) == null)
		{
			super.drawImageMask(state, ref, str, width, height, invert,
								inlineImg, bAddToList);
			return(imgObj);
		}

		XYRect clipBox = getClipBox(imgInfo.bbox);
		
		// fill color
		byte[] color = new byte[3];
		GfxRGB rgb = state.getFillRGB();
		color[0] = (byte)(GfxColor.colToByte(rgb.r) & 0xff);
		color[1] = (byte)(GfxColor.colToByte(rgb.g) & 0xff);
		color[2] = (byte)(GfxColor.colToByte(rgb.b) & 0xff);
		int[] maskColors = {color[0] & 0xff, color[1] & 0xff, color[2] & 0xff};
		
		// Add image object to existing image object.
		if (isSmallTransform(state))
		{
			// for transparent images, we will add to the existing ImageObj if it exists,
			// if not we will create a new ImageObj
			if(loadingObjs != null && loadingObjs.size() > 0)
			{
				RenderObj lastRenderObj = loadingObjs.lastElement();

				if(lastRenderObj instanceof ImageObj)
				{
					ImageObj lastImageObj = (ImageObj)lastRenderObj;
					XYDimension tileSize = lastImageObj.getTileSize();
					if(lastImageObj.encImgObj != null &&
					   ((tileSize == null &&
						 lastImageObj.userBBox.width == width &&
						 lastImageObj.userBBox.height == height) ||
						(tileSize != null && tileSize.equals(width, height))) &&
					   lastImageObj.userBBox.adjoins(imgInfo.bbox) &&
					   lastImageObj.encImgObj.equals(str, width, height, null, maskColors, true, invert,
													 imgInfo.rotationMirror, null, 0, 0))
					{
						Path[] paths1 = lastImageObj.getUserClipPaths();
						Path[] paths2 = renderOutputState.getClipPathPaths();
						if(paths1 == paths2)
						{
							if(clipBox != null)
							{
								XYRect lastClipBox = lastImageObj.getUserClipBox();
								if(lastClipBox != null)
									lastClipBox.union(clipBox);
							}
							lastImageObj.userBBox.union(imgInfo.bbox);
							lastImageObj.flags |= ImageObj.IF_TILED | ImageObj.IF_UPDATED;
							if(tileSize == null)
							{
								lastImageObj.setTileSize(width, height);
								// need to make the last image bitmap to write on
								if(lastImageObj.encImgObj.getBitmap() == null)
								{
									try
									{
										EncodedImage encImg = lastImageObj.encImgObj.makeEncodedImage(pdfObserver, width, height, 1, 1, 0, 0);
										lastImageObj.encImgObj.setEncodedImage(encImg);
										if(encImg == null)
											lastImageObj.flags |= ImageObj.IF_FAILEDLOAD;
									}
									catch(Exception e)
									{
									}
								}
							}
							return(null);
						}
					}
				}
			}
		}
		
		// don't add to existing image object
		if(encImgObj == null)
			encImgObj = new EncImageObj(str, width, height, null, maskColors, true, invert,
										   imgInfo.rotationMirror, null, 0, 0);
		imgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly,
							  encImgObj, ctm, clipBox, renderOutputState.getClipPathPaths(), null);
		if(pdfRender != null && bAddToList)
			pdfRender.addToCache(imgObj, pdfObserver);
		imgObj.setFillOpacity(state.getFillOpacity());
		imgObj.setBlendMode(state.getBlendMode());
		if(state.getFillColorSpace().isNonMarking())
			imgObj.setFlag(RenderObj.RO_NONMARKINGFILL);
		if(bAddToList)
			addLoadingObj(imgObj);
		return(imgObj);
	}

	ImageObj drawImage(GfxState state, Object ref, PDFStream str,
							   int width, int height, GfxImageColorMap colorMap,
							   int[] maskColors, boolean inlineImg, boolean bAddToList)
	{
		EncImageObj encImgObj;
		ImageInfo imgInfo;
		ImageObj imgObj = null;
		
		int[] ctm = state.getCTM();

		// if we can't get image info, just return
		if ((imgInfo = getImageInfo(ctm)) == null)
		{
			super.drawImage(state, ref, str, width, height, colorMap,
							maskColors, inlineImg, bAddToList);
			return(imgObj);
		}

		XYRect clipBox = getClipBox(imgInfo.bbox);

		if(clipBox == null || clipBox.width > 0 && clipBox.height > 0)
		{
			encImgObj = new EncImageObj(str, width, height, colorMap, maskColors, false, false,
										   imgInfo.rotationMirror, null, 0, 0);
			imgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly,
								  encImgObj, ctm, clipBox, renderOutputState.getClipPathPaths(), null);

			imgObj.setFillOpacity(state.getFillOpacity());
			imgObj.setBlendMode(state.getBlendMode());

			if(bAddToList)
			{
				// check for reading a lot of very small images every scanline and
				// combining them to one large image
				if(height <= 1 && imgObj.userBBox.height <= 10)
				{
					if(smallImageObjs == null)
						smallImageObjs = new Vector<ImageObj>();
					smallImageObjs.addElement(imgObj);
					if(smallImageObjs.size() >= 250)
					{
						addSmallImages();
						smallImageObjs = null;
					}
				}
				else
				{
					if(pdfRender != null)
						pdfRender.addToCache(imgObj, pdfObserver);
					addLoadingObj(imgObj);
				}
			}
		}
		return(imgObj);
	}
	
	ImageObj drawSoftMaskedImage(PDFObserver pdfObserver, GfxState state, Object ref,
								 PDFStream str, int width, int height,
								 GfxImageColorMap colorMap, PDFStream maskStr,
								 int maskWidth, int maskHeight,
								 GfxImageColorMap maskColorMap, boolean bAddToList)
	{
		ImageInfo imgInfo;
		ImageObj imgObj = null;

		int[] ctm = state.getCTM();

		// if we can't get image info, just return
		if ((imgInfo = getImageInfo(ctm)) == null)
		{
			super.drawImage(state, ref, str, width, height, colorMap, null, false, bAddToList);
			return(imgObj);
		}

		XYRect clipBox = getClipBox(imgInfo.bbox);
		
		EncImageObj encImgObj = new EncImageObj(str, width, height, colorMap, null, false, false,
												   imgInfo.rotationMirror, null, 0, 0);
		EncImageObj encMaskImgObj = new EncImageObj(maskStr, maskWidth, maskHeight, maskColorMap, null, false, false,
													   imgInfo.rotationMirror, null, 0, 0);

		if(encImgObj != null && encMaskImgObj != null)
		{
			int imgWidth = encImgObj.getWidth();
			int imgHeight = encImgObj.getHeight();

			// for images < 100k pixels combine into one encoded image to encode the
			// alpha channel into the image itself, use a separate mask for larger images
			if(imgWidth * imgHeight < 100000 &&
					encImgObj.getWidth() == encMaskImgObj.getWidth() &&
					encImgObj.getHeight() == encMaskImgObj.getHeight())
			{
				EncodedImage encImg = encImgObj.makeEncodedImage(pdfObserver, imgInfo.bbox.width, imgInfo.bbox.height, 1, 1, 0, 0);
				if(encImg != null)
				{
					EncodedImage encMaskImg = encMaskImgObj.makeEncodedImage(pdfObserver, imgInfo.bbox.width, imgInfo.bbox.height, 1, 1, 0, 0);
					if(encMaskImg != null)
					{
						Bitmap encImgBitmap = encImg.getBitmap();
						Bitmap encMaskImgBitmap = encMaskImg.getBitmap();

						// combine mask bitmap and encImgBitmap
						int[] encImgLine = new int[imgWidth];
						int[] encMaskImgLine = new int[imgWidth];
						Bitmap outputBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
						int color;
						for(int y=0;y<imgHeight;y++)
						{
							encMaskImgBitmap.getPixels(encMaskImgLine, 0, imgWidth, 0, y, imgWidth, 1);
							encImgBitmap.getPixels(encImgLine, 0, imgWidth, 0, y, imgWidth, 1);
							for(int x=0;x<imgWidth;x++)
							{
								color = encMaskImgLine[x];
								if((color & 0xff00) != 0xff00)
								{
									color &= 0xff00;
									color = color << 16;
									encImgLine[x] &= 0xffffff;
									encImgLine[x] |= color;
								}
							}
							outputBitmap.setPixels(encImgLine, 0, imgWidth, 0, y, imgWidth, 1);
						}
						EncodedImage outputEncImg = new EncodedImage(outputBitmap, Bitmap.CompressFormat.PNG, 100,
																	 imgWidth, imgHeight, 1, 1, true);
						encImgObj.setEncodedImage(outputEncImg);
						imgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly,
											  encImgObj, ctm, clipBox, renderOutputState.getClipPathPaths(),
											  null);
						encMaskImgObj.clearEncodedImage();
					}					
				}
			}
			else
			{
				// encode the mask separately, draw the image and use an mask ImageObj object
				ImageObj maskImgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly, encMaskImgObj,
												   ctm, null, null, null);
				if(pdfRender != null && bAddToList)
					pdfRender.addToCache(maskImgObj, pdfObserver);
				Vector<RenderObj> softMaskObjs = new Vector<RenderObj>();
				softMaskObjs.add(maskImgObj);
				
				imgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly, encImgObj,
									  ctm, clipBox, renderOutputState.getClipPathPaths(),
									  softMaskObjs);
				if(pdfRender != null && bAddToList)
					pdfRender.addToCache(imgObj, pdfObserver);
			}
		}
		if(imgObj == null)
		{
			imgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly, null, ctm, null, null, null);
			if(pdfRender != null && bAddToList)
				pdfRender.addToCache(imgObj, pdfObserver);
			super.drawImage(state, ref, str, width, height, colorMap, null, false, bAddToList);
		}
		imgObj.setFillOpacity(state.getFillOpacity());
		imgObj.setBlendMode(state.getBlendMode());
		if(bAddToList)
			addLoadingObj(imgObj);
		
		return(imgObj);
	}
	
	ImageObj drawMaskedImage(GfxState state, Object ref, PDFStream str,
									 int width, int height,
									 GfxImageColorMap colorMap,
									 PDFStream maskStr, int maskWidth, int maskHeight,
									 boolean maskInvert, boolean bAddToList)
	{
		EncImageObj encImgObj;
		ImageInfo imgInfo;
		ImageObj imgObj = null;

		int[] ctm = state.getCTM();

		// if we can't get image info, just return
		if ((imgInfo = getImageInfo(ctm)) == null)
			return(imgObj); // null

		XYRect clipBox = getClipBox(imgInfo.bbox);
		
		encImgObj = new EncImageObj(str, width, height, colorMap, null, false, maskInvert,
										   imgInfo.rotationMirror, maskStr, maskWidth, maskHeight);
		imgObj = new ImageObj(imgInfo.bbox, imgInfo.ulx, imgInfo.uly,
							  encImgObj, ctm, clipBox, renderOutputState.getClipPathPaths(),
							  null);
		if(pdfRender != null && bAddToList)
			pdfRender.addToCache(imgObj, pdfObserver);

		imgObj.setFillOpacity(state.getFillOpacity());
		imgObj.setBlendMode(state.getBlendMode());
		if(bAddToList)
			addLoadingObj(imgObj);
		
		return(imgObj);
	}

	private ImageInfo getImageInfo(int[] ctm)
	{
		ImageInfo imgInfo;
		float w1, h1, x1, y1, rx1, ry1, sx1, sy1, tx, ty;
		float ulx1, uly1, urx1, ury1, llx1, lly1, lrx1, lry1;
		boolean rot;
		float ulx, uly, urx, ury, llx, lly, lrx, lry;
		float bx0, by0, bx1, by1, bw, bh;
		int rotationMirror;
		
		// check for singular matrix
		if (Math.abs(ctm[0] * ctm[3] - ctm[1] * ctm[2]) == 0)
		{
			PDFError.error(-1, "Singular CTM in drawImage");
			return(null);
		}
		
		// compute size of image in default coordinate space
		if (Math.abs(ctm[1]) > Math.abs(ctm[0]))
		{
			w1 = -ctm[1];
			h1 = -ctm[2] + (int)(((long)ctm[0] * ctm[3]) / ctm[1]);
            x1 = ctm[3] * 100 / h1;
            y1 = -ctm[0] * 100 / ctm[1];
            rot = true;
		}
		else
		{
			w1 = ctm[0];
			h1 = -ctm[3] + (int)(((long)ctm[1] * ctm[2]) / ctm[0]);
            x1 = -ctm[2] * 100 / h1;
            y1 = ctm[1] * 100 / ctm[0];
			rot = false;
		}
		tx = (ctm[2] + ctm[4]) / 100.0f;
		ty = (ctm[3] + ctm[5]) / 100.0f;
		
		// scaled pixel size to device coords
		sx1 = (Math.abs(w1) + 100 - 1) / 100.0f;
		if (w1 < 0)
            rx1 = -1;
		else
            rx1 = 1;
		sy1 = (Math.abs(h1) + 100 - 1) / 100.0f;
		if (h1 < 0)
            ry1 = -1;
		else
            ry1 = 1;
		
		// compute tranformed device coords of each corner of the image
		ulx1 = 0.0f;
		uly1 = 0.0f;
		urx1 = rx1 * (sx1 - 1);
		ury1 = (y1 * urx1) / 100F;
		llx1 = (x1 * ry1 * (sy1 - 1)) / 100F;
		lly1 = ry1 * (sy1 - 1) + ((y1 * llx1) / 100F);
		lrx1 = rx1 * (sx1 - 1) + ((x1 * ry1 * (sy1 - 1)) / 100F);
		lry1 = ry1 * (sy1 - 1) + ((y1 * lrx1) / 100F);
		
		if (rot)
		{
			// Image is rotated by 270 degrees. Device coordinate system 
			// is inverted with respect to default coordinate space.
			// In terms of device coordinate system, image is rotated 90 degrees
			// and mirrored horizontally. Also x/y translation needs to be switched.
			ulx = tx + uly1;
			uly = ty - ulx1;
			urx = tx + ury1;
			ury = ty - urx1;
			llx = tx + lly1;
			lly = ty - llx1;
			lrx = tx + lry1;
			lry = ty - lrx1;
		}
		else
		{
			ulx = tx + ulx1;
			uly = ty + uly1;
			urx = tx + urx1;
			ury = ty + ury1;
			llx = tx + llx1;
			lly = ty + lly1;
			lrx = tx + lrx1;
			lry = ty + lry1;
		}

		// compute bbox in device coords
		if (ulx < urx)
		{
			if (ulx < llx)
				if (ulx < lrx)
                    bx0 = ulx;
			else
                bx0 = lrx;
			 else
				if (llx < lrx)
                    bx0 = llx;
			else
                bx0 = lrx;
		}
		else if (urx < llx)
		{
			if (urx < lrx)
                bx0 = urx;
			else
                bx0 = lrx;
		}
		else if (llx < lrx)
            bx0 = llx;
		else
            bx0 = lrx;
		
		if (ulx > urx)
			if (ulx > llx)
				if (ulx > lrx)
                    bx1 = ulx;
			else
                bx1 = lrx;
			 else
				if (llx > lrx)
                    bx1 = llx;
			else
                bx1 = lrx;
		else if (urx > llx)
		{
			if (urx > lrx)
                bx1 = urx;
			else
                bx1 = lrx;
		}
		else if (llx > lrx)
            bx1 = llx;
		else
            bx1 = lrx;
		
		if (uly < ury)
			if (uly < lly)
				if (uly < lry)
                    by0 = uly;
			else
                by0 = lry;
			 else
				if (lly < lry)
                    by0 = lly;
			else
                by0 = lry;
		else if (ury < lly)
		{
			if (ury < lry)
                by0 = ury;
			else
                by0 = lry;
		}
		else if (lly < lry)
            by0 = lly;
		else
            by0 = lry;
		
		if (uly > ury)
			if (uly > lly)
				if (uly > lry)
                    by1 = uly;
			else
                by1 = lry;
			 else
				if (lly > lry)
                    by1 = lly;
			else
                by1 = lry;
		else if (ury > lly)
		{
			if (ury > lry)
                by1 = ury;
			else
                by1 = lry;
		}
		else if (lly > lry)
            by1 = lly;
		else
            by1 = lry;
		
		// round the bbox inward to whole device pixels
		bx0 = (float)Math.ceil(bx0);
		by0 = (float)Math.ceil(by0);
		bx1 = (float)Math.floor(bx1);
		by1 = (float)Math.floor(by1);
		bw = bx1 - bx0 + 1;
		if(bw < 1) bw = 1;
		bh = by1 - by0 + 1;
		if(bh < 1) bh = 1;
		
		// zero height or width, don't draw anything
		if(sx1 <= 0 || sy1 <= 0)
			return(null);
		
		if(ctm[0] == 0 && ctm[3] == 0)
		{
			if(ctm[1] > 0 && ctm[2] > 0)
				rotationMirror = ImageObj.RM_ROT90;
			else if(ctm[1] < 0 && ctm[2] < 0)
				rotationMirror = ImageObj.RM_ROT270;
			else
				rotationMirror = ImageObj.RM_OTHER;
		}
		else if(ctm[1] == 0 && ctm[2] == 0)
		{
			if(ctm[0] > 0 && ctm[3] > 0)
				rotationMirror = ImageObj.RM_MIRVERT;
			else if(ctm[0] < 0 && ctm[3] < 0)
				rotationMirror = ImageObj.RM_MIRHOR;
			else
				rotationMirror = ImageObj.RM_OTHER;
		}
		else
			rotationMirror = ImageObj.RM_OTHER;
		
		imgInfo = new ImageInfo((int)bx0, (int)by0, (int)bw, (int)bh, ulx, uly, rotationMirror);
		return(imgInfo);
	}

	//----- path painting

	void eoFill(GfxState state, boolean bAntiAlias)
	{  
		int pathType = 5;
		float[] floatCTM = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path nativePath = gfxPath.getNativePath(floatCTM);

		if(nativePath != null)
		{
			nativePath.setFillType(Path.FillType.EVEN_ODD);
			XYRect bbox = gfxPath.getBBox(floatCTM, 0);
			XYRect clipBox = getClipBox(bbox);
			
			// don't add if clipped out
			if(clipBox == null || clipBox.width > 0 && clipBox.height > 0)
			{
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), 1,
											  nativePath, pathType, gfxPath.getNumSegments(), clipBox,
											  renderOutputState.getClipPathPaths(), renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				pathObj.setMiterLimit(state.getMiterLimit());
				if(!bAntiAlias)
					pathObj.setNoAntialiasMode(true);
				if(state.getFillColorSpace().isNonMarking())
					pathObj.setFlag(RenderObj.RO_NONMARKINGFILL);
				addLoadingObj(pathObj);
			}
		}
	}

	void fill(GfxState state, boolean bAntiAlias)
	{
		int pathType = 1;
		float[] floatCTM = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path nativePath = gfxPath.getNativePath(floatCTM);
		
		if(nativePath != null)
		{
			nativePath.setFillType(Path.FillType.WINDING);
			XYRect bbox = gfxPath.getBBox(floatCTM, 0);
			XYRect clipBox = getClipBox(bbox);

			// don't add if clipped out
			if(clipBox == null || clipBox.width > 0 && clipBox.height > 0)
			{
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), 1, nativePath,
											  pathType, gfxPath.getNumSegments(), clipBox,
											  renderOutputState.getClipPathPaths(), renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				pathObj.setMiterLimit(state.getMiterLimit());
				if(!bAntiAlias)
					pathObj.setNoAntialiasMode(true);
				if(state.getFillColorSpace().isNonMarking())
					pathObj.setFlag(RenderObj.RO_NONMARKINGFILL);
				addLoadingObj(pathObj);
			}
		}
	}

	void stroke(GfxState state)
	{
		stroke(state, state.getStrokeRGB());
	}

	void stroke(GfxState state, GfxRGB rgb)
	{
		int pathType = 2, i;
		float[] transLineDash;
		float[] floatCTM = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path nativePath = gfxPath.getNativePath(floatCTM);
		
		if(nativePath != null)
		{
			float lineWidth = state.getTransformedLineWidth();
			XYRect bbox = gfxPath.getBBox(floatCTM, lineWidth);
			XYRect clipBox = getClipBox();

			// don't add if clipped out
			if(clipBox == null || clipBox.width > 0 && clipBox.height > 0)
			{
				// round cap on a zero-length path
				if(state.getLineCap() == 1 &&
				   gfxPath.rectF.right == gfxPath.rectF.left &&
				   gfxPath.rectF.top == gfxPath.rectF.bottom)
				{
 					// draw a filled dot
					pathType = 1;
					nativePath.rewind();
					nativePath.addCircle(gfxPath.rectF.left, gfxPath.rectF.top, lineWidth/2, Path.Direction.CW);
					PathObj pathObj = new PathObj(bbox, makeColor(rgb), 0, nativePath, pathType, 1, clipBox,
												  renderOutputState.getClipPathPaths(), null);
					pathObj.setStrokeOpacity(state.getStrokeOpacity());
					pathObj.setBlendMode(state.getBlendMode());
					pathObj.setMiterLimit(state.getMiterLimit());
					if(state.getStrokeColorSpace().isNonMarking())
						pathObj.setFlag(RenderObj.RO_NONMARKINGSTROKE);
					
					addLoadingObj(pathObj);
				}
				else
				{
					PathObj pathObj = new PathObj(bbox, makeColor(rgb), lineWidth, nativePath, pathType,
												  gfxPath.getNumSegments(), clipBox,
												  renderOutputState.getClipPathPaths(), null);
					pathObj.setStrokeOpacity(state.getStrokeOpacity());
					pathObj.setBlendMode(state.getBlendMode());
					pathObj.setMiterLimit(state.getMiterLimit());
					
					if(state.getLineDash() != null)
					{
						float[] lineDash = state.getLineDash();
						transLineDash = new float[lineDash.length];
						for(i=0;i<lineDash.length;i++)
						{
							transLineDash[i] = (float)state.transformWidth(lineDash[i]);
						} 
						pathObj.setPathEffect(transLineDash,(float)state.transformWidth(state.getLineDashStart()));
					}
					if(state.getLineCap() != 0)
						pathObj.setLineCap(state.getLineCap());
					if(state.getLineJoin() != 0)
						pathObj.setLineJoin(state.getLineJoin());
					if(state.getStrokeColorSpace().isNonMarking())
						pathObj.setFlag(RenderObj.RO_NONMARKINGSTROKE);
					
					addLoadingObj(pathObj);
				}
			}
		}
	}

	void fillStroke(GfxState state, boolean bAntiAlias)
	{
		int pathType = 3, i;
		float[] transLineDash;
		float[] floatCTM = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path nativePath = gfxPath.getNativePath(floatCTM);
		
		if(nativePath != null)
		{
			nativePath.setFillType(Path.FillType.WINDING);
			float lineWidth = state.getTransformedLineWidth();
			XYRect bbox = gfxPath.getBBox(floatCTM, lineWidth);
			XYRect clipBox = getClipBox();

			// don't add if clipped out
			if(clipBox == null || clipBox.width > 0 && clipBox.height > 0)
			{
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), lineWidth,
											  nativePath, pathType, gfxPath.getNumSegments(), clipBox,
											  renderOutputState.getClipPathPaths(), renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setStrokeOpacity(state.getStrokeOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				pathObj.setMiterLimit(state.getMiterLimit());
				if(!bAntiAlias)
					pathObj.setNoAntialiasMode(true);

				if(state.getLineDash() != null)
				{
					float[] lineDash = state.getLineDash();
					transLineDash = new float[lineDash.length];
					for(i=0;i<lineDash.length;i++)
					{
						transLineDash[i] = (float)state.transformWidth(lineDash[i]);
					} 
					pathObj.setPathEffect(transLineDash,(float)state.transformWidth(state.getLineDashStart()));
				}
				if(state.getLineCap() != 0)
					pathObj.setLineCap(state.getLineCap());
				if(state.getLineJoin() != 0)
					pathObj.setLineJoin(state.getLineJoin());
				if(state.getFillColorSpace().isNonMarking())
					pathObj.setFlag(RenderObj.RO_NONMARKINGFILL);
				if(state.getStrokeColorSpace().isNonMarking())
					pathObj.setFlag(RenderObj.RO_NONMARKINGSTROKE);
				
				addLoadingObj(pathObj);
			}
		}
	}

	void eoFillStroke(GfxState state, boolean bAntiAlias)
	{
		int pathType = 7, i;
		float[] transLineDash;
		float[] floatCTM = state.getfloatCTM();
		GfxPath gfxPath = state.getPath();
		Path nativePath = gfxPath.getNativePath(floatCTM);
		
		if(nativePath != null)
		{
			nativePath.setFillType(Path.FillType.EVEN_ODD);
			float lineWidth = state.getTransformedLineWidth();
			XYRect bbox = gfxPath.getBBox(floatCTM, lineWidth);
			XYRect clipBox = getClipBox();

			// don't add if clipped out
			if(clipBox == null || clipBox.width > 0 && clipBox.height > 0)
			{
				PathObj pathObj = new PathObj(bbox, makeColor(state.getFillRGB()), lineWidth,
											  nativePath, pathType, gfxPath.getNumSegments(), clipBox,
											  renderOutputState.getClipPathPaths(), renderOutputState.softMaskObjs);
				pathObj.setFillOpacity(state.getFillOpacity());
				pathObj.setStrokeOpacity(state.getStrokeOpacity());
				pathObj.setBlendMode(state.getBlendMode());
				pathObj.setMiterLimit(state.getMiterLimit());
				if(!bAntiAlias)
					pathObj.setNoAntialiasMode(true);

				if(state.getLineDash() != null)
				{
					float[] lineDash = state.getLineDash();
					transLineDash = new float[lineDash.length];
					for(i=0;i<lineDash.length;i++)
					{
						transLineDash[i] = (float)state.transformWidth(lineDash[i]);
					} 
					pathObj.setPathEffect(transLineDash,(float)state.transformWidth(state.getLineDashStart()));
				}
				if(state.getLineCap() != 0)
					pathObj.setLineCap(state.getLineCap());
				if(state.getLineJoin() != 0)
					pathObj.setLineJoin(state.getLineJoin());
				
				addLoadingObj(pathObj);
			}
		}
	}

	//----- path clipping

	void clip(GfxState state)
	{
		GfxPath gfxPath = state.getPath();
		gfxPath.finalize(state.getfloatCTM());
		if(gfxPath.isRect())
		{
			renderOutputState.clipBox.intersect(gfxPath.getBBox(state.getfloatCTM(), 0));
		}
		else if(gfxPath.isClosed())
		{
			Path newClipPath = new Path(gfxPath.getPath());
			renderOutputState.addClipPath(newClipPath, (short)1);
		}
	}

	void eoClip(GfxState state)
	{
		GfxPath gfxPath = state.getPath();
		gfxPath.finalize(state.getfloatCTM());
		if(gfxPath.isRect())
		{
			renderOutputState.clipBox.intersect(gfxPath.getBBox(state.getfloatCTM(), 0));
		}
		else if(gfxPath.isClosed())
		{
			Path newClipPath = new Path(gfxPath.getPath());
			renderOutputState.addClipPath(newClipPath, (short)5);
		}
	}

	void clipToStrokePath(GfxState state)
	{
		GfxPath gfxPath = state.getPath();
		gfxPath.finalize(state.getfloatCTM());
		Path newClipPath = new Path(gfxPath.getPath());
		renderOutputState.addClipPath(newClipPath, (short)2);
	}

	//----- Text

	void beginString(GfxState state, String s)
	{
		curTextObj = null;
	}
	
	void endString(GfxState state)
	{
		if(curTextObj != null)
		{
			int ptX, ptY;
			float x, y;
			float[] mat = state.getfloatCTM();
			x = state.getCurX();
			y = state.getCurY();
			ptX = (int)(mat[0]*x + mat[2]*y + mat[4]);
			ptY = (int)(mat[1]*x + mat[3]*y + mat[5]);            
			curTextObj.finish(ptX,ptY);
			XYRect clipBox = getClipBox(curTextObj.userBBox);

			// check if entirely clipped out
			if(clipBox != null)
			{
				if(clipBox.width != 0 && clipBox.height != 0)
				{
					XYRect clipBox1 = getClipBox();
					curTextObj.setUserClipBox(clipBox1);
				}
				else
					removeLastTextObj();
			}
			Path[] textClipPaths = renderOutputState.getClipPathPaths();
			if(textClipPaths != null)
			{
				curTextObj.setUserClipPaths(textClipPaths);
			}
			curTextObj = null;
		}
	}

	void drawChar(GfxState state, float x, float y,
						  float dx, float dy,
						  float originX, float originY,
						  char glyph, int nBytes, char text)
	{
		int textRenderMode = state.getRender();
		x -= originX;
		y -= originY;
		float[] mat = state.getfloatCTM();
		int basePtX = (int)(mat[0] * x + mat[2] * y + mat[4]);
		int basePtY = (int)(mat[1] * x + mat[3] * y + mat[5]);
		int dirPtX = (int)(mat[0] * dx + mat[2] * dy);
		int dirPtY = (int)(mat[1] * dx + mat[3] * dy);

		if(curTextObj == null)
		{
			int color = makeColor(state.getFillRGB());
			GfxFont gfxFont = state.getFont();
			float fontSize = state.getFontSize();
			int transformedFontSize = state.getTransformedFontSize();
			if(transformedFontSize < 1)
				transformedFontSize = 1;
			int[] ftm = state.getFontTransMat();
			int fontA = 100 * ftm[0]/transformedFontSize;
			int fontB = 100 * ftm[1]/transformedFontSize;
			int fontC = -100 * ftm[2]/transformedFontSize;
			int fontD = -100 * ftm[3]/transformedFontSize;
			int rotation = getRotation(fontA, fontB, fontC, fontD);
			char direction = '\0';
			float temp;
			float ascentPtX = 0, ascentPtY = 0, descentPtX = 0, descentPtY = 0;
			
			if(dirPtX > 0)
			{
				if(dirPtY == 0)
					direction = '\0';
				else if(dirPtY > 0)
					direction = '\u013b';
				else
					direction = '-';
			}
			else if(dirPtX == 0)
			{
				if(dirPtY > 0)
					direction = 'Z';
				else if(dirPtY < 0)
					direction = '\u010e';
			}
			else
			{
				if(dirPtY == 0)
					direction = '\u00b4';
				else if(dirPtY > 0)
					direction = '\u00e1';
				else
					direction = '\u0087';
			}
			TextObj lastTextObj = getLastTextObj();

			// add to this TextObj
			if(lastTextObj != null &&
			   gfxFont.getID().equals(lastFontID) && // isSame Object?
			   transformedFontSize == lastTextObj.getFontSize() &&
			   rotation == lastTextObj.fontObj.rotation &&
			   direction == lastTextObj.direction &&
			   fontA == lastFontA && fontB == lastFontB &&
			   fontC == lastFontC && fontD == lastFontD &&
			   textRenderMode == lastTextRenderMode &&
			   color == lastTextObj.getColor() && lastTextObj.getUserClipBox() == null &&
			   lastTextObj.getUserClipPaths() == null)
			{
				if(direction >= 'Z' && direction <= '\u010e')
				{
					if(direction == 'Z')
					{
						if (basePtY > lastTextPosition && basePtX == lastTextBaseline &&
							(renderOutputState.clipBox == null || renderOutputState.clipBox.contains(lastTextObj.userBBox)))
						{
							curTextObj = lastTextObj;
							lastTextPosition = basePtY;
						}
					}
					else if(direction == '\u010e')
					{
						if (basePtY < lastTextPosition && basePtX == lastTextBaseline &&
							(renderOutputState.clipBox == null || renderOutputState.clipBox.contains(lastTextObj.userBBox)))
						{
							curTextObj = lastTextObj;
							lastTextPosition = basePtY;
						}
					}
					else if (basePtX < lastTextPosition && basePtY == lastTextBaseline &&
							 (renderOutputState.clipBox == null || renderOutputState.clipBox.contains(lastTextObj.userBBox)))
					{
						curTextObj = lastTextObj;
						lastTextPosition = basePtX;
					}
				}
				else if (basePtX > lastTextPosition && basePtY == lastTextBaseline &&
						 (renderOutputState.clipBox == null || renderOutputState.clipBox.contains(lastTextObj.userBBox)))
				{
					curTextObj = lastTextObj;
					lastTextPosition = basePtX;
				}
			}
			else if(direction == 'Z' && lastTextObj != null &&
					lastTextObj.wMode == '\u0001' && text == '\u00a0')
			{
				// ignore non-breaking spaces in vertical text
				return;
			}
			
			// make a new TextObj
			if(curTextObj == null)
			{
				int fontAscent = (int)Math.max(gfxFont.getAscent(), gfxFont.fontBBox[3]);
				int fontDescent = (int)Math.min(gfxFont.getDescent(), gfxFont.fontBBox[1]);
				if(fontAscent < 500 && gfxFont.glyphBoxHeight < 500 &&
				   gfxFont.glyphBoxHeight > 100)
				{
					// these are odd type 3 fonts that often calculate the wrong
					// ascent and descent unless you expand out the size based on the
					// bounding box around the Roman alphabet (a-z, A-Z)
					fontAscent = (int)(fontAscent*1000/gfxFont.glyphBoxHeight);
					fontDescent = (int)(fontDescent*1000/gfxFont.glyphBoxHeight);
				}
				float[] textMat = state.getTextMat();

				temp = (fontAscent * fontSize)/1000.0F;
				ascentPtX = (textMat[2] * temp);
				ascentPtY = (textMat[3] * temp);
				
				temp = (fontDescent * fontSize)/1000.0F;
				descentPtX = (textMat[2] * temp);
				descentPtY = (textMat[3] * temp);
				
				int aPtX = (int)(mat[0]*(x + ascentPtX) + mat[2]*(y + ascentPtY) + mat[4]);
				int aPtY = (int)(mat[1]*(x + ascentPtX) + mat[3]*(y + ascentPtY) + mat[5]);
				int bPtX = (int)(mat[0]*(x + descentPtX) + mat[2]*(y + descentPtY) + mat[4]);
				int bPtY = (int)(mat[1]*(x + descentPtX) + mat[3]*(y + descentPtY) + mat[5]);

				XYRect bbox = new XYRect(Math.min(aPtX,bPtX), Math.min(aPtY,bPtY),
										  Math.abs(aPtX-bPtX), Math.abs(aPtY-bPtY));
				
				// make the TextObject
				if(textRenderMode == 0)
				{
					curTextObj = new TextObj(bbox, color, true, false, 0, 0, transformedFontSize, 
											 fontA, fontB, fontC, fontD, rotation, direction, gfxFont, pdfRender);
					if(state.getFillColorSpace().isNonMarking())
						curTextObj.setFlag(RenderObj.RO_NONMARKINGFILL);
					if(state.getFillOpacity() < 1.0)
						curTextObj.setFillOpacity(state.getFillOpacity());
					if(state.getStrokeOpacity() < 1.0)
						curTextObj.setStrokeOpacity(state.getStrokeOpacity());
				}
				else
				{
					int mode = textRenderMode & 3;
					boolean bFilled = (mode == 0 || mode == 2);
					boolean stroked = (mode == 1 || mode == 2);
					int fillColor = color;
					int strokeColor = makeColor(state.getStrokeRGB());
					if((textRenderMode & 4) != 0)
					{
						bFilled = true;
						fillColor = strokeColor = 0x7f7f7f;
					}
					
					curTextObj = new TextObj(bbox, fillColor, bFilled, stroked, strokeColor,
											 state.getTransformedLineWidth(), transformedFontSize,
											 fontA, fontB, fontC, fontD, rotation, direction, gfxFont, pdfRender);
					
					// Stencil Text
					if((textRenderMode & 4) != 0)
						curTextObj.setFlag(RenderObj.RO_CLIPSIMAGE);
					if(state.getFillColorSpace().isNonMarking())
						curTextObj.setFlag(RenderObj.RO_NONMARKINGFILL);
					if(state.getStrokeColorSpace().isNonMarking())
						curTextObj.setFlag(RenderObj.RO_NONMARKINGSTROKE);
					if(state.getFillOpacity() < 1.0)
						curTextObj.setFillOpacity(state.getFillOpacity());
					if(state.getStrokeOpacity() < 1.0)
						curTextObj.setStrokeOpacity(state.getStrokeOpacity());
				}
				addLoadingObj(curTextObj);
				lastFontID = gfxFont.getID();
				lastFontA = fontA;
				lastFontB = fontB;
				lastFontC = fontC;
				lastFontD = fontD;
				lastTextRenderMode = textRenderMode;
				if(rotation == 0 || rotation == 180)
				{
					lastTextBaseline = basePtY;
					lastTextPosition = basePtX;
				}
				else
				{
					lastTextBaseline = basePtX;
					lastTextPosition = basePtY;
				}
			}
		}
		curTextObj.addChar(text, glyph, basePtX, basePtY);
	}
	
	void drawCharType3(GfxState state, float x, float y,
							   float dx, float dy,
							   float originX, float originY,
							   char glyph, int nBytes, char text,
							   float[] transform)
	{
		GfxFont gfxFont;
		int transformedFontSize, color, rotation, fontA, fontB, fontC, fontD;
		float size;
		char direction;

		// don't display invisible text
		if(state.getRender() == 3)
			return;
		
		IPoint basePt = state.transform(x, y);
		IPoint dirPt = state.transformDelta(dx, dy);

		if(curTextObj == null)
		{
			if((state.getRender() & 3) == 1)
				color = makeColor(state.getStrokeRGB());
			else
				color = makeColor(state.getFillRGB());
			gfxFont = state.getFont();
			size = gfxFont.fontBBox[3] - gfxFont.fontBBox[1];
			if(Math.abs(transform[3]) > Math.abs(transform[2]))
			{
				transformedFontSize = Math.max((int)(Math.abs(transform[3] * size) + 0.5), 1);
				fontA = (int)(100 * transform[0] / Math.abs(transform[3]));
				fontB = (int)(100 * transform[1] / Math.abs(transform[3]));
				fontC = (int)(100 * transform[2] / transform[3]);
				if(transform[3] < 0)
					fontD = 100;
				else
					fontD = -100;
			}
			else
			{
				transformedFontSize = Math.max((int)(Math.abs(transform[2] * size) + 0.5), 1);
				fontA = (int)(100 * transform[0] / Math.abs(transform[2]));
				fontB = (int)(100 * transform[1] / Math.abs(transform[2]));
				if(transform[2] < 0)
					fontC = 100;
				else
					fontC = -100;
				fontD = (int)(100 * transform[3] / transform[2]);
			}
			rotation = getRotation(fontA, fontB, fontC, fontD);
			direction = '\0';

			if(dirPt.x > 0)
			{
				if(dirPt.y == 0)
					direction = '\0';
				else if(dirPt.y > 0)
					direction = '\u013b';
				else
					direction = '-';
			}
			else if(dirPt.x == 0)
			{
				if(dirPt.y > 0)
					direction = 'Z';
				else if(dirPt.y < 0)
					direction = '\u010e';
			}
			else
			{
				if(dirPt.y == 0)
					direction = '\u00b4';
				else if(dirPt.y > 0)
					direction = '\u00e1';
				else
					direction = '\u0087';
			}
			TextObj lastTextObj = getLastTextObj();
			if(lastTextObj != null &&
			   gfxFont.getID().equals(lastFontID) && // isSame Object?
			   transformedFontSize == lastTextObj.getFontSize() &&
			   rotation == lastTextObj.fontObj.rotation &&
			   direction == lastTextObj.direction &&
			   fontA == lastFontA && fontB == lastFontB &&
			   fontC == lastFontC && fontD == lastFontD &&
			   color == lastTextObj.getColor() && lastTextObj.getUserClipBox() == null &&
			   lastTextObj.getUserClipPaths() == null && basePt.x > lastTextPosition &&
			   basePt.y == lastTextBaseline)
			{
				curTextObj = lastTextObj;
				lastTextPosition = basePt.x;
			}
			
			if (curTextObj == null)
			{
				// make a new TextObj; the bbox is twice the transformed font size
				// wide and tall, centered on the point the glyph is drawn from
				XYRect bbox = new XYRect(basePt.x - transformedFontSize, basePt.y - transformedFontSize,
										  transformedFontSize * 2, transformedFontSize * 2);
				curTextObj = new TextObj(bbox, color, true, false, 0, 0, transformedFontSize, 
										 fontA, fontB, fontC, fontD, rotation, direction, gfxFont, pdfRender);
				addLoadingObj(curTextObj);
				lastFontID = gfxFont.getID();
				lastFontA = fontA;
				lastFontB = fontB;
				lastFontC = fontC;
				lastFontD = fontD;
				lastTextBaseline = basePt.y;
				lastTextPosition = basePt.x;
			}
		}
		curTextObj.addChar(text, glyph, basePt.x, basePt.y);
	}

	void drawCharFast(GfxState state, float x, float y, float dx, char text, char glyph)
	{
		drawChar(state, x, y, dx, 0, 0, 0, glyph, 1, text);
	}

	void drawStringFast(GfxState state, char[] text, char[] glyphs, float[] xPts, float yPt, int numChars)
	{
		GfxFont gfxFont;
		int transformedFontSize, color, rotation, fontA, fontB, fontC, fontD;

		IPoint basePt = state.transform(xPts[0], yPt);

		// starting a new TextObj
		if((state.getRender() & 3) == 1)
			color = makeColor(state.getStrokeRGB());
		else
			color = makeColor(state.getFillRGB());
		gfxFont = state.getFont();
		float fontSize = state.getFontSize();
		transformedFontSize = state.getTransformedFontSize();
		if(transformedFontSize < 1)
			transformedFontSize = 1;
		int[] ftm = state.getFontTransMat();
		fontA = 100 * ftm[0]/transformedFontSize;
		fontB = 100 * ftm[1]/transformedFontSize;
		fontC = -100 * ftm[2]/transformedFontSize;
		fontD = -100 * ftm[3]/transformedFontSize;
		rotation = getRotation(fontA, fontB, fontC, fontD);
		float fontAscent = gfxFont.getAscent();
		float fontDescent = gfxFont.getDescent();
		
		if(fontAscent < 500 && gfxFont.glyphBoxHeight < 500 &&
		   gfxFont.glyphBoxHeight > 100)
		{
			// these are odd type 3 fonts that often calculate the wrong
			// ascent and descent unless you expand out the size based on the
			// bounding box around the Roman alphabet (a-z, A-Z)
			fontAscent = (fontAscent*1000)/gfxFont.glyphBoxHeight;
			fontDescent = (fontDescent*1000)/gfxFont.glyphBoxHeight;
		}
		
		float ascent = state.textTransformDeltaY((fontAscent * fontSize)/1000.0F);
		float descent = state.textTransformDeltaY((fontDescent * fontSize)/1000.0F);

		IPoint topLeftPt;
		IPoint btmRightPt;
		if(rotation == 0)
		{
			topLeftPt = state.transform(xPts[0], yPt + ascent);
			btmRightPt = state.transform(xPts[numChars], yPt + descent);
		}
		else
		{
			topLeftPt = state.transform(xPts[numChars], yPt + descent);
			btmRightPt = state.transform(xPts[0], yPt + ascent);
		}
		
		if(topLeftPt.x >= btmRightPt.x)
		{
			float min = xPts[0];
			float max = xPts[0];
			int i;
			for(i=1;i<=numChars;i++)
			{
				if(xPts[i] < min)
					min = xPts[i];
				 if(xPts[i] > max)
					max = xPts[i];
			}
			IPoint tempPoint = state.transform(min, yPt);
			topLeftPt.x = tempPoint.x;

			tempPoint = state.transform(max + transformedFontSize, yPt);
			btmRightPt.x = tempPoint.x;
		}
		XYRect bbox = new XYRect(topLeftPt.x, topLeftPt.y,
								  btmRightPt.x - topLeftPt.x + 1, btmRightPt.y - topLeftPt.y + 1);
		
		// make the TextObject
		char direction = '\0';
		curTextObj = new TextObj(bbox, color, true, false, 0, 0, transformedFontSize, 
								 fontA, fontB, fontC, fontD, rotation, direction, gfxFont, pdfRender);
		addLoadingObj(curTextObj);
		
		int[] xyDevPts = new int[numChars * 2];
		int i, index;
		int y = state.transformYLocRot0(yPt);
		index = 0;
		for(i=0;i<numChars;i++)
		{
			xyDevPts[index++] = state.transformXLocRot0(xPts[i]);
			xyDevPts[index++] = y;
		}
		
		curTextObj.addStringFast(text, glyphs, xyDevPts, numChars);
		lastFontID = gfxFont.getID();
		lastFontA = fontA;
		lastFontB = fontB;
		lastFontC = fontC;
		lastFontD = fontD;
		lastTextBaseline = basePt.y;
		lastTextPosition = btmRightPt.x;
	}
		
	int getRotation(int fontA, int fontB, int fontC, int fontD)
	{
		int rotation = -1;
		
		if(fontB == 0 && fontC == 0)
		{
			if(fontA > 0 && fontD > 0)
				rotation = 0;
			else if(fontA < 0 && fontD < 0)
				rotation = 180;
		}
		else if(fontA == 0 && fontD == 0)
		{
			if(fontB > 0 && fontC < 0)
				rotation = 90;
			else if(fontB < 0 && fontC > 0)
				rotation = 270;
		}
		if(rotation == -1)
			rotation = 45;  // other rotation
		return rotation;
	}

	//----- special access
	
	// return RGB color
	int makeColor(GfxRGB rgb)
	{
		int red = GfxColor.colToByte(rgb.r) & 0xff;
		int green = GfxColor.colToByte(rgb.g) & 0xff;
		int blue = GfxColor.colToByte(rgb.b) & 0xff;

		return((red << 16) + (green << 8) + blue);
	}

	XYRect getClipBox()
	{
		XYRect clipBox = null;
		// copy the renderOutputState clip box (if not null)
		if(renderOutputState.clipBox != null)
		{
			clipBox = new XYRect(renderOutputState.clipBox);
		}
		return(clipBox);
	}

	// Return the object box intersected with renderOutputState.clipBox when the
	// clip box does not fully contain it, otherwise return null.
	// Note, don't support rotated clip paths (only support rotated bbox clips)
	XYRect getClipBox(XYRect objectBox)
	{
		XYRect clipBox = null;
		if(renderOutputState.clipBox != null)
		{
			if(!renderOutputState.clipBox.contains(objectBox))
			{
				clipBox = new XYRect(objectBox);
				clipBox.intersect(renderOutputState.clipBox);
			}
		}
		return(clipBox);
	}
	
	void setClipBox(XYRect clipBox)
	{
		renderOutputState.clipBox = clipBox;
	}
	
	Path[] getClipPaths()
	{
		return(renderOutputState.clipPaths);
	}
	
	void setClipPaths(Path[] clipPaths)
	{
		renderOutputState.clipPaths = clipPaths;
	}

	// Start a transparency group

	void beginTransparencyGroup(GfxState state, float[] bbox,
										GfxColorSpace blendingColorSpace,
										boolean isolated, boolean knockout,
										boolean forSoftMask)
	{
		RenderTransparencyGroup transparencyGroup = new RenderTransparencyGroup();
		transparencyGroup.originalObjs = getLoadingObjs();
		transparencyGroup.objs = new Vector<RenderObj>(5);
		setLoadingObjs(transparencyGroup.objs);
		transparencyGroup.next = transparencyGroupStack;
		transparencyGroupStack = transparencyGroup;
		transparencyGroup.inTransparency = true;
		
		XYRect clipBox = getClipBox();
		if(!forSoftMask)
		{
			transparencyGroup.groupObj = new GroupObj(clipBox, 0, isolated, knockout,
													  clipBox, renderOutputState.getClipPathPaths(),
													  null);
		}
	}

	// End a transparency group

	void endTransparencyGroup(GfxState state)
	{
		finalizeLoadingObjs();
		setLoadingObjs(transparencyGroupStack.originalObjs);
		transparencyGroupStack.inTransparency = false;
	}

	// Paint a transparency group.

	void paintTransparencyGroup(GfxState state, float[] bbox)
	{
		RenderTransparencyGroup transparencyGroup = transparencyGroupStack;
		if(transparencyGroup.objs.size() > 0)
		{
			GroupObj go = transparencyGroup.groupObj;
			go.setSoftMaskObjs(renderOutputState.softMaskObjs);
			go.setFillOpacity(state.getFillOpacity());
			go.setStrokeOpacity(state.getStrokeOpacity());
			go.setBlendMode(state.getBlendMode());
			if(go.hasTransparency() &&
			   go.getGroupNum() != 0 &&
			   PdfAnnotList.isEnabled())
			{
				go.setBlendMode(0);
			}
			
			go.setObjs(transparencyGroup.objs);
			addLoadingObj(go);
		}
		transparencyGroupStack = transparencyGroupStack.next;
	}
	
	// Set the soft mask to <groupObjs>.
	void setSoftMask(GfxState state, float[] bbox, boolean alpha,
							 Function transferFunc, GfxColor backdropColor)
	{
		if(transparencyGroupStack.objs.size() > 0)
		{
			renderOutputState.softMaskObjs = transparencyGroupStack.objs;
		}
		transparencyGroupStack = transparencyGroupStack.next;
	}
	
	// Clear the soft mask.

	void clearSoftMask(GfxState state)
	{
		renderOutputState.softMaskObjs = null;
	}


  //----- state saving/restoring

  //
  // Save state - make copies of clipBox and clipPaths, set the
  // next pointer and set renderOutputState to the copy.
  //
  void saveState(GfxState state)
  {
     RenderOutputState newRenderOutputState = new RenderOutputState();
    
     newRenderOutputState.clipBox = new XYRect( renderOutputState.clipBox);
     newRenderOutputState.clipPaths = renderOutputState.clipPaths;
     newRenderOutputState.softMaskObjs = renderOutputState.softMaskObjs;
     newRenderOutputState.fastTextFlags = renderOutputState.fastTextFlags;

     newRenderOutputState.next = renderOutputState;
     renderOutputState = newRenderOutputState;
  }

  //
  // Restore state - restore to renderOutputState.next and set variables to
  // null for garbage collection.
  //
  void restoreState(GfxState state)
  {
     RenderOutputState tempRenderOutputState = renderOutputState;
     renderOutputState = renderOutputState.next;
     tempRenderOutputState.next = null;
     tempRenderOutputState.clipBox = null;
     tempRenderOutputState.clipPaths = null;
     tempRenderOutputState.softMaskObjs = null;
  }

  //----- update text state

  // Text can take the fast path only when none of the fastText flags is set:
  //   CTM not needing rotation
  //   Font not needing mapping
  //   Char spacing being 0
  //   Word spacing being 0
  //   Horizontal scaling being 100%
  //   Render being 0
  //   Text matrix not needing rotation
  //   Rise being 0
  //   Fill and stroke color spaces being marking
  // 
  boolean fastText()
  {
     return((renderOutputState.fastTextFlags == 0));
  }

  //
  // The following routines set or clear the fastText flags for each
  // state change.
  //

  //
  // Set the FASTTEXT_CTM_FLAG if a skew rotation or page rotation occurs.
  //
  void updateCTM(GfxState state, float m11, float m12, float m21, float m22, float m31, float m32)
  {
        // if no skew rotation or page rotation, clear the FASTTEXT_CTM flag
        int[] ctm = state.getCTM();
        if(ctm[1] == 0 && ctm[2] == 0 && state.getRotate() == 0)
           renderOutputState.fastTextFlags &= ~FASTTEXT_CTM_FLAG;
        else
          renderOutputState.fastTextFlags |= FASTTEXT_CTM_FLAG;
  }

  //
  // Set the FASTTEXT_NONMARKINGFILL_FLAG if the fill color space is non-marking.
  //
  void updateFillColorSpace(GfxState state)
  {
     if(state.getFillColorSpace().isNonMarking())
        renderOutputState.fastTextFlags |= FASTTEXT_NONMARKINGFILL_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_NONMARKINGFILL_FLAG;
  }

  //
  // Set the FASTTEXT_NONMARKINGSTROKE_FLAG if the stroke color space is non-marking.
  //
   void updateStrokeColorSpace(GfxState state)
   {
     if(state.getStrokeColorSpace().isNonMarking())
        renderOutputState.fastTextFlags |= FASTTEXT_NONMARKINGSTROKE_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_NONMARKINGSTROKE_FLAG;
   }

  //
  // Set the FASTTEXT_FONT_FLAG unless the font is an 8-bit font whose
  // font source is not 3.
  //
  void updateFont(GfxState state)
  {
     GfxFont font = state.getFont();
     if(!(font instanceof Gfx8BitFont) || font.fontSrc == GfxFont.FONTSRC_TYPE3)
     {
        renderOutputState.fastTextFlags |= FASTTEXT_FONT_FLAG;
     }
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_FONT_FLAG;
  }

  //
  // Set the FASTTEXT_TEXTMAT_FLAG if the textMat needs rotation.
  //
  void updateTextMat(GfxState state)
  {
     float[] tm = state.getTextMat();
     if(tm[1] != 0 || tm[2] != 0 || tm[0] < 0 || tm[3] < 0)
        renderOutputState.fastTextFlags |= FASTTEXT_TEXTMAT_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_TEXTMAT_FLAG;
  }

  //
  // Set the FASTTEXT_CHARSPACE_FLAG if the char space is anything but 0.
  //
  void updateCharSpace(GfxState state)
  {
     if(state.getCharSpace() != 0)
        renderOutputState.fastTextFlags |= FASTTEXT_CHARSPACE_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_CHARSPACE_FLAG;
  }

  //
  // Set the FASTTEXT_RENDER_FLAG if the render field is anything but 0.
  //
  void updateRender(GfxState state)
  {
     if(state.getRender() != 0)
        renderOutputState.fastTextFlags |= FASTTEXT_RENDER_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_RENDER_FLAG;
  }

  //
  // Set the FASTTEXT_RISE_FLAG if the rise field is anything but 0.
  //  
  void updateRise(GfxState state)
  {
     if(state.getRise() != 0)
        renderOutputState.fastTextFlags |= FASTTEXT_RISE_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_RISE_FLAG;
  }

  //
  // Set the FASTTEXT_WORDSPACE_FLAG if the word space is anything but 0.
  //
  void updateWordSpace(GfxState state)
  {
     if(state.getWordSpace() != 0)
        renderOutputState.fastTextFlags |= FASTTEXT_WORDSPACE_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_WORDSPACE_FLAG;
  }

  //
  // Set the FASTTEXT_HORIZSCALING_FLAG if the horiz scaling (Tz) is anything but 100%.
  //
  void updateHorizScaling(GfxState state)
  {
     if(state.getHorizScaling() != 1)
        renderOutputState.fastTextFlags |= FASTTEXT_HORIZSCALING_FLAG;
     else
        renderOutputState.fastTextFlags &= ~FASTTEXT_HORIZSCALING_FLAG;
  }

        void beginRenderGroup(int type, int num)
	{
		if(PdfAnnotList.isEnabled())
		{
			// finalize any pending lastTextObj
			finalizeLoadingObjs();
			
			groupType = type;
			groupNum = num;
		}
	}

        void endRenderGroup()
	{
		if(PdfAnnotList.isEnabled())
		{
			// finalize any pending lastTextObj
			finalizeLoadingObjs();
			
			groupType = GROUP_NONE;
		}
	}
	
	public Vector<RenderObj> getLoadingObjs()
	{
		return loadingObjs;
	}
	
	public void setLoadingObjs(Vector<RenderObj> objs)
	{
		lastTextObj = null;
		smallImageObjs = null;
		this.loadingObjs = objs;
	}

	public void addLoadingObj(RenderObj obj)
	{
		Vector<RenderObj> objsList = loadingObjs;
		if(groupType == GROUP_ANNOTATION && PdfAnnotList.isEnabled())
		{
			obj.setGroupNum(groupNum);
			
			// if inside a transparency group, don't add it to the annotation objects
			// since the entire group is added when it is painted
			if(transparencyGroupStack == null || !transparencyGroupStack.inTransparency)
				objsList = annotationObjs;
		}
		
		if(lastTextObj != null)
			objsList.addElement(lastTextObj);
		if(smallImageObjs != null)
			addSmallImages();

		if(obj instanceof TextObj)
		{
			lastTextObj = (TextObj)obj;
		}
		else
		{
			lastTextObj = null;
			objsList.addElement(obj);
		}
	}
	
	private TextObj getLastTextObj()
	{
		return(lastTextObj);
	}

	private void removeLastTextObj()
	{
		lastTextObj = null;
	}
	
	void finalizeLoadingObjs()
	{
		if(lastTextObj != null)
		{
			boolean inTransparency = transparencyGroupStack != null &&
									 transparencyGroupStack.inTransparency;
			if(groupType == GROUP_ANNOTATION &&
			   !inTransparency &&
			   PdfAnnotList.isEnabled())
				annotationObjs.addElement(lastTextObj);
			else
				loadingObjs.addElement(lastTextObj);
			lastTextObj = null;
		}
		// check for reading a lot of very small images every scanline and
		// combining them to one large image
		if(smallImageObjs != null)
			addSmallImages();
	}
	
        void addSmallImages()
	{
		// combine small images into one larger scalable bitmap
		int i;
		ImageObj imgObj;
		int numImages = smallImageObjs.size();
		int firstImage;
		int lastImage = 0;

		for(firstImage = 0;firstImage < numImages;firstImage = lastImage+1)
		{
			try
			{
				lastImage = firstImage;
				
				imgObj = smallImageObjs.get(firstImage);
				ImageObj prevImgObj = imgObj;
				XYRect clipBox = imgObj.userClipBox;
				Path[] clipPaths = imgObj.getUserClipPaths();
				float xScale = (float)imgObj.encImgObj.getWidth()/imgObj.userBBox.width;
				
				boolean bSame = true;
				XYRect userBBox = new XYRect(imgObj.userBBox);
				ImageObj imgObj1;
				// get the last image to combine into one larger image (that has the
				// same clipping)
				int direction = 0;
				while(bSame &&	lastImage < numImages-1)
				{
					imgObj1 = smallImageObjs.get(lastImage+1);
					int newDirection;
					if(imgObj1.userBBox.y > prevImgObj.userBBox.y)
						newDirection = 1;
					else if(imgObj1.userBBox.y < prevImgObj.userBBox.y)
						newDirection = -1;
					else
						newDirection = 0;
					
					if(clipBox != imgObj1.userClipBox ||
					   clipPaths != imgObj1.getUserClipPaths())
					{
						bSame = false;
					}
					else if(imgObj1.userBBox.y > prevImgObj.userBBox.y + userBBox.height)
					{
						bSame = false;
					}
					else if(imgObj1.userBBox.y+imgObj1.userBBox.height < prevImgObj.userBBox.y)
					{
						bSame = false;
					}
					else if (newDirection != direction &&
							 direction != 0 &&
							 newDirection != 0)
					{
						bSame = false;
					}
					if(bSame)
					{
						xScale = Math.min(xScale, (float)imgObj1.encImgObj.getWidth()/imgObj1.userBBox.width);
						userBBox.union(imgObj1.userBBox);
						lastImage++;
						prevImgObj = imgObj1;

						if(newDirection != 0)
							direction = newDirection;
					}
				}
				
				// combine the images
				if(lastImage != firstImage)
				{
					int imgBitmapHeight;
					int[] yLocs;
					// find start height and store the heights in relative position
					yLocs = new int[lastImage-firstImage+1];
					imgBitmapHeight = 1;
					prevImgObj = smallImageObjs.get(firstImage);
					for(i=firstImage+1;i<=lastImage;i++)
					{
						imgObj1 = smallImageObjs.get(i);
						if(direction >= 0)
						{
							if(imgObj1.userBBox.y > prevImgObj.userBBox.y)
								imgBitmapHeight++;
							yLocs[i-firstImage] = imgBitmapHeight-1;
						}
						else
						{
							if(imgObj1.userBBox.y < prevImgObj.userBBox.y)
								imgBitmapHeight++;
							yLocs[i-firstImage] = imgBitmapHeight-1;
						}
						prevImgObj = imgObj1;
					}
					if(direction == -1)
					{
						for(i=firstImage;i<=lastImage;i++)
							yLocs[i-firstImage] = imgBitmapHeight-yLocs[i-firstImage]-1;
					}
					
					int imgBitmapWidth = (int)(userBBox.width*xScale + 0.5);
					int[] buf = new int[imgBitmapWidth];
					Bitmap imgBitmap = Bitmap.createBitmap(imgBitmapWidth, imgBitmapHeight,
														   Bitmap.Config.ARGB_8888);
					imgBitmap.eraseColor(0);
					
					// draw the images into the larger bitmap one at a time
					for(i=firstImage;i<=lastImage;i++)
					{
						imgObj1 = smallImageObjs.get(i);
						EncImageObj encImgObj = imgObj1.encImgObj;
						if(encImgObj != null && encImgObj.getEncodedImage() == null)
						{
							EncodedImage encImg = encImgObj.makeEncodedImage(pdfObserver, imgObj1.userBBox.width, imgObj1.userBBox.height, 1, 1, 0, 0);
							encImgObj.setEncodedImage(encImg);
							Bitmap smallBitmap = encImgObj.getBitmap();
							if(smallBitmap != null)
							{
								int w = encImgObj.getWidth();
								int x = (int)((imgObj1.userBBox.x-userBBox.x)*xScale + 0.5);
								int y = yLocs[i-firstImage];
								int w2 = (int)(imgObj1.userBBox.width*xScale + 0.5);
								if(w2 < 1)
									w2 = 1;
								if(w == w2)
								{
									if(x+w > imgBitmapWidth)
										w = imgBitmapWidth - x;
									smallBitmap.getPixels(buf, 0, w, 0, 0, w, 1);
								}
								else
								{
									w = w2;
									if(x+w > imgBitmapWidth)
										w = imgBitmapWidth - x;
									Bitmap tempBitmap = Bitmap.createScaledBitmap(smallBitmap, w, 1, false);
									tempBitmap.getPixels(buf, 0, w, 0, 0, w, 1);
								}								
								imgBitmap.setPixels(buf, 0, imgBitmapWidth, x, y, w, 1);
							}
						}
					}
					EncodedImage encImg = new EncodedImage(imgBitmap, Bitmap.CompressFormat.PNG, 100,
														   imgBitmap.getWidth(), imgBitmap.getHeight(), 1, 1, true); 
					
					// Make larger EncImgObj to go into bigger ImgObj
					GfxColorSpace colorSpace = new GfxDeviceRGBColorSpace();
					int[] transform = new int[6];
					transform[0] = userBBox.width;
					transform[3] = userBBox.height;
					transform[4] = userBBox.x;
					transform[5] = userBBox.y;
					
					GfxImageColorMap colorMap = new GfxImageColorMap(8, null, colorSpace);
					EncImageObj encImgObj1 = new EncImageObj(null, userBBox.width, userBBox.height, colorMap, null, false,
															 false, 0, null, 0, 0);
					encImgObj1.setEncodedImage(encImg);
					// Make the larger ImgObj 
					ImageObj newImgObj = new ImageObj(userBBox, userBBox.x, userBBox.y, encImgObj1,
													  transform, clipBox, clipPaths, null); 
					if(pdfRender != null)
						pdfRender.addToCache(newImgObj, pdfObserver);
					loadingObjs.addElement(newImgObj);

					// Clear up small EncImgObj
					for(i=firstImage;i<=lastImage;i++)
					{
						imgObj1 = smallImageObjs.get(i);
						EncImageObj encImgObj = imgObj1.encImgObj;
						if(encImgObj != null)
						{
							encImgObj.clearEncodedImage();
							imgObj1.encImgObj = null;
						}
					}
				}
				else
				{
					imgObj1 = smallImageObjs.get(firstImage);
					if(pdfRender != null)
						pdfRender.addToCache(imgObj1, pdfObserver);
					loadingObjs.addElement(imgObj1);
				}
			}
			catch(Exception e)
			{
				// add the remaining images without combining them
				for(i=firstImage;i<numImages;i++)
				{
					imgObj = smallImageObjs.get(i);
					if(pdfRender != null)
						pdfRender.addToCache(imgObj, pdfObserver);
					loadingObjs.addElement(imgObj);
				}
				smallImageObjs = null;
				break;
			}
		}
		smallImageObjs = null;
	}
	
	private static class ImageInfo
	{
		ImageInfo(int x, int y, int w, int h, float ulx, float uly, int rotationMirror)
		{
			this.bbox = new XYRect(x, y, w, h);
			this.ulx = ulx;
			this.uly = uly;
			this.rotationMirror = rotationMirror;
		}
		
		public XYRect bbox;
		public float ulx, uly;
		public int rotationMirror;
	}
	
	private static class RenderOutputState
    {
     RenderOutputState() 
	{
		fastTextFlags = 0;
    }

	void addClipPath(Path clipPath, short style)
	{
        	if((style & 1) != 0)
		{
				if((style & 4) != 0)
					clipPath.setFillType(Path.FillType.EVEN_ODD);
				else
					clipPath.setFillType(Path.FillType.WINDING);
		}
		if(clipPaths != null)
		{
			int pathCount;
			Path[] oldClipPaths = clipPaths;
			int numPaths = clipPaths.length+1;
			clipPaths = new Path[numPaths];
			for(pathCount=0;pathCount<numPaths-1;pathCount++)
				clipPaths[pathCount] = oldClipPaths[pathCount];
			clipPaths[numPaths-1] = clipPath;
		}
		else
		{
			clipPaths = new Path[1];
			clipPaths[0] = clipPath;
		}
	}
	
	Path[] getClipPathPaths()
	{
		return(clipPaths);
	}
	
      private XYRect clipBox;
      private Path[] clipPaths;
      public Vector<RenderObj> softMaskObjs;
      private int fastTextFlags;
      private RenderOutputState next;
    };

    private static class RenderTransparencyGroup
    {
     RenderTransparencyGroup()
	{
    }
      GroupObj groupObj;
      Vector<RenderObj> objs;
      Vector<RenderObj> originalObjs;
      boolean inTransparency;
      RenderTransparencyGroup next;
    };

	private Vector<RenderObj> objs;
	private int objsSize;
	private RenderOutputState renderOutputState;
	private TextObj curTextObj;
	private PDFRef lastFontID;
	private int lastFontA;
	private int lastFontB;
	private int lastFontC;
	private int lastFontD;
	private int lastTextBaseline;
	private int lastTextPosition;
	private int lastTextRenderMode;
	private int maxTextPositionX;
	private int maxTextPositionY;
	private int pageWidth, pageHeight;
	private int numberObjsRendered;
	private int numberObjsSized;
	private Vector<ImageObj> smallImageObjs;
	private Vector<RenderObj> annotationObjs;
	private RenderTransparencyGroup transparencyGroupStack;
	private TextObj lastTextObj;
        private int groupType;
        private int groupNum;
	private Vector<RenderObj> loadingObjs;

	private static final int FASTTEXT_TRUE = 0;  
	private static final int FASTTEXT_CTM_FLAG = 1;  
	private static final int FASTTEXT_FONT_FLAG = 2;  
	private static final int FASTTEXT_CHARSPACE_FLAG = 4;  
	private static final int FASTTEXT_RENDER_FLAG = 0x00000010;  
        private static final int FASTTEXT_TEXTMAT_FLAG = 0x00000008;  
	private static final int FASTTEXT_RISE_FLAG = 0x00000020;  
	private static final int FASTTEXT_WORDSPACE_FLAG = 0x00000040;  
	private static final int FASTTEXT_HORIZSCALING_FLAG = 0x00000080;  
	private static final int FASTTEXT_NONMARKINGFILL_FLAG = 0x00000100;  
	private static final int FASTTEXT_NONMARKINGSTROKE_FLAG = 0x00000200;  

        public static final int GROUP_NONE = 0;
        public static final int GROUP_ANNOTATION = 1;
}
