// Stand-in for the vendored swipe-menu list widget (extend.ui.swipemenulistview.SwipeMenuAdapter): base adapter of both swipe lists; a SwipeMenuListView reads its rows (getCount/getView), a SwipeMenuExpandableListView its groups and children.
package extend.ui.swipemenulistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListAdapter;

public abstract class SwipeMenuAdapter extends BaseExpandableListAdapter implements ListAdapter {
	// Rows, for SwipeMenuListView (none unless overridden).
	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0 && getGroupCount() == 0;
	}

	// Groups and children, for SwipeMenuExpandableListView (none unless overridden).
	public int getGroupCount() {
		return 0;
	}

	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return null;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public boolean isGroupSwipeEnabled(int groupPosition) {
		return true;
	}

	public boolean isChildSwipeEnabled(int groupPosition, int childPosition) {
		return true;
	}
}
