// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.SwipeMenuCreator): fills the menu of a row when it is swiped open.
package extend.ui.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
