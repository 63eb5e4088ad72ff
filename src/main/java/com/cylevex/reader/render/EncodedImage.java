/*
 * Keeps an image as compressed bytes plus an RGB_565 bitmap decoded from them at a sample size
 * that fits a pixel budget. Both constructors first settle the compressed bytes, then call
 * makePurgeableBitmap, which decodes through makeBitmap. The kept bytes let adjustBitmapSize
 * rebuild the bitmap coarser later. clearBitmap drops both, after which nothing can be rebuilt.
 * Recycling holds the bitmap's monitor.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class EncodedImage {
 
  /**
   * Compressed bytes; null when compression failed or after clearBitmap, which stops any later
   * rebuild.
   */
  byte cmpImage[];
  int cmpImageWidth;
  int cmpImageHeight;
  
  Bitmap bitmap;
  int bitmapWidth;
  int bitmapHeight;
  
  // Sample size that the image size limit forced during decoding,
  // so that the bitmap can be regenerated at it if needed.
  int minInSampleSize = 0;
  
  private ColorMode colorMode = new ColorMode();
  
  public EncodedImage(Bitmap bitmap,
                      Bitmap.CompressFormat cmpFormat,
                      int cmpQuality, 
                      int cmpImageWidth, 
                      int cmpImageHeight,
                      int minInSampleSize, 
                      int inSampleSize, 
                      boolean recycle){



    if (bitmap != null) {

      ByteArrayOutputStream os = new ByteArrayOutputStream();

      // If bitmap is null or compression fails, nothing is stored and no bitmap is decoded, so
      // getSize stays 0.
      if (bitmap.compress(cmpFormat, cmpQuality, os)) {

        if (recycle)
          bitmap.recycle();

        this.cmpImage = os.toByteArray();

        this.cmpImageWidth = cmpImageWidth;
        this.cmpImageHeight = cmpImageHeight;

        makePurgeableBitmap(minInSampleSize, inSampleSize);
      }
    }    
  }
    
    public EncodedImage(byte []cmpImageBytes, int cmpImageWidth, int cmpImageHeight, int minInSampleSize, int inSampleSize, boolean cmpImageBytesAreEncoded) {
    
        if (cmpImageBytesAreEncoded == false) {
      
            // Decode non-purgeable, then re-encode as PNG
            makeBitmap(cmpImageBytes, 0, cmpImageBytes.length, 1, 1, false);
      
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 80, os)) {
                this.cmpImage = os.toByteArray();
                this.cmpImageWidth = bitmap.getWidth();
                this.cmpImageHeight = bitmap.getHeight();
                
                // The temporary bitmap is dropped so makePurgeableBitmap below sees none and
                // decodes a purgeable one from the PNG bytes.
                synchronized (bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        } else {            
            this.cmpImage = cmpImageBytes;
            this.cmpImageWidth = cmpImageWidth;
            this.cmpImageHeight = cmpImageHeight;
        }

        makePurgeableBitmap(minInSampleSize, inSampleSize);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
    
    public void clearBitmap() {

        if (this.bitmap != null) {
            synchronized (bitmap) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        
        // With the bytes gone, makePurgeableBitmap returns early from now on.
        cmpImage = null;
    }

    public int getBitmapWidth() {
        return this.bitmapWidth;
    }
    
    public int getBitmapHeight() {
        return this.bitmapHeight;
    }
    
    public int getCmpImageWidth() {
        return this.cmpImageWidth;
    }
    
    public int getCmpImageHeight() {
        return this.cmpImageHeight;
    }
    
	public int getSize() {
		return (cmpImage == null ? 0:cmpImage.length);
	}
    
    public ColorMode getColorMode() {
    	return this.colorMode;
    }
    
    public void setColorMode(ColorMode colorMode) {
    	this.colorMode = colorMode;
    }
    
    public void adjustBitmapSize(int minInSampleSize) {
        
        // The same value serves as floor and request, so a rebuild happens only when it exceeds
        // the recorded minInSampleSize, e.g. recorded 2, asked 3.
        makePurgeableBitmap(minInSampleSize, minInSampleSize);
    }

    // Regenerates the bitmap from the compressed image when there is none yet,
    // or when the requested sample size exceeds the one recorded in minInSampleSize.
    void makePurgeableBitmap(int minScaleFactor, int minInSampleSize) {

      // Should we regenerate the bitmap?
      if ((this.cmpImage == null)  // no image was passed in
          || ((this.bitmap != null) && (minInSampleSize <= this.minInSampleSize))) 
        return;
      
      // Kept aside because makeBitmap clears the field before decoding.
      Bitmap oldBitmap = this.bitmap;
      
      makeBitmap(this.cmpImage, 0, this.cmpImage.length, minScaleFactor, minInSampleSize, true);
      
      // Free the old bitmap so its data is released promptly.
      if (oldBitmap != null) {
        synchronized (oldBitmap) {
          oldBitmap.recycle();
        }
      }
    }
        
    
    public void makeBitmap(byte[] data, int offset, int length, int minInSampleSize, int inSampleSize, boolean purgeable) {
                
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The larger sample size wins, capped at 24; e.g. max(1, 30) becomes 24.
        options.inSampleSize = Math.max(minInSampleSize, inSampleSize);
        
        if (options.inSampleSize >= 25)
            options.inSampleSize = 24;
        
        // Pixel budget for the decoded bitmap, halved after each OutOfMemoryError.
        final int IMAGE_SIZE_LIMIT = 2500000;
        int imageSizeAllowed = IMAGE_SIZE_LIMIT;
        bitmap = null;
        
        boolean retry = true;
        
        while (retry && (options.inSampleSize < 25)) {
            
            retry = false;
            
            try{
                
            options.inJustDecodeBounds = true;
            
            boolean compute = true;
            
            while (compute) {
                // Bounds-only decode: a report of 2000×1500 = 3,000,000 pixels is above 2,500,000,
                // so the sample size rises by one, is recorded, and bounds are read again.
                BitmapFactory.decodeByteArray(data, offset, length, options);
                int decompressedImageSize = options.outWidth * options.outHeight;
                
                if (decompressedImageSize > imageSizeAllowed) {
                    options.inSampleSize++;
                    this.minInSampleSize = options.inSampleSize;
                }
                else
                    compute = false;                
            }
            
            if (purgeable) {
                options.inInputShareable = true;
               options.inPurgeable = true;
            }
            
            options.inJustDecodeBounds = false;
            // May be null if the data cannot be decoded; other exceptions are swallowed and also
            // leave it null.
            bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
            bitmapWidth = options.outWidth;
            bitmapHeight = options.outHeight;
                        
            } catch (OutOfMemoryError e) {

                // The raised sample size is kept and the budget halves, e.g. to 1,250,000; the
                // outer loop ends once the sample size reaches 25.
                retry = true;
                imageSizeAllowed /= 2;
            } catch (Exception e) {
            }
        }
    }  
}
