/*
 * Decodes an LZW-compressed PDF stream one byte at a time. Codes are pulled from the underlying
 * stream by getCode at a width of 9 to 12 bits, and processNextCode expands each one into seqBuf
 * while growing the string table. getChar, lookChar and getRawChar then hand out seqBuf bytes.
 * When a usable predictor is configured, getChar and lookChar read through StreamPredictor
 * instead, which is built around this stream, while getRawChar always returns plain decoded bytes.
 * reset and clearTable must restore the bit buffer and table state together, or the code width
 * falls out of step with the data.
 */
package com.cylevex.reader.pdf;

class LZWStream extends FilterStream
{
	/**
	 * Each code from 258 up stores the code of its prefix in head, its last byte in tail and its
	 * total length, so a string is rebuilt by walking head links back to a literal byte.
	 */
	private static class LZWDecodeTab
	{
		int[] length;
		int[] head;
		byte[] tail;

		LZWDecodeTab()
		{
			length = new int[4097];
			head = new int[4097];
			tail = new byte[4097];
		}
	}

	/**
	 * Offset added to nextCode before width checks: with 1, the width grows one code earlier than
	 * with 0.
	 */
	private int early;
	private boolean eof;
	/**
	 * Holds unread bits in its low end; only the low inputBits bits are meaningful.
	 */
	private int inputBuf;
	private int inputBits;
	private LZWDecodeTab table;
	private int nextCode;
	private int nextBits;
	/**
	 * Holds the expanded string of the current code; seqIndex is the read position and seqLength
	 * the end.
	 */
	private byte[] seqBuf;
	private int seqIndex;
	private int seqLength;
	private int prevCode;
	/**
	 * First byte of the most recent string, used both as the tail of the next table entry and for
	 * a code that is not yet in the table.
	 */
	private byte newChar;
	/**
	 * True right after a table clear, when the next code has no previous code to form an entry
	 * with.
	 */
	private boolean first;
	private StreamPredictor pred;

	LZWStream(PDFStream stream, int predictor, int columns, int colors, int bits, int earlyVal)
	{
		super(stream);

		if (predictor != 1)
		{
			this.pred = new StreamPredictor(this, predictor, columns, colors, bits);
			// A predictor that fails its own checks is dropped, so output is then the raw decoded
			// bytes.
			if (!this.pred.isOk())
				this.pred = null;
		}
		else
		{
			this.pred = null;
		}
		this.early = earlyVal;
		this.eof = false;
		this.inputBits = 0;
		this.table = new LZWDecodeTab();
		this.seqBuf = new byte[4097];
		this.clearTable();
	}

	public void reset()
	{
		this.str.reset();
		this.eof = false;
		this.inputBits = 0;
		this.clearTable();
	}

	int getChar()
	{
		int c = -1;
		if (this.pred != null)
		{
			c = this.pred.getChar();
		}
		else if (!this.eof && (this.seqIndex < this.seqLength || this.processNextCode()))
		{
			c = this.seqBuf[this.seqIndex++] & 0xff;
		}
		return c;
	}

	int lookChar()
	{
		int c = -1;
		if (this.pred != null)
		{
			c = this.pred.lookChar();
		}
		else if (!this.eof && (this.seqIndex < this.seqLength || this.processNextCode()))
		{
			c = this.seqBuf[this.seqIndex] & 0xff;
		}
		return c;
	}

	int getRawChar()
	{
		// Always bypasses the predictor.
		return !this.eof && (this.seqIndex < this.seqLength || this.processNextCode()) ? this.seqBuf[this.seqIndex++] & 0xff : -1;
	}

	private boolean processNextCode()
	{
		boolean result = false;
		while (true)
		{
			int code = this.getCode();
			// Code 257 is end of data; running out of input also ends the stream.
			if (code == -1 || code == 257)
			{
				this.eof = true;
				break;
			}
			if (code != 256)
			{
				// The table is full at 4097 entries, so a clear code was required; it is cleared
				// here to keep decoding.
				if (this.nextCode >= 4097)
				{
					PDFError.error(this.getPos(), "Bad LZW stream - expected clear-table code");
					this.clearTable();
				}
				// The previous string length plus one is the length of the entry formed from the
				// previous string and this string's first byte.
				int newSeqLength = this.seqLength + 1;
				int j;
				if (code < 256)
				{
					this.seqBuf[0] = (byte)code;
					this.seqLength = 1;
				}
				else if (code < this.nextCode)
				{
					this.seqLength = this.table.length[code];
					int i = this.seqLength - 1;
					j = code;
					// Fills seqBuf from the end backwards; the code left in j when the loop ends
					// is the literal first byte.
					while (i > 0)
					{
						this.seqBuf[i] = this.table.tail[j];
						j = this.table.head[j];
						--i;
					}
					this.seqBuf[0] = (byte)j;
				}
				else if (code == this.nextCode)
				{
					// For a code equal to nextCode, seqBuf still holds the previous string, so
					// appending its first byte gives the string. For example, previous "ab" gives
					// "aba".
					this.seqBuf[this.seqLength] = this.newChar;
					++this.seqLength;
				}
				else
				{
					PDFError.error(this.getPos(), "Bad LZW stream - unexpected code");
					this.eof = true;
					break;
				}
				this.newChar = this.seqBuf[0];
				if (this.first)
				{
					this.first = false;
				}
				else
				{
					this.table.length[this.nextCode] = newSeqLength;
					this.table.head[this.nextCode] = this.prevCode;
					this.table.tail[this.nextCode] = this.newChar;
					++this.nextCode;
					// For example, with early 1 the width becomes 10 once nextCode reaches 511;
					// with early 0 it becomes 10 at 512.
					if (this.nextCode + this.early == 512)
					{
						this.nextBits = 10;
					}
					else if (this.nextCode + this.early == 1024)
					{
						this.nextBits = 11;
					}
					else if (this.nextCode + this.early == 2048)
					{
						this.nextBits = 12;
					}
				}
				this.prevCode = code;
				this.seqIndex = 0;
				result = true;
				break;
			}
			// Code 256 clears the table, and the loop then reads the next code at 9 bits.
			this.clearTable();
		}
		return result;
	}

	private void clearTable()
	{
		// Codes 256 and 257 are the clear and end codes, so new entries start at 258.
		this.nextCode = 258;
		this.nextBits = 9;
		this.seqIndex = this.seqLength = 0;
		this.first = true;
	}

	private int getCode()
	{
		int result;
		while (this.inputBits < this.nextBits)
		{
			int c = this.str.getChar();
			if (c == -1)
			{
				return -1;
			}
			this.inputBuf = this.inputBuf << 8 | (c & 0xff);
			this.inputBits += 8;
		}
		// Takes the nextBits bits just above the leftover bits. For example, with 12 bits buffered
		// and a width of 9, it shifts right by 3 and masks to 511.
		int code = this.inputBuf >>> this.inputBits - this.nextBits & (1 << this.nextBits) - 1;
		this.inputBits -= this.nextBits;
		result = code;
		return result;
	}

	String getPSFilter(int psLevel, String indent)
	{
		String s;
		// A predictor cannot be expressed in this PostScript filter, so null makes callers fall
		// back.
		if (psLevel < 2 || this.pred != null)
		{
			return null;
		}
		String s1;
		if ((s1 = this.str.getPSFilter(psLevel, indent)) == null)
		{
			return null;
		}
		s1 = s1 + indent + "<< ";
		// EarlyChange defaults to 1 in PDF and PostScript, so it is written only when it differs.
		if (this.early == 0)
		{
			s1 = s1 + "/EarlyChange 0 ";
		}
		s1 = s1 + ">> /LZWDecode filter\n";
		return s1;
	}

	boolean isBinary(boolean last)
	{
		// Passes true whatever last is.
		return this.str.isBinary(true);
	}
}
