/*
 * Base class for encoders that turn one Unicode value into the bytes of a named encoding. The name
 * is fixed at construction, and UnicodeMapCache matches requests against it.
 */
package com.cylevex.reader.pdf;

/**
 * Maps Unicode values to the bytes of one text encoding.
 */
abstract class UnicodeMap {
  private String encodingName;

  UnicodeMap(String encodingNameA) {
    encodingName = encodingNameA;
  }

  String getEncodingName() {
    return encodingName;
  }

  // True when the output is itself a Unicode encoding.
  abstract boolean isUnicode();

  // The bytes for <u>, or an empty array when the encoding has none.
  abstract byte[] mapUnicode(int u);
}
