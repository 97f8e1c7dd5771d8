/* Stand-in (stubs/): AdSession of the IAB Open Measurement (OM) SDK for Android, 1.2-era API, in
   the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated package
   c.g.a.a.a), which is served on no public registry. It keeps the ad view, the friendly
   obstructions and the session state (created, started, finished), and logs each call; the
   obfuscated member names are those the player calls. */
package c.g.a.a.a.d;

import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {

    static final String TAG = "OmidAdSession";

    private static int sessionCount;

    final int id;
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<WeakReference<View>> obstructions = new ArrayList<>();
    private WeakReference<View> adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.id = ++sessionCount;
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        // This stub never checks that Omid was activated first, whereas the OM SDK throws
        // IllegalStateException when a session is created before activation.
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        AdSession session = new AdSession(configuration, context);
        session.log("created: " + configuration + ", " + context);
        return session;
    }

    /**
     * addFriendlyObstruction: a view over the ad that is part of the player, not an obstruction.
     */
    public void a(View view) {
        if (view == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        if (finished) {
            return;
        }
        for (WeakReference<View> ref : obstructions) {
            if (ref.get() == view) {
                return;
            }
        }
        obstructions.add(new WeakReference<>(view));
        log("friendly obstruction " + view.getClass().getSimpleName());
    }

    /**
     * registerAdView: the view the ad plays in, measured for viewability.
     */
    public void d(View view) {
        if (view == null) {
            throw new IllegalArgumentException("AdView is null");
        }
        if (finished) {
            return;
        }
        adView = new WeakReference<>(view);
        log("ad view " + view.getClass().getSimpleName());
    }

    /**
     * start: the ad session begins; events may be sent from now on.
     */
    public void e() {
        if (started || finished) {
            return;
        }
        started = true;
        // Only the flag and a log line; the OM SDK also starts the session in its OM JS service.
        log("start");
    }

    /**
     * finish: the ad session ends; later events are refused.
     */
    public void c() {
        if (finished) {
            return;
        }
        finished = true;
        // The OM SDK also ends the session in its OM JS service; here only the flag changes.
        log("finish");
    }

    /**
     * Throws unless the session has started and not finished (used by this stand-in's event
     * classes).
     */
    public void checkActive(String event) {
        if (!started) {
            throw new IllegalStateException("AdSession is not started: " + event);
        }
        if (finished) {
            throw new IllegalStateException("AdSession is finished: " + event);
        }
    }

    /**
     * Logs a call on this session with its state (used by this stand-in's event classes).
     */
    public void log(String message) {
        View view = adView != null ? adView.get() : null;
        Log.i(TAG, "session " + id + " " + message + " [started=" + started + " finished=" + finished
                + " adView=" + (view != null ? view.getClass().getSimpleName() : null)
                + " obstructions=" + obstructions.size() + "]");
    }
}
