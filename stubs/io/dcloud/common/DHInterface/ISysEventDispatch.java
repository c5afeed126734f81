// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.ISysEventDispatch): an activity that hands its system events to listeners.
package io.dcloud.common.DHInterface;

public interface ISysEventDispatch {
	void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

	void unRegisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

	boolean callSysEventListener(ISysEventListener.SysEventType type, Object args);
}
