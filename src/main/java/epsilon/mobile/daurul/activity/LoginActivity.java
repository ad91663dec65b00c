package epsilon.mobile.daurul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.Analytics;
import epsilon.mobile.daurul.DarulApplication;
import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.common.GlobalAuthen;
import epsilon.mobile.daurul.common.LoginCookieStore;
import epsilon.mobile.daurul.service.UserAccountService;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;
import epsilon.mobile.daurul.util.PreferencesUtils;
import epsilon.mobile.daurul.util.WidgetUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Login form; it also leads to registration and password reset.
 */
public class LoginActivity extends BaseFragmentActivity {
	private EditText edtUsername, edtPassword;
	private View viewLoading;
	private UserAccountService userAccountService = new UserAccountServiceImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginCookieStore.init(getApplicationContext());
		setContentView(R.layout.activity_login);
		edtUsername = (EditText) findViewById(R.id.edt_username);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		viewLoading = findViewById(R.id.view_loading);
		fillSavedCredentials();
		findViewById(R.id.btnLogin).setOnClickListener(clickListener);
		findViewById(R.id.btnRegister).setOnClickListener(clickListener);
		findViewById(R.id.btn_forgot_password).setOnClickListener(clickListener);
		WidgetUtil.setUpHideSoftKeyboard(this, findViewById(android.R.id.content));

		Tracker t = ((DarulApplication) getApplication()).getTracker(DarulApplication.TrackerName.APP_TRACKER);
		t.setScreenName(Analytics.SCREEN_LOGIN);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLogin:
				doLogin(edtUsername.getText().toString(), edtPassword.getText().toString());
				break;
			case R.id.btnRegister:
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
				break;
			case R.id.btn_forgot_password:
				startActivityForResult(new Intent(LoginActivity.this, ForgotPasswordActivity.class),
						REQUEST_FORGOT_PASSWORD);
				break;
			}
		}
	};

	private void fillSavedCredentials() {
		edtUsername.setText(PreferencesUtils.getUserName(this));
		edtPassword.setText(PreferencesUtils.getPassword(this));
	}

	private void doLogin(final String username, final String password) {
		viewLoading.setVisibility(View.VISIBLE);
		userAccountService.login(username, password, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				viewLoading.setVisibility(View.GONE);
				if ("-1".equals(response.optString("code"))) {
					PreferencesUtils.saveUsernameAndPassword(LoginActivity.this, username, password);
					PreferencesUtils.saveUserToken(LoginActivity.this, response.optString("token"));
					GlobalAuthen.setCurrentUser(username);
					startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
					finish();
				} else {
					showDialog(R.string.dialog_title_login_fail, R.string.dialog_message_login_fail);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				viewLoading.setVisibility(View.GONE);
				showDialog(R.string.dialog_title_login_fail, R.string.dialog_message_login_fail_connection_error);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
			fillSavedCredentials();
		}
	}
}
