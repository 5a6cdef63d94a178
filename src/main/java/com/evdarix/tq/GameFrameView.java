package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.ArenaInfoDialog;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.ChatDialogView;
import com.evdarix.tq.dialog.ChatListAdapter;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.LastEnemiesAndKillsDialog;
import com.evdarix.tq.dialog.MarketDialog;
import com.evdarix.tq.dialog.MenuDialog;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.PlayerInfoDialogView;
import com.evdarix.tq.dialog.RegisterDialog;
import com.evdarix.tq.dialog.ResurrectionLayout;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TeleportLayout;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.UserItem;

/**
 * Root RelativeLayout of the game screen. It holds the panels, buttons and dialogs as fields, and
 * the constructor builds the shared dialogs and the density-scaled sizes once per instance.
 */
public class GameFrameView extends RelativeLayout {
    private static final String TAG = "GameFrameView";
    
    private static final long DIALOG_MAX_TIME = 10000;
    private static final long TOOL_TIP_SHOW_INTERVAL = 10000;
    
    /**
     * View ids 1 to 14 are spread across the tool tip, panel and button groups and none repeats. A
     * new id must avoid every value already taken in all three groups.
     */
    private static final int TOOL_TIP_TEXT_VIEW_ID = 1;
    
    //PANELS IDS
    private static final int MINI_ATTACK_DIALOG_ID = 2;
    private static final int TELEPORT_PANEL_ID = 11;
    private static final int RESURRECTION_PANEL_ID = 12;
    private static final int CHAT_LAYOUT_ID = 14;

    //BUTTONS IDS
    private static final int LAST_ATTACKER_BUTTON_ID = 3;
    private static final int TOP_PANEL_BUTTON_ID = 4;
    private static final int STORE_BUTTON_ID = 5;
    private static final int INVENTORY_BUTTON_ID = 6;
    private static final int ARENAS_BUTTON_ID = 7;
    private static final int BOTTOM_PANEL_BUTTON_ID = 8;
    private static final int HELP_BUTTON_ID = 9;
    private static final int EXIT_BUTTON_ID = 10;
    private static final int DAILY_BONUS_BUTTON_ID = 13;

    /**
     * Dialog kinds are numbered 1 to 9 on their own, separate from the view ids above.
     */
    public static final int SCAN_OUT_OF_RANGE_DIALOG = 1;
    public static final int DIG_OUT_OF_RANGE_DIALOG = 2;
    public static final int ATTACK_OUT_OF_RANGE_DIALOG = 3;
    public static final int TELEPORT_OUT_OF_RANGE_DIALOG = 4;
    public static final int STOP_CLOAKING_SPELL_DIALOG = 5;
    public static final int NETWORK_DISCONNECTION = 6;
    public static final int LOADING = 7;
    public static final int EXIT_ARENA_DIALOG = 8;
    public static final int ATTACK_TOO_EARLY_DIALOG = 9;
    
    private static int DAILY_BONUS_BLINK_INTERVAL = 10;
    private static int DAILY_BONUS_NUM_OF_FRAMES = 4;
    
    private int m_defenseTarget;
    
    private boolean m_showActionRadius;
    private int m_leftMargin;
    private int m_rightMargin;
    private boolean m_showMiniAttackDialog;
    private boolean m_showArrowAnimation;

    private BitmapDrawable m_arrowDrawable;
    private int m_numOfArrowsToAdd;
    private View m_arrowAnimationView;
    private Animation m_slideInAnimation;
    private Animation m_slideOutAnimation;
    private long m_arrowTimer;
    private boolean m_addArrowAnimations;
    private final long ARROW_ANIMATION_TIME = 6000;
    
    public static final int GLOBAL_TAB = 1;
    public static final int FIFTY_TAB = 2;
    public static final int PRIVATE_TAB = 3;
    /**
     * This is static, so the selected chat tab is shared by every GameFrameView and persists after
     * one view is replaced by another. The value is one of the three tab constants above.
     */
    public static int m_chatDialogTab;
    private ChatListAdapter m_privateListAdapter;
    private int m_privateDialogRecipient;
    
    private ChatDialogView m_chatDialogView;
    private LinearLayout m_chatLayout;
    private ButtonView m_chatDialogButton;
    private boolean m_isAnimatingChatButton;
    private ExpandAnimation m_chatDialogAnimation;
    private int m_chatDialogHeight;
    private boolean m_chatDialogIsOpened;
    private boolean m_chatDialogIsAnimating;
    
    private int m_timerRedColor;
    private int m_timerColor;
    private TimerView m_timerView;
    private long m_lastReceivedMessageId;
    private GetStoreItemsResponse m_lastStoreItemsResponse;

    private boolean m_saveNextStoreItemsResponse;
    
    private ItemInfoDialogView.OnCloseListener m_onCloseListener;
    private long m_outOfRangeDialogTimer;
    private Runnable m_levelUpDialogOnDismissRunnable;

    private LinearLayout m_achievementsLayout;
    private SlidingPanel m_achievementDialogPanel;
    private Context m_context;
    
    private TQDialog m_alertDialog;
    private Dialog m_winDialog;
    private ArenaInfoDialog m_arenaInfoDialog;
    private ArenasDialog m_arenasDialog;
    private LastEnemiesAndKillsDialog m_lastEnemisAndKillsDialog;
    private MarketDialog m_marketDialog;
    private MenuDialog m_menuDialog;
    private RegisterDialog m_registerDialog;
    private StoreDialog m_storeDialog;
    
    private AttackDialogView m_attackDialogView;
    private SlidingPanel m_attackPanel;
    private MiniAttackDialogView m_miniAttackDialogView;
    private SlidingPanel m_miniAttackPanel;
    private CreatureInfoDialogView m_creatureInfoDialogView;
    private PlayerInfoDialogView m_playerInfoDialogView;
    private UserInfoDialogView m_userInfoDialogView;
    private SlidingPanel m_infoDialogPanel;
    private ItemInfoDialogView m_itemInfoDialogView;
    private SlidingPanel m_itemInfoDialogPanel;
    private Inventory m_inventory;
    private SlidingPanel m_inventoryPanel;
    private ResurrectionLayout m_resurrectionLayout;
    private SlidingPanel m_resurrectionPanel;
    private TeleportLayout m_teleportLayout;
    private SlidingPanel m_teleportPanel;
    private UserItem m_teleportSpell;
    
    private BottomPanelView m_bottomPanelView;
    private TopPanelView m_topPanelView;
    private int m_topPanelVisibleHeight;
    
    private ButtonView m_arenasButton;
    private ButtonView m_centerButton;
    private ButtonView m_exitArenaButton;
    private ButtonView m_helpButton;
    private ButtonView m_inventoryButton;
    private ButtonView m_lastAttackersButton;
    private ButtonView m_storeButton;
    private AnimationView m_dailyBonusButton;
    private int m_dailyBonusBlinkCounter;
    
    private Player m_player;
    private boolean m_gotUserInfo;
    private boolean m_touchEnabled;
    
    public enum State {
        CURSOR, ATTACK, DIG, SCAN, MINI_TELEPORT, TELEPORT
    }
    
    private State m_state;
    private State m_previousState;
    private boolean m_centerButtonIsVisible;
    private Resources m_resources;
    private int m_attackTarget;
    private boolean m_attackButtonEnabled;
    private Rect m_rect;
    private BounceInterpolator m_bounceInterpolator;
    private ConnectionManager m_connectionManager;
    private TQDialog m_disconnectDilaog;
    private TQProgressDialog m_progressDialog;
    private boolean m_loadingCanceled;
   
    private long m_teleportTimerLastUpdate;
    private long m_toolTipTimer;
    private long m_cloakingTimerLastUpdate;
    private int m_exitArenaButtonBottomMargin;
    private int m_levelRight;
    private int m_levelLeft;
    private AnimationView m_loadingProgressBar;
    private boolean m_showToolTip;
    private int m_levelBottom;

    private TQTextView m_toolTipTextView;
    private ExpandAnimation m_toolTipAnimation;

    private long m_teleportTimerStrLastUpdate;
    private long m_cloakingTimerStrLastUpdate;

    private long m_teleportTimer;
    private long m_cloakingTimer;
    private TQTextView m_teleportTimerTextView;
    private TQTextView m_cloakingTimerTextView;
 
    private String m_enteringArenaText;
    private boolean m_openLastEnemiesTab;
    private int m_arenaInfoTabToOpen;
    private int m_arenaInfoLeaderboardTabToOpen;

    public GameFrameView(Context context) {
        super(context);

        m_toolTipTimer = 0;
        // Attacks are allowed from the start.
        m_attackButtonEnabled = true;

        m_context = context;

        // The screen starts in plain cursor mode, with no attack, dig, scan or teleport action
        // pending.
        m_state = State.CURSOR;
        m_centerButtonIsVisible = false;
        // The head is the default target until the player picks another.
        m_attackTarget = AttackTarget.AttackTargetEnum.HEAD;
        // Tool tips are on by default, and their timer starts at zero.
        m_showToolTip = true;

        m_resources = context.getResources();

        // The disconnect dialog is built once here and reused, so showing it later needs no
        // resources or builder work.
        TQDialog.Builder disconnectDialogBuilder = new TQDialog.Builder(m_context);
        disconnectDialogBuilder.SetNegativeButton(R.drawable.close_btn, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();               
           } 
        });

        String disconnectDialogTitle = m_resources.getString(R.string.send_request_failed_dialog_title);
        String disconnectDialogContent = m_resources.getString(R.string.send_request_failed_dialog_message);
        disconnectDialogBuilder.SetTitle(disconnectDialogTitle);
        disconnectDialogBuilder.SetMessage(disconnectDialogContent);
        m_disconnectDilaog = disconnectDialogBuilder.Create();
        m_progressDialog = new TQProgressDialog(m_context);
        m_progressDialog.setTitle(m_resources.getString(R.string.loading));
        m_progressDialog.SetButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Closing through cancel() instead of dismiss() routes the tap to the cancel
               // listener below, so the close button also marks loading as canceled.
               dialog.cancel(); 
            }
        });
        
        // The back key and the close button both end here. The flag records that the user gave up
        // waiting for the load.
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                m_loadingCanceled = true;
            }
        });
        
        // A new view starts with no load aborted. The flag is set only by the cancel listener
        // above.
        m_loadingCanceled = false;
        
        m_rect = new Rect();
        m_bounceInterpolator = new BounceInterpolator();  
        
        ResourceManager resourceManager = ResourceManager.GetInstance();
        
        //Level arrow
        Bitmap arrowBitmap = resourceManager.LoadImage(R.drawable.arrow_achievs);
        m_arrowDrawable = new BitmapDrawable(m_resources, arrowBitmap);

        // Every pixel size derived below depends on this factor, so it must be read before any
        // margin is computed.
        double scaleFactor = resourceManager.GetDensityScaleFactor();
        // Converts fixed sizes to pixels for the screen density, rounding to the nearest pixel. At
        // scale 1.5, 57 gives 85.5 + 0.5 = 86 and 114 gives 171 + 0.5 = 171.5, which truncates to
        // 171.
        m_rightMargin =  (int)(57 * scaleFactor + 0.5);
        m_levelBottom =  (int)(114 * scaleFactor + 0.5);
        
        // By default the enemies and kills dialog opens on its last-enemies tab.
        m_openLastEnemiesTab = true;
        
        // These are the default tab selections for the arena info dialog, kept until something
        // changes them.
        m_arenaInfoTabToOpen = 1;
        m_arenaInfoLeaderboardTabToOpen = 3;
        
        // The entering-arena text is read once here, so it is not fetched again each time it is
        // shown.
        m_enteringArenaText = m_resources.getString(R.string.entering_arena);
    }
}
