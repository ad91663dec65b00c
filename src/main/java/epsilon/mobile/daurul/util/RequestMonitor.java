/*
 * Routes issue info and cover fetches through task objects, which call back into the one shared
 * instance when they finish. getIssueInfo always starts a new task. getIssueCover shares one task
 * per issue id through coversInFlight, and the success and failure callbacks clear that entry so a
 * later request starts afresh.
 */
package epsilon.mobile.daurul.util;

import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.common.UpdateManager;
import epsilon.mobile.daurul.customed.UpdatableIssueRow;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.task.IssueCoverTask;
import epsilon.mobile.daurul.task.IssueInfoTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the info and cover requests of the store's issues and hands each result on: to the
 * update counter, to the row that asked (while it is still there) and to the store. A cover
 * already on its way is not asked for twice; the newest row asking for it gets it.
 */
public class RequestMonitor {
	private static final RequestMonitor sInstance = new RequestMonitor();

	/**
	 * Keyed by issue id; an entry lives from the first request for a cover until its task reports
	 * success or failure.
	 */
	private final Map<String, IssueCoverTask> coversInFlight = new HashMap<String, IssueCoverTask>();

	private RequestMonitor() {
	}

	public static RequestMonitor getInstance() {
		return sInstance;
	}

	public static void getIssueInfo(IssueInfo issue, UpdatableIssueRow row) {
		IssueInfoTask task = new IssueInfoTask();
		task.init(sInstance, issue, row);
		task.run();
	}

	public static void getIssueCover(String issueId, UpdatableIssueRow row) {
		IssueCoverTask task = sInstance.coversInFlight.get(issueId);
		if (task != null) {
			task.init(sInstance, issueId, row);
			return;
		}
		task = new IssueCoverTask();
		task.init(sInstance, issueId, row);
		// The entry goes in before run, so a task that calls back before run returns still finds
		// its entry to remove.
		sInstance.coversInFlight.put(issueId, task);
		task.run();
	}

	public void onGetIssueSuccess(IssueInfoTask task) {
		UpdatableIssueRow row = task.getRefRow();
		// The row and the issue can each be null; the notifier and the update counter are told in
		// every case.
		if (row != null && task.getRefIssue() != null) {
			row.updateInfo(task.getRefIssue());
		}
		GlobalNotifier.onNewIssueInfoRetrieved();
		UpdateManager.newIssueRetrieved();
	}

	public void onGetIssueFailed() {
		UpdateManager.onGetIssueFailed();
	}

	public void onGetIssueCoverFailed(IssueCoverTask task) {
		// Dropping the entry on failure lets the next request for this id build a new task instead
		// of re-initialising the finished one.
		coversInFlight.remove(task.getIssueId());
	}

	public void onGetIssueCoverSuccess(IssueCoverTask task) {
		coversInFlight.remove(task.getIssueId());
		UpdatableIssueRow row = task.getRefRow();
		if (row != null) {
			row.updateCover(task.getIssueId());
		}
	}
}
