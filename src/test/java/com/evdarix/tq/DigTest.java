package com.evdarix.tq;

import static com.evdarix.tq.GameRun.LATITUDE;
import static com.evdarix.tq.GameRun.LONGITUDE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

/**
 * Digging in a scanned area: a hint of how near the buried item is, or the item (dug where the map shows the item's
 * place, so the map's pixels lead back to that place); without EP it is refused, and the game learns its EP anew.
 */
@RunWith(RobolectricTestRunner.class)
public class DigTest {

	@Test
	public void diggingHintsThenFindsTheItem() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret");
		GeoPoint gold = new GeoPoint(LATITUDE + 0.0003, LONGITUDE); // 33 m north
		long hotSpot = run.server.Bury(1, 20, gold.GetLatitude(), gold.GetLongitude(), LATITUDE + 0.0002, LONGITUDE);
		run.Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		GameView map = run.Find(GameView.class);
		BottomPanelView panel = run.Find(BottomPanelView.class);
		float x = map.getWidth() / 2, y = map.getHeight() / 2;
		Mode(run, panel, GameFrameView.State.SCAN);
		run.Tap(map, x, y);
		run.Until("the hot spot", () -> map.IsHotSpotExists(hotSpot));

		Mode(run, panel, GameFrameView.State.DIG);
		run.Tap(map, x, y);
		run.Until("the hint", () -> GameRun.Drawn(map).contains("[" + Consts.VERY_CLOSE + "]")); // 33 m
		MapView mapView = run.Find(MapView.class);
		Point at = mapView.getProjection().toMapPixels(gold, null);
		Rect view = mapView.getProjection().getScreenRect();
		run.Tap(map, at.x - view.left, at.y - view.top);
		run.Until("the item found", () -> !map.IsHotSpotExists(hotSpot));
		Mode(run, panel, GameFrameView.State.CURSOR);
		run.Run(1000);
		run.Tap(map, at.x - view.left, at.y - view.top);
		assertTrue(run.PopUp(), run.PopUp().contains(map.getResources().getString(R.string.pick)));

		// EP spent on another device: the server refuses, the game learns the EP, then refuses on its own.
		run.server.SetEp("Rinwen", 0);
		Mode(run, panel, GameFrameView.State.DIG);
		run.Tap(map, x, y);
		String outOfEp = map.getResources().getString(R.string.out_of_ep_title);
		run.Until("the refusal", () -> run.Screen().contains(outOfEp) && Player.GetInstance().GetEp() == 0);
		byte[] sent = run.server.Last(ProtocolMessagesIdsEnum.DIG_REQUEST);
		run.Tap(map, x, y + 20);
		run.Run(500);
		assertArrayEquals(sent, run.server.Last(ProtocolMessagesIdsEnum.DIG_REQUEST));
	}

	static void Mode(GameRun run, BottomPanelView panel, GameFrameView.State state) {
		Rect button = panel.GetButtonGlobalVisibleRect(state);
		run.Tap(panel.getRootView(), button.exactCenterX(), button.exactCenterY());
	}
}
