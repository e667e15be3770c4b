/*
 * Robolectric tests of the account flow against StandInServer. Each test starts the app with
 * AppStarter and drives it through TingAccount, AccountRepo or a page's JsInteractive bridge. It
 * then checks what was saved to preferences, what page URLs now carry and which account-change
 * events reached the listener. assertStored holds the rules for how an account answer must be
 * kept, and answer fetches one for comparison.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.componments.account.EnumAccountChanged;
import com.torbedor.componments.account.TorbeDorAccount;
import com.torbedor.componments.base.Action;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/**
 * Jobs 45 and 46: the device user id, the account and its info from the server, and what the pages
 * change through the JS bridge (AlterAccount, setAccountToken, setRegisterOrLoginResult).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Application app;
	/**
	 * Events may be added from background work while a test reads the list, so a copy-on-write
	 * list is used.
	 */
	private final List<EnumAccountChanged> changes = new CopyOnWriteArrayList<EnumAccountChanged>();
	/**
	 * Kept in one field so tearDown removes the same reference that setUp added.
	 */
	private final Action<EnumAccountChanged> listener = changes::add;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Started and reset before every test, so each test begins from the same server state.
		StandInServer.start();
		StandInServer.reset();
		AccountRepo.addAccountChangedHandler(listener);
	}

	@After
	public void tearDown() throws Exception {
		// Work the test started finishes before the listener is removed, so its events are still
		// recorded.
		AppState.awaitBackgroundWork();
		AccountRepo.removeAccountChangedHandler(listener);
	}

	@Test
	public void deviceUserIdIsTheImeiOrElseTheWifiMac() throws Exception {
		AppStarter.start();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// userID is removed before each initializeOnce, so the id is derived again rather than
		// read back from preferences.
		shadowOf(phone).setDeviceId("860012345678901");
		SPHelper.getInstance().remove("userID");
		TingAccount.initializeOnce();
		assertEquals("860012345678901", TingAccount.getShantingUserId());
		assertEquals("860012345678901", SPHelper.getInstance().getString("userID", ""));
		// The device id must also appear in page URLs as stuid.
		assertTrue(OnlineConfiguration.appendUrlBasicParamters(OnlineConfiguration.EndPoints.getNoticeNewsUrl())
				.contains("stuid=860012345678901"));

		// With no device id, the fallback built from the WiFi MAC is expected instead.
		shadowOf(phone).setDeviceId(null);
		SPHelper.getInstance().remove("userID");
		TingAccount.initializeOnce();
		assertEquals("mac020000000000", TingAccount.getShantingUserId());
	}

	@Test
	public void accountInfoIsFetchedAndStoredAtStartup() throws Exception {
		// the account an earlier run saved
		AppState.earlierSettings();
		TorbeDorAccount saved = new TorbeDorAccount();
		saved.setUserName("reader01");
		saved.setUserId("24030514070900000042");
		saved.setUserType("1");
		AccountRepo.saveAccount(saved);

		AppStarter.start();

		// Blocks until the startup fetch reports DataUpdated; Login must have been sent by then as
		// well.
		AppStarter.waitFor(() -> changes.contains(EnumAccountChanged.DataUpdated));
		assertTrue(changes.contains(EnumAccountChanged.Login));
		// The account query is taken from the server's request log, and it must carry the saved
		// name and id.
		String asked = StandInServer.requestLog().stream().filter(r -> r.contains("/user2.php?stuid=")).findFirst().get();
		assertTrue(asked, asked.contains("usr=reader01") && asked.contains("p1=24030514070900000042"));
		// The logged URL is fetched again to get the answer the app received, which is then
		// compared with what the app stored.
		JSONObject res = answer(asked.substring("GET ".length()));
		assertStored(res);
		assertEquals("reader01", AccountRepo.getAccount().getUserName());
	}

	@Test
	public void pageAlterAccountSavesTheAccountAndTellsTheListeners() throws Exception {
		AppStarter.start();

		// Name, id and type, as the asserts below show; in URLs they appear as usr, p1 and rgt.
		player().AlterAccount("reader02", "123456", "2");

		TorbeDorAccount account = AccountRepo.getAccount();
		assertEquals("reader02", account.getUserName());
		assertEquals("123456", account.getUserId());
		assertEquals("2", account.getUserType());
		assertTrue(changes.contains(EnumAccountChanged.Login));
		String url = OnlineConfiguration.appendUrlBasicParamters(OnlineConfiguration.EndPoints.getNoticeNewsUrl());
		assertTrue(url, url.contains("usr=reader02") && url.contains("p1=123456") && url.contains("rgt=2"));
	}

	@Test
	public void pageLoginResultIsStoredAndAnAnswerWithAnErrorStatusKeepsTheAccount() throws Exception {
		AppStarter.start();
		JsInteractive player = player();
		// The login answer is fetched from the server directly and handed to the bridge the way a
		// page would.
		String login = FetchersTest.get("http://audio.book-portal.example/user2.php?stuid="
				+ TingAccount.getShantingUserId() + "&usr=reader03&rgt=3");

		player.setRegisterOrLoginResult(login);

		JSONObject res = new JSONObject(login).getJSONObject("res");
		assertStored(res);
		TorbeDorAccount account = AccountRepo.getAccount();
		assertEquals("reader03", account.getUserName());
		assertEquals("3", account.getUserType());

		// A status other than 0 must change nothing: the account and the stored info stay as the
		// first answer left them.
		player.setRegisterOrLoginResult("{\"status\":1,\"msg\":\"wrong password\"}");

		assertEquals("reader03", AccountRepo.getAccount().getUserName());
		assertEquals(account.getUserId(), AccountRepo.getAccount().getUserId());
		assertStored(res);
	}

	@Test
	public void tokenTheAppsKeyCannotOpenIsRefusedAndTheAppGoesOnWithoutOne() throws Exception {
		AppStarter.start();
		// A fixed seed makes the key and data the same on every run; the token has the DesKey and
		// Data shape, but the app cannot open it.
		Random random = new Random(46);
		byte[] desKey = new byte[128];
		byte[] data = new byte[24];
		random.nextBytes(desKey);
		random.nextBytes(data);
		String token = new JSONObject().put("DesKey", Base64.encodeToString(desKey, Base64.NO_WRAP))
				.put("Data", Base64.encodeToString(data, Base64.NO_WRAP)).toString();

		player().setAccountToken(token);

		// No session id and no token mean the token was dropped, yet DataUpdated is still sent and
		// URLs are still built.
		assertFalse(AccountRepo.loadAccountToken());
		assertNull(AccountRepo.getSessionid());
		assertFalse(AccountRepo.hasToken());
		assertTrue(changes.contains(EnumAccountChanged.DataUpdated));
		assertNotEquals("", OnlineConfiguration.appendUrlBasicParamters(OnlineConfiguration.EndPoints.getNoticeNewsUrl()));
	}

	private JsInteractive player() {
		// A fresh Activity is set up on each call.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return PagePlayer.of(PagePlayer.personalPage(activity));
	}

	/** The "res" of the server's answer to an account query. */
	private static JSONObject answer(String url) throws Exception {
		JSONObject o = new JSONObject(FetchersTest.get(url));
		assertEquals(0, o.getInt("status"));
		return o.getJSONObject("res");
	}

	/** What TingInitAccountWorkflow.parseAndSave keeps of an answer. */
	private static void assertStored(JSONObject res) throws Exception {
		assertEquals(res.getString("nick"), SPHelper.getInstance().getString("account_nickname", ""));
		assertEquals("the phone number names the user first", res.getString("phone"), TingAccount.getNickname());
		assertEquals(res.getString("avatar"), TingAccount.getAvatarUrl());
		assertEquals(res.getLong("amount"), TingAccount.getYbGold());
		// A vip_day of 0 means not VIP; any other value means VIP with that many days left.
		int vipDays = res.getJSONObject("ilistener").getInt("vip_day");
		assertEquals(res.getJSONObject("ilistener").getInt("point"), TingAccount.getGoldShanbei());
		assertEquals(vipDays != 0, TingAccount.getIsVip());
		if (vipDays != 0) {
			assertEquals(vipDays, TingAccount.getVipLeftDays2());
		}
	}
}
