/*
 * Adapts a list of StreamSearchBean search results to a ListView that uses two row layouts. Beans
 * whose action is "app" use the app layout (view type 0), and all others use the rich layout (type
 * 1). The adapter can append one synthetic "app" bean to the end of the list; that bean never
 * shows the open marker, and when it is last it has no divider. Each clickable part of a row
 * carries its bean as a keyed tag. onClick turns that bean into a SearchItemClickListener call
 * whose arguments depend on the bean's type ("q" or "s") and action. Icons load through
 * ImageLoader, which retries once on another host after a failure.
 */
package extend.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import extend.bean.StreamSearchBean;

import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.streamapps.R;

import java.util.ArrayList;
import java.util.List;

public class StreamSearchAdapter extends BaseAdapter implements View.OnClickListener {
    private List<StreamSearchBean> items;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Created lazily by addAppItem() with only its action set to "app". getView() compares beans
     * to it by reference to style the synthetic entry. It is null again after removeAppItem().
     */
    private StreamSearchBean appItem;//用于搜索结果中自定义item，app流应用的
    private SearchItemClickListener itemClickListener;

    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // When canChangeHost allows it, a failed load is requested again from the host
            // returned by changeHost. The retry is issued without this listener, so a second
            // failure ends there instead of retrying again.
            if (StringConst.canChangeHost(imageUri) && view instanceof ImageView) {
                String url = StringConst.changeHost(imageUri);
                ImageLoader.getInstance().displayImage(url, (ImageView) view, ImageLoaderUtil.getIconDisplayOptions(view.getContext()));
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    public void setOnItemClickListener(SearchItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface SearchItemClickListener {
        //appId 开启流应用
        void onStreamSearchAdapterItemClick(String appId, String appName, String uri, String params, String action, String crosswalkHost);
    }

    public StreamSearchAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the beans are copied into
     * the adapter's own list, so later changes to the caller's list don't reach the adapter. Any
     * appended app item is dropped as well; addAppItem() can add it back.
     */
    public void setItems(List<StreamSearchBean> items) {
        if (items != null) {
            if (this.items == null) {
                this.items = new ArrayList<StreamSearchBean>();
            } else if (!this.items.isEmpty()) {
                this.items.clear();
            }
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Notifies only when something was actually removed.
     */
    public void clearItems() {
        if (items != null && items.size() > 0) {
            items.clear();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until setItems() has created the list. The bean is appended only when the list
     * does not already contain it, and the same bean is reused across calls until removeAppItem().
     */
    public void addAppItem() {
        if (items != null) {
            if (appItem == null) {
                appItem = new StreamSearchBean();
                appItem.setAction("app");
            }
            if (!items.contains(appItem)) {
                this.items.add(appItem);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clearing the reference means the next addAppItem() builds a fresh bean.
     */
    public void removeAppItem() {
        if (items != null && appItem != null) {
            this.items.remove(appItem);
            appItem = null;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items == null ? 0 : items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Called only for positions below getCount(), so items is non-null here. getItemViewType()
        // and getViewTypeCount() let the ListView hand back only recycled rows of the same layout,
        // so the tag holds the matching holder type. Every visibility, text and tag is set again
        // on each bind, so a recycled row keeps nothing from its previous bean.
        int viewType = getItemViewType(position);
        StreamSearchBean bean = items.get(position);
        switch (viewType) {
            case 0: {
                AppItemHolder appHolder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.stream_search_list_app_item, null);
                    appHolder = new AppItemHolder();
                    appHolder.iconView = (ImageView) convertView.findViewById(R.id.appIcon);
                    appHolder.titleView = (TextView) convertView.findViewById(R.id.appTitle);
                    appHolder.summaryView = (TextView) convertView.findViewById(R.id.appSummary);
                    appHolder.miaokaiView = (TextView) convertView.findViewById(R.id.miaokai);
                    appHolder.bottomDivider = convertView.findViewById(R.id.appBottomDivider);
                    appHolder.leftLayout = convertView.findViewById(R.id.appLeftLayout);
                    appHolder.miaokaiLayout = convertView.findViewById(R.id.miaokaiLayout);
                    convertView.setTag(appHolder);
                } else {
                    appHolder = (AppItemHolder) convertView.getTag();
                }
                if (!TextUtils.isEmpty(bean.getTitle())) {
                    appHolder.titleView.setVisibility(View.VISIBLE);
                    // Title and summary are parsed as HTML, so markup in them renders as styling
                    // instead of showing as text.
                    appHolder.titleView.setText(Html.fromHtml(bean.getTitle()));
                } else {
                    appHolder.titleView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(bean.getSummary())) {
                    appHolder.summaryView.setVisibility(View.VISIBLE);
                    appHolder.summaryView.setText(Html.fromHtml(bean.getSummary()));
                } else {
                    appHolder.summaryView.setVisibility(View.GONE);
                }
                // The icon shows only for beans with an appId. Without an explicit icon URL, "q"
                // beans get one from QuickAppHelper and "s" beans from DataInterface. Any other
                // type leaves the URL empty, and it still goes to the loader.
                if (!TextUtils.isEmpty(bean.getAppId())) {
                    appHolder.iconView.setVisibility(View.VISIBLE);
                    String imgUrl = bean.getIcon();
                    if (TextUtils.isEmpty(imgUrl)) {
                        if ("q".equalsIgnoreCase(bean.getType())) {
                            imgUrl = QuickAppHelper.buildIconUrl(activity, bean.getAppId());
                        } else if ("s".equalsIgnoreCase(bean.getType())) {
                            imgUrl = DataInterface.getIconImageUrl(bean.getAppId(), StreamAppUtils.getIconUrlParam(activity));
                        }

                    }
                    ImageLoader.getInstance().displayImage(imgUrl, appHolder.iconView, ImageLoaderUtil.getIconDisplayOptions(activity), imageLoadingListener);
                } else {
                    appHolder.iconView.setVisibility(View.GONE);
                }
                // The divider is hidden only when the synthetic app item is in the last position.
                // For example, with four results plus the appended item, row 4 has no divider. The
                // open marker is hidden for that item wherever it sits.
                appHolder.bottomDivider.setVisibility((bean == appItem && position == items.size() - 1) ? View.INVISIBLE : View.VISIBLE);
                appHolder.miaokaiView.setVisibility(bean == appItem ? View.GONE : View.VISIBLE);
                // Both clickable parts carry the bean under one key. A layout id serves as the key
                // because setTag(int, Object) requires an application resource id. Rich rows use
                // the same key, so onClick reads a single tag for both layouts.
                appHolder.leftLayout.setTag(R.layout.stream_search_list_app_item, bean);
                appHolder.leftLayout.setOnClickListener(this);
                appHolder.miaokaiLayout.setTag(R.layout.stream_search_list_app_item, bean);
                appHolder.miaokaiLayout.setOnClickListener(this);
            }
            break;
            case 1: {
                RichItemHolder richHolder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.stream_search_list_rich_item, null);
                    richHolder = new RichItemHolder();
                    richHolder.titleView = (TextView) convertView.findViewById(R.id.richTitle);
                    richHolder.bottomDivider = convertView.findViewById(R.id.richBottomDivider);
                    richHolder.leftLayout = convertView.findViewById(R.id.leftLayout);
                    richHolder.zhidaLayout = convertView.findViewById(R.id.zhidaLayout);
                    convertView.setTag(richHolder);
                } else {
                    richHolder = (RichItemHolder) convertView.getTag();
                }
                if (!TextUtils.isEmpty(bean.getTitle())) {
                    richHolder.titleView.setVisibility(View.VISIBLE);
                    richHolder.titleView.setText(Html.fromHtml(bean.getTitle()));
                } else {
                    richHolder.titleView.setVisibility(View.GONE);
                }
                richHolder.zhidaLayout.setTag(R.layout.stream_search_list_app_item, bean);
                richHolder.zhidaLayout.setOnClickListener(this);
                richHolder.leftLayout.setTag(R.layout.stream_search_list_app_item, bean);
                richHolder.leftLayout.setOnClickListener(this);
            }
            break;
            default:
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType() returns, which are 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return "app".equals(items.get(position).getAction()) ? 0 : 1;
    }

    class AppItemHolder {
        ImageView iconView;
        TextView titleView;
        TextView summaryView;
        TextView miaokaiView;
        View bottomDivider;
        View leftLayout;
        View miaokaiLayout;
    }

    class RichItemHolder {
        TextView titleView;
        View bottomDivider;
        View leftLayout;
        View zhidaLayout;
    }

    @Override
    public void onClick(View view) {
        // The listener is called for type "q" (uri passed, params null) and for type "s" with
        // action "app" (uri and params null) or "direct". Any other type or action does nothing,
        // as does any click when no listener is set. Each call passes the bean's type as its last
        // argument.
        if (view.getTag(R.layout.stream_search_list_app_item) instanceof StreamSearchBean) {
            StreamSearchBean streamSearchBean = (StreamSearchBean) view.getTag(R.layout.stream_search_list_app_item);
            if (itemClickListener != null) {
                if ("q".equalsIgnoreCase(streamSearchBean.getType())) {
                    itemClickListener.onStreamSearchAdapterItemClick(streamSearchBean.getAppId(), streamSearchBean.getName(),
                            streamSearchBean.getUri(), null, streamSearchBean.getAction(), streamSearchBean.getType());
                } else if ("s".equalsIgnoreCase(streamSearchBean.getType())) {
                    if ("app".equals(streamSearchBean.getAction())) {
                        itemClickListener.onStreamSearchAdapterItemClick(streamSearchBean.getAppId(), streamSearchBean.getName(),
                                null, null, streamSearchBean.getAction(), streamSearchBean.getType());
                    } else if ("direct".equals(streamSearchBean.getAction())) {
                        // For "direct", url and arguments both start as empty strings. The
                        // parameter's type decides which one is filled: "richurl" fills url,
                        // "arguments" fills arguments, and anything else, or a null parameter,
                        // leaves both empty.
                        String url = "";
                        String arguments = "";
                        if (streamSearchBean.getParameter() != null) {
                            if ("richurl".equals(streamSearchBean.getParameter().getType())) {
                                url = streamSearchBean.getParameter().getRichUrl();
                            } else if ("arguments".equals(streamSearchBean.getParameter().getType())) {
                                arguments = streamSearchBean.getParameter().getArguments();
                            }
                        }
                        itemClickListener.onStreamSearchAdapterItemClick(streamSearchBean.getAppId(), streamSearchBean.getName(),
                                url, arguments, streamSearchBean.getAction(), streamSearchBean.getType());
                    }
                }
            }
        }
    }
}
