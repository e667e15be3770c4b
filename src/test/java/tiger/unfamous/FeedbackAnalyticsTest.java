/*
 * Checks three things: opening the main screen makes one feedback sync and one MobclickAgent error
 * call; a store page's FeedBack opens the feedback screen; an activity reports its resume and
 * pause to MobclickAgent. The agents' counters are static and keep counting across tests. Each
 * test therefore reads them first and asserts only the difference.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.ting.modules.online.OnlineSearchActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 31: the feedback and analytics SDKs (their stand-ins count what reaches them). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAnalyticsTest {

	@Test
	public void theMainScreenSyncsTheFeedbackAndAPagesFeedBackOpensIt() throws Exception {
		AppStarter.start();
		int syncs = FeedbackAgent.syncCalls;
		int errorHooks = MobclickAgent.errorCalls;
		int opened = FeedbackAgent.feedbackActivityStarts;

		// Opening the main screen alone must add exactly one sync and one error call.
		Activity main = MainScreen.open(null).get();
		assertEquals(syncs + 1, FeedbackAgent.syncCalls);
		assertEquals(errorHooks + 1, MobclickAgent.errorCalls);

		Views.tap(main.findViewById(R.id.tabOnline));
		PagePlayer.of(OnlineStoreTest.page(OnlineStoreTest.store(main), 1)).FeedBack();
		assertEquals(opened + 1, FeedbackAgent.feedbackActivityStarts);
	}

	@Test
	public void eachActivityTellsTheAnalyticsOfItsResumeAndPause() throws Exception {
		AppStarter.start();
		int resumes = MobclickAgent.resumeCalls;
		int pauses = MobclickAgent.pauseCalls;

		ActivityController<OnlineSearchActivity> search = Robolectric.buildActivity(OnlineSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OnlineSearchActivity.class)).setup();
		assertEquals(resumes + 1, MobclickAgent.resumeCalls);
		// setup resumes the activity but never pauses it, so the pause count is still the starting
		// one.
		assertEquals(pauses, MobclickAgent.pauseCalls);

		search.pause();
		assertEquals(pauses + 1, MobclickAgent.pauseCalls);
	}
}
