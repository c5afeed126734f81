// Stand-in for the Weex engine (com.taobao.weex.dom.WXStyle): a node's styles; "key:pseudo" entries (e.g. "color:active") are kept
// apart by pseudo class (":active").
package com.taobao.weex.dom;

import java.util.HashMap;
import java.util.Map;

public class WXStyle extends HashMap<String, Object> {
  private HashMap<String, Map<String, Object>> mPesudoStyles = new HashMap<>();

  public Map<String, Map<String, Object>> getPesudoStyles() {
    return mPesudoStyles;
  }

  void putAll(Map<String, Object> styles, boolean byPesud) {
    for (Map.Entry<String, Object> entry : styles.entrySet()) {
      String key = entry.getKey();
      int colon = key.indexOf(':');
      if (colon > 0) {
        String pseudo = key.substring(colon);
        if (!mPesudoStyles.containsKey(pseudo)) {
          mPesudoStyles.put(pseudo, new HashMap<String, Object>());
        }
        mPesudoStyles.get(pseudo).put(key.substring(0, colon), entry.getValue());
      } else if (!byPesud) {
        put(key, entry.getValue());
      }
    }
  }

  @Override
  public WXStyle clone() {
    WXStyle style = (WXStyle) super.clone();
    style.mPesudoStyles = new HashMap<>(mPesudoStyles);
    return style;
  }
}
