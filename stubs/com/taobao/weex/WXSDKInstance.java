// Stand-in for the Weex engine (com.taobao.weex.WXSDKInstance): one rendered page. render keeps the template and options, makes
// the root view (a RootSrollView) and tells the render listener; the page body comes from a DOM JSON through WXBridgeManager:
// DOM nodes are parsed and laid out, components built through their constructors node by node, their views made, laid out and
// bound to the node's styles and attributes (setProperty, else @WXComponentProp). Module objects are made per instance.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXScrollView;
import com.taobao.weex.utils.WXViewUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
  private static final AtomicInteger sIds = new AtomicInteger();
  private static final WXDomObject.Consumer LAYOUT_BEFORE = new WXDomObject.Consumer() {
    @Override
    public void accept(WXDomObject dom) {
      dom.layoutBefore();
    }
  };
  private static final WXDomObject.Consumer LAYOUT_AFTER = new WXDomObject.Consumer() {
    @Override
    public void accept(WXDomObject dom) {
      dom.layoutAfter();
    }
  };

  private final Context mContext;
  private final String mInstanceId = String.valueOf(sIds.incrementAndGet());
  private final Map<String, Object> mExtendData = new HashMap<>();
  private final Map<String, WXModule> mModules = new HashMap<>();
  private final Map<String, WXComponent> mComponents = new HashMap<>();
  private final List<WXScrollView.WXScrollViewListener> mScrollListeners = new ArrayList<>();
  private int mViewPortWidth = 750;
  private RenderContainer mRenderContainer;
  private RootSrollView mRootView;
  private IWXRenderListener mRenderListener;
  private WXDomObject mRootDom;
  private boolean mDestroyed;
  private String mTemplate;
  private Map<String, Object> mOptions;
  private String mInitData;

  public WXSDKInstance(Context context) {
    mContext = context;
    WXSDKManager.getInstance().addInstance(this);
  }

  public Context getContext() {
    return mContext;
  }

  public Context getUIContext() {
    return mContext;
  }

  public String getInstanceId() {
    return mInstanceId;
  }

  public Object getExtendData(String key) {
    return mExtendData.get(key);
  }

  public void setExtendData(String key, Object value) {
    mExtendData.put(key, value);
  }

  public int getInstanceViewPortWidth() {
    return mViewPortWidth;
  }

  public void setInstanceViewPortWidth(int width) {
    mViewPortWidth = width;
  }

  public void setRenderContainer(RenderContainer container) {
    mRenderContainer = container;
  }

  public void registerRenderListener(IWXRenderListener listener) {
    mRenderListener = listener;
  }

  /**
   * This stub ignores the flag, whereas Weex's instance keeps it.
   */
  public void setTrackComponent(boolean track) {
  }

  public List<WXScrollView.WXScrollViewListener> getWXScrollViewListeners() {
    return mScrollListeners;
  }

  public void removeWXScrollViewListener(Object listener) {
    mScrollListeners.remove(listener);
  }

  public String getTemplate() {
    return mTemplate;
  }

  public String getInitData() {
    return mInitData;
  }

  /** The view the page shows in: the render container if one was set, else the root scroller. */
  public View getContainerView() {
    return mRenderContainer != null ? mRenderContainer : mRootView;
  }

  public void render(String pageName, String template, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
    mTemplate = template;
    mOptions = options;
    mInitData = jsonInitData;
    mRootView = new RootSrollView(mContext);
    mRootView.setSDKInstance(this);
    if (mRenderContainer != null) {
      mRenderContainer.addView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    if (mRenderListener != null) {
      mRenderListener.onViewCreated(this, getContainerView());
      // Weex reports render success only after the script has built and laid out the page. This
      // stub reports it here at once, so the sizes are those of a container that has no page body
      // yet.
      mRenderListener.onRenderSuccess(this, getContainerView().getWidth(), getContainerView().getHeight());
    }
  }

  public WXComponent createBody(JSONObject body) {
    if (mRootView == null) {
      throw new IllegalStateException("render first");
    }
    mRootDom = WXDomObject.parse(body, this, null);
    layout();
    WXComponent root = add(mRootDom, null);
    if (root != null) {
      mRootView.addView(root.getHostView());
    }
    return root;
  }

  private void layout() {
    mRootDom.traverseTree(LAYOUT_BEFORE);
    int width = mRootView.getWidth() > 0 ? mRootView.getWidth() : WXViewUtils.getScreenWidth();
    mRootDom.calculateLayout(width, Float.NaN);
    mRootDom.traverseTree(LAYOUT_AFTER);
  }

  /** Adds the component of {@code dom} to {@code parent} node by node, as the script's addElement calls would. */
  private WXComponent add(WXDomObject dom, WXVContainer parent) {
    Class<? extends WXComponent> clazz = WXSDKEngine.getComponentClass(dom.getType());
    if (clazz == null) {
      return null;
    }
    WXComponent component = construct(clazz, dom, parent);
    int index = 0;
    if (parent != null) {
      parent.addChild(component);
      index = parent.indexOf(component);
      if (index < 0) {
        return null;
      }
    }
    mComponents.put(dom.getRef(), component);
    component.createView();
    if (parent != null) {
      parent.addSubView(component.getHostView(), index);
    }
    component.applyLayout();
    for (String type : component.getDomObject().getEvents()) {
      component.addEvent(type);
    }
    component.updateProperties(component.getDomObject().getStyles());
    component.updateProperties(component.getDomObject().getAttrs());
    for (int i = 0; component instanceof WXVContainer && i < dom.childCount(); i++) {
      add(dom.getChild(i), (WXVContainer) component);
    }
    return component;
  }

  private WXComponent construct(Class<? extends WXComponent> clazz, WXDomObject dom, WXVContainer parent) {
    try {
      try {
        Constructor<? extends WXComponent> c = clazz.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class);
        return c.newInstance(this, dom, parent);
      } catch (NoSuchMethodException e) {
        Constructor<? extends WXComponent> c = clazz.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class, String.class, boolean.class);
        return c.newInstance(this, dom, parent, mInstanceId, false);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
    }
  }

  /** A style change of node {@code ref}: the node is updated, the page laid out again and the component given the new styles. */
  public void updateStyle(String ref, Map<String, Object> styles) {
    WXComponent component = mComponents.get(ref);
    if (component == null || mDestroyed) {
      return;
    }
    ((WXDomObject) component.getDomObject()).updateStyle(styles);
    layout();
    for (WXComponent c : mComponents.values()) {
      c.applyLayout();
    }
    component.updateProperties(styles);
  }

  public WXComponent getComponent(String ref) {
    return mComponents.get(ref);
  }

  public WXComponent findComponentById(String id) {
    for (WXComponent component : mComponents.values()) {
      if (id.equals(component.getDomObject().getId())) {
        return component;
      }
    }
    return null;
  }

  public WXModule getModule(String name) {
    WXModule module = mModules.get(name);
    if (module == null) {
      Class<? extends WXModule> clazz = WXSDKEngine.getModuleClass(name);
      if (clazz == null) {
        throw new IllegalArgumentException("no module " + name);
      }
      try {
        module = clazz.newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
      }
      module.mWXSDKInstance = this;
      mModules.put(name, module);
    }
    return module;
  }

  public void fireEvent(String ref, String type, Map<String, Object> data) {
    fireEvent(ref, type, data, null);
  }

  @SuppressWarnings("unchecked")
  public void fireEvent(String ref, String type, Map<String, Object> data, Map<String, Object> domChanges) {
    WXComponent component = mComponents.get(ref);
    if (component != null && domChanges != null && domChanges.get("attrs") instanceof Map) {
      ((WXDomObject) component.getDomObject()).updateAttr((Map<String, Object>) domChanges.get("attrs"));
    }
    WXBridgeManager.getInstance().fireEventOnNode(mInstanceId, ref, type, data);
  }

  public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    WXBridgeManager.getInstance().fireEventOnNode(mInstanceId, null, eventName, params);
  }

  /** The back key: the script would handle it; there is none, so it is not handled. */
  public boolean onActivityBack() {
    return false;
  }

  public void onActivityResume() {
    // In this stub only components hear of a resume, and of a pause below, whereas Weex's instance
    // also tells its modules.
    for (WXComponent component : mComponents.values()) {
      component.onActivityResume();
    }
  }

  public void onActivityPause() {
    for (WXComponent component : mComponents.values()) {
      component.onActivityPause();
    }
  }

  /**
   * This stub tells no component or module of a stop, unlike Weex's instance, which passes it on
   * to both.
   */
  public void onActivityStop() {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (WXModule module : new ArrayList<>(mModules.values())) {
      module.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (WXModule module : new ArrayList<>(mModules.values())) {
      module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  public boolean isDestroy() {
    return mDestroyed;
  }

  public void destroy() {
    if (mDestroyed) {
      return;
    }
    mDestroyed = true;
    for (WXModule module : mModules.values()) {
      module.onActivityDestroy();
    }
    for (WXComponent component : mComponents.values()) {
      component.onActivityDestroy();
    }
    if (mRootDom != null) {
      mRootDom.destroy();
    }
    mModules.clear();
    mComponents.clear();
    WXSDKManager.getInstance().removeInstance(this);
  }
}
