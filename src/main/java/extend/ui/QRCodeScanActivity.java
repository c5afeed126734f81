/*
 * Runs a camera screen with three tabs. Two live-scan tabs decode codes inside a crop frame. A
 * photo tab captures or picks a picture, crops it with a pinch-resizable frame and offers
 * recognition services for it. A new CameraManager is built on each resume, and initCamera opens
 * it once a surface exists, creating the CaptureHandler and cropRect. Decoded text from the
 * handler or from an album image goes through checkMsg. Photos are cropped, scaled and rotated on
 * the UI thread, saved by SaveBitmapTask, and reported back through CustomHandler.
 */
package extend.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.Utilities;
import com.dcloud.zxing.Result;

import extend.assist.AuditManager;
import extend.assist.CacheManager;
import extend.assist.PictureRecognitionManager;
import extend.bean.PictureRecognitionBean;
import extend.launch.ImageUtils;
import extend.launch.StatusBarUtils;
import extend.scan.capture.BeepManager;
import extend.scan.capture.CaptureHandler;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.qrcode.QrCodeHandler;
import io.dcloud.appstream.qrcode.rule.ScanResult;
import io.dcloud.appstream.share.ActionSheetDialog;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.util.AppPermissionUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.qapp.scan.camera.CameraManager;
import io.dcloud.qapp.scan.capture.CaptureActivityHandler;
import io.dcloud.qapp.scan.capture.InactivityTimer;
import io.dcloud.streamapps.R;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback to learn when the preview surface exists, View.OnClickListener
 * for every tab, flash and toolbar view, and CaptureActivityHandler.Callback so live decode
 * results arrive in handleDecode.
 */
public final class QRCodeScanActivity extends DCloudBaseActivity implements SurfaceHolder.Callback, View.OnClickListener, CaptureActivityHandler.Callback {

    private final static String TAG = QRCodeScanActivity.class.getSimpleName();

    /**
     * Directory for captured photos, under the device cache path. handleTakePicture creates it on
     * demand with mkdirs and names each file by the current time in milliseconds plus ".jpg".
     */
    public static String PICTURE_SAVE_PATH = DeviceInfo.sBaseFsCachePath + "PictureRecognition/";
    /**
     * Put as an int extra (value 1) into the desktop shortcut's launch intent.
     * shortCutIsExistOnDesk later searches stored launcher intent strings for this same text to
     * recognise its own shortcut.
     */
    public final static String QR_CODE_SCAN_SHORT_CUT_FLAG = "QR_CODE_SCAN";
    /**
     * Intent extra key holding an animation resource id; finish uses it as the exit transition,
     * and falls back to the default slide-out when the extra is absent.
     */
    public static final String CLOSE_ANIM = "CLOSE_ANIM";
    private CameraManager cameraManager;
    /**
     * Created in initCamera and quit and nulled in onPause. While it is null,
     * restartPreviewAfterDelay and stopScan do nothing.
     */
    private CaptureHandler captureHandler;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private View statusBarView;
    private RelativeLayout captureContainer;
    private RelativeLayout cropView;
    private ImageView scanLine;
    private View capturePictureContainer;
    private View capturePictureCropView;
    private GridView pictureGridView;
    private TextView backButton;
    private TextView addToDeskView;
    private TextView albumViewText;
    private ImageView flashImage;
    private LinearLayout flashContainer;
    private LinearLayout qrCodeContainer;
    private LinearLayout barCodeContainer;
    private LinearLayout cameraContainer;
    private ImageView qrCodeImage;
    private ImageView barCodeImage;
    private ImageView cameraImage;
    private TextView flashTipText;
    private TextView qrCodeTitleView;
    private TextView qrCodeTipView;
    private TextView barCodeTitleView;
    private TextView barCodeTipView;
    private TextView cameraTitleView;
    private TextView cameraTipView;
    private ImageView cameraFlashButton;
    private ImageView takePictureButton;
    private View takePictureResultLayout;
    private View servicesCloseView;
    private ImageView cameraPictureView;
    private ImageView cameraPictureFull;
    private View cameraPictureLayout;
    private View serviceProviderLayout;
    private GridView serviceProviderGrid;
    private PictureServiceAdapter pictureAdapter;
    private PictureProviderAdapter serviceProviderAdapter;
    /**
     * Moves the scan line from the top of its parent down to 90% of the parent height, restarting
     * every 4.5 seconds.
     */
    private TranslateAnimation scanLineAnimation;
    private AlphaAnimation showPictureAnimation;
    private AlphaAnimation hidePictureAnimation;
    private AlphaAnimation showProviderAnimation;
    private AlphaAnimation hideProviderAnimation;
    /**
     * Scan frame in preview coordinates, rebuilt by initCrop after each camera open and after each
     * scan-tab resize; read by the decoder through getCropRect.
     */
    private Rect cropRect;
    /**
     * Photo-tab frame in screen coordinates. It is measured by initCameraCrop just before each
     * shot, because pinching can change its size at any time.
     */
    private Rect mCameraCropRect;
    private SurfaceView surfaceView = null;
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume opens the
     * camera at once or waits for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Height limit that decides which preview view shows a picture. It stays -1 until the first
     * preview, then holds the screen height minus the services panel height.
     */
    private int mCameraTakePictureHeight = -1;
    private String shortCutName = "扫一扫";
    /**
     * flashOn tracks the scan-tab torch; isReturnFromSettings is set when the user leaves for the
     * app settings page; mTakingPicture blocks overlapping shots until the saved file is reported.
     */
    private boolean flashOn, isReturnFromSettings, mTakingPicture;
    private String mPicturePath;
    /**
     * Starts at -1 so the first changeTab call from initUI always passes the same-tab check.
     */
    private int mCurrentTab = -1;
    private Handler mHandler;
    private SaveBitmapTask mSaveBitmapTask;
    /**
     * Exit animation resource from the CLOSE_ANIM extra; -1 selects the default slide.
     */
    private int mCloseAnimRes = -1;
    /**
     * Smallest width and height, 60dp in pixels, that pinching may shrink the photo crop frame to.
     */
    private int mMinCropSize;
    /**
     * Request code that lets onActivityResult recognise the album picker's reply.
     */
    private int mAlbumRequestCode = 10000;
    private int mStatusBarHeight;
    /**
     * Extra top offset of 37.5dp for both capture containers, added under the status bar
     * placeholder when it is shown.
     */
    private int mMarginTop;
    private int mTouchSlop;
    /**
     * Pinch state: the last positions of both fingers, the last distance between them, and the
     * crop size they act on. mCropWidth and mCropHeight stay -1 until a second finger goes down.
     */
    private Point mTouchPoint0 = new Point();
    private Point mTouchPoint1 = new Point();
    private float mLastSpan = -1f;
    private int mCropWidth = -1;
    private int mCropHeight = -1;

    /**
     * Returns null before the camera is opened and after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rule store and picture-recognition data are refreshed on the launcher's worker thread
        // when that thread exists; otherwise this step is skipped and the later lookups use
        // whatever is already loaded.
        if (LauncherModel.getWorkerHandler() != null) {
            LauncherModel.getWorkerHandler().post(new Runnable() {

                @Override
                public void run() {
                    RulesManager.getInstance(that).initQrCodeStore();
                    PictureRecognitionManager.getInstance(that).refresh();
                    PictureRecognitionManager.getInstance(that).fetchRemote();
                }
            });
        }
        // Main-thread handler that receives the end-of-save message from SaveBitmapTask; it holds
        // the activity only weakly.
        mHandler = new CustomHandler(this);
        mTouchSlop = ViewConfiguration.get(that).getScaledTouchSlop();
        mMinCropSize = Utilities.pxFromDp(60, getResources().getDisplayMetrics());
        mStatusBarHeight = StatusBarUtils.getStatusBarHeight((Context) that);
        mMarginTop = Utilities.pxFromDp(37.5f, getResources().getDisplayMetrics());
        // Keeps the display on while the scan screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.qr_code_scan_layout);
        // Has to run before initUI, since initUI reads statusBarView and its visibility to choose
        // the top margins.
        initStatusBar();
        initUI();
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        // All four values are relative to the parent, so the line moves only vertically, from 0 to
        // 0.9 of the parent height.
        scanLineAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.9f);
        scanLineAnimation.setDuration(4500);
        scanLineAnimation.setRepeatCount(Animation.INFINITE);
        scanLineAnimation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(scanLineAnimation);
        // Reads the close animation only when the caller supplied it, so mCloseAnimRes otherwise
        // stays -1.
        if (getIntent().hasExtra(CLOSE_ANIM)) {
            mCloseAnimRes = getIntent().getIntExtra(CLOSE_ANIM, -1);
        }
    }

    /**
     * Lollipop and later get an immersive status bar; KitKat gets a translucent one. In both cases
     * the placeholder view is sized to the status bar height so content starts below it. On older
     * versions statusBarView stays null, and the layout and crop maths treat the status bar as
     * outside the window.
     */
    private void initStatusBar() {
        Logger.e(TAG, "QRCodeScanActivity.changeSystemStatusBarColor()");
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            StatusBarUtils.setImmersive(that, true);
            statusBarView = findViewById(R.id.statusBarView);
        } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.setTranslucent(that);
            statusBarView = findViewById(R.id.statusBarView);
        }
        if (statusBarView != null) {
            statusBarView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
            layoutParams.height = mStatusBarHeight;
            statusBarView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Binds every view, sets the grids, margins and listeners, and selects the QR tab. It needs
     * initStatusBar to have run first.
     */
    private void initUI() {
        Logger.e(TAG, "QRCodeScanActivity.initUI()");
        backButton = (TextView) findViewById(R.id.back);
        findViewById(R.id.backAndTitleLayout).setOnClickListener(this);
        addToDeskView = (TextView) findViewById(R.id.addToDesk);
        albumViewText = (TextView) findViewById(R.id.album);
        flashContainer = (LinearLayout) findViewById(R.id.flashLayout);
        flashImage = (ImageView) findViewById(R.id.flashImg);
        flashTipText = (TextView) findViewById(R.id.flashTip);
        qrCodeContainer = (LinearLayout) findViewById(R.id.qrCodeLayout);
        qrCodeImage = (ImageView) findViewById(R.id.qrCodeIme);
        qrCodeTitleView = (TextView) findViewById(R.id.qrCodeTitle);
        qrCodeTipView = (TextView) findViewById(R.id.qrCodeTip1);
        barCodeContainer = (LinearLayout) findViewById(R.id.barCodeLayout);
        barCodeImage = (ImageView) findViewById(R.id.barCodeImg);
        barCodeTitleView = (TextView) findViewById(R.id.barCodeTitle);
        barCodeTipView = (TextView) findViewById(R.id.barCodeTip);
        cameraContainer = (LinearLayout) findViewById(R.id.cameraLayout);
        cameraImage = (ImageView) findViewById(R.id.cameraImg);
        cameraTitleView = (TextView) findViewById(R.id.cameraTitle);
        cameraTipView = (TextView) findViewById(R.id.cameraTip);
        cameraFlashButton = (ImageView) findViewById(R.id.cameraFlash);
        takePictureButton = (ImageView) findViewById(R.id.takePicture);
        takePictureResultLayout = findViewById(R.id.cameraTakePictureResultLayout);
        cameraPictureFull = (ImageView) findViewById(R.id.cameraPictureFull);
        cameraPictureLayout = findViewById(R.id.cameraPictureLayout);
        cameraPictureView = (ImageView) findViewById(R.id.cameraPicture);
        servicesCloseView = findViewById(R.id.servicesClose);
        pictureGridView = (GridView) findViewById(R.id.gridview);
        // Both grids use three columns here. showServiceProviderView later changes the provider
        // grid's column count to fit the number of providers.
        pictureGridView.setNumColumns(3);
        pictureGridView.setVerticalSpacing(Utilities.pxFromDp(8, getResources().getDisplayMetrics()));
        pictureGridView.setHorizontalSpacing(Utilities.pxFromDp(10, getResources().getDisplayMetrics()));
        serviceProviderLayout = findViewById(R.id.serviceProviderLayout);
        serviceProviderGrid = (GridView) findViewById(R.id.serviceProviderGridview);
        serviceProviderGrid.setNumColumns(3);
        serviceProviderGrid.setVerticalSpacing(Utilities.pxFromDp(8, getResources().getDisplayMetrics()));
        serviceProviderGrid.setHorizontalSpacing(Utilities.pxFromDp(30, getResources().getDisplayMetrics()));
        // Until showServiceProviderView creates its adapter, tapping a provider only hides the
        // layer. That call replaces this listener with one that opens the tapped provider.
        serviceProviderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideServiceProviderView();
            }
        });
        // Taps on the dimmed background close the provider layer. The content layout also gets
        // this listener, but onClick has no case for its id, so taps on it are taken without
        // closing anything.
        serviceProviderLayout.setOnClickListener(this);
        findViewById(R.id.serviceProviderContentLayout).setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        captureContainer = (RelativeLayout) findViewById(R.id.capture_container);
        // Pushes the live-scan container below the status bar placeholder when it is visible;
        // otherwise only the fixed margin applies.
        RelativeLayout.MarginLayoutParams params = (RelativeLayout.MarginLayoutParams) captureContainer.getLayoutParams();
        if (statusBarView != null && statusBarView.getVisibility() == View.VISIBLE) {
            params.topMargin = mStatusBarHeight + mMarginTop;
        } else {
            params.topMargin = mMarginTop;
        }
        captureContainer.requestLayout();
        cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        capturePictureContainer = findViewById(R.id.capture_container_picture);
        // Every touch on the photo container goes to handleTouch, which resizes the crop frame
        // with two fingers.
        capturePictureContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
        capturePictureCropView = findViewById(R.id.capture_picture_crop_view);
        // The photo-tab container gets the same top offset as the scan container, so both frames
        // start at the same height.
        params = (RelativeLayout.MarginLayoutParams) capturePictureContainer.getLayoutParams();
        if (statusBarView != null && statusBarView.getVisibility() == View.VISIBLE) {
            params.topMargin = mStatusBarHeight + mMarginTop;
        } else {
            params.topMargin = mMarginTop;
        }
        capturePictureContainer.requestLayout();
        // 设置Back键效果
        backButton.setText("\ue601");
        // 设置Typeface
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/dcloud_iconfont.ttf");
        backButton.setTypeface(typeface);
        backButton.getPaint().setTextSize(PdrUtil.pxFromDp(23, getResources().getDisplayMetrics()));
        backButton.setTextColor(Color.WHITE);
        flashImage.setSelected(false);
        flashTipText.setSelected(false);
        flashTipText.setText("触摸照亮");
        // With mCurrentTab still -1, this call only sets the QR tab's selected look. The camera is
        // not open yet, and the previous tab is not Camera_Tab, so no preview restart happens.
        changeTab(QRCode_Tab);
        addToDeskView.setOnClickListener(this);
        albumViewText.setOnClickListener(this);
        flashContainer.setOnClickListener(this);
        qrCodeContainer.setOnClickListener(this);
        barCodeContainer.setOnClickListener(this);
        cameraContainer.setOnClickListener(this);
        cameraFlashButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        servicesCloseView.setOnClickListener(this);
        // The tab tip texts are shown only in audit mode.
        if (!AuditManager.getInstance(that).isAudit()) {
            qrCodeTipView.setVisibility(View.INVISIBLE);
            barCodeTipView.setVisibility(View.INVISIBLE);
            cameraTipView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One dispatcher for every clickable view registered in initUI. Ids without a case, such as
     * the provider content layout, are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backAndTitleLayout: {
                finish();
                break;
            }
            case R.id.addToDesk: {
                handleAddToDesk();
                break;
            }
            case R.id.album: {
                // Opens a system image picker. onActivityResult handles the reply, either decoding
                // the image or previewing it, depending on the current tab.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, mAlbumRequestCode);
                break;
            }
            case R.id.qrCodeLayout: {
                // Switching to the QR tab stops decoding, sets the decode mode value this tab uses
                // (the same value initCamera starts with) and resizes the frame to a 248dp square.
                // cropRect depends on the frame's measured size and position, so it is recomputed
                // only after the next layout pass. Only then do the scan line and preview restart.
                if (mCurrentTab != QRCode_Tab) {
                    stopScan();
                    captureHandler.setDecodeMode(768);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
                    params.height = params.width = Utilities.pxFromDp(248, getResources().getDisplayMetrics());
                    cropView.setLayoutParams(params);
                    cropView.requestLayout();
                    cropView.invalidate();
                    cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // removeOnGlobalLayoutListener exists only from API 16. On older
                            // versions the listener stays registered and runs again on later
                            // layouts.
                            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                                cropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            initCrop();
                            scanLine.clearAnimation();
                            scanLine.startAnimation(scanLineAnimation);
                            restartPreviewAfterDelay(0);
                        }
                    });
                }
                // Runs even when this tab was already selected; changeTab itself ignores a repeat
                // selection.
                changeTab(QRCode_Tab);
                break;
            }
            case R.id.barCodeLayout: {
                // Same steps as the QR tab, but with this tab's decode mode value and a 290 by
                // 190dp frame.
                if (mCurrentTab != BarCode_Tab) {
                    stopScan();
                    captureHandler.setDecodeMode(256);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
                    params.width = Utilities.pxFromDp(290, getResources().getDisplayMetrics());
                    params.height = Utilities.pxFromDp(190, getResources().getDisplayMetrics());
                    cropView.setLayoutParams(params);
                    cropView.requestLayout();
                    cropView.invalidate();
                    cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                                cropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            initCrop();
                            scanLine.clearAnimation();
                            scanLine.startAnimation(scanLineAnimation);
                            restartPreviewAfterDelay(0);
                        }
                    });
                }
                changeTab(BarCode_Tab);
                break;
            }
            case R.id.cameraLayout: {
                changeTab(Camera_Tab);
                break;
            }
            // Toggles the torch for the scan tabs. flashOn and the button look change only when
            // CameraManager reports success, so a failed call leaves the UI matching the hardware.
            case R.id.flashLayout: {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    if (flashOn) {
                        if (cameraManager.turnOffFlash()) {
                            flashOn = false;
                            flashImage.setSelected(false);
                            flashTipText.setSelected(false);
                            flashTipText.setText("触摸照亮");
                        }
                    } else {
                        if (cameraManager.turnOnFlash()) {
                            flashOn = true;
                            flashImage.setSelected(true);
                            flashTipText.setSelected(true);
                            flashTipText.setText("关闭闪光灯");
                        }
                    }
                } else {
                    Toast.makeText(this, "您的手机没有闪光灯!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.cameraFlash: {
                // Photo-tab flash toggle. Its selected state is kept across tab switches, and
                // changeTab reapplies it whenever the photo tab is entered.
                cameraFlashButton.setSelected(cameraFlashButton.isSelected() ? false : true);
                if (cameraFlashButton.isSelected()) {
                    cameraManager.openFlash();
                } else {
                    cameraManager.turnOffFlash();
                }
                break;
            }
            case R.id.takePicture: {
                takePicture();
                break;
            }
            case R.id.servicesClose: {
                hidePicturePreview();
                break;
            }
            case R.id.serviceProviderLayout: {
                hideServiceProviderView();
                break;
            }
        }
    }

    /**
     * Tab ids stored in mCurrentTab; -1 means no tab has been chosen yet.
     */
    private final static int QRCode_Tab = 1;
    private final static int BarCode_Tab = 2;
    private final static int Camera_Tab = 3;

    /**
     * Does nothing when the tab is already current. Otherwise it clears every tab's selected look,
     * hides the photo buttons and selects the new tab. When the camera tab is left it restores the
     * live scan, and when the camera tab is entered it stops scanning and moves the flash from the
     * scan tabs to the photo button.
     */
    private void changeTab(int currentTab) {
        Logger.e(TAG, "QRCodeScanActivity.changeTab(int tabIndex)");
        Logger.e(TAG, "tabIndex=" + currentTab);
        if (mCurrentTab != currentTab) {
            qrCodeImage.setSelected(false);
            qrCodeTitleView.setSelected(false);
            qrCodeTipView.setSelected(false);
            barCodeImage.setSelected(false);
            barCodeTitleView.setSelected(false);
            barCodeTipView.setSelected(false);
            cameraImage.setSelected(false);
            cameraTitleView.setSelected(false);
            cameraTipView.setSelected(false);
            cameraFlashButton.setVisibility(View.GONE);
            takePictureButton.setVisibility(View.GONE);
            switch (currentTab) {
                case QRCode_Tab: {
                    qrCodeImage.setSelected(true);
                    qrCodeTitleView.setSelected(true);
                    qrCodeTipView.setSelected(true);
                    break;
                }
                case BarCode_Tab: {
                    barCodeImage.setSelected(true);
                    barCodeTitleView.setSelected(true);
                    barCodeTipView.setSelected(true);
                    break;
                }
                case Camera_Tab: {
                    cameraImage.setSelected(true);
                    cameraTitleView.setSelected(true);
                    cameraTipView.setSelected(true);
                    cameraFlashButton.setVisibility(View.VISIBLE);
                    takePictureButton.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // mCurrentTab still holds the previous tab here. Leaving the photo tab therefore
            // restarts decoding, shows the scan frame and its animation, switches off the photo
            // flash, and hides the photo frame before the new tab is stored.
            if (mCurrentTab == Camera_Tab) {
                restartPreviewAfterDelay(0);
                captureContainer.setVisibility(View.VISIBLE);
                scanLine.startAnimation(scanLineAnimation);
                cameraManager.turnOffFlash();
                capturePictureContainer.setVisibility(View.INVISIBLE);
            }
            mCurrentTab = currentTab;
            // Entering the photo tab: decoding stops, the scan frame and its animation are hidden,
            // and the photo frame with its pinch handling is shown.
            if (mCurrentTab == Camera_Tab) {
                stopScan();
                scanLineAnimation.cancel();
                scanLine.clearAnimation();
                captureContainer.setVisibility(View.INVISIBLE);
                capturePictureContainer.setVisibility(View.VISIBLE);
                // A torch left on from a scan tab is switched off, and the scan-tab flash UI is
                // reset, but only if the hardware call succeeds.
                if (flashOn) {
                    if (cameraManager.turnOffFlash()) {
                        flashOn = false;
                        flashImage.setSelected(false);
                        flashTipText.setSelected(false);
                        flashTipText.setText("触摸照亮");
                    }
                }
                // Reapplies the photo button's remembered flash choice.
                if (cameraFlashButton.isSelected()) {
                    cameraManager.openFlash();
                } else {
                    cameraManager.turnOffFlash();
                }
            }
        }
    }

    /**
     * Only RESULT_OK replies are handled; super is also called only in that case. The picked
     * image's path comes from the Uri, or from the whole intent if that gives nothing. On the
     * photo tab the image is previewed. On the scan tabs it is read as a code and passed to
     * checkMsg.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == mAlbumRequestCode) {
                Uri uri = data.getData();
                try {
                    String path = ImageUtils.getPathFromUri(this, uri);
                    if (TextUtils.isEmpty(path)) {
                        path = ImageUtils.getPathFromIntent(this, data);
                    }
                    if (!TextUtils.isEmpty(path)) {
                        if (Camera_Tab == mCurrentTab) {
                            handleCameraPickPicture(path);
                            return;
                        } else {
                            // The image is loaded down-sampled to about 256 by 256, and the
                            // returned Result supplies the text and format. A null Result or empty
                            // text leads to the "cannot recognise" toast.
                            Result result = io.dcloud.feature.barcode.b.b.a(ImageUtils.decodeSampledBitmap(path, 256, 256));
                            String resultVal = null;
                            if (result != null) {
                                resultVal = result.getText();
                            }
                            if (TextUtils.isEmpty(resultVal)) {
                                Toast.makeText(that.getApplicationContext(), "无法识别此图片", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Text is trimmed before matching, the same as live decodes in
                            // handleDecode.
                            checkMsg(resultVal.trim(), result.getBarcodeFormat().name());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(that.getApplicationContext(), "图片获取失败", Toast.LENGTH_SHORT).show();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CameraManager is built on every resume because onPause closes the driver.
        // captureHandler is cleared so initCamera creates one for this camera.
        cameraManager = new CameraManager(getApplication());
        captureHandler = null;
        if (hasSurface) {
            initCamera(surfaceView.getHolder());
        } else {
            surfaceView.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
        if (isReturnFromSettings) {
            isReturnFromSettings = false;
            restartPreviewAfterDelay(3000);
        }
    }

    /**
     * The handler is quit and cleared before the camera is closed, so no later restart or decode
     * request reaches the closed camera. The surface callback is removed only while no surface
     * exists, mirroring where onResume added it.
     */
    @Override
    protected void onPause() {
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.close();
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    /**
     * Stops a pending photo save so it sends no message, and drops queued handler messages. It
     * also clears the scan line and preview animations. Some fields are nulled here, which is why
     * the hide animation's end listener checks them for null.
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
        if (mSaveBitmapTask != null) {
            mSaveBitmapTask.setStop(true);
        }
        mSaveBitmapTask = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
        if (takePictureResultLayout != null) {
            takePictureResultLayout.clearAnimation();
        }
        takePictureResultLayout = null;
        super.onDestroy();
    }

    /**
     * hasSurface makes sure initCamera runs only once per surface, even if the callback comes
     * again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Logger.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Clearing the flag makes the next onResume wait for surfaceCreated before opening the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Beep and vibration happen before the null and empty checks, so an empty result still gives
     * feedback but is otherwise ignored.
     */
    public void handleDecode(com.google.zxing.Result rawResult, Bundle bundle) {
        Logger.e(TAG, "QRCodeScanActivity.handleDecode(Result rawResult, Bundle bundle)");
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        if (rawResult == null) {
            return;
        }
        if (TextUtils.isEmpty(rawResult.getText())) {
            return;
        }
        checkMsg(rawResult.getText().trim(), rawResult.getBarcodeFormat().name());
    }

    /**
     * mTakingPicture blocks a second shot until saveTakPictureEnd clears it, or until the shot
     * fails. The crop frame is measured right before the shot so any pinch resize is included.
     */
    private void takePicture() {
        Logger.e(TAG, "QRCodeScanActivity.takePicture()");
        if (!mTakingPicture) {
            mTakingPicture = true;
            initCameraCrop();
            try {
                cameraManager.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The Camera API stops the preview after a picture is taken, so the
                        // preview is restarted before the image is processed.
                        cameraManager.startPreview();
                        handleTakePicture(data, camera);
                    }
                });
            } catch (Exception e) {
                // If takePicture throws, the flag is reset and the preview is restarted so the
                // user can try again.
                mTakingPicture = false;
                Toast.makeText(that, "拍照失败，请重试！", Toast.LENGTH_LONG).show();
                cameraManager.startPreview();
            }
        }
    }

    /**
     * Turns the JPEG bytes into a bitmap matching the on-screen crop frame, then saves it in the
     * background and shows it. mTakingPicture is left set on success and cleared later by
     * saveTakPictureEnd.
     */
    private void handleTakePicture(byte[] data, Camera camera) {
        Logger.e(TAG, "QRCodeScanActivity.handleTakePicture(byte[] data,Camera camera)");
        if (data == null) {
            mTakingPicture = false;
            return;
        }
        long start = System.currentTimeMillis();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Logger.e(TAG, "data转Bitmap耗时=" + (System.currentTimeMillis() - start));
        Rect pictureCropRect = null;
        if (camera != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            Logger.e(TAG, "screenWidth=" + screenWidth + " screenHeight=" + screenHeight);
            Camera.Size pictureSize = camera.getParameters().getPictureSize();
            Logger.e(TAG, "Camera.Size.PictureSize.width=" + pictureSize.width + " Camera.Size.PictureSize.height=" + pictureSize.height);
            // Scaling is needed when the picture's short side is larger than the screen width. For
            // example, a 1920x1080 picture on a 720px-wide screen gives rate 1.5000. A screen crop
            // of 400x300 at left 160, top 200 becomes left 240, top 300, width 600, height 450,
            // right 840 and bottom 750.
            if (screenWidth < pictureSize.height) {
                pictureCropRect = new Rect();
                BigDecimal rate = new BigDecimal(pictureSize.height).divide(new BigDecimal(screenWidth), 4, BigDecimal.ROUND_HALF_UP);
                int width = new BigDecimal(mCameraCropRect.width()).multiply(new BigDecimal(rate.floatValue())).intValue();
                int height = new BigDecimal(mCameraCropRect.height()).multiply(new BigDecimal(rate.floatValue())).intValue();
                pictureCropRect.left = new BigDecimal(mCameraCropRect.left).multiply(new BigDecimal(rate.floatValue())).intValue();
                pictureCropRect.top = new BigDecimal(mCameraCropRect.top).multiply(new BigDecimal(rate.floatValue())).intValue();
                pictureCropRect.right = pictureCropRect.left + width;
                pictureCropRect.bottom = pictureCropRect.top + height;
            }
        }
        start = System.currentTimeMillis();
        // The picture is treated as turned a quarter turn from the portrait screen. The screen top
        // becomes x, the picture height minus the screen right becomes y, and width and height
        // swap. In the example: x 300, y 1080-840=240, width 450, height 600.
        Bitmap corpBitmap = Bitmap.createBitmap(bitmap, pictureCropRect != null ? pictureCropRect.top : mCameraCropRect.top, bitmap.getHeight() - (pictureCropRect != null ? pictureCropRect.right : mCameraCropRect.right), pictureCropRect != null ? pictureCropRect.height() : mCameraCropRect.height(), pictureCropRect != null ? pictureCropRect.width() : mCameraCropRect.width());
        Logger.e(TAG, "Bitmap裁切耗时=" + (System.currentTimeMillis() - start));
        // createBitmap can return its source unchanged, so the source is recycled only when a new
        // object came back. The same check guards each later recycle.
        if (corpBitmap != bitmap) {
            bitmap.recycle();
        }
        Bitmap scaledBitmap = null;
        if (pictureCropRect != null) {
            start = System.currentTimeMillis();
            // Scales the crop back to screen size with its sides still swapped. The new width is
            // the screen crop height; the new height is the screen crop height divided by the
            // picture crop height, times the picture crop width. Example: 300/450 rounds to
            // 0.6667, times 600 gives 400, so the result is 300x400.
            int destHeight = new BigDecimal(mCameraCropRect.height()).divide(new BigDecimal(pictureCropRect.height()), 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(pictureCropRect.width())).intValue();
            scaledBitmap = Bitmap.createScaledBitmap(corpBitmap, mCameraCropRect.height(), destHeight, false);
            Logger.e(TAG, "Bitmap缩放耗时=" + (System.currentTimeMillis() - start));
            if (scaledBitmap != corpBitmap) {
                corpBitmap.recycle();
            }
        }
        start = System.currentTimeMillis();
        // A 90-degree rotation turns the swapped crop upright. In the example, 300x400 becomes
        // 400x300, the size of the on-screen frame.
        bitmap = ImageUtils.rotateBitmap(scaledBitmap != null ? scaledBitmap : corpBitmap, 90);
        Logger.e(TAG, "Bitmap旋转耗时=" + (System.currentTimeMillis() - start));
        if (scaledBitmap != null) {
            if (bitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }
        } else {
            if (bitmap != corpBitmap) {
                corpBitmap.recycle();
            }
        }
        File file = new File(PICTURE_SAVE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Saved at JPEG quality 100 on the CacheManager handler. The preview is shown at once from
        // the in-memory bitmap without waiting for the file. Only the latest task is kept, so
        // onDestroy can stop it.
        String savePath = PICTURE_SAVE_PATH + System.currentTimeMillis() + ".jpg";
        mSaveBitmapTask = new SaveBitmapTask(bitmap, savePath, 100, mHandler);
        CacheManager.getHandler().post(mSaveBitmapTask);
        showRecognizedPicture(savePath, bitmap);
    }

    /**
     * A picked image is previewed in place; mPicturePath will point at the original file. Its size
     * is read first without decoding pixels. An image wider than the screen is decoded and then
     * scaled to the screen width, keeping its aspect ratio. Example: 1440x2560 on a 720px screen
     * gives rate 0.5000, so the height is 1280. Empty paths are ignored.
     */
    private void handleCameraPickPicture(String path) {
        Logger.e(TAG, "QRCodeScanActivity.handleCameraPickPicture(String path)");
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > getResources().getDisplayMetrics().widthPixels) {
                int destHeight = new BigDecimal(getResources().getDisplayMetrics().widthPixels).divide(new BigDecimal(options.outWidth), 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(options.outHeight)).intValue();
                options.inJustDecodeBounds = false;
                Bitmap selectedBitmap = BitmapFactory.decodeFile(path, options);
                bitmap = Bitmap.createScaledBitmap(selectedBitmap, getResources().getDisplayMetrics().widthPixels, destHeight, false);
                selectedBitmap.recycle();
            } else {
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            showRecognizedPicture(path, bitmap);
        }
    }

    private void showRecognizedPicture(String path, Bitmap bitmap) {
        Logger.e(TAG, "QRCodeScanActivity.handleShowNeedRecognitionPicture(Bitmap bitmap)");
        Logger.e(TAG, "path=" + path);
        if (bitmap != null) {
            mPicturePath = "file://" + path;
            if (-1 == mCameraTakePictureHeight) {
                // Measured on the first preview and then cached, so it depends on the services
                // layout having been laid out at that point.
                mCameraTakePictureHeight = getResources().getDisplayMetrics().heightPixels - findViewById(R.id.servicesLayout).getHeight();
            }
            Logger.e(TAG, "bitmap.getHeight()=" + bitmap.getHeight());
            Logger.e(TAG, "mCameraTakePictureHeight=" + mCameraTakePictureHeight);
            if (bitmap.getHeight() >= mCameraTakePictureHeight) {
                cameraPictureFull.setBackgroundDrawable(new BitmapDrawable(bitmap));
                cameraPictureFull.setVisibility(View.VISIBLE);
                cameraPictureView.setVisibility(View.INVISIBLE);
                cameraPictureLayout.setVisibility(View.INVISIBLE);
                cameraPictureFull.getLayoutParams().height = bitmap.getHeight();
                cameraPictureFull.getLayoutParams().width = bitmap.getWidth();
                cameraPictureFull.requestLayout();
                cameraPictureFull.invalidate();
            } else {
                cameraPictureView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                cameraPictureView.setVisibility(View.VISIBLE);
                cameraPictureLayout.setVisibility(View.VISIBLE);
                cameraPictureFull.setVisibility(View.INVISIBLE);
                cameraPictureView.getLayoutParams().height = bitmap.getHeight();
                cameraPictureView.getLayoutParams().width = bitmap.getWidth();
                cameraPictureView.requestLayout();
                cameraPictureView.invalidate();
            }
            showPicturePreview();
            // The services grid is filled once, with the service list present on the first
            // preview; later previews reuse that adapter and list. Tapping a service passes its
            // app list on to showServiceProviderView.
            if (pictureAdapter == null) {
                pictureAdapter = new PictureServiceAdapter(that);
                pictureGridView.setAdapter(pictureAdapter);
                pictureAdapter.setServices(PictureRecognitionManager.getInstance(that).getResponse().getServices());
                pictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showServiceProviderView(pictureAdapter.getServices().get(position).getApps());
                    }
                });
            }
        }
    }

    /**
     * Called on the main thread by CustomHandler once the saved file exists. Clearing
     * mTakingPicture is what allows the next shot.
     */
    public void saveTakPictureEnd(String bitmapPath) {
        Logger.e(TAG, "QRCodeScanActivity.saveTakPictureEnd(String path)");
        Logger.e(TAG, "path=" + bitmapPath);
        String path = "file://" + bitmapPath;
        mTakingPicture = false;
    }

    /**
     * The fade-in is built once and reused. The result layer becomes visible when the animation
     * starts and fades from 0.2 to full opacity over 300ms.
     */
    private void showPicturePreview() {
        Logger.e(TAG, "QRCodeScanActivity.showNeedRecognitionPicture()");
        if (showPictureAnimation == null) {
            showPictureAnimation = new AlphaAnimation(0.2f, 1.0f);
            showPictureAnimation.setDuration(300);
            showPictureAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    takePictureResultLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        takePictureResultLayout.startAnimation(showPictureAnimation);
    }

    /**
     * Fades the result layer out over 200ms and hides it, along with both picture views, only when
     * the animation ends. The null checks cover fields that onDestroy clears while the animation
     * may still be running.
     */
    private void hidePicturePreview() {
        Logger.e(TAG, "QRCodeScanActivity.hideNeedRecognitionPicture()");
        if (hidePictureAnimation == null) {
            hidePictureAnimation = new AlphaAnimation(1.0f, 0.0f);
            hidePictureAnimation.setDuration(200);
            hidePictureAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (takePictureResultLayout != null) {
                        takePictureResultLayout.setVisibility(View.INVISIBLE);
                    }
                    if (cameraPictureFull != null) {
                        cameraPictureFull.setVisibility(View.INVISIBLE);
                    }
                    if (cameraPictureView != null) {
                        cameraPictureView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        takePictureResultLayout.startAnimation(hidePictureAnimation);
    }

    /**
     * A null list is ignored, and a single provider is opened straight away without showing the
     * layer. Two providers give 2 columns at 164dp width (30 + 67*2); three or more give 3 columns
     * at 261dp (30*2 + 67*3). An empty list gives 1 column at width 0, and the layer still fades
     * in.
     */
    private void showServiceProviderView(ArrayList<PictureRecognitionBean> data) {
        Logger.e(TAG, "QRCodeScanActivity.showPictureRecognitionServiceProviderView(ArrayList<PictureRecognitionBean> data)");
        Logger.e(TAG, "data=" + data);
        if (data != null) {
            if (1 == data.size()) {
                openServiceProviderApp(data.get(0));
            } else {
                int width;
                int columnNum;
                if (2 == data.size()) {
                    width = Utilities.pxFromDp(30 + 67 * 2, getResources().getDisplayMetrics());
                    columnNum = 2;
                } else if (3 <= data.size()) {
                    columnNum = 3;
                    width = Utilities.pxFromDp(30 * 2 + 67 * 3, getResources().getDisplayMetrics());
                } else {
                    columnNum = 1;
                    width = 0;
                }
                serviceProviderGrid.setNumColumns(columnNum);
                serviceProviderGrid.getLayoutParams().width = width;
                pictureGridView.requestLayout();
                pictureGridView.invalidate();
                if (serviceProviderAdapter == null) {
                    serviceProviderAdapter = new PictureProviderAdapter(that);
                    serviceProviderGrid.setAdapter(serviceProviderAdapter);
                    // Set once, when the adapter is first made. It replaces the hide-only listener
                    // from initUI, so from then on tapping a provider opens it.
                    serviceProviderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            PictureRecognitionBean item = serviceProviderAdapter.getProviders().get(position);
                            if (item != null) {
                                Logger.e(TAG, "item=" + item.getName());
                                openServiceProviderApp(item);
                            }
                        }
                    });
                }
                serviceProviderAdapter.setProviders(data);
                if (showProviderAnimation == null) {
                    showProviderAnimation = new AlphaAnimation(0.2f, 1.0f);
                    showProviderAnimation.setDuration(300);
                    showProviderAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            serviceProviderLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                serviceProviderLayout.startAnimation(showProviderAnimation);
            }
        }
    }

    private void hideServiceProviderView() {
        Logger.e(TAG, "QRCodeScanActivity.hidePictureRecognitionServiceProviderView()");
        if (hideProviderAnimation == null) {
            hideProviderAnimation = new AlphaAnimation(1.0f, 0.0f);
            hideProviderAnimation.setDuration(200);
            hideProviderAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (serviceProviderLayout != null) {
                        serviceProviderLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        serviceProviderLayout.startAnimation(hideProviderAnimation);
    }

    /**
     * Builds the launch data for a provider. For type "richurl" its rich URL is used, and for type
     * "arguments" its arguments are used; in both, "$0" is replaced by mPicturePath. Other types
     * launch with both set to null. A null bean is ignored.
     */
    private void openServiceProviderApp(PictureRecognitionBean bean) {
        Logger.e(TAG, "QRCodeScanActivity.openPictureRecognitionServiceProviderApp()");
        Logger.e(TAG, "bean=" + bean);
        if (bean != null) {
            Logger.e(TAG, "item=" + bean.getName());
            String richUrl = null;
            String arguments = null;
            if ("richurl".equals(bean.getType())) {
                if (!TextUtils.isEmpty(bean.getRichUrl())) {
                    richUrl = bean.getRichUrl().replace("$0", mPicturePath);
                }
            } else if ("arguments".equals(bean.getType())) {
                if (!TextUtils.isEmpty(bean.getArguments())) {
                    arguments = bean.getArguments().replace("$0", mPicturePath);
                }
            }
            StreamAppManager.getInstance().startApplicationMultiParames(bean.getAppId(), bean.getName(), richUrl, arguments, null, 4, "barcode");
        }
    }

    /**
     * Throws if no holder is given. Returns early when the camera is already open, because
     * onResume and surfaceCreated can both reach this method. The capture handler is created with
     * the QR tab's decode mode value. Any IOException or RuntimeException shows an error dialog
     * that closes the screen.
     */
    @SuppressWarnings("deprecation")
    private void initCamera(SurfaceHolder surfaceHolder) {
        Logger.e(TAG, "QRCodeScanActivity.initCamera(SurfaceHolder surfaceHolder)");
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Logger.d(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.open(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, cameraManager, 768);
            }
            // cropRect needs the camera's preview size, so it can only be computed after the
            // camera opens.
            initCrop();
        } catch (IOException ioe) {
            Logger.w(TAG, ioe);
            showCameraErrorAndExit();
        } catch (RuntimeException e) {
            Logger.d(TAG, "Unexpected error initializing camera", e);
            showCameraErrorAndExit();
        }
    }

    /**
     * Both the OK button and cancelling the dialog finish the activity, so the user always leaves
     * a screen whose camera failed to open.
     */
    private void showCameraErrorAndExit() {
        Logger.e(TAG, "QRCodeScanActivity.displayFrameworkBugMessageAndExit()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(com.facebook.yoga.R.string.app_name));
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Called with 0 after a tab switch and with 3000 after a dialog closes or on return from
     * settings, so scanning pauses while the user reads a result.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        Logger.e(TAG, "QRCodeScanActivity.restartPreviewAfterDelay(long delayMS)");
        Logger.e(TAG, "delayMS=" + delayMS);
        // Without a capture handler, for example before the camera opens, a restart request is
        // dropped. restartPreview runs before the delayed message is queued.
        if (captureHandler != null) {
            captureHandler.restartPreview();
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    /**
     * Pauses decoding without closing the camera. Does nothing while no capture handler exists.
     */
    private void stopScan() {
        Logger.e(TAG, "QRCodeScanActivity.stopScan()");
        if (captureHandler != null) {
            captureHandler.stopDecode();
        }
    }

    /**
     * Last value computed by initCrop; null until the camera has opened once.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Takes the scan frame's position in the window, adjusts it for the status bar, and scales it
     * into preview pixels. Example: screen 720x1280, preview 1920x1080, so 720 < 1080 and rate is
     * 1.5. A 500x500 frame at 110,300 becomes left 165, top 450, right 915, bottom 1200. If no
     * dimension is exceeded, the rect stays in screen pixels.
     */
    private void initCrop() {
        Logger.e(TAG, "QRCodeScanActivity.initCrop()");
        int cameraWidth = 0;
        int cameraHeight = 0;
        int[] location = new int[2];
        cropView.getLocationInWindow(location);
        int cropLeft = location[0];
        // When the status bar placeholder is not shown, the window starts below the status bar, so
        // its height is subtracted to match the window offset.
        int cropTop = location[1] - (statusBarView != null && statusBarView.getVisibility() == View.VISIBLE ? 0 : mStatusBarHeight);
        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();
        cropRect = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
        // Names are swapped because the preview size is given in landscape: screen height is
        // compared with the preview width, and screen width with the preview height.
        int horizontalPixels = getResources().getDisplayMetrics().heightPixels;
        int verticalPixels = getResources().getDisplayMetrics().widthPixels;
        Camera.Size previewSize = cameraManager.getPreviewSize();
        boolean scale = false;
        // The screen width check comes first; the height check is used only when the width fits.
        if (verticalPixels < previewSize.height) {
            scale = true;
            cameraWidth = previewSize.height;
            cameraHeight = verticalPixels;
        } else if (horizontalPixels < previewSize.width) {
            scale = true;
            cameraWidth = previewSize.width;
            cameraHeight = horizontalPixels;
        }
        if (scale) {
            BigDecimal rate = new BigDecimal(cameraWidth).divide(new BigDecimal(cameraHeight), 4, BigDecimal.ROUND_HALF_UP);
            int width = new BigDecimal(cropRect.width()).multiply(new BigDecimal(rate.floatValue())).intValue();
            int height = new BigDecimal(cropRect.height()).multiply(new BigDecimal(rate.floatValue())).intValue();
            cropRect.left = new BigDecimal(cropRect.left).multiply(new BigDecimal(rate.floatValue())).intValue();
            cropRect.top = new BigDecimal(cropRect.top).multiply(new BigDecimal(rate.floatValue())).intValue();
            cropRect.right = cropRect.left + width;
            cropRect.bottom = cropRect.top + height;
        }
        Logger.e(TAG, "mCropRect=" + cropRect);
    }

    /**
     * Records the photo frame's current on-screen rectangle for handleTakePicture. The top is
     * corrected for the status bar in the same way as initCrop.
     */
    private void initCameraCrop() {
        Logger.e(TAG, "QRCodeScanActivity.initCameraCrop()");
        int horizontalPixels = cameraManager.getScreenResolution().y;
        int verticalPixels = cameraManager.getScreenResolution().x;
        int[] location = new int[2];
        capturePictureCropView.getLocationOnScreen(location);
        int cropLeft = location[0];
        int cropTop = location[1] - (statusBarView != null && statusBarView.getVisibility() == View.VISIBLE ? 0 : mStatusBarHeight);
        int cropWidth = capturePictureCropView.getWidth();
        int cropHeight = capturePictureCropView.getHeight();
        mCameraCropRect = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
        Logger.e(TAG, "mCameraCropRect=" + mCameraCropRect);
        Logger.e(TAG, "mCameraCropRect.height()=" + mCameraCropRect.height());
        Logger.e(TAG, "mCameraCropRect.width()=" + mCameraCropRect.width());
    }

    /**
     * Returns true for every event so the container receives the whole gesture. Only two-finger
     * moves change anything; the other cases only log. The size and finger positions are recorded
     * when the second finger goes down. Those baselines are then reset after each move, so every
     * move adds only its own change.
     */
    private boolean handleTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                Logger.e(TAG, "MotionEvent.ACTION_DOWN");
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                Logger.e(TAG, "MotionEvent.ACTION_POINTER_DOWN");
                // Captures the frame's current size and both finger positions as the starting
                // point for the pinch.
                if (2 == event.getPointerCount()) {
                    mCropWidth = capturePictureCropView.getWidth();
                    mCropHeight = capturePictureCropView.getHeight();
                    mTouchPoint0.set((int) event.getX(0), (int) event.getY(0));
                    mTouchPoint1.set((int) event.getX(1), (int) event.getY(1));
                    mLastSpan = spacing(event);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                Logger.e(TAG, "MotionEvent.ACTION_POINTER_UP");
                break;
            }
            case MotionEvent.ACTION_UP: {
                Logger.e(TAG, "MotionEvent.ACTION_UP");
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // 双指张开缩放范围
                if (2 == event.getPointerCount()) {
                    float span = spacing(event);
                    int diffX0 = (int) Math.abs(event.getX(0) - mTouchPoint0.x);
                    int diffY0 = (int) Math.abs(event.getY(0) - mTouchPoint0.y);
                    int diffX1 = (int) Math.abs(event.getX(1) - mTouchPoint1.x);
                    int diffY1 = (int) Math.abs(event.getY(1) - mTouchPoint1.y);
                    int diffX = 0;
                    int diffY = 0;
                    // The sign comes from whether the fingers moved apart (or kept their distance)
                    // or came closer. The amount is the total movement of both fingers. Example:
                    // finger 0 moves 5,3 and finger 1 moves 7,4 while spreading, so a 400x300
                    // frame becomes 412x307.
                    if (mLastSpan <= span) {
                        diffX = diffX1 + diffX0;
                        diffY = diffY0 + diffY1;
                    } else {
                        diffX = -(diffX0 + diffX1);
                        diffY = -(diffY0 + diffY1);
                    }
                    int currentCropWidth = mCropWidth + diffX;
                    int currentCropHeight = mCropHeight + diffY;
                    // Each side is kept at no less than mMinCropSize, so pinching in stops at
                    // 60dp.
                    if (currentCropWidth < mMinCropSize) {
                        currentCropWidth = mMinCropSize;
                    }
                    if (currentCropHeight < mMinCropSize) {
                        currentCropHeight = mMinCropSize;
                    }
                    // Layout is requested only when the size really changed, which avoids a layout
                    // pass on every move event.
                    if (capturePictureCropView.getLayoutParams().width != currentCropWidth || capturePictureCropView.getLayoutParams().height != currentCropHeight) {
                        capturePictureCropView.getLayoutParams().width = currentCropWidth;
                        capturePictureCropView.getLayoutParams().height = currentCropHeight;
                        capturePictureCropView.requestLayout();
                        capturePictureCropView.invalidate();
                        capturePictureContainer.requestLayout();
                        capturePictureContainer.invalidate();
                    }
                    mLastSpan = span;
                    mCropWidth = currentCropWidth;
                    mCropHeight = currentCropHeight;
                    mTouchPoint0.set((int) event.getX(0), (int) event.getY(0));
                    mTouchPoint1.set((int) event.getX(1), (int) event.getY(1));
                }
                break;
            }
        }
        return true;
    }

    // 取触摸两个触点的距离
    private float spacing(MotionEvent event) {
        // Example: pointers at 0,0 and 30,40 give a distance of 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Handles decoded text in a fixed order, and the first match wins. A stream-app URL is
     * launched. Then RulesManager rules are tried, then any scheme-style URL opens in
     * BrowserActivity. Anything else shows a copy-or-search sheet. Every branch that starts
     * another screen also finishes this one.
     */
    private void checkMsg(final String msg, final String barcodeFormat) {
        Logger.e(TAG, "QRCodeScanActivity.checkMsg(final String msg)");
        Logger.e(TAG, "msg=" + msg);
        Logger.e(TAG, "barcodeFormat=" + barcodeFormat);
        // Matches an http, ftp or https address whose host is a domain with a 2 to 6 letter ending
        // or a dotted IPv4 form; find() accepts a match anywhere in the text.
        Pattern pattern = Pattern.compile("((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?", Pattern.CASE_INSENSITIVE);
        boolean isUrl = pattern.matcher(msg).find();
        if (isUrl) {
            // 试用应用方式打开正常的url,如果未能打开，认为不是应用的地址
            Intent intent = new Intent();
            intent.putExtra("url", msg);
            String appId = StreamAppUtils.parseAppId(intent);
            // All three conditions must hold: StreamAppUtils finds an app id, the host is a
            // stream-app host, and the text contains "__streamapp". Otherwise the text goes on to
            // rule matching.
            if (appId != null && isStreamAppHost(msg) && msg.contains("__streamapp")) {
                // The "__am" extra decides debug mode; when it is absent,
                // BaseInfo.checkTestOpenFile() gives the default.
                boolean debug = intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile());
                if (AuditManager.getInstance(that).isAudit()) {
                    StreamAppManager.recordSpecialApp(StreamAppManager.SPECIAL_APP_BARCODE, appId);
                    try {
                        // The from_barcode mark on the current stream-app context exists only
                        // while the start call runs; finally removes it even if the start throws.
                        // Exceptions are swallowed, so the screen still finishes.
                        addFromParameter();
                        StreamAppManager.getInstance().startApplicationUnStoreup(appId, intent, debug);
                    } catch (Exception e) {
                    } finally {
                        removeFromParameter();
                    }
                } else {
                    // Outside audit mode the app is not started; a web search for its app id opens
                    // instead.
                    AuditManager.getInstance(that).openBrowser(that, "https://www.baidu.com/s?wd=" + appId);
                }
                finish();
                return;
            }
        }
        // RulesManager may return a match at once, or report it later through the listener.
        // Closing its dialog restarts scanning after 3 seconds.
        ScanResult result = RulesManager.getInstance(that).getQrCode(that, msg, barcodeFormat, new QrCodeHandler.ScanListener() {
            @Override
            public void onResult(ScanResult result) {
                handleMatchResult(msg, result);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
                restartPreviewAfterDelay(3000);
            }
        });
        if (result != null) {
            handleMatchResult(msg, result);
            return;
        }
        // 是否是完整的url
        pattern = Pattern.compile("[a-zA-z]+://[^\\s]*");
        Matcher urlMatcher = pattern.matcher(msg);
        boolean isCompleteUrl = urlMatcher.find() && !TextUtils.isEmpty(urlMatcher.group());
        if (isCompleteUrl) {
            Intent intent = new Intent(that, BrowserActivity.class);
            intent.putExtra("WebUrl", msg);
            startActivity(intent);
            finish();
            return;
        }
        // The action sheet theme is set on the activity before the dialog is built from it.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheetDialog dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new ActionSheetDialog(that);
        } else {
            dialog = new ActionSheetDialog(that, android.R.style.Theme_Light_NoTitleBar);
        }
        if (dialog != null) {
            JSONArray jsArray = new JSONArray();
            try {
                JSONObject item1 = new JSONObject();
                item1.put("title", "复制到剪切板");
                jsArray.put(item1);
                JSONObject item2 = new JSONObject();
                item2.put("title", "搜百度");
                jsArray.put(item2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dialog.setCancelText("取消");
            dialog.setSheetTitle("扫描结果:" + msg);
            dialog.setItems(jsArray);
            final ActionSheetDialog finalDialog = dialog;
            dialog.setOnItemClickListener(new ActionSheetDialog.ActionSheetItemListener() {

                @Override
                public void onItemClick(int index) {
                    // Case 1 copies the text and shows a toast; case 2 opens a web search for it
                    // and finishes. Any index then cancels the sheet, which also triggers the
                    // dismiss listener below.
                    switch (index) {
                        case 1: {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(msg);
                            String sMsg = "拷贝到剪切板" + msg;
                            Toast.makeText(that, sMsg, Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 2: {
                            Intent intent = new Intent(that, BrowserActivity.class);
                            intent.putExtra("WebUrl", "https://www.baidu.com/s?wd=" + msg);
                            startActivity(intent);
                            finish();
                            break;
                        }
                    }
                    finalDialog.cancel();
                }
            });
            dialog.setCancelableOnTouchOutside(true);
            // Whether the sheet is chosen from, cancelled or tapped outside, its dismissal
            // restarts scanning after 3 seconds.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    restartPreviewAfterDelay(3000);
                }
            });
            dialog.showSheet();
        }
    }

    /**
     * Host matching ignores case, because the host is lowercased with Locale.US. It accepts the
     * exact host or any subdomain, since the suffix check needs a leading dot. "Foo.Apps.Example"
     * matches; "xapps.example" and a URL with no host do not.
     */
    private static boolean isStreamAppHost(String url) {
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("apps.example") || host.endsWith(".apps.example");
    }

    /**
     * Acts on a rule match by its action: "app", "browser", "toast" or "scheme". A null result or
     * any other action leaves the screen open. For "app", only url values "richurl" and
     * "arguments" act; both finish, and outside audit mode they open a browser page instead of
     * launching.
     */
    private void handleMatchResult(final String msg, ScanResult result) {
        Logger.e(TAG, "QRCodeScanActivity.handleQrCodeMatchResult(String msg,QRCodeMatchResult result)");
        Logger.e(TAG, "msg=" + msg);
        Logger.e(TAG, "result=" + result);
        if (result != null) {
            if ("app".equals(result.getAction())) {
                final String appId = result.getAppId();
                if ("richurl".equals(result.getUrl())) {
                    String richUrl = result.getRichUrl();
                    if (AuditManager.getInstance(that).isAudit()) {
                        StreamAppManager.getInstance().startApplicationMultiParames(appId, null, richUrl, null, null, 4, null);
                    } else {
                        AuditManager.getInstance(that).openBrowser(that, richUrl);
                    }
                    finish();
                } else if ("arguments".equals(result.getUrl())) {
                    String arguments = result.getArguments();
                    if (AuditManager.getInstance(that).isAudit()) {
                        StreamAppManager.getInstance().startApplicationMultiParames(appId, null, null, arguments, null, 4, null);
                    } else {
                        AuditManager.getInstance(that).openBrowser(that, "https://www.baidu.com/s?wd=" + appId);
                    }
                    finish();
                }
            } else if ("browser".equals(result.getAction())) {
                try {
                    Intent intent = new Intent(that, BrowserActivity.class);
                    intent.putExtra("WebUrl", result.getLink());
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("toast".equals(result.getAction())) {
                String dlgText = result.getToast();
                if (!TextUtils.isEmpty(dlgText)) {
                    Toast toast = Toast.makeText(that, dlgText, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                Intent intent = new Intent(that, BrowserActivity.class);
                if (msg.startsWith("http://") || msg.startsWith("https://")) {
                    intent.putExtra("WebUrl", msg);
                } else {
                    intent.putExtra("WebUrl", "https://www.baidu.com/s?wd=" + msg);
                }
                startActivity(intent);
                finish();
            } else if ("scheme".equals(result.getAction())) {
                String scheme = result.getScheme();
                if (!TextUtils.isEmpty(scheme)) {
                    String dlgText = result.getToast();
                    if (!TextUtils.isEmpty(dlgText)) {
                        Toast toast = Toast.makeText(that, dlgText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    try {
                        // Only schemes other than streamapp, http, https and ftp are launched
                        // externally. For those four the block is skipped and the screen simply
                        // finishes, with nothing opened.
                        if (!scheme.startsWith("streamapp://") && !scheme.startsWith("http://") && !scheme.startsWith("https://") && !scheme.startsWith("ftp://")) {
                            if (scheme.startsWith("intent://")) {
                                Intent intent = Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME);
                                intent.addCategory("android.intent.category.BROWSABLE");
                                intent.setComponent(null);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    intent.setSelector(null);
                                }
                                // With request code -1 this is a plain start; it launches only if
                                // another activity will handle the intent.
                                startActivityIfNeeded(intent, -1);
                            } else {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(scheme));
                                startActivity(intent);
                            }
                            finish();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If launching the scheme fails, the rule's link is preferred as a
                        // fallback and opened in BrowserActivity; the scheme itself is used only
                        // when no link is set.
                        String link = result.getLink();
                        if (!TextUtils.isEmpty(link)) {
                            scheme = link;
                        }
                        if (!TextUtils.isEmpty(scheme)) {
                            Intent intent = new Intent(that, BrowserActivity.class);
                            intent.putExtra("WebUrl", scheme);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                finish();
            }
        }
    }

    /**
     * Back closes the provider layer first, then the picture preview, and only then goes to the
     * default handling, which leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (serviceProviderLayout.getVisibility() == View.VISIBLE) {
                hideServiceProviderView();
                return true;
            }
            if (takePictureResultLayout.getVisibility() == View.VISIBLE) {
                hidePicturePreview();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The transition is overridden after super.finish. There is no enter animation, and the exit
     * uses the caller's CLOSE_ANIM resource or the default slide-out.
     */
    @Override
    public void finish() {
        super.finish();
        if (-1 != mCloseAnimRes) {
            overridePendingTransition(0, mCloseAnimRes);
        } else {
            overridePendingTransition(0, R.anim.dcloud_slide_right_out);
        }
    }

    /**
     * There are three outcomes. Devices where shortcuts are disabled get a toast. A blocked
     * shortcut permission (check result 1) pauses scanning and explains how to enable it in
     * settings. Otherwise the shortcut is created unless one is already found.
     */
    private void handleAddToDesk() {
        Logger.e(TAG, "QRCodeScanActivity.handleAddToDesk()");
        if (ShortcutCreateUtil.isDisableShort(that)) {
            Toast.makeText(that, "当前手机不支持创建快捷方式！", Toast.LENGTH_SHORT).show();
        } else {
            if (1 == AppPermissionUtil.getCheckShortcutOps(that)) {
                stopScan();
                AlertDialog.Builder builder = DialogUtil.initDialogTheme(that, true);
                String tips = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”-在打开的界面滚动到最下方-点击权限管理-滚动到最下方-点击桌面快捷方式-允许。";
                // Two device makers get tip text that matches their own settings screens; all
                // others get the general wording.
                if (Build.BRAND.equalsIgnoreCase(MobilePhoneModel.MEIZU)) {
                    tips = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”打开应用信息界面-权限管理-桌面快捷方式-允许。";
                } else if (Build.MANUFACTURER.equalsIgnoreCase(MobilePhoneModel.HUAWEI)) {
                    tips = "桌面快捷方式权限被禁用，无法在桌面安装本应用。请点击“前往设置权限”打开应用信息界面-权限-设置单项权限-创建桌面快捷方式-允许.";
                }
                builder.setTitle("开启“桌面快捷方式”权限").setMessage(tips).setPositiveButton("前往设置权限", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the trip to settings so onResume restarts scanning after 3 seconds
                        // when the user comes back.
                        isReturnFromSettings = true;
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(intent);
                    }
                }).setNegativeButton("不在桌面安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                // Any dismissal, including the "don't install" button, resumes scanning after 3
                // seconds.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        restartPreviewAfterDelay(3000);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                String result = shortCutIsExistOnDesk(that);
                // Only "short_cut_existing" stops creation. "unknown", "short_cut_none" and
                // "nopermissions" all go on to send the install broadcast.
                if ("short_cut_existing".equals(result)) {
                    Toast.makeText(that, "\"扫一扫\"快捷方式已存在！", Toast.LENGTH_SHORT).show();
                } else {
                    // The shortcut reopens the launcher activity with the QR_CODE_SCAN flag extra;
                    // the "duplicate" extra asks the launcher not to add a second copy.
                    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
                    shortcut.putExtra("duplicate", false); // 不允许重复创建
                    Intent launchIntent = new Intent();
                    launchIntent.setClassName(getPackageName(), Launcher.class.getName());
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra(QR_CODE_SCAN_SHORT_CUT_FLAG, 1);
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent); // 需要启动的应用的intent
                    // 添加应用到桌面的图标
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_scan_desk_icon);
                    shortcut.putExtra("android.intent.extra.shortcut.ICON", bitmap);
                    sendBroadcast(shortcut);
                    Toast.makeText(that, "\"扫一扫\"快捷方式已创建,如有重复请手动删除", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Marks the current stream-app context's intent with from_barcode and removes its
     * __start_from__ extra. removeFromParameter later takes away only the mark, so __start_from__
     * stays removed. Nothing happens when there is no manager or no current context.
     */
    private void addFromParameter() {
        Logger.e(TAG, "QRCodeScanActivity.addFromParameter()");
        if (StreamAppManager.getInstance() != null && StreamAppManager.getInstance().getCurrentContext() != null) {
            StreamAppManager.getInstance().getCurrentContext().getIntent().putExtra("from_barcode", true);
            StreamAppManager.getInstance().getCurrentContext().getIntent().removeExtra("__start_from__");
        }
    }

    private void removeFromParameter() {
        Logger.e(TAG, "QRCodeScanActivity.removeFromParameter()");
        if (StreamAppManager.getInstance() != null && StreamAppManager.getInstance().getCurrentContext() != null) {
            StreamAppManager.getInstance().getCurrentContext().getIntent().removeExtra("from_barcode");
        }
    }

    /**
     * Looks for this screen's shortcut in the launcher's data: first at the launcher's URI, then
     * at a fallback URI string. It queries rows whose title equals shortCutName. A row whose
     * intent holds both the flag and the launcher class name gives "short_cut_existing"; a row
     * with an empty intent gives "short_cut_none". No rows gives "short_cut_none", a READ_SETTINGS
     * error gives "nopermissions", and no URI leaves "unknown".
     */
    public String shortCutIsExistOnDesk(Context context) {
        Logger.e(TAG, "QRCodeScanActivity.shortCutIsExistOnDesk(Context context)");
        String result = "unknown";
        ContentResolver cr = context.getContentResolver();
        Uri uri = ShortCutUtil.getUriFromLauncher(context);
        if (uri == null) {
            String shortCutUri = ShortCutUtil.getShortCutUri(context);
            if (!TextUtils.isEmpty(shortCutUri)) {
                uri = Uri.parse(shortCutUri);
            }
        }
        if (uri != null) {
            String[] projection = new String[]{"title", "intent"};
            // 创建的快捷方式 应用名称是扫一扫
            String selection = "title=? ";
            String[] selectionArgs = new String[]{shortCutName};
            Cursor c = null;
            try {
                c = cr.query(uri, projection, selection, selectionArgs, null);
                if (c != null && c.getCount() > 0) {
                    result = "unknown";
                    while (c.moveToNext()) {
                        String intent = c.getString(c.getColumnIndex("intent"));
                        if (!TextUtils.isEmpty(intent)) {
                            if (intent.contains(QR_CODE_SCAN_SHORT_CUT_FLAG)) {
                                // 比较意图比较准确
                                if (intent.contains("com.android.launcher3.Launcher")) {
                                    result = "short_cut_existing";
                                }
                            }
                        } else {
                            result = "short_cut_none";
                        }
                    }
                } else {
                    result = "short_cut_none";
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                if (e.getMessage().contains("READ_SETTINGS")) {
                    result = "nopermissions";
                }
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes one bitmap to disk off the UI thread. The stop flag is checked before and after the
     * write. A message is sent only when the file exists and the handler is still reachable
     * through its SoftReference.
     */
    static class SaveBitmapTask implements Runnable {

        private boolean stop;
        private Bitmap bitmap;
        private String savePath;
        private int quality;
        private SoftReference<Handler> handlerRef;

        public SaveBitmapTask(Bitmap bitmap, String savePath, int quality, Handler handler) {
            Logger.e(TAG, "QRCodeScanActivity.SaveBitmapTask.SaveBitmapTask(Bitmap bitmap,String savePath,int quality,Handler handler)");
            Logger.e(TAG, "savePath=" + savePath);
            Logger.e(TAG, "quality=" + quality);
            this.bitmap = bitmap;
            this.savePath = savePath;
            this.quality = quality;
            handlerRef = new SoftReference<Handler>(handler);
        }

        /**
         * Set by onDestroy so a task that has not run yet skips the write, and one already writing
         * skips the message.
         */
        public void setStop(boolean stop) {
            Logger.e(TAG, "QRCodeScanActivity.SaveBitmapTask.setStop(boolean isStop)");
            Logger.e(TAG, "isStop=" + stop);
            this.stop = stop;
        }

        @Override
        public void run() {
            Logger.e(TAG, "QRCodeScanActivity.SaveBitmapTask.run()");
            if (!stop) {
                ImageUtils.saveBitmap(bitmap, savePath, quality);
                if (!stop && handlerRef != null && handlerRef.get() != null) {
                    File file = new File(savePath);
                    if (file.exists()) {
                        Message message = Message.obtain();
                        message.obj = savePath;
                        message.what = CustomHandler.WHAT_SAVE_BITMAP_END;
                        handlerRef.get().sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Built in onCreate on the main thread, so its messages run there. The WeakReference keeps a
     * pending save message from holding on to a finished activity.
     */
    static class CustomHandler extends Handler {

        private WeakReference<QRCodeScanActivity> activityRef;
        /**
         * Message code that SaveBitmapTask uses; its obj carries the saved file path.
         */
        private final static int WHAT_SAVE_BITMAP_END = 100001;

        public CustomHandler(QRCodeScanActivity qrCodeScanActivity) {
            Logger.e(TAG, "QRCodeScanActivity.CustomHandler.CustomHandler(QRCodeScanActivity qrCodeScanActivity)");
            Logger.e(TAG, "qrCodeScanActivity=" + qrCodeScanActivity);
            activityRef = new WeakReference<QRCodeScanActivity>(qrCodeScanActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.e(TAG, "QRCodeScanActivity.CustomHandler.handleMessage(Message msg)");
            Logger.e(TAG, "msg=" + msg);
            switch (msg.what) {
                case WHAT_SAVE_BITMAP_END: {
                    // The message is ignored once the activity has been collected, or if obj is
                    // not a String path.
                    if (activityRef != null && activityRef.get() != null && msg.obj instanceof String) {
                        activityRef.get().saveTakPictureEnd((String) msg.obj);
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
