/*
 * Runs under a German locale qualifier against an account created beforehand, with a creature
 * placed 0.0005° north of the start. The login screen is opened from the new game screen. A try
 * with an empty name must leave the player on the login screen with no dialog and no toast. A
 * wrong password must bring the login_failed toast and stay there too. The right password then
 * reaches the game, and the creature must be named "Kobold", taken from the server's German string
 * table.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Logging in with a name and password, on a German device: the server's German string table names what the map shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+de")
public class LoginTest {

	private GameRun run;

	@Test
	public void loginRefusesAnEmptyNameAndAWrongPasswordThenLogsInWithTheGermanStrings() throws Exception {
		run = GameRun.Prepare().Account("Aredhel", "secret");
		long goblin = run.server.PlaceCreature(1, 20, GameRun.LATITUDE + 0.0005, GameRun.LONGITUDE);
		run.Launch().Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.login_btn);
		// The wait also requires that no dialog is showing, so the dialog check after the
		// empty-name try reflects only that try.
		run.Until("the login screen", () -> run.Top(LoginActivity.class) != null && !ShadowDialog.getLatestDialog().isShowing());
		EditText name = (EditText) run.Top().findViewById(R.id.userEditText), password = (EditText) run.Top().findViewById(R.id.passEditText);
		password.setText("secret");
		run.Tap(R.id.login_btn);
		// A fixed second of running stands in for a wait, because the empty name should produce
		// nothing to wait for.
		run.Run(1000);
		assertNotNull(run.Top(LoginActivity.class));
		assertFalse(run.Screen(), ShadowDialog.getLatestDialog().isShowing());
		// A null latest toast means no toast was shown since launch.
		assertNull(GameRun.Toast());
		name.setText("Aredhel");
		password.setText("wrong");
		run.Tap(R.id.login_btn);
		// Read from the top activity, so the text is the German resource the app itself shows.
		String failed = run.Top().getString(R.string.login_failed);
		run.Until(failed, () -> failed.equals(GameRun.Toast()));
		run.Run(500);
		assertNotNull(run.Top(LoginActivity.class));
		password.setText("secret");
		run.Tap(R.id.login_btn);
		run.Until("the player's name on the top panel", () -> run.Find(TopPanelView.class) != null
				&& GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Aredhel]"));
		run.Until("the goblin under its German name", () -> GameActivity.m_gameView.GetWorldCreatureObject(goblin) != null
				&& GameActivity.m_gameView.GetWorldCreatureObject(goblin).GetName().equals("Kobold"));
	}
}
