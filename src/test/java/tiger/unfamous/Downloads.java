/*
 * Test helpers that put the app's downloads into a known state. They set the network and free
 * space, place a StandInServer book on the shelf, and download chapters whole or leave them paused
 * after their first bytes. Downloads are driven through DownloadSrvFacade with the same Request
 * shape the playlist builds; file gives the path a chapter should land at. Hold is a download
 * observer that parks the download thread at its first progress callback. This makes stop and
 * pause tests deterministic. settle runs after every test and undoes the shared state these
 * helpers leave behind.
 */
package tiger.unfamous;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.downloads.IFileDownloadObserver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * Chapters of the stand-in server's books downloaded the way the playlist's download button has
 * them downloaded (the book marked shown in downloads, DownloadSrvFacade.startDownload with the
 * request the playlist builds), whole or stopped after their first bytes.
 */
final class Downloads {

	private Downloads() {
	}

	/**
	 * After a test: its downloads have ended and their last callbacks reached this test's screens,
	 * its player is released, and the shelf and the download tasks are emptied while those screens
	 * live (the repos outlive the test: their observers would bind the books in the next test
	 * before its player is bound, a task would resume into this test's folder, a failure would
	 * count in the next notification).
	 */
	static void settle() throws Exception {
		// Ending the downloads first means no task writes to a folder or updates a repo after the
		// following steps clear them.
		AppStarter.waitFor(() -> DownloadSrvFacade.Instance.getActivedTasks() == 0);
		AppState.awaitBackgroundWork();
		PlayerTest.releasePlayerOf(AppModule.getPlayerService());
		DownloadingItemsRepo.Instance.deleteAllTasks();
		DownloadSrvFacade.Instance.failureTasks.clear();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		// Runs the callbacks the deletions posted while the test's screens still exist.
		Views.idle();
	}

	/** On Wi-Fi, with 50000 blocks free on the download dir's volume. */
	static void onWifiWithFreeSpace() {
		network(ConnectivityManager.TYPE_WIFI);
		// The last two arguments are the free and available block counts. DownloadTest lowers them
		// to 1000 to test the space check.
		ShadowStatFs.registerStats(PlayerBehavior.getDownloadDir(), 100000, 50000, 50000);
	}

	/** Connected through a network of this ConnectivityManager type. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is replaced; it is reported as connected with the given type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Book bookId on the shelf and in the downloads, with these chapters downloaded whole (normal quality). */
	static ShelfItemData done(String bookId, int... chapters) throws Exception {
		ShelfItemData book = book(bookId);
		for (int chapter : chapters) {
			// One download runs at a time. Waiting for each file keeps the chapters finishing in
			// order.
			DownloadSrvFacade.Instance.startDownload(request(book, chapter), true);
			File file = file(bookId, chapter, 0);
			AppStarter.waitFor(() -> file.exists());
		}
		// A file can appear before its task has ended. This wait makes sure that callers see no
		// running task.
		AppStarter.waitFor(() -> DownloadSrvFacade.Instance.getActivedTasks() == 0);
		return book;
	}

	/** Starts the download of the chapter and stops it once its first bytes are on disk. */
	static void stoppedEarly(ShelfItemData book, int chapter) throws Exception {
		Hold hold = Hold.atFirstBytes();
		try {
			// The Hold must be registered before the start, or the first progress callback could
			// be missed.
			DownloadSrvFacade.Instance.startDownload(request(book, chapter), true);
			// The stop comes while the download thread is blocked, so the task is running and part
			// of the file is already written.
			hold.reached();
			DownloadSrvFacade.Instance.stopDownload(request(book, chapter));
		} finally {
			hold.release();
		}
	}

	/** Book bookId on the shelf and in the downloads, its chapters loaded. */
	static ShelfItemData book(String bookId) throws Exception {
		ShelfItemData book = Books.online(bookId);
		// Chapters are loaded before insertion so that request can look them up by index.
		ShelfDataRepo.Instance.lazyLoadChapters(book);
		book.setShownInDownload(true);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book, false);
		return book;
	}

	static DownloadTask.Request request(ShelfItemData book, int chapterIndex) {
		Chapter chapter = book.getChapterAt(chapterIndex);
		// Always quality 0, with the URL and target path built by the app's own code, so the file
		// matches file(bookId, chapter, 0).
		return new DownloadTask.Request(book.getBookId(), chapterIndex, book.combineRemoteUrl(chapter, 0),
				PATH.getDownloadedChapterPath(book, chapter, 0), 0);
	}

	/** Where a downloaded chapter belongs: the book's folder under the download dir, 高品质 for high quality. */
	static File file(String bookId, int chapterIndex, int quality) {
		standin.server.Catalog.Book book = StandInServer.book(bookId);
		File dir = new File(PlayerBehavior.getDownloadDir(), book.title);
		// The name comes from the server's catalog, so this path is found without asking the app.
		return new File(quality == 1 ? new File(dir, "高品质") : dir, book.chapters.get(chapterIndex).name + ".mp3");
	}

	static void await(CountDownLatch latch) {
		try {
			// A ten-second limit turns a stalled download into a test failure instead of a hang.
			// An interruption fails the test too.
			if (!latch.await(10, TimeUnit.SECONDS))
				throw new AssertionError("waited ten seconds in vain");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Holds the first download that writes bytes right after its first write, until released: a
	 * stop then finds it running, with part of the file on disk. Once released and the downloads
	 * have ended, it leaves the observers.
	 */
	static final class Hold implements IFileDownloadObserver {
		/**
		 * The reached latch is counted down by the download thread on its first progress callback.
		 * The test thread waits on it.
		 */
		private final CountDownLatch reached = new CountDownLatch(1);
		/**
		 * The released latch is the one the blocked download thread waits on until the test calls
		 * release.
		 */
		private final CountDownLatch released = new CountDownLatch(1);

		static Hold atFirstBytes() {
			Hold hold = new Hold();
			DownloadSrvFacade.Instance.addDownloadObserver(hold);
			return hold;
		}

		void reached() {
			await(reached);
		}

		void release() throws Exception {
			// The blocked thread is freed first; otherwise the wait for no active tasks below
			// could never succeed.
			released.countDown();
			AppStarter.waitFor(() -> DownloadSrvFacade.Instance.getActivedTasks() == 0);
			DownloadSrvFacade.Instance.removeDownloadObserver(this);
		}

		@Override
		public void onDownloadProgressChanged(DownloadTask task, long doneSize, long totalLength) {
			// Only the first callback blocks. Later ones, including those of the resumed download,
			// pass straight through.
			if (reached.getCount() == 1) {
				reached.countDown();
				// This runs on the download thread, so that thread stops here after its first
				// write.
				await(released);
			}
		}

		@Override
		public void onStart(DownloadTask task) {
		}

		@Override
		public void onPreparing(DownloadTask task) {
		}

		@Override
		public void onPrepared(DownloadTask task, long totalLength) {
		}

		@Override
		public void onCompleted(DownloadTask task) {
		}

		@Override
		public void onInterrupted(DownloadTask task, Exception ex) {
		}
	}
}
