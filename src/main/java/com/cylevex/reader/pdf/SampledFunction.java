/*
 * Builds a sampled function from a stream dictionary and evaluates it by multilinear
 * interpolation. parse checks /Size, /BitsPerSample, /Encode and /Decode against the m inputs and
 * n outputs set up by the inherited init. It then unpacks the stream's big-endian, bit-packed
 * samples into doubles scaled to 0..1. transform maps each input onto the sample grid, gathers the
 * 2^m surrounding samples for each output, blends them one input at a time and scales the result
 * by the decode limits. transform writes the shared sBuf scratch array, so calls on one instance
 * must not overlap.
 */
package com.cylevex.reader.pdf;

import java.io.IOException;
import java.lang.reflect.Array;

class SampledFunction extends Function {

  /**
   * Number of grid points along each input; parse rejects any entry below 1.
   */
  private int[] sampleSize;
  private double[][] encode;
  private double[][] decode;
  /**
   * Slope from domain to encode range for each input: with domain [0,1] and the default encode
   * [0,3] it is 3.
   */
  private double[] inputMul;
  /**
   * All samples normalised to 0..1, with outputs interleaved, so the n values of one grid point
   * sit next to each other.
   */
  private double[] samples;
  /**
   * Stride in samples for each input: with n=3 and sizes {4,5} it is {3,12}, so output i of grid
   * point (a,b) lives at i+3a+12b.
   */
  private int[] idxMul;
  /**
   * Scratch buffer of 2^m values that every transform call reuses for the corners being blended.
   */
  double[] sBuf;

  static SampledFunction parse(Object funcObj, PDFDict dict) {
    SampledFunction func;
    PDFStream str;
    Object obj1, obj2;
    int sampleBits;
    double sampleMul;
    int nSamples;
    PDFArray array;
    int buf, bits, i;
    int sample;
    byte[] buffer;
    int bufferSize;
    int bufferPtr;
    final int bitMask;

    func = new SampledFunction();
    if (!func.init(dict)) {
      func = null;
      return func;
    }
    if (!func.hasRange) {
      PDFError.error(-1,
                     "Type 0 function is missing range");
      func = null;
      return func;
    }
    if (func.m > sampledFuncMaxInputs) {
      PDFError
          .error(-1,
                 "Sampled functions with more than "
                     + sampledFuncMaxInputs + " inputs are unsupported");
      func = null;
      return func;
    }
    // Sized for the 2^m corners of an m-dimensional cell; the 16-input cap keeps it at no more
    // than 65536 entries.
    func.sBuf = new double[1 << func.m];

    // get stream
    if (!(funcObj instanceof PDFStream)) {
      PDFError.error(-1,
                      "Type 0 function isn't a stream");
      func = null;
      return func;
    }
    str = (PDFStream) funcObj;

    // get size
    func.sampleSize = new int[func.m];
    obj1 = dict.lookup("/Size");
    if (obj1 instanceof PDFArray
        && ((PDFArray) obj1).getLength() == func.m) {
      array = (PDFArray) obj1;
      for (i = 0; i < func.m; ++i) {
        obj2 = array.get(i);
        if (obj2 instanceof Integer) {
          func.sampleSize[i] = ((Integer)obj2).intValue();
          if (func.sampleSize[i] <= 0) {
            PDFError.error(-1,
                "Illegal value in function size array");
            return null;
          }
        } else {
          PDFError.error(-1,
              "Illegal value in function size array");
          return null;
        }
      }
    } else {
      PDFError.error(-1,
                     "Function has missing or invalid size array");
      func = null;
      return func;
    }
    func.idxMul = new int[func.m];
    func.idxMul[0] = func.n;
    for (i = 1; i < func.m; ++i) {
      func.idxMul[i] = func.idxMul[i-1] * func.sampleSize[i-1];
    }

    // get BitsPerSample
    obj1 = dict.lookup("/BitsPerSample");
    if (obj1 instanceof Integer) {
      sampleBits = ((Integer)obj1).intValue();
      if (sampleBits < 1 || sampleBits > 32) {
        PDFError.error(-1,
                       "Function has missing or invalid BitsPerSample");
        return null;
      }
    } else {
      PDFError.error(-1,
                     "Function has missing or invalid BitsPerSample");
      return null;
    }
    // Divisor that maps a raw sample to 0..1: for 8 bits it is 1/255.
    sampleMul = 1.0 / (Math.pow(2.0, sampleBits) - 1);

    // get encode map
    func.encode = new double[func.m][2];
    obj1 = dict.lookup("/Encode");
    if (obj1 instanceof PDFArray
        && ((PDFArray) obj1).getLength() == 2 * func.m) {
      array = (PDFArray) obj1;
      for (i = 0; i < func.m; ++i) {
        obj2 = array.get(2 * i);
        if (obj2 instanceof Number) {
          func.encode[i][0] = ((Number)obj2).doubleValue();
        } else {
          PDFError.error(-1,
              "Illegal value in function encode array");
          return null;
        }
        obj2 = array.get(2 * i + 1);
        if (obj2 instanceof Number) {
          func.encode[i][1] = ((Number)obj2).doubleValue();
        } else {
          PDFError.error(-1,
              "Illegal value in function encode array");
          return null;
        }
      }
    } else {
      // Without /Encode, each input spans the whole grid, from 0 to sampleSize-1.
      for (i = 0; i < func.m; ++i) {
        func.encode[i][0] = 0;
        func.encode[i][1] = func.sampleSize[i] - 1;
      }
    }
    func.inputMul = new double[func.m];
    for (i = 0; i < func.m; ++i) {
      func.inputMul[i] =
          (func.encode[i][1] - func.encode[i][0])
          / (func.domain[i][1] - func.domain[i][0]);
    }
    // get decode map
    func.decode = new double[func.n][2];
    obj1 = dict.lookup("/Decode");
    if (obj1 instanceof PDFArray
        && ((PDFArray) obj1).getLength() == 2 * func.n) {
      array = (PDFArray) obj1;
      for (i = 0; i < func.n; ++i) {
        obj2 = array.get(2 * i);
        if (obj2 instanceof Number) {
          func.decode[i][0] = ((Number)obj2).doubleValue();
        } else {
          PDFError.error(-1,
              "Illegal value in function decode array");
          return null;
        }
        obj2 = array.get(2 * i + 1);
        if (obj2 instanceof Number) {
          func.decode[i][1] = ((Number)obj2).doubleValue();
        } else {
          PDFError.error(-1,
              "Illegal value in function decode array");
          return null;
        }
      }
    } else {
      // Without /Decode, samples scale straight into the output range.
      for (i = 0; i < func.n; ++i) {
        func.decode[i][0] = func.range[i][0];
        func.decode[i][1] = func.range[i][1];
      }
    }

    // get samples
    nSamples = func.n;
    for (i = 0; i < func.m; ++i) {
      // Rejects sizes whose product would pass Integer.MAX_VALUE before the multiply wraps: n=3
      // with sizes 1000, 1000 and 1000 gives 3e9 and is refused.
      if (nSamples > 0 && func.sampleSize[i] > Integer.MAX_VALUE / nSamples) {
        PDFError.error(-1,
                       "Function has missing or invalid size array");
        return null;
      }
      nSamples *= func.sampleSize[i];
    }
    // Byte count rounded up: 5 samples of 4 bits take (20+7)/8 = 3 bytes. It is computed in long
    // so that overflow can be detected.
    long bufferLen = ((long) nSamples * sampleBits + 7) / 8;
    if (bufferLen > Integer.MAX_VALUE) {
      PDFError.error(-1,
                     "Function has missing or invalid size array");
      return null;
    }
    func.samples = new double[nSamples];
    buf = 0;
    bits = 0;
    bitMask = (1 << sampleBits) - 1;
    str.reset();
    bufferSize = (int) bufferLen;
    buffer = new byte[bufferSize];
    // Any bytes the read never writes stay zero from the array allocation, so they become zero
    // samples rather than an error.
    try {
    	str.read(buffer, 0, bufferSize);
    } catch(IOException e) {
    	// read errors are ignored
    }
    bufferPtr = 0;
    for (i = 0; i < nSamples; ++i) {
      // Byte-aligned widths read whole big-endian bytes directly; any other width goes through the
      // bit accumulator.
      if (sampleBits == 8) {
        sample = buffer[bufferPtr++] & 0xff;
      } else if (sampleBits == 16) {
        sample = buffer[bufferPtr++] & 0xff;
        sample = (sample << 8) + (buffer[bufferPtr++] & 0xff);
      } else if (sampleBits == 32) {
        sample = buffer[bufferPtr++] & 0xff;
        sample = (sample << 8) + (buffer[bufferPtr++] & 0xff);
        sample = (sample << 8) + (buffer[bufferPtr++] & 0xff);
        sample = (sample << 8) + (buffer[bufferPtr++] & 0xff);
      } else {
        // buf holds unread bits at its low end. With 4-bit samples, one byte gives bits=8, the
        // first sample is the high nibble and bits drops to 4, so the next sample needs no new
        // byte. Higher leftover bits are removed by the mask.
        while (bits < sampleBits) {
          buf = (buf << 8) | (buffer[bufferPtr++] & 0xff);
          bits += 8;
        }
        sample = (buf >> (bits - sampleBits)) & bitMask;
        bits -= sampleBits;
      }
      // The long mask treats a 32-bit sample as unsigned, so it never turns negative before
      // scaling.
      func.samples[i] = (sample & 0xffffffffL) * sampleMul;
    }
    str.close();

    return func;
  }

  int getType() {
    return 0;
  }

  void transform(double[] in, double[] out) {
    int[][] e;
    double x;
    double[] efrac0 = new double[m];
    double[] efrac1 = new double[m];
    int i, j, k;
    int idx;

    // map input values into sample array
    e = new int[m][2];
    // x = (in - domainMin) * inputMul + encodeMin, clamped to the grid. With inputMul 3 and encode
    // min 0, input 0.5 gives x=1.5, which selects corners 1 and 2 with weight 0.5 each.
    for (i = 0; i < m; ++i) {
      x = (in[i] - domain[i][0]) * inputMul[i]
            + encode[i][0];
      if (x < 0) {
        x = 0;
      } else if (x > sampleSize[i] - 1) {
        x = sampleSize[i] - 1;
      }
      e[i][0] = (int)x;
      e[i][1] = e[i][0] + 1;
      // On the last grid point, or when a size is 1, both corners are the same sample, so no index
      // runs past the grid.
      if (e[i][1] >= sampleSize[i]) {
        e[i][1] = e[i][0];
      }
      efrac1[i] = x - e[i][0];
      efrac0[i] = 1 - efrac1[i];
    }

    // for each output, do m-linear interpolation
    for (i = 0; i < n; ++i) {

      // pull 2^m values out of the sample array
      for (j = 0; j < (1<<m); ++j) {
        // Bit k of j picks the lower or upper corner along input k; idx starts at i to select
        // output i within the interleaved samples.
        idx = i;
        for (k = 0; k < m; ++k) {
          idx += idxMul[k] * e[k][(j >> k) & 1];
        }
        sBuf[j] = samples[idx];
      }

      // do m sets of interpolations
      for (j = 0, k = (1<<m); j < m; ++j, k >>= 1) {
        for (idx = 0; idx < k; idx += 2) {
          sBuf[idx >> 1] = efrac0[j] * sBuf[idx] + efrac1[j] * sBuf[idx+1];
        }
      }

      // map output value to range
      out[i] = sBuf[0] * (decode[i][1] - decode[i][0]) + decode[i][0];
      // The decoded value is clipped to the range, so decode limits wider than the range can never
      // push the output outside it.
      if (out[i] < range[i][0]) {
        out[i] = range[i][0];
      } else if (out[i] > range[i][1]) {
        out[i] = range[i][1];
      }
    }
  }

  int getSampleSize(int i) {
    return sampleSize[i];
  }

  double getEncodeMin(int i) {
    return encode[i][0];
  }

  double getEncodeMax(int i) {
    return encode[i][1];
  }

  double getDecodeMin(int i) {
    return decode[i][0];
  }

  double getDecodeMax(int i) {
    return decode[i][1];
  }

  double[] getSamples() {
    return samples;
  }

  /**
   * Arrays are copied so that the clone owns its own sBuf scratch; encode and decode are copied
   * one level deep, so their rows stay shared with this object.
   */
  public Object clone() {
    SampledFunction newObj = new SampledFunction();
    super.clone(newObj);
    newObj.sampleSize = sampleSize.clone();
    newObj.encode = encode.clone();
    newObj.decode = decode.clone();
    newObj.inputMul = inputMul.clone();
    newObj.idxMul = idxMul.clone();
    newObj.samples = samples.clone();
    newObj.sBuf = sBuf.clone();
    return newObj;
  }
  
  /**
   * Upper limit on the number of inputs that parse accepts.
   */
  static final int sampledFuncMaxInputs = 16;
}
