package com.quavador.service.track;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quavador.service.http.HttpManager;
import com.quavador.service.http.RequestParams;
import com.quavador.service.http.ResponseCallbackAdapter;
import com.quavador.service.track.info.TrackIdInfo;

class TrackApi {

	private static String getTrackServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("track_server", "https://track.example");
	}
	
	public static void startTrack(Context context, String deviceId, ResponseCallbackAdapter<TrackIdInfo> callback) {
		RequestParams params = RequestParams.createUrlParams();
		params.add("deviceId", deviceId);
		HttpManager.getInstance(context).execute(getTrackServer(context) + "/mp/track/start", params, TrackIdInfo.class, callback);
	}

	/**
	 * uploadTrack passes the whole merged track JSON here, not an ID. It goes as the multipart
	 * field "track"; the other two calls use URL parameters.
	 */
	public static void endTrack(Context context, String trackId, ResponseCallbackAdapter<Void> callback) {
		RequestParams params = RequestParams.createMultipartParams();
		params.add("track", trackId);
		HttpManager.getInstance(context).execute(getTrackServer(context) + "/mp/track/end", params, Void.class, callback);
	}

	/**
	 * Callers pass the cache file name, which is the track ID the file was written under.
	 */
	public static void deleteTrack(Context context, String trackId, ResponseCallbackAdapter<Void> callback) {
		RequestParams params = RequestParams.createUrlParams();
		params.add("trackId", trackId);
		HttpManager.getInstance(context).execute(getTrackServer(context) + "/mp/track/delete", params, Void.class, callback);
	}
}
