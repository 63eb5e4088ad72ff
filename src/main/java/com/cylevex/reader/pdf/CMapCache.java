/*
 * Keeps at most four CMaps in most-recently-used order. A hit moves the map to the front. A miss
 * parses the map through CMap.parse, with this cache passed along, and inserts it at the front,
 * dropping the last entry when the cache is full. A map that fails to parse is not cached.
 */
package com.cylevex.reader.pdf;

import java.util.Vector;

/**
 * The CMaps in use, most recently used first.
 */
class CMapCache {
  private static final int cMapCacheSize = 4;

  private Vector<CMap> cache;

  CMapCache() {
    cache = new Vector<CMap>();
  }

  // Returns null for a CMap that is neither cached nor built in.
  CMap getCMap(String collection, String cMapName) {
    CMap cMap;
    int i;

    for (i = 0; i < cache.size(); ++i) {
      cMap = cache.elementAt(i);
      if (cMap.match(collection, cMapName)) {
        if (i > 0) {
          cache.removeElementAt(i);
          cache.insertElementAt(cMap, 0);
        }
        return cMap;
      }
    }
    cMap = CMap.parse(this, collection, cMapName);
    if (cMap != null) {
      if (cache.size() == cMapCacheSize) {
        cache.removeElementAt(cMapCacheSize - 1);
      }
      cache.insertElementAt(cMap, 0);
    }
    return cMap;
  }
}
