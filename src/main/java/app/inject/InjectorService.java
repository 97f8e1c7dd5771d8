/*
 * Keeps one process-wide registry of view injectors per ad type and builds a fresh injector for
 * each ad shown. getInstance creates the single instance and its registry map. createInjector then
 * asks the config's listener for a template class, instantiates it reflectively, records classes
 * it has not seen before in the registry and wraps the template in the view type for its ad type.
 * getInjector wraps a template the caller already holds, and toAdType maps a request format onto
 * an ad type.
 */
package app.inject;

import android.annotation.SuppressLint;

import ad.display.AdTemplate;
import ad.display.web.StandardDisplayAd;
import ad.display.web.StandardDisplayAdView;
import ad.display.feed.LandingPageAd;
import ad.display.nativead.NativeAd;
import ad.display.nativead.NativeAdView;
import app.video.manager.AdEventCallback;
import app.video.manager.VideoAdView;
import app.logging.Logger;
import app.logging.LoggerFactory;
import ads.request.Ad2;
import ads.request.AdConfig2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InjectorService {
    private static final Logger log = LoggerFactory.getLogger(InjectorService.class.getName());
    private static InjectorService instance;
    /**
     * Injector lists per ad type; createInjector appends one for each newly seen template class
     * and nothing in this class removes entries.
     */
    private Map<Ad2.AdType, List<ViewInjector>> injectors;

    @SuppressLint("UseSparseArrays")
    public static synchronized InjectorService getInstance() {
        // Synchronized so concurrent first calls share one instance; the registry map exists only
        // after this runs.
        if (instance == null) {
            instance = new InjectorService();
            instance.injectors = new HashMap<>();
        }
        return instance;
    }

    private InjectorService() {
    }

    /**
     * NATIVE, STORY and any unlisted type get the native view. A template of the wrong class
     * throws ClassCastException, which callers catch and turn into null.
     */
    private ViewInjector buildInjector(Ad2.AdType type, AdTemplate ad) {
        switch (type) {
            case NATIVE, STORY:
                return new NativeAdView((NativeAd) ad);
            case LANDING_PAGE:
                return new LandingPageInjector((LandingPageAd) ad);
            case VIDEO:
                return new VideoAdView((AdEventCallback) ad);
            case STANDARD_DISPLAY:
                return new StandardDisplayAdView((StandardDisplayAd) ad);
            default:
                return new NativeAdView((NativeAd) ad);
        }
    }

    /**
     * For example IN_FEED_AUTO_PLAY_VIDEO gives VIDEO, while null and unlisted formats give
     * NATIVE.
     */
    public Ad2.AdType toAdType(Ad2.AdFormat format) {
        if (format == null) return Ad2.AdType.NATIVE;
        switch (format) {
            case IN_FEED_VIDEO:
            case IN_FEED_AUTO_PLAY_VIDEO:
                return Ad2.AdType.VIDEO;
            case STANDARD_DISPLAY:
                return Ad2.AdType.STANDARD_DISPLAY;
            default:
                return Ad2.AdType.NATIVE;
        }
    }

    /**
     * Matches the exact class, not subclasses, and returns null when the type has no list, nothing
     * matches or the lookup throws.
     */
    public ViewInjector findCachedInjector(Ad2.AdType type, Class<?> adClass) {
        try {
            List<ViewInjector> cached = instance.injectors.get(type);
            if (cached == null || adClass == null) return null;
            for (ViewInjector injector : cached) {
                // Entries built around a null template are skipped.
                if (injector.getAd() == null) continue;
                if (adClass.equals(injector.getAd().getClass())) {
                    log.debug("found ntvInjector in cache: " + injector.getAd().getClass());
                    return injector;
                }
            }
        } catch (Exception e) {
            log.error("ERROR in getInjectorForClassName: " + e.getMessage());
        }
        return null;
    }

    public synchronized ViewInjector getInjector(AdTemplate ad, Ad2.AdType type, AdConfig2 config) {
        try {
            // Requires a config with a listener, though only the template and type shape the
            // result.
            if (config == null || config.getListener() == null) return null;
            return buildInjector(type, ad);
        } catch (Exception e) {
            log.error("ERROR getInjectorForTemplateType: " + e.getMessage());
            return null;
        }
    }

    /**
     * The position lets the listener choose a different template class for each slot.
     */
    public synchronized ViewInjector createInjector(Ad2.AdType type, AdConfig2 config, int position) {
        List<ViewInjector> injectors = instance.injectors.get(type);
        try {
            if (config == null || config.getListener() == null) return null;
            Class<?> adClass = config.getListener().getViewClass(position, type);
            if (adClass != null) {
                // A class already registered under this type is not added again.
                ViewInjector existing = findCachedInjector(type, adClass);
                Constructor<?> ctor = adClass.getDeclaredConstructor();
                // Lets non-public no-argument constructors be used; a class without one throws,
                // and the method returns null.
                ctor.setAccessible(true);
                Object template = ctor.newInstance();
                if (existing == null) {
                    switch (type) {
                        // STORY templates are filed under the NATIVE key.
                        case NATIVE, STORY -> addNativeInjector((NativeAd) template);
                        case LANDING_PAGE -> addLandingPageInjector((LandingPageAd) template);
                        case VIDEO -> addVideoInjector((AdEventCallback) template);
                        case STANDARD_DISPLAY -> addStandardDisplayInjector((StandardDisplayAd) template);
                        // Unlisted types return here without being registered.
                        default -> {
                            return new NativeAdView((NativeAd) template);
                        }
                    }
                }
                // Always a new injector, even when a cached one was found; the registry only
                // records which classes have been seen.
                return buildInjector(type, (AdTemplate) template);
            }
            // Reached only when the listener named no class.
            if (adClass == null) {
                if (injectors == null || injectors.isEmpty()) {
                    log.debug("ERROR in getInjectorForTemplateType, injector not found for template type: " + type);
                    return null;
                }
                // No template class configured: fall back to the first cached injector's ad class
                Class<?> fallbackCls = injectors.get(0).getAd().getClass();
                // A new instance, so the caller never shares the cached template object.
                Constructor<?> ctor = fallbackCls.getDeclaredConstructor();
                ctor.setAccessible(true);
                return buildInjector(type, (AdTemplate) ctor.newInstance());
            }
            return null;
        } catch (Exception e) {
            log.error("ERROR getInjectorForTemplateType: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each add method creates its type's list on first use and appends without checking for
     * duplicates; it does nothing if getInstance has not yet made the map.
     */
    public synchronized void addLandingPageInjector(LandingPageAd ad) {
        if (instance.injectors == null) {
            log.error("ERROR: NtvInjectorService injectors is null");
            return;
        }
        if (instance.injectors.get(Ad2.AdType.LANDING_PAGE) == null) {
            instance.injectors.put(Ad2.AdType.LANDING_PAGE, new ArrayList<>());
        }
        instance.injectors.get(Ad2.AdType.LANDING_PAGE).add(new LandingPageInjector(ad));
    }

    public synchronized void addNativeInjector(NativeAd ad) {
        if (instance.injectors == null) {
            log.error("ERROR: NtvInjectorService injectors is null");
            return;
        }
        if (instance.injectors.get(Ad2.AdType.NATIVE) == null) {
            instance.injectors.put(Ad2.AdType.NATIVE, new ArrayList<>());
        }
        instance.injectors.get(Ad2.AdType.NATIVE).add(new NativeAdView(ad));
    }

    public synchronized void addStandardDisplayInjector(StandardDisplayAd ad) {
        if (instance.injectors == null) {
            log.error("ERROR: NtvInjectorService injectors is null");
            return;
        }
        if (instance.injectors.get(Ad2.AdType.STANDARD_DISPLAY) == null) {
            instance.injectors.put(Ad2.AdType.STANDARD_DISPLAY, new ArrayList<>());
        }
        instance.injectors.get(Ad2.AdType.STANDARD_DISPLAY).add(new StandardDisplayAdView(ad));
    }

    public synchronized void addVideoInjector(AdEventCallback ad) {
        if (instance.injectors == null) {
            log.error("ERROR: Ntvinstance.injectorservice injectors is null");
            return;
        }
        if (instance.injectors.get(Ad2.AdType.VIDEO) == null) {
            instance.injectors.put(Ad2.AdType.VIDEO, new ArrayList<>());
        }
        instance.injectors.get(Ad2.AdType.VIDEO).add(new VideoAdView(ad));
    }

}
