/*
 * Builds PNG byte streams on a DataOutputStream: signature, IHDR, an optional PLTE and tRNS, then
 * IDAT and IEND. Each chunk is buffered in an inner Chunk, which keeps a CRC32 over its type and
 * data and is written as length, type, data and CRC. Raw pixel rows are wrapped in a zlib stream
 * of stored (uncompressed) deflate blocks, with a filter byte per row and an Adler-32 trailer.
 * Precompressed data is copied as is. writePNGHeader writes everything before the image data, and
 * writePNG writes the whole file.
 */
package com.cylevex.reader.render;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class PNGWriter {
	/**
	 * width and height are in pixels, comps is components per pixel and bitDepth is bits per
	 * component.
	 */
	int width, height, bitDepth, comps, indexComps;

	public PNGWriter(int widthA, int heightA, int bitDepthA, int compsA) {
		width = widthA;
		height = heightA;
		bitDepth = bitDepthA;
		comps = compsA;
	}

	/**
	 * The CRC covers the type and the data but not the length, as PNG requires.
	 */
	private final class Chunk {
		CRC32 crcEngine = new CRC32();
		int type;
		ByteArrayOutputStream bos;
		DataOutputStream dos;

		public Chunk(int typeA, int size) {
			crcEngine = new CRC32();

			// size is only an initial capacity hint; zero lets the buffer grow from its default.
			if (size > 0)
				bos = new ByteArrayOutputStream(size);
			else
				bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			type = typeA;
			updateCRC(type);
		}

		/**
		 * Feeds the int in big-endian byte order, which matches the bytes
		 * DataOutputStream.writeInt emits.
		 */
		private void updateCRC(int v) {
			crcEngine.update((v >> 24) & 0x000000ff);
			crcEngine.update((v >> 16) & 0x000000ff);
			crcEngine.update((v >> 8) & 0x000000ff);
			crcEngine.update(v & 0x000000ff);
		}

		public void write(byte[] b, int off, int len) throws IOException,
				OutOfMemoryError {
			dos.write(b, off, len);
			crcEngine.update(b, off, len);
		}

		public void writeByte(int b) throws IOException, OutOfMemoryError {
			dos.writeByte(b);
			// CRC32.update(int) uses only the low 8 bits, the same byte that writeByte stores.
			crcEngine.update(b);
		}

		public void writeInt(int v) throws IOException, OutOfMemoryError {
			dos.writeInt(v);
			updateCRC(v);
		}

		public void writeOut(DataOutputStream out) throws IOException,
				OutOfMemoryError {
			dos.flush();
			// The length counts only the buffered data bytes, not the type or the CRC.
			out.writeInt(bos.size());
			out.writeInt(type);
			bos.writeTo(out);
			// getValue returns a long; the cast keeps the low 32 bits for writeInt.
			int crc = (int) crcEngine.getValue();
			out.writeInt(crc);
		}
	}

	private void writeIEND(DataOutputStream dos) throws IOException,
			OutOfMemoryError {
		// IEND carries no data, so it is written with length 0.
		Chunk chunk = new Chunk('I' << 24 | 'E' << 16 | 'N' << 8 | 'D', 0);
		chunk.writeOut(dos);
	}

	private void writeIDAT(DataOutputStream dos, byte[] imgData,
			int imageDataSize, boolean bCompressed) throws IOException,
			OutOfMemoryError {
		int size;
		if (bCompressed)
			size = imageDataSize + 12;
		else
			size = 0;

		Chunk chunk = new Chunk('I' << 24 | 'D' << 16 | 'A' << 8 | 'T', size);

		if (!bCompressed) {
			Adler32 adler32 = new Adler32();
			// The zlib header 0x78 0x01 selects deflate with a 32K window; 0x7801 = 30721 = 991 *
			// 31, which satisfies the header check.
			chunk.writeByte(0x78);
			chunk.writeByte(0x01);

			// Rows are rounded up to whole bytes: for width 10, one component and 1 bit, (10 + 7)
			// / 8 = 2 bytes, plus 1 filter byte gives 3.
			int widthBytes = (this.width * comps * bitDepth + 7) / 8;
			int outputWidthBytes = 1 + widthBytes;
			final int kMaxDataSize = 32000; // keep this low enough that we
											// don't overflow anything
			int linesInBlock = Math.min(height, Math.max(1, kMaxDataSize / outputWidthBytes));
			byte[] buf = new byte[linesInBlock * outputWidthBytes];
			int linesWritten = 0, bytesInBlock = 0;
			for (int i = 0; i < this.height; i++) {
				// A stored block header precedes each group: a byte holding the final bit with
				// type 00, then LEN in little-endian order, then its one's complement NLEN.
				if (linesWritten == 0) {
					bytesInBlock = linesInBlock * outputWidthBytes;
					byte b = 0;
					// The block is final when its rows reach the last image row.
					if (i + linesInBlock == this.height)
						b = 1;
					chunk.writeByte(b); // final block flag

					b = (byte) bytesInBlock;
					chunk.writeByte(b); // lower byte
					b = (byte) (bytesInBlock >> 8);
					chunk.writeByte(b); // upper byte

					b = (byte) (0xffff ^ bytesInBlock);
					chunk.writeByte(b); // lower byte 1's complement
					b = (byte) ((0xffff ^ bytesInBlock) >> 8);
					chunk.writeByte(b); // upper byte 1's complement
				}
				// Filter type 0 (None) is prefixed to every row.
				buf[linesWritten * outputWidthBytes] = 0;
				System.arraycopy(imgData, i * widthBytes, buf, linesWritten * outputWidthBytes + 1,
						widthBytes);

				if (++linesWritten == linesInBlock) {
					// Adler-32 runs over the uncompressed payload only, not the block headers.
					adler32.update(buf, 0, bytesInBlock);

					chunk.write(buf, 0, bytesInBlock);
					linesWritten = 0;
					// The next block is limited to the rows that remain. For height 25 with 10
					// rows per block, the blocks hold 10, 10 and then min(25 - 19 - 1, 10) = 5
					// rows, and 20 + 5 == 25 marks the last block final.
					linesInBlock = Math.min(height - i - 1, Math.max(1, kMaxDataSize
							/ outputWidthBytes));
				}
			}

			int adler = (int) adler32.getValue();

			// The Adler-32 trailer is written big-endian through the chunk, so the chunk CRC
			// covers it.
			chunk.writeInt(adler);
		} else {
			chunk.write(imgData, 0, imageDataSize);
		}

		chunk.writeOut(dos);
	}

	private void writeIHDR(DataOutputStream dos, byte[] color)
			throws IOException, OutOfMemoryError {
		Chunk chunk = new Chunk('I' << 24 | 'H' << 16 | 'D' << 8 | 'R', 0);

		chunk.writeInt(width); // width
		chunk.writeInt(height); // height
		chunk.writeByte(bitDepth); // bitDepth

		// Color type 3 (palette) is used for 1-bit data or one component with a color table, 0
		// (grayscale) for one component without one, and 2 (truecolor) otherwise.
		if ((bitDepth == 1 || (comps == 1 && color != null)))
			chunk.writeByte(3); // colorType
		else if (comps == 1 && color == null)
			chunk.writeByte(0); // colorType
		else
			chunk.writeByte(2); // colorType

		// The zeros mean deflate compression, adaptive filtering and no interlace.
		chunk.writeByte(0); // compression
		chunk.writeByte(0); // filter
		chunk.writeByte(0); // interlace

		chunk.writeOut(dos);
	}

	private void writePalette(DataOutputStream dos, byte[] color, boolean bInvert)
			throws IOException, OutOfMemoryError {
		Chunk chunk = new Chunk('P' << 24 | 'L' << 16 | 'T' << 8 | 'E', 0);

		// A 1-bit palette has two entries, and entry 0 is written first.
		if (bitDepth == 1) { // colors are white/black for 0/1, unless a
								// color is explicitly specified
			if (!bInvert) {
				if (color != null) {
					chunk.writeByte(color[0]);
					chunk.writeByte(color[1]);
					chunk.writeByte(color[2]);
					// A six-byte color array supplies both entries; otherwise the second entry is
					// black.
					if (color.length == 6) {
						chunk.writeByte(color[3]);
						chunk.writeByte(color[4]);
						chunk.writeByte(color[5]);
					} else {
						chunk.writeByte(0x00);
						chunk.writeByte(0x00);
						chunk.writeByte(0x00);
					}
				} else {
					chunk.writeByte(0xff);
					chunk.writeByte(0xff);
					chunk.writeByte(0xff);

					chunk.writeByte(0x00);
					chunk.writeByte(0x00);
					chunk.writeByte(0x00);
				}
			} else
			// If the image bits are "inverted", color 0 and color 1 are
			// reversed.
			{
				// Inverted bits swap the two entries, so the same colors map to the flipped
				// indices.
				if (color != null) {
					if (color.length == 6) {
						chunk.writeByte(color[3]);
						chunk.writeByte(color[4]);
						chunk.writeByte(color[5]);
					} else {
						chunk.writeByte(0x00);
						chunk.writeByte(0x00);
						chunk.writeByte(0x00);
					}
					chunk.writeByte(color[0]);
					chunk.writeByte(color[1]);
					chunk.writeByte(color[2]);
				} else {
					chunk.writeByte(0x00);
					chunk.writeByte(0x00);
					chunk.writeByte(0x00);

					chunk.writeByte(0xff);
					chunk.writeByte(0xff);
					chunk.writeByte(0xff);
				}
			}
		} else {
			// This branch is reached only with one component and a non-null color, whose bytes are
			// copied as RGB triplets.
			for (int i = 0; i < color.length; i++)
				chunk.writeByte(color[i]);
		}

		chunk.writeOut(dos);
	}

	private void writeTransparency(DataOutputStream dos, byte[] color,
			byte[] alpha, boolean bInvert) throws IOException, OutOfMemoryError {
		Chunk chunk = new Chunk('t' << 24 | 'R' << 16 | 'N' << 8 | 'S', 0);

		// The first listed color stays opaque and the second is transparent in both orders,
		// because the alpha order is swapped along with the palette.
		if (bitDepth == 1) { // the alpha array for 1 bit palette format is a
								// single byte alpha for 1 or 0, respective to
								// palette color0 or 1
			if (!bInvert) {
				chunk.writeByte(0xff);
				chunk.writeByte(0x00);
			} else {
				chunk.writeByte(0x00);
				chunk.writeByte(0xff);
			}
		} else if (comps == 3) {
			// for RGB colors, the given color is the transparent color key
			chunk.writeByte(0x00);
			chunk.writeByte(color[0]);
			chunk.writeByte(0x00);
			chunk.writeByte(color[1]);
			chunk.writeByte(0x00);
			chunk.writeByte(color[2]);
		} else {
			// Other cases copy the alpha bytes as given; a null alpha leaves the chunk with no
			// data.
			if (alpha != null) {
				chunk.write(alpha, 0, alpha.length);
			}
		}

		chunk.writeOut(dos);
	}

	public void writePNGHeader(DataOutputStream dos, byte[] color,
			byte[] alpha, boolean bTransparent, boolean bInvert)
			throws IOException, OutOfMemoryError {
		writeSignature(dos);
		writeIHDR(dos, color);
		// This uses the same test as color type 3 in writeIHDR, so a palette is written exactly
		// when the header declares indexed color.
		if (bitDepth == 1 || (comps == 1 && color != null)) { // indexed color
			writePalette(dos, color, bInvert);
		}

		if (bTransparent) {
			writeTransparency(dos, color, alpha, bInvert);
		}
	}

	public void writePNG(DataOutputStream dos, byte[] imgData,
			int imageDataSize, boolean bCompressed, byte[] color, byte[] alpha,
			boolean bTransparent, boolean bInvert) throws IOException,
			OutOfMemoryError {
		writeSignature(dos);
		writeIHDR(dos, color);
		if (bitDepth == 1 || (comps == 1 && color != null)) { // indexed color
			writePalette(dos, color, bInvert);
		}

		if (bTransparent) {
			writeTransparency(dos, color, alpha, bInvert);
		}

		// The image data and end marker follow the header chunks, which are written in the same
		// order as writePNGHeader.
		writeIDAT(dos, imgData, imageDataSize, bCompressed);
		writeIEND(dos);
	}

	private void writeSignature(DataOutputStream dos) throws IOException,
			OutOfMemoryError {
		// The fixed eight-byte PNG signature.
		dos.writeByte(0x89);
		dos.writeByte((byte) 'P');
		dos.writeByte((byte) 'N');
		dos.writeByte((byte) 'G');
		dos.writeByte(0x0D);
		dos.writeByte(0x0A);
		dos.writeByte(0x1A);
		dos.writeByte(0x0A);
	}
}
