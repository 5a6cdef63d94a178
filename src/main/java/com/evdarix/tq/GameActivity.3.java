package com.evdarix.tq;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.AchievementDialogView;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.ArenaInfo;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.GetChatHistoryRequest;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.LoginResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Recycler;
import java.util.Locale;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class GameActivity extends Activity {
	public enum DialogId {
		CONNECTION_PROGRESS_DIALOG,
		CONNECTION_LOST_DIALOG,
		GPS_NETWORK_NOT_ACTIVATED_DIALOG,
		EXIT_GAME_DIALOG,
		LOGGED_IN_FROM_SOMEWHERE_ELSE
	}
	
	private class GameListener implements ConnectionManager.Listener {

		@Override
		public void OnConnected() {
			// Any pending EP deduction is dropped on every new connection.
			m_waitingforEP = false;
			m_epToSubstract = 0;
			// this may be the first start of the app or a relogin
			if (!m_initFinished && !m_afterRestart) {
				
				if (isFirstLaunch()) {
					startNewGameActivity();
				} else {
					String autoLogin = DatabaseManager.GetInstance().Select("auto_login");
					if (autoLogin != null && autoLogin.equals("true")) {
						// a simple relogin
						if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
							m_connectionProgressDialog.setTitle(R.string.logging_in);
						}
						// If the auto-login cannot be sent, the new game screen is shown instead.
						if (!doLogin()) {
							startNewGameActivity();
						} else {
							m_firstLogin = true;
						}
					} else {
						startNewGameActivity();
					}
				}
			} else {
				m_afterRestart = false;
				doLogin();
			}
		}

		@Override
		public void OnDisconnected() {
			// Cleared so the frame view treats player state as stale until the next user-info
			// response.
			m_gameFrameView.SetGotUserInfo(false);
		}

		@Override
		public void OnConnectFailed() {
			// The progress dialog is closed before the connection-lost dialog is shown, so they
			// never stack.
			if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
				m_connectionProgressDialog.dismiss();
				m_connectionProgressDialog = null;
			}
			ShowDialog(DialogId.CONNECTION_LOST_DIALOG);
		}

		@Override
		public void OnLoginResponse(LoginResponse resp) {
			if (!resp.hasErrorMessage()) {
				if (!m_addedMainLayout) {
					// The splash view is looked up before setContentView replaces the view
					// hierarchy, because afterwards findViewById would search the new layout. This
					// branch runs only until onGetUserInfoResponse sets m_addedMainLayout.
					View splashScreenLayout = GameActivity.this.findViewById(R.id.splashScreenLayout);
					GameActivity.this.setContentView(m_mainLayout);
					m_splashScreenOn = false;
					Recycler.RecycleViewBackground(splashScreenLayout);
				}
				getUserInfo();
			} else {
				// Auto-login is turned off so the next connect does not retry the rejected
				// credentials.
				m_databaseManager.Replace("auto_login", "false");
				startLoginActivity();
			}
		}
	}
	
	private boolean m_firstLogin = false;
	private boolean m_initFinished;
	private boolean m_startingActivity;
	private boolean m_addedMainLayout;
	private boolean m_gameLoopRunning;
	private boolean m_afterRestart;
	private boolean m_afterRelogin;
	private boolean m_checkedVersion = false;
	/**
	 * Bound to the looper of the thread that first loads this class. Everything posted through it
	 * runs there.
	 */
	public static final Handler m_handler = new Handler();
	public static boolean m_sendingTeleportToArenaRequest = false;
	private Context m_context;
	private ButtonView m_centerButton;
	private FrameLayout m_mainLayout;
	private GameFrameView m_gameFrameView;
	private TQDialog m_connectionDialog;
	private TQProgressDialog m_connectionProgressDialog;
	private GameListener m_gameListener;
	private MyLocationListener.Listener m_gameLocationListener;
	private Inventory m_inventory;
	private PowerManager.WakeLock m_wakeLock;
	private Player m_player;
	private MapController m_mapController;
	private MyLocationListener m_locationListener;
	private ConnectionManager m_connectionManager;
	private DatabaseManager m_databaseManager;
	private ResourceManager m_resourceManager;
	private boolean m_splashScreenOn;
	private Resources m_resources;
	private TQMapListener m_tqMapListener;
	
	private void showAchievementFinishDialog(final Achievement achievement, final boolean lastOne) {
		TQDialog.Builder builder = new TQDialog.Builder(this);
		
		builder.SetTitle(getResources().getString(R.string.achivement_finished))
		.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// reinit the achievements view and perform the runnable task
				// if the last achievement is finished
				if (lastOne) {
					m_gameFrameView.InitAchievementsViews();
					if (m_showLevelUpRunnable != null) {
						m_handler.postDelayed(m_showLevelUpRunnable, 2000);
					}
				}
			
			}
		})
		.SetPositiveButton(R.drawable.info_achievs_btn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				final Dialog achvDialog = new Dialog(GameActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				final AchievementDialogView achievementDialogView = 
								new AchievementDialogView(GameActivity.this.m_context.getApplicationContext()
									,null
									,achvDialog
									,achievement
									,null);
				
				achvDialog.addContentView(achievementDialogView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				
				achvDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Recycler.RecycleViewBackground(achievementDialogView);
					
						// (re)init the achievements view and perform the runnable task
						// if the last achievement is finished
						if (lastOne) {
							m_gameFrameView.InitAchievementsViews();
							if (m_showLevelUpRunnable != null) {
								m_handler.postDelayed(m_showLevelUpRunnable, 2000);
							}
						}
					}
				});
				
				achvDialog.show();
			}
		})
		.SetOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				// (re)init the achievements view and perform the runnable task
				// if the last achievement is finished
				if (lastOne) {
					m_gameFrameView.InitAchievementsViews();
					if (m_showLevelUpRunnable != null) {
						m_handler.postDelayed(m_showLevelUpRunnable, 2000);
					}
				}
			}
		});
		
		LinearLayout layout = new LinearLayout(m_context.getApplicationContext());
		
		// getIdentifier returns 0 when no drawable has that name, and then the fallback image is
		// shown.
		int resId = getResources().getIdentifier(achievement.GetIcon(), "drawable", getPackageName());
		ImageView image = new ImageView(m_context);
		
		if (resId != 0) {
			image.setImageResource(resId);
		} else {
			image.setImageResource(R.drawable.x_image);
		}
		
		layout.addView(image);
		
		TQTextView title = new TQTextView(m_context.getApplicationContext());
		title.setTextColor(Color.parseColor("#f9eac1"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.achv_dialog_name_text_size));
		title.setText(achievement.GetName());
		
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Converts a 10 dp margin to pixels, rounded to nearest: density 1.5 gives 15.5, cast to
		// 15.
		params.leftMargin = (int) (10 * m_resourceManager.GetDensityScaleFactor() + 0.5);
		layout.addView(title, params);
		
		builder.SetContentView(layout);
		
		// Only positive rewards are listed, joined by ", ". For example xp 50, gold 20, gems 0
		// gives "+50 XP, +20 " plus the gold string. With all rewards at zero the message is
		// empty.
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		int xpReward = achievement.GetXpReward();
		int goldReward = achievement.GetGoldReward();
		int gemsReward = achievement.GetGemsReward();
		Resources resources = getResources();
		if (xpReward > 0) {
			isFirst = false;
			sb
			.append("+")
			.append(xpReward)
			.append(" XP");
		}

		if (goldReward > 0) {
			if (!isFirst) {
				sb.append(", ");
			}
			isFirst = false;
			sb
			.append("+")
			.append(goldReward)
			.append(" ")
			.append(resources.getString(R.string.gold));
		}
		
		// Gems come last, so isFirst needs no update here.
		if (gemsReward > 0) {
			if (!isFirst) {
				sb.append(", ");
			}
			sb
			.append("+")
			.append(gemsReward)
			.append(" ")
			.append(resources.getString(R.string.gems));
		}

		
		builder.SetMessage(sb.toString());
		
		TQDialog dialog = builder.Create();

		dialog.SetSoundIdAndOnCompletionListener(R.raw.achivement_accomplished, null);
		dialog.show();
		m_gameFrameView.UpdateAchievementView(achievement.GetId());
	}
	
	private void sendGetStringTableRequest(String locale) {
		String localeString = StringTable.GetLocaleString(locale);
		// An empty locale string means no table is available for this locale, so nothing is sent.
		if (!"".equals(localeString)) {
			m_connectionManager.SendGetStringTableRequest(localeString);
		}
	}
	
	private void startNewGameActivity() {
		if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
			m_connectionProgressDialog.dismiss();
			m_connectionProgressDialog = null;
		}
		Intent intent = new Intent(m_context, NewGameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The listener is removed before leaving, so connection events are not handled while the
		// other activity is in front. The request code identifies this launch in the result
		// callback.
		m_startingActivity = true;
		m_connectionManager.RemoveListener(m_gameListener);
		startActivityForResult(intent, 121);
	}
	
	private void startLoginActivity() {
		Intent intent = new Intent(m_context.getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		m_startingActivity = true;
		m_connectionManager.RemoveListener(m_gameListener);
		startActivityForResult(intent, 212);
	}
	
	private void checkEnterArena(GetUserInfoResponse response) {
		// offer to enter the default arena to a living player outside any arena
		if (!response.hasArenaId() && response.getIsAlive() && response.hasDefaultArena()) {
			ArenaInfo arenaInfo = response.getDefaultArena();
			final Arena arena = arenaInfo.getArena();
			StringBuilder message = new StringBuilder();
			message
			.append(m_resources.getString(R.string.want_to_enter_arena))
			.append(arena.getName())
			.append(m_resources.getString(R.string.arena_with_question_mark));
			
			new TQDialog.Builder(this)
			.SetTitle(m_resources.getString(R.string.enter_arena_title))
			.SetMessage(message)
			.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					m_gameFrameView.EnterArena(arena.getArenaId());
				}
			})
			.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.Show();
		}
	}
	
	private void checkNewVersion(int version) {
		if (version > 1000) {
			TQDialog.Builder builder = new TQDialog.Builder(this);
			builder.SetTitle(m_resources.getString(R.string.new_version_title))
			.SetMessage(m_resources.getString(R.string.new_version_message))
			.SetPositiveButton(R.drawable.yes_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String appName = GameActivity.this.getPackageName();
					// open the store app, or the store web page if there is none
					try {
						GameActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
					} catch (ActivityNotFoundException e) {
						GameActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
					}
				}
			})
			.SetNegativeButton(R.drawable.no_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.Show();
		}
	}
	
	private void checkNeedToRegister() {
		String needToRegister = DatabaseManager.GetInstance().Select("need_to_register_warning");
		if (Boolean.parseBoolean(needToRegister)) {
			TQDialog.Builder builder = new TQDialog.Builder(this);
			builder.SetTitle(m_resources.getString(R.string.attention))
			.SetMessage(m_resources.getString(R.string.need_to_register))
			.SetPositiveButton(R.drawable.register_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					m_gameFrameView.OpenRegisterDialog();
				}
			})
			.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.Show();
			
			// the warning is shown only once
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					DatabaseManager.GetInstance().Replace("need_to_register_warning", "false");
				}
			}).start();
		}
	}
	
	private void onGetUserInfoResponse(GetUserInfoResponse response, boolean afterLogin) {
		m_firstLogin = false;
		m_player = Player.GetInstance();
		m_player.SetId(m_connectionManager.GetUserId());
		
		if (response.hasEpCostDig()) {
			GameView.DIG_EP_COST = response.getEpCostDig();
		}
		if (response.hasEpCostScan()) {
			GameView.SCAN_EP_COST = response.getEpCostScan();
		}
		if (response.hasEpCostMiniTeleport()) {
			GameView.MINI_TELEPORT_EP_COST = response.getEpCostMiniTeleport();
		} else {
			// Fallback cost is two EP per level, capped at 10: level 3 costs 6, level 5 and above
			// cost 10, level 0 costs 0.
			GameView.MINI_TELEPORT_EP_COST = Math.min(10, response.getLevel() * 2);
		}
		
		if (response.hasHasDailyBonus() && response.getHasDailyBonus()) {
			m_gameFrameView.SetDailyBonusVisibilty(View.VISIBLE);
		}
		if (response.hasArenaId()) {
			m_gameFrameView.SetExitArenaButtonVisible(View.VISIBLE);
		} else {
			m_gameFrameView.SetExitArenaButtonVisible(View.GONE);
		}
		if (response.hasTeleportedUntil()) {
			// A timer value of 0 means no active teleport.
			m_gameFrameView.SetTeleportTimer(response.getTeleportedUntil());
		} else {
			m_gameFrameView.SetTeleportTimer(0L);
		}
		if (response.hasInvisibleUntil()) {
			// A timer value of 0 means no active cloaking.
			m_gameFrameView.SetCloakingTimer(response.getInvisibleUntil());
		} else {
			m_gameFrameView.SetCloakingTimer(0L);
		}
		
		m_player.Init(m_inventory, response);
		
		// the real location is the device location if known, otherwise derived from the response
		Location currentLocation = m_locationListener.GetLocation();
		if (currentLocation != null) {
			m_player.SetRealLocation(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
		} else if (!m_player.IsTeleported()) {
			m_player.SetRealLocation((GeoPoint) m_player.GetGeoPoint().clone());
		} else {
			m_player.SetRealLocation(new GeoPoint(response.getTeleportationLatitude(), response.getTeleportationLongitude()));
		}
		
		m_gameView.AddPlayerObject();
		m_gameView.AddHomeIconObject();
		
		if (!m_player.IsAlive()) {
			m_gameFrameView.EnableRessurectButton();
			// A teleported dead player's pin goes at the teleported position, otherwise at the
			// real location.
			if (m_player.IsTeleported()) {
				m_gameView.SetDeadElfPinGeoPoint(m_player.GetGeoPoint());
			} else {
				m_gameView.SetDeadElfPinGeoPoint(m_player.GetRealLocation());
			}
		}
		
		int cooldown = 0;
		if (response.hasCooldownInterval()) {
			cooldown = response.getCooldownInterval();
		}
		int attackTarget = AttackTarget.AttackTargetEnum.HEAD;
		String target = m_databaseManager.Select("attack_target");
		// A stored attack target must be a decimal integer. Null or empty keeps HEAD.
		if (target != null && target.length() > 0) {
			attackTarget = Integer.parseInt(target);
		}
		m_gameFrameView.SetCooldownAndTargets(cooldown, response.getDefenseTarget().getTarget(), attackTarget);
		
		// Checked first so repeated user-info responses don't stack acquisitions on the wake lock,
		// which is reference counted by default.
		if (!m_wakeLock.isHeld()) {
			m_wakeLock.acquire();
		}
		
		// The string table is requested only on responses that do not follow a login, and only
		// when StringTable reports it is required.
		if (!afterLogin && StringTable.GetInstance().IsGetStringTableRequired()) {
			String locale = Locale.getDefault().getLanguage();
			sendGetStringTableRequest(locale);
		}
		
		if (response.hasLastFinishedAchievementId()) {
			AchievementsManager.GetInstance().SetLastFinishedAchievementId(response.getLastFinishedAchievementId());
		}
		
		if (afterLogin) {
			m_gameFrameView.StartArrowAnimation();
			m_gameFrameView.SetAddBouncingArrows(View.INVISIBLE);
			// The register warning is delayed 3 seconds after login.
			m_handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkNeedToRegister();
				}
			}, 3000);
			// The version check runs at most once per activity instance.
			if (response.hasClientVersion() && !m_checkedVersion) {
				checkNewVersion(response.getClientVersion());
				m_checkedVersion = true;
			}
		}
		
		m_connectionManager.SendGetUserAchvsRequest();
		m_inventory.SetInitRequired();
		m_connectionManager.SendGetUserStorage();
		
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		// Three cases. On the first user info the map is centred on the player and the main layout
		// is marked as added. On an ordinary refresh the viewport is registered again. After a
		// relogin or during the tutorial the map is recentred.
		if (!m_addedMainLayout) {
			m_addedMainLayout = true;
			if (m_player.IsAlive()) {
				m_mapController.setCenter(m_player.GetGeoPoint());
			} else {
				m_mapController.setCenter(m_player.GetRealLocation());
			}
			m_centerButton.performClick();
		} else if (!m_afterRelogin && !tutorialManager.IsRunning()) {
			m_tqMapListener.RegisterViewPort();
		} else {
			m_afterRelogin = false;
			if (m_player.IsAlive()) {
				m_mapController.setCenter(m_player.GetGeoPoint());
			} else {
				m_mapController.setCenter(m_player.GetRealLocation());
			}
			m_centerButton.performClick();
		}
		
		// The loop is started once. Posting m_timerTask again would queue a second copy of the
		// task.
		if (!m_gameLoopRunning) {
			m_handler.postDelayed(m_timerTask, 100);
			m_gameLoopRunning = true;
		}
		
		m_initFinished = true;
		m_gameFrameView.SetGotUserInfo(true);
		
		// Only one dialog is dismissed: the progress dialog if showing, otherwise the connection
		// dialog.
		if (m_connectionProgressDialog != null && m_connectionProgressDialog.isShowing()) {
			m_connectionProgressDialog.dismiss();
			m_connectionProgressDialog = null;
		} else if (m_connectionDialog != null && m_connectionDialog.isShowing()) {
			m_connectionDialog.dismiss();
			m_connectionDialog = null;
		}
		
		m_gameFrameView.ShowActionRadius();
		m_gameFrameView.EnableAttacksButton(true);
		
		StoreDialog storeDialog = m_gameFrameView.GetStoreDialog();
		if (storeDialog != null && storeDialog.isShowing()) {
			storeDialog.UpdateGoldAndGems();
		}
		
		// Clears the shared flag so a new teleport-to-arena request can be sent.
		m_sendingTeleportToArenaRequest = false;
		m_locationListener.StartListening(m_gameLocationListener, null);
		
		GetChatHistoryRequest request = GetChatHistoryRequest.newBuilder()
				.setSessionId(m_connectionManager.GetSessionId())
				.setUserId(m_connectionManager.GetUserId())
				.build();
		m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_CHAT_HISTORY_REQUEST, request);
	}
	
	/**
	 * These statics are shared by every instance of the activity and outlive it.
	 */
	public static GameView m_gameView;
	public static Runnable m_showLevelUpRunnable;
	static boolean m_waitingforEP = false;
	static int m_epToSubstract = 0;

}
