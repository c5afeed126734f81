// Stand-in for the maker's runtime library (io.dcloud.common.adapter.ui.AdaContainerFrameItem): a frame item whose main view is a container of views.
package io.dcloud.common.adapter.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class AdaContainerFrameItem {
	private final ViewGroup mMainView;

	public AdaContainerFrameItem(ViewGroup mainView) {
		mMainView = mainView;
	}

	public View obtainMainView() {
		return mMainView;
	}

	/** Takes the main view off the screen and empties it. */
	public void onDestroy() {
		ViewParent parent = mMainView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(mMainView);
		}
		mMainView.removeAllViews();
	}
}
