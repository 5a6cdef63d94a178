/*
 * Drives the compact attack panel shown over the map for one selected user or creature target,
 * combining a target header, buttons and two target pickers with the attack request itself. Init
 * or SetAttackee fills the name and the distance/level line, and UpdateLevelAndDistance redraws
 * the distance, the skull icon and the shortened name whenever the target or its state changes.
 * The attack button handler runs a fixed chain of checks before sending an attack request through
 * ConnectionManager. The server's answers come back through OnAttackUserResponse or
 * OnAttackCreature. A cooldown toast set by the attack handler is counted down by Update, and
 * Recycle releases the views and singletons at teardown.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.GameObject;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.MultiBearingGameObject;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.UserObject;
import com.evdarix.tq.WorldCreatureObject;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.Recycler;

import org.osmdroid.util.GeoPoint;

/**
 * RelativeLayout inflated from XML, so every child view lookup happens in onFinishInflate.
 * SetGameFrameView must be called before any button is clicked, because every handler goes through
 * m_gameFrameView.
 */
public class MiniAttackDialogView extends RelativeLayout  {

	protected static final String TAG = "MiniAttackDialogView";

	private ImageView m_skullIconImage;
	private MultiBearingGameObject m_attackeeGameObject;

	private TQTextView m_enemyNameTextView;
	private TQTextView m_enemyDetailsTextView;

	private TargetView m_attackTargetView;

	private TargetView m_defenseTargetView;

	private ButtonView m_maximizeButton;
	private ButtonView m_inventoryButton;
	private ButtonView m_attackButton;
	private ButtonView m_infoButton;
	private ButtonView m_centerMapButton;
	private ButtonView m_closeButton;
	private ButtonView m_helpButton;

	private boolean m_disableMaximizeButton;
	
	/**
	 * Set by SetAttackeeIsOutOfSight and cleared by Init and UpdateAttackeeObjectGameObject; while
	 * true the details line shows the out-of-sight text and attacking is refused.
	 */
	private boolean m_attackeeIsOutOfSight;

	private Inventory m_inventory;
	private Player m_player;
	private ConnectionManager m_connectionManager;
	private Resources m_resources;
	
	private GameFrameView m_gameFrameView;
	
	/**
	 * Ratio of screen width to background bitmap width, used to scale the XML margins and widths
	 * of four buttons so they stay aligned with the stretched background art.
	 */
	private double m_widthBackgroundRelation;
	/**
	 * Pixel budget shared by the enemy name, the details text, the skull icon and the help button
	 * when the name is ellipsized.
	 */
	private float m_availTextPixels;
	
	/**
	 * Attack-button state requested by the caller; it is kept even while the button is held
	 * disabled waiting for user storage, so it can be re-applied later.
	 */
	private boolean m_attackButtonEnabled = false;
	
	/**
	 * Remaining cooldown in milliseconds shown in the toast; a nonzero m_toastLastUpdateTime means
	 * the countdown is active.
	 */
	private long m_toastTimer;
	private long m_toastLastUpdateTime;
	private long m_toastLastStrUpdateTime;
	/**
	 * Reused buffer for the toast and name texts, cleared before each use instead of allocating a
	 * new string.
	 */
	private StringBuilder m_stringBuilder;
	private String m_baseText;

	
	/**
	 * Loads the background through ResourceManager and computes the width ratio from that bitmap,
	 * so the ratio is ready before onFinishInflate scales the buttons.
	 */
	public MiniAttackDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_resources = context.getResources();
		m_connectionManager = ConnectionManager.GetInstance();
		m_player = Player.GetInstance();
		m_inventory = m_player.GetInventory();
		
		m_stringBuilder = new StringBuilder();

		Bitmap bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.mini_attack_dialog_background, false);
		BitmapDrawable background = new BitmapDrawable(bitmap);
		background.setTargetDensity(getResources().getDisplayMetrics());
		this.setBackgroundDrawable(background);
		
		// Example: a screen 1080 px wide and a bitmap 720 px wide give a ratio of 1.5.
		m_widthBackgroundRelation = (double) GameActivity.m_width / (double) bitmap.getWidth();
		
		m_availTextPixels = m_resources.getDimension(R.dimen.mini_attack_dialog_avail_text_pixels);
	}
	
	public void SetGameFrameView(GameFrameView gameFrameView) {
		m_gameFrameView = gameFrameView;
	}
	
	/**
	 * Called repeatedly from outside to tick the cooldown toast; the time step comes from
	 * System.currentTimeMillis rather than from the elapsed argument.
	 */
	public void Update(long elapsed) {
			
		if (m_toastLastUpdateTime != 0) {
			if (m_toastTimer > 0) {
				long currentTime = System.currentTimeMillis();
				// Subtracts the real time since the previous tick, so the countdown stays correct
				// even if ticks arrive unevenly.
				m_toastTimer -= currentTime - m_toastLastUpdateTime;
				m_toastLastUpdateTime = currentTime;
				
				// The toast text is rebuilt at most once a second, while the timer itself advances
				// on every tick.
				if (currentTime - m_toastLastStrUpdateTime >= 1000) {
					// Rounds the remaining milliseconds up to whole seconds, for example 1200 ms
					// gives (1200+999)/1000 = 2; a timer that just went to -200 gives 0, which
					// Math.max raises to 1.
					String strTimer = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, (m_toastTimer + 999) / 1000));
					
	        		m_stringBuilder.delete(0, m_stringBuilder.length());
	        		m_stringBuilder.append(m_baseText).append(strTimer);
	        		if (TQToast.IsShown()) {
	        			TQToast.UpdateText(m_stringBuilder);
	        			m_toastLastStrUpdateTime = currentTime;
	        		}
	        		else m_toastLastUpdateTime = 0;
				}

	    		if (!TQToast.IsShown()) m_toastLastUpdateTime = 0;
			}
				
			else
			{
				// The cooldown has run out, so the countdown stops and the toast is cancelled.
				m_toastLastUpdateTime = 0;
				TQToast.cancel();
			}
		}
	}
	
	/**
	 * Looks up the child views, wires the click handlers and scales four buttons. The maximize,
	 * inventory, attack, close and center-map handlers, and the info handler through OTHER_EVENT,
	 * first pass their click to TutorialManager while a tutorial runs, and act only if it accepts
	 * the event.
	 */
	@Override
	protected void onFinishInflate () {
		super.onFinishInflate();
		
		m_skullIconImage = (ImageView) findViewById(R.id.skullIconImage);
		
		m_enemyNameTextView = (TQTextView) findViewById(R.id.attackeNameTextView);
		m_enemyDetailsTextView = (TQTextView) findViewById(R.id.attackeDetailsTextView);
		
		m_attackTargetView = (TargetView) findViewById(R.id.attackTarget);
		
		m_defenseTargetView = (TargetView) findViewById(R.id.defenseTarget);
		
		m_maximizeButton = (ButtonView) findViewById(R.id.maximizeButton);
		m_maximizeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_MAXIMIZE)) {
					// The matching info request is sent first; the large panel opens with the
					// current defense and attack targets only if the send succeeded, and otherwise
					// dialog 6 is shown.
					GameObject.Type type = m_attackeeGameObject.GetType();
					if (type == GameObject.Type.CREATURE) {
						if (m_connectionManager.SendGetWorldCreatureInfoRequest(m_attackeeGameObject.GetId()))
							m_gameFrameView.OpenMaxAttackPanel(m_attackeeGameObject, m_defenseTargetView.GetTarget().getTarget(),
									m_attackTargetView.GetTarget().getTarget(), m_attackeeIsOutOfSight, "Mini-attack dialog");
						else m_gameFrameView.ShowDialog(6);
					} else {
						// User ids are sent as int, so the long id from the game object is
						// narrowed here.
						if (m_connectionManager.SendGetUserExInfoWithItemsRequest((int) m_attackeeGameObject.GetId()))
							m_gameFrameView.OpenMaxAttackPanel(m_attackeeGameObject, m_defenseTargetView.GetTarget().getTarget(),
									m_attackTargetView.GetTarget().getTarget(), m_attackeeIsOutOfSight, "Mini-attack dialog");
						else m_gameFrameView.ShowDialog(6);
					}
				}
			}
		});
		
		m_inventoryButton = (ButtonView) findViewById(R.id.inventoryButton);
		m_inventoryButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_INVENTORY)) {
					m_gameFrameView.OpenInventoryPanel("Mini-attack dialog");
				}
			}
		});
		
		m_attackButton = (ButtonView) findViewById(R.id.attackButton);
		// Attack handler: checks run in a fixed order and the first failing check shows its
		// message and stops, so only a living, visible, in-sight, in-range target with no cooldown
		// gets a request.
		m_attackButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_ATTACK)) {	
					// Without the player's own user info the attack is refused with dialog 6
					// before any other check.
					if (!m_gameFrameView.IsGotUserInfo()) {
						m_gameFrameView.ShowDialog(6);
					} else{
						// Expanded target pickers are collapsed by simulating a click, but only
						// when not animating, so the chosen targets are read from settled views.
						if (m_attackTargetView.IsExpanded() && !m_attackTargetView.IsAnimating())  {
	           				m_attackTargetView.performClick();
						}
	        			if (m_defenseTargetView.IsExpanded() && !m_defenseTargetView.IsAnimating())  {
	        				m_defenseTargetView.performClick();
	        			}
						// A positive cooldown starts the toast countdown; the fields set here are
						// what Update reads to refresh the remaining time.
						long coolDownTimer = m_gameFrameView.GetCoolDown();
						if (coolDownTimer > 0) {
							m_toastTimer = coolDownTimer;
							m_toastLastUpdateTime = System.currentTimeMillis();
							m_toastLastStrUpdateTime = m_toastLastUpdateTime;
							m_baseText = m_resources.getString(R.string.need_to_cooldown);
							
							String strTimer = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, (coolDownTimer + 999) / 1000));
							m_stringBuilder.delete(0, m_stringBuilder.length());
							m_stringBuilder.append(m_resources.getString(R.string.need_to_cooldown)).append(strTimer);
							TQToast.Show(m_stringBuilder, R.raw.error);
						} else if (m_player.GetHp() <= 0) {
							// Can't attack because you are dead.
							m_stringBuilder.delete(0, m_stringBuilder.length());
							m_stringBuilder.append(m_resources.getString(R.string.can_not_attack_you_are_dead));
							TQToast.Show(m_stringBuilder, R.raw.error);
						} else if (m_attackeeGameObject.GetHp() <= 0) {
							// Can't attack the dead
							m_stringBuilder.delete(0, m_stringBuilder.length());
							m_stringBuilder.append(m_resources.getString(R.string.can_not_attack_the_dead));
							TQToast.Show(m_stringBuilder, R.raw.error);
						} else if (m_attackeeGameObject.IsInvisible()) {
							// You can not attack an elf using the cloaking spell
							m_stringBuilder.delete(0, m_stringBuilder.length());
							m_stringBuilder.append(m_resources.getString(R.string.can_not_attack_elf_using_cloaking_spell));
							TQToast.Show(m_stringBuilder, R.raw.error);
						} else if (m_attackeeIsOutOfSight) {
							// Attackee is out of sight and therefore can't be attacked yet.
							TQToast.Show(m_resources.getString(R.string.attackee_out_of_sight), R.raw.error);
						} else {
							
							// With no equipped weapon the player's own attack range is used and
							// userItemId stays 0.
							int range = 0;
							long userItemId = 0;
							
							UserItem wpn = m_inventory.GetWeapon();
							if (wpn != null) {
								range = wpn.getRange();
								userItemId = wpn.getUserItemId();
						    } else {
								range = m_player.GetAttackRange();
						    }
							
							// A teleporting player is measured from the teleport point rather than
							// the current position.
							GeoPoint myLocation = m_player.GetGeoPoint();
							if(m_player.IsTeleporting()){
								myLocation = m_player.GetTeleportGeoPoint();
							}
							GeoPoint attackLocation = m_attackeeGameObject.GetGeoPoint();
							// For a user target, the teleport point or, when moving, the
							// destination point replaces the current location; creatures always
							// use their current point.
							if (m_attackeeGameObject.GetType() == GameObject.Type.USER) {
								if (m_attackeeGameObject.IsTeleporting()) {
									// If attackee is teleporting use teleport location.
									attackLocation = m_attackeeGameObject.GetTeleportGeoPoint();
								} else {
									// If attackee is not teleporting check if is moving.
									// If so then use destination location.
									GeoPoint destGeoPoint = ((UserObject) m_attackeeGameObject).GetDestinationGeoPoint();
									if (destGeoPoint != null) {
										attackLocation = destGeoPoint;
									}
								}
							}
							int distance = attackLocation.distanceTo(myLocation);
							
							// The comparison is >=, so a target exactly at the range limit counts
							// as out of range: range 50 and distance 50 shows dialog 3.
							if (distance >= range) {
								// Can't attack, attackee out of attack range
								m_gameFrameView.ShowDialog(3);
							}
							else {
								boolean ret = false;
								AttackTarget defenseTarget = m_defenseTargetView.GetTarget();
								AttackTarget attackTarget = m_attackTargetView.GetTarget();
								if(m_attackeeGameObject.GetType() == GameObject.Type.CREATURE){
									ret = m_connectionManager.SendAttackCreatureRequest(attackTarget, defenseTarget, userItemId, m_attackeeGameObject.GetId());
									if (ret){
										// The enemy id is stored with the send time only when the
										// request went out, and combat music mode starts at the
										// same moment.
										m_player.SetCreatureEnemyId(m_attackeeGameObject.GetId(), System.currentTimeMillis());
										
										MediaManager mediaManager = MediaManager.GetInstance(); 
										mediaManager.StartCombatMode();
									}
								} else {
									ret = m_connectionManager.SendAttackUserRequest(attackTarget, defenseTarget, userItemId, (int)m_attackeeGameObject.GetId());
									if (ret)
									{
										long lastBattleNonBotTime = System.currentTimeMillis();
										m_player.SetElfEnemyId(m_attackeeGameObject.GetId(), lastBattleNonBotTime);
																				
										MediaManager mediaManager = MediaManager.GetInstance();
										mediaManager.StartCombatMode();
									}
								}
								// A failed send shows dialog 6; a successful one disables
								// attacking through the frame view and passes the chosen targets
								// to it.
								if (!ret) {
									m_gameFrameView.ShowDialog(6);
								}
								else {
									m_gameFrameView.EnableAttacksButton(false);
									m_gameFrameView.SetDefenseAndAttackeTarget(defenseTarget.getTarget(), attackTarget.getTarget());
								}
							}
						}
					}
				}
			}
		});
		m_closeButton = (ButtonView) findViewById(R.id.closeButton);
		m_closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE)) {
					m_gameFrameView.CloseCurrentPanel();
				}
			}
		});
		
		// The info handler opens the creature or user info dialog only if its request was sent,
		// otherwise shows dialog 6.
		m_infoButton = (ButtonView) findViewById(R.id.infoButton);
		// if user --> send request and open user info dialog
		// if creature --> send request and open creature info dialog
		m_infoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT)) {
					if (GameObject.Type.CREATURE == m_attackeeGameObject.GetType()) {
						if (m_connectionManager.SendGetWorldCreatureInfoRequest(m_attackeeGameObject.GetId()))
							m_gameFrameView.OpenCreatureInfoDialog((WorldCreatureObject) m_attackeeGameObject, "Mini-attack dialog");
						else m_gameFrameView.ShowDialog(6);
					} else {
						if (m_connectionManager.SendGetUserExRequest((int) m_attackeeGameObject.GetId()))
							m_gameFrameView.OpenUserInfoDialog((UserObject) m_attackeeGameObject, "Mini-attack dialog");
						else m_gameFrameView.ShowDialog(6);					
					}
				}
			}
		});
		
		m_centerMapButton = (ButtonView) findViewById(R.id.centerMapButton);
		m_centerMapButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TutorialManager tutorialManager = TutorialManager.GetInstance();
				if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CENTER_MAP)) {
					// Delegates to the frame view's own center button instead of repeating its
					// logic; the event is logged through FlurryUtil only outside the tutorial.
					m_gameFrameView.GetCenterButton().performClick();
					if (!TutorialManager.GetInstance().IsRunning())
		    			FlurryUtil.LogEvent("Center map from mini-attack dialog.");
				}
			}
		});
		
		m_helpButton = (ButtonView) findViewById(R.id.questionButton);
		m_helpButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HelpDialog.ShowHelpDialog(3);
			}
		});
		
        // Scales the XML margin and width by the background ratio; the *= on int fields truncates,
        // so a margin of 15 with a ratio of 1.5 becomes 22.
        RelativeLayout.LayoutParams params;
		
		params = (LayoutParams) m_maximizeButton.getLayoutParams();
		params.leftMargin *= m_widthBackgroundRelation;
		params.width *= m_widthBackgroundRelation;
		m_maximizeButton.setLayoutParams(params);
		
		params = (LayoutParams) m_inventoryButton.getLayoutParams();
		params.leftMargin *= m_widthBackgroundRelation;
		params.width *= m_widthBackgroundRelation;
		m_inventoryButton.setLayoutParams(params);
		
		params = (LayoutParams) m_attackButton.getLayoutParams();
		params.leftMargin *= m_widthBackgroundRelation;
		params.width *= m_widthBackgroundRelation;
		m_attackButton.setLayoutParams(params);
		
		params = (LayoutParams) m_infoButton.getLayoutParams();
		params.leftMargin *= m_widthBackgroundRelation;
		params.width *= m_widthBackgroundRelation;
		m_infoButton.setLayoutParams(params);
	}
	
	/**
	 * Disabling always applies at once, but enabling reaches the button only after the inventory
	 * is initialized; the stored flag lets Init and OnUserStorageInit enable it later.
	 */
	public void EnableAttackButton(boolean enabled) {
		m_attackButtonEnabled = enabled;
		if (!enabled || m_inventory.IsInit()) {
			m_attackButton.setEnabled(enabled);
		}
	}
	
	/**
	 * Pushes target values from outside into the two pickers, for example after the large attack
	 * panel changed them.
	 */
	public void SetDefenseAndAttackTargets(int defenseTarget, int attackTarget) {
		m_defenseTargetView.SetTarget(defenseTarget);
		m_attackTargetView.SetTarget(attackTarget);
	}
	
	/**
	 * Logs a target switch only when a different target replaces an existing one outside the
	 * tutorial; when the view is not shown the new target is only stored and the labels are not
	 * refreshed here.
	 */
	public void SetAttackee(MultiBearingGameObject attackee) {
		if (m_attackeeGameObject != null && m_attackeeGameObject != attackee && !TutorialManager.GetInstance().IsRunning())
			FlurryUtil.LogEvent("Switch target in mini attack dialog.");
		
		m_attackeeGameObject = attackee;
		
		if (isShown()) {
			Init();
		}
	}
	
	/**
	 * Requires a non-null attackee. Resets out-of-sight, fills the name and details, and gates the
	 * buttons on the inventory: until user storage arrives, attack, inventory and maximize stay
	 * disabled and a storage request is sent with a progress bar.
	 */
	public void Init() {
		m_attackeeIsOutOfSight = false;
		
		// Update attackee name
		m_stringBuilder.delete(0, m_stringBuilder.length());
		// The full name is written first; UpdateLevelAndDistance then shortens it to fit beside
		// the details text.
		m_stringBuilder.append(m_resources.getString(R.string.enemy)).append(m_attackeeGameObject.GetName());
		m_enemyNameTextView.setText(m_stringBuilder);
		
		// Update target level and distance
		UpdateLevelAndDistance();
		
		// If you didn't yet get user storage, then don't allow
		// you yet to open inventory or attack.
		if (!m_inventory.IsInit()) {
			// Disable buttons
			m_attackButton.setEnabled(false);
			m_inventoryButton.setEnabled(false);
			m_maximizeButton.setEnabled(false);

			// send user storage request, and in the meantime
			// open progress bar for user
			if (m_connectionManager.SendGetUserStorage())
				m_gameFrameView.SetProgressBarVisibility(View.VISIBLE);
		}
		else {
			// User storage is already initialized; re-enable the buttons.
			if (m_attackButtonEnabled)
				m_attackButton.setEnabled(true);
			m_inventoryButton.setEnabled(true);
			m_maximizeButton.setEnabled(true);
		}
	}
	
	/**
	 * Swaps in a fresh object for the target, for example after a position update, and clears
	 * out-of-sight without re-running the button gating in Init.
	 */
	public void UpdateAttackeeObjectGameObject(MultiBearingGameObject targetGameObject) {
		m_attackeeGameObject = targetGameObject;
		m_attackeeIsOutOfSight = false;
		UpdateLevelAndDistance();
	}
	
	/**
	 * Refreshes the details only when the user who levelled up is the current target; creature
	 * targets and other users are ignored.
	 */
	public void OnUserLevelUp(int userId, int level) {
		if (m_attackeeGameObject != null) {
			if(m_attackeeGameObject.GetType() == GameObject.Type.USER) {
				if (m_attackeeGameObject.GetId() == userId) {
					UpdateLevelAndDistance();
				}
			}
		}
	}
	
	/**
	 * Returns -1 when no target is set, and null from the type getter below in the same case.
	 */
	public long GetCurrentAttackeeId() {
		if (m_attackeeGameObject != null) {
			return m_attackeeGameObject.GetId();
		}
		else return -1;
	}
	
	public GameObject.Type GetCurrentAttackeeType() {
		if (m_attackeeGameObject != null) {
			return m_attackeeGameObject.GetType();
		}
		else return null;
	}
	
	/**
	 * Answer to the storage request sent in Init: hides the progress bar and re-enables the
	 * buttons, the attack button only if the stored flag allows it.
	 */
	public void OnUserStorageInit() {
		m_gameFrameView.SetProgressBarVisibility(View.GONE);
		
		// User storage is now initialized, so the buttons
		// can be used again.
		if (m_attackButtonEnabled)
			m_attackButton.setEnabled(true);
		m_inventoryButton.setEnabled(true);
		m_maximizeButton.setEnabled(true);
	}
	
	/**
	 * Acts only for a response about the current user target whose attacker is this player; other
	 * responses are ignored.
	 */
	public void OnAttackUserResponse(AttackUserResponse attackUserResponse) {
		if ((m_attackeeGameObject.GetType() == GameObject.Type.USER) &&
			(m_attackeeGameObject.GetId() == attackUserResponse.getAttackeeId()) &&
			(attackUserResponse.getAttackerId() == m_player.GetId())) {
			
			// The weapon's item id as a string, or "0" when unarmed, is passed to both the victory
			// dialog and the achievement event.
			String userItemType = "0";
			UserItem wpn = m_inventory.GetWeapon();
			if (wpn != null) userItemType = String.valueOf(wpn.getItemId());
			
			// A kill needs positive damage and remaining HP at or below zero; any other result
			// counts as an ordinary attack for achievements.
			if ((attackUserResponse.getDamage() > 0) && (attackUserResponse.getRemainHp() <= 0)) {
				// You killed your enemy.
				if (m_attackeeGameObject != null) {
					// Get earned xp.
					int earnedXp = attackUserResponse.getXp();
					
					// Get earned ep, capped by the player's missing ep.
					int earnedEp = attackUserResponse.getEp();
					// Earned EP is capped by the player's missing EP: max 100, current 90 and 25
					// earned gives 10.
					earnedEp = Math.min(earnedEp, m_player.GetMaxEp() - m_player.GetEp());
        			
					GameObject.Type target_type = m_attackeeGameObject.GetType();
		            long target_id = m_attackeeGameObject.GetId();
		            String target_name = m_attackeeGameObject.GetName();
					
					m_gameFrameView.ShowWinningBattleDialog(target_type, target_id, target_name ,earnedXp, earnedEp, m_attackeeGameObject, userItemType, false, null);
				}
			} else {
                // This branch casts the target to UserObject to read gender and race for the
                // ATTACK_ELF event.
                UserObject user = (UserObject) m_attackeeGameObject;
                String genderStr = Consts.GetElfGenderString(user.GetGender());
                String raceStr = Consts.GetElfRaceString(user.GetRaceType());
                
                AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_ELF, genderStr, raceStr, userItemType);
			}
		}
	}
	
	/**
	 * Creature counterpart of OnAttackUserResponse, with the same filtering and EP cap, that also
	 * passes the response's world items to the victory dialog.
	 */
	public void OnAttackCreature(AttackCreatureResponse attackCreatureResponse) {
		if ((m_attackeeGameObject.GetType() == GameObject.Type.CREATURE) &&
			(m_attackeeGameObject.GetId() == attackCreatureResponse.getWorldCreatureId()) &&
			(attackCreatureResponse.getAttackerId() == m_player.GetId()))	{
			
			String userItemType = "0";
			UserItem wpn = m_inventory.GetWeapon();
			if (wpn != null) userItemType = String.valueOf(wpn.getItemId());
			
			if ((attackCreatureResponse.getDamage() > 0) && (attackCreatureResponse.getRemainHp() <= 0)){
				// You killed your enemy.
				// Get earned xp
				if (m_attackeeGameObject != null) {
					int earnedXp = attackCreatureResponse.getXp();
					int earnedEp = attackCreatureResponse.getEp();
					earnedEp = Math.min(earnedEp, m_player.GetMaxEp() - m_player.GetEp());
					GameObject.Type target_type = m_attackeeGameObject.GetType();
		            long target_id = m_attackeeGameObject.GetId();
		            String target_name = m_attackeeGameObject.GetName();
					m_gameFrameView.ShowWinningBattleDialog(target_type, target_id, target_name ,earnedXp, earnedEp, m_attackeeGameObject, userItemType, false, attackCreatureResponse.getWorldItems());
				}
			} else {
                // Creature and image ids go to the ATTACK_CREATURE achievement event as strings.
                String creatureId = String.valueOf(((WorldCreatureObject)m_attackeeGameObject).GetCreatureId());
                String imageId = String.valueOf(((WorldCreatureObject)m_attackeeGameObject).GetImageId());
                AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.ATTACK_CREATURE, creatureId, imageId, userItemType);
			}
		}
	}
	
	/**
	 * Teardown: frees the backgrounds, recycles buttons and target views, and nulls the
	 * references, so any later call that uses these fields throws NullPointerException.
	 */
	public void Recycle() {
		View view = (View) findViewById(R.id.miniAttackDialogLayout);
		Recycler.RecycleViewBackground(view);
		this.setBackgroundDrawable(null);
		// Recycle buttons
		if (m_attackButton != null) {
			m_attackButton.Recycle();
			m_attackButton = null;
		}
		if (m_inventoryButton != null) {
			m_inventoryButton.Recycle();
			m_inventoryButton = null;
		}
		if (m_maximizeButton != null) {
			m_maximizeButton.Recycle();
			m_maximizeButton = null;
		}
		if (m_infoButton != null) {
			m_infoButton.Recycle();
			m_infoButton = null;
		}
		if (m_closeButton != null) {
			m_closeButton.Recycle();
			m_closeButton = null;
		}
		if (m_centerMapButton != null) {
			m_centerMapButton.Recycle();
			m_centerMapButton = null;
		}
		if (m_helpButton != null) {
			m_helpButton.Recycle();
			m_helpButton = null;
		}
		m_inventory = null;
		m_attackeeGameObject = null;
		// Recycle target views
		if (m_attackTargetView != null) {
			m_attackTargetView.Recycle();
			m_attackTargetView = null;
		}
		if (m_defenseTargetView != null) {
			m_defenseTargetView.Recycle();
			m_defenseTargetView = null;
		}
		m_connectionManager = null;
		m_attackeeGameObject = null;
		m_player = null;
		m_gameFrameView = null;
		m_stringBuilder = null;
	}
	
	/**
	 * Marks the target as out of sight and redraws the details line immediately with the
	 * out-of-sight text.
	 */
	public void SetAttackeeIsOutOfSight() {
		m_attackeeIsOutOfSight  = true;
		UpdateLevelAndDistance();
	}
	
	/**
	 * Rebuilds the details text and skull icon, then ellipsizes the enemy name into the pixels
	 * that remain; it requires a non-null target and player.
	 */
	public void UpdateLevelAndDistance() {

		int attackeeLevel = m_attackeeGameObject.GetLevel();

		// Update level and distance
		if (m_attackeeIsOutOfSight) {
			String targetOutOfSightStr = "(" + m_resources.getString(R.string.out_of_sight) + ", " + m_resources.getString(R.string.user_info_level) + attackeeLevel + ")";
			m_enemyDetailsTextView.setText(targetOutOfSightStr);
		} else {
			// Uses the same location rules as the attack handler, so the distance shown matches
			// the one the range check sees.
			GeoPoint myLocation = m_player.GetGeoPoint();
			if(m_player.IsTeleporting()){
				 myLocation = m_player.GetTeleportGeoPoint();
			}
			GeoPoint attackLocation = m_attackeeGameObject.GetGeoPoint();
			if (m_attackeeGameObject.GetType() == GameObject.Type.USER) {
				if (m_attackeeGameObject.IsTeleporting()) {
					// If target is teleporting use teleport location.
					attackLocation = m_attackeeGameObject.GetTeleportGeoPoint();
				} else {
					// If target is not teleporting check if is moving.
					// If so then use destination location.
					GeoPoint destGeoPoint = ((UserObject) m_attackeeGameObject).GetDestinationGeoPoint();
					if (destGeoPoint != null) {
						attackLocation = destGeoPoint;
					}
				}
			}
			int distance = myLocation.distanceTo(attackLocation);
			String distanceTxt = Formatter.ConvertDistanceToString(distance);
			
			m_enemyDetailsTextView.setText("(" + distanceTxt + ", " + m_resources.getString(R.string.user_info_level) + attackeeLevel + ")");
		}
		
		// Measures the details text in pixels so the name can take only what is left.
		float enemyDetailsWidth = m_enemyDetailsTextView.getPaint().measureText(m_enemyDetailsTextView.getText().toString());
		
		// Update the skull image according to the level of the enemy
		int levelDiff = attackeeLevel - m_player.GetLevel();
		// Skull art grows with how many levels the target is above the player: 1 to 4 pick
		// skull_01 to skull_04, 5 or more use skull_05, and an equal or lower level hides the
		// icon.
		if (levelDiff > 0) {
			int imageId;
			
			if (levelDiff == 1)
				imageId = R.drawable.skull_01;
			else if (levelDiff == 2)
				imageId = R.drawable.skull_02;
			else if (levelDiff == 3)
				imageId = R.drawable.skull_03;
			else if (levelDiff == 4)
				imageId = R.drawable.skull_04;
			else imageId = R.drawable.skull_05;
			
			Drawable drawable = m_resources.getDrawable(imageId);
			m_skullIconImage.setImageDrawable(drawable);
			m_skullIconImage.setVisibility(View.VISIBLE);
			
			// A visible skull's intrinsic width also comes out of the name's space.
			enemyDetailsWidth += drawable.getIntrinsicWidth();
		}
		else {
			m_skullIconImage.setVisibility(View.GONE);
			m_skullIconImage.setImageDrawable(null);
		}
		
		// Example: a budget of 400 px, details of 150 px with a 30 px skull, and an 80 px help
		// button leave 140 px for the name, with any excess cut at the end.
		CharSequence text = TextUtils.ellipsize(m_enemyNameTextView.getText(), m_enemyNameTextView.getPaint(), 
				m_availTextPixels - enemyDetailsWidth - m_helpButton.getWidth(), TextUtils.TruncateAt.END);
		m_enemyNameTextView.setText(text);
	}
	
	/**
	 * Ends the timed FlurryUtil event for the open dialog when the view is hidden with GONE
	 * outside the tutorial, then applies the visibility as usual.
	 */
	@Override
	public void setVisibility (int visibility) {
		if (View.GONE == visibility && !TutorialManager.GetInstance().IsRunning()) {
			FlurryUtil.EndTimedEvent("Open mini attack dialog.");
		}
		super.setVisibility(visibility);
	}
}
