package epsilon.mobile.daurul.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the device goes online or offline, while it is bound. The sticky
 * broadcast that binding delivers at once is the current state, not a change, and is not passed on.
 */
public class InternetConnectionReceiver extends BroadcastReceiver {
	private final Context mContext;
	private OnNetworkAvailableListener mListener;
	private boolean mBound;

	public interface OnNetworkAvailableListener {
		void onNetworkAvailable();

		void onNetworkUnavailable();
	}

	public InternetConnectionReceiver(Context context) {
		mContext = context;
	}

	public void setOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
		mListener = listener;
	}

	public boolean hasConnection() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void bind(Context context) {
		if (!mBound) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mBound = true;
		}
	}

	public void unbind(Context context) {
		if (mBound) {
			context.unregisterReceiver(this);
			mBound = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener == null || isInitialStickyBroadcast()) {
			return;
		}
		if (hasConnection()) {
			mListener.onNetworkAvailable();
		} else {
			mListener.onNetworkUnavailable();
		}
	}
}
