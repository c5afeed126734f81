/*
 * Opens the bundled quick app's entry page in a 360x640 dp xhdpi window with native graphics. The
 * test sends a DOM through the bridge, lets the main looper and background threads run so the logo
 * and text appear, then saves the window as a PNG and prints its visible texts.
 */
package io.dcloud.qapp;

import static io.dcloud.qapp.QuickAppBaseActivityTest.collectTexts;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.qapp.cache.PageManager;
import weex.QuickAppActivity1;

/**
 * The quick-app container's start: a container opens the quick app bundled in assets/qapp/ and renders its entry page;
 * the page script's part is played here: its DOM (the greeting from the manifest's config.data beside the app's logo)
 * goes through the engine's bridge. Writes target/quickapp.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartQuickApp {
    @Test
    public void start() throws Exception {
        QuickAppBaseActivity activity = Robolectric.buildActivity(QuickAppActivity1.class).setup().get();
        WXSDKInstance page = PageManager.getInstance().getTopPage("com.example.qapp.bundled").getSdkInstance();
        String greeting = JSON.parseObject(page.getInitData()).getString("greeting");
        JSONObject dom = JSON.parseObject("{ref:'r',type:'div',style:{paddingTop:'80px'},children:["
                + "{ref:'i',type:'image',attr:{src:'/logo.png'},style:{width:'192px',height:'192px'}},"
                + "{ref:'t',type:'text',style:{fontSize:'40px',marginTop:'40px'}}]}");
        // The text node's value is taken from the page's init data rather than written into the
        // DOM string, so the image shows whatever greeting the bundled manifest gives.
        dom.getJSONArray("children").getJSONObject(1).put("attr", new JSONObject().fluentPut("value", greeting));
        WXBridgeManager.getInstance().callCreateBody(page.getInstanceId(), dom);
        settle();
        View root = activity.getWindow().getDecorView();
        screenshot(root, "target/quickapp.png");
        printTexts(root);
    }

    /** Lets the background loads answer and the main thread show them. */
    public static void settle() throws InterruptedException {
        // 50 rounds of 20 ms looper time plus 20 ms of sleep come to about one second of each,
        // enough for background loads to post their results and for the main thread to show them.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View root, String file) throws IOException {
        // Sized from the laid-out root view. A zero width or height here makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file + " " + root.getWidth() + "x" + root.getHeight());
    }

    public static void printTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        for (String text : texts) {
            System.out.println("text: " + text);
        }
    }
}
