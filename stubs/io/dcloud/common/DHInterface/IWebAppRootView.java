// Stand-in for the maker's runtime library (io.dcloud.common.DHInterface.IWebAppRootView): the root view of a running web app.
package io.dcloud.common.DHInterface;

public interface IWebAppRootView {
}
