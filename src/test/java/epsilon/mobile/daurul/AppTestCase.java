package epsilon.mobile.daurul;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingStandIn;

import epsilon.mobile.daurul.service.LocalService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;

/**
 * Runs the app under Robolectric against the replacement server, with the billing stand-in bound
 * where the Play Store would be. Every test starts from a clean local store and server state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final ReplacementServer server;
	protected PlayStoreBillingStandIn billing;

	static {
		try {
			server = ReplacementServer.startShared();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void resetAppState() throws Exception {
		server.reset();
		billing = new PlayStoreBillingStandIn();
		Intent bind = new Intent(PlayStoreBillingStandIn.BIND_ACTION).setPackage(PlayStoreBillingStandIn.PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PlayStoreBillingStandIn.PACKAGE, "InAppBillingService"), billing);
		File[] files = new File(LocalService.LOCAL_DIRECTORY).listFiles();
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
		for (String singleton : new String[] { "fragment.StoreFragment", "fragment.VideoFragment", "fragment.OneMinuteDawahFragment" }) {
			java.lang.reflect.Field field = Class.forName("epsilon.mobile.daurul." + singleton).getDeclaredField("fragment");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
