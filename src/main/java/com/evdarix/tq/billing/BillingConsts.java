package com.evdarix.tq.billing;

/**
 * Constants of the Market in-app billing API (version 2) used by the billing classes.
 */
public class BillingConsts {
	/** Returned in place of a request id when the market gave none. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	// Broadcasts the market sends to BillingReceiver, and their extras
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String NOTIFICATION_ID = "notification_id";

	// The BillingService action that fetches the purchase information of a notification
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.evdarix.tq.GET_PURCHASE_INFORMATION";

	/**
	 * The response codes of a billing request, in the order of the market's numeric codes.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An unknown code reads as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The purchase states of an order, in the order of the market's numeric states.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown state reads as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
