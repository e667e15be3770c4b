/*
 * Tests the downloads tab of the main screen and DownloadLocalMgrView, a book's chapter manager.
 * The tests cover listing, the batch menu, per-row start, deletion, the entry from the download
 * notification, and playback from downloaded chapters. Each test calls start, builds downloads
 * with the Downloads helpers, opens a screen, and reads list rows through rows or chapters. Those
 * helpers wait until a list holds the expected number of rows, because the lists fill
 * asynchronously. Running downloads are paused mid-file with Downloads.Hold, and the shared repos
 * are cleared afterwards by Downloads.settle.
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
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadLocalMgrView;
import com.torbedor.ting.modules.downloads.DownloadMajorListItemView;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.downloads.DownloadsView;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.modules.playlist.PlaylistItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.server.StandInServer;
import tiger.unfamous.R;

/**
 * Job 18: the downloads page (the books being downloaded, started, paused and deleted) and a
 * book's chapter manager, DownloadLocalMgrView.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsPageTest {

	@After
	public void settle() throws Exception {
		Downloads.settle();
	}

	@Test
	public void theDownloadsTabListsEachBookWithItsStateAndATapOpensItsChapters() throws Exception {
		start();
		Downloads.done("1002", 0, 1);
		// 1002 has two chapters finished and 1003 has one chapter paused, which gives one row per
		// state.
		Downloads.stoppedEarly(Downloads.book("1003"), 2);
		Activity main = Views.mainOnShelf();

		Views.click(main.findViewById(R.id.tabDownload));

		// A TreeMap keyed by title fixes the order of the rows, whatever order the list shows them
		// in.
		Map<String, DownloadMajorListItemView> rows = new TreeMap<String, DownloadMajorListItemView>();
		for (DownloadMajorListItemView row : rows(main, 2))
			rows.put(((TextView) row.findViewById(R.id.tvTitle)).getText().toString(), row);
		assertEquals("[小城旧事, 相声精选]", rows.keySet().toString());
		assertEquals("Downloaded", Views.text(rows.get("小城旧事"), R.id.tvDownloadStatusPrefix));
		assertEquals("2集已下载/共2集", Views.text(rows.get("小城旧事"), R.id.tvDownloadStatus));
		assertEquals("Paused", Views.text(rows.get("相声精选"), R.id.tvDownloadStatusPrefix));
		// Tapping the row opens the chapter manager for that book, with its id in the book_id
		// extra.
		Views.tap(rows.get("相声精选").findViewById(R.id.layoutRoot));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadLocalMgrView.class.getName(), next.getComponent().getClassName());
		assertEquals("1003", next.getStringExtra("book_id"));
	}

	@Test
	public void theMenuStartsThePausedDownloadsAndPausesTheRunningOnes() throws Exception {
		start();
		ShelfItemData book = Downloads.book("1003");
		Downloads.stoppedEarly(book, 1);
		File chapter = Downloads.file("1003", 1, 0);
		Activity main = Views.mainOnShelf();
		Views.click(main.findViewById(R.id.tabDownload));
		rows(main, 1);

		Downloads.Hold hold = Downloads.Hold.atFirstBytes();
		try {
			// Batch download resumes the paused task. The Hold then stops it at its first write.
			menu(main, R.id.menuBatchDownload);
			hold.reached();
			// Status 2 is what the tests read while the chapter is downloading.
			assertEquals(2, DownloadSrvFacade.Instance.getChapterItemDownloadStatus("1003", 1, 0));
			menu(main, R.id.menuBatchPause);
		} finally {
			hold.release();
		}
		// Pausing leaves no finished file and keeps the task, so the second batch download can
		// finish it.
		assertFalse(chapter.exists());
		assertTrue(DownloadingItemsRepo.Instance.hasDownloadTaskExists("1003", 1, 0));

		menu(main, R.id.menuBatchDownload);
		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 1, 0), Files.readAllBytes(chapter.toPath()));
		// The task is removed once the chapter is complete.
		assertFalse(DownloadingItemsRepo.Instance.hasDownloadTaskExists("1003", 1, 0));
	}

	@Test
	public void aPausedBooksRowShowsItsStartButtonAndItsClickFinishesTheDownload() throws Exception {
		start();
		Downloads.stoppedEarly(Downloads.book("1003"), 1);
		File chapter = Downloads.file("1003", 1, 0);
		Activity main = Views.mainOnShelf();
		Views.click(main.findViewById(R.id.tabDownload));
		DownloadMajorListItemView row = rows(main, 1).get(0);
		assertEquals("Paused", Views.text(row, R.id.tvDownloadStatusPrefix));
		// A paused book shows the start button in its row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnDownloadOrPause).getVisibility());

		Views.click(row.findViewById(R.id.btnDownloadOrPause));

		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 1, 0), Files.readAllBytes(chapter.toPath()));
		assertFalse(DownloadingItemsRepo.Instance.hasDownloadTaskExists("1003", 1, 0));
	}

	@Test
	public void deletingABookStopsItsDownloadsAndRemovesItsTasksFilesAndRow() throws Exception {
		start();
		ShelfItemData book = Downloads.done("1003", 0);
		Downloads.stoppedEarly(book, 1);
		Activity main = Views.mainOnShelf();
		Views.click(main.findViewById(R.id.tabDownload));

		// The book has one finished chapter and one paused chapter, so deletion must handle both
		// kinds.
		Views.click(rows(main, 1).get(0).findViewById(R.id.btnDelete));
		Dialog ask = Views.dialog();
		assertEquals("要删除相声精选吗？", ((TextView) ask.findViewById(R.id.tvContent)).getText().toString());
		Views.click(ask.findViewById(R.id.btnYes));

		// Deletion runs in the background, so the removed files are awaited rather than checked at
		// once.
		AppStarter.waitFor(() -> !Downloads.file("1003", 0, 0).exists());
		AppStarter.waitFor(() -> !new File(Downloads.file("1003", 1, 0) + ".partial").exists());
		assertNull(DownloadingItemsRepo.Instance.queryDownloadingItem("1003", 1, 0));
		assertFalse(ShelfDataRepo.Instance.queryShelfItemByBookId("1003").isShownInDownload());
		rows(main, 0);
		// With no books left, the empty-list image is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivEmpty).getVisibility());
	}

	@Test
	public void theDownloadNotificationLeadsToABooksChaptersAndADownloadedOnePlays() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData book = Downloads.book("1003");
		Downloads.stoppedEarly(book, 1);
		// The chapter is paused before chapter 0 is downloaded, so the paused one is in the
		// manager too.
		Downloads.done("1003", 0);
		Books.media(Downloads.file("1003", 0, 0).getPath(), 20000);
		// The main screen is opened with the intent saved in the download notification, as a tap
		// on that notification would open it.
		Activity main = MainScreen.open(shadowOf(DownloadTest.notification().contentIntent).getSavedIntent()).get();

		Views.tap(rows(main, 1).get(0).findViewById(R.id.layoutRoot));
		Activity chapters = manager(shadowOf(main).getNextStartedActivity());

		List<PlaylistItemView> items = chapters(chapters, 2);
		// The paused chapter is listed first, with a progress area and arrow. The finished chapter
		// 0 comes second, as the play index below shows.
		assertEquals(Arrays.asList("对口相声·报菜名", "对口相声·买卖论"), Views.texts(items, R.id.tvTitle));
		assertEquals(View.VISIBLE, items.get(0).findViewById(R.id.areaProgress).getVisibility());
		assertEquals(View.VISIBLE, items.get(0).findViewById(R.id.ivBeginArrow).getVisibility());
		assertEquals(View.GONE, items.get(1).findViewById(R.id.areaProgress).getVisibility());
		Views.click(items.get(1).findViewById(R.id.btnOperItems)); // the downloaded chapter's round button
		// The items are read again after the click, because the list may rebuild its row views.
		items = chapters(chapters, 2);
		assertEquals(View.VISIBLE, items.get(1).findViewById(R.id.areaPlaylistDownBar).getVisibility());
		Views.tap(items.get(1).findViewById(R.id.layoutRoot));
		AppStarter.waitFor(() -> srv.isPlaying() && "1003".equals(srv.getCurrentPlayBag().getBookId()));
		assertEquals(0, srv.getCurrentPlayIndex());
		Intent next = shadowOf(chapters).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		// Playing from the manager also opens the playlist at the chapter played.
		assertEquals(0, next.getIntExtra("chapter_index", -1));
	}

	@Test
	public void aChapterOfAnotherBookIsPlayedOnlyOnceTheUserSaysYes() throws Exception {
		TingPlayerService srv = start();
		ShelfItemData playing = Books.local("Playing", 60000, "01.mp3");
		// Another book is playing first, so the manager must ask before switching.
		srv.play(new PlayTask(playing));
		AppStarter.waitFor(() -> srv.isPlaying());
		Downloads.done("1002", 2);
		Books.media(Downloads.file("1002", 2, 0).getPath(), 11000);
		Activity chapters = manager(new Intent(RuntimeEnvironment.getApplication(), DownloadLocalMgrView.class)
				.putExtra("book_id", "1002"));

		Views.tap(chapters(chapters, 1).get(0).findViewById(R.id.layoutRoot));
		Dialog ask = Views.dialog();
		assertEquals("Another book is playing. Switch to this one?",
				((TextView) ask.findViewById(R.id.tvSecondaryContent)).getText().toString());
		// Until the user answers, the other book is still the one playing.
		assertEquals("Playing", srv.getCurrentPlayBag().getTitle());

		Views.click(ask.findViewById(R.id.btnYes));
		AppStarter.waitFor(() -> srv.isPlaying() && "1002".equals(srv.getCurrentPlayBag().getBookId()));
		// The chapter played is index 2, the only chapter downloaded.
		assertEquals(2, srv.getCurrentPlayIndex());
	}

	@Test
	public void theChapterManagerStartsAndPausesAllOfTheBooksDownloads() throws Exception {
		start();
		Downloads.stoppedEarly(Downloads.book("1003"), 3);
		File chapter = Downloads.file("1003", 3, 0);
		Activity chapters = manager(new Intent(RuntimeEnvironment.getApplication(), DownloadLocalMgrView.class)
				.putExtra("book_id", "1003"));
		chapters(chapters, 1);

		Downloads.Hold hold = Downloads.Hold.atFirstBytes();
		try {
			// Start-all resumes the paused chapter, and the Hold stops it at its first write so
			// that pause-all finds it running.
			Views.click(chapters.findViewById(R.id.btnStartAll));
			hold.reached();
			Views.click(chapters.findViewById(R.id.btnPauseAll));
		} finally {
			hold.release();
		}
		assertFalse(chapter.exists());
		assertTrue(DownloadingItemsRepo.Instance.hasDownloadTaskExists("1003", 3, 0));

		Views.click(chapters.findViewById(R.id.btnStartAll));
		AppStarter.waitFor(() -> chapter.exists());
		assertArrayEquals(StandInServer.mediaBytes("1003", 3, 0), Files.readAllBytes(chapter.toPath()));
	}

	@Test
	public void theChapterManagersDeleteAllRemovesTheBooksMediaAndClosesIt() throws Exception {
		start();
		ShelfItemData book = Downloads.done("1003", 0);
		Downloads.stoppedEarly(book, 1);
		Activity chapters = manager(new Intent(RuntimeEnvironment.getApplication(), DownloadLocalMgrView.class)
				.putExtra("book_id", "1003"));
		chapters(chapters, 2);

		Views.click(chapters.findViewById(R.id.btnDeleteAll));
		Dialog ask = Views.dialog();
		assertEquals("Stop and delete all downloads of this book?",
				((TextView) ask.findViewById(R.id.tvContent)).getText().toString());
		Views.click(ask.findViewById(R.id.btnYes));

		// After deletion the manager finishes itself. The book's folder, its tasks and its
		// download flag are all gone.
		AppStarter.waitFor(() -> chapters.isFinishing());
		assertFalse(new File(book.getLocalPath()).exists());
		assertFalse(DownloadingItemsRepo.Instance.hasDownloadTaskExists("1003"));
		assertFalse(ShelfDataRepo.Instance.queryShelfItemByBookId("1003").isShownInDownload());
	}

	private static TingPlayerService start() throws Exception {
		// Returns the player service that AppStarter.start gives back, for the playback tests.
		TingPlayerService srv = AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		StandInServer.start();
		StandInServer.reset();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		return srv;
	}

	static Activity manager(Intent intent) {
		// setup runs the activity through create, start and resume. Idling then lets its first
		// list load run.
		Activity chapters = Robolectric.buildActivity(DownloadLocalMgrView.class, intent).setup().get();
		Views.idle();
		return chapters;
	}

	static List<PlaylistItemView> chapters(Activity manager, int expected) throws Exception {
		ListView list = (ListView) manager.findViewById(R.id.lvDownloadList);
		// The count is checked inside the wait, and the rows are read again afterwards. Returning
		// early could give a half-filled list.
		AppStarter.waitFor(() -> Views.rows(list, PlaylistItemView.class).size() == expected);
		return Views.rows(list, PlaylistItemView.class);
	}

	static List<DownloadMajorListItemView> rows(Activity main, int expected) throws Exception {
		// The downloads list is found inside the DownloadsView of the main screen's window.
		ListView list = (ListView) Views.find(main.getWindow().getDecorView(), DownloadsView.class)
				.findViewById(R.id.lvDownloads);
		AppStarter.waitFor(() -> Views.rows(list, DownloadMajorListItemView.class).size() == expected);
		return Views.rows(list, DownloadMajorListItemView.class);
	}

	/** The menu key, then the menu's entry. */
	private static void menu(Activity main, int entry) {
		// The menu key opens a popup window. Its entries are found in the latest popup's content
		// view.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Views.idle();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Views.click(menu.findViewById(entry));
	}
}
