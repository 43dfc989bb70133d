package me.talratec.video.player;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

/**
 * The player view of the player screen. Each new URL replaces the current stream, carries the
 * request headers last set, and a seek asked for before the stream is prepared is applied once it
 * is.
 */
public class CurrentAliyunVideoView extends BaseVideoView<AbstractPlayer> {

    private Map<String, String> requestHeaders = new HashMap<>();
    private long pendingSeekMs = -1L;

    public CurrentAliyunVideoView(Context context) {
        super(context);
    }

    public CurrentAliyunVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurrentAliyunVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Headers sent with the URLs set from now on, e.g. a User-Agent.
     */
    public void setRequestHeaders(Map<String, String> headers) {
        requestHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    /**
     * Stops any stream already loaded, so the following start() prepares this URL.
     */
    @Override
    public void setUrl(String url) {
        if (!isInIdleState()) {
            release();
        }
        pendingSeekMs = -1L;
        super.setUrl(url, requestHeaders);
    }

    /**
     * Before the stream is prepared the target is kept and applied once it is.
     */
    @Override
    public void seekTo(long pos) {
        if (isInPlaybackState()) {
            super.seekTo(pos);
        } else {
            pendingSeekMs = pos;
        }
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        if (pendingSeekMs >= 0L) {
            super.seekTo(pendingSeekMs);
            pendingSeekMs = -1L;
        }
    }
}
