/*
 * Checks the app's inner web pages. At first start it copies them from the assets into INNER_WEB
 * and points the store's nav and banner urls at those copies. An upgrade answer that names a newer
 * nav-page version makes it download that zip and unpack it over them. The directory is a real
 * path on this machine, so setUp deletes it before every test. inner_page.meta marks the copy: its
 * absence makes needRestoreFromAsset true. Its text, channel and version joined by a semicolon,
 * changes when a newer zip is unpacked.
 */
package tiger.unfamous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.pageinside.Resources;
import com.torbedor.ting.splash.GuideConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.server.GeneratedFiles;
import standin.server.StandInServer;

/**
 * Job 28: the inner web pages under /data/data/tiger.unfamous/inner_web (this machine's real path
 * under Robolectric, so each test clears it first), copied from the assets at the first start and
 * replaced by a newer nav-page zip that the upgrade answer names.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerPagesTest {

	private static final File INNER_WEB = new File("/data/data/tiger.unfamous/inner_web");

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandInServer.start();
		StandInServer.reset();
		// Deleted before each test, because a copy left by an earlier test would hide whether this
		// test copied.
		delete(INNER_WEB);
	}

	@After
	public void awaitBackgroundWork() throws Exception {
		AppState.awaitBackgroundWork();
	}

	@Test
	public void firstStartCopiesTheInnerPagesFromTheAssets() throws Exception {
		AppStarter.start();

		for (String name : new String[] { "index.html", "about.html", "user-bg.jpg", "u-item-zl.png", "inner_page.meta" }) {
			// Each copied file must match its asset byte for byte.
			assertArrayEquals(name, asset(name), Files.readAllBytes(new File(INNER_WEB, name).toPath()));
		}
		assertEquals(OnlineConfiguration.EndPoints.OnlineNavUrl, "file://" + new File(INNER_WEB, "index.html"));
		assertEquals(OnlineConfiguration.EndPoints.DefaultBannerUri, "file://" + new File(INNER_WEB, "user-bg.jpg"));
		Resources.NavPageVerStruct version = Resources.Instance.getCurrentNavPageVer();
		assertEquals("118077", version.MarketChannel);
		assertEquals(1, version.VerCode);
	}

	@Test
	public void laterStartsCopyAgainOnlyWhenThePagesAreGone() throws Exception {
		AppStarter.start();
		// Pages that were just copied need no restore.
		assertFalse(Resources.Instance.needRestoreFromAsset());

		new File(INNER_WEB, "inner_page.meta").delete();

		assertTrue(Resources.Instance.needRestoreFromAsset());
	}

	@Test
	public void newerNavPageVersionDownloadsAndUnpacksTheZip() throws Exception {
		AppStarter.start();
		File meta = new File(INNER_WEB, "inner_page.meta");

		// Opening the main screen past the licence and guide lets the upgrade check run.
		launchMainAfterTheGuide();

		// The meta changes to version 2 only once the zip is unpacked, so waiting on it waits out
		// the download.
		AppStarter.waitFor(() -> "118077;2".equals(read(meta)));
		assertTrue(StandInServer.requestLog().contains("GET http://app.example/navpage/118077_2.zip"));
		// Both a top-level file and one in a subfolder must equal the zip's entries.
		assertArrayEquals(entry(GeneratedFiles.navPageZip("118077", 2), "index.html"),
				Files.readAllBytes(new File(INNER_WEB, "index.html").toPath()));
		assertArrayEquals(entry(GeneratedFiles.navPageZip("118077", 2), "js/app.js"),
				Files.readAllBytes(new File(INNER_WEB, "js/app.js").toPath()));
	}

	@Test
	public void sameNavPageVersionDownloadsNothing() throws Exception {
		// Version 1 is what the assets hold, so the answer names nothing newer.
		StandInServer.setUpgrade(StandInServer.DEFAULT_UPGRADE_VERSION, false, 1);
		AppStarter.start();

		launchMainAfterTheGuide();

		// A non-zero last check time shows the upgrade check has run.
		AppStarter.waitFor(() -> SPHelper.getInstance().getLong("last_checktime_CheckAppUpgradeFetcher", 0) != 0);
		assertFalse(StandInServer.requestLog().stream().anyMatch(r -> r.contains("/navpage/")));
		assertEquals("118077;1", read(new File(INNER_WEB, "inner_page.meta")));
	}

	private void launchMainAfterTheGuide() {
		// Consent and the guide flag are set first, so the main screen opens without the licence
		// or the guide.
		SPHelper.getInstance().setBoolean("app_lisence_allowed", true);
		GuideConfig.setShownEnterGuide(true);
		Robolectric.buildActivity(MainNavigationActivity.class, new Intent(app, MainNavigationActivity.class)).setup();
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	private static byte[] entry(byte[] zip, String name) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Reads entries in order; the first entry with the name wins.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (e.getName().equals(name)) {
					return in.readAllBytes();
				}
			}
		}
		throw new AssertionError("no " + name + " in the zip");
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Returns null on any failure, so waitFor can poll a file that does not exist yet.
			return null;
		}
	}

	private static void delete(File f) {
		// listFiles is null for a plain file or a missing path, so the recursion stops there; each
		// directory is emptied before it is deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
