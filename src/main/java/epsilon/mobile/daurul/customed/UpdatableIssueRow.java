/*
 * Lets callers refresh any issue row's text and cover alike.
 */
package epsilon.mobile.daurul.customed;

import epsilon.mobile.daurul.entity.IssueInfo;

public interface UpdatableIssueRow {

	public void updateInfo(IssueInfo issue);
	public void updateCover(String issueId);
}
