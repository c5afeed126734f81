// Stand-in for the Weex engine (com.taobao.weex.WXSDKManager): the live instances, the image adapter, the DOM manager and the
// statistics listener.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.dom.WXDomManager;

import java.util.HashMap;
import java.util.Map;

public class WXSDKManager {
  private static final WXSDKManager sManager = new WXSDKManager();
  /**
   * Instances sit in a plain HashMap read and written without locking; Weex looks them up through
   * its render manager instead.
   */
  private final Map<String, WXSDKInstance> mInstances = new HashMap<>();
  private final WXDomManager mDomManager = new WXDomManager();
  private IWXImgLoaderAdapter mImgLoaderAdapter;
  private IWXStatisticsListener mStatisticsListener;

  public static WXSDKManager getInstance() {
    return sManager;
  }

  public WXDomManager getWXDomManager() {
    return mDomManager;
  }

  public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
    return mImgLoaderAdapter;
  }

  void setIWXImgLoaderAdapter(IWXImgLoaderAdapter adapter) {
    mImgLoaderAdapter = adapter;
  }

  public void registerStatisticsListener(IWXStatisticsListener listener) {
    mStatisticsListener = listener;
  }

  public IWXStatisticsListener getWXStatisticsListener() {
    return mStatisticsListener;
  }

  public WXSDKInstance getSDKInstance(String instanceId) {
    return mInstances.get(instanceId);
  }

  void addInstance(WXSDKInstance instance) {
    mInstances.put(instance.getInstanceId(), instance);
  }

  void removeInstance(WXSDKInstance instance) {
    mInstances.remove(instance.getInstanceId());
  }
}
