/*
 * Drives the componments library directly, as the app does. An IPC module's start and exit bracket
 * the life of the communicator it registers in Ioc. IAsyncResult either hands over a computed
 * value or gives back null once its wait runs out. A DealersDispatcher maps message ids to
 * dealers, and AccountRepo stores one account and passes change events to whichever handlers are
 * registered when each notify is made. Only the account test needs AppStarter.start(); the others
 * build their objects by hand.
 */
package tiger.unfamous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torbedor.componments.account.AccountRepo;
import com.torbedor.componments.account.EnumAccountChanged;
import com.torbedor.componments.account.TorbeDorAccount;
import com.torbedor.componments.account.ipcsupport.AccountIpcModule;
import com.torbedor.componments.account.ipcsupport.FetchAccountDealer;
import com.torbedor.componments.account.ipcsupport.NotifyAccountChangedDealer;
import com.torbedor.componments.base.Action;
import com.torbedor.componments.base.IAsyncResult;
import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.base.ResultAction;
import com.torbedor.componments.ipc.DefaultCommunicator;
import com.torbedor.componments.ipc.ICommunicator;
import com.torbedor.componments.ipc.dealer.DealersDispatcher;
import com.torbedor.ting.base.ParallelOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 48: the componments library as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class IocModulesTest {

	@Test
	public void moduleRegistersItsCommunicatorWhileStartedOnly() throws Exception {
		AccountIpcModule module = new AccountIpcModule(RuntimeEnvironment.getApplication());
		module.onStart();
		ICommunicator communicator = Ioc.resolve(ICommunicator.class);
		assertSame(DefaultCommunicator.class, communicator.getClass());
		// onExit undoes the registration onStart made, so a later resolve of the same interface
		// yields null rather than a stale communicator.
		module.onExit();
		assertNull(Ioc.resolve(ICommunicator.class));
	}

	@Test
	public void asyncResultWaitsForTheResultOrGivesUpAfterItsTimeout() throws Exception {
		// doAsync returns at once without running the action in the caller's flow; waitForResult
		// with no argument blocks until the action's return value has been set.
		IAsyncResult<String> answered = ParallelOperator.doAsync(new ResultAction<String>() {
			@Override
			public String execute(String arg) {
				return "done";
			}
		});
		assertEquals("done", answered.waitForResult());

		// Nothing ever sets a value on this one, so the timed wait must run its full length and
		// then give back null.
		IAsyncResult<String> unanswered = new IAsyncResult<String>();
		long start = System.nanoTime();
		assertNull(unanswered.waitForResult(200));
		// 200 ms in nanoseconds is 200 * 1,000,000 = 200,000,000; the long literal keeps the
		// product in long arithmetic.
		assertTrue(System.nanoTime() - start >= 200 * 1000000L);
	}

	@Test
	public void dealersDispatcherFindsTheDealerRegisteredForAnId() {
		DealersDispatcher dispatcher = new DealersDispatcher();
		FetchAccountDealer fetch = new FetchAccountDealer();
		NotifyAccountChangedDealer notify = new NotifyAccountChangedDealer();
		// The lookups below show that the two PROC_MSGID constants are "101" and "102". "103" was
		// never registered, so its lookup returns null instead of throwing.
		dispatcher.registerDealer(FetchAccountDealer.PROC_MSGID, fetch);
		dispatcher.registerDealer(NotifyAccountChangedDealer.PROC_MSGID, notify);
		assertSame(fetch, dispatcher.tryGetDealerByMsgId("101"));
		assertSame(notify, dispatcher.tryGetDealerByMsgId("102"));
		assertNull(dispatcher.tryGetDealerByMsgId("103"));

		// Unregistering takes the dealer as well as the id, and removes the entry only when the
		// dealer given is the one stored under that id.
		dispatcher.unregisterDealer("101", notify);
		assertSame("another dealer's removal leaves it", fetch, dispatcher.tryGetDealerByMsgId("101"));
		dispatcher.unregisterDealer("101", fetch);
		assertNull(dispatcher.tryGetDealerByMsgId("101"));
		// Clears every id at once, including "102", which was never removed on its own.
		dispatcher.unregisterAllDealers();
		assertNull(dispatcher.tryGetDealerByMsgId("102"));
	}

	@Test
	public void accountRepoSavesAndReadsTheAccountAndTellsItsListeners() throws Exception {
		AppStarter.start();
		List<EnumAccountChanged> heard = new ArrayList<EnumAccountChanged>();
		// A method reference to the list's add records every event handed to the handler, in
		// order.
		Action<EnumAccountChanged> listener = heard::add;
		TorbeDorAccount account = new TorbeDorAccount();
		account.setUserName("reader48");
		account.setPassword("secret");
		account.setUserType("1");
		account.setUserId("4848");

		AccountRepo.saveAccount(account);
		AccountRepo.addAccountChangedHandler(listener);
		// Only Login is sent while the handler is registered; DataUpdated comes after its removal
		// and must not reach the list.
		AccountRepo.notifyAccountChanged(EnumAccountChanged.Login);
		AccountRepo.removeAccountChangedHandler(listener);
		AccountRepo.notifyAccountChanged(EnumAccountChanged.DataUpdated);

		TorbeDorAccount read = AccountRepo.getAccount();
		assertEquals("reader48", read.getUserName());
		assertEquals("secret", read.getPassword());
		assertEquals("1", read.getUserType());
		assertEquals("4848", read.getUserId());
		assertTrue(read.isDataAvaliable());
		// Built from the saved user name, user type and user id under the keys usr, rgt and p1, in
		// that order; the password is left out.
		assertEquals("usr=reader48&rgt=1&p1=4848", AccountRepo.getUrlParamPart());
		assertEquals("told while listening only", List.of(EnumAccountChanged.Login), heard);
	}
}
