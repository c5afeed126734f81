// Stand-in for the Weex engine (com.taobao.weex.bridge.JSCallback): the page script's callback, handed over by the bridge caller.
package com.taobao.weex.bridge;

public interface JSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
