package io.dcloud.qapp;

/**
 * 承载快应用页面的宿主（QuickAppBaseActivity）
 */
public interface PageLifecycleListener {
}
