package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.evdarix.tq.tutorial.TutorialManager;

/**
 * The start: runs the app as its host does, against the stand-in game server, until the game
 * screen shows: after the first-run path (Play, pick an elf, the account is created, the tutorial
 * starts), or with "returning" after a returning player's auto-login. Prints each screen and
 * dialog with its texts and writes target/start.png.
 */
public class Start {

	public static void main(String[] args) {
		// A system property reaches the test, which Robolectric loads in a class loader of its own.
		System.setProperty("tq.start", args.length > 0 ? args[0] : "first-run");
		for (Failure failure : new JUnitCore().run(Play.class).getFailures()) {
			System.out.println(failure.getTrace());
			System.exit(1);
		}
		System.exit(0);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w320dp-h533dp-port-hdpi")
	public static class Play {
		@Test
		public void play() throws Exception {
			GameRun run = GameRun.Prepare();
			run.print = true;
			if ("returning".equals(System.getProperty("tq.start"))) {
				run.Returning("Rinwen", "secret").Launch();
			} else {
				run.Launch();
				run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
				run.Tap(R.id.play_btn);
				run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
				EditText name = (EditText) run.Top().findViewById(R.id.userNameEditText);
				run.Until("a suggested name", () -> name.getText().length() > 0);
				run.Tap(R.id.select_btn);
				run.Until("the tutorial", () -> TutorialManager.GetInstance().IsRunning() && run.Top(GameActivity.class) != null);
			}
			run.Until("the game screen", () -> run.Find(TopPanelView.class) != null && run.Find(TopPanelView.class).isShown());
			run.Run(2000);
			View screen = run.Top().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Game screen: " + run.Screen() + " HUD:" + GameRun.Drawn(run.Find(TopPanelView.class)));
			System.out.println("Wrote target/start.png");
		}
	}
}
