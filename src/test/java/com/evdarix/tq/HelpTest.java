package com.evdarix.tq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.evdarix.tq.dialog.HelpDialog;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Help: the map's "?" opens the main screen's page, and each of the 18 help pages the "?" buttons open is there. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void eachHelpPageOpens() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret").Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		run.Tap(run.Find(GameFrameView.class).findViewById(9));
		assertTrue(Page(run).endsWith("/mainscreen.html"));
		Set<String> pages = new HashSet<>();
		for (int page = HelpDialog.USER_ATTACK_DIALOG; page <= HelpDialog.ARENA_DIALOG; page++) {
			HelpDialog.ShowHelpDialog(page);
			String url = Page(run);
			run.Top().getAssets().open(url.substring("file:///android_asset/".length())).close();
			pages.add(url);
		}
		assertTrue(pages.toString(), pages.size() == 18);
	}

	/** The page the help dialog in front shows, after closing it. */
	static String Page(GameRun run) {
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		String url = shadowOf((DialogWebView) help.findViewById(R.id.dialogwebview)).getLastLoadedUrl();
		run.Tap(R.id.negativeButton);
		return url;
	}
}
