// Stand-in for the speech recogniser SDK's default parameters (extend.voice.params.impl.DefaultApiParams): the preferences' values as they are.
package extend.voice.params.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import extend.voice.params.ApiParams;

public class DefaultApiParams implements ApiParams {
	public DefaultApiParams(Context context) {
	}

	public Map<String, Object> fetchParams(SharedPreferences prefs) {
		return new HashMap<String, Object>(prefs.getAll());
	}
}
