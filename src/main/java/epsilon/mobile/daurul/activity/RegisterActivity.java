/*
 * Collects username, password, confirmation, email and an optional access code, checks them
 * locally, and then sends them to UserAccountService.register. The access-code row is shown only
 * when the launching intent carries FLAG_MEMBER_MCAS; when hidden, the code is sent as null.
 * Checks run in a fixed order, and only the first one that fails is shown in a dialog. The
 * server's "result" code picks the outcome: "0" saves the credentials and closes the screen with
 * RESULT_OK once the success dialog is dismissed, and other codes show a failure dialog.
 */
package epsilon.mobile.daurul.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.common.LoginCookieStore;
import epsilon.mobile.daurul.service.UserAccountService;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;
import epsilon.mobile.daurul.util.Log;
import epsilon.mobile.daurul.util.PreferencesUtils;
import epsilon.mobile.daurul.util.WidgetUtil;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseFragmentActivity {

	/**
	 * Intent extra that selects the form variant; a missing extra counts as FLAG_MEMBER_NOMAL.
	 */
	public static final String FLAG_MCAS_MEMBER_KEY = "FLAG_MCAS_MEMBER_KEY";
	public static final int FLAG_MEMBER_MCAS = 1;
	public static final int FLAG_MEMBER_NOMAL = 2;

	private Button btnRegister;
	private EditText edtUsername, edtPassword, edtConfirmPassword, edtEmail, edtAccessCode;
	private View viewLoading;
	private LinearLayout lnAccessCode;

	private UserAccountService userAccountService = new UserAccountServiceImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LoginCookieStore.init(getApplicationContext());

		setContentView(R.layout.activity_register);

		lnAccessCode = (LinearLayout) findViewById(R.id.layout_access_code);
		edtAccessCode = (EditText) findViewById(R.id.edt_access_code);

		edtUsername = (EditText) findViewById(R.id.edt_username);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		edtConfirmPassword = (EditText) findViewById(R.id.edt_confirm_password);
		edtEmail = (EditText) findViewById(R.id.edt_email);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(clickListener);
		viewLoading = findViewById(R.id.view_loading);

		WidgetUtil.setUpHideSoftKeyboard(this, findViewById(android.R.id.content));

		// Only an explicit FLAG_MEMBER_MCAS shows the access-code row; that visibility later
		// decides whether the code is sent and whether server messages are shown.
		if (getIntent() != null && getIntent().getIntExtra(FLAG_MCAS_MEMBER_KEY, FLAG_MEMBER_NOMAL) == FLAG_MEMBER_MCAS) {
			lnAccessCode.setVisibility(View.VISIBLE);
		} else {
			lnAccessCode.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_register:
				// The loading view is shown before checking and hidden again if the form is
				// invalid.
				showRegisterLoading(true);
				String username = edtUsername.getText().toString();
				String password = edtPassword.getText().toString();
				String confirmPassword = edtConfirmPassword.getText().toString();
				String email = edtEmail.getText().toString();
				String accessCode = edtAccessCode.getText().toString();

				if (lnAccessCode.getVisibility() == View.GONE) {
					accessCode = null;
				}

				if (validateRegisterForm(username, password, confirmPassword, email, accessCode)) {
					doRegister(username, password, email, accessCode);
				} else {
					showRegisterLoading(false);
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Returns true only when every check passes; otherwise it shows the first failing message. For
	 * example, "ab c" fails on the space before the length check, and "abc" with password
	 * "secret1" fails on username length.
	 */
	private boolean validateRegisterForm(String username, String password, String rePassword, String email, String accessCode) {

		int msg = 0;

		// A non-null access code means the row is visible; blank or whitespace-only codes are
		// rejected.
		if (accessCode != null && accessCode.trim().isEmpty()) {
			msg = R.string.msg_register_empty_access_code;
		} else if ("".equals(username) && "".equals(password)) {
			msg = R.string.msg_register_empty_username_and_password;
		} else if ("".equals(username)) {
			msg = R.string.msg_register_empty_username;
		} else if (username.contains(" ")) {
			msg = R.string.msg_register_invalid_username_special_char;
		} else if ("".equals(password)) {
			msg = R.string.msg_register_empty_password;
		} else if (password.contains(" ")) {
			msg = R.string.msg_register_password_white_space;
		} else if ("".equals(email)) {
			msg = R.string.msg_register_empty_email;
		} else if (username.length() < 5 || username.length() > 20) {
			msg = R.string.msg_register_username_length;
		} else if (password.length() < 6 || password.length() > 16) {
			msg = R.string.msg_register_password_length;
		} else if (!password.equals(rePassword)) {
			msg = R.string.msg_register_password_match_confirm;
		}
		// check valid email
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			msg = R.string.msg_register_invalid_email;
		} else if (!Pattern.compile("^[a-zA-Z0-9_-]+$").matcher(username).matches()) {
			msg = R.string.msg_register_invalid_username_special_char;
		}

		if (msg != 0) {
			showDialog(R.string.dialog_title_register_fail, msg);
			return false;
		}
		return true;
	}

	/**
	 * Sends the request asynchronously; the callbacks hide the loading view and either show a
	 * connection-error dialog or pass the "result" field on.
	 */
	private void doRegister(final String username, final String password, final String email, String accessCode) {
		showRegisterLoading(true);
		userAccountService.register(username, password, email, accessCode, "YOUR_APP_KEY", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				showRegisterLoading(false);
				btnRegister.setEnabled(true);
				Log.d(response.toString());
				try {
					// If "result" is missing, getString throws and the exception is only logged,
					// so no dialog is shown.
					handleRegisterResponse(response.getString("result"), response, username, password);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				showRegisterLoading(false);
				btnRegister.setEnabled(true);
				showDialog(R.string.dialog_title_register_fail, R.string.dialog_message_register_fail_connection_error);
			}
		});
	}

	protected void showRegisterLoading(boolean showLoading) {
		viewLoading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Maps the server result code to a dialog; unknown codes get the general error message.
	 */
	private void handleRegisterResponse(String code, JSONObject response, String username, String password) {
		if (code.equals("0")) {
			PreferencesUtils.saveUsernameAndPassword(this, username, password);
			final Dialog dialog = showDialog(R.string.dialog_title_register_success, R.string.dialog_message_register_success);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Finishing waits for the success dialog to close, then returns the launching
					// intent with RESULT_OK to the caller.
					Intent i = getIntent();
					setResult(RESULT_OK, i);
					finish();
				}
			});
		} else if (code.equals("-1")) {
			// In the access-code variant, a non-null server "message" is shown as is; otherwise
			// the duplicate username or email text is used.
			if (lnAccessCode.getVisibility() == View.VISIBLE && !response.isNull("message")) {
				showDialog(getString(R.string.dialog_title_register_fail), response.optString("message"));
			} else {
				showDialog(R.string.dialog_title_register_fail, R.string.msg_register_duplicate_username_or_email);
			}
		} else if (code.equals("2")) {
			// Code "2" is handled the same way as "-1".
			if (lnAccessCode.getVisibility() == View.VISIBLE && !response.isNull("message")) {
				showDialog(getString(R.string.dialog_title_register_fail), response.optString("message"));
			} else {
				showDialog(R.string.dialog_title_register_fail, R.string.msg_register_duplicate_username_or_email);
			}
		} else if (code.equals("1")) {
			showDialog(R.string.dialog_title_register_fail, R.string.msg_register_invalid_password);
		} else {
			showDialog(R.string.dialog_title_register_fail, R.string.dialog_message_general_error);
		}
	}

}
