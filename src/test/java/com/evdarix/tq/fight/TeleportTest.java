/*
 * Taps the map at points a given number of metres north of the start, using osmdroid's projection.
 * Mini-teleport is chosen from the bottom panel: a tap 600 m away is refused, and one at 300 m
 * costs 2 % energy and moves the player there. The spell in the fourth backpack cell opens a 10 km
 * panel, where a 12 km tap is refused by a toast and a 5 km tap costs 5 % more energy and moves
 * the player.
 */
package com.evdarix.tq.fight;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.*;

/** Mini-teleport and the teleportation spell: each moves the player for its EP, and each refuses a spot too far. */
@RunWith(RobolectricTestRunner.class)
public class TeleportTest {

	private GameRun run;
	private Fight fight;

	private String Hud() {
		return GameRun.Drawn(run.Find(TopPanelView.class));
	}

	/** Taps the map at the point this many metres north of the start. */
	private void TapAt(double north) {
		MapView map = run.Find(MapView.class);
		MapView.Projection p = map.getProjection();
		// Metres become degrees of latitude at 111320 m per degree, so 300 m is about 0.002695
		// degrees; toMapPixels returns map pixels for that point.
		Point at = p.toMapPixels(new GeoPoint(GameRun.LATITUDE + north / 111320, GameRun.LONGITUDE), null);
		Rect screen = p.getScreenRect();
		// Subtracting the screen rectangle's corner turns map pixels into coordinates inside the
		// view.
		run.Tap(run.Find(GameView.class), at.x - screen.left, at.y - screen.top);
		run.Run(300);
	}

	@Test
	public void miniTeleportThenTeleportEachRefusedTooFar() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret");
		run.server.Fill("Rinwen", 34);
		run.Launch();
		fight = new Fight(run);
		run.Until("the game", () -> run.Find(GameFrameView.class) != null && run.Find(GameFrameView.class).IsGotUserInfo() && Hud().contains("[100.0 %]"));
		GameView map = run.Find(GameView.class);
		// The pinches are played before the taps, so the projection TapAt reads reflects the zoom
		// they leave.
		run.Pinch(map, 160, 40);
		run.Pinch(map, 160, 80);
		run.Run(1000);
		fight.Tap(run.Find(BottomPanelView.class).GetButtonGlobalVisibleRect(GameFrameView.State.MINI_TELEPORT));
		TapAt(600);
		run.Until("the refusal", () -> run.Screen().contains(map.getResources().getString(R.string.mini_teleport_out_of_range_title)));
		run.Tap(R.id.negativeButton);
		TapAt(300);
		run.Until("the mini teleport's EP", () -> Hud().contains("[98.0 %]"));
		// The player must end up 300 m from the start, within 5 m.
		run.Until("the player 300 m north", () -> Math.abs(Player.GetInstance().GetGeoPoint().distanceTo(GameRun.LATITUDE, GameRun.LONGITUDE) - 300) < 5);

		run.Pinch(map, 160, 40);
		run.Pinch(map, 160, 40);
		run.Pinch(map, 160, 80);
		run.Run(1000);
		fight.Use(3);
		// The panel shows its range as 10.00 KM, so a 12 km tap is past it and a 5 km tap is
		// inside it.
		run.Until("the teleport panel", () -> run.Screen().contains("[ / 10.00 KM]"));
		run.Run(1000);
		TapAt(12000);
		run.Until("the refusal", () -> map.getResources().getString(R.string.teleport_out_of_range).equals(GameRun.Toast()));
		TapAt(5000);
		// 98 % minus the teleport's 5 % gives 93 %.
		run.Until("the teleport's EP", () -> Hud().contains("[93.0 %]"));
		// A 5 km jump is accepted within 100 m.
		run.Until("the player 5 km north", () -> Math.abs(Player.GetInstance().GetGeoPoint().distanceTo(GameRun.LATITUDE, GameRun.LONGITUDE) - 5000) < 100);
	}
}
