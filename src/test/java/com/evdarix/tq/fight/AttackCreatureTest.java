/*
 * Plays a fight end to end through the UI against the test server. Two creatures are placed before
 * Launch, so they are on the map when the game starts. The wolf is fought in the full attack
 * dialog with chosen attack and defence targets until it dies, and its gold is picked up from the
 * corpse. The troll is then attacked from the minimized dialog after the server moves it away. The
 * checks cover both the requests the server received and the text the dialogs and HUD draw.
 */
package com.evdarix.tq.fight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.*;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.protocol.AttackCreatureRequest;
import com.evdarix.tq.protocol.AttackTarget.AttackTargetEnum;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;

/** A wolf fought in the full attack dialog to its death and its gold picked up; a troll, from the mini dialog, out of the server's range. */
@RunWith(RobolectricTestRunner.class)
public class AttackCreatureTest {

	private GameRun run;

	@Test
	public void killAWolfThenATrollIsOutOfRange() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret");
		// 0.00027 degrees of latitude is about 30 m north of the start (0.00027 × 111320 m ≈ 30
		// m); the troll is placed 0.0005 degrees of longitude east.
		long wolf = run.server.PlaceCreature(2, 3, GameRun.LATITUDE + 0.00027, GameRun.LONGITUDE);
		long troll = run.server.PlaceCreature(3, 80, GameRun.LATITUDE, GameRun.LONGITUDE + 0.0005);
		run.Launch();
		Fight fight = new Fight(run);
		run.Until("the wolf and the troll on the map", () -> fight.Shown(wolf, false) != null && fight.Shown(troll, false) != null);
		fight.Attack(fight.Shown(wolf, false));
		AttackDialogView dialog = run.Find(AttackDialogView.class);
		run.Until("the full attack dialog on the wolf", () -> dialog.isShown() && GameRun.Drawn(dialog).contains("[Wolf][3/35]"));
		// The legs point is taken with false and the body point with true; the request checked
		// below must then carry LEGS as the attack target and BODY as the defence target.
		Point legs = dialog.GetTargetMiddlePoint(false, AttackTargetEnum.LEGS), body = dialog.GetTargetMiddlePoint(true, AttackTargetEnum.BODY);
		// A zero-size Rect at the point makes Fight.Tap's centre the point itself.
		fight.Tap(new Rect(legs.x, legs.y, legs.x, legs.y));
		fight.Tap(new Rect(body.x, body.y, body.x, body.y));
		fight.Tap(dialog.GetAttackButtonDstRect());
		// The player starts at 20 HP, so any HP below 20 means the wolf has answered.
		run.Until("the wolf's answer", () -> Player.GetInstance().GetHp() < 20);
		AttackCreatureRequest sent = AttackCreatureRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.ATTACK_CREATURE_REQUEST));
		assertEquals(AttackTargetEnum.LEGS, sent.getAttackTarget().getTarget());
		assertEquals(AttackTargetEnum.BODY, sent.getDefenseTarget().getTarget());
		String drawn = GameRun.Drawn(dialog);
		// After one blow the wolf must read 1 or 2 of 35 (the regex [12]), and the player's drawn
		// HP must equal Player's current HP.
		assertTrue(drawn, drawn.contains("[Rinwen][" + Player.GetInstance().GetHp() + "/20]") && drawn.matches(".*\\[Wolf\\]\\[[12]/35\\].*"));

		// Fight.Until attacks again after each cooldown, for at most 20 rounds, until the win text
		// appears; the XP check below matches the +20 in that text.
		fight.Until("the win", "+20 XP\n+8 EP");
		assertTrue(run.Screen(), !dialog.isShown() && run.Screen().contains("[Wolf]"));
		assertEquals(20, Player.GetInstance().GetXP());
		run.Tap(R.id.closeButton);
		// Leaves time for the win dialog to close before the corpse on the map is tapped.
		run.Run(1500);
		GameView map = run.Find(GameView.class);
		// The wolf's map object is still there after its death, and the centre of its rectangle
		// opens the corpse's menu.
		Rect corpse = map.GetWorldCreatureObject(wolf).GetDestRect();
		run.Tap(map, corpse.centerX(), corpse.centerY());
		run.Choose(map.getResources().getString(R.string.pick));
		run.Choose("20\nTap to pick up");
		// 120 is the 20 gold picked up on top of what the player held before.
		run.Until("the wolf's gold picked", () -> Player.GetInstance().GetGold() == 120);

		fight.Attack(fight.Shown(troll, false));
		run.Until("the full attack dialog on the troll", () -> dialog.isShown() && GameRun.Drawn(dialog).contains("[Troll][80/80]"));
		// Minimizing hides the full dialog and shows MiniAttackDialogView, which draws the enemy
		// as "[Enemy: Troll]".
		fight.Tap(dialog.GetMinimizeButtonDstRect());
		assertTrue(run.Screen(), run.Find(MiniAttackDialogView.class).isShown() && !dialog.isShown() && run.Screen().contains("[Enemy: Troll]"));
		// The troll walks off unseen: the server refuses the attack.
		run.server.MoveCreature(troll, GameRun.LATITUDE + 0.01, GameRun.LONGITUDE);
		// With the full dialog hidden, Fight.Until taps the mini dialog's attack button until the
		// out-of-range title shows.
		fight.Until("the refusal", map.getResources().getString(R.string.attack_out_of_range_title));
		// Shows the refusal answered an attack request the client did send for the troll.
		assertEquals(troll, AttackCreatureRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.ATTACK_CREATURE_REQUEST)).getWorldCreatureId());
	}
}
