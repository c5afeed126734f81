package tv.danmaku.ijk.media.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

/**
 * Player contract covering data source, surface, lifecycle and callbacks. The listener setters
 * share the name a and are chosen by listener type.
 */
public interface c {

    /**
     * Sets the data source as a content Uri with request headers.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void a(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    /**
     * Sets the surface used for video output.
     */
    void a(Surface surface);

    /**
     * Sets the buffering update listener.
     */
    void a(a listener);

    /**
     * Sets the completion listener.
     */
    void a(b listener);

    /**
     * Sets the error listener.
     */
    void a(c_2 listener);

    /**
     * Sets the info listener.
     */
    void a(d listener);

    /**
     * Sets the prepared listener.
     */
    void a(e listener);

    /**
     * Sets the video size changed listener.
     */
    void a(h listener);

    /**
     * Sets the audio stream type.
     */
    void b(int streamtype);

    /**
     * Prepares the player for playback, asynchronously.
     * 
     * @throws IllegalStateException if it is called in an invalid state
     */
    void e() throws IllegalStateException;

    /**
     * Starts playback.
     */
    void f() throws IllegalStateException;

    /**
     * Pauses playback.
     */
    void g() throws IllegalStateException;

    /**
     * In b this returns 0 when the underlying player cannot report a position.
     */
    long getCurrentPosition();

    /**
     * In b this returns 0 when the underlying player cannot report a duration.
     */
    long getDuration();

    /**
     * Releases resources associated with this player.
     */
    void h();

    /**
     * Resets the player to its uninitialized state.
     */
    void i();

    /**
     * In b the value is cast to int before use, so it must fit in 32 bits.
     */
    void seekTo(long msec) throws IllegalStateException;

    /**
     * Called when the player is prepared.
     */
    interface e {

        void a(c mp);
    }

    /**
     * Called when playback completes.
     */
    interface b {

        void a(c mp);
    }

    /**
     * Called on buffering progress.
     */
    interface a {

        void a(c mp, int percent);
    }

    /**
     * Called when a seek completes.
     */
    interface f {

        void a(c mp);
    }

    /**
     * Called when the video size changes.
     */
    interface h {

        /**
         * sarNum and sarDen give the sample aspect ratio; b always passes 1 and 1.
         */
        void a(c mp, int width, int height, int sarNum, int sarDen);
    }

    /**
     * Error callback. Its boolean result is passed back to the engine as the handled flag.
     */
    interface c_2 {
        /**
         * Called to indicate an error.
         *
         * @param mp the player the error pertains to
         * @param what the type of error that has occurred
         * @param extra an extra code, specific to the error.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean a(c mp, int what, int extra);
    }

    interface d {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp the player the info pertains to.
         * @param what the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean a(c mp, int what, int extra);
    }

    /**
     * Called when timed text is available.
     */
    interface g {
        /**
         * text may be null when the engine reports timed text without content.
         */
        void a(c mp, tv.danmaku.ijk.media.player.e text);
    }
}
