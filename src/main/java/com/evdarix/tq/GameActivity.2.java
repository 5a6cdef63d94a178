package com.evdarix.tq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.billing.BillingReceiver;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.protocol.GetUserHpAndEpRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.chartboost.sdk.Chartboost;
import java.util.List;
import java.util.Map;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class GameActivity extends Activity
{
	public enum DialogId
    {
        CONNECTION_PROGRESS_DIALOG, 
        CONNECTION_LOST_DIALOG, 
        GPS_NETWORK_NOT_ACTIVATED_DIALOG, 
        EXIT_GAME_DIALOG,
        LOGGED_IN_FROM_SOMEWHERE_ELSE
    };
    
    public static GameView m_gameView;
    
    private boolean m_splashScreenOn;
    private boolean m_gameLoopRunning;
    
    private Chartboost m_cb;
    private Resources m_resources;
    
    private MapController m_mapController;
    static DelayedMapListener m_mapListener;
    
    public static MapView m_mapView;
    static GeoPoint m_screenGeoPoint;
    static boolean m_centeringMap = false;
    
    public static final Handler m_handler = new Handler();
    	
    private Context m_context;

    private FrameLayout m_mainLayout;
    
    private GameFrameView m_gameFrameView;
    private Player m_player;
    private DatabaseManager m_databaseManager;
    
    private Inventory m_inventory;
    
    private ResourceManager m_resourceManager;
    
    private TQDialog m_connectionDialog;
    private TQProgressDialog m_connectionProgressDialog;
	private TQDialog m_gpsNetworkDialog;
	private TQDialog m_exitGameDialog;
    
	private TQMapListener m_tqMapListener;
	
	private GameListener m_gameListener;
	private ConnectionManager m_connectionManager;
	
	private boolean m_afterRelogin;

	static boolean m_waitingforEP = false;
	
	static int m_epToSubstract = 0;
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Ad cleanup is wrapped so that an exception there is only logged and the teardown below
    	// still runs.
    	try
    	{
    		m_cb.onDestroy(this);
    	}
    	catch(Exception e)
    	{
    		FlurryUtil.OnError("Error.", "Charboost onDestroy error. " + e.getStackTrace(), "GameActivity");
    	}
    	
    	// The billing receiver component is switched off while the game is closed. DONT_KILL_APP
    	// stops the component change from killing the process before teardown finishes.
    	setBillingBroadcastReciever(false);

    	if(m_gameFrameView != null)
    	{
    		m_gameFrameView.OnDestroy();
    		m_gameFrameView = null;
    	}
    	
    	// Player and ResourceManager are shared instances. They are freed only when this activity
    	// holds a reference to them.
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
        System.runFinalizersOnExit(true);
    	System.gc();
    	// System.exit(0) ends the process here, so any cleanup that must happen has to come before
    	// this line. Static fields such as m_gameView, m_mapView and m_handler do not carry over
    	// into the next launch.
    	System.exit(0);
    }
    
    /**
     * Enables or disables BillingReceiver through PackageManager, so the change persists beyond
     * this activity instance.
     */
    private void setBillingBroadcastReciever(boolean enabled)
    {
    	PackageManager pm  = getPackageManager();
        ComponentName cn = new ComponentName(this.getApplicationContext(), BillingReceiver.class);
        pm.setComponentEnabledSetting(cn,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
    
	public void StartTutorial()
	{
    	TutorialManager tutorialManager = TutorialManager.GetInstance();
    	
    	tutorialManager.Init(this, m_gameFrameView, m_gameListener);
    	tutorialManager.Start(false);
    	
    	// Clears the EP wait flag and the amount to subtract, so the tutorial starts with neither
    	// pending.
    	m_waitingforEP = false;
    	m_epToSubstract = 0;
	}
	
	public void OnTutorialFinished()
	{
		// The flag tracks whether m_timerTask is queued on m_handler, so it is cleared together
		// with the removal.
		if(m_gameLoopRunning)
		{
			m_handler.removeCallbacks(m_timerTask);
			m_gameLoopRunning = false;
		}
		m_afterRelogin = true;
		
    	m_tqMapListener.UnregisterViewPort();
	}
	
	/**
	 * Most dialogs are built once, cached in a field, and re-shown on later calls.
	 * LOGGED_IN_FROM_SOMEWHERE_ELSE is the exception and is rebuilt on every call.
	 */
	public void ShowDialog(DialogId id)
	{
		Resources resources = (GameActivity.this).getResources();
		
		if(id == DialogId.CONNECTION_PROGRESS_DIALOG)
		{
			if(m_connectionProgressDialog == null)
			{
				m_connectionProgressDialog = new TQProgressDialog(GameActivity.this);
				
				// Placement is applied only when the dialog is created. A cached dialog keeps the
				// position it was built with even after the splash screen is gone.
				if(m_splashScreenOn)
				{
					Window window = m_connectionProgressDialog.getWindow();
					WindowManager.LayoutParams wlp = window.getAttributes();

					window.setGravity(Gravity.NO_GRAVITY);
					
					wlp.y = (int)m_resources.getDimension(R.dimen.alert_dialog_y_postion);
					
					window.setAttributes(wlp);
				}
				
				m_connectionProgressDialog.setTitle(resources.getString(R.string.connecting_to_server));
				// The game listener is removed before disconnecting, so it receives no events from
				// the disconnect. Then the activity closes.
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
		           						public void onClick(DialogInterface dialog, int which) 
										{
		           							dialog.dismiss();
		           							
		           							// Retry reconnects and shows the progress dialog
		           							// again. Cancelling that dialog also ends the
		           							// activity.
		           							m_connectionManager.Connect();
		           							
		           							GameActivity.this.ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
		           						}
		           					}
		           	)
		           	.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {
           					// The No button calls cancel rather than dismiss so that the cancel
           					// listener runs and the activity finishes.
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
	            				
    							Intent locationOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    							locationOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							
    							PackageManager packageManager = GameActivity.this.getPackageManager();
    						
    							// The settings screen is resolved first. If no activity handles
    							// the location settings intent, the general settings screen is
    							// opened instead.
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
	    	
			// No combat warning is shown while the tutorial runs, even if the player is in combat.
			boolean inCombat = m_player != null && 
								!tutorialManager.IsRunning() && 
								 m_player.IsInCombat();
			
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
							dialog.dismiss();

							// finish() does not stop execution, so the analytics event below is
							// still logged.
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
				// Title and message are reset on every show because combat state may have changed
				// since the dialog was built. A null title removes the attention heading.
				if(inCombat)
				{
					m_exitGameDialog.setTitle(resources.getString(R.string.attention));
					m_exitGameDialog.SetMessage(resources.getString(R.string.exit_game_in_combat_message));
				}
				else
				{
					m_exitGameDialog.setTitle(null);
					m_exitGameDialog.SetMessage(resources.getString(R.string.exit_game_message));
				}
				
				m_exitGameDialog.show();
			}
		}
		
		else if(id == DialogId.LOGGED_IN_FROM_SOMEWHERE_ELSE)
		{
			// This dialog is never stored in a field, so dismissDialogs cannot reach it.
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
								
							// Cancelling, which the No button also triggers, logs out and closes
							// the activity. The Yes button logs out with the first flag set and
							// leaves the activity open.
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
							
							LogOut(true, true); 
						}
				})
				.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() 
						 	{
						 		public void onClick(DialogInterface dialog, int id) 
						 		{
						 			dialog.cancel();
						 		}
						 	});

				builder.Show();
		}
	}
	
	/**
	 * Only hides the dialog. It stays cached and is reused by ShowDialog.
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
	 * Unlike DissmissExitDialog, this also drops the cached dialogs, so the next ShowDialog
	 * rebuilds them.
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
     * First launch means no "User" value is stored in the database.
     */
    private boolean isFirstLaunch()
    {
    	String user = DatabaseManager.GetInstance().Select("User");
    	return (user == null)  ? true : false; 
    }
    
	/**
	 * One tick of the game loop. Every subsystem is advanced by a fixed 100 ms, not by measured
	 * elapsed time.
	 */
	private void Update()
    {
    	m_mainLayout.invalidate();

    	m_gameView.Update(100L);
    	
    	m_inventory.Update(100L);
    	m_gameFrameView.Update(100L);

    	MediaManager.GetInstance().Update(100L);
    	
    	TutorialManager tutorialManager = TutorialManager.GetInstance();
    	
    	if(tutorialManager.IsRunning())
    	{
    		tutorialManager.Update(100L);
    	}
    	
    	// Recentering waits until the map scroller has finished, so setCenter does not collide
    	// with a fling still in progress. After centering, the delayed listener is reattached and
    	// a zero-offset scroll event is fed through to refresh the viewport before the listener
    	// state is reset. Above zoom 13 the game view is also marked as scrolling.
    	if(m_centeringMap && m_mapView.getScroller().isFinished())
    	{
	    	if(m_mapView.getZoomLevel() > 13)
	    		m_gameView.SetIsScrolling(true);
	    	
    		m_mapController.setCenter(m_screenGeoPoint);
    		m_centeringMap = false;
    		
    		m_mapView.setMapListener(m_mapListener);
    		m_tqMapListener.onScroll(new ScrollEvent(m_mapView, 0, 0));
    		m_tqMapListener.Reset();
    	
    		if(tutorialManager.IsRunning())
    			tutorialManager.OnEvent(com.evdarix.tq.tutorial.TutorialManager.Event.MAP_CENTERED);
    	}
    }
	
	private void getUserHpAndEp()
    {
    	GetUserHpAndEpRequest request = GetUserHpAndEpRequest.newBuilder()
    			.setSessionId(m_connectionManager.GetSessionId())
		.build();
    	
    	// The wait flag is set only when Send reports success, so a failed send leaves nothing
    	// pending.
    	if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_HP_AND_EP_REQUEST, request))
    	{
    		m_waitingforEP = true;
    	}
    }
    
    private void getUserInfo()
    {
    	// User info fetched during login is used once and then cleared, so later calls ask the
    	// server.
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
	
    private void initMapView()
    {
    	// The map starts at maximum zoom, and the user can zoom out no further than level 3.
    	m_mapView.setTileSource(TileSourceFactory.MAPQUESTOSM);	
    	m_mapView.setBuiltInZoomControls(false);
    	
    	m_mapView.SetMinZoomLevel(3);
    	
    	m_mapController = m_mapView.getController();
    	int zoomLevel = m_mapView.getMaxZoomLevel();
    	m_mapController.setZoom(zoomLevel);
    	// The map listener is given the starting zoom so that its record matches the map.
    	m_tqMapListener.SetCurrentZoomLevel(zoomLevel);
    }
    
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
		 
		 // The + button sits on the right edge and the - button on the left, both vertically
		 // centred. Each is pushed 150 raw pixels down, not density-scaled units.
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
	 * Pending credentials take priority over saved ones. An empty or missing pending type skips
	 * them.
	 */
	private boolean doLoginWithPendingUser()
    {
    	boolean ret = false;
    	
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
     * TQ and MOBILE accounts need a non-empty password. Other network types accept an empty
     * password but not a null one. Type 0 never logs in, and non-numeric type text makes
     * Integer.valueOf throw NumberFormatException. Returns true only when Login accepts the
     * request.
     */
    private boolean doLogin(String snTypeStr, String user, String pass)
    {
		if(snTypeStr != null && snTypeStr.length() > 0)
		{
			int snType = Integer.valueOf(snTypeStr);
	    	
	    	boolean loginFromSavedValues = false;
	    	
	    	// Don't login automatically if certain conditions are not met
	    	if(snType != SNType.SNTypeEnum.TQ && snType != SNType.SNTypeEnum.MOBILE)
	    	{
	    		if(snType != 0 && user != null && user.length() > 0 && pass != null)
	    		{
	    			loginFromSavedValues = true;
	    		}
	    	}
	    	else
	    	{
	    		if(snType != 0 && user != null && user.length() > 0 && pass != null && pass.length() > 0)
	    		{
	    			loginFromSavedValues = true;
	    		}
	    	}
	    	
	    	if(loginFromSavedValues && m_connectionManager.Login(user, pass, snType) == true)
	    	{
	    		return true;
	    	}
		}
		
		return false;
    }
    
    /**
     * Tries pending credentials first and falls back to the saved ones. A started pending login
     * counts as success.
     */
    private boolean doLogin()
    {
    	boolean ret = false;
    	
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
}
