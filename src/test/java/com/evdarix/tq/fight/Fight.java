package com.evdarix.tq.fight;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.tq.BottomPanelView;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.GameRun;
import com.evdarix.tq.GameObject;
import com.evdarix.tq.GameView;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.R;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.MiniAttackDialogView;

/** What a player does in a fight: picks ATTACK mode and taps the enemy on the map, and attacks again after each cooldown. */
class Fight {

	private final GameRun m_run;

	Fight(GameRun run) {
		m_run = run;
	}

	/** ATTACK mode, then a tap on the enemy on the map. */
	void Attack(GameObject enemy) {
		Tap(m_run.Find(BottomPanelView.class).GetButtonGlobalVisibleRect(GameFrameView.State.ATTACK));
		Rect at = enemy.GetDestRect();
		m_run.Tap(m_run.Find(GameView.class), at.centerX(), at.centerY());
		m_run.Run(200);
	}

	/** The creature, or with a user id the elf, once drawn on the map; else null. */
	GameObject Shown(long id, boolean user) {
		GameView map = m_run.Find(GameView.class);
		GameObject enemy = map == null ? null : user ? map.GetUserObject(id) : map.GetWorldCreatureObject(id);
		return enemy != null && !enemy.GetDestRect().isEmpty() ? enemy : null;
	}

	/** A tap at the middle of a rectangle of the window. */
	void Tap(Rect window) {
		m_run.Tap(m_run.Top().getWindow().getDecorView(), window.centerX(), window.centerY());
		m_run.Run(200);
	}

	/** Attacks from the attack dialog shown, full or mini, after each cooldown until the screen shows the text. */
	void Until(String what, String text) {
		GameFrameView frame = m_run.Find(GameFrameView.class);
		for (int i = 0; i < 20 && !m_run.Screen().contains(text); i++) {
			m_run.Until("the cooldown", () -> frame.GetCoolDown() <= 0);
			AttackDialogView full = m_run.Find(AttackDialogView.class);
			if (full.isShown()) {
				Tap(full.GetAttackButtonDstRect());
			} else {
				m_run.Tap(m_run.Find(MiniAttackDialogView.class).findViewById(R.id.attackButton));
			}
			m_run.Run(1500);
		}
		if (!m_run.Screen().contains(text)) {
			throw new AssertionError("No " + what + ": " + m_run.Screen());
		}
	}

	/** Opens the inventory unless open, taps the item in the backpack's first row, column x, and its use button. */
	void Use(int x) {
		Inventory inventory = m_run.Find(Inventory.class);
		if (inventory == null || !inventory.isShown()) {
			m_run.Tap(m_run.Top().findViewById(6)); // the inventory button
			m_run.Run(200);
			inventory = m_run.Find(Inventory.class);
		}
		View backpack = ((ViewGroup) ((ViewGroup) inventory.findViewById(R.id.storageScrollView)).getChildAt(0)).getChildAt(0);
		Inventory open = inventory;
		m_run.Until("the backpack", () -> open.IsInit() && open.isShown() && backpack.getWidth() > 0);
		m_run.Run(500);
		m_run.Tap(backpack, (2 * x + 1) * backpack.getWidth() / 10f, backpack.getHeight() / 8f);
		m_run.Run(100);
		m_run.Tap(R.id.useButton);
	}
}
