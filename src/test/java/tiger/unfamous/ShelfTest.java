/*
 * Builds shelf contents directly through ShelfDataRepo and Books, then opens the main screen on
 * the shelf. The tests act through its rows, the delete dialog, the menu and the update centre,
 * and check the repository, the files on disk and the player. Almost every test empties the shelf
 * first, so row counts are exact. shelfRows waits until the list holds the expected number of
 * rows, which is how the tests wait out asynchronous list refreshes; ReportShareTest reuses it
 * too. Removing a book only hides it unless the delete-files box is ticked, in which case the
 * record and its files go as well.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import com.torbedor.ting.gui.ViewsSwitcher;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.notification.NotificationCenterView;
import com.torbedor.ting.modules.notification.UpdatedBookItemView;
import com.torbedor.ting.modules.online.OnlineViewsFrame;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.modules.shelf.ShelfListItemView;
import com.torbedor.ting.modules.shelf.ShelfView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;
import tiger.unfamous.R;

/** Jobs 9 to 11: the shelf, removing books from it, and the update centre. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shelfListsBooksByLastPlayedAndATapOpensThePlaylistWithTheBooksChapters() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData older = Books.local("Older", 5000, "01.mp3", "02.mp3");
		ShelfItemData newer = Books.local("Newer", 5000, "01.mp3");
		// Last-played times are 1000 for Older and 2000 for Newer; the shelf lists the larger time
		// first, so Newer is above Older.
		older.setLastPlayedTime(1000);
		ShelfDataRepo.Instance.updateLastPlayedTime(older);
		newer.setLastPlayedTime(2000);
		ShelfDataRepo.Instance.updateLastPlayedTime(newer);

		Activity main = Views.mainOnShelf();
		List<ShelfListItemView> rows = shelfRows(main, 2);
		AppLauncher.screenshot(main, 9);
		assertEquals(Arrays.asList("Newer", "Older"), Views.texts(rows, R.id.tvTitle));

		// The second row is Older, so its playlist must open with its two chapters.
		Views.tap(rows.get(1).findViewById(R.id.layoutRoot));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("need_shown_playlist", false));
		// The opened book is read back from ParamsRefPool using the intent and the key media_meta.
		ShelfItemData opened = ParamsRefPool.Instance.tryGetParam(next, "media_meta", ShelfItemData.class);
		assertEquals(older.getTid(), opened.getTid());
		assertEquals(Arrays.asList("01.mp3", "02.mp3"), PlaylistTest.chapterTitles(PlaylistTest.open(next), 2));
	}

	@Test
	public void emptyShelfButtonOpensTheOnlineTab() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		Activity main = Views.mainOnShelf();
		ShelfView shelf = Views.find(main.getWindow().getDecorView(), ShelfView.class);
		// An empty shelf shows its empty image along with the button that leads to the online tab.
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.ivEmpty).getVisibility());

		Views.click(shelf.findViewById(R.id.btnEmptyNav));

		ViewsSwitcher tabs = Views.find(main.getWindow().getDecorView(), ViewsSwitcher.class);
		assertTrue(tabs.getActivedView() instanceof OnlineViewsFrame);
	}

	@Test
	public void aBookWhoseFolderIsGoneLeavesTheShelfOnlyAfterOk() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData book = Books.local("Gone", 5000, "01.mp3");
		// The chapter file is deleted first, because File.delete removes a directory only when it
		// is empty.
		new File(book.getLocalPath(), "01.mp3").delete();
		new File(book.getLocalPath()).delete();
		Activity main = Views.mainOnShelf();

		Views.click(shelfRows(main, 1).get(0).findViewById(R.id.btnDelete));
		Dialog dialog = Views.dialog();
		// With the folder gone the checkbox area is hidden, and opening the dialog alone leaves
		// the book on the shelf.
		assertEquals(View.GONE, dialog.findViewById(R.id.areaCheckbox).getVisibility());
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByTid(book.getTid()).isShownInShelf());
		Views.click(dialog.findViewById(R.id.btnYes));

		assertFalse(ShelfDataRepo.Instance.queryShelfItemByTid(book.getTid()).isShownInShelf());
		assertEquals(0, shelfRows(main, 0).size());
	}

	@Test
	public void removingTheLoadedBookKeepsItsFilesAndStopsIt() throws Exception {
		TingPlayerService srv = AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData book = Books.local("Keep", 60000, "01.mp3");
		// The test waits for playback to start, so the removal hits the book being played.
		srv.play(new PlayTask(book));
		AppStarter.waitFor(() -> srv.isPlaying());
		Activity main = Views.mainOnShelf();

		Views.click(shelfRows(main, 1).get(0).findViewById(R.id.btnDelete));
		Views.click(Views.dialog().findViewById(R.id.btnYes));

		// The record is only hidden, the file stays on disk, and the player drops the book and
		// stops.
		assertFalse(ShelfDataRepo.Instance.queryShelfItemByTid(book.getTid()).isShownInShelf());
		assertTrue(new File(book.getLocalPath(), "01.mp3").exists());
		assertNull(srv.getCurrentPlayBag());
		assertFalse(srv.isPreparingOrPlaying());
	}

	@Test
	public void tickingAlsoDeleteFilesDeletesNothingUntilOkThenTheFilesAndTheRow() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData book = Books.local("Purge", 5000, "01.mp3", "02.mp3");
		Activity main = Views.mainOnShelf();

		Views.click(shelfRows(main, 1).get(0).findViewById(R.id.btnDelete));
		Dialog dialog = Views.dialog();
		assertEquals("同时删除本地文件", ((TextView) dialog.findViewById(R.id.tvCheckBoxText)).getText().toString());
		// Ticking the box deletes nothing by itself; files and record go only when OK is pressed.
		Views.click(dialog.findViewById(R.id.areaCheckbox));
		assertTrue("ticking alone deletes nothing", new File(book.getLocalPath(), "01.mp3").exists());
		assertTrue(ShelfDataRepo.Instance.hasExistByTid(book.getTid()));

		Views.click(dialog.findViewById(R.id.btnYes));

		assertFalse(new File(book.getLocalPath(), "01.mp3").exists());
		assertFalse(new File(book.getLocalPath(), "02.mp3").exists());
		// With the box ticked the record is deleted entirely, not just hidden.
		assertFalse(ShelfDataRepo.Instance.hasExistByTid(book.getTid()));
	}

	@Test
	public void cancelWithTheBoxTickedKeepsBookAndFiles() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData book = Books.local("Stay", 5000, "01.mp3");
		Activity main = Views.mainOnShelf();

		Views.click(shelfRows(main, 1).get(0).findViewById(R.id.btnDelete));
		Dialog dialog = Views.dialog();
		Views.click(dialog.findViewById(R.id.areaCheckbox));
		// Cancel after ticking must leave both the files and the shelf row untouched.
		Views.click(dialog.findViewById(R.id.btnNo));

		assertTrue(new File(book.getLocalPath(), "01.mp3").exists());
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByTid(book.getTid()).isShownInShelf());
	}

	@Test
	public void clearingTheShelfHidesEveryBookAndWithTheBoxAlsoDeletesTheirFiles() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData first = Books.local("ClearA", 5000, "01.mp3");
		ShelfItemData second = Books.local("ClearB", 5000, "01.mp3");
		Activity main = Views.mainOnShelf();

		// A clear without the box hides every book (recent count 0) but keeps the records and
		// files.
		clearAllFromMenu(main, false);
		assertEquals(0, ShelfDataRepo.Instance.queryShelfItemsByRecentPlayedCount());
		assertTrue(ShelfDataRepo.Instance.hasExistByTid(first.getTid()));
		assertTrue(new File(first.getLocalPath(), "01.mp3").exists());

		// Both books are put back on the shelf so the second clear, this time with the box ticked,
		// acts on them again.
		first.setShownInShelf(true);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(first);
		second.setShownInShelf(true);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(second);
		clearAllFromMenu(main, true);
		assertFalse(ShelfDataRepo.Instance.hasExistByTid(first.getTid()));
		assertFalse(ShelfDataRepo.Instance.hasExistByTid(second.getTid()));
		assertFalse(new File(first.getLocalPath(), "01.mp3").exists());
		assertFalse(new File(second.getLocalPath(), "01.mp3").exists());
	}

	@Test
	public void updateCentreListsBooksWithNewChaptersAndOpeningOneMarksItKnown() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		StandInServer.reset();
		// The book is added while the server publishes 5 chapters, then that setting is lifted and
		// the record saved with 8 chapters. The centre then counts one updated book, and the known
		// maximum reaches 8 only after the book is opened.
		StandInServer.setPublishedChapters("1002", 5);
		ShelfItemData book = Books.online("1002");
		StandInServer.setPublishedChapters("1002", null);
		book.setChaptersNum(8);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book, false);
		Activity main = Views.mainOnShelf();
		Views.click(main.findViewById(R.id.tabNotification));

		// The badge on the notification tab shows one updated book.
		assertEquals("1", ((TextView) main.findViewById(R.id.tvUpdatedNum)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.areaUpdatedNum).getVisibility());
		NotificationCenterView centre = Views.find(main.getWindow().getDecorView(), NotificationCenterView.class);
		ListView grid = (ListView) centre.findViewById(R.id.gvUpdatedBooks);
		AppStarter.waitFor(() -> Views.rows(grid, UpdatedBookItemView.class).size() == 1);
		UpdatedBookItemView item = Views.rows(grid, UpdatedBookItemView.class).get(0);
		assertEquals("小城旧事", ((TextView) item.findViewById(R.id.tvTitle)).getText().toString());

		Views.click(item);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), next.getComponent().getClassName());
		// A book opened from the update centre asks the playlist to show its last page, where the
		// new chapters are.
		assertTrue(next.getBooleanExtra("need_shown_last_page", false));
		// Opening marks the new chapters known asynchronously, so the test waits for the known
		// maximum to reach 8 and then for the badge to hide.
		AppStarter.waitFor(() -> ShelfDataRepo.Instance.queryShelfItemByBookId("1002").getKnownMaxChapters() == 8);
		AppStarter.waitFor(() -> View.GONE == main.findViewById(R.id.areaUpdatedNum).getVisibility());
	}

	@Test
	public void aNewOnlineBookWithTheTitleOfAnotherGetsItsOwnRow() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData[] books = new ShelfItemData[2];
		for (int i = 0; i < 2; i++) {
			books[i] = new ShelfItemData();
			// Both books start with tid -1 and share a title; each save must give its record a tid
			// of its own, read back from the object afterwards.
			books[i].setTid(-1);
			books[i].setFromOnline(true);
			books[i].setBookId("same-title-" + i);
			books[i].setTitle("同名之书");
			books[i].setShownInShelf(true);
			ShelfDataRepo.Instance.insertOrUpdateShelfItem(books[i]);
		}

		assertNotEquals(books[0].getTid(), books[1].getTid());
		assertEquals("same-title-1", ShelfDataRepo.Instance.queryShelfItemByTid(books[1].getTid()).getBookId());
		assertEquals("same-title-0", ShelfDataRepo.Instance.queryShelfItemByTid(books[0].getTid()).getBookId());
	}

	private static void clearAllFromMenu(Activity main, boolean alsoDeleteFiles) {
		// The menu key opens a popup window, fetched after idling as the application's latest
		// popup.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Views.idle();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Views.click(menu.findViewById(R.id.menuClearAll));
		Dialog dialog = Views.dialog();
		// The delete-files box is ticked only when asked for, before OK is pressed.
		if (alsoDeleteFiles)
			Views.click(dialog.findViewById(R.id.areaCheckbox));
		Views.click(dialog.findViewById(R.id.btnYes));
	}

	/**
	 * Waits through AppStarter.waitFor until the shelf list shows exactly expected rows, then
	 * returns them; with 0 this confirms the list has emptied.
	 */
	static List<ShelfListItemView> shelfRows(Activity main, int expected) throws Exception {
		ListView list = (ListView) Views.find(main.getWindow().getDecorView(), ShelfView.class)
				.findViewById(R.id.lvBooks);
		AppStarter.waitFor(() -> Views.rows(list, ShelfListItemView.class).size() == expected);
		return Views.rows(list, ShelfListItemView.class);
	}
}
