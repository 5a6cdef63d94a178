/*
 * Drives the game screen from a splash screen to a running session. onCreate builds the map, views
 * and singletons and shows a splash with a 14-step progress bar. onStart runs InitTask to stack
 * the views, create the listeners and connect. The connection callbacks log in, fetch user info
 * and finish setup in onGetUserInfoResponse, which starts the 100 ms loop in m_timerTask. onStop
 * undoes most of this and logs out, unless another screen of the game was started for a result or
 * the store was opened, in which case the connection is kept for the return.
 */
package com.evdarix.tq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.AdXUtil;
import com.evdarix.tq.utils.FBConnect;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;
import com.chartboost.sdk.Chartboost;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import com.evdarix.tq.billing.BillingReceiver;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.protocol.GetUserHpAndEpRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SNType;
import java.util.List;
import java.util.Map;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.location.Location;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.dialog.AchievementDialogView;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.ArenaInfo;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.ResponseAttackTarget;
import com.evdarix.tq.protocol.GetChatHistoryRequest;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.LoginResponse;
import java.util.Locale;
import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.*;
import com.evdarix.tq.GameObject.Type;
import com.evdarix.tq.achievements.AchievementsManager.GameEvent;
import com.evdarix.tq.achievements.Task;
import com.evdarix.tq.billing.BillingService;
import com.evdarix.tq.protocol.AchvInfo;
import com.evdarix.tq.protocol.AndroidPurchaseResponse;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.AttackTarget.AttackTargetEnum;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.BuyItemResponse;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.CheckEmailExistResponse;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.CollectDailyBonusResponse;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.DropItemResponse;
import com.evdarix.tq.protocol.GetArenaInfoResponse;
import com.evdarix.tq.protocol.GetArenasResponse;
import com.evdarix.tq.protocol.GetChatHistoryResponse;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.GetRegionStatsResponse;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.GetStringTableResponse;
import com.evdarix.tq.protocol.GetUserAchvsResponse;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetUserGoldAndGemsResponse;
import com.evdarix.tq.protocol.GetUserHpAndEpResponse;
import com.evdarix.tq.protocol.GetUserStorageResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.ItemPickedResponse;
import com.evdarix.tq.protocol.LeaveArenaResponse;
import com.evdarix.tq.protocol.LoggedInFromSomewhereElse;
import com.evdarix.tq.protocol.OpOutOfRangeResponse;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RegionStats;
import com.evdarix.tq.protocol.RegisterAccountResponse;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.ReportChatMessageResponse;
import com.evdarix.tq.protocol.ResurrectResponse;
import com.evdarix.tq.protocol.ScanCreaturesResponse;
import com.evdarix.tq.protocol.ScanItemsResponse;
import com.evdarix.tq.protocol.ScanResponse;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.SendChatResponse;
import com.evdarix.tq.protocol.SpellType.SpellTypeEnum;
import com.evdarix.tq.protocol.StopInvisibilityResponse;
import com.evdarix.tq.protocol.TeleportToArenaResponse;
import com.evdarix.tq.protocol.UpdateHomeLocationResponse;
import com.evdarix.tq.protocol.UpdateStorageResponse;
import com.evdarix.tq.protocol.UpdateStringTable;
import com.evdarix.tq.protocol.UpdateUserAchvStatus;
import com.evdarix.tq.protocol.UpdateUserAchvsResponse;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.UpdateUserVisibleMapItems;
import com.evdarix.tq.protocol.UpdateWorldCreature;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.ViewportUserLoggedIn;
import com.evdarix.tq.protocol.ViewportUserLoggedOut;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.WorldCreatureWakeUpAndAttacked;
import com.evdarix.tq.protocol.WorldCreaturesWakeUp;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.LocationCalc;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import com.evdarix.tq.protocol.UpdateUserAchv;
import com.evdarix.tq.protocol.UpdateUserAchvsRequest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Main game screen: hosts the map, the game view and the game frame, and runs
 * the game loop.
 *
 * Hosts the game screen. GameListener routes each server message to the player, inventory, map and
 * frame views by its message id. The handler, the game and map views, the pending level-up
 * runnable and the teleport-to-arena flag are static, so every instance of this class shares them.
 */
public class GameActivity extends Activity
{

	/**
	 * Selects which dialog ShowDialog builds or re-shows. Connection progress, connection lost,
	 * GPS not active and exit confirmation are cached in fields after their first build. The
	 * logged-in-elsewhere dialog is built new on each request.
	 */
	public enum DialogId
	{
		CONNECTION_PROGRESS_DIALOG, CONNECTION_LOST_DIALOG, GPS_NETWORK_NOT_ACTIVATED_DIALOG, EXIT_GAME_DIALOG, LOGGED_IN_FROM_SOMEWHERE_ELSE
	}

	private static final int VERSION = 1000;
	/**
	 * Tag passed to FlurryUtil.OnError for the Chartboost lifecycle errors in onCreate, onStart
	 * and onStop.
	 */
	private static final String TAG = "GameActivity";

	private static final float MIN_DISTANCE = 20;

	private static final int TASK_WALK_MAX_DISTANCE = 200;

	public static final boolean FLURRY_LOGS_ENABLED = false;

	public static final boolean IS_DEBUG_BUTTONS = false;
	public static final boolean IS_DEVICE = true;
	public static final boolean ENABLE_FLURRY = true;
	public static final boolean ENABLE_ADX = true;
	public static final boolean ENABLE_HEAP_DUMP = false;

	public static final int DEFAULT_BACKGROUND_WIDTH = 480;
	public static final int DEFAULT_BACKGROUND_HEIGHT = 800;
	public static final int DEFAULT_BACKGROUND_COLOR = Color.argb(0xff, 0x28, 0x38, 0x20);
	public static final int LARGE_SCREEN_MIN_HEIGHT = 1100;

	/**
	 * Name given to the full wake lock created in onCreate.
	 */
	public static final String LOCK_NAME_STATIC = "com.evdarix.tq.GameActivity";
	/**
	 * Target period of the game loop in milliseconds. m_timerTask subtracts the time a tick took
	 * from this value before re-posting itself.
	 */
	public static final long MAIN_TIMER_INTERVAL = 100;
	protected static final long MIN_TIME_TO_UPDATE_LOCATION = 5000;

	/**
	 * Set when the center button starts animating the map to the player, and cleared by Update
	 * once the map scroller has finished. While it is set, the map has no listener attached, so
	 * the animated scroll does not go through the viewport logic.
	 */
	static boolean m_centeringMap = false;

	private Resources m_resources;
	/**
	 * Counts splash progress steps. onCreate adds five and InitTask.doInBackground adds nine, so
	 * the bar reaches exactly the maximum of 14 that onCreate sets.
	 */
	private int m_progress;
	/**
	 * Bound to the looper of the thread that first loads this class. Everything posted through it
	 * runs there.
	 *
	 * Created without a looper argument, so it binds to the thread that first initializes this
	 * class. The delayed UI runnables posted below rely on that being the UI thread.
	 */
	public static final Handler m_handler = new Handler();
	/**
	 * 10 * 60 * 1000 = 600000 ms. The loop compares the time since m_lastGetHpAndEpRequest against
	 * this value.
	 */
	private static final long GET_HP_EP_INTERVAL = 10 * 60 * 1000; // 10 minutes in ms
	/**
	 * Gates the Chartboost calls in onCreate, onStart and onStop. Each of those calls sits in a
	 * try block, so an ad failure is only logged and never stops the game from starting.
	 */
	private static final boolean ENABLE_CHARTBOOST = true;
	private static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
	private static final String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
	/**
	 * Request code for the account-creation screen. startNewGameActivity passes the same literal
	 * 121, so the new-game screen's result is handled by the same branch of onActivityResult.
	 */
	public final static int CREATE_ACCOUNT_REQUEST = 121;
	/**
	 * 0xd4 is 212, the literal startLoginActivity passes, so the login screen's result is handled
	 * by the same branch as account creation.
	 */
	public final static int LOGIN_REQUEST = 0xd4;
	private DatabaseManager m_databaseManager;
	/**
	 * Pending level-up dialog task, shared through the static handler. USER_LEVELED_UP posts it
	 * after 3000 ms. An achievement-finished batch removes it, and the last achievement dialog
	 * re-posts it, so the level-up dialog comes after the achievement dialogs. The task sets this
	 * field to null when it runs, so it is never posted again after it has shown.
	 */
	public static Runnable m_showLevelUpRunnable;

	private ConnectionManager m_connectionManager;

	/**
	 * Set at the end of onGetUserInfoResponse and cleared by onStop. When it is set, onResume
	 * takes the wake lock and onStop tears down the session objects. While it is false,
	 * OnConnected treats a connect as a first start unless m_afterRestart is set.
	 */
	private boolean m_initFinished;
	private InitTask m_initTask;
	private PowerManager.WakeLock m_wakeLock;
	private ProgressBar m_progressBar;
	/**
	 * Screen size in pixels, read from the display metrics in onCreate. It is static, so other
	 * classes can read it without an activity reference.
	 */
	public static int m_width;
	public static int m_height;
	private FrameLayout m_mainLayout;
	/**
	 * True while the splash layout is the content view. While it is set, the connection progress
	 * dialog is placed at a fixed offset rather than the default gravity, so it sits over the
	 * splash artwork.
	 */
	private boolean m_splashScreenOn;

	/**
	 * When set, onPause keeps open dialogs and panels, and onStop only detaches the game listener
	 * and leaves the connection up. onStart clears the flag on return and either refetches user
	 * info or logs in again. onResume also clears it.
	 */
	public static boolean m_launchingMarketActivity = false;
	/**
	 * While true, OnLocationChanged sends no location updates. It is cleared by
	 * TELEPORT_TO_ARENA_RESPONSE and at the end of onGetUserInfoResponse.
	 */
	public static boolean m_sendingTeleportToArenaRequest = false;

	private Context m_context;
	private boolean m_gameLoopRunning;
	private boolean m_isFirstLocationChanged;
	/**
	 * Set by onActivityResult when the login or create-account screen returns OK. Because
	 * onActivityResult runs before onResume, the following onResume sees the flag, consumes it and
	 * continues the session.
	 */
	private boolean m_loginFinished;
	/**
	 * Set by InitTask.onPostExecute once the views are stacked. When it is set, onStart reattaches
	 * the listener instead of running InitTask again. onStop clears it when it cancels an
	 * unfinished InitTask, so the next onStart rebuilds.
	 */
	private boolean m_finishOnCreate;

	/**
	 * Set by the first onGetUserInfoResponse. Until then, a successful login swaps the splash for
	 * m_mainLayout, and the first user info centers the map. Afterwards onRestart marks restarts
	 * through m_afterRestart.
	 */
	private boolean m_addedMainLayout;
	/**
	 * Set by LogOut so that the next onStop recycles the player object exactly once, then clears
	 * it.
	 */
	private boolean m_logOutFlag;

	public static MapView m_mapView;
	static GeoPoint m_screenGeoPoint;
	static DelayedMapListener m_mapListener;
	private ResourceManager m_resourceManager;
	private GameFrameView m_gameFrameView;
	public static GameView m_gameView;
	private ButtonView m_centerButton;
	private MapController m_mapController;
	/**
	 * Time of the last periodic HP and EP request. onCreate starts it at the current time, so the
	 * first periodic request comes 10 minutes after creation.
	 */
	private long m_lastGetHpAndEpRequest;
	private Inventory m_inventory;
	/**
	 * Makes the next onGetUserInfoResponse recenter the map on the player instead of only
	 * re-registering the viewport. It is set after a relogin in onResume and after the tutorial
	 * ends, and cleared when consumed.
	 */
	private boolean m_afterRelogin;
	/**
	 * Set when an HP and EP request has been sent. Cleared by the response and by any reset of the
	 * session state.
	 */
	static boolean m_waitingforEP = false;
	/**
	 * Amount the HP and EP response adds to the server's EP before applying it. The response,
	 * LogOut, StartTutorial and OnConnected reset it to 0.
	 */
	static int m_epToSubstract = 0;
	private Chartboost m_cb;
	private MyLocationListener m_locationListener;
	private Player m_player;
	/**
	 * True while another screen of the game is open for a result. onPause and onStop then keep the
	 * music and the connection, and onStop clears the flag at its end.
	 */
	private boolean m_startingActivity;
	/**
	 * Set by onRestart once the main layout is showing. The next OnConnected then simply calls
	 * doLogin instead of taking the first-start path.
	 */
	private boolean m_afterRestart;
	private TQMapListener m_tqMapListener;
	private MyLocationListener.Listener m_gameLocationListener;
	private GameListener m_gameListener;
	private TQProgressDialog m_connectionProgressDialog;
	/**
	 * Set when the server reports a login from elsewhere. The connection is already dropped at
	 * that point, so onStop skips unregistering the viewport and then clears the flag.
	 */
	private boolean m_loggedInFromSomeWhereElse = false;
	private TQDialog m_gpsNetworkDialog;
	private TQDialog m_exitGameDialog;
	private TQDialog m_connectionDialog;
	/**
	 * Passed as afterLogin when a GET_USER_INFO_RESPONSE arrives. onGetUserInfoResponse clears it,
	 * so only the first user info after a login starts the register check and the version check.
	 */
	private boolean m_firstLogin = false;
	/**
	 * False on a first launch, meaning no stored "User" key, and true otherwise. Passed to the AdX
	 * connect call in onCreate.
	 */
	private boolean m_adXIsUpdate;
	/**
	 * Makes the new-version dialog appear at most once per activity instance, even across several
	 * logins.
	 */
	private boolean m_checkedVersion = false;
	/**
	 * Tracks whether the activity is between onResume and onPause. onGetUserInfoResponse takes the
	 * wake lock only while it is true, so a response that arrives in the background does not keep
	 * the screen on.
	 */
	private boolean m_isResumed = false;

	/**
	 * Builds everything that needs no network, in dependency order. Consts, Flurry and Fonts come
	 * first, then the database, the resource manager and the map. The frame view is built before
	 * the inventory, because the inventory takes it, and is initialized with that inventory
	 * afterwards. The game view needs both the map and the frame view. Five of the fourteen
	 * progress steps are used here; InitTask advances the rest.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setting height and width.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_height = dm.heightPixels;
		m_width = dm.widthPixels;

		// The splash layout must be set before findViewById below, because the progress bar is
		// looked up inside it.
		setContentView(R.layout.splashscreen);
		m_splashScreenOn = true;
		m_context = getApplicationContext();
		m_resources = m_context.getResources();
		m_loginFinished = false;
		m_finishOnCreate = false;
		m_addedMainLayout = false;
		m_logOutFlag = false;
		m_afterRelogin = false;

		// These static helpers are initialized before any view that draws text or reports errors
		// is created.
		Consts.Init(getResources());
		FlurryUtil.Init(getResources());
		Fonts.Init(getAssets());

		// The database is opened here, before isFirstLaunch reads the stored "User" key from it.
		m_databaseManager = DatabaseManager.GetInstance();
		m_databaseManager.Init(m_context);
		m_databaseManager.Open();
		
		// A missing stored user means a first launch. Only then is the AdX update flag false.
		if(isFirstLaunch())
		{
			m_adXIsUpdate = false;
		}
		else
		{
			m_adXIsUpdate = true;
		}
		
		// The AdX connect instance is set up first, and then the game-launch event is reported.
		if(ENABLE_ADX)
		{
			AdXUtil.getAdXConnectInstance(getApplicationContext(),m_adXIsUpdate,0);
			AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_EVENT_GAME_LAUNCH);
		}

		// Creating the Chartboost info.
		try
		{
			// The shared Chartboost instance is created and its session started. Any exception is
			// caught and sent to Flurry, and setup continues.
			if(ENABLE_CHARTBOOST)
			{
				m_cb = Chartboost.sharedChartboost();
				String appId = "YOUR_CHARTBOOST_APP_ID";
				String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
				m_cb.onCreate(this, appId, appSignature, null);
				m_cb.startSession();
			}
		}
		catch(Exception e)
		{
			FlurryUtil.OnError("Error.", "Charboost onCreate error. " + e.getStackTrace(), TAG);
		}

		// Only initialized here. Listening starts in onGetUserInfoResponse, once the player
		// exists.
		m_locationListener = MyLocationListener.GetInstance();
		m_locationListener.Init(m_context);

		m_startingActivity = false;
		// The root layout for the map and the overlays. It stays empty until InitTask fills it,
		// and it only becomes the content view after login replaces the splash.
		m_mainLayout = new FrameLayout(m_context);
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// A full wake lock keeps the screen and keyboard lit during play. onResume and
		// onGetUserInfoResponse acquire it, and onPause releases it.
		m_wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, LOCK_NAME_STATIC);

		m_progress = 0;
		m_progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// Fourteen steps: five in this method and nine in InitTask.doInBackground.
		m_progressBar.setMax(14);

		m_gameLoopRunning = false;
		m_initFinished = false;

		m_progressBar.setProgress(++m_progress);

		// Init the resource manager.
		m_resourceManager = ResourceManager.GetInstance();
		m_resourceManager.Init(m_context);

		m_progressBar.setProgress(++m_progress);

		// The second argument is the tile size in pixels given to the osmdroid MapView
		// constructor.
		m_mapView = new MapView(m_context, 256);
		m_mapView.setMultiTouchControls(true);

		// The frame view comes before the inventory because the Inventory constructor takes it.
		// Init(m_inventory) below then links the two in the other direction.
		m_gameFrameView = new GameFrameView(this);
		m_inventory = new Inventory(this, m_gameFrameView);

		m_progressBar.setProgress(++m_progress);

		m_gameFrameView.Init(m_inventory);
		m_centerButton = m_gameFrameView.GetCenterButton();
		// The same listener handles real taps and the performClick calls made after login, after a
		// move and after an out-of-range reply. During the tutorial, the centering only happens if
		// the tutorial accepts CLICK_ON_CENTER_MAP. A null player position, which occurs before
		// user info arrives, does nothing.
		m_centerButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();

				if(!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CENTER_MAP))
				{
					// centering the map on the player position.
					m_screenGeoPoint = m_player.GetGeoPoint();
					if(m_screenGeoPoint != null)
					{
						// The map listener is detached for the duration of the animation, and
						// Update re-attaches it once the scroller has finished.
						m_gameView.SetIsScrolling(true);
						m_centeringMap = true;
						m_mapView.setMapListener(null);
						m_mapController.animateTo(m_screenGeoPoint);

						// After centering, the center button is hidden if it is on screen or if
						// the frame view reports it as visible.
						if(v.isShown() || m_gameFrameView.CenterButtonIsVissible())
						{
							m_gameFrameView.ToggleCenterButton(false);
						}
					}
				}
			}
		});

		// The game view draws the game objects over the map and reports actions through the frame
		// view.
		m_gameView = new GameView(this, m_mapView, m_gameFrameView);
		m_gameFrameView.SetActionState(GameFrameView.State.CURSOR);

		m_progressBar.setProgress(++m_progress);

		// The raw TQMapListener is called directly by Update and by the game view. Only the
		// DelayedMapListener wrapper is attached to the map, so scroll events reach the raw
		// listener only after they settle.
		m_tqMapListener = new TQMapListener(m_gameView, m_mapView);
		m_mapListener = new DelayedMapListener(m_tqMapListener);

		m_gameView.SetTQMapListener(m_tqMapListener);

		m_progressBar.setProgress(++m_progress);

		// The 10-minute HP and EP timer starts from creation time, not from zero.
		m_lastGetHpAndEpRequest = System.currentTimeMillis();

		m_connectionManager = ConnectionManager.GetInstance();
		m_connectionManager.SetContext(m_context);

		TQToast.Init(m_context);

		m_afterRestart = false;

		// Enables the BillingReceiver component for the lifetime of this activity. onDestroy
		// disables it again.
		setBillingBroadcastReciever(true);
	}

	/**
	 * Dismisses any toast first. The key is then offered to each child of the main layout in the
	 * order InitTask added them (map, game view, frame view), and the first child that consumes it
	 * ends the handling. Back without auto-repeat goes to the tutorial if one is running, and
	 * otherwise opens the exit dialog. It is always consumed, so the activity is never closed
	 * directly by back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		TQToast.cancel();

		if(m_mainLayout != null)
		{
			int childCount = m_mainLayout.getChildCount();
			// Before InitTask has run, the layout has no children and this loop does nothing.
			for(int c = 0; c < childCount; c++)
			{
				View view = m_mainLayout.getChildAt(c);

				if(view != null)
				{
					if(view.onKeyDown(keyCode, event))
					{
						return true;
					}
				}
			}
		}

		// The repeat count of 0 means a held back key opens the exit dialog only once.
		if(KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0)
		{
			TutorialManager tutorialManager = TutorialManager.GetInstance();

			if(tutorialManager.IsRunning())
			{
				tutorialManager.OnKeyBack();
			}
			else
			{
				ShowDialog(DialogId.EXIT_GAME_DIALOG);
			}

			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Handles results from the game's other screens. Create-account (121, also used by the
	 * new-game screen) and login (212) share one branch. OK marks the login as finished so
	 * onResume can continue the session, and any other result quits. Any unrecognised request code
	 * also mutes the system stream and finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(CREATE_ACCOUNT_REQUEST == requestCode || LOGIN_REQUEST == requestCode)
		{
			m_startingActivity = false;
			// The session continues in onResume, which runs after this method and consumes
			// m_loginFinished.
			if(Activity.RESULT_OK == resultCode)
			{
				m_loginFinished = true;

				// Only before the first user info has the splash still been showing. It is swapped
				// out here, and its background bitmap is recycled only after it has left the view
				// tree.
				if(!m_addedMainLayout)
				{
					final View view = findViewById(R.id.splashScreenLayout);
					setContentView(m_mainLayout);
					m_splashScreenOn = false;

					Recycler.RecycleViewBackground(view);
				}
			}
			else
			{
				// A cancelled login or account creation leaves the game. The connection is closed
				// before finishing, so no listener receives messages for a closing activity.
				AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				if(m_connectionManager != null)
				{
					m_connectionManager.Disconnect();
				}
				finish();
			}
		}
		// Facebook activity result.
		else if(64206 == requestCode)
		{
			FBConnect.ActivityCallback(this, requestCode, resultCode, data);
		}

		else
		{
			// No other request code is expected to return here, so the activity is closed.
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			finish();
		}
	}

	/**
	 * Any touch-down dismisses an open toast before normal dispatch. The event itself is never
	 * consumed here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			TQToast.cancel();
		}

		return super.dispatchTouchEvent(ev);
	} // dispatchTouchEvent

	/**
	 * Orientation is forced back to portrait on every configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Clears per-session state so a different account can log in: EP bookkeeping, combat music,
	 * the viewport bounding box, achievements, the cached store list, chat and the attacker and
	 * kill lists, enemies, and the resurrection panel. The connection is left as it is. With
	 * disableAutoLogin, "auto_login" is stored as "false", so the next OnConnected sends the user
	 * to the new-game screen instead of logging in silently.
	 */
	public void LogOut(boolean startLoginActivity, boolean disableAutoLogin)
	{
		m_waitingforEP = false;
		m_epToSubstract = 0;
		MediaManager.GetInstance().StopCombatMusic();
		ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
		m_logOutFlag = true;
		m_tqMapListener.ResetBoundingBox();

		// Sets the flag read by the next onStop, which recycles the player object once.
		if(disableAutoLogin)
		{
			DatabaseManager.GetInstance().Replace("auto_login", "false");
		}

		// The achievement views are rebuilt immediately, so they show the now empty list.
		AchievementsManager.GetInstance().RemoveAllAchivements();
		m_gameFrameView.InitAchievementsViews();

		m_gameFrameView.ResetLastStoreItemsResponse();

		m_gameFrameView.StopChatButtonAnimation();

		LastAttackers.GetInstance().Clear();
		LastKills.GetInstance().Clear();

		m_gameView.SetDeadDialogIsShown(false);
		m_gameView.SetCheckIfPlayerIsDead(false);

		m_gameView.RemoveAllEnemiesObjects();
		m_gameFrameView.CloseResurrectionPanel();
		ChatMessagesData.GetInstance().ClearAllMessages();

		// Opens the new-game screen, whose result comes back under request code 121.
		if(startLoginActivity)
		{
			startNewGameActivity();
		}
	}

	/**
	 * The extras tell the account screen whether to remove the login option and whether to come
	 * back to the game afterwards. The result arrives under CREATE_ACCOUNT_REQUEST.
	 */
	public void StartCreateAccountActivity(boolean removeLogin, boolean returnToGame)
	{
		Intent intent = new Intent(m_context, CreateAccountActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("removeLogin", removeLogin);
		intent.putExtra("returnToGame", returnToGame);
		// Set before the listener is detached, so the following onPause and onStop keep the music
		// and the connection instead of logging out.
		m_startingActivity = true;
		m_connectionManager.RemoveListener(m_gameListener);
		startActivityForResult(intent, CREATE_ACCOUNT_REQUEST);
	}

	/**
	 * A restart counts only once the main layout is showing. The flag then makes OnConnected
	 * simply log in again.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(m_addedMainLayout)
		{
			m_afterRestart = true;
		}
	}

	/**
	 * Starts the Flurry and Chartboost sessions, then checks location providers. With neither GPS
	 * nor network enabled, only the settings dialog is shown and initialization waits for a later
	 * start. On the first start, InitTask builds everything. On later starts, the listener is
	 * reattached. The tutorial then just restarts the loop. A dropped connection is rebuilt with
	 * the progress dialog showing, and OnConnected continues from there. A return from the store
	 * refetches user info or logs in again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		FlurryUtil.OnStartSession(this);
		try
		{
			if(ENABLE_CHARTBOOST)
			{
				m_cb.onStart(this);
			}
		}
		catch(Exception e)
		{
			FlurryUtil.OnError("Error.", "Charboost onStart error. " + e.getStackTrace(), TAG);
		}

		// The first location fix after a start is not counted as a walk by OnLocationChanged.
		m_isFirstLocationChanged = true;

		if(!m_locationListener.IsGpsOrNetworkEnabled())
		{
			ShowDialog(DialogId.GPS_NETWORK_NOT_ACTIVATED_DIALOG);
		}
		else
		{
			// m_finishOnCreate is false until InitTask completes once, or again after onStop
			// cancelled an unfinished task.
			if(!m_finishOnCreate)
			{
				m_initTask = new InitTask();
				m_initTask.execute();
			}
			else
			{
				// onStop detached the listener, so it is added back before anything can arrive.
				m_connectionManager.AddListener(m_gameListener);

				TutorialManager tutorialManager = TutorialManager.GetInstance();

				// During the tutorial no server session is needed, so only the loop is restarted.
				// The m_gameLoopRunning check keeps a second copy of m_timerTask from being
				// posted.
				if(tutorialManager.IsRunning())
				{
					if(!m_gameLoopRunning)
					{
						m_handler.postDelayed(m_timerTask, MAIN_TIMER_INTERVAL);
						m_gameLoopRunning = true;
					}
				}
				else
				{
					// The dead-check and location updates depend on user info, so it is marked
					// stale until the new session delivers it.
					if(!m_connectionManager.IsConnected())
					{
						m_gameFrameView.SetGotUserInfo(false);
						ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
						m_connectionManager.Connect();
						m_launchingMarketActivity = false;
					}
					else if(m_launchingMarketActivity)
					{
						// Returning from the store leaves the connection up. Only the session
						// state is refreshed, with a login if the server no longer considers the
						// user logged in.
						m_launchingMarketActivity = false;
						
						if(m_connectionManager.IsLoggedIn())
						{
							getUserInfo();
						}
						else
						{
							doLogin();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts or resumes music on every resume. After init it only retakes the wake lock. After a
	 * login screen returned OK, it continues the session: it reattaches the listener, moves an
	 * existing player to the new user id, and marks the inventory for rebuilding. It then restarts
	 * the tutorial or requests user info. m_firstLogin is set in both branches, so the next user
	 * info counts as after login.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		m_isResumed = true;

		m_launchingMarketActivity = false;

		// Called on every resume; FBConnect decides what to report.
		FBConnect.PublishInstall(getApplicationContext());

		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The system sound stream is muted on every resume, on login failure and on pause.
		mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);

		final MediaManager mediaManager = MediaManager.GetInstance();

		if(!mediaManager.IsMusicStarted())
		{
			mediaManager.PlayMusic();
		}
		else if(!mediaManager.IsMusicPlaying())
		{
			mediaManager.ResumeMusic();
		}

		// Before init finishes, the wake lock is left to onGetUserInfoResponse.
		if(m_initFinished)
		{
			if(m_wakeLock != null && !m_wakeLock.isHeld())
			{
				m_wakeLock.acquire();
			}
		}
		else if(m_loginFinished)
		{
			// The flag is consumed so a later resume without a new login does not repeat this
			// path.
			m_loginFinished = false;
			m_connectionManager.AddListener(m_gameListener);
			// A relogin may use a different account. The existing player takes the new id, and
			// m_afterRelogin makes the next user info recenter the map.
			final int newId = m_connectionManager.GetUserId();
			if(m_player != null)
			{
				m_afterRelogin = true;
				m_player.SetId(newId);
			}

			if(m_inventory != null)
			{
				m_inventory.SetInitRequired();
			}

			// With the tutorial running, the tutorial is restarted with this activity's frame view
			// and listener instead of loading server user info.
			TutorialManager tutorialManager = TutorialManager.GetInstance();
			if(tutorialManager.IsRunning())
			{
				tutorialManager.Init(this, m_gameFrameView, m_gameListener);
				tutorialManager.Start(true);
				m_firstLogin = true;
			}
			else
			{
				m_firstLogin = true;
				getUserInfo();
			}
		}
	}

	/**
	 * Music is paused and the system stream muted only when the game itself is being left, not
	 * when another game screen is opening. The wake lock is always released. Outside the tutorial,
	 * open dialogs and panels are closed, unless the store is being opened and the game expects to
	 * return to the same state.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		m_isResumed = false;

		MediaManager mediaManager = MediaManager.GetInstance();

		// Another game screen is opening, so the music and the sound state are kept.
		if(!m_startingActivity)
		{
			if(mediaManager.IsMusicPlaying())
			{
				mediaManager.PauseMusic();
			}

			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		}

		// The matching acquire happens in onResume or onGetUserInfoResponse, and isHeld guards
		// against releasing a lock that is not held.
		if(m_wakeLock != null && m_wakeLock.isHeld())
		{
			m_wakeLock.release();
		}

		if(m_gameFrameView != null && !TutorialManager.GetInstance().IsRunning())
		{

			if(!m_launchingMarketActivity)
			{
				m_gameFrameView.CloseAllDialogsAboveInventory();
				m_gameFrameView.CloseAllPanels();
			}
		}
	}

	/**
	 * Ends the analytics and ad sessions. Unless another game screen is opening, it stops and
	 * releases all media players. An unfinished InitTask is cancelled, and its onCancelled then
	 * finishes the activity. After init, and outside the tutorial, it removes the player, home
	 * icon and all map objects, unregisters the viewport and stops location updates. The loop is
	 * stopped either way. The connection is logged out and closed only when the game is really
	 * being left. Cached dialogs are dropped at the end so they are rebuilt fresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		FlurryUtil.OnEndSession(this);

		try
		{
			if(ENABLE_CHARTBOOST)
			{
				m_cb.onStop(this);
			}
		}
		catch(Exception e)
		{
			FlurryUtil.OnError("Error.", "Charboost onStop error. " + e.getStackTrace(), TAG);
		}

		// While another game screen is opening, the music keeps playing across it.
		if(!m_startingActivity)
		{
			MediaManager.GetInstance().StopMusic();
			MediaManager.GetInstance().RealeseAllMediaPlayers();
		}

		// Clearing m_finishOnCreate makes the next onStart run a new InitTask instead of assuming
		// the views are built.
		if(m_initTask != null && m_initTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			m_finishOnCreate = false;
			m_initTask.cancel(true);
			m_initTask = null;
		}

		if(m_initFinished)
		{
			// During the tutorial, the objects and the player are kept so the tutorial can resume
			// where it was.
			if(!TutorialManager.GetInstance().IsRunning())
			{
				m_gameView.RemovePlayerObject();
				m_gameView.RemoveHomeIconObject();

				m_gameView.SetCheckIfPlayerIsDead(false);

				if(m_logOutFlag)
				{
					m_logOutFlag = false;
					m_player.Recycle();
				}

				m_gameView.RemoveAllGameObjects(true, true);
				m_initFinished = false;
				// Cleared so the next onResume does not take the wake lock, and so the next
				// OnConnected takes the first-start path unless m_afterRestart was set.
				if(!m_loggedInFromSomeWhereElse)
				{
					m_tqMapListener.UnregisterViewPort();
				}

				m_gameFrameView.OnStop();
				m_player.OnStop();

				if(m_locationListener != null)
				{
					m_locationListener.StopListening();
				}
			}

			// Stops the loop in every case after init, including the tutorial; onStart or
			// onGetUserInfoResponse post it again.
			m_handler.removeCallbacks(m_timerTask);
			m_gameLoopRunning = false;
			m_loggedInFromSomeWhereElse = false;
		}

		if(m_connectionManager != null)
		{
			// If activity has been stopped and not because we left for another
			// game activity.
			if(!m_startingActivity && !m_launchingMarketActivity)
			{
				// Leaving the game ends the server session. Logout is sent only while still logged
				// in, and then the socket is closed.
				m_connectionManager.RemoveListener(m_gameListener);

				if(m_connectionManager.IsLoggedIn())
				{
					m_connectionManager.LogOut();
				}

				m_connectionManager.Disconnect();
			}
			else if(m_launchingMarketActivity)
			{
				// For the store, only the listener is removed, and onStart adds it back and
				// refreshes on return.
				m_connectionManager.RemoveListener(m_gameListener);
			}
		}
		// Cleared for the next cycle. dismissDialogs then drops every cached dialog, and
		// ShowDialog rebuilds each one on demand.
		m_startingActivity = false;
		dismissDialogs();
	}

	/**
	 * The game loop, run on m_handler. Outside the tutorial, once 10 minutes have passed since the
	 * last request, it asks the server for HP and EP and prunes old enemies. Each tick calls
	 * Update, then re-posts itself with the remaining part of the 100 ms period. Every place that
	 * posts it first checks m_gameLoopRunning, so only one copy runs.
	 */
	private final Runnable m_timerTask = new Runnable()
	{
		public void run()
		{
			final long ticks = System.nanoTime();
			final long currentTime = System.currentTimeMillis();

			// get player's HP & EP from server.
			if(!TutorialManager.GetInstance().IsRunning() && currentTime - m_lastGetHpAndEpRequest >= GET_HP_EP_INTERVAL)
			{
				// The player and game view each drop enemy entries judged old, in step with the HP
				// and EP refresh.
				getUserHpAndEp();
				Player.GetInstance().RemoveOldEnemies();
				m_gameView.RemoveOldEnemiesFromUsers();
				m_lastGetHpAndEpRequest = currentTime;
			}

			// Update always advances the game by a fixed 100 ms, whatever the real elapsed time.
			Update();
			// Elapsed time is nanoseconds divided by 1000000, giving milliseconds. The next delay
			// is max(100 - elapsed, 10). A 35 ms tick waits 65 ms. A 120 ms tick waits only the 10
			// ms floor, so the loop never re-posts with zero delay.
			final long elapsedTicks = (System.nanoTime() - ticks) / 1000000L;
			// Loop every 100 ms. (Update).
			m_handler.postDelayed(this, Math.max((MAIN_TIMER_INTERVAL - elapsedTicks), 10L));
		}
	};

    /**
     * Final teardown. The billing receiver is disabled, and the frame view, player, game view,
     * resource manager, string table, fonts and achievements are freed. The references are dropped
     * and the database closed. The player and resource manager singletons are freed only if this
     * instance obtained them. System.exit(0) at the end terminates the process, so static fields
     * and handler callbacks do not carry over into a later launch.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	try
    	{
    		m_cb.onDestroy(this);
    	}
    	catch(Exception e)
    	{
    		FlurryUtil.OnError("Error.", "Charboost onDestroy error. " + e.getStackTrace(), "GameActivity");
    	}
    	
    	setBillingBroadcastReciever(false);

    	if(m_gameFrameView != null)
    	{
    		m_gameFrameView.OnDestroy();
    		m_gameFrameView = null;
    	}
    	
    	if(m_player != null)
    	{
    		Player.FreeInstance();
    		m_player = null;
    	}
    	if(m_gameView != null)
    	{
    		m_gameView.Recycle();
    		m_gameView = null;
    	}
    	
    	if(m_resourceManager != null)
    	{
    		ResourceManager.FreeInstance();
    		m_resourceManager = null;
    	}

    	StringTable.FreeInstance();
    	
    	Fonts.Free();
    	
    	AchievementsManager.FreeInstance();
    	
    	m_mainLayout = null;
    	
    	m_mapView= null;

    	m_inventory = null;
    	
    	m_databaseManager.Close();
    	
    	HelpDialog.OnDestroy();
    	System.gc();
    	System.exit(0);
    }
    
    /**
     * Switches the BillingReceiver manifest component on or off through PackageManager.
     * DONT_KILL_APP asks the system not to kill the running app when the component state changes.
     */
    private void setBillingBroadcastReciever(boolean enabled)
    {
    	PackageManager pm  = getPackageManager();
        ComponentName cn = new ComponentName(this.getApplicationContext(), BillingReceiver.class);
        pm.setComponentEnabledSetting(cn,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
    
	/**
	 * Starts the tutorial from scratch, with false where onResume passes true on a relogin. The EP
	 * bookkeeping is reset so an earlier pending HP and EP reply cannot add to the tutorial's
	 * values.
	 */
	public void StartTutorial()
	{
    	TutorialManager tutorialManager = TutorialManager.GetInstance();
    	
    	tutorialManager.Init(this, m_gameFrameView, m_gameListener);
    	tutorialManager.Start(false);
    	
    	m_waitingforEP = false;
    	m_epToSubstract = 0;
	}
	
	/**
	 * Stops the tutorial's loop and unregisters its viewport. m_afterRelogin makes the next user
	 * info recenter the map on the real player, and onGetUserInfoResponse restarts the loop.
	 */
	public void OnTutorialFinished()
	{
		if(m_gameLoopRunning)
		{
			m_handler.removeCallbacks(m_timerTask);
			m_gameLoopRunning = false;
		}
		// Makes the following onGetUserInfoResponse take its recenter branch instead of only
		// registering the viewport.
		m_afterRelogin = true;
		
    	m_tqMapListener.UnregisterViewPort();
	}
	
	/**
	 * Builds or re-shows one of the activity's dialogs. The four cached dialogs are built once and
	 * re-shown from their fields until dismissDialogs drops them in onStop. Canceling the
	 * connection, connection-lost or GPS dialog finishes the activity. The logged-in-elsewhere
	 * dialog is never cached.
	 */
	public void ShowDialog(DialogId id)
	{
		Resources resources = (GameActivity.this).getResources();
		
		if(id == DialogId.CONNECTION_PROGRESS_DIALOG)
		{
			if(m_connectionProgressDialog == null)
			{
				m_connectionProgressDialog = new TQProgressDialog(GameActivity.this);
				
				// While the splash is showing, the dialog is moved from its gravity to a fixed
				// vertical offset taken from resources.
				if(m_splashScreenOn)
				{
					Window window = m_connectionProgressDialog.getWindow();
					WindowManager.LayoutParams wlp = window.getAttributes();

					window.setGravity(Gravity.NO_GRAVITY);
					
					wlp.y = (int)m_resources.getDimension(R.dimen.alert_dialog_y_postion);
					
					window.setAttributes(wlp);
				}
				
				m_connectionProgressDialog.setTitle(resources.getString(R.string.connecting_to_server));
				// Cancelling the connecting dialog, for example with back, closes the connection
				// and leaves the game, because nothing can run without a server session.
				m_connectionProgressDialog.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								if(m_connectionManager != null)
						    	{
									m_connectionManager.RemoveListener(m_gameListener);
									m_connectionManager.Disconnect();
						    	}
								
								dialog.dismiss();
						    	
								GameActivity.this.finish();
							}
						}
					);
			}
			
        	m_connectionProgressDialog.show();
		}
		else if(id == DialogId.CONNECTION_LOST_DIALOG)
		{
			if(m_connectionDialog == null)
			{
				TQDialog.Builder builder = new TQDialog.Builder(GameActivity.this);
					
				// Retry reconnects and shows the progress dialog again. OnConnected or
				// OnConnectFailed then decides what follows. The negative button cancels, which
				// runs the cancel listener and leaves the game.
				builder.SetTitle(resources.getString(R.string.connection_to_server_failed_title))
		            .SetMessage(resources.getString(R.string.connection_to_server_failed_message))
				  	.SetOnCancelListener
					 (
						 new DialogInterface.OnCancelListener()
						 {
							 @Override
							 public void onCancel(DialogInterface dialog) 
							 {
								 if(m_connectionManager != null)
								 {
									 m_connectionManager.RemoveListener(m_gameListener);
									 m_connectionManager.Disconnect();
								 }
								
								 dialog.dismiss();
								 
								 GameActivity.this.finish();
							}
						}
					)
		           	.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() 
		           					{
		           						// The dialog instance stays cached in m_connectionDialog,
		           						// so a later failure shows the same dialog again.
		           						public void onClick(DialogInterface dialog, int which) 
										{
		           							dialog.dismiss();
		           							
		           							m_connectionManager.Connect();
		           							
		           							GameActivity.this.ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
		           						}
		           					}
		           	)
		           	.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {
           					// cancel rather than dismiss, so the cancel listener runs and the game
           					// exits.
           					public void onClick(DialogInterface dialog, int id) {
           						dialog.cancel();
           					}
		           	});
				
				m_connectionDialog = builder.Show();
			}
			else
			{
				m_connectionDialog.show();
			}
		}
		
		else if(id == DialogId.GPS_NETWORK_NOT_ACTIVATED_DIALOG)
		{
			if(m_gpsNetworkDialog == null)
			{
				TQDialog.Builder builder = new TQDialog.Builder(GameActivity.this);
				
				builder.SetTitle(resources.getString(R.string.gps_network_disabled_title))
	            .SetMessage(resources.getString(R.string.gps_network_disabled_message))
	            .SetOnCancelListener
				 (
					 new DialogInterface.OnCancelListener()
					 {
						 @Override
						 public void onCancel(DialogInterface dialog) 
						 {
							dialog.dismiss();
							
							GameActivity.this.finish();
						 }
					 }
				 )
	           	.SetPositiveButton(R.drawable.settings_btn, 
	           			new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int which) 
	            			{
	            				dialog.dismiss();
	            				
    							// Opens the location settings screen when some activity resolves
    							// that action. If none resolves, or starting it fails, the general
    							// settings screen is tried. A failure of that is swallowed, and
    							// the dialog stays closed.
    							Intent locationOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    							locationOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							
    							PackageManager packageManager = GameActivity.this.getPackageManager();
    						
    							// MATCH_DEFAULT_ONLY limits the check to activities that accept
    							// the implicit intent with the default category.
    							List<ResolveInfo> listOfActivities = packageManager.queryIntentActivities(locationOptionsIntent, PackageManager.MATCH_DEFAULT_ONLY );
    	    				    boolean isIntentSafe = (listOfActivities != null && !listOfActivities.isEmpty());
    	    				
    	    				    if(isIntentSafe)
    	    				    {
    	    				    	try
    	    				    	{
    	    				    		GameActivity.this.startActivity(locationOptionsIntent);
    	    				    	}
    	    				    	catch(android.content.ActivityNotFoundException e)
    	    				    	{
    	    				    		Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
	    									
    	    				    		locationOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    									
    	    				    		try
    	    				    		{
    	    				    			GameActivity.this.startActivity(settingsIntent);
    	    				    		}
    	    				    		catch(android.content.ActivityNotFoundException ex)
    	    				    		{
    	    				    		}
    	    				    	}
    							}
    							else
    							{
    								Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
									
    								locationOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
    								try
    								{
    									GameActivity.this.startActivity(settingsIntent);
    								}
    								catch(android.content.ActivityNotFoundException e)
    								{
    								}
    							}
            				}
            			}
           		)
           		.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
    					// cancel runs the cancel listener, which finishes the activity: without a
    					// location source the game is not started.
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
           		});
				
				m_gpsNetworkDialog = builder.Show();
			}
			else
			{
				m_gpsNetworkDialog.show();
			}
		}

		else if(id == DialogId.EXIT_GAME_DIALOG)
		{			
			TutorialManager tutorialManager = TutorialManager.GetInstance();
	    	
			// Computed on every call so the cached dialog's title and message match the current
			// combat state. Outside the tutorial, a player in combat gets the attention title and
			// the in-combat message.
			boolean inCombat = m_player != null && 
								!tutorialManager.IsRunning() && 
								 m_player.IsInCombat();
			
			// The first build picks the text from inCombat. Later calls go to the else branch,
			// which rewrites the text on the existing dialog.
			if(m_exitGameDialog == null)
			{
				TQDialog.Builder builder = new TQDialog.Builder(GameActivity.this);

				if(inCombat)
				{
					builder.SetTitle(resources.getString(R.string.attention));
					builder.SetMessage(resources.getString(R.string.exit_game_in_combat_message));
				}
				else
				{
					builder.SetMessage(resources.getString(R.string.exit_game_message));
				}
				
				builder.SetOnCancelListener
				 (
				 	new DialogInterface.OnCancelListener()
			            {
				 			@Override
				 			public void onCancel(DialogInterface dialog) 
				 			{
				 				dialog.dismiss();
				 			}
			            }
				)
				.SetPositiveButton(R.drawable.yes_btn,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Yes closes the game. Outside the tutorial, an exit event is logged
							// with whether the player was in combat.
							dialog.dismiss();

							GameActivity.this.finish();
							
							TutorialManager tutorialManager = TutorialManager.GetInstance();
					    	
							if(!tutorialManager.IsRunning())
							{
								Map<String, String> map = FlurryUtil.GetClearedMap();
					        	map.put("During combat?", String.valueOf(Player.GetInstance().IsInCombat()));          	
					        	FlurryUtil.LogEvent("Exit game", map);
							}
						}
					 }
				)
				.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				});
				 
				m_exitGameDialog = builder.Show();
			}
			else
			{
				if(inCombat)
				{
					m_exitGameDialog.setTitle(resources.getString(R.string.attention));
					m_exitGameDialog.SetMessage(resources.getString(R.string.exit_game_in_combat_message));
				}
				else
				{
					// A null title removes the attention title left from an earlier in-combat
					// showing.
					m_exitGameDialog.setTitle(null);
					m_exitGameDialog.SetMessage(resources.getString(R.string.exit_game_message));
				}
				
				m_exitGameDialog.show();
			}
		}
		
		else if(id == DialogId.LOGGED_IN_FROM_SOMEWHERE_ELSE)
		{
			// Built on every call. The server has already been disconnected by the message
			// handler. Yes logs out with auto-login disabled and opens the new-game screen. Cancel
			// and no both log out without it and finish the activity.
			TQDialog.Builder builder = new TQDialog.Builder(GameActivity.this);
				
			builder.SetTitle(resources.getString(R.string.logged_in_from_somewhere_else_title));
			builder.SetMessage(resources.getString(R.string.logged_in_from_somewhere_else_message));
	           
			builder.SetOnCancelListener
				(
					new DialogInterface.OnCancelListener() 
					{
						@Override
				 		public void onCancel(DialogInterface dialog) 
				 		{
							dialog.dismiss();
								
							// false for startLoginActivity: the activity finishes right after, so
							// no new-game screen is opened.
							LogOut(false, true);
							
							GameActivity.this.finish();
						}
					}
			    )
			    .SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() 
						{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
							
							// Auto-login is disabled so the next launch does not take the session
							// back from the other device.
							LogOut(true, true); 
						}
				})
				.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() 
						 	{
						 		public void onClick(DialogInterface dialog, int id) 
						 		{
						 			// cancel rather than dismiss, so the cancel listener runs: log
						 			// out and finish.
						 			dialog.cancel();
						 		}
						 	});

				builder.Show();
		}
	}
	
	/**
	 * Public hook to close the exit dialog if it is showing. The instance stays cached for the
	 * next ShowDialog.
	 */
	public void DissmissExitDialog()
	{
		if(m_exitGameDialog != null)
		{
			if(m_exitGameDialog.isShowing())
				m_exitGameDialog.dismiss();
		}
	}
	
	/**
	 * Dismisses every cached dialog that is showing, and sets all four fields to null so the next
	 * ShowDialog builds them new.
	 */
	private void dismissDialogs()
	{
		if(m_connectionDialog != null)
		{
			if(m_connectionDialog.isShowing())
				m_connectionDialog.dismiss();
			m_connectionDialog = null;
		}
		
		if(m_connectionProgressDialog != null)
		{
			if(m_connectionProgressDialog.isShowing())
				m_connectionProgressDialog.dismiss();
			m_connectionProgressDialog = null;
		}

		if(m_gpsNetworkDialog != null)
		{
			if(m_gpsNetworkDialog.isShowing())
				m_gpsNetworkDialog.dismiss();
			m_gpsNetworkDialog = null;
		}
		
		if(m_exitGameDialog != null)
		{
			if(m_exitGameDialog.isShowing())
				m_exitGameDialog.dismiss();
			m_exitGameDialog = null;
		}
	}
    
    /**
     * The stored "User" key is written when an account is registered, so its absence marks a
     * device that never had an account. It decides the AdX update flag and whether OnConnected
     * sends the user to the new-game screen.
     */
    private boolean isFirstLaunch()
    {
    	String user = DatabaseManager.GetInstance().Select("User");
    	return (user == null)  ? true : false; 
    }
    
	/**
	 * One game tick. It redraws the layout, advances the game view, inventory, frame view, media
	 * and tutorial by a fixed 100 ms, and finishes a center-map animation once the scroller is
	 * done.
	 */
	private void Update()
    {
    	// Invalidating the root each tick makes its children redraw about ten times a second.
    	m_mainLayout.invalidate();

    	// Order matters: the game view advances before the inventory and frame view, so the
    	// overlays show this tick's state of the game objects.
    	m_gameView.Update(100L);
    	
    	m_inventory.Update(100L);
    	m_gameFrameView.Update(100L);

    	MediaManager.GetInstance().Update(100L);
    	
    	TutorialManager tutorialManager = TutorialManager.GetInstance();
    	
    	if(tutorialManager.IsRunning())
    	{
    		tutorialManager.Update(100L);
    	}
    	
    	// Only after the animation has fully stopped is the map snapped to the exact target. The
    	// delayed listener is reattached, and one synthetic zero-distance scroll lets the viewport
    	// logic see the new position once. The tutorial is then told the map is centered.
    	if(m_centeringMap && m_mapView.getScroller().isFinished())
    	{
	    	if(m_mapView.getZoomLevel() > 13)
	    		m_gameView.SetIsScrolling(true);
	    	
    		// setCenter after animateTo pins the final position exactly to the stored point.
    		m_mapController.setCenter(m_screenGeoPoint);
    		m_centeringMap = false;
    		
    		// Reattached only now, so the scroll events of the animation itself never reached the
    		// listener.
    		m_mapView.setMapListener(m_mapListener);
    		// A zero offset, so the listener computes the viewport from the new center without any
    		// extra movement.
    		m_tqMapListener.onScroll(new ScrollEvent(m_mapView, 0, 0));
    		m_tqMapListener.Reset();
    	
    		if(tutorialManager.IsRunning())
    			tutorialManager.OnEvent(com.evdarix.tq.tutorial.TutorialManager.Event.MAP_CENTERED);
    	}
    }
	
	/**
	 * Requests the player's HP and EP. m_waitingforEP is set only when Send reports success, so a
	 * failed send leaves no pending state. The reply is handled under GET_USER_HP_AND_EP_RESPONSE.
	 */
	private void getUserHpAndEp()
    {
    	GetUserHpAndEpRequest request = GetUserHpAndEpRequest.newBuilder()
    			.setSessionId(m_connectionManager.GetSessionId())
		.build();
    	
    	if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_HP_AND_EP_REQUEST, request))
    	{
    		m_waitingforEP = true;
    	}
    }
    
    /**
     * Uses the user info the login screen left in LoginActivity.m_userInfo when there is one. It
     * is applied at once as after-login and cleared so it is used only once. Otherwise the frame
     * view asks the server, and the reply comes back as GET_USER_INFO_RESPONSE.
     */
    private void getUserInfo()
    {
    	if(LoginActivity.m_userInfo != null)
    	{
    		onGetUserInfoResponse(LoginActivity.m_userInfo, true);
    		LoginActivity.m_userInfo = null;
    	}
    	else
    	{
    		m_gameFrameView.SendGetUserInfo();
    	}
    }
	
    /**
     * Called by InitTask before the map joins the layout. It selects the tile source, hides the
     * built-in zoom buttons, sets the minimum zoom to 3, starts at the highest zoom the map allows
     * and tells the map listener the starting zoom.
     */
    private void initMapView()
    {
    	m_mapView.setTileSource(TileSourceFactory.MAPQUESTOSM);	
    	m_mapView.setBuiltInZoomControls(false);
    	
    	// Keeps the user from zooming out below level 3.
    	m_mapView.SetMinZoomLevel(3);
    	
    	m_mapController = m_mapView.getController();
    	// The map controller's zoom and the listener's stored zoom are set to the same value, so
    	// the first viewport matches what is shown.
    	int zoomLevel = m_mapView.getMaxZoomLevel();
    	m_mapController.setZoom(zoomLevel);
    	m_tqMapListener.SetCurrentZoomLevel(zoomLevel);
    }
    
    /**
     * Adds plain "+" and "-" buttons to the main layout that call zoomIn and zoomOut on the map
     * controller.
     */
    private void setMoveAndZoomButtons()
    {
		 Button button = new Button(m_context);
		 button.setText("+");
		 button.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 m_mapController.zoomIn();
			 }
		 });
		 
		 // The "+" button sits at the right edge and "-" at the left, both centered vertically and
		 // pushed down by a 150 px top margin.
		 FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		 params.topMargin = 150;
		 m_mainLayout.addView(button, params);
		 
		 button = new Button(m_context);
		 button.setText("-");
		 button.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 m_mapController.zoomOut();
			 }
		 });
		
		 params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		 params.topMargin = 150;
		 m_mainLayout.addView(button, params);
    }
    
	/**
	 * Tries a login with the pending_SNType, pending_user and pending_pass keys. A missing or
	 * empty pending SNType skips it and returns false. Otherwise it returns what doLogin returns
	 * for those values. REGISTER_ACCOUNT_RESPONSE clears these keys.
	 */
	private boolean doLoginWithPendingUser()
    {
    	boolean ret = false;
    	
    	// An empty string counts the same as a missing key, because the register handler clears
    	// pending values by writing "".
    	String snTypeStr = m_databaseManager.Select("pending_SNType");
    	if(snTypeStr != null && !"".equals(snTypeStr))
    	{
    		String user = m_databaseManager.Select("pending_user");
    		String pass = m_databaseManager.Select("pending_pass");
    		ret = doLogin(snTypeStr, user, pass);
    	}
    	
    	return ret;
    }
    
    /**
     * Validates stored credentials and starts a login. SNType must parse as a non-zero integer;
     * non-numeric text makes Integer.valueOf throw NumberFormatException. TQ and MOBILE accounts
     * need a non-empty user and password. Other types need a non-empty user, and the password only
     * has to be non-null. It returns true only when ConnectionManager.Login accepts the request,
     * and the outcome arrives later in OnLoginResponse.
     */
    private boolean doLogin(String snTypeStr, String user, String pass)
    {
		if(snTypeStr != null && snTypeStr.length() > 0)
		{
			// For example "3" becomes 3, and an empty string never gets here because of the length
			// check.
			int snType = Integer.valueOf(snTypeStr);
	    	
	    	boolean loginFromSavedValues = false;
	    	
	    	// Don't login automatically if certain conditions are not met
	    	if(snType != SNType.SNTypeEnum.TQ && snType != SNType.SNTypeEnum.MOBILE)
	    	{
	    		// Other network types may hold an empty password, so a non-null one is enough:
	    		// pass "" passes this check.
	    		if(snType != 0 && user != null && user.length() > 0 && pass != null)
	    		{
	    			loginFromSavedValues = true;
	    		}
	    	}
	    	else
	    	{
	    		// TQ and MOBILE accounts need a real password, so user "a" with pass "" is
	    		// rejected and returns false.
	    		if(snType != 0 && user != null && user.length() > 0 && pass != null && pass.length() > 0)
	    		{
	    			loginFromSavedValues = true;
	    		}
	    	}
	    	
	    	// Both conditions must hold. A failed Login call also returns false, and the caller
	    	// then falls back.
	    	if(loginFromSavedValues && m_connectionManager.Login(user, pass, snType) == true)
	    	{
	    		return true;
	    	}
		}
		
		return false;
    }
    
    /**
     * Pending credentials from an unfinished registration take priority. If none are pending, or
     * that login is rejected, the saved SNType, User and Password are tried. True means a login
     * request went out.
     */
    private boolean doLogin()
    {
    	boolean ret = false;
    	
    	// A successful pending login skips the saved credentials completely.
    	if(!doLoginWithPendingUser())
    	{
	    	String snTypeStr = m_databaseManager.Select("SNType");
	    	String user = m_databaseManager.Select("User");
	    	String pass = m_databaseManager.Select("Password");
	    	ret = doLogin(snTypeStr, user, pass);
    	}
    	else
    	{
    		ret = true;
    	}
    	
    	return ret;
    }

	/**
	 * Receives connection events and incoming server messages from ConnectionManager. It is added
	 * and removed around every screen change, so it only acts while this activity owns the
	 * session.
	 */
	private class GameListener implements ConnectionManager.Listener {

		/**
		 * Resets the EP bookkeeping, then chooses the login path. On a first start without a
		 * restart: a first launch goes to the new-game screen; stored auto-login tries a silent
		 * doLogin and falls back to the new-game screen if no login request goes out; anything
		 * else goes to the new-game screen. After init or a restart, it simply logs in again.
		 */
		@Override
		public void OnConnected() {
			m_waitingforEP = false;
			m_epToSubstract = 0;
			// this may be the first start of the app or a relogin
			if (!m_initFinished && !m_afterRestart) {
				
				if (isFirstLaunch()) {
					startNewGameActivity();
				} else {
					// Only the exact string "true" enables auto-login. LogOut and a failed login
					// write "false".
					String autoLogin = DatabaseManager.GetInstance().Select("auto_login");
					if (autoLogin != null && autoLogin.equals("true")) {
						// a simple relogin
						if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
							m_connectionProgressDialog.setTitle(R.string.logging_in);
						}
						// A false result means no usable credentials or a rejected Login call, so
						// the user has to choose or create an account.
						if (!doLogin()) {
							startNewGameActivity();
						} else {
							// The next user info response is handled as after login.
							m_firstLogin = true;
						}
					} else {
						startNewGameActivity();
					}
				}
			} else {
				// The restart flag is consumed here. The result of doLogin is ignored, and
				// OnLoginResponse drives what follows.
				m_afterRestart = false;
				doLogin();
			}
		}

		/**
		 * Marking user info stale stops location updates and lets onStart reconnect with a fresh
		 * user info.
		 */
		@Override
		public void OnDisconnected() {
			m_gameFrameView.SetGotUserInfo(false);
		}

		/**
		 * The progress dialog is dismissed and forgotten, so its cached instance is not reused.
		 * The connection-lost dialog offers a retry.
		 */
		@Override
		public void OnConnectFailed() {
			if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
				m_connectionProgressDialog.dismiss();
				m_connectionProgressDialog = null;
			}
			ShowDialog(DialogId.CONNECTION_LOST_DIALOG);
		}

		/**
		 * On success, replaces the splash with the main layout on the first login and requests
		 * user info, which finishes setup. On error, disables auto-login so the failing
		 * credentials are not retried, and opens the login screen.
		 */
		@Override
		public void OnLoginResponse(LoginResponse resp) {
			// hasErrorMessage is the only failure test; any response without one counts as
			// success.
			if (!resp.hasErrorMessage()) {
				if (!m_addedMainLayout) {
					View splashScreenLayout = GameActivity.this.findViewById(R.id.splashScreenLayout);
					GameActivity.this.setContentView(m_mainLayout);
					m_splashScreenOn = false;
					Recycler.RecycleViewBackground(splashScreenLayout);
				}
				getUserInfo();
			} else {
				// Written before the login screen opens, so a crash there still does not retry the
				// bad credentials.
				m_databaseManager.Replace("auto_login", "false");
				startLoginActivity();
			}
		}

		/**
		 * Dispatches one server message by id. Many branches first use messageAfterProcess, a
		 * message the connection layer has already built, and parse the raw bytes only when it is
		 * null. An IOException or UninitializedMessageException is sent to Flurry and the id still
		 * counts as handled. Some branches return early. Ids not listed here return false.
		 */
		@Override
		public boolean OnMessageReceived(int messageId, byte[] msg,
				AbstractOutputWriter messageAfterProcess) {
			boolean messageReceived = false;

			// Applies a completed purchase. The first purchase on this device fires the AdX
			// depositor event once, by storing "deposit". New gems, gold, home-change rights and
			// storage height are applied, and the store dialog refreshes if it is showing. The
			// delivered notification ids are handed to BillingService to confirm. The register
			// reminder may then be shown.
			if (ANDROID_PURCHASE_RESPONSE == messageId) {
				try {
					AndroidPurchaseResponse response = AndroidPurchaseResponse
							.parseFrom(msg);

					DatabaseManager manager = DatabaseManager.GetInstance();
					String deposited = manager.Select("deposit");
					// A missing key or any value other than "true" counts as not yet a depositor.
					// The event and the database write run on a new thread, so the message handler
					// does not wait on them.
					if (deposited == null || (!deposited.equals("true"))) {
						Thread thread1 = new Thread(new Runnable() {

							@Override
							public void run() {
								AdXUtil
										.getAdXConnectEventInstance(AdXUtil.AD_X_USER_BECAME_DEPOSITOR);
								DatabaseManager manager = DatabaseManager
										.GetInstance();
								manager.Replace("deposit", "true");
							}
						});
						thread1.start();
					}

					// Tracks whether the store's gold and gem display needs to be refreshed.
					boolean gemsOrGoldUpdated = false;

					if (response.hasGems()) {
						m_player.SetGems(response.getGems());

						gemsOrGoldUpdated = true;
					}

					if (response.hasGold()) {
						int gold = response.getGold();
						// Gold above 100000 is reported to Flurry as a gold error but still
						// applied to the player.
						if (gold > 100000) {
							FlurryUtil
									.OnGoldError("AndroidPurchaseResponse.getGold.");
						}
						m_player.SetGold(gold);

						gemsOrGoldUpdated = true;
					}

					// Refreshes the store's totals only when it exists and is showing. A closed
					// store picks them up when next opened.
					if (gemsOrGoldUpdated) {
						StoreDialog dialog = m_gameFrameView.GetStoreDialog();
						if (dialog != null) {
							boolean showing = dialog.isShowing();
							if (showing) {
								dialog.UpdateGoldAndGems();
							}
						}
					}

					// The right to change home is only ever turned on here, never off.
					if (response.hasCanChangeHome() && response.getCanChangeHome())
						m_player.SetCanChangeHome(true);

					if (response.hasStorageHeight())
						m_player.GetInventory().InitStorageHeight(response.getStorageHeight());

					TQToast.Show(m_context.getResources().getString(
							R.string.product_purchased), -1);

					// A null or empty list confirms nothing. Otherwise the ids are copied into a
					// String[] for the intent extra.
					Vector<String> notificationId = response.getNotificationId();
					if (notificationId != null) {

						int size = notificationId.size();
						if (size > 0) {
							String[] idsArray = new String[size];
							for (int i = 0; i < size; ++i) {
								idsArray[i] = notificationId.get(i);
							}

							// Let the billing service confirm the delivered purchase notifications
							Intent confirmPurchaseIntent = new Intent(
									"com.evdarix.tq.CONFIRM_NOTIFICATION");
							confirmPurchaseIntent.setClass(m_context,
									BillingService.class);
							confirmPurchaseIntent
									.putExtra("notification_id", idsArray);
							// BillingService receives the CONFIRM_NOTIFICATION action with the ids
							// under "notification_id".
							m_context.startService(confirmPurchaseIntent);
						}
					}

					// Runs the register reminder after a purchase, when the stored warning flag is
					// still "true".
					checkNeedToRegister();

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				// The purchase id counts as handled even when parsing failed.
				messageReceived = true;
			} else if (ATTACK_CREATURE_RESPONSE == messageId) {
				try {
					AttackCreatureResponse response;
					// A message the connection layer already built is used as is; the bytes are
					// parsed only when there is none.
					if (messageAfterProcess != null) {
						response = (AttackCreatureResponse) messageAfterProcess;
					} else {
						response = AttackCreatureResponse.parseFrom(msg);
					}

					// The game view records every creature attack, including attacks by other
					// players.
					m_gameView.AddAttackCreature(response, System.currentTimeMillis());

					long userId = m_player.GetId();
					// Only the player's own attacks set the cooldown and feed analytics and the
					// attackers list.
					if (response.getAttackerId() == userId) {
						m_gameFrameView.SetCoolDown(response.getCooldownInterval());
						m_gameFrameView.EnableAttacksButton(true);
						WorldCreatureObject object = m_gameView.GetWorldCreatureObject(response.getWorldCreatureId());

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Creature");

							int damage = response.getDamage();
							if (object != null) {
								String name = object.GetName();
								dict.put("Creature's name", name);

								// Logged damage is capped at the creature's current HP. For
								// example, damage 40 on a creature with 25 HP logs 25. Without the
								// object, the raw damage is logged.
								damage = Math.min(damage, object.GetHp());
							}

							ResponseAttackTarget attackTarget = response.getAttackTarget();
							dict.put("Offense area", AttackTargetEnum.getStringValue(attackTarget.getTarget()));

							if (response.hasDefenseTarget()) {
								ResponseAttackTarget defenseTarget = response.getDefenseTarget();
								dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));
							}

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));
							dict.put("Damage", String.valueOf(damage));

							// A bonus of 0 is left out. A non-zero bonus is capped at the logged
							// damage, so a bonus of 30 on a 25-damage hit logs 25.
							if (response.hasBonusDamage()) {
								int bonusDamage = response.getBonusDamage();
								if (bonusDamage != 0) {
									bonusDamage = Math.min(bonusDamage, damage);
									dict.put("Bonus damage", String.valueOf(bonusDamage));
								}
							}

							FlurryUtil.LogEvent("Attack elf/creature.", dict);

							// A kill is logged only when the hit did damage and the creature's
							// remaining HP is 0 or less.
							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player Kill an elf/creature.", dict);
							}
						}

						// A creature not on the map is not added to the attackers list.
						if (object != null) {
							LastAttackers.GetInstance().AddCreatureAttacked(object);
							m_gameFrameView.LastEnemiesListUpdated();
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (ATTACK_USER_RESPONSE == messageId) {
				try {
					AttackUserResponse response;
					if (messageAfterProcess != null) {
						response = (AttackUserResponse) messageAfterProcess;
					} else {
						response = AttackUserResponse.parseFrom(msg);
					}

					long myId = m_player.GetId();
					int attackerId = response.getAttackerId();
					int attackeeId = response.getAttackeeId();
					// A dead player does not add the attacker to the list; the attack UI still
					// starts.
					if (myId == attackeeId) {
						m_gameFrameView.OnAttackStart(GameObject.Type.USER, response.getAttackerId());

						// A living player records who hit them, so the attacker can be targeted
						// from the list.
						if (m_player.GetHp() > 0) {
							LastAttackers.GetInstance().AddUserAttack(response);
							m_gameFrameView.LastEnemiesListUpdated();
						}
					} else if (myId == attackerId) {
						// Only a target that is still on the map is added to the list.
						UserObject attackedUser = m_gameView.GetUserObject(attackeeId);

						if (attackedUser != null) {
							LastAttackers.GetInstance().AddUserAttacked(attackedUser);
							m_gameFrameView.LastEnemiesListUpdated();
						}
					}

					// Recorded after the list updates and before the cooldown, with the current
					// time.
					m_gameView.AddAttackUser(response, System.currentTimeMillis());

					// For the attacker, logged damage is capped at the target's HP when the target
					// is on the map.
					if (attackerId == myId) {
						m_gameFrameView.SetCoolDown(response.getCooldownInterval());
						m_gameFrameView.EnableAttacksButton(true);

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Elf");

							ResponseAttackTarget attackTarget = response.getAttackTarget();
							dict.put("Offense area", AttackTargetEnum.getStringValue(attackTarget.getTarget()));

							if (response.hasDefenseTarget()) {
								ResponseAttackTarget defenseTarget = response.getDefenseTarget();
								dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));
							}

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));
							int damage = response.getDamage();

							UserObject object = m_gameView.GetUserObject(response.getAttackeeId());
							if (object != null) {
								damage = Math.min(damage, object.GetHp());
							}

							dict.put("Damage", String.valueOf(damage));

							if (response.hasBonusDamage()) {
								int bonusDamage = response.getBonusDamage();
								if (bonusDamage != 0) {
									bonusDamage = Math.min(bonusDamage, damage);
									dict.put("Bonus damage", String.valueOf(bonusDamage));
								}
							}

							FlurryUtil.LogEvent("Attack elf/creature.", dict);

							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player Kill an elf/creature.", dict);
							}
						}
					} else if (attackeeId == myId) {
						// For the target, logged damage is capped at the player's own HP. For
						// example, damage 50 against 20 HP logs 20.
						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Elf");

							ResponseAttackTarget attackTarget = response.getAttackTarget();
							String offenseArea = AttackTargetEnum.getStringValue(attackTarget.getTarget());
							dict.put("Offense area", offenseArea);

							if (response.hasDefenseTarget()) {
								ResponseAttackTarget defenseTarget = response.getDefenseTarget();
								dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));
							}

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));

							// Analytics only; the player's HP is changed by the game view, not
							// here.
							int damage = response.getDamage();
							int hp = Player.GetInstance().GetHp();
							damage = Math.min(damage, hp);
							dict.put("Damage", String.valueOf(damage));

							if (response.hasBonusDamage()) {
								int bonusDamage = response.getBonusDamage();
								if (bonusDamage != 0) {
									bonusDamage = Math.min(bonusDamage, damage);
									dict.put("Bonus damage", String.valueOf(bonusDamage));
								}
							}

							FlurryUtil.LogEvent("Player attacked by elf/creature.", dict);

							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player killed by an elf/creature.", dict);
							}
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (BUY_ITEM_RESPONSE == messageId) {
				try {
					BuyItemResponse response;
					if (messageAfterProcess != null) {
						response = (BuyItemResponse) messageAfterProcess;
					} else {
						response = BuyItemResponse.parseFrom(msg);
					}

					// The buy event is logged outside the tutorial, with the item name taken from
					// the string table.
					if (!response.hasError()) {
						if (response.hasUserItem()) {
							UserItem userItem = response.getUserItem();

							if (userItem != null) {
								m_inventory.AddUserItem(userItem);

								m_gameFrameView.OnBuyItemResponse(true, userItem);

								if (!TutorialManager.GetInstance().IsRunning()) {
									Map<String, String> dict = FlurryUtil.GetClearedMap();
									StringTable stringTable = StringTable.GetInstance();
									String name = stringTable.GetString(userItem.getName());
									dict.put("Item name", name);
									FlurryUtil.LogEvent("Buy item.", dict);
								}
							}
						}
					} else {
						// The frame view is told of the failure with no item.
						m_gameFrameView.OnBuyItemResponse(false, null);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (CHAT_MESSAGE == messageId) {
				try {
					ChatMessage response = ChatMessage.parseFrom(msg);

					m_gameFrameView.OnChatMessageReceived(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (CHECK_USERNAME_EXIST_RESPONSE == messageId) {
				try {
					CheckUserNameExistResponse response = CheckUserNameExistResponse
							.parseFrom(msg);

					m_gameFrameView.OnGetCheckUserNameExistResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (CHECK_EMAIL_EXIST_RESPONSE == messageId) {
				try {
					CheckEmailExistResponse response = CheckEmailExistResponse.parseFrom(msg);

					m_gameFrameView.OnGetCheckEmailExistResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (DIG_RESPONSE == messageId) {
				try {
					DigResponse response;
					if (messageAfterProcess != null) {
						response = (DigResponse) messageAfterProcess;
					} else {
						response = DigResponse.parseFrom(msg);
					}

					m_gameView.OnDigResponse(response, System.currentTimeMillis());

					// Error text is compared exactly; any other error only reaches the game view.
					if (!response.hasDiggerId() && response.hasError()) {
						String error = response.getError();
						if ("not enough ep".equals(error)) {
							getUserHpAndEp();
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (DROP_ITEM_RESPONSE == messageId) {
				try {
					DropItemResponse response = DropItemResponse.parseFrom(msg);

					int userId = response.getUserId();
					long myId = m_player.GetId();
					// Only the dropper's inventory changes.
					if (userId == myId) {
						m_inventory.OnDropItemResponse(response);
					}

					// A failed drop adds nothing to the map.
					boolean success = response.getSuccess();
					if (success) {
						ItemObject object = new ItemObject(response.getWorldItem(), false);

						if (response.hasWorldItem()) {
							m_gameView.AddItemObject(object);
						}

						// The player's own drop is not announced by sound.
						if (userId != myId) {
							m_gameView.PlayGameViewSound(R.raw.item_dropped, false, object.GetGeoPoint(), false);
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_ARENAS_RESPONSE == messageId) {
				try {
					GetArenasResponse response;
					if (messageAfterProcess != null) {
						response = (GetArenasResponse) messageAfterProcess;
					} else {
						response = GetArenasResponse.parseFrom(msg);
					}

					m_gameFrameView.OnGetArenasResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_ARENA_INFO_RESPONSE == messageId) {
				try {
					GetArenaInfoResponse response = GetArenaInfoResponse.parseFrom(msg);

					m_gameFrameView.SetArenaInfoResponse(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_CHAT_HISTORY_RESPONSE == messageId) {
				try {
					GetChatHistoryResponse response = GetChatHistoryResponse.parseFrom(msg);

					ChatMessagesData chatMessagesData = ChatMessagesData.GetInstance();
					// The chat store returns the id of the last message it received.
					long lastReceivedMessageId = chatMessagesData.AddAllPrivateMessages(response.getMessages());
					m_gameFrameView.OnGetChatHistory(lastReceivedMessageId);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_ITEM_INFO_RESPONSE == messageId) {
				try {
					GetItemInfoResponse response;
					if (messageAfterProcess != null) {
						response = (GetItemInfoResponse) messageAfterProcess;
					} else {
						response = GetItemInfoResponse.parseFrom(msg);
					}

					m_gameFrameView.OnGetItemInfo(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_LAST_ATTACKER_INFO_RESPONSE == messageId) {
				messageReceived = true;
			} else if (GET_REGION_STATS_RESPONSE == messageId) {
				try {
					GetRegionStatsResponse response = GetRegionStatsResponse
							.parseFrom(msg);

					// Removed before parsing can add anything, so markers from an earlier request
					// never mix with the new set.
					m_gameView.RemoveRegionStatsObjects();

					Vector<RegionStats> stats = response.getStats();
					int size = stats.size();
					if (size > 0) {
						for (int i = 0; i < size; ++i) {
							RegionStats regionStats = stats.elementAt(i);
							// The same digit reduction as user and creature positions, so markers
							// line up with them.
							double latitude = LocationCalc
									.ReduceDigitsAfterPoint(regionStats
											.getLatitude());
							double longitude = LocationCalc
									.ReduceDigitsAfterPoint(regionStats
											.getLongitude());

							RegionStatsObject object = new RegionStatsObject(
									new GeoPoint(latitude, longitude));

							int creatures = regionStats.getCreaturesCount();
							int items = regionStats.getItemsCount();
							int users = regionStats.getUsersCount();

							object.Init(creatures, items, users);

							m_gameView.AddRegionStatsObject(object);
						}
					}

					// Logged once per response, not once per region.
					if (!TutorialManager.GetInstance().IsRunning()) {
						FlurryUtil.LogEvent("Get region stats.");
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_STORE_ITEMS_RESPONSE == messageId) {
				try {
					GetStoreItemsResponse response;
					if (messageAfterProcess != null) {
						response = (GetStoreItemsResponse) messageAfterProcess;
					} else {
						response = GetStoreItemsResponse.parseFrom(msg);
					}

					m_gameFrameView.OnGetStoreItemsResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_STRING_TABLE_RESPONSE == messageId) {
				try {

					GetStringTableResponse response = GetStringTableResponse.parseFrom(msg);
					StringTable.GetInstance().SetStringTable(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_WORLD_CREATURE_INFO_RESPONSE == messageId) {
				try {
					GetWorldCreatureInfoResponse response;
					if (messageAfterProcess != null) {
						response = (GetWorldCreatureInfoResponse) messageAfterProcess;
					} else {
						response = GetWorldCreatureInfoResponse.parseFrom(msg);
					}

					WorldCreatureObject object = m_gameView.GetWorldCreatureObject(response.getWorldCreatureId());
					// A creature not on the map is only reported to the frame view.
					if (object != null) {
						object.SetHp(response.getHp(), System.currentTimeMillis());

						object.SetGeoPointCoords(LocationCalc.ReduceDigitsAfterPoint(response.getLatitude()), LocationCalc
								.ReduceDigitsAfterPoint(response.getLongitude()));

					}

					m_gameFrameView.OnGetWorldCreatureInfo(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_ACHVS_RESPONSE == messageId) {
				// The player-death check is enabled 500 ms later. It is posted before parsing, so
				// it runs even when the message fails to parse.
				m_handler.postDelayed(new Runnable() {
					public void run() {
						m_gameView.SetCheckIfPlayerIsDead(true);
					}
				}, 500);

				try {
					GetUserAchvsResponse response = GetUserAchvsResponse.parseFrom(msg);

					Vector<AchvInfo> activatedAchievements = response.getAchvs();
					int achievementsToUnlock = 0;

					AchievementsManager manager = AchievementsManager.GetInstance();
					// Clearing first stops activations from an earlier load from adding up.
					manager.RemoveAllAchivements();

					// Four is the number of achievement slots filled here.
					int activeAchievements = 4;
					int takenActiveAchievements = Math.min(activatedAchievements.size(), activeAchievements);
					achievementsToUnlock = Math.max(0, activeAchievements - takenActiveAchievements);

					if (takenActiveAchievements > 0) {
						for (int i = 0; i < takenActiveAchievements; ++i) {
							AchvInfo takenAchievement = activatedAchievements.get(i);

							int achievementId = takenAchievement.getId();
							String tasksProgress = takenAchievement.getTasksProgress();

							manager.ActivateAchievement(String.valueOf(achievementId), tasksProgress, true);
						}
					}

					// Activated for the player's current level, passing false where
					// UPDATE_USER_ACHVS_RESPONSE passes true.
					for (int i = 0; i < achievementsToUnlock; ++i) {
						manager.ActivateNextAchievement(m_player.GetLevel(), false);
					}

					m_gameFrameView.InitAchievementsViews();
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_GOLD_AND_GEMS_RESPONSE == messageId) {
				try {
					GetUserGoldAndGemsResponse response = GetUserGoldAndGemsResponse.parseFrom(msg);

					int gold = response.getGold();
					// Gold above 100000 is reported to Flurry but still applied.
					if (gold > 100000) {
						FlurryUtil
								.OnGoldError("GetUserGoldAndGemsResponse.getGold.");
					}

					m_player.SetGold(gold);
					m_player.SetGems(response.getGems());

					StoreDialog dialog = m_gameFrameView.GetStoreDialog();
					if (dialog != null) {
						boolean showing = dialog.isShowing();
						if (showing) {
							dialog.UpdateGoldAndGems();
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_INFO_RESPONSE == messageId) {
				try {
					GetUserInfoResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserInfoResponse) messageAfterProcess;
					} else {
						response = GetUserInfoResponse.parseFrom(msg);
					}

					// m_firstLogin decides whether this counts as after login.
					// onGetUserInfoResponse clears it.
					onGetUserInfoResponse(response, m_firstLogin);

					// Enabled only after the player has been rebuilt from the response.
					m_gameView.SetCheckIfPlayerIsDead(true);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (COLLECT_DAILY_BONUS_RESPONSE == messageId) {
				try {
					CollectDailyBonusResponse response = CollectDailyBonusResponse.parseFrom(msg);

					// The dialog opens for both success and failure.
					m_gameFrameView.openDialyBonusDialog(response);

					if (!TutorialManager.GetInstance().IsRunning()) {
						if (response.getSuccess()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Amount", String.valueOf(response.getGold()));
							FlurryUtil.LogEvent("Get daily bonus.", dict);
						} else {
							FlurryUtil.OnError("Get daily bonus.", "Failed to collect daily bonus", "GameActivity");
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_EX_INFO_RESPONSE == messageId) {
				try {
					GetUserExInfoResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserExInfoResponse) messageAfterProcess;
					} else {
						response = GetUserExInfoResponse.parseFrom(msg);
					}

					UserObject updatedUser = m_gameView.GetUserObject(response.getUserId());

					// A user not on the map is only reported to the frame view.
					if (updatedUser != null) {
						long time = System.currentTimeMillis();
						updatedUser.SetHp(response.getHp(), time);
						updatedUser.SetEp(response.getEp(), time);

						updatedUser.SetGeoPointCoords(LocationCalc
								.ReduceDigitsAfterPoint(response.getLatitude()), LocationCalc
								.ReduceDigitsAfterPoint(response.getLongitude()));

						// The method name is used as it stands.
						m_gameFrameView.UpdateAreanInfoDialogObject(updatedUser);
					}

					m_gameFrameView.OnGetUserExInfo(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_EX_INFO_WITH_ITEMS_RESPONSE == messageId) {
				try {
					GetUserExInfoWithItemsResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserExInfoWithItemsResponse) messageAfterProcess;
					} else {
						response = GetUserExInfoWithItemsResponse.parseFrom(msg);
					}

					UserObject updatedUser = m_gameView.GetUserObject(response
							.getUserId());

					if (updatedUser != null) {
						long time = System.currentTimeMillis();
						updatedUser.SetHp(response.getHp(), time);
						updatedUser.SetEp(response.getEp(), time);
					}

					// Reached whether or not the user is on the map.
					m_gameFrameView.OnGetUserExInfoWithItems(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_HP_AND_EP_RESPONSE == messageId) {
				try {
					GetUserHpAndEpResponse response = GetUserHpAndEpResponse.parseFrom(msg);

					long time = System.currentTimeMillis();
					m_player.SetHp(response.getHp(), time);
					// Both values share one timestamp, so HP and EP regenerate from the same
					// moment.
					m_player.SetEp(response.getEp() + m_epToSubstract, time);

					m_waitingforEP = false;
					m_epToSubstract = 0;

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_STORAGE_RESPONSE == messageId) {
				try {
					GetUserStorageResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserStorageResponse) messageAfterProcess;
					} else {
						response = GetUserStorageResponse.parseFrom(msg);
					}

					Vector<UserItem> userItems = response.getItems();
					// Width and height pairs for the player's storage and the online storage.
					m_inventory.InitInventory(response.getStorageWidth(), response.getStorageHeight(), response
							.getOnlineStorageWidth(), response.getOnlineStorageHeight(), userItems);
					m_gameFrameView.OnGetUserStorageInfo();
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (ITEM_PICKED_RESPONSE == messageId) {
				try {
					ItemPickedResponse response = ItemPickedResponse.parseFrom(msg);

					m_gameView.OnItemPicked(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (OP_OUT_OF_RANGE == messageId) {
				try {
					OpOutOfRangeResponse response = OpOutOfRangeResponse.parseFrom(msg);

					int opType = response.getOpType();
					// Both attack types share the same dialog and refresh the viewport, because
					// the target may no longer be where the client shows it.
					if (opType == OpOutOfRangeResponse.OpType.ATTACK_CREATURE || opType == OpOutOfRangeResponse.OpType.ATTACK_USER) {
						m_gameFrameView.ShowDialog(3);

						// A new viewport registration brings the surrounding objects up to date.
						m_tqMapListener.RegisterViewPort();
					} else if (opType == OpOutOfRangeResponse.OpType.SELL_ITEM) {
						// null lets the inventory clear a pending sale without a response.
						m_inventory.OnItemSold(null);
					} else if (opType == OpOutOfRangeResponse.OpType.DIG) {
						m_gameFrameView.ShowDialog(2);
					} else if (opType == OpOutOfRangeResponse.OpType.ATTACK_TOO_EARLY) {
						m_gameFrameView.ShowDialog(9);
					} else if (opType == OpOutOfRangeResponse.OpType.MINI_TELEPORTATION) {
						m_gameFrameView.ShowDialog(4);
					} else if (opType == OpOutOfRangeResponse.OpType.PICK_ITEM) {
						TQToast.Show(m_resources.getString(R.string.too_far_away_from_item), R.raw.error);
					} else if (opType == OpOutOfRangeResponse.OpType.SCAN) {
						m_gameFrameView.ShowDialog(1);
					} else if (opType == OpOutOfRangeResponse.OpType.USE_SPELL) {
						m_gameFrameView.ShowDialog(4);
					}

					// The server reports the player's actual position; resync to it
					m_player.SetGeoPointCoords(response.getCurrentUserLatitude(), response.getCurrentUserLongitude());
					// The game view redraws the player at the corrected position.
					m_gameView.OnPlayerLocationChanged();
					// A map the user has scrolled away is left where it is. Otherwise the center
					// button recenters on the player.
					if (!m_tqMapListener.IsScrolled()) {
						m_centerButton.performClick();
					}
					// Attacks were disabled while the request was pending, and a refusal must free
					// them again.
					m_gameFrameView.EnableAttacksButton(true);

					FlurryUtil.OnError("Error.", "OP_OUT_OF_RANGE " + response.toString(), "GameActivity");
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (PICK_ITEM_RESPONSE == messageId) {
				try {
					PickItemResponse response;

					if (messageAfterProcess != null) {
						response = (PickItemResponse) messageAfterProcess;
					} else {
						response = PickItemResponse.parseFrom(msg);
					}

					m_gameView.PickItemFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (REGISTER_ACCOUNT_RESPONSE == messageId) {
				try {
					RegisterAccountResponse response = RegisterAccountResponse.parseFrom(msg);

					// These values are available to the code that follows on this thread.
					if (response.getSuccess()) {
						m_databaseManager.ReplaceIntoMap("SNType", String.valueOf(response.getSnType()));
						m_databaseManager.ReplaceIntoMap("User", response.getSnUserId());
						m_databaseManager.ReplaceIntoMap("Password", response.getPasswordMd5());
						m_databaseManager.ReplaceIntoMap("need_to_register_warning", "false");
					}

					// The pending keys are reset to "", which doLoginWithPendingUser treats as no
					// pending login.
					Thread thread1 = new Thread(new Runnable() {
						public void run() {
							m_databaseManager.Replace("pending_SNType", "");
							m_databaseManager.Replace("pending_user", "");
							m_databaseManager.Replace("pending_pass", "");

							if (response.getSuccess()) {
								m_databaseManager.Replace("SNType", String.valueOf(response.getSnType()));
								m_databaseManager.Replace("User", response.getSnUserId());
								m_databaseManager.Replace("Password", response.getPasswordMd5());
								m_databaseManager.Replace("need_to_register_warning", "false");
							}
						}
					});
					thread1.start();

					m_gameFrameView.OnGetRegisterAccountResponse(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (REGISTER_VIEWPORT_RESPONSE == messageId) {
				try {
					RegisterViewportResponse response;

					if (messageAfterProcess != null) {
						response = (RegisterViewportResponse) messageAfterProcess;
					} else {
						response = RegisterViewportResponse.parseFrom(msg);
					}

					m_gameView.OnRegisterViewPort(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (REPORT_CHAT_MESSAGE_RESPONSE == messageId) {
				try {
					ReportChatMessageResponse.parseFrom(msg);

					TQToast.Show(m_resources.getString(R.string.player_reported), -1);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (RESURRECT_RESPONSE == messageId) {
				try {
					ResurrectResponse response = ResurrectResponse.parseFrom(msg);

					// The progress bar is hidden before either branch.
					m_gameFrameView.SetProgressBarVisibility(View.GONE);

					// Both conditions must hold: no error and a success flag.
					if (!response.hasError() && response.getSuccess()) {
						MediaManager.GetInstance().PlaySound(R.raw.use_spell, false, null, true);

						int maxHp = m_player.GetMaxHp();
						m_player.SetHp(maxHp, System.currentTimeMillis());

						m_gameView.AddPopUpObject(false, -1, -1, maxHp);

						// Passes the location listener, so the frame view can send the current
						// location after resurrection.
						m_gameFrameView.SendUpdateLocationAfterResurrection(m_gameLocationListener);

						m_gameFrameView.ShowActionRadius();

						m_gameFrameView.CloseResurrectionPanel();

						m_gameView.SetDeadDialogIsShown(false);

						FlurryUtil.LogEvent("Free resurrection");
					} else {

						// A failed resurrection leaves the player dead, so the full user info is
						// reloaded to resync the resurrection state.
						m_gameFrameView.CloseProgressDialog();

						// Refetches user info so the dead state and the resurrection state match
						// the server.
						getUserInfo();

						TQToast.Show(m_resources.getString(R.string.tried_to_resurrect_too_early), -1);
						FlurryUtil.OnError("Error.", "Failed to resurrect: " + response.toString(), "GameActivity");
					}

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SCAN_RESPONSE == messageId) {
				try {
					ScanResponse response;

					if (messageAfterProcess != null) {
						response = (ScanResponse) messageAfterProcess;
					} else {
						response = ScanResponse.parseFrom(msg);
					}

					m_gameView.ScanFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SCAN_CREATURES_RESPONSE == messageId) {
				try {
					ScanCreaturesResponse response;

					if (messageAfterProcess != null) {
						response = (ScanCreaturesResponse) messageAfterProcess;
					} else {
						response = ScanCreaturesResponse.parseFrom(msg);
					}

					m_gameView.ScanCreaturesFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SCAN_ITEMS_RESPONSE == messageId) {
				try {
					ScanItemsResponse response;

					if (messageAfterProcess != null) {
						response = (ScanItemsResponse) messageAfterProcess;
					} else {
						response = ScanItemsResponse.parseFrom(msg);
					}

					m_gameView.ScanItemsFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SELL_ITEM_RESPONSE == messageId) {
				try {
					SellItemResponse response;

					if (messageAfterProcess != null) {
						response = (SellItemResponse) messageAfterProcess;
					} else {
						response = SellItemResponse.parseFrom(msg);
					}

					m_inventory.OnItemSold(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SEND_CHAT_RESPONSE == messageId) {
				try {
					SendChatResponse.parseFrom(msg);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (STOP_INVISIBILITY_RESPONSE == messageId) {
				try {
					StopInvisibilityResponse response = StopInvisibilityResponse.parseFrom(msg);

					m_gameView.OnStopInvisibilityResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (LEAVE_ARENA_RESPONSE == messageId) {
				try {
					LeaveArenaResponse response;

					if (messageAfterProcess != null) {
						response = (LeaveArenaResponse) messageAfterProcess;
					} else {
						response = LeaveArenaResponse.parseFrom(msg);
					}

					m_gameView.OnLeaveArena(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (TELEPORT_TO_ARENA_RESPONSE == messageId) {
				try {
					// Cleared before parsing, so location updates resume even when the reply fails
					// to parse.
					m_sendingTeleportToArenaRequest = false;

					TeleportToArenaResponse response;

					if (messageAfterProcess != null) {
						response = (TeleportToArenaResponse) messageAfterProcess;
					} else {
						response = TeleportToArenaResponse.parseFrom(msg);
					}

					m_gameView.OnTeleportToArena(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_HOME_LOCATION_RESPONSE == messageId) {
				try {
					UpdateHomeLocationResponse response = UpdateHomeLocationResponse.parseFrom(msg);

					Resources resources = getResources();
					if (response.getSuccess()) {
						m_player.ChangedHomeLocation();
						m_gameView.UpdateHomeLocation();

						TQToast.Show(resources.getString(R.string.change_home_loaction_success), R.raw.teleport);
						FlurryUtil.LogEvent("Change home location.");
					} else {
						TQToast.Show(resources.getString(R.string.change_home_loaction_fail), R.raw.error);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			}

			else if (UPDATE_STORAGE_RESPONSE == messageId) {
				try {
					UpdateStorageResponse response;

					if (messageAfterProcess != null) {
						response = (UpdateStorageResponse) messageAfterProcess;
					} else {
						response = UpdateStorageResponse.parseFrom(msg);
					}

					// With an error present, the success field is not read.
					boolean success = false;
					if (!response.hasError()) {
						success = response.getSuccess();
					}

					// A hidden inventory ignores the result.
					if (m_inventory.isShown()) {
						m_inventory.UpdateStorageResponse(success);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_STRING_TABLE == messageId) {
				try {
					UpdateStringTable.parseFrom(msg);

					String locale = Locale.getDefault().getLanguage();
					// No request is sent when the device language is English.
					if (!"en".equals(locale)) {
						sendGetStringTableRequest(locale);
					}

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_USER_ACHVS_RESPONSE == messageId) {
				try {
					UpdateUserAchvsResponse response = UpdateUserAchvsResponse.parseFrom(msg);

					Vector<UpdateUserAchvStatus> statuses = response.getStatuses();
					ArrayList<Achievement> finishedAchievementsToRemove = null;
					AchievementsManager achievementsManager;

					int size = statuses.size();
					if (size > 0) {
						achievementsManager = AchievementsManager.GetInstance();

						int lastFinishedAchievementId = achievementsManager.GetLastFinishedAchievementId();

						for (int i = 0; i < size; ++i) {
							UpdateUserAchvStatus statuse = statuses.get(i);
							// One failure means the client is out of sync, so the rest of the list
							// is skipped and the full list is reloaded.
							if (!statuse.getSuccess()) {
								// Out of sync with the server: drop local achievements and request them again
								achievementsManager.RemoveAllAchivements();
								m_connectionManager.SendGetUserAchvsRequest();

								messageReceived = true;
								return messageReceived;
							}

							int id = statuse.getAchvId();
							Achievement achievementToUpdate = achievementsManager.GetAchievement(id);
							// Marking it prevents the next progress callback from sending it again
							// as new.
							achievementToUpdate.SetIsActivatedOnServer(true);

							boolean isFinished = statuse.getIsFinished();
							if (isFinished) {
								// The last finished id only ever increases: a finished id of 7
								// after 9 leaves 9.
								if (id > lastFinishedAchievementId) {
									lastFinishedAchievementId = id;
									achievementsManager.SetLastFinishedAchievementId(lastFinishedAchievementId);
								}

								if (finishedAchievementsToRemove == null) {
									finishedAchievementsToRemove = new ArrayList<Achievement>();
								}
								finishedAchievementsToRemove.add(achievementToUpdate);
							}

							else {
								// Only unfinished achievements refresh their view here. Finished
								// ones are refreshed when their dialog shows.
								m_gameFrameView.UpdateAchievementView(id);
							}
						}

						// The list stays null when nothing finished, which also skips the delayed
						// dialogs below.
						if (finishedAchievementsToRemove != null) {
							size = finishedAchievementsToRemove.size();
							if (size > 0) {

								for (int i = 0; i < size; ++i) {
									Achievement achievementToRemove = finishedAchievementsToRemove.get(i);

									// Rewards are applied locally, with no request to the server,
									// so the shown XP, gold and gems change right away.
									int xpReward = achievementToRemove.GetXpReward();
									int goldReward = achievementToRemove.GetGoldReward();
									int gemsReward = achievementToRemove.GetGemsReward();

									if (xpReward > 0) {
										m_player.AddXp(xpReward, System.currentTimeMillis());
									}

									if (goldReward > 0) {
										m_player.AddGold(goldReward);
									}

									// A single reward above 100000 is reported. Otherwise the
									// player's total gold is checked against the same limit.
									if (goldReward > 100000) {
										FlurryUtil
												.OnGoldError("achievement.GetGoldReward()");
									} else {
										int gold = m_player.GetGold();
										if (gold > 100000) {
											FlurryUtil
													.OnGoldError("achievement.GetGoldReward() m_player.GetGold() > 100000");
										}
									}

									if (gemsReward > 0) {
										m_player.AddGems(gemsReward);
									}

									achievementsManager.RemoveAchievement(achievementToRemove.GetId());
								}

								// The level is computed from XP after the rewards, so the next
								// achievements suit the level just reached.
								int userLevel = Consts.GetUserLevel(m_player.GetXP());

								int achievementsToUnlock = 0;

								// One activation attempt per finished achievement. For example, 2
								// finished with one candidate left for the level gives 1 new
								// achievement and 1 arrow.
								for (int i = 0; i < size; ++i) {
									boolean activated = achievementsManager.ActivateNextAchievement(userLevel, true);
									if (activated) {
										++achievementsToUnlock;
									}
								}

								// The frame view gets the number of achievements that were
								// actually activated.
								m_gameFrameView.SetAddBouncingArrows(achievementsToUnlock);
							}
						}
					}

					// The dialogs show only when at least one achievement finished.
					if (finishedAchievementsToRemove != null) {
						// A pending level-up dialog is removed here. The last achievement dialog
						// re-posts it when closed, so the level-up comes after the achievement
						// dialogs.
						if (GameActivity.m_showLevelUpRunnable != null) {
							GameActivity.m_handler.removeCallbacks(GameActivity.m_showLevelUpRunnable);
						}

						final ArrayList<Achievement> finalFinishedAchievements = finishedAchievementsToRemove;
						// After 2000 ms, one finish dialog per achievement is shown. Only the last
						// carries lastOne, which rebuilds the views and re-posts the level-up.
						// Outside the tutorial, each achievement is logged with its name and its
						// task names joined by ", ".
						GameActivity.m_handler.postDelayed(new Runnable() {

							public void run() {
								int size = finalFinishedAchievements.size();

								StringBuilder builder = new StringBuilder();

								for (int i = 0; i < size; ++i) {
									Achievement finishedAchievement = finalFinishedAchievements.get(i);

									// Marks the last dialog, whose closing rebuilds the views and
									// shows any pending level-up.
									boolean lastOne = (i == size - 1);
									showAchievementFinishDialog(finishedAchievement, lastOne);

									if (finishedAchievement != null) {
										Map<String, String> dict = FlurryUtil.GetClearedMap();
										dict.put("Achievement name", finishedAchievement.GetName());

										int taskNum = finishedAchievement.GetTasksCount();
										if (taskNum > 0) {
											for (int j = 0; j < taskNum; ++j) {
												Task task = finishedAchievement.GetTask(j);
												if (task != null) {
													String taskName = task.GetName();
													if (taskName != null) {
														if (j > 0) {
															builder.append(", ");
														}

														builder.append(taskName);
													}
												}
											}

											dict.put("Achievement tasks", builder.toString());
										}

										if (!TutorialManager.GetInstance().IsRunning()) {
											FlurryUtil.LogEvent("Achievement finished.", dict);
										}

										// The builder is cleared after each achievement, so task
										// names do not carry over to the next.
										builder.delete(0, builder.length());
									}
								}
							}
						}, 2000);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_USER_LOCATION == messageId) {
				try {
					UpdateUserLocation response;
					if (messageAfterProcess != null) {
						response = (UpdateUserLocation) messageAfterProcess;
					} else {
						response = UpdateUserLocation.parseFrom(msg);
					}

					m_gameView.UpdateUserLocation(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_USER_VISIBLE_MAP_ITEMS == messageId) {
				try {
					UpdateUserVisibleMapItems response = UpdateUserVisibleMapItems.parseFrom(msg);

					int userId = response.getUserId();
					// The player's own change skips the frame view notice.
					if (userId == m_player.GetId()) {
						m_player.SetVisibleItems(response.getItemsIds());
					} else {
						UserObject user = m_gameView.GetUserObject(userId);
						if (user != null) {
							user.SetVisibleItems(response.getItemsIds());
						}

						m_gameFrameView.OnUpdateUserVisibleItems(response.getUserId());
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_WORLD_CREATURE == messageId) {
				try {
					UpdateWorldCreature response = UpdateWorldCreature.parseFrom(msg);

					m_gameView.UpdateWorldCreature(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (USE_SPELL_RESPONSE == messageId) {
				try {
					UseSpellResponse response;

					if (messageAfterProcess != null) {
						response = (UseSpellResponse) messageAfterProcess;
					} else {
						response = UseSpellResponse.parseFrom(msg);
					}

					// Own spell bought from the open store: the store dialog handles it
					if (!response.hasUserId()) {
						// The store dialog handles the player's own spell only while it is
						// showing; otherwise the normal path below runs.
						StoreDialog storeDialog = m_gameFrameView.GetStoreDialog();
						if (storeDialog != null) {
							boolean showing = storeDialog.isShowing();
							if (showing) {
								storeDialog.OnUseSpellResponse(response, m_gameLocationListener, System.currentTimeMillis());

								messageReceived = true;
								return messageReceived;
							}
						}
					}

					// The spell's target, if any. A creature target replaces a user target when
					// both ids are present.
					MultiBearingGameObject attackedUser = null;

					// Errors are handled only for the player's own spells, in the else branch at
					// the end.
					if (!response.hasError()) {
						if (response.hasTargetUserId()) {
							attackedUser = m_gameView.GetUserObject(response.getTargetUserId());
						}

						// Checked after the user target, so a creature id wins.
						if (response.hasTargetWorldCreatureId()) {
							attackedUser = m_gameView.GetWorldCreatureObject(response.getTargetWorldCreatureId());
						}

						// A spell cast by another user.
						if (response.hasUserId()) {
							MultiBearingGameObject user = m_gameView.GetUserObject(response.getUserId());
							// A caster not yet on the map is built from the reply's user info and
							// added, with no spell animation. An open dialog about that user is
							// pointed at the new object.
							if (user == null) {
								user = new UserObject(response.getUserInfo());

								m_gameView.AddGameObject(true, user);

								Type dialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
								long dialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();

								// The open dialog is updated only when it shows this user.
								if (dialogGameObjectType == Type.USER && dialogGameObjectId == user.GetId()) {
									m_gameFrameView.UpdateDialogGameObject(user);
								}
							}

							else {

								// A known caster is animated against the resolved target, and an
								// open dialog about them gets the reply.
								m_gameView.OnUserUseSpell(response, user, attackedUser, System.currentTimeMillis());

								Type dialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
								long dialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();

								if (dialogGameObjectType == Type.USER && dialogGameObjectId == user.GetId()) {
									m_gameFrameView.OnUseSpellResponse(response);
								}
							}

							// The sound depends on the spell type: teleportation, invisibility or
							// the generic spell sound.
							int spellType = response.getSpellType().getType();
							if (spellType == SpellTypeEnum.TELEPORTATION) {
								// With the attack dialog open on this user, a plain sound plays.
								// Otherwise the teleport sound is positioned on the map.
								if (m_gameFrameView.GetAttackDialogView().isShown()) {
									Type dialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
									long dialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
									if (dialogGameObjectType == Type.USER && dialogGameObjectId == user.GetId()) {
										MediaManager.GetInstance().PlaySound(R.raw.teleport, false, null, true);
									}
								} else {
									// Played at the user's current point if it is inside the
									// visible map box. Otherwise it is played at the stored
									// teleport point, if there is one, and stays silent when there
									// is neither.
									GeoPoint geoPoint = user.GetGeoPoint();

									// BoundingBox.contains takes microdegree coordinates, hence
									// the E6 getters.
									if (m_mapView.getBoundingBox().contains(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6())) {
										m_gameView.PlayGameViewSound(R.raw.teleport, false, geoPoint, false);
									} else {
										// The teleport point of a user who moved out of view.
										geoPoint = user.GetTeleportGeoPoint();
										if (geoPoint != null) {
											m_gameView.PlayGameViewSound(R.raw.teleport, false, geoPoint, false);
										}
									}
								}
							} else if (spellType == SpellTypeEnum.INVISIBILITY) {
								m_gameView.PlayGameViewSound(R.raw.invisibility, false, user.GetGeoPoint(), false);
							} else {
								m_gameView.PlayGameViewSound(R.raw.use_spell, false, user.GetGeoPoint(), false);
							}
						} else {
							// The player's own successful spell.
							int spellType = response.getSpellType().getType();
							if (spellType == SpellTypeEnum.TELEPORTATION) {
								if (response.hasOpUntil()) {
									long opUntil = response.getOpUntil();
									m_player.UpdateTeleportTimer(opUntil);
									m_gameFrameView.SetTeleportTimer(opUntil);
								}

								GameEvent teleports;
								// A user item id of 0 means no item was used, which the code
								// records as a mini teleport; any other id is a full
								// teleportation.
								if (response.getUserItemId() == 0) {
									teleports = GameEvent.MINI_TELEPORT;
								} else {
									teleports = GameEvent.TELEPORTATION;
								}

								User user = response.getUserInfo();

								// The distance is measured from the position saved before the
								// teleport, or from the reply's teleportation coordinates if none
								// was saved. It goes to the achievement event and to analytics as
								// text.
								GeoPoint playerGeoPoint = m_player.GetLastGeoPointBeforeTeleport();
								if (playerGeoPoint == null) {
									playerGeoPoint = new GeoPoint(user.getTeleportationLatitude(), user.getTeleportationLongitude());
								}

								double latitude = user.getLatitude();
								double longitude = user.getLongitude();

								m_player.GetTeleportGeoPoint().SetCoords(latitude, longitude);

								// The distance is measured from the starting point to the new
								// position and passed as a string.
								String distance = String.valueOf(playerGeoPoint.distanceTo(latitude, longitude));

								AchievementsManager.GetInstance().OnGameEvent(teleports, distance);

								if (!TutorialManager.GetInstance().IsRunning()) {
									Map<String, String> dict = FlurryUtil.GetClearedMap();
									dict.put("Time", m_gameFrameView.GetTeleportTimerString());

									dict.put("Distance", distance);
									dict.put("Distance from real location", String.valueOf(m_player.GetRealLocation().distanceTo(latitude, longitude)));

									if (GameEvent.MINI_TELEPORT == teleports) {
										FlurryUtil.LogEvent("Mini teleport.", dict);
									} else {
										FlurryUtil.LogEvent("Teleport.", dict);
									}
								}

								// A teleport is complete after the timers and events; the
								// inventory is not involved.
								messageReceived = true;
								return messageReceived;
							} else if (spellType == SpellTypeEnum.INVISIBILITY) {
								// Invisibility sets the timers and reports the item's use to the
								// achievements, then returns without involving the inventory.
								if (response.hasOpUntil()) {
									long opUntil = response.getOpUntil();
									m_player.UpdateInvisibleTimer(opUntil);
									m_gameFrameView.SetCloakingTimer(opUntil);
								}

								AchievementsManager.GetInstance().OnGameEvent(GameEvent.USE_ITEM, String.valueOf(response.getItemId()));

								messageReceived = true;
								return messageReceived;
							}

							// Every other own spell is applied by the inventory, which receives
							// the view, player, target and location listener.
							m_inventory.OnUseSpellResponse(m_gameView, response, m_player, attackedUser, m_gameLocationListener, System.currentTimeMillis());
						}
					} else {
						// Only the player's own failed spells are rolled back. Other users' errors
						// are ignored.
						if (!response.hasUserId()) {
							int spellType = response.getSpellType().getType();
							// A failed teleport is undone locally and the timer shows what
							// remains. A failed invisibility clears the cloak and its progress
							// animation.
							if (spellType == SpellTypeEnum.TELEPORTATION) {
								m_player.CancelLastTeleport();
								m_gameFrameView.SetTeleportTimer(m_player.GetTeleportTimer() / 1000L);
							} else if (spellType == SpellTypeEnum.INVISIBILITY) {
								m_player.SetInvisible(0L);
								m_gameFrameView.SetCloakingTimer(0L);
								m_inventory.CancelProgressAnimationFinishListener();
							}

							// An item was consumed, so the inventory is rebuilt from the server.
							if (response.getUserItemId() != 0) {
								m_inventory.SetInitRequired();
							}

							// Errors are compared as exact strings. The EP error refreshes HP and
							// EP, the gold error refreshes gold and gems, and any other error
							// reloads the full user info.
							String error = response.getError();
							if ("User is dead or does not have enough EP".equals(error)) {
								getUserHpAndEp();
							} else if ("Not enough gold or gems.".equals(error)) {
								m_connectionManager.SendGetUserGoldAndGems();
							} else {
								getUserInfo();
							}
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (USER_LEVELED_UP == messageId) {
				try {
					final UserLeveledUp response = UserLeveledUp.parseFrom(msg);

					int userId = response.getUserId();
					long myId = m_player.GetId();
					// Compared against the player's own id.
					if (userId == myId) {
						if (response.hasSecondsAfterDeathForResurrect()) {
							m_player.SetSecondsToWaitForResurrect(response.getSecondsAfterDeathForResurrect());
						}

						m_gameFrameView.ResetLastStoreItemsResponse();

						int maxEp = response.getMaxEp();
						int maxHp = response.getMaxHp();
						m_player.SetLevel(response.getNewLevel());
						m_player.SetMaxEp(maxEp);
						m_player.SetMaxHp(maxHp);

						long timestamp = System.currentTimeMillis();
						// Leveling up refills HP and EP to the new maximums with one shared
						// timestamp.
						m_player.SetEp(maxEp, timestamp);
						m_player.SetHp(maxHp, timestamp);

						m_player.SetXp(response.getXp(), timestamp);
						m_player.SetDigRange(response.getDigRange());
						m_player.SetScanRange(response.getScanRange());
						m_player.SetNextLevelXp(response.getNextLevelXp());

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("New level", String.valueOf(response.getNewLevel()));
							FlurryUtil.LogEvent("Level up.", dict);

							if (response.getNewLevel() == 2) {
								AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_USER_REACHED_LEVEL_2);
							}
						}

						// The EP costs of dig, scan and mini teleport are static in GameView, so
						// each cost sent in the reply changes it for every user of those fields.
						if (response.hasEpCostDig()) {
							int epCostDig = response.getEpCostDig();
							GameView.DIG_EP_COST = epCostDig;
						}

						if (response.hasEpCostScan()) {
							int epCostScan = response.getEpCostScan();
							GameView.SCAN_EP_COST = epCostScan;
						}

						if (response.hasEpCostMiniTeleport()) {
							int epCostMiniTeleport = response.getEpCostMiniTeleport();
							GameView.MINI_TELEPORT_EP_COST = epCostMiniTeleport;
						}

						// Storage is resized only once the inventory has been built, and only when
						// the height changed. A change of width alone is not checked.
						if (m_inventory.IsInit()) {
							int storageHeight = response.getStorageHeight();
							if (m_inventory.GetStoragesHeight() != storageHeight) {
								int storageWidth = response.getStorageWidth();
								int storageHeight2 = response.getStorageHeight();
								int shopStorageWidth = response.getOnlineStorageWidth();
								int shopStorageHeight = response.getOnlineStorageHeight();

								m_inventory.InitStoragesSize(storageWidth, storageHeight2, shopStorageWidth, shopStorageHeight);
							}
						}

						// A visible action radius is redrawn at the new ranges.
						if (m_gameFrameView.IsShowingActionRadius()) {
							m_gameView.SetActionRadius(true, m_gameFrameView.GetActionState());
						}

						m_gameFrameView.UpdateResurrectionLayout();

						// Kept in the static field so achievement dialogs can remove and re-post
						// it. It clears the field when it runs, so it shows once.
						m_showLevelUpRunnable = new Runnable() {
							public void run() {

								m_gameFrameView.GetTopPanelView().UpdateHpText(true);

								m_gameFrameView.OpenLevelUpDialogView(response);

								// Cleared so a later achievement dialog does not post the level-up
								// dialog again.
								m_showLevelUpRunnable = null;
							}
						};
						// The 3000 ms delay leaves room for the achievement updates that may
						// arrive with the level-up.
						GameActivity.m_handler.postDelayed(m_showLevelUpRunnable, 3000);
					} else {
						// Another user's level-up goes to both views.
						m_gameView.OnUserLevelUp(response);
						m_gameFrameView.OnUserLevelUp(response);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (VIEWPORT_USER_LOGGED_IN == messageId) {
				try {
					ViewportUserLoggedIn response;

					if (messageAfterProcess != null) {
						response = (ViewportUserLoggedIn) messageAfterProcess;
					} else {
						response = ViewportUserLoggedIn.parseFrom(msg);
					}

					m_gameView.OnUserLoggedIn(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (VIEWPORT_USER_LOGGED_OUT == messageId) {
				try {
					ViewportUserLoggedOut response = ViewportUserLoggedOut.parseFrom(msg);
					m_gameView.OnUserLoggedOut(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (WORLD_CREATURE_ATTACK == messageId) {
				try {
					WorldCreatureAttack response;
					if (messageAfterProcess != null) {
						response = (WorldCreatureAttack) messageAfterProcess;
					} else {
						response = WorldCreatureAttack.parseFrom(msg);
					}

					long userId = m_player.GetId();
					// Only attacks on the player reach the UI, the list and the analytics.
					if (userId == response.getAttackeeId()) {
						m_gameFrameView.OnAttackStart(GameObject.Type.CREATURE, response.getWorldCreatureId());

						// A dead player does not add the attacker to the list.
						if (m_player.GetHp() > 0) {
							LastAttackers.GetInstance().AddCreatureAttacker(response);
							m_gameFrameView.LastEnemiesListUpdated();
						}

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Creature");

							if (response.hasName()) {
								StringTable stringTable = StringTable.GetInstance();
								String name = stringTable.GetString(response.getName());
								dict.put("Creature's name", name);
							}

							ResponseAttackTarget attackTarget = response.getAttackTarget();
							dict.put("Offense area", AttackTargetEnum.getStringValue(attackTarget.getTarget()));

							// Unlike player attacks, the defense target is read here without a
							// presence check.
							ResponseAttackTarget defenseTarget = response.getDefenseTarget();
							dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));

							int damage = response.getDamage();
							dict.put("Damage", String.valueOf(damage));

							FlurryUtil.LogEvent("Player attacked by elf/creature.", dict);

							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player killed by an elf/creature.", dict);
							}
						}
					}

					// Recorded for any target, after the player-specific handling.
					m_gameView.AddWorldCreatureAttack(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (WORLD_CREATURES_WAKE_UP == messageId) {
				try {
					WorldCreaturesWakeUp response = WorldCreaturesWakeUp.parseFrom(msg);
					Vector<WorldCreature> creatures = response.getCreatures();
					if (creatures != null && creatures.size() > 0) {
						for (WorldCreature worldCreature : creatures) {
							m_gameView.WakeUpWorldCreature(worldCreature);
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (WORLD_CREATURE_WAKE_UP_AND_ATTACKED == messageId) {
				try {
					WorldCreatureWakeUpAndAttacked response = WorldCreatureWakeUpAndAttacked.parseFrom(msg);

					m_gameView.WakeUpWorldCreature(response.getCreature());

					AttackCreatureResponse attackCreatureRepsonse = response.getAttackInfo();
					// Stamped one millisecond after the current time.
					m_gameView.AddAttackCreature(attackCreatureRepsonse, System.currentTimeMillis() + 1);

					long userId = m_player.GetId();
					// Only the player's own attack sets the cooldown.
					if (attackCreatureRepsonse.getAttackerId() == userId) {
						m_gameFrameView.SetCoolDown(attackCreatureRepsonse
								.getCooldownInterval());
						WorldCreatureObject object = m_gameView
								.GetWorldCreatureObject(attackCreatureRepsonse
										.getWorldCreatureId());
						if (object != null) {
							LastAttackers.GetInstance().AddCreatureAttacked(
									object);
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (LOGGED_IN_FROM_SOMEWHERE_ELSE == messageId) {
				try {
					LoggedInFromSomewhereElse.parseFrom(msg);

					// Disconnected first, so nothing from this session is processed while the
					// dialog is shown.
					m_connectionManager.Disconnect();

					// Read by onStop, which skips the viewport unregister because the connection
					// is gone.
					m_loggedInFromSomeWhereElse = true;
					ShowDialog(DialogId.LOGGED_IN_FROM_SOMEWHERE_ELSE);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			}

			return messageReceived;
		}
	}

	/**
	 * Shows one finished achievement with its icon, name and reward line, and plays the
	 * achievement sound. Closing, cancelling or opening the details of the last dialog rebuilds
	 * the achievement views and posts any pending level-up dialog 2000 ms later. Earlier dialogs
	 * in the same batch only close.
	 */
	private void showAchievementFinishDialog(final Achievement achievement, final boolean lastOne) {
		TQDialog.Builder builder = new TQDialog.Builder(this);
		
		builder.SetTitle(getResources().getString(R.string.achivement_finished))
		.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// reinit the achievements view and perform the runnable task
				// if the last achievement is finished
				if (lastOne) {
					// Only the last dialog rebuilds the views and releases the level-up.
					m_gameFrameView.InitAchievementsViews();
					if (m_showLevelUpRunnable != null) {
						m_handler.postDelayed(m_showLevelUpRunnable, 2000);
					}
				}
			
			}
		})
		.SetPositiveButton(R.drawable.info_achievs_btn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Details open in a full-screen translucent dialog. Its view's background is
				// recycled when it closes, and the last one then continues the chain.
				final Dialog achvDialog = new Dialog(GameActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				final AchievementDialogView achievementDialogView = 
								new AchievementDialogView(GameActivity.this.m_context.getApplicationContext()
									,null
									,achvDialog
									,achievement
									,null);
				
				achvDialog.addContentView(achievementDialogView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				
				// The chain continues from the details dialog's dismissal, because the finish
				// dialog was already dismissed to open it.
				achvDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Recycler.RecycleViewBackground(achievementDialogView);
					
						// (re)init the achievements view and perform the runnable task
						// if the last achievement is finished
						if (lastOne) {
							m_gameFrameView.InitAchievementsViews();
							if (m_showLevelUpRunnable != null) {
								m_handler.postDelayed(m_showLevelUpRunnable, 2000);
							}
						}
					}
				});
				
				achvDialog.show();
			}
		})
		.SetOnCancelListener(new DialogInterface.OnCancelListener() {
			
			// Cancel, for example with back, continues the chain like the close button.
			@Override
			public void onCancel(DialogInterface dialog) {
				
				// (re)init the achievements view and perform the runnable task
				// if the last achievement is finished
				if (lastOne) {
					m_gameFrameView.InitAchievementsViews();
					if (m_showLevelUpRunnable != null) {
						m_handler.postDelayed(m_showLevelUpRunnable, 2000);
					}
				}
			}
		});
		
		LinearLayout layout = new LinearLayout(m_context.getApplicationContext());
		
		// The icon is looked up by its resource name. getIdentifier returns 0 when no drawable has
		// that name, and the fallback image is shown.
		int resId = getResources().getIdentifier(achievement.GetIcon(), "drawable", getPackageName());
		ImageView image = new ImageView(m_context);
		
		// A 0 id means the icon was not found.
		if (resId != 0) {
			image.setImageResource(resId);
		} else {
			image.setImageResource(R.drawable.x_image);
		}
		
		layout.addView(image);
		
		TQTextView title = new TQTextView(m_context.getApplicationContext());
		title.setTextColor(Color.parseColor("#f9eac1"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.achv_dialog_name_text_size));
		title.setText(achievement.GetName());
		
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// 10 density-independent pixels, rounded to the nearest pixel. With a scale factor of 1.5,
		// 10 * 1.5 + 0.5 = 15.5 truncates to 15.
		params.leftMargin = (int) (10 * m_resourceManager.GetDensityScaleFactor() + 0.5);
		layout.addView(title, params);
		
		builder.SetContentView(layout);
		
		// Builds the reward line from the non-zero rewards, separated by ", ". XP 50, gold 0 and
		// gems 2 give "+50 XP, +2 " followed by the gems string. With no rewards the message is
		// empty.
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		int xpReward = achievement.GetXpReward();
		int goldReward = achievement.GetGoldReward();
		int gemsReward = achievement.GetGemsReward();
		Resources resources = getResources();
		if (xpReward > 0) {
			isFirst = false;
			sb
			.append("+")
			.append(xpReward)
			.append(" XP");
		}

		if (goldReward > 0) {
			if (!isFirst) {
				sb.append(", ");
			}
			isFirst = false;
			sb
			.append("+")
			.append(goldReward)
			.append(" ")
			.append(resources.getString(R.string.gold));
		}
		
		if (gemsReward > 0) {
			if (!isFirst) {
				sb.append(", ");
			}
			sb
			.append("+")
			.append(gemsReward)
			.append(" ")
			.append(resources.getString(R.string.gems));
		}

		
		// The reward text is the dialog's message, below the icon and name.
		builder.SetMessage(sb.toString());
		
		// Created and shown directly so the achievement sound is attached first.
		TQDialog dialog = builder.Create();

		// The accomplished sound plays when the dialog shows, with no completion listener.
		dialog.SetSoundIdAndOnCompletionListener(R.raw.achivement_accomplished, null);
		dialog.show();
		m_gameFrameView.UpdateAchievementView(achievement.GetId());
	}
	
	/**
	 * Requests the string table for a device language. StringTable maps the language to its locale
	 * string, and an empty result means no table is requested.
	 */
	private void sendGetStringTableRequest(String locale) {
		String localeString = StringTable.GetLocaleString(locale);
		// An empty locale string sends nothing.
		if (!"".equals(localeString)) {
			m_connectionManager.SendGetStringTableRequest(localeString);
		}
	}
	
	/**
	 * Opens the new-game screen. The progress dialog is dismissed and forgotten, the activity is
	 * marked as starting another game screen so onStop keeps the connection, and the listener is
	 * detached.
	 */
	private void startNewGameActivity() {
		if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
			m_connectionProgressDialog.dismiss();
			m_connectionProgressDialog = null;
		}
		Intent intent = new Intent(m_context, NewGameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		m_startingActivity = true;
		m_connectionManager.RemoveListener(m_gameListener);
		// 121 equals CREATE_ACCOUNT_REQUEST, so the result is handled by the create-account branch
		// of onActivityResult.
		startActivityForResult(intent, 121);
	}
	
	/**
	 * Opens the login screen the same way as the new-game screen: flag set, listener detached.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent(m_context.getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		m_startingActivity = true;
		m_connectionManager.RemoveListener(m_gameListener);
		// 212 equals LOGIN_REQUEST (0xd4), so onActivityResult handles the login result.
		startActivityForResult(intent, 212);
	}
	
	/**
	 * Offers the default arena only to a living player who is not already in an arena and has a
	 * default arena in the reply. Yes asks the frame view to enter it by its arena id.
	 */
	private void checkEnterArena(GetUserInfoResponse response) {
		// offer to enter the default arena to a living player outside any arena
		if (!response.hasArenaId() && response.getIsAlive() && response.hasDefaultArena()) {
			ArenaInfo arenaInfo = response.getDefaultArena();
			final Arena arena = arenaInfo.getArena();
			StringBuilder message = new StringBuilder();
			message
			.append(m_resources.getString(R.string.want_to_enter_arena))
			.append(arena.getName())
			.append(m_resources.getString(R.string.arena_with_question_mark));
			
			// The message is the prompt text, the arena name and the question-mark suffix, all
			// concatenated.
			new TQDialog.Builder(this)
			.SetTitle(m_resources.getString(R.string.enter_arena_title))
			.SetMessage(message)
			.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					m_gameFrameView.EnterArena(arena.getArenaId());
				}
			})
			.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.Show();
		}
	}
	
	/**
	 * Offers an update when the server's client version is above 1000. Yes opens the app's page in
	 * a store app. If no activity handles that, the web page for the same package is opened.
	 */
	private void checkNewVersion(int version) {
		// The literal 1000 is the version this build compares against, so a server value of 1001
		// or higher offers the update.
		if (version > 1000) {
			TQDialog.Builder builder = new TQDialog.Builder(this);
			builder.SetTitle(m_resources.getString(R.string.new_version_title))
			.SetMessage(m_resources.getString(R.string.new_version_message))
			.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String appName = GameActivity.this.getPackageName();
					// open the store app, or the store web page if there is none
					try {
						// A missing store app raises ActivityNotFoundException, which leads to the
						// web fallback.
						GameActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
					} catch (ActivityNotFoundException e) {
						GameActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
					}
				}
			})
			.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.Show();
		}
	}
	
	/**
	 * Shows a reminder to register when the stored "need_to_register_warning" flag is true. A
	 * missing key parses as false. After showing, the flag is written as "false" on a background
	 * thread, so the reminder appears once.
	 */
	private void checkNeedToRegister() {
		String needToRegister = DatabaseManager.GetInstance().Select("need_to_register_warning");
		// parseBoolean is true only for "true", ignoring case.
		if (Boolean.parseBoolean(needToRegister)) {
			TQDialog.Builder builder = new TQDialog.Builder(this);
			builder.SetTitle(m_resources.getString(R.string.attention))
			.SetMessage(m_resources.getString(R.string.need_to_register))
			.SetPositiveButton(R.drawable.register_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					m_gameFrameView.OpenRegisterDialog();
				}
			})
			.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.Show();
			
			// the warning is shown only once
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					DatabaseManager.GetInstance().Replace("need_to_register_warning", "false");
				}
			}).start();
		}
	}
	
	/**
	 * Finishes setup from a user-info reply. It creates the player, applies EP costs and the
	 * timers, decides the real location, adds the player and home icon, and restores the dead
	 * state, cooldown and targets. It requests achievements and storage, centers the map or
	 * registers the viewport, starts the loop, marks init finished, dismisses the connection
	 * dialogs, starts location updates and requests chat history. With afterLogin it also starts
	 * the register and version checks.
	 */
	private void onGetUserInfoResponse(GetUserInfoResponse response, boolean afterLogin) {
		// Cleared first, so later user-info replies count as refreshes, not logins.
		m_firstLogin = false;
		m_player = Player.GetInstance();
		m_player.SetId(m_connectionManager.GetUserId());
		
		if (response.hasEpCostDig()) {
			GameView.DIG_EP_COST = response.getEpCostDig();
		}
		if (response.hasEpCostScan()) {
			GameView.SCAN_EP_COST = response.getEpCostScan();
		}
		// Without a server value, the mini teleport costs min(10, level * 2). Level 3 costs 6, and
		// level 7 or higher costs 10.
		if (response.hasEpCostMiniTeleport()) {
			GameView.MINI_TELEPORT_EP_COST = response.getEpCostMiniTeleport();
		} else {
			GameView.MINI_TELEPORT_EP_COST = Math.min(10, response.getLevel() * 2);
		}
		
		// The daily bonus button is only made visible here; it is hidden elsewhere.
		if (response.hasHasDailyBonus() && response.getHasDailyBonus()) {
			m_gameFrameView.SetDailyBonusVisibilty(View.VISIBLE);
		}
		if (response.hasArenaId()) {
			m_gameFrameView.SetExitArenaButtonVisible(View.VISIBLE);
		} else {
			m_gameFrameView.SetExitArenaButtonVisible(View.GONE);
		}
		if (response.hasTeleportedUntil()) {
			m_gameFrameView.SetTeleportTimer(response.getTeleportedUntil());
		} else {
			m_gameFrameView.SetTeleportTimer(0L);
		}
		if (response.hasInvisibleUntil()) {
			m_gameFrameView.SetCloakingTimer(response.getInvisibleUntil());
		} else {
			m_gameFrameView.SetCloakingTimer(0L);
		}
		
		// The player is built from the reply before its position is read below.
		m_player.Init(m_inventory, response);
		
		// the real location is the device location if known, otherwise derived from the response
		Location currentLocation = m_locationListener.GetLocation();
		// The device's fix is used if there is one. Otherwise, a player who has not teleported
		// takes a copy of their game position, and a teleported one takes the reply's
		// teleportation coordinates.
		if (currentLocation != null) {
			m_player.SetRealLocation(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
		} else if (!m_player.IsTeleported()) {
			m_player.SetRealLocation((GeoPoint) m_player.GetGeoPoint().clone());
		} else {
			m_player.SetRealLocation(new GeoPoint(response.getTeleportationLatitude(), response.getTeleportationLongitude()));
		}
		
		m_gameView.AddPlayerObject();
		m_gameView.AddHomeIconObject();
		
		// A dead player gets the resurrect button, and the dead pin is placed where they died: the
		// teleported position or the real location.
		if (!m_player.IsAlive()) {
			m_gameFrameView.EnableRessurectButton();
			if (m_player.IsTeleported()) {
				m_gameView.SetDeadElfPinGeoPoint(m_player.GetGeoPoint());
			} else {
				m_gameView.SetDeadElfPinGeoPoint(m_player.GetRealLocation());
			}
		}
		
		int cooldown = 0;
		if (response.hasCooldownInterval()) {
			cooldown = response.getCooldownInterval();
		}
		// The saved attack target is used; the head is the default when none is stored.
		int attackTarget = AttackTarget.AttackTargetEnum.HEAD;
		String target = m_databaseManager.Select("attack_target");
		if (target != null && target.length() > 0) {
			// A stored value must be numeric; other text makes parseInt throw
			// NumberFormatException.
			attackTarget = Integer.parseInt(target);
		}
		m_gameFrameView.SetCooldownAndTargets(cooldown, response.getDefenseTarget().getTarget(), attackTarget);
		
		// Taken only while resumed, so a reply that arrives in the background does not keep the
		// screen on.
		if (m_isResumed && !m_wakeLock.isHeld()) {
			m_wakeLock.acquire();
		}
		
		// A refresh, not a login, fetches the string table when StringTable says it is needed.
		if (!afterLogin && StringTable.GetInstance().IsGetStringTableRequired()) {
			String locale = Locale.getDefault().getLanguage();
			sendGetStringTableRequest(locale);
		}
		
		if (response.hasLastFinishedAchievementId()) {
			AchievementsManager.GetInstance().SetLastFinishedAchievementId(response.getLastFinishedAchievementId());
		}
		
		// After login: the arrow animation starts, the register reminder follows 3000 ms later,
		// and the version check runs once per activity.
		if (afterLogin) {
			m_gameFrameView.StartArrowAnimation();
			m_gameFrameView.SetAddBouncingArrows(View.INVISIBLE);
			// Delayed so the reminder does not cover the first screen right away.
			m_handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkNeedToRegister();
				}
			}, 3000);
			// Only when the reply has a version, and only once.
			if (response.hasClientVersion() && !m_checkedVersion) {
				checkNewVersion(response.getClientVersion());
				m_checkedVersion = true;
			}
		}
		
		// Achievements and storage are refreshed after every user info. The inventory is marked
		// for rebuilding until GET_USER_STORAGE_RESPONSE arrives.
		m_connectionManager.SendGetUserAchvsRequest();
		m_inventory.SetInitRequired();
		m_connectionManager.SendGetUserStorage();
		
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		// Three cases. The first user info centers the map on the player, or on the real location
		// if dead, and taps center. A plain refresh outside the tutorial only re-registers the
		// viewport. A relogin or the end of the tutorial recenters again and clears
		// m_afterRelogin.
		if (!m_addedMainLayout) {
			m_addedMainLayout = true;
			if (m_player.IsAlive()) {
				m_mapController.setCenter(m_player.GetGeoPoint());
			} else {
				m_mapController.setCenter(m_player.GetRealLocation());
			}
			m_centerButton.performClick();
		} else if (!m_afterRelogin && !tutorialManager.IsRunning()) {
			// The map is left where it is; the viewport is refreshed so the objects around it are
			// reloaded.
			m_tqMapListener.RegisterViewPort();
		} else {
			// The relogin flag is consumed here.
			m_afterRelogin = false;
			if (m_player.IsAlive()) {
				m_mapController.setCenter(m_player.GetGeoPoint());
			} else {
				m_mapController.setCenter(m_player.GetRealLocation());
			}
			m_centerButton.performClick();
		}
		
		// Posted only when the loop is not already running, so repeated user info never starts a
		// second loop.
		if (!m_gameLoopRunning) {
			m_handler.postDelayed(m_timerTask, 100);
			m_gameLoopRunning = true;
		}
		
		// Setup is complete: onResume now takes the wake lock and onStop tears down.
		m_initFinished = true;
		m_gameFrameView.SetGotUserInfo(true);
		
		// Whichever connection dialog is showing, progress or lost, is dismissed and forgotten.
		if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
			m_connectionProgressDialog.dismiss();
			m_connectionProgressDialog = null;
		} else if (m_connectionDialog != null && m_connectionDialog.isShowing()) {
			m_connectionDialog.dismiss();
			m_connectionDialog = null;
		}
		
		m_gameFrameView.ShowActionRadius();
		m_gameFrameView.EnableAttacksButton(true);
		
		StoreDialog storeDialog = m_gameFrameView.GetStoreDialog();
		if (storeDialog != null && storeDialog.isShowing()) {
			storeDialog.UpdateGoldAndGems();
		}
		
		// A new session has no arena teleport pending, so location updates are allowed again.
		m_sendingTeleportToArenaRequest = false;
		// Location updates start only now that the player exists, because the listener writes to
		// the player.
		m_locationListener.StartListening(m_gameLocationListener, null);
		
		// Chat history is requested last; GET_CHAT_HISTORY_RESPONSE fills the chat store.
		GetChatHistoryRequest request = GetChatHistoryRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(m_connectionManager.GetUserId())
				.build();
		m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_CHAT_HISTORY_REQUEST, request);
	}

	// init the game,the listeners,graphic interfaces
	private class InitTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Called after onStop cancels an unfinished task. The partly built layout is emptied and
		 * the activity finishes, and a later start rebuilds from onCreate.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			m_mainLayout.removeAllViews();
			finish();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Adds the map, game view and frame view in that order, bottom to top. Then it creates
			// the game and location listeners, loads achievements and the string table, sets up
			// help and checks the retention dates. Nine progress steps are published.
			initMapView();
			// Children from an earlier run are removed, so the views are never added twice.
			if (m_mainLayout.getChildCount() > 0) {
				m_mainLayout.removeAllViews();
			}
			// The map fills the layout at the bottom, with the game view and the frame view drawn
			// above it in the order added.
			m_mainLayout.addView(m_mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			publishProgress(++m_progress);
			m_mainLayout.addView(m_gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			publishProgress(++m_progress);
			m_mainLayout.addView(m_gameFrameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			publishProgress(++m_progress);
			// Created here, so the listener exists before onPostExecute adds it to the connection
			// manager.
			m_gameListener = new GameListener();
			publishProgress(++m_progress);
			// Handles each device location fix. During the tutorial fixes are ignored. Otherwise
			// the real location is updated, and a move is sent only when user info is loaded, the
			// player is alive and no arena teleport is pending. A teleported player only moves
			// locally, and a player in an arena does not move. Otherwise the new position and
			// bearing are sent, and the map and walk achievement follow.
			m_gameLocationListener = new MyLocationListener.Listener() {

				@Override
				public void OnLocationChanged(double latitude, double longitude) {
					// The tutorial drives the position itself, so device fixes are not applied.
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					if (tutorialManager.IsRunning()) {
						return;
					}
					// Reduced with the same LocationCalc call as server positions, so distances
					// compare like with like.
					double latitude1 = LocationCalc.ReduceDigitsAfterPoint(latitude);
					double longitude1 = LocationCalc.ReduceDigitsAfterPoint(longitude);
					GeoPoint newRealPositon = new GeoPoint(latitude1, longitude1);
					// The real location is always updated, even when no update is sent.
					m_player.SetRealLocation(newRealPositon);
					// check first that we got the user info
					if (m_gameFrameView.IsGotUserInfo() && m_player.GetHp() > 0 && !m_sendingTeleportToArenaRequest) {
						GeoPoint currentGeoPoint = m_player.GetGeoPoint();
						int distanceInMeters = currentGeoPoint.distanceTo(newRealPositon);
						// A move over 20 m, or a pending forced update, is sent. A 15 m jitter
						// without the forced flag is ignored.
						if (distanceInMeters > 20 || m_player.GetNeedsToUpdateLocation()) {
							boolean isTeleported = m_player.IsTeleported();
							boolean isInArena = m_player.IsInArena();
							// A teleported player moves only locally. A player in an arena keeps
							// their position.
							if (isTeleported || isInArena) {
								if (!isInArena)
									m_player.SetGeoPoint(newRealPositon);
							} else {
								// The bearing from the old to the new position is reduced to
								// LocationCalc's bearing value and sent with the coordinates.
								int bearingEnum = LocationCalc.GetBearing(currentGeoPoint.bearingTo(newRealPositon));
								// The player moves only once the update was handed to the
								// connection. If sending fails, the next fix tries again.
								if (m_connectionManager.UpdateLocation(latitude1, longitude1, bearingEnum)) {
									m_player.SetNeedsToUpdateLocation(false);
									m_player.SetGeoPoint(newRealPositon);
									m_player.SetBearing(bearingEnum, m_player.GetState());
									m_gameView.OnPlayerLocationChanged();
									if (!m_tqMapListener.IsScrolled()) {
										m_centerButton.performClick();
									}
									// The first fix after a start, and jumps over 200 m, do not
									// count as walking. For example, a 35 m move counts, and a 250
									// m jump is sent but not counted.
									if (!m_isFirstLocationChanged && distanceInMeters <= 200) {
										String distanceInMetersStr = String.valueOf(distanceInMeters);
										AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.WALK,
												distanceInMetersStr);
										Map<String, String> map = FlurryUtil.GetClearedMap();
										map.put("Distance", distanceInMetersStr);
										FlurryUtil.LogEvent("Player walk.", map);
									}
								}
							}
						}
					}
					// Cleared after the first fix whatever happened, including fixes that were not
					// sent.
					if (m_isFirstLocationChanged)
						m_isFirstLocationChanged = false;
				}

			};
			publishProgress(++m_progress);
			AchievementsManager mgr = AchievementsManager.GetInstance();
			// Loads the achievement definitions from the raw resource. The progress callback is
			// registered only if loading succeeded.
			boolean initialized = mgr.Init(getResources(), R.raw.achievements);
			publishProgress(++m_progress);
			// If loading fails, no callback is registered and progress is never sent to the
			// server.
			if (initialized) {
				mgr.SetAchievementCallback(new AchievementsManager.AchievementCallback() {
					
					// Sends one update request covering every active achievement that the server
					// has not yet activated, or whose flag in achievementsStartedChallenge is set;
					// the flags line up with the active list by index. Finished ones carry their
					// rewards and the last finished id, and name the next achievement to activate.
					// The request is sent even when no achievement was added.
					@Override
					public void OnAchievementsProgress(boolean[] achievementsStartedChallenge) {
						AchievementsManager mgr = AchievementsManager.GetInstance();
						ArrayList<Achievement> activatedAchievementsList = mgr.GetActiveAchievements();
						UpdateUserAchvsRequest.Builder updateUserAchvsRequest = UpdateUserAchvsRequest.newBuilder()
								.setSessionId(m_connectionManager.GetSessionId())
								.setUserId(m_connectionManager.GetUserId());
						// Starts from the highest finished id known so far, and only increases
						// within this request.
						int  lastFinishedAchievementId = mgr.GetLastFinishedAchievementId();
						int xp = m_player.GetXP();
						int activatedAchievementsNum = activatedAchievementsList.size();
						for (int i = 0; i < activatedAchievementsNum; i++) {
							Achievement achievement = activatedAchievementsList.get(i);
							if (achievement.IsFinished())
								xp += achievement.GetXpReward();
						}
						// The level is projected from XP plus the rewards of every finished
						// achievement. For example, 90 XP plus a 20 XP reward gives the level for
						// 110, so the next achievement is picked for the level about to be
						// reached.
						int level = Consts.GetUserLevel(xp);
						// -1 means nothing was picked yet. Each pick is passed to the next lookup,
						// so two achievements that finish in one request do not name the same next
						// one.
						int lastActivatedAchievementId = -1;
						for (int i = 0; i < activatedAchievementsNum; i++) {
							Achievement achievement = activatedAchievementsList.get(i);
							// Skips achievements the server already knows, unless their progress
							// flag is set.
							if (!achievement.GetIsActivatedOnServer() || achievementsStartedChallenge[i]) {
								int achId = achievement.GetId();
								UpdateUserAchv.Builder updateUserAchv = UpdateUserAchv.newBuilder().setAchvId(achId)
										.setIsActivatedOnServer(achievement.GetIsActivatedOnServer())
										.setAmount(achievement.GetAmount()).setProgress(achievement.GetProgress())
										.setTasksProgress(achievement.GetTasksProgress());
								if (achievement.IsFinished()) {
									updateUserAchv.setXp(achievement.GetXpReward()).setGold(achievement.GetGoldReward())
											.setGems(achievement.GetGemsReward());
									// The request carries the last finished id only when it rose
									// during this call.
									if (achId > lastFinishedAchievementId) {
										lastFinishedAchievementId = achId;
										updateUserAchvsRequest
												.setLastFinishedAchievementId(lastFinishedAchievementId);
									}
									// A result of -1 means no next achievement is available, and
									// nothing is named.
									int nextAchievementId = mgr.GetNextAchievementId(level, lastFinishedAchievementId,
											lastActivatedAchievementId);
									if (nextAchievementId != -1) {
										updateUserAchv.setNextActiveAchvId(nextAchievementId).setNextActiveAchvAmount(0);
										lastActivatedAchievementId = nextAchievementId;
									}
								}
								// Each achievement is added to the request whether it finished or
								// not.
								updateUserAchvsRequest.addElementAchvs(updateUserAchv.build());
							}
						}
						// Built and sent as one message; the reply arrives as
						// UPDATE_USER_ACHVS_RESPONSE.
						UpdateUserAchvsRequest updateUserAchvsRequest1 = updateUserAchvsRequest.build();
						m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_ACHVS_REQUEST,
								updateUserAchvsRequest1);
					}
				});
			}
			publishProgress(++m_progress);
			// The string table is loaded before the help dialog is set up.
			StringTable.GetInstance().Init();
			publishProgress(++m_progress);
			HelpDialog.Init(GameActivity.this);
			publishProgress(++m_progress);

			try {
				// Compares today's date, formatted as MM-dd-yyyy, with the stored TomorrowDate and
				// NextWeekDate. A match fires the day-1 or day-7 retention event and clears that
				// key, so each event fires once. Any exception is sent to Flurry instead of
				// failing init.
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat curFormater = new SimpleDateFormat("MM-dd-yyyy");
				String todayDate = curFormater.format(calendar.getTime());

				String oldDate1 = DatabaseManager.GetInstance().Select("TomorrowDate");
				String oldDate2 = DatabaseManager.GetInstance().Select("NextWeekDate");

				// A missing or empty stored date never matches.
				if (oldDate1 != null && todayDate != null && !"".equals(oldDate1) && todayDate.equals(oldDate1)) {
					AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_DAY_1_RETENTION);
					DatabaseManager.GetInstance().Replace("TomorrowDate", "");
				}
				if (oldDate2 != null && todayDate != null && !"".equals(oldDate2) && todayDate.equals(oldDate2)) {
					AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_DAY_7_RETENTION);
					DatabaseManager.GetInstance().Replace("NextWeekDate", "");
				}
			} catch (Exception ex) {
				FlurryUtil.OnError("Error.", "error checking retention dates" + ex.getStackTrace(),
						"GameActivity");
			}
			return null;
		}

		/**
		 * Runs on the UI thread and sets the bar to the published step count.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			m_progressBar.setProgress(values[0]);
		}

		/**
		 * A cancelled task finishes the activity. Otherwise it marks the views as built and adds
		 * the listener before Connect, so OnConnected is not missed. It hides the progress bar,
		 * shows the connecting dialog and starts the music.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				finish();
				return;
			}
			// From now on, onStart reattaches instead of running InitTask again.
			m_finishOnCreate = true;
			// The listener must be registered before Connect, or the connect callbacks would reach
			// no one.
			m_connectionManager.AddListener(m_gameListener);
			m_connectionManager.Connect();
			m_progressBar.setVisibility(View.GONE);
			ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
			// MediaManager is set up here, after the views, and the music starts during
			// connecting.
			MediaManager.GetInstance().Init(m_context);
			MediaManager.GetInstance().PlayMusic();
			// Checked again after the setup calls, so a cancel that arrived meanwhile still
			// finishes the activity.
			if (isCancelled()) {
				finish();
				return;
			}
		}

	}
}
