package app.video.manager;

import c.f.b.b.f2.n0;
import c.f.b.b.i2.j0;
import c.f.b.b.u0;

import com.google.android.exoplayer2.upstream.t;

public class ExoMediaLoader implements MediaLoader {
    @Override
    public void load() {
        t dataSourceFactory =
                new t(adContext.getContext2(),
                        j0.i0(adContext.getContext2(),
                                "VideoAdKit"));

        n0 mediaSource = null;
        String videoLink = adContext.selectVideoSource(adContext.getAdData());
        if (videoLink != null) {
            mediaSource =
                    new n0.b_2(
                            dataSourceFactory)
                            .b(u0
                                    .c(videoLink));
        }
        adContext.setMediaSource(mediaSource);
    }


    AdPlayer adContext;

    public ExoMediaLoader(AdPlayer player) {
        this.adContext = player;
    }
}
