/*
 * Checks and requests Android runtime permissions. needRequestPermissions tells whether a request
 * is needed. requestPermissions shows an explanation dialog on the main thread and starts the
 * system request only after the user agrees. The Activity's onRequestPermissionsResult then
 * receives the grant array, which isAllGranted evaluates.
 */
package io.dcloud.qapp.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * 运行时权限：检查、说明后申请
 */
public class PermissionUtils {

    /**
     * 是否有未授予的权限
     */
    public static boolean needRequestPermissions(Context context, String... permissions) {
        // Below Android 6.0 permissions are granted at install time, so this returns false; a null
        // or empty list also gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            // One missing permission is enough to require a request.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 先以 tip（title、message）说明，确定后申请权限，结果由 Activity.onRequestPermissionsResult 返回；
     * 取消说明时 onRefused 收到回调。请求码大于 16 位，因此使用 Activity.requestPermissions
     */
    public static void requestPermissions(final Activity activity, final HashMap<String, String> tip, final ResultCallback onRefused, final int requestCode, final String... permissions) {
        // Posting to the main looper lets callers on any thread show the dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The dialog can't be dismissed by back or by an outside tap, so the user has to
                // choose one of its two buttons.
                new AlertDialog.Builder(activity)
                        .setTitle(tip != null ? tip.get("title") : null)
                        .setMessage(tip != null ? tip.get("message") : null)
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Activity.requestPermissions exists only from Android 6.0 on.
                                activity.requestPermissions(permissions, requestCode);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onRefused != null) {
                                    // A refusal carries no data: onRefused receives null.
                                    onRefused.onResult(null);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * 是否全部授予（空结果为未授予）
     */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            // A single denial makes the whole result false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
