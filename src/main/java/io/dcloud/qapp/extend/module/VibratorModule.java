/*
 * Vibrates the device for one second when called from JS, cancelling any vibration already in
 * progress. Vibration is skipped while the ringer mode is silent.
 */
package io.dcloud.qapp.extend.module;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;

public class VibratorModule extends WXModule {

  @JSMethod
  public void vibrate(final HashMap<String, Object> options, final JSCallback callback) {
    cancelVibration();
    vibrate(1000L);
  }

  public void vibrate(long milliseconds) {
    // Durations below 500 ms are raised to 500, so 200 becomes 500 and 1000 stays 1000.
    long time = Math.max(500L, milliseconds);
    AudioManager audioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
    // Only silent mode skips; normal and vibrate ringer modes both vibrate.
    if (null != audioManager && AudioManager.RINGER_MODE_SILENT != audioManager.getRingerMode()) {
      Vibrator vibrator = (Vibrator) mWXSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
      if (null != vibrator) {
        vibrator.vibrate(time);
      }
    }
  }

  public void cancelVibration() {
    Vibrator vibrator = (Vibrator) mWXSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    if (null != vibrator) {
      vibrator.cancel();
    }
  }

}
