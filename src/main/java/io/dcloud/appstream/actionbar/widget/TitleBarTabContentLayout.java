/*
 * LinearLayout of tab items that tracks one selected child, styles it while drawing, and reports
 * taps and double taps. On ACTION_UP, indexAtPoint maps the touch to a visible child. A second tap
 * on the already selected tab within 500 ms fires onItemDoubleClick, and every hit on a tab fires
 * onItemClick. The selected look is applied lazily: drawChild sets each child's selected state by
 * comparing it with selectedView.
 */
package io.dcloud.appstream.actionbar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleBarTabContentLayout extends LinearLayout {

	/**
	 * Offset added to the child index returned by indexAtPoint; it stays 0 unless set from within
	 * the package.
	 */
	int firstChildIndex = 0;
	private OnItemClickListener onItemClickListener = null;
	private long lastClickTime = 0;
	private long clickTime = 0;
	private View selectedView;//被选中的view
	private Rect hitRect;

	public TitleBarTabContentLayout(Context context) {
		super(context);
	}

	public TitleBarTabContentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TitleBarTabContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child) {
		// Each added child becomes selectedView without an invalidate, so the most recently added
		// tab shows as selected on the next draw.
		updateSelectedView(child, false);
		super.addView(child);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		//update select
		child.setSelected(child == selectedView);
		if(child instanceof ViewGroup){
			// Assumes the first child of each ViewGroup tab is a TextView. The selected title is
			// drawn at 13sp and the others at 12sp.
			TextView title = (TextView) (((ViewGroup) child).getChildAt(0));
			title.setSelected(child.isSelected());
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (child.isSelected() ? 13 : 12));
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {
			int index = indexAtPoint((int) event.getX(), (int) event.getY());
			if (-1 != index) {
				View tab = getChildAt(index);
				if (tab != null) {
					//1.检查是否点击当前选中的tab
					if(tab == selectedView){
						// Example: taps on the selected tab at 1000 ms and 1300 ms. The first
						// stores lastClickTime 1000; the second sees a gap of 300, which is under
						// 500, and fires a double click.
						clickTime = System.currentTimeMillis();
						//双击的时间间隔
						if (clickTime - lastClickTime < 500L) {
							if (onItemClickListener != null)
								onItemClickListener.onItemDoubleClick(index);
						} else {
							lastClickTime = clickTime;
						}
					}
				}
				//2.执行点击事件
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(tab, index);
				}
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	public int indexAtPoint(int x, int y) {
		// One Rect is reused across touches to avoid allocating on every event.
		Rect hitRect = this.hitRect;
		if (hitRect == null) {
			this.hitRect = new Rect();
			hitRect = this.hitRect;
		}
		int count = getChildCount();
		// Scans from the last child to the first, so a later child wins where hit rects overlap.
		// Children that are not VISIBLE are skipped, and -1 means nothing was hit. Hit rects are
		// in this layout's coordinates, which match event.getX and getY.
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			child.getHitRect(hitRect);
			if (hitRect.contains(x, y)) {
				return firstChildIndex + i;
			}
		}
		return -1;
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	public View getSelectedView() {
		return selectedView;
	}
	
	public void setSelectedView(View selectedView) {
		updateSelectedView(selectedView, true);
	}
	/**
	 * Passing update as true also invalidates, so drawChild restyles the tabs right away.
	 */
	public void updateSelectedView(View selectedView, boolean update) {
		this.selectedView = selectedView;
		//update selected
		if(update){
			this.invalidate();
		}
	}
	
	public static interface OnItemClickListener {
		public void onItemClick(View item, int position);
		public void onItemDoubleClick(int position);
	}
}
