/*
 * Opens Menu, Help and the first help entry, then drives the story dialog by the child positions
 * of its layout, checking the shown text after paging and that the close control dismisses the
 * dialog.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Menu → Help → Story: a finger pages the story forward and back and closes it. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

	@Test
	public void storyPagesAndCloses() throws Exception {
		GameRun run = GameRun.Prepare().Returning("Rinwen", "secret").Launch();
		run.Until("the game screen", () -> run.Find(GameView.class) != null && Player.GetInstance().GetId() == run.userId);
		run.Menu();
		run.Tap(R.id.helpButton);
		// The help dialog's first child is its first entry, the story.
		run.Tap(Content(ShadowDialog.getLatestDialog()).getChildAt(0));
		Dialog story = ShadowDialog.getLatestDialog();
		// Children by index: 1 holds back and next, 2 is the text, 3 closes; a change in the
		// layout's child order breaks these casts.
		ViewGroup page = Content(story), backAndNext = (ViewGroup) page.getChildAt(1);
		TextView text = (TextView) page.getChildAt(2);
		// Three taps on next from the first part reach part 4; one back then shows part 3.
		for (int i = 0; i < 3; i++) {
			run.Tap(backAndNext.getChildAt(1));
		}
		assertEquals(run.Top().getString(R.string.story_part4), text.getText().toString());
		run.Tap(backAndNext.getChildAt(0));
		assertEquals(run.Top().getString(R.string.story_part3), text.getText().toString());
		run.Tap(page.getChildAt(3));
		assertFalse(story.isShowing());
	}

	/** The layout a dialog shows. */
	private static ViewGroup Content(Dialog dialog) {
		// android.R.id.content is the frame a dialog's content view is placed in; its first child
		// is that layout.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}
}
