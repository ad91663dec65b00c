/*
 * Requests a password reset by email. A submit click checks the address, then UserAccountService
 * sends it, and the JSON result code decides the outcome. On "0" a success dialog appears, and
 * dismissing it finishes the activity with RESULT_OK. On "-1" the email is reported as wrong.
 * Connection failures show an error dialog. On creation the activity also records a screen view
 * with the application's analytics tracker.
 */
package epsilon.mobile.daurul.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.Analytics;
import epsilon.mobile.daurul.DarulApplication;
import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.service.UserAccountService;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;
import epsilon.mobile.daurul.util.Log;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseFragmentActivity {
    private EditText edtEmail;
    private Button btnSubmit;
    private Button btnCancel;
    private View viewLoading;

    private UserAccountService userAccountService = new UserAccountServiceImpl();
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_submit:
                // The overlay goes up before validation and is hidden again if validation fails.
                showLoading(true);

                String email = edtEmail.getText().toString();

                if (validateResetPassword(email)) {
                    // validateResetPassword already rejects an empty email, so this check always
                    // passes here.
                    if (!TextUtils.isEmpty(email)) {
                        doSubmit(email);
                    }
                } else {
                    showLoading(false);
                }

                break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        edtEmail = (EditText) findViewById(R.id.edt_email);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSubmit.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        viewLoading = findViewById(R.id.view_loading);

        // Send analytic for Forgot password screen
        Tracker t = ((DarulApplication) getApplication())
                .getTracker(DarulApplication.TrackerName.APP_TRACKER);
        // The screen name is set first, so the screen-view hit sent next is counted for this
        // screen.
        t.setScreenName(Analytics.SCREEN_FORGOT_PASSWORD);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    /**
     * Starts as valid, then fails an empty address or one that does not match Android's
     * EMAIL_ADDRESS pattern; for example "user@" fails the pattern and shows the invalid-email
     * message.
     */
    private boolean validateResetPassword(String email) {
        boolean ret = true;
        String errorMsg = "";

        if (TextUtils.isEmpty(email)) {
            errorMsg = getString(R.string.msg_forgot_password_email_empty);
            ret = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMsg = getString(R.string.msg_forgot_password_email_invalid);
            ret = false;
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            showDialog(getString(R.string.dialog_title_reset_password_fail), errorMsg);
        }

        return ret;
    }

    /**
     * Sends the reset request asynchronously; both callbacks hide the overlay and re-enable submit
     * before reporting.
     */
    private void doSubmit(final String email) {
        showLoading(true);

        userAccountService.resetPassword(email, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject rs) {
                Log.d("result = " + rs);

                showLoading(false);
                btnSubmit.setEnabled(true);

                try {
                    // If the response has no "result" key, getString throws, the exception is only
                    // printed, and the user sees no dialog.
                    final String result = rs.getString("result");

                    handleResetPasswordResponse(result, email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                // Any HTTP or network failure, whatever the status code, shows the same
                // connection-error dialog.
                showLoading(false);
                btnSubmit.setEnabled(true);
                showDialog(R.string.dialog_title_reset_password_fail,
                        R.string.dialog_message_reset_password_fail_connection_error);
            }
        });
    }

    protected void showLoading(boolean showLoading) {
        viewLoading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Only "0" and "-1" are handled; any other code leaves the screen open with no message.
     */
    private void handleResetPasswordResponse(String code, String usn) {
        if (code.equals("0")) {
            Dialog dialog = showDialog(R.string.dialog_title_reset_password_success,
                    R.string.dialog_message_reset_password_success);
            // Finishing waits until the success dialog is dismissed, then returns the starting
            // intent with RESULT_OK.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent i = getIntent();
                    ForgotPasswordActivity.this.setResult(RESULT_OK, i);
                    ForgotPasswordActivity.this.finish();
                }

            });
        } else if (code.equals("-1")) {
            showDialog(R.string.dialog_title_reset_password_fail,
                    R.string.msg_forgot_password_email_wrong);
        }
    }

}
