package com.evdarix.tq.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.GameRun;
import com.evdarix.tq.R;
import com.evdarix.tq.TopPanelView;
import com.evdarix.tq.protocol.AndroidPurchaseRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;

/** The market: real-money products go to the store's billing service, which charges nothing unless a test says it did. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/**
	 * Taps child 3, the fourth, of row number row (counted from 0) in the market list whose id is
	 * list.
	 */
	static void Buy(GameRun run, Dialog market, int list, int row) {
		run.Tap(((ViewGroup) ((ViewGroup) market.findViewById(list)).getChildAt(row)).getChildAt(3));
	}

	@Test
	public void purchasesEndUnpaidUntilTheStoreReportsOne() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Aerwen", "secret").Launch();
		run.Until("the game screen", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Aerwen]"));
		run.Tap(run.Top().findViewById(5)); // the store button
		run.Tap(R.id.marketButton);
		Dialog market = ShadowDialog.getLatestDialog();
		// Waits until the gold list is drawn and billing has been checked, so the taps below reach
		// a market that offers purchases.
		run.Until("the market, billing supported", () -> run.Screen().contains("[1,000 gold] [0.99$]") && run.store.Requests().contains("CHECK_BILLING_SUPPORTED"));

		Buy(run, market, R.id.changeHomeAndAddStorageList, 0); // a home change the player already may make
		assertEquals("You can already change your home.", GameRun.Toast());
		Buy(run, market, R.id.goldItemsList, 0);
		Buy(run, market, R.id.changeHomeAndAddStorageList, 1);
		run.Run(2000);
		// One check and two purchase requests: the refused home change sent none, and no
		// GET_PURCHASE_INFORMATION followed the canceled checkouts.
		assertEquals("[CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE, REQUEST_PURCHASE]", run.store.Requests().toString());
		assertTrue(run.Screen(), market.isShowing() && ShadowDialog.getLatestDialog() == market);
		assertNull(run.server.Last(ProtocolMessagesIdsEnum.ANDROID_PURCHASE_REQUEST));
		TopPanelView hud = run.Find(TopPanelView.class);
		assertTrue(GameRun.Drawn(hud), GameRun.Drawn(hud).contains("[100]"));

		run.store.NotifyPurchase("com.evdarix.tq.products.gold_1k", null);
		// The 100 gold plus the bought 1,000 is drawn as 1.10 K.
		run.Until("the purchase paid by the server", () -> "Purchase completed.".equals(GameRun.Toast()) && GameRun.Drawn(hud).contains("[1.10 K]"));
		AndroidPurchaseRequest sent = AndroidPurchaseRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.ANDROID_PURCHASE_REQUEST));
		assertTrue(sent.getSignedData(), sent.getSignedData().contains("\"productId\":\"com.evdarix.tq.products.gold_1k\""));
		run.Until("the notification confirmed to the store", () -> run.store.Requests().contains("CONFIRM_NOTIFICATIONS"));
	}
}
