/*
 * Robolectric tests of the library tab and the local issue store behind it. They cover downloads
 * started through GlobalNotifier, the two-column grid, pause, resume, cancel and removal, opening
 * a book in the PDF reader, and reading and writing the local issue lists. Most tests build
 * MainTabActivity through startDownload and look up the library fragment's view afresh through
 * library(), since that view can be rebuilt. Slow downloads use the server's per-chunk delay, so
 * the test can act while a transfer is under way.
 */
package epsilon.mobile.daurul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.android.gms.analytics.Tracker;

import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.entity.IssueInfo;
import epsilon.mobile.daurul.fragment.LibraryFragment;
import epsilon.mobile.daurul.service.LocalIssueService;
import epsilon.mobile.daurul.service.LocalService;
import epsilon.mobile.daurul.util.ListContentParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LibraryTest extends AppTestCase {
	private MainTabActivity main;

	@Test
	public void aFreeIssueDownloadsWholeAndJoinsTheLibrary() throws Exception {
		IssueInfo issue = StoreTest.issue("book-01", "Forty Hadith", "Free");
		// Starting a download switches the main screen to the library tab, and the id stays marked
		// as being downloaded until the file is complete.
		startDownload(issue, null);
		assertTrue(main.getCurrentFragment() instanceof LibraryFragment);
		assertTrue(GlobalNotifier.getInstance().checkBeingDownloaded("book-01"));
		waitFor("the download", () -> LocalIssueService.issueDownloaded("book-01"));
		// The local PDF must equal the server's copy byte for byte.
		assertArrayEquals(serverPdf("book-01"), pdf("book-01"));
		assertFalse(GlobalNotifier.getInstance().checkBeingDownloaded("book-01"));
		assertEquals("Forty Hadith", LocalIssueService.getLibraryIssues().get(0).getName());
		// A finished issue's row carries a remove icon.
		assertTrue(library().findViewById(R.id.remove_icon) != null);

		library().findViewById(R.id.row_item).performClick();
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), read.getComponent().getClassName());
		// The reader is opened on the local path: LOCAL_DIRECTORY, then the id, then .pdf.
		assertEquals(LocalService.LOCAL_DIRECTORY + "book-01.pdf", read.getData().toString());
		MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, read).setup().get();
		// The reader's text starts with the issue name and the file name, so both were passed to
		// it.
		assertTrue(reader.getShownText().toString().startsWith("Forty Hadith\nbook-01.pdf"));
		// Opening the book must also record an analytics hit, the latest one, labelled with the
		// book's name.
		Tracker tracker = ((DarulApplication) main.getApplication()).getTracker(DarulApplication.TrackerName.APP_TRACKER);
		Map<String, String> hit = tracker.getHits().get(tracker.getHits().size() - 1);
		assertEquals("Open book Forty Hadith", hit.get("label"));
	}

	@Test
	public void theGridShowsTheListedIssuesTwoARowAndEditShowsTheirMenus() throws Exception {
		for (String id : new String[] { "a", "b", "c" }) {
			// The issues are written straight to the local store, so the grid is built without any
			// download.
			LocalIssueService.addLocalIssue(StoreTest.issue(id, "Issue " + id, "Free"));
		}
		main = Robolectric.setupActivity(MainTabActivity.class);
		main.switchToTab("LIBRARY");
		ViewGroup grid = (ViewGroup) library().findViewById(R.id.issuesTableLayout);
		// Two issues to a row: three issues give two rows, and the second row's second cell is
		// made invisible rather than removed.
		assertEquals(2, grid.getChildCount());
		assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.row_item_2).getVisibility());
		View menu = grid.getChildAt(0).findViewById(R.id.option_menu);
		// Option menus stay hidden until edit mode, and the edit button then reads done.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		library().findViewById(R.id.btn_edit).performClick();
		assertEquals(main.getString(R.string.done), ((TextView) library().findViewById(R.id.btn_edit)).getText().toString());
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.option_menu).getVisibility());

		Fragment shown = main.getSupportFragmentManager().findFragmentByTag("LIBRARY");
		// Detaching and attaching the fragment rebuilds its view; after edit is toggled again the
		// new grid must still have two rows, not a second copy of each issue.
		main.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
		library().findViewById(R.id.btn_edit).performClick();
		ViewGroup rebuilt = (ViewGroup) library().findViewById(R.id.issuesTableLayout);
		assertEquals("a new view shows each issue once", 2, rebuilt.getChildCount());

		// A 500 ms delay per chunk keeps this download running while the menus are checked.
		server.setFileChunkDelayMillis(500);
		GlobalNotifier.downloadIssue(StoreTest.issue("book-01", "Forty Hadith", "Free"), null);
		// Edit is toggled off and on so the menus are laid out again with the downloading issue
		// present.
		library().findViewById(R.id.btn_edit).performClick();
		library().findViewById(R.id.btn_edit).performClick();
		// The fourth issue falls in the second column of the second row, and its menu must show
		// there as in the first column.
		View downloading = ((ViewGroup) rebuilt.getChildAt(1).findViewById(R.id.row_item_2)).getChildAt(0);
		assertEquals("a download in the second column keeps its menu", View.VISIBLE, downloading.findViewById(R.id.option_menu).getVisibility());
		downloading.findViewById(R.id.cancel).performClick();
		// Cancelling leaves no transfer running when the test ends.
		waitFor("the cancel", () -> !GlobalNotifier.getInstance().checkBeingDownloaded("book-01"));
	}

	@Test
	public void pauseHoldsTheTransferAndResumeCompletesTheFile() throws Exception {
		TextView percent = startSlowDownload(StoreTest.issue("book-01", "Forty Hadith", "Free"));
		library().findViewById(R.id.pause_resume).performClick();
		// The label read just after pause must not change over the next 600 ms, which is longer
		// than one 500 ms chunk.
		String paused = percent.getText().toString();
		long end = System.currentTimeMillis() + 600;
		waitFor("a while", () -> System.currentTimeMillis() > end);
		assertEquals(paused, percent.getText().toString());
		// A paused download must not count as downloaded.
		assertFalse(LocalIssueService.issueDownloaded("book-01"));

		library().findViewById(R.id.pause_resume).performClick();
		waitFor("the download", () -> LocalIssueService.issueDownloaded("book-01"));
		// After resume the file must be complete and equal to the server's copy.
		assertArrayEquals(serverPdf("book-01"), pdf("book-01"));
	}

	@Test
	public void cancelStopsTheTransferAndRemovesTheItem() throws Exception {
		startSlowDownload(StoreTest.issue("book-03", "Prayer Guide", "Free"));
		library().findViewById(R.id.cancel).performClick();
		// The grid emptying shows the item is gone; the download marker, the library entry and the
		// partial PDF must be gone as well.
		waitFor("the cancel", () -> ((ViewGroup) library().findViewById(R.id.issuesTableLayout)).getChildCount() == 0);
		assertFalse(GlobalNotifier.getInstance().checkBeingDownloaded("book-03"));
		assertTrue(LocalIssueService.getLibraryIssues().isEmpty());
		assertFalse(new File(LocalService.LOCAL_DIRECTORY + "book-03.pdf").exists());
	}

	@Test
	public void aRefusedOrFailedDownloadIsDroppedWithOneDialog() throws Exception {
		IssueInfo paid = StoreTest.issue("book-02", "Stories of the Prophets", "Tier 3");
		// The paid issue is requested with a null token, and the server refuses it.
		startDownload(paid, null);
		waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Failed to download the issue. Please check your Internet connection.", AccountTest.dialogMessage());
		assertEquals(0, ((ViewGroup) library().findViewById(R.id.issuesTableLayout)).getChildCount());
		// After the refusal the paid issue still counts as authorized; below, the free issue whose
		// transfer was cut does not.
		assertTrue(LocalIssueService.hasBeenAuthorized("book-02"));

		// Keeping the first dialog shows that the later failure, from a cut transfer, adds no
		// dialog: the latest dialog is still the same object.
		Dialog first = ShadowDialog.getLatestDialog();
		server.cutFileTransfers();
		GlobalNotifier.downloadIssue(StoreTest.issue("book-01", "Forty Hadith", "Free"), null);
		waitFor("the failure", () -> !GlobalNotifier.getInstance().checkBeingDownloaded("book-01"));
		assertEquals(first, ShadowDialog.getLatestDialog());
		assertEquals(0, ((ViewGroup) library().findViewById(R.id.issuesTableLayout)).getChildCount());
		assertFalse(LocalIssueService.hasBeenAuthorized("book-01"));
	}

	@Test
	public void aDownloadFailingAfterTheScreenClosedShowsNoDialog() throws Exception {
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		GlobalNotifier.downloadIssue(StoreTest.issue("book-02", "Stories of the Prophets", "Tier 3"), null);
		// The screen is paused, stopped and destroyed while the refusal is still pending, and no
		// dialog may appear when it arrives.
		controller.pause().stop().destroy();
		waitFor("the refusal", () -> !GlobalNotifier.getInstance().checkBeingDownloaded("book-02"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void removeAsksFirstThenDeletesTheIssue() throws Exception {
		IssueInfo issue = StoreTest.issue("book-01", "Forty Hadith", "Free");
		startDownload(issue, null);
		waitFor("the download", () -> LocalIssueService.issueDownloaded("book-01"));
		library().findViewById(R.id.btn_edit).performClick();
		library().findViewById(R.id.remove_icon).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Cancelling the confirmation must keep the file; only OK deletes it, its library entry
		// and its grid item.
		confirm.findViewById(R.id.btn_cancel).performClick();
		idle();
		assertTrue(LocalIssueService.issueDownloaded("book-01"));

		library().findViewById(R.id.remove_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		idle();
		assertFalse(new File(LocalService.LOCAL_DIRECTORY + "book-01.pdf").exists());
		assertTrue(LocalIssueService.getLibraryIssues().isEmpty());
		assertEquals(0, ((ViewGroup) library().findViewById(R.id.issuesTableLayout)).getChildCount());
	}

	@Test
	public void contentListGivesEachFileItsKey() {
		// Each file entry pairs a key with a path, and each getter returns the key of the entry
		// with its path: meta.zip, main.xml, package.xml or issue.pdf.
		ListContentParser parser = new ListContentParser("<?xml version=\"1.0\"?><list>"
				+ "<file><key>k1</key><path>meta.zip</path></file><file><key>k2</key><path>main.xml</path></file>"
				+ "<file><key>k3</key><path>package.xml</path></file><file><key>k4</key><path>issue.pdf</path></file></list>");
		assertEquals("k1", parser.getMetaZipFile().getKey());
		assertEquals("k2", parser.getMainFile().getKey());
		assertEquals("k3", parser.getPackageFile().getKey());
		assertEquals("k4", parser.getPdfFile().getKey());
		// A list with no PDF entry gives null instead of throwing.
		assertNull(new ListContentParser("<list><file><key>k1</key><path>meta.zip</path></file></list>").getPdfFile());
	}

	@Test
	public void localFilesKeepTheLibraryAndTheStore() throws Exception {
		IssueInfo issue = StoreTest.issue("x1", "Issue x1", "Tier 1");
		// A null author and the book type check that both survive a write and a read of the store.
		issue.setAuthor(null);
		issue.setIssueType(IssueInfo.ISSUE_TYPE_BOOK);
		LocalIssueService.addLocalIssue(issue);
		LocalIssueService.addLocalIssue(StoreTest.issue("x2", "Issue x2", "Free"));
		// Being listed is not enough; issueDownloaded also needs the PDF file on disk.
		assertFalse("listed without its PDF", LocalIssueService.issueDownloaded("x1"));
		new File(LocalService.LOCAL_DIRECTORY + "x1.pdf").createNewFile();
		assertTrue(LocalIssueService.issueDownloaded("x1"));
		File library = new File(LocalService.LOCAL_DIRECTORY + "local-issues.xml");
		byte[] whole = Files.readAllBytes(library.toPath());
		// A cut-off document must read as an empty list rather than throw, and restoring the saved
		// bytes brings back an entry equal to the one added.
		Files.write(library.toPath(), "<issues><issue><id>x".getBytes());
		assertTrue("a cut-off file reads as empty", LocalIssueService.getLibraryIssues().isEmpty());
		Files.write(library.toPath(), whole);
		IssueInfo read = LocalIssueService.getLibraryIssues().get(0);
		assertEquals(issue, read);
		assertNull(read.getAuthor());
		assertEquals(IssueInfo.ISSUE_TYPE_BOOK, read.getIssueType());

		// Removing an issue drops its entry and deletes its PDF, leaving the other issue listed.
		LocalIssueService.removeIssue("x1");
		assertEquals(1, LocalIssueService.getLibraryIssues().size());
		assertFalse(new File(LocalService.LOCAL_DIRECTORY + "x1.pdf").exists());

		// Authorization is recorded apart from the library list, and only saveAuthorizedIssue sets
		// it here.
		assertFalse(LocalIssueService.hasBeenAuthorized("x1"));
		LocalIssueService.saveAuthorizedIssue(issue);
		assertTrue(LocalIssueService.hasBeenAuthorized("x1"));

		// The store keeps one issue per id, so these three give two. A later save replaces the
		// whole list instead of adding to it.
		LocalIssueService.saveIssuesToStore(new IssueInfo[] { issue, StoreTest.issue("x1", "Issue x1", "Tier 1"), StoreTest.issue("x3", "Issue x3", "Free") });
		assertEquals(2, LocalIssueService.getStoreIssues().size());
		LocalIssueService.saveIssuesToStore(new IssueInfo[] { StoreTest.issue("x4", "Issue x4", "Free") });
		assertEquals("x4", LocalIssueService.getStoreIssues().get(0).getIssueId());
		assertEquals(1, LocalIssueService.getStoreIssues().size());
	}

	private void startDownload(IssueInfo issue, String token) {
		main = Robolectric.setupActivity(MainTabActivity.class);
		GlobalNotifier.downloadIssue(issue, token);
	}

	/** Starts a download that the server sends slowly, and returns its percent label once it climbs. */
	private TextView startSlowDownload(IssueInfo issue) throws Exception {
		server.setFileChunkDelayMillis(500);
		startDownload(issue, null);
		TextView percent = (TextView) library().findViewById(R.id.percent);
		// The pattern matches only an empty label or 0%, so the wait ends once real progress
		// shows.
		waitFor("some progress", () -> !percent.getText().toString().matches("|0%"));
		return percent;
	}

	private View library() {
		// Looked up by tag on every call, because detaching and attaching the fragment gives it a
		// new view.
		return ((LibraryFragment) main.getSupportFragmentManager().findFragmentByTag("LIBRARY")).getView();
	}

	private static byte[] pdf(String id) throws Exception {
		return Files.readAllBytes(new File(LocalService.LOCAL_DIRECTORY + id + ".pdf").toPath());
	}

	private static byte[] serverPdf(String id) throws Exception {
		// Resolved against the test run's working directory.
		return Files.readAllBytes(new File("stubs/replacement/data/pdf/" + id + ".pdf").toPath());
	}
}
