// Stand-in for the repackaged NineOldAndroids (io.dcloud.nineoldandroids.animation.ValueAnimator): hands on to android.animation.ValueAnimator.
package io.dcloud.nineoldandroids.animation;

public class ValueAnimator extends Animator {
	public interface AnimatorUpdateListener {
		void onAnimationUpdate(ValueAnimator animation);
	}

	/**
	 * Unlike NineOldAndroids, which has its own engine, this needs platform android.animation
	 * (Android 3.0 up).
	 */
	private final android.animation.ValueAnimator animator;

	private ValueAnimator(android.animation.ValueAnimator animator) {
		this.animator = animator;
	}

	public static ValueAnimator ofFloat(float... values) {
		return new ValueAnimator(android.animation.ValueAnimator.ofFloat(values));
	}

	public static ValueAnimator ofInt(int... values) {
		return new ValueAnimator(android.animation.ValueAnimator.ofInt(values));
	}

	public ValueAnimator setDuration(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public Object getAnimatedValue() {
		return animator.getAnimatedValue();
	}

	/**
	 * Unlike NineOldAndroids, no remove method exists; each wrapper is kept only by the platform
	 * animator.
	 */
	public void addUpdateListener(final AnimatorUpdateListener listener) {
		animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(android.animation.ValueAnimator animation) {
				listener.onAnimationUpdate(ValueAnimator.this);
			}
		});
	}

	public void addListener(final AnimatorListener listener) {
		animator.addListener(new android.animation.Animator.AnimatorListener() {
			public void onAnimationStart(android.animation.Animator animation) {
				listener.onAnimationStart(ValueAnimator.this);
			}

			public void onAnimationEnd(android.animation.Animator animation) {
				listener.onAnimationEnd(ValueAnimator.this);
			}

			public void onAnimationCancel(android.animation.Animator animation) {
				listener.onAnimationCancel(ValueAnimator.this);
			}

			public void onAnimationRepeat(android.animation.Animator animation) {
				listener.onAnimationRepeat(ValueAnimator.this);
			}
		});
	}

	public void start() {
		animator.start();
	}

	public void cancel() {
		animator.cancel();
	}

	public boolean isRunning() {
		return animator.isRunning();
	}
}
