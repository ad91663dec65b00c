/*
 * Declares single-issue purchases and subscription purchases and cancellations, each taking
 * receipt data, a validate_only flag and an async handler for the result.
 */
package epsilon.mobile.daurul.service;

import com.loopj.android.http.AsyncHttpResponseHandler;

public interface PurchaseService {
	/**
	 * validate_only is passed as a Boolean object, so callers may pass null.
	 */
	public void purchaseIssue(String issueId, String receipt_data, Boolean validate_only,
			AsyncHttpResponseHandler handler);
	
	public void cancelSubscription(String subscriptionId, String productId, Boolean confirm,
			String GoogleReceipt, Boolean IsChargeBack, 
			Boolean validate_only, AsyncHttpResponseHandler handler);
	public void purchaseSubcription(String productId, String GooglePurchase, Boolean FamilyPlan, String googleReceipt,
			Boolean validate_only, AsyncHttpResponseHandler handler);
}
