// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.ISysEventListener): hears the host activity's system events.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
	enum SysEventType {
		onActivityResult
	}

	boolean onExecute(SysEventType pEventType, Object pArgs);
}
