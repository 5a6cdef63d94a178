/*
 * Kills a goblin, then lands one blow on a wolf, takes its answer and leaves the attack dialog
 * with the back key. The Last attackers button then opens a dialog whose kills tab lists the
 * goblin as killed by the player and whose enemies tab lists the wolf before the goblin. Tapping
 * the first row opens the creature info dialog, whose drawn HP must match the wolf's map object
 * and be below its 35.
 */
package com.evdarix.tq.fight;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.*;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;

/** Last enemies and kills: a creature killed and one fought are listed, and a row opens the creature's info. */
@RunWith(RobolectricTestRunner.class)
public class LastEnemiesTest {

	private GameRun run;

	@Test
	public void killedAndFoughtCreaturesAreListed() throws Exception {
		run = GameRun.Prepare().Returning("Rinwen", "secret");
		// The goblin is about 30 m north of the start and the wolf about 30 m south, so both can
		// be on the map at once.
		long goblin = run.server.PlaceCreature(1, 1, GameRun.LATITUDE + 0.00027, GameRun.LONGITUDE);
		long wolf = run.server.PlaceCreature(2, 35, GameRun.LATITUDE - 0.00027, GameRun.LONGITUDE);
		run.Launch();
		Fight fight = new Fight(run);
		run.Until("the goblin and the wolf on the map", () -> fight.Shown(goblin, false) != null && fight.Shown(wolf, false) != null);
		AttackDialogView dialog = run.Find(AttackDialogView.class);
		fight.Attack(fight.Shown(goblin, false));
		// The goblin's win text carries +10 XP.
		fight.Until("the win", "+10 XP");
		run.Tap(R.id.closeButton);
		run.Run(1000);
		fight.Attack(fight.Shown(wolf, false));
		run.Until("the full attack dialog on the wolf", () -> dialog.isShown() && GameRun.Drawn(dialog).contains("[Wolf]"));
		fight.Tap(dialog.GetAttackButtonDstRect());
		run.Until("the wolf's answer", () -> Player.GetInstance().GetHp() < 20);
		// The back key goes straight to the activity and hides the attack dialog while the wolf is
		// still alive.
		run.Top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.Run(500);

		fight.Tap(run.Find(GameFrameView.class).GetLastAttackersButtonVisibleRect());
		run.Tap(R.id.lastKillsButton);
		// endsWith on the full text means nothing else is listed after the one kill.
		run.Until("the kill listed", () -> run.Screen().endsWith("| dialog: [Goblin] [Killed by] [Rinwen]"));
		run.Tap(R.id.lastEnemiesButton);
		run.Until("the enemies listed, last first", () -> run.Screen().endsWith("| dialog: [Wolf] [Goblin]"));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lastattackersListView);
		// Row 0 is the wolf, since the last enemy comes first.
		list.performItemClick(list.getChildAt(0), 0, 0);
		CreatureInfoDialogView info = run.Find(CreatureInfoDialogView.class);
		run.Until("the wolf's info", () -> info.isShown() && GameRun.Drawn(info).startsWith("[Wolf]") && GameRun.Drawn(info).contains("[Max damage][5]"));
		// The HP read from the map object must also appear in the info dialog; being under 35
		// shows the wolf's blow was counted.
		int hp = run.Find(GameView.class).GetWorldCreatureObject(wolf).GetHp();
		assertTrue(GameRun.Drawn(info), hp < 35 && GameRun.Drawn(info).contains("[" + hp + "/35]"));
	}
}
