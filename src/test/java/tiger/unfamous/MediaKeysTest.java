/*
 * Drives a playing TingPlayerService from outside the way Android would: ordered MEDIA_BUTTON
 * broadcasts, a HEADSET_PLUG broadcast, a call state set on the shadow TelephonyManager, and
 * direct calls to the audio focus listener the app registered. Each test starts a two-file local
 * book through playing(), sends events, and polls the player with AppStarter.waitFor because the
 * service reacts asynchronously. Every helper idles the looper after its event so queued work runs
 * before the next check. The @After step releases the player and resets AppModule's telephony
 * flag, so the next test starts from neither.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 34: media buttons, the headset, phone calls and the audio focus. */
@RunWith(RobolectricTestRunner.class)
public class MediaKeysTest {

	@Test
	public void playPauseStopAndPlayKeysDriveThePlayer() throws Exception {
		TingPlayerService srv = playing("Keys");

		// PLAY_PAUSE pauses a playing player and HEADSETHOOK then resumes it, so both codes act as
		// a toggle.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		AppStarter.waitFor(() -> srv.isPaused());
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		AppStarter.waitFor(() -> srv.isPlaying());
		// STOP leaves the player neither preparing nor playing, and PLAY must start it again from
		// that stopped state.
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		AppStarter.waitFor(() -> !srv.isPreparingOrPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		AppStarter.waitFor(() -> srv.isPlaying());
	}

	@Test
	public void nextAndPreviousKeysStepFiveSecondsOrTurnTheVolumeAsSet() throws Exception {
		TingPlayerService srv = playing("Steps");
		// Pausing first freezes the position, so the exact millisecond checks below cannot be
		// overtaken by playback.
		srv.pause();
		srv.seekToPosition(20000);
		AppStarter.waitFor(() -> srv.getPlayedPosition() == 20000);

		// With volume-to-step on, NEXT and PREVIOUS seek by 5000 ms: 20000 goes to 25000 and back
		// to 20000.
		PlayerBehavior.setIsVolumeToStep(true);
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		AppStarter.waitFor(() -> srv.getPlayedPosition() == 25000);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		AppStarter.waitFor(() -> srv.getPlayedPosition() == 20000);

		// With it off, the same keys move STREAM_MUSIC one step per press: 5 to 6, then two
		// PREVIOUS presses 6 to 5 to 4.
		PlayerBehavior.setIsVolumeToStep(false);
		AudioManager audio = audio();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		// Checked at once without waitFor, since press() has already idled the looper.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Neither mode changes the chapter: the play index stays at 0, the first of the two files.
		assertEquals("the keys changed no chapter", 0, srv.getCurrentPlayIndex());
	}

	@Test
	public void headsetUnplugPausesAndPluggingInDoesNothing() throws Exception {
		TingPlayerService srv = playing("Headset");

		// State 1 is a plug-in, which must leave playback running.
		headset(1);
		assertTrue(srv.isPlaying());
		headset(0);
		AppStarter.waitFor(() -> srv.isPaused());
	}

	@Test
	public void aRingingCallPausesLeavesTheMediaButtonsAloneAndTheIdleStateResumes() throws Exception {
		TingPlayerService srv = playing("Call");

		// the phone rings: its call state, and the ringer taking the audio focus for a while
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		AppStarter.waitFor(() -> srv.isPaused());
		// While ringing, the result receiver of press() runs, meaning the app let the key pass on,
		// and the player stays paused.
		assertFalse("the key goes on to other receivers", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertTrue(srv.isPaused());

		// the call ends
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The gain after the idle call state resumes playback by itself, and the app takes the key
		// again, so the press toggles to paused.
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		AppStarter.waitFor(() -> srv.isPlaying());
		assertTrue("the key is the app's again", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		AppStarter.waitFor(() -> srv.isPaused());
	}

	@Test
	public void anAudioFocusLossPausesAndItsReturnResumesButNotAPauseOfTheUser() throws Exception {
		TingPlayerService srv = playing("Focus");

		// A permanent loss pauses, and the later GAIN resumes because the pause came from the
		// focus change.
		focusChange(AudioManager.AUDIOFOCUS_LOSS);
		AppStarter.waitFor(() -> srv.isPaused());
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		AppStarter.waitFor(() -> srv.isPlaying());

		// A pause by the user must outlast a duck-able loss followed by GAIN: that gain must not
		// resume playback.
		srv.pause();
		AppStarter.waitFor(() -> srv.isPaused());
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Checked at once without waitFor, since focusChange() idles the looper.
		assertTrue(srv.isPaused());
	}

	@After
	public void releasePlayer() throws Exception {
		PlayerTest.releasePlayerOf(AppModule.getPlayerService());
		AppModule.setIsTelephonyUsing(false);
	}

	/**
	 * Starts the player through PlayerTest.start and plays a local book with files 01.mp3 and
	 * 02.mp3, returning only once playback has begun.
	 */
	private static TingPlayerService playing(String name) throws Exception {
		TingPlayerService srv = PlayerTest.start();
		srv.play(new PlayTask(Books.local(name, 60000, "01.mp3", "02.mp3")));
		AppStarter.waitFor(() -> srv.isPlaying());
		return srv;
	}

	/**
	 * A media key pressed: its down and up events, each in the ordered MEDIA_BUTTON broadcast that
	 * Android sends. Returns whether the app kept the key (aborted the broadcast of its down event).
	 */
	private static boolean press(int keyCode) {
		Context app = RuntimeEnvironment.getApplication();
		// A one-element array, because the anonymous receiver can only write to state reachable
		// through an effectively final local.
		boolean[] passedOn = new boolean[1];
		// Given as the result receiver of the down event: the press counts as passed on when this
		// runs and as kept when it does not.
		BroadcastReceiver last = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0] = true;
			}
		};
		// Only the down event carries the result receiver, so the return value reflects the down
		// event alone; the up event completes the press.
		app.sendOrderedBroadcast(key(KeyEvent.ACTION_DOWN, keyCode), null, last, null, 0, null, null);
		Views.idle();
		app.sendOrderedBroadcast(key(KeyEvent.ACTION_UP, keyCode), null);
		Views.idle();
		// True when the result receiver never ran.
		return !passedOn[0];
	}

	private static Intent key(int action, int keyCode) {
		// EXTRA_KEY_EVENT is where media button receivers read the KeyEvent from an
		// ACTION_MEDIA_BUTTON intent.
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
	}

	private static void headset(int state) {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		Views.idle();
	}

	/** What Android tells the app's audio focus listener (from its request at startup). */
	private static void focusChange(int change) {
		// The shadow AudioManager records each focus request; its listener is called directly so a
		// focus change reaches the app without another app taking focus.
		shadowOf(audio()).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
		Views.idle();
	}

	private static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}
}
