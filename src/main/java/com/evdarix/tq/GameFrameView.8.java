package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.LevelUpDialogView;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.PlayerInfoDialogView;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.CollectDailyBonusRequest;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Game screen frame that owns the sliding panels, the top and bottom bars and the timer, and sends
 * server responses to whichever attack or info dialog is open.
 */
public class GameFrameView extends RelativeLayout
{
	private  AttackDialogView					m_attackDialogView;
	private  MiniAttackDialogView				m_miniAttackDialogView;
	private  SlidingPanel 						m_attackPanel;
	private  SlidingPanel 						m_miniAttackPanel;
	private  SlidingPanel 						m_infoDialogPanel;
	private  SlidingPanel 						m_itemInfoDialogPanel;
	private  SlidingPanel 						m_inventoryPanel;
	private  TopPanelView					 	m_topPanelView;
	private  ButtonView							m_centerButton;
	private  AnimationView  					m_dailyBonusButton;
	private  BottomPanelView					m_bottomPanelView;
	private  TimerView		                    m_timerView;
	private  Player		                        m_player;
	private  PlayerInfoDialogView				m_playerInfoDialogView;
	private  UserInfoDialogView					m_userInfoDialogView;
	private  ItemInfoDialogView					m_itemInfoDialogView;
	private  TQTextView							m_toolTipTextView;
	private  boolean							m_showMiniAttackDialog;
	private  TQProgressDialog					m_progressDialog;
	private  CreatureInfoDialogView				m_creatureInfoDialogView;
	private  ConnectionManager					m_connectionManager;
	private  Context							m_context;
	private  Runnable							m_levelUpDialogOnDismissRunnable;
	private  ItemInfoDialogView.OnCloseListener	m_onCloseListener;
	private  Inventory							m_inventory;
	private  int								m_defenseTarget;
	private  int								m_attackTarget;
	private  boolean 							m_attackButtonEnabled = true;
	
	
	
	public enum State
	{	
		CURSOR,
		ATTACK,
		DIG,
		SCAN,
		MINI_TELEPORT,
		TELEPORT;
	}
	
	
	/**
	 * Opens the mini attack panel on the given target. It replaces the full attack panel if that
	 * one is showing.
	 */
	public void OpenMiniAttackPanel(MultiBearingGameObject attackeeGameObject, int defenseTarget, int attackTarget, boolean attackeeIsOutOfSight, String openedFrom)
	{
		// Closing the full panel also makes the map and game views visible again and puts the top
		// button back to MENU.
		if (m_attackPanel.isShown())
		{
			GameActivity.m_mapView.setVisibility(VISIBLE);
			GameActivity.m_gameView.setVisibility(VISIBLE);	
			
			m_attackPanel.Close();
			m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
		}			
		
		m_showMiniAttackDialog = true;
		// The mini dialog view is created once and reused. The defense and attack targets passed
		// in are applied only on that first creation.
		if (m_miniAttackDialogView == null)
		{
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the panel as parent but attachToRoot false gives the view the panel's
			// layout params without adding it. It is added explicitly on the next line.
			m_miniAttackDialogView = (MiniAttackDialogView) inflater.inflate(R.layout.mini_attack_dialog,  m_miniAttackPanel,  false);
			m_miniAttackDialogView.SetGameFrameView(this);
			m_miniAttackDialogView.SetDefenseAndAttackTargets(defenseTarget, attackTarget);
			m_miniAttackPanel.addView(m_miniAttackDialogView);
		}
		
		// The view is reused, so the enabled state and the attackee are set again on every call.
		m_miniAttackDialogView.EnableAttackButton(m_attackButtonEnabled);
		m_miniAttackDialogView.SetAttackee(attackeeGameObject);
		// Opening and logging happen only when the panel is not already shown, so repeated calls
		// for a new target log once.
		if(!m_miniAttackPanel.isShown())
		{
			m_miniAttackPanel.Open();	
			m_bottomPanelView.SetButtonSelected(State.CURSOR);
			// Analytics events are skipped while the tutorial runs, here and in the other open
			// methods.
			if(!TutorialManager.GetInstance().IsRunning())
			{
				Map<String, String> params = FlurryUtil.GetClearedMap();
				params.put("Opened from", openedFrom);
				FlurryUtil.LogEvent("Open mini attack dialog.", params, true);	
			}	
		}
		
		
		if (attackeeIsOutOfSight)
		{
			m_miniAttackDialogView.SetAttackeeIsOutOfSight();
		}
	}
	
	
	private void sendCollectDailyBonus()
	{
		CollectDailyBonusRequest request = CollectDailyBonusRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(m_connectionManager.GetUserId()).build();								
		
		// The button is hidden and the progress dialog shown only after a successful send. On
		// failure the button stays, so the user can try again.
		if ( m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.COLLECT_DAILY_BONUS_REQUEST, request))
		{
			m_dailyBonusButton.setEnabled(false);
			m_dailyBonusButton.setVisibility(View.GONE);
		
			GameActivity.m_gameView.UpdateEnemiesPosition();
			if(!m_progressDialog.isShowing())
			{
				m_progressDialog.show();
			}	
		}
		else
		{
			ShowDialog(6);
		}
	}
	
	
	public void OpenInventoryPanel(String openedFrom)
	{
		m_attackDialogView.isShown();

		boolean result = true;  
		// Storage is requested only once, while the inventory is not initialised. The panel opens
		// without waiting for the reply.
		if (!m_inventory.IsInit())
		{
			if (!(result = m_connectionManager.SendGetUserStorage()))
			{
				ShowDialog(6);
				return;
			}
		}
		
		if (result)
		{
			m_inventoryPanel.Open();
			m_topPanelView.SetButtonState(TopPanelView.ButtonState.CLOSE);
			m_centerButton.setVisibility(View.GONE);
			m_bottomPanelView.setVisibility(View.GONE);
			m_toolTipTextView.setVisibility(View.INVISIBLE);
			if(!TutorialManager.GetInstance().IsRunning())
			{
				Map<String, String> params = FlurryUtil.GetClearedMap();
				params.put("Opened from", openedFrom);
				FlurryUtil.LogEvent("Open inventory.", params, true);
			}
		}
	}
	
	
	public void OpenItemInfoDialog(String action, ButtonView[] buttonViews, String OpenedFrom)
	{
		if (!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", OpenedFrom);
			FlurryUtil.LogEvent("Open item info dialog.", params, true);
		}
		m_itemInfoDialogView.Init(action, buttonViews);
		m_itemInfoDialogPanel.Open();
	}
	
	
	/**
	 * The listener is stored before delegating. CloseItemInfoDialog calls it once and then clears
	 * it.
	 */
	public void OpenItemInfoDialog(String name, ButtonView[] buttonViews, String openedFrom, ItemInfoDialogView.OnCloseListener onCloseListener)
	{
		m_onCloseListener = onCloseListener;
		OpenItemInfoDialog(name, buttonViews, openedFrom);
	}
	
	
	public void OpenCreatureInfoDialog(WorldCreatureObject worldCreatureObject, String openedFrom)
	{
		// The attack button is left out when this creature is already the current dialog object,
		// matched by type and id. A null creature keeps the button.
		boolean addAttackButton = true;
		if ((worldCreatureObject != null) &&
			(GetCurrentDialogGameObjectType() == worldCreatureObject.GetType()) &&
			(GetCurrentDialogGameObjectId() == worldCreatureObject.GetId()))
		{
			addAttackButton = false;
		}
		
		if(!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", openedFrom);
			FlurryUtil.LogEvent("Open creature info dialog.", params, true);	
		}
		
		// A new view is built on every call and added to the info panel. The params of -1 are
		// MATCH_PARENT for both width and height.
		m_creatureInfoDialogView = new CreatureInfoDialogView(m_context.getApplicationContext(), this, addAttackButton);
		m_creatureInfoDialogView.Init(worldCreatureObject);
		m_creatureInfoDialogView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		m_infoDialogPanel.addView(m_creatureInfoDialogView);
		m_infoDialogPanel.Open();
	}
	
	
	public void OpenCreatureLastKill(long creatureId, String creatureName, int imageId, WorldCreatureObject worldCreatureObject,String openedFrom)
	{
		
		boolean addAttackButton = true;
		if ((worldCreatureObject != null) &&
			(GetCurrentDialogGameObjectType() == worldCreatureObject.GetType()) &&
			(GetCurrentDialogGameObjectId() == worldCreatureObject.GetId()))
		{
			addAttackButton = false;
		}
		
		if(!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", openedFrom);
			FlurryUtil.LogEvent("Open creature info dialog.", params, true);	
		}
		
		m_creatureInfoDialogView = new CreatureInfoDialogView(m_context.getApplicationContext(), this,addAttackButton);
		m_creatureInfoDialogView.InitCreatureLastKill(creatureId, creatureName, imageId, worldCreatureObject);
		m_creatureInfoDialogView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		m_infoDialogPanel.addView(m_creatureInfoDialogView);
		m_infoDialogPanel.Open();
	}
	
	
	public void OpenUserInfoDialog(UserObject user, String openedFrom)
	{	
		boolean addAttackButton = true;
		if ((user != null) &&
			(GetCurrentDialogGameObjectType() == user.GetType()) &&
			(GetCurrentDialogGameObjectId() == user.GetId()))
		{
			addAttackButton = false;
		}
		
		if(!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", openedFrom);
			FlurryUtil.LogEvent("Open an other player info dialog.", params, true);	
		}
		
		m_userInfoDialogView = new UserInfoDialogView(m_context.getApplicationContext(), this, addAttackButton, false, null);
		m_userInfoDialogView.Init(user);
		m_userInfoDialogView.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
		m_infoDialogPanel.addView(m_userInfoDialogView);
		m_infoDialogPanel.Open();
	}
	
	
	public void OpenUserInfoDialogLastKill(long userId, String userName, int gender, int race, String openedFrom)
	{
		if(!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", openedFrom);
			FlurryUtil.LogEvent("Open an other player info dialog.", params, true);	
		}
		// A last-kill user dialog is always built without an attack button.
		m_userInfoDialogView = new UserInfoDialogView(m_context.getApplicationContext(), this, false, false, null);
		m_userInfoDialogView.InitUserLastKill(userId, userName, gender, race);
		m_userInfoDialogView.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
		m_infoDialogPanel.addView(m_userInfoDialogView);
		m_infoDialogPanel.Open();
	}
	
	
	public void OpenLevelUpDialogView(UserLeveledUp userLeveledUp)
	{
		MediaManager.GetInstance().PlaySound(R.raw.level_up,false, null, true);
		Dialog dialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// On dismiss, tops the active achievements back up to four. For example, with 1 active, 3
		// are activated and 3 bouncing arrows are added. With four or more, nothing is added, and
		// a null list counts as zero.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{	
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				AchievementsManager achievementsManager = AchievementsManager.GetInstance();
				ArrayList<Achievement> currentActiveAchievements = achievementsManager.GetActiveAchievements();
				int currentNumOfActiveAchievements = currentActiveAchievements != null ? currentActiveAchievements.size() : 0;
				// Fill the active achievements up to four
				int numOfAchievementsToAdd = 4 - currentNumOfActiveAchievements;
				if (numOfAchievementsToAdd > 0)
				{
					int playerLevel = Player.GetInstance().GetLevel();
					for (int i = 0; i < numOfAchievementsToAdd; i++)
					{
						achievementsManager.ActivateNextAchievement(playerLevel, false);
					}
					SetAddBouncingArrows(numOfAchievementsToAdd);
					InitAchievementsViews();
				}				

				// The runnable runs at most once per assignment and is cleared so a later level-up
				// dialog does not repeat it.
				if (m_levelUpDialogOnDismissRunnable != null)
				{
					m_levelUpDialogOnDismissRunnable.run();
					m_levelUpDialogOnDismissRunnable = null;
				}

				m_inventory.OnPlayerLevelUp();
			}
		});
		LevelUpDialogView levelUpDialogView = new LevelUpDialogView(m_context.getApplicationContext(), dialog);
		levelUpDialogView.Init(userLeveledUp);
		RelativeLayout layout = new RelativeLayout(m_context.getApplicationContext());
		// LayoutParams here resolves to RelativeLayout.LayoutParams because this class extends
		// RelativeLayout, which is what makes addRule and CENTER_IN_PARENT available.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		levelUpDialogView.setLayoutParams(params);
		// The wrapper layout fills the whole dialog, so CENTER_IN_PARENT centers the wrap-content
		// level-up view on screen.
		dialog.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.addView(levelUpDialogView);
		dialog.show();	
	}
	
	
	public void OpenPlayerInfoDialog(String openedFrom)
	{	
		m_playerInfoDialogView = new PlayerInfoDialogView(m_context, this,null);
		m_infoDialogPanel.addView(m_playerInfoDialogView);
		m_infoDialogPanel.Open();
		if(!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", openedFrom);
			FlurryUtil.LogEvent("Open profile.", params, true);	
		}
	}
	
	
	public void OnGetItemInfo(GetItemInfoResponse getItemInfoResponse)
	{
		m_itemInfoDialogView.SetItemInfo(getItemInfoResponse.getItem());
	}
	
	
	/**
	 * The full attack panel takes precedence. Otherwise an open user info dialog is refreshed only
	 * when the response names that same user and the user is still in the game view.
	 */
	public void OnUseSpellResponse(final UseSpellResponse useSpellResponse)
	{	
		if (m_attackPanel.isShown())
		{
			m_attackDialogView.OnUseSpell(useSpellResponse);
		}
		else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown() && useSpellResponse.hasUserId())
		{
			int userId = useSpellResponse.getUserId();
			if (userId == m_userInfoDialogView.GetUserId())
			{
				UserObject userObject = GameActivity.m_gameView.GetUserObject(userId);
				if (userObject != null)
				{
					m_userInfoDialogView.UpdateUserObject(userObject);
				}
			}
		}
		
		// The teleport timer is set only for a response without a user id that carries an op-until
		// time.
		if (!useSpellResponse.hasUserId() && useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.TELEPORTATION && useSpellResponse.hasOpUntil())
		{
			SetTeleportTimer(useSpellResponse.getOpUntil());
		}
	}
	
	
	public void OnPlayerUseSpell(final UseSpellResponse useSpellResponse, final int targetHp)
	{	
		if (m_attackPanel.isShown())
		{
			m_attackDialogView.OnPlayerUseSpell(useSpellResponse, targetHp);
		}
		
		// For the player's own spell there is no user id check. Any teleportation with op-until
		// sets the timer.
		if (useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.TELEPORTATION && useSpellResponse.hasOpUntil())
		{
			SetTeleportTimer(useSpellResponse.getOpUntil());
		}
	}

	
	public void OnUserStopInvisibility(int userId)
	{
		if (m_attackPanel.isShown())
		{
			m_attackDialogView.OnUserStopInvisibility(userId);
		}
	}
	
	
	public void CloseItemInfoDialog()
	{
		if(m_itemInfoDialogPanel.isShown()) 
		{
			m_itemInfoDialogPanel.Close();
			// The close listener fires only if the panel was actually shown.
			if (m_onCloseListener != null)
			{
				m_onCloseListener.OnClose();
				m_onCloseListener = null;
			}
		}
	}
	
	
	public boolean IsInventoryOpened()
	{
			return m_inventoryPanel.isShown();
	}
	
	
	public boolean IsAttackDialogOpened()
	{
			return (m_attackDialogView != null && m_attackDialogView.isShown());
	}
	
	
	public boolean IsOneOfAttackDialogsOpened()
	{
		return ((m_attackDialogView != null && m_attackDialogView.isShown()) || 
				(m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()));
	}
	
	
	public Rect GetTimerViewGlobalVisibleRect()
	{
		Rect rect = new Rect();
		m_timerView.getGlobalVisibleRect(rect);
		return rect;
	}
	
	
	/**
	 * Stores the targets without logging, unlike SetDefenseAndAttackeTarget.
	 */
	public void SetCooldownAndTargets(int timeToWait, int defenseTarget, int attackTarget)
	{
		m_defenseTarget = defenseTarget;
		m_attackTarget = attackTarget;
		m_timerView.SetCooldDown(timeToWait);
	}
	

	public void SetCoolDown(int value)
	{
		m_timerView.SetCooldDown(value);
	}
	
	public long GetCoolDown()
	{
		return m_timerView.GetCoolDownTimer();
	}
	
	public long GetFullCoolDown()
	{
		return m_timerView.GetFullCoolDownTimer();
	}
	
	public long GetTeleportCooldown()
	{
		return m_bottomPanelView.GetCoolDown();
	}

	/**
	 * Logs only the areas that changed, and only outside the tutorial. The comparison must run
	 * before the fields are overwritten below.
	 */
	public	void SetDefenseAndAttackeTarget(int defenseTarget, int attackTarget)
	{
		if (!TutorialManager.GetInstance().IsRunning())
		{
			if (m_defenseTarget != defenseTarget)
			{
				Map<String, String> params = FlurryUtil.GetClearedMap();
				params.put("Defense area", AttackTarget.AttackTargetEnum.getStringValue(defenseTarget));
				FlurryUtil.LogEvent("Switch defense area.", params);
			}
			if (m_attackTarget != attackTarget)
			{
				Map<String, String> params = FlurryUtil.GetClearedMap();
				params.put("Offense area", AttackTarget.AttackTargetEnum.getStringValue(attackTarget));
				FlurryUtil.LogEvent("Switch offense area.", params);
			}
		}
		
		
		m_defenseTarget = defenseTarget;
		m_attackTarget = attackTarget;
	}
	
	
	/**
	 * A full attack panel takes precedence over the mini dialog. With neither open, only attacks
	 * made by this player are handled here.
	 */
	public void OnAttackCreature(AttackCreatureResponse attackCreatureResponse)
	{
		if (m_attackPanel.isShown())
		{
			m_attackDialogView.OnAttackCreature(attackCreatureResponse);
		}
		else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown())
		{
			m_miniAttackDialogView.OnAttackCreature(attackCreatureResponse);
		}
		else if (attackCreatureResponse.getAttackerId() == m_player.GetId())
		{
			// "0" is the weapon id passed on when no weapon is equipped.
			String weaponItemId = "0";
			UserItem weapon = m_inventory.GetWeapon();
			if (weapon != null)
			{
				weaponItemId = String.valueOf(weapon.getItemId());
			}
			WorldCreatureObject attackeeGameObject = GameActivity.m_gameView.GetWorldCreatureObject(attackCreatureResponse.getWorldCreatureId());
			// A kill needs both damage dealt on this hit and remaining hp at or below zero. If the
			// creature is no longer known locally, no dialog is shown and no achievement event is
			// sent.
			if (attackCreatureResponse.getDamage() > 0 && attackCreatureResponse.getRemainHp() <= 0)
			{
				if (attackeeGameObject != null)
				{
					int candyAmount = attackCreatureResponse.getEp();
					Math.min(candyAmount, m_player.GetMaxEp() - m_player.GetEp());
					ShowWinningBattleDialog(attackeeGameObject.GetType(), attackeeGameObject.GetId(), attackeeGameObject.GetName(), attackCreatureResponse.getXp(), 
											attackCreatureResponse.getEp(), attackeeGameObject, weaponItemId, false, attackCreatureResponse.getWorldItems());
				}
			}
			else if (attackeeGameObject != null)
			{
				String creatureId = String.valueOf(attackeeGameObject.GetCreatureId());
				String imageId = String.valueOf(attackeeGameObject.GetImageId());
				AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_CREATURE,creatureId, imageId, weaponItemId);
			}
		}
	}
	
	
	public void OnWorldCreatureAttack(WorldCreatureAttack worldCreatureAttack)
	{
		if (m_attackPanel.isShown())
		{
			m_attackDialogView.OnWorldCreatureAttack(worldCreatureAttack);
		}
	}
}
