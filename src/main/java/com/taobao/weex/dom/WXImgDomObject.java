/*
 * Image DOM node whose Yoga measure function sizes the image from its intrinsic size, which is
 * kept in autoSizeWidth and autoSizeHeight by setAutoSize. The shared static function runs during
 * layout. When one side is fixed, it scales the other side by the intrinsic aspect ratio and
 * records the fixed side in measureWidth or measureHeight. calcuteWidth and calcuteHeight later
 * read those recorded values, derive the missing side the same way, and cache it.
 */
package com.taobao.weex.dom;

import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.taobao.weex.dom.flex.MeasureOutput;

public class WXImgDomObject extends WXDomObject {
  static final YogaMeasureFunction IMAGE_MEASURE_FUNCTION;

  static {

    IMAGE_MEASURE_FUNCTION = new YogaMeasureFunction() {

      @Override
      public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
        if (node.getData() instanceof WXImgDomObject) {
          final WXImgDomObject domObject = (WXImgDomObject) node.getData();
          // Both sides fixed: the given box is returned as is, and autoSize and the measure fields
          // are left unchanged.
          if (YogaMeasureMode.EXACTLY == widthMode && YogaMeasureMode.EXACTLY == heightMode) {
            return YogaMeasureOutput.make(width, height);
          } else {
            // Default of 50 by 50, used when neither side is fixed and no intrinsic size is known
            // yet.
            MeasureOutput measure = new MeasureOutput();
            measure.height = 50f;
            measure.width = 50f;
            domObject.autoSize = true;
            if (YogaMeasureMode.EXACTLY == heightMode) {//note: auto width
              measure.height = domObject.measureHeight = height;
              if (domObject.autoSizeWidth == 0 || domObject.autoSizeHeight == 0) {
                measure.width = width;
              } else {
                // Example: height 100 is fixed and the intrinsic size is 200 by 50, so width is
                // 200 * 100 / 50 = 400.
                measure.width = domObject.autoSizeWidth * height / domObject.autoSizeHeight;
              }
            } else if (YogaMeasureMode.EXACTLY == widthMode) {
              measure.width = domObject.measureWidth = width;
              if (domObject.autoSizeWidth == 0 || domObject.autoSizeHeight == 0) {
                measure.height = height;
              } else {
                measure.height = domObject.autoSizeHeight * width / domObject.autoSizeWidth;
              }
            } else {
              //width and height are set to be AT_MOST or UNDEFINED, should use the intrinsic image resource size(ONLY once is available)
              if (domObject.autoSizeWidth > 0 && domObject.autoSizeHeight > 0) {
                measure.width = domObject.autoSizeWidth;
                measure.height = domObject.autoSizeHeight;
              }
            }
            return YogaMeasureOutput.make(measure.width, measure.height);
          }
        }
        // Node data is not an image object, so NaN for both sides leaves the size undefined.
        return YogaMeasureOutput.make(Float.NaN, Float.NaN);
      }
    };
  }


  private boolean autoSize = false;
  private int autoSizeWidth = 0;
  private int autoSizeHeight = 0;
  private float measureWidth;
  private float measureHeight;

  public WXImgDomObject() {
    super();
    measureWidth = Float.NaN;
    measureHeight = Float.NaN;
    setMeasureFunction(IMAGE_MEASURE_FUNCTION);
  }

  public boolean isAutoSize() {
    return autoSize;
  }

  public void setAutoSize(int width, int height) {
    // Non-positive sizes are clamped to 1, so after any call neither value is zero and the ratio
    // divisions have a nonzero divisor; for example (0, 300) stores 1 by 300.
    autoSizeWidth = width > 0 ? width : 1;
    autoSizeHeight = height > 0 ? height : 1;
  }

  public int calcuteWidth() {
    float width;
    if (!Float.isNaN(measureWidth)) {
      width = measureWidth;
    } else if (Float.isNaN(measureHeight)) {
      width = autoSizeWidth;
    } else {
      //measureWidth * autoSizeHeight = autoSizeWidth * measureHeight
      width = autoSizeWidth * measureHeight / autoSizeHeight;
      // Caches the derived width so later calls take the first branch; for example, measureHeight
      // 100 with intrinsic 200 by 50 stores 400.
      measureWidth = width;
    }
    // The cast truncates toward zero, so 99.9 returns 99.
    return (int) width;
  }

  public int calcuteHeight() {
    float height;
    if (!Float.isNaN(measureHeight)) {
      height = measureHeight;
    } else if (Float.isNaN(measureWidth)) {
      height = autoSizeHeight;
    } else {
      //measureWidth * autoSizeHeight = autoSizeWidth * measureHeight
      height = measureWidth * autoSizeHeight / autoSizeWidth;
      // Caches the derived height in the same way; for example, measureWidth 400 with intrinsic
      // 200 by 50 gives 400 * 50 / 200 = 100.
      measureHeight = height;
    }
    return (int) height;
  }

  @Override
  public void layoutBefore() {
    super.layoutBefore();
  }

}
