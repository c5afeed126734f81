// Stand-in for the maker's runtime library (io.dcloud.RInformation): resource ids looked up by name in the app's own resources.
package io.dcloud;

import android.content.Context;

import io.dcloud.common.util.ReflectUtils;

public class RInformation {
	public static final int ACTS_STYLE_ActionSheetStyleIOS7 = id("style", "ActionSheetStyleIOS7");
	public static final int DCLOUD_TITLE_VIEW_ID = id("id", "dcloud_title_view_id");
	public static final int STREAMAPP_SLIDE_R_OUT = id("anim", "dcloud_slide_right_out");

	private static int id(String type, String name) {
		Context app = ReflectUtils.getApplicationContext();
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}
