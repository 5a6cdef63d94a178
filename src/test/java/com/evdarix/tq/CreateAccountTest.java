/*
 * Creates a TQ account on a device whose last GPS location is null. The path goes from the new
 * game screen through login to account creation. Four refused sign-ups must each show their own
 * message in the sign-up text: a short name, a short password, an email without a domain, and the
 * email of an existing account. A valid sign-up then raises the no-location dialog. Declining it
 * offers cities; picking the first leads to character select and into the game with the tutorial
 * running. The database then holds the new name and a latitude near Beijing.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.evdarix.tq.tutorial.TutorialManager;

/** Creating a TQ account, on a device without a location fix. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

	private GameRun run;

	@Test
	public void createAccountChecksTheFieldsAndOffersCitiesWithoutAFix() throws Exception {
		run = GameRun.Prepare().Account("Celebrian", "secret");
		// A null last known GPS location leaves the game without a fix, which leads to the
		// no-location dialog later.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		run.Launch().Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.login_btn);
		run.Until("the login screen", () -> run.Top(LoginActivity.class) != null);
		run.Tap(R.id.create_btn);
		run.Until("the create account screen", () -> run.Top(CreateAccountActivity.class) != null);
		TextView message = (TextView) run.Top().findViewById(R.id.signUpText);
		// Each row is matched by index to the message in the array below; only one field in each
		// row is wrong.
		String[][] refused = {{"Elros", "secret", "elros@example.com"}, {"Earendil", "short", "earendil@example.com"},
				{"Earendil", "secret", "earendil@"}, {"Earendil", "secret", "Celebrian@example.com"}};
		int[] messages = {R.string.user_min_characters_length, R.string.pass_min_characters_length, R.string.not_valid_email, R.string.email_already_exits};
		for (int i = 0; i < refused.length; i++) {
			((EditText) run.Top().findViewById(R.id.userEditText)).setText(refused[i][0]);
			((EditText) run.Top().findViewById(R.id.passEditText)).setText(refused[i][1]);
			((EditText) run.Top().findViewById(R.id.emailEditText)).setText(refused[i][2]);
			run.Tap(R.id.create_btn);
			// The expected text is a new local on each pass, so the lambda can capture it.
			String expected = run.Top().getString(messages[i]);
			run.Until(expected, () -> expected.equals(message.getText().toString()));
		}
		((EditText) run.Top().findViewById(R.id.emailEditText)).setText("earendil@example.travel"); // the top-level domain has six letters
		run.Tap(R.id.create_btn);
		run.Until("the no-location dialog", () -> run.Screen().contains(run.Top().getString(R.string.create_account_error_message)));
		// Declining the dialog leads to a list of cities.
		run.Tap(R.id.negativeButton);
		run.Until("the cities", () -> ShadowDialog.getLatestDialog().findViewById(R.id.locationsListView) != null);
		ListView cities = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.locationsListView);
		// Position 0 is the first city in the list.
		cities.performItemClick(null, 0, 0);
		run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
		run.Tap(R.id.select_btn);
		run.Until("the game", () -> run.Top(GameActivity.class) != null && TutorialManager.GetInstance().IsRunning());
		DatabaseManager db = DatabaseManager.GetInstance();
		assertEquals("Earendil", db.Select("User"));
		assertEquals(39.904, Double.parseDouble(db.Select("latitude")), 0.005); // Beijing, first by name, up to 500 m off
	}
}
