/*
 * Opens DownloadDirActivity on a started app whose download dir already holds a Book folder, and
 * in most tests accepts the warning it shows. It then drives the page's folder browser: going up
 * and into folders, making new folders and submitting the browsed dir. A submission is checked
 * against PlayerBehavior, the stored setting, the download records and the player. The service and
 * page are kept in fields so the @After can stop the player, and a local socket thread keeps one
 * download running for the change during a download.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.modules.config.DownloadDirActivity;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Job 30: choosing the download dir (DownloadDirActivity). */
@RunWith(RobolectricTestRunner.class)
public class DownloadDirTest {

	private TingPlayerService service;
	private DownloadDirActivity page;

	@Test
	public void cancellingTheWarningClosesThePage() throws Exception {
		open();

		Dialog warning = ShadowDialog.getLatestDialog();
		// ShadowDialog gives only the latest dialog, so the warning is recognised by its text.
		assertTrue(((TextView) warning.findViewById(R.id.tvContent)).getText().toString().contains("更换下载地址"));
		LocalFilesTest.dialogButton(R.id.btnNo);

		assertTrue(page.isFinishing());
	}

	@Test
	public void aNewFolderIsMadeInTheBrowsedDirAndListedButNotTwice() throws Exception {
		File dl = openAndAcceptTheWarning();
		// After the warning is accepted, the browser opens on the current download dir and shows
		// its path.
		assertEquals(dl.getPath(), ((TextView) page.findViewById(R.id.local_path)).getText().toString());

		newFolder("有声书");
		LocalFilesTest.dialogButton(R.id.btnYes);
		// The list refills after the click rather than at once, so the test polls for the new row.
		AppStarter.waitFor(() -> LocalFilesTest.rows(list()).contains("有声书"));
		assertTrue(new File(dl, "有声书").isDirectory());

		// The same name a second time makes no folder and only brings a toast.
		newFolder("有声书");
		LocalFilesTest.dialogButton(R.id.btnYes);
		AppStarter.waitFor(() -> "文件夹已经存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFolderNameWithACharacterFilesCannotHoldOrNoNameIsRefused() throws Exception {
		File dl = openAndAcceptTheWarning();
		// Each name holds one refused character among ordinary letters, so only that character can
		// be the cause.
		String[] names = { "a?b", "a/b", "a\\b", "a:b", "a\"b", "a<b", "a>b", "a|b" };

		for (String name : names) {
			// Toasts are reset each round, so the check reads this name's toast and not an earlier
			// one.
			ShadowToast.reset();
			Dialog dialog = newFolder(name);
			LocalFilesTest.dialogButton(R.id.btnYes);
			assertEquals(name, "文件名包含非法字符。", ShadowToast.getTextOfLatestToast());
			assertTrue(name + ": the dialog stays", dialog.isShowing());
			// A refused dialog stays open, so it is dismissed here before the next newFolder,
			// which reads the latest dialog.
			dialog.dismiss();
		}
		// A name of spaces only counts as empty and gets the empty-content message instead.
		newFolder("   ");
		LocalFilesTest.dialogButton(R.id.btnYes);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		// Only the Book folder from open is left in the download dir.
		assertEquals("nothing made", 1, dl.list().length);
	}

	@Test
	public void submittingANewDirStopsAndClearsTheDownloadsAndStoresIt() throws Exception {
		openAndAcceptTheWarning();
		File newDir = new File(PATH.getSdcardPath(), "新目录");
		newDir.mkdirs();
		// Port 0 lets the system pick a free loopback port, with a backlog of 5. startAndHold
		// answers each connection and keeps it open, so the download stays in progress.
		ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		List<Socket> held = startAndHold(slow);
		try {
			ShelfItemData book = downloadingBook("dd-30", "下载中的书",
					"http://127.0.0.1:" + slow.getLocalPort() + "/1.mp3");
			// The download writes to the chapter path plus .partial while it runs, so a non-empty
			// file shows bytes have arrived.
			File partial = new File(PATH.getDownloadedChapterPath(book, book.getChapterAt(0), 0) + ".partial");
			AppStarter.waitFor(() -> partial.length() > 0);
			// The status is read before the change, so the later wait for 0 shows a change brought
			// about by the submit.
			assertEquals(2, DownloadSrvFacade.Instance.getChapterItemDownloadStatus("dd-30", 0, 0));
			// Going up once from the download dir has to reach the folder that holds the new dir,
			// so this relies on the download dir lying directly under PATH.getSdcardPath().
			goUpAndInto("新目录");

			page.findViewById(R.id.btnSubmit).performClick();

			AppStarter.waitFor(() -> page.isFinishing());
			assertEquals(newDir.getPath(), PlayerBehavior.getDownloadDir());
			assertEquals(newDir.getPath(), SPHelper.getInstance().getString("media_download_dir", null));
			// The stop can finish after the page closes, so the status is polled before the record
			// count is read.
			AppStarter.waitFor(() -> DownloadSrvFacade.Instance.getChapterItemDownloadStatus("dd-30", 0, 0) == 0);
			assertEquals(0, DownloadingItemsRepo.Instance.queryDownloadingItemsCount());
			assertFalse(ShelfDataRepo.Instance.queryShelfItemByBookId("dd-30").isShownInDownload());
			assertTrue("the book stays on the shelf", ShelfDataRepo.Instance.queryShelfItemByBookId("dd-30").isShownInShelf());
		} finally {
			// Closing the server socket makes the accept thread's accept throw, which ends its
			// loop; closing the held sockets ends the download's open connection.
			slow.close();
			for (Socket s : held)
				s.close();
		}
	}

	@Test
	public void submittingTheDirInUseClosesThePageAndLeavesTheDownloadsAlone() throws Exception {
		File dl = openAndAcceptTheWarning();
		// With url null, the task is only recorded and not started.
		downloadingBook("dd-31", "下载记录之书", null);

		// The browser still shows the dir in use, so submitting it keeps the setting and the
		// downloads as they were.
		page.findViewById(R.id.btnSubmit).performClick();

		AppStarter.waitFor(() -> page.isFinishing());
		assertEquals(dl.getPath(), PlayerBehavior.getDownloadDir());
		assertTrue(DownloadingItemsRepo.Instance.hasDownloadTaskExists("dd-31"));
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByBookId("dd-31").isShownInDownload());
	}

	@Test
	public void afterTheChangeThePlayerPlaysADownloadedChapterFromTheNewDir() throws Exception {
		openAndAcceptTheWarning();
		File newDir = new File(PATH.getSdcardPath(), "Audio");
		// The folder is named after the book title and the file after the chapter name, so the
		// path matches what PATH derives for chapter 0 of the book made below once the dir is
		// Audio.
		File chapterFile = LocalFilesTest.file(new File(newDir, "换目录之书"), "第1章.mp3", 100);
		goUpAndInto("Audio");
		page.findViewById(R.id.btnSubmit).performClick();
		AppStarter.waitFor(() -> page.isFinishing());
		// The book's only chapter has no URL, so playing it can succeed only from the file in the
		// new dir.
		ShelfItemData book = onlineBook("dd-32", "换目录之书");

		service.play(new PlayTask(book));

		AppStarter.waitFor(() -> service.isPlaying());
		assertFalse(service.isPlayingRemoteMedia());
		assertEquals(chapterFile.getPath(),
				PATH.getDownloadedChapterPath(book, service.getCurrentPlayChapter(), book.getLastPlayedQuality()));
	}

	@After
	public void stopPlaying() {
		// a player left running would call into this test's screens during the next test
		if (service != null)
			service.stop();
		// Idling runs the work the stop posts before the next test begins.
		idle();
	}

	// ------------------------------------------------------------------ helpers

	private void open() throws Exception {
		service = AppStarter.start();
		// The Book folder gives the browser a row to wait for, and it is the only entry in the
		// download dir.
		LocalFilesTest.file(new File(PlayerBehavior.getDownloadDir(), "Book"), "1.mp3", 3);
		page = Robolectric.buildActivity(DownloadDirActivity.class).setup().get();
		idle();
	}

	private File openAndAcceptTheWarning() throws Exception {
		open();
		LocalFilesTest.dialogButton(R.id.btnYes);
		AppStarter.waitFor(() -> LocalFilesTest.rows(list()).contains("Book"));
		return new File(PlayerBehavior.getDownloadDir());
	}

	private void goUpAndInto(String folder) throws Exception {
		// Going up refills the list, so the folder's row is awaited before it is tapped, and the
		// path label is awaited after.
		page.findViewById(R.id.areaLocalGoUp).performClick();
		AppStarter.waitFor(() -> LocalFilesTest.rows(list()).contains(folder));
		LocalFilesTest.tapRow(list(), folder);
		AppStarter.waitFor(() -> ((TextView) page.findViewById(R.id.local_path)).getText().toString().endsWith(folder));
	}

	private Dialog newFolder(String name) {
		page.findViewById(R.id.btnAddFolder).performClick();
		idle();
		// The name field is filled but not submitted, leaving the choice of button to the caller.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextNewFolderName)).setText(name);
		return dialog;
	}

	private ListView list() {
		return (ListView) page.findViewById(R.id.file_browser_list_id);
	}

	private static ShelfItemData onlineBook(String bookId, String title) {
		// Chapter 0 gets only an index and a name, with no download URL.
		ShelfItemData book = new ShelfItemData();
		book.setTid(-1);
		book.setFromOnline(true);
		book.setBookId(bookId);
		book.setTitle(title);
		book.setShownInShelf(true);
		HashMap<Integer, Chapter> chapters = new HashMap<Integer, Chapter>();
		Chapter chapter = new Chapter();
		chapter.setChapterIndex(0);
		chapter.setChapterName("第1章");
		chapters.put(0, chapter);
		book.setChapterList(chapters);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book);
		return book;
	}

	/** An online book on the shelf and in the downloads, with its first chapter's download started or recorded. */
	private static ShelfItemData downloadingBook(String bookId, String title, String url) {
		ShelfItemData book = onlineBook(bookId, title);
		book.setShownInDownload(true);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book);
		// Chapter 0 at quality 0 in the download dir current at this point, so the task keeps that
		// location even if the dir changes later.
		String savedPath = PATH.getDownloadedChapterPath(book, book.getChapterAt(0), 0);
		if (url != null) {
			DownloadSrvFacade.Instance.startDownload(new DownloadTask.Request(bookId, 0, url, savedPath, 0));
		} else {
			DownloadTask task = new DownloadTask();
			task.setBookId(bookId);
			task.setChapterIndex(0);
			task.setSavedPath(savedPath);
			task.setDownloadUrl("http://127.0.0.1:9/1.mp3");
			DownloadingItemsRepo.Instance.insertOrUpdateShelfItem(task);
		}
		return book;
	}

	/** Answers each download with its first bytes and then holds the connection, so the download stays running. */
	private static List<Socket> startAndHold(final ServerSocket server) {
		// The accept thread adds sockets while the test thread later closes them, hence the
		// synchronized list.
		final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					held.add(socket);
					// The headers announce bytes 0 to 30720 of a 1000000-byte file, 30721 bytes in
					// all, but only 1000 body bytes follow. The client therefore keeps waiting for
					// the rest while the socket stays open.
					socket.getOutputStream().write(("HTTP/1.1 206 Partial Content\r\nContent-Type: audio/mpeg\r\n"
							+ "Content-Range: bytes 0-30720/1000000\r\nContent-Length: 30721\r\n\r\n").getBytes("US-ASCII"));
					socket.getOutputStream().write(new byte[1000]);
					socket.getOutputStream().flush();
				}
			} catch (Exception closed) {
			}
		});
		// Daemon, so a thread blocked in accept does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return held;
	}

	private static void idle() {
		// Runs only the main-looper messages already due; no simulated time passes.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
