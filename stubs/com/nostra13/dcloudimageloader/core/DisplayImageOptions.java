// Stand-in for the repackaged universal-image-loader (com.nostra13.dcloudimageloader.core.DisplayImageOptions): wraps universal-image-loader 1.9.5's final DisplayImageOptions.
package com.nostra13.dcloudimageloader.core;

import com.nostra13.dcloudimageloader.core.assist.ImageScaleType;

public final class DisplayImageOptions {
	final com.nostra13.universalimageloader.core.DisplayImageOptions options;

	private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
		this.options = options;
	}

	/**
	 * Offers only these three settings, unlike universal-image-loader's Builder, which also sets
	 * placeholder images, a displayer, decoding options and more.
	 */
	public static class Builder {
		private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

		public Builder cacheInMemory(boolean cacheInMemory) {
			builder.cacheInMemory(cacheInMemory);
			return this;
		}

		public Builder cacheOnDisc(boolean cacheOnDisc) {
			builder.cacheOnDisk(cacheOnDisc);
			return this;
		}

		public Builder imageScaleType(ImageScaleType imageScaleType) {
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.valueOf(imageScaleType.name()));
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(builder.build());
		}
	}
}
