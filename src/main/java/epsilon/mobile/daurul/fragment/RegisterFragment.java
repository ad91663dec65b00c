/*
 * Login and logout panel. Its buttons route through this fragment's onClick to login, logout and
 * register actions. Login sends the entered username and password through UserAccountService and
 * shows a progress bar in place of the login button until the reply arrives. A reply whose "code"
 * is "-1" swaps the login area for the logout area with a greeting; any other reply or a network
 * failure shows an alert. Logout sends the name currently in the username field and shows the
 * login area again on code "-1". Register opens RegisterActivity.
 */
package epsilon.mobile.daurul.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.activity.RegisterActivity;
import epsilon.mobile.daurul.service.UserAccountService;
import epsilon.mobile.daurul.service.impl.UserAccountServiceImpl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener{

	private Button loginBtn;
	private Button registerBtn;
	private TextView username;
	private TextView password;
	private TextView loggedUsername;
	private UserAccountService userAccountService = new UserAccountServiceImpl();
	private ProgressBar progressBar;
	private LinearLayout loginArea;
	private LinearLayout logoutArea;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_account, container, false);
		loginBtn = (Button) view.findViewById(R.id.btnLogin);
		Button logoutBtn = (Button) view.findViewById(R.id.btnLogout);
		registerBtn = (Button) view.findViewById(R.id.btnRegister);
		username = (TextView) view.findViewById(R.id.txtUsername);
		password = (TextView) view.findViewById(R.id.txtPassword);
		loggedUsername = (TextView) view.findViewById(R.id.loggedUsername);
		loginArea = (LinearLayout) view.findViewById(R.id.loginArea);
		logoutArea = (LinearLayout) view.findViewById(R.id.logoutArea);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		loginBtn.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		
		return view;
	}

	/**
	 * showLoginLoading and dismissLoginLoading swap the login button and the progress bar. Every
	 * branch of the login reply calls dismissLoginLoading, so the button always comes back.
	 */
	protected void showLoginLoading(){
		loginBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	protected void dismissLoginLoading(){
		progressBar.setVisibility(View.GONE);
		loginBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs an attached activity for the input method service, and a view from the current window
	 * for its token.
	 */
	protected void hideKeyboard(View view) {
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnLogin : {
				doLogin();
				break;
			}
			case R.id.btnLogout: {
				doLogout();
				break;
			}
			case R.id.btnRegister : {
				doRegister();
				break;
			}
		}
	}

	private void doLogout() {
		// Only a reply with code "-1" changes the screen. No onFailure is overridden here, so
		// other replies and network errors leave both areas as they are.
		userAccountService.logout(username.getText().toString(),new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(response.getString("code").equals("-1")) {
						loginArea.setVisibility(View.VISIBLE);
						logoutArea.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void doRegister() {
		Intent intent = new Intent(getActivity(), RegisterActivity.class);
		startActivity(intent);
	}

	private void doLogin() {
		showLoginLoading();
		userAccountService.login(username.getText().toString(), password.getText().toString(),new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(response.getString("code").equals("-1")) {
						// INVISIBLE rather than GONE keeps the hidden area's space in the layout,
						// so the panel doesn't shift when the areas swap.
						loginArea.setVisibility(View.INVISIBLE);
						logoutArea.setVisibility(View.VISIBLE);
						// The greeting comes from the username field, so entering "user1" shows
						// "Hi, user1".
						loggedUsername.setText("Hi, " + username.getText().toString());
						dismissLoginLoading();
						
					} else {
						dismissLoginLoading();
						// setCancelable(false) stops back presses and outside taps from closing
						// the alert, so only OK closes it.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						alertDialogBuilder.setTitle("Login failed");
						alertDialogBuilder
							.setMessage("Your username or password is incorrect. Please try again.")
							.setCancelable(false)
							.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							  });
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						
					}
				} catch (JSONException e) {
					// A reply without "code" lands here: it is logged and the login button comes back.
					Log.e("UserAccountFragment::onCreateView:onSuccess", "Failed to response code from json result", e);
					dismissLoginLoading();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				// Runs on an error status or a connection failure. The same connection message is
				// shown whatever statusCode is.
				Log.e("StoreFragment::onCreateView:onFailure", "Login failed onFailure", e);
				dismissLoginLoading();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("Login failed");
				alertDialogBuilder.setMessage("Please check your Internet connection")
					.setCancelable(false)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
				alertDialogBuilder.create().show();
			}
		});
	}
}
