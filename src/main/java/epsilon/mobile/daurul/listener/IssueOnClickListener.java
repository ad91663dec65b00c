/*
 * Click listener that carries one IssueInfo, set at construction and replaceable through setIssue;
 * its own onClick does nothing, so any click behaviour has to come from code that overrides it or
 * reads getIssue.
 */
package epsilon.mobile.daurul.listener;

import android.view.View;

import epsilon.mobile.daurul.entity.IssueInfo;

public class IssueOnClickListener implements View.OnClickListener{
	private IssueInfo issue;

	public IssueOnClickListener(IssueInfo issue) {
		this.setIssue(issue);
	}
	@Override
	public void onClick(View v) {
		//NOOOP
	}
	public IssueInfo getIssue() {
		return issue;
	}
	public void setIssue(IssueInfo issue) {
		this.issue = issue;
	}

}
