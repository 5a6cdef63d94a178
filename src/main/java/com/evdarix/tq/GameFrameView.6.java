package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.ArenaInfoDialog;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.ChatDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.LastEnemiesAndKillsDialog;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.RegisterDialog;
import com.evdarix.tq.dialog.ResurrectionLayout;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Recycler;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/*
 * View that manages the main game screen: chat dialog handling, win and kill
 * handling, dialog refreshes, and the per-tick update of timers and overlay views.
 */
public class GameFrameView extends RelativeLayout {
	private ConnectionManager				m_connectionManager				= null;

	private boolean							m_showActionRadius;

	private TQTextView						m_toolTipTextView				= null;
	private long							m_toolTipTimer					= 0;

	private long							m_teleportTimer;
	private long							m_teleportTimerLastUpdate;
	private long							m_teleportTimerStrLastUpdate;

	private long							m_cloakingTimer;
	private long							m_cloakingTimerLastUpdate;
	private long							m_cloakingTimerStrLastUpdate;

	private LinearLayout					m_chatLayout;
	private ChatDialogView					m_chatDialogView;
	private ExpandAnimation					m_chatDialogAnimation;

	private StoreDialog						m_storeDialog;



	private ArenaInfoDialog					m_arenaInfoDialog;
	private RegisterDialog					m_registerDialog;

	private AnimationView					m_loadingProgressBar;

	private boolean							m_attackButtonEnabled			= true;

	private static int						DAILY_BONUS_BLINK_INTERVAL		= 10;
	private static int						DAILY_BONUS_NUM_OF_FRAMES		= 4;
	private int								m_dailyBonusBlinkCounter;

	private View							m_arrowAnimationView;
	private long							m_arrowTimer;
	private ButtonView						m_chatDialogButton;
	private AnimationView					m_dailyBonusButton;

	private boolean							m_chatDialogIsOpened;
	private boolean							m_chatDialogIsAnimating;



	private boolean							m_isAnimatingChatButton			= false;

	private BottomPanelView					m_bottomPanelView				= null;



	private SlidingPanel					m_attackPanel;

	private SlidingPanel					m_miniAttackPanel;
	private SlidingPanel					m_resurrectionPanel;



	private ResurrectionLayout				m_resurrectionLayout;

	private TQTextView						m_teleportTimerTextView;
	private TQTextView						m_cloakingTimerTextView;

	private ButtonView						m_exitArenaButton;
	private int								m_exitArenaButtonBottomMargin;

	// ==========================================================================================================================

	private void openChatDialog() {
		// Calls made while the open or close animation runs are ignored. A new chat view is
		// inflated on every open, and onAnimationEnd recycles it after a close.
		if (!m_chatDialogIsAnimating) {
			LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_chatDialogView = (ChatDialogView) layoutInflater.inflate(R.layout.chat_dialog_layout, null, false);
			m_chatDialogView.Init(this);
			// 400 density-scaled pixels. For example, 600 on a 1.5 scale factor.
			final int width = (int) (400.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
			m_chatLayout.addView(m_chatDialogView, new LinearLayout.LayoutParams(width, m_chatDialogHeight));

			// The expand animation is built once and reused for every open.
			if (m_chatDialogAnimation == null) {
				m_chatDialogAnimation = new ExpandAnimation(m_chatLayout, 0, width);
				m_chatDialogAnimation.SetExpandHeight(false);
				m_chatDialogAnimation.setDuration(300);
			}
			StopChatButtonAnimation();
			m_chatDialogButton.SetButtonBitmap(ResourceManager.GetInstance().LoadImage(R.drawable.chat_close_btn));
			m_chatDialogIsOpened = true;

			// The animation starts only if the layout is not already expanded.
			// m_chatDialogIsAnimating stays false otherwise, so onAnimationEnd does nothing.
			if (!m_chatDialogAnimation.isEspanded()) {
				m_chatDialogIsAnimating = true;
				startAnimation(m_chatDialogAnimation);
			}
			MediaManager.GetInstance().PlaySound(R.raw.quick_action, false, null, true);
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (m_chatDialogIsAnimating) {
			m_chatDialogIsAnimating = false;
			if (!m_chatDialogIsOpened) {
				m_chatLayout.removeAllViews();
				if (m_chatDialogView != null) {
					m_chatDialogView.Recycle();
				}
				m_chatDialogView = null;
			}
			GameActivity.m_gameView.UpdateEnemiesPosition();
		}
	}

	/**
	 * The button stacks above the first visible panel, in this priority: mini attack,
	 * resurrection, teleport. If none is visible it stacks above the tooltip. Call this again
	 * whenever one of those panels shows or hides.
	 */
	private void setExitArenaButtonPosition() {
		if (m_exitArenaButton != null && m_exitArenaButton.isShown()) {
			RelativeLayout.LayoutParams arenaButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arenaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			arenaButtonParams.bottomMargin = m_exitArenaButtonBottomMargin;

			if (m_miniAttackPanel.isShown()) {
				arenaButtonParams.addRule(RelativeLayout.ABOVE, m_miniAttackPanel.getId());
			} else if (m_resurrectionPanel.isShown()) {
				arenaButtonParams.addRule(RelativeLayout.ABOVE, m_resurrectionPanel.getId());
			} else if (m_teleportPanel.isShown()) {
				arenaButtonParams.addRule(RelativeLayout.ABOVE, m_teleportPanel.getId());
			} else {
				arenaButtonParams.addRule(RelativeLayout.ABOVE, m_toolTipTextView.getId());
			}

			m_exitArenaButton.setLayoutParams(arenaButtonParams);
		}
	}

	/**
	 * The dialog is kept in m_winDialog only while the tutorial runs. The tutorial event fires 500
	 * ms after show().
	 */
	private void showWinDialog(final Dialog dialog, GameObject.Type type, long id) {
		dialog.show();

		if (TutorialManager.GetInstance().IsRunning()) {
			m_winDialog = dialog;

			GameActivity.m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TutorialManager.GetInstance().OnEvent(TutorialManager.Event.WIN_DIALOG_SHOWN);
				}
			}, 500);
		}

		if (!Player.GetInstance().IsInCombat()) {
			MediaManager.GetInstance().StopCombat();
		}
		// Music stops for the win sound and resumes when the sound completes.
		MediaManager.GetInstance().StopMusic();
		MediaManager.GetInstance().PlaySound(R.raw.win, false, null, true, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				MediaManager.GetInstance().PlayMusic();
			}
		});

		// An attack panel closes only if it targets the object that was beaten. The full attack
		// dialog is checked before the mini one.
		if (m_attackDialogView != null && m_attackDialogView.isShown()) {
			if ((type == m_attackDialogView.GetCurrentAttackeeType()) && (id == m_attackDialogView.GetCurrentAttackeeId())) {
				CloseAttackPanel();
			}
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			if ((type == m_miniAttackDialogView.GetCurrentAttackeeType()) && (id == m_miniAttackDialogView.GetCurrentAttackeeId())) {
				CloseMiniAttackPanel();
			}
		}
	}

	private void onKillEvent(MultiBearingGameObject attackeeGameObject, String weaponItemId, Vector<WorldItem> worldItems) {
		GameObject.Type attackeeType = attackeeGameObject.GetType();

		if (GameObject.Type.USER == attackeeType) {
			UserObject user = (UserObject) attackeeGameObject;

			String gender = Consts.GetElfGenderString(user.GetGender());
			String race = Consts.GetElfRaceString(user.GetRaceType());
			AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.KILL_ELF, gender, race, weaponItemId);

		} else if (GameObject.Type.CREATURE == attackeeType) {
			WorldCreatureObject creature = (WorldCreatureObject) attackeeGameObject;

			String creatureId = String.valueOf(creature.GetCreatureId());
			String creatureImageId = String.valueOf(creature.GetImageId());
			AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.KILL_CREATURE, creatureId,
					creatureImageId, weaponItemId);
		}

		if (worldItems != null && !worldItems.isEmpty()) {
			// Items are animated from a copy of the attackee's position. When any item is added,
			// the bottom panel switches to CURSOR.
			GeoPoint geoPoint = (GeoPoint) attackeeGameObject.GetGeoPoint().clone();
			if (GameActivity.m_gameView.AddItemsWithAnimation(geoPoint, worldItems, true)) {
				m_bottomPanelView.SetButtonSelected(State.CURSOR);
			}
		}
	}

	public Dialog GetWinningBattleDialog() {
		return m_winDialog;
	}

	public void RemoveWinnigBattleDialog() {
		m_winDialog = null;
	}

	public Dialog GetLastAttackersDialog() {
		return m_lastEnemisAndKillsDialog;
	}

	public void RemoveLastAttackersDialog() {
		m_lastEnemisAndKillsDialog = null;
	}

	public void CloseWinningBattleDialog() {
		if (m_winDialog != null) {
			m_winDialog.dismiss();
			m_winDialog = null;
		}
	}

	// =========================================================================================================================

	public void SendUpdateLocationAfterResurrection(MyLocationListener.Listener listener) {
		// A teleported player sends nothing. In the arena the stored position is sent to the
		// server. Outside it, the real location is fed to the listener and the player is flagged
		// to update.
		if (!m_player.IsTeleported()) {
			if (m_player.IsInArena()) {
				GeoPoint geoPoint = m_player.GetGeoPoint();
				m_connectionManager.UpdateLocation(geoPoint.GetLatitude(), geoPoint.GetLongitude(), m_player.GetBearingEnum());
			} else {
				m_player.SetNeedsToUpdateLocation(true);
				GeoPoint geoPoint = Player.GetInstance().GetRealLocation();
				listener.OnLocationChanged(geoPoint.GetLatitude(), geoPoint.GetLongitude());
			}
		}
	}

	public void OnBuyItemResponse(boolean response, UserItem userItem) {
		// A null item is reported to the store as a failure, even when response is true.
		if (m_storeDialog != null && m_storeDialog.isShowing()) {
			if (userItem != null) {
				m_storeDialog.OnBuyItemResponse(response, userItem);
			} else {
				m_storeDialog.OnBuyItemResponse(false, null);
			}
		}
		// Refresh gold and gem balance
		else if (!response) {
			m_connectionManager.SendGetUserGoldAndGems();
		}

		if (userItem != null) {
			final int itemSlot = userItem.getItemSlot().getItemSlot();
			// Only items that land in a worn slot affect the attack dialog. Empty, storage and
			// online-storage slots are skipped, as is the case where the attack dialog was never
			// created.
			if (itemSlot != ItemSlot.ItemSlotEnum.EMPTY_SPOT && itemSlot != ItemSlot.ItemSlotEnum.STORAGE
					&& itemSlot != ItemSlot.ItemSlotEnum.ONLINE_STORAGE && m_attackDialogView != null) {
				// Non-icon items change the player's drawn look, so cached player animation files
				// are dropped. A weapon can also change the action radius.
				if (!m_inventory.CheckIfItemIsIcon(itemSlot)) {
					ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
					if (userItem.getItemType().getItemType() == ItemType.ItemTypeEnum.WEAPON) {
						GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
					}
				}
				// Update visible items in attack dialog
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if (m_attackDialogView.isShown()) {
							m_attackDialogView.UpdatePlayerVisibleItems(m_inventory.CheckIfItemIsIcon(itemSlot));
						}
					}
				});
				t.start();
			}
		}
	}

	/**
	 * updateIcons false means a worn item changed, so cached animations and the action radius are
	 * rebuilt.
	 */
	public void OnInventoryUpdated(boolean updateIcons) {
		if (!updateIcons) {
			ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
			GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
		}
		if (m_attackDialogView != null && m_attackDialogView.isShown()) {
			m_attackDialogView.UpdatePlayerVisibleItems(updateIcons);
		}
	}

	/**
	 * Every panel is closed before the cached player animations are dropped.
	 */
	public void OnInventoryInitRequired() {
		CloseAllPanels();
		ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
	}

	public void OnUpdateUserVisibleItems(int dressSlot) {
		if (m_attackDialogView != null && m_attackDialogView.isShown()) {
			m_attackDialogView.UpdateVisibleItems(dressSlot);
		}
	}

	public void OnUserLevelUp(UserLeveledUp userLevelUp) {
		if (m_attackDialogView.isShown()) {
			m_attackDialogView.OnUserLevelUp(userLevelUp);
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			m_miniAttackDialogView.UpdateLevelAndDistance();
		}
	}

	/**
	 * Only the first visible dialog is notified, in this order: mini attack, attack, creature
	 * info, user info.
	 */
	public void SetDialogGameObjectIsOutOfSight() {
		if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			m_miniAttackDialogView.SetAttackeeIsOutOfSight();
		} else if (m_attackDialogView != null && m_attackDialogView.isShown()) {
			m_attackDialogView.SetAttackeeIsOutOfSight();
		} else if (m_creatureInfoDialogView != null && m_creatureInfoDialogView.isShown()) {
			m_creatureInfoDialogView.SetIsOutOfSight();
		} else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown()) {
			m_userInfoDialogView.SetIsOutOfSight();
		}
	}

	/**
	 * Same dialog priority as SetDialogGameObjectIsOutOfSight. The chat list refreshes on its own,
	 * regardless of the dialogs.
	 */
	public void UpdateDialogsDistance() {
		if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			m_miniAttackDialogView.UpdateLevelAndDistance();
		} else if (m_attackDialogView != null && m_attackDialogView.isShown()) {
			m_attackDialogView.UpdateDistance();
		} else if (m_creatureInfoDialogView != null && m_creatureInfoDialogView.isShown()) {
			m_creatureInfoDialogView.UpdateDistance();
		} else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown()) {
			m_userInfoDialogView.UpdateDistance();
		}

		if (m_chatDialogView != null && m_chatDialogView.isShown()) {
			m_chatDialogView.UpdateListAdapter(false);
		}
	}

	// Advances timers and visible views by tickTime
	public void Update(long tickTime) {
		if (m_arrowAnimationView != null && m_arrowAnimationView.isShown()) {
			m_arrowTimer += tickTime;
			// The arrow accumulates tick time and hides after 6000 ms. Once it is GONE, isShown()
			// is false, so it stops accumulating.
			if (m_arrowTimer >= 6000) {
				m_arrowAnimationView.clearAnimation();
				m_arrowAnimationView.setVisibility(GONE);
				Recycler.RecycleViewBackground(m_arrowAnimationView);
			}
		}

		m_bottomPanelView.Update(tickTime);

		if (m_outOfRangeDialogTimer > 0) {
			m_outOfRangeDialogTimer -= tickTime;
			// The out-of-range alert is dismissed only on the tick the countdown crosses zero. An
			// alert closed earlier is left alone.
			if ((m_outOfRangeDialogTimer <= 0) && (m_alertDialog != null) && m_alertDialog.isShowing()) {
				m_alertDialog.dismiss();
			}
		}

		if (m_dailyBonusButton.getVisibility() == View.VISIBLE) {
			// The counter cycles 0..9, and the button animates only while it is 0..3. That is 4
			// ticks out of every 10, which makes the button blink.
			if (m_dailyBonusBlinkCounter % DAILY_BONUS_BLINK_INTERVAL < DAILY_BONUS_NUM_OF_FRAMES) {
				m_dailyBonusButton.Update(tickTime);
			}
			++m_dailyBonusBlinkCounter;
			if (m_dailyBonusBlinkCounter == DAILY_BONUS_BLINK_INTERVAL) {
				m_dailyBonusBlinkCounter = 0;
			}
		}

		if (m_teleportTimer > 0) {
			long currentTime = System.currentTimeMillis();
			// Teleport time runs on the wall clock, not on tickTime. The first decrement subtracts
			// from m_teleportTimerLastUpdate, so that field must hold the start time whenever the
			// timer is armed.
			m_teleportTimer -= (long) (currentTime - m_teleportTimerLastUpdate);
			m_teleportTimerLastUpdate = currentTime;

			if (currentTime - m_teleportTimerStrLastUpdate >= 1000) {
				setTeleportTimerText();
				m_teleportTimerStrLastUpdate = currentTime;

				// Integer division, so 10999 ms gives 10 and starts the warning. Over the last ten
				// or so seconds the text flips between the two colours and beeps once per text
				// refresh, which is about once a second.
				if (m_teleportTimer / 1000 <= 10) {
					if (m_teleportTimerTextView.getTextColors().getDefaultColor() == m_timerColor) {
						m_teleportTimerTextView.setTextColor(m_timerRedColor);
					} else {
						m_teleportTimerTextView.setTextColor(m_timerColor);
					}
					MediaManager.GetInstance().PlaySound(R.raw.beep, false, null, true);
				}
			}
		} else if (m_teleportTimerLastUpdate != 0) {
			m_teleportTimerLastUpdate = 0;
			m_teleportTimerTextView.setVisibility(View.GONE);
			GameActivity.m_gameView.UpdateEnemiesPosition();
		}

		if (m_cloakingTimer > 0) {
			long currentTime = System.currentTimeMillis();
			// Same wall-clock countdown as the teleport timer. m_cloakingTimerLastUpdate must hold
			// the start time when the timer is armed.
			m_cloakingTimer -= (long) (currentTime - m_cloakingTimerLastUpdate);
			m_cloakingTimerLastUpdate = currentTime;

			if (currentTime - m_cloakingTimerStrLastUpdate >= 1000) {
				setCloakingTimerText();
				m_cloakingTimerStrLastUpdate = currentTime;

				if (m_cloakingTimer / 1000 <= 10) {
					if (m_cloakingTimerTextView.getTextColors().getDefaultColor() == m_timerColor) {
						m_cloakingTimerTextView.setTextColor(m_timerRedColor);
					} else {
						m_cloakingTimerTextView.setTextColor(m_timerColor);
					}
					MediaManager.GetInstance().PlaySound(R.raw.beep, false, null, true);
				}
			}
		} else if (m_cloakingTimerLastUpdate != 0) {
			m_cloakingTimerLastUpdate = 0;
			m_cloakingTimerTextView.setVisibility(View.GONE);
			GameActivity.m_gameView.UpdateEnemiesPosition();
		}

		if (m_toolTipTimer > 0) {
			// When the countdown first reaches zero or below, the tooltip is hidden once.
			m_toolTipTimer -= (long) tickTime;
			if (m_toolTipTimer <= 0) {
				hideToolTip();
			}
		}

		if (m_loadingProgressBar.isShown()) {
			m_loadingProgressBar.Update(tickTime);
		}

		// If AttackDialog is shown then update it
		if (m_attackPanel.isShown()) {
			m_attackDialogView.Update(tickTime);
		}
		// If MiniAttackDialog is shown then update it
		if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			m_miniAttackDialogView.Update(tickTime);
		}

		if (m_storeDialog != null && m_storeDialog.isShowing()) {
			m_storeDialog.Update(tickTime);
		}

		if (m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing()) {
			m_arenaInfoDialog.Update(tickTime);
		}

		m_timerView.Update(tickTime);

		if (m_resurrectionLayout != null && m_resurrectionLayout.isShown()) {
			m_resurrectionLayout.Update(tickTime);
		}

		if (m_exitArenaButton != null && m_exitArenaButton.isShown()) {
			SpriteButton spriteButton = m_exitArenaButton.GetSpriteButton();
			if (spriteButton != null) {
				spriteButton.Update(tickTime);
			}
		}

		if (m_chatDialogView != null && m_chatDialogView.isShown()) {
			m_chatDialogView.Update(tickTime);
		}
		if (m_isAnimatingChatButton && m_chatDialogButton != null && m_chatDialogButton.isShown()) {
			m_chatDialogButton.Update(tickTime);
		}

		if (m_registerDialog != null && m_registerDialog.isShowing()) {
			m_registerDialog.Update(tickTime);
		}

		if (m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()) {
			m_lastEnemisAndKillsDialog.Update(tickTime);
		}
	}

	/**
	 * Advances only the timer view, without the rest of Update.
	 */
	public void UpdateTimer(long lastSlice) {
		m_timerView.Update(lastSlice);
	}

	/**
	 * The flag records the state. The mini attack dialog is updated only if it exists.
	 */
	public void EnableAttacksButton(boolean enable) {
		m_attackButtonEnabled = enable;
		m_attackDialogView.EnableAttackButton(enable);
		if (m_miniAttackDialogView != null) {
			m_miniAttackDialogView.EnableAttackButton(enable);
		}
	}

	public boolean IsTeleportPanelShown() {
		return m_teleportPanel.isShown();
	}

	public enum State {
		CURSOR, ATTACK, DIG, SCAN, MINI_TELEPORT, TELEPORT
	};

	private Player							m_player				= null;
	private SlidingPanel					m_teleportPanel;
	private State							m_state;
	private Context							m_context;

	private TimerView						m_timerView;

	private TQDialog						m_alertDialog;
	private long							m_outOfRangeDialogTimer;
	private Dialog							m_winDialog;
	private LastEnemiesAndKillsDialog		m_lastEnemisAndKillsDialog;

	private UserInfoDialogView				m_userInfoDialogView;
	private CreatureInfoDialogView			m_creatureInfoDialogView;
	private MiniAttackDialogView			m_miniAttackDialogView;
	private AttackDialogView				m_attackDialogView;

	private int								m_chatDialogHeight;
	private Inventory						m_inventory;

	private int								m_timerColor;
	private int								m_timerRedColor;
}
