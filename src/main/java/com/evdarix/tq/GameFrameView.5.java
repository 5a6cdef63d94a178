package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.evdarix.tq.dialog.ArenaInfoDialog;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.dialog.ArenasListAdapter;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.ChatDialogView;
import com.evdarix.tq.dialog.ChatListAdapter;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.DimDialog;
import com.evdarix.tq.dialog.ExpandAnimation;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.dialog.LastEnemiesAndKillsDialog;
import com.evdarix.tq.dialog.MarketDialog;
import com.evdarix.tq.dialog.MenuDialog;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.RegisterDialog;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.CheckEmailExistResponse;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.GetArenasResponse;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RegisterAccountResponse;
import com.evdarix.tq.protocol.TeleportToArenaRequest;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.DeviceUuidFactory;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class GameFrameView extends RelativeLayout {
	private Context m_context;
	private Resources m_resources;
	private Player m_player;

	private UserInfoDialogView m_userInfoDialogView;
	private String m_enteringArenaText;
	
	// chat dialog stuff
	private ChatDialogView m_chatDialogView;
	private ChatListAdapter m_privateListAdapter;
	private int m_privateDialogRecipient;
	private long m_lastReceivedMessageId;
	
	//market dialog
	private MarketDialog m_marketDialog;
	//store dialog
	private StoreDialog m_storeDialog;
	private GetStoreItemsResponse m_lastStoreItemsResponse;
	private boolean m_saveNextStoreItemsResponse;
	
	private boolean m_showArrowAnimation;
	private boolean m_showMiniAttackDialog;
	
	//set when the level up dialog is shown before the kill event is handled
	private Runnable m_levelUpDialogOnDismissRunnable;

	// sliding panels
	private SlidingPanel m_inventoryPanel;
	private SlidingPanel m_infoDialogPanel;
	private SlidingPanel m_itemInfoDialogPanel;

	//dialogs
	private ArenasDialog m_arenasDialog;
	private ArenaInfoDialog m_arenaInfoDialog;
	private MenuDialog m_menuDialog;
	private RegisterDialog m_registerDialog;
	private LastEnemiesAndKillsDialog m_lastEnemisAndKillsDialog;
	
	private ButtonView m_chatDialogButton;
	private AnimationView m_loadingProgressBar;
	private MiniAttackDialogView m_miniAttackDialogView;
	private CreatureInfoDialogView m_creatureInfoDialogView;
	private AttackDialogView m_attackDialogView;
	private LinearLayout m_chatLayout;
	
	private int m_attackTarget;

	private View m_arrowAnimationView;
	private long m_arrowTimer;
	
	public static int m_chatDialogTab;
	private ExpandAnimation m_chatDialogAnimation;
	private boolean m_chatDialogIsOpened;
	private boolean m_chatDialogIsAnimating;

	/*
	 * Updates the first shown dialog that displays the given game object.
	 */
	public void UpdateDialogGameObject(MultiBearingGameObject gameObject) {
		// Only the first shown dialog, in this order, receives the object. m_attackDialogView is
		// not null-checked, so it must exist before this is called.
		if (m_attackDialogView.isShown()) {
			m_attackDialogView.UpdateAttackeeObjectGameObject(gameObject);
		} else if (m_miniAttackDialogView != null && m_miniAttackDialogView.isShown()) {
			m_miniAttackDialogView
					.UpdateAttackeeObjectGameObject(gameObject);
		} else if (m_creatureInfoDialogView != null && m_creatureInfoDialogView.isShown()) {
			// When the creature info dialog is shown, the caller must pass a WorldCreatureObject.
			// The user info dialog likewise expects a UserObject.
			m_creatureInfoDialogView.UpdateWorldCreatureObject((WorldCreatureObject) gameObject);
		} else if (m_userInfoDialogView != null && m_userInfoDialogView.isShown()) {
			m_userInfoDialogView.UpdateUserObject((UserObject) gameObject);
		} else if (m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing()
				&& (gameObject instanceof UserObject)) {
			m_arenaInfoDialog.UpdateInfoDialogUserObject((UserObject) gameObject);
		}
	}

	public void UpdateAreanInfoDialogObject(UserObject userObject) {
		if(m_arenaInfoDialog != null && m_arenaInfoDialog.isShowing() &&
				m_arenaInfoDialog.GetInfoDialogType() == GameObject.Type.USER){
			m_arenaInfoDialog.UpdateInfoDialogUserObject(userObject);
		}
	}
	
	public void OnDestroy() {
		// These four values are saved as strings under fixed keys, so whatever reads them back has
		// to parse the same text forms.
		DatabaseManager.GetInstance()
				.Replace("showMiniAttackDialog", String.valueOf(m_showMiniAttackDialog));
		DatabaseManager.GetInstance().Replace("attack_target", String.valueOf(m_attackTarget));
		DatabaseManager.GetInstance().Replace("lastReceivedMessageId",
				String.valueOf(m_lastReceivedMessageId));
		DatabaseManager.GetInstance().Replace("show_arrow_animation",
				String.valueOf(m_showArrowAnimation));

		if (m_storeDialog != null) {
			if (m_storeDialog.isShowing()) {
				m_storeDialog.CloseDialog();
			}
			m_storeDialog = null;
		}
		
		if(m_menuDialog != null){
			if(m_menuDialog.isShowing()){
				m_menuDialog.dismiss();
			}
			m_menuDialog = null;
		}
	}

	/*
	 * The user needs to register while the stored user is still the device id.
	 */
	public boolean NeedToRegister(Context context) {
		DeviceUuidFactory factory = new DeviceUuidFactory(context);
		UUID uuid = factory.getDeviceUuid();
		String deviceId = uuid.toString();
		String user = DatabaseManager.GetInstance().Select("User");
		return deviceId.equals(user);
	}

	public void EnterArena(int arenaId) {
		ConnectionManager connectionManager = ConnectionManager.GetInstance();
		TeleportToArenaRequest getTeleportToArenaRequest = TeleportToArenaRequest.newBuilder()
				.setSessionId(connectionManager.GetSessionId()).setArenaId(arenaId).build();
		// The client-side state changes only when Send reports success. On failure nothing changes
		// except the dialog shown.
		if (connectionManager.Send(
				ProtocolMessagesIds.ProtocolMessagesIdsEnum.TELEPORT_TO_ARENA_REQUEST, getTeleportToArenaRequest)) {
			GameActivity.m_sendingTeleportToArenaRequest = true;
			CloseArenasDialog();
			GameActivity.m_gameView.ShowProgressAnimation(m_enteringArenaText, -1);
			m_player.CancelTeleport();
			SetTeleportTimer(0);
		} else {
			ShowDialog(6);
		}
	}

	public void StartArrowAnimation() {
		// Starts only when enabled and the timer isn't positive. A negative timer is reset to 0.
		if (m_showArrowAnimation && m_arrowTimer <= 0) {
			m_arrowAnimationView.setVisibility(View.VISIBLE);
			m_arrowTimer = 0;
			// Slides 15 px left to rest and back, 500 ms each way. That makes one full swing per
			// second, repeated until stopped.
			TranslateAnimation translate = new TranslateAnimation(15, 0, 0, 0);
			translate.setRepeatMode(Animation.REVERSE);
			translate.setRepeatCount(Animation.INFINITE);
			translate.setInterpolator(new LinearInterpolator());
			translate.setDuration(500);
			m_arrowAnimationView.startAnimation(translate);

		}
	}

	/*
	 * When we received chat history for private chat we need to distinct if user
	 * needs to be notificated for this.
	 */
	public void OnGetChatHistory(long lastMessageId) {
		// Only an id above the last one seen notifies the user. Repeated or older history is
		// ignored.
		if (lastMessageId > m_lastReceivedMessageId) {
			m_lastReceivedMessageId = lastMessageId;

			if (m_chatDialogView != null && m_chatDialogView.isShown()) {
				m_chatDialogView.OnGetNewPrivateMessage();
			} else {
				startChatButtonAnimation();
				GameFrameView.m_chatDialogTab = 3;
			}
		}
	}

	/*
	 * Here we handle showing new message notification if user is not looking in
	 * proper tab of that specific message received.
	 */
	public void OnChatMessageReceived(ChatMessage chatMessage) {
		ChatMessagesData data = ChatMessagesData.GetInstance();
		if (chatMessage.getIsPrivateMessage()) {
			// Unlike OnGetChatHistory, a private message always overwrites the last id, even with
			// a lower value.
			m_lastReceivedMessageId = chatMessage.getMessageId();
			ChatMessageWithTime message = data.AddPrivateChatMessage(chatMessage);
			// The message is added straight to the open private list only when it comes from that
			// list's recipient. Any other private message triggers a notification instead.
			if (chatMessage.getUserId() == m_privateDialogRecipient && m_privateListAdapter != null) {
				m_privateListAdapter.AddChatMessage(message);
				m_privateListAdapter.notifyDataSetChanged();
			} else {
				if (m_chatDialogView != null && m_chatDialogView.isShown()) {
					m_chatDialogView.OnGetNewPrivateMessage();
				} else {
					startChatButtonAnimation();
					GameFrameView.m_chatDialogTab = 3;
				}
			}
		} else {
			boolean fiftyKmMessage;
			double longitude = chatMessage.getLongitude();
			double latitude = chatMessage.getLatitude();

			// Messages within 50000 of the player's position, inclusive, go to the fifty-km feed;
			// all others go to the global feed.
			if (Player.GetInstance().GetGeoPoint().distanceTo(latitude, longitude) <= 50000) {
				fiftyKmMessage = true;
			} else {
				fiftyKmMessage = false;
			}

			data.AddGlobalChatMessage(chatMessage, fiftyKmMessage);
			if (m_chatDialogView != null && m_chatDialogView.isShown()) {
				if (fiftyKmMessage) {
					m_chatDialogView.OnGetNewFiftyKmMessage();
				} else {
					m_chatDialogView.OnGetNewGlobalMessage();
				}
			}
			// The sound plays only for the player's own global messages.
			if(m_player.GetId() == chatMessage.getUserId()){
				MediaManager mediaManager = MediaManager.GetInstance();
				mediaManager.PlaySound(R.raw.message, false, null, true);
			}
		}
	}
	
	public void ShowMarketDialog(String from){
		// Analytics events are not logged while the tutorial runs.
		if(!TutorialManager.GetInstance().IsRunning()){
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", from);
			FlurryUtil.LogEvent("Open market.", params, true);
		}

		// Each call creates a new dialog and overwrites the reference. The dismiss listener clears
		// it and cancels any toast.
		m_marketDialog = new MarketDialog(m_context);
		m_marketDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_marketDialog = null;
				TQToast.cancel();
			}
		});
		m_marketDialog.show();
	}

	public void ShowStoreDialog(int itemsType, String from) {
		if (!TutorialManager.GetInstance().IsRunning()) {
			Map<String, String> params = FlurryUtil.GetClearedMap();
			params.put("Opened from", from);
			FlurryUtil.LogEvent("Open store.", params, true);
		}
		m_storeDialog = new StoreDialog(m_context, itemsType, this);
		m_storeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_storeDialog = null;
				TQToast.cancel();
			}
		});
		m_storeDialog.show();
	}
	
	public void SaveNextStoreItemsResponse(){
		// This is a one-shot request: the flag stays set until a matching response arrives.
		m_saveNextStoreItemsResponse = true;
	}
	
	public GetStoreItemsResponse GetLastStoreItemsResponse(){
		return m_lastStoreItemsResponse;
	}
	
	public void ResetLastStoreItemsResponse(){
		m_lastStoreItemsResponse = null;
	}
	
	public boolean IsStoreDialogShowing(){
		return m_storeDialog != null && m_storeDialog.isShowing();
	}

	public void ResetLastReceivedMessageId(){
		m_lastReceivedMessageId = 0;
	}
	
	public boolean IsInventoryOnTop(){
		// The inventory counts as on top only while neither info panel is shown above it.
		return m_inventoryPanel.isShown() && !m_itemInfoDialogPanel.isShown() && !m_infoDialogPanel.isShown();
	}

	public void CloseChatDialog() {
		// Closing is ignored while the dialog is closed or still animating.
		// m_chatDialogIsAnimating blocks repeated closes until it is cleared.
		if (m_chatDialogIsOpened && !m_chatDialogIsAnimating) {
			m_chatDialogButton.SetButtonBitmap(ResourceManager.GetInstance().LoadImage(R.drawable.chat_open_btn));
			if (m_chatDialogView != null) {
				m_chatDialogView.CloseKeyboard();
			}
			m_chatDialogIsOpened = false;
			if (m_chatDialogAnimation != null) {
				m_chatDialogIsAnimating = true;
				startAnimation(m_chatDialogAnimation);
			} else {
				// without an animation the chat layout is collapsed at once
				m_chatLayout.getLayoutParams().width = 0;
				m_chatLayout.requestLayout();
			}
			MediaManager.GetInstance().PlaySound(R.raw.quick_action, false, null, true);
		}
	}
	
	public void CloseAllDialogsAboveInventory(){
		if(m_storeDialog != null && m_storeDialog.isShowing()){
			m_storeDialog.CloseDialog();
		}
		
		if(m_marketDialog != null && m_marketDialog.isShowing()){
			m_marketDialog.dismiss();
		}
		
		// The menu stays open while the register dialog is showing.
		if(m_menuDialog != null && m_menuDialog.isShowing() && (m_registerDialog == null || !m_registerDialog.isShowing())){
			m_menuDialog.dismiss();
		}
		
		if(m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()){
			m_lastEnemisAndKillsDialog.dismiss();
		}
		
		CloseItemInfoDialog();
		
		if(m_infoDialogPanel.isShown()){
			m_infoDialogPanel.Close();
		}
	
		CloseArenasDialog();
		
		HelpDialog.DismissHelpDialog();
		((GameActivity) m_context).DissmissExitDialog();
	}
	
	public void OpenRegisterDialog(){
		m_registerDialog = new RegisterDialog(m_context, this);
		m_registerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_registerDialog = null;
			}
		});
		m_registerDialog.show();
	}

	public void OnGetArenasResponse(GetArenasResponse getArenasRes) {
		// A response that arrives after the arenas dialog is closed is dropped. The progress bar
		// is hidden only here.
		if (m_arenasDialog != null && m_arenasDialog.isShowing()) {
			m_loadingProgressBar.setVisibility(View.GONE);
			View arenaView = m_arenasDialog.findViewById(R.id.areansDialogLayout);
			if (arenaView != null) {
				ListView listView = (ListView) arenaView.findViewById(R.id.arenasListView);
				if (listView != null) {
					listView.setAdapter(new ArenasListAdapter(m_context, getArenasRes.getArenas(),
							this, arenaView));
				}
			}
		}
	}
	
	public void OnGetStoreItemsResponse(GetStoreItemsResponse getStoreItemRes){
		if (m_storeDialog != null && m_storeDialog.isShowing()) {
			m_storeDialog.OnGetStoreItemsResponse(getStoreItemRes);
		}
		// A response is kept only if it is for spells and carries an items count. Other responses
		// leave the flag set for the next one.
		if(m_saveNextStoreItemsResponse && GetStoreItemsRequest.ItemType.SPELL == getStoreItemRes.getItemsType().getItemType() && getStoreItemRes.hasItemsCount()){
			m_lastStoreItemsResponse = getStoreItemRes;
			m_saveNextStoreItemsResponse = false;
		}
	}
	
	public void OnGetCheckUserNameExistResponse(CheckUserNameExistResponse checkNameExistRes){
		if(m_registerDialog != null && m_registerDialog.isShowing()){
			m_registerDialog.OnGetCheckUserNameExistResponse(checkNameExistRes);
		}
	}
	
	public void OnGetCheckEmailExistResponse(CheckEmailExistResponse checkEmailExistRes){
		if(m_registerDialog != null && m_registerDialog.isShowing()){
			m_registerDialog.OnGetCheckEmailExistResponse(checkEmailExistRes);
		}
	}
	
	public void OnGetRegisterAccountResponse(RegisterAccountResponse registerAccountRes){
		if(m_registerDialog != null && m_registerDialog.isShowing()){
			m_registerDialog.OnGetRegisterAccountResponse(registerAccountRes);
		}
	}

	public void ShowWinningBattleDialog(final GameObject.Type type, final long id, final String name,
			final int xp, int ep, final MultiBearingGameObject attackeeGameObject, final String weaponItemId, 
			boolean showWithDelay, final Vector<WorldItem> worldItems) {
		// The pending level-up runnable is captured and taken off the handler so the level-up
		// dialog can't appear over the win dialog. It is run from this dialog's dismiss listener
		// instead.
		final Runnable showLevelUpRunnable = GameActivity.m_showLevelUpRunnable;
		if(showLevelUpRunnable != null){
			GameActivity.m_handler.removeCallbacks(GameActivity.m_showLevelUpRunnable);
		}
		
		final Dialog winDialog = new DimDialog(m_context);
		winDialog.setContentView(R.layout.win_battle_layout);
		Bitmap dialogBackground = ResourceManager.GetInstance().LoadImage(R.drawable.win_background);
		if(dialogBackground == null){
			winDialog.findViewById(R.id.winDialogLayout).setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR); 
		}else{
			winDialog.findViewById(R.id.winDialogLayout).setBackgroundDrawable(new BitmapDrawable(
					m_resources, dialogBackground));
		}
		
		TQTextView nameTextView = (TQTextView) winDialog.findViewById(R.id.nameTextView);
		nameTextView.setText(name);
		
		TQTextView earnedTextView = (TQTextView) winDialog.findViewById(R.id.earnedTextView);
		// Earned text examples: xp 10, ep 0 gives "+10 XP"; xp 0, ep 5 gives "+5 EP"; xp 10, ep 5
		// gives both on two lines. With neither above zero, the title and the text are hidden.
		if(xp <= 0 && ep <= 0){
			winDialog.findViewById(R.id.earnedTitleTextView).setVisibility(View.GONE);
			earnedTextView.setVisibility(View.GONE);
		}else{
			StringBuilder builder = new StringBuilder();
			
			if(xp > 0){
				builder.append("+").append(xp).append(" XP");
				
				if(ep > 0){
					builder.append("\n").append("+").append(ep).append(" EP");
				}
			}else{
				builder.append("+").append(ep).append(" EP");
			}
			earnedTextView.setText(builder);
		}

		final ButtonView confirmButton = ((ButtonView) winDialog.findViewById(R.id.closeButton));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				winDialog.dismiss();
				final TutorialManager manager = TutorialManager.GetInstance();
				if (manager.IsRunning()) {
					manager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
				}
			}
		});

		// Cancelling reports the same CLICK_ON_CLOSE tutorial event as the close button, so the
		// tutorial sees one outcome however the dialog is closed.
		winDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				final TutorialManager manager = TutorialManager.GetInstance();
				if (manager.IsRunning()) {
					manager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
				}
			}
		});

		winDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss listener is the single place where the background and button bitmaps
				// are recycled. The button and the cancel path both end up here through dismiss.
				Recycler.RecycleViewBackground(winDialog.findViewById(R.id.winDialogLayout));
				confirmButton.Recycle();
				
				// With a level-up pending, the kill event is parked in
				// m_levelUpDialogOnDismissRunnable and the level-up runs first. Without one, the
				// kill event is handled at once on dismiss.
				if(showLevelUpRunnable != null){
					m_levelUpDialogOnDismissRunnable = new Runnable() {
						
						@Override
						public void run() {
							onKillEvent(attackeeGameObject, weaponItemId, worldItems);
						}
					};
					showLevelUpRunnable.run();
				}else{
					onKillEvent(attackeeGameObject, weaponItemId, worldItems);
				}
			}
		});

		// showWithDelay shows the dialog after 1000 ms on the activity handler. Otherwise it is
		// shown immediately.
		if (showWithDelay) {
			GameActivity.m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showWinDialog(winDialog, type, id);
				}
			}, 1000);
		} else {
			showWinDialog(winDialog, type, id);
		}
	}

	public void LastKillsListUpdated(){
		if(m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()){
			m_lastEnemisAndKillsDialog.LastKillsListUpdated();
		}
	}
	
	public void LastEnemiesListUpdated(){
		if(m_lastEnemisAndKillsDialog != null && m_lastEnemisAndKillsDialog.isShowing()){
			m_lastEnemisAndKillsDialog.LastEnemiesListUpdated();
		}
	}
	
	private void openLastEnemiesAndKillsDialog(){
		m_lastEnemisAndKillsDialog = new LastEnemiesAndKillsDialog(m_context, this);
		m_lastEnemisAndKillsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The reference may already be null, so OnDismiss and ending the timed event run
				// only while it still exists.
				if(m_lastEnemisAndKillsDialog != null){
					m_lastEnemisAndKillsDialog.OnDismiss();
					
					if(!TutorialManager.GetInstance().IsRunning()){
						FlurryUtil.EndTimedEvent("Open last attackers dialog.");
					}
				}
				m_lastEnemisAndKillsDialog = null;
			}
		});
		m_lastEnemisAndKillsDialog.show();
		
		// The timed event is started only outside the tutorial, matching the check in the dismiss
		// listener.
		if(!TutorialManager.GetInstance().IsRunning()){
			FlurryUtil.LogEvent("Open last attackers dialog.", true);
		}
	}
}
