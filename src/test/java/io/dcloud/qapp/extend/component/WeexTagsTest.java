/*
 * Renders an empty Weex page in a Robolectric activity, builds each custom tag from an inline DOM
 * JSON through the bridge's createBody call, and checks the resulting component, its host views
 * and the events it fires. Setup renders the page and installs a bridge event callback that
 * records every fired event in a shared list. Teardown removes that callback and destroys the
 * instance. Tests build trees with create, which drains the main looper so posted work has run.
 * They walk the tree with child, drive it with clicks or with component methods sent through call,
 * and read fired events back with lastEvent.
 */
package io.dcloud.qapp.extend.component;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.dcloud.qapp.extend.component.refresh.WXMiRefresh;
import io.dcloud.qapp.extend.component.tab.WXTabBar;
import io.dcloud.qapp.extend.component.tab.WXTabContent;
import io.dcloud.qapp.extend.component.tab.WXTabs;

/** Each tag made through the bridge from a DOM JSON, in a rendered page, as the registrar registers it. */
@RunWith(RobolectricTestRunner.class)
public class WeexTagsTest {
    /**
     * Hosts the render container; JUnit makes a fresh test object per test, so each test gets its
     * own activity, instance and event list.
     */
    protected Activity activity;
    protected WXSDKInstance instance;
    /**
     * Every payload the bridge reports, in arrival order; written by the callback and read by
     * lastEvent, and never cleared within a test.
     */
    protected final List<JSONObject> events = new ArrayList<>();

    @Before
    public void renderPage() throws Exception {
        // the tags are registered at the app's start (WeexRegistrar.registerAll in DCloudApplication.onCreate)
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any tag view is inflated so views that read AppCompat theme attributes find
        // them.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        RenderContainer container = new RenderContainer(activity);
        activity.setContentView(container);
        instance = new WXSDKInstance(activity);
        instance.setRenderContainer(container);
        // Renders an empty bundle so the instance has an id and a root container; create later
        // fills it through the bridge.
        instance.render("page", "", new HashMap<String, Object>(), null, WXRenderStrategy.APPEND_ASYNC);
        // Both invoke paths append, so one-shot and kept-alive callbacks land in the same list;
        // the cast assumes every payload is a JSONObject and throws ClassCastException otherwise.
        WXBridgeManager.getInstance().setEventCallback(new JSCallback() {
            @Override
            public void invoke(Object data) {
                events.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add((JSONObject) data);
            }
        });
    }

    @After
    public void destroy() {
        // The bridge manager is a process-wide singleton, so the callback is removed before the
        // instance is destroyed; otherwise it would keep feeding this test's list.
        WXBridgeManager.getInstance().setEventCallback(null);
        instance.destroy();
    }

    protected WXComponent create(String dom) {
        // Builds the component tree for the JSON under this instance's id and returns its root;
        // idle(0) then runs what the build posted to the main looper, so views exist before
        // assertions.
        WXComponent root = WXBridgeManager.getInstance().callCreateBody(instance.getInstanceId(), JSON.parseObject(dom));
        idle(0);
        return root;
    }

    protected void idle(long millis) {
        // Advances Robolectric's paused main looper by the given time and runs every task due
        // within it; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Scans backwards so the newest event of that type wins; returns null when none has fired,
     * which tests use to assert that an event did not happen.
     */
    protected JSONObject lastEvent(String type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.equals(events.get(i).getString("type"))) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Follows one child index per entry: child(page, 1, 0) is the first child of page's second
     * child. Each step casts to WXVContainer, so a path through a leaf throws ClassCastException,
     * and an empty path returns parent itself.
     */
    protected static WXComponent child(WXComponent parent, int... path) {
        for (int i : path) {
            parent = ((WXVContainer) parent).getChild(i);
        }
        return parent;
    }

    @Test
    public void swiperKeepsOneIndicatorAndSwipesToAPage() {
        // Two swipers: the first has three pages and a selected indicator colour, the second has
        // its indicator turned off.
        WXComponent page = create("{ref:'r',type:'div',style:{flexDirection:'column'},children:["
                + "{ref:'s',type:'swiper',style:{height:'300px',indicatorSelectedColor:'#ff0000'},children:["
                + "{ref:'p0',type:'text',attr:{value:'0'}},{ref:'p1',type:'text',attr:{value:'1'}},{ref:'p2',type:'text',attr:{value:'2'}}]},"
                + "{ref:'h',type:'swiper',attr:{indicator:false},style:{height:'300px'},children:[{ref:'q0',type:'text'}]}]}");
        WXSwiper swiper = (WXSwiper) child(page, 0);
        com.taobao.weex.dom.WXDomObject dom = (com.taobao.weex.dom.WXDomObject) swiper.getDomObject();
        // Three pages plus one: the swiper appends an indicator DOM node as its last child, named
        // after its own ref, so 's' gives s_indicator.
        assertEquals(4, dom.childCount());
        assertEquals("s_indicator", dom.getChild(3).getRef());
        assertEquals("indicator", dom.getChild(3).getType());
        // The host view's second child is the dots view; the check places it inside the swiper,
        // above its bottom edge.
        View dots = swiper.getHostView().getChildAt(1);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertTrue(dots.getHeight() > 0 && dots.getBottom() < swiper.getHostView().getHeight());
        // indicator:false leaves the dots view in place but INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ((WXSwiper) child(page, 1)).getHostView().getChildAt(1).getVisibility());
        ViewPager pager = swiper.getViewPager();
        // The adapter counts only the three page children, not the indicator node.
        assertEquals(3, pager.getAdapter().getCount());

        call("s", "swipeTo", "{index:2}");
        assertEquals(2, pager.getCurrentItem());
        // Index 3 is past the last page (0..2), so the pager stays on 2.
        call("s", "swipeTo", "{index:3}");
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void tabBarClickSelectsThePageAndFiresChange() {
        // The second bar label has a colour for the active state, and the first content page is a
        // refresh tag, so a nested tag also works as a page.
        WXTabs tabs = (WXTabs) create("{ref:'t',type:'tabs',event:['change'],children:["
                + "{ref:'bar',type:'tab-bar',children:[{ref:'b0',type:'text',attr:{value:'A'}},{ref:'b1',type:'text',attr:{value:'B'},style:{'color:active':'#ff0000'}}]},"
                + "{ref:'content',type:'tab-content',style:{height:'400px'},children:[{ref:'c0',type:'refresh',children:[{ref:'x',type:'text',attr:{value:'a'}}]},{ref:'c1',type:'text',attr:{value:'b'}}]}]}");
        // Advances 300 ms so any delayed work posted while the tabs were built has run before the
        // bar is read.
        idle(300);
        WXTabBar bar = (WXTabBar) child(tabs, 0);
        WXTabContent content = (WXTabContent) child(tabs, 1);
        assertEquals("B", ((android.widget.TextView) bar.getChild(1).getHostView()).getText().toString());

        ((View) bar.getChild(1).getHostView().getParent()).performClick();
        idle(0);
        assertEquals(1, content.getViewPager().getCurrentItem());
        assertEquals(1, bar.getHostView().getSelectedTabPosition());
        // The ':active' colour is applied once tab 1 is selected.
        assertEquals(0xffff0000, ((android.widget.TextView) bar.getChild(1).getHostView()).getCurrentTextColor());
        JSONObject change = lastEvent("change");
        assertEquals("t", change.getString("ref"));
        assertEquals(1, change.getJSONObject("data").getIntValue("index"));
        // The tabs' own index attr is updated to the selected page.
        assertEquals(1, tabs.getDomObject().getAttrs().get("index"));
    }


    @Test
    public void labelTogglesACheckboxAndFocusesAnInput() {
        // A label finds its control by matching target to the input's id attr, not to its ref.
        WXComponent page = create("{ref:'r',type:'div',children:["
                + "{ref:'l1',type:'label',attr:{value:'Tick',target:'cb'}},{ref:'i1',type:'input',attr:{type:'checkbox',id:'cb'}},"
                + "{ref:'l2',type:'label',attr:{value:'Name',target:'name'}},{ref:'i2',type:'input',attr:{id:'name'},style:{width:'300px',height:'80px'}}]}");
        android.widget.CheckBox box = (android.widget.CheckBox) child(page, 1).getHostView();
        // Two clicks on the label toggle the checkbox on, then off.
        child(page, 0).getHostView().performClick();
        assertTrue(box.isChecked());
        child(page, 0).getHostView().performClick();
        assertFalse(box.isChecked());

        // For a text input, a click on its label gives the input focus instead.
        child(page, 2).getHostView().performClick();
        assertTrue(child(page, 3).getHostView().isFocused());
    }

    @Test
    public void refreshFiresRefreshWhenPulled() throws Exception {
        WXMiRefresh refresh = (WXMiRefresh) create("{ref:'rf',type:'refresh',event:['refresh'],style:{height:'600px'},"
                + "children:[{ref:'x',type:'text',attr:{value:'content'}}]}");
        android.support.v4.widget.SwipeRefreshLayout layout = refresh.getHostView();
        // The content text sits inside the layout's second child.
        assertNotNull(((ViewGroup) layout.getChildAt(1)).getChildAt(0));
        // No pull gesture is simulated. The listener the tag set is read by reflection from
        // SwipeRefreshLayout's private mListener field and invoked directly, which ties this test
        // to that field name.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        JSONObject event = lastEvent("refresh");
        assertEquals("rf", event.getString("ref"));
        // The refresh event carries refreshing true.
        assertTrue(event.getJSONObject("data").getBooleanValue("refreshing"));
    }

    @Test
    public void richtextShowsHtmlInAWebViewAndFramesMixedChildren() {
        // type html shows the value in a WebView; a richtext with children and no type frames
        // them.
        WXComponent page = create("{ref:'r',type:'div',children:["
                + "{ref:'h',type:'richtext',attr:{type:'html',value:'<b>hi</b>'}},"
                + "{ref:'m',type:'richtext',children:[{ref:'x',type:'text',attr:{value:'inside'}}]}]}");
        android.webkit.WebView web = (android.webkit.WebView) child(page, 0).getHostView();
        // The shadow records the data given to loadDataWithBaseURL; the markup arrives unchanged.
        assertEquals("<b>hi</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        ViewGroup frame = (ViewGroup) child(page, 1).getHostView();
        assertEquals(1, frame.getChildCount());
        // The frame holds exactly one view, the child's own host view.
        assertSame(child(page, 1, 0).getHostView(), frame.getChildAt(0));
    }

    @Test
    public void listWithoutHeightIsCappedToTheRoomLeftOnScreen() {
        // The header and footer are 100px each; the list has no height, and its two 800px items
        // total 1600px, more than fits on screen.
        WXComponent page = create("{ref:'r',type:'div',style:{flexDirection:'column'},children:["
                + "{ref:'head',type:'text',style:{height:'100px'}},"
                + "{ref:'list',type:'list',children:[{ref:'c0',type:'list-item',style:{height:'800px'}},{ref:'c1',type:'list-item',style:{height:'800px'}}]},"
                + "{ref:'foot',type:'text',style:{height:'100px'}}]}");
        idle(0);
        WXComponent list = child(page, 1);
        // The height of the activity's content area serves as the screen height.
        int screen = activity.findViewById(android.R.id.content).getHeight();
        // Weex px are scaled to a 750-wide design, so 100px is widthPixels*100/750 real pixels,
        // e.g. 160 on a 1200-pixel-wide screen.
        float px = 100 * activity.getResources().getDisplayMetrics().widthPixels / 750f;
        // Room left is the screen less the header and footer; with 160 each on a 1920-tall area
        // that is 1600.
        int room = screen - (int) (2 * px);
        assertTrue(list.getDomObject().getStyles().containsKey("maxHeight"));
        // A delta of 2 absorbs rounding between the test's int cast and the layout's own rounding.
        assertEquals(room, list.getHostView().getLayoutParams().height, 2);
        // Both items stay in the adapter; the cap limits the view's height, not the data.
        assertEquals(2, ((android.support.v7.widget.RecyclerView) list.getHostView()).getAdapter().getItemCount());
    }

    @Test
    public void stackChildrenOverlap() {
        WXComponent stack = create("{ref:'s',type:'stack',style:{width:'400px',height:'300px'},children:["
                + "{ref:'a',type:'text',attr:{value:'under'}},{ref:'b',type:'text',attr:{value:'over'}}]}");
        View under = child(stack, 0).getHostView(), over = child(stack, 1).getHostView();
        // The children are direct children of the stack's view, with no wrapper between.
        assertSame(stack.getHostView(), over.getParent());
        // Both children share the same origin, so the later one covers the earlier.
        assertEquals(under.getLeft(), over.getLeft());
        assertEquals(under.getTop(), over.getTop());
        // The upper child is stretched to the stack's full height.
        assertEquals(stack.getHostView().getHeight(), over.getHeight());
    }

    /**
     * Module registered as system.router in the link test; push keeps its params in a static
     * field, which is never reset and so outlives the test.
     */
    public static class RouterModule extends com.taobao.weex.common.WXModule {
        static java.util.HashMap<String, Object> pushed;

        @com.taobao.weex.annotation.JSMethod
        public void push(java.util.HashMap<String, Object> params) {
            pushed = params;
        }
    }

    @Test
    public void linkClickPushesItsHref() throws Exception {
        // Registered before the link is built, so the a tag's click reaches this module.
        WXSDKEngine.registerModule("system.router", RouterModule.class);
        WXComponent a = create("{ref:'a',type:'a',attr:{value:'next',href:'/Detail?id=1'}}");
        a.getHostView().performClick();
        // The link hands its href over under the uri key.
        assertEquals("/Detail?id=1", RouterModule.pushed.get("uri"));
    }

    @Test
    public void spansRunInlineInTheTextsColour() {
        // The text has value x and two spans; the second span sets its own colour, and the first
        // has none of its own.
        WXComponent page = create("{ref:'r',type:'div',children:[{ref:'t',type:'text',attr:{value:'x'},style:{color:'#ff0000'},children:["
                + "{ref:'s1',type:'span',attr:{value:'a'}},{ref:'s2',type:'span',attr:{value:'b'},style:{color:'#0000ff'}}]}]}");
        android.widget.TextView view = (android.widget.TextView) child(page, 0).getHostView();
        android.text.Spanned text = (android.text.Spanned) view.getText();
        // Span values follow the text's own value, giving xab.
        assertEquals("xab", text.toString());
        // Range 1..2 covers a, and 2..3 covers b.
        android.text.style.ForegroundColorSpan[] a = text.getSpans(1, 2, android.text.style.ForegroundColorSpan.class);
        android.text.style.ForegroundColorSpan[] b = text.getSpans(2, 3, android.text.style.ForegroundColorSpan.class);
        assertEquals(0xffff0000, a[0].getForegroundColor());
        // The last span found over b is taken, so an earlier span in that range, such as one from
        // the text's colour, does not decide the result.
        assertEquals(0xff0000ff, b[b.length - 1].getForegroundColor());
        assertEquals(0xffff0000, view.getCurrentTextColor());
    }

    @Test
    public void progressIsAnAnimatedBarOrACircle() {
        // A bar at 40 percent with a green colour and a 10px stroke, and a circular one.
        WXComponent page = create("{ref:'r',type:'div',style:{flexDirection:'column'},children:["
                + "{ref:'p',type:'progress',attr:{percent:40},style:{color:'#00ff00',strokeWidth:'10px'}},"
                + "{ref:'c',type:'progress',attr:{type:'circular'}}]}");
        // One second lets the bar's animation reach its target.
        idle(1000);
        WXProgress.HorizontalProgressBar bar = (WXProgress.HorizontalProgressBar) child(page, 0).getHostView();
        assertEquals(40f, bar.displayProgress, 0.01f);
        assertEquals(0xff00ff00, bar.progressColor);
        // strokeWidth becomes the bar's height, scaled by widthPixels/750 like other px; 10px is
        // 16 on a 1200-pixel-wide screen.
        assertEquals((int) (10 * activity.getResources().getDisplayMetrics().widthPixels / 750f), bar.getLayoutParams().height);
        // The circular type builds some other view than the horizontal bar.
        assertFalse(child(page, 1).getHostView() instanceof WXProgress.HorizontalProgressBar);
    }

    @Test
    public void switchTakesCheckedAndFiresChange() {
        WXComponent sw = create("{ref:'w',type:'switch',attr:{checked:true},event:['change']}");
        android.widget.CompoundButton button = (android.widget.CompoundButton) sw.getHostView();
        assertTrue(button.isChecked());
        // checked:true set at build time fires no change; only the click below does.
        assertNull(lastEvent("change"));
        button.performClick();
        assertFalse(lastEvent("change").getJSONObject("data").getBooleanValue("checked"));
        // The new state is written back into the DOM attrs as Boolean false.
        assertEquals(false, sw.getDomObject().getAttrs().get("checked"));
    }


    @Test
    public void videoPlaysItsSrcAndReportsThePlayer() {
        android.net.Uri uri = android.net.Uri.parse("http://stream.example/v.mp4");
        // ShadowMediaPlayer plays only sources given media info; this one lasts 2000 ms with no
        // preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(activity, uri, null),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        create("{ref:'v',type:'video',attr:{src:'" + uri + "',autoplay:true},style:{height:'300px'},event:['prepared','start','pause','finish']}");
        // Duration is reported in seconds: 2000 ms gives 2.
        assertEquals(2f, lastEvent("prepared").getJSONObject("data").getFloatValue("duration"), 0.01f);
        assertNotNull(lastEvent("start"));
        // 2.5 s passes the 2 s end of playback, so finish has fired.
        idle(2500);
        assertNotNull(lastEvent("finish"));
        call("v", "pause");
        assertEquals("v", lastEvent("pause").getString("ref"));
    }

    @Test
    public void videoWithAnUnplayableSrcFiresError() {
        // No media info was added for this source, so the shadow player fails it and the tag
        // reports error.
        create("{ref:'v',type:'video',attr:{src:'http://stream.example/none.mp4'},event:['error']}");
        assertNotNull(lastEvent("error"));
    }

    @Test
    public void webLoadsItsSrcAndReportsThePage() {
        WXComponent web = create("{ref:'w',type:'web',attr:{src:'http://stream.example/page.html'},event:['pagefinish']}");
        // The web tag's host view may wrap the WebView, so the WebView is searched for.
        android.webkit.WebView view = findWebView(web.getHostView());
        assertEquals("http://stream.example/page.html", shadowOf(view).getLastLoadedUrl());
        // Page finish is simulated by calling the WebViewClient the tag registered.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://stream.example/page.html");
        JSONObject finish = lastEvent("pagefinish");
        assertEquals("w", finish.getString("ref"));
        assertEquals("http://stream.example/page.html", finish.getJSONObject("data").getString("url"));
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null; a view that is
     * neither a WebView nor a ViewGroup returns null at once because the loop condition fails.
     */
    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Parses each argument string as JSON, so {index:2} goes as a JSONObject, then calls the named
     * method on the component with that ref in this instance and returns what the bridge returns.
     */
    protected Object call(String ref, String method, String... jsonArgs) {
        JSONArray args = new JSONArray();
        for (String arg : jsonArgs) {
            args.add(JSON.parse(arg));
        }
        return WXBridgeManager.getInstance().callComponentMethod(instance.getInstanceId(), ref, method, args);
    }
}
