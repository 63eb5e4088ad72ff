/*
 * Reads a byte range of a RandomAccessFile through a 1024-byte window. bufPos is the absolute file
 * offset of buf[0], bufPtr is the next byte within buf and bufEnd counts the valid bytes; fillBuf
 * slides the window forward. Every file access goes through synchSeekRead, which locks the file,
 * seeks to bufPos and reads, so substreams made by makeSubStream on the same file each keep their
 * own position. When limited is true, reading ends at start + length.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;
import java.io.RandomAccessFile;

//------------------------------------------------------------------------
// FileStream
//------------------------------------------------------------------------

public class FileStream extends BaseStream 
{
	private static final int bufSize = 1024;
    private byte[] buf;
	private RandomAccessFile f;
	/**
	 * start is an absolute file offset; length is the byte count enforced when limited is true.
	 */
	private int start;
    private boolean limited;
    private int length;
    private int bufEnd;
    private int bufPtr;
    private int bufPos;

	FileStream(RandomAccessFile f, int start, boolean limited, int length, PDFDict dict) {
		super(dict);
		this.buf = new byte[bufSize];
		this.f = f;
		this.start = start;
		this.limited = limited;
		this.length = length;

		bufEnd = bufPtr = 0;
		bufPos = this.start;
	}

	PDFStream makeSubStream(int start, boolean limited, int length, PDFDict dict) {
		return new FileStream(f, start, limited, length, dict);
	}

	/**
	 * Rewinds to start by emptying the window; the next read refills from the file.
	 */
	public void reset() {
		bufEnd = bufPtr = 0;
		bufPos = this.start;
	}

	/**
	 * The RandomAccessFile stays open because substreams share it.
	 */
	public void close() {  }

	int getChar()
	{
	    return (bufPtr < bufEnd || fillBuf())?(buf[bufPtr++] & 0xff):-1;
	}

	int lookChar()
	{
	    return (bufPtr < bufEnd || fillBuf())?(buf[bufPtr] & 0xff):-1;
	}

	public int read(byte[] bd, int offset, int len)
	{
	    int n = 0;
	    boolean bEOF = false; 
	    while (n < len && !bEOF) {
	        if (bufPtr >= bufEnd) {
		        if (fillBuf()) {
		            bEOF = false;
		    	} else {
		            bEOF = true;
		    	}		        
	        }
	        if (bufPtr < bufEnd) {
	            int k = Math.min(len - n, bufEnd - bufPtr);
		        System.arraycopy(buf, bufPtr, bd, offset, k);
                n += k;
 		   	    bufPtr += k;
		        offset += k;
			}
	    }
	    if (n <= 0 && len != 0)
	        n = -1;
    	return n;
	}

    /**
     * Reads one line into a, ending at \n, \r or \r\n, with the terminator consumed. Bytes past
     * a.length are read but dropped, and -1 means the stream was already at its end. For
     * "abcdef\r\n" and a.length 4, it stores "abcd", returns 4 and consumes both terminator bytes.
     */
    int getLine(char[] a)
    {
    	int size = a.length;

        if (bufPtr < bufEnd || fillBuf()) {
            int count = 0;
            while (true) {
                int ch;
                if (bufPtr < bufEnd || fillBuf()) {
                    ch = buf[bufPtr++] & 0xff;
                } else {
                	ch = -1;
				}
                if (ch == -1 || ch == '\n') {
                    break;
                }
                if (ch == '\r') {
                    if (bufPtr < bufEnd || fillBuf()) {
                        // Peeks without consuming, so a lone \r does not swallow the first byte of
                        // the next line.
                        ch = buf[bufPtr] & 0xff;
                    } else
                        ch = -1;
                    if (ch == '\n')
                        ++bufPtr;
                    break;
                }
                if (count < size)
                    a[count] = (char)ch;
                ++count;
            }
            return Math.min(count, size);
        }
        return -1;
    }

	private boolean fillBuf()
	{
	    boolean bReturn = false;
		bufPos += bufEnd;
	    bufPtr = bufEnd = 0;
	    // With start 100 and length 3000, the limit is offset 3100, and a fill at bufPos 3076
	    // requests only 24 bytes.
	    if (limited && bufPos >= start + length)
	        return bReturn;
	    int n;
		if (limited && bufPos+bufSize >= start + length)
            n = start + length - bufPos;
		else
	        n = bufSize;
	    // The file may return fewer bytes than requested, so bufEnd takes the actual count; -1 at
	    // end of file ends the fill.
	    if ((n = synchSeekRead(buf, 0, n)) == -1)
	        return bReturn;
	    bufEnd += n;
	    bReturn = bufPtr < bufEnd;
	    return bReturn;
	}

    int	getPos() { return bufPos + bufPtr; }

	void setPos(int pos, int dir)
	{
        if (dir < 0) {
            // A negative dir counts pos back from start + length and clamps it at 0: with start 0,
            // length 5000 and pos 1024, the position becomes 3976. Otherwise pos is an absolute
            // file offset.
            pos = start + length - pos;
            if (pos < 0)
                pos = 0;
        }

        if (pos >= bufPos && pos < bufPos+bufEnd) {
	        bufPtr = pos - bufPos;
        } else {
	        bufPos = pos;
	        bufEnd = bufPtr = 0;
        }
    }

    public void setRelPos(int pos) 
	{
        // Unlike setPos, pos here is relative to start.
        if ((start+pos) >= bufPos && (start+pos) < bufPos+bufEnd) {
	        bufPtr = start + pos - bufPos;
        } else {
	        bufPos = start + pos;
	        bufEnd = bufPtr = 0;
        }
    }

	int getStart() { return start; }
    int getLength() { return length;  }

	void moveStart(int delta)
	{
        start += delta;
        // For unlimited streams, length drops by the new start value: start 0 moved by 10 turns
        // length 5000 into 4990.
        if (!limited)
            length -= start;
        bufEnd = bufPtr = 0;
        bufPos = start;
    }

	/**	Reads length raw bytes starting at the current buffer position.
	**/
	byte[] readFully()
	{
		long available;
		synchronized (f) {
			try {
				// The read is capped at the bytes left in the file after bufPos, measured from
				// bufPos and not bufPos + bufPtr. With a file length of 8000, bufPos 6000 and
				// length 3000, the array has 2000 bytes; the window is not moved.
				available = f.length() - bufPos;
			}
			catch (IOException e) {
				throw new PDFIOException(e.getMessage());
			}
		}
		int n = length;
		if (n > available)
			n = (int)Math.max(available, 0);
		if (n < 0)
			n = 0;
		byte[] b = new byte[n];
		synchSeekRead(b, 0, n);
		return b;
	}

 	private int synchSeekRead(byte[] bd, int off, int len)
    {
		// Seek and read happen under one lock on f, so another thread locking f cannot move the
		// file pointer between them.
		synchronized (f) {
			try {
				f.seek(bufPos);
				return f.read(bd, off, len);
			}
			catch (IOException e) {
				throw new PDFIOException(e.getMessage());
			}
		}
    }
}
