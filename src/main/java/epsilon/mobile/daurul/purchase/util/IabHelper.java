package epsilon.mobile.daurul.purchase.util;

/**
 * The in-app billing helper's callback for a finished purchase.
 */
public class IabHelper {
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
