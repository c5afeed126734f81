// Stand-in for the Weex engine (com.taobao.weex.dom.WXTextDomObject): a text node; before layout it builds its text (its "value"
// followed by its inline text children, each in its own colour) as the extra its component shows, and measures it.
package com.taobao.weex.dom;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.List;

public class WXTextDomObject extends WXDomObject {
  public WXTextDomObject() {
    setMeasureFunction(new CSSNode.MeasureFunction() {
      @Override
      public void measure(CSSNode node, float width, WXComponent.MeasureOutput out) {
        if (mExtra instanceof CharSequence) {
          CharSequence text = (CharSequence) mExtra;
          TextPaint paint = new TextPaint();
          paint.setTextSize(fontSize(WXTextDomObject.this));
          // Only fontSize shapes the measurement, whereas Weex's text node also applies lines,
          // lineHeight, fontWeight and textAlign when it measures.
          int w = (int) Math.ceil(Math.min(Layout.getDesiredWidth(text, paint), width > 0 ? width : Float.MAX_VALUE));
          StaticLayout layout = new StaticLayout(text, paint, Math.max(w, 1), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
          out.width = w;
          out.height = layout.getHeight();
        }
      }
    });
  }

  protected List<WXTextDomObject> getTextDomChildren() {
    return null;
  }

  @Override
  public void layoutBefore() {
    super.layoutBefore();
    SpannableStringBuilder text = new SpannableStringBuilder(WXUtils.getString(getAttrs().get("value"), ""));
    List<WXTextDomObject> children = getTextDomChildren();
    for (int i = 0; children != null && i < children.size(); i++) {
      WXTextDomObject child = children.get(i);
      int start = text.length();
      text.append(WXUtils.getString(child.getAttrs().get("value"), ""));
      int color = WXResourceUtils.getColor(WXUtils.getString(child.getStyles().get("color"), ""));
      if (color != Integer.MIN_VALUE) {
        text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (child.getStyles().containsKey("fontSize")) {
        text.setSpan(new AbsoluteSizeSpan((int) fontSize(child)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    mExtra = text;
  }

  /** The node's fontSize in real px (32px at a 750 viewport when unset). */
  public static float fontSize(WXDomObject dom) {
    return WXViewUtils.getRealPxByWidth(WXUtils.getFloat(dom.getStyles().get("fontSize"), 32f), dom.getViewPortWidth());
  }
}
