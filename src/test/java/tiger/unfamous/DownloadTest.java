/*
 * Exercises chapter downloads against StandInServer, from the playlist's per-chapter button, the
 * batch quality dialog and the detail page's script. The tests cover ranged requests, resume after
 * a stop, retry after a cut response, the failure notification, the mobile-data prompt and the
 * free-space check. Each test starts the app, sets Wi-Fi with free space, and opens a book's
 * playlist through playlistOf, which also resets the server. The test then waits for files to
 * appear and compares them byte for byte with StandInServer.mediaBytes. The test reads the
 * server's request log to check which Range headers were sent. The @After settle empties the
 * shared repos, so state does not carry over between tests.
 */
package tiger.unfamous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.server.StandInServer;
import tiger.unfamous.R;

/** Job 17: chapters downloaded from the stand-in server into the book's folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@After
	public void settle() throws Exception {
		Downloads.settle();
	}

	@Test
	public void aChapterDownloadedFromItsButtonArrivesWholeInTheBooksFolderThroughRanges() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		Activity page = playlistOf("1003", 4);

		Views.click(PlaylistTest.rowOfChapter(page, 3).findViewById(R.id.btnOperItems));

		// 1003 is opened in quality 1, so the file lies in the book folder's quality subfolder.
		File chapter = Downloads.file("1003", 3, 1);
		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 3, 1), Files.readAllBytes(chapter.toPath()));
		assertFalse(new File(chapter.getPath() + ".partial").exists());
		// The chapter is one folder below the book folder, so the book's .mark.meta file is two
		// parents up. It holds the book title.
		File mark = new File(chapter.getParentFile().getParentFile(), ".mark.meta");
		assertEquals("相声精选", new String(Files.readAllBytes(mark.toPath()), "UTF-8").trim());
		// Each logged request that carries a Range header is reduced to the value after "Range: ",
		// kept in request order.
		List<String> ranges = StandInServer.requestLog().stream().filter(r -> r.contains("Range:"))
				.map(r -> r.substring(r.indexOf("Range: ") + 7)).collect(Collectors.toList());
		// The first range is bytes 0 through 30720 inclusive, which is 30721 bytes. The second
		// starts at the next byte, 30721, and at least one more request follows it.
		assertEquals("bytes=0-30720", ranges.get(0));
		assertEquals("bytes=30721-3176449", ranges.get(1));
		assertTrue(ranges.size() >= 3);
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByBookId("1003").isShownInDownload());
		// A finished download's task is removed from the repo.
		assertNull(DownloadingItemsRepo.Instance.queryDownloadingItem("1003", 3, 1));
		AppStarter.waitFor(() -> notification() != null
				&& "All downloads finished".equals(String.valueOf(notification().tickerText)));
	}

	@Test
	public void theQualityDialogDownloadsTheWholeBookInNormalQuality() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		Activity page = playlistOf("1002", 8);

		Views.tap(page.findViewById(R.id.btnSimpleBatch));
		Dialog qualities = ShadowDialog.getLatestDialog();
		// For 1002 the dialog hides the quality-2 row, the one the detail-page test chooses for
		// high quality.
		assertEquals(View.GONE, qualities.findViewById(R.id.rlQuality2).getVisibility());
		// The quality-4 row downloads every chapter of the book in quality 0, the book's folder
		// with no subfolder.
		Views.click(qualities.findViewById(R.id.rlQuality4));

		for (int i = 0; i < 8; i++) {
			File chapter = Downloads.file("1002", i, 0);
			AppStarter.waitFor(() -> chapter.exists());
			assertArrayEquals(StandInServer.mediaBytes("1002", i, 0), Files.readAllBytes(chapter.toPath()));
		}
		AppStarter.waitFor(() -> notification() != null
				&& "All downloads finished".equals(String.valueOf(notification().tickerText)));
	}

	@Test
	public void theDetailPagesDownloadAllOffersThisPageInHighQuality() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		Activity page = playlistOf("1001", 30);

		// The web view's "player" JavaScript interface is called the way the page's script would
		// call it. Reflection is needed because the object's class is not visible here, and
		// setAccessible lets invoke reach the method even when that class is not public.
		Object script = shadowOf(PlaylistTest.webViews(page).get(0)).getJavascriptInterface("player");
		Method downloadAll = script.getClass().getMethod("downloadAll");
		downloadAll.setAccessible(true);
		downloadAll.invoke(script);
		// Idling lets the quality dialog that downloadAll posts appear before it is looked up.
		Views.idle();
		Views.click(ShadowDialog.getLatestDialog().findViewById(R.id.rlQuality2));

		for (int i = 0; i < 30; i++) {
			File chapter = Downloads.file("1001", i, 1);
			AppStarter.waitFor(() -> chapter.exists());
			assertArrayEquals(StandInServer.mediaBytes("1001", i, 1), Files.readAllBytes(chapter.toPath()));
		}
		AppStarter.waitFor(() -> DownloadSrvFacade.Instance.getActivedTasks() == 0);
		// Only the 30 chapters of the listed page download: there is no chapter index 30, and
		// nothing is written in quality 0.
		assertFalse(Downloads.file("1001", 30, 1).exists());
		assertFalse(Downloads.file("1001", 0, 0).exists());
	}

	@Test
	public void aStoppedDownloadResumesFromWhereItStopped() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		Activity page = playlistOf("1003", 4);
		File chapter = Downloads.file("1003", 2, 1);
		File partial = new File(chapter.getPath() + ".partial");
		// The Hold blocks the download thread after its first write. This makes sure the second
		// click finds the task running with bytes already on disk.
		Downloads.Hold hold = Downloads.Hold.atFirstBytes();
		try {
			Views.click(PlaylistTest.rowOfChapter(page, 2).findViewById(R.id.btnOperItems));
			hold.reached();
			// A second click on the same button stops the running chapter.
			Views.click(PlaylistTest.rowOfChapter(page, 2).findViewById(R.id.btnOperItems));
		} finally {
			// The release is in finally so the blocked download thread is always freed, even when
			// a click fails.
			hold.release();
		}
		// Status 0 is what the tests read for a chapter that is not downloading.
		AppStarter.waitFor(() -> DownloadSrvFacade.Instance.getChapterItemDownloadStatus("1003", 2, 1) == 0);
		long kept = partial.length();
		// The .partial file keeps only part of the chapter, and no finished file exists.
		assertTrue(kept > 0 && kept < StandInServer.mediaBytes("1003", 2, 1).length);
		assertFalse(chapter.exists());
		// Clearing the log makes the resumed download's request the first entry.
		StandInServer.clearRequestLog();

		Views.click(PlaylistTest.rowOfChapter(page, 2).findViewById(R.id.btnOperItems));

		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 2, 1), Files.readAllBytes(chapter.toPath()));
		// The resume asks for bytes from the kept length onward, in a chunk as wide as the first
		// one, for example bytes=5000-35720 if 5000 bytes were kept.
		assertTrue(StandInServer.requestLog().get(0), StandInServer.requestLog().get(0)
				.endsWith("Range: bytes=" + kept + "-" + (kept + 30 * 1024)));
	}

	@Test
	public void aRangeCutPartWayIsAskedForAgainFromTheBytesAlreadyWritten() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		Activity page = playlistOf("1003", 4);
		// The next media response is cut after 10000 bytes.
		StandInServer.cutNextMediaAfter(10000);

		Views.click(PlaylistTest.rowOfChapter(page, 0).findViewById(R.id.btnOperItems));

		File chapter = Downloads.file("1003", 0, 1);
		AppStarter.waitFor(() -> chapter.exists());
		byte[] served = StandInServer.mediaBytes("1003", 0, 1);
		assertArrayEquals(served, Files.readAllBytes(chapter.toPath()));
		List<String> ranges = StandInServer.requestLog().stream().filter(r -> r.contains("Range:"))
				.map(r -> r.substring(r.indexOf("Range: ") + 7)).collect(Collectors.toList());
		// Exactly two ranged requests: the first chunk, and then a retry from byte 10000 to the
		// file's length. The cut chunk is not requested again from 0.
		assertEquals(Arrays.asList("bytes=0-30720", "bytes=10000-" + served.length), ranges);
		// The cut is retried within the same task, so no failure is recorded.
		assertTrue(DownloadSrvFacade.Instance.failureTasks.isEmpty());
	}

	@Test
	public void aFailedDownloadShowsInTheFailureNotificationAndItsTapStartsItAgain() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		Activity page = playlistOf("1003", 4);
		// With only one chapter published, the download of chapter index 1 fails. The finally
		// block restores the default, so later requests and tests succeed.
		StandInServer.setPublishedChapters("1003", 1);
		File chapter = Downloads.file("1003", 1, 1);
		try {
			Views.click(PlaylistTest.rowOfChapter(page, 1).findViewById(R.id.btnOperItems));
			// This ticker text is what the failure notification posts once every task is done.
			AppStarter.waitFor(() -> notification() != null
					&& "全部任务已处理完成".equals(String.valueOf(notification().tickerText)));
		} finally {
			StandInServer.setPublishedChapters("1003", null);
		}
		assertFalse(chapter.exists());
		assertEquals(1, DownloadSrvFacade.Instance.failureTasks.size());

		// The notification's intent restarts the failed download. Idling runs what the intent
		// posts before the test waits for the file.
		notification().contentIntent.send();
		Views.idle();

		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 1, 1), Files.readAllBytes(chapter.toPath()));
		assertTrue(DownloadSrvFacade.Instance.failureTasks.isEmpty());
	}

	@Test
	public void onMobileDataWithTrafficProtectionADownloadWaitsForTheUsersYes() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		// Mobile data is set after Wi-Fi so that it is the active network when the button is
		// clicked.
		Downloads.network(ConnectivityManager.TYPE_MOBILE);
		Activity page = playlistOf("1003", 4);
		// The log is cleared so the check below sees only requests made after the click.
		StandInServer.clearRequestLog();

		Views.click(PlaylistTest.rowOfChapter(page, 0).findViewById(R.id.btnOperItems));
		Dialog ask = Views.dialog();
		assertEquals("You are on mobile data. Download anyway?",
				((TextView) ask.findViewById(R.id.tvContent)).getText().toString());
		// Nothing is fetched from /media/ while the question is open.
		assertFalse(StandInServer.requestLog().stream().anyMatch(r -> r.contains("/media/")));

		Views.click(ask.findViewById(R.id.btnYes));
		File chapter = Downloads.file("1003", 0, 1);
		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 0, 1), Files.readAllBytes(chapter.toPath()));
	}

	@Test
	public void withoutFiveMegabytesFreeNothingIsDownloaded() throws Exception {
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		// The download dir's volume is given 1000 free and available blocks instead of 50000. That
		// is too little for a download to start.
		ShadowStatFs.registerStats(PlayerBehavior.getDownloadDir(), 100000, 1000, 1000);
		Activity page = playlistOf("1002", 8);

		Views.click(PlaylistTest.rowOfChapter(page, 0).findViewById(R.id.btnOperItems));

		assertEquals("Not enough storage space to download", ShadowToast.getTextOfLatestToast());
		// Neither a running download nor a stored task results from the click.
		assertEquals(0, DownloadSrvFacade.Instance.getChapterItemDownloadStatus("1002", 0, 0));
		assertNull(DownloadingItemsRepo.Instance.queryDownloadingItem("1002", 0, 0));
	}

	/** The playlist page of a book of the stand-in server opened from the store, its first page listed. */
	static Activity playlistOf(String bookId, int rows) throws Exception {
		// The server is reset and the book is removed from the shelf, so each test opens the book
		// as new from the store.
		StandInServer.start();
		StandInServer.reset();
		ShelfDataRepo.Instance.deleteShelfItemByBookId(bookId);
		// Opens the book in quality 1 when the server marks it high, and in quality 0 otherwise.
		Activity page = PlaylistTest.openFromStore(bookId, StandInServer.book(bookId).high ? 1 : 0);
		Views.click(page.findViewById(R.id.tabPlaylist));
		// Waits until the first page shows this many chapter titles, so row lookups by index find
		// views.
		PlaylistTest.chapterTitles(page, rows);
		return page;
	}

	static Notification notification() {
		// Null when no notification with this id is posted, which is why the tests check for null
		// before reading fields.
		return Views.notification(102);
	}
}
