/*
 * Full-screen camera scanner that reads a QR code or barcode, either from the live preview or from
 * a picture picked in the gallery, and returns the decoded text to the caller. onResume builds a
 * CameraManager. Once the preview surface exists, either already or through surfaceCreated,
 * initCamera opens the camera, creates the CaptureActivityHandler and computes the crop rectangle
 * that getCropRect exposes. Decoded text reaches handleDecode or handleScanResult and is stored in
 * resultText. finish turns it into a RESULT_OK intent with the extra "codeResult", or
 * RESULT_CANCELED when nothing was stored. The QR and barcode tabs resize the on-screen crop
 * frame, switch the handler's decode mode and restart the preview after the next layout pass.
 */
package io.dcloud.qapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.libweexextend.R;
import com.google.zxing.Result;

import io.dcloud.qapp.scan.camera.CameraManager;
import io.dcloud.qapp.scan.capture.CaptureActivityHandler;
import io.dcloud.qapp.scan.capture.InactivityTimer;
import io.dcloud.qapp.log.MediaFileUtils;
import io.dcloud.qapp.log.StatusBarUtils;

import java.io.IOException;

public final class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, CaptureActivityHandler.Callback {

    private static final String TAG = QRCodeScanActivity.class.getSimpleName();
    /**
     * Points at this activity; used as the context for StatusBarUtils calls and toasts.
     */
    public Activity activity = this;
    /**
     * Created in initCamera, then quit and set to null in onPause, so it is null while paused or
     * before the camera opens; most uses check for null first.
     */
    private CaptureActivityHandler captureHandler;
    private SurfaceView previewView = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether to open
     * the camera at once or wait for the surface callback.
     */
    private boolean hasSurface = false;
    private InactivityTimer inactivityTimer;
    private CameraManager cameraManager;
    /**
     * Decoded text to hand back; while null, finish reports RESULT_CANCELED.
     */
    private String resultText;
    /**
     * Crop frame position in window coordinates, recomputed on camera init and on each tab switch;
     * null until calculateCropRect first runs.
     */
    private Rect cropRect = null;
    /**
     * When true, the next onResume clears it and schedules a preview restart 3000 ms later.
     */
    private boolean restartPending = false;
    /**
     * Request code for the gallery picker, matched again in onActivityResult.
     */
    private int albumRequestCode = 10000;
    private TranslateAnimation scanAnimation;
    /**
     * Torch state; flipped only after CameraManager reports that the switch succeeded.
     */
    private boolean flashOn;

    private TextView backButton;
    private TextView albumButton;

    private LinearLayout flashLayout;
    private ImageView flashImage;
    private TextView flashTip;

    private LinearLayout qrCodeLayout;
    private ImageView qrCodeImage;
    private TextView qrCodeTitle;

    private LinearLayout barCodeLayout;
    private ImageView barCodeImage;
    private TextView barCodeTitle;

    private RelativeLayout captureContainer;
    private RelativeLayout captureCropView;
    private ImageView scanLine;

    private View statusBar;
    private View animatedView;

    /**
     * 1 is the QR tab and 2 the barcode tab; starting at -1 makes the first selectScanType call in
     * initViews take effect.
     */
    private int scanType = -1;

    /**
     * Returns null while paused or before the camera has been initialised.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Keeps the screen on, binds the views, then starts the scan line sliding from the parent's
     * top to 90% of its height, repeating from the top indefinitely; for a 600 px parent the line
     * travels 540 px every 4.5 s.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.scan_layout);

        setupStatusBar();

        initViews();

        // Created once here; onResume, onPause and onDestroy drive it through its lifecycle.
        inactivityTimer = new InactivityTimer(this);

        scanAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.9f);
        scanAnimation.setDuration(4500);
        scanAnimation.setRepeatCount(-1);
        scanAnimation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(scanAnimation);
    }

    /**
     * On API 21 and up the status bar becomes immersive; on 19 and 20 it becomes translucent. In
     * both cases the placeholder view is shown at status bar height so content starts below the
     * bar. Below API 19 statusBar stays null, and calculateCropRect then subtracts the bar height
     * itself.
     */
    private void setupStatusBar() {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) { //5.0
            StatusBarUtils.setImmersiveStatusBar(activity, true);
            statusBar = findViewById(R.id.statusBarView);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //4.4
            StatusBarUtils.setTranslucentStatusBar(activity);
            statusBar = findViewById(R.id.statusBarView);
        }
        if (statusBar != null) {
            statusBar.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = statusBar.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(activity);
            statusBar.setLayoutParams(params);
        }
    }

    /**
     * Binds the controls, pushes the capture container down by the status bar height plus 37.5 dp,
     * and styles the back button. The flash label starts in its off state and the QR tab starts
     * selected.
     */
    private void initViews() {
        backButton = (TextView) findViewById(R.id.back);
        findViewById(R.id.backAndTitleLayout).setOnClickListener(this);
        albumButton = (TextView) findViewById(R.id.album);
        flashLayout = (LinearLayout) findViewById(R.id.flashLayout);
        flashImage = (ImageView) findViewById(R.id.flashImg);
        flashTip = (TextView) findViewById(R.id.flashTip);
        qrCodeLayout = (LinearLayout) findViewById(R.id.qrCodeLayout);
        qrCodeImage = (ImageView) findViewById(R.id.qrCodeIme);
        qrCodeTitle = (TextView) findViewById(R.id.qrCodeTitle);
        barCodeLayout = (LinearLayout) findViewById(R.id.barCodeLayout);
        barCodeImage = (ImageView) findViewById(R.id.barCodeImg);
        barCodeTitle = (TextView) findViewById(R.id.barCodeTitle);

        previewView = (SurfaceView) findViewById(R.id.capture_preview);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_container);
        ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams) captureContainer.getLayoutParams();
        // Example: a 72 px status bar at density 3 gives 72 + round(112.5) = 72 + 113 = 185 px of
        // top margin.
        containerLayoutParams.topMargin = StatusBarUtils.getStatusBarHeight(activity) + pxFromDp(37.5f, getResources().getDisplayMetrics());
        captureContainer.requestLayout();
        captureCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);

        // This character is drawn with the icon font applied a few lines below.
        backButton.setText("\ue601");

        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/dcloud_iconfont.ttf");
        backButton.setTypeface(iconFont);
        TextPaint textPaint = backButton.getPaint();
        textPaint.setTextSize(pxFromDp(23, getResources().getDisplayMetrics()));
        backButton.setTextColor(Color.WHITE);
        flashImage.setSelected(false);
        flashTip.setSelected(false);
        flashTip.setText("触摸照亮");

        // Selecting the QR tab here matches the decode mode 768 that initCamera gives a new
        // handler.
        selectScanType(1);

        albumButton.setOnClickListener(this);
        flashLayout.setOnClickListener(this);
        qrCodeLayout.setOnClickListener(this);
        barCodeLayout.setOnClickListener(this);
    }

    /**
     * Handles five controls: back, gallery, flash, QR tab and barcode tab.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backAndTitleLayout) {
            finish();
        } else if (id == R.id.album) {
            // Opens a picker for any image type; the chosen picture comes back through
            // onActivityResult under albumRequestCode.
            Intent innerIntent = new Intent("android.intent.action.GET_CONTENT");
            innerIntent.setType("image/*");
            startActivityForResult(innerIntent, albumRequestCode);
        } else if (id == R.id.flashLayout) {
            // Devices without a flash only get a toast, and the state stays unchanged.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Toast.makeText(this, "您的手机没有闪光灯!", Toast.LENGTH_SHORT).show();
            } else {
                // The flag and the labels change only when the camera call returns true, so after
                // a failed toggle the UI still shows the previous state.
                boolean result = false;
                if (flashOn) {
                    result = cameraManager.turnOffFlash();
                    if (result) {
                        flashOn = false;
                        flashImage.setSelected(false);
                        flashTip.setSelected(false);
                        flashTip.setText("触摸照亮");
                    }
                } else {
                    result = cameraManager.turnOnFlash();
                    if (result) {
                        flashOn = true;
                        flashImage.setSelected(true);
                        flashTip.setSelected(true);
                        flashTip.setText("关闭闪光灯");
                    }
                }
            }
        } else if (id == R.id.qrCodeLayout) {
            // This runs only on a real tab change. It stops the preview, sets decode mode 768 and
            // resizes the frame to a 248 dp square. It then waits for the next layout pass, so the
            // frame's new size and position are measured before the crop rectangle is recomputed
            // and the preview restarts. captureHandler is used here without a null check.
            if (scanType != 1) {
                stopPreview();
                captureHandler.setDecodeMode(768);
                RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams) captureCropView.getLayoutParams();
                cropParams.height = cropParams.width = pxFromDp(248, getResources().getDisplayMetrics());
                captureCropView.setLayoutParams(cropParams);
                captureCropView.requestLayout();
                captureCropView.invalidate();
                // On API 16 and up the listener removes itself, so it runs once per switch; on
                // older versions it stays registered and fires on every later layout.
                captureCropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                            captureCropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        calculateCropRect();
                        scanLine.clearAnimation(); //播放前应该先停一停
                        scanLine.startAnimation(scanAnimation);
                        // A delay of 0 restarts the preview immediately and posts the restart
                        // message with no wait.
                        restartPreviewDelayed(0);
                    }
                });
            }
            // Calling this when the tab is already selected changes nothing, because
            // selectScanType returns early for the same type.
            selectScanType(1);
        } else if (id == R.id.barCodeLayout) {
            // The barcode tab follows the same sequence with decode mode 256 and a wide 290 by 190
            // dp frame, which is 580 by 380 px at density 2.
            if (scanType != 2) {
                stopPreview();
                captureHandler.setDecodeMode(256);
                RelativeLayout.LayoutParams cropParams = (RelativeLayout.LayoutParams) captureCropView.getLayoutParams();
                cropParams.width = pxFromDp(290, getResources().getDisplayMetrics());
                cropParams.height = pxFromDp(190, getResources().getDisplayMetrics());
                captureCropView.setLayoutParams(cropParams);
                captureCropView.requestLayout();
                captureCropView.invalidate();
                captureCropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                            captureCropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        calculateCropRect();
                        scanLine.clearAnimation();
                        scanLine.startAnimation(scanAnimation);
                        restartPreviewDelayed(0);
                    }
                });
            }
            selectScanType(2);
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest integer; for example, 248 dp at density 2.75
     * is 682 px.
     */
    public static int pxFromDp(final float dp, final DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * Deselects both tabs, then selects the requested one. A type other than 1 or 2 leaves both
     * tabs deselected but is still stored.
     */
    private void selectScanType(int type) {
        if (scanType != type) {
            qrCodeImage.setSelected(false);
            qrCodeTitle.setSelected(false);
            barCodeImage.setSelected(false);
            barCodeTitle.setSelected(false);
            switch (type) {
                case 1:
                    qrCodeImage.setSelected(true);
                    qrCodeTitle.setSelected(true);
                    break;
                case 2:
                    barCodeImage.setSelected(true);
                    barCodeTitle.setSelected(true);
                    break;
            }
            scanType = type;
        }
    }

    /**
     * A new CameraManager is built on every resume because onPause closes the previous one.
     * Clearing captureHandler lets initCamera create a fresh handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplication());
        captureHandler = null;

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(previewView.getHolder());
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            previewView.getHolder().addCallback(this);
        }

        // Resumes the inactivity timer that onPause suspended.
        inactivityTimer.onResume();

        if (restartPending) {
            restartPending = false;
            restartPreviewDelayed(3000L);
        }
    }

    /**
     * The handler is quit before the camera is closed. The surface callback is removed only while
     * no surface exists, so a late surfaceCreated cannot open the camera while paused. Once a
     * surface exists the callback stays registered, which is why onResume adds it only when
     * hasSurface is false.
     */
    @Override
    protected void onPause() {
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        cameraManager.close();
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    /**
     * Turns the flash off and closes the camera if it is still open. It also stops both animations
     * and drops the view references.
     */
    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        if (cameraManager != null) {
            cameraManager.turnOffFlash();
            if (cameraManager.isOpen()) {
                cameraManager.close();
            }
        }
        if (scanLine != null) {
            scanLine.clearAnimation();
        }
        scanLine = null;
        if (animatedView != null) {
            animatedView.clearAnimation();
        }
        animatedView = null;
        super.onDestroy();
    }

    /**
     * Only RESULT_OK results are processed. The image path comes from the Uri, or from the intent
     * when the Uri yields nothing. The picture is decoded with a requested size of 256 by 256
     * before the barcode decode. An empty path ends silently. An undecodable image shows a toast
     * and returns. Any exception shows a load-failure toast instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            if (requestCode == albumRequestCode) {
                boolean isError = false;
                Uri uri = intent.getData();
                try {
                    String path = MediaFileUtils.getPathFromUri(this, uri);
                    if (TextUtils.isEmpty(path)) {
                        path = MediaFileUtils.getPathFromIntent(this, intent);
                    }
                    if (!TextUtils.isEmpty(path)) {
                        String result = null;
                        Bitmap bitmap = MediaFileUtils.decodeSampledBitmap(path, 256, 256); //压缩
                        Result rawResult = CaptureActivityHandler.decodeBitmap(bitmap);
                        if (rawResult != null) {
                            result = rawResult.getText();
                        }
                        if (TextUtils.isEmpty(result)) {
                            Toast.makeText(activity.getApplicationContext(), "无法识别此图片", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            result = result.trim();
                            // The trimmed text and the format name go to handleScanResult, which
                            // stores the text and closes the activity.
                            handleScanResult(result, rawResult.getBarcodeFormat().name());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isError = true;
                }
                if (isError) {
                    Toast.makeText(activity.getApplicationContext(), "图片获取失败", Toast.LENGTH_SHORT).show();
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The guard ensures initCamera runs once per surface lifetime.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Only the flag is cleared; the camera itself is closed in onPause.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void setResultText(String text) {
        this.resultText = text;
    }

    /**
     * Callback for a decode from the live preview. It notes activity for the timer, keeps the
     * trimmed text when it is non-empty, and always finishes. A null or empty result therefore
     * ends with RESULT_CANCELED, unless an earlier result was already stored.
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        inactivityTimer.onActivity();
        if (rawResult != null && !TextUtils.isEmpty(rawResult.getText())) {
            setResultText(rawResult.getText().trim());
        }
        finish();
    }

    /**
     * Turns resultText into the activity result, then resets it so that a later finish cannot
     * reuse the same text.
     */
    @Override
    public void finish() {
        if (resultText == null) {
            setResult(Activity.RESULT_CANCELED, new Intent());
        } else {
            Intent result = new Intent();
            result.putExtra("codeResult", resultText);
            setResult(Activity.RESULT_OK, result);
        }
        this.resultText = null;
        super.finish();
    }

    /**
     * A null holder throws. If the camera is already open the call returns, so a second call for
     * the same session does nothing. A new handler always starts in decode mode 768, whatever tab
     * is selected. IOException and RuntimeException from opening both lead to the error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.open(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, cameraManager, 768);
            }
            calculateCropRect();
        } catch (IOException ioe) {
            showCameraError();
        } catch (RuntimeException e) {
            showCameraError();
        }
    }

    /**
     * Both the button and cancelling the dialog finish the activity, so the dialog cannot be
     * dismissed without leaving the scanner.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("相机打开出错，请检查是否给予相应权限，稍后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Does nothing without a handler. Otherwise it restarts the preview at once, then posts
     * restart_preview to the handler after delayMS milliseconds.
     */
    public void restartPreviewDelayed(long delayMS) {
        if (captureHandler != null) {
            captureHandler.restartPreview();
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    private void stopPreview() {
        if (captureHandler != null) {
            captureHandler.stopPreview();
        }
    }

    /**
     * Returns null until calculateCropRect has run at least once.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Builds the rectangle from the frame's window position and current size. When no visible
     * status bar placeholder exists, the status bar height is subtracted from the top. Example:
     * the frame is at window y 400 with a 72 px bar and no placeholder, and it is a 496 px square.
     * The result is top 328, bottom 824.
     */
    private void calculateCropRect() {
        int cameraHeight = cameraManager.getCameraResolution().y;
        int cameraWidth = cameraManager.getCameraResolution().x;
        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        captureCropView.getLocationInWindow(location);

        int cropLeft = location[0];
        int cropTop = location[1];
        // 没有可见的状态栏占位视图时，减去状态栏高度
        if (statusBar == null || statusBar.getVisibility() != View.VISIBLE) {
            cropTop -= StatusBarUtils.getStatusBarHeight(activity);
        }

        int cropWidth = captureCropView.getWidth();
        int cropHeight = captureCropView.getHeight();

        cropRect = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
    }

    /**
     * The text is stored only when both the text and the format name are non-empty, and the
     * activity then finishes either way.
     */
    private void handleScanResult(final String msg, final String barcodeType) {
        restartPreviewDelayed(3000L);
        if (!TextUtils.isEmpty(barcodeType) && !TextUtils.isEmpty(msg)) {
            setResultText(msg);
        }
        QRCodeScanActivity.this.finish();
    }

}
