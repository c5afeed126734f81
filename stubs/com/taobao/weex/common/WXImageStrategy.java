// Stand-in for the Weex engine (com.taobao.weex.common.WXImageStrategy): how an image load reports back.
package com.taobao.weex.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class WXImageStrategy {
  /**
   * Only the listener is held; Weex's strategy also holds placeholder and clipping fields.
   */
  private ImageListener mImageListener;

  public ImageListener getImageListener() {
    return mImageListener;
  }

  public void setImageListener(ImageListener listener) {
    mImageListener = listener;
  }

  public interface ImageListener {
    void onImageFinish(String url, ImageView imageView, boolean result, Bitmap bitmap);
  }
}
