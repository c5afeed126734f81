/*
 * Shows toasts, alert dialogs with up to three buttons, and item-list menus for JS callers. The
 * tapped button or item is reported as an "index" through successCallback, and a cancel goes
 * through cancelCallback. Each dialog registers a task that dismisses it, and the dialog's own
 * dismiss listener removes that task again, so onActivityDestroy closes only dialogs that are
 * still open. Option values of the wrong type fall back to empty strings, no buttons or an empty
 * menu instead of failing.
 */
package io.dcloud.qapp.extend.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class PromptModule extends BaseModule {

  private ArrayList<Runnable> mActivityDestriyTasks = new ArrayList<Runnable>(); // Activty destroy 后，需要执行的任务

  @JSMethod(uiThread = true)
  public void showToast(HashMap<String, Object> options, final JSCallback callback) {
    // Nothing is shown when "message" is missing, is null, or has an empty string form; the
    // value's toString is used, so a number 42 shows as "42".
    if (options != null && options.containsKey("message")) {
      Object value = options.get("message");
      if (value != null) {
        String message = value.toString();
        if (TextUtils.isEmpty(message)) {
          return;
        }
        // 系统中SHORT为0,LONG为1
        int duration = 0;
        // Only an Integer duration is read. A value of 1 gives a long toast, and anything else,
        // such as 2 or the string "1", gives a short one.
        if (options.containsKey("duration") && options.get("duration") instanceof Integer) {
          duration = (Integer) options.get("duration");
        }
        if (1 == duration) {
          duration = Toast.LENGTH_LONG;
        } else {
          duration = Toast.LENGTH_SHORT;
        }
        Toast.makeText(mWXSDKInstance.getContext(), message, duration).show();
      }
    }

  }

  @JSMethod(uiThread = true)
  public void showDialog(HashMap<String, Object> options, final JSCallback callback) {
    // A title or message that is missing or not a String becomes an empty string.
    String title = options.get("title") instanceof String ? (String) options.get("title") : "";
    String message = options.get("message") instanceof String ? (String) options.get("message") : "";
    // Buttons are read only when they arrive as a fastjson JSONArray. Entry 0 becomes the positive
    // button, entry 1 the negative and entry 2 the neutral, and entries past the third are
    // ignored. For example, two entries give a positive and a negative button, reporting index 0
    // or 1.
    JSONArray buttons = options.get("buttons") instanceof JSONArray ? (JSONArray) options.get("buttons") : null;
    AlertDialog.Builder dialog = new AlertDialog.Builder(mWXSDKInstance.getUIContext());
    dialog.setTitle(title);
    dialog.setMessage(message);

    String textColor1 = null;
    String textColor2 = null;
    String textColor3 = null;
    if (buttons != null) {
      if (1 <= buttons.size()) {
        JSONObject dectButton = buttons.getJSONObject(0);
        String btn1 = dectButton.getString("text");
        // A missing "color" key gives null here, so that button keeps its default text colour.
        textColor1 = dectButton.getString("color");
        dialog.setPositiveButton(btn1, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (callback != null) {
              HashMap<String, Object> result = new HashMap<String, Object>();
              // The reported index is the button's position in the buttons array, not Android's
              // DialogInterface button constant.
              result.put("index", 0);
              successCallback(callback, result, false);
            }
          }
        });
        if (2 <= buttons.size()) {
          JSONObject cancelButton = buttons.getJSONObject(1);
          String btn2 = cancelButton.getString("text");
          textColor2 = cancelButton.getString("color");
          dialog.setNegativeButton(btn2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (callback != null) {
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("index", 1);
                successCallback(callback, result, false);
              }
            }
          });
          if (3 <= buttons.size()) {
            JSONObject otherButton = buttons.getJSONObject(2);
            String btn3 = otherButton.getString("text");
            textColor3 = otherButton.getString("color");
            dialog.setNeutralButton(btn3, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                  HashMap<String, Object> result = new HashMap<String, Object>();
                  result.put("index", 2);
                  successCallback(callback, result, false);
                }
              }
            });
          }
        }
      }
    }

    // AlertDialog creates its button views when shown, so the getButton colour changes below must
    // come after show().
    final AlertDialog dialogInfo = dialog.create();
    dialogInfo.show();

    // 加入到 'Activty destroy 后', 需要执行的任务
    final Runnable destroyTask = new Runnable() {
      @Override
      public void run() {
        if (dialogInfo != null) {
          dialogInfo.dismiss();
        }
      }
    };
    mActivityDestriyTasks.add(destroyTask);

    if (!TextUtils.isEmpty(textColor1)) {
      try {
        // Color.parseColor throws IllegalArgumentException for an unknown colour string; that is
        // caught and printed, and the button keeps its default colour.
        dialogInfo.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(textColor1));
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    if (!TextUtils.isEmpty(textColor2)) {
      try {
        dialogInfo.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(textColor2));
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    if (!TextUtils.isEmpty(textColor3)) {
      try {
        dialogInfo.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor(textColor3));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (callback != null) {
      // A back press or outside touch cancels the dialog, and the JS side gets cancelCallback with
      // an empty message. The dismiss that follows still runs the dismiss listener below.
      dialogInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (callback != null) {
            cancelCallback(callback, "", false);
          }
        }
      });
    }
    // Dismiss follows a button tap, a cancel or the destroy task, so in each case the task leaves
    // the list and the list holds only open dialogs.
    dialogInfo.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        mActivityDestriyTasks.remove(destroyTask);
      }

    });

  }

  @JSMethod(uiThread = true)
  public void showContextMenu(HashMap<String, Object> options, final JSCallback callback) {
    // With a missing or empty itemList the adapter gets an empty array, which gives an empty menu.
    CharSequence[] itemList = new CharSequence[0];
    if (options.get("itemList") instanceof JSONArray) {
      JSONArray itemArray = (JSONArray) options.get("itemList");
      if (itemArray != null && itemArray.size() > 0) {
        itemList = new String[itemArray.size()];
        for (int i = 0; i < itemArray.size(); i++) {
          // Entries are read with getString, so a non-string entry such as 3 shows as "3".
          itemList[i] = itemArray.getString(i);
        }
      }
    }
    // A missing or non-String itemColor gives null, and the adapter then keeps the default row
    // colour.
    String itemColor = options.get("itemColor") instanceof String ? (String) options.get("itemColor") : null;
    AlertDialog.Builder dialog = new AlertDialog.Builder(mWXSDKInstance.getUIContext());
    dialog.setAdapter(new ColoredItemAdapter(mWXSDKInstance.getUIContext(), itemList, itemColor), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
          HashMap<String, Object> info = new HashMap<String, Object>();
          // which is the row position in itemList, so it matches the index in the JS array.
          info.put("index", which);
          successCallback(callback, info, false);
        }
      }
    });
    final AlertDialog dialogInfo = dialog.create();
    dialogInfo.show();
    // 加入到 'Activty destroy 后', 需要执行的任务
    final Runnable destroyTask = new Runnable() {
      @Override
      public void run() {
        if (dialogInfo != null) {
          dialogInfo.dismiss();
        }
      }
    };
    mActivityDestriyTasks.add(destroyTask);

    if (callback != null) {
      dialogInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (callback != null) {
            // Unlike showDialog, the cancel message here is null rather than an empty string.
            cancelCallback(callback, null, false);
          }
        }
      });
    }

    // 清除Destroy task
    dialogInfo.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        mActivityDestriyTasks.remove(destroyTask);
      }
    });

  }

  /**
   * Dismissing here also fires each onDismiss, which removes entries from the list while this loop
   * walks it.
   */
  @Override
  public void onActivityDestroy() {
    if (mActivityDestriyTasks != null && mActivityDestriyTasks.size() > 0) {
      for (Runnable runnable : mActivityDestriyTasks) {
        runnable.run();
      }
      // clear drops any entries the dismiss listeners left behind, so the list starts empty for
      // later dialogs.
      mActivityDestriyTasks.clear();
    }

    super.onActivityDestroy();
  }

  /**
   * Applies one colour to every row. An invalid colour string is caught, so rows keep the default
   * colour.
   */
  private static class ColoredItemAdapter extends ArrayAdapter<CharSequence> {

    /**
     * The colour string is shared by all rows; null or empty leaves the theme colour.
     */
    private String textColor;

    public ColoredItemAdapter(Context context, CharSequence[] objects, String color) {
      super(context, android.R.layout.simple_list_item_1, android.R.id.text1, objects);
      textColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The base adapter inflates or reuses a simple_list_item_1 row and fills text1. The colour
      // is parsed again on every call, so a bad colour string is printed once for each row drawn.
      View view = super.getView(position, convertView, parent);
      TextView textView = (TextView) view.findViewById(android.R.id.text1);
      if (!TextUtils.isEmpty(textColor)) {
        try {
          textView.setTextColor(Color.parseColor(textColor));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return view;
    }
  }
}
