/*
 * Drives system.barcode scan on a rendered page. The scan waits for the camera permission answer,
 * then starts the scanner activity for a result with request code 1000. Its outcome reaches the
 * page as success with the decoded text, or as cancel when the scanner is backed out of. Finally,
 * a camera result for system.media, which comes back without an Intent, must produce only the
 * photo's reply and no further scan reply.
 */
package io.dcloud.qapp.extend.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

import io.dcloud.qapp.activity.QRCodeScanActivity;

/** system.barcode on a rendered page: once the camera is allowed it opens the quick apps' scanner and answers with its result. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeModuleTest extends RenderedPage {

    @Test
    public void scanOpensTheScannerAndAnswersWithTheCodeOrCancel() throws Exception {
        call("system.barcode", "scan", "{}");
        // The scanner starts only after the permission request is answered as granted.
        answerPermissionRequest(true, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1000, started.requestCode);
        // the scanner finishes with the decoded text
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("codeResult", "https://stream.example/qr"));
        assertEquals("success", lastReply().getString("result"));
        assertEquals("https://stream.example/qr", lastReply().getJSONObject("data").getString("result"));

        // back in the scanner cancels
        call("system.barcode", "scan", "{}");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner activity is built and backed out of, and its own result code and Intent are
        // fed back to the page's activity.
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, started.intent).setup().get();
        scanner.onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("cancel", lastReply().getString("result"));
        assertEquals("cancel", lastReply().getJSONObject("data").getString("result"));

        // the camera's picture afterwards comes back without an Intent: it answers the photo only, not the scan again
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("system.media", "takePhoto", "{}");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent is nested under EXTRA_INTENT; the photo goes to its EXTRA_OUTPUT uri,
        // written here with one byte so the file exists.
        Uri output = ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(1);
        }
        // Null data, as a camera result has.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Three replies: scan success, scan cancel and the photo; a fourth would mean the scan
        // answered again.
        assertEquals(3, replies.list.size());
        assertTrue(lastReply().getJSONObject("data").containsKey("uri"));
    }
}
