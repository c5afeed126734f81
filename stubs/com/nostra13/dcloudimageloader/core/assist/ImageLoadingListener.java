// Stand-in for the repackaged universal-image-loader (com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener): the listener the app implements; ImageLoader bridges universal-image-loader 1.9.5's core.listener one to it.
package com.nostra13.dcloudimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
