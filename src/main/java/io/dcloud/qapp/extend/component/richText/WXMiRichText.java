/*
 * Weex richtext component that shows either script-built child components or an HTML string. With
 * type html the host is a WebView that has JavaScript turned off and loads the value. Other types
 * use a frame layout that accepts children. The WebView checks its content height on each
 * invalidate and passes a change through a handler message and a listener. The component then
 * measures itself and reports the new height to the DOM manager, so layout grows to fit the page.
 * Activity pause, resume and destroy are forwarded to the WebView.
 */
package io.dcloud.qapp.extend.component.richText;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXDomTask;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXFrameLayout;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

import java.util.ArrayList;

public class WXMiRichText extends WXVContainer<ViewGroup> {

    protected static final String WIDGET_NAME = "richtext";
    private static final String HTML = "html";
    private static final String MIX = "mix";
    private static final String TYPE = "type";
    /**
     * Defaults to mix, so the frame layout is used unless the type attribute says html.
     */
    private String mType = MIX;
    private RichTextWebView mRichWebview;
    /**
     * Runs from the WebView's handler when its content height changes. It skips the re-measure
     * when the view's height already equals the reported value.
     */
    private WebHeightListener mWebChangeListener = new WebHeightListener() {
        @Override
        public void onHeightChanged(int height) {
            if (mRichWebview != null && mRichWebview.getHeight() != height) {
                onGetWebContentHeight();
            }
        }
    };

    public WXMiRichText(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public WXMiRichText(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public WXMiRichText(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent, lazy);
    }

    @Override
    protected ViewGroup initComponentHostView(Context context) {

        // The host is chosen here, before properties are applied, so the type is read straight
        // from the DOM attributes.
        if (getDomObject().getAttrs().containsKey(TYPE)) {
            mType = getDomObject().getAttrs().get(TYPE).toString();
        }
        ViewGroup hostView;
        if (mType.equals(HTML)) {
            mRichWebview = new RichTextWebView(context);
            mRichWebview.setHeightListener(mWebChangeListener);
            hostView = mRichWebview;
        } else {
            hostView = new WXFrameLayout(context);
        }


        return hostView;
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "value":
                setValue(WXUtils.getString(param, ""));
                return true;
            case "type":
                // Switching to html after creation adds a WebView inside the existing host, which
                // is a frame layout if the component was built as mix.
                mType = WXUtils.getString(param, MIX);
                if (mType.equals(HTML) && mRichWebview == null) {
                    mRichWebview = new RichTextWebView(getContext());
                    mRichWebview.setHeightListener(mWebChangeListener);
                    getHostView().addView(mRichWebview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Any value already held in the DOM styles is loaded into the new WebView.
                    if (getDomObject().getStyles().containsKey("value")) {
                        setValue(getDomObject().getStyles().get("value").toString());
                    }

                }
                return true;
        }
        return super.setProperty(key, param);
    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (mRichWebview != null) {
            mRichWebview.onResume();
        }
    }


    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mRichWebview != null) {
            mRichWebview.removeAllViews();
            // destroy sets the WebView's destroyed flag, so later invalidate calls post no
            // heights. Nulling the field turns setValue and the height callbacks into no-ops.
            mRichWebview.destroy();
            mRichWebview = null;
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (mRichWebview != null) {
            mRichWebview.onPause();
        }
    }

    public void setValue(String html) {
        // Empty or null HTML is ignored and the previous page stays. A null base URL and a null
        // history URL are passed.
        if (mRichWebview != null && !TextUtils.isEmpty(html)) {
            mRichWebview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * A child is accepted only when the host is a frame layout and no WebView exists (type "mix").
     * Otherwise it is silently dropped.
     */
    @Override
    public void addChild(WXComponent child) {
        if (getHostView() instanceof WXFrameLayout && mRichWebview == null) {
            super.addChild(child);
        }
    }

    private class RichTextWebView extends WebView {
        /**
         * The last content height reported; a message is posted only when the current height
         * differs from it.
         */
        private int lastContentHeight = 0;

        /**
         * Bound to the looper of the thread that creates the view. Messages with what 1 carry the
         * new content height.
         */
        private Handler messageHandler = new Handler() {
            public void handleMessage(final android.os.Message msg) {
                switch (msg.what) {
                    case 1:
                        if (heightListener != null) {
                            // msg.obj holds a boxed int, so toString followed by parseInt recovers
                            // it.
                            heightListener.onHeightChanged(Integer.parseInt(msg.obj.toString()));

                        }
                        break;
                }
            }
        };

        private WebHeightListener heightListener = null;
        private boolean destroyed = false;

        public RichTextWebView(Context context) {
            super(context);

            getSettings().setJavaScriptEnabled(false);
            // TEXT_AUTOSIZING is available from KitKat on; older versions fall back to NORMAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } else {
                getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // Any error here is swallowed so the redraw request still completes.
            try {
                if (!destroyed && getContentHeight() != lastContentHeight) {
                    Message msg = new Message();
                    msg.what = 1;
                    // Updated before sending, so repeated invalidates at the same height post
                    // nothing.
                    lastContentHeight = getContentHeight();
                    msg.obj = lastContentHeight;
                    messageHandler.sendMessage(msg);
                }
            } catch (Throwable e) {
            }
        }

        @Override
        public void destroy() {
            // Set before super.destroy so that invalidate calls made during teardown post nothing.
            destroyed = true;
            super.destroy();
        }

        public void setHeightListener(WebHeightListener heightListener) {
            this.heightListener = heightListener;
        }


    }

    public void onGetWebContentHeight() {
        // Posted so it runs after pending layout. measure(0, 0) passes unspecified specs. The
        // height is content height times scale, for example 500 at a scale of 2.0 gives 1000.
        getHostView().post(new Runnable() {
            @Override
            public void run() {
                if (mRichWebview != null) {
                    mRichWebview.measure(0, 0);
                    int height = (int) (mRichWebview.getContentHeight() * mRichWebview.getScale());
                    if (height != 0) {
                        notifyNativeSizeChanged(0,height);
                    } else {
                        // A zero height is retried with another post on each pass until it is
                        // non-zero or the WebView is nulled.
                        onGetWebContentHeight();
                    }
                }
            }

        });
    }

    @Override
    public void notifyNativeSizeChanged(int width ,int height){
        // Builds a DOM task that holds the ref and the new styles, then hands it to the DOM
        // manager.
        Message message = Message.obtain();
        WXDomTask task = new WXDomTask();
        task.instanceId = getInstanceId();
        // A list is created only when the task has none.
        if (task.args == null) {
            task.args = new ArrayList<>();
        }
        JSONObject styles = new JSONObject(2);
        // A zero width is left out, so a call from onGetWebContentHeight changes only the height.
        if (width!=0){
            styles.put("width", WXViewUtils.getWebPxByWidth(width,
                    getInstance().getInstanceViewPortWidth()));
        }
        // The device-pixel height is converted to web pixels against the instance viewport width.
        styles.put("height", WXViewUtils.getWebPxByWidth(height,
                getInstance().getInstanceViewPortWidth()));
        task.args.add(getRef());
        task.args.add(styles);
        message.obj = task;
        message.what = 2;
        WXSDKManager.getInstance().getWXDomManager().sendMessage(message);
    }

    /**
     * Receives the WebView's content height as returned by getContentHeight.
     */
    public interface WebHeightListener {
        void onHeightChanged(int height);
    }

}
