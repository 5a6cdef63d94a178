/*
 * Launches with no saved credentials and goes from the new game screen through login to the
 * Facebook button. An unknown account leads to picking an elf, with the name field already filled,
 * and then to the tutorial.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.tutorial.TutorialManager;

/** Signing in with Facebook for the first time: the account is new, so the player picks an elf. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private GameRun run;

	@Test
	public void newFacebookUserPicksAnElfAndTheAccountIsCreated() throws Exception {
		run = GameRun.Prepare().Launch();
		// With nothing saved there is no auto-login, so the new game screen comes first.
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.login_btn);
		run.Until("the login screen", () -> run.Top(LoginActivity.class) != null);
		run.Tap(R.id.fbconnect_btn);
		run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
		assertEquals("Stand-in User", ((EditText) run.Top().findViewById(R.id.userNameEditText)).getText().toString());
		run.Tap(R.id.select_btn);
		run.Until("the tutorial", () -> run.Top(GameActivity.class) != null && TutorialManager.GetInstance().IsRunning());
		// The sign-in type is saved as the enum's number in text, the same form GameRun's Saved
		// writes.
		assertEquals(String.valueOf(SNType.SNTypeEnum.FACEBOOK), DatabaseManager.GetInstance().Select("SNType"));
		assertEquals("100000000000001", DatabaseManager.GetInstance().Select("User")); // the sign-in stand-in's user
	}
}
