/*
 * Parses a type 4 (free-form) or type 5 (lattice) triangle-mesh shading from its dictionary and
 * packed stream, then answers per-triangle coordinate and color queries during rendering. parse
 * reads the bit widths and the Decode array and builds any color functions. It then decodes
 * vertices one at a time from a GfxShadingBitBuf into scaled coordinates and color values.
 * Triangles are kept as three parallel vectors of vertex indices, one per corner: type 4 fills
 * them while reading, type 5 fills them after all vertices are read. getTriangleX, getTriangleY
 * and getTriangleColor resolve a corner through those vectors, and getTriangleColor runs the
 * functions when there are any.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

class GfxGouraudTriangleShading extends GfxShading {

    /**
     * One decoded mesh point. When functions are present, getTriangleColor uses color.c[0] as the
     * function input instead of treating it as a final color.
     */
    public static class GfxGouraudVertex {
        float x;
        float y;
        GfxColor color;
    }

    private Vector<GfxGouraudVertex> vertices;
    @SuppressWarnings("unchecked")
	private Vector<Integer> triangles[];
    /**
     * parse always passes its 32-slot array here; nFuncs says how many leading slots hold
     * functions, and the rest stay null.
     */
    private Function funcs[];
    private int nFuncs;

    GfxGouraudTriangleShading(int typeA,
                                     Vector<GfxGouraudVertex> verticesA,
                                     @SuppressWarnings("unchecked")
									Vector<Integer> trianglesA[],
                                     Function funcsA[], int nFuncsA) {
        super(typeA);
        vertices = verticesA;
        triangles = trianglesA;
        funcs = funcsA;
        nFuncs = nFuncsA;
    }

    /**
     * Returns null when a required entry is missing or malformed (logged through PDFError), when a
     * function fails to parse (nothing logged here), or when init rejects the dictionary. Running
     * out of vertex data is not an error: reading just stops.
     */
    static GfxGouraudTriangleShading parse(int typeA, PDFDict dict,
                                                  PDFStream str) {
        GfxGouraudTriangleShading shading;
        Function funcsA[] = new Function[32];
        float cMin[] = new float[32];
        float cMax[] = new float[32];
        float cMul[] = new float[32];
        @SuppressWarnings({ "rawtypes", "unchecked" })
		Vector<Integer> triangles[] = new Vector[3];
        Vector<GfxGouraudVertex> vertices;
        int comps[] = new int[32];
        int vertFlag, state;
        Object obj1, obj2;
        float x0Min, x0Max, y0Min, y0Max;
        float xMul, yMul;
        int nFlagBits, nCoordBits, nCompBits;
        int verPerRow = 0;
        PDFArray decodeA;
        int nCompsA, nFuncsA;
        Long t;
        int i;
        int i1, j1;

        // get the shading parameters
        obj1 = dict.lookup("/BitsPerCoordinate");
        if (obj1 instanceof Integer)
        	nCoordBits = (Integer)obj1;
        else {
            PDFError.error(-1, "Missing or invalid BitsPerCoordinate in shading dictionary");
            return null;
        }
        obj1 = dict.lookup("/BitsPerComponent");
        if (obj1 instanceof Integer)
            nCompBits = (Integer)obj1;
        else {
            PDFError.error(-1, "Missing or invalid BitsPerComponent in shading dictionary");
            return null;
        }
        if (typeA == 4) {
            obj1 = dict.lookup("/BitsPerFlag");
            if (obj1 instanceof Integer)
            	nFlagBits = (Integer)obj1;
            else {
                PDFError.error(-1, "Missing or invalid BitsPerFlag in shading dictionary");
                return null;
            }
        } else {
        	nFlagBits = 0;	// make compiler happy
            obj1 = dict.lookup("/VerticesPerRow");
            // Must be positive because the type 5 lattice step divides the vertex count by it.
            if (obj1 instanceof Integer && (Integer)obj1 > 0)
                verPerRow = (Integer)obj1;
            else {
                PDFError.error(-1, "Missing or invalid VerticesPerRow in shading dictionary");
                return null;
            }
        }
        obj1 = dict.lookup("/Decode");
        if (obj1 instanceof PDFArray && ((PDFArray)obj1).getLength() >= 6)
            decodeA = (PDFArray)obj1;
        else {
            PDFError.error(-1, "Missing or invalid Decode array in shading dictionary");
            return null;
        }
        x0Min = ((Number)decodeA.get(0)).floatValue();
        x0Max = ((Number)decodeA.get(1)).floatValue();
        // Maps raw codes 0..2^n-1 linearly onto [min, max]. For example, nCoordBits 8 and an x
        // range of 0..510 give xMul 2, so a raw 100 decodes to 200.
        xMul = (float)((x0Max - x0Min) / (Math.pow(2, nCoordBits) - 1));
        y0Min = ((Number)decodeA.get(2)).floatValue();
        y0Max = ((Number)decodeA.get(3)).floatValue();
        yMul = (float)((y0Max - y0Min) / (Math.pow(2, nCoordBits) - 1));
        // Entries after the first four are min/max pairs, one per color component, capped at 32. A
        // Decode length of 8 yields nCompsA 2, and an unpaired trailing entry is ignored.
        for (i = 0; i * 2 + 5 < decodeA.getLength() && i < 32; ++i) {
            cMin[i] = ((Number)decodeA.get(i * 2 + 4)).floatValue();
            cMax[i] = ((Number)decodeA.get(i * 2 + 5)).floatValue();
            cMul[i] = (cMax[i] - cMin[i]) / ((1 << nCompBits) - 1);
        }
        nCompsA = i;

        // get function
        obj1 = dict.lookup("/Function");
        nFuncsA = 0;
        if (obj1 != null) {
            if (obj1 instanceof PDFArray) {
                nFuncsA = ((PDFArray)obj1).getLength();
                // The cap matches the 32 slots of funcsA.
                if (nFuncsA > 32) {
                    PDFError.error(-1, "Invalid Function array in shading dictionary");
                    return null;
                }
                for (i1 = 0; i1 < nFuncsA; ++i1) {
                    obj2 = ((PDFArray)obj1).get(i1);
                    if ((funcsA[i1] = Function.parse(obj2)) == null) {
                        return null;
                    }
                }
            } else {
                nFuncsA = 1;
                if ((funcsA[0] = Function.parse(obj1)) == null) {
                    return null;
                }
            }
        }

        // read the vertex data
        vertices = new Vector<GfxGouraudVertex>();
        triangles[0] = new Vector<Integer>();
        triangles[1] = new Vector<Integer>();
        triangles[2] = new Vector<Integer>();
        state = 0;
        GfxShadingBitBuf bitBuf = new GfxShadingBitBuf(str);
        // Each pass decodes one vertex. The first null from getBits ends the mesh, and any partly
        // read vertex is dropped.
        while (true) {

            //----- read the vertex

            if (typeA == 4) {
                // Only type 4 vertices carry an edge flag ahead of their coordinates.
                if ((t = bitBuf.getBits(nFlagBits)) == null) {
                    break;
                }
                vertFlag = (int)t.longValue();
            } else {
            	vertFlag = 0;	// make compiler happy
            }
            if ((t = bitBuf.getBits(nCoordBits)) == null) {
                break;
            }
            float x = t * xMul + x0Min;
            if ((t = bitBuf.getBits(nCoordBits)) == null) {
                break;
            }
            float y = t * yMul + y0Min;
            for (i = 0; i < nCompsA; ++i) {
                if ((t = bitBuf.getBits(nCompBits)) == null) {
                    break;
                }
                comps[i] = (int)t.longValue();
            }
            // The component loop stopped early because data ran out in the middle of a vertex.
            if (i < nCompsA)
                break;
            GfxGouraudVertex thisVert = new GfxGouraudVertex();
            thisVert.x = x;
            thisVert.y = y;
            thisVert.color = new GfxColor();
            for (   i = 0; i < nCompsA; ++i)
                thisVert.color.c[i] = GfxColor.dblToCol(cMin[i] + (double)cMul[i] * comps[i]);
            vertices.add(thisVert);
            // Called once per complete vertex, before the next vertex's fields are read.
            bitBuf.flushBits();

            //----- set up the vertex list(s)

            // state counts the vertices of the current triangle; 3 means a
            // triangle is complete and later vertices may extend it
            if (typeA == 4) {
                // The first two vertices raise state to 2, and the third forms a triangle from the
                // last three and sets state 3. In state 3, flag 0 starts over: this vertex becomes
                // the first corner of a new triangle (state 1), so two more are needed. Flag 1
                // reuses corners 1 and 2 of the previous triangle, and other flags reuse corners 0
                // and 2. Example: vertices 0, 1, 2 form (0,1,2); vertex 3 with flag 1 adds
                // (1,2,3); vertex 4 with flag 2 then adds (1,3,4).
                if (state == 0 || state == 1) {
                    ++state;
                } else if (state != 2 && vertFlag <= 0) {
                    state = 1;
                } else if (state == 2) {
                    triangles[0].add(new Integer(vertices.size() - 3));
                    triangles[1].add(new Integer(vertices.size() - 2));
                    triangles[2].add(new Integer(vertices.size() - 1));
                    ++state;
                } else if (vertFlag == 1) {
                    triangles[0].add((triangles[1]).get(triangles[2].size() - 1));
                    triangles[1].add((triangles[2]).get(triangles[2].size() - 1));
                    triangles[2].add(new Integer(vertices.size() - 1));
                } else {
                    triangles[0].add((triangles[0]).get(triangles[2].size() - 1));
                    triangles[1].add((triangles[2]).get(triangles[2].size() - 1));
                    triangles[2].add(new Integer(vertices.size() - 1));
                }
            }
        }
        bitBuf.close();

        //----- set up the vertex list(s)

        if (typeA == 5) {
            // Vertices form rows of verPerRow, and each cell between two rows is split into two
            // triangles. With verPerRow 3 and 6 vertices there is one row pair, giving (0,1,3),
            // (1,3,4), (1,2,4) and (2,4,5). Integer division drops any incomplete final row.
            for (i1 = 0; i1 < vertices.size() / verPerRow - 1; ++i1) {
                for (j1 = 0; j1 < verPerRow - 1; ++j1) {
                    triangles[0].add(new Integer((i1 * verPerRow + j1)));
                    triangles[1].add(new Integer((i1 * verPerRow + j1 + 1)));
                    triangles[2].add(new Integer(((i1 + 1) * verPerRow + j1)));
                    triangles[0].add(new Integer((i1 * verPerRow + j1 + 1)));
                    triangles[1].add(new Integer(((i1 + 1) * verPerRow + j1)));
                    triangles[2].add(new Integer(((i1 + 1) * verPerRow + j1 + 1)));
                }
            }
        }

        shading = new GfxGouraudTriangleShading(typeA, vertices, triangles, funcsA, nFuncsA);
        // Any failure in the base-class setup from the dictionary discards the whole shading.
        if (!shading.init(dict)) {
            shading = null;
        }
        return shading;
    }

    int getNTriangles() {
        // Uses corner 0's vector for the count; the three vectors always have the same length.
        return triangles[0].size();
    }

    /**
     * vtx selects the corner vector (0 to 2) and tri the position within it.
     */
    float getTriangleX(int tri, int vtx) {
        int i = ((triangles[vtx]).get(tri)).intValue();
        return vertices.get(i).x;
    }

    float getTriangleY(int tri, int vtx) {
        int i = ((triangles[vtx]).get(tri)).intValue();
        return vertices.get(i).y;
    }

    /**
     * With no functions the stored color is returned as is. Otherwise c[0] is converted to a
     * double and fed as the single input to the function(s).
     */
    GfxColor getTriangleColor(int tri, int vtx) {
        double in[] = new double[1];
        double out[] = new double[32];
        GfxColor color0;
        GfxColor color1;
        int i;

        i = triangles[vtx].get(tri).intValue();
        color0 = vertices.get(i).color;
        if (nFuncs == 0) {
            color1 = color0;
        } else if (nFuncs == 1) {
            in[0] = GfxColor.colToDbl(color0.c[0]);
            funcs[0].transform(in, out);
            color1 = new GfxColor();
            // A single function yields all components: its 32 outputs are copied into the color in
            // order.
            for (i = 0; i < 32; ++i) {
                color1.c[i] = GfxColor.dblToCol(out[i]);
            }
        } else {
            in[0] = GfxColor.colToDbl(color0.c[0]);
            color1 = new GfxColor();
            // With several functions, function i produces component i from its first output alone.
            for (i = 0; i < nFuncs; ++i) {
                funcs[i].transform(in, out);
                color1.c[i] = GfxColor.dblToCol(out[0]);
            }
        }
        return color1;
    }

	GfxGouraudTriangleShading() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override public Object clone() {
        // The vertex vector is new but holds the same vertex objects, so changing a vertex's
        // fields affects both shadings. Triangle indices are copied, and non-null functions are
        // cloned individually.
        GfxGouraudTriangleShading gts = new GfxGouraudTriangleShading();
        super.clone(gts);

        //----- GfxGouraudVertex
        gts.vertices = new Vector<GfxGouraudVertex>(vertices.capacity());
        for (int i = 0, n = vertices.size(); i < n; i++) {
            gts.vertices.add(vertices.get(i));
        }
        
        //----- 3 Vectors of Integers
        gts.triangles = new Vector[triangles.length];
        for (int i = 0; i < triangles.length; i++) {
        	Vector<Integer> tri = triangles[i];
        	Vector<Integer> t = new Vector<Integer>(tri.capacity());
        	for (int j = 0, n = tri.size(); j < n; j++) {
            	Integer temp = tri.elementAt(j);
        		t.add(new Integer(temp.intValue()));
        	}
        	gts.triangles[i] = t;
        }
        
        //----- Function[]
        gts.funcs = new Function[funcs.length];
        for (int i = funcs.length - 1; i >= 0; i--) {
        	if (funcs[i] != null) {
        		gts.funcs[i] = (Function)funcs[i].clone();
        	}
        }
        
        //----- int
        gts.nFuncs = nFuncs;
        
        return gts;
	}
}
