/*
 * Adds a Weex video component that plays the src URL through an AndroidMediaPlayer, drawing onto a
 * TextureView surface. The surface and the player can appear in either order, and each side
 * attaches the other when it becomes available. Player callbacks and the start and pause methods
 * become component events, but only for events registered on the DOM. Changing src or destroying
 * the activity releases the player.
 */
package io.dcloud.qapp.extend.component.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 自定义 video 组件：用播放器播放 src，播放器回调转为组件事件（prepared、start、pause、finish、error）
 */
public class WXVideo extends WXComponent<FrameLayout> {

    /**
     * A new player is created for each non-null src; it is null before any src and after release.
     */
    private AndroidMediaPlayer mPlayer;
    /**
     * Set only while the texture surface exists, and read when a new player is created.
     */
    private Surface mSurface;
    /**
     * Read when preparation finishes, so autoplay may be set before or after src as long as it
     * arrives before then.
     */
    private boolean mAutoplay;

    public WXVideo(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout host = new FrameLayout(context);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface = new Surface(surface);
                if (mPlayer != null) {
                    // Covers a src that arrived before the texture was ready.
                    mPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture; the next available
                // callback creates a new Surface.
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        host.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return host;
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        switch (key) {
            case "src":
                setSrc(WXUtils.getString(param, null));
                return true;
            case "autoplay":
                mAutoplay = WXUtils.getBoolean(param, false);
                return true;
        }
        return super.setProperty(key, param);
    }

    private void setSrc(String src) {
        // Any earlier player is released first, so only one player exists at a time.
        release();
        if (src == null) {
            // A null src leaves no player, so start, pause and setCurrentTime do nothing.
            return;
        }
        mPlayer = new AndroidMediaPlayer();
        mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Map<String, Object> params = new HashMap<>();
                // Duration is reported in seconds: 12500 ms becomes 12.5.
                params.put("duration", mp.getDuration() / 1000f);
                fire("prepared", params);
                if (mAutoplay) {
                    start();
                }
            }
        });
        mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                fire("finish", new HashMap<String, Object>());
            }
        });
        mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Map<String, Object> params = new HashMap<>();
                params.put("what", what);
                params.put("extra", extra);
                fire("error", params);
                // Returning true reports the error as handled by this listener.
                return true;
            }
        });
        if (mSurface != null) {
            // Covers a surface that already exists when src arrives.
            mPlayer.setSurface(mSurface);
        }
        try {
            mPlayer.setDataSource(getContext(), Uri.parse(src), null);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Map<String, Object> params = new HashMap<>();
            params.put("errMsg", e.getMessage());
            fire("error", params);
        }
    }

    private void fire(String type, Map<String, Object> params) {
        // Events not bound in the DOM are dropped, so no unused bridge messages are sent.
        if (getDomObject().getEvents().contains(type)) {
            fireEvent(type, params, null);
        }
    }

    @JSMethod
    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
            // The start event fires right after the call, not on a player callback.
            fire("start", new HashMap<String, Object>());
        }
    }

    @JSMethod
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            fire("pause", new HashMap<String, Object>());
        }
    }

    /**
     * 参数形如 {"currenttime": 秒}
     */
    @JSMethod
    public void setCurrentTime(String param) {
        if (mPlayer != null) {
            // Seconds are converted to milliseconds: {"currenttime": 3.5} seeks to 3500 ms.
            mPlayer.seekTo((long) (JSON.parseObject(param).getFloatValue("currenttime") * 1000));
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Pausing with the activity also fires a pause event when one is registered.
        pause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        release();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
