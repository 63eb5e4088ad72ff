package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.PDFDict;

import java.io.DataOutput;
import java.io.IOException;

public class Appearance
{
    PDFDict apDict;
    ParseObject normal;
    ParseObject rollover;
    ParseObject down;
    
    /**
     * make new PdfAppearance
     */
    public Appearance(PDFDict appearanceStream)
    {
        // A null dictionary leaves apDict and all three entries null.
        if (appearanceStream != null) 
        	apDict = appearanceStream;
       
        if (appearanceStream != null)
        {
            // Each entry left null when its key is absent; writePdf then skips it.
            Object obj = appearanceStream.lookupNF("/N");
            if (obj != null) // could be a stream or it could be a dict
            	normal = ParseObject.createObject(obj);
        }
        
        if (appearanceStream != null)
        {
            Object obj = appearanceStream.lookupNF("/R");
            if (obj != null) // could be a stream or it could be a dict
            	rollover = ParseObject.createObject(obj);
        }
        
        if (appearanceStream != null)
        {
            Object obj = appearanceStream.lookupNF("/D");
            if (obj != null) // could be a stream or it could be a dict
            	down = ParseObject.createObject(obj);
        }
        
    }
    
    /**
	 * get the Appearance Dictionary
	 * @return the Appearance Dictionary
	 */
    PDFDict getAppearanceDictionary()
    {
    	return apDict;
    }
    
    /**
     * get the Normal entry of Appearance Dictionary
     * @return the Normal entry
     */
    ParseObject getNormal()
    {
    	return normal;
    }
	
	/**
     * get the Rollover entry of Appearance Dictionary
     * @return the Rollover entry
     */
    ParseObject getRollover()
    {
    	return rollover;
    }
	
	/**
     * get the Down entry of Appearance Dictionary
     * @return the Down entry
     */
    ParseObject getDown()
    {
    	return down;
    }
    
    /**
     * Entries are written in fixed order /N, /R, /D, each only when present.
     */
    void writePdf(DataOutput out, EncryptionContext enc) throws IOException
	{
		if (normal != null)
		{
			out.writeBytes("<</N ");
			normal.writePdf(out, enc);
		}

		if (rollover != null)
		{
			out.writeBytes(" /R ");
			rollover.writePdf(out, enc);
		}

		if (down != null)
		{
			out.writeBytes(" /D ");
			down.writePdf(out, enc);
		}

		out.writeBytes(" >>");
	}
}
