/*
 * Writes five settings into the DatabaseManager table before launch and opens Options from the
 * menu. The two seek bars and three check boxes must reflect the stored values. The test then taps
 * the music bar at 90% of its width and toggles all three boxes. After the dialog closes, the
 * table is read again: it must hold the new music volume and the flipped flags, and the frame must
 * no longer show the action radius.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.evdarix.tq.dialog.OptionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Options: the dialog shows the saved settings, and the changed ones are saved when it closes. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Test
	public void settingsAreReadAndSaved() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret");
		DatabaseManager db = DatabaseManager.GetInstance();
		// The table is opened before Replace writes into it, and it is opened again after the
		// dialog closes.
		db.Open();
		String[][] saved = {{"music", "40"}, {"sound", "70"}, {"vibrate", "false"}, {"show_tool_tip", "false"}, {"show_action_radius", "true"}};
		for (String[] setting : saved) {
			db.Replace(setting[0], setting[1]);
		}
		run.Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		run.Menu();
		run.Tap(R.id.optionsButton);
		run.Until("the options", () -> ShadowDialog.getLatestDialog() instanceof OptionsDialog);
		OptionsDialog options = (OptionsDialog) ShadowDialog.getLatestDialog();
		SeekBar music = (SeekBar) options.findViewById(R.id.musicSeekBar);
		assertEquals(40, music.getProgress());
		assertEquals(70, ((SeekBar) options.findViewById(R.id.soundSeekBar)).getProgress());
		// The check boxes are read with isSelected, the state the dialog sets from the stored
		// values.
		assertFalse(options.findViewById(R.id.vibrationCheckBox).isSelected());
		assertFalse(options.findViewById(R.id.toolTipCheckBox).isSelected());
		assertTrue(options.findViewById(R.id.actionRadiusCheckBox).isSelected());

		// Until the bar is laid out its width is 0, and the tap below would land at x = 0.
		run.Until("the options laid out", () -> music.getWidth() > 0);
		run.Tap(music, music.getWidth() * 0.9f, music.getHeight() / 2f);
		run.Tap(R.id.vibrationCheckBox);
		run.Tap(R.id.toolTipCheckBox);
		run.Tap(R.id.actionRadiusCheckBox);
		// The exact progress depends on the bar's range and the tap position, so the test keeps
		// whatever value resulted. It asserts only that the volume went above 40 and that this
		// value was stored.
		int volume = music.getProgress();
		run.Tap(R.id.closeButton);
		run.Until("the options closed", () -> !options.isShowing());
		run.Run(500);
		db.Open(); // reads the table again
		assertTrue(volume > 40);
		assertEquals(String.valueOf(volume), db.Select("music"));
		assertEquals("true", db.Select("vibrate"));
		assertEquals("true", db.Select("show_tool_tip"));
		assertEquals("false", db.Select("show_action_radius"));
		assertFalse(run.Find(GameFrameView.class).IsShowingActionRadius());
	}
}
