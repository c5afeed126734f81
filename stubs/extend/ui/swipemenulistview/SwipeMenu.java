// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.SwipeMenu): the buttons a creator puts in a row's menu.
package extend.ui.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	int getWidth() {
		int width = 0;
		for (SwipeMenuItem item : items) {
			width += item.width;
		}
		return width;
	}
}
