/*
 * Robolectric tests of the main tabbed screen: logging in opens MainTabActivity, named tabs swap
 * the shown fragment, the one-minute dawah video plays only while its tab is shown and comes back
 * on a rebuilt screen, a picture save queued as the screen closes still finishes, and the options
 * menu leads to the password and about screens. Each test drives activities through Robolectric
 * controllers or shadows and polls background work with the inherited waitFor, working against the
 * inherited server and logIn helpers.
 */
package epsilon.mobile.daurul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import epsilon.mobile.daurul.activity.AboutActivity;
import epsilon.mobile.daurul.activity.ChangePasswordActivity;
import epsilon.mobile.daurul.activity.LoginActivity;
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.common.CommonUtils;
import epsilon.mobile.daurul.fragment.LibraryFragment;
import epsilon.mobile.daurul.fragment.OneMinuteDawahFragment;
import epsilon.mobile.daurul.fragment.OneMinutePagerFragment;
import epsilon.mobile.daurul.fragment.RegisterFragment;
import epsilon.mobile.daurul.fragment.StoreFragment;
import epsilon.mobile.daurul.fragment.VideoFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainScreenTest extends AppTestCase {

	@Test
	public void loginLandsOnTheTabsAndTabsSwitchByName() throws Exception {
		LoginActivity login = logIn("idris");
		// The login screen's start request is taken from its shadow and replayed, so
		// MainTabActivity gets exactly the intent and extras the login produced.
		Intent next = shadowOf(login).getNextStartedActivity();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();

		// The activity publishes itself in the static CommonUtils.ActivityMain once set up, and
		// assertSame checks that it is this instance and not an earlier one.
		assertSame(main, CommonUtils.ActivityMain);
		assertTrue(main.getCurrentFragment() instanceof StoreFragment);
		// names and shown are parallel arrays: the tab named at index i must show the fragment
		// class at the same index. The loop ends on STORE, which leaves the store shown for the
		// wait below.
		String[] names = { "LIBRARY", "VIDEO", "DAWAH", "ACCOUNT", "STORE" };
		Class<?>[] shown = { LibraryFragment.class, VideoFragment.class, OneMinuteDawahFragment.class, RegisterFragment.class, StoreFragment.class };
		for (int i = 0; i < names.length; i++) {
			main.switchToTab(names[i]);
			assertTrue(names[i], shown[i].isInstance(main.getCurrentFragment()));
			assertTrue(main.getCurrentFragment().isVisible());
		}
		// The store holds three books and lays out two per row (see StoreTest.shownNames), so
		// three books fill exactly 2 rows.
		waitFor("the store's books", () -> ((ViewGroup) main.findViewById(R.id.booksTableLayout)).getChildCount() == 2);
		assertEquals(View.GONE, main.findViewById(R.id.updating).getVisibility());

		main.switchToTab("VIDEO");
		// Leaving the video tab and coming back must offer the category picker again even after
		// the user dismissed it; the isShowing check guards against an older popup.
		waitFor("the category picker", () -> picker() != null && picker().isShowing());
		picker().dismiss();
		main.switchToTab("STORE");
		main.switchToTab("VIDEO");
		assertTrue("the picker is offered again", picker().isShowing());
	}

	/**
	 * Returns the last popup shown anywhere in the application, which may be stale, so callers
	 * also check isShowing.
	 */
	private static PopupWindow picker() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void dawahVideoPlaysOnlyWhileItsTabIsShown() throws Exception {
		// The controller is kept so that this first activity can later be taken through pause,
		// stop and destroy.
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = controller.get();
		main.switchToTab("DAWAH");
		OneMinuteDawahFragment dawah = (OneMinuteDawahFragment) main.getCurrentFragment();
		assertEquals(View.GONE, dawah.getView().findViewById(R.id.btn_skip).getVisibility());
		// Item 0 of the dawah pager adapter is the video page.
		OneMinutePagerFragment video = (OneMinutePagerFragment) dawah.mAdapter.getItem(0);
		waitFor("the video", () -> video.videoView != null && video.videoView.isPlaying());
		assertEquals("https://media.example/One+Minute+Dawah+Final+3.mp4", video.videoView.getVideoURI().toString());
		main.switchToTab("STORE");
		// Leaving the tab must stop playback, not just hide the view.
		assertFalse(video.videoView.isPlaying());

		controller.pause().stop().destroy();
		// A fresh activity after the first one is destroyed must attach the video view to its own
		// view_pager and play there, not in the destroyed screen.
		MainTabActivity again = Robolectric.setupActivity(MainTabActivity.class);
		again.switchToTab("DAWAH");
		View pager = again.findViewById(R.id.view_pager);
		OneMinutePagerFragment shown = (OneMinutePagerFragment) ((OneMinuteDawahFragment) again.getCurrentFragment()).mAdapter.getItem(0);
		waitFor("the video of the main screen opened again", () -> shown.videoView != null && shown.videoView.getParent() == pager && shown.videoView.isPlaying());
	}

	@Test
	public void aDawahPictureSavedAsTheScreenClosesIsStillSaved() throws Exception {
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = controller.get();
		main.switchToTab("DAWAH");
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
		// Share is pressed before the save button, which is then clicked on the main screen.
		main.findViewById(R.id.btn_share).performClick();
		List<Runnable> saves = new ArrayList<>();
		// Background tasks are queued in saves instead of run, so the save can be started only
		// after the activity is gone.
		ShadowPausedAsyncTask.overrideExecutor(saves::add);
		main.findViewById(R.id.btn_save_photo).performClick();
		controller.pause().stop().destroy();
		// The queued save runs only now, after destroy, so it must not depend on the activity
		// still being alive.
		saves.forEach(Runnable::run);
		File saved = new File(Environment.getExternalStorageDirectory(), "Islam4All/be_considerate.jpg");
		byte[] picture = main.getAssets().open("dawah/be_considerate.jpg").readAllBytes();
		// Waiting for the file to reach the asset's length, then 300 ms more, lets any trailing
		// write finish before the bytes are compared.
		waitFor("the picture", () -> saved.length() == picture.length);
		long end = System.currentTimeMillis() + 300;
		waitFor("the save to end", () -> System.currentTimeMillis() > end);
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void menuOpensAboutWhoseTabsSwitchAndClose() throws Exception {
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		// Each getNextStartedActivity call removes the intent it returns, so the later call sees
		// the about intent and not the password one.
		shadowOf(main).clickMenuItem(R.id.menu_change_password);
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_about);
		Intent aboutIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		TextView details = (TextView) about.findViewById(R.id.details_area);
		View contacts = about.findViewById(R.id.contact_area);
		// The about screen opens on the darul tab with contacts hidden; the epsilon tab swaps the
		// details text and shows the contact icons.
		assertEquals(about.getString(R.string.darul_details), details.getText().toString());
		assertEquals(View.GONE, contacts.getVisibility());
		about.findViewById(R.id.about_epsilon_tab).performClick();
		assertEquals(about.getString(R.string.epsilon_details), details.getText().toString());
		assertEquals(View.VISIBLE, contacts.getVisibility());
		about.findViewById(R.id.fb_ico).performClick();
		// The contact icons start a VIEW intent and a SEND intent; only their actions are checked.
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
		about.findViewById(R.id.mail_ico).performClick();
		assertEquals(Intent.ACTION_SEND, shadowOf(about).getNextStartedActivity().getAction());
		about.findViewById(R.id.about_darul_tab).performClick();
		assertEquals(View.GONE, contacts.getVisibility());
		about.findViewById(R.id.btn_close).performClick();
		// Close finishes the about activity rather than starting another screen.
		assertTrue(about.isFinishing());
	}
}
