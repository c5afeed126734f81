// Stand-in for the Weex engine (com.taobao.weex.common.WXModule): base of the script modules; the bridge binds each to its instance.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
  public WXSDKInstance mWXSDKInstance;

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  public void onActivityDestroy() {
  }
}
