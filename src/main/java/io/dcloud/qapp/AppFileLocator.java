package io.dcloud.qapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import io.dcloud.qapp.cache.PathResolver;

import java.io.File;

/**
 * 应用文件定位：internal://cache、files、mass 为本应用私有目录，internal://resource 为应用包根目录
 */
public class AppFileLocator implements UriResolver {
    private Context context;
    private String rootPath;
    private String appId;
    private PathResolver pathResolver;

    public AppFileLocator(Context context, String rootPath, String appId) {
        // The application context is kept so the locator does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.rootPath = rootPath;
        this.appId = appId;
        // PathResolver receives this locator, so the directory getters below must work from
        // construction onward.
        this.pathResolver = new PathResolver(this);
    }

    /**
     * internal:// 路径转为本地文件
     */
    public File resolveFile(String internalUri) {
        return pathResolver.toFile(internalUri);
    }

    /**
     * 临时文件目录（拍照、录像、录音的输出），位于 internal://cache/temp/，不存在时创建
     */
    public File getTempDir() {
        // The folder is re-created on every call if it was deleted, since mkdirs does nothing when
        // it already exists.
        File dir = new File(getCacheDir(), "temp");
        dir.mkdirs();
        return dir;
    }

    /**
     * file:// 或 content:// uri 转为 internal:// 路径
     */
    public String getInternalUri(Uri uri) {
        return pathResolver.uriToInternalPath(uri);
    }

    public String getRootPath() {
        return rootPath;
    }

    @Override
    public File getCacheDir() {
        return new File(context.getCacheDir(), appId);
    }

    @Override
    public File getFilesDir() {
        return new File(context.getFilesDir(), appId);
    }

    @Override
    public File getMassDir() {
        // Uses the external files directory root, the place where the download directory below
        // lives.
        return new File(context.getExternalFilesDir(null), appId);
    }

    @Override
    public File getResourceDir() {
        return new File(rootPath);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    /**
     * 下载目录 internal://mass/download（DownloadManager 只写外部存储），不存在时创建
     */
    public File getDownloadDir() {
        File dir = new File(getMassDir(), "download");
        dir.mkdirs();
        return dir;
    }

    /**
     * 本地文件转为 internal:// 路径，应用目录以外的文件为 internal://tmp/ 路径
     */
    public String getUri(File file) {
        return pathResolver.toInternalPath(file);
    }

    /**
     * 本应用的键值存储
     */
    public SharedPreferences getSharedPreferences() {
        // The preferences file is named by appId, which keeps each app's key-value data separate.
        return context.getSharedPreferences(appId, Context.MODE_PRIVATE);
    }
}
