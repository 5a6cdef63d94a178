/*
 * Signs in with Facebook from the login screen to an account the server is given before launch.
 * The test walks from the new game screen to the login screen, taps the Facebook button, and waits
 * until the account's name is drawn on the top panel.
 */
package com.evdarix.tq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.protocol.SNType;

/** Signing in with Facebook to an account the server holds logs in. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

	private GameRun run;

	@Test
	public void facebookUserWithAnAccountLogsIn() throws Exception {
		run = GameRun.Prepare().Account(SNType.SNTypeEnum.FACEBOOK, "100000000000001", "Idril", "", "").Launch(); // the sign-in stand-in's user
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.login_btn);
		run.Until("the login screen", () -> run.Top(LoginActivity.class) != null);
		run.Tap(R.id.fbconnect_btn);
		run.Until("the player's name on the top panel", () -> run.Find(TopPanelView.class) != null
				&& GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Idril]"));
	}
}
