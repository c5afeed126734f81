/*
 * Grid adapter for picture-recognition providers. Each cell shows the provider's name and an icon
 * loaded through ImageLoader from a URL built from the provider's app id. A failed icon load is
 * retried once on an alternate host. setProviders copies the given entries into the adapter's own
 * list and refreshes the grid. Until the first non-null call that list is null, and getCount
 * reports 0.
 */
package extend.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import extend.bean.PictureRecognitionBean;

import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.streamapps.R;

import java.util.ArrayList;

public class PictureProviderAdapter extends BaseAdapter {

	private ArrayList<PictureRecognitionBean> mProviders;
	private LayoutInflater mInflater;
	private Activity mActivity;

	public PictureProviderAdapter(Activity activity){
		mActivity = activity;
		// The inflater comes from the application context, so cells are inflated without the
		// Activity's theme.
		mInflater = LayoutInflater.from(mActivity.getApplicationContext());
	}
	
	public void setProviders(ArrayList<PictureRecognitionBean> providers){
		// A null argument is ignored and the current list is kept. An empty list clears the grid.
		if(providers != null){
			if(mProviders == null){
				mProviders = new ArrayList<PictureRecognitionBean>(providers.size());
			}else{
				mProviders.clear();
			}
			mProviders.addAll(providers);
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<PictureRecognitionBean> getProviders(){
		return mProviders;
	}
	
	@Override
	public int getCount() {
		return mProviders == null ? 0 : mProviders.size();
	}

	@Override
	public Object getItem(int position) {
		return mProviders == null ? null : mProviders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mProviders == null ? 0 : mProviders.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PictureProviderViewHolder providerViewHolder = null;
		if(convertView == null){
			providerViewHolder = new PictureProviderViewHolder();
			convertView = mInflater.inflate(R.layout.qrcodescan_picture_service_provider_gridview_item, null);
			providerViewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			providerViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(providerViewHolder);
		}else{
			providerViewHolder = (PictureProviderViewHolder) convertView.getTag();
		}
		// getView reads the list without a null check, which holds because getCount is 0 until the
		// list exists.
		providerViewHolder.nameView.setText(mProviders.get(position).getName());
		
		// The icon URL combines the provider's app id with the icon parameters taken from the
		// Activity.
		String url = DataInterface.getIconImageUrl(mProviders.get(position).getAppId(), StreamAppUtils.getIconUrlParam(mActivity));
		ImageLoader.getInstance().displayImage(url, providerViewHolder.iconView,
				ImageLoaderUtil.getIconDisplayOptions(mActivity),
				imageListener);
		
		return convertView;
	}
	
	class PictureProviderViewHolder{
		ImageView iconView;
		TextView nameView;
	}
	
	ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// The retry passes no listener, so a failure on the alternate host is not retried
			// again.
			if (StringConst.canChangeHost(imageUri) && view instanceof ImageView) {
				String newImageUrl = StringConst.changeHost(imageUri);
				ImageLoader.getInstance().displayImage(newImageUrl,
						(ImageView) view, ImageLoaderUtil
								.getIconDisplayOptions(view.getContext()));
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

}
