/*
 * Weex image adapter that turns a page's image src into a URI that ImageLoader can load, then
 * shows the image or loads it synchronously. resolveUrl tries, in order, a parseable URL, an
 * existing absolute file, an internal: file, and a path under the app base directory. That last
 * path can point to a file or an asset, and null is returned when no form matches. setImage loads
 * asynchronously with memory and disk caching and reports the result to the strategy's listener
 * when one is set, while getBitmap blocks until the load ends.
 */
package io.dcloud.qapp.extend.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.dcloudimageloader.core.DisplayImageOptions;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.dcloudimageloader.core.assist.ImageScaleType;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.manifest2.AppManifest;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * 基于 ImageLoader 的图片加载适配器
 */
public class ImageLoaderAdapter implements IWXImgLoaderAdapter {

    @Override
    public void setImage(final String url, WXSDKInstance instance, final ImageView imageView, WXImageQuality quality, final WXImageStrategy strategy) {
        if (TextUtils.isEmpty(url)) {
            // An empty url clears the view, and no listener is called.
            imageView.setImageBitmap(null);
            return;
        }
        String realUrl = resolveUrl(url, instance);
        if (TextUtils.isEmpty(realUrl)) {
            // 协议相对地址，补全为 http
            if (url.startsWith("//")) { realUrl = "http:" + url; } else { return; }
        }
        ImageLoader imageloader = ImageLoader.getInstance();
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisc(true);
        // NONE keeps the bitmap at its decoded size without any downsampling.
        builder.imageScaleType(ImageScaleType.NONE);
        imageloader.displayImage(realUrl, imageView, builder.build(), new ImageLoadingListener() {
            public void onLoadingStarted(String imageUri, View view) {}

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (strategy != null && strategy.getImageListener() != null) {
                    // The listener gets the original url, not the resolved one. Without a
                    // listener, a failure is silent.
                    strategy.getImageListener().onImageFinish(url, imageView, false, null);
                }
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (strategy != null && strategy.getImageListener() != null) {
                    // When a listener exists, showing the bitmap is left to it. The adapter sets
                    // the bitmap itself only when there is no listener.
                    strategy.getImageListener().onImageFinish(url, imageView, true, loadedImage);
                } else {
                    ((ImageView) view).setImageBitmap(loadedImage);
                }
            }

            public void onLoadingCancelled(String imageUri, View view) {}
        });
    }

    @Override
    public Bitmap getBitmap(WXSDKInstance instance, String url) {
        url = resolveUrl(url, instance);
        if (!TextUtils.isEmpty(url)) {
            // This blocks the calling thread until the image is loaded or the load fails.
            return ImageLoader.getInstance().loadImageSync(url);
        }
        return null;
    }

    /**
     * 解析资源路径，转为图片加载器可识别的路径，支持：
     *
     * 1. 可被 URL 解析的网络地址，如 http:// 或 https://
     *
     * 2. 本地文件绝对路径
     *
     * 3. internal:// 协议的应用内部文件
     *
     * 4. 相对于应用根目录或当前页面的路径，对应本地文件或 assets 资源
     *
     * 无法解析时返回 null
     */
    private String resolveUrl(String url, WXSDKInstance instance) {
        if (!TextUtils.isEmpty(url)) {

            // 1.网络地址
            try {
                // Any url with a protocol that java.net.URL knows, such as http, https or file, is
                // returned unchanged. An internal: url throws here and continues to the next
                // checks.
                new URL(url);
                return url;
            } catch (Exception e) {

                // 2. 检测安卓本地原生路径
                File file = new File(url);
                if (file.exists() && file.isFile() ) {
                    return "file://" + url;
                }


                AppManifest manifest;
                // Steps 3 and 4 need the current app's manifest. Without it, the method returns
                // null.
                if ((manifest = QuickAppManager.getInstance().getAppInfo()) != null) {

                    // 3. internal 协议的应用内部文件
                    try {
                        String scheme = Uri.parse(url).getScheme();
                        // Errors while resolving an internal: url are swallowed, so the base-path
                        // step still runs.
                        if (!TextUtils.isEmpty(scheme) && ("internal").equalsIgnoreCase(scheme)) {
                            AppFileLocator locator = manifest.getState();
                            if (locator != null) {
                                File aFile = locator.resolveFile(url);
                                if (aFile != null && aFile.exists() && aFile.isFile() ) {
                                    return "file://" + aFile.getAbsolutePath();
                                }
                            }
                        }
                    } catch (Exception ignored) { }

                    // 4.相对于应用根目录的路径
                    String pageBasePath = manifest.getBasePath();
                    if (!TextUtils.isEmpty(pageBasePath)) {

                        // Removes a trailing separator so that the join below inserts exactly one.
                        if (pageBasePath.endsWith(File.separator)) {
                            pageBasePath = pageBasePath.substring(0, pageBasePath.length() - 1);
                        }
                        if (url.startsWith("/../")) {
                            // replace removes every "/../" in the string, not only the leading
                            // one. For example, "/../img/a.png" becomes "img/a.png", which is then
                            // taken relative to the base path.
                            url = url.replace("/../", "");
                        }
                        // Image can start with ./ in which case it is relative to the current page
                        if (url.startsWith("/./") && instance.getExtendData("PagePath") instanceof String) {
                            url = url.substring(3, url.length());
                            url = (String) instance.getExtendData("PagePath") + url;
                        } else if (url.startsWith(File.separator)) {
                            url = url.substring(1, url.length());
                        } else if (!url.contains(File.separator) && instance.getExtendData("PagePath") instanceof String) {
                            url = (String) instance.getExtendData("PagePath") + url;
                        } else if (url.startsWith("./") && instance.getExtendData("PagePath") instanceof String) {
                            url = url.substring(2, url.length());
                            url = (String) instance.getExtendData("PagePath") + url;
                        }
                        // For example, a base of "/data/app" and "img/a.png" give
                        // "/data/app/img/a.png".
                        String realUrl = pageBasePath + File.separator + url;

                        File pathFile = new File(realUrl);
                        if (pathFile.exists() && pathFile.isFile() ) {
                            return "file://" + realUrl;
                        } else {
                            if (instance != null) {
                                try {
                                    // The asset is checked for existence by opening a descriptor
                                    // and closing it at once. openFd also throws for assets that
                                    // are stored compressed.
                                    instance.getContext().getAssets().openFd(realUrl).close();
                                    return "assets://" + realUrl;
                                } catch (IOException e1) { }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
