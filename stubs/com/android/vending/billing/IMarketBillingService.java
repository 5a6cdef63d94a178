/* Stand-in for com.android.vending.billing.IMarketBillingService, the AIDL interface of the
 * Android Market / Google Play in-app billing service (billing API v1/v2), written as the Java
 * the AIDL compiler would give for the members the game calls. Only an in-process service is
 * served: asInterface returns the local interface (see MarketBillingServiceStandIn). */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** Returns null for a null binder or one that serves no local IMarketBillingService. */
		public static IMarketBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
