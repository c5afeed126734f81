/*
 * Pins FavoriteManager.isSameItem: apps match on caption and action, while pages must also share
 * their address. It also saves the default favourites, drops the singleton, reads them back, and
 * checks that an item's environment default survives the trip. A null parameters field still
 * yields an app-type node.
 */
package extend.assist;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import extend.bean.AIStreamNodeBean;
import extend.bean.TreeItem;

/** The favourites' rules: which removed item a default favourite is; the favourites saved to disk and read back. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    /**
     * org.json accepts unquoted keys and single-quoted strings, so the compact literals below
     * parse into real TreeItems.
     */
    private static TreeItem node(String json) throws Exception {
        return AIStreamNodeBean.fromJson(new JSONObject(json));
    }

    @Test
    public void appsMatchByNameAndPagesByNameAndUrl() throws Exception {
        TreeItem app = node("{caption:'天气预报',action:'app',appid:'H5A1B2C01'}");
        // The appid differs here (C01 against C09) yet the items match, so apps are compared by
        // caption, not id.
        assertTrue(FavoriteManager.isSameItem(app, node("{caption:'天气预报',action:'app',appid:'H5A1B2C09'}")));
        assertFalse(FavoriteManager.isSameItem(app, node("{caption:'计算器',action:'app',appid:'H5A1B2C01'}")));
        // The same caption under the "browser" action does not match, so the action counts as
        // well.
        assertFalse(FavoriteManager.isSameItem(app, node("{caption:'天气预报',action:'browser',url:'H5A1B2C01'}")));
        String[] pages = {
                "{caption:'火车票',action:'app',appid:'H5A1B2C03',parameters:{type:'richurl',richurl:'http://trains.apps.example/a'}}",
                "{caption:'新闻',action:'browser',url:'http://news.example/a'}",
                "{caption:'地铁线路',action:'app',appid:'H5A1B2C04',parameters:{type:'arguments',arguments:'http://a'}}"};
        // Each page matches itself, but replacing "/a" with "/b" changes only its richurl, url or
        // arguments value, and that alone breaks the match.
        for (String page : pages) {
            assertTrue(page, FavoriteManager.isSameItem(node(page), node(page)));
            assertFalse(page, FavoriteManager.isSameItem(node(page), node(page.replace("/a", "/b"))));
        }
    }

    @Test
    public void aSavedFavouriteKeepsItsEnvDefaultAndNullParametersMakeAnApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Releasing first forces a fresh instance, so the favourites saved below are not mixed
        // with state from another test.
        FavoriteManager.getInstance(app).release();
        FavoriteManager manager = FavoriteManager.getInstance(app);
        manager.saveFavorite(manager.getFavorite());
        manager.release();
        // Index 3 is the fourth favourite. It is read from a new instance after release, so its
        // data came from disk.
        TreeItem metro = FavoriteManager.getInstance(app).getFavorite().getDataList().get(3);
        assertEquals("地铁线路", metro.getName());
        assertEquals("人民广场", metro.getEnvironments().get("__ADR.HOME__").getDefaultValue());
        // With parameters explicitly null the node still gets type 1, the same as a plain app.
        assertEquals(1, node("{caption:'天气预报',action:'app',appid:'H5A1B2C01',parameters:null}").getType());
    }
}
