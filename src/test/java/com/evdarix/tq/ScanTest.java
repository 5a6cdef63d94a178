/*
 * Plays a returning player's scan against the test server. A hot spot and a creature are placed
 * before launch, the scan mode is picked through DigTest's helper, and taps at the map's centre
 * are checked for the scanning label, the EP charge, what appears afterwards, and the refusal once
 * the map has been dragged far away.
 */
package com.evdarix.tq;

import static com.evdarix.tq.GameRun.LATITUDE;
import static com.evdarix.tq.GameRun.LONGITUDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scanning: a tap in scan mode shows the hot spots and creatures around the spot for 1 EP; a spot out of range is refused. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Test
	public void scanningShowsHotSpotsAndCreaturesAround() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret");
		// Placed before Launch, so the server already holds it when the client logs in.
		long hotSpot = run.server.Bury(1, 20, LATITUDE + 0.0005, LONGITUDE, LATITUDE + 0.0004, LONGITUDE);
		long creature = run.server.PlaceCreature(1, 20, LATITUDE, LONGITUDE + 0.003); // 200 m east, off the view
		run.Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		GameView map = run.Find(GameView.class);
		DigTest.Mode(run, run.Find(BottomPanelView.class), GameFrameView.State.SCAN);
		run.Run(500);
		// The creature starts unseen, so it can only turn up through the scan.
		assertNull(map.GetWorldCreatureObject(creature));

		run.Tap(map, map.getWidth() / 2, map.getHeight() / 2);
		assertTrue(GameRun.Drawn(map), GameRun.Drawn(map).contains("[" + map.getResources().getString(R.string.scanning) + "]"));
		assertEquals(99, Player.GetInstance().GetEp());
		run.Until("the hot spot and the creature found", () -> map.IsHotSpotExists(hotSpot) && map.GetWorldCreatureObject(creature) != null);

		run.Drag(map, 160, 300, 160 - 3000, 300); // 1.1 km east
		run.Tap(map, map.getWidth() / 2, map.getHeight() / 2);
		run.Until("the refusal", () -> run.Screen().contains(map.getResources().getString(R.string.scan_out_of_range_title)));
		// EP is still 99: the refused scan costs nothing.
		assertEquals(99, Player.GetInstance().GetEp());
	}
}
