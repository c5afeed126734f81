/*
 * LinearLayout used as a dimming layer inside a DragLayer: show fades the parent's mask view in to
 * full alpha, and hide fades it out and then asks the parent to remove it.
 */
package extend.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.android.launcher3.DragLayer;
import com.android.launcher3.LauncherAnimUtils;

import io.dcloud.streamapps.R;

public class Mask extends LinearLayout{
	
	/**
	 * Animation length in ms, read in every constructor from the folder expand duration resource.
	 */
	private int duration;

	public Mask(Context context) {
		super(context);
		initDuration(context);
	}

	public Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDuration(context);
	}

	public Mask(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDuration(context);
	}
	
	private void initDuration(Context context){
		duration = context.getResources().getInteger(R.integer.config_folderExpandDuration);
	}
	
	public void show(){
		PropertyValuesHolder valuesHolder=PropertyValuesHolder.ofFloat("alpha", 1.0f);
		// The animation targets the view returned by the parent's getMask(), not necessarily this
		// view, and the parent must be a DragLayer when this runs.
		ObjectAnimator animator=LauncherAnimUtils.ofPropertyValuesHolder(((DragLayer)getParent()).getMask(), valuesHolder);
		animator.setDuration(duration);
		animator.start();
	}
	
	public void hide(){
		PropertyValuesHolder valuesHolder=PropertyValuesHolder.ofFloat("alpha", 0.0f);
		ObjectAnimator animator=LauncherAnimUtils.ofPropertyValuesHolder(((DragLayer)getParent()).getMask(), valuesHolder);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The parent is read again when the animation ends; a null parent means the layer
				// was already detached, so nothing is removed.
				DragLayer dl=(DragLayer)getParent();
				if(dl!=null){
					dl.removeMask();
				}
			}
		});
		animator.setDuration(duration);
		animator.start();
	}
}
