/*
 * Shared base for the app's Robolectric tests. A static block starts one server for the whole run.
 * Before each test, resetAppState resets that server and binds a fresh billing service. It also
 * empties the local directory and clears static state that would otherwise carry over from the
 * previous test. Subclasses then use register, logIn, type, idle and waitFor to drive screens and
 * wait for asynchronous replies.
 */
package epsilon.mobile.daurul;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.activity.LoginActivity;
import epsilon.mobile.daurul.common.GlobalAuthen;
import epsilon.mobile.daurul.common.GlobalNotifier;
import epsilon.mobile.daurul.common.PurchaseManager;
import epsilon.mobile.daurul.service.LocalService;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;
import epsilon.mobile.daurul.util.RequestMonitor;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
			// A failure here fails class loading, so every test in every subclass errors instead
			// of running without a server.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void resetAppState() throws Exception {
		server.reset();
		billing = new PlayStoreBillingStandIn();
		// A bindService call with this action and package now receives the billing object as its
		// service, so the app's purchase calls reach it.
		Intent bind = new Intent(PlayStoreBillingStandIn.BIND_ACTION).setPackage(PlayStoreBillingStandIn.PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PlayStoreBillingStandIn.PACKAGE, "InAppBillingService"), billing);
		// listFiles returns null when the directory is missing or cannot be read. delete is not
		// recursive, so a non-empty subdirectory would stay.
		File[] files = new File(LocalService.LOCAL_DIRECTORY).listFiles();
		for (File file : files == null ? new File[0] : files) {
			file.delete();
		}
		// These fragment classes keep an instance in a static field named fragment; setting it to
		// null makes the next screen build a new one instead of the previous test's.
		for (String singleton : new String[] { "fragment.StoreFragment", "fragment.VideoFragment", "fragment.OneMinuteDawahFragment" }) {
			field(Class.forName("epsilon.mobile.daurul." + singleton), "fragment").set(null, null);
		}
		((Collection<?>) field(GlobalNotifier.class, "beingDownloaded").get(GlobalNotifier.getInstance())).clear();
		((Map<?, ?>) field(RequestMonitor.class, "coversInFlight").get(RequestMonitor.getInstance())).clear();
		// Clearing the current user and the bought issue keeps one test's login or purchase out of
		// the next.
		GlobalAuthen.setCurrentUser(null);
		PurchaseManager.removeCurBoughtIssue();
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		// getDeclaredField also finds private fields, which setAccessible then opens for get and
		// set; a wrong name throws NoSuchFieldException.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Registers a user on the server through the app's own account service. */
	protected static void register(String username, String password, String email) throws Exception {
		final String[] result = new String[1];
		new UserAccountServiceImpl().register(username, password, email, null, "test", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				result[0] = response.optString("result");
			}
		});
		waitFor("registration of " + username, () -> result[0] != null);
		// Any result other than 0 fails the test that needed the user.
		assertEquals("0", result[0]);
	}

	/** Registers the user, then logs in on the login screen as a person would; returns that screen. */
	protected static LoginActivity logIn(String username) throws Exception {
		register(username, "secret1", username + "@example.org");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.edt_username, username);
		type(login, R.id.edt_password, "secret1");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("login", () -> login.isFinishing());
		return login;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock keeping pace with real time so that frames and delayed
	 * messages come due, until the condition holds, or fails after ten seconds.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round moves the looper clock 20 ms, then sleeps 20 ms of real time, so both
			// posted delays and work on other threads such as network callbacks make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
