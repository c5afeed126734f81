package extend.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import standin.server.StandInServer;

/** What the browser's search box sends: the typed word to stream search (listed by the search server) and to the search log. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSearchTest {
	final List<BaseResponse> succeeded = new ArrayList<>();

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
	public void streamSearchListsTheAppsTheServerFinds() {
		new StreamSearchRunnable(RuntimeEnvironment.getApplication(), "火车", 1, handler).run();
		shadowOf(Looper.getMainLooper()).idle();

		StreamSearchResponse response = (StreamSearchResponse) succeeded.get(0);
		assertEquals("火车", response.getQuery());
		assertEquals(1, response.getResults().size());
		assertEquals("H5A1B2C03", response.getResults().get(0).getAppId());
		assertEquals("http://trains.apps.example/", response.getResults().get(0).getParameter().getRichUrl());
	}

	@Test
	public void searchLogReportsTheWordAndTheEngine() throws Exception {
		new SearchLogRunnable("rain tomorrow", "web").run();

		List<String> reports = Files.readAllLines(new File("target/standin-reports.log").toPath(), StandardCharsets.UTF_8);
		String last = reports.get(reports.size() - 1);
		assertTrue(last, last.contains("\"path\":\"/log/search\"") && last.contains("\"content\":\"rain tomorrow\"") && last.contains("\"engine\":\"web\""));
	}
}
