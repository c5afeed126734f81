// Stand-in for the repackaged universal-image-loader (com.nostra13.dcloudimageloader.core.ImageLoader): hands on to universal-image-loader 1.9.5's singleton.
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoader {
	private static final ImageLoader instance = new ImageLoader();
	private final com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	public static ImageLoader getInstance() {
		return instance;
	}

	public void init(ImageLoaderConfiguration configuration) {
		loader.init(configuration);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		displayImage(uri, imageView, options, null);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		loader.displayImage(uri, imageView, options == null ? null : options.options, bridge(listener));
	}

	/** Each call loads for a target of its own: the app loads one icon for several ends at once (recents entry, splash, shortcut), and universal-image-loader 1.9.5 keys loadImage's target by the URI, so the load that ends first cancelled the others. */
	public void loadImage(String uri, ImageLoadingListener listener) {
		// The 0x0 size makes universal-image-loader fall back to the configuration's maximum image
		// size, as its own loadImage does; the null options likewise fall back to the
		// configuration's default display options.
		loader.displayImage(uri, new NonViewAware(uri, new ImageSize(0, 0), ViewScaleType.CROP) {
			@Override
			public int getId() {
				return System.identityHashCode(this);
			}
		}, null, bridge(listener));
	}

	public Bitmap loadImageSync(String uri) {
		return loader.loadImageSync(uri);
	}

	public DiskCache getDiscCache() {
		return loader.getDiskCache();
	}

	public MemoryCache getMemoryCache() {
		return loader.getMemoryCache();
	}

	private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener bridge(final ImageLoadingListener listener) {
		if (listener == null) {
			return null;
		}
		return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		};
	}
}
