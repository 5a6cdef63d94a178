/*
 * Runs the account-creation screen where the player picks one of four character tiles (male or
 * female, day or night), confirms a display name, and creates the account over the shared
 * ConnectionManager. Clicking a tile animates it larger, shrinks the previous one, and may prefill
 * the name from a per-tile suggestion passed in the intent extras. The select button first asks
 * the server whether the name exists; only a "not exists" reply triggers the CreateAccountRequest,
 * and a successful creation either saves the credentials locally and finishes, or logs in again
 * when a user is already stored. The connection listener is registered in onStart and removed in
 * onStop, and m_needToDisconnect decides whether onStop also drops the connection. Callers get
 * RESULT_OK on success, 0 on cancel, 3 on bad input or a server error, and CLOSE_GAME_RESULT when
 * the game should close.
 */
package com.evdarix.tq;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.CheckPublicUserNameExistRequest;
import com.evdarix.tq.protocol.CheckPublicUserNameExistResponse;
import com.evdarix.tq.protocol.CreateAccountRequest;
import com.evdarix.tq.protocol.CreateAccountResponse;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.AdXUtil;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;

public class SelectCharacterActivity extends Activity
{
	/**
	 * Tag passed as the last argument of every FlurryUtil.OnError report made by this screen.
	 */
	private static final String TAG = "SelectAccountActivity";
	
	/**
	 * The four character tiles; a tile's view id picks both its image pair in
	 * setDrawableAndDescription and its gender and race in the select click handler.
	 */
	private View m_maleDayView;
	private View m_femaleNightView;
	private View m_maleNightView;
	private View m_femaleDayView;
	
	/**
	 * Created once in onCreate and reused by every selection animation: grow animations
	 * decelerate, shrink animations accelerate.
	 */
	private DecelerateInterpolator m_decelerateInterpolator;
	private AccelerateInterpolator m_accelerateInterpolator;
	
	private TQTextView m_characterDescription;
	/**
	 * Description strings; the matching one is shown only when its tile is selected and that tile
	 * has a non-empty name suggestion.
	 */
	private String m_maleDayDesctiption;
	private String m_femaleNightDesctiption;
	private String m_maleNightDesctiption;
	private String m_femaleDayDesctiption;
	
	private EditText m_userNameEditText;
	/**
	 * Read from the edit text when select is pressed, then sent in both requests and stored by
	 * saveUserInfo.
	 */
	private String m_chosenUserName;
	/**
	 * Name suggestions from the extras, one per tile; a null or empty value leaves the name field
	 * and the description unchanged when that tile is selected.
	 */
	private String m_whiteMaleElfUserName;
	private String m_blackMaleElfUserName;
	private String m_whiteFemaleElfUserName;
	private String m_blackFemaleElfUserName;
	/**
	 * Set on the first edit the user makes; from then on, selecting a tile no longer overwrites
	 * the field with a suggestion.
	 */
	private boolean m_userNameChanged;
	/**
	 * Set just before each programmatic setText so the watcher's afterTextChanged consumes that
	 * change instead of marking it as a user edit.
	 */
	private boolean m_ignoreNextTextChange;
	
	/**
	 * m_gender and m_race hold CreateAccountRequest enum values, filled in by the select click
	 * handler and defaulting to MALE and DAY.
	 */
	private int m_gender;
	private int m_race;
	/**
	 * Tile currently selected; null until the first click, and compared by identity so a repeated
	 * click on the same tile does nothing.
	 */
	private View m_selecteView;
	
	private ButtonView m_selectButton;
	
	private ConnectionManager m_connectionManager;
	private TQProgressDialog m_progressDialog;

	private ConnectionManager.Listener m_listener;
	
	/**
	 * When true, onStop drops the connection. It starts true, and the back key, the cancel
	 * handlers, and the success and error paths clear it before finish so onStop leaves the
	 * connection open.
	 */
	private boolean m_needToDisconnect;
	
	/**
	 * Result returned when the caller should close the game: when resources are not initialized,
	 * and when the user gives up on the connection-lost dialog.
	 */
	public static int CLOSE_GAME_RESULT = 762;
	
	/**
	 * Account data copied from the extras into CreateAccountRequest and saveUserInfo; the MD5
	 * password is sent only for TQ and MOBILE network types.
	 */
	private String m_user;
	private String m_passMd5;
	private String m_email;
	private String m_pass;
	private String m_imageUrl;
	private double m_latitude;
	private double m_longitude;
	private SNType m_snType;
	
	/**
	 * When true, onPause pauses the music; the select click and the back key clear it so the music
	 * keeps playing.
	 */
	private boolean m_pauseMusic;
	
	private ResourceManager m_resourceManager;
	private DisplayMetrics m_displayMetrics;
	
	/**
	 * Set only on a successful creation or login, so onDestroy then recycles every bitmap
	 * background in the layout tree.
	 */
	private boolean m_recycleLayoutBackgrounds;
	
	/**
	 * Both connection dialogs are built lazily by ShowDialog; the progress dialog is nulled in
	 * OnConnected so a later call builds a fresh one.
	 */
	private TQDialog m_connectionDialog;
	private TQProgressDialog m_connectionProgressDialog;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(ResourceManager.GetInstance().GetContext() == null) //resources not initialized - restart from the launcher activity
		{
			// Restart through GameActivity as a launcher intent, and return CLOSE_GAME_RESULT so
			// whoever started this screen closes as well.
			Intent intent = new Intent(SelectCharacterActivity.this, GameActivity.class);
			
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			startActivity(intent);
			
			setResult(CLOSE_GAME_RESULT);
			finish();
		}
		else
		{
			m_pauseMusic = true;
			m_recycleLayoutBackgrounds = false;
			m_needToDisconnect = true;
			
			Bundle bundle = getIntent().getExtras();
			// Without extras there is no account data to work with, so the screen reports the
			// error and returns 0 without dropping the connection.
			if(bundle.isEmpty())
			{
				FlurryUtil.OnError("Error.", "onCreate - bundle is empty", TAG);
				setResult(0);
				m_needToDisconnect = false;
				finish();
			}
			else
			{
				setContentView(R.layout.select_character_layout);

				Resources resources = getResources();
				
				View view = findViewById(R.id.selectCharactersLayout);
				
				m_resourceManager = ResourceManager.GetInstance();
			
				m_displayMetrics = resources.getDisplayMetrics();
				// Load16BitImage can return null; in that case the layout falls back to a flat
				// default color.
				Bitmap backgroundBitmap = m_resourceManager.Load16BitImage(R.drawable.select_character_background);
				if(backgroundBitmap == null)
				{
					view.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
				}
				else
				{
					
					BitmapDrawable background = new BitmapDrawable(backgroundBitmap);
					// Draw the bitmap at the screen density instead of the default density, so it
					// keeps its intended size.
					background.setTargetDensity(m_displayMetrics);
					
					view.setBackgroundDrawable(background);
				}
				
				// Layout offsets are tuned to an 800-pixel-tall reference background scaled by
				// density. With a factor of 1.5 this gives 1200, and a 960-pixel screen later
				// yields ratioY = 960 / 1200 = 0.8.
				int bitmapHeight = (int)(800 * ResourceManager.GetInstance().GetDensityScaleFactor());
				
				m_maleDayDesctiption = resources.getString(R.string.elf_male_white_description);
				m_femaleNightDesctiption = resources.getString(R.string.elf_female_dark_description);
				m_maleNightDesctiption = resources.getString(R.string.elf_male_dark_description);
				m_femaleDayDesctiption = resources.getString(R.string.elf_female_white_description);
				
				m_maleDayView = view.findViewById(R.id.maleDayView);
				m_femaleNightView = view.findViewById(R.id.femaleNightView);
				m_maleNightView = view.findViewById(R.id.maleNightView);
				m_femaleDayView = view.findViewById(R.id.femaleDayView);
				
				m_characterDescription = (TQTextView)findViewById(R.id.characterDescription);
				
				// Give every tile its unselected image first; each call also recycles any bitmap
				// the view already held as its background.
				setDrawableAndDescription(m_maleDayView, false);
				setDrawableAndDescription(m_femaleNightView, false);
				setDrawableAndDescription(m_maleNightView, false);
				setDrawableAndDescription(m_femaleDayView, false);
				
				m_decelerateInterpolator = new DecelerateInterpolator();
				m_accelerateInterpolator = new AccelerateInterpolator();
				
				// Shared by all four tiles: a click on a tile that is not selected shrinks the
				// previous tile back and grows the clicked one.
				View.OnClickListener onClickListener = new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(v != m_selecteView)
						{
							// Both views are captured in finals because m_selecteView may change
							// again before the animation callbacks run.
							final View unSelectedView = m_selecteView;
							m_selecteView = v;
							
							final View selectedView = m_selecteView;
							
							// Scales from 1 to 1.1 about the horizontal center and the top edge,
							// so the tile grows sideways and downward; fill-after keeps it
							// enlarged once the 300 ms animation ends.
							Animation growAnimation = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
							growAnimation.setDuration(300);
							growAnimation.setFillEnabled(true);
							growAnimation.setFillBefore(true);
							growAnimation.setFillAfter(true);
							growAnimation.setInterpolator(m_decelerateInterpolator);
							growAnimation.setAnimationListener(new Animation.AnimationListener()
							{
								public void onAnimationStart(Animation animation)
								{
									// The selection sound starts with the grow animation rather
									// than at the end.
									MediaManager.GetInstance().PlaySound(R.raw.select_character, false, null, true);
								}
								
								public void onAnimationRepeat(Animation animation){}
								
								public void onAnimationEnd(Animation animation)
								{
									// The selected image and the name suggestion are applied only
									// after the grow finishes.
									setDrawableAndDescription(selectedView, true);
								}
							});
							
							if(unSelectedView != null)
							{
								// Mirror of the grow animation, from 1.1 back to 1 over the same
								// 300 ms and about the same pivot.
								Animation shrinkAnimation = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
								shrinkAnimation.setDuration(300);
								shrinkAnimation.setFillEnabled(true);
								shrinkAnimation.setFillBefore(true);
								shrinkAnimation.setFillAfter(true);
								shrinkAnimation.setInterpolator(m_accelerateInterpolator);
								shrinkAnimation.setAnimationListener(new Animation.AnimationListener()
								{
									public void onAnimationStart(Animation animation){}
									
									public void onAnimationRepeat(Animation animation){}
									
									public void onAnimationEnd(Animation animation)
									{
										if(unSelectedView != null)
										{
											setDrawableAndDescription(unSelectedView, false);
										}
									}
								});
								// Only runs when a tile was already selected; on the first click
								// there is nothing to shrink.
								unSelectedView.startAnimation(shrinkAnimation);
							}
							
							v.startAnimation(growAnimation);
						}
					}
				};
				
				m_maleDayView.setOnClickListener(onClickListener);
				m_femaleNightView.setOnClickListener(onClickListener);
				m_maleNightView.setOnClickListener(onClickListener);
				m_femaleDayView.setOnClickListener(onClickListener);
				
				//this causes the first view to appear as selected
				m_maleDayView.performClick();
				
				// Singleton connection shared with other screens; this screen's listener is
				// attached in onStart.
				m_connectionManager = ConnectionManager.GetInstance();
				
				m_userNameEditText = (EditText)findViewById(R.id.userNameEditText);
				// Keeps the first change to the field from counting as a user edit.
				m_ignoreNextTextChange = true;
				
				// The white-male suggestion comes from the "userName" extra; the other three tiles
				// have their own keys.
				m_whiteMaleElfUserName = bundle.getString("userName");
				m_blackMaleElfUserName = bundle.getString("blackMaleUserName");
				m_whiteFemaleElfUserName = bundle.getString("whiteFemaleUserName");
				m_blackFemaleElfUserName = bundle.getString("blackFemaleUserName");
				
				m_userNameEditText.addTextChangedListener(new TextWatcher()
				{
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {}
					
					public void afterTextChanged(Editable s)
					{
						// A programmatic change clears the flag and is ignored; any other change
						// marks the name as chosen by the user.
						if(m_ignoreNextTextChange)
						{
							m_ignoreNextTextChange = false;
						}
						else
						{
							m_userNameChanged = true;
						}
					}
				});
				m_userNameEditText.setTypeface(Fonts.BOLD_CONDENSED);
				
				// Stays visible while the name check and the account creation run, and its title
				// switches to logging in during a relogin.
				m_progressDialog = new TQProgressDialog(this);
				m_progressDialog.setTitle(getResources().getString(R.string.creating_acount));
				m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						setResult(0);
						m_needToDisconnect = false;
						finish();
					}
				});
				// The close button only cancels the dialog, so the dialog's current cancel
				// listener does the rest.
				m_progressDialog.SetButton(R.drawable.close_btn, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				
				m_listener = new ConnectionManager.Listener()
				{
					public void OnDisconnected()
					{
					}
					
					// A failed connect opens the connection-lost dialog, which offers a retry.
					public void OnConnectFailed()
					{
						ShowDialog(GameActivity.DialogId.CONNECTION_LOST_DIALOG);
					}
					
					public void OnConnected()
					{
						// Nulling the dialog after dismissing it makes ShowDialog build a new one
						// for the next connect.
						if(m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing())
						{
							m_connectionProgressDialog.dismiss();
							m_connectionProgressDialog = null;
						}
					}
					
					// Handles the name-check and create-account responses and returns false for
					// every other message id, so those messages are left unhandled here.
					public boolean OnMessageReceived(int messageId, byte[] buffer, AbstractOutputWriter messageWriter)
					{
						boolean handled = true;
						
						if(messageId == ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_PUBLIC_USERNAME_EXIST_RESPONSE)
						{
							try
							{
								CheckPublicUserNameExistResponse res = CheckPublicUserNameExistResponse.parseFrom(buffer);
								
								// The name is free, so the account request is built from the tile
								// chosen at select time; the image URL field is set only when a
								// photo URL was supplied.
								if(res.getExist() == false)
								{
									String passMd5 = "";
									// Only TQ and MOBILE accounts carry an MD5 password; other
									// network types send an empty string.
									if(m_snType.getSnType() == SNType.SNTypeEnum.TQ || m_snType.getSnType() == SNType.SNTypeEnum.MOBILE)
									{
										passMd5 = m_passMd5;
									}
									
									CreateAccountRequest request;
									
									if(m_imageUrl != null && !"".equals(m_imageUrl))
									{
										request = CreateAccountRequest.newBuilder()
		                                .setImageUrl(m_imageUrl)
		               					.setEmail(m_email)
		               					.setHome_latitude(m_latitude)
		               					.setHome_longitude(m_longitude)
		               					.setPassword(m_pass)
		               					.setPasswordMd5(passMd5)
		               					.setSnType(m_snType)
		               					.setSnUserId(m_user)
		               					.setUserName(m_chosenUserName)
		               					.setGender(m_gender)
		               					.setRaceType(m_race)
		               					.build();
									}
									else
									{
										request = CreateAccountRequest.newBuilder()
		                				.setEmail(m_email)
		               					.setHome_latitude(m_latitude)
		               					.setHome_longitude(m_longitude)
		               					.setPassword(m_pass)
		               					.setPasswordMd5(passMd5)
		               					.setSnType(m_snType)
		               					.setSnUserId(m_user)
		               					.setUserName(m_chosenUserName)
		               					.setGender(m_gender)
		               					.setRaceType(m_race)
		               					.build();
									}
	
									// The progress dialog stays open across both requests; the
									// button is disabled only when Send reports that the message
									// went out.
									if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.CREATE_ACCOUNT_REQUEST, request))
									{
										m_selectButton.setEnabled(false);
									}
								}
								else
								{
									// The name is taken: close the dialog, re-enable select and
									// show an error toast so the user can pick another name.
									m_progressDialog.dismiss();
									m_selectButton.setEnabled(true);
									
									String existsTitle = getResources().getString(R.string.display_name_already_exists);
									TQToast.Show(existsTitle, R.raw.error);
								}
							}
							catch(IOException e)
							{
								// A reply that cannot be parsed is reported, and the screen
								// returns to a state where the user can press select again.
								FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.CHECK_PUBLIC_USERNAME_EXIST_RESPONSE " + ExceptionUtil.GetStackTraceString(e), TAG);
								
								m_selectButton.setEnabled(true);
								m_progressDialog.dismiss();
								e.printStackTrace();
							}
							catch(UninitializedMessageException e)
							{
								FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.CHECK_PUBLIC_USERNAME_EXIST_RESPONSE " + ExceptionUtil.GetStackTraceString(e), TAG);
								m_selectButton.setEnabled(true);
								m_progressDialog.dismiss();
								e.printStackTrace();
							}
						}
						else if(messageId == ProtocolMessagesIds.ProtocolMessagesIdsEnum.CREATE_ACCOUNT_RESPONSE)
						{
							try
							{
								CreateAccountResponse res = CreateAccountResponse.parseFrom(buffer);
								
								// The account was created: log the analytics event, store the new
								// user id, and record the chosen look in Player's static fields.
								if(res.hasError() == false)
								{
									Map<String, String> params = FlurryUtil.GetClearedMap();
									params.put("Type", SNType.SNTypeEnum.getStringValue(m_snType.getSnType()));
									params.put("Gender", CreateAccountRequest.GenderEnum.getStringValue(m_gender));
									params.put("Race", RaceType.RaceTypeEnum.getStringValue(m_race));
									FlurryUtil.LogEvent("Create account.", params);
									//AdX:
									AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_EVENT_REGISTRATION);
									m_connectionManager.SetUserId(res.getUserId());
									
									Player.m_gender = m_gender;
									Player.m_raceType = m_race;
									
									// Background work that deletes cached dialog animation files
									// and stores two dates as "MM-dd-yyyy": one day ahead and
									// seven days ahead, because adding 6 to day D+1 gives D+7.
									new Thread(new Runnable()
									{
										public void run()
										{
											ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
											
											try
											{
												Calendar c = Calendar.getInstance();
												SimpleDateFormat s = new SimpleDateFormat("MM-dd-yyyy");
												c.add(Calendar.DATE, 1);
												String tomorrowDateTimePart = s.format(c.getTime());
												c.add(Calendar.DATE, 6);
												String nextWeekDateTimePart = s.format(c.getTime());
												
												DatabaseManager dm = DatabaseManager.GetInstance();
												dm.Replace("TomorrowDate", tomorrowDateTimePart);
												dm.Replace("NextWeekDate", nextWeekDateTimePart);
											}
											catch(Exception e)
											{
												FlurryUtil.OnError("Error.", "error saveRetentionDates" + e.getStackTrace(), TAG);
											}
										}
									}).start();
									
									//if this is the first user to register in the device it shuld have no saved userId - don't need to relogin
									String userId = DatabaseManager.GetInstance().Select("User");
									if(userId == null)
									{
										// saveUserInfo stores the credentials with auto_login set
										// to "true"; the tutorial flag is set before the screen
										// finishes with RESULT_OK.
										saveUserInfo();
										
										//mark that a tutorial is running
										TutorialManager.GetInstance().SetIsRunning(true);
										
										setResult(RESULT_OK);
										m_recycleLayoutBackgrounds = true;
										m_needToDisconnect = false;
										finish();
									}
									else //need to relogin now
									{
										// Another user is already stored, so the screen logs in as
										// the new account; the outcome arrives in OnLoginResponse.
										// If Login returns false, the button is re-enabled so the
										// user can retry.
										if(m_connectionManager.Login(m_user, m_passMd5, m_snType.getSnType()) == false)
										{
											m_selectButton.setEnabled(true);
											m_progressDialog.dismiss();
										}
										else
										{
											m_progressDialog.setTitle(R.string.logging_in);
										}
									}
								}
								else
								{
									// The server refused the account: finish with result 3 and
									// keep the connection open.
									m_progressDialog.dismiss();
									setResult(3);
									m_needToDisconnect = false;
									finish();
								}
							}
							catch(IOException  e)
							{
								// Same recovery as for the name check: report the error and let
								// the user press select again.
								FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.CREATE_ACCOUNT_RESPONSE " + ExceptionUtil.GetStackTraceString(e), TAG);
								m_selectButton.setEnabled(true);
								m_progressDialog.dismiss();
								e.printStackTrace();
							}
							catch(UninitializedMessageException e)
							{
								FlurryUtil.OnError("Error.", "ProtocolMessagesIdsEnum.CREATE_ACCOUNT_RESPONSE " + ExceptionUtil.GetStackTraceString(e), TAG);
								m_selectButton.setEnabled(true);
								m_progressDialog.dismiss();
								e.printStackTrace();
							}
						}
						else
						{
							handled = false;
						}
						
						return handled;
					}
					
					// The login that follows account creation: success saves the credentials and
					// returns RESULT_OK, while an error message finishes with result 3.
					public void OnLoginResponse(LoginResponse response)
					{
						if(response.hasErrorMessage() == false)
						{
							saveUserInfo();
							
							setResult(RESULT_OK);
							m_recycleLayoutBackgrounds = true;
							m_needToDisconnect = false;
							finish();
						}
						else
						{
							m_progressDialog.dismiss();
							setResult(3);
							m_needToDisconnect = false;
							finish();
						}
					}
				};
				
				m_user = bundle.getString("userId");
				m_email = bundle.getString("email");
				m_passMd5 = bundle.getString("passMd5");
				// The raw network type int from the extras is wrapped in an SNType message so it
				// can be compared with the enum and sent in requests.
				m_snType = SNType.newBuilder().setSnType(bundle.getInt("SNType")).build();
				m_latitude = bundle.getDouble("home_lat");
				m_longitude = bundle.getDouble("home_lon");
				m_pass = bundle.getString("pass");
				
				// Without a password no account can be created, so the screen finishes with result
				// 3.
				if(m_pass == null || "".equals(m_pass))
				{
					setResult(3);
					m_needToDisconnect = false;
					finish();
				}
				
				String passMd5 = "";
				if(m_snType.getSnType() == SNType.SNTypeEnum.TQ || m_snType.getSnType() == SNType.SNTypeEnum.MOBILE)
				{
					passMd5 = m_passMd5;
				}
				
				// TQ and MOBILE accounts also need an MD5 password; an empty one finishes with
				// result 3.
				if(m_snType.getSnType() == SNType.SNTypeEnum.TQ || m_snType.getSnType() == SNType.SNTypeEnum.MOBILE)
				{
					if("".equals(passMd5))
					{
						setResult(3);
						m_needToDisconnect = false;
						finish();
					}
				}
				
				String imageUrlString = bundle.getString("photoUrl");
				// A null photo URL is normalized to the empty string, which the request builder
				// treats as no image.
				if(imageUrlString != null && !"".equals(imageUrlString))
				{
					m_imageUrl = imageUrlString;
				}
				else
				{
					m_imageUrl = "";
				}
				
				m_selectButton = (ButtonView)findViewById(R.id.select_btn);
				
				// Vertical scale from the reference height to the actual screen height, such as
				// 0.8 in the example above.
				double ratioY = (double) GameActivity.m_height / bitmapHeight;
				/////////////////////////////////////
				///////////character description///////
				/////////////////////////////////////
				RelativeLayout.LayoutParams characterDescriptionlp = (RelativeLayout.LayoutParams)m_characterDescription.getLayoutParams();
				
				// Adding 0.5 before the int cast rounds to the nearest pixel: 100 * 0.8 + 0.5 =
				// 80.5, which becomes 80.
				characterDescriptionlp.height = (int)(characterDescriptionlp.height * ratioY + 0.5);
				
				m_characterDescription.setLayoutParams(characterDescriptionlp);
				
				/////////////////////////////////////
				///////////////select////////////////
				/////////////////////////////////////
				RelativeLayout.LayoutParams selectlp = (RelativeLayout.LayoutParams)m_selectButton.getLayoutParams();
				
				selectlp.topMargin = (int)(selectlp.topMargin * ratioY + 0.5);
				// Subtracting half the button height makes the scaled margin mark the button's
				// center. A 500 margin at ratio 0.8 becomes 400, and a 90-pixel button then brings
				// it to 355.
				selectlp.topMargin -= (int)(m_selectButton.GetButtonBitmap().getHeight()/ 2.0 + 0.5);
				
				m_selectButton.setLayoutParams(selectlp);
				
				/////////////////////////////////////
				////////////username//////////////////
				/////////////////////////////////////
				LinearLayout userNameLayout = (LinearLayout)findViewById(R.id.select_character_user_name);
				
				RelativeLayout.LayoutParams usernameslp = (RelativeLayout.LayoutParams)userNameLayout.getLayoutParams();
				
				// This margin is truncated rather than rounded.
				usernameslp.bottomMargin = (int)(usernameslp.bottomMargin * ratioY);
				
				userNameLayout.setLayoutParams(usernameslp);
				
				/////////////////////////////////////
				/////////title - choose character////
				/////////////////////////////////////
				TQTextView titleTextView = (TQTextView)findViewById(R.id.select_character_title);
				
				RelativeLayout.LayoutParams titleLayoutlp = (RelativeLayout.LayoutParams)titleTextView.getLayoutParams();
				
				titleLayoutlp.topMargin = (int)(titleLayoutlp.topMargin * ratioY + 0.5);
				// Same centering as for the button, using half the title's text size.
				titleLayoutlp.topMargin -= (int)(titleTextView.getTextSize()/ 2.0 + 0.5);
				
				titleTextView.setLayoutParams(titleLayoutlp);
				
				/////////////////////////////////////
				///////////and the characters////////
				/////////////////////////////////////
				View charactersView = findViewById(R.id.charactersView);
				
				RelativeLayout.LayoutParams characterslp = (RelativeLayout.LayoutParams)charactersView.getLayoutParams();
				
				characterslp.bottomMargin = (int)(characterslp.bottomMargin * ratioY);
				
				charactersView.setLayoutParams(characterslp);
				
				m_selectButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Music keeps playing if the screen pauses after select is pressed.
						m_pauseMusic = false;
						
						m_chosenUserName = m_userNameEditText.getText().toString();
						
						// Names shorter than three characters are rejected locally, and no request
						// is sent.
						if(m_chosenUserName.length() < 3)
						{
							String minNickNameLengthTitle = getResources().getString(R.string.display_name_min_characters_length);
							TQToast.Show(minNickNameLengthTitle, R.raw.error);
						}
						else
						{
							// These defaults apply when no tile is selected or the id matches none
							// of the cases.
							m_gender = CreateAccountRequest.GenderEnum.MALE;
							m_race = CreateAccountRequest.RaceType.DAY;
							
							int selectedId = -1;
							
							if(m_selecteView != null)
							{
								selectedId = m_selecteView.getId();
							}
							
							switch(selectedId)
							{
								case R.id.maleDayView:
									m_gender = CreateAccountRequest.GenderEnum.MALE;
									m_race = CreateAccountRequest.RaceType.DAY;
									break;
								
								case R.id.femaleNightView:
									m_gender = CreateAccountRequest.GenderEnum.FEMALE;
									m_race = CreateAccountRequest.RaceType.NIGHT;
									break;
									
								case R.id.maleNightView:
									m_gender = CreateAccountRequest.GenderEnum.MALE;
									m_race = CreateAccountRequest.RaceType.NIGHT;
									break;
									
								case R.id.femaleDayView:
									m_gender = CreateAccountRequest.GenderEnum.FEMALE;
									m_race = CreateAccountRequest.RaceType.DAY;
									break;
								
								default:
									break;
							}
							
							
							// First step of the creation flow: ask the server whether the name
							// exists; the reply is handled in OnMessageReceived.
							CheckPublicUserNameExistRequest request = CheckPublicUserNameExistRequest.newBuilder()
								.setUserName(m_chosenUserName)
								.build();
							
							// The button is disabled and progress shown only if the request went
							// out; otherwise the user can simply press select again.
							if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_PUBLIC_USERNAME_EXIST_REQUEST, request))
							{
								m_selectButton.setEnabled(false);
								m_progressDialog.show();
							}
						}
					}});
				
				m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Canceling the creation drops the connection itself and returns 0.
						if(m_connectionManager != null)
						{
							m_connectionManager.Disconnect();
						}
						setResult(0);
						m_needToDisconnect = false;
						finish();
					}
				});
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retVal;
		
		// Only the first back event of a press (repeat count 0) closes the screen, returning 0
		// with music playing and the connection kept; held-key repeats and other keys go to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			m_needToDisconnect = false;
			setResult(0);
			m_pauseMusic = false;
			finish();
			retVal = true;
		}
		else
		{
			retVal = super.onKeyDown(keyCode, event);
		}
		
		return retVal;
	}
	
	/**
	 * Shows either the connecting progress dialog or the connection-lost dialog; both are built on
	 * first use and reused after that.
	 */
	public void ShowDialog(GameActivity.DialogId dialogId)
	{
		Resources res = this.getResources();
		
		if(dialogId == GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG)
		{
			if(m_connectionProgressDialog == null)
			{
				m_connectionProgressDialog = new TQProgressDialog(this);
				m_connectionProgressDialog.setTitle(res.getString(R.string.connecting_to_server));
				// Removing the listener before disconnecting keeps this screen from receiving
				// callbacks for the disconnect it starts itself.
				m_connectionProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if(m_connectionManager != null)
						{
							m_connectionManager.RemoveListener(m_listener);
							m_connectionManager.Disconnect();
						}
						
						dialog.dismiss();
						SelectCharacterActivity.this.finish();
					}});
			}
			
			m_connectionProgressDialog.show();
		}
		else if(dialogId == GameActivity.DialogId.CONNECTION_LOST_DIALOG)
		{
			if(m_connectionDialog == null)
			{
				TQDialog.Builder builder = new TQDialog.Builder(this);
				// Yes reconnects and shows the connecting dialog, while No cancels and runs the
				// cancel listener, which closes the game.
				builder.SetTitle(res.getString(R.string.connection_to_server_failed_title))
					.SetMessage(res.getString(R.string.connection_to_server_failed_message))
					.SetOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if(m_connectionManager != null)
							{
								m_connectionManager.RemoveListener(m_listener);
								m_connectionManager.Disconnect();
							}
							
							dialog.dismiss();
							SelectCharacterActivity.this.setResult(CLOSE_GAME_RESULT);
							SelectCharacterActivity.this.finish();
						}})
					.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// Connect starts a new attempt whose result comes back through
							// OnConnected or OnConnectFailed.
							m_connectionManager.Connect();
	
							SelectCharacterActivity.this.ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
						}
					})
					.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
				
				// Show both displays the dialog and returns it, so it can be kept for reuse.
				m_connectionDialog = builder.Show();
			}
			else
			{
				m_connectionDialog.show();
			}
		}
	}	
	protected void onPause()
	{
		super.onPause();
		
		MediaManager mediaManager = MediaManager.GetInstance();
		// Music is paused only if it is playing and this pause was not caused by the select button
		// or the back key.
		if(mediaManager.IsMusicPlaying() && m_pauseMusic)
		{
			mediaManager.PauseMusic();
		}
	}
	
	protected void onResume()
	{
		super.onResume();
		
		MediaManager mediaManager = MediaManager.GetInstance();
		// Music resumes whenever it is not playing, regardless of m_pauseMusic.
		if(!mediaManager.IsMusicPlaying())
		{
			mediaManager.ResumeMusic();
		}
	}
	
	protected void onStart()
	{
		// The listener is added before Connect so that the connect outcome reaches this screen.
		m_connectionManager.AddListener(m_listener);
		
		if(m_connectionManager.IsConnected() == false)
		{
		    m_connectionManager.Connect();
		    
		    ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
		}
		super.onStart();
		
		FlurryUtil.OnStartSession(this);
	}
	
	protected void onStop()
	{
		// A dialog left open would outlive the stopped screen, so it is dismissed here.
		if(m_progressDialog != null)
		{
			if(m_progressDialog.isShowing())
			{
				m_progressDialog.dismiss();
			}
		}
		
		if(m_connectionManager != null)
		{
			// The listener is always detached, but the connection is dropped only when
			// m_needToDisconnect is still true.
			m_connectionManager.RemoveListener(m_listener);
			
			if(m_needToDisconnect)
			{
				m_connectionManager.Disconnect();
			}
		}
		
		super.onStop();
		
		FlurryUtil.OnEndSession(this);
	}

	protected void onDestroy()
	{
		View view = findViewById(R.id.selectCharactersLayout);
		
		// The whole layout tree is recycled only after success; the four tile backgrounds are
		// recycled in every case.
		if(m_recycleLayoutBackgrounds)
		{
			recycleLayoutBackgrounds(view);
		}
		
		if(m_selectButton != null)
		{
			m_selectButton.Recycle();
			m_selectButton = null;
		}
		
		Recycler.RecycleViewBackground(m_maleDayView);
		m_maleDayView = null;
		Recycler.RecycleViewBackground(m_femaleNightView);
		m_femaleNightView = null;
		Recycler.RecycleViewBackground(m_maleNightView);
		m_maleNightView = null;
		Recycler.RecycleViewBackground(m_femaleDayView);
		m_femaleDayView = null;
		
		m_progressDialog = null;
		m_connectionManager = null;
		m_listener = null;
		m_passMd5 = null;
		m_user = null;
		m_snType = null;
		
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Sets a tile's background to its selected or plain image. On select, it also fills the name
	 * field and the description when that tile has a non-empty suggestion and the user has not
	 * edited the name, and it moves the cursor to the end of the text.
	 */
	private void setDrawableAndDescription(View v, boolean select)
	{
		Drawable oldDrawable = v.getBackground();
		BitmapDrawable oldBitmapDrawable = null;
		// Only a BitmapDrawable exposes a bitmap that can be recycled.
		if(oldDrawable != null && oldDrawable instanceof BitmapDrawable)
		{
			oldBitmapDrawable = (BitmapDrawable)v.getBackground();
		}
		BitmapDrawable newBitmapDrawable = null;
		
		switch(v.getId())
		{
			case R.id.maleDayView:
				if(select)
				{
					if(m_whiteMaleElfUserName != null && !"".equals(m_whiteMaleElfUserName))
					{
						if(!m_userNameChanged)
						{
							m_ignoreNextTextChange = true;
							m_userNameEditText.setText(m_whiteMaleElfUserName);
						}
						
						m_characterDescription.setText(m_maleDayDesctiption);
						m_userNameEditText.setSelection(m_userNameEditText.getText().length());
					}
					
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.day_male_select));
				}
				else
				{
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.day_male));
				}
				break;
				
			case R.id.femaleNightView:
				if(select)
				{
					if(m_blackFemaleElfUserName != null && !"".equals(m_blackFemaleElfUserName))
					{
						if(!m_userNameChanged)
						{
							m_ignoreNextTextChange = true;
							m_userNameEditText.setText(m_blackFemaleElfUserName);
						}
						
						m_userNameEditText.setSelection(m_userNameEditText.getText().length());
						
						m_characterDescription.setText(m_femaleNightDesctiption);
					}
					
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.night_female_select));
				}
				else
				{
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.night_female));
				}
				break;
				
			case R.id.maleNightView:
				if(select)
				{
					if(m_blackMaleElfUserName != null && !"".equals(m_blackMaleElfUserName))
					{
						if(!m_userNameChanged)
						{
							m_ignoreNextTextChange = true;
							m_userNameEditText.setText(m_blackMaleElfUserName);
						}
						
						m_userNameEditText.setSelection(m_userNameEditText.getText().length());
						
						m_characterDescription.setText(m_maleNightDesctiption);
					}
					
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.night_male_select));
				}
				else
				{
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.night_male));
				}
				break;
				
			case R.id.femaleDayView:
				if(select)
				{
					if(m_whiteFemaleElfUserName != null && !"".equals(m_whiteFemaleElfUserName))
					{
						if(!m_userNameChanged)
						{
							m_ignoreNextTextChange = true;
							m_userNameEditText.setText(m_whiteFemaleElfUserName);
						}
						
						m_userNameEditText.setSelection(m_userNameEditText.getText().length());
						
						m_characterDescription.setText(m_femaleDayDesctiption);
					}
					
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.day_female_select));
				}
				else
				{
					newBitmapDrawable = new BitmapDrawable(m_resourceManager.LoadImage(R.drawable.day_female));
				}
				break;
		}
		
		if(newBitmapDrawable != null)
		{
			// Matches the density handling of the screen background, so both selected and plain
			// images draw at the same scale.
			newBitmapDrawable.setTargetDensity(m_displayMetrics);
			v.setBackgroundDrawable(newBitmapDrawable);
		}
		
		// The old bitmap is recycled only after the view has its new background, so the view never
		// draws a recycled bitmap.
		if(oldBitmapDrawable != null)
		{
			Bitmap oldBitmap = oldBitmapDrawable.getBitmap();
			if(oldBitmap != null)
			{
				oldBitmap.recycle();
			}
		}
	}
	
	/**
	 * Persists the login data used for automatic login: the MD5 password rather than the plain
	 * one, the type as a decimal string, and auto_login set to "true".
	 */
	private void saveUserInfo()
	{
		DatabaseManager databaseManager = DatabaseManager.GetInstance();
		databaseManager.Replace("User", m_user);
		databaseManager.Replace("UserName", m_chosenUserName);
		databaseManager.Replace("Password", m_passMd5);
		databaseManager.Replace("SNType", String.valueOf(m_snType.getSnType()));
		databaseManager.Replace("latitude", String.valueOf(m_latitude));
		databaseManager.Replace("longitude", String.valueOf(m_longitude));
		databaseManager.Replace("auto_login", "true");
		
		ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
	}
	
	/**
	 * Depth-first walk over the view tree that recycles every BitmapDrawable background and clears
	 * it from its view.
	 */
	private void recycleLayoutBackgrounds(View v)
	{
		if(v != null)
		{
			Drawable oldDrawable = v.getBackground();
			if(oldDrawable != null && oldDrawable instanceof BitmapDrawable)
			{
				Bitmap oldBitmap = ((BitmapDrawable)oldDrawable).getBitmap();
				if(oldBitmap != null)
				{
					oldBitmap.recycle();
					
					// The background is cleared so the view cannot draw the bitmap after it has
					// been recycled.
					v.setBackgroundDrawable(null);
				}
			}
			
			if(v instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)v;
				int childCount = ((ViewGroup)v).getChildCount();
				
				for(int i = 0; i < childCount; i++)
				{
					recycleLayoutBackgrounds(vg.getChildAt(i));
				}
			}
		}
	}
}
