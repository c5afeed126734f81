/*
 * Downloads a URL to an absolute file path with OkHttp and reports the outcome to a
 * DownloadCallback. A single shared DownloadManager2 builds a DownloadTask, checks its URL and
 * save path, and enqueues an asynchronous request. The request's callback streams the body into
 * the target file. Success and failure are packed into Messages for a CallbackHandler bound to the
 * main looper, so callbacks run on the UI thread. Errors use code 201 for request or HTTP failures
 * and 202 for file-write failures; validation failures use the status enum's ordinal.
 */
package io.dcloud.qapp.cache;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.dcloud.qapp.QAppStatus;
import io.dcloud.qapp.log.FileUtils;

import java.io.File;
import java.io.IOException;

public class DownloadManager2 {
    // 单例对象
    private static volatile DownloadManager2 INSTANCE = null;

    // 线程间通讯对象
    private CallbackHandler mHandler = null;

    // 私有构造函数
    private DownloadManager2() {
    }

    /**
     * 获取单例对象
     */
    public static DownloadManager2 getInstance() {
        // Double-checked locking: the volatile field makes a fully constructed instance visible to
        // other threads, and the second null check inside the lock stops two racing threads from
        // each creating one.
        if (INSTANCE == null) {
            synchronized (DownloadManager2.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadManager2();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 下载
     *
     * @param url      地址链接
     * @param savePath 保存路劲，绝对路劲，如：/data/data/&lt;包名&gt;/files/a.png
     */
    public void download(String url, String savePath, DownloadCallback callback) {
        DownloadTask task = new DownloadTask.TaskBuilder()
                .setUrl(url)
                .setSavePath(savePath)
                .setCallback(callback)
                .build2();

        // The callback is stored in the task, so results go to it and not to the caller of this
        // method.
        download(task);
    }

    /**
     * 下载
     *
     * @param task 下载任务 {@link DownloadTask}
     */
    public void download(DownloadTask task) {
        // Both download entry points pass true, so results are always routed through the
        // main-thread handler.
        startDownload(task, true);
    }

    private void startDownload(final DownloadTask task, final boolean bhandler) {
        // The handler is created lazily on first use and then reused by every later download,
        // because it is bound to the main looper rather than to the calling thread.
        if (bhandler && mHandler == null) {
            mHandler = new CallbackHandler(Looper.getMainLooper());
        }

        // Starts as the success constant and only the two validation branches change it. When the
        // request is enqueued it stays success, so the check below sends nothing and the result
        // comes later from the async callback.
        QAppStatus.StatusCode statusCode = QAppStatus.StatusCode.成功;
        // A null task is ignored outright and no callback is invoked.
        if (task != null) {
            // 判断入参
            if (TextUtils.isEmpty(task.getUrl())) {
                statusCode = QAppStatus.StatusCode.下载地址为空;
            } else if (TextUtils.isEmpty(task.getSavePath())) {
                statusCode = QAppStatus.StatusCode.下载文件保存路劲为空;
            } else {
                // 创建OkHttpClient请求对象
                OkHttpClient client = new OkHttpClient();
                Request request;
                try {
                    request = new Request.Builder().url(task.getUrl()).build();
                } catch (IllegalArgumentException e) {
                    // If the builder rejects the URL with IllegalArgumentException, for example a
                    // string with no http or https scheme, the error goes out as 201 and the
                    // method returns before anything is enqueued.
                    notifyError(task, 201, e.getMessage(), bhandler);
                    return;
                }
                // 加入到请求队列中
                Call call = client.newCall(request);
                // OkHttp runs these callbacks on its own background thread, which is why results
                // are handed to the main-looper handler instead of being called directly.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // 通知错误
                        notifyError(task, 201, e.getMessage(), bhandler);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // 处理下载结果
                        handleResponse(task, response, bhandler);
                    }
                });
            }

            if (QAppStatus.StatusCode.成功.ordinal() != statusCode.ordinal()) {
                // The error code is the enum ordinal and the message is the constant's name.
                notifyError(task, statusCode.ordinal(), statusCode.name(), bhandler);
            }
        }
    }

    /**
     * 回调错误
     */
    private void notifyError(DownloadTask task, int errorCode, String errorMessage, final boolean bhandler) {
        // With no callback set, errors are dropped without any report.
        if (task != null && task.getCallback() != null) {
            if (bhandler && mHandler != null) {
                // 发送到主线程
                Message message = Message.obtain();
                // what 0 means failure and 1 means success; these values must match the cases in
                // CallbackHandler.handleMessage.
                message.what = 0;
                message.obj = task.getCallback();

                Bundle bundle = new Bundle();
                // The bundle keys must match the ones read in handleMessage. The bundle is never
                // empty because errorCode is always set, even when errorMessage is null.
                bundle.putInt("errorCode", errorCode);
                bundle.putString("errorMsg", errorMessage);
                message.setData(bundle);
                // 发送消息
                mHandler.sendMessage(message);
            } else {
                task.getCallback().onError(errorCode, errorMessage);
            }
        }
    }

    /**
     * 处理response数据
     */
    private void handleResponse(DownloadTask task, Response response, final boolean bhandler) {
        // A response other than 200, or one with no body, is reported through onError with
        // code 201.
        if (response != null && 200 == response.code()) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                // Runs on the OkHttp thread and writes to the task's path as given, with no
                // parent-directory creation here.
                File file = new File(task.savePath);
                // 如果文件存在，则删除文件
                if (file.exists()) {
                    // The old file is removed first so the download replaces it rather than mixing
                    // with earlier content. The results of delete and createNewFile are ignored; a
                    // real write problem surfaces from saveStream below.
                    file.delete();
                }
                try {
                    // 新建文件
                    file.createNewFile();
                } catch (Exception e) {
                }

                try {
                    // Any IOException while copying the body stream into the file is reported as
                    // code 202.
                    FileUtils.saveStream(responseBody.byteStream(), file);
                    /// 下载成功
                    if (bhandler && mHandler != null) {
                        // 发送到主线程
                        Message message = Message.obtain();
                        // A success message carries the URL and save path in its bundle, so the
                        // callback gets the same values the task held.
                        message.what = 1;
                        message.obj = task.getCallback();

                        Bundle bundle = new Bundle();
                        bundle.putString("url", task.getUrl());
                        bundle.putString("savePath", task.getSavePath());
                        message.setData(bundle);
                        // 发送消息
                        mHandler.sendMessage(message);
                    } else {
                        task.getCallback().onSuccess(task.getUrl(), task.getSavePath());
                    }
                } catch (IOException e) {
                    // 文件流拷贝出错
                    notifyError(task, 202, e.getMessage(), bhandler);
                }
            } else {
                notifyError(task, 201, "empty response body", bhandler);
            }
        } else {
            // For example, a 404 reply becomes onError(201, "HTTP 404").
            notifyError(task, 201, response == null ? "no response" : "HTTP " + response.code(), bhandler);
        }
    }


    /**
     * 下载任务对象
     */
    public static class DownloadTask {
        private String url;             // 要下载的地址
        private String savePath;        // 文件保存路劲
        private DownloadCallback callback;

        public DownloadTask() {
        }

        /**
         * A null builder leaves every field null, which startDownload then reports as an empty
         * download URL.
         */
        public DownloadTask(TaskBuilder taskBuilder) {
            if (taskBuilder != null) {
                this.url = taskBuilder.getUrl();
                this.savePath = taskBuilder.getSavePath();
                this.callback = taskBuilder.getCallback();
            }
        }

        public String getUrl() {
            return url;
        }

        public String getSavePath() {
            return savePath;
        }

        public DownloadCallback getCallback() {
            return callback;
        }

        /**
         * Package-private, so only code in this package can chain setters to build a task; build2
         * copies the current values into a new task.
         */
        static class TaskBuilder {
            private String url;             // 要下载的地址
            private String savePath;        // 文件保存路劲
            private DownloadCallback callback;

            public String getUrl() {
                return url;
            }

            public TaskBuilder setUrl(String url) {
                this.url = url;
                return this;
            }

            public String getSavePath() {
                return savePath;
            }

            public TaskBuilder setSavePath(String savePath) {
                this.savePath = savePath;
                return this;
            }

            public DownloadCallback getCallback() {
                return callback;
            }

            public TaskBuilder setCallback(DownloadCallback callback) {
                this.callback = callback;
                return this;
            }

            public DownloadTask build2() {
                return new DownloadTask(this);
            }
        }
    }

    /**
     * 下载回调接口
     */
    public interface DownloadCallback {
        /**
         * 下载失败
         */
        void onError(int errorCode, String errorMsg);

        /**
         * 下载成功
         *
         * @param savePath 为当前文件地址
         */
        void onSuccess(String url, String savePath);
    }

    /**
     * 线程间信息传递
     */
    public static class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both cases below check that obj is a DownloadCallback and that the bundle has data
            // before calling back, so a malformed message is silently skipped.
            super.handleMessage(msg);

            // Runs on the looper's thread, the main thread here, so callback code may touch UI
            // state directly.
            switch (msg.what) {
                case 0:     // 下载失败
                {
                    if (msg.obj instanceof DownloadCallback) {
                        Bundle bundle = msg.getData();
                        if (bundle != null && !bundle.isEmpty()) {
                            DownloadCallback callback = (DownloadCallback) msg.obj;
                            callback.onError(bundle.getInt("errorCode"), bundle.getString("errorMsg"));
                        }
                    }
                }
                break;
                case 1:     // 下载成功
                {
                    if (msg.obj instanceof DownloadCallback) {
                        Bundle bundle = msg.getData();
                        if (bundle != null && !bundle.isEmpty()) {
                            DownloadCallback callback = (DownloadCallback) msg.obj;
                            callback.onSuccess(bundle.getString("url"), bundle.getString("savePath"));
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
