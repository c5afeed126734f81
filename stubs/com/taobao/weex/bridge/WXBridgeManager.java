// Stand-in for the Weex engine (com.taobao.weex.bridge.WXBridgeManager): there is no JS engine, so this is the one door through
// which the host plays the page script: it calls a registered module's @JSMethod by module and method name with JSON arguments
// (and JSCallbacks), builds an instance's page from a DOM JSON, and hands the page's events to the script's event callback.
package com.taobao.weex.bridge;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.IWXStatisticsListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.component.WXComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

public class WXBridgeManager {
  private static final WXBridgeManager sManager = new WXBridgeManager();
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private boolean mInit;
  private JSCallback mEventCallback;

  public static WXBridgeManager getInstance() {
    return sManager;
  }

  public boolean isJSFrameworkInit() {
    return mInit;
  }

  /**
   * This only flags the framework ready and tells the listener, whereas Weex's initFramework takes
   * the framework script and runs it on its JS thread.
   */
  public void initFramework() {
    IWXStatisticsListener listener = WXSDKManager.getInstance().getWXStatisticsListener();
    if (listener != null) {
      listener.onJsFrameworkStart();
    }
    mInit = true;
    if (listener != null) {
      listener.onJsFrameworkReady();
    }
  }

  /** Builds the page of instance {@code instanceId} from {@code body} and returns its root component (null for an unregistered tag). */
  public WXComponent callCreateBody(String instanceId, JSONObject body) {
    return instance(instanceId).createBody(body);
  }

  /**
   * Calls {@code method} of module {@code module} on the instance's module object. Arguments are JSON values (or JSCallbacks) in
   * the method's order; uiThread methods called off the main thread run there later and return null.
   */
  public Object callModuleMethod(String instanceId, String module, String method, JSONArray args) {
    return call(instance(instanceId).getModule(module), method, args);
  }

  /** Calls {@code method}, a @JSMethod of the component of node {@code ref}, like a module method. */
  public Object callComponentMethod(String instanceId, String ref, String method, JSONArray args) {
    WXComponent component = instance(instanceId).getComponent(ref);
    if (component == null) {
      throw new IllegalArgumentException("no component " + ref);
    }
    return call(component, method, args);
  }

  private Object call(final Object target, String method, JSONArray args) {
    final Method m = findMethod(target.getClass(), method, args.size());
    Type[] types = m.getGenericParameterTypes();
    final Object[] params = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      Object value = i < args.size() ? args.get(i) : null;
      if (types[i] == String.class) {
        params[i] = value == null || value instanceof String ? value : JSON.toJSONString(value);
      } else if (types[i] == JSCallback.class) {
        params[i] = value;
      } else {
        params[i] = TypeUtils.cast(value, types[i], ParserConfig.getGlobalInstance());
      }
    }
    if (m.getAnnotation(JSMethod.class).uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
      mMainHandler.post(new Runnable() {
        @Override
        public void run() {
          invoke(m, target, params);
        }
      });
      return null;
    }
    return invoke(m, target, params);
  }

  /** Where the page script receives events: each is handed over as {instanceId, ref, type, data}. */
  public void setEventCallback(JSCallback callback) {
    mEventCallback = callback;
  }

  /**
   * With no event callback set the event is dropped, whereas Weex calls the page script's
   * fireEvent on its JS thread.
   */
  public void fireEventOnNode(String instanceId, String ref, String type, Map<String, Object> data) {
    if (mEventCallback != null) {
      JSONObject event = new JSONObject();
      event.put("instanceId", instanceId);
      event.put("ref", ref);
      event.put("type", type);
      event.put("data", data);
      mEventCallback.invokeAndKeepAlive(event);
    }
  }

  private static WXSDKInstance instance(String instanceId) {
    WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(instanceId);
    if (instance == null || instance.isDestroy()) {
      throw new IllegalArgumentException("no instance " + instanceId);
    }
    return instance;
  }

  /** The @JSMethod of that name taking as many parameters as given, else the one taking the most. */
  private static Method findMethod(Class<?> clazz, String name, int argCount) {
    Method found = null;
    for (Method m : clazz.getMethods()) {
      if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
        int count = m.getParameterTypes().length;
        if (found == null || count == argCount || (found.getParameterTypes().length != argCount && count > found.getParameterTypes().length)) {
          found = m;
        }
      }
    }
    if (found == null) {
      throw new IllegalArgumentException("no method " + name + " in " + clazz.getName());
    }
    return found;
  }

  private static Object invoke(Method m, Object target, Object[] params) {
    try {
      return m.invoke(target, params);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
