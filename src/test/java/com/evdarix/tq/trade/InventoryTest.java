package com.evdarix.tq.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.GameRun;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.R;
import com.evdarix.tq.TopPanelView;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.SetItemSlot;
import com.evdarix.tq.protocol.UpdateStorageRequest;

/** The inventory: the backpack from the server's storage, equipping an item, saving. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

	static View Backpack(Inventory inventory) {
		return ((ViewGroup) ((ViewGroup) inventory.findViewById(R.id.storageScrollView)).getChildAt(0)).getChildAt(0);
	}

	/** Taps a cell of the first row of the backpack (the server fills it from the left). */
	static void TapCell(GameRun run, Inventory inventory, int x) {
		View backpack = Backpack(inventory);
		run.Run(400); // apart from the last tap, or it is a double tap
		run.Tap(backpack, (2 * x + 1) * backpack.getWidth() / 10f, backpack.getHeight() / 8f);
		run.Run(100);
	}

	static Inventory Open(GameRun run, String name) {
		run.Until("the game screen", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[" + name + "]"));
		run.Tap(run.Top().findViewById(6)); // the inventory button
		Inventory inventory = run.Find(Inventory.class);
		run.Until("the storage from the server", () -> inventory.IsInit() && Backpack(inventory).getWidth() > 0);
		run.Run(500); // the panel slides in
		return inventory;
	}

	@Test
	public void helmetGoesOnTheHeadNotTheChestASwordInTheHandAndBothAreSaved() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Tarwen", "secret");
		run.server.Fill("Tarwen", 20); // short swords after the potion, the helmet and the cloaking
		Inventory inventory = Open(run.Launch(), "Tarwen");
		TapCell(run, inventory, 1);
		assertTrue(run.Screen(), run.Screen().contains("[Leather Helmet]"));
		run.Tap(R.id.chestView);
		assertEquals("You can't put a head item in a chest item slot.", GameRun.Toast());

		TapCell(run, inventory, 1);
		run.Tap(R.id.headView);
		TapCell(run, inventory, 3);
		assertTrue(run.Screen(), run.Screen().contains("[Short Sword]"));
		run.Tap(R.id.rightHandView);
		run.Tap(R.id.saveButton);
		run.Until("the storage saved", () -> !inventory.GetSaveButton().isEnabled());
		List<Integer> slots = new ArrayList<>();
		for (Object item : UpdateStorageRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.UPDATE_STORAGE_REQUEST)).getItems()) {
			slots.add(((SetItemSlot) item).getNewSlotId());
		}
		assertEquals(1, Collections.frequency(slots, 7));
		assertEquals(1, Collections.frequency(slots, 12));
		assertEquals(11, inventory.GetVisibleItemIds()[7 - 2]);
		assertEquals(20, inventory.GetVisibleItemIds()[12 - 2]);

		// A sword moves to the free cell the finger is on, though the tap is near that cell's right edge.
		TapCell(run, inventory, 4);
		View backpack = Backpack(inventory);
		run.Run(400);
		run.Tap(backpack, 4 * backpack.getWidth() / 5f - 3, backpack.getHeight() / 8f);
		run.Tap(R.id.saveButton);
		run.Until("the storage saved", () -> !inventory.GetSaveButton().isEnabled());
		boolean moved = false;
		for (Object item : UpdateStorageRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.UPDATE_STORAGE_REQUEST)).getItems()) {
			SetItemSlot slot = (SetItemSlot) item;
			moved |= slot.getNewSlotId() == ItemSlot.ItemSlotEnum.STORAGE && slot.getNewSlotX() == 3 && slot.getNewSlotY() == 0;
		}
		assertTrue(moved);
	}
}
