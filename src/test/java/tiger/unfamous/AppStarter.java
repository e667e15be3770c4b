/*
 * Replays the app's startup inside a Robolectric test, so each test gets a started app with a real
 * player service. start first clears the static state an earlier test in the same JVM left tied to
 * its own Application, then calls the startup steps directly. It reaches private methods through
 * step and private static fields through set, and binds the service so that AppModule connects to
 * it as it would on a device. waitFor is the polling loop the other tests use to await the app's
 * background work.
 */
package tiger.unfamous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.componments.account.ipcsupport.AccountIpcModule;
import com.torbedor.componments.account.ipcsupport.FetchAccountDealer;
import com.torbedor.componments.account.ipcsupport.NotifyAccountChangedDealer;
import com.torbedor.componments.base.Ioc;
import com.torbedor.componments.ipc.ICommunicator;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.modules.common.AppInitializer;
import com.torbedor.ting.modules.common.PhoneStateHandler;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.downloads.FakeFilesCleanUp;
import com.torbedor.ting.modules.dynamicconfig.DynamicConfigFetcher;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.pageinside.Resources;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Brings the app to the state that AppModule.onStartup leaves when the signature check has passed: the
 * steps of onStartup and AppInitializer.initializeOnce in their order, all but detectDebugMode() and
 * signSelf(), with the real TingPlayerService bound through Robolectric. It makes no signature, hash
 * or package entry, and changes no main code.
 */
public final class AppStarter {

	private AppStarter() {
	}

	public static TingPlayerService start() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		// A test class runs in one JVM: the service, preferences and network state of an earlier test
		// belong to its Application.
		set(AppModule.class, "playerService", null);
		set(InternetStateMgr.class, "instance", null);
		// Clearing the preferences field of the surviving SPHelper instance lets the calls below
		// open preferences on this test's Application rather than keep the earlier test's.
		Field preferences = SPHelper.class.getDeclaredField("preferences");
		preferences.setAccessible(true);
		preferences.set(SPHelper.getInstance(), null);

		// AppModule.onStartup
		SPHelper.initialize(ctx);

		// AppInitializer.initializeOnce
		ParallelOperator.optParallel(1);
		// The context is set before the singletons below are first fetched, as initializeOnce
		// orders it.
		AppModule.setContext(ctx);
		SPHelper.getInstance().init(ctx);
		InternetStateMgr.getInstance(ctx);
		ShelfDataRepo.Instance.clearDownloadBadDataRecordAsync();
		// Class.forName runs TingAccount's static initializer, which is all this step does.
		Class.forName("com.torbedor.ting.modules.account.TingAccount");
		new DynamicConfigFetcher().restoreLastTabsData();
		if (Resources.Instance.needRestoreFromAsset())
			Resources.Instance.copyFromAssetDir("");
		AppInitializer.startupFetcher();
		// step calls the private no-argument static method by reflection; if the method is
		// renamed, this throws NoSuchMethodException.
		step(AppInitializer.class, "startWebProxyService");
		// Any exception from the cleanup is dropped, so the rest of startup still runs.
		try {
			FakeFilesCleanUp.cleanUpAsync();
		} catch (Exception e) {
		}
		// AppModule.detectDebugMode() and AppModule.signSelf() are the two steps left out.
		step(AppInitializer.class, "registerMediaButtonReceiver");
		step(AppInitializer.class, "registerHeadSetEventsReceiver");
		PhoneStateHandler.initialize(AppModule.getAppContext());
		step(AppInitializer.class, "addErrorHook");
		AppModule.registerExtendStorageListener();
		AccountIpcModule accountIpcModule = new AccountIpcModule(ctx);
		accountIpcModule.onStart();
		Ioc.resolve(ICommunicator.class).registerDealer(FetchAccountDealer.PROC_MSGID, new FetchAccountDealer());
		Ioc.resolve(ICommunicator.class).registerDealer(NotifyAccountChangedDealer.PROC_MSGID,
				new NotifyAccountChangedDealer());

		// back in AppModule.onStartup: the service, started and bound as Android does it
		TingPlayerService service = Robolectric.buildService(TingPlayerService.class).create().get();
		shadowOf(ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, TingPlayerService.class),
				service.onBind(new Intent(ctx, TingPlayerService.class)));
		AppModule.tryStartAndBindService();
		// Robolectric only records startService, so a recorded start intent is delivered by hand
		// with startId 1; peek leaves it in the record.
		Intent started = shadowOf(ctx).peekNextStartedService();
		if (started != null)
			service.onStartCommand(started, 0, 1);
		set(AppModule.class, "hasInitialized", true);
		set(AppModule.class, "hasAppExit", false);
		// initAccount runs after the flags are set that mark startup done and the app not exited.
		step(AppModule.class, "initAccount");
		SPHelper.getInstance().setString("last_run_version", DeviceData.p3);
		// Idling runs the main-thread messages the steps above posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Runs the main looper and waits, up to ten seconds, until the app's background work makes it true. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms make the ten seconds. Each round idles the main looper, so that
		// callbacks background threads post to it can run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last check after the loop lets a condition that became true during the final sleep
		// still pass.
		if (!condition.getAsBoolean())
			throw new AssertionError("the app did not get there in ten seconds");
	}

	/**
	 * Only static methods without parameters work here, because invoke gets a null receiver and no
	 * arguments.
	 */
	static Object step(Class<?> owner, String name) throws Exception {
		Method method = owner.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(null);
	}

	/**
	 * Only static fields work here. A primitive field takes a boxed value such as true, which
	 * Field.set unwraps.
	 */
	static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
