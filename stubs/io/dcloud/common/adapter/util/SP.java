// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.SP): the runtime's preference bundles.
package io.dcloud.common.adapter.util;

public class SP {
	/** Empties the preference bundle of that name. */
	public static void clearBundle(String name) {
		PlatformUtil.getOrCreateBundle(name).edit().clear().commit();
	}
}
