/*
 * A chat panel with three tabs (global, fifty-km and private) that share one list adapter; each
 * tab swaps in its own message list from the ChatMessagesData singleton. After inflation it wires
 * the list, tabs, text field and send button, then reopens whichever tab the static
 * GameFrameView.m_chatDialogTab last recorded. The owner must call Init before any send or menu
 * action, because those go through the stored GameFrameView. The owner also feeds new messages in
 * through the OnGetNew* methods and calls Update on each tick, which refreshes the list and blinks
 * the private tab. Recycle frees the bitmaps once the panel is no longer needed.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ChatMessageWithTime;
import com.evdarix.tq.ChatMessagesData;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.UserObject;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.utils.Recycler;

public class ChatDialogView extends RelativeLayout {

	protected static final String TAG = "MiniAttackDialogView";
	private EditText m_editText;
	private ButtonView m_sendButton;
	private ButtonView m_globalTab;
	private ButtonView m_fiftyKmTab;
	private ButtonView m_privateTab;
	private ListView m_listView;
	private ChatListAdapter m_listAdapter;
	private GameFrameView m_gameFrameView;
	private Context m_context;
	private Bitmap m_backgroundBitmap;
	/**
	 * Time in milliseconds of the last adapter refresh; Update compares it against
	 * m_updateTimeInterval (60000 ms) to force a periodic redraw.
	 */
	private long m_lastUpdateTime;
	private long m_updateTimeInterval = 60000;
	private Rect m_rect = new Rect();
	private boolean m_animatePrivateButton;
	/**
	 * Ticks left before the private tab is shown pressed again while it blinks.
	 */
	private int m_animateCounter;
	private final int ANIMATE_COUNT = 10;

	public ChatDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		m_backgroundBitmap = ResourceManager.GetInstance().LoadImage(
				R.drawable.quick_action_background);
		NinePatchDrawable backgroundDrawable = null;
		if (m_backgroundBitmap != null) {
			byte[] chunk = m_backgroundBitmap.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(chunk)) {
				// Padding on every side scales with screen density, and the int cast truncates: at
				// density 1.5 the result is 17 × 1.5 = 25.5, giving 25 px.
				int val = (int) (17.0 * ResourceManager.GetInstance()
						.GetDensityScaleFactor());
				Rect p = new Rect(val, val, val, val);
				backgroundDrawable = new NinePatchDrawable(
						context.getResources(), m_backgroundBitmap, chunk, p,
						null);
			}
		}
		// Falls back to a flat colour if the image failed to load or carries no nine-patch chunk.
		if (backgroundDrawable != null) {
			setBackgroundDrawable(backgroundDrawable);
		} else {
			setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
		}
		m_animatePrivateButton = false;
	}

	public void Init(GameFrameView gameFrameView) {
		m_gameFrameView = gameFrameView;
	}

	/**
	 * Safe to call before inflation or after Recycle; it does nothing until the text field exists.
	 */
	public void CloseKeyboard() {
		if (m_context != null && m_editText != null) {
			InputMethodManager imm = (InputMethodManager) m_context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
		}
	}

	/**
	 * With scroll true the adapter animates its first item before redrawing. Either way the
	 * refresh time is reset, which postpones the next timed refresh in Update.
	 */
	public void UpdateListAdapter(boolean scroll) {
		if (m_listAdapter != null) {
			if (scroll) {
				m_listAdapter.AnimateFirstItem();
			}
			m_listAdapter.notifyDataSetChanged();
		}
		m_lastUpdateTime = System.currentTimeMillis();
	}

	public void OnGetNewGlobalMessage() {
		if (m_globalTab != null && m_globalTab.isSelected()) {
			UpdateListAdapter(true);
		}
	}

	/**
	 * A private message that arrives while another tab is shown starts the blinking. Resetting the
	 * counter to zero makes the very next Update press the tab.
	 */
	public void OnGetNewPrivateMessage() {
		if (m_privateTab != null && m_privateTab.isSelected()) {
			UpdateListAdapter(true);
		} else {
			m_animatePrivateButton = true;
			m_animateCounter = 0;
		}
	}

	public void OnGetNewFiftyKmMessage() {
		// Refreshes whenever the private tab is not the one shown.
		if (m_privateTab == null || !m_privateTab.isSelected()) {
			UpdateListAdapter(true);
		}
	}

	public void Update(long timeTuck) {
		long currentTime = System.currentTimeMillis();
		// Redraws the list at least once per interval, even when no message has arrived.
		if (currentTime - m_lastUpdateTime >= m_updateTimeInterval) {
			UpdateListAdapter(false);
		}
		// Blink cycle starting from counter 0: tick 1 presses the tab; tick 2 releases it and sets
		// the counter to 10; ticks 3 to 12 count it down; tick 13 presses again. The tab is
		// therefore pressed for one tick in every twelve, until the private tab is opened.
		if (m_animatePrivateButton && m_privateTab != null) {
			if (m_privateTab.isPressed()) {
				m_privateTab.setPressed(false);
				m_animateCounter = ANIMATE_COUNT;
			} else {
				if (m_animateCounter <= 0) {
					m_privateTab.setPressed(true);
				} else {
					--m_animateCounter;
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		m_listView = (ListView) findViewById(R.id.messagesListView);
		m_listAdapter = new ChatListAdapter(m_context);
		m_listView.setAdapter(m_listAdapter);
		m_lastUpdateTime = System.currentTimeMillis();

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row's position in the adapter.
				final ChatMessageWithTime message = (ChatMessageWithTime) m_listAdapter
						.getItem(arg2);
				final int userId;
				int recipientId = message.GetRecipientId();
				// A global message (recipient -1) sent by the local player gets no menu at all.
				if (Player.GetInstance().GetId() == message.GetChatMessage()
						.getUserId() && recipientId == -1) {
					return;
				}
				final Dialog menuDialog;
				menuDialog = new Dialog(m_context, android.R.style.Theme_Panel);
				LayoutInflater layoutInflater;
				layoutInflater = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final LinearLayout layout = (LinearLayout) layoutInflater
						.inflate(R.layout.chat_menu_layout, null);
				layout.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				menuDialog.setContentView(layout, layoutParams);

				Rect rect = new Rect();
				arg1.getGlobalVisibleRect(rect);

				// Set position
				Window dialogWindow = menuDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				// Places the menu's left edge 103 density-scaled px left of the row's right edge,
				// level with the row's top. For example, at density 2 with rect.right = 700, x =
				// 700 − 206 = 494.
				lp.x = (int) (rect.right - 103.0 * ResourceManager.GetInstance()
						.GetDensityScaleFactor());
				lp.y = rect.top;
				dialogWindow.setAttributes(lp);

				menuDialog.setCanceledOnTouchOutside(true);

				final ButtonView reportButton = (ButtonView) layout
						.findViewById(R.id.reportButton);
				final ButtonView infoButton = (ButtonView) layout
						.findViewById(R.id.infoButton);
				final ButtonView messageButton = (ButtonView) layout
						.findViewById(R.id.messageButton);

				TextView title = (TextView) layout.findViewById(R.id.title);
				title.setText(message.GetChatMessage().getUserName());
				final ChatMessage chatMessage = message.GetChatMessage();

				// Only global messages can be reported, and their actions target the sender. For
				// any other message the report button is hidden and the actions target recipientId
				// instead.
				if (recipientId == -1) {
					reportButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							m_gameFrameView.SendReport(chatMessage.getUserId(),
									chatMessage.getMessageId());
							menuDialog.dismiss();
						}
					});
					userId = chatMessage.getUserId();
				} else {
					reportButton.setVisibility(View.GONE);
					userId = recipientId;
				}
				infoButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ConnectionManager client = ConnectionManager
								.GetInstance();
						UserObject otherUser = GameActivity.m_gameView.GetUserObject(userId);
						GetUserExInfoRequest request = GetUserExInfoRequest
								.newBuilder().setSessionId(client.GetSessionId())
								.setUserId(userId).build();
						// The user-info dialog opens only if the request was queued. It prefers
						// the UserObject already known to the game view and otherwise builds the
						// dialog from the chat message. If sending fails, the menu stays open and
						// an error dialog is shown.
						if (client
								.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST,
										request)) {
							if (otherUser != null) {
								m_gameFrameView.OpenUserInfoDialog(
										otherUser, "Chat dialog"); 
							} else {
								m_gameFrameView.OpenUserInfoDialogFromChat(chatMessage);
							}
							menuDialog.dismiss();
						} else {
							m_gameFrameView.ShowDialog(6);
						}
					}
				});

				messageButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
						String userName = chatMessage.getUserName();
						m_gameFrameView.OpenSendPrivateMessageDialog(userId,
								userName);
					}
				});

				// The menu's views are built fresh on each tap, so their backgrounds and button
				// bitmaps are released when it closes.
				menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						Recycler.RecycleViewBackground(layout);
						infoButton.Recycle();
						reportButton.Recycle();
						messageButton.Recycle();
					}
				});

				menuDialog.show();

			}
		});

		m_globalTab = (ButtonView) findViewById(R.id.chatGlobalButton);
		m_fiftyKmTab = (ButtonView) findViewById(R.id.chat50kmButton);
		m_privateTab = (ButtonView) findViewById(R.id.privateButton);
		m_sendButton = (ButtonView) findViewById(R.id.sendButton);
		m_editText = (EditText) findViewById(R.id.messageEditText);

		m_editText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter or D-pad centre acts like the send button, but only on key release. The
				// key press itself is not consumed.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
						&& event.getAction() == KeyEvent.ACTION_UP) {
					handled = true;
					if (m_sendButton != null) {
						m_sendButton.performClick();
					}
				}
				return handled;
			}
		});

		m_globalTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the tab that is already selected does nothing. Otherwise the input row
				// is shown and the other tabs are deselected. The static tab index is recorded so
				// the next inflation can reopen this tab.
				if (!v.isSelected()) {
					m_sendButton.setVisibility(VISIBLE);
					m_editText.setVisibility(VISIBLE);
					m_fiftyKmTab.setSelected(false);
					m_privateTab.setSelected(false);
					v.setSelected(true);
					GameFrameView.m_chatDialogTab = 1;
					m_listAdapter.SetChatMessagesList(ChatMessagesData
							.GetInstance().GetGlobalChatMessages());
					UpdateListAdapter(false);
				}
			}
		});

		m_fiftyKmTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					m_sendButton.setVisibility(VISIBLE);
					m_editText.setVisibility(VISIBLE);
					m_globalTab.setSelected(false);
					m_privateTab.setSelected(false);
					v.setSelected(true);
					GameFrameView.m_chatDialogTab = 2;
					m_listAdapter.SetChatMessagesList(ChatMessagesData
							.GetInstance().GetFiftyKmChatMessages());
					UpdateListAdapter(false);
				}
			}
		});

		m_privateTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The private tab is read-only, so the keyboard is closed and the input row
				// hidden. Opening it also stops the blinking that Update drives.
				if (!v.isSelected()) {
					CloseKeyboard();
					v.setSelected(true);
					GameFrameView.m_chatDialogTab = 3;
					m_sendButton.setVisibility(GONE);
					m_editText.setVisibility(GONE);
					m_listAdapter.SetChatMessagesList(ChatMessagesData
							.GetInstance().GetPrivateChatMessage());
					UpdateListAdapter(false);
					m_animatePrivateButton = false;
					m_globalTab.setSelected(false);
					m_fiftyKmTab.setSelected(false);
				}

			}
		});

		m_sendButton.SetSoundId(-1);
		m_sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = m_editText.getText().toString();
				// Empty text is ignored. On success the field is cleared and the keyboard closed.
				// On failure the text is kept and an error dialog is shown.
				if (text != null && text.length() > 0) {
					if (m_gameFrameView.SendChatRequest(text) == true) {
						m_editText.setText("");
						CloseKeyboard();
					} else {
						m_gameFrameView.ShowDialog(6);
					}
				}
			}
		});

		ResourceManager resourceManager = ResourceManager.GetInstance();
		m_globalTab.SetButtonBitmap(resourceManager
				.Load16BitImageWithScale(R.drawable.chat_global_btn));
		m_fiftyKmTab.SetButtonBitmap(resourceManager
				.Load16BitImageWithScale(R.drawable.chat_50km_btn));
		m_privateTab.SetButtonBitmap(resourceManager
				.Load16BitImageWithScale(R.drawable.chat_private_btn));

		// This restore must run last, because performClick invokes the tab listeners set above,
		// which need the adapter and the input views. Any stored value other than 1 or 2 opens the
		// private tab.
		if (GameFrameView.m_chatDialogTab == 1) {
			if (m_globalTab != null && !m_globalTab.isSelected()) {
				m_globalTab.performClick();
			}
		} else if (GameFrameView.m_chatDialogTab == 2) {
			if (m_fiftyKmTab != null && !m_fiftyKmTab.isSelected()) {
				m_fiftyKmTab.performClick();
			}
		} else {
			if (m_privateTab != null && !m_privateTab.isSelected()) {
				m_privateTab.performClick();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		m_rect.setEmpty();
		getGlobalVisibleRect(m_rect);
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		return m_rect.contains(x, y);
	}

	/**
	 * Fields are nulled after recycling, which is why the OnGetNew* methods and Update check for
	 * null before touching the tabs.
	 */
	public void Recycle() {
		if (m_sendButton != null) {
			m_sendButton.Recycle();
			m_sendButton = null;
		}
		if (m_globalTab != null) {
			m_globalTab.Recycle();
			m_globalTab = null;
		}
		if (m_fiftyKmTab != null) {
			m_fiftyKmTab.Recycle();
			m_fiftyKmTab = null;
		}
		if (m_privateTab != null) {
			m_privateTab.Recycle();
			m_privateTab = null;
		}
		if (m_backgroundBitmap != null) {
			m_backgroundBitmap.recycle();
			m_backgroundBitmap = null;
		}
	}
}
