/*
 * Drives a second account, Elrond, as a bare protocol client next to the launched app. Elrond
 * reports a location about 30 m north of the start and then sends an attack on the player's user
 * id. The test waits for the player's HP to drop and checks that the Last enemies dialog lists
 * only Elrond. It then attacks him through the map and the full attack dialog until his drawn HP
 * is 18 or 19 of 20.
 */
package com.evdarix.tq.fight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.*;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.AttackUserRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.UpdateLocationRequest;

/** Another elf attacks the player and lands in Last enemies; the player strikes back through the attack dialog. */
@RunWith(RobolectricTestRunner.class)
public class AttackElfTest {

	private GameRun run;

	@Test
	public void attackedByAnElfAndStrikingBack() throws Exception {
		run = GameRun.Prepare().Account("Elrond", "secret").Returning("Rinwen", "secret");
		GameRun.Device elrond = run.Connect("Elrond", "secret");
		// Sent before Launch, so the server already holds Elrond near the start when the app logs
		// in and draws the map.
		elrond.Send(ProtocolMessagesIdsEnum.UPDATE_LOCATION_REQUEST, UpdateLocationRequest.newBuilder().setSessionId(elrond.sessionId)
				.setLatitude(GameRun.LATITUDE + 0.00027).setLongitude(GameRun.LONGITUDE).setBearing(5).build());
		run.Launch();
		Fight fight = new Fight(run);
		run.Until("Elrond on the map", () -> fight.Shown(elrond.userId, true) != null);
		AttackTarget head = AttackTarget.newBuilder().setTarget(AttackTarget.AttackTargetEnum.HEAD).build();
		// The attackee is the launched player's run.userId, with weapon id 0 and a HEAD target.
		elrond.Send(ProtocolMessagesIdsEnum.ATTACK_USER_REQUEST, AttackUserRequest.newBuilder().setSessionId(elrond.sessionId)
				.setAttackeeId(run.userId).setAttackTarget(head).setUserWeaponId(0).build());
		run.Until("Elrond's hit", () -> Player.GetInstance().GetHp() < 20);
		fight.Tap(run.Find(GameFrameView.class).GetLastAttackersButtonVisibleRect());
		// endsWith on the whole dialog text means Elrond is the only name listed.
		run.Until("Elrond in Last enemies", () -> run.Screen().endsWith("| dialog: [Elrond]"));
		run.Tap(R.id.closeButton);
		run.Run(500);

		fight.Attack(fight.Shown(elrond.userId, true));
		AttackDialogView dialog = run.Find(AttackDialogView.class);
		run.Until("the full attack dialog on Elrond", () -> dialog.isShown() && GameRun.Drawn(dialog).contains("[Elrond][20/20]"));
		fight.Tap(dialog.GetAttackButtonDstRect());
		// The regex 1[89] accepts 18 or 19 of 20 after one blow.
		run.Until("Elrond hurt", () -> GameRun.Drawn(dialog).matches(".*\\[Elrond\\]\\[1[89]/20\\].*"));
	}
}
