package com.evdarix.tq;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first run on a device: playing as a guest. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private GameRun run;

	@Test
	public void firstRunGuestGetsTheServersElfNames() throws Exception {
		run = GameRun.Prepare().Launch();
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Top().findViewById(R.id.play_btn).performClick();
		run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
		EditText name = (EditText) run.Top().findViewById(R.id.userNameEditText);
		assertNotNull(name);
		run.Until("a suggested name", () -> name.getText().length() > 0);
		assertTrue(name.getText().toString(), name.getText().toString().matches("[A-Z][a-z]+(ion|wen)"));
	}
}
