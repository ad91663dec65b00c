/*
 * Gives the app's activities shared helpers: alert dialogs from resource ids or plain strings,
 * built by DialogUtils, shown at once and returned so callers can attach a dismiss listener, plus
 * a title setter.
 */
package epsilon.mobile.daurul.activity;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import epsilon.mobile.daurul.util.DialogUtils;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Two distinct integer codes, so a result handler that compares them can tell the two requests
     * apart.
     */
    public static final int REQUEST_REGISTER = 1;
    public static final int REQUEST_FORGOT_PASSWORD = 2;

    protected Dialog showDialog(int titleResId, int messageResId) {
        Dialog dialog = DialogUtils.createAlertDialog(this, titleResId, messageResId, null);
        dialog.show();
        return dialog;
    }

    protected Dialog showDialog(String title, String message) {
        Dialog dialog = DialogUtils.createAlertDialog(this, title, message, null);
        dialog.show();
        return dialog;
    }

    /**
     * Only sets the activity title from the given string.
     */
    protected void configureActionBar(String title) {
        setTitle(title);
    }

}
