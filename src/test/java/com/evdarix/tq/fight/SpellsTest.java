/*
 * Starts the player at 10 of 20 HP and 50 % energy, then uses the first, fourth and third backpack
 * cells. These restore HP to 20/20 and energy to 100 %, and make the player invisible behind a
 * ten-minute timer that costs 5 % energy. Attacking the goblin while cloaked asks for
 * confirmation, and confirming makes the player visible and removes the timer.
 */
package com.evdarix.tq.fight;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.*;

/** Healing, energy and cloaking spells used from the inventory; an attack while cloaked stops the cloaking. */
@RunWith(RobolectricTestRunner.class)
public class SpellsTest {

	private GameRun run;

	private String Hud() {
		return GameRun.Drawn(run.Find(TopPanelView.class));
	}

	@Test
	public void healEnergyCloakAndStopCloaking() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret");
		run.server.SetHp("Rinwen", 10, 0);
		run.server.SetEp("Rinwen", 50);
		run.server.Fill("Rinwen", 31);
		long goblin = run.server.PlaceCreature(1, 20, GameRun.LATITUDE + 0.00027, GameRun.LONGITUDE);
		run.Launch();
		Fight fight = new Fight(run);
		run.Until("the goblin on the map", () -> fight.Shown(goblin, false) != null);
		// The HUD draws HP first, so startsWith checks the HP text.
		assertTrue(Hud(), Hud().startsWith("[10/20]") && Hud().contains("[50.0 %]"));
		fight.Use(0);
		run.Until("healed", () -> Hud().startsWith("[20/20]"));
		fight.Use(3);
		run.Until("energy", () -> Hud().contains("[100.0 %]"));
		fight.Use(2);
		// "[00:09:5" matches 9:50 to 9:59, the first ten seconds of a ten-minute timer.
		run.Until("cloaked for ten minutes", () -> Player.GetInstance().IsInvisible() && run.Screen().contains("[00:09:5"));
		// Energy goes from 100 % down to 95 %.
		run.Until("the cloak's energy paid", () -> Hud().contains("[95.0 %]"));

		fight.Attack(fight.Shown(goblin, false));
		assertTrue(run.Screen(), run.Screen().contains("[Attacking cancels your cloaking spell. Attack anyway?]"));
		run.Tap(R.id.positiveButton);
		// No "[00:0" text left means no timer is shown.
		run.Until("visible again", () -> !Player.GetInstance().IsInvisible() && !run.Screen().contains("[00:0"));
	}
}
