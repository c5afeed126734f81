/*
 * Base for module tests. Before each test it installs the app PKG at version 1 and opens it in
 * QuickAppActivity1. After each test it tears the activity down and deletes the quick-app root
 * folder. Subclasses call modules through call, passing a Replies instance as the script's
 * callback. They read top() to address whichever page is on top at that moment.
 */
package io.dcloud.qapp.extend.module;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.qapp.QuickAppBaseActivity;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.log.FileUtils;
import weex.QuickAppActivity1;

import static io.dcloud.qapp.QuickAppBaseActivityTest.installApp;

/**
 * An installed quick app opened in its container; the page script's part is played through the engine's bridge: a module's
 * method called by name with JSON arguments and a callback that keeps the replies.
 */
public abstract class QuickAppModuleTest {
    protected static final String PKG = "com.example.qapp.nav";
    protected ActivityController<QuickAppActivity1> controller;
    protected QuickAppBaseActivity activity;

    @Before
    public void openApp() throws Exception {
        installApp(PKG, 1);
        // The app is named by its appid extra. setup() drives the activity through start-up, so
        // PKG already has a top page when a test first calls top().
        controller = Robolectric.buildActivity(QuickAppActivity1.class,
                new Intent().putExtra("appid", PKG).putExtra("needUpdateApp", false)).setup();
        activity = controller.get();
    }

    @After
    public void closeApp() {
        // The guard skips the lifecycle calls when a test has already destroyed the activity
        // itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Deleting the root removes every installed app, so the next test's installApp starts from
        // an empty store.
        FileUtils.delete(QuickAppManager.rootPath);
    }

    protected static void grant(String... permissions) {
        // Robolectric's application shadow records the permissions as granted, so later permission
        // checks by the modules see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The instance id of the app's top page. */
    protected static String top() {
        // The top of PageManager's stack is read at call time. After a router push it therefore
        // names the new page rather than the page the test started on.
        return PageManager.getInstance().getTopPage(PKG).getSdkInstance().getInstanceId();
    }

    /** Calls a module method of a page as its script would; a String argument starting with '{' or '[' is JSON. */
    protected static Object call(String instanceId, String module, String method, Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            // The pattern (?s)[\[{].* matches any string whose first character is '[' or '{', and
            // DOTALL lets multi-line JSON match too. For example "{name:'news'}" is added as a
            // parsed JSONObject, while "abc" stays a String. Non-string arguments, such as a
            // Replies callback, are added unchanged.
            array.add(arg instanceof String && ((String) arg).matches("(?s)[\\[{].*") ? JSON.parse((String) arg) : arg);
        }
        // Returns whatever the module method returns directly, such as the router's getLength.
        // Answers sent later arrive only through a callback argument.
        return WXBridgeManager.getInstance().callModuleMethod(instanceId, module, method, array);
    }

    /** A page script's callback: keeps each reply as JSON. */
    public static class Replies implements JSCallback {
        /**
         * A copy-on-write list lets modules append from any thread while the test thread reads or
         * iterates it.
         */
        public final List<JSONObject> list = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // JSON.toJSON turns a map or bean reply into JSON. The cast requires each reply to
            // convert to an object, so any other reply would throw ClassCastException here.
            list.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive replies are recorded the same way, so a callback that answers several
            // times leaves one entry per answer.
            invoke(data);
        }

        public JSONObject last() {
            // Throws IndexOutOfBoundsException when no reply has arrived yet. Callers that may see
            // none check list first.
            return list.get(list.size() - 1);
        }
    }
}
