/*
 * Reads a type 6 or type 7 patch mesh shading from a PDF stream and its dictionary, and keeps the
 * result as a list of patches. Each patch has 4x4 control points and four corner colours. parse
 * first checks the bit widths, the Decode ranges and the optional Function entries. It then reads
 * flag, point and colour records one patch at a time through GfxShadingBitBuf, and for type 6 it
 * derives the four interior control points afterwards. Patches with flags 1 to 3 copy one edge and
 * two corner colours from the patch before them, so the list must be filled in stream order.
 * Renderers read the patches back through getNPatches and getPatch, and map stored colour values
 * through getColor.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

// Shading types 6 and 7 - patch meshes
class GfxPatchMeshShading extends GfxShading
{
	/**
	 * Returns null if a required dictionary entry is missing or malformed, if a function fails to
	 * parse, or if init rejects the dictionary. A stream that ends part way through a patch is not
	 * an error: the partial patch is dropped and every patch read so far is kept.
	 */
	static GfxPatchMeshShading parse(int shadingType, PDFDict dict, PDFStream str)
	{
		int bitsPerCoord=0, bitsPerComp=0, bitsPerFlag;
		Object decodeObj, coordObj, compObj, flagObj, xFunctionsObj;
		// Per-component ranges and scale factors are sized for at most 32 colour components, which
		// matches the cap in the Decode loop below.
		float[] cMin = new float[32];
		float[] cMax = new float[32];
		float[] cMul = new float[32];
		// Scratch buffers are reused for every patch. They hold up to 16 points and up to 4
		// colours, which is the largest record a flag-0 type 7 patch has.
		float[] x = new float[16];
		float[] y = new float[16];
		float[][] color = new float[4][32];
		// Up to 32 function slots; only the first nFuncs are filled.
		Function[] functions = new Function[32];
		Vector<GfxPatch> patchList = new Vector<GfxPatch>();
		int nComps = 0;
		GfxPatchMeshShading shading = null;
		int nFuncs = 0;

		// Get and verify dictionary entries - BitsPerCoordinate,
		// BitsPerComponent, BitsPerFlag and Function.
		coordObj = dict.lookup("/BitsPerCoordinate");
		if(!(coordObj instanceof Integer)) {
			PDFError.error(-1, "Missing or invalid BitsPerCoordinate in shading dictionary");
			return null;
		}
		
		bitsPerCoord = ((Integer)coordObj).intValue();
		compObj = dict.lookup("/BitsPerComponent");
		if(!(compObj instanceof Integer)) {
			PDFError.error(-1, "Missing or invalid BitsPerComponent in shading dictionary");
			return null;
		}

		bitsPerComp = ((Integer)compObj).intValue();
		flagObj = dict.lookup("/BitsPerFlag");
		if(!(flagObj instanceof Integer)) {
			PDFError.error(-1, "Missing or invalid BitsPerFlag in shading dictionary");
			return null;
		}

		bitsPerFlag = ((Integer)flagObj).intValue();
		decodeObj = dict.lookup("/Decode");
		if(!(decodeObj instanceof PDFArray) || ((PDFArray)decodeObj).getLength() < 6) {
			PDFError.error(-1, "Missing or invalid Decode array in shading dictionary");
			return null;
		}

		float x0 = ((Number)((PDFArray)decodeObj).get(0)).floatValue();
		float x1 = ((Number)((PDFArray)decodeObj).get(1)).floatValue();
		// This maps a raw coordinate of bitsPerCoord bits linearly onto the range [x0, x1].
		// Example: with 8 bits and Decode x range 0 to 100, xMul = 100/255 ≈ 0.392, so a raw 255
		// decodes to 100 and a raw 0 decodes to 0.
		float xMul = (float)((x1-x0) / (Math.pow(2.0, bitsPerCoord) - 1.0D));
		float y0 = ((Number)((PDFArray)decodeObj).get(2)).floatValue();
		float y1 = ((Number)((PDFArray)decodeObj).get(3)).floatValue();
		float yMul = (float)((y1-y0) / (Math.pow(2.0, bitsPerCoord) - 1.0D));
		int i;
		// After the four coordinate entries, each pair of Decode entries adds one colour
		// component. A Decode of length 10 gives i = 0, 1, 2 and stops at 11 < 10, so nComps = 3.
		// A trailing unpaired entry is ignored, and more than 32 pairs are ignored.
		for(i = 0; (i*2+5) < ((PDFArray)decodeObj).getLength() && i < 32; ++i) {
			cMin[i] = ((Number)((PDFArray)decodeObj).get(4+i*2)).floatValue();
			cMax[i] = ((Number)((PDFArray)decodeObj).get(5+i*2)).floatValue();
			// Example: with bitsPerComp 8, cMin 0 and cMax 1, cMul = 1/255, so a raw 128 decodes
			// to about 0.502.
			cMul[i] = (cMax[i]-cMin[i]) / (float)((1<<bitsPerComp)-1);
		}

		nComps = i;
		xFunctionsObj = dict.lookup("/Function");
		if(xFunctionsObj != null) {
			if(xFunctionsObj instanceof PDFArray) {
				// More than 32 functions would overflow the functions array, so that case is
				// rejected rather than cut short.
				nFuncs = ((PDFArray)xFunctionsObj).getLength();
				if(nFuncs > 32) {
					PDFError.error(-1, "Invalid Function array in shading dictionary");
					return null;
				}

				for(i = 0; i < nFuncs; i++) {
					Object funcObject = ((PDFArray)xFunctionsObj).get(i);
					if((functions[i] = Function.parse(funcObject)) == null) {
						return null;
					}
				}
			} else {
				// A single function object that is not wrapped in an array is treated as an array
				// of one.
				nFuncs = 1;
				if((functions[0] = Function.parse(xFunctionsObj)) == null) {
					return null;
				}
			}
		}

		// Read the patch mesh stream.
		GfxShadingBitBuf buffer = new GfxShadingBitBuf(str);
		// Each pass reads one complete patch record. The loop ends when no flag can be read, or
		// when a record is invalid or cut short.
		for(;;) {
			Long theFlag = buffer.getBits(bitsPerFlag);
			if(theFlag == null) {
				break;
			}

			int flag = theFlag.intValue();
			// Flags 1 to 3 reuse an edge of the previous patch, so they cannot start the mesh.
			if(flag >= 1 && flag <= 3 && patchList.isEmpty()) {
				PDFError.error(-1, "Invalid patch in patch mesh shading");
				break;
			}

			int nPts, nColors;
			// Flag 0 carries a whole boundary and four corner colours. Any other flag reuses four
			// points and two colours from the previous patch, so four fewer points and two fewer
			// colours are read. Type 7 adds four interior points to each count.
			if(shadingType == 6) {
				switch(flag) {
					case 0:
						nPts = 12;
						nColors = 4;
						break;
					default:
						nPts = 8;
						nColors = 2;
						break;
				}
			} else {
				switch(flag) {
					case 0:
						nPts = 16;
						nColors = 4;
						break;
					default:
						nPts = 12;
						nColors = 2;
						break;
				}
			}

			for(i = 0; i < nPts; ++i) {
				Long xInt = buffer.getBits(bitsPerCoord);
				if(xInt == null) {
					break;
				}

				Long yInt = buffer.getBits(bitsPerCoord);
				if(yInt == null) {
					break;
				}

				x[i] = xInt.floatValue() * xMul + x0;
				y[i] = yInt.floatValue() * yMul + y0;
			}

			// The point loop stopped early because the data ran out, so the incomplete patch is
			// discarded and reading stops.
			if(i < nPts) {
				break;
			}

			for(i = 0; i < nColors; ++i) {
				int j;
				for(j=0; j<nComps; ++j) {
					Long theInt = buffer.getBits(bitsPerComp);
					if(theInt == null) {
						break;
					}
					// Slots past nComps keep values from earlier patches, but only the first
					// nComps are copied into a patch.
					color[i][j] = cMin[j] + cMul[j] * theInt.floatValue();
				}

				if(j < nComps) {
					break;
				}
			}

			if(i < nColors) {
				break;
			}

			// Stream points walk the boundary clockwise: row 0 left to right, then column 3
			// downward, then row 3 right to left, then column 0 upward. Colour index [a][b]
			// belongs to the corner at control point [3a][3b], so colour [0][1] sits at point
			// [0][3] and colour [1][0] at point [3][0].
			GfxPatch patch = new GfxPatch();
			if(shadingType == 6) {
				switch(flag) {
					case 0:
						patch.x[0][0] = x[0];
						patch.y[0][0] = y[0];
						patch.x[0][1] = x[1];
						patch.y[0][1] = y[1];
						patch.x[0][2] = x[2];
						patch.y[0][2] = y[2];
						patch.x[0][3] = x[3];
						patch.y[0][3] = y[3];
						patch.x[1][3] = x[4];
						patch.y[1][3] = y[4];
						patch.x[2][3] = x[5];
						patch.y[2][3] = y[5];
						patch.x[3][3] = x[6];
						patch.y[3][3] = y[6];
						patch.x[3][2] = x[7];
						patch.y[3][2] = y[7];
						patch.x[3][1] = x[8];
						patch.y[3][1] = y[8];
						patch.x[3][0] = x[9];
						patch.y[3][0] = y[9];
						patch.x[2][0] = x[10];
						patch.y[2][0] = y[10];
						patch.x[1][0] = x[11];
						patch.y[1][0] = y[11];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = color[0][j];
							patch.color[0][1][j] = color[1][j];
							patch.color[1][1][j] = color[2][j];
							patch.color[1][0][j] = color[3][j];
						}
						break;
					// The new row 0 is the previous patch's column 3, from [0][3] down to [3][3].
					// The two shared corner colours follow that same edge.
					case 1:
						patch.x[0][0] = patchList.lastElement().x[0][3];
						patch.y[0][0] = patchList.lastElement().y[0][3];
						patch.x[0][1] = patchList.lastElement().x[1][3];
						patch.y[0][1] = patchList.lastElement().y[1][3];
						patch.x[0][2] = patchList.lastElement().x[2][3];
						patch.y[0][2] = patchList.lastElement().y[2][3];
						patch.x[0][3] = patchList.lastElement().x[3][3];
						patch.y[0][3] = patchList.lastElement().y[3][3];
						patch.x[1][3] = x[0];
						patch.y[1][3] = y[0];
						patch.x[2][3] = x[1];
						patch.y[2][3] = y[1];
						patch.x[3][3] = x[2];
						patch.y[3][3] = y[2];
						patch.x[3][2] = x[3];
						patch.y[3][2] = y[3];
						patch.x[3][1] = x[4];
						patch.y[3][1] = y[4];
						patch.x[3][0] = x[5];
						patch.y[3][0] = y[5];
						patch.x[2][0] = x[6];
						patch.y[2][0] = y[6];
						patch.x[1][0] = x[7];
						patch.y[1][0] = y[7];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = patchList.lastElement().color[0][1][j];
							patch.color[0][1][j] = patchList.lastElement().color[1][1][j];
							patch.color[1][1][j] = color[0][j];
							patch.color[1][0][j] = color[1][j];
						}
						break;
					// The new row 0 is the previous patch's row 3 taken backward, from [3][3] to
					// [3][0].
					case 2:
						patch.x[0][0] = patchList.lastElement().x[3][3];
						patch.y[0][0] = patchList.lastElement().y[3][3];
						patch.x[0][1] = patchList.lastElement().x[3][2];
						patch.y[0][1] = patchList.lastElement().y[3][2];
						patch.x[0][2] = patchList.lastElement().x[3][1];
						patch.y[0][2] = patchList.lastElement().y[3][1];
						patch.x[0][3] = patchList.lastElement().x[3][0];
						patch.y[0][3] = patchList.lastElement().y[3][0];
						patch.x[1][3] = x[0];
						patch.y[1][3] = y[0];
						patch.x[2][3] = x[1];
						patch.y[2][3] = y[1];
						patch.x[3][3] = x[2];
						patch.y[3][3] = y[2];
						patch.x[3][2] = x[3];
						patch.y[3][2] = y[3];
						patch.x[3][1] = x[4];
						patch.y[3][1] = y[4];
						patch.x[3][0] = x[5];
						patch.y[3][0] = y[5];
						patch.x[2][0] = x[6];
						patch.y[2][0] = y[6];
						patch.x[1][0] = x[7];
						patch.y[1][0] = y[7];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = patchList.lastElement().color[1][1][j];
							patch.color[0][1][j] = patchList.lastElement().color[1][0][j];
							patch.color[1][1][j] = color[0][j];
							patch.color[1][0][j] = color[1][j];
						}
						break;
					// The new row 0 is the previous patch's column 0 taken upward, from [3][0] to
					// [0][0].
					case 3:
						patch.x[0][0] = patchList.lastElement().x[3][0];
						patch.y[0][0] = patchList.lastElement().y[3][0];
						patch.x[0][1] = patchList.lastElement().x[2][0];
						patch.y[0][1] = patchList.lastElement().y[2][0];
						patch.x[0][2] = patchList.lastElement().x[1][0];
						patch.y[0][2] = patchList.lastElement().y[1][0];
						patch.x[0][3] = patchList.lastElement().x[0][0];
						patch.y[0][3] = patchList.lastElement().y[0][0];
						patch.x[1][3] = x[0];
						patch.y[1][3] = y[0];
						patch.x[2][3] = x[1];
						patch.y[2][3] = y[1];
						patch.x[3][3] = x[2];
						patch.y[3][3] = y[2];
						patch.x[3][2] = x[3];
						patch.y[3][2] = y[3];
						patch.x[3][1] = x[4];
						patch.y[3][1] = y[4];
						patch.x[3][0] = x[5];
						patch.y[3][0] = y[5];
						patch.x[2][0] = x[6];
						patch.y[2][0] = y[6];
						patch.x[1][0] = x[7];
						patch.y[1][0] = y[7];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = patchList.lastElement().color[1][0][j];
							patch.color[0][1][j] = patchList.lastElement().color[0][0][j];
							patch.color[1][1][j] = color[0][j];
							patch.color[1][0][j] = color[1][j];
						}
						break;
					default:
						break;
				}
			} else {
				// Type 7 uses the same boundary order and flag handling as type 6. In addition,
				// the last four points of each record are the interior control points, in the
				// order [1][1], [1][2], [2][2], [2][1].
				switch(flag) {
					case 0:
						patch.x[0][0] = x[0];
						patch.y[0][0] = y[0];
						patch.x[0][1] = x[1];
						patch.y[0][1] = y[1];
						patch.x[0][2] = x[2];
						patch.y[0][2] = y[2];
						patch.x[0][3] = x[3];
						patch.y[0][3] = y[3];
						patch.x[1][3] = x[4];
						patch.y[1][3] = y[4];
						patch.x[2][3] = x[5];
						patch.y[2][3] = y[5];
						patch.x[3][3] = x[6];
						patch.y[3][3] = y[6];
						patch.x[3][2] = x[7];
						patch.y[3][2] = y[7];
						patch.x[3][1] = x[8];
						patch.y[3][1] = y[8];
						patch.x[3][0] = x[9];
						patch.y[3][0] = y[9];
						patch.x[2][0] = x[10];
						patch.y[2][0] = y[10];
						patch.x[1][0] = x[11];
						patch.y[1][0] = y[11];
						patch.x[1][1] = x[12];
						patch.y[1][1] = y[12];
						patch.x[1][2] = x[13];
						patch.y[1][2] = y[13];
						patch.x[2][2] = x[14];
						patch.y[2][2] = y[14];
						patch.x[2][1] = x[15];
						patch.y[2][1] = y[15];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = color[0][j];
							patch.color[0][1][j] = color[1][j];
							patch.color[1][1][j] = color[2][j];
							patch.color[1][0][j] = color[3][j];
						}
						break;
					case 1:
						patch.x[0][0] = patchList.lastElement().x[0][3];
						patch.y[0][0] = patchList.lastElement().y[0][3];
						patch.x[0][1] = patchList.lastElement().x[1][3];
						patch.y[0][1] = patchList.lastElement().y[1][3];
						patch.x[0][2] = patchList.lastElement().x[2][3];
						patch.y[0][2] = patchList.lastElement().y[2][3];
						patch.x[0][3] = patchList.lastElement().x[3][3];
						patch.y[0][3] = patchList.lastElement().y[3][3];
						patch.x[1][3] = x[0];
						patch.y[1][3] = y[0];
						patch.x[2][3] = x[1];
						patch.y[2][3] = y[1];
						patch.x[3][3] = x[2];
						patch.y[3][3] = y[2];
						patch.x[3][2] = x[3];
						patch.y[3][2] = y[3];
						patch.x[3][1] = x[4];
						patch.y[3][1] = y[4];
						patch.x[3][0] = x[5];
						patch.y[3][0] = y[5];
						patch.x[2][0] = x[6];
						patch.y[2][0] = y[6];
						patch.x[1][0] = x[7];
						patch.y[1][0] = y[7];
						patch.x[1][1] = x[8];
						patch.y[1][1] = y[8];
						patch.x[1][2] = x[9];
						patch.y[1][2] = y[9];
						patch.x[2][2] = x[10];
						patch.y[2][2] = y[10];
						patch.x[2][1] = x[11];
						patch.y[2][1] = y[11];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = patchList.lastElement().color[0][1][j];
							patch.color[0][1][j] = patchList.lastElement().color[1][1][j];
							patch.color[1][1][j] = color[0][j];
							patch.color[1][0][j] = color[1][j];
						}
						break;
					case 2:
						patch.x[0][0] = patchList.lastElement().x[3][3];
						patch.y[0][0] = patchList.lastElement().y[3][3];
						patch.x[0][1] = patchList.lastElement().x[3][2];
						patch.y[0][1] = patchList.lastElement().y[3][2];
						patch.x[0][2] = patchList.lastElement().x[3][1];
						patch.y[0][2] = patchList.lastElement().y[3][1];
						patch.x[0][3] = patchList.lastElement().x[3][0];
						patch.y[0][3] = patchList.lastElement().y[3][0];
						patch.x[1][3] = x[0];
						patch.y[1][3] = y[0];
						patch.x[2][3] = x[1];
						patch.y[2][3] = y[1];
						patch.x[3][3] = x[2];
						patch.y[3][3] = y[2];
						patch.x[3][2] = x[3];
						patch.y[3][2] = y[3];
						patch.x[3][1] = x[4];
						patch.y[3][1] = y[4];
						patch.x[3][0] = x[5];
						patch.y[3][0] = y[5];
						patch.x[2][0] = x[6];
						patch.y[2][0] = y[6];
						patch.x[1][0] = x[7];
						patch.y[1][0] = y[7];
						patch.x[1][1] = x[8];
						patch.y[1][1] = y[8];
						patch.x[1][2] = x[9];
						patch.y[1][2] = y[9];
						patch.x[2][2] = x[10];
						patch.y[2][2] = y[10];
						patch.x[2][1] = x[11];
						patch.y[2][1] = y[11];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = patchList.lastElement().color[1][1][j];
							patch.color[0][1][j] = patchList.lastElement().color[1][0][j];
							patch.color[1][1][j] = color[0][j];
							patch.color[1][0][j] = color[1][j];
						}
						break;
					case 3:
						patch.x[0][0] = patchList.lastElement().x[3][0];
						patch.y[0][0] = patchList.lastElement().y[3][0];
						patch.x[0][1] = patchList.lastElement().x[2][0];
						patch.y[0][1] = patchList.lastElement().y[2][0];
						patch.x[0][2] = patchList.lastElement().x[1][0];
						patch.y[0][2] = patchList.lastElement().y[1][0];
						patch.x[0][3] = patchList.lastElement().x[0][0];
						patch.y[0][3] = patchList.lastElement().y[0][0];
						patch.x[1][3] = x[0];
						patch.y[1][3] = y[0];
						patch.x[2][3] = x[1];
						patch.y[2][3] = y[1];
						patch.x[3][3] = x[2];
						patch.y[3][3] = y[2];
						patch.x[3][2] = x[3];
						patch.y[3][2] = y[3];
						patch.x[3][1] = x[4];
						patch.y[3][1] = y[4];
						patch.x[3][0] = x[5];
						patch.y[3][0] = y[5];
						patch.x[2][0] = x[6];
						patch.y[2][0] = y[6];
						patch.x[1][0] = x[7];
						patch.y[1][0] = y[7];
						patch.x[1][1] = x[8];
						patch.y[1][1] = y[8];
						patch.x[1][2] = x[9];
						patch.y[1][2] = y[9];
						patch.x[2][2] = x[10];
						patch.y[2][2] = y[10];
						patch.x[2][1] = x[11];
						patch.y[2][1] = y[11];
						for(int j=0; j<nComps; ++j) {
							patch.color[0][0][j] = patchList.lastElement().color[1][0][j];
							patch.color[0][1][j] = patchList.lastElement().color[0][0][j];
							patch.color[1][1][j] = color[0][j];
							patch.color[1][0][j] = color[1][j];
						}
						break;
					default:
						break;
				}
			}

			patchList.add(patch);
			// Called after each complete patch has been stored and before the next flag is read.
			buffer.flushBits();
		}
		buffer.close();

		// Generate internal control points for Coons patch.
		if(shadingType == 6) {
			for(i = 0; i < patchList.size(); ++i) {
				GfxPatch patch = patchList.get(i);
				patch.x[1][1] = (-4*patch.x[0][0]
					+ 6*(patch.x[0][1]+patch.x[1][0])
					- 2*(patch.x[0][3]+patch.x[3][0])
					+ 3*(patch.x[3][1]+patch.x[1][3])
					- patch.x[3][3])
					/ 9;
				patch.y[1][1] = (-4*patch.y[0][0]
					+ 6*(patch.y[0][1]+patch.y[1][0])
					- 2*(patch.y[0][3]+patch.y[3][0])
					+ 3*(patch.y[3][1]+patch.y[1][3])
					- patch.y[3][3])
					/ 9;
				patch.x[1][2] = (-4*patch.x[0][3]
					+ 6*(patch.x[0][2]+patch.x[1][3])
					- 2*(patch.x[0][0]+patch.x[3][3])
					+ 3*(patch.x[3][2]+patch.x[1][0])
					- patch.x[3][0])
					/ 9;
				patch.y[1][2] = (-4*patch.y[0][3]
					+ 6*(patch.y[0][2]+patch.y[1][3])
					- 2*(patch.y[0][0]+patch.y[3][3])
					+ 3*(patch.y[3][2]+patch.y[1][0])
					- patch.y[3][0])
					/ 9;
				patch.x[2][1] = (-4*patch.x[3][0]
					+ 6*(patch.x[3][1]+patch.x[2][0])
					- 2*(patch.x[3][3]+patch.x[0][0])
					+ 3*(patch.x[0][1]+patch.x[2][3])
					- patch.x[0][3])
					/ 9;
				patch.y[2][1] = (-4*patch.y[3][0]
					+ 6*(patch.y[3][1]+patch.y[2][0])
					- 2*(patch.y[3][3]+patch.y[0][0])
					+ 3*(patch.y[0][1]+patch.y[2][3])
					- patch.y[0][3])
					/ 9;
				patch.x[2][2] = (-4*patch.x[3][3]
					+ 6*(patch.x[3][2]+patch.x[2][3])
					- 2*(patch.x[3][0]+patch.x[0][3])
					+ 3*(patch.x[0][2]+patch.x[2][0])
					- patch.x[0][0])
					/ 9;
				patch.y[2][2] = (-4*patch.y[3][3]
					+ 6*(patch.y[3][2]+patch.y[2][3])
					- 2*(patch.y[3][0]+patch.y[0][3])
					+ 3*(patch.y[0][2]+patch.y[2][0])
					- patch.y[0][0])
					/ 9;
			}
		}

		// The functions array is shared with the new shading, not copied.
		shading = new GfxPatchMeshShading(shadingType, patchList, nComps, functions, nFuncs);
		// init is passed the whole dictionary, and a false result turns the whole parse into a
		// null return.
		if(!shading.init(dict)) {
			shading = null;
		}
		return shading;
	}

	/**
	 * Stores the given references as they are. patches must be non-null, because getNPatches and
	 * clone read it directly.
	 */
	GfxPatchMeshShading(int xTheShadingType, Vector<GfxPatch> xThePatches, int xTheNComps, Function[] xTheFuncs, int xTheNFuncs)
	{
		super(xTheShadingType);
		patches = xThePatches;
		funcs = xTheFuncs;
		nComps= xTheNComps;
		nFuncs = xTheNFuncs;
	}

	/**
	 * Number of colour components per corner, taken from the Decode array in parse.
	 */
	int getNComps()
	{
		return nComps;
	}

	int getNPatches()
	{
		return patches.size();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when i is not below getNPatches().
	 */
	GfxPatch getPatch(int i)
	{
		return patches.get(i);
	}

	/**
	 * With functions present, every one of them gets the same input array. Without
	 * functions, the input is used directly, so it must hold at least 32 values.
	 */
	GfxColor getColor(double[] xInValues)
	{
		double[] output = new double[32];
		GfxColor retVal = new GfxColor();
		int i;

		// A single function fills every output slot from its own result. With several functions,
		// function i fills only slot i from the first value it returns. Example: three functions
		// fill output[0..2], and slots 3 to 31 stay 0.
		if(nFuncs > 0) {
			for(i=0; i<nFuncs; ++i) {
				double[] funcOut = new double[32];
				funcs[i].transform(xInValues, funcOut);
				if(nFuncs == 1) {
					output = funcOut;
				} else {
					output[i] = funcOut[0];
				}
			}

			// All 32 slots are converted whatever the component count, so unused slots carry zeros
			// or leftover function outputs.
			for(i=0; i<32; ++i) {
				retVal.c[i] = GfxColor.dblToCol(output[i]);
			}
		} else {
			for(i=0; i<32; ++i) {
				retVal.c[i] = GfxColor.dblToCol(xInValues[i]);
			}
		}

		return retVal;
	}

	//-------------------------------------------------------------------------
	//
	// GfxPatch
	//
	//-------------------------------------------------------------------------
	static class GfxPatch
	{
		/**
		 * The color array is allocated with all four corner rows, each of length 32, so parse can
		 * write any component index below 32 without further allocation.
		 */
		GfxPatch()
		{
			x = new float[4][4];
			y = new float[4][4];
			color = new double[2][2][32];
			color[0][0] = new double[32];
			color[0][1] = new double[32];
			color[1][0] = new double[32];
			color[1][1] = new double[32];
		}

		/**
		 * Control points indexed [row][column]. Rows 0 and 3 and columns 0 and 3 form the
		 * boundary, and [1..2][1..2] are the interior points.
		 */
		float[][] x;
		float[][] y;
		/**
		 * Corner colours indexed [a][b], matching the control point at [3a][3b].
		 */
		double[][][] color;
	};

	//////////////////////////
	// CLONE
	//////////////////////////
	@Override
	public Object clone()
	{
		int i;
		GfxPatch patch;
		GfxPatchMeshShading newObj;

		// Builds the copy through the no-argument constructor, then fills each field in turn.
		newObj = new GfxPatchMeshShading();
		super.clone(newObj);

		// Keeps the source capacity so that adding the copied patches does not make the vector
		// grow.
		newObj.patches = new Vector<GfxPatch>(patches.capacity());
		// Stops when Vector.get throws ArrayIndexOutOfBoundsException past the last patch. In
		// effect it iterates over indices 0 to size()−1.
		for(i=0, patch=null; true; ++i) {
			try {
				patch = patches.get(i);
			} catch(ArrayIndexOutOfBoundsException e) {
				break;
			}

			GfxPatch newPatch = new GfxPatch();
			newPatch.x = patch.x.clone();
			newPatch.y = patch.y.clone();
			// The four corner colour rows are each copied with clone(), replacing the rows that
			// the GfxPatch constructor allocated.
			newPatch.color[0][0] = patch.color[0][0].clone();
			newPatch.color[0][1] = patch.color[0][1].clone();
			newPatch.color[1][0] = patch.color[1][0].clone();
			newPatch.color[1][1] = patch.color[1][1].clone();

			newObj.patches.add(newPatch);
		}

		// The copy has the same number of slots as the source array, and empty slots stay null.
		newObj.funcs = new Function[funcs.length];
		for(i=funcs.length-1; i >= 0; --i) {
			if(funcs[i] != null) {
				newObj.funcs[i] = (Function)funcs[i].clone();
			}
		}

		newObj.nFuncs = nFuncs;
		newObj.nComps = nComps;
		return newObj;
	}

	/**
	 * Leaves every field unset, so it serves only as a starting point that clone fills in.
	 */
	GfxPatchMeshShading()
	{
	}

	//////////////////////////
	// ATTRIBUTES
	//////////////////////////
	private Vector<GfxPatch> patches;
	/**
	 * Length 32 when built by parse, and only the first nFuncs entries are non-null.
	 */
	private Function[] funcs;
	/**
	 * 0 means stored colour values are used directly, without a function mapping.
	 */
	private int nFuncs;
	int nComps;
}
