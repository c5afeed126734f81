// Stand-in for the Weex engine (com.taobao.weex.utils.WXUtils): reads attribute and style values ("132px" is 132).
package com.taobao.weex.utils;

public class WXUtils {
  public static boolean getBoolean(Object value, Boolean defaultValue) {
    if (value instanceof Boolean) return (Boolean) value;
    if ("true".equals(value) || "false".equals(value)) return Boolean.parseBoolean((String) value);
    return defaultValue;
  }

  public static String getString(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }

  public static Integer getInteger(Object value, Integer defaultValue) {
    Float number = getFloat(value, null);
    return number == null ? defaultValue : Integer.valueOf(number.intValue());
  }

  public static int getInt(Object value) {
    return getInteger(value, 0);
  }

  public static Float getFloat(Object value, Float defaultValue) {
    if (value instanceof Number) return ((Number) value).floatValue();
    if (value == null) return defaultValue;
    String text = value.toString().trim();
    // Only "px" is stripped here, so a "wx" value fails to parse and gives the default, while
    // Weex's WXUtils converts it.
    if (text.endsWith("px")) text = text.substring(0, text.length() - 2);
    try {
      return Float.parseFloat(text);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
