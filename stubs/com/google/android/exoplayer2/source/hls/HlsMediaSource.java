/* Stand-in (stubs/): ExoPlayer 2.12's HlsMediaSource and its Factory. Loading fetches the playlist; a master playlist's variants and renditions become its tracks and the first variant's media playlist is fetched too. The duration is the sum of the #EXTINF durations; a playlist without #EXT-X-ENDLIST is live and has none. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import c.f.b.b.f2.d0;
import c.f.b.b.f2.w0;
import c.f.b.b.f2.x0;
import c.f.b.b.g0;
import c.f.b.b.m0;
import c.f.b.b.q0;
import c.f.b.b.s1;

import com.google.android.exoplayer2.source.hls.v.f_2;
import com.google.android.exoplayer2.upstream.m_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends d0 {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Uri uri;
    private final m_2.a_2 dataSourceFactory;

    private HlsMediaSource(Uri uri, m_2.a_2 dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public s1 load() throws m0 {
        String playlist = loadText(uri);
        Uri mediaUri = uri;
        List<w0> groups = new ArrayList<>();
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            List<q0> variants = new ArrayList<>();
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
                    variants.add(new q0("video/x-unknown", parseInt(attributes.get("BANDWIDTH")), width, height, null));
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
                        groups.add(new w0(new q0(mimeType, -1, -1, -1, attributes.get("LANGUAGE"))));
                    }
                }
            }
            if (firstVariant == null) {
                throw m0.createForSource(new IOException("Master playlist without a variant: " + uri));
            }
            groups.add(0, new w0(variants.toArray(new q0[0])));
            mediaUri = c.f.b.b.i2.i0.d(uri.toString(), firstVariant);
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
                    throw m0.createForSource(new IOException("Malformed " + line + " in " + mediaUri));
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        requestLicence();
        long durationMs = ended ? Math.round(seconds * 1000) : g0.TIME_UNSET;
        return new s1(durationMs, new l_2(new f_2(uri.toString())), new x0(groups.toArray(new w0[0])));
    }

    private String loadText(Uri playlistUri) throws m0 {
        String text = loadUri(dataSourceFactory, playlistUri, new StreamReader<String>() {
            @Override
            public String read(InputStream in) throws IOException {
                return readText(in);
            }
        });
        if (!text.trim().startsWith("#EXTM3U")) {
            throw m0.createForSource(new IOException("Not an HLS playlist: " + playlistUri));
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
        public Factory(m_2.a_2 dataSourceFactory) {
            super(dataSourceFactory);
        }

        @Override
        protected HlsMediaSource create(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
