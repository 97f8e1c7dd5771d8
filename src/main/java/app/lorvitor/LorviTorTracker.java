/*
 * Turns player, SDK and analytics callbacks into OmEvent messages for a LorviTorManager that it
 * creates at construction. The manager holds these events until its script is loaded, then handles
 * them on the main thread. Two flags, adStarted and reached75Percent, carry ad state across
 * callbacks. A started ad counts as complete only if the 75 percent event arrived; otherwise its
 * end is reported as a skip. Each callback returns false while disabled and otherwise returns the
 * superclass result.
 */
package app.lorvitor;

import android.content.Context;
import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;
import analytics.conviva.AnalyticsListener;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;

import config.plugins.LorviTorConfig;

import com.jalvilix.androidsdk.player.PlayerUiView;

/**
 * AnalyticsListener implementation for LorviTor.
 */
public class LorviTorTracker extends AnalyticsListener {

    private LorviTorConfig omConfig;

    /**
     * Set when OM_AD_START is sent, and cleared once a completion or skip is reported.
     */
    private boolean adStarted = false;

    /**
     * Set by EVENT_AD_75_PERCENT; together with adStarted it decides between complete and skip.
     */
    private boolean reached75Percent = false;

    private LorviTorManager manager;

    public LorviTorTracker(Context context) {
        super();
        // The config is read from the JalvilixConfig singleton once, at construction.
        omConfig = JalvilixConfig.getInstance().lorviTor;
        // Creates the manager
        this.manager = new LorviTorManager(this, context, omConfig);
        // OM_INITIALIZE is sent as a way to initialize the resources. 
        manager.sendEvent(OmEvent.OM_INITIALIZE);
        
    }

    /**
     * Sends completion at most once per ad because both flags are cleared; for example,
     * EVENT_AD_COMPLETE followed by VIDEO_ENDED sends one OM_AD_COMPLETE. Returns whether it sent.
     */
    private boolean completeAdIfNeeded() {
        if (disabled) return false;

        if (adStarted && reached75Percent) {
            manager.sendEvent(OmEvent.OM_AD_COMPLETE);
            adStarted = false;
            reached75Percent = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle info) {
        if (disabled) return false;

        switch (event) {
        case STREAMINFO_AD_STARTED:
            // If the previous ad never reached 75 percent, nothing is sent here, but the manager's
            // startAdSession aborts the old session, which reports it as skipped.
            completeAdIfNeeded();

            manager.sendEventWithData(OmEvent.OM_AD_START, info);
            adStarted = true;
            // Reset so that a 75 percent mark from the previous ad cannot count for this one.
            reached75Percent = false;
            break;

        case STREAMINFO_SLATE_STARTED:
        case STREAMINFO_CONTENT_STARTED:
        case VIDEO_ENDED:
            boolean ranToCompletion = completeAdIfNeeded();
            // Example: an ad starts, 75 percent is never reached, then content starts.
            // completeAdIfNeeded returns false while adStarted is still true, so a skip is sent.
            if (adStarted && !ranToCompletion) {
                manager.sendEventWithData(OmEvent.OM_AD_SKIP, info);
            }
            adStarted = false;
            break;
        case VIDEO_PAUSED:
            manager.sendEventWithData(OmEvent.OM_PLAYER_PAUSED, info);
            break;
        case VIDEO_RESUMED:
            manager.sendEventWithData(OmEvent.OM_PLAYER_RESUMED, info);
            break;
        case VIDEO_PLAYBACK_ERROR:
            manager.sendEventWithData(OmEvent.OM_PLAYER_ERROR, info);
            break;
        case VIDEO_BUFFERING_STARTED:
            manager.sendEventWithData(OmEvent.OM_PLAYER_BUFFER_START, info);
            break;
        case VIDEO_BUFFERING_COMPLETED:
            manager.sendEventWithData(OmEvent.OM_PLAYER_BUFFER_END, info);
            break;
        case VIDEO_MUTED:
            manager.sendEvent(OmEvent.OM_PLAYER_MUTE);
            break;
        case VIDEO_UNMUTED:
            manager.sendEvent(OmEvent.OM_PLAYER_UNMUTE);
            break;
        case VIDEO_VOLUME_CHANGED:
            manager.sendEventWithData(OmEvent.OM_PLAYER_VOLUME_CHANGED, info);
            break;
        case VIDEOVIEW_TABBED:
            // Taps count as a clickthrough only during an ad, and the manager maps "clickthrough"
            // to a CLICK interaction.
            if (adStarted) {
                Bundle reasonBundle = new Bundle();
                reasonBundle.putString("reason", "clickthrough");
                manager.sendEventWithData(OmEvent.OM_AD_USER_INTERACTION, reasonBundle);
            }
            break;    

        case VIDEOVIEW_SWIPED:
        case VIDEOVIEW_SIZE_CHANGED:
        case VIDEOVIEW_FULLSCREEN_ON_REQUESTED:
        case VIDEOVIEW_FULLSCREEN_OFF_REQUESTED:
            
            // On each of these events the manager registers the player's current surface view with
            // the session again.
            manager.sendEventWithData(OmEvent.OM_PLAYER_VIEW_UPDATED, info);
            break;

        default:
            break;
        }

        return super.onPlayerEvent(event, info);
    }

    /**
     * The LorviTor manager is responsible for processing the passed event data
     * and validating. 
     *
     *  See LorviTorManager 
     */
    @Override
    public boolean onSdkEvent(SdkEvent event, String msg, Bundle info) {
        if (disabled) return false;

        switch(event) {
            case VIDEO_LOAD_FAILURE:
                // A load failure closes the current ad session, reported as skipped, in the same
                // way as a playback error.
                manager.sendEventWithData(OmEvent.OM_PLAYER_ERROR, info);
                break;

            default:
                break;
        }

        return super.onSdkEvent(event, msg, info);
    }

    @Override
    public boolean onAnalyticsEvent(AnalyticsEventType event, Bundle info) {
        if (disabled) return false;

        switch (event) {
        case EVENT_AD_25_PERCENT:
            manager.sendEventWithData(OmEvent.OM_AD_25_PERCENT, info);
            break;

        case EVENT_AD_50_PERCENT:
            manager.sendEventWithData(OmEvent.OM_AD_50_PERCENT, info);
            break;

        case EVENT_AD_75_PERCENT:
            // The flag is set before sending so that a later completion check sees it.
            reached75Percent = true;
            manager.sendEventWithData(OmEvent.OM_AD_75_PERCENT, info);
            break;

        case EVENT_AD_COMPLETE:
            // Does nothing unless 75 percent was reached.
            completeAdIfNeeded();
            break;

        case EVENT_VAST_CLICKED:
            // The manager maps "acceptinvitation" to INVITATION_ACCEPTED. Unlike taps, this is not
            // gated on adStarted.
            Bundle reasonBundle = new Bundle();
            reasonBundle.putString("reason", "acceptinvitation");
            manager.sendEventWithData(OmEvent.OM_AD_USER_INTERACTION, reasonBundle);
            break;
        default:
            break;
        }
        return super.onAnalyticsEvent(event, info);
    }

    
    @Override
    public void release() {
        super.release();
        // The manager posts the closing of its session and the release of its resources to the
        // main thread.
        manager.stop();
    }
    
    @Override
    public void setPlayerView(PlayerUiView view) {
        super.setPlayerView(view);
        // The superclass receives the view even when disabled; only the manager is skipped.
        if (disabled) return;

        manager.setAdView(playerView);
    }
    
}
