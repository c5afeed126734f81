/*
 * Gives feedback for a scan: one beep on the music stream, played only when the ringer mode is
 * normal, then a vibration in every ringer mode. The tone generator is created on the first beep
 * and kept until close releases it; a beep after close creates a new one.
 */
package extend.scan.capture;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * A short beep (unless the phone is silent or on vibrate) and vibration when a code is read.
 */
public final class BeepManager {

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void playBeepSoundAndVibrate() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as normal mode, so the beep still plays.
        if (audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200L);
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
