/*
 * Counts issues fetched in one update batch on a single shared instance: startUpdate sets the
 * expected total and clears the count, each newIssueRetrieved adds one, and on reaching the total
 * the counters reset and GlobalNotifier is told to finish and save the store. onGetIssueFailed
 * only forwards a failure.
 */
package epsilon.mobile.daurul.common;

import android.util.Log;

public class UpdateManager {
	private static UpdateManager sInstance = new UpdateManager();
	private int numOfUpdatedIssues;
	private int numOfIssuesNeedUpdate;
	
	private UpdateManager() {
	}
	
	public static void newIssueRetrieved() {
		synchronized (sInstance) {
			sInstance.numOfUpdatedIssues++;
			Log.d("UpdateManager::newIssueRetrieved", "numberOfUpdatedIssues" + sInstance.numOfUpdatedIssues + "/" + sInstance.numOfIssuesNeedUpdate);
			// Example: after startUpdate(3), only the third call matches, so completion fires
			// once.
			if (sInstance.numOfIssuesNeedUpdate == sInstance.numOfUpdatedIssues) {
				sInstance.completeUpdate();
				GlobalNotifier.onCompleteUpdate();
				GlobalNotifier.getInstance().saveUpdatedStoreToLocal();
			}
		}
	}
	
	private void completeUpdate() {
		sInstance.numOfIssuesNeedUpdate = 0;
		sInstance.numOfUpdatedIssues = 0;
	}

	public static void startUpdate(int numberOfIssuesNeedUpdates) {
		sInstance.numOfIssuesNeedUpdate = numberOfIssuesNeedUpdates;
		sInstance.numOfUpdatedIssues = 0;
	}

	public static void onGetIssueFailed() {
		GlobalNotifier.onUpdatingFailed();
	}
}
