/*
 * Table row for a store issue that fills its text, price badge and cover from an IssueInfo and
 * keeps that IssueInfo for getIssueInfo. A row whose description and price tier are both empty
 * acts as a section header and shows only the name. Cover loading is posted to the UI thread and
 * done through Picasso from the local issue directory.
 */
package epsilon.mobile.daurul.customed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.common.PriceTier;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.service.LocalService;

import java.io.File;

public class StoreIssueRowView extends TableRow implements UpdatableIssueRow {
	private IssueInfo issueInfo;

	public StoreIssueRowView(Context context) {
		super(context);
	}
	
	public StoreIssueRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public IssueInfo getIssueInfo() {
		return issueInfo;
	}

	@Override
	public void updateInfo(IssueInfo issue) {
		// Header case: both fields are null or empty, so only issueHeader gets text and the other
		// views are left unchanged.
		if ((issue.getDescription() == null || "".equals(issue.getDescription()))
				&& (issue.getPriceTier() == null || "".equals(issue.getPriceTier()))) {
			((TextView) findViewById(R.id.issueHeader)).setText(issue.getName());
		} else {
			((TextView) findViewById(R.id.issue_name)).setText(issue.getName());
			((TextView) findViewById(R.id.video_upload_date)).setText(issue.getDescription());
			// PriceTier maps the tier string to both a background resource and a display price.
			TextView price = ((TextView) findViewById(R.id.price_value));
			price.setBackgroundResource(PriceTier.getPriceBgr(issue.getPriceTier()));
			price.setText(PriceTier.getPrice(issue.getPriceTier()));
 		}
		// Stored for header and normal rows alike.
		issueInfo = issue;
	}
	
	@Override
	public void updateCover(final String issueId) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null id leaves the current cover as it is.
				if (issueId != null) {
					Log.i("UpdateCover::StoreIssueRowView", "cover with id = " + issueId + " has been updated");
					ImageView v = (ImageView) findViewById(R.id.cover_image);
					Picasso.with(getContext()).load(Uri.fromFile(new File(LocalService.LOCAL_DIRECTORY + issueId + ".jpg"))).into(v);
				}
			}});
	}
}
