// Stand-in for the repackaged universal-image-loader (com.nostra13.dcloudimageloader.core.assist.ImageScaleType): the scale types the app names, handed on to universal-image-loader 1.9.5's by name.
package com.nostra13.dcloudimageloader.core.assist;

public enum ImageScaleType {
	/**
	 * The library's ImageScaleType has further values, such as EXACTLY, but this stub has only
	 * NONE.
	 */
	NONE
}
