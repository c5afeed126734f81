// Stand-in for the Weex engine (com.taobao.weex.dom.WXDomManager): runs DOM updates on the main thread; what=2 is a style update
// with WXDomTask args [ref, styles].
package com.taobao.weex.dom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;

import java.util.Map;

public class WXDomManager {
  public static final int UPDATE_STYLE = 2;

  /**
   * Messages run on the main thread here rather than on Weex's DOM thread, and any message type
   * other than UPDATE_STYLE is ignored.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
      if (msg.what == UPDATE_STYLE && msg.obj instanceof WXDomTask) {
        WXDomTask task = (WXDomTask) msg.obj;
        WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(task.instanceId);
        if (instance != null && task.args != null && task.args.size() == 2) {
          instance.updateStyle((String) task.args.get(0), (Map<String, Object>) task.args.get(1));
        }
      }
    }
  };

  public void sendMessage(Message message) {
    mHandler.sendMessage(message);
  }
}
