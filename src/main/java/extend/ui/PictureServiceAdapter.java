/*
 * Grid adapter that shows only the name of each picture-recognition service. setServices copies
 * the given entries into the adapter's own list and refreshes the grid. A null argument is
 * ignored, and until the first non-null call getCount reports 0, so getView is never asked for a
 * row.
 */
package extend.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import extend.bean.PictureRecognitionService;

import io.dcloud.streamapps.R;

import java.util.ArrayList;

public class PictureServiceAdapter extends BaseAdapter {

	private ArrayList<PictureRecognitionService> mServices;
	private LayoutInflater mInflater;
	private Context mContext;
	
	public PictureServiceAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setServices(ArrayList<PictureRecognitionService> servies){
		// An empty list clears the grid, while null keeps the current contents.
		if(servies != null){
			if(mServices == null){
				mServices = new ArrayList<PictureRecognitionService>(servies.size());
			}else{
				mServices.clear();
			}
			mServices.addAll(servies);
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<PictureRecognitionService> getServices(){
		return mServices;
	}
	
	@Override
	public int getCount() {
		return mServices == null ? 0 : mServices.size();
	}

	@Override
	public Object getItem(int position) {
		return mServices == null ? null : mServices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mServices == null ? 0 : mServices.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PictureServiceViewHolder serviceViewHolder = null;
		if(convertView == null){
			serviceViewHolder = new PictureServiceViewHolder();
			convertView = mInflater.inflate(R.layout.qrcodescan_picture_service_gridview_item, null);
			serviceViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(serviceViewHolder);
		}else{
			serviceViewHolder = (PictureServiceViewHolder) convertView.getTag();
		}
		serviceViewHolder.nameView.setText(mServices.get(position).getName());
		return convertView;
	}
	
	class PictureServiceViewHolder{
		TextView nameView;
	}

}
