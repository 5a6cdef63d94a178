package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Rect;

import java.util.List;

import com.evdarix.tq.consts.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Zoomed out to 13 or less, the map shows counts of what is around instead of the things; a tap on a count zooms back in. */
@RunWith(RobolectricTestRunner.class)
public class RegionStatsTest {

	@Test
	public void zoomedOutTheMapCountsWhatIsAround() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret").Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		GameView map = run.Find(GameView.class);
		MapView mapView = run.Find(MapView.class);
		run.Until("the map centred on the player", () -> !GameActivity.m_centeringMap);
		run.Pinch(map, 160, 40);
		run.Pinch(map, 160, 40);
		run.Pinch(map, 160, 96);
		assertEquals(13, mapView.getZoomLevel());
		// The server put 3 creatures, 2 heaps of gold and an elf near the player.
		String counts = "[" + Consts.CREATURES + "][3][" + Consts.ITEMS + "][2][" + Consts.USERS + "][1]";
		run.Until("the counts around the player", () -> GameRun.Drawn(map).contains(counts));

		run.Run(500); // the map takes no tap for 200 ms after a pinch
		List<GameObject> boxes = ReflectionHelpers.getField(map, "m_regionStatsObjectsList");
		Rect box = boxes.get(0).GetDestRect(); // where the counts show
		run.Tap(map, box.exactCenterX(), box.exactCenterY());
		run.Until("the map zoomed in", () -> mapView.getZoomLevel() == 14);
		run.Run(500);
		assertFalse(GameRun.Drawn(map), GameRun.Drawn(map).contains(Consts.CREATURES));
	}
}
