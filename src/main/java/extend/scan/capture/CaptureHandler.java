/*
 * Changes only how the inherited decode loop picks its region: the activity's crop rect, already
 * in preview-frame pixels, is clipped to the camera's framing rect.
 */
package extend.scan.capture;

import android.graphics.Rect;

import io.dcloud.qapp.scan.camera.CameraManager;
import io.dcloud.qapp.scan.capture.CaptureActivityHandler;

/**
 * The scan screen's decode loop (the quick apps' one), for a crop rect that the screen gives in the
 * pixels of the upright preview frame rather than in screen pixels.
 */
public final class CaptureHandler extends CaptureActivityHandler {

    public CaptureHandler(Callback activity, CameraManager cameraManager, int decodeMode) {
        super(activity, cameraManager, decodeMode);
    }

    /**
     * The crop rect as it stands, cut to the frame; the whole frame without one.
     */
    @Override
    protected Rect getFramingRect() {
        Rect frame = cameraManager.getFramingRectInPreview(null);
        Rect crop = activity.getCropRect();
        if (crop == null) {
            return frame;
        }
        Rect rect = new Rect(crop);
        // intersect changes rect in place and returns false when the two rects don't overlap. For
        // example, a crop lying wholly outside the frame falls back to the whole frame.
        return rect.intersect(frame) ? rect : frame;
    }
}
