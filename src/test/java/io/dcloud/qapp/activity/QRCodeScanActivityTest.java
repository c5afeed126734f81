/*
 * Builds QRCodeScanActivity over a back camera that Robolectric fakes, then checks each way the
 * scanner ends. It can decode a QR code from a preview frame, decode one from a picture picked
 * from the album, or leave through the back control; a separate test toggles the torch. The
 * OpenedCamera shadow records the camera the scanner opens, so tests can feed it frames and read
 * its parameters. startScanner announces the preview surface so the scanner starts its camera.
 * Results are read from the codeResult extra of the activity's result intent.
 */
package io.dcloud.qapp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.libweexextend.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/** The quick apps' scanner, started as the barcode module starts it, over the device's back camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QRCodeScanActivityTest.OpenedCamera.class)
public class QRCodeScanActivityTest {
	/** Keeps the camera the scanner opens, so the test can hand it preview frames. */
	@Implements(Camera.class)
	public static class OpenedCamera extends ShadowCamera {
		/**
		 * Static, so it outlives a test. startScanner opens a new camera before each test, and
		 * that camera replaces the last one.
		 */
		public static Camera last;

		@Implementation
		protected static Camera open(int cameraId) {
			return last = ShadowCamera.open(cameraId);
		}
	}

	private QRCodeScanActivity activity;

	@Before
	public void startScanner() {
		// Camera 0 is registered as a back camera mounted 90 degrees turned, the orientation
		// frameWithCode draws for. Flash is declared as a device feature so the flash control has
		// a light to switch.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Intent intent = new Intent();
		intent.setClassName(RuntimeEnvironment.getApplication().getPackageName(), QRCodeScanActivity.class.getName());
		activity = Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView preview = activity.findViewById(R.id.capture_preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric's fake holder never calls its callbacks itself. Calling surfaceCreated on a
		// copied array keeps the loop intact if a callback removes itself, and it lets the scanner
		// open the camera and start the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void previewFrameWithQrCodeFinishesWithItsText() throws Exception {
		// The sensor lies 90 degrees turned: a 640x480 frame shows upright as 480x640; the code sits in the crop box.
		shadowOf(OpenedCamera.last).invokePreviewCallback(frameWithCode("quick app scan 1", activity.getCameraManager().getFramingRectInPreview(activity.getCropRect())));
		// Decoding happens off the main thread. Up to 500 rounds of a 10 ms sleep plus a looper
		// idle, about 5 s, wait for the result to finish the activity.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertResult(Activity.RESULT_OK, "quick app scan 1");
	}

	/** A 640x480 preview frame from the 90-degree sensor whose upright picture (480x640) shows text's QR code amid crop. */
	public static byte[] frameWithCode(String text, Rect crop) throws Exception {
		// A 160x160 code is centred on the crop box. The frame is YUV 4:2:0: 640*480 luma bytes
		// followed by half as many chroma bytes, 460800 in all. Everything starts at 200, and the
		// code's dark modules get luma 20.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
		int left = crop.centerX() - 80, top = crop.centerY() - 80;
		byte[] frame = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 200);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// Maps each sensor pixel to the upright picture: upright x is 479 - y and upright
				// y is x, both shifted by the code's corner. With a crop centre of (240, 320),
				// left is 160 and top is 240. Sensor pixel x=300, y=200 then gives ux = 119 and uy
				// = 60, inside the code.
				int ux = 479 - y - left, uy = x - top;
				if (ux >= 0 && uy >= 0 && ux < 160 && uy < 160 && code.get(ux, uy)) {
					frame[y * 640 + x] = 20;
				}
			}
		}
		return frame;
	}

	@Test
	public void albumPictureWithQrCodeFinishesWithItsText() throws Exception {
		// The album control must ask, through startActivityForResult, for any image with
		// ACTION_GET_CONTENT.
		activity.findViewById(R.id.album).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		File file = pictureWithCode(new File(activity.getCacheDir(), "album.png"), "quick app album 2");
		// The picked picture comes back as a file uri in the result. The scanner decodes it and
		// finishes with its text.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertResult(Activity.RESULT_OK, "quick app album 2");
	}

	/** Writes a 600x600 PNG of text's QR code (text null: a blank picture) to file. */
	public static File pictureWithCode(File file, String text) throws Exception {
		// An empty 600x600 BitMatrix has no set bits, so a null text gives an all-white picture
		// with nothing to decode.
		BitMatrix code = text == null ? new BitMatrix(600) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
		Bitmap picture = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 600; x++) {
				picture.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void flashSwitchesTheTorchOnAndOff() {
		Camera.Parameters parameters = OpenedCamera.last.getParameters();
		// Robolectric's parameters list no flash modes until told to. Offering off and torch gives
		// the switch both states to choose from.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		activity.findViewById(R.id.flashLayout).performClick();
		// Each click flips between torch and off, and the flash icon's selected state follows the
		// mode.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, OpenedCamera.last.getParameters().getFlashMode());
		assertTrue(activity.findViewById(R.id.flashImg).isSelected());
		activity.findViewById(R.id.flashLayout).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, OpenedCamera.last.getParameters().getFlashMode());
		assertFalse(activity.findViewById(R.id.flashImg).isSelected());
	}

	@Test
	public void backFinishesCancelled() {
		activity.findViewById(R.id.backAndTitleLayout).performClick();
		assertResult(Activity.RESULT_CANCELED, null);
	}

	/**
	 * A null text asserts that the result intent carries no codeResult string, as on cancel.
	 */
	private void assertResult(int resultCode, String text) {
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
		assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("codeResult"));
	}
}
