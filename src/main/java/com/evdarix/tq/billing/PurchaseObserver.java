package com.evdarix.tq.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

/**
 * Receives responses from Android Market, mainly notifications of purchase
 * state changes.
 */
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;

/**
 * Receives responses from Android Market, mainly notifications of purchase
 * state changes.
 */
public abstract class PurchaseObserver {
	/**
	 * The Activity that launches the Market buy page.
	 */
	private final Activity m_activity;
	private final Handler m_handler;
	
	/**
	 * Construct the PurchaseObserver.
	 * The Handler is used to run the purchase state callbacks on the thread
	 * the Handler belongs to.
	 * The Activity is used to start the Market buy page.
	 * @param activity Your {@link android.app.Activity} that can handle Android Market responses.
	 * @param handler Used to post purchase state changes.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		m_activity = activity;
		m_handler = handler;
	}
	
	/**
	 * The launch flag and start time are set before the buy page starts. The flag is cleared if
	 * launching throws, but the start time is not.
	 */
	void startBuyPageActivity(final PendingIntent pendingIntent, Intent intent) {
        try {
	        GameActivity.m_launchingMarketActivity = true;
	        ConnectionManager.GetInstance().SetLaunchMarketActivityStartTime(System.currentTimeMillis());
            // Fill-in intent with no extra flags, so the buy page starts from this Activity's
            // task.
            m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (Exception e) {
        	GameActivity.m_launchingMarketActivity = false;
        }
    }
	
	/**
	 * Posts a purchase state change to the handler, which then calls
	 * {@link #onPurchaseStateChange}.
	 * 
	 * @param purchaseState the state of the purchase request (refunded, etc.)
	 * @param itemId a string identifying a product for sale
	 * @param purchaseTime the time the product was purchased, in milliseconds
	 *        since the epoch (Jan. 1, 1970)
	 * @param developerPayload the developer provided "payload" associated with
	 *        the order
	 */
	void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload) {
		// onPurchaseStateChange runs on the Handler's thread, not the caller's, and after this
		// call returns.
		m_handler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
			}
		});
	}
	
	/**
	 * Called with the response code received for a request purchase
	 * operation.
	 *
	 * @param request the purchase request sent earlier to the market billing
	 *   service
	 * @param responseCode the response code for the request
	 */
	 public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	 		BillingConsts.ResponseCode responseCode);

	/**
	 * Called with the result of the check whether in-app billing is
	 * supported.
	 * @param supported true if in-app billing is supported.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * Called when the purchase state of an item changes.
	 * This is run through the handler.
	 * @param purchaseState the purchase state of the item
	 * @param itemId a string identifying the item
	 * @param purchaseTime the time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
	 * @param developerPayload the developer provided "payload" associated with the order
	 */
	public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String
		        itemId, long purchaseTime, String developerPayload);
}
