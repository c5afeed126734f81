// Stand-in for the Weex engine (com.taobao.weex.dom.WXImageQuality): the quality an image is asked in.
package com.taobao.weex.dom;

public enum WXImageQuality {
  AUTO
}
