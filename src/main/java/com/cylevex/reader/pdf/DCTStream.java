/*
 * Decodes baseline and progressive JPEG (DCT) image data read from a wrapped PDF stream into 8-bit
 * samples per component. reset() parses the marker segments with readHeader, filling the
 * quantization tables, Huffman tables, frame geometry and scan parameters. Progressive or
 * non-interleaved images are decoded scan by scan into whole-image frame buffers and then
 * converted by decodeImage. Interleaved baseline images are decoded one MCU row at a time into row
 * buffers, on demand, as getChar, lookChar, readGrayLine or readLine consume rows. The bit readers
 * share bitShifter and numBitsInShifter; readLine uses a separate block-buffered reader (bitBuf)
 * with its own input position, so one stream should be consumed through one of the two paths.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;
import java.util.Arrays;

//------------------------------------------------------------------------
// DCTStream
//------------------------------------------------------------------------

class DCTStream extends FilterStream {

    /**
     * Per-component frame parameters from the SOF segment; prevDC carries the running DC value
     * from block to block and is cleared by restart().
     */
    private static class CompInfo {

	int id;				// component ID
	/**
	 * checkCompInfo limits both factors to 1..4, so the divisions of mcuWidth and mcuHeight by
	 * them never divide by zero.
	 */
	int hSample, vSample;		// horiz/vert sampling resolutions
	/**
	 * Limited to 0..3 by checkCompInfo, so it always indexes one of the four quantTables.
	 */
	int quantTable;			// quantization table number
	int prevDC;			// DC coefficient accumulator

    }

    /**
     * Parameters of the most recent SOS segment, overwritten by readScanInfo for each scan; the
     * arrays are indexed by frame component index, not by position within the scan.
     */
    private static class ScanInfo {

	boolean[] comp = new boolean[4];	// comp[i] is set if
						//   component i is
						//   included in this scan
	int numComps;			// number of components in the scan
	/**
	 * readScanInfo rejects table numbers of 4 or more, so these index dcHuffTables and
	 * acHuffTables directly.
	 */
	int dcHuffTable[];		// dc[i] is the DC Huffman table
	// number to use for component i
	int acHuffTable[];		// ac[i] is the AC Huffman table
	// number to use for component i
	int firstCoeff, lastCoeff;	// first and last DCT coefficient
	/**
	 * Taken from the high and low nibbles of the last SOS byte; in progressive scans al is the
	 * left shift applied to decoded values, and ah == 0 selects a first pass rather than a
	 * refinement pass.
	 */
	int ah, al;			// successive approximation
				// parameters

	ScanInfo() {
	    dcHuffTable = new int[4];
	    acHuffTable = new int[4];
	}

    }

    /**
     * Canonical Huffman decoding data indexed by code length 1..16, with slot 0 unused. A code of
     * length L is valid when it is below diffCode[L], and its symbol is sym[firstSym[L] + code -
     * firstCode[L]].
     */
    private static class HuffTable {

        byte[] firstSym;   // index of first symbol
        short[] firstCode;  // first code
        short[] numCodes;   // number of codes
        short[] diffCode;   // first code past this length
        byte[] sym;        // symbols
	
	/**
	 * Built lazily by loadLookupTable for the fast path: for every 8-bit prefix, the length of the
	 * code it starts with, or 9 when no code of 8 bits or fewer matches.
	 */
	int[] lengthLookup;
	/**
	 * Symbol decoded for each 8-bit prefix, paired with lengthLookup; 0 where the prefix needs
	 * more than 8 bits.
	 */
	int[] valueLookup;

	/**
	 * Arrays have 17 slots so code lengths 1..16 can be used as indices without an offset.
	 */
	HuffTable() {
	    firstSym   = new byte[17];
            firstCode  = new short[17];
            numCodes   = new short[17];
            diffCode   = new short[17];
            sym        = new byte[256];
	    // Null marks the fast lookup as not built yet; loadLookupTable builds it once and returns
	    // early on every later call.
	    lengthLookup = null;
	    valueLookup  = null;
	}

    }

    /**
     * Trig constants are scaled by 4096: cos(pi/16) is about 0.98079, and 0.98079 * 4096 is about
     * 4017. Products with them are shifted right by 12 (or by 8 where the operand already carries
     * a factor of 16).
     */
    static private final int dctCos1      = 4017;  //  cos(pi/16)
    static private final int dctSin1      =  799;  //  sin(pi/16)
    static private final int dctCos3      = 3406;  //  cos(3*pi/16)
    static private final int dctSin3      = 2276;  //  sin(3*pi/16)
    static private final int dctCos6      = 1567;  //  cos(6*pi/16)
    static private final int dctSin6      = 3784;  //  sin(6*pi/16)

    /**
     * Also scaled by 4096: sqrt(2) * 4096 is about 5793, and half of that is about 2896.
     */
    static private final int dctSqrt2     = 5793;  //  sqrt(2)
    static private final int dctSqrt1d2   = 2896;  //  sqrt(2) / 2
    
    /**
     * Colour coefficients are scaled by 65536: 1.402 * 65536 is about 91881. The conversions add
     * 32768 before shifting right by 16, so results round to nearest.
     */
    static private final int dctCrToR     =  91881;// 1.40200
    static private final int dctCbToG     = -22553;//-0.34414
    static private final int dctCrToG     = -46802;//-0.71414
    static private final int dctCbToB     = 116130;// 1.77200

    /**
     * dctClip[v + dctClipOffset] clamps v to 0..255 for any v from -256 to 511.
     */
    static private final int dctClipOffset = 256;
    /**
     * Shared by all instances and filled once, by the first constructor call, through the
     * dctClipInit flag.
     */
    static private int[] dctClip = new int[768];
    static private boolean dctClipInit = false;

    /**
     * Maps zigzag position k to the row-major index (row * 8 + column) in an 8x8 block; decoded
     * coefficients and DQT entries are both stored through it, so blocks and quantization tables
     * use the same natural order.
     */
    private static final int dctZigZag[] = {
        0,
        1,
        8,
        16,
        9,
        2,
        3,
        10,
        17,
        24,
        32,
        25,
        18,
        11,
        4,
        5,
        12,
        19,
        26,
        33,
        40,
        48,
        41,
        34,
        27,
        20,
        13,
        6,
        7,
        14,
        21,
        28,
        35,
        42,
        49,
        56,
        57,
        50,
        43,
        36,
        29,
        22,
        15,
        23,
        30,
        37,
        44,
        51,
        58,
        59,
        52,
        45,
        38,
        31,
        39,
        46,
        53,
        60,
        61,
        54,
        47,
        55,
        62,
        63
    };
	
	// For downsampling, at each downsampling factor, how many
	// entries in dctZigZag do we need to read...
	private static final int dctZigZagDownsampleRead[] = {
		64, // invalid
		64, // no downsampling
		25, // factor 2
		25, // factor 2
		5, // factor 4
		5, // factor 4
		5, // factor 4
		5, // factor 4
		1  // factor 8
	};
	
    /**
     * Number of bytes fillBitBuf requests from the wrapped stream per call.
     */
    private static final int bitBufSize = 4096;
    private static final int lookupSize = 8;
    
    /**
     * Four tables of 64 entries, kept in natural row-major order so that entry n multiplies
     * coefficient n directly in the transforms.
     */
    private short[][] quantTables;
    private int numQuantTables;
    private HuffTable[] dcHuffTables;
    private HuffTable[] acHuffTables;
    private int numDCHuffTables;
    private int numACHuffTables;
	/**
	 * True when the current scan contains every frame component; together with progressive it
	 * selects whole-frame decoding or row streaming.
	 */
	boolean interleaved;
	boolean progressive;
    private int width, height;		// image dimensions
    /**
     * MCU size in pixels: 8 times the largest sampling factor; for example Y at 2x2 with Cb and Cr
     * at 1x1 gives 16x16.
     */
    private int mcuWidth, mcuHeight;	// size of min coding unit
    /**
     * Image size rounded up to whole MCUs; for example width 100 with mcuWidth 16 gives bufWidth
     * 112.
     */
    private int bufWidth, bufHeight;	// frame buffer size
    private CompInfo[] compInfo;
    private int numComps;		// number of components in image
    /**
     * -1 asks reset to decide from the markers; 0 keeps component values as decoded; any other
     * value applies the YCbCr-to-RGB conversion. An APP14 marker can set it directly.
     */
    private int colorXform;		// need YCbCr-to-RGB transform?
    private boolean gotJFIFMarker;	// got JFIF marker?
    private ScanInfo scanInfo;		// used in scan / restart
    private int restartInterval;	// restart interval
    /**
     * One bufWidth * bufHeight array per component, used only in the whole-frame mode: it holds
     * DCT coefficients while scans are read and pixel samples once decodeImage has run.
     */
    private int[][] frameBuf;		// buffer for frame data
    /**
     * rowBuf[component][row] holds one MCU row of samples, bufWidth long. 32 row slots cover the
     * largest MCU height (4 * 8); only mcuHeight rows are allocated.
     */
    private int[][][] rowBuf;		//   used when decoding an MCU row
    /**
     * rowBuf0..rowBuf3 alias rowBuf[0..3] so the per-pixel loops need one index less.
     */
    private int[][] rowBuf0;
    private int[][] rowBuf1;
    private int[][] rowBuf2;
    private int[][] rowBuf3;
    private int[] dataCopyBuf64;	//   all-zero block used to clear data units
	
    /**
     * Count of output rows delivered; reaching height means end of data, so error paths set y =
     * height to make every reader stop.
     */
    private int y;			// current row
    /**
     * Row within the current row buffers; when it reaches mcuHeight the next MCU row must be
     * decoded.
     */
    private int dy;			// current row in the MCU block, 0..mcuHeight-1
    private int comp;			// current component
    private int x;			// current pixel within the row
    /**
     * MCUs left before the next restart marker is due; restartMarker cycles through 0xd0..0xd7.
     */
    private int restartCtr;		// current position in restart cycle
    private int restartMarker;		// next restart marker
    /**
     * Number of following blocks in the current progressive AC scan that carry no new
     * coefficients.
     */
    private int eobRun;		// EOB run count (for progressive JPEG)
	
	/**
	 * Input block for the fast path: bitBufIndex is the next unread byte and bitBufMaxIndex the
	 * count of valid bytes (-1 after a read error).
	 */
	private byte[] bitBuf;
	private int bitBufIndex;
	private int bitBufMaxIndex;
	/**
	 * Marker byte met after an 0xFF while filling the bit shifter, held until readMarkerFast
	 * returns it; -1 when none is pending.
	 */
	private int savedMarker;

	/**
	 * Pending input bits sit in the low numBitsInShifter bits, most significant first; the slow
	 * readers keep at most 8 bits, the fast path up to 32.
	 */
	private int bitShifter;
	private int numBitsInShifter;
    
    /**
     * colorTransform -1 means the colour handling is decided when the header is parsed. Only
     * fixed-size per-component objects are made here; image-sized buffers are allocated by reset
     * once the frame size is known.
     */
    DCTStream(PDFStream str, int colorTransform) {

	super (str);
	compInfo = new CompInfo[4];
	scanInfo = new ScanInfo();
	quantTables = new short[4][64];
	numQuantTables = 0;
	dcHuffTables = new HuffTable[4];
	acHuffTables = new HuffTable[4];
	numDCHuffTables = 0;
	numACHuffTables = 0;
	rowBuf = new int[4][32][];
	rowBuf0 = rowBuf[0];
	rowBuf1 = rowBuf[1];
	rowBuf2 = rowBuf[2];
	rowBuf3 = rowBuf[3];
	frameBuf = new int[4][];
	
	dataCopyBuf64 = new int[ 64 ];
	
	colorXform = colorTransform;
	progressive = interleaved = false;
	width = height = 0;
	mcuWidth = mcuHeight = 0;
	numComps = 0;
	comp = 0;
	x = y = dy = 0;
	for (int i = 0; i < 4; ++i) {
	    compInfo[i] = new CompInfo();
	    dcHuffTables[i] = new HuffTable();
	    acHuffTables[i] = new HuffTable();
	    for (int j = 0; j < 32; ++j) {
		rowBuf[i][j] = null;
	    }
	    frameBuf[i] = null;
	}
	
	// Fills the three regions of the clip table; for example dctClip[-5 + 256] = 0, dctClip[100 +
	// 256] = 100 and dctClip[300 + 256] = 255.
	if (!dctClipInit) {
	    int i;
	    for (i = -dctClipOffset; i < 0; ++i) {
		dctClip[i + dctClipOffset] = 0;
	    }
	    for (i = 0; i < 256; ++i) {
		dctClip[i + dctClipOffset] = i;
	    }
	    for (i = 256; i < 256 + dctClipOffset; ++i) {
		dctClip[i + dctClipOffset] = 255;
	    }
	    dctClipInit = true;
	}
    }
    
	/**
	 * Rewinds the wrapped stream and parses the header again; it must run before any samples are
	 * read. Counters and flags are cleared first so that values from an earlier pass do not carry
	 * over.
	 */
	public void reset() {

	str.reset();
	progressive = interleaved = false;
	width = height = 0;
	numComps = 0;
	numQuantTables = 0;
	numDCHuffTables = 0;
	numACHuffTables = 0;
	gotJFIFMarker = false;
	restartInterval = 0;
	// readHeader fails on a bad header or on EOI before any SOS; setting y to height makes every
	// reader report end of data.
	if (!readHeader()) {
	   y = height;
	   return;
	}
	
	// compute MCU size
	if (numComps == 1) {
	    // A single-component image has one block per MCU whatever sampling factors it declares, so
	    // the factors are forced to 1.
	    compInfo[0].hSample = compInfo[0].vSample = 1;
	}
	// The MCU extent is set by the largest horizontal and vertical factors over all components.
	mcuWidth = compInfo[0].hSample;
	mcuHeight = compInfo[0].vSample;
	for (int comp = 1; comp < numComps; ++comp) {
	    if (compInfo[comp].hSample > mcuWidth) {
		mcuWidth = compInfo[comp].hSample;
	    }
	    if (compInfo[comp].vSample > mcuHeight) {
		mcuHeight = compInfo[comp].vSample;
	    }
	}
	// Converts factors to pixels; factors 2 and 2 give a 16x16 MCU.
	mcuWidth *= 8;
	mcuHeight *= 8;
	
	// initialize the color transform
	if (colorXform == -1) {
	    // Three components are treated as YCbCr when a JFIF marker was seen or the IDs are not the
	    // ones tested below; any other component count gets no conversion.
	    if (numComps == 3) {
		if (gotJFIFMarker) {
		    colorXform = 1;
		} else if (compInfo[0].id == 82 && compInfo[1].id == 71 && compInfo[2].id == 66) {  // ASCII "RGB"
		    colorXform = 0;
		} else {
		    colorXform = 1;
		}
	    } else {
		colorXform = 0;
	    }
	}
	
	
	// Whole-frame path: each scan adds coefficients into frameBuf, and decodeImage turns all of
	// them into pixels once the last scan is read.
	if ( progressive || !interleaved ) {
	    // For progressive or non-interleaved, we read the entire image into memory
	    
	    // initialize the frame buffers
	    bufWidth = ((width + mcuWidth - 1) / mcuWidth) * mcuWidth;
	    bufHeight = ((height + mcuHeight - 1) / mcuHeight) * mcuHeight;
	    // The product is checked in long arithmetic because the int array size would overflow; for
	    // example 50000 * 50000 exceeds Integer.MAX_VALUE.
	    if ((long) bufWidth * bufHeight > Integer.MAX_VALUE) {
		PDFError.error(getPos(), "Bad DCT image size");
		y = height;
		return;
	    }
	    for (int i = 0; i < numComps; ++i) {
		frameBuf[i] = new int[ bufWidth * bufHeight ];
		// Progressive scans accumulate into these buffers, so every coefficient must start at
		// zero.
		Arrays.fill( frameBuf[i], 0 );
	    }
	    
	    // Each pass decodes one scan; readHeader then consumes tables and markers up to the next
	    // SOS and returns false at EOI, which ends the loop.
	    do {
		// Restart markers are numbered from 0xd0 again in every scan, and restart() clears the DC
		// predictors and the EOB run.
		restartMarker = 0xd0;
		restart();
		readScan();
	    } while (readHeader());
	    
	    // decode
	    decodeImage();
	    // Output starts again at the first component of the first pixel.
	    comp = 0;
	    x = y = 0;
	} else {

	    // Streaming path: only the width needs rounding, because rows are buffered one MCU row at
	    // a time.
	    bufWidth = ((width + mcuWidth - 1) / mcuWidth) * mcuWidth;
	    
	    // initialize the row buffers
	    for (int i = 0; i < numComps; ++i) {
		for (int j = 0; j < mcuHeight; ++j) {
		    rowBuf[i][j] = new int[ bufWidth ];
		}
	    }
	    comp = 0;
	    x = 0;
	    y = 0;
	    // Setting dy to mcuHeight makes the first read decode the first MCU row.
	    dy = mcuHeight;
	    restartMarker = 0xd0;
	    restart();
	}
    }
    
	/**
	 * Returns the next sample byte with components interleaved per pixel, for example R, G, B of
	 * pixel 0 and then of pixel 1, or -1 after the last row. Columns past width are never
	 * returned.
	 */
	int getChar() {
	if (y >= height) {
	    return -1;
	}
	int c;
	if (progressive || !interleaved) {
	    // Row y starts at y * bufWidth because frame rows are padded to bufWidth.
	    c = frameBuf[comp][y * bufWidth + x] & 0xff;
	    if (++comp == numComps) {
		comp = 0;
		if (++x == width) {
		    x = 0;
			y++;
		}
	    }
	} else {
	    // The buffered MCU row is used up, so the next one is decoded before the sample is taken.
	    if (dy >= mcuHeight) {
		if (!readMCURow(false, 1)) {
		    y = height;
		    return -1;
		}
		comp = 0;
		x = 0;
		dy = 0;
	    }
	    c = rowBuf[comp][dy][x] & 0xff;
	    if (++comp == numComps) {
		comp = 0;
		if (++x == width) {
		    x = 0;
		    ++y;
		    ++dy;
		    // The EOI marker is consumed right after the last row; the result of that check is not
		    // used here.
		    if (y == height) {
			readTrailer();
		    }
		}
	    }
	}
	return c;
	}
    
    /**
     * Returns the sample getChar would return next without advancing the position; in streaming
     * mode it may still decode a new MCU row.
     */
    int lookChar() {
	if (y >= height) {
	    return -1;
	}
	int c;
	if (progressive || !interleaved) {
	    c = frameBuf[comp][y * bufWidth + x];
	} else {
	    if (dy >= mcuHeight) {
		if (!readMCURow(false, 1)) {
		    y = height;
		    return -1;
		}
		comp = 0;
		x = 0;
		dy = 0;
	    }
	    c = rowBuf[comp][dy][x] & 0xff;
	}
	return c;
    }
    
    /**
     * Copies component 0 of the current row into buf starting at bufAm and returns width, or -1
     * after the last row; for multi-component images this gives only the first channel.
     */
    int readGrayLine(byte[] buf, int bufAm) {
	
	int i, j;
	int[] bufPtr;
	
	if (y >= height)
	  return -1;
	
	if ( progressive || !interleaved ) {
	    // Offset of row y in the padded frame buffer.
	    i = (y * bufWidth) ;
	    for (j = 0; j < width; ++j)
	      buf[ bufAm++ ] = (byte) frameBuf[0][ i + j ];
	    ++y;
	} else {
	    if (dy >= mcuHeight) {
		if (!readMCURow(false, 1)) {
		    y = height;
		    return -1;
		}
		comp = 0;
		x = 0;
		dy = 0;
	    }
		// In streaming mode the row comes from the first component's row buffer at the current dy.
		bufPtr = rowBuf[0][dy];
		for (i=0;  i < width;  i++)
		  buf[bufAm++] = (byte) bufPtr[i];
	    ++y;
	    ++dy;
	    if (y == height) {
		readTrailer();
	    }
	}
	return width;
    }
    
    /**
     * Writes one row of packed 0xFFRRGGBB pixels, taking every nSubsample-th pixel and advancing y
     * by nSubsample. It only handles the streaming mode; in whole-frame mode it returns without
     * writing. For example width 100 with nSubsample 4 writes 25 pixels.
     */
    void readLine(int[] buf, boolean bInverted, int nSubsample) {

	if (y >= height)
	  return;

	if (progressive || !interleaved) {
	// not supported
	    return;
	} else {
	    // Decodes the next MCU row with the reduced transform; only rows and columns that are
	    // multiples of nSubsample in rowBuf receive values.
	    if (dy >= mcuHeight) {
		if (!readMCURowFast(bInverted, nSubsample)) {
		    y = height;
		    return;
		}
		dy = 0;
	    }
		int i;
		int bufPtr = 0;
		int[] rgb0 = rowBuf0[dy];
		int[] rgb1 = rowBuf1[dy];
		int[] rgb2 = rowBuf2[dy];
		for (i = 0; i < width; i+= nSubsample) {
		    // Alpha is always 0xFF; the three channels are already 0..255 because every sample
		    // went through the clip table.
		    buf[bufPtr++] = 0xFF000000 | (rgb0[i] << 16) | (rgb1[i] << 8) | rgb2[i];
		}
	    y += nSubsample;
	    dy += nSubsample;
	    // Uses >= because y moves in steps of nSubsample and can pass height; with height 10 and
	    // step 4, y goes 0, 4, 8, 12.
	    if (y >= height) {
		readTrailerFast();
	    }
	}
    }
    
	/**
	 * Drops pending bits, because padding before a marker must not be decoded; reloads the restart
	 * counter and clears the DC predictors and EOB run. Required at the start of each scan and
	 * after each RSTn marker.
	 */
	private void restart() {

	numBitsInShifter = 0;
	restartCtr = restartInterval;
	for (int i = 0; i < numComps; ++i) {
	    compInfo[i].prevDC = 0;
	}
	eobRun = 0;
    }
	
    // Read one row of MCUs from the image into the rowBuf buffers.
    // Returns false if error or eof.
    private boolean readMCURow(boolean bInverted, int nSubsample) {
	
	// Decodes every MCU across one MCU row into rowBuf, then converts its colours; returns false
	// on a read error or a wrong restart marker. The block arrays are allocated per call.
	short[] quantTable;
	int block[] = new int[64], data[] = new int[64];
	int[][] rowBufPtr;
	int c, x, y, x1, h, v, dx1, dy1, dx2, dy2;

	// x1 steps one MCU at a time; width 100 with mcuWidth 16 gives 7 MCUs starting at 0, 16, ...
	// 96.
	for (x1 = 0; x1 < width; x1 += mcuWidth) {
	    
	    // deal with restart marker
	    if (restartInterval > 0 &&
		restartCtr == 0) {
		// After restartInterval MCUs the next RSTn marker must appear, cycling 0xd0 to 0xd7 and
		// back.
		c = readMarker();
		if (c != restartMarker) {
		    PDFError.error(getPos(), "Bad DCT data: incorrect restart marker");
		    return false;
		}
		if (++restartMarker == 0xd8) {
		    restartMarker = 0xd0;
		}
		restart();
	    }
	    
	    // read one MCU
	    for (int cc = 0; cc < numComps; ++cc) {
		rowBufPtr = rowBuf[cc];
		h = compInfo[cc].hSample;
		v = compInfo[cc].vSample;
		// dx1 and dy1 are the pixel area one block covers; dx2 and dy2 are how many times each
		// sample is repeated. For mcuWidth 16: h = 1 gives dx1 16, dx2 2; h = 2 gives dx1 8, dx2 1
		// and two blocks across.
		dx1 = mcuWidth / h;
		dy1 = mcuHeight / v;
		dx2 = dx1 / 8;
		dy2 = dy1 / 8;
		for (y = 0; y < mcuHeight; y += dy1) {
		    for (x = 0; x < mcuWidth; x += dx1) {
			// nSubsample 1 here means all 64 coefficients are read.
			if (!readDataUnit(dcHuffTables[scanInfo.dcHuffTable[cc]],
					  acHuffTables[scanInfo.acHuffTable[cc]],
					  compInfo[cc], data, 1)) {
			    return false;
			}
			quantTable = quantTables[compInfo[cc].quantTable];
			transformDataUnit(quantTable, data, block, nSubsample);
			transferDataUnit(block, rowBufPtr, dx2, dy2, x1 + x, y, nSubsample);
		    }
		}
	    }
	    // One MCU counted toward the restart interval; convertDataUnit then converts this MCU's
	    // columns in place.
	    --restartCtr;

	    // convert the data unit to RGB
	    convertDataUnit(x1, bInverted, nSubsample);
	}
	return true;
    }

    // Read one row of MCUs from the image into the rowBuf buffers.
    // Returns false if error or eof.
    private boolean readMCURowFast(boolean bInverted, int nSubsample) {
	
	// Same MCU row decoding as readMCURow, but bits come from the block-buffered 32-bit shifter
	// with 8-bit lookups, and coefficients not needed at this nSubsample are skipped.
	short[] quantTable;
	HuffTable dcTable, acTable;
	CompInfo compInfo_cc;
	int block[] = new int[64], data[] = new int[64];
	int[][] rowBufPtr;
	int c, x, y, x1, h, v, dx1, dy1, dx2, dy2;

	// The input block is allocated on first use, with no bytes buffered and no marker pending.
	if (bitBuf == null) {
	    bitBuf = new byte [4096];
	    bitBufIndex = 0;
	    bitBufMaxIndex = 0;
	    savedMarker = -1;
	}

	// Builds the 8-bit lookup for each Huffman table used by the scan; loadLookupTable does
	// nothing for tables already built.
	for (int cc = 0; cc < numComps; ++cc) {
	    dcTable = dcHuffTables[scanInfo.dcHuffTable[cc]];
	    loadLookupTable(dcTable);
	    acTable = acHuffTables[scanInfo.acHuffTable[cc]];
	    loadLookupTable(acTable);
	}
	
	for (x1 = 0; x1 < width; x1 += mcuWidth) {
	    
	    // deal with restart marker
	    if (restartInterval > 0 &&
		restartCtr == 0) {
		// readMarkerFast drops pending bits and first returns any marker that fillBitShifter
		// stopped at.
		c = readMarkerFast();
		if (c != restartMarker) {
		    PDFError.error(getPos(), "Bad DCT data: incorrect restart marker");
		    return false;
		}
		if (++restartMarker == 0xd8) {
		    restartMarker = 0xd0;
		}
		restart();
	    }
	    
	    // read one MCU
	    for (int cc = 0; cc < numComps; ++cc) {
		rowBufPtr = rowBuf[cc];

		dcTable = dcHuffTables[scanInfo.dcHuffTable[cc]];
		acTable = acHuffTables[scanInfo.acHuffTable[cc]];
		compInfo_cc = compInfo[cc];
		quantTable = quantTables[compInfo[cc].quantTable];

		h = compInfo_cc.hSample;
		v = compInfo_cc.vSample;
		dx1 = mcuWidth / h;
		dy1 = mcuHeight / v;
		dx2 = dx1 / 8;
		dy2 = dy1 / 8;
		for (y = 0; y < mcuHeight; y += dy1) {
		    for (x = 0; x < mcuWidth; x += dx1) {
			// Passing nSubsample lets readDataUnitFast skip amplitudes beyond
			// dctZigZagDownsampleRead[nSubsample].
			if (!readDataUnitFast(dcTable, acTable,
					  compInfo_cc, data, nSubsample)) {
			    return false;
			}

			transformDataUnit(quantTable, data, block, nSubsample);
			transferDataUnit(block, rowBufPtr, dx2, dy2, x1 + x, y, nSubsample);
		    }
		}
	    }
	    --restartCtr;

	    // convert the data unit to RGB
	    convertDataUnit(x1, bInverted, nSubsample);
	}
	return true;
    }
    
    /**
     * Decodes one scan into frameBuf. Each block's current coefficients are loaded, updated by the
     * decoder and written back, so progressive passes build on earlier ones. A single-component
     * scan has one block of that component per MCU.
     */
    private void readScan() {
	int data[] = new int[64];
	int c, i, x, y, x1, y1, x2, y2, cc, h, v, vSub, dx1, dy1, dx2, dy2;

	// compute the scan size
	if (scanInfo.numComps == 1) {
	    i = 0;
	    // Finds the one frame component included in this scan.
	    while (i < numComps && !scanInfo.comp[i]) {
		++i;
	    }
	    // Step equals one block's coverage; mcuWidth 16 and hSample 1 give 16 pixels per block.
	    dx1 = mcuWidth / compInfo[i].hSample;
	    dy1 = mcuHeight / compInfo[i].vSample;
	} else {
	    dx1 = mcuWidth;
	    dy1 = mcuHeight;
	}

	for (y1 = 0; y1 < height; y1 += dy1) {
	    for (x1 = 0; x1 < width; x1 += dx1) {
    
		// deal with restart marker
		if (restartInterval > 0 &&
		    restartCtr == 0) {
		    c = readMarker();
		    if (c != restartMarker) {
			PDFError.error(getPos(), "Bad DCT data: incorrect restart marker");
			return;
		    }
		    if (++restartMarker == 0xd8) {
			restartMarker = 0xd0;
		    }
		    restart();
		}
    
		// read one MCU
		for (cc = 0; cc < numComps; ++cc) {
		    if (!scanInfo.comp[cc]) {
			continue;
		    }
		    h = compInfo[cc].hSample;
		    v = compInfo[cc].vSample;
		    dx2 = mcuWidth / h;
		    dy2 = mcuHeight / v;
		    // Coefficient rows are stored vSub frame rows apart so a block occupies the frame area
		    // its pixels later fill; decodeImage reads them back with the same stride.
		    vSub = dy2 / 8;
		    // For an interleaved scan this visits the component's h * v blocks; for a
		    // single-component scan dy1 equals dy2, so one block.
		    for (y2 = 0; y2 < dy1; y2 += dy2) {
			for (x2 = 0; x2 < dx1; x2 += dx2) {
			    i = 0;
			    for (y = 0; y < 8; ++y) {
				for (x = 0; x < 8; ++x) {
				    // Loads the block's coefficients so far; zero before the first scan touches
				    // it.
				    data[i++] = frameBuf[cc][(y1 + y2 + y * vSub) * bufWidth + (x1 + x2 + x)];
				}
			    }
			    // Progressive scans refine the existing values; a baseline scan replaces the whole
			    // block.
			    if (progressive) {
				if (!readProgressiveDataUnit(dcHuffTables[scanInfo.dcHuffTable[cc]], acHuffTables[scanInfo.acHuffTable[cc]], compInfo[cc], data))
				    return;
			    } else {
				if (!readDataUnit(dcHuffTables[scanInfo.dcHuffTable[cc]],
					  acHuffTables[scanInfo.acHuffTable[cc]],
					  compInfo[cc], data, 1)) {
				    return;
				}
			    }
			    // Stores the updated coefficients back in the same layout they were read from.
			    i = 0;
			    for (y = 0; y < 8; ++y) {
				for (x = 0; x < 8; ++x) {
				    frameBuf[cc][(y1 + y2 + y * vSub) * bufWidth + (x1 + x2 + x)] = data[i++];
				}
			    }
			}
		    }
		}
		// Counts one MCU toward the restart interval.
		--restartCtr;   
	    }
	}
    }

    /**
     * Decodes one baseline block: the DC difference adds to comp.prevDC, then run/size AC symbols
     * place values in zigzag order. An amplitude is read only while the current zigzag index,
     * before the run is added, is below dctZigZagDownsampleRead[nSubsample]; beyond that its bits
     * are skipped with skipBits. Returns false on a read error.
     */
    private boolean readDataUnit(HuffTable dcHuffTable,
				  HuffTable acHuffTable,
				  CompInfo comp,		  
				  int[] data,
				  int nSubsample) {
	int[] dctZigZagPtr = dctZigZag;
	
	int size;
	int amp;
	int dctSym;
	int k = 0;
	int i = 1;
	int j;
	
	// Clear the data unit from the all-zero buffer, since not every
	// coefficient gets written.
	if (nSubsample < 8) {
		// With nSubsample 8 the block is not cleared, because transformDataUnitDown8 reads only
		// coefficient 0, which is always written.
		for (j = 0; j < 64; ++j)
			data[ j ] = dataCopyBuf64[ j ];
	}
	
	// read the DC coefficient
	size = readHuffSym(dcHuffTable);
	// 9999 is the error result of readHuffSym.
	if (size == 9999) {
	    return false;
	}
	if (size > 0) {
	    amp = readAmp(size);
	    if (amp == 9999) {
		return false;
	    }
	} else {
	    amp = 0;
	}
	// DC is coded as a difference: prevDC 50 and amp -3 store 47, which also becomes the predictor
	// for the next block.
	data[dctZigZagPtr[ 0]] = comp.prevDC += amp;
	
	// read the AC coefficients
	int entriesToRead = dctZigZagDownsampleRead[nSubsample];
	while (i < 64) {
	    
	    // read a symbol
	    j = 0;
	    // 0xf0 means 16 zeros; up to three are gathered into j. readHuffSym runs before the j < 48
	    // test, so a fourth 0xf0 is consumed and decoded as run 15 with size 0, which also spans
	    // 16 positions.
	    while ((dctSym = readHuffSym(acHuffTable)) == 0xf0 && j < 48) {
		j += 16;
	    }
	    if (dctSym == 9999) {
		return false;
	    }
	    // End of block: the remaining coefficients keep the zeros written above.
	    if (dctSym == 0x00) {
		break;
	    }
	    // The high nibble is the count of zero coefficients to skip; the low nibble is the number
	    // of amplitude bits.
	    j += (dctSym >> 4) & 0xf;
	    size = dctSym & 0xf;
	    
	    // read the amplitude
	    if (i < entriesToRead) {	    
	    	if ((amp = readAmp(size)) == 9999) {
	    	    return false;
	   	 }
	    } else {
	    	k = skipBits(size);    // not needed at this downsampling
	    	if (k == -1) 
	    		return false;
	    }
	    
	    // store the value
	    i += j;
	    if (i < 64) {
		data[dctZigZagPtr[i++]] = amp;
	    }
	}
	
	return true;
    }

    /**
     * Decodes one baseline block like readDataUnit, but peeks the top 8 pending bits of the 32-bit
     * shifter and looks the symbol up in one step, falling back to readHuffSymFast only for codes
     * longer than 8 bits.
     */
    private boolean readDataUnitFast(HuffTable dcHuffTable,
				  HuffTable acHuffTable,
				  CompInfo comp,		  
				  int[] data,
				  int nSubsample) {
	int[] dctZigZagPtr = dctZigZag;
	
	int size, code;
	int amp;
	int i = 1;
	int j;
	
	// Clear the data unit from the all-zero buffer, since not every
	// coefficient gets written.
	if (nSubsample < 8) {
		for (j = 0; j < 64; ++j)
			data[ j ] = dataCopyBuf64[ j ];
	}
	
	// read the DC coefficient

	if (numBitsInShifter < 8) {
		// The 8-bit peek below needs at least 8 pending bits; fillBitShifter tops up to more than
		// 24.
		size = fillBitShifter();
		if (size == -1) {
			return false;
		}
	}

	for (;;) {//forever
		// Top 8 pending bits; with 20 bits pending the shift is 12.
		code = (bitShifter >>> (numBitsInShifter - 8)) & 0xFF;
		size = dcHuffTable.lengthLookup[code];

		// A length of 9 means no code of 8 bits or fewer matched; readHuffSymFast then takes these
		// 8 bits and continues bit by bit.
		if (size <= 8) {
			numBitsInShifter -= size; 
			code = dcHuffTable.valueLookup[code];
			break;
		} else {
			code = readHuffSymFast(dcHuffTable);
			if (code == 9999) {
				return false;
			}
			break;
		}
	}

	// The DC symbol is the bit count of the amplitude.
	size = code;	// keep symbol in size variable.

	if (size > 0) {
	    if (numBitsInShifter < size) {
		if (fillBitShifter() < size) {
		    return false;
		}
	    }
	    numBitsInShifter -= size;
	    // (-1) >>> (32 - size) is a mask of size one bits. Values below 2^(size-1) are negative:
	    // size 3 with bits 010 gives 2, and 2 - 7 = -5.
	    amp = (bitShifter >>> numBitsInShifter) & ((-1) >>> (32 - size));
	    if (amp < (1 << (size-1))) {
		amp -= (1 << size) - 1;
	    }
	} else {
	    amp = 0;
	}
	data[dctZigZagPtr[ 0]] = comp.prevDC += amp;
	
	// read the AC coefficients
	int entriesToRead = dctZigZagDownsampleRead[nSubsample];
	while (i < 64) {
	    
	    j = 0;
	    for (;;) { // forever

		if (numBitsInShifter < 8) {
			size = fillBitShifter();
			if (size == -1) {
				return false;
			}
		}

		// read a symbol
		code = (bitShifter >>> (numBitsInShifter - 8)) & 0xFF;
		size = acHuffTable.lengthLookup[code];

		if (size <= 8) { // most common PATH
			numBitsInShifter -= size; 
			code = acHuffTable.valueLookup[code];
		} else {
			code = readHuffSymFast(acHuffTable);
			if (code == 9999) {
				return false;
			}
		}

		// Each 0xf0 adds 16 zeros; as in readDataUnit, a fourth one ends the loop and acts as run
		// 15 size 0.
		if (code == 0xf0 && j < 48) {// run of 16 zero's symbol
		    j += 16;
		} else {
			break;
		}
	    }

	    if (code == 9999) {
		return false;
	    }
	    if (code == 0x00) {
		break;
	    }
	    j += (code >> 4) & 0xf;
	    size = code & 0xf;
	    
	    // The amplitude bits must be present whether they are decoded or skipped.
	    if (numBitsInShifter < size) {
		if (fillBitShifter() < size) {
		    return false;
		}
	    }

	    // Amplitudes are decoded only for zigzag positions the chosen downsampling keeps.
	    if (i < entriesToRead) {

		    // read the amplitude
		    if (size > 0) {
			numBitsInShifter -= size;
			amp = (bitShifter >>> numBitsInShifter) & ((-1) >>> (32 - size));
			if (amp < (1 << (size-1))) {
		        amp -= (1 << size) - 1;
			}
		    } else {
			amp = 0;
		    }

		    // store the value
		    i += j;
		    if (i < 64) {
			data[ dctZigZagPtr[ i++ ] ] = amp;
		    }

		} else {
		// do not need this data thus we don't bother reading the amplitude and just skip bits.
			numBitsInShifter -= size;
		    // The amplitude bits are dropped without decoding and the position advances over the
		    // run plus one coefficient.
		    i += j+1;	    
		}
	}
	
	return true;
    }
    
    /**
     * Successive-approximation decoding of one block, updating data in place over the band
     * firstCoeff..lastCoeff. DC first passes add the shifted DC value, DC refinement adds one bit
     * at position al, and AC passes place new coefficients and add correction bits to ones already
     * nonzero.
     */
    private boolean readProgressiveDataUnit(HuffTable dcHuffTable,
				  HuffTable acHuffTable,
				  CompInfo comp,		  
				  int[] data) {
	int c;
	int size;
	int amp;
	int run;
	int i, j, k;

	// Decoding starts at the spectral start of the scan.
	i = scanInfo.firstCoeff;
	if (i == 0) {
	    if (scanInfo.ah == 0) {
		if ((size = readHuffSym(dcHuffTable)) == 9999) {
		    return false;
		}
		if (size > 0) {
		    if ((amp = readAmp(size)) == 9999) {
			return false;
		    }
		} else {
		    amp = 0;
		}
		comp.prevDC += amp;
		// The DC value is placed at bit position al: prevDC 12 with al 1 adds 24.
		data[0] += comp.prevDC << scanInfo.al;
	    } else {
		if ((c = readBit()) == -1) {
		    return false;
		}
        data[0] += (c << scanInfo.al);
	    }
	    ++i;
	}
	// A DC-only scan has no AC band.
	if (scanInfo.lastCoeff == 0) {
	    return true;
	}
	
	// A block inside an EOB run carries no new coefficients, but each coefficient already nonzero
	// in the band still receives one correction bit.
	if (eobRun > 0) {
	    --eobRun;
	    for (; i <= scanInfo.lastCoeff; ++i) {
		j = dctZigZag[i];
		if (data[j] != 0) {
		    if ((c = readBit()) == -1) {
			return false;
		    }
		    if (c != 0) {
			data[j] += 1 << scanInfo.al;
		    }
		}
	    }
	    return true;
	}
	
	while (i <= scanInfo.lastCoeff) {
	    if ((c = readHuffSym(acHuffTable)) == 9999) {
		return false;
	    }
	    // Skips 16 zero-valued positions; nonzero positions passed on the way get correction bits
	    // and do not count toward the 16.
	    if (c == 0xf0) {
		// skip 16 zero coefficients, refining the nonzero ones on the way
		k = 0;
		while (k < 16 && i <= scanInfo.lastCoeff) {
		    j = dctZigZag[i++];
		    if (data[j] == 0) {
			++k;
			continue;
		    }
		    if ((c = readBit()) == -1) {
			return false;
		    }
		    if (c != 0) {
			data[j] += 1 << scanInfo.al;
		    }
		}
		continue;
	    }
	    // EOBn: r extra bits plus 2^r give the run length including this block. r = 2 with bits 01
	    // gives 1 + 4 = 5, so eobRun is 4 after this block.
	    if ((c & 0x0f) == 0) {
		j = c >> 4;
		eobRun = 0;
		for (k = 0; k < j; ++k) {
		    if ((c = readBit()) == -1)
			return false;
		    eobRun = (eobRun << 1) | c;
		}
		eobRun += 1 << j;
		for (; i <= scanInfo.lastCoeff; ++i) {
		    j = dctZigZag[i];
		    if (data[j] != 0) {
			if ((c = readBit()) == -1) {
			    return false;
			}
			if (c != 0) {
			    data[j] += 1 << scanInfo.al;
			}
		    }
		}
		--eobRun;
		return true;
	    }
	    // run counts zero-valued positions to pass before the new coefficient; nonzero ones in
	    // between are refined.
	    run = (c >> 4) & 0xf;
	    size = c & 0xf;
	    if ((amp = readAmp(size)) == 9999) {
		return false;
	    }
	    k = 0;
	    while (true) {
		j = dctZigZag[i++];
		while (data[j] != 0 && i <= scanInfo.lastCoeff) {
		    if ((c = readBit()) == -1) {
			return false;
		    }
		    if (c != 0) {
			data[j] += 1 << scanInfo.al;
		    }
		    j = dctZigZag[i++];
		}
		// The new value goes at the first zero position after run zeros, or at the end of the
		// band.
		if (++k > run || i > scanInfo.lastCoeff) {
		    data[j] = amp << scanInfo.al;
		    break;
		}
	    }
	}
	
	return true;
    }
    
    /**
     * Turns frameBuf from coefficients into pixels block by block, replicating subsampled
     * components over their area, then applies the colour conversion to each MCU in place.
     */
    private void decodeImage() {
	int dataIn [] = new int[64];
	int dataOut[] = new int[64];
	short[] quantTable;
	int cc, x1, y1, x2, y2, y3, y4, y5, x3, x4, x5, h, v, horiz, vert, horizSize, vertSize, i, i1;
	int pY, pCb, pCr, pR, pG, pB;
	int[] frameBufCC;
	int[] dctClipPtr = dctClip;
	int frameBufIndex;
	
	for (y1 = 0; y1 < bufHeight; y1 += mcuHeight) {
	    for (x1 = 0; x1 < bufWidth; x1 += mcuWidth) {
		      
		for (cc = 0; cc < numComps; ++cc) {
		    quantTable = quantTables[compInfo[cc].quantTable];
		    h = compInfo[cc].hSample;
		    v = compInfo[cc].vSample;
		    horizSize = mcuWidth / h;
		    vertSize = mcuHeight / v;
		    // Replication factors: how many pixels each transformed sample covers across and down.
		    horiz = horizSize / 8;
		    vert = vertSize / 8;
		    for (y2 = 0; y2 < mcuHeight; y2 += vertSize) {
			for (x2 = 0; x2 < mcuWidth; x2 += horizSize) {
			    
			    // copy the current MCU from the frame buffer
			    frameBufCC = frameBuf[cc];
			    i = 0;
			    for (y3 = 0; y3 < 8; ++y3) {
				// Coefficient rows are read vert frame rows apart, matching the layout readScan
				// writes.
				frameBufIndex = (y1 + y2 + y3 * vert) * bufWidth + x1 + x2;
				for (x3 = 0; x3 < 8; ++x3) {
				    dataIn[i++] = frameBufCC[ frameBufIndex ]; 
				    frameBufIndex += 1;
				}
			    }
			    
			    // transform
			    transformDataUnit(quantTable, dataIn, dataOut, 1);

			    // If there is no subsampling, copy all 64 entries from the output of 
			    // transformDataUnit into the frame buffer.
			    // Otherwise, replicate each output value over its upsampled area.
			    if (horiz == 1 && vert == 1) {
				// Without subsampling the 64 outputs map one to one onto the block's pixels.
				i = 0;
				for (y3 = 0; y3 < 8; ++y3) {
				    frameBufIndex = ( y1 + y2 + y3 ) * bufWidth + x1 + x2;
				    i1 = i;
				    for (x3 = 0; x3 < 8; ++x3) { 
					frameBufCC[ frameBufIndex ] = dataOut[i++] & 0xff;
					frameBufIndex += 1;
				    }
				    i=i1+ 8;
				}
			    } else {

				// Each output sample fills a horiz x vert area; with both at 2, sample row 3
				// column 1 fills columns 2..3 of rows 6..7.
				i = 0;
				for (y3 = 0, y4 = 0; y3 < 8; ++y3, y4 += vert) {
				    for (x3 = 0, x4 = 0; x3 < 8; ++x3, x4 += horiz) {
					for (y5 = 0; y5 < vert; ++y5) {
					    frameBufIndex = (y1 + y2 + y4 + y5) * bufWidth + x1 + x2 + x4;
					    for (x5 = 0; x5 < horiz; ++x5) {
						frameBufCC[ frameBufIndex + x5 ] = dataOut[i] & 0xff;
					    }
					}
					i++;
				    }
				}
			    }
			}
		    }
		}
		
		// do color space conversion
		if (colorXform != 0) {
		    // Three components are converted from YCbCr to RGB; four components are converted the
		    // same way and then inverted, with the fourth left unchanged.
		    if (numComps == 3) {
			// convert YCbCr to RGB
			for (y2 = 0; y2 < mcuHeight; ++y2) {
			    for (x2 = 0; x2 < mcuWidth; ++x2) {
				pY = frameBuf[0][(y1 + y2) * bufWidth + x1 + x2];
				pCb = frameBuf[1][(y1 + y2) * bufWidth + x1 + x2] - 128;
				pCr = frameBuf[2][(y1 + y2) * bufWidth + x1 + x2] - 128;
				// R = Y + 1.402 Cr, rounded: Y 100 and Cr 10 give (6553600 + 918810 + 32768) >> 16
				// = 114.
				pR = ((pY << 16) + dctCrToR * pCr + 32768) >> 16;
				frameBuf[0][(y1 + y2) * bufWidth + x1 + x2] = dctClipPtr[pR + dctClipOffset];
				pG = ((pY << 16) + dctCbToG * pCb + dctCrToG * pCr + 32768) >> 16;
				frameBuf[1][(y1 + y2) * bufWidth + x1 + x2] = dctClipPtr[pG + dctClipOffset];
				pB = ((pY << 16) + dctCbToB * pCb + 32768) >> 16;
				frameBuf[2][(y1 + y2) * bufWidth + x1 + x2] = dctClipPtr[pB + dctClipOffset];
			    }
			}
		    } else if (numComps == 4) {
			// convert YCbCr to RGB, then subtract r,g,b from 255
			for (y2 = 0; y2 < mcuHeight; ++y2) {
			    for (x2 = 0; x2 < mcuWidth; ++x2) {
				pY = frameBuf[0][(y1 + y2) * bufWidth + x1 + x2];
				pCb = frameBuf[1][(y1 + y2) * bufWidth + x1 + x2] - 128;
				pCr = frameBuf[2][(y1 + y2) * bufWidth + x1 + x2] - 128;
				pR = ((pY << 16) + dctCrToR * pCr + 32768) >> 16;
				// Same conversion with each result subtracted from 255.
				frameBuf[0][(y1 + y2) * bufWidth + x1 + x2] = 255 - dctClipPtr[pR + dctClipOffset];
				pG = ((pY << 16) + dctCbToG * pCb + dctCrToG * pCr + 32768) >> 16;
				frameBuf[1][(y1 + y2) * bufWidth + x1 + x2] = 255 - dctClipPtr[pG + dctClipOffset];
				pB = ((pY << 16) + dctCbToB * pCb + 32768) >> 16;
				frameBuf[2][(y1 + y2) * bufWidth + x1 + x2] = 255 - dctClipPtr[pB + dctClipOffset];
			    }
			}
		    }
		}
	    }
	}
    }
    
    // Transform one data unit -- this performs the dequantization
    // and IDCT steps.
    //
    // The final outputs are descaled down to 8 bits, and range
    // checked using a lookup table.
	
    private void transformDataUnit(short[] quantTables, int dataIn[], int dataOut[], int nSubsample) {

	// Dequantizes and inverse-transforms one block at the reduced resolution nSubsample; other
	// values leave dataOut untouched. The reduced versions write only the positions the matching
	// transferDataUnit variant reads.
	if (nSubsample == 1) {
		transformDataUnitDown1(quantTables, dataIn, dataOut);
	} else if (nSubsample == 2) {
		transformDataUnitDown2(quantTables, dataIn, dataOut);
	} else if (nSubsample == 4) {
		transformDataUnitDown4(quantTables, dataIn, dataOut);
	} else if (nSubsample == 8) {
		transformDataUnitDown8(quantTables, dataIn, dataOut);
	}
    }
	
	/**
	 * Full 8x8 inverse DCT: a row pass dequantizes and transforms in place in dataIn, and a column
	 * pass writes clipped, level-shifted samples to dataOut. dataIn is overwritten with
	 * intermediate values, so callers must reload it before reuse.
	 */
	private void transformDataUnitDown1(short[] quantTables, int dataIn[], int dataOut[]) {

    int v0, v1, v2, v3, v4, v5, v6, v7, t;
    int[] dctClipPtr;
    int i;
    int d1, d7;
    int i1, i2, i3, i4, i5, i6, i7;
    
    // IDCT horizontally
    i = 0;
    i1=i+1;
    i2=i+2;
    i3=i+3;
    i4=i+4;
    i5=i+5;
    i6=i+6;
    i7=i+7;
    dctClipPtr = dctClip;
    // Each pass handles one row of 8 coefficients at offset i.
    while (i < 64) {

	// Shortcut when coefficients 1-7 of the row are 0 (which often
	// happens for lower resolution data).
	
      if (dataIn[i1] == 0 && 
	  dataIn[i2] == 0 &&
	  dataIn[i3] == 0 &&
	  dataIn[i4] == 0 &&
	  dataIn[i5] == 0 &&
	  dataIn[i6] == 0 &&
	  dataIn[i7] == 0) {

	// A DC-only row produces eight equal values. The >> 10 matches the general path's >> 8
	// followed by its two halving stages.
	t = (dctSqrt2 * dataIn[i] * quantTables[i] + 512) >> 10;
	dataIn[i] = t;
	dataIn[i1] = t;
	dataIn[i2] = t;
	dataIn[i3] = t;
	dataIn[i4] = t;
	dataIn[i5] = t;
	dataIn[i6] = t;
	dataIn[i7] = t;
		
      } else {

      // stage 4
      v0 = (dctSqrt2 * dataIn[i] * quantTables[i] + 128) >> 8;
      v1 = (dctSqrt2 * dataIn[i+4] * quantTables[i+4] + 128) >> 8;
      v2 = dataIn[i + 2] * quantTables[i + 2];
      v3 = dataIn[i + 6] * quantTables[i + 6];
      d1 = dataIn[i + 1] * quantTables[i + 1];
      d7 = dataIn[i + 7] * quantTables[i + 7];
      // After >> 8 these carry a factor of 16 (4096 >> 8), the same factor v5 and v6 get from <<
      // 4, so the stages can combine them; every row output is scaled by 16.
      v4 = (dctSqrt1d2 * (d1 - d7) + 128) >> 8;
      v7 = (dctSqrt1d2 * (d1 + d7) + 128) >> 8;
      v5 = dataIn[i + 3] * quantTables[i + 3] << 4;
      v6 = dataIn[i + 5] * quantTables[i + 5] << 4;

      // stage 3
      t = (v0 - v1+ 1) >> 1;
      // Butterflies add and subtract pairs with rounded halving, keeping the scale fixed.
      v0 = (v0 + v1 + 1) >> 1;
      v1 = t;
      t = (v2 * dctSin6 + v3 * dctCos6 + 128) >> 8;
      v2 = (v2 * dctCos6 - v3 * dctSin6 + 128) >> 8;
      v3 = t;
      t = (v4 - v6 + 1) >> 1;
      v4 = (v4 + v6 + 1) >> 1;
      v6 = t;
      t = (v7 + v5 + 1) >> 1;
      v5 = (v7 - v5 + 1) >> 1;
      v7 = t;

      // stage 2
      t = (v0 - v3+ 1) >> 1;
      v0 = (v0 + v3 + 1) >> 1;
      v3 = t;
      t = (v1 - v2+ 1) >> 1;
      v1 = (v1 + v2 + 1) >> 1;
      v2 = t;
      // Rotations by scaled sine and cosine pairs; >> 12 removes the 4096 scale.
      t = (v4 * dctSin3 + v7 * dctCos3 + 2048) >> 12;
      v4 = (v4 * dctCos3 - v7 * dctSin3 + 2048) >> 12;
      v7 = t;
      t = (v5 * dctSin1 + v6 * dctCos1 + 2048) >> 12;
      v5 = (v5 * dctCos1 - v6 * dctSin1 + 2048) >> 12;
      v6 = t;

      // stage 1
      dataIn[i ] = v0 + v7;
      dataIn[i+7] = v0 - v7;
      dataIn[i+1] = v1 + v6;
      dataIn[i+6] = v1 - v6;
      dataIn[i+2] = v2 + v5;
      dataIn[i+5] = v2 - v5;
      dataIn[i+3] = v3 + v4;
      dataIn[i+4] = v3 - v4;
      }

      // Advance to the next row and recompute its element indices.
      i += 8;
      i1=i+1;
      i2=i+2;
      i3=i+3;
      i4=i+4;
      i5=i+5;
      i6=i+6;
      i7=i+7;
    }

    // IDCT vertically
    // (384 is the clip table offset plus the 128 level shift)
    for (i = 0; i < 8; ++i) {

      // Shortcut when all coefficients of the column except the first are 0.
      
      if (dataIn[i + 8] == 0 && 
	  dataIn[i + 16] == 0 && 
	  dataIn[i + 24] == 0 && 
	  dataIn[i + 32] == 0 &&
	  dataIn[i + 40] == 0 && 
	  dataIn[i + 48] == 0 && 
	  dataIn[i + 56] == 0) {

	// A column whose only nonzero entry is the first gives eight equal outputs; (t + 8) >> 4
	// removes the row pass's factor of 16.
	t = (dctSqrt2 * dataIn[i] + 8192) >> 14;
	t = dctClipPtr[((t + 8) >> 4) + 384];
	dataOut[i] = t;
	dataOut[i+8] = t;
	dataOut[i+16] = t;
	dataOut[i+24] = t;
	dataOut[i+32] = t;
	dataOut[i+40] = t;
	dataOut[i+48] = t;
	dataOut[i+56] = t;

      } else {

	// stage 4
	v0 = (dctSqrt2 * dataIn[i] + 2048) >> 12;
	v1 = (dctSqrt2 * dataIn[i + 32] + 2048) >> 12;
	v2 = dataIn[i + 16];
	v3 = dataIn[i + 48];
	v4 = (dctSqrt1d2 * (dataIn[i + 8] - dataIn[i + 56]) + 2048) >> 12;
	v7 = (dctSqrt1d2 * (dataIn[i + 8] + dataIn[i + 56]) + 2048) >> 12;
	v5 = dataIn[i + 24];
	v6 = dataIn[i + 40];
      
	// stage 3
	t = (v0 - v1+ 1) >> 1;
	v0 = (v0 + v1 + 1) >> 1;
	v1 = t;
	t = (v2 * dctSin6 + v3 * dctCos6 + 2048) >> 12;
	v2 = (v2 * dctCos6 - v3 * dctSin6 + 2048) >> 12;
	v3 = t;
	t = (v4 - v6 + 1) >> 1;
	v4 = (v4 + v6 + 1) >> 1;
	v6 = t;
	t = (v7 + v5 + 1) >> 1;
	v5 = (v7 - v5 + 1) >> 1;
	v7 = t;

	// stage 2
	t = (v0 - v3+ 1) >> 1;
	v0 = (v0 + v3 + 1) >> 1;
	v3 = t;
	t = (v1 - v2+ 1) >> 1;
	v1 = (v1 + v2 + 1) >> 1;
	v2 = t;
	t = (v4 * dctSin3 + v7 * dctCos3 + 2048) >> 12;
	v4 = (v4 * dctCos3 - v7 * dctSin3 + 2048) >> 12;
	v7 = t;
	t = (v5 * dctSin1 + v6 * dctCos1 + 2048) >> 12;
	v5 = (v5 * dctCos1 - v6 * dctSin1 + 2048) >> 12;
	v6 = t;

	// stage 1
	dataOut[i] =    dctClipPtr[ ( ( v0 + v7 + 8 ) >> 4 ) + 384 ];
	// The final >> 4 removes the factor of 16 and the 384 offset adds the level shift; a result of
	// 0 reads dctClip[384] = 128.
	dataOut[i + 56] = dctClipPtr[ ( ( v0 - v7 + 8 ) >> 4 ) + 384 ];
	dataOut[i + 8] =  dctClipPtr[ ( ( v1 + v6 + 8 ) >> 4 ) + 384 ];
	dataOut[i + 48] = dctClipPtr[ ( ( v1 - v6 + 8 ) >> 4 ) + 384 ];
	dataOut[i + 16] = dctClipPtr[ ( ( v2 + v5 + 8 ) >> 4 ) + 384 ];
	dataOut[i + 40] = dctClipPtr[ ( ( v2 - v5 + 8 ) >> 4 ) + 384 ];
	dataOut[i + 24] = dctClipPtr[ ( ( v3 + v4 + 8 ) >> 4 ) + 384 ];
	dataOut[i + 32] = dctClipPtr[ ( ( v3 - v4 + 8 ) >> 4 ) + 384 ];
      }
    }
  }
	
	/**
	 * Reduced transform using the 4x4 lowest-frequency coefficients: a column pass works in place
	 * in values, then a row pass writes results only to even rows and even columns of dataOut
	 * (indices 0, 2, 4, 6, 16, ...). The other positions keep what they held.
	 */
	private void transformDataUnitDown2(short[] quantTable, int values[], int dataOut[]) {
    
	// reduced 4x4 IDCT; computes every second pixel of the block in each direction
	
	int[] dctClipPtr = dctClip;

    int tmp0, tmp2, tmp10, tmp12;
    int z1, z2, z3;
    int i;
        	
    for ( i = 0; i < 4; ++i ) {
	
	// Dequantizes while loading, like the full transform.
	tmp0 = values[ i ] * quantTable[ i ];
	tmp2 = values[ i + 16 ] * quantTable[ i + 16 ];
	tmp10 = (tmp0 + tmp2) << 2;
	tmp12 = (tmp0 - tmp2) << 2;
	
	z2   = values[ i + 8 ] * quantTable[ i + 8 ];
	z3   = values[ i + 24 ] * quantTable[ i + 24 ];

	z1   = (z2 + z3) * 4433;
	z1 += 2048;	
	tmp0 = z1 + z2 * 6270;
	tmp0 = tmp0 >> 11;	
	tmp2 = z1 - z3 * 15137;
	tmp2 = tmp2 >> 11;

	values[ i ] = (tmp10 + tmp0); 
	values[ i + 24 ] = (tmp10 - tmp0);
	values[ i + 8 ] = (tmp12 + tmp2);
	values[ i + 16 ] = (tmp12 - tmp2);
    }    

    for ( i = 0; i < 32; i += 8 )
    {
	tmp0 = values[ i ] + 32;
	
	tmp2 = values[ i + 2 ];
	
	tmp10 = (tmp0 + tmp2) << 13;
	tmp12 = (tmp0 - tmp2) << 13;

	z2 = values[ i + 1 ];
	z3 = values[ i + 3 ];

	z1 = (z2 + z3) * 4433;

	tmp0 = z1 + z2 * 6270;
	tmp2 = z1 - z3 * 15137;
	
	// Row i of the intermediate (i = 0, 8, 16, 24) lands on output row i / 4, in columns 0, 2, 4
	// and 6.
	dataOut[ (i * 2)     ] = dctClipPtr[( (tmp10 + tmp0) >> 18 ) + 384];
	dataOut[ (i * 2) + 6 ] = dctClipPtr[( (tmp10 - tmp0) >> 18 ) + 384];
	dataOut[ (i * 2) + 2 ] = dctClipPtr[( (tmp12 + tmp2) >> 18 ) + 384];
	dataOut[ (i * 2) + 4 ] = dctClipPtr[( (tmp12 - tmp2) >> 18 ) + 384];
    }
  }

	/**
	 * 2x2 transform from coefficients 0, 1, 8 and 9; it writes only positions 0, 4, 32 and 36, the
	 * top-left of each 4x4 quadrant, which is what transferDataUnitDown4 reads.
	 */
	private void transformDataUnitDown4(short[] quantTable, int dataIn[], int dataOut[]) {
    
	// 2x2 IDCT from the four lowest coefficients; outputs the top-left
	// pixel of each 4x4 quadrant.
	
    int tmp0, tmp1, tmp2, tmp3;
    int tmp4, tmp5;

    tmp4 = (dataIn[ 0 ] * quantTable[ 0 ]);
    tmp5 = (dataIn[ 8 ] * quantTable[ 8 ]);
    // Adding 4, half of 8, rounds the final >> 3; it is added once because tmp0 and tmp2 carry it
    // into all four outputs.
    tmp4 += 4;
    
    tmp0 = tmp4 + tmp5;
    tmp2 = tmp4 - tmp5;

    tmp4 = (dataIn[ 1 ] * quantTable[ 1 ]);
    tmp5 = (dataIn[ 9 ] * quantTable[ 9 ]);
    
    tmp1 = tmp4 + tmp5; 
    tmp3 = tmp4 - tmp5;

    dataOut[ 0 ] = dctClip[ ((tmp0 + tmp1) >> 3) + 384];
    dataOut[ 4 ] = dctClip[ ((tmp0 - tmp1) >> 3) + 384];
    dataOut[ 32 ] = dctClip[ ((tmp2 + tmp3) >> 3) + 384];
    dataOut[ 36 ] = dctClip[ ((tmp2 - tmp3) >> 3) + 384]; 
  }

	/**
	 * DC-only: the block's average plus the level shift; a dequantized DC of 80 gives (88 >> 3) +
	 * 384 = 395, and dctClip[395] = 139.
	 */
	private void transformDataUnitDown8(short[] quantTable, int dataIn[], int dataOut[]) {
    
	// obtains the average pixel value for the block.
	
    dataOut[ 0 ] = dctClip[ ((dataIn[ 0 ] * quantTable[ 0 ] + 8) >> 3) + 384];
  }
	

    // Transfer one data unit into the row buffers, replicating pixels
    // when the MCU is larger than the data unit.
    private void transferDataUnit(int[] data, int[][] rowBuf, int hSub, int vSub, int xOffset, int yOffset, int nSubsample)
    {
	    // Places one transformed block into the row buffers at xOffset, yOffset, repeating each
	    // sample hSub times across and vSub times down, using the layout that matches nSubsample.
	    if (nSubsample == 1) {
			transferDataUnitDown1(data, rowBuf, hSub, vSub, xOffset, yOffset);
		} else if (nSubsample == 2) {
			transferDataUnitDown2(data, rowBuf, hSub, vSub, xOffset, yOffset);
		} else if (nSubsample == 4) {
			transferDataUnitDown4(data, rowBuf, hSub, vSub, xOffset, yOffset);
    	} else if (nSubsample == 8) {
			transferDataUnitDown8(data, rowBuf, hSub, vSub, xOffset, yOffset);
		}
    }

    /**
     * Writes all 64 samples; each covers an hSub x vSub area, so hSub 2 with vSub 1 fills 16x8
     * pixels.
     */
    private void transferDataUnitDown1(int[] data, int[][] rowBuf, int hSub, int vSub, int xOffset, int yOffset) {

	    int i, x, y, y2, x2, data_i;
		int[] rowBufY;
		
	    // No replication: each of the 8 rows is copied with an unrolled loop.
	    if (hSub == 1 && vSub == 1) {
			for (y = 0, i = 0; y < 8; ++y) {
				rowBufY = rowBuf[ yOffset+y ];
				
				rowBufY[ xOffset ] = data[ i++ ];
				rowBufY[ xOffset + 1 ] = data[ i++ ];
				rowBufY[ xOffset + 2 ] = data[ i++ ];
				rowBufY[ xOffset + 3 ] = data[ i++ ];
				rowBufY[ xOffset + 4 ] = data[ i++ ];
				rowBufY[ xOffset + 5 ] = data[ i++ ];
				rowBufY[ xOffset + 6 ] = data[ i++ ];
				rowBufY[ xOffset + 7 ] = data[ i++ ];
			}
	    } else if (vSub == 2 && hSub == 2){
			// Optimized case for 2x2 subsampling
			for (y = 0, y2 = 0, i = 0; y < 8; ++y, y2 += vSub) {
		    	for (x = 0, x2 = 0; x < 8; ++x, ++i, x2 += hSub) {
					data_i = data[ i ];
					rowBuf[ yOffset+y2 ][ xOffset+x2 ] = data_i;
					rowBuf[ yOffset+y2 ][ xOffset+x2 + 1]  = data_i;
					rowBuf[ yOffset+y2 + 1 ][ xOffset+x2 ] = data_i;
					rowBuf[ yOffset+y2 + 1][ xOffset+x2 + 1]  = data_i;
				}
			}
			
	    } else {
			// General Case
			for (y = 0, y2 = 0, i = 0; y < 8; ++y, y2 += vSub) {
		    	for (x = 0, x2 = 0; x < 8; ++x, ++i, x2 += hSub) {
					data_i = data[ i ];
					for ( int yi = 0; yi < vSub; ++yi ) {
						for ( int xi = 0; xi < hSub; ++xi ) {
							rowBuf[ yOffset+y2 + yi][ xOffset+x2 + xi]  = data_i;
						}
					}
				}
			}
		}
	}

    /**
     * Uses the even-position samples written by transformDataUnitDown2 and places them at every
     * second pixel, spaced 2 * hSub apart, so rows and columns stepped by 2 in convertDataUnit and
     * readLine find values.
     */
    private void transferDataUnitDown2(int[] data, int[][] rowBuf, int hSub, int vSub, 
    								   int xOffset, int yOffset ) {
	// Resampling by a factor of two.
	// Only the top-left value in each 2x2 block of values is copied into the row buffers.
	
	int x, y, data_index, x2, y2, x_iter, y_iter;
	
	if (hSub == 1 && vSub == 1) {
				
		// optimized convert for 1x1 factor with 2x resampling
		for (y = 0, data_index = 0; y < 8; y += 2) {

			// Only rows 0, 2, 4, 6 and their even columns are copied.
			rowBuf[ yOffset+y ][ xOffset ] = data[ data_index ];
			rowBuf[ yOffset+y ][ xOffset + 2 ] = data[ data_index + 2 ];
			rowBuf[ yOffset+y ][ xOffset + 4 ] = data[ data_index + 4 ];
			rowBuf[ yOffset+y ][ xOffset + 6 ] = data[ data_index + 6 ];

			// Skips the odd row of the block, which holds no reduced sample.
			data_index += 2*8; // skip 1 row.
		}
		
	} else if (vSub == 2 && hSub == 2) {

		// optimized convert for 2x2 factor with 2x resampling
		for (y = 0, y2 = 0; y < 8 ; y += 2, y2 += (vSub * 2)) {
			for (x = 0, x2 = 0; x < 8; x += 2, x2 += hSub *2) {
				// Even y and x select the samples produced by the reduced transform.
				int data_i = data[ (y * 8) + x ];
				rowBuf[ yOffset+y2 ][ xOffset+x2 ] = data_i;
				rowBuf[ yOffset+y2 ][ xOffset+x2 + 2 ]  = data_i;
				rowBuf[ yOffset+y2 + 2 ][ xOffset+x2 ] = data_i;
				rowBuf[ yOffset+y2 + 2][ xOffset+x2 + 2]  = data_i;
			}
		}

	} else {
		
		// general case
		for (y = 0, y2 = 0; y < 8; y += 2, y2 += (vSub * 2)) {
			for (x = 0, x2 = 0; x < 8; x += 2, x2 += hSub *2) {
				
				int data_i = data[ (y * 8) + x ];
				
				for ( y_iter = 0;  y_iter < vSub;  ++y_iter ) {
					for ( x_iter = 0  ;  x_iter < hSub;  ++x_iter ) {
						// y_iter + y_iter is twice y_iter, so copies go on every second row and
						// column; vSub 2 writes rows y2 and y2 + 2.
						rowBuf[ yOffset+y2 + y_iter + y_iter ][ xOffset+x2 + x_iter + x_iter ] = data_i;
					}
				}
			}
		}
	}
  }

  
  /**
   * Uses the four samples at 0, 4, 32 and 36 and places them on a grid with spacing 4.
   */
  private void transferDataUnitDown4(int[] data, int[][] rowBuf, int hSub, int vSub, 
  									 int xOffset, int yOffset ) {
	// Used for resampling by a factor of 4.
	// Simply obtains the top-left most pixel in each 4x4 block and stores it in the row buffers.

  	if (hSub == 1 && vSub == 1) {
  		
  		// optimized convert for 1x1 factor with 4x resampling
		rowBuf[ yOffset ][ xOffset ] = data[ 0 ];
		// The other three samples sit 4 pixels right, 4 down, and both.
		rowBuf[ yOffset ][ xOffset + 4 ] = data[ 4 ];
		rowBuf[ yOffset + 4 ][ xOffset ] = data[ 32 ];
		rowBuf[ yOffset + 4 ][ xOffset + 4 ] = data[ 36 ];
		
	} else {


		// general case
		int x, y, y2, x2, data_i, x_iter, y_iter;
		for (y = 0, y2 = 0; y < 8; y += 4, y2 += (vSub * 4)) {
			for (x = 0, x2 = 0; x < 8; x += 4, x2 += hSub * 4) {
				
				data_i = data[ (y * 8) + x ];
				
				for ( y_iter = 0;  y_iter < vSub;  ++y_iter ) {
					for ( x_iter = 0  ;  x_iter < hSub;  ++x_iter ) {
						// Copies repeat every 4 pixels; hSub 2 writes columns x2 and x2 + 4.
						rowBuf[ yOffset + y2 + y_iter * 4 ][ xOffset + x2 + x_iter * 4 ] = data_i;
					}
				}
			}
		}
	}
  }


  /**
   * Stores the block's single value once per 8 pixels over its hSub x vSub area; with both at 2 it
   * goes to offsets (0,0), (8,0), (0,8) and (8,8).
   */
  private void transferDataUnitDown8(int[] data, int[][] rowBuf, int hSub, int vSub, 
  									 int xOffset, int yOffset ) {
	// copies the value for the block into the row buffers
	
  	if (hSub == 1 && vSub == 1) {
  		
  		// optimized convert for 1x1 factor with 8x resampling
		rowBuf[ yOffset ][ xOffset ] = data[ 0 ];
		
	} else {


		// general case
		int data_val = data[ 0 ];
		
		// Each step moves 8 pixels down, the spacing readLine uses at nSubsample 8.
		for ( int y_iter = 0, yOffsetYIter = yOffset;
			  y_iter < vSub;
			  ++y_iter, yOffsetYIter += 8 ) {
				  
			for ( int x_iter = 0, xOffsetXIter = xOffset; 
				  x_iter < hSub;  
				  ++x_iter, xOffsetXIter += 8 ) {
					  
				rowBuf[ yOffsetYIter ][ xOffsetXIter ] = data_val;
			}
		}
	}
  }



    // Do color space conversion for one MCU in the row buffers.
    private void convertDataUnit(int xOffset, boolean bInverted, int nSubsample)
    {
		// Converts one MCU of the row buffers at xOffset to RGB in place, visiting only rows and
		// columns that are multiples of nSubsample. Three components are converted only when
		// colorXform is nonzero; four give RGB in rowBuf0..2 with rowBuf3 unchanged; other counts
		// are left as decoded.
		int[] row0, row1, row2, row3;
		int pY, pCb, pCr, pK, pR, pG, pB;
		int x, y, r, g, b, x1, yk, t, offset;
		int c, m, yy, k, c1, m1, y1, k1;	

		if (numComps == 3) {
	    
			// YCbCr to RGB, the same arithmetic decodeImage uses.
			if (colorXform != 0) {
				// convert YCbCr to RGB
				for (y = 0; y < mcuHeight; y += nSubsample) {
					for (x = 0; x < mcuWidth; x += nSubsample) {
						pY = rowBuf0[y][xOffset + x];
						pCb = rowBuf1[y][xOffset + x] - 128;
						pCr = rowBuf2[y][xOffset + x] - 128;
						pR = ((pY << 16) + dctCrToR * pCr + 32768) >> 16;
						rowBuf0[y][xOffset + x] = dctClip[pR + dctClipOffset];
						pG = ((pY << 16) + dctCbToG * pCb + dctCrToG * pCr + 32768) >> 16;
						rowBuf1[y][xOffset + x] = dctClip[pG + dctClipOffset];
						pB = ((pY << 16) + dctCbToB * pCb + 32768) >> 16;
						rowBuf2[y][xOffset + x] = dctClip[pB + dctClipOffset];
					}
				}
			}
		} else if (numComps == 4) {

			// convert YCCK (or CMYK) to RGB
			for (y = 0; y < mcuHeight; y += nSubsample) {
				row0 = rowBuf0[y];
				row1 = rowBuf1[y];
				row2 = rowBuf2[y];
				row3 = rowBuf3[y];
				for (x = 0; x < mcuWidth; x += nSubsample) {
					offset = xOffset + x;
					// c1, m1, y1 and k1 end up as 255 minus each ink amount: from the YCbCr
					// conversion when colorXform is set, otherwise from the stored values
					// directly.
					if (colorXform != 0) {
						pY = row0[offset];
						pCb = row1[offset] - 128;
						pCr = row2[offset] - 128;
						pK = row3[offset];
						x1 = pY << 16;
						c1 = dctClip[((dctCrToR * pCr + x1 + 32768) >> 16) + dctClipOffset];
						m1 = dctClip[((dctCbToG * pCb + x1 + dctCrToG * pCr + 32768) >> 16) + dctClipOffset];
						y1 = dctClip[((dctCbToB * pCb + x1 + 32768) >> 16) + dctClipOffset];
						k1 = 255 - pK;
					} else {
						c1 = 255-row0[offset];
						m1 = 255-row1[offset];
						y1 = 255-row2[offset];
						k1 = 255-row3[offset];
					}

					// bInverted swaps each pair: by default c is 255 - c1; when set, c keeps c1's
					// value and c1 becomes its complement.
					if (!bInverted) {
						c = 255-c1;
						m = 255-m1;
						yy = 255-y1;
						k = 255-k1;
					} else {
						c = c1;
						c1 = 255-c1;
						m = m1;
						m1 = 255-m1;
						yy = y1;
						y1 = 255-y1;
						k = k1;
						k1 = 255-k1;
					}

					// approximate RGB by blending the corners of the CMYK cube
					yk = y1 * k1 >> 2;
					t = c1 * m1 * yk >> 2;
					r = g = b = t;
					t = c1 * m * yk >> 18;
					r += 60654 * t;
					b += 35979 * t;
					t = c * m1 * yk >> 18;
					g += 44460 * t;
					b += 61427 * t;
					t = c * m * yk >> 18;
					r += 11823 * t;
					g += 12596 * t;
					b += 37519 * t;

					yk = y1 * k >> 2;
					if (yk > 63) {
						t = c1 * m1 * yk >> 18;
						r += 8998 * t;
						g += 7969 * t;
						b += 8225 * t;
						t = c1 * m * yk >> 18;
						r += 9254 * t;
						t = c * m1 * yk >> 18;
						g += 3854 * t;
						b += 9254 * t;
						t = c * m * yk >> 18;
						b += 511 * t;
					}

					yk = yy * k1 >> 2;
					t = c1 * m1 * yk >> 18;
					r += 65536 * t;
					g += 62194 * t;
					t = c1 * m * yk >> 18;
					r += 60909 * t;
					g += 7196 * t;
					b += 9254 * t;
					t = c * m1 * yk >> 18;
					g += 42664 * t;
					b += 20559 * t;
					t = c * m * yk >> 18;
					r += 13881 * t;
					g += 13887 * t;
					b += 14647 * t;

					yk = yy * k >> 2;
					if (yk > 63) {
						t = c1 * m1 * yk >> 18;
						r += 7196 * t;
						g += 6685 * t;
						t = c1 * m * yk >> 18;
						r += 8736 * t;
						t = c * m1 * yk >> 18;
						g += 4882 * t;
					}

					// Every factor and weight is non-negative, so only the upper bound needs
					// clamping after the >> 20 descale.
					pR = (r >> 20);
					pG = (g >> 20);
					pB = (b >> 20);
					if (pR > 255) {
						pR = 255;
					}
					row0[offset] = pR;
					if (pG > 255) {
						pG = 255;
					}
					row1[offset] = pG;
					if (pB > 255) {
						pB = 255;
					}
					row2[offset] = pB;
				      			    
				} // end for
		    } // end for 
		}
    }



  // Get the next huffman-encoded symbol from the input stream.
  // Returns 9999 on error.
  private int readHuffSym(HuffTable table) {
	  
    // Slow canonical decoding: reads one bit at a time, most significant first, and after each bit
    // checks whether the code is valid for its length. For example, with two codes of length 2,
    // code 01 (1) is below diffCode[2] = 2 and gives sym[firstSym[2] + 1].
    int bits;

    short code = 0;
    int codeBits = 0;
    do {
      if (numBitsInShifter == 0) {
    		if ((bits = str.getChar()) == -1)
    			return 9999;
		// 0xFF in entropy data must be followed by 00, after skipping fill 0xFF bytes; the 00 is
		// dropped and anything else is reported as an error.
		if (bits == 0xff) {
		  	int c;
	    	do 
	    	{
	    		c = str.getChar();
	    	} while (c == 0xff);
		  	if (  c != 0) {
				PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
				return 9999;
		  	}
		}
		bitShifter = bits;
		
		numBitsInShifter = 8;
      }
      bits = (bitShifter >>> (numBitsInShifter-1)) & 1;
      --numBitsInShifter;
      code = (short) ((code << 1) + bits);
      bits = ++codeBits;
      // The code is complete at this length; subtracting firstCode gives its rank among codes of
      // this length.
      if (code < table.diffCode[bits]) {
    	  code -= table.firstCode[bits];
    	  return table.sym[table.firstSym[bits] + code];
      }
    } while (codeBits < 16);
    // No valid code within 16 bits.
    PDFError.error(getPos(), "Bad Huffman code in DCT stream");
    return 9999;
  }

  // Read an amplitude value.
  private int readAmp(int size) {
	  // Reads size bits most significant first across byte boundaries, then applies the sign rule:
	  // size 4 with bits 0110 gives 6 - 15 = -9. For size 0 nothing is read, and 1 << -1 is
	  // Integer.MIN_VALUE in Java, so 0 is returned.
	  int code, c, c2, bits;

    code = 0;
    bits = size;
    while (bits > 0) {
      if (numBitsInShifter == 0) {
	if ((c = str.getChar()) == -1) {
	  return 9999;
	}
	if (c == 0xff) {
	    	do 
	    	{
	    		c2 = str.getChar();
	    	} while (c2 == 0xff);
		  	if (  c2 != 0) {
				PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
				return 9999;
		  	}
	}
	bitShifter = c;
	numBitsInShifter = 8;
      }
      // Enough bits remain in this byte; with 5 pending and 3 wanted, the top 3 are taken and 2
      // remain.
      if (numBitsInShifter > bits) {
		numBitsInShifter -= bits;
		code = (code << bits) + ((bitShifter >>> numBitsInShifter) & (255 >> (8 - bits)));
		bits = 0;
      } else {
		// Takes every remaining bit of this byte and reads the rest from the next one.
		code = (code << numBitsInShifter) + (bitShifter & (255 >> (8 - numBitsInShifter)));
		bits -= numBitsInShifter;
		numBitsInShifter = 0;
      }
    }
    if (code < (1 << (size - 1))) {
        code -= (1 << size) - 1;
    }
    return code;
  }
  
  /**
   * Discards size bits without decoding them; returns 0, or -1 on end of data or bad byte
   * stuffing.
   */
  private int skipBits(int size) {
  	  int bits, c;
  	  int sizeLeft;
  	  
  	// Read bits. If we wanted to read a 15 bit value, and we already stored 5 bits in a buffer, then we only have
  	// read an extra 10 bits from the stream.  After getting the extra 10 bits, we'll have 15 bits in the buffer, and
  	// will remove those out.   If the buffer size was instead 8 bits, we'd have 13 after reading the first 8 bits.  
  	// Then we'd have to read 15-13 bits extra to get to 15. We'd read those 2 bits of the 8 bit buffer and have
  	// 6 bits left over in the shifter.
  	
  	if (numBitsInShifter < size) {
  		// Bits still needed once the pending ones are used up.
  		sizeLeft = size - numBitsInShifter;
		for (;;) {/* forever */
		  	if ((c = str.getChar()) == -1)
		  		return -1;
			if (c == 0xff) {
		    	do 
		    	{
		    		bits = str.getChar();
		    	} while (bits == 0xff);
			  	if (  bits != 0) {
					PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
					return -1;
			  	}
			}
			
			// Keep the last byte in the bit shifter with its unused bits.
			if (sizeLeft > 8) {
				sizeLeft -= 8;
			} else {
				// The last byte read keeps its unused low bits; needing 3 of it leaves 5 pending.
				bitShifter = c;
				numBitsInShifter = 8 - sizeLeft;
				return 0;
			}
		}
	} else {
	    // The pending bits already cover the request.
	    numBitsInShifter -= size;
	}
	
	return 0;
  }

/**
 * Continues a code longer than 8 bits after the lookup missed: takes the 8 peeked bits, then adds
 * one bit at a time, refilling from bitBuf, up to 16 bits; returns 9999 on error.
 */
private int readHuffSymFast(HuffTable table){

    short code;
    int bits;

    // The first comparison below is for length 9, since no code of 8 bits or fewer matched.
    bits = 8;

    numBitsInShifter -= 8;
    code = (short) ((bitShifter >>> (numBitsInShifter)) & 0xFF);
    
    for (;;) {//forever
      // Refills only when fewer than 8 bits remain; && stops fillBitShifter from running
      // otherwise.
      if ( (numBitsInShifter < 8) &&   (  (fillBitShifter() == -1)  )  )
		{
			return 9999;
		}
	  code = (short) ((code<<1) + ((bitShifter >>> (numBitsInShifter-1)) & 1));
      --numBitsInShifter;
      
      ++bits;
      if (code < table.diffCode[bits]) {
    	  code -= table.firstCode[bits];
    	  return table.sym[table.firstSym[bits] + code];
      } else {
      
      	if (bits >= 16) {
      		PDFError.error(getPos(), "Bad Huffman code in DCT stream");
			return 9999;
      	}
      }
    }
}

/**
 * Returns the next single bit for progressive refinement, or -1 on end of data or bad byte
 * stuffing.
 */
private int readBit() {
  	int c, bits;

    if (numBitsInShifter == 0) {
      if ((c = str.getChar()) == -1)
          return -1;
      if (c == 0xff) {
		  do 
    	{
    		bits = str.getChar();
    	} while (bits == 0xff);
	  	if (  bits != 0) {
			PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
			return -1;
	  	}
	}
	bitShifter = c;
	numBitsInShifter = 8;
      }
     bits  = (bitShifter >>> (numBitsInShifter - 1)) & 1;
     --numBitsInShifter;
     return bits;
}
    
    /**
     * Reads marker segments until an SOS (true, with scanInfo filled) or EOI or an error (false).
     * Tables and frame data are stored in fields as they are met; unknown APPn segments are
     * skipped by length and other unknown markers fail.
     */
    private boolean readHeader() {
	boolean doScan;
	int c, c2;

	doScan = false;
	while (!doScan) {
	  c = readMarker();
	  switch (c) {
	  case 0xc0:			// SOF0
	  case 0xc1:			// SOF1
	    if (!readBaselineSOF()) {
	      return false;
	    }
	    break;
	  case 0xc2:			// SOF2
	    if (!readProgressiveSOF()) {
	      return false;
	    }
	    break;
	  case 0xc4:			// DHT
	    if (!readHuffmanTables()) {
	      return false;
	    }
	    break;
	  // Start of image carries no data.
	  case 0xd8:			// SOI
	    break;
	  case 0xd9:			// EOI
	    return false;
	  case 0xda:			// SOS
	    if (!readScanInfo()) {
	      return false;
	    }
	    doScan = true;
	    break;
	  case 0xdb:			// DQT
	    if (!readQuantTables()) {
	      return false;
	    }
	    break;
	  case 0xdd:			// DRI
	    if (!readRestartInterval()) {
	      return false;
	    }
	    break;
	  case 0xe0:			// APP0
	    if (!readJFIFMarker()) {
	      return false;
	    }
	    break;
	  case 0xee:			// APP14
	    if (!readAdobeMarker()) {
	      return false;
	    }
	    break;
	  case -1:
	    PDFError.error(getPos(), "Bad DCT header");
	    return false;
	  default:
	    // The segment length includes its own two bytes; length 16 skips 14 bytes.
	    if (c >= 0xe0) {
	      c2 = read16() - 2;
	      for (int i = 0; i < c2; ++i) {
            str.getChar();
	      }
	    } else {
            PDFError.error(getPos(), "Unknown DCT marker <" + Integer.toHexString(c) + ">");
	      return false;
	    }
	    break;
	  }
	}
	
	return true;
    }
    
    /**
     * Parses a baseline frame header: precision (only 8 bits accepted), height, width, 1..4
     * components, and each component's ID, sampling factors and quantization table.
     */
    private boolean readBaselineSOF() {
	int length;
	int prec;
	int i, c;

	length = read16()  - 2;  // segment length
	prec = str.getChar(); // sample precision
	height = read16();
	width = read16();
	numComps = str.getChar();
	if (numComps <= 0 || numComps > 4) {
	  PDFError.error(getPos(), "Bad number of components in DCT stream");
	  numComps = 0;
	  return false;
	}
	if (prec != 8) {
	  PDFError.error(getPos(), "Bad DCT precision " + prec);
	  return false;
	}
	for (i = 0; i < numComps; ++i) {
	  compInfo[i].id = str.getChar();
	  c = str.getChar();
	  // High nibble is the horizontal factor, low nibble the vertical one.
	  compInfo[i].hSample = (c >>> 4) & 0xf;  // sampling factors
	  compInfo[i].vSample = c & 0xf;
	  compInfo[i].quantTable = str.getChar();
	  if (!checkCompInfo(compInfo[i])) {
	    return false;
	  }
	}
	// Size is checked after the components so the component bytes are consumed either way.
	if (width <= 0 || height <= 0) {
	  PDFError.error(getPos(), "Bad DCT image size");
	  return false;
	}
	progressive = false;
	
	return true;
    }
    
    /**
     * Same layout as the baseline frame header; marks the image progressive.
     */
    private boolean readProgressiveSOF() {
	int length;
	int prec;
	int i, c;

	length = read16();
	prec = str.getChar();
	height = read16();
	width = read16();
	numComps = str.getChar();
	if (numComps <= 0 || numComps > 4) {
	  PDFError.error(getPos(), "Bad number of components in DCT stream");
	  numComps = 0;
	  return false;
	}
	if (prec != 8) {
	  PDFError.error(getPos(), "Bad DCT precision " + prec);
	  return false;
	}
	for (i = 0; i < numComps; ++i) {
	  compInfo[i].id = str.getChar();
	  c = str.getChar();
	  compInfo[i].hSample = (c >>> 4) & 0xf;
	  compInfo[i].vSample = c & 0xf;
	  compInfo[i].quantTable = str.getChar();
	  if (!checkCompInfo(compInfo[i])) {
	    return false;
	  }
	}
	if (width <= 0 || height <= 0) {
	  PDFError.error(getPos(), "Bad DCT image size");
	  return false;
	}
	progressive = true;
	
	return true;
    }

    /**
     * Sampling factors 1..4 keep mcuHeight at 32 or less, the number of rowBuf row slots; table
     * numbers 0..3 index quantTables.
     */
    private boolean checkCompInfo(CompInfo ci) {
	if (ci.hSample < 1 || ci.hSample > 4 || ci.vSample < 1 || ci.vSample > 4) {
	  PDFError.error(getPos(), "Bad DCT sampling factor");
	  return false;
	}
	if (ci.quantTable < 0 || ci.quantTable >= 4) {
	  PDFError.error(getPos(), "Bad DCT quantization table");
	  return false;
	}
	return true;
    }

    /**
     * Parses an SOS segment: component selectors with their Huffman table numbers, the spectral
     * range and the approximation nibbles.
     */
    private boolean readScanInfo() {
	int length;
	int id;
	int i, j, c;

	length = read16() - 2;
	scanInfo.numComps = str.getChar();
	if (scanInfo.numComps <= 0 || scanInfo.numComps > 4) {
	  PDFError.error(getPos(), "Bad number of components in DCT stream");
	  scanInfo.numComps = 0;
	  return false;
	}
	--length;
	// After the count byte the segment holds 2 bytes per component plus 3; for 3 components the
	// total length is 2 + 1 + 9 = 12.
	if (length != 2 * scanInfo.numComps + 3) {
	  PDFError.error(getPos(), "Bad DCT scan info block");
	  return false;
	}
	// A scan holding every frame component is interleaved; a single-component scan of a
	// multi-component image is not.
	interleaved = scanInfo.numComps == numComps;
	for (i = 0; i < numComps; ++i) {
	  scanInfo.comp[i] = false;
	}
	for (i = 0; i < scanInfo.numComps; ++i) {
	  id = str.getChar();
	  // The selector usually matches the frame component at the same index; otherwise the frame
	  // components are searched by ID.
	  if (id != compInfo[i].id) {
	    j = 0;
	    while (j < numComps && id != compInfo[j].id) {
	      ++j;
	    }
	    if (j == numComps) {
	     PDFError.error(getPos(), "Bad DCT component ID in scan info block");
	      return false;
	    }
	  } else {
	    j = i;
	  }
	  scanInfo.comp[j] = true;
	  c = str.getChar();
	  scanInfo.dcHuffTable[j] = (c >>> 4) & 0xf;
	  scanInfo.acHuffTable[j] = c & 0xf;
	  if (scanInfo.dcHuffTable[j] >= 4 || scanInfo.acHuffTable[j] >= 4) {
	    PDFError.error(getPos(), "Bad DCT Huffman table");
	    return false;
	  }
	}
	scanInfo.firstCoeff = str.getChar();
	scanInfo.lastCoeff = str.getChar();
	// The coefficient range is checked only for progressive scans.
	if (progressive && (scanInfo.firstCoeff < 0 || scanInfo.lastCoeff > 63 ||
			    scanInfo.firstCoeff > scanInfo.lastCoeff)) {
	  PDFError.error(getPos(), "Bad DCT coefficient numbers in scan info block");
	  return false;
	}
	c = str.getChar();
	scanInfo.ah = (c >>> 4) & 0xf;
	scanInfo.al = c & 0xf;
	
	return true;
    }
    
    /**
     * Parses one or more tables per DQT segment: high nibble precision (0 for 8-bit, 1 for 16-bit
     * entries), low nibble table index. Each table uses 65 or 129 bytes of the length.
     */
    private boolean readQuantTables() {
	int length;
	int i, index, prec;

	length = read16() - 2;
	while (length > 0) {
	  index = str.getChar();
	  prec = (index >> 4) & 0xf;
	  index &= 0xf;
	  // Only precision 0 or 1 and indices 0..3 are accepted.
	  if (prec > 1 || index >= 4) {
	    PDFError.error(getPos(), "Bad DCT quantization table");
	    return false;
	  }
	  // The count grows only when tables are defined in index order.
	  if (index == numQuantTables) {
	    numQuantTables = index + 1;
	  }
	  for (i = 0; i < 64; ++i) {
	    if (prec != 0) {
	      quantTables[index][dctZigZag[i]] = (short) read16();
	    } else {
	      quantTables[index][dctZigZag[i]] = (short) str.getChar();
	    }
	  }
	  if (prec != 0) {
	    length -= 129;
	  } else {
	    length -= 65;
	  }
	}
	return true;
    }

    /**
     * Parses one or more DHT tables: bit 0x10 selects AC rather than DC, then 16 counts of codes
     * per length and the symbols in code order.
     */
    private boolean readHuffmanTables() {
	int length;
	int i, index;
	short code;
	HuffTable tbl;
	int sym, c;

	length = read16() - 2;
	while (length > 0) {
	  index = str.getChar();
	  --length;
	  // Table indices of 4 or more are rejected.
	  if ((index & 0x0f) >= 4) {
	    PDFError.error(getPos(), "Bad DCT Huffman table");
	    return false;
	  }
	  // The AC or DC table with this index is redefined in place.
	  if ((index & 0x10) != 0) {
	    index &= 0x0f;
	    if (index >= numACHuffTables) {
	      numACHuffTables = index+1;
	    }
	    tbl = acHuffTables[index];
	  } else {
	    index &= 0x0f;
	    if (index >= numDCHuffTables) {
	      numDCHuffTables = index+1;
	    }
	    tbl = dcHuffTables[index];
	  }
	  sym = 0;
	  code = 0;
	  // Canonical codes: each length starts at (previous first code + previous count) << 1; counts
	  // 0, 2, 1 give first codes 0, 0, 4.
	  for (i = 1; i <= 16; ++i) {
	    c = str.getChar();
	    tbl.firstSym[i] = (byte) sym;
	    tbl.firstCode[i] = code;
	    tbl.numCodes[i] = (short) c;
	    tbl.diffCode[i] = (short) (code + c);
	    sym += c;
	    code = (short) ((code + c) << 1);
	  }
	  // The symbol total must fit the 256-entry sym array.
	  if (sym < 0 || sym > tbl.sym.length) {
	    PDFError.error(getPos(), "Bad DCT Huffman table");
	    return false;
	  }
	  length -= 16;
	  for (i = 0; i < sym; ++i) {
	    tbl.sym[i] = (byte) str.getChar();
	  }
	  length -= sym;
	}
	
	return true;
    }

    /**
     * DRI segment: length must be 4, followed by the interval in MCUs; 0 disables restart checks.
     */
    private boolean readRestartInterval() {
	int length;
	
	length = read16();
	if (length != 4) {
	  PDFError.error(getPos(), "Bad DCT restart interval");
	  return false;
	}
	// restartCtr picks this value up at the next restart().
	restartInterval = read16();
	
	return true;
    }

    /**
     * Parses APP0: when at least five payload bytes exist, compares them with a fixed five-byte
     * signature to set gotJFIFMarker, then skips the remainder.
     */
    private boolean readJFIFMarker()
    {
	int length;
	int i, c;
	byte buf[] = new byte[5];

	length = read16() - 2;
	if (length >= 5) {
	  for (i = 0; i < 5; ++i) {
	    if ((c = str.getChar()) == -1) {
	     PDFError.error(getPos(), "Bad DCT APP0 marker");
	      return false;
	    }
	    buf[i] = (byte) c;
	  }
	  length -= 5;
		if (buf[0] == 0x4a && buf[1] == 0x46 && buf[2] == 0x49 && buf[3] == 0x46 && buf[4] == 0) {
	    gotJFIFMarker = true;
	  }
	}
	for (; length > 0; --length) {
	  if ((c = (str.getChar())) == -1) {
	    PDFError.error(getPos(), "Bad DCT APP0 marker");
	    return false;
	  }
	}
	return true;
    }

    /**
     * Parses APP14: the length must cover at least 12 payload bytes; after a fixed five-byte
     * signature, the last of them sets colorXform, overriding the automatic choice.
     */
    private boolean readAdobeMarker()
    {
	int length;
	int i, c;
	byte buf[] = new byte[12];

	length = read16();
	if (length < 14) {
	  PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
	  return false;
	}
	for (i = 0; i < 12; ++i) {
	  if ((c = str.getChar()) == -1) {
	    PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
	    return false;
	  }
	  buf[i] = (byte) c;
	}
	if (buf[0] == 0x41 && buf[1] == 0x64 && buf[2] == 0x6f &&
	    buf[3] == 0x62 && buf[4] == 0x65) {
	  // Any value stored here is no longer -1, so reset will not pick a transform itself.
	  colorXform = buf[11] & 0xff;
	} else {
	  PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
	  return false;
	}
	// Skips payload bytes past the 12 already read; the count starts at 14 because length includes
	// its own two bytes.
	for (i = 14; i < length; ++i) {
	  if ((c = str.getChar()) == -1) {
	    PDFError.error(getPos(), "Bad DCT Adobe APP14 marker");
	    return false;
	  }
	}
	return true;
    }
    
    /**
     * Expects EOI after the last row; returns false otherwise.
     */
    private boolean readTrailer() {
	int c;
	
	c = readMarker();
	if (c != 0xd9) {			// EOI
	  PDFError.error(getPos(), "Bad DCT trailer");
	  return false;
	}
	return true;
    }
    
    /**
     * Same check using the fast path's buffered input.
     */
    private boolean readTrailerFast() {
	int c;
	
	c = readMarkerFast();
	if (c != 0xd9) {			// EOI
	  PDFError.error(getPos(), "Bad DCT trailer");
	  return false;
	}
	return true;
    }
    
    /**
     * Skips to the next 0xFF, skips fill 0xFF bytes, and ignores 0xFF 00 stuffing pairs; returns
     * the marker code, or -1 at end of data.
     */
    private int readMarker() {
	int c;

	do {
	  do {
	    c = str.getChar();
	  } while (c != 0xff && c != -1);
	  do {
	    c = str.getChar();
	  } while (c == 0xff);
	} while (c == 0x00);
	return c;
    }

    /**
     * Marker search over the fast path's buffer; pending bits are dropped, and a marker already
     * met by fillBitShifter is returned first.
     */
    private int readMarkerFast() {
  
  int c;

	numBitsInShifter = 0;
	
	if (savedMarker != -1) {
		c = savedMarker;
		savedMarker = -1;	
		return c;
	}

	do {
	  do {
	    c = getNextBitBufByte();
	  } while (c != 0xff && c != -1);
	  do {
	    c = getNextBitBufByte();
	  } while (c == 0xff);
	} while (c == 0x00);
	return c;
    }
    
    /**
     * Big-endian 16-bit read: bytes 0x01 and 0x2C give 300; -1 if either byte is missing.
     */
    private int read16() {
	int c1, c2;
	
	if ((c1 = str.getChar()) != -1) {
	  c1 <<= 8;
	  if ((c2 = str.getChar()) != -1) {
	    c1 += c2;
	  } else {
	    c1 = -1;
	  }
	}
	return c1;
    }
    
	/**
	 * DCT decoding needs PostScript level 2; appends the DCTDecode filter to the wrapped stream's
	 * filter text, or returns null when that stream has none.
	 */
	String getPSFilter(int psLevel, String indent) {

	String s, s2;

	if (psLevel < 2) {
	  return null;
	}
	if ((s = str.getPSFilter(psLevel, indent)) == null) {
	  return null;
	}
	s2 = new StringBuilder(String.valueOf(s)).append(indent).append("<< >> /DCTDecode filter\n").toString();
	
	return s2;
    }
    
    /**
     * Answers from the wrapped stream, always passing true.
     */
    boolean isBinary(boolean last) {
	return str.isBinary(true);
    }
    
    /**
     * The compressed input this filter reads from.
     */
    PDFStream getRawStream() {
	return str;
    }
    
	/**
	 * Parses the header like reset, without decoding, to settle colorXform; then rewinds the
	 * stream. Returns colorXform, or -1 when the header fails. Because colorXform is stored, a
	 * later reset skips its own automatic choice.
	 */
	int readInfo() {

	str.reset();
	progressive = interleaved = false;
	width = height = 0;
	numComps = 0;
	numQuantTables = 0;
	numDCHuffTables = 0;
	numACHuffTables = 0;
	gotJFIFMarker = false;
	restartInterval = 0;
	
	if (!readHeader()) {
	   y = height;
	   return -1;
	}
				
	// compute MCU size
	if (numComps == 1) {
	    compInfo[0].hSample = compInfo[0].vSample = 1;
	}
	mcuWidth = compInfo[0].hSample;
	mcuHeight = compInfo[0].vSample;
	for (int comp = 1; comp < numComps; ++comp) {
	    if (compInfo[comp].hSample > mcuWidth) {
		mcuWidth = compInfo[comp].hSample;
	    }
	    if (compInfo[comp].vSample > mcuHeight) {
		mcuHeight = compInfo[comp].vSample;
	    }
	}
	mcuWidth *= 8;
	mcuHeight *= 8;
	
	// initialize the color transform
	if (colorXform == -1) {
	    if (numComps == 3) {
			if (gotJFIFMarker) {
		    colorXform = 1;
			} else if (compInfo[0].id == 82 && 
                    compInfo[1].id ==  71&&  
			compInfo[2].id == 66) {
		    colorXform = 0;
			} else {
		    colorXform = 1;
			}
		} else {
		colorXform = 0;
	    }
	}
	
	// Rewinds so the next read begins at the start of the data again.
	str.reset();
	
	return colorXform;
    }

	
	/**
	 * Builds the 8-bit lookup once per table: for each byte value, tries code lengths 1..8,
	 * shortest first. With two codes of length 2, byte 01xxxxxx gives length 2 and symbol
	 * sym[firstSym[2] + 1].
	 */
	private void loadLookupTable(HuffTable table) {
	
	int nBits;
	int tempCode, acs;
	int[] lookupLengthTbl;
	int[] lookupValTbl;
		
	if (table.lengthLookup != null)
		return;

	lookupLengthTbl = new int[ 256 ];
	lookupValTbl = new int[ 256 ];
	table.lengthLookup = lookupLengthTbl;
	table.valueLookup = lookupValTbl;

	for (int n=0; n < 256; ++n) {
		acs = 0;
		nBits = 9;	// no code of 8 bits or fewer matches
		for (int nTemp = 1;  nTemp <= 8;  ++nTemp) {
				// The top nTemp bits of the 8-bit prefix.
				tempCode = ( n >>> (8 - nTemp) );

				if (tempCode < table.diffCode[nTemp]) {
				tempCode -= table.firstCode[nTemp];
				acs = table.sym[ table.firstSym[nTemp] + tempCode ];
				nBits = nTemp;
				break;
			}						
		}
		// Length 9 is the fallback signal readDataUnitFast checks for.
		lookupLengthTbl[n] = nBits;
		lookupValTbl[n] = acs;
	}
    }
	

	/**
	 * Reads up to bitBufSize bytes and restarts the index; a count of 0 or -1, including after an
	 * IOException, is treated by callers as end of data.
	 */
	private int fillBitBuf() {

	try {
		bitBufMaxIndex = str.read( bitBuf, 0, bitBufSize );
	} catch (IOException ex) {
		// fake eof.
		bitBufMaxIndex = -1;
	}
	bitBufIndex = 0;
	return bitBufMaxIndex;	
	}


	/**
	 * Tops the shifter up to more than 24 pending bits, removing 0xFF 00 stuffing. When a marker
	 * appears it is saved, and the pending bits are left-aligned and zero-padded to 32 so decoding
	 * can finish; a later call then fails. Returns the pending bit count or -1.
	 */
	private int fillBitShifter() {
  	int c, c2, byteFillMarker;
  
  	if (savedMarker != -1) {
  		PDFError.error(getPos(), "Bad DCT data: missing 00 after ff");
		return -1;
  	}

	byteFillMarker = 24  ;

	// Stopping above 24 means at most 32 bits are pending, so they fit in the int; 20 bits plus
	// one byte gives 28 and ends the loop.
	while (numBitsInShifter <= byteFillMarker) {

	   if (bitBufIndex >= bitBufMaxIndex) {
			if (fillBitBuf() <= 0)
				return -1;
	   }

	   c = (int) bitBuf[ bitBufIndex++ ] & 0xFF;

	   if (c == 0xFF) {
			// 0xFF is followed by a stuffed 00 or by a marker
			for (;;) { // forever

				if (bitBufIndex >= bitBufMaxIndex) {
					if (fillBitBuf() <= 0) {
						return -1;
					}
				}

				c2 = (int) bitBuf[ bitBufIndex++ ] & 0xFF;
			    if (c2 != 0xFF) {
		  			if (  c2 != 0) {
						savedMarker = c2;

						// Moves pending bits to the top and fills with zero bits, reported as 32
						// valid bits.
						bitShifter = bitShifter << (32 - numBitsInShifter);

	    				numBitsInShifter = 32;
						
						return numBitsInShifter;
				  	} 
					break;
				}
			}
		}
	
		// Older bits shift left; bits above the pending count are ignored by the masks used when
		// reading.
		bitShifter = (bitShifter<<8) | c;
		numBitsInShifter += 8;

	} // while
	
	return numBitsInShifter;
    }
	
	/**
	 * Returns the next raw byte of the buffered input, refilling it when empty, or -1 at end of
	 * data.
	 */
	private int getNextBitBufByte() {

	int nRes;

   if (bitBufIndex >= bitBufMaxIndex) {
		if (fillBitBuf() <= 0)
			nRes = -1;
		else
	   		nRes = (int)bitBuf[ bitBufIndex++ ] & 0xFF;
   } else
		nRes = (int)bitBuf[ bitBufIndex++ ] & 0xFF;

	return nRes;
    }
	

}
