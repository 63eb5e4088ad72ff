/*
 * Decompresses the bytes of the wrapped stream with java.util.zip.Inflater and offers two ways to
 * read the output. reset() loads the whole compressed input into memory and gives it to a new
 * inflater, so it must run before getChar, lookChar and read, which pull output straight from that
 * inflater. The buffered path (bufferedReset, then setRelPos and bufferedRead) instead feeds
 * compressed input in 10240-byte chunks and keeps a 1024-byte window of output starting at bufPos.
 * bufferedSeekRead moves the inflater to that window, skipping forward by discarding output and
 * restarting from the first byte for backward moves.
 */
package com.cylevex.reader.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

//------------------------------------------------------------------------
// FastFlateStream
//------------------------------------------------------------------------

public class FastFlateStream extends FilterStream
{
    /**
     * One byte of lookahead: lookChar stores it in lookedChar and sets this flag, and the next
     * getChar returns it instead of inflating.
     */
    boolean bLookedChar = false;
    /**
     * When limited is true, bufferedFillBuf stops producing output once bufPos reaches length.
     */
    private boolean limited = false;
    private int length = 0;
	private static final int bufSize = 1024;
	private byte[] buf = new byte[bufSize];
	Inflater inflater;
    int bytesInInputBuffer;
    int lookedChar;
    /**
     * Buffered-path window: bufPtr indexes buf, bufPos is the output offset of buf[0], bufEnd
     * counts valid bytes, and curPos is the output offset the inflater has reached.
     */
    private int bufPtr;
    private int bufPos;
    private int bufEnd;
    private int curPos;
    /**
     * inputFileSize is the compressed length from str.getLength(); inputFilePosition counts
     * compressed bytes already handed to the inflater.
     */
    int inputFileSize;
    int inputFilePosition;
    int inputBufferSize;
    byte[] inputBuffer;
	int		predictor;
	int		columns;
	int		colors;
	int		bitsPerComponent;
	
    FastFlateStream(PDFStream pStream, int predictor, int columns, int colors, int bitsPerComponent) 
    {
        super(pStream);
        this.predictor = predictor;
        this.columns = columns;
        this.colors = colors;
        this.bitsPerComponent = bitsPerComponent;
    }

    public void reset() {
        bLookedChar = false;
        byte[] bb;
        PDFStream pStream = str;
        // FileStream and DecryptStream supply readFully for a bulk read; any other stream is
        // drained one getChar at a time until it returns -1.
        if (pStream instanceof FileStream) {
            FileStream fstr = (FileStream)pStream;
            fstr.reset();
            bb = fstr.readFully();
            fstr.close();
    	} else if (pStream instanceof DecryptStream) {
            DecryptStream dstr = (DecryptStream)pStream;
            dstr.reset();
            bb = dstr.readFully();
            dstr.close();
        } else {
			pStream.reset();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		    int ch;
		    while((ch = pStream.getChar()) != -1) {
				baos.write((byte)ch);
		    }
			pStream.close();
	        bb = baos.toByteArray();
		}
        // A new Inflater on every reset makes decompression restart from the first output byte.
        inflater = new Inflater();
        inflater.setInput(bb);
    }


    public void close()
    {
        super.close();
        // end() frees the inflater's native memory; nulling the field lets close run again without
        // ending it twice.
        if (inflater != null)
            inflater.end();
        inflater = null;
    }

    int getChar()
    {
        // Inflates one byte at a time and returns it as 0-255. It returns -1 when the inflater has
        // finished, needs a preset dictionary, finds corrupt data, or needs more input, which
        // cannot arrive because reset supplied all of it.
        if (!bLookedChar) {
    	    int n = 0;
    	    while (n < 1 && !inflater.finished()) {
        		try {
            		byte[] buffer = new byte[1];
            		int m = inflater.inflate(buffer);
                    if (m == 1)
                        return (buffer[0] & 0xff);
                    if (m == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                        return -1;
        		} catch(DataFormatException e) {
        			return -1;
        		}
    	    }
        } else {
            // A byte held by lookChar is consumed here and the flag cleared.
            bLookedChar = false;
            return lookedChar & 0xff;
        }

        return -1;
    }

    int lookChar()
    {
        // Same inflate loop as getChar, but the byte is kept so the next getChar returns it;
        // calling lookChar again returns the same byte without inflating.
        if (!bLookedChar) {
    	    int n = 0;
    	    while (n < 1 && !inflater.finished()) {
        		try {
            		byte[] buffer = new byte[1];
            		int m = inflater.inflate(buffer);
            		if (m == 0 && (inflater.needsInput() || inflater.needsDictionary()))
            		    return -1;
            		if (m == 1) {
                        // Stored as a signed byte; each return masks it with 0xff.
                        lookedChar = buffer[0];
                        bLookedChar = true;
                        return (buffer[0] & 0xff);
            		}
        		} catch(DataFormatException e) {
        			return -1;
        		}
    	    }
        } else {
            return lookedChar & 0xff;
        }

        return -1;
    }

    /**
     * Fills bd directly from the inflater. Like any stream, it returns -1 once the inflater has
     * finished or needs input that it does not have.
     */
    public int read(byte[] bd, int off, int len)
    throws IOException
    {
	    int n = 0;
	    while (n < len && !inflater.finished()) {
	        int m;
    		try {
        		m = inflater.inflate(bd, off + n, len - n);
    		} catch(DataFormatException e) {
    			throw new IOException("Invalid flate stream.");
    		}
    		// Zero output means the inflater needs input or a dictionary, so the loop must stop
    		// rather than spin.
    		if (m == 0)
    		    break;
    		n += m;
	    }

	    // Returns the count of bytes produced, 0 for a zero-length request, and -1 only when len
	    // is positive and nothing came out.
	    return (n == 0 && len > 0) ? -1 : n;
    }

	/**
	 * Rewinds str, creates a new inflater on the first 10240-byte chunk and resets curPos; returns
	 * false and keeps the old inflater when str yields no bytes. The window fields are left alone,
	 * and setRelPos sets them.
	 */
	public boolean bufferedReset(int skip) throws IOException
	{
		boolean bReturn = true;
		curPos = 0;
		if (length > 0) {
		    limited = true;
		    length = skip;
		}
		inputBufferSize = bufSize * 10;
		inputBuffer = new byte[inputBufferSize];
		inputFilePosition = 0;
		str.reset();
		inputFileSize = str.getLength();
	    // For a 25000-byte input, the first chunk is 10240 bytes and inputFilePosition becomes
	    // 10240.
	    bytesInInputBuffer = Math.min(inputFileSize - inputFilePosition, inputBufferSize);
		int n = str.read(inputBuffer, 0, bytesInInputBuffer);
		if (n > 0) {
		    bytesInInputBuffer = n;
		    inputFilePosition += n;
    		inflater = new Inflater();
    		inflater.setInput(inputBuffer, 0, bytesInInputBuffer);
		} else
            bReturn = false;
	   	return bReturn;
	}

    public void setRelPos(int pos) 
	{
        // A position inside [bufPos, bufPos+bufEnd) just moves bufPtr: with bufPos 1024, bufEnd
        // 1024 and pos 1500, bufPtr becomes 476. Otherwise the window is emptied at pos, so the
        // next fill decompresses from there.
        if (pos >= bufPos && pos < bufPos+bufEnd) {
	        bufPtr = pos - bufPos;
        } else {
	        bufPos = pos;
	        bufEnd = bufPtr = 0;
        }
    }

	public int bufferedRead(byte[] bd, int offset, int len)
    {
	    int n = 0;
	    boolean bEOF = false; 
	    while (n < len && !bEOF) {
	        if (bufPtr >= bufEnd) {
		        if (bufferedFillBuf()) {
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
	    // Returns -1 only when nothing was copied for a non-zero request.
	    if (n <= 0 && len != 0)
	        n = -1;
    	return n;
	}

    private boolean bufferedFillBuf()
    {
        boolean bReturn = false;
		// bufPos must advance past the consumed window before bufEnd is cleared, so the next chunk
		// starts where the previous one ended.
		bufPos += bufEnd;
        bufPtr = bufEnd = 0;
        if (limited && bufPos >= length)
            return bReturn;
        int s = bufSize;
        // Trims the last request at the limit: with length 2500 and bufPos 2048, only 452 bytes
        // are requested.
        if (limited && bufPos+s >= length)
            s = length - bufPos;
        try {
	    	int r = bufferedSeekRead(buf, 0, s);
            if (r == -1)
                return bReturn;
            bufEnd += r;
	     	bReturn = bufPtr < bufEnd;
        } catch(IOException e) {}
        return bReturn;
    }

 	public int bufferedSeekRead(byte[] bd, int off, int len)
    throws IOException
    {
		int n = 0;
		// Deal with backwards seeks by restarting decompression from the beginning.
		if (curPos > bufPos) {
			inputFilePosition = 0;
			str.reset();
		    bytesInInputBuffer = Math.min(inputFileSize - inputFilePosition, inputBufferSize);
			n = str.read(inputBuffer, 0, bytesInInputBuffer);
			if (n > 0) {
    		    bytesInInputBuffer = n;
	    	    inputFilePosition += n;
	            inflater.reset();
    			inflater.setInput(inputBuffer, 0, bytesInInputBuffer);
				curPos = 0;
			} else
					return -1;
		}
		// Read bytes from the decompressor until bufPos is reached.
		if (curPos < bufPos) {
			int s = bufSize;
			byte[] tempbuff = new byte[s];
			while (curPos < bufPos) {
				int k = Math.min(s, bufPos - curPos);
    		    try {
    				n = inflater.inflate(tempbuff, 0, k);
    				// Stops skipping when no output is produced and the inflater has finished, is
    				// waiting for a dictionary, or no compressed bytes remain.
    				if (n == 0 && (inflater.finished() || !inflater.needsInput() || inputFilePosition >= inputFileSize))
    				    break;
    				curPos += n;
    				if (curPos < bufPos && inflater.needsInput() && inputFilePosition < inputFileSize) {
    				    bytesInInputBuffer = Math.min(inputFileSize - inputFilePosition, inputBufferSize);
    					if ((n = str.read(inputBuffer, 0, bytesInInputBuffer)) > 0) {
    			            bytesInInputBuffer = n;
    			            inputFilePosition += n;
    			            inflater.setInput(inputBuffer, 0, bytesInInputBuffer);
    					} else
    						break;
    				}
    			} catch(DataFormatException e) {
    				throw new IOException("Invalid flate stream.");
    			}
	       }
		}
		// Clears the byte count left over from the skip phase, so only bytes written into bd are
		// counted.
		n = 0;
		// Read len bytes into array at desired offset from bufPos position.
		if (curPos == bufPos) {
    	    while (n < len) {
        		try {            		
			        int k = inflater.inflate(bd, off+n, len-n);        			
    				if (k == 0 && inflater.finished())
    				    break;
                    n += k;
                    curPos += k;
                    // When the request is still short and input has run out, the next compressed
                    // chunk is loaded and the loop continues; otherwise a partial count is
                    // returned.
                    if (n < len && inflater.needsInput()) {
                    	if (inputFilePosition < inputFileSize) {
                    	    bytesInInputBuffer = Math.min(inputFileSize - inputFilePosition, inputBufferSize);
                        	if ((k = str.read(inputBuffer, 0, bytesInInputBuffer)) > 0) {
                    	        bytesInInputBuffer = k;
                    	        inputFilePosition += k;
                    	        inflater.setInput(inputBuffer, 0, bytesInInputBuffer);
                    	        continue;
                        	} 
                    	}
                    	break;
                    }
        		} catch(DataFormatException e) {
        			throw new IOException("Invalid flate stream.");
        		}
    	    }
		}
	    return n;
    }

    boolean isBinary(boolean last)
    {
        return false;
    }
}
