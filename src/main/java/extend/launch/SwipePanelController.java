/*
 * Lets the user drag two hidden launcher panels into view: a downward swipe pulls the browser
 * layout down from above, and a rightward swipe on the first workspace page slides the QR scan
 * layout in from the left. onInterceptTouchEvent watches each gesture from ACTION_DOWN and claims
 * it once movement passes the touch slop in an allowed direction. After that, onTouchEvent moves
 * the panel with the finger and, on release, settles it open or closed by speed or position.
 * Fields such as dragging, swipeDirection, velocityTracker and animating carry state between these
 * calls and the animator listeners, and reaching the fully open position starts the matching
 * activity.
 */
package extend.launch;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.android.launcher3.Launcher;

import extend.ui.BrowserActivity;
import extend.ui.QRCodeScanActivity;

import io.dcloud.nineoldandroids.animation.Animator;
import io.dcloud.nineoldandroids.animation.ValueAnimator;
import io.dcloud.streamapps.R;

import java.math.BigDecimal;

/**
 * 滑动面板控制器
 */
public class SwipePanelController {
    private Launcher launcher;
    private int touchSlop;
    private View qrCodeLayout;//扫一扫面板
    private View browserLayout;//浏览器面板
    private View browserTopView;//浏览器顶部视图
    /**
     * Raw screen coordinates: down values are taken on ACTION_DOWN to measure the gesture, start
     * values at the move that began the drag, and lastRawY is the previous move's Y, used to tell
     * whether the finger is currently moving down.
     */
    private float startRawX;
    private float startRawY;
    private float lastRawY;
    private float downRawX;
    private float downRawY;
    /**
     * Panel offsets when the drag began, always the fully hidden position: minus the panel width
     * for the QR layout, minus the top view height for the browser. The live position is this
     * offset plus the finger's travel since the start values.
     */
    private float panelStartX;
    private float browserStartY;
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL; it is null between
     * gestures.
     */
    private VelocityTracker velocityTracker;
    //当前正在滑动的滑动方向，1为左右，2为上下，-1表示不在滑动
    private int swipeDirection = -1;
    private float alphaThreshold = 0.2f;//alpha阈值，向下滑动时低于此值则alpha为此值
    private boolean dragging = false;
    private ValueAnimator panelAnimator;//动画
    /**
     * Set by the animator listener and read by both swipe checks, so no new drag can start while a
     * panel is still settling.
     */
    private boolean animating;//是否正在动画中
    private boolean touchAllowed = true;
    /**
     * Guards the one-time height change below, so the layout params grow by the top view height
     * only once per controller.
     */
    private boolean browserHeightAdjusted = false;//浏览器高度是否已调整

    public SwipePanelController(Launcher launcher) {
        this.launcher = launcher;
        //最小滑动距离
        touchSlop = ViewConfiguration.get(this.launcher).getScaledTouchSlop();
        qrCodeLayout = launcher.getQrCodeScanLayout();
        browserLayout = launcher.getBrowserLayout();
        browserTopView = browserLayout.findViewById(R.id.browserTopView);
    }

    /**
     * 获取是否拖动中
     */
    public boolean isDragging() {
        // True from the move that starts a panel drag until the next ACTION_DOWN; nothing resets
        // it when the gesture ends.
        return dragging;
    }

    /**
     * 判断能否开始滑动
     */
    private boolean canStartSwipe() {
        // Gates the downward browser swipe: no open folder, no page scroll, no icon drag and no
        // running panel animation.
        return launcher.getWorkspace().getOpenFolder() == null &&
                !launcher.getWorkspace().isPageMoving() &&//正在切换
                !launcher.getDragController().isDragging() &&//拖动中
                !animating;//播放动画中
    }

    /**
     * 判断能否开始水平左右滑动
     */
    private boolean canStartHorizontalSwipe() {
        // Stricter than canStartSwipe: it also needs page 0. A page scroll in progress is
        // tolerated only while the left edge glow is still unfinished, meaning the user is pulling
        // past the leftmost page; an ordinary page change blocks the panel.
        boolean allowed = true;
        if (launcher.getWorkspace().getOpenFolder() == null &&
                !launcher.getDragController().isDragging() &&//拖动中
                launcher.getWorkspace().getCurrentPage() == 0 &&//当前在第一页
                !animating) {//播放动画中
            if (launcher.getWorkspace().isPageMoving() &&//正在切换
                    !launcher.getWorkspace().getEdgeGlowLeft().isFinished()) {//左边到最左边了，再往左滑
                //能开始滑动
            } else if (launcher.getWorkspace().isPageMoving() &&//正在切换
                    launcher.getWorkspace().getEdgeGlowLeft().isFinished()) {
                allowed = false;
            }
        } else {
            allowed = false;
        }
        return allowed;
    }

    /**
     * 判断是否需要拦截touch事件，如果需要返回true拦截掉事件，否则返回false不拦截事件
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true makes the parent stop passing this gesture to its children and send the
        // remaining events to onTouchEvent, so this method only decides when to claim a gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dragging = false;
                // Every new gesture starts unclaimed and with no direction, so a drag from an
                // earlier gesture cannot carry over.
                swipeDirection = -1;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);

                touchAllowed = true;
                //点在语音图标上就不响应touch事件
                if (launcher.getCommonVoiceRect() != null &&
                        launcher.getCommonVoiceRect().contains((int) event.getRawX(), (int) event.getRawY())) {
                    // A touch that starts inside the voice icon rect disables this gesture
                    // entirely, leaving the touch to the icon.
                    touchAllowed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE://移动
                float x = event.getRawX() - downRawX;
                float y = event.getRawY() - downRawY;

                if (touchAllowed) {
                    // The dominant axis picks the panel. For example, with a slop of 8 px, a move
                    // of x=3, y=20 is vertical and starts the browser if downward, while x=20, y=3
                    // is horizontal and starts the QR panel if rightward. Upward and leftward
                    // moves never claim the gesture.
                    if (Math.abs(y) > Math.abs(x) && Math.abs(y) > touchSlop) {//上下显示浏览器
                        if (y > 0 && canStartSwipe()) {//开始滑动，向下
                            dragging = true;
                            swipeDirection = 2;
                            startRawY = event.getRawY();
                            lastRawY = startRawY;
                            // The browser starts fully hidden above the screen at minus the top
                            // view height and faint at the alpha threshold, so becoming visible
                            // causes no jump.
                            browserStartY = -browserTopView.getHeight();
                            browserLayout.setY(-browserTopView.getHeight());
                            browserLayout.setAlpha(alphaThreshold);
                            browserLayout.setVisibility(View.VISIBLE);

                            //首次显示浏览器时，母容器高度加上顶部视图高度
                            if (!browserHeightAdjusted) {
                                browserHeightAdjusted = true;
                                ViewGroup.LayoutParams params = browserLayout.getLayoutParams();
                                int height = browserLayout.getHeight() + browserTopView.getHeight();
                                if (height != params.height) {
                                    params.height = height;
                                    browserLayout.requestLayout();
                                }
                            }
                        }
                    } else if (Math.abs(y) < Math.abs(x) && Math.abs(x) > touchSlop) {//左右显示扫一扫面板
                        if (x > 0 && canStartHorizontalSwipe()) {//开始滑动，向右
                            dragging = true;
                            swipeDirection = 1;
                            startRawX = event.getRawX();
                            panelStartX = -qrCodeLayout.getWidth();
                            qrCodeLayout.setX(-qrCodeLayout.getWidth());
                            qrCodeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                break;
            default: {
                break;
            }
        }
        // The touchAllowed check repeats on every event, so a gesture that began on the voice icon
        // is never claimed, even if an earlier branch set dragging.
        if (!touchAllowed) {
            dragging = false;
        }
        if (dragging) {
            launcher.hideQrCodeTipsPopupWindow();
        }
        return dragging;
    }

    /**
     * 处理touch事件
     * 手指移动面板跟着移动
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Only a drag already claimed by onInterceptTouchEvent is handled; otherwise it returns
        // false and consumes nothing.
        boolean dragging = false;

        if (this.dragging) {//只有拖动面板的时候才响应touch事件
            dragging = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE://移动
                    velocityTracker.addMovement(event);
                    switch (swipeDirection) {
                        case 2: {//上下滑动
                            // The position is clamped between fully hidden and fully open. With a
                            // top view of 200 and a finger travel of 150, y = 150 - 200 = -50 and
                            // alpha = 1 - 50/200 = 0.75.
                            float y = event.getRawY() - startRawY + browserStartY;
                            if (y > 0) {
                                y = 0;
                            } else if (y < -browserTopView.getHeight()) {
                                y = -browserTopView.getHeight();
                            }
                            setViewY(browserLayout, y);

                            float alpha = 1 - Math.abs(y) / Math.abs(browserTopView.getHeight());
                            // The alpha floor applies only while the finger is moving down on this
                            // event. Dragging down to y=-190 gives 0.05, raised to 0.2, but moving
                            // back up can fade the panel below 0.2.
                            if (0 < event.getRawY() - lastRawY && alpha < alphaThreshold) {
                                alpha = alphaThreshold;
                            }
                            setViewAlpha(browserLayout, alpha);
                            lastRawY = event.getRawY();
                            break;
                        }
                        case 1: {//左右滑动
                            float x = event.getRawX() - startRawX + panelStartX;
                            if (x > 0) {
                                x = 0;
                            } else if (x < -qrCodeLayout.getWidth()) {
                                x = -qrCodeLayout.getWidth();
                            }
                            setViewX(qrCodeLayout, x);
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP: {//抬起
                    //计算最终速度
                    velocityTracker.computeCurrentVelocity(1000, 1000);
                    float xVelocity = velocityTracker.getXVelocity();
                    float yVelocity = velocityTracker.getYVelocity();
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;

                    View targetView = null;
                    float viewStartValue = 0;//view起始值
                    float viewEndValue = 0;//view完全隐藏时的值
                    float currentValue = 0;//view当前值
                    // The browser threshold is three quarters of the top view (200 gives 150), and
                    // the QR threshold is two thirds of the panel width (900 gives 600). Positions
                    // are negative when hidden, so their absolute value is compared.
                    float threshold = 0;//判断值，当前值的绝对值不大于该值时展开面板，否则收起面板
                    float velocity = 0;//速度

                    switch (swipeDirection) {
                        case 2: {//上下滑动
                            targetView = browserLayout;
                            currentValue = browserLayout.getY();
                            viewStartValue = currentValue;
                            velocity = yVelocity;
                            threshold = browserTopView.getHeight() / 4f * 3;
                            viewEndValue = -browserTopView.getHeight();
                            break;
                        }
                        case 1: {//左右滑动
                            targetView = qrCodeLayout;
                            currentValue = qrCodeLayout.getX();
                            viewStartValue = currentValue;
                            velocity = xVelocity;
                            threshold = 2 * (qrCodeLayout.getWidth() / 3f);
                            viewEndValue = -qrCodeLayout.getWidth();
                            break;
                        }
                    }

                    boolean turnToBottomDirection = false;
                    if (targetView != null) {
                        // A fling of at least 400 px/s decides by its sign alone: positive,
                        // meaning down or right, opens and negative closes. A slower release
                        // decides by position, so with the browser's 150 threshold, y=-120 opens
                        // and y=-170 closes.
                        if (Math.abs(velocity) >= 400) {//最小速度阈值
                            if (velocity > 0) {
                                turnToBottomDirection = true;
                            } else {
                                turnToBottomDirection = false;
                            }
                        } else {
                            if (Math.abs(currentValue) <= threshold) {
                                turnToBottomDirection = true;
                            } else {
                                turnToBottomDirection = false;
                            }
                        }
                        //展开时终止值为0，收起时为隐藏值
                        float targetValue = turnToBottomDirection ? 0 : viewEndValue;

                        // Only a panel already resting fully open skips the animation and opens
                        // its activity at once. A panel already fully hidden still runs a
                        // zero-length-distance animation, so the end listener shows the tips
                        // popup.
                        if ((currentValue == targetValue && currentValue != viewEndValue)) {
                            //面板已经完全展开，直接打开对应页面，不播放动画
                            if (qrCodeLayout == targetView) {//扫一扫面板
                                openQrCodeScan();
                            } else if (browserLayout == targetView) {//浏览器面板
                                openBrowser();
                            }
                        } else {
                            animateView(targetView, viewStartValue, targetValue).start();
                        }
                    }
                    swipeDirection = -1;
                }
                break;
                case MotionEvent.ACTION_CANCEL: {//取消，面板收回
                    // The tracker may already be gone here, hence the null check; the panel is
                    // always sent back to hidden, whatever its position.
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    if (swipeDirection == 2) {
                        animateView(browserLayout, browserLayout.getY(), -browserTopView.getHeight()).start();
                    } else if (swipeDirection == 1) {
                        animateView(qrCodeLayout, qrCodeLayout.getX(), -qrCodeLayout.getWidth()).start();
                    }
                    swipeDirection = -1;
                }
                break;
                default:
                    break;
            }
        }
        return dragging;
    }

    /**
     * 设置view的x坐标
     */
    private void setViewX(View view, float x) {
        if (view != null && x != view.getX()) {
            view.setX(x);
        }
    }

    /**
     * 设置view的y坐标
     */
    private void setViewY(View view, float y) {
        if (view != null && y != view.getY()) {
            view.setY(y);
        }
    }

    /**
     * 设置view的alpha值
     */
    private void setViewAlpha(View view, float alpha) {
        if (view != null && alpha != view.getAlpha()) {
            view.setAlpha(alpha);
        }
    }

    /**
     * view播放动画
     */
    private ValueAnimator animateView(final View target, float startValue, float endValue) {
        // The returned animator is also stored in panelAnimator, so release can cancel it; callers
        // must call start themselves.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(startValue, endValue);

        if (target == browserLayout) {
            BigDecimal duration = (new BigDecimal(200));
            // The browser duration scales with the distance left, as a share of the top view
            // height, then is clamped to 100 to 200 ms. For a 200 px top view, 50 px gives 50,
            // raised to 100, and 200 px gives 200. The QR panel always takes 200 ms.
            duration = duration.multiply(new BigDecimal(Math.abs(endValue - startValue)).divide(new BigDecimal(browserTopView.getHeight()), 4, BigDecimal.ROUND_HALF_UP));
            duration = BigDecimal.valueOf(Math.min(duration.longValue(), 200));
            duration = BigDecimal.valueOf(Math.max(duration.longValue(), 100));
            valueAnimator.setDuration(duration.longValue());
        } else {
            valueAnimator.setDuration(200);
        }

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // The landing position decides the outcome: exactly 0 opens the matching activity,
                // anything else shows the tips popup. For the QR panel, the tips popup is hidden
                // first.
                if (target == qrCodeLayout) {
                    if (qrCodeLayout.getX() == 0) {//面板完全展示
                        launcher.realHideQrCodeTipsPopupWindow();//先隐藏提示
                        openQrCodeScan();
                    } else {//面板未完全展示
                        launcher.showQrCodeTipsPopupWindow();
                    }
                } else if (target == browserLayout) {
                    if (browserLayout.getY() == 0) {//面板完全展示
                        openBrowser();
                    } else {//面板未完全展示
                        launcher.showQrCodeTipsPopupWindow();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (target == qrCodeLayout) {//扫一扫面板
                    setViewX(qrCodeLayout, (float) animation.getAnimatedValue());
                } else if (target == browserLayout) {//浏览器面板
                    setViewY(browserLayout, (float) animation.getAnimatedValue());
                    // Alpha follows the animated position with no 0.2 floor, so a closing browser
                    // fades fully to 0 at the hidden position.
                    setViewAlpha(browserLayout, 1 - Math.abs((float) animation.getAnimatedValue()) / browserTopView.getHeight());
                }
            }
        });
        panelAnimator = valueAnimator;
        return valueAnimator;
    }

    /**
     * 跳转到扫一扫页面
     */
    private void openQrCodeScan() {
        // The activity receives its closing animation resource under the CLOSE_ANIM extra, and the
        // same static transition is used for both enter and exit.
        Intent intent = new Intent();
        intent.setClass(launcher, QRCodeScanActivity.class);
        intent.putExtra("CLOSE_ANIM", R.anim.slide_out_to_left);
        launcher.startActivity(intent);
        launcher.overridePendingTransition(R.anim.slide_static_1, R.anim.slide_static_1);
    }

    /**
     * 跳转到浏览器页面
     */
    private void openBrowser() {
        // Same launch pattern as openQrCodeScan, with a different closing animation resource for
        // the browser.
        Intent intent = new Intent();
        intent.setClass(launcher, BrowserActivity.class);
        intent.putExtra("CLOSE_ANIM", R.anim.slide_out_to_top_200);
        launcher.startActivity(intent);
        launcher.overridePendingTransition(R.anim.slide_static_1, R.anim.slide_static_1);
    }

    /**
     * 释放引用
     */
    public void release() {
        // Cancels any running animation before dropping the views and the launcher. Every touch
        // and animation path uses these fields, so the controller must not receive events after
        // this call.
        if (panelAnimator != null && panelAnimator.isRunning()) {
            panelAnimator.cancel();
        }
        panelAnimator = null;
        launcher = null;
        qrCodeLayout = null;
        browserLayout = null;
        browserTopView = null;
    }
}
