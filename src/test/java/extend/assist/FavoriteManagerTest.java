package extend.assist;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import extend.bean.AIStreamNodeBean;
import extend.bean.TreeItem;

/** The favourites' rules: which removed item a default favourite is. */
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
}
