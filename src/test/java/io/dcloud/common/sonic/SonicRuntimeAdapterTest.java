/*
 * Tests SonicRuntimeAdapter's cookie and cache handling. setCookies writes each cookie into the
 * WebView cookie store for a URL and reports whether anything was set. getCookie2 reads the joined
 * cookies back. getCacheFile returns a folder named "dcloud-sonic-master" and creates it.
 */
package io.dcloud.common.sonic;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SonicRuntimeAdapterTest {
	@Test
	public void keepsCookiesInTheWebViewStoreAndCachesInItsOwnFolder() {
		SonicRuntimeAdapter runtime = new SonicRuntimeAdapter(RuntimeEnvironment.getApplication());

		assertTrue(runtime.setCookies("http://stream.example/a", Arrays.asList("sid=42", "lang=zh")));
		String cookie = runtime.getCookie2("http://stream.example/a");
		// Both cookies come back in one string, and the message shows the actual value if the
		// check fails.
		assertTrue(cookie, cookie.contains("sid=42") && cookie.contains("lang=zh"));
		// An empty list or an empty URL sets nothing and returns false.
		assertFalse(runtime.setCookies("http://stream.example/a", Collections.<String>emptyList()));
		assertFalse(runtime.setCookies("", Arrays.asList("x=1")));

		File cache = runtime.getCacheFile();
		assertEquals("dcloud-sonic-master", cache.getName());
		// Asking for the cache folder also creates it.
		assertTrue(cache.isDirectory());
	}
}
