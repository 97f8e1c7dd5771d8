/*
 * Singleton that puts ads from a section into host views and tracks their viewability. placeAd
 * checks its inputs and looks up the section config. It fetches an ad for the position, binds it
 * into a container view through an injector, and hands off to placeView. placeView attaches a
 * viewability tracker to the parent and picks position-based or pixel tracking by the parent's
 * type. getAdType only classifies an already cached ad and never fetches one. init sets the
 * application context that its background task reads, and the register methods add the templates
 * that injection later looks up.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import ad.display.AdTemplate;
import ad.display.feed.LandingPageAd;
import ad.display.nativead.NativeAd;
import app.video.manager.VideoManager;
import app.ad.listener.ViewabilityTracker;
import app.imageloader.AdIdHelper;
import app.imageloader.AdIdHelper.AdIdInfo;
import app.imageloader.AppSettings;
import app.imageloader.CrashReporter;
import app.imageloader.ErrorReporter;
import app.inject.InjectorService;
import app.inject.LandingPageInjector;
import app.inject.ViewInjector;
import app.logging.Logger;
import app.logging.LoggerFactory;
import ads.request.Ad2;
import ads.request.Ad2.AdFormat;
import ads.request.AdConfig;
import ads.request.AdConfig2;
import ads.request.AdEventListener;
import ads.request.AdPrefetcher;
import ads.request.AdRepository;
import ads.request.AdServerClient;
import app.types.AdType;

import java.util.Map;

public class AdCoordinator {
    private static final Logger LOG = LoggerFactory.getLogger(AdCoordinator.class.getName());
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdCoordinator instance;
    /**
     * Application context set by init; read by the background advertising id task.
     */
    private Context context;

    private AdCoordinator() {
    }

    public static AdCoordinator getInstance() {
        if (instance == null) {
            instance = new AdCoordinator();
        }
        return instance;
    }

    /**
     * Returns false when the callback is missing, when there is neither a convertView nor a
     * template, or when the template has no view. It also returns false when the position is not
     * allowed or the ad is null or blocked. Otherwise it returns the ad's hasContent result after
     * tracking has started.
     */
    private boolean placeAd(View convertView, AdTemplate adTemplate, ViewGroup parent, String sectionId, int position, AdEventListener callback, Map<String, String> extraParams) {
        View containerView;
        if (callback == null) {
            LOG.error("ERROR - NtvSectionAdapter not set. Could not find ad at index.");
            return false;
        } else if (convertView == null && adTemplate == null) {
            LOG.error("ERROR - View is null.");
            return false;
        } else if (adTemplate != null && adTemplate.getView() == null) {
            LOG.error("ERROR - adContainerView is null.");
            return false;
        } else {
            AdConfig2 sectionConfig = AdRepository.getInstance().getSection(sectionId);
            // The callback is stored on the section config before the fetch.
            sectionConfig.setListener(callback);
            // In debug mode the section's placement check is skipped
            if (AppSettings.getInstance().isDebugMode() || sectionConfig.isAllowed(position)) {
                Ad2 ad = AdRepository.getInstance().fetchAd(sectionConfig, parent, position, true);
                // A non-null convertView wins even when a template is given; the template's view
                // is used only when convertView is null.
                if (adTemplate == null || convertView != null) {
                    containerView = convertView;
                } else {
                    containerView = adTemplate.getView();
                }
                // With no ad, debug mode returns at once, while normal mode first asks for a
                // prefetch so a later call may find one; both return false.
                if (ad == null) {
                    if (AppSettings.getInstance().isDebugMode()) {
                        return false;
                    }
                    prefetchAd(sectionId, callback, extraParams);
                    return false;
                } else if (ad.isBlocked()) {
                    return false;
                } else {
                    // An ad without content skips injection but still reaches placeView, so
                    // tracking starts on it while the method returns false.
                    if (ad.hasContent()) {
                        // Video ads need display options bound to the current container
                        if ((ad.getFormat() == AdFormat.IN_FEED_VIDEO || ad.getFormat() == AdFormat.IN_FEED_AUTO_PLAY_VIDEO) && (sectionConfig.getVideoManager() == null || sectionConfig.getVideoManager().getContainer() != parent)) {
                            // The manager is replaced only when it is missing or tied to another
                            // parent, so placements in the same list reuse one manager.
                            sectionConfig.setVideoManager(new VideoManager(parent));
                        }
                        Ad2.AdType adType = InjectorService.getInstance().toAdType(ad.getFormat());
                        ViewInjector viewInjector = null;
                        // Template calls reuse the injector registered for that template; calls
                        // without one get an injector built for this position.
                        if (adTemplate != null) {
                            viewInjector = InjectorService.getInstance().getInjector(adTemplate, adType, sectionConfig);
                        } else {
                            viewInjector = InjectorService.getInstance().createInjector(adType, sectionConfig, position);
                        }
                        // When no injector is found, the error is only logged and placement still
                        // goes on to tracking.
                        if (viewInjector != null) {
                            viewInjector.inject(containerView, ad, sectionConfig);
                        } else {
                            LOG.error("ERROR in placeAdInView, viewInjector was not found");
                            LOG.error("ERROR - Could not find layout for ad type `" + ad.getFormat() + "`. Please make sure you register an ad template layout for each ad type with the NativoSDK");
                        }
                    }
                    placeView(containerView, parent, ad, sectionConfig, position);
                    return ad.hasContent();
                }
            } else {
                LOG.debug("placeAdInView() called but section adapter method shouldPLaceAdAtIndex() returned false.");
                return false;
            }
        }
    }

    /**
     * Replaces the tracker only when none exists or it watches a different container. The new
     * tracker receives the section's extras as its config.
     */
    private void attachSection(ViewGroup parent, AdConfig2 sectionConfig) {
        if (sectionConfig.getViewabilityTracker() == null || sectionConfig.getViewabilityTracker().getContainer() != parent) {
            sectionConfig.setViewabilityTracker(new ViewabilityTracker(parent));
            sectionConfig.getViewabilityTracker().setConfig(sectionConfig.getExtras());
        }
    }

    private void placeView(View convertView, ViewGroup parent, Ad2 ad, AdConfig2 sectionConfig, int position) {
        // A null parent falls back to the container of the existing tracker. attachSection then
        // sees the same container and keeps that tracker instead of replacing it with one built
        // for null.
        if (parent == null && sectionConfig.getViewabilityTracker() != null && sectionConfig.getViewabilityTracker().getContainer() != null) {
            parent = sectionConfig.getViewabilityTracker().getContainer();
        }
        attachSection(parent, sectionConfig);
        // Scrolling containers use position-based tracking; any other parent, null included, gets
        // pixel tracking.
        if ((parent instanceof RecyclerView) || (parent instanceof AdapterView) || (parent instanceof AbsListView) || (parent instanceof ScrollView)) {
            placeInListView(convertView, ad, sectionConfig, position);
        } else {
            placeInFrame(convertView, ad, sectionConfig);
        }
    }

    /**
     * Relies on attachSection having just set a tracker on the section.
     */
    private void placeInListView(View convertView, Ad2 ad, AdConfig2 sectionConfig, int position) {
        sectionConfig.getViewabilityTracker().startTrackingInAdView(convertView, ad, position);
    }

    private void placeInFrame(View convertView, Ad2 ad, AdConfig2 sectionConfig) {
        sectionConfig.getViewabilityTracker().startTrackingOnPixel(convertView, ad);
    }

    public void enableDevLogs() {
        AppSettings.getInstance().setLoggingEnabled(true);
        LOG.debug("Developer logs enabled.");
    }

    /**
     * Reads only the cache, so a missing section, a disallowed position or an uncached ad all give
     * AD_TYPE_NONE. Unlike placeAd, there is no debug bypass here.
     */
    public synchronized AdType getAdType(String sectionId, ViewGroup parent, int position) {
        AdType adType;
        AdConfig2 sectionConfig = AdRepository.getInstance().getSection(sectionId);
        if (sectionConfig == null || !sectionConfig.isAllowed(position)) {
            adType = AdType.AD_TYPE_NONE;
        } else {
            Ad2 ad = AdRepository.getInstance().getCachedAd(sectionConfig, parent, position);
            if (ad == null) {
                return AdType.AD_TYPE_NONE;
            }
            if (ad.hasContent()) {
                // Both video formats map to AD_TYPE_VIDEO; any format not listed falls back to
                // AD_TYPE_NATIVE.
                if (ad.getFormat() == AdFormat.IN_FEED_VIDEO || ad.getFormat() == AdFormat.IN_FEED_AUTO_PLAY_VIDEO) {
                    adType = AdType.AD_TYPE_VIDEO;
                } else if (ad.getFormat() == AdFormat.STANDARD_DISPLAY) {
                    adType = AdType.AD_TYPE_STANDARD_DISPLAY;
                } else if (ad.getFormat() == AdFormat.STORY) {
                    adType = AdType.AD_TYPE_STORY;
                } else {
                    adType = AdType.AD_TYPE_NATIVE;
                }
            } else {
                // An ad that exists but has no content is reported as a no-fill rather than none.
                adType = AdType.AD_TYPE_NOFILL;
            }
        }
        return adType;
    }

    /**
     * The context passed in must be an Activity because of the cast below; any other context
     * throws ClassCastException after error reporting has already been set up.
     */
    public void init(Context appContext) {
        this.context = appContext.getApplicationContext();
        ErrorReporter.getInstance().init(appContext);
        ErrorReporter.getInstance().attach(appContext);
        ErrorReporter.getInstance().registerActivity((Activity) appContext);
        AdServerClient.getInstance().init(appContext);
        AdServerClient.getInstance();
        // The advertising id lookup blocks, so it runs off the calling thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdIdInfo idInfo = AdIdHelper.getAdIdInfo(AdCoordinator.this.context);
                // The id is used only when the lookup returned something, tracking is not limited
                // and the id is non-empty.
                if (idInfo != null && !idInfo.isLimited() && !TextUtils.isEmpty(idInfo.getId())) {
                    AppSettings.getInstance().setUserAgent(idInfo.getId());
                    ErrorReporter.getInstance().setTag("ntv_idfa", idInfo.getId());
                    ErrorReporter.getInstance().logDeviceInfo(AdConfig.getInstance().getAppId(), AdConfig.getInstance().getSiteId(), AdConfig.getInstance().getAppKey(), AdConfig.getInstance().getCountryCode());
                }
            }
        });
        // The crash listener is added only on the branch that starts a load, not on calls made
        // after the config is loaded.
        if (!AdConfig.getInstance().isLoaded()) {
            AdConfig.getInstance().load();
            AdConfig.getInstance().getListeners().add(new CrashReporter());
        }
    }

    public void initLandingPage(Activity activity, String sectionId, Integer itemId, int position, Class<?> landingPageActivityClass) {
        initLandingPageWithView(null, activity, sectionId, itemId, position, landingPageActivityClass);
    }

    /**
     * The injector is looked up by the landing page activity class. An activity takes precedence
     * over containerView, and nothing is injected when no injector was registered or both targets
     * are null.
     */
    public void initLandingPageWithView(View containerView, Activity activity, String sectionId, Integer itemId, int position, Class<?> landingPageActivityClass) {
        LandingPageInjector injector = (LandingPageInjector) InjectorService.getInstance().findCachedInjector(Ad2.AdType.LANDING_PAGE, landingPageActivityClass);
        AdConfig2 section = AdRepository.getInstance().getSection(sectionId);
        Ad2 ad = section.findAd(itemId, position);
        if (injector != null) {
            if (activity != null) {
                injector.injectView(activity, ad, section);
            } else if (containerView != null) {
                injector.inject(containerView, ad, section);
            }
        }
    }

    /**
     * Passes no template, so placeAd builds a position-specific injector.
     */
    public boolean placeAdInView(View convertView, ViewGroup parent, String sectionId, int position, AdEventListener callback, Map<String, String> extraParams) {
        return placeAd(convertView, null, parent, sectionId, position, callback, extraParams);
    }

    public void prefetchAd(String sectionId, AdEventListener callback, Map<String, String> extraParams) {
        AdPrefetcher.getInstance().prefetchSection(sectionId, callback, extraParams, true);
    }

    public synchronized void registerLandingPage(LandingPageAd landingPageAd) {
        InjectorService.getInstance().addLandingPageInjector(landingPageAd);
    }

    public synchronized void registerNativeAd(NativeAd nativeAdTemplate) {
        InjectorService.getInstance().addNativeInjector(nativeAdTemplate);
    }
}
