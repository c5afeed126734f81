// Stand-in for the maker's runtime library (io.dcloud.common.util.AssistInputUtil): the user's auto-fill profile, kept in SharedPreferences.
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.Map;

/**
 * Each group (name, phone, email, company, tax, id) has the values set on the settings screen, used once the user has
 * edited that group there (useAssistSetting*), and the values recorded from filled-in web forms (getRecordView*),
 * kept as a JSON array under "record_<group>".
 */
public class AssistInputUtil {
	private static final String PREFS = "assist_input";

	private static SharedPreferences prefs(Context context) {
		return (context == null ? ReflectUtils.getApplicationContext() : context.getApplicationContext()).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	private static boolean use(String group) {
		return prefs(null).getBoolean("use_" + group, false);
	}

	private static String[] records(String group) {
		String json = prefs(null).getString("record_" + group, null);
		if (json == null) return null;
		try {
			JSONArray a = new JSONArray(json);
			String[] values = new String[a.length()];
			for (int i = 0; i < values.length; i++) values[i] = a.optString(i);
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	/** Saves the group's values and marks it as set on the settings screen, when the user edited it. */
	private static void save(Context context, boolean edited, String group, String... keysAndValues) {
		if (!edited) return;
		SharedPreferences.Editor e = prefs(context).edit().putBoolean("use_" + group, true);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) e.putString(keysAndValues[i], keysAndValues[i + 1]);
		e.commit();
	}

	public static boolean useAssistSettingName() { return use("name"); }
	public static boolean useAssistSettingPhone() { return use("phone"); }
	public static boolean useAssistSettingEmail() { return use("email"); }
	public static boolean useAssistSettingCompany() { return use("company"); }
	public static boolean useAssistSettingTax() { return use("tax"); }
	public static boolean useAssistSettingId() { return use("id"); }

	public static String[] getRecordViewNames() { return records("name"); }
	public static String[] getRecordViewPhones() { return records("phone"); }
	public static String[] getRecordViewEmails() { return records("email"); }
	public static String[] getRecordViewCompany() { return records("company"); }
	public static String[] getRecordViewTax() { return records("tax"); }
	public static String[] getRecordViewId() { return records("id"); }

	public static String getName(Context context) { return get(context, "name"); }
	public static String getNameB(Context context) { return get(context, "nameB"); }
	public static String getPhoneA(Context context) { return get(context, "phoneA"); }
	public static String getPhoneB(Context context) { return get(context, "phoneB"); }
	public static String getEmailA(Context context) { return get(context, "emailA"); }
	public static String getEmailB(Context context) { return get(context, "emailB"); }
	public static String getWorkName(Context context) { return get(context, "workName"); }
	public static String getDutyParagraph(Context context) { return get(context, "dutyParagraph"); }
	public static String getId(Context context) { return get(context, "id"); }
	public static String getHomeAddress(Context context) { return get(context, "homeAddress"); }
	public static String getWorkAddress(Context context) { return get(context, "workAddress"); }

	/** Saves the two addresses and, when given, the other profile values by key. */
	public static void saveAll(Context context, Map<String, String> values, String homeAddress, String workAddress) {
		SharedPreferences.Editor e = prefs(context).edit().putString("homeAddress", homeAddress).putString("workAddress", workAddress);
		if (values != null) {
			for (Map.Entry<String, String> v : values.entrySet()) e.putString(v.getKey(), v.getValue());
		}
		e.commit();
	}

	public static void saveName(Context context, boolean edited, String name, String nameB) {
		save(context, edited, "name", "name", name, "nameB", nameB);
	}

	public static void savePhone(Context context, boolean edited, String phoneA, String phoneB) {
		save(context, edited, "phone", "phoneA", phoneA, "phoneB", phoneB);
	}

	public static void saveEmail(Context context, boolean edited, String emailA, String emailB) {
		save(context, edited, "email", "emailA", emailA, "emailB", emailB);
	}

	public static void saveCompany(Context context, boolean edited, String workName) {
		save(context, edited, "company", "workName", workName);
	}

	public static void saveTax(Context context, boolean edited, String dutyParagraph) {
		save(context, edited, "tax", "dutyParagraph", dutyParagraph);
	}

	public static void saveId(Context context, boolean edited, String id) {
		save(context, edited, "id", "id", id);
	}

	/** The address last located for the user. */
	public static void saveCurrentAddress(Context context, String address) {
		prefs(context).edit().putString("currentAddress", address).commit();
	}
}
