package com.quavador.service.track;

import com.quavador.log.AILog;
import com.quavador.service.http.ResponseCallbackAdapter;
import com.quavador.service.track.info.TrackIdInfo;

class TrackIdCallback extends ResponseCallbackAdapter<TrackIdInfo> {
    final TrackManager manager;
    TrackIdCallback(TrackManager manager) {
        this.manager = manager;
    }

    /**
     * A null response is ignored: nothing is recorded and no retry is scheduled.
     */
    protected void onTrackIdReceived(TrackIdInfo trackIdInfo) {
        if (trackIdInfo != null) {
            manager.trackId = trackIdInfo.getTrackId();
            AILog.debugText("TrackManager", "track id:" + trackIdInfo.getTrackId());
            // Starts recording points for the new ID at once.
            manager.resetTrack();
        }
    }

    @Override
    protected void handleSuccess(TrackIdInfo data) {
        onTrackIdReceived(data);
    }

    @Override
    protected void handleError(String errorMsg, int errorCode) {
        AILog.errorText("TrackManager", "create track id errorCode:" + errorCode + " --errorMsg:" + errorMsg);
        // Errors 100 and 106 are not retried. Any other error uses the remaining request budget.
        if (errorCode != 100 && errorCode != 106) {
            manager.scheduleRetry();
        }
    }
}
