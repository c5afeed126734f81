/*
 * Opens the system share chooser for plain text or for an image file named by the "data" option. A
 * "type" starting with "text" selects text; any other type is treated as an image path and
 * resolved against the app's base path or file locator first. Success is reported only when the
 * chooser activity was started. Missing options, an empty path or an unresolved file end in
 * errorCallback with an empty message.
 */
package io.dcloud.qapp.extend.module;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.AppInterface;
import io.dcloud.qapp.cache.PageManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ShareModule extends BaseModule {

  @JSMethod(uiThread = true)
  public void share(final HashMap<String, Object> options, final JSCallback callback) {
    boolean hide = false;
    if (options == null || !options.containsKey("type")) {
      hide = false;
    } else {
      String type = (String) options.get("type");
      if (type.startsWith("text")) {
        // 文字
        hide = runShareText((String) options.get("data"));
      } else {
        //图片
        String imgPath = null;
        String path = (String) options.get("data");
        if (!TextUtils.isEmpty(path)) {
          AppInterface appResource = PageManager.getInstance().getPageWebView(mWXSDKInstance.getInstanceId());
          if (appResource != null) {
            // 转成绝对路径
            if (path.startsWith("/")) {
              if (path.startsWith("/../")) {
                path = path.replace("/../", "");
              } else if (path.startsWith("/")) {
                path = path.substring(1, path.length());
              }
              String basePath = appResource.getBasePath();
              path = basePath + path;
              // Only a path whose canonical form stays inside the base is opened.
              if (isWithinBase(basePath, path)) {
                try {
                  // openFd only confirms that the asset exists, and the descriptor is closed at
                  // once. If openFd throws, the same path is tried as a regular file.
                  AssetFileDescriptor fd = mWXSDKInstance.getContext().getAssets().openFd(path);
                  if (fd != null) {
                    fd.close();
                    imgPath = path;
                  }
                } catch (IOException e) {
                  File file = new File(path);
                  if (file.exists() && file.isFile()) {
                    imgPath = path;
                  }
                }
              }
            } else {
              // Other paths are resolved through the locator's resolveFile, and with no locator
              // the path is used unchanged.
              AppFileLocator wgtres = appResource.getState();
              if (wgtres != null) {
                File file = wgtres.resolveFile(path);
                if (file.exists()) {
                  imgPath = file.getAbsolutePath();
                }
              } else {
                imgPath = path;
              }
            }
            if (!TextUtils.isEmpty(imgPath)) {
              hide = runShareImage(imgPath);
            }
          }
        }
      }
    }
    if (hide) {
      successCallback(callback, "", false);
    } else {
      errorCallback(callback, "", false);
    }
  }

  /**
   * Compares canonical paths, which resolve "." and ".." segments. A separator is added to the
   * base, so "/data/app2" is not accepted for base "/data/app". An IOException counts as outside.
   */
  private static boolean isWithinBase(String basePath, String path) {
    try {
      String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private boolean runShareText(String content) {
    boolean hide = false;
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain"); // 纯文本
    intent.putExtra(Intent.EXTRA_TEXT, content);
    try {
      // A failure to start the chooser is caught and leaves the result false.
      mWXSDKInstance.getContext().startActivity(Intent.createChooser(intent, "分享"));
      hide = true;
    } catch (Exception e) {
    }
    return hide;
  }

  private boolean runShareImage(String imagepath) {
    boolean hide = false;
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/jpeg");
    File file = new File(imagepath);
    // If the file is missing, no chooser opens and the call counts as failure.
    if (!file.exists()) {
      return hide;
    }
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagepath)));
    try {
      mWXSDKInstance.getContext().startActivity(Intent.createChooser(intent, "分享"));
      hide = true;
    } catch (Exception e) {
    }
    return hide;
  }

}
