/*
 * Tests RulesManager's search-engine, URL-to-app and QR rule stores. Calls run on a worker thread,
 * as the launcher's preset task does. Each store is first filled from bundled assets, and the
 * newer set from the server StandInServer.start() brings up replaces it later. The tests therefore
 * read the bundled answer first and then poll for the server's one. The manager is a singleton, so
 * release() after each test resets it.
 */
package io.dcloud.appstream.rules;

import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import io.dcloud.appstream.qrcode.rule.ScanResult;
import io.dcloud.appstream.searchrules.model.SearchRule;
import io.dcloud.appstream.urlrules.UrlRuleManager;
import io.dcloud.appstream.urlrules.model.Url2AppIdRule;
import standin.server.StandInServer;

/** The rule stores as the launcher's preset task starts them (off the main thread): bundled rules first, then the server's newer set. */
@RunWith(RobolectricTestRunner.class)
public class RulesManagerTest {
	/**
	 * RulesManager is a singleton, so every test shares this instance.
	 */
	private final RulesManager rules = RulesManager.getInstance(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@After
	public void release() {
		rules.release();
	}

	/**
	 * Runs the call on a fresh worker thread and blocks until it returns or throws.
	 */
	static <T> T offMain(Callable<T> task) throws Exception {
		return Executors.newSingleThreadExecutor().submit(task).get();
	}

	@Test
	public void searchEnginesComeFromTheAssetThenFromTheServer() throws Exception {
		offMain(() -> { rules.initAll(); return null; });
		List<SearchRule> engines = offMain(rules::getSearchEngines);
		// Right after init only the bundled engine is present.
		assertEquals(1, engines.size());
		assertEquals("网页", engines.get(0).getCaption());
		// Polls for up to 200 × 25 ms, about 5 seconds, until the server's set adds a second
		// engine.
		for (int i = 0; i < 200 && offMain(rules::getSearchEngines).size() < 2; i++) {
			Thread.sleep(25);
		}
		assertEquals("trains", offMain(rules::getSearchEngines).get(1).getId());
	}

	@Test
	public void urlsMapToTheirAppsBySubdomainThenByTheServersPattern() throws Exception {
		offMain(() -> { rules.initAll(); return null; });
		// The bundled rules map the weather subdomain to its app, but they have no entry for the
		// news subdomain.
		assertEquals("H5A1B2C01", offMain(() -> rules.getAppIdByUrl("http://weather.apps.example/today")));
		assertNull(offMain(() -> rules.getAppIdByUrl("http://news.apps.example/")));
		// The trains URL has no app until the server's pattern rule arrives, so the test polls for
		// it.
		for (int i = 0; i < 200 && offMain(() -> rules.getAppIdByUrl("https://trains.apps.example/t")) == null; i++) {
			Thread.sleep(25);
		}
		assertEquals("H5A1B2C03", offMain(() -> rules.getAppIdByUrl("https://trains.apps.example/t")));
	}

	@Test
	public void anUpdateIsMergedIntoTheBundledRulesWhenTheSavedOnesCantBeRead() throws Exception {
		// An empty saved-rules file cannot be read back, so the update must be merged into the
		// bundled rules.
		RuntimeEnvironment.getApplication().openFileOutput("DCloudUrlRules.data", 0).close();
		rules.handleUrl2AppIdRule(new JSONObject(
				"{\"version\":\"2\",\"ret\":1,\"type\":1,\"data\":{\"news.example\":[{\"type\":\"a\",\"subdomains\":[\"m\"],\"appid\":\"N1\"}]}}"));
		// The update's news rule and the bundled weather rule both resolve afterwards.
		assertEquals("N1", offMain(() -> rules.getAppIdByUrl("http://m.news.example/")));
		assertEquals("H5A1B2C01", offMain(() -> rules.getAppIdByUrl("http://weather.apps.example/today")));
	}

	@Test
	public void rootDomainKeepsTheCountrysSecondLevel() throws Exception {
		UrlRuleManager manager = new UrlRuleManager(RuntimeEnvironment.getApplication());
		manager.setRules(Url2AppIdRule.fromJson(new JSONObject(
				"{\"data\":{\"sina.com.cn\":[{\"type\":\"a\",\"subdomains\":[\"news\"],\"appid\":\"N1\"}]}}")));
		// The root domain is taken as sina.com.cn, keeping the second level com under cn, so the
		// news subdomain matches.
		assertEquals("N1", manager.findAppId("http://news.sina.com.cn/a?b=c"));
		// A bare domain with no scheme resolves to no app.
		assertNull(manager.findAppId("sina.com.cn"));
	}

	@Test
	public void scannedTextMatchesTheFirstRuleAndFillsItsTemplate() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		offMain(() -> { rules.initQrCodeStore(); return null; });
		// The scanned weather URL matches a bundled rule, which opens that app with the scanned
		// URL as its page.
		ScanResult app = rules.getQrCode(activity, "http://weather.apps.example/beijing", "QR_CODE", null);
		assertEquals("app", app.getAction());
		assertEquals("H5A1B2C01", app.getAppId());
		assertEquals("http://weather.apps.example/beijing", app.getRichUrl());

		// The phone-number rule comes only with the server's set, so the test polls for it.
		for (int i = 0; i < 200 && rules.getQrCode(activity, "tel:10086", "QR_CODE", null) == null; i++) {
			Thread.sleep(25);
		}
		assertEquals("扫到的是一个电话号码: tel:10086", rules.getQrCode(activity, "tel:10086", "QR_CODE", null).getToast());
		// A version 4 answer with no data leaves no rule that matches the phone number.
		rules.handleQrCodeRule(new JSONObject("{\"version\":\"4\",\"ret\":1,\"type\":0}"));
		assertNull(rules.getQrCode(activity, "tel:10086", "QR_CODE", null));
	}
}
