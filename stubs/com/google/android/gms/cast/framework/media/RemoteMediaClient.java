/* Stand-in (stubs/): the Cast framework's RemoteMediaClient, the stand-in device's media player: it takes a LOAD, plays from the requested position in real time (main-looper clock) and reports status and progress to its listeners on the main looper. */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simulates the receiver in process: load posts its media to the main looper, which notifies
 * listeners and restarts each progress ticker; the position then grows with uptime while playing,
 * and stop clears the media and halts the tickers.
 */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    /** The receiver is not told the stream's length, so it reports it as unknown. */
    private static final long UNKNOWN_DURATION = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private final Map<ProgressListener, Runnable> progressTickers = new ConcurrentHashMap<>();

    private MediaInfo mediaInfo;
    private boolean playing;
    private long basePosition;
    private long playingSince;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean addProgressListener(final ProgressListener listener, final long periodMs) {
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (getMediaInfo() == null || progressTickers.get(listener) != this) {
                    return;
                }
                // The duration is always -1 here, whereas the Cast library passes the stream's
                // duration.
                listener.onProgressUpdated(getApproximateStreamPosition(), UNKNOWN_DURATION);
                handler.postDelayed(this, periodMs);
            }
        };
        progressTickers.put(listener, ticker);
        if (getMediaInfo() != null) {
            handler.postDelayed(ticker, periodMs);
        }
        return true;
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable ticker = progressTickers.remove(listener);
        if (ticker != null) {
            handler.removeCallbacks(ticker);
        }
    }

    /** Sends the LOAD; the device answers on the main looper and starts reporting progress. */
    public void load(final MediaInfo mediaInfo, final MediaLoadOptions options) {
        // load returns nothing here, unlike the Cast library, which returns a PendingResult, so
        // callers cannot wait on its outcome.
        for (Listener listener : listeners) {
            listener.onSendingRemoteMediaRequest();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (RemoteMediaClient.this) {
                    RemoteMediaClient.this.mediaInfo = mediaInfo;
                    basePosition = options.getPlayPosition();
                    playingSince = SystemClock.uptimeMillis();
                    playing = options.getAutoplay();
                }
                for (Listener listener : listeners) {
                    listener.onMetadataUpdated();
                    listener.onStatusUpdated();
                }
                for (Runnable ticker : progressTickers.values()) {
                    handler.removeCallbacks(ticker);
                    handler.post(ticker);
                }
            }
        });
    }

    /** Stops playback on the device and unloads the media. */
    public void stop() {
        synchronized (this) {
            if (mediaInfo == null) {
                return;
            }
            mediaInfo = null;
            playing = false;
            basePosition = 0;
        }
        for (Runnable ticker : progressTickers.values()) {
            handler.removeCallbacks(ticker);
        }
        for (Listener listener : listeners) {
            listener.onStatusUpdated();
        }
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getApproximateStreamPosition() {
        if (!playing) {
            return basePosition;
        }
        return basePosition + SystemClock.uptimeMillis() - playingSince;
    }
}
