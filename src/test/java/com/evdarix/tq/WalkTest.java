/*
 * Runs the client's player beside a second account connected as a separate device. The other elf
 * is placed 2 km east before launch; the test walks the player by location fixes, taps an arena's
 * flag, reads the other device's location updates until the player's new place arrives, then
 * scrolls to the other elf and zooms out, checking that the creatures the server reports around it
 * are drawn.
 */
package com.evdarix.tq;

import static com.evdarix.tq.GameRun.LATITUDE;
import static com.evdarix.tq.GameRun.LONGITUDE;
import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.graphics.Rect;

import com.evdarix.tq.protocol.RegisterViewportRequest;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.UpdateLocationRequest;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.WorldCreature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

/** Walking: a location fix moves the player and tells the server; scrolling and zooming the map show what the server has there. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {

	@Test
	public void theMapShowsTheWorldWhereThePlayerWalksAndLooks() throws Exception {
		// Elwen is the other device's account; the client logs in later as Rinwen.
		GameRun run = GameRun.Prepare().Account("Elwen", "secret");
		// try-with-resources closes the other device's connection when the test ends.
		try (GameRun.Device elf = run.Connect("Elwen", "secret")) {
			double elfLongitude = LONGITUDE + 0.03; // 2 km east, out of the first view
			elf.Send(UPDATE_LOCATION_REQUEST, UpdateLocationRequest.newBuilder().setSessionId(elf.sessionId).setLatitude(LATITUDE)
					.setLongitude(elfLongitude).setBearing(1).build());
			run.Returning("Rinwen", "secret").Launch();
			run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
			GameView map = run.Find(GameView.class);
			MapView mapView = run.Find(MapView.class);

			// A walk to the Stonehenge ring: the map shows its flag, and a tap on it tells which arena it is.
			GeoPoint ring = new GeoPoint(51.179, -1.8265);
			run.MoveTo(ring.GetLatitude() - 0.0003, ring.GetLongitude());
			// MoveTo stands 0.0003 degrees south of the ring, about 33 m, inside the 40 m allowed.
			run.Until("the map by the ring", () -> mapView.getMapCenter().distanceTo(ring) < 40);
			run.Run(1000);
			Point flag = mapView.getProjection().toMapPixels(ring, null); // its foot stands on the ring's centre
			Rect view = mapView.getProjection().getScreenRect();
			// Subtracting the screen rectangle's corner turns map pixels into view coordinates; 10
			// px up hits the flag above its foot.
			run.Tap(map, flag.x - view.left, flag.y - view.top - 10);
			run.Choose(map.getResources().getString(R.string.info));
			run.Until("the ring's name", () -> run.Screen().contains("[Stonehenge]"));
			run.Tap(R.id.closeButton);

			run.MoveTo(LATITUDE + 0.0003, LONGITUDE);
			GeoPoint walked = new GeoPoint(LATITUDE + 0.0003, LONGITUDE);
			// Zero distance: the player and the map centre both sit on the fix.
			run.Until("the player and the map at the new place", () -> Player.GetInstance().GetGeoPoint().distanceTo(walked) == 0
					&& mapView.getMapCenter().distanceTo(walked) == 0);
			User seen; // the server tells the other elf's device where the player went (reading fails after 20 s)
			do {
				seen = UpdateUserLocation.parseFrom(elf.Read(UPDATE_USER_LOCATION)).getUser();
			} while (seen.getUserId() != run.userId || Math.abs(seen.getLatitude() - LATITUDE - 0.0003) > 1e-6);
			// The other elf, 2 km east, is not shown before the map is scrolled.
			assertNull(map.GetUserObject(elf.userId));

			Point there = mapView.getProjection().toMapPixels(new GeoPoint(LATITUDE, elfLongitude), null);
			// Dragging left by the elf's horizontal pixel offset from the scroll position brings
			// its longitude into view.
			run.Drag(map, 160, 300, 160 - (there.x - mapView.getScrollX()), 300);
			run.Until("the other elf where the map was scrolled", () -> map.GetUserObject(elf.userId) != null);

			// The wait below expects the map zoomed out, and zoom level 16 is checked at the end.
			run.Pinch(map, 160, 40);
			// The other device registers a viewport of ±0.004 degrees latitude and ±0.006 degrees
			// longitude around itself, to learn which creatures the server holds there.
			elf.Send(REGISTER_VIEWPORT_REQUEST, RegisterViewportRequest.newBuilder().setSessionId(elf.sessionId).setLatTopLeft(LATITUDE - 0.004)
					.setLonTopLeft(elfLongitude - 0.006).setLatBottomRight(LATITUDE + 0.004).setLonBottomRight(elfLongitude + 0.006).build());
			RegisterViewportResponse near = RegisterViewportResponse.parseFrom(elf.Read(REGISTER_VIEWPORT_RESPONSE));
			// A non-empty list keeps the allMatch below from passing on nothing.
			assertFalse(near.getCreatures().isEmpty());
			run.Until("the creatures by the other elf when zoomed out", () -> near.getCreatures().stream()
					.allMatch(c -> map.GetWorldCreatureObject(((WorldCreature) c).getWorldCreatureId()) != null));
			assertEquals(16, mapView.getZoomLevel());
		}
	}
}
