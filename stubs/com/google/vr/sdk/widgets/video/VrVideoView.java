/* Stand-in (stubs/): Google VR's VrVideoView, the 360-degree video widget, as a plain renderer: loadVideo fetches the media through the ExoPlayer stand-in's HLS or progressive source (an HLS playlist, or an MP4 file's movie header) to learn its duration, then the view plays in real time on the main-looper clock and ends at that duration (a live playlist has duration 0 and does not end); its listener is told on the main looper. */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import c.f.b.b.g0;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.v;

import java.io.IOException;

/**
 * Draws nothing, unlike the Google VR widget, which decodes and renders the video.
 */
public class VrVideoView extends View {

    public static class Options {
        public static final int FORMAT_HLS = 2;

        /** FORMAT_HLS, or 0 for a progressive (MP4) file. */
        public int inputFormat;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            VrVideoEventListener target;
            synchronized (VrVideoView.this) {
                basePosition = duration;
                playing = false;
                target = listener;
            }
            target.onCompletion();
        }
    };

    private VrVideoEventListener listener = new VrVideoEventListener();

    private int loadCount;
    /** -1 until a video is loaded. */
    private long duration = -1;
    private boolean live;
    private boolean playing;
    private long basePosition;
    private long playingSince;

    public VrVideoView(Context context) {
        super(context);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in draws no info button. */
    public synchronized void setInfoButtonEnabled(boolean enabled) {
    }

    public synchronized void setEventListener(VrVideoEventListener listener) {
        this.listener = listener;
    }

    /** The stand-in plays no sound. */
    public synchronized void setVolume(float volume) {
    }

    /** Starts loading; the listener hears onLoadSuccess or onLoadError. */
    public synchronized void loadVideo(final Uri uri, final Options options) throws IOException {
        final int load = ++loadCount;
        handler.removeCallbacks(completion);
        duration = -1;
        playing = false;
        basePosition = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long ms = -1;
                boolean isLive = false;
                String error = null;
                try {
                    v http = new v(null, null);
                    MediaSource source = options != null && options.inputFormat == Options.FORMAT_HLS
                            ? new HlsMediaSource.Factory(http).createMediaSource(uri) : new ProgressiveMediaSource.Factory(http).createMediaSource(uri);
                    ms = source.load().getDurationMs();
                    isLive = ms == g0.TIME_UNSET;
                    if (isLive) {
                        ms = 0;
                    }
                } catch (ExoPlaybackException | RuntimeException e) {
                    error = "Failed to load " + uri + ": " + (e.getCause() != null ? e.getCause() : e);
                }
                finishLoad(load, ms, isLive, error);
            }
        }, "VrVideoView-load").start();
    }

    private void finishLoad(final int load, final long ms, final boolean isLive, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VrVideoEventListener target;
                synchronized (VrVideoView.this) {
                    if (load != loadCount) {
                        return;
                    }
                    if (error == null) {
                        duration = ms;
                        live = isLive;
                    }
                    target = listener;
                }
                if (error == null) {
                    target.onLoadSuccess();
                } else {
                    target.onLoadError(error);
                }
            }
        });
    }

    public synchronized void playVideo() {
        if (duration < 0 || playing) {
            return;
        }
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public synchronized void pauseVideo() {
        if (!playing) {
            return;
        }
        basePosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public synchronized void seekTo(long positionMs) {
        basePosition = Math.max(0, positionMs);
        if (duration >= 0 && !live) {
            basePosition = Math.min(basePosition, duration);
        }
        playingSince = SystemClock.uptimeMillis();
        if (playing) {
            scheduleCompletion();
        }
    }

    public synchronized long getDuration() {
        return duration;
    }

    /** -1 while loading. */
    public synchronized long getCurrentPosition() {
        if (duration < 0) {
            return -1;
        }
        if (!playing) {
            return basePosition;
        }
        long position = basePosition + SystemClock.uptimeMillis() - playingSince;
        return live ? position : Math.min(position, duration);
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (!live) {
            handler.postDelayed(completion, duration - basePosition);
        }
    }
}
