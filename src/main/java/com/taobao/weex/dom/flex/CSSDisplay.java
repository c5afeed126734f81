/*
 * Exposes the two Yoga display values, NONE and FLEX, as static fields.
 */
package com.taobao.weex.dom.flex;

import com.facebook.yoga.YogaDisplay;

//display的魔改 改变显示状态   none | flex;仅此
public class CSSDisplay {
    public  static YogaDisplay NONE = YogaDisplay.NONE;
    public  static YogaDisplay FLEX = YogaDisplay.FLEX;
}
