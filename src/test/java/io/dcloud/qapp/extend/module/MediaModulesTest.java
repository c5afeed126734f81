/*
 * Tests the media and record modules on a rendered page by answering the intents they start. The
 * test takes the chooser from getNextStartedActivityForResult and plays the camera, picker or crop
 * app, either by writing a file or by handing a result to receiveResult. It then checks the uri in
 * the reply. Internal uris in replies are turned back into files through files, the page's
 * AppFileLocator, which is set before each test. Native graphics mode makes bitmap sizes and pixel
 * colours real.
 */
package io.dcloud.qapp.extend.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.dcloud.appstream.StreamApp_UpdataerTest;
import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PageManager;

/** system.media and system.record on a rendered page: the camera, the picker and the recorder are the device's, played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaModulesTest extends RenderedPage {
    private AppFileLocator files;

    @Before
    public void allowCameraStorageAndMicrophone() throws Exception {
        // Device storage is set up first, then every permission the calls need is granted, so no
        // call stops on a permission prompt.
        StreamApp_UpdataerTest.deviceStorage();
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        files = PageManager.getInstance().getPageResources(page.getInstanceId());
    }

    @Test
    public void takePhotoGetsTheCamerasPictureAndTakeVideoItsCancel() throws Exception {
        call("system.media", "takePhoto", "{}");
        // Each capture is wrapped in a chooser, and the capture intent itself is its EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its picture through the app's file provider
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("io.dcloud.streamapps.file", output.getAuthority());
        // Writing to the output uri plays the camera app. The 40x30 size lets the width check
        // below prove the saved file is this picture.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture(40, 30).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is passed, because the photo is read from the output uri and not from the
        // intent.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        String uri = lastReply().getJSONObject("data").getString("uri");
        assertTrue(uri, uri.startsWith("internal://cache/temp/photo") && uri.endsWith(".jpg"));
        assertEquals(40, BitmapFactory.decodeFile(files.resolveFile(uri).getPath()).getWidth());

        call("system.media", "takeVideo", "{}");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", lastReply().getString("result"));
    }

    @Test
    public void aPickedImageIsMeasuredCompressedCroppedAndEdited() throws Exception {
        // The picked file is in the external Pictures dir, outside the page's internal dirs, yet
        // the reply's uri must still resolve back to it.
        File picked = new File(activity.getExternalFilesDir("Pictures"), "pick.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture(200, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("system.media", "pickImage", "{}");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String uri = lastReply().getJSONObject("data").getString("uri");
        // Canonical files are compared so that two spellings of the same path still match.
        assertEquals(picked.getCanonicalFile(), files.resolveFile(uri).getCanonicalFile());

        call("system.media", "getImageInfo", "{uri:'" + uri + "'}");
        JSONObject info = lastReply().getJSONObject("data");
        assertEquals(200, info.getIntValue("width"));
        assertEquals(100, info.getIntValue("height"));
        // The size is the file's byte length, not width times height.
        assertEquals(picked.length(), info.getLongValue("size"));

        // A radio of 2 halves each side, so 200x100 becomes 100x50.
        call("system.media", "compressImage", "{srcUri:'" + uri + "',quality:80,radio:2,format:'PNG'}");
        Bitmap compressed = decode(lastReply().getJSONObject("data").getString("dstUri"));
        assertEquals(100, compressed.getWidth());
        assertEquals(50, compressed.getHeight());

        call("system.media", "editImage", "{srcUri:'" + uri + "'}");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(lastReply().getJSONObject("data").getString("uri").startsWith("internal://tmp/"));

        // A call with no srcUri answers errorCode 202.
        call("system.media", "compressImage", "{}");
        assertEquals(202, lastReply().getJSONObject("data").getIntValue("errorCode"));
    }

    @Test
    public void cropImageCutsScalesThenTurnsTheImage() throws Exception {
        File source = new File(files.getTempDir(), "source.png");
        try (OutputStream out = new FileOutputStream(source)) {
            picture(200, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 80x40 from (60,10) holds red on its left half, blue on its right; doubled to 160x80, then turned a quarter clockwise
        call("system.media", "cropImage", "{uri:'internal://cache/temp/source.png',cropData:{x:60,y:10,width:80,height:40,scale:{x:2,y:2},rotate:90}}");
        // cropImage answers with the uri as the data string itself, not inside an object.
        Bitmap cropped = decode(lastReply().getString("data"));
        // The 80x40 crop doubled is 160x80. A 90-degree turn swaps the sides, so the result is 80
        // wide and 160 high.
        assertEquals(80, cropped.getWidth());
        assertEquals(160, cropped.getHeight());
        // The crop spans x 60..139 of a 200-wide picture whose red ends at x 99, so its left half
        // is red. A clockwise quarter turn puts that red on top and the blue at the bottom, and
        // (40,20) and (40,140) sample each.
        assertEquals(Color.RED, cropped.getPixel(40, 20));
        assertEquals(Color.BLUE, cropped.getPixel(40, 140));

        // halved, not turned; a cropData that gives no turn is answered with an error
        call("system.media", "cropImage", "{uri:'internal://cache/temp/source.png',cropData:{x:60,y:10,width:80,height:40,scale:{x:0.5,y:0.5},rotate:0}}");
        Bitmap halved = decode(lastReply().getString("data"));
        // The 80x40 crop at scale 0.5 gives 40x20.
        assertEquals(40, halved.getWidth());
        assertEquals(20, halved.getHeight());
        // Without scale and rotate, the call answers error.
        call("system.media", "cropImage", "{uri:'internal://cache/temp/source.png',cropData:{x:60,y:10,width:80,height:40}}");
        assertEquals("error", lastReply().getString("result"));
    }

    @Test
    public void recordStartsIntoATempFileAndStops() {
        call("system.record", "startRecord", "{}");
        // startRecord answers at once with the path of a .3gp file under the cache temp dir, and
        // that file already exists.
        String path = lastReply().getJSONObject("data").getString("path");
        assertTrue(path, path.startsWith("internal://cache/temp/audio") && path.endsWith(".3gp"));
        assertTrue(files.resolveFile(path).isFile());
        // isRecording is a static flag on RecordModule. startRecord sets it and stopRecord clears
        // it.
        assertTrue(RecordModule.isRecording);
        call("system.record", "stopRecord", "{}");
        assertFalse(RecordModule.isRecording);
    }

    private Bitmap decode(String internalUri) {
        // BitmapFactory returns null when the file cannot be decoded, so a bad uri fails at the
        // first size or pixel check.
        return BitmapFactory.decodeFile(files.resolveFile(internalUri).getPath());
    }

    /** Red on the left half, blue on the right. */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The left half is x < width / 2. With width 200, x 0..99 is red and x 100..199 is
                // blue; for an odd width, the middle column is blue.
                bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        return bitmap;
    }
}
