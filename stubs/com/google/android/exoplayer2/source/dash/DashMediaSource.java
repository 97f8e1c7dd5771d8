/* Stand-in (stubs/): ExoPlayer 2.12's DashMediaSource and its Factory. Loading fetches the MPD: its mediaPresentationDuration is the duration (a dynamic MPD is live and has none), each AdaptationSet's Representations a track group. */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import c.f.b.b.g0;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DashMediaSource extends MediaSource {
    /**
     * Years and months are not matched here, so a duration that uses them throws; ExoPlayer's
     * xs:duration parsing accepts both.
     */
    private static final Pattern DURATION =
            Pattern.compile("P(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Timeline load() throws ExoPlaybackException {
        Timeline timeline = loadUri(dataSourceFactory, uri, new StreamReader<Timeline>() {
            @Override
            public Timeline read(InputStream in) throws IOException {
                try {
                    return parseMpd(in);
                } catch (XmlPullParserException e) {
                    throw new IOException("Malformed MPD: " + uri, e);
                }
            }
        });
        requestLicence();
        return timeline;
    }

    private static Timeline parseMpd(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, null);
        long durationMs = g0.TIME_UNSET;
        boolean mpdSeen = false;
        List<TrackGroup> groups = new ArrayList<>();
        List<Format> representations = null;
        String setMimeType = null;
        String setLanguage = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("MPD")) {
                    mpdSeen = true;
                    String presentation = parser.getAttributeValue(null, "mediaPresentationDuration");
                    if (!"dynamic".equals(parser.getAttributeValue(null, "type")) && presentation != null) {
                        durationMs = parseDurationMs(presentation);
                    }
                } else if (name.equals("AdaptationSet")) {
                    representations = new ArrayList<>();
                    setMimeType = parser.getAttributeValue(null, "mimeType");
                    setLanguage = parser.getAttributeValue(null, "lang");
                } else if (name.equals("Representation") && representations != null) {
                    String mimeType = parser.getAttributeValue(null, "mimeType");
                    representations.add(new Format(mimeType != null ? mimeType : setMimeType,
                            parseInt(parser.getAttributeValue(null, "bandwidth")),
                            parseInt(parser.getAttributeValue(null, "width")),
                            parseInt(parser.getAttributeValue(null, "height")),
                            setLanguage));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("AdaptationSet")
                    && representations != null && !representations.isEmpty()) {
                groups.add(new TrackGroup(representations.toArray(new Format[0])));
                representations = null;
            }
        }
        if (!mpdSeen) {
            throw new IOException("Not a DASH manifest");
        }
        return new Timeline(durationMs, null, new TrackGroupArray(groups.toArray(new TrackGroup[0])));
    }

    /**
     * An xs:duration such as PT1H2M3.5S, in ms.
     */
    private static long parseDurationMs(String value) throws IOException {
        Matcher matcher = DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            throw new IOException("Malformed duration: " + value);
        }
        double seconds = 0;
        double[] unit = {86400, 3600, 60, 1};
        for (int i = 0; i < unit.length; i++) {
            if (matcher.group(i + 1) != null) {
                seconds += Double.parseDouble(matcher.group(i + 1)) * unit[i];
            }
        }
        return Math.round(seconds * 1000);
    }

    public static final class Factory extends SourceFactory<DashMediaSource> {
        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        @Override
        protected DashMediaSource create(Uri uri) {
            return new DashMediaSource(uri, dataSourceFactory);
        }
    }
}
