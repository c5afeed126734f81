// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.SwipeMenuListView): a ListView whose rows swipe open a menu.
package extend.ui.swipemenulistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
	public interface OnMenuItemClickListener {
		/** A tap on button index of the menu of row position; return false to close the menu. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private OnMenuItemClickListener listener;
	private final SwipeMenuTouch touch = new SwipeMenuTouch(this) {
		boolean canSwipe(int flatPosition) {
			return true;
		}

		boolean onMenuItemClick(int flatPosition, SwipeMenu menu, int index) {
			return listener != null && listener.onMenuItemClick(flatPosition, menu, index);
		}
	};

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setSwipeDirection(int direction) {
		touch.direction = direction;
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		touch.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * The menu closes at once in this stub, while the library's SwipeMenuListView slides it shut
	 * with a scroller animation.
	 */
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
		// Rows are rebound on layout, so an open menu would stay on a recycled row.
		touch.close();
		super.layoutChildren();
	}
}
