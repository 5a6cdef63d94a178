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

/**
 * Main game screen: hosts the map, the game view and the game frame, and runs
 * the game loop.
 */
public class GameActivity extends Activity
{

	public enum DialogId
	{
		CONNECTION_PROGRESS_DIALOG, CONNECTION_LOST_DIALOG, GPS_NETWORK_NOT_ACTIVATED_DIALOG, EXIT_GAME_DIALOG, LOGGED_IN_FROM_SOMEWHERE_ELSE
	}

	private static final int VERSION = 1000;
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

	public static final String LOCK_NAME_STATIC = "com.evdarix.tq.GameActivity";
	public static final long MAIN_TIMER_INTERVAL = 100;
	protected static final long MIN_TIME_TO_UPDATE_LOCATION = 5000;

	static boolean m_centeringMap = false;

	private Resources m_resources;
	private int m_progress;
	public static final Handler m_handler = new Handler();
	private static final long GET_HP_EP_INTERVAL = 10 * 60 * 1000; // 10 minutes in ms
	private static final boolean ENABLE_CHARTBOOST = true;
	private static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
	private static final String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
	public final static int CREATE_ACCOUNT_REQUEST = 121;
	public final static int LOGIN_REQUEST = 0xd4;
	private DatabaseManager m_databaseManager;
	public static Runnable m_showLevelUpRunnable;

	private ConnectionManager m_connectionManager;

	private boolean m_initFinished;
	private InitTask m_initTask;
	private PowerManager.WakeLock m_wakeLock;
	private ProgressBar m_progressBar;
	public static int m_width;
	public static int m_height;
	private FrameLayout m_mainLayout;
	private boolean m_splashScreenOn;

	public static boolean m_launchingMarketActivity = false;
	public static boolean m_sendingTeleportToArenaRequest = false;

	private Context m_context;
	private boolean m_gameLoopRunning;
	private boolean m_isFirstLocationChanged;
	private boolean m_loginFinished;
	private boolean m_finishOnCreate;

	private boolean m_addedMainLayout;
	private boolean m_logOutFlag;

	public static MapView m_mapView;
	static GeoPoint m_screenGeoPoint;
	static DelayedMapListener m_mapListener;
	private ResourceManager m_resourceManager;
	private GameFrameView m_gameFrameView;
	public static GameView m_gameView;
	private ButtonView m_centerButton;
	private MapController m_mapController;
	private long m_lastGetHpAndEpRequest;
	private Inventory m_inventory;
	private boolean m_afterRelogin;
	static boolean m_waitingforEP = false;
	static int m_epToSubstract = 0;
	private Chartboost m_cb;
	private MyLocationListener m_locationListener;
	private Player m_player;
	private boolean m_startingActivity;
	private boolean m_afterRestart;
	private TQMapListener m_tqMapListener;
	private MyLocationListener.Listener m_gameLocationListener;
	private GameListener m_gameListener;
	private TQProgressDialog m_connectionProgressDialog;
	private boolean m_loggedInFromSomeWhereElse = false;
	private TQDialog m_gpsNetworkDialog;
	private TQDialog m_exitGameDialog;
	private TQDialog m_connectionDialog;
	private boolean m_firstLogin = false;
	private boolean m_adXIsUpdate;
	private boolean m_checkedVersion = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setting height and width.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_height = dm.heightPixels;
		m_width = dm.widthPixels;

		setContentView(R.layout.splashscreen);
		m_splashScreenOn = true;
		m_context = getApplicationContext();
		m_resources = m_context.getResources();
		m_loginFinished = false;
		m_finishOnCreate = false;
		m_addedMainLayout = false;
		m_logOutFlag = false;
		m_afterRelogin = false;

		Consts.Init(getResources());
		FlurryUtil.Init(getResources());
		Fonts.Init(getAssets());

		m_databaseManager = DatabaseManager.GetInstance();
		m_databaseManager.Init(m_context);
		m_databaseManager.Open();
		
		// AdX is told this run is an update unless it is the first launch.
		if(isFirstLaunch())
		{
			m_adXIsUpdate = false;
		}
		else
		{
			m_adXIsUpdate = true;
		}
		
		if(ENABLE_ADX)
		{
			AdXUtil.getAdXConnectInstance(getApplicationContext(),m_adXIsUpdate,0);
			AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_EVENT_GAME_LAUNCH);
		}

		// Creating the Chartboost info.
		try
		{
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

		m_locationListener = MyLocationListener.GetInstance();
		m_locationListener.Init(m_context);

		m_startingActivity = false;
		m_mainLayout = new FrameLayout(m_context);
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// Acquired in onResume and released in onPause. It is never held while the activity is
		// paused.
		m_wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, LOCK_NAME_STATIC);

		m_progress = 0;
		m_progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// Fourteen steps in total. onCreate advances five of them.
		m_progressBar.setMax(14);

		m_gameLoopRunning = false;
		m_initFinished = false;

		m_progressBar.setProgress(++m_progress);

		// Init the resource manager.
		m_resourceManager = ResourceManager.GetInstance();
		m_resourceManager.Init(m_context);

		m_progressBar.setProgress(++m_progress);

		m_mapView = new MapView(m_context, 256);
		m_mapView.setMultiTouchControls(true);

		m_gameFrameView = new GameFrameView(this);
		m_inventory = new Inventory(this, m_gameFrameView);

		m_progressBar.setProgress(++m_progress);

		m_gameFrameView.Init(m_inventory);
		m_centerButton = m_gameFrameView.GetCenterButton();
		m_centerButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TutorialManager tutorialManager = TutorialManager.GetInstance();

				// During the tutorial, the click acts only if the tutorial accepts the
				// CLICK_ON_CENTER_MAP event.
				if(!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CENTER_MAP))
				{
					// centering the map on the player position.
					m_screenGeoPoint = m_player.GetGeoPoint();
					// With no player position the click does nothing.
					if(m_screenGeoPoint != null)
					{
						m_gameView.SetIsScrolling(true);
						m_centeringMap = true;
						// Detaching the listener keeps the animated pan from reaching
						// TQMapListener through the map listener. m_centeringMap marks that a
						// centering is in progress.
						m_mapView.setMapListener(null);
						m_mapController.animateTo(m_screenGeoPoint);

						if(v.isShown() || m_gameFrameView.CenterButtonIsVissible())
						{
							m_gameFrameView.ToggleCenterButton(false);
						}
					}
				}
			}
		});

		m_gameView = new GameView(this, m_mapView, m_gameFrameView);
		m_gameFrameView.SetActionState(GameFrameView.State.CURSOR);

		m_progressBar.setProgress(++m_progress);

		m_tqMapListener = new TQMapListener(m_gameView, m_mapView);
		m_mapListener = new DelayedMapListener(m_tqMapListener);

		m_gameView.SetTQMapListener(m_tqMapListener);

		m_progressBar.setProgress(++m_progress);

		// Starting the clock here makes the first HP/EP refresh happen ten minutes after creation
		// rather than on the first tick.
		m_lastGetHpAndEpRequest = System.currentTimeMillis();

		m_connectionManager = ConnectionManager.GetInstance();
		m_connectionManager.SetContext(m_context);

		TQToast.Init(m_context);

		m_afterRestart = false;

		setBillingBroadcastReciever(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		TQToast.cancel();

		if(m_mainLayout != null)
		{
			int childCount = m_mainLayout.getChildCount();
			// Children of the main layout get the key first, and the first one returning true
			// consumes it.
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

		// Only the initial press of Back counts, so holding the key does not reopen the exit
		// dialog. Back is always consumed: the tutorial handles it, or else the exit dialog is
		// shown.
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(CREATE_ACCOUNT_REQUEST == requestCode || LOGIN_REQUEST == requestCode)
		{
			m_startingActivity = false;
			if(Activity.RESULT_OK == resultCode)
			{
				m_loginFinished = true;

				// The main layout replaces the splash only once. The splash view is fetched before
				// setContentView so its background can be recycled afterwards.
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
				// Any failed or cancelled login ends the game: system sounds are muted, the
				// connection is dropped and the activity finishes.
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
			// Results with any other request code also finish the activity.
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			finish();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			TQToast.cancel();
		}

		return super.dispatchTouchEvent(ev);
	} // dispatchTouchEvent

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Every configuration change forces portrait again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void LogOut(boolean startLoginActivity, boolean disableAutoLogin)
	{
		m_waitingforEP = false;
		m_epToSubstract = 0;
		MediaManager.GetInstance().StopCombatMusic();
		ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
		// Consumed in onStop, where it causes the player to be recycled.
		m_logOutFlag = true;
		m_tqMapListener.ResetBoundingBox();

		if(disableAutoLogin)
		{
			// Auto-login is stored as the string "false", not a boolean.
			DatabaseManager.GetInstance().Replace("auto_login", "false");
		}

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

		if(startLoginActivity)
		{
			// When startLoginActivity is false, the caller decides what follows the logout.
			startNewGameActivity();
		}
	}

	public void StartCreateAccountActivity(boolean removeLogin, boolean returnToGame)
	{
		Intent intent = new Intent(m_context, CreateAccountActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("removeLogin", removeLogin);
		intent.putExtra("returnToGame", returnToGame);
		m_startingActivity = true;
		// The game listener is detached while the account screen runs. onResume re-adds it after a
		// successful result.
		m_connectionManager.RemoveListener(m_gameListener);
		startActivityForResult(intent, CREATE_ACCOUNT_REQUEST);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// m_afterRestart is set only when the main layout already exists, not on a restart from
		// the splash screen.
		if(m_addedMainLayout)
		{
			m_afterRestart = true;
		}
	}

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

		m_isFirstLocationChanged = true;

		// Without GPS or network only the dialog is shown. No init or connection happens in that
		// case.
		if(!m_locationListener.IsGpsOrNetworkEnabled())
		{
			ShowDialog(DialogId.GPS_NETWORK_NOT_ACTIVATED_DIALOG);
		}
		else
		{
			if(!m_finishOnCreate)
			{
				m_initTask = new InitTask();
				m_initTask.execute();
			}
			else
			{
				m_connectionManager.AddListener(m_gameListener);

				TutorialManager tutorialManager = TutorialManager.GetInstance();

				if(tutorialManager.IsRunning())
				{
					// The flag keeps the timer from being posted twice. A second post would run
					// two loops and double the tick rate.
					if(!m_gameLoopRunning)
					{
						m_handler.postDelayed(m_timerTask, MAIN_TIMER_INTERVAL);
						m_gameLoopRunning = true;
					}
				}
				else
				{
					// If the connection was lost while stopped, it is reopened behind a progress
					// dialog. After a market trip with the connection kept, the user info is
					// refreshed, or a login is done if the session has ended.
					if(!m_connectionManager.IsConnected())
					{
						m_gameFrameView.SetGotUserInfo(false);
						ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
						m_connectionManager.Connect();
						m_launchingMarketActivity = false;
					}
					else if(m_launchingMarketActivity)
					{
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

	@Override
	protected void onResume()
	{
		super.onResume();

		m_launchingMarketActivity = false;

		FBConnect.PublishInstall(getApplicationContext());

		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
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

		if(m_initFinished)
		{
			// The full wake lock is taken only after init has finished. The isHeld check avoids
			// stacking acquisitions, which onPause releases only once.
			if(m_wakeLock != null && !m_wakeLock.isHeld())
			{
				m_wakeLock.acquire();
			}
		}
		else if(m_loginFinished)
		{
			// The login result is consumed once here. An existing player gets the new user id and
			// is marked as relogged.
			m_loginFinished = false;
			m_connectionManager.AddListener(m_gameListener);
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

	@Override
	protected void onPause()
	{
		super.onPause();

		MediaManager mediaManager = MediaManager.GetInstance();

		// While one of this app's own activities is being started, music keeps playing and the
		// stream is left as is.
		if(!m_startingActivity)
		{
			if(mediaManager.IsMusicPlaying())
			{
				mediaManager.PauseMusic();
			}

			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			mgr.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		}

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

		if(!m_startingActivity)
		{
			MediaManager.GetInstance().StopMusic();
			MediaManager.GetInstance().RealeseAllMediaPlayers();
		}

		// An unfinished InitTask is cancelled and m_finishOnCreate is cleared, so the next onStart
		// runs a fresh InitTask.
		if(m_initTask != null && m_initTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			m_finishOnCreate = false;
			m_initTask.cancel(true);
			m_initTask = null;
		}

		if(m_initFinished)
		{
			if(!TutorialManager.GetInstance().IsRunning())
			{
				m_gameView.RemovePlayerObject();
				m_gameView.RemoveHomeIconObject();

				m_gameView.SetCheckIfPlayerIsDead(false);

				// m_logOutFlag is set by LogOut and consumed here, so the player is recycled only
				// after an explicit logout.
				if(m_logOutFlag)
				{
					m_logOutFlag = false;
					m_player.Recycle();
				}

				m_gameView.RemoveAllGameObjects(true, true);
				m_initFinished = false;
				// The viewport stays registered after a login from elsewhere. The flag is cleared
				// below for the next stop.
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

			// The timer is always removed once init has finished, even while the tutorial runs, so
			// the next onStart can post it again without doubling.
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
				// A normal stop logs out and disconnects. A stop for a market launch only detaches
				// the listener, keeping the connection for onStart to reuse.
				m_connectionManager.RemoveListener(m_gameListener);

				if(m_connectionManager.IsLoggedIn())
				{
					m_connectionManager.LogOut();
				}

				m_connectionManager.Disconnect();
			}
			else if(m_launchingMarketActivity)
			{
				m_connectionManager.RemoveListener(m_gameListener);
			}
		}
		// m_startingActivity covers a single stop only. It is reset here whichever branch ran.
		m_startingActivity = false;
		dismissDialogs();
	}

	private final Runnable m_timerTask = new Runnable()
	{
		public void run()
		{
			// nanoTime measures how long this tick takes; currentTimeMillis is compared against
			// m_lastGetHpAndEpRequest, which is also set from currentTimeMillis.
			final long ticks = System.nanoTime();
			final long currentTime = System.currentTimeMillis();

			// get player's HP & EP from server.
			if(!TutorialManager.GetInstance().IsRunning() && currentTime - m_lastGetHpAndEpRequest >= GET_HP_EP_INTERVAL)
			{
				// Runs at most once per GET_HP_EP_INTERVAL (600000 ms) and never while the
				// tutorial runs. The timestamp is updated after the request, so a skipped tutorial
				// period triggers a request on the first tick after the tutorial ends.
				getUserHpAndEp();
				Player.GetInstance().RemoveOldEnemies();
				m_gameView.RemoveOldEnemiesFromUsers();
				m_lastGetHpAndEpRequest = currentTime;
			}

			Update();
			// Elapsed time is converted from ns to ms, and the next tick is scheduled so ticks
			// start about every 100 ms. The delay never drops below 10 ms. For example, an Update
			// taking 35 ms gives a 65 ms delay, and one taking 120 ms gives 10 ms.
			final long elapsedTicks = (System.nanoTime() - ticks) / 1000000L;
			// Loop every 100 ms. (Update).
			m_handler.postDelayed(this, Math.max((MAIN_TIMER_INTERVAL - elapsedTicks), 10L));
		}
	};
}
