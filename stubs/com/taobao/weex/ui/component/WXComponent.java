// Stand-in for the Weex engine (com.taobao.weex.ui.component.WXComponent): a tag's native side: its host view, its DOM node's
// layout and properties, its click listeners and events (fired through the instance), and its ":active" pseudo styles.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.ImmutableDomObject;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.flex.CSSNode;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WXComponent<T extends View> {
  public interface OnClickListener {
    void onHostViewClick();
  }

  public static class MeasureOutput {
    public float width;
    public float height;
  }

  private final WXSDKInstance mInstance;
  private final WXDomObject mDomObj;
  private final WXVContainer mParent;
  private T mHost;
  private List<OnClickListener> mClickListeners;

  public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
    mInstance = instance;
    mDomObj = dom;
    mParent = parent;
  }

  /**
   * Both extra arguments are dropped in this stub; the engine's constructor keeps the lazy flag.
   */
  public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
    this(instance, dom, parent);
  }

  protected abstract T initComponentHostView(Context context);

  protected void onHostViewInitialized(T host) {
  }

  public void createView() {
    mHost = initComponentHostView(getContext());
    onHostViewInitialized(mHost);
  }

  public T getHostView() {
    return mHost;
  }

  public ImmutableDomObject getDomObject() {
    return mDomObj;
  }

  public WXSDKInstance getInstance() {
    return mInstance;
  }

  public String getInstanceId() {
    return mInstance.getInstanceId();
  }

  public String getRef() {
    return mDomObj.getRef();
  }

  public Context getContext() {
    return mInstance.getUIContext();
  }

  public WXVContainer getParent() {
    return mParent;
  }

  public WXComponent findComponentById(String id) {
    return mInstance.findComponentById(id);
  }

  public void addClickListener(OnClickListener listener) {
    if (mClickListeners == null) {
      mClickListeners = new ArrayList<>();
      mHost.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          for (OnClickListener l : new ArrayList<>(mClickListeners)) {
            l.onHostViewClick();
          }
        }
      });
    }
    mClickListeners.add(listener);
  }

  public boolean isEventClick() {
    return mDomObj.getEvents().contains("click");
  }

  public void addEvent(String type) {
    // Only click gets a listener in this stub; the engine's addEvent also wires appear, disappear,
    // focus and blur.
    if ("click".equals(type)) {
      addClickListener(new OnClickListener() {
        @Override
        public void onHostViewClick() {
          fireEvent("click", new HashMap<String, Object>(), null);
        }
      });
    }
  }

  protected void fireEvent(String type, Map<String, Object> params, Map<String, Object> domChanges) {
    mInstance.fireEvent(getRef(), type, params, domChanges);
  }

  public void setBackgroundColor(String color) {
    int c = WXResourceUtils.getColor(color);
    if (c != Integer.MIN_VALUE) {
      mHost.setBackgroundColor(c);
    }
  }

  protected boolean setProperty(String key, Object param) {
    // Only backgroundColor is taken in this stub; the engine's setProperty also handles opacity,
    // borders, position, visibility and more, which here go to an annotated setter or are dropped.
    if ("backgroundColor".equals(key)) {
      setBackgroundColor(WXUtils.getString(param, null));
      return true;
    }
    return false;
  }

  /** Each entry goes to setProperty, else to the @WXComponentProp setter of that name. */
  public void updateProperties(Map<String, Object> props) {
    for (Map.Entry<String, Object> entry : new HashMap<>(props).entrySet()) {
      if (!setProperty(entry.getKey(), entry.getValue())) {
        invokeProp(entry.getKey(), entry.getValue());
      }
    }
  }

  private void invokeProp(String name, Object value) {
    for (Method m : getClass().getMethods()) {
      WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
      if (prop != null && prop.name().equals(name) && m.getParameterTypes().length == 1) {
        Class<?> type = m.getParameterTypes()[0];
        Object arg = type == int.class || type == Integer.class ? WXUtils.getInt(value)
            : type == boolean.class || type == Boolean.class ? WXUtils.getBoolean(value, false)
            : type == float.class || type == Float.class ? WXUtils.getFloat(value, 0f)
            : WXUtils.getString(value, null);
        try {
          m.invoke(this, arg);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
        return;
      }
    }
  }

  /** Pseudo style ":active" on or off: its values, or else the node's own styles, are applied again. */
  public void updateActivePseudo(boolean isActive) {
    Map<String, Object> active = mDomObj.getStyles().getPesudoStyles().get(":active");
    if (active == null) {
      return;
    }
    Map<String, Object> styles = new HashMap<>();
    for (String key : active.keySet()) {
      styles.put(key, isActive ? active.get(key) : mDomObj.getStyles().get(key));
    }
    updateProperties(styles);
  }

  /** Gives the host view the node's layout, relative to the parent component's node. */
  public void applyLayout() {
    float left = mDomObj.getLayoutX(), top = mDomObj.getLayoutY();
    for (CSSNode node = mDomObj.getParent(); node != null && (mParent == null || node != mParent.getDomObject()); node = node.getParent()) {
      left += node.getLayoutX();
      top += node.getLayoutY();
    }
    MeasureOutput size = measure((int) mDomObj.getLayoutWidth(), (int) mDomObj.getLayoutHeight());
    setHostLayoutParams(mHost, (int) size.width, (int) size.height, (int) left, 0, (int) top, 0);
  }

  protected MeasureOutput measure(int width, int height) {
    MeasureOutput out = new MeasureOutput();
    out.width = width;
    out.height = height;
    return out;
  }

  protected void setHostLayoutParams(T host, int width, int height, int left, int right, int top, int bottom) {
    ViewGroup.LayoutParams lp;
    if (mParent != null) {
      lp = mParent.getChildLayoutParams(this, host, width, height, left, top, right, bottom);
    } else {
      lp = host.getLayoutParams() != null ? host.getLayoutParams() : new ViewGroup.MarginLayoutParams(width, height);
      lp.width = width;
      lp.height = height;
    }
    host.setLayoutParams(lp);
  }

  public void notifyNativeSizeChanged(int width, int height) {
  }

  public void onActivityResume() {
  }

  public void onActivityPause() {
  }

  public void onActivityDestroy() {
  }
}
