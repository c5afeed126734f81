/*
 * A WebView that forwards every touch event to a TouchCallback and handles downloads itself. When
 * the SDK version is above 8 and an activity is set, a download request shows a bottom
 * confirmation dialog with the file name and, when known, the size in MB. Confirming hands the
 * file to DownloadUtil, which saves it under the public Downloads directory, and its callback
 * posts a notification that opens the saved file. On SDK 8 or lower, or when preparing the dialog
 * throws, the URL is passed through the callback as a VIEW intent instead. When no activity is
 * set, a download on a newer SDK does nothing.
 */
package extend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import extend.launch.DialogHelper;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.DownloadUtil;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.streamapps.R;

import java.io.File;
import java.math.BigDecimal;

class WebViewExt extends WebView implements DownloadListener {
    /**
     * startActivityByIntent carries the fallback VIEW intent; its result is ignored here.
     */
    interface TouchCallback {
        boolean startActivityByIntent(Intent intent);

        void onTouch(MotionEvent event);
    }

    private TouchCallback touchListener;
    private Activity activity;

    public void setTouchListener(TouchCallback listener) {
        touchListener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public WebViewExt(Context context) {
        super(context);
        init();
    }

    public WebViewExt(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        this.init();
    }

    public WebViewExt(Context context, AttributeSet paramAttributeSet, int paramInt) {
        super(context, paramAttributeSet, paramInt);
        this.init();
    }

    public void init() {
        // Every constructor calls this, so the view is always its own download listener.
        this.setDownloadListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            // The callback sees each event first. The WebView still handles the event normally and
            // decides the return value.
            touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                                final String mimetype, long contentLength) {
        try {
            try {
                if (DeviceInfo.sDeviceSdkVer > 8) {
                    final String downloadDir = Environment.getExternalStorageDirectory().getPath() + File.separator
                            + Environment.DIRECTORY_DOWNLOADS;
                    final String fileName = PdrUtil.getDownloadFilename(contentDisposition, mimetype, url);
                    if (activity != null) {
                        final String dialogMsg = "是否下载文件" +  fileName;
                        String bundleMsg;
                        // 已知大小时附带文件大小（MB）
                        if (0 < contentLength) {
                            // For example, 5,242,880 bytes divided by 1,048,576 at scale 2 with
                            // rounding mode 4 (half up) gives 5.0, which is appended straight
                            // after the file name.
                            bundleMsg = dialogMsg + "" + new BigDecimal(contentLength).divide(new BigDecimal(1048576), 2, 4).floatValue()+ "";
                        } else {
                            bundleMsg = dialogMsg;
                        }
                        // The OK handler starts the download. The dialog sits at the bottom and is
                        // 90% of the screen width wide.
                        DialogHelper.showGuideDialog(activity,bundleMsg,"","",new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                final Context context = getContext();
                                DownloadUtil.startRequest(getContext(), url, mimetype, downloadDir, fileName, new ICallBack() {
                                    @Override
                                    public Object onCallBack(int arg0, Object arg1) {
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(Intent.ACTION_VIEW);
                                        String urlpath = String.valueOf(arg1);
                                        String mime = PdrUtil.getMimeType(urlpath);
                                        if (urlpath.startsWith("file://")) {
                                            urlpath = urlpath.substring("file://".length());
                                        }
                                        if (urlpath.startsWith("content://")) {
                                            urlpath = PlatformUtil.getFilePathFromContentUri(
                                                    Uri.parse(urlpath), context.getContentResolver());
                                            mime = PdrUtil.getMimeType(urlpath);
                                        }
                                        intent.setDataAndType(Uri.fromFile(new File(urlpath)), mime);
                                        // The notification's intent opens that file with
                                        // ACTION_VIEW.
                                        PlatformUtil.showNotification(getContext(), fileName, "", intent, R.drawable.offline_pin_round,R.drawable.offline_pin, 1, true);
                                        return null;
                                    }
                                });
                            }
                        }, null,null,null,false,0, Gravity.BOTTOM, (int) (getResources().getDisplayMetrics().widthPixels * 0.9));
                    }
                } else {
                    // Older SDKs skip the dialog and let the callback open the URL directly.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    if (touchListener != null) {
                        touchListener.startActivityByIntent(intent);
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while building or showing the dialog falls back to the same
                // VIEW intent. Exceptions from the later OK click are outside this try.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                if (touchListener != null) {
                    touchListener.startActivityByIntent(intent);
                }
            }
        } catch (Exception e) {
            // The outer catch guards the fallback itself, such as an exception thrown from the
            // callback.
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The callback is cleared after destroy, so this view no longer holds on to it.
        touchListener = null;
    }

}
