/*
 * Runs the sign-up screen, both for a native account and for an account from one of the two social
 * helpers (FBConnect, VKConnect). A native sign-up first checks the name, password and email on
 * the device, then asks the server through ConnectionManager whether the user name is taken and
 * next whether the email is taken, and on success passes the credentials and a home location to
 * SelectCharacterActivity. A social sign-in skips the email check; if the user already exists it
 * logs in, stores the credentials in DatabaseManager and finishes. The server replies arrive in
 * CreateAccountListener, and a set of boolean fields carries each step of this chain to the next.
 * That listener is registered in onResume and removed in onPause, while m_timerTask animates the
 * spinner icons for as long as a check is pending.
 */
package com.evdarix.tq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.LocationsListAdapter;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.protocol.CheckEmailExistRequest;
import com.evdarix.tq.protocol.CheckEmailExistResponse;
import com.evdarix.tq.protocol.CheckUserNameExistRequest;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.GetStringTableResponse;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FBConnect;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.LocationCalc;
import com.evdarix.tq.utils.Recycler;
import com.evdarix.tq.utils.SocialConnectListener;
import com.evdarix.tq.utils.VKConnect;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;

import org.osmdroid.util.GeoPoint;

public class CreateAccountActivity extends Activity
{
	//request codes
	private static final int SELECT_CHARACTER_REQUEST_CODE = 2;
	
	//result codes
	static final int CREATE_FAILED_RESULT_CODE = 3;
	
	/**
	 * Source tag passed to FlurryUtil.OnError when a server reply cannot be parsed.
	 */
	private static final String TAG = "CreateAccountActivity";
	
	private ButtonView m_createButton;
	private ButtonView m_fbConnectButton;
	private ButtonView m_vkConnectButton;
	private EditText m_emailEditText;
	private TQTextView m_signUpText;
	/**
	 * The name field and the email field each get their own AnimatedDrawable, built from the same
	 * spinner bitmap, so both spinners can animate at once while each check is pending.
	 */
	private AnimatedDrawable m_spinnerDrawable;
	private AnimatedDrawable m_emailSpinnerDrawable;
	private EditText m_userEditText;
	private ButtonView m_loginButton;
	
	//music
	private boolean m_pauseMusic;
	//layout
	private boolean m_recycleLayoutBackgrounds;
	
	/**
	 * True while a CHECK_USERNAME_EXIST_REQUEST is pending. m_timerTask animates the name spinner
	 * while it is set, and OnConnected resends the check after a reconnect when it is set.
	 */
	private boolean m_checkingUsername = false;
	/**
	 * True while a CHECK_EMAIL_EXIST_REQUEST is pending. It keeps m_timerTask running for the
	 * email spinner even after the name check has ended.
	 */
	private boolean m_checkingEmail = false;
	/**
	 * True from a Connect call until OnConnected, OnDisconnected or OnConnectFailed, so that the
	 * reconnect paths don't call Connect again while a connection is already being opened.
	 */
	private boolean m_connecting = false;
	/**
	 * onStop closes the server connection only while this is true. It is cleared when control
	 * passes to another screen or to the caller, so that the open connection carries over.
	 */
	private boolean m_needToDisconnect;
	/**
	 * While true, OnConnected and OnLoginResponse skip their normal work and then reset it to
	 * false.
	 */
	private boolean m_canceled;
	/**
	 * Makes sure location updates start only once in onResume and stop in onStop only if they were
	 * started.
	 */
	private boolean m_listeningToLocation;
	/**
	 * Set when a social user already exists; OnConnected then logs in with the stored credentials
	 * instead of resending the name check.
	 */
	private boolean m_doLogin;
	/**
	 * Set when the screen is launched with the "start_select_character_activity" action; onResume
	 * consumes it once and goes straight to character selection.
	 */
	private boolean m_startSelectCharacter;
	/**
	 * Marks a full sign-up in progress, as opposed to a check run only because a field lost focus.
	 * When it is set, a "name free" reply goes on to the email check (native) or to character
	 * selection (social).
	 */
	private boolean m_startSelectCharacterAfterCheckUserExists;
	/**
	 * Raised just before the password watcher deletes a character, so that the afterTextChanged
	 * call caused by that deletion returns without scanning.
	 */
	private boolean m_ignoreNextTextChange;
	/**
	 * Chooses the result the back key returns to the caller: RESULT_OK when set, RESULT_CANCELED
	 * otherwise.
	 */
	private boolean m_returnToGame = false;
	
	private ConnectionManager m_connectionManager;
	private ConnectionManager.Listener m_listener;
	private MyLocationListener m_locationListener;
	/**
	 * The "checking user" dialog. Cancelling it drops every pending check and cycles the server
	 * connection.
	 */
	private TQProgressDialog m_progressDialog;
	/**
	 * Created on first use; OnConnected sets it back to null after dismissing it, so the next
	 * ShowDialog call builds a new one.
	 */
	private TQProgressDialog m_connectionProgressDialog;
	/**
	 * Built once by the builder and shown again on each later connection failure.
	 */
	private TQDialog m_connectionDialog;
	private Drawable m_validDrawable;
	private Drawable m_invalidDrawable;	
	/**
	 * Both social helpers are created on the first button press and released in onDestroy.
	 */
	private FBConnect m_fbConnect;
	private VKConnect m_vkConnect;

	/**
	 * SNType.SNTypeEnum value sent with the name check and the login: TQ for a native account,
	 * otherwise the value reported by the social helper.
	 */
	private int m_snType;
	private String m_userId;
	private String m_userName;
	/**
	 * The typed password for a native account. For a social account it holds the access token.
	 */
	private String m_pass;
	private String m_email;
	/**
	 * Lowercase hex MD5 of the password for a native account, or the access token itself for a
	 * social one. This is what goes to Login and is stored in DatabaseManager.
	 */
	private String m_passMd5;
	private String m_photoUrl;
	/**
	 * Home location sent to SelectCharacterActivity. It comes from the last known fix, from
	 * location updates, or from an entry picked in the locations list;
	 * startSelectCharacterActivity refuses to continue while it is null.
	 */
	private GeoPoint m_location;
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait again after every configuration change that reaches the
		// activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	};
	
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no ResourceManager context this screen cannot load its images, so it restarts from
		// GameActivity as a launcher entry and finishes without setting up any fields or views.
		if (ResourceManager.GetInstance().GetContext() == null)
		{
			Intent i = new Intent(this, GameActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
			finish();
		}
		else
		{
			// Music pauses in onPause by default. The flag is cleared only when handing off to
			// LoginActivity or SelectCharacterActivity, so the music keeps playing across that
			// switch.
			m_pauseMusic = true;
			boolean removeLogin = false;
			Intent data = getIntent();
			if (data != null)
			{
				// "removeLogin" hides the row with the login button further down, and
				// "returnToGame" is kept for the back-key result.
				removeLogin = data.getBooleanExtra("removeLogin", false);
				m_returnToGame = data.getBooleanExtra("returnToGame", false); 
			}
			setContentView(R.layout.create_account);

			//background
			View myLayout = findViewById(R.id.createAccountLayout);				
			Bitmap bitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.login_background);
			int bitmapHeight = 0;
			// If the background image fails to load, a plain colour is used and the height is
			// taken as 800 scaled by the display density.
			if(null == bitmap)
			{
				myLayout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
				bitmapHeight = (int)(800.0 * ResourceManager.GetInstance().GetDensityScaleFactor());
			}
			else
			{
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				bitmapDrawable.setTargetDensity(getResources().getDisplayMetrics());
				myLayout.setBackgroundDrawable(bitmapDrawable);				
				bitmapHeight = bitmap.getHeight();
			}
			
			double heightScale = (double)GameActivity.m_height / bitmapHeight;
			
			TQTextView createAccountTitle = (TQTextView)findViewById(R.id.createAccountTitle);
			LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams)createAccountTitle.getLayoutParams();
			// Margins are scaled from an 800-pixel design height using integer arithmetic.
			// Example: m_height 1280 gives 1280*12/800 = 19 for this margin, and 1280*30/800 = 48
			// for the bottom margin below.
			layoutParameters.topMargin = GameActivity.m_height * 12 / 800;
			
			LinearLayout facebookVkButtonsLayout = (LinearLayout)findViewById(R.id.facebook_vk_buttons_layout);
			RelativeLayout.LayoutParams layoutParameters2 = (RelativeLayout.LayoutParams)facebookVkButtonsLayout.getLayoutParams();
			layoutParameters2.bottomMargin = GameActivity.m_height * 30 / 800;
					
			// These flags are reset on every creation so that a recreated activity starts with no
			// pending sign-up.
			m_startSelectCharacter = false;
			m_needToDisconnect = true;
			m_recycleLayoutBackgrounds = true;
			m_startSelectCharacterAfterCheckUserExists = false;
			m_doLogin = false;
			m_canceled = false;
			m_connectionManager = ConnectionManager.GetInstance();
			m_listener = new CreateAccountListener();
			m_locationListener = MyLocationListener.GetInstance();
			m_listeningToLocation = false;
			
			ResourceManager resourceManager = ResourceManager.GetInstance();
			Bitmap spinnerBitmap = resourceManager.LoadImage(R.drawable.spinner);
			m_spinnerDrawable = new AnimatedDrawable(getResources(), spinnerBitmap, 15);
			m_emailSpinnerDrawable = new AnimatedDrawable(getResources(), spinnerBitmap, 15);
			
			m_progressDialog = new TQProgressDialog(this);
			// Cancelling the progress dialog drops every pending check and pending login and stops
			// the spinner timer. It then calls Disconnect and Connect on ConnectionManager to
			// cycle the server connection.
			m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					m_checkingUsername = false;
					m_checkingEmail = false;				
					GameActivity.m_handler.removeCallbacks(m_timerTask);
					m_startSelectCharacterAfterCheckUserExists = false;
					m_doLogin = false;
					m_connectionManager = ConnectionManager.GetInstance();
					m_connectionManager.Disconnect();
					m_connectionManager.Connect();
					dialog.dismiss();
				}
			});
			// The close button cancels the dialog rather than just dismissing it, so the cancel
			// listener's cleanup runs.
			m_progressDialog.SetButton(R.drawable.close_btn, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			
			m_validDrawable = resourceManager.LoadDrawable(R.drawable.valid_icon);
			m_invalidDrawable = resourceManager.LoadDrawable(R.drawable.invalid_icon);

			m_signUpText = (TQTextView)findViewById(R.id.signUpText);
			m_userEditText = (EditText)findViewById(R.id.userEditText);
			m_userEditText.setTypeface(Fonts.BOLD_CONDENSED);
			// When the name field loses focus, a name under 6 characters is marked invalid.
			// Otherwise the name is checked on the server as a TQ account, with the spinner shown
			// until the reply.
			m_userEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == false)
					{
						String str = m_userEditText.getText().toString();
						if (str.length() < 6)
						{
							m_signUpText.setText(getResources().getString(R.string.user_min_characters_length));						
							m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
						}
						else
						{
							m_signUpText.setText("");
							// Skipped while a name check is already pending, or while a full
							// sign-up started by the Create button owns the check.
							if (m_checkingUsername == false && m_startSelectCharacterAfterCheckUserExists == false)//we are not checking the user name and no other creating account was already made
							{	
								m_userId = str;
								m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_spinnerDrawable, null);
								m_checkingUsername = true;
								GameActivity.m_handler.post(m_timerTask);
								m_snType = SNType.SNTypeEnum.TQ;
								checkUserNameExists();
							}
						}
					}
				}
			});
			
			TextWatcher passWatcher = new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void afterTextChanged(Editable str)
				{
					if (str != null && m_ignoreNextTextChange == false)
					{
						String text = str.toString();
						if (text != null)
						{
							int length = text.length();
							m_signUpText.setText("");
							// Scanning from the end backwards means each deletion shifts only
							// characters already visited, so the indexes taken from the unchanged
							// snapshot in text still fit the Editable for the earlier characters.
							for (int i = length - 1; i >= 0; i--)
							{
								if (text.charAt(i) > 127)
								{
									m_signUpText.setText(getResources().getString(R.string.pass_allowed_characters));
									m_ignoreNextTextChange = true;
									str.delete(i, i + 1);
								}
							}
						}
					}
					// Reached both by the call triggered by a deletion, which skipped its scan,
					// and by the outer call, so the flag is cleared again before the next deletion
					// or keystroke.
					m_ignoreNextTextChange = false;
				}
			};
			
			final EditText passEditText = (EditText)findViewById(R.id.passEditText);
			passEditText.setTypeface(Fonts.BOLD_CONDENSED);
			passEditText.addTextChangedListener(passWatcher);
			// The password gets only a length check on focus loss, with no server request.
			passEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == false)
					{
						String str = passEditText.getText().toString();
						if (str.length() < 6)
						{
							m_signUpText.setText(getResources().getString(R.string.pass_min_characters_length));						
							passEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
						}
						else
						{
							m_signUpText.setText("");
							passEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_validDrawable, null);
						}
					}
				}
			});
			
			m_emailEditText = (EditText)findViewById(R.id.emailEditText);
			m_emailEditText.setTypeface(Fonts.BOLD_CONDENSED);
			// On focus loss the typed email is stored in m_email before it is validated. The email
			// reply handler later compares the field against that stored value to drop replies for
			// an address that has since changed.
			m_emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus == false)
					{
						m_email = m_emailEditText.getText().toString();
						if (isEmailValid(m_email) == false)
						{
							m_signUpText.setText(getResources().getString(R.string.not_valid_email));						
							m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
						}
						else
						{
							m_signUpText.setText("");
							// The spinner and timer start only if checkEmail actually sent the
							// request.
							if (checkEmail(m_email))
							{
								m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_emailSpinnerDrawable, null);
								m_checkingEmail = true;
								GameActivity.m_handler.post(m_timerTask);
							}
						}
					}
				}
			});
			
			m_createButton = (ButtonView)findViewById(R.id.create_btn);
			// Clears all pending checks and stored credentials, then checks the name length, the
			// password length, the MD5 step and the email format in that order, stopping at the
			// first failure and showing its message. If all pass it stores the credentials, marks
			// a full sign-up and starts the name check. OnMessageReceived carries the chain on
			// from there.
			m_createButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					m_checkingUsername = false;
					m_checkingEmail = false;				
					GameActivity.m_handler.removeCallbacks(m_timerTask);
					m_startSelectCharacterAfterCheckUserExists = false;
					m_userId = "";
					m_email = "";
					m_pass = "";
					m_passMd5 = "";
					m_photoUrl = "";
					m_snType = SNType.SNTypeEnum.TQ;
					String userId = m_userEditText.getText().toString();
					if (userId.length() < 6)
					{
						m_signUpText.setText(getResources().getString(R.string.user_min_characters_length));
						m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
					}
					else
					{
						m_signUpText.setText("");
						String pass = passEditText.getText().toString();
						if (pass.length() < 6)
						{
							m_signUpText.setText(getResources().getString(R.string.pass_min_characters_length));						
							passEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
						}
						else
						{
							passEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_validDrawable, null);
							String passMD5 = convertToMD5(pass);
							// convertToMD5 returns null only when no MD5 digest is available; in
							// that case the click does nothing more.
							if (passMD5 != null && passMD5.length() > 0)
							{
								String email = m_emailEditText.getText().toString();						
								if (isEmailValid(email) == false)
								{
									m_signUpText.setText(getResources().getString(R.string.not_valid_email));						
									m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
								}
								else
								{
									m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_validDrawable, null);
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(findViewById(R.id.createAccountLayout).getWindowToken(), 0);
									
									// m_userName starts equal to the typed name because a native
									// account has no separate display name.
									m_userId = userId;
									m_userName = userId;
									m_pass = pass;
									m_passMd5 = passMD5;
									m_email = email;
									m_snType = SNType.SNTypeEnum.TQ;
									m_startSelectCharacterAfterCheckUserExists = true;
									m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_spinnerDrawable, null);
									m_checkingUsername = true;
									GameActivity.m_handler.post(m_timerTask);							
									checkUserNameExists();
								}
							}
						}
					}					
				}
			});
			
			m_loginButton = (ButtonView)findViewById(R.id.login_btn);
			// Clears m_needToDisconnect so onStop keeps the connection open, and
			// m_recycleLayoutBackgrounds so onDestroy leaves the background bitmap alone.
			// FLAG_ACTIVITY_FORWARD_RESULT hands LoginActivity's result to whoever started this
			// screen.
			m_loginButton.setOnClickListener(new View.OnClickListener() 
			{ 				
				public void onClick(View v)
				{
					FlurryUtil.LogEvent("Open login dialog from create.");
					m_pauseMusic = false;
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.createAccountLayout).getWindowToken(), 0);
					m_needToDisconnect = false;
					m_recycleLayoutBackgrounds = false;
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(i);
					finish();
				}
			});
			
			if (removeLogin == true)
			{
				View login_layout = findViewById(R.id.login_layout);
				if (login_layout != null)
				{
					login_layout.setVisibility(View.INVISIBLE);
				}
			}
			
			m_fbConnectButton = (ButtonView)findViewById(R.id.fbconnect_btn);
			m_fbConnectButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{					
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("Opened from", "CreateAccountActivity");
					FlurryUtil.LogEvent("Open facebook log in dialog.", params);
					connectToFB();
				}
			});
			
			m_vkConnectButton = (ButtonView)findViewById(R.id.vkconnect_btn);
			m_vkConnectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					Map<String, String> params = FlurryUtil.GetClearedMap();
					params.put("Opened from", "CreateAccountActivity");
					FlurryUtil.LogEvent("Open Vkontakte log in dialog.", params);
					connectToVK();
				}
			});
			
			// Reloads the credentials from the intent extras and only raises a flag, so that
			// onResume starts character selection after it has tried to obtain a location. A
			// missing photo URL becomes "" because the bundle passes it on.
			if (data != null && "start_select_character_activity".equals(data.getAction()))
			{
				m_startSelectCharacter = true;
				Bundle extras = data.getExtras();
				m_email = extras.getString("email");
				m_pass = extras.getString("pass");
				m_passMd5 = extras.getString("passMd5");
				m_snType = extras.getInt("SNType");
				m_userId = extras.getString("userId");
				m_userName = extras.getString("userName");
				m_photoUrl = extras.getString("photoUrl");
				if (m_photoUrl == null)
				{
					m_photoUrl = "";
				}
			}
			
			LinearLayout createAccountTextFieldsLayout = (LinearLayout)findViewById(R.id.createAccountTextFieldsLayout);
			LinearLayout.LayoutParams layoutParameters3 = (LinearLayout.LayoutParams)createAccountTextFieldsLayout.getLayoutParams();
			layoutParameters3.topMargin = GameActivity.m_height * 97 / 800;
			
			m_connecting = false;
		}
	}
	
	/**
	 * Results from SelectCharacterActivity decide the outcome: RESULT_OK finishes with OK,
	 * CREATE_FAILED_RESULT_CODE stays here with a failure message, and CLOSE_GAME_RESULT finishes
	 * with RESULT_CANCELED. Any other request code goes to FBConnect, but only after the FBConnect
	 * helper has been created.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SELECT_CHARACTER_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				launchGame();
			}
			else if (resultCode == CREATE_FAILED_RESULT_CODE)
			{
				m_signUpText.setText(getResources().getString(R.string.create_account_failed));
			}
			else if (resultCode == SelectCharacterActivity.CLOSE_GAME_RESULT)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else if (m_fbConnect != null)
		{				
			FBConnect.ActivityCallback(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press counts, not auto-repeats. The connection is kept for the caller,
		// and the result follows m_returnToGame.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (m_returnToGame)
			{
				setResult(RESULT_OK);
			}
			else
			{
				setResult(RESULT_CANCELED);
			}
			m_needToDisconnect = false;
			finish();
		    return true;
		}			
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Shows one of two connection dialogs. The progress dialog, if cancelled, detaches from
	 * ConnectionManager, disconnects and closes the screen. The failure dialog reconnects and
	 * shows progress on "yes", while "no" cancels it, which disconnects and finishes with
	 * RESULT_CANCELED.
	 */
	public void ShowDialog(final GameActivity.DialogId id)
	{
		final Resources res = getResources();
		if(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG == id)
		{
			if(null == m_connectionProgressDialog)
			{
				m_connectionProgressDialog = new TQProgressDialog(CreateAccountActivity.this);
				m_connectionProgressDialog.setTitle(res.getString(R.string.connecting_to_server));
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
		}
		else if(GameActivity.DialogId.CONNECTION_LOST_DIALOG == id)
		{
			if(null == m_connectionDialog)
			{
				final TQDialog.Builder builder = new TQDialog.Builder(CreateAccountActivity.this);
				builder
					.SetTitle(res.getString(R.string.connection_to_server_failed_title))
					.SetMessage(res.getString(R.string.connection_to_server_failed_message))
					.SetOnCancelListener(new DialogInterface.OnCancelListener()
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
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							m_connectionManager.Connect();
							m_connecting = true;
							ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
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
				m_connectionDialog = builder.Show();
			}
			else
			{
				m_connectionDialog.show();
			}
		}		
	}	
	
	@Override
	protected void onStart()
	{
		super.onStart();		
		FlurryUtil.OnStartSession(this);
	}

	/**
	 * Any pending name or email check is abandoned, and the listener is removed, so server replies
	 * that arrive while paused never reach this screen's handlers.
	 */
	@Override
	protected void onPause()
	{
		MediaManager mediaManager = MediaManager.GetInstance();
		if (mediaManager.IsMusicPlaying() && m_pauseMusic)
		{
			mediaManager.PauseMusic();
		}
		
		m_checkingUsername = false;
		m_checkingEmail = false;				
		GameActivity.m_handler.removeCallbacks(m_timerTask);
		if(m_progressDialog != null && m_progressDialog.isShowing())
		{
			m_progressDialog.dismiss();
		}
		if(m_connectionManager != null)
		{
			m_connectionManager.RemoveListener(m_listener);
		}
		super.onPause();
	}

	/**
	 * Location updates stop here. The server connection is closed only when no hand-off cleared
	 * m_needToDisconnect.
	 */
	@Override
	protected void onStop()
	{
		if(m_listeningToLocation)
		{
			m_listeningToLocation = false;
			m_locationListener.StopListening();
		}
		if(m_needToDisconnect && m_connectionManager != null)
		{
			m_connectionManager.Disconnect();
			m_connecting = false;
		}
		super.onStop();
		FlurryUtil.OnEndSession(this);
	}

	/**
	 * Seeds m_location from the last known fix when GPS or network location is enabled, and starts
	 * location updates the first time. It then re-attaches the listener and opens a connection if
	 * there is none.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		FBConnect.PublishInstall(getApplicationContext());
		MediaManager mediaManager = MediaManager.GetInstance();
		if (mediaManager.IsMusicPlaying() == false)
		{
			mediaManager.ResumeMusic();
		}

		Location loc = null;
		if (m_locationListener.IsGpsOrNetworkEnabled())
		{
			loc = m_locationListener.GetLocation();
		}
		if (loc != null)
		{
			m_location = new GeoPoint(loc.getLatitude(), loc.getLongitude());
		}
		if (m_listeningToLocation == false)
		{
			m_listeningToLocation = true;
			m_locationListener.StartListening(new MyLocationListener.Listener()
			{
				@Override
				public void OnLocationChanged(double latitude, double longitude)
				{
					m_location = new GeoPoint(latitude, longitude);
				}
			}, null);
		}
		m_connectionManager.AddListener(m_listener);
		// A screen already finishing (the game launched from onActivityResult) opens no connection.
		if ((m_connectionManager.IsConnected() == false) && (m_connecting == false) && !isFinishing())
		{
			m_connecting = true;
			m_connectionManager.Connect();
			ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
		}
		else
		{
			// Reached when a connection is already open or being opened. The string table is
			// requested only when StringTable says it is needed and GetLocaleString maps the
			// device language to a non-empty code.
			StringTable stringTable = StringTable.GetInstance();
			if (stringTable.IsGetStringTableRequired())
			{
				String localLanguage = Locale.getDefault().getLanguage();
				localLanguage = StringTable.GetLocaleString(localLanguage);
				if ("".equals(localLanguage) == false)
				{
					m_connectionManager.SendGetStringTableRequest(localLanguage);
				}
			}
		}
		// This runs after the location setup above so that m_location has had a chance to be
		// filled before startSelectCharacterActivity checks it.
		if (m_startSelectCharacter)
		{
			m_startSelectCharacter = false;
			startSelectCharacterActivity();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if (m_fbConnect != null)
		{
			m_fbConnect.RemoveListener();
			m_fbConnect = null;
		}
		if (m_vkConnect != null)
		{
			m_vkConnect.RemoveListener();
			m_vkConnect = null;
		}
		clearResources();
		// An explicit collection request follows the recycling in clearResources.
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Sends a CHECK_EMAIL_EXIST_REQUEST and returns what Send returns. On false the caller shows
	 * no spinner, and the answer arrives later, if at all, as CHECK_EMAIL_EXIST_RESPONSE.
	 */
	private boolean checkEmail(String email)
	{
		CheckEmailExistRequest checkEmailExistRequest = CheckEmailExistRequest.newBuilder()
		.setEmail(email)
		.build();
		
		ConnectionManager connectionManager = ConnectionManager.GetInstance();
		return connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_EMAIL_EXIST_REQUEST, checkEmailExistRequest);
	}
	
	/**
	 * Recycles the bitmaps of the four buttons, and of the background unless the login hand-off
	 * asked to keep it, then drops references to fields and drawables.
	 */
	private void clearResources()
	{
		if (m_recycleLayoutBackgrounds)
		{
			View myLayout = findViewById(R.id.createAccountLayout);
			Recycler.RecycleViewBackground(myLayout);
		}		
		if (m_createButton != null)
		{
			m_createButton.Recycle();
			m_createButton = null;
		}
		if (m_fbConnectButton != null)
		{
			m_fbConnectButton.Recycle();
			m_fbConnectButton = null;
		}
		if (m_loginButton != null)
		{
			m_loginButton.Recycle();
			m_loginButton = null;
		}
		if (m_vkConnectButton != null)
		{
			m_vkConnectButton.Recycle();
			m_vkConnectButton = null;
		}
		m_connectionManager = null;
		m_email = null;
		m_fbConnect = null;
		m_invalidDrawable = null;
		m_listener = null;
		m_location = null;
		m_locationListener = null;
		m_pass = null;
		m_passMd5 = null;
		m_progressDialog = null;
		m_signUpText = null;
		m_spinnerDrawable = null;
		m_userEditText = null;
		m_userId = null;
		m_userId = null;
		m_userName = null;
		m_validDrawable = null;
	}
	
	/**
	 * An empty string returns false without running the pattern.
	 */
	private static boolean isEmailValid(String email)
	{
		if(email.length() > 0)
		{
			Matcher matcher = EMAIL_PATTERN.matcher(email);
			return matcher.matches();
		}
		return false;
	}		
	
	/**
	 * Sends the name check built from m_userId and m_snType. If the send fails during a full
	 * sign-up, it opens a connection once, and OnConnected resends because m_checkingUsername is
	 * still set. A check started only by focus loss is dropped instead: its spinner is cleared,
	 * the timer stops unless an email check is pending, and the progress dialog closes.
	 */
	private void checkUserNameExists()
	{
		CheckUserNameExistRequest checkUserNameExistRequest = CheckUserNameExistRequest.newBuilder()
			.setUserName(m_userId)
			.setSnType(SNType.newBuilder().setSnType(m_snType).build())
			.build();
		if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_REQUEST, checkUserNameExistRequest) == false)
		{
			if (m_startSelectCharacterAfterCheckUserExists)
			{
				if (m_connecting == false)
				{
					m_connecting = true;
					m_connectionManager.Connect();//will send the CHECK_USERNAME_EXIST_REQUEST when connected
				}
			}
			else
			{
				m_checkingUsername = false;
				if (m_checkingEmail == false)
				{
					GameActivity.m_handler.removeCallbacks(m_timerTask);
				}
				m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				if (m_progressDialog.isShowing())
				{
					m_progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Keeps the connection for the caller and reports success.
	 */
	private void launchGame()
	{
		m_needToDisconnect = false;
		setResult(RESULT_OK);
		finish();		
	}
	
	/**
	 * Receives ConnectionManager events on behalf of this screen. It is registered in onResume and
	 * removed in onPause.
	 */
	private class CreateAccountListener implements ConnectionManager.Listener
	{
		/**
		 * Once connected, at most one branch runs: a pending social login is sent, a pending name
		 * check is resent behind the progress dialog, or a cancel flag is consumed.
		 */
		@Override
		public void OnConnected()
		{
			m_connecting = false;
			if(m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing())
			{
				m_connectionProgressDialog.dismiss();
				m_connectionProgressDialog = null;
			}
			if(m_doLogin && m_canceled == false)
			{
				if (m_connectionManager.Login(m_userId, m_passMd5, m_snType))
				{
					m_canceled = false;
				}
			}
			else if (m_checkingUsername && m_canceled == false)
			{
				if (m_progressDialog.isShowing() == false)
				{
					m_progressDialog.setTitle(getResources().getString(R.string.checking_user));
					m_progressDialog.show();
				}
				checkUserNameExists();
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
		
		/**
		 * Login replies are acted on only when not cancelled. On success the game's stored login
		 * is replaced and the screen finishes with RESULT_OK; on an error message the failure text
		 * is shown. The cancel flag is cleared either way.
		 */
		@Override
		public void OnLoginResponse(LoginResponse loginResponse)
		{
			if (m_canceled == false)
			{
				if(loginResponse.hasErrorMessage() == false)// login succeeded
				{
					// Deleting the player dialog animation files runs on a separate thread so the
					// UI thread isn't held up.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							ResourceManager resourceManager = ResourceManager.GetInstance();
							resourceManager.DeletePlayerDialogAnimsFiles();
						}
					}).start();					
			
					// Stores the name, the hash or token, the account type, the latitude and
					// longitude returned by the server, and "auto_login" = "true".
					DatabaseManager databaseManager = DatabaseManager.GetInstance();
					databaseManager.Replace("User", m_userId);
					databaseManager.Replace("Password", m_passMd5);
					databaseManager.Replace("SNType", String.valueOf(m_snType));
					databaseManager.Replace("latitude", String.valueOf(loginResponse.getLatitude()));
					databaseManager.Replace("longitude", String.valueOf(loginResponse.getLongitude()));					
					databaseManager.Replace("auto_login", "true");
					m_needToDisconnect = false;
					setResult(RESULT_OK);
					finish();	
					launchGame();
				}
				else
				{
					m_signUpText.setText(getResources().getString(R.string.login_failed));
					if (m_progressDialog.isShowing())
					{
						m_progressDialog.dismiss();
					}
				}
			}
			
			m_canceled = false;
		}
		
		/**
		 * Handles the name-check, email-check and string-table replies and returns true for them;
		 * any other service ID returns false. A reply that fails to parse is reported to
		 * FlurryUtil and otherwise ignored.
		 */
		@Override
		public boolean OnMessageReceived(int serviceID, byte[] data, AbstractOutputWriter message)
		{
			boolean handled = true;
			// Every name reply ends the pending name check. The timer keeps running only if an
			// email check is still pending, and the name field's icon is cleared before the result
			// is applied.
			if (ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE == serviceID)
			{
				m_checkingUsername = false;
				if (m_checkingEmail == false)
				{
					GameActivity.m_handler.removeCallbacks(m_timerTask);
				}
				m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				try
				{
					CheckUserNameExistResponse checkUserNameExistResponse = CheckUserNameExistResponse.parseFrom(data);
					if(checkUserNameExistResponse.getExist())
					{
						m_startSelectCharacterAfterCheckUserExists = false;
						// An existing social user is logged in rather than treated as a clash. If
						// Login cannot send and no connect is under way, Connect is called and
						// OnConnected sends the login because m_doLogin is set.
						if(m_snType != SNType.SNTypeEnum.TQ)
						{
							m_doLogin = true;
							m_canceled = false;
							if (m_progressDialog.isShowing())
							{
								m_progressDialog.setTitle("User already exists. Logging in...");
							}
							if (m_connectionManager.Login(m_userId, m_passMd5, m_snType) == false)
							{
								if (m_connecting == false)
								{
									m_connectionManager.Connect();//will log in when connected
								}
							}
						}
						else
						{
							m_signUpText.setText(getResources().getString(R.string.user_already_exits));
							m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
						}
					}
					else
					{
						// A free native name becomes the display name and gets the valid icon.
						// Social names keep the display name the helper supplied.
						if(SNType.SNTypeEnum.TQ == m_snType)
						{
							m_userName = m_userId;
							m_userEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_validDrawable, null);						
						}
						if (m_startSelectCharacterAfterCheckUserExists)
						{
							String str = m_userEditText.getText().toString();
							if (SNType.SNTypeEnum.TQ == m_snType)
							{
								// The sign-up continues only if the name field still holds the
								// name that was checked. If it was edited in the meantime, nothing
								// further happens for this reply.
								if (str != null && str.equals(m_userId))
								{
									String email = m_emailEditText.getText().toString();
									if(isEmailValid(email))
									{
										m_signUpText.setText("");
										if (checkEmail(email))
										{
											m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_emailSpinnerDrawable, null);
											m_checkingEmail = true;
											GameActivity.m_handler.post(m_timerTask);
										}
									}
									else
									{
										// email is not valid, change flag and say something
										m_startSelectCharacterAfterCheckUserExists = false;
										m_signUpText.setText(getResources().getString(R.string.not_valid_email));
										m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, m_invalidDrawable, null);
									}
								}
							}
							else
							{							
								m_startSelectCharacterAfterCheckUserExists = false;
								startSelectCharacterActivity();
							}
						}
					}
				}
				catch (IOException e) 
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE" + ExceptionUtil.GetStackTraceString(e), TAG);
				}
				catch (UninitializedMessageException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.CHECK_USERNAME_EXIST_RESPONSE" + ExceptionUtil.GetStackTraceString(e), TAG);
				}
			}
			else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_EMAIL_EXIST_RESPONSE == serviceID)
			{
				try
				{
					CheckEmailExistResponse checkEmailExistResponse = CheckEmailExistResponse.parseFrom(data);
					// remove the spinner icon and handler
					m_checkingEmail = false;
					if (m_checkingUsername == false)
					{
						GameActivity.m_handler.removeCallbacks(m_timerTask);
					}
					String e = m_emailEditText.getText().toString();
					if(e != null && e.equals(m_email))
					{
						if(checkEmailExistResponse.getExist())
						{
							m_startSelectCharacterAfterCheckUserExists = false;
							//Email already exits
							m_emailEditText.setCompoundDrawables(null, null, m_invalidDrawable, null);
							m_signUpText.setText(getResources().getString(R.string.email_already_exits));
						}
						else
						{
							if(m_startSelectCharacterAfterCheckUserExists)
							{
								m_emailEditText.setCompoundDrawables(null, null, null, null);
								m_startSelectCharacterAfterCheckUserExists = false;
								startSelectCharacterActivity();
							}
							else
							{
								m_emailEditText.setCompoundDrawables(null, null, m_validDrawable, null);
							}
						}
					}
				}
				catch (IOException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived " + ProtocolMessagesIds.ProtocolMessagesIdsEnum.getStringValue(serviceID) + ExceptionUtil.GetStackTraceString(e), TAG);
				}
				catch (UninitializedMessageException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived " + ProtocolMessagesIds.ProtocolMessagesIdsEnum.getStringValue(serviceID) + ExceptionUtil.GetStackTraceString(e), TAG);
				}
			}
			else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_STRING_TABLE_RESPONSE == serviceID)
			{
				try
				{
					GetStringTableResponse getStringTableResponse = GetStringTableResponse.parseFrom(data);
					StringTable stringTable = StringTable.GetInstance();
					stringTable.SetStringTable(getStringTableResponse);
				}
				catch (IOException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.GET_STRING_TABLE_RESPONSE" + ExceptionUtil.GetStackTraceString(e), TAG);
				}
				catch (UninitializedMessageException e)
				{
					FlurryUtil.OnError("Error.", "OnMessageReceived ProtocolMessagesIdsEnum.GET_STRING_TABLE_RESPONSE" + ExceptionUtil.GetStackTraceString(e), TAG);
				}
			}
			else
			{
				handled = false;
			}
			return handled;
		}
		
		@Override
		public void OnDisconnected()
		{
			m_connecting = false;
		}
		
		/**
		 * A failed connect attempt always brings up the reconnect dialog.
		 */
		@Override
		public void OnConnectFailed()
		{
			m_connecting = false;
			ShowDialog(GameActivity.DialogId.CONNECTION_LOST_DIALOG);
		}		
	}
	
	/**
	 * Returns the MD5 of value.getBytes() in the default charset, written as two lowercase hex
	 * digits per byte: a byte 0x0A becomes "a" and is padded to "0a", which gives 32 characters in
	 * all. Returns null if no MD5 digest exists.
	 */
	private String convertToMD5(String value)
	{
		String result = null;
		try 
		{
			MessageDigest md = MessageDigest.getInstance("md5");
			md.reset();
			byte[] hash = md.digest(value.getBytes());
			StringBuffer sb = new StringBuffer();
			for (byte b : hash)
			{
				String h = Integer.toHexString(b & 0xFF);
				if(h.length() == 1)
				{
					sb.append('0');
				}				
				sb.append(h);
			}
			result = sb.toString();
		} 
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return result;
	}	
		
	/**
	 * Needs m_location. Without it, an error dialog offers "try again", which reruns the name
	 * check and so comes back here, or "select location", which picks a place from a list and
	 * calls this method again. With a location it builds the bundle, computing the MD5 if it is
	 * missing, and clears the credentials with a failure message if the password or hash is empty.
	 */
	private void startSelectCharacterActivity()	{
		if (m_progressDialog.isShowing())
		{
			m_progressDialog.dismiss();
		}
		if (m_location == null)
		{
			FlurryUtil.LogEvent("Location not found when creating account.");
		
			m_startSelectCharacterAfterCheckUserExists = false;
			TQDialog.Builder builder = new TQDialog.Builder(CreateAccountActivity.this);
			builder.SetTitle(getResources().getString(R.string.create_account_error_title))
					.SetMessage(getResources().getString(R.string.create_account_error_message))
					.SetOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							dialog.dismiss();
						}
					})
					.SetPositiveButton(R.drawable.try_again_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							m_startSelectCharacterAfterCheckUserExists = true;
							checkUserNameExists();
						}
					})
					.SetNegativeButton(R.drawable.select_location_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showSelectLocationDialog();
						}
					});
			builder.Show();
		}
		else
		{
			final Bundle bundle = new Bundle();
			bundle.putString("email", m_email);
			// The coordinates pass through LocationCalc.ReduceDigitsAfterPoint before they go into
			// the bundle.
			bundle.putDouble("home_lat", LocationCalc.ReduceDigitsAfterPoint(m_location.GetLatitude()));
			bundle.putDouble("home_lon", LocationCalc.ReduceDigitsAfterPoint(m_location.GetLongitude()));
			if(m_pass == null || "".equals(m_pass))
			{
				m_userId = "";		
				m_userName = "";
				m_pass = "";
				m_email = "";
				m_photoUrl = "";
				m_signUpText.setText(getResources().getString(R.string.create_account_failed));
			}
			else
			{
				bundle.putString("pass", m_pass);	
				
				if(m_passMd5 == null || "".equals(m_passMd5))
				{
					m_passMd5 = convertToMD5(m_pass);
				}
				if(m_passMd5 == null || "".equals(m_passMd5))
				{
					m_userId = "";		
					m_userName = "";
					m_pass = "";
					m_email = "";
					m_photoUrl = "";
					m_signUpText.setText(getResources().getString(R.string.create_account_failed));
				}
				else
				{
					bundle.putString("passMd5", m_passMd5);
					
					bundle.putInt("SNType", m_snType);
					
					bundle.putString("userId", m_userId);
					
					bundle.putString("userName", m_userName);								
					bundle.putString("photoUrl", m_photoUrl);
					
					// Music and connection carry over into SelectCharacterActivity, and its result
					// returns through onActivityResult under SELECT_CHARACTER_REQUEST_CODE.
					m_pauseMusic = false;
			        m_needToDisconnect = false;
					Intent i = new Intent(getApplicationContext(), SelectCharacterActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					i.putExtras(bundle);
					startActivityForResult(i, SELECT_CHARACTER_REQUEST_CODE);
				}
			}
		}
	}	
	
	/**
	 * Shows the list from LocationsListAdapter full-screen. A picked entry becomes m_location and
	 * is passed to SetNewGeoPoint with a random distance (GetRandomDistance(500) divided by
	 * 1000.0) and a random bearing before character selection is tried again.
	 */
	private void showSelectLocationDialog()
	{
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.locations_layout);
		ListView listView = (ListView)dialog.findViewById(R.id.locationsListView);
		final LocationsListAdapter adapter = new LocationsListAdapter(getApplicationContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationsListAdapter.LocationData loc = (LocationsListAdapter.LocationData)adapter.getItem(position);
				m_location = new GeoPoint(loc.GetLatitude(), loc.GetLongitude());
				LocationCalc.SetNewGeoPoint(m_location, (double)LocationCalc.GetRandomDistance(500) / 1000.0, LocationCalc.GetRandomBearingDegree());
				dialog.dismiss();
				startSelectCharacterActivity();
			}
		});
		dialog.show();		
	}
	
	/**
	 * The VKConnect helper is created once and reused. Each press starts a new connect with a
	 * fresh listener.
	 */
	private void connectToVK()
	{
		if (m_vkConnect == null)
		{
			m_vkConnect = new VKConnect(this);
		}		
		m_vkConnect.Connect(new CreateAccountSocialConnectListener());
	}
	
	/**
	 * FBConnect also needs onActivityResult to forward its results through
	 * FBConnect.ActivityCallback, which happens once m_fbConnect exists.
	 */
	private void connectToFB()
	{
		m_signUpText.setText("");
		if(m_fbConnect == null)
		{
			m_fbConnect = new FBConnect();
		}
		m_fbConnect.Connect(this, new CreateAccountSocialConnectListener());
	}
	
	/**
	 * Each callback posts its work with runOnUiThread, so the views and fields are touched on the
	 * UI thread.
	 */
	private class CreateAccountSocialConnectListener implements SocialConnectListener
	{
		@Override
		public void OnLoginComplete()
		{			
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(m_progressDialog != null && m_progressDialog.isShowing() == false)
					{
						m_progressDialog.setTitle(getResources().getString(R.string.checking_user));
						m_progressDialog.show();
					}
				}
			});
		}
		
		@Override
		public void OnError(final String error)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					if(m_progressDialog.isShowing())
					{
						m_progressDialog.dismiss();
					}
					m_signUpText.setText(error);
				}
			});			
		}
		
		/**
		 * The access token is stored as both m_pass and m_passMd5, so it is what later goes to
		 * Login, to DatabaseManager and to SelectCharacterActivity. The flow then starts a full
		 * sign-up name check for the social account type.
		 */
		@Override
		public void OnComplete(final String userId, final String name, final String email, final int snType, final String photoUrl, final String accessToken)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					m_userId = userId;			
					m_userName = name;			
					m_email = email;			
					m_pass = accessToken;
					m_passMd5 = accessToken;
					m_snType = snType;			
					m_photoUrl = photoUrl;
					m_startSelectCharacterAfterCheckUserExists = true;
					m_checkingUsername = true;
					checkUserNameExists();						
				}
			});
		}
	}
	
	/**
	 * Runs on GameActivity.m_handler. Every 100 ms it advances the spinner of each pending check
	 * and redraws its field, and it stops rescheduling itself once neither check is pending.
	 * Callers also remove it directly when both checks end or are abandoned.
	 */
	private Runnable m_timerTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (m_checkingUsername || m_checkingEmail)
			{
				if (m_checkingUsername)
				{
					m_spinnerDrawable.Update();
					m_userEditText.postInvalidate();
				}
				if (m_checkingEmail)
				{
					m_emailSpinnerDrawable.Update();
					m_emailEditText.postInvalidate();
				}

				GameActivity.m_handler.postDelayed(this, 100);
			}
		}
	};	
}
