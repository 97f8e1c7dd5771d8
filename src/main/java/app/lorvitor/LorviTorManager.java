package app.lorvitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.videoplayer.sdk.R;
import jalvilix.core.JalvilixConfig;
import config.plugins.LorviTorConfig;

import c.g.a.a.a.Omid;
import c.g.a.a.a.d.AdEvents;
import c.g.a.a.a.d.AdSession;
import c.g.a.a.a.d.AdSessionConfiguration;
import c.g.a.a.a.d.AdSessionContext;
import c.g.a.a.a.d.Owner;
import c.g.a.a.a.d.Partner;
import c.g.a.a.a.d.VerificationScriptResource;
import c.g.a.a.a.d.j.InteractionType;
import c.g.a.a.a.d.j.Position;
import c.g.a.a.a.d.j.VastProperties;
import c.g.a.a.a.d.j.VideoEvents;

import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.PlayerUiView;
import com.jalvilix.androidsdk.util.Callback;
import com.jalvilix.androidsdk.util.HttpFetcher;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VerificationEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manager that enables client integrations for sending LorviTor events.
 *
*/
public class LorviTorManager {
    /**
     * Tag for logging
     */
    private static String logTag = "LorviTorTracker";
    
    /**
     * The OMIDJSService script contents
     */
    private String serviceScript = null;
    
    /**
     * LorviTor SDK Session to be started or stopped when streaming for each ad-pod ends or starts
     */
    private AdSession adSession = null;
    
    /**
     * Connection between reporting AdSessions across different OM SDK integrations.
     */
    protected Partner partner = null;
    
    /**
     * Events fired from the video ad session
     */
    private AdEvents adEvents = null;
    
    /**
     * List of verification resources for the currently playing ad session
     */    
    private List <VerificationScriptResource> verificationResources = null;
    
    /**
     * Ad session configuration
     */
    private AdSessionConfiguration adSessionConfiguration = null;
    
    /**
     * Ad session context
     */    
    private AdSessionContext adSessionContext = null;
    
 
    /**
     * View that contains the playerView
     */
    private PlayerUiView adView = null;
    
    /**
     * Video events for the currently playing ad session
     */
    private VideoEvents videoEvents = null;
    
    /**
     * Boolean that indicates an error state. This can occur because the configuration was not correct or because 
     * the JS Service (OMIDJSService) could not be loaded. Once this happens, the Manager will 
     * not accept events.
     */
    protected boolean inErrorState = false;
    
    /**
     * Boolean that indicates whether the JS service is loading
     */
    protected boolean loadingService = false;
    
    /**
     * Cached JSService Url
     */
    private static String cachedServiceUrl;
    
    /**
     * Cached JSService content
     */
    private static String cachedServiceScript;

    /**
     * A volume value that will be sent to the AdSession
     */
    private float volume = 0.9f;
    
    /**
     * Saves a volume to be set when the player is unmuted
     */
    private float savedVolume = 0.9f;
    
    /**
     * Indicates whether we are video is/was a buffering state 
     */
    private boolean buffering = false;
    
    /**
     * Indicates whether a pause was reported, so that the following resume is reported too.
     */
    private boolean pausedByUser = false;
    
    /**
     * 
     * Data from when the ad that is currently playing started
     */
    private Bundle adParams;

    /**
     * Context used to activate the OM SDK and passed along with the events.
     */
    private Context context;
    

    /**
     * List of pending OM SDK event tasks that will be executed once the OM script
     * is downloaded and injected.
     */
    private ArrayList <Runnable> pendingTasks;

    /**
     * Main thread handler that runs the event tasks.
     */
    private Handler handler;

    /**
     * Ids of the player's own views that are registered as friendly views.
     */
    private static int friendlyViewIds[] = new int[] {
            R.id.jalvilixControlBar,
            R.id.jalvilixCC,
            R.id.adVpaidView,
            R.id.dfpAdContainer,
            R.id.iconOverlayLayout,
            R.id.icon_view,
            R.id.spinningWheel,
            
    };

    private LorviTorConfig config;

    /**
     * The first argument is not stored. The handler is bound to the main looper, so every event is
     * handled on the main thread. If validateConfig enters the error state, loadJsService returns
     * at once and every later event is dropped.
     */
    public LorviTorManager(LorviTorTracker tracker, Context context, LorviTorConfig omConfig) {
        this.context = context;
        this.config = omConfig;
        handler = new Handler(Looper.getMainLooper());
        pendingTasks = new ArrayList<Runnable>();
        validateConfig();
        loadJsService(omConfig.omidJsServiceUrl);
        
    }

////////////////////////////////////////
//             CREATE
////////////////////////////////////////

    private boolean createAdSession() {
        // Needs adSessionConfiguration and adSessionContext built first. An
        // IllegalArgumentException is turned into false.
        try {
            // Creates the adSession from the configuration and the context
            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
            return true;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }   
    }
    
    /**
     * Only called after registerAdView succeeded, so adSession and adView are non-null here. Ids
     * not found inside adView are skipped.
     */
    private boolean registerFriendlyViews() {
        try {
            // Registers Friendly Views. 
            for (int viewId : friendlyViewIds) {
                View view = adView.findViewById(viewId);
                if (view != null) adSession.a(view);
           }
    
            // Add internal friendly views. 
            ArrayList<View> friendlyViews = JalvilixConfig.getInstance().trackerState.friendlyViews;
            if (friendlyViews != null && !friendlyViews.isEmpty()) {
                Logger.info(logTag, "Found Friendly Views. Registering them with LorviTor...");
                
                // Iterates a shallow copy, so changes to the shared list during registration
                // cannot throw ConcurrentModificationException.
                for (View friend : (ArrayList < View >) friendlyViews.clone()) {
                    adSession.a(friend);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Register the ad view. 
     */
    private boolean registerAdView() {
        // Also called on each player view update; without a session it returns false and does
        // nothing. Any exception, for example from a missing videoApi, becomes false.
        if (adSession == null || adView == null) return false;
        
        try {
            JalvilixSurfaceView adSurface = adView.videoApi.getSurfaceView();
            if (adSurface != null) adSession.d(adSurface);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
	private boolean createAdSessionConfiguration(Owner owner) {
		try {
			adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner, owner, false);
		}
		catch (IllegalArgumentException e) {
		    e.printStackTrace();
		    return false;
		}
		
		return true;
    }

	private boolean createAdSessionContext(String customReferenceData) {
        try {
            // Uses the partner from activateOmSdk, the loaded serviceScript and the resources that
            // parseVerificationResources filled just before.
            adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, serviceScript, verificationResources, customReferenceData);
        }
        catch (IllegalArgumentException e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
    }
    
    private boolean createAdAndVideoEvents() {
    	// VideoEvents and adEvents are created with inserted adSession.
        try {
            adEvents = AdEvents.createAdEvents(adSession);
            videoEvents = VideoEvents.createVideoEvents(adSession);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

////////////////////////////////////////
//             Track  
////////////////////////////////////////

    /**
     * Notify integration that Video hit the first quartile.
     */
    private void trackAdFirstQuartile() {
        // Like every track method, this returns early without a session. IllegalStateException is
        // logged rather than thrown, so one rejected event does not stop later ones.
        if (adSession == null) return;

        Logger.debug(logTag, "trackAdFirstQuartile");
        try {
            videoEvents.h();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notify integration that Video hit midpoint.
     */
    private void trackAdMidpoint() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackAdMidPoint");
        try {
            videoEvents.j();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackAdStart() {
        // Runs right after startAdSession. If that failed, adSession is null and nothing is
        // reported.
        if (adSession == null) return;

        Logger.debug(logTag, "trackAdStart");

        try {
            // Position and duration come from adParams, which startAdSession set for this ad. A
            // missing duration gives 0.
            VastProperties vp = VastProperties.createVastPropertiesForNonSkippableVideo(true, getAdPosition());
            videoEvents.loaded(vp);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        adEvents.b();
        try {
            videoEvents.start(getAdDuration(), getVolume());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
    }

    private void trackAdThirdQuartile() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackAdThirdQuartile");
        try {
            videoEvents.o();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackUserPause() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackUserPause");
        try {
            videoEvents.k();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackUserResume() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackUserResume");
        try {
            videoEvents.l();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackVideoBufferEnd() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackVideoBufferEnd");
        try {
            videoEvents.b();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackVideoBufferStart() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackVideoBufferStart");
        try {
            videoEvents.c();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void trackVolumeChanged() {
        if (adSession == null) return;

        Logger.debug(logTag, "trackVolumeChanged");
        try {
            videoEvents.volumeChange(volume);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    
    
    /**
     * Reports the ad as completed or skipped and finishes the ad session.
     */
                    
    private void closeAdSession(boolean finished) {
        // Can be called with no active session; it then only clears the fields. The finished flag
        // selects which of the two end calls is made.
        Logger.debug(logTag, "closeAdSession. Ad completed: " + finished);
        
        if (adSession != null) {
            try {
                if (finished) {
                    videoEvents.d();
                } else {
                    videoEvents.m();
                }
            }
            catch (Exception e) {
                // Exceptions are caught broadly so the session close call below still runs.
                e.printStackTrace();
            }
            adSession.c();
        }
        // Release the ad session and related resources. 
        adSession = null;
        
        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }
        if (adSessionConfiguration != null) adSessionConfiguration = null;
        if (adEvents != null) adEvents = null;
        if (videoEvents != null) videoEvents = null;
    }
    
    /**
     * Cancels the current ad session if active. 
     */
    private void abortAdSession() {
        closeAdSession(false);
    }
    
    /**
     * Parses the ad metadata in order to extract the verification vendor resources
     */
    private boolean parseVerificationResources(Bundle metadata) {
        
        // A fresh list for each ad. A missing "verifications" key defaults to "[]", giving an
        // empty list and a result of true. Malformed JSON returns false, which aborts the ad
        // session.
        verificationResources = new ArrayList < VerificationScriptResource > ();
        String verifications = metadata.getString("verifications", "[]");
        JSONArray vendors = null;

        try {
            vendors = new JSONArray(verifications);
        }
        catch (JSONException e) {
            Logger.error(logTag, "Could not parse verification resources. "
                    + "Verify Verification metadata: " + verifications);
            e.printStackTrace();
            return false;
        }
        
        
        for (int i = 0; i < vendors.length(); i++) {
            VerificationScriptResource resource = null;

            try {
                VerificationEntry entry = new VerificationEntry(vendors.getJSONObject(i));

                URL url = entry.getUrl("omid");
                String vendorKey = entry.getVendor();
                String params = entry.getParameters();
                // An empty parameter string is treated like no parameters.
                if (params != null && params.length() > 0)
                    resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, url, params);
                else
                    resource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendorKey, url);
                if (resource == null) continue;
            }
            catch (Exception e) {
                Logger.error(logTag, "Could not create VerificationScriptResources. "
                        + "Verify Verification metadata: " + verifications);
                // A bad vendor entry is skipped, so the remaining vendors are still added.
                continue;
            }
            verificationResources.add(resource);
        }
        
        return true;
    }

    private void startAdSession(Bundle metadata) {
        Logger.debug(logTag, "startAdSession");
        
        // The earlier session is reported as not finished before the new one is built.
        if (adSession != null) {
            // Aborts previous ad session if there is one.
            abortAdSession();
        }
        
        // Each step depends on the previous ones: the context needs the resources, the session
        // needs the configuration and context, and the events and view registration need the
        // session. The first failure stops the chain.
        String errorMessage = null;
        if (!parseVerificationResources(metadata)) {
            errorMessage = "Failed to prepare verification resources";
        }
        else if (!createAdSessionConfiguration(Owner.NATIVE)) {
            errorMessage = "Failed to prepare AdSessionConfiguration";
        }
        else if (!createAdSessionContext("")) {
            errorMessage = "Failed to prepare AdEvents and VideoEvents resources";
        }
        else if (!createAdSession()) {
            errorMessage = "Failed to prepare AdSession";
        }
        else if (!createAdAndVideoEvents()) {
            errorMessage = "Failed to prepare AdEvents and VideoEvents resources";
        }
        else if (!registerAdView()) {
            errorMessage = "Failed to prepare viewability";
        }
        else if (!registerFriendlyViews()) {
            errorMessage =  "Failed to prepare ad view friendly obstructions." + 
                    " Verify that your friendly views are a family of the View class";
        }
        
        if (errorMessage!=null) {
            Logger.error(logTag, errorMessage + ". Ad session not started");

            // We clean up resources
            abortAdSession();
            return;
        }

 
        // Stored only on success and before the session starts, so trackAdStart reads this ad's
        // metadata.
        adParams = metadata;
        adSession.e();
    }

    
    /**
     * Handles the given event with its data
     * 
     * @param eventType
     *            enum of the event
     * @param msg
     *            data relevant to event
     */
    private void handleEvent(OmEvent eventType, Bundle msg, Context context) {
        // Runs on the main thread through the handler, in the order the events were dispatched.
        switch (eventType) {
        case OM_INITIALIZE:

            activateOmSdk();
            break;

        case OM_PLAYER_MUTE:
            // Mute reports 0 and keeps the current volume for unmute. Example: at 0.6, mute
            // reports 0 and unmute reports 0.6.
            savedVolume = volume;
            volume = 0;
            trackVolumeChanged();
            break;
        case OM_PLAYER_UNMUTE:
            volume = savedVolume;
            trackVolumeChanged();
            break;
        case OM_PLAYER_PAUSED:
            pausedByUser= true;
            trackUserPause();
            break;

        case OM_PLAYER_RESUMED:
            // A resume also ends an open buffering state. Resume is reported only after a reported
            // pause, since playback can also resume after buffering alone.
            if (buffering) {
                trackVideoBufferEnd();
            }
            if (pausedByUser) {
                trackUserResume();
            }
            buffering = false;
            pausedByUser = false;
            break;   
        case OM_PLAYER_BUFFER_START:
            buffering = true;
            trackVideoBufferStart();
            break;
        case OM_PLAYER_VOLUME_CHANGED:
            if (msg != null) {
                // Updates both values, so a later unmute returns to this level. A missing key
                // keeps the current volume; a null bundle just reports the current volume again.
                savedVolume = volume = msg.getFloat("volume", volume);
            }
            trackVolumeChanged();
            break;
   
        case OM_PLAYER_BUFFER_END:
            // Reported only after a buffer start, so a stray end, or one already closed by a
            // resume, is dropped.
            if (buffering) {
                buffering = false;
                trackVideoBufferEnd();
                
            }
            break;
        case OM_PLAYER_ERROR:
            closeAdSession(false);
            break;
        case OM_PLAYER_VIEW_UPDATED:
            registerAdView();
            break;
        case OM_AD_START:
            // startAdSession must run first to create the session that trackAdStart needs.
            startAdSession(msg);
            trackAdStart();
            break;
            
        case OM_AD_25_PERCENT:
            trackAdFirstQuartile();
            break;
            
        case OM_AD_50_PERCENT:
            trackAdMidpoint();
            break;
            
        case OM_AD_75_PERCENT:
            trackAdThirdQuartile();
            break;
            
        case OM_AD_COMPLETE:
            closeAdSession(true);
            break;
        case OM_AD_SKIP:
            closeAdSession(false);
            break;
            
        case OM_AD_USER_INTERACTION:
            trackAdUserInteraction(msg);
            break;
        }
    }

    private void trackAdUserInteraction(Bundle msg) {
        if (adSession == null) return;
        
        Logger.debug(logTag, "trackAdUserInteraction");
        try {
            String reason = msg.getString("reason");
            // Only the two strings the tracker sends are recognized; any other reason is ignored.
            if (reason != null) {
                if (reason.equals("acceptinvitation")) {
                    videoEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);    
                }
                else if (reason.equals("clickthrough")) {
                    videoEvents.adUserInteraction(InteractionType.CLICK);  
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Returns the duration of the current ad
     */
    private float getAdDuration() {
        return adParams!=null ? (float) adParams.getDouble("duration", 0L) : 0;
    }
    
    
    /**
     * Returns the ad position ('preroll','midroll','postroll')
     * based on the current ad metadata
     */
    private Position getAdPosition() {
        // Falls back to PREROLL when there is no metadata, no type, or an unknown type. The match
        // ignores case, so "MidRoll" gives MIDROLL.
        Position position = Position.PREROLL;
        
        if (adParams != null) {    
            String type = adParams.getString("type");
            
            if (type != null) {
                if (type.equalsIgnoreCase("midroll")) {
                    position = Position.MIDROLL;
                }
                else if (type.equalsIgnoreCase("postroll")) {
                    position = Position.POSTROLL;
                }
            }
        }
        
        return position;
    }
    
    private float getVolume()
    {
        return volume;
    }

    /**
     * Activates the OM SDK and creates the partner from the configuration
     */
    private void activateOmSdk() {

        try {

            // 1. Can we enable the SDK?
            String omidApiVersion;
            // An explicit config value wins; otherwise the value from Omid.b() is used.
            if (config.omidApiVersion != null) {
                // Apply explicit config value
                omidApiVersion = config.omidApiVersion;
            }
            else {
                omidApiVersion = Omid.b();
            }
            

            if (!Omid.activateWithOmidApiVersion(omidApiVersion, context)) {
                // Failed activation enters the error state, and all later events are dropped.
                enterErrorState("OMID SDK failed to activate.");
                return;
            }

            // Created only after activation succeeds. An IllegalStateException here also enters
            // the error state.
            partner = Partner.createPartner(config.partnerName, config.partnerAppVersion);

            Logger.info(logTag, "OMSDK successfully activated. OMID API Version: " + omidApiVersion);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            enterErrorState("Error when creating Partner. Verify configuration partnerName and partnerAppVersion");
        }
    }

    /**
     * Sends an event without data to the manager.
     */
    public void sendEvent(OmEvent eventType) {
        dispatchEvent(eventType, null, context);
    }
    
    public void sendEventWithData(OmEvent eventType, Bundle msg) {
        dispatchEvent(eventType, msg, context);
    }

    /**
     * Runs the event on the main thread, or keeps it pending until the service script is loaded.
     *
     */
    public void dispatchEvent(final OmEvent eventType, final Bundle msg, final Context ctx) {
        
        // The error state is permanent; events are dropped, not queued.
        if (inErrorState) {
            Logger.error(logTag, "LorviTorManager is in error state. "
                    + "Ignoring event: " + eventType);
            return;
        }
          
        
        
        // This is a convenience to keep execution time in the main thread. 
        Runnable task = new Runnable() {

            @Override
            public void run() {
                handleEvent(eventType, msg, ctx);
            }
        };

        // If the script is no ready, register the task.
        synchronized (this) {
            // Checked and queued under the same lock that setServiceScript holds. Without it, a
            // task could be added after the pending list was drained and never run.
            if (serviceScript == null) {
                pendingTasks.add(task);
                return;
            }
        }
        
        handler.post(task);
    }

    public void setAdView(PlayerUiView playerView) {
        this.adView = playerView;
    }


    public void enterErrorState(String msg) {
        Logger.warn(logTag, msg);
        inErrorState = true;
    }


    /**
     * We validate the config does not contain blank values. 
     */
    private void validateConfig() {
        if (config == null || 
                config.partnerAppVersion == null || 
                config.partnerName == null || 
                config.namespace == null || 
                config.omidJsServiceUrl == null) {
            enterErrorState("Invalid LorviTorConfig."
                    + " Verify that all the required parameters are set.");
        }
    }
    
    
    private void loadJsService(String serviceUrl) {
        // Does nothing if the script is already set or the config was invalid.
        if (serviceScript != null || inErrorState) return;
        
        // We already have the script in cache. 
        if (cachedServiceUrl != null && serviceUrl.equalsIgnoreCase(cachedServiceUrl)) {
            if (cachedServiceScript != null) {
                setServiceScript(cachedServiceScript);
                return;
            }
        }
        
        // No service url, or the script is already loaded or loading. 
        if (serviceUrl == null || serviceScript!= null || loadingService == true) {
            enterErrorState("Failed to load the omidJSService.");
            return;
        }
        
        // Initializes the javascript data (verification code). 
        loadingService = true;
        
        // Asynchronous. The callback clears loadingService, then enters the error state on null
        // data or sets the script, which releases the queued events.
        HttpFetcher.fetch(serviceUrl, 10000, new Callback() {
            @Override
            public Object call(Object data) {
                
                loadingService = false;

                if (data == null) {
                    enterErrorState("Could not load the OMIDJSService. "
                                                + "Please verify: " + serviceUrl);
                    return null;
                }
                setServiceScript((String) data);
                return null;
            }
        });
    }
    
    /**
     * Closes the ad session and releases the resources on the main thread. 
     */
    public void stop() {
        // Posted, so it runs after tasks already queued on the main thread. The open ad is
        // reported as not finished.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                closeAdSession(false);
                release();
            }
        };
        handler.post(task);
    }
    /**
     * Releases resources
     */
    private void release() {
        // Drops posted events that have not run yet.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        synchronized (this) {
            serviceScript = null;
            if (pendingTasks != null) {
                pendingTasks.clear();
                pendingTasks = null;
            }
        }
        
        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }
    }
    

    /**
     * Stores the service script and runs all the pending events. 
     */
    private synchronized void setServiceScript(String script) {
        serviceScript = script;
        // Posts tasks in arrival order, so OM_INITIALIZE, sent first by the tracker constructor,
        // runs before any queued ad event.
        if (pendingTasks!= null && pendingTasks.size()>0) {
            for (Runnable task : pendingTasks) {
                handler.post(task);
            }
            pendingTasks.clear();
        }
    }
}
