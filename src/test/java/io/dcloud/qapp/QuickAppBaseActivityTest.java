package io.dcloud.qapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.log.FileUtils;
import weex.QuickAppActivity1;

@RunWith(RobolectricTestRunner.class)
public class QuickAppBaseActivityTest {
    private ActivityController<? extends QuickAppBaseActivity> controller;
    private final List<JSONObject> events = new ArrayList<>();

    @After
    public void destroy() {
        WXBridgeManager.getInstance().setEventCallback(null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensTheBundledAppAndRendersItsEntryPage() {
        WXBridgeManager.getInstance().setEventCallback(new JSCallback() {
            @Override
            public void invoke(Object data) {
                events.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add((JSONObject) data);
            }
        });
        // nothing installed: the app bundled in the assets opens
        QuickAppManager.getInstance();
        FileUtils.delete(QuickAppManager.rootPath);
        controller = Robolectric.buildActivity(QuickAppActivity1.class).setup();
        QuickAppBaseActivity activity = controller.get();

        JSONObject created = events.get(0);
        assertEquals("AppCreate", created.getString("type"));
        WXSDKInstance app = WXSDKManager.getInstance().getSDKInstance(created.getString("instanceId"));
        assertEquals(FileUtils.readFile("qapp/app.js", activity), app.getTemplate());

        AppPage page = PageManager.getInstance().getTopPage("com.example.qapp.bundled");
        assertEquals(1, page.getType());
        WXSDKInstance instance = page.getSdkInstance();
        assertEquals(FileUtils.readFile("qapp/Home/index.js", activity), instance.getTemplate());
        assertEquals("欢迎使用快应用", JSON.parseObject(instance.getInitData()).getString("greeting"));

        WXBridgeManager.getInstance().callCreateBody(instance.getInstanceId(), JSON.parseObject(
                "{ref:'r',type:'div',children:[{ref:'t',type:'text',attr:{value:'欢迎使用快应用'}}]}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("快应用示例"));
        assertTrue(texts.toString(), texts.contains("欢迎使用快应用"));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
