/* Stand-in (stubs/): Google VR's VrVideoView, the 360-degree video widget, as a plain renderer: loadVideo fetches the media (an HLS playlist, or an MP4 file's movie header) to learn its duration, then the view plays in real time on the main-looper clock and ends at that duration (a live playlist does not end); its listener is told on the main looper. */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VrVideoView extends View {

    public static class Options {
        public static final int FORMAT_HLS = 2;

        /** FORMAT_HLS, or 0 for a progressive (MP4) file. */
        public int inputFormat;
    }

    private static final int BOX_MOOV = 0x6d6f6f76;
    private static final int BOX_MVHD = 0x6d766864;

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
    private boolean infoButtonEnabled = true;
    private float volume = 1f;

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

    public synchronized void setInfoButtonEnabled(boolean enabled) {
        infoButtonEnabled = enabled;
    }

    public synchronized void setEventListener(VrVideoEventListener listener) {
        this.listener = listener;
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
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
                    if (options != null && options.inputFormat == Options.FORMAT_HLS) {
                        String playlist = mediaPlaylist(uri.toString());
                        isLive = !playlist.contains("#EXT-X-ENDLIST");
                        ms = playlistDuration(playlist);
                    } else {
                        ms = movieDuration(uri.toString());
                    }
                } catch (IOException | RuntimeException e) {
                    error = "Failed to load " + uri + ": " + e;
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

    /** The playlist text, following a master playlist to its first variant. */
    private static String mediaPlaylist(String url) throws IOException {
        String text = fetchText(url);
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                for (int j = i + 1; j < lines.length; j++) {
                    String line = lines[j].trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        return mediaPlaylist(new URL(new URL(url), line).toString());
                    }
                }
            }
        }
        return text;
    }

    /** The sum of the segments' #EXTINF durations, in ms. */
    private static long playlistDuration(String playlist) throws IOException {
        double seconds = 0;
        boolean segments = false;
        for (String line : playlist.split("\\r?\\n")) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
                segments = true;
            }
        }
        if (!segments) {
            throw new IOException("no media segments");
        }
        return Math.round(seconds * 1000);
    }

    /** The duration the MP4's movie header (moov/mvhd) states, in ms. */
    private static long movieDuration(String url) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new URL(url).openStream()))) {
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == BOX_MOOV) {
                    continue;
                }
                if (type == BOX_MVHD) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3);
                    long timescale;
                    long units;
                    if (version == 1) {
                        in.skipBytes(16);
                        timescale = in.readInt() & 0xffffffffL;
                        units = in.readLong();
                    } else {
                        in.skipBytes(8);
                        timescale = in.readInt() & 0xffffffffL;
                        units = in.readInt() & 0xffffffffL;
                    }
                    if (timescale == 0) {
                        throw new IOException("movie header without time scale");
                    }
                    return units * 1000 / timescale;
                }
                if (size < header) {
                    throw new IOException("no movie header");
                }
                skipFully(in, size - header);
            }
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static String fetchText(String url) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
