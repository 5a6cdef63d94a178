/*
 * Shows the new-game screen with play and login buttons, keeps the shared ConnectionManager
 * connection open while visible, and drives account login or creation through server messages.
 * Play either logs in with credentials saved in DatabaseManager or, when no SNType is saved,
 * builds device-UUID credentials and asks the server whether that user name exists; a yes leads to
 * login, a no leads to a random elf-name request and then SelectCharacterActivity. A request that
 * cannot be sent sets a pending flag and calls Connect, and CreateAccountListener.OnConnected
 * replays it. The listener is added in onResume and removed in onPause, and onStop disconnects
 * unless m_needToDisconnect was cleared.
 */
package com.evdarix.tq;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.LocationsListAdapter;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.protocol.CheckUserNameExistRequest;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.GenerateRandomElvesNamesRequest;
import com.evdarix.tq.protocol.GenerateRandomElvesNamesResponse;
import com.evdarix.tq.protocol.GetStringTableResponse;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.utils.DeviceUuidFactory;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FBConnect;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.LocationCalc;
import com.evdarix.tq.utils.Recycler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;

import org.osmdroid.util.GeoPoint;

public class NewGameActivity extends Activity
{
	/**
	 * Set to "" by the initialize methods and passed on as the "email" extra to character
	 * selection.
	 */
	private String m_email;
	/**
	 * Plain password; the initialize methods set it to the user id, and it is passed on as the
	 * "pass" extra.
	 */
	private String m_pass;
	/**
	 * Hex MD5 string sent with Login and saved to the database after a successful login.
	 */
	private String m_passMd5;
	/**
	 * Compared with SNType.SNTypeEnum values; it must be set before checkUserIdExists, which puts
	 * it into the request.
	 */
	private int m_snType;
	private String m_userId;
	private String m_whiteMaleElfUserName;
	private String m_blackMaleElfUserName;
	private String m_whiteFemaleElfUserName;
	private String m_blackFemaleElfUserName;
	private String m_photoUrl;
	private ButtonView m_playButton;
	private ButtonView m_loginButton;
	private ConnectionManager.Listener m_listener;
	/**
	 * Pending-request flag: set when a send fails because there is no connection, then cleared and
	 * replayed by OnConnected.
	 */
	private boolean m_needToCheckUserId;
	private boolean m_needToRequestUsername = false;
	private TQProgressDialog m_progressDialog;
	private boolean m_needToLogin;
	/**
	 * When true, OnLoginResponse ignores the response and OnConnected only dismisses the progress
	 * dialog.
	 */
	private boolean m_canceled;
	/**
	 * Null until a location fix or a pick from the locations list; character selection cannot
	 * start while it is null.
	 */
	private GeoPoint m_location;
	private ConnectionManager m_connectionManager;
	private boolean m_startSelectCharacter;
	private MyLocationListener m_locationListener;
	private boolean m_listeningToLocation;
	private boolean m_recycleLayoutBackgrounds;
	private TQProgressDialog m_connectionProgressDialog;
	private TQDialog m_connectionDialog;
	/**
	 * onStop disconnects only while this is true; every path that hands the user to another screen
	 * or finishes with a result clears it.
	 */
	private boolean m_needToDisconnect;
	/**
	 * Guards onResume from calling Connect again while a connect is still in progress.
	 */
	private boolean m_connecting = false;
	/**
	 * Makes the buttons layout slide in once, on the first connection seen by either OnConnected
	 * or onResume.
	 */
	private boolean m_firstConnect;
	/**
	 * onPause pauses music only while true; it is cleared before opening the login or character
	 * screens so music keeps playing into them.
	 */
	private boolean m_pauseMusic;
	private static final int SELECT_CHARACTER_REQUEST_CODE = 2;
	private static final String TAG = "NewGameActivity";
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	// Locks the screen back to portrait whenever the configuration changes.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	m_firstConnect = true;
    	if (ResourceManager.GetInstance().GetContext() == null)
    	{
    		// Resources are not loaded; restart from the launcher activity.
            Intent intent = new Intent(this, GameActivity.class);
            // ACTION_MAIN with CATEGORY_LAUNCHER makes the intent match the launcher entry of
            // GameActivity.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
            finish();
    	}
    	else
    	{
	        m_pauseMusic = true;
	    	setContentView(R.layout.new_game_layout);
	        View view = findViewById(R.id.newGameLayout);
	        // Load16BitImage may return null; the layout then falls back to the default background
	        // color.
	        Bitmap backgroundBitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.splash_screen_background);
	        if (backgroundBitmap == null)
	        {
	        	view.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
	        }
	        else
	        {
	        	BitmapDrawable d = new BitmapDrawable(backgroundBitmap);
	        	// Targets the display density so the bitmap is scaled for the screen rather than
	        	// the default density.
	        	d.setTargetDensity(getResources().getDisplayMetrics());
	        	view.setBackgroundDrawable(d);
	        }
	        view = findViewById(R.id.buttons_layout);
	        backgroundBitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.btn_backgrond);
	        if (backgroundBitmap == null)
	        {
	        	view.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
	        }
	        else
	        {
	        	BitmapDrawable d = new BitmapDrawable(backgroundBitmap);
	        	d.setTargetDensity(getResources().getDisplayMetrics());
	        	view.setBackgroundDrawable(d);
	        }
	        m_startSelectCharacter = false;
	        // Disconnect on stop is the default; screens that take over the session clear this.
	        m_needToDisconnect = true;
	        m_recycleLayoutBackgrounds = true;
	        m_canceled = false;
	        m_connectionManager = ConnectionManager.GetInstance();
	        m_listener = new CreateAccountListener();
	        m_locationListener = MyLocationListener.GetInstance();
	        m_listeningToLocation = false;
	        m_progressDialog = new TQProgressDialog(this);
	        // Cancelling drops all three pending flags before reconnecting, so the OnConnected
	        // that follows replays nothing.
	        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) 
				{
		        	m_needToRequestUsername = false;
		        	m_needToLogin = false;
		        	m_needToCheckUserId = false;
		        	m_connectionManager = ConnectionManager.GetInstance();
		        	m_connectionManager.Disconnect();
		        	m_connectionManager.Connect();
					dialog.dismiss();
				}
	        });
	        // The close button calls cancel, which runs the cancel listener above.
	        m_progressDialog.SetButton(R.drawable.close_btn, new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
	        });
	        m_playButton = (ButtonView)findViewById(R.id.play_btn);
	        m_playButton.setOnClickListener(new View.OnClickListener() 
	        {
        		public void onClick(View v) 
        		{
        			DatabaseManager dbm = DatabaseManager.GetInstance();
        			// These keys are written by OnLoginResponse after a successful login.
        			String userId = dbm.Select("User");
        			String passMd5 = dbm.Select("Password");
        			String snTypeString = dbm.Select("SNType");
    				// With no saved SNType, the device UUID becomes the user id and the server is
    				// asked whether it exists; initializeUserData must run first to set m_snType
    				// to MOBILE.
    				if (snTypeString == null || snTypeString.length() <= 0)
    				{
    					if (m_progressDialog != null && !m_progressDialog.isShowing())
    					{
    						m_progressDialog.setTitle(R.string.loading);
    						m_progressDialog.show();
    					}
    					initializeUserData();
    					DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(NewGameActivity.this);
    					UUID deviceUuidGuid = deviceUuidFactory.getDeviceUuid();
    					String deviceUuidString = deviceUuidGuid.toString();
    					checkUserIdExists(deviceUuidString);
    				}
    				else 
    				{
    					// The saved value was written with String.valueOf(m_snType), so it parses
    					// back to the same int.
    					int snType = Integer.valueOf(snTypeString);
    					// For TQ and MOBILE an empty saved hash means no login and no dialog, e.g.
    					// user "abc" with passMd5 "" does nothing; other types log in even with an
    					// empty hash.
    					if (userId != null && userId.length() > 0 && passMd5 != null)
    					{
    						if (snType == SNType.SNTypeEnum.TQ || snType == SNType.SNTypeEnum.MOBILE)
    						{
    							if (passMd5.length() > 0)
    							{
    								login(userId, passMd5, snType);
    							}
    						}
    						else
    						{
    							login(userId, passMd5, snType);
    						}
    					}
    				}
        		}
	         });

	        
	        m_loginButton = (ButtonView)findViewById(R.id.login_btn);
	        m_loginButton.setOnClickListener(new View.OnClickListener() 
	        {
        		public void onClick(View v)
        		{
        			FlurryUtil.LogEvent("Open login dialog from create.");
        			// Keeps music playing and the connection open while LoginActivity is in front.
        			m_pauseMusic = false;
        			m_needToDisconnect = false;
		        	Intent openLoginDialogIntent = new Intent(getApplicationContext(), LoginActivity.class);
		        	openLoginDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        	// 212 is the request code that onActivityResult checks for this screen's
		        	// result.
		        	startActivityForResult(openLoginDialogIntent, 212);
        		}
	        });
	        m_connecting = false;
    	}
    }
    
    /**
     * Stores the credentials so OnConnected can replay the login and OnLoginResponse can save
     * them. If Login reports it could not send, the login is marked pending and a connect is
     * started. The progress dialog shows in both cases.
     */
    private void login(String userId, String password, int snType)
    {
    	m_userId = userId;
    	m_passMd5 = password;
    	m_snType = snType;
    	if (!m_connectionManager.Login(userId, password, snType))
    	{
            m_needToLogin = true;
            m_connectionManager.Connect();
    	}
    	if (m_progressDialog != null && !m_progressDialog.isShowing())
    	{
	        m_progressDialog.setTitle(R.string.logging_in);
	        m_progressDialog.show();
    	}
    }

    /**
     * Sends the existence check for userId; the reply arrives in OnMessageReceived as
     * CHECK_USERNAME_EXIST_RESPONSE. If not connected, the check is replayed from OnConnected with
     * the stored m_userId.
     */
    private void checkUserIdExists(String userId)
    {
        m_userId = userId;
        
        CheckUserNameExistRequest m = CheckUserNameExistRequest.newBuilder().setUserName(
        		userId).setSnType(SNType.newBuilder().setSnType(m_snType).build()).build();
        if (!m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_REQUEST, m))
        {
        	m_needToCheckUserId = true;
        	m_connectionManager.Connect();        	
        }
    }
    
    private void onUsernameDoesNotExist()
    {
    	getDefaultUserName();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	if (requestCode == SELECT_CHARACTER_REQUEST_CODE)
    	{
	    	// Any other result from character selection, such as RESULT_CANCELED, leaves this
	    	// screen open.
	    	if (resultCode == RESULT_OK)
	    	{
		    	launchGame();
	    	}
	    	else if (resultCode == SelectCharacterActivity.CLOSE_GAME_RESULT)
	    	{
	    		setResult(RESULT_CANCELED);
	    		finish();
	    	}
    	}
    	else if (212 == requestCode)
    	{
    		// A successful login from LoginActivity closes this screen with RESULT_OK; other
    		// results leave it open.
    		if (RESULT_OK == resultCode)
    		{
    			m_needToDisconnect = false;
    			setResult(RESULT_OK);
    			finish();
    		}
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean handled;
        // Only the first back event counts; repeats from a held key fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
        {
			setResult(RESULT_CANCELED);
			// Leaves the connection open, so onStop will not disconnect it on the way out.
			m_needToDisconnect = false;
			finish();
            handled = true;
        } 
        else 
        {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * Receives ConnectionManager callbacks while registered between onResume and onPause, and
     * continues whatever step of the account flow was waiting.
     */
    private class CreateAccountListener implements ConnectionManager.Listener
    {
		public void OnConnected() 
		{
			// The buttons slide in only after the first successful connection.
			if (m_firstConnect)
			{
				m_firstConnect = false;
				showButtonsLayout();
			}
			m_connecting = false;
			if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing())
			{
				m_connectionProgressDialog.dismiss();
				m_connectionProgressDialog = null;
			}
			// At most one pending request is replayed per connect, in the order check, names,
			// login; any other flag still set waits for a later connect.
			if (m_needToCheckUserId)
			{
				m_needToCheckUserId = false;
				checkUserIdExists(m_userId);
			}
			else if (m_needToRequestUsername)
			{
				m_needToRequestUsername = false;
				getDefaultUserName();
			}
			else if (m_needToLogin)
			{
				m_needToLogin = false;
				login(m_userId, m_passMd5, m_snType);
			}
			else if (m_canceled)
			{
				if (m_progressDialog.isShowing())
				{
					m_progressDialog.dismiss();
				}
				m_canceled = false;
			}
		}

		public void OnDisconnected() 
		{
			m_connecting = false;
		}

		/**
		 * Handles three message ids and returns true for them, false for any other id.
		 */
		public boolean OnMessageReceived(int messageId, byte[] messageData, AbstractOutputWriter outputWriter) 
		{
			boolean handled = false;
			if (ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE == messageId)
			{
				// The UUID is read again from the factory, not taken from m_userId.
				DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(NewGameActivity.this);
				UUID deviceUuidGuid = deviceUuidFactory.getDeviceUuid();
				String deviceUuidString = deviceUuidGuid.toString();
				try 
				{
					CheckUserNameExistResponse res = CheckUserNameExistResponse.parseFrom(messageData);
					if (res.getExist())
					{
						m_progressDialog.setTitle(R.string.logging_in);
						m_userId = deviceUuidString;
						// The password is the hex MD5 of the UUID string, the same value
						// initializeUserData produces for this id.
						m_passMd5 = convertToMD5(deviceUuidString);
						login(deviceUuidString, m_passMd5, m_snType);
					}
					else 
					{
						onUsernameDoesNotExist();
					}
				} 
				catch (IOException e) 
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE" + ExceptionUtil.GetStackTraceString(e), "NewGameActivity");
				}
				catch (UninitializedMessageException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE" + ExceptionUtil.GetStackTraceString(e), "NewGameActivity");
				}
				handled = true;
			}
			else if (ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_STRING_TABLE_RESPONSE == messageId)
			{
				try
				{
					GetStringTableResponse res = GetStringTableResponse.parseFrom(messageData);
					// Stores the table in StringTable; this screen makes no other change.
					StringTable.GetInstance().SetStringTable(res);
				}
				catch (IOException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.GET_STRING_TABLE_RESPONSE" + ExceptionUtil.GetStackTraceString(e), "NewGameActivity");
				}
				catch (UninitializedMessageException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.GET_STRING_TABLE_RESPONSE" + ExceptionUtil.GetStackTraceString(e), "NewGameActivity");
				}
				handled = true;
			}
			else if (ProtocolMessagesIds.ProtocolMessagesIdsEnum.GENERATE_RANDOM_ELVES_NAMES_RESPONSE == messageId)
			{
				try 
				{
					GenerateRandomElvesNamesResponse res = GenerateRandomElvesNamesResponse.parseFrom(messageData);
					// Closes the loading dialog before the four names are stored and passed on as
					// extras to character selection.
					if (m_progressDialog != null && m_progressDialog.isShowing())
					{
						m_progressDialog.dismiss();
					}
		        	m_whiteMaleElfUserName = res.getWhiteElfName();
		        	m_blackMaleElfUserName = res.getBlackElfName();
		        	m_whiteFemaleElfUserName = res.getWhiteElfenName();
		        	m_blackFemaleElfUserName = res.getBlackElfenName();
					startSelectCharacterActivity();
				} 
				catch (IOException e) 
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.GENERATE_RANDOM_ELVES_NAMES_RESPONSE" + ExceptionUtil.GetStackTraceString(e), "NewGameActivity");
				}
				catch (UninitializedMessageException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.GENERATE_RANDOM_ELVES_NAMES_RESPONSE" + ExceptionUtil.GetStackTraceString(e), "NewGameActivity");
				}
	        	handled = true;
			}
			
			return handled;
		}

		public void OnLoginResponse(LoginResponse loginResponse) 
		{
			if (!m_canceled)
			{
				if (!loginResponse.hasErrorMessage())
				{
					// Values are copied into finals for the background thread, since finish
					// follows at once and onDestroy nulls the fields.
					final String user = m_userId;
					final String pass = m_passMd5;
					final String snType = String.valueOf(m_snType);
					final String latitude = String.valueOf(loginResponse.getLatitude());
					final String longitude = String.valueOf(loginResponse.getLongitude());
					Thread t = new Thread(new Runnable()
					{
						public void run() 
						{
							// Saves on a worker thread; the next play click reads "User",
							// "Password" and "SNType" back to log in directly.
							ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
							DatabaseManager dbm = DatabaseManager.GetInstance();
							dbm.Replace("User", user);
							dbm.Replace("Password", pass);
							dbm.Replace("SNType", snType);
							dbm.Replace("latitude", latitude);
							dbm.Replace("longitude", longitude);
							dbm.Replace("auto_login", "true");
						}
					});
					t.start();
					if (m_progressDialog != null && m_progressDialog.isShowing())
					{
						m_progressDialog.dismiss();
					}
					m_needToDisconnect = false;
					setResult(RESULT_OK);
					finish();
					launchGame();
				}
				else
				{
					// A login error switches to credentials built from getGuid and goes on to the
					// random-name request, so a new account is made under that id.
					if (m_progressDialog.isShowing())
					{
						m_progressDialog.dismiss();
					}
					initializeUserDataWithGuid();
					onUsernameDoesNotExist();
				}
			}
			// The flag is cleared whether or not the response was used.
			m_canceled = false;
		}

		public void OnConnectFailed() 
		{
			m_connecting = false;
			// Closes the connecting dialog, if shown, before the connection-lost dialog offers a
			// retry.
			if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing())
			{
				m_connectionProgressDialog.dismiss();
			}
			ShowDialog(GameActivity.DialogId.CONNECTION_LOST_DIALOG);
		}
    }
    
    private void getDefaultUserName()
    {
    	GenerateRandomElvesNamesRequest request = GenerateRandomElvesNamesRequest.newBuilder().setStab(1).build();
    	// Sends the random-name request; on failure the request is replayed from OnConnected after
    	// the connect below.
    	if (!m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GENERATE_RANDOM_ELVES_NAMES_REQUEST, request))
    	{
    		// Request the names again once connected
            m_needToRequestUsername = true;
            m_connectionManager.Connect();
    	}
    }
    
    /**
     * Ends this screen with RESULT_OK without disconnecting; used after character selection
     * succeeds.
     */
    private void launchGame()
    {
    	m_needToDisconnect = false;
    	setResult(RESULT_OK);
        finish();
    }
    
    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or null if the
     * algorithm is unavailable.
     */
    private String convertToMD5(String input)
    {
    	try 
    	{
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.reset();
			byte[] md5Bytes = digest.digest(input.getBytes());
			StringBuffer md5Buffer = new StringBuffer();
			for (byte b : md5Bytes) 
			{
				// Masking with 0xFF turns a negative byte into 0–255, e.g. -1 becomes 255, giving
				// "ff".
				String hexString = Integer.toHexString(0xFF & b);
				// Single-digit values get a leading zero, e.g. 10 gives "a", written as "0a", so
				// each byte adds two chars and a 16-byte digest gives 32.
				if (hexString.length() == 1)
				{
					md5Buffer.append('0');
				}
				md5Buffer.append(hexString);
			}
			return md5Buffer.toString();
		}
    	catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return null;
    }

    @Override
    protected void onStart() 
    {
    	super.onStart();
    	FlurryUtil.OnStartSession(this);
    }
    
    @Override
    protected void onPause()
    {
        MediaManager mm = MediaManager.GetInstance();
        // Music is paused only when leaving for something other than the login or character
        // screens.
        if (mm.IsMusicPlaying() && m_pauseMusic)
        {
        	mm.PauseMusic();
        }
    	// A pending name request is dropped when the screen leaves the foreground.
    	m_needToRequestUsername = false;
    	if (m_progressDialog != null && m_progressDialog.isShowing())
    	{
    		m_progressDialog.dismiss();
    	}
    	if (m_connectionManager != null)
    	{
    		// Removing the listener keeps replies that arrive while paused from reaching this
    		// screen.
    		m_connectionManager.RemoveListener(m_listener);
    	}
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
    	// Location updates started in onResume stop here.
    	if (m_listeningToLocation)
    	{
    		m_listeningToLocation = false;
        	m_locationListener.StopListening();	
    	}
    	// The connection is closed unless another screen took over the session.
    	if (m_needToDisconnect && m_connectionManager != null)
        {
        	m_connectionManager.Disconnect();
        	m_connecting = false;
        }
    	super.onStop();
        FlurryUtil.OnEndSession(this);
    }
   
    @Override
    protected void onResume()
    {
        super.onResume();
        FBConnect.PublishInstall(getApplicationContext());
        MediaManager mm = MediaManager.GetInstance();
    	if (!mm.IsMusicPlaying())
    	{
    		mm.ResumeMusic();
    	}
    	// Seeds m_location from the last known fix before any new update arrives.
    	Location l = m_locationListener.GetLocation();
    	if (l != null)
    	{
        	m_location = new GeoPoint(l.getLatitude(), l.getLongitude());
    	}
    	if (!m_listeningToLocation)
    	{
    		m_listeningToLocation = true;
    		// Starts updates once per start; onStop clears the flag and stops them.
    		m_locationListener.StartListening(new MyLocationListener.Listener()
    		{
				public void OnLocationChanged(double latitude, double longitude) 
				{
					m_location = new GeoPoint(latitude, longitude);
				}
    			
    		}, null);
    	}
    	// The listener must be added before Connect, so OnConnected reaches this screen.
    	m_connectionManager.AddListener(m_listener);
    	// A screen already finishing (the game launched from onActivityResult) opens no connection.
    	if (!m_connectionManager.IsConnected() && !m_connecting && !isFinishing())
    	{
    		m_connecting = true;
    		m_connectionManager.Connect();
    		ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
    	}
    	else
    	{  
    		// Already connected: the string table is requested here when needed; an empty locale
    		// string from GetLocaleString sends no request.
    		if (StringTable.GetInstance().IsGetStringTableRequired())
    		{        
	        	final String languageString = Locale.getDefault().getLanguage();
	        	String converted = StringTable.GetLocaleString(languageString);
	        	if (!"".equals(converted))
	        	{
	        		m_connectionManager.SendGetStringTableRequest(converted);
	        	}
    		}
    	}
    	// Opens character selection here when it was deferred to resume.
    	if (m_startSelectCharacter)
    	{
    		m_startSelectCharacter = false;
    		startSelectCharacterActivity();
    	}
    	// If the connection was already open, OnConnected will not fire, so the buttons slide in
    	// here.
    	if (m_firstConnect && m_connectionManager.IsConnected())
    	{
    		m_firstConnect = false;
    		showButtonsLayout();
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	// Frees the layout bitmaps and button resources before the activity is destroyed.
    	clearResources();
    	System.gc();
        super.onDestroy();
    }
    
    private void clearResources()
    {
        // Recycles the background bitmaps set in onCreate, then drops references held by fields.
        if (m_recycleLayoutBackgrounds)
        {
            View layout = findViewById(R.id.newGameLayout);
            Recycler.RecycleViewBackground(layout);
            layout = findViewById(R.id.buttons_layout);
            Recycler.RecycleViewBackground(layout);
        }
        if (m_playButton != null)
        {
        	m_playButton.Recycle();
        	m_playButton = null;
        }
        if (m_loginButton != null)
        {
        	m_loginButton.Recycle();
        	m_loginButton = null;
        }
        m_connectionManager = null;
        m_email = null;
        m_listener = null;
        m_location = null;
        m_locationListener = null;
        m_pass = null;
        m_passMd5 = null;
        m_progressDialog = null;
        m_userId = null;
        m_userId = null;
        m_whiteMaleElfUserName = null;
        m_blackMaleElfUserName = null;
        m_whiteFemaleElfUserName = null;
        m_blackFemaleElfUserName = null;
    }
    
    private void startSelectCharacterActivity()
    {
    	if (m_progressDialog.isShowing())
    	{
    		m_progressDialog.dismiss();
    	}
    	// Without a location, a dialog offers to try again, which re-enters this method, or to
    	// pick a location from a list.
    	if (m_location == null)
    	{
    		FlurryUtil.LogEvent("Location not found when creating account.");
    		TQDialog.Builder builder = new TQDialog.Builder(this);
    		builder.SetTitle(getResources().getString(R.string.create_account_error_title))
    			   .SetMessage(getResources().getString(R.string.create_account_error_message))
    			   .SetOnCancelListener(new DialogInterface.OnCancelListener()
    			   {
    				   public void onCancel(DialogInterface dialog)
    				   {
    					   dialog.dismiss();
    				   }
    			   })
    			   .SetPositiveButton(R.drawable.try_again_btn, new DialogInterface.OnClickListener() 
    			   			{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();		
											startSelectCharacterActivity();
										}	  
    			   			})
    			    .SetNegativeButton(R.drawable.select_location_btn, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showSelectLocationDialog();
							}
					});
    		builder.Show();
    	}
    	else
    	{
    		// Extras carry the account data and the four random names to SelectCharacterActivity.
    		Bundle extras = new Bundle();
    		extras.putString("email", m_email);
    		extras.putDouble("home_lat", LocationCalc.ReduceDigitsAfterPoint(m_location.GetLatitude()));
    		extras.putDouble("home_lon", LocationCalc.ReduceDigitsAfterPoint(m_location.GetLongitude()));
    		extras.putString("pass", m_pass);
    		extras.putString("passMd5", m_passMd5);
    		extras.putInt("SNType", m_snType);
    		extras.putString("userId", m_userId);
    		extras.putString("userName", m_whiteMaleElfUserName);
    		extras.putString("blackMaleUserName", m_blackMaleElfUserName);
    		extras.putString("whiteFemaleUserName", m_whiteFemaleElfUserName);
    		extras.putString("blackFemaleUserName", m_blackFemaleElfUserName);
    		extras.putString("photoUrl", m_photoUrl);
    		m_pauseMusic = false;
    		// Keeps the connection and music running into the character screen.
    		m_needToDisconnect = false;
	        Intent openSelectCharacterActivityIntent = new Intent(getApplicationContext(), SelectCharacterActivity.class);
	        openSelectCharacterActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        openSelectCharacterActivityIntent.putExtras(extras);
	        startActivityForResult(openSelectCharacterActivityIntent, SELECT_CHARACTER_REQUEST_CODE);
    	}
    }
    
    private void showSelectLocationDialog()
    {
    	// Full-screen translucent dialog listing preset locations.
    	final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.locations_layout);
		final ListView listView = (ListView)dialog.findViewById(R.id.locationsListView);
		final LocationsListAdapter adapter = new LocationsListAdapter(this.getApplicationContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				LocationsListAdapter.LocationData location = (LocationsListAdapter.LocationData)adapter.getItem(position);
				m_location = new GeoPoint(location.GetLatitude(), location.GetLongitude());
				// The chosen point is moved by a random bearing and a distance of
				// GetRandomDistance(500) divided by 1000, e.g. 250 becomes 0.25.
				final int RAND_RADIS = 500;
				LocationCalc.SetNewGeoPoint(m_location, (((double)LocationCalc.GetRandomDistance(RAND_RADIS)))/1000.0d, LocationCalc.GetRandomBearingDegree());
				// Dismisses the list before retrying, now with m_location set.
				dialog.dismiss();
				startSelectCharacterActivity();
		    }
		});
		dialog.show();
    }
    
    /**
     * Builds MOBILE credentials from the device UUID: the user id and plain password are the UUID,
     * and the hash is its MD5.
     */
    private void initializeUserData()
    {
    	m_email = "";
    	m_pass = "";
    	m_passMd5 = "";    	
    	m_photoUrl = "";
    	DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(NewGameActivity.this);
		UUID deviceUuidGuid = deviceUuidFactory.getDeviceUuid();
		String deviceUuidString = deviceUuidGuid.toString();
    	m_userId = deviceUuidString;
    	m_snType = SNType.SNTypeEnum.MOBILE;
		m_pass = m_userId;
		// m_passMd5 was just set to "", so the hash is computed on each call.
		if (m_passMd5 == null || "".equals(m_passMd5))
		{
			m_passMd5 = convertToMD5(m_pass);
		}
    }
    /**
     * Same steps as initializeUserData, with the user id taken from getGuid instead of
     * getDeviceUuid.
     */
    private void initializeUserDataWithGuid()
    {
    	// The same as initializeUserData but takes the user ID from getGuid()
    	m_email = "";
	    m_pass = "";
	    m_passMd5 = "";    	
	    m_photoUrl = "";
	    DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(NewGameActivity.this);
		UUID deviceUuidGuid = deviceUuidFactory.getGuid();
		String deviceUuidString = deviceUuidGuid.toString();
	    m_userId = deviceUuidString;
	    m_snType = SNType.SNTypeEnum.MOBILE;
	    m_pass = m_userId;
	    if (m_passMd5 == null || "".equals(m_passMd5))
	    {
	    	m_passMd5 = convertToMD5(m_pass);
	    }
    }
    
    private void showButtonsLayout()
    {
    	View v = findViewById(R.id.buttons_layout);
		Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
		// The 400 ms duration overrides the one in the animation resource.
		slideInAnimation.setDuration(400);
		slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		v.setVisibility(View.VISIBLE);
		v.startAnimation(slideInAnimation);
    }
    
    /**
     * Shows the connecting dialog or the connection-lost dialog; each is built on first use and
     * reused after.
     */
    public void ShowDialog(GameActivity.DialogId dialogId)
    {
    	final Resources r = getResources();
    	if (dialogId == GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG)
    	{
    		// Cancelling the connecting dialog removes the listener, disconnects and closes the
    		// screen.
    		if (m_connectionProgressDialog == null)
        	{
    			m_connectionProgressDialog = new TQProgressDialog(this);
    			m_connectionProgressDialog.setTitle(r.getString(R.string.connecting_to_server));
    			m_connectionProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    			{
					public void onCancel(DialogInterface dialog)
					{
						if (m_connectionManager != null) 
						{
							m_connectionManager.RemoveListener(m_listener);
							m_connectionManager.Disconnect();
        					m_connecting = false;
						}
						dialog.dismiss();
						finish();
					}   				
    			});
        	}
    		m_connectionProgressDialog.show();
    	}
    	else if (dialogId == GameActivity.DialogId.CONNECTION_LOST_DIALOG)
    	{
    		// The lost dialog is built once; later calls only show it again.
    		if (m_connectionDialog == null)
    		{
		    	TQDialog.Builder builder = new TQDialog.Builder(this);
		    	builder.SetTitle(r.getString(R.string.connection_to_server_failed_title))
		    	   .SetMessage(r.getString(R.string.connection_to_server_failed_message))
		    	   .SetOnCancelListener(new DialogInterface.OnCancelListener()
	           	   {
			    	   	public void onCancel(DialogInterface dialog)
			    	   	{
			    		   if (m_connectionManager != null) 
			    		   {
			    			   m_connectionManager.RemoveListener(m_listener);
			    			   m_connectionManager.Disconnect();
			    			   m_connecting = false;
			    		   }
			    		   dialog.dismiss();
			    		   setResult(RESULT_CANCELED);
			    		   finish();
			    	   	}   	   
	           	   })
	           	   .SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() 
	           	   {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Retry reconnects and shows the connecting dialog again until
							// OnConnected or OnConnectFailed arrives.
							m_connectionManager.Connect();
							m_connecting = true;
							ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
						}	  
	           	   })
	           	   .SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener()
	           	   {
						public void onClick(DialogInterface dialog, int which)
						{
							// No runs the same cancel listener, which disconnects and finishes
							// with RESULT_CANCELED.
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
    }
}
