package app.analytics;

import android.content.Context;
import android.os.Bundle;

import analytics.conviva.AkamaiQosTracker;
import analytics.conviva.AnalyticsListener;
import analytics.conviva.BasicTracker;
import analytics.conviva.ComScoreManager;
import analytics.conviva.ConvivaManager;
import analytics.conviva.GoogleAnalyticsManager;
import analytics.conviva.MoatManager;
import analytics.conviva.PingTracker;
import cva.tracker.CvaManager;
import app.analytics.adobe.AdobeExperienceTracker;
import app.analytics.adobe.AdobeHeartbeatTracker;
import app.analytics.adobe.HeartbeatTracker;
import ads.macro.MacroManager;
import app.analytics.nielsen.sdk.NielsenDcrTracker;
import app.analytics.nielsen.sdk.NielsenTvrTracker;
import app.lorvitor.LorviTorTracker;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.PlayerEventListener;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkEventListener;
import jalvilix.core.SdkException;

import com.jalvilix.androidsdk.player.PlayerUiView;
import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.util.Logger;

import java.util.ArrayList;

/**
 * Analytics Manager grabs properties from the player side
 * and provides them to other trackers throughout the SDK.
 */
public class AnalyticsManager implements PlayerEventListener, DeviceDetector.AnalyticsEventListener, SdkEventListener {

    /**
     * This tag is passed to every log line and to nothing else.
     */
    private static final String TAG = "a";

    // ----------------------------------------------------
    // Member Variables
    // ----------------------------------------------------

    private ArrayList<AnalyticsListener> trackers = new ArrayList<>();

    // ----------------------------------------------------
    // Init
    // ----------------------------------------------------

    public AnalyticsManager(Context context) {

        // first, check for valid context
        if (context == null) {
            String err = "Context is null or invalid! Unable to create Analytics Manager!";
            Logger.error(TAG, err);
            throw new SdkException(err);
        }

        // second, check for valid config
        if (JalvilixConfig.getInstance() == null) {
            String err = "JalvilixConfig is not initialized! Unable to create Analytics Manager!";
            Logger.error(TAG, err);
            throw new SdkException(err);
        }

        // Validation runs before any tracker is built, so a bad context or a missing config throws
        // before any tracker is created.
        JalvilixConfig cfg = JalvilixConfig.getInstance();

        // 1. always add the macro manager
        this.trackers = new ArrayList<>();
        // The list order is the order in which every event is handed out. This tracker always sees
        // each event before the plugin trackers do.
        this.trackers.add(new MacroManager());

        // 2. always add the basic tracker
        this.trackers.add(new BasicTracker());

        // 3. add the pal manager when the pal plugin is enabled
        if (JalvilixConfig.getInstance().plugins.isEnabled(JalvilixConfig.PluginName.pal)) {
            // Uses the config singleton directly, unlike the other checks, which use cfg. Both
            // refer to the instance already checked as non-null above.
            this.trackers.add(new PalManager(context));
        }

        // 4. add a tracker for each enabled plugin
        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.akamaiqos))
            this.trackers.add(new AkamaiQosTracker(context));

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.comscore))
            this.trackers.add(new ComScoreManager(context));

        // This plugin flag only produces a warning; no tracker is added for it.
        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.comscorevce))
            Logger.warn(TAG, "Warning! ComScoreVCE is not implemented yet!");

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.conviva)) {

            // If the Conviva constructor throws, that tracker is left out and construction carries
            // on with the remaining plugins. Nothing reports the loss, so a later
            // getTracker("ConvivaManager") returns null.
            try {
                this.trackers.add(new ConvivaManager(context));
            } catch (Exception e) {
                // the conviva tracker could not be created; go on without it
            }
        }

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.googleanalytics))
            this.trackers.add(new GoogleAnalyticsManager(context));

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.cloudvideoanalytics)) {
            trackers.add(new CvaManager(context));
        }

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.adobeExperience)) {
            this.trackers.add(new AdobeExperienceTracker());
        }

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.heartbeat)) {
            // the heartbeat config flag picks one of the two heartbeat trackers
            if (cfg.heartbeat.useAdobeHeartbeatTracker) {
                this.trackers.add(new AdobeHeartbeatTracker());
            } else {
                this.trackers.add(new HeartbeatTracker());
            }
        }

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.moat))
            this.trackers.add(new MoatManager());

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.nielsendcr))
            this.trackers.add(new NielsenDcrTracker(context));

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.nielsentvr))
            this.trackers.add(new NielsenTvrTracker(context));

        if (cfg.plugins.isEnabled(JalvilixConfig.PluginName.lorvitor)) {
            this.trackers.add(new LorviTorTracker(context));
        }

        // add ping tracker last
        this.trackers.add(new PingTracker());
    }

    // ----------------------------------------------------
    // Support Methods
    // ----------------------------------------------------

    /**
     * Listening for api events. Distributes events to all trackers, and have them handle.
     *
     * @param event - the sdk event
     * @param message - the message related to the event
     * @param data - any data coming alongside the event
     * @return false
     */
    @Override
    public boolean onEvent(SdkEvent event, String message, Bundle data) {
        // Trackers are called in list order. An exception thrown by one tracker stops delivery to
        // the trackers after it and reaches the caller.
        for (AnalyticsListener t : trackers) {
            t.onSdkEvent(event, message, data);
        }

        // Always returns false, whatever the trackers do with the event.
        return false;
    }

    // ----------------------------------------------------
    // Abstract Methods - Player Listener
    // ----------------------------------------------------

    /**
     * Passes player events to all trackers
     *
     * @param event - player event
     * @param data - the data associated with the event
     * @return false
     */
    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle data) {

        // cycle through and send event to all trackers
        for (AnalyticsListener t : this.trackers) {
            // The same bundle instance goes to every tracker in turn. A change one tracker makes
            // to it is seen by the trackers that come after it.
            t.onStreamEvent(event, data);
        }

        return false;
    }

    /**
     * Flush
     * Release the trackers
     */
    public void flush() {
        // Releases each tracker but keeps them in the list. Events that arrive after flush still
        // go to the released trackers.
        for (AnalyticsListener t : this.trackers) {
            t.release();
        }
    }

    /**
     * Gets the tracker for the given name
     *
     * @param name - name of the tracker class (AKA the simple name)
     * @return the matching tracker, or null
     */
    public AnalyticsListener getTracker(String name) {
        if (this.trackers != null) {
            for (AnalyticsListener t : this.trackers) {
                // Matches on the exact simple class name and returns the first hit. A null name
                // matches nothing, because equals(null) is false.
                String simpleName = t.getClass().getSimpleName();
                if (simpleName.equals(name)) { return t; }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Tracking Plugins - enum events
    // ------------------------------------------------------------------------

    /**
     * Passes enum events to all trackers
     *
     * @param eventType - the type of event
     * @param payload - the data related to the event
     * @return false
     */
    @Override
    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventType, Bundle payload) {
        for (AnalyticsListener t : this.trackers) {
            // Enum events are delivered to trackers as ad events, in list order.
            t.onAdEvent(eventType, payload);
        }
        return false;
    }

    // ----------------------------------------------------------
    // Player and custom events
    // ----------------------------------------------------------

    /**
     * Passes the created player to all trackers
     *
     * @param player - the player
     */
    public void attachPlayer(PlayerUiView player) {
        for (AnalyticsListener t : this.trackers) {
            // Every tracker receives the same view. Calling this again delivers it to all trackers
            // again.
            t.onPlayerCreated(player);
        }
    }
}
