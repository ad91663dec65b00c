package epsilon.mobile.daurul.common;

import epsilon.mobile.daurul.entity.IssueInfo;

/**
 * The issue whose purchase is under way with the store, until its result comes back.
 */
public class PurchaseManager {
	private static IssueInfo curBoughtIssue;

	public static IssueInfo getCurBoughtIssue() {
		return curBoughtIssue;
	}

	public static void setCurBoughtIssue(IssueInfo issue) {
		curBoughtIssue = issue;
	}

	public static void removeCurBoughtIssue() {
		curBoughtIssue = null;
	}
}
