package tv.danmaku.ijk.media.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Adapts android.media.MediaPlayer to interface c. Calls go straight to the platform player, and
 * its callbacks come back through the inner listener to the base-class helpers.
 */
public class b extends a_2 {

    private final Object d = new Object();

    private final MediaPlayer a_4;

    private final a b;

    // set once the player has been released
    private boolean e;

    private MediaDataSource c;

    public b() {
        synchronized (d) {
            a_4 = new MediaPlayer();
        }
        // The music stream is chosen before any data source is set; b(int) can change it later.
        a_4.setAudioStreamType(AudioManager.STREAM_MUSIC);
        b = new a(this);
        // This must follow the creation of the internal listener, because k() registers that
        // object for every callback.
        k();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void a(Surface surface) {
        a_4.setSurface(surface);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void a(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        a_4.setDataSource(context, uri, headers);
    }

    // Closes and drops the media data source, if any.
    private void j() {
        // A failure to close is only printed, and the field is cleared either way, so a second
        // call does nothing.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            c = null;
        }
    }

    @Override
    public void e() throws IllegalStateException {
        a_4.prepareAsync();
    }

    @Override
    public void f() throws IllegalStateException {
        a_4.start();
    }

    @Override
    public void g() throws IllegalStateException {
        a_4.pause();
    }

    @Override
    public void seekTo(long time) throws IllegalStateException {
        // The cast keeps only the low 32 bits. For example, 2147483648 ms becomes -2147483648, so
        // positions must fit in an int.
        a_4.seekTo((int) time);
    }

    @Override
    public long getCurrentPosition() {
        long result;
        try {
            // Returns 0 instead of throwing when the player is in a state that cannot report a
            // position.
            result = a_4.getCurrentPosition();
        } catch (IllegalStateException e) {
            tv.danmaku.ijk.media.player.a.a.a(e);
            result = 0;
        }
        return result;
    }

    @Override
    public long getDuration() {
        long result;
        try {
            // Returns 0 instead of throwing when the player is in a state that cannot report a
            // duration.
            result = a_4.getDuration();
        } catch (IllegalStateException e) {
            tv.danmaku.ijk.media.player.a.a.a(e);
            result = 0;
        }
        return result;
    }

    @Override
    public void h() {
        e = true;
        a_4.release();
        j();
        // Reset the listeners.
        a();
        k();
    }

    @Override
    public void i() {
        try {
            // A reset failure is logged and ignored, so data source cleanup and listener clearing
            // still run.
            a_4.reset();
        } catch (IllegalStateException e) {
            tv.danmaku.ijk.media.player.a.a.a(e);
        }
        j();
        // Reset the listeners.
        a();
        // The internal listener is attached again, but the base listeners were just cleared, so
        // events are dropped until new ones are set.
        k();
    }

    @Override
    public void b(int streamType) {
        a_4.setAudioStreamType(streamType);
    }

    // Registers the internal listener for all MediaPlayer callbacks.
    private void k() {
        a_4.setOnPreparedListener(b);
        a_4.setOnBufferingUpdateListener(b);
        a_4.setOnCompletionListener(b);
        a_4.setOnSeekCompleteListener(b);
        a_4.setOnVideoSizeChangedListener(b);
        a_4.setOnErrorListener(b);
        a_4.setOnInfoListener(b);
        a_4.setOnTimedTextListener(b);
    }

    /**
     * Every callback forwards only while the weak reference still yields the player; otherwise it
     * drops the event or returns false.
     */
    @SuppressWarnings("unchecked")
    private class a implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnTimedTextListener {

        public final WeakReference<tv.danmaku.ijk.media.player.b> a;

        public a(tv.danmaku.ijk.media.player.b player) {
            a = new WeakReference(player);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returns false when the player is gone or no info listener is set.
            return a.get() != null && b(what, extra);
        }

        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            return a.get() != null && a(what, extra);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (a.get() != null) {
                // MediaPlayer reports no sample aspect ratio, so 1:1 is passed.
                a(width, height, 1, 1);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (a.get() != null) {
                d();
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (a.get() != null) {
                a(percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (a.get() != null) {
                c();
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (a.get() != null) {
                b();
            }
        }

        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (a.get() != null) {
                // A null TimedText is passed on as a null subtitle instead of being dropped.
                tv.danmaku.ijk.media.player.e subtitle = null;
                if (text != null) {
                    subtitle = new tv.danmaku.ijk.media.player.e(text.getBounds(), text.getText());
                }
                a(subtitle);
            }
        }
    }
}
