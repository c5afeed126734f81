/*
 * Builds a white, touch-blocking loading card with a circular avatar and a single-line name below
 * it. The constructor stores the name and calls setupViews. setupViews creates a
 * CircleProgressView, sizes it with that view's own dp conversion, and adds a TextView anchored
 * below it by id. setImageBitmap and setNameText update the two children afterwards.
 */
package io.dcloud.qapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 加载时显示的头像及名称视图
 */
public class AvatarItem extends RelativeLayout {
    CircleProgressView avatarView = null;
    TextView nameView = null;
    String name;

    public AvatarItem(Context context, Bitmap bitmap, String name) {
        super(context);
        // name must be set before setupViews, which reads it for the first setNameText call.
        this.name = name;
        setBackgroundColor(Color.WHITE);
        this.setupViews(bitmap);
    }

    /**
     * 布局视图控件
     */
    private void setupViews(Bitmap bitmap) {
        //初始化头像展示
        avatarView = new CircleProgressView(getContext());
        // The avatar is a 65 dp square. At a density of 2.0 this gives 130 px, with a 2 px stroke
        // from toPx(1f).
        int avatarSize = (int) avatarView.toPx(65f);
        avatarView.configure(bitmap, avatarSize, avatarSize, (int) avatarView.toPx(1f), 0xc5c9c6, 0xff21ac35);
        LayoutParams avatarParams = new LayoutParams(avatarSize, avatarSize);
        avatarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarParams.topMargin = (int) avatarView.toPx(80);
        // A fixed id is needed because the BELOW rule on the name text refers to the avatar by id.
        // Without one, getId returns View.NO_ID and the rule has no anchor.
        this.avatarView.setId(android.R.id.button1);
        this.addView(this.avatarView, avatarParams);

        //初始化标示文字
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.BELOW, avatarView.getId());
        nameParams.addRule(CENTER_IN_PARENT);
        nameParams.topMargin = (int) avatarView.toPx(6);
        this.nameView = new TextView(getContext());
        this.nameView.setSingleLine();
        // Text size depends on screen width in pixels: 1080 and above uses toPx(6), 720 to 1079
        // uses toPx(8), and 540 to 719 uses toPx(10). Narrower screens keep the TextView's default
        // size. The converted value is passed to setTextSize(float), which reads it in scaled
        // pixels.
        if (getResources().getDisplayMetrics().widthPixels >= 1080) {
            this.nameView.setTextSize(avatarView.toPx(6));
        } else if (getResources().getDisplayMetrics().widthPixels >= 720) {
            this.nameView.setTextSize(avatarView.toPx(8));
        } else if (getResources().getDisplayMetrics().widthPixels >= 540) {
            this.nameView.setTextSize(avatarView.toPx(10));
        }
        this.nameView.setTextColor(0xff5a5a5a);
        this.setNameText(this.name);
        this.nameView.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        this.addView(this.nameView, nameParams);
    }

    /**
     * 设置名称文本
     */
    public void setNameText(String name) {
        // Only an empty TextView accepts a name, so after the first non-empty name, later calls
        // leave the text unchanged.
        if (this.nameView != null && TextUtils.isEmpty(this.nameView.getText())) {
            this.nameView.setText(name);
        }
    }

    /**
     * 设置头像图片
     */
    public void setImageBitmap(Bitmap bitmap) {
        // setBitmap recycles the bitmap shown before, so callers must not reuse it. No invalidate
        // is needed because the progress view redraws itself every frame.
        avatarView.setBitmap(bitmap);
    }

    /**
     * Returning true without calling super consumes every touch, so neither this card, its
     * children nor views behind it react while it is shown.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //拦截触摸事件，避免将触摸事件下传
        return true;
    }
}
