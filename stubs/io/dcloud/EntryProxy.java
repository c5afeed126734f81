// Stand-in for the maker's web-app runtime (io.dcloud.EntryProxy): its entry on an activity, holding the core that events go to.
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.feature.internal.sdk.SDK;

public class EntryProxy {
	/** WindowMgr event: close the window of the app given as argument. */
	private static final int CLOSE_WINDOW = 20;
	private static EntryProxy sInstance;
	private Activity mActivity;

	private final ICore mCoreHandler = new ICore() {
		@Override
		public Object dispatchEvent(IMgr.MgrType mgrType, int event, Object args) {
			// The stand-in runs one app per activity: closing its window ends the activity.
			if (mgrType == IMgr.MgrType.WindowMgr && event == CLOSE_WINDOW && mActivity != null) {
				mActivity.finish();
			}
			return null;
		}
	};

	public static EntryProxy init(Activity activity) {
		if (sInstance == null) {
			sInstance = new EntryProxy();
		}
		sInstance.mActivity = activity;
		return sInstance;
	}

	public static EntryProxy getInstnace() {
		return sInstance;
	}

	public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object splashView) {
		mActivity = activity;
	}

	public ICore getCoreHandler() {
		return mCoreHandler;
	}

	/** Ends the runtime when the activity it runs on goes away. */
	public void destroy(Activity activity) {
		if (mActivity == activity) {
			mActivity = null;
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
