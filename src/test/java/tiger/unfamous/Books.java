/*
 * Puts books on the shelf for the player and download tests. local writes the chapter files,
 * registers each one's duration with ShadowMediaPlayer so playback can prepare, builds the shelf
 * entry from the folder and stores it. online starts StandInServer and waits until the app's own
 * add flow shows the book on the shelf. media is also called directly for remote URLs.
 */
package tiger.unfamous;

import android.os.Environment;

import com.torbedor.ting.modules.data.LocalMediaDataLoader;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * Books on the shelf as the app puts them there: a local folder of small MP3 files under the external
 * storage, added the way LocalFileView.onFileItemChoose adds a folder it has not seen; an online book
 * added through MediaBackgroundDirector.addMedia2Shelf from the stand-in server. Each chapter's media
 * gets its duration on Robolectric's MediaPlayer.
 */
final class Books {

	private Books() {
	}

	/** A folder named name with the given files (each a few MP3 bytes, each chapter durationMs long). */
	static ShelfItemData local(String name, int durationMs, String... files) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		// Every chapter gets the same bytes; how long each plays comes from the MediaInfo
		// registered below, not from the bytes.
		byte[] mp3 = StandInServer.mediaBytes("1002", 0, 0);
		for (String f : files) {
			File file = new File(dir, f);
			FileOutputStream out = new FileOutputStream(file);
			out.write(mp3);
			out.close();
			media(file.getAbsolutePath(), durationMs);
		}
		// files[0] is passed as the chosen file, so a call without file names throws
		// ArrayIndexOutOfBoundsException.
		ShelfItemData book = LocalMediaDataLoader.generateShelfItemDataFromDir(dir.getAbsolutePath(),
				new File(dir, files[0]).getAbsolutePath());
		book.setShownInShelf(true);
		book.setTid(-1);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book);
		// The book is read back by its folder, so the caller gets the row as the repository stores
		// it.
		return ShelfDataRepo.Instance.queryShelfItemByDataDir(dir.getAbsolutePath());
	}

	/** Book bookId of the stand-in server, added to the shelf as the detail page's button adds it. */
	static ShelfItemData online(String bookId) throws Exception {
		StandInServer.start();
		MediaBackgroundDirector.Instance.addMedia2Shelf(bookId);
		// The add runs in the background, and a row can exist before it is shown on the shelf, so
		// the wait checks both.
		AppStarter.waitFor(() -> {
			ShelfItemData row = ShelfDataRepo.Instance.queryShelfItemByBookId(bookId);
			return row != null && row.isShownInShelf();
		});
		return ShelfDataRepo.Instance.queryShelfItemByBookId(bookId);
	}

	static void media(String pathOrUrl, int durationMs) {
		// ShadowMediaPlayer looks media up by data source. The second MediaInfo argument is the
		// preparation delay, here 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pathOrUrl),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
}
