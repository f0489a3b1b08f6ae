package com.quavador.service.track;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.sysinfo.DateUtil;
import com.quavador.service.sysinfo.DeviceInfo;
import com.quavador.service.sysinfo.FileUtil;
import com.quavador.service.sysinfo.NetworkUtil;
import com.quavador.service.track.info.TrackInfo;
import com.quavador.service.track.info.TrackPointInfo;
import com.quavador.service.track.provider.LocationProvider;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Stack;

/**
 * Records location points into per-track cache files, then uploads them or deletes the remote
 * track. Scheduled work runs on handlerThread.
 */
class TrackManager {
	
	private final String TAG = "TrackManager";
	
	private Context context;
	private Gson gson = new Gson();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	Handler handler;
	private HandlerThread handlerThread;
	private final int pollIntervalMs = 1000;
	private final int retryDelayMs = 30000;
    final int updateDelayMs = 60000;
	/**
	 * Budget for track-ID requests, reset to 3 by start. With 3, one failed request allows two
	 * more 30 s apart.
	 */
	private int retries = 3;
	/**
	 * Consecutive empty location polls allowed before point polling stops. Reset by start and by
	 * every recorded point.
	 */
	int idleRetries = 5;

	/**
	 * Empty means no active track. The ID also names the track's cache files.
	 */
	String trackId;
	boolean stopped = true;
	private String pointsDir;
	String cacheDir;
	/**
	 * Cache files queued by CacheScanTask and uploaded one at a time, last added first.
	 */
	Stack<String> pendingFiles = new Stack<>();
	/**
	 * True while draining pendingFiles. While true, a finished upload or delete leaves trackId
	 * alone.
	 */
	boolean uploading = false;
	
	private LocationProvider locationProvider;
	private PoiBean lastPoi;
	private TrackInfo trackInfo;
	private TrackPointInfo lastPoint;
	private static TrackManager instance;
	
	private TrackManager(Context context) {
		this.context = context;
		handlerThread = new HandlerThread("track_handler_thread_" + System.currentTimeMillis() ,Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		// Joined without a separator, so filesPath must end with one. cacheDir/<trackId> holds the
		// TrackInfo JSON and points/<trackId>_points holds the point objects.
		String filesPath = FileUtil.isExternalStorageMounted() ? FileUtil.getExternalStoragePath() : FileUtil.getFilesPath(context);
		cacheDir = filesPath + "track_cache";
		pointsDir = cacheDir + File.separator + "points";
		FileUtil.createDirectory(cacheDir);
		FileUtil.createDirectory(pointsDir);
		if (pendingFiles != null) {
            pendingFiles.clear();
        }
	}

	/**
	 * Metres from the previous recorded point, or 0 for the first point of a track.
	 */
	private float calcDistance(TrackPointInfo lastPoint, PoiBean currentPoi) {
		return lastPoint == null ? 0 : AMapUtils
				.calculateLineDistance(new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude()),
						new LatLng(currentPoi.getLatitude(), currentPoi.getLongitude()));
	}

	/**
	 * The first context passed is kept and later ones are ignored.
	 */
	static TrackManager getInstance(Context context) {
		if (instance == null) {
			return instance = new TrackManager(context);
		}
		return instance;
	}

	String getPointsFilePath(String fileName) {
		return pointsDir + File.separator + fileName + "_points";
	}

	/**
	 * Outside a batch this ends the stop() upload of the live track. Clearing trackId lets the
	 * next start request a new one.
	 */
	void deleteFiles(String filePath, String pointsFile) {
		FileUtil.deleteFile(filePath);
		FileUtil.deleteFile(pointsFile);
		if (!uploading) {
            trackId = "";
        }
	}

	final void uploadTrack(String trackContent, String originalFile, String pointsPath, int retries) {
		TrackApi.endTrack(context, trackContent,
				new UploadCallback(this, originalFile, pointsPath, trackContent, retries));
	}

	/**
	 * Matches only if the address and both exact coordinates are equal. A null previous POI never
	 * matches.
	 */
	private boolean isSamePoi(PoiBean previous, PoiBean current) {
		if (previous != null) {
			if (current.getAddress().equals(previous.getAddress())
					&& (current.getLatitude() == previous.getLatitude())
					&& (current.getLongitude() == previous.getLongitude())) {
				AILog.debugText(TAG, "[checkPoiIsSame] current poi and pre poi is same");
				return true;
			}
		}
		return false;
	}

	/**
	 * With no network the files stay for a later scan and a batch goes on with its next file. The
	 * track JSON's "[]" is filled with the saved point objects.
	 */
	private void uploadCachedTrack(String path) {
		if (NetworkUtil.getNetworkType(context) != 0) {
			String trackContent = FileUtil.readFile(path);
			File file = new File(path);
			String fileName = file.getName();
			String pointsPath = getPointsFilePath(fileName);
			String pointsContent = FileUtil.readFile(pointsPath);
			trackContent = trackContent.replace("[]", "[" + pointsContent + "]");
			AILog.debugText(TAG, "track data:" + trackContent);
			if (!TextUtils.isEmpty(trackContent) && !TextUtils.isEmpty(pointsContent)) {
				// Each point object starts with "{", and the empty piece before the first counts
				// too: "{..},{..}" splits into 3. So uploading needs at least two points; otherwise
				// the remote track is deleted.
				String[] points = pointsContent.split("\\{");
				if (points.length > 2) {
					uploadTrack(trackContent, path, pointsPath, 3);
				} else {
					deleteRemoteTrack(fileName, path, pointsPath, 3);
				}
			} else {
				deleteRemoteTrack(fileName, path, pointsPath, 3);
			}
		} else {
			uploadNext();
		}
	}

	/**
	 * Decremented before the check, so starting from 3 gives three upload attempts in all. Retries
	 * are posted with no delay. After the last failure a batch goes on with its next file.
	 */
	final void retryUpload(String trackContent, String originalFile, String pointsFile, int remainedRetries) {
		remainedRetries--;
		if (remainedRetries <= 0) {
			if (!uploading) {
				trackId = "";
			} else {
				uploadNext();
			}
		} else {
			handler.post(new UploadTask(this, trackContent, originalFile, pointsFile, remainedRetries));
		}
	}

	final void deleteRemoteTrack(String trackId, String originalFile, String pointsFile, int remainedRetries) {
		TrackApi.deleteTrack(context, trackId,
				new DeleteCallback(this, originalFile, pointsFile, remainedRetries, trackId));
	}

	/**
	 * On an empty queue, uploading is cleared, which ends the batch.
	 */
	final void uploadNext() {
		if (!pendingFiles.isEmpty() && pendingFiles.size() > 0) {
			uploading = true;
			String pendingFile = pendingFiles.pop();
			uploadCachedTrack(pendingFile);
		} else {
			uploading = false;
		}
	}

	private String getCurrentFilePath() {
		return cacheDir + File.separator + trackId;
	}

	final void scheduleRetry() {
		retries--;
		if (retries > 0) {
			handler.postDelayed(new TrackIdTask(this), retryDelayMs);
		}
	}

	/**
	 * Clears per-track state before the first poll so the points file is rewritten, not appended
	 * to.
	 */
	final void resetTrack() {
		trackInfo = null;
		lastPoint = null;
		lastPoi = null;
		handler.postDelayed(new TrackPointTask(this), 0);
	}

	/**
	 * Returns false when no location is available. An unchanged POI writes no point and adds 0
	 * metres. The summary file is rewritten on every call.
	 */
	final boolean recordPoint() {
		PoiBean currentPoi = locationProvider.getCurrentPoi();
		if (currentPoi != null) {
            if (trackInfo == null) trackInfo = new TrackInfo();
            if (isSamePoi(lastPoi, currentPoi)) {
                // same position
                trackInfo.updateData(trackId, lastPoi.getAddress(), currentTime(), 0);
            } else {
                // Measured before lastPoint moves, so it is the step from the previous point.
                int deltaMetres = (int) calcDistance(lastPoint, currentPoi);
                if (lastPoint == null) {
                    lastPoint = new TrackPointInfo(currentPoi, currentTime());
                    String pointJson = gson.toJson(lastPoint);
                    FileUtil.writeFile(getPointsFilePath(trackId), pointJson, false);
                } else {
                    lastPoint.update(currentPoi, currentTime());
                    String pointJson = gson.toJson(lastPoint);
                    FileUtil.writeFile(getPointsFilePath(trackId), "," + pointJson, true);
                }
                trackInfo.updateData(trackId, lastPoint.getAddr(), lastPoint.getTime(), deltaMetres);
            }
            String json = gson.toJson(trackInfo);
            FileUtil.writeFile(getCurrentFilePath(), json, false);
            lastPoi = currentPoi;
            return true;
        }
		return false;
	}

	/**
	 * Skipped when stopped, offline or when a track ID already exists, so repeated calls don't open
	 * a second track and a retry still pending at stop does not open one.
	 */
	final void requestTrackId() {
		if (!stopped && NetworkUtil.getNetworkType(context) != 0 && TextUtils.isEmpty(trackId)) {
			String deviceId = DeviceInfo.getDeviceId(context, locationProvider.getDeviceIdParam());
			AILog.debugText(TAG, "device id:" + deviceId);
			TrackApi.startTrack(context, deviceId, new TrackIdCallback(this));
		}
	}

	private String currentTime() {
		return DateUtil.formatMillis(System.currentTimeMillis(), dateFormat);
	}
	
	/**
	 * Restarts only a track that was started, not stopped, and still has no ID.
	 */
	void resume() {
		if (locationProvider != null) {
			if (!stopped && TextUtils.isEmpty(trackId)) {
				start(locationProvider);
			}

		}
	}
	
	public void start(LocationProvider lbsProvider) {
        this.locationProvider = lbsProvider;
        stopped = false;
        retries = 3;
        idleRetries = 5;
        requestTrackId();
    }

	/**
	 * Offline, the ID is dropped and the file stays cached for a later scan. Online, the live
	 * track is uploaded now.
	 */
	public void stop() {
        stopped = true;
        uploading = false;
        pendingFiles.clear();
        idleRetries = 0;
        retries = 0;
        lastPoint = null;
        if (!TextUtils.isEmpty(trackId)) {
            if (NetworkUtil.getNetworkType(context) == 0) {
                trackId = "";
            } else {
                uploadCachedTrack(getCurrentFilePath());
            }
        }
	}

	/**
	 * Skipped while a batch is draining, so files are not queued twice.
	 */
	public void scanCache() {
		if (!uploading) {
			handler.post(new CacheScanTask(this));
		}
	}
	
}
