/*
 * Signs a player in, opens the store and walks its spells, weapons and armour tabs, buying with
 * gold until the money runs short. Items walks the dialog's view tree depth first and collects
 * each shown StoreItemView that holds an item. Pick taps those whose item has the given name, so
 * it only finds items on the page in view. The HUD gold goes from 100 to 25 after Minor Cloaking
 * is bought and used, then the Copper Amulet is refused, and the potion bought on the way shows in
 * the inventory.
 */
package com.evdarix.tq.trade;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.GameRun;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.R;
import com.evdarix.tq.TopPanelView;
import com.evdarix.tq.dialog.StoreItemView;

/** The store: its tabs and pages, buying with gold, buying and using a spell, too little gold. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/** The items on the store's page in view. */
	static List<StoreItemView> Items(View view, List<StoreItemView> items) {
		// Hidden views and slots without an item are skipped, so other tabs and pages drop out.
		if (view instanceof StoreItemView && view.isShown() && ((StoreItemView) view).GetItem() != null) {
			items.add((StoreItemView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Items(((ViewGroup) view).getChildAt(i), items);
		}
		return items;
	}

	static void Pick(GameRun run, Dialog store, String name) {
		// Every match is tapped, not just the first.
		for (StoreItemView item : Items(store.getWindow().getDecorView(), new ArrayList<>())) {
			if (item.GetItem().getName().equals(name)) {
				run.Tap(item);
			}
		}
	}

	@Test
	public void tabsPagesBuyingAndTooLittleGold() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Celwen", "secret").Launch();
		run.Until("the game screen", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Celwen]"));
		TopPanelView hud = run.Find(TopPanelView.class);
		run.Tap(run.Top().findViewById(5)); // the store button
		Dialog store = ShadowDialog.getLatestDialog();
		// Polled until the page holds five items and each of them has an icon drawable.
		run.Until("the spells with their icons (the server has none: placeholders)", () -> Items(store.getWindow().getDecorView(), new ArrayList<>()).size() == 5
				&& Items(store.getWindow().getDecorView(), new ArrayList<>()).stream().allMatch(item -> ((ImageView) item.findViewById(R.id.itemImage)).getDrawable() != null));
		// [100] is the gold the HUD later shows as 25; [1\1] reads page 1 of 1, like the armour
		// tab's 1\2 and 2\2.
		assertTrue(run.Screen(), run.Screen().contains("[100] [5] [15] [10] [75] [20] [50] [1\\1]"));

		Pick(run, store, "Minor Cloaking");
		run.Tap(R.id.buyAndUseButton);
		// The dialog closes by itself and the screen shows a countdown beginning 00:09:.
		run.Until("cloaked, the store closed", () -> !store.isShowing() && run.Screen().contains("[00:09:"));
		// 75 less than the 100 before.
		assertTrue(GameRun.Drawn(hud), GameRun.Drawn(hud).contains("[25]"));

		run.Tap(run.Top().findViewById(5));
		Dialog again = ShadowDialog.getLatestDialog();
		run.Until("the spells", () -> run.Screen().contains("[25] [5] [15] [10]"));
		Pick(run, again, "Minor Energy Potion");
		run.Tap(R.id.buyButton);
		// The gold reading falls from 25 to 15.
		run.Until("bought", () -> "Item bought.".equals(GameRun.Toast()) && run.Screen().contains("[15] [5]"));
		run.Tap(R.id.weaponsButton);
		run.Until("the weapons", () -> run.Screen().contains("[40] [5] [1\\1]"));
		run.Tap(R.id.armorButton);
		run.Until("armour, page 1 of 2", () -> run.Screen().contains("[50] [30] [35] [25] [40] [45] [1\\2]"));
		run.Tap(R.id.nextButton);
		run.Until("page 2", () -> run.Screen().contains("[60] [2\\2]"));
		Pick(run, again, "Copper Amulet");
		run.Tap(R.id.buyButton);
		// With 15 gold left the purchase is refused in a dialog, which negativeButton dismisses
		// next.
		assertTrue(run.Screen(), run.Screen().contains("You don't have enough gold to buy this item."));
		run.Tap(R.id.negativeButton);

		run.Tap(again.findViewById(R.id.inventoryButton));
		Inventory inventory = run.Find(Inventory.class);
		// Waits until the backpack has been laid out, since tapping a cell needs its size.
		run.Until("the inventory", () -> inventory.isShown() && InventoryTest.Backpack(inventory).getWidth() > 0);
		InventoryTest.TapCell(run, inventory, 3);
		assertTrue(run.Screen(), run.Screen().contains("[Minor Energy Potion]"));
	}
}
