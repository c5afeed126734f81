// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.MenuCreator): the menu creator of SwipeMenuExpandableListView.
package extend.ui.swipemenulistview;

public interface MenuCreator extends SwipeMenuCreator {
}
