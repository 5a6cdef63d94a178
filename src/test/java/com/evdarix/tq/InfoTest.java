/*
 * Sets up a second account on its own connection and reports its position 0.00025° (about 28 m)
 * north of the player's start. The server also places a creature the same distance south. After
 * the returning player launches, each one is tapped at the centre of its drawn rectangle. For the
 * elf, the popup must offer Message, and Info opens a dialog showing its name and gold, which Back
 * closes. For the creature, Info opens a dialog with its name, level and figures, and the dialog's
 * first button opens the attack dialog on it. The try block closes the second connection at the
 * end.
 */
package com.evdarix.tq;

import static com.evdarix.tq.GameRun.LATITUDE;
import static com.evdarix.tq.GameRun.LONGITUDE;
import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_LOCATION_REQUEST;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.UpdateLocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap where the map shows another elf or a creature, then Info: its dialog with what the server tells of it; Attack in the creature's. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Test
	public void tappingAnElfOrACreatureShowsItsInfo() throws Exception {
		GameRun run = GameRun.Prepare().Account("Elwen", "secret");
		try (GameRun.Device elf = run.Connect("Elwen", "secret")) {
			// The location update from the second device is what puts the elf into the player's
			// surroundings.
			elf.Send(UPDATE_LOCATION_REQUEST, UpdateLocationRequest.newBuilder().setSessionId(elf.sessionId).setLatitude(LATITUDE + 0.00025)
					.setLongitude(LONGITUDE).setBearing(1).build());
			long goblin = run.server.PlaceCreature(1, 13, LATITUDE - 0.00025, LONGITUDE);
			run.Returning("Rinwen", "secret").Launch();
			// Both objects must exist on the map before their GetDestRect values are read below.
			run.Until("the elf and the goblin on the map", () -> run.Find(GameView.class) != null
					&& run.Find(GameView.class).GetUserObject(elf.userId) != null && run.Find(GameView.class).GetWorldCreatureObject(goblin) != null);
			GameView map = run.Find(GameView.class);
			run.Run(500);
			String info = map.getResources().getString(R.string.info);

			Rect drawn = map.GetUserObject(elf.userId).GetDestRect();
			run.Tap(map, drawn.exactCenterX(), drawn.exactCenterY());
			// The popup text is the failure message, so a failing run shows what the popup
			// offered.
			assertTrue(run.PopUp(), run.PopUp().contains(map.getResources().getString(R.string.message)));
			run.Choose(info);
			run.Until("the elf's info", () -> run.Find(UserInfoDialogView.class) != null
					&& GameRun.Drawn(run.Find(UserInfoDialogView.class)).matches(".*\\[Elwen\\].*\\[Gold\\]\\[100\\].*"));
			// The back key goes to the top activity. The condition below accepts the dialog either
			// removed or hidden.
			run.Top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			run.Until("the map again", () -> run.Find(UserInfoDialogView.class) == null || !run.Find(UserInfoDialogView.class).isShown());

			// The rectangle is read again for the creature. The map view is reused because the map
			// screen stays the same.
			drawn = map.GetWorldCreatureObject(goblin).GetDestRect();
			run.Tap(map, drawn.exactCenterX(), drawn.exactCenterY());
			run.Choose(info);
			run.Until("the goblin's info", () -> run.Find(CreatureInfoDialogView.class) != null && GameRun.Drawn(run.Find(CreatureInfoDialogView.class)).matches(".*\\[Goblin\\]\\[Level \\]\\[1\\].*\\[13/20\\].*"));
			List<ButtonView> buttons = new ArrayList<>();
			// The helper from HomeTest returns the buttons in tree order, and index 0 is Attack in
			// this dialog.
			HomeTest.Buttons(run.Find(CreatureInfoDialogView.class), buttons);
			run.Tap(buttons.get(0)); // Attack
			run.Until("the attack dialog on the goblin", () -> run.Find(AttackDialogView.class) != null && run.Find(AttackDialogView.class).isShown()
					&& GameRun.Drawn(run.Find(AttackDialogView.class)).contains("[Goblin][13/20]"));
		}
	}
}
