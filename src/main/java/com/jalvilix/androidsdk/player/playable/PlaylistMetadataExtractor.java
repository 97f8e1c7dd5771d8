package com.jalvilix.androidsdk.player.playable;

import android.content.Context;

import com.google.common.collect.ImmutableSet;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PlaylistMetadataExtractor {
    private final Context context;

    /**
     * Only these exact tag names are applied; any other #JALVILIX line is ignored.
     */
    static final ImmutableSet<String> KNOWN_TAGS = ImmutableSet.of(
            "#JALVILIX-STREAM-CUE",
            "#JALVILIX-STREAM-CUE-SEC",
            "#JALVILIX-STREAM-INFO",
            "#JALVILIX-SEGMENT-INFO",
            "#JALVILIX-STREAM-ID",
            "#JALVILIX-TIMED-METADATA",
            "#JALVILIX-CDN-PROVIDER",
            "#JALVILIX-SESSION-ID"
    );

    public PlaylistMetadataExtractor(Context context) {
        this.context = context;
    }

    /**
     * A tag seen more than once keeps its last value.
     */
    private void applyTag(PlaylistMetadata.PlaylistMetadataBuilder builder, String tag, String value) {
        switch (tag) {
            case "#JALVILIX-STREAM-CUE":
                builder.setStreamCue(value);
                break;

            case "#JALVILIX-STREAM-CUE-SEC":
                builder.setStreamCueSec(value);
                break;

            case "#JALVILIX-STREAM-INFO":
                builder.setStreamInfo(value);
                break;

            case "#JALVILIX-STREAM-ID":
                builder.setStreamId(value);
                break;

            case "#JALVILIX-SEGMENT-INFO":
                builder.setSegmentInfo(value);
                break;

            case "#JALVILIX-TIMED-METADATA":
                builder.setTimedMetadata(value);
                break;

            case "#JALVILIX-CDN-PROVIDER":
                builder.setCdnProvider(value);
                break;

            case "#JALVILIX-SESSION-ID":
                builder.setSessionId(value);
                break;
        }

    }


    public PlaylistMetadata parseFile(File file) throws IOException {
        final PlaylistMetadata.PlaylistMetadataBuilder builder = PlaylistMetadata.builder();
        try (BufferedReader br = new BufferedReader(new FileReader(file.getAbsolutePath()))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Takes the tag as the text before the first colon and skips the colon and, if
                // present, one space after it. For example "#JALVILIX-STREAM-ID: abc" gives "abc".
                // A line with no space after the colon keeps its whole value.
                if (line.contains(":") && line.startsWith("#JALVILIX")) {
                    final String tag = line.substring(0, line.indexOf(':'));
                    if (KNOWN_TAGS.contains(tag)) {
                        final String value = line.substring(line.indexOf(':') + 1);
                        applyTag(builder, tag, value.startsWith(" ") ? value.substring(1) : value);
                    }
                }
            }
        }

        // A known tag missing from the playlist stays null.
        return builder.build();
    }


    /**
     * Download the playlist and parse its metadata tags.
     * A failed download is logged and the cached file is parsed anyway.
     * @param url
     * @return
     */
    public PlaylistMetadata extractFromUrl(String url) throws IOException {
        // The temp file is never deleted here. The suffix has no dot, so the name ends in "m3u8"
        // rather than ".m3u8".
        File cache = File.createTempFile("cached-playlist", "m3u8", context.getCacheDir());
        try {
            HttpUtil.download(url, 3, cache);
            Logger.debug("JalvilixPlaylistMetadataExtractor", "Downloaded playlist.");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a failed download the empty file is parsed, so every tag is null instead of
        // stale.
        return parseFile(cache);
    }
}
