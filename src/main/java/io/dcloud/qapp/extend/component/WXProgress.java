/*
 * Renders a progress element either as a stock indeterminate spinner, when the type attribute is
 * "circular", or as HorizontalProgressBar, which draws a rounded track and a filled part. The type
 * is read when the host view is created, so that choice is fixed for the view's life. setProperty
 * maps percent, color and strokeWidth onto the host view. percent only affects the horizontal bar,
 * while color tints either the bar fill or the spinner's drawable. ProgressDomObject supplies the
 * default sizes before layout.
 */
package io.dcloud.qapp.extend.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.widget.ProgressBar;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义 progress 组件，支持水平进度条与环形进度条
 */
public class WXProgress extends WXComponent<ProgressBar> {

    /**
     * Serves as both the default circular width and the default horizontal strokeWidth, which is
     * written as "32px".
     */
    static int sDEFAULT_SIZE = 32;

    public WXProgress(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    private boolean isCircularBar() {
        return "circular".equals(getDomObject().getAttrs().get("type"));
    }

    @Override
    protected ProgressBar initComponentHostView(Context context) {
        // A later change to the type attribute does not swap this view.
        return isCircularBar() ? (new ProgressBar(context)) : (new HorizontalProgressBar(context));
    }

    public void setProgress(float value) {
        // Does nothing for a circular bar.
        if  (getHostView() instanceof HorizontalProgressBar) {
            ((HorizontalProgressBar) getHostView()).setHorizontalProgress(value);
        }
    }

    public void setProgressColor(int color) {
        if  (getHostView() instanceof HorizontalProgressBar) {
            ((HorizontalProgressBar) getHostView()).setProgressColor(color);
        } else {
            // MULTIPLY blends the color into the drawable's existing pixels instead of replacing
            // them.
            getHostView().getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }


    public void setStrokeWidth(int strokeWidth) {
        // The stroke width is the bar's height in pixels, and invalidate makes the bar redraw.
        getHostView().getLayoutParams().height = strokeWidth;
        getHostView().invalidate();
    }


    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "percent":
                // Input that cannot be parsed gives 0. For example, "40" gives 40f, which fills
                // 40% of the bar's width.
                setProgress(WXUtils.getFloat(param,0f));
                return true;
            case "color":
                setProgressColor(WXResourceUtils.getColor((String) param));
                return true;
            case "strokeWidth":
                // For a circular bar strokeWidth is accepted but ignored, and returning true keeps
                // it from reaching super.
                if (!isCircularBar()) {
                    // Design units are converted to real pixels by using the instance's viewport
                    // width.
                    setStrokeWidth((int)WXViewUtils.getRealPxByWidth(WXUtils.getInt(param),getInstance().getInstanceViewPortWidth()));
                }
                return true;
        }
        return super.setProperty(key, param);
    }


    public static class ProgressDomObject extends WXDomObject {
        @Override
        protected Map<String, String> getDefaultStyle() {
            Map<String, String> defaultStyle = null;

            // Example traces: no width and no height gives width "32". Width 50 with no height
            // gives width "50" and no height. Width 40 with height 60 gives width "40" and height
            // "60". Width 50 with height 50 gives an empty map.
            if ("circular".equals(getAttrs().get("type"))) {
                defaultStyle = new HashMap<>();
                int size = sDEFAULT_SIZE;
                boolean valueNotChange = false;
                if (getStyles().containsKey("width")) {
                    size = WXUtils.getInteger(getStyles().get("width"), size);
                } else {
                    valueNotChange = true;
                }
                int currentHeight = 0;
                if (getStyles().containsKey("height")) {
                    currentHeight = WXUtils.getInteger(getStyles().get("height"), 0);
                } else {
                    valueNotChange = true;
                }
                if (valueNotChange || size != currentHeight) {
                    defaultStyle.put("width", String.valueOf(size));
                    if (currentHeight > 0) {
                        defaultStyle.put("height", String.valueOf(currentHeight));
                    }
                }
            } else {
                // A horizontal bar gets a 32px strokeWidth only if none is styled; otherwise the
                // parent's defaults apply.
                if (!getStyles().containsKey("strokeWidth")) {
                    if (defaultStyle == null) {
                        defaultStyle = new HashMap<>();
                    }
                    defaultStyle.put("strokeWidth", sDEFAULT_SIZE + "px");
                } else {
                    return super.getDefaultStyle();
                }
            }
            return defaultStyle;
        }
    }


    public class HorizontalProgressBar extends ProgressBar {
        /**
         * progress is the target percent from 0 to 100, and displayProgress is the percent
         * currently drawn, which trails the target while the bar animates.
         */
        float progress;
        float displayProgress;
        int progressColor = 0xff33b4ff;
        int backgroundColor = 0xfff0f0f0;
        float radius = (float) 5.0;
        Paint paint = new Paint();

        public HorizontalProgressBar(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2);
            paint.setColor(backgroundColor);

            // The track fills the whole view and uses a corner radius of 5.
            RectF rect = new RectF(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);

            paint.reset();
            paint.setColor(progressColor);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            // The fill width is width × displayProgress / 100, so a 300px bar at 40 draws a 120px
            // fill.
            RectF progressRect = new RectF(0, 0, getWidth() * displayProgress / 100, getHeight());
            canvas.drawRoundRect(progressRect, radius, radius, paint);
        }

        void setRadius(int radius) {
            this.radius = radius;
        }

        void setProgressColor(int color) {
            progressColor = color;
        }

        public void setHorizontalProgress(float percent) {
            progress = percent;
            animateProgress();
        }

        private void animateProgress() {
            // The animation only moves forward; a lower value is shown at once without animating.
            if (displayProgress < progress) {
                // For example, with a width of 300, a target of 50 and a drawn value of 0, the
                // first step is 150px, capped to 10px, which adds 3.33%. Near the end, a 0.2% gap
                // is 0.6px, which is raised to 1px. That overshoots, and the value is then
                // clamped.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 按剩余进度换算本帧增幅的像素数
                        float increase = getWidth() * (progress - displayProgress) / 100;
                        if (increase > 10.0f) {// 每帧最多增幅10
                            increase = 10.0f;
                        } else if (increase < 1.0f) {// 每帧最少增幅1
                            increase = 1.0f;
                        }
                        // Converts the pixel step back into a percent of the width.
                        displayProgress += increase * 100 / getWidth();
                        if (progress > displayProgress) {
                            // 还不够，接着动
                            postDelayed(this, 5);
                        } else {
                            // Clamps any overshoot so the bar stops exactly on the target.
                            displayProgress = progress;
                        }
                        invalidate();
                    }
                }, 5);
            } else if (displayProgress > progress) {
                displayProgress = progress;
                invalidate();
            }
        }
    }
}
