/*
 * Shows a paged list of stream apps for one category, fetched in the background. loadData builds a
 * ListLoader and runs it on the thread pool. The loader builds the request URL, parses the JSON
 * reply and posts either a ListResult (what 1) or a failure (what 0) through ResultHandler, which
 * calls refreshData or requestFail on the UI thread. The loading flag keeps at most one request in
 * flight, while currentPage and totalPages decide whether the list offers reload only or also load
 * more. Apps added from the list are collected and handed back to the caller in finish.
 */
package extend.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.Launcher;

import extend.ui.handmark.pulltorefresh.library.PullToRefreshBase;
import extend.ui.handmark.pulltorefresh.library.PullToRefreshListView;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamapps.R;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @简述:应用列表的activity
 */
public class AppListActivity extends DCloudBaseActivity implements AppGridAdapter.ItemAddListener {

    /**
     * 首次请求
     */
    public static int REQUEST_TYPE_CREATE = 1;

    /**
     * 刷新请求
     */
    public static int REQUEST_TYPE_REFRESH = REQUEST_TYPE_CREATE + 1;
    /**
     * 加载更多
     */
    public static int REQUEST_TYPE_LOAD_MORE = REQUEST_TYPE_REFRESH + 1;
    /**
     * Read from the categoryName intent extra; it is used as the title, the c request parameter
     * and in the added-app toast.
     */
    private String categoryName;
    private Dialog loadingDialog;
    /**
     * Created before the first loadData, because every ListLoader holds it to post its result.
     */
    private ResultHandler handler;
    private ImageView progressView;
    private Animation rotateAnimation;
    private TextView tipsView;
    private PullToRefreshListView listView;
    private AppGridAdapter adapter;


    /**
     * 记录在这个里面所增加的数据
     */
    private LinkedHashSet<StreamAppInfo> addedApps = null;

    /**
     * 当前页面
     */
    private int currentPage = 1;

    /**
     * 每页请求的数量
     */
    private int pageSize = 20;
    /**
     * Copied from last_page of each result and compared with currentPage to decide whether
     * reaching the list end starts another load.
     */
    private int totalPages;
    /**
     * Set by loadData and cleared in both refreshData and requestFail; while true, further
     * loadData calls are dropped, not queued.
     */
    private boolean loading = false;
    /**
     * Kept only so onDestroy can mark the running request as cancelled.
     */
    private ListLoader loadTask = null;
    /**
     * Limits the last-page toast to once, until a pull-down refresh resets it.
     */
    private boolean endToastShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_list_layout);
        // A LinkedHashSet keeps click order and ignores an app added twice (by equals).
        addedApps = new LinkedHashSet();
        handler = new ResultHandler(this);
        initViews();
        // Must run before loadData(REQUEST_TYPE_CREATE), which shows this dialog and starts its
        // animation.
        initLoadingDialog();
        loadData(REQUEST_TYPE_CREATE);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        final TextView backView = (TextView) findViewById(R.id.back);
        backView.setText("\ue601");
        backView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/dcloud_iconfont.ttf"));
        // The back arrow is a glyph from the bundled icon font, sized 27dp in pixels.
        backView.getPaint().setTextSize(dpToPx(27));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final TextView titleView = (TextView) findViewById(R.id.title);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("categoryName")) {
                categoryName = intent.getStringExtra("categoryName");
                titleView.setText(categoryName);
            }
        }
        tipsView = (TextView) findViewById(R.id.tips);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pulling stays disabled until the first result arrives; refreshData then picks the mode
        // from the page numbers.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // With currentPage 3 and totalPages 3 only the toast appears; with 2 of 3 the list
                // switches to PULL_FROM_END and starts refreshing, so onPullUpToRefresh below
                // requests page 3.
                if (currentPage >= totalPages) {
                    if (!endToastShown) {
                        endToastShown = true;
                        showToast("已经到最后一页了!", Gravity.BOTTOM, 20);
                    }
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    listView.setRefreshing(true);
                }

            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down refresh always restarts from page 1.
                currentPage = 1;
                endToastShown = false;
                loadData(REQUEST_TYPE_REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request; requestFail steps it back if the
                // request fails.
                currentPage++;
                loadData(REQUEST_TYPE_LOAD_MORE);
            }
        });
    }

    /**
     * 初始化loadingdialog
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(that, R.style.loading_dialog);
        View progressLayout = LayoutInflater.from(that).inflate(R.layout.app_list_load_layout, null);
        progressView = (ImageView) progressLayout.findViewById(R.id.progress);
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(progressLayout);
        // Two full turns about the view's centre every 1200 ms, repeating without end (a repeat
        // count of -1) until clearAnimation.
        rotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(Animation.RESTART);
    }


    /**
     * 启动加载数据
     */
    private void loadData(int requestType) {
        if (!loading) {
            loading = true;
            if (REQUEST_TYPE_CREATE == requestType) {
                loadingDialog.show();
                progressView.startAnimation(rotateAnimation);
            } else if (REQUEST_TYPE_REFRESH == requestType
                    || REQUEST_TYPE_REFRESH == requestType) {
                hideTips();
            }
            // The loader copies page and pageSize now, so later changes to currentPage do not
            // affect a request already running.
            loadTask = new ListLoader(handler, StreamAppUtils.getClientVersion(that), categoryName, currentPage, pageSize, requestType);
            ThreadPool.self().addThreadTask(loadTask);
        }
    }

    /**
     * 刷新列表
     */
    public void refreshData(ListResult result) {
        loadTask = null;
        loading = false;
        listView.onRefreshComplete();
        if (result != null) {
            // The page numbers reported by the server replace the local counter.
            currentPage = result.currentPage;
            totalPages = result.lastPage;
            if (result.items != null && result.items.size() > 0) {
                if (adapter == null) {
                    adapter = new AppGridAdapter(that, this);
                    listView.getRefreshableView().setAdapter(adapter);
                }
                // REQUEST_TYPE_CREATE and REQUEST_TYPE_REFRESH yield true; REQUEST_TYPE_LOAD_MORE
                // and any other type yield false. The value is passed to updateItems as its second
                // argument.
                boolean super_isNew = REQUEST_TYPE_CREATE == result.requestType
                        ? true
                        : REQUEST_TYPE_REFRESH == result.requestType
                        ? true
                        : REQUEST_TYPE_LOAD_MORE == result.requestType
                        ? false : false;
                adapter.updateItems(result.items, super_isNew);
            }else{
                showToast("没有新的数据!", Gravity.CENTER, 0);
            }
        } else {
            showToast("没有新的数据!", Gravity.CENTER, 0);
        }
        // Only the first load shows the dialog and spinner, so only it needs to close them.
        if (REQUEST_TYPE_CREATE == result.requestType) {
            if (progressView != null) {
                progressView.clearAnimation();
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        // For example, current 1 of last 5 allows both pull directions; 5 of 5 allows only pull
        // from start and hides the footer loading view.
        if (result.currentPage < result.lastPage) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.setFooterLoadingViewVisibility(View.GONE);
        }
    }

    /**
     * 请求失败
     */
    public void requestFail() {
        // Undoes the increment made for a load-more request, then falls back to pull-from-start
        // only.
        currentPage--;
        loadTask = null;
        loading = false;
        if (progressView != null) {
            progressView.clearAnimation();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        listView.onRefreshComplete();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        showToast("没有新的数据!", Gravity.CENTER, 0);
    }

    /**
     * 展示一些提示信息
     */
    private void showToast(String msg, int gravity, int verticalOffset) {
        if (!TextUtils.isEmpty(msg)) {
            // A custom view is set on the toast, so the message appears in the empty-tip layout,
            // not the default toast style.
            Toast toast = new Toast(that);
            View emptyLayout = LayoutInflater.from(that).inflate(R.layout.empty_tip_toast_layout, null);
            TextView tipView = (TextView) emptyLayout.findViewById(R.id.tip);
            tipView.setText(msg);
            toast.setView(emptyLayout);
            toast.setGravity(gravity, 0, verticalOffset);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * 隐藏提示信息
     */
    private void hideTips() {
        tipsView.setVisibility(View.INVISIBLE);
        tipsView.setText("");
    }

    /**
     * 添加应用
     */
    @Override
    public void onItemAddClick(View itemView, StreamAppInfo appInfo, boolean status) {
        // Every click is recorded whatever its status; the toast only appears when status is true.
        addedApps.add(appInfo);
        if (status) {
            showToast("已添加到  " + categoryName + "  分类", Gravity.CENTER, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cancel flag stops the loader from posting later, and
        // removeCallbacksAndMessages(null) drops any result already queued.
        if (loadTask != null) {
            loadTask.setCancelled(true);
        }
        loadTask = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    public void finish() {
        // Result code 3 with the added set under FOLDER_ADD_ITEMS is returned only when at least
        // one app was added; otherwise no result is set.
        if (addedApps != null && addedApps.size() > 0) {
            //有添加的应用则进行通知
            Intent intent = new Intent();
            intent.putExtra(Launcher.FOLDER_ADD_ITEMS, addedApps);
            setResult(3, intent);
        }
        super.finish();
        // Must follow super.finish to replace the closing transition with the slide-out animation.
        overridePendingTransition(0, RInformation.STREAMAPP_SLIDE_R_OUT);
    }

    /**
     * 适配分辨率
     */
    private int dpToPx(int size) {
        // Converts dp to pixels with the screen density; for example, 27 dp at density 2.0 gives
        // 54 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, getResources().getDisplayMetrics()));
    }


    /**
     * 处理回调的数据结果
     */
    static class ResultHandler extends Handler {

        /**
         * A weak reference lets a destroyed activity be collected while messages are still queued;
         * each use checks get() for null first.
         */
        private WeakReference<AppListActivity> activityRef;

        public ResultHandler(AppListActivity activityRef) {
            this.activityRef = new WeakReference<AppListActivity>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 carries a ListResult for success; what 0 signals failure with no payload.
            switch (msg.what) {
                case 1:
                    if (msg.obj != null && msg.obj instanceof ListResult) {
                        if (activityRef.get() != null) {
                            activityRef.get().refreshData((ListResult) msg.obj);
                        }
                    }
                    break;
                case 0:
                    if (activityRef.get() != null) {
                        activityRef.get().requestFail();
                    }
                    break;
            }
        }
    }


    /**
     * 应用列表加载器
     */
    static class ListLoader implements Runnable {
        /**
         * 回调结果的handler
         */
        private WeakReference<Handler> handlerRef;
        /**
         * 客户端版本号
         */
        private String version;
        /**
         * 当前所在的分类
         */
        private String encodedCategory;
        /**
         * 当前的页码
         */
        private int page;
        /**
         * 一次请求的数量
         */
        private int pageSize;
        /**
         * 是否已经废弃这次请求
         */
        private boolean cancelled = false;
        /**
         * 请求类型
         */
        private int requestType;


        /**
         * @param handler     回调的Handler
         * @param version     客服端版本号
         * @param category    当前的分类
         * @param page        当前分页
         * @param pageSize    一次请求的数量
         * @param requestType 请求类型(首次、刷新、加载更多)
         * @method name: 应用列表加载器构造函数
         */
        public ListLoader(Handler handler, String version, String category, int page, int pageSize, int requestType) {
            // The handler is also held weakly, so a pending request does not keep it alive.
            this.handlerRef = new WeakReference(handler);
            this.version = version;
            try {
                // The category is URL-encoded once here; if the encoding is unsupported the field
                // stays null.
                this.encodedCategory = URLEncoder.encode(category, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.page = page;
            this.pageSize = pageSize;
            this.requestType = requestType;

        }

        /**
         * 是否废弃这次请求
         */
        public void setCancelled(boolean cancelled) {
            // run checks this flag only just before posting, so a cancelled HTTP request still
            // completes but delivers nothing.
            this.cancelled = cancelled;
        }


        @Override
        public void run() {
            // For example, page 2 with pageSize 20 ends the URL with "&page=2&pageSize=20&qapp=1",
            // after the client version and encoded category.
            String serviceUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/list?vb=" + version + "&p=a&c=" + encodedCategory + "&page=" + page + "&pageSize=" + pageSize+"&qapp=1";
            String installApps = "";
            if (Launcher.LAUNCHER_ALL_APP_IDS != null
                    && !Launcher.LAUNCHER_ALL_APP_IDS.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for (String item : Launcher.LAUNCHER_ALL_APP_IDS) {
                    // The __QUICK_APP__ prefix is stripped, so "__QUICK_APP__abc" is sent as
                    // "abc". Ids are comma-joined, the trailing comma is removed and the whole
                    // string is URL-encoded.
                    if (item.startsWith("__QUICK_APP__")) {
                        String realAppid = item.substring("__QUICK_APP__".length(), item.length());
                        sb.append(realAppid);
                    } else {
                        sb.append(item);
                    }
                    sb.append(",");
                }
                installApps = sb.toString();
                if (!TextUtils.isEmpty(installApps)) {
                    if (installApps.endsWith(",")) {
                        installApps = installApps.substring(0, installApps.length() - 1);
                    }
                    try {
                        installApps = URLEncoder.encode(installApps, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The installedApps parameter is always appended, with an empty value when the
            // launcher has no app ids.
            serviceUrl = serviceUrl + "&installedApps=" + installApps;
            byte[] httpData;
            try {
                httpData = NetTool.httpGet(serviceUrl, null);
                if (httpData != null && httpData.length > 0) {
                    // The response bytes are decoded with the platform default charset.
                    JSONObject json = new JSONObject(new String(httpData));
                    ListResult result = new ListResult();
                    result.loaded = true;
                    result.requestType = requestType;
                    if (json != null) {
                        if (json.has("current_page")) {
                            // A missing current_page or last_page leaves the ListResult default of
                            // -1.
                            result.currentPage = json.optInt("current_page", -1);
                        }
                        if (json.has("last_page")) {
                            result.lastPage = json.optInt("last_page", -1);
                        }
                        ArrayList<StreamAppInfo> items = null;
                        JSONArray itemsJsonArray;
                        if (json.has("list") && (itemsJsonArray = json.getJSONArray("list")) != null
                                && itemsJsonArray.length() > 0) {
                            items = new ArrayList<StreamAppInfo>(itemsJsonArray.length());
                            for (int i = 0; i < itemsJsonArray.length(); i++) {
                                JSONObject itemObj = itemsJsonArray.getJSONObject(i);
                                if (itemObj != null) {
                                    String node_appid = itemObj.optString("appid");
                                    StreamAppInfo item = new StreamAppInfo();
                                    // Absent fields fall back to optString, optLong and optInt
                                    // defaults (empty string or 0) rather than failing the item.
                                    item.appId = itemObj.optString("appid");
                                    item.appName = itemObj.optString("name");
                                    item.summary = itemObj.optString("summary");
                                    item.size = itemObj.optLong("size");
                                    item.version = itemObj.optString("version");
                                    item.sortIndex = itemObj.optString("sortindex");
                                    item.iconVersion = itemObj.optInt("iconv");
                                    items.add(item);
                                }
                            }
                        }
                        // Success is posted only when the request is not cancelled, the handler
                        // still exists and at least one item was parsed. A reply with no list
                        // items never counts as success and ends in the failure path below.
                        if (!cancelled && handlerRef.get() != null && items.size() > 0) {
                            result.items = items;
                            Message message = Message.obtain();
                            message.obj = result;
                            message.what = 1;
                            handlerRef.get().sendMessage(message);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Message 0 covers an empty or missing reply, a JSON error and a list with no items; a
            // cancelled request posts nothing at all.
            if (!cancelled && handlerRef.get() != null) {
                handlerRef.get().sendEmptyMessage(0);
            }
        }
    }

    /**
     * 列表请求回调的结果,暂时只封装数据以及当前以及总共的页码数
     */
    static class ListResult {
        //返回的应用数据
        public ArrayList<StreamAppInfo> items;
        //当前页
        public int currentPage = -1;
        //最后一页
        public int lastPage = -1;
        //是否已加载成功
        public boolean loaded;
        //当前数据的请求类型(首次/ 刷新/加载更多)
        public int requestType;
    }
}
