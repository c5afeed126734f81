// Stand-in for the Weex engine (com.taobao.weex.common.WXRenderStrategy): how a page is rendered.
package com.taobao.weex.common;

public enum WXRenderStrategy {
  /**
   * Weex also defines APPEND_ONCE.
   */
  APPEND_ASYNC
}
