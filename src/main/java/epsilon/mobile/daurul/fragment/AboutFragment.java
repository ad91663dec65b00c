/*
 * About screen with two tabs sharing one details text view. The first tab shows one description
 * with the contact icons hidden, and the second shows another with them visible. onCreateView
 * inflates the layout, caches its views, applies the first tab's state and registers the fragment
 * as the click listener for every control. onClick switches on the view id to swap tabs, close
 * through the activity's back handling, or start an external intent.
 */
package epsilon.mobile.daurul.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epsilon.mobile.daurul.R;

public class AboutFragment extends Fragment implements View.OnClickListener {
	private TextView darulTab;
	private TextView epsilonTab;
	private TextView detailsArea;
	private ImageView facebookIco;
	private ImageView twitterIco;
	private ImageView mailIco;
	private ImageView closeButton;
	private LinearLayout contactArea;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		
		darulTab = (TextView) view.findViewById(R.id.about_darul_tab);
		epsilonTab = (TextView) view.findViewById(R.id.about_epsilon_tab);
		detailsArea = (TextView) view.findViewById(R.id.details_area);
		facebookIco = (ImageView) view.findViewById(R.id.fb_ico);
		twitterIco = (ImageView) view.findViewById(R.id.tw_ico);
		mailIco = (ImageView) view.findViewById(R.id.mail_ico);
		closeButton = (ImageView) view.findViewById(R.id.btn_close);
		contactArea = (LinearLayout) view.findViewById(R.id.contact_area);
		
		// This is the same state the darul tab branch in onClick sets, so the screen opens on that
		// tab.
		detailsArea.setText(R.string.darul_details);
		contactArea.setVisibility(View.GONE);
		// The unselected tab gets a transparent color and the selected one a corner-shaped
		// drawable. Both are set on every switch, so the previous highlight is cleared.
		epsilonTab.setBackgroundColor(getResources().getColor(R.color.transparent));
		darulTab.setBackgroundResource(R.drawable.bg_green_selected_bottom_right_corner);
		
		darulTab.setOnClickListener(this);
		epsilonTab.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		facebookIco.setOnClickListener(this);
		twitterIco.setOnClickListener(this);
		mailIco.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_close: 
			// Closing goes through the activity's back handling, so it acts as the back key would.
			this.getActivity().onBackPressed();
			break;
		case R.id.about_darul_tab:
			detailsArea.setText(R.string.darul_details);
			contactArea.setVisibility(View.GONE);
			epsilonTab.setBackgroundColor(getResources().getColor(R.color.transparent));
			darulTab.setBackgroundResource(R.drawable.bg_green_selected_bottom_right_corner);
			break;
		case R.id.about_epsilon_tab:
			detailsArea.setText(R.string.epsilon_details);
			contactArea.setVisibility(View.VISIBLE);
			darulTab.setBackgroundColor(getResources().getColor(R.color.transparent));
			epsilonTab.setBackgroundResource(R.drawable.bg_green_selected_bottom_left_corner);
			break;
		case R.id.fb_ico:
			// The social icons open their page with an ACTION_VIEW intent; startActivity throws if
			// no app can handle it.
			Intent fbIntent = new Intent(Intent.ACTION_VIEW);
			fbIntent.setData(Uri.parse("https://www.facebook.com/sampleapps"));
			startActivity(fbIntent);
			break;
		case R.id.tw_ico:
			Intent twIntent = new Intent(Intent.ACTION_VIEW);
			twIntent.setData(Uri.parse("https://www.twitter.com/sampleapps"));
			startActivity(twIntent);
			break;
		case R.id.mail_ico:
			// The intent carries only a text/plain type, with no recipient, subject or body.
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.setType("text/plain");
			startActivity(mailIntent);
			break;
		}
	}
}
