/* Stand-in for the Android Market / Google Play in-app billing service (MarketBillingService,
 * billing API v1/v2) that apps bind with the action com.android.vending.billing.MarketBillingService.BIND.
 * It answers unpaid: billing is reported supported, but its checkout page (the PURCHASE_INTENT of
 * REQUEST_PURCHASE) charges nothing and reports RESULT_USER_CANCELED through a RESPONSE_CODE
 * broadcast, so no purchase is made. Only a test's own NotifyPurchase call creates a purchased
 * order, which the app then fetches as a real store's would be (IN_APP_NOTIFY,
 * GET_PURCHASE_INFORMATION, signed PURCHASE_STATE_CHANGED, CONFIRM_NOTIFICATIONS). Broadcasts go
 * to the requesting package through Context.sendBroadcast, to its manifest receiver.
 * A test hands it to the app's bindService under Robolectric with
 *   shadowOf(application).setComponentNameAndServiceForBindService(
 *       MarketBillingServiceStandIn.COMPONENT_NAME, new MarketBillingServiceStandIn(application)); */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub
{
	/** The store's billing service component. */
	public static final ComponentName COMPONENT_NAME =
			new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService");

	private static final int RESULT_OK              = 0;
	private static final int RESULT_USER_CANCELED   = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASE_STATE_PURCHASED = 0;

	private final Context m_context;
	/** The key the store signs purchase data with. */
	private final KeyPair m_keyPair;
	/** Purchased orders whose notification is not confirmed yet, by notification id. */
	private final Map<String, JSONObject> m_unconfirmedOrders = new LinkedHashMap<String, JSONObject>();
	private final List<String> m_requests = new ArrayList<String>();
	private long m_lastRequestId;
	private int m_lastOrderNumber;

	public MarketBillingServiceStandIn(Context context)
	{
		m_context = context.getApplicationContext();
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			m_keyPair = generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		m_requests.add(method);
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		int responseCode = RESULT_OK;
		if ("CHECK_BILLING_SUPPORTED".equals(method))
		{
		}
		else if ("REQUEST_PURCHASE".equals(method))
		{
			long requestId = ++m_lastRequestId;
			// The checkout page: opening it sends what the store sends when the user leaves it
			// without buying.
			Intent canceled = responseCodeIntent(packageName, requestId, RESULT_USER_CANCELED);
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getBroadcast(m_context, (int) requestId, canceled, PendingIntent.FLAG_IMMUTABLE));
			response.putLong("REQUEST_ID", requestId);
		}
		else if ("GET_PURCHASE_INFORMATION".equals(method))
		{
			long requestId = ++m_lastRequestId;
			response.putLong("REQUEST_ID", requestId);
			String signedData = signedData(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
			m_context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.setPackage(packageName)
					.putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", sign(signedData)));
			m_context.sendBroadcast(responseCodeIntent(packageName, requestId, RESULT_OK));
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(method))
		{
			long requestId = ++m_lastRequestId;
			response.putLong("REQUEST_ID", requestId);
			String[] notifyIds = request.getStringArray("NOTIFY_IDS");
			if (notifyIds != null)
			{
				for (String notifyId : notifyIds)
					m_unconfirmedOrders.remove(notifyId);
			}
			m_context.sendBroadcast(responseCodeIntent(packageName, requestId, RESULT_OK));
		}
		else
		{
			responseCode = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", responseCode);
		return response;
	}

	/**
	 * For tests only: records that the user bought productId in this app and tells the app with an
	 * IN_APP_NOTIFY broadcast, as the store does after a paid checkout. Returns the notification id.
	 */
	public synchronized String NotifyPurchase(String productId, String developerPayload)
	{
		int orderNumber = ++m_lastOrderNumber;
		String notificationId = "standin-notification-" + orderNumber;
		try
		{
			JSONObject order = new JSONObject()
					.put("notificationId", notificationId)
					.put("orderId", "standin-order-" + orderNumber)
					.put("packageName", m_context.getPackageName())
					.put("productId", productId)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", PURCHASE_STATE_PURCHASED);
			if (developerPayload != null)
				order.put("developerPayload", developerPayload);
			m_unconfirmedOrders.put(notificationId, order);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		m_context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
				.setPackage(m_context.getPackageName())
				.putExtra("notification_id", notificationId));
		return notificationId;
	}

	/** For tests only: the BILLING_REQUEST of each request the app made, in order. */
	public synchronized List<String> Requests()
	{
		return new ArrayList<String>(m_requests);
	}

	private static Intent responseCodeIntent(String packageName, long requestId, int responseCode)
	{
		return new Intent("com.android.vending.billing.RESPONSE_CODE")
				.setPackage(packageName)
				.putExtra("request_id", requestId)
				.putExtra("response_code", responseCode);
	}

	/** The unconfirmed orders among notifyIds, with the app's nonce. */
	private String signedData(long nonce, String[] notifyIds)
	{
		JSONArray orders = new JSONArray();
		if (notifyIds != null)
		{
			for (String notifyId : notifyIds)
			{
				JSONObject order = m_unconfirmedOrders.get(notifyId);
				if (order != null)
					orders.put(order);
			}
		}
		try
		{
			return new JSONObject().put("nonce", nonce).put("orders", orders).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String sign(String data)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(m_keyPair.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
