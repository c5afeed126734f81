package io.dcloud.appstream;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App ids read from links and scans. */
@RunWith(RobolectricTestRunner.class)
public class StreamAppUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void readsTheAppIdOfAStreamappLinkOrAScannedUrl() {
		assertEquals("H5A1B2C01", StreamAppUtils.getAppId(new Intent().setData(Uri.parse("streamapp://H5A1B2C01?__am=t"))));
		assertEquals("H5A1B2C02", StreamAppUtils.parseAppId(new Intent().putExtra("url", "http://apps.example/s/H5A1B2C02?__streamapp")));
		assertNull(StreamAppUtils.parseAppId(new Intent().putExtra("url", "http://apps.example/?__streamapp")));
		assertEquals("" + app.getResources().getDisplayMetrics().widthPixels, StreamAppUtils.getIconUrlParam(app));
	}
}
