package com.evdarix.tq;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.ArenaInfoDialog;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.MenuDialog;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.ResurrectionLayout;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.GetUserInfoRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.ReportChatMessageRequest;
import com.evdarix.tq.protocol.ResurrectRequest;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.MeasurementCalc;

import org.osmdroid.util.GeoPoint;

public class GameFrameView extends RelativeLayout {

	public enum State {
		CURSOR,
		ATTACK,
		DIG,
		SCAN,
		MINI_TELEPORT,
		TELEPORT,
	}

	private Context m_context;

	private MenuDialog m_menuDialog;

	private ButtonView m_centerButton;
	private boolean m_centerButtonIsVisible;
	private boolean m_touchEnabled;

	private State m_state;
	private boolean m_showActionRadius;
	private boolean m_showToolTip;
	private TopPanelView m_topPanelView;
	private BottomPanelView m_bottomPanelView;
	
	private TQProgressDialog m_progressDialog;

	private TQDialog m_alertDialog;
	
	private ConnectionManager m_connectionManager;

	private TQTextView m_toolTipTextView;
	private ExpandAnimation m_toolTipAnimation;

	private AttackDialogView m_attackDialogView;

	private SlidingPanel m_attackPanel;

	private MiniAttackDialogView m_miniAttackDialogView;

	private SlidingPanel m_miniAttackPanel;

	private SlidingPanel m_teleportPanel;
	private TQTextView m_teleportTimerTextView;
	private TQTextView m_cloakingTimerTextView;

	private long m_toolTipTimer = 0;

	private UserInfoDialogView m_userInfoDialogView;
	private CreatureInfoDialogView m_creatureInfoDialogView;
	private ArenasDialog m_arenasDialog;
	private ArenaInfoDialog m_arenaInfoDialog;
	private StoreDialog m_storeDialog;
	
	private LinearLayout m_achievementsLayout;
	private ButtonView m_chatDialogButton;
	private ButtonView m_arenasButton;
	private ButtonView m_lastAttackersButton;
	private ButtonView m_inventoryButton;
	private ButtonView m_storeButton;

	private ResurrectionLayout m_resurrectionLayout;
	private SlidingPanel m_resurrectionPanel;
	
	private TimerView m_timerView;
	private AnimationView m_dailyBonusButton;
	private View m_arrowAnimationView;
	private ButtonView m_exitArenaButton;
	
	private AnimationView m_loadingProgressBar;
	
	private int m_topPanelVisibleHeight;
	
	private SlidingPanel m_inventoryPanel;

	private boolean m_gotUserInfo;
	/**
	 * Shared scratch rect for the border getters. Each getter empties it before
	 * getGlobalVisibleRect so a hidden view leaves an empty rect rather than the last view's
	 * coordinates. Callers get plain ints and never this object.
	 */
	private Rect m_rect;

	private int m_rightMargin;
	
	private int m_levelLeft;
	private int m_levelRight;
	private int m_levelBottom;
	
	private boolean m_openLastEnemiesTab;
	private int m_arenaInfoTabToOpen;
	private int m_arenaInfoLeaderboardTabToOpen;
	
	public void SetOpenLastEnemiesTab(boolean open) {
		m_openLastEnemiesTab = open;
	}
	
	public boolean GetOpenLastEnemiesTab() {
		return m_openLastEnemiesTab;
	}
	
	public void SetArenaInfoTabToOpen(int tab) {
		m_arenaInfoTabToOpen = tab;
	}
	
	public void SetArenaInfoLeaderboardTabToOpen(int tab) {
		m_arenaInfoLeaderboardTabToOpen = tab;
	}
	
	public int GetArenaInfoTabToOpen() {
		return m_arenaInfoTabToOpen;
	}
	
	public int GetArenaInfoLeaderboardTabToOpen() {
		return m_arenaInfoLeaderboardTabToOpen;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		// Width of the centred level area at this layout width; m_levelLeft and m_levelRight frame
		// it around the middle, which GetTopBorder checks against. If levelRectWidth came out as
		// 158 on a width of 480, middle is 240, left 161 and right 319. Integer halving drops a
		// pixel when the width is odd.
		int levelRectWidth = MeasurementCalc.TranslatePixels(158, 480, width);
		int middle = width / 2;
		m_levelLeft = middle - levelRectWidth / 2;
		m_levelRight = middle + levelRectWidth / 2;
	}
	
	public int GetTopPanelVisibleHeight() {
		return m_topPanelVisibleHeight;
	}
	
	/**
	 * Returns as soon as one button overlaps, so the daily bonus button wins over the exit arena
	 * button, and that one wins over the left column. Returns 0 when nothing overlaps.
	 */
	public int GetLeftBorder(int visibleTop, int visibleBottom) {
		int left = 0;

		//Daily bonus button
		if (m_dailyBonusButton != null && m_dailyBonusButton.isShown()) {
			m_rect.setEmpty();
			m_dailyBonusButton.getGlobalVisibleRect(m_rect);
			// Inclusive test that the vertical range visibleTop..visibleBottom overlaps the
			// button.
			if (visibleTop <= m_rect.bottom && visibleBottom >= m_rect.top) {
				return m_rect.right + 2;
			}
		}
		
		//Exit arena button
		if (m_exitArenaButton != null && m_exitArenaButton.isShown()) {
			m_rect.setEmpty();
			m_exitArenaButton.getGlobalVisibleRect(m_rect);
			if (visibleBottom >= m_rect.top) {
				return m_rect.left - 2;
			}
		}
		
		m_rect.setEmpty();
		m_arenasButton.getGlobalVisibleRect(m_rect);

		// The inventory button is checked only when the arenas button does not reach visibleTop.
		if (visibleTop <= m_rect.bottom) {
			left = m_rect.right + 2;
		} else {
			//Inventory button
			m_rect.setEmpty();
			m_inventoryButton.getGlobalVisibleRect(m_rect);
			if (visibleTop <= m_rect.bottom) {
				left = m_rect.right + 2;
			}
		}
		
		return left;
	}

	public int GetRightBorder(int visibleTop, int visibleBottom) {
		int right = GameActivity.m_width;
		
		if (m_achievementsLayout.isShown()) {
			int childCount = m_achievementsLayout.getChildCount();
			// On an empty layout the index is -1 and getChildAt returns null, so the null check
			// covers that case.
			View badgeButton = m_achievementsLayout.getChildAt(childCount - 1);
			if (badgeButton != null) {
				m_rect.setEmpty();
				badgeButton.getGlobalVisibleRect(m_rect);
				if (visibleTop < m_rect.bottom) {
					return GameActivity.m_width - m_rightMargin;
				}
			}
		}
		
		m_rect.setEmpty();
		m_chatDialogButton.getGlobalVisibleRect(m_rect);
		
		//Chat dialog button
		if (visibleTop <= m_rect.bottom && visibleBottom >= m_rect.top) {
			// Keeps a 2 pixel gap to the left of the chat button, which is measured from the right
			// screen edge.
			right = GameActivity.m_width - m_rect.width() - 2;
		}
		
		return right;
	}

	/**
	 * The first shown panel in this order sets the border: mini attack dialog, resurrection,
	 * teleport, then the centre button. A 0 result means none applied, and later steps fill it in.
	 */
	public int GetBottomBorder(int visibleLeft, int visibleRight) {
		int bottom = 0;

		if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			bottom = GameActivity.m_height - m_miniAttackDialogView.getHeight();
		} else if (m_resurrectionPanel.isShown()){
			bottom = GameActivity.m_height - m_resurrectionPanel.getHeight();
		} else if (m_teleportPanel.isShown()) {
			bottom = GameActivity.m_height - m_teleportPanel.getHeight();
		} else if (m_centerButton.isShown()) {
			m_rect.setEmpty();
			m_centerButton.getGlobalVisibleRect(m_rect);
			// Overlap only counts if visibleLeft or visibleRight falls inside the button's
			// horizontal range. A range that spans the whole button does not match.
			if (m_rect.left <= visibleLeft && m_rect.right >= visibleLeft ||
					m_rect.left <= visibleRight && m_rect.right >= visibleRight) {
				bottom = m_rect.top;
			}
		}

		// The tooltip sits on top of the bottom panel, so both heights are taken off.
		if (bottom == 0) {
			if (m_toolTipTextView != null && m_toolTipTextView.isShown()) {
				bottom = GameActivity.m_height - m_bottomPanelView.getHeight() - m_toolTipTextView.getHeight();
			}
		}
		
		if (bottom == 0) {
			bottom = GameActivity.m_height - m_bottomPanelView.getHeight();
		}
		
		// The exit arena button can override every border found above.
		return getBottomBoderExitArenaButton(visibleLeft, bottom);
	}

	private int getBottomBoderExitArenaButton(int visibleLeft, int bottom) {
		if (m_exitArenaButton != null && m_exitArenaButton.isShown()) {
			m_rect.setEmpty();
			m_exitArenaButton.getGlobalVisibleRect(m_rect);
			if (visibleLeft < m_rect.right) {
				bottom = m_rect.top - 2;
			}
		}
		
		return bottom;
	}

	/**
	 * Starts from the visible top panel height. Any timer text whose horizontal range holds one of
	 * the edges returns its bottom at once. The level area only replaces the default.
	 */
	public int GetTopBorder(int visibleLeft, int visibleRight) {
		int top = m_topPanelVisibleHeight;

		if (m_timerView != null && m_timerView.isShown()) {
			m_rect.setEmpty();
			m_timerView.getGlobalVisibleRect(m_rect);
			if (m_rect.left <= visibleLeft && m_rect.right >= visibleLeft ||
					m_rect.left <= visibleRight && m_rect.right >= visibleRight) {
				return m_rect.bottom;
			}
		}
		
		if (m_teleportTimerTextView.isShown()) {
			m_rect.setEmpty();
			m_teleportTimerTextView.getGlobalVisibleRect(m_rect);
			if (m_rect.left <= visibleLeft && m_rect.right >= visibleLeft ||
					m_rect.left <= visibleRight && m_rect.right >= visibleRight) {
				return m_rect.bottom;
			}
		}
		
		if (m_cloakingTimerTextView.isShown()) {
			m_rect.setEmpty();
			m_cloakingTimerTextView.getGlobalVisibleRect(m_rect);
			if (m_rect.left <= visibleLeft && m_rect.right >= visibleLeft ||
					m_rect.left <= visibleRight && m_rect.right >= visibleRight) {
				return m_rect.bottom;
			}
		}
		
		if (m_levelLeft <= visibleLeft && m_levelRight >= visibleLeft ||
				m_levelLeft <= visibleRight && m_levelRight >= visibleRight) {
			top = m_levelBottom;
		}
		
		return top;
	}

	public void SendGetUserInfo() {
		// Cleared before sending, so IsGotUserInfo stays false until SetGotUserInfo(true) runs.
		m_gotUserInfo = false;
		
		GetUserInfoRequest request = GetUserInfoRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.build();

		ProtocolMessagesIds.ProtocolMessagesIdsEnum id = ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_INFO_REQUEST;
		m_connectionManager.Send(id, request);
	}

	public boolean IsGotUserInfo() {
		return m_gotUserInfo;
	}
	
	public void SetGotUserInfo(boolean gotUserInfo) {
		m_gotUserInfo = gotUserInfo;
		if (gotUserInfo) {
			m_topPanelView.SetPlayerName(Player.GetInstance().GetName());
			
			UpdateResurrectionLayout();
		}
	}
	
	public void UpdateResurrectionLayout() {
		if (m_resurrectionLayout != null && m_resurrectionLayout.isShown()) {
			m_resurrectionLayout.UpdateTimer(Player.GetInstance().GetSecondsToWaitForResurrect());
		}
	}

	public void SetActionState(State state) {
		m_state = state;
		// The action radius is redrawn on every state change, even when the tooltip is off.
		GameActivity.m_gameView.SetActionRadius(m_showActionRadius, state);

		if (m_showToolTip && !m_resurrectionPanel.isShown()) {
			// TELEPORT and CURSOR both fall through to the cursor tooltip.
			int toolTipStringId = R.string.cursor_tool_tip;
			
			switch (m_state) {
			case ATTACK:
				toolTipStringId = R.string.attack_tool_tip;
				break;
			case DIG:
				toolTipStringId = R.string.dig_tool_tip;
				break;
			case SCAN:
				toolTipStringId = R.string.scan_tool_tip;
				break;
			case MINI_TELEPORT:
				toolTipStringId = R.string.move_tool_tip;
				break;
			default:
				break;
			}
			
			m_toolTipTextView.setText(getResources().getString(toolTipStringId));
			
			// The animation is built once, with the text height measured at that moment. Later
			// texts reuse that height.
			if (m_toolTipAnimation == null) {
				m_toolTipTextView.measure(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				m_toolTipAnimation = new ExpandAnimation(m_toolTipTextView, 0, m_toolTipTextView.getMeasuredHeight());
				m_toolTipAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The tooltip changes GetBottomBorder, so enemy positions are recomputed
						// once it has expanded.
						GameActivity.m_gameView.UpdateEnemiesPosition();
					}
				});
				m_toolTipAnimation.setDuration(300);
			}
			if (!m_toolTipTextView.isShown()) {
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			if (!m_toolTipAnimation.isEspanded()) {
				m_toolTipTextView.startAnimation(m_toolTipAnimation);
			}
			
			// Every state change restarts the tooltip countdown. ShowToolTip checks whether it is
			// still above zero.
			m_toolTipTimer = 10000;
		}
	}

	public boolean IsShowingToolTip() {
		return m_showToolTip;
	}
	
	public boolean IsShowingActionRadius() {
		return m_showActionRadius;
	}

	public void ShowToolTip(boolean show) {
		m_showToolTip = show;
		if (!m_showToolTip) {
			// A running countdown means the tooltip is expanded, so it is hidden through
			// hideToolTip. Otherwise it is only made invisible.
			if (m_toolTipTimer > 0) {
				m_toolTipTimer = 0;
				hideToolTip();
			} else {
				m_toolTipTextView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void ShowActionRadius(boolean show) {
		m_showActionRadius = show;
		GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
	}

	public void ShowActionRadius() {
		GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
	}

	public void LocateOnMap(GeoPoint location, boolean afterCloseAllPanels) {
		// Runs before the scrolling and centring flags are set, and before the map animation
		// starts.
		OnMapCenteredOnLocation(location, afterCloseAllPanels);
		
		GameActivity.m_gameView.SetIsScrolling(true);
		GameActivity.m_screenGeoPoint = location;
		GameActivity.m_centeringMap = true;
		GameActivity.m_mapView.getController().animateTo(location);
	}
	
	public boolean IsAllPanelsClosed() {
		return !m_inventoryPanel.isShown() &&
				!m_attackPanel.isShown() &&
				!m_miniAttackPanel.isShown() &&
				!m_teleportPanel.isShown() &&
				!m_resurrectionPanel.isShown();
	}
	
	public State GetActionState() {
		return m_state;
	}
	
	public TopPanelView GetTopPanelView() {
		return m_topPanelView;
	}

	public BottomPanelView GetBottomPanelView() {
		return m_bottomPanelView;
	}

	public AttackDialogView GetAttackDialogView() {
		return m_attackDialogView;
	}

	public Rect GetLastAttackersButtonVisibleRect() {
		// A new Rect on each call, unlike m_rect, so the caller may keep it.
		Rect rect = new Rect();
		m_lastAttackersButton.getGlobalVisibleRect(rect);
		return rect;
	}
	
	public Rect GetArenasButtonVisibleRect() {
		Rect rect = new Rect();
		m_arenasButton.getGlobalVisibleRect(rect);
		return rect;
	}
	
	public Rect GetExitArenaButtonVisibleRect() {
		Rect rect = new Rect();
		m_exitArenaButton.getGlobalVisibleRect(rect);
		return rect;
	}
	
	public TQDialog GetAlertDialog() {
		return m_alertDialog;
	}
	
	public ArenasDialog GetArenasDialog() {
		return m_arenasDialog;
	}
	
	public ArenaInfoDialog GetArenaInfoDialog() {
		return m_arenaInfoDialog;
	}
	
	public StoreDialog GetStoreDialog() {
		return m_storeDialog;
	}

	public Rect GetStoreButtonVisibleRect() {
		Rect rect = new Rect();
		m_storeButton.getGlobalVisibleRect(rect);
		return rect;
	}

	public Rect GetInventoryButtonVisibleRect() {
		Rect rect = new Rect();
		m_inventoryButton.getGlobalVisibleRect(rect);
		return rect;
	}
	
	public void SetAchievementsLayoutVisibility(int state) {
		m_achievementsLayout.setVisibility(state);
	}
	
	public void SetLeftPanelButtonsVisibility(int state) {
		m_arenasButton.setVisibility(state);
		m_lastAttackersButton.setVisibility(state);
		m_inventoryButton.setVisibility(state);
		m_storeButton.setVisibility(state);
		
		// Only INVISIBLE stops the arrow animation. VISIBLE and GONE leave it running.
		if (android.view.View.INVISIBLE == state && m_arrowAnimationView != null && m_arrowAnimationView.isShown()) {
			m_arrowAnimationView.clearAnimation();
			m_arrowAnimationView.setVisibility(View.GONE);
		}
	}
	
	public void SetChatButtonVisibilty(int state) {
		m_chatDialogButton.setVisibility(state);
	}

	public void SetProgressBarVisibility(int state) {
		m_loadingProgressBar.setVisibility(state);
	}
	
	public void SetTouchEnabled(boolean enabled) {
		m_touchEnabled = enabled;
	}
	
	public ButtonView GetCenterButton(){
		return m_centerButton;
	}

	public void ShowMenuDialog() {
		// A new dialog is made on each call. Dismissing it clears m_menuDialog, so CloseMenuDialog
		// then does nothing.
		m_menuDialog = new MenuDialog(m_context, this);
		m_menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_menuDialog = null;
				// The timed event is only ended when the tutorial is not running, the same rule as
				// when it is started.
				if (!TutorialManager.GetInstance().IsRunning()) {
					FlurryUtil.EndTimedEvent("Open menu dialog.");
				}
			}
		});
		m_menuDialog.show();
		if (!TutorialManager.GetInstance().IsRunning()) {
			FlurryUtil.LogEvent("Open menu dialog.", true);
		}
	}
	
	public void CloseMenuDialog() {
		if (m_menuDialog != null && m_menuDialog.isShowing()) {
			m_menuDialog.dismiss();
		}
	}
	
	/**
	 * Checks in this order: attack, mini attack, user info, creature info. Returns -1 when none is
	 * shown.
	 */
	public long GetCurrentDialogGameObjectId() {
		if (m_attackDialogView.isShown()) {
			return m_attackDialogView.GetCurrentAttackeeId();
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			return m_miniAttackDialogView.GetCurrentAttackeeId();
		} else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown()) {
			return m_userInfoDialogView.GetUserId();
		} else if (m_creatureInfoDialogView != null && m_creatureInfoDialogView.isShown()) {
			return m_creatureInfoDialogView.GetWorldCreatureId();
		}
		return -1;
	}
	
	public GameObject.Type GetCurrentDialogGameObjectType() {
		if (m_attackDialogView.isShown()) {
			return m_attackDialogView.GetCurrentAttackeeType();
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			return m_miniAttackDialogView.GetCurrentAttackeeType();
		} else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown()) {
			return GameObject.Type.USER;
		} else if (m_creatureInfoDialogView != null && m_creatureInfoDialogView.isShown()) {
			return GameObject.Type.CREATURE;
		} else if (m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing()) {
			return m_arenaInfoDialog.GetInfoDialogType();
		}
		// Null when no dialog in the list is shown. The arena info dialog counts here but not in
		// GetCurrentDialogGameObjectId.
		return null;
	}

	public void CloseProgressDialog() {
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
	}
	
	public void EnableRessurectButton() {
		if (m_resurrectionLayout != null && m_resurrectionLayout.isShown()) {
			m_resurrectionLayout.EnableRessurectButton();
		}
	}

	public void OpenResurrectionPanel(long secondsToWait) {
		m_centerButton.setVisibility(View.GONE);
		m_toolTipTextView.setVisibility(View.INVISIBLE);
		// A new layout is added to the panel each time it opens.
		m_resurrectionLayout = new ResurrectionLayout(m_context, this, secondsToWait);

		m_resurrectionPanel.addView(m_resurrectionLayout);
		m_resurrectionPanel.Open();

		// Resets the bottom panel to the cursor and closes both attack panels, so GetBottomBorder
		// sees only the resurrection panel.
		m_bottomPanelView.SetButtonSelected(State.CURSOR);
		CloseAttackPanel();
		CloseMiniAttackPanel();
	}

	public void ClickOnResurrect() {
		CloseAllDialogsAboveInventory();
		CloseAllPanels();

		if (m_resurrectionLayout != null) {
			m_resurrectionLayout.ClickOnResurrect();
		}
	}
	
	public void CloseResurrectionPanel() {
		CloseProgressDialog();
		if (m_resurrectionPanel.isShown()) {
			m_resurrectionPanel.Close();
			
			// The centre button comes back only if it was marked visible before the panel opened.
			if (m_centerButtonIsVisible) {
				m_centerButton.setVisibility(View.VISIBLE);
			}
			
			m_bottomPanelView.setVisibility(View.VISIBLE);
			m_toolTipTextView.setVisibility(View.VISIBLE);
		}
	}

	public void SendResurrectRequest() {
		ResurrectRequest request = ResurrectRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(m_connectionManager.GetUserId())
				.build();

		ProtocolMessagesIds.ProtocolMessagesIdsEnum id = ProtocolMessagesIds.ProtocolMessagesIdsEnum.RESURRECT_REQUEST;

		// The progress dialog shows only once the send succeeds. CloseResurrectionPanel dismisses
		// it.
		if (m_connectionManager.Send(id, request)){
			if (!m_progressDialog.isShowing()) {
				m_progressDialog.show();
			}
		} else {
			ShowDialog(6);
		}	
	}

	public void SendReport(int userId, long messageId) {
		ReportChatMessageRequest request = ReportChatMessageRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(userId)
				.setMessageId(messageId)
				.build();

		ProtocolMessagesIds.ProtocolMessagesIdsEnum id = ProtocolMessagesIds.ProtocolMessagesIdsEnum.REPORT_CHAT_MESSAGE_REQUEST;
		// A report that cannot be sent shows the same dialog as a failed resurrect request.
		if (!m_connectionManager.Send(id, request)){
			ShowDialog(6);
		}	
	}

}
