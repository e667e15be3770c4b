/*
 * Checks what app start-up does with downloads left by an earlier run of the app. Each test builds
 * that earlier state with the Downloads helpers, changes files on disk, and then calls
 * AppStarter.start again. It then waits for the resulting changes to the shelf items' download
 * flags, or for background work to finish. One test has a book's folder removed or left without
 * audio; the other has a finished chapter and a paused chapter that must survive the clean-up.
 */
package tiger.unfamous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.server.StandInServer;

/** Job 19: what the start does with the downloads an earlier run left. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHousekeepingTest {

	@After
	public void settle() throws Exception {
		Downloads.settle();
	}

	@Test
	public void theStartTakesOutOfTheDownloadsTheBooksWhoseFolderIsGoneOrHoldsNoAudio() throws Exception {
		// A fresh run with an empty shelf, so the only books in the downloads are the ones this
		// test adds.
		earlierRun();
		Downloads.done("1002", 0);
		// Chapter 0 of 1003 is downloaded whole, and then its folder is emptied and removed. The
		// files have to go first because File.delete does not remove a directory that still holds
		// files.
		File gone = new File(Downloads.done("1003", 0).getLocalPath());
		// Book 1001 is marked shown in downloads but never downloads anything. Its folder holds
		// only a cover image, which gives the "holds no audio" case.
		ShelfItemData noAudio = Downloads.book("1001");
		new File(noAudio.getLocalPath()).mkdirs();
		new File(noAudio.getLocalPath(), "cover.jpg").createNewFile();
		for (File f : gone.listFiles())
			f.delete();
		gone.delete();

		AppStarter.start();

		// Both dropped books are awaited, because the clean-up runs after start returns.
		AppStarter.waitFor(() -> !ShelfDataRepo.Instance.queryShelfItemByBookId("1003").isShownInDownload());
		AppStarter.waitFor(() -> !ShelfDataRepo.Instance.queryShelfItemByBookId("1001").isShownInDownload());
		// Waiting for all background work means the clean-up has finished. Without it, the check
		// on 1002 could pass before the clean-up had looked at that book.
		AppState.awaitBackgroundWork();
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByBookId("1002").isShownInDownload());
		// Leaving the downloads does not remove the book from the shelf.
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByBookId("1003").isShownInShelf());
	}

	@Test
	public void theStartsCleanUpKeepsTheDownloadedChaptersAndThePausedDownload() throws Exception {
		earlierRun();
		ShelfItemData book = Downloads.done("1003", 0);
		// Chapter 1 is left paused with a .partial file and a task still in the
		// DownloadingItemsRepo.
		Downloads.stoppedEarly(book, 1);
		File paused = new File(Downloads.file("1003", 1, 0) + ".partial");
		// The size is recorded before the restart so the test can show start-up neither deletes
		// nor extends the partial file.
		long pausedBytes = paused.length();

		AppStarter.start();

		AppState.awaitBackgroundWork();
		// The finished chapter must still match the server's bytes exactly after the restart.
		assertArrayEquals(StandInServer.mediaBytes("1003", 0, 0), Files.readAllBytes(Downloads.file("1003", 0, 0).toPath()));
		assertEquals(pausedBytes, paused.length());
		// The book folder's .mark.meta file survives together with the chapters.
		assertTrue(new File(book.getLocalPath(), ".mark.meta").exists());
		// The paused task stays stored; it is not dropped or restarted into a finished file.
		assertTrue(DownloadingItemsRepo.Instance.hasDownloadTaskExists("1003", 1, 0));
		assertTrue(ShelfDataRepo.Instance.queryShelfItemByBookId("1003").isShownInDownload());
	}

	/** A run of the app before the start under test, on Wi-Fi with the stand-in server. */
	private static void earlierRun() throws Exception {
		// The app is started before the network and storage are set, so those settings apply to
		// the running app. The shelf is emptied last so that no earlier books remain.
		AppStarter.start();
		Downloads.onWifiWithFreeSpace();
		StandInServer.start();
		StandInServer.reset();
		ShelfDataRepo.Instance.deleteAllShelfItem();
	}
}
