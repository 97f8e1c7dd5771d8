/*
 * Installs itself as the process-wide uncaught-exception handler when crash reporting is enabled
 * and consent is given. It then reports each crash before handing it to the handler that was there
 * before.
 */
package app.imageloader;

import ads.request.AdConfig;
import app.sdk.SdkModule;

public class CrashReporter implements Thread.UncaughtExceptionHandler, SdkModule {

    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void install() {
        if (!AdConfig.getInstance().isCrashReportingEnabled()) {

            return;
        }
        if (AppSettings.getInstance().isConsentGiven()) {
            // The previous handler is saved before being replaced so uncaughtException can forward
            // each crash to it afterwards.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        ErrorReporter.getInstance().reportError(e);
        defaultHandler.uncaughtException(t, e);
    }
}
