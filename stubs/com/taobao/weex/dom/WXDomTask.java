// Stand-in for the Weex engine (com.taobao.weex.dom.WXDomTask): a DOM update sent to WXDomManager.
package com.taobao.weex.dom;

import java.util.List;

public class WXDomTask {
  public String instanceId;
  public List<Object> args;
}
