/*
 * Opens the local-files tab on the download folder and adds a file to that folder. It then
 * delivers an eject and a mount of the card to the receiver the package manager resolves. Each
 * must toast its own action and set hasStorageMounted, and leaving the local tab and coming back
 * must list the folder again, now with the added file.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.localfiles.ExtendStorecardListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Job 22: the storage card's mount and eject, as Android broadcasts them to the
 * ExtendStorecardListener that the manifest declares (AppModule.registerExtendStorageListener
 * registers nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageCardTest {

	@Test
	public void anEjectAndAMountReachTheListenerAndTheLocalTabListsItsFolderAnew() throws Exception {
		AppStarter.start();
		File dir = new File(PlayerBehavior.getDownloadDir());
		new File(dir, "Before.mp3").createNewFile();
		Activity main = Views.mainOnShelf();
		Views.tap(main.findViewById(R.id.tabLocal));
		ListView files = (ListView) main.findViewById(R.id.file_browser_list_id);
		AppStarter.waitFor(() -> LocalFilesTest.rows(files).contains("Before"));
		// Written only after the list shows Before, so After can appear only if the tab reads the
		// folder again.
		new File(dir, "After.mp3").createNewFile();

		card(Intent.ACTION_MEDIA_EJECT);
		assertEquals(Intent.ACTION_MEDIA_EJECT, ShadowToast.getTextOfLatestToast());
		assertFalse(ExtendStorecardListener.hasStorageMounted);
		card(Intent.ACTION_MEDIA_MOUNTED);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, ShadowToast.getTextOfLatestToast());
		assertTrue(ExtendStorecardListener.hasStorageMounted);

		// Going to the shelf and back to the local tab is what has the tab list its folder anew.
		Views.tap(main.findViewById(R.id.tabShelf));
		Views.tap(main.findViewById(R.id.tabLocal));
		AppStarter.waitFor(() -> LocalFilesTest.rows(files).contains("After"));
	}

	/**
	 * Android's broadcast of a change of the card's state, with the card's path, to the receivers
	 * whose manifest filters match it (the action and the scheme file). Robolectric registers the
	 * manifest's receivers by their actions alone, so that they miss an intent with data: each
	 * receiver that the package manager resolves from the manifest gets it here, as Android makes
	 * it (an instance of its class, called on the main thread with the app's context).
	 */
	private static void card(String action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory()));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match; with none, the loop would deliver nothing and the toast
		// asserts would read a stale or missing toast.
		assertEquals(1, receivers.size());
		// Built by reflection through the public no-argument constructor and called directly on
		// the test thread, which Robolectric runs as the main thread.
		for (ResolveInfo receiver : receivers)
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, intent);
		// Runs up to 500 ms of main-looper work, so whatever the receiver posted is done before
		// the caller asserts.
		Views.idle();
	}
}
