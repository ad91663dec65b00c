/*
 * Robolectric tests of the video tab and of RemoteVideoService: a category is chosen from a popup,
 * videos load in pages as the list scrolls, search filters what is loaded, an empty list reloads
 * when connectivity returns, and free, priced, account-only and subscription videos lead to
 * playing, buying or an account prompt. Purchases are accepted only once the server has marked
 * their receipt as paid. openCategory fills the main and list fields, and row renders adapter
 * views afresh so checks read the adapter's current state.
 */
package epsilon.mobile.daurul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.activity.VitamioPlayerActivity;
import epsilon.mobile.daurul.entity.Video;
import epsilon.mobile.daurul.fragment.VideoFragment;
import epsilon.mobile.daurul.service.RemoteVideoService;

import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestCase {
	private MainTabActivity main;
	private ListView list;

	@Test
	public void aChosenCategoryListsItsVideosAndAFreeOnePlays() throws Exception {
		openCategory("Lectures");
		assertEquals("Lectures", ((TextView) main.findViewById(R.id.tvCategoryName)).getText().toString());
		// Lectures has three videos; the first is free and plays, the second is priced and offers
		// buying.
		assertEquals(List.of("Patience", "Gratitude", "Kindness"), titles());
		assertEquals("Imam Yusuf", text(row(0), R.id.author));
		assertEquals(main.getString(R.string.free), text(row(0), R.id.price_value));
		assertEquals("$0.99", text(row(1), R.id.price_value));
		assertEquals(main.getString(R.string.text_buy), text(row(1), R.id.btn_play));

		row(0).findViewById(R.id.btn_play).performClick();
		// Playing first fetches the video's link in the background, so the started activity is
		// waited for before being taken.
		waitFor("the link", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VitamioPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player is given a URL built from the inherited server's address.
		assertEquals(server.getAddress() + "/media/lec-1.mp4", play.getStringExtra("video_url"));

		VitamioPlayerActivity player = Robolectric.buildActivity(VitamioPlayerActivity.class, play).setup().get();
		idle();
		assertEquals(View.GONE, player.findViewById(R.id.prb_loading).getVisibility());
		assertTrue(((VideoView) player.findViewById(R.id.surface_view)).isPlaying());
		// An empty URL must make the player finish at once and show the invalid-URL toast.
		VitamioPlayerActivity empty = Robolectric.buildActivity(VitamioPlayerActivity.class, new Intent(play).putExtra("video_url", "")).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals("Invalid Video URL. Please try again!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndSearchFiltersLoadedVideos() throws Exception {
		openCategory("Stories");
		// The first page holds 10 videos.
		assertEquals(10, list.getAdapter().getCount());
		SearchView search = (SearchView) main.getCurrentFragment().getView().findViewById(R.id.searchBox);
		// The filter is set before paging. Page 2 is first refused, then served again after the
		// list scrolls back to the top and down once more, since a failed page is only retried on
		// a later scroll.
		search.setQuery("story 0", false);
		server.refuse("/api/video");
		list.setSelection(8);
		long failed = System.currentTimeMillis() + 500;
		waitFor("the failed page", () -> System.currentTimeMillis() > failed);
		server.reset();
		list.setSelection(0);
		list.setSelection(8);
		long loaded = System.currentTimeMillis() + 500;
		waitFor("page 2 again", () -> System.currentTimeMillis() > loaded);
		// "story 0" keeps Story 01 to Story 09, nine videos; the page 2 videos Story 11 and 12 do
		// not match, so a loaded page must still be filtered.
		assertEquals("the search still filters", 9, titles().size());

		search.setQuery("", false);
		waitFor("page 2", () -> list.getAdapter().getCount() == 12);
		assertEquals("Story 12", titles().get(11));
		search.setQuery("story 1", false);
		// "story 1" matches Story 10, 11 and 12 only; Story 01 contains "story 0" instead.
		assertEquals(List.of("Story 10", "Story 11", "Story 12"), titles());
		search.setQuery("SHEIKH", false);
		// No title contains "SHEIKH", so all 12 remaining means the filter also looks at another
		// field of each video.
		assertEquals(12, titles().size());
	}

	@Test
	public void anEmptyListIsReloadedWhenTheNetworkComesBack() throws Exception {
		// With the video API refused the chosen category stays empty; the connectivity broadcast
		// after reset must load its three videos.
		server.refuse("/api/video");
		main = Robolectric.setupActivity(MainTabActivity.class);
		main.switchToTab("VIDEO");
		list = (ListView) main.findViewById(R.id.listview);
		waitFor("the categories", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		chooseCategory("Lectures");
		long end = System.currentTimeMillis() + 500;
		waitFor("a while", () -> System.currentTimeMillis() > end);
		assertTrue(list.getAdapter().isEmpty());

		server.reset();
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the reload", () -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void subscribeBarShowsWhileTheFirstVideoIsPaidAndNeedsAnAccount() throws Exception {
		openCategory("Lectures");
		// The bar stays hidden for Lectures, whose first video is free, and shows for Stories,
		// whose first video is priced; without a login, subscribing asks for an account.
		assertEquals(View.GONE, main.findViewById(R.id.v_subcribe).getVisibility());
		chooseCategory("Stories");
		waitFor("the stories", () -> titles().contains("Story 01"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.v_subcribe).getVisibility());
		main.findViewById(R.id.btn_subcribe).performClick();
		AccountTest.assertDialog(main.getString(R.string.subscription_dialog_message_require_account_to_buy));
	}

	@Test
	public void aVideoNeedingAnAccountAsksForOneAndUnpaidBuyingIsRefused() throws Exception {
		openCategory("Lectures");
		// Row 2 is the video that requires registering (see the service test), so it asks for an
		// account; row 1 is priced, and the unsold purchase is refused with its SKU recorded.
		row(2).findViewById(R.id.btn_play).performClick();
		AccountTest.assertDialog(main.getString(R.string.video_dialog_message_require_account));

		row(1).findViewById(R.id.btn_play).performClick();
		waitFor("the refusal", () -> "Sorry, there was a problem while purchasing this video".equals(AccountTest.dialogMessage()));
		assertEquals("com.darul.video.lec-2", billing.getLastSku());
	}

	@Test
	public void soldVideosAndSubscriptionsCountOnlyWithAPaidReceipt() throws Exception {
		logIn("karim");
		openCategory("Stories");
		billing.sellWith(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		row(0).findViewById(R.id.btn_play).performClick();
		// The unpaid receipt is rejected, so after 800 ms the row still offers buying.
		main.onActivityResult(1001, Activity.RESULT_OK, purchase("com.darul.video.sto-01", "unpaid receipt"));
		long end = System.currentTimeMillis() + 800;
		waitFor("the refusal", () -> System.currentTimeMillis() > end);
		assertEquals(main.getString(R.string.text_buy), text(row(0), R.id.btn_play));

		Intent paid = purchase("com.darul.video.sto-01", "paid receipt");
		server.markReceiptPaid(paid.getStringExtra("INAPP_PURCHASE_DATA"));
		main.onActivityResult(1001, Activity.RESULT_OK, paid);
		waitFor("the purchase", () -> main.getString(R.string.play).equals(text(row(0), R.id.btn_play)));
		// The paid purchase unlocks only its own video; row 2 still offers buying until the
		// subscription below.
		assertEquals(main.getString(R.string.text_buy), text(row(2), R.id.btn_play));

		main.findViewById(R.id.btn_subcribe).performClick();
		assertEquals("com.epsilon.darul.video.subscription2", billing.getLastSku());
		Intent subscription = purchase("com.epsilon.darul.video.subscription2", "paid subscription");
		server.markReceiptPaid(subscription.getStringExtra("INAPP_PURCHASE_DATA"));
		// A paid subscription hides the bar and unlocks the other paid videos.
		main.onActivityResult(1002, Activity.RESULT_OK, subscription);
		waitFor("the subscription", () -> main.findViewById(R.id.v_subcribe).getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.play), text(row(2), R.id.btn_play));
	}

	@Test
	public void aVideoSoldAfterTheStoreRefusedAnIssueIsBought() throws Exception {
		logIn("karim");
		main = Robolectric.setupActivity(MainTabActivity.class);
		ViewGroup books = (ViewGroup) main.findViewById(R.id.booksTableLayout);
		waitFor("the store", () -> books.getChildCount() > 0 && main.findViewById(R.id.updating).getVisibility() == View.GONE);
		// A refused issue purchase in the store must not stop a later video purchase from going
		// through.
		books.getChildAt(0).findViewById(R.id.row_item_2).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.download_buy_btn).performClick();
		waitFor("the refusal", () -> "Sorry, there was a problem while purchasing this issue".equals(AccountTest.dialogMessage()));

		openCategory("Stories");
		billing.sellWith(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		row(0).findViewById(R.id.btn_play).performClick();
		Intent paid = purchase("com.darul.video.sto-01", "paid receipt");
		server.markReceiptPaid(paid.getStringExtra("INAPP_PURCHASE_DATA"));
		main.onActivityResult(1001, Activity.RESULT_OK, paid);
		waitFor("the purchase", () -> main.getString(R.string.play).equals(text(row(0), R.id.btn_play)));
	}

	@Test
	public void theServiceReadsVideosAndReportsEmptyPages() throws Exception {
		// The service is driven directly, with an anonymous listener collecting each reply.
		RemoteVideoService service = new RemoteVideoService();
		final List<List<Video>> pages = new ArrayList<List<Video>>();
		final List<List<String>> categories = new ArrayList<List<String>>();
		final List<List<String>> purchased = new ArrayList<List<String>>();
		service.setOnGetVideoList(new RemoteVideoService.OnGetVideoListFinish() {
			public void onGetVideoListSucess(List<Video> videos) { pages.add(videos); }
			public void onGetVideoListFailure() { }
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void onGetPurchagedVideoListSucess(List productIds) { purchased.add(productIds); }
			public void onGetCategoryListSucess(List<String> list) { categories.add(list); }
		});
		service.getCategories();
		// With these arguments the first video returned is Kindness, the third Lectures video; its
		// thumbnail is derived from the category name.
		service.getVideos(2, 2, "", "Lectures");
		waitFor("the replies", () -> categories.size() == 1 && pages.size() == 1);
		assertEquals(List.of("Lectures", "Stories"), categories.get(0));
		Video kindness = pages.get(0).get(0);
		assertEquals("Kindness", kindness.getTitle());
		assertEquals("com.darul.video.lec-3", kindness.getProductId());
		assertTrue(kindness.isRequireRegister());
		assertEquals(server.getAddress() + "/thumbs/Lectures.jpg", kindness.getThumbnail());
		// Arguments past the end of the category and a user with no purchases both come back as
		// empty lists, not failures.
		service.getVideos(9, 10, "", "Lectures");
		service.getPurchagedVideos("", "nobody", "Lectures");
		waitFor("the empty page and no purchases", () -> pages.size() == 2 && purchased.size() == 1);
		assertTrue(pages.get(1).isEmpty());
		assertTrue(purchased.get(0).isEmpty());
	}

	/**
	 * Builds a billing result with response code 0 and JSON purchase data naming the product and
	 * receipt; the whole purchase-data string is what the tests hand to server.markReceiptPaid.
	 */
	private static Intent purchase(String productId, String receipt) {
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\",\"receipt\":\"" + receipt + "\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "signature");
	}

	private void openCategory(String category) throws Exception {
		// An activity already opened by the test is reused, so earlier state such as a refused
		// store purchase carries over.
		if (main == null) {
			main = Robolectric.setupActivity(MainTabActivity.class);
		}
		main.switchToTab("VIDEO");
		list = (ListView) main.findViewById(R.id.listview);
		// The category popup opens on its own when the tab is shown; it must be showing before a
		// category is chosen.
		waitFor("the categories", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		chooseCategory(category);
		waitFor("the videos", () -> list.getAdapter().getCount() > 0);
	}

	private void chooseCategory(String category) {
		// The category button reopens the popup, and the option is found by the tag equal to the
		// category name.
		main.findViewById(R.id.btnCategory).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewWithTag(category).performClick();
	}

	/**
	 * Passing no convertView builds a new row from the adapter each time, so the row reflects the
	 * adapter's current data rather than the list's on-screen children.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(text(row(i), R.id.title));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
