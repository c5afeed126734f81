/*
 * Registers this project's quick-app modules and components with the Weex engine, so that pages
 * can reach them by module name or tag. registerAll runs module registration first and component
 * registration second. Each group sits in its own try block, so a WXException in one group prints
 * a stack trace and skips the rest of that group only; the other group still runs. Tags that need
 * their own layout or attribute handling also get a DOM object class registered under the same tag
 * name, which pairs how the view is built with how it is measured.
 */
package io.dcloud.qapp.extend;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.taobao.weex.dom.WXCellDomObject;
import com.taobao.weex.ui.component.list.WXCell;

import io.dcloud.qapp.extend.component.WXLabel;
import io.dcloud.qapp.extend.component.WXProgress;
import io.dcloud.qapp.extend.component.WXStack;
import io.dcloud.qapp.extend.component.WXSwiper;
import io.dcloud.qapp.extend.component.WXSwitch;
import io.dcloud.qapp.extend.component.dom.DivDomObject;
import io.dcloud.qapp.extend.component.dom.AutoHeightRecyclerDomObject;
import io.dcloud.qapp.extend.component.dom.VirtualWrapperDomObject;
import io.dcloud.qapp.extend.component.refresh.WXMiRefresh;
import io.dcloud.qapp.extend.component.richText.WXMiRichText;
import io.dcloud.qapp.extend.component.tab.WXTabBar;
import io.dcloud.qapp.extend.component.tab.WXTabContent;
import io.dcloud.qapp.extend.component.tab.WXTabs;
import io.dcloud.qapp.extend.component.text.WXA;
import io.dcloud.qapp.extend.component.text.WXSpan;
import io.dcloud.qapp.extend.component.text.WXText;
import io.dcloud.qapp.extend.component.video.WXVideo;
import io.dcloud.qapp.extend.component.webview.WXWebView;
import io.dcloud.qapp.extend.module.BarcodeModule;
import io.dcloud.qapp.extend.module.BatteryModule;
import io.dcloud.qapp.extend.module.BrightnessModule;
import io.dcloud.qapp.extend.module.CalendarEvent;
import io.dcloud.qapp.extend.module.DeviceInfoModule;
import io.dcloud.qapp.extend.module.FetchModule;
import io.dcloud.qapp.extend.module.MediaModule;
import io.dcloud.qapp.extend.module.NetWorkModule;
import io.dcloud.qapp.extend.module.NotificationModule;
import io.dcloud.qapp.extend.module.PromptModule;
import io.dcloud.qapp.extend.module.RecordModule;
import io.dcloud.qapp.extend.module.ShareModule;
import io.dcloud.qapp.extend.module.ShortcutModule;
import io.dcloud.qapp.extend.module.VibratorModule;
import io.dcloud.qapp.extend.module.VolumeModule;
import io.dcloud.qapp.extend.module.channel.ChannelModule;
import io.dcloud.qapp.extend.module.geolocation.GeolocationModule;
import io.dcloud.qapp.extend.module.page.PageInfoModule;
import io.dcloud.qapp.extend.module.page.RouterModule;
import io.dcloud.qapp.extend.module.page.WebModule;
import io.dcloud.qapp.extend.module.request.RequestModule;
import io.dcloud.qapp.extend.module.senso.SensorModule;
import io.dcloud.qapp.extend.module.storage.data.StorageModule;
import io.dcloud.qapp.extend.module.storage.file.FileModule;

/**
 * WxSdk 组件，模块等注册入口
 *
 */
public class WeexRegistrar {

    /**
     * 注册所有
     */
    public  static void registerAll(){
        // Neither call depends on the other succeeding, because each one catches its own
        // WXException.
        registerModules();
        registerComponents();
    }


    /**
     * 注册 Weex 模块
     */
    public static  void  registerModules(){
        try {
            // Every module name uses the "system." prefix. Pages call a module by this exact
            // string, so renaming an entry breaks the pages that use it.
            WXSDKEngine.registerModule("system.router", RouterModule.class);
            WXSDKEngine.registerModule("system.page", PageInfoModule.class);
            WXSDKEngine.registerModule("system.share", ShareModule.class);
            WXSDKEngine.registerModule("system.prompt", PromptModule.class);
            WXSDKEngine.registerModule("system.webview", WebModule.class);
            WXSDKEngine.registerModule("system.notification", NotificationModule.class);
            WXSDKEngine.registerModule("system.vibrator", VibratorModule.class);
            WXSDKEngine.registerModule("system.channel", ChannelModule.class);
            WXSDKEngine.registerModule("system.fetch", FetchModule.class);
            WXSDKEngine.registerModule("system.request", RequestModule.class);
            WXSDKEngine.registerModule("system.storage", StorageModule.class);
            WXSDKEngine.registerModule("system.file", FileModule.class);
            WXSDKEngine.registerModule("system.barcode", BarcodeModule.class);
            WXSDKEngine.registerModule("system.sensor", SensorModule.class);
            WXSDKEngine.registerModule("system.geolocation", GeolocationModule.class);
            WXSDKEngine.registerModule("system.calendar", CalendarEvent.class);
            WXSDKEngine.registerModule("system.shortcut", ShortcutModule.class);
            WXSDKEngine.registerModule("system.network", NetWorkModule.class);
            WXSDKEngine.registerModule("system.device", DeviceInfoModule.class);
            WXSDKEngine.registerModule("system.brightness", BrightnessModule.class);
            WXSDKEngine.registerModule("system.battery", BatteryModule.class);
            WXSDKEngine.registerModule("system.record", RecordModule.class);
            WXSDKEngine.registerModule("system.volume", VolumeModule.class);
            WXSDKEngine.registerModule("system.media", MediaModule.class);
        } catch (WXException e) {
            // A failure only prints a stack trace. Every registration after the throwing call in
            // this block is skipped, and the caller of this method gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * 注册 组件
     */
    public static void registerComponents(){
        try {
            // Only a DOM object is registered for "div". No component class is set for that tag in
            // this method.
            WXSDKEngine.registerDomObject("div", DivDomObject.class);

            // Components and DOM objects are registered in pairs under the same tag string. The
            // DOM class for each tag is a nested type of its component class.
            WXSDKEngine.registerComponent("swiper", WXSwiper.class);
            WXSDKEngine.registerDomObject("swiper", WXSwiper.IndicatorDomObject.class);

            // "switch" registers only a component, so it keeps the engine's DOM object for that
            // tag.
            WXSDKEngine.registerComponent("switch", WXSwitch.class);

            WXSDKEngine.registerComponent("tabs", WXTabs.class);
            WXSDKEngine.registerDomObject("tabs", WXTabs.TabsDomObject.class);
            WXSDKEngine.registerComponent("tab-content", WXTabContent.class);
            WXSDKEngine.registerDomObject("tab-content", WXTabContent.ContentDomObject.class);
            WXSDKEngine.registerComponent("tab-bar", WXTabBar.class);
            WXSDKEngine.registerDomObject("tab-bar", WXTabBar.TabBarDomObject.class);

            WXSDKEngine.registerComponent("label", WXLabel.class);
            WXSDKEngine.registerDomObject("label", WXLabel.LabelDomObject.class);

            WXSDKEngine.registerComponent("refresh", WXMiRefresh.class);

            WXSDKEngine.registerComponent("richtext", WXMiRichText.class);

            // "list-item" reuses Weex's stock WXCell and WXCellDomObject and binds them to this
            // tag name.
            WXSDKEngine.registerComponent("list-item", WXCell.class);
            WXSDKEngine.registerDomObject("list-item",WXCellDomObject.class);

            // "list" gets only a DOM object here, and no component class is registered for it in
            // this method.
            WXSDKEngine.registerDomObject("list", AutoHeightRecyclerDomObject.class);

            // quick layout
            WXSDKEngine.registerComponent("stack", WXStack.class);
            // The stack container is laid out through VirtualWrapperDomObject while WXStack builds
            // its view.
            WXSDKEngine.registerDomObject("stack", VirtualWrapperDomObject.class);

            //video
            WXSDKEngine.registerComponent("video",WXVideo.class,false);
            // "web" registers only a component, with no DOM object paired to it.
            WXSDKEngine.registerComponent("web", WXWebView.class);

            // text
            WXSDKEngine.registerComponent("a", WXA.class);
            // "a", "span" and "text" each pair a component with its own nested DOM object, so all
            // three get text-style measurement.
            WXSDKEngine.registerDomObject("a", WXA.LinkDomObject.class);
            WXSDKEngine.registerComponent("span", WXSpan.class);
            WXSDKEngine.registerDomObject("span", WXSpan.SpanDomObject.class);
            WXSDKEngine.registerComponent("text", WXText.class);
            WXSDKEngine.registerDomObject("text", WXText.TextDomObject.class);

            WXSDKEngine.registerComponent("progress", WXProgress.class);
            // Progress uses ProgressDomObject to fill in default sizes before layout.
            WXSDKEngine.registerDomObject("progress", WXProgress.ProgressDomObject.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
