/*
 * Facade that implements the public contract by forwarding each call to the AdCoordinator
 * singleton and catching every Exception. Each caught exception is sent to ErrorReporter and
 * logged, so callers get AD_TYPE_NONE or false instead of a throw. Four methods split the catch so
 * that AppRuntimeException gets a different log message; the other three have only the generic
 * catch. Throwables that are not Exceptions still propagate.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ad.display.feed.LandingPageAd;
import ad.display.nativead.NativeAd;
import ads.request.AdEventListener;
import app.error.AppRuntimeException;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.types.AdType;

import java.util.Map;

public class AdSdkManager implements AdSdkApi {
    private static final Logger LOG = LoggerFactory.getLogger(AdSdkManager.class.getName());
    /**
     * Held as the interface type, though getInstance always creates this class.
     */
    private static AdSdkApi instance;

    public static AdSdkApi getInstance() {
        if (instance == null) {
            instance = new AdSdkManager();
        }
        return instance;
    }

    @Override
    public AdType getAdTypeForIndex(String sectionId, ViewGroup parent, int index) {
        try {
            return AdCoordinator.getInstance().getAdType(sectionId, parent, index);
        } catch (AppRuntimeException e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("While using getAdTypeForIndex " + e.getMessage());
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: getAdTypeForIndex exception" + e.getMessage());
        }
        return AdType.AD_TYPE_NONE;
    }

    @Override
    public void enableDevLogs() {
        try {
            AdCoordinator.getInstance().enableDevLogs();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: enableDevLogs exception");
        }
    }

    @Override
    public void prefetchAdForSection(String sectionId, AdEventListener callback, Map<String, String> extraParams) {
        try {
            AdCoordinator.getInstance().prefetchAd(sectionId, callback, extraParams);
        } catch (AppRuntimeException e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("While using prefetchAdForSection " + e.getMessage());
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: prefetchAdForSection exception " + e.getMessage());
        }
    }

    @Override
    public void init(Context context) {
        try {
            AdCoordinator.getInstance().init(context);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: init exception");
        }
    }

    @Override
    public boolean placeAdInView(View convertView, ViewGroup parent, String sectionId, int position, AdEventListener callback, Map<String, String> extraParams) {
        try {
            return AdCoordinator.getInstance().placeAdInView(convertView, parent, sectionId, position, callback, extraParams);
        } catch (AppRuntimeException e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("While using placeAdInView " + e.getMessage());
            return false;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: placeAdInView exception " + e.getMessage());
            return false;
        }
    }

    @Override
    public void registerLandingPage(LandingPageAd landingPageAd) {
        try {
            AdCoordinator.getInstance().registerLandingPage(landingPageAd);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: registerLandingPage exception");
        }
    }

    @Override
    public void registerNativeAd(NativeAd nativeAdTemplate) {
        try {
            AdCoordinator.getInstance().registerNativeAd(nativeAdTemplate);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: registerNativeAd exception");
        }
    }

    @Override
    public void initLandingPage(Activity activity, String sectionId, Integer itemId, int position, Class<?> landingPageActivityClass) {
        try {
            AdCoordinator.getInstance().initLandingPage(activity, sectionId, itemId, position, landingPageActivityClass);
        } catch (AppRuntimeException e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("While using initLandingPage " + e.getMessage());
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            LOG.error("Nativo SDK: initLandingPage exception");
        }
    }
}
