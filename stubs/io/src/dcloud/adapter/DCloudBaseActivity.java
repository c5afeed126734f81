// Stand-in for the maker's runtime library (io.src.dcloud.adapter.DCloudBaseActivity): the base Activity of the app's screens.
package io.src.dcloud.adapter;

import android.app.Activity;

public class DCloudBaseActivity extends Activity {
	/** This activity, as Context and Activity. */
	public Activity that = this;
}
