/*
 * Places a creature 0.00027° north of a returning player and waits until the player's info is in,
 * the map has been drawn and the creature is visible. TapCreature sends a raw touch down and up at
 * the creature and returns the entries of the quick action that opens. The entries must be scan,
 * mini teleport, attack and info, in that order. Choosing mini teleport closes the popup and
 * starts a cooldown of more than 1000. Choosing it again shows the need-to-cooldown toast, which
 * the next touch cancels.
 */
package com.evdarix.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The map's quick action on a tap at a creature, and the toast its mini teleport shows while cooling down. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

	/**
	 * Kept in fields so the helper methods can use the run and the creature id.
	 */
	private GameRun run;
	private long creature;

	@Test
	public void tapOnACreatureOffersItsActionsAndMiniTeleportCoolsDown() throws Exception {
		run = GameRun.Prepare().Returning("Tinuviel", "secret");
		creature = run.server.PlaceCreature(1, 4, GameRun.LATITUDE + 0.00027, GameRun.LONGITUDE);
		run.Launch();
		// The map's objects are placed (and visible) once the map is drawn.
		run.Until("the player's info and the creature on the map", () -> run.Find(GameFrameView.class) != null
				&& run.Find(GameFrameView.class).IsGotUserInfo() && GameActivity.m_gameView.GetWorldCreatureObject(creature) != null
				&& GameRun.Drawn(GameActivity.m_gameView) != null && GameActivity.m_gameView.GetWorldCreatureObject(creature).IsVisible());
		Resources res = GameActivity.m_gameView.getResources();
		String titles = "";
		for (View item : TapCreature()) {
			titles += "[" + ((TextView) item.findViewById(R.id.tv_title)).getText() + "]";
		}
		assertEquals("[" + res.getString(R.string.scan) + "][" + res.getString(R.string.mini_teleport) + "][" + res.getString(R.string.attack)
				+ "][" + res.getString(R.string.info) + "]", titles);
		// Index 1 is the mini teleport, as the title order asserted above shows.
		run.Tap(TapCreature().get(1));
		// The quick action must already be gone right after the choice.
		assertNull(QuickAction());
		assertTrue(run.Find(GameFrameView.class).GetTeleportCooldown() > 1000);

		run.Tap(TapCreature().get(1));
		assertTrue(GameRun.Toast(), GameRun.Toast().startsWith(res.getString(R.string.need_to_cooldown)));
		// A touch down at (1, 1) anywhere in the window is enough to cancel the toast.
		Touch(MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}

	/** Taps the creature where the map shows it and returns the items of the quick action that opens. */
	private List<View> TapCreature() {
		int[] at = new int[2];
		// The activity takes touch events in window coordinates, while GetDestRect is in the map
		// view's own coordinates. For example, a map at (0, 50) with the rectangle centred at
		// (120, 80) gets the touch at (120, 130).
		GameActivity.m_gameView.getLocationInWindow(at);
		Rect rect = GameActivity.m_gameView.GetWorldCreatureObject(creature).GetDestRect();
		Touch(MotionEvent.ACTION_DOWN, at[0] + rect.centerX(), at[1] + rect.centerY());
		Touch(MotionEvent.ACTION_UP, at[0] + rect.centerX(), at[1] + rect.centerY());
		run.Until("the quick action", () -> QuickAction() != null);
		List<View> items = new ArrayList<>();
		// The entries are the direct children of the tracks group, in the order the quick action
		// shows them.
		ViewGroup track = QuickAction().findViewById(R.id.tracks);
		for (int i = 0; i < track.getChildCount(); i++) {
			items.add(track.getChildAt(i));
		}
		return items;
	}

	private void Touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the meta state is 0.
		run.Top().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The quick action's window, while shown. */
	private static View QuickAction() {
		// The quick action lives in a window of its own, so it is looked up among all root views,
		// not in the activity's view tree. The first shown root that contains tracks is returned.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root.findViewById(R.id.tracks) != null && root.isShown()) {
				return root;
			}
		}
		return null;
	}
}
