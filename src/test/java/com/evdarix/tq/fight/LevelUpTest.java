/*
 * Sets the player's XP to 60 on the server, places a troll near the start and fights it until the
 * win text shows +50 XP. Once the win dialog is closed, the latest dialog must hold a
 * LevelUpDialogView drawing level 2, 25 HP and 110 EP. The HUD must then show 25/25 and level 2.
 */
package com.evdarix.tq.fight;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.*;
import com.evdarix.tq.dialog.LevelUpDialogView;

/** A kill that reaches the next level's XP: the win, then the level-up dialog with the new stats. */
@RunWith(RobolectricTestRunner.class)
public class LevelUpTest {

	private GameRun run;

	@Test
	public void killATrollAndLevelUp() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret");
		// 60 plus the troll's 50 is 110 XP, which the checks below expect to reach level 2.
		run.server.SetXp("Rinwen", 60);
		long troll = run.server.PlaceCreature(3, 1, GameRun.LATITUDE + 0.00027, GameRun.LONGITUDE);
		run.Launch();
		Fight fight = new Fight(run);
		run.Until("the troll on the map", () -> fight.Shown(troll, false) != null);
		fight.Attack(fight.Shown(troll, false));
		fight.Until("the win", "+50 XP");
		run.Tap(R.id.closeButton);
		// The level-up view is searched in the latest dialog's decor view, and that dialog must be
		// showing.
		run.Until("the level-up dialog", () -> ShadowDialog.getLatestDialog().isShowing()
				&& GameRun.Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LevelUpDialogView.class) != null);
		LevelUpDialogView levelUp = GameRun.Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LevelUpDialogView.class);
		String drawn = GameRun.Drawn(levelUp);
		assertTrue(drawn, drawn.contains("[Level][2]") && drawn.contains("[HP][25]") && drawn.contains("[EP][110]"));
		String hud = GameRun.Drawn(run.Find(TopPanelView.class));
		// 25/25 is full HP at the new maximum.
		assertTrue(hud, hud.contains("[25/25]") && hud.contains("[2]"));
	}
}
