/*
 * Keeps a per-activity registry of system-event listeners grouped by event type. The map is
 * created on first registration, and a type's list is dropped once it empties. Dispatch calls
 * every listener for a type, newest first, and reports whether any of them returned true.
 * onDestroy discards the whole registry.
 */
package io.dcloud.appstream;

import io.dcloud.common.DHInterface.ISysEventDispatch;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseSysEventDispatchActivity extends DCloudBaseActivity implements
		ISysEventDispatch {

	/**
	 * Maps each event type to its listeners in registration order; null until the first
	 * registration and again after onDestroy.
	 */
	private HashMap<ISysEventListener.SysEventType, ArrayList<ISysEventListener>> mSysEventListenerSet = null;

	@Override
	public void registerSysEventListener(ISysEventListener listener,
			ISysEventListener.SysEventType type) {
		if(mSysEventListenerSet == null){
			mSysEventListenerSet = new HashMap<ISysEventListener.SysEventType, ArrayList<ISysEventListener>>(1);
		}
		ArrayList<ISysEventListener> list = mSysEventListenerSet.get(type);
		if(list == null){
			list = new ArrayList<ISysEventListener>();
			mSysEventListenerSet.put(type, list);
		}
		// Duplicates are not checked, so registering the same listener twice makes it run twice
		// per event.
		list.add(listener);
	}

	@Override
	public void unRegisterSysEventListener(ISysEventListener listener,
			ISysEventListener.SysEventType type) {
		if(mSysEventListenerSet != null){
			ArrayList<ISysEventListener> list = mSysEventListenerSet.get(type);
			if(list != null){
				// ArrayList.remove drops only the first matching entry, so a listener registered
				// twice needs two unregister calls.
				list.remove(listener);
				if(list.isEmpty()){
					// Removing the empty list means dispatch for this type finds no list and
					// returns false.
					mSysEventListenerSet.remove(type);
				}
			}
		}
	}

	@Override
	public boolean callSysEventListener(ISysEventListener.SysEventType type, Object object) {
		boolean ret = false;
		if(mSysEventListenerSet != null){
			ArrayList<ISysEventListener> list = mSysEventListenerSet.get(type);
			if(list != null){
				//倒序执行 后注册的先执行
				for(int i = list.size() - 1;i >= 0;i--){
					// The non-short-circuit |= calls every listener even after one returns true.
					// For example, results false, true, false give true.
					ret |= list.get(i).onExecute(type, object);
				}
			}
		}
		return ret;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mSysEventListenerSet != null){
			mSysEventListenerSet.clear();
		}
		// A later registerSysEventListener call recreates the map, so registering after destroy
		// still works.
		mSysEventListenerSet = null;
	}
}
