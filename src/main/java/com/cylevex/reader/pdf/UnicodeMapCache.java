/*
 * Keeps up to four UnicodeMap objects, looked up by encoding name and ordered most recently used
 * first. A hit moves that map to the front. On a miss, TableUnicodeMap.parse builds a new map; if
 * the cache is full the last entry is dropped, and the new map goes in front. For example, with A,
 * B, C, D cached, a request for E evicts D and leaves E, A, B, C.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

/**
 * The unicode maps read from unicodeMap files, most recently used first.
 */
class UnicodeMapCache {
  private static final int unicodeMapCacheSize = 4;

  private Vector<UnicodeMap> cache;

  UnicodeMapCache() {
    cache = new Vector<UnicodeMap>();
  }

  // Returns null when the encoding is not cached and no file for it is configured.
  UnicodeMap getUnicodeMap(String encodingName) {
    UnicodeMap map;
    int i;

    for (i = 0; i < cache.size(); ++i) {
      map = cache.elementAt(i);
      if (map.getEncodingName().equals(encodingName)) {
        cache.removeElementAt(i);
        cache.insertElementAt(map, 0);
        return map;
      }
    }
    map = TableUnicodeMap.parse(encodingName);
    // A null result is not cached, so every later request for that name calls parse again.
    if (map != null) {
      if (cache.size() == unicodeMapCacheSize) {
        cache.removeElementAt(unicodeMapCacheSize - 1);
      }
      cache.insertElementAt(map, 0);
    }
    return map;
  }
}
