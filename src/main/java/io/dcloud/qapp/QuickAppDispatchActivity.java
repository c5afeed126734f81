/*
 * Entry activity that forwards the launch extras to AppManager and then closes itself.
 */
package io.dcloud.qapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.qapp.cache.AppManager;

/**
 * 快捷方式、通知打开快应用的入口：把 appid、uri、来源等参数交给 AppManager 选择容器启动，随即关闭
 */
public class QuickAppDispatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh Intent carries only the extras, not the incoming action, data or component, so
        // AppManager decides the target.
        Intent intent = new Intent();
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        AppManager.getInstance(this).startApp(this, intent);
        // Finishing at once keeps this activity out of the back stack.
        finish();
    }
}
