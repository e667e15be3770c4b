package tiger.unfamous;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torbedor.componments.account.ipcsupport.AccountIpcModule;
import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.ipc.DefaultCommunicator;
import com.torbedor.componments.ipc.ICommunicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IocModulesTest {

	@Test
	public void moduleRegistersItsCommunicatorWhileStartedOnly() throws Exception {
		AccountIpcModule module = new AccountIpcModule(RuntimeEnvironment.getApplication());
		module.onStart();
		ICommunicator communicator = Ioc.resolve(ICommunicator.class);
		assertSame(DefaultCommunicator.class, communicator.getClass());
		module.onExit();
		assertNull(Ioc.resolve(ICommunicator.class));
	}
}
