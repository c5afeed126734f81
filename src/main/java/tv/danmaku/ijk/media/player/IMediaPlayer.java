package tv.danmaku.ijk.media.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

/**
 * Player contract covering data source, surface, lifecycle and callbacks.
 */
public interface IMediaPlayer {

    /**
     * Sets the data source as a content Uri with request headers.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * Sets the surface used for video output.
     */
    void setSurface(Surface surface);

    /**
     * Sets the buffering update listener.
     */
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    /**
     * Sets the completion listener.
     */
    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Sets the error listener.
     */
    void setOnErrorListener(OnErrorListener listener);

    /**
     * Sets the info listener.
     */
    void setOnInfoListener(OnInfoListener listener);

    /**
     * Sets the prepared listener.
     */
    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * Sets the video size changed listener.
     */
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    /**
     * Sets the audio stream type.
     */
    void setAudioStreamType(int streamtype);

    /**
     * Prepares the player for playback, asynchronously.
     * 
     * @throws IllegalStateException if it is called in an invalid state
     */
    void prepareAsync() throws IllegalStateException;

    /**
     * Starts playback.
     */
    void start() throws IllegalStateException;

    /**
     * Pauses playback.
     */
    void pause() throws IllegalStateException;

    /**
     * In AndroidMediaPlayer this returns 0 when the underlying player cannot report a position.
     */
    long getCurrentPosition();

    /**
     * In AndroidMediaPlayer this returns 0 when the underlying player cannot report a duration.
     */
    long getDuration();

    /**
     * Releases resources associated with this player.
     */
    void release();

    /**
     * Resets the player to its uninitialized state.
     */
    void reset();

    /**
     * In AndroidMediaPlayer the value is cast to int before use, so it must fit in 32 bits.
     */
    void seekTo(long msec) throws IllegalStateException;

    /**
     * Called when the player is prepared.
     */
    interface OnPreparedListener {

        void onPrepared(IMediaPlayer mp);
    }

    /**
     * Called when playback completes.
     */
    interface OnCompletionListener {

        void onCompletion(IMediaPlayer mp);
    }

    /**
     * Called on buffering progress.
     */
    interface OnBufferingUpdateListener {

        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /**
     * Called when a seek completes.
     */
    interface OnSeekCompleteListener {

        void onSeekComplete(IMediaPlayer mp);
    }

    /**
     * Called when the video size changes.
     */
    interface OnVideoSizeChangedListener {

        /**
         * sarNum and sarDen give the sample aspect ratio; AndroidMediaPlayer always passes 1 and 1.
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    /**
     * Error callback. Its boolean result is passed back to the engine as the handled flag.
     */
    interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp the player the error pertains to
         * @param what the type of error that has occurred
         * @param extra an extra code, specific to the error.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp the player the info pertains to.
         * @param what the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Called when timed text is available.
     */
    interface OnTimedTextListener {
        /**
         * text may be null when the engine reports timed text without content.
         */
        void onTimedText(IMediaPlayer mp, IjkTimedText text);
    }
}
