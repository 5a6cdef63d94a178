/*
 * A second account buys two potions with item id 31 and drops one 0.0002° north and one 0.0002°
 * south of the player. A tap on the north one opens its info, and button 1 (Pick) puts an
 * ENERGY_REFILL spell item in the backpack. The server then fills the player's backpack with item
 * 31, and picking the south potion must bring the full-storage toast. Last, the second device
 * registers a viewport around the start to find the world item with id 1. The map is dragged so
 * that item comes under the centre, and picking it must raise the purse by its amount.
 */
package com.evdarix.tq;

import static com.evdarix.tq.GameRun.LATITUDE;
import static com.evdarix.tq.GameRun.LONGITUDE;
import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.*;
import static org.junit.Assert.assertFalse;

import android.graphics.Point;
import android.graphics.Rect;

import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.protocol.BuyItemRequest;
import com.evdarix.tq.protocol.BuyItemResponse;
import com.evdarix.tq.protocol.DropItemRequest;
import com.evdarix.tq.protocol.RegisterViewportRequest;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.WorldItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

/** Picking up: an item shows its info and Pick puts it in the backpack, unless the backpack is full; gold goes to the purse. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

	@Test
	public void pickingUpGoldAndItems() throws Exception {
		GameRun run = GameRun.Prepare().Account("Elwen", "secret");
		try (GameRun.Device elf = run.Connect("Elwen", "secret")) {
			run.Returning("Rinwen", "secret").Launch();
			run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
			GameView map = run.Find(GameView.class);
			MapView mapView = run.Find(MapView.class);
			// Another elf drops two energy potions 22 m north and south of the player.
			GeoPoint north = new GeoPoint(LATITUDE + 0.0002, LONGITUDE), south = new GeoPoint(LATITUDE - 0.0002, LONGITUDE);
			for (GeoPoint at : new GeoPoint[] {north, south}) {
				elf.Send(BUY_ITEM_REQUEST, BuyItemRequest.newBuilder().setSessionId(elf.sessionId).setUserId(elf.userId).setItemId(31)
						.setUserGoldAmount(100).setUserGemsAmount(5).setItemPrice(10).build());
				// The bought item's own id is what the drop request below has to name.
				long potion = BuyItemResponse.parseFrom(elf.Read(BUY_ITEM_RESPONSE)).getUserItem().getUserItemId();
				elf.Send(DROP_ITEM_REQUEST, DropItemRequest.newBuilder().setSessionId(elf.sessionId).setUserId(elf.userId).setUserItemId(potion)
						.setLatitude(at.GetLatitude()).setLongitude(at.GetLongitude()).build());
			}
			run.Run(1000);
			String pick = map.getResources().getString(R.string.pick);

			Tap(run, map, mapView, north);
			run.Choose(map.getResources().getString(R.string.info));
			ItemInfoDialogView info = run.Find(ItemInfoDialogView.class);
			run.Until("the potion's info", () -> GameRun.Drawn(info).contains("[Minor Energy Potion]"));
			// Checked before the pick, so the wait after it proves the pick added the potion.
			assertFalse(Player.GetInstance().GetInventory().HasSpellItem(SpellType.SpellTypeEnum.ENERGY_REFILL));
			// The info dialog can appear before its Pick button becomes clickable.
			run.Until("the Pick button", () -> info.GetButton(1).isClickable());
			run.Tap(info.GetButton(1));
			run.Until("the potion in the backpack", () -> Player.GetInstance().GetInventory().HasSpellItem(SpellType.SpellTypeEnum.ENERGY_REFILL));

			run.server.Fill("Rinwen", 31);
			Tap(run, map, mapView, south);
			run.Choose(pick);
			// Pick lists the items at that spot, so the potion is then chosen by name.
			run.Choose("Minor Energy Potion");
			run.Until("the refusal", () -> map.getResources().getString(R.string.pick_item_full_storage_error).equals(GameRun.Toast()));

			// A heap of gold the server shows near the player.
			elf.Send(REGISTER_VIEWPORT_REQUEST, RegisterViewportRequest.newBuilder().setSessionId(elf.sessionId).setLatTopLeft(LATITUDE - 0.003)
					.setLonTopLeft(LONGITUDE - 0.004).setLatBottomRight(LATITUDE + 0.003).setLonBottomRight(LONGITUDE + 0.004).build());
			// Keeps the last item with id 1. If none matches, gold stays null and the projection
			// call below throws a NullPointerException.
			WorldItem gold = null;
			for (Object item : RegisterViewportResponse.parseFrom(elf.Read(REGISTER_VIEWPORT_RESPONSE)).getItems()) {
				gold = ((WorldItem) item).getItemId() == 1 ? (WorldItem) item : gold;
			}
			Point at = mapView.getProjection().toMapPixels(new GeoPoint(gold.getLatitude(), gold.getLongitude()), null);
			// The drag moves the map by minus the gold's offset at.x - scrollX, at.y - scrollY,
			// and the centre tap that follows relies on that offset being measured from the view's
			// centre. For example, an offset of (40, 25) drags from (160, 300) to (120, 275).
			run.Drag(map, 160, 300, 160 - (at.x - mapView.getScrollX()), 300 - (at.y - mapView.getScrollY()));
			run.Run(500);
			run.Tap(map, map.getWidth() / 2, map.getHeight() / 2);
			run.Choose(pick);
			// The menu entry's label is the amount, a line break, then the click_to_pick text.
			run.Choose(gold.getAmount() + "\n" + map.getResources().getString(R.string.click_to_pick));
			// gold is reassigned in the loop, so it is not effectively final and the lambda cannot
			// read it. Its amount is copied into a local first.
			int amount = gold.getAmount();
			// The condition assumes the player had 100 gold before the pick.
			run.Until("the gold in the purse", () -> Player.GetInstance().GetGold() == 100 + amount);
		}
	}

	/** Taps the map where it shows this point. */
	static void Tap(GameRun run, GameView map, MapView mapView, GeoPoint point) {
		// Converts the point to map pixels, then subtracts the projection's screen rectangle
		// origin to get coordinates inside the view.
		Point at = mapView.getProjection().toMapPixels(point, null);
		Rect view = mapView.getProjection().getScreenRect();
		run.Tap(map, at.x - view.left, at.y - view.top);
	}
}
