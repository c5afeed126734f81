/*
 * A singleton that keeps, for each app instance id, a stack of AppPage objects in an
 * access-ordered LinkedHashMap, where the last list element is the top page. Activity events such
 * as back, resume, pause, stop, activity result and permission result go to the top page's SDK
 * instance, but only while that instance is not destroyed. Activity results and destroy also go
 * out to ActivityListener objects, which are kept in a ListenerList so that listeners can add or
 * remove entries while being notified. openUrl sends tel/sms/mailto links to the system. For other
 * links it first asks a PageHandler registered under a sign. If that handler does not take the
 * link, it forwards http(s) URLs to the PageCallback under the same sign, and opens "internal"
 * URIs as local files through the page's AppFileLocator.
 */
package io.dcloud.qapp.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.AppInterface;
import io.dcloud.qapp.AppPage;
import io.dcloud.qapp.log.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PageManager {

    /**
     * Handlers are keyed by a sign string. A true result from onOpenUrl ends openUrl before its
     * own http/https/internal handling runs.
     */
    public static interface PageHandler {
        /**
         * @return 是否已处理该跳转
         */
        public boolean onOpenUrl(String id, HashMap<String, Object> uniArguments);
        public void onPageEvent(String id, HashMap<String, Object> pageEvent);
        public void onPageClose();
    }

    /**
     * When openUrl calls this for an http(s) link, callbackId is the instanceId and the result map
     * holds a single "url" entry.
     */
    public static interface PageCallback {
        public void invoke(String callbackId, HashMap<String, Object> result);
    }

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile PageManager instance = null;

    private HashMap<String, PageHandler> pageHandlers = null;
    private HashMap<String, PageCallback> pageCallbacks = null;
    private ListenerList<ActivityListener> activityListeners = null;
    /**
     * The third constructor argument true makes the map access-ordered: each get() moves that
     * entry to the end. Each list is ordered bottom to top, because addPage appends.
     */
    private LinkedHashMap<String, List<AppPage>> pageViews = new LinkedHashMap<String, List<AppPage>>(1, 0.75f, true);
    private Activity activity = null;

    private PageManager() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static PageManager getInstance() {
        if (null == instance) {
            synchronized (PageManager.class) {
                if (null == instance) {
                    instance = new PageManager();
                }
            }
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 获取窗口
     * @param instanceId 应用实例ID
     * @return
     */
    public List<AppPage> getPageList(String instanceId) {
        // The live list is returned, not a copy. closePagesBelowTop changes it directly, so
        // changes a caller makes affect the stack itself.
        List<AppPage> pages = null;
        if (null != pageViews) {
            pages = pageViews.get(instanceId);
        }
        return pages;
    }

    /**
     * 获取栈顶窗口
     * @param instanceId 应用实例ID
     * @return
     */
    public AppPage getTopPage(String instanceId) {
        if (null == pageViews) {
            return null;
        }
        List<AppPage> pages = pageViews.get(instanceId);
        if (null != pages && pages.size() > 0) {
            // addPage appends, so the last element is the most recently added page.
            return pages.get(pages.size() - 1);
        }
        return null;
    }

    /**
     * 关闭所有窗口
     * @param instanceId 应用实例ID
     */
    public void removeAllPages(String instanceId) {
        if (null == pageViews) {
            return;
        }

        List<AppPage> pages = pageViews.get(instanceId);
        if (null != pages) {
            for (AppPage page : pages) {
                if (null == page) {
                    continue;
                }
                // Exceptions from detaching the view are swallowed, so the page is still closed
                // and destroyed even if its parent cannot be used as a ViewGroup.
                try {
                    // 移除控件树
                    if (null != page.getView()
                            && null != page.getView().getParent()) {
                        ((ViewGroup)page.getView().getParent()).removeView(page.getView());
                    }
                } catch (Exception e) {}

                // 销毁窗口
                page.close();
                // The order is: detach the view, then close, then destroy. Exceptions thrown by
                // close or destroy are not caught and stop the loop.
                page.destroy();
            }
            // This removes only the page list for instanceId. Pages of other instances are kept.
            pageViews.remove(instanceId);
        }
    }

    /**
     * 关闭指定窗口
     * @param instanceId 应用实例ID
     * @param page 要关闭的窗口
     */
    public void removePage(String instanceId, AppPage page) {
        if (TextUtils.isEmpty(instanceId)
                || null == page
                || null == pageViews) {
            return;
        }

        // This only unlinks the page. Its view is not detached and close/destroy are not called.
        // An emptied list stays in the map, so getPageList then returns an empty list rather than
        // null.
        List<AppPage> pages = pageViews.get(instanceId);
        if (null != pages) {
            pages.remove(page);
        }
    }

    /**
     * 添加窗口
     * @param instanceId 应用实例ID
     * @param page 要添加的窗口
     */
    public void addPage(String instanceId, AppPage page) {
        if (TextUtils.isEmpty(instanceId)
                || null == page) {
            return;
        }

        // The map is rebuilt with the same access-order settings, so ordering behaves the same as
        // the original field.
        if (null == pageViews) {
            pageViews = new LinkedHashMap<String, List<AppPage>>(1, 0.75F, true);
        }

        List<AppPage> pages = pageViews.get(instanceId);
        if (null == pages) {
            pages = new ArrayList<AppPage>();
            pageViews.put(instanceId, pages);
        }
        // Pages are not checked for duplicates, so adding the same page twice puts it on the stack
        // twice.
        pages.add(page);
    }

    /**
     * 获取指定窗口
     * @param instanceId 应用实例ID
     * @return
     */
    public AppPage getPageByInstanceId(String instanceId) {
        if (TextUtils.isEmpty(instanceId)
                || null == pageViews
                || pageViews.size() <= 0) {
            return null;
        }

        // 遍历values，避免按访问顺序排列的map在遍历中被get()修改
        for (List<AppPage> pages : pageViews.values()) {
            if (null == pages || pages.isEmpty()) {
                continue;
            }

            // The match is on the page's SDK instance id, not on the map key. Example: with key
            // "A" holding [p1, p2] and p2's SDK id "x", a lookup for "x" returns p2, while a
            // lookup for "A" returns null unless some page's SDK id is "A". The first match in map
            // order wins.
            for (AppPage page : pages) {
                if (null != page
                        && null != page.getSdkInstance()
                        && instanceId.equals(page.getSdkInstance().getInstanceId())) {
                    return page;
                }
            }
        }

        return null;
    }

    /**
     * 获取窗口所属的应用接口
     * @param instanceId 应用实例ID
     * @return
     */
    public AppInterface getPageWebView(String instanceId) {
        AppInterface webView = null;
        // Because this goes through getPageByInstanceId, instanceId here is an SDK instance id,
        // not a page-stack key.
        AppPage page = getPageByInstanceId(instanceId);
        if (null != page) {
            webView = page.getAppInterface();
        }
        return webView;
    }

    /**
     * 获取窗口的URL
     * @param instanceId 应用实例ID
     * @return
     */
    public String getPageUrl(String instanceId) {
        String url = null;
        AppInterface webView = getPageWebView(instanceId);
        if (null != webView) {
            // The value returned as the URL is whatever the interface's getPackageName() gives.
            url = webView.getPackageName();
        }
        return url;
    }

    /**
     * 获取窗口的资源访问器
     * @param instanceId 应用实例ID
     * @return
     */
    public AppFileLocator getPageResources(String instanceId) {
        AppFileLocator resources = null;
        AppInterface webView = getPageWebView(instanceId);
        if (null != webView) {
            // getPageUrl, getPageResources and openInternalFile all reach the page through the
            // same SDK-instance lookup.
            resources = webView.getState();
        }
        return resources;
    }

    /**
     * Back按键分发至当前页面处理
     *
     * @return 页面是否已处理
     */
    public boolean dispatchBack(String instanceId) {
        if (!TextUtils.isEmpty(instanceId)) {
            AppPage page = getTopPage(instanceId);
            if (null != page
                    && null != page.getSdkInstance()
                    && !page.getSdkInstance().isDestroy()) {
                // The host gets the SDK instance's own answer. It gets false when the id is empty,
                // there is no top page, the page has no SDK instance, or the instance is
                // destroyed, so the host can fall back to default back handling.
                return page.getSdkInstance().onActivityBack();
            }
        }
        return false;
    }

    /**
     * 回到应用前台事件分发至当前页面处理
     */
    public void dispatchResume(String instanceId) {
        if (!TextUtils.isEmpty(instanceId)) {
            // This uses the same guard as dispatchBack: only the top page of the stack gets the
            // event.
            AppPage page = getTopPage(instanceId);
            if (null != page
                    && null != page.getSdkInstance()
                    && !page.getSdkInstance().isDestroy()) {
                page.getSdkInstance().onActivityResume();
            }
        }
    }

    /**
     * 切换到应用后台事件分发至当前页面处理
     */
    public void dispatchPause(String instanceId) {
        if (!TextUtils.isEmpty(instanceId)) {
            AppPage page = getTopPage(instanceId);
            if (null != page
                    && null != page.getSdkInstance()
                    && !page.getSdkInstance().isDestroy()) {
                page.getSdkInstance().onActivityPause();
            }
        }
    }

    /**
     * 应用停止事件分发至当前窗口处理
     * @param instanceId 应用实例ID
     */
    public void dispatchStop(String instanceId) {
        if (!TextUtils.isEmpty(instanceId)) {
            AppPage page = getTopPage(instanceId);
            if (null != page
                    && null != page.getSdkInstance()
                    && !page.getSdkInstance().isDestroy()) {
                page.getSdkInstance().onActivityStop();
            }
        }
    }

    /**
     * 应用销毁事件分发至所有已注册的监听器
     */
    public void dispatchDestroy() {
        // Destroy is not sent to any page. Only the registered ActivityListeners receive it.
        notifyDestroy();
    }

    /**
     * 事件回调分发至当前窗口处理
     *
     * @param instanceId 应用实例ID
     * @param requestCode 调用系统界面的请求代码
     * @param resultCode 调用系统界面的返回代码
     * @param data 返回的数据
     */
    public void dispatchActivityResult(String instanceId, int requestCode, int resultCode, Intent data) {
        if (!TextUtils.isEmpty(instanceId)) {
            AppPage page = getTopPage(instanceId);
            if (null != page
                    && null != page.getSdkInstance()
                    && !page.getSdkInstance().isDestroy()) {
                page.getSdkInstance().onActivityResult(requestCode, resultCode, data);
            }
        }

        // 分发至已注册的监听器
        notifyActivityResult(requestCode, resultCode, data);
    }

    /**
     * 事件回调分发至当前窗口处理
     *
     * @param instanceId 应用实例ID
     * @param requestCode 权限请求ID
     * @param permissions 请求的权限
     * @param grantResults 权限请求结果
     */
    public void dispatchPermissionResult(String instanceId, int requestCode, String[] permissions, int[] grantResults) {
        if (!TextUtils.isEmpty(instanceId)) {
            AppPage page = getTopPage(instanceId);
            if (null != page
                    && null != page.getSdkInstance()
                    && !page.getSdkInstance().isDestroy()) {
                // Unlike activity results, permission results go only to the top page, not to the
                // ActivityListeners.
                page.getSdkInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    /**
     * 更新标题栏样式
     */
    public void updateTitleBar(String instanceId, String id, HashMap<String, Object> options) {
        if (TextUtils.isEmpty(instanceId)
                || null == options
                || options.isEmpty()) {
            return;
        }

        // The page is found by SDK instance id through getPageByInstanceId, not by taking the top
        // of a stack.
        AppPage page = getPageByInstanceId(instanceId);
        if (null != page) {
            // 更新标题文本
            Object value = options.get("text");
            // Each key is applied on its own. A missing key or a value of the wrong type is
            // skipped without affecting the others.
            if (value instanceof String) {
                page.setTitleText((String)value);
            }

            // 更新标题文本颜色
            value = options.get("textColor");
            if (value instanceof String) {
                page.setTitleTextColor((String)value);
            }

            // 更新标题栏背景颜色
            value = options.get("backgroundColor");
            if (value instanceof String) {
                page.setTitleBackgroundColor((String)value);
            }

            // 更新标题栏背景透明度
            value = options.get("backgroundOpacity");
            // Any Number is accepted. For example, an Integer 1 becomes an opacity of 1.0f.
            if (value instanceof Number) {
                page.setTitleBackgroundOpacity(((Number)value).floatValue());
            }
        }
    }


    public void registerPageHandler(String sign, PageHandler handler) {
        if (null == pageHandlers) {
            pageHandlers = new HashMap<String, PageHandler>();
        }
        // The first registration for a sign wins. A later handler under the same sign is ignored
        // until unregisterPageHandler removes the old one.
        if (!TextUtils.isEmpty(sign) && null != handler && !pageHandlers.containsKey(sign)) {
            pageHandlers.put(sign, handler);
        }
    }

    public void unregisterPageHandler(String sign) {
        if (null != pageHandlers) {
            pageHandlers.remove(sign);
        }
    }

    private PageHandler getPageHandler(String sign) {
        return (null != pageHandlers && !TextUtils.isEmpty(sign) ? pageHandlers.get(sign) : null);
    }

    public void openUrl(Context context, String instanceId, String sign, HashMap<String, Object> args) {
        if (TextUtils.isEmpty(instanceId)
                || null == args
                || args.isEmpty()
                || !args.containsKey("uri")) {
            return;
        }

        Object value = args.get("uri");
        if (!(value instanceof String)) {
            return;
        }

        String uri = (String)value;
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        // 拨号/短信/邮箱跳转
        if (uri.startsWith("tel:")
                || uri.startsWith("sms:")
                || uri.startsWith("mailto:")) {
            if (null != context) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        PageHandler handler = getPageHandler(sign);
        // usePageHandler is true when there is no handler or the handler returned false. In both
        // cases the built-in handling below runs.
        boolean usePageHandler = (null != handler ? !handler.onOpenUrl(instanceId, args) : true);
        if (!usePageHandler) {
            return;
        }

        try {
            Uri pageUri = Uri.parse(uri);
            String scheme = pageUri.getScheme();
            // Schemes are compared without regard to case. Any other scheme, such as "ftp", is
            // ignored without any call.
            if ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme)) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("url", uri);
                // The callback is looked up by sign, and instanceId is passed as its callbackId.
                callPageCallback(instanceId, sign, result);
            } else if ("internal".equalsIgnoreCase(scheme)) {
                openInternalFile(context, instanceId, uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void sendPageEvent(String instanceId, String sign, HashMap<String, Object> name) {
        if (null == name
                || name.isEmpty()
                || !name.containsKey("uri")) {
            return;
        }

        Object value = name.get("uri");
        if (!(value instanceof String)) {
            return;
        }

        String uri = (String)value;
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        PageHandler handler = getPageHandler(sign);
        // The non-empty "uri" string is only checked for. The whole map is forwarded as the event,
        // and instanceId is not validated.
        if (null != handler) {
            handler.onPageEvent(instanceId, name);
        }
    }

    public void notifyPageClose(String sign) {
        PageHandler handler = getPageHandler(sign);
        if (null != handler) {
            handler.onPageClose();
        }
    }

    /**
     * 关闭底层所有页面
     */
    public void closePagesBelowTop(String instanceId) {
        List<AppPage> list = PageManager.getInstance().getPageList(instanceId);
        if (null == list || 1 >= list.size()) {
            return;
        }

        // Pages are compared by view identity. The loop keeps removing the bottom page until it
        // reaches a page whose view is the same object as the top's. Example: [p1, p2, p3] loses
        // p1 then p2 and stops at p3. If the top view is null, the loop stops at the first lower
        // page whose view is also null.
        View top = list.get(list.size() - 1).getView();
        while (true) {
            AppPage page = list.get(0);
            View view = page.getView();
            if (view == top) {
                break;
            }
            if (null != view && null != view.getParent()) {
                try {
                    ((ViewGroup)view.getParent()).removeView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The page is unlinked from the list before close and destroy run, so the next pass
            // reads the new bottom element.
            list.remove(page);
            page.close();
            page.destroy();
        }
    }

    /**
     * 获取窗口总数
     */
    public int getPageCount(String instanceId) {
        List<AppPage> list = PageManager.getInstance().getPageList(instanceId);
        return (null != list ? list.size() : 0);
    }

    /**
     * 获取指定窗口信息
     */
    public HashMap<String, Object> getPageInfo(String instanceId, String pageId) {
        List<AppPage> list = PageManager.getInstance().getPageList(instanceId);
        if (TextUtils.isEmpty(pageId)
                || null == list
                || 1 > list.size()) {
            return null;
        }

        // The search runs from the top down, so if several pages share an SDK id, the topmost one
        // is reported. The stored index counts from the bottom, with 0 being the bottom page.
        for (int i = list.size() - 1; i >= 0; i--) {
            AppPage page = list.get(i);
            if (pageId.equals(page.getSdkInstance().getInstanceId())) {
                HashMap<String, Object> pageInfo = new HashMap<String, Object>();
                pageInfo.put("index", i);
                // A null or empty name or path is reported as "", so callers always get string
                // values.
                pageInfo.put("name", (!TextUtils.isEmpty(page.getName()) ? page.getName() : ""));
                pageInfo.put("path", (!TextUtils.isEmpty(page.getPath()) ? page.getPath() : ""));
                return pageInfo;
            }
        }
        return null;
    }




    public void registerPageCallback(String sign, PageCallback callback) {
        if (null == pageCallbacks) {
            pageCallbacks = new HashMap<String, PageCallback>();
        }
        // As with page handlers, a duplicate sign keeps the callback that was registered first.
        if (!TextUtils.isEmpty(sign) && null != callback && !pageCallbacks.containsKey(sign)) {
            pageCallbacks.put(sign, callback);
        }
    }

    public void unregisterPageCallback(String sign) {
        if (null != pageCallbacks) {
            pageCallbacks.remove(sign);
        }
    }

    private PageCallback getPageCallback(String sign) {
        return (null != pageCallbacks && !TextUtils.isEmpty(sign) ? pageCallbacks.get(sign) : null);
    }

    public void callPageCallback(String callbackId, String sign, HashMap<String, Object> result) {
        PageCallback callback = getPageCallback(sign);
        if (null != callback) {
            callback.invoke(callbackId, result);
        }
    }


    private void openInternalFile(Context context, String instanceId, String uri) {
        if (null == context
                || TextUtils.isEmpty(instanceId)
                || TextUtils.isEmpty(uri)) {
            return;
        }

        AppFileLocator locator = getPageResources(instanceId);
        if (null == locator) {
            return;
        }

        // The locator turns the uri into a File. The file is opened only if it exists and is a
        // regular file, not a directory.
        File file = locator.resolveFile(uri);
        if (null != file && file.exists() && file.isFile()) {
            try {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                String filepath = FileUtils.getFilePath(file);
                if (!TextUtils.isEmpty(filepath)) {
                    // The MIME type comes from the file-name extension, using the JDK's file name
                    // map on the URL-encoded path. The encoding leaves the extension intact, and
                    // the type is null when the extension is unknown. Any exception here is
                    // swallowed, so a failed open produces no visible effect.
                    String mime = URLConnection.getFileNameMap().getContentTypeFor(URLEncoder.encode(filepath, "UTF-8"));
                    intent.setDataAndType(Uri.fromFile(file), mime);
                    context.startActivity(intent);
                }
            } catch (Exception e) {}
        }
    }




    /**
     * The methods are empty no-ops, so subclasses override only the events they need.
     */
    public static abstract class ActivityListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {}
        public void onDestroy(){}
    }

    public void addActivityListener(ActivityListener listener) {
        if (null == activityListeners) {
            activityListeners = new ListenerList<ActivityListener>();
        }
        if (null != listener) {
            // Duplicates are not filtered. A listener added twice is called twice per event.
            activityListeners.add(listener);
        }
    }

    public void removeActivityListener(ActivityListener listener) {
        if (null != activityListeners) {
            // ArrayList.remove drops only the first equal occurrence. During a notification the
            // removal applies to the copy, so the listener is still called in that round.
            activityListeners.remove(listener);
        }
    }

    public void clearActivityListeners() {
        if (null != activityListeners
                && 0 != activityListeners.size()) {
            activityListeners.clear();
        }
        // The field is nulled after clearing, so a later addActivityListener starts with a fresh
        // ListenerList.
        activityListeners = null;
    }

    private void notifyActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == activityListeners
                || 0== activityListeners.size()) {
            return;
        }
        // The local reference keeps endIteration pointed at the same list even if a listener calls
        // clearActivityListeners and nulls the field.
        ListenerList<ActivityListener> list = activityListeners;
        if (null != list && list.size() > 0) {
            ListenerList.Snapshot<ActivityListener> snapshot = list.startIteration();
            try {
                // The count is fixed when the snapshot is taken. Listeners added during the
                // callbacks go into the copy and are first called on the next event.
                int count = snapshot.size();
                for (int i = 0; i < count; ++i) {
                    ActivityListener listener = snapshot.get(i);
                    listener.onActivityResult(requestCode, resultCode, data);
                }
            }
            finally {
                list.endIteration();
            }
        }
    }

    private void notifyDestroy() {
        if (null == activityListeners
                || 0 == activityListeners.size()) {
            return;
        }
        ListenerList<ActivityListener> list = activityListeners;
        if (null != list && list.size() > 0) {
            // Only one iteration may run at a time. A listener that triggers another notification
            // on the same list from inside a callback makes startIteration throw
            // IllegalStateException.
            ListenerList.Snapshot<ActivityListener> snapshot = list.startIteration();
            try {
                int count = snapshot.size();
                for (int i = 0; i < count; ++i) {
                    ActivityListener listener = snapshot.get(i);
                    listener.onDestroy();
                }
            }
            finally {
                list.endIteration();
            }
        }
    }

    /**
     * 遍历期间的修改作用于副本，遍历结束后替换原列表
     */
    static class ListenerList<T> {
        /**
         * This is a copy-on-write list. It is created on the first call to currentItems during an
         * iteration, which includes size(), and stays null otherwise.
         */
        private ArrayList<T> snapshot;
        /**
         * Set by startIteration and cleared by endIteration. While it is true, every add, remove,
         * clear and size call works on the copy.
         */
        private boolean iterating;
        private ArrayList<T> items = new ArrayList<T>();
        /**
         * A single Snapshot object is reused for every iteration, so it is valid only until
         * endIteration.
         */
        private final Snapshot<T> iterator = new Snapshot<T>();

        private ArrayList<T> currentItems() {
            ArrayList<T> items;
            if (iterating) {
                if (snapshot == null) {
                    // The copy starts from the current items, so changes made inside callbacks
                    // build on the list as it was when iteration began.
                    snapshot = new ArrayList<T>(this.items);
                }
                items = snapshot;
            }
            else {
                items = this.items;
            }
            return items;
        }

        Snapshot<T> startIteration() {
            if (iterating) {
                throw new IllegalStateException("Iteration already started");
            }
            iterating = true;
            snapshot = null;
            // The snapshot reads the live items list directly. This is sound only because every
            // change during iteration goes to the copy.
            iterator.items = items;
            iterator.count = items.size();
            return iterator;
        }

        void endIteration() {
            if (!iterating) {
                throw new IllegalStateException("Iteration not started");
            }
            iterating = false;
            // If anything touched the list during iteration, the copy becomes the new list. The
            // old list, still held by the Snapshot, is emptied and its count reset to 0.
            if (snapshot != null) {
                items = snapshot;
                iterator.items.clear();
                iterator.count = 0;
            }

            snapshot = null;
        }

        int size() {
            return currentItems().size();
        }

        void add(T object) {
            currentItems().add(object);
        }

        void remove(T object) {
            currentItems().remove(object);
        }

        void clear() {
            currentItems().clear();
        }

        /**
         * The count is fixed at startIteration. get() is bounds-checked against the underlying
         * list, not against count.
         */
        static class Snapshot<T> {
            private ArrayList<T> items;
            private int count;

            T get(int i) {
                return items.get(i);
            }
            int size() {
                return count;
            }
        }
    }

}
