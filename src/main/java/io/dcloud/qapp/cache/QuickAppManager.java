/*
 * Installs, updates and locates quick-app packages stored under a per-package directory on
 * external storage, and reports each outcome to listeners held in per-operation maps. Callers must
 * call init before the first getInstance, because rootPath is built in the constructor only when a
 * context is already set. install and installRpk post an UnpackTask to the shared work thread; its
 * results come back through MainHandler to dispatchInstallResult. startApp and checkUpdate post
 * UpdateCheckTask and UnzipInstallTask, whose results return through CallbackHandler to onSuccess
 * and onFailure. Each listener map is keyed by rpk path or appId, and an entry is removed when its
 * result is delivered.
 */
package io.dcloud.qapp.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.qapp.QAppStatus.StatusCode;
import io.dcloud.qapp.callback.CallbackHandler;
import io.dcloud.qapp.callback.TaskListener;
import io.dcloud.qapp.model.BaseResult;
import io.dcloud.qapp.model.InstallResult;
import io.dcloud.qapp.model.UpdateResponse;
import io.dcloud.qapp.log.FileUtils;
import io.dcloud.qapp.log.PathUtil;
import io.dcloud.qapp.log.QuickAppHelper;
import io.dcloud.qapp.manifest2.AppManifest;
import io.dcloud.qapp.task.UnpackTask;
import io.dcloud.qapp.task.UnzipInstallTask;
import io.dcloud.qapp.task.UpdateCheckTask;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;

/**
 * desc:快应用管理类
 * 1、提供启动应用方法
 * 2、提供更新应用方法
 * 3、提供是否安装判断
 */

public class QuickAppManager implements TaskListener {

    /**
     * Base directory for every package path in this class. It ends with quickAppsDir, so rootPath
     * + appId needs no separator. It stays null when initPaths runs without a context or when
     * external storage is missing.
     */
    public static String rootPath = null;

    /**
     * Set only by init, which stores the application context, so this static field does not keep a
     * caller's activity alive.
     */
    private static Context appContext = null;

    /**
     * 分包目录名称
     */
    private static String quickAppsDir = "quickApps/";

    //工作线程
    final static HandlerThread workThread = new HandlerThread("qam-work-thread");

    // 工作线程Handler
    final static Handler workHandler;

    // UI线程 Handler
    private Handler mainHandler = null;
    //消息中转Handler
    private Handler callbackHandler = null;

    // 安装监听列表
    private HashMap<String, ResultListener> installListeners;

    // 下载监听
    private HashMap<String, DownloadListener2> downloadListeners;

    // 更新监听
    private HashMap<String, UpdateListener> updateListeners;

    // 应用信息
    private AppManifest appInfo;

    static {
        // The thread must be started before getLooper is called, or getLooper returns null and the
        // Handler constructor fails.
        workThread.start();
        // A single looper thread runs every posted task one after another, so unpack, update-check
        // and unzip tasks never overlap.
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile QuickAppManager instance = null;

    /**
     * Private so getInstance is the only way to build the singleton; paths are fixed at that
     * moment.
     */
    private QuickAppManager() {
        //初始化文件目录
        initPaths();
    }

    /**
     * 初始化文件目录
     **/
    private void initPaths() {
        // 主线程消息
        mainHandler = new MainHandler(Looper.getMainLooper());
        // 消息中转
        callbackHandler = new CallbackHandler(this);
        // Without a prior init call this block is skipped and rootPath keeps its previous value,
        // which is null on first use.
        if (null != appContext) {
            File file = Environment.getExternalStorageDirectory();
            if (file != null && file.exists()) {
                // 外部sdcard目录
                String sdPath = file.getAbsolutePath();
                // Trims one trailing separator so the path does not get a doubled slash. For
                // example, "/storage/emulated/0/" becomes "/storage/emulated/0", then
                // "/storage/emulated/0/Android/data/<pkg>/quickApps/".
                if (sdPath.endsWith(File.separator)) {
                    sdPath = sdPath.substring(0, sdPath.length() - 1);
                }
                // 数据目录
                rootPath = sdPath + "/Android/data/" + appContext.getPackageName() + File.separator + quickAppsDir;
            }
            FileUtils.log(rootPath);
        }
    }


    /**
     * 设置应用信息
     */
    public void setAppInfo(AppManifest appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * 获取应用信息
     */
    public AppManifest getAppInfo() {
        return appInfo;
    }

    /**
     * 单例
     */
    public static QuickAppManager getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each constructing one.
        if (instance == null) {
            synchronized (QuickAppManager.class) {
                if (instance == null) {
                    instance = new QuickAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        if (null != context) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * 安装规范包
     *
     * @param path:安装包的路径或url
     * @param listener 安装监听
     */
    public void install(String path, final ResultListener listener) {
        // A web URL goes through downloadAndInstall; anything else is treated as a local rpk path,
        // with needDel false so the caller's file is kept.
        if (!TextUtils.isEmpty(path)) {
            if (QuickAppHelper.isWebUrl(path)) {
                downloadAndInstall(path, listener);
            } else {
                installRpk(path, false, listener);
            }
        } else {
            // An empty or null path is reported at once on the calling thread, and no task is
            // posted.
            StatusCode errCode = StatusCode.无效的安装包路径;
            if (null != listener) {
                listener.onError(errCode.ordinal(), errCode.name());
            }
        }
    }

    /**
     * 在线安装
     */
    private void downloadAndInstall(final String url, final ResultListener listener) {
        StatusCode errCode = StatusCode.成功;
        if (!TextUtils.isEmpty(url)) {
            try {
                // The temp file name comes only from the URL, so the same URL always maps to the
                // same file under rootPath.
                String filePath = rootPath + PathUtil.toSafeName(url) + "_temp.rpk";
                File file = new File(filePath);
                // A file left from an earlier download of the same URL is installed straight away
                // without downloading again. needDel is true because the file belongs to this
                // class.
                if (file.exists()) {
                    installRpk(filePath, true, listener);
                } else {
                    // The download runs asynchronously. On success the install starts from the
                    // callback, and any failure is reported as 下载失败 whatever code the downloader
                    // gave.
                    DownloadManager2.getInstance().download(url, filePath, new DownloadManager2.DownloadCallback() {
                        @Override
                        public void onSuccess(String url, String filePath) {
                            if (!TextUtils.isEmpty(filePath)) {//下载成功，开始安装
                                installRpk(filePath, true, listener);
                            }
                        }

                        @Override
                        public void onError(int code, String errMsg) {
                            if (null != listener) {
                                StatusCode s = StatusCode.下载失败;
                                listener.onError(s.ordinal(), s.name());
                            }
                        }
                    });
                }
                // Returning here means the error report below runs only for an empty URL or an
                // exception thrown while starting the download.
                return;
            } catch (Exception e) {
                errCode = StatusCode.链接下载模块异常;
                e.printStackTrace();
            }
        } else {
            errCode = StatusCode.无效的安装包路径;
        }
        // 返回信息
        if (null != listener) {
            listener.onError(errCode.ordinal(), errCode.name());
        }
    }

    /**
     * 安装rpk
     */
    public void installRpk(String rpk, boolean needDel, ResultListener listener) {
        StatusCode errCode = StatusCode.成功;
        if (!TextUtils.isEmpty(rpk) && rpk.endsWith(".rpk")) {
            if (rpk.startsWith("file://")) {
                rpk = rpk.replace("file://", "");
            }
            File file = new File(rpk);
            if (file.exists()) {
                // 添加监听
                if (installListeners == null) {
                    installListeners = new HashMap<String, ResultListener>();
                }
                // The listener is keyed by the stripped path. Installing the same path twice
                // before the first finishes replaces the first listener, so only the latest caller
                // gets the final result.
                installListeners.put(rpk, listener);
                // 开始解压安装
                workHandler.post(new UnpackTask(rpk, rootPath, needDel, mainHandler));
            } else {
                errCode = StatusCode.安装文件不存在;
            }
        } else {
            errCode = StatusCode.无效的安装包路径;
        }
        // 返回安装状态（开始安装时为成功状态）
        if (null != listener) {
            // This always runs. A successful start is sent as onError carrying the 成功 ordinal, and
            // the real outcome arrives later through dispatchInstallResult.
            listener.onError(errCode.ordinal(), errCode.name());
        }
    }

    /**
     * 分发rpk安装结果
     */
    public void dispatchInstallResult(String rpk, Object obj) {
        // The listener is removed before use, so each rpk path is notified at most once. Any
        // result object that is neither AppManifest nor StatusCode is dropped silently.
        ResultListener listener = null;
        if (!TextUtils.isEmpty(rpk) && installListeners != null) {
            listener = installListeners.remove(rpk);
        }
        if (null != listener) {
            if (obj instanceof AppManifest) {
                listener.onSuccess((AppManifest) obj);
            } else if (obj instanceof StatusCode) {
                StatusCode s = (StatusCode) obj;
                listener.onError(s.ordinal(), s.name());
            }
        }
    }

    /**
     * 启动快应用
     */
    public void startApp(String appId, int version, String url, DownloadListener2 listener) {
        // The update check is posted even without a listener; a null listener simply leaves
        // nothing to notify.
        if (!TextUtils.isEmpty(appId)) {
            if (null != listener) {
                if (downloadListeners == null) {
                    downloadListeners = new HashMap<String, DownloadListener2>();
                }
                // 添加监听
                downloadListeners.put(appId, listener);
            }
            // The task reports back through callbackHandler, which forwards to this class's
            // onSuccess and onFailure, since this class is the TaskListener.
            workHandler.post(new UpdateCheckTask(appContext, appId, version, url, callbackHandler));
        } else {
            if (null != listener) {
                StatusCode s = StatusCode.应用ID为空;
                listener.onError(s.ordinal(), s.name());
            }
        }
    }

    /**
     * 检查更新
     */
    public void checkUpdate(String appId, UpdateListener listener) {
        String zipPath = QuickAppHelper.loadQuickAppSetting(appContext, appId);
        // A saved zip path for appId means an update is waiting to be unpacked into
        // rootPath/appId/. An empty value means nothing to apply, reported as 不需要更新.
        if (!TextUtils.isEmpty(zipPath)) {
            if (null != listener) {
                if (updateListeners == null) {
                    updateListeners = new HashMap<String, UpdateListener>();
                }
                // 添加监听
                updateListeners.put(appId, listener);
            }
            // 解压缩
            workHandler.post(new UnzipInstallTask(appId, rootPath + appId + File.separator, zipPath, callbackHandler));
        } else {
            // 不需要更新的应用
            if (null != listener) {
                StatusCode s = StatusCode.不需要更新;
                listener.onError(s.ordinal(), s.name());
            }
        }
    }

    /**
     * 快应用是否安装
     */
    public boolean isInstalled(String appId) {
        // Counts an app as installed only when rootPath/appId exists and reports a nonzero length.
        // An empty appId gives false without touching the file system.
        boolean isInstalled = false;
        if (!TextUtils.isEmpty(appId)) {
            File file = new File(rootPath + appId);
            if (file.exists() && 0 < file.length()) {
                isInstalled = true;
            }
        }
        return isInstalled;
    }

    /**
     * 加载应用清单信息
     */
    public void loadAppInfo(String appId, InstallListener listener) {
        // Walks from appId to directory to manifest.json to a parsed AppManifest, recording the
        // first failing step in errCode. If the manifest parses but has an empty package name,
        // errCode stays 成功, so the listener receives no callback at all.
        StatusCode errCode = StatusCode.成功;
        if (!TextUtils.isEmpty(appId)) {
            String basePath = rootPath + appId;
            File baseFile = new File(basePath);
            if (baseFile.exists() && 0 < baseFile.length()) {
                File file = new File(baseFile, "manifest.json");
                if (file.exists()) {
                    String content = FileUtils.readFile(file.getAbsolutePath(), null);
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            AppManifest appInfo = new AppManifest(content);
                            if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                                // basePath gets a trailing separator so later lookups can append
                                // file names directly.
                                appInfo.setBasePath(basePath + File.separator);
                                // 发送应用名称广播
                                sendAppNameBroadcast(appInfo.getPackageName(), appInfo.getAppName());
                                if (null != listener) {
                                    listener.onSuccess(appInfo);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errCode = StatusCode.应用Manifest解析失败;
                        }
                    } else {
                        errCode = StatusCode.应用Manifest文件内容为空;
                    }
                } else {
                    errCode = StatusCode.应用Manifest文件不存在;
                }
            } else {
                errCode = StatusCode.应用未安装;
            }
        } else {
            errCode = StatusCode.应用ID为空;
        }
        // 回调信息
        if (StatusCode.成功.ordinal() != errCode.ordinal() && null != listener) {
            listener.onError(errCode.ordinal(), errCode.name());
        }
    }


    /**
     * 发送快应用名称
     */
    public void sendAppNameBroadcast(String pkg, String name) {
        // The broadcast is limited to this application's own package by setPackage. The appid
        // extra is the package name with the "__QUICK_APP__" prefix.
        Intent intent = new Intent("QUICK_APP_ACTION");
        intent.putExtra("FLAG", 10001);
        intent.putExtra("appid", "__QUICK_APP__" + pkg);
        intent.putExtra("appName", name);
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * 发送快应用描述
     */
    public void sendCategoryBroadcast(String appid, String name, String category, int categoryId, String summary) {
        // Same action and appid format as sendAppNameBroadcast, but with FLAG 10002 and the
        // category fields added.
        Intent intent = new Intent("QUICK_APP_ACTION");
        intent.putExtra("FLAG", 10002);
        intent.putExtra("appid", "__QUICK_APP__" + appid);
        intent.putExtra("appName", name);
        intent.putExtra("category", category);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("summary", summary);
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * 查找本地已安装的快应用
     */
    public AppManifest findInstalledApp() {
        // Returns the first subdirectory whose manifest.json parses and has a package name, with
        // basePath set to that directory. With several installed apps, which one wins depends on
        // listFiles order; null means none was found.
        File rootFile = new File(rootPath);
        if (rootFile.exists()) {
            File[] files = rootFile.listFiles();
            if (null != files && files.length > 0) {
                for (File baseFile : files) {
                    File file = new File(baseFile, "manifest.json");
                    if (file.exists()) {
                        String content = FileUtils.readFile(file.getAbsolutePath(), null);
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                AppManifest appInfo = new AppManifest(content);
                                if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                                    appInfo.setBasePath(baseFile.getAbsolutePath() + File.separator);
                                    return appInfo;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The result type decides the route: UpdateResponse comes from the update check and may lead
     * to a download, and InstallResult comes from unzipping and finishes checkUpdate.
     */
    @Override
    public void onSuccess(BaseResult result) {
        if (result instanceof UpdateResponse) {
            handleDownloadEvent((UpdateResponse) result);
        } else if (result instanceof InstallResult) {
            handleUpdateEvent((InstallResult) result);
        }
    }

    /**
     * Only failed update checks are reported here. A failed InstallResult passed to this method
     * reaches no UpdateListener.
     */
    @Override
    public void onFailure(BaseResult result) {
        if (result instanceof UpdateResponse) {
            UpdateResponse response = (UpdateResponse) result;
            // 更新接口异常
            String appId = response.getAppId();
            StatusCode errCode = response.getResultCode();
            DownloadListener2 listener = null;
            if (!TextUtils.isEmpty(appId) && downloadListeners != null) {
                // 移除监听
                listener = downloadListeners.remove(appId);
            }
            if (null != errCode && null != listener) {
                listener.onError(errCode.ordinal(), errCode.name());
            }
        }
    }

    /**
     * 处理下载更新结果
     */
    private void handleDownloadEvent(final UpdateResponse response) {
        if (null != response) {
            StatusCode errCode = StatusCode.成功;
            String appId = response.getAppId();
            // Status 1 starts a download of response's URL. Any other status is treated as no
            // update needed.
            if (1 == response.getStatus()) { //  需要更新，开始下载
                String url = response.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    // Uses the same temp naming as downloadAndInstall, but downloads again even if
                    // that file already exists.
                    final String filePath = rootPath + PathUtil.toSafeName(url) + "_temp.rpk";
                    DownloadManager2.getInstance().download(response.getUrl(), filePath, new DownloadManager2.DownloadCallback() {
                        @Override
                        public void onSuccess(String url, String filePath) {
                            DownloadListener2 listener = null;
                            // The listener is removed before it is notified, so each appId gets a
                            // single terminal callback for this startApp call.
                            if (!TextUtils.isEmpty(filePath) && downloadListeners != null) {
                                // 移除监听
                                listener = downloadListeners.remove(response.getAppId());
                            }
                            if (!TextUtils.isEmpty(filePath)) {
                                if (null != listener) {
                                    // Only the file path is handed back; installing the downloaded
                                    // rpk is left to the listener.
                                    listener.onDownloaded(response.getAppId(), filePath);
                                }
                            } else {
                                if (null != listener) {
                                    StatusCode s = StatusCode.下载失败;
                                    listener.onError(s.ordinal(), s.name());
                                }
                            }
                        }

                        @Override
                        public void onError(int code, String errMsg) {
                            DownloadListener2 listener = null;
                            if (downloadListeners != null) {
                                // 移除监听
                                listener = downloadListeners.remove(response.getAppId());
                            }
                            if (null != listener) {
                                StatusCode s = StatusCode.下载失败;
                                listener.onError(s.ordinal(), s.name());
                            }
                        }
                    });
                    return;
                } else {
                    errCode = StatusCode.更新地址为空;
                }
            } else {// 不需要更新
                errCode = StatusCode.不需要更新;
            }
            // Reached for 不需要更新 or 更新地址为空. The listener is removed so a later startApp for the
            // same appId starts with a fresh entry.
            DownloadListener2 listener = null;
            if (!TextUtils.isEmpty(appId) && downloadListeners != null) {
                // 移除监听
                listener = downloadListeners.remove(appId);
            }
            if (null != errCode && null != listener) {
                listener.onError(errCode.ordinal(), errCode.name());
            }
        }
    }

    /**
     * 处理解压更新结果
     */
    private void handleUpdateEvent(InstallResult result) {
        // Success is decided by whether a manifest is present, not by the status code. The status
        // is used only as the error code when the manifest is null.
        if (null != result) {
            StatusCode errCode = result.getStatus();
            String appId = result.getPackageName();
            UpdateListener listener = null;
            if (!TextUtils.isEmpty(appId) && updateListeners != null) {
                listener = updateListeners.remove(appId);
            }
            if (null != result.getManifest()) {   // 更新成功
                if (null != listener) {
                    listener.onSuccess(result.getManifest());
                }
            } else {
                if (null != errCode && null != listener) {
                    listener.onError(errCode.ordinal(), errCode.name());
                }
            }
        }
    }

    /**
     * 更新监听
     */
    public interface UpdateListener {
        void onSuccess(AppManifest appInfo);

        void onError(int code, String errMsg);
    }

    /**
     * 下载监听
     */
    public interface DownloadListener2 {
        /**
         * Receives the appId passed to startApp and the local path of the downloaded temp rpk.
         */
        void onDownloaded(String appId, String filePath);

        void onError(int code, String errMsg);
    }

    /**
     * 安装监听
     */
    public interface InstallListener {

        /**
         * Used by loadAppInfo, which calls it synchronously on the caller's thread.
         */
        void onSuccess(AppManifest appInfo);

        void onError(int code, String errMsg);
    }

    /**
     * 安装的结果返回
     */
    public interface ResultListener {
        /**
         * Besides the final result, onError also receives the start notification from installRpk
         * with the 成功 code.
         */
        void onSuccess(AppManifest appInfo);

        void onError(int code, String errMsg);
    }


    /**
     * Static, so it holds no reference to a manager instance; it reaches the singleton through
     * getInstance when a message arrives.
     */
    private static class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Expects a Pair whose first value is the rpk path used as the installListeners
                // key and whose second is the result. Other message codes and shapes are ignored.
                case 1001:
                    if (msg.obj instanceof Pair) {
                        Pair pair = (Pair) msg.obj;
                        if (pair.first instanceof String) {
                            // 分发rpk安装结果
                            QuickAppManager.getInstance().dispatchInstallResult(
                                    (String) pair.first, pair.second);
                        }
                    }
                    break;
            }
        }
    }
}
