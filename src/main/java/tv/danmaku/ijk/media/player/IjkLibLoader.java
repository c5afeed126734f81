package tv.danmaku.ijk.media.player;

/**
 * Loads a native library by name. Failure is reported through the declared errors, not a return
 * value.
 */
public interface IjkLibLoader {

    /**
     * Loads the native library with the given name.
     */
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
