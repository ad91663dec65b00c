/*
 * Changes the signed-in user's password. A submit click checks the three fields locally, reads the
 * saved username from preferences and sends the change through UserAccountService. The JSON result
 * code decides the outcome. On "0" the new credentials are stored, and the activity finishes with
 * RESULT_OK once the success dialog is dismissed. On "-1" the old password is reported as wrong.
 * Connection failures show an error dialog. The loading overlay is shown while working and hidden
 * when validation fails or a response arrives.
 */
package epsilon.mobile.daurul.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.service.UserAccountService;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;
import epsilon.mobile.daurul.util.Log;
import epsilon.mobile.daurul.util.PreferencesUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseFragmentActivity {
    private EditText edtOldPassword;
    private EditText edtNewPassword;
    private EditText edtConfirmPassword;
    private Button btnSubmit;
    private Button btnCancel;
    private View viewLoading;

    private UserAccountService userAccountService = new UserAccountServiceImpl();
    /**
     * One listener serves both buttons and branches on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel reports RESULT_CANCELED to the caller before closing.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_submit:
                // The overlay goes up before validation; the else branch below hides it again when
                // validation fails.
                showLoading(true);

                String oldPassword = edtOldPassword.getText().toString();
                String newPassword = edtNewPassword.getText().toString();
                String confirmPassword = edtConfirmPassword.getText().toString();

                // A false result means validateChangePasswordForm has already shown the error
                // dialog.
                if (validateChangePasswordForm(oldPassword, newPassword, confirmPassword)) {
                    String username = PreferencesUtils.getUserName(ChangePasswordActivity.this);
                    
                    if (!TextUtils.isEmpty(username)) {
                        doSubmit(username, oldPassword, newPassword);                        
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
        setContentView(R.layout.activity_change_password);

        edtOldPassword = (EditText) findViewById(R.id.edt_old_password);
        edtNewPassword = (EditText) findViewById(R.id.edt_new_password);
        edtConfirmPassword = (EditText) findViewById(R.id.edt_confirm_password);

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSubmit.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        viewLoading = findViewById(R.id.view_loading);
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
     * Checks the fields in a fixed order and reports only the first problem: old empty, new empty,
     * new contains a space, confirm empty, new length outside 6 to 16, confirm mismatch. For
     * example, new "abc" with confirm "abc" fails on length before the match is checked.
     */
    private boolean validateChangePasswordForm(String oldPassword, String newPassword,
            String confirmPassword) {
        boolean ret = false;
        // An empty message means no error; any non-empty message becomes a failure dialog and a
        // false result.
        String errorMsg = "";

        if (TextUtils.isEmpty(oldPassword)) {
            errorMsg = getString(R.string.msg_change_password_old_password_empty);
        } else if (TextUtils.isEmpty(newPassword)) {
            errorMsg = getString(R.string.msg_change_password_new_password_empty);
        } else if (newPassword.contains(" ")) {
            errorMsg = getString(R.string.msg_change_password_new_password_not_allow_space);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            errorMsg = getString(R.string.msg_change_password_confirm_password_empty);
        } else {
            // Both bounds are inclusive: 6 and 16 characters pass, while 5 and 17 fail, and 6 and
            // 16 are filled into the message.
            if (!(newPassword.length() >= 6 && newPassword
                    .length() <= 16)) {
                errorMsg = getString(R.string.msg_change_password_new_password_invalid_length,
                        6, 16);
            } else if (!confirmPassword.equals(newPassword)) {
                errorMsg = getString(R.string.msg_change_password_confirm_password_not_match);
            }
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            showDialog(getString(R.string.dialog_title_change_password_fail), errorMsg);
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Sends the change request asynchronously; each callback hides the overlay and re-enables
     * submit before acting on the outcome.
     */
    private void doSubmit(final String username, String oldPassword, final String newPassword) {
        showLoading(true);

        userAccountService.changePassword(username, oldPassword, newPassword,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject rs) {
                        Log.d("result = " + rs);

                        showLoading(false);
                        btnSubmit.setEnabled(true);

                        try {
                            // If the response has no "result" key, getString throws, the exception
                            // is only printed, and no dialog appears.
                            final String result = rs.getString("result");

                            handleChangePasswordResponse(result, username, newPassword);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Every HTTP or network failure, whatever the status code, shows the same
                    // connection-error dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                            Throwable error) {
                        showLoading(false);
                        btnSubmit.setEnabled(true);
                        showDialog(R.string.dialog_title_change_password_fail,
                                R.string.dialog_message_change_password_fail_connection_error);
                    }

                });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    protected void showLoading(boolean showLoading) {
        viewLoading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * "0" means success and "-1" means the old password was rejected; any other code gives no
     * feedback.
     */
    private void handleChangePasswordResponse(String code, String usn, String pwd) {
        
        if (code.equals("0")) {
            // Replaces the stored credentials with the new password so they match what the server
            // now accepts.
            PreferencesUtils.saveUsernameAndPassword(ChangePasswordActivity.this, usn, pwd);
            Dialog dialog = showDialog(R.string.dialog_title_change_password_success,
                    R.string.dialog_message_change_password_success);
            // Finishing waits until the dialog is dismissed, so the user sees the success message;
            // the starting intent is returned with RESULT_OK.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent i = getIntent();
                    ChangePasswordActivity.this.setResult(RESULT_OK, i);
                    ChangePasswordActivity.this.finish();
                }

            });
        } else if (code.equals("-1")) {
            showDialog(R.string.dialog_title_change_password_fail,
                    R.string.msg_change_password_old_password_invalid);
        }
    }

}
