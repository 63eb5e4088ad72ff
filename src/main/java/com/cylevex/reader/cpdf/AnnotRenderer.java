package com.cylevex.reader.cpdf;

import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public abstract class AnnotRenderer
{
    PdfAnnot annot;

    /**
	 * Creates the renderer matching the annotation type
	 * @return An AnnotRenderer, or null if the annotation type is not supported
	 */
	static AnnotRenderer createInstance(PdfAnnot annot)
	{
		// Types other than text box and drawing stay null, and callers must handle that.
		AnnotRenderer ar = null;

		if (annot instanceof PdfTextBoxAnnot)
		{
			ar = new TextBoxRenderer(annot);
		}
		else if (annot instanceof PdfDrawingAnnot)
		{
			ar = new DrawingRenderer(annot);
		}

		return ar;
	}

	AnnotRenderer(PdfAnnot a)
	{
		annot = a;
	}
	
    /**
     * renderToStream
     * 
     * render annotation to content stream
     * @return a byte[], or null if rendering failed
     */
    public byte[] renderToStream(XYRect stralghtenedInBoxRect)
    {
    	byte[] block = null;
    	try 
    	{
    		ByteArrayOutputStream baOs = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baOs);
    		// Any exception from here on leaves block null, so callers get null rather than a
    		// partial stream.
    		renderAppearanceStream(dos);
    		// Flush and close before toByteArray so every byte written to dos is in baOs.
    		dos.flush();
        	dos.close();
    		block = baOs.toByteArray();
    	}
    	catch (Exception e)
    	{
    		
    	}
		return block;
    }
    
    protected abstract void renderAppearanceStream(DataOutputStream dos) throws Exception;
    
    public abstract Vector<RenderObj> renderToObjects(XYRect r, int maxRot, boolean noStroke);
}
