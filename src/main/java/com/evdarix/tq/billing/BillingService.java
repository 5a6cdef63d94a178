package com.evdarix.tq.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.DatabaseManager;
import com.evdarix.tq.protocol.AndroidDeleteNonceRequest;
import com.evdarix.tq.protocol.AndroidGetNonceRequest;
import com.evdarix.tq.protocol.AndroidPurchaseRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.utils.DeviceUuidFactory;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays in-app billing requests to the MarketBillingService and forwards signed purchase data to
 * the game server through ConnectionManager. The service connection, the pending queue and the
 * sent-request map are static, so every instance shares them.
 */
public class BillingService extends Service implements ServiceConnection {
	/**
	 * Attaches the given context as the base context of this service.
	 */
	public void setContext(Context context) {
		// attachBaseContext may only be called once per ContextWrapper. Calling this a second
		// time, or on an instance the system already attached, throws IllegalStateException.
		attachBaseContext(context);
	}
    /**
     * Used for Logging.
     */
    private static final String TAG = "BillingService";

    /**
     * The interface to the MarketBillingService, which can be called directly
     * after getting an instance of the interface from a Binder object
     * that is returned after binding to the service.
     */
    private static IMarketBillingService m_service;
	/**
	 * A list of pending requests that are waiting for the MarketBillingService
	 * to be started. Once the service is started, all pending requests will be
	 * run.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Holds at most one request waiting for a nonce. A second GET_PURCHASE_INFORMATION that
	 * arrives before the nonce replaces the first.
	 */
	private GetPurchaseInformation m_pendingGetPurchaseInformation;
	private ConfirmNotifications m_pendingConfirmNotifications;
	
	/*
	 *  Maps request IDs to the corresponding BillingRequest object.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests = new HashMap<Long, BillingRequest>();
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Nothing can bind to this service. All work arrives as start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, startId);
	}
	
	/**
	 * Handles an Intent delivered to the service, dispatching on its action.
	 * @param intent the Intent from a request, which specifies the action of
	 *      the request and any necessary data
	 * @param startId an ID used to differentiate this startService() request
	 *      from other requests
	 */
	public void handleCommand(Intent intent, int startId) {
		// stopSelf() with no startId stops the service even if other commands are still queued.
		if (intent == null) {
			stopSelf();
		} else {
			String action = intent.getAction();
			if (action == null) {
				stopSelf();
			} else if ("com.evdarix.tq.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			} else if ("com.evdarix.tq.GET_PURCHASE_INFORMATION".equals(action)) {
				ConnectionManager connectionManager = ConnectionManager.GetInstance();
				// The nonce request needs a session and user id. When offline or logged out, the
				// intent is dropped and its startId is never stopped.
				if(connectionManager.IsConnected() && connectionManager.IsLoggedIn())
				{
					String notifyId = intent.getStringExtra("notification_id");
					getPurchaseInformation(startId, new String[] { notifyId });
				}
			} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				ConnectionManager connectionManager = ConnectionManager.GetInstance();
				// Without a session nothing is sent or confirmed here, so the notification stays
				// unconfirmed.
				if(connectionManager.IsConnected() && connectionManager.IsLoggedIn())
				{
					String signedData = intent.getStringExtra("inapp_signed_data");
					String signature = intent.getStringExtra("inapp_signature");
					purchaseStateChanged(startId, signedData, signature);
				}
			} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// A missing request_id reads as -1. checkResponseCode then finds no request and
				// does nothing.
				long requestId = intent.getLongExtra("request_id", -1);
				// A missing response_code is treated as RESULT_ERROR.
				int responseCodeIndex = intent.getIntExtra(
						"response_code",
						BillingConsts.ResponseCode.RESULT_ERROR.ordinal());
				BillingConsts.ResponseCode responseCode = BillingConsts.ResponseCode.valueOf(responseCodeIndex);
				checkResponseCode(requestId, responseCode);
			} 
			else if("com.evdarix.tq.GOT_NONCE".equals(action))
			{
				long nonce = intent.getLongExtra("NONCE", -1);
				// -1 marks a missing extra, so a real nonce equal to -1 would also be ignored.
				if(nonce != -1)
				{
					onGetNonce(nonce);					
				}
			}
		}
	}

	/**
	 * Checks if purchases are supported, and reports the result through
	 * ResponseHandler.
	 * Returns true if the request has been successfully sent.
	 */
	public boolean checkBillingSupported() {
		// Also returns true when the request was only queued while a bind is in progress.
		return new CheckBillingSupported().runRequest();
	}
	
	/**
	 * Requests that the given item be offered to the user for purchase.
	 * Returns true if the request has been successfully sent.
	 * @param productId an identifier for the item to be purchased
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}
	/**
	 * Runs the pending CONFIRM_NOTIFICATIONS request, if there is one, with
	 * the given notification IDs.
	 */
	public void SendConfirmNotifications(String[] notifyIds)
	{
		// Runs once: the pending request is cleared after use.
		if(m_pendingConfirmNotifications != null)
		{
			m_pendingConfirmNotifications.SetNotifyIds(notifyIds);
			m_pendingConfirmNotifications.runRequest();
			m_pendingConfirmNotifications = null;
		}

	}
	
	/**
	 * A nonce that arrives with no pending request is ignored. The pending request is cleared even
	 * when runRequest returns false, so that request is lost.
	 */
	private void onGetNonce(long nonce)
	{
		if(m_pendingGetPurchaseInformation != null)
		{
			m_pendingGetPurchaseInformation.SetNonce(nonce);
			m_pendingGetPurchaseInformation.runRequest();
			m_pendingGetPurchaseInformation = null;
		}
	}
	
	/**
	 * Only sends the request. onGetNonce runs the pending GetPurchaseInformation once a nonce is
	 * delivered.
	 */
	private void getNonce()
	{
		ConnectionManager connectionManager = ConnectionManager.GetInstance();
		AndroidGetNonceRequest request = AndroidGetNonceRequest.newBuilder().
		setSessionId(connectionManager.GetSessionId()).
		setUserId(connectionManager.GetUserId()).
		build();
		connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.ANDROID_GET_NONCE_REQUEST, request);
	}
		
	private void removeNonce(long nonce)
	{
		ConnectionManager connectionManager = ConnectionManager.GetInstance();
		// The cast keeps only the low 32 bits. For example, 4294967301 (2^32 + 5) goes out as 5.
		AndroidDeleteNonceRequest request = AndroidDeleteNonceRequest.newBuilder().setNonce((int)nonce)
		.setSessionId(connectionManager.GetSessionId()).setUserId(connectionManager.GetUserId()).build();
		connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.ANDROID_DELETE_NONCE_REQUEST, request);
	}
	
	/**
	 * Binds to the MarketBillingService and returns true if the bind
	 * succeeded.
	 */
	private boolean bindToMarketBillingService() {
		boolean result = true;
		try {
			// A true result only means binding started. onServiceConnected arrives later, and only
			// then is m_service usable.
			boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					this,
					Context.BIND_AUTO_CREATE); // Context.BIND_AUTO_CREATE == 1
			if (bindResult) {
			} else {
				result = false;
			}
		}
		catch (SecurityException e) {
			result = false;
		}
		return result;
	}
	/**
	 * Confirms receipt of a purchase state change. Each {@code notifyId} is
	 * an opaque identifier that came from the server. This method sends those
	 * identifiers back to the MarketBillingService to acknowledge receipt of
	 * the purchase state changes.
	 */
	private void confirmNotifications(int startId, String[] notifyIds) {
		// notifyIds can be null when the intent has no such extra.
		ConfirmNotifications confirmNotificationsRequest = new ConfirmNotifications(startId);
		confirmNotificationsRequest.SetNotifyIds(notifyIds);
		confirmNotificationsRequest.runRequest();
	}
	
	/**
	 * Keeps a GET_PURCHASE_INFORMATION request pending and asks the server
	 * for a nonce; the request is run once the nonce arrives.
	 */
	private void getPurchaseInformation(int startId, String[] notifyIds) {
		// Must be stored before asking for the nonce, because onGetNonce looks for this field.
		m_pendingGetPurchaseInformation = new GetPurchaseInformation(startId ,notifyIds);
		getNonce();
	}
	
	/**
	 * This is called when we receive a PURCHASE_STATE_CHANGED broadcast from
	 * Market. Notifications of purchases that are not in the PURCHASED state
	 * are confirmed; if any purchase is PURCHASED, the signed data is sent
	 * to the server.
	 * @param signedData
	 * @param signature
	 */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		// Both values are sent to the server as a pair, so either one missing aborts the whole
		// broadcast.
		if(signedData == null || "".equals(signedData))
		{
			FlurryUtil.OnError("Error.", "BillingServicepurchaseStateChanged - signed data is null or empty", "Billing");
			return;
		}
		if(signature == null || "".equals(signature))
		{
			FlurryUtil.OnError("Error.", "BillingServicepurchaseStateChanged - signature is null or empty", "Billing");
			return;
		}
		int size = 0;
		// Null means the JSON was malformed, the nonce was missing or zero, or one order failed to
		// parse.
		ArrayList<PurchaseInfo> purchases = PurchaseInfo.GetPurchaseInfo(signedData);
		boolean shouldSend = false;		
		if(purchases != null)
		{
			size = purchases.size();
			if(size > 0)
			{
				ArrayList<String> notifyIds = null;
				PurchaseInfo purchaseInfo;
				//if one purchase (or a few) didn't go through we want it confirmed 
				//at the market but client didn't get a purchase
				for(int i=0 ; i < size ; i++)
				{
					purchaseInfo = purchases.get(i);
					if(purchaseInfo != null)
					{
						// PURCHASED orders are not confirmed here. Only orders in other states
						// that have a non-empty notification id are confirmed locally.
						if(purchaseInfo.purchaseState == BillingConsts.PurchaseState.PURCHASED)
						{
							shouldSend = true;
						}
						else if(purchaseInfo.notificationId != null && !"".equals(purchaseInfo.notificationId))
						{
							if(notifyIds == null)
								notifyIds = new ArrayList<String>();
							notifyIds.add(purchaseInfo.notificationId);
						}
					}
				}
				if(notifyIds != null)
				{
					String[] notifyIdsArr = new String[notifyIds.size()];
					notifyIds.toArray(notifyIdsArr);
					confirmNotifications(startId, notifyIdsArr);
				}
			}
		}
		
		// size stays 0 both for a null list and for an empty one; both cases are only logged.
		if(size == 0)
		{
			FlurryUtil.OnError("Error.",
					new StringBuilder("BillingServicepurchaseStateChanged - null == purchases: ").append(purchases == null).
					append(" or purchases.size() == 0: ").append(size).toString(), "Billing");
		}
		else if(shouldSend)
		{
			// The full signed data is sent even if only one of several orders is PURCHASED.
			ConnectionManager connectionManager = ConnectionManager.GetInstance();		
			AndroidPurchaseRequest request = AndroidPurchaseRequest.newBuilder().
			setSessionId(connectionManager.GetSessionId()).
			setUserId(connectionManager.GetUserId()).
			setSignedData(signedData).
			setSignature(signature).
			build();
			
			if(connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.ANDROID_PURCHASE_REQUEST, request)){
				// the user is still identified by the device id: set need_to_register_warning
				// in memory and, on a background thread, in the database
				final String deviceUDIDStr = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
				DatabaseManager dbManager = DatabaseManager.GetInstance();
				String curDeviceUDIDStr = dbManager.Select("User");
				// The flag is set only while the stored "User" value still equals the device UUID.
				// The in-memory map is updated right away; the database write runs on a background
				// thread, off the service's main thread.
				if (deviceUDIDStr.equals(curDeviceUDIDStr)) {
					dbManager.ReplaceIntoMap("need_to_register_warning", "true");

					new Thread (new Runnable()
					{
						@Override
						public void run() {
							DatabaseManager dbManager1 = DatabaseManager.GetInstance();
							dbManager1.Replace("need_to_register_warning", "true");
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * This is called when we receive a response code from Market for a given
	 * request that was made previously. The response code is passed to the
	 * matching sent request, which is then removed from the sent requests.
	 */
	private void checkResponseCode(long requestId, BillingConsts.ResponseCode responseCode) {
		// The entry is removed whether or not it was found, so each request receives at most one
		// response code.
		BillingRequest request = m_sentRequests.get(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
		m_sentRequests.remove(requestId);
	}
	
	/**
	 * Runs any pending requests that are waiting for a connection to the
	 * service to be established.
	 */
	private void runPendingRequests() {
		// Requests built with startId -1 (purchase, billing check) never raise this, so running
		// only those never stops the service.
		int maxStartId = -1; 
		for (;;) {
			BillingRequest request = m_pendingRequests.peek();
			if (request == null) {
				break;
			}
			
			// Returns true even when run() produced no request id; the request still counts as
			// done.
			if (request.runIfConnected()) {
				// Remove the request
				m_pendingRequests.remove();
				
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				/*
				 * Not connected to the service. Try to connect to it again.
				 */
				bindToMarketBillingService();
				
				/*
				 * Don't remove any requests from the pending requests queue because they
				 * haven't been run yet.
				 */
				return;
			}
		}
		
		if (maxStartId >= 0) {
			/*
			 * Stop the service (using the <var>startId</var>) of the last
			 * command we processed. If there are new commands that came in
			 * while we were processing these commands, the <var>startId</var>
			 * of those commands will be larger than <var>maxStartId</var> so
			 * the service will continue running until those commands finish.
			 */
			stopSelf(maxStartId);
		}
	}

	/**
	 * This is called when a connection has been established to the
	 * MarketBillingService.
	 * @param name the component name of the service that has connected
	 * @param service the IBinder of the service that has connected; we
	 *      instantiate the IMarketBillingService interface using this
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		// m_service must be set before running the queue, because runIfConnected checks it.
		m_service = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	/**
	 * This is called when the connection to the MarketBillingService has been
	 * lost.
	 * @param name the component name of the service whose connection has been
	 *      lost; we set our reference to the IMarketBillingService the service
	 *      to null
	 */
	public void onServiceDisconnected(ComponentName name) {
		// The next runRequest finds m_service null and binds again.
		m_service = null;
	}
	
	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// The service was not bound
		}
	}
	
	/**
	 * SetNotifyIds must be called before runRequest. Otherwise NOTIFY_IDS is sent as null.
	 */
	class ConfirmNotifications extends BillingRequest {
		private String[] m_notifyIds;

		public ConfirmNotifications(int startId) {
			super(startId);
		}
		
		public void SetNotifyIds(String[] notifyIds)
		{
			m_notifyIds = notifyIds;
		}
		
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_service.sendBillingRequest(request);
			return response.getLong("REQUEST_ID",
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String m_productId;
		public final String m_developerPayload;
		/** The developer payload may be null. */
		public RequestPurchase(String itemId) {
			this(itemId, null);
		}
		/** The developer payload may be null. */
		public RequestPurchase(String itemId, String developerPayload) {
			// startId -1: running a purchase never stops the service.
			super(-1);
			m_productId = itemId;
			m_developerPayload = developerPayload;
		}
		
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", m_productId);
			if (m_developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
			}
			Bundle response = m_service.sendBillingRequest(request);
			PendingIntent pendingIntent
				= (PendingIntent) response.getParcelable("PURCHASE_INTENT");
			// Without a PendingIntent no request id is tracked, so the observer never receives a
			// response code for this purchase.
			if (pendingIntent == null) {
				return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			Intent intent = new Intent();
			// Does nothing if no PurchaseObserver is registered.
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			return response.getLong("REQUEST_ID",
					BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
		
		@Override
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}
	
	/**
	 * A single billing call. run() returns its request id, and ids of 0 or more are tracked until
	 * a response code arrives.
	 */
	abstract class BillingRequest {
		protected long m_requestId;
		private final int m_startId;
		
		public BillingRequest(int startId) {
			m_startId = startId;
		}
		
		public int getStartId() {
			return m_startId;
		}
		
		/**
		 * Run the request, starting the connection if necessary.
		 * @return true if the request was sent or queued; false if the connection
		 * could not be started, in which case the request will have to be
		 * dropped
		 */
		public boolean runRequest() {
			// If the bind succeeds, the request is queued in the shared static list and runs in
			// onServiceConnected.
			if (runIfConnected()) {
				return true;
			}
			
			if (bindToMarketBillingService()) {
				/*
				 * Send the request once we connect to the service
				 */
				m_pendingRequests.add(this);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Try running the request directly if the service is already connected.
		 * @return true if the request ran successfully; false if the service
		 * needs to be started
		 */
		public boolean runIfConnected() {
			if (m_service != null) {
				try {
					m_requestId = run();
					// Negative ids are not tracked, so checkResponseCode can never reach such a
					// request.
					if (m_requestId >= 0) {
						m_sentRequests.put(m_requestId, this);
					}
					return true;
				} catch (RemoteException e) {
					onRemoteException(e);
				}
			}
			return false;
		}
		
		/**
		 * Called when a remote exception occurs while trying to run the request.
		 * The default implementation drops the reference to the service.
		 * @param e a RemoteException
		 */
		protected void onRemoteException(RemoteException e) {
			m_service = null;
		}
		
		/**
		 * Executes the request.
		 * @return the request ID, or a negative value if there is none
		 * @throws RemoteException if the call to the billing service fails
		 */
		protected abstract long run() throws RemoteException;
		
		/**
		 * Called when the response code for the request has been received.
		 * @param responseCode the BillingConsts.ResponseCode for the request
		 */
		protected void responseCodeReceived(BillingConsts.ResponseCode responseCode) {
		}
		
		/**
		 * Called by a subclass to create a request bundle for sending to
		 * Android Market. The app's package name is automatically
		 * included into the bundle.
		 * @param method a string indicating the type of request
		 * @return the request bundle
		 */
		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			// Every request is sent with billing API version 1.
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}
	}
	
	/**
	 * The result is reported directly through ResponseHandler, never through a response code.
	 */
	class CheckBillingSupported extends BillingRequest {
		public CheckBillingSupported() {
			super(-1);
		}
		
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = m_service.sendBillingRequest(request);
			// A missing RESPONSE_CODE reads as 0.
			int responseCode = response.getInt("RESPONSE_CODE");

			ResponseHandler.checkBillingSupportedResponse(
					responseCode == BillingConsts.ResponseCode.RESULT_OK.ordinal());
			return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	
	/**
	 * SetNonce must be called before run. Otherwise the default nonce 0 is sent.
	 */
	class GetPurchaseInformation extends BillingRequest {
		private long m_nonce;
		private final String[] m_notifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			m_notifyIds = notifyIds;
		}
		
		public void SetNonce(long nonce)
		{
			m_nonce = nonce;
		}
		
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", m_nonce);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_service.sendBillingRequest(request);
			// The int response code is widened to long before the ordinal comparison.
			long response_code = response.getInt("RESPONSE_CODE");			
			
			if (response_code != BillingConsts.ResponseCode.RESULT_OK.ordinal()) {
				// the request failed, so the nonce is released on the server
				removeNonce(m_nonce);
				return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			return response.getLong("REQUEST_ID", BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
		
		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			// Clears the connection first, then releases the nonce on the server.
			removeNonce(m_nonce);
		}
	}
	
    public static class PurchaseInfo {
		public BillingConsts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId; 
		public long purchaseTime;
		public String developerPayload;

		public PurchaseInfo(BillingConsts.PurchaseState purchaseState, String notificationId, String productId, 
				String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
			
		/**
		 * Returns an empty list when "orders" is absent. Returns null on malformed JSON, a zero or
		 * missing nonce, or any malformed order.
		 */
		public static ArrayList<PurchaseInfo> GetPurchaseInfo(String signedData) 
		{
			long nonce;
			JSONArray jTransactionsArray;
			int numTransactions =0;
			ArrayList<PurchaseInfo> purchases = null;

			try 
			{
				JSONObject jObject = new JSONObject(signedData);
				// Signed data without a nonce is rejected below
				nonce = jObject.optLong("nonce");		
				jTransactionsArray = jObject.optJSONArray("orders");
				if (jTransactionsArray != null) {
					numTransactions = jTransactionsArray.length();
				}
			} 
			catch (JSONException e)
			{
				return null;
			}
			
			// optLong returns 0 when "nonce" is absent, so 0 is treated as no nonce.
			if(0 != nonce)
			{
				purchases = new ArrayList<PurchaseInfo>();
	            // Loop through the orders and check each one.
				for (int i = 0; i < numTransactions; i++) 
				{
	                JSONObject jElement;
					try 
					{
						jElement = jTransactionsArray.getJSONObject(i);
		                int response = jElement.getInt("purchaseState");
		                BillingConsts.PurchaseState purchaseState = BillingConsts.PurchaseState.valueOf(response);
		                String productId = jElement.getString("productId");
		                // The value is unused, but a missing packageName throws and discards every
		                // order.
		                jElement.getString("packageName");
		                long purchaseTime = jElement.getLong("purchaseTime");
		                // A missing orderId becomes "", while a missing developerPayload becomes
		                // null.
		                String orderId = jElement.optString("orderId", "");
						String notificationId = null;
		                if (jElement.has("notificationId")) {
		                	notificationId = jElement.getString("notificationId");
		                }
		                String developerPayload = jElement.optString("developerPayload", null);
						
		                purchases.add(new PurchaseInfo(purchaseState, notificationId, productId, 
		                	orderId, purchaseTime, developerPayload));
					} 
					catch (JSONException e) 
					{						
						// One malformed order makes the whole result null, not a partial list.
						return null;
					}	            
				}
			}
			else
			{
				Log.w(TAG, "Nonce not found: " + nonce);
				return null;
			}
			return purchases;
		}
	}
}
