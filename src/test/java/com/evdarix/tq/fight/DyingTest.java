/*
 * Starts the player dead and waits out the dead dialog's timer for the free resurrection. It then
 * sets HP to 1, so the wolf's answer to one attack kills the player again. After this second death
 * the free resurrection asks for a wait. The spell in the backpack's fourth cell is first refused
 * with a cooldown toast, and it is used after 30 seconds of run time.
 */
package com.evdarix.tq.fight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.*;
import com.evdarix.tq.dialog.AttackDialogView;

/** Dead: the free resurrection after its wait; killed by a wolf: the dead dialog, and a resurrection spell once its cooldown is over. */
@RunWith(RobolectricTestRunner.class)
public class DyingTest {

	private GameRun run;

	@Test
	public void resurrectForFreeThenDieAndResurrectBySpell() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret");
		// The player begins the session at 0 HP, which opens the dead dialog with its timer.
		run.server.SetHp("Rinwen", 0, 45);
		run.server.Fill("Rinwen", 33);
		long wolf = run.server.PlaceCreature(2, 35, GameRun.LATITUDE + 0.00027, GameRun.LONGITUDE);
		run.Launch();
		run.Until("the dead dialog's wait", () -> run.Screen().contains("[Wait until the timer ends to resurrect for free."));
		// The timer must read 00:00:00 both at the start and at the end of the screen text before
		// the wait counts as over.
		run.Until("the end of the wait", () -> run.Screen().startsWith("GameActivity: [00:00:00]") && run.Screen().endsWith("[00:00:00]"));
		run.Run(1500);
		run.Tap(R.id.resurrectButton);
		// Alive again means 20 HP and no timer text left on screen.
		run.Until("life", () -> Player.GetInstance().GetHp() == 20 && !run.Screen().contains("[00:00"));

		// At 1 HP a single blow from the wolf is enough to kill.
		run.server.SetHp("Rinwen", 1, 0);
		Fight fight = new Fight(run);
		run.Until("the wolf on the map", () -> fight.Shown(wolf, false) != null);
		AttackDialogView dialog = run.Find(AttackDialogView.class);
		fight.Attack(fight.Shown(wolf, false));
		run.Until("the full attack dialog on the wolf", () -> dialog.isShown() && GameRun.Drawn(dialog).contains("[Wolf]"));
		fight.Tap(dialog.GetAttackButtonDstRect());
		run.Until("death by the wolf", () -> run.Screen().contains("| dialog: [Wait until the timer ends to resurrect for free."));
		assertEquals(0, Player.GetInstance().GetHp());
		run.Tap(R.id.resurrectButton);
		// This time the free resurrection is refused with a wait message, which positiveButton
		// closes.
		run.Until("the wait", () -> run.Screen().contains("[You need to wait 5"));
		run.Tap(R.id.positiveButton);
		fight.Use(3);
		// The regex [23]\d accepts a wait of 20 to 39 seconds; the 30 seconds run next have to
		// cover it before useButton is tapped again.
		assertTrue(GameRun.Toast(), GameRun.Toast().matches("You need to wait [23]\\d seconds to use this spell."));
		run.Run(30000);
		run.Tap(R.id.useButton);
		run.Until("life again", () -> Player.GetInstance().GetHp() == 20 && !run.Screen().contains("[00:00"));
	}
}
