/*
 * Checks that application start, which Robolectric runs before each test, has already initialised
 * the image loader and the Weex JS framework. It also checks that the Weex registry maps the
 * "system.device" module and the "swiper" tag to the app's own classes.
 */
package io.dcloud.application;

import static org.junit.Assert.*;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.qapp.extend.component.WXSwiper;
import io.dcloud.qapp.extend.module.DeviceInfoModule;

/** The app's start brings up the image loader and the Weex engine with the quick apps' modules and tags, so quick-app pages can load. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
	@Test
	public void appStartInitialisesImageLoaderAndWeex() {
		// No setup runs in the test itself, so these flags can be true only if the application's
		// start set them.
		assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
		assertTrue(WXBridgeManager.getInstance().isJSFrameworkInit());
		// WeexRegistrar.registerAll: the system.* modules and the extra tags
		assertEquals(DeviceInfoModule.class, WXSDKEngine.getModuleClass("system.device"));
		// Registration replaces the default swiper component with WXSwiper.
		assertEquals(WXSwiper.class, WXSDKEngine.getComponentClass("swiper"));
	}
}
