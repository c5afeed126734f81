// Stand-in for the vendored swipe-menu list widget: the swipe, drawing and menu taps both swipe lists share (a swiped row slides aside and its menu is drawn in the gap).
package extend.ui.swipemenulistview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

abstract class SwipeMenuTouch {
	private static final int NONE = 0, SWIPE = 1, MENU = 2, SWALLOW = 3;

	private final ListView list;
	private final int touchSlop;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 1: swipe left, the menu shows on the right; -1: swipe right, the menu shows on the left. */
	int direction = 1;
	SwipeMenuCreator creator;

	private float downX, downY;
	private int downPosition = AdapterView.INVALID_POSITION;
	private int mode = NONE;
	private boolean cancelling;

	// The swiped row: its flat position, view, menu and how far it is slid.
	private int position = AdapterView.INVALID_POSITION;
	private View row;
	private SwipeMenu menu;
	private float offset;

	SwipeMenuTouch(ListView list) {
		this.list = list;
		this.touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
		paint.setTextAlign(Paint.Align.CENTER);
	}

	abstract boolean canSwipe(int flatPosition);

	/** Hands a menu tap to the list's listener; false lets the menu close. */
	abstract boolean onMenuItemClick(int flatPosition, SwipeMenu menu, int index);

	/** True when the event is the swipe's; false hands it on to the list. */
	boolean dispatchTouchEvent(MotionEvent ev) {
		if (cancelling) {
			return false;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				mode = NONE;
				if (row != null) {
					// While a menu is open, a touch on it presses a button and any other touch only closes it.
					mode = menuIndex(x, y) >= 0 ? MENU : SWALLOW;
					if (mode == SWALLOW) {
						close();
					}
					return true;
				}
				downPosition = list.pointToPosition((int) x, (int) y);
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mode == SWIPE) {
					slide(x - downX);
				} else if (mode == NONE) {
					float dx = x - downX;
					if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY) && dx * direction < 0) {
						startSwipe(ev);
					}
				}
				return mode != NONE;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int ended = mode;
				mode = NONE;
				if (ended == SWIPE) {
					if (Math.abs(offset) * 2 < menu.getWidth()) {
						close();
					} else {
						slide(-direction * menu.getWidth());
					}
				} else if (ended == MENU) {
					int index = menuIndex(x, y);
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && index >= 0 && !onMenuItemClick(position, menu, index)) {
						close();
					}
				}
				return ended != NONE;
			default:
				return mode != NONE;
		}
	}

	private void startSwipe(MotionEvent ev) {
		if (creator == null || downPosition == AdapterView.INVALID_POSITION || !canSwipe(downPosition)) {
			return;
		}
		View child = list.getChildAt(downPosition - list.getFirstVisiblePosition());
		SwipeMenu created = new SwipeMenu();
		creator.create(created);
		if (child == null || created.getWidth() <= 0) {
			return;
		}
		// The list and the row under the finger give up the gesture, and the list keeps the rest of it from its parents (the pages).
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		cancelling = true;
		list.dispatchTouchEvent(cancel);
		cancelling = false;
		cancel.recycle();
		list.getParent().requestDisallowInterceptTouchEvent(true);
		mode = SWIPE;
		position = downPosition;
		row = child;
		menu = created;
	}

	private void slide(float dx) {
		float shown = Math.max(0, Math.min(menu.getWidth(), -dx * direction));
		offset = -direction * shown;
		row.setTranslationX(offset);
		list.invalidate();
	}

	void close() {
		if (row != null) {
			row.setTranslationX(0);
		}
		row = null;
		menu = null;
		position = AdapterView.INVALID_POSITION;
		offset = 0;
		list.invalidate();
	}

	private float menuLeft() {
		return direction > 0 ? row.getRight() + offset : row.getLeft() + offset - menu.getWidth();
	}

	private int menuIndex(float x, float y) {
		if (row == null || y < row.getTop() || y >= row.getBottom()) {
			return -1;
		}
		float left = menuLeft();
		for (int i = 0; i < menu.items.size(); i++) {
			float right = left + menu.items.get(i).width;
			if (x >= left && x < right) {
				return i;
			}
			left = right;
		}
		return -1;
	}

	void draw(Canvas canvas) {
		if (row == null || offset == 0) {
			return;
		}
		int top = row.getTop();
		int bottom = row.getBottom();
		canvas.save();
		if (direction > 0) {
			canvas.clipRect(row.getRight() + offset, top, row.getRight(), bottom);
		} else {
			canvas.clipRect(row.getLeft(), top, row.getLeft() + offset, bottom);
		}
		float left = menuLeft();
		for (SwipeMenuItem item : menu.items) {
			if (item.background != null) {
				item.background.setBounds((int) left, top, (int) left + item.width, bottom);
				item.background.draw(canvas);
			}
			if (item.title != null) {
				paint.setColor(item.titleColor);
				paint.setTextSize(item.titleSizePx());
				canvas.drawText(item.title, left + item.width / 2f, (top + bottom) / 2f - (paint.ascent() + paint.descent()) / 2, paint);
			}
			left += item.width;
		}
		canvas.restore();
	}
}
