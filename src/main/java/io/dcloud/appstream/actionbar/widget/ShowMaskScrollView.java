/*
 * Horizontal scroll view that tells a listener which edge masks to show while the user drags, and
 * that can animate a horizontal scroll. ACTION_DOWN records the raw start point. Each later MOVE
 * or UP is measured against that point. A mostly horizontal drag longer than the touch slop
 * reports left and right mask visibility based on the current scroll position. startSmoothScroll
 * starts a Scroller, and computeScroll applies its position frame by frame.
 */
package io.dcloud.appstream.actionbar.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

@SuppressLint("ClickableViewAccessibility")
public class ShowMaskScrollView extends HorizontalScrollView {
	private Scroller scroller = null;
	private float downRawX;//down事件的rawX坐标
	private float downRawY;//down事件的rawY坐标
	private int touchSlop;
	public ShowMaskScrollView(Context context) {
			super(context);
			// 获取触发移动事件的最短距离，如果小于这个距离就不触发移动控件
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			scroller = new Scroller(context);
	}

	public MaskVisibilityListener getShowMask() {
			return showMask;
	}

	public void setShowMask(MaskVisibilityListener showMask) {
			this.showMask = showMask;
	}
	
	private MaskVisibilityListener showMask = null;
	public interface MaskVisibilityListener {
		void onLeftMaskChanged(int visibility);

		void onRightMaskChanged(int visibility);
	}
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			downRawX = ev.getRawX();
			downRawY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			updateShowMask(ev);
			break;
		}
		return super.onTouchEvent(ev);
	}
	/*
	 * 更新左右遮罩层
	 */
	private void updateShowMask(MotionEvent ev){
		float offsetX = ev.getRawX() - downRawX;
		float offsetY = ev.getRawY() - downRawY; 
		
		// Example: with a slop of 16, a drag of 30px right and 5px down qualifies, while 10px
		// right does not. Mostly vertical drags never update the masks.
		if(Math.abs(offsetX) > Math.abs(offsetY) && Math.abs(offsetX)>touchSlop){
			ViewGroup vg = (ViewGroup) getChildAt(0);
			// Masks change only when the single child is wider than this view and has children;
			// otherwise nothing can scroll and the listener is not called.
			if(getWidth() < vg.getWidth() && vg.getChildCount()>0){
				//有滑动
				if(null != showMask){
					// Example with view width 300 and content width 500: scrollX 0 shows only the
					// right mask, scrollX 200 (the end) shows only the left mask, and scrollX 100
					// shows both.
					if(getScrollX() == 0){
						showMask.onLeftMaskChanged(View.INVISIBLE);
						showMask.onRightMaskChanged(View.VISIBLE);
					}else if(vg.getWidth()-getWidth()<=getScrollX()){
						showMask.onLeftMaskChanged(View.VISIBLE);
						showMask.onRightMaskChanged(View.INVISIBLE);
					}else if(getScrollX()>0 && getScrollX() < (vg.getWidth()-getWidth())){
						showMask.onLeftMaskChanged(View.VISIBLE);
						showMask.onRightMaskChanged(View.VISIBLE);
					}
				}
			}
		}
		
	}
	// 用 Scroller 在 500ms 内水平滚动 dx，dy 不使用
	public void startSmoothScroll(int dx, int dy) {
		scroller.startScroll(getScrollX(), 0, dx, 0,500);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller still has an offset, jump to its current position and post another
		// frame. Y stays 0 because the scroll was started with no vertical delta.
		if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
    
            postInvalidate();
		} else {
			super.computeScroll();
		}
    }
		
}
