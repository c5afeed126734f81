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

import tv.danmaku.ijk.media.player.pragma.DebugLog;

/**
 * Adapts android.media.MediaPlayer to interface IMediaPlayer. Calls go straight to the platform player, and
 * its callbacks come back through the inner listener to the base-class helpers.
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {

    private final Object mInitLock = new Object();

    private final MediaPlayer mInternalMediaPlayer;

    private final AndroidMediaPlayerListenerHolder mInternalListenerAdapter;

    // set once the player has been released
    private boolean mIsReleased;

    private MediaDataSource mMediaDataSource;

    public AndroidMediaPlayer() {
        synchronized (mInitLock) {
            mInternalMediaPlayer = new MediaPlayer();
        }
        // The music stream is chosen before any data source is set; setAudioStreamType(int) can change it later.
        mInternalMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mInternalListenerAdapter = new AndroidMediaPlayerListenerHolder(this);
        // This must follow the creation of the internal listener, because attachInternalListeners() registers that
        // object for every callback.
        attachInternalListeners();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setSurface(Surface surface) {
        mInternalMediaPlayer.setSurface(surface);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mInternalMediaPlayer.setDataSource(context, uri, headers);
    }

    // Closes and drops the media data source, if any.
    private void releaseMediaDataSource() {
        // A failure to close is only printed, and the field is cleared either way, so a second
        // call does nothing.
        if (mMediaDataSource != null) {
            try {
                mMediaDataSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMediaDataSource = null;
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        mInternalMediaPlayer.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        mInternalMediaPlayer.start();
    }

    @Override
    public void pause() throws IllegalStateException {
        mInternalMediaPlayer.pause();
    }

    @Override
    public void seekTo(long time) throws IllegalStateException {
        // The cast keeps only the low 32 bits. For example, 2147483648 ms becomes -2147483648, so
        // positions must fit in an int.
        mInternalMediaPlayer.seekTo((int) time);
    }

    @Override
    public long getCurrentPosition() {
        long result;
        try {
            // Returns 0 instead of throwing when the player is in a state that cannot report a
            // position.
            result = mInternalMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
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
            result = mInternalMediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
            result = 0;
        }
        return result;
    }

    @Override
    public void release() {
        mIsReleased = true;
        mInternalMediaPlayer.release();
        releaseMediaDataSource();
        // Reset the listeners.
        resetListeners();
        attachInternalListeners();
    }

    @Override
    public void reset() {
        try {
            // A reset failure is logged and ignored, so data source cleanup and listener clearing
            // still run.
            mInternalMediaPlayer.reset();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
        }
        releaseMediaDataSource();
        // Reset the listeners.
        resetListeners();
        // The internal listener is attached again, but the base listeners were just cleared, so
        // events are dropped until new ones are set.
        attachInternalListeners();
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mInternalMediaPlayer.setAudioStreamType(streamType);
    }

    // Registers the internal listener for all MediaPlayer callbacks.
    private void attachInternalListeners() {
        mInternalMediaPlayer.setOnPreparedListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnBufferingUpdateListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnCompletionListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnSeekCompleteListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnVideoSizeChangedListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnErrorListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnInfoListener(mInternalListenerAdapter);
        mInternalMediaPlayer.setOnTimedTextListener(mInternalListenerAdapter);
    }

    /**
     * Every callback forwards only while the weak reference still yields the player; otherwise it
     * drops the event or returns false.
     */
    @SuppressWarnings("unchecked")
    private class AndroidMediaPlayerListenerHolder implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnTimedTextListener {

        public final WeakReference<AndroidMediaPlayer> mWeakMediaPlayer;

        public AndroidMediaPlayerListenerHolder(AndroidMediaPlayer player) {
            mWeakMediaPlayer = new WeakReference(player);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returns false when the player is gone or no info listener is set.
            return mWeakMediaPlayer.get() != null && notifyOnInfo(what, extra);
        }

        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            return mWeakMediaPlayer.get() != null && notifyOnError(what, extra);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mWeakMediaPlayer.get() != null) {
                // MediaPlayer reports no sample aspect ratio, so 1:1 is passed.
                notifyOnVideoSizeChanged(width, height, 1, 1);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mWeakMediaPlayer.get() != null) {
                notifyOnSeekComplete();
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mWeakMediaPlayer.get() != null) {
                notifyOnBufferingUpdate(percent);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mWeakMediaPlayer.get() != null) {
                notifyOnCompletion();
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mWeakMediaPlayer.get() != null) {
                notifyOnPrepared();
            }
        }

        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (mWeakMediaPlayer.get() != null) {
                // A null TimedText is passed on as a null subtitle instead of being dropped.
                IjkTimedText subtitle = null;
                if (text != null) {
                    subtitle = new IjkTimedText(text.getBounds(), text.getText());
                }
                notifyOnTimedText(subtitle);
            }
        }
    }
}
