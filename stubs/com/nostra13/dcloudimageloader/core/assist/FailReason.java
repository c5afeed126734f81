// Stand-in for the repackaged universal-image-loader (com.nostra13.dcloudimageloader.core.assist.FailReason): carries universal-image-loader 1.9.5's fail type and cause.
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {
	public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
		super(reason.getType(), reason.getCause());
	}
}
