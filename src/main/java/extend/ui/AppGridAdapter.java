/*
 * Binds a list of StreamAppInfo entries to row views and loads each icon through the shared
 * ImageLoader. When an icon load fails and StringConst allows the host to be swapped, the icon is
 * requested one more time from the changed host. Every row, and the add area inside it, carries
 * its entry as a view tag, and onClick reads those tags back to decide between marking the app as
 * added and launching it. Entries whose appId starts with "__QUICK_APP__" get their own icon URL
 * and are started through AppManager with the prefix removed; all other entries start through
 * StreamAppManager. ItemAddListener hears about both adds and launches.
 */
package extend.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.streamapps.R;

import java.util.ArrayList;
import java.util.HashSet;

public class AppGridAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private ArrayList<StreamAppInfo> items = new ArrayList<StreamAppInfo>();
    private Activity activity;
    private ItemAddListener listener;
    /**
     * App ids whose add area has been pressed. This set only ever grows, so a row keeps its added
     * icon across updateItems calls as long as its appId stays the same.
     */
    private HashSet<String> addedIds;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public AppGridAdapter(Activity context, ItemAddListener addListener) {
        activity = context;
        inflater = LayoutInflater.from(this.activity);
        listener = addListener;
        addedIds = new HashSet<String>();
    }

    /**
     * Appends datas to the current list, or first empties the list when clearFirst is true. A null
     * datas changes nothing and sends no change notification. When items is null, the caller's
     * list object is adopted directly instead of being copied.
     */
    public void updateItems(ArrayList<StreamAppInfo> datas, boolean clearFirst) {
        if (items == null && datas != null) {
            items = datas;
            notifyDataSetChanged();
        } else if(items != null && datas != null) {
            if(clearFirst) {
                items.clear();
            }
            items.addAll(datas);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder = null;
        // A row is inflated only when no recycled view is offered. Its child views are cached in
        // an AppViewHolder stored as the plain tag, so a recycled row can skip findViewById.
        if (convertView == null) {
            holder = new AppViewHolder();
            convertView = inflater.inflate(R.layout.app_list_item_layout,
                    null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.descriptionView = (TextView) convertView
                    .findViewById(R.id.discription);
            holder.addLayout = (LinearLayout) convertView.findViewById(R.id.addLayout);
            holder.addView = (ImageView) convertView.findViewById(R.id.add);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }
        StreamAppInfo appInfo = items.get(position);
        holder.titleView.setText(appInfo.appName);
        holder.descriptionView.setText(appInfo.summary);
        // An icon is requested only for entries with a non-empty appId.
        if (!TextUtils.isEmpty(appInfo.appId)) {
            String url;
            // 快应用的图标地址单独生成
            if (appInfo.appId.startsWith("__QUICK_APP__")) {
                // For example, "__QUICK_APP__abc" yields "abc", and QuickAppHelper builds the icon
                // URL from that id.
                String appid = appInfo.appId.substring("__QUICK_APP__".length(), appInfo.appId.length());
                url = QuickAppHelper.buildIconUrl(activity, appid);
            } else {
                url = DataInterface.getIconImageUrl(appInfo.appId, StreamAppUtils.getIconUrlParam(activity));
            }
            imageLoader.displayImage(url, holder.iconView, ImageLoaderUtil.getIconDisplayOptions(activity), imageLoadingListener);
        }
        // The add icon is set on every bind because rows are recycled; without this, a reused view
        // would show the added state of the entry it displayed before.
        if(addedIds.contains(appInfo.appId)) {
            holder.addView.setImageResource(R.drawable.app_list_item_added);
        } else {
            holder.addView.setImageResource(R.drawable.app_list_item_add);
        }
        // The add area carries the entry as its plain tag. The row uses the keyed tag instead,
        // because its plain tag already holds the holder; onClick relies on this split to tell the
        // two targets apart.
        holder.addLayout.setTag(appInfo);
        holder.addLayout.setOnClickListener(this);
        convertView.setTag(R.layout.app_list_item_layout, appInfo);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // A row click resolves its entry from the keyed tag, and an add-area click resolves it
        // from the plain tag. A click on a view that carries neither is ignored.
        StreamAppInfo appInfo = null;
        if (view.getTag() != null && view.getTag() instanceof StreamAppInfo) {
            appInfo = (StreamAppInfo) view.getTag();
        }
        if (view.getTag(R.layout.app_list_item_layout) != null && view.getTag(R.layout.app_list_item_layout) instanceof StreamAppInfo) {
            appInfo = (StreamAppInfo) view.getTag(R.layout.app_list_item_layout);
        }

        if (appInfo == null) return;

        // Adding works one way only: pressing an app that is already added does nothing. The icon
        // is swapped at once, without waiting for the next bind.
        if (R.id.addLayout == view.getId()) {
            if (!addedIds.contains(appInfo.appId)) {
                if(view instanceof LinearLayout) {
                    ImageView iamgeView = (ImageView) view.findViewById(R.id.add);
                    iamgeView.setImageResource(R.drawable.app_list_item_added);
                }
                addedIds.add(appInfo.appId);
                if(listener != null) {
                    listener.onItemAddClick(view, appInfo, true);
                }
            }
        } else if (R.id.addLayout != view.getId()) {
            // Any other click opens the app. Nothing at all happens when no StreamAppManager
            // instance exists; otherwise the listener gets isAdd=false before the launch starts.
            StreamAppManager appManager = StreamAppManager.getInstance();
            if (appManager == null) {
                return;
            }
            if(listener != null) {
                listener.onItemAddClick(view, appInfo, false);
            }
            if(!TextUtils.isEmpty(appInfo.appId)) {
                if (appInfo.appId.startsWith("__QUICK_APP__")) {
                    Intent intent = new Intent();
                    // The intent carries the bare id, the app name and this app's package name as
                    // the source.
                    intent.putExtra("appid", appInfo.appId.replace("__QUICK_APP__", ""));
                    intent.putExtra("__source_pn__", activity.getPackageName());
                    intent.putExtra("appName", appInfo.appName);
                    AppManager.getInstance(activity).startApp(activity, intent);
                } else {
                    appManager.startApplicationMultiParames(appInfo.appId, appInfo.appName, null, null, null,
                            -1, null);
                }
            }
        }
    }

    static class AppViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView descriptionView;
        public LinearLayout addLayout;
        public ImageView addView;
    }

    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String arg0, View arg1) {

        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            // The retry passes no listener, so if the changed host fails as well, nothing is
            // retried again.
            if (StringConst.canChangeHost(arg0) && arg1 instanceof ImageView) {
                String url = StringConst.changeHost(arg0);
                imageLoader.displayImage(url, (ImageView) arg1, ImageLoaderUtil.getIconDisplayOptions(arg1.getContext()));
            }
        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {

        }
    };

    /**
     * isAdd is true for add-area presses and false for row clicks that launch the app.
     */
    interface ItemAddListener {
        void onItemAddClick(View view, StreamAppInfo appInfo, boolean isAdd);
    }
}
