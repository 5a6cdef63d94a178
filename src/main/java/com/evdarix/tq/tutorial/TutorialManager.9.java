package com.evdarix.tq.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.GameFrameView;

/**
 * Tracks the current tutorial phase and draws a guiding arrow over the game frame.
 */
public class TutorialManager {
	private GameFrameView m_gameFrameView = null;
	private boolean m_drawArrow = false;
	private Bitmap m_2dArrow = null;
	private Bitmap m_3dArrow = null;
	private AnimatedSprite m_animatedArrow = null;
	private TutorialPhase m_currentPhase;
	/**
	 * Degrees, as taken by Canvas.rotate.
	 */
	private float m_rotateAngle;

	/**
	 * Turns arrow drawing on; m_animatedArrow must already exist.
	 */
	public void ShowArrowAtLocation(int x, int y, boolean using2DArrow) {
		m_drawArrow = true;
		if (using2DArrow)
			m_animatedArrow.Init(m_2dArrow, 7, 4);
		else
			m_animatedArrow.Init(m_3dArrow, 7, 4);
		// Centres the arrow vertically on y: with a scaled height of 64, its top goes to y - 32.
		m_animatedArrow.SetPosition(x, y - m_animatedArrow.GetScaledHeight() / 2);
	}

	/**
	 * True only while the tutorial waits for a tap on an item.
	 */
	public boolean NeedToFlickerPickActionItem() {
		return (TutorialPhase.PICK_ITEM_TAP_ON_ITEM == m_currentPhase);
	}

	public boolean NeedToFlickerInfoActionItem() {
		return (TutorialPhase.CREATURE_INFO_TAP_ON_CREATURE == m_currentPhase
				|| TutorialPhase.ITEM_INFO_SELECT_ITEM == m_currentPhase);
	}

	public boolean NeedToFlickerAttackActionItem() {
		return (TutorialPhase.MINI_ATTACK_DIALOG_DESC == m_currentPhase);
	}

	public enum Event {
		SELECT_CURSOR_STATE, SELECT_ATTACK_STATE, SELECT_DIG_STATE, SELECT_SCAN_STATE, SELECT_MINI_TELEPORT_STATE, BUILD_CURSOR_QA, OPEN_CURSOR_QA_WITHOUT_CREATURE_OR_ELVES, OPEN_CURSOR_QA_WITHOUT_ITEM, OPEN_CURSOR_QA, OPEN_ATTACK_DIALOG, SELECT_INFO_ACTION, SELECT_PICK_ACTION, TAP_ON_MAP, TAP_ON_ITEM, TAP_ON_CREATURE, DRAG_MAP, ZOOM_MAP, CLICK_ON_CENTER_MAP, CLICK_ON_MENU_BTN, CLICK_ON_TOP_PANEL, CLICK_ON_ACHIEVEMENT_INFO, CLICK_ON_LAST_ATTACKERS, CLICK_ON_PROFILE, CLICK_ON_ACHIEVEMENTS, CLICK_ON_OPTIONS, CLICK_ON_STORE, CLICK_ON_INVENTORY, CLICK_ON_LOG_OUT, CLICK_ON_CLOSE, CLICK_ON_BACK_KEY, CLICK_ON_EXIT_GAME, CLICK_ON_ATTACK, CLICK_ON_MINIMIZE, CLICK_ON_LOCATE, CLICK_ON_DEFENSE_TARGET_HEAD, CLICK_ON_DEFENSE_TARGET_BODY, CLICK_ON_DEFENSE_TARGET_LEGS, CLICK_ON_ATTACK_TARGET_HEAD, CLICK_ON_ATTACK_TARGET_BODY, CLICK_ON_ATTACK_TARGET_LEGS, CLICK_ON_MAXIMIZE, SELECT_ITEM_FROM_EQUIPPED, DESELECT_ITEM_FROM_EQUIPPED, SELECT_ITEM_FROM_OFFLINE_STORAGE, DESELECT_ITEM_FROM_OFFLINE_STORAGE, SELECT_ITEM_FROM_ONLINE_STORAGE, DESELECT_ITEM_FROM_ONLINE_STORAGE, ON_ITEM_SELECTED_IN_INVENTORY, PLACE_ITEM_IN_EQUIPPED, PLACE_ITEM_IN_OFFLINE_STORAGE, PLACE_ITEM_IN_ONLINE_STORAGE, FINISHED_PLACE_ITEM_IN_EQUIPPED, FINISHED_PLACE_ITEM_IN_OFFLINE_STORAGE, FINISHED_PLACE_ITEM_IN_ONLINE_STORAGE, CLICK_ON_OFFLINE_STORAGE, CLICK_ON_ONLINE_STORAGE, CLICK_ON_ITEM_INFO, CLICK_ON_DROP_ITEM, CLICK_ON_SELL_ITEM, CLICK_ON_USE_ITEM, CLICK_ON_PICK_ITEM, CLICK_ON_SAVE_INVENTORY, CLICK_ON_EXPAND_STORAGE, CLICK_ON_COLLAPSE_STORAGE, TELEPORT_FINISHED, USE_ITEM_FINISHED, ATTACK_CREATURE_FINISHED, WORLD_CREATURE_ATTACK_FINISHED, USER_ATTACK_FINISHED, WIN_DIALOG_SHOWN, CLICK_ON_CHANGE_HOME, ITEM_INFO_ON_LAYOUT, INVENTORY_ON_FIRST_DRAW, LAST_ATTACKER_ON_SHOWN, ON_SELECT_DIFFERENT_ENEMY, ON_YOU_ARE_DEAD_DIALOG_SHOWN, CLICK_ON_BUY, CLICK_ON_BUY_AND_USE, CLICK_ON_MINOR_RESURRECTION, CLICK_ON_MINOR_INSTANT_RESURRECTION, CLICK_ON_MINOR_TELEPORTATION, BUY_ITEM_FINISHED, SELECT_RESURRECTION_SPELL, MAP_CENTERED, CLICK_ON_ARENAS, CLICK_ON_ENTER_ARENA, CLICK_ON_EXIT_ARENA, OTHER_EVENT

	};

	public enum TutorialPhase

	{
		WELCOME, SCAN_FOR_ITEMS_SELECT_STATE, SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION, SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION, SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN, CREATURE_INFO_SELECT_HAND_CURSOR, CREATURE_INFO_TAP_ON_CREATURE, CREATURE_INFO_SELECT_INFO_ACTION, CREATURE_INFO_SELECT_CREATURE, CREATURE_INFO_SENSE_RANGE, DIG_SELECT_STATE, DIG_SELECT_DIG_LOCATION, DIG_SELECT_DIG_LOCATION_AGAIN, PICK_ITEM_TAP_ON_ITEM, PICK_ITEM_CLICK_ON_PICK, PICK_ITEM_SELECT_ITEM, MINI_TELEPORT_SELECT_STATE, MINI_TELEPORT_SELECT_LOCATION, MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE, ATTACK_SELECT_STATE, ATTACK_SELECT_TARGET, ATTACK_DIALOG_DESCRIPTION, ATTACK_SELECT_DEFENSE_TARGET, ATTACK_SELECT_ATTACK_TARGET, ATTACK_DO_ATTACK, ATTACK_TIMER_DESCRIPTION, INVENTORY_OPEN_INVENTORY, INVENTORY_OPEN_ONLINE_STORAGE, INVENTORY_SELECT_HEALING_SPELL, INVENTORY_OPEN_OFFLINE_STORAGE, INVENTORY_MOVE_SPELL, INVENTORY_SAVE, INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE, INVENTORY_USE_SPELL, ATTACK_SELECT_OTHER_ATTACK_TARGET, ATTACK_DO_SECOND_ATTACK, WIN_BATTLE_DIALOG, ITEM_INFO_SELECT_STATE, ITEM_INFO_SELECT_ITEM, ITEM_INFO_SELECT_INFO, ITEM_INFO_DIALOG, SELL_ITEM_OPEN_INVENTORY, SELL_ITEM_SELECT_ITEM, SELL_ITEM_SELL, UNDER_ATTACK, LAST_ATTACKERS, LAST_ATTACKERS_SELECT_LAST_ATTACKER, USER_INFO_DIALOG, SWITCH_TO_MINI_ATTACK_DIALOG, MINI_ATTACK_DIALOG_DESC, MINI_ATTACK_DIALOG_ATTACK, YOU_ARE_DEAD, STORE_DIALOG, STORE_DIALOG_INSTANT_RESURRECTION_DESC, STORE_DIALOG_BUY, TELEPORT_BUY_ITEM_SELECT, TELEPORT_BUY_ITEM_BUY, STORE_DIALOG_INVENTORY, INVENTORY_SELECT_RESURRECTION, INVENTORY_USE_RESURRECTION, USERS_GO_TO_ARENA, ARENAS_DIALOG_DESC, IN_ARENA, EXIT_ARENA, FINISH
	}

	private class TutorialView extends View {

		public TutorialView(Context context) {
			super(context);
			// Starts disabled, so onTouchEvent ignores every touch until the view is enabled.
			setEnabled(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (m_drawArrow) {
				// Only a positive angle is applied; zero or negative angles draw the arrow
				// unrotated.
				if (m_rotateAngle > 0) {
					// Save and restore keep the rotation from leaking into anything drawn later on
					// this canvas.
					canvas.save();
					Rect matrix = m_animatedArrow.GetDestRect();
					// Pivots on the arrow's own centre so it turns in place instead of swinging
					// around the canvas origin.
					canvas.rotate(m_rotateAngle, matrix.exactCenterX(), matrix.exactCenterY());
					m_animatedArrow.Draw(canvas);
					canvas.restore();
				} else
					m_animatedArrow.Draw(canvas);
			}
		}

		// Tapping the arrow during the sense-range step closes the creature info panel
		public boolean onTouchEvent(MotionEvent event) {
			if (isEnabled()) {
				int action = event.getAction();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					Rect rect = m_animatedArrow.GetDestRect();
					// The phase check comes first in intent: outside CREATURE_INFO_SENSE_RANGE a
					// hit on the arrow does nothing. Coordinates are truncated to whole pixels.
					if (null != rect && TutorialPhase.CREATURE_INFO_SENSE_RANGE == m_currentPhase && rect.contains((int) event.getX(), (int) event.getY())) {
						// The panel is closed before the tutorial is told the dialog closed.
						m_gameFrameView.CloseCurrentPanel();
						onCloseCreatureInfoDialog();
					}
					break;
				default:
					break;
				}
			}

			// Always returns false, even after a hit on the arrow, so the touch is never consumed
			// and reaches the views beneath.
			return false;
		}
	}

}
