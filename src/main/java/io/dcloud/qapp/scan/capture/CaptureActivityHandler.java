package io.dcloud.qapp.scan.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.example.libweexextend.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.dcloud.qapp.scan.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the scan on the main thread: asks the camera for one preview frame at a time, decodes it with
 * zxing on a decode thread, within the activity's crop rect, and hands the first code found to
 * {@link Callback#handleDecode}. A frame with no code is followed by the next one.
 */
public class CaptureActivityHandler extends Handler {

    /** The scan screen: its crop box and where a decoded code goes. */
    public interface Callback {
        Rect getCropRect();

        void handleDecode(Result rawResult, Bundle bundle);
    }

    /** Decode mode bits: 0x100 barcodes (1D), 0x200 QR codes; 0x300 both. */
    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    protected final Callback activity;
    protected final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile Map<DecodeHintType, Object> hints;
    private boolean stopped;

    public CaptureActivityHandler(Callback activity, CameraManager cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        setDecodeMode(decodeMode);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        restartPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    /**
     * The formats that frames are decoded for, by the mode bits above.
     */
    public void setDecodeMode(int decodeMode) {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        }
        if ((decodeMode & QRCODE_MODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> modeHints = new EnumMap<>(DecodeHintType.class);
        modeHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints = modeHints;
    }

    @Override
    public void handleMessage(Message message) {
        if (stopped) {
            return;
        }
        if (message.what == R.id.restart_preview || message.what == DECODE_FAILED) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        } else if (message.what == DECODE_SUCCEEDED) {
            activity.handleDecode((Result) message.obj, message.getData());
        }
    }

    /**
     * Starts the camera preview again; decoding goes on with the next R.id.restart_preview message.
     */
    public void restartPreview() {
        stopped = false;
        cameraManager.startPreview();
    }

    /**
     * Stops the preview and the decoding of frames until restartPreview.
     */
    public void stopPreview() {
        stopDecode();
        cameraManager.stopPreview();
    }

    /**
     * Stops decoding frames until restartPreview; the preview goes on.
     */
    public void stopDecode() {
        stopped = true;
        removeMessages(R.id.restart_preview);
    }

    public void quit() {
        stopPreview();
        decodeThread.quit();
    }

    /**
     * On the decode thread: turns the frame upright, decodes the part under the crop rect and sends the
     * outcome back.
     */
    private void decode(byte[] data, int width, int height) {
        for (int turns = cameraManager.getDisplayOrientation() / 90; turns > 0; turns--) {
            data = rotateClockwise(data, width, height);
            int swap = width;
            width = height;
            height = swap;
        }
        Rect rect = getFramingRect();
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false), reader, hints);
        if (result != null) {
            Message.obtain(this, DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(this, DECODE_FAILED).sendToTarget();
        }
    }

    /**
     * The part of the upright frame that is decoded: the one under the activity's crop rect on the screen.
     */
    protected Rect getFramingRect() {
        return cameraManager.getFramingRectInPreview(activity.getCropRect());
    }

    /**
     * The luminance plane of a width x height frame turned 90 degrees clockwise (height x width).
     */
    private static byte[] rotateClockwise(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }

    private static Result decode(LuminanceSource source, MultiFormatReader reader, Map<DecodeHintType, Object> hints) {
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Decodes a picture (of any supported format, trying harder than for frames); null when it holds
     * no code.
     */
    public static Result decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return decode(new RGBLuminanceSource(width, height, pixels), new MultiFormatReader(), hints);
    }
}
