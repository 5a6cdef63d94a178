/*
 * Logs a returning player in and opens the home description through the map's popup menus, tapping
 * on the player's own position. It then moves the player 0.001° of latitude (about 111 m) north
 * and opens the profile from the top panel. There it presses Change home and confirms. Checks
 * cover the UPDATE_HOME_LOCATION_REQUEST the server recorded, the player's home point on the
 * client and the success toast. Buttons gathers the profile's ButtonViews in tree order so they
 * can be picked by index.
 */
package com.evdarix.tq;

import static com.evdarix.tq.GameRun.LATITUDE;
import static com.evdarix.tq.GameRun.LONGITUDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.tq.dialog.PlayerInfoDialogView;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.UpdateHomeLocationRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home icon tells what home is for; Change home in the profile moves home to where the player stands. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void theHomeIconAndChangingHome() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret").Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		GameView map = run.Find(GameView.class);
		run.Run(500);
		// The player starts at home: a tap on the player touches the home icon too.
		Rect player = Player.GetInstance().GetDestRect();
		run.Tap(map, player.exactCenterX(), player.exactCenterY());
		// Info opens a second menu, and Home in it picks the home icon among the things under the
		// tap.
		run.Choose(map.getResources().getString(R.string.info));
		run.Choose(map.getResources().getString(R.string.home));
		String about = map.getResources().getString(R.string.home_loaction_description);
		// The resource text is trimmed, so spaces at either end of it don't stop the match.
		run.Until("what home is for", () -> run.Screen().contains(about.trim()));
		run.Tap(R.id.negativeButton);

		run.MoveTo(LATITUDE + 0.001, LONGITUDE);
		// The 1e-6° tolerance absorbs the floating-point error of LATITUDE + 0.001.
		run.Until("the player 111 m north", () -> Math.abs(Player.GetInstance().GetGeoPoint().GetLatitude() - LATITUDE - 0.001) < 1e-6);
		TopPanelView top = run.Find(TopPanelView.class);
		run.Tap(top, top.getWidth() / 2, top.getHeight() / 2);
		run.Until("the profile", () -> run.Find(PlayerInfoDialogView.class) != null);
		List<ButtonView> buttons = new ArrayList<>();
		Buttons(run.Find(PlayerInfoDialogView.class), buttons);
		// The indices depend on the order Buttons visits the dialog's views, so a change to the
		// profile's layout can shift which button index 2 is.
		run.Tap(buttons.get(2)); // Change home
		run.Tap(R.id.positiveButton);
		// Two conditions must both hold: the server got the request, and the client's own home
		// point already shows the new latitude.
		run.Until("home moved", () -> run.server.Last(ProtocolMessagesIdsEnum.UPDATE_HOME_LOCATION_REQUEST) != null
				&& Math.abs(Player.GetInstance().GetHomeGeoPoint().GetLatitude() - LATITUDE - 0.001) < 1e-6);
		// The last recorded request bytes are parsed again to check what was actually sent, not
		// just what the client shows.
		assertEquals(LATITUDE + 0.001, UpdateHomeLocationRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.UPDATE_HOME_LOCATION_REQUEST)).getHome_latitude(), 1e-6);
		assertTrue(GameRun.Toast(), map.getResources().getString(R.string.change_home_loaction_success).equals(GameRun.Toast()));
		run.Tap(buttons.get(1)); // Close
		run.Until("the profile closed", () -> run.Find(PlayerInfoDialogView.class) == null || !run.Find(PlayerInfoDialogView.class).isShown());
	}

	/**
	 * Walks the tree depth-first, adding a view before its children. A view that is not a
	 * ViewGroup fails the loop condition at once. A ButtonView nested inside another ButtonView is
	 * added as well.
	 */
	static void Buttons(View view, List<ButtonView> buttons) {
		if (view instanceof ButtonView) {
			buttons.add((ButtonView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Buttons(((ViewGroup) view).getChildAt(i), buttons);
		}
	}
}
