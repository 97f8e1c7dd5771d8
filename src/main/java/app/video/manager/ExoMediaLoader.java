/*
 * Builds a progressive ExoPlayer media source from the video link the AdPlayer selects for its ad
 * data. It hands that source back to the same player, using the user agent "VideoAdKit".
 */
package app.video.manager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoMediaLoader implements MediaLoader {
    @Override
    public void load() {
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(adContext.getContext2(),
                        Util.getUserAgent(adContext.getContext2(),
                                "VideoAdKit"));

        // If no link is selected, the source stays null and that null is still passed to
        // setMediaSource.
        ProgressiveMediaSource mediaSource = null;
        String videoLink = adContext.selectVideoSource(adContext.getAdData());
        if (videoLink != null) {
            mediaSource =
                    new ProgressiveMediaSource.Factory(
                            dataSourceFactory)
                            .createMediaSource(MediaItem
                                    .fromUri(videoLink));
        }
        adContext.setMediaSource(mediaSource);
    }


    /**
     * This player both supplies the context and ad data and receives the media source.
     */
    AdPlayer adContext;

    public ExoMediaLoader(AdPlayer player) {
        this.adContext = player;
    }
}
