/*
 * Adds nothing to LinearLayout except a constructor that takes an Activity.
 */
package io.dcloud.appstream.actionbar.widget;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * 流应用的根布局：标题栏在上，应用页面在下。
 */
public class RootLayout extends LinearLayout {

	public RootLayout(Activity activity) {
		super(activity);
	}
}
