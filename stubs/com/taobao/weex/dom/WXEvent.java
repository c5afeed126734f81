// Stand-in for the Weex engine (com.taobao.weex.dom.WXEvent): the event types a node listens to.
package com.taobao.weex.dom;

import java.util.ArrayList;

public class WXEvent extends ArrayList<String> {
  @Override
  public WXEvent clone() {
    return (WXEvent) super.clone();
  }
}
