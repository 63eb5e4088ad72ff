/*
 * Base for decoding streams that wrap another PDFStream: position, dictionary and base-stream
 * queries are forwarded to str, close closes str, and setPos always throws InternalException.
 */
package com.cylevex.reader.pdf;

abstract class FilterStream extends PDFStream
{

    protected PDFStream str;

    FilterStream(PDFStream str) 
	{
        this.str = str;
    }

    public void close() 
	{
        str.close();
    }

    int getPos()
	{ 
		return str.getPos(); 
	}

    void setPos(int pos, int dir)
	{
        throw new InternalException("called setPos() on FilterStream");
    }

    BaseStream getBaseStream()
	{
        return str.getBaseStream(); 
	}

    PDFStream getUndecodedStream()
	{
        return str.getUndecodedStream();
    }

    public PDFDict	getDict()
	{
		return str.getDict(); 
	}
	
    public PDFStream getNextStream()
	{
		return str; 
	}
}
