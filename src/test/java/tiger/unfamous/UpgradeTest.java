/*
 * Robolectric tests of the upgrade check against StandInServer's update answer, run from the main
 * screen's launch and from a page's CheckAppUpgrade call. setUp starts the server clean, starts
 * the app, and marks the licence accepted and the guide shown, so launching MainNavigationActivity
 * goes on to the check. Each test sets the answer with setUpgrade, then waits with
 * AppStarter.waitFor for the dialog, toast, file or preference that follows. upgradeDialog finds
 * the offer by its title among shown dialogs. installIntent finds an install request among started
 * activities and keeps it once found.
 */
package tiger.unfamous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.splash.GuideConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.server.GeneratedFiles;
import standin.server.StandInServer;

/**
 * Job 39: the upgrade check, started by the main screen (the guide already seen) and by the page's
 * "check for updates" (JS bridge CheckAppUpgrade), against the stand-in server's act=update.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * Preference keys, per p2 and p3, for the forced flag and for the saved update answer.
	 */
	private static final String FORCED = "force_upgrade_" + DeviceData.p2 + "_" + DeviceData.p3;
	private static final String FORCED_DATA = "force_upgrade_data" + DeviceData.p2 + "_" + DeviceData.p3;

	private Application app;
	/**
	 * Cached because getNextStartedActivity removes each intent it returns, so a second scan would
	 * not find it again.
	 */
	private Intent install;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandInServer.start();
		StandInServer.reset();
		AppStarter.start();
		// an earlier run accepted the licence and saw the guide
		SPHelper.getInstance().setBoolean("app_lisence_allowed", true);
		GuideConfig.setShownEnterGuide(true);
	}

	@After
	public void awaitBackgroundWork() throws Exception {
		AppState.awaitBackgroundWork();
	}

	@Test
	public void newerVersionOffersTheUpgradeDownloadsTheApkAndAsksToInstallIt() throws Exception {
		launchMain();

		AppStarter.waitFor(() -> upgradeDialog() != null);
		// The dialog's content shows the offered version name.
		assertEquals("8.0.12", text(upgradeDialog(), R.id.tvContent));
		File apk = new File(Environment.getExternalStorageDirectory(), ".tr_625.apk");
		// Must happen before the click, so the downloaded file passes the signature check.
		readAsTheAppsOwnBuild(apk);
		upgradeDialog().findViewById(R.id.btnYes).performClick();

		AppStarter.waitFor(() -> installIntent() != null);
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file holds exactly the generated package for version code 8012, name 8.0.12.
		assertArrayEquals(GeneratedFiles.apk(8012, "8.0.12"), Files.readAllBytes(apk.toPath()));
		// Waits until notification 105 is gone once the download is done.
		AppStarter.waitFor(() -> notificationManager().getNotification(105) == null);
	}

	@Test
	public void anUpgradeApkNotSignedAsTheAppIsDeletedAndNotInstalled() throws Exception {
		launchMain();
		AppStarter.waitFor(() -> upgradeDialog() != null);

		// Without readAsTheAppsOwnBuild the archive's signature does not match the app's, so the
		// download ends in the failure toast.
		upgradeDialog().findViewById(R.id.btnYes).performClick();

		String failure = app.getString(R.string.tip_checkupgrade_failure);
		AppStarter.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".tr_625.apk").exists());
		assertNull(installIntent());
		assertNull(notificationManager().getNotification(105));
	}

	@Test
	public void answerWithoutANewerVersionOffersNothing() throws Exception {
		StandInServer.setUpgrade(null, false, null);

		launchMain();

		// A stored check time shows the check finished even though nothing is offered.
		AppStarter.waitFor(() -> SPHelper.getInstance().getLong("last_checktime_CheckAppUpgradeFetcher", 0) != 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Exactly one update request was made.
		assertEquals(1, StandInServer.requestLog().stream().filter(r -> r.contains("act=update")).count());
		assertNull(upgradeDialog());
	}

	@Test
	@Config(shadows = ServiceIntentsOfTarget16.class)
	public void cancellingAForcedUpgradeExitsTheApp() throws Exception {
		StandInServer.setUpgrade(8012, true, null);
		launchMain();
		AppStarter.waitFor(() -> upgradeDialog() != null);
		// The forced flag is stored by the time the dialog shows.
		assertTrue(SPHelper.getInstance().getBoolean(FORCED, false));

		Integer exit = ExitTrap.run(() -> upgradeDialog().findViewById(R.id.btnNo).performClick());

		assertEquals("System.exit(0) reached", Integer.valueOf(0), exit);
		// The app-exit cleanup must have run before System.exit was reached.
		assertFalse("AppModule.onAppExit ran before it", AppModule.hasApplicationInitialized());
	}

	@Test
	public void forcedUpgradeSeenEarlierIsOfferedAgainOffline() throws Exception {
		StandInServer.setUpgrade(8012, true, null);
		SPHelper.getInstance().setBoolean(FORCED, true);
		// The saved answer is what the server returns now, so offline the app has a full answer to
		// rebuild the dialog from.
		SPHelper.getInstance().setString(FORCED_DATA,
				FetchersTest.get("http://api.example/api/api.php?act=update"));
		StandInServer.clearRequestLog();
		// With no active network, the only source of the offer is the saved data.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		launchMain();

		AppStarter.waitFor(() -> upgradeDialog() != null);
		assertEquals("8.0.12", text(upgradeDialog(), R.id.tvContent));
		// The dialog came from the saved answer: no update request reached the server.
		assertEquals(0, StandInServer.requestLog().stream().filter(r -> r.contains("act=update")).count());
	}

	@Test
	public void pageCheckOffersTheUpgradeButRefusesAnApkNotSignedAsTheApp() throws Exception {
		JsInteractive player = pagePlayer(8012);

		player.CheckAppUpgrade();

		AppStarter.waitFor(() -> upgradeDialog() != null);
		assertEquals("8.0.12", text(upgradeDialog(), R.id.tvContent));
		upgradeDialog().findViewById(R.id.btnYes).performClick();
		String failure = app.getString(R.string.tip_checkupgrade_failure);
		AppStarter.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
		// The offered package was downloaded before being refused.
		assertTrue(StandInServer.requestLog().stream().anyMatch(r -> r.contains("/apk/tr_8012.apk")));
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".tr_1625.apk").exists());
		assertNull(installIntent());
		assertNull(notificationManager().getNotification(105));
	}

	@Test
	public void pageCheckWithoutANewerVersionSaysItIsTheNewest() throws Exception {
		JsInteractive player = pagePlayer(null);

		player.CheckAppUpgrade();

		String newest = app.getString(R.string.tip_upgrade_already_newest);
		AppStarter.waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(upgradeDialog());
	}

	private Activity launchMain() {
		return Robolectric.buildActivity(MainNavigationActivity.class, new Intent(app, MainNavigationActivity.class))
				.setup().get();
	}

	/** The "player" object of a page of the main screen, after the screen's own check found nothing. */
	private JsInteractive pagePlayer(Integer offered) throws Exception {
		// The launch check must find nothing first; only after it is recorded is the page's offer
		// set.
		StandInServer.setUpgrade(null, false, null);
		Activity main = launchMain();
		AppStarter.waitFor(() -> SPHelper.getInstance().getLong("last_checktime_CheckAppUpgradeFetcher", 0) != 0);
		StandInServer.setUpgrade(offered, false, null);
		return PagePlayer.of(PagePlayer.personalPage(main));
	}

	/**
	 * The package manager reads the downloaded file as this app, signed with the certificate of the
	 * installed app (Robolectric's package manager gives the app none; AppModule.signSelf, which
	 * reads the app's certificates, runs before where the tests begin and is not run here).
	 */
	private void readAsTheAppsOwnBuild(File apk) {
		PackageManager pm = app.getPackageManager();
		// The same Signature array goes to the installed package and to the archive, so the two
		// compare equal.
		Signature[] installed = { new Signature("0102030405") };
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = installed;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = installed;
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
	}

	private static SaAlertDialog upgradeDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only a shown SaAlertDialog with that title counts, so other dialogs and dismissed
			// ones are skipped.
			if (d instanceof SaAlertDialog && d.isShowing() && "发现新版本".equals(text(d, R.id.tvTitle))) {
				return (SaAlertDialog) d;
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		return String.valueOf(((TextView) dialog.findViewById(id)).getText());
	}

	private Intent installIntent() {
		if (install == null) {
			// Drains the whole queue, keeping the last view intent of the package-archive type.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(next.getAction())
						&& "application/vnd.android.package-archive".equals(next.getType())) {
					install = next;
				}
			}
		}
		return install;
	}

	private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
