package com.evdarix.tq;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.HelpDialog;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.UpdateUserAchv;
import com.evdarix.tq.protocol.UpdateUserAchvsRequest;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.AdXUtil;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.LocationCalc;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GameActivity extends Activity {
	public enum DialogId {
		CONNECTION_PROGRESS_DIALOG, CONNECTION_LOST_DIALOG, GPS_NETWORK_NOT_ACTIVATED_DIALOG, EXIT_GAME_DIALOG, LOGGED_IN_FROM_SOMEWHERE_ELSE
	};

	private ProgressBar m_progressBar;
	private Context m_context;
	private int m_progress;
	private FrameLayout m_mainLayout;

	public static MapView m_mapView;
	public static GameView m_gameView;
	private GameFrameView m_gameFrameView;
	private Player m_player;
	private ButtonView m_centerButton;

	private boolean m_isFirstLocationChanged;

	public static boolean m_sendingTeleportToArenaRequest = false;
	private boolean m_finishOnCreate;

	private ConnectionManager m_connectionManager;
	private GameListener m_gameListener;
	private MyLocationListener.Listener m_gameLocationListener;
	private TQMapListener m_tqMapListener;

	// init the game,the listeners,graphic interfaces
	private class InitTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Drops the partly built views before closing.
			m_mainLayout.removeAllViews();
			finish();
		}

		@Override
		protected Void doInBackground(Void... params) {
			initMapView();
			// Removes any earlier layers so a repeated run does not stack duplicate views.
			if (m_mainLayout.getChildCount() > 0) {
				m_mainLayout.removeAllViews();
			}
			// Children are added bottom to top: map, game view, then frame view, which FrameLayout
			// draws last and on top.
			m_mainLayout.addView(m_mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			// Each step advances the bar by one, nine steps in all.
			publishProgress(++m_progress);
			m_mainLayout.addView(m_gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			publishProgress(++m_progress);
			m_mainLayout.addView(m_gameFrameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			publishProgress(++m_progress);
			m_gameListener = new GameListener();
			publishProgress(++m_progress);
			m_gameLocationListener = new MyLocationListener.Listener() {

				@Override
				public void OnLocationChanged(double latitude, double longitude) {
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					if (tutorialManager.IsRunning()) {
						return;
					}
					// The rounded coordinates are used both for the stored positions and for the
					// values sent to the server.
					double latitude1 = LocationCalc.ReduceDigitsAfterPoint(latitude);
					double longitude1 = LocationCalc.ReduceDigitsAfterPoint(longitude);
					GeoPoint newRealPositon = new GeoPoint(latitude1, longitude1);
					m_player.SetRealLocation(newRealPositon);
					// check first that we got the user info
					if (m_gameFrameView.IsGotUserInfo() && m_player.GetHp() > 0 && !m_sendingTeleportToArenaRequest) {
						GeoPoint currentGeoPoint = m_player.GetGeoPoint();
						int distanceInMeters = currentGeoPoint.distanceTo(newRealPositon);
						// Fixes within 20 m of the current position are ignored unless an update
						// was requested.
						if (distanceInMeters > 20 || m_player.GetNeedsToUpdateLocation()) {
							boolean isTeleported = m_player.IsTeleported();
							boolean isInArena = m_player.IsInArena();
							// In the arena the position is frozen. When teleported, only the local
							// position follows the real one, and nothing is sent to the server.
							if (isTeleported || isInArena) {
								if (!isInArena)
									m_player.SetGeoPoint(newRealPositon);
							} else {
								int bearingEnum = LocationCalc.GetBearing(currentGeoPoint.bearingTo(newRealPositon));
								// Player state changes only if the server update was accepted. On
								// failure the old position and the needs-update flag stay, so the
								// next fix tries again.
								if (m_connectionManager.UpdateLocation(latitude1, longitude1, bearingEnum)) {
									m_player.SetNeedsToUpdateLocation(false);
									m_player.SetGeoPoint(newRealPositon);
									m_player.SetBearing(bearingEnum, m_player.GetState());
									m_gameView.OnPlayerLocationChanged();
									if (!m_tqMapListener.IsScrolled()) {
										m_centerButton.performClick();
									}
									// The walk achievement and analytics event are skipped on the
									// first fix and for any jump over 200 m. A move of 150 m is
									// reported as "150"; a move of 250 m is not reported.
									if (!m_isFirstLocationChanged && distanceInMeters <= 200) {
										String distanceInMetersStr = String.valueOf(distanceInMeters);
										AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.WALK,
												distanceInMetersStr);
										Map<String, String> map = FlurryUtil.GetClearedMap();
										map.put("Distance", distanceInMetersStr);
										FlurryUtil.LogEvent("Player walk.", map);
									}
								}
							}
						}
					}
					// Cleared after the first fix that gets past the tutorial check, whether or
					// not it was sent.
					if (m_isFirstLocationChanged)
						m_isFirstLocationChanged = false;
				}

			};
			publishProgress(++m_progress);
			AchievementsManager mgr = AchievementsManager.GetInstance();
			boolean initialized = mgr.Init(getResources(), R.raw.achievements);
			publishProgress(++m_progress);
			if (initialized) {
				mgr.SetAchievementCallback(new AchievementsManager.AchievementCallback() {
					
					@Override
					public void OnAchievementsProgress(boolean[] achievementsStartedChallenge) {
						AchievementsManager mgr = AchievementsManager.GetInstance();
						ArrayList<Achievement> activatedAchievementsList = mgr.GetActiveAchievements();
						UpdateUserAchvsRequest.Builder updateUserAchvsRequest = UpdateUserAchvsRequest.newBuilder()
								.setSessionId(m_connectionManager.GetSessionId())
								.setUserId(m_connectionManager.GetUserId());
						int  lastFinishedAchievementId = mgr.GetLastFinishedAchievementId();
						int xp = m_player.GetXP();
						int activatedAchievementsNum = activatedAchievementsList.size();
						// Rewards of finished active achievements are added before the level is
						// computed. For example, 100 XP plus finished rewards of 50 and 30 gives
						// the level for 180.
						for (int i = 0; i < activatedAchievementsNum; i++) {
							Achievement achievement = activatedAchievementsList.get(i);
							if (achievement.IsFinished())
								xp += achievement.GetXpReward();
						}
						int level = Consts.GetUserLevel(xp);
						int lastActivatedAchievementId = -1;
						for (int i = 0; i < activatedAchievementsNum; i++) {
							Achievement achievement = activatedAchievementsList.get(i);
							// The array is read in step with the active list, so it must have at
							// least as many entries.
							if (!achievement.GetIsActivatedOnServer() || achievementsStartedChallenge[i]) {
								int achId = achievement.GetId();
								UpdateUserAchv.Builder updateUserAchv = UpdateUserAchv.newBuilder().setAchvId(achId)
										.setIsActivatedOnServer(achievement.GetIsActivatedOnServer())
										.setAmount(achievement.GetAmount()).setProgress(achievement.GetProgress())
										.setTasksProgress(achievement.GetTasksProgress());
								if (achievement.IsFinished()) {
									updateUserAchv.setXp(achievement.GetXpReward()).setGold(achievement.GetGoldReward())
											.setGems(achievement.GetGemsReward());
									// The request carries only the highest finished id, so this
									// value never goes down within a batch.
									if (achId > lastFinishedAchievementId) {
										lastFinishedAchievementId = achId;
										updateUserAchvsRequest
												.setLastFinishedAchievementId(lastFinishedAchievementId);
									}
									// The id picked for the previous finished achievement is
									// passed back, with -1 meaning none yet. A result of -1 means
									// there is no next achievement.
									int nextAchievementId = mgr.GetNextAchievementId(level, lastFinishedAchievementId,
											lastActivatedAchievementId);
									if (nextAchievementId != -1) {
										updateUserAchv.setNextActiveAchvId(nextAchievementId).setNextActiveAchvAmount(0);
										lastActivatedAchievementId = nextAchievementId;
									}
								}
								updateUserAchvsRequest.addElementAchvs(updateUserAchv.build());
							}
						}
						UpdateUserAchvsRequest updateUserAchvsRequest1 = updateUserAchvsRequest.build();
						m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_ACHVS_REQUEST,
								updateUserAchvsRequest1);
					}
				});
			}
			publishProgress(++m_progress);
			StringTable.GetInstance().Init();
			publishProgress(++m_progress);
			HelpDialog.Init(GameActivity.this);
			publishProgress(++m_progress);

			try {
				Calendar calendar = Calendar.getInstance();
				// Dates are compared as strings, so stored dates must use this same pattern.
				SimpleDateFormat curFormater = new SimpleDateFormat("MM-dd-yyyy");
				String todayDate = curFormater.format(calendar.getTime());

				String oldDate1 = DatabaseManager.GetInstance().Select("TomorrowDate");
				String oldDate2 = DatabaseManager.GetInstance().Select("NextWeekDate");

				// The stored date is cleared after the event, so a later launch on the same day
				// does not send it again. An empty value counts as already sent.
				if (oldDate1 != null && todayDate != null && !"".equals(oldDate1) && todayDate.equals(oldDate1)) {
					AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_DAY_1_RETENTION);
					DatabaseManager.GetInstance().Replace("TomorrowDate", "");
				}
				if (oldDate2 != null && todayDate != null && !"".equals(oldDate2) && todayDate.equals(oldDate2)) {
					AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_DAY_7_RETENTION);
					DatabaseManager.GetInstance().Replace("NextWeekDate", "");
				}
			} catch (Exception ex) {
				FlurryUtil.OnError("Error.", "error checking retention dates" + ex.getStackTrace(),
						"GameActivity");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			m_progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				finish();
				return;
			}
			m_finishOnCreate = true;
			// The listener is registered before Connect so that it is in place when connection
			// events start.
			m_connectionManager.AddListener(m_gameListener);
			m_connectionManager.Connect();
			m_progressBar.setVisibility(View.GONE);
			ShowDialog(DialogId.CONNECTION_PROGRESS_DIALOG);
			MediaManager.GetInstance().Init(m_context);
			MediaManager.GetInstance().PlayMusic();
			if (isCancelled()) {
				finish();
				return;
			}
		}

	}
}
