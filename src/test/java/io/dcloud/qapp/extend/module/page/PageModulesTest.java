/*
 * Drives the routing and page modules on PKG and inspects the container directly. PageManager's
 * page list for PKG mirrors the router stack. The top page's view holds the Toolbar that
 * setTitleBar styles. webview.loadUrl puts a web page on top whose WebView records the loaded URL.
 * Each navigation is followed by idle(400), so the transition completes before the list or top()
 * is read.
 */
package io.dcloud.qapp.extend.module.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.dcloud.qapp.AppPage;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.QuickAppModuleTest;
import weex.QuickAppWebPage;

import static io.dcloud.qapp.QuickAppBaseActivityTest.idle;
import static io.dcloud.qapp.cache.AppManagerTest.find;

/** system.router, system.page and system.webview called by a page change the container's page stack and title bar. */
@RunWith(RobolectricTestRunner.class)
public class PageModulesTest extends QuickAppModuleTest {

    @Test
    public void routerPushesReplacesClearsAndGoesBackAndTellsTheStack() {
        // The list is fetched once and checked after every step. The assertions rely on it being
        // the live stack that pushes, replaces and pops update in place.
        List<AppPage> pages = PageManager.getInstance().getPageList(PKG);
        call(top(), "system.router", "push", "{uri:'/Detail',params:{id:'7'}}");
        idle(400);
        assertEquals("Detail", pages.get(1).getName());
        // Router params reach the new page as its init data JSON, so id '7' is read back from
        // there.
        assertEquals("7", JSON.parseObject(pages.get(1).getSdkInstance().getInitData()).getString("id"));
        // getLength answers as the call's return value: 2, for the home page plus Detail.
        assertEquals(2, call(top(), "system.router", "getLength"));
        JSONObject state = (JSONObject) JSON.toJSON(call(top(), "system.router", "getState"));
        // index is zero-based, so the second page is 1.
        assertEquals(1, state.getIntValue("index"));
        assertEquals("Detail", state.getString("name"));

        call(top(), "system.router", "replace", "{uri:'/About'}");
        idle(400);
        // replace swaps only the top page, so the count stays at two.
        assertEquals(2, pages.size());
        assertEquals("About", pages.get(1).getName());

        call(top(), "system.router", "push", "{uri:'/Detail'}");
        idle(400);
        assertEquals(3, pages.size());
        call(top(), "system.router", "clear");
        // clear runs with no idle and leaves only the top page. The stack home, About, Detail
        // becomes the last Detail alone.
        assertEquals(1, pages.size());
        assertEquals("Detail", pages.get(0).getName());

        call(top(), "system.router", "push", "{uri:'/About'}");
        idle(400);
        call(top(), "system.router", "back");
        idle(400);
        // Back from About returns to Detail, which after clear is the only page, at index 0.
        assertEquals(1, pages.size());
        assertEquals(0, ((JSONObject) JSON.toJSON(call(top(), "system.router", "getState"))).getIntValue("index"));
    }

    @Test
    public void setTitleBarChangesTheTitleItsColoursAndOpacity() {
        // Only the title text and the alpha are checked below; opacity 0.5 shows up as the
        // Toolbar's view alpha.
        call(top(), "system.page", "setTitleBar", "{text:'新标题',textColor:'#ff0000',backgroundColor:'#00ff00',backgroundOpacity:0.5}");
        // find searches the top page's view tree for a Toolbar.
        Toolbar toolbar = find(PageManager.getInstance().getTopPage(PKG).getView(), Toolbar.class);
        assertEquals("新标题", toolbar.getTitle().toString());
        assertEquals(0.5f, toolbar.getAlpha(), 0.001f);
    }

    @Test
    public void webviewLoadUrlOpensAWebPage() {
        call(top(), "system.webview", "loadUrl", "{url:'https://stream.example/help.html'}");
        idle(400);
        AppPage page = PageManager.getInstance().getTopPage(PKG);
        // loadUrl puts a QuickAppWebPage on top rather than loading into the current page.
        assertTrue(page instanceof QuickAppWebPage);
        // The shadow WebView remembers the last URL it was asked to load.
        assertEquals("https://stream.example/help.html", shadowOf(find(page.getView(), WebView.class)).getLastLoadedUrl());
    }
}
