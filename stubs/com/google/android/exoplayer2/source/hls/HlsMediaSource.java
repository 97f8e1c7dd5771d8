/* Stand-in (stubs/): ExoPlayer 2.12's HlsMediaSource and its Factory. Loading fetches the playlist; a master playlist's variants and renditions become its tracks and the first variant's media playlist is fetched too. The duration is the sum of the #EXTINF durations; a playlist without #EXT-X-ENDLIST is live and has none. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import c.f.b.b.g0;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends MediaSource {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Timeline load() throws ExoPlaybackException {
        String playlist = loadText(uri);
        Uri mediaUri = uri;
        List<TrackGroup> groups = new ArrayList<>();
        // A media playlist given directly yields no track groups in this stub; ExoPlayer still
        // exposes one variant track for it.
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            List<Format> variants = new ArrayList<>();
            String firstVariant = null;
            String[] lines = playlist.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.length) {
                    Map<String, String> attributes = parseAttributes(line);
                    int width = -1;
                    int height = -1;
                    String resolution = attributes.get("RESOLUTION");
                    if (resolution != null && resolution.contains("x")) {
                        width = parseInt(resolution.substring(0, resolution.indexOf('x')));
                        height = parseInt(resolution.substring(resolution.indexOf('x') + 1));
                    }
                    // Variant formats carry no codecs or frame rate here; ExoPlayer's playlist
                    // parser reads CODECS and FRAME-RATE into them.
                    variants.add(new Format("video/x-unknown", parseInt(attributes.get("BANDWIDTH")), width, height, null));
                    if (firstVariant == null) {
                        firstVariant = lines[i + 1].trim();
                    }
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> attributes = parseAttributes(line);
                    String type = attributes.get("TYPE");
                    String mimeType = "AUDIO".equals(type) ? "audio/x-unknown"
                            : "SUBTITLES".equals(type) ? "text/vtt"
                            : "CLOSED-CAPTIONS".equals(type) ? "application/cea-608" : null;
                    if (mimeType != null) {
                        groups.add(new TrackGroup(new Format(mimeType, -1, -1, -1, attributes.get("LANGUAGE"))));
                    }
                }
            }
            if (firstVariant == null) {
                throw ExoPlaybackException.createForSource(new IOException("Master playlist without a variant: " + uri));
            }
            groups.add(0, new TrackGroup(variants.toArray(new Format[0])));
            // Only the first variant's media playlist is read, and only for the duration;
            // ExoPlayer loads the playlist of whichever variant it selects.
            mediaUri = com.google.android.exoplayer2.util.UriUtil.resolveToUri(uri.toString(), firstVariant);
            playlist = loadText(mediaUri);
        }

        double seconds = 0;
        boolean ended = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    throw ExoPlaybackException.createForSource(new IOException("Malformed " + line + " in " + mediaUri));
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        requestLicence();
        long durationMs = ended ? Math.round(seconds * 1000) : g0.TIME_UNSET;
        return new Timeline(durationMs, new HlsManifest(new HlsMasterPlaylist(uri.toString())), new TrackGroupArray(groups.toArray(new TrackGroup[0])));
    }

    private String loadText(Uri playlistUri) throws ExoPlaybackException {
        String text = loadUri(dataSourceFactory, playlistUri, new StreamReader<String>() {
            @Override
            public String read(InputStream in) throws IOException {
                return readText(in);
            }
        });
        if (!text.trim().startsWith("#EXTM3U")) {
            throw ExoPlaybackException.createForSource(new IOException("Not an HLS playlist: " + playlistUri));
        }
        return text;
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    public static final class Factory extends SourceFactory<HlsMediaSource> {
        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        @Override
        protected HlsMediaSource create(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
