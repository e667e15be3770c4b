/*
 * Drives the content-error report dialog and the share button through the real activities under
 * Robolectric. It then checks what reached StandInServer's recorded feedback posts, or what the
 * share service object kept from its last share. Every report test starts from playingBook1002,
 * which clears the recorded posts so each test counts only its own. The share tests read the
 * fields the share service holds between calls. After each test the player service is released, so
 * a book left playing does not carry into the next test.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.JsInteractive;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.server.StandInServer;
import tiger.unfamous.R;

/** Job 15 (the content-error report) and job 16 (sharing a book or the app). */
@RunWith(RobolectricTestRunner.class)
public class ReportShareTest {

	/**
	 * Runs after every test, failed ones included, so the service started by PlayerTest.start is
	 * released before the next test starts its own.
	 */
	@After
	public void releasePlayer() throws Exception {
		PlayerTest.releasePlayerOf(com.torbedor.ting.base.AppModule.getPlayerService());
	}

	@Test
	public void theContentErrorReportPostsBookChapterAndReasonAndShowsTheResult() throws Exception {
		Activity page = playingBook1002();

		Views.tap(page.findViewById(R.id.btnContentError));
		// Views.dialog returns the dialog the tap has just opened, so it must be fetched after the
		// tap.
		Dialog report = Views.dialog();
		// A preset reason radio button with the text box left empty is enough to submit; the post
		// below records this choice as reason 1.
		Views.click(report.findViewById(R.id.radio_shengyinxiao));
		Views.click(report.findViewById(R.id.btnYes));

		// The post goes out asynchronously, so the test waits for the success toast before reading
		// the server's record; reading earlier could find no post yet.
		AppStarter.waitFor(() -> "提交成功。".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> posts = StandInServer.feedbackPosts();
		assertEquals(1, posts.size());
		assertEquals("1002", posts.get(0).get("mid"));
		// Chapter 0 is the chapter whose media URL playingBook1002 registered before playing.
		assertEquals("0", posts.get(0).get("chapter"));
		assertEquals("1", posts.get(0).get("reason"));
		assertEquals("OK", posts.get(0).get("reply"));

		// A second report in the same test: typed text with no radio button picked. It is posted
		// as reason 5 with the text as extra, and reaching exactly 2 posts also shows the first
		// report was not sent twice.
		Views.tap(page.findViewById(R.id.btnContentError));
		Dialog typed = Views.dialog();
		((EditText) typed.findViewById(R.id.edit_content)).setText("第一集有杂音");
		Views.click(typed.findViewById(R.id.btnYes));
		AppStarter.waitFor(() -> StandInServer.feedbackPosts().size() == 2);
		assertEquals("5", StandInServer.feedbackPosts().get(1).get("reason"));
		assertEquals("第一集有杂音", StandInServer.feedbackPosts().get(1).get("extra"));
	}

	@Test
	public void anEmptyReportIsRefusedWithItsToastAndTheDialogStays() throws Exception {
		Activity page = playingBook1002();

		Views.tap(page.findViewById(R.id.btnContentError));
		Dialog report = Views.dialog();
		// OK is pressed with neither a reason picked nor any text typed.
		Views.click(report.findViewById(R.id.btnYes));

		// The refusal is checked at once, with no wait, because the toast and the still-showing
		// dialog come straight from the click.
		assertEquals("内容不能为空。", ShadowToast.getTextOfLatestToast());
		assertTrue(report.isShowing());
		// Half a second gives any stray asynchronous post time to arrive, so an empty list means
		// nothing was sent, not that a post is still on its way.
		Thread.sleep(500);
		assertTrue(StandInServer.feedbackPosts().isEmpty());
	}

	@Test
	public void aReportOnceTheLoadedBookLeftTheShelfPostsNothing() throws Exception {
		Activity page = playingBook1002();
		Activity main = Views.mainOnShelf();
		// Deleting the only shelf row, book 1002, through its confirm dialog unloads it from the
		// player, while the playlist page stays open with its report button still shown.
		Views.click(ShelfTest.shelfRows(main, 1).get(0).findViewById(R.id.btnDelete));
		Views.click(Views.dialog().findViewById(R.id.btnYes));
		assertNull(AppModule.getPlayerService().getCurrentPlayBag());
		assertTrue(page.findViewById(R.id.btnContentError).isShown());

		Views.tap(page.findViewById(R.id.btnContentError));
		Dialog report = Views.dialog();
		((EditText) report.findViewById(R.id.edit_content)).setText("第一集有杂音");
		Views.click(report.findViewById(R.id.btnYes));

		// As in the empty-report test, the pause lets a late post show up before the list is
		// checked.
		Thread.sleep(500);
		assertTrue(StandInServer.feedbackPosts().isEmpty());
	}

	@Test
	public void sharingABookSharesItsPlayUrlOnTheSharedHostWithItsCover() throws Exception {
		PlayerTest.start();
		ShelfItemData book = Books.online("1003");
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));
		// chapterTitles waits until the playlist lists 4 chapters, so the first row and its share
		// button exist before the click.
		PlaylistTest.chapterTitles(page, 4);

		Views.click(PlaylistTest.rowOfChapter(page, 0).findViewById(R.id.btnShare));

		UMSocialService share = shareService();
		// Identity check: the share must be launched from the playlist page itself.
		assertTrue(share.sharedFrom == page);
		// The expected play URL is the chapter's media URL with its host swapped for the sharing
		// host; the next assert fails if the swap did not happen.
		String playUrl = StandInServer.mediaUrl("1003", 0, 0).replace("d.listen-app.example", "t.book-portal.example");
		assertTrue(playUrl.startsWith("http://t.book-portal.example/"));
		assertEquals("我正在使用@ListenApp听书 收听《相声精选》，演播：许清和，在线播放：" + playUrl
				+ "  强力推荐一款听书神器——@ListenApp听书 ：海量正版、完全免费，是现在最好的听书软件了！官网：http://www.listenapp.example",
				share.sharedContent);
		// The shared image is the cover URL stored for the book on the shelf.
		assertEquals(ShelfDataRepo.Instance.queryShelfItemByBookId("1003").getCoverUrl(), share.sharedMedia.imageUrl);
	}

	@Test
	public void aLocalBookIsNotSharedAndTheAppIsSharedFromAPage() throws Exception {
		PlayerTest.start();
		// The share service keeps its last content between tests, so it is cleared first;
		// otherwise the null check below could see an earlier test's share.
		shareService().sharedContent = null;
		ShelfItemData book = Books.local("NotShared", 5000, "01.mp3");
		Activity page = PlaylistTest.open(PlaylistTest.shelfIntent(book));
		PlaylistTest.chapterTitles(page, 1);
		// A local book has nothing online to share, so the click only shows the tip toast and
		// leaves sharedContent null.
		Views.click(PlaylistTest.rowOfChapter(page, 0).findViewById(R.id.btnShare));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_share_nothingtolocal),
				ShadowToast.getTextOfLatestToast());
		assertNull(shareService().sharedContent);

		Activity main = Views.mainOnShelf();
		TingWebView storePage = Views.find(main.getWindow().getDecorView(), TingWebView.class);
		// Calls the script bridge method a store page would call, then idles the looper so the
		// share it posts runs before the checks.
		new JsInteractive(storePage).ShareApp();
		Views.idle();

		assertTrue(shareService().sharedContent.startsWith("强力推荐一款听书神器——@ListenApp听书"));
		assertTrue(shareService().sharedContent.endsWith("官网：http://www.listenapp.example"));
		assertEquals("http://app.example/i/icon200x200.png", shareService().sharedMedia.imageUrl);
	}

	/**
	 * Returns the service the app shares through, looked up by package name and social request
	 * type; the tests rely on getting the same instance on each call to read and reset sharedFrom,
	 * sharedContent and sharedMedia.
	 */
	private static UMSocialService shareService() {
		return UMServiceFactory.getUMSocialService(RuntimeEnvironment.getApplication().getPackageName(),
				RequestType.SOCIAL);
	}

	/** Book 1002's playlist page, playing, with the advanced panel shown, and no report posted yet. */
	private static Activity playingBook1002() throws Exception {
		// The order matters: the player starts first, then old posts are cleared, the online book
		// is added and its first chapter's media registered, and only then is the page opened
		// playing with the advanced panel.
		TingPlayerService srv = PlayerTest.start();
		StandInServer.clearFeedbackPosts();
		ShelfItemData book = Books.online("1002");
		Books.media(StandInServer.mediaUrl("1002", 0, 0), 9000);
		return PlayerTest.advancedPanelPlaying(srv, book);
	}
}
