// Stand-in for the Weex engine (com.taobao.weex.dom.flex.Spacing): margin/padding/border/position by edge (0 left, 1 top, 2 right, 3 bottom).
package com.taobao.weex.dom.flex;

public class Spacing {
  /**
   * Four edges only; the engine's Spacing holds nine, so edges 4 to 8 throw here.
   */
  private final float[] mValues = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};

  public float get(int edge) {
    return Float.isNaN(mValues[edge]) ? 0 : mValues[edge];
  }

  public boolean isSet(int edge) {
    return !Float.isNaN(mValues[edge]);
  }

  public void set(int edge, float value) {
    mValues[edge] = value;
  }
}
