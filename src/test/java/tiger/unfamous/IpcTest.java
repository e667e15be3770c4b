/*
 * Tests message passing between two apps inside one Robolectric process. This app runs its real
 * communicator after AppStarter.start(). The second app is a DefaultCommunicator over a context
 * that reports another package name, so every message it sends is stamped with that package as its
 * sender. Each send becomes a broadcast that the shadow application records; the helpers decode
 * the two byte-array extras of those broadcasts and group them by sender. The test hands replies
 * meant for the second app to that app's onReceive itself, after idling the main looper so that
 * queued delivery has run.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.componments.account.ipcsupport.FetchAccountDealer;
import com.torbedor.componments.account.ipcsupport.FetchAccountRequest;
import com.torbedor.componments.account.ipcsupport.FetchAccountResponse;
import com.torbedor.componments.account.ipcsupport.NotifyAccountChangedDealer;
import com.torbedor.componments.base.IAsyncResult;
import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.ipc.DefaultCommunicator;
import com.torbedor.componments.ipc.ICommunicator;
import com.torbedor.componments.ipc.MessageReceiver;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;
import com.torbedor.componments.practise4zhangyue.Dealer1;
import com.torbedor.componments.practise4zhangyue.Dealer2;
import com.torbedor.componments.practise4zhangyue.DemoProtocolDecoder;
import com.torbedor.componments.practise4zhangyue.DemoProtocolEncoder;
import com.torbedor.componments.practise4zhangyue.IpcModule;
import com.torbedor.componments.practise4zhangyue.ObjectType1;
import com.torbedor.componments.practise4zhangyue.ObjectType2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 47: account messages between apps, as broadcasts of the IPC module (sent with its permission,
 * meta and data encoded as the module's encoder does) to the manifest's MessageReceiver; job 49:
 * the demo module's two dealers answering each other. The other app is this app's context under
 * another package name, with its own DefaultCommunicator.
 */
@RunWith(RobolectricTestRunner.class)
public class IpcTest {

	private static final String OTHER_APP = "com.other.reader";
	/**
	 * Intent extra keys under which a broadcast carries the encoded meta and the encoded data. If
	 * they differ from what the communicator writes, getByteArrayExtra returns null.
	 */
	private static final String META = "com.torbedor.componments.ipc.message.meta";
	private static final String DATA = "com.torbedor.componments.ipc.message.data";

	private Application app;
	private DefaultCommunicator otherApp;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Only getPackageName is overridden. Everything else, including sending broadcasts, goes
		// through the real application, so both apps' broadcasts end up in the same recorded list.
		Context other = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return OTHER_APP;
			}
		};
		otherApp = new DefaultCommunicator(other);
		// This is the same demo encoder and decoder pair that the decode helper uses, so bytes
		// from either side read back the same way.
		otherApp.init(new DemoProtocolDecoder(), new DemoProtocolEncoder());
	}

	@After
	public void awaitBackgroundWork() throws Exception {
		AppState.awaitBackgroundWork();
	}

	@Test
	public void fetchAccountRequestFromAnotherAppIsAnsweredByBroadcast() throws Exception {
		AppStarter.start();

		otherApp.sendAsync(new Message<FetchAccountRequest>(new MessageMeta(FetchAccountDealer.PROC_MSGID),
				new FetchAccountRequest()));
		// Idling the main looper lets the recorded broadcast reach the receiver and the dealer for
		// its id, and that dealer's reply is sent before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		List<Message<MessageData>> replies = sentBy(app.getPackageName());
		assertEquals(1, replies.size());
		// A fetch request is answered under the NotifyAccountChangedDealer id, and the answer
		// carries a FetchAccountResponse.
		assertEquals(NotifyAccountChangedDealer.PROC_MSGID, replies.get(0).getMessageMeta().getMsgId());
		assertTrue(replies.get(0).getMessageData() instanceof FetchAccountResponse);
	}

	@Test
	public void requestForResultFromAnotherAppGetsTheAnswerToItsSession() throws Exception {
		AppStarter.start();
		// The answer comes back under NotifyAccountChangedDealer's id, so the other app registers
		// a dealer for that id as well.
		otherApp.registerDealer(NotifyAccountChangedDealer.PROC_MSGID, new NotifyAccountChangedDealer());

		// Returns a pending result tied to the request's session, to be completed by the reply for
		// that session.
		IAsyncResult<Message<FetchAccountResponse>> result = otherApp.sendAsyncForResult(
				new Message<FetchAccountRequest>(new MessageMeta(FetchAccountDealer.PROC_MSGID), new FetchAccountRequest()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent answer = lastSentBy(app.getPackageName());
		// The recorded broadcast is not delivered to the other app by itself, so its meta and data
		// bytes are passed to onReceive here, just as a receiver would pass them.
		otherApp.onReceive(answer.getByteArrayExtra(META), answer.getByteArrayExtra(DATA));

		// Waits at most 1000 ms and gives back null if no reply for the session arrived.
		Message<FetchAccountResponse> got = result.waitForResult(1000);
		assertNotNull("the answer reaches the requester's session", got);
		assertTrue(got.getMessageData() instanceof FetchAccountResponse);
	}

	@Test
	public void messageFromTheAppsOwnPackageIsDropped() throws Exception {
		AppStarter.start();

		Ioc.resolve(ICommunicator.class).sendAsync(new Message<FetchAccountRequest>(
				new MessageMeta(FetchAccountDealer.PROC_MSGID), new FetchAccountRequest()));
		shadowOf(Looper.getMainLooper()).idle();

		List<Message<MessageData>> sent = sentBy(app.getPackageName());
		// The receiver drops a message whose sender is its own package, so no dealer answers and
		// the list holds only the outgoing request.
		assertEquals("only the request itself, no answer", 1, sent.size());
		assertEquals(FetchAccountDealer.PROC_MSGID, sent.get(0).getMessageMeta().getMsgId());
	}

	@Test
	public void messageWithAnUnknownIdReachesNoDealer() throws Exception {
		AppStarter.start();

		// No dealer is registered under "999", so the app's side sends nothing back.
		otherApp.sendAsync(new Message<FetchAccountRequest>(new MessageMeta("999"), new FetchAccountRequest()));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, sentBy(OTHER_APP).size());
		assertEquals(0, sentBy(app.getPackageName()).size());
	}

	@Test
	public void demoModuleDealersAnswerEachOthersMessages() throws Exception {
		AppStarter.start();
		IpcModule module = new IpcModule(app);
		module.onStart();
		Ioc.resolve(ICommunicator.class).registerDealer(Dealer1.PROC_MSGID, new Dealer1());
		otherApp.registerDealer(Dealer2.PROC_MSGID, new Dealer2());
		ObjectType1 hello = new ObjectType1();
		hello.setC("hello");
		hello.setD(1.5f);

		// the other app asks; this app's Dealer1 answers with message "1"
		otherApp.sendAsync(new Message<ObjectType1>(new MessageMeta(Dealer1.PROC_MSGID), hello));
		shadowOf(Looper.getMainLooper()).idle();
		Intent answer = lastSentBy(app.getPackageName());
		// Each decode call builds its own decoder, so reading the same intent twice, once for the
		// data and once for the meta, shares no state.
		ObjectType2 fromDealer1 = (ObjectType2) decode(answer).getMessageData();
		assertEquals(Dealer2.PROC_MSGID, decode(answer).getMessageMeta().getMsgId());
		assertEquals(2, fromDealer1.getA());
		assertEquals("hello_by_dealer1", fromDealer1.getB());

		// the answer reaches the other app, whose Dealer2 answers with message "2"
		otherApp.onReceive(answer.getByteArrayExtra(META), answer.getByteArrayExtra(DATA));
		shadowOf(Looper.getMainLooper()).idle();
		Message<MessageData> fromDealer2 = decode(lastSentBy(OTHER_APP));
		assertEquals(Dealer1.PROC_MSGID, fromDealer2.getMessageMeta().getMsgId());
		ObjectType1 expected = new ObjectType1();
		expected.setC("hello_by_dealer1_by_dealer2");
		expected.setD(102f);
		// The whole object is compared: c has both suffixes and d has become 102.
		assertEquals(expected, fromDealer2.getMessageData());
		module.onExit();
	}

	/**
	 * Every broadcast the application has sent, in send order, keeping only those with the message
	 * action so that other broadcasts are ignored.
	 */
	private List<Intent> messages() {
		List<Intent> ret = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (MessageReceiver.ACTION_SEND_MESSAGE.equals(i.getAction())) {
				ret.add(i);
			}
		}
		return ret;
	}

	/**
	 * Decodes each message broadcast and keeps those whose meta names pkg as the sender; counting
	 * these is how the tests tell requests from replies.
	 */
	private List<Message<MessageData>> sentBy(String pkg) {
		List<Message<MessageData>> ret = new ArrayList<Message<MessageData>>();
		for (Intent i : messages()) {
			Message<MessageData> m = decode(i);
			if (pkg.equals(m.getMessageMeta().getFromSenderId())) {
				ret.add(m);
			}
		}
		return ret;
	}

	/**
	 * Returns the latest broadcast from pkg as the raw intent, so its byte extras can be passed to
	 * onReceive. Fails the test when pkg sent nothing.
	 */
	private Intent lastSentBy(String pkg) {
		Intent last = null;
		for (Intent i : messages()) {
			if (pkg.equals(decode(i).getMessageMeta().getFromSenderId())) {
				last = i;
			}
		}
		assertNotNull("nothing sent by " + pkg, last);
		return last;
	}

	/**
	 * The data is decoded against the MessageData base type; the instanceof checks and casts in
	 * the tests show that the concrete class comes back.
	 */
	private static Message<MessageData> decode(Intent i) {
		DemoProtocolDecoder decoder = new DemoProtocolDecoder();
		MessageMeta meta = decoder.decodeMeta(i.getByteArrayExtra(META));
		MessageData data = decoder.decodeData(MessageData.class, i.getByteArrayExtra(DATA));
		return new Message<MessageData>(meta, data);
	}
}
