/*
 * Table row for a library issue that fills its name, description and cover views from an
 * IssueInfo. It keeps no state and looks its child views up by id on every call, so the row's
 * layout must contain them.
 */
package epsilon.mobile.daurul.customed;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.service.LocalService;

public class LibraryIssueRowView extends TableRow implements UpdatableIssueRow {

	public LibraryIssueRowView(Context context) {
		super(context);
	}
	
	public LibraryIssueRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateInfo(IssueInfo issue) {
		((TextView) findViewById(R.id.issue_name)).setText(issue.getName());
		((TextView) findViewById(R.id.video_upload_date)).setText(issue.getDescription());
	}

	/**
	 * The cover path is LOCAL_DIRECTORY plus the issue id plus ".jpg", set on the calling thread.
	 */
	@Override
	public void updateCover(String issueId) {
		((ImageView) findViewById(R.id.cover_image))
		.setImageURI(Uri.parse(LocalService.LOCAL_DIRECTORY + issueId + ".jpg"));
	}
	
}
