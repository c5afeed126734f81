/*
 * Grid layout manager that, when its recycler view is in scroll-page mode, sizes itself to its
 * whole content rather than to the viewport. onMeasure stores the recycler it receives and calls
 * checkHeight, which measures every adapter item through measureScrapChild and adds the results up
 * into a total width and height. When that height is greater than lastContentHeight, it is posted
 * to a Handler that passes it to the registered onContentChangeListener. Outside scroll-page mode
 * the default GridLayoutManager measuring is used.
 */
package com.taobao.weex.ui.view.listview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;

public class FullyGridLayoutManager extends GridLayoutManager {

	private int lastContentHeight = 0;
	private final static int MSG_CONTENT_CHANGE = 1;
	private onContentChangeListener mContentChangeListener;
	/**
	 * The Handler is bound to the looper of the thread that builds this manager, so the listener
	 * runs after the measure pass instead of inside it. msg.obj holds an Integer that is parsed
	 * back from its string form.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CONTENT_CHANGE:
					if(mContentChangeListener!=null){
						mContentChangeListener.onContentChange(Integer.parseInt(msg.obj.toString()));
					}
					break;
				default:
					break;
			}
		}
		
	};
	
	public void setOnContentChangeListener(onContentChangeListener changeListener){
		mContentChangeListener = changeListener;
	}
	/**
	 * Recycler from the latest onMeasure call; checkHeight returns {0,0} until one has been
	 * stored.
	 */
	private RecyclerView.Recycler mRecycler;
	/**
	 * onMeasure calls isScrollPage on this, so it must be set before measuring; only the
	 * five-argument constructor assigns it.
	 */
	public WXRecyclerView mRecyclerView;

	public FullyGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout, WXRecyclerView recyclerView) {
		super(context, spanCount, orientation, reverseLayout);
		// Auto-measure is turned off so that RecyclerView measures through this class's onMeasure
		// override.
		setAutoMeasureEnabled(false);
		mRecyclerView = recyclerView;
	}

	/**
	 * Scratch output of measureScrapChild, reused for every item: index 0 is the child width plus
	 * its horizontal margins, index 1 its height plus its vertical margins.
	 */
	private int[] mMeasuredDimension = new int[2];

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int
			heightSpec) {
		mRecycler = recycler;
		if (!mRecyclerView.isScrollPage()) {
			super.onMeasure(recycler, state, widthSpec, heightSpec);
		} else {

			final int widthMode = View.MeasureSpec.getMode(widthSpec);
			final int heightMode = View.MeasureSpec.getMode(heightSpec);
			final int widthSize = View.MeasureSpec.getSize(widthSpec);
			final int heightSize = View.MeasureSpec.getSize(heightSpec);
			int width = 0;
			int height = 0;

			int[] measureContentSize = checkHeight();
			width = measureContentSize[0];
			height = measureContentSize[1];

			// These cases fall through and do nothing more. EXACTLY replaces the content width,
			// while AT_MOST and UNSPECIFIED keep the content width even when it is larger than the
			// AT_MOST limit.
			switch (widthMode) {
				case View.MeasureSpec.EXACTLY:
					width = widthSize;
				case View.MeasureSpec.AT_MOST:
				case View.MeasureSpec.UNSPECIFIED:
			}

			// Same rule for height: only EXACTLY overrides the measured content height.
			switch (heightMode) {
				case View.MeasureSpec.EXACTLY:
					height = heightSize;
				case View.MeasureSpec.AT_MOST:
				case View.MeasureSpec.UNSPECIFIED:
			}
			setMeasuredDimension(width, height);
		}
	}

	/**
	 * Measures every item and returns {width, height} for the whole content. As a side effect it
	 * posts the height to the listener when it is greater than lastContentHeight.
	 */
	public int[] checkHeight(){
		int width = 0;
		int height = 0;
		if(mRecycler==null){
			return new int[]{0,0};
		}
		int itemCount = getItemCount();
		int spanCount = getSpanCount();
		int lastHeight = 0;
		int lastHeightResetCount = 0;
		for (int i = 0; i < itemCount; i++) {
			measureScrapChild(mRecycler, i, View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					mMeasuredDimension);
			// Horizontal: width adds the width of every spanCount-th item (i = 0, spanCount,
			// 2*spanCount, ...), which is one item per column, and height comes from item 0 alone.
			if(getOrientation() == HORIZONTAL) {
				if (i % spanCount == 0) {
					width += mMeasuredDimension[0];
				}
				if (i == 0) {
					height = mMeasuredDimension[1];
				}
			}else {
				// Vertical: an item that spans the full row adds its height directly. Narrower
				// items are grouped until their spans fill a row.
				int spanWidth = getSpanSizeLookup().getSpanSize(i);
				if (spanWidth == spanCount){
					// A full-width item first closes any partly filled row before it, so that
					// row's tallest height is added ahead of its own.
					if(lastHeightResetCount>0) {
						lastHeightResetCount=0;
						height += lastHeight;
						lastHeight = 0;
					}
					height+=mMeasuredDimension[1];
				}
				else {
					lastHeightResetCount+=spanWidth;
					lastHeight = Math.max(lastHeight, mMeasuredDimension[1]);
					// Example with spanCount 3 and three span-1 items of height 40, 60 and 50:
					// lastHeight becomes 60, the count reaches 3, height grows by 60 and the count
					// drops back to 0.
					if(lastHeightResetCount>=spanCount){
						// The row is charged the height of the tallest item in it.
						height+=lastHeight;
						lastHeightResetCount -= spanCount;
						lastHeight = 0;
					}

					//如果最后一个
					if(i == itemCount-1 && lastHeightResetCount>0){
						height+=lastHeight;
					}

					// Vertical width is taken from item 0 only, and only if item 0 does not span
					// the full row; otherwise width stays 0.
					if(i == 0){
						width = mMeasuredDimension[0];
					}
				}
			}

		}
		if(height>lastContentHeight) {
			// The height is boxed as an Integer in msg.obj, and handleMessage parses it back
			// through toString.
			Message msg = new Message();
			msg.what = MSG_CONTENT_CHANGE;
			msg.obj = height;
			mHandler.sendMessage(msg);
		}
		return new int[]{width,height};
	}


	/**
	 * Gets the view for position from the recycler and measures it with the given specs, adjusted
	 * for this manager's padding and the child's layout params. It writes size plus margins into
	 * measuredDimension. If position is out of range or an exception is thrown, the array keeps
	 * the previous item's values.
	 */
	private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
						   int heightSpec, int[] measuredDimension) {
		if (position < getItemCount()) {
			try {
				View view = recycler.getViewForPosition(position);
				if (view != null) {
					RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view
                            .getLayoutParams();
					int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
							getPaddingLeft() + getPaddingRight(), p.width);
					int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
							getPaddingTop() + getPaddingBottom(), p.height);
					view.measure(childWidthSpec, childHeightSpec);
					measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin
							+ p.rightMargin;
					measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin
							+ p.topMargin;
					//测量高度为0时改用组件的布局高度和上下外边距
					if(measuredDimension[1] == 0 && mRecyclerView.getAdapter() instanceof RecyclerViewBaseAdapter) {
						WXComponent component = ((RecyclerViewBaseAdapter) mRecyclerView.getAdapter()).getItemComponent(position);
						if(component!=null){
							// Margin indices 3 and 1 are added to the layout height, and the float
							// sum is truncated to int.
							measuredDimension[1] = (int) (component.getDomObject().getLayoutHeight() + component.getDomObject().getMargin().get(3) + component.getDomObject().getMargin().get(1));
						}
					}
					// A view with no parent was only fetched for measuring, so it is handed back
					// to the recycler for reuse; attached views are left alone.
					if (view.getParent() == null) {
						recycler.recycleView(view);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives the content height computed by checkHeight, on the Handler's thread.
	 */
	public interface onContentChangeListener {
        void onContentChange(int height);
    }

}
