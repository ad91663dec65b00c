/*
 * Robolectric tests of the intro screen. It is a ViewPager whose first page plays a video and
 * whose other pages show pictures from the assets, with a dot indicator, a share dialog that can
 * save, share or close, and a skip button leading to login. Each test starts from the activity set
 * up in launch. saveCurrentPage opens the share dialog before pressing save, because the save
 * button is only reached through that dialog.
 */
package epsilon.mobile.daurul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import epsilon.mobile.daurul.activity.LoginActivity;
import epsilon.mobile.daurul.activity.OneMinuteDawahActivity;
import epsilon.mobile.daurul.activity.ShareActivity;
import epsilon.mobile.daurul.fragment.OneMinutePagerFragment;
import epsilon.mobile.daurul.util.CirclePageIndicator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class IntroTest extends AppTestCase {
	private OneMinuteDawahActivity intro;
	private ViewPager pager;

	@Before
	public void launch() {
		intro = Robolectric.setupActivity(OneMinuteDawahActivity.class);
		pager = (ViewPager) intro.findViewById(R.id.view_pager);
	}

	@Test
	public void savingThePageOnShowCopiesItsPicture() throws Exception {
		// Page 3 shows be_courteous.jpg, and the saved file must match that asset byte for byte.
		pager.setCurrentItem(3);
		saveCurrentPage();
		waitFor("the save", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Saved the image to SDCard successful.", ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(), "Islam4All/be_courteous.jpg");
		InputStream asset = intro.getAssets().open("dawah/be_courteous.jpg");
		assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void savingTheVideoPageFailsAndOffersTheButtonAgain() throws Exception {
		// Without setCurrentItem the pager stays on page 0, the video, which has no picture to
		// save.
		saveCurrentPage();
		waitFor("the save", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Failed to save file to SDCard.", ShadowToast.getTextOfLatestToast());
		// After a failed save the save button must still be visible for another try.
		assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_save_photo).getVisibility());
	}

	@Test
	public void pagerShowsTheVideoThenThePicturesAndTheDotsFollow() throws Exception {
		CirclePageIndicator dots = (CirclePageIndicator) intro.findViewById(R.id.indicator);
		// Eight pages: the video page at index 0, then the pictures.
		assertEquals(8, pager.getAdapter().getCount());
		OneMinutePagerFragment video = (OneMinutePagerFragment) ((OneMinuteDawahActivity.MyPagerAdapter) pager.getAdapter()).getItem(0);
		// The video page plays the first entry of IMAGE_RESOURCE_ASSETS, parsed as a URI.
		assertEquals(Uri.parse(OneMinuteDawahActivity.IMAGE_RESOURCE_ASSETS[0]), video.videoView.getVideoURI());
		waitFor("the video to start", () -> video.videoView.isPlaying());

		pager.setCurrentItem(2);
		// The indicator must follow the pager on every move, and leaving page 0 must pause the
		// video.
		assertEquals(2, dots.getCurrentPage());
		assertFalse(video.videoView.isPlaying());
		ImageView picture = (ImageView) ((OneMinuteDawahActivity.MyPagerAdapter) pager.getAdapter()).getItem(2).getView();
		// Pictures load asynchronously, so the drawable is waited for rather than checked at once.
		waitFor("the picture", () -> picture.getDrawable() != null);
		pager.setCurrentItem(0);
		assertEquals(0, dots.getCurrentPage());
		// Coming back to page 0 must restart the video.
		assertTrue(video.videoView.isPlaying());
	}

	@Test
	public void theIntroShownAgainAfterARotationPlaysItsOwnVideo() throws Exception {
		// recreate destroys and rebuilds the activity as a rotation would. The wait then asks for
		// the video view of the new adapter's first page, attached to the new pager and playing,
		// so a view left from the old activity does not count.
		ActivityController<OneMinuteDawahActivity> controller = Robolectric.buildActivity(OneMinuteDawahActivity.class).setup();
		controller.recreate();
		ViewPager shown = (ViewPager) controller.get().findViewById(R.id.view_pager);
		OneMinutePagerFragment video = (OneMinutePagerFragment) ((OneMinuteDawahActivity.MyPagerAdapter) shown.getAdapter()).getItem(0);
		waitFor("the video on screen to start", () -> video.videoView != null && video.videoView.getParent() == shown && video.videoView.isPlaying());
	}

	@Test
	public void sharingHandsThePictureOrTheVideoLinkToTheChooser() throws Exception {
		// Page 5 shows be_responsible.jpg, whose bytes the shared stream must match.
		pager.setCurrentItem(5);
		intro.findViewById(R.id.btn_share).performClick();
		intro.findViewById(R.id.btn_share_photo).performClick();
		Intent shareIntent = shadowOf(intro).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());
		// Only the page index is passed, under res_index; -1 is the default and would mean the
		// extra is missing.
		assertEquals(5, shareIntent.getIntExtra("res_index", -1));

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
		// ShareActivity starts a chooser, and the chooser's EXTRA_INTENT is the ACTION_SEND intent
		// offered to other apps.
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(intro.getAssets().open("dawah/be_responsible.jpg").readAllBytes(),
				share.getContentResolver().openInputStream(picture).readAllBytes());
		// The share screen finishes itself once the chooser has been started.
		assertTrue(share.isFinishing());

		// Index 0 is the video, which is shared as its URI text in EXTRA_TEXT instead of as a
		// stream.
		ShareActivity video = Robolectric.buildActivity(ShareActivity.class, new Intent(shareIntent).putExtra("res_index", 0)).setup().get();
		send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(OneMinuteDawahActivity.IMAGE_RESOURCE_ASSETS[0], send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareDialogClosesAndSkipLeadsToLogin() throws Exception {
		// Both the close and the cancel buttons must dismiss the share dialog; each round reopens
		// it first.
		for (int button : new int[] { R.id.btn_close, R.id.btn_cancel }) {
			intro.findViewById(R.id.btn_share).performClick();
			View dialogButton = intro.findViewById(button);
			assertTrue(dialogButton.isShown());
			dialogButton.performClick();
			// The button may leave the view tree or just stop being shown; either counts as
			// closed.
			waitFor("the dialog to close", () -> intro.findViewById(button) == null || !intro.findViewById(button).isShown());
		}
		intro.findViewById(R.id.btn_skip).performClick();
		// Skip opens the login screen and finishes the intro.
		assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	private void saveCurrentPage() {
		intro.findViewById(R.id.btn_share).performClick();
		intro.findViewById(R.id.btn_save_photo).performClick();
	}
}
