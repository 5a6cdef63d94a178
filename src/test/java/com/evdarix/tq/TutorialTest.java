package com.evdarix.tq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.evdarix.tq.GameFrameView.State;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.protocol.AttackTarget.AttackTargetEnum;
import com.evdarix.tq.tutorial.TutorialManager;

/**
 * The tutorial after the first account on a device (a guest picks an elf), played through every
 * phase as a player would: read what the tutorial's window asks, tap what it points at. At its end
 * the client logs in to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	private GameRun run;

	@Test
	public void firstAccountPlaysTheTutorialToItsEndAndLogsIn() throws Exception {
		run = GameRun.Prepare().Launch();
		run.Until("the new game screen", () -> run.Top(NewGameActivity.class) != null);
		run.Tap(R.id.play_btn);
		run.Until("picking an elf", () -> run.Top(SelectCharacterActivity.class) != null);
		TextView name = (TextView) run.Top().findViewById(R.id.userNameEditText);
		run.Until("a suggested name", () -> name.getText().length() > 0);
		String elf = name.getText().toString();
		run.Tap(R.id.select_btn);
		Runnable arrow = this::TapArrow, next = () -> run.Tap(Tutorial().findViewById(R.id.nextButton));
		Object[][] steps = {
			{"Tap Next", next},
			{"Select the scan mode", (Runnable) () -> Tap(State.SCAN)},
			{"scan it for items", arrow},
			{"scan for creatures", arrow},
			{"Select the hand cursor", (Runnable) () -> Tap(State.CURSOR)},
			{"Tap the creature", arrow},
			{"Select Info", (Runnable) () -> run.Choose("Info")},
			{"sense range", next},
			{"Select the dig mode", (Runnable) () -> Tap(State.DIG)},
			{"inside your dig range", arrow},
			{"Nothing was found", arrow},
			{"You found an item", arrow},
			{"Select Pick", (Runnable) () -> run.Choose("Pick")},
			{"Select the item to pick", (Runnable) () -> run.Choose("10\n" + run.Top().getString(R.string.click_to_pick))},
			{"Select the move mode", (Runnable) () -> Tap(State.MINI_TELEPORT)},
			{"teleport there", arrow},
			{"Select the attack mode", (Runnable) () -> Tap(State.ATTACK)},
			{"Tap the creature to attack", arrow},
			{"This is the attack dialog", next},
			{"want to defend", (Runnable) () -> Tap(Fight().GetTargetMiddlePoint(true, AttackTargetEnum.BODY))},
			{"want to strike", (Runnable) () -> Tap(Fight().GetTargetMiddlePoint(false, AttackTargetEnum.LEGS))},
			{"Tap Attack to strike", (Runnable) () -> Tap(Fight().GetAttackButtonDstRect())},
			{"needs time to cool down", next},
			{"You are hurt", (Runnable) () -> Tap(Fight().GetInventoryButtonDstRect())},
			{"Open your online storage", arrow},
			{"Select the healing spell.", arrow},
			{"open your backpack", arrow},
			{"Move the spell", arrow},
			{"Tap Save", arrow},
			{"healing spell in your backpack", arrow},
			{"Tap Use to cast", arrow},
			{"another body part", (Runnable) () -> Tap(Fight().GetTargetMiddlePoint(false, AttackTargetEnum.HEAD))},
			{"Tap Attack again", (Runnable) () -> {
				run.Until("the weapon's timer to run out", () -> Frame().GetCoolDown() <= 0);
				Tap(Fight().GetAttackButtonDstRect());
			}},
			{"You won the battle", (Runnable) () -> run.Tap(R.id.closeButton)},
			{"look at an item", arrow},
			{"Select an item", arrow},
			{"see the item's details", (Runnable) () -> run.Choose("Info")},
			{"everything about the item", arrow},
			{"sell items you don't need", (Runnable) () -> Tap(Frame().GetInventoryButtonVisibleRect())},
			{"want to sell", arrow},
			{"Tap Sell", arrow},
			{"under attack", arrow},
			{"last attackers", (Runnable) () -> Tap(Frame().GetLastAttackersButtonVisibleRect())},
			{"Select your last attacker", arrow},
			{"shows the elf who attacked you", arrow},
			{"Tap Minimize", (Runnable) () -> Tap(Fight().GetMinimizeButtonDstRect())},
			{"small attack dialog.", arrow},
			{"strike back", (Runnable) () -> run.Choose("Attack")},
			{"You died", arrow},
			{"This is the store", arrow},
			{"back to life at once", arrow},
			{"tap Buy", arrow},
			{"Open the arenas list", (Runnable) () -> Tap(Frame().GetArenasButtonVisibleRect())},
			{"Enter one", arrow},
			{"You are in the arena", (Runnable) () -> Tap(Frame().GetExitArenaButtonVisibleRect())},
			{"Tap Exit to leave", arrow},
			{"Tap Start to play", next},
		};
		for (Object[] step : steps) {
			// A player acts once the screen has settled: laid out, no map or panel moving, no spinner or
			// progress bar (its text ends in "..."), and the arrow drawn where one is followed.
			run.Until("the tutorial asking: " + step[0], () -> Message() != null && Message().contains((String) step[0])
					&& GameActivity.m_mapView.getScroller().isFinished() && Settled(run.Top().getWindow().getDecorView()) && !Busy()
					&& (step[1] != arrow || ArrowTip(ArrowView()) != null));
			run.Run(200); // reading it, so no two taps make a double tap
			((Runnable) step[1]).run();
		}
		// The client connects and logs in: the top panel shows the server's 100 gold, where the
		// tutorial's purse ended at 40.
		run.Until("the game screen after the login", () -> ConnectionManager.GetInstance().IsLoggedIn()
				&& GameRun.Drawn(run.Find(TopPanelView.class)).contains("[100][" + elf + "]"));
		assertFalse(TutorialManager.GetInstance().IsRunning());
		assertNull(Message());
	}

	private GameFrameView Frame() {
		return run.Find(GameFrameView.class);
	}

	private AttackDialogView Fight() {
		return run.Find(AttackDialogView.class);
	}

	private void Tap(State button) {
		Tap(Frame().GetBottomPanelView().GetButtonGlobalVisibleRect(button));
	}

	private void Tap(Rect rect) {
		Tap(new Point(rect.centerX(), rect.centerY()));
	}

	/** A tap at a point of the game screen's window. */
	private void Tap(Point point) {
		run.Tap(run.Top().getWindow().getDecorView(), point.x, point.y);
	}

	/** Taps just past the tip of the tutorial's arrow, in the window it is drawn on. */
	private void TapArrow() {
		View view = ArrowView();
		int[] tip = ArrowTip(view);
		run.Tap(view, tip[0], tip[1]);
	}

	/** The tutorial's window (a pop-up with a message, a progress bar, Next and Exit), or null when it is not shown. */
	static View Tutorial() {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown() && root.getClass().getSimpleName().equals("PopupDecorView") && root.findViewById(R.id.progressBar) != null) {
				return root;
			}
		}
		return null;
	}

	/** The tutorial window's message, or null when it is not shown. */
	static String Message() {
		View tutorial = Tutorial();
		return tutorial == null ? null : ((TextView) tutorial.findViewById(R.id.message)).getText().toString();
	}

	/** Whether a window shows a loading spinner or draws a progress bar. */
	private static boolean Busy() {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown() && root.getWidth() > 0 && (Spinning(root) || GameRun.Drawn(root).contains("...]"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean Spinning(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (Spinning(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return view instanceof AnimationView;
	}

	private static boolean Settled(View view) {
		if (view.getVisibility() == View.GONE) {
			return true;
		}
		if (view.isLayoutRequested() || view.getAnimation() != null && !view.getAnimation().hasEnded()) {
			return false;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (!Settled(((ViewGroup) view).getChildAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** The tutorial's arrow overlay, while it is on a window, or null. */
	private static View ArrowView() {
		View view = ReflectionHelpers.getField(TutorialManager.GetInstance(), "m_tutorialView");
		return view != null && view.isAttachedToWindow() ? view : null;
	}

	/** The point just past the tip of the arrow the overlay draws (pointing down, or up when turned), or null when it draws none. */
	private static int[] ArrowTip(View view) {
		if (view == null) {
			return null;
		}
		float[] turn = new float[1];
		Rect arrow = new Rect();
		view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float degrees) {
				turn[0] = degrees;
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				arrow.set(dst);
			}
		});
		return arrow.isEmpty() ? null : new int[] {arrow.centerX(), turn[0] == 180 ? arrow.top - 2 : arrow.bottom + 2};
	}

}
