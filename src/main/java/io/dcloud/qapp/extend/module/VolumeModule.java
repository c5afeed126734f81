/*
 * Reads and sets the music stream volume for JS callers, and the getters return their value
 * directly as synchronous results. The AudioManager is fetched lazily by initAudioManager and
 * dropped on activity destroy, so every method calls initAudioManager before using it.
 */
package io.dcloud.qapp.extend.module;

import android.content.Context;
import android.media.AudioManager;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.qapp.log.MethodInvoker;

import java.util.HashMap;

public class VolumeModule extends BaseModule {

  private AudioManager mAudioManager = null;

  @JSMethod(uiThread = false)
  public int getMediaMaxVolume(final HashMap<String, Object> options, final JSCallback callback) {
    initAudioManager();
    return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  @JSMethod(uiThread = false)
  public int getMediaMinVolume(final HashMap<String, Object> options, final JSCallback callback) {
    initAudioManager();
    int volume = 0;
    // getStreamMinVolume 通过反射调用
    Object obj = MethodInvoker.invokeWithArgs("android.media.AudioManager", "getStreamMinVolume", mAudioManager,
            new Class[]{int.class}, new Object[]{AudioManager.STREAM_MUSIC});
    if (obj instanceof Integer) {
      volume = (Integer) obj;
    }
    return volume;
  }

  @JSMethod(uiThread = false)
  public int getMediaVolume(final HashMap<String, Object> options, final JSCallback callback) {
    initAudioManager();
    return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * 设置音量
   */
  @JSMethod(uiThread = false)
  public void setMediaVolume(final HashMap<String, Object> options, final JSCallback callback) {
    try {
      // Code 0 means the input is valid. 201 means options or the "volume" key is missing, and 202
      // means the value is not an Integer, such as the string "5" or 5.5.
      int code = 0;
      if (options == null || !options.containsKey("volume")) {
        code = 201;
      } else {
        if (!(options.get("volume") instanceof Integer)) {
          code = 202;

        }
      }

      if (code > 0) {
        if (callback != null) {
          HashMap<String, Object> err = new HashMap<String, Object>();
          err.put("errorCode", code);
          errorCallback(callback, err, false);
        }
      } else {
        initAudioManager();
        // Flags 0 change the volume without showing the system volume panel or playing a feedback
        // sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (Integer) options.get("volume"), 0);
        if (callback != null) {
          successCallback(callback, null, false);
        }
      }
    } catch (Exception e) {
      // Any exception while setting the volume is reported as error 202.
      if (callback != null) {
        HashMap<String, Object> err = new HashMap<String, Object>();
        err.put("errorCode", 202);
        errorCallback(callback, err, false);
      }
    }
  }

  private void initAudioManager() {
    if (mAudioManager == null) {
      mAudioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
    }
  }

  @Override
  public void onActivityDestroy() {
    super.onActivityDestroy();
    // The next call through initAudioManager fetches the service again from the instance context.
    mAudioManager = null;
  }
}
