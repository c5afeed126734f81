/*
 * Describes a running quick app: its package name, display name, base path, file locator and user
 * agent string.
 */
package io.dcloud.qapp;

/**
 * 应用信息：包名、名称、文件根目录、文件定位器和 UserAgent
 */
public interface AppInterface {
    String getPackageName();

    String getAppName();

    String getBasePath();

    AppFileLocator getState();

    String getUserAgent();
}
