package epsilon.mobile.daurul.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CommonUtils {
	/** The main screen while it lives; the library reaches the tabs through it. */
	public static Activity ActivityMain;

	public static void hideSoftKeyboardByCurrentFocus(Activity activity) {
		View focus = activity != null ? activity.getCurrentFocus() : null;
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
