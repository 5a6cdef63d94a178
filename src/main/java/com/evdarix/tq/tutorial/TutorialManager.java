/*
 * Runs a scripted, offline tutorial that stands in for the game server. Send intercepts outgoing
 * requests and stores one prepared reply in the shared m_responseMessage, m_responseMessageId and
 * m_responseMessageDelay slot. Update counts that delay down each frame, hands the reply to the
 * listener as if it had arrived, and then advances the phase according to which reply it was.
 * OnEvent filters UI events so only those the current phase expects pass, and
 * setCurrentTutorialPhase sets the message window, aims the animated arrow and moves the overlay
 * view between the game frame and open dialogs. Init builds all fake players, items, creature and
 * store data and must run before Start, which wipes the live game and opens WELCOME;
 * finishTutorial undoes Start and reconnects to the real server. Only one reply is held at a time,
 * so a newer one replaces any reply still waiting.
 */
package com.evdarix.tq.tutorial;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.GetUserStorageResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldItem;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;
import com.evdarix.tq.DatabaseManager;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.protocol.ArmorInfo;
import com.evdarix.tq.protocol.ArmorInfo.ArmorType;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.protocol.Creature;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.Gender.GenderEnum;
import com.evdarix.tq.protocol.Item;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.ItemSlot.ItemSlotEnum;
import com.evdarix.tq.protocol.ItemType;
import com.evdarix.tq.protocol.ItemType.ItemTypeEnum;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.RaceType.RaceTypeEnum;
import com.evdarix.tq.protocol.ResponseAttackTarget;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.SpellType.SpellTypeEnum;
import com.evdarix.tq.protocol.StoreItem;
import com.evdarix.tq.protocol.UserExInfoItem;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.WorldCreatureState;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import java.util.Map;
import java.util.Vector;
import com.evdarix.tq.Inventory;
import com.evdarix.tq.LastAttackers;
import com.evdarix.tq.LastKills;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.utils.LocationCalc;
import org.osmdroid.views.MapView;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.ScanResponse;
import android.widget.RelativeLayout.LayoutParams;
import com.evdarix.tq.protocol.ArenaInfo;
import com.evdarix.tq.protocol.AttackCreatureRequest;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.Bearing.bearingEnum;
import com.evdarix.tq.protocol.BuyItemResponse;
import com.evdarix.tq.protocol.DigRequest;
import com.evdarix.tq.protocol.GetArenasResponse;
import com.evdarix.tq.protocol.HotSpot;
import com.evdarix.tq.protocol.LeaveArenaRequest;
import com.evdarix.tq.protocol.LeaveArenaResponse;
import com.evdarix.tq.protocol.MiniTeleportationRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.ScanCreaturesResponse;
import com.evdarix.tq.protocol.ScanItemsResponse;
import com.evdarix.tq.protocol.ScanRequest;
import com.evdarix.tq.protocol.TeleportToArenaResponse;
import com.evdarix.tq.protocol.UpdateStorageResponse;
import com.evdarix.tq.protocol.UseSpellResponse;
import org.osmdroid.views.MapView.Projection;
import android.app.Dialog;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.dialog.StoreDialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.ViewportUserLoggedIn;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Drives the scripted tutorial as a phase state machine. OnEvent accepts only the events the
 * current phase expects and moves to the next phase, and some phases also queue a scripted server
 * reply in the m_responseMessage fields.
 *
 * Drives the tutorial phases. It delivers prepared responses to the listener as if the server sent
 * them, after a delay, and then moves to the next phase based on each response.
 *
 * Drives the scripted tutorial. Each phase sets a message, points an animated arrow at a control
 * or map spot, and moves the overlay view between the game frame and open dialogs. It also builds
 * fake users and a prepared protocol message for the later phases.
 *
 * Tracks the current tutorial phase and draws a guiding arrow over the game frame.
 */
public class TutorialManager {

	private static int[] $SWITCH_TABLE$com$evdarix$tq$tutorial$TutorialManager$TutorialPhase;

	private static final String TAG = "TutorialManager";

	private static final int		NUMBER_OF_STEPS 					= 15;
	
	/**
	 * Negative ids mark the fake objects built in Init, and the same values also appear as
	 * literals in the messages. For example, -4 is the goblin in the world creature, the creature
	 * info reply and each attack reply, and -3 is the gold hot spot, the gold world item and its
	 * pick reply.
	 */
	private static final long 		WORLD_ITEM_ID 						= -3;
	private static final long		SECOND_WORLD_ITEM_ID 				= -5;
	private static final int 		WORLD_CREATURE_ID					= -4;
	private static final int		CREATURE_ID							= 1;
	private static final int		SECOND_USER_ID						= -8;
	private static final int 		USER_ID 							= -7;
	private static final int 		PICK_ITEM_USER_ITEM_ID 				= -6;
	private static final int		INVENTORY_USER_ITEM_ID				= -1;

	private static final int		INVENTORY_ITEM_ID					= 1000;
	private static final int 		MINOR_RESURRECTION_ITEM_ID 			= 1003;
	private static final int 		MINOR_TELEPORTATION_ITEM_ID 		= 1008;

	private static final int 		MINOR_INSTANT_RESURRECTION_ITEM_ID 	= 1703;
	
	/**
	 * -9 is the user item id of m_resurrectionUserItem and of the resurrection UseSpellResponse.
	 * -10 is the user item id of m_teleportationUserItem.
	 */
	public static final int 		RESURRECTION_USER_ITEM_ID			= -9;
	public static final int 		TELEPORTATION_USER_ITEM_ID			= -10;

	private static final int		ARROW_NUM_OF_FRAMES					= 4;
	private static final int 		ARROW_FPS							= 7;
	
	/**
	 * Backing field for GetInstance. finishTutorial sets it back to null, so the next GetInstance
	 * call creates a fresh manager, and that manager needs Init again before Start.
	 */
	protected static TutorialManager 				m_instance = null;
	
	/**
	 * Receives every fake message through OnMessageReceived, whether it comes from Start, Send or
	 * Update. It also gets OnDisconnected when the tutorial ends. Update keeps a reply queued
	 * while this is null.
	 */
	private ConnectionManager.Listener 			 	m_listener;
	
	/**
	 * Chooses which of the two timed analytics events Start begins and finishTutorial ends, so
	 * both calls use the same event name.
	 */
	private boolean								 	m_startedAfterCreate;
	// The current tutorial phase
	private TutorialPhase							m_currentPhase;
	
	
	/**
	 * Used to build the exit confirmation dialog. When the tutorial ends it also reports the
	 * finish and shows the connection progress dialog.
	 */
	private GameActivity 						 	m_gameActivity;	
	// The GameFrame View
	private GameFrameView						 	m_gameFrameView;
	/**
	 * Fake arena with id 1, the only one with real bounds. Its center is the anchor for both fake
	 * users and the teleport spawn point: latitude (27.975818 + 27.993818) / 2 = 27.984818 and
	 * longitude (86.912876 + 86.933296) / 2 = 86.923086.
	 */
	private Arena									m_arena;
	private Resources								m_resources;
	/**
	 * Set true by Start and false by finishTutorial. SetIsRunning lets other code change it
	 * directly.
	 */
	private boolean									m_isRunning;
	
	/**
	 * Two location updates that are delivered one after the other. Update compares the delivered
	 * message with m_updateUserLocation by reference to decide whether the second one still has to
	 * follow.
	 */
	private UpdateUserLocation						m_updateUserLocation;
	private UpdateUserLocation						m_updateSecondsUserLocation;
	
	/**
	 * Fake attacker and fake bystander. They are first built in SELL_ITEM_SELECT_ITEM and rebuilt
	 * at arena positions when the resurrection step completes. The attack replies read m_user, so
	 * one of those steps must run before any of them.
	 */
	private User									m_user;
	private User									m_secondUser;
	// The second tutorial user and the second item location
	private User.Builder							m_secondUserBuilder;
	// UserBuilder to create the user that we are attacking in tutorial
	private User.Builder							m_userBuilder;
	
	//User info response message
	private GetUserInfoResponse						m_userInfoResponse;
	
	/**
	 * Built only on the first scan request, once the creature's position is known. The creature
	 * info reply, the Next-button counter attack and every attack reply read it, so none of those
	 * may happen before that scan.
	 */
	private GetWorldCreatureInfoResponse 			m_worldCreatureInfoResponse;
	/**
	 * Holds the goblin's fixed stats from Init. The first scan adds latitude and longitude and
	 * builds m_worldCreatureInfoResponse from it.
	 */
	private GetWorldCreatureInfoResponse.Builder 	m_worldCreatureInfoResponseBuilder;
	//User storage response message builder.
	private GetUserStorageResponse.Builder 			m_userStorageResponseBuilder;
	
	// The Tutorial window
	private TutorialWindow							m_tutorialWindow;
	/**
	 * Full-size transparent overlay that draws the arrow. It is moved between m_gameFrameView and
	 * dialog windows. A view can have only one parent, so each move needs it detached from the old
	 * parent first.
	 */
	private TutorialView							m_tutorialView;
	/**
	 * Cooldown placed in every AttackCreatureResponse that Send builds.
	 */
	private int										m_weaponAttackInterval = 5;

	// Flag to tell if we have to notify TutorialView for invalidation. We have to
	// do this when the TutorialView i need to draw over a specific dialog view
	private boolean									m_needToInvalidateView;
	/**
	 * Start saves the user's mini attack dialog and last enemies tab settings here before forcing
	 * tutorial values. finishTutorial writes them back.
	 */
	private boolean									m_showMiniAttackDialog;
	private boolean									m_openLastEnemiesTab;

	/**
	 * The goblin as drawn on the map. Send sets its coordinates from m_creatureGeoPoint each time
	 * a later scan box contains the creature.
	 */
	private WorldCreature.Builder 					m_worldCreatureBuilder;
	/**
	 * Gold pile. The dig reply includes it, at m_itemGeoPoint's coordinates, when a dig lands on
	 * the spot after the first dig.
	 */
	private WorldItem.Builder 						m_worldItemBuilder;
	/**
	 * Bronze cuirass on the map. The first scan sets its coordinates to m_secondItemGeoPoint, and
	 * onCloseWinDialog builds it into a viewport reply.
	 */
	private WorldItem.Builder 						m_secondWorldItemBuilder;
	/**
	 * Reply to the buy request in TELEPORT_BUY_ITEM_BUY. The item sits in storage cell (1, 0).
	 */
	private UserItem								m_teleportationUserItem;
	/**
	 * Returned for every item info request, whatever item id the request names.
	 */
	private GetItemInfoResponse						m_secondItemInfoResponse;
	/**
	 * The pick reply is chosen by phase. In PICK_ITEM_SELECT_ITEM it grants the gold. In
	 * ITEM_INFO_DIALOG the second reply is used, which puts user item -6 into storage cell (0, 0).
	 */
	private PickItemResponse						m_pickItemResponse;
	private PickItemResponse						m_secondePickItemResponse;
	/**
	 * Reply to the buy request in STORE_DIALOG_BUY. The item is placed in storage cell (0, 0).
	 */
	private UserItem								m_resurrectionUserItem;
	
	// Bounding box of the items hot spot
	private BoundingBoxE6							m_hotSpotBoundingBox;
	// The first item GeoPoint pos
	private GeoPoint 								m_itemGeoPoint;
	/**
	 * Cuirass position, set on the first scan 0.5 km beyond the creature along the same bearing
	 * from the player.
	 */
	private GeoPoint 								m_secondItemGeoPoint;
	/**
	 * Target of the last mini teleport request. In the closer-to-creature phase, MAP_CENTERED
	 * moves it toward the creature and aims the arrow there.
	 */
	private GeoPoint								m_teleportationGeoPoint;
	// The creature GeoPoint pos
	private GeoPoint								m_creatureGeoPoint;
	

	// UserExInfoResponseBuilder to create a user that we are attacking in tutorial
	private GetUserExInfoResponse.Builder 			m_userExInfoResponseBuilder;
	
	/**
	 * Localized name shared by the map creature, its stats and the counter attack message.
	 */
	private String									m_creatureName;
	
	private boolean									m_firstDig; //Used to determine if this is the first time the user digs
	
	/**
	 * Text of the toast shown when OnEvent rejects an event.
	 */
	private String									m_errorMessage;
	
	/**
	 * Arrow rotation in degrees. Phases set 0, 90, 180 or 270.
	 *
	 * Degrees, as taken by Canvas.rotate.
	 */
	private float									m_rotateAngle;
	
	// Animated arrow 2D
	private Bitmap									m_2dArrow;
	// Animated arrow 3D
	private Bitmap									m_3dArrow;
	// The animated arrow to point on specific point on the phase
	private AnimatedSprite							m_animatedArrow;
	/**
	 * Read by TutorialView.onDraw. Update also reads it and animates the sprite only while it is
	 * true.
	 */
	private boolean									m_drawArrow;

	/**
	 * Sells user item -6, the cuirass, for 50 gold, which is its gold value.
	 */
	private SellItemResponse						m_sellItemResponse;	
	private boolean									m_firstScanRequest; //Used to determine if this is the first time the user requests a scan
	/**
	 * The six spell store items, answered to every store items request.
	 */
	private GetStoreItemsResponse					m_getStoreItemsResponse;
	/**
	 * Attacker details with a single item, id 102, in the right hand. Its delivery moves the
	 * tutorial to SWITCH_TO_MINI_ATTACK_DIALOG.
	 */
	private GetUserExInfoWithItemsResponse			m_userExInfoWithItemsResponse;
	// Map location the tutorial moves to
	private GeoPoint								m_targetGeoPoint;
	private long 									m_startTime; //start time in millis.
	// Target zoom level of the map
	private int 									m_targetZoomLevel = -1;
	/**
	 * Update subtracts each frame's elapsed time and delivers the reply on the first call that
	 * finds it at or below zero, so 0 means the next Update. For example, 300 with 16 ms frames
	 * leaves 12 after 18 calls and -4 on the 19th, which delivers it.
	 */
	private long									m_responseMessageDelay; //stores the delay for the response message.
	/**
	 * -1 while nothing is queued. After delivery, Update uses this id to decide how the phase
	 * advances.
	 */
	private int										m_responseMessageId;
	/**
	 * A queued reply is set as a group (message, id and delay) and always gets both an id and a
	 * delay of 300 together.
	 *
	 * Prepared message together with its id in m_responseMessageId. Both are set only in the
	 * SELL_ITEM phases.
	 */
	private AbstractOutputWriter 								m_responseMessage;
	//The m_savedState field is used to save pre-tutorial state of action state.
	private GameFrameView.State						m_savedState;	
	private boolean									m_buyAndUseFinished; //Used to determine that the user has bought and used the first item

	
	/**
	 * Instances come only from GetInstance. The check refuses to build a second manager while
	 * m_instance is still set.
	 */
	private TutorialManager() {
			
		if(m_instance != null) {
			throw new IllegalStateException("Already instantiated");
		}	
	}
	
	/**
	 * Creates the manager lazily on the first call, and again after finishTutorial has cleared
	 * m_instance.
	 */
	public static TutorialManager GetInstance() {
		
		if (m_instance == null) {
			m_instance = new TutorialManager();			
		}
		
		return m_instance;
	}

	/**
	 * Stores the collaborators, attaches the overlay, wires the tutorial window buttons and builds
	 * every fake message the tutorial will answer with. Start, Send and Update all read what this
	 * sets, so it has to run first.
	 */
	public void Init(GameActivity gameActivity, GameFrameView gameFrameView, 
			ConnectionManager.Listener listener)
	{
		m_gameActivity = gameActivity;
		m_listener = listener;
		
		Context context = m_gameActivity.getApplicationContext();
        m_resources = context.getResources();
        m_errorMessage = m_resources.getString(R.string.error_message);
        
        m_gameFrameView = gameFrameView;
        m_tutorialView = new TutorialView(context);
        // The overlay covers the whole game frame. It starts disabled (see TutorialView), so it
        // ignores touches until CREATURE_INFO_SENSE_RANGE enables it.
        m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
        m_tutorialWindow = new TutorialWindow(context);
        // The maximum matches the "/15" written to the exit analytics. IncProgress here shows the
        // first step before any phase has run.
        m_tutorialWindow.SetProgressMax(15);
        m_tutorialWindow.IncProgress();
		// Outside FINISH, the exit button asks for confirmation and logs how far the user got
		// before ending. In FINISH it logs completion and ends at once.
		m_tutorialWindow.SetExitButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (TutorialPhase.FINISH != m_currentPhase)
				{
					new TQDialog.Builder(m_gameActivity)
						.SetMessage(m_resources.getString(R.string.exit_tutorial_message))
						.SetPositiveButton(R.drawable.yes_btn, 
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										Map<String, String> parameters = FlurryUtil.GetClearedMap();
										// Progress as "step/15". For example, six increments after
										// the initial one give "7/15".
										parameters.put("phase", (new StringBuilder(Integer.toString(m_tutorialWindow.GetCurrentProgress())).append("/").append(15)).toString());
										// Elapsed milliseconds divided by 1000 give whole seconds,
										// so 95000 ms becomes 95.
										parameters.put("time", Formatter.ConvertElapsedTimeWithDaysToString((System.currentTimeMillis() - m_startTime)/1000));
										FlurryUtil.LogEvent("Exit tutorial before finish.", parameters);
										
										// finishTutorial closes every tutorial dialog, restores
										// the game frame and reconnects. The confirmation dialog
										// is dismissed afterwards.
										finishTutorial();
                                        dialog.dismiss();
                                    }
                                }
			            )
			            .SetNegativeButton(R.drawable.no_btn, 
		            		new DialogInterface.OnClickListener() 
			            	{
			            		public void onClick(DialogInterface dialog, int id) 
			            		{
			            			dialog.dismiss();
			                    }
                            }
                        )
                        .Show();
				}
				else
				{
					Map<String, String> parameters = FlurryUtil.GetClearedMap();
					parameters.put("time", Formatter.ConvertElapsedTimeWithDaysToString((System.currentTimeMillis() - m_startTime)/1000));
					FlurryUtil.LogEvent("Finish tutorial.", parameters);
					
					finishTutorial();
				}
			}
		});
		
		// Handles the phases that offer a Next button. newPhase stays null for cases that change
		// phase by other means, such as helper methods or queued replies.
		m_tutorialWindow.SetNextButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TutorialPhase newPhase = null;
				
				switch (m_currentPhase)
				{
				// WELCOME: Next and the window are hidden. The next phase,
				// SCAN_FOR_ITEMS_SELECT_STATE, shows the window again at the top.
				case WELCOME:
					newPhase = TutorialPhase.SCAN_FOR_ITEMS_SELECT_STATE;
					m_tutorialWindow.SetNextButtonVisibility(View.GONE);
					m_tutorialWindow.dismiss();
					break;
				// Ends the sense-range step the same way as the close button and a tap on the
				// arrow do, then moves on to digging.
				case CREATURE_INFO_SENSE_RANGE:
					m_gameFrameView.CloseCurrentPanel();
					onCloseCreatureInfoDialog();
					break;
				case ATTACK_DIALOG_DESCRIPTION:
					newPhase = TutorialPhase.ATTACK_SELECT_DEFENSE_TARGET;
					m_tutorialWindow.SetNextButtonVisibility(View.GONE);
					break;
				// Queues the goblin's counter attack without setting a delay, so Update delivers
				// it on its next call. The WORLD_CREATURE_ATTACK_FINISHED event that follows leads
				// to INVENTORY_OPEN_INVENTORY.
				case ATTACK_TIMER_DESCRIPTION:
					m_drawArrow = false;
					Player player = Player.GetInstance();
					// Uses the creature's maximum damage, 3 from Init, so a player at the starting
					// 20 hp is reported with 17 remaining.
					int damage = m_worldCreatureInfoResponse.getCreature().getMaxDamage();
					
					m_responseMessage = WorldCreatureAttack.newBuilder()
						.setCreatureId(1)
						.setName(m_creatureName)
						.setAttackeeId((int)player.GetId())
						.setAttackTarget(ResponseAttackTarget.newBuilder()
								.setTarget(ResponseAttackTarget.AttackTargetEnum.HEAD)
								.build())
						.setDamage(damage)
						.setIsAttackBlocked(false)
						.setLatitude(m_creatureGeoPoint.GetLatitude())
						.setLongitude(m_creatureGeoPoint.GetLongitude())
						.setRemainHp(player.GetHp() - damage)
						.setWorldCreatureId(-4)
						.build();
					m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.WORLD_CREATURE_ATTACK;
					m_tutorialWindow.dismiss();
					// Next stays disabled until WIN_BATTLE_DIALOG enables it again in the case
					// where no winning dialog is found.
					m_tutorialWindow.SetNextButtonEnabled(false);
					break;
				// Reached when WIN_BATTLE_DIALOG found no dialog and showed Next instead of
				// pointing at the dialog's close button.
				case WIN_BATTLE_DIALOG:
					m_gameFrameView.CloseWinningBattleDialog();
					onCloseWinDialog();
					break;
				// FINISH turns Next into a start button. Pressing it logs completion and ends the
				// tutorial, as the exit button does in this phase.
				case FINISH:
					Map<String, String> parameters = FlurryUtil.GetClearedMap();
					parameters.put("time", Formatter.ConvertElapsedTimeWithDaysToString((System.currentTimeMillis() - m_startTime)/1000));
					FlurryUtil.LogEvent("Finish tutorial.", parameters);
					
					finishTutorial();
					break;
				default:
					break;
				}

				// Only the WELCOME and attack dialog description cases set newPhase. The other
				// cases act directly or leave the change to a queued reply.
				if (null != newPhase)
				{
					setCurrentTutorialPhase(newPhase);
				}
			}
		});
        
        // Nothing is queued until Send or a phase sets a reply.
        m_responseMessage = null;
        m_responseMessageId = -1;
        m_responseMessageDelay = 0;
        
        // Stored name and home coordinates, read as text. Missing or empty values fall back below.
        DatabaseManager db = DatabaseManager.GetInstance();
        String userName = db.Select("UserName");
        String strLatitude = db.Select("latitude");
        String strLongitude = db.Select("longitude");
        
        
        // The name falls back to the player's name, then to a fixed name, so the fake profile
        // never has an empty name.
        if ((null == userName) || ("".equals(userName)))
        {
        	userName = Player.GetInstance().GetName();
        }
        if ((null == userName) || ("".equals(userName)))
        {
        	userName = "Elf";
        }
        
        // Missing or empty coordinates become 0.0. Both the home and the current position of the
        // fake profile use these values.
        double latitude;
        if ((null != strLatitude) && (!"".equals(strLatitude)))
        {
        	latitude = Double.parseDouble(strLatitude);
        }
        else
        {
        	latitude = 0.0;
        }
        
        double longitude;
        if ((null != strLongitude) && (!"".equals(strLongitude)))
        {
        	longitude = Double.parseDouble(strLongitude);
        }
        else
        {
        	longitude = 0.0;
        }
        
        // Five slot entries of -1. The attacker built below uses the same five-entry shape with 2
        // in the last entry.
        Vector<Integer> itemsIds = new Vector<Integer>();
        for (int i=0; i < 5; ++i)
        {
        	itemsIds.add(-1);
        }
        // Level 1 profile with 20/20 hp, 100/100 ep, 100 gold, 1000 m scan and dig ranges and a
        // 200 m attack range. Home and current location are the same point. Start delivers it, and
        // Send repeats it for every user info request.
        m_userInfoResponse = GetUserInfoResponse.newBuilder()
			.setUserName(userName)
			.setGender(Gender.newBuilder().setGender(Player.m_gender).build())
			.setRaceType(RaceType.newBuilder().setRaceType(Player.m_raceType).build())
			.setHome_latitude(latitude)
			.setHome_longitude(longitude)
			.setLatitude(latitude) 
			.setLongitude(longitude)
			.setLevel(1) 
			.setGold(100) 
			.setGems(0) 
			.setIsAlive(true) 
			.setEp(100) 
			.setMaxEp(100) 
			.setHp(20) 
			.setMaxHp(20) 
			.setXp(0)
			.setCanChangeHome(true)
			.setAttackRange(200)
			.setDefenseTarget(ResponseAttackTarget.newBuilder()
					.setTarget(ResponseAttackTarget.AttackTargetEnum.HEAD).build())
			.setBearing(Bearing.newBuilder().setBearing(Bearing.bearingEnum.S).build())
			.setItemsIds(itemsIds)
			.setScanRange(1000) 
			.setDigRange(1000) 
			.setHealingFactor(2) 
			.setEnergyFactor(4) 
			.setNextLevelXp(500) 
			.setPrevLevelXp(0) 
			.setSecondsAfterDeathForResurrect(60)
			.setHomeRange(30000)
			.build();
        
        m_arena = Arena.newBuilder()
			.setArenaId(1)
			.setName("Isil Telemmait\u00eb")
			.setDesc("Mount Everest")
			.setMinLat(27.975818)
			.setMinLon(86.912876)
			.setMaxLat(27.993818)
			.setMaxLon(86.933296)
			.build();
        
        // The goblin starts at 6 of 20 hp. The first attack is blocked and reports 2 damage,
        // leaving 4. The second attack reports those 4 as damage with 0 remaining (see the attack
        // branch of Send).
        int creatureId = 1;
        int creatureHp = 6;
        int creatureMaxHp = 20;
        int creatureLevel = 1;
        m_creatureName = StringTable.GetInstance().GetString("Goblin");
        int creatureSpeed = 2;
        long worldCreatureId = -4;
        m_worldCreatureBuilder = WorldCreature.newBuilder()
        	.setCreatureId(creatureId)
        	.setCreatureState(WorldCreatureState.newBuilder()
        			.setState(WorldCreatureState.CreatureState.WanderAround).build())
        	.setHp(creatureHp)
        	.setMaxHp(creatureMaxHp)
        	.setLevel(creatureLevel)
        	.setName(m_creatureName)
        	.setSecondsToDeletion((60 * 60 * 24 * 7) * 1000)
        	.setSpeed(creatureSpeed)
        	.setWorldCreatureId(worldCreatureId);
        
        int creatureEp = 5;
        int creatureXp = 38;
        int creatureMinDamage = 1;
        int creatureMaxDamage = 3;
        int creatureAttackRange = 200;
        int creatureSenseRange = 300;
        int fearFactor = 10;
        int aggression = 50;
        
        // Stats shown in the creature info dialog. Max damage 3 drives the counter attack, and ep
        // 5 and xp 38 are paid out by the killing attack reply.
        Creature creature = Creature.newBuilder()
			.setId(creatureId)
			.setName(m_creatureName)
			.setLevel(creatureLevel)
			.setMaxHp(creatureMaxHp)
			.setEp(creatureEp)
			.setXp(creatureXp)
			.setMinDamage(creatureMinDamage)
			.setMaxDamage(creatureMaxDamage)
			.setAttackRange(creatureAttackRange)
			.setSenseRange(creatureSenseRange)
			.setSpeed(creatureSpeed)
			.setFearFactor(fearFactor)
			.setHealingFactor(2)
			.setAggression(aggression)
			.build();
        
        // Coordinates stay unset until the first scan request fills them in.
        m_worldCreatureInfoResponseBuilder = GetWorldCreatureInfoResponse.newBuilder()
        	.setWorldCreatureId(worldCreatureId)
        	.setHp(creatureHp)
        	.setCreature(creature);
        
        // Gold pile with world item id -3 and amount 10. The pick reply grants the same 10 gold.
        int worldItemId = 1;
        String itemName = StringTable.GetInstance().GetString("Gold");
        long itemWorldId = -3;
        int itemAmount = 10;
       
        m_worldItemBuilder = WorldItem.newBuilder()
			.setItemId(worldItemId)
			.setName(itemName)
			.setWorldItemId(itemWorldId)
			.setAmount(itemAmount)
			.setSecondsToDeletion((60 * 60 * 24 * 7) * 1000);

        ItemSlot itemSlot = ItemSlot.newBuilder()
			.setItemSlot(ItemSlotEnum.RIGHT_HAND)
			.build();
        
        m_pickItemResponse = PickItemResponse.newBuilder()
        	.setWorldItemId(itemWorldId)
			.setGoldAmount(itemAmount)
			.build();
        
        // 1 by 2 cells, shared by the cuirass item, its pick reply and the teleportation user
        // item.
        int itemWidth = 1;
        int itemHeight = 2;
        
        int secondItemId = 1501;
        String secondItemName = StringTable.GetInstance().GetString("Bronze Cuirass");
        // Passed to setColorOverlay for both the item info and the world item, so the two show the
        // same overlay.
        long secondItemDesc = 150050000000L;
        int secondImageId = 118;
        int secondItemWeight = 40;
        int secondItemMinimumLevel = 2;
        
        // Cuirass worth 50 gold, worn on the chest, minimum level 2, armor 0 to 1. Send returns it
        // for every item info request.
        m_secondItemInfoResponse = GetItemInfoResponse.newBuilder()
	        .setItem(Item.newBuilder()
	        		.setId(secondItemId)
	    			.setName(secondItemName)
	    			.setDesc("")
	    			.setGoldValue(50)
	    			.setGemsValue(0)
	    			.setMinimumLevel(secondItemMinimumLevel)
	    			.setWidth(itemWidth)
	    			.setHeight(itemHeight)
	    			.setWeight(secondItemWeight)
	    			.setImageId(secondImageId)
	    			.setColorOverlay(secondItemDesc)
	    			.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.CHEST).build())
	                .setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.ALL_RACES).build())
	                .setGender(Gender.newBuilder().setGender(GenderEnum.ALL_GENDERS).build())
	                .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.ARMOR).build())
	                .setArmorInfo(ArmorInfo.newBuilder()
	                		.setArmorType(ArmorType.CUIRASS)
	                		.setMinArmor(0)
	                		.setMaxArmor(1)
	                		.build())
	        				.build())
        					.build();
        
        // World item -5. Its coordinates are added on the first scan, once m_secondItemGeoPoint
        // exists.
        m_secondWorldItemBuilder = WorldItem.newBuilder()
			.setItemId(secondItemId)
			.setName(secondItemName)
			.setImageId(secondImageId)
			.setColorOverlay(secondItemDesc)
			.setWorldItemId(-5)
			.setSecondsToDeletion((60 * 60 * 24 * 7) * 1000);
        
        // Storage cell (0, 0), used by the picked cuirass and the resurrection item. It is
        // reassigned to (1, 0) further down for the teleportation item.
        itemSlot = ItemSlot.newBuilder()
			.setItemSlot(ItemSlotEnum.STORAGE)
			.setSlotX(0)
			.setSlotY(0)
			.build();
        
        Gender gender = Gender.newBuilder()
    		.setGender(GenderEnum.ALL_GENDERS)
    		.build();
        
        RaceType raceType = RaceType.newBuilder()
        	.setRaceType(RaceTypeEnum.ALL_RACES)
        	.build();
        
        // Cuirass pick reply. It places user item -6 in storage; SELL_ITEM_SELECT_ITEM points at
        // that id, and the sell reply removes it.
        m_secondePickItemResponse = PickItemResponse.newBuilder()
			.setWorldItemId(-5)
			.setUserItem(UserItem.newBuilder()
					.setAllowedItemSlot(m_secondItemInfoResponse.getItem().getItemAllowedSlot())
					.setMinimumLevel(secondItemMinimumLevel)
					.setName(secondItemName)
					.setRaceType(raceType)
					.setGender(gender)
					.setItemSlot(itemSlot)
					.setItemWidth(itemWidth)
					.setItemHeight(itemHeight)
					.setItemId(secondItemId)
					.setImageId(secondImageId)
		            .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.ARMOR).build())
					.setUserItemId(-6)
					.build())
	        		.build();
        
        // Sale of item -6 for 50 gold. Its delivery makes Update queue the attacker's first hit.
        m_sellItemResponse = SellItemResponse.newBuilder()
			.setItemId(secondItemId)
			.setGold(50)
			.setGems(0)
			.setUserItemId(-6)
			.setSuccess(true)
			.build();
        
        // Healing potion, user item -1, in online storage cell (3, 0), healing 40.
        // INVENTORY_SELECT_HEALING_SPELL looks it up by -1 in online storage, and the use reply
        // for it sets hp to 20.
        UserItem userItem = UserItem.newBuilder()
			.setName(StringTable.GetInstance().GetString("Minor Healing Potion"))
			.setAllowedItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
			.setGender(Gender.newBuilder().setGender(GenderEnum.ALL_GENDERS).build())
			.setItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.ONLINE_STORAGE).setSlotX(3).setSlotY(0).build())
			.setItemHeight(1)
			.setItemId(1000)
			.setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItemWidth(1)
			.setMinimumLevel(1)
			.setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.ALL_RACES).build())
			.setSpellInfo(SpellInfo.newBuilder()
				.setDuration(0)
				.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.HEALING).build())
				.setOpValue(40)
				.build())
			.setUserItemId(-1)
			.build();
        // Both storages are 5 by 4 grids. At the start they hold only the healing potion.
        m_userStorageResponseBuilder = GetUserStorageResponse.newBuilder()
			.setStorageWidth(5)
			.setStorageHeight(4)
			.setOnlineStorageWidth(5)
			.setOnlineStorageHeight(4)
			.addElementItems(userItem);
        
        // Attacker values: level 3, 52 hp, 102 of 150 ep, 242 gold, 5 gems and 550 xp. They are
        // shared by the User, the extended info and the with-items info.
        int userEp = 102;
        int userHp = 52;
        int userLevel = 3;
        int userMaxEp = 150;
        int userGems = 5;
        int userGold = 242;
        int userXp = 550;
        Vector<Integer> userItemsIds = new Vector<Integer>();
        userItemsIds.add(-1);
        userItemsIds.add(-1);
        userItemsIds.add(-1);
        userItemsIds.add(-1);
        userItemsIds.add(2);
        
        // Attacker base without a position. SELL_ITEM_SELECT_ITEM and the arena steps add
        // coordinates and bearing to this same builder before each build.
        m_userBuilder = User.newBuilder()
			.setEp(userEp)
			.setGender(Gender.newBuilder().setGender(GenderEnum.MALE).build())
			.setHp(userHp)
			.setLevel(userLevel)
			.setMaxEp(userMaxEp)
			.setMaxHp(60)
			.setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.NIGHT).build())
			.setUserId(-7)
			.setUserName("Gulduron")
			.setItemsIds(userItemsIds);
        
        // Extended attacker info returned for the user info request. SELL_ITEM_SELECT_ITEM gives
        // it the attacker's coordinates.
        m_userExInfoResponseBuilder = GetUserExInfoResponse.newBuilder()
			.setEp(userEp)
			.setGems(userGems)
			.setGold(userGold)
			.setHp(userHp)
			.setLevel(userLevel)
			.setMaxEp(userMaxEp)
			.setMaxHp(userHp)
			.setXp(userXp)
			.setUserId((int)-7);
        
        m_userExInfoWithItemsResponse = GetUserExInfoWithItemsResponse.newBuilder()
        	.setEp(userEp)
			.setGems(userGems)
			.setHasWeapon(true)
			.setHp(userHp)
			.setUserId(-7)
			.setXp(userXp)
			.setGold(userGold)
			.addElementItems(UserExInfoItem.newBuilder()
					.setItemId(102)
					.setItemSlot(ItemSlot.newBuilder()
							.setItemSlot(ItemSlotEnum.RIGHT_HAND)
							.build())
							.build())
							.build();
        
        // Second fake user, level 1. It logs in beside the player during the sell step and is
        // later sent to the arena with the attacker.
        m_secondUserBuilder = User.newBuilder()
			.setEp(65)
			.setGender(Gender.newBuilder().setGender(GenderEnum.FEMALE).build())
			.setHp(20)
			.setLevel(1)
			.setMaxEp(100)
			.setMaxHp(20)
			.setRaceType(RaceType.newBuilder().setRaceType(RaceTypeEnum.DAY).build())
			.setUserId(-8)
			.setUserName("Dolien");

        // Six spell store items. Each gold value is half the gold price rounded down: 10 to 5, 15
        // to 7, 20 to 10, 50 to 25, 75 to 37 and 120 to 60.
        StringTable strTable = StringTable.GetInstance();
        Vector<StoreItem> imtes = new Vector<StoreItem>();
        
		StoreItem item1 = StoreItem.newBuilder()
				.setGoldPrice(10)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1001)
						.setName(strTable.GetString("Minor Energy Potion"))
						.setDesc("")
						.setGoldValue(5)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(SpellInfo.newBuilder()
								.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.ENERGY_REFILL).build())
								.setOpValue(80)
								.build())
						.build())
				.build();
		
		StoreItem item2 = StoreItem.newBuilder()
				.setGoldPrice(15)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1000)
						.setName(strTable.GetString("Minor Healing Potion"))
						.setDesc("")
						.setGoldValue(7)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(SpellInfo.newBuilder()
								.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.HEALING).build())
								.setOpValue(15)
								.build())
						.build())
				.build();
		
		StoreItem item3 = StoreItem.newBuilder()
		.setGoldPrice(20)
		.setGemsPrice(0)
		.setItem(Item.newBuilder()
				.setId(1003)
				.setName(strTable.GetString("Minor Resurrection"))
				.setDesc("")
				.setGoldValue(10)
				.setGemsValue(0)
				.setGender(gender)
				.setRaceType(raceType)
				.setMinimumLevel(1)
				.setWidth(1)
				.setHeight(1)
				.setWeight(0)
		        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
				.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
				.setSpellInfo(SpellInfo.newBuilder()
						.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.RESUSCITATION).build())
						.setMaximumLevel(2)
						.setOpValue(30)
						.build())
				.build())
				.build();
		
		// Shared by the store's teleportation item and the bought user item, so both carry maximum
		// level 2, energy cost 5 and value 20.
		SpellInfo teleportationSpellInfo = SpellInfo.newBuilder()
		.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.TELEPORTATION).build())
		.setMaximumLevel(2)
		.setEnergyCost(5)
		.setOpValue(20)
		.build();
		
		StoreItem item4 = StoreItem.newBuilder()
		.setGoldPrice(50)
		.setGemsPrice(0)
		.setItem(Item.newBuilder()
				.setId(1008)
				.setName(strTable.GetString("Minor Teleportation"))
				.setDesc("")
				.setRange(10000)
				.setGoldValue(25)
				.setGemsValue(0)
				.setGender(gender)
				.setRaceType(raceType)
				.setMinimumLevel(1)
				.setWidth(1)
				.setHeight(1)
				.setWeight(0)
		        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
				.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
				.setSpellInfo(teleportationSpellInfo)
				.build())
				.build();
		
		StoreItem item5 = StoreItem.newBuilder()
				.setGoldPrice(75)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1002)
						.setName(strTable.GetString("Minor Cloaking"))
						.setDesc("")
						.setRange(0)
						.setGoldValue(37)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(SpellInfo.newBuilder()
								.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.INVISIBILITY).build())
								.setMaximumLevel(2)
								.setOpValue(10)
								.build())
						.build())
				.build();
		
		// The same image id is used for the instant resurrection store item and the bought user
		// item.
		int resurrectImageId = 1004;
		SpellInfo resurrectSpellInfo = SpellInfo.newBuilder()
		.setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.RESUSCITATION).build())
		.setMaximumLevel(2)
		.setOpValue(0)
		.build();
		
		StoreItem item6 = StoreItem.newBuilder()
				.setGoldPrice(120)
				.setGemsPrice(0)
				.setItem(Item.newBuilder()
						.setId(1703)
						.setImageId(resurrectImageId)
						.setName(strTable.GetString("Minor Instant Resurrection"))
						.setDesc("")
						.setRange(0)
						.setGoldValue(60)
						.setGemsValue(0)
						.setGender(gender)
						.setRaceType(raceType)
						.setMinimumLevel(1)
						.setWidth(1)
						.setHeight(1)
						.setWeight(0)
				        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
						.setItemAllowedSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
						.setSpellInfo(resurrectSpellInfo)
						.build())
				.build();
		
		// The store lists them as energy, healing, teleportation, cloaking, resurrection, then
		// instant resurrection, which is not the order they were built in.
		imtes.add(item1);
		imtes.add(item2);
		imtes.add(item4);
		imtes.add(item5);
		imtes.add(item3);
		imtes.add(item6);
		
		// Reply item for STORE_DIALOG_BUY: item 1703, user item -9, storage cell (0, 0).
		// INVENTORY_SELECT_RESURRECTION looks it up by -9 in offline storage.
		m_resurrectionUserItem = UserItem.newBuilder()
			.setAllowedItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
			.setImageId(resurrectImageId)
			.setGender(gender)
			.setRaceType(raceType)
			.setItemHeight(1)
			.setItemId(1703)
			.setItemSlot(itemSlot)
	        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItemWidth(1)
			.setMinimumLevel(1)
			.setName(item6.getItem().getName())
			.setSpellInfo(resurrectSpellInfo)
			.setUserItemId(-9)
			.build();
		
		// The teleportation item goes in cell (1, 0), next to the resurrection item in (0, 0).
		itemSlot = ItemSlot.newBuilder()
			.setItemSlot(ItemSlotEnum.STORAGE)
			.setSlotX(1)
			.setSlotY(0)
			.build();
		
		m_teleportationUserItem = UserItem.newBuilder()
			.setAllowedItemSlot(ItemSlot.newBuilder().setItemSlot(ItemSlotEnum.EMPTY_SPOT).build())
			.setGender(gender)
			.setRaceType(raceType)
			.setItemHeight(itemHeight)
			.setItemId(1008)
			.setItemSlot(itemSlot)
	        .setItemType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItemWidth(itemWidth)
			.setMinimumLevel(1)
			.setName(item4.getItem().getName())
			.setSpellInfo(teleportationSpellInfo)
			.setUserItemId(-10)
			.build();
		
		// The count of 6 matches the number of items added above.
		m_getStoreItemsResponse = GetStoreItemsResponse.newBuilder()
			.setItemsCount(6)
			.setItemsType(ItemType.newBuilder().setItemType(ItemTypeEnum.SPELL).build())
			.setItems(imtes)
			.build();
        
        // A single sprite serves every phase. Each phase re-inits it with the 2D bitmap for screen
        // controls or the 3D bitmap for points on the map.
        m_animatedArrow = new AnimatedSprite();
        m_2dArrow = ResourceManager.GetInstance().LoadImage(R.drawable.animated_arrow_2d);
        m_3dArrow = ResourceManager.GetInstance().LoadImage(R.drawable.animated_arrow_3d);
        
        // Looping keeps the arrow moving for as long as a phase waits.
        m_animatedArrow.SetLoopAnimation(true);
        
        m_drawArrow = false;
        m_needToInvalidateView = false;
	}

    /**
     * Clears the live game and disconnects from the server. It then delivers the fake profile and
     * storage to the listener and opens WELCOME. Init must have run on this instance.
     */
    public void Start(boolean startedAfterCreate) {

        m_startTime = System.currentTimeMillis();
        m_startedAfterCreate = startedAfterCreate;

        if (m_startedAfterCreate) {
            FlurryUtil.LogEvent("Start tutorial after create.", true);
        }
        else {
            FlurryUtil.LogEvent("Start tutorial from menu.", true);
        }


        //Change map zoom level.
        if (m_gameFrameView.getWidth() < 480) {
            GameActivity.m_mapView.getController().setZoom(15);
        }
        else {
            GameActivity.m_mapView.getController().setZoom(16);
        }

        //Remove all game objects from map
        GameActivity.m_gameView.RemoveAllGameObjects(true, true);

        //Remove player object from map
        GameActivity.m_gameView.RemovePlayerObject();

        //Clean player object
        Player player = Player.GetInstance();
        // Recycled after the player object leaves the map, so the fake profile delivered below
        // starts from a clean player.
        player.Recycle();

        // Attack and kill history from the live game would otherwise show in the last attackers
        // list the tutorial opens.
        LastAttackers.GetInstance().Clear();
        LastKills.GetInstance().Clear();
        GameActivity.m_gameView.SetDeadDialogIsShown(false);

        //Reset all collected store items.
        m_gameFrameView.ResetLastStoreItemsResponse();

        //Hide achievements
        m_gameFrameView.SetAchievementsLayoutVisibility(View.INVISIBLE);


        //Resetting game frame view: left panel buttons, daily bonus button, exit arena, chat.
        m_gameFrameView.SetLeftPanelButtonsVisibility(View.INVISIBLE);
        m_gameFrameView.SetChatButtonVisibilty(View.INVISIBLE);
        m_gameFrameView.SetDailyBonusVisibilty(View.GONE);
        m_gameFrameView.SetExitArenaButtonVisible(View.GONE);


        //Save current state
        m_savedState = m_gameFrameView.GetActionState();
        // The tooltip is hidden while the cursor button is selected and turned back on only if it
        // was showing before. finishTutorial repeats this order.
        boolean isToolTipShown = m_gameFrameView.IsShowingToolTip();

        //Hide tooltip.
        m_gameFrameView.ShowToolTip(false);

        //Reset teleport timers
        m_gameFrameView.SetTeleportTimer(0);

        //Reset cloaking timer
        m_gameFrameView.SetCloakingTimer(0);
        Player.GetInstance().SetInvisible(0);

        //Set cursor as the selected state of the bottom panel
        m_gameFrameView.GetBottomPanelView().SetButtonSelected(GameFrameView.State.CURSOR);

        //Restore tooltip state
        if (isToolTipShown) {
            m_gameFrameView.ShowToolTip(isToolTipShown);
        }

        //Close all panels.
        m_gameFrameView.CloseAllPanels();

        //Disconnect from the server if connected
        ConnectionManager connectionManager = ConnectionManager.GetInstance();
        // Logs out only when logged in, then disconnects, so the tutorial runs with no live
        // connection.
        if (connectionManager.IsConnected()) {
            if (connectionManager.IsLoggedIn()) {
                connectionManager.LogOut();
            }
            connectionManager.Disconnect();
        }

        // Marked running before the fake profile is delivered.
        m_isRunning = true;
        m_listener.OnMessageReceived(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE, null, m_userInfoResponse);

        //Mark the inventory as requiring initialization.
        Inventory inventory = Player.GetInstance().GetInventory();

        // Flagged for init only when the player already has an inventory object.
        if (inventory != null) {
            inventory.SetInitRequired();
        }


        // Delivered at once here. Later storage requests go through Send and arrive after 300 ms.
        m_listener.OnMessageReceived(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_STORAGE_RESPONSE, null, m_userStorageResponseBuilder.build());

        //Remove the HOME icon object from map
        GameActivity.m_gameView.RemoveHomeIconObject();

        // Clears any reply left over from an earlier run and re-arms Send's special handling of
        // the first scan and the first dig.
        m_responseMessage = null;
        m_responseMessageId = -1;
        m_responseMessageDelay = 0;
        m_firstDig = true;
        m_firstScanRequest = true;

        // Forces the last enemies tab open and the mini attack dialog off for the tutorial,
        // keeping the user's values for finishTutorial.
        m_openLastEnemiesTab = m_gameFrameView.GetOpenLastEnemiesTab();
        m_gameFrameView.SetOpenLastEnemiesTab(true);

        m_showMiniAttackDialog = m_gameFrameView.GetShowMiniAttackDialog();
        m_gameFrameView.SetShowMiniAttackDialog(false);

        // STORE_DIALOG_BUY accepts CLICK_ON_CLOSE only after this has turned true.
        m_buyAndUseFinished = false;
        setCurrentTutorialPhase(TutorialPhase.WELCOME);
    }

    public void SetIsRunning(boolean isRunning) {
        m_isRunning = isRunning;
    }

    public boolean IsRunning() {
        return m_isRunning;
    }

	/**
	 * Returns whether the event fits the current phase, and returns true for every event once the
	 * tutorial has ended. Many events fit without changing the phase, because the change waits for
	 * the scripted reply that Update delivers.
	 */
	public boolean OnEvent(Event event)
	{
		// finishTutorial sets the phase to null, so after that every event is reported as
		// accepted.
		if (m_currentPhase == null)
		{
			return true;
		}
		
		boolean executed = false;
		
		// Case labels are the phase ordinal plus one
		switch (m_currentPhase.ordinal() + 1)
		{
			// SCAN_FOR_ITEMS_SELECT_STATE: choosing the scan tool moves on to choosing where to
			// scan.
			case 2:
			{
				if (event == Event.SELECT_SCAN_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION);
					
					executed = true;
				}
		
				break;
			}
			// SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION: the map tap is allowed. Update leaves this
			// phase when it delivers the first scan reply, which carries one hot spot.
			case 3:
			{
		    	if (event == Event.TAP_ON_MAP)
		    	{
		    		executed = true;
		    	}
		    	
				break;
			}
			// SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION: taps are allowed. The scan reply moves to
			// CREATURE_INFO_SELECT_HAND_CURSOR when the scanned box held the creature, and to the
			// _AGAIN phase otherwise.
			case 4:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			// SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN: same rule, repeated until a scan box
			// contains the creature.
			case 5:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			// CREATURE_INFO_SELECT_HAND_CURSOR: choosing the cursor tool moves on to tapping the
			// creature.
			case 6:
			{
				if (event == Event.SELECT_CURSOR_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_TAP_ON_CREATURE);
					executed = true;
				}
				
				break;
			}
			// CREATURE_INFO_TAP_ON_CREATURE: building the quick action menu, or opening it without
			// an item, is allowed but does not advance. Only a normal OPEN_CURSOR_QA moves on.
			case 7:
			{
				if (event == Event.BUILD_CURSOR_QA || event == Event.OPEN_CURSOR_QA_WITHOUT_ITEM)
				{
					executed = true;
				}
				else if (event == Event.OPEN_CURSOR_QA)
				{
					setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SELECT_INFO_ACTION);
					executed = true;
				}
				
				break;
			}
			// CREATURE_INFO_SELECT_INFO_ACTION: choosing the info action moves on.
			case 8:
			{
				if (event == Event.SELECT_INFO_ACTION)
				{
					setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SELECT_CREATURE);
					executed = true;
				}
	
				break;
			}
			// CREATURE_INFO_SELECT_CREATURE: the tap is allowed. Update moves to
			// CREATURE_INFO_SENSE_RANGE when it delivers the creature info reply.
			case 9:
			{
				if (event == Event.TAP_ON_CREATURE)
				{
					executed = true;
				}
				
				break;
			}
			
			// CREATURE_INFO_SENSE_RANGE: closing the dialog goes on to digging, as Next and a tap
			// on the arrow also do.
			case 10:
			{ 
				if (event == Event.CLICK_ON_CLOSE)
				{
					onCloseCreatureInfoDialog();
					
					executed = true;
				}
				
				break;
			}
			
			// DIG_SELECT_STATE: choosing the dig tool moves on to choosing where to dig.
			case 11:
			{
				if (event == Event.SELECT_DIG_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.DIG_SELECT_DIG_LOCATION);
					executed = true;
				}
	
				break;
			}
			
			// DIG_SELECT_DIG_LOCATION: taps are allowed. The dig reply moves to
			// PICK_ITEM_TAP_ON_ITEM when it has no distance (it carries the gold), and to
			// DIG_SELECT_DIG_LOCATION_AGAIN otherwise.
			case 12:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
			// DIG_SELECT_DIG_LOCATION_AGAIN: the same dig rule as the phase before.
			case 13:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
			// PICK_ITEM_TAP_ON_ITEM: building the menu, or opening it without creature or elves,
			// is allowed. Only a normal OPEN_CURSOR_QA advances.
			case 14:
			{
				if (event == Event.BUILD_CURSOR_QA || event == Event.OPEN_CURSOR_QA_WITHOUT_CREATURE_OR_ELVES)
				{
					executed = true;				
				}
				else if (event == Event.OPEN_CURSOR_QA)
				{
					setCurrentTutorialPhase(TutorialPhase.PICK_ITEM_CLICK_ON_PICK);
					executed = true;
				}
				
				break;
			}
			
			// PICK_ITEM_CLICK_ON_PICK: choosing the pick action moves on.
			case 15:
			{
				if (event == Event.SELECT_PICK_ACTION)
				{
					setCurrentTutorialPhase(TutorialPhase.PICK_ITEM_SELECT_ITEM);
					executed = true;
				}
	
				break;
			}
			
			// PICK_ITEM_SELECT_ITEM: the pick click is allowed. The gold pick reply moves to
			// MINI_TELEPORT_SELECT_STATE.
			case 16:
			{
				if (event == Event.CLICK_ON_PICK_ITEM)
				{
					executed = true;
				}
				
				break;
			}
			
			// MINI_TELEPORT_SELECT_STATE: choosing mini teleport moves on.
			case 17:
			{
				if (event == Event.SELECT_MINI_TELEPORT_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION);
					executed = true;
				}
	        	
				break;
			}
			
			// MINI_TELEPORT_SELECT_LOCATION: taps are allowed. Send picks the next phase at once
			// from the teleport target's distance to the creature.
			case 18:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
			// MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE: taps and re-centering are allowed.
			// MAP_CENTERED re-aims the arrow at a point nearer the creature.
			case 19:
			{
	        	if (event == Event.TAP_ON_MAP)
	        	{
	        		executed = true;
	        	}
	        	else if (event == Event.CLICK_ON_CENTER_MAP)
	        	{
	        		executed = true;
	        	}
	        	else if (event == Event.MAP_CENTERED)
	        	{
	            	// Bearing and distance in meters from the last teleport target to the
	            	// creature.
	            	double bearingFromCreature = m_teleportationGeoPoint.bearingTo(m_creatureGeoPoint);
	            	
	            	int distanceFromCreature = m_teleportationGeoPoint.distanceTo(m_creatureGeoPoint);
	            	
	            	// The step is in km: the distance less 100 m, capped at 500 m. For example,
	            	// 800 m gives min(0.7, 0.5) = 0.5, and 300 m gives 0.2.
	            	double newDistance = Math.min((distanceFromCreature / 1000.0) - 0.1, 0.5);
	            	
	        		// Moves m_teleportationGeoPoint itself along that bearing; the same point is
	        		// projected next.
	        		LocationCalc.SetNewGeoPoint(m_teleportationGeoPoint, newDistance, bearingFromCreature);

	        		MapView.Projection projection = GameActivity.m_mapView.getProjection();
	        		Rect screenRect = projection.getScreenRect();
	        		
	        		Point teleportationPoint = new Point();
	        		
	        		projection.toMapPixels(m_teleportationGeoPoint, teleportationPoint);
	        		// Screen position is the map pixel minus the visible rect's corner. Lifting by
	        		// half the sprite height places the arrow above the point.
	        		m_animatedArrow.SetPosition(teleportationPoint.x - screenRect.left, teleportationPoint.y - screenRect.top - m_animatedArrow.GetScaledHeight() / 2);
	
	        		m_drawArrow = true;
	        		
	        		executed = true;
	        	}
	        	
				break;
			}
			
			// ATTACK_SELECT_STATE: choosing attack moves on. Re-centering the map returns true
			// here, which the toast exemption alone would not do.
			case 20:
			{
				if (event == Event.SELECT_ATTACK_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_SELECT_TARGET);
					executed = true;
				}
				else if (event == Event.CLICK_ON_CENTER_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
			// ATTACK_SELECT_TARGET: the creature tap is allowed. Update's creature info handling
			// moves to ATTACK_DIALOG_DESCRIPTION in any phase except
			// CREATURE_INFO_SELECT_CREATURE.
			case 21:
			{
				if (event == Event.TAP_ON_CREATURE)
				{
					executed = true;
				}
				
				break;
			}
			
			// ATTACK_SELECT_DEFENSE_TARGET: only the body is accepted. ATTACK_DIALOG_DESCRIPTION
			// has no label here and is left only through the Next button.
			case 23:
			{
				if (event == Event.CLICK_ON_DEFENSE_TARGET_BODY)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_SELECT_ATTACK_TARGET);
					executed = true;
				}
				
				break;
			}
			
			// ATTACK_SELECT_ATTACK_TARGET: only the legs are accepted.
			case 24:
			{
				if (event == Event.CLICK_ON_ATTACK_TARGET_LEGS)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_DO_ATTACK);
					executed = true;
				}
				
				break;
			}
			
			// ATTACK_DO_ATTACK: the click is allowed, and Send answers it with a blocked hit. The
			// finished attack moves to the timer description.
			case 25:
			{
				if (event == Event.CLICK_ON_ATTACK)
				{
					executed = true;
				}
				else if (event == Event.ATTACK_CREATURE_FINISHED)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_TIMER_DESCRIPTION);
					executed = true;
				}
				
				break;
			}
			
			// ATTACK_TIMER_DESCRIPTION: ends after the counter attack that the Next button queued
			// has played.
			case 26:
			{
				if (event == Event.WORLD_CREATURE_ATTACK_FINISHED)
				{
					setCurrentTutorialPhase(TutorialPhase.INVENTORY_OPEN_INVENTORY);
							
					executed = true;
				}
				
				break;
			}
		    // INVENTORY_OPEN_INVENTORY: the click hides the arrow. The inventory's first draw,
		    // which this phase asked to be notified of, moves on; a storage reply delivered in
		    // this phase also moves on.
		    case 27:
		    {
		    	if (event == Event.CLICK_ON_INVENTORY)
		    	{
		    		executed = true;
		    		m_drawArrow = false;
		    	}
		    	else if (event == Event.INVENTORY_ON_FIRST_DRAW)
		    	{ 
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_OPEN_ONLINE_STORAGE);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    // INVENTORY_OPEN_ONLINE_STORAGE: opening online storage moves on.
		    case 28:
		    {
		    	if (event == Event.CLICK_ON_ONLINE_STORAGE)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    // INVENTORY_SELECT_HEALING_SPELL: selecting in online storage is allowed. The
		    // inventory's selection callback moves on.
		    case 29:
		    {
		    	if (event == Event.SELECT_ITEM_FROM_ONLINE_STORAGE)
		    	{
		    		executed = true;
		    	}
		    	else if (event == Event.ON_ITEM_SELECTED_IN_INVENTORY)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_OPEN_OFFLINE_STORAGE);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    // INVENTORY_OPEN_OFFLINE_STORAGE: opening offline storage moves on.
		    case 30:
		    {
		    	if (event == Event.CLICK_ON_OFFLINE_STORAGE)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_MOVE_SPELL);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    // INVENTORY_MOVE_SPELL: the phase changes when placing the item has finished, not when
		    // it starts.
		    case 31:
		    {
		    	if (event == Event.PLACE_ITEM_IN_OFFLINE_STORAGE)
		    	{
		    		executed = true;
		    	}
		    	else if (event == Event.FINISHED_PLACE_ITEM_IN_OFFLINE_STORAGE)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_SAVE);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    // INVENTORY_SAVE: saving moves on.
		    case 32:
		    {
		    	if (event == Event.CLICK_ON_SAVE_INVENTORY)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    // INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE: selecting is allowed, and the selection
		    // callback moves on.
		    case 33:
		    {
		    	if (event == Event.SELECT_ITEM_FROM_OFFLINE_STORAGE)
		    	{
		    		executed = true;
		    	}
		    	else if (event == Event.ON_ITEM_SELECTED_IN_INVENTORY)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_USE_SPELL);
		    		executed = true;
		    	}

		    	break;
		    }

		    // INVENTORY_USE_SPELL: Send answers the use click. The finished use returns to the
		    // attack dialog.
		    case 34:
		    {
		    	if (event == Event.CLICK_ON_USE_ITEM)
		    	{
		    		executed = true;
		    	}
		    	else if (event == Event.USE_ITEM_FINISHED)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.ATTACK_SELECT_OTHER_ATTACK_TARGET);
		    		executed = true;
		    	}

		    	break;
		    }
		    
			// ATTACK_SELECT_OTHER_ATTACK_TARGET: only the head is accepted.
			case 35:
			{
				if (event == Event.CLICK_ON_ATTACK_TARGET_HEAD)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_DO_SECOND_ATTACK);
					executed = true;
				}
				
				break;
			}
			
			// ATTACK_DO_SECOND_ATTACK: the click and the finished attack are allowed. The phase
			// moves on once the winning dialog is showing.
			case 36:
			{
				if (event == Event.CLICK_ON_ATTACK)
				{
					executed = true;
				}
				else if (event == Event.ATTACK_CREATURE_FINISHED)
				{
					executed = true;
				}
				else if (event == Event.WIN_DIALOG_SHOWN)
				{
					setCurrentTutorialPhase(TutorialPhase.WIN_BATTLE_DIALOG);
					executed = true;
				}
				
				break;
			}
			
			// WIN_BATTLE_DIALOG: closing the dialog runs the same step as Next.
			case 37:
			{
				if (event == Event.CLICK_ON_CLOSE)
				{
					onCloseWinDialog();
					executed = true;
				}
				
				break;
			}
			// ITEM_INFO_SELECT_STATE: choosing the cursor tool moves on.
			case 38:
			{
				if (event == Event.SELECT_CURSOR_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.ITEM_INFO_SELECT_ITEM);
					executed = true;
				}
				
				break;
			}
			// ITEM_INFO_SELECT_ITEM: same menu rule as PICK_ITEM_TAP_ON_ITEM.
			case 39:
			{
				if (event == Event.BUILD_CURSOR_QA || event == Event.OPEN_CURSOR_QA_WITHOUT_CREATURE_OR_ELVES)
				{
					executed = true;				
				}
				else if (event == Event.OPEN_CURSOR_QA)
				{
					setCurrentTutorialPhase(TutorialPhase.ITEM_INFO_SELECT_INFO);
					executed = true;
				}
				
				break;
			}

			// ITEM_INFO_SELECT_INFO: the three steps toward the info dialog are allowed. The phase
			// changes once the dialog has been laid out, so its buttons have screen positions.
			case 40:
			{
				if (event == Event.SELECT_INFO_ACTION || event == Event.TAP_ON_ITEM || event == Event.CLICK_ON_ITEM_INFO)
				{
					executed = true;
				}
				else if (event == Event.ITEM_INFO_ON_LAYOUT)
				{
					setCurrentTutorialPhase(TutorialPhase.ITEM_INFO_DIALOG);
					executed = true;
				}
				
				break;
			}
			
			// ITEM_INFO_DIALOG: the pick click is allowed. The cuirass pick reply moves to
			// SELL_ITEM_OPEN_INVENTORY.
			case 41:
			{
				if (event == Event.CLICK_ON_PICK_ITEM)
				{
					executed = true;
				}
				
				break;
			}
			
			// SELL_ITEM_OPEN_INVENTORY: the click hides the arrow, and the first draw of the
			// inventory moves on.
			case 42:
			{
				if (event == Event.CLICK_ON_INVENTORY)
				{
					m_drawArrow = false;
					executed = true;
				}
				else if (event == Event.INVENTORY_ON_FIRST_DRAW)
			    {
			    	setCurrentTutorialPhase(TutorialPhase.SELL_ITEM_SELECT_ITEM);
			    	executed = true;
			    }
			    
			    break;
			}
			
			// SELL_ITEM_SELECT_ITEM: selecting in offline storage is allowed, and the selection
			// callback moves on.
			case 43:
			{
				if (event == Event.SELECT_ITEM_FROM_OFFLINE_STORAGE)
				{
		    		executed = true;
		    	}
		    	else if (event == Event.ON_ITEM_SELECTED_IN_INVENTORY)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.SELL_ITEM_SELL);
		    		executed = true;
		    	}
		    	
				break;
			}
			
			// SELL_ITEM_SELL: the sell reply is followed by the attacker's hit.
			// USER_ATTACK_FINISHED moves to UNDER_ATTACK.
			case 44:
			{
				if (event == Event.CLICK_ON_SELL_ITEM)
				{
					executed = true;
				}
				else if (event == Event.USER_ATTACK_FINISHED)
				{
					setCurrentTutorialPhase(TutorialPhase.UNDER_ATTACK);
					executed = true;
				}
				 
				break;
			}
			
			// UNDER_ATTACK: closing moves to LAST_ATTACKERS.
			case 45:
			{
				if (event == Event.CLICK_ON_CLOSE)
				{
					setCurrentTutorialPhase(TutorialPhase.LAST_ATTACKERS);
					executed = true;
				}

				break;
			}
			
			// LAST_ATTACKERS: the click hides the window, and the phase changes once the list is
			// shown.
			case 46:
			{
				if (event == Event.CLICK_ON_LAST_ATTACKERS)
				{
					m_tutorialWindow.dismiss();
					executed = true;
				}
				else if (event == Event.LAST_ATTACKER_ON_SHOWN)
				{
					setCurrentTutorialPhase(TutorialPhase.LAST_ATTACKERS_SELECT_LAST_ATTACKER);
					executed = true;
				}
				
				break;
			}
			
			// USER_INFO_DIALOG: opening the attack dialog hides the arrow, and the with-items
			// reply moves on. LAST_ATTACKERS_SELECT_LAST_ATTACKER has no label here; it ends when
			// Update delivers the extended user info reply.
			case 48:
			{
				if (event == Event.OPEN_ATTACK_DIALOG)
				{
					m_drawArrow = false;
					executed = true;
				}
				
				break;
			}
			
			// SWITCH_TO_MINI_ATTACK_DIALOG: minimizing moves on.
			case 49:
			{
				if (event == Event.CLICK_ON_MINIMIZE)
				{
					setCurrentTutorialPhase(TutorialPhase.MINI_ATTACK_DIALOG_DESC);
					executed = true;
				}
				
				break;
			}
			
			// MINI_ATTACK_DIALOG_DESC: same menu rule as CREATURE_INFO_TAP_ON_CREATURE.
			case 50:
			{
				if (event == Event.BUILD_CURSOR_QA || event == Event.OPEN_CURSOR_QA_WITHOUT_ITEM)
				{
					executed = true;
				}
				else if (event == Event.OPEN_CURSOR_QA)
				{
					setCurrentTutorialPhase(TutorialPhase.MINI_ATTACK_DIALOG_ATTACK);
					executed = true;
				}
				
				break;
			}
			
			// MINI_ATTACK_DIALOG_ATTACK: opening the attack dialog queues the attacker's critical
			// 12-point hit 300 ms later. The death dialog that follows moves to YOU_ARE_DEAD.
			case 51:
			{
				if (event == Event.OPEN_ATTACK_DIALOG)
				{
					// The remaining hp is computed from the current hp. With 20 from the healing
					// reply and 8 lost to the hit after the sale, 12 remain, and this 12-point hit
					// leaves 0.
					m_responseMessage = AttackUserResponse.newBuilder().setAttackeeId((int) Player.GetInstance().GetId())
													.setAttackerGender(m_user.getGender())
													.setAttackerId(m_user.getUserId())
													.setAttackerRaceType(m_user.getRaceType())
													.setAttackerUserName(m_user.getUserName())
													.setAttackTarget(ResponseAttackTarget.newBuilder().setTarget(ResponseAttackTarget.AttackTargetEnum.HEAD).build())
													.setCooldownInterval(7)
													.setDamage(12)
													.setCriticalHit(true)
													.setIsAttackBlocked(false)
													.setLatitude(m_user.getLatitude())
													.setLongitude(m_user.getLongitude())
													.setRemainHp(Player.GetInstance().GetHp() - 12)
													.build();
					
					m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.ATTACK_USER_RESPONSE; 
					m_responseMessageDelay = 300;
					
					m_tutorialWindow.dismiss();
					
					executed = true;
				}
				else if (event == Event.ON_YOU_ARE_DEAD_DIALOG_SHOWN)
				{
					setCurrentTutorialPhase(TutorialPhase.YOU_ARE_DEAD);
					executed = true;
				}
				break;
			}
			
			// YOU_ARE_DEAD: the store click detaches the overlay from the death dialog before that
			// dialog is removed. The store items reply then moves to STORE_DIALOG.
			case 52:
			{
				if (event == Event.CLICK_ON_STORE)
				{
					m_tutorialWindow.dismiss();
					
					m_needToInvalidateView = false;
					
					ViewGroup parent = (ViewGroup)m_tutorialView.getParent();
					
					if (parent != null)
					{
						parent.removeView(m_tutorialView);
					}
					
					GameActivity.m_gameView.RemoveYouAreDeadDialog();
					
					executed = true;
				}
				
				break;
			}
			
			// STORE_DIALOG: tapping the minor resurrection item moves on.
			case 53:
			{
				if (event == Event.CLICK_ON_MINOR_RESURRECTION)
				{
					setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG_INSTANT_RESURRECTION_DESC);
					executed = true;
				}
				
				break;
			}
			
			// STORE_DIALOG_INSTANT_RESURRECTION_DESC: tapping the instant resurrection item moves
			// on.
			case 54:
			{
				if (event == Event.CLICK_ON_MINOR_INSTANT_RESURRECTION)
				{
					setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG_BUY);
					executed = true;
				}
				
				break;
			}
			
			// STORE_DIALOG_BUY runs in three steps. The buy-and-use click removes the guidance and
			// the overlay. The finished use sets m_buyAndUseFinished. Only after that does closing
			// the store queue the move to the arena.
			case 55:
			{
				if (event == Event.CLICK_ON_BUY_AND_USE)
				{
					executed = true;
					
					m_drawArrow = false;
					
					m_tutorialWindow.dismiss();

					ViewGroup parent = (ViewGroup)m_tutorialView.getParent();
					
					if (parent != null)
					{
						parent.removeView(m_tutorialView);
					}
					
					m_needToInvalidateView = false;
				}
				else if (event == Event.USE_ITEM_FINISHED)
				{
					executed = true;
					m_buyAndUseFinished = true;
				}
				else if (m_buyAndUseFinished && event == Event.CLICK_ON_CLOSE)
				{
					executed = true;
					{
						UpdateUserLocation.Builder updateUserLocationBuilder = UpdateUserLocation.newBuilder();
						updateUserLocationBuilder.setArenaId(1).setArenaName(m_arena.getName()).setLeaveArena(false);
						
				        // Arena center: 27.984818 latitude and 86.923086 longitude for the bounds
				        // built in Init.
				        double centerLat = (m_arena.getMinLat() + m_arena.getMaxLat()) / 2.0;
				        double centerLon = (m_arena.getMinLon() + m_arena.getMaxLon()) / 2.0;
				        
				        GeoPoint centerGeoPoint = new GeoPoint(centerLat, centerLon);
				        
				        // Place the two users on opposite sides of the arena center
				        int randomDegree = LocationCalc.GetRandomBearingDegree(); 
				        // The clone keeps the center intact for the second placement. The first
				        // user stands 0.4 km away on the random bearing.
				        GeoPoint firstGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)centerGeoPoint.clone(), 0.4, randomDegree);
				        m_user = m_userBuilder.setLatitude(firstGeoPoint.GetLatitude()).setLongitude(firstGeoPoint.GetLongitude()).build();
				        
				        // The second user stands 0.5 km away on the opposite bearing. For example,
				        // 30 gives (30 + 180) % 360 = 210, and 200 gives 20.
				        GeoPoint secondGeoPoint = LocationCalc.SetNewGeoPoint(centerGeoPoint, 0.5, (randomDegree + 180) % 360);
				        m_secondUser = m_secondUserBuilder.setLatitude(secondGeoPoint.GetLatitude()).setLongitude(secondGeoPoint.GetLongitude()).build();
				        
				        // Both updates come from one builder. The first is built before setUser
				        // replaces the attacker with the second user.
				        m_updateUserLocation = updateUserLocationBuilder.setUser(m_user).build();
				        m_updateSecondsUserLocation = updateUserLocationBuilder.setUser(m_secondUser).build();

						// Queues the first update. Update follows it with the second and then
						// moves to USERS_GO_TO_ARENA.
						m_responseMessage = m_updateUserLocation;
						m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_LOCATION;
						m_responseMessageDelay = 300;
					}
				}
				
				break;
			}
			
			// TELEPORT_BUY_ITEM_SELECT: tapping the teleportation item moves on.
			case 56:
			{
				if (event == Event.CLICK_ON_MINOR_TELEPORTATION)
				{
					setCurrentTutorialPhase(TutorialPhase.TELEPORT_BUY_ITEM_BUY);
					executed = true;
				}
				
				break;
			}
			
			// TELEPORT_BUY_ITEM_BUY: the buy click hides the arrow, and the finished purchase
			// moves to STORE_DIALOG_INVENTORY.
			case 57:
			{
				if (event == Event.CLICK_ON_BUY)
				{
					executed = true;
					m_drawArrow = false;
				}
				else if (event == Event.BUY_ITEM_FINISHED)
				{
					setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG_INVENTORY);
					executed = true;
				}
				
				break;
			}
			
			// STORE_DIALOG_INVENTORY: the click detaches the overlay from the store dialog, so
			// INVENTORY_SELECT_RESURRECTION can attach it to the game frame.
			case 58:
			{
				if (event == Event.CLICK_ON_INVENTORY)
				{
					m_tutorialWindow.dismiss();
					
					ViewGroup parent = (ViewGroup)m_tutorialView.getParent();
					
					if (parent != null)
					{
						parent.removeView(m_tutorialView);
					}
					
					m_needToInvalidateView = false;
					
					executed = true;
				}
				else if (event == Event.INVENTORY_ON_FIRST_DRAW)
				{
					setCurrentTutorialPhase(TutorialPhase.INVENTORY_SELECT_RESURRECTION);
					executed = true;
				}
				
				break;
			}
			
			// INVENTORY_SELECT_RESURRECTION: selecting the spell is allowed, and the selection
			// callback moves on.
			case 59:
			{
				if (event == Event.SELECT_RESURRECTION_SPELL)
				{
					executed = true;
				}
				else if (event == Event.ON_ITEM_SELECTED_IN_INVENTORY)
				{
					setCurrentTutorialPhase(TutorialPhase.INVENTORY_USE_RESURRECTION);
					executed = true;
				}
				
				break;
			}
			
			// INVENTORY_USE_RESURRECTION: the click hides the guidance. The finished use places
			// and queues both users as STORE_DIALOG_BUY does.
			case 60:
			{
				if (event == Event.CLICK_ON_USE_ITEM)
				{
					executed = true;
					m_drawArrow = false;
					m_tutorialWindow.dismiss();
				}
				else if (event == Event.USE_ITEM_FINISHED)
				{
					executed = true;
					{
						UpdateUserLocation.Builder updateUserLocationBuilder = UpdateUserLocation.newBuilder();
						updateUserLocationBuilder.setArenaId(1).setArenaName(m_arena.getName()).setLeaveArena(false);
						
				        double centerLat = (m_arena.getMinLat() + m_arena.getMaxLat()) / 2.0;
				        double centerLon = (m_arena.getMinLon() + m_arena.getMaxLon()) / 2.0;
				        
				        GeoPoint centerGeoPoint = new GeoPoint(centerLat, centerLon);
				        
				        // Place the two users on opposite sides of the arena center
				        int randomDegree = LocationCalc.GetRandomBearingDegree(); 
				        GeoPoint firstGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)centerGeoPoint.clone(), 0.4, randomDegree);
				        m_user = m_userBuilder.setLatitude(firstGeoPoint.GetLatitude()).setLongitude(firstGeoPoint.GetLongitude()).build();
				        
				        GeoPoint secondGeoPoint = LocationCalc.SetNewGeoPoint(centerGeoPoint, 0.5, (randomDegree + 180) % 360);
				        m_secondUser = m_secondUserBuilder.setLatitude(secondGeoPoint.GetLatitude()).setLongitude(secondGeoPoint.GetLongitude()).build();
				        
				        m_updateUserLocation = updateUserLocationBuilder.setUser(m_user).build();
				        m_updateSecondsUserLocation = updateUserLocationBuilder.setUser(m_secondUser).build();

						m_responseMessage = m_updateUserLocation;
						m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_LOCATION;
						m_responseMessageDelay = 300;
					}
				}
				
				break;
			}
			
			// USERS_GO_TO_ARENA: the arenas click hides the window. The arenas reply moves on 500
			// ms after delivery.
			case 61:
			{
				if (event == Event.CLICK_ON_ARENAS)
				{
					m_tutorialWindow.dismiss();
					executed = true;
				}
				
				break;
			}
			
			// ARENAS_DIALOG_DESC: centering the map after the arena teleport moves to IN_ARENA.
			case 62:
			{
				if (event == Event.CLICK_ON_CENTER_MAP)
				{
					executed = true;
				}
				else if (event == Event.MAP_CENTERED)
				{
					setCurrentTutorialPhase(TutorialPhase.IN_ARENA);
					executed = true;
				}
				
				break;
			}
			
			// IN_ARENA: leaving the arena hides the guidance.
			case 63:
			{
				if (event == Event.CLICK_ON_EXIT_ARENA)
				{
					m_drawArrow = false;
					m_tutorialWindow.dismiss();
					
					// EXIT_ARENA looks up the alert dialog, so the phase change is posted 500 ms
					// later instead of running inside the click.
					GameActivity.m_handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							setCurrentTutorialPhase(TutorialPhase.EXIT_ARENA);
						}
					}, 500);
					
					executed = true;
				}
				
				break;
			}
			
			// EXIT_ARENA: centering after leaving the arena moves to FINISH.
			case 64:
			{
				if (event == Event.CLICK_ON_CENTER_MAP)
				{
					executed = true;
				}
				else if (event == Event.MAP_CENTERED)
				{
					setCurrentTutorialPhase(TutorialPhase.FINISH);
					executed = true;
				}
				
				break;
			}
			
			// WELCOME, FINISH and the phases without a label accept no events here.
			default:
			{
				break;
			}
		}
		
		// Rejected events raise a toast, except map and window notifications that arrive on their
		// own in any phase, and the back key.
		if (!executed && event != Event.CLICK_ON_CENTER_MAP && event != Event.CLICK_ON_BACK_KEY && 
		    event != Event.DRAG_MAP && event != Event.INVENTORY_ON_FIRST_DRAW && event != Event.ITEM_INFO_ON_LAYOUT &&
		    event != Event.MAP_CENTERED)
		{
			TQToast.Show(m_errorMessage, R.raw.error);
		}
		
	    return executed;
	}

    /**
     * Forwards the back key to the tutorial window when one exists.
     */
    public void OnKeyBack() {
        if(m_tutorialWindow != null) {
            m_tutorialWindow.OnKeyBack();
        }
    }
    
    /**
     * Per-frame step in three parts. It finishes any pending map move, delivers the queued reply
     * once its delay is spent and advances the phase from it, and then animates the arrow.
     */
    public void Update(long deltaTime) {
        // Pending moves come from DIG_SELECT_STATE, PICK_ITEM_TAP_ON_ITEM and
        // ITEM_INFO_SELECT_STATE, the phases that set both fields.
        if(m_targetGeoPoint != null && m_targetZoomLevel != -1) {
            double targetLongitude = m_targetGeoPoint.GetLongitude();
            double targetLatitude = m_targetGeoPoint.GetLatitude();
            double currentLongitude = GameActivity.m_mapView.getMapCenter().GetLongitude();
            double currentLatitude = GameActivity.m_mapView.getMapCenter().GetLatitude();
            
            // Arrival means the center is within 0.00001 degrees on both axes (about 1.1 m of
            // latitude) and the zoom level is exactly the target.
            if(Math.abs(targetLongitude - currentLongitude) <= 0.00001d && Math.abs(targetLatitude - currentLatitude) <= 0.00001d 
               && GameActivity.m_mapView.getZoomLevel() == m_targetZoomLevel) {

                // The arrow is placed only now, because projecting the item to the screen needs
                // the final center and zoom.
                if(TutorialPhase.PICK_ITEM_TAP_ON_ITEM == m_currentPhase) {
                    MapView.Projection projection = GameActivity.m_mapView.getProjection();
                    Rect bounds = projection.getScreenRect();
                    Point displayPoint = new Point();
                    projection.toMapPixels(m_itemGeoPoint, displayPoint);
                    m_animatedArrow.Init(m_3dArrow, 7, 4);
                    m_animatedArrow.SetPosition(displayPoint.x - bounds.left, displayPoint.y - bounds.top - m_animatedArrow.GetScaledHeight() / 2);
                    m_drawArrow = true;
                } else if(TutorialPhase.ITEM_INFO_SELECT_ITEM == m_currentPhase) {
                    MapView.Projection projection = GameActivity.m_mapView.getProjection();
                    Rect bounds = projection.getScreenRect();
                    Point displayPoint = new Point();
                    projection.toMapPixels(m_secondItemGeoPoint, displayPoint);
                    m_animatedArrow.Init(m_3dArrow, 7, 4);
                    m_animatedArrow.SetPosition(displayPoint.x - bounds.left, displayPoint.y - bounds.top - m_animatedArrow.GetScaledHeight() / 2);
                    m_drawArrow = true;
                } else {
                    // Other phases only redraw the fog for the new view.
                    GameActivity.m_gameView.DrawFog();
                }
            
                // Clearing both fields stops the arrival test until a phase sets a new target.
                m_targetGeoPoint = null;
                m_targetZoomLevel = -1;              
            }
        }
        
        // The delay runs down even when nothing is queued, and the reset after delivery sets it
        // back to 0.
        if(m_responseMessageDelay > 0l) {
            m_responseMessageDelay -= deltaTime;
        }
        
        // A reply goes out only when its delay is spent and a listener is set; otherwise it stays
        // queued.
        if(null != m_responseMessage && m_responseMessageDelay <= 0l && null != m_listener) {
            m_listener.OnMessageReceived(m_responseMessageId, null, m_responseMessage);
            // The phase changes below depend on the reply type and, for several types, on the
            // current phase. Reply types not listed are only delivered.
            if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SCAN_RESPONSE == m_responseMessageId) {
                ScanResponse scanResponse = (ScanResponse)m_responseMessage;
                if(TutorialPhase.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION == m_currentPhase) {
                    // Any hot spot ends item scanning. The first scan reply carries one.
                    if(scanResponse.getScanItemsResponse().getHotSpots().size() > 0) {
                        setCurrentTutorialPhase(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION);
                    }
                } else if(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION == m_currentPhase
                          || TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN == m_currentPhase) {
                    // Creatures are present only when the scanned box contained
                    // m_creatureGeoPoint.
                    if(scanResponse.getScanCreaturesResponse().getCreatures().size() > 0) {
                        setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SELECT_HAND_CURSOR);
                    } else {
                        setCurrentTutorialPhase(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN);
                    }
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_WORLD_CREATURE_INFO_RESPONSE == m_responseMessageId) {
                // Creature info requested outside the info walkthrough, as in the attack phases,
                // leads to the attack dialog description.
                if(m_currentPhase == TutorialPhase.CREATURE_INFO_SELECT_CREATURE) {
                    setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SENSE_RANGE);
                } else {
                    setCurrentTutorialPhase(TutorialPhase.ATTACK_DIALOG_DESCRIPTION);
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.DIG_RESPONSE == m_responseMessageId) {
                // Dig replies outside the two dig phases change nothing.
                if(TutorialPhase.DIG_SELECT_DIG_LOCATION == m_currentPhase || TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN == m_currentPhase) {
                    DigResponse digResponse = (DigResponse)m_responseMessage;
                    // A reply without a distance is the one that carries the gold.
                    if(!digResponse.hasDistanceToItem()) {
                        setCurrentTutorialPhase(TutorialPhase.PICK_ITEM_TAP_ON_ITEM);                        
                    } else {
                        setCurrentTutorialPhase(TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN);
                    }
                }                    
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.PICK_ITEM_RESPONSE == m_responseMessageId) {
                // The gold pick and the cuirass pick lead to different phases.
                if(TutorialPhase.PICK_ITEM_SELECT_ITEM == m_currentPhase) {
                    setCurrentTutorialPhase(TutorialPhase.MINI_TELEPORT_SELECT_STATE);
                } else if(TutorialPhase.ITEM_INFO_DIALOG == m_currentPhase) {
                    setCurrentTutorialPhase(TutorialPhase.SELL_ITEM_OPEN_INVENTORY);
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_STORAGE_RESPONSE == m_responseMessageId) {
                // The storage reply advances only in INVENTORY_OPEN_INVENTORY.
                if(TutorialPhase.INVENTORY_OPEN_INVENTORY == m_currentPhase) {
                    setCurrentTutorialPhase( TutorialPhase.INVENTORY_OPEN_ONLINE_STORAGE);
                }                    
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SELL_ITEM_RESPONSE == m_responseMessageId) {
                // After selling, the tutorial simulates an attack by the other user
                int remainHp = Player.GetInstance().GetHp() - 8;
                // Replaces the delivered sale with the attacker's hit, due 1000 ms later.
                m_responseMessage = AttackUserResponse.newBuilder()
                                    .setAttackeeId( (int)Player.GetInstance().GetId() )
                                    .setAttackerGender( m_user.getGender() )
                                    .setAttackerId( m_user.getUserId() )
                                    .setAttackerRaceType( m_user.getRaceType() )
                                    .setAttackerUserName( m_user.getUserName() )
                                    .setAttackTarget( ResponseAttackTarget.newBuilder().setTarget(ResponseAttackTarget.AttackTargetEnum.HEAD).build() )
                                    .setCooldownInterval(7)
                                    .setDamage(8)
                                    .setCriticalHit(true)
                                    .setIsAttackBlocked(false)
                                    .setLatitude( m_user.getLatitude() )
                                    .setLongitude( m_user.getLongitude() )
                                    .setRemainHp(remainHp)
                                    .build();
                m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.ATTACK_USER_RESPONSE;
                m_responseMessageDelay = 1000;
                // Returning skips the clearing below, so the hit stays queued.
                return;
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_RESPONSE == m_responseMessageId) {
                // The extended info reply comes from tapping the last attacker and opens the user
                // info step.
                setCurrentTutorialPhase(TutorialPhase.USER_INFO_DIALOG);
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_WITH_ITEMS_RESPONSE == m_responseMessageId) {
                setCurrentTutorialPhase(TutorialPhase.SWITCH_TO_MINI_ATTACK_DIALOG);
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_STORE_ITEMS_RESPONSE == m_responseMessageId) {
                setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG);
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_LOCATION == m_responseMessageId) {
                // Compared by reference. After the first update, the second is queued for 300 ms
                // and the return keeps it queued. After the second, the arena phase is posted 1000
                // ms later.
                if(m_responseMessage == m_updateUserLocation) {
                    m_responseMessage = m_updateSecondsUserLocation;
                    m_responseMessageDelay = 300l;
                    return;
                } else {
                    GameActivity.m_handler.postDelayed(new Runnable(){                   
                        public void run() {
                            setCurrentTutorialPhase(TutorialPhase.USERS_GO_TO_ARENA);                 
                        }
                    }, 1000l);
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ARENAS_RESPONSE == m_responseMessageId) {
                // Delayed 500 ms, presumably so the arenas dialog exists before ARENAS_DIALOG_DESC
                // reads its button.
                GameActivity.m_handler.postDelayed(new Runnable(){                   
                    public void run() {
                        setCurrentTutorialPhase(TutorialPhase.ARENAS_DIALOG_DESC);                
                    }
                }, 500l);
            }
            // Clears the slot after delivery, so the same reply is not sent twice.
            m_responseMessage = null;
            m_responseMessageId = -1;
            m_responseMessageDelay = 0;
        }
        
        if(m_drawArrow) {
            m_animatedArrow.Update(deltaTime);
            // A redraw is requested only while the overlay sits inside a dialog.
            if(m_needToInvalidateView) {
                m_tutorialView.invalidate();
            }
        }
    }

    // Builds the scripted response for a request made during the tutorial.
    public boolean Send(final int p_messageId, final AbstractOutputWriter p_message )
    {
        // Returns true when a request is answered here, and false for any other id and for a
        // viewport registration outside ARENAS_DIALOG_DESC. Most answers are queued for Update.
        // The user info reply is delivered at once, without disturbing a queued reply, and the
        // mini teleport request gets no reply but changes phase directly.
        if ( ProtocolMessagesIdsEnum.GET_USER_INFO_REQUEST == p_messageId )
        {
            if (m_listener != null) {
                m_listener.OnMessageReceived(ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE, null, m_userInfoResponse);
            }
            return true;
        }
        // Answers with the current storage 300 ms later.
        if ( ProtocolMessagesIdsEnum.GET_USER_STORAGE_REQUEST == p_messageId )
        {
            m_responseMessage = m_userStorageResponseBuilder.build();
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_USER_STORAGE_RESPONSE;
            m_responseMessageDelay = 300;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.SCAN_REQUEST == p_messageId )
        {
            m_drawArrow = false;
            // The first scan builds the tutorial layout: the hot spot, the gold spot, the creature
            // and the cuirass. Later scans only report the creature.
            if ( m_firstScanRequest )
            {
                m_firstScanRequest = false;
                ScanRequest request = (ScanRequest)p_message;
                // Edges as named by the request; the code treats minLon as west and maxLon as
                // east.
                double minLon = request.getLonTopLeft();  //west
                double maxLat = request.getLatBottomRight();
                double maxLon = request.getLonBottomRight(); //east
                double minLat = request.getLatTopLeft();

                GeoPoint playerGeoPoint = Player.GetInstance().GetGeoPoint();
                double playerLat = playerGeoPoint.GetLatitude();
                double playerLon = playerGeoPoint.GetLongitude();

                double latitude, longitude, bearing;

                // Picks the vertical edge nearer the player. Near minLon the bearing starts at 90,
                // otherwise at 270.
                if ( Math.abs(playerLon - minLon) < Math.abs(playerLon - maxLon) )
                {
                    bearing = 90;
                    longitude = minLon;
                }
                else
                {
                    bearing = 270;
                    longitude = maxLon;
                }
                // Picks the nearer horizontal edge and turns the bearing by 45. The results are
                // minLon with maxLat 135, minLon with minLat 45, maxLon with maxLat 225, and
                // maxLon with minLat 315.
                if ( Math.abs(playerLat - maxLat) < Math.abs(playerLat - minLat) )
                {
                    latitude = maxLat;
                    if ( minLon == longitude )
                    {
                    	bearing += 45;
                    }
                    else
                    {
                    	bearing -= 45;
                    }
                }
                else
                {
                    latitude = minLat;
                    if ( maxLon == longitude )
                    {
                    	bearing += 45;
                    }
                    else
                    {
                    	bearing -= 45;
                    }
                }
                GeoPoint tutorialItemGeoPoint = new GeoPoint(latitude, longitude);
                // 0.177 km is about 0.125 times the square root of 2, so the hot spot center lies
                // roughly 125 m along each axis from the chosen corner.
                LocationCalc.SetNewGeoPoint(tutorialItemGeoPoint, 0.177, bearing);
                
                // Points 125 m west, north, east and south of the center give a box about 250 m
                // wide. DIG_SELECT_STATE zooms the map to it.
                GeoPoint leftMost = (GeoPoint)tutorialItemGeoPoint.clone();
                GeoPoint top = (GeoPoint)tutorialItemGeoPoint.clone();
                GeoPoint right = (GeoPoint)tutorialItemGeoPoint.clone();
                GeoPoint bottom = (GeoPoint)tutorialItemGeoPoint.clone();
                leftMost = LocationCalc.SetNewGeoPoint(leftMost, 0.125, LocationCalc.GetBearingDegree(bearingEnum.W));
                top = LocationCalc.SetNewGeoPoint(top, 0.125, LocationCalc.GetBearingDegree(bearingEnum.N));
                right = LocationCalc.SetNewGeoPoint(right, 0.125, LocationCalc.GetBearingDegree(bearingEnum.E));
                bottom = LocationCalc.SetNewGeoPoint(bottom, 0.125, LocationCalc.GetBearingDegree(bearingEnum.S));
                m_hotSpotBoundingBox = new BoundingBoxE6(top.GetLatitude(), right.GetLongitude(), bottom.GetLatitude(), leftMost.GetLongitude() );
                
                // The gold spot lies on a random bearing between 90 and 270 from the hot spot
                // center, at GetRandomDistance(100) divided by 1000 km. It is redrawn until it is
                // at least 70 m from the player.
                do
                {
                    m_itemGeoPoint = (GeoPoint)tutorialItemGeoPoint.clone();
                    bearing = LocationCalc.GetRandomBearingDegree(90, 270);
                    LocationCalc.SetNewGeoPoint(m_itemGeoPoint, LocationCalc.GetRandomDistance(100)/1000.0, bearing);
                    
                }while ( 70 > m_itemGeoPoint.distanceTo(playerGeoPoint) );

                // The radius of 0.125 km matches the 125 m half-width of m_hotSpotBoundingBox.
                HotSpot hotspot = HotSpot.newBuilder()
                						 .setLatitude(tutorialItemGeoPoint.GetLatitude())
                						 .setLongitude(tutorialItemGeoPoint.GetLongitude())
                						 .setRadius(0.125)
                						 .setSecondsToDeletion(60*60*24*7*1000) // 1 week
                						 .setWorldItemId(-3)
                				         .build();
                
                ScanItemsResponse scanItemsResponse = ScanItemsResponse.newBuilder().addElementHotSpots(hotspot).build();
                // The reply is centered on the scanned box, and its creature list is empty on this
                // first scan.
                m_responseMessage = ScanResponse.newBuilder().setLatitude((maxLat+minLat)/2)
                											 .setLongitude((maxLon+minLon)/2)
                    		                                 .setScanItemsResponse(scanItemsResponse)
                                                             .setScanCreaturesResponse(ScanCreaturesResponse.newBuilder().build()).build();
                m_responseMessageId = ProtocolMessagesIdsEnum.SCAN_RESPONSE;
                // 2000 ms gives the scan time to play before the hot spot appears.
                m_responseMessageDelay = 2000;

                // The bearing from the gold spot back to the player is kept within 50 to 310.
                // Below 50 it becomes a random 50 to 90, and above 310 a random 270 to 310; for
                // example, 20 becomes a value in 50 to 90.
                int creatureBearing = (int)m_itemGeoPoint.bearingTo(playerGeoPoint);
                if ( 50 > creatureBearing )
                {
                    creatureBearing = LocationCalc.GetRandomBearingDegree(50, 90);
                }
                else if ( 310 < creatureBearing )
                {
                    creatureBearing = LocationCalc.GetRandomBearingDegree(270, 310);
                }

                m_creatureGeoPoint =  (GeoPoint) playerGeoPoint.clone();
                // The creature stands 350 m from the player on that bearing.
                LocationCalc.SetNewGeoPoint(m_creatureGeoPoint, 0.35, creatureBearing);

                m_secondItemGeoPoint = (GeoPoint)m_creatureGeoPoint.clone();
                // The cuirass lies 500 m past the creature, about 850 m from the player on the
                // same line.
                LocationCalc.SetNewGeoPoint(m_secondItemGeoPoint, 0.5, creatureBearing);

                m_secondWorldItemBuilder.setLatitude(m_secondItemGeoPoint.GetLatitude()).setLongitude(m_secondItemGeoPoint.GetLongitude());
                // This is the only place the creature info reply is built, so everything that
                // reads it depends on the first scan.
                m_worldCreatureInfoResponse = m_worldCreatureInfoResponseBuilder.setLatitude(m_creatureGeoPoint.GetLatitude())
        																        .setLongitude(m_creatureGeoPoint.GetLongitude())
        																        .build();
                return true;
            }

            // Later scans include the creature only when it lies strictly inside the scanned box;
            // a point exactly on an edge is left out.
            ScanRequest request = (ScanRequest)p_message;
            double minLon = request.getLonTopLeft();
            double maxLat = request.getLatBottomRight();
            double maxLon = request.getLonBottomRight();
            double minLat = request.getLatTopLeft();
            boolean shouldBuildCreatureResponse = false;

            double latitude = m_creatureGeoPoint.GetLatitude();
            double longitude = m_creatureGeoPoint.GetLongitude();

            if ( latitude < maxLat &&
                 latitude > minLat &&
                 longitude > minLon &&
                 longitude < maxLon )
            {
                shouldBuildCreatureResponse = true;
            }
            if ( shouldBuildCreatureResponse )
            {
                WorldCreature worldCreature = m_worldCreatureBuilder.setLatitude(m_creatureGeoPoint.GetLatitude())
                											   		.setLongitude(m_creatureGeoPoint.GetLongitude())
                											   		.build();
                ScanCreaturesResponse scanCreaturesResponse = ScanCreaturesResponse.newBuilder()
                                                                                   .addElementCreatures(worldCreature).build();
                m_responseMessage = ScanResponse.newBuilder().setLatitude((maxLat+minLat)/2)
                											 .setLongitude((maxLon+minLon)/2)
                                                             .setScanItemsResponse(ScanItemsResponse.newBuilder().build())
                    		                                 .setScanCreaturesResponse(scanCreaturesResponse).build();
            }
            else
            {
                ScanCreaturesResponse scanCreaturesResponse = ScanCreaturesResponse.newBuilder().build();
                m_responseMessage = ScanResponse.newBuilder().setLatitude((maxLat+minLat)/2)
                											 .setLongitude((maxLon+minLon)/2)
                                                             .setScanItemsResponse(ScanItemsResponse.newBuilder().build())
                    		                                 .setScanCreaturesResponse(scanCreaturesResponse).build();
            }
            // Tops up energy so the player can keep scanning and teleporting.
            checkPlayerEpValue();
            m_responseMessageId = ProtocolMessagesIdsEnum.SCAN_RESPONSE;
            m_responseMessageDelay = 2000;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_WORLD_CREATURE_INFO_REQUEST == p_messageId )
        {
            // The creature info reply arrives after 300 ms, and its delivery decides the next
            // phase.
            m_drawArrow = false;
            m_responseMessage = m_worldCreatureInfoResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_WORLD_CREATURE_INFO_RESPONSE;
            m_responseMessageDelay = 300;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.DIG_REQUEST == p_messageId )
        {
            m_drawArrow = false;
            DigRequest request = (DigRequest)p_message;
            // A ±25 m box around the dig point decides whether the dig hit the gold spot.
            GeoPoint digGeoPoint = new GeoPoint(request.getLatitude(), request.getLongitude());
            DigResponse.Builder digResponseBuilder = DigResponse.newBuilder().setLatitude(digGeoPoint.GetLatitude())
            															     .setLongitude(digGeoPoint.GetLongitude());
 
            GeoPoint leftMost = (GeoPoint)digGeoPoint.clone();
            GeoPoint top = (GeoPoint)digGeoPoint.clone();
            GeoPoint right = (GeoPoint)digGeoPoint.clone();
            GeoPoint bottom = (GeoPoint)digGeoPoint.clone();
            top = LocationCalc.SetNewGeoPoint(top, 0.025, LocationCalc.GetBearingDegree(bearingEnum.N));
            bottom = LocationCalc.SetNewGeoPoint(bottom, 0.025, LocationCalc.GetBearingDegree(bearingEnum.S));
            right = LocationCalc.SetNewGeoPoint(right, 0.025, LocationCalc.GetBearingDegree(bearingEnum.E));
            leftMost = LocationCalc.SetNewGeoPoint(leftMost, 0.025, LocationCalc.GetBearingDegree(bearingEnum.W));
            // Outside the dig phases the reply holds only the dig coordinates.
            if ( TutorialPhase.DIG_SELECT_DIG_LOCATION == m_currentPhase || TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN == m_currentPhase )
            {
                double latitude = m_itemGeoPoint.GetLatitude();
                double longitude = m_itemGeoPoint.GetLongitude();
                boolean digAroundSpot = false;
                if ( latitude <= top.GetLatitude() && latitude >= bottom.GetLatitude() &&
                     longitude <= right.GetLongitude() && longitude >= leftMost.GetLongitude() )
                {
                    digAroundSpot = true;
                }
                if ( digAroundSpot )
                {
                	// The first dig that hits moves the gold 50 m in a random direction and
                	// reports the distance, so the player has to dig once more. The arrow follows
                	// the moved spot.
                	if ( m_firstDig )
                	{
                		LocationCalc.SetNewGeoPoint(m_itemGeoPoint, 0.05, LocationCalc.GetRandomBearingDegree());
                		digResponseBuilder.setDistanceToItem(m_itemGeoPoint.distanceTo(digGeoPoint));
                		
                		Projection projection = GameActivity.m_mapView.getProjection();
                        Rect screenRect = projection.getScreenRect();
                        Point screenPoint = new Point();
                        projection.toMapPixels(m_itemGeoPoint, screenPoint);
                        m_animatedArrow.SetPosition(screenPoint.x - screenRect.left, screenPoint.y - screenRect.top - m_animatedArrow.GetScaledHeight()/2);
                		
                	}
                	else
                	{
                        // A later hit returns the gold pile at the spot's coordinates and sends no
                        // distance, which Update reads as success.
                        digResponseBuilder.addElementItems(m_worldItemBuilder.setLatitude(latitude)
                				                                             .setLongitude(longitude)
                				                                             .build());
                	}
                }
                else
                {
                    // A miss reports the distance to the spot.
                    digResponseBuilder.setDistanceToItem(m_itemGeoPoint.distanceTo(digGeoPoint));
                }
                // Cleared after the first dig in these phases, hit or miss. If the first dig
                // misses, the next hit returns the gold directly.
                m_firstDig = false;
            }
            checkPlayerEpValue();

            m_responseMessage = digResponseBuilder.build();
            m_responseMessageDelay = 2000;
            m_responseMessageId = ProtocolMessagesIdsEnum.DIG_RESPONSE;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.PICK_ITEM_REQUEST == p_messageId )
        {
        	// Only these two phases pick a reply, and both use a 2000 ms delay.
        	if ( TutorialPhase.PICK_ITEM_SELECT_ITEM == m_currentPhase )
        	{
        		m_responseMessage = m_pickItemResponse;
        	}
        	else if ( TutorialPhase.ITEM_INFO_DIALOG == m_currentPhase )
        	{
        		m_responseMessage = m_secondePickItemResponse;
        	}
            m_drawArrow = false;
            m_responseMessageId = ProtocolMessagesIdsEnum.PICK_ITEM_RESPONSE;
            m_responseMessageDelay = 2000;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.MINI_TELEPORTATION_REQUEST == p_messageId )
        {
            m_drawArrow = false;
            // Nothing is sent back for a mini teleport. The target is stored and the phase is
            // chosen at once.
            MiniTeleportationRequest request = (MiniTeleportationRequest)p_message;
            m_teleportationGeoPoint = new GeoPoint(request.getTargetLatitude(), request.getTargetLongitude());
            int distance = m_teleportationGeoPoint.distanceTo(m_creatureGeoPoint);
            // 200 m equals both the player's and the creature's attack range in Init. A target 150
            // m from the creature leads to attacking, and one 250 m away asks for a closer spot.
            if ( distance < 200 )
            {
                setCurrentTutorialPhase(TutorialPhase.ATTACK_SELECT_STATE);
            }
            else
            {
                setCurrentTutorialPhase(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE);
            }
            checkPlayerEpValue();
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.ATTACK_CREATURE_REQUEST == p_messageId )
        {
            // The first attack is blocked with 2 damage, leaving 6 - 2 = 4. The second reports
            // damage 4 and 0 hp, and pays ep 5 and xp 38.
            int damage = 2;
            int remainHp = m_worldCreatureInfoResponse.getHp() - damage;
            AttackCreatureRequest request = (AttackCreatureRequest)p_message;
            AttackCreatureResponse.Builder attackResponseBuilder = AttackCreatureResponse.newBuilder()
            																			 .setAttackerId((int)Player.GetInstance().GetId())
            																			 .setAttackTarget(ResponseAttackTarget.newBuilder().setTarget(request.getAttackTarget().getTarget()).build())
            																			 .setWorldCreatureId(-4)
            																			 .setCooldownInterval(m_weaponAttackInterval);
            if ( TutorialPhase.ATTACK_DO_ATTACK == m_currentPhase )
            {
                attackResponseBuilder.setIsAttackBlocked(true);
            }
            else
            {
                Creature creature = m_worldCreatureInfoResponse.getCreature();
                attackResponseBuilder.setIsAttackBlocked(false)
                                     .setEp(creature.getEp())
                                     .setXp(creature.getXp());
                damage = remainHp;
                remainHp = 0;
            }
            attackResponseBuilder.setDamage(damage)
                                 .setRemainHp(remainHp);
            m_drawArrow = false;
            m_tutorialWindow.dismiss();
            m_responseMessage = attackResponseBuilder.build();
            m_responseMessageId = ProtocolMessagesIdsEnum.ATTACK_CREATURE_RESPONSE;
            // No delay is set, so the reply goes out on the next Update.
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.USE_SPELL_REQUEST == p_messageId )
        {
            // Each phase has its own spell reply, and both restore hp to 20.
            if ( TutorialPhase.INVENTORY_USE_SPELL == m_currentPhase )
            {
                m_responseMessage = UseSpellResponse.newBuilder().setUserItemId(-1)
                                                                 .setItemId(1000)
                                                                 .setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.HEALING).build())
                                                                 .setNewHp(20)
                                                                 .build();
            }
            else if ( TutorialPhase.INVENTORY_USE_RESURRECTION == m_currentPhase )
            {
                m_responseMessage = UseSpellResponse.newBuilder().setUserItemId(-9)
                                                                 .setItemId(1003)
                                                                 .setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.RESUSCITATION).build())
                                                                 .setNewHp(20)
                                                                 .build();
            }

            m_responseMessageId = ProtocolMessagesIdsEnum.USE_SPELL_RESPONSE;
            m_drawArrow = false;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.UPDATE_STORAGE_REQUEST == p_messageId )
        {
            // Storage updates always succeed in the tutorial.
            m_responseMessage = UpdateStorageResponse.newBuilder().setSuccess(true).build();
            m_responseMessageId = ProtocolMessagesIdsEnum.UPDATE_STORAGE_RESPONSE;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_ITEM_INFO_REQUEST == p_messageId )
        {
            // Answers with the cuirass info after 300 ms.
            m_responseMessage = m_secondItemInfoResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_ITEM_INFO_RESPONSE;
            m_responseMessageDelay = 300;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.SELL_ITEM_REQUEST == p_messageId )
        {
            // The sale arrives after 2000 ms, and Update then chains the attacker's hit.
            m_responseMessage = m_sellItemResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.SELL_ITEM_RESPONSE;
            m_responseMessageDelay = 2000;
            m_drawArrow = false;
            m_tutorialWindow.dismiss();
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST == p_messageId )
        {
            // Reached from the last attackers dialog. The guidance is cleared and the overlay is
            // moved back from that dialog to the game frame before the user info step.
            m_drawArrow = false;
            m_rotateAngle = 0;
            m_tutorialWindow.dismiss();

            ViewGroup vParent = (ViewGroup)m_tutorialView.getParent();
            if ( null != vParent )
            {
            	vParent.removeView(m_tutorialView);
            }
            m_needToInvalidateView = false;
            m_gameFrameView.addView(m_tutorialView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            
            m_responseMessage = m_userExInfoResponseBuilder.build();
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_USER_EX_INFO_RESPONSE;
            m_responseMessageDelay = 300;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_USER_EX_INFO_WITH_ITEMS_REQUEST == p_messageId )
        {
            // Attack dialog data for the attacker, 500 ms later.
            m_responseMessage = m_userExInfoWithItemsResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_USER_EX_INFO_WITH_ITEMS_RESPONSE;
            m_responseMessageDelay = 500;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_STORE_ITEMS_REQUEST == p_messageId )
        {
            // Store contents after 400 ms; delivery moves to STORE_DIALOG.
            m_responseMessage = m_getStoreItemsResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_STORE_ITEMS_RESPONSE;
            m_responseMessageDelay = 400;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.BUY_ITEM_REQUEST == p_messageId )
        {
        	// The bought item depends on the phase: instant resurrection in STORE_DIALOG_BUY,
        	// teleportation in TELEPORT_BUY_ITEM_BUY.
        	if ( TutorialPhase.STORE_DIALOG_BUY == m_currentPhase )
        	{
        		m_responseMessage = BuyItemResponse.newBuilder().setUserItem(m_resurrectionUserItem).build();
        	}
        	else if ( TutorialPhase.TELEPORT_BUY_ITEM_BUY == m_currentPhase )
        	{
        		m_responseMessage = BuyItemResponse.newBuilder().setUserItem(m_teleportationUserItem).build();
        	}
            m_responseMessageId = ProtocolMessagesIdsEnum.BUY_ITEM_RESPONSE;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.BUY_AND_USE_SPELL_REQUEST == p_messageId )
        {
            // Buy-and-use answers as if the resurrection spell had been used, restoring 20 hp.
            m_responseMessage = UseSpellResponse.newBuilder().setUserItemId(-9)
                    					 					 .setItemId(1003)
                    					 					 .setSpellType(SpellType.newBuilder().setType(SpellTypeEnum.RESUSCITATION).build())
                    					 					 .setNewHp(20)
                    					 					 .build();        	
            m_responseMessageId = ProtocolMessagesIdsEnum.USE_SPELL_RESPONSE;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_ARENAS_REQUEST == p_messageId )
        {
            // Four arenas. Only the first has real bounds and level range 1 to 3, matching the
            // fake users' levels.
            ArenaInfo ai1 = ArenaInfo.newBuilder().setArena(m_arena).setItemsCount(0).setCreaturesCount(0).setUsersCount(2).setMinLevel(1).setMaxLevel(3).build();
            ArenaInfo ai2 = ArenaInfo.newBuilder().setArena(Arena.newBuilder().setArenaId(2).setName("Turgon Alcarin").setDesc("Great Pyramid of Giza").setMaxLat(0).setMaxLon(0).setMinLat(0).setMinLon(0).build()).setItemsCount(0).setCreaturesCount(0).setUsersCount(93).setMinLevel(4).setMaxLevel(8).build();
            ArenaInfo ai3 = ArenaInfo.newBuilder().setArena(Arena.newBuilder().setArenaId(3).setName("Valandil Séregon").setDesc("Statue of Zeus at Olympia").setMaxLat(0).setMaxLon(0).setMinLat(0).setMinLon(0).build()).setItemsCount(0).setCreaturesCount(0).setUsersCount(31).setMinLevel(9).setMaxLevel(14).build();
            ArenaInfo ai4 = ArenaInfo.newBuilder().setArena(Arena.newBuilder().setArenaId(4).setName("Camthalion Ancalimë").setDesc("The Grand Canyon").setMaxLat(0).setMaxLon(0).setMinLat(0).setMinLon(0).build()).setItemsCount(0).setCreaturesCount(0).setUsersCount(21).setMinLevel(15).setMaxLevel(20).build();
        	m_responseMessage = GetArenasResponse.newBuilder().addElementArenas(ai1).addElementArenas(ai2).addElementArenas(ai3).addElementArenas(ai4).build();
            
        	m_responseMessageId = ProtocolMessagesIdsEnum.GET_ARENAS_RESPONSE;
            m_responseMessageDelay = 400;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.TELEPORT_TO_ARENA_REQUEST == p_messageId )
        {
            m_tutorialWindow.dismiss();
            m_drawArrow = false;
            // The spawn point is 0.7 km from the arena center in a random direction.
            GeoPoint randomSpawnGeoPoint = new GeoPoint((m_arena.getMinLat()+m_arena.getMaxLat())/2,(m_arena.getMinLon()+m_arena.getMaxLon())/2);
            LocationCalc.SetNewGeoPoint(randomSpawnGeoPoint, 0.7, LocationCalc.GetRandomBearingDegree());

            m_responseMessage = TeleportToArenaResponse.newBuilder()
                                                       .setArenaId(m_arena.getArenaId())
                                                       .setSuccess(true)
                                                       .setLatitude(randomSpawnGeoPoint.GetLatitude())
                                                       .setLongitude(randomSpawnGeoPoint.GetLongitude())
                                                       .build();
            m_responseMessageId = ProtocolMessagesIdsEnum.TELEPORT_TO_ARENA_RESPONSE;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.LEAVE_ARENA_REQUEST == p_messageId )
        {
        	// Leaving the arena returns the player to the coordinates the request carried.
        	LeaveArenaRequest request = (LeaveArenaRequest)p_message;
            m_responseMessage = LeaveArenaResponse.newBuilder()
                                                       .setArenaId(m_arena.getArenaId())
                                                       .setSuccess(true)
                                                       .setLatitude(request.getLatitude())
                                                       .setLongitude(request.getLongitude()).build();
            m_responseMessageId = ProtocolMessagesIdsEnum.LEAVE_ARENA_RESPONSE;
            return true;
        }
        else if ( TutorialPhase.ARENAS_DIALOG_DESC == m_currentPhase && ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_REQUEST == p_messageId )
        {
            m_responseMessage = RegisterViewportResponse.newBuilder().addElementArenas(m_arena)
                                                                     .addElementUsers(m_user)
                                                                     .addElementUsers(m_secondUser)
                                                                     .build();
            m_responseMessageId = ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_RESPONSE;
            return true;
        }

        return false;
    }

	/**
	 * Shared by the Next button, CLICK_ON_CLOSE and a tap on the arrow in
	 * CREATURE_INFO_SENSE_RANGE, so all three end that phase the same way and go on to digging.
	 */
	private void onCloseCreatureInfoDialog() {
		// hide the next button (8 = View.GONE)
		m_tutorialWindow.SetNextButtonVisibility(8);
		setCurrentTutorialPhase(TutorialPhase.DIG_SELECT_STATE);
	}

	/**
	 * Reached from Next or CLICK_ON_CLOSE in WIN_BATTLE_DIALOG. The phase is set before the window
	 * is shown again, because ITEM_INFO_SELECT_STATE itself does not call Show.
	 */
	private void onCloseWinDialog() {
		m_tutorialWindow.dismiss();
		m_tutorialWindow.SetNextButtonVisibility(8);
		setCurrentTutorialPhase(TutorialPhase.ITEM_INFO_SELECT_STATE);
		// 49 = Gravity.TOP | Gravity.CENTER_HORIZONTAL
		m_tutorialWindow.Show(m_gameFrameView, 49, 0, 0);
		// Drops the frame's reference to the winning dialog once the tutorial has moved past it.
		m_gameFrameView.RemoveWinnigBattleDialog();
		
		// re-attach the tutorial view on top of the game frame
		ViewGroup parent = (ViewGroup) m_tutorialView.getParent();
		if (parent != null) {
			parent.removeView(m_tutorialView);
		}
		m_needToInvalidateView = false;
		// -1 is LayoutParams.MATCH_PARENT, so the overlay covers the whole frame again.
		m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(-1, -1));
		
		// prepare the fake viewport response holding the second world item
		m_responseMessage = RegisterViewportResponse.newBuilder().addElementItems(m_secondWorldItemBuilder.build())
				.build();
		// No delay is set, so the viewport reply with the cuirass arrives on the next Update and
		// puts it on the map.
		m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.REGISTER_VIEWPORT_RESPONSE;
	}

	/**
	 * Reached from the exit button or from Next in FINISH. It undoes Start, closes every tutorial
	 * dialog, clears the fake world, and hands control back to the real connection.
	 */
	private void finishTutorial() {
		if (m_startedAfterCreate) {
			FlurryUtil.EndTimedEvent("Start tutorial after create.");
		} else {
			FlurryUtil.EndTimedEvent("Start tutorial from menu.");
		}
		m_drawArrow = false;
		m_rotateAngle = 0.0F;
		// With no phase, OnEvent accepts everything and Update no longer advances the phase.
		m_currentPhase = null;
		m_isRunning = false;
		m_tutorialWindow.dismiss();
		
		// close every dialog that may still be open
		Dialog dialog = m_gameFrameView.GetLastAttackersDialog();
		if (dialog != null) {
			dialog.dismiss();
			m_gameFrameView.RemoveLastAttackersDialog();
		}
		dialog = m_gameFrameView.GetWinningBattleDialog();
		if (dialog != null) {
			dialog.dismiss();
			m_gameFrameView.RemoveWinnigBattleDialog();
		}
		dialog = GameActivity.m_gameView.GetYouAreDeadDialog();
		if (dialog != null) {
			dialog.dismiss();
			GameActivity.m_gameView.RemoveYouAreDeadDialog();
		}
		dialog = m_gameFrameView.GetStoreDialog();
		// The store dialog is closed only if it is still showing.
		if (dialog != null && dialog.isShowing()) {
			((StoreDialog) dialog).CloseDialog();
		}
		Dialog alertDialog = m_gameFrameView.GetAlertDialog();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		m_gameFrameView.CloseArenasDialog();
		
		// restore the game frame state
		m_gameFrameView.SetOpenLastEnemiesTab(m_openLastEnemiesTab);
		m_gameFrameView.ResetLastStoreItemsResponse();
		m_gameFrameView.SetShowMiniAttackDialog(m_showMiniAttackDialog);
		// Clears teleport timers that the tutorial's mini teleport may have started.
		m_gameFrameView.SetTeleportCoolDown(0);
		m_gameFrameView.SetTeleportTimer(0L);
		// Removes the overlay if it sits on the game frame. Dialogs that may hold it were
		// dismissed above.
		m_gameFrameView.removeView(m_tutorialView);
		// 0 is View.VISIBLE. This brings back the controls that Start hid.
		m_gameFrameView.SetAchievementsLayoutVisibility(0);
		m_gameFrameView.SetLeftPanelButtonsVisibility(0);
		m_gameFrameView.SetChatButtonVisibilty(0);
		// Same tooltip order as in Start: hide it, select the saved state, then show it again only
		// if it was showing.
		boolean showToolTip = m_gameFrameView.IsShowingToolTip();
		m_gameFrameView.ShowToolTip(false);
		m_gameFrameView.GetBottomPanelView().SetButtonSelected(m_savedState);
		if (showToolTip) {
			m_gameFrameView.ShowToolTip(showToolTip);
		}
		m_gameFrameView.CloseAllPanels();
		
		// clear the tutorial game world
		GameActivity.m_gameView.RemoveAllGameObjects(true, true);
		GameActivity.m_gameView.RemovePlayerObject();
		GameActivity.m_gameView.DismissLastQuickAction();
		GameActivity.m_gameView.SetDeadDialogIsShown(false);
		GameActivity.m_gameView.SetCheckIfPlayerIsDead(false);
		Player player = Player.GetInstance();
		// The next real storage load rebuilds the inventory.
		player.GetInventory().SetInitRequired();
		player.RemoveAllEnemies();
		player.Recycle();
		player.OnStop();
		LastAttackers.GetInstance().Clear();
		LastKills.GetInstance().Clear();
		MediaManager.GetInstance().StopCombatMusic();
		if (m_listener != null) {
			// Tells the listener the fake connection is gone before the real one starts.
			m_listener.OnDisconnected();
		}
		
		// connect to the real server
		m_gameActivity.OnTutorialFinished();
		m_gameActivity.ShowDialog(GameActivity.DialogId.CONNECTION_PROGRESS_DIALOG);
		ConnectionManager.GetInstance().Connect();
		// The next GetInstance builds a new manager, which must be initialised again.
		m_instance = null;
		// Requests collection of the fake data this manager held.
		System.gc();
	}

	// make sure the player has enough energy for at least two mini teleports
	private void checkPlayerEpValue() {
		// Cost is twice the level, capped at 10. If only one teleport's worth of ep would remain
		// after paying, one cost is added. For example, at level 1 the cost is 2 and ep 3 becomes
		// 5, while ep 4 stays; from level 5 on the cost is 10.
		Player player = Player.GetInstance();
		int ep = player.GetEp();
		int miniTeleportEpCost = Math.min(10, player.GetLevel() * 2);
		if (ep - miniTeleportEpCost < miniTeleportEpCost) {
			player.SetEp(ep + miniTeleportEpCost, System.currentTimeMillis());
		}
	}

    /**
     * Sets the phase first, so later checks see it, then updates the guidance for that phase.
     * m_drawArrow, m_rotateAngle and the sprite bitmap keep their old values unless the branch
     * sets them. Arrows usually sit above a target at angle 0 or below it at 180.
     */
    private void setCurrentTutorialPhase(TutorialPhase newPhase)
    {
        m_currentPhase = newPhase;
        
        if(TutorialPhase.WELCOME == m_currentPhase)
        { // Show welcome messages
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.WELCOME));
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The bottom panel is 80 units scaled by density. At 1.5 that is 120 px, so on an 800
            // px screen a 200 px window moves to y = 800 - 200 - 120 = 480.
            int bottomPanelHeight = (int)(80.0*ResourceManager.GetInstance().GetDensityScaleFactor());
            m_tutorialWindow.Update(0, GameActivity.m_height - m_tutorialWindow.GetHeight() - bottomPanelHeight);
            
            // Update animated arrow
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            // Centered horizontally at the bottom panel's top edge and turned 180 degrees.
            m_animatedArrow.SetPosition(GameActivity.m_width/2, 
                                        GameActivity.m_height - bottomPanelHeight + m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            m_rotateAngle = 180;
        }
        else if(TutorialPhase.SCAN_FOR_ITEMS_SELECT_STATE == m_currentPhase)
        { // Select scan button
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_ITEMS_SELECT_STATE));
            
            // Update animated arrow
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            // Points above the scan button.
            Rect scanButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.SCAN);
            m_animatedArrow.SetPosition(scanButtonDstRect.centerX(), 
                                        scanButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            m_rotateAngle = 0;
            
            // Show tutorial window
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION == m_currentPhase)
        { // Select point to scan for items

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION));
                                
            // Get location to draw the arrow
            GeoPoint goingTowardsGeoPoint = (GeoPoint)Player.GetInstance().GetGeoPoint().clone();
            // The gold spot does not exist until the first scan, so the arrow aims at a random
            // spot 350 m from the player on a bearing between 90 and 270.
            double randomBearingDegree = LocationCalc.GetRandomBearingDegree(90, 270);
            double magnitude = 0.35; // 0.35 KM = 350m  
            LocationCalc.SetNewGeoPoint(goingTowardsGeoPoint, magnitude, randomBearingDegree);
            
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(goingTowardsGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
        }
        else if(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION == m_currentPhase)
        { // Select point to scan for creatures
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION));
                                
            // Get location to draw the arrow
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            // The creature point exists because the first scan, which led here, created it.
            proj.toMapPixels(m_creatureGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN == m_currentPhase)
        { // Select point to scan for creatures again
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN));
            // The arrow stays where the previous phase put it, above the creature.
            m_drawArrow = true;	
        }
        else if(TutorialPhase.CREATURE_INFO_SELECT_HAND_CURSOR == m_currentPhase)
        { // Creature info select hand cursor in bottom panel 
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_SELECT_HAND_CURSOR));
            
            // Points above the cursor button.
            Rect cursorButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.CURSOR);
            
            // Draw the arrow
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(cursorButtonDstRect.centerX(), 
                                        cursorButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.CREATURE_INFO_TAP_ON_CREATURE == m_currentPhase)
        { // Creature info tap on creature
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_TAP_ON_CREATURE));
            
            // The creature's current screen rect from its map object, id -4.
            Rect creatureDstRect = GameActivity.m_gameView.GetWorldCreatureObject(-4L).GetDestRect();
            
            // Draw 3D arrow
            m_animatedArrow.Init(m_3dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureDstRect.centerX(), 
                                        creatureDstRect.top - m_animatedArrow.GetScaledHeight()/2);
        }
        else if(TutorialPhase.CREATURE_INFO_SELECT_INFO_ACTION == m_currentPhase)
        { // Creature info select info action
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_SELECT_INFO_ACTION));
            // The quick action menu is open now, so the arrow is hidden.
            m_drawArrow = false;
        }
        else if(TutorialPhase.CREATURE_INFO_SELECT_CREATURE == m_currentPhase)
        { // Creature info select creature: nothing to update
            
        }
        else if(TutorialPhase.CREATURE_INFO_SENSE_RANGE == m_currentPhase)
        { // Creature info sense range
            
            // Enables the overlay so a tap on the arrow can close the panel. Next also becomes
            // available.
            m_tutorialView.setEnabled(true);
            m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_SENSE_RANGE));
            
            // The first two entries are used as the x and y of the sense range text.
            int[] creatureInfo = m_gameFrameView.GetCreatureInfoDialogView().GetSenseRangeStringLocation();
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureInfo[0] + m_animatedArrow.GetScaledWidth(), creatureInfo[1]);
            m_rotateAngle = 90;
            m_drawArrow = true;
        }
        else if(TutorialPhase.DIG_SELECT_STATE == m_currentPhase)
        { // Dig select state
            
            // Turns tap handling back off once the sense-range step is over.
            m_tutorialView.setEnabled(false);	
            
            // Zoom out map to show the scan point
            m_targetZoomLevel = GameActivity.m_mapView.getController().zoomToSpanAndGetTargetZoomLevel(m_hotSpotBoundingBox);
            m_targetGeoPoint = m_hotSpotBoundingBox.getCenter();
            
            m_gameFrameView.LocateOnMap(m_targetGeoPoint, false);

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.DIG_SELECT_STATE));
            
            // Get the dig button rect
            Rect cursorButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.DIG);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(cursorButtonDstRect.centerX(), cursorButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_rotateAngle = 0;
            
            m_tutorialWindow.IncProgress();
            
        }
        else if(TutorialPhase.DIG_SELECT_DIG_LOCATION == m_currentPhase)
        { // Dig select location
            
            // The arrow marks the gold spot. Visibility carries over from earlier phases.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.DIG_SELECT_DIG_LOCATION));

            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(m_itemGeoPoint, pt);
            
            m_animatedArrow.Init(m_3dArrow, 7, 4);

            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);            
        }
        else if(TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN == m_currentPhase)
        { // Dig select location again
            
            m_drawArrow = true;
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.DIG_SELECT_DIG_LOCATION_AGAIN));    
        }
        else if(TutorialPhase.PICK_ITEM_TAP_ON_ITEM == m_currentPhase)
        { // Pick tap on item 
            
            // Zooms to the maximum on the gold. Update places the arrow once the map has settled.
            m_targetGeoPoint = m_itemGeoPoint;
            m_targetZoomLevel = GameActivity.m_mapView.getMaxZoomLevel();    	
            GameActivity.m_mapView.getController().setZoom(m_targetZoomLevel);        

            m_gameFrameView.LocateOnMap(m_itemGeoPoint, false);
                    
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.PICK_ITEM_TAP_ON_ITEM));
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.PICK_ITEM_CLICK_ON_PICK == m_currentPhase)
        { // Pick click on pick
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.PICK_ITEM_CLICK_ON_PICK));
            m_drawArrow = false;
        }
        else if(TutorialPhase.PICK_ITEM_SELECT_ITEM == m_currentPhase)
        { // Select pick item
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.PICK_ITEM_SELECT_ITEM));
        }
        else if(TutorialPhase.MINI_TELEPORT_SELECT_STATE == m_currentPhase)
        { // Select mini teleport state
            
            // Zoom out map 
            GameActivity.m_mapView.getController().setZoom(16);
            
            // Centered between the creature and the player at zoom 16, so both are in view.
            GeoPoint centerGeoPoint = GeoPoint.fromCenterBetween(m_creatureGeoPoint, Player.GetInstance().GetGeoPoint());
            m_gameFrameView.LocateOnMap(centerGeoPoint, false);    

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_TELEPORT_SELECT_STATE));
            
            // Get the mini teleport button rect
            Rect mtButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.MINI_TELEPORT);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(mtButtonDstRect.centerX(), mtButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);

            m_drawArrow = true;
            m_tutorialWindow.IncProgress();

        }
        else if(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION == m_currentPhase)
        { // Select mini teleport location
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_TELEPORT_SELECT_LOCATION));
            
            // Get location to draw the arrow
            GeoPoint goingTowardsGeoPoint = (GeoPoint)Player.GetInstance().GetGeoPoint().clone();
            // The step is the distance less 100 m, capped at 500 m. With the creature 350 m away,
            // the arrow sits 250 m toward it, leaving 100 m, inside the 200 m limit Send checks.
            double bearingDegree = goingTowardsGeoPoint.bearingTo(m_creatureGeoPoint);
            int distanceFromCreature = goingTowardsGeoPoint.distanceTo(m_creatureGeoPoint);
            double magnitude = Math.min(distanceFromCreature/1000.0 - 0.1, 0.5);
                        
            LocationCalc.SetNewGeoPoint(goingTowardsGeoPoint, magnitude, bearingDegree);
            
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(goingTowardsGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);           
        }
        else if(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE == m_currentPhase)
        { // Select mini teleport location closer to creature
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE));   
        }
        else if(TutorialPhase.ATTACK_SELECT_STATE == m_currentPhase)
        { // Select attack state
            
            // Points above the attack button.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_STATE));
            
            Rect attackButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.ATTACK);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(attackButtonDstRect.centerX(), attackButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
            
        }
        else if(TutorialPhase.ATTACK_SELECT_TARGET == m_currentPhase)
        { // Select attack target
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_TARGET));

            // Aims at the creature's current screen rect.
            Rect creatureDstRect = GameActivity.m_gameView.GetWorldCreatureObject(-4L).GetDestRect();

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureDstRect.centerX(), creatureDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
        }
        else if(TutorialPhase.ATTACK_DIALOG_DESCRIPTION == m_currentPhase)
        { // Attack dialog description
            
            m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);   
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_DIALOG_DESCRIPTION));
            
            // Next is shown, and the arrow sits just below the tutorial window, turned 180.
            m_animatedArrow.Init(m_2dArrow, 7, 4);
                
            // Draw the animated arrow
            m_animatedArrow.SetPosition(GameActivity.m_width / 2, m_tutorialWindow.GetHeight() + m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
            m_rotateAngle = 180;    
        }
        else if(TutorialPhase.ATTACK_SELECT_DEFENSE_TARGET == m_currentPhase)
        { // Select defense and attack target in the attack dialog
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_DEFENSE_TARGET));
            
            // true selects the defense column, here at the body target.
            Point pt = m_gameFrameView.GetAttackDialogView().GetTargetMiddlePoint(true, AttackTarget.AttackTargetEnum.BODY);

            // Draw arrow 
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(pt.x - m_animatedArrow.GetScaledWidth()/2, pt.y);
            
            m_rotateAngle = 90;
            m_drawArrow = true;

        }
        else if(TutorialPhase.ATTACK_SELECT_ATTACK_TARGET == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_ATTACK_TARGET));
            
            Point pt = m_gameFrameView.GetAttackDialogView().GetTargetMiddlePoint(false, AttackTarget.AttackTargetEnum.LEGS);
            
            // No Init here, so the 2D sprite from the previous phase is kept.
            m_animatedArrow.SetPosition(pt.x + m_animatedArrow.GetScaledWidth()/2, pt.y);         
            m_rotateAngle = 270;      	
        }
        else if(TutorialPhase.ATTACK_DO_ATTACK == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_DO_ATTACK));
            
            // Points above the attack dialog's attack button.
            Rect attackRectButton = m_gameFrameView.GetAttackDialogView().GetAttackButtonDstRect();
            m_animatedArrow.SetPosition(attackRectButton.centerX(), attackRectButton.top - m_animatedArrow.GetScaledHeight()/2);         
            m_rotateAngle = 0;  
        }
        else if(TutorialPhase.ATTACK_TIMER_DESCRIPTION == m_currentPhase)
        { // Timer description
            
            m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_TIMER_DESCRIPTION));
            
            // The arrow sits under the timer, and the window is shown below the arrow so it does
            // not hide either.
            Rect timerDstRect = m_gameFrameView.GetTimerViewGlobalVisibleRect();
            m_animatedArrow.SetPosition(timerDstRect.centerX(), timerDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);                  
            m_drawArrow = true;
            m_rotateAngle = 180;
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, timerDstRect.bottom + m_animatedArrow.GetScaledHeight());
        }
        else if(TutorialPhase.INVENTORY_OPEN_INVENTORY == m_currentPhase)
        { // Open inventory window after the battle

            // Asks the inventory to report its first draw, which OnEvent uses to move on.
            Player.GetInstance().GetInventory().SetNotifyFirstDraw(true, false);
            
            m_tutorialWindow.SetNextButtonVisibility(View.GONE);
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_OPEN_INVENTORY));
            
            m_rotateAngle = 0;
            
            // Points at the attack dialog's inventory button.
            Rect inventoryDstRect = m_gameFrameView.GetAttackDialogView().GetInventoryButtonDstRect();
            m_animatedArrow.SetPosition(inventoryDstRect.centerX(), inventoryDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;  
            
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);   
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.INVENTORY_OPEN_ONLINE_STORAGE == m_currentPhase)
        { // Online storage
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_OPEN_ONLINE_STORAGE));
            
            Rect onlineStorageButtonDstRect = new Rect();
            // Screen rect of the online storage button.
            Player.GetInstance().GetInventory().GetOnlineStorageButton().getGlobalVisibleRect(onlineStorageButtonDstRect);
            m_animatedArrow.SetPosition(onlineStorageButtonDstRect.centerX(),
                                        onlineStorageButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
        }
        else if(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL == m_currentPhase)
        { // Select healing spell
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SELECT_HEALING_SPELL));

            // true looks in online storage for the potion, user item -1.
            Rect spellDstRect = Player.GetInstance().GetInventory().GetItemDstRect(true, -1L);
            
            m_animatedArrow.SetPosition(spellDstRect.centerX(), spellDstRect.top - m_animatedArrow.GetScaledHeight()/2);
        }
        else if(TutorialPhase.INVENTORY_OPEN_OFFLINE_STORAGE == m_currentPhase)
        { // Offline storage
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_OPEN_OFFLINE_STORAGE));
            
            Rect offlineStorageButtonDstRect = new Rect();
            // Screen rect of the offline storage button.
            Player.GetInstance().GetInventory().GetOfflineStorageButton().getGlobalVisibleRect(offlineStorageButtonDstRect);
            m_animatedArrow.SetPosition(offlineStorageButtonDstRect.centerX(), offlineStorageButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);   
        }
        else if(TutorialPhase.INVENTORY_MOVE_SPELL == m_currentPhase)
        { // Move spell from online to offline
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_MOVE_SPELL));
 
            // Marks the storage cell (2, 0), one cell in size, where the potion should go.
            Rect spellDstRect = Player.GetInstance().GetInventory().GetStorageCellRect(2, 0, 1, 1);
            
            m_animatedArrow.SetPosition(spellDstRect.centerX(), spellDstRect.top - m_animatedArrow.GetScaledHeight()/2);
        }
        else if(TutorialPhase.INVENTORY_SAVE == m_currentPhase)
        { // Save user data
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SAVE));
            
            Rect saveButtonDstRect = new Rect();
            // Points above the save button.
            ButtonView saveButton = Player.GetInstance().GetInventory().GetSaveButton();
            saveButton.getGlobalVisibleRect(saveButtonDstRect);
            
            m_animatedArrow.SetPosition(saveButtonDstRect.centerX(), saveButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);    
        }
        else if(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE == m_currentPhase)
        { // Select healing spell in offline storage
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE));
 
            // false looks in offline storage for the moved potion.
            Rect spellDstRect = Player.GetInstance().GetInventory().GetItemDstRect(false, -1L);
            
            m_animatedArrow.SetPosition(spellDstRect.centerX(), spellDstRect.top - m_animatedArrow.GetScaledHeight()/2);    
        }
        else if(TutorialPhase.INVENTORY_USE_SPELL == m_currentPhase)
        { // Select use button in offline spell
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_USE_SPELL));
 
            Rect useButtonDstRect = new Rect();
            // Points above the use button.
            Player.GetInstance().GetInventory().GetUseButton().getGlobalVisibleRect(useButtonDstRect);
            
            m_animatedArrow.SetPosition(useButtonDstRect.centerX(), useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);    
        }
        else if(TutorialPhase.ATTACK_SELECT_OTHER_ATTACK_TARGET == m_currentPhase)
        { // Select other attack target
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_OTHER_ATTACK_TARGET));
            // The first attack reply dismissed the window, so it is shown again here.
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            Point pt = m_gameFrameView.GetAttackDialogView().GetTargetMiddlePoint(false, AttackTarget.AttackTargetEnum.HEAD);
            
            // false selects the attack column, here at the head target, with the arrow turned 270.
            m_animatedArrow.SetPosition(pt.x + m_animatedArrow.GetScaledWidth()/2, pt.y);         
            m_rotateAngle = 270;   
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.ATTACK_DO_SECOND_ATTACK == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_DO_SECOND_ATTACK));
            
            // Points above the attack button for the killing blow.
            Rect attackRectButton = m_gameFrameView.GetAttackDialogView().GetAttackButtonDstRect();
            m_animatedArrow.SetPosition(attackRectButton.centerX(), attackRectButton.top - m_animatedArrow.GetScaledHeight()/2);         
            m_rotateAngle = 0;  
        }
        else if(TutorialPhase.WIN_BATTLE_DIALOG == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.WIN_BATTLE_DIALOG));    
            
            // If the winning dialog and its close button exist, the overlay moves into the dialog
            // so the arrow draws above it, and the window is anchored to the dialog.
            Dialog dialog = m_gameFrameView.GetWinningBattleDialog();
            if(dialog != null)
            {
                ButtonView closeButton = (ButtonView)dialog.findViewById(R.id.closeButton);
                if(closeButton != null)
                {
                    Rect closeRect = new Rect();
                    closeButton.getGlobalVisibleRect(closeRect);
                    
                    if(!closeRect.isEmpty())
                    {
                        m_drawArrow = true;
                        
                        m_rotateAngle = 180;  
                        m_animatedArrow.SetPosition(closeRect.centerX(), closeRect.bottom + m_animatedArrow.GetScaledHeight()/2);         
                        
                        // Detaches the overlay from the frame before adding it to the dialog.
                        m_gameFrameView.removeView(m_tutorialView);
                        dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                        m_needToInvalidateView = true;
                    }
                }
                m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
            }
            else
            {
                // Without the dialog, Next takes over and runs the same step as closing it.
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
                m_tutorialWindow.SetNextButtonEnabled(true);
                m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);
            }
        }
        else if(TutorialPhase.ITEM_INFO_SELECT_STATE == m_currentPhase)
        { // Item info select info state

            // Zooms to the maximum on the cuirass. Update places the arrow if the user reaches
            // ITEM_INFO_SELECT_ITEM before the map settles.
            m_targetGeoPoint = m_secondItemGeoPoint;
            m_targetZoomLevel = GameActivity.m_mapView.getMaxZoomLevel();    	
            GameActivity.m_mapView.getController().setZoom(m_targetZoomLevel);

            m_gameFrameView.LocateOnMap(m_secondItemGeoPoint, false);
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_SELECT_STATE));
            
            // Get the cursor button rect
            Rect cursorButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.CURSOR);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(cursorButtonDstRect.centerX(), cursorButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_rotateAngle = 0;
        }
        else if(TutorialPhase.ITEM_INFO_SELECT_ITEM == m_currentPhase)
        { // Item info select item

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_SELECT_ITEM));
            
            // Aims the 3D arrow at the cuirass with the current projection.
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(m_secondItemGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;	
        }
        else if(TutorialPhase.ITEM_INFO_SELECT_INFO == m_currentPhase)
        { // Item info select info
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_SELECT_INFO));    	
            
            m_drawArrow = false;
        }
        else if(TutorialPhase.ITEM_INFO_DIALOG == m_currentPhase)
        {       
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_DIALOG));    
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            
            Rect useButtonDstRect = new Rect();
            // Button index 1 of the item info dialog is the one pointed at. An empty rect hides
            // the arrow.
            m_gameFrameView.GetItemInfoDialogView().GetButton(1).getGlobalVisibleRect(useButtonDstRect);
            
            if(!useButtonDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(useButtonDstRect.centerX(), useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;	
            }
            else
                m_drawArrow = false;
        }
        else if(TutorialPhase.SELL_ITEM_OPEN_INVENTORY == m_currentPhase)
        {
            // Manage map
            if(m_gameFrameView.getWidth() < 480)
                GameActivity.m_mapView.getController().setZoom(15);
            else
                GameActivity.m_mapView.getController().setZoom(16);
            
            // Only the target point is set here. Update's arrival test also needs
            // m_targetZoomLevel.
            m_targetGeoPoint = Player.GetInstance().GetGeoPoint();
            m_gameFrameView.LocateOnMap(m_targetGeoPoint, false);
            
            // Asks the inventory to report its first draw, which OnEvent uses to move on.
            Player.GetInstance().GetInventory().SetNotifyFirstDraw(true, false);  
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SELL_ITEM_OPEN_INVENTORY));
            
            m_gameFrameView.SetLeftPanelButtonsVisibility(View.VISIBLE);
            
            // The arrow sits to the right of the inventory button, turned 90.
            Rect inventoryButtonRect = m_gameFrameView.GetInventoryButtonVisibleRect();
                        
            m_animatedArrow.SetPosition(inventoryButtonRect.right + m_animatedArrow.GetScaledWidth(),
                                        inventoryButtonRect.centerY());
            
            m_drawArrow = true;	  
            
            m_rotateAngle = 90;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.SELL_ITEM_SELECT_ITEM == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SELL_ITEM_SELECT_ITEM));  
            
            // Looks up the cuirass, user item -6, in offline storage. A missing item hides the
            // arrow.
            Rect itemDstRect = Player.GetInstance().GetInventory().GetItemDstRect(false, -6L);
            
            if(itemDstRect != null)
            {
                m_animatedArrow.SetPosition(itemDstRect.centerX(), itemDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;
            
            m_rotateAngle = 0;
            
            // Places the attacker 137 m from the player on a random bearing and the second user
            // 123 m on the opposite one. For example, 40 gives 220.
            GeoPoint playerGeoPoint = Player.GetInstance().GetGeoPoint();
            double randomBearingDegree = LocationCalc.GetRandomBearingDegree(); 
            
            double magnitude = 0.137;
            GeoPoint userGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)playerGeoPoint.clone(), magnitude, randomBearingDegree);
                        
            // The second user stands on the opposite side of the player
            randomBearingDegree = (180.0 + randomBearingDegree) % 360.0;
            magnitude = 0.123;
            GeoPoint secondUserGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)playerGeoPoint.clone(), magnitude, randomBearingDegree);

            // Each user's bearing is the direction from that user to the player, so both face the
            // player.
            double bearing = userGeoPoint.bearingTo(playerGeoPoint);
            m_user = m_userBuilder
                    .setLatitude(userGeoPoint.GetLatitude())
                    .setLongitude(userGeoPoint.GetLongitude())
                    .setBearing(Bearing.newBuilder()
                                    .setBearing(LocationCalc.GetBearing(bearing))
                                    .build())
                    .build();
            
            m_userExInfoResponseBuilder.setLatitude(userGeoPoint.GetLatitude())
                                       .setLongitude(userGeoPoint.GetLongitude());
                        
            // Load the second user
            bearing = secondUserGeoPoint.bearingTo(playerGeoPoint);
            m_secondUser = m_secondUserBuilder
                    .setLatitude(secondUserGeoPoint.GetLatitude())
                    .setLongitude(secondUserGeoPoint.GetLongitude())
                    .setBearing(Bearing.newBuilder()
                                    .setBearing(LocationCalc.GetBearing(bearing))
                                    .build())
                    .build();
            
            // Queues the attacker's login with no delay. SELL_ITEM_SELL queues the second user's
            // login the same way.
            m_responseMessage = ViewportUserLoggedIn.newBuilder()
                                                    .setUser(m_user)
                                                    .build();
            m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.VIEWPORT_USER_LOGGED_IN;
        }
        else if(TutorialPhase.SELL_ITEM_SELL == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SELL_ITEM_SELL));    
            
            Rect sellButtonDstRect = new Rect();
            // Points above the sell button when it has a visible rect.
            Player.GetInstance().GetInventory().GetSellButton().getGlobalVisibleRect(sellButtonDstRect);
            
            if(!sellButtonDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(sellButtonDstRect.centerX(), sellButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;
            
            m_responseMessage = ViewportUserLoggedIn.newBuilder()
                                                    .setUser(m_secondUser)
                                                    .build();
            m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.VIEWPORT_USER_LOGGED_IN;
            
        }
        else if(TutorialPhase.UNDER_ATTACK == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.UNDER_ATTACK));   
            
            Rect lastAttackersDstRect = new Rect();
            // The top panel button's rect is used. If it is empty, the window is shown at the top
            // with no arrow.
            m_gameFrameView.GetTopPanelView().GetButtonGlobalVisibleRect(lastAttackersDstRect);
                        
            if(!lastAttackersDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(lastAttackersDstRect.centerX(),
                                            lastAttackersDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                
                m_rotateAngle = 180;
                
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 
                                      lastAttackersDstRect.bottom + m_animatedArrow.GetScaledHeight());
                
                m_drawArrow = true;
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.LAST_ATTACKERS == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.LAST_ATTACKERS));    
            
            // The arrow sits right of the last attackers button, turned 90, and the window is
            // moved below that button.
            Rect lastAttackersDstRect = m_gameFrameView.GetLastAttackersButtonVisibleRect();
            
            m_animatedArrow.SetPosition(lastAttackersDstRect.right + m_animatedArrow.GetScaledWidth(),
                                        lastAttackersDstRect.centerY());
            m_drawArrow = true;
            
            m_rotateAngle = 90;
            
            m_tutorialWindow.Update(0, lastAttackersDstRect.bottom);
        }
        else if(TutorialPhase.LAST_ATTACKERS_SELECT_LAST_ATTACKER == m_currentPhase)
        {           
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.LAST_ATTACKERS_SELECT_LAST_ATTACKER));

            // The arrow is reset until the list's first row is found.
            m_drawArrow = false;
            m_rotateAngle = 0;
            
            ListView lastAttackersListView;
            
            Dialog dialog = m_gameFrameView.GetLastAttackersDialog(); 
            if(dialog != null)
            {
                lastAttackersListView = (ListView)dialog.findViewById(R.id.lastattackersListView);
                if(lastAttackersListView != null)
                {	
                    Rect lastAttackerdstRect = new Rect();
                    // The first visible row of the list is pointed at.
                    View firstView = lastAttackersListView.getChildAt(0);
                    
                    if(firstView != null)
                    {
                        
                        firstView.getGlobalVisibleRect(lastAttackerdstRect);
                    
                        if(!lastAttackerdstRect.isEmpty())
                        {
                            // Moves the overlay into the dialog so the arrow draws over the list.
                            // Send's extended info branch moves it back.
                            m_gameFrameView.removeView(m_tutorialView);
                            dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                            m_needToInvalidateView = true;
                            
                            m_animatedArrow.SetPosition(lastAttackerdstRect.centerX(),
                                                        lastAttackerdstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                            m_drawArrow = true;
                            m_rotateAngle = 180;
                            
                            m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 
                                                  lastAttackerdstRect.bottom + m_animatedArrow.GetScaledHeight());
                        }
                        else
                            m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                    else
                        m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                else
                    m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.USER_INFO_DIALOG == m_currentPhase)
        {
            // Dismiss then show anchors the window to the game frame again, above the user info
            // dialog.
            m_tutorialWindow.dismiss();
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.USER_INFO_DIALOG));

            Rect attackRectButton = new Rect();
            m_gameFrameView.GetUserInfoDialogView().GetAttackButtonGlobalVisibleRect(attackRectButton);
            
            m_animatedArrow.SetPosition(attackRectButton.centerX(),
                                        attackRectButton.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.SWITCH_TO_MINI_ATTACK_DIALOG == m_currentPhase)
        {
            // Points above the attack dialog's minimize button when it exists.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SWITCH_TO_MINI_ATTACK_DIALOG));
            
            Rect minimizeButtonDstRect = m_gameFrameView.GetAttackDialogView().GetMinimizeButtonDstRect();

            if(minimizeButtonDstRect != null)
            {
                m_animatedArrow.SetPosition(minimizeButtonDstRect.centerX(), 
                                            minimizeButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.MINI_ATTACK_DIALOG_DESC == m_currentPhase)
        {
            Rect creatureDstRect;
        
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_ATTACK_DIALOG_DESC));
            
            // Aims the 3D arrow at the second user's map object, id -8.
            creatureDstRect = GameActivity.m_gameView.GetUserObject(-8L).GetDestRect();
            
            m_animatedArrow.Init(m_3dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureDstRect.centerX(),
                                        creatureDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
        }
        else if(TutorialPhase.MINI_ATTACK_DIALOG_ATTACK == m_currentPhase)
        {
            // The menu is open, so the arrow is hidden.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_ATTACK_DIALOG_ATTACK));
            m_drawArrow = false;
        }
        else if(TutorialPhase.YOU_ARE_DEAD == m_currentPhase)
        {
            // Reads the death dialog and its positive button, which leads to the store. When the
            // button is visible, the overlay moves into the dialog.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.YOU_ARE_DEAD));
            
            Dialog dialog = GameActivity.m_gameView.GetYouAreDeadDialog();
            
            Rect storeRectButton = new Rect();
            
            View storeButton = dialog.findViewById(R.id.positiveButton);
            
            storeButton.getGlobalVisibleRect(storeRectButton);
            
            if(!storeRectButton.isEmpty())
            {
                m_animatedArrow.Init(m_2dArrow, 7, 4);
                m_animatedArrow.SetPosition(storeRectButton.centerX(),
                                            storeRectButton.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
                
                m_gameFrameView.removeView(m_tutorialView);
                dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                m_needToInvalidateView = true;
            }

            m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.STORE_DIALOG == m_currentPhase)
        {

            // Adds the overlay to the store dialog without detaching it first. This relies on
            // CLICK_ON_STORE in YOU_ARE_DEAD having removed it from its parent.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG));
            
            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            
            if(dialog != null)
            {
                dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                m_needToInvalidateView = true;

                Rect spellButtonDstRect = new Rect();
                // Points above store item 1003, minor resurrection.
                dialog.GetStoreItemViewGlobalVisibleRect(spellButtonDstRect, 1003);
                
                if(!spellButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(spellButtonDstRect.centerX(),
                                                spellButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
                
                m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.STORE_DIALOG_INSTANT_RESURRECTION_DESC == m_currentPhase)
        {
            // Points above store item 1703, minor instant resurrection.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG_INSTANT_RESURRECTION_DESC));
            
            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            
            if(dialog != null)
            {
                Rect spellButtonDstRect = new Rect();
                dialog.GetStoreItemViewGlobalVisibleRect(spellButtonDstRect, 1703);
                
                if(!spellButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(spellButtonDstRect.centerX(),
                                                spellButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }
        }
        else if(TutorialPhase.STORE_DIALOG_BUY == m_currentPhase)
        {
            // Points above the buy-and-use button.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG_BUY));

            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect useButtonDstRect = new Rect();
                dialog.GetBuyAndUseButtonGlobalVisibleRect(useButtonDstRect);
                
                if(!useButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(useButtonDstRect.centerX(),
                                                useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }
        }
        else if(TutorialPhase.TELEPORT_BUY_ITEM_SELECT == m_currentPhase)
        {
            // Points from below at store item 1008, the teleportation item, turned 180.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.TELEPORT_BUY_ITEM_SELECT));

            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect buyButtonDstRect = new Rect();
                dialog.GetStoreItemViewGlobalVisibleRect(buyButtonDstRect, 1008);
                
                if(!buyButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(buyButtonDstRect.centerX(),
                                                buyButtonDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                    m_rotateAngle = 180;
                }
                else
                    m_drawArrow = false;
            }
        }
        else if(TutorialPhase.TELEPORT_BUY_ITEM_BUY == m_currentPhase)
        {
            // Turns the arrow back to point down at the buy button.
            m_rotateAngle = 0;
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.TELEPORT_BUY_ITEM_BUY));

            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect buyButtonDstRect = new Rect();
                dialog.GetBuyButtonGlobalVisibleRect(buyButtonDstRect);
                
                if(!buyButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(buyButtonDstRect.centerX(),
                                                buyButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }        	
        }
        else if(TutorialPhase.STORE_DIALOG_INVENTORY == m_currentPhase)
        {
            // Asks the inventory to report its first draw, then points above the store's inventory
            // button.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG_INVENTORY));

            Player.GetInstance().GetInventory().SetNotifyFirstDraw(true, false);
            
            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect inventoryButtonDstRect = new Rect();
                dialog.GetInventoryButtonGlobalVisibleRect(inventoryButtonDstRect);
                
                if(!inventoryButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(inventoryButtonDstRect.centerX(),
                                                inventoryButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.INVENTORY_SELECT_RESURRECTION == m_currentPhase)
        {
            // Attaches the overlay to the frame again after the store step detached it.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SELECT_RESURRECTION));

            m_needToInvalidateView = false;
            m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            
            // Looks up the resurrection item, user item -9, in offline storage.
            Rect itemDstRect = Player.GetInstance().GetInventory().GetItemDstRect(false, -9L);
            
            if(itemDstRect != null)
            {
                m_animatedArrow.SetPosition(itemDstRect.centerX(),
                                            itemDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;

            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.INVENTORY_USE_RESURRECTION == m_currentPhase)
        { // Use resurrection spell
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_USE_RESURRECTION));
 
            // Points above the use button.
            Rect useButtonDstRect = new Rect();
            Player.GetInstance().GetInventory().GetUseButton().getGlobalVisibleRect(useButtonDstRect);
            
            m_animatedArrow.SetPosition(useButtonDstRect.centerX(), useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);   	
        }
        else if(TutorialPhase.USERS_GO_TO_ARENA == m_currentPhase)
        { // Make sure other user go to arena
            // Attaches the overlay to the game frame before pointing right of the arenas button,
            // turned 90.
            m_needToInvalidateView = false;
            m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

            m_tutorialWindow.SetMessage(m_resources.getString(R.string.USERS_GO_TO_ARENA));
            
            Rect arenaButtonDstRect = m_gameFrameView.GetArenasButtonVisibleRect();
            
            if(!arenaButtonDstRect.isEmpty())
            {
                m_animatedArrow.Init(m_2dArrow, 7, 4);
                m_animatedArrow.SetPosition(arenaButtonDstRect.right + m_animatedArrow.GetScaledWidth(),
                                            arenaButtonDstRect.centerY());
                m_drawArrow = true;
                m_rotateAngle = 90;	
            }
            
            m_tutorialWindow.IncProgress();
            // The window is placed under the arenas button, using its bottom even when the rect is
            // empty.
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, arenaButtonDstRect.bottom);
        }
        else if(TutorialPhase.ARENAS_DIALOG_DESC == m_currentPhase)
        {
            // The arrow is hidden until the arenas dialog button is found.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ARENAS_DIALOG_DESC));

            m_drawArrow = false;
            m_rotateAngle = 0;
                            
            ArenasDialog arenasDialog = m_gameFrameView.GetArenasDialog();
            if(arenasDialog != null)
            {
                // false picks which arena button is pointed at. When it is visible, the overlay
                // moves into the arenas dialog.
                Rect button2Vs2DstRect = arenasDialog.GetButtonVisibleRect(false);
                if(!button2Vs2DstRect.isEmpty())
                {
                    m_gameFrameView.removeView(m_tutorialView);
                    arenasDialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    m_needToInvalidateView = true;
                    
                    m_animatedArrow.SetPosition(button2Vs2DstRect.centerX(), button2Vs2DstRect.top + m_animatedArrow.GetScaledHeight());
                    m_drawArrow = true;
                    m_rotateAngle = 180;
                    m_tutorialWindow.Show(arenasDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 
                                          button2Vs2DstRect.bottom + m_animatedArrow.GetScaledHeight());	        		
                }
                else
                {
                    m_tutorialWindow.Show(arenasDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.IN_ARENA == m_currentPhase)
        {
            // Uses m_needToInvalidateView as the sign that the overlay sits in a dialog, and moves
            // it back to the frame only then.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.IN_ARENA));
            
            if(m_needToInvalidateView)
            {
                m_needToInvalidateView = false;

                ViewGroup parent = (ViewGroup)m_tutorialView.getParent();
                if(parent != null)
                    parent.removeView(m_tutorialView);
            
                m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            }
            
            // The arrow sits right of the exit arena button, turned 90.
            Rect exitArenaButtonDstRect = m_gameFrameView.GetExitArenaButtonVisibleRect();
            if(!exitArenaButtonDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(exitArenaButtonDstRect.right + m_animatedArrow.GetScaledWidth(),
                        exitArenaButtonDstRect.centerY());
                m_drawArrow = true;
                m_rotateAngle = 90;
            }

            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.EXIT_ARENA == m_currentPhase)
        {
            // Points from below at the alert dialog's yes button, with the overlay moved into that
            // dialog.
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.EXIT_ARENA));

            TQDialog exitArenaDialog = m_gameFrameView.GetAlertDialog();
            if(exitArenaDialog != null)
            {
                Rect yesButtonDstRect = new Rect();
                View yesButton = exitArenaDialog.findViewById(R.id.positiveButton);
                if(yesButton != null)
                    yesButton.getGlobalVisibleRect(yesButtonDstRect);
                
                if(!yesButtonDstRect.isEmpty())
                {
                    m_animatedArrow.SetPosition(yesButtonDstRect.centerX(), yesButtonDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                    m_rotateAngle = 180;
                    m_drawArrow = true;						        			
                    
                    m_gameFrameView.removeView(m_tutorialView);
                    exitArenaDialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    m_needToInvalidateView = true;
                
                    m_tutorialWindow.Show(exitArenaDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                else
                    m_tutorialWindow.Show(exitArenaDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.FINISH == m_currentPhase)
        {
            // Hides the progress bar and arrow, turns Next into a start button, and centers the
            // window.
            m_tutorialWindow.dismiss();
            m_tutorialWindow.SetProgressBarVisibilty(View.GONE);
            
            m_drawArrow = false;

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.FINISH));
            m_tutorialWindow.SwitchNextButtonToStart();
            
            // Show tutorial window
            m_tutorialWindow.Show(m_gameFrameView, Gravity.CENTER, 0, 0);
        }
    }

	/**
	 * Lets other code show the arrow at a given screen point. It uses the 2D or 3D sprite and
	 * lifts the arrow by half its height so it sits above the point.
	 */
	public void ShowArrowAtLocation(int x, int y, boolean using2DArrow) {
		m_drawArrow = true;
		if (using2DArrow)
			m_animatedArrow.Init(m_2dArrow, 7, 4);
		else
			m_animatedArrow.Init(m_3dArrow, 7, 4);
		m_animatedArrow.SetPosition(x, y - m_animatedArrow.GetScaledHeight() / 2);
	}

	/**
	 * True in the phase that asks the user to tap the gold, so the pick action can be highlighted.
	 */
	public boolean NeedToFlickerPickActionItem() {
		return (TutorialPhase.PICK_ITEM_TAP_ON_ITEM == m_currentPhase);
	}

	/**
	 * True in the two phases that ask for the info action on a creature or item.
	 */
	public boolean NeedToFlickerInfoActionItem() {
		return (TutorialPhase.CREATURE_INFO_TAP_ON_CREATURE == m_currentPhase
				|| TutorialPhase.ITEM_INFO_SELECT_ITEM == m_currentPhase);
	}

	/**
	 * True while the mini attack dialog is being described.
	 */
	public boolean NeedToFlickerAttackActionItem() {
		return (TutorialPhase.MINI_ATTACK_DIALOG_DESC == m_currentPhase);
	}

	/**
	 * UI events reported to OnEvent. Any event the current phase does not handle is rejected.
	 */
	public enum Event {
		SELECT_CURSOR_STATE, SELECT_ATTACK_STATE, SELECT_DIG_STATE, SELECT_SCAN_STATE, SELECT_MINI_TELEPORT_STATE, BUILD_CURSOR_QA, OPEN_CURSOR_QA_WITHOUT_CREATURE_OR_ELVES, OPEN_CURSOR_QA_WITHOUT_ITEM, OPEN_CURSOR_QA, OPEN_ATTACK_DIALOG, SELECT_INFO_ACTION, SELECT_PICK_ACTION, TAP_ON_MAP, TAP_ON_ITEM, TAP_ON_CREATURE, DRAG_MAP, ZOOM_MAP, CLICK_ON_CENTER_MAP, CLICK_ON_MENU_BTN, CLICK_ON_TOP_PANEL, CLICK_ON_ACHIEVEMENT_INFO, CLICK_ON_LAST_ATTACKERS, CLICK_ON_PROFILE, CLICK_ON_ACHIEVEMENTS, CLICK_ON_OPTIONS, CLICK_ON_STORE, CLICK_ON_INVENTORY, CLICK_ON_LOG_OUT, CLICK_ON_CLOSE, CLICK_ON_BACK_KEY, CLICK_ON_EXIT_GAME, CLICK_ON_ATTACK, CLICK_ON_MINIMIZE, CLICK_ON_LOCATE, CLICK_ON_DEFENSE_TARGET_HEAD, CLICK_ON_DEFENSE_TARGET_BODY, CLICK_ON_DEFENSE_TARGET_LEGS, CLICK_ON_ATTACK_TARGET_HEAD, CLICK_ON_ATTACK_TARGET_BODY, CLICK_ON_ATTACK_TARGET_LEGS, CLICK_ON_MAXIMIZE, SELECT_ITEM_FROM_EQUIPPED, DESELECT_ITEM_FROM_EQUIPPED, SELECT_ITEM_FROM_OFFLINE_STORAGE, DESELECT_ITEM_FROM_OFFLINE_STORAGE, SELECT_ITEM_FROM_ONLINE_STORAGE, DESELECT_ITEM_FROM_ONLINE_STORAGE, ON_ITEM_SELECTED_IN_INVENTORY, PLACE_ITEM_IN_EQUIPPED, PLACE_ITEM_IN_OFFLINE_STORAGE, PLACE_ITEM_IN_ONLINE_STORAGE, FINISHED_PLACE_ITEM_IN_EQUIPPED, FINISHED_PLACE_ITEM_IN_OFFLINE_STORAGE, FINISHED_PLACE_ITEM_IN_ONLINE_STORAGE, CLICK_ON_OFFLINE_STORAGE, CLICK_ON_ONLINE_STORAGE, CLICK_ON_ITEM_INFO, CLICK_ON_DROP_ITEM, CLICK_ON_SELL_ITEM, CLICK_ON_USE_ITEM, CLICK_ON_PICK_ITEM, CLICK_ON_SAVE_INVENTORY, CLICK_ON_EXPAND_STORAGE, CLICK_ON_COLLAPSE_STORAGE, TELEPORT_FINISHED, USE_ITEM_FINISHED, ATTACK_CREATURE_FINISHED, WORLD_CREATURE_ATTACK_FINISHED, USER_ATTACK_FINISHED, WIN_DIALOG_SHOWN, CLICK_ON_CHANGE_HOME, ITEM_INFO_ON_LAYOUT, INVENTORY_ON_FIRST_DRAW, LAST_ATTACKER_ON_SHOWN, ON_SELECT_DIFFERENT_ENEMY, ON_YOU_ARE_DEAD_DIALOG_SHOWN, CLICK_ON_BUY, CLICK_ON_BUY_AND_USE, CLICK_ON_MINOR_RESURRECTION, CLICK_ON_MINOR_INSTANT_RESURRECTION, CLICK_ON_MINOR_TELEPORTATION, BUY_ITEM_FINISHED, SELECT_RESURRECTION_SPELL, MAP_CENTERED, CLICK_ON_ARENAS, CLICK_ON_ENTER_ARENA, CLICK_ON_EXIT_ARENA, OTHER_EVENT

	};

	/**
	 * Declaration order matters: OnEvent's case labels are computed from these ordinals, so
	 * inserting or reordering a phase changes which phase each case handles.
	 */
	public enum TutorialPhase

	{
		WELCOME, SCAN_FOR_ITEMS_SELECT_STATE, SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION, SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION, SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN, CREATURE_INFO_SELECT_HAND_CURSOR, CREATURE_INFO_TAP_ON_CREATURE, CREATURE_INFO_SELECT_INFO_ACTION, CREATURE_INFO_SELECT_CREATURE, CREATURE_INFO_SENSE_RANGE, DIG_SELECT_STATE, DIG_SELECT_DIG_LOCATION, DIG_SELECT_DIG_LOCATION_AGAIN, PICK_ITEM_TAP_ON_ITEM, PICK_ITEM_CLICK_ON_PICK, PICK_ITEM_SELECT_ITEM, MINI_TELEPORT_SELECT_STATE, MINI_TELEPORT_SELECT_LOCATION, MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE, ATTACK_SELECT_STATE, ATTACK_SELECT_TARGET, ATTACK_DIALOG_DESCRIPTION, ATTACK_SELECT_DEFENSE_TARGET, ATTACK_SELECT_ATTACK_TARGET, ATTACK_DO_ATTACK, ATTACK_TIMER_DESCRIPTION, INVENTORY_OPEN_INVENTORY, INVENTORY_OPEN_ONLINE_STORAGE, INVENTORY_SELECT_HEALING_SPELL, INVENTORY_OPEN_OFFLINE_STORAGE, INVENTORY_MOVE_SPELL, INVENTORY_SAVE, INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE, INVENTORY_USE_SPELL, ATTACK_SELECT_OTHER_ATTACK_TARGET, ATTACK_DO_SECOND_ATTACK, WIN_BATTLE_DIALOG, ITEM_INFO_SELECT_STATE, ITEM_INFO_SELECT_ITEM, ITEM_INFO_SELECT_INFO, ITEM_INFO_DIALOG, SELL_ITEM_OPEN_INVENTORY, SELL_ITEM_SELECT_ITEM, SELL_ITEM_SELL, UNDER_ATTACK, LAST_ATTACKERS, LAST_ATTACKERS_SELECT_LAST_ATTACKER, USER_INFO_DIALOG, SWITCH_TO_MINI_ATTACK_DIALOG, MINI_ATTACK_DIALOG_DESC, MINI_ATTACK_DIALOG_ATTACK, YOU_ARE_DEAD, STORE_DIALOG, STORE_DIALOG_INSTANT_RESURRECTION_DESC, STORE_DIALOG_BUY, TELEPORT_BUY_ITEM_SELECT, TELEPORT_BUY_ITEM_BUY, STORE_DIALOG_INVENTORY, INVENTORY_SELECT_RESURRECTION, INVENTORY_USE_RESURRECTION, USERS_GO_TO_ARENA, ARENAS_DIALOG_DESC, IN_ARENA, EXIT_ARENA, FINISH
	}

	/**
	 * Overlay that draws the arrow above whatever view or dialog currently holds it.
	 */
	private class TutorialView extends View {

		public TutorialView(Context context) {
			super(context);
			// Disabled at first, so touches are ignored until CREATURE_INFO_SENSE_RANGE enables
			// it.
			setEnabled(false);
		}

		/**
		 * With an angle above 0, the canvas is rotated around the sprite's center and restored
		 * afterwards. At 0 the arrow is drawn as is.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (m_drawArrow) {
				if (m_rotateAngle > 0) {
					canvas.save();
					Rect matrix = m_animatedArrow.GetDestRect();
					canvas.rotate(m_rotateAngle, matrix.exactCenterX(), matrix.exactCenterY());
					m_animatedArrow.Draw(canvas);
					canvas.restore();
				} else
					m_animatedArrow.Draw(canvas);
			}
		}

		// Tapping the arrow during the sense-range step closes the creature info panel
		public boolean onTouchEvent(MotionEvent event) {
			// Only a press on the arrow during CREATURE_INFO_SENSE_RANGE has an effect; it ends
			// that step like the close button.
			if (isEnabled()) {
				int action = event.getAction();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					Rect rect = m_animatedArrow.GetDestRect();
					if (null != rect && TutorialPhase.CREATURE_INFO_SENSE_RANGE == m_currentPhase && rect.contains((int) event.getX(), (int) event.getY())) {
						m_gameFrameView.CloseCurrentPanel();
						onCloseCreatureInfoDialog();
					}
					break;
				default:
					break;
				}
			}

			// The touch is not consumed, so views beneath the overlay still receive it.
			return false;
		}
	}
}
