// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IMgr): the runtime's managers, named by type.
package io.dcloud.common.DHInterface;

public interface IMgr {
	enum MgrType {
		WindowMgr
	}
}
