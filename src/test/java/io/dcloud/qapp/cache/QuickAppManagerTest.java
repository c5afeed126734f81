package io.dcloud.qapp.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

import io.dcloud.qapp.log.PathUtil;
import io.dcloud.qapp.manifest2.AppManifest;
import standin.server.StandInServer;

/** A quick app's package is downloaded from the server and installed under the apps folder by its package name; a newer
 * version the server offers is downloaded for the next start. */
@RunWith(RobolectricTestRunner.class)
public class QuickAppManagerTest {
    private AppManifest installed;
    private String error;
    private String downloaded;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void installsAServedPackage() throws Exception {
        QuickAppManager manager = QuickAppManager.getInstance();
        String url = "https://stream.example/quickapp/resource/package?package=com.example.qapp.hello";
        manager.install(url, new QuickAppManager.ResultListener() {
            @Override
            public void onSuccess(AppManifest appInfo) {
                installed = appInfo;
            }

            @Override
            public void onError(int code, String errMsg) {
                if (code != 0) {
                    error = errMsg;
                }
            }
        });
        waitForAnswer();
        assertNull(error);
        assertEquals("你好", installed.getAppName());
        assertEquals(QuickAppManager.rootPath + "com.example.qapp.hello" + File.separator, installed.getBasePath());
        assertTrue(new File(installed.getBasePath(), "Hello/index.js").isFile());
        assertTrue(manager.isInstalled("com.example.qapp.hello"));
        assertFalse(new File(QuickAppManager.rootPath + PathUtil.toSafeName(url) + "_temp.rpk").exists());
    }

    @Test
    public void downloadsANewerVersion() throws Exception {
        QuickAppManager.getInstance().startApp("com.example.qapp.hello", 1, "device-1", new QuickAppManager.DownloadListener2() {
            @Override
            public void onDownloaded(String appId, String filePath) {
                downloaded = filePath;
            }

            @Override
            public void onError(int code, String errMsg) {
                error = errMsg;
            }
        });
        waitForAnswer();
        assertNull(error);
        try (ZipFile zip = new ZipFile(downloaded)) {
            assertNotNull(zip.getEntry("manifest.json"));
        }
    }

    private void waitForAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (installed == null && downloaded == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
