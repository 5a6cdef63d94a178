/*
 * Runs the account registration dialog. It checks the user name, email and password fields when
 * they lose focus and again on the register tap, asks the server whether the name and email are
 * taken, and then sends the registration request. The tap handler and the two check-response
 * handlers share state: m_needToRegister marks a pending registration, the awaiting fields hold
 * the last value sent for checking, a visible spinner marks a check still in flight, and m_snType
 * picks the in-game path or the social-login path. A successful check during a pending
 * registration re-clicks register so the tap logic moves one step on.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evdarix.tq.AnimatedDrawable;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.DatabaseManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.protocol.CheckEmailExistRequest;
import com.evdarix.tq.protocol.CheckEmailExistResponse;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RegisterAccountRequest;
import com.evdarix.tq.protocol.RegisterAccountResponse;
import com.evdarix.tq.protocol.SNType;
import com.evdarix.tq.utils.FBConnect;
import com.evdarix.tq.utils.SocialConnectListener;
import com.evdarix.tq.utils.VKConnect;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterDialog extends DimDialog {

	private Context m_context;

	private GameFrameView m_gameFrameView;

	private ButtonView m_registerButton;

	private ButtonView m_closeButton;

	private Bitmap m_spinnerBitmap;

	private EditText m_userEditText;

	private EditText m_emailEditText;

	private ButtonView m_fbButton;

	private ButtonView m_vkButton;

	private FBConnect m_fbConnect;

	private VKConnect m_vkConnect;

	/**
	 * True from a fully validated register tap until the registration is sent, fails or is
	 * cancelled; the check-response handlers re-click register only while it is set.
	 */
	private boolean m_needToRegister;
    /**
     * Set just before the watcher deletes a character, so the nested afterTextChanged call that
     * the deletion triggers does nothing.
     */
    private boolean m_ignoreNextTextChange;

	private String m_email;
	private String m_user;
	private String m_pass;
	private String m_imageUrl;
	/**
	 * Shared mode switch: the register tap sets it to TQ, and checkUserName overwrites it with
	 * whatever type it checks; both response handlers branch on it.
	 */
	private int m_snType;

	private Resources m_resources;
	private Drawable m_validDrawable;
	private Drawable m_invalidDrawable;

	private AnimatedDrawable m_userSpinnerDrawable;
	private AnimatedDrawable m_emailSpinnerDrawable;

	/**
	 * Last user name sent for an existence check. It becomes "" after a taken-name reply, so the
	 * same name is checked again on the next attempt, because "" never equals a name of six or
	 * more characters.
	 */
	private String m_userAwaitingCheckResponse;
	private String m_emailAwaitingCheckResponse;

	private TQProgressDialog m_progressDialog;

	private final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

	public RegisterDialog(final Context context,
			final GameFrameView gameFrameView) {
		super(context);

		setContentView(R.layout.register_layout);

		m_context = context;
		m_gameFrameView = gameFrameView;

		m_needToRegister = false;

		m_resources = context.getResources();

		ResourceManager resourceManager = ResourceManager.GetInstance();

		m_spinnerBitmap = resourceManager.LoadImage(R.drawable.spinner);
		// Both spinners draw from the same bitmap, so recycling it in onStop affects both.
		m_userSpinnerDrawable = new AnimatedDrawable(m_resources,
				m_spinnerBitmap, 15);
		m_emailSpinnerDrawable = new AnimatedDrawable(m_resources,
				m_spinnerBitmap, 15);

		m_validDrawable = resourceManager.LoadDrawable(R.drawable.valid_icon);
		m_invalidDrawable = resourceManager
				.LoadDrawable(R.drawable.invalid_icon);

		m_progressDialog = new TQProgressDialog(m_context);
		m_progressDialog.setTitle(m_resources.getString(R.string.registering));
		// Closing or cancelling the progress dialog clears m_needToRegister, so a check reply that
		// arrives later does not re-click register.
		m_progressDialog.SetButton(R.drawable.dialog_close_btn,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						m_needToRegister = false;
						dialog.dismiss();
					}
				});

		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				m_needToRegister = false;
				dialog.dismiss();
			}
		});

		m_userEditText = (EditText) findViewById(R.id.userEditText);
		m_userEditText.setTypeface(Fonts.BOLD_CONDENSED);
		m_userEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, final boolean hasFocus) {

						if (hasFocus == false) {
							final String username = m_userEditText.getText()
									.toString();
							// Fewer than six characters, including an empty field, marks the name
							// invalid without contacting the server.
							if (username == null || username.length() < 6) {
								TQToast.Show(
										m_resources
												.getString(R.string.user_min_characters_length),
										R.raw.error);
								m_userEditText
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												null,
												m_invalidDrawable,
												null);
							} else {

								// A name that is already awaiting a reply is not sent again. If
								// the check cannot be sent, no spinner appears and the name stays
								// unmarked.
								if (username
										.equals(m_userAwaitingCheckResponse) == false) {
									if (checkUserName(username,
											SNType.SNTypeEnum.TQ) == true) {
										m_userSpinnerDrawable.setVisible(true,
												false);
										m_userEditText
												.setCompoundDrawablesWithIntrinsicBounds(
														null,
														null,
														m_userSpinnerDrawable,
														null);
										m_userAwaitingCheckResponse = username;
									}
								}
							}
						}
					}
				});

		m_emailEditText = (EditText) findViewById(R.id.emailEditText);
		m_emailEditText.setTypeface(Fonts.BOLD_CONDENSED);
		m_emailEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, final boolean hasFocus) {

						if (hasFocus == false) {
							final String emailStr = m_emailEditText.getText()
									.toString();
							// An empty email field is left unmarked on focus loss. The register
							// tap still rejects it, because isEmailValid returns false for length
							// zero.
							if (emailStr == null || emailStr.length() <= 0) {
							} else {
								if (isEmailValid(emailStr) == false) {
									TQToast.Show(
											m_resources
													.getString(R.string.not_valid_email),
											R.raw.error);
									m_emailEditText
											.setCompoundDrawablesWithIntrinsicBounds(
													null, null,
													m_invalidDrawable, null);
								} else {
									if (emailStr
											.equals(m_emailAwaitingCheckResponse) == false) {
										if (checkEmail(emailStr) == true) {
											m_emailSpinnerDrawable.setVisible(
													true, false);

											m_emailEditText
													.setCompoundDrawablesWithIntrinsicBounds(
															null,
															null,
															m_emailSpinnerDrawable,
															null);

											m_emailAwaitingCheckResponse = emailStr;
										}
									}
								}
							}
						}
					}

				});

		TextWatcher m_passTextWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s != null && m_ignoreNextTextChange == false){
					String textFromEditView = s.toString();
					if (textFromEditView != null){
						int length = textFromEditView.length();
						for (int i = length - 1; i >= 0; i--){
							if (((int)textFromEditView.charAt(i)) > 127){
								TQToast.Show(
										m_resources
												.getString(R.string.pass_allowed_characters),
										R.raw.error);
								
								m_ignoreNextTextChange = true;
	                           
								//Deletes the not allowed char
	                            s.delete(i, i + 1);
							}
						}
					}
				}
				// Runs after every call, including the nested one caused by s.delete, so the flag
				// is false again before the outer loop reaches the next character.
				m_ignoreNextTextChange = false;
			}
		};

		final EditText password = (EditText) findViewById(R.id.passEditText);
		password.setTypeface(Fonts.BOLD_CONDENSED);

		password.addTextChangedListener(m_passTextWatcher);
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus == false) {
					final String pass = password.getText().toString();
					if (pass != null) {
						final int length = pass.length();
						// An empty password gets no icon on focus loss; lengths 1 to 5 get the
						// invalid icon and 6 or more the valid one.
						if (length > 0) {
							if (length < 6) {
								TQToast.Show(
										m_resources
												.getString(R.string.pass_min_characters_length),
										R.raw.error);
								password.setCompoundDrawablesWithIntrinsicBounds(
										null,
										null,
										m_invalidDrawable,
										null);
							} else {
								password.setCompoundDrawablesWithIntrinsicBounds(
										null, null, m_validDrawable, null);
							}
						}
					}
				}
			}
		});

		m_registerButton = (ButtonView) findViewById(R.id.registerButton);
		m_registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the mode to the in-game path, in case an earlier social login left
				// m_snType set to another type.
				m_snType = SNType.SNTypeEnum.TQ;
				final String username = m_userEditText.getText().toString();
				if (username == null || username.length() < 6) {
					TQToast.Show(
							m_resources
									.getString(R.string.user_min_characters_length),
							R.raw.error);
					m_userEditText.setCompoundDrawablesWithIntrinsicBounds(
							null, null, m_invalidDrawable, null);
					return;
				}

				final String emailStr = m_emailEditText.getText().toString();
				if (emailStr == null || isEmailValid(emailStr) == false) {
					TQToast.Show(
							m_resources.getString(R.string.not_valid_email),
							R.raw.error);
					m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(
							null, null, m_invalidDrawable, null);
					return;
				}

				final String pass = password.getText().toString();
				if (pass == null || pass.length() < 6) {
					TQToast.Show(
							m_resources
									.getString(R.string.pass_min_characters_length),
							R.raw.error);
					password.setCompoundDrawablesWithIntrinsicBounds(null, null,
							m_invalidDrawable, null);
					return;
				}

				// Checks the password's MD5 hex too, since convertToMD5 returns null when the MD5
				// algorithm is unavailable.
				final String passMd5 = convertToMD5(pass);
				if (passMd5 == null || passMd5.length() <= 0) {
					TQToast.Show(
							m_resources
									.getString(R.string.pass_min_characters_length),
							R.raw.error);
					password.setCompoundDrawablesWithIntrinsicBounds(null, null,
							m_invalidDrawable, null);
					return;
				}

				password.setCompoundDrawablesWithIntrinsicBounds(null, null,
						m_validDrawable, null);

				m_needToRegister = true;

				// The progress dialog opens before the checks, so any branch below that cannot go
				// on must dismiss it again.
				if (m_progressDialog.isShowing() == false) {
					m_progressDialog.show();
				}

				// Each tap moves at most one step: check the name if it has not been sent yet,
				// else check the email if it has not been sent yet, else register once neither
				// spinner is visible. The check replies re-click to take the next step.
				if (username.equals(m_userAwaitingCheckResponse) == false) {
					if (checkUserName(username, SNType.SNTypeEnum.TQ) == true) {
						m_userSpinnerDrawable.setVisible(true, false);
						m_userEditText.setCompoundDrawablesWithIntrinsicBounds(
								null, null, m_userSpinnerDrawable, null);

						m_userAwaitingCheckResponse = username;
					} else {
						m_needToRegister = false;
						if (m_progressDialog.isShowing()) {
							m_progressDialog.dismiss();
						}
						// Dialog 6 is shown whenever a message could not be sent.
						gameFrameView.ShowDialog(6);
					}
				} else {
					if (emailStr.equals(m_emailAwaitingCheckResponse) == false) {
						if (checkEmail(emailStr) == true) {
							m_emailSpinnerDrawable.setVisible(true, false);
							m_emailEditText
									.setCompoundDrawablesWithIntrinsicBounds(
											null, null, m_emailSpinnerDrawable,
											null);
							m_emailAwaitingCheckResponse = emailStr;
						} else {
							m_needToRegister = false;
							if (m_progressDialog.isShowing()) {
								m_progressDialog.dismiss();
							}
							gameFrameView.ShowDialog(6);
						}
					} else {
						// A check that is still in flight keeps its spinner visible, so the tap
						// then does nothing and the reply handler re-clicks when it arrives.
						if ((m_userSpinnerDrawable == null || m_userSpinnerDrawable
								.isVisible() == false)
								&& (m_emailSpinnerDrawable == null || m_emailSpinnerDrawable
										.isVisible() == false)) {
							if (sendRegisterRequest(emailStr, username, pass,
									passMd5, m_snType, "") == false) {
								m_needToRegister = false;
								if (m_progressDialog.isShowing()) {
									m_progressDialog.dismiss();
								}
							}
						}
					}
				}
			}
		});

		final SocialConnectListener socialConnectListener = new SocialConnectListener() {

			@Override
			public void OnLoginComplete() {
				// Posted to GameActivity.m_handler so that all dialog and toast changes run on
				// that handler's thread, whatever thread the connector calls back on.
				GameActivity.m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_progressDialog.isShowing() == false) {
							m_progressDialog.show();
						}
					}
				});
			}

			@Override
			public void OnError(final String error) {
				GameActivity.m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_progressDialog.isShowing()) {
							m_progressDialog.dismiss();
						}
						TQToast.Show(error, R.raw.error);
					}
				});
			}

			@Override
			public void OnComplete(final String userId, final String name,
					final String email, final int snType,
					final String photoUrl, final String accessToken) {
				GameActivity.m_handler.post(new Runnable() {
					@Override
					public void run() {
						// Results that arrive after the user closed the progress dialog are
						// dropped. Otherwise the social credentials are kept, and the name-check
						// reply later registers with them.
						if (m_progressDialog.isShowing()) {
							m_user = userId;
							m_email = email;
							m_pass = accessToken;
							m_imageUrl = photoUrl;

							// checkUserName switches m_snType to the social type, which sends the
							// reply into the social branch of OnGetCheckUserNameExistResponse.
							if (checkUserName(userId, snType) == false) {
								m_progressDialog.dismiss();
							}
						}
					}
				});
			}
		};

		m_vkButton = (ButtonView) findViewById(R.id.vkconnect_btn);

		m_vkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each connector is created on first use and reused on later taps.
				if (m_vkConnect == null) {
					m_vkConnect = new VKConnect(m_context);
				}

				m_vkConnect.Connect(socialConnectListener);
			}
		});

		m_fbButton = (ButtonView) findViewById(R.id.fbconnect_btn);

		m_fbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_fbConnect == null) {
					m_fbConnect = new FBConnect();
				}
				m_fbConnect.Connect((GameActivity) m_context,
						socialConnectListener);
			}
		});

		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch on the dialog hides the current toast before the event is delivered as usual.
		TQToast.cancel();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Applies a name-check reply. For the in-game type it acts only if the reply is for the name
	 * still in the field, which makes stale replies for edited names do nothing. For other types
	 * it finishes the social path by registering with the stored credentials, or reports that the
	 * name is taken.
	 */
	public void OnGetCheckUserNameExistResponse(
			CheckUserNameExistResponse response) {
		if (SNType.SNTypeEnum.TQ == m_snType) {

			if (m_userAwaitingCheckResponse != null
					&& m_userAwaitingCheckResponse.equals(m_userEditText
							.getText().toString()) == true) {
				m_userSpinnerDrawable.setVisible(false, false);

				if (response.getExist() == true) {
					if (m_needToRegister) {
						m_needToRegister = false;
						if (m_progressDialog.isShowing()) {
							m_progressDialog.dismiss();
						}
					}

					m_userEditText
							.setCompoundDrawablesWithIntrinsicBounds(null,
									null, m_invalidDrawable, null);
					TQToast.Show(
							m_resources.getString(R.string.user_already_exits),
							R.raw.error);
					m_userAwaitingCheckResponse = "";
				} else {
					m_userEditText
							.setCompoundDrawablesWithIntrinsicBounds(null,
									null, m_validDrawable, null);
					// Re-clicks only when the email reply is also in and matches the field. That
					// click then reaches the register step, because both awaiting values now equal
					// the field text.
					if (m_needToRegister && emailsAreMatchedAndChecked()) {
						m_needToRegister = false;
						// The first tap's 500 ms guard may still hold: the follow-up tap lifts it.
						m_registerButton.setClickable(true);
						m_registerButton.performClick();
					}
				}
			}
		} else {
			if (response.getExist()) {
				if (m_progressDialog.isShowing()) {
					m_progressDialog.dismiss();
				}

				TQToast.Show(
						m_resources.getString(R.string.user_already_exits),
						R.raw.error);
			} else {
				// On the social path the access token goes in as the password and the MD5 field is
				// empty.
				if (sendRegisterRequest(m_email, m_user, m_pass, "", m_snType,
						m_imageUrl) == false) {
					if (m_progressDialog.isShowing()) {
						m_progressDialog.dismiss();
					}
				}
			}
		}
	}

	public void OnGetCheckEmailExistResponse(CheckEmailExistResponse response) {
		// Mirrors the in-game half of the name handler. Replies in social mode, or for an email
		// that has since been edited, are ignored and leave their spinner unchanged.
		if (SNType.SNTypeEnum.TQ == m_snType
				&& m_emailAwaitingCheckResponse != null
				&& m_emailAwaitingCheckResponse.equals(m_emailEditText
						.getText().toString()) == true) {
			m_emailSpinnerDrawable.setVisible(false, false);

			if (response.getExist() == true) {
				if (m_needToRegister) {
					m_needToRegister = false;
					if (m_progressDialog.isShowing()) {
						m_progressDialog.dismiss();
					}
				}

				m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null,
						null, m_invalidDrawable, null);
				TQToast.Show(
						m_resources.getString(R.string.email_already_exits),
						R.raw.error);
				m_emailAwaitingCheckResponse = "";
			} else {
				m_emailEditText.setCompoundDrawablesWithIntrinsicBounds(null,
						null, m_validDrawable, null);
				if (m_needToRegister && userAreMatchedAndChecked()) {
					m_needToRegister = false;
					// The first tap's 500 ms guard may still hold: the follow-up tap lifts it.
					m_registerButton.setClickable(true);
					m_registerButton.performClick();
				}
			}
		}
	}

	/**
	 * The progress dialog is closed whatever the outcome. On success the menu dialog and this
	 * dialog close as well; on failure the form stays open for another try.
	 */
	public void OnGetRegisterAccountResponse(RegisterAccountResponse response) {
		if (m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}

		if (response.getSuccess()) {
			TQToast.Show(
					m_resources.getString(R.string.registration_succeeded), -1);

			m_gameFrameView.CloseMenuDialog();
			dismiss();
		} else {
			TQToast.Show(m_resources.getString(R.string.registration_failed),
					R.raw.error);
		}
	}

	/**
	 * Each call advances any visible spinner by one frame and invalidates its field so the
	 * compound drawable is redrawn. Spinners stop animating once a reply hides them.
	 */
	public void Update(long tickTime) {
		if (m_userSpinnerDrawable != null && m_userSpinnerDrawable.isVisible()) {
			m_userSpinnerDrawable.Update();
			m_userEditText.invalidate();
		}

		if (m_emailSpinnerDrawable != null
				&& m_emailSpinnerDrawable.isVisible()) {
			m_emailSpinnerDrawable.Update();
			m_emailEditText.invalidate();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (m_registerButton != null) {
			m_registerButton.Recycle();
			m_registerButton = null;
		}

		if (m_closeButton != null) {
			m_closeButton.Recycle();
			m_closeButton = null;
		}

		if (m_spinnerBitmap != null) {
			m_spinnerBitmap.recycle();
			m_spinnerBitmap = null;
		}

		m_context = null;
		m_gameFrameView = null;
	}

	/**
	 * True when the name in the field is the one last sent and its spinner is hidden, meaning a
	 * reply for that name has arrived. The non-short-circuit & evaluates both sides, which has no
	 * side effects here.
	 */
	private boolean userAreMatchedAndChecked() {
		boolean matched = (m_userAwaitingCheckResponse != null && m_userAwaitingCheckResponse
				.equals(m_userEditText.getText().toString()) == true);

		return matched
				& (m_userSpinnerDrawable == null || m_userSpinnerDrawable
						.isVisible() == false);
	}

	private boolean emailsAreMatchedAndChecked() {
		boolean matched = (m_emailAwaitingCheckResponse != null && m_emailAwaitingCheckResponse
				.equals(m_emailEditText.getText().toString()) == true);

		return matched
				& (m_emailSpinnerDrawable == null || m_emailSpinnerDrawable
						.isVisible() == false);
	}

	/**
	 * Builds and sends the registration message; the image URL is added only when it is not empty.
	 * After a successful send, the type, user and MD5 are stored as pending values on a background
	 * thread, so the database writes stay off the caller's thread. Returns false and shows dialog
	 * 6 when the send fails.
	 */
	private boolean sendRegisterRequest(final String emailStr, final String username, final String pass,
			final String passMd5, final int snType, final String imageUrl) {
		ConnectionManager connectionManager = ConnectionManager.GetInstance();

		RegisterAccountRequest.Builder requestBuilder = RegisterAccountRequest.newBuilder()
				.setSessionId(connectionManager.GetSessionId())
				.setEmail(emailStr)
				.setSnType(SNType.newBuilder().setSnType(snType).build())
				.setSnUserId(username).setPassword(pass).setPasswordMd5(passMd5)
				.setUserId(connectionManager.GetUserId());

		if (!"".equals(imageUrl)) {
			requestBuilder.setImageUrl(imageUrl);
		}

		final RegisterAccountRequest request = requestBuilder.build();

		if (connectionManager.Send(
				ProtocolMessagesIds.ProtocolMessagesIdsEnum.REGISTER_ACCOUNT_REQUEST, request)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					DatabaseManager databaseManager = DatabaseManager.GetInstance();
					databaseManager.Replace("pending_SNType", String.valueOf(snType));
					databaseManager.Replace("pending_user", username);
					databaseManager.Replace("pending_pass", passMd5);
				}
			}).start();

			return true;
		} else {
			m_gameFrameView.ShowDialog(6);
		}

		return false;
	}

	/**
	 * Records snType as the current mode before sending, and returns whether the check request
	 * could be sent.
	 */
	private boolean checkUserName(String userName, int snType) {
		ConnectionManager connectionManager = ConnectionManager.GetInstance();

		m_snType = snType;

		return connectionManager.CheckUserExists(userName, snType);
	}

	private boolean checkEmail(String email) {
		CheckEmailExistRequest request = CheckEmailExistRequest.newBuilder()
				.setEmail(email).build();

		ConnectionManager connectionManager = ConnectionManager.GetInstance();
		return connectionManager.Send(
				ProtocolMessagesIds.ProtocolMessagesIdsEnum.CHECK_EMAIL_EXIST_REQUEST, request);
	}

	/**
	 * Hex-encodes the 16-byte digest into 32 lowercase characters, padding single-digit bytes:
	 * 0x0A becomes "0a" and -1 becomes "ff" after masking with 0xFF. getBytes uses the default
	 * charset, but the password watcher has already removed characters above 127.
	 */
	private String convertToMD5(String pass) {
		String ret = null;
		try {
			MessageDigest m = MessageDigest.getInstance("md5");
			m.reset();
			m.update(pass.getBytes());
			byte[] digest = m.digest();

			StringBuffer passMD5 = new StringBuffer();
			for (byte bt : digest) {
				String hex = Integer.toHexString(bt & 0xFF);
				if (hex.length() == 1) {
					passMD5.append('0');
				}
				passMD5.append(hex);
			}

			ret = passMD5.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return ret;
	}

	private boolean isEmailValid(String email) {
		if (email.length() > 0) {
			Matcher matcher = EMAIL_PATTERN.matcher(email);
			if (matcher.matches()) {
				return true;
			}
		}

		return false;
	}

}
