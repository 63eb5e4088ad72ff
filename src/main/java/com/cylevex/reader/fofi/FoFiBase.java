package com.cylevex.reader.fofi;

import android.graphics.Path;

import com.cylevex.reader.pdf.FastFlateStream;
import com.cylevex.reader.pdf.FileStream;
import com.cylevex.reader.pdf.PDFError;
import com.cylevex.reader.pdf.PDFStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Holds a window of the font file: buffer[i] is font byte bufferStart + i, for offsets from
 * bufferStart up to, not including, bufferEnd. The getters translate font offsets through this
 * window.
 */
public abstract class FoFiBase {
	public byte buffer[];
	int bufferStart;
	protected int bufferEnd;
	protected int bufferSize;
	protected int uncompressedFontSize;

	public int nGlyphs;
	public float glyphBoxHeight;
	public int[] charToGlyphTable;
	public String[] glyphNameTable;
	public Path[] glyphPaths;
	public boolean[] glyphPathLoaded;
	public int creationDate;
	public int modifiedDate;

	// the Embedded Font File stream (re-read on demand by fillBuffer)
	protected PDFStream embFontStr;

	// by default there is nothing to initialize
	public boolean init() {
		// Returns false here, so a subclass that does not override init reports no initialization.
		return false;
	}

	/**
	 * Returns null if the file cannot be opened or read. The length is cast to int, so the file
	 * must fit one array.
	 */
	static byte[] readFile(String fileNameIn) {
		RandomAccessFile file;
        byte[] fileData;
		try {
			file = new RandomAccessFile(fileNameIn, "r");
		} catch (FileNotFoundException e) {
			return null;
		}
		try {
        	fileData = new byte[(int) file.length()];
            file.readFully(fileData);
			file.close();
		} catch (IOException e) {
            fileData = null;
        }
		return fileData;
	}

	// Create a FoFiBase object from a memory image of a font file.
	FoFiBase(byte[] bufA, int lenA) {
		buffer = bufA;
		bufferStart = 0;
		bufferEnd = bufferStart + lenA;
		bufferSize = lenA;
	}

	// Create a FoFiBase object for the specified Embedded Font File stream.
	public FoFiBase(PDFStream str) {
		embFontStr = str;
	}

	public static byte[] readEmbFontFile(PDFStream str) {
		byte[] buf;
		int bufSize;
		byte[] tempBuf;
		int index;
		int sizeRead;
		int sizeLeft;

		if (str == null) {
			PDFError.error(-1, "Embedded font file is not a stream");
			return null;
		}

		buf = null;
		tempBuf = null;
		// Starts at 30000 bytes and doubles whenever a read fills the space left: 30000, 60000,
		// 120000 and so on.
		bufSize = 30000;
		try {
			buf = new byte[bufSize];
			index = 0;
			sizeLeft = bufSize;
			str.reset();

			while (true) {
				if ((sizeRead = str.read(buf, index, sizeLeft)) > 0)
					index += sizeRead;
				// Any read shorter than requested, including 0 or -1, is taken as end of stream.
				if (sizeRead < sizeLeft)
					break;
				// double the buffer; the next read fills the new half
				sizeLeft = bufSize;
				bufSize += sizeLeft;
				tempBuf = new byte[bufSize];
				System.arraycopy(buf, 0, tempBuf, 0, index);
				buf = tempBuf;
			}
			// Trims the buffer to exactly the bytes read.
			tempBuf = new byte[index];
			System.arraycopy(buf, 0, tempBuf, 0, index);
			buf = tempBuf;

			str.close();
			return buf;

		} catch (IOException e) {
			// the last buffer allocated before the failure, if any
			buf = tempBuf;
		}
		return buf;
	}

	boolean bufferEmbFontFile(PDFStream str) {
		byte[] buf;
		int bufSize;
		byte[] tempBuf;
		int index;
		int sizeRead;
		int sizeLeft;
		int len1;
		byte[] oneBuf;

		if (str == null) {
			PDFError.error(-1, "Embedded font file is not a stream");
			return false;
		}

		// FoFiTrueType can buffer truetype streams
		if (this instanceof FoFiTrueType) {
			// For TrueType, /Length1 is the decoded font length. Without a positive integer value,
			// the stream is read whole below.
			Object lengthObject = str.getDict().lookup("/Length1");
			if ((lengthObject instanceof Integer) && (((Integer) lengthObject).intValue() > 0)) {
				len1 = ((Integer) lengthObject).intValue();
				try {
					if (str instanceof FileStream) {
						// Uncompressed font case.  Fonts below 150000 bytes are
						// read whole, larger ones only in their first 10000 bytes;
						// the rest is read on demand by fillBuffer.
						bufferSize = 10000;
						if (len1 < 150000) {
							bufferSize = len1;
						}
						buffer = new byte[bufferSize];

						str.reset();
						// Only a full read is accepted. A short read drops the buffer and falls
						// back to reading the whole stream.
						if (str.read(buffer, 0, bufferSize) == bufferSize) {
							bufferStart = 0;
							bufferEnd = bufferSize;
							uncompressedFontSize = len1;
							// Only part of the font is buffered. uncompressedFontSize keeps the
							// full length, so fillBuffer knows how far it may seek.
							if (bufferSize != len1)
								return true;
							// the whole font was read; check that the stream is
							// not longer than advertised
							oneBuf = new byte[1];
							if (str.read(oneBuf, 0, 1) <= 0)
								return true;
						}
						// Closing here is harmless because the whole-stream read below resets the
						// stream first.
						buffer = null;
						str.close();
					} else if ((str instanceof FastFlateStream) && (str.getNextStream() instanceof FileStream)) { 
						// Compressed font case.  Fonts below 500000 bytes are
						// inflated whole, larger ones only in their first 10000
						// bytes; the rest is inflated on demand by fillBuffer.
                        bufferSize = 10000;
						if (len1 < 500000) {
							bufferSize = len1;
						}
						buffer = new byte[bufferSize];
						FastFlateStream ls = (FastFlateStream) str;
						if (ls.bufferedReset(len1) 
							    && ls.bufferedRead(buffer, 0, bufferSize) == bufferSize) {
							bufferStart = 0;
							bufferEnd = buffer.length;
							uncompressedFontSize = len1;
							if (bufferSize != len1)
								return true;
							oneBuf = new byte[1];
							if (str.read(oneBuf, 0, 1) <= 0)
								return true;
						}
						buffer = null;
						str.close();
					}
					// any other stream is read whole below, growing the buffer
					// as data actually arrives
				} catch (IOException e) {
				}
			}
		}

		// read the whole stream into memory
		buf = null;
		bufSize = 30000;
		try {
			buf = new byte[bufSize];
			index = 0;
			sizeLeft = bufSize;
			str.reset();
			while (true) {
				if ((sizeRead = str.read(buf, index, sizeLeft)) > 0)
					index += sizeRead;
				if (sizeRead < sizeLeft)
					break;
				// double the buffer; the next read fills the new half
				sizeLeft = bufSize;
				bufSize += sizeLeft;
				tempBuf = new byte[bufSize];
				System.arraycopy(buf, 0, tempBuf, 0, index);
				buf = tempBuf;
			}

			tempBuf = new byte[index];
			System.arraycopy(buf, 0, tempBuf, 0, index);
			buf = tempBuf;

			str.close();
			buffer = buf;
			bufferStart = 0;
			bufferEnd = buffer.length;
			bufferSize = buffer.length;
			uncompressedFontSize = buffer.length;
			return true;
		} catch (IOException e) {
		}

		return false;
	}

	public void loadGlyphPath(int glyphIndex) {
		// by default we do nothing; subclasses override this.
		return;
	}

	/***************************************************************************/
	// The getters below check that the requested data is buffered
	// where bufferStart <= start and start+len <= bufferEnd.
	// If not, fillBuffer slides the buffer window over the font so that
	// it covers the request, keeping data that is already buffered.
/****************************************************************************/

    public int getSize() {
        // This is the buffered window length. It equals the font length only when the whole font
        // is buffered.
        return bufferEnd - bufferStart;
    }
    
	/* Get one signed byte */
	int getS8(int pos) throws FoFiBoundsException {
		int x;
		if ((pos < bufferStart) || (pos >= bufferEnd)) { // not in the buffer;
															// go get it in
			fillBuffer(pos, 1);
		}
		x = buffer[pos - bufferStart] & 0xff;
		if ((x & 0x80) != 0) {
			// Sign-extends, so 0x80 to 0xff become -128 to -1.
			x |= 0xffffff00;
		}
		return x;
	}

	/* Get one unsigned byte */
	int getU8(int pos) throws FoFiBoundsException {
		// simply index it and return it if already buffered
		if ((pos < bufferStart) || (pos >= bufferEnd)) { // not in the buffer;
															// go get it in
			fillBuffer(pos, 1);
		}
		return buffer[pos - bufferStart] & 0xff;
	}
	
	char getChar(int pos) throws FoFiBoundsException {
		if ((pos < bufferStart) || (pos >= bufferEnd)) { // not in the buffer;
															// go get it in
			fillBuffer(pos, 1);
		}
		return (char) (buffer[pos - bufferStart] & 0xff);
	}

	/* Get one signed two byte big-endian integer */
	int getS16BE(int pos) throws FoFiBoundsException {
		int x;

		// The second byte must also be buffered, so this needs pos + 1 < bufferEnd.
		if ((pos < bufferStart) || (pos + 1 >= bufferEnd)) { // not in the
																// buffer; go
																// get it in
			fillBuffer(pos, 2);
		}
		x = buffer[pos - bufferStart] & 0xff;
		x = (x << 8) + (buffer[pos - bufferStart + 1] & 0xff);
		if ((0x8000 & x) != 0) {
			// Sign-extends the 16-bit value, so 0xffff becomes -1.
			x |= 0xffff0000;
		}
		return x;
	}

	/* Get one unsigned two byte big-endian integer */
	int getU16BE(int pos) throws FoFiBoundsException {
		int x;

		if ((pos < bufferStart) || (pos + 1 >= bufferEnd)) { // not in the
																// buffer; go
																// get it in
			fillBuffer(pos, 2);
		}
		x = buffer[pos - bufferStart] & 0xff;
		return (x << 8) + (buffer[pos - bufferStart + 1] & 0xff);
	}

	/* get one signed four byte big-endian integer* */
	int getS32BE(int pos) throws FoFiBoundsException {
		int x;
		if ((pos < bufferStart) || (pos + 3 >= bufferEnd)) { // not in the
																// buffer; go
																// get it in
			fillBuffer(pos, 4);
		}
		pos -= bufferStart;
		x = buffer[pos] & 0xff;
		x = (x << 8) + (buffer[pos + 1] & 0xff);
		x = (x << 8) + (buffer[pos + 2] & 0xff);
		x = (x << 8) + (buffer[pos + 3] & 0xff);
		return x;
	}

	/* Get one unsigned four byte big-endian integer */
	int getU32BE(int pos) throws FoFiBoundsException {

		int x;
		if ((pos < bufferStart) || (pos + 3 >= bufferEnd)) { // not in the
																// buffer; go
																// get it in
			fillBuffer(pos, 4);
		}
		pos -= bufferStart;
		x = buffer[pos] & 0xff;
		x = (x << 8) + (buffer[pos + 1] & 0xff);
		x = (x << 8) + (buffer[pos + 2] & 0xff);
		x = (x << 8) + (buffer[pos + 3] & 0xff);
		return x;
	}

	/* Get an unsigned n byte big-endian integer */
	int getUVarBE(int pos, int size) throws FoFiBoundsException {
		int x, i;
		if ((pos < bufferStart) || (pos + size > bufferEnd)) { // not in the
																// buffer; go
																// get it in
			fillBuffer(pos, size);
		}
		pos -= bufferStart;
		x = 0;
		for (i = 0; i < size; ++i) {
			x = (x << 8) + (buffer[pos + i] & 0xff);
		}
		return x;
	}

	/* Get a String back */
	String getString(int pos, int strlen) throws FoFiBoundsException {
		if ((pos < bufferStart) || ((pos + strlen) > bufferEnd)) { // not in the
																	// buffer;
																	// go get it
																	// in
			fillBuffer(pos, strlen);
		}
		pos -= bufferStart;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < strlen; i++)
			s.append((char) (buffer[pos + i] & 0xff));
		return s.toString();
	}

	// just checks that a given region is filled and returns immediately if it
	// is
	// otherwise buffers the region.
	void checkRegion(int pos, int size) throws FoFiBoundsException {
		// pos + size < pos catches int overflow of the region end.
		if ((pos < bufferStart) || (pos + size < pos) || ((pos + size) > bufferEnd)) { // not
																				// in
																				// the
																				// buffer;
																				// go
																				// get
																				// it
																				// in
			fillBuffer(pos, size);
		}
	}

	// requests the region "pos - pos+size" to be buffered no matter how we have
	// to do it
	void fillBuffer(int pos, int size) throws FoFiBoundsException {
        // Requests past the decoded font length can never be satisfied, so they throw instead of
        // reading.
        if ((pos < 0) || (pos + size > uncompressedFontSize)) {
            throw new FoFiBoundsException();            
        }

		if (embFontStr instanceof FileStream) {
	        //  Buffering routine for FileStream
			FileStream fs = (FileStream) embFontStr;
            // Moves a full-size window so that it ends at pos + bufferSize, capped at the font
            // end, and starts from that end. With bufferSize 10000, font size 25000 and pos 20000,
            // the window becomes 15000 to 25000.
            int newEnd = Math.min(uncompressedFontSize, pos + bufferSize);
            int newStart = Math.max(0, newEnd - bufferSize);            
            int numKept = 0;

			// Overlap is reused only when the window moves forward inside the old one. With an old
			// window of 10000 to 20000, the 5000 bytes at 15000 are shifted down and only 20000 to
			// 25000 is read. Moving backward reads the whole window again.
			if ((newStart > bufferStart) && (newStart < bufferEnd)) {
				numKept = bufferEnd - newStart;
				System.arraycopy(buffer, newStart - bufferStart, buffer, 0, numKept);
			}
			fs.setRelPos(newStart + numKept);
			fs.read(buffer, numKept, newEnd - newStart - numKept);
			
			bufferStart = newStart;
			bufferEnd = newEnd;
		} else if ((embFontStr instanceof FastFlateStream) && (embFontStr.getNextStream() instanceof FileStream)) {
	        //  Buffering routine for FastFlateStream and FileStream underlying it
			FastFlateStream ffs = (FastFlateStream) embFontStr;
			
			int newEnd = Math.min(uncompressedFontSize, pos + bufferSize);
			int newStart = Math.max(0, newEnd - bufferSize);
			int numKept = 0;

			if ((newStart > bufferStart) && (newStart < bufferEnd)) {
				numKept = bufferEnd - newStart;
				System.arraycopy(buffer, newStart - bufferStart, buffer, 0, numKept);
			}
			ffs.setRelPos(newStart + numKept);
			ffs.bufferedRead(buffer, numKept, newEnd - newStart - numKept);
			
			bufferStart = newStart;
			bufferEnd = newEnd;
		} else {
        // the stream cannot be re-read at a given position
        throw new FoFiBoundsException();
        }
	}

}
