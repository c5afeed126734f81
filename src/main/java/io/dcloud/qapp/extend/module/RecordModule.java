/*
 * Records microphone audio into a new 3GP file in the page's temp directory and returns the file's
 * uri through the callback. startRecord asks for record-audio and storage permission. When
 * checkPermissions returns true, the start is parked in mRunnable and mJsCallback and runs from
 * onRequestPermissionsResult for request 440500; otherwise it runs at once. The static isRecording
 * flag blocks a second start until stopRecord, a recorder error or a failed start clears it. The
 * single MediaRecorder is released on stop and on activity destroy.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.cache.PageManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class RecordModule extends BaseModule {

  private static final String RECORD_DIR = "audio";
  private static final String RECORD_EXT = ".3gp";
  private static final String PATH = "path";

  /**
   * Static, so every RecordModule instance shares it, and a recording started in one page blocks a
   * start in another.
   */
  public static boolean isRecording = false;

  /**
   * initRecord passes this value times 1000 to setMaxDuration, so 60 becomes 60000 ms.
   */
  protected static int MAX_DURATION = 60; // 录音的最大时长（60s）
  private Runnable mRunnable = null; // 权限通过后执行的代码
  private JSCallback mJsCallback = null;

  private MediaRecorder mMediaRecorder = null;

  @JSMethod(uiThread = true)
  public void startRecord(final HashMap<String, Object> options, final JSCallback callback) {
    mJsCallback = callback;
    // The parked start captures its own options and callback; mJsCallback is kept only for the
    // refusal path in onRequestPermissionsResult.
    mRunnable = new Runnable() {
      public void run() {
        handleStartRecord(options, callback);
      }
    };

    // 检测权限
    boolean res = checkPermissions("\u8bf7\u5141\u5f55\u97f3\u548c\u6587\u4ef6\u5199\u5165\u6743\u9650", 440500, new PermissionRefusedListener() {

      @Override
      public void onPermissionRefused() {
        mJsCallback = null;
        mRunnable = null;
        errorPermissionsRefuseCallback(callback, false);
      }
    }, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // false means no permission request is pending, so the parked fields are cleared and recording
    // starts directly.
    if (!res) {
      mJsCallback = null;
      mRunnable = null;
      handleStartRecord(options, callback);
    }
  }

  @JSMethod(uiThread = true)
  public void stopRecord(final HashMap<String, Object> options, final JSCallback callback) {
    if (mMediaRecorder != null) {
      try {
        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
        // example right after start. It is swallowed so release still runs.
        mMediaRecorder.stop();
      } catch (RuntimeException e) {
      }
      mMediaRecorder.release();
    }
    mMediaRecorder = null;
    isRecording = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (440500 == requestCode) {
      if (hasAllPermissionsGranted(grantResults)) {
        if (mRunnable != null) {
          mRunnable.run();
        }
      } else {
        if (mJsCallback != null) {
          errorPermissionsRefuseCallback(mJsCallback, false);
        }
      }
      // Both fields are cleared after either outcome, so a later result with the same code cannot
      // run or refuse the old request a second time.
      mRunnable = null;
      mJsCallback = null;
    }
  }

  private synchronized void handleStartRecord(final HashMap<String, Object> options, final JSCallback callback) {
    if (isRecording) {
      return;
    }
    stopRecord(null, null);
    isRecording = true;
    // stopRecord above releases any recorder left by a failed or erroring start, so each start
    // builds and configures a new one.
    initRecord();
    File resultFile = null;
    try {
      AppFileLocator fileLocater = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
      if (fileLocater != null) {
        File dirs = fileLocater.getTempDir();
        if (dirs != null && dirs.exists()) {
          // createTempFile already makes a unique file named like audio123.3gp. It is deleted and
          // created again as an empty file before the recorder writes to it.
          resultFile = File.createTempFile(RECORD_DIR, RECORD_EXT, dirs);
          if (resultFile.exists()) {
            resultFile.delete();
          }
          try {
            resultFile.createNewFile();
          } catch (Exception e) {
          }
        }
      }
      // With no locator or no existing temp dir, resultFile stays null and the caller gets error
      // 202 "record file create error".
      if (resultFile != null && resultFile.exists()) {
        mMediaRecorder.setOutputFile(resultFile.getAbsolutePath());
        // A recorder error after start clears isRecording and reports 202. The recorder itself
        // stays until the next stop or start releases it.
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
          @Override
          public void onError(MediaRecorder mr, int what, int extra) {
            isRecording = false;
            errorCallback(callback, 202, "Error occurs when record, what=" + what + ", extra=" + extra, false);
          }
        });

        mMediaRecorder.prepare();
        mMediaRecorder.start();

        HashMap<String, Object> result = new HashMap<String, Object>();
        // The callback receives the locator's uri for the file, not its absolute path.
        result.put(PATH, fileLocater.getUri(resultFile));
        successCallback(callback, result, false);
      } else {
        isRecording = false;
        errorCallback(callback, 202, "record file create error", false);
      }
    } catch (IOException e) {
      isRecording = false;
      errorCallback(callback, 202, "record error", false);
    } catch (Exception e) {
      isRecording = false;
      // Only a SecurityException whose message contains "Permission" counts as a permission
      // refusal; every other exception is error 202.
      if (e instanceof SecurityException) {
        if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Permission")) {
          errorPermissionsRefuseCallback(callback, false);
          return;
        }
      }
      errorCallback(callback, 202, "record error", false);
    }

  }

  private void initRecord() {
    if (mMediaRecorder == null) {
      mMediaRecorder = new MediaRecorder();
      // MediaRecorder needs source, then format, then encoder, all set before setOutputFile and
      // prepare in handleStartRecord.
      mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      mMediaRecorder.setMaxDuration(MAX_DURATION * 1000);
    }

  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    // Releases any active recorder and drops a pending permission request when the activity goes
    // away.
    stopRecord(null, null);
    mRunnable = null;
    mJsCallback = null;
  }

}
