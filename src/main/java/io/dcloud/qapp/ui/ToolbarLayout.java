/*
 * Builds a page frame as a vertical LinearLayout holding a status-bar placeholder, a support
 * Toolbar and a content FrameLayout; the first two start at height 0. applyStatusBar gives the
 * placeholder the status bar height and adjustToolbar gives the toolbar 56 dp, so until they run
 * the content fills the whole frame. The setters style the toolbar from "#"-prefixed colour
 * strings, and back and menu clicks go to listeners read at click time. Icon tints use titleColor
 * as it is when setBackIconVisible or setMenuVisible runs, so setTitleColor should come first.
 * release clears listeners, drawable callbacks and most view references.
 */
package io.dcloud.qapp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.example.libweexextend.R;

import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.qapp.log.StatusBarUtils;
import io.dcloud.qapp.manifest.PageConfig;

/**
 * 表示整个工具栏
 */
public class ToolbarLayout {
    private BackListener backListener = null;
    private MenuListener menuListener = null;
    private Context context = null;
    private LinearLayout rootView = null;
    private Toolbar toolbar = null;
    private AppCompatImageButton menuButton = null;
    private Drawable menuIcon;
    private FrameLayout contentContainer = null;
    private View contentView = null;
    private View statusBarView;
    /**
     * Read once at construction and applied by applyStatusBar.
     */
    private int statusBarHeight;
    /**
     * 56 dp in px, also used as the menu button's width and height.
     */
    private int toolbarHeight = 0;
    /**
     * Defaults to white. Used for the title text and to tint the back and menu icons.
     */
    private int titleColor = Color.WHITE;

    public ToolbarLayout(Context context) {
        this.context = context;
        statusBarHeight = StatusBarUtils.getStatusBarHeight(context);
        toolbarHeight = QuickAppHelper.dpToPx(56.0F, context.getResources().getDisplayMetrics());
        //根布局
        rootView = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        rootView.setLayoutParams(params);

        //状态栏占位
        statusBarView = new View(context);
        statusBarView.setId(R.id.status_bar_view);
        // Height 0 keeps the placeholder out of the layout until applyStatusBar sizes it.
        ViewGroup.LayoutParams statusParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        statusBarView.setLayoutParams(statusParams);
        rootView.addView(statusBarView, statusParams);

        //工具栏占位 添加到根容器中
        toolbar = new Toolbar(context);
        toolbar.setId(R.id.tool_bar_view);
        // Height 0 until adjustToolbar sets it.
        ViewGroup.LayoutParams toolbarParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        toolbar.setLayoutParams(toolbarParams);
        rootView.addView(toolbar, toolbarParams);

        //内容容器 添加到根容器中
        contentContainer = new FrameLayout(context);
        // As the last child of the vertical layout, MATCH_PARENT fills whatever height the
        // placeholder and toolbar leave.
        ViewGroup.LayoutParams contentViewParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentContainer.setLayoutParams(contentViewParams);
        rootView.addView(contentContainer, contentViewParams);
    }

    /**
     * 设置根背景色
     */
    public void setRootBackground(String colorStr) {
        // Only strings starting with "#" are tried. Color.parseColor throws
        // IllegalArgumentException on a malformed one such as "#12"; that exception is caught and
        // printed, and the old colour stays.
        if (TextUtils.isEmpty(colorStr) || !colorStr.startsWith("#")) {
            return;
        }
        if (rootView != null) {
            try {
                rootView.setBackgroundColor(Color.parseColor(colorStr));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 是否显示标题栏
     */
    public void setToolbarVisible(boolean isVisible) {
        if (toolbar != null) {
            toolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置标题内容
     */
    public void setTitle(String title) {
        // An empty or null title is ignored, so the title cannot be cleared through this method.
        if (toolbar != null && !TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }
    }

    /**
     * 设置标题文字的颜色
     */
    public void setTitleColor(String color) {
        if (toolbar == null || TextUtils.isEmpty(color) || !color.startsWith("#")) {
            return;
        }
        try {
            // titleColor is stored before the toolbar uses it; icons tinted earlier keep their old
            // tint.
            titleColor = Color.parseColor(color);
            toolbar.setTitleTextColor(titleColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置标题栏的背景颜色
     */
    public void setToolbarColor(String color) {
        if (TextUtils.isEmpty(color) || !color.startsWith("#")) {
            return;
        }
        if (toolbar != null) {
            try {
                toolbar.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (statusBarView != null) {
            try {
                // The status-bar placeholder takes the same colour, so the bar and the area above
                // it look like one block.
                statusBarView.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置标题栏的透明度
     */
    public void setToolbarAlpha(float alpha) {
        if (toolbar != null) {
            try {
                // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. Only the toolbar fades;
                // the placeholder above it keeps its alpha.
                alpha = 1 < alpha ? 1 : alpha;
                alpha = alpha < 0 ? 0 : alpha;
                toolbar.setAlpha(alpha);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置是否需要显示框架返回回退标示
     */
    public void setBackIconVisible(boolean isVisible) {
        if (isVisible) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            // MULTIPLY tints the icon with titleColor as it is at this call.
            toolbar.getNavigationIcon().setColorFilter(titleColor, PorterDuff.Mode.MULTIPLY);
        } else {
            toolbar.setNavigationIcon(null);
        }
        // The click listener is set in both cases and reads backListener when clicked, so
        // setBackListener may be called before or after this method.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onBack();
                }
            }
        });
    }

    /**
     * 设置是否显示右侧菜单图标
     */
    public void setMenuVisible(boolean isVisible) {
        // The button is created only on the first call and reused afterwards, so repeated calls do
        // not add more buttons.
        if (menuButton == null) {
            menuButton = new AppCompatImageButton(context, null, R.attr.toolbarNavigationButtonStyle);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(toolbarHeight, toolbarHeight);
            // Toolbar.LayoutParams with END gravity places the button at the trailing edge of the
            // toolbar, centred vertically.
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            menuIcon = context.getResources().getDrawable(R.drawable.ic_menu);
            menuButton.setImageDrawable(menuIcon);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuListener != null) {
                        menuListener.onMenu();
                    }
                }
            });
            toolbar.addView(menuButton, params);
        }
        if (isVisible) {
            menuButton.setVisibility(View.VISIBLE);
            // The tint is applied only when showing, using titleColor at that moment.
            menuIcon.setColorFilter(titleColor, PorterDuff.Mode.MULTIPLY);
        } else {
            menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置页面内容布局
     */
    public void setContentView(View contentView) {
        if (contentView != null && contentContainer != null) {
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so the view is first detached from any current parent.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            //添加到内容布局中
            this.contentView = contentView;
            contentContainer.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 设置框架返回监听回调
     */
    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    /**
     * 设置菜单点击监听回调
     */
    public void setMenuListener(MenuListener listener) {
        menuListener = listener;
    }

    /**
     * 处理状态栏模式
     */
    public void applyStatusBar(boolean isTransparent, boolean isFullscreen, Activity activity) {
        // Nothing changes unless the page asks for a transparent status bar; the placeholder keeps
        // its current height and visibility.
        if (!isTransparent) {
            return;
        }
        // Fullscreen hides both the system status bar and the placeholder. Otherwise the bar
        // stays, and the placeholder is sized to it so content starts below it.
        if (isFullscreen) {
            StatusBarUtils.setStatusBarVisible(activity, false);
            statusBarView.setVisibility(View.GONE);
        } else {
            StatusBarUtils.setStatusBarVisible(activity, true);
            statusBarView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            // setLayoutParams is called only when the height differs, which avoids a needless
            // layout pass.
            if (params.height != statusBarHeight) {
                params.height = statusBarHeight;
                statusBarView.setLayoutParams(params);
            }
        }
    }

    /**
     * 调整标题栏
     */
    public void adjustToolbar(PageConfig pageConfig) {
        // A null config is treated as wanting a title bar. When isTitleBar is false the toolbar is
        // left as it is.
        if (pageConfig == null || pageConfig.isTitleBar()) {
            if (toolbar.getLayoutParams().height != toolbarHeight) {
                toolbar.getLayoutParams().height = toolbarHeight;
                // requestLayout is needed because the height is changed in place on the existing
                // LayoutParams object.
                toolbar.requestLayout();
            }
            setToolbarVisible(true);
        }
    }

    /**
     * 获取根布局
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * 释放回收
     */
    public void release() {
        //Release callbacks
        backListener = null;
        menuListener = null;
        //回收背景
        if (statusBarView != null && statusBarView.getBackground() != null) {
            // setCallback(null) unhooks each background drawable from its view, so the drawable
            // holds no reference back to it.
            statusBarView.getBackground().setCallback(null);
        }
        statusBarView = null;
        if (toolbar != null && toolbar.getBackground() != null) {
            toolbar.getBackground().setCallback(null);
        }
        toolbar = null;
        if (contentContainer != null && contentContainer.getBackground() != null) {
            contentContainer.getBackground().setCallback(null);
        }
        contentContainer = null;
        // The content view is detached from its parent so it can be placed elsewhere after
        // release.
        if (contentView != null) {
            if (contentView.getBackground() != null) {
                contentView.getBackground().setCallback(null);
            }
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        contentView = null;
        context = null;
    }

    /**
     * Called when the menu button is clicked, if a listener is set.
     */
    public interface MenuListener {
        void onMenu();
    }

    /**
     * Called when the toolbar's navigation icon is clicked, if a listener is set.
     */
    public interface BackListener {
        void onBack();
    }
}
