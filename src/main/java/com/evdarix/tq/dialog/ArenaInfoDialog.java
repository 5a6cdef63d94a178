/*
 * Builds and runs a full-screen dialog listing one arena's players, either those online now or
 * leaderboard winners for a day, week, month or all time. Each tab click stores the chosen tab in
 * the game frame view, asks it to send an arena info request, clears the list and shows a spinner.
 * The frame view later hands the server's answer back through SetWinnersList. Tapping a row opens
 * a nested dialog for the player's own profile, or requests extended info about another user and
 * fills it in later through OnGetUserExInfo. The spinner view moves between this dialog's layout
 * and the nested dialog's layout as they open and close.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdarix.tq.AnimationView;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.GameObject;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.UserObject;
import com.evdarix.tq.protocol.GetArenaInfoRequest;
import com.evdarix.tq.protocol.GetUserExInfoRequest;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.LeaderBoardUserInfo;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.Map;
import java.util.Vector;

/**
 * The {@code ArenaInfoDialog} class represents the arena info dialog in the game.
 * 
 */
public class ArenaInfoDialog extends Dialog {
	/**
	 * Values 1 and 2 pick the top-level tab, and 3 to 6 pick the leaderboard time range. They are
	 * stored in the game frame view, so the constructor and the leaderboards button reopen the
	 * last tab used.
	 */
	public static final int OPEN_ONLINE_USERS_TAB = 1;
	public static final int OPEN_LEADERBOARDS_TAB = 2;
	public static final int OPEN_DAY_TAB = 3;
	public static final int OPEN_WEEK_TAB = 4;
	public static final int OPEN_MONTH_TAB = 5;
	public static final int OPEN_ALL_TIME_TAB = 6;

	private static final String TAG = "ArenaInfoDialog";

	/**
	 * Id given to the wrapper layout of the other-user dialog, so its dismiss listener can find
	 * that layout again and empty it.
	 */
	private final int m_userInfoLayoutId = 12345;
	private Context m_context;

	private int m_arenaId;
	private RelativeLayout m_layout;
	private TQTextView m_title;
	private ButtonView m_closeButton;
	private ButtonView m_thisMonthsWinnersButton;
	private ButtonView m_thisWeeksWinnersButton;
	private ButtonView m_todaysWinnersButton;
	private ButtonView m_allTimeWinnersButton;
	private ButtonView m_onlineUsersButton;
	private ButtonView m_leaderboardsButton;
	private ListView m_listView;
	private ArenaInfoListAdapter m_adapter;
	private AnimationView m_loadingProgressBar;

	/**
	 * The vector last passed to the adapter; onItemClick reads it by row position, so it must stay
	 * in step with what the list shows.
	 */
	private Vector<LeaderBoardUserInfo> m_winnersList;

	/**
	 * At most one nested info dialog at a time; the dismiss listeners null these three fields
	 * again.
	 */
	private Dialog m_infoDialog;
	private View m_infoDialogView;
	private GameObject.Type m_infoDialogType;

	private ConnectionManager m_connectionManager;
	private boolean m_touchEnabled = true;
	private GameFrameView m_gameFrameView;

	/**
	 * Builds the views, scales margins to the screen, wires every listener and finally clicks the
	 * remembered tab, which starts the first request.
	 */
	public ArenaInfoDialog(Context context, final GameFrameView gameFrameView, final int arenaId, final String arenaName, Drawable background) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		m_context = context;
		m_gameFrameView = gameFrameView;
		m_arenaId = arenaId;
		setContentView(R.layout.arena_info_layout);

		m_layout = (RelativeLayout) findViewById(R.id.arenaInfoLayout);

		// Uses the given background if there is one; otherwise the arenas image scaled to the
		// display density, or a plain default colour if that image fails to load.
		if (background != null) {
			m_layout.setBackgroundDrawable(background);
		} else {
			Bitmap backgroundBitmap = ResourceManager.GetInstance().Load16BitImage(R.drawable.arenas_background);

			if (backgroundBitmap == null) {
				m_layout.setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
			} else {
				BitmapDrawable backgroundDrawable = new BitmapDrawable(backgroundBitmap);
				backgroundDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
				m_layout.setBackgroundDrawable(backgroundDrawable);
			}
		}

		m_listView = (ListView) findViewById(R.id.winnersListView);
		m_adapter = new ArenaInfoListAdapter(m_context.getApplicationContext(), m_gameFrameView, m_layout);
		m_listView.setAdapter(m_adapter);
		// Splits on whether the tapped row is the local player: own profile data needs no request,
		// while another user's data must be fetched first.
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LeaderBoardUserInfo winner = m_winnersList.get(position);

				int userid = winner.getUserId();
				if (userid == Player.GetInstance().GetId()) {
					m_infoDialogType = GameObject.Type.PLAYER;

					// Only builds a new profile dialog when none is showing, so fast repeated taps
					// cannot stack dialogs; the analytics event below is still logged either way.
					if ((m_infoDialog == null) || (m_infoDialog.isShowing() == false)) {
						m_infoDialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						m_infoDialogView = new PlayerInfoDialogView(m_context, m_gameFrameView, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (m_infoDialog != null) {
									m_infoDialog.dismiss();
								}
							}
						}, true);
						m_infoDialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								m_infoDialogType = null;

								if (m_infoDialogView != null) {
									m_infoDialogView.setVisibility(View.GONE);
									m_infoDialogView = null;
								}

								m_infoDialog = null;
							}
						});

						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
						m_infoDialog.addContentView(m_infoDialogView, params);
						m_infoDialog.show();
					}

					// Analytics events are skipped while the tutorial runs, here and elsewhere in
					// this class.
					if (TutorialManager.GetInstance().IsRunning() == false) {
						Map<String, String> map = FlurryUtil.GetClearedMap();
						map.put("Opened from", "Arena info");
						FlurryUtil.LogEvent("Open profile.", map, true);
					}
				} else {
					// The dialog is only built if the request was sent, so a failed send never
					// leaves a spinner waiting for an answer that won't come.
					GetUserExInfoRequest request = GetUserExInfoRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId()).setUserId(winner.getUserId()).build();
					if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST, request) == true) {
						m_infoDialogType = GameObject.Type.USER;

						m_infoDialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						// True only when the game view holds a user object for this winner and the
						// frame view's current dialog is not already about that same user.
						boolean isOtherThanCurrentDialog = (GameActivity.m_gameView.GetUserObject(winner.getUserId()) != null) && ((m_gameFrameView.GetCurrentDialogGameObjectType() != GameObject.Type.USER) || (m_gameFrameView.GetCurrentDialogGameObjectId() != winner.getUserId()));
						m_infoDialogView = new UserInfoDialogView(m_context, m_gameFrameView, isOtherThanCurrentDialog, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (m_infoDialog != null) {
									m_infoDialog.dismiss();
								}
							}
						});

						// Clears the wrapper before addProgressBar puts the spinner back in
						// m_layout; an Android view may have only one parent, so re-adding it
						// while still inside the wrapper would throw.
						m_infoDialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								m_infoDialogType = null;

								if (m_infoDialogView != null) {
									m_infoDialogView.setVisibility(View.GONE);
									m_infoDialogView = null;
								}

								if (m_infoDialog != null) {
									RelativeLayout layout = (RelativeLayout) m_infoDialog.findViewById(m_userInfoLayoutId);

									if (layout != null) {
										layout.removeAllViews();
									}
								}

								m_infoDialog = null;

								addProgressBar();
								setProgressBarVisibility(View.GONE);
							}
						});
						((UserInfoDialogView) m_infoDialogView).InitUserWinner(winner);

						// The wrapper centres the info view and also holds the spinner, so the
						// spinner draws above the nested dialog while the info loads.
						RelativeLayout layout = new RelativeLayout(context.getApplicationContext());
						layout.setId(m_userInfoLayoutId);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						layout.addView(m_infoDialogView, params);

						// Detaches the spinner from the main layout first, since addView fails on
						// a view that already has a parent.
						m_layout.removeView(m_loadingProgressBar);
						layout.addView(m_loadingProgressBar, params);
						m_infoDialog.setContentView(layout);
						m_infoDialog.show();

						// The spinner stays visible until OnGetUserExInfo receives the response,
						// or the nested dialog is dismissed.
						setProgressBarVisibility(View.VISIBLE);

						if (TutorialManager.GetInstance().IsRunning() == false) {
							Map<String, String> map = FlurryUtil.GetClearedMap();
							map.put("Opened from", "Arena info");
							FlurryUtil.LogEvent("Open an other player info dialog.", map, true);
						}
					} else {
						// On a failed send the frame view's ShowDialog is called instead and no
						// state here changes.
						m_gameFrameView.ShowDialog(6);
					}
				}
			}
		});

		m_title = (TQTextView) findViewById(R.id.title);
		m_title.setText(arenaName);

		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CloseDialog();
			}
		});

		ResourceManager resourceManager = ResourceManager.GetInstance();
		RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) m_closeButton.getLayoutParams();
		// Margins scale from a 480 by 800 reference with integer division; a width of 720 gives 25
		// * 720 / 480 = 37.
		closeButtonParams.rightMargin = 25 * GameActivity.m_width / 480;
		// Example: height 1600 and density factor 2.0 give 39 * 1600 / 800 - 50 = 78 - 50 = 28.
		closeButtonParams.topMargin = (int) ((39 * GameActivity.m_height) / 800 - (25.0 * resourceManager.GetDensityScaleFactor()));

		m_thisMonthsWinnersButton = (ButtonView) findViewById(R.id.thisMonthWinnersButton);
		m_thisMonthsWinnersButton.SetButtonBitmap(resourceManager.Load16BitImageWithScale(R.drawable.month_tab_btn));
		m_thisWeeksWinnersButton = (ButtonView) findViewById(R.id.thisWeekWinnersButton);
		m_thisWeeksWinnersButton.SetButtonBitmap(resourceManager.Load16BitImageWithScale(R.drawable.week_tab_btn));
		m_todaysWinnersButton = (ButtonView) findViewById(R.id.todayWinnersButton);
		m_todaysWinnersButton.SetButtonBitmap(resourceManager.Load16BitImageWithScale(R.drawable.day_tab_btn));
		m_allTimeWinnersButton = (ButtonView) findViewById(R.id.AlltimeWinnersButton);
		m_allTimeWinnersButton.SetButtonBitmap(resourceManager.Load16BitImageWithScale(R.drawable.alltime_tab_btn));

		m_onlineUsersButton = (ButtonView) findViewById(R.id.onlineusers);
		m_onlineUsersButton.SetButtonBitmap(resourceManager.Load16BitImageWithScale(R.drawable.online_elves_tab_btn));
		m_leaderboardsButton = (ButtonView) findViewById(R.id.leaderboards);
		m_leaderboardsButton.SetButtonBitmap(resourceManager.Load16BitImageWithScale(R.drawable.leaderboards_tab_btn));

		// The other tab listeners follow the same pattern: ignore a click on the selected tab or
		// during the tutorial, store the tab, send, and change the UI only if the send succeeded.
		m_onlineUsersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected() == true) {
					return;
				}

				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()) {
					return;
				}

				// The tab is stored before sending, so it is remembered even if the send fails.
				m_gameFrameView.SetArenaInfoTabToOpen(ArenaInfoDialog.OPEN_ONLINE_USERS_TAB);
				// The leaderboard time-range buttons are hidden here because they only apply to
				// the leaderboards tab.
				if (m_gameFrameView.SendArenaInfoRequest(arenaId, GetArenaInfoRequest.TimeRangeEnum.ONLINE_USERS) == true) {
					m_leaderboardsButton.setSelected(false);
					v.setSelected(true);
					clearCurrentList();

					m_thisMonthsWinnersButton.setVisibility(View.INVISIBLE);
					m_thisWeeksWinnersButton.setVisibility(View.INVISIBLE);
					m_todaysWinnersButton.setVisibility(View.INVISIBLE);
					m_allTimeWinnersButton.setVisibility(View.INVISIBLE);

					setProgressBarVisibility(View.VISIBLE);
				} else {
					m_gameFrameView.ShowDialog(6);
				}
			}
		});

		// Reopens the time range stored by the sub-tab buttons rather than always starting at one
		// day.
		m_leaderboardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected() == true) {
					return;
				}

				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()) {
					return;
				}

				m_gameFrameView.SetArenaInfoTabToOpen(ArenaInfoDialog.OPEN_LEADERBOARDS_TAB);

				int tab = m_gameFrameView.GetArenaInfoLeaderboardTabToOpen();
				int timeRange = GetArenaInfoRequest.TimeRangeEnum.LAST_DAY;
				switch (tab) {
				case ArenaInfoDialog.OPEN_DAY_TAB: {
					timeRange = GetArenaInfoRequest.TimeRangeEnum.LAST_DAY;
				}
					break;
				case ArenaInfoDialog.OPEN_WEEK_TAB: {
					timeRange = GetArenaInfoRequest.TimeRangeEnum.LAST_WEEK;
				}
					break;
				case ArenaInfoDialog.OPEN_MONTH_TAB: {
					timeRange = GetArenaInfoRequest.TimeRangeEnum.LAST_MONTH;
				}
					break;
				case ArenaInfoDialog.OPEN_ALL_TIME_TAB: {
					timeRange = GetArenaInfoRequest.TimeRangeEnum.ALL_TIME;
				}
					break;
				// An unrecognised stored value keeps the one-day range for the request, but the
				// switch below then selects no sub-tab button.
				default:
					break;
				}

				if (m_gameFrameView.SendArenaInfoRequest(arenaId, timeRange) == true) {
					m_onlineUsersButton.setSelected(false);
					v.setSelected(true);
					clearCurrentList();

					m_thisMonthsWinnersButton.setVisibility(View.VISIBLE);
					m_thisWeeksWinnersButton.setVisibility(View.VISIBLE);
					m_todaysWinnersButton.setVisibility(View.VISIBLE);
					m_allTimeWinnersButton.setVisibility(View.VISIBLE);

					m_todaysWinnersButton.setSelected(false);
					m_thisMonthsWinnersButton.setSelected(false);
					m_thisWeeksWinnersButton.setSelected(false);
					m_allTimeWinnersButton.setSelected(false);
					// Selection is cleared on all four first, so exactly one sub-tab ends up
					// selected when the stored value is 3 to 6.
					switch (tab) {
					case ArenaInfoDialog.OPEN_DAY_TAB: {
						m_todaysWinnersButton.setSelected(true);
					}
						break;
					case ArenaInfoDialog.OPEN_WEEK_TAB: {
						m_thisWeeksWinnersButton.setSelected(true);
					}
						break;
					case ArenaInfoDialog.OPEN_MONTH_TAB: {
						m_thisMonthsWinnersButton.setSelected(true);
					}
						break;
					case ArenaInfoDialog.OPEN_ALL_TIME_TAB: {
						m_allTimeWinnersButton.setSelected(true);
					}
						break;
					default:
						break;
					}

					setProgressBarVisibility(View.VISIBLE);
				} else {
					m_gameFrameView.ShowDialog(6);
				}
			}
		});

		// Unlike the top-level tabs, the four time-range buttons store their value through
		// SetArenaInfoLeaderboardTabToOpen.
		m_thisMonthsWinnersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected() == true) {
					return;
				}

				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()) {
					return;
				}

				m_gameFrameView.SetArenaInfoLeaderboardTabToOpen(ArenaInfoDialog.OPEN_MONTH_TAB);
				if (m_gameFrameView.SendArenaInfoRequest(arenaId, GetArenaInfoRequest.TimeRangeEnum.LAST_MONTH) == true) {
					m_thisWeeksWinnersButton.setSelected(false);
					m_todaysWinnersButton.setSelected(false);
					m_allTimeWinnersButton.setSelected(false);
					v.setSelected(true);
					clearCurrentList();

					setProgressBarVisibility(View.VISIBLE);
				} else {
					m_gameFrameView.ShowDialog(6);
				}
			}
		});

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_title.getLayoutParams();
		// Example for a 1600-pixel-high, 960-pixel-wide screen: top margin 21 * 1600 / 800 = 42
		// and left margin 32 * 960 / 480 = 64.
		layoutParams.topMargin = 21 * GameActivity.m_height / 800;
		layoutParams.leftMargin = 32 * GameActivity.m_width / 480;
		layoutParams.rightMargin = (int) (3.0 * resourceManager.GetDensityScaleFactor());

		LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.tabsLayout);
		RelativeLayout.LayoutParams tabsLayoutParams = (RelativeLayout.LayoutParams) tabsLayout.getLayoutParams();
		// With height 1600 and density factor 2.0: 156 * 1600 / 800 = 312, minus 74, gives 238.
		tabsLayoutParams.topMargin = (156 * GameActivity.m_height) / 800 - (int) (37.0 * resourceManager.GetDensityScaleFactor());

		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
		RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
		buttonsLayoutParams.topMargin = (9 * GameActivity.m_height) / 800;

		m_thisWeeksWinnersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected() == true) {
					return;
				}

				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()) {
					return;
				}

				m_gameFrameView.SetArenaInfoLeaderboardTabToOpen(ArenaInfoDialog.OPEN_WEEK_TAB);
				if (m_gameFrameView.SendArenaInfoRequest(arenaId, GetArenaInfoRequest.TimeRangeEnum.LAST_WEEK) == true) {
					m_thisMonthsWinnersButton.setSelected(false);
					m_todaysWinnersButton.setSelected(false);
					m_allTimeWinnersButton.setSelected(false);
					v.setSelected(true);
					clearCurrentList();

					setProgressBarVisibility(View.VISIBLE);
				} else {
					m_gameFrameView.ShowDialog(6);
				}
			}
		});

		m_todaysWinnersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected() == true) {
					return;
				}

				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()) {
					return;
				}

				m_gameFrameView.SetArenaInfoLeaderboardTabToOpen(ArenaInfoDialog.OPEN_DAY_TAB);
				if (m_gameFrameView.SendArenaInfoRequest(arenaId, GetArenaInfoRequest.TimeRangeEnum.LAST_DAY) == true) {
					m_thisMonthsWinnersButton.setSelected(false);
					m_thisWeeksWinnersButton.setSelected(false);
					m_allTimeWinnersButton.setSelected(false);
					v.setSelected(true);
					clearCurrentList();

					setProgressBarVisibility(View.VISIBLE);
				} else {
					m_gameFrameView.ShowDialog(6);
				}
			}
		});

		m_allTimeWinnersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isSelected() == true) {
					return;
				}

				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning()) {
					return;
				}

				m_gameFrameView.SetArenaInfoLeaderboardTabToOpen(ArenaInfoDialog.OPEN_ALL_TIME_TAB);
				if (m_gameFrameView.SendArenaInfoRequest(arenaId, GetArenaInfoRequest.TimeRangeEnum.ALL_TIME) == true) {
					m_todaysWinnersButton.setSelected(false);
					m_thisMonthsWinnersButton.setSelected(false);
					m_thisWeeksWinnersButton.setSelected(false);
					v.setSelected(true);
					clearCurrentList();

					setProgressBarVisibility(View.VISIBLE);
				} else {
					m_gameFrameView.ShowDialog(6);
				}
			}
		});

		// Set here, before any row can be clicked, because the item click listener reads this
		// field.
		m_connectionManager = ConnectionManager.GetInstance();

		Bitmap bitmap = resourceManager.LoadImage(R.drawable.spinner);
		m_loadingProgressBar = new AnimationView(m_context.getApplicationContext(), bitmap, 10, 15);
		// The spinner starts in the main layout but hidden; the tab click at the end of the
		// constructor shows it once a request is sent.
		addProgressBar();
		m_loadingProgressBar.setVisibility(View.GONE);

		// Back closes the dialog only on key release and when not canceled; other keys fall
		// through to the default handling.
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = true;

				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					CloseDialog();
				} else {
					handled = false;
				}

				return handled;
			}
		});

		// Clicking the remembered tab sends the first request; neither tab is selected yet, so the
		// selected-tab guard cannot block it, though a running tutorial can.
		if (gameFrameView.GetArenaInfoTabToOpen() == ArenaInfoDialog.OPEN_ONLINE_USERS_TAB) {
			m_onlineUsersButton.performClick();
		} else {
			m_leaderboardsButton.performClick();
		}
	}

	/**
	 * Applies the response only while a visible other-user view exists; otherwise it is dropped
	 * and the spinner is left as it is.
	 */
	public void OnGetUserExInfo(GetUserExInfoResponse userExInfo) {
		if ((m_infoDialogView != null) && (m_infoDialogView.isShown() == true) && (m_infoDialogView instanceof UserInfoDialogView)) {
			((UserInfoDialogView) m_infoDialogView).SetUserExInfo(userExInfo);
			setProgressBarVisibility(View.GONE);
		}
	}

	/**
	 * PLAYER or USER while a nested info dialog is open, null once it has been dismissed.
	 */
	public GameObject.Type GetInfoDialogType() {
		return m_infoDialogType;
	}

	/**
	 * Forwards fresh user object data to the open other-user view; ignored for the player's own
	 * profile or when nothing is shown.
	 */
	public void UpdateInfoDialogUserObject(UserObject userObject) {
		if ((m_infoDialogView != null) && (m_infoDialogView.isShown() == true) && (m_infoDialogView instanceof UserInfoDialogView)) {
			((UserInfoDialogView) m_infoDialogView).UpdateUserObject(userObject);
		}
	}

	/**
	 * Answers for a different arena are ignored, so a late response from another arena cannot
	 * replace this list.
	 */
	public void SetWinnersList(int arenaId, Vector<LeaderBoardUserInfo> winners, boolean isOnline) {
		if (arenaId != m_arenaId) {
			return;
		}

		// Keeps the same vector that goes to the adapter so row positions in onItemClick match the
		// displayed rows.
		m_winnersList = winners;
		m_adapter.SetInfoList(winners, isOnline);
		m_adapter.notifyDataSetChanged();

		setProgressBarVisibility(View.GONE);
	}

	/**
	 * Advances and redraws the spinner only while it is on screen; the caller supplies the tick
	 * time.
	 */
	public void Update(long tickTime) {
		if (m_loadingProgressBar.isShown()) {
			m_loadingProgressBar.Update(tickTime);
			m_loadingProgressBar.invalidate();
		}
	}

	/**
	 * Returning true without calling super consumes a touch so no view below receives it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = true;

		// Any touch dismisses an open toast first.
		TQToast.cancel();

		// While loading, only touches inside the close button's on-screen rectangle, plus UP and
		// CANCEL events, get through, so the dialog can still close and pressed states can still
		// end.
		if (m_loadingProgressBar.isShown() == true) {
			Rect rect = new Rect();
			int action = ev.getAction();
			m_closeButton.getGlobalVisibleRect(rect);

			if ((rect.contains((int) ev.getX(), (int) ev.getY())) || (action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP)) {
				handled = super.dispatchTouchEvent(ev);
			}
		} else if (m_touchEnabled) {
			Rect upperButtonsRect = new Rect();

			// Touches whose y lies strictly between the bottom of the month button and the top of
			// the online users button are swallowed.
			if (m_thisMonthsWinnersButton != null) {
				m_thisMonthsWinnersButton.getGlobalVisibleRect(upperButtonsRect);

				Rect lowerButtonsRect = new Rect();
				m_onlineUsersButton.getGlobalVisibleRect(lowerButtonsRect);

				if ((upperButtonsRect.bottom < ev.getY()) && (lowerButtonsRect.top > ev.getY())) {
					return handled;
				}
			}

			handled = super.dispatchTouchEvent(ev);
		}

		return handled;
	}

	/**
	 * Closing is blocked when touch is disabled or the tutorial is running.
	 */
	public void CloseDialog() {
		if (m_touchEnabled) {
			TutorialManager tutorialManager = TutorialManager.GetInstance();
			if (tutorialManager.IsRunning()) {
				return;
			} else {
				dismiss();
			}
		}
	}

	/**
	 * Centres the spinner in the main layout; the caller must make sure it has no other parent at
	 * that point.
	 */
	private void addProgressBar() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_loadingProgressBar.setLayoutParams(params);
		m_layout.addView(m_loadingProgressBar);
	}

	/**
	 * Clears the shared vector in place and notifies the adapter, so the old rows disappear while
	 * the new request is pending.
	 */
	private void clearCurrentList() {
		if ((m_winnersList != null) && (m_winnersList.isEmpty() == false)) {
			m_winnersList.clear();
			m_adapter.notifyDataSetChanged();
		}
	}

	private void setProgressBarVisibility(int visibility) {
		m_loadingProgressBar.setVisibility(visibility);
	}

	/**
	 * Releases button bitmaps and the adapter, then nulls those fields and the context, so this
	 * dialog must not be used afterwards.
	 */
	public void Recycle() {
		if (m_leaderboardsButton != null) {
			m_leaderboardsButton.Recycle();
			m_leaderboardsButton = null;
		}

		if (m_onlineUsersButton != null) {
			m_onlineUsersButton.Recycle();
			m_onlineUsersButton = null;
		}

		if (m_todaysWinnersButton != null) {
			m_todaysWinnersButton.Recycle();
			m_todaysWinnersButton = null;
		}

		if (m_thisWeeksWinnersButton != null) {
			m_thisWeeksWinnersButton.Recycle();
			m_thisWeeksWinnersButton = null;
		}

		if (m_thisMonthsWinnersButton != null) {
			m_thisMonthsWinnersButton.Recycle();
			m_thisMonthsWinnersButton = null;
		}

		if (m_allTimeWinnersButton != null) {
			m_allTimeWinnersButton.Recycle();
			m_allTimeWinnersButton = null;
		}

		if (m_adapter != null) {
			m_adapter.Recycle();
			m_adapter = null;
		}

		m_listView = null;

		// Dismissing here runs the nested dialog's dismiss listener, which resets the info dialog
		// fields and, for another user's view, puts the spinner back in m_layout.
		if ((m_infoDialog != null) && (m_infoDialog.isShowing() == true)) {
			m_infoDialog.dismiss();
		}

		// Ends the timed analytics event for opening arena info, unless the tutorial is running.
		if (TutorialManager.GetInstance().IsRunning() == false) {
			FlurryUtil.EndTimedEvent("Open arena info");
		}

		m_context = null;
	}
}
