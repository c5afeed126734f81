/*
 * Exercises the assist profile screen against the real AssistInputUtil storage. Values saved
 * beforehand must appear in their fields, and edits must reach storage when the activity finishes.
 * Phone, e-mail and ID fields are checked with a toast when focus leaves them. The geocoder shadow
 * applies to the whole class, so a granted permission plus a last-known GPS fix turns into one
 * fixed address.
 */
package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.dcloud.common.util.AssistInputUtil;
import io.dcloud.streamapps.R;

/** The assist profile: the saved values shown, phone, e-mail and ID checked on leaving a field, an address from a location fix, all saved on finish. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssistSettingActivityTest.PlacedGeocoder.class)
public class AssistSettingActivityTest {
	/** The address the device's geocoder reports for any fix. */
	@Implements(Geocoder.class)
	public static class PlacedGeocoder {
		/**
		 * Reporting the geocoder as present lets code that checks isPresent go on to
		 * reverse-geocode.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("广东省");
			a.setLocality("深圳市");
			a.setSubLocality("南山区");
			a.setThoroughfare("科技园路");
			a.setSubThoroughfare("1号");
			return Collections.singletonList(a);
		}
	}

	final Context context = RuntimeEnvironment.getApplication();

	AssistSettingActivity open(String focus) {
		// The FOCUS extra names the field that should take focus. With null, no field is
		// requested.
		return Robolectric.buildActivity(AssistSettingActivity.class, new Intent().putExtra(AssistSettingActivity.FOCUS, focus)).setup().get();
	}

	static String text(AssistSettingActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void savedProfileIsShownAndEditsAreSavedOnFinish() {
		AssistInputUtil.saveName(context, true, "张三", "");
		AssistInputUtil.saveAll(context, null, "北京市海淀区中关村大街1号", "");
		AssistSettingActivity activity = open("__ADR.WORK__");
		assertNull(activity.getActionBar());
		assertEquals("张三", text(activity, R.id.nameA));
		assertEquals("北京市海淀区中关村大街1号", text(activity, R.id.homeAddress));
		assertTrue(activity.findViewById(R.id.workAddress).isFocused());

		((EditText) activity.findViewById(R.id.workAddress)).setText("上海市徐汇区漕溪北路2号");
		((EditText) activity.findViewById(R.id.phoneA)).setText("13800138000");
		((EditText) activity.findViewById(R.id.phoneB)).setText("2380013800");
		// Finishing writes the fields to storage. The name, left unedited, must still read back as
		// saved.
		activity.finish();
		assertEquals("上海市徐汇区漕溪北路2号", AssistInputUtil.getWorkAddress(context));
		assertEquals("13800138000", AssistInputUtil.getPhoneA(context));
		assertEquals("张三", AssistInputUtil.getName(context));
	}

	@Test
	public void badPhoneEmailAndIdAreToastedWhenTheFieldIsLeft() {
		AssistSettingActivity activity = open(null);
		// Each pair holds the typed text and the toast expected for it, where null means no toast.
		// The text is also passed as the assertion message, so a failure names its case.
		String[][] cases = {{"13800138000", null}, {"1380013800", "无效手机号"}, {"a@example.com", null}, {"a@example", "无效邮箱"},
				{"11010119900307451X", null}, {"110101199013074518", "无效身份证号"}};
		int[] fields = {R.id.phoneA, R.id.phoneA, R.id.emailA, R.id.emailA, R.id.id, R.id.id};
		for (int i = 0; i < cases.length; i++) {
			// Clears the previous case's toast, so a null expectation really means no toast was
			// shown.
			ShadowToast.reset();
			EditText field = activity.findViewById(fields[i]);
			field.setText(cases[i][0]);
			// Focus goes into the field and then onto the name field, so this field loses focus,
			// which is when the check runs.
			field.requestFocus();
			activity.findViewById(R.id.nameA).requestFocus();
			assertEquals(cases[i][0], cases[i][1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aPhoneCorrectedAfterItWasLeftInvalidIsSavedOnFinish() {
		// A value that was once left invalid must not stop the corrected value from being saved on
		// finish.
		AssistSettingActivity activity = open(null);
		EditText phone = activity.findViewById(R.id.phoneA);
		phone.setText("1380013800");
		phone.requestFocus();
		activity.findViewById(R.id.nameA).requestFocus();
		phone.setText("13800138000");
		activity.finish();
		assertEquals("13800138000", AssistInputUtil.getPhoneA(context));
	}

	@Test
	public void locationFixFillsTheHomeAddress() throws Exception {
		// The permission, the enabled provider and the last-known fix are all in place before the
		// activity is opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.54);
		fix.setLongitude(113.95);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AssistSettingActivity activity = open(null);

		activity.findViewById(R.id.homeAddressLocationLayout).performClick();
		// The address is filled asynchronously after the click, so the test polls until the field
		// is no longer empty.
		waitFor(() -> !text(activity, R.id.homeAddress).isEmpty());
		assertEquals("广东省深圳市南山区科技园路1号", text(activity, R.id.homeAddress));
		// Once the address is filled, the location control is no longer selected.
		assertFalse(activity.findViewById(R.id.homeAddressLocation).isSelected());
	}
}
