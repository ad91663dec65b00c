package epsilon.mobile.daurul;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import epsilon.mobile.daurul.service.LocalService;

import java.util.HashMap;

/**
 * Sets the local store location before anything reads it, and hands out the analytics trackers.
 */
public class DarulApplication extends Application {
	private static final String TRACKING_ID = "UA-DARUL-1";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalIssueService copies this location once, when it loads, so it is set once per process.
		if (LocalService.LOCAL_DIRECTORY == null) {
			LocalService.initStoreLocation(getFilesDir());
		}
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID));
		}
		return mTrackers.get(trackerId);
	}
}
