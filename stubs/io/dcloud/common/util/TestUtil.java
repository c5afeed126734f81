// Stand-in for the maker's runtime library (io.dcloud.common.util.TestUtil): its statistics points; a plain stand-in that logs them.
package io.dcloud.common.util;

import android.content.Context;

import io.dcloud.common.adapter.util.Logger;

public class TestUtil {
	public static class PointTime {
		/** Records that push tid (ad adid) of app appId reached step; logged only. */
		public static void commitTid(Context context, String appId, String tid, String adid, int step) {
			Logger.d("PointTime", "commitTid appid=" + appId + " tid=" + tid + " adid=" + adid + " step=" + step);
		}
	}
}
