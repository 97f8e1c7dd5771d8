/*
 * Binds an Ad2's content onto a template view supplied through AdEventCallback. inject hands the
 * view to the template and registers any video with the VideoManager and sets it up. It then fills
 * the title, sponsor, body, image, date, progress bar and ad-choices icon, and adds a click
 * handler on the root view. Auto-play ads resume at once; other formats show a thumbnail and play
 * button until a click marks the ad clicked and resumes it with true. Any exception thrown while
 * binding is logged, not rethrown.
 */
package app.video.manager;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ad.display.AdTemplate;
import ads.request.Ad2;
import ads.request.AdConfig2;
import app.imageloader.ErrorReporter;
import app.inject.ViewInjector;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helper class to display video ads by implementing
 * {@link ViewInjector}
 */
public class VideoAdView implements ViewInjector {
    /**
     * The template whose getters provide every view; getAd returns it.
     */
    private AdEventCallback adView;

    private static final Logger logger = LoggerFactory.getLogger(VideoAdView.class
            .getName());

    public VideoAdView(AdEventCallback view) {
        this.adView = view;
    }

    /**
     * This is only called from inject, after the video view is known to be non-null and the ad is
     * registered, so getAdHolder(ad) and getVideoView() can be used here directly.
     */
    @TargetApi(23)
    private void setupVideo(final AdConfig2 config, final Ad2 ad) {

        final VideoManager manager = config.getVideoManager();
        if (adView.getCoverView() != null) {
            adView.getCoverView().setVisibility(View.GONE);
        }
        // The manager receives the template before any playback is started.
        config.getVideoManager().onAdEvent(adView);
        if (adView.getThumbnailView() != null) {
            // The thumbnail is loaded for every format; the click-to-play branch below loads it a
            // second time.
            ErrorReporter.getInstance().loadImage(ad.getThumbnailUrl(),
                            adView.getThumbnailView(), Ad2.ImageScaling.ASPECT_FIT,
                    false);
        }
        if (ad.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO) {
            if (adView.getPlayButton() != null) {
                adView.getPlayButton().setVisibility(View.GONE);
            }
            if (adView.getVideoView() != null) {
                adView.getVideoView().setVisibility(View.VISIBLE);
            }
            // If the TextureView's surface already exists, the holder's listener is invoked
            // directly with that surface and its current size.
            if (adView.getVideoView().isAvailable()) {
                manager.getAdHolder(ad).getSurfaceListener()
                        .onSurfaceTextureAvailable(adView.getVideoView().getSurfaceTexture(),
                                adView.getVideoView().getWidth(),
                                adView.getVideoView().getHeight());
            }
            // Auto-play resumes without the clicked flag, which the click handlers pass as true.
            if (!manager.getAdHolder(ad).isPlaying()) {
                manager.tryResume(ad, false);
            }
        } else {
            if (adView.getThumbnailView() != null) {
                ErrorReporter.getInstance().loadImage(ad.getThumbnailUrl(), adView.getThumbnailView(),
                        Ad2.ImageScaling.ASPECT_FIT, false);
            }
            if (adView.getPlayButton() != null) {
                adView.getPlayButton().setVisibility(View.VISIBLE);
            }

            if (adView.getThumbnailView() != null) {
            // A click records it, resumes playback, and swaps the thumbnail and play button for
            // the video view. The thumbnail becomes INVISIBLE rather than GONE, so it keeps its
            // layout space.
            adView.getThumbnailView().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            manager.markClicked(ad);
                            manager.tryResume(ad, true);
                            if (adView.getPlayButton() != null) {
                                adView.getPlayButton().setVisibility(View.GONE);
                            }
                            if (adView.getVideoView() != null) {
                                adView.getVideoView().setVisibility(View.VISIBLE);
                            }
                            adView.getThumbnailView().setVisibility(View.INVISIBLE);
                        }
                    });
            }
        }
    }

    @Override
    public void inject(View view, final Ad2 ad, final AdConfig2 config) {
        // With no view, nothing is bound and the template is never given a view.
        if (view == null) {
            logger.error("Error inflating view for NtvVideoAdInjector!");
            return;
        }
        try {
            // The view is handed to the template before any of its getters are read below.
            adView.setView(view);
            final VideoManager manager = config.getVideoManager();
            if (adView.getVideoView() != null) {
                // The ad is registered before setupVideo because setupVideo reads the ad's holder
                // from the manager.
                manager.registerAd(ad, adView, false, view);
                setupVideo(config, ad);
            }

            if (adView.getTitleView() != null) {
                (adView.getTitleView()).setText(ad.getTitle());
            }

            // For an author name X, the sponsor text is "By X".
            if (adView.getSponsorView() != null) {
                (adView.getSponsorView()).setText(String.format("%s %s", "By", ad.getAuthorName()));
            }

            if (adView.getBodyView() != null) {
                (adView.getBodyView()).setText(ad.getPreviewText());
            }

            if (adView.getImageView() != null) {
                ErrorReporter.getInstance().loadImage(ad.getImageUrl(),
                                adView.getImageView(), Ad2.ImageScaling.ASPECT_FIT, false);
            }

            if (adView.getDateView() != null) {
                // If the template's formatter returns null, the date falls back to a
                // year-month-day pattern in the US locale.
                String formattedDate = adView.formatDate(ad.getDate());
                if (formattedDate == null) {
                    formattedDate =
                            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ad.getDate());
                }
                (adView.getDateView()).setText(formattedDate);
            }

            if (adView.getProgressBar() != null) {
                // The progress bar shows only for auto-play video and is hidden for every other
                // format.
                if (ad.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO) {
                    adView.getProgressBar().setVisibility(View.VISIBLE);
                } else {
                    adView.getProgressBar().setVisibility(View.GONE);
                }
            }

            // Marked loaded only after the text and image views are filled.
            adView.setLoaded(true);

            if (adView.getAdChoicesView() != null) {
                // The icon URL is the "adsdk.assets.url" system property, or the default base,
                // followed by "/adChoices.png". Without an ad-choices URL, the icon is hidden.
                if (ad.getAdChoicesUrl() != null) {
                    ErrorReporter.getInstance().loadImage(
                                    System.getProperty("adsdk.assets.url", "https://assets.adnetwork.example") + "/adChoices.png", adView.getAdChoicesView(),
                            Ad2.ImageScaling.ASPECT_FIT, false);
                    adView.getAdChoicesView().setClickable(true);

                    adView.getAdChoicesView().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The ad-choices link opens in any browsable activity, because
                                    // the component and selector are cleared.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad
                                            .getAdChoicesUrl()));
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    view.getContext().startActivity(intent);
                                }
                            }
                    );
                } else {
                    adView.getAdChoicesView().setVisibility(View.GONE);
                }
            }

            // A root click does what the thumbnail click does, and also reports the headline click
            // to the manager.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.markClicked(ad);
                    manager.tryResume(ad, true);
                    if (adView.getPlayButton() != null) {
                        adView.getPlayButton().setVisibility(View.GONE);
                    }
                    manager.onHeadlineClick(ad, adView);

                    if (adView.getVideoView() != null) {
                        adView.getVideoView().setVisibility(View.VISIBLE);
                    }
                    if (adView.getThumbnailView() != null) {
                        adView.getThumbnailView().setVisibility(View.INVISIBLE);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure part-way through leaves the view partly bound; the error is only logged.
            logger.errorWithCause("ERROR in NtvAdInjector injectView: "
                                            + e.getMessage(),
                    e);
        }
    }

    @Override
    public AdTemplate getAd() {
        return this.adView;
    }
}
