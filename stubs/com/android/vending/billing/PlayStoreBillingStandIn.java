// Stand-in for the Play Store's billing service, which can't be had here. It answers unpaid:
// every buy request gets RESPONSE_CODE 3 (billing unavailable) and no BUY_INTENT, unless a
// test's own call to sellWith has given it the intent to hand back.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private PendingIntent buyIntent;
	private String lastSku;

	/** For tests only: answer later buy requests with this intent, as a paying store would. */
	public void sellWith(PendingIntent intent) {
		buyIntent = intent;
	}

	public String getLastSku() {
		return lastSku;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		lastSku = sku;
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", buyIntent == null ? 3 : 0);
		if (buyIntent != null) {
			bundle.putParcelable("BUY_INTENT", buyIntent);
		}
		return bundle;
	}
}
