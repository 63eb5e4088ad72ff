/*
 * Reads PDF data from a byte array window, given by start and length, with a read position in
 * bufPtr. Sub-streams share the same array rather than copying it.
 */
package com.cylevex.reader.pdf;

public class MemStream extends BaseStream
{
	byte[] buf;
	int start;
	int length;
	int bufEnd;
	int bufPtr;

	public MemStream(byte[] bufA, int startA, int lengthA, PDFDict dictA)
	{
		super(dictA);
		this.buf = bufA;
		this.start = startA;
		this.length = lengthA;
		this.bufEnd = this.start + this.length;
		// Clamps both ends to the array, so reads never go past buf even if the length is too
		// large.
		if (this.start > this.buf.length)
			this.start = this.buf.length;
		if (this.bufEnd > this.buf.length)
			this.bufEnd = this.buf.length;
		this.bufPtr = this.start;
	}

	@Override
	PDFStream makeSubStream(int startA, boolean limited, int lengthA, PDFDict dictA)
	{
		int subLength;
		// An unlimited sub-stream, or one that would overrun, extends to this stream's end. For
		// example, with start 100 and length 50, a sub-stream at 120 asked for 100 bytes gets 30.
		if (!limited || startA + lengthA > this.start + this.length)
		{
			subLength = this.start + this.length - startA;
		}
		else
		{
			subLength = lengthA;
		}
		return new MemStream(this.buf, startA, subLength, dictA);
	}

	public void reset()
	{
		this.bufPtr = this.start;
	}

	public void close()
	{
	}

	@Override
	int getChar()
	{
		// Bytes are returned as 0 to 255, so -1 can mark the end.
		return this.bufPtr >= this.bufEnd ? -1 : (this.buf[this.bufPtr++] & 0xFF);
	}

	@Override
	int lookChar()
	{
		return this.bufPtr >= this.bufEnd ? -1 : (this.buf[this.bufPtr] & 0xFF);
	}

	public int read(byte[] tmpBuf, int off, int len)
	{
		int size = 0;
		if (this.bufPtr < this.bufEnd)
		{
			int copySize = Math.min(len, this.bufEnd - this.bufPtr);
			System.arraycopy(this.buf, this.bufPtr, tmpBuf, off, copySize);
			size = copySize;
			this.bufPtr += copySize;
		}
		// Returns -1 only at the end when bytes were requested; a request for zero bytes returns
		// 0.
		if (size <= 0 && len != 0)
			size = -1;
		return size;
	}

	@Override
	int getPos()
	{
		return this.bufPtr;
	}

	@Override
	void setPos(int pos, int dir)
	{
		// A negative dir measures pos back from the end. For example, with start 100 and length
		// 50, pos 10 gives 140, and the result is clamped into the window.
		if (dir >= 0)
		{
			this.bufPtr = pos;
		}
		else
		{
			this.bufPtr = this.start + this.length - pos;
		}
		if (this.bufPtr < this.start)
		{
			this.bufPtr = this.start;
		}
		else if (this.bufPtr > this.start + this.length)
		{
			this.bufPtr = this.start + this.length;
		}
	}

	@Override
	int getLength()
	{
		return this.length;
	}

	@Override
	int getStart()
	{
		return this.start;
	}

	@Override
	void moveStart(int delta)
	{
		// Shrinks length by the same delta so the end stays put, and rewinds to the new start.
		this.start += delta;
		this.length -= delta;
		this.bufPtr = this.start;
	}

	byte[] readFully()
	{
		// Copies the whole window from start, whatever the current read position.
		byte[] buf2 = new byte[this.length];
		System.arraycopy(this.buf, this.start, buf2, 0, this.length);
		return buf2;
	}
}
