/*
 * Opens the search screen by each route the app offers and checks the URL its web view loads. The
 * routes are the store's search button, a page's OpenSearch script call, a page link with
 * opensearch=1, and the screen's own search button. Every route ends in open, which asserts that
 * the started intent targets OnlineSearchActivity and then builds that activity from it. After
 * each test the background work is awaited, so none of it runs into the next test.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.online.OnlineSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import standin.server.StandInServer;

/** Job 25: the search screen (OnlineSearchActivity), opened from the store and from its pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Host and path prefix that every loaded search URL is compared against.
	 */
	private static final String BASE = "http://audio.book-portal.example/";

	@After
	public void awaitBackgroundWork() throws Exception {
		AppState.awaitBackgroundWork();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // for the screenshot
	public void theStoresSearchButtonOpensTheSearchIndex() throws Exception {
		AppStarter.start();
		Activity main = MainScreen.onStore();

		Views.click(OnlineStoreTest.store(main).findViewById(R.id.btnSearch));

		// getNextStartedActivity only returns the intent the click started; Robolectric does not
		// run that activity, so open builds it.
		Activity search = open(shadowOf(main).getNextStartedActivity());
		String loaded = OnlineStoreTest.loaded(search.findViewById(R.id.webviewPanel));
		// The index URL carries the signed-in user id as stuid straight after the path, with
		// further parameters after the &.
		assertTrue(loaded, loaded.startsWith(BASE + "search/index.php?stuid=" + TingAccount.getShantingUserId() + "&"));
		AppLauncher.screenshot(search, 25);
	}

	@Test
	public void aPagesOpenSearchShowsTheResultsOfItsKeywordEncoded() throws Exception {
		StandInServer.start();
		AppStarter.start();
		Activity main = MainScreen.onStore();
		PagePlayer.of(OnlineStoreTest.page(OnlineStoreTest.store(main), 1))
				.OpenSearch("西游 记");
		Views.idle();

		Activity search = open(shadowOf(main).getNextStartedActivity());

		String loaded = OnlineStoreTest.loaded(search.findViewById(R.id.webviewPanel));
		assertTrue(loaded, loaded.startsWith(BASE + "search/result.php?keyword=" + URLEncoder.encode("西游 记", "UTF-8")
				+ "&stuid="));
		assertTrue("the server got the keyword whole", FetchersTest.get(loaded).contains("<title>搜索：西游 记</title>"));
	}

	@Test
	public void aSearchLinkOfAPageOpensTheLinkedPage() throws Exception {
		StandInServer.start();
		AppStarter.start();
		Activity main = MainScreen.onStore();
		// Takes the link containing opensearch=1 from the store's index page and has store page 1
		// follow it.
		String link = OnlineStoreTest.link(OnlineStoreTest.links(BASE + "index.php"), "opensearch=1");
		OnlineStoreTest.follow(OnlineStoreTest.page(OnlineStoreTest.store(main), 1),
				link);

		Activity search = open(shadowOf(main).getNextStartedActivity());

		// The search screen loads the link unchanged, with only stuid appended.
		assertTrue(OnlineStoreTest.loaded(search.findViewById(R.id.webviewPanel)).startsWith(link + "&stuid="));
	}

	@Test
	public void theSearchButtonSearchesTheTypedKeywordAndWithAnEmptyBoxShowsItsTip() throws Exception {
		AppStarter.start();
		Activity search = open(new Intent().setClassName("tiger.unfamous", OnlineSearchActivity.class.getName()));
		EditText box = (EditText) search.findViewById(R.id.etSearchBox);
		View page = search.findViewById(R.id.webviewPanel);

		// The & inside the keyword must reach the URL as %26, or it would split the query into two
		// parameters.
		box.setText("相声&评书");
		Views.click(search.findViewById(R.id.btnSearch));
		String searched = OnlineStoreTest.loaded(page);
		assertTrue(searched, searched.startsWith(BASE + "search/result.php?keyword=%E7%9B%B8%E5%A3%B0%26%E8%AF%84%E4%B9%A6&"));

		// With an empty box the click shows the tip toast, and the page keeps the URL of the
		// previous search.
		box.setText("");
		Views.click(search.findViewById(R.id.btnSearch));
		assertEquals(search.getString(R.string.tip_search_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(searched, OnlineStoreTest.loaded(page));
	}

	private static Activity open(Intent intent) {
		// Fails early if the intent names any other activity, so a wrong route cannot pass by
		// building the search screen anyway.
		assertEquals(OnlineSearchActivity.class.getName(), intent.getComponent().getClassName());
		Activity search = Robolectric.buildActivity(OnlineSearchActivity.class, intent).setup().get();
		// Idling lets the web view record its first load before loaded reads it.
		Views.idle();
		return search;
	}
}
