// Stand-in for the Weex engine (com.taobao.weex.dom.flex.MeasureOutput): the size a measure function reports (the component's
// MeasureOutput, which CSSNode.MeasureFunction takes, under the name the DOM code imports).
package com.taobao.weex.dom.flex;

import com.taobao.weex.ui.component.WXComponent;

public class MeasureOutput extends WXComponent.MeasureOutput {
}
