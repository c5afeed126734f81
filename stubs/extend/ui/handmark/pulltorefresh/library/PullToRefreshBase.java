// Stand-in for the vendored pull-to-refresh widget (extend.ui.handmark.pulltorefresh.library.PullToRefreshBase): a view that refreshes when pulled past its start or end.
package extend.ui.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** How far (dp, after halving the finger's travel) a pull must go to refresh. */
	private static final int PULL_DISTANCE_DP = 60;

	private final T refreshableView;
	private final View headerLoadingView;
	final View footerLoadingView;
	private final int touchSlop;
	private final float pullDistance;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> refreshListener;
	private boolean refreshing;
	private float downY;
	/** 1 while pulling from the start, -1 from the end, 0 otherwise. */
	private int pulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The loading views show over the list's top and bottom edges, so the list keeps its size and place.
		headerLoadingView = new ProgressBar(context);
		headerLoadingView.setVisibility(GONE);
		addView(headerLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		footerLoadingView = new ProgressBar(context);
		footerLoadingView.setVisibility(GONE);
		addView(footerLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.refreshListener = listener;
	}

	/** Refreshes from the end when the mode is PULL_FROM_END, else from the start. The loading views lie over the list's edges, so they are in sight without scrolling. */
	public void setRefreshing(boolean doScroll) {
		if (!refreshing) {
			startRefreshing(mode == Mode.PULL_FROM_END);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerLoadingView.setVisibility(GONE);
		footerLoadingView.setVisibility(GONE);
	}

	private void startRefreshing(boolean fromEnd) {
		refreshing = true;
		(fromEnd ? footerLoadingView : headerLoadingView).setVisibility(VISIBLE);
		if (refreshListener != null) {
			if (fromEnd) {
				refreshListener.onPullUpToRefresh(this);
			} else {
				refreshListener.onPullDownToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return startsPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pulling == 0) {
			// A touch the list leaves (below its last row) is followed here until it becomes a pull.
			startsPull(ev);
			return mode != Mode.DISABLED && !refreshing;
		}
		float pulled = (ev.getY() - downY) / 2;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Only the list moves while pulling here, and no loading view shows until the
				// refresh starts; the handmark library scrolls the whole widget and draws its
				// loading layout in the gap.
				refreshableView.setTranslationY(pulling > 0 ? Math.max(0, pulled) : Math.min(0, pulled));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				refreshableView.setTranslationY(0);
				boolean fromEnd = pulling < 0;
				pulling = 0;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(pulled) >= pullDistance && (fromEnd ? pulled < 0 : pulled > 0)) {
					startRefreshing(fromEnd);
				}
				break;
		}
		return true;
	}

	/** Follows a touch from its start; true once it moves past the slop toward a side the mode allows and the list is at that side. */
	private boolean startsPull(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pulling = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - downY;
				if (dy > touchSlop && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
					pulling = 1;
				} else if (dy < -touchSlop && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
					pulling = -1;
				}
				break;
		}
		return pulling != 0;
	}
}
