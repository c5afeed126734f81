/*
 * Builds the Launcher's recent-app history list: a swipe list whose rows open apps, with one swipe
 * action that deletes a record, and a spinning loading dialog shown while the history is read. The
 * constructor inflates the list, creates the dialog and posts a HistoryLoader to CacheManager's
 * handler thread. The loader queries every AppInfo record, reverses the stored order and sends the
 * result to HistoryHandler. On the thread that built the panel, HistoryHandler calls setHistory
 * for message 1 or hideLoading for message 0. Deletes are posted to the same background handler.
 * The handler and loader hold soft references, and destroy drops pending messages and all
 * references.
 */
package extend.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.Launcher;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import extend.assist.CacheManager;
import extend.bean.AppInfo;
import extend.ui.swipemenulistview.SwipeMenuCreator;
import extend.ui.swipemenulistview.SwipeMenu;
import extend.ui.swipemenulistview.SwipeMenuItem;
import extend.ui.swipemenulistview.SwipeMenuListView;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.streamapps.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HistoryPanel {
    private Launcher launcher;
    private View rootView;
    private SharedPreferences preferences;
    private SwipeMenuListView historyListView;
    private HistoryAdapter historyAdapter;
    private Handler handler = null;
    private boolean loading = false;
    private Dialog loadingDialog;
    private ImageView loadingImage;
    private Animation loadingAnimation;

    public HistoryPanel(Launcher launcher) {
        this.launcher = launcher;
        // The no-argument Handler constructor binds HistoryHandler to the constructing thread's
        // Looper, so loader results are delivered on that thread.
        this.handler = new HistoryHandler(this);
        this.preferences = PlatformUtil.getOrCreateBundle("pdr");
        initListView();
        initLoadingDialog();
        // Must come after initLoadingDialog, because showLoading uses the dialog, the image and
        // the animation.
        showLoading();
    }


    private void initListView() {
        rootView = LayoutInflater.from(launcher).inflate(R.layout.history_layout, null);
        historyListView = (SwipeMenuListView) rootView.findViewById(R.id.listView);
        historyListView.setSwipeDirection(1);
        // 去掉分割线
        historyListView.setDividerHeight(0);
        Drawable transparent ;
        // Context.getDrawable(int) exists only from API 21, so older versions fall back to
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            transparent =  launcher.getDrawable(R.drawable.transparent);
        }else{
            transparent = launcher.getResources().getDrawable(R.drawable.transparent);
        }
        // A transparent divider with zero height removes the visible separators between rows.
        historyListView.setDivider(transparent);

        // Each row's menu has exactly one item, so the click listener only handles index 0, the
        // delete action.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(launcher.getApplicationContext());
                deleteItem.setTitle("删除记录");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#FF3B30")));
                // Width is given in dp and converted to pixels. At density 2.0, 80 dp becomes 160
                // px.
                deleteItem.setWidth(dpToPx(80));
                menu.addMenuItem(deleteItem);
            }
        };
        historyListView.setMenuCreator(creator);
        historyListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The record is removed from the adapter's own backing list at the swiped
                        // position. The database delete runs on CacheManager's thread, and if that
                        // handler is null only the in-memory list changes.
                        List<AppInfo> items = historyAdapter.getItems();
                        if (items != null && items.size() > 0) {
                            // The removed record is kept in a final local so the background
                            // Runnable can delete it.
                            final AppInfo appInfo = items.remove(position);
                            historyAdapter.notifyDataSetChanged();
                            if (CacheManager.getHandler() != null) {
                                CacheManager.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CacheManager.getInstance().getDao().getAppInfoDao().delete(appInfo);
                                    }
                                });
                            }
                            historyListView.closeMenu();
                            // The adapter was told of the removal at once; a second refresh follows
                            // 360 ms later, presumably once the swipe menu has closed.
                            historyListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    historyAdapter.notifyDataSetChanged();
                                }
                            }, 360);
                        }
                        break;
                }
                return false;
            }
        });

        historyAdapter = new HistoryAdapter();
        historyListView.setAdapter(historyAdapter);
    }

    private void initLoadingDialog() {
        loadingDialog = new Dialog(launcher, R.style.loading_dialog);
        View v = LayoutInflater.from(launcher).inflate(R.layout.app_list_load_layout, null);
        loadingImage = (ImageView) v.findViewById(R.id.progress);
        loadingDialog.setCancelable(true);
        loadingDialog.setContentView(v);
        // The image rotates 720 degrees about its centre every 1200 ms and repeats until
        // clearAnimation is called.
        loadingAnimation = new RotateAnimation(0f, 720f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1200);
        loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
        loadingAnimation.setRepeatMode(RotateAnimation.RESTART);
    }

    private void showLoading() {
        // The flag stops a second loader from starting while one is pending. setHistory or
        // hideLoading clear it.
        if (!loading) {
            loading = true;
            loadingDialog.show();
            loadingImage.startAnimation(loadingAnimation);
            // Without a CacheManager handler no loader runs, and the dialog stays until
            // hideLoading, setHistory or destroy.
            if (CacheManager.getHandler() != null) {
                CacheManager.getHandler().post(new HistoryLoader(handler));
            }
        }
    }

    /**
     * HistoryHandler calls this with the non-empty loaded list.
     */
    public void setHistory(List<AppInfo> list) {
        loading = false;
        if (historyAdapter != null) {
            historyAdapter.setItems(list);
        }
        dismissLoading();
    }

    public void hideLoading() {
        loading = false;
        dismissLoading();
    }

    private void dismissLoading() {
        // The null checks matter because destroy nulls these fields and may itself call this
        // method.
        if (loadingImage != null) {
            loadingImage.clearAnimation();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An entry with the same name is moved to the top rather than duplicated (see addItem).
     */
    public void addHistory(AppInfo appInfo) {
        if (historyAdapter != null && appInfo != null) {
            historyAdapter.addItem(appInfo);
        }
    }

    public void clearHistory() {
        if (historyAdapter != null) {
            historyAdapter.clearItems();
        }
    }

    public void closeSwipeMenus() {
        if (historyListView != null) {
            historyListView.closeMenu();
        }
    }

    public View getRootView() {
        return rootView;
    }


    static class HistoryHandler extends android.os.Handler {
        private SoftReference<HistoryPanel> panelRef;

        public HistoryHandler(HistoryPanel panel) {
            this.panelRef = new SoftReference<HistoryPanel>(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The panel may already have been cleared from the soft reference, in which
                    // case the result is dropped.
                    if (panelRef != null && panelRef.get() != null) {
                        panelRef.get().hideLoading();
                    }
                    break;
                case 1:
                    // The instanceof test also rejects null. The cast to List<AppInfo> is
                    // unchecked and relies on the loader's message 1.
                    if (msg.obj != null && msg.obj instanceof List) {
                        if (panelRef != null && panelRef.get() != null) {
                            panelRef.get().setHistory((List<AppInfo>) msg.obj);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static class HistoryLoader implements Runnable {
        private SoftReference<Handler> handlerRef;

        public HistoryLoader(Handler handler) {
            this.handlerRef = new SoftReference<Handler>(handler);
        }

        @Override
        public void run() {
            try {
                // This runs on CacheManager's handler thread.
                List<AppInfo> appInfos = CacheManager.getInstance().getDao().getAppInfoDao().queryAll();
                if (appInfos != null && appInfos.size() > 0) {
                    Collections.reverse(appInfos);
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = appInfos;
                    sendResult(message);
                } else {
                    // An empty result or a query exception sends message 0, which only hides the
                    // loading dialog, so any rows already shown stay.
                    sendResult(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendResult(null);
            }
        }

        /**
         * A null message means there is nothing to show and becomes empty message 0. If the
         * handler is gone, nothing is sent.
         */
        private void sendResult(Message msg) {
            if (handlerRef != null && handlerRef.get() != null) {
                if (msg != null) {
                    handlerRef.get().sendMessage(msg);
                } else {
                    handlerRef.get().sendEmptyMessage(0);
                }
            }
        }
    }

    class HistoryAdapter extends extend.ui.swipemenulistview.SwipeMenuAdapter {
        /**
         * This is the live backing list. getItems returns it, and the delete listener removes
         * entries from it directly.
         */
        private ArrayList<AppInfo> items = new ArrayList<>();
        ImageLoadingListener imageListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the icon is retried once on the alternate host. The retry passes no
                // listener, so a second failure does not retry again.
                if (StringConst.canChangeHost(imageUri) && view instanceof ImageView) {
                    String newImageUrl = StringConst.changeHost(imageUri);
                    ImageLoader.getInstance().displayImage(
                            newImageUrl, (ImageView) view, ImageLoaderUtil.getIconDisplayOptions(view.getContext()));
                }
            }

            @Override
            public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        /**
         * The lists are compared by name, element by element. Same names in the same order mean no
         * refresh. For example, current [a, b] against new [a, c] differs at index 1, so every
         * item is replaced. A null argument changes nothing.
         */
        public void setItems(List<AppInfo> datas) {
            if (items == null) {
                items = new ArrayList<>();
            }
            boolean change = false;
            if (datas != null) {
                if (items.size() == datas.size()) {
                    for (int i = 0; i < items.size(); i++) {
                        if (!items.get(i).getName().equals(datas.get(i).getName())) {
                            change = true;
                            break;
                        }
                    }
                } else {
                    change = true;
                }
            }
            if (change) {
                if (items.size() > 0) {
                    items.clear();
                }
                items.addAll(datas);
                notifyDataSetChanged();
            }
        }

        public void addItem(AppInfo appInfo) {
            if (appInfo != null) {
                if (items == null) {
                    items = new ArrayList<>();
                }
                // Only the first entry with the same name is removed before the new one is
                // inserted at index 0.
                for (Iterator<AppInfo> iterator = items.iterator(); iterator.hasNext(); ) {
                    AppInfo info = iterator.next();
                    if (info != null && info.getName().equals(appInfo.getName())) {
                        iterator.remove();
                        break;
                    }
                }
                items.add(0, appInfo);
                notifyDataSetChanged();
            }
        }

        public void clearItems() {
            if (items != null) {
                items.clear();
                notifyDataSetChanged();
            }
        }

        public List<AppInfo> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id comes from the AppInfo's hashCode.
            return items.get(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder viewHolder;
            // A recycled row reuses the holder kept in its tag, so the inner views are only looked
            // up on first inflation.
            if (convertView == null) {
                convertView = LayoutInflater.from(launcher).inflate(R.layout.history_list_item_layout, null);
                viewHolder = new HistoryViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.StreamApp_swipe_appIcon);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.StreamApp_swipe_appTitle);
                viewHolder.summaryView = (TextView) convertView.findViewById(R.id.StreamApp_swipe_appSummary);
                viewHolder.sizeView = (TextView) convertView.findViewById(R.id.StreamApp_swipe_Size);
                viewHolder.itemLayout = convertView.findViewById(R.id.stream_swipe_item_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HistoryViewHolder) convertView.getTag();
            }
            final AppInfo appInfo = items.get(position);
            final String appId = appInfo.getName();
            // The app id is stored on the row layout, and the click listener reads it back through
            // v.getTag().
            viewHolder.itemLayout.setTag(appId);
            // The title comes from getPath, which is also passed as the app name when launching.
            viewHolder.titleView.setText(appInfo.getPath());
            viewHolder.summaryView.setText(appInfo.getSummary());
            viewHolder.sizeView.setText("");
            // 测试应用标记为__am=t
            if (BaseInfo.checkAppIsTest(appId)) {
                BaseInfo.sAppIsTests.put(appId, "__am=t");
            }
            String iconUrl;
            // Names with the "__QUICK_APP__" prefix are handled through QuickAppHelper and
            // AppManager, with the prefix stripped from the id.
            if (appId.startsWith("__QUICK_APP__")) {
                iconUrl = QuickAppHelper.buildIconUrl(launcher, appId.replace("__QUICK_APP__", ""));
            } else {
                iconUrl = launcher.getIconUrl(appId);
            }
            ImageLoader.getInstance().displayImage(iconUrl, viewHolder.iconView,
                    ImageLoaderUtil.getIconDisplayOptions(launcher.that), imageListener);

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Launcher.isMyListRuning = true;
                    historyListView.closeMenu();
                    if (appId.startsWith("__QUICK_APP__")) {
                        Intent intent = new Intent();
                        intent.putExtra("appid", appId.replace("__QUICK_APP__", ""));
                        intent.putExtra("__source_pn__", launcher.getPackageName());
                        intent.putExtra("appName", appInfo.getPath());
                        AppManager.getInstance(launcher).startApp(launcher, intent);
                    } else {
                        try {
                            // The extras go on the Launcher's own Intent only for this call. The
                            // finally block removes them even if the start throws, so they do not
                            // carry over to later launches.
                            launcher.getIntent().putExtra("__start_from__", 5);
                            launcher.getIntent().putExtra("__name__", appInfo.getPath());
                            launcher.startApplicationUnStoreup((String) v.getTag());
                        } catch (Exception e) {

                        } finally {
                            launcher.getIntent().removeExtra("__start_from__");
                            launcher.getIntent().removeExtra("__name__");
                        }
                    }
                }
            });
            return convertView;
        }

        class HistoryViewHolder {
            View itemLayout;
            TextView titleView;
            TextView summaryView;
            TextView sizeView;
            ImageView iconView;
        }
    }

    private int dpToPx(int dp) {
        // Converts dp to pixels using the current display density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, launcher.getResources().getDisplayMetrics());
    }

    /**
     * After this, the adapter and list are null. addHistory, clearHistory, closeSwipeMenus and
     * setHistory check for that and do nothing.
     */
    public void destroy() {
        launcher = null;
        rootView = null;
        historyListView = null;
        historyAdapter = null;
        if (handler != null) {
            // removeCallbacksAndMessages(null) drops every queued result and runnable for this
            // handler.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        dismissLoading();
        loadingDialog = null;
        loadingImage = null;
        loadingAnimation = null;
    }
}
