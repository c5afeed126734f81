package tv.danmaku.ijk.media.player;

import android.graphics.Rect;

/**
 * Holds a piece of subtitle and its position.
 */
public final class IjkTimedText {

    /**
     * The position of the subtitle.
     */
    private Rect mTextBounds = null;

    /**
     * The subtitle text.
     */
    private String mTextChars = null;

    /**
     * Constructor with subtitle text and bounds.
     * @param bounds The position of the text.
     * @param text The subtitle text.
     */
    public IjkTimedText(Rect bounds, String text) {
        // Bounds and text are stored as passed, with no null check and no copy.
        this.mTextBounds = bounds;
        this.mTextChars = text;
    }
}
