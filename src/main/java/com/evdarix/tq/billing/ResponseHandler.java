package com.evdarix.tq.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards billing responses to the registered PurchaseObserver.
 */
public class ResponseHandler {
	/**
	 * Used for Logging.
	 */
	private static final String TAG = "ResponseHandler";
	
	/**
	 * The observer that receives the billing callbacks.
	 */
	private static PurchaseObserver m_sPurchaseObserver;

	/**
	 * Registers an observer that receives the billing callbacks.
	 * @param purchaseObserver the observer to register
	 */
	public static synchronized void register(PurchaseObserver purchaseObserver) {
		// Only one observer is held, so registering replaces any earlier one.
		m_sPurchaseObserver = purchaseObserver;
	}
	
	/**
	 * Unregisters the current observer.
	 * @param purchaseObserver The purchase observer to remove.
	 */
	public static synchronized void unregister(PurchaseObserver purchaseObserver) {
		// Clears whichever observer is registered. The argument is not compared.
		m_sPurchaseObserver = null;
	}

	/**
	 * Notifies the application whether in-app billing is supported.
	 * @param billingSupported true if in-app billing is supported; false otherwise
	 */
	public static void checkBillingSupportedResponse(boolean billingSupported) {
		// Without a registered observer the result is dropped.
		if (m_sPurchaseObserver != null) {
			m_sPurchaseObserver.onBillingSupported(billingSupported);
		}
	}
	/*
	 * Starts the buy page intent
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent intent) {
		if (m_sPurchaseObserver != null) {
			m_sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Notifies the application of a purchase state change.
	 * @param context The context.
	 * @param purchaseState the purchase state of the item
	 * @param productId a string identifying a product for sale
	 * @param orderId a string identifying the order
	 * @param purchaseTime the time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
	 * @param developerPayload the developer provided "payload" associated with the order
	 */
	public static synchronized void purchaseResponse(final Context context,
			final BillingConsts.PurchaseState purchaseState, final String productId, final String orderId,
			final long purchaseTime, final String developerPayload) {
		// Without a registered observer the purchase state change is dropped, not queued.
		if (m_sPurchaseObserver != null) {
			m_sPurchaseObserver.postPurchaseStateChange(purchaseState, productId,
					purchaseTime, developerPayload);
		}
	}
	
	/**
	 * Notifies the PurchaseObserver of the response code received for a
	 * purchase request.
	 * @param request The request that received the response code
	 * @param responseCode the response code received for the request.
	 * This could be an error code.
	 */
	public static void responseCodeReceived(Context context, BillingService.RequestPurchase request,
			BillingConsts.ResponseCode responseCode) {
		// Without a registered observer the response code is dropped.
		if (m_sPurchaseObserver != null) {
			m_sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}
}
