/* Stand-in (stubs/): the Open Measurement SDK's AdSession, of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.b_2. There is no OM JS service or verification vendor here: the session logs, in order, the events it is told. */
package c.g.a.a.b.d;

import android.util.Log;
import android.view.View;

public final class b_2 {

    private static final String TAG = "OMID";

    final c_2 configuration;
    final d_2 context;
    private View adView;
    private boolean started;
    boolean impressionOccurred;

    private b_2(c_2 configuration, d_2 context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * createAdSession.
     */
    public static b_2 b(c_2 configuration, d_2 context) {
        if (!c.g.a.a.b.a_2.c()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("AdSessionConfiguration and AdSessionContext are required");
        }
        b_2 session = new b_2(configuration, context);
        session.tell("create partner=" + context.partner.name + "/" + context.partner.version
                + " verifications=" + context.verificationScriptResources);
        return session;
    }

    /**
     * addFriendlyObstruction: a view over the ad that does not count against its viewability.
     */
    public void a(View view) {
        if (view == null) {
            throw new IllegalArgumentException("Friendly obstruction is null");
        }
        if (view != adView) {
            // Only logged and not kept; the OM SDK records the view so it is left out of
            // viewability measurement.
            tell("addFriendlyObstruction " + view.getClass().getSimpleName());
        }
    }

    /**
     * registerAdView: the view the ad shows in.
     */
    public void c(View view) {
        if (view == null) {
            throw new IllegalArgumentException("AdView is null");
        }
        adView = view;
        tell("registerAdView " + view.getClass().getSimpleName());
    }

    /**
     * start: later calls do nothing.
     */
    public void d() {
        if (started) {
            return;
        }
        started = true;
        // The OM SDK also starts the session in its OM JS service; here only the flag and a log.
        tell("start");
    }

    /**
     * True when the configuration gives the video events to the native side.
     */
    public boolean hasNativeVideoEvents() {
        return configuration.videoEventsOwner == f_2.NATIVE;
    }

    boolean isStarted() {
        return started;
    }

    /**
     * Logs one event of this session. Also the way the session's AdEvents and VideoEvents report.
     */
    public void tell(String event) {
        Log.i(TAG, "session " + Integer.toHexString(hashCode()) + ": " + event);
    }
}
