/*
 * Drives the main screen's local tab against real files in Robolectric's storage. Each test lays
 * out folders and small files, opens the tab with a touch, and then taps, deletes or navigates
 * rows. It waits on the list or the player, because loading and playback finish in the background.
 * Rows are read by rendering each adapter position and taking its label or name text, and taps go
 * to the widgets inside a rendered row. Tapping an audio file makes its folder a shelf book, or
 * reuses the book that already owns the folder, then starts PlaylistActivity and playback.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.io.StreamToolkit;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.LocalMediaDataLoader;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.localfiles.AdapterLocalFile;
import com.torbedor.ting.modules.localfiles.FileItem;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.splash.GuideConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Job 20: the local tab (LocalFileView) lists, opens, deletes and plays local audio files. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

	/**
	 * Set by start and null until then; openLocalTab uses this to decide whether the app still
	 * needs starting.
	 */
	private TingPlayerService service;
	/**
	 * The main screen of the current test, set each time the local tab is launched.
	 */
	private MainNavigationActivity main;

	@Test
	public void theLocalTabListsTheDownloadDirsFoldersAndAudioFilesByNameWithNumbersInOrder() throws Exception {
		File dl = downloadDir();
		new File(dl, "MyBook").mkdirs();
		new File(dl, ".hidden").mkdirs();
		file(dl, "第10集.mp3", 3);
		file(dl, "第2集.mp3", 3);
		file(dl, "第1集.MP3", 3);
		file(dl, "北京.amr", 3);
		file(dl, "notes.txt", 3);

		openLocalTab();

		assertEquals(dl.getPath(), pathBar());
		// Worked listing: the hidden folder and the text file are left out, extensions are
		// dropped, and the uppercase MP3 still counts as audio. Folders come first under their own
		// label, then files grouped under letter labels. Numbered names sort by number, giving 1,
		// 2, 10 rather than 1, 10, 2.
		assertEquals(Arrays.asList("文件夹", "MyBook", "B", "北京", "D", "第1集", "第2集", "第10集"), rows(list()));
	}

	@Test
	public void aNameEndingInATimestampIsListedBesideTheNumberedOnes() throws Exception {
		File dl = downloadDir();
		file(dl, "录音20240101123456.mp3", 3);
		file(dl, "第1集.mp3", 3);

		openLocalTab();

		List<String> rows = rows(list());
		// Only presence is checked, not the order between the timestamped name and the numbered
		// one.
		assertTrue("both files in " + rows, rows.containsAll(Arrays.asList("录音20240101123456", "第1集")));
	}

	@Test
	public void tappingAFolderOpensItAndUpGoesBackToItsParent() throws Exception {
		File dl = downloadDir();
		file(new File(dl, "Book"), "a.mp3", 3);

		openLocalTab();
		tapRow(list(), "Book");
		// Each navigation reloads the list in the background, so the test waits until a row of the
		// new folder shows.
		AppStarter.waitFor(() -> rows(list()).contains("a"));
		assertEquals(new File(dl, "Book").getPath(), pathBar());

		main.findViewById(R.id.areaLocalGoUp).performClick();
		AppStarter.waitFor(() -> rows(list()).contains("Book"));
		assertEquals(dl.getPath(), pathBar());

		main.findViewById(R.id.areaLocalGoUp).performClick();
		AppStarter.waitFor(() -> rows(list()).contains(dl.getName()));
		// Going up from the download folder reaches the storage root, which lists the download
		// folder by its own name.
		assertEquals(PATH.getSdcardPath(), pathBar());
	}

	@Test
	public void deletingAsksFirstAndOnYesRemovesTheFolderWithItsFilesFromDiskAndList() throws Exception {
		File dl = downloadDir();
		File book = new File(dl, "Old");
		file(book, "1.mp3", 3);
		file(dl, "keep.mp3", 3);
		openLocalTab();

		deleteRow(list(), "Old");
		// No closes the confirmation and leaves the folder on disk.
		dialogButton(R.id.btnNo);
		assertTrue(book.exists());

		deleteRow(list(), "Old");
		dialogButton(R.id.btnYes);
		AppStarter.waitFor(() -> !rows(list()).contains("Old"));
		assertFalse(book.exists());
		assertTrue(new File(dl, "keep.mp3").exists());
		// Only the kept file remains, under its letter label K.
		assertEquals(Arrays.asList("K", "keep"), rows(list()));
	}

	@Test
	public void tappingAFileOfANewFolderMakesAShelfBookOfItsChaptersInNameOrderAndPlaysThatFile()
			throws Exception {
		// A file in the download folder gives the tab something to list, since opening waits for a
		// non-empty list.
		file(downloadDir(), "其他.mp3", 3);
		File folder = new File(PATH.getSdcardPath(), "我的书");
		// Files are written out of name order and with different sizes, so the chapter order
		// checked below comes from the names and not from the order of creation.
		File second = file(folder, "第2集.mp3", 200);
		file(folder, "第10集.mp3", 300);
		file(folder, "第1集.mp3", 100);
		openLocalTab();
		main.findViewById(R.id.areaLocalGoUp).performClick();
		AppStarter.waitFor(() -> rows(list()).contains("我的书"));
		tapRow(list(), "我的书");
		AppStarter.waitFor(() -> rows(list()).contains("第2集"));

		tapRow(list(), "第2集");
		Intent playlist = nextActivity(PlaylistActivity.class);

		// The tapped file is the second chapter in name order, so the playlist opens at index 1.
		assertEquals(1, playlist.getIntExtra("chapter_index", -1));
		// Shelf rows for local books are looked up by their folder path with a trailing slash.
		ShelfItemData book = ShelfDataRepo.Instance.queryShelfItemByDataDir(folder.getPath() + "/");
		assertNotNull("the folder is on the shelf", book);
		assertEquals("我的书", book.getTitle());
		assertTrue(book.isShownInShelf());
		assertFalse(book.isFromOnline());
		assertEquals(Arrays.asList("第1集.mp3", "第2集.mp3", "第10集.mp3"), chapterNames(service.getCurrentPlayBag()));
		assertEquals(second.getPath(), service.getCurrentPlayChapter().getLocalPath());
		AppStarter.waitFor(() -> service.isPlaying());
	}

	@Test
	public void tappingAFileOfAFolderOnTheShelfOpensThatBookAtThatFile() throws Exception {
		file(downloadDir(), "其他.mp3", 3);
		File folder = new File(PATH.getSdcardPath(), "Shelved");
		file(folder, "1.mp3", 100);
		File third = file(folder, "3.mp3", 100);
		file(folder, "2.mp3", 100);
		ShelfItemData shelved = LocalMediaDataLoader.generateShelfItemDataFromDir(folder.getPath() + "/");
		// The insert is given -1, and the row's id is read from the same object afterwards; the
		// later comparisons rely on that id.
		shelved.setTid(-1);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelved);
		// The row stays in the database but is hidden from the shelf, so the tap must reuse it and
		// show it again rather than create a new one.
		ShelfDataRepo.Instance.updateRemoveFromShelfOnly(shelved.getTid());
		openLocalTab();
		main.findViewById(R.id.areaLocalGoUp).performClick();
		AppStarter.waitFor(() -> rows(list()).contains("Shelved"));
		tapRow(list(), "Shelved");
		AppStarter.waitFor(() -> rows(list()).contains("3"));

		tapRow(list(), "3");
		Intent playlist = nextActivity(PlaylistActivity.class);

		// File 3 is the third chapter in name order, index 2, and that index is also saved as the
		// book's last played index.
		assertEquals(2, playlist.getIntExtra("chapter_index", -1));
		ShelfItemData book = ShelfDataRepo.Instance.queryShelfItemByDataDir(folder.getPath() + "/");
		assertEquals("the same row", shelved.getTid(), book.getTid());
		assertTrue("back on the shelf", book.isShownInShelf());
		assertEquals(2, book.getLastPlayIndex());
		assertEquals(shelved.getTid(), service.getCurrentPlayBag().getTid());
		assertEquals(third.getPath(), service.getCurrentPlayChapter().getLocalPath());
	}

	@Test
	public void aFileInTheHighQualityFolderOfADownloadedBookOpensThatBookInHighQuality() throws Exception {
		File dl = downloadDir();
		ShelfItemData online = onlineBook("hq-20", "高品质之书");
		// The file sits in the high-quality subfolder of a folder named after the book's title,
		// inside the download folder.
		File high = file(new File(dl, "高品质之书/高品质"), "第2回.mp3", 500);
		openLocalTab();
		tapRow(list(), "高品质之书");
		AppStarter.waitFor(() -> rows(list()).contains("高品质"));
		tapRow(list(), "高品质");
		AppStarter.waitFor(() -> rows(list()).contains("第2回"));

		tapRow(list(), "第2回");
		Intent playlist = nextActivity(PlaylistActivity.class);

		// The tapped file's name matches chapter index 1 in onlineBook's list, and the subfolder
		// makes the book open at quality 1.
		assertEquals(1, playlist.getIntExtra("chapter_index", -1));
		ShelfItemData playing = service.getCurrentPlayBag();
		assertEquals(online.getTid(), playing.getTid());
		assertEquals(1, playing.getLastPlayedQuality());
		assertEquals(1, ShelfDataRepo.Instance.queryShelfItemByBookId("hq-20").getLastPlayIndex());
		AppStarter.waitFor(() -> service.isPlaying());
		// The downloaded path worked out for the playing chapter at the chosen quality is exactly
		// the file that was tapped.
		assertEquals(high.getPath(), PATH.getDownloadedChapterPath(playing, service.getCurrentPlayChapter(),
				playing.getLastPlayedQuality()));
	}

	@Test
	public void aDownloadedBookNoLongerInTheDatabaseIsRestoredFromItsFolderMark() throws Exception {
		File dl = downloadDir();
		onlineBook("mark-20", "有标记的书");
		// Only the database row is removed; the folder and the mark written below are what bring
		// the book back.
		ShelfDataRepo.Instance.deleteShelfItemByBookId("mark-20");
		File folder = new File(dl, "有标记的书");
		file(folder, "第1回.mp3", 100);
		file(folder, "第3回.mp3", 100);
		// Writes the book's title into the mark file at the path PATH derives from the folder.
		StreamToolkit.writeText(PATH.getShelfMarkPathFromAnyDirectory(folder.getPath()), "有标记的书");
		openLocalTab();
		tapRow(list(), "有标记的书");
		AppStarter.waitFor(() -> rows(list()).contains("第3回"));

		tapRow(list(), "第3回");
		Intent playlist = nextActivity(PlaylistActivity.class);

		ShelfItemData restored = ShelfDataRepo.Instance.queryShelfItemByBookId("mark-20");
		assertNotNull(restored);
		assertTrue(restored.isFromOnline());
		assertTrue(restored.isShownInShelf());
		assertEquals(folder, new File(restored.getLocalPath()));
		assertEquals("mark-20", service.getCurrentPlayBag().getBookId());
		// The intent's chapter index equals the restored row's last played index.
		assertEquals(restored.getLastPlayIndex(), playlist.getIntExtra("chapter_index", -1));
		AppStarter.waitFor(() -> service.isPlaying());
		// The book plays from the local files rather than from the network.
		assertFalse("played from the folder", service.isPlayingRemoteMedia());
	}

	@Test
	public void aFolderThatCanNoLongerBeReadShowsTheTip() throws Exception {
		File dl = downloadDir();
		File gone = new File(dl, "Gone");
		file(gone, "1.mp3", 3);
		openLocalTab();
		tapRow(list(), "Gone");
		AppStarter.waitFor(() -> rows(list()).contains("1"));
		// another app removes the folder being browsed (a root process can read any folder that is there)
		new File(gone, "1.mp3").delete();
		// The folder is gone while its rows are still listed, so the next tap hits a file that no
		// longer exists.
		gone.delete();

		tapRow(list(), "1");

		AppStarter.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_file_cannot_access),
				ShadowToast.getTextOfLatestToast());
		// The path bar still shows the vanished folder, and no activity is started.
		assertEquals(gone.getPath(), pathBar());
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
	}

	@Test
	public void aFolderReplacedByAPlainFileIsListedEmpty() throws Exception {
		File dl = downloadDir();
		File replaced = new File(dl, "Replaced");
		file(replaced, "1.mp3", 3);
		openLocalTab();
		tapRow(list(), "Replaced");
		AppStarter.waitFor(() -> rows(list()).contains("1"));
		new File(replaced, "1.mp3").delete();
		replaced.delete();
		// A plain file now stands at the folder's path, so the reload finds nothing to list.
		assertTrue(replaced.createNewFile());

		tapRow(list(), "1");

		AppStarter.waitFor(() -> rows(list()).isEmpty());
		assertEquals(replaced.getPath(), pathBar());
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
	}

	@Test
	public void whenTheDownloadDirCannotBeMadeTheStorageRootIsListed() throws Exception {
		start();
		File card = new File(PATH.getSdcardPath(), "card");
		new File(card, "善听").mkdirs();
		// The download dir is set to a folder inside card; card is then replaced by a plain file
		// so the folder cannot be created again.
		PlayerBehavior.setDownloadDir(new File(card, "善听").getPath());
		// the card holding the download dir is gone and a plain file stands in its place
		new File(card, "善听").delete();
		card.delete();
		card.createNewFile();
		file(new File(PATH.getSdcardPath(), "Music"), "x.mp3", 3);

		launchMainAndTapLocalTab();

		// With no usable download dir, the tab falls back to listing the storage root.
		assertEquals(PATH.getSdcardPath(), pathBar());
		assertTrue(rows(list()).contains("Music"));
	}

	@After
	public void stopPlaying() {
		// a player left running would call into this test's screens during the next test
		if (service != null)
			service.stop();
		// Idles the main looper so whatever the stop posted runs before the next test.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ helpers

	private void start() throws Exception {
		service = AppStarter.start();
	}

	private File downloadDir() throws Exception {
		start();
		// Each test expects the default download dir under the storage root, and this assertion
		// fails early if a setting from an earlier test has leaked.
		File dl = new File(PlayerBehavior.getDownloadDir());
		assertEquals(new File(PATH.getSdcardPath(), "善听"), dl);
		return dl;
	}

	private void openLocalTab() throws Exception {
		if (service == null)
			start();
		launchMainAndTapLocalTab();
	}

	private void launchMainAndTapLocalTab() throws Exception {
		// past the first-run guide and the licence
		GuideConfig.setShownEnterGuide(true);
		SPHelper.getInstance().setBoolean("app_lisence_allowed", true);
		main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
		View tab = main.findViewById(R.id.tabLocal);
		long t = SystemClock.uptimeMillis();
		// The tab is pressed with a touch down and a touch up 10 ms apart at (1,1), instead of
		// performClick.
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// Waits until the first listing has loaded, so each test makes sure the opened folder has
		// at least one entry.
		AppStarter.waitFor(() -> list().getAdapter().getCount() > 0);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.file_browser_list_id);
	}

	private String pathBar() {
		return ((TextView) main.findViewById(R.id.local_path)).getText().toString();
	}

	private Intent nextActivity(Class<? extends Activity> type) throws Exception {
		AppStarter.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The text of each row as the list shows it: the group labels and the names. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		AdapterLocalFile adapter = (AdapterLocalFile) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is rendered fresh with no recycled view; label rows and item rows keep
			// their text in different views.
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(((FileItem) adapter.getItem(i)).isLabel()
					? R.id.file_list_label_text : R.id.text);
			rows.add(text.getText().toString());
		}
		return rows;
	}

	static void tapRow(ListView list, String name) {
		row(list, name).findViewById(R.id.file_browser_item_select_id).performClick();
	}

	static void deleteRow(ListView list, String name) {
		row(list, name).findViewById(R.id.btnDelete).performClick();
	}

	private static View row(ListView list, String name) {
		int i = rows(list).indexOf(name);
		// Fails and lists the current rows when name is absent, rather than rendering position -1.
		assertTrue("no row " + name + " in " + rows(list), i >= 0);
		return list.getAdapter().getView(i, null, list);
	}

	static void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idles the main looper so the button's effect has run before the test checks it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static File file(File dir, String name, int bytes) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		try {
			// The content is size-many zero bytes; only the length differs between files.
			out.write(new byte[bytes]);
		} finally {
			out.close();
		}
		// Registers a 60000 ms duration for the path with the shadow media player, so playing the
		// file can prepare it instead of failing on an unknown source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return f;
	}

	/** An online book on the shelf, as the playlist page saves it: its row, chapter list and backup. */
	private static ShelfItemData onlineBook(String bookId, String title) {
		ShelfItemData online = new ShelfItemData();
		// The id is -1 before the insert; afterwards the tests compare against online.getTid(),
		// the id the row was saved with.
		online.setTid(-1);
		online.setFromOnline(true);
		online.setBookId(bookId);
		online.setTitle(title);
		online.setShownInShelf(true);
		HashMap<Integer, Chapter> chapters = new HashMap<Integer, Chapter>();
		for (int i = 0; i < 3; i++) {
			Chapter chapter = new Chapter();
			chapter.setChapterIndex(i);
			chapter.setChapterName("第" + (i + 1) + "回");
			chapters.put(i, chapter);
		}
		online.setChapterList(chapters);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(online);
		return online;
	}

	private static List<String> chapterNames(ShelfItemData book) {
		List<String> names = new ArrayList<String>();
		// Reads the chapter map by key from 0 up to size minus 1, so the keys must run
		// consecutively from 0.
		for (int i = 0; i < book.getChapterList().size(); i++)
			names.add(book.getChapterList().get(i).getChapterName());
		return names;
	}
}
