/*
 * Runs the login screen: it gathers credentials typed by the user or returned by the FBConnect and
 * VKConnect connectors, logs in through the shared ConnectionManager, then asks for user info and
 * finishes with RESULT_OK. onCreate builds the views and a ConnectionManager.Listener, and reads
 * stored credentials to arm an automatic login; onStart registers that listener and connects, and
 * onResume fires the pending login 500 ms later. A successful LoginResponse saves the credentials
 * on a background thread and sends GetUserInfoRequest, whose reply is kept in the static
 * m_userInfo before launchGame finishes the activity. Social logins first ask whether the user
 * name exists, then either log in or hand off to CreateAccountActivity. Shared flags
 * (m_connecting, m_doLogin, m_checkUserNameExists, m_needToDisconnect) decide what OnConnected,
 * onPause and onStop do.
 */
package com.evdarix.tq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.GameActivity.DialogId;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.CheckUserNameExistRequest;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.GetUserInfoRequest;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FBConnect;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;
import com.evdarix.tq.utils.SocialConnectListener;
import com.evdarix.tq.utils.VKConnect;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;

public class LoginActivity extends Activity
{
	/**
	 * Tag passed with every FlurryUtil.OnError report from this class.
	 */
	private static final String TAG = "LoginActivity";
	/**
	 * Shown while a login or name check is in flight; both its cancel listener and its close
	 * button drop the pending work and reconnect.
	 */
	private TQProgressDialog	m_progressDialog = null;
	private String				m_user;
	/**
	 * m_user is the login id, either the typed name or the social user id, while m_userName is the
	 * name shown and stored as "UserName".
	 */
	private String				m_userName;
	private String				m_email;
	private String				m_photoUrl;
	/**
	 * For the TQ type this holds the hex MD5 of the typed password; for social logins OnComplete
	 * puts the access token here, so one Login call serves both.
	 */
	private String				m_passMD5;
	private ButtonView			m_loginButton;
	private ButtonView			m_createButton;
	private ButtonView	        m_fbConnectButton;
	private ButtonView			m_vkConnectButton;
	private ConnectionManager	m_connectionManager;
	private FBConnect			m_fbConnect;
	private VKConnect			m_vkConnect;
	private ConnectionManager.Listener m_listener;
	/**
	 * Marks a login that is still owed: OnConnected retries Login while it is set, onResume uses
	 * it for auto login, and onPause keeps the music playing.
	 */
	private boolean 			m_doLogin;
	/**
	 * Set only by launchGame, so that onStop knows to request the string table once this screen
	 * closes after a successful login.
	 */
	private boolean 			m_launchGame;
	/**
	 * Cleared before handing off to CreateAccountActivity so onPause leaves the music running.
	 */
	private boolean 			m_pauseMusic;
	private int 				m_snType;
	/**
	 * Cleared on hand-off to CreateAccountActivity so clearResources leaves the layout background
	 * alone.
	 */
	private boolean             m_recycleLayoutBackgrounds;
	private TQDialog            m_connectionDialog;
	private TQProgressDialog    m_connectionProgressDialog;
	/**
	 * Guards against starting a second Connect while one is pending; OnConnected, OnDisconnected,
	 * OnConnectFailed and onStop all reset it.
	 */
	private boolean             m_connecting = false;
	/**
	 * Tells OnConnected to send the pending user-name check instead of a login once the connection
	 * is up.
	 */
	private boolean             m_checkUserNameExists;
	/**
	 * Checked before acting on login, check and connect results; each of those paths resets it to
	 * false afterwards.
	 */
	private boolean				m_canceled;
	/**
	 * Static, so the parsed user info stays reachable after this activity finishes.
	 */
	static GetUserInfoResponse m_userInfo = null;
	/**
	 * onStop disconnects only while this is true; the back key, launchGame and the hand-offs clear
	 * it so the connection stays open after this screen leaves.
	 */
	private boolean				m_needToDisconnect;

	/**
	 * Any configuration change snaps the screen back to portrait.
	 */
	@Override 
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
    protected void onCreate (Bundle icicle)
    {
        super.onCreate(icicle);

		// Without a ResourceManager context the shared resources are not ready, so the launcher
		// GameActivity is started and this activity finishes before any view or listener is built.
		if(ResourceManager.GetInstance().GetContext() == null)
		{
			Intent gameIntent = new Intent(this, GameActivity.class);
			gameIntent.setAction(Intent.ACTION_MAIN);
			gameIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(gameIntent);
			finish();
			return;
		}
		
		m_pauseMusic = true;
        setContentView(R.layout.login_layout);
        
        View mainLayout = findViewById(R.id.loginLayout);
        
        int bgHeight;
        
        Bitmap bg = ResourceManager.GetInstance().Load16BitImage(R.drawable.login_background);
        
        // When the background image fails to load, a plain colour is used and the height is taken
        // as 800 density-scaled pixels.
        if(bg == null)
        {
            mainLayout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
            bgHeight = (int)(800.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
        }
        else
        {
	        Drawable mainBackground = new BitmapDrawable(bg);
	        
	        ((BitmapDrawable)mainBackground).setTargetDensity(getResources().getDisplayMetrics());
			mainLayout.setBackgroundDrawable(mainBackground);
			bgHeight = bg.getHeight();
        }
		
        double scaleKoeficient = (double)GameActivity.m_height / (double)bgHeight;
        
        TQTextView title = (TQTextView)findViewById(R.id.loginTitle);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)title.getLayoutParams();
        
        // Margins are proportions of an 800-pixel reference height, so with m_height 1600 the
        // title gets a 24-pixel top margin and the button row a 60-pixel bottom margin.
        titleParams.topMargin = GameActivity.m_height * 12 / 800;
        
        LinearLayout layout2 = (LinearLayout)findViewById(R.id.login_facebook_vk_buttons_layout);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)layout2.getLayoutParams();
        
		params2.bottomMargin = GameActivity.m_height * 30 / 800;
        
        // Each new instance starts with no pending login, a disconnect on stop and background
        // recycling enabled.
        m_launchGame = false;
        m_needToDisconnect = true;
        m_doLogin = false;
        m_recycleLayoutBackgrounds = true;
        m_canceled = false;
        
        m_connectionManager = ConnectionManager.GetInstance();
        // ConnectionManager calls this listener for connection events and incoming packets;
        // onStart adds it and onStop removes it.
        m_listener = new ConnectionManager.Listener()
        {
			@Override
			public void OnLoginResponse(LoginResponse response)
			{
				if(!m_canceled)
				{
					// On success the fields are copied into final locals first, because the
					// database thread runs later and clearResources can null m_user in the
					// meantime.
					if(!response.hasErrorMessage())
					{
						Map<String, String> params = FlurryUtil.GetClearedMap();
						
						params.put("Type", SNType.SNTypeEnum.getStringValue(m_snType));
						
						FlurryUtil.LogEvent("Log in.", params);
						
						final String userID = m_user;
						final String userName = m_userName;
						final String pass = m_passMD5;
						final String snType = String.valueOf(m_snType);
						
						final String latitude = String.valueOf(response.getLatitude());
						final String longitude = String.valueOf(response.getLongitude());
						
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								DatabaseManager databaseManager = DatabaseManager.GetInstance();

								// Delete dialog animation files if no user is stored yet
								if(DatabaseManager.GetInstance().Select("User") == null)
									ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
								
								// The stored row is replaced only after the check above, so the
								// animation files are deleted just on the first save; "auto_login"
								// set to "true" arms the next onCreate.
								databaseManager.Replace("User", userID);
								// Skipped for an empty name, which keeps the name stored earlier;
								// auto login for social types blanks m_userName for exactly this
								// reason.
								if(userName != null && userName.length() > 0)
									databaseManager.Replace("UserName", userName);
								databaseManager.Replace("Password", pass);
								databaseManager.Replace("SNType", snType);
								
								databaseManager.Replace("latitude", latitude);
								databaseManager.Replace("longitude", longitude);
								databaseManager.Replace("auto_login", "true");
							}
						}).start();
	
						// The second step of a login: the session id returned by the login is used
						// to fetch user info, and the reply is handled in OnMessageReceived.
						GetUserInfoRequest request = GetUserInfoRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId()).build();
						
						m_connectionManager.Send(ProtocolMessagesIdsEnum.GET_USER_INFO_REQUEST, request);
					}
					else
					{
						// On a failed login only the dialog closes and a toast appears; the stored
						// credentials are left untouched.
						if (m_progressDialog.isShowing()) 
							m_progressDialog.dismiss();
	
						TQToast.Show(getResources().getString(R.string.login_failed), R.raw.error);
					}
				}
				else
					m_connectionManager.LogOut();
				
				// Reset after every login response, whatever the outcome.
				m_canceled = false;
			}

			// Returns true for the two packet ids handled here and false for any other.
			@Override
			public boolean OnMessageReceived(int packetId, byte[] data, AbstractOutputWriter writer)
			{
				boolean handled = true;

				if(ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE == packetId)
				{
					// Cleared first so that a later OnConnected does not send the check a second
					// time.
					m_checkUserNameExists = false;

					try
					{
						CheckUserNameExistResponse response = CheckUserNameExistResponse.parseFrom(data);

						m_progressDialog.setTitle(getResources().getString(R.string.logging_in));

						if(!m_canceled)
						{
							// An existing account takes the same path as the login button: if
							// Login returns false a connection is started, and OnConnected repeats
							// the login because m_doLogin is set.
							if(response.getExist() == true)
							{
								m_doLogin = true;

								if(m_connectionManager.Login(m_user, m_passMD5, m_snType))
								{}
								else
								{
									if(!m_connecting)
									{
										m_connecting = true;
										m_connectionManager.Connect();
									}
								}
							}
							else
							{
								// No account exists yet, so the gathered social details are passed
								// to CreateAccountActivity.
								m_progressDialog.setTitle(getResources().getString(R.string.user_not_exits));

								startSelectCharacterActivity();
							}
						}
					}
					catch (IOException exception)
					{
						// Parse errors are only reported; the progress dialog stays open until the
						// user closes it.
						FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE " +
								ExceptionUtil.GetStackTraceString(exception), TAG);
					}
					catch(UninitializedMessageException exception)
					{
						FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE " +
								ExceptionUtil.GetStackTraceString(exception), TAG);
					}
				}
				else if(ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE == packetId)
				{
					try
					{
						// The info is stored before launchGame finishes the activity with
						// RESULT_OK.
						m_userInfo = GetUserInfoResponse.parseFrom(data);
						
						launchGame();
					}
					catch (IOException exception)
					{
						FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE " +
								ExceptionUtil.GetStackTraceString(exception), TAG);
					}
					catch(UninitializedMessageException exception)
					{
						FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE " +
								ExceptionUtil.GetStackTraceString(exception), TAG);
					}
				}
				else
					handled = false;
				
				return handled;
			}

			@Override
			public void OnDisconnected()
			{
				// Clears the flag so the next attempt may call Connect again.
				m_connecting = false;
			}

			@Override
			public void OnConnected()
			{
				// Closes the connecting dialog, then performs whichever request was waiting for
				// the connection: the name check first, otherwise the login.
				m_connecting = false;

				if(m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing())
				{
					m_connectionProgressDialog.dismiss();
					m_connectionProgressDialog = null;
				}

				if(!m_canceled)
				{
					if(m_checkUserNameExists)
					{
						m_checkUserNameExists = false;

						CheckUserNameExistRequest request = CheckUserNameExistRequest.newBuilder()
								.setUserName(m_user)
								.setSnType(SNType.newBuilder()
								.setSnType(m_snType).build())
								.build();

						m_connectionManager.Send(ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_REQUEST, request);
					}
					else
					{
						// Unlike onResume, this path leaves m_doLogin set after a successful Login
						// call.
						if(m_doLogin)
						{
							if(m_connectionManager.Login(m_user, m_passMD5, m_snType))
								m_canceled = false;
						}
					}
				}
				else if(m_canceled)
				{
					// A canceled attempt only closes the dialog once reconnected; no login is
					// sent.
					if(m_progressDialog.isShowing())
						m_progressDialog.dismiss();

					m_canceled = false;
				}
			}

			@Override
			public void OnConnectFailed()
			{
				// Offers a retry; the dialog's buttons either reconnect or finish the activity.
				ShowDialog(DialogId.CONNECTION_LOST_DIALOG);

				m_connecting = false;
			}
        };
        
		EditText userEditText = (EditText)findViewById(R.id.userEditText);
		userEditText.setTypeface(Fonts.BOLD_CONDENSED);
		final EditText passEditText = (EditText)findViewById(R.id.passEditText);
		passEditText.setTypeface(Fonts.BOLD_CONDENSED);
		
		// The cancel listener and the close button do the same thing: drop the pending login or
		// check, then Disconnect and Connect so the next attempt starts on a new connection.
		m_progressDialog = new TQProgressDialog(this);
		m_progressDialog.setTitle(getResources().getString(R.string.logging_in));
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				m_doLogin = false;
				m_checkUserNameExists = false;
				m_connectionManager = ConnectionManager.GetInstance();
				m_connectionManager.Disconnect();
				m_connectionManager.Connect();
				dialog.dismiss();
			}
		});

		m_progressDialog.SetButton(R.drawable.close_btn, new DialogInterface.OnClickListener()
                                                      {
	                                                      public void onClick(DialogInterface dialog, int whichButton)
	                                                      {
		                                                     m_doLogin = false;
		                                                     m_checkUserNameExists = false;
		                                                     m_connectionManager = ConnectionManager.GetInstance();
		                                                     m_connectionManager.Disconnect();
		                                                     m_connectionManager.Connect();
		                                                     dialog.dismiss();
	                                                      }
	                                                      });
		
		m_loginButton = (ButtonView)findViewById(R.id.login_btn);
		m_loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Nothing happens unless both fields are non-empty and hashing produced a value.
				m_user = ((EditText)findViewById(R.id.userEditText)).getText().toString();
				String password = ((EditText)findViewById(R.id.passEditText)).getText().toString();
				
				if(m_user.length() > 0 && password.length() > 0)
				{
					m_passMD5 = convertToMD5(password);
					
					if(m_passMD5 != null && m_passMD5.length() > 0)
					{
						m_userName = m_user;
						m_snType = SNType.SNTypeEnum.TQ;
						m_doLogin = true;
						
						// When Login returns false, Connect is called once unless a connection is
						// already starting, and OnConnected then sends the login.
						if(m_connectionManager.Login(m_user, m_passMD5, m_snType))
						{}
						else
						{
							if(!m_connecting)
							{
								m_connecting = true;
								m_connectionManager.Connect();
							}
						}
						
						m_canceled = false;
						m_progressDialog.show();

						// Hides the keyboard so the progress dialog is not covered.
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(findViewById(R.id.loginLayout).getWindowToken(), 0);
					}
				}
			}
        });
       
        // The hand-off clears the stop-time disconnect, music pause and background recycling, so
        // CreateAccountActivity keeps the open connection and the music running.
        m_createButton = (ButtonView)findViewById(R.id.create_btn);
        m_createButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				FlurryUtil.LogEvent("Open create account dialog from login dialog.");
				
				m_pauseMusic = false;
				m_needToDisconnect = false;
				m_recycleLayoutBackgrounds = false;
				
                Intent intent = new Intent(getApplicationContext(), CreateAccountActivity.class);
                
                // FLAG_ACTIVITY_FORWARD_RESULT makes CreateAccountActivity deliver its result to
                // whoever started this activity, because this one finishes at once.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                
                startActivity(intent);
                finish();
			}
        });
        
		// Both social buttons log an analytics event and then start a connector whose results
		// arrive in LoginSocialConnectListener.
		m_fbConnectButton = (ButtonView)findViewById(R.id.fbconnect_btn);
		m_fbConnectButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Map<String, String> params = FlurryUtil.GetClearedMap();
				
				params.put("Opened from", "LoginActivity");
				
				FlurryUtil.LogEvent("Open facebook log in dialog.", params);

				connectToFB();
			}
		});

		m_vkConnectButton = (ButtonView)findViewById(R.id.vkconnect_btn);
		m_vkConnectButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Map<String, String> params = FlurryUtil.GetClearedMap();

				params.put("Opened from", "LoginActivity");

				FlurryUtil.LogEvent("Open Vkontakte log in dialog.", params);

				connectToVK();
			}
		});
		
		// Reads the credentials saved by a previous successful login to arm an automatic login.
		DatabaseManager databaseManager = DatabaseManager.GetInstance();
		
		m_user = databaseManager.Select("User");
		m_userName = databaseManager.Select("UserName");
		m_passMD5 = databaseManager.Select("Password");
		String snTypeStr = databaseManager.Select("SNType");
		
		final String autoLoginStr = databaseManager.Select("auto_login");
				
		// Auto login needs "auto_login" set to "true", a stored SNType, a non-empty user and a
		// non-null password; the TQ type also needs a non-empty hash.
		if(autoLoginStr != null && autoLoginStr.equals("true"))
		{
			if(snTypeStr != null && snTypeStr.length() > 0)
			{
				// SNType was saved with String.valueOf of an int, so it parses back to the same
				// type value.
				m_snType = Integer.valueOf(snTypeStr);
				
				if(m_user != null && m_user.length() > 0)
				{
					if(m_passMD5 != null)
					{
						if(m_snType == SNType.SNTypeEnum.TQ)
						{
							if(m_passMD5.length() > 0)
							{

								userEditText.setText(m_user);
								// Only a mask is shown; the real password is never stored, and the
								// saved hash is what gets sent.
								passEditText.setText("************");
								
								m_doLogin = true;
							}
						}
						else if(autoLoginStr != null && autoLoginStr.equals("true"))
						{
							userEditText.setText(m_userName);
							passEditText.setText("************");
							
							// Blanked so the database thread keeps the stored "UserName" instead
							// of replacing it.
							m_userName = "";
							
							m_doLogin = true;

						}
					}
				}
			}
		}
		
		// Set to false here so that onStart is free to start the first connection.
		m_connecting = false;
    }

	/**
	 * Each dialog is built once, on first use, and shown again on later calls.
	 */
	public void ShowDialog(DialogId dialogId) 
	{
		Resources resources = getResources();

		switch(dialogId)
		{
			case CONNECTION_PROGRESS_DIALOG:
			{
				if(m_connectionProgressDialog == null)
				{
					m_connectionProgressDialog = new TQProgressDialog(this);
					m_connectionProgressDialog.setTitle(resources.getString(R.string.connecting_to_server));
					// Canceling the connecting dialog stops listening, disconnects and finishes
					// without setting a result, which leaves the activity's default
					// RESULT_CANCELED.
					m_connectionProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if(m_connectionManager != null)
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

				break;
			}
			// Yes reconnects and shows the connecting dialog; No calls cancel, which runs the
			// cancel listener to disconnect and finish with RESULT_CANCELED.
			case CONNECTION_LOST_DIALOG:
			{
				if(m_connectionDialog == null)
				{
					TQDialog.Builder connectionDialogBuilder = new TQDialog.Builder(this);

					connectionDialogBuilder.SetTitle(resources.getString(R.string.connection_to_server_failed_title))
							.SetMessage(resources.getString(R.string.connection_to_server_failed_message))
							.SetOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									if(m_connectionManager != null)
									{
										m_connectionManager.RemoveListener(m_listener);
										m_connectionManager.Disconnect();
									}

									dialog.dismiss();

									setResult(Activity.RESULT_CANCELED);

									finish();
								}
							})
							.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// m_connecting is not set here, so onStart may still call
									// Connect again later.
									dialog.dismiss();

									m_connectionManager.Connect();

									ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
								}
							})
							.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});

					m_connectionDialog = connectionDialogBuilder.Show();
				}
				else
					m_connectionDialog.show();

				break;
			}
		}
	}

	/**
	 * Only the first back press, with a repeat count of 0, finishes the screen with
	 * RESULT_CANCELED and keeps the connection open; repeats and other keys go to the superclass.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {
	    	setResult(Activity.RESULT_CANCELED);
	    	m_needToDisconnect = false;
	        finish();

	    	handled = true;
	    }
	    else
	    	handled = super.onKeyDown(keyCode, event);
	    
    	return handled;
	}

	/**
	 * Results are passed on only after connectToFB has created m_fbConnect; the superclass is not
	 * called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (m_fbConnect != null)
        {
        	FBConnect.ActivityCallback(this, requestCode, resultCode, data);
        }
    }

	/**
	 * The listener is added before Connect so OnConnected cannot be missed; a connect starts only
	 * when none is pending and the manager reports no connection.
	 */
	@Override
	protected void onStart()
	{
		m_connectionManager.AddListener(m_listener);
		
		if(!m_connecting)
		{
			if(!m_connectionManager.IsConnected())
			{
				m_connecting = true;
				m_connectionManager.Connect();

				ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
			}
		}

		super.onStart();
		
		FlurryUtil.OnStartSession(this);
    }
	
	/**
	 * Music pauses only when no login is pending and no hand-off cleared m_pauseMusic; the login
	 * dialog is closed so it does not outlive the window.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		MediaManager mediaManager = MediaManager.GetInstance();
		
		if(mediaManager.IsMusicPlaying() && !m_doLogin)
		{
			if(m_pauseMusic)
				mediaManager.PauseMusic();
		}
		
		if(m_progressDialog != null && m_progressDialog.isShowing())
			m_progressDialog.dismiss();
	}

    /**
     * With a login pending and a live connection, stored credentials are sent after 500 ms;
     * otherwise OnConnected sends them once the connection from onStart is up.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        FBConnect.PublishInstall(getApplicationContext());

        MediaManager mediaManager = MediaManager.GetInstance();
        
        if(!mediaManager.IsMusicPlaying())
        	mediaManager.ResumeMusic();
        
        if(m_doLogin && m_connectionManager.IsConnected())
		{
        	m_progressDialog.show();

			Handler handler = new Handler();

			// Log in with the stored credentials after a short delay
			handler.postDelayed(new Runnable()
			{
				public void run()
				{

				m_connectionManager = ConnectionManager.GetInstance();

				// Success clears m_doLogin so the login is not repeated; on failure only a connect
				// is started, and m_doLogin stays set so OnConnected retries.
				if(m_connectionManager.Login(m_user, m_passMD5, m_snType))
				{
					m_doLogin = false;
				}
				else
				{
					if(!m_connecting)
					{
						m_connectionManager.Connect();
					}
				}

				m_canceled = false;
			}
			}, 500);
		}
		else if(!m_doLogin)
		{
			// With no automatic login pending, the keyboard opens for the user field.
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(findViewById(R.id.userEditText), 0);
		}
    }
    
    /**
     * Leaving the screen stops listening, and disconnects only when no successful login or
     * hand-off is keeping the connection for the next screen.
     */
    @Override
    protected void onStop()
    {
    	m_connecting = false;
    	
    	if(m_connectionManager != null)
    	{
    		m_connectionManager.RemoveListener(m_listener);
    		
			if(m_needToDisconnect)
	    		m_connectionManager.Disconnect();
    	}
    	
		if(m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing())
		{
			m_connectionProgressDialog.dismiss();
			m_connectionProgressDialog = null;
		}
		
		// After a successful login the string table is requested in the device language when
		// StringTable says it is needed and maps that language to a non-empty locale.
		if(m_launchGame)
		{
			m_launchGame = false;
	    	
	    	if(StringTable.GetInstance().IsGetStringTableRequired())
			{
	    		String language = Locale.getDefault().getLanguage();
	    		
	    		language = StringTable.GetLocaleString(language);
	    		
	    		if(!"".equals(language))
	    			m_connectionManager.SendGetStringTableRequest(language);
			}
		}

    	// Cleared so that coming back to this screen shows the keyboard instead of repeating an
    	// automatic login.
    	m_doLogin = false;
    	
    	super.onStop();
		
		FlurryUtil.OnEndSession(this);
    }
    
    /**
     * Detaches both social connectors before clearResources drops the views and references.
     */
    @Override
    protected void onDestroy()
    {
    	if(m_fbConnect != null)
    	{
    		m_fbConnect.RemoveListener();
    		m_fbConnect = null;
    	}

		if(m_vkConnect != null)
		{
			m_vkConnect.RemoveListener();
			m_vkConnect = null;
		}

    	clearResources();

    	// Only a hint to the runtime to collect the recycled bitmaps.
    	System.gc();

    	super.onDestroy();
    }
    
    /**
     * RESULT_OK and the kept connection let the caller carry on; m_launchGame makes onStop send
     * the string table request.
     */
    private void launchGame()
    {
    	m_launchGame = true;
    	m_needToDisconnect = false;
    	
		setResult(Activity.RESULT_OK);
		finish();
    }
    
    /**
     * Hands the social login data to CreateAccountActivity, keeping the connection open and the
     * background intact, and finishes this screen.
     */
    private void startSelectCharacterActivity()
    {
    	m_needToDisconnect = false;
    	m_recycleLayoutBackgrounds = false;
    	
    	Bundle bundle = new Bundle();

    	// Both "pass" and "passMd5" carry m_passMD5, which is the access token on the social path.
    	bundle.putString("email", m_email);
    	bundle.putString("pass", m_passMD5);
    	bundle.putString("passMd5", m_passMD5);
    	bundle.putInt("SNType", m_snType);
    	bundle.putString("userId", m_user);
    	bundle.putString("userName", m_userName);
    	bundle.putString("photoUrl", m_photoUrl);
    	
        Intent intent = new Intent(getApplicationContext(), CreateAccountActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setAction("start_select_character_activity");
        intent.putExtras(bundle);
        
        startActivity(intent);
        finish();
    }
    
    /**
     * Asks the server whether m_user already exists for m_snType; the reply is handled in
     * OnMessageReceived.
     */
    private void checkUserNameExists()
    {
        CheckUserNameExistRequest request = CheckUserNameExistRequest.newBuilder()
				.setUserName(m_user)
				.setSnType(SNType.newBuilder()
						.setSnType(m_snType).build())
				.build();

        // Set before Send so that, if the send fails and a connection starts, OnConnected sends
        // the check instead.
        m_checkUserNameExists = true;

        if(m_connectionManager.Send(ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_REQUEST, request))
		{}
        else
        {
        	if(!m_connecting)
			{
				m_connecting = true;
				m_connectionManager.Connect();
			}
        }
    }

    /**
     * Recycles the button images, and the background only when no hand-off claimed it, then drops
     * the references this activity held.
     */
    private void clearResources()
    {
    	if(m_recycleLayoutBackgrounds)
    	{
	    	View mainLayout = findViewById(R.id.loginLayout);
	    	
	    	Recycler.RecycleViewBackground(mainLayout);
    	}

		if(m_createButton != null)
		{
			m_createButton.Recycle();
			m_createButton = null;
		}

		if(m_fbConnectButton != null)
		{
			m_fbConnectButton.Recycle();
			m_fbConnectButton = null;
		}

		if(m_loginButton != null)
		{
			m_loginButton.Recycle();
			m_loginButton = null;
		}

		if(m_vkConnectButton != null)
		{
			m_vkConnectButton.Recycle();
			m_vkConnectButton = null;
		}

    	m_connectionManager = null;
    	m_listener = null;
    	m_progressDialog = null;
    	m_user = null;
    	m_loginButton = null;
    	
		m_connectionManager = null;
		m_fbConnect = null;
		
		m_listener = null;
		m_progressDialog = null;
    }
    
    /**
     * Returns the lowercase hex MD5 of input as 32 characters, or null if the algorithm is
     * unavailable, which the login button treats as no input.
     */
    private String convertToMD5(String input)
	{
		String result = null;
		
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			
			messageDigest.reset();
		
			// String.getBytes uses the platform default charset, so the hash depends on it for
			// non-ASCII passwords.
			byte[] bytes = messageDigest.digest(input.getBytes());
			
			StringBuffer buffer = new StringBuffer();
			
			// Two lowercase hex digits per byte
	        for (byte aByte : bytes)
	        {
	            // The high nibble comes first; masking with 0x0F after the unsigned shift handles
	            // negative bytes too, so byte -1 (0xFF) gives 15 and then 15, which prints as
	            // "ff", and 0x3A prints as "3a".
	            int halfbyte = (aByte >>> 4) & 0x0F;
	            int two_halfs = 0;
	            
	            // The loop runs exactly twice per byte, while two_halfs is 0 and then 1, and
	            // switches to the low nibble after the first digit.
	            do
	            {
	                buffer.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
	                halfbyte = aByte & 0x0F;
	            }
	            while(two_halfs++ < 1);
	        }
	        
	        result = buffer.toString();
		}
		catch (NoSuchAlgorithmException exception)
		{
			exception.printStackTrace();
		}
		
		return result;
	}
    
    /**
     * The connector is reused across taps, but each tap registers a new listener.
     */
    private void connectToFB()
    {
    	if(m_fbConnect == null)
    		m_fbConnect = new FBConnect();
    	
        m_fbConnect.Connect(this, new LoginSocialConnectListener());
    }

	private void connectToVK()
	{
		if(m_vkConnect == null)
			m_vkConnect = new VKConnect(this);

		m_vkConnect.Connect(new LoginSocialConnectListener());
	}
    
    /**
     * Each callback moves onto the UI thread with runOnUiThread before touching the dialog or the
     * fields.
     */
    private class LoginSocialConnectListener implements SocialConnectListener
    {
		@Override
		public void OnLoginComplete()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Shows the dialog with the "checking user" title only if it is not already
					// up, and resets m_canceled for the new attempt.
					if(m_progressDialog != null && !m_progressDialog.isShowing())
			    	{
						m_canceled = false;
						m_progressDialog.show();
				    	m_progressDialog.setTitle(getResources().getString(R.string.checking_user));
			    	}
					
				}
			});
		}

		@Override
		public void OnError(final String error)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The error text replaces the title and the spinner stops, but the dialog
					// stays open until the user closes it.
					if(m_progressDialog.isShowing())
					{
						m_progressDialog.StopAnimation();
						m_progressDialog.setTitle(error);
					}
				}
			});
		}

		@Override
		public void OnComplete(final String userId, final String name, final String email,
                               final int snType, final String photoUrl, final String accessToken)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The access token goes into m_passMD5 so the later Login call and the saved
					// "Password" treat social and typed logins alike.
					if(!m_canceled)
					{
						m_user = userId;
						m_userName = name;
						m_passMD5 = accessToken;
						m_snType = snType;
						m_email = email;
						m_photoUrl = photoUrl;

						m_checkUserNameExists = true;

						checkUserNameExists();
					}
				}
			});
		}
    }
}
