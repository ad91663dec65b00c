/*
 * Walks a view tree depth first and gives every view except text fields a touch listener that
 * hides the soft keyboard through CommonUtils.
 */
package epsilon.mobile.daurul.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import epsilon.mobile.daurul.common.CommonUtils;

public class WidgetUtil {

	/**
	 * A touch on any view under root but a text field hides the soft keyboard.
	 */
	public static void setUpHideSoftKeyboard(final Activity activity, View root) {
		if (!(root instanceof EditText)) {
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					CommonUtils.hideSoftKeyboardByCurrentFocus(activity);
					// Returning false leaves the touch unconsumed, so the view under the finger
					// still handles it as usual.
					return false;
				}
			});
		}
		// A group is searched even when it got a listener itself, so text fields deep inside it
		// are still skipped.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setUpHideSoftKeyboard(activity, group.getChildAt(i));
			}
		}
	}
}
