package tv.danmaku.ijk.media.player;

/**
 * Base for players that keeps one listener per callback type and offers protected notify helpers,
 * so subclasses only need to translate engine events into these calls.
 */
public abstract class a_2 implements c {

    // prepared listener
    private c.e a_3;

    // completion listener
    private c.b b;

    // buffering update listener
    private c.a c;

    // seek complete listener
    private c.f d;

    // video size changed listener
    private c.h e;

    // error listener
    private c.c_2 f;

    // info listener
    private c.d g;

    // timed text listener
    private c.g h;

    @Override
    public final void a(c.e listener) {
        a_3 = listener;
    }

    @Override
    public final void a(c.b listener) {
        b = listener;
    }

    @Override
    public final void a(c.a listener) {
        c = listener;
    }

    public final void a(c.f listener) {
        d = listener;
    }

    @Override
    public final void a(c.h listener) {
        e = listener;
    }

    @Override
    public final void a(c.c_2 listener) {
        f = listener;
    }

    @Override
    public final void a(c.d listener) {
        g = listener;
    }

    public final void a(c.g listener) {
        h = listener;
    }

    // Clears all registered listeners.
    public void a() {
        // Every listener reference is dropped, so events raised after this reach nobody until new
        // listeners are set.
        a_3 = null;
        c = null;
        b = null;
        d = null;
        e = null;
        f = null;
        g = null;
        h = null;
    }

    // Notifies the prepared listener.
    protected final void b() {
        if (a_3 != null) {
            // The listener receives this object, so it sees the player interface rather than the
            // underlying engine.
            a_3.a(this);
        }
    }

    // Notifies the completion listener.
    protected final void c() {
        if (b != null) {
            b.a(this);
        }
    }

    // Notifies the buffering update listener.
    protected final void a(int percent) {
        if (c != null) {
            c.a(this, percent);
        }
    }

    // Notifies the seek complete listener.
    protected final void d() {
        if (d != null) {
            d.a(this);
        }
    }

    // Notifies the video size changed listener.
    protected final void a(int width, int height,
            int sarNum, int sarDen) {
        if (e != null) {
            e.a(this,
                    width, height, sarNum, sarDen);
        }
    }

    // Notifies the error listener.
    protected final boolean a(int what, int extra) {
        // Returns false when no error listener is set, so the error counts as unhandled.
        return f != null
                && f.a(this, what, extra);
    }

    // Notifies the info listener.
    protected final boolean b(int what, int extra) {
        // Returns false when no info listener is set, so the info counts as unhandled.
        return g != null
                && g.a(this, what, extra);
    }

    // Notifies the timed text listener.
    protected final void a(tv.danmaku.ijk.media.player.e text) {
        if (h != null) {
            h.a(this, text);
        }
    }
}
