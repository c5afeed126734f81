/*
 * Runs the horizontal page transitions as ObjectAnimator slides on translationX, each lasting
 * DURATION milliseconds, and reports their start and end through the older
 * Animation.AnimationListener interface. Every started animator stays in the static running list
 * until it ends, so clear can cancel all transitions at once without firing their listeners.
 */
package io.dcloud.qapp.log;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面切换动画：新页面从右侧滑入，关闭的页面向右滑出；下层页面随之左移、复位
 */
public class AnimationHelper {
    private static final long DURATION = 300;
    /**
     * Shared across all pages and not synchronized; each entry is removed in its own
     * onAnimationEnd.
     */
    private static final List<Animator> running = new ArrayList<>();

    /**
     * 页面进入：next 从右侧滑入，prev 左移
     */
    public static void startEnterAnimation(Activity activity, View prev, View next, Animation.AnimationListener listener) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The page underneath moves only a quarter of the width, for example 0 to -270 px on a
        // 1080 px screen, while the new page travels the full 1080 px.
        slide(prev, 0, -width / 4, null);
        slide(next, width, 0, listener);
    }

    /**
     * 页面退出：top 向右滑出，below 复位
     */
    public static void startExitAnimation(Activity activity, View top, Animation.AnimationListener listener, View below, Animation.AnimationListener belowListener) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        slide(below, -width / 4, 0, belowListener);
        slide(top, 0, width, listener);
    }

    /**
     * 停止所有动画，不再回调
     */
    public static void clear() {
        for (Animator animator : new ArrayList<>(running)) {
            // Listeners are removed first so the cancel doesn't fire onAnimationEnd, which would
            // call the caller's listener and remove entries from running during the loop.
            animator.removeAllListeners();
            animator.cancel();
        }
        running.clear();
    }

    private static void slide(View view, float from, float to, final Animation.AnimationListener listener) {
        // With no view, the listener still gets start and then end at once, so a caller waiting
        // for the end goes on.
        if (view == null) {
            if (listener != null) {
                listener.onAnimationStart(null);
                listener.onAnimationEnd(null);
            }
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    // Animation listeners get null, since no Animation object stands behind an
                    // ObjectAnimator.
                    listener.onAnimationStart(null);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(animation);
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
            }
        });
        running.add(animator);
        animator.start();
    }
}
