/*
 * Adapts a weex CSSNode measure function to Yoga's measure callback. The function is set through
 * the setter, and each Yoga measure call forwards to it, then packs the width and height it writes
 * into Yoga's long result.
 */
package io.dcloud.layout.measure;

import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.dom.flex.MeasureOutput;

public class MeasureFunctionAdapter implements YogaMeasureFunction {

  private CSSNode.MeasureFunction measureFunction;

  public CSSNode.MeasureFunction getMeasureFunction() {
    return measureFunction;
  }

  public void setMeasureFunction(CSSNode.MeasureFunction measureFunction) {
    this.measureFunction = measureFunction;
  }

  @Override
  public long measure(YogaNode yogaNode, float v, YogaMeasureMode yogaMeasureMode, float v1, YogaMeasureMode yogaMeasureMode1) {
    // Both sides start as NaN, so with no function set, or one that writes nothing, Yoga receives
    // NaN width and height.
    MeasureOutput measureOutput = new MeasureOutput();
    measureOutput.height = Float.NaN;
    measureOutput.width = Float.NaN;
    if (null != measureFunction) {
      // The Yoga node's data must be the matching CSSNode, or this cast throws ClassCastException.
      CSSNode layoutContext = (CSSNode) yogaNode.getData();
      // Only the width constraint v reaches the function; v1 and both measure modes are not passed
      // on.
      measureFunction.measure(layoutContext, v, measureOutput);
    }
    // YogaMeasureOutput.make packs the two floats into one long, the form Yoga expects.
    return YogaMeasureOutput.make(measureOutput.width, measureOutput.height);
  }
}
