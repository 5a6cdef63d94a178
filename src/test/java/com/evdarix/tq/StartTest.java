/*
 * Launches a returning player against the test server and reads what the top panel draws: the name
 * first, then level, gold, HP and EP checked together.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: GameActivity against the stand-in server, for a returning player. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private GameRun run;

	@Test
	public void returningPlayerLogsInToTheGameScreen() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret").Launch();
		run.Until("the player's name, level, gold, HP and EP on the top panel", () -> run.Find(TopPanelView.class) != null
				&& GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Rinwen]"));
		String hud = GameRun.Drawn(run.Find(TopPanelView.class));
		assertTrue(hud, hud.contains("[" + Player.GetInstance().GetLevelStr() + "]"));
		assertTrue(hud, hud.contains("[100]"));
		// Both figures come from the account the test server holds: 20 of 20 HP and EP drawn as a
		// percentage.
		assertTrue(hud, hud.contains("[20/20]") && hud.contains("[100.0 %]"));
	}
}
