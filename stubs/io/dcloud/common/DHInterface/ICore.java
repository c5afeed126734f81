// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.ICore): the runtime core that events are dispatched to.
package io.dcloud.common.DHInterface;

public interface ICore {
	Object dispatchEvent(IMgr.MgrType mgrType, int event, Object args);
}
