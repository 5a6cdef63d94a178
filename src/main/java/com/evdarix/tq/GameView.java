package com.evdarix.tq;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.evdarix.tq.GameObject.Type;
import com.evdarix.tq.dialog.ActionItem;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQQuickAction;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.protocol.LeaveArenaResponse;
import com.evdarix.tq.protocol.TeleportToArenaResponse;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.views.MapView;

public class GameView extends View {
	private final String TAG = "GameView";

	public static final int OUT_OF_HP_DIALOG = 1;
	public static final int OUT_OF_EP_DIALOG = 2;
	public static final int DEAD_DIALOG = 3;


	private Context m_context;


	private Dialog m_youAreDeadDialog;

	private ArrayList<GameObject> m_popUpObjectsList;




	private ArrayList<EnemyObject> m_enemyObjectsList;
	

	
	/* Views */
	private GameFrameView m_gameFrameView;
	private MapView m_mapView;
	
	private TQMapListener m_tqMapListener;
	
	/* Resources */
	private Resources m_resources;
	private final String SCANINNG_TEXT;
	private final String PICKING_ITEM_TEXT;
	private final String DIGGING_TEXT;
	
	/*GameObjects*/
	private ArrayList<GameObject> m_gameObjectsList;
	private ArrayList<GameObject> m_gameObjectsToAddList;
	private ArrayList<GameObject> m_regionStatsObjectsList;
	private ArrayList<ScanObject> m_scanObjectsList;
	private ArrayList<HotSpotObject> m_hotSpotObjectsList;
	private ArrayList<ItemObject> m_itemObjectsList;
	private ArrayList<DigObject> m_digObjectsList;
	private ArrayList<ArenaObject> m_arenaObjectsList;
	private Player m_playerGameObject;
	private GameObject m_deadElfPinObject;
	private HomeIconObject m_homeIconObject;

	
	private long m_checkDeletionTimer;
	private long CHECK_DELETION_INTERVAL = 1 * 1000;
		
	private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;
	private HashMap<Long, UserObject> m_usersIndexMap;

	private boolean m_checkIfDead;
	
	
	/* Attributes */
	private final long DEFAULT_SECONDS_TO_DELETE_TIME = 24*60*60; /* 1 Day */
	private static final int SCAN_RADIUS = 250;
	public static final int DIG_OBJECT_RADIUS = 25;
	private final int MINI_TELEPORT_RANGE = 500;
	static final long  COMBAT_INTERVAL = 35 * 1000;
	private static final long MINI_TELEPORT_OPERATION_VALUE = 1200;
	private static final long SHOW_ENEMY_INTERVAL = 120 * 1000;
	
	/**
	 * These match the -1, 0 and 1 results returned by the comparators below.
	 */
	static final int BEFORE = -1;
	static final int EQUAL = 0;
	static final int AFTER = 1;
	
	private boolean m_deadDialogShown;
	
	private boolean m_playerObjectAdded;
	private boolean m_homeObjectAdded;


	
	/* flags to indicate update of objects collections */
	static boolean m_needToSort = false;

	private ArrayList<Long> m_itemsToRemove;
	
	/* Other */
	private float m_multitouchScale;
	private GestureDetector m_gameViewGestureDetector;
	private Point m_center;
	private Point m_curScreenPoint;
	private MultiTouchController<Object> m_multiTouchController;
	private GestureDetector.OnGestureListener m_mapViewOnGestureListener;

	
	private MapView.Projection m_projection;
	
	/* Resources */
	private ResourceManager m_resourceManager;
	
	/* Fog of War */
	private Bitmap m_fogTileBitmap;
	private Bitmap m_fogOverlay;
	private Bitmap m_darkLayer;
	private Rect m_screenRect;
	private Rect m_darkLayerRect;
	private Canvas m_fogCanvas;
	private Paint m_fogPaint;
	
	/* Progress Animations */
	private ProgressAnimation m_progressAnimation;
	
	/* Connection Manager */
	private ConnectionManager m_connectionManager;
	
	private int m_maxZoomLevel;

	private boolean m_isScrolling;
	
	private StringBuilder m_stringBuilder;
	
	private ArrayList<GameObject> m_clickedObjects;
	
	private GameFrameView.State m_state;
	
	private long m_multitouchDelay;
	private boolean m_multitouchScaleFlag = false;
	
	/**
	 * When the progress animation is visible, the teleport is handled only after the animation
	 * finishes, and touch is then re-enabled. Without a visible animation the response is handled
	 * at once and the touch state is left as it is.
	 */
	public void OnTeleportToArena(final TeleportToArenaResponse response) {
		// closing progressAnimation
		if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener() {
				@Override
				public void OnFinish() {
					handleTeleportToArena(response);
					m_touchEnabled = true;
					m_gameFrameView.SetTouchEnabled(m_touchEnabled);
				}
			});	
		} else {
			handleTeleportToArena(response);
		}
	}
	
	/**
	 * This follows the same ordering as OnTeleportToArena: handle the response after the animation
	 * finishes and re-enable touch, or handle it immediately and leave touch unchanged.
	 */
	public void OnLeaveArena(final LeaveArenaResponse response) {
		// closing progressAnimation
		if (m_progressAnimation != null && m_progressAnimation.IsVisible()) {
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener() {
				@Override
				public void OnFinish() {
					handleLeaveArena(response);
					m_touchEnabled = true;
					m_gameFrameView.SetTouchEnabled(m_touchEnabled);
				}
			});	
		} else {
			handleLeaveArena(response);
		}
	}
	
	public void SetCheckIfPlayerIsDead(boolean check) {
		m_checkIfDead = check;
	}
	
	public void SetDeadDialogIsShown(boolean isShown) {
		this.m_deadDialogShown = isShown;
	}
	
	
	private double m_actionRadius;
	private boolean m_drawActionRadius;
	
	/**
	 * The radius is recomputed only when drawRadius is true, and otherwise keeps its last value. A
	 * TELEPORT state with no teleport spell also keeps the previous radius. Nothing is drawn
	 * unless the player exists and is alive.
	 */
	public void SetActionRadius(boolean drawRadius, GameFrameView.State state) {
		// The draw flag needs both the request and a living player, so a null or dead player never
		// shows a radius.
		m_drawActionRadius = (drawRadius && (m_playerGameObject != null && m_playerGameObject.IsAlive()));
		this.m_state = state;
		if(drawRadius) {
			if (state == GameFrameView.State.ATTACK) {
				UserItem weapon = m_playerGameObject.GetInventory().GetWeapon();
				if (weapon != null) {
					m_actionRadius = weapon.getRange();
				} else {
					m_actionRadius =  m_playerGameObject.GetAttackRange();
				}
			} else if (state == GameFrameView.State.DIG) {
				// The dig radius is reduced by DIG_OBJECT_RADIUS, so a dig range of 100 is drawn
				// as 75.
				m_actionRadius =  m_playerGameObject.GetDigRange() - DIG_OBJECT_RADIUS ;
			} else if (state == GameFrameView.State.SCAN) {
				// SCAN_RANGE_RADIUS is sqrt(125000), about 353.55, which is 250 times sqrt(2). A
				// scan range of 1000 therefore gives a drawn radius of about 646.45.
				m_actionRadius =  m_playerGameObject.GetScanRange() - SCAN_RANGE_RADIUS;
			} else if(state == GameFrameView.State.MINI_TELEPORT) {
				m_actionRadius =  MINI_TELEPORT_RANGE;
			} else if (state == GameFrameView.State.TELEPORT) {
				UserItem teleportSpell = m_gameFrameView.GetTeleportSpell();
				if(teleportSpell != null) {
					m_actionRadius = teleportSpell.getRange();
				}
			} else {
				m_actionRadius = 0.0;
			}
		}
	}
	
	public void SetTQMapListener(TQMapListener tqMapOverlayListener) {
		m_tqMapListener = tqMapOverlayListener;
	}
	
	/**
	 * Zoom level 13 is the threshold. Any change that lands above 13 redraws the fog, and region
	 * stats are removed only when crossing up from 13 or below. Crossing down closes the mini
	 * attack panel and clears the game objects. Changes that stay at 13 or below do nothing.
	 */
	public void OnZoomChanged(int prevZoom, int currentZoom) {
		if (currentZoom > 13) {
			DrawFog();
			if (prevZoom <= 13) {
				RemoveRegionStatsObjects();
			}
		} else if (prevZoom > 13) {
			m_gameFrameView.CloseMiniAttackPanel();
			RemoveAllGameObjects(true, false);
		} 			
	}
	
	public GameView(Context context, MapView mapView, GameFrameView gameFrameView) {
		super(context);
		
		m_checkDeletionTimer = CHECK_DELETION_INTERVAL;
		
		// m_resources must be assigned before the final text fields read their strings from it.
		// Java requires those final fields to be set exactly once in this constructor.
		this.m_resources = context.getResources();
		SCANINNG_TEXT = m_resources.getString(R.string.scanning);
		PICKING_ITEM_TEXT = m_resources.getString(R.string.picking_item);
		DIGGING_TEXT = m_resources.getString(R.string.digging);
		this.m_context = context;
		this.m_mapView = mapView;
		this.m_gameFrameView = gameFrameView;

		m_multitouchScale = this.m_mapView.GetMultiTouchScale();
		
		m_gameObjectsList = new ArrayList<GameObject>();
		m_gameObjectsToAddList = new ArrayList<GameObject>();
		m_regionStatsObjectsList = new ArrayList<GameObject>();
		m_scanObjectsList = new ArrayList<ScanObject>();
		m_hotSpotObjectsList = new ArrayList<HotSpotObject>();
		m_itemObjectsList = new ArrayList<ItemObject>();
		m_digObjectsList = new ArrayList<DigObject>();
		m_popUpObjectsList =  new ArrayList<GameObject>();
		m_arenaObjectsList = new ArrayList<ArenaObject>();
		m_creaturesIndexMap = new HashMap<Long, WorldCreatureObject>();
		m_usersIndexMap = new HashMap<Long, UserObject>();
		m_itemsToRemove = new ArrayList<Long>();			

		// m_needToSort is static, so constructing a new view also clears a pending sort request
		// left by any earlier instance.
		m_needToSort = false;


		m_gameViewGestureDetector = new GestureDetector(context, new GameViewGestureListener());
		m_center = new Point();
		m_curScreenPoint = new Point();
		
		m_multiTouchController = m_mapView.GetMultiTouchController();
		m_mapViewOnGestureListener = m_mapView.GetOnGestureListner();
				
		m_resourceManager = ResourceManager.GetInstance();
		m_fogTileBitmap = m_resourceManager.LoadImage(R.drawable.fog_tile);
		
		// Below a density scale factor of 1.0 the dark layer goes through LoadImage. At 1.0 or
		// above it is loaded without scaling.
		if(ResourceManager.GetInstance().GetDensityScaleFactor() < 1.0){
			m_darkLayer = m_resourceManager.LoadImage(R.drawable.dark_layer);
		} else {
			m_darkLayer = m_resourceManager.LoadImageWithoutScale(R.drawable.dark_layer);
		}
			
		m_progressAnimation = new ProgressAnimation(0, 0);
		// Cancelling the progress animation must re-enable touch, or the view would stay locked
		// after an abandoned action.
		m_progressAnimation.SetOnCancelListener(new ProgressAnimation.OnCancelListener() {
			@Override
			public void OnCancel() {
				m_touchEnabled = true;
				m_gameFrameView.SetTouchEnabled(m_touchEnabled);
			}
		});
		
		m_darkLayerRect = new Rect();
		
		m_fogPaint = new Paint();
		// Alpha 100 out of 255 draws the fog at roughly 39% opacity.
		m_fogPaint.setAlpha(100);
			
		m_isScrolling = false;
		
		m_touchEnabled = true;
		m_connectionManager = ConnectionManager.GetInstance();
		m_deadDialogShown = false;
		
		m_maxZoomLevel = m_mapView.getMaxZoomLevel();
		m_stringBuilder = new StringBuilder();
		m_clickedObjects = new ArrayList<GameObject>();
		
		m_playerObjectAdded = false;
		m_homeObjectAdded = false;
		
		m_paint = new Paint();
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(3);
		
		m_paintSimple = new Paint();
		m_paintSimple.setColor(Color.argb(45, 74, 138, 255));
		m_paintSimple.setStrokeWidth(5);
		m_paintSimple.setStyle(Paint.Style.STROKE);
		m_actionRadius = 0;
		m_drawActionRadius = false;
		
		// Paint(Paint) copies the current attributes, so this must follow the stroke style and
		// width set on m_paint above. The dashes are 30 units on and 30 units off.
		m_teleportRadiusPaint = new Paint(m_paint);
		m_teleportRadiusPaint.setPathEffect(new DashPathEffect(new float[] {30,30}, 0));
		
		Sprite deadElfPinSprite = new Sprite();
		deadElfPinSprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.pins_icon));
		deadElfPinSprite.SetNeedToScale(false);
		m_deadElfPinObject = new GameObject(null, deadElfPinSprite);
		
		m_scan = new ActionItem();
		m_scan.SetRecycleBitmap(false);
		m_scan.setTitle(m_resources.getString(R.string.scan));
		m_scan.setActionId(ACTION_ID_SCAN);
		m_scan.SetIconBitmap(R.drawable.scan_quick_action_icon);
		
    	m_miniTeleport = new ActionItem();   
    	m_miniTeleport.SetRecycleBitmap(false);
    	m_miniTeleport.setTitle(m_resources.getString(R.string.mini_teleport));
    	m_miniTeleport.setActionId(ACTION_ID_MINI_TELEPORT);
    	m_miniTeleport.SetIconBitmap(R.drawable.mini_teleport_quick_action_icon);

    	m_dig = new ActionItem();   
    	m_dig.SetRecycleBitmap(false);
    	m_dig.setTitle(m_resources.getString(R.string.dig));
    	m_dig.setActionId(ACTION_ID_DIG);
    	m_dig.SetIconBitmap(R.drawable.dig_quick_action_icon);
    	
    	m_attack = new ActionItem();  
    	m_attack.SetRecycleBitmap(false);
    	m_attack.setTitle(m_resources.getString(R.string.attack));
    	m_attack.setActionId(ACTION_ID_ATTACK);
    	m_attack.SetIconBitmap(R.drawable.attack_quick_action_icon);

    	
    	m_pick = new ActionItem();
    	m_pick.SetRecycleBitmap(false);
    	m_pick.setTitle(m_resources.getString(R.string.pick));
    	m_pick.setActionId(ACTION_ID_PICK);
    	m_pick.SetIconBitmap(R.drawable.pick_items_quick_action_icon);
    	
    	m_info = new ActionItem();   
    	m_info.SetRecycleBitmap(false);
    	m_info.setTitle(m_resources.getString(R.string.info));
    	m_info.setActionId(ACTION_ID_INFO);
    	m_info.SetIconBitmap(R.drawable.info_quick_action_icon);

    	
    	m_message = new ActionItem();   
    	m_message.SetRecycleBitmap(false);
    	m_message.setTitle(m_resources.getString(R.string.message));
    	m_message.setActionId(ACTION_ID_MESSAGE);
    	m_message.SetIconBitmap(R.drawable.message_quick_action_icon);
    	

    	
    	m_enemyObjectsList =  new ArrayList<EnemyObject>();
    	m_checkIfDead = false;
		
	}
	
	private boolean m_touchEnabled;
	static int MINI_TELEPORT_EP_COST = 0;
	static int DIG_EP_COST = 1;
	static int SCAN_EP_COST = 1;
	private static final int BLINK_COUNTER = 4;
	private static final int ACTION_RADIUS_COLOR = Color.argb(45, 24, 70, 16);
	private static final int HOT_SPOT_COLOR = Color.argb(45, 211, 103, 0);  
	public static int TIMER_OVER_COLOR = Color.parseColor("#149F09");
	private TQDialog m_outOfHpDialog;
	private int m_lastTeleportEnergyCost;
	private static final int ACTION_ID_SCAN = 1;
	private static final int ACTION_ID_MINI_TELEPORT = 2;
	private static final int ACTION_ID_ATTACK = 3;
	private static final int ACTION_ID_PICK = 4;
	private static final int ACTION_ID_INFO = 5;
	private static final int ACTION_ID_DIG = 6;
	private static final int ACTION_ID_MESSAGE = 7;
	private static final int ARENA_COLOR = Color.argb(45, 28, 26, 25);
	private TQQuickAction m_lastQuickAction;
	
	private String m_baseText;
	private String m_baseText2;
	private long m_cooldownTimer;
	private long m_cooldownTimerLastStrUpdate;
	private long m_cooldownTimerLastUpdate;
	private TQTextView m_deathCooldownTimer;
	private long m_toastLastStrUpdateTime;
	private long m_toastLastUpdateTime;
	private long m_toastTimer;
	private TweenAnimation m_tweenAnimation;
	private final int MINI_TELEPORT_COOL_DOWN = 10;
	private final int EXIT_ARENA_COOL_DOWN = 30;
	private Rect m_hitRect = new Rect();
	private int m_blinkRedCounter = 0;
	private int m_blinkRedColor = Color.argb(75, 255, 0, 0);
	private int m_itemPickedTextColor = Color.parseColor("#EBDA88");
	private RectF m_radiusRect = new RectF();
	/**
	 * Indexes 0 and 1 both map to error_1, and from index 2 on each entry matches its suffix, so
	 * the array holds 12 entries for 11 distinct messages.
	 */
	private int[] m_pickArenasErrors = new int[] {R.string.pick_arena_flag_error_1, R.string.pick_arena_flag_error_1,
			R.string.pick_arena_flag_error_2, R.string.pick_arena_flag_error_3, R.string.pick_arena_flag_error_4,
			R.string.pick_arena_flag_error_5, R.string.pick_arena_flag_error_6, R.string.pick_arena_flag_error_7,
			R.string.pick_arena_flag_error_8, R.string.pick_arena_flag_error_9, R.string.pick_arena_flag_error_10,
			R.string.pick_arena_flag_error_11};
	// SCAN_RADIUS * sqrt(2)
	private final double SCAN_RANGE_RADIUS = Math.sqrt(125000.0);
	
	private Paint m_paint;
	private Paint m_paintSimple;
	private Paint m_teleportRadiusPaint;
	
	private ActionItem m_scan;
	private ActionItem m_miniTeleport;
	private ActionItem m_dig;
	private ActionItem m_attack;
	private ActionItem m_pick;
	private ActionItem m_info;
	private ActionItem m_message;
	
	
    /**
     * Explicit comparisons are used instead of subtracting the ids, so ids far apart cannot
     * overflow into the wrong sign.
     */
    private Comparator<User> m_userComparator = new Comparator<User>() {
		public int compare(User object1, User object2) {  
	   		int userObjectId = object1.getUserId();
	   		int locationObjectId = object2.getUserId();
	   		if (userObjectId < locationObjectId) {
	   			return -1;
	   		} else if (userObjectId > locationObjectId) {
	   			return 1;
	   		} else {
	   			return 0;
	   		}
	   	 }
    };
    
    private Comparator<WorldCreature> m_creatureComparator = new Comparator<WorldCreature>() {
		public int compare(WorldCreature object1, WorldCreature object2) {  
	   		long userObjectId = object1.getWorldCreatureId();
	   		long locationObjectId = object2.getWorldCreatureId();
	   		if (userObjectId < locationObjectId) {
	   			return -1;
	   		} else if (userObjectId > locationObjectId) {
	   			return 1;
	   		} else {
	   			return 0;
	   		}
	   	 }
    };
    
	/**
	 * Objects of the same type are ordered by id. Across types the order is USER, then CREATURE,
	 * then ARENA, then every other type. The zero results inside the mixed-type branch are never
	 * reached, because the types already differ there.
	 */
	private Comparator<GameObject> m_gameObjectComparator = new Comparator<GameObject>() {
		public int compare(GameObject object1, GameObject object2) {
			Type userObjectType = object1.GetType();
			Type locationObjectType = object2.GetType();
			if (userObjectType == locationObjectType) {
				long userObjectId = object1.GetId();
				long locationObjectId = object2.GetId();
				if (userObjectId < locationObjectId) {
					return -1;
				} else if (userObjectId > locationObjectId) {
					return 1;
				} else {
					return 0;
				}
			} else {
				if (userObjectType == Type.USER) {
					if (locationObjectType == Type.USER) {
						return 0;
					} else if (locationObjectType == Type.CREATURE) {
						return -1;
					} else if (locationObjectType == Type.ARENA) {
						return -1;
					} else { // any other type
						return -1;
					}
				} else if (userObjectType == Type.CREATURE) {
					if (locationObjectType == Type.USER) {

						return 1;
					} else if (locationObjectType == Type.CREATURE) {
						return 0;
					} else if (locationObjectType == Type.ARENA) {
						return -1;
					} else { // any other type

						return -1;
					}
				} else if (userObjectType == Type.ARENA) {
					if (locationObjectType == Type.USER) {
						return 1;
					} else if (locationObjectType == Type.CREATURE) {

						return 1;
					} else if (locationObjectType == Type.ARENA) {
						return 0;
					} else { // any other type
						return -1;
					}
				} else { // any other type
					if (locationObjectType == Type.USER) {
						return 1;
					} else if (locationObjectType == Type.CREATURE) {
						return 1;
					} else if (locationObjectType == Type.ARENA) {
						return 1;
					} else { 
						return 0;
					}
				}
			}
		}
	};
    
    /**
     * Items with the same item id are ordered by world item id. Otherwise an item whose item id is
     * 2 sorts first, and two items with different ids, neither of them 2, compare as equal, so
     * their relative order is not set by this comparator.
     */
    private Comparator<WorldItem> m_worldItemsComparator = new Comparator<WorldItem>() {
		public int compare(WorldItem object1, WorldItem object2) {  
	   		long userObjectItemId = object1.getItemId();
	   		long locationObjectItemId = object2.getItemId();
	   		if (userObjectItemId == locationObjectItemId) {
	   			long userWorldItemId = object1.getWorldItemId();
	   			long locationWorldItemId = object2.getWorldItemId();
	   			if (userWorldItemId < locationWorldItemId) {
	   				return -1;
	   			} else if (userWorldItemId > locationWorldItemId) {
	   				return 1;
	   			} else {
		   			return 0;
		   		}
	   		} else {
	   			if (userObjectItemId == 2) {
	   				return -1;
	   			} else if (locationObjectItemId == 2) {
		   			return 1;
		   		} else {
		   			return 0;
		   		}
	   		}
	   	 }
    };
    
    /**
     * The player reference is refreshed on every call, but the flag makes sure the player is added
     * to the game objects only once.
     */
    public void AddPlayerObject() {
		m_playerGameObject = Player.GetInstance();
		
		if(!m_playerObjectAdded) {
			m_playerObjectAdded = true;
			AddGameObject(true, m_playerGameObject);
		}

	}
    
    /**
     * The sprite and object are built only on the first call. Every call updates the home position
     * and distance and requests a re-sort, while the flag keeps the object from being added twice.
     */
    public void AddHomeIconObject() {
    	if (m_homeIconObject == null) {
    		Sprite homeIconSprite = new Sprite();
    		homeIconSprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.home_icon));
    		homeIconSprite.SetNeedToScale(false);
    		m_homeIconObject = new HomeIconObject(null, homeIconSprite);
        	m_homeIconObject.SetPersistent(true);
    	}
    	
    	m_homeIconObject.SetGeoPoint(Player.GetInstance().GetHomeGeoPoint());
    	m_homeIconObject.UpdateDistanceToPlayer();
    	m_needToSort = true;

    	if (!m_homeObjectAdded) {
    		AddGameObject(true, m_homeIconObject);
    		m_homeObjectAdded = true;
    	}
    	
    }

}
