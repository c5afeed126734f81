// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.SwipeMenuExpandableListView): an ExpandableListView whose groups and children swipe open a menu.
package extend.ui.swipemenulistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class SwipeMenuExpandableListView extends ExpandableListView {
	public interface OnMenuItemClickListener extends SwipeMenuListView.OnMenuItemClickListener {
		/** A tap on button index of the menu of a child row; return false to close the menu. onMenuItemClick gets group rows. */
		boolean onChildMenuItemClick(int groupPosition, int childPosition, SwipeMenu menu, int index);
	}

	private OnMenuItemClickListener listener;
	private final SwipeMenuTouch touch = new SwipeMenuTouch(this) {
		boolean canSwipe(int flatPosition) {
			long packed = getExpandableListPosition(flatPosition);
			int group = getPackedPositionGroup(packed);
			ExpandableListAdapter adapter = getExpandableListAdapter();
			switch (getPackedPositionType(packed)) {
				case PACKED_POSITION_TYPE_GROUP:
					return !(adapter instanceof SwipeMenuAdapter) || ((SwipeMenuAdapter) adapter).isGroupSwipeEnabled(group);
				case PACKED_POSITION_TYPE_CHILD:
					return !(adapter instanceof SwipeMenuAdapter) || ((SwipeMenuAdapter) adapter).isChildSwipeEnabled(group, getPackedPositionChild(packed));
				default:
					return false;
			}
		}

		boolean onMenuItemClick(int flatPosition, SwipeMenu menu, int index) {
			if (listener == null) {
				return false;
			}
			long packed = getExpandableListPosition(flatPosition);
			int group = getPackedPositionGroup(packed);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD) {
				return listener.onChildMenuItemClick(group, getPackedPositionChild(packed), menu, index);
			}
			return listener.onMenuItemClick(group, menu, index);
		}
	};

	public SwipeMenuExpandableListView(Context context) {
		super(context);
	}

	public SwipeMenuExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** A SwipeMenuAdapter is also a ListAdapter: this picks its expandable side. */
	public void setAdapter(SwipeMenuAdapter adapter) {
		super.setAdapter((ExpandableListAdapter) adapter);
	}

	public void setSwipeDirection(int direction) {
		touch.direction = direction;
	}

	public void setMenuCreator(MenuCreator creator) {
		touch.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	public void closeMenu() {
		touch.close();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return touch.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		touch.draw(canvas);
	}

	@Override
	protected void layoutChildren() {
		touch.close();
		super.layoutChildren();
	}
}
