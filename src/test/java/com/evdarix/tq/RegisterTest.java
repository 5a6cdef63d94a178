package com.evdarix.tq;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.protocol.SNType;

/** A guest registers the account in the game: Menu, Register. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private GameRun run;

	@Test
	public void guestRegistersAndTheNewCredentialsAreSaved() throws Exception {
		run = GameRun.Prepare().Guest("Nimloth").Launch();
		run.Until("the guest's elf on the top panel", () -> run.Find(TopPanelView.class) != null
				&& GameRun.Drawn(run.Find(TopPanelView.class)).contains("[Nimloth]"));
		run.Menu();
		run.Tap(R.id.registerButton);
		Dialog register = ShadowDialog.getLatestDialog();
		String[] typed = {"Nimrodel", "silver", "nimrodel@example.museum"}; // the e-mail's top-level domain has six letters
		int[] fields = {R.id.userEditText, R.id.passEditText, R.id.emailEditText};
		for (int i = 0; i < 3; i++) { // field by field, as the player moves on (the name and e-mail are checked as they lose the focus)
			EditText field = register.findViewById(fields[i]);
			field.requestFocus();
			field.setText(typed[i]);
		}
		run.Tap(R.id.registerButton);
		String done = register.getContext().getString(R.string.registration_succeeded);
		run.Until(done, () -> done.equals(GameRun.Toast()));
		DatabaseManager db = DatabaseManager.GetInstance();
		assertEquals("Nimrodel", db.Select("User"));
		assertEquals(GameRun.Md5("silver"), db.Select("Password"));
		assertEquals(String.valueOf(SNType.SNTypeEnum.TQ), db.Select("SNType"));
	}
}
