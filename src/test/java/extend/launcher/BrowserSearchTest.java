/*
 * Runs the browser search box's two requests against the server started by StandInServer.
 * StreamSearchRunnable returns the apps the server finds for a word, and a row of
 * StreamSearchAdapter reports its app, with a type letter, to the item click listener.
 * SearchLogRunnable's report is then looked for as the last line of the reports log.
 */
package extend.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import extend.net.CallbackHandler;
import extend.net.ResultListener;
import extend.net.bean.BaseResponse;
import extend.net.bean.StreamSearchResponse;
import extend.ui.StreamSearchAdapter;
import io.dcloud.streamapps.R;
import standin.server.StandInServer;

/** What the browser's search box sends: the typed word to stream search (listed by the search server) and to the search log. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSearchTest {
	final List<BaseResponse> succeeded = new ArrayList<>();

	/**
	 * onFail adds nothing, so succeeded holds only successful responses, in the order they were
	 * delivered.
	 */
	final CallbackHandler handler = new CallbackHandler(new ResultListener() {
		@Override
		public void onSuccess(BaseResponse response) {
			succeeded.add(response);
		}

		@Override
		public void onFail(BaseResponse response) {
		}
	});

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@Test
	public void streamSearchListsTheAppsTheServerFindsAndARowNamesItsApp() {
		// Both searches run on the test thread. Their responses reach the listener only when the
		// main looper is idled, in request order, so index 0 is "票" and index 1 is "快应用".
		new StreamSearchRunnable(RuntimeEnvironment.getApplication(), "票", 1, handler).run();
		new StreamSearchRunnable(RuntimeEnvironment.getApplication(), "快应用", 1, handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		StreamSearchResponse response = (StreamSearchResponse) succeeded.get(0);
		assertEquals("票", response.getQuery());
		assertEquals(1, response.getResults().size());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StreamSearchAdapter adapter = new StreamSearchAdapter(activity);
		List<String> opened = new ArrayList<>();
		// The listener records type, appId and name. A tap on the row's miaokaiLayout gives "s",
		// and a tap on appLeftLayout for the quick app gives "q" with the "__QUICK_APP__" id.
		adapter.setOnItemClickListener((appId, name, uri, params, action, type) -> opened.add(type + " " + appId + " " + name));
		adapter.setItems(response.getResults());
		// A null convertView with a new ListView parent makes the adapter inflate a fresh row for
		// each call.
		adapter.getView(0, null, new ListView(activity)).findViewById(R.id.miaokaiLayout).performClick();
		adapter.setItems(((StreamSearchResponse) succeeded.get(1)).getResults());
		adapter.getView(0, null, new ListView(activity)).findViewById(R.id.appLeftLayout).performClick();
		assertEquals("[s H5A1B2C03 火车票, q __QUICK_APP__com.example.qapp.hello 你好]", opened.toString());
	}

	@Test
	public void searchLogReportsTheWordAndTheEngine() throws Exception {
		new SearchLogRunnable("rain tomorrow", "web").run();

		// Reports are read as lines, and only the last one is checked, so earlier lines from other
		// tests do not matter.
		List<String> reports = Files.readAllLines(new File("target/standin-reports.log").toPath(), StandardCharsets.UTF_8);
		String last = reports.get(reports.size() - 1);
		assertTrue(last, last.contains("\"path\":\"/log/search\"") && last.contains("\"content\":\"rain tomorrow\"") && last.contains("\"engine\":\"web\""));
	}
}
