/*
 * Walks a guest through picking an elf. Each of the four elves must suggest a different name, a
 * name that is too short and one already taken are refused with a toast, and an accepted name
 * starts the tutorial and is saved locally.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evdarix.tq.tutorial.TutorialManager;

/** The first run on a device: playing as a guest. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private GameRun run;

	@Test
	public void guestPicksAnElfAndANameAndStartsTheTutorial() throws Exception {
		// Account makes Rinwen on the server without saving credentials, so the app still starts
		// as new while that name is taken.
		run = GameRun.Prepare().Account("Rinwen", "secret").Launch();
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.play_btn);
		run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
		EditText name = (EditText) run.Top().findViewById(R.id.userNameEditText);
		run.Until("a suggested name", () -> name.getText().length() > 0);
		Set<String> names = new HashSet<>();
		for (int elf : new int[] {R.id.femaleNightView, R.id.maleNightView, R.id.femaleDayView, R.id.maleDayView}) {
			run.Tap(elf);
			// Gives the new suggestion time to arrive before it is read.
			run.Run(500);
			names.add(name.getText().toString());
		}
		assertEquals(names.toString(), 4, names.size());
		// "rinwen" differs from the taken "Rinwen" only in case, yet it must be refused as already
		// existing.
		String[] refused = {"Ri", "rinwen"};
		int[] messages = {R.string.display_name_min_characters_length, R.string.display_name_already_exists};
		for (int i = 0; i < 2; i++) {
			name.setText(refused[i]);
			run.Tap(R.id.select_btn);
			String message = run.Top().getString(messages[i]);
			run.Until(message, () -> message.equals(GameRun.Toast()));
		}
		name.setText("Lirael");
		run.Tap(R.id.select_btn);
		run.Until("the tutorial", () -> run.Top(GameActivity.class) != null && TutorialManager.GetInstance().IsRunning());
		assertEquals("Lirael", DatabaseManager.GetInstance().Select("UserName"));
	}
}
