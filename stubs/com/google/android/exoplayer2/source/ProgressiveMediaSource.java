/* Stand-in (stubs/): ExoPlayer 2.12's ProgressiveMediaSource and its Factory: a single media file (MP4), whose duration and video track its header states. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ProgressiveMediaSource extends MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory;

    ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory, com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public Timeline load() throws ExoPlaybackException {
        com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.Mp4Info info = loadUri(dataSourceFactory, uri, new StreamReader<com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.Mp4Info>() {
            @Override
            public com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.Mp4Info read(InputStream in) throws IOException {
                return extractorsFactory.readMp4(in);
            }
        });
        requestLicence();
        // The video track, when the file has one; the stand-in maps no audio tracks.
        TrackGroupArray tracks = info.width > 0
                ? new TrackGroupArray(new TrackGroup(new com.google.android.exoplayer2.Format(info.videoMimeType, -1, info.width, info.height, null))) : new TrackGroupArray();
        return new Timeline(info.durationMs, null, tracks);
    }

    public static final class Factory extends SourceFactory<ProgressiveMediaSource> {
        private final com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory;

        /**
         * With the default extractors factory.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory());
        }

        public Factory(DataSource.Factory dataSourceFactory, com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory) {
            super(dataSourceFactory);
            this.extractorsFactory = extractorsFactory;
        }

        @Override
        public ProgressiveMediaSource createMediaSource(com.google.android.exoplayer2.MediaItem mediaItem) {
            // ExoPlayer's factory also uses the item's custom cache key and tag; only the URI is
            // used here.
            return createMediaSource(mediaItem.uri);
        }

        @Override
        protected ProgressiveMediaSource create(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory, extractorsFactory);
        }
    }
}
