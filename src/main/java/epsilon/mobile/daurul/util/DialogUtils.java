package epsilon.mobile.daurul.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import epsilon.mobile.daurul.R;

/**
 * Builds the app's message dialogs: a title, a message and an OK button (ok_btn).
 */
public class DialogUtils {

	/**
	 * OK closes the dialog, then calls onOk if one is given.
	 */
	public static Dialog createAlertDialog(Context context, String title, String message,
			final View.OnClickListener onOk) {
		final Dialog dialog = createAlertDialogBuilder(context, title, message);
		dialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (onOk != null) {
					onOk.onClick(v);
				}
			}
		});
		return dialog;
	}

	public static Dialog createAlertDialog(Context context, int titleResId, int messageResId,
			View.OnClickListener onOk) {
		return createAlertDialog(context, context.getString(titleResId), context.getString(messageResId), onOk);
	}

	/**
	 * A confirmation dialog: the caller gives ok_btn its action; Cancel closes it.
	 */
	public static Dialog createAlertDialogBuilder(Context context, String title, String message) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alert);
		((TextView) dialog.findViewById(R.id.title)).setText(title);
		((TextView) dialog.findViewById(R.id.desc)).setText(message);
		View cancel = dialog.findViewById(R.id.btn_cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return dialog;
	}
}
