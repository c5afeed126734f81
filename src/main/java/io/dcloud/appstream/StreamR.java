/*
 * Gathers the layout and view ids of the back-guide dialog as int constants, so other classes can
 * refer to them through this one class.
 */
package io.dcloud.appstream;

import io.dcloud.streamapps.R;

/**
 * 流应用界面用到的资源 id。
 */
public class StreamR {
	/** 退出引导对话框 */
	public static final int STREAMAPP_BACK_GUIDE = R.layout.streamapp_back_guide;
	public static final int STREAMAPP_BACK_GUIDE_TITLE = R.id.streamapp_back_guide_title;
	public static final int STREAMAPP_BACK_GUIDE_CHECKBOX = R.id.streamapp_back_guide_checkbox;
	public static final int STREAMAPP_BACK_GUIDE_SURE = R.id.streamapp_back_guide_sure;
	public static final int STREAMAPP_BACK_GUIDE_CANCEL = R.id.streamapp_back_guide_cancel;
}
