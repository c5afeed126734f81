// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.ICallBack): a callback taking a code and a value.
package io.dcloud.common.DHInterface;

public interface ICallBack {
	Object onCallBack(int pType, Object pArgs);
}
