package io.dcloud.qapp.scan.camera;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class CameraManagerTest {
	/** A 640x480 sensor turned 90 degrees fills a 320x470 screen: a screen rect scales onto the upright 480x640 frame, cut to it. */
	@Test
	public void screenRectMapsOntoTheUprightFrame() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		CameraManager manager = new CameraManager(RuntimeEnvironment.getApplication());
		manager.open(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());

		assertEquals(new Point(640, 480), manager.getCameraResolution());
		assertEquals(90, manager.getDisplayOrientation());
		assertEquals(new Rect(54, 138, 426, 476), manager.getFramingRectInPreview(new Rect(36, 102, 284, 350)));
		assertEquals(new Rect(0, 544, 480, 640), manager.getFramingRectInPreview(new Rect(-20, 400, 340, 500)));
		assertEquals(new Rect(0, 0, 480, 640), manager.getFramingRectInPreview(null));
	}
}
