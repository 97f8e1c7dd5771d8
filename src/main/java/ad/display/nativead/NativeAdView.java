/*
 * Fills a NativeAd holder's views from an Ad2 when inject runs, and wires taps on the filled
 * layout. inject sets the title, sponsor line, body, images, date and AdChoices icon, each only
 * when the holder returns that view. It then marks the holder ready and tells the config's
 * listener that the ad was rendered. Taps on the main image or the root view go to handleClick,
 * which sends tracking requests and then acts by ad format.
 */
package ad.display.nativead;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;

import ad.display.AdTemplate;
import ads.request.Ad2;
import ads.request.AdConfig2;
import ads.request.AdEventListener;
import ads.request.AdServerClient;
import app.imageloader.ErrorReporter;
import app.ads.sdk.imageloader.CustomTypefaceSpan;
import app.inject.ViewInjector;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.nativo.stories.StoriesActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdView implements ViewInjector {
    private static final Logger log = LoggerFactory.getLogger(NativeAdView.class.getName());

    protected NativeAd holder;

    public NativeAdView(NativeAd holder) {
        this.holder = holder;
    }

    /**
     * Sends tracking requests first, then acts by format: NATIVE reports a track event, CLICK_OUT
     * asks the listener to redirect to the out URL, and STORY opens StoriesActivity.
     */
    private void handleClick(Ad2 ad, AdEventListener listener) {
        try {
            // The tracking URLs are JSON array text, and each entry is fetched separately; on
            // devices older than KitKat none are sent. The third argument to fetchUrl runs on
            // failure and only logs a warning.
            if (ad.getTrackingUrls() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                JSONArray trackingUrls = new JSONArray(ad.getTrackingUrls());
                for (int i = 0; i < trackingUrls.length(); i++) {
                    AdServerClient.getInstance().fetchUrl(trackingUrls.getString(i), null, new Runnable() {
                        @Override
                        public void run() {
                            NativeAdView.log.warn("Failed to complete the third tracking request. Please contact support@example.com.");
                        }
                    });
                }
            }
            if (ad.getDfpUrl() != null)
                AdServerClient.getInstance().fetchUrl(ad.getDfpUrl(), null, new Runnable() {
                    @Override
                    public void run() {
                        NativeAdView.log.warn("Failed to complete the dfp tracking request. Please contact support@example.com.");
                    }
                });
            // A format not listed here gets the tracking requests but no further action.
            switch (ad.getFormat()) {
                case NATIVE:
                    listener.onTrackEvent(ad.getClickUrl(), ad.getEventType());
                    break;
                case CLICK_OUT:
                    listener.onRedirect(ad.getClickUrl(), ad.getOutUrl());
                    break;
                case STORY:
                    Context context = (ErrorReporter.getInstance()).getContext();
                    // On Lollipop and later, the app context from ErrorReporter is cast to
                    // Activity for a scene transition, so a context that is not an Activity throws
                    // here and the story screen is not opened.
                    Bundle bundle = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? ActivityOptions.makeSceneTransitionAnimation((Activity)context).toBundle() : null;
                    context.startActivity(new Intent(context, StoriesActivity.class)
                            .putExtra("ntvStoryData", ad.getStoryData())
                            .putExtra("ntvStoryKey", ad.hashCode()), bundle);
                    break;
            }
        } catch (Exception exception) {
            // Any exception in the steps above, such as malformed tracking JSON, is logged, and
            // the click does nothing more.
            log.errorWithCause(exception.getMessage(), exception);
        }
    }

    /**
     * A null view is logged and ignored, and the holder is left untouched.
     */
    @Override
    public void inject(final View view, final Ad2 ad, final AdConfig2 config) {
        if (view == null) {
            log.error("Error inflating view for NtvNativeAdInjector!");
            return;
        }
        this.holder.setView(view);
        final AdEventListener listener = config.getListener();
        if (this.holder.getTitleView() != null)
            this.holder.getTitleView().setText(ad.getTitle());
        // A CLICK_OUT title gets a trailing glyph from the bundled icon font. For the title
        // "Shoes" (length 5), the text becomes "Shoes " plus the glyph, 7 characters, and the span
        // from 6 to 7 covers only the glyph.
        if (ad.getFormat().equals(Ad2.AdFormat.CLICK_OUT) && this.holder.getTitleView() != null) {
            // Appends the click-out icon glyph from the bundled icon font to the title.
            Typeface typeface = Typeface.createFromAsset(this.holder.getTitleView().getContext().getAssets(), "fonts/click_out_icon.ttf");
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(ad.getTitle() + " " + String.valueOf('\ue900'));
            spannableStringBuilder.setSpan(new CustomTypefaceSpan("", typeface), ad.getTitle().length() + 1, ad.getTitle().length() + 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            this.holder.getTitleView().setText(spannableStringBuilder);
        }
        if (this.holder.getCtaView() != null)
            this.holder.getCtaView().setText(String.format("%s %s", "By", ad.getSponsor()));
        if (this.holder.getBodyView() != null)
            this.holder.getBodyView().setText(ad.getBody());
        // Only the main image gets its own click listener; it takes taps on the image, and the
        // root view's listener takes taps everywhere else.
        if (this.holder.getMainImageView() != null) {
            ErrorReporter.getInstance().loadImage(ad.getImageUrl(), this.holder.getMainImageView(), Ad2.ImageScaling.ASPECT_FILL, true);
            this.holder.getMainImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    NativeAdView.this.handleClick(ad, listener);
                }
            });
        }
        if (this.holder.getIconView() != null)
            ErrorReporter.getInstance().loadImage(ad.getIconUrl(), this.holder.getIconView(), Ad2.ImageScaling.ASPECT_FIT, false);
        if (this.holder.getSponsorView() != null) {
            // A null from the holder's formatDate falls back to yyyy-MM-dd in the US locale, so a
            // holder can opt out of custom formatting by returning null.
            String formattedDate = this.holder.formatDate(ad.getDate());
            if (formattedDate == null)
                formattedDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(ad.getDate());
            this.holder.getSponsorView().setText(formattedDate);
        }
        this.holder.setReady(true);
        // With an AdChoices URL, the icon is loaded from the assets base URL and a tap opens that
        // URL with ACTION_VIEW. Without a URL, the icon is hidden, and without the view nothing is
        // done.
        if (this.holder.getAdChoicesView() != null)
            if (ad.getAdChoicesUrl() != null) {
                ErrorReporter.getInstance()
                        .loadImage(System.getProperty("adsdk.assets.url", "https://cdn.example") + "/adChoices.png",
                                this.holder.getAdChoicesView(), Ad2.ImageScaling.ASPECT_FIT, false);
                this.holder.getAdChoicesView().setClickable(true);
                this.holder.getAdChoicesView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ad.getAdChoicesUrl()));
                        view.getContext().startActivity(intent);
                    }
                });
            } else {
                this.holder.getAdChoicesView().setVisibility(View.GONE);
            }
        // The listener is read again from config here, while the tap handlers use the one captured
        // at the start.
        config.getListener().onAdRendered(view, this.holder, ad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                NativeAdView.this.handleClick(ad, listener);
            }
        });
    }

    @Override
    public AdTemplate getAd() {
        return this.holder;
    }
}
