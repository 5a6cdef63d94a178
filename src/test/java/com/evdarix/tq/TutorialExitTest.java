/*
 * Starts the tutorial from the help menu of a logged-in game, then exits it. The server player's
 * HP is lowered before launch, so the top panel's "[15/20]" marks the server's player and
 * "[20/20]" the tutorial's. The test checks the logout sent on entry, and after Exit and the
 * confirmation, a fresh login with the tutorial stopped and its window gone.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.tutorial.TutorialManager;

/** Menu, Help, Tutorial in a logged-in game, left early with Exit: the client logs in again. */
@RunWith(RobolectricTestRunner.class)
public class TutorialExitTest {

	@Test
	public void exitLeavesTheTutorialAndLogsInAgain() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret");
		// 15 of 20 HP tells the server's player apart from the tutorial's full 20.
		run.server.SetHp("Rinwen", 15, 0);
		run.Launch().Until("the game screen", () -> GameRun.Drawn(run.Find(TopPanelView.class)).contains("[15/20]"));
		run.Menu();
		run.Tap(R.id.helpButton);
		// Waits for five buttons, so index 3 exists when tapped.
		run.Until("the help menu", () -> Buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView()).size() == 5);
		run.Tap(Buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(3)); // story, guide, FAQ, tutorial, close
		// The tutorial plays a player of its own (20 of 20 HP) with the server logged out.
		run.Until("the tutorial", () -> TutorialTest.Message() != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[20/20]"));
		// Entering the tutorial sent the server a logout request.
		assertNotNull(run.server.Last(ProtocolMessagesIdsEnum.LOGOUT_REQUEST));
		run.Tap(TutorialTest.Tutorial().findViewById(R.id.exitButton));
		// Confirms leaving the tutorial.
		run.Tap(R.id.positiveButton);
		run.Until("the game screen after the login", () -> ConnectionManager.GetInstance().IsLoggedIn()
				&& GameRun.Drawn(run.Find(TopPanelView.class)).contains("[15/20]"));
		assertFalse(TutorialManager.GetInstance().IsRunning());
		assertNull(TutorialTest.Message());
	}

	/**
	 * Collects the ButtonViews below view in the order HomeTest's walker visits them.
	 */
	private static List<ButtonView> Buttons(View view) {
		List<ButtonView> buttons = new ArrayList<>();
		HomeTest.Buttons(view, buttons);
		return buttons;
	}
}
