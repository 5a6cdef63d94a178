/*
 * A dialog panel that shows another player's elf: a portrait, name, level, an optional difficulty
 * skull, XP, gold, distance, an optional last-attack time, and HP/EP bars. The constructor builds
 * the fixed layout and paints. One of the Init methods then fills the fields from a map object, a
 * chat message, a kill record, a last attacker or a leaderboard winner. Each Init requests the
 * portrait asynchronously, and the loaded image comes back through SetBitmap. SetUserExInfo
 * supplies the full server data and sets m_isInit, which lets the portrait be drawn. SetBitmap,
 * SetUserExInfo and setVisibility(GONE) synchronize on the view, because the portrait load and the
 * server response can finish in either order.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.BitmapContainer;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.LastAttackers;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.UserObject;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.LeaderBoardUserInfo;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;

import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * A RelativeLayout that draws most of its content itself in onDraw and hosts only the buttons as
 * child views; BitmapContainer gives it the SetBitmap callback for asynchronous image loads.
 */
public class UserInfoDialogView extends RelativeLayout implements BitmapContainer {
	
	/**
	 * Fallback size in density-independent units, used by onMeasure when no background bitmap
	 * could be loaded.
	 */
	private static final double BACKGROUND_WIDTH = 430;
	private static final double BACKGROUND_HEIGHT = 510;
	
	private Resources m_resources;
	private GameFrameView m_gameFrameView;
	private Bitmap m_elfIconBitmap;
	private String m_elfIconResourceStr;
	private ButtonView m_closeButton;
	private ButtonView m_attackButton;
	private ButtonView m_locateButton;
	private ButtonView m_messageButton;
	private ButtonView m_helpButton;
	private GeoPoint m_userGeoPoint;
	private boolean m_userNotOnline = false;
	private long m_userId;
	private Rect m_dstRect;
	private Rect m_srcRect;
	/**
	 * Set only by SetUserExInfo and cleared by Init and setVisibility(GONE); while it is false the
	 * portrait is not drawn, and a VISIBLE call disables the buttons and shows the frame's
	 * progress bar.
	 */
	private boolean m_isInit;
	/**
	 * Set when the dialog is hidden before the portrait arrived, so a late SetBitmap recycles the
	 * image instead of keeping it.
	 */
	private boolean m_bitmapLoadCanceled;
	private int m_hp;
	private int m_maxHp;
	private int m_ep;
	private int m_maxEp;
	/**
	 * When true, the attack button only shows a toast and UpdateDistance shows the out-of-sight
	 * text instead of measuring, which would need m_userObject.
	 */
	private boolean m_isOutOfSight;
	private UserObject m_userObject;
	private boolean m_openedFromArenaInfo;
	private ResourceManager m_resourceManager;
	/**
	 * Tells onMeasure whether the background drawable has an intrinsic bitmap size to use.
	 */
	private boolean m_isBackgroundBitmap;
	private Bitmap m_hpBarBitmap;
	private Bitmap m_epBarBitmap;
	private String m_name;
	private String m_level;
	private String m_xp;
	private String m_gold;
	private String m_distance;
	private String m_lastAttackTime;
	/**
	 * Ratio of the composed portrait size to the raw loaded image; drawDeadSkullIcon uses it to
	 * scale the skull to match the portrait.
	 */
	private double m_iconScaleWidth;
	private double m_iconScaleHeight;
	private StringBuilder m_stringBuilder;
	private String m_levelTitle;
	private String m_goldTitle;
	private String m_xpTitle;
	private String m_distanceTitle;
	private String m_lastAttackTimeTitle;
	private int m_nameTop;
	private int m_textLeft;
	private int m_titlesTop;
	private int m_valuesTop;
	private int m_rowOffset;
	private int m_levelTop;
	private float m_levelTextSize;
	private float m_valuesTextSize;
	private Paint m_titlesPaint;
	private Paint m_valuesPaint;
	private Paint m_progressPaint;
	private TextPaint m_textPaint;
	private float m_levelTitleSize;
	private int m_elfIconLeft;
	private int m_elfIconTop;
	private int m_skullIconLeft;
	private int m_skullIconTop;
	private int m_nameColor;
	private int m_levelTitleColor;
	private int m_levelLeft;
	private Bitmap m_skullIcon;
	private int m_epProgressBarLeft;
	private int m_epProgressBarTop;
	private int m_hpProgressBarLeft;
	private int m_hpProgressBarTop;
	private int m_hpProgressTextLeft;
	private int m_epProgressTextLeft;
	private int m_epProgressTextTop;
	private int m_hpProgressTextTop;
	private int m_lastAttackTimeLeft;
	private float m_titleMaxSize;

	public UserInfoDialogView(Context context, GameFrameView gameFrameView, boolean addAttackButton,
			boolean openedFromArenaInfo, OnClickListener closeOnClickListener) {
		super(context);
		// ViewGroups skip onDraw by default, and this view paints its text, bars and portrait
		// there.
		setWillNotDraw(false);
		m_resources = context.getResources();
		m_gameFrameView = gameFrameView;
		m_dstRect = new Rect();
		m_srcRect = new Rect();
		m_stringBuilder = new StringBuilder();
		m_isInit = false;
		m_bitmapLoadCanceled = false;
		m_openedFromArenaInfo = openedFromArenaInfo;
		m_resourceManager = ResourceManager.GetInstance();
		
		// Without the background bitmap, a plain colour is used and onMeasure falls back to the
		// fixed BACKGROUND_WIDTH x BACKGROUND_HEIGHT size.
		Bitmap bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.user_info_dialog_background, false);
		if (bitmap == null) {
			setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
			m_isBackgroundBitmap = false;
		} else {
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			backgroundDrawable.setTargetDensity(getResources().getDisplayMetrics());
			setBackgroundDrawable(backgroundDrawable);
			m_isBackgroundBitmap = true;
		}
		
		m_hpBarBitmap = m_resourceManager.LoadImage(R.drawable.hp_progress_bar);
		m_epBarBitmap = m_resourceManager.LoadImage(R.drawable.ep_progress_bar_large);
		m_levelTitle = m_resources.getString(R.string.user_info_level);
		m_goldTitle = m_resources.getString(R.string.gold);
		m_xpTitle = m_resources.getString(R.string.experience);
		m_distanceTitle = m_resources.getString(R.string.distance);
		m_lastAttackTimeTitle = m_resources.getString(R.string.last_attack_time);
		m_nameTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_title_top_margin);
		m_textLeft = m_resources.getDimensionPixelOffset(R.dimen.user_info_dialog_left_column);
		m_titlesTop = m_resources.getDimensionPixelOffset(R.dimen.user_info_dialog_titles_top);
		m_valuesTop = m_resources.getDimensionPixelOffset(R.dimen.user_info_dialog_values_top);
		m_rowOffset = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_row_offset);
		m_levelTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_level_top);
		m_levelTextSize = m_resources.getDimension(R.dimen.info_dialog_level_text_size);
		m_valuesTextSize = m_resources.getDimension(R.dimen.info_dialog_values_text_size);
		m_titlesPaint = new Paint();
		m_titlesPaint.setAntiAlias(true);
		m_titlesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_titlesPaint.setTextSize(m_resources.getDimension(R.dimen.info_dialog_titles_text_size));
		m_titlesPaint.setColor(Color.parseColor("#f5e0aa"));
		m_valuesPaint = new Paint();
		m_valuesPaint.setAntiAlias(true);
		m_valuesPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_valuesPaint.setTextSize(m_valuesTextSize);
		m_valuesPaint.setColor(Color.parseColor("#fd9928"));
		m_progressPaint = new Paint();
		m_progressPaint.setStrokeWidth(2);
		m_progressPaint.setAntiAlias(true);
		m_progressPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_progressPaint.setColor(Color.WHITE);
		m_progressPaint.setTextAlign(Paint.Align.CENTER);
		m_progressPaint.setTextSize(m_resources.getDimension(R.dimen.attack_dialog_progress_text_size));
		m_textPaint = new TextPaint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_textPaint.setTextSize(m_levelTextSize);
		// Width of the level title in the level font, used both for m_levelLeft and to place the
		// level number right after the title in onDraw.
		m_levelTitleSize = m_textPaint.measureText(m_levelTitle);
		m_elfIconLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_icon_left);
		m_elfIconTop = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_icon_top);
		m_skullIconLeft = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_skull_icon_left);
		m_nameColor = Color.parseColor("#f9eac1");
		m_levelTitleColor = Color.parseColor("#f5e0aa");
		// Ends the level title plus the widest three-digit level at a fixed gap before the skull.
		// For example, with the skull at 300 px, a title 60 px wide, "999" at 30 px and an offset
		// of 10, the title starts at 200.
		m_levelLeft = (int) (m_skullIconLeft - (m_levelTitleSize + m_valuesPaint.measureText("999") + 
				m_resources.getDimension(R.dimen.creature_info_dialog_skull_icon_offset)));
		m_epProgressBarLeft = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_ep_progress_bar_left);
		m_epProgressBarTop = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_ep_progress_bar_top);
		m_hpProgressBarLeft = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_hp_progress_bar_left);
		m_hpProgressBarTop = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_hp_progress_bar_top);
		// The HP/EP numbers are drawn centred (Align.CENTER) on the middle of each bar, so their x
		// is the bar's left edge plus half its width.
		m_hpProgressTextLeft = m_hpProgressBarLeft + m_hpBarBitmap.getWidth() / 2;
		m_epProgressTextLeft = m_epProgressBarLeft + m_epBarBitmap.getWidth() / 2;
		m_epProgressTextTop = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_ep_progress_text_top);
		m_hpProgressTextTop = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_hp_progress_text_top);
		m_lastAttackTimeLeft = m_resources.getDimensionPixelOffset(
				R.dimen.info_dialog_last_attack_time_left);
		m_titleMaxSize = m_resources.getDimension(R.dimen.info_dialog_title_max_size);
		
		m_closeButton = new ButtonView(context, R.drawable.dialog_close_btn);
		// A caller-supplied listener replaces the default close behaviour; the other buttons reach
		// it through performClick, so they close the dialog the same way.
		if (closeOnClickListener != null) {
			m_closeButton.setOnClickListener(closeOnClickListener);
		} else {
			m_closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					// While a tutorial runs, the tutorial must accept the event before the panel
					// closes; the same gate guards each button below.
					if (!tutorialManager.IsRunning() || 
							tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE)) {
						m_gameFrameView.CloseCurrentPanel();
					}
				}
			});
		}
		
		m_helpButton = new ButtonView(context, R.drawable.left_question_btn);
		m_helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HelpDialog.ShowHelpDialog(9);
			}
		});
		
		if (addAttackButton) {
			m_attackButton = new ButtonView(context, R.drawable.dialog_attack_btn);
			m_attackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					// The checks run in order and the first failing one shows its message: out of
					// sight or no object, user info not yet received (dialog 6), target dead,
					// player dead, target cloaked, player cloaked (dialog 5). Only when every
					// check passes is the attack panel opened.
					if (!tutorialManager.IsRunning() || 
							tutorialManager.OnEvent(TutorialManager.Event.OPEN_ATTACK_DIALOG)) {
						if (!m_isOutOfSight && m_userObject != null) {
							if (!m_gameFrameView.IsGotUserInfo()) {
								m_gameFrameView.ShowDialog(6);
							} else if (m_hp <= 0) {
								TQToast.Show(m_resources.getString(R.string.can_not_attack_the_dead), R.raw.error);
							} else if (Player.GetInstance().GetHp() <= 0) {
								TQToast.Show(m_resources.getString(R.string.can_not_attack_you_are_dead), R.raw.error);
							} else if (m_userObject.IsInvisible()) {
								// Reuses the shared builder rather than allocating a new one,
								// since onDraw also fills m_stringBuilder.
								m_stringBuilder.delete(0, m_stringBuilder.length());
								m_stringBuilder.append(m_resources.getString(R.string.can_not_attack_elf_using_cloaking_spell));
								TQToast.Show(m_stringBuilder, R.raw.error);
							} else if (Player.GetInstance().IsInvisible()) {
								m_gameFrameView.ShowDialog(5);
							} else {
								m_gameFrameView.CloseAllDialogsAboveInventory();
								m_gameFrameView.CloseCurrentPanel();
								m_gameFrameView.OpenAttackPanel(m_userObject, "Elf info dialog");
								// When the dialog was opened from arena info, it is closed
								// explicitly after the attack panel opens.
								if (m_openedFromArenaInfo) {
									m_closeButton.performClick();
								}
							}
						} else {
							TQToast.Show(m_resources.getString(R.string.elf_out_of_sight), R.raw.error);
						}
					}
				}
			});
		}
		
		m_messageButton = new ButtonView(context, R.drawable.message_btn);
		m_messageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || 
						tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT)) {
					// The user id is narrowed to int for the private-message dialog.
					m_gameFrameView.OpenSendPrivateMessageDialog((int)m_userId, m_name);
					m_closeButton.performClick();
				}
			}
		});
		
		m_locateButton = new ButtonView(context, R.drawable.dialog_locate_btn);
		m_locateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || 
						tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_LOCATE)) {
					if (m_userNotOnline) {
						if (m_name != null) {
							TQToast.Show(m_name + m_resources.getString(R.string.is_not_online), -1);
						}
					} else {
						// The position from SetUserExInfo is preferred; for users on the map
						// without server data, the live object's position is used instead.
						GeoPoint userGeoPoint = m_userGeoPoint;
						if (userGeoPoint == null && m_userObject != null) {
							userGeoPoint = m_userObject.GetGeoPoint();
						}
						if (userGeoPoint != null) {
							// With an attack dialog open, every panel is closed; otherwise only
							// chat, the dialogs above the inventory and the current panel are
							// closed before the map centres on the user.
							if (m_gameFrameView.IsAttackDialogOpened()) {
								m_gameFrameView.CloseAllPanels();
							} else {
								m_gameFrameView.CloseChatDialog();
								m_gameFrameView.CloseAllDialogsAboveInventory();
								m_gameFrameView.CloseCurrentPanel();
							}
							m_gameFrameView.LocateOnMap(userGeoPoint, m_gameFrameView.IsAllPanelsClosed());
							// Analytics are logged only outside the tutorial.
							if (!TutorialManager.GetInstance().IsRunning()) {
								Map<String, String> parameters = FlurryUtil.GetClearedMap();
								parameters.put("Target", "Elf");
								parameters.put("Action performed from", "Elf info dialog");
								FlurryUtil.LogEvent("Locate elf/creature.", parameters);
							}
							if (m_openedFromArenaInfo) {
								m_closeButton.performClick();
							}
						}
					}
				}
			}
		});
		
		int buttonsLeftMargin = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_buttons_left_margin);
		int buttonsTopMargin = m_resources.getDimensionPixelOffset(R.dimen.info_dialog_buttons_top_margin);
		
		LinearLayout buttonsLayout = new LinearLayout(context);
		buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonsLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The top row holds message and locate. The bottom row holds close and, when an attack
		// button was requested, attack beside it; otherwise close sits alone below the first row.
		LinearLayout messageRowLayout = new LinearLayout(context);
		messageRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		messageRowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams messageButtonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		messageRowLayout.addView(m_messageButton, messageButtonLayoutParams);
		LinearLayout.LayoutParams locateButtonLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		locateButtonLayoutParams.leftMargin = buttonsLeftMargin;
		messageRowLayout.addView(m_locateButton, locateButtonLayoutParams);
		LinearLayout.LayoutParams messageRowLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		buttonsLayout.addView(messageRowLayout, messageRowLayoutParams);
		if (addAttackButton) {
			LinearLayout attackRowLayout = new LinearLayout(context);
			attackRowLayout.setOrientation(LinearLayout.HORIZONTAL);
			attackRowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			attackRowLayout.addView(m_closeButton, closeButtonLayoutParams);
			LinearLayout.LayoutParams attackButtonLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			attackButtonLayoutParams.leftMargin = buttonsLeftMargin;
			attackRowLayout.addView(m_attackButton, attackButtonLayoutParams);							
			LinearLayout.LayoutParams attackRowLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			attackRowLayoutParams.topMargin = buttonsTopMargin;
			buttonsLayout.addView(attackRowLayout, attackRowLayoutParams);
		} else {
			LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			closeButtonLayoutParams.topMargin = buttonsTopMargin;
			buttonsLayout.addView(m_closeButton, closeButtonLayoutParams);
		}
		
		LayoutParams buttonsLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonsLayoutParams.topMargin = m_resources.getDimensionPixelOffset(
				R.dimen.user_info_dialog_buttons_layout_top_margin);
		addView(buttonsLayout, buttonsLayoutParams);
		
		LayoutParams helpButtonParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		helpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		helpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The help button's top edge lines up with the HP progress text at the dialog's top-right
		// corner.
		helpButtonParams.topMargin = m_hpProgressTextTop;
		addView(m_helpButton, helpButtonParams);
	}
	
	/**
	 * Fills the dialog from a live map object. It clears m_isInit and the skull, so the portrait
	 * and the dead overlay wait for SetUserExInfo. Level, XP and gold stay empty until that
	 * response arrives.
	 */
	public void Init(UserObject userObject) {
		m_isInit = false;
		m_skullIcon = null;
		m_userId = userObject.GetId();
		m_userObject = userObject;
		m_ep = userObject.GetEp();
		m_maxEp = userObject.GetMaxEp();
		m_hp = userObject.GetHp();
		m_maxHp = userObject.GetMaxHp();
		m_name = userObject.GetName();
		m_textPaint.setTextSize(m_levelTextSize);
		// Names wider than m_titleMaxSize in the level font are cut with an ellipsis at the end.
		m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		m_level = "";
		m_valuesPaint.setTextSize(m_levelTextSize);
		m_xp = "";
		m_gold = "";
		m_lastAttackTime = null;
		// Uses the m_isOutOfSight value left by earlier calls; when false, it measures from the
		// player to m_userObject, set just above.
		UpdateDistance();
		m_elfIconResourceStr = Consts.GetElfIconString(userObject.GetGender(), userObject.GetRaceType());
		// The portrait loads asynchronously and arrives through SetBitmap, possibly before or
		// after SetUserExInfo.
		ResourceManager.GetInstance().LoadImage(m_elfIconResourceStr, this, -1, false);
	}
	
	/**
	 * Applies the server's extended info and marks the dialog initialised. A missing or false
	 * online flag sets m_userNotOnline, which makes locate show a toast instead of moving the map;
	 * this method never clears that flag.
	 */
	public void SetUserExInfo(GetUserExInfoResponse getUserExInfoResponse) {
		if (!getUserExInfoResponse.hasIsOnline() || !getUserExInfoResponse.getIsOnline()) {
			m_userNotOnline = true;
		}
		m_hp = getUserExInfoResponse.getHp();

		int level = getUserExInfoResponse.getLevel();
		m_level = String.valueOf(level);
		setSkullIcon(level);

		m_valuesPaint.setTextSize(m_levelTextSize);

		m_userGeoPoint = new GeoPoint(getUserExInfoResponse.getLatitude(), getUserExInfoResponse.getLongitude());
		m_maxHp = getUserExInfoResponse.getMaxHp();
		m_maxEp = getUserExInfoResponse.getMaxEp();
		UpdateDistance();
		// The server values are clamped so the bars never draw past their full width; for example,
		// hp 130 with max 120 is drawn as 120/120.
		if (m_hp > m_maxHp) {
			m_hp = m_maxHp;
		}
		m_ep = getUserExInfoResponse.getEp();
		if (m_ep > m_maxEp) {
			m_ep = m_maxEp;
		}
		m_xp = String.valueOf(getUserExInfoResponse.getXp());
		m_gold = String.valueOf(getUserExInfoResponse.getGold());
		
		if (m_attackButton != null) {
			// Attack is enabled only for a living target; locate and message, disabled while
			// waiting, are re-enabled unconditionally.
			m_attackButton.setEnabled(m_hp > 0);
		}
		if (m_locateButton != null) {
			m_locateButton.setEnabled(true);
		}
		if (m_messageButton != null) {
			m_messageButton.setEnabled(true);
		}
		// Locked against SetBitmap. If the portrait already arrived, this side hides the progress
		// bar and paints the dead overlay. If it has not, SetBitmap does both once it sees
		// m_isInit set here.
		synchronized (this) {
			m_isInit = true;
			if (m_elfIconBitmap != null) {
				if (m_hp <= 0) {
					drawDeadSkullIcon(null, null);
				}
				m_gameFrameView.SetProgressBarVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fills the dialog from a chat message. It has no HP/EP, so the bars are empty and read 0/0,
	 * and the target is treated as out of sight for attack and distance.
	 */
	public void InitUserChatMessage(ChatMessage chatMessage) {
		m_userId = chatMessage.getUserId();
		m_ep = 0;
		m_maxEp = 0;
		m_hp = 0;
		m_maxHp = 0;
		m_name = chatMessage.getUserName();
		m_textPaint.setTextSize(m_levelTextSize);
		m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		m_level = Integer.toString(chatMessage.getLevel());
		m_xp = "";
		m_gold = "";
		m_distance = "";
		m_userGeoPoint = null;
		m_isOutOfSight = true;
		m_elfIconResourceStr = Consts.GetElfIconString(chatMessage.getGender().getGender(), 
				chatMessage.getRaceType().getRaceType());
		ResourceManager.GetInstance().LoadImage(m_elfIconResourceStr, this, -1, false);
	}
	
	/**
	 * Fills the dialog from a kill record with only id, name and look known; all stats are blank
	 * and the target is out of sight.
	 */
	public void InitUserLastKill(long id, String name, int gender, int raceType) {
		m_userId = id;
		m_ep = 0;
		m_maxEp = 0;
		m_hp = 0;
		m_maxHp = 0;
		m_name = name;
		m_textPaint.setTextSize(m_levelTextSize);
		m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		m_level = "";
		m_xp = "";
		m_gold = "";
		m_distance = "";
		m_userGeoPoint = null;
		m_isOutOfSight = true;
		m_elfIconResourceStr = Consts.GetElfIconString(gender, raceType);
		ResourceManager.GetInstance().LoadImage(m_elfIconResourceStr, this, -1, false);
	}

	/**
	 * Fills the dialog for someone who attacked the player. Setting m_lastAttackTime makes onDraw
	 * add a fourth row with how long ago the attack was. The attack button is disabled up front.
	 */
	public void InitUserLastAttacker(long lastAttackTime, LastAttackers.Attacker lastAttacker, UserObject userObject) {
		m_lastAttackTime = new StringBuilder(String.valueOf(Formatter.ConvertElapsedTimeWithDaysToString(lastAttackTime)))
			.append(m_resources.getString(R.string.ago)).toString();
		m_userId = lastAttacker.GetId();
		m_ep = 0;
		m_maxEp = 0;
		m_hp = 0;
		if (m_attackButton != null) {
			m_attackButton.setEnabled(false);
		}
		m_maxHp = 0;
		m_name = lastAttacker.GetName();
		m_textPaint.setTextSize(m_levelTextSize);
		m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		m_level = "";
		m_xp = "";
		m_gold = "";
		m_distance = "";
		// A live map object, if given, puts the attacker in sight so the attack and locate buttons
		// can use it; otherwise the target is out of sight with no position.
		if (userObject != null) {
			m_userObject = userObject;
			m_isOutOfSight = false;
		} else {
			m_userGeoPoint = null;
			m_isOutOfSight = true;
		}
		// The attacker record carries its own icon key instead of one built from gender and race.
		m_elfIconResourceStr = lastAttacker.GetIconString();
		ResourceManager.GetInstance().LoadImage(m_elfIconResourceStr, this, -1, false);
	}
	
	/**
	 * Fills the dialog for a leaderboard winner; the name is looked up through StringTable, and
	 * the target is out of sight with attack disabled.
	 */
	public void InitUserWinner(LeaderBoardUserInfo winner) {
		m_userId = winner.getUserId();
		m_ep = 0;
		m_maxEp = 0;
		m_hp = 0;
		if (m_attackButton != null) {
			m_attackButton.setEnabled(false);
		}
		m_maxHp = 0;
		m_name = StringTable.GetInstance().GetString(winner.getUserName());
		m_textPaint.setTextSize(m_levelTextSize);
		m_name = TextUtils.ellipsize(m_name, m_textPaint, m_titleMaxSize, TextUtils.TruncateAt.END).toString();
		m_level = "";
		m_xp = "";
		m_gold = "";
		m_distance = "";
		m_userGeoPoint = null;
		m_isOutOfSight = true;
		m_elfIconResourceStr = Consts.GetElfIconString(winner.getGender().getGender(), 
				winner.getRaceType().getRaceType());
		ResourceManager.GetInstance().LoadImage(m_elfIconResourceStr, this, -1, false);
	}
	
	public long GetUserId() {
		return m_userId;
	}
	
	/**
	 * Marks that the user left the map view: attack and locate can no longer use the object, and
	 * the distance reads "--".
	 */
	public void SetIsOutOfSight() {
		m_isOutOfSight = true;
		m_userObject = null;
		m_distance = "--";
	}
	
	/**
	 * Refreshes the dialog from a newer copy of the user on the map. The HP is compared with the
	 * stored value to detect death or resurrection, because the dead overlay is painted into the
	 * portrait bitmap itself.
	 */
	public void UpdateUserObject(UserObject userObject) {
		m_userObject = userObject;
		m_ep = userObject.GetEp();
		m_maxEp = userObject.GetMaxEp();
		int hp = userObject.GetHp();
		boolean ressurected = m_hp <= 0 && hp > 0;
		boolean died = m_hp > 0 && hp <= 0;
		m_hp = hp;
		m_maxHp = userObject.GetMaxHp();
		int level = userObject.GetLevel();
		String levelStr = String.valueOf(level);
		// The skull is recomputed only when the level text changes. After Init, m_level is "", so
		// the first update always sets it; for example, level 12 against player level 9 gives
		// skull_03.
		if (levelStr != null && m_level != null && !levelStr.equals(m_level)) {
			m_level = levelStr;
			setSkullIcon(level);
		}
		m_isOutOfSight = false;
		UpdateDistance();
		if (m_hp > 0) {
			if (m_attackButton != null) {
				m_attackButton.setEnabled(true);
			}
			// A resurrected user gets a freshly loaded portrait, since the darkened copy cannot be
			// restored.
			if (ressurected) {
				ResourceManager.GetInstance().LoadImage(m_elfIconResourceStr, this, -1, false);
			}
		} else {
			if (died) {
				drawDeadSkullIcon(null, null);
			}
			if (m_attackButton != null) {
				m_attackButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * When the user is in sight, m_userObject must be set, because the distance is measured from
	 * the player's position to it.
	 */
	public void UpdateDistance() {
		if (!m_isOutOfSight) {
			int distance = Player.GetInstance().GetGeoPoint().distanceTo(m_userObject.GetGeoPoint());
			m_distance = Formatter.ConvertDistanceToString(distance);
		} else {
			m_distance = m_resources.getString(R.string.out_of_sight);
		}
	}
	
	public void GetAttackButtonGlobalVisibleRect(Rect r) {
		if (m_attackButton != null) {
			m_attackButton.getGlobalVisibleRect(r);
		}
	}
	
	/**
	 * Replaces the measured size with the background bitmap's intrinsic size, keeping the parent's
	 * mode. Without the bitmap, the fallback is scaled by the density factor: for example, at 1.5
	 * the dialog is 645 x 765 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable backgroundDrawable = getBackground();
		if (!m_isBackgroundBitmap || backgroundDrawable == null) {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							(int) (BACKGROUND_WIDTH * m_resourceManager.GetDensityScaleFactor()), 
							MeasureSpec.getMode(widthMeasureSpec)),
					MeasureSpec.makeMeasureSpec(
							(int) (BACKGROUND_HEIGHT * m_resourceManager.GetDensityScaleFactor()), 
							MeasureSpec.getMode(heightMeasureSpec)));
		} else {
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							backgroundDrawable.getIntrinsicWidth(), 
							MeasureSpec.getMode(widthMeasureSpec)),
					MeasureSpec.makeMeasureSpec(
							backgroundDrawable.getIntrinsicHeight(), 
							MeasureSpec.getMode(heightMeasureSpec)));
		}
	}
	
	/**
	 * Paints all non-child content every frame. The paints are shared, so each text size, colour
	 * and alignment is set again before use.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_isInit && m_elfIconBitmap != null) {
			canvas.drawBitmap(m_elfIconBitmap, m_elfIconLeft, m_elfIconTop, null);
		}
		m_textPaint.setTextSize(m_valuesTextSize);
		m_textPaint.setColor(m_levelTitleColor);
		m_textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(m_levelTitle, m_levelLeft, m_levelTop, m_textPaint);
		m_textPaint.setTextSize(m_levelTextSize);
		m_textPaint.setColor(m_nameColor);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		// The name is centred horizontally across the dialog's full width.
		canvas.drawText(m_name, getWidth() / 2, m_nameTop, m_textPaint);
		m_valuesPaint.setTextSize(m_levelTextSize);
		canvas.drawText(m_level, m_levelLeft + m_levelTitleSize, m_levelTop, m_valuesPaint);
		if (m_skullIcon != null) {
			canvas.drawBitmap(m_skullIcon, m_skullIconLeft, m_skullIconTop, null);
		}
		m_valuesPaint.setTextSize(m_valuesTextSize);
		// Titles and values are two baselines that both move down by m_rowOffset per row; the
		// last-attack row is added only when a time is set.
		float y1 = m_titlesTop;
		float y2 = m_valuesTop;
		canvas.drawText(m_xpTitle, m_textLeft, y1, m_titlesPaint);
		canvas.drawText(m_xp, m_textLeft, y2, m_valuesPaint);
		y1 += m_rowOffset;
		y2 += m_rowOffset;
		canvas.drawText(m_goldTitle, m_textLeft, y1, m_titlesPaint);
		canvas.drawText(m_gold, m_textLeft, y2, m_valuesPaint);
		y1 += m_rowOffset;
		y2 += m_rowOffset;
		canvas.drawText(m_distanceTitle, m_textLeft, y1, m_titlesPaint);
		canvas.drawText(m_distance, m_textLeft, y2, m_valuesPaint);
		if (m_lastAttackTime != null) {
			y1 += m_rowOffset;
			y2 += m_rowOffset;
			canvas.drawText(m_lastAttackTimeTitle, m_lastAttackTimeLeft, y1, m_titlesPaint);
			canvas.drawText(m_lastAttackTime, m_lastAttackTimeLeft, y2, m_valuesPaint);
		}
		int linePosition;
		// The bar's filled width is proportional to hp/max in integer math, and a zero max (as in
		// the chat, kill and winner Init methods) shows an empty bar. For example, hp 30 of 120 on
		// a 200 px bitmap gives 30*200/120 = 50 px.
		if (m_maxHp != 0) {
			linePosition = m_hp * m_hpBarBitmap.getWidth() / m_maxHp;
		} else {
			linePosition = 0;
		}
		m_dstRect.left = m_hpProgressBarLeft;
		m_dstRect.top = m_hpProgressBarTop;
		m_dstRect.right = m_dstRect.left + linePosition;
		m_dstRect.bottom = m_dstRect.top + m_hpBarBitmap.getHeight();
		// The source rectangle is cropped to the same width as the destination, so the bar image
		// is revealed from the left rather than squeezed.
		m_srcRect.set(0, 0, linePosition, m_hpBarBitmap.getHeight());
		canvas.drawBitmap(m_hpBarBitmap, m_srcRect, m_dstRect, null);
		if (m_maxEp != 0) {
			linePosition = m_ep * m_epBarBitmap.getWidth() / m_maxEp;
		} else {
			linePosition = 0;
		}
		m_dstRect.left = m_epProgressBarLeft;
		m_dstRect.top = m_epProgressBarTop;
		m_dstRect.right = m_dstRect.left + linePosition;
		m_dstRect.bottom = m_dstRect.top + m_epBarBitmap.getHeight();
		m_srcRect.set(0, 0, linePosition, m_epBarBitmap.getHeight());
		canvas.drawBitmap(m_epBarBitmap, m_srcRect, m_dstRect, null);
		m_stringBuilder.delete(0, m_stringBuilder.length());
		m_stringBuilder.append(m_hp).append("/").append(m_maxHp);
		String hpProgressText = m_stringBuilder.toString();
		m_stringBuilder.delete(0, m_stringBuilder.length());
		m_stringBuilder.append(m_ep).append("/").append(m_maxEp);
		String epProgressText = m_stringBuilder.toString();
		// Each number is drawn twice: first filled and stroked in the outline colour, then filled
		// in white on top, which gives the text an outline.
		m_progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_progressPaint.setColor(Consts.STROKE_COLOR);
		canvas.drawText(hpProgressText, m_hpProgressTextLeft, m_hpProgressTextTop, m_progressPaint);
		canvas.drawText(epProgressText, m_epProgressTextLeft, m_epProgressTextTop, m_progressPaint);
		m_progressPaint.setStyle(Paint.Style.FILL);
		m_progressPaint.setColor(Color.WHITE);
		canvas.drawText(hpProgressText, m_hpProgressTextLeft, m_hpProgressTextTop, m_progressPaint);
		canvas.drawText(epProgressText, m_epProgressTextLeft, m_epProgressTextTop, m_progressPaint);
	}
	
	/**
	 * Hiding with GONE ends the analytics timer and releases the background, the buttons, the bar
	 * and skull bitmaps and the portrait, nulling their fields. Showing an uninitialised dialog
	 * disables its buttons and shows the frame's progress bar until SetUserExInfo arrives.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.GONE) {
			if (!TutorialManager.GetInstance().IsRunning()) {
				FlurryUtil.EndTimedEvent("Open an other player info dialog.");
			}
			m_isInit = false;
			Recycler.RecycleViewBackground(this);
			setBackgroundDrawable(null);
			m_helpButton.Recycle();
			m_helpButton = null;
			m_closeButton.Recycle();
			m_closeButton = null;
			if (m_attackButton != null) {
				m_attackButton.Recycle();
				m_attackButton = null;
			}
			m_locateButton.Recycle();
			m_locateButton = null;
			if (m_messageButton != null) {
				m_messageButton.Recycle();
				m_messageButton = null;
			}
			if (m_hpBarBitmap != null) {
				m_hpBarBitmap.recycle();
				m_hpBarBitmap = null;
			}
			if (m_epBarBitmap != null) {
				m_epBarBitmap.recycle();
				m_epBarBitmap = null;
			}
			if (m_skullIcon != null) {
				m_skullIcon.recycle();
				m_skullIcon = null;
			}
			m_userObject = null;
			// If the portrait is still loading, the load is cancelled and m_bitmapLoadCanceled is
			// set so a result already on its way is dropped in SetBitmap; otherwise the portrait
			// is recycled.
			synchronized (this) {
				if (m_elfIconBitmap == null) {
					if (m_elfIconResourceStr != null) {
						m_bitmapLoadCanceled = true;
						m_resourceManager.CancelLoadImage(m_elfIconResourceStr, this, false);
					}
				} else {
					m_elfIconBitmap.recycle();
					m_elfIconBitmap = null;
				}
			}
		} else if (visibility == View.VISIBLE && !m_isInit) {
			if (m_attackButton != null) {
				m_attackButton.setEnabled(false);
			}
			if (m_locateButton != null) {
				m_locateButton.setEnabled(false);
			}
			if (m_messageButton != null) {
				m_messageButton.setEnabled(false);
			}
			m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
		}
		super.setVisibility(visibility);
	}

	/**
	 * Receives the asynchronously loaded portrait. The image is drawn scaled into a mutable
	 * ARGB_4444 copy of the avatar frame and recorded with its scale. If the frame is missing, the
	 * image is used as is with scale 1. A null image gets the placeholder x_image.
	 */
	@Override
	public void SetBitmap(Bitmap bitmap, int id) {
		synchronized (this) {
			if (!m_bitmapLoadCanceled) {
				if (m_isInit) {
					// The progress bar is hidden here only if the server data is already in;
					// otherwise SetUserExInfo hides it.
					m_gameFrameView.SetProgressBarVisibility(View.GONE);
				}
				if (bitmap != null) {
					Bitmap oldBitmap = m_elfIconBitmap;
					Bitmap backgroundBitmap = m_resourceManager.LoadImage(R.drawable.ava_icon_place);
					Rect dstRect;
					Canvas canvas = null;
					if (backgroundBitmap != null) {
						m_elfIconBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_4444, true);
						// The frame copy and the incoming image are recycled once drawn, since
						// only m_elfIconBitmap is kept.
						backgroundBitmap.recycle();
						dstRect = new Rect(0, 0, m_elfIconBitmap.getWidth(), m_elfIconBitmap.getHeight());
						m_iconScaleWidth = (double)dstRect.width()/bitmap.getWidth();
						m_iconScaleHeight = (double)dstRect.height()/bitmap.getHeight();
						canvas = new Canvas(m_elfIconBitmap);
						canvas.drawBitmap(bitmap, null, dstRect, null);
						bitmap.recycle();
					} else {
						m_elfIconBitmap = bitmap;
						dstRect = new Rect(0, 0, m_elfIconBitmap.getWidth(), m_elfIconBitmap.getHeight());
						m_iconScaleWidth = (double)dstRect.width()/bitmap.getWidth();
						m_iconScaleHeight = (double)dstRect.height()/bitmap.getHeight();
					}
					// The dead overlay is applied only after SetUserExInfo has confirmed HP; it
					// reuses this rectangle and canvas instead of creating new ones.
					if (m_isInit && m_hp <= 0) {
						drawDeadSkullIcon(dstRect, canvas);
					}
					// The previous portrait is recycled only after its replacement is in place,
					// for example after a resurrection reload.
					if (oldBitmap != null) {
						oldBitmap.recycle();
					}
				} else {
					m_elfIconBitmap = m_resourceManager.LoadImage(R.drawable.x_image);
				}
				invalidate();
			} else if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Picks a skull from how many levels the user is above the player: 1 to 4 map to skull_01 to
	 * skull_04 and anything higher to skull_05. At or below the player's level, the current icon
	 * is kept, which is null right after Init.
	 */
	private void setSkullIcon(int level) {
		int playerLevel = Player.GetInstance().GetLevel();
		int diffLevel = level - playerLevel;
		if (diffLevel == 1) {
			m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_01);
		} else if (diffLevel == 2) {
			m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_02);
		} else if (diffLevel == 3) {
			m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_03);
		} else if (diffLevel == 4) {
			m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_04);
		} else if (diffLevel > 4) {
			m_skullIcon = m_resourceManager.LoadImage(R.drawable.skull_05);
		}
		if (m_skullIcon != null) {
			// Centres the skull vertically on the level text, whose centre is taken as half the
			// text size above its baseline.
			m_skullIconTop = (int) (m_levelTop - (m_valuesTextSize/2f) - m_skullIcon.getHeight()/2);
		}
	}

	// Darkens the elf icon and draws a skull in its bottom-right corner.
	private void drawDeadSkullIcon(Rect dstRect, Canvas canvas) {
		// Paints directly into the portrait bitmap. When called outside SetBitmap, it builds a
		// full-size rectangle and a canvas on the current portrait.
		if (m_elfIconBitmap != null) {
			if (dstRect == null) {
				dstRect = new Rect(0, 0, m_elfIconBitmap.getWidth(), m_elfIconBitmap.getHeight());
			}
			if (canvas == null) {
				canvas = new Canvas(m_elfIconBitmap);
			}
			Bitmap deadSkullIcon = ResourceManager.GetInstance().LoadImage(R.drawable.skull_icon);
			int deadSkullIconWidth = deadSkullIcon.getWidth();
			int deadSkullIconHeight = deadSkullIcon.getHeight();
			Rect skullRect = new Rect(
					dstRect.right - deadSkullIconWidth, dstRect.bottom - deadSkullIconHeight,
					dstRect.right, dstRect.bottom);
			// The skull is shrunk by the portrait's scale and kept centred by insetting half the
			// difference on each side. For example, a 40 x 40 skull at scale 0.5 becomes 20 x 20,
			// inset 10 px each way.
			int width = (int) (skullRect.width() * m_iconScaleWidth + 0.5);
			int height = (int) (skullRect.height() * m_iconScaleHeight + 0.5);
			skullRect.inset((skullRect.width() - width)/2, (skullRect.height() - height)/2);
			Paint paint = new Paint();
			// A semi-transparent black fill (alpha 120) is drawn over the whole icon through an
			// AvoidXfermode to darken it, then the skull is drawn on top.
			paint.setColor(Color.argb(120, 0, 0, 0));
			paint.setXfermode(new AvoidXfermode(0, 255, AvoidXfermode.Mode.AVOID));
			canvas.drawRect(dstRect, paint);
			canvas.drawBitmap(deadSkullIcon, null, skullRect, null);
			deadSkullIcon.recycle();
		}
	}
	
}
