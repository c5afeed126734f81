package extend.assist;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import extend.bean.AIStreamNodeBean;
import extend.bean.TreeItem;
import extend.bean.VersionInfo;

/** The favourites' rules: which removed item a default favourite is, and the tree read back from disk with its types. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    private static TreeItem node(String json) throws Exception {
        return AIStreamNodeBean.fromJson(new JSONObject(json));
    }

    @Test
    public void appsMatchByNameAndPagesByNameAndUrl() throws Exception {
        TreeItem app = node("{caption:'天气预报',action:'app',appid:'H5A1B2C01'}");
        assertTrue(FavoriteManager.isSameItem(app, node("{caption:'天气预报',action:'app',appid:'H5A1B2C09'}")));
        assertFalse(FavoriteManager.isSameItem(app, node("{caption:'计算器',action:'app',appid:'H5A1B2C01'}")));
        assertFalse(FavoriteManager.isSameItem(app, node("{caption:'天气预报',action:'browser',url:'H5A1B2C01'}")));
        String[] pages = {
                "{caption:'火车票',action:'app',appid:'H5A1B2C03',parameters:{type:'richurl',richurl:'http://trains.apps.example/a'}}",
                "{caption:'新闻',action:'browser',url:'http://news.example/a'}",
                "{caption:'地铁线路',action:'app',appid:'H5A1B2C04',parameters:{type:'arguments',arguments:'http://a'}}"};
        for (String page : pages) {
            assertTrue(page, FavoriteManager.isSameItem(node(page), node(page)));
            assertFalse(page, FavoriteManager.isSameItem(node(page), node(page.replace("/a", "/b"))));
        }
    }

    @Test
    public void aSavedTreeReadsBackWithItsFoldersTypesAndUrls() {
        Context context = RuntimeEnvironment.getApplication();
        FavoriteManager.getInstance(context).release();
        VersionInfo tree = FavoriteManager.getInstance(context).getFavorite();
        tree.getDataList().remove(2);
        FavoriteManager.getInstance(context).saveFavorite(tree);
        FavoriteManager.getInstance(context).release();

        VersionInfo saved = FavoriteManager.getInstance(context).getFavorite();
        assertEquals("1", saved.getVersion());
        List<TreeItem> data = saved.getDataList();
        assertTrue(data.get(0).isFolder());
        assertFalse(data.get(0).isCanDelete());
        TreeItem app = data.get(0).getChilds().get(1);
        assertEquals(1, app.getType());
        assertEquals("__QUICK_APP__com.example.qapp.hello", app.getAppId());
        assertTrue(app.isCanDelete());
        assertEquals(2, data.get(1).getType());
        assertEquals("http://trains.apps.example/ticket", data.get(1).getWebUrl());
        assertEquals(3, data.size());
        assertEquals(4, data.get(2).getType());
        assertEquals("{\"from\":\"__ADR.HOME__\"}", data.get(2).getPackageUrl());
        assertEquals("H5A1B2C04", data.get(2).getAppId());
    }
}
