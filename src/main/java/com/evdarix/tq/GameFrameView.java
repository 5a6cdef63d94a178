/*
 * Builds and runs the overlay that sits above the game map: side buttons, top and bottom bars,
 * timers, the tool tip, the chat drawer and the sliding panels for attack, inventory, info,
 * teleport, resurrection and achievements, plus modal dialogs for arenas, store, market, menu,
 * registration and battle results. The constructor prepares only the shared dialogs and scaled
 * sizes; Init must run next, because it creates the children and panels that almost every other
 * method uses. Outgoing requests go through the ConnectionManager singleton, and a failed send
 * opens the disconnect dialog. Server replies arrive through the On... methods, which pass each
 * one to whichever panel or dialog is shown. Update advances every countdown and animation by the
 * tick length, and the Get...Border methods tell the map which screen edges are covered. Much
 * state is shared through static fields of GameActivity such as m_gameView, m_mapView, m_handler,
 * m_width and m_height.
 */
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
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.dialog.ArenasListAdapter;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.GetArenasRequest;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Recycler;
import com.evdarix.tq.protocol.GetUserInfoRequest;
import com.evdarix.tq.protocol.ReportChatMessageRequest;
import com.evdarix.tq.protocol.ResurrectRequest;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.MeasurementCalc;
import org.osmdroid.util.GeoPoint;
import android.graphics.NinePatch;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.evdarix.tq.dialog.DimDialog;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.GetArenaInfoRequest;
import com.evdarix.tq.protocol.GetArenaInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.LeaderBoardUserInfo;
import com.evdarix.tq.protocol.SendChatRequest;
import java.util.Vector;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import com.evdarix.tq.protocol.CheckEmailExistResponse;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.GetArenasResponse;
import com.evdarix.tq.protocol.RegisterAccountResponse;
import com.evdarix.tq.protocol.TeleportToArenaRequest;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.utils.DeviceUuidFactory;
import java.util.Map;
import java.util.UUID;
import android.media.MediaPlayer;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.UserLeveledUp;
import android.view.MotionEvent;
import com.evdarix.tq.achievements.Achievement;
import java.util.ArrayList;
import com.evdarix.tq.dialog.LevelUpDialogView;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.CollectDailyBonusRequest;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.dialog.AchievementDialogView;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.CollectDailyBonusResponse;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.LeaveArenaRequest;
import com.evdarix.tq.protocol.StopInvisibilityRequest;
import android.text.format.DateUtils;
import com.evdarix.tq.utils.Formatter;

/**
 * Root RelativeLayout of the game screen. It holds the panels, buttons and dialogs as fields, and
 * the constructor builds the shared dialogs and the density-scaled sizes once per instance.
 *
 * Overlay of map controls, panels, timers and dialogs laid over the game map; Init builds every
 * child and its listeners.
 *
 * View that manages the main game screen: chat dialog handling, win and kill
 * handling, dialog refreshes, and the per-tick update of timers and overlay views.
 *
 * Root overlay for the game screen. It opens and closes the sliding panels, decides which touches
 * reach the map underneath, and builds the achievement strip.
 *
 * Game screen frame that owns the sliding panels, the top and bottom bars and the timer, and sends
 * server responses to whichever attack or info dialog is open.
 *
 * The frame view holding the game's dialogs, panels and buttons.
 */
public class GameFrameView extends RelativeLayout {
    private static final String TAG = "GameFrameView";
    
    /**
     * Ten seconds in milliseconds. ShowDialog arms m_outOfRangeDialogTimer with the same literal
     * value, and Update counts that timer down so the message dialog closes by itself.
     */
    private static final long DIALOG_MAX_TIME = 10000;
    /**
     * Ten seconds in milliseconds. SetActionState writes the same literal value into
     * m_toolTipTimer, and Update hides the tip once that countdown reaches zero.
     */
    private static final long TOOL_TIP_SHOW_INTERVAL = 10000;
    
    /**
     * Init passes this same value, 1, to setId on the tool tip view; the center button and the
     * exit arena button use RelativeLayout ABOVE rules that point at it.
     */
    private static final int TOOL_TIP_TEXT_VIEW_ID = 1;
    
    //PANELS IDS
    private static final int MINI_ATTACK_DIALOG_ID = 2;
    /**
     * Init, initAttackPanel, initTeleportPanel and initResurrectionPanel pass these same values to
     * setId (2 for the mini attack panel). setExitArenaButtonPosition and the chat button's
     * LEFT_OF rule find siblings by these ids, so each must stay unique among this view's
     * children.
     */
    private static final int TELEPORT_PANEL_ID = 11;
    private static final int RESURRECTION_PANEL_ID = 12;
    private static final int CHAT_LAYOUT_ID = 14;

    //BUTTONS IDS
    private static final int LAST_ATTACKER_BUTTON_ID = 3;
    /**
     * Init passes these values to setId. The value 7 goes on the LinearLayout row that holds the
     * arenas button and its arrow, not on the button itself, and the last attackers button is
     * placed BELOW that row.
     */
    private static final int TOP_PANEL_BUTTON_ID = 4;
    private static final int STORE_BUTTON_ID = 5;
    private static final int INVENTORY_BUTTON_ID = 6;
    private static final int ARENAS_BUTTON_ID = 7;
    private static final int BOTTOM_PANEL_BUTTON_ID = 8;
    private static final int HELP_BUTTON_ID = 9;
    private static final int EXIT_BUTTON_ID = 10;
    private static final int DAILY_BONUS_BUTTON_ID = 13;

    /**
     * These are the ids ShowDialog accepts. 6 shows the disconnect dialog built in the
     * constructor; 8 and 5 build yes/no dialogs for leaving the arena and for stopping cloaking; 1
     * to 4 and 9 build short message dialogs that close on tap or after ten seconds.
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
    
    /**
     * Update lets the daily bonus button animate only while m_dailyBonusBlinkCounter % 10 is below
     * 4. The counter goes back to 0 when it reaches 10, so counts 0 to 3 advance frames and counts
     * 4 to 9 pause, which makes the button blink in bursts.
     */
    private static int DAILY_BONUS_BLINK_INTERVAL = 10;
    private static int DAILY_BONUS_NUM_OF_FRAMES = 4;
    
    /**
     * This is the defense area sent to newly opened attack panels. SetCooldownAndTargets and
     * SetDefenseAndAttackeTarget overwrite it.
     */
    private int m_defenseTarget;
    
    /**
     * Init loads this from the "show_action_radius" setting and it defaults to true. Every call to
     * GameActivity.m_gameView.SetActionRadius passes it along.
     */
    private boolean m_showActionRadius;
    /**
     * Left margin for the teleport timer. Init also uses it as the right margin of the cloaking
     * timer, so the two timers sit mirrored at the top corners.
     */
    private int m_leftMargin;
    /**
     * The constructor sets this to 57 dp scaled to pixels. GetRightBorder keeps that much space
     * free on the right when the achievement strip overlaps the span being checked.
     */
    private int m_rightMargin;
    /**
     * OpenAttackPanel reads this to choose between the mini and the full attack panel.
     * OpenMiniAttackPanel sets it, OpenMaxAttackPanel clears it, and it is stored under
     * "showMiniAttackDialog" in Init and OnDestroy.
     */
    private boolean m_showMiniAttackDialog;
    /**
     * Allows StartArrowAnimation to show the arrow hint beside the arenas button. It is cleared
     * after the first arenas request that is sent and saved under "show_arrow_animation" in
     * OnDestroy, so the hint does not come back in later sessions.
     */
    private boolean m_showArrowAnimation;

    /**
     * Background put behind the name labels of newly added achievements in InitAchievementsViews.
     */
    private BitmapDrawable m_arrowDrawable;
    /**
     * Tells InitAchievementsViews how many entries at the end of the active list get a bouncing
     * name label. SetAddBouncingArrows sets it and InitAchievementsViews resets it to 0.
     */
    private int m_numOfArrowsToAdd;
    /**
     * ImageView with a repeating sideways animation beside the arenas button. It starts GONE and
     * frees its background when it is hidden.
     */
    private View m_arrowAnimationView;
    // Animation
    private Animation m_slideInAnimation;
    private Animation m_slideOutAnimation;
    /**
     * Milliseconds the arrow hint has been visible, added up in Update, which hides the arrow at
     * 6000. StartArrowAnimation sets it to 0 only when it is already 0 or less and nothing else
     * lowers it, so the hint plays at most once per view instance.
     */
    private long m_arrowTimer;
    /**
     * One-shot flag set by SetAddBouncingArrows and used by the next InitAchievementsViews call,
     * which clears it.
     */
    private boolean m_addArrowAnimations;
    /**
     * Six seconds; Update compares m_arrowTimer with the same literal 6000.
     */
    private final long ARROW_ANIMATION_TIME = 6000;
    
    /**
     * Values for m_chatDialogTab. The field is static, so every instance and the chat dialog share
     * it; Init sets it to GLOBAL_TAB, and a private message that arrives while chat is closed sets
     * it to PRIVATE_TAB.
     */
    public static final int GLOBAL_TAB = 1;
    public static final int FIFTY_TAB = 2;
    public static final int PRIVATE_TAB = 3;
    public static int m_chatDialogTab;
    /**
     * Non-null only while the private message dialog is open. OnChatMessageReceived appends
     * incoming private messages to it when the sender is m_privateDialogRecipient.
     */
    private ChatListAdapter m_privateListAdapter;
    /**
     * User id of the open private conversation. The dialog's dismiss listener sets it to -1;
     * before any dialog opens it holds the int default 0.
     */
    private int m_privateDialogRecipient;
    
    // chat dialog stuff
    // HUD Dialogs
    private ChatDialogView m_chatDialogView;
    /**
     * Holds the chat dialog. Init gives it width 0 so it takes no space, and m_chatDialogAnimation
     * widens or narrows it.
     */
    private LinearLayout m_chatLayout;
    private ButtonView m_chatDialogButton; // The chat button
    private boolean m_isAnimatingChatButton; // Indicates if we are showing the chat button animation
    /**
     * Built once, on the first openChatDialog call. CloseChatDialog starts the same instance, and
     * onAnimationEnd uses m_chatDialogIsOpened to tell whether an open or a close just ended.
     */
    private ExpandAnimation m_chatDialogAnimation;
    /**
     * 460 dp scaled to pixels; each newly created chat dialog view gets this height.
     */
    private int m_chatDialogHeight;
    /**
     * Changes as soon as an open or a close starts, before the animation ends, so the chat button
     * toggles according to the state the user asked for.
     */
    private boolean m_chatDialogIsOpened;
    /**
     * True while the width animation runs. Both openChatDialog and CloseChatDialog ignore calls
     * while it is set, and onAnimationEnd clears it.
     */
    private boolean m_chatDialogIsAnimating;
    
    /**
     * Warning color for the teleport and cloaking timers when 10 seconds or less remain. Update
     * switches between this and m_timerColor every second to make the text blink.
     */
    private int m_timerRedColor;
    private int m_timerColor;
    /**
     * Attack cooldown display. It is opened with the attack panels and closed when the last of
     * them closes.
     */
    private TimerView m_timerView;
    /**
     * Highest private message id seen so far. OnGetChatHistory notifies only for ids above it; it
     * is saved under "lastReceivedMessageId" in OnDestroy and read back in Init.
     */
    private long m_lastReceivedMessageId;
    /**
     * Spell store response saved on request. It is filled only after SaveNextStoreItemsResponse
     * and only by a SPELL response that has an item count.
     */
    private GetStoreItemsResponse m_lastStoreItemsResponse;

    /**
     * One-shot request to keep the next matching store response. OnGetStoreItemsResponse clears it
     * once a response is saved.
     */
    private boolean m_saveNextStoreItemsResponse;
    
    /**
     * One-shot callback that CloseItemInfoDialog calls and then clears. It is set only by the
     * overload of OpenItemInfoDialog that takes a listener.
     */
    private ItemInfoDialogView.OnCloseListener m_onCloseListener;
    /**
     * Milliseconds left before Update closes the current message dialog. ShowDialog sets it to
     * 10000 and the dialog's dismiss listener sets it back to 0.
     */
    private long m_outOfRangeDialogTimer;
    //set when the level up dialog is shown before the kill event is handled
    private Runnable m_levelUpDialogOnDismissRunnable;

    private LinearLayout m_achievementsLayout; // The layout to hold accomplished achievements
    // The panel for showing achievement dialog.
    private SlidingPanel m_achievementDialogPanel; //achievement dialog
    private Context m_context; // The main context
    
    /**
     * The single alert built by ShowDialog. While it is showing, ShowDialog builds no other alert
     * except the disconnect dialog.
     */
    private TQDialog m_alertDialog;
    /**
     * Stored only when a win dialog is shown during the tutorial, so the tutorial can reach it
     * through GetWinningBattleDialog and CloseWinningBattleDialog.
     */
    private Dialog m_winDialog;
    /**
     * Each of these dialog fields is set to null by the dialog's own dismiss listener, so a
     * non-null value means the dialog was created and not yet dismissed.
     */
    private ArenaInfoDialog m_arenaInfoDialog;
    //dialogs
    private ArenasDialog m_arenasDialog;
    private LastEnemiesAndKillsDialog m_lastEnemisAndKillsDialog;
    //market dialog
    private MarketDialog m_marketDialog;
    private MenuDialog m_menuDialog;
    private RegisterDialog m_registerDialog;
    //store dialog
    private StoreDialog m_storeDialog;
    
    private AttackDialogView m_attackDialogView; // The attack dialog view
    // The panel for animating the attack dialog
    private SlidingPanel m_attackPanel; //attack dialog
    private MiniAttackDialogView m_miniAttackDialogView; // The mini attack dialog
    private SlidingPanel m_miniAttackPanel; // The panel for animating the mini attack dialog
    private CreatureInfoDialogView m_creatureInfoDialogView; // The creature info view inside the info panel
    private PlayerInfoDialogView m_playerInfoDialogView; // View for player info dialog inside of the info panel.
    private UserInfoDialogView m_userInfoDialogView; // The view for the user info inside the info panel
    private SlidingPanel m_infoDialogPanel; // The panel for the info dialog
    private ItemInfoDialogView m_itemInfoDialogView; // The item info dialog view
    private SlidingPanel m_itemInfoDialogPanel; // The dialog panel for showing the item info dialog
    private Inventory m_inventory; // The inventory view
    // sliding panels
    // draged sliding panels
    private SlidingPanel m_inventoryPanel; // The panel for loading inventory
    private ResurrectionLayout m_resurrectionLayout; // The container for the resurrection screen
    private SlidingPanel m_resurrectionPanel; // The panel for animating the resurrection layout
    private TeleportLayout m_teleportLayout; // The container for the teleport screen
    private SlidingPanel m_teleportPanel; // The panel for animating the teleport screen
    /**
     * The spell item whose op value and range the teleport panel shows. CloseTeleportPanel sets it
     * to null.
     */
    private UserItem m_teleportSpell;
    
    private BottomPanelView m_bottomPanelView;
    private TopPanelView m_topPanelView;
    /**
     * Pixel height of the visible part of the top bar. It is the default top border and the top
     * margin of the help button and of both timers.
     */
    private int m_topPanelVisibleHeight;
    
    private ButtonView m_arenasButton;
    private ButtonView m_centerButton; // Center button on the frame
    private ButtonView m_exitArenaButton;
    private ButtonView m_helpButton;
    private ButtonView m_inventoryButton;
    private ButtonView m_lastAttackersButton;
    private ButtonView m_storeButton;
    private AnimationView m_dailyBonusButton;
    /**
     * Counts Update ticks for the blink pattern described at DAILY_BONUS_BLINK_INTERVAL;
     * SetDailyBonusVisibilty resets it.
     */
    private int m_dailyBonusBlinkCounter;
    
    private Player m_player;
    /**
     * SendGetUserInfo sets this to false and SetGotUserInfo sets it again. The exit arena
     * confirmation refuses to leave and shows the disconnect dialog while it is false.
     */
    private boolean m_gotUserInfo;
    /**
     * When this is false, dispatchTouchEvent passes no touch to children or the map and the back
     * key no longer closes panels.
     */
    private boolean m_touchEnabled;
    
    /**
     * The interaction states of the game frame.
     */
    public enum State {
        /**
         * SetActionState chooses a tool tip for each state, and CURSOR and TELEPORT both fall back
         * to the cursor tip. OpenTeleportPanel is the only place that sets TELEPORT, and it keeps
         * the previous state so CloseTeleportPanel can restore it.
         */
        CURSOR, ATTACK, DIG, SCAN, MINI_TELEPORT, TELEPORT
    }
    
    private State m_state;
    /**
     * The state in effect before the teleport panel opened; CloseTeleportPanel passes it back to
     * SetActionState.
     */
    private State m_previousState;
    // states
    private boolean m_centerButtonIsVisible;
    private Resources m_resources; // The application resources
    /**
     * Starts as HEAD and is passed to newly opened attack panels; OnDestroy saves it under
     * "attack_target".
     */
    private int m_attackTarget;
    /**
     * Kept so that attack views created later start with the same enabled state that
     * EnableAttacksButton last set.
     */
    private boolean m_attackButtonEnabled;
    // Temp variables
    private Rect m_rect;
    private BounceInterpolator m_bounceInterpolator;
    private ConnectionManager m_connectionManager;
    /**
     * Built once in the constructor and shown by every ShowDialog(6) call; its only button
     * dismisses it.
     */
    private TQDialog m_disconnectDilaog;
    // Children Views
    // The progress dialog for server requests
    private TQProgressDialog m_progressDialog; //daily bonus progress
    /**
     * Set when the shared progress dialog is cancelled, so a reply that arrives late does not open
     * a last-attacker info dialog. The two OpenUserInfoDialog and OpenCreatureInfoDialog overloads
     * that take an attacker check it and reset it.
     */
    private boolean m_loadingCanceled; // Indicates if the loading of a dialog was canceled
   
    /**
     * Wall-clock time of the last teleport countdown step. A non-zero value also means the timer
     * was running, so Update can hide the view exactly once after it runs out.
     */
    private long m_teleportTimerLastUpdate;
    /**
     * Milliseconds before Update hides the tool tip; it is 0 or less when no hide is pending.
     */
    private long m_toolTipTimer;
    private long m_cloakingTimerLastUpdate;
    /**
     * 15 dp scaled to pixels. setExitArenaButtonPosition applies it again each time it rebuilds
     * the button's layout params.
     */
    private int m_exitArenaButtonBottomMargin;
    /**
     * m_levelLeft and m_levelRight bound the centered strip under the top bar that onLayout
     * computes; GetTopBorder pushes the border down to m_levelBottom wherever a span overlaps it.
     */
    private int m_levelRight;
    private int m_levelLeft;
    /**
     * Spinner shown while waiting for server data. While the arenas dialog is open it is moved
     * into that dialog, and the dialog's dismiss listener moves it back.
     */
    private AnimationView m_loadingProgressBar;
    private boolean m_showToolTip;
    private int m_levelBottom;

    // children
    private TQTextView m_toolTipTextView;
    private ExpandAnimation m_toolTipAnimation;

    /**
     * Wall-clock time of the last text refresh for each timer. Update redraws the text at most
     * once per second even if ticks come more often.
     */
    private long m_teleportTimerStrLastUpdate;
    private long m_cloakingTimerStrLastUpdate;

    // The teleport timer and its text view
    private long m_teleportTimer;
    // The cloaking timer and its text view
    private long m_cloakingTimer;
    private TQTextView m_teleportTimerTextView;
    private TQTextView m_cloakingTimerTextView;
 
    private String m_enteringArenaText;
    private boolean m_openLastEnemiesTab;
    /**
     * Tab choices stored here for other dialogs to read: the last enemies tab starts as true, the
     * arena info tab as 1 and the leaderboard tab as 3.
     */
    private int m_arenaInfoTabToOpen;
    private int m_arenaInfoLeaderboardTabToOpen;

    /**
     * Prepares only what needs no child views: the disconnect and progress dialogs, scratch
     * objects and density-scaled sizes. Everything else is built in Init, which must be called
     * before any other method.
     */
    public GameFrameView(Context context) {
        super(context);

        m_toolTipTimer = 0;
        m_attackButtonEnabled = true;

        m_context = context;

        m_state = State.CURSOR;
        m_centerButtonIsVisible = false;
        m_attackTarget = AttackTarget.AttackTargetEnum.HEAD;
        m_showToolTip = true;

        m_resources = context.getResources();

        // The disconnect dialog is built once here and reused by every ShowDialog(6) call, so a
        // failed send never creates a second copy.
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
        // One progress dialog is shared by the resurrect, daily bonus and last-attacker requests.
        // Its close button cancels it, which fires the cancel listener below.
        m_progressDialog = new TQProgressDialog(m_context);
        m_progressDialog.setTitle(m_resources.getString(R.string.loading));
        m_progressDialog.SetButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.cancel(); 
            }
        });
        
        // Cancelling records that the user gave up waiting. The info dialog openers check the flag
        // so that a reply arriving afterwards opens nothing.
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                m_loadingCanceled = true;
            }
        });
        
        m_loadingCanceled = false;
        
        m_rect = new Rect();
        m_bounceInterpolator = new BounceInterpolator();  
        
        ResourceManager resourceManager = ResourceManager.GetInstance();
        
        //Level arrow
        Bitmap arrowBitmap = resourceManager.LoadImage(R.drawable.arrow_achievs);
        m_arrowDrawable = new BitmapDrawable(m_resources, arrowBitmap);

        // Density-independent sizes are turned into pixels and rounded by adding 0.5 before
        // truncating. For example, with a scale factor of 1.5, 57 dp gives (int)(85.5 + 0.5) = 86
        // pixels and 114 dp gives 171.
        double scaleFactor = resourceManager.GetDensityScaleFactor();
        m_rightMargin =  (int)(57 * scaleFactor + 0.5);
        m_levelBottom =  (int)(114 * scaleFactor + 0.5);
        
        m_openLastEnemiesTab = true;
        
        m_arenaInfoTabToOpen = 1;
        m_arenaInfoLeaderboardTabToOpen = 3;
        
        m_enteringArenaText = m_resources.getString(R.string.entering_arena);
    }

	/**
	 * Initializes the View.
	 */
	public void Init(Inventory inventory)
	{
		
		// Children are added in the order they should be drawn, because a RelativeLayout draws
		// later children above earlier ones. For that reason the top bar is added near the end and
		// the info dialogs and the spinner last.
		m_inventory = inventory;

		m_touchEnabled = true;
		m_connectionManager = ConnectionManager.GetInstance();
		m_player = Player.GetInstance();

		// The top bar is created here but added only later, after the timers and the inventory
		// panel, so it is drawn over them.
		m_topPanelView = new TopPanelView(m_context.getApplicationContext(), this);

		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_topPanelView.setLayoutParams(layoutParams);
		// The id is 4 (TOP_PANEL_BUTTON_ID) and has to be set before the BELOW rule for the arenas
		// row refers to it.
		m_topPanelView.setId(4);

		
		m_bottomPanelView = new BottomPanelView(m_context.getApplicationContext(), this);
		m_bottomPanelView.setId(8);

		m_resources = getResources();
		int toolTipSidesPadding = m_resources.getDimensionPixelOffset(R.dimen.tool_tip_side_padding);
		int toolTopTopPadding = m_resources.getDimensionPixelOffset(R.dimen.tool_tip_top_padding);
		int toolTopBottomPadding = m_resources.getDimensionPixelOffset(R.dimen.tool_tip_bottom_padding);
		
		m_toolTipTextView = new TQTextView(m_context.getApplicationContext());
		m_toolTipTextView.setTypeface(Fonts.BOLD_CONDENSED_OBL);
		m_toolTipTextView.setTextColor(Color.parseColor("#f2d68b"));
		m_toolTipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		m_toolTipTextView.setBackgroundResource(R.drawable.tool_tip_background);
		m_toolTipTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		m_toolTipTextView.setPadding(toolTipSidesPadding, toolTopTopPadding, toolTipSidesPadding, toolTopBottomPadding);
		// Id 1 lets the center button, and later the exit arena button, use ABOVE rules that
		// anchor to the tool tip.
		m_toolTipTextView.setId(1);
				
		LayoutInflater inflater = (LayoutInflater)m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflate call uses attachToRoot false, so the button is returned unattached and
		// addView below can give it buttonLayoutParams.
		m_centerButton = (ButtonView)inflater.inflate(R.layout.center_map_button, this, false);

		LayoutParams toolTipLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		toolTipLayoutParams.bottomMargin = m_resources.getDimensionPixelSize(R.dimen.tool_tip_bottom_margin);
		toolTipLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		toolTipLayoutParams.addRule(CENTER_HORIZONTAL);

		LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(CENTER_HORIZONTAL);
		buttonLayoutParams.addRule(ABOVE, m_toolTipTextView.getId());
		
		addView(m_centerButton, buttonLayoutParams);

		addView(m_toolTipTextView, toolTipLayoutParams);
		// Set to INVISIBLE rather than GONE, so it still takes up its space above the tool tip
		// until ToggleCenterButton shows it.
		m_centerButton.setVisibility(View.INVISIBLE);

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_bottomPanelView.setLayoutParams(layoutParams);
		addView(m_bottomPanelView);

		m_topPanelVisibleHeight = m_resources.getDimensionPixelSize(R.dimen.top_panel_visible_height);
		RelativeLayout.LayoutParams layoutParamsRelative;
		layoutParamsRelative = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParamsRelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParamsRelative.addRule(RelativeLayout.BELOW, m_topPanelView.getId());
		m_arenasButton = new ButtonView(m_context.getApplicationContext(), R.drawable.arena_btn);
		// Every button below uses the same tutorial gate: while the tutorial runs, OnEvent reports
		// the click, and a false result makes the click do nothing.
		m_arenasButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view) 
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ARENAS))
				{
					return;
				}
				GetArenasRequest msg = GetArenasRequest.newBuilder()
						.setSessionId(m_connectionManager.GetSessionId())
						.setUserId(m_connectionManager.GetUserId())
						.build();

				// The arenas dialog is built only when the request was sent; if the send fails,
				// the disconnect dialog appears and nothing else changes.
				if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ARENAS_REQUEST, msg))
				{
					// The first successful arenas request turns the arrow hint off for good,
					// because OnDestroy saves this flag.
					m_showArrowAnimation = false;
					if (m_arrowAnimationView.isShown())
					{
						m_arrowAnimationView.clearAnimation();
						m_arrowAnimationView.setVisibility(View.GONE);
						Recycler.RecycleViewBackground(m_arrowAnimationView);
					}
					
		            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.arenas_dialog_layout, null); 
					
					ListView listView = (ListView) layout.findViewById(R.id.arenasListView);
					RelativeLayout.LayoutParams listViewLayoutParams = (RelativeLayout.LayoutParams)listView.getLayoutParams();
					// The list height is 630/800 of the screen height; on a screen 1280 pixels
					// tall that is 1280 * 630 / 800 = 1008 pixels.
					listViewLayoutParams.height = GameActivity.m_height * 630 / 800;
					
					// The background bitmap is recycled in the dismiss listener; if it cannot be
					// loaded, a plain default color is used.
					final android.graphics.Bitmap bitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.arenas_background);
					if (bitmap != null)
					{
						final BitmapDrawable background = new BitmapDrawable(bitmap);
						background.setTargetDensity(m_resources.getDisplayMetrics());
		            	layout.setBackgroundDrawable(background);
					}
					else
					{
						layout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
					}
					
					
					View searchFringeButton = layout.findViewById(R.id.title);
					if (searchFringeButton != null)
					{
						LayoutParams layoutParams = (LayoutParams)searchFringeButton.getLayoutParams();
						// Margins are given as fractions of an 800 x 480 reference screen. For
						// example, on a 1600 x 960 screen the top margin is 1600 * 21 / 800 = 42
						// and the left margin is 960 * 32 / 480 = 64.
						layoutParams.topMargin = GameActivity.m_height*21/800;
						layoutParams.leftMargin = GameActivity.m_width*32/480;
						layoutParams.rightMargin = (int) (3* ResourceManager.GetInstance().GetDensityScaleFactor());
					}
					final ButtonView helpButton = (ButtonView) layout.findViewById(R.id.questionButton);
					LayoutParams layoutParams = (LayoutParams)helpButton.getLayoutParams();
					layoutParams.topMargin = GameActivity.m_height*76/800;
					helpButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							HelpDialog.ShowHelpDialog(18);
						}
					});
					
					final ButtonView closeButton = (ButtonView) layout.findViewById(R.id.closeButton);
					LayoutParams layoutParams1 = (LayoutParams)closeButton.getLayoutParams();
					// A height-based offset minus 25 dp. With a height of 1280 and a scale factor
					// of 2 this is 1280 * 39 / 800 - 50 = 62 - 50 = 12 pixels.
					layoutParams1.topMargin = (int) (GameActivity.m_height*39/800-25*ResourceManager.GetInstance().GetDensityScaleFactor());
					layoutParams1.rightMargin = GameActivity.m_width*25/480;
					closeButton.setOnClickListener(new OnClickListener()
					{
	                    public void onClick(View view)
	                    {
							TutorialManager tutorialManager = TutorialManager.GetInstance();
	            			if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE))
	            			{
	            				return;
	            			}
	                    	CloseArenasDialog();
	                    }
					});
					
					m_arenasDialog = new ArenasDialog(m_context);
					m_arenasDialog.setContentView(layout);
					// The back key acts only on ACTION_UP when the key was not cancelled. While
					// the tutorial runs it goes to the tutorial; otherwise it closes the dialog,
					// and in both cases it is consumed.
					m_arenasDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
						{
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
							{
								TutorialManager tutorialManager = TutorialManager.GetInstance();
			        			if (tutorialManager.IsRunning())
								{
			        				tutorialManager.OnKeyBack();
								}
			        			else
				        		{
			        				CloseArenasDialog();
				        		}
								return true;
							}
							return false;
						}
					});
					// On dismiss the spinner goes back to this frame, the list adapter, background
					// bitmap and buttons free their resources, and m_arenasDialog is cleared so
					// that OnGetArenasResponse ignores late replies.
					m_arenasDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
	                    public void onDismiss(DialogInterface dialogInterface)
	                    {
	                    	RelativeLayout layout = (RelativeLayout) m_arenasDialog.findViewById(R.id.areansDialogLayout);
	                    	if (layout != null)
	                    	{
	                    		layout.removeView(m_loadingProgressBar);
	                    		ListView listView = (ListView) layout.findViewById(R.id.arenasListView);
	                    		if (listView != null)
	                    		{
	                    			ArenasListAdapter adapter = (ArenasListAdapter) listView.getAdapter();
	                    			if (adapter != null)
	                    			{
	                    				adapter.Recycle();
	                    			}
	                    		}
	                    	}
	                    	m_arenasDialog = null;
	                    	
	                    	// The spinner is hidden first and then put back at the center of the
	                    	// frame, undoing the move into the dialog layout further down.
	                    	m_loadingProgressBar.setVisibility(View.GONE);
	                    	
	                    	
	            			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            			params.addRule(RelativeLayout.CENTER_IN_PARENT);
	            			GameFrameView.this.addView(m_loadingProgressBar, params);

	            			if (bitmap != null)
	            			{
	            				bitmap.recycle();
	            			}
	                    	if (closeButton != null)
	                    	{
	                    		closeButton.Recycle();
	                    	}
	                    	if (helpButton != null)
	                    	{
	                    		helpButton.Recycle();
	                    	}
	                    }
					});

					// The spinner is moved from this frame into the dialog layout so it shows over
					// the dialog while waiting; OnGetArenasResponse hides it when the list
					// arrives.
					GameFrameView.this.removeView(m_loadingProgressBar);
					
        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        			params.addRule(RelativeLayout.CENTER_IN_PARENT);
        			layout.addView(m_loadingProgressBar, params);

					
					m_arenasDialog.show();
					m_loadingProgressBar.setVisibility(View.VISIBLE);
				}
				// on Failure
				else
				{
					// 6 is NETWORK_DISCONNECTION.
					ShowDialog(6);
				}
			}
		});

		ResourceManager.GetInstance().LoadImage(R.drawable.arenas_arrow);
		m_arrowAnimationView = new ImageView(m_context.getApplicationContext()); 
		m_arrowAnimationView.setBackgroundResource(R.drawable.arenas_arrow);
		// Tapping the arrow hint hides it and frees its background right away, before the
		// six-second limit.
		m_arrowAnimationView.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v) 
			{
				v.clearAnimation();
				v.setVisibility(View.GONE);
				Recycler.RecycleViewBackground(v);
			}
		});
		
		// The arenas button and its arrow share a horizontal row with id 7, and the buttons below
		// stack under that row.
		LinearLayout layout = new LinearLayout(m_context.getApplicationContext());
		layout.setId(7);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(m_arenasButton);
		
		LinearLayout.LayoutParams arrowAnimationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		arrowAnimationLayoutParams.leftMargin = (int) (3*ResourceManager.GetInstance().GetDensityScaleFactor());
		layout.addView(m_arrowAnimationView, arrowAnimationLayoutParams);
		addView(layout, layoutParamsRelative);

		m_arrowAnimationView.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams storeLayoutParams;
		storeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		storeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		storeLayoutParams.addRule(RelativeLayout.BELOW, 7);
		storeLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		
		m_lastAttackersButton = new ButtonView(m_context.getApplicationContext(), R.drawable.last_attacker_bottom_panel_btn);
		m_lastAttackersButton.setId(3);
		m_lastAttackersButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_LAST_ATTACKERS))
				{
					return;
				}
				openLastEnemiesAndKillsDialog();
			} 
			
		});
		// The last attackers, store, inventory and daily bonus buttons form a column on the left;
		// each is placed BELOW the previous one with the same top margin.
		addView(m_lastAttackersButton, storeLayoutParams);

		RelativeLayout.LayoutParams storeButtonViewLayoutParams;
		storeButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		storeButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		storeButtonViewLayoutParams.addRule(RelativeLayout.BELOW, m_lastAttackersButton.getId());
		storeButtonViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		
		m_storeButton = new ButtonView(m_context.getApplicationContext(), R.drawable.store_bottom_panel_btn);
		m_storeButton.setId(5);
		m_storeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_STORE))
				{
					return;
				}
				// After the gate, the store opens only when no tutorial is running, so during the
				// tutorial a click on the store is reported but opens nothing.
				if (TutorialManager.GetInstance().IsRunning() == false)
				{
					ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Map");
				}
			} 
		});
		addView(m_storeButton, storeButtonViewLayoutParams);

		RelativeLayout.LayoutParams inventoryButtonViewLayoutParams;
		inventoryButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		inventoryButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		inventoryButtonViewLayoutParams.addRule(RelativeLayout.BELOW, m_storeButton.getId());
		inventoryButtonViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		m_inventoryButton = new ButtonView(m_context.getApplicationContext(), R.drawable.inventory_bottom_panel_btn);
		m_inventoryButton.setId(6);
		m_inventoryButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_INVENTORY))
				{
					return;
				}

				OpenInventoryPanel("Map");
			} 
		});
		addView(m_inventoryButton, inventoryButtonViewLayoutParams);
		
		//daily bonus
		RelativeLayout.LayoutParams dailyBonusButtonViewLayoutParams;
		dailyBonusButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		dailyBonusButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dailyBonusButtonViewLayoutParams.addRule(RelativeLayout.BELOW, m_inventoryButton.getId());
		dailyBonusButtonViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.store_button_top_margin);
		Bitmap bonusImage = ResourceManager.GetInstance().LoadImage(R.drawable.bonus_btn);
		m_dailyBonusButton = new AnimationView(m_context.getApplicationContext(), bonusImage, 10, DAILY_BONUS_NUM_OF_FRAMES);

		m_dailyBonusButton.setId(13);
		m_dailyBonusButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning())
				{
					return;
				}
				// Only an enabled button sends the collect request. sendCollectDailyBonus disables
				// the button once the request is sent, so the bonus cannot be requested twice.
				if (m_dailyBonusButton == null || m_dailyBonusButton.isEnabled())
				{
					sendCollectDailyBonus();
				}
			} 
		});

		// This runs before addView, so the button starts hidden and disabled until
		// SetDailyBonusVisibilty(VISIBLE) is called; that method checks that m_gameView is not
		// null before using it.
		SetDailyBonusVisibilty(AnimationView.GONE);
		addView(m_dailyBonusButton, dailyBonusButtonViewLayoutParams);

		RelativeLayout.LayoutParams helpViewLayoutParams;
		helpViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		helpViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		helpViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		helpViewLayoutParams.topMargin = m_resources.getDimensionPixelSize(R.dimen.top_panel_visible_height);
		m_helpButton = new ButtonView(m_context.getApplicationContext(), R.drawable.right_question_btn);
		m_helpButton.setId(9);
		m_helpButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning())
				{
					HelpDialog.ShowHelpDialog(7);
				}
			}
		});

		
		
		addView(m_helpButton, helpViewLayoutParams);
		m_exitArenaButton = new ButtonView(m_context.getApplicationContext(), R.drawable.exit_arena_btn);
		m_exitArenaButton.setId(10);
		m_exitArenaButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The checks run in this order: a remaining cooldown shows a timer toast, being in
				// combat shows an error, and only after that does the tutorial gate and the
				// confirmation dialog 8 (EXIT_ARENA_DIALOG) follow.
				long cooldown = GetExitArenaCooldown();
				if (cooldown > 0)
				{
					GameActivity.m_gameView.ShowToastWithTimer(cooldown);
				}
				else if (m_player.IsInCombat())
				{
					TQToast.Show(m_resources.getString(R.string.cant_exit_arena_in_combat), R.raw.error);
				}
				else
				{
					// verify that this can be clicked in tutorial
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_EXIT_ARENA))
					{
						ShowDialog(8);
					}
				}
			} 
		});


		double densityRatio = ResourceManager.GetInstance().GetDensityScaleFactor();
		RelativeLayout.LayoutParams closeArenaButtonViewLayoutParams;
		closeArenaButtonViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeArenaButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Placed above the view with id 1, the tool tip. setExitArenaButtonPosition replaces this
		// rule whenever a bottom panel is open.
		closeArenaButtonViewLayoutParams.addRule(RelativeLayout.ABOVE, 1);
		m_exitArenaButtonBottomMargin = (int)(15 * densityRatio);
		closeArenaButtonViewLayoutParams.bottomMargin = m_exitArenaButtonBottomMargin;
		
		addView(m_exitArenaButton, closeArenaButtonViewLayoutParams);
		m_exitArenaButton.setVisibility(View.GONE);
		
        // Added before the chat layout and the attack, teleport and inventory panels, so all of
        // those are drawn above the resurrection panel.
        initResurrectionPanel();
        
        initAchievementsPanel();

        // The chat opens on GLOBAL_TAB until a private message arrives and switches it to
        // PRIVATE_TAB.
        m_chatDialogTab = 1;
        m_chatDialogIsOpened = false;
        m_chatLayout = new LinearLayout(m_context.getApplicationContext());
        m_chatLayout.setId(14);

        LayoutParams chatLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chatLayoutParams.addRule(ALIGN_PARENT_TOP);
        chatLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        // The chat drawer hangs 162 dp below the top on the right edge; the achievement strip uses
        // the same top offset.
        chatLayoutParams.topMargin = (int)(162 * densityRatio);
        
        m_chatDialogHeight = (int)(460 * densityRatio);
        
        addView(m_chatLayout, chatLayoutParams);
        
        m_isAnimatingChatButton = false;
        m_chatDialogButton = new ButtonView(m_context.getApplicationContext(), R.drawable.chat_open_btn);
        m_chatDialogButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (m_chatDialogIsOpened)
				{
					CloseChatDialog();
				}
				else
				{
					openChatDialog();
				}
			}
		});
        
        RelativeLayout.LayoutParams chatDialogButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        chatLayoutParams.addRule(ALIGN_PARENT_TOP);
		// Because the button is LEFT_OF the chat layout, it moves left as the layout widens during
		// opening and returns to the right edge when the layout goes back to width 0.
		chatDialogButtonLayoutParams.addRule(LEFT_OF, m_chatLayout.getId());
		chatDialogButtonLayoutParams.topMargin = (int)(440 * densityRatio);
		addView(m_chatDialogButton, chatDialogButtonLayoutParams);
                
        LayoutParams layoutParams2 = (LayoutParams)m_chatLayout.getLayoutParams();
        // The chat layout starts at width 0 so it takes no space; openChatDialog adds the dialog
        // and animates the width up.
        layoutParams2.width = 0;
        m_chatLayout.requestLayout();

        initAttackPanel();

		m_timerView = new TimerView(m_context.getApplicationContext());
		int topMargin = m_resources.getDimensionPixelSize(R.dimen.timer_view_top_margin);
		RelativeLayout.LayoutParams timerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timerViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		timerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		timerViewParams.topMargin = topMargin;
		addView(m_timerView, timerViewParams);
		m_timerView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		m_timerView.setVisibility(View.GONE);
		
		m_leftMargin = m_resources.getDimensionPixelSize(R.dimen.teleport_timer_left_margin);
		m_teleportTimerTextView = new TQTextView(m_context.getApplicationContext());
		m_teleportTimerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_resources.getDimension(R.dimen.teleport_timer_text_size));
		m_teleportTimerTextView.setBackgroundResource(R.drawable.teleport_timer);
		m_teleportTimerTextView.setGravity(Gravity.CENTER);
		m_teleportTimerTextView.setTypeface(Fonts.BOLD_CONDENSED);
		m_timerColor = Color.parseColor("#fd9928");
		m_timerRedColor =  Color.rgb(0x96, 0, 0);
		m_teleportTimerTextView.setTextColor(m_timerColor);

		RelativeLayout.LayoutParams teleportTimerViewLayoutParams;
		teleportTimerViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		teleportTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		teleportTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Both timer labels sit right under the visible top bar, the teleport timer on the left
		// and the cloaking timer on the right, using the same side margin.
		teleportTimerViewLayoutParams.topMargin = m_topPanelVisibleHeight;
		teleportTimerViewLayoutParams.leftMargin = m_leftMargin;
		
		m_cloakingTimerTextView = new TQTextView(m_context.getApplicationContext());
		m_cloakingTimerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_resources.getDimension(R.dimen.teleport_timer_text_size));
		m_cloakingTimerTextView.setBackgroundResource(R.drawable.teleport_timer);
		m_cloakingTimerTextView.setGravity(Gravity.CENTER);
		m_cloakingTimerTextView.setTypeface(Fonts.BOLD_CONDENSED);
		m_cloakingTimerTextView.setTextColor(m_timerColor);

		RelativeLayout.LayoutParams cloakingTimerViewLayoutParams;
		cloakingTimerViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cloakingTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cloakingTimerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cloakingTimerViewLayoutParams.topMargin = m_topPanelVisibleHeight;
		cloakingTimerViewLayoutParams.rightMargin = m_leftMargin;
		
		m_teleportTimerTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				// Tapping either timer only shows a toast with a text from Consts; it does not
				// change the timer.
				TQToast.Show(Consts.TELEPORT_TIMER, R.raw.buttoncheckbox);
			}
		});

		m_cloakingTimerTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				TQToast.Show(Consts.CLOAKING_TIMER, R.raw.buttoncheckbox);
			}
		});

		
		// The teleport and inventory panels are added before the timer labels and the top bar, so
		// those stay visible over them. The achievement, item info and info dialogs come next so
		// they are drawn above the bars.
		initTeleportPanel();
		initInventoryPanel();
		addView(m_teleportTimerTextView, teleportTimerViewLayoutParams);
		addView(m_cloakingTimerTextView, cloakingTimerViewLayoutParams);
		m_teleportTimerTextView.setVisibility(View.GONE);
		m_cloakingTimerTextView.setVisibility(View.GONE);
		addView(m_topPanelView);
		initAchievementInfoDialog();
		initItemInfoDialog();
		initInfoDialog();
		
		Bitmap loadingBitmap = ResourceManager.GetInstance().LoadImage(R.drawable.spinner);
		// The spinner is added last, centered, so it is drawn over every other child of this
		// frame.
		m_loadingProgressBar = new AnimationView(m_context.getApplicationContext(), loadingBitmap, 10, 15);
		m_loadingProgressBar.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams mProgressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mProgressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(m_loadingProgressBar, mProgressBarParams);
		
		
		// Settings are stored as the strings "true" and "false". A missing mini attack setting
		// counts as false, while the other settings keep their defaults when no value is stored.
		DatabaseManager databaseManager = DatabaseManager.GetInstance();
		String selectedTimeList = databaseManager.Select("showMiniAttackDialog");
        if (("true").equals(selectedTimeList))
        {
        	m_showMiniAttackDialog = true;
        }
        else
        {
        	m_showMiniAttackDialog = false;
        }
        
        m_showToolTip = true;
        m_showActionRadius = true;
        m_gotUserInfo = false;
        m_showArrowAnimation = true;
        
        String showToolTip = databaseManager.Select("show_tool_tip");
        if (showToolTip != null)
        {
        	m_showToolTip = ("true").equals(showToolTip);
        }

        String showActionRadius = databaseManager.Select("show_action_radius");
        if (showActionRadius != null)
        {
        	m_showActionRadius = ("true").equals(showActionRadius);
        }
        
        String lastReceivedMessageId = DatabaseManager.GetInstance().Select("lastReceivedMessageId");
        if (lastReceivedMessageId != null && lastReceivedMessageId.length() > 0)
        {
            // Long.valueOf throws NumberFormatException if the stored text is not a number; an
            // empty or missing value keeps the id at 0.
            m_lastReceivedMessageId = Long.valueOf(lastReceivedMessageId);
        }

        
        String showArrowAnimation = databaseManager.Select("show_arrow_animation");
        if (showArrowAnimation != null)
        {
        	m_showArrowAnimation = ("true").equals(showArrowAnimation);
        }

        // With tool tips turned off the tip gets height 0, so it takes no space but still serves
        // as the anchor for the ABOVE rules.
        if (m_showToolTip == false)
        {
            layoutParams2 = (LayoutParams)m_toolTipTextView.getLayoutParams();
            layoutParams2.height = 0;
            m_toolTipTextView.requestLayout();
        }
        
		// When the center button slides in or out, the map's free area changes, so each
		// animation's end asks the game view to recompute enemy positions.
		m_slideInAnimation = AnimationUtils.loadAnimation(m_context.getApplicationContext(), R.anim.slide_in_bottom);
		m_slideInAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				GameActivity.m_gameView.UpdateEnemiesPosition();
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
		});
		
		m_slideOutAnimation = AnimationUtils.loadAnimation(m_context.getApplicationContext(), R.anim.slide_out_bottom);
		m_slideOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				m_centerButton.setVisibility(View.GONE);
				GameActivity.m_gameView.UpdateEnemiesPosition();
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
		});

	}

	/**
	 * These values are only stored here for other dialogs to read and set; nothing else in this
	 * class uses them.
	 */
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
	
	/**
	 * Computes the centered strip under the top bar: a width of 158 on a 480-wide reference is
	 * converted to the current width and centered on width / 2. GetTopBorder uses the result.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int levelRectWidth = MeasurementCalc.TranslatePixels(158, 480, width);
		int middle = width / 2;
		m_levelLeft = middle - levelRectWidth / 2;
		m_levelRight = middle + levelRectWidth / 2;
	}
	
	public int GetTopPanelVisibleHeight() {
		return m_topPanelVisibleHeight;
	}
	
	/**
	 * Returns the first x the map can use for the vertical span from visibleTop to visibleBottom,
	 * 2 pixels right of a covering button. The daily bonus button wins if it overlaps the span;
	 * next, the exit arena button if the span reaches down to its top; otherwise the arenas row or
	 * the inventory button.
	 */
	public int GetLeftBorder(int visibleTop, int visibleBottom) {
		int left = 0;

		//Daily bonus button
		if (m_dailyBonusButton != null && m_dailyBonusButton.isShown()) {
			m_rect.setEmpty();
			m_dailyBonusButton.getGlobalVisibleRect(m_rect);
			if (visibleTop <= m_rect.bottom && visibleBottom >= m_rect.top) {
				return m_rect.right + 2;
			}
		}
		
		//Exit arena button
		if (m_exitArenaButton != null && m_exitArenaButton.isShown()) {
			m_rect.setEmpty();
			m_exitArenaButton.getGlobalVisibleRect(m_rect);
			if (visibleBottom >= m_rect.top) {
				return m_rect.right + 2;
			}
		}
		
		m_rect.setEmpty();
		// If the span starts above the arenas row's bottom, that row decides. Otherwise the
		// inventory check also covers the last attackers and store buttons above it, since
		// visibleTop at or above the inventory bottom reaches that part of the column.
		m_arenasButton.getGlobalVisibleRect(m_rect);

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

	/**
	 * Returns the last x the map can use for the span. If the span starts above the bottom of the
	 * achievement strip's last badge, the strip's margin is kept free; otherwise the chat button
	 * is cleared when it overlaps the span vertically, leaving a 2-pixel gap.
	 */
	public int GetRightBorder(int visibleTop, int visibleBottom) {
		int right = GameActivity.m_width;
		
		if (m_achievementsLayout.isShown()) {
			int childCount = m_achievementsLayout.getChildCount();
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
			right = GameActivity.m_width - m_rect.width() - 2;
		}
		
		return right;
	}

	/**
	 * Returns the lowest y the map can use for the horizontal span. The first visible cover wins
	 * in this order: mini attack panel, resurrection panel, teleport panel, then the center button
	 * if it overlaps either span edge. A result of 0 means nothing matched yet, so the tool tip
	 * and bottom bar are tried next.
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
			if (m_rect.left <= visibleLeft && m_rect.right >= visibleLeft ||
					m_rect.left <= visibleRight && m_rect.right >= visibleRight) {
				bottom = m_rect.top;
			}
		}

		if (bottom == 0) {
			if (m_toolTipTextView != null && m_toolTipTextView.isShown()) {
				// For example, on a screen 800 pixels tall with a 100-pixel bottom bar and a
				// 40-pixel tip, the border is 800 - 100 - 40 = 660.
				bottom = GameActivity.m_height - m_bottomPanelView.getHeight() - m_toolTipTextView.getHeight();
			}
		}
		
		if (bottom == 0) {
			bottom = GameActivity.m_height - m_bottomPanelView.getHeight();
		}
		
		// The exit arena button is checked last and can raise the border further for spans that
		// start left of its right edge.
		return getBottomBoderExitArenaButton(visibleLeft, bottom);
	}

	private int getBottomBoderExitArenaButton(int visibleLeft, int bottom) {
		if (m_exitArenaButton != null && m_exitArenaButton.isShown()) {
			m_rect.setEmpty();
			m_exitArenaButton.getGlobalVisibleRect(m_rect);
			// Whenever the span starts left of the button's right edge, the border moves to 2
			// pixels above its top, whatever value was computed before.
			if (visibleLeft < m_rect.right) {
				bottom = m_rect.top - 2;
			}
		}
		
		return bottom;
	}

	/**
	 * Returns the highest y the map can use for the horizontal span, starting from the visible top
	 * bar height. A cooldown or timer label that overlaps an edge of the span returns its bottom
	 * at once; otherwise the level strip computed in onLayout may push the border down to
	 * m_levelBottom.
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

	/**
	 * Clears the flag first, so IsGotUserInfo stays false until SetGotUserInfo(true) marks the
	 * reply as received. The send result is not checked here.
	 */
	public void SendGetUserInfo() {
		m_gotUserInfo = false;
		
		GetUserInfoRequest request = GetUserInfoRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.build();

		int id = ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_INFO_REQUEST;
		m_connectionManager.Send(id, request);
	}

	public boolean IsGotUserInfo() {
		return m_gotUserInfo;
	}
	
	public void SetGotUserInfo(boolean gotUserInfo) {
		m_gotUserInfo = gotUserInfo;
		// Once the user info arrives, the top bar shows the player name and an open resurrection
		// panel gets its remaining wait from the Player singleton.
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

	/**
	 * Stores the new state and redraws the action radius. Unless tips are turned off or the
	 * resurrection panel is open, it shows that state's tip and restarts the ten-second hide
	 * countdown.
	 */
	public void SetActionState(State state) {
		m_state = state;
		GameActivity.m_gameView.SetActionRadius(m_showActionRadius, state);

		if (m_showToolTip && !m_resurrectionPanel.isShown()) {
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
			
			// The expand animation is built on the first call, growing the tip from 0 to its
			// measured height over 300 ms; its end asks the map to recompute enemy positions
			// because the bottom border moves.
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
						GameActivity.m_gameView.UpdateEnemiesPosition();
					}
				});
				m_toolTipAnimation.setDuration(300);
			}
			if (!m_toolTipTextView.isShown()) {
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			// The animation is started only when the tip is not already expanded, so switching
			// between states while it is showing just changes the text and restarts the timer.
			if (!m_toolTipAnimation.isEspanded()) {
				m_toolTipTextView.startAnimation(m_toolTipAnimation);
			}
			
			m_toolTipTimer = 10000;
		}
	}

	public boolean IsShowingToolTip() {
		return m_showToolTip;
	}
	
	public boolean IsShowingActionRadius() {
		return m_showActionRadius;
	}

	/**
	 * Turning tips off while the hide countdown is running collapses the tip with its animation;
	 * if no countdown is running the tip is just made invisible. Turning tips on changes only the
	 * flag, and the next SetActionState shows a tip.
	 */
	public void ShowToolTip(boolean show) {
		m_showToolTip = show;
		if (!m_showToolTip) {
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

	/**
	 * Centers the map on location with an animation. It updates the center button first, then
	 * marks the map as scrolling and stores the target in GameActivity's shared fields so the
	 * map's listeners can see it.
	 */
	public void LocateOnMap(GeoPoint location, boolean afterCloseAllPanels) {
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
	
	/**
	 * The arrow hint is removed only when the buttons are made INVISIBLE and the hint is showing;
	 * other visibility values leave the hint as it is.
	 */
	public void SetLeftPanelButtonsVisibility(int state) {
		m_arenasButton.setVisibility(state);
		m_lastAttackersButton.setVisibility(state);
		m_inventoryButton.setVisibility(state);
		m_storeButton.setVisibility(state);
		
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

	/**
	 * A new menu dialog is created on every call and cleared on dismiss. Outside the tutorial, a
	 * timed analytics event is started here and ended in the dismiss listener.
	 */
	public void ShowMenuDialog() {
		m_menuDialog = new MenuDialog(m_context, this);
		m_menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_menuDialog = null;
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
	 * Returns the id of the object in the first open dialog, checked in this order: full attack,
	 * mini attack, user info, creature info; -1 when none is open. The info dialog openers compare
	 * it with their target to decide whether to offer an attack button.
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
	
	/**
	 * Uses the same order as GetCurrentDialogGameObjectId but also checks the arena info dialog,
	 * and returns null when nothing matches.
	 */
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

	/**
	 * Builds a new resurrection layout each time; the panel's collapse listener removes it again.
	 * Both attack panels are closed and the bottom bar is set back to the cursor action.
	 */
	public void OpenResurrectionPanel(long secondsToWait) {
		m_centerButton.setVisibility(View.GONE);
		m_toolTipTextView.setVisibility(View.INVISIBLE);
		m_resurrectionLayout = new ResurrectionLayout(m_context, this, secondsToWait);

		m_resurrectionPanel.addView(m_resurrectionLayout);
		m_resurrectionPanel.Open();

		m_bottomPanelView.SetButtonSelected(State.CURSOR);
		CloseAttackPanel();
		CloseMiniAttackPanel();
	}

	/**
	 * Everything above the map is closed first so the resurrection panel is the only one left
	 * before the layout handles the click.
	 */
	public void ClickOnResurrect() {
		CloseAllDialogsAboveInventory();
		CloseAllPanels();

		if (m_resurrectionLayout != null) {
			m_resurrectionLayout.ClickOnResurrect();
		}
	}
	
	/**
	 * The progress dialog is dismissed even when the panel is not shown. The center button returns
	 * only if its flag says it should be visible.
	 */
	public void CloseResurrectionPanel() {
		CloseProgressDialog();
		if (m_resurrectionPanel.isShown()) {
			m_resurrectionPanel.Close();
			
			if (m_centerButtonIsVisible) {
				m_centerButton.setVisibility(View.VISIBLE);
			}
			
			m_bottomPanelView.setVisibility(View.VISIBLE);
			m_toolTipTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The progress dialog stays up until CloseResurrectionPanel or CloseAllPanels dismisses it; if
	 * the send fails, the disconnect dialog is shown instead.
	 */
	public void SendResurrectRequest() {
		ResurrectRequest request = ResurrectRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(m_connectionManager.GetUserId())
				.build();

		int id = ProtocolMessagesIds.ProtocolMessagesIdsEnum.RESURRECT_REQUEST;

		if (m_connectionManager.Send(id, request)){
			if (!m_progressDialog.isShowing()) {
				m_progressDialog.show();
			}
		} else {
			ShowDialog(6);
		}	
	}

	/**
	 * Reports the message with id messageId written by userId. Only a failed send produces visible
	 * feedback.
	 */
	public void SendReport(int userId, long messageId) {
		ReportChatMessageRequest request = ReportChatMessageRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(userId)
				.setMessageId(messageId)
				.build();

		int id = ProtocolMessagesIds.ProtocolMessagesIdsEnum.REPORT_CHAT_MESSAGE_REQUEST;
		if (!m_connectionManager.Send(id, request)){
			ShowDialog(6);
		}	
	}

	/**
	 * Returns only whether the request was sent; the reply comes back through
	 * SetArenaInfoResponse.
	 */
	public boolean SendArenaInfoRequest(int arenaId, int timeRange)
	{
		GetArenaInfoRequest getArenaInfoRequest = GetArenaInfoRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setArenaId(arenaId)
				.setTimeRange(timeRange).build();
		boolean sendSuccessful = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ARENA_INFO_REQUEST, getArenaInfoRequest);
		return sendSuccessful;
	}
	
	/**
	 * Opens a dialog with the private conversation with recipientId. The chat drawer is closed
	 * first so the two do not overlap, and the recipient is stored so messages arriving from that
	 * user go straight into this dialog's list.
	 */
	public void OpenSendPrivateMessageDialog(final int recipientId, final String name)
	{
		if(m_chatDialogIsOpened)
		{
			CloseChatDialog();
		}
		
		final Dialog sendMessageDialog = new DimDialog(m_context);
		sendMessageDialog.setContentView(R.layout.send_message_dialog_layout);
		
		// The background is used as a nine-patch only if the bitmap carries a valid nine-patch
		// chunk, with 17 dp padding on each side. Otherwise the layout below falls back to a plain
		// default color.
		Bitmap bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_background);	
		NinePatchDrawable buttonDrawable = null;
        if (bitmap != null)
        {
            byte[] chunk = bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(chunk))
            {
            	int p = (int) (ResourceManager.GetInstance().GetDensityScaleFactor() * 17.0);
            	Rect paddingR = new Rect(p, p, p, p);
            	buttonDrawable = new NinePatchDrawable(m_resources, bitmap, chunk, paddingR, null);
            }
        }
		
		View l = (View)sendMessageDialog.findViewById(R.id.sendMessageLayout);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)l.getLayoutParams();
		double scaleFactor = ResourceManager.GetInstance().GetDensityScaleFactor();
		// 162 dp from the top, the same offset as the chat drawer, so this dialog lines up where
		// the drawer was.
		layoutParams.topMargin = (int) (162.0 * scaleFactor);
		if(buttonDrawable != null)
		{
			l.setBackgroundDrawable(buttonDrawable);
		}
		else
		{
			l.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
		}
		
		TQTextView recipientNameTextView = (TQTextView)sendMessageDialog.findViewById(R.id.recipientName);
		
		StringBuilder title = new StringBuilder();
		title.append(m_resources.getString(R.string.to_semi_colon)).append(name);
		recipientNameTextView.setText(title);
		
		ListView messagesListView = (ListView)sendMessageDialog.findViewById(R.id.messagesListView);
		// The adapter is kept in a field so that OnChatMessageReceived can append incoming
		// messages while this dialog is open.
		m_privateListAdapter = new ChatListAdapter(m_context.getApplicationContext());
		m_privateListAdapter.SetIsPrivate(true);
		m_privateListAdapter.SetChatMessagesList(ChatMessagesData.GetInstance().GetPrivateChatMessages(recipientId));
		messagesListView.setAdapter(m_privateListAdapter);
		
		final EditText editText = (EditText)sendMessageDialog.findViewById(R.id.messageEditText);
		
		final ButtonView closeButton = (ButtonView)sendMessageDialog.findViewById(R.id.closeButton);
		// The soft keyboard is hidden before dismissing, since it could otherwise stay on screen
		// after the dialog closes.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(m_context != null && editText != null)
				{
					InputMethodManager imm = (InputMethodManager)m_context.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
				
				sendMessageDialog.dismiss();
			}
		});
		
		messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			{
				if(m_privateListAdapter != null)
				{
					final ChatMessageWithTime chatMessageWithTime = (ChatMessageWithTime)m_privateListAdapter.getItem(position);
					if(chatMessageWithTime != null)
					{
						// No menu for the player's own messages
						if(Player.GetInstance().GetId() != (long)chatMessageWithTime.GetChatMessage().getUserId())
						{
							
							// A small menu dialog anchored at the tapped row, offering report and
							// info actions for that sender.
							final Dialog menuDialog = new Dialog(m_context, android.R.style.Theme_Panel);
							
							LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final LinearLayout l = (LinearLayout) inflater.inflate(R.layout.chat_menu_layout, null);
							l.setOrientation(LinearLayout.VERTICAL);
							
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							menuDialog.setContentView(l, lp);
							
							Rect r = new Rect();
							view.getGlobalVisibleRect(r);
							
							// Place the menu next to the clicked list item
							Window window = menuDialog.getWindow();
							WindowManager.LayoutParams atr = window.getAttributes();
							atr.gravity = Gravity.TOP | Gravity.LEFT;
							// The menu's left edge is 103 dp left of the row's right edge and its
							// top matches the row's top. With a scale factor of 2 and a row ending
							// at 700, x is 700 - 206 = 494.
							atr.x = (int) (r.right - 103 * ResourceManager.GetInstance().GetDensityScaleFactor());
							atr.y = r.top;
							window.setAttributes(atr);
							
							menuDialog.setCanceledOnTouchOutside(true);
							
							final ButtonView reportButton = (ButtonView)l.findViewById(R.id.reportButton);
							final ButtonView infoButton = (ButtonView)l.findViewById(R.id.infoButton);
							final ButtonView messageButton = (ButtonView)l.findViewById(R.id.messageButton);
							
							TextView title = (TextView)l.findViewById(R.id.title);
							title.setText(chatMessageWithTime.GetChatMessage().getUserName());
							final ChatMessage chatMessage = chatMessageWithTime.GetChatMessage();
							
							reportButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v) 
								{
									SendReport(chatMessage.getUserId(), chatMessage.getMessageId());
									menuDialog.dismiss();
								}
							});
							
							// The info action is hidden while a user info dialog is already open,
							// so a second one cannot be opened on top of it.
							if(m_userInfoDialogView != null && m_userInfoDialogView.isShown())
							{
								infoButton.setVisibility(View.GONE);
							}
							else
							{
								infoButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										ConnectionManager connectionManager = ConnectionManager.GetInstance();
										UserObject userObject = GameActivity.m_gameView.GetUserObject(chatMessage.getUserId());
										
										GetUserExInfoRequest getUserExInfoRequest = GetUserExInfoRequest.newBuilder()
												.setSessionId(connectionManager.GetSessionId())
												.setUserId(chatMessage.getUserId()).build();
										// If the extended info request is sent, the info dialog
										// opens using the map object when the sender is on the
										// map, or the chat message otherwise. Then the arenas
										// dialog and the menu close, and clicking the close button
										// also hides the keyboard and closes the private dialog.
										boolean sendSuccessful = connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, getUserExInfoRequest);
										if(sendSuccessful)
										{
											if(userObject != null)
											{
												OpenUserInfoDialog(userObject, "Chat dialog");
											}
											else
											{
												OpenUserInfoDialogFromChat(chatMessage);
											}
											
											CloseArenasDialog();
											
											menuDialog.dismiss();
											
											closeButton.performClick();
										}
										else
										{
											ShowDialog(6);
										}
									}
								});
							}
							
							// The message action is hidden because this menu opens inside the
							// private conversation itself.
							messageButton.setVisibility(View.GONE);
							
							menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									Recycler.RecycleViewBackground(l);
									infoButton.Recycle();
									reportButton.Recycle();
									messageButton.Recycle();
								}
							});
							
							menuDialog.show();
						}
					}
				}
			}
		});
		
		final ButtonView sendButton = (ButtonView)sendMessageDialog.findViewById(R.id.sendButton);
		sendButton.SetSoundId(-1);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				String message = editText.getText().toString();
				if(message != null && message.length() > 0)
				{
					// On a successful send, the text box is cleared, the keyboard hidden and the
					// local copy added to the list at once; a null result means the send failed.
					ChatMessageWithTime chatMessageWithTime = SendChatRequest(message, recipientId, name);
					
					if(chatMessageWithTime != null)
					{
						editText.setText("");
						
						if(m_context != null && editText != null)
						{
							InputMethodManager imm = (InputMethodManager)m_context.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						}
						
						if(m_privateListAdapter != null)
						{
							m_privateListAdapter.AddChatMessage(chatMessageWithTime);
						}		
						MediaManager.GetInstance().PlaySound(R.raw.message, false, null, true);
					}
					else
					{
						ShowDialog(6);
					}
				}
			}
		});
		
		// The enter and d-pad center keys send on key up by clicking the send button, which is
		// what performs the send.
		editText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
						 && event.getAction() == KeyEvent.ACTION_UP)
				{
					if(sendButton != null)
					{
						sendButton.performClick();
					}
					return true;
				}
				return false;
			}
		});
		
		// On dismiss the adapter and recipient are cleared, so OnChatMessageReceived stops sending
		// messages to this dialog.
		sendMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				Recycler.RecycleViewBackground(sendMessageDialog.findViewById(R.id.sendMessageLayout));
				
				closeButton.Recycle();
				sendButton.Recycle();
				
				m_privateListAdapter = null;
				m_privateDialogRecipient = -1;
			}
		});
		
		m_privateDialogRecipient = recipientId;
		
		sendMessageDialog.show();
	}	
	
	/**
	 * Sends a private message and, if it was sent, stores a local copy in ChatMessagesData so it
	 * appears in the conversation. Returns that copy, or null when the send failed.
	 */
	public ChatMessageWithTime SendChatRequest(String message, int recipientId, String name)
	{
		GeoPoint playerGeopPoint = m_player.GetGeoPoint();
		
		SendChatRequest sendChatRequest = SendChatRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId((int)m_player.GetId())
				.setMessage(message)
				.setLatitude(playerGeopPoint.GetLatitude())
				.setLongitude(playerGeopPoint.GetLongitude())
				.setRecipientId(recipientId).build();
		
		ChatMessageWithTime chatMessageWithTime = null;
		
		boolean sendSuccessful = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SEND_CHAT_REQUEST, sendChatRequest);
		if(sendSuccessful)
		{
			// Keep a local copy of the sent private message
			ChatMessage chatMessage = ChatMessage.newBuilder()
					.setGender(m_player.GetGenderObject())
					.setIsPrivateMessage(true)
					.setLatitude(0)
					.setLevel(0)
					.setLongitude(0)
					.setMessage(message)
					.setMessageId(ChatMessagesData.GetInstance().GetNextPrivateMessageId())
					.setRaceType(m_player.GetRaceTypeObject())
					.setUserId((int)m_player.GetId())
					.setUserName(name).build();
			
			chatMessageWithTime = new ChatMessageWithTime(chatMessage, System.currentTimeMillis(), recipientId);
			
			ChatMessagesData.GetInstance().AddPrivateChatMessage(chatMessageWithTime);
		}
		
		return chatMessageWithTime;
	}
	
	/**
	 * Public chat send. It carries the player's location, and OnChatMessageReceived uses the
	 * location of incoming messages to sort them into tabs. Returns only whether the send
	 * succeeded.
	 */
	public boolean SendChatRequest(String message)
	{
		GeoPoint playerGeopPoint = m_player.GetGeoPoint();
		
		SendChatRequest sendChatRequest = SendChatRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId((int)m_player.GetId())
				.setMessage(message)
				.setLatitude(playerGeopPoint.GetLatitude())
				.setLongitude(playerGeopPoint.GetLongitude()).build();
		
		boolean sendSuccessful = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SEND_CHAT_REQUEST, sendChatRequest);
		return sendSuccessful;
	}
	
	/**
	 * Any previous arena info dialog reference is replaced. The dismiss listener frees the
	 * dialog's resources and clears the field.
	 */
	public void OpenArenaInfo(Context context, int arenaId, String aname, Drawable image)
	{
		m_arenaInfoDialog = new ArenaInfoDialog(context, this, arenaId, aname, image);
		
		m_arenaInfoDialog.show();
		m_arenaInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				if(m_arenaInfoDialog != null)
				{
					m_arenaInfoDialog.Recycle();
					m_arenaInfoDialog = null;
				}
			}
		});
		
		if(!TutorialManager.GetInstance().IsRunning())
		{
			FlurryUtil.LogEvent("Open arena info", true);
		}
	}
	
	public void SetArenaInfoResponse(GetArenaInfoResponse getArenaInfoResponse)
	{
		int arenaId = getArenaInfoResponse.getArenaId();
		Vector<LeaderBoardUserInfo> leaderBoardUserList = getArenaInfoResponse.getWinners();
		
		// Replies are ignored unless the arena info dialog is showing. The last argument tells the
		// dialog whether the list is online users or winners for a time range.
		if(m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing())
		{
			if(getArenaInfoResponse.getTimeRange() == GetArenaInfoResponse.TimeRangeEnum.ONLINE_USERS)
			{
				m_arenaInfoDialog.SetWinnersList(arenaId, leaderBoardUserList, true);
			}
			else
			{
				m_arenaInfoDialog.SetWinnersList(arenaId, leaderBoardUserList, false);
			}
		}
	}

	/**
	 * If the panel is already open, only the spell and range shown are updated, and the inventory
	 * is closed if it is open. Otherwise the inventory and attack panels are closed, the current
	 * state is saved for CloseTeleportPanel, and a new teleport layout is shown in TELEPORT state.
	 */
	public void OpenTeleportPanel(UserItem userItem)
	{	
		if(m_teleportPanel.isShown())
		{
			if(m_inventoryPanel.isShown())
			{
				m_inventory.OnClose();
				m_inventoryPanel.Close();
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}
			
			m_teleportSpell = userItem;
			
			m_teleportLayout.SetTeleportInfo(userItem.getSpellInfo().getOpValue(), userItem.getRange());
			
			GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
			
			return;
		}
		
		if(m_inventoryPanel.isShown())
		{
			m_inventory.OnClose();
			m_inventoryPanel.Close();
			m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
		}
		
		if(m_attackPanel.isShown())
		{
			// The full attack panel hides the map while it is open, so the map and game views are
			// made visible again before it closes.
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			
			if(m_timerView.isShown())
			{
				m_timerView.Close();
			}
			
			m_attackPanel.Close();
		}
		else if(m_miniAttackPanel.isShown())
		{
			if(m_timerView.isShown())
			{
				m_timerView.Close();
			}

			m_miniAttackPanel.Close();
		}
		
		m_centerButton.setVisibility(View.GONE);
		
		m_previousState = m_state;
		
		m_state = State.TELEPORT;
		
		m_teleportSpell = userItem;
		
		GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
		
		m_teleportLayout = new TeleportLayout(m_context.getApplicationContext(), this);
		m_teleportLayout.SetTeleportInfo(userItem.getSpellInfo().getOpValue(), userItem.getRange());
		
		m_teleportPanel.addView(m_teleportLayout);
		m_teleportPanel.Open();
	}
	
	public void CloseTeleportPanel()
	{
		if(m_teleportPanel.isShown())
		{
			m_teleportPanel.Close();
			m_teleportSpell = null;
			// Restores the state saved by OpenTeleportPanel; SetActionState also redraws the
			// action radius and may show a tip again.
			SetActionState(m_previousState);
			
			if(m_centerButtonIsVisible)
			{
				m_centerButton.setVisibility(View.VISIBLE);
			}
			
			m_bottomPanelView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes the time in seconds and stores milliseconds; 25 becomes 25000. From 10 seconds down
	 * the text starts in the warning color. Zero or a negative value stops the timer and hides the
	 * label, and either way the map recomputes enemy positions because the top border changed.
	 */
	public void SetTeleportTimer(long timer)
	{
		if(timer > 0)
		{
			m_teleportTimer = timer * 1000;
			m_teleportTimerLastUpdate = System.currentTimeMillis();
			
			if(timer <= 10)
			{
				m_teleportTimerTextView.setTextColor(m_timerRedColor);
			}
			else
			{
				m_teleportTimerTextView.setTextColor(m_timerColor);
			}
			m_teleportTimerTextView.setVisibility(View.VISIBLE);
			
			setTeleportTimerText();
			
			// DisableRequestLayout(true) is set once the label is visible, so the per-second text
			// updates do not trigger new layout passes.
			m_teleportTimerTextView.DisableRequestLayout(true);
		}
		else
		{
			m_teleportTimer = 0;
			m_teleportTimerLastUpdate = 0;
			m_teleportTimerTextView.setVisibility(View.GONE);
		}
		
		GameActivity.m_gameView.UpdateEnemiesPosition();
	}
	
	/**
	 * Same handling as SetTeleportTimer, for the cloaking effect and its label on the right.
	 */
	public void SetCloakingTimer(long timer)
	{
		if(timer > 0)
		{
			m_cloakingTimer = timer * 1000;
			m_cloakingTimerLastUpdate = System.currentTimeMillis();
			
			if(timer <= 10)
			{
				m_cloakingTimerTextView.setTextColor(m_timerRedColor);
			}
			else
			{
				m_cloakingTimerTextView.setTextColor(m_timerColor);
			}
			m_cloakingTimerTextView.setVisibility(View.VISIBLE);
			
			setCloakingTimerText();
			
			m_cloakingTimerTextView.DisableRequestLayout(true);
		}
		else
		{
			m_cloakingTimer = 0;
			m_cloakingTimerLastUpdate = 0;
			m_cloakingTimerTextView.setVisibility(View.GONE);
		}
		
		GameActivity.m_gameView.UpdateEnemiesPosition();
	}
	
	/**
	 * Returns the text currently shown, not a value computed from m_teleportTimer, so it can lag
	 * the real remaining time by up to one second.
	 */
	public String GetTeleportTimerString()
	{
		String text = "";
		if(m_teleportTimerTextView != null)
		{
			CharSequence cs = m_teleportTimerTextView.getText();
			if(cs != null)
			{
				text = cs.toString();
			}
		}
		return text;
	}
	
	public String GetCloakingTimerString()
	{
		String text = "";
		if(m_cloakingTimerTextView != null)
		{
			CharSequence cs = m_cloakingTimerTextView.getText();
			if(cs != null)
			{
				text = cs.toString();
			}
		}
		return text;
	}
	
	public void SetTeleportCoolDown(int coolDown)
	{
		m_bottomPanelView.SetCoolDown(coolDown);
	}
	
	public UserItem GetTeleportSpell()
	{
		return m_teleportSpell;
	}

	public void SetExitArenaButtonVisible(int visible)
	{
		if(m_exitArenaButton != null)
		{
			m_exitArenaButton.setVisibility(visible);
		}
		
		// The position is recomputed only when the button becomes visible, so it anchors above
		// whichever bottom panel is open at that moment.
		if(visible == View.VISIBLE)
		{
			setExitArenaButtonPosition();
		}
	}
	
	public void SetExitArenaButtonCoolDown(long coolDown)
	{
		if(m_exitArenaButton != null)
		{
			SpriteButton spriteButton = m_exitArenaButton.GetSpriteButton();
			if(spriteButton != null)
			{
				spriteButton.SetCoolDownWithDisabledFrame(coolDown);
			}
		}
	}
	
	/**
	 * Returns 0 when the button or its sprite is missing, which the exit click treats as no
	 * cooldown.
	 */
	public long GetExitArenaCooldown()
	{
		long coolDown = 0;
		SpriteButton spriteButton = null;
		
		if(m_exitArenaButton != null)
		{
			spriteButton = m_exitArenaButton.GetSpriteButton();
		}
		
		if(spriteButton != null)
		{
			coolDown = spriteButton.GetCoolDown();
		}
		
		return coolDown;
	}

	/*
	 * Updates the first shown dialog that displays the given game object.
	 */
	public void UpdateDialogGameObject(MultiBearingGameObject gameObject) {
		if (m_attackDialogView.isShown()) {
			m_attackDialogView.UpdateAttackeeObjectGameObject(gameObject);
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			m_miniAttackDialogView
					.UpdateAttackeeObjectGameObject(gameObject);
		} else if (m_creatureInfoDialogView != null && m_creatureInfoDialogView.isShown()) {
			m_creatureInfoDialogView.UpdateWorldCreatureObject((WorldCreatureObject) gameObject);
		} else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown()) {
			m_userInfoDialogView.UpdateUserObject((UserObject) gameObject);
		} else if (m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing()
				&& (gameObject instanceof UserObject)) {
			m_arenaInfoDialog.UpdateInfoDialogUserObject((UserObject) gameObject);
		}
	}

	public void UpdateAreanInfoDialogObject(UserObject userObject) {
		if(m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing() &&
				m_arenaInfoDialog.GetInfoDialogType() == GameObject.Type.USER){
			m_arenaInfoDialog.UpdateInfoDialogUserObject(userObject);
		}
	}
	
	/**
	 * Saves the settings that Init reads back, then closes the store and menu dialogs and drops
	 * their references.
	 */
	public void OnDestroy() {
		DatabaseManager.GetInstance()
				.Replace("showMiniAttackDialog", String.valueOf(m_showMiniAttackDialog));
		DatabaseManager.GetInstance().Replace("attack_target", String.valueOf(m_attackTarget));
		DatabaseManager.GetInstance().Replace("lastReceivedMessageId",
				String.valueOf(m_lastReceivedMessageId));
		DatabaseManager.GetInstance().Replace("show_arrow_animation",
				String.valueOf(m_showArrowAnimation));

		if (m_storeDialog != null) {
			if (m_storeDialog.isShowing()) {
				m_storeDialog.CloseDialog();
			}
			m_storeDialog = null;
		}
		
		if(m_menuDialog != null){
			if(m_menuDialog.isShowing()){
				m_menuDialog.dismiss();
			}
			m_menuDialog = null;
		}
	}

	/*
	 * The user needs to register while the stored user is still the device id.
	 */
	public boolean NeedToRegister(Context context) {
		DeviceUuidFactory factory = new DeviceUuidFactory(context);
		UUID uuid = factory.getDeviceUuid();
		String deviceId = uuid.toString();
		String user = DatabaseManager.GetInstance().Select("User");
		return deviceId.equals(user);
	}

	/**
	 * If the request is sent, the arenas dialog closes, a progress animation shows the entering
	 * text, and any pending teleport is cancelled and its timer cleared. A failed send leaves
	 * everything as it was and shows the disconnect dialog.
	 */
	public void EnterArena(int arenaId) {
		ConnectionManager connectionManager = ConnectionManager.GetInstance();
		TeleportToArenaRequest getTeleportToArenaRequest = TeleportToArenaRequest.newBuilder()
				.setSessionId(connectionManager.GetSessionId()).setArenaId(arenaId).build();
		if (connectionManager.Send(
				ProtocolMessagesIds.ProtocolMessagesIdsEnum.TELEPORT_TO_ARENA_REQUEST, getTeleportToArenaRequest)) {
			GameActivity.m_sendingTeleportToArenaRequest = true;
			CloseArenasDialog();
			GameActivity.m_gameView.ShowProgressAnimation(m_enteringArenaText, -1);
			m_player.CancelTeleport();
			SetTeleportTimer(0);
		} else {
			ShowDialog(6);
		}
	}

	/**
	 * Starts an endless back-and-forth slide of 15 pixels every 500 ms on the arrow. Update stops
	 * it after six seconds.
	 */
	public void StartArrowAnimation() {
		if (m_showArrowAnimation && m_arrowTimer <= 0) {
			m_arrowAnimationView.setVisibility(View.VISIBLE);
			m_arrowTimer = 0;
			TranslateAnimation translate = new TranslateAnimation(15, 0, 0, 0);
			translate.setRepeatMode(Animation.REVERSE);
			translate.setRepeatCount(Animation.INFINITE);
			translate.setInterpolator(new LinearInterpolator());
			translate.setDuration(500);
			m_arrowAnimationView.startAnimation(translate);

		}
	}

	/*
	 * When we received chat history for private chat we need to distinct if user
	 * needs to be notificated for this.
	 */
	public void OnGetChatHistory(long lastMessageId) {
		// Only ids above the last one seen count as new. If chat is closed, the chat button
		// animates and the next open starts on the private tab.
		if (lastMessageId > m_lastReceivedMessageId) {
			m_lastReceivedMessageId = lastMessageId;

			if (m_chatDialogView != null && m_chatDialogView.isShown()) {
				m_chatDialogView.OnGetNewPrivateMessage();
			} else {
				startChatButtonAnimation();
				GameFrameView.m_chatDialogTab = 3;
			}
		}
	}

	/*
	 * Here we handle showing new message notification if user is not looking in
	 * proper tab of that specific message received.
	 */
	public void OnChatMessageReceived(ChatMessage chatMessage) {
		ChatMessagesData data = ChatMessagesData.GetInstance();
		// Private messages update the last seen id and are stored. If the private dialog with that
		// sender is open they go straight into its list; otherwise the chat view or chat button
		// gives notice.
		if (chatMessage.getIsPrivateMessage()) {
			m_lastReceivedMessageId = chatMessage.getMessageId();
			ChatMessageWithTime message = data.AddPrivateChatMessage(chatMessage);
			if (chatMessage.getUserId() == m_privateDialogRecipient && m_privateListAdapter != null) {
				m_privateListAdapter.AddChatMessage(message);
				m_privateListAdapter.notifyDataSetChanged();
			} else {
				if (m_chatDialogView != null && m_chatDialogView.isShown()) {
					m_chatDialogView.OnGetNewPrivateMessage();
				} else {
					startChatButtonAnimation();
					GameFrameView.m_chatDialogTab = 3;
				}
			}
		} else {
			boolean fiftyKmMessage;
			double longitude = chatMessage.getLongitude();
			double latitude = chatMessage.getLatitude();

			// A public message is filed under the fifty-km tab when the player's distanceTo the
			// sender position is at most 50000, and under the global tab otherwise; an open chat
			// view is told which list grew.
			if (Player.GetInstance().GetGeoPoint().distanceTo(latitude, longitude) <= 50000) {
				fiftyKmMessage = true;
			} else {
				fiftyKmMessage = false;
			}

			data.AddGlobalChatMessage(chatMessage, fiftyKmMessage);
			if (m_chatDialogView != null && m_chatDialogView.isShown()) {
				if (fiftyKmMessage) {
					m_chatDialogView.OnGetNewFiftyKmMessage();
				} else {
					m_chatDialogView.OnGetNewGlobalMessage();
				}
			}
			// The message sound plays for public messages only when the sender is the player.
			if(m_player.GetId() == chatMessage.getUserId()){
				MediaManager mediaManager = MediaManager.GetInstance();
				mediaManager.PlaySound(R.raw.message, false, null, true);
			}
		}
	}
	
	/**
	 * A new market dialog is created per call; the dismiss listener clears the field and cancels
	 * any pending toast. The from label is logged as the analytics source.
	 */
	public void ShowMarketDialog(String from){
		if(!TutorialManager.GetInstance().IsRunning()){
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", from);
			FlurryUtil.LogEvent("Open market.", params, true);
		}

		m_marketDialog = new MarketDialog(m_context);
		m_marketDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_marketDialog = null;
				TQToast.cancel();
			}
		});
		m_marketDialog.show();
	}

	/**
	 * Opens the store on the given item type; while it is open, m_storeDialog also receives store
	 * and purchase replies and Update ticks.
	 */
	public void ShowStoreDialog(int itemsType, String from) {
		if (!TutorialManager.GetInstance().IsRunning()) {
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", from);
			FlurryUtil.LogEvent("Open store.", params, true);
		}
		m_storeDialog = new StoreDialog(m_context, itemsType, this);
		m_storeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_storeDialog = null;
				TQToast.cancel();
			}
		});
		m_storeDialog.show();
	}
	
	/**
	 * Makes OnGetStoreItemsResponse keep the next SPELL response that carries an item count, so it
	 * can be read later through GetLastStoreItemsResponse.
	 */
	public void SaveNextStoreItemsResponse(){
		m_saveNextStoreItemsResponse = true;
	}
	
	public GetStoreItemsResponse GetLastStoreItemsResponse(){
		return m_lastStoreItemsResponse;
	}
	
	public void ResetLastStoreItemsResponse(){
		m_lastStoreItemsResponse = null;
	}
	
	public boolean IsStoreDialogShowing(){
		return m_storeDialog != null && m_storeDialog.isShowing();
	}

	public void ResetLastReceivedMessageId(){
		m_lastReceivedMessageId = 0;
	}
	
	/**
	 * True when the inventory is open and neither the item info nor the info panel covers it.
	 */
	public boolean IsInventoryOnTop(){
		return m_inventoryPanel.isShown() && !m_itemInfoDialogPanel.isShown() && !m_infoDialogPanel.isShown();
	}

	/**
	 * Does nothing while closed or animating. With an animation the drawer shrinks and
	 * onAnimationEnd removes and frees the chat view; without one the layout collapses to width 0
	 * right away.
	 */
	public void CloseChatDialog() {
		if (m_chatDialogIsOpened && !m_chatDialogIsAnimating) {
			m_chatDialogButton.SetButtonBitmap(ResourceManager.GetInstance().LoadImage(R.drawable.chat_open_btn));
			if (m_chatDialogView != null) {
				m_chatDialogView.CloseKeyboard();
			}
			m_chatDialogIsOpened = false;
			if (m_chatDialogAnimation != null) {
				m_chatDialogIsAnimating = true;
				startAnimation(m_chatDialogAnimation);
			} else {
				// without an animation the chat layout is collapsed at once
				m_chatLayout.getLayoutParams().width = 0;
				m_chatLayout.requestLayout();
			}
			MediaManager.GetInstance().PlaySound(R.raw.quick_action, false, null, true);
		}
	}
	
	/**
	 * Closes every dialog that can sit above the inventory panel. The menu stays open while the
	 * register dialog is showing.
	 */
	public void CloseAllDialogsAboveInventory(){
		if(m_storeDialog != null && m_storeDialog.isShowing()){
			m_storeDialog.CloseDialog();
		}
		
		if(m_marketDialog != null && m_marketDialog.isShowing()){
			m_marketDialog.dismiss();
		}
		
		if(m_menuDialog != null && m_menuDialog.isShowing() && (m_registerDialog == null || !m_registerDialog.isShowing())){
			m_menuDialog.dismiss();
		}
		
		if(m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()){
			m_lastEnemisAndKillsDialog.dismiss();
		}
		
		CloseItemInfoDialog();
		
		if(m_infoDialogPanel.isShown()){
			m_infoDialogPanel.Close();
		}
	
		CloseArenasDialog();
		
		HelpDialog.DismissHelpDialog();
		((GameActivity) m_context).DissmissExitDialog();
	}
	
	public void OpenRegisterDialog(){
		m_registerDialog = new RegisterDialog(m_context, this);
		m_registerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_registerDialog = null;
			}
		});
		m_registerDialog.show();
	}

	/**
	 * If the arenas dialog is still open, the spinner is hidden and a new adapter built from the
	 * reply fills the list; otherwise the reply is dropped.
	 */
	public void OnGetArenasResponse(GetArenasResponse getArenasRes) {
		if (m_arenasDialog != null && m_arenasDialog.isShowing()) {
			m_loadingProgressBar.setVisibility(View.GONE);
			View arenaView = m_arenasDialog.findViewById(R.id.areansDialogLayout);
			if (arenaView != null) {
				ListView listView = (ListView) arenaView.findViewById(R.id.arenasListView);
				if (listView != null) {
					listView.setAdapter(new ArenasListAdapter(m_context, getArenasRes.getArenas(),
							this, arenaView));
				}
			}
		}
	}
	
	/**
	 * The open store gets every reply. The reply is also kept when SaveNextStoreItemsResponse
	 * asked for it and it is a SPELL response with an item count.
	 */
	public void OnGetStoreItemsResponse(GetStoreItemsResponse getStoreItemRes){
		if (m_storeDialog != null && m_storeDialog.isShowing()) {
			m_storeDialog.OnGetStoreItemsResponse(getStoreItemRes);
		}
		if(m_saveNextStoreItemsResponse && GetStoreItemsRequest.ItemType.SPELL == getStoreItemRes.getItemsType().getItemType() && getStoreItemRes.hasItemsCount()){
			m_lastStoreItemsResponse = getStoreItemRes;
			m_saveNextStoreItemsResponse = false;
		}
	}
	
	public void OnGetCheckUserNameExistResponse(CheckUserNameExistResponse checkNameExistRes){
		if(m_registerDialog != null && m_registerDialog.isShowing()){
			m_registerDialog.OnGetCheckUserNameExistResponse(checkNameExistRes);
		}
	}
	
	public void OnGetCheckEmailExistResponse(CheckEmailExistResponse checkEmailExistRes){
		if(m_registerDialog != null && m_registerDialog.isShowing()){
			m_registerDialog.OnGetCheckEmailExistResponse(checkEmailExistRes);
		}
	}
	
	public void OnGetRegisterAccountResponse(RegisterAccountResponse registerAccountRes){
		if(m_registerDialog != null && m_registerDialog.isShowing()){
			m_registerDialog.OnGetRegisterAccountResponse(registerAccountRes);
		}
	}

	/**
	 * A pending level up popup is taken off the handler, so the win dialog is shown first. When
	 * the win dialog is dismissed, the level up popup runs and the kill handling waits for its
	 * dismissal; without a level up, the kill is handled right away.
	 */
	public void ShowWinningBattleDialog(final GameObject.Type type, final long id, final String name,
			final int xp, int ep, final MultiBearingGameObject attackeeGameObject, final String weaponItemId, 
			boolean showWithDelay, final Vector<WorldItem> worldItems) {
		final Runnable showLevelUpRunnable = GameActivity.m_showLevelUpRunnable;
		if(showLevelUpRunnable != null){
			GameActivity.m_handler.removeCallbacks(GameActivity.m_showLevelUpRunnable);
		}
		
		final Dialog winDialog = new DimDialog(m_context);
		winDialog.setContentView(R.layout.win_battle_layout);
		Bitmap dialogBackground = ResourceManager.GetInstance().LoadImage(R.drawable.win_background);
		if(dialogBackground == null){
			winDialog.findViewById(R.id.winDialogLayout).setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR); 
		}else{
			winDialog.findViewById(R.id.winDialogLayout).setBackgroundDrawable(new BitmapDrawable(
					m_resources, dialogBackground));
		}
		
		TQTextView nameTextView = (TQTextView) winDialog.findViewById(R.id.nameTextView);
		nameTextView.setText(name);
		
		TQTextView earnedTextView = (TQTextView) winDialog.findViewById(R.id.earnedTextView);
		// The earned line is built from whichever rewards are positive: xp 50 and ep 3 give "+50
		// XP\n+3 EP", xp 0 and ep 3 give "+3 EP", and both zero hide the line and its title.
		if(xp <= 0 && ep <= 0){
			winDialog.findViewById(R.id.earnedTitleTextView).setVisibility(View.GONE);
			earnedTextView.setVisibility(View.GONE);
		}else{
			StringBuilder builder = new StringBuilder();
			
			if(xp > 0){
				builder.append("+").append(xp).append(" XP");
				
				if(ep > 0){
					builder.append("\n").append("+").append(ep).append(" EP");
				}
			}else{
				builder.append("+").append(ep).append(" EP");
			}
			earnedTextView.setText(builder);
		}

		final ButtonView confirmButton = ((ButtonView) winDialog.findViewById(R.id.closeButton));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				winDialog.dismiss();
				final TutorialManager manager = TutorialManager.GetInstance();
				if (manager.IsRunning()) {
					manager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
				}
			}
		});

		// Cancelling, for example with back, dismisses the dialog and reports a close to the
		// tutorial just like the confirm button.
		winDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				final TutorialManager manager = TutorialManager.GetInstance();
				if (manager.IsRunning()) {
					manager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
				}
			}
		});

		winDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Recycler.RecycleViewBackground(winDialog.findViewById(R.id.winDialogLayout));
				confirmButton.Recycle();
				
				if(showLevelUpRunnable != null){
					m_levelUpDialogOnDismissRunnable = new Runnable() {
						
						@Override
						public void run() {
							onKillEvent(attackeeGameObject, weaponItemId, worldItems);
						}
					};
					showLevelUpRunnable.run();
				}else{
					onKillEvent(attackeeGameObject, weaponItemId, worldItems);
				}
			}
		});

		// With showWithDelay the dialog appears one second later through the shared handler.
		if (showWithDelay) {
			GameActivity.m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showWinDialog(winDialog, type, id);
				}
			}, 1000);
		} else {
			showWinDialog(winDialog, type, id);
		}
	}

	public void LastKillsListUpdated(){
		if(m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()){
			m_lastEnemisAndKillsDialog.LastKillsListUpdated();
		}
	}
	
	public void LastEnemiesListUpdated(){
		if(m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()){
			m_lastEnemisAndKillsDialog.LastEnemiesListUpdated();
		}
	}
	
	/**
	 * A new dialog per call. On dismiss it lets the dialog free its resources, ends the timed
	 * analytics event outside the tutorial, and clears the field.
	 */
	private void openLastEnemiesAndKillsDialog(){
		m_lastEnemisAndKillsDialog = new LastEnemiesAndKillsDialog(m_context, this);
		m_lastEnemisAndKillsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(m_lastEnemisAndKillsDialog != null){
					m_lastEnemisAndKillsDialog.OnDismiss();
					
					if(!TutorialManager.GetInstance().IsRunning()){
						FlurryUtil.EndTimedEvent("Open last attackers dialog.");
					}
				}
				m_lastEnemisAndKillsDialog = null;
			}
		});
		m_lastEnemisAndKillsDialog.show();
		
		if(!TutorialManager.GetInstance().IsRunning()){
			FlurryUtil.LogEvent("Open last attackers dialog.", true);
		}
	}

	// ==========================================================================================================================

	private void openChatDialog() {
		// A new chat view is inflated for each opening, 400 dp wide, inside the drawer. The width
		// animation is built once and the button changes to its close image before the drawer
		// expands.
		if (!m_chatDialogIsAnimating) {
			LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_chatDialogView = (ChatDialogView) layoutInflater.inflate(R.layout.chat_dialog_layout, null, false);
			m_chatDialogView.Init(this);
			final int width = (int) (400.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
			m_chatLayout.addView(m_chatDialogView, new LinearLayout.LayoutParams(width, m_chatDialogHeight));

			if (m_chatDialogAnimation == null) {
				m_chatDialogAnimation = new ExpandAnimation(m_chatLayout, 0, width);
				m_chatDialogAnimation.SetExpandHeight(false);
				m_chatDialogAnimation.setDuration(300);
			}
			StopChatButtonAnimation();
			m_chatDialogButton.SetButtonBitmap(ResourceManager.GetInstance().LoadImage(R.drawable.chat_close_btn));
			m_chatDialogIsOpened = true;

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
	 * Rebuilds the exit button's layout params so it sits above the first open panel among mini
	 * attack, resurrection and teleport, or above the tool tip when none is open. The panels'
	 * animation listeners call this whenever one of them opens or closes.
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
	 * Shows the win dialog, lets the tutorial know after half a second, plays the win sound with
	 * music resuming when it ends, and closes the attack panel that is showing the defeated
	 * target.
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
		MediaManager.GetInstance().StopMusic();
		MediaManager.GetInstance().PlaySound(R.raw.win, false, null, true, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				MediaManager.GetInstance().PlayMusic();
			}
		});

		if (m_attackDialogView != null && m_attackDialogView.isShown()) {
			// An attack panel is closed only if it shows the same type and id as the defeated
			// target; a panel on another target stays open.
			if ((type == m_attackDialogView.GetCurrentAttackeeType()) && (id == m_attackDialogView.GetCurrentAttackeeId())) {
				CloseAttackPanel();
			}
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			if ((type == m_miniAttackDialogView.GetCurrentAttackeeType()) && (id == m_miniAttackDialogView.GetCurrentAttackeeId())) {
				CloseMiniAttackPanel();
			}
		}
	}

	/**
	 * Reports the kill to AchievementsManager with the victim's gender and race or creature and
	 * image ids plus the weapon id. It then drops any loot at a copy of the victim's position, and
	 * the bottom bar returns to cursor mode if the items were added.
	 */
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
		// Nothing happens while teleported. In an arena the current position is sent straight to
		// the server; elsewhere the real location goes through the location listener with an
		// update flagged as needed.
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

	/**
	 * A reply is passed to the open store; a failed purchase with no store open asks the server
	 * for the gold and gem balance again. Items that go into a wearable slot refresh the player's
	 * drawing, and weapons also redraw the action radius.
	 */
	public void OnBuyItemResponse(boolean response, UserItem userItem) {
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
			if (itemSlot != ItemSlot.ItemSlotEnum.EMPTY_SPOT && itemSlot != ItemSlot.ItemSlotEnum.STORAGE
					&& itemSlot != ItemSlot.ItemSlotEnum.ONLINE_STORAGE && m_attackDialogView != null) {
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
	 * If more than icons changed, the cached player drawing is deleted and the action radius
	 * redrawn, and an open attack dialog is told which kind of change it was.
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
	 * Unlike the other dispatchers, the mini attack dialog is checked before the full one, and
	 * only the first open dialog is marked.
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
		// The arrow hint stops after six seconds of accumulated visible time and frees its
		// background.
		if (m_arrowAnimationView != null && m_arrowAnimationView.isShown()) {
			m_arrowTimer += tickTime;
			if (m_arrowTimer >= 6000) {
				m_arrowAnimationView.clearAnimation();
				m_arrowAnimationView.setVisibility(GONE);
				Recycler.RecycleViewBackground(m_arrowAnimationView);
			}
		}

		m_bottomPanelView.Update(tickTime);

		if (m_outOfRangeDialogTimer > 0) {
			m_outOfRangeDialogTimer -= tickTime;
			if ((m_outOfRangeDialogTimer <= 0) && (m_alertDialog != null) && m_alertDialog.isShowing()) {
				m_alertDialog.dismiss();
			}
		}

		if (m_dailyBonusButton.getVisibility() == View.VISIBLE) {
			// The daily bonus counter advances on every tick, but frames move only on the first 4
			// of each 10 ticks.
			if (m_dailyBonusBlinkCounter % DAILY_BONUS_BLINK_INTERVAL < DAILY_BONUS_NUM_OF_FRAMES) {
				m_dailyBonusButton.Update(tickTime);
			}
			++m_dailyBonusBlinkCounter;
			if (m_dailyBonusBlinkCounter == DAILY_BONUS_BLINK_INTERVAL) {
				m_dailyBonusBlinkCounter = 0;
			}
		}

		// The countdown is measured with the wall clock, not tickTime, so time spent outside
		// Update still counts down.
		if (m_teleportTimer > 0) {
			long currentTime = System.currentTimeMillis();
			m_teleportTimer -= (long) (currentTime - m_teleportTimerLastUpdate);
			m_teleportTimerLastUpdate = currentTime;

			if (currentTime - m_teleportTimerStrLastUpdate >= 1000) {
				setTeleportTimerText();
				m_teleportTimerStrLastUpdate = currentTime;

				// At 10 seconds or less the text alternates between the warning and normal colors
				// on each once-per-second refresh, with a beep each time.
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

		// The tip countdown uses tickTime, and the tip collapses on the tick that takes it to zero
		// or below.
		if (m_toolTipTimer > 0) {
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

		// The attack cooldown timer is updated on every tick, even when it is not visible.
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

	public void UpdateTimer(long lastSlice) {
		m_timerView.Update(lastSlice);
	}

	/**
	 * The value is also stored so that mini attack views created later start with the same enabled
	 * state.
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

    public boolean GetShowMiniAttackDialog(){return m_showMiniAttackDialog;}
    public void SetShowMiniAttackDialog(boolean show){m_showMiniAttackDialog = show;}
	
	/**
	 * Closes chat first. In mini mode the mini panel opens at once. In full mode an info request
	 * for the target is sent first, and the full panel and cooldown timer open only if it was
	 * sent. During the tutorial both targets are forced to HEAD.
	 */
	public void OpenAttackPanel(MultiBearingGameObject attackeeGameObject , String openedFrom){
		
		CloseChatDialog();
		
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		if(m_showMiniAttackDialog){
			OpenMiniAttackPanel(attackeeGameObject, m_defenseTarget, m_attackTarget,false, openedFrom);
			if (!m_timerView.isShown()) m_timerView.Open(); 
		}else{
			boolean sent = false;
			 GameObject.Type type = attackeeGameObject.GetType();
			 if (type == GameObject.Type.CREATURE){
				 if(m_connectionManager.SendGetWorldCreatureInfoRequest(attackeeGameObject.GetId())){
					 sent = true;
				 }else{
					 ShowDialog(6);
				 }
			 }else{
				 if (m_connectionManager.SendGetUserExInfoWithItemsRequest((int)attackeeGameObject.GetId())) {
					 sent = true;
				 }else{
					 ShowDialog(6);
				 }
			 }
			
			 if(sent){
				 if (tutorialManager.IsRunning()){
					 OpenMaxAttackPanel(attackeeGameObject,AttackTarget.AttackTargetEnum.HEAD,
							 AttackTarget.AttackTargetEnum.HEAD,false,openedFrom);
				 }else{
					 OpenMaxAttackPanel(attackeeGameObject,m_defenseTarget, 
							 m_attackTarget,false,openedFrom);
				 }
	    		  if(!m_timerView.isShown()) m_timerView.Open();
			 }
		}
		 
	}
	
	/**
	 * Switching to the full panel closes the mini one and turns mini mode off for later attacks.
	 * The panel takes over the screen, and its expand listener hides the map.
	 */
	public void OpenMaxAttackPanel(MultiBearingGameObject attackeeGameObject,int defenseTarget, int attackTarget,boolean attackeeIsOutOfSight, String openedFrom){
		 if (m_miniAttackPanel.isShown()) m_miniAttackPanel.Close();
		 m_showMiniAttackDialog = false;
		  m_attackDialogView.SetDefenseAndAttackTargets(defenseTarget, attackTarget);
		  m_attackDialogView.Init(attackeeGameObject);
		  m_attackDialogView.EnableAttackButton(m_attackButtonEnabled);
		  m_attackPanel.Open();
		  m_topPanelView.SetButtonState(TopPanelView.ButtonState.CLOSE);
		    if(attackeeIsOutOfSight) m_attackDialogView.SetAttackeeIsOutOfSight();
		    if(!TutorialManager.GetInstance().IsRunning()){
			    Map<String , String> map = FlurryUtil.GetClearedMap();
		    	map.put("Opened from", openedFrom);
		    	FlurryUtil.LogEvent("Open attack dialog.",map, true);
		    }
	}

	/**
	 * Close all sliding dialogs
	 */
	public void CloseAllPanels() {
		// The progress dialog is dismissed first, then every panel from the top down; the chat
		// drawer closes and the top bar returns to its menu button.
		if (m_progressDialog.isShowing()) m_progressDialog.dismiss();
			if(m_teleportPanel.isShown()) CloseTeleportPanel();
			if(m_itemInfoDialogPanel.isShown()) CloseItemInfoDialog();
			if (m_inventoryPanel.isShown()) {
				m_inventory.OnClose();
				m_inventoryPanel.Close();
			}

			if (m_infoDialogPanel.isShown()) m_infoDialogPanel.Close();
			if(m_achievementDialogPanel.isShown()) m_achievementDialogPanel.Close();
			
			if (m_attackPanel.isShown()) {
				GameActivity.m_mapView.setVisibility(View.VISIBLE);
				GameActivity.m_gameView.setVisibility(View.VISIBLE);
				m_attackPanel.Close();
			}
			
			if (m_miniAttackPanel.isShown()) m_miniAttackPanel.Close();
			
			if (m_timerView.isShown()) m_timerView.Close();
			
			if(m_chatDialogIsOpened) CloseChatDialog();
			
			m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			m_loadingProgressBar.setVisibility(View.GONE);
			// The bottom bar, center button and tip come back only when the resurrection panel is
			// not open, since that panel replaces them.
			if(!m_resurrectionPanel.isShown()){
				m_bottomPanelView.setVisibility(VISIBLE);
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			
			// Called after closing the panels, which also drop their content views.
			System.gc();
	}

   /**
    * The cooldown timer stays open if the full attack panel is still showing. The bottom controls
    * come back only when no other panel that hides them is open.
    */
   public void CloseMiniAttackPanel(){
		if (m_miniAttackPanel.isShown()){
			if (m_timerView.isShown() && !m_attackPanel.isShown()) m_timerView.Close();
				
			m_miniAttackPanel.Close();
			if(!m_inventoryPanel.isShown() && !m_attackPanel.isShown()
					&& !m_teleportPanel.isShown() && !m_resurrectionPanel.isShown()){
				m_bottomPanelView.setVisibility(VISIBLE);
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			
		}
	}
  
   /**
    * The cooldown timer stays open if the mini panel is still showing. The top bar keeps its close
    * button while the inventory is open, because the inventory also uses it.
    */
   public void CloseAttackPanel(){
	   if (m_attackPanel.isShown()) {
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			if (m_timerView.isShown() && !m_miniAttackPanel.isShown()) m_timerView.Close();
			m_attackPanel.Close();
			boolean inventoryIsShowing = m_inventoryPanel.IsOpen();
			if(!inventoryIsShowing ){
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}
			if(!inventoryIsShowing 
					&& !m_miniAttackPanel.isShown() && !m_teleportPanel.isShown() 
					&& !m_resurrectionPanel.isShown()){
				m_bottomPanelView.setVisibility(VISIBLE);
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
		}
	   
   }
	
	/**
	 * Closes only the topmost open panel, checked in this order: item info, info, inventory,
	 * achievement, teleport, full attack, mini attack, then the chat drawer. The spinner is hidden
	 * in every case.
	 */
	public void CloseCurrentPanel() {
		if (m_itemInfoDialogPanel.isShown()){
			CloseItemInfoDialog();
		} else if (m_infoDialogPanel.isShown()) {
			m_infoDialogPanel.Close();
		}else if (m_inventoryPanel.isShown()) {
			m_inventory.OnClose();
			m_inventoryPanel.Close();
			boolean attackPanelIsShown = m_attackPanel.isShown();
			if(!attackPanelIsShown){
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}
			if(!attackPanelIsShown 
					&& !m_miniAttackPanel.isShown() && !m_teleportPanel.isShown()
					&& !m_resurrectionPanel.isShown()){
				if(m_centerButtonIsVisible) m_centerButton.setVisibility(View.VISIBLE);
				m_bottomPanelView.setVisibility(VISIBLE);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
		}else if(m_achievementDialogPanel.isShown()){
			m_achievementDialogPanel.Close();
		}else if(m_teleportPanel.isShown()){
			CloseTeleportPanel();
		}else if (m_attackPanel.isShown()) {
			// Disables the attack buttons before closing the full attack panel, and the enabled
			// flag is reset to true for the next panel.
			m_attackDialogView.SetButtonsEnabled(false);
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			m_toolTipTextView.setVisibility(View.VISIBLE);
			if (m_timerView.isShown()) m_timerView.Close();
			m_attackPanel.Close();
			if (!m_resurrectionPanel.isShown()) {
				m_bottomPanelView.setVisibility(VISIBLE);
				if (m_centerButtonIsVisible) {
					m_centerButton.setVisibility(View.VISIBLE);
				}
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
			}

			m_attackButtonEnabled = true;
		} else if (m_miniAttackPanel.isShown()) {
			
			if (m_timerView.isShown())
				m_timerView.Close();

			m_miniAttackPanel.Close();

			if (!m_resurrectionPanel.isShown()) {
				m_bottomPanelView.setVisibility(VISIBLE);
				if (m_centerButtonIsVisible) {
					m_centerButton.setVisibility(View.VISIBLE);
				}
				m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
				m_toolTipTextView.setVisibility(View.VISIBLE);
			}
			m_attackButtonEnabled = true;
			
		} else if ( m_chatDialogIsOpened) {
			CloseChatDialog();
		}
		
		m_loadingProgressBar.setVisibility(View.GONE);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back press counts, not auto-repeats. It is consumed whenever a panel or
		// chat is open, even when touch is disabled, and closes the topmost one if allowed; with
		// nothing open, the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {
			if(m_teleportPanel.isShown() || m_itemInfoDialogPanel.isShown()
					||m_infoDialogPanel.isShown() || 
					m_inventoryPanel.isShown() || m_attackPanel.isShown()
					|| m_miniAttackPanel.isShown() || 
					m_achievementDialogPanel.isShown() ||
					m_chatDialogIsOpened
					) {
				if(m_touchEnabled){
					TutorialManager tutorialManager = TutorialManager.GetInstance(); 
					if(tutorialManager.IsRunning() && 
							!tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_BACK_KEY)){
						return result;
					}
					// An open item info view can consume back first; if it does, no panel closes.
					if(m_itemInfoDialogPanel.isShown() && m_itemInfoDialogView != null  ){
						if (m_itemInfoDialogView.onKeyDown(keyCode, event))
							return true;
					}
					
					CloseCurrentPanel();
				}
				result = true;
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Checks if touch performed on top of some child view.
	 * @param ev dispatch touch event.
	 * @return - if touch was on child's view, return true.
	 */
	private boolean passTouchToChildren(MotionEvent ev) {
		// While one of the centered info, item info or achievement panels is open, only touches
		// inside its visible rectangle reach children; with none open every touch may.
		m_rect.setEmpty();

		if (m_infoDialogPanel.isShown()) {
			m_infoDialogPanel.getGlobalVisibleRect(m_rect);
		} else if (m_itemInfoDialogPanel.isShown()) {
			m_itemInfoDialogPanel.getGlobalVisibleRect(m_rect);
		} else if (m_achievementDialogPanel.isShown()) {
			m_achievementDialogPanel.getGlobalVisibleRect(m_rect);
		} else {
			return true;
		}

		return m_rect.contains((int) ev.getX(), (int) ev.getY());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

	    boolean result = true;
	    
	    // While touch is disabled every event is swallowed, because result stays true.
	    if(m_touchEnabled){
	    	if(m_chatDialogView != null && m_chatDialogView.isShown()){
	    		m_rect.setEmpty();
	    		m_chatDialogView.getGlobalVisibleRect(m_rect);
	    		if(!m_rect.contains((int) ev.getX(), (int) ev.getY())){
	    			m_chatDialogView.CloseKeyboard();
	    		}
	    	}
	    	// While the spinner shows and no modal panel is open, only the top bar receives the
	    	// touch.
	    	if(m_loadingProgressBar.isShown() && 
	    			( !m_infoDialogPanel.isShown() && 
	    			 !m_itemInfoDialogPanel.isShown() && !m_achievementDialogPanel.isShown())){
	    		m_topPanelView.onTouchEvent(ev);
	    	}else{
		    	boolean handled = passTouchToChildren(ev) && super.dispatchTouchEvent(ev);
		        // A touch no child handled is returned false so it falls through to the map below.
		        // That does not happen while a full-screen or modal panel is open, or when the
		        // touch is inside the chat dialog.
		        if (!handled && !m_attackPanel.isShown() && !m_inventoryPanel.isShown() && 
		        		!m_infoDialogPanel.isShown() &&
		        		!m_achievementDialogPanel.isShown() && !m_itemInfoDialogPanel.isShown()) {
		            if(m_chatDialogView != null && m_chatDialogView.isShown()){
		            	m_rect.setEmpty();
			    		m_chatDialogView.getGlobalVisibleRect(m_rect);
			    		if(!m_rect.contains((int) ev.getX(), (int) ev.getY())){
			    			result = false;
					    }
			    	}else{
			    		result = false;
			    	}
		        }
	    	}
	    }
	    return result;
	}
	
	public void SetAddBouncingArrows(int numOfArrowsToAdd){
		m_addArrowAnimations = true;
		m_numOfArrowsToAdd = numOfArrowsToAdd;
	}
	
	/**
	 * Rebuilds the achievement strip from the active list, one row per achievement with its id as
	 * the view id. The last m_numOfArrowsToAdd rows get a bouncing name label. For example, with 4
	 * active and 2 to add, rows 2 and 3 bounce at 1000 ms and 2000 ms.
	 */
	public void InitAchievementsViews(){
		if(m_achievementsLayout.getChildCount() > 0){
			m_achievementsLayout.removeAllViews();
		}
		
		long animDelay = 1000;
		
		String packageName = m_context.getPackageName();
		AchievementsManager achievementsManager = AchievementsManager.GetInstance();
		LayoutInflater layoutInflater = ( LayoutInflater )m_context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<Achievement> activeAchievements = achievementsManager.GetActiveAchievements();
		int activeAchievementsCount = activeAchievements.size();
		int bouncingArrowStartIndex = activeAchievementsCount - m_numOfArrowsToAdd;
		for (int i = 0; i < activeAchievementsCount; i++) {
			final Achievement achievement = activeAchievements.get(i);
			final LinearLayout achievView = (LinearLayout) layoutInflater.inflate (R.layout.achievement_item, m_achievementsLayout,false);
			final LinearLayout achievLayout = (LinearLayout)achievView.findViewById(R.id.achievLayout);
			achievLayout.setId(achievement.GetId());
			// The icon is looked up by name among the app's drawables; an unknown name gives 0 and
			// a fallback image.
			int drawableId = m_resources.getIdentifier(achievement.GetIcon(), "drawable", packageName);
			final ImageView icon = (ImageView)achievLayout.findViewById(R.id.icon);
			
			if(drawableId != 0){
				icon.setImageDrawable(ResourceManager.GetInstance().LoadDrawable(drawableId));
			}else{
				icon.setImageDrawable(ResourceManager.GetInstance().LoadDrawable(R.drawable.x_image));
			}
			
			final TQProgressBar progressBar = (TQProgressBar)achievLayout.
					findViewById(R.id.progress);
			progressBar.setMax(achievement.GetAmount());
			progressBar.setProgress(achievement.GetProgress());
			
			m_achievementsLayout.addView(achievView);
			
			final TQTextView textView = (TQTextView)achievView.findViewById(R.id.text);
		
			achievLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The achievement is looked up again at click time by the view id set above,
					// so the dialog shows current progress.
					Achievement achievement = AchievementsManager.GetInstance().GetAchievement((int) v.getId());
					if(achievement != null){
						OpenAchievementDialog(achievement,((ImageView)v.findViewById(R.id.icon)).getDrawable());
						textView.clearAnimation();
						textView.setVisibility(View.GONE);
					}
				}
			});
			
			if(m_addArrowAnimations && i >= bouncingArrowStartIndex){
				if(m_arrowDrawable != null) textView.setBackgroundDrawable(m_arrowDrawable);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(TypedValue.
					    COMPLEX_UNIT_DIP, 9);
				textView.setText(achievement.GetName());
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.clearAnimation();
						v.setVisibility(View.GONE);
					}
				});
					
				final TranslateAnimation anim = new TranslateAnimation(-30, 0, 0, 0);
				
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						return;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						return;
					}

					// After the one-second bounce the label stays for two more seconds and then
					// hides.
					@Override
					public void onAnimationEnd(Animation animation) {
						animation.reset();
						textView.clearAnimation();
						
						GameActivity.m_handler.postDelayed(new Runnable() {
						
						@Override
							public void run() {
								textView.setVisibility(View.GONE);
								
							}
						}, 2000);
						
					}
				});
				
				anim.setDuration(1000);
				anim.setInterpolator(m_bounceInterpolator);
				anim.setFillBefore(false);
				anim.setFillAfter(false);
				
				GameActivity.m_handler.postDelayed(new Runnable() {
					public void run() {
							textView.setVisibility(View.VISIBLE);
							textView.startAnimation(anim);
						}

					},animDelay);
					animDelay +=1000;
			}
		}
		m_addArrowAnimations = false;
		m_numOfArrowsToAdd = 0;
		
		GameActivity.m_gameView.UpdateEnemiesPosition();
	}
	
	/**
	 * Finds the row by the achievement id that InitAchievementsViews assigned and refreshes its
	 * progress bar; rows not on screen are skipped.
	 */
	public void UpdateAchievementView(int achievementId){
		AchievementsManager achievementsManager = AchievementsManager.GetInstance();
		Achievement achievement = achievementsManager.GetAchievement(achievementId);
		
		LinearLayout achievView = (LinearLayout) m_achievementsLayout.findViewById(achievementId);
		if(achievView != null){
			TQProgressBar progressBar = (TQProgressBar)achievView.findViewById(R.id.progress);
			progressBar.setProgress(achievement.GetProgress());
			progressBar.invalidate();
		}
	}

	public boolean CenterButtonIsVissible(){
		return m_centerButtonIsVisible;
	}
	/**
	 * Hiding slides the button out only if it is on screen. Showing makes it visible only when
	 * called after all panels closed, or when no mini attack, teleport or resurrection panel
	 * covers its spot.
	 */
	public void ToggleCenterButton(boolean afterCloseAllPanels ) { 
		if (m_centerButtonIsVisible) {
			m_centerButtonIsVisible = false;
			if(m_centerButton.isShown()) m_centerButton.startAnimation(m_slideOutAnimation);

		} else {
			m_centerButtonIsVisible = true;
			
			// Handle after Panelsclose method
			if (afterCloseAllPanels ||
					(!m_miniAttackPanel.isShown() && !m_teleportPanel.isShown()
						&& !m_resurrectionPanel.isShown())
					) {
					m_centerButton.setVisibility(View.VISIBLE);
					m_centerButton.startAnimation(m_slideInAnimation);
				}
			}
		
	}
	
	public void OnMapScrolled(){
		if(m_teleportLayout != null && m_teleportLayout.isShown()) m_teleportLayout.UpdateDistance();
	}
	
	public void OnMapCenteredOnLocation(GeoPoint location,boolean afterAllClosePanels ){
		
		// While dead and not teleported the real location is compared; otherwise the game
		// position. The button is shown exactly when the map is not centered on that position.
		GeoPoint playerLocation = (!m_player.IsAlive() && ! m_player.IsTeleported()) ? 
				m_player.GetRealLocation() : m_player.GetGeoPoint();
		
			// Defining Displayed geoPoint
			if (playerLocation.GetLatitude() == location
					.GetLatitude()
					&& playerLocation.GetLongitude() == location
							.GetLongitude()) {
				if (m_centerButtonIsVisible) {
					ToggleCenterButton(afterAllClosePanels);
				}
			} else {
				if (!m_centerButtonIsVisible) {
					ToggleCenterButton(afterAllClosePanels);
				}
			}
		
	}

	public void OpenMiniAttackPanel(MultiBearingGameObject attackeeGameObject, int defenseTarget, int attackTarget, boolean attackeeIsOutOfSight, String openedFrom)
	{
		// An open full attack panel is closed first, so that only one attack panel is open.
		if (m_attackPanel.isShown())
		{
			GameActivity.m_mapView.setVisibility(VISIBLE);
			GameActivity.m_gameView.setVisibility(VISIBLE);	
			
			m_attackPanel.Close();
			m_topPanelView.SetButtonState(TopPanelView.ButtonState.MENU);
		}			
		
		m_showMiniAttackDialog = true;
		// The view is inflated only when absent; the panel's collapse listener frees it and sets
		// it to null, so each new opening creates a fresh one.
		if (m_miniAttackDialogView == null)
		{
			LayoutInflater inflater = (LayoutInflater)m_context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
			m_miniAttackDialogView = (MiniAttackDialogView) inflater.inflate(R.layout.mini_attack_dialog,  m_miniAttackPanel,  false);
			m_miniAttackDialogView.SetGameFrameView(this);
			m_miniAttackDialogView.SetDefenseAndAttackTargets(defenseTarget, attackTarget);
			m_miniAttackPanel.addView(m_miniAttackDialogView);
		}
		
		m_miniAttackDialogView.EnableAttackButton(m_attackButtonEnabled);
		m_miniAttackDialogView.SetAttackee(attackeeGameObject);
		// The open event is logged only when the panel actually opens; if it was already open,
		// only the target changes.
		if(!m_miniAttackPanel.isShown())
		{
			m_miniAttackPanel.Open();	
			m_bottomPanelView.SetButtonSelected(State.CURSOR);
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
	
	
	/**
	 * If the request is sent, the button is disabled and hidden at once so it cannot be collected
	 * twice, and the progress dialog waits for openDialyBonusDialog.
	 */
	private void sendCollectDailyBonus()
	{
		CollectDailyBonusRequest request = CollectDailyBonusRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(m_connectionManager.GetUserId()).build();								
		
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
	
	
	/**
	 * If the inventory has not been loaded, its storage is requested first, and the panel opens
	 * without waiting for the reply. A failed request opens nothing and shows the disconnect
	 * dialog.
	 */
	public void OpenInventoryPanel(String openedFrom)
	{
		m_attackDialogView.isShown();

		boolean result = true;  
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
	
	
	/**
	 * The one item info view built in initItemInfoDialog is reused; Init replaces its content and
	 * buttons.
	 */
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
	
	
	public void OpenItemInfoDialog(String name, ButtonView[] buttonViews, String openedFrom, ItemInfoDialogView.OnCloseListener onCloseListener)
	{
		m_onCloseListener = onCloseListener;
		OpenItemInfoDialog(name, buttonViews, openedFrom);
	}
	
	
	/**
	 * The attack button is left out when this creature is already the target of the open dialog. A
	 * new view is built each time and removed by the info panel's collapse listener.
	 */
	public void OpenCreatureInfoDialog(WorldCreatureObject worldCreatureObject, String openedFrom)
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
		
		m_creatureInfoDialogView = new CreatureInfoDialogView(m_context.getApplicationContext(), this, addAttackButton);
		m_creatureInfoDialogView.Init(worldCreatureObject);
		m_creatureInfoDialogView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		m_infoDialogPanel.addView(m_creatureInfoDialogView);
		m_infoDialogPanel.Open();
	}
	
	
	/**
	 * Same as OpenCreatureInfoDialog, but fills the view from last kill data instead of a live map
	 * object.
	 */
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
	
	
	/**
	 * Same pattern as OpenCreatureInfoDialog for another player.
	 */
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
	
	
	/**
	 * Last kill views never get an attack button.
	 */
	public void OpenUserInfoDialogLastKill(long userId, String userName, int gender, int race, String openedFrom)
	{
		if(!TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", openedFrom);
			FlurryUtil.LogEvent("Open an other player info dialog.", params, true);	
		}
		m_userInfoDialogView = new UserInfoDialogView(m_context.getApplicationContext(), this, false, false, null);
		m_userInfoDialogView.InitUserLastKill(userId, userName, gender, race);
		m_userInfoDialogView.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
		m_infoDialogPanel.addView(m_userInfoDialogView);
		m_infoDialogPanel.Open();
	}
	
	
	/**
	 * Plays the level up sound and shows a full-screen translucent popup. On dismiss it runs the
	 * kill handling left by the win dialog and notifies the inventory.
	 */
	public void OpenLevelUpDialogView(UserLeveledUp userLeveledUp)
	{
		MediaManager.GetInstance().PlaySound(R.raw.level_up,false, null, true);
		Dialog dialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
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
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		levelUpDialogView.setLayoutParams(params);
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
	 * A spell reply goes to the full attack dialog if it is open, or refreshes the user info view
	 * when it concerns that user. A teleport reply without a user id is the player's own and
	 * starts the teleport countdown.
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
		
		if (!useSpellResponse.hasUserId() && useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.TELEPORTATION && useSpellResponse.hasOpUntil())
		{
			SetTeleportTimer(useSpellResponse.getOpUntil());
		}
	}
	
	
	/**
	 * Unlike OnUseSpellResponse, any teleport reply with an end time starts the countdown here.
	 */
	public void OnPlayerUseSpell(final UseSpellResponse useSpellResponse, final int targetHp)
	{	
		if (m_attackPanel.isShown())
		{
			m_attackDialogView.OnPlayerUseSpell(useSpellResponse, targetHp);
		}
		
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
	
	
	/**
	 * The one-shot close listener runs only when the panel was actually open.
	 */
	public void CloseItemInfoDialog()
	{
		if(m_itemInfoDialogPanel.isShown()) 
		{
			m_itemInfoDialogPanel.Close();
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
	 * Saves the targets for the next attack panel and starts the cooldown timer with timeToWait.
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
	 * Outside the tutorial, only actual changes are logged, one event for the defense area and one
	 * for the attack area.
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
	 * An open attack dialog handles the reply. Otherwise, if the player was the attacker, a hit
	 * that leaves the creature at 0 HP or less is a kill, and anything else counts as an attack
	 * for achievements.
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
			String weaponItemId = "0";
			UserItem weapon = m_inventory.GetWeapon();
			if (weapon != null)
			{
				weaponItemId = String.valueOf(weapon.getItemId());
			}
			WorldCreatureObject attackeeGameObject = GameActivity.m_gameView.GetWorldCreatureObject(attackCreatureResponse.getWorldCreatureId());
			if (attackCreatureResponse.getDamage() > 0 && attackCreatureResponse.getRemainHp() <= 0)
			{
				if (attackeeGameObject != null)
				{
					int candyAmount = attackCreatureResponse.getEp();
					// EP is capped at the room left: with max 100, current 95 and a reward of 10,
					// the dialog shows 5.
					candyAmount = Math.min(candyAmount, m_player.GetMaxEp() - m_player.GetEp());
					ShowWinningBattleDialog(attackeeGameObject.GetType(), attackeeGameObject.GetId(), attackeeGameObject.GetName(), attackCreatureResponse.getXp(), 
											candyAmount, attackeeGameObject, weaponItemId, false, attackCreatureResponse.getWorldItems());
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

	/**
	 * Same flow as OnAttackCreature for attacks on players. With no attack dialog open, the
	 * tutorial gets a finished event instead of achievements or the win dialog.
	 */
	public void OnAttackUser(final AttackUserResponse response) {
		
		if (m_attackPanel.isShown()) {
			m_attackDialogView.OnAttackUserResponse(response);
		} else {
			
			if (m_miniAttackDialogView!=null && m_miniAttackDialogView.isShown()) {
				m_miniAttackDialogView.OnAttackUserResponse(response);
			} else {

				//tutorial check
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == true) {
					tutorialManager.OnEvent(TutorialManager.Event.USER_ATTACK_FINISHED);
				}  else {
					//check for achievements
					if (response.getAttackerId() == m_player.GetId()) {
						String weaponItemId = "0";
						UserItem weapon = m_inventory.GetWeapon();
						if (weapon!=null) {
							weaponItemId = String.valueOf(weapon.getItemId());
						}
						
						UserObject attackeeGameObject = GameActivity.m_gameView.GetUserObject(response.getAttackeeId());
						
						//win because if the remainHp is larger than zero than starving or sleeping
						if (response.getDamage()>0 && response.getRemainHp()<=0) {
							
							if (attackeeGameObject!=null) {
								//check if I have enough room
								int ep = response.getEp();
								int roomForEp = m_player.GetMaxEp() - m_player.GetEp();
								ep = Math.min(ep, roomForEp);
								
								//show win dialog
								ShowWinningBattleDialog(attackeeGameObject.GetType(), attackeeGameObject.GetId(), attackeeGameObject.GetName(), response.getXp(), response.getEp(), attackeeGameObject, weaponItemId, false, null);
							}
							
						} else {
							//simple attack
							UserObject user = attackeeGameObject;
							if (user != null) {
								String gender = Consts.GetElfGenderString(user.GetGender());
								String race = Consts.GetElfRaceString(user.GetRaceType());
								AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_ELF, gender, race, weaponItemId);
							}
						}
					}
				}
			}
		}
	}

	public void OnAttackStart(GameObject.Type type, long attackeeId) {
		if (m_attackPanel.isShown()) {
			m_attackDialogView.OnAttackStart(type, attackeeId);
		}
	}

	/**
	 * A creature info reply can fill both the info panel and the full attack panel at once.
	 */
	public void OnGetWorldCreatureInfo(
			GetWorldCreatureInfoResponse creatureInfo) {
		if (m_infoDialogPanel.isShown()) {
			m_creatureInfoDialogView.SetCreatureInfo(creatureInfo);
		}

		if (m_attackPanel.isShown()) {
			m_attackDialogView.SetAttackeeInfo(creatureInfo);
		}
	}

	public void OnGetUserExInfo(GetUserExInfoResponse userExInfo) {
		if (m_infoDialogPanel.isShown()) {
			m_userInfoDialogView.SetUserExInfo(userExInfo);
		} else {
			//arena info dialog
			if (m_arenaInfoDialog!=null && m_arenaInfoDialog.isShowing()) {
				m_arenaInfoDialog.OnGetUserExInfo(userExInfo);
			}
		}
	}

	public void OnGetUserExInfoWithItems(
			GetUserExInfoWithItemsResponse userExInfoWithItems) {

		if (m_attackPanel.isShown()) {
			m_attackDialogView.SetAttackeeInfo(userExInfoWithItems);
		}
	}

	/**
	 * Outside the tutorial, the first open view among full attack, mini attack and store is told
	 * that storage has loaded.
	 */
	public void OnGetUserStorageInfo() {
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		if (tutorialManager.IsRunning() == false) {
			if (m_attackPanel.isShown()) {
				m_attackDialogView.OnUserStorageInit();
			} else {
				if (m_miniAttackPanel.isShown()) {
					m_miniAttackDialogView.OnUserStorageInit();
				} else {
					if (m_storeDialog!=null && m_storeDialog.isShowing()) {
						m_storeDialog.OnUserStorageInit();
					}
				}
			}
		}
	}

	/**
	 * Shows the dialog for one of the ids defined above. 6 shows the prebuilt disconnect dialog
	 * every time; any other id builds a new alert only if none is showing.
	 */
	public void ShowDialog(final int dialogId) {
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		boolean tutorialIsRunning = tutorialManager.IsRunning();

		if (dialogId == 6) {
			m_disconnectDilaog.show();
		} else {
			
			if (m_alertDialog == null || m_alertDialog.isShowing()==false) {
			
				TQDialog.Builder dialogBuilder = new TQDialog.Builder(m_context);
	
				String title = null;
				String message = null;
				DialogInterface.OnClickListener positiveButtonOnClickListener = null;
				int positiveButtonId = R.drawable.dialog_store_btn;
				int negativeButtonId = R.drawable.dialog_close_btn;
	
				//simple yes no dialog: exit arena
				if (dialogId == 8) {
	
					positiveButtonId = R.drawable.yes_btn;
					negativeButtonId = R.drawable.no_btn;
	
					positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
							//check if the player is validated
							if (IsGotUserInfo() == false) {
								ShowDialog(6);
							} else {
								//check that no attacks are underway
								if (m_player.IsInCombat()) {
									TQToast.Show(
											m_resources.getString(R.string.cant_exit_arena_in_combat),
											R.raw.error);
									dialog.dismiss();
								} else {
	
									int arenaId = m_player.GetArenaId();
									GeoPoint location = m_player.GetRealLocation();
									GeoPoint currentLocation;
									if (m_player.IsTeleported() == true) {
										currentLocation = m_player.GetOriginalGeoPoint();
									} else {
										currentLocation = m_player.GetGeoPoint();
									}
	
									// For example, a player who is not teleported and stands
									// exactly at the real location is sent home, since leaving to
									// the same spot would not move them.
									if (location.equals(currentLocation)) {
										location = m_player.GetHomeGeoPoint();
									}
	
									LeaveArenaRequest leaveArenaRequest = LeaveArenaRequest.newBuilder()
											.setSessionId(m_connectionManager.GetSessionId())
											.setArenaId(arenaId)
											.setLatitude(location.GetLatitude())
											.setLongitude(location.GetLongitude())
											.build();
	
									boolean reuslt = false;
									reuslt = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.LEAVE_ARENA_REQUEST, leaveArenaRequest);
	
									// After a successful leave request the exit button hides and
									// any teleport is cancelled with its timer cleared; the dialog
									// is dismissed either way.
									if (reuslt) {
										GameActivity.m_gameView.ShowProgressAnimation(Consts.LEAVING_ARENA, R.raw.teleport);
										m_exitArenaButton.setVisibility(View.GONE);
										m_player.CancelTeleport();
										
										//zero the teleport time left
										SetTeleportTimer(0);
	
									} else {
										ShowDialog(6);
									}
	
									dialog.dismiss();
								}
							}
						}
					};
	
					message = m_resources.getString(R.string.sure_to_exit_arena);
	
				} else if (dialogId == 5) {

					positiveButtonId = R.drawable.yes_btn;
					negativeButtonId = R.drawable.no_btn;
	
					positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
							//send to the server the stop cloak spell request
							StopInvisibilityRequest request = StopInvisibilityRequest
									.newBuilder()
									.setSessionId(m_connectionManager.GetSessionId())
									.setUserId((int) m_player.GetId()).build();
	
							boolean sendResult = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.STOP_INVISIBILITY_REQUEST, request);
	
							if (sendResult == true) {
								dialog.dismiss();
								
								//make sure to close the inventory
								CloseAllDialogsAboveInventory();
								CloseAllPanels();
								
								String message = m_resources.getString(R.string.canceling_cloacking_spell);
								GameActivity.m_gameView.ShowProgressAnimation(message, R.raw.invisibility);
							} else {
								ShowDialog(6);
							}
						}
					};
	
					title = m_resources.getString(R.string.stop_cloaking_dialog_title);
					message = m_resources.getString(R.string.stop_cloaking_dialog_message);
	
				} else {//default - Message dialog
					// if the tutorial is showing this dialog no need for this
					// listener
					if (tutorialIsRunning == false) {
						positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Out of range dialog");
							}
						};
	
						if (dialogId == 3) {
							title = getResources().getString(R.string.attack_out_of_range_title);
							message = getResources().getString(R.string.attack_out_of_range_message);
						} else if (dialogId == 2) {
							title = getResources().getString(R.string.dig_out_of_range_title);
							message = getResources().getString(R.string.dig_out_of_range_message);
						} else if (dialogId == 1) {
							title = getResources().getString(R.string.scan_out_of_range_title);
							message = getResources().getString(R.string.scan_out_of_range_message);
						} else if (dialogId == 4) {
							title = getResources().getString(R.string.mini_teleport_out_of_range_title);
							message = getResources().getString(R.string.mini_teleport_out_of_range_message);
						}
					} else { //Tutorial is running 
						if (dialogId == 3) {
							message = getResources().getString(R.string.attack_out_of_range_title);
						} else if (dialogId == 2) {
							message = getResources().getString(R.string.dig_out_of_range_title);
						} else if (dialogId == 1) {
							message = getResources().getString(R.string.scan_out_of_range_title);
						}  else if (dialogId == 4) {
							message = getResources().getString(R.string.mini_teleport_out_of_range_title);
						}
					}
					
					// Dialog 9 reports an attack made too early. The positive button is left out
					// for it below, so it offers no store link.
					if (dialogId == 9) {
						message = getResources().getString(R.string.attack_too_early);
					}
					
					dialogBuilder.SetDismissOnTap(true);
					
					// Message dialogs close on tap or after ten seconds through Update; the
					// dismiss listener below stops the countdown.
					m_outOfRangeDialogTimer = 10000;
				}
	
				dialogBuilder
						.SetTitle(title)
						.SetMessage(message)
						.SetOnDismissListener(new DialogInterface.OnDismissListener() {
	
							@Override
							public void onDismiss(DialogInterface dialog) {
								m_outOfRangeDialogTimer = 0;
							}
						});
				
				if (tutorialIsRunning == false) {
					if (dialogId!=9) {
						dialogBuilder.SetPositiveButton(positiveButtonId,
								positiveButtonOnClickListener);
					}
					
					// Outside the tutorial the negative button reports a close if a tutorial has
					// started since, and otherwise just dismisses.
					dialogBuilder.SetNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//check if the illegal move dialog is part of the tutorial
							TutorialManager tutorialManager = TutorialManager.GetInstance();
							if (tutorialManager.IsRunning()) {
								tutorialManager
										.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
							} else {
								dialog.dismiss();
							}
						}
					});
				} else {
					//Tutorial is runnig 
					dialogBuilder.SetNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// only the exit arena dialog is treated differently
							if (dialogId == 8) {
								TutorialManager.GetInstance().OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
							}
							else {
								dialog.dismiss();
							}
						}
					});
				  // During the tutorial the exit arena dialog cannot be cancelled, the back key
				  // goes to the tutorial, and it is shown directly and kept in m_alertDialog.
				  if (dialogId == 8) {
					 
				  // need to enable the incoming button click and disable back key
					dialogBuilder.SetPositiveButton(positiveButtonId, positiveButtonOnClickListener);

					m_alertDialog = dialogBuilder.Create();
					m_alertDialog.setCancelable(false);
					m_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
							// tutorial is active and listening to the back key press event
							if ((keyCode == KeyEvent.KEYCODE_BACK)) {
								if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
									TutorialManager.GetInstance().OnKeyBack();
								}
							}
							return false;
						}
					});
					m_alertDialog.show();
					return;
				  }
			  }
			
				dialogBuilder.SetOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						m_alertDialog = null;						
					}
				});
				
				// The dismiss listener set just above clears m_alertDialog so the next ShowDialog
				// call may build a new alert.
				m_alertDialog = dialogBuilder.Show();
			}
		}
	}

	public void CloseLastEnemiesAndKillsDialog() {
		if (m_lastEnemisAndKillsDialog!=null && m_lastEnemisAndKillsDialog.isShowing()) {
			m_lastEnemisAndKillsDialog.dismiss();
		}
	}

	/**
	 * Closes the arena info dialog too, and brings the map back when the arenas dialog closes.
	 */
	public void CloseArenasDialog() {
		
		if (m_arenaInfoDialog!=null && m_arenaInfoDialog.isShowing()) {
			m_arenaInfoDialog.dismiss();
		}

		if (m_arenasDialog!=null && m_arenasDialog.isShowing()) {
			
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.LoadFogAndDarkLayer();
			m_arenasDialog.dismiss();
		}
	}

	/**
	 * Stops both countdowns and hides the daily bonus button.
	 */
	public void OnStop() {
		SetTeleportTimer(0);
		SetCloakingTimer(0);

		m_dailyBonusButton.setVisibility(View.GONE);
		
		GameActivity.m_gameView.UpdateEnemiesPosition();
	}

	public CreatureInfoDialogView GetCreatureInfoDialogView() {
		return m_creatureInfoDialogView;
	}

	public ItemInfoDialogView GetItemInfoDialogView() {
		return m_itemInfoDialogView;
	}

	public UserInfoDialogView GetUserInfoDialogView() {
		return m_userInfoDialogView;
	}

	/**
	 * Outside the tutorial, or when the tutorial accepts the click, any previous achievement view
	 * is replaced by a new one in the centered panel.
	 */
	public void OpenAchievementDialog(final Achievement achievement, final Drawable achvIcon) {

		TutorialManager tutorialManager = TutorialManager.GetInstance();
		if (tutorialManager.IsRunning() == false
				|| tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ACHIEVEMENT_INFO)) {


		  //Create the dialog
			AchievementDialogView achievementDialogView = new AchievementDialogView(m_context.getApplicationContext(), this, null, achievement, achvIcon);
			achievementDialogView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			//show the panel
			m_achievementDialogPanel.removeAllViews();
			m_achievementDialogPanel.addView(achievementDialogView);
			m_achievementDialogPanel.Open();
			
			if (TutorialManager.GetInstance().IsRunning() == false) {
				Map<String, String> map = FlurryUtil.GetClearedMap();
				map.put("Opened from", "Map");
				FlurryUtil.LogEvent("Open achievment info dialog.", map, true);
			}
		}
	}

	/**
	 * The blink counter restarts and the button is enabled exactly when it is made VISIBLE.
	 * Positions are recomputed only when the visibility really changes and the game view exists,
	 * which also covers the call made during Init.
	 */
	public void SetDailyBonusVisibilty(int visibility) {

		int oldVisibilty = m_dailyBonusButton.getVisibility();
		m_dailyBonusBlinkCounter = 0;
		m_dailyBonusButton.setEnabled(visibility == View.VISIBLE);
		m_dailyBonusButton.setVisibility(visibility);
		
		if (GameActivity.m_gameView!=null && oldVisibilty!=visibility) {
			GameActivity.m_gameView.UpdateEnemiesPosition();
		}
		
	}

	/**
	 * The progress dialog closes in every case, but the bonus dialog opens only when the server
	 * reports success. Gold is added first, and a grant over 100000, or else a balance over
	 * 100000, is reported as a gold error.
	 */
	public void openDialyBonusDialog(CollectDailyBonusResponse cdbResponse) {

		if (m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}

		if (cdbResponse.getSuccess()) {

			int gold = (int)cdbResponse.getGold();
			Player.GetInstance().AddGold(gold);

			if (gold>100000) {
				FlurryUtil.OnGoldError("CollectDailyBonusResponse.getGold()");
			} else {
				if (m_player.GetGold()>100000) {
					FlurryUtil.OnGoldError("CollectDailyBonusResponse.getGold() m_player.GetGold() > 100000");
				}
			}


			// open layout only if the collectDailyBonus request was successful
			String text = (new StringBuilder(getResources().getString(
					R.string.daily_bonus_text_first_part))
					.append(cdbResponse.getGold())
					.append(getResources().getString(
							R.string.daily_bonus_text_second_part))).toString();

			String comeBackText = getResources().getString(
					R.string.daily_bonus_come_back);

			LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.daily_bonus_dialog_layout, null);

			TQTextView tv = (TQTextView) layout.findViewById(R.id.dailyBonusTextView);
			tv.setText(text);

			TQTextView tvComeBackText = (TQTextView) layout.findViewById(R.id.dailyBonusTextViewComeBack);
			tvComeBackText.setText(comeBackText);

			final ButtonView okBtn = (ButtonView) layout.findViewById(R.id.okButton);

			final Dialog dialyBonusDialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialyBonusDialog.dismiss();
				}
			});

			dialyBonusDialog.addContentView(layout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			dialyBonusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					final View layout = dialyBonusDialog.findViewById(R.id.dailyBonusLayout);
					Recycler.RecycleViewBackground(layout);
					okBtn.Recycle();
				}
			});

			// The bonus dialog is shown with no reference kept; its dismiss listener frees the
			// background and button.
			dialyBonusDialog.show();


			// play daily bonus sound
			MediaManager.GetInstance().PlaySound(R.raw.daily_bonus, false, null, true);
		}
	}

	/**
	 * Open user info dialog with info from the user last attacker structure
	 * @param attackTimeInMs  - Time of last attack  ( from server )
	 * @param attacker        - Object holding info about user attacker
	 * @param user            - The local representation of the user
	 */
	public void OpenUserInfoDialog( final long attackTimeInMs, final LastAttackers.Attacker attacker, final UserObject user )
	{
		if ( !m_loadingCanceled ) // The loading wasn't canceled - continue with opening the dialog
		{
			if ( m_progressDialog.isShowing() )
			{
				m_progressDialog.dismiss();
			}

			boolean canBeAttacked = true;

			// No attack button if the user is already the object of the current dialog
			if ( user != null && GetCurrentDialogGameObjectType() == user.GetType() && GetCurrentDialogGameObjectId() == user.GetId() )
			{
				canBeAttacked = false;
			}

			if ( !TutorialManager.GetInstance().IsRunning() )
			{
				Map<String, String> flurryParams = FlurryUtil.GetClearedMap();
				flurryParams.put( "Opened from", "Last attackers dialog" );
				FlurryUtil.LogEvent( "Open an other player info dialog.", flurryParams, true );
			}

			m_userInfoDialogView = new UserInfoDialogView( m_context.getApplicationContext(), this, canBeAttacked, false, null );
		    m_userInfoDialogView.InitUserLastAttacker( attackTimeInMs, attacker, user );
			m_userInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
			m_infoDialogPanel.addView( m_userInfoDialogView );
			m_infoDialogPanel.Open();
		}
		else
		{
			// A cancelled load opens nothing, and the flag is reset so the next request can open a
			// dialog.
			m_loadingCanceled = false;
		}
	}

	/**
	 * Open user info dialog with non-local user info -> from chat message.
	 * @param chatMessage - The chat message containing non-local user info.
	 */
	public void OpenUserInfoDialogFromChat( final ChatMessage chatMessage )
	{
		if ( !TutorialManager.GetInstance().IsRunning() )
		{
			Map<String, String> flurryParams = FlurryUtil.GetClearedMap();
			flurryParams.put( "Opened from", "Chat dialog" );
			FlurryUtil.LogEvent( "Open an other player info dialog.", flurryParams, true );
		}

		boolean setAttackButton = false;

		final int attackeeId = chatMessage.getUserId();

		/*
		 * Set the attack button only if the user is on the game view and
		 * isn't already the attackee of the shown mini attack dialog.
		 */
		if ( GameActivity.m_gameView.GetUserObject( attackeeId ) != null )
		{
			setAttackButton = true;
		}

		// If the mini attack panel already targets this user, the attack button is removed again.
		if ( setAttackButton && m_miniAttackDialogView != null && m_miniAttackDialogView.isShown() )
		{
			if ( m_miniAttackDialogView.GetCurrentAttackeeType() == GameObject.Type.USER
					 && m_miniAttackDialogView.GetCurrentAttackeeId() == attackeeId )
			{
				setAttackButton = false;
			}
			else
			{
				setAttackButton = true;
			}
		}
		m_userInfoDialogView = new UserInfoDialogView( m_context.getApplicationContext(), this, setAttackButton, false, null );
	    m_userInfoDialogView.InitUserChatMessage( chatMessage );
		m_userInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		m_infoDialogPanel.addView( m_userInfoDialogView );
		m_infoDialogPanel.Open();
	}

	/**
	 * Stop chat button animation
	 */
	public void StopChatButtonAnimation()
	{
		m_isAnimatingChatButton = false;

		if ( m_chatDialogButton != null )
		{
			m_chatDialogButton.SetAnimationSprite( null );
		}
	}

	/**
	 * Open creature info dialog with already obtained info from creature last attacker structure
	 * @param attackTimeInMs - Time of last attack ( from the server )
	 * @param attacker       - Object holding info about the creature attacker
	 * @param creature       - The local representation of the creature
	 */
	public void OpenCreatureInfoDialog( final long attackTimeInMs, final LastAttackers.Attacker attacker,
	                                    final WorldCreatureObject creature )
	{
		if ( !m_loadingCanceled )
		{
			if ( m_progressDialog.isShowing() )
			{
				m_progressDialog.dismiss();
			}

			boolean setAttackButton = true;

			if ( creature != null && GetCurrentDialogGameObjectType() == creature.GetType() && GetCurrentDialogGameObjectId() == creature.GetId() )
			{
				setAttackButton = false; // The creature is already the object of the current dialog
			}

			if ( !TutorialManager.GetInstance().IsRunning() )
			{
				Map<String, String> flurryParams = FlurryUtil.GetClearedMap();
				flurryParams.put( "Opened from", "Last attackers dialog" );
				FlurryUtil.LogEvent( "Open creature info dialog.", flurryParams, true );
			}

			m_creatureInfoDialogView = new CreatureInfoDialogView( m_context.getApplicationContext(),
			                                                       this, setAttackButton );
			m_creatureInfoDialogView.InitCreatureLastAttacker( attackTimeInMs, attacker, creature );
			m_creatureInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
			m_infoDialogPanel.addView( m_creatureInfoDialogView );
			m_infoDialogPanel.Open();
		}
		// Unlike the user version, the flag is cleared on both paths, after opening or after
		// skipping.
		m_loadingCanceled = false;
	}

	/**
	 * Start the chat button animation.
	 */
	private void startChatButtonAnimation()
	{
		if ( m_chatDialogButton != null )
		{
			// A new non-looping sprite is attached on each call; StopChatButtonAnimation removes
			// it, and Update advances it only while the flag is set.
			AnimatedSprite chatButtonSprite = new AnimatedSprite();
			chatButtonSprite.Init( ResourceManager.GetInstance().LoadImage( R.drawable.chat_btn_animation ), 10,
			                       5 );
			chatButtonSprite.SetLoopAnimation( false );
			m_chatDialogButton.SetAnimationSprite( chatButtonSprite );
			m_isAnimatingChatButton = true;
		}
	}

	/**
	 * Set the text for the teleport timer based on the teleport timer value.
	 */
	private void setTeleportTimerText()
	{
		// Milliseconds are divided by one second and the remainder is dropped, so 9999 ms shows as
		// 9 seconds.
		m_teleportTimerTextView.setText( Formatter.ConvertElapsedTimeToString( m_teleportTimer / DateUtils.SECOND_IN_MILLIS ) );
	}

	/**
	 * Set the text for the cloaking timer based on the cloaking timer value.
	 */
	private void setCloakingTimerText()
	{
		m_cloakingTimerTextView.setText( Formatter.ConvertElapsedTimeToString( m_cloakingTimer / DateUtils.SECOND_IN_MILLIS ) );
	}

	/**
	 * Hide the tool tip text.
	 */
	private void hideToolTip()
	{
		// Starts the same animation that showed the tip. m_toolTipTimer becomes positive only in
		// SetActionState after that animation is built, so the callers here never find it null.
		m_toolTipTextView.startAnimation( m_toolTipAnimation );
	}

	/**
	 * Initialize and add the item info dialog panel
	 */
	private void initItemInfoDialog()
	{
		// A single item info view is built once and reused for every item; the panel fades in at
		// the center.
		m_itemInfoDialogPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_itemInfoDialogPanel.SetIsFadeAnimation();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		m_itemInfoDialogPanel.setLayoutParams( params );
		m_itemInfoDialogView = new ItemInfoDialogView( m_context.getApplicationContext(), this );
		m_itemInfoDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
		m_itemInfoDialogPanel.addView( m_itemInfoDialogView );
		addView( m_itemInfoDialogPanel );
	}

	/**
	 * Initialize and add the info dialog panel
	 */
	private void initInfoDialog()
	{
		// The shared panel for user, creature and player info views. Collapsing removes its
		// content and clears the three view fields, so a stale view cannot receive later replies.
		m_infoDialogPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_infoDialogPanel.SetIsFadeAnimation();
		m_infoDialogPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_infoDialogPanel.setVisibility( GONE );
				// Remove the view to free memory
				m_infoDialogPanel.removeAllViews();
				m_userInfoDialogView = null;
				m_creatureInfoDialogView = null;
				m_playerInfoDialogView = null;
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		m_infoDialogPanel.setLayoutParams( params );
		addView( m_infoDialogPanel );
	}

	/**
	 * Initialize and add the attack panel
	 */
	private void initAttackPanel()
	{
		// The full attack panel covers the screen. Its expand hides the bottom bar, center button
		// and map and clears the map tile cache, and its collapse reloads the fog layer.
		m_attackPanel = new SlidingPanel( m_context.getApplicationContext() );

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.MATCH_PARENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_attackPanel.setLayoutParams( params );

		m_attackPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation )
			{
				m_bottomPanelView.setVisibility( GONE );
				m_centerButton.setVisibility( GONE );
				GameActivity.m_mapView.setVisibility( GONE );
				GameActivity.m_gameView.setVisibility( GONE );
				GameActivity.m_mapView.getTileProvider().clearTileCache(); // Clear map cache to free memory
				System.gc();
			}
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation ) { }
		} );

		m_attackPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_attackPanel.setVisibility( GONE );
				GameActivity.m_gameView.LoadFogAndDarkLayer();
			}
		} );
		m_attackPanel.SetSkipCollapseAnimation( true );
		m_attackDialogView = new AttackDialogView( m_context.getApplicationContext(), this );
		m_attackDialogView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		m_attackPanel.addView( m_attackDialogView );
		m_miniAttackPanel = new SlidingPanel( m_context.getApplicationContext() );
		// The mini panel lets touches outside it through to the map. Its id 2 is the anchor that
		// setExitArenaButtonPosition uses.
		m_miniAttackPanel.AllowOutSideTouch();
		m_miniAttackPanel.setId( 2 );
		m_miniAttackPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation )
			{
				m_centerButton.setVisibility( View.GONE );
			}
			public void onAnimationRepeat( final Animation animation ) { }
			// Once expanded, the mini panel hides the bottom bar, initializes its view and moves
			// the exit button above itself.
			public void onAnimationEnd( final Animation animation )
			{
				m_bottomPanelView.setVisibility( View.GONE );
				GameActivity.m_gameView.UpdateEnemiesPosition();

				if ( m_miniAttackDialogView != null )
				{
					m_miniAttackDialogView.Init();
				}
				setExitArenaButtonPosition();
			}
		} );
		m_miniAttackPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			// On collapse the mini view is freed and cleared, so OpenMiniAttackPanel inflates a
			// new one next time.
			public void onAnimationEnd( final Animation animation )
			{
				m_miniAttackPanel.setVisibility( View.GONE );
				m_miniAttackPanel.removeAllViews();
				m_miniAttackDialogView.Recycle();
				m_miniAttackDialogView = null;
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		params.height = LayoutParams.WRAP_CONTENT;
		m_miniAttackPanel.setLayoutParams( params );
		addView( m_miniAttackPanel );
		addView( m_attackPanel );
	}

	/**
	 * Initialize and add the inventory panel
	 */
	private void initInventoryPanel()
	{
		// Add the inventory panel
		m_inventoryPanel = new SlidingPanel( m_context.getApplicationContext() );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.MATCH_PARENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_inventoryPanel.setLayoutParams( params );
		// The inventory view passed to Init lives inside this panel for the whole life of the
		// frame; only the panel opens and closes.
		m_inventoryPanel.addView( m_inventory );
		addView( m_inventoryPanel );
		m_inventoryPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation )
			{
				GameActivity.m_mapView.setVisibility( View.GONE );
				GameActivity.m_gameView.setVisibility( View.GONE );
				GameActivity.m_mapView.getTileProvider().clearTileCache(); // Clear map cache to free memory
				System.gc();
			}
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation ) { }
		} );

		m_inventoryPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_inventoryPanel.setVisibility( View.GONE );
			}
		} );
	}

	/**
	 * Initialize the teleport panel
	 */
	private void initTeleportPanel()
	{
		// Add teleport panel
		m_teleportPanel = new SlidingPanel( m_context.getApplicationContext() );
		// Id 11 is the exit button's anchor while this panel is open; touches outside it still
		// reach the map, so a destination can be chosen.
		m_teleportPanel.setId( 11 );
		m_teleportPanel.AllowOutSideTouch();
		m_teleportPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_bottomPanelView.setVisibility( View.GONE );
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		m_teleportPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				// On collapse the teleport layout is removed and its field cleared, so
				// OpenTeleportPanel builds a new one next time.
				m_teleportPanel.setVisibility( View.GONE );
				m_teleportLayout = null;
				m_teleportPanel.removeAllViews(); // Clear the resources to free memory
				GameActivity.m_gameView.UpdateEnemiesPosition();

				setExitArenaButtonPosition();
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_teleportPanel.setLayoutParams( params );
		addView( m_teleportPanel );
	}

	/**
	 * Initialize the resurrection panel
	 */
	private void initResurrectionPanel()
	{
		m_resurrectionPanel = new SlidingPanel( m_context.getApplicationContext() );
		// Id 12 is the exit button's anchor while this panel is open. Opening it hides the bottom
		// bar and center button, and closing it removes the resurrection layout.
		m_resurrectionPanel.setId( 12 );
		m_resurrectionPanel.AllowOutSideTouch();
		m_resurrectionPanel.SetExpandAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_centerButton.setVisibility( View.GONE );
				m_bottomPanelView.setVisibility( View.GONE );
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		m_resurrectionPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_resurrectionPanel.setVisibility( View.GONE );
				m_resurrectionLayout = null;
				m_resurrectionPanel.removeAllViews(); // Clear the resources to free memory
				GameActivity.m_gameView.UpdateEnemiesPosition();
				setExitArenaButtonPosition();
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                      LayoutParams.WRAP_CONTENT );
		params.addRule( ALIGN_PARENT_BOTTOM );
		m_resurrectionPanel.setLayoutParams( params );
		addView( m_resurrectionPanel );
	}

	/**
	 * Initialize and add the achievements layout.
	 */
	private void initAchievementsPanel()
	{
		// Initialize achievements panel.
		m_achievementsLayout = new LinearLayout( m_context.getApplicationContext() );
		// The strip stacks achievement rows vertically against the right edge; GetRightBorder
		// checks its last row.
		m_achievementsLayout.setOrientation( LinearLayout.VERTICAL );
		m_achievementsLayout.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
		RelativeLayout.LayoutParams achievementsParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,
		                                                                                  LayoutParams.WRAP_CONTENT );
		achievementsParams.topMargin = m_resources.getDimensionPixelSize( R.dimen.store_button_top_margin );
		achievementsParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		achievementsParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		// The density scaled top margin replaces the one set above
		achievementsParams.topMargin = (int)( 162.0 * ResourceManager.GetInstance().GetDensityScaleFactor() );
		addView( m_achievementsLayout, achievementsParams );
	}

	/**
	 * Initialize and add the achievement dialog.
	 */
	private void initAchievementInfoDialog()
	{
		// Centered panel that fades in; collapsing removes the achievement view, and
		// OpenAchievementDialog adds a new one each time.
		m_achievementDialogPanel = new SlidingPanel( m_context.getApplicationContext() );
		m_achievementDialogPanel.SetIsFadeAnimation();
		m_achievementDialogPanel.SetCollapseAnimationListener( new Animation.AnimationListener()
		{
			public void onAnimationStart( final Animation animation ) { }
			public void onAnimationRepeat( final Animation animation ) { }
			public void onAnimationEnd( final Animation animation )
			{
				m_achievementDialogPanel.setVisibility( View.GONE );
				// Remove the view to save memory
				m_achievementDialogPanel.removeAllViews();
			}
		} );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		m_achievementDialogPanel.setLayoutParams( params );
		addView( m_achievementDialogPanel );
	}
}
