/*
 * Builds a confirmation dialog entirely in code. A white vertical layout holds the message on top
 * and, below it, a row of two equal-width coloured buttons, cancel on the left and ok on the
 * right. Each button dismisses the dialog and then calls the caller's listener. The dialog is
 * returned already showing.
 */
package extend.launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 对话框工具类
 */
public class DialogHelper {

    /**
     * 显示引导确认框：提示文字，下方取消和确定两个按钮，点击任一按钮关闭对话框。
     *
     * @param msgGravity    提示文字的对齐方式，0 为默认
     * @param gravity       对话框在窗口中的位置，0 为居中
     * @param width         对话框宽度（px）
     */
    public static Dialog showGuideDialog(Activity activity, String msg, String okText, String cancelText,
                                         final View.OnClickListener okListener, final View.OnClickListener cancelListener,
                                         DialogInterface.OnCancelListener onCancel, DialogInterface.OnDismissListener onDismiss,
                                         boolean cancelable, int msgGravity, int gravity, int width) {
        final Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because Android refuses window features requested after
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = activity.getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels and truncated: density 2.75 gives 44 px and density 1.5 gives
        // 24.
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        TextView message = new TextView(activity);
        message.setText(msg);
        message.setTextColor(Color.BLACK);
        message.setPadding(padding, padding, padding, padding);
        // 0 is Gravity.NO_GRAVITY's value, so it keeps the TextView's default gravity rather than
        // clearing it.
        if (msgGravity != 0) {
            message.setGravity(msgGravity);
        }
        content.addView(message);

        LinearLayout buttons = new LinearLayout(activity);
        // Cancel is added first, so it sits to the left of ok in the horizontal row.
        buttons.addView(button(activity, cancelText, Color.DKGRAY, padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then calls back. With a null listener the button only closes
                // the dialog.
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        }));
        // The ok button's colour is fixed here and can't be set by the caller.
        buttons.addView(button(activity, okText, Color.rgb(0x00, 0x99, 0x44), padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        }));
        content.addView(buttons);

        dialog.setContentView(content);
        // When false, the back key no longer closes the dialog; the buttons still do, because they
        // call dismiss.
        dialog.setCancelable(cancelable);
        // onCancel runs only when the dialog is cancelled, for example by the back key, and not
        // when a button dismisses it. onDismiss runs in both cases.
        dialog.setOnCancelListener(onCancel);
        dialog.setOnDismissListener(onDismiss);
        Window window = dialog.getWindow();
        // 0 leaves the window's default position, which is centred.
        if (gravity != 0) {
            window.setGravity(gravity);
        }
        dialog.show();
        // Set after show, once the window is attached. Height wraps the content, so width 600
        // gives a dialog 600 px wide and as tall as its text and buttons.
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private static TextView button(Activity activity, String text, int color, int padding, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 makes the two buttons split the row's width equally, whatever
        // their text.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }
}
