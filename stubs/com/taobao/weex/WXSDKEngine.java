// Stand-in for the Weex engine (com.taobao.weex.WXSDKEngine): no JS engine; keeps the registries of modules, components and DOM
// classes by name, and initialize marks the (absent) JS framework ready and keeps the image adapter.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.dom.WXCellDomObject;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXImgDomObject;
import com.taobao.weex.dom.WXRecyclerDomObject;
import com.taobao.weex.dom.WXTextDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXImage;
import com.taobao.weex.ui.component.WXIndicator;
import com.taobao.weex.ui.component.WXInput;
import com.taobao.weex.ui.component.WXText;
import com.taobao.weex.ui.component.list.WXCell;
import com.taobao.weex.ui.component.list.WXListComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
  private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
  private static final Map<String, Class<? extends WXComponent>> sComponents = new HashMap<>();
  private static final Map<String, Class<? extends WXDomObject>> sDomObjects = new HashMap<>();

  public static void initialize(Application application, InitConfig config) {
    WXEnvironment.sApplication = application;
    WXSDKManager.getInstance().setIWXImgLoaderAdapter(config.getImgAdapter());
    try {
      // Weex's initialize also starts a JS engine and registers many more built-in components,
      // such as scroller, slider and web. This stub registers only these tags, so WXSDKInstance
      // builds no component for any other tag.
      registerComponent("div", WXDiv.class);
      registerComponent("text", WXText.class);
      registerDomObject("text", WXTextDomObject.class);
      registerComponent("image", WXImage.class);
      registerDomObject("image", WXImgDomObject.class);
      registerComponent("input", WXInput.class);
      registerComponent("indicator", WXIndicator.class);
      registerComponent("list", WXListComponent.class);
      registerDomObject("list", WXRecyclerDomObject.class);
      registerComponent("list-item", WXCell.class);
      registerDomObject("list-item", WXCellDomObject.class);
    } catch (WXException e) {
      throw new IllegalStateException(e);
    }
    IWXStatisticsListener listener = WXSDKManager.getInstance().getWXStatisticsListener();
    if (listener != null) {
      listener.onSDKEngineInitialize();
    }
    WXBridgeManager.getInstance().initFramework();
  }

  /** Starts the JS framework again. */
  public static void reload() {
    WXBridgeManager.getInstance().initFramework();
  }

  public static void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
    check(name, moduleClass);
    sModules.put(name, moduleClass);
  }

  public static void registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
    registerComponent(type, clazz, false);
  }

  /** Every component is added node by node ({@code appendTree} would send a tag's subtree at once). */
  public static void registerComponent(String type, Class<? extends WXComponent> clazz, boolean appendTree) throws WXException {
    check(type, clazz);
    sComponents.put(type, clazz);
  }

  public static void registerDomObject(String type, Class<? extends WXDomObject> clazz) throws WXException {
    check(type, clazz);
    sDomObjects.put(type, clazz);
  }

  private static void check(String name, Class<?> clazz) throws WXException {
    if (name == null || name.isEmpty() || clazz == null) {
      throw new WXException("invalid registration: " + name + " -> " + clazz);
    }
  }

  public static Class<? extends WXModule> getModuleClass(String name) {
    return sModules.get(name);
  }

  public static Class<? extends WXComponent> getComponentClass(String type) {
    return sComponents.get(type);
  }

  public static Class<? extends WXDomObject> getDomObjectClass(String type) {
    Class<? extends WXDomObject> clazz = sDomObjects.get(type);
    return clazz == null ? WXDomObject.class : clazz;
  }
}
