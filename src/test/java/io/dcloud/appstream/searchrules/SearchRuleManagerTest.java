/*
 * Checks that SearchRuleManager saves the rules given to setRules. A second manager built
 * afterwards on the same context loads them back.
 */
package io.dcloud.appstream.searchrules;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.appstream.searchrules.model.SearchResult;

@RunWith(RobolectricTestRunner.class)
public class SearchRuleManagerTest {
	@Test
	public void rulesSetOnceAreLoadedBackFromTheSavedFile() {
		Context context = RuntimeEnvironment.getApplication();

		// This manager is discarded after the call, so only saved state can reach the next one.
		new SearchRuleManager(context).setRules(SearchResult.fromJsonString(
				"{\"version\":\"3\",\"ret\":1,\"data\":[{\"caption\":\"Maps\",\"action\":\"open\",\"url\":\"http://maps.example/?q=%s\",\"appid\":\"map1\"}]}"));

		// A new manager reads the rules from the saved file.
		SearchRuleManager later = new SearchRuleManager(context);
		assertEquals(1, later.getSearchRules().size());
		assertEquals("Maps", later.getSearchRules().get(0).getCaption());
		assertEquals("map1", later.getSearchRules().get(0).getAppId());
	}
}
