/*
 * Builds and shows a bottom-anchored option list. Each showSheet call lays out the title row, one
 * row per JSON item and then the cancel row. Clicks on item rows go to the listener with a 1-based
 * index. A click on cancel, or on an item row when no listener is set, cancels the dialog. Set the
 * items and listener before showSheet, because rows are built only there.
 */
package io.dcloud.appstream.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * 底部弹出的选项列表：标题、每项一行、取消。
 */
public class ActionSheetDialog extends Dialog implements View.OnClickListener {

    public interface ActionSheetItemListener {
        /**
         * @param index 从1开始的选项序号
         */
        void onItemClick(int index);
    }

    /**
     * Kept so showSheet can build new item rows with the same context after construction.
     */
    private final Activity activity;
    private final LinearLayout sheet;
    private final TextView titleView;
    private final TextView cancelView;
    /**
     * Starts as an empty array, so showSheet with no setItems call shows only the title and cancel
     * rows.
     */
    private JSONArray items = new JSONArray();
    private ActionSheetItemListener itemListener;

    public ActionSheetDialog(Activity activity) {
        this(activity, 0);
    }

    public ActionSheetDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        // Must run before setContentView in showSheet, which is why it sits in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.rgb(0xef, 0xef, 0xf4));
        titleView = row(activity, Color.GRAY);
        // Title and cancel rows are built once and reused across showSheet calls; only item rows
        // are rebuilt each time.
        cancelView = row(activity, Color.rgb(0x00, 0x7a, 0xff));
        cancelView.setOnClickListener(this);
    }

    private static TextView row(Activity activity, int textColor) {
        TextView view = new TextView(activity);
        // 14 dp converted to pixels; at density 2.0 this gives 28 px of padding on every side.
        int padding = (int) (14 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(textColor);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    public void setSheetTitle(String title) {
        titleView.setText(title);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    /**
     * @param items 每项 {"title": ...}
     */
    public void setItems(JSONArray items) {
        // The array is read only when showSheet runs, so changes after showing take effect on the
        // next showSheet.
        this.items = items;
    }

    public void setOnItemClickListener(ActionSheetItemListener listener) {
        this.itemListener = listener;
    }

    public void setCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void showSheet() {
        // Clearing first lets repeated showSheet calls re-add the reused title and cancel views,
        // which must have no parent before addView.
        sheet.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 1 px gap lets the grey sheet background show between white rows as a divider line.
        lp.bottomMargin = 1;
        // The title row is always added, even if no title text was set.
        sheet.addView(titleView, lp);
        for (int i = 0; i < items.length(); i++) {
            TextView item = row(activity, Color.BLACK);
            // Entries that are not JSON objects still get a row, with empty text.
            item.setText(items.optJSONObject(i) == null ? "" : items.optJSONObject(i).optString("title"));
            // The tag holds the 1-based index that onClick reports; the first item is tagged 1.
            item.setTag(i + 1);
            item.setOnClickListener(this);
            sheet.addView(item, lp);
        }
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Derived from the divider margin: 1 × 8 gives an 8 px grey gap above the cancel row.
        cancelLp.topMargin = lp.bottomMargin * 8;
        sheet.addView(cancelView, cancelLp);
        setContentView(sheet);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        show();
    }

    @Override
    public void onClick(View v) {
        // When an item is clicked and a listener exists, only the listener is called. The dialog
        // stays open unless the listener closes it.
        if (v != cancelView && itemListener != null) {
            itemListener.onItemClick((Integer) v.getTag());
        } else {
            cancel();
        }
    }
}
