/*
 * Each test starts the app and, through changeTo, sets the active network to wifi or mobile and
 * broadcasts CONNECTIVITY_ACTION. It then checks what the app did: remote playback paused and a
 * running download stopped with its record kept, local playback left going, and a stopped download
 * resumed only once wifi auto download is on. The @After releases the player and waits for the
 * background pool so a late fetch cannot reach the next test.
 */
package tiger.unfamous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import standin.server.StandInServer;

/**
 * Job 35: a connectivity change, as Android broadcasts it to ConnectivityChangeReceiver. (That a
 * change with a connection starts the fetchers is FetchersTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	@Test
	public void onMobileDataWithTrafficProtectionTheDownloadsStopAndOnlinePlaybackPauses() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		StandInServer.start();
		// The reset follows start, so every test begins from the same server state in the shared
		// JVM.
		StandInServer.reset();
		Downloads.onWifiWithFreeSpace();
		ShelfItemData online = Books.online("1001");
		ShelfDataRepo.Instance.lazyLoadChapters(online);
		// The remote chapter gets a 60-second duration, so it is still playing when the network
		// changes.
		Books.media(StandInServer.mediaUrl("1001", 0, 0), 60000);
		srv.play(new PlayTask(online));
		AppStarter.waitFor(() -> srv.isPlaying());
		assertTrue(srv.isPlayingRemoteMedia());
		ShelfItemData downloaded = Downloads.book("1002");
		File chapter = Downloads.file("1002", 2, 0);

		// The hold is released in finally, so the held download is let go even when a step in
		// between throws.
		Downloads.Hold hold = Downloads.Hold.atFirstBytes();
		try {
			DownloadSrvFacade.Instance.startDownload(Downloads.request(downloaded, 2), true);
			hold.reached();
			changeTo(ConnectivityManager.TYPE_MOBILE);
		} finally {
			hold.release();
		}

		// No step of this test turns traffic protection on, so this checks the setting as startup
		// left it.
		assertTrue(PlayerBehavior.isTrafficProtectionEnable());
		AppStarter.waitFor(() -> srv.isPaused());
		assertFalse(chapter.exists());
		assertNotNull("the download waits to go on", DownloadingItemsRepo.Instance.queryDownloadingItem("1002", 2, 0));
	}

	@Test
	public void onMobileDataWithTrafficProtectionALocalBookPlaysOn() throws Exception {
		TingPlayerService srv = PlayerTest.start();
		srv.play(new PlayTask(Books.local("Local", 60000, "01.mp3")));
		AppStarter.waitFor(() -> srv.isPlaying());

		// The local book needs no network, so switching to mobile data leaves it playing.
		changeTo(ConnectivityManager.TYPE_MOBILE);

		assertTrue(srv.isPlaying());
	}

	@Test
	public void onWifiWithAutoDownloadTheStoppedDownloadsGoOn() throws Exception {
		AppStarter.start();
		StandInServer.start();
		StandInServer.reset();
		Downloads.onWifiWithFreeSpace();
		ShelfItemData book = Downloads.book("1003");
		Downloads.stoppedEarly(book, 1);
		File chapter = Downloads.file("1003", 1, 0);

		// The first wifi change comes while auto download is off, so no task starts; the same
		// change after turning it on resumes the stopped chapter.
		changeTo(ConnectivityManager.TYPE_WIFI);
		assertEquals("auto download is off", 0, DownloadSrvFacade.Instance.getActivedTasks());

		PlayerBehavior.setIsWifiAutoDownload(true);
		changeTo(ConnectivityManager.TYPE_WIFI);
		AppStarter.waitFor(() -> chapter.exists());
		// The file must equal the served bytes exactly, so a resumed download that lost or
		// repeated bytes fails here.
		assertArrayEquals(StandInServer.mediaBytes("1003", 1, 0), Files.readAllBytes(chapter.toPath()));
	}

	@After
	public void releasePlayerAndAwaitBackgroundWork() throws Exception {
		// This runs even after a failed test, so the next test starts with no player running and
		// no pool task still writing.
		PlayerTest.releasePlayerOf(AppModule.getPlayerService());
		AppState.awaitBackgroundWork();
	}

	/** The network becomes one of this type, and Android broadcasts the change. */
	private static void changeTo(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set first, so anything that asks for it while handling the
		// broadcast sees the new type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling after the send lets the broadcast and the work it posts run before the test
		// checks anything.
		Views.idle();
	}
}
