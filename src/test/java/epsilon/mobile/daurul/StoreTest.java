/*
 * Robolectric tests of the store tab: the issue list loads from the server into two-column table
 * rows and is cached through LocalIssueService, a cached list is refreshed when online or when
 * connectivity returns, books and magazines are browsed and searched, and the preview button
 * follows each issue's state through download and purchase. Purchases go through the inherited
 * billing helper and server, and each activity result is handed to the activity directly.
 * openStore, previewButton and shownNames read everything from the live views of the activity held
 * in main.
 */
package epsilon.mobile.daurul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.fragment.LibraryFragment;
import epsilon.mobile.daurul.service.LocalIssueService;
import epsilon.mobile.daurul.service.LocalService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StoreTest extends AppTestCase {
	/**
	 * Set by each test, either through openStore or directly; every helper reads the views of this
	 * activity.
	 */
	private MainTabActivity main;

	@Test
	public void firstLoadShowsTheBooksFromTheServerAndCachesThem() throws Exception {
		openStore();
		assertEquals(View.GONE, main.findViewById(R.id.updating).getVisibility());
		// Names come row by row, left item before right, so the three books fill one full row and
		// one half row.
		assertEquals(List.of("Forty Hadith", "Stories of the Prophets", "Prayer Guide"), shownNames(R.id.booksTableLayout));
		View firstRow = table(R.id.booksTableLayout).getChildAt(0);
		assertEquals("A short commentary", text(firstRow, R.id.video_upload_date));
		// The right-hand item of the first row is the second book; its price tier is read from
		// issue_price_2, while the first book's description sits in the view with id
		// video_upload_date.
		assertEquals("Tier 3", text(firstRow, R.id.issue_price_2));
		// Covers arrive in the background; the first and last book are waited for.
		waitFor("the covers", () -> LocalIssueService.checkCoverExisted("book-01") && LocalIssueService.checkCoverExisted("book-03"));
		waitFor("the cache", () -> LocalIssueService.getStoreIssues().size() == 3);
		// The cache keeps the server's order and its product ids, unlike the "product."-prefixed
		// ids made by issue().
		assertEquals("com.darul.book.02", LocalIssueService.getStoreIssues().get(1).getProductId());
	}

	@Test
	public void magazinesComeBySeriesAndSearchFiltersByName() throws Exception {
		openStore();
		main.findViewById(R.id.magazine_cate).performClick();
		// Rows may appear before their names are filled, so blank names are waited out too.
		waitFor("the magazines", () -> shownNames(R.id.issuesTableLayout).size() == 2
				&& !shownNames(R.id.issuesTableLayout).contains(""));
		assertEquals(List.of("The Muslim Reader Vol. 1", "The Muslim Reader Vol. 2"), shownNames(R.id.issuesTableLayout));
		// Only one category's table is shown at a time.
		assertEquals(View.GONE, main.findViewById(R.id.booksTableLayout).getVisibility());
		main.findViewById(R.id.radioTC).performClick();
		assertEquals(List.of("Teens Crossroads 1", "Teens Crossroads 2"), shownNames(R.id.issuesTableLayout));
		((SearchView) main.findViewById(R.id.searchBox)).setQuery("ROADS 2", false);
		assertEquals(List.of("Teens Crossroads 2"), shownNames(R.id.issuesTableLayout));

		main.findViewById(R.id.book_cate).performClick();
		((SearchView) main.findViewById(R.id.searchBox)).setQuery("guide", false);
		assertEquals(List.of("Prayer Guide"), shownNames(R.id.booksTableLayout));
	}

	@Test
	public void aCachedStoreIsRefreshedFromTheServerWhenOnline() throws Exception {
		// A single stale book is cached before the screen opens; the online load must replace it
		// with the server's three.
		IssueInfo cached = issue("book-01", "An old title", "Free");
		cached.setIssueType(IssueInfo.ISSUE_TYPE_BOOK);
		LocalIssueService.saveIssuesToStore(new IssueInfo[] { cached });
		main = Robolectric.setupActivity(MainTabActivity.class);
		waitFor("the refresh", () -> shownNames(R.id.booksTableLayout).equals(List.of("Forty Hadith", "Stories of the Prophets", "Prayer Guide")));
		waitFor("the cache", () -> LocalIssueService.getStoreIssues().size() == 3);
		assertEquals("Forty Hadith", LocalIssueService.getStoreIssues().get(0).getName());
	}

	@Test
	public void anOfflineCachedStoreIsRefreshedWhenTheNetworkComesBack() throws Exception {
		IssueInfo cached = issue("book-01", "An old title", "Free");
		cached.setIssueType(IssueInfo.ISSUE_TYPE_BOOK);
		LocalIssueService.saveIssuesToStore(new IssueInfo[] { cached });
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network means offline, so after half a second the cached title is still
		// the only one shown.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main = Robolectric.setupActivity(MainTabActivity.class);
		long end = System.currentTimeMillis() + 500;
		waitFor("a while", () -> System.currentTimeMillis() > end);
		assertEquals(List.of("An old title"), shownNames(R.id.booksTableLayout));

		// Connectivity is restored and the broadcast sent by hand; the screen's receiver must
		// trigger the refresh.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the refresh", () -> shownNames(R.id.booksTableLayout).equals(List.of("Forty Hadith", "Stories of the Prophets", "Prayer Guide")));
	}

	@Test
	public void theStickyConnectivityBroadcastLoadsTheStoreOnce() throws Exception {
		// A sticky broadcast is delivered again when the screen registers for it. After 1.5 s
		// exactly three names must remain; a second load appending rows would show six.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		main = Robolectric.setupActivity(MainTabActivity.class);
		waitFor("the store", () -> shownNames(R.id.booksTableLayout).size() >= 3);
		long end = System.currentTimeMillis() + 1500;
		waitFor("a while", () -> System.currentTimeMillis() > end);
		assertEquals(List.of("Forty Hadith", "Stories of the Prophets", "Prayer Guide"), shownNames(R.id.booksTableLayout));
	}

	@Test
	public void previewButtonFollowsTheIssueState() throws Exception {
		openStore();
		// In row 0, column 1 is the free first book (download) and column 2 the second, priced
		// book (buy).
		assertEquals(main.getString(R.string.text_download), previewButton(0, 1).getText());
		assertEquals(main.getString(R.string.text_buy), previewButton(0, 2).getText());

		// An issue counts as downloaded once it is registered locally and its PDF exists; row 1,
		// column 1 is the third book.
		IssueInfo downloaded = issue("book-03", "Prayer Guide", "Free");
		LocalIssueService.addLocalIssue(downloaded);
		new File(LocalService.LOCAL_DIRECTORY + "book-03.pdf").createNewFile();
		assertEquals(main.getString(R.string.text_view), previewButton(1, 1).getText());

		// An issue marked as being downloaded shows "downloading", and pressing it goes to the
		// library tab.
		GlobalNotifier.getInstance().addToBeingDownloadedIssue("book-01");
		Button downloading = previewButton(0, 1);
		assertEquals(main.getString(R.string.text_downloading), downloading.getText());
		downloading.performClick();
		assertTrue(main.getCurrentFragment() instanceof LibraryFragment);
	}

	@Test
	public void buyingIsRefusedWhileTheStoreAnswersUnpaid() throws Exception {
		openStore();
		// Without sellWith the billing helper refuses the sale, yet the requested SKU is still
		// recorded and no download may start.
		previewButton(0, 2).performClick();
		waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Sorry, there was a problem while purchasing this issue", AccountTest.dialogMessage());
		assertEquals("com.darul.book.02", billing.getLastSku());
		assertFalse(GlobalNotifier.getInstance().checkBeingDownloaded("book-02"));
	}

	@Test
	public void aSoldIssueIsGrantedByTheServerAndDownloaded() throws Exception {
		openStore();
		// sellWith makes the sale go ahead and the server records the purchase; the activity
		// result is delivered by hand because the pending intent is never run.
		billing.sellWith(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		server.recordIssuePurchase("book-02");
		previewButton(0, 2).performClick();
		main.onActivityResult(1001, Activity.RESULT_OK, new Intent());
		waitFor("the download", () -> LocalIssueService.issueDownloaded("book-02"));
		assertTrue(main.getCurrentFragment() instanceof LibraryFragment);
	}

	@Test
	public void aPurchaseTheServerCannotVerifyDownloadsNothing() throws Exception {
		openStore();
		// Here the server has no record of the purchase, so after a second nothing is marked or
		// written.
		billing.sellWith(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		previewButton(0, 2).performClick();
		main.onActivityResult(1001, Activity.RESULT_OK, new Intent());
		long end = System.currentTimeMillis() + 1000;
		waitFor("the refusal", () -> System.currentTimeMillis() > end);
		assertFalse(GlobalNotifier.getInstance().checkBeingDownloaded("book-02"));
		assertFalse(new File(LocalService.LOCAL_DIRECTORY + "book-02.pdf").exists());
	}

	@Test
	public void aFailedIssueListEndsTheLoadingAndTheUpdatingMark() throws Exception {
		// A refused issue list must still hide both the updating mark and the loading indicator.
		server.refuse("/api/v1/info/allissues/");
		main = Robolectric.setupActivity(MainTabActivity.class);
		waitFor("the failure", () -> main.findViewById(R.id.updating).getVisibility() == View.GONE
				&& main.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aCoverThatCannotBeHadIsNotAskedForOverAndOver() throws Exception {
		server.refuse("/api/v1/download/cover/");
		openStore();
		long end = System.currentTimeMillis() + 500;
		waitFor("a while", () -> System.currentTimeMillis() > end);
		// Six allows at most two requests for each of the three covers within half a second.
		assertTrue(server.calls("/api/v1/download/cover/") <= 6);
	}

	@Test
	public void aFailedIssueInfoEndsTheUpdatingMark() throws Exception {
		server.refuse("/api/v1/info/issue/");
		main = Robolectric.setupActivity(MainTabActivity.class);
		// The covers come with the ids, which set the mark; as no info completes, only the failure
		// path takes it down.
		waitFor("the failure", () -> LocalIssueService.checkCoverExisted("book-03")
				&& main.findViewById(R.id.updating).getVisibility() == View.GONE);
		// With every issue info refused, no rows are drawn and nothing is cached.
		assertEquals(0, table(R.id.booksTableLayout).getChildCount());
		assertTrue(LocalIssueService.getStoreIssues().isEmpty());
	}

	/**
	 * Ready once three names are shown and the updating mark is gone, so later reads see a settled
	 * table.
	 */
	private void openStore() throws Exception {
		main = Robolectric.setupActivity(MainTabActivity.class);
		waitFor("the store", () -> shownNames(R.id.booksTableLayout).size() == 3
				&& main.findViewById(R.id.updating).getVisibility() == View.GONE);
	}

	/** Opens the preview of the issue in the given row and column and returns its button. */
	private Button previewButton(int row, int column) {
		table(R.id.booksTableLayout).getChildAt(row).findViewById(column == 1 ? R.id.row_item_1 : R.id.row_item_2).performClick();
		idle();
		Dialog preview = ShadowDialog.getLatestDialog();
		return (Button) preview.findViewById(R.id.download_buy_btn);
	}

	private ViewGroup table(int id) {
		return (ViewGroup) main.findViewById(id);
	}

	/**
	 * The right item is counted only when visible, so a row whose right item is hidden contributes
	 * one name.
	 */
	private List<String> shownNames(int tableId) {
		List<String> names = new ArrayList<String>();
		ViewGroup table = table(tableId);
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			names.add(text(row, R.id.issue_name));
			if (row.findViewById(R.id.row_item_2).getVisibility() == View.VISIBLE) {
				names.add(text(row, R.id.issue_name_2));
			}
		}
		return names;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Builds an issue with an empty description and a "product."-prefixed product id; callers set
	 * its type when they need one.
	 */
	static IssueInfo issue(String id, String name, String priceTier) {
		IssueInfo issue = new IssueInfo();
		issue.setIssueId(id);
		issue.setName(name);
		issue.setDescription("");
		issue.setProductId("product." + id);
		issue.setPriceTier(priceTier);
		return issue;
	}
}
