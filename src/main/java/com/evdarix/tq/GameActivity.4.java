package com.evdarix.tq;

import static com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.evdarix.tq.GameObject.Type;
import com.evdarix.tq.achievements.Achievement;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.achievements.AchievementsManager.GameEvent;
import com.evdarix.tq.achievements.Task;
import com.evdarix.tq.billing.BillingService;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.AchvInfo;
import com.evdarix.tq.protocol.AndroidPurchaseResponse;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.AttackTarget.AttackTargetEnum;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.BuyItemResponse;
import com.evdarix.tq.protocol.ChatMessage;
import com.evdarix.tq.protocol.CheckEmailExistResponse;
import com.evdarix.tq.protocol.CheckUserNameExistResponse;
import com.evdarix.tq.protocol.CollectDailyBonusResponse;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.DropItemResponse;
import com.evdarix.tq.protocol.GetArenaInfoResponse;
import com.evdarix.tq.protocol.GetArenasResponse;
import com.evdarix.tq.protocol.GetChatHistoryResponse;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.GetRegionStatsResponse;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.GetStringTableResponse;
import com.evdarix.tq.protocol.GetUserAchvsResponse;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetUserGoldAndGemsResponse;
import com.evdarix.tq.protocol.GetUserHpAndEpResponse;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.GetUserStorageResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.ItemPickedResponse;
import com.evdarix.tq.protocol.LeaveArenaResponse;
import com.evdarix.tq.protocol.LoggedInFromSomewhereElse;
import com.evdarix.tq.protocol.OpOutOfRangeResponse;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RegionStats;
import com.evdarix.tq.protocol.RegisterAccountResponse;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.ReportChatMessageResponse;
import com.evdarix.tq.protocol.ResurrectResponse;
import com.evdarix.tq.protocol.ScanCreaturesResponse;
import com.evdarix.tq.protocol.ScanItemsResponse;
import com.evdarix.tq.protocol.ScanResponse;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.SendChatResponse;
import com.evdarix.tq.protocol.SpellType.SpellTypeEnum;
import com.evdarix.tq.protocol.StopInvisibilityResponse;
import com.evdarix.tq.protocol.TeleportToArenaResponse;
import com.evdarix.tq.protocol.UpdateHomeLocationResponse;
import com.evdarix.tq.protocol.UpdateStorageResponse;
import com.evdarix.tq.protocol.UpdateStringTable;
import com.evdarix.tq.protocol.UpdateUserAchvStatus;
import com.evdarix.tq.protocol.UpdateUserAchvsResponse;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.UpdateUserVisibleMapItems;
import com.evdarix.tq.protocol.UpdateWorldCreature;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.ViewportUserLoggedIn;
import com.evdarix.tq.protocol.ViewportUserLoggedOut;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.WorldCreatureWakeUpAndAttacked;
import com.evdarix.tq.protocol.WorldCreaturesWakeUp;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.AdXUtil;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.LocationCalc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Hosts the game screen. GameListener routes each server message to the player, inventory, map and
 * frame views by its message id. The handler, the game and map views, the pending level-up
 * runnable and the teleport-to-arena flag are static, so every instance of this class shares them.
 */
public class GameActivity extends Activity {
	/**
	 * Created without a looper argument, so it binds to the thread that first initializes this
	 * class. The delayed UI runnables posted below rely on that being the UI thread.
	 */
	public static final Handler m_handler = new Handler();
	public static GameView m_gameView;
	public static MapView m_mapView;
	/**
	 * Non-null only while a level-up dialog waits on m_handler. The runnable clears it when it
	 * runs. A finished achievement removes it from the handler, so that level-up dialog is never
	 * shown.
	 */
	public static Runnable m_showLevelUpRunnable;
	/**
	 * Cleared as soon as TELEPORT_TO_ARENA_RESPONSE arrives, before the message is parsed, so a
	 * parse failure cannot leave it set.
	 */
	public static boolean m_sendingTeleportToArenaRequest = false;

	/**
	 * Ids of the dialogs this activity can show. LOGGED_IN_FROM_SOMEWHERE_ELSE is shown after the
	 * connection has been closed.
	 */
	public enum DialogId {
		CONNECTION_PROGRESS_DIALOG, CONNECTION_LOST_DIALOG,
		GPS_NETWORK_NOT_ACTIVATED_DIALOG,

		EXIT_GAME_DIALOG, LOGGED_IN_FROM_SOMEWHERE_ELSE
	}

	private Player m_player;
	private Inventory m_inventory;
	private ButtonView m_centerButton;
	private ConnectionManager m_connectionManager;
	private GameFrameView m_gameFrameView;
	private TQMapListener m_tqMapListener;
	private MyLocationListener.Listener m_gameLocationListener;
	private DatabaseManager m_databaseManager;
	/**
	 * Set only when the server reports a login from another device, right after disconnecting.
	 */
	private boolean m_loggedInFromSomeWhereElse = false;

	private Context m_context;
	private Resources m_resources;

	private boolean m_firstLogin = false;

	/**
	 * Both flags are reset to false and 0 whenever an HP/EP response arrives.
	 */
	static boolean m_waitingforEP = false;
	/**
	 * Added to the EP the server reports in GET_USER_HP_AND_EP_RESPONSE. For example, server EP 40
	 * with 5 pending gives 45.
	 */
	static int m_epToSubstract = 0;
	
	/**
	 * Message dispatcher for ConnectionManager. When messageAfterProcess is non-null it is cast to
	 * the expected response type instead of parsing msg, so the caller must pass a message of the
	 * matching class. A mismatched class throws ClassCastException, which no handler here catches.
	 * IOException and UninitializedMessageException are logged through FlurryUtil and the message
	 * still counts as received.
	 */
	private class GameListener implements ConnectionManager.Listener {

		@Override
		public boolean OnMessageReceived(int messageId, byte[] msg,
				AbstractOutputWriter messageAfterProcess) {
			// Stays false only for ids no branch handles. Every handled id returns true, even when
			// parsing failed.
			boolean messageReceived = false;

			if (ANDROID_PURCHASE_RESPONSE == messageId) {
				try {
					AndroidPurchaseResponse response = AndroidPurchaseResponse
							.parseFrom(msg);

					// The depositor event is reported only while the stored "deposit" value is not
					// "true". The worker thread writes that value after reporting, so this check
					// runs on the caller's thread and the write happens on the worker.
					DatabaseManager manager = DatabaseManager.GetInstance();
					String deposited = manager.Select("deposit");
					if (deposited == null || (!deposited.equals("true"))) {
						Thread thread1 = new Thread(new Runnable() {

							@Override
							public void run() {
								AdXUtil
										.getAdXConnectEventInstance(AdXUtil.AD_X_USER_BECAME_DEPOSITOR);
								DatabaseManager manager = DatabaseManager
										.GetInstance();
								manager.Replace("deposit", "true");
							}
						});
						thread1.start();
					}

					boolean gemsOrGoldUpdated = false;

					if (response.hasGems()) {
						m_player.SetGems(response.getGems());

						gemsOrGoldUpdated = true;
					}

					if (response.hasGold()) {
						int gold = response.getGold();
						// Gold above 100000 is only reported as an anomaly. The value is still
						// applied.
						if (gold > 100000) {
							FlurryUtil
									.OnGoldError("AndroidPurchaseResponse.getGold.");
						}
						m_player.SetGold(gold);

						gemsOrGoldUpdated = true;
					}

					// The store dialog is refreshed only while it is on screen. A closed dialog
					// picks up the new values later.
					if (gemsOrGoldUpdated) {
						StoreDialog dialog = m_gameFrameView.GetStoreDialog();
						if (dialog != null) {
							boolean showing = dialog.isShowing();
							if (showing) {
								dialog.UpdateGoldAndGems();
							}
						}
					}

					// The server can only grant the home change here. Nothing in this handler
					// clears the permission.
					if (response.hasCanChangeHome() && response.getCanChangeHome())
						m_player.SetCanChangeHome(true);

					if (response.hasStorageHeight())
						m_player.GetInventory().InitStorageHeight(response.getStorageHeight());

					TQToast.Show(m_context.getResources().getString(
							R.string.product_purchased), -1);

					// Notification ids are handed to BillingService as a String array, and only
					// when at least one is present. A null or empty vector sends no confirmation
					// intent.
					Vector<String> notificationId = response.getNotificationId();
					if (notificationId != null) {

						int size = notificationId.size();
						if (size > 0) {
							String[] idsArray = new String[size];
							for (int i = 0; i < size; ++i) {
								idsArray[i] = notificationId.get(i);
							}

							// Let the billing service confirm the delivered purchase notifications
							Intent confirmPurchaseIntent = new Intent(
									"com.evdarix.tq.CONFIRM_NOTIFICATION");
							confirmPurchaseIntent.setClass(m_context,
									BillingService.class);
							confirmPurchaseIntent
									.putExtra("notification_id", idsArray);
							m_context.startService(confirmPurchaseIntent);
						}
					}

					// Runs after every parsed purchase response, whether or not gold or gems were
					// in it.
					checkNeedToRegister();

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (ATTACK_CREATURE_RESPONSE == messageId) {
				try {
					AttackCreatureResponse response;
					if (messageAfterProcess != null) {
						response = (AttackCreatureResponse) messageAfterProcess;
					} else {
						response = AttackCreatureResponse.parseFrom(msg);
					}

					// Every creature attack in view is animated. Only the local player's own
					// attacks also reset the cooldown, re-enable the attack button and update the
					// enemies list.
					m_gameView.AddAttackCreature(response, System.currentTimeMillis());

					long userId = m_player.GetId();
					if (response.getAttackerId() == userId) {
						m_gameFrameView.SetCoolDown(response.getCooldownInterval());
						m_gameFrameView.EnableAttacksButton(true);
						WorldCreatureObject object = m_gameView.GetWorldCreatureObject(response.getWorldCreatureId());

						// Analytics are skipped while the tutorial runs. The last-attacked list
						// below is still updated.
						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Creature");

							int damage = response.getDamage();
							if (object != null) {
								String name = object.GetName();
								dict.put("Creature's name", name);

								// The logged damage is capped at the creature's HP as the view
								// holds it. For example, a 50 damage hit on a creature with 20 HP
								// logs 20. With no creature object, the raw damage is logged.
								damage = Math.min(damage, object.GetHp());
							}

							AttackTarget attackTarget = response.getAttackTarget();
							dict.put("Offense area", AttackTargetEnum.getStringValue(attackTarget.getTarget()));

							if (response.hasDefenseTarget()) {
								AttackTarget defenseTarget = response.getDefenseTarget();
								dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));
							}

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));
							dict.put("Damage", String.valueOf(damage));

							if (response.hasBonusDamage()) {
								int bonusDamage = response.getBonusDamage();
								if (bonusDamage != 0) {
									Math.min(bonusDamage, damage);
									dict.put("Bonus damage", String.valueOf(response.getBonusDamage()));
								}
							}

							FlurryUtil.LogEvent("Attack elf/creature.", dict);

							// A kill is logged only when the hit did damage and the server reports
							// no HP left. A 0 damage hit on an already dead target is not counted.
							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player Kill an elf/creature.", dict);
							}
						}

						// Recorded only when the creature is still known to the view. An unknown
						// id changes neither the list nor its view.
						if (object != null) {
							LastAttackers.GetInstance().AddCreatureAttacked(object);
							m_gameFrameView.LastEnemiesListUpdated();
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (ATTACK_USER_RESPONSE == messageId) {
				try {
					AttackUserResponse response;
					if (messageAfterProcess != null) {
						response = (AttackUserResponse) messageAfterProcess;
					} else {
						response = AttackUserResponse.parseFrom(msg);
					}

					// myId is long and the ids are int, so they are compared after widening the
					// ints.
					long myId = m_player.GetId();
					int attackerId = response.getAttackerId();
					int attackeeId = response.getAttackeeId();
					if (myId == attackeeId) {
						m_gameFrameView.OnAttackStart(GameObject.Type.USER, response.getAttackerId());

						// The attacker is added to the last-attackers list only while the player
						// still has HP, so the killing blow is not listed.
						if (m_player.GetHp() > 0) {
							LastAttackers.GetInstance().AddUserAttack(response);
							m_gameFrameView.LastEnemiesListUpdated();
						}
					} else if (myId == attackerId) {
						UserObject attackedUser = m_gameView.GetUserObject(attackeeId);

						if (attackedUser != null) {
							LastAttackers.GetInstance().AddUserAttacked(attackedUser);
							m_gameFrameView.LastEnemiesListUpdated();
						}
					}

					// Runs for every user attack in view, after the last-enemies bookkeeping and
					// before the cooldown and analytics.
					m_gameView.AddAttackUser(response, System.currentTimeMillis());

					// The attacker branch is tested first. The attackee branch below runs only
					// when someone else attacked this player.
					if (attackerId == myId) {
						m_gameFrameView.SetCoolDown(response.getCooldownInterval());
						m_gameFrameView.EnableAttacksButton(true);

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Elf");

							AttackTarget attackTarget = response.getAttackTarget();
							dict.put("Offense area", AttackTargetEnum.getStringValue(attackTarget.getTarget()));

							if (response.hasDefenseTarget()) {
								AttackTarget defenseTarget = response.getDefenseTarget();
								dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));
							}

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));
							int damage = response.getDamage();

							// The logged damage is capped at the target's HP from the view. It
							// stays uncapped when the target is not in view.
							UserObject object = m_gameView.GetUserObject(response.getAttackeeId());
							if (object != null) {
								damage = Math.min(damage, object.GetHp());
							}

							dict.put("Damage", String.valueOf(damage));

							if (response.hasBonusDamage()) {
								int bonusDamage = response.getBonusDamage();
								if (bonusDamage != 0) {
									Math.min(bonusDamage, damage);
									dict.put("Bonus damage", String.valueOf(response.getBonusDamage()));
								}
							}

							FlurryUtil.LogEvent("Attack elf/creature.", dict);

							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player Kill an elf/creature.", dict);
							}
						}
					} else if (attackeeId == myId) {
						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Elf");

							AttackTarget attackTarget = response.getAttackTarget();
							String offenseArea = AttackTargetEnum.getStringValue(attackTarget.getTarget());
							dict.put("Offense area", offenseArea);

							if (response.hasDefenseTarget()) {
								AttackTarget defenseTarget = response.getDefenseTarget();
								dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));
							}

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));

							int damage = response.getDamage();
							// When this player is the target, the cap uses the local player's own
							// HP. For example, 30 damage at 12 HP logs 12.
							int hp = Player.GetInstance().GetHp();
							damage = Math.min(damage, hp);
							dict.put("Damage", String.valueOf(damage));

							if (response.hasBonusDamage()) {
								int bonusDamage = response.getBonusDamage();
								if (bonusDamage != 0) {
									Math.min(bonusDamage, damage);
									dict.put("Bonus damage", String.valueOf(response.getBonusDamage()));
								}
							}

							FlurryUtil.LogEvent("Player attacked by elf/creature.", dict);

							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player killed by an elf/creature.", dict);
							}
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (BUY_ITEM_RESPONSE == messageId) {
				try {
					BuyItemResponse response;
					if (messageAfterProcess != null) {
						response = (BuyItemResponse) messageAfterProcess;
					} else {
						response = BuyItemResponse.parseFrom(msg);
					}

					// With an error the frame view gets a failure. With no error but no user item,
					// neither callback is made.
					if (!response.hasError()) {
						if (response.hasUserItem()) {
							UserItem userItem = response.getUserItem();

							if (userItem != null) {
								m_inventory.AddUserItem(userItem);

								m_gameFrameView.OnBuyItemResponse(true, userItem);

								// The item name is resolved through the server-provided string
								// table before logging.
								if (!TutorialManager.GetInstance().IsRunning()) {
									Map<String, String> dict = FlurryUtil.GetClearedMap();
									StringTable stringTable = StringTable.GetInstance();
									String name = stringTable.GetString(userItem.getName());
									dict.put("Item name", name);
									FlurryUtil.LogEvent("Buy item.", dict);
								}
							}
						}
					} else {
						m_gameFrameView.OnBuyItemResponse(false, null);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (CHAT_MESSAGE == messageId) {
				try {
					ChatMessage response = ChatMessage.parseFrom(msg);

					m_gameFrameView.OnChatMessageReceived(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (CHECK_USERNAME_EXIST_RESPONSE == messageId) {
				try {
					CheckUserNameExistResponse response = CheckUserNameExistResponse
							.parseFrom(msg);

					m_gameFrameView.OnGetCheckUserNameExistResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (CHECK_EMAIL_EXIST_RESPONSE == messageId) {
				try {
					CheckEmailExistResponse response = CheckEmailExistResponse.parseFrom(msg);

					m_gameFrameView.OnGetCheckEmailExistResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (DIG_RESPONSE == messageId) {
				try {
					DigResponse response;
					if (messageAfterProcess != null) {
						response = (DigResponse) messageAfterProcess;
					} else {
						response = DigResponse.parseFrom(msg);
					}

					m_gameView.OnDigResponse(response, System.currentTimeMillis());

					// A response without a digger id is the player's own dig. On the exact "not
					// enough ep" error, HP and EP are re-read from the server to resync the local
					// values.
					if (!response.hasDiggerId() && response.hasError()) {
						String error = response.getError();
						if ("not enough ep".equals(error)) {
							getUserHpAndEp();
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (DROP_ITEM_RESPONSE == messageId) {
				try {
					DropItemResponse response = DropItemResponse.parseFrom(msg);

					int userId = response.getUserId();
					long myId = m_player.GetId();
					// Only the local player's drops update the inventory. Other users' drops just
					// appear on the map.
					if (userId == myId) {
						m_inventory.OnDropItemResponse(response);
					}

					boolean success = response.getSuccess();
					if (success) {
						// The drop sound plays only for other users' drops, at the dropped item's
						// position.
						ItemObject object = new ItemObject(response.getWorldItem(), false);

						if (response.hasWorldItem()) {
							m_gameView.AddItemObject(object);
						}

						if (userId != myId) {
							m_gameView.PlayGameViewSound(R.raw.item_dropped, false, object.GetGeoPoint(), false);
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_ARENAS_RESPONSE == messageId) {
				try {
					GetArenasResponse response;
					if (messageAfterProcess != null) {
						response = (GetArenasResponse) messageAfterProcess;
					} else {
						response = GetArenasResponse.parseFrom(msg);
					}

					m_gameFrameView.OnGetArenasResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_ARENA_INFO_RESPONSE == messageId) {
				try {
					GetArenaInfoResponse response = GetArenaInfoResponse.parseFrom(msg);

					m_gameFrameView.SetArenaInfoResponse(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_CHAT_HISTORY_RESPONSE == messageId) {
				try {
					GetChatHistoryResponse response = GetChatHistoryResponse.parseFrom(msg);

					ChatMessagesData chatMessagesData = ChatMessagesData.GetInstance();
					long lastReceivedMessageId = chatMessagesData.AddAllPrivateMessages(response.getMessages());
					m_gameFrameView.OnGetChatHistory(lastReceivedMessageId);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_ITEM_INFO_RESPONSE == messageId) {
				try {
					GetItemInfoResponse response;
					if (messageAfterProcess != null) {
						response = (GetItemInfoResponse) messageAfterProcess;
					} else {
						response = GetItemInfoResponse.parseFrom(msg);
					}

					m_gameFrameView.OnGetItemInfo(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_LAST_ATTACKER_INFO_RESPONSE == messageId) {
				// Acknowledged without parsing or any other action.
				messageReceived = true;
			} else if (GET_REGION_STATS_RESPONSE == messageId) {
				try {
					GetRegionStatsResponse response = GetRegionStatsResponse
							.parseFrom(msg);

					// Region stats are replaced as a whole. An empty list leaves the map with no
					// region markers.
					m_gameView.RemoveRegionStatsObjects();

					Vector<RegionStats> stats = response.getStats();
					int size = stats.size();
					if (size > 0) {
						for (int i = 0; i < size; ++i) {
							RegionStats regionStats = stats.elementAt(i);
							// Coordinates go through LocationCalc.ReduceDigitsAfterPoint, like
							// every other server position in this listener, so markers line up
							// with other objects.
							double latitude = LocationCalc
									.ReduceDigitsAfterPoint(regionStats
											.getLatitude());
							double longitude = LocationCalc
									.ReduceDigitsAfterPoint(regionStats
											.getLongitude());

							RegionStatsObject object = new RegionStatsObject(
									new GeoPoint(latitude, longitude));

							int creatures = regionStats.getCreaturesCount();
							int items = regionStats.getItemsCount();
							int users = regionStats.getUsersCount();

							object.Init(creatures, items, users);

							m_gameView.AddRegionStatsObject(object);
						}
					}

					if (!TutorialManager.GetInstance().IsRunning()) {
						FlurryUtil.LogEvent("Get region stats.");
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_STORE_ITEMS_RESPONSE == messageId) {
				try {
					GetStoreItemsResponse response;
					if (messageAfterProcess != null) {
						response = (GetStoreItemsResponse) messageAfterProcess;
					} else {
						response = GetStoreItemsResponse.parseFrom(msg);
					}

					m_gameFrameView.OnGetStoreItemsResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_STRING_TABLE_RESPONSE == messageId) {
				try {

					GetStringTableResponse response = GetStringTableResponse.parseFrom(msg);
					StringTable.GetInstance().SetStringTable(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_WORLD_CREATURE_INFO_RESPONSE == messageId) {
				try {
					GetWorldCreatureInfoResponse response;
					if (messageAfterProcess != null) {
						response = (GetWorldCreatureInfoResponse) messageAfterProcess;
					} else {
						response = GetWorldCreatureInfoResponse.parseFrom(msg);
					}

					WorldCreatureObject object = m_gameView.GetWorldCreatureObject(response.getWorldCreatureId());
					if (object != null) {
						object.SetHp(response.getHp(), System.currentTimeMillis());

						object.SetGeoPointCoords(LocationCalc.ReduceDigitsAfterPoint(response.getLatitude()), LocationCalc
								.ReduceDigitsAfterPoint(response.getLongitude()));

					}

					m_gameFrameView.OnGetWorldCreatureInfo(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_ACHVS_RESPONSE == messageId) {
				// The dead-player check is turned on 500 ms later, whether or not the achievements
				// parse below succeeds.
				m_handler.postDelayed(new Runnable() {
					public void run() {
						m_gameView.SetCheckIfPlayerIsDead(true);
					}
				}, 500);

				try {
					GetUserAchvsResponse response = GetUserAchvsResponse.parseFrom(msg);

					Vector<AchvInfo> activatedAchievements = response.getAchvs();
					int achievementsToUnlock = 0;

					AchievementsManager manager = AchievementsManager.GetInstance();
					// Local achievements are rebuilt from scratch, so nothing from before this
					// response survives.
					manager.RemoveAllAchivements();

					// At most four achievements are active at once. If the server sends 6, the
					// first 4 are activated and 0 are unlocked. If it sends 1, that one is
					// activated and 3 more are unlocked for the player's level.
					int activeAchievements = 4;
					int takenActiveAchievements = Math.min(activatedAchievements.size(), activeAchievements);
					achievementsToUnlock = Math.max(0, activeAchievements - takenActiveAchievements);

					if (takenActiveAchievements > 0) {
						for (int i = 0; i < takenActiveAchievements; ++i) {
							AchvInfo takenAchievement = activatedAchievements.get(i);

							int achievementId = takenAchievement.getId();
							int tasksProgress = takenAchievement.getTasksProgress();

							// Achievements the server already has are activated with true. Locally
							// unlocked ones below use false.
							manager.ActivateAchievement(String.valueOf(achievementId), tasksProgress, true);
						}
					}

					for (int i = 0; i < achievementsToUnlock; ++i) {
						manager.ActivateNextAchievement(m_player.GetLevel(), false);
					}

					// Runs after all activations so the views show the final set.
					m_gameFrameView.InitAchievementsViews();
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_GOLD_AND_GEMS_RESPONSE == messageId) {
				try {
					GetUserGoldAndGemsResponse response = GetUserGoldAndGemsResponse.parseFrom(msg);

					int gold = response.getGold();
					// Gold above 100000 is only reported. The value is still applied.
					if (gold > 100000) {
						FlurryUtil
								.OnGoldError("GetUserGoldAndGemsResponse.getGold.");
					}

					m_player.SetGold(gold);
					m_player.SetGems(response.getGems());

					StoreDialog dialog = m_gameFrameView.GetStoreDialog();
					if (dialog != null) {
						boolean showing = dialog.isShowing();
						if (showing) {
							dialog.UpdateGoldAndGems();
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_INFO_RESPONSE == messageId) {
				try {
					GetUserInfoResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserInfoResponse) messageAfterProcess;
					} else {
						response = GetUserInfoResponse.parseFrom(msg);
					}

					// m_firstLogin is passed through, so this handler serves both the first login
					// and later refreshes.
					onGetUserInfoResponse(response, m_firstLogin);

					// The dead-player check is enabled only after the user info was applied. A
					// parse failure leaves it unchanged.
					m_gameView.SetCheckIfPlayerIsDead(true);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (COLLECT_DAILY_BONUS_RESPONSE == messageId) {
				try {
					CollectDailyBonusResponse response = CollectDailyBonusResponse.parseFrom(msg);

					m_gameFrameView.openDialyBonusDialog(response);

					if (!TutorialManager.GetInstance().IsRunning()) {
						if (response.getSuccess()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Amount", String.valueOf(response.getGold()));
							FlurryUtil.LogEvent("Get daily bonus.", dict);
						} else {
							FlurryUtil.OnError("Get daily bonus.", "Failed to collect daily bonus", "GameActivity");
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_EX_INFO_RESPONSE == messageId) {
				try {
					GetUserExInfoResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserExInfoResponse) messageAfterProcess;
					} else {
						response = GetUserExInfoResponse.parseFrom(msg);
					}

					UserObject updatedUser = m_gameView.GetUserObject(response.getUserId());

					// Users not present in the view are not created here. The frame view still
					// receives the response.
					if (updatedUser != null) {
						long time = System.currentTimeMillis();
						updatedUser.SetHp(response.getHp(), time);
						updatedUser.SetEp(response.getEp(), time);

						// The position is reduced with LocationCalc like all other server
						// coordinates.
						updatedUser.SetGeoPointCoords(LocationCalc
								.ReduceDigitsAfterPoint(response.getLatitude()), LocationCalc
								.ReduceDigitsAfterPoint(response.getLongitude()));

						// Refreshes the arena info dialog if it shows this user.
						m_gameFrameView.UpdateAreanInfoDialogObject(updatedUser);
					}

					m_gameFrameView.OnGetUserExInfo(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_EX_INFO_WITH_ITEMS_RESPONSE == messageId) {
				try {
					GetUserExInfoWithItemsResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserExInfoWithItemsResponse) messageAfterProcess;
					} else {
						response = GetUserExInfoWithItemsResponse.parseFrom(msg);
					}

					UserObject updatedUser = m_gameView.GetUserObject(response
							.getUserId());

					// Only HP and EP are applied to the map object. This variant carries no
					// position update here.
					if (updatedUser != null) {
						long time = System.currentTimeMillis();
						updatedUser.SetHp(response.getHp(), time);
						updatedUser.SetEp(response.getEp(), time);
					}

					m_gameFrameView.OnGetUserExInfoWithItems(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_HP_AND_EP_RESPONSE == messageId) {
				try {
					GetUserHpAndEpResponse response = GetUserHpAndEpResponse.parseFrom(msg);

					long time = System.currentTimeMillis();
					m_player.SetHp(response.getHp(), time);
					// The server EP is adjusted by the pending amount, then both static EP fields
					// are reset. A later response therefore starts from 0.
					m_player.SetEp(response.getEp() + m_epToSubstract, time);

					m_waitingforEP = false;
					m_epToSubstract = 0;

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (GET_USER_STORAGE_RESPONSE == messageId) {
				try {
					GetUserStorageResponse response;

					if (messageAfterProcess != null) {
						response = (GetUserStorageResponse) messageAfterProcess;
					} else {
						response = GetUserStorageResponse.parseFrom(msg);
					}

					Vector<UserItem> userItems = response.getItems();
					// The whole inventory is rebuilt from the storage response: both storage sizes
					// and the full item list.
					m_inventory.InitInventory(response.getStorageWidth(), response.getStorageHeight(), response
							.getOnlineStorageWidth(), response.getOnlineStorageHeight(), userItems);
					m_gameFrameView.OnGetUserStorageInfo();
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (ITEM_PICKED_RESPONSE == messageId) {
				try {
					ItemPickedResponse response = ItemPickedResponse.parseFrom(msg);

					m_gameView.OnItemPicked(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (OP_OUT_OF_RANGE == messageId) {
				try {
					OpOutOfRangeResponse response = OpOutOfRangeResponse.parseFrom(msg);

					int opType = response.getOpType();
					// Each out-of-range operation gets its own feedback first. Ids not listed get
					// only the position resync below.
					if (opType == OpOutOfRangeResponse.OpType.ATTACK_CREATURE || opType == OpOutOfRangeResponse.OpType.ATTACK_USER) {
						m_gameFrameView.ShowDialog(3);

						// After an attack out of range the viewport is re-registered to refresh
						// the objects around the player.
						m_tqMapListener.RegisterViewPort();
					} else if (opType == OpOutOfRangeResponse.OpType.SELL_ITEM) {
						// A sell out of range is reported to the inventory with a null response.
						m_inventory.OnItemSold(null);
					} else if (opType == OpOutOfRangeResponse.OpType.DIG) {
						m_gameFrameView.ShowDialog(2);
					} else if (opType == OpOutOfRangeResponse.OpType.ATTACK_TOO_EARLY) {
						m_gameFrameView.ShowDialog(9);
					} else if (opType == OpOutOfRangeResponse.OpType.MINI_TELEPORTATION) {
						m_gameFrameView.ShowDialog(4);
					} else if (opType == OpOutOfRangeResponse.OpType.PICK_ITEM) {
						TQToast.Show(m_resources.getString(R.string.too_far_away_from_item), R.raw.error);
					} else if (opType == OpOutOfRangeResponse.OpType.SCAN) {
						m_gameFrameView.ShowDialog(1);
					} else if (opType == OpOutOfRangeResponse.OpType.USE_SPELL) {
						m_gameFrameView.ShowDialog(4);
					}

					// The server reports the player's actual position; resync to it
					m_player.SetGeoPointCoords(response.getCurrentUserLatitude(), response.getCurrentUserLongitude());
					m_gameView.OnPlayerLocationChanged();
					// The map re-centers on the corrected position only if the user has not
					// scrolled it away.
					if (!m_tqMapListener.IsScrolled()) {
						m_centerButton.performClick();
					}
					// Re-enabled for every out-of-range operation, not just attacks, so a rejected
					// attack never leaves the button disabled.
					m_gameFrameView.EnableAttacksButton(true);

					// Every out-of-range response is also reported as an error with its full
					// content.
					FlurryUtil.OnError("Error.", "OP_OUT_OF_RANGE " + response.toString(), "GameActivity");
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (PICK_ITEM_RESPONSE == messageId) {
				try {
					PickItemResponse response;

					if (messageAfterProcess != null) {
						response = (PickItemResponse) messageAfterProcess;
					} else {
						response = PickItemResponse.parseFrom(msg);
					}

					m_gameView.PickItemFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (REGISTER_ACCOUNT_RESPONSE == messageId) {
				try {
					RegisterAccountResponse response = RegisterAccountResponse.parseFrom(msg);

					// The in-memory map is updated on this thread right away. The database copies
					// are written on the worker thread below.
					if (response.getSuccess()) {
						m_databaseManager.ReplaceIntoMap("SNType", String.valueOf(response.getSnType()));
						m_databaseManager.ReplaceIntoMap("User", response.getSnUserId());
						m_databaseManager.ReplaceIntoMap("Password", response.getPasswordMd5());
						m_databaseManager.ReplaceIntoMap("need_to_register_warning", "false");
					}

					// The pending registration values are cleared even when registration failed.
					// The anonymous runnable reads response, so that local must stay effectively
					// final.
					Thread thread1 = new Thread(new Runnable() {
						public void run() {
							m_databaseManager.Replace("pending_SNType", "");
							m_databaseManager.Replace("pending_user", "");
							m_databaseManager.Replace("pending_pass", "");

							if (response.getSuccess()) {
								m_databaseManager.Replace("SNType", String.valueOf(response.getSnType()));
								m_databaseManager.Replace("User", response.getSnUserId());
								m_databaseManager.Replace("Password", response.getPasswordMd5());
								m_databaseManager.Replace("need_to_register_warning", "false");
							}
						}
					});
					thread1.start();

					// The frame view is notified without waiting for the worker thread's writes.
					m_gameFrameView.OnGetRegisterAccountResponse(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (REGISTER_VIEWPORT_RESPONSE == messageId) {
				try {
					RegisterViewportResponse response;

					if (messageAfterProcess != null) {
						response = (RegisterViewportResponse) messageAfterProcess;
					} else {
						response = RegisterViewportResponse.parseFrom(msg);
					}

					m_gameView.OnRegisterViewPort(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (REPORT_CHAT_MESSAGE_RESPONSE == messageId) {
				try {
					// The response content is not used. Parsing only validates it before the
					// confirmation toast.
					ReportChatMessageResponse.parseFrom(msg);

					TQToast.Show(m_resources.getString(R.string.player_reported), -1);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (RESURRECT_RESPONSE == messageId) {
				try {
					ResurrectResponse response = ResurrectResponse.parseFrom(msg);

					// The progress bar is hidden for both success and failure.
					m_gameFrameView.SetProgressBarVisibility(View.GONE);

					// Resurrection counts as successful only with no error and the success flag
					// set. HP is then set to the local max HP without waiting for a server value.
					if (!response.hasError() && response.getSuccess()) {
						MediaManager.GetInstance().PlaySound(R.raw.use_spell, false, null, true);

						int maxHp = m_player.GetMaxHp();
						m_player.SetHp(maxHp, System.currentTimeMillis());

						m_gameView.AddPopUpObject(false, -1, -1, maxHp);

						// The location is sent again after resurrecting, through the game location
						// listener.
						m_gameFrameView.SendUpdateLocationAfterResurrection(m_gameLocationListener);

						m_gameFrameView.ShowActionRadius();

						m_gameFrameView.CloseResurrectionPanel();

						m_gameView.SetDeadDialogIsShown(false);

						FlurryUtil.LogEvent("Free resurrection");
					} else {

						m_gameFrameView.CloseProgressDialog();

						// On failure, the full user info is re-read to resync the local state.
						getUserInfo();

						TQToast.Show(m_resources.getString(R.string.tried_to_resurrect_too_early), -1);
						FlurryUtil.OnError("Error.", "Failed to resurrect: " + response.toString(), "GameActivity");
					}

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SCAN_RESPONSE == messageId) {
				try {
					ScanResponse response;

					if (messageAfterProcess != null) {
						response = (ScanResponse) messageAfterProcess;
					} else {
						response = ScanResponse.parseFrom(msg);
					}

					m_gameView.ScanFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SCAN_CREATURES_RESPONSE == messageId) {
				try {
					ScanCreaturesResponse response;

					if (messageAfterProcess != null) {
						response = (ScanCreaturesResponse) messageAfterProcess;
					} else {
						response = ScanCreaturesResponse.parseFrom(msg);
					}

					m_gameView.ScanCreaturesFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SCAN_ITEMS_RESPONSE == messageId) {
				try {
					ScanItemsResponse response;

					if (messageAfterProcess != null) {
						response = (ScanItemsResponse) messageAfterProcess;
					} else {
						response = ScanItemsResponse.parseFrom(msg);
					}

					m_gameView.ScanItemsFinished(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SELL_ITEM_RESPONSE == messageId) {
				try {
					SellItemResponse response;

					if (messageAfterProcess != null) {
						response = (SellItemResponse) messageAfterProcess;
					} else {
						response = SellItemResponse.parseFrom(msg);
					}

					m_inventory.OnItemSold(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (SEND_CHAT_RESPONSE == messageId) {
				try {
					// The response content is not used. A parse failure is only logged.
					SendChatResponse.parseFrom(msg);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (STOP_INVISIBILITY_RESPONSE == messageId) {
				try {
					StopInvisibilityResponse response = StopInvisibilityResponse.parseFrom(msg);

					m_gameView.OnStopInvisibilityResponse(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (LEAVE_ARENA_RESPONSE == messageId) {
				try {
					LeaveArenaResponse response;

					if (messageAfterProcess != null) {
						response = (LeaveArenaResponse) messageAfterProcess;
					} else {
						response = LeaveArenaResponse.parseFrom(msg);
					}

					m_gameView.OnLeaveArena(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (TELEPORT_TO_ARENA_RESPONSE == messageId) {
				try {
					m_sendingTeleportToArenaRequest = false;

					TeleportToArenaResponse response;

					if (messageAfterProcess != null) {
						response = (TeleportToArenaResponse) messageAfterProcess;
					} else {
						response = TeleportToArenaResponse.parseFrom(msg);
					}

					m_gameView.OnTeleportToArena(response);

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_HOME_LOCATION_RESPONSE == messageId) {
				try {
					UpdateHomeLocationResponse response = UpdateHomeLocationResponse.parseFrom(msg);

					Resources resources = getResources();
					if (response.getSuccess()) {
						m_player.ChangedHomeLocation();
						m_gameView.UpdateHomeLocation();

						TQToast.Show(resources.getString(R.string.change_home_loaction_success), R.raw.teleport);
						FlurryUtil.LogEvent("Change home location.");
					} else {
						TQToast.Show(resources.getString(R.string.change_home_loaction_fail), R.raw.error);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			}

			else if (UPDATE_STORAGE_RESPONSE == messageId) {
				try {
					UpdateStorageResponse response;

					if (messageAfterProcess != null) {
						response = (UpdateStorageResponse) messageAfterProcess;
					} else {
						response = UpdateStorageResponse.parseFrom(msg);
					}

					// An error forces failure even if the success field is set.
					boolean success = false;
					if (!response.hasError()) {
						success = response.getSuccess();
					}

					// Only a visible inventory is told the result.
					if (m_inventory.isShown()) {
						m_inventory.UpdateStorageResponse(success);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_STRING_TABLE == messageId) {
				try {
					UpdateStringTable.parseFrom(msg);

					String locale = Locale.getDefault().getLanguage();
					if (!"eng".equals(locale)) {
						sendGetStringTableRequest(locale);
					}

				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_USER_ACHVS_RESPONSE == messageId) {
				try {
					UpdateUserAchvsResponse response = UpdateUserAchvsResponse.parseFrom(msg);

					Vector<UpdateUserAchvStatus> statuses = response.getStatuses();
					ArrayList<Achievement> finishedAchievementsToRemove = null;
					AchievementsManager achievementsManager;

					int size = statuses.size();
					if (size > 0) {
						achievementsManager = AchievementsManager.GetInstance();

						int lastFinishedAchievementId = achievementsManager.GetLastFinishedAchievementId();

						// Statuses are applied in order. lastFinishedAchievementId only moves
						// forward: with a stored 7, finishing ids 5 and 9 leaves 9.
						for (int i = 0; i < size; ++i) {
							UpdateUserAchvStatus statuse = statuses.get(i);
							if (!statuse.getSuccess()) {
								// Out of sync with the server: drop local achievements and request them again
								achievementsManager.RemoveAllAchivements();
								m_connectionManager.SendGetUserAchvsRequest();

								// Returning here skips the remaining statuses. Finished
								// achievements already collected in this loop get no rewards and
								// no dialog.
								messageReceived = true;
								return messageReceived;
							}

							int id = statuse.getAchvId();
							Achievement achievementToUpdate = achievementsManager.GetAchievement(id);
							achievementToUpdate.SetIsActivatedOnServer(true);

							boolean isFinished = statuse.getIsFinished();
							if (isFinished) {
								if (id > lastFinishedAchievementId) {
									lastFinishedAchievementId = id;
									achievementsManager.SetLastFinishedAchievementId(lastFinishedAchievementId);
								}

								if (finishedAchievementsToRemove == null) {
									finishedAchievementsToRemove = new ArrayList<Achievement>();
								}
								finishedAchievementsToRemove.add(achievementToUpdate);
							}

							else {
								m_gameFrameView.UpdateAchievementView(id);
							}
						}

						if (finishedAchievementsToRemove != null) {
							size = finishedAchievementsToRemove.size();
							if (size > 0) {

								for (int i = 0; i < size; ++i) {
									Achievement achievementToRemove = finishedAchievementsToRemove.get(i);

									int xpReward = achievementToRemove.GetXpReward();
									int goldReward = achievementToRemove.GetGoldReward();
									int gemsReward = achievementToRemove.GetGemsReward();

									// Rewards are granted locally before the achievement is
									// removed. Zero or negative rewards are skipped.
									if (xpReward > 0) {
										m_player.AddXp(xpReward, System.currentTimeMillis());
									}

									if (goldReward > 0) {
										m_player.AddGold(goldReward);
									}

									// A reward over 100000 is reported. Otherwise, a resulting
									// total over 100000 is reported. The gold is kept in both
									// cases.
									if (goldReward > 100000) {
										FlurryUtil
												.OnGoldError("achievement.GetGoldReward()");
									} else {
										int gold = m_player.GetGold();
										if (gold > 100000) {
											FlurryUtil
													.OnGoldError("achievement.GetGoldReward() m_player.GetGold() > 100000");
										}
									}

									if (gemsReward > 0) {
										m_player.AddGems(gemsReward);
									}

									achievementsManager.RemoveAchievement(achievementToRemove.GetId());
								}

								// The level is recomputed from XP after the XP rewards, so
								// replacement achievements use the post-reward level.
								int userLevel = Consts.GetUserLevel(m_player.GetXP());

								int achievementsToUnlock = 0;

								// One replacement attempt per finished achievement. Only
								// successful activations count toward the bouncing arrows.
								for (int i = 0; i < size; ++i) {
									boolean activated = achievementsManager.ActivateNextAchievement(userLevel, true);
									if (activated) {
										++achievementsToUnlock;
									}
								}

								m_gameFrameView.SetAddBouncingArrows(achievementsToUnlock);
							}
						}
					}

					// A pending level-up dialog is dropped so it cannot overlap the achievement
					// dialogs shown 2 s later.
					if (finishedAchievementsToRemove != null) {
						if (GameActivity.m_showLevelUpRunnable != null) {
							GameActivity.m_handler.removeCallbacks(GameActivity.m_showLevelUpRunnable);
						}

						final ArrayList<Achievement> finalFinishedAchievements = finishedAchievementsToRemove;
						GameActivity.m_handler.postDelayed(new Runnable() {

							public void run() {
								int size = finalFinishedAchievements.size();

								StringBuilder builder = new StringBuilder();

								for (int i = 0; i < size; ++i) {
									Achievement finishedAchievement = finalFinishedAchievements.get(i);

									// The last dialog is flagged so the dialog code can tell when
									// the sequence ends.
									boolean lastOne = (i == size - 1);
									showAchievementFinishDialog(finishedAchievement, lastOne);

									if (finishedAchievement != null) {
										Map<String, String> dict = FlurryUtil.GetClearedMap();
										dict.put("Achievement name", finishedAchievement.GetName());

										int taskNum = finishedAchievement.GetTasksCount();
										if (taskNum > 0) {
											for (int j = 0; j < taskNum; ++j) {
												Task task = finishedAchievement.GetTask(j);
												if (task != null) {
													String taskName = task.GetName();
													if (taskName != null) {
														if (j > 0) {
															builder.append(", ");
														}

														builder.append(taskName);
													}
												}
											}

											dict.put("Achievement tasks", builder.toString());
										}

										if (!TutorialManager.GetInstance().IsRunning()) {
											FlurryUtil.LogEvent("Achievement finished.", dict);
										}

										// The builder is shared across achievements and emptied
										// after each one so task names do not accumulate.
										builder.delete(0, builder.length());
									}
								}
							}
						}, 2000);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_USER_LOCATION == messageId) {
				try {
					UpdateUserLocation response;
					if (messageAfterProcess != null) {
						response = (UpdateUserLocation) messageAfterProcess;
					} else {
						response = UpdateUserLocation.parseFrom(msg);
					}

					m_gameView.UpdateUserLocation(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_USER_VISIBLE_MAP_ITEMS == messageId) {
				try {
					UpdateUserVisibleMapItems response = UpdateUserVisibleMapItems.parseFrom(msg);

					int userId = response.getUserId();
					// The local player's visible items go to the player. Other users' items go to
					// their map object, and only their change is reported to the frame view.
					if (userId == m_player.GetId()) {
						m_player.SetVisibleItems(response.getItemsIds());
					} else {
						UserObject user = m_gameView.GetUserObject(userId);
						if (user != null) {
							user.SetVisibleItems(response.getItemsIds());
						}

						m_gameFrameView.OnUpdateUserVisibleItems(response.getUserId());
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (UPDATE_WORLD_CREATURE == messageId) {
				try {
					UpdateWorldCreature response = UpdateWorldCreature.parseFrom(msg);

					m_gameView.UpdateWorldCreature(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (USE_SPELL_RESPONSE == messageId) {
				try {
					UseSpellResponse response;

					if (messageAfterProcess != null) {
						response = (UseSpellResponse) messageAfterProcess;
					} else {
						response = UseSpellResponse.parseFrom(msg);
					}

					// Own spell bought from the open store: the store dialog handles it
					if (!response.hasUserId()) {
						StoreDialog storeDialog = m_gameFrameView.GetStoreDialog();
						if (storeDialog != null) {
							boolean showing = storeDialog.isShowing();
							if (showing) {
								storeDialog.OnUseSpellResponse(response, m_gameLocationListener, System.currentTimeMillis());

								messageReceived = true;
								return messageReceived;
							}
						}
					}

					MultiBearingGameObject attackedUser = null;

					// If both a target user and a target creature are present, the creature wins
					// because it is assigned last.
					if (!response.hasError()) {
						if (response.hasTargetUserId()) {
							attackedUser = m_gameView.GetUserObject(response.getTargetUserId());
						}

						if (response.hasTargetWorldCreatureId()) {
							attackedUser = m_gameView.GetWorldCreatureObject(response.getTargetWorldCreatureId());
						}

						if (response.hasUserId()) {
							MultiBearingGameObject user = m_gameView.GetUserObject(response.getUserId());
							// An unknown caster is added to the map from the response's user info.
							// In that case OnUserUseSpell is not called, but the sound below still
							// plays.
							if (user == null) {
								user = new UserObject(response.getUserInfo());

								m_gameView.AddGameObject(true, user);

								Type dialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
								long dialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();

								if (dialogGameObjectType == Type.USER && dialogGameObjectId == user.GetId()) {
									m_gameFrameView.UpdateDialogGameObject(user);
								}
							}

							else {

								m_gameView.OnUserUseSpell(response, user, attackedUser, System.currentTimeMillis());

								Type dialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
								long dialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();

								if (dialogGameObjectType == Type.USER && dialogGameObjectId == user.GetId()) {
									m_gameFrameView.OnUseSpellResponse(response);
								}
							}

							int spellType = response.getSpellType().getType();
							if (spellType == SpellTypeEnum.TELEPORTATION) {
								// While the attack dialog is open, the teleport sound plays only
								// if the dialog shows the caster. Otherwise it plays at the
								// caster's position when that lies inside the visible map, or at
								// the teleport point.
								if (m_gameFrameView.GetAttackDialogView().isShown()) {
									Type dialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
									long dialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
									if (dialogGameObjectType == Type.USER && dialogGameObjectId == user.GetId()) {
										MediaManager.GetInstance().PlaySound(R.raw.teleport, false, null, true);
									}
								} else {
									GeoPoint geoPoint = user.GetGeoPoint();

									if (m_mapView.getBoundingBox().contains(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6())) {
										m_gameView.PlayGameViewSound(R.raw.teleport, false, geoPoint, false);
									} else {
										geoPoint = user.GetTeleportGeoPoint();
										if (geoPoint != null) {
											m_gameView.PlayGameViewSound(R.raw.teleport, false, geoPoint, false);
										}
									}
								}
							} else if (spellType == SpellTypeEnum.INVISIBILITY) {
								m_gameView.PlayGameViewSound(R.raw.invisibility, false, user.GetGeoPoint(), false);
							} else {
								m_gameView.PlayGameViewSound(R.raw.use_spell, false, user.GetGeoPoint(), false);
							}
						} else {
							// With no user id, this is the local player's own successful spell.
							int spellType = response.getSpellType().getType();
							if (spellType == SpellTypeEnum.TELEPORTATION) {
								if (response.hasOpUntil()) {
									long opUntil = response.getOpUntil();
									m_player.UpdateTeleportTimer(opUntil);
									m_gameFrameView.SetTeleportTimer(opUntil);
								}

								GameEvent teleports;
								// A user item id of 0 marks a mini teleport. Any other id counts
								// as a full teleportation.
								if (response.getUserItemId() == 0) {
									teleports = GameEvent.MINI_TELEPORT;
								} else {
									teleports = GameEvent.TELEPORTATION;
								}

								User user = response.getUserInfo();

								// The distance is measured from the last position before the
								// teleport. The response's teleportation coordinates are the
								// fallback.
								GeoPoint playerGeoPoint = m_player.GetLastGeoPointBeforeTeleport();
								if (playerGeoPoint == null) {
									playerGeoPoint = new GeoPoint(user.getTeleportationLatitude(), user.getTeleportationLongitude());
								}

								double latitude = user.getLatitude();
								double longitude = user.getLongitude();

								m_player.GetTeleportGeoPoint().SetCoords(latitude, longitude);

								String distance = String.valueOf(playerGeoPoint.distanceTo(latitude, longitude));

								AchievementsManager.GetInstance().OnGameEvent(teleports, distance);

								if (!TutorialManager.GetInstance().IsRunning()) {
									Map<String, String> dict = FlurryUtil.GetClearedMap();
									dict.put("Time", m_gameFrameView.GetTeleportTimerString());

									dict.put("Distance", distance);
									dict.put("Distance from real location", String.valueOf(m_player.GetRealLocation().distanceTo(latitude, longitude)));

									if (GameEvent.MINI_TELEPORT == teleports) {
										FlurryUtil.LogEvent("Mini teleport.", dict);
									} else {
										FlurryUtil.LogEvent("Teleport.", dict);
									}
								}

								// Teleport and invisibility return here, so the inventory's spell
								// handling below runs only for other spell types.
								messageReceived = true;
								return messageReceived;
							} else if (spellType == SpellTypeEnum.INVISIBILITY) {
								if (response.hasOpUntil()) {
									long opUntil = response.getOpUntil();
									m_player.UpdateInvisibleTimer(opUntil);
									m_gameFrameView.SetCloakingTimer(opUntil);
								}

								AchievementsManager.GetInstance().OnGameEvent(GameEvent.USE_ITEM, String.valueOf(response.getItemId()));

								messageReceived = true;
								return messageReceived;
							}

							m_inventory.OnUseSpellResponse(m_gameView, response, m_player, attackedUser, m_gameLocationListener, System.currentTimeMillis());
						}
					} else {
						// Errors are handled only for the local player's own spells. Failures of
						// other users' spells are ignored.
						if (!response.hasUserId()) {
							int spellType = response.getSpellType().getType();
							if (spellType == SpellTypeEnum.TELEPORTATION) {
								m_player.CancelLastTeleport();
								// The teleport timer is kept in milliseconds and shown in seconds.
								// For example, 90000 ms shows 90.
								m_gameFrameView.SetTeleportTimer(m_player.GetTeleportTimer() / 1000L);
							} else if (spellType == SpellTypeEnum.INVISIBILITY) {
								m_player.SetInvisible(0L);
								m_gameFrameView.SetCloakingTimer(0L);
								m_inventory.CancelProgressAnimationFinishListener();
							}

							// A failed spell cast from an item forces the inventory to reload.
							if (response.getUserItemId() != 0) {
								m_inventory.SetInitRequired();
							}

							String error = response.getError();
							// The error strings are matched exactly. Anything unmatched falls back
							// to a full user info refresh.
							if ("User is dead or does not have enough EP".equals(error)) {
								getUserHpAndEp();
							} else if ("Not enough gold or gems.".equals(error)) {
								m_connectionManager.SendGetUserGoldAndGems();
							} else {
								getUserInfo();
							}
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (USER_LEVELED_UP == messageId) {
				try {
					// final because the delayed level-up runnable reads it.
					final UserLeveledUp response = UserLeveledUp.parseFrom(msg);

					int userId = response.getUserId();
					long myId = m_player.GetId();
					if (userId == myId) {
						if (response.hasSecondsAfterDeathForResurrect()) {
							m_player.SetSecondsToWaitForResurrect(response.getSecondsAfterDeathForResurrect());
						}

						m_gameFrameView.ResetLastStoreItemsResponse();

						int maxEp = response.getMaxEp();
						int maxHp = response.getMaxHp();
						m_player.SetLevel(response.getNewLevel());
						m_player.SetMaxEp(maxEp);
						m_player.SetMaxHp(maxHp);

						long timestamp = System.currentTimeMillis();
						// A level-up refills EP and HP to the new maximums, using one timestamp
						// for both.
						m_player.SetEp(maxEp, timestamp);
						m_player.SetHp(maxHp, timestamp);

						m_player.SetXp(response.getXp(), timestamp);
						m_player.SetDigRange(response.getDigRange());
						m_player.SetScanRange(response.getScanRange());
						m_player.SetNextLevelXp(response.getNextLevelXp());

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("New level", String.valueOf(response.getNewLevel()));
							FlurryUtil.LogEvent("Level up.", dict);

							if (response.getNewLevel() == 2) {
								AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_USER_REACHED_LEVEL_2);
							}
						}

						if (response.hasEpCostDig()) {
							int epCostDig = response.getEpCostDig();
							// EP costs are static on GameView, so the new values apply to every
							// game view.
							GameView.DIG_EP_COST = epCostDig;
						}

						if (response.hasEpCostScan()) {
							int epCostScan = response.getEpCostScan();
							GameView.SCAN_EP_COST = epCostScan;
						}

						if (response.hasEpCostMiniTeleport()) {
							int epCostMiniTeleport = response.getEpCostMiniTeleport();
							GameView.MINI_TELEPORT_EP_COST = epCostMiniTeleport;
						}

						// Storage is resized only after the inventory was initialized and only
						// when the height changed. A width-only change is not applied.
						if (m_inventory.IsInit()) {
							int storageHeight = response.getStorageHeight();
							if (m_inventory.GetStoragesHeight() != storageHeight) {
								int storageWidth = response.getStorageWidth();
								int storageHeight2 = response.getStorageHeight();
								int shopStorageWidth = response.getOnlineStorageWidth();
								int shopStorageHeight = response.getOnlineStorageHeight();

								m_inventory.InitStoragesSize(storageWidth, storageHeight2, shopStorageWidth, shopStorageHeight);
							}
						}

						// The action radius is redrawn only while shown, so it picks up the new
						// dig and scan ranges.
						if (m_gameFrameView.IsShowingActionRadius()) {
							m_gameView.SetActionRadius(true, m_gameFrameView.GetActionState());
						}

						m_gameFrameView.UpdateResurrectionLayout();

						// The level-up dialog opens 3 s later. Until then a finished achievement
						// can cancel it through this field.
						m_showLevelUpRunnable = new Runnable() {
							public void run() {

								m_gameFrameView.GetTopPanelView().UpdateHpText(true);

								m_gameFrameView.OpenLevelUpDialogView(response);

								m_showLevelUpRunnable = null;
							}
						};
						GameActivity.m_handler.postDelayed(m_showLevelUpRunnable, 3000);
					} else {
						// Other users' level-ups only update their map objects and open dialogs.
						m_gameView.OnUserLevelUp(response);
						m_gameFrameView.OnUserLevelUp(response);
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (VIEWPORT_USER_LOGGED_IN == messageId) {
				try {
					ViewportUserLoggedIn response;

					if (messageAfterProcess != null) {
						response = (ViewportUserLoggedIn) messageAfterProcess;
					} else {
						response = ViewportUserLoggedIn.parseFrom(msg);
					}

					m_gameView.OnUserLoggedIn(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (VIEWPORT_USER_LOGGED_OUT == messageId) {
				try {
					ViewportUserLoggedOut response = ViewportUserLoggedOut.parseFrom(msg);
					m_gameView.OnUserLoggedOut(response);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (WORLD_CREATURE_ATTACK == messageId) {
				try {
					WorldCreatureAttack response;
					if (messageAfterProcess != null) {
						response = (WorldCreatureAttack) messageAfterProcess;
					} else {
						response = WorldCreatureAttack.parseFrom(msg);
					}

					long userId = m_player.GetId();
					// Only attacks on the local player open the attack view, update the attackers
					// list and log analytics. Every creature attack is still animated below.
					if (userId == response.getAttackeeId()) {
						m_gameFrameView.OnAttackStart(GameObject.Type.CREATURE, response.getWorldCreatureId());

						// The attacker is listed only while the player still has HP.
						if (m_player.GetHp() > 0) {
							LastAttackers.GetInstance().AddCreatureAttacker(response);
							m_gameFrameView.LastEnemiesListUpdated();
						}

						if (!TutorialManager.GetInstance().IsRunning()) {
							Map<String, String> dict = FlurryUtil.GetClearedMap();
							dict.put("Enemy", "Creature");

							if (response.hasName()) {
								StringTable stringTable = StringTable.GetInstance();
								String name = stringTable.GetString(response.getName());
								dict.put("Creature's name", name);
							}

							AttackTarget attackTarget = response.getAttackTarget();
							dict.put("Offense area", AttackTargetEnum.getStringValue(attackTarget.getTarget()));

							AttackTarget defenseTarget = response.getDefenseTarget();
							dict.put("Defense area", AttackTargetEnum.getStringValue(defenseTarget.getTarget()));

							dict.put("Is blocked?", String.valueOf(response.getIsAttackBlocked()));

							int damage = response.getDamage();
							dict.put("Damage", String.valueOf(damage));

							FlurryUtil.LogEvent("Player attacked by elf/creature.", dict);

							if (damage > 0 && response.getRemainHp() <= 0) {
								FlurryUtil.LogEvent("Player killed by an elf/creature.", dict);
							}
						}
					}

					m_gameView.AddWorldCreatureAttack(response, System.currentTimeMillis());
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (WORLD_CREATURES_WAKE_UP == messageId) {
				try {
					WorldCreaturesWakeUp response = WorldCreaturesWakeUp.parseFrom(msg);
					Vector<WorldCreature> creatures = response.getCreatures();
					if (creatures != null && creatures.size() > 0) {
						for (WorldCreature worldCreature : creatures) {
							m_gameView.WakeUpWorldCreature(worldCreature);
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (WORLD_CREATURE_WAKE_UP_AND_ATTACKED == messageId) {
				try {
					WorldCreatureWakeUpAndAttacked response = WorldCreatureWakeUpAndAttacked.parseFrom(msg);

					m_gameView.WakeUpWorldCreature(response.getCreature());

					AttackCreatureResponse attackCreatureRepsonse = response.getAttackInfo();
					m_gameView.AddAttackCreature(attackCreatureRepsonse, System.currentTimeMillis() + 1);

					long userId = m_player.GetId();
					// Only the cooldown and the last-attacked list change here. Unlike
					// ATTACK_CREATURE_RESPONSE, the attack button and the enemies-list view are
					// not touched.
					if (attackCreatureRepsonse.getAttackerId() == userId) {
						m_gameFrameView.SetCoolDown(attackCreatureRepsonse
								.getCooldownInterval());
						WorldCreatureObject object = m_gameView
								.GetWorldCreatureObject(attackCreatureRepsonse
										.getWorldCreatureId());
						if (object != null) {
							LastAttackers.GetInstance().AddCreatureAttacked(
									object);
						}
					}
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived "
									+ ProtocolMessagesIdsEnum
											.getStringValue(messageId)
									+ ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			} else if (LOGGED_IN_FROM_SOMEWHERE_ELSE == messageId) {
				try {
					LoggedInFromSomewhereElse.parseFrom(msg);

					// The connection is closed before the flag is set and the dialog is shown, so
					// no further messages arrive for this session.
					m_connectionManager.Disconnect();

					m_loggedInFromSomeWhereElse = true;
					ShowDialog(DialogId.LOGGED_IN_FROM_SOMEWHERE_ELSE);
				} catch (IOException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				} catch (UninitializedMessageException e) {
					FlurryUtil.OnError("Error.",
							"OnMessageReceived " + ProtocolMessagesIdsEnum.getStringValue(messageId) + ExceptionUtil.GetStackTraceString(e),
							"GameActivity");
				}

				messageReceived = true;
			}

			return messageReceived;
		}
	}
}
