/*
 * Tests WebViewExt.onDownloadStart. The method first shows a confirm sheet built from the file
 * name and size. Once confirmed, it fetches the file from the server StandInServer.start() brings
 * up into the external Downloads folder. When the fetch finishes, a notification titled with the
 * file name is posted.
 */
package extend.ui;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.server.StandInServer;

/** A page's download asks first, then lands in the download folder with a notification. */
@RunWith(RobolectricTestRunner.class)
public class WebViewExtTest {
	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Test
	public void downloadAsksThenLandsInDownloadsWithANotification() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebViewExt webView = new WebViewExt(activity);
		// The activity is set explicitly because the confirm dialog is shown on it.
		webView.setActivity(activity);
		// The file name comes from the Content-Disposition header, and the length of 3 × 1048576
		// bytes appears as "3.0" after the name in the prompt.
		webView.onDownloadStart("http://stream.example/resource/icon?appid=H5A1B2C01", "", "attachment; filename=\"weather.png\"", "image/png", 3 * 1048576);

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The sheet is the first child of the dialog's content view: child 0 is the prompt text
		// and child 1 is the row whose second button confirms.
		ViewGroup sheet = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("是否下载文件weather.png3.0", ((TextView) sheet.getChildAt(0)).getText().toString());
		((ViewGroup) sheet.getChildAt(1)).getChildAt(1).performClick();
		// Confirming dismisses the sheet before the download starts.
		assertFalse(dialog.isShowing());

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download runs asynchronously, so the test waits for the first notification to
		// appear.
		waitFor(() -> shadowOf(notifications).size() != 0);
		// The file is saved under its header name in the Downloads folder of external storage.
		File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/weather.png");
		assertTrue(file.length() > 0);
		assertEquals("weather.png", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
	}
}
