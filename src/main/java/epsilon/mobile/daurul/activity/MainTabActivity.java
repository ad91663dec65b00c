package epsilon.mobile.daurul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.common.CommonUtils;
import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.common.GlobalPrefs;
import epsilon.mobile.daurul.common.PurchaseManager;
import epsilon.mobile.daurul.fragment.LibraryFragment;
import epsilon.mobile.daurul.fragment.OneMinuteDawahFragment;
import epsilon.mobile.daurul.fragment.OneMinutePagerFragment;
import epsilon.mobile.daurul.fragment.RegisterFragment;
import epsilon.mobile.daurul.fragment.StoreFragment;
import epsilon.mobile.daurul.fragment.VideoFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import roboguice.activity.RoboFragmentActivity;

/**
 * The main screen: a tab bar over the store, library, video, dawah and account screens. Each tab's
 * fragment is made once and then shown or hidden, so it keeps its state while the screen lives.
 */
public class MainTabActivity extends RoboFragmentActivity {
	public static final String TAB_STORE = "STORE";
	public static final String TAB_LIBRARY = "LIBRARY";
	public static final String TAB_VIDEO = "VIDEO";
	public static final String TAB_DAWAH = "DAWAH";
	public static final String TAB_ACCOUNT = "ACCOUNT";
	private static final int BUY_REQUEST_CODE = 1001;
	private static final int BUY_SUBSCRIPTION_REQUEST_CODE = 1002;

	private final Map<String, Fragment> tabs = new LinkedHashMap<String, Fragment>();
	private final Map<String, View> tabButtons = new LinkedHashMap<String, View>();
	private Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		CommonUtils.ActivityMain = this;
		GlobalPrefs.setScreenWidth(getResources().getDisplayMetrics().widthPixels);

		StoreFragment store = StoreFragment.getInstance();
		LibraryFragment library = new LibraryFragment();
		GlobalNotifier.getInstance().registerStoreReceiver(store);
		GlobalNotifier.getInstance().registerLibraryReceiver(library);
		tabs.put(TAB_STORE, store);
		tabs.put(TAB_LIBRARY, library);
		tabs.put(TAB_VIDEO, VideoFragment.getInstance());
		tabs.put(TAB_DAWAH, OneMinuteDawahFragment.getInstance());
		tabs.put(TAB_ACCOUNT, new RegisterFragment());

		ViewGroup bar = (ViewGroup) findViewById(R.id.tab_bar);
		for (final String name : tabs.keySet()) {
			TextView button = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_item, bar, false);
			button.setText(name);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToTab(name);
				}
			});
			bar.addView(button);
			tabButtons.put(name, button);
		}
		switchToTab(TAB_STORE);
	}

	/**
	 * Shows the named tab at once, so its view is ready when this returns. The video tab offers
	 * its category picker again while no category is chosen.
	 */
	public void switchToTab(String name) {
		Fragment target = tabs.get(name);
		if (target == null || target == currentFragment) {
			return;
		}
		if (currentFragment == tabs.get(TAB_DAWAH)) {
			pauseDawahVideo();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) {
			transaction.hide(currentFragment);
		}
		if (target.isAdded()) {
			transaction.show(target);
		} else {
			transaction.add(R.id.tab_content, target, name);
		}
		transaction.commitNow();
		currentFragment = target;
		for (Map.Entry<String, View> tab : tabButtons.entrySet()) {
			tab.getValue().setSelected(tab.getKey().equals(name));
		}
		if (target instanceof VideoFragment) {
			((VideoFragment) target).showPopup();
		}
	}

	private void pauseDawahVideo() {
		OneMinuteDawahFragment dawah = (OneMinuteDawahFragment) tabs.get(TAB_DAWAH);
		if (dawah.mAdapter != null) {
			OneMinutePagerFragment page = (OneMinutePagerFragment) dawah.mAdapter.getItem(0);
			if (page.videoView != null) {
				page.videoView.pause();
			}
		}
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void setUpdateStatus(boolean updating) {
		findViewById(R.id.updating).setVisibility(updating ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.menu_change_password:
			startActivity(new Intent(this, ChangePasswordActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Store results come back here, as the purchase was started from this activity: an issue
	 * purchase goes on to the store, a video or subscription purchase to the video screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BUY_REQUEST_CODE && PurchaseManager.getCurBoughtIssue() != null) {
			if (resultCode == RESULT_OK) {
				GlobalNotifier.getPurchasedIssue(PurchaseManager.getCurBoughtIssue());
			} else {
				PurchaseManager.removeCurBoughtIssue();
			}
		} else if (requestCode == BUY_REQUEST_CODE || requestCode == BUY_SUBSCRIPTION_REQUEST_CODE) {
			VideoFragment.getInstance().onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
