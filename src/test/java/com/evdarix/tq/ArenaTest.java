/*
 * Two other accounts teleport into arena 3, and one attacks the other until its HP reaches zero,
 * which fills Stonehenge's ring and gives it a winner. The player then works through the arenas
 * list. Hyde Park refuses for level and Stonehenge for crowding, both by toast. Stonehenge's info
 * lists both elves and its leaderboard only the winner. Mount Everest's leaderboard, asked for the
 * last day, leaves that winner out. Last, the player enters Mount Everest, is held by the exit
 * cooldown, and then leaves back to the start latitude.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.AttackUserRequest;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.GetArenaInfoRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.TeleportToArenaRequest;

/** Arenas: the list, a full ring and one above the player's level refuse; the ring's elves and winner; entering and leaving an arena. */
@RunWith(RobolectricTestRunner.class)
public class ArenaTest {

	private GameRun run;

	@Test
	public void playerEntersAndLeavesAnArenaButNotAFullOneOrOneAboveHisLevel() throws Exception {
		run = GameRun.Prepare().Account("Galadwen", "secret").Account("Thranduil", "secret").Returning("Faelwen", "secret").Launch();
		GameRun.Device winner = run.Connect("Galadwen", "secret"), loser = run.Connect("Thranduil", "secret");
		for (GameRun.Device elf : new GameRun.Device[] {winner, loser}) {
			elf.Send(ProtocolMessagesIdsEnum.TELEPORT_TO_ARENA_REQUEST, TeleportToArenaRequest.newBuilder().setSessionId(elf.sessionId).setArenaId(3).build());
			elf.Read(ProtocolMessagesIdsEnum.TELEPORT_TO_ARENA_RESPONSE);
		}
		AttackUserResponse hit;
		// The loop runs at least once and stops when the loser's remaining HP is zero or less, so
		// Galadwen is the ring's winner.
		do {
			winner.Send(ProtocolMessagesIdsEnum.ATTACK_USER_REQUEST, AttackUserRequest.newBuilder().setSessionId(winner.sessionId).setAttackeeId(loser.userId)
					.setAttackTarget(AttackTarget.newBuilder().setTarget(1).build()).setUserWeaponId(0).build());
			hit = AttackUserResponse.parseFrom(winner.Read(ProtocolMessagesIdsEnum.ATTACK_USER_RESPONSE));
		} while (hit.getRemainHp() > 0);
		// The player's own id must be loaded before the list is used, or Player could still hold
		// no user.
		run.Until("the game screen", () -> run.Find(GameFrameView.class) != null && Player.GetInstance().GetId() == run.userId);
		GameFrameView frame = run.Find(GameFrameView.class);
		run.Tap(Field(frame, "m_arenasButton"));
		// "[2/2]" is Stonehenge holding the two elves that teleported in, which is why entering it
		// is refused below.
		run.Until("the arenas", () -> run.Screen().contains("[Stonehenge]") && run.Screen().contains("[2/2]") && run.Screen().contains("[Hyde Park]"));
		run.Tap(Row("Hyde Park", 0));
		run.Until("the level refusal", () -> run.Top().getString(R.string.arena_min_level_greater_than_player).equals(GameRun.Toast()));
		run.Tap(Row("Stonehenge", 0));
		run.Until("the crowd refusal", () -> run.Top().getString(R.string.arena_is_full).equals(GameRun.Toast()));
		// Button 1 is the info button, which opens the arena info dialog instead of entering.
		run.Tap(Row("Stonehenge", 1));
		run.Until("the elves in the ring", () -> run.Screen().contains("[Galadwen]") && run.Screen().contains("[Thranduil]"));
		run.Tap(R.id.leaderboards);
		run.Until("the ring's winner", () -> run.Screen().contains("[Galadwen]") && !run.Screen().contains("[Thranduil]"));
		run.Tap(R.id.closeButton);
		// Closing the info dialog must drop it and leave the arenas list open, so the next row tap
		// finds the list.
		run.Until("the arenas again", () -> frame.GetArenaInfoDialog() == null && frame.GetArenasDialog().isShowing());
		run.Tap(Row("Mount Everest", 1));
		run.Until("Mount Everest's leaderboard", () -> frame.GetArenaInfoDialog() != null
				&& !((View) ReflectionHelpers.getField(frame.GetArenaInfoDialog(), "m_loadingProgressBar")).isShown());
		assertEquals(GetArenaInfoRequest.TimeRangeEnum.LAST_DAY, GetArenaInfoRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.GET_ARENA_INFO_REQUEST)).getTimeRange());
		assertFalse("Stonehenge's winner on Mount Everest's leaderboard: " + run.Screen(), run.Screen().contains("[Galadwen]"));
		run.Tap(R.id.closeButton);
		run.Until("the arenas again", () -> frame.GetArenaInfoDialog() == null && frame.GetArenasDialog().isShowing());
		run.Tap(Row("Mount Everest", 0));
		run.Until("the player in the arena", () -> Player.GetInstance().GetArenaId() == 1 && Field(frame, "m_exitArenaButton").isShown());
		run.Tap(Field(frame, "m_exitArenaButton"));
		// The toast only begins with the cooldown text, so the check is a prefix match.
		run.Until("the exit's cooldown", () -> String.valueOf(GameRun.Toast()).startsWith(run.Top().getString(R.string.need_to_cooldown)));
		// 25000 of game time passes, and the wait below then needs the cooldown at zero or less.
		run.Run(25000);
		run.Until("the exit's cooldown over", () -> frame.GetExitArenaCooldown() <= 0);
		run.Tap(Field(frame, "m_exitArenaButton"));
		// The second exit tap asks for confirmation; the positive button accepts it.
		run.Tap(R.id.positiveButton);
		run.Until("the player back home", () -> Player.GetInstance().GetArenaId() == -1 && !Field(frame, "m_exitArenaButton").isShown());
		// Leaving puts the player back within 0.001 degrees of the start latitude.
		assertEquals(GameRun.LATITUDE, Player.GetInstance().GetGeoPoint().GetLatitude(), 0.001);
	}

	/** The enter (0) or info (1) button of the arena's row in the arenas list. */
	private View Row(String arena, int button) {
		// Only the rows the ListView currently holds as children are searched.
		ListView list = run.Find(GameFrameView.class).GetArenasDialog().findViewById(R.id.arenasListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// A row's name is the first text view inside its first child; its fourth child holds
			// the enter and info buttons.
			if (((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText().toString().equals(arena)) {
				return ((ViewGroup) row.getChildAt(3)).getChildAt(button);
			}
		}
		throw new AssertionError(arena + " is not listed: " + run.Screen());
	}

	private static View Field(GameFrameView frame, String name) {
		try {
			// getDeclaredField finds only fields declared in GameFrameView itself, not inherited
			// ones.
			java.lang.reflect.Field field = GameFrameView.class.getDeclaredField(name);
			field.setAccessible(true);
			return (View) field.get(frame);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
