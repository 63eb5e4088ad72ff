/*
 * Represents one level of resources and links to an enclosing level through next, forming a chain
 * that the lookups walk from this level outward until a match is found. The constructor picks out
 * the Font, XObject, ColorSpace, Pattern, Shading and ExtGState sub-dictionaries; it builds the
 * font dictionary at once and keeps the rest as raw dictionaries. Several lookups resolve
 * references through the XRef object cache, keyed by object number, and most report unknown names
 * through PDFError. Each instance also keeps one shared object per device colour space for
 * getColorSpaceViaNameCache.
 */
package com.cylevex.reader.pdf;

class GfxResources {
  
    GfxResources(XRef xrefIn, PDFDict resDict, GfxResources nextIn, OutputDev out, int startPercent, int stopPercent) {
        Object obj, obj2;
        xref = xrefIn;
        fonts = null;
        xObjDict = null;
        colorSpaceDict = null;
        patternDict = null;
        shadingDict = null;
        gStateDict = null;
        bNoImages=false;

        if (resDict != null) {

            // Progress is reported only when an output device is given and stopPercent is
            // positive. The font dictionary then starts three points later, capped at stopPercent,
            // so start 10 and stop 12 hand it 12.
            if(out!=null && stopPercent>0)
                out.updateProgress(6,startPercent+3);

            // lookupNF keeps the reference so that it can be passed to GfxFontDict; a direct
            // dictionary is passed with a null reference.
            if ((obj = resDict.lookupNF("/Font")) instanceof PDFRef) {
                obj2 = xref.fetch((PDFRef)obj);
                if (obj2 instanceof PDFDict) {
                    fonts = new GfxFontDict(xref, (PDFRef)obj, (PDFDict)obj2, out,Math.min(startPercent+3, stopPercent), stopPercent);
                }
            } else if (obj instanceof PDFDict) {
                fonts = new GfxFontDict(xref, null, (PDFDict)obj, out,Math.min(startPercent+3,stopPercent), stopPercent);
            }

            if ((obj = resDict.lookup("/XObject")) instanceof PDFDict) {
                this.xObjDict = (PDFDict) obj;
                // Fifty or more XObject entries at this level turn images off through showImages;
                // entries at outer levels do not count toward this limit.
                if(xObjDict.size()>=50)
                {
                    bNoImages=true;
                }
            }

            if ((obj = resDict.lookup("/ColorSpace")) instanceof PDFDict) {
                colorSpaceDict = (PDFDict)obj;
            }

            if ((obj = resDict.lookup("/Pattern")) instanceof PDFDict) {
                patternDict = (PDFDict)obj;
            }

            if ((obj = resDict.lookup("/Shading")) instanceof PDFDict) {
                shadingDict = (PDFDict)obj;
            }

            if ((obj = resDict.lookup("/ExtGState")) instanceof PDFDict) {
                gStateDict = (PDFDict)obj;
            }
        }

        next = nextIn;
    }

    GfxFont lookupFont(String name) {
        GfxFont font;
        GfxResources resPtr;

        // The first level whose font dictionary knows the name wins, so inner resources shadow
        // outer ones.
        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.fonts != null) {
                if ((font = resPtr.fonts.lookup(name)) != null) {
                    return font;
                }
            }
        }
        PDFError.error(-1,"Unknown font tag '" + name + "'");
        return null;
    }

    Object lookupXObject(String name) 
    {
        PDFRef ref;
        Object xObj;
        Object xObjNF;
        GfxResources resPtr;

        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.xObjDict != null) {
                // Only entries stored as references are returned; a direct entry is skipped and
                // the search moves on to the next level.
                if ((xObjNF = resPtr.xObjDict.lookupNF(name)) instanceof PDFRef) {
                    ref = (PDFRef)xObjNF;
                    // The cache is keyed by object number alone; on a miss the object is fetched
                    // and stored for later lookups.
                    xObj = xref.objCacheGet(ref.getNum());
                    if(xObj==null){
                        xObj=xref.fetch(ref);
                        xref.objCachePut(ref.getNum(), xObj);
                    }
                    return xObj;
                }
            }
        }
        PDFError.error(-1,"XObject '" + name + "' is unknown");
        return null;
    }

    /**
     * Returns the entry as stored, so a reference comes back unresolved.
     */
    Object lookupXObjectNF(String name) 
    {
        Object xObj;
        GfxResources resPtr;

        for (resPtr = this; resPtr != null; resPtr = resPtr.next)
        {
            if (resPtr.xObjDict != null) 
            {
                if ((xObj = resPtr.xObjDict.lookupNF(name)) != null) 
                {
                    return xObj;
                }
            }
        }
        
        PDFError.error(-1,"XObject '" + name + "' is unknown");
        return null;
    }


    /**
     * Unlike most of the other lookups, a missing colour space returns null without reporting an
     * error.
     */
    Object lookupColorSpace(String name) {
        Object obj;
        GfxResources resPtr;

        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.colorSpaceDict != null) {
                if ((obj = resPtr.colorSpaceDict.lookup(name)) != null) {
                    return obj;
                }
            }
        }
        return null;
    }

    Object lookupColorSpaceNF(String name) {
        Object obj;
        GfxResources resPtr;

        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.colorSpaceDict != null) {
                if ((obj = resPtr.colorSpaceDict.lookupNF(name)) != null) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Only the presence of a ColorSpace dictionary at a level matters here, not its contents. At
     * each such level the cache is tried; on a miss the object is fetched and parsed, and cached
     * if parsing succeeded. If no level has such a dictionary, or none yields a colour space, the
     * reference is parsed once more without caching.
     */
    GfxColorSpace getColorSpaceViaRefCache(PDFRef ref)
    {
        GfxColorSpace cs=null;
        GfxResources resPtr;
        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.colorSpaceDict != null) {
                cs = (GfxColorSpace)xref.objCacheGet(ref.getNum());
                if(cs==null){
                    cs=GfxColorSpace.parse(xref.fetch(ref));
                    if(cs!=null){
                        xref.objCachePut(ref.getNum(), cs);
                    }
                }
                if(cs!=null)
                    return cs; 
            }
        }
        if(cs ==null){
            cs=GfxColorSpace.parse(xref.fetch(ref));
        }
        return cs;
    }

    /**
     * The colour space is parsed on every call. The first DeviceGray, DeviceRGB or DeviceCMYK
     * result is kept on this level and returned for later calls of the same kind, so those calls
     * share one instance. Other colour spaces are returned as freshly parsed.
     */
    GfxColorSpace getColorSpaceViaNameCache(Object csObj)
    {
        GfxColorSpace cs;
        cs=GfxColorSpace.parse(csObj);
        if (cs instanceof GfxDeviceGrayColorSpace) {
            if (deviceGrayColorSpace == null) {
                deviceGrayColorSpace = (GfxDeviceGrayColorSpace)cs;
            } 
            else 
            {
                cs = deviceGrayColorSpace;
            }
        } 
        else if (cs instanceof GfxDeviceRGBColorSpace) 
        {
            if (deviceRGBColorSpace == null) 
            {
                deviceRGBColorSpace = (GfxDeviceRGBColorSpace)cs;
                
            } 
            else
            {
                cs = deviceRGBColorSpace;
            }
            
        } 
        else if (cs instanceof GfxDeviceCMYKColorSpace) 
        {
            if (deviceCMYKColorSpace == null) 
            {
                deviceCMYKColorSpace = (GfxDeviceCMYKColorSpace)cs;
            } 
            else 
            {
                cs = deviceCMYKColorSpace;
            }
        }
        return cs;
    }

    /**
     * The pattern is parsed again on each call; nothing is cached.
     */
    GfxPattern lookupPattern(String name) {
        Object obj;
        GfxResources resPtr;

        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.patternDict != null) {
                if ((obj = resPtr.patternDict.lookup(name)) != null) {
                    return GfxPattern.parse(obj);
                }
            }
        }
        PDFError.error(-1,"Unknown pattern '" + name + "'");
        return null;
    }

    /**
     * Like lookupPattern, this parses the shading again on every call.
     */
    GfxShading lookupShading(String name) {
        Object obj;
        GfxResources resPtr;

        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.shadingDict != null) {
                if ((obj = resPtr.shadingDict.lookup(name)) != null) {
                    return GfxShading.parse(obj);
                }
            }
        }
        PDFError.error(-1,"Unknown shading '" + name + "'");
        return null;
    }

    Object lookupGState(String name) {
        Object obj;
        Object obj2;
        PDFRef ref;
        GfxResources resPtr;

        // The search stops at the first level that has an ExtGState dictionary. A name missing
        // there returns null without trying outer levels or reporting an error.
        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.gStateDict != null) {
                if ((obj = resPtr.gStateDict.lookupNF(name)) instanceof PDFRef) {
                    ref = (PDFRef)obj ;
                    obj2 = xref.objCacheGet(ref.getNum());
                    if(obj2==null){
                        obj2=xref.fetch(ref);
                        xref.objCachePut(ref.getNum(), obj2);
                    }
                    obj=obj2;
                }
                return obj;
            }
        }
        PDFError.error(-1,"ExtGState '" + name + "' is unknown");
        return null;
    }

    GfxResources getNext() { return next; }

    /**
     * Adds up the entry counts of every level, so a name present at two levels counts twice.
     */
    int getXObjectDictSize(){
        int size=0;
        GfxResources resPtr;
        for (resPtr = this; resPtr != null; resPtr = resPtr.next) {
            if (resPtr.xObjDict != null) {
                size+=resPtr.xObjDict.size();
            }
        }
        return size;
    }

    boolean showImages()
    {
        return !bNoImages;
    }

    private XRef xref;
    private GfxFontDict fonts;
    private PDFDict xObjDict;
    private PDFDict colorSpaceDict;
    private PDFDict patternDict;
    private PDFDict shadingDict;
    private PDFDict gStateDict;
    /**
     * Set when this level's XObject dictionary has at least 50 entries.
     */
    private boolean bNoImages;
    private GfxResources next;
    private GfxDeviceGrayColorSpace deviceGrayColorSpace;
    private GfxDeviceRGBColorSpace deviceRGBColorSpace;
    private GfxDeviceCMYKColorSpace deviceCMYKColorSpace;
    
}
