package com.quavador.service.track;

import android.content.Context;

import com.quavador.log.AILog;
import com.quavador.service.sysinfo.NetworkUtil;
import com.quavador.service.track.provider.LocationProvider;

public class TrackProxy {
	private Context context;
	private static TrackProxy instance;

    private TrackProxy(Context context) {
        this.context = context;
        TrackManager.getInstance(context);
    }

    /**
     * Synchronized creation. The constructor also creates the TrackManager instance with this
     * context.
     */
    public static synchronized TrackProxy getInstance(Context context) {
        if (instance == null) {
            instance = new TrackProxy(context);
        }
        return instance;
    }

    public void stop() {
        TrackManager.getInstance(context).stop();
    }

    public void start(LocationProvider lbsProvider) {
        TrackManager.getInstance(context).start(lbsProvider);
    }
    /**
     * Throws when offline. Otherwise it only uploads cached tracks; recording starts through
     * start.
     */
    public void startTrack() throws IllegalArgumentException {
	    if (NetworkUtil.getNetworkType(context) == 0) {
	        throw new IllegalArgumentException("Network Exception");
        } else {
            TrackManager.getInstance(context).scanCache();
        }
    }

	/**
	 * On reconnect, retries a missing track ID first, then uploads the cache.
	 */
	public void onNetworkChanged() {
		if (NetworkUtil.getNetworkType(context) != 0) {
            TrackManager.getInstance(context).resume();
            TrackManager.getInstance(context).scanCache();
		} else {
			AILog.debugText("TrackProxy", "[networkChanged] Network State: None");
		}
	}

}
