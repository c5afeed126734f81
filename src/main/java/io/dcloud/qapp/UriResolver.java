package io.dcloud.qapp;

import java.io.File;

/**
 * internal:// 路径对应的应用目录
 */
public interface UriResolver {
    File getCacheDir();

    File getFilesDir();

    File getMassDir();

    File getResourceDir();

    String getAppId();
}
