/*
 * Checks the app's two loopback HTTP servers. Once AppStarter has started the app and both ports
 * accept connections, one port serves packaged drawables by name and the other relays a remote URL
 * through a cache, so StandInServer sees the remote file fetched only once. The second test exits
 * the app and checks that both ports have closed. The @After hook runs after every test, so each
 * test finds the ports free again.
 */
package tiger.unfamous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.net.http.liteserver.CacheProxyHandler;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.config.PlayerBehavior;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;

import standin.server.StandInServer;

/** Job 37: the app's two loopback HTTP servers. */
@RunWith(RobolectricTestRunner.class)
public class LocalServersTest {

	@After
	public void stopServers() throws Exception {
		// Background work is awaited before the proxy is stopped, so no pending task is left
		// running against a server that is being torn down.
		AppState.awaitBackgroundWork();
		AppModule.stopWebProxy();
	}

	@Test
	public void startupServesThePackagedAvatarAndProxiesRemoteFilesThroughTheCache() throws Exception {
		StandInServer.start();
		// Resetting after start clears whatever an earlier test left on the server.
		StandInServer.reset();
		AppStarter.start();
		// Both ports are polled until they accept a connection, so a slow startup delays the port
		// assertions below instead of failing them.
		AppStarter.waitFor(() -> listening(PlayerBehavior.getHttpSrvPort()) && listening(PlayerBehavior.getHttpProxySrvPort()));
		assertEquals(9759, PlayerBehavior.getHttpSrvPort());
		assertEquals(9760, PlayerBehavior.getHttpProxySrvPort());

		// the page's default avatar (OnlineConfiguration.EndPoints.DefaultAvatarUrl)
		HttpURLConnection avatar = open("http://127.0.0.1:9759/pkg_images/default_avatar");
		assertEquals(200, avatar.getResponseCode());
		assertEquals("image/png", avatar.getContentType());
		// The declared Content-Length is used as the byte count, so it must not exceed the body
		// actually read, and those bytes must decode to a bitmap.
		Bitmap image = BitmapFactory.decodeByteArray(body(avatar), 0, avatar.getContentLength());
		assertNotNull(image);
		// An unknown drawable name must answer 404, not an empty 200.
		assertEquals(404, open("http://127.0.0.1:9759/pkg_images/no_such_drawable").getResponseCode());

		// the user's avatar, as JsInteractive.onNeedUpdateViewData hands it to the page
		String remote = "http://audio.book-portal.example/avatar/" + TingAccount.getShantingUserId() + ".png";
		String proxied = "http://127.0.0.1:" + PlayerBehavior.getHttpProxySrvPort() + CacheProxyHandler.protocolPrefix + remote;
		// The direct fetch comes before the log is cleared, so only the proxy's own requests are
		// counted below.
		byte[] expected = body(open(remote));
		StandInServer.clearRequestLog();
		HttpURLConnection first = open(proxied);
		assertEquals(200, first.getResponseCode());
		assertEquals("image/png", first.getContentType());
		assertArrayEquals(expected, body(first));
		HttpURLConnection again = open(proxied);
		assertEquals(200, again.getResponseCode());
		assertArrayEquals(expected, body(again));
		// Exactly one logged request containing "/avatar/" means the second proxied request never
		// reached the remote server.
		assertEquals("fetched once, then answered from the cache", 1,
				StandInServer.requestLog().stream().filter(r -> r.contains("/avatar/")).count());
	}

	@Test
	@Config(shadows = ServiceIntentsOfTarget16.class)
	public void exitStopsBothServers() throws Exception {
		StandInServer.start();
		AppStarter.start();
		AppStarter.waitFor(() -> listening(9759) && listening(9760));

		// ExitTrap.run returns the exit status that exitApp ends with, and it must be 0.
		assertEquals(Integer.valueOf(0), ExitTrap.run(AppModule::exitApp));

		assertFalse(listening(9759));
		assertFalse(listening(9760));
		assertFalse(AppModule.hasApplicationInitialized());
	}

	/**
	 * Returns true when a connect succeeds and false when it is refused. Any other failure, such
	 * as a timeout, fails the test instead of reading as a closed port. The socket is closed on
	 * leaving the try.
	 */
	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (ConnectException e) {
			return false;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The connect and read timeouts stop a hung server from blocking the test indefinitely.
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		return c;
	}

	/**
	 * Reads until read returns no more bytes. The non-empty check makes an empty body fail here
	 * rather than in a later comparison.
	 */
	private static byte[] body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			assertTrue(out.size() > 0);
			return out.toByteArray();
		}
	}
}
