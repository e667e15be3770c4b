/*
 * Opens PlaylistActivity for local and online books the way the app does. shelfIntent puts the
 * book into ParamsRefPool under media_meta, while openFromStore makes the store page's
 * OpenMediaDetail call and opens the activity that call started. The helpers find the
 * PlaylistView's list and wait for its rows, then read chapter titles, the paging footer and the
 * page's WebViews. The online tests run against StandInServer and check both the rows shown and
 * the requests the server logged.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.SimplePageFooter;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.playlist.MediaDetailPage;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.modules.playlist.PlaylistItemView;
import com.torbedor.ting.modules.playlist.PlaylistView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;
import tiger.unfamous.R;

/** Job 12: a book's playlist page, local and online. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void localBookListsTheFilesOfItsFolderSortedByName() throws Exception {
		AppStarter.start();
		ShelfDataRepo.Instance.deleteAllShelfItem();
		ShelfItemData book = Books.local("Sorted", 5000, "第10集.mp3", "第2集.mp3", "第1集.mp3");
		// The text file in the book folder must not become a chapter, and 第10集 must come last, so
		// the sort compares the numbers in the names rather than plain characters.
		new File(book.getLocalPath(), "readme.txt").createNewFile();

		Activity page = open(shelfIntent(book));

		assertEquals(Arrays.asList("第1集.mp3", "第2集.mp3", "第10集.mp3"), chapterTitles(page, 3));
		// A local book has no tabs and shows the local title area instead.
		assertEquals(View.GONE, page.findViewById(R.id.playlistTabs).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.areaLocalTitle).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onlineBookShowsItsDetailAndCommentsPagesAndPagesItsChaptersThirtyAtATime() throws Exception {
		AppStarter.start();
		StandInServer.start();
		StandInServer.reset();
		ShelfDataRepo.Instance.deleteShelfItemByBookId("1001");

		Activity page = openFromStore("1001", 1);

		List<WebView> webViews = webViews(page);
		// Only the part before the first & is compared, so the extra query parameters do not
		// matter.
		assertEquals("http://audio.book-portal.example/showinfo.php?id=1001",
				shadowOf(webViews.get(0)).getLastLoadedUrl().split("&")[0]);
		Views.click(page.findViewById(R.id.tabComments));
		assertEquals("http://audio.book-portal.example/pl/?id=1001",
				shadowOf(webViews.get(1)).getLastLoadedUrl().split("&")[0]);

		Views.click(page.findViewById(R.id.tabPlaylist));
		// 35 chapters paged 30 at a time: the first page shows chapters 0 to 29 and the footer
		// reads 1/2.
		List<String> firstPage = chapterTitles(page, 30);
		assertEquals("第1回 灵根孕育", firstPage.get(0));
		assertEquals(StandInServer.book("1001").chapters.get(29).name, firstPage.get(29));
		AppLauncher.screenshot(page, 12);
		assertTrue(StandInServer.requestLog().toString(),
				StandInServer.requestLog().stream().anyMatch(r -> r.contains("act=bookinfo&id=1001")));
		assertEquals("1/2", footerText(page));

		// The next page is fetched with begin=31 and shows the remaining five chapters, 30 to 34,
		// with the footer at 2/2.
		Views.click(footer(page).findViewById(R.id.btnNextPage));
		List<String> secondPage = chapterTitles(page, 5);
		assertEquals(StandInServer.book("1001").chapters.get(30).name, secondPage.get(0));
		assertEquals("2/2", footerText(page));
		assertTrue(StandInServer.requestLog().stream().anyMatch(r -> r.contains("act=musicpath&id=1001&begin=31")));

		// The page picker lists each page with its chapter range, and picking the first one goes
		// back to 1/2.
		Views.click(footer(page).findViewById(R.id.btnPageSelector));
		Dialog picker = Views.dialog();
		ListView pages = (ListView) picker.findViewById(R.id.lvChaptersChooser);
		List<View> pageRows = Views.rows(pages, View.class);
		assertEquals(Arrays.asList("第1页(1~30集)", "第2页(31~35集)"), Views.texts(pageRows, R.id.tvTitle));
		Views.click(pageRows.get(0).findViewById(R.id.layoutRoot));
		assertEquals("第1回 灵根孕育", chapterTitles(page, 30).get(0));
		assertEquals("1/2", footerText(page));
	}

	@Test
	public void tappingThePlaylistTabAgainOffersTheQualitiesOfABookThatHasHighQuality() throws Exception {
		AppStarter.start();
		StandInServer.start();
		ShelfDataRepo.Instance.deleteShelfItemByBookId("1001");
		ShelfDataRepo.Instance.deleteShelfItemByBookId("1002");
		Activity page = openFromStore("1001", 1);
		Views.click(page.findViewById(R.id.tabPlaylist));
		chapterTitles(page, 30);

		// A second tap on the playlist tab, already shown, opens the quality popup; choosing high
		// quality closes it and retitles the list.
		Views.click(page.findViewById(R.id.tabPlaylist));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		Views.click(popup.getContentView().findViewById(R.id.rlHighQuality));
		assertFalse(popup.isShowing());
		assertEquals("高品质", ((TextView) page.findViewById(R.id.tvPlaylistTitle)).getText().toString());

		// Book 1002, opened with isHighQuality 0, gets a toast instead of the popup.
		Activity plain = openFromStore("1002", 0);
		Views.click(plain.findViewById(R.id.tabPlaylist));
		chapterTitles(plain, 8);
		Views.click(plain.findViewById(R.id.tabPlaylist));
		assertEquals("本作品暂时无高品质", ShadowToast.getTextOfLatestToast());
	}

	/** The intent the shelf builds for a tapped book. */
	static Intent shelfIntent(ShelfItemData book) {
		// The book goes to the activity through ParamsRefPool under media_meta, and the intent
		// itself carries only the flag.
		ParamsRefPool.Instance.addParam("media_meta", book);
		return new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
				.putExtra("need_shown_playlist", true);
	}

	/** A store page's script asks for the book's detail (JsInteractive.OpenMediaDetail). */
	static Activity openFromStore(String bookId, int isHighQuality) throws Exception {
		Activity main = Views.mainOnShelf();
		TingWebView storePage = Views.find(main.getWindow().getDecorView(), TingWebView.class);
		// A new JsInteractive on the main screen's store page makes the same call the page's
		// script would make.
		new JsInteractive(storePage).OpenMediaDetail(bookId, isHighQuality);
		Views.idle();
		// The call starts the activity through the main screen, and the intent Robolectric
		// recorded is the one opened here.
		return open(shadowOf(main).getNextStartedActivity());
	}

	static Activity open(Intent intent) {
		// setup() takes the activity through create, start and resume, and idling then runs the
		// work those steps posted.
		Activity page = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
		Views.idle();
		return page;
	}

	static List<String> chapterTitles(Activity page, int expected) throws Exception {
		ListView list = (ListView) Views.find(page.getWindow().getDecorView(), PlaylistView.class)
				.findViewById(R.id.lvPlaylist);
		// Waits for exactly the expected number of rows, so the titles are never read from a page
		// that is only partly filled.
		AppStarter.waitFor(() -> Views.rows(list, PlaylistItemView.class).size() == expected);
		return Views.texts(Views.rows(list, PlaylistItemView.class), R.id.tvTitle);
	}

	static PlaylistItemView rowOfChapter(Activity page, int row) {
		ListView list = (ListView) Views.find(page.getWindow().getDecorView(), PlaylistView.class)
				.findViewById(R.id.lvPlaylist);
		// Reads the rows as they are now, without waiting for the list to fill.
		return Views.rows(list, PlaylistItemView.class).get(row);
	}

	static SimplePageFooter footer(Activity page) {
		ListView list = (ListView) Views.find(page.getWindow().getDecorView(), PlaylistView.class)
				.findViewById(R.id.lvPlaylist);
		// The paging footer is a row of the list itself, found by its type.
		return Views.rows(list, SimplePageFooter.class).get(0);
	}

	static String footerText(Activity page) {
		return ((TextView) footer(page).findViewById(R.id.tvPageSelector)).getText().toString();
	}

	static List<WebView> webViews(Activity page) {
		List<WebView> found = new ArrayList<WebView>();
		// Index 0 always holds the detail page's WebView; each TingWebView's inner WebView that is
		// not already listed follows it.
		MediaDetailPage detail = Views.find(page.getWindow().getDecorView(), MediaDetailPage.class);
		found.add(Views.find(detail, WebView.class));
		for (TingWebView web : Views.rowsOf(page.getWindow().getDecorView(), TingWebView.class)) {
			WebView inner = Views.find(web, WebView.class);
			if (!found.contains(inner))
				found.add(inner);
		}
		return found;
	}
}
