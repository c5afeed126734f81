// Stand-in for the Weex engine (com.taobao.weex.adapter.IWXImgLoaderAdapter): the app's image loader, kept by WXSDKEngine.initialize.
package com.taobao.weex.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

public interface IWXImgLoaderAdapter {
  void setImage(String url, WXSDKInstance instance, ImageView view, WXImageQuality quality, WXImageStrategy strategy);

  Bitmap getBitmap(WXSDKInstance instance, String url);
}
