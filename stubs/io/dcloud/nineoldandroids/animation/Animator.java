// Stand-in for the repackaged NineOldAndroids (io.dcloud.nineoldandroids.animation.Animator): the base type and listener of ValueAnimator, which hands on to android.animation.
package io.dcloud.nineoldandroids.animation;

/**
 * Unlike NineOldAndroids' Animator, this base has no start, cancel or addListener; ValueAnimator
 * declares them.
 */
public abstract class Animator {
	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);

		void onAnimationRepeat(Animator animation);
	}
}
