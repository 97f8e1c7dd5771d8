/*
 * Turns a video request into an ordered list of playables, with the ads first and the content
 * last, and returns it in a Pair whose second element is the content playable. There are three
 * entry points: a direct-URL JSON, a video JSON sent to requestPlan, and an asset id that is
 * fetched only after checkAuthorization passes. The last two share parsePlayResponse, which picks
 * a published URL, handles failover and backup URLs, fills the playable's extras and posts a
 * load-success event. Failures go out as load-failure events through reportErrorOfType, and
 * authorization problems go out through sendAuthZError. All members are static, and the only state
 * written is the caller's EventPayload.
 */
package app.analytics;

import android.net.Uri;
import android.os.Bundle;

import ads.macro.JalvilixApiV2;
import ads.macro.MacroManager;
import ads.macro.AdRequest;

import jalvilix.core.AuthzFailure;
import jalvilix.core.ErrorCode;
import jalvilix.core.VideoSdk;
import jalvilix.core.EventPayload;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;

import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.player.playable.VastAdParser;
import com.jalvilix.androidsdk.util.HeaderMap;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Pair;
import com.jalvilix.androidsdk.util.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main controller to handle playing video or display error  
 */
public class VideoLoader {

	/**
	 * Log tag used by every Logger call in this class.
	 */
	private static final String tag = "c";


	/**
	 * Reads url, isVod and video_format, plus optional def_title and upload_id, from the JSON and
	 * builds one content playable with config-driven ads in front of it. Format mapping: mp4 gives
	 * mp4, mpd gives dash, and hls or no match keeps m3u8-variant. Returns null when the url is
	 * unusable or Playable.create fails, after posting a developer error.
	 */
	public static Pair<ArrayList<Playable>, Playable> loadDirectUrl(String playUrlInfo, EventPayload eventPayload) {
		String url = "";
		Playable play;
		String videoFormat = null;
		String title = "";
		String uploadId = "";
		boolean isVOD = true;

		// A JSONException is only printed. If "url" itself is missing, url stays "" and the length
		// check below returns null. If url was read but a later key is missing, videoFormat can
		// still be null when the playable is created.
		try {
			JSONObject jsonObject = new JSONObject(playUrlInfo);
			url = jsonObject.getString("url");
			isVOD = jsonObject.getBoolean("isVod");
			// The default format is only set once url and isVod were read
			videoFormat = "m3u8-variant";

			if (jsonObject.getString("video_format") != null) {
				if (jsonObject.getString("video_format").equalsIgnoreCase("mp4")) {
					videoFormat = "mp4";
				} else if (jsonObject.getString("video_format").equalsIgnoreCase("hls")) {
					// HLS keeps the default format
				} else if (jsonObject.getString("video_format").equalsIgnoreCase("mpd")) {
					videoFormat = "dash";
				} else {
					// An unrecognized format posts a developer error but does not stop loading;
					// the playable is still built with m3u8-variant.
					reportError(ErrorCode.DEVELOPER.getCode(), "Illegal format provided to SDK. Format :: " + jsonObject.getString("video_format"));
				}
			} else {
				reportError(ErrorCode.DEVELOPER.getCode(), "No format provided to SDK.Format is required.");
			}

			if (jsonObject.has("def_title")) {
				title = jsonObject.getString("def_title");
			} else {
				title = "";
			}

			if (jsonObject.has("upload_id")) {
				uploadId = jsonObject.getString("upload_id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


		// This catches both a failed parse, where url stays "", and values under 5 characters; a
		// 4-character url is rejected.
		if (url == null || url.length() < 5) {
			reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find / Malformed play URL");
			return null;
		}

		ArrayList<Playable> playables = new ArrayList<>();
		play = Playable.create(url, videoFormat, isVOD, eventPayload);
		if (play == null) {
			Logger.e(tag, "Couldn't create playable with the provided URL : " + url);
			reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find URL create playable. " + url);
			return null;
		}
		// The cast binds to startFromSec before the multiply, so the milliseconds are computed in
		// long. For example, 90 seconds gives 90000.
		play.getExtras().putLong("seekTo", (long) eventPayload.playback.startFromSec * 1000);
		play.getExtras().putString("seekToEventId", eventPayload.playback.startFromEventId);
		// On this path the mcpId extra is the URL itself, while parsePlayResponse stores the
		// requested asset id there.
		play.getExtras().putString("mcpId", url);
		play.getExtras().putString("upload_id",uploadId);
		play.getExtras().putString("def_title",title);
		play.getExtras().putString("xurl", url);


		Bundle eventDesc = new Bundle();
		// Only the playable's first URL, index 0, is reported in the success event.
		eventDesc.putString("playURL", play.getUrl(0).toString());
		eventDesc.putString("mcpid", url);
		eventDesc.putString("upload_id",uploadId);
		eventDesc.putString("def_title",title);
		eventDesc.putLong("seekTo", (long) eventPayload.playback.startFromSec * 1000);
		eventDesc.putBoolean("isVod", isVOD);
		VideoSdk.postSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, "Direct URL play back start", eventDesc);

		// Passing null means ads come only from configuration and never from a response's plugins
		// block. Ads are added before the content so they play first.
		playables.addAll(buildAdPlayables(eventPayload, null));
		playables.add(play);
		return new Pair<>(playables, play);
	}

	/**
	 * Handle loading video JSON by parsing and calling the main play logic with the URL.
	 * 
	 * @param videoJSONString The JSON String of the video. We'll convert into a JSONObject to easily read the data.
	 * @param isFailover Boolean if this load is a failover. Is passed into all our video parse logic
	 * @param eventPayload Event Payload holds all parameters used for global tracking. It's initialized before we get here
	 * @param videoToken The video token sent with the plan request, or null
	 */
	public static Pair<ArrayList<Playable>, Playable> loadVideoJson(String videoJSONString, final boolean isFailover, EventPayload eventPayload, String videoToken) {
		JSONObject builtJSON = null;
		JSONObject videoJSON = null;

		try {
			builtJSON = new JSONObject(videoJSONString);
			// The normalized response is parsed with the literal asset id "xurl".
			videoJSON = JalvilixApiV2.requestPlan(builtJSON, videoToken);
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed input string returns null without posting any SDK failure event.
			return null;
		}

		// A null plan also returns null with only a log line, whereas parsePlayResponse posts a
		// network-failure event for a null response.
		if (videoJSON == null) {
			Logger.e(tag, "Unable to load video. Network issue???");
			return null;
		}
		return parsePlayResponse(videoJSON, "xurl", isFailover, eventPayload);
	}

	public static Pair<ArrayList<Playable>, Playable> loadVideo(String desiredAssetId, boolean isFailover, EventPayload eventPayload, String videoToken, String palNonce) {
		// Authorization gates the backend request: when checkAuthorization returns false, no video
		// request is made and the caller gets null.
		if(!checkAuthorization()) {
			return null;
		}

		// Begin and end use the same label so the trace section closes around the network call
		// only.
		Trace.begin("JalvilixApiV2.getVideo");
		JSONObject videoJson = JalvilixApiV2.requestVideo(desiredAssetId, videoToken, palNonce, eventPayload);
		Trace.end("JalvilixApiV2.getVideo");

		return parsePlayResponse(videoJson, desiredAssetId, isFailover, eventPayload);
	}

	/**
	 * Validates the backend response, picks the best published URL, applies failover and restart
	 * rights, builds the content playable with its headers, captions, extras and backup URL, posts
	 * VIDEO_LOAD_SUCCESS, and prepends ads. Each failure path posts an event and returns null.
	 */
	private static Pair<ArrayList<Playable>, Playable> parsePlayResponse(JSONObject jsonStruct, String desiredAssetId, boolean isFailover, EventPayload eventPayload) {
		String videoFormat = "";
		String urlToGetCaptions = null, urlToGetCaptionsVOD = null, playUrl = null, secondaryUrl = null;
		String licenseUrl = null;

		if(jsonStruct == null){
			// The GENERIC type passed here is replaced with NETWORK_FAILURE inside
			// reportErrorOfType, because the code matches.
			reportErrorOfType(ErrorCode.NETWORK_FAILURE.getCode(), "Unable to connect to backend", ErrorCode.GENERIC);
			return null;
		}

		JSONObject videoJSON = jsonStruct;

		// Any "exception" object ends the load with null. A code other than 103 posts a
		// BACKEND_ERROR. Code 103 posts a TVE geo-zip authz error and then also a generic failure.
		// An exception object with no code posts only the generic failure, with code -999.
		if (videoJSON.has("exception")) {
			try {
				JSONObject exceptionJson = videoJSON.getJSONObject("exception");
				if (exceptionJson.has("code")) {
					int code = exceptionJson.getInt("code");
					Bundle eventDesc = new Bundle();
					eventDesc.putInt("errorCode", code);
					if(code != 103) {
						String message;
						// desc is preferred, then user_msg, then fixed text. The inner optString
						// is evaluated even when desc exists.
						message = exceptionJson.optString("desc",exceptionJson.optString("user_msg", "Video load error."));

						// Because the type is not GENERIC, reportErrorOfType skips its code tables
						// unless the code equals the network or developer code.
						reportErrorOfType(code, message,ErrorCode.BACKEND_ERROR);
						return null;
					}
					sendAuthZError("Tve AuthZ error", AuthzFailure.AUTHZ_TVE_GEO_ZIP, eventDesc);
				}

				String message;
				message = exceptionJson.optString("user_msg", "Velora entitlement error");
				// For code 103, this second event carries the code, mapped through the tables,
				// together with user_msg or the entitlement text.
				reportError(exceptionJson.optInt("code", -999), message);

			} catch (JSONException e) {
				// A malformed exception block is reported as a developer error saying the play URL
				// is missing.
				e.printStackTrace();
				Bundle eventDesc = new Bundle();
				eventDesc.putString("videojson", jsonStruct.toString()); 
				reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find play URL");
			}

			return null;
		}

		if (videoJSON.has("user")) {

			String user = videoJSON.optString("user");
			Logger.i(tag, "User: " + user);
		}

		// Only a video_type of exactly 2 makes the stream non-VOD. An absent or different value
		// counts as VOD.
		boolean vodStream = !videoJSON.has("video_type") || videoJSON.optInt("video_type") != 2;

		JSONArray videoUrls = videoJSON.optJSONArray("published_urls");
		if (videoUrls == null || videoUrls.length() < 1) {
			Bundle eventDesc = new Bundle();
			eventDesc.putString("videojson", jsonStruct.toString()); 
			reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find play URL");
			return null;
		}

		// The first entry that has a format is always taken, since playUrl starts null. A later
		// entry replaces it only when compareTypes ranks it above the current format, so ties keep
		// the earlier entry. Entries without a format are skipped. If the chosen entry has no
		// embed_url, playUrl is null again and the next formatted entry is taken unconditionally.
		for (int i = 0; i < videoUrls.length(); i++) {
			JSONObject urlInfo = videoUrls.optJSONObject(i);
			if (urlInfo == null || !urlInfo.has("format")) continue;
			String formatName = urlInfo.optString("format");
			if (playUrl == null || Playable.compareTypes(videoFormat, formatName) < 0) {
				playUrl = urlInfo.optString("embed_url", null);
				secondaryUrl = urlInfo.optString("backup_url", null);
				// If the entry has no license_url, the license URL from configuration is used. The
				// two update URLs default to "".
				licenseUrl = urlInfo.optString("license_url", JalvilixConfig.getInstance().extras.licenseUrl);
				urlToGetCaptions = urlInfo.optString("update_url", "");
				urlToGetCaptionsVOD = urlInfo.optString("backup_update_url", "");
				videoFormat = formatName;
			}
		}

		// A failover prefers the backup URL when one is published
		if (isFailover) {
			if (secondaryUrl != null) {
				// The swap keeps the primary URL as the secondary, so it is still attached as the
				// backup further down.
				String tmp = playUrl;
				playUrl = secondaryUrl;
				secondaryUrl = tmp;
			}
		}

		// This is reached when every formatted entry lacked an embed_url, or when no entry had a
		// format at all.
		if (playUrl == null) {
			reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find play URL");
			return null;
		}

		// Stored in the extras, or as null when absent, so later failover handling can read it
		// from the playable.
		final String failoverChannel;
		if (videoJSON.has("failover_channel")) {
			failoverChannel = videoJSON.optString("failover_channel", null);
			Logger.d(tag, "Got failover channel : " + failoverChannel);
		} else {
			failoverChannel = null;
		}

		// Restart rights: playback starts at the given begin time
		if(videoJSON.has("rstv")){
			Logger.d(tag, "Restart Rights detected.");
			// This overwrites the caller's EventPayload, so the seekTo values written below use
			// the rstv begin value instead of the requested start.
			eventPayload.playback.startFromSec = videoJSON.optJSONObject("rstv").optLong("begin");
		}

		ArrayList<Playable> playables = new ArrayList<>();

		// If the primary URL cannot be built, the backup is tried once. When the backup succeeds,
		// secondaryUrl is cleared so the same URL is not also added as a backup later.
		Playable play = Playable.create(playUrl, videoFormat, vodStream, eventPayload);
		if (play == null) {
			Logger.e(tag, "Malformed play url: " + playUrl);

			if (secondaryUrl != null) {
				Logger.d(tag, "Trying backup url for playable: " + secondaryUrl);
				play = Playable.create(secondaryUrl, videoFormat, vodStream, eventPayload);
				if (play == null) {
					reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find URL create playable. " + secondaryUrl);
					return null;
				}
				secondaryUrl = null;
			} else {
				reportError(ErrorCode.DEVELOPER.getCode(), "Unable to find URL create playable. " + playUrl);
				return null;
			}
		}

		// The failover flag decides which update URL is used as the label, the backup one or the
		// primary one.
		String finalUrl = isFailover ? urlToGetCaptionsVOD : urlToGetCaptions;
		// The update URL can be "" when the chosen entry published none.
		play.onLabelChanged(finalUrl);
		// The request headers pair the configured DRM scheme with the license URL chosen above.
		play.setRequestHeaders(new HeaderMap<>(JalvilixConfig.getInstance().extras.drmScheme, licenseUrl));
		play.getExtras().putString("mcpFailoverChannel", failoverChannel);

		// The first caption whose format is SMPTE-TT, compared without case, passes its url to
		// setLabel and ends the loop. A malformed caption entry is logged and skipped.
		if(videoJSON.has("captions")) {
			JSONArray captions = videoJSON.optJSONArray("captions");

			if(captions != null) {
				for (int i = 0; i < captions.length(); i++) {
					try {
						JSONObject caption = captions.getJSONObject(i);
						String captionFormatName = caption.optString("format");
						if (captionFormatName != null && captionFormatName.equalsIgnoreCase("SMPTE-TT")) {
							play.setLabel(caption.getString("url"));
							break;
						}
					} catch(JSONException e) {
						Logger.d(tag,"Problem occurred during external caption flow.");
					}
				}
			}
		}


		// Same extras as the direct path, but mcpId is the asset id and upload_id, def_title and
		// xurl come from the response, defaulting to "".
		play.getExtras().putLong("seekTo", (long) eventPayload.playback.startFromSec * 1000);
		play.getExtras().putString("seekToEventId", eventPayload.playback.startFromEventId);
		play.getExtras().putString("mcpId", desiredAssetId);
		play.getExtras().putString("upload_id", videoJSON.optString("upload_id", ""));
		play.getExtras().putString("def_title", videoJSON.optString("def_title", ""));
		play.getExtras().putString("xurl", videoJSON.optString("xurl", ""));

		// Still set only when a backup URL existed and was not already used to create the
		// playable.
		if (secondaryUrl != null) {
			Logger.d(tag, "Stream failover back url set to " + secondaryUrl);
			play.addBackupUrl(secondaryUrl);
		}

		Bundle eventDesc = new Bundle();
		eventDesc.putString("playURL", play.getUrl(0).toString());
		eventDesc.putString("mcpid", desiredAssetId);
		eventDesc.putString("ownerId", videoJSON.optString("owner_id"));
		eventDesc.putLong("seekTo", (long) eventPayload.playback.startFromSec * 1000);
		// The whole response JSON goes into the success event, alongside the owner_id and the
		// start offset.
		eventDesc.putString("videoJson", videoJSON.toString());
		VideoSdk.postSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", eventDesc);

		playables.addAll(buildAdPlayables(eventPayload, videoJSON));
		playables.add(play);
		return new Pair<>(playables,play);
	}

	/**
	 * Gathers ad playables in priority order. A non-empty clientSide.adTagUrl from the response
	 * wins. Otherwise configured ads are loaded when the dfp plugin is enabled, ads are not
	 * disabled, and the response did not set a clientSide boolean to false. VPAID ads from
	 * configuration are appended in either case, and each ad receives the EventPayload as its load
	 * listener.
	 */
	private static ArrayList<Playable> buildAdPlayables(EventPayload eventPayload, JSONObject videoJSON) {
		ArrayList<Playable> adPlayables = new ArrayList<>();
		String adTagString = null;
		boolean webIsClientSide = true;

		if (videoJSON != null && videoJSON.optJSONObject("plugins") != null) {
			JSONObject dfp = videoJSON.optJSONObject("plugins").optJSONObject("dfp");
			if (dfp != null) {
				if (dfp.optJSONObject("clientSide") == null) {
					// When clientSide is not an object it is read as a boolean defaulting to true.
					// A value of false blocks configured ads even if the plugin is on.
					webIsClientSide = dfp.optBoolean("clientSide", true);
				} else {
					// optString returns "" when adTagUrl is missing, so hasVastTag stays false and
					// the configured ads are used instead.
					adTagString = dfp.optJSONObject("clientSide").optString("adTagUrl");
				}
			}
		}

		boolean hasDfp = JalvilixConfig.getInstance().plugins.isEnabled(JalvilixConfig.PluginName.dfp)
				&& !JalvilixConfig.getInstance().extras.disableAds
				&& webIsClientSide;
		boolean hasVastTag = (adTagString != null && !adTagString.isEmpty());

		if (hasVastTag) {
			adPlayables = loadAdsFromUrl(adTagString);
		} else if (hasDfp) {
			adPlayables = loadDfpAds();
		}

		// VPAID ads need both the plugin flag and a configured adUrl. They are added on top of
		// whichever list was chosen above.
		boolean hasVpaid = JalvilixConfig.getInstance().plugins.isEnabled(JalvilixConfig.PluginName.vpaid)
				&& JalvilixConfig.getInstance().vpaid.getString(JalvilixConfig.UrlParam.adUrl.toString()) != null;
		if(hasVpaid) {
			adPlayables.addAll(loadVpaidAds());
		}

		for (Playable ad : adPlayables) {
			ad.setLoadListener(eventPayload);
		}

		return adPlayables;
	}

	/**
	 * SDK Event helper functions
	 * @param errorCode The errorCode associated with the failure.
	 * @param failureMessage The message associated with the code.
	 */
	private static void reportError(int errorCode, String failureMessage) {
		// Keeps the type GENERIC, so the code tables in reportErrorOfType decide the restriction
		// category.
		reportErrorOfType(errorCode, failureMessage, ErrorCode.GENERIC);
	}

	/**
	 * Resolves the error type and posts VIDEO_LOAD_FAILURE with the message, the type code and the
	 * raw code. The network and developer codes always override the passed type. Otherwise only a
	 * GENERIC type is looked up in the tables, so 327 with GENERIC becomes the geo-zip
	 * restriction, while 327 passed as BACKEND_ERROR stays BACKEND_ERROR.
	 */
	private static void reportErrorOfType(int errorCode, String failureMessage, ErrorCode errorType) {
		if (failureMessage == null) {
			failureMessage = "Video load has failed.";
		}

		// The five tables share no code, so the order they are checked in does not change the
		// result.
		int[] jalvilixChErrCodes = new int[] {342, 346, 356}; // 0 - 2
		int[] jalvilixGeoZipErrCodes = new int[] {305, 327, 321, 324, 325, 338}; // 0 - 5
		int[] jalvilixHomeZipErrCodes = new int[] {303, 300, 301, 302, 304, 341}; // 0 - 5
		int[] jalvilixMvpdCodes = new int[] {308, 339, 340, 343, 345, 347, 351, 353, 354, 355, 357, 360}; // 0 - 11
		int[] jalvilixDeviceErrCodes = new int[] {380, 381}; // 0 - 1

		if (errorCode == ErrorCode.NETWORK_FAILURE.getCode()) {
			errorType = ErrorCode.NETWORK_FAILURE;
		} else if(errorCode == ErrorCode.DEVELOPER.getCode()) {
			errorType = ErrorCode.DEVELOPER;
		}

		if (errorType == ErrorCode.GENERIC) {
			for (int i = 0; i < jalvilixChErrCodes.length; i++) {
				if (jalvilixChErrCodes[i] == errorCode) {
					errorType = ErrorCode.JALVILIX_CHANNEL_RESTRICTION;
				}
			}

			if (errorType == ErrorCode.GENERIC) {
				for (int i = 0; i < jalvilixGeoZipErrCodes.length; i++) {
					if (jalvilixGeoZipErrCodes[i] == errorCode) {
						errorType = ErrorCode.JALVILIX_GEOZIP_RESTRICTION;
					}
				}
			}

			if (errorType == ErrorCode.GENERIC) {
				for (int i = 0; i < jalvilixHomeZipErrCodes.length; i++) {
					if (jalvilixHomeZipErrCodes[i] == errorCode) {
						errorType = ErrorCode.JALVILIX_HOMEZIP_RESTRICTION;
					}
				}
			}

			if (errorType == ErrorCode.GENERIC) {
				for (int i = 0; i < jalvilixMvpdCodes.length; i++) {
					if (jalvilixMvpdCodes[i] == errorCode) {
						errorType = ErrorCode.JALVILIX_MVPD_RESTRICTION;
					}
				}
			}

			if (errorType == ErrorCode.GENERIC) {
				for (int i = 0; i < jalvilixDeviceErrCodes.length; i++) {
					if (jalvilixDeviceErrCodes[i] == errorCode) {
						errorType = ErrorCode.JALVILIX_DEVICE_RESTRICTION;
					}
				}
			}
		}

		Bundle errorDesc = new Bundle();
		errorDesc.putString("message", failureMessage);
		errorDesc.putInt("errorType", errorType.getCode());
		errorDesc.putInt("errorCode", errorCode);
		VideoSdk.postSdkEvent(SdkEvent.VIDEO_LOAD_FAILURE, failureMessage, errorDesc);
	}

	/**
	 * Wraps an action name and its extras into a command bundle and posts it as a library event.
	 */
	private static void sendConfigCommand(String action, Bundle extras)
	{
		Bundle command = new Bundle();
		command.putString("command", action);
		command.putBundle("commandExtra", extras);
		VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.HANDLE_CONFIG_COMMAND, command);
	}

	private static void sendAuthZError(String message, AuthzFailure error, Bundle extra) {
		if(extra == null)
		{
			extra = new Bundle();
		}
		// The id is the enum ordinal, so reordering AuthzFailure constants changes the ids that
		// event receivers see.
		extra.putInt("authZErrorID", error.ordinal());
		VideoSdk.postSdkEvent(SdkEvent.AUTHZ_ERROR, message, extra);
	}

	/**
	 * Fetches linear metadata and, when it is non-empty, posts NEW_PROGRAM_WILL_START and
	 * NEW_PROGRAM_METADATA with the raw string before any parsing. It then checks the response: an
	 * exception object posts a backend authz error. Otherwise each enabled authorization kind can
	 * be switched off by an "authenticated" or "tveauthorized" value other than "yes", and
	 * checkAuthorization runs if either kind is still on.
	 */
	public static void handleLinearMetadata(String channelId, String ste, boolean isNowPlaying)
	{
		String metadata = JalvilixApiV2.fetchMetadata(isNowPlaying, channelId, ste);

		if (metadata == null || metadata.isEmpty()) {
			Logger.e(tag, "Unable to fetch metadata from backend.");
			return;
		}

		Bundle sdkEventDesc = new Bundle();
		sdkEventDesc.putString("metaDataString", metadata);
		VideoSdk.postSdkEvent(SdkEvent.NEW_PROGRAM_WILL_START, "Linear metadata: " + metadata, sdkEventDesc);

		boolean mvpd = JalvilixConfig.getInstance().auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.mvpd);
		boolean tve = JalvilixConfig.getInstance().auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.tve);

		VideoSdk.postSdkEvent(SdkEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + metadata, sdkEventDesc);

		Bundle bundle = new Bundle();

		try {
			JSONObject response = new JSONObject(metadata);
			if(response.has("exception")) {
				String m = "TVE authorization has failed.";
				if(response.getJSONObject("exception").has("user_msg"))
					m = response.getJSONObject("exception").getString("user_msg");

				sendAuthZError(m, AuthzFailure.AUTHZ_BACKEND_FAILURE, new Bundle());
				return;
			}

			// getJSONObject throws when "event" or the map is missing, so those cases go to the
			// catch block.
			JSONObject metadataMap = response.getJSONObject("event").getJSONObject("custom_metadata_map");

			if (metadataMap == null) {
				sendAuthZError("Invalid response from backend: "+metadataMap, AuthzFailure.AUTHZ_BACKEND_FAILURE, new Bundle());
				return;
			}

			if (metadataMap.has("rovi_tv_rating")) {
				String rating = metadataMap.getString("rovi_tv_rating");
				bundle.putString("rating", rating);
			}

			if (mvpd && metadataMap.has("authenticated")) {
				mvpd = metadataMap.getString("authenticated").equalsIgnoreCase("yes");
			}

			if (tve && metadataMap.has("tveauthorized")) {
				tve = metadataMap.getString("tveauthorized").equalsIgnoreCase("yes");
			}

			if (mvpd || tve) {
				bundle.putBoolean("mvpd", mvpd);
				bundle.putBoolean("tve", tve);
				checkAuthorization();
			}

		} catch (JSONException e) {
			// A parse failure is reported as an authz error only when MVPD or TVE authorization is
			// enabled; otherwise it is silent.
			if(mvpd || tve) {
				sendAuthZError("Unable to parse metadata JSON:" + metadata +"\t"+e.getMessage(), AuthzFailure.AUTHZ_BACKEND_FAILURE, new Bundle());
			}
		}
	}


	/** Check authorization for MVPD and TVE for player
	 * @return Authorization Result.
	 */
	private static boolean checkAuthorization() {
		// With neither kind enabled, the result is true. With MVPD enabled, a false result from
		// requestAdobeUpdate is returned immediately, before TVE is checked.
		boolean mvpd = JalvilixConfig.getInstance().auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.mvpd);
		boolean tve = JalvilixConfig.getInstance().auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.tve);
		String rating = JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.maxRating);

		boolean mvpdAuthZ = true;
		boolean tveAuthZ = true;
		if (mvpd) {
			mvpdAuthZ = requestAdobeUpdate(rating);
			if (!mvpdAuthZ) return mvpdAuthZ;
		}

		if (tve) {
			// If MVPD is enabled and an mvpdId identifier is already set, TVE is not checked and
			// the method returns true.
			boolean staleMvpdAuthz = (JalvilixConfig.getInstance().auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.mvpd) && JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.mvpdId) != null);
			if (!staleMvpdAuthz) {
				tveAuthZ = checkTveAuthorization();
			} else {
				return true;
			}
		}

		return mvpdAuthZ && tveAuthZ;
	}

	/**
	 * Begin AuthZ Check for MVPD 
	 * @param rating the maximum rating, not used
	 * @return always false
	 */
	protected static boolean requestAdobeUpdate(String rating) {
		Bundle extra = new Bundle();
		String authStatus = "";
		// The extras carry an empty value under the ERR_MSG key, and the command is posted through
		// sendConfigCommand.
		extra.putString(AdRequest.AuthParam.ERR_MSG.toString(), authStatus);
		sendConfigCommand("updateAdobeParameters", extra);
		return false;
	}

	/**
	 * Only segments of the exact form key=value are kept, and no decoding is done. "a=1=2", "flag"
	 * and "a=" are all dropped, since split discards the trailing empty part. A repeated key keeps
	 * its last value.
	 */
	private static HashMap<String, String> parseQueryParams(String query) {
		// initialize
		HashMap<String, String> queryParams = new HashMap<>();
		// split query string on ampersand
		String[] params = query.split("&");
		// for each query parameter
		for (String param : params) {
			// split query parameter string on equals sign, expect key value pair
			String[] pair = param.split("=");
			// if key value pair exists
			if (pair.length == 2) {
				queryParams.put(pair[0], pair[1]);
			}
		}
		return queryParams;
	}

	/**
	 * Asks the backend for TVE authorization. A missing body posts a network failure and an authz
	 * error. A response without user.not_authorized_code, or with a negative code, counts as
	 * authorized. Any other code maps by its tens value to home zip, geo zip or device, and an
	 * unmatched code defaults to geo zip. Every failure path returns false.
	 */
	private static boolean checkTveAuthorization()
	{
		int[] homeZipFailCodes = new int[] {30,34};
		int[] geoZipFailCodes = new int[] {32,33,35};
		int[] deviceFailCodes = new int[] {31};

		Logger.d(tag, "Entering TVE Check");
		Logger.d(tag,
		"MVPDID is " +
		JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.mvpdId) +
		" while homezip is " +
		JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.mvpdId)
		);
		Logger.d(tag, "Doing TVE AuthZ check call");


		Pair resp = JalvilixApiV2.checkTveAuthorized();
		boolean f1 = (Boolean) resp.first;
		String f2 = (String) resp.second;

		Bundle b = new Bundle();
		b.putBoolean("f1", f1);
		b.putString("f2", f2);

		resp = new Pair(b.getBoolean("f1",f1), b.getString("f2",f2));
		
		try {
			if (resp.second == null) {
				reportError(ErrorCode.NETWORK_FAILURE.getCode(), "Unable to connect to backend");
				sendAuthZError("Unable to access server", AuthzFailure.AUTHZ_BACKEND_FAILURE, new Bundle());
				return false;
			}

			JSONObject myResponse = new JSONObject((String) resp.second);
			JSONObject userResponse = myResponse.getJSONObject("user");

			int errCode = -1;
			
			if (userResponse.has("not_authorized_code")) {
				errCode = userResponse.getInt("not_authorized_code");
			}
			
			// Zero is not negative, so a code of 0 falls to tens value 0 and ends as the default
			// geo-zip failure.
			if (errCode < 0) {
				return true;
			}

			String failureString;

			if (userResponse.has("not_authorized_reason")) {
				String errorMsg = userResponse.getString("not_authorized_reason");
				failureString = errorMsg;
				// The reason also posts a load failure whose type comes from the tables. For
				// example, 345 is reported as an MVPD restriction there, while its tens value, 34,
				// sends a home-zip authz error below.
				reportError(errCode, failureString);
			} else {
				failureString = "TVE authorization has failed.";
			}

			// Integer division already drops the last digit: 312 gives 31, which is a device
			// restriction, and 360 gives 36, which has no match and falls to geo zip.
			int code = (int) Math.floor(errCode/10);
			for (int i = 0; i < homeZipFailCodes.length; i++) {
				if (homeZipFailCodes[i] == code) {
					sendAuthZError(failureString, AuthzFailure.AUTHZ_TVE_HOME_ZIP, new Bundle());
					return false;
				}
			}

			for (int i = 0; i < geoZipFailCodes.length; i++) {
				if (geoZipFailCodes[i] == code) {
					sendAuthZError(failureString, AuthzFailure.AUTHZ_TVE_GEO_ZIP, new Bundle());
					return false;
				}
			}

			for (int i = 0; i < deviceFailCodes.length; i++) {
				if (deviceFailCodes[i] == code) {
					sendAuthZError(failureString, AuthzFailure.AUTHZ_DEVICE_RESTRICTION, new Bundle());
					return false;
				}
			}

			sendAuthZError(failureString, AuthzFailure.AUTHZ_TVE_GEO_ZIP, new Bundle());
			return false;

		} catch (Exception e) {
			Logger.e(tag,"resp.f2 is not construct JSON");
			sendAuthZError("TVE Authorization has failed parsing error: " + e.getMessage(), AuthzFailure.AUTHZ_BACKEND_FAILURE, new Bundle());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Request ads to show for DFP.
	 */
	private static ArrayList<Playable> loadDfpAds() {
		ArrayList<Playable> adPlayables = new ArrayList<>();

		// Uses the clientSide adTagUrl from configuration and falls back to the preroll tag. If
		// both are null or empty, no ads are returned.
		String adTagUrl = JalvilixConfig.getInstance().dfp.getClientSideValue(JalvilixConfig.DfpExtraParam.adTagUrl);
		if(adTagUrl == null || adTagUrl.equalsIgnoreCase(""))
			adTagUrl = JalvilixConfig.getInstance().dfp.getString(JalvilixConfig.DfpParam.prerollAdTag.toString());

		if(adTagUrl == null || adTagUrl.equalsIgnoreCase("")) {
			return adPlayables;
		}
		// The query is cleared and rebuilt key by key, so correlator can be replaced and
		// cust_params merged before being added back.
		Uri uri = Uri.parse(adTagUrl);
		Uri.Builder uriBuilder = uri.buildUpon();
		uriBuilder.clearQuery();
		HashMap<String, String> custParams = new HashMap<>();
		// Math.random is in [0,1), so after the int cast the correlator falls between 100000 and
		// 199999.
		int cacheBuster = (int)(100000*Math.random()+100000);
		// Query names come back de-duplicated, and getQueryParameter returns the first decoded
		// value, so a repeated key keeps only its first value.
		for(String key : uri.getQueryParameterNames()) {
			if(key.equalsIgnoreCase("correlator")) {
				uriBuilder.appendQueryParameter(key,""+cacheBuster);
			} else if (key.equalsIgnoreCase("cust_params")) {
				custParams = parseQueryParams(uri.getQueryParameter(key));
			} else {
				uriBuilder.appendQueryParameter(key, uri.getQueryParameter(key));
			}
		}

		try {
			String customParams = JalvilixConfig.getInstance().dfp.getClientSideValue((JalvilixConfig.DfpExtraParam.customParams));
			// The length check skips values like "{}". Configured non-empty values override the
			// tag's: tag a=1&b=2 with config {"b":"3","c":""} gives a=1 and b=3.
			if (customParams != null && customParams.length() > 2) {
				JSONObject cParams = new JSONObject(customParams);
				Iterator<String> keys = cParams.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = cParams.optString(key);
					if (value != null && !value.isEmpty()) {
						custParams.put(key, value);
					}
				}
			}
		} catch(JSONException jex) {
			jex.printStackTrace();
		}

		if (!custParams.isEmpty()) {
			String paramsCustParams = "";

			for (String key : custParams.keySet()) {
				String value = custParams.get(key);

				// Values that are empty after macro replacement are dropped. The pairs are joined
				// with "&", and appendQueryParameter encodes the whole string; pair order follows
				// HashMap iteration.
				value = MacroManager.getInstance().replaceMacros(value);
				if (value != null && !value.isEmpty()) {
					paramsCustParams += key + "=" + value + "&";
				}
			}

			if(!paramsCustParams.isEmpty()) {
				uriBuilder.appendQueryParameter("cust_params", paramsCustParams.substring(0, paramsCustParams.length()-1));
			}
		}

		// A null parse result becomes an empty list so buildAdPlayables can still call addAll on
		// it.
		adPlayables = VastAdParser.parse(uriBuilder.build().toString(), true);
		if(adPlayables==null)
			adPlayables = new ArrayList<>();
		return adPlayables;
	}

	private static ArrayList<Playable> loadAdsFromUrl(String adUrl) {
		ArrayList<Playable> adPlayables;

		// The response's tag URL is parsed as given, with no correlator or cust_params rewriting.
		adPlayables = VastAdParser.parse(adUrl,true);
		if(adPlayables==null)
			adPlayables = new ArrayList<>();
		return adPlayables;
	}

	private static ArrayList<Playable> loadVpaidAds() {
		// buildAdPlayables calls this only after confirming the VPAID adUrl is non-null.
		ArrayList<Playable> adPlayables = VastAdParser.parse(JalvilixConfig.getInstance().vpaid.getString(JalvilixConfig.UrlParam.adUrl.toString()),true);
		if(adPlayables==null)
			adPlayables = new ArrayList<>();
		return adPlayables;
	}
}
