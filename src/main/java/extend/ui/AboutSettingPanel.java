/*
 * Builds and runs the settings/about panel shown inside the Launcher. It inflates one layout and
 * binds two stored flags to check boxes. It shows the app's icon, name and version, plus any
 * pending app or WebView engine update, and routes row taps through onClick to sharing, feedback
 * mail, data clearing, update checking or other activities. Slow work, such as the update request
 * and the data wipe, runs on ThreadPool workers. The workers report back through the handler field
 * as message 100 or 101, so view changes happen on the handler's thread. destroy() clears the
 * launcher and dialog references that those callbacks read.
 */
package extend.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.Launcher;

import extend.assist.CacheManager;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamApp_Updataer;
import io.dcloud.appstream.StreamAppDataCleaner;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.appstream.share.Streamapp_Share;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamapps.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AboutSettingPanel implements View.OnClickListener{
    /**
     * Serves as the Context for inflation, preferences, dialogs and activity launches. It also
     * supplies needShowSettingTip() and the WebView engine version fields read by the panel.
     */
    private Launcher launcher;
    private View rootView;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appVersionView;
    private TextView checkUpdateTipView;//菜单项描述，“检查新版本”或“安装新版本”
    private TextView checkUpdateVersionView;//新版本，在菜单项右边显示
    private TextView webViewEngineVersionView;
    private ImageView checkUpdateRedPointView;
    private CheckBox autoVoiceCheckBox;
    private CheckBox shortCutCheckBox;
    private RelativeLayout assistLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout clearDataLayout;
    private RelativeLayout checkUpdateLayout;
    private RelativeLayout webViewEngineUpdateLayout;
    private RelativeLayout feedBackLayout;
    private RelativeLayout privacyPolicyLayout;
    /**
     * Called on the handler's thread when the clear-data worker finishes. It may be null, in which
     * case only the completion toast appears.
     */
    private ClearDataListener listener;

    public interface ClearDataListener {
        //清空流应用和缓存数据
        void onClearData();
    }

    /**
     * Java initialises the handler field before this body runs, and the no-argument Handler binds
     * to the constructing thread's Looper. The panel must therefore be built on a thread that has
     * a Looper, normally the main thread, for worker results to land there. The progress dialog is
     * created after initViews(), which does not use it.
     */
    public AboutSettingPanel(Launcher launcher, ClearDataListener listener) {
        this.launcher = launcher;
        this.listener = listener;
        rootView = LayoutInflater.from(launcher).inflate(R.layout.setting_layout, null);
        initViews();
        progressDialog = new ProgressDialog(launcher, android.R.style.Theme_DeviceDefault_Light_Dialog);
        progressDialog.setMessage("检测中，请稍等！");
    }

    /**
     * Looks up every row view and restores both check-box states from storage. It fills in icon,
     * name and version (version name 3.2.1 shows as V3.2.1), wires all seven clickable rows to
     * onClick, then sets the two update rows.
     */
    private void initViews() {
        appIconView = (ImageView) rootView.findViewById(R.id.aboutAppIcon);
        appNameView = rootView.findViewById(R.id.aboutAppName);
        appVersionView = rootView.findViewById(R.id.aboutAppVersion);
        autoVoiceCheckBox = (CheckBox) rootView.findViewById(R.id.autoVoice);
        // The listener is attached before the stored value is applied below. If restoring changes
        // the box's state, the listener fires and writes that same value back, so the stored value
        // and the box stay in step.
        autoVoiceCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                autoVoiceCheckBox.setChecked(onOff);
                // commit() writes synchronously. The key autoVoice lives in the SharedPreferences
                // file streamAppSettingConfig and reads as false when absent.
                launcher.getSharedPreferences("streamAppSettingConfig", Context.MODE_PRIVATE).edit()
                        .putBoolean("autoVoice", onOff).commit();
            }
        });
        autoVoiceCheckBox.setChecked(launcher.getSharedPreferences("streamAppSettingConfig", Context.MODE_PRIVATE).getBoolean("autoVoice", false));

        shortCutCheckBox = (CheckBox) rootView.findViewById(R.id.aboutShortCutCheckBox);
        shortCutCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
                // The shortcut flag is stored apart from autoVoice, through FileUtil, as a map
                // whose only entry is ShortCut mapped to the string "true" or "false".
                HashMap<String, String> settingConfig = new HashMap<String, String>();
                settingConfig.put("ShortCut", "" + onOff);
                FileUtil.saveData2Disk(launcher, settingConfig, "streamAppSettingConfig");
            }
        });
        // Anything other than a HashMap, such as nothing saved yet or another stored type, is
        // treated as first use: a map with ShortCut set to "false" is written and the box is
        // unchecked. With a map, only the exact string "true" checks the box; a missing key or any
        // other value leaves it unchecked.
        Object o = FileUtil.readData4Disk(launcher.getApplicationContext(), "streamAppSettingConfig");
        if (o instanceof HashMap) {
            HashMap<String, String> settingConfig = (HashMap<String, String>) o;
            shortCutCheckBox.setChecked("true".equals(settingConfig.get("ShortCut")));
        } else {
            HashMap<String, String> settingConfig = new HashMap<String, String>();
            settingConfig.put("ShortCut", "false");
            FileUtil.saveData2Disk(launcher.getApplicationContext(), settingConfig, "streamAppSettingConfig");
            shortCutCheckBox.setChecked(false);
        }

        assistLayout = (RelativeLayout) rootView.findViewById(R.id.aboutAssist);
        shareLayout = (RelativeLayout) rootView.findViewById(R.id.aboutShare);
        clearDataLayout = (RelativeLayout) rootView.findViewById(R.id.aboutClearData);
        checkUpdateLayout = (RelativeLayout) rootView.findViewById(R.id.aboutCheckUpdate);
        checkUpdateVersionView = (TextView) rootView.findViewById(R.id.aboutCheckUpdateVersion);
        checkUpdateTipView = (TextView) rootView.findViewById(R.id.aboutCheckUpdateVersionTip);
        checkUpdateRedPointView = (ImageView) rootView.findViewById(R.id.aboutCheckUpdateVersionRedPointTip);
        webViewEngineUpdateLayout = (RelativeLayout) rootView.findViewById(R.id.aboutWebViewEngineUpdate);
        webViewEngineVersionView = (TextView) rootView.findViewById(R.id.aboutWebViewEngineNewVersionName);
        feedBackLayout = (RelativeLayout) rootView.findViewById(R.id.aboutFeedBack);
        privacyPolicyLayout = (RelativeLayout) rootView.findViewById(R.id.aboutPrivacyPolicy);

        //设置值
        appIconView.setImageResource(R.drawable.dcloud_streamapp_icon);
        appNameView.setText(StreamAppUtils.getAppName(launcher));
        appVersionView.setText("V" + StreamAppUtils.getAppVersionName(launcher));

        assistLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        clearDataLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        webViewEngineUpdateLayout.setOnClickListener(this);
        feedBackLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);
        // These run last because they need the update-row views looked up above.
        refreshCheckUpdateState();
        refreshWebViewEngineState();
    }

    /**
     * main页面检测到新版本时，调用此方法刷新设置界面状态
     */
    public void setNewVersionTip(String version){
        // Uses the same display rule as refreshCheckUpdateState(), but the version comes from the
        // caller rather than from preferences. With needShowSettingTip() returning 1 and version
        // 2.0.1, the row shows the install label, V2.0.1 and the red dot. Any other flag value, or
        // an empty or null version, restores the check label and hides both.
        if (1 == launcher.needShowSettingTip() && !TextUtils.isEmpty(version)) {
            checkUpdateTipView.setText("安装新版本");
            checkUpdateVersionView.setVisibility(View.VISIBLE);
            checkUpdateVersionView.setText("V"+version);
            checkUpdateRedPointView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the hidden version text and dot taking up their
            // space, so the row does not shift between states.
            checkUpdateVersionView.setVisibility(View.INVISIBLE);
            checkUpdateRedPointView.setVisibility(View.INVISIBLE);
            checkUpdateTipView.setText("检查新版本");
        }
    }

    /**
     * 检测到新的webview引擎版本时，调用此方法刷新设置界面状态
     */
    public void setWebViewVersionTip(String version){
        // Unlike the app-update row, the whole engine row is removed with GONE when there is no
        // new engine version, so it takes no space.
        if (!TextUtils.isEmpty(version)) {
            webViewEngineUpdateLayout.setVisibility(View.VISIBLE);
            webViewEngineVersionView.setText("V"+version);
        } else {
            webViewEngineUpdateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新检查最新版本界面状态
     */
    private void refreshCheckUpdateState() {
        //读取配置
        if(1 == launcher.needShowSettingTip()){
            // The pending version comes from the settingConfig preferences file, which is separate
            // from the streamAppSettingConfig file used for the check boxes. The empty default
            // means no update is pending.
            SharedPreferences sp = launcher.getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
            String httpVersionName = sp.getString("newVersionName", "");
            if(!TextUtils.isEmpty(httpVersionName)) {
                checkUpdateTipView.setText("安装新版本");
                checkUpdateVersionView.setText("V"+httpVersionName);
                checkUpdateVersionView.setVisibility(View.VISIBLE);
                checkUpdateRedPointView.setVisibility(View.VISIBLE);
            } else {
                checkUpdateTipView.setText("检查新版本");
                checkUpdateVersionView.setVisibility(View.INVISIBLE);
                checkUpdateRedPointView.setVisibility(View.INVISIBLE);
            }
        }else{
            checkUpdateTipView.setText("检查新版本");
            checkUpdateVersionView.setVisibility(View.INVISIBLE);
            checkUpdateRedPointView.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshWebViewEngineState() {
        // Applies the same rule as setWebViewVersionTip(), but to the version name the launcher
        // holds in mNewWebViewEngineVersionName.
        if (!TextUtils.isEmpty(launcher.mNewWebViewEngineVersionName)) {
            webViewEngineUpdateLayout.setVisibility(View.VISIBLE);
            webViewEngineVersionView.setText("V"+launcher.mNewWebViewEngineVersionName);
        } else {
            webViewEngineUpdateLayout.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return rootView;
    }

    public void destroy(){
        // After this the click paths that use launcher would fail, so the panel must not be used
        // once destroyed; the handler's messages check for the cleared launcher and dialog.
        launcher = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Builds the share payload as a JSON object with a title, a fixed description, a link, and
     * empty flag and thumbs. It hands the payload to Streamapp_Share with the launcher as context.
     * A JSONException from put() or any exception from sendShare is logged, and nothing is shared.
     */
    private void share(){
        StreamAppManager sam = StreamAppManager.getInstance();
        Streamapp_Share mStreamShare = new Streamapp_Share(sam);
        JSONObject mSharedInfo = new JSONObject();
        try {
            mSharedInfo.put("title", "分享");
            mSharedInfo.put("flag", "");
            mSharedInfo.put("content", "流应用，是一个全新的移动互联网世界。这里有大量轻巧、省电、即点即用的应用");
            mSharedInfo.put("href", "http://share.example/");
            mSharedInfo.put("thumbs", "");
            mStreamShare.sendShare(launcher, mSharedInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Decides how to open a mail composer for the feedback address. If no activity resolves the
     * SENDTO mailto intent, a short toast is shown; if exactly one does, it is started directly;
     * with two or more, the system chooser opens with a prompt title.
     */
    private void sendFeedbackMail() {
        Uri uri = Uri.parse("mailto:feedback@support.example");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        PackageManager packageManager = launcher.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(it, 0);
        boolean valid = list.size() > 0;
        if (valid) {
            if (list.size() > 1) {
                Intent dialogIntent = Intent.createChooser(it, "请选择邮件类应用");
                launcher.startActivity(dialogIntent);
            } else {
                launcher.startActivity(it);
            }
        } else {
            Toast.makeText(launcher.getApplicationContext(), "邮件功能未安装或不可用", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 清除数据，清除数据包括从服务器上下载缓存的流应用和缓存程序启动后存储的数据
     */
    private void showClearDataDialog() {
        // Confirming runs two independent clean-ups. The app-info table is cleared by a task
        // posted to CacheManager's handler, skipped when that handler is null. Files, storage
        // bundles and cookies are wiped on a ThreadPool worker. Nothing orders the two, so message
        // 101 can arrive before clearAll() has finished.
        AlertDialog.Builder builder = DialogUtil.initDialogTheme(launcher);
        builder.setTitle("提示")
            .setMessage("清除数据将删除本地缓存流应用和数据，无法恢复 ，是否继续？")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (CacheManager.getHandler() != null) {
                        CacheManager.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                CacheManager.getInstance().getDao().getAppInfoDao().clearAll();
                            }
                        });
                    }
                    // The application context is captured here on the UI thread, so the worker
                    // never reads the launcher field, which destroy() may set to null in the
                    // meantime.
                    final Context appContext = launcher.getApplicationContext();
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //清除各流应用的storage数据（跳过cnc3ejE5）
                                File f = new File(BaseInfo.sBaseFsAppsPath);
                                // Every entry name under the apps directory except cnc3ejE5 has
                                // its "<name>_storages" bundle cleared. A failure on one name is
                                // swallowed, so the loop goes on with the rest.
                                if (f.exists()) {
                                    for (String name : f.list()) {
                                        if (!"cnc3ejE5".equals(name)) {
                                            try {
                                                SP.clearBundle(name + "_storages");
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                                //清除缓存的存储数据
                                StreamAppDataCleaner.clearStorageData(appContext);
                                //清除webapp的数据
                                StreamAppDataCleaner.clearWebAppData(appContext);
                                CookieManager.getInstance().removeAllCookie();
                                File appFirstStartRecord = appContext.getFileStreamPath(
                                    "appFirstStartRecord");
                                if (appFirstStartRecord.exists()) {
                                    appFirstStartRecord.delete();
                                }
                                // This message is sent only after every step above has succeeded.
                                // An exception outside the per-name try goes to the outer catch,
                                // which skips the remaining steps and this message, so neither
                                // onClearData() nor the completion toast happens.
                                handler.sendEmptyMessage(101);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            })
            .setNeutralButton("取消", null)
            .show();
    }

    /**
     * Created and shown only on the UI thread. destroy() dismisses it and sets it to null, and the
     * handler and failure callbacks test it for null before use.
     */
    ProgressDialog progressDialog;
    /**
     * For message 100, obj carries the update response string; message 101 signals that the
     * clear-data worker has finished.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // The response is dispatched only when both the StreamApp_Updataer singleton
                    // and the dialog exist. After destroy() the dialog is null and the response is
                    // dropped.
                    if (StreamApp_Updataer.instance != null && progressDialog != null) {
                        String result = (String)msg.obj;
                        progressDialog.dismiss();
                        StreamApp_Updataer.instance.dispatchUpdateInfo(result, launcher, 1);
                    }
                    break;
                case 101: {
                    if (listener != null) {
                        listener.onClearData();
                    }
                    if (launcher != null) {
                        Toast.makeText(launcher, "数据清理已完成", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * Shows the progress dialog first. It then builds the check URL from the package name, version
     * name, version code and the TelephonyUtil.getIMEI value, and fetches it on a ThreadPool
     * worker. On success the body, decoded as UTF-8, goes to the handler as message 100.
     */
    private void checkUpdate(){
        progressDialog.show();
        String versionName = null;
        int versionCode = 0;
        try {
            PackageInfo appInfo = launcher.getPackageManager()
                    .getPackageInfo(launcher.getPackageName(), 0);
            versionName = appInfo.versionName;
            versionCode = appInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String checkUpdateUrl = DataInterface.getCheckUpdateUrl(launcher.getPackageName(), versionName, versionCode, TelephonyUtil.getIMEI(launcher));

        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                byte[] checkBytes = NetTool.httpGet(checkUpdateUrl);
                try {
                    // If httpGet returns null the constructor throws; the exception is logged
                    // and the progress dialog is dismissed with a failure toast.
                    String result = new String(checkBytes,"utf-8");
                    Message msg = handler.obtainMessage(100);
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                Toast.makeText(launcher, "检测失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    private void showWebViewEngineUpdateDialog() {
        String content = "本机webview引擎版本号为%s，旧版的webview引擎存在安全漏洞、性能差等问题，需要及时更新";

        // The current engine version fills the single %s; a null version formats as the text
        // "null". The launcher shows the dialog and handles its two buttons.
        String message = String.format(content,launcher.mCurrentWebViewEngineVersionName);
        launcher.showWebViewEngineUpdateDialog(message, "取消", "更新补丁");
    }

    @Override
    public void onClick(View view) {
        // Rows are matched by identity against the views cached in initViews(); a view that
        // matches none does nothing. The assist and privacy rows open their activities with the
        // slide-in animation, which overridePendingTransition has to receive straight after
        // startActivity.
        if (assistLayout == view) {
            Intent intent = new Intent(launcher, AssistSettingActivity.class);
            launcher.startActivity(intent);
            launcher.overridePendingTransition(R.anim.dcloud_slide_right_in, R.anim.dcloud_slide_static);
            return;
        } else if (shareLayout == view) {
            share();
            return;
        } else if (clearDataLayout == view) {
            showClearDataDialog();
            return;
        } else if (checkUpdateLayout == view) {
            checkUpdate();
            return;
        } else if (webViewEngineUpdateLayout == view) {
            showWebViewEngineUpdateDialog();
            return;
        } else if (feedBackLayout == view) {
            sendFeedbackMail();
            return;
        } else if (privacyPolicyLayout == view) {
            Intent intent = new Intent(launcher, PrivacyPolicyActivity.class);
            launcher.startActivity(intent);
            launcher.overridePendingTransition(R.anim.dcloud_slide_right_in, R.anim.dcloud_slide_static);
            return;
        }
    }
}
