/*
 * ScrollView that can exempt one child view from touch interception, so a view registered through
 * setNotNeedInterceptTouchView keeps the drags that start inside it.
 */
package extend.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView{
	
	private View notNeedInterceptView=null;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	
	public void setNotNeedInterceptTouchView(View v){
		notNeedInterceptView=v;
	}

	/**
	 * Checks the raw touch point against the view's on-screen bounds; a view at (40, 300) sized
	 * 600x200 exempts x 40–639 and y 300–499, and there the method returns false.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(notNeedInterceptView!=null){
			int[] temp=new int[2];
			notNeedInterceptView.getLocationOnScreen(temp);
			Rect rect=new Rect();
			rect.left=temp[0];
			rect.top=temp[1];
			rect.right=temp[0]+notNeedInterceptView.getWidth();
			rect.bottom=temp[1]+notNeedInterceptView.getHeight();
			if(rect.contains((int)ev.getRawX(), (int)ev.getRawY())){
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

}
