// Stand-in for the speech recogniser SDK's parameter source (extend.voice.params.ApiParams): the recognition parameters read from preferences.
package extend.voice.params;

import android.content.SharedPreferences;

import java.util.Map;

public interface ApiParams {
	Map<String, Object> fetchParams(SharedPreferences prefs);
}
