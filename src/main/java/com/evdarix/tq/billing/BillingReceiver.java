package com.evdarix.tq.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's billing broadcasts and hands them to BillingService as start intents.
 * IN_APP_NOTIFY becomes GET_PURCHASE_INFORMATION; RESPONSE_CODE and PURCHASE_STATE_CHANGED are
 * passed on with their extras.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent serviceIntent = new Intent(context, BillingService.class);
		if (BillingConsts.ACTION_NOTIFY.equals(action)) {
			serviceIntent.setAction(BillingConsts.ACTION_GET_PURCHASE_INFORMATION);
			serviceIntent.putExtra(BillingConsts.NOTIFICATION_ID, intent.getStringExtra(BillingConsts.NOTIFICATION_ID));
		} else if (BillingConsts.ACTION_RESPONSE_CODE.equals(action)
				|| BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			serviceIntent.setAction(action);
			serviceIntent.putExtras(intent);
		} else {
			return;
		}
		context.startService(serviceIntent);
	}
}
