/*
 * Calls follow the camera's life cycle: open with a surface, startPreview, then
 * requestPreviewFrame for each frame wanted, and finally stopPreview and close. Frame requests are
 * one-shot: the callback delivers one frame and clears previewHandler, so a decoder has to ask
 * again after handling each frame. All camera state is guarded by the instance lock, including the
 * handler and message shared with the preview callback. The screen size and rotation are read once
 * at construction, and the frame size when the camera opens. getFramingRectInPreview combines them
 * with the display orientation.
 */
package io.dcloud.qapp.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The scanner's camera, over android.hardware.Camera: opens the first back camera onto a preview
 * surface turned to the screen's orientation, hands single preview frames to a handler, switches the
 * torch and the photo flash, takes pictures, and maps a rect of the screen onto the frame.
 */
public final class CameraManager {

    /**
     * Screen size in pixels, read once in the constructor; later rotations don't update it.
     */
    private final Point screenResolution = new Point();
    /**
     * Display.getRotation value at construction (0 to 3 quarter turns), used to compute
     * displayOrientation.
     */
    private final int displayRotation;
    private Camera camera;
    /**
     * Preview frame size from the camera's parameters, set by open; null before the first open.
     */
    private Point cameraResolution;
    private int displayOrientation;
    /**
     * Tracks whether the preview is running, so start and stop aren't sent twice.
     */
    private boolean previewing;
    /**
     * Target for the next frame; null means no frame is wanted, and the callback clears it after
     * each delivery.
     */
    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler;
            int message;
            // Reading and clearing under the lock hands each frame to one request only; the
            // message is then sent outside the lock.
            synchronized (CameraManager.this) {
                handler = previewHandler;
                message = previewMessage;
                previewHandler = null;
            }
            // The frame goes with its size: arg1 width, arg2 height, as the camera delivers it.
            if (handler != null) {
                handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
            }
        }
    };

    public CameraManager(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(screenResolution);
        displayRotation = display.getRotation();
    }

    /**
     * Opens the first back camera onto the holder's surface. Throws when the device has none or it
     * can't be opened.
     */
    public synchronized void open(SurfaceHolder holder) throws IOException {
        // If the camera is already open, the holder is ignored and the current camera is kept.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        // cameraId ends up equal to the camera count when no back camera is found, which includes
        // a device with no cameras at all.
        while (cameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            cameraId++;
        }
        if (cameraId == Camera.getNumberOfCameras()) {
            throw new IOException("No back camera");
        }
        Camera theCamera = Camera.open(cameraId);
        try {
            theCamera.setPreviewDisplay(holder);
            // The turn that shows the sensor's picture upright on the screen (Camera.setDisplayOrientation).
            displayOrientation = (info.orientation - displayRotation * 90 + 360) % 360;
            theCamera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = theCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when offered, since setParameters rejects unsupported
            // values.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                theCamera.setParameters(parameters);
            }
            // The preview size is the camera's current one and isn't chosen here; frames arrive at
            // this size.
            Camera.Size size = parameters.getPreviewSize();
            cameraResolution = new Point(size.width, size.height);
        } catch (IOException | RuntimeException e) {
            // Releasing on failure frees the device for the next open; camera stays null, so
            // isOpen remains false.
            theCamera.release();
            throw e;
        }
        camera = theCamera;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void close() {
        if (camera != null) {
            // Stopping first also drops any pending frame request before the camera is released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        // Cleared even when no preview runs, so a stale request can't deliver a frame later.
        previewHandler = null;
        if (camera != null && previewing) {
            // Removing the one-shot callback keeps a frame that was already requested from
            // arriving after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message {@code what} (obj the frame data, arg1 and
     * arg2 its width and height). Does nothing while there is no preview.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            // Calling again before a frame arrives replaces the earlier handler and message.
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Takes a picture, which stops the preview until startPreview.
     */
    public synchronized void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The camera stops its preview to take the picture, so previewing is reset here and
        // startPreview must be called to resume.
        previewing = false;
        camera.takePicture(shutter, raw, jpeg);
    }

    public synchronized Camera.Size getPreviewSize() {
        // Reads the live parameters, unlike getCameraResolution, which is cached at open.
        return camera.getParameters().getPreviewSize();
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * Preview frame size as the camera delivers it, in the sensor's orientation.
     */
    public synchronized Point getCameraResolution() {
        return cameraResolution;
    }

    /**
     * Degrees (0, 90, 180, 270) the preview is turned clockwise to stand upright on the screen; a frame
     * turned by as much matches the screen.
     */
    public synchronized int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * The part of the frame, turned upright by {@link #getDisplayOrientation()}, that shows under
     * {@code screenRect}: the preview fills the screen, so each side scales by frame over screen size.
     * Cut to the frame; the whole frame for a null rect.
     */
    public synchronized Rect getFramingRectInPreview(Rect screenRect) {
        // At 90 or 270 degrees the upright frame swaps its width and height.
        boolean turned = displayOrientation % 180 != 0;
        int frameWidth = turned ? cameraResolution.y : cameraResolution.x;
        int frameHeight = turned ? cameraResolution.x : cameraResolution.y;
        Rect frame = new Rect(0, 0, frameWidth, frameHeight);
        if (screenRect == null) {
            return frame;
        }
        // Each edge scales by frame size over screen size, multiplying before dividing to keep
        // precision: on a 720x1280 screen with a 1080x1920 upright frame, (120, 400, 600, 880)
        // becomes (180, 600, 900, 1320).
        Rect rect = new Rect(screenRect.left * frameWidth / screenResolution.x, screenRect.top * frameHeight / screenResolution.y,
                screenRect.right * frameWidth / screenResolution.x, screenRect.bottom * frameHeight / screenResolution.y);
        // intersect clips the rect to the frame; a rect lying entirely outside the frame gives the
        // whole frame instead.
        return rect.intersect(frame) ? rect : frame;
    }

    public boolean turnOnFlash() {
        // Torch mode keeps the light on during the preview.
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean turnOffFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * The flash fires with the next picture.
     */
    public boolean openFlash() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_ON);
    }

    /**
     * False when the camera is closed or doesn't offer the mode.
     */
    private synchronized boolean setFlashMode(String mode) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // A camera without a flash offers no modes (null) or lacks this one; either way the
        // parameters stay unchanged.
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }
}
