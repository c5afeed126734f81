// Stand-in for the Weex engine (com.taobao.weex.IWXStatisticsListener): told of the engine's start-up steps.
package com.taobao.weex;

public interface IWXStatisticsListener {
  void onSDKEngineInitialize();

  void onJsFrameworkStart();

  void onJsFrameworkReady();

  void onFirstView();

  void onFirstScreen();

  void onHttpStart();

  void onHeadersReceived();

  void onHttpFinish();

  void onException(String instanceId, String errCode, String msg);
}
