// Stand-in for the maker's runtime library (io.dcloud.common.adapter.io.DHFile): tells whether the test-mode marker file is on external storage.
package io.dcloud.common.adapter.io;

import android.os.Environment;

import java.io.File;

public class DHFile {
	/** True when the test-mode marker file "__am" is in the external storage root. */
	public static boolean hasFile() {
		return new File(Environment.getExternalStorageDirectory(), "__am").exists();
	}
}
