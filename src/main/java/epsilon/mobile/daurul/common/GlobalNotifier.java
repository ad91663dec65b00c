package epsilon.mobile.daurul.common;

import epsilon.mobile.daurul.entity.IssueInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Passes news between the store, the library and the update counter, and keeps the ids of the
 * issues being downloaded. The main screen registers the store and the library.
 */
public class GlobalNotifier {
	private static final GlobalNotifier sInstance = new GlobalNotifier();

	private UpdateStoreReceiver storeReceiver;
	private UpdateLibraryReceiver libraryReceiver;
	private final Set<String> beingDownloaded = Collections.synchronizedSet(new HashSet<String>());

	public interface UpdateStoreReceiver {
		void reloadData();

		void setEnableBuyButtonOnIssue(IssueInfo issue, boolean enable);

		void onAllIssuesRetrieved();

		void getPurchasedIssue(IssueInfo issue);

		void onDownloadSuccess(IssueInfo issue);

		void onUpdatingFailed();

		void onCompleteUpdate();

		void onNewIssueInfoRetrieved();
	}

	public interface UpdateLibraryReceiver {
		void downloadIssue(IssueInfo issue, String token);

		void updateLibrary(boolean loggedIn);
	}

	private GlobalNotifier() {
	}

	public static GlobalNotifier getInstance() {
		return sInstance;
	}

	public void registerStoreReceiver(UpdateStoreReceiver receiver) {
		storeReceiver = receiver;
	}

	public void registerLibraryReceiver(UpdateLibraryReceiver receiver) {
		libraryReceiver = receiver;
	}

	public UpdateStoreReceiver getStoreFragment() {
		return storeReceiver;
	}

	public boolean checkBeingDownloaded(String issueId) {
		return beingDownloaded.contains(issueId);
	}

	public void addToBeingDownloadedIssue(String issueId) {
		beingDownloaded.add(issueId);
	}

	public void removeFromBeingDownloadedIssue(String issueId) {
		beingDownloaded.remove(issueId);
	}

	public void saveUpdatedStoreToLocal() {
		if (storeReceiver != null) {
			storeReceiver.onAllIssuesRetrieved();
		}
	}

	public static void onCompleteUpdate() {
		if (sInstance.storeReceiver != null) {
			sInstance.storeReceiver.onCompleteUpdate();
		}
	}

	public static void onUpdatingFailed() {
		if (sInstance.storeReceiver != null) {
			sInstance.storeReceiver.onUpdatingFailed();
		}
	}

	public static void onNewIssueInfoRetrieved() {
		if (sInstance.storeReceiver != null) {
			sInstance.storeReceiver.onNewIssueInfoRetrieved();
		}
	}

	public static void getPurchasedIssue(IssueInfo issue) {
		if (sInstance.storeReceiver != null) {
			sInstance.storeReceiver.getPurchasedIssue(issue);
		}
	}

	public static void downloadIssue(IssueInfo issue, String token) {
		if (sInstance.libraryReceiver != null) {
			sInstance.libraryReceiver.downloadIssue(issue, token);
		}
	}
}
