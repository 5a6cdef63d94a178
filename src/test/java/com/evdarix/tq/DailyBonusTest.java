/*
 * Drives a returning player's launch through the daily bonus. Tapping the bonus button pays 30
 * gold at level 1, both the dialog and the player's gold must show it, and the button then hides.
 * Tapping the top panel opens the profile, whose drawn texts must list healing, energy, scan and
 * dig values in that order.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evdarix.tq.dialog.PlayerInfoDialogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The day's bonus: its button pays the gold the server gives; then the profile shows the player's rates and ranges. */
@RunWith(RobolectricTestRunner.class)
public class DailyBonusTest {

	@Test
	public void theDailyBonusPaysGoldAndTheProfileShowsTheRates() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret").Launch();
		run.Until("the bonus button", () -> run.Find(GameFrameView.class) != null && run.Find(GameFrameView.class).findViewById(13).isShown());
		run.Tap(run.Find(GameFrameView.class).findViewById(13));
		// Level 1: 20 + 10 gold.
		String paid = run.Top().getString(R.string.daily_bonus_text_first_part) + 30 + run.Top().getString(R.string.daily_bonus_text_second_part);
		// Waits on both the dialog text and the player's gold, so the screen and the model agree;
		// 130 is the 100 held before the bonus plus the 30 paid.
		run.Until("the bonus", () -> run.Screen().contains(paid) && Player.GetInstance().GetGold() == 130);
		run.Tap(R.id.okButton);
		TopPanelView top = run.Find(TopPanelView.class);
		assertTrue(GameRun.Drawn(top), GameRun.Drawn(top).contains("[130]"));
		assertTrue(run.Find(GameFrameView.class).findViewById(13).getVisibility() != View.VISIBLE);

		run.Tap(top, top.getWidth() / 2, top.getHeight() / 2);
		run.Until("the profile", () -> run.Find(PlayerInfoDialogView.class) != null && run.Find(PlayerInfoDialogView.class).isShown());
		String profile = GameRun.Drawn(run.Find(PlayerInfoDialogView.class));
		// Drawn joins texts in drawing order, so this also checks that each label sits next to its
		// value.
		assertTrue(profile, profile.contains("[Healing][10 HP / hour][Energy][60 EP / hour][Scan range][1.00 KM][Dig range][300 M]"));
	}
}
