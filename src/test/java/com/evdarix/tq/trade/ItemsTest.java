/*
 * Opens the inventory and works through the first three cells of the backpack's first row. The
 * potion's info dialog is shown and its use refused at full health. Its sale is refused 1.11 km
 * from home until the home is moved there. The helmet is dropped and the cloaking spell used. Each
 * step is checked by a toast, by the drawn dialog or HUD, or by the request the test server last
 * received.
 */
package com.evdarix.tq.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.GameRun;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.TopPanelView;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.protocol.DropItemRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.UseSpellRequest;

/** What the player does with an item of the inventory: look it up, sell, drop and use it. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

	@Test
	public void itemInfoSellFarFromHomeDropAndUse() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Mirwen", "secret").Launch();
		Inventory inventory = InventoryTest.Open(run, "Mirwen");

		InventoryTest.TapCell(run, inventory, 0);
		run.Tap(R.id.infoButton);
		ItemInfoDialogView info = run.Find(ItemInfoDialogView.class);
		run.Until("the potion's info", () -> GameRun.Drawn(info).contains("[Minor Healing Potion]"));
		assertTrue(GameRun.Drawn(info), GameRun.Drawn(info).contains("[Restores][15 HP]"));
		run.Tap(info.GetButton(3)); // use, at full health
		assertEquals("Your health is already full.", GameRun.Toast());

		// 0.01 degrees of latitude is about 1113 m at 111320 m per degree, which the refusal shows
		// as 1.11 km.
		double far = GameRun.LATITUDE + 0.01;
		// MoveTo is sent again on each check of the wait until Player's latitude matches within
		// 1e-6 degrees.
		run.Until("the elf 1.1 km from home", () -> {
			run.MoveTo(far, GameRun.LONGITUDE);
			return Math.abs(Player.GetInstance().GetGeoPoint().GetLatitude() - far) < 1e-6;
		});
		run.Tap(info.GetButton(0)); // sell
		assertTrue(run.Screen(), run.Screen().contains("You are 1.11 km from your home. You have to be at most 500 m from your home location to sell items."));
		run.Tap(R.id.positiveButton); // move the home here
		run.Until("the home moved", () -> "Your home was moved.".equals(GameRun.Toast()));
		run.Tap(info.GetButton(0)); // sell, now at home
		TopPanelView hud = run.Find(TopPanelView.class);
		// 15 / 2 is 7 in whole gold, so the HUD's 107 is the gold held before plus 7.
		run.Until("the potion's price (15 gold / 2) paid", () -> GameRun.Drawn(hud).contains("[107]"));

		InventoryTest.TapCell(run, inventory, 1);
		run.Tap(R.id.dropButton);
		run.Until("the helmet dropped", () -> "The item was dropped.".equals(GameRun.Toast()));
		DropItemRequest drop = DropItemRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.DROP_ITEM_REQUEST));
		// distanceBetween writes its result into metres[0]; the drop point must lie 40 m from
		// where the player stands, within 2 m.
		float[] metres = new float[1];
		Location.distanceBetween(far, GameRun.LONGITUDE, drop.getLatitude(), drop.getLongitude(), metres);
		assertEquals(40, metres[0], 2);

		// The third cell holds the cloaking spell, whose timer starts at 00:09 after the tap on
		// useButton.
		InventoryTest.TapCell(run, inventory, 2);
		run.Tap(R.id.useButton);
		run.Until("the cloak's timer", () -> run.Screen().contains("[00:09:"));
		assertEquals(3, UseSpellRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.USE_SPELL_REQUEST)).getSpellType());
	}
}
