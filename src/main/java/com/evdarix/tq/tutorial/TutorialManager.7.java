package com.evdarix.tq.tutorial;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.LastAttackers;
import com.evdarix.tq.LastKills;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.Player;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.utils.FlurryUtil;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

public class TutorialManager {
	
	protected static TutorialManager m_instance;
	private TutorialPhase m_currentPhase;
	private boolean m_drawArrow;
	private GameActivity m_gameActivity;
	private GameFrameView m_gameFrameView;
	private boolean m_isRunning;
	private ConnectionManager.Listener m_listener;
	private boolean m_needToInvalidateView;
	private boolean m_openLastEnemiesTab;
	private AbstractOutputWriter m_responseMessage;
	private int m_responseMessageId;
	private float m_rotateAngle;
	private GameFrameView.State m_savedState;
	private WorldItem.Builder m_secondWorldItemBuilder;
	private boolean m_showMiniAttackDialog;
	private boolean m_startedAfterCreate;
	private TutorialView m_tutorialView;
	private TutorialWindow m_tutorialWindow;

	private void onCloseCreatureInfoDialog() {
		// hide the next button (8 = View.GONE)
		m_tutorialWindow.SetNextButtonVisibility(8);
		setCurrentTutorialPhase(TutorialPhase.DIG_SELECT_STATE);
	}

	private void onCloseWinDialog() {
		m_tutorialWindow.dismiss();
		m_tutorialWindow.SetNextButtonVisibility(8);
		setCurrentTutorialPhase(TutorialPhase.ITEM_INFO_SELECT_STATE);
		// 49 = Gravity.TOP | Gravity.CENTER_HORIZONTAL
		m_tutorialWindow.Show(m_gameFrameView, 49, 0, 0);
		m_gameFrameView.RemoveWinnigBattleDialog();
		
		// re-attach the tutorial view on top of the game frame
		ViewGroup parent = (ViewGroup) m_tutorialView.getParent();
		if (parent != null) {
			// Android refuses to add a view that still has a parent, so it is detached first.
			parent.removeView(m_tutorialView);
		}
		m_needToInvalidateView = false;
		// -1 is MATCH_PARENT for both width and height, so the overlay covers the whole game
		// frame.
		m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(-1, -1));
		
		// prepare the fake viewport response holding the second world item
		m_responseMessage = RegisterViewportResponse.newBuilder().addElementItems(m_secondWorldItemBuilder.build())
				.build();
		// The id must match the message type built just above.
		m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_RESPONSE;
	}

	private void finishTutorial() {
		// The event name must match the one the timed event was started with, which depends on how
		// the tutorial was entered.
		if (m_startedAfterCreate) {
			FlurryUtil.EndTimedEvent("Start tutorial after create.");
		} else {
			FlurryUtil.EndTimedEvent("Start tutorial from menu.");
		}
		m_drawArrow = false;
		m_rotateAngle = 0.0F;
		m_currentPhase = null;
		m_isRunning = false;
		m_tutorialWindow.dismiss();
		
		// close every dialog that may still be open
		Dialog dialog = m_gameFrameView.GetLastAttackersDialog();
		if (dialog != null) {
			dialog.dismiss();
			m_gameFrameView.RemoveLastAttackersDialog();
		}
		dialog = m_gameFrameView.GetWinningBattleDialog();
		if (dialog != null) {
			dialog.dismiss();
			m_gameFrameView.RemoveWinnigBattleDialog();
		}
		dialog = GameActivity.m_gameView.GetYouAreDeadDialog();
		if (dialog != null) {
			dialog.dismiss();
			GameActivity.m_gameView.RemoveYouAreDeadDialog();
		}
		dialog = m_gameFrameView.GetStoreDialog();
		// The store dialog is closed through its own method, and only while it is showing.
		if (dialog != null && dialog.isShowing()) {
			((StoreDialog) dialog).CloseDialog();
		}
		Dialog alertDialog = m_gameFrameView.GetAlertDialog();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		m_gameFrameView.CloseArenasDialog();
		
		// restore the game frame state
		m_gameFrameView.SetOpenLastEnemiesTab(m_openLastEnemiesTab);
		m_gameFrameView.ResetLastStoreItemsResponse();
		m_gameFrameView.SetShowMiniAttackDialog(m_showMiniAttackDialog);
		m_gameFrameView.SetTeleportCoolDown(0);
		m_gameFrameView.SetTeleportTimer(0L);
		m_gameFrameView.removeView(m_tutorialView);
		// 0 is View.VISIBLE, restoring panels the tutorial hid.
		m_gameFrameView.SetAchievementsLayoutVisibility(0);
		m_gameFrameView.SetLeftPanelButtonsVisibility(0);
		m_gameFrameView.SetChatButtonVisibilty(0);
		// The tooltip is hidden while the saved bottom button is reselected, then shown again only
		// if it was showing before.
		boolean showToolTip = m_gameFrameView.IsShowingToolTip();
		m_gameFrameView.ShowToolTip(false);
		m_gameFrameView.GetBottomPanelView().SetButtonSelected(m_savedState);
		if (showToolTip) {
			m_gameFrameView.ShowToolTip(showToolTip);
		}
		m_gameFrameView.CloseAllPanels();
		
		// clear the tutorial game world
		GameActivity.m_gameView.RemoveAllGameObjects(true, true);
		GameActivity.m_gameView.RemovePlayerObject();
		GameActivity.m_gameView.DismissLastQuickAction();
		GameActivity.m_gameView.SetDeadDialogIsShown(false);
		GameActivity.m_gameView.SetCheckIfPlayerIsDead(false);
		Player player = Player.GetInstance();
		player.GetInventory().SetInitRequired();
		player.RemoveAllEnemies();
		player.Recycle();
		player.OnStop();
		LastAttackers.GetInstance().Clear();
		LastKills.GetInstance().Clear();
		MediaManager.GetInstance().StopCombatMusic();
		if (m_listener != null) {
			// The listener sees the disconnect before the real connection starts.
			m_listener.OnDisconnected();
		}
		
		// connect to the real server
		m_gameActivity.OnTutorialFinished();
		m_gameActivity.ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
		ConnectionManager.GetInstance().Connect();
		// Drops the static reference so this instance is no longer reachable through it.
		m_instance = null;
		System.gc();
	}

	// make sure the player has enough energy for at least two mini teleports
	private void checkPlayerEpValue() {
		Player player = Player.GetInstance();
		int ep = player.GetEp();
		// Cost is 2 EP per level, capped at 10. For example, at level 3 the cost is 6, so 10 EP
		// fails the check (10 - 6 < 6) and becomes 16.
		int miniTeleportEpCost = Math.min(10, player.GetLevel() * 2);
		// True when EP is below twice the cost. One cost is added, not a top-up to two.
		if (ep - miniTeleportEpCost < miniTeleportEpCost) {
			player.SetEp(ep + miniTeleportEpCost, System.currentTimeMillis());
		}
	}
}
