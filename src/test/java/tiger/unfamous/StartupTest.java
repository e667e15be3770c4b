/*
 * Seeds the shelf with one downloaded book whose folder holds a chapter file, then runs the app's
 * startup through AppStarter.start and checks what startup leaves behind. That is the app marked
 * initialised, the returned player service stored in AppModule and started, both databases on
 * disk, the media-button and headset receivers registered, the download server set and the chapter
 * file untouched. The book is stored before start, because the last checks are on startup's
 * clean-up of it.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void startupStartsAndBindsThePlayerCreatesTheDatabasesAndRegistersTheReceivers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a book downloaded in an earlier run, whose folder the startup's clean-up walks
		File folder = new File(app.getExternalFilesDir(null), "Book");
		folder.mkdirs();
		new File(folder, "1.mp3").createNewFile();
		AppModule.setContext(app);
		ShelfItemData book = new ShelfItemData();
		book.setTitle("Book");
		book.setLocalPath(folder.getPath());
		book.setShownInDownload(true);
		ShelfDataRepo.Instance.insertOrUpdateShelfItem(book);

		TingPlayerService service = AppStarter.start();

		assertTrue(AppModule.hasApplicationInitialized());
		assertSame(service, AppModule.getPlayerService());
		// getNextStartedService pops the earliest service start recorded, so the player must be
		// the first service the app started.
		assertEquals(TingPlayerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Polled rather than asserted at once, since the database files may appear after start
		// returns.
		AppStarter.waitFor(() -> app.getDatabasePath("db_ting").exists()
				&& app.getDatabasePath("db_ting_download").exists());
		// the manifest's own MediaButtonsReceiver answers this intent too: look for the registered one
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON))
				.contains(AppModule.mediaButtonReceiver));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.HEADSET_PLUG")));
		assertNotNull(AppModule.HttpDownloadServer);
		assertTrue("the downloaded chapter stays", new File(folder, "1.mp3").exists());
		// A relative path, so this looks in the process's working directory: no copy of the
		// chapter may land there.
		assertFalse(new File("1.mp3").exists());
	}
}
