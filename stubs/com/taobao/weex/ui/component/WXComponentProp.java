// Stand-in for the Weex engine (com.taobao.weex.ui.component.WXComponentProp): a component setter for the attribute or style
// of that name, used when setProperty does not take the key.
package com.taobao.weex.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WXComponentProp {
  String name();
}
