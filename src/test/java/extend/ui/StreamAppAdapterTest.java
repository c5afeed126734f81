/*
 * Tests StreamAppAdapter, which lists apps under a header row and reports a tapped app through its
 * ItemClickListener. Each test builds the list from JSON beans through row() and clicks the first
 * app row. The click reaches onItemClick only after the app's placeholders are filled. An unset
 * home address first asks the user and hands a pending Runnable to onOpenAssistSetting. The
 * current-city placeholder is resolved from a location fix through the PlacedGeocoder shadow.
 */
package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import extend.bean.AIStreamAppBean;
import io.dcloud.common.util.AssistInputUtil;
import io.dcloud.streamapps.R;

/** The apps semantics found, listed under a header; a row opens its app once AddressHelper has filled the address and location placeholders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistSettingActivityTest.PlacedGeocoder.class)
public class StreamAppAdapterTest {
	/**
	 * Each entry is "appId name richUrl", so one toString comparison checks all three values and
	 * the number of opens.
	 */
	final List<String> opened = new ArrayList<>();
	/**
	 * Holds the pending open passed to onOpenAssistSetting, so a test can run it after saving the
	 * address.
	 */
	Runnable afterAssistSetting;
	Activity activity;
	StreamAppAdapter adapter;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = new StreamAppAdapter(activity);
		adapter.setItemClickListener(new StreamAppAdapter.ItemClickListener() {
			@Override
			public void onItemClick(String appId, String name, String richUrl, String arguments) {
				opened.add(appId + " " + name + " " + richUrl);
			}

			@Override
			public void onOpenAssistSetting(Runnable pending) {
				afterAssistSetting = pending;
			}
		});
	}

	/**
	 * Replaces the adapter's list with the given beans and returns the view at position 1, which
	 * is the first app, because position 0 is the header.
	 */
	View row(String... apps) throws Exception {
		ArrayList<AIStreamAppBean> list = new ArrayList<>();
		for (String app : apps) {
			list.add(AIStreamAppBean.fromJson(new JSONObject(app)));
		}
		adapter.setAppList(list);
		return adapter.getView(1, null, new ListView(activity));
	}

	@Test
	public void appsAreListedUnderAHeaderAndOpenWithTheirPage() throws Exception {
		View first = row("{\"appid\":\"H5A1B2C01\",\"name\":\"天气预报\",\"summary\":\"今天和未来七天的天气\",\"parameters\":{\"type\":\"richurl\",\"richurl\":\"http://weather.apps.example/\"}}",
				"{\"appid\":\"H5A1B2C05\",\"name\":\"数独\"}");
		// Two apps plus the header give a count of 3.
		assertEquals(3, adapter.getCount());
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals("今天和未来七天的天气", ((TextView) first.findViewById(R.id.description)).getText().toString());
		// The summary shown as the description came from the first bean, and the click opens that
		// app with its rich URL unchanged because it has no placeholders.
		first.performClick();
		assertEquals("[H5A1B2C01 天气预报 http://weather.apps.example/]", opened.toString());
	}

	@Test
	public void anUnsetHomeAddressLeadsToTheAssistProfileThenFillsIn() throws Exception {
		// The home-address placeholder has an empty default, so the click opens the ask dialog and
		// does not open the app.
		row("{\"appid\":\"H5A1B2C04\",\"name\":\"地铁线路\",\"parameters\":{\"type\":\"richurl\",\"richurl\":\"http://metro.apps.example/?from=__ADR.HOME__\",\"ENV\":{\"__ADR.HOME__\":{\"default\":\"\"}}}}").performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您未设置家的地址，请先设置地址信息", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs what the neutral button posted to the main looper, which starts the settings
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(AssistSettingActivity.class.getName(), profile.getComponent().getClassName());
		// The FOCUS extra carries the placeholder name, so the settings screen knows which field
		// to show.
		assertEquals("__ADR.HOME__", profile.getStringExtra(AssistSettingActivity.FOCUS));

		// Saving a home address and then running the pending open fills it into the URL in place
		// of the placeholder.
		AssistInputUtil.saveAll(activity, null, "北京市海淀区中关村大街1号", "");
		afterAssistSetting.run();
		assertEquals("[H5A1B2C04 地铁线路 http://metro.apps.example/?from=北京市海淀区中关村大街1号]", opened.toString());
	}

	@Test
	public void theCurrentCityComesFromALocationFix() throws Exception {
		// A granted permission, an enabled GPS provider and a last-known fix stamped with the
		// current time give the adapter a location to use.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// The expected city differs from the placeholder's default, so the result shows that the
		// geocoded fix was used and not the fallback.
		row("{\"appid\":\"H5A1B2C01\",\"name\":\"天气预报\",\"parameters\":{\"type\":\"richurl\",\"richurl\":\"http://weather.apps.example/?city=__ADR.CURCITY__\",\"ENV\":{\"__ADR.CURCITY__\":{\"default\":\"北京市\"}}}}").performClick();
		// The app opens only after the location lookup finishes, so the test polls until the
		// listener is called.
		waitFor(() -> !opened.isEmpty());
		assertEquals("[H5A1B2C01 天气预报 http://weather.apps.example/?city=深圳市]", opened.toString());
	}
}
