/*
 * Translates player, SDK and ad events into calls on the VideoAnalytics singleton. Load events
 * fill mediaParams with media_id and stream_type; ad events fill adParams; live program metadata
 * fills metadataParams. Boolean flags keep one-time reports (SDK ready, video start) from
 * repeating, track whether an ad is playing, and decide which buffering and playhead events are
 * passed on. Video end is reported through a handler callback delayed 500 ms, which is skipped if
 * the playlist has completed meanwhile.
 */
package cva.tracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalvilix.androidsdk.util.Logger;
import app.analytics.DeviceDetector;
import analytics.conviva.AnalyticsListener;
import cva.tracker.core.VideoAnalytics;
import app.analytics.session.TrackerConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CvaManager extends AnalyticsListener {
	
	private VideoAnalytics analytics;
	private HashMap<String, Object> mediaParams;
	private HashMap<String, Object> adParams;
    private HashMap<String, Object> metadataParams;
    private Boolean videoStarted;
	private Boolean sdkReady;
	private Boolean bufferStarted;
	private Boolean adPlaying;
	private Boolean playlistCompleted;
	private TrackerConfig trackerConfig;
	private Handler handler;
	/**
	 * Set from video_type on each successful load; selects the stream_type value and whether
	 * playhead reports carry a duration.
	 */
	private boolean isVod = false;
	
	public CvaManager(Context context) {
		// All three values come from the cloudVideoAnalytics section of the shared JalvilixConfig;
		// geolocation is on only when that param parses as "true", case ignored.
		String trackerId = JalvilixConfig.getInstance().cloudVideoAnalytics.getParam(JalvilixConfig.GeneralParam.trackerId.toString());
		String configUrl = JalvilixConfig.getInstance().cloudVideoAnalytics.getParam(JalvilixConfig.GeneralParam.configUrl.toString());
		Boolean geoLocationEnabled = Boolean.valueOf(JalvilixConfig.getInstance().cloudVideoAnalytics.getParam(JalvilixConfig.GeneralParam.enableGeoLocation.toString()));
		
		trackerConfig = TrackerConfig.getInstance();
		trackerConfig.setLogLevel(0);
		trackerConfig.geoLocationEnabled = geoLocationEnabled;
		
		// create also stores the context in ContextHolder for PayloadBuilder's user id. Because
		// getOrCreate reuses an existing instance, ids passed by a later CvaManager are ignored.
		analytics = VideoAnalytics.create(context, trackerId, configUrl, null);
		
		if (geoLocationEnabled) {
			String latitude = JalvilixConfig.getInstance().identifiers.getValue(JalvilixConfig.AdParam.latitude);
			String longitude = JalvilixConfig.getInstance().identifiers.getValue(JalvilixConfig.AdParam.longitude);
			if ((latitude != null) && (longitude != null)) {
				analytics.setLocation(latitude, longitude);
			}
		}
		
		mediaParams = new HashMap<String, Object>();
		adParams = new HashMap<String, Object>();
	    metadataParams = new HashMap<String, Object>();
	    
	    videoStarted = false;
		sdkReady = false;
		bufferStarted = false;
		adPlaying = false;
		playlistCompleted = false;
		
		handler = new Handler();
		
		Log.v("CVAManager", "GoogleCloudMediaAnalytics initialized. Version:" + analytics.getVersion());
	}

    /**
     * Several VIDEO_ENDED events queue several copies; finishVideo removes the rest, so only one
     * run reports the end.
     */
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            finishVideo();
        }
    };

    /**
     * Reports video end only if the playlist has not completed, then flushes, which resets the
     * session.
     */
    private void finishVideo() {
        handler.removeCallbacks(endRunnable);
        synchronized (this) {
            if (!playlistCompleted) {
                analytics.reportVideoEnd();
            }
            analytics.flush();
        }
    }
    
	@Override
	public boolean onSdkEvent(SdkEvent type, String mediaId, Bundle extras) {
		if (type == SdkEvent.SDK_READY) {
			if (!sdkReady) {
				analytics.reportSdkReady();
				sdkReady = true;
			}
		}
		else if (type == SdkEvent.VIDEO_LOAD_SUCCESS) {
			if (null == extras.getString("videoJson")) {
				return false;
			}
			JSONObject videoJson = null;
			try {
				videoJson = new JSONObject(extras.getString("videoJson"));
                // Any video_type other than "2", including a missing one for which optString gives
                // "", counts as VOD.
                isVod = !videoJson.optString("video_type").equalsIgnoreCase("2"); // 2 means live
                String uploadId = videoJson.optString("upload_id");
                mediaParams.put("media_id", uploadId);
                // A non-empty xurl replaces upload_id as media_id. On a parse error isVod keeps
                // its earlier value and the load is still reported with the current mediaParams.
                String xurl = videoJson.optString("xurl");
                if (xurl != null && xurl.length() > 0)
                    mediaParams.put("media_id", xurl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            if (isVod)
                mediaParams.put("stream_type", "vod");
            else
                mediaParams.put("stream_type", "linear");
			analytics.reportVideoLoad(mediaParams);
		}
		else if (type == SdkEvent.VIDEO_LOAD_STARTED){
			analytics.reportLoadStart();
		}
		else if (type == SdkEvent.VIDEO_LOAD_FAILURE) {
			analytics.reportError();
		}
		else if (type == SdkEvent.NEW_PROGRAM_METADATA) {
			try {
				final String metadataStr = extras.getString("metaDataString");
				JSONObject metadata = new JSONObject(metadataStr);
				
				// Missing eventid, or an event object lacking def_callsign, throws; both cases are
				// caught below and nothing is reported.
				String fed_eventid = metadata.getString("eventid");
				JSONObject eventDict = metadata.optJSONObject("event");
				String channelId = eventDict != null ? eventDict.getString("def_callsign") : "";
				
				String upid = metadata.optString("upid", null);
				
				// upid is null when the field is missing, so the event id is then reported as a
				// beacon.
				String event_type = upid == null ? "beacon" : "upid";
				String event_id = upid != null ? upid : fed_eventid;
										
				metadataParams.put("event_type", event_type);
				metadataParams.put("event_id", event_id);
				metadataParams.put("channel_id", channelId);
				
				analytics.reportLiveMetadata(metadataParams);

			} catch (JSONException e) {
				Logger.error("CVAManager", "Can't get metadata for Live");
				e.printStackTrace();
			} catch (NullPointerException e) {
				Logger.error("CVAManager", "Can't get metadata for Live");
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean onPlayerEvent(PlayerEvent type, Bundle extras) {
		if (type == PlayerEvent.VIDEO_STARTED) {
			synchronized (this) {
				if (!videoStarted) {
					analytics.reportVideoStart();
					videoStarted = true;
				}
			}
		}
		else if (type == PlayerEvent.VIDEO_BUFFERING_STARTED) {
			// Nothing is reported before video start. While bufferStarted is false the event only
			// sets it, so the first buffering after start or after an ad completes goes
			// unreported; content and ad starts set it true, so buffering after them is reported.
			if (!videoStarted) {
				return false;
			} else if (!bufferStarted) {
                bufferStarted = true;
                return false;
            } else {
				analytics.reportBuffering();
			}
		}
		else if (type == PlayerEvent.VIDEO_PLAYHEAD) {
			// Playhead is dropped while an ad plays. Values are integer-divided by 1000, e.g. ts
			// 65432 gives 65; live streams report length 0.
			Boolean curIsAd = extras.getBoolean("curIsAd");
			if (adPlaying || curIsAd) {
				return false;
			} else if (!extras.getBoolean("isAd") && isVod) {
                long ts = extras.getLong("ts") / 1000;
                long duration = extras.getLong("duration") / 1000;
                analytics.reportPlayhead(ts, duration);
            } else if (!extras.getBoolean("isAd") && !isVod) {
                long ts = extras.getLong("ts") / 1000;
                analytics.reportPlayhead(ts, 0);
            }
		}
		else if(type == PlayerEvent.STREAMINFO_ADPOD_STARTED){
			// Kept in adParams and sent with the next ad start.
			String type_val = extras.getString("type");
			adParams.put("pod_name", type_val);
		}
        else if (type == PlayerEvent.STREAMINFO_AD_STARTED) {
            // An ad may be the first thing played, so it also triggers the one-time video start.
            synchronized (this) {
                if (!videoStarted) {
                    analytics.reportVideoStart();
                    videoStarted = true;
                }
            }
            String adId = extras.getString("adID");
            adParams.put("ad_id", adId);
            bufferStarted = true;
            analytics.reportAdStart(adParams);
            adPlaying = true;
        }
		else if (type == PlayerEvent.VIDEO_PLAYBACK_ERROR) {
			analytics.reportError();
		}
		else if (type == PlayerEvent.VIDEO_BITRATE_CHANGED) {
			String bitrate = String.valueOf(extras.getInt("bitrate", 0));
			analytics.reportBitrate(bitrate);
		}
		else if (type == PlayerEvent.VIDEO_PAUSED) {
			analytics.reportPause();
		}
		else if (type == PlayerEvent.VIDEO_RESUMED) {
			analytics.reportResume();
		}
		else if(type == PlayerEvent.VIDEO_ENDED) {
            // If VIDEO_PLAYLIST_COMPLETED arrives within the 500 ms delay, finishVideo skips
            // reportVideoEnd.
            handler.postDelayed(endRunnable, 500);
		}
		else if (type == PlayerEvent.VIDEO_PLAYLIST_COMPLETED) {
			synchronized (this) {
				analytics.reportPlaylistComplete();
				playlistCompleted = Boolean.TRUE;
			}
		}
		else if (type == PlayerEvent.STREAMINFO_CONTENT_STARTED) {
            // Closes any open ad before content start, and triggers the one-time video start if
            // nothing has yet.
            synchronized (this) {
                if (!videoStarted) {
                    analytics.reportVideoStart();
                    videoStarted = true;
                }
                if (adPlaying) {
                    analytics.endAd();
                    adPlaying = false;
                }
                analytics.reportContentStart(mediaParams);
            }
            bufferStarted = true;
        }
		return false;
	}

	@Override
	public boolean onAdEvent(DeviceDetector.AnalyticsEventType type, Bundle extras) {
		if (type == DeviceDetector.AnalyticsEventType.EVENT_SEEK_STARTED) {
			analytics.reportSeek();
		}
		else if (type == DeviceDetector.AnalyticsEventType.EVENT_AD_25_PERCENT) {
			analytics.reportAd25Percent();
		}
		else if (type == DeviceDetector.AnalyticsEventType.EVENT_AD_50_PERCENT) {
			analytics.reportAd50Percent();
		}
		else if (type == DeviceDetector.AnalyticsEventType.EVENT_AD_75_PERCENT) {
			analytics.reportAd75Percent();
		}
		else if (type == DeviceDetector.AnalyticsEventType.EVENT_AD_COMPLETE) {
            synchronized (this) {
                if (adPlaying) {
                    analytics.endAd();
                    adPlaying = false;
                }
            }
            // Cleared so the first buffering event after an ad goes unreported.
            bufferStarted = false;
		}
		return false;
	}
}
