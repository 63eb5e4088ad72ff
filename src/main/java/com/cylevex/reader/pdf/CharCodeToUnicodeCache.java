/*
 * Holds up to size CharCodeToUnicode maps in most-recently-used order. A caller first tries
 * getCharCodeToUnicode, which moves a hit to the front. On a miss the caller builds the map itself
 * and calls add, which inserts it at the front and evicts the oldest from the back. add does not
 * check whether the same map is already present.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

/**
 * A fixed number of CharCodeToUnicode maps, most recently used first. They are found by tag
 * (collection or file name) or by the reference of a font's ToUnicode stream.
 */
class CharCodeToUnicodeCache {
  private int size;
  private Vector<CharCodeToUnicode> cache;

  CharCodeToUnicodeCache(int sizeA) {
    size = sizeA;
    cache = new Vector<CharCodeToUnicode>(size);
  }

  // Returns null when no cached map matches.
  CharCodeToUnicode getCharCodeToUnicode(String tag, PDFRef ref) {
    CharCodeToUnicode ctu;
    int i;

    for (i = 0; i < cache.size(); ++i) {
      ctu = cache.elementAt(i);
      if (ctu.match(tag, ref)) {
        if (i > 0) {
          cache.removeElementAt(i);
          cache.insertElementAt(ctu, 0);
        }
        return ctu;
      }
    }
    return null;
  }

  // The oldest map is dropped when the cache is full.
  void add(CharCodeToUnicode ctu) {
    if (cache.size() == size) {
      cache.removeElementAt(size - 1);
    }
    cache.insertElementAt(ctu, 0);
  }
}
