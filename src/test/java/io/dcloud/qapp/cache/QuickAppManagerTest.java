package io.dcloud.qapp.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.dcloud.qapp.manifest2.AppManifest;
import standin.server.StandInServer;

/** A quick app's package is downloaded from the server and installed under the apps folder by its package name. */
@RunWith(RobolectricTestRunner.class)
public class QuickAppManagerTest {
    private AppManifest installed;
    private String error;

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Test
    public void installsAServedPackage() throws Exception {
        QuickAppManager manager = QuickAppManager.getInstance();
        manager.install("https://stream.example/quickapp/resource/package?package=com.example.qapp.hello", new QuickAppManager.ResultListener() {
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
        long end = System.currentTimeMillis() + 20000;
        while (installed == null && error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(error);
        assertEquals("你好", installed.getAppName());
        assertEquals(QuickAppManager.rootPath + "com.example.qapp.hello" + File.separator, installed.getBasePath());
        assertTrue(new File(installed.getBasePath(), "Hello/index.js").isFile());
        assertTrue(manager.isInstalled("com.example.qapp.hello"));
        assertEquals(1, new File(QuickAppManager.rootPath).list().length);
    }
}
