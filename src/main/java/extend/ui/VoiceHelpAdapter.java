/*
 * Lists voice-help phrases as single-text rows and reports the phrase of a tapped row to a
 * VoiceHelpItemListener. getView() tags each row's root view with its string, and onClick reads
 * that tag back as the phrase.
 */
package extend.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.dcloud.streamapps.R;

import java.util.ArrayList;
import java.util.List;

public class VoiceHelpAdapter extends BaseAdapter implements View.OnClickListener {
    private List<String> items;
    private Context context;
    private LayoutInflater inflater;
    private VoiceHelpItemListener listener;

    public interface VoiceHelpItemListener {
        void onItemClickListener(String voiceHelpContent);
    }

    public VoiceHelpAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public void setOnItemClickListener(VoiceHelpItemListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the strings into the adapter's own list, replacing earlier ones; null is ignored. No
     * change notification is sent here, so an attached list shows the new strings only after
     * notifyDataSetChanged() is called.
     */
    public void setItems(List<String> name) {
        if (name != null) {
            if (this.items == null) {
                this.items = new ArrayList<String>();
            }
            if (!this.items.isEmpty()) {
                this.items.clear();
            }

            this.items.addAll(name);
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
        VoiceHelpItemHolder itemHolder = null;
        // A recycled row reuses the holder stored in its tag, and its text and click tag are set
        // again on every call.
        if (convertView == null) {
            itemHolder = new VoiceHelpItemHolder();
            convertView = inflater.inflate(R.layout.voice_help_listview_item, null);
            itemHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.rootView);
            itemHolder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (VoiceHelpItemHolder) convertView.getTag();
        }
        itemHolder.textView.setText(items.get(position));
        itemHolder.rootView.setTag(items.get(position));
        itemHolder.rootView.setOnClickListener(this);
        return convertView;
    }

    class VoiceHelpItemHolder {
        RelativeLayout rootView;
        TextView textView;
    }

    @Override
    public void onClick(View view) {
        // Only a String tag, as set in getView(), is forwarded. The click is ignored when no
        // listener has been set.
        if (view.getTag() != null && view.getTag() instanceof String) {
            if (listener != null) {
                listener.onItemClickListener((String) view.getTag());
            }
        }
    }
}
