// Stand-in for the Weex engine (com.taobao.weex.utils.WXResourceUtils): CSS colours ("#rgb", "#rrggbb", names) as ints;
// Integer.MIN_VALUE for what isn't one.
package com.taobao.weex.utils;

import android.graphics.Color;

public class WXResourceUtils {
  /**
   * In this stub rgb() and rgba() values give Integer.MIN_VALUE, while Weex's getColor parses
   * them.
   */
  public static int getColor(String color) {
    if (color == null) return Integer.MIN_VALUE;
    color = color.trim();
    if (color.length() == 4 && color.startsWith("#")) {
      color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
    }
    try {
      return Color.parseColor(color);
    } catch (IllegalArgumentException e) {
      return Integer.MIN_VALUE;
    }
  }
}
