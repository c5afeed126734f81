/*
 * Checks that the image adapter the engine holds loads local files into image tags and resolves
 * image urls for an installed quick app. launch installs the app and returns an intent naming it
 * by appid, so page is that app's rendered instance; the first test renders a blank page of its
 * own instead. Test images are blank PNGs written with ImageIO, and their distinct widths (5, 6,
 * 7) show which file a url resolved to.
 */
package io.dcloud.qapp.extend.image;

import static io.dcloud.qapp.QuickAppBaseActivityTest.installApp;
import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import io.dcloud.qapp.cache.QuickAppManager;
import io.dcloud.qapp.manifest2.AppManifest;
import io.dcloud.qapp.extend.module.RenderedPage;

/** Quick-app images reach their views through the image adapter the app hands to the engine at its start. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderAdapterTest extends RenderedPage {
    private static final String APP_ID = "com.example.images";
    private final Context context = RuntimeEnvironment.getApplication();

    @Override
    protected Intent launch() throws Exception {
        installApp(APP_ID, 1);
        return new Intent().putExtra("appid", APP_ID).putExtra("needUpdateApp", false);
    }

    @Test
    public void imageTagShowsALocalFile() throws Exception {
        // A blank 5x4 PNG in the app's files directory.
        File file = png(new File(context.getFilesDir(), "photo.png"), 5, 4);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenderContainer container = new RenderContainer(activity);
        activity.setContentView(container);
        WXSDKInstance instance = new WXSDKInstance(activity);
        instance.setRenderContainer(container);
        instance.render("page", "", new HashMap<String, Object>(), null, WXRenderStrategy.APPEND_ASYNC);

        // The absolute file path is passed as src as it stands.
        WXComponent page = WXBridgeManager.getInstance().callCreateBody(instance.getInstanceId(), JSON.parseObject(
                "{ref:'r',type:'div',children:[{ref:'i',type:'image',attr:{src:'" + file.getAbsolutePath() + "'}}]}"));
        final ImageView view = (ImageView) ((WXVContainer) page).getChild(0).getHostView();
        // Loading is asynchronous, so the test waits until a BitmapDrawable appears.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A 5x4 bitmap proves the file itself was shown.
        assertEquals(5, shown.getWidth());
        assertEquals(4, shown.getHeight());
    }

    @Test
    public void urlsResolveAgainstTheAppRootThePageInternalStorageAndAssets() throws Exception {
        // the installed app rendered in its container, on its entry page Home
        File root = new File(QuickAppManager.rootPath, APP_ID);
        // Each location gets its own width: 5 at the app root, 6 in the Home page folder, 7 in the
        // app's internal storage.
        png(new File(root, "img/root.png"), 5, 4);
        png(new File(root, "Home/page.png"), 6, 4);
        png(new File(new File(context.getFilesDir(), APP_ID), "saved.png"), 7, 4);
        WXSDKInstance instance = page;
        // The adapter is read from the engine, so this is the one the app set up.
        IWXImgLoaderAdapter adapter = WXSDKManager.getInstance().getIWXImgLoaderAdapter();

        // A leading slash resolves against the app root; the next line's /.. does not climb above
        // it and lands on the same file.
        assertEquals(5, adapter.getBitmap(instance, "/img/root.png").getWidth());
        assertEquals(5, adapter.getBitmap(instance, "/../img/root.png").getWidth());
        // ./ and bare names resolve against the current page's folder, Home.
        assertEquals(6, adapter.getBitmap(instance, "./page.png").getWidth());
        assertEquals(6, adapter.getBitmap(instance, "page.png").getWidth());
        // The internal scheme's files path maps to the app's folder under filesDir.
        assertEquals(7, adapter.getBitmap(instance, "internal://files/saved.png").getWidth());
        // A missing file yields null rather than an exception.
        assertNull(adapter.getBitmap(instance, "/img/missing.png"));
        // an app bundled in the assets: its files are read from there
        AppManifest bundled = new AppManifest("{\"package\":\"" + APP_ID + "\"}");
        // With a base path set, files come from the assets under qapp/; logo.png there is 32 wide.
        bundled.setBasePath("qapp/");
        QuickAppManager.getInstance().setAppInfo(bundled);
        assertEquals(32, adapter.getBitmap(instance, "/logo.png").getWidth());

        // a scheme-relative url goes over http
        final ImageView view = new ImageView(context);
        // A url starting with // is fetched over http and loads into the view asynchronously.
        adapter.setImage("//stream.example/quickapp/resource/icon?package=com.example.qapp.hello", instance, view, null, null);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Writes a blank RGB image of the given size, first creating parent directories; the mkdirs
     * result is ignored because they may already exist.
     */
    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
