/*
 * Robolectric tests of the account screens and the account service against the shared test server.
 * They cover login, registration, forgotten and changed passwords, and the account tab of the main
 * screen. Each test drives real activities by typing into fields and clicking buttons. It then
 * runs the main looper until a dialog, a finish or a view change shows that the asynchronous reply
 * has arrived. The static helpers at the end read the message of the latest dialog, and
 * LibraryTest reuses dialogMessage.
 */
package epsilon.mobile.daurul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import epsilon.mobile.daurul.activity.ChangePasswordActivity;
import epsilon.mobile.daurul.activity.ForgotPasswordActivity;
import epsilon.mobile.daurul.activity.LoginActivity;
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.activity.RegisterActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.common.GlobalAuthen;
import epsilon.mobile.daurul.service.impl.BaseServiceImpl;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;
import epsilon.mobile.daurul.util.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestCase {

	@Test
	public void loginOpensTheMainScreenAndKeepsTheToken() throws Exception {
		// logIn registers the user first, so the server knows them, and returns only once the
		// login screen is finishing.
		LoginActivity login = logIn("amina");

		// The finishing login screen must have started the main tab screen.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("amina", GlobalAuthen.getCurrentUser());
		// After a successful login both the typed password and a non-empty token must be in
		// preferences.
		assertEquals("secret1", PreferencesUtils.getPassword(login));
		assertFalse(PreferencesUtils.getToken(login).isEmpty());
	}

	@Test
	public void loginRefusedOrUnreachableShowsADialog() throws Exception {
		register("bilal", "secret1", "bilal@example.org");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.edt_username, "bilal");
		type(login, R.id.edt_password, "wrong-password");
		login.findViewById(R.id.btnLogin).performClick();
		// The server's reply is asynchronous, so the test runs the looper until a dialog appears
		// instead of asserting straight after the click.
		waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null);
		assertDialog(login.getString(R.string.dialog_message_login_fail));
		// A refused login must leave the screen open and set no current user.
		assertFalse(login.isFinishing());
		assertNull(GlobalAuthen.getCurrentUser());
	}

	@Test
	public void registerSavesTheCredentialsAndTheLoginFormTakesThem() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.btnRegister).performClick();
		// The login screen opens registration for a result; the same request intent is needed
		// later to hand that result back.
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
		// Without the member extra in the intent, the access code row stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_access_code).getVisibility());
		fillRegisterForm(activity, "carim", "secret1", "secret1", "carim@example.org");
		activity.findViewById(R.id.btn_register).performClick();
		waitFor("registration", () -> ShadowDialog.getLatestDialog() != null);
		assertDialog(activity.getString(R.string.dialog_message_register_success));
		// Pressing OK on the success dialog finishes the activity; idle runs the queued work
		// before the finish and the result code are checked.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Delivering RESULT_OK to the login screen makes it fill its fields with the username and
		// password just registered.
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("carim", ((EditText) login.findViewById(R.id.edt_username)).getText().toString());
		assertEquals("secret1", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
	}

	@Test
	public void registerRefusesATakenUsernameAndBadForms() throws Exception {
		// A user is registered first so that the last form can reach the duplicate-username check.
		register("dawud", "secret1", "dawud@example.org");
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		// Each row holds username, password, confirmation, email and the R.string field name of
		// the expected message. The rows run in order on one activity, and each click must raise a
		// new dialog. Rows with a single fault pin down which check fires: a four-letter name gets
		// the length message, and the taken name with a fresh email gets the duplicate message
		// from the server.
		String[][] forms = {
				{ "", "", "", "x@example.org", "msg_register_empty_username_and_password" },
				{ "da wud", "secret1", "secret1", "x@example.org", "msg_register_invalid_username_special_char" },
				{ "dawud2", "sec ret", "sec ret", "x@example.org", "msg_register_password_white_space" },
				{ "dawud2", "secret1", "secret1", "", "msg_register_empty_email" },
				{ "dawu", "secret1", "secret1", "x@example.org", "msg_register_username_length" },
				{ "dawud2", "short", "short", "x@example.org", "msg_register_password_length" },
				{ "dawud2", "secret1", "secret2", "x@example.org", "msg_register_password_match_confirm" },
				{ "dawud2", "secret1", "secret1", "not-an-email", "msg_register_invalid_email" },
				{ "dawud!", "secret1", "secret1", "x@example.org", "msg_register_invalid_username_special_char" },
				{ "dawud", "secret1", "secret1", "new@example.org", "msg_register_duplicate_username_or_email" } };
		for (String[] form : forms) {
			fillRegisterForm(activity, form[0], form[1], form[2], form[3]);
			clickForDialog(activity, R.id.btn_register, message(activity, form[4]));
		}
		// No refused form may close the screen.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void accessCodeRowShowsForMembersAndMustBeFilled() throws Exception {
		// The member flag under FLAG_MCAS_MEMBER_KEY is what shows the access code row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
				.putExtra(RegisterActivity.FLAG_MCAS_MEMBER_KEY, RegisterActivity.FLAG_MEMBER_MCAS);
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_access_code).getVisibility());
		fillRegisterForm(activity, "emran", "secret1", "secret1", "emran@example.org");
		// An access code of only spaces must still be refused as empty.
		type(activity, R.id.edt_access_code, "  ");
		activity.findViewById(R.id.btn_register).performClick();
		// The dialog is checked right after the click with no waiting, so this refusal has to come
		// from the form check before any request is made.
		assertDialog(activity.getString(R.string.msg_register_empty_access_code));
	}

	@Test
	public void forgotPasswordKnowsRegisteredEmails() throws Exception {
		register("fatima", "secret1", "fatima@example.org");
		ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
		// Each pair is the typed email and the R.string field name of its refusal: empty,
		// malformed, and well formed but unknown to the server.
		for (String[] tried : new String[][] { { "", "msg_forgot_password_email_empty" },
				{ "fatima-at-example", "msg_forgot_password_email_invalid" },
				{ "nobody@example.org", "msg_forgot_password_email_wrong" } }) {
			type(activity, R.id.edt_email, tried[0]);
			clickForDialog(activity, R.id.btn_submit, message(activity, tried[1]));
		}
		type(activity, R.id.edt_email, "fatima@example.org");
		activity.findViewById(R.id.btn_submit).performClick();
		// Waiting for this exact message, not for any dialog, keeps the earlier refusal dialog,
		// still the latest when the click happens, from ending the wait.
		waitFor("reset", () -> activity.getString(R.string.dialog_message_reset_password_success)
				.equals(dialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void changePasswordNeedsTheOldOneAndSavesTheNewOne() throws Exception {
		register("hamza", "secret1", "hamza@example.org");
		// The stored credentials are set up as a logged-in user would have them; the last check
		// reads the new password back from the same preferences.
		PreferencesUtils.saveUsernameAndPassword(RuntimeEnvironment.getApplication(), "hamza", "secret1");
		ChangePasswordActivity activity = Robolectric.setupActivity(ChangePasswordActivity.class);
		String[][] forms = { { "", "newpass1", "newpass1", "msg_change_password_old_password_empty" },
				{ "secret1", "new pass", "new pass", "msg_change_password_new_password_not_allow_space" },
				{ "secret1", "abc", "abc", "msg_change_password_new_password_invalid_length" },
				{ "secret1", "newpass1", "newpass2", "msg_change_password_confirm_password_not_match" },
				{ "wrong-old", "newpass1", "newpass1", "msg_change_password_old_password_invalid" } };
		for (String[] form : forms) {
			fillPasswords(activity, form[0], form[1], form[2]);
			// The length message takes the bounds 6 and 16 as format arguments, so it is built
			// with getString and those numbers instead of being looked up by name alone.
			clickForDialog(activity, R.id.btn_submit, form[3].endsWith("invalid_length")
					? activity.getString(R.string.msg_change_password_new_password_invalid_length, 6, 16)
					: message(activity, form[3]));
		}
		fillPasswords(activity, "secret1", "newpass1", "newpass1");
		activity.findViewById(R.id.btn_submit).performClick();
		waitFor("change", () -> activity.getString(R.string.dialog_message_change_password_success)
				.equals(dialogMessage()));
		// The new password must already be saved when the success dialog shows.
		assertEquals("newpass1", PreferencesUtils.getPassword(activity));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void theAccountServiceLogsInOnlyWithTheRightPassword() throws Exception {
		register("jamil", "secret1", "jamil@example.org");
		// The service's login URL must point at the test server, or the calls below would not
		// reach it.
		assertTrue(BaseServiceImpl.URL_LOGIN.startsWith(server.getAddress()));
		for (String password : new String[] { "secret1", "secret2" }) {
			// A one-element array lets the anonymous handler hand its reply back to the test
			// thread.
			final JSONObject[] reply = new JSONObject[1];
			new UserAccountServiceImpl().login("jamil", password, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					reply[0] = response;
				}
			});
			waitFor("the reply", () -> reply[0] != null);
			// With the right password the reply carries code -1 and a token; with the wrong one it
			// has neither.
			assertEquals(password.equals("secret1"), "-1".equals(reply[0].getString("code")));
			assertEquals(password.equals("secret1"), reply[0].has("token"));
		}
	}

	@Test
	public void aNewsSubscriptionWithNoChoiceIsStillSent() throws Exception {
		// A null choice must still send exactly one request to the news subscription endpoint.
		new UserAccountServiceImpl().subscribe("jamil", null, new JsonHttpResponseHandler());
		waitFor("the call", () -> server.calls("/api/v1/account/subscribe/news/") == 1);
	}

	@Test
	public void theAccountTabLogsInAndOutAndOpensRegistration() throws Exception {
		register("khalid", "secret1", "khalid@example.org");
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		// The account fragment's view holds both the login area and the logout area, and switches
		// between them.
		main.switchToTab("ACCOUNT");
		View tab = main.getCurrentFragment().getView();
		((EditText) tab.findViewById(R.id.txtUsername)).setText("khalid");
		((EditText) tab.findViewById(R.id.txtPassword)).setText("wrong-password");
		tab.findViewById(R.id.btnLogin).performClick();
		waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// After a refused login the login area stays shown.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.loginArea).getVisibility());

		((EditText) tab.findViewById(R.id.txtPassword)).setText("secret1");
		tab.findViewById(R.id.btnLogin).performClick();
		waitFor("the login", () -> tab.findViewById(R.id.logoutArea).getVisibility() == View.VISIBLE);
		// The greeting is built from the name of the logged-in user.
		assertEquals("Hi, khalid", ((TextView) tab.findViewById(R.id.loggedUsername)).getText().toString());
		tab.findViewById(R.id.btnLogout).performClick();
		waitFor("the logout", () -> tab.findViewById(R.id.loginArea).getVisibility() == View.VISIBLE);

		// After logout the register button in the login area opens the registration screen.
		tab.findViewById(R.id.btnRegister).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Clicks the button and expects a new dialog with this message. */
	private static void clickForDialog(Activity activity, int button, String message) throws Exception {
		// The dialog from before the click is kept so that the wait ends only when a different
		// dialog becomes the latest. Without it, the previous form's dialog would satisfy the wait
		// at once.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(button).performClick();
		waitFor(message, () -> ShadowDialog.getLatestDialog() != before);
		assertDialog(message);
	}

	private static String message(Activity activity, String name) throws Exception {
		// Looks up an R.string field by name through reflection, so the tables above can give
		// message ids as text; an unknown name throws NoSuchFieldException.
		return activity.getString(R.string.class.getField(name).getInt(null));
	}

	private void fillPasswords(Activity activity, String old, String fresh, String confirm) {
		type(activity, R.id.edt_old_password, old);
		type(activity, R.id.edt_new_password, fresh);
		type(activity, R.id.edt_confirm_password, confirm);
	}

	private void fillRegisterForm(Activity activity, String username, String password, String confirm, String email) {
		type(activity, R.id.edt_username, username);
		type(activity, R.id.edt_password, password);
		type(activity, R.id.edt_confirm_password, confirm);
		type(activity, R.id.edt_email, email);
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reads the desc text view of the app's dialog layout; returns null when no dialog has
		// been shown yet.
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.desc)).getText().toString();
	}

	static void assertDialog(String message) {
		// With no dialog at all this fails with a NullPointerException rather than an assertion
		// message.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(message, dialogMessage());
	}
}
