/*
 * Shows a list of AIStreamAppBean entries with a header row on top and an optional footer row at
 * the end, and turns a tap on an entry into a launch request sent through ItemClickListener. If
 * AddressHelper finds that the entry's environments need the current location, the tap first shows
 * a spinning location dialog and asks an AMap location client for one fix. The location values are
 * filled from that fix before the launch. Cancelling the dialog launches the app with no location
 * filled in. Each launch goes through AddressHelper.checkAddressSettings, which may open the app
 * right away, switch to another app, or defer the launch behind an assist-settings step. release
 * stops the location client and closes the dialog.
 */
package extend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import extend.bean.AIStreamAppBean;
import extend.bean.Environment;
import extend.bean.TreeNode;

import extend.launch.AddressHelper;

import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.js.geolocation.amap.AMapGeoManager;
import io.dcloud.streamapps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamAppAdapter extends BaseAdapter implements View.OnClickListener{
	private List<AIStreamAppBean> appList;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Placeholder entry appended by addFooter. It has no type set, so it is drawn with the item
	 * layout, not the header layout.
	 */
	private AIStreamAppBean footerBean;
	private ItemClickListener itemClickListener;

	private Animation rotateAnimation;
	private ImageView animationView;
	private HashMap<String, Environment> environments;
	/**
	 * Runnable that fills home/work addresses and then launches the app. It is handed to the
	 * listener through onOpenAssistSetting.
	 */
	private Runnable pendingAssistAction;
	private AMapLocationListener locationListener;
	private AMapLocationClient locationClient;
	/**
	 * Time the location dialog was shown. It is used to keep the dialog visible for at least 300
	 * ms.
	 */
	private long dialogShowTime;

	private Dialog progressDialog = null;

	public StreamAppAdapter(Activity activity) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}

	public void setEnvironments(HashMap<String, Environment> environments) {
		this.environments = environments;
	}

	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Replaces the current contents with list. A header bean is inserted at index 0 of the
	 * caller's own list, so the passed list grows by one. An empty list just clears the rows; a
	 * null list is ignored.
	 */
	public void setAppList(List<AIStreamAppBean> list) {
		if(list != null) {
			if (appList == null) {
				appList = new ArrayList<>();
			} else if (!appList.isEmpty()) {
				appList.clear();
			}

			// 列表非空时在首位插入标题项
			if (list.size() > 0) {
				AIStreamAppBean headerBean = new AIStreamAppBean();
				headerBean.setType("header");
				list.add(0, headerBean);
			}
			appList.addAll(list);
			notifyDataSetChanged();
		}
	}

	public void clearList() {
		if(appList != null && appList.size() > 0) {
			appList.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends the footer only once, since the contains check stops repeated calls from adding it
	 * again. Nothing happens before setAppList has created the list.
	 */
	public void addFooter() {
		if(appList != null) {
			if(footerBean == null) {
				footerBean = new AIStreamAppBean();
			}
			if(!appList.contains(footerBean)) {
				appList.add(footerBean);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * footerBean is also dropped, so the next addFooter call creates a new instance.
	 */
	public void removeFooter() {
		if(appList != null && footerBean != null) {
			appList.remove(footerBean);
			footerBean = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * Unregisters the location listener, stops and destroys the client, then closes the dialog.
	 * Setting progressDialog to null makes the next locating attempt build a new dialog.
	 */
	public void release() {
		if(locationClient != null) {
			if(locationListener != null) {
				locationClient.unRegisterLocationListener(locationListener);
			}
			locationListener = null;
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
		dismissDialog();
		progressDialog = null;
	}

	@Override
	public int getCount() {
		return appList == null ? 0 : appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList == null ? null : appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return appList == null ? 0 : appList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AIStreamAppBean bean = appList.get(position);
		// Type 1 binds the item layout through the holder. Type 0, the header, inflates the header
		// layout and binds no fields.
		int type = getItemViewType(position);
		ViewHolder holder;
		switch(type) {
			case 1:
				if(convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.browser_voice_applist_item, null);
					holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
					holder.nameView = (TextView)convertView.findViewById(R.id.name);
					holder.descriptionView = (TextView)convertView.findViewById(R.id.description);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				// Each text view and the icon are hidden when their value is empty, so a recycled
				// row never shows values left over from another entry.
				if(!TextUtils.isEmpty(bean.getSummary())) {
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(bean.getSummary());
				} else {
					holder.nameView.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(bean.getSummary2())) {
					holder.descriptionView.setVisibility(View.VISIBLE);
					holder.descriptionView.setText(bean.getSummary2());
				} else {
					holder.descriptionView.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(bean.getAppId())) {
					holder.iconView.setVisibility(View.VISIBLE);
					String url = DataInterface.getIconImageUrl(bean.getAppId(), StreamAppUtils.getIconUrlParam(activity));
					ImageLoader.getInstance().displayImage(url, holder.iconView, ImageLoaderUtil.getIconDisplayOptions(activity),imageLoadingListener);
				} else {
					holder.iconView.setVisibility(View.GONE);
				}
				break;
			default:
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.browser_voice_applist_header_item, null);
					holder = new ViewHolder();
					convertView.setTag(null);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				break;
		}
		// Every row, the header included, stores its bean under the keyed tag, which is the tag
		// onClick reads.
		convertView.setTag(R.layout.browser_voice_applist_item, bean);
		convertView.setOnClickListener(this);
		return convertView;
	}

	/**
	 * 应用列表项
	 *
	 */
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView descriptionView;
	}


	/****************************************
	 * @描述 图片加载监听
	 *****************************************
	 */
	ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			if(StringConst.canChangeHost(imageUri) && view instanceof ImageView) {
				String url = StringConst.changeHost(imageUri);
				ImageLoader.getInstance().displayImage(url, (ImageView)view, ImageLoaderUtil.getIconDisplayOptions(view.getContext()));
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};


	/****************************************
	 * @描述 多样性
	 *****************************************
	 */
	@Override
	public int getViewTypeCount() {
		// Two layouts, numbered as in getItemViewType: 0 for the header and 1 for everything else.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		AIStreamAppBean bean = appList.get(position);
		// Only a bean whose type equals "header" uses type 0; a null type falls to 1.
		return "header".equals(bean.getType()) ? 0 : 1;
	}

	@Override
	public void onClick(View v) {
		if(v.getTag(R.layout.browser_voice_applist_item) == null) {
			return;
		}
		Object obj = v.getTag(R.layout.browser_voice_applist_item);
		if(obj instanceof AIStreamAppBean) {
			final AIStreamAppBean appBean = (AIStreamAppBean) obj;
			// Taps do nothing when no listener is set or when the entry's appId is empty.
			if (itemClickListener != null && !TextUtils.isEmpty(appBean.getAppId())) {
				// The returned map holds the environment keys that need the device location. When
				// it is null or empty, the app launches immediately.
				final HashMap<String, Environment> addressEnvs = AddressHelper.copyCurrentLocationKeys(appBean.getEnvironments(), environments);
				if (addressEnvs != null && addressEnvs.size() > 0) {
					startLocating(appBean, addressEnvs, environments);
					// The listener is stored in a field so that cancelling the dialog or calling
					// release can unregister it.
					locationListener = new AMapLocationListener() {
						@Override
						public void onLocationChanged(AMapLocation location) {
							// The listener unregisters itself first, so only one fix is used.
							// Location values are filled only when the error code is 0; on any
							// other code the app launches without them.
							locationClient.unRegisterLocationListener(locationListener);
							int code = location.getErrorCode();
							if(code == 0) {
								AddressHelper.fillLocationValues(appBean, addressEnvs, location);
							}
							// The dialog stays up for at least 300 ms. For example, a fix after
							// 120 ms delays the dismiss and launch by 180 ms, while a fix after
							// 500 ms goes ahead at once.
							long duration = System.currentTimeMillis() - dialogShowTime;
							if(duration < 300) {
								animationView.postDelayed(new Runnable() {
									@Override
									public void run() {
										dismissDialog();
										launchApp(appBean, environments);
									}
								}, 300 - duration);
							} else {
								dismissDialog();
								launchApp(appBean, environments);
							}
						}
					};
					// The returned client is kept so it can be unregistered, stopped and destroyed
					// later.
					locationClient = AMapGeoManager.getInstance(activity).startLocating(false, 2000, locationListener);
				} else {
					launchApp(appBean, environments);
				}
			}
		}
	}

	/**
	 * When pair.first is 0, no launch happens here, and only the dialog callbacks below can
	 * launch. Any other value launches now, using pair.second if it is present and the tapped app
	 * otherwise.
	 */
	private void launchApp(final TreeNode appBean, final HashMap<String, Environment> environments) {
		Pair<Integer, TreeNode> pair = AddressHelper.checkAddressSettings(activity, appBean, appBean.getEnvironments(), environments, new AddressHelper.AddressDialogListener() {
			@Override
			public void onDialogCancel(TreeNode anotherApp) {
				// Cancelling the address dialog still opens the given app, but without filling in
				// addresses.
				itemClickListener.onItemClick(anotherApp.getAppId(), anotherApp.getSummary(), anotherApp.getWebUrl(), anotherApp.getPackageUrl());
			}

			@Override
			public void onDialogOk(final TreeNode anotherApp, final HashMap<String, Environment> environments) {
				// Filling the addresses and launching are not done here. They are wrapped in a
				// runnable and passed on through onOpenAssistSetting.
				pendingAssistAction = new Runnable() {
					@Override
					public void run() {
						AddressHelper.fillHomeWorkAddresses(activity, anotherApp, environments);
						itemClickListener.onItemClick(anotherApp.getAppId(), anotherApp.getSummary(), anotherApp.getWebUrl(), anotherApp.getPackageUrl());
					}
				};
				itemClickListener.onOpenAssistSetting(pendingAssistAction);
			}
		});
		if(pair.first != 0) {
			TreeNode tNode = (pair.second != null) ? pair.second : appBean;
			itemClickListener.onItemClick(tNode.getAppId(), tNode.getSummary(), tNode.getWebUrl(), tNode.getPackageUrl());
		}
	}

	private void startLocating(final AIStreamAppBean appBean,
						   final HashMap<String, Environment> addressEnvs,
						   final HashMap<String, Environment> environments) {
		if(rotateAnimation == null) {
			// Two full turns per 4000 ms cycle around the view centre, repeated forever at a
			// constant speed.
			rotateAnimation = new RotateAnimation(0, 360 * 2,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setDuration(4000);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setRepeatMode(Animation.RESTART);
		}
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(activity, R.style.locationDialog);
		}
		// The cancel handler is set again on every call, so a cancel launches the app from this
		// tap. It stops locating, fills the location values with no location, and launches anyway.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(locationClient != null) {
					if (locationListener != null) {
						locationClient.unRegisterLocationListener(locationListener);
					}
					locationClient.stopLocation();
				}
				AddressHelper.fillLocationValues(appBean, addressEnvs, null);
				launchApp(appBean, environments);
			}
		});
		// If the dialog is already showing, only the cancel handler changes; dialogShowTime and
		// the animation are left as they were.
		if(!progressDialog.isShowing()) {
			View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.location_dialog, null);

			dialogShowTime = System.currentTimeMillis();
			progressDialog.show();
			// The custom layout is set as the content after show, and animationView is then taken
			// from that layout.
			progressDialog.setContentView(dialogLayout);

			animationView = (ImageView)dialogLayout.findViewById(R.id.dialogAnimation);
			animationView.setVisibility(View.VISIBLE);
			animationView.startAnimation(rotateAnimation);

		}
	}

	/**
	 * Can run when nothing is showing. The animation is stopped only once a view has been bound,
	 * and only a dialog that is showing gets dismissed.
	 */
	private void dismissDialog() {
		if(animationView != null) {
			rotateAnimation.cancel();
			animationView.clearAnimation();
			animationView.setVisibility(View.GONE);
		}
		//关闭窗口
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public interface ItemClickListener {
		void onItemClick(String appId, String packageName, String appName, String apkUrl);

		/**
		 * Receives the runnable that fills home/work addresses and then calls onItemClick.
		 */
		void onOpenAssistSetting(Runnable pendingIntent);
	}
}
