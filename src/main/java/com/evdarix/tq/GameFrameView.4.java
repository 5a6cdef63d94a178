package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evdarix.tq.dialog.ArenaInfoDialog;
import com.evdarix.tq.dialog.ChatListAdapter;
import com.evdarix.tq.dialog.DimDialog;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TeleportLayout;
import com.evdarix.tq.dialog.TimerView;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.GetArenaInfoRequest;
import com.evdarix.tq.protocol.GetArenaInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.LeaderBoardUserInfo;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.SendChatRequest;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

public class GameFrameView extends RelativeLayout 
{
	private Context m_context;
	
	private State m_state;
	private State						m_previousState;
	
	private ConnectionManager m_connectionManager;
	
	private Player						m_player;
	private Inventory					m_inventory;
	
	private SlidingPanel				m_attackPanel;
	private SlidingPanel				m_miniAttackPanel;
	private SlidingPanel				m_inventoryPanel;
	private SlidingPanel				m_teleportPanel;
	
	private BottomPanelView				m_bottomPanelView;
	private TopPanelView				m_topPanelView;
	private ButtonView					m_centerButton;
	private boolean						m_centerButtonIsVisible;
	private boolean						m_showActionRadius;
	private boolean						m_chatDialogIsOpened;
	private UserInfoDialogView			m_userInfoDialogView;

	private TeleportLayout				m_teleportLayout;
	private UserItem					m_teleportSpell;
	private ChatListAdapter 			m_privateListAdapter;
	private ArenaInfoDialog 			m_arenaInfoDialog;
	private int							m_privateDialogRecipient;
	
	private TimerView					m_timerView;
	private TQTextView					m_teleportTimerTextView;
	private long						m_teleportTimer;
	private long						m_teleportTimerLastUpdate;
	
	private TQTextView					m_cloakingTimerTextView;
	private long						m_cloakingTimer;
	private long						m_cloakingTimerLastUpdate;
	
	private int							m_timerColor;
	private int							m_timerRedColor;
	
	private Resources 					m_resources;
	
	private ButtonView 					m_exitArenaButton;
	
	public enum State
	{
		CURSOR,
		ATTACK,
		DIG,
		SCAN,
		MINI_TELEPORT,
		TELEPORT;
	}
	
	public boolean SendArenaInfoRequest(int arenaId, int timeRange)
	{
		GetArenaInfoRequest getArenaInfoRequest = GetArenaInfoRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setArenaId(arenaId)
				.setTimeRange(timeRange).build();
		boolean sendSuccessful = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ARENA_INFO_REQUEST, getArenaInfoRequest);
		return sendSuccessful;
	}
	
	public void OpenSendPrivateMessageDialog(final int recipientId, final String name)
	{
		// Only one chat dialog is kept open at a time, so any open one is closed before the
		// private dialog is built.
		if(m_chatDialogIsOpened)
		{
			CloseChatDialog();
		}
		
		final Dialog sendMessageDialog = new DimDialog(m_context);
		sendMessageDialog.setContentView(R.layout.send_message_dialog_layout);
		
		Bitmap bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_background);	
		NinePatchDrawable buttonDrawable = null;
        if (bitmap != null)
        {
            byte[] chunk = bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(chunk))
            {
            	// The padding is 17 scaled by density and truncated. Scale 1.5 gives (int)25.5 =
            	// 25 on every side.
            	int p = (int) (ResourceManager.GetInstance().GetDensityScaleFactor() * 17.0);
            	Rect paddingR = new Rect(p, p, p, p);
            	buttonDrawable = new NinePatchDrawable(m_resources, bitmap, chunk, paddingR, null);
            }
        }
		
		View l = (View)sendMessageDialog.findViewById(R.id.sendMessageLayout);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)l.getLayoutParams();
		double scaleFactor = ResourceManager.GetInstance().GetDensityScaleFactor();
		// The dialog body is pushed down by 162 scaled pixels, e.g. 324 at scale 2.0.
		layoutParams.topMargin = (int) (162.0 * scaleFactor);
		// This falls back to a flat colour when the image failed to load or has no nine-patch
		// chunk.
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
		m_privateListAdapter = new ChatListAdapter(m_context.getApplicationContext());
		m_privateListAdapter.SetIsPrivate(true);
		m_privateListAdapter.SetChatMessagesList(ChatMessagesData.GetInstance().GetPrivateChatMessages(recipientId));
		messagesListView.setAdapter(m_privateListAdapter);
		
		final EditText editText = (EditText)sendMessageDialog.findViewById(R.id.messageEditText);
		
		final ButtonView closeButton = (ButtonView)sendMessageDialog.findViewById(R.id.closeButton);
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
							// The menu's left edge sits 103 density-scaled pixels left of the
							// row's right edge. With scale 1.5 and r.right 480 this gives
							// (int)(480 - 154.5) = 325.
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
							
							// If a user info dialog is already on screen, the info entry is
							// removed and no handler is attached.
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
										boolean sendSuccessful = connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, getUserExInfoRequest);
										// The info dialog opens only if the request went out. On
										// failure the menu and the chat dialog stay open.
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
											
											// Goes through the close button's handler so the soft
											// keyboard is hidden before the chat dialog is
											// dismissed.
											closeButton.performClick();
										}
										else
										{
											ShowDialog(6);
										}
									}
								});
							}
							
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
		// This dialog's own sound is R.raw.message, played only after a successful send.
		sendButton.SetSoundId(-1);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				String message = editText.getText().toString();
				// Empty input is ignored. On a failed send the typed text is kept so the user can
				// retry.
				if(message != null && message.length() > 0)
				{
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
		
		editText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Only key-up sends, so one press sends one message. The matching key-down returns
				// false and is not consumed.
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
		
		sendMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				Recycler.RecycleViewBackground(sendMessageDialog.findViewById(R.id.sendMessageLayout));
				
				closeButton.Recycle();
				sendButton.Recycle();
				
				// Clearing the adapter marks the private dialog as closed. The row-click and send
				// handlers check it for null before use, so this must stay in the dismiss
				// listener.
				m_privateListAdapter = null;
				// -1 means no private dialog is open. It is set to the recipient only just before
				// show().
				m_privateDialogRecipient = -1;
			}
		});
		
		m_privateDialogRecipient = recipientId;
		
		sendMessageDialog.show();
	}	
	
	/**
	 * Returns null when the send fails, and nothing is stored then. On success a local copy is
	 * kept because the private history is read from ChatMessagesData.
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
	 * Public chat message with no recipient and no local copy. The caller gets only the send
	 * result.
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
	
	public void OpenArenaInfo(Context context, int arenaId, String aname, Drawable image)
	{
		// The field is cleared on dismiss, so SetArenaInfoResponse drops responses that arrive
		// after the dialog closes.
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
		
		// A response for a closed or never-opened dialog is ignored.
		if(m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing())
		{
			// The last argument tells the dialog whether the list is of online users rather than a
			// ranked time range.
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
	 * Calling this while the teleport panel is already open only swaps the spell and refreshes the
	 * layout. It returns early so m_previousState still holds the state from before the first open
	 * and never becomes TELEPORT.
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
		
		// Only one of the two attack panels is closed. The map and game views are set visible
		// again when the full attack panel is closed here.
		if(m_attackPanel.isShown())
		{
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
		
		// Hidden while teleporting. CloseTeleportPanel shows it again only if
		// m_centerButtonIsVisible is set.
		m_centerButton.setVisibility(View.GONE);
		
		// Saved so CloseTeleportPanel can restore it through SetActionState.
		m_previousState = m_state;
		
		m_state = State.TELEPORT;
		
		m_teleportSpell = userItem;
		
		GameActivity.m_gameView.SetActionRadius(m_showActionRadius, m_state);
		
		m_teleportLayout = new TeleportLayout(m_context.getApplicationContext(), this);
		m_teleportLayout.SetTeleportInfo(userItem.getSpellInfo().getOpValue(), userItem.getRange());
		
		m_teleportPanel.addView(m_teleportLayout);
		m_teleportPanel.Open();
	}
	
	/**
	 * Does nothing when the panel is not shown, so calling it twice is harmless.
	 */
	public void CloseTeleportPanel()
	{
		if(m_teleportPanel.isShown())
		{
			m_teleportPanel.Close();
			m_teleportSpell = null;
			SetActionState(m_previousState);
			
			if(m_centerButtonIsVisible)
			{
				m_centerButton.setVisibility(View.VISIBLE);
			}
			
			m_bottomPanelView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes seconds and stores milliseconds, e.g. 45 becomes 45000. Values of 10 or less are drawn
	 * in the red colour. Zero or negative hides the text and zeroes both fields. Enemy positions
	 * are refreshed in every case.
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
	 * Same rules as SetTeleportTimer: seconds stored as milliseconds, red at 10 or less, and zero
	 * or negative hides the text.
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
	 * Returns the text as currently shown, or "" when the view or its text is null.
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

	/**
	 * Takes a View visibility constant. The position is recomputed only for VISIBLE, and this
	 * happens even when the button is null.
	 */
	public void SetExitArenaButtonVisible(int visible)
	{
		if(m_exitArenaButton != null)
		{
			m_exitArenaButton.setVisibility(visible);
		}
		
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
	 * Returns 0 when either the button or its sprite button is missing.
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
	
}
