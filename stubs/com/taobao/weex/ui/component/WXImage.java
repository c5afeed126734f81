// Stand-in for the Weex engine's "image" component: "src" is loaded through the app's image adapter; the loaded size goes to its
// WXImgDomObject.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.dom.WXImgDomObject;
import com.taobao.weex.utils.WXUtils;

public class WXImage extends WXComponent<ImageView> {
  public WXImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    super(instance, dom, parent);
  }

  @Override
  protected ImageView initComponentHostView(Context context) {
    return new ImageView(context);
  }

  @Override
  protected boolean setProperty(String key, Object param) {
    // Only src is handled in this stub, and no load event is fired; the engine's image also takes
    // resize and placeholder.
    if ("src".equals(key)) {
      WXImageStrategy strategy = new WXImageStrategy();
      strategy.setImageListener(new WXImageStrategy.ImageListener() {
        @Override
        public void onImageFinish(String url, ImageView imageView, boolean result, Bitmap bitmap) {
          if (result && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (getDomObject() instanceof WXImgDomObject) {
              ((WXImgDomObject) getDomObject()).setAutoSize(bitmap.getWidth(), bitmap.getHeight());
            }
          }
        }
      });
      IWXImgLoaderAdapter adapter = WXSDKManager.getInstance().getIWXImgLoaderAdapter();
      if (adapter != null) {
        adapter.setImage(WXUtils.getString(param, ""), getInstance(), getHostView(), WXImageQuality.AUTO, strategy);
      }
      return true;
    }
    return super.setProperty(key, param);
  }
}
