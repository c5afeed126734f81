package tv.danmaku.ijk.media.player;

/**
 * Base for players that keeps one listener per callback type and offers protected notify helpers,
 * so subclasses only need to translate engine events into these calls.
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {

    // prepared listener
    private OnPreparedListener mOnPreparedListener;

    // completion listener
    private OnCompletionListener mOnCompletionListener;

    // buffering update listener
    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    // seek complete listener
    private OnSeekCompleteListener mOnSeekCompleteListener;

    // video size changed listener
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    // error listener
    private OnErrorListener mOnErrorListener;

    // info listener
    private OnInfoListener mOnInfoListener;

    // timed text listener
    private OnTimedTextListener mOnTimedTextListener;

    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public final void setOnTimedTextListener(OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    // Clears all registered listeners.
    public void resetListeners() {
        // Every listener reference is dropped, so events raised after this reach nobody until new
        // listeners are set.
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnTimedTextListener = null;
    }

    // Notifies the prepared listener.
    protected final void notifyOnPrepared() {
        if (mOnPreparedListener != null) {
            // The listener receives this object, so it sees the player interface rather than the
            // underlying engine.
            mOnPreparedListener.onPrepared(this);
        }
    }

    // Notifies the completion listener.
    protected final void notifyOnCompletion() {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    // Notifies the buffering update listener.
    protected final void notifyOnBufferingUpdate(int percent) {
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    // Notifies the seek complete listener.
    protected final void notifyOnSeekComplete() {
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(this);
        }
    }

    // Notifies the video size changed listener.
    protected final void notifyOnVideoSizeChanged(int width, int height,
            int sarNum, int sarDen) {
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(this,
                    width, height, sarNum, sarDen);
        }
    }

    // Notifies the error listener.
    protected final boolean notifyOnError(int what, int extra) {
        // Returns false when no error listener is set, so the error counts as unhandled.
        return mOnErrorListener != null
                && mOnErrorListener.onError(this, what, extra);
    }

    // Notifies the info listener.
    protected final boolean notifyOnInfo(int what, int extra) {
        // Returns false when no info listener is set, so the info counts as unhandled.
        return mOnInfoListener != null
                && mOnInfoListener.onInfo(this, what, extra);
    }

    // Notifies the timed text listener.
    protected final void notifyOnTimedText(IjkTimedText text) {
        if (mOnTimedTextListener != null) {
            mOnTimedTextListener.onTimedText(this, text);
        }
    }
}
