// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.SwipeMenuItem): one button of a row's swipe menu.
package extend.ui.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	private final Context context;
	String title;
	String description;
	int titleSize;
	int titleColor;
	Drawable background;
	int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Spoken description of the button. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Title size in sp. */
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	/** Width in px. */
	public void setWidth(int width) {
		this.width = width;
	}

	float titleSizePx() {
		return titleSize * context.getResources().getDisplayMetrics().scaledDensity;
	}
}
