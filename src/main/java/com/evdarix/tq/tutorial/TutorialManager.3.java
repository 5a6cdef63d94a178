package com.evdarix.tq.tutorial;

import android.view.View;

import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.LastAttackers;
import com.evdarix.tq.LastKills;
import com.evdarix.tq.Player;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.GetUserStorageResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.utils.FlurryUtil;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

public class TutorialManager {

    private long m_startTime = 0; //start time in millis.
    private boolean m_startedAfterCreate = false;
    private boolean m_isRunning = false;
    private GameFrameView m_gameFrameView = null;
    private ConnectionManager.Listener m_listener = null;
    private boolean m_openLastEnemiesTab = false;
    private boolean m_showMiniAttackDialog = false;

    private AbstractOutputWriter m_responseMessage = null;
    private int m_responseMessageId;
    private long m_responseMessageDelay = 0;//stores the delay for the response message.

    //The m_savedState field is used to save pre-tutorial state of action state.
    private GameFrameView.State m_savedState = null;

    //User info response message
    private GetUserInfoResponse m_userInfoResponse;

    //User storage response message builder.
    private GetUserStorageResponse.Builder m_userStorageResponseBuilder;

    private boolean m_firstDig; //Used to determine if this is the first time the user digs
    private boolean m_firstScanRequest; //Used to determine if this is the first time the user requests a scan
    private boolean m_buyAndUseFinished = false; //Used to determine that the user has bought and used the first item


    /**
     * Requires m_gameFrameView, m_listener, m_userInfoResponse and m_userStorageResponseBuilder to
     * be set beforehand, since they are used here without null checks.
     */
    public void Start(boolean startedAfterCreate) {

        m_startTime = System.currentTimeMillis();
        m_startedAfterCreate = startedAfterCreate;

        if (m_startedAfterCreate) {
            FlurryUtil.LogEvent("Start tutorial after create.", true);
        }
        else {
            FlurryUtil.LogEvent("Start tutorial from menu.", true);
        }


        //Change map zoom level.
        if (m_gameFrameView.getWidth() < 480) {
            // Views narrower than 480 px get one zoom level further out, e.g. width 320 gives 15
            // and width 480 gives 16.
            GameActivity.m_mapView.getController().setZoom(15);
        }
        else {
            GameActivity.m_mapView.getController().setZoom(16);
        }

        //Remove all game objects from map
        GameActivity.m_gameView.RemoveAllGameObjects(true, true);

        //Remove player object from map
        GameActivity.m_gameView.RemovePlayerObject();

        //Clean player object
        Player player = Player.GetInstance();
        player.Recycle();

        LastAttackers.GetInstance().Clear();
        LastKills.GetInstance().Clear();
        GameActivity.m_gameView.SetDeadDialogIsShown(false);

        //Reset all collected store items.
        m_gameFrameView.ResetLastStoreItemsResponse();

        //Hide achievements
        m_gameFrameView.SetAchievementsLayoutVisibility(View.INVISIBLE);


        //Resetting game frame view: left panel buttons, daily bonus button, exit arena, chat.
        m_gameFrameView.SetLeftPanelButtonsVisibility(View.INVISIBLE);
        m_gameFrameView.SetChatButtonVisibilty(View.INVISIBLE);
        m_gameFrameView.SetDailyBonusVisibilty(View.GONE);
        m_gameFrameView.SetExitArenaButtonVisible(View.GONE);


        //Save current state
        m_savedState = m_gameFrameView.GetActionState();
        // Read before the tooltip is hidden below, so it can be shown again once the timers and
        // bottom panel are reset.
        boolean isToolTipShown = m_gameFrameView.IsShowingToolTip();

        //Hide tooltip.
        m_gameFrameView.ShowToolTip(false);

        //Reset teleport timers
        m_gameFrameView.SetTeleportTimer(0);

        //Reset cloaking timer
        m_gameFrameView.SetCloakingTimer(0);
        Player.GetInstance().SetInvisible(0);

        //Set cursor as the selected state of the bottom panel
        m_gameFrameView.GetBottomPanelView().SetButtonSelected(GameFrameView.State.CURSOR);

        //Restore tooltip state
        if (isToolTipShown) {
            m_gameFrameView.ShowToolTip(isToolTipShown);
        }

        //Close all panels.
        m_gameFrameView.CloseAllPanels();

        //Disconnect from the server if connected
        ConnectionManager connectionManager = ConnectionManager.GetInstance();
        // Log out only while logged in, and do it before Disconnect so the logout goes out over
        // the open connection.
        if (connectionManager.IsConnected()) {
            if (connectionManager.IsLoggedIn()) {
                connectionManager.LogOut();
            }
            connectionManager.Disconnect();
        }

        // Set before the stored responses are delivered, so any IsRunning check made while they
        // are handled sees the tutorial as active.
        m_isRunning = true;
        // The stored user info is handed to the listener as if the server had sent it.
        m_listener.OnMessageReceived(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE, null, m_userInfoResponse);

        //Mark the inventory as requiring initialization.
        Inventory inventory = Player.GetInstance().GetInventory();

        // Flagged before the storage response below is delivered; a null inventory is skipped.
        if (inventory != null) {
            inventory.SetInitRequired();
        }


        m_listener.OnMessageReceived(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_STORAGE_RESPONSE, null, m_userStorageResponseBuilder.build());

        //Remove the HOME icon object from map
        GameActivity.m_gameView.RemoveHomeIconObject();

        m_responseMessage = null;
        // -1 with a null message marks that no tutorial response is pending.
        m_responseMessageId = -1;
        m_responseMessageDelay = 0;
        m_firstDig = true;
        m_firstScanRequest = true;

        // The current setting is kept in the field before the tutorial overrides it.
        m_openLastEnemiesTab = m_gameFrameView.GetOpenLastEnemiesTab();
        m_gameFrameView.SetOpenLastEnemiesTab(true);

        m_showMiniAttackDialog = m_gameFrameView.GetShowMiniAttackDialog();
        m_gameFrameView.SetShowMiniAttackDialog(false);

        m_buyAndUseFinished = false;
        // Phase is set last, after all state above has been reset.
        setCurrentTutorialPhase(TutorialPhase.WELCOME);
    }

    public void SetIsRunning(boolean isRunning) {
        m_isRunning = isRunning;
    }

    public boolean IsRunning() {
        return m_isRunning;
    }
}
