package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.AchievementDialogView;
import com.evdarix.tq.dialog.ArenaInfoDialog;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.dialog.CreatureInfoDialogView;
import com.evdarix.tq.dialog.ItemInfoDialogView;
import com.evdarix.tq.dialog.LastEnemiesAndKillsDialog;
import com.evdarix.tq.dialog.MiniAttackDialogView;
import com.evdarix.tq.dialog.SlidingPanel;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQProgressDialog;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.dialog.UserInfoDialogView;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.CollectDailyBonusResponse;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.LeaveArenaRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.StopInvisibilityRequest;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Recycler;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class GameFrameView extends RelativeLayout {

	private SlidingPanel m_infoDialogPanel;
	private SlidingPanel m_attackPanel; //attack dialog

	private SlidingPanel m_achievementDialogPanel; //achievement dialog

	private CreatureInfoDialogView m_creatureInfoDialogView;
	private ItemInfoDialogView m_itemInfoDialogView;
	private UserInfoDialogView m_userInfoDialogView;

	private AttackDialogView m_attackDialogView;

	private SlidingPanel m_miniAttackPanel;
	private MiniAttackDialogView m_miniAttackDialogView;

	private Player m_player;

	private ConnectionManager m_connectionManager;

	private LastEnemiesAndKillsDialog m_lastEnemisAndKillsDialog;

	private StoreDialog m_storeDialog;
	private ArenaInfoDialog m_arenaInfoDialog;
	private ArenasDialog m_arenasDialog;
	private ButtonView m_exitArenaButton;

	private AnimationView m_dailyBonusButton;
	private int m_dailyBonusBlinkCounter;

	private Context m_context;
	private Resources m_resources;

	private TQDialog m_disconnectDilaog;
	
	private TQDialog m_alertDialog;
	private long m_outOfRangeDialogTimer;
	private TQProgressDialog m_progressDialog; //daily bonus progress
	
	private Inventory m_inventory;

	/**
	 * Routes an attack result to the first open view: the full attack panel, then the mini attack
	 * panel. Only when neither is shown does it go to the tutorial or, outside the tutorial, to
	 * achievements.
	 */
	public void OnAttackUser(final AttackUserResponse response) {
		
		if (m_attackPanel.isShown()) {
			m_attackDialogView.OnAttackUserResponse(response);
		} else {
			
			// Unlike the full panel, the mini attack view may never have been created, so it is
			// null-checked first.
			if (m_miniAttackDialogView!=null && m_miniAttackDialogView.isShown()) {
				m_miniAttackDialogView.OnAttackUserResponse(response);
			} else {

				//tutorial check
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (tutorialManager.IsRunning() == true) {
					tutorialManager.OnEvent(TutorialManager.Event.USER_ATTACK_FINISHED);
				}  else {
					//check for achievements
					if (response.getAttackerId() == m_player.GetId()) {
						// "0" is sent as the weapon id when nothing is equipped.
						String weaponItemId = "0";
						UserItem weapon = m_inventory.GetWeapon();
						if (weapon!=null) {
							weaponItemId = String.valueOf(weapon.getItemId());
						}
						
						UserObject attackeeGameObject = GameActivity.m_gameView.GetUserObject(response.getAttackeeId());
						
						//win because if the remainHp is larger than zero than starving or sleeping
						if (response.getDamage()>0 && response.getRemainHp()<=0) {
							
							// The win dialog needs the attackee's type, id and name, so nothing is
							// shown if the object is no longer in the game view.
							if (attackeeGameObject!=null) {
								//check if I have enough room
								int ep = response.getEp();
								int roomForEp = m_player.GetMaxEp() - m_player.GetEp();
								ep = Math.min(ep, roomForEp);
								
								//show win dialog
								ShowWinningBattleDialog(attackeeGameObject.GetType(), attackeeGameObject.GetId(), attackeeGameObject.GetName(), response.getXp(), response.getEp(), attackeeGameObject, weaponItemId, false, null);
							}
							
						} else {
							//simple attack
							UserObject user = attackeeGameObject;
							if (user != null) {
								String gender = Consts.GetElfGenderString(user.GetGender());
								String race = Consts.GetElfRaceString(user.GetRaceType());
								AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_ELF, gender, race, weaponItemId);
							}
						}
					}
				}
			}
		}
	}

	public void OnAttackStart(GameObject.Type type, long attackeeId) {
		if (m_attackPanel.isShown()) {
			m_attackDialogView.OnAttackStart(type, attackeeId);
		}
	}

	public void OnGetWorldCreatureInfo(
			GetWorldCreatureInfoResponse creatureInfo) {
		// One response can feed both the info panel and the attack panel if both are open.
		if (m_infoDialogPanel.isShown()) {
			m_creatureInfoDialogView.SetCreatureInfo(creatureInfo);
		}

		if (m_attackPanel.isShown()) {
			m_attackDialogView.SetAttackeeInfo(creatureInfo);
		}
	}

	public void OnGetUserExInfo(GetUserExInfoResponse userExInfo) {
		// The info panel takes priority; the arena info dialog gets the response only when that
		// panel is closed.
		if (m_infoDialogPanel.isShown()) {
			m_userInfoDialogView.SetUserExInfo(userExInfo);
		} else {
			//arena info dialog
			if (m_arenaInfoDialog!=null && m_arenaInfoDialog.isShowing()) {
				m_arenaInfoDialog.OnGetUserExInfo(userExInfo);
			}
		}
	}

	public void OnGetUserExInfoWithItems(
			GetUserExInfoWithItemsResponse userExInfoWithItems) {

		if (m_attackPanel.isShown()) {
			m_attackDialogView.SetAttackeeInfo(userExInfoWithItems);
		}
	}

	public void OnGetUserStorageInfo() {
		// Ignored while the tutorial runs. Otherwise only the first open view gets it, in order:
		// attack panel, mini attack panel, store.
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		if (tutorialManager.IsRunning() == false) {
			if (m_attackPanel.isShown()) {
				m_attackDialogView.OnUserStorageInit();
			} else {
				if (m_miniAttackPanel.isShown()) {
					m_miniAttackDialogView.OnUserStorageInit();
				} else {
					if (m_storeDialog!=null && m_storeDialog.isShowing()) {
						m_storeDialog.OnUserStorageInit();
					}
				}
			}
		}
	}

	/**
	 * Dialog 6 always shows the disconnect dialog, even over another alert. All other ids are
	 * skipped while an alert is already showing, so alerts never stack.
	 */
	public void ShowDialog(final int dialogId) {
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		boolean tutorialIsRunning = tutorialManager.IsRunning();

		if (dialogId == 6) {
			m_disconnectDilaog.show();
		} else {
			
			if (m_alertDialog == null || m_alertDialog.isShowing()==false) {
			
				TQDialog.Builder dialogBuilder = new TQDialog.Builder(m_context);
	
				String title = null;
				String message = null;
				DialogInterface.OnClickListener positiveButtonOnClickListener = null;
				int positiveButtonId = R.drawable.dialog_store_btn;
				int negativeButtonId = R.drawable.dialog_close_btn;
	
				//simple yes no dialog: exit arena
				if (dialogId == 8) {
	
					positiveButtonId = R.drawable.yes_btn;
					negativeButtonId = R.drawable.no_btn;
	
					positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
							//check if the player is validated
							if (IsGotUserInfo() == false) {
								ShowDialog(6);
							} else {
								//check that no attacks are underway
								if (m_player.IsInCombat()) {
									TQToast.Show(
											m_resources.getString(R.string.cant_exit_arena_in_combat),
											R.raw.error);
									dialog.dismiss();
								} else {
	
									int arenaId = m_player.GetArenaId();
									GeoPoint location = m_player.GetRealLocation();
									GeoPoint currentLocation;
									// While teleported, the pre-teleport point is the one compared
									// with the real location.
									if (m_player.IsTeleported() == true) {
										currentLocation = m_player.GetOriginalGeoPoint();
									} else {
										currentLocation = m_player.GetGeoPoint();
									}
	
									// If the player stands on their real location, the leave
									// request carries the home point instead.
									if (location.equals(currentLocation)) {
										location = m_player.GetHomeGeoPoint();
									}
	
									LeaveArenaRequest leaveArenaRequest = LeaveArenaRequest.newBuilder()
											.setSessionId(m_connectionManager.GetSessionId())
											.setArenaId(arenaId)
											.setLatitude(location.GetLatitude())
											.setLongitude(location.GetLongitude())
											.build();
	
									boolean reuslt = false;
									reuslt = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.LEAVE_ARENA_REQUEST, leaveArenaRequest);
	
									// On success the exit button is hidden and the teleport is
									// cleared right away. A failed send shows dialog 6 instead.
									if (reuslt) {
										GameActivity.m_gameView.ShowProgressAnimation(Consts.LEAVING_ARENA, R.raw.teleport);
										m_exitArenaButton.setVisibility(View.GONE);
										m_player.CancelTeleport();
										
										//zero the teleport time left
										SetTeleportTimer(0);
	
									} else {
										ShowDialog(6);
									}
	
									dialog.dismiss();
								}
							}
						}
					};
	
					message = m_resources.getString(R.string.sure_to_exit_arena);
	
				} else if (dialogId == 5) {

					positiveButtonId = R.drawable.yes_btn;
					negativeButtonId = R.drawable.no_btn;
	
					positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
							//send to the server the stop cloak spell request
							StopInvisibilityRequest request = StopInvisibilityRequest
									.newBuilder()
									.setSessionId(m_connectionManager.GetSessionId())
									.setUserId((int) m_player.GetId()).build();
	
							boolean sendResult = m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.STOP_INVISIBILITY_REQUEST, request);
	
							// The confirm dialog is closed only on a successful send; on failure
							// it stays open under dialog 6.
							if (sendResult == true) {
								dialog.dismiss();
								
								//make sure to close the inventory
								CloseAllDialogsAboveInventory();
								CloseAllPanels();
								
								String message = m_resources.getString(R.string.canceling_cloacking_spell);
								GameActivity.m_gameView.ShowProgressAnimation(message, R.raw.invisibility);
							} else {
								ShowDialog(6);
							}
						}
					};
	
					title = m_resources.getString(R.string.stop_cloaking_dialog_title);
					message = m_resources.getString(R.string.stop_cloaking_dialog_message);
	
				} else {//default - Message dialog
					// if the tutorial is showing this dialog no need for this
					// listener
					if (tutorialIsRunning == false) {
						positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Out of range dialog");
							}
						};
	
						if (dialogId == 3) {
							title = getResources().getString(R.string.attack_out_of_range_title);
							message = getResources().getString(R.string.attack_out_of_range_message);
						} else if (dialogId == 2) {
							title = getResources().getString(R.string.dig_out_of_range_title);
							message = getResources().getString(R.string.dig_out_of_range_message);
						} else if (dialogId == 1) {
							title = getResources().getString(R.string.scan_out_of_range_title);
							message = getResources().getString(R.string.scan_out_of_range_message);
						} else if (dialogId == 4) {
							title = getResources().getString(R.string.mini_teleport_out_of_range_title);
							message = getResources().getString(R.string.mini_teleport_out_of_range_message);
						}
					} else { //Tutorial is running 
						if (dialogId == 3) {
							message = getResources().getString(R.string.attack_out_of_range_title);
						} else if (dialogId == 2) {
							message = getResources().getString(R.string.dig_out_of_range_title);
						} else if (dialogId == 1) {
							message = getResources().getString(R.string.scan_out_of_range_title);
						}  else if (dialogId == 4) {
							message = getResources().getString(R.string.mini_teleport_out_of_range_title);
						}
					}
					
					// Id 9 replaces any out-of-range text and, below, gets no positive button.
					if (dialogId == 9) {
						message = getResources().getString(R.string.attack_too_early);
					}
					
					dialogBuilder.SetDismissOnTap(true);
					
					// Held while the message dialog is up and reset to 0 by the dismiss listener
					// below.
					m_outOfRangeDialogTimer = 10000;
				}
	
				dialogBuilder
						.SetTitle(title)
						.SetMessage(message)
						.SetOnDismissListener(new DialogInterface.OnDismissListener() {
	
							@Override
							public void onDismiss(DialogInterface dialog) {
								m_outOfRangeDialogTimer = 0;
							}
						});
				
				if (tutorialIsRunning == false) {
					if (dialogId!=9) {
						dialogBuilder.SetPositiveButton(positiveButtonId,
								positiveButtonOnClickListener);
					}
					
					dialogBuilder.SetNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//check if the illegal move dialog is part of the tutorial
							TutorialManager tutorialManager = TutorialManager.GetInstance();
							// The tutorial is checked again at click time, since it may have
							// started after the dialog was built. While it runs, the close click
							// goes to the tutorial instead of dismissing.
							if (tutorialManager.IsRunning()) {
								tutorialManager
										.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
							} else {
								dialog.dismiss();
							}
						}
					});
				} else {
					//Tutorial is runnig 
					dialogBuilder.SetNegativeButton(negativeButtonId, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// only the exit arena dialog is treated differently
							if (dialogId == 8) {
								TutorialManager.GetInstance().OnEvent(TutorialManager.Event.CLICK_ON_CLOSE);
							}
							else {
								dialog.dismiss();
							}
						}
					});
				  if (dialogId == 8) {
					 
				  // need to enable the incoming button click and disable back key
					dialogBuilder.SetPositiveButton(positiveButtonId, positiveButtonOnClickListener);

					// This path returns before the listener that clears m_alertDialog on dismiss
					// is set.
					m_alertDialog = dialogBuilder.Create();
					// Not cancelable, so back does not close it. The key listener still forwards a
					// completed back press (release, not cancelled) to the tutorial.
					m_alertDialog.setCancelable(false);
					m_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
							// tutorial is active and listening to the back key press event
							if ((keyCode == KeyEvent.KEYCODE_BACK)) {
								if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
									TutorialManager.GetInstance().OnKeyBack();
								}
							}
							return false;
						}
					});
					m_alertDialog.show();
					return;
				  }
			  }
			
				dialogBuilder.SetOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clearing the reference lets the next ShowDialog call pass the
						// already-showing check.
						m_alertDialog = null;						
					}
				});
				
				m_alertDialog = dialogBuilder.Show();
			}
		}
	}

	public void CloseLastEnemiesAndKillsDialog() {
		if (m_lastEnemisAndKillsDialog!=null && m_lastEnemisAndKillsDialog.isShowing()) {
			m_lastEnemisAndKillsDialog.dismiss();
		}
	}

	public void CloseArenasDialog() {
		
		if (m_arenaInfoDialog!=null && m_arenaInfoDialog.isShowing()) {
			m_arenaInfoDialog.dismiss();
		}

		// Shows the map and game views again and reloads fog before dismissing, so they are
		// visible when the arenas dialog closes.
		if (m_arenasDialog!=null && m_arenasDialog.isShowing()) {
			
			GameActivity.m_mapView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.setVisibility(View.VISIBLE);
			GameActivity.m_gameView.LoadFogAndDarkLayer();
			m_arenasDialog.dismiss();
		}
	}

	/**
	 * Zeroes both timers and hides the daily bonus button, then repositions enemies to match the
	 * changed layout.
	 */
	public void OnStop() {
		SetTeleportTimer(0);
		SetCloakingTimer(0);

		m_dailyBonusButton.setVisibility(View.GONE);
		
		GameActivity.m_gameView.UpdateEnemiesPosition();
	}

	public CreatureInfoDialogView GetCreatureInfoDialogView() {
		return m_creatureInfoDialogView;
	}

	public ItemInfoDialogView GetItemInfoDialogView() {
		return m_itemInfoDialogView;
	}

	public UserInfoDialogView GetUserInfoDialogView() {
		return m_userInfoDialogView;
	}

	public void OpenAchievementDialog(final Achievement achievement, final Drawable achvIcon) {

		TutorialManager tutorialManager = TutorialManager.GetInstance();
		// Opens when the tutorial is off, or when the tutorial accepts the achievement-info click.
		if (tutorialManager.IsRunning() == false
				|| tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ACHIEVEMENT_INFO)) {


		  //Create the dialog
			AchievementDialogView achievementDialogView = new AchievementDialogView(m_context.getApplicationContext(), this, null, achievement, achvIcon);
			achievementDialogView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			//show the panel
			m_achievementDialogPanel.removeAllViews();
			m_achievementDialogPanel.addView(achievementDialogView);
			m_achievementDialogPanel.Open();
			
			// Tutorial state is read again because the OnEvent call above may have changed it.
			// Analytics are logged only outside the tutorial.
			if (TutorialManager.GetInstance().IsRunning() == false) {
				Map<String, String> map = FlurryUtil.GetClearedMap();
				map.put("Opened from", "Map");
				FlurryUtil.LogEvent("Open achievment info dialog.", map, true);
			}
		}
	}

	public void SetDailyBonusVisibilty(int visibility) {

		int oldVisibilty = m_dailyBonusButton.getVisibility();
		// Every visibility change restarts the blink count, and the button is clickable only while
		// visible.
		m_dailyBonusBlinkCounter = 0;
		m_dailyBonusButton.setEnabled(visibility == View.VISIBLE);
		m_dailyBonusButton.setVisibility(visibility);
		
		// Enemies are repositioned only when visibility actually changed and the game view exists.
		if (GameActivity.m_gameView!=null && oldVisibilty!=visibility) {
			GameActivity.m_gameView.UpdateEnemiesPosition();
		}
		
	}

	public void openDialyBonusDialog(CollectDailyBonusResponse cdbResponse) {

		// The progress dialog is closed whether or not the bonus succeeded.
		if (m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}

		if (cdbResponse.getSuccess()) {

			// Gold is added before the range check; amounts over 100000 are only reported through
			// FlurryUtil, never rejected.
			int gold = (int)cdbResponse.getGold();
			Player.GetInstance().AddGold(gold);

			if (gold>100000) {
				FlurryUtil.OnGoldError("CollectDailyBonusResponse.getGold()");
			} else {
				// The player's total is checked only when the bonus itself was within the limit.
				if (m_player.GetGold()>100000) {
					FlurryUtil.OnGoldError("CollectDailyBonusResponse.getGold() m_player.GetGold() > 100000");
				}
			}


			// open layout only if the collectDailyBonus request was successful
			String text = (new StringBuilder(getResources().getString(
					R.string.daily_bonus_text_first_part))
					.append(cdbResponse.getGold())
					.append(getResources().getString(
							R.string.daily_bonus_text_second_part))).toString();

			String comeBackText = getResources().getString(
					R.string.daily_bonus_come_back);

			LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.daily_bonus_dialog_layout, null);

			TQTextView tv = (TQTextView) layout.findViewById(R.id.dailyBonusTextView);
			tv.setText(text);

			TQTextView tvComeBackText = (TQTextView) layout.findViewById(R.id.dailyBonusTextViewComeBack);
			tvComeBackText.setText(comeBackText);

			final ButtonView okBtn = (ButtonView) layout.findViewById(R.id.okButton);

			final Dialog dialyBonusDialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialyBonusDialog.dismiss();
				}
			});

			dialyBonusDialog.addContentView(layout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			dialyBonusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// On dismiss the layout background and OK button are recycled; after that the
					// views are not reused, and each call inflates a new layout.
					final View layout = dialyBonusDialog.findViewById(R.id.dailyBonusLayout);
					Recycler.RecycleViewBackground(layout);
					okBtn.Recycle();
				}
			});

			dialyBonusDialog.show();


			// play daily bonus sound
			MediaManager.GetInstance().PlaySound(R.raw.daily_bonus, false, null, true);
		}
	}
}
