package io.dcloud.application;

import static org.junit.Assert.*;

import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start brings up the image loader and the Weex engine, so quick-app pages can load. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
	@Test
	public void appStartInitialisesImageLoaderAndWeex() {
		assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
		assertTrue(WXBridgeManager.getInstance().isJSFrameworkInit());
	}
}
