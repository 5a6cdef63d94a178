/*
 * Logs out through the menu and its confirmation. The test checks that the stored auto_login
 * setting becomes "false" and that the LOGOUT_REQUEST carried the current session. Play on the new
 * game screen then logs in again under a new session. Exit asks a question, finishes the activity
 * once confirmed and sends a second logout with the new session.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.protocol.LogoutRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;

/** Leaving the game: Log out back to the new game screen, Play again, then Exit. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

	private GameRun run;

	@Test
	public void logOutTurnsAutoLoginOffAndExitAsksAndLogsOut() throws Exception {
		run = GameRun.Prepare().Returning("Finrod", "secret").Launch();
		run.Until("the game", () -> run.Find(TopPanelView.class) != null && GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Finrod]"));
		ConnectionManager connection = ConnectionManager.GetInstance();
		long session = connection.GetSessionId();
		run.Menu();
		run.Tap(R.id.logOutButton);
		run.Until("the confirmation", () -> run.Screen().contains(run.Top().getString(R.string.logout_confirmation)));
		run.Tap(R.id.positiveButton);
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		// The setting is stored as text, so it is compared with the string "false".
		assertEquals("false", DatabaseManager.GetInstance().Select("auto_login"));
		assertEquals(session, LogoutRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.LOGOUT_REQUEST)).getSessionId());

		run.Tap(R.id.play_btn);
		run.Until("the game again", () -> run.Top(GameActivity.class) != null && connection.IsLoggedIn() && connection.GetSessionId() != session);
		long again = connection.GetSessionId();
		// Kept so the wait below can tell a new logout from the first one.
		byte[] loggedOut = run.server.Last(ProtocolMessagesIdsEnum.LOGOUT_REQUEST);
		run.Menu();
		run.Tap(R.id.exitButton);
		run.Until("the question", () -> run.Screen().contains(run.Top().getString(R.string.exit_game_message)));
		run.Tap(R.id.positiveButton);
		// Checked right after the tap, before the logout reaches the server.
		assertTrue(run.Top().isFinishing());
		// The comparison is by reference: a newly recorded logout is a different array object from
		// the one kept above.
		run.Until("the logout", () -> run.server.Last(ProtocolMessagesIdsEnum.LOGOUT_REQUEST) != loggedOut);
		assertEquals(again, LogoutRequest.parseFrom(run.server.Last(ProtocolMessagesIdsEnum.LOGOUT_REQUEST)).getSessionId());
	}
}
