/*
 * Wraps a vector of RenderObj items, kept by reference rather than copied.
 */
package com.cylevex.reader.render;

import java.util.Vector;

public class GlyphObj {

  public Vector<RenderObj> renderObjs;
  
  public GlyphObj(Vector<RenderObj> renderObjs) {
    this.renderObjs = renderObjs;
  }
}
