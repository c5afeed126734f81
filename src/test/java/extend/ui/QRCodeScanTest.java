package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static io.dcloud.qapp.activity.QRCodeScanActivityTest.frameWithCode;
import static io.dcloud.qapp.activity.QRCodeScanActivityTest.pictureWithCode;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.launcher3.AppsPageTest;
import com.android.launcher3.Launcher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;

import extend.assist.AuditManager;
import extend.assist.PictureRecognitionManager;
import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.qapp.activity.QRCodeScanActivityTest;
import io.dcloud.qapp.extend.module.ShortcutModuleTest.LauncherFavorites;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** The scan screen as the home screen's swipe opens it, in full stream-app mode, over the back camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QRCodeScanTest.PictureCamera.class)
public class QRCodeScanTest {
	/** The opened camera, whose pictures are the test's JPEG. */
	@Implements(Camera.class)
	public static class PictureCamera extends QRCodeScanActivityTest.OpenedCamera {
		/**
		 * This is static because Robolectric creates the shadow instances itself. A test sets it
		 * before pressing the take-picture control.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
			// Calls the picture callback at once, on the caller's thread, with the test's JPEG and
			// the camera the parent shadow kept as last. The shutter and raw callbacks are
			// ignored.
			picture.onPictureTaken(jpeg, last);
		}
	}

	/**
	 * $0 is the whole scanned text and $1 is the first group. For example, "tel:10086" gives the
	 * toast "电话: tel:10086", and "isbn:9787111" gives the toast "已复制 9787111" and the arguments
	 * "{isbn:9787111}". The weather rule applies only to QR_CODE results.
	 */
	static final String RULES = "{\"version\":\"9\",\"ret\":1,\"type\":0,\"data\":["
			+ "{\"action\":\"app\",\"appid\":\"H5A1B2C01\",\"type\":[\"QR_CODE\"],\"match\":[\"^https?://weather\\\\.apps\\\\.example/\"],\"parameters\":{\"type\":\"richurl\",\"richurl\":\"http://weather.apps.example/\"}},"
			+ "{\"action\":\"toast\",\"toast\":\"电话: $0\",\"match\":[\"^tel:\\\\d+$\"]},"
			+ "{\"action\":\"scheme\",\"scheme\":\"$0\",\"url\":\"http://apps.example/market/$1\",\"match\":[\"^market://details\\\\?id=([\\\\w.]+)$\"]},"
			+ "{\"action\":\"list\",\"match\":[\"^isbn:(\\\\d+)$\"],\"list\":{\"items\":[{\"caption\":\"复制\",\"action\":\"clipboard\",\"toast\":\"已复制 $1\"},"
			+ "{\"caption\":\"比价\",\"action\":\"app\",\"appid\":\"H5A1B2C02\",\"parameters\":{\"type\":\"arguments\",\"arguments\":\"{isbn:$1}\"}}]}}]}";

	private final Application app = RuntimeEnvironment.getApplication();
	private final java.util.List<ActivityController<QRCodeScanActivity>> opened = new java.util.ArrayList<>();
	private QRCodeScanActivity activity;

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Before
	public void passStoreGate() {
		// commit() writes the flag synchronously, so it is stored before any activity reads it.
		app.getSharedPreferences("init", Context.MODE_PRIVATE).edit().putBoolean("1_streamapps_audit", true).commit();
		AuditManager.getInstance(app).release();
		// Registers camera 0 as back-facing, with orientation 90, so that the activity has a back
		// camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	@After
	public void release() {
		for (ActivityController<QRCodeScanActivity> controller : opened) {
			// Takes each opened activity through the rest of its lifecycle, so none is left
			// resumed while the next test runs.
			controller.pause().stop().destroy();
		}
		RulesManager.getInstance(app).release();
		PictureRecognitionManager.getInstance(app).release();
	}

	/** Opens the scanner as the swipe does, once its rules and picture services are loaded, with the test's rules. */
	private QRCodeScanActivity open() throws Exception {
		// Passes the close animation in the same way as the home screen's swipe.
		Intent intent = new Intent(app, QRCodeScanActivity.class).putExtra(QRCodeScanActivity.CLOSE_ANIM, R.anim.slide_out_to_left);
		opened.add(Robolectric.buildActivity(QRCodeScanActivity.class, intent).setup());
		activity = opened.get(opened.size() - 1).get();
		// Robolectric never creates a real surface, so each registered callback is sent
		// surfaceCreated by hand to start the preview. The loop runs over an array copy of the
		// callbacks.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		// Lets the work the activity queued at start finish before the test's rules are installed.
		AppsPageTest.drainWorker();
		RulesManager.getInstance(app).handleQrCodeRule(new JSONObject(RULES));
		// Runs the main-thread work queued by the steps above, so the screen is settled when
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private QRCodeScanActivity scanned(String text) throws Exception {
		// The result has no raw bytes and no result points, and no bitmap is passed. Only its text
		// and format matter here.
		open().handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The next started activity of the given class, skipping others. */
	private Intent started(Class<? extends Activity> type) {
		// Each call consumes the started-activity queue up to the first match, so any earlier
		// intents are dropped. It returns null once the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private static void pick(int item) {
		// The sheet is the first child of the latest dialog's content view. Its child 0 is the
		// title, so the items start at index 1.
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		sheet.getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPreviewFrameWithAnAppsCodeBeepsAndOpensTheAppOfItsRule() throws Exception {
		open();
		// The frame carries the code inside the activity's crop rectangle, the area the preview
		// scan reads.
		shadowOf(PictureCamera.last).invokePreviewCallback(frameWithCode("http://weather.apps.example/beijing", activity.getCropRect()));
		waitFor(activity::isFinishing);
		Intent app = started(MultiProcessBaseActivity.class);
		assertEquals("H5A1B2C01", app.getStringExtra("appid"));
		assertEquals("http://weather.apps.example/beijing", app.getStringExtra("direct_page"));
		// The start-source extra is asserted as the value 4 for a launch from a preview frame.
		assertEquals(4, app.getIntExtra("__start_from__", 0));
		// A played tone is the beep.
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void aStreamAppLinkOpensItsAppAndIsRecorded() throws Exception {
		// The app ID is taken from the path, and the app is recorded under the "barcode" key of
		// that preferences file.
		scanned("http://apps.example/H5A1B2C02?__streamapp");
		assertEquals("H5A1B2C02", started(MultiProcessBaseActivity.class).getStringExtra("appid"));
		assertEquals("H5A1B2C02", app.getSharedPreferences("streamapp_special_apps", Context.MODE_PRIVATE).getString("barcode", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void toastAndSchemeRulesRunTheirActions() throws Exception {
		scanned("tel:10086");
		assertEquals("电话: tel:10086", ShadowToast.getTextOfLatestToast());
		// The toast rule also opens a search for the whole text.
		assertEquals("https://www.baidu.com/s?wd=tel:10086", started(BrowserActivity.class).getStringExtra("WebUrl"));

		scanned("market://details?id=com.example.reader");
		// The scheme is "$0", so the view intent's data is the scanned text itself.
		Intent scheme = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, scheme.getAction());
		assertEquals("market://details?id=com.example.reader", scheme.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aListRulesSheetCopiesTheTextOrOpensAnAppWithIt() throws Exception {
		scanned("isbn:9787111");
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The title is "扫描结果:" followed by the text. pick(1) is the copy item.
		assertEquals("扫描结果:isbn:9787111", ((TextView) sheet.getChildAt(0)).getText().toString());
		pick(1);
		assertEquals("isbn:9787111", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已复制 9787111", ShadowToast.getTextOfLatestToast());

		scanned("isbn:9787111");
		// pick(2) is the second list item, which opens H5A1B2C02 with the filled-in arguments as
		// extras.
		pick(2);
		Intent opened = started(MultiProcessBaseActivity.class);
		assertEquals("H5A1B2C02", opened.getStringExtra("appid"));
		assertEquals("{isbn:9787111}", opened.getStringExtra("__extras__"));
	}

	@Test
	public void aTextNoRuleMatchesOpensTheBrowserForAUrlElseIsShownToCopyOrSearch() throws Exception {
		scanned("http://news.example/today");
		// A URL that no rule matches opens straight in the browser, with no sheet.
		assertEquals("http://news.example/today", started(BrowserActivity.class).getStringExtra("WebUrl"));

		scanned("hello scanner");
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("扫描结果:hello scanner", ((TextView) sheet.getChildAt(0)).getText().toString());
		pick(2);
		// Any other text gets the same sheet. Its second item searches for the raw text, with no
		// URL encoding.
		assertEquals("https://www.baidu.com/s?wd=hello scanner", started(BrowserActivity.class).getStringExtra("WebUrl"));
	}

	@Test
	public void anAlbumPictureIsDecodedAndOneWithoutACodeIsRefused() throws Exception {
		open().findViewById(R.id.album).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Passing null writes a picture that holds no code.
		File blank = pictureWithCode(new File(app.getCacheDir(), "blank.png"), null);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
		assertEquals("无法识别此图片", ShadowToast.getTextOfLatestToast());
		// A picture that can't be read keeps the screen open, so another picture can be picked.
		assertFalse(activity.isFinishing());

		File code = pictureWithCode(new File(app.getCacheDir(), "code.png"), "http://news.example/album");
		// The same pick request is answered a second time, now with a picture that holds a URL.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(code)));
		assertEquals("http://news.example/album", started(BrowserActivity.class).getStringExtra("WebUrl"));
	}

	@Test
	public void aTakenPictureOffersTheServersServicesWhoseProvidersOpenTheirAppsWithThePicture() throws Exception {
		// A 1280×960 blank frame is compressed as a quality-90 JPEG, which the shadow camera hands
		// back on takePicture.
		Bitmap shot = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		PictureCamera.jpeg = jpeg.toByteArray();
		open().findViewById(R.id.cameraLayout).performClick();
		activity.findViewById(R.id.takePicture).performClick();
		GridView services = activity.findViewById(R.id.gridview);
		// The server offers two services for the picture. The second is "识别路线".
		assertEquals(2, services.getAdapter().getCount());
		assertEquals("识别路线", ((TextView) services.getAdapter().getView(1, null, services).findViewById(R.id.name)).getText().toString());

		services.performItemClick(null, 0, 0);
		Intent ticket = started(MultiProcessBaseActivity.class);
		assertEquals("H5A1B2C03", ticket.getStringExtra("appid"));
		// direct_page is the service URL with the saved picture's file URI appended. The prefix is
		// cut off to get that URI.
		String picture = ticket.getStringExtra("direct_page").substring("http://trains.apps.example/ticket?picture=".length());
		assertTrue(picture, picture.startsWith("file://") && picture.endsWith(".jpg"));
		// The JPEG is written to disk asynchronously, so the test polls until the file exists.
		waitFor(() -> new File(picture.substring("file://".length())).isFile());

		services.performItemClick(null, 1, 1);
		GridView providers = activity.findViewById(R.id.serviceProviderGridview);
		assertEquals("地铁线路", ((TextView) providers.getAdapter().getView(0, null, providers).findViewById(R.id.name)).getText().toString());
		providers.performItemClick(null, 0, 0);
		// A provider opens its app with the launcher source "barcode" and JSON extras whose
		// picture is the same file URI.
		Intent opened = started(MultiProcessBaseActivity.class);
		assertEquals("H5A1B2C04", opened.getStringExtra("appid"));
		assertEquals("barcode", opened.getStringExtra("__launcher__"));
		assertEquals(picture, new JSONObject(opened.getStringExtra("__extras__")).getString("picture"));
	}

	@Test
	public void theFlashSwitchesTheTorchOnAndOff() throws Exception {
		// The flash feature is declared before opening, so the activity sees it when it is set up.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		open();
		// Supported modes are set after open(), once the camera exists to carry them.
		shadowOf(PictureCamera.last.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		activity.findViewById(R.id.flashLayout).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, PictureCamera.last.getParameters().getFlashMode());
		assertEquals("关闭闪光灯", ((TextView) activity.findViewById(R.id.flashTip)).getText().toString());
		activity.findViewById(R.id.flashLayout).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, PictureCamera.last.getParameters().getFlashMode());
		assertFalse(activity.findViewById(R.id.flashImg).isSelected());
	}

	@Test
	public void theDesktopShortcutOpensTheHomeScreenWithTheScanFlagAndIsRefusedOnceThere() throws Exception {
		shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
		// Registers the launcher favorites provider at the package name plus ".settings", the
		// authority the shortcut lookup queries.
		LauncherFavorites desk = Robolectric.setupContentProvider(LauncherFavorites.class, app.getPackageName() + ".settings");
		open().findViewById(R.id.addToDesk).performClick();
		// The install request is the most recent broadcast.
		Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("扫一扫", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Launcher.class.getName(), shortcut.getComponent().getClassName());
		// The shortcut opens Launcher with the scan flag set to 1.
		assertEquals(1, shortcut.getIntExtra(QRCodeScanActivity.QR_CODE_SCAN_SHORT_CUT_FLAG, 0));

		ContentValues row = new ContentValues();
		row.put("title", "扫一扫");
		row.put("intent", shortcut.toUri(0));
		// Stores a favorite whose intent is that shortcut's URI, so a second press finds it
		// already on the desk.
		desk.insert(Uri.parse("content://" + app.getPackageName() + ".settings/favorites"), row);
		int sent = shadowOf(app).getBroadcastIntents().size();
		activity.findViewById(R.id.addToDesk).performClick();
		assertEquals("\"扫一扫\"快捷方式已存在！", ShadowToast.getTextOfLatestToast());
		// Once the shortcut exists, the press only shows a toast and sends no new broadcast.
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}
}
