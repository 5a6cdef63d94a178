/*
 * Turns server messages about nearby users, creatures, items, digs, scans, arenas and spells into
 * game objects, and keeps them in several lists and two id maps. Each Update tick advances them,
 * and onDraw paints them over the osmdroid map. Taps pass through a GestureDetector to
 * GameViewGestureListener, which hit-tests the objects' last drawn screen rects, builds
 * TQQuickAction menus and sends dig, scan, pick, teleport and spell requests through
 * ConnectionManager. ShowProgressAnimation turns touch off while a request is pending, and the
 * matching reply handler usually applies the reply inside the animation's finish callback. Objects
 * added with AddGameObject(false, ...) wait in a queue until Update moves them into the live
 * lists. m_needToSort asks onDraw to resort m_gameObjectsList before it draws.
 */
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
import android.content.DialogInterface;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;
import java.util.Iterator;
import org.osmdroid.util.GeoPoint;
import com.evdarix.tq.consts.Sounds;
import com.evdarix.tq.protocol.UpdateWorldCreature;
import com.evdarix.tq.protocol.WorldCreatureState;
import com.evdarix.tq.dialog.AttackDialogView;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.Gender;
import com.evdarix.tq.protocol.RaceType;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import java.util.Vector;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.ItemPickedResponse;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.ViewportUserLoggedIn;
import com.evdarix.tq.protocol.ViewportUserLoggedOut;
import com.evdarix.tq.utils.AdXUtil;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.UseSpellResponse;
import java.util.Collections;
import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.HotSpot;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.ScanItemsResponse;
import com.evdarix.tq.protocol.ScanResponse;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.StopInvisibilityResponse;
import java.util.Map;
import android.view.MotionEvent;
import com.evdarix.tq.protocol.ScanCreaturesResponse;
import com.evdarix.tq.utils.ExceptionUtil;
import org.osmdroid.util.BoundingBoxE6;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.PickItemRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.utils.Recycler;
import java.util.Random;
import com.evdarix.tq.protocol.GetItemInfoRequest;
import com.evdarix.tq.tutorial.TutorialManager.Event;
import com.evdarix.tq.GameFrameView.State;
import com.evdarix.tq.dialog.TQQuickAction.OnActionItemClickListener;
import org.osmdroid.views.MapView.Projection;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.protocol.DigRequest;
import com.evdarix.tq.protocol.MiniTeleportationRequest;
import com.evdarix.tq.protocol.ScanRequest;
import com.evdarix.tq.protocol.UseSpellRequest;

/**
 * Handles the game-side result of a creature attack: updating the attacked creature,
 * playing sounds, showing damage and reward pop-ups, and cleaning up enemy references.
 *
 * This is the map overlay that applies server replies for digging, picking, scanning and spells to
 * the game objects it draws. Replies that arrive while the progress animation shows are applied in
 * its finish callback.
 *
 * Game overlay drawn above the osmdroid MapView. Above zoom 13 it draws fog, hot spots, arenas,
 * digs, items, game objects and pop-ups; at 13 or below it draws region stats. At every zoom it
 * draws the dark layer, progress, tween and red blink, and off-screen enemy markers are drawn only
 * above zoom 13.
 *
 * All draw helpers share m_paintSimple, m_radiusRect and m_curScreenPoint. Each caller sets the
 * colour, alpha and bounds it needs before drawing.
 *
 * Game map view: dialogs, popups, movement and item-pickup helpers that
 * handle the player's death, out-of-energy and reward feedback on the map.
 *
 * Map overlay view that hit-tests taps against game objects drawn over an osmdroid MapView and
 * opens quick-action menus or runs the action of the current mode. Many lists and the shared
 * ActionItem fields are reused from tap to tap, so menu state carries over unless it is reset.
 */
public class GameView extends View {
	private final String TAG = "GameView";

	/**
	 * ShowDialog and its callers use the literals 1, 2 and 3 rather than these constants, so the
	 * values here must stay equal to those literals.
	 */
	public static final int OUT_OF_HP_DIALOG = 1;
	public static final int OUT_OF_EP_DIALOG = 2;
	public static final int DEAD_DIALOG = 3;


	/**
	 * Context given to TQDialog, TQDialog.Builder and ButtonView constructors; quick-action menus
	 * are built with its application context instead.
	 */
	private Context m_context;


	/**
	 * Set only while the tutorial runs: ShowDialog(3) stores the dead dialog here and makes it
	 * non-cancelable, and RemoveYouAreDeadDialog clears the reference again.
	 */
	private Dialog m_youAreDeadDialog;

	/**
	 * Drawn after every other object above zoom 13 and never sorted; Update drops an entry once
	 * its NeedToRemove reports true and otherwise advances it by the tick time.
	 */
	private ArrayList<GameObject> m_popUpObjectsList; // Holds popUp objects




	/**
	 * Markers for things attacking the player, matched by type and id. getEnemyObject and
	 * removeEnemyObject scan it linearly, and setEnemyObject adds nothing while the tutorial runs.
	 */
	private ArrayList<EnemyObject> m_enemyObjectsList; // Holds enemy objects
	

	
	/* Views */
	private GameFrameView m_gameFrameView;
	private MapView m_mapView; // The view holding the map
	
	/**
	 * Supplies the registered viewport box read by both IsOutOfRegisterViewPort overloads. Those
	 * overloads dereference it without a check, so SetTQMapListener must run before any message
	 * handler that tests the viewport.
	 */
	private TQMapListener m_tqMapListener;
	
	/* Resources */
	private Resources m_resources;
	/**
	 * Progress texts read once from resources in the constructor; ShowProgressAnimation shows them
	 * for scan, pick and dig requests.
	 */
	private final String SCANINNG_TEXT;
	private final String PICKING_ITEM_TEXT;
	private final String DIGGING_TEXT;
	
	/*GameObjects*/
	private ArrayList<GameObject> m_gameObjectsList;
	/**
	 * Filled by AddGameObject(false, ...) and emptied in Update, which indexes creatures and users
	 * into the id maps exactly as a direct add does.
	 */
	private ArrayList<GameObject> m_gameObjectsToAddList; // Holds all of the game objects to add
	/**
	 * Drawn and hit-tested only at zoom 13 or below. OnZoomChanged clears it when the map zooms
	 * back above 13.
	 */
	private ArrayList<GameObject> m_regionStatsObjectsList; // Holds region stats objects
	/**
	 * Each scan object clears part of the fog in DrawFog. isDigOutOfScan lets a dig proceed only
	 * over a visible scan whose IsScanItems is true.
	 */
	private ArrayList<ScanObject> m_scanObjectsList; // Holds scan objects
	/**
	 * Hot spots added through AddGameObject sit in both this list and m_gameObjectsList. Update
	 * and removeHotSpotObject therefore remove them from both lists.
	 */
	private ArrayList<HotSpotObject> m_hotSpotObjectsList; // Holds hot spot objects
	/**
	 * Kept out of m_gameObjectsList. onDraw draws these in two passes, one before and one after
	 * the game objects, and OnRegisterViewPort merges them by world item id.
	 */
	private ArrayList<ItemObject> m_itemObjectsList; // Holds item objects
	/**
	 * Dig marks. The viewport merge keeps them sorted by id against incoming item-id-2 entries,
	 * while local digs are added with id -1 and a one-day lifetime.
	 */
	private ArrayList<DigObject> m_digObjectsList; // Holds dig objects
	/**
	 * Rebuilt from every RegisterViewportResponse. The same ArenaObjects also enter
	 * m_gameObjectsList, so they can be hit-tested and ordered with the other objects.
	 */
	private ArrayList<ArenaObject> m_arenaObjectsList; // Holds arena objects
	/**
	 * The Player singleton, set in AddPlayerObject. Most handlers dereference it without a check,
	 * so AddPlayerObject must run before any server message is applied.
	 */
	private Player m_playerGameObject; // Player object
	/**
	 * Pin for where the player died. Death handlers move it to the player's shown point while
	 * teleported, and otherwise to the player's real location.
	 */
	private GameObject m_deadElfPinObject;
	/**
	 * Created lazily by AddHomeIconObject and marked persistent, so RemoveAllGameObjects leaves it
	 * in place.
	 */
	private HomeIconObject m_homeIconObject;

	
	/**
	 * Counts down by tick time in Update. When it reaches zero it is reset to
	 * CHECK_DELETION_INTERVAL (1000 ms), and that one tick calls CheckSecondsToDeletion on items,
	 * digs, creatures and hot spots.
	 */
	private long m_checkDeletionTimer;
	private long CHECK_DELETION_INTERVAL = 1 * 1000;
		
	/**
	 * Must stay in step with m_gameObjectsList. Every removal path for a creature also removes it
	 * here, otherwise lookups would return recycled objects.
	 */
	private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap; // Holds the index of all the currently loaded creatures
	/**
	 * Must stay in step with m_gameObjectsList. Every user removal path also removes the id here,
	 * otherwise lookups by id would return objects that were already recycled.
	 */
	private HashMap<Long, UserObject> m_usersIndexMap; // Holds the index of all the currently loaded users

	/**
	 * Set by SetCheckIfPlayerIsDead. While it is true, Update opens dialog 3 once the player is
	 * dead and m_deadDialogShown is still false.
	 */
	private boolean m_checkIfDead;
	
	
	/* Attributes */
	private final long DEFAULT_SECONDS_TO_DELETE_TIME = 24*60*60; /* 1 Day */
	/**
	 * SCAN_RANGE_RADIUS below is sqrt(125000), about 353.6, which equals this value times √2.
	 * SetActionRadius subtracts that amount from the player's scan range.
	 */
	private static final int SCAN_RADIUS = 250;
	/**
	 * SetActionRadius subtracts this from the dig range. handleDig applies the same 25 margin as a
	 * literal.
	 */
	public static final int DIG_OBJECT_RADIUS = 25;
	/**
	 * Radius drawn for MINI_TELEPORT mode. handleMiniTeleport checks the literal 500 instead of
	 * reading this field.
	 */
	private final int MINI_TELEPORT_RANGE = 500;
	static final long  COMBAT_INTERVAL = 35 * 1000;
	/**
	 * Equals the literal 1200 that handleMiniTeleport passes to startTeleport as the teleport
	 * length.
	 */
	private static final long MINI_TELEPORT_OPERATION_VALUE = 1200;
	/**
	 * Equals the literal 120000L that onDraw compares against when it expires enemy markers.
	 */
	private static final long SHOW_ENEMY_INTERVAL = 120 * 1000;
	
	/**
	 * Names for comparator results. The comparators below return the literals -1, 0 and 1
	 * directly.
	 */
	static final int BEFORE = -1;
	static final int EQUAL = 0;
	static final int AFTER = 1;
	
	/**
	 * Stops Update from reopening dialog 3 on every tick. It is cleared by SetDeadDialogIsShown
	 * and when a resuscitation spell lands on the player.
	 */
	private boolean m_deadDialogShown;
	
	/**
	 * Stop the player and the home icon from being added twice. RemovePlayerObject and
	 * RemoveHomeIconObject clear these flags, which allows a later re-add.
	 */
	private boolean m_playerObjectAdded;
	private boolean m_homeObjectAdded;


	
	/* flags to indicate update of objects collections */
	/**
	 * This is static, so the sort request is shared by all instances.
	 *
	 * This flag is static, so it is shared by every GameView instance.
	 *
	 * Static, so it is shared by every GameView. onDraw sorts m_gameObjectsList once and clears
	 * it.
	 */
	static boolean m_needToSort = false;

	/**
	 * IsOnItemsToRemove removes an id when it matches, so each remembered id blocks exactly one
	 * later add of that item.
	 */
	private ArrayList<Long> m_itemsToRemove; // Ids of picked items that are not loaded yet
	
	/* Other */
	private float m_multitouchScale;
	/**
	 * Receives this view's touch events whenever the multitouch controller does not consume them.
	 */
	private GestureDetector m_gameViewGestureDetector;
	/**
	 * Scratch point that setPosition fills with the map centre in map pixels.
	 */
	private Point m_center;
	/**
	 * Shared scratch point written by toMapPixels in onDraw, DrawFog, drawObject, drawActionRadius
	 * and onPickGold. Each use overwrites the previous value.
	 */
	private Point m_curScreenPoint;
	/**
	 * Taken from the MapView. onTouchEvent offers it every event first.
	 */
	private MultiTouchController<Object> m_multiTouchController;
	/**
	 * The MapView's own gesture listener. onFling and onScroll forward to it so the map still pans
	 * under this overlay.
	 */
	private GestureDetector.OnGestureListener m_mapViewOnGestureListener;

	
	/**
	 * Refreshed from the MapView at the start of onDraw, in taps and in the pop-up builders. Other
	 * helpers reuse whatever value was stored last.
	 */
	private MapView.Projection m_projection;
	
	/* Resources */
	private ResourceManager m_resourceManager;
	
	/* Fog of War */
	private Bitmap m_fogTileBitmap;
	// members for fog
	private Bitmap m_fogOverlay;
	/**
	 * Stretched over m_darkLayerRect on every frame. It is recycled when the view goes GONE and
	 * loaded again by LoadFogAndDarkLayer.
	 */
	private Bitmap m_darkLayer;
	/**
	 * Visible area in map pixel coordinates. Subtracting its left and top turns map pixels into
	 * view pixels, and every draw call does this.
	 */
	private Rect m_screenRect;
	/**
	 * Set to the view bounds in onLayout; the dark layer is stretched to fill it.
	 */
	private Rect m_darkLayerRect;
	/**
	 * Canvas over m_fogOverlay. DrawFog does nothing while it is null, that is until the overlay
	 * bitmap has been created.
	 */
	private Canvas m_fogCanvas;
	/**
	 * An alpha of 100 out of 255 draws the fog overlay about 39% opaque.
	 */
	private Paint m_fogPaint;
	
	/* Progress Animations */
	private ProgressAnimation m_progressAnimation;
	
	/* Connection Manager */
	private ConnectionManager m_connectionManager;
	
	/**
	 * Cached in the constructor. Scales and ring counts are derived from how many levels the
	 * current zoom lies below this value.
	 */
	private int m_maxZoomLevel;

	/**
	 * Set by fling and scroll. While it is set, onDraw redraws the fog each frame and Update calls
	 * OnMapScrolled each tick; onDraw clears it once the scroller finishes.
	 */
	private boolean m_isScrolling;
	
	/**
	 * Single builder shared by many methods. Each use clears it with delete(0, length) first, so
	 * one text must be finished before another method builds its own.
	 */
	private StringBuilder m_stringBuilder;
	
	/************* temp members *************/
	// This member holds clicked gameobjects for handling ACTION_UP event
	private ArrayList<GameObject> m_clickedObjects;
	
	/**
	 * Action mode stored by SetActionRadius. onSingleTapUp routes taps by it, and drawActionRadius
	 * uses it to choose the teleport measurement.
	 */
	private GameFrameView.State m_state;
	
	/**
	 * Set to 200 when the multitouch controller consumes an event. Update subtracts the tick time,
	 * and onSingleTapUp ignores taps while the value is still positive.
	 */
	private long m_multitouchDelay;
	/**
	 * Set while a pinch scale is active, so onDraw redraws the fog once more and refreshes enemy
	 * distances after the scale returns to 1.
	 */
	private boolean m_multitouchScaleFlag = false;
	
	/**
	 * If the progress animation is showing, the reply waits for its finish callback, which also
	 * turns touch back on. Otherwise the reply is applied at once and touch is left unchanged.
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
	 * Follows the same pattern as OnTeleportToArena. The reply waits for the progress animation to
	 * finish when it is visible, and only then is touch turned back on.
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
	
	
	/**
	 * Radius in metres around the player, drawn by drawActionRadius. The teleport case converts it
	 * differently from the other modes.
	 */
	private double m_actionRadius;
	private boolean m_drawActionRadius;
	
	/**
	 * The circle is drawn only when drawRadius is true and a living player exists, but m_state is
	 * stored in every case. The radius keeps its old value when drawRadius is false or when
	 * teleport mode has no spell. Example: a dig range of 100 gives 100 - 25 = 75 m, and a scan
	 * range of 600 gives about 600 - 353.6 = 246.4 m.
	 */
	public void SetActionRadius(boolean drawRadius, GameFrameView.State state) {
		m_drawActionRadius = (drawRadius && (m_playerGameObject != null && m_playerGameObject.IsAlive()));
		this.m_state = state;
		if(drawRadius) {
			if (state == GameFrameView.State.ATTACK) {
				// An equipped weapon's range replaces the player's base attack range.
				UserItem weapon = m_playerGameObject.GetInventory().GetWeapon();
				if (weapon != null) {
					m_actionRadius = weapon.getRange();
				} else {
					m_actionRadius =  m_playerGameObject.GetAttackRange();
				}
			} else if (state == GameFrameView.State.DIG) {
				m_actionRadius =  m_playerGameObject.GetDigRange() - DIG_OBJECT_RADIUS ;
			} else if (state == GameFrameView.State.SCAN) {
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
	 * Zooming from 13 or below to above 13 repaints the fog and drops region stats. Zooming from
	 * above 13 to 13 or below closes the mini attack panel and removes game objects, persistent
	 * creatures included. Scans and hot spots are kept in that case.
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
	
	/**
	 * Reads resources, takes the MapView's multitouch controller and gesture listener, loads the
	 * fog and dark-layer bitmaps and creates the seven reusable menu items. The player object is
	 * not set here, so AddPlayerObject must be called before any handler that reads it.
	 */
	public GameView(Context context, MapView mapView, GameFrameView gameFrameView) {
		super(context);
		
		// The first deletion check runs one interval after construction rather than on the first
		// tick.
		m_checkDeletionTimer = CHECK_DELETION_INTERVAL;
		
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

		m_needToSort = false;


		m_gameViewGestureDetector = new GestureDetector(context, new GameViewGestureListener());
		m_center = new Point();
		m_curScreenPoint = new Point();
		
		m_multiTouchController = m_mapView.GetMultiTouchController();
		m_mapViewOnGestureListener = m_mapView.GetOnGestureListner();
				
		m_resourceManager = ResourceManager.GetInstance();
		m_fogTileBitmap = m_resourceManager.LoadImage(R.drawable.fog_tile);
		
		// Below a density factor of 1 the dark layer is loaded scaled; otherwise it is loaded at
		// its native size. LoadFogAndDarkLayer repeats this choice.
		if(ResourceManager.GetInstance().GetDensityScaleFactor() < 1.0){
			m_darkLayer = m_resourceManager.LoadImage(R.drawable.dark_layer);
		} else {
			m_darkLayer = m_resourceManager.LoadImageWithoutScale(R.drawable.dark_layer);
		}
			
		// Placed at 0,0 for now; onLayout moves it to the centre of the view.
		m_progressAnimation = new ProgressAnimation(0, 0);
		// Cancelling the animation turns back on the touch that ShowProgressAnimation turned off.
		m_progressAnimation.SetOnCancelListener(new ProgressAnimation.OnCancelListener() {
			@Override
			public void OnCancel() {
				m_touchEnabled = true;
				m_gameFrameView.SetTouchEnabled(m_touchEnabled);
			}
		});
		
		m_darkLayerRect = new Rect();
		
		m_fogPaint = new Paint();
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
		
		// m_paint strokes the action radius. m_teleportRadiusPaint copies it and adds a 30-on,
		// 30-off dash for the teleport circle.
		m_paint = new Paint();
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(3);
		
		m_paintSimple = new Paint();
		// Starting values only. Each draw helper overwrites the colour and alpha, and restores
		// only the stroke width afterwards.
		m_paintSimple.setColor(Color.argb(45, 74, 138, 255));
		m_paintSimple.setStrokeWidth(5);
		m_paintSimple.setStyle(Paint.Style.STROKE);
		m_actionRadius = 0;
		m_drawActionRadius = false;
		
		m_teleportRadiusPaint = new Paint(m_paint);
		m_teleportRadiusPaint.setPathEffect(new DashPathEffect(new float[] {30,30}, 0));
		
		Sprite deadElfPinSprite = new Sprite();
		deadElfPinSprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.pins_icon));
		deadElfPinSprite.SetNeedToScale(false);
		m_deadElfPinObject = new GameObject(null, deadElfPinSprite);
		
		// The menu items are created once and reused for every cursor menu.
		// SetRecycleBitmap(false) keeps their icons alive after a menu closes, and their action
		// ids drive the switch in the cursor-menu listener.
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
	
	/**
	 * When false, onTouchEvent consumes every event without acting on it. ShowProgressAnimation
	 * clears it, and reply handlers or a cancel set it again.
	 */
	private boolean m_touchEnabled;
	/**
	 * Energy costs are checked before a request is sent and deducted locally once the send
	 * succeeds. With a cost of 0, the mini-teleport check passes for any EP that is not negative.
	 */
	static int MINI_TELEPORT_EP_COST = 0;
	static int DIG_EP_COST = 1;
	static int SCAN_EP_COST = 1;
	/**
	 * Handlers set the counter to the literal 4. onDraw paints red on even counts, so 4 gives red,
	 * clear, red, clear over four frames.
	 */
	private static final int BLINK_COUNTER = 4;
	/**
	 * Translucent colours for the action-radius, hot-spot and arena rings. drawRectangle and
	 * drawCircle override their alpha.
	 */
	private static final int ACTION_RADIUS_COLOR = Color.argb(45, 24, 70, 16);
	private static final int HOT_SPOT_COLOR = Color.argb(45, 211, 103, 0);  
	/**
	 * Colour for the resurrect timer text once its countdown reaches zero.
	 */
	public static int TIMER_OVER_COLOR = Color.parseColor("#149F09");
	/**
	 * Stored only when dialog 1 is shown with a positive cooldown outside the tutorial. Update
	 * rewrites its message each second, and its dismiss listener sets the field back to null.
	 */
	private TQDialog m_outOfHpDialog;
	/**
	 * Energy cost of the last teleport started by startTeleport, returned by
	 * GetLastTeleportEnergyCost.
	 */
	private int m_lastTeleportEnergyCost;
	/**
	 * These ids must match the case labels 1 to 7 in the cursor-menu listener, which switches on
	 * literals.
	 */
	private static final int ACTION_ID_SCAN = 1;
	private static final int ACTION_ID_MINI_TELEPORT = 2;
	private static final int ACTION_ID_ATTACK = 3;
	private static final int ACTION_ID_PICK = 4;
	private static final int ACTION_ID_INFO = 5;
	private static final int ACTION_ID_DIG = 6;
	private static final int ACTION_ID_MESSAGE = 7;
	private static final int ARENA_COLOR = Color.argb(45, 28, 26, 25);
	/**
	 * Last shown menu. It is dismissed before a new cursor menu or dialog opens, and Update
	 * advances it each tick while the tutorial runs and it is still open.
	 */
	private TQQuickAction m_lastQuickAction;
	
	/**
	 * m_baseText prefixes the countdown in both the cooldown toast and the out-of-HP dialog.
	 * m_baseText2 is the dialog text that follows the countdown.
	 */
	private String m_baseText;
	private String m_baseText2;
	/**
	 * Milliseconds left before the player may resurrect. Update counts it down from the wall clock
	 * and refreshes dialog texts at most once a second.
	 */
	private long m_cooldownTimer;
	private long m_cooldownTimerLastStrUpdate;
	private long m_cooldownTimerLastUpdate;
	/**
	 * Countdown text in the dead dialog. The dialog's dismiss listener sets it back to null, which
	 * stops Update from writing to it.
	 */
	private TQTextView m_deathCooldownTimer;
	/**
	 * Toast countdown state. Update subtracts the wall-clock time since m_toastLastUpdateTime, and
	 * a zero m_toastLastUpdateTime means no countdown is running.
	 */
	private long m_toastLastStrUpdateTime;
	private long m_toastLastUpdateTime;
	private long m_toastTimer;
	// tween animation
	private TweenAnimation m_tweenAnimation;
	/**
	 * Cooldowns in seconds. handleMiniTeleport and handleTeleportToArena pass the literals 10 and
	 * 30L instead of these fields.
	 */
	private final int MINI_TELEPORT_COOL_DOWN = 10;
	private final int EXIT_ARENA_COOL_DOWN = 30;
	/**
	 * Reused in onSingleTapUp to enlarge item hit areas without allocating a new Rect on every
	 * tap.
	 */
	private Rect m_hitRect = new Rect();
	/**
	 * Decremented by one on each frame that onDraw paints while the value is positive.
	 */
	private int m_blinkRedCounter = 0;
	private int m_blinkRedColor = Color.argb(75, 255, 0, 0);
	/**
	 * Colour of the "picked by" and arena enter/leave pop-ups.
	 */
	private int m_itemPickedTextColor = Color.parseColor("#EBDA88");
	/**
	 * Scratch rect used by drawRectangle and drawRectangleOptimized for the ring bounds.
	 */
	private RectF m_radiusRect = new RectF();
	/**
	 * Error texts for trying to pick an arena flag; showPickArenaFlagError shows one chosen at
	 * random.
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
	
	/*************** Action items **************/
	private ActionItem m_scan;
	// for teleporting via long click on minimap.
	private ActionItem m_miniTeleport;
	private ActionItem m_dig;
	private ActionItem m_attack;
	private ActionItem m_pick;
	private ActionItem m_info;
	private ActionItem m_message;
	
	
    /**
     * Sorts users by ascending user id, so the reply lines up with the sorted live list during the
     * merge in OnRegisterViewPort.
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
    
    /**
     * Sorts creatures by ascending world creature id, for the creature half of the merge in
     * OnRegisterViewPort.
     */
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
	 * Orders USER before CREATURE before ARENA before every other type, and by ascending id within
	 * one type. OnRegisterViewPort relies on this to walk users, then creatures, then arenas in
	 * one iterator pass. onDraw later resorts with GameObject's own ordering, so this order holds
	 * only inside the merge.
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
     * 2 sorts first, and two items with different ids, neither of them 2, are ordered by world
     * item id.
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
	   			// Example: (item 5, world 10) against (item 2, world 30) returns 1, which puts the
	   			// item-2 entry first. Dig entries therefore lead the list, as the dig merge in
	   			// OnRegisterViewPort expects.
	   			if (userObjectItemId == 2) {
	   				return -1;
	   			} else if (locationObjectItemId == 2) {
		   			return 1;
		   		} else {
		   			long userWorldItemId = object1.getWorldItemId();
		   			long locationWorldItemId = object2.getWorldItemId();
		   			return userWorldItemId < locationWorldItemId ? -1 : (userWorldItemId > locationWorldItemId ? 1 : 0);
		   		}
	   		}
	   	 }
    };
    
    /**
     * The singleton is fetched on every call, but it enters m_gameObjectsList only when
     * m_playerObjectAdded is false.
     */
    public void AddPlayerObject() {
		m_playerGameObject = Player.GetInstance();
		
		if(!m_playerObjectAdded) {
			m_playerObjectAdded = true;
			AddGameObject(true, m_playerGameObject);
		}

	}
    
    /**
     * Reuses one icon object and only moves it to the current home point. It is added to the list
     * once, until RemoveHomeIconObject clears the flag.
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

	/**
	 * When direct is false the add waits for the next Update. POPUP and REGION_STATS skip sorting
	 * and indexing: POPUP goes to its own list, while REGION_STATS lands in m_gameObjectsList. Hot
	 * spots are added to both m_gameObjectsList and the hot-spot list. A repeated id overwrites
	 * its map entry but adds a second list entry.
	 */
	public void AddGameObject(boolean direct, GameObject gameObject) {
		if(direct == false){
			m_gameObjectsToAddList.add(gameObject);
		} else { 
			final GameObject.Type type = gameObject.GetType();
			if(type != GameObject.Type.POPUP && type != GameObject.Type.REGION_STATS){
				m_needToSort = true;
				
				if (type == GameObject.Type.CREATURE) {
					m_creaturesIndexMap.put(gameObject.GetId(), (WorldCreatureObject)gameObject);
				} else if (type == GameObject.Type.USER) {
					m_usersIndexMap.put(gameObject.GetId(), (UserObject)gameObject);
				}			
				
			} 
			
			if(type == GameObject.Type.POPUP){
				m_popUpObjectsList.add(gameObject);
			} else {
				m_gameObjectsList.add(gameObject);
			}
			
			if(type == GameObject.Type.HOT_SPOT){
				m_hotSpotObjectsList.add((HotSpotObject)gameObject);
			}
		}
	}

	/**
	 * Asks every loaded user to drop enemy links it holds; UserObject decides which links count as
	 * old.
	 */
	public void RemoveOldEnemiesFromUsers() {
		int size = m_gameObjectsList.size();
		
		if (size > 0) {
			for (int i = 0;i < size; ++i) {
				GameObject gameObject = m_gameObjectsList.get(i);
				if (gameObject.GetType() == GameObject.Type.USER) {
					((UserObject)gameObject).RemoveOldEnemies();
				}
			}
		}
	}

	/**
	 * Removes by reference and clears the flag, so a later AddPlayerObject adds the player again.
	 */
	public void RemovePlayerObject() {
		m_playerObjectAdded = false;
		m_gameObjectsList.remove(m_playerGameObject);
	}
	
	public void RemoveHomeIconObject() {
		m_homeObjectAdded = false;
		m_gameObjectsList.remove(m_homeIconObject);
	}
	
	/**
	 * Needs AddHomeIconObject to have run first, because m_homeIconObject is used here without a
	 * null check.
	 */
	public void UpdateHomeLocation() {
		m_homeIconObject.SetGeoPoint(m_playerGameObject.GetHomeGeoPoint());
		m_homeIconObject.UpdateDistanceToPlayer();
		m_needToSort = true;
	}
	
	/**
	 * A player move changes every distance on the map, so the sort flag is set and creatures,
	 * users, the home icon and enemy markers all recompute their distance to the player.
	 */
	public void OnPlayerLocationChanged() {
		m_needToSort = true;
		m_gameFrameView.UpdateDialogsDistance();
		
		Iterator<GameObject> updateIterator = m_gameObjectsList.iterator();
		while (updateIterator.hasNext()) {
			GameObject tempGameObject = updateIterator.next();
			final GameObject.Type tempGameObjectType = tempGameObject.GetType();
			if (tempGameObjectType == GameObject.Type.CREATURE) {
				((WorldCreatureObject)tempGameObject).UpdatePlayerGeoPoint();
			} else if (tempGameObjectType == GameObject.Type.USER) {
				((UserObject)tempGameObject).UpdatePlayerGeoPoint();
			}
		}
		
		if (m_homeIconObject != null) {
			m_homeIconObject.UpdateDistanceToPlayer();
		}
		
		if(!m_enemyObjectsList.isEmpty()) {
			Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
			while (iter.hasNext()) {
				iter.next().UpdateDistance();
			}
		}
	}

	/**
	 * Runs once per game tick, with tickTime in milliseconds. In order it runs the toast and
	 * resurrect countdowns, queued adds, the death dialog, item and dig pruning, game-object
	 * removal and movement, pop-ups and enemy markers. The two countdowns use
	 * System.currentTimeMillis, while everything else advances by tickTime.
	 */
	public void Update(long tickTime){
		// A non-zero m_toastLastUpdateTime means a cooldown toast is counting down. When the timer
		// runs out, the toast is cancelled and the countdown is marked as stopped.
		if (m_toastLastUpdateTime != 0) {
			if (m_toastTimer > 0) {
				final long currentTime = System.currentTimeMillis();
				m_toastTimer -= currentTime - m_toastLastUpdateTime;		
				m_toastLastUpdateTime = currentTime;
		        
				if (currentTime - m_toastLastStrUpdateTime >= 1000) {
					// Math.max keeps the shown value at one second or more. For example, 800 ms
					// left displays 1 s rather than 0.
					String coolDownStr = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, m_toastTimer / 1000));
					m_stringBuilder.delete(0, m_stringBuilder.length());
					m_stringBuilder.append(m_baseText).append(coolDownStr);
					if(TQToast.IsShown()){
						TQToast.UpdateText(m_stringBuilder);
						m_toastLastStrUpdateTime = currentTime;
					}
				}
			} else {
				m_toastLastUpdateTime = 0;
				TQToast.cancel();
			}
		}

		// The countdown runs whether or not a dialog is showing. Text is refreshed only for the
		// out-of-HP dialog or the dead dialog's timer.
		if (m_cooldownTimer > 0) {
			final long currentTime = System.currentTimeMillis();
			// The timer is clamped at zero. Only the tick that reaches zero takes the zero
			// branches below; later ticks skip the whole block.
			m_cooldownTimer = Math.max(0, m_cooldownTimer - (currentTime - m_cooldownTimerLastUpdate));		
	        m_cooldownTimerLastUpdate = currentTime;
    		 
	        if (m_outOfHpDialog != null && m_outOfHpDialog.isShowing()) {
		        if ((currentTime - m_cooldownTimerLastStrUpdate >= 1000) || m_cooldownTimer <= 0) {

		        	if (m_cooldownTimer > 0) {		        	
			        	m_stringBuilder.delete(0, m_stringBuilder.length());			        	
			        	m_stringBuilder.append(m_baseText).append(Formatter.ConvertElapsedTimeWithMoreToString(m_cooldownTimer / 1000)).append(m_baseText2);
						m_outOfHpDialog.SetMessage(m_stringBuilder.toString());
		        	} else {
						m_outOfHpDialog.SetMessage(m_resources.getString(R.string.you_can_now_resurrect));
						m_outOfHpDialog.SetPositiveButton(R.drawable.resurrect_btn,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								m_gameFrameView.ClickOnResurrect();
							}
						});
		        	}
		        }	        	
	        	
	        } else if (m_deathCooldownTimer != null && m_deathCooldownTimer.isShown()) {
	        	
		        if ((currentTime - m_cooldownTimerLastStrUpdate >= 1000) || m_cooldownTimer <= 0) {
		        	m_deathCooldownTimer.setText(Formatter.ConvertElapsedTimeToString(m_cooldownTimer / 1000));
			        m_cooldownTimerLastStrUpdate = currentTime;
		        }
		        
		        if (m_cooldownTimer <= 0) {
		        	m_deathCooldownTimer.setTextColor(TIMER_OVER_COLOR);
		        }
	        }
		}
 
        // While the tutorial runs, the open menu gets ticks so it can animate flickering items.
        final TutorialManager tutorialManager = TutorialManager.GetInstance();
        if(tutorialManager.IsRunning() && m_lastQuickAction != null && !m_lastQuickAction.IsDismissed()){ 
        	m_lastQuickAction.Update(tickTime);	
        }
        
		// The mini-teleport menu icon shows whole seconds left and a progress image out of 10000
		// ms. For example, 4500 ms shows "4", and under 1000 ms shows no text and a zero progress
		// image.
		final long teleportCoolDowm = m_gameFrameView.GetTeleportCooldown();
		if(teleportCoolDowm > 0){
			int s = (int) (teleportCoolDowm / 1000);
			if(s <= 0){
				m_miniTeleport.SetTextView(null);
				m_miniTeleport.SetImageView(0, 10000);
			} else {
				m_miniTeleport.SetTextView(Integer.toString(s));
				m_miniTeleport.SetImageView(teleportCoolDowm, 10000);				
			}
		}
		
		if(m_tweenAnimation != null){
			m_tweenAnimation.Update(tickTime);
		}
		
		// Counts the post-pinch tap block down to zero or below.
		if (m_multitouchDelay > 0) {
			m_multitouchDelay -= tickTime;
		}
		
		if(m_progressAnimation != null && m_progressAnimation.IsVisible()){
			m_progressAnimation.Update(tickTime);			
		}		
		
		// Moves queued objects into the live lists with the same indexing as a direct
		// AddGameObject call, then empties the queue. Hot spots added this way skip the hot-spot
		// list.
		if(!m_gameObjectsToAddList.isEmpty()){
			final int size = m_gameObjectsToAddList.size();
			for (int i = 0; i < size; i++) {
				GameObject gameObject = m_gameObjectsToAddList.get(i);
				final GameObject.Type type = gameObject.GetType();

				if(type != GameObject.Type.POPUP && type != GameObject.Type.REGION_STATS){
					m_needToSort = true;

					if (type == GameObject.Type.CREATURE) {
						m_creaturesIndexMap.put(gameObject.GetId(), (WorldCreatureObject)gameObject);
					} else if (type == GameObject.Type.USER) {
						m_usersIndexMap.put(gameObject.GetId(), (UserObject)gameObject);
					}			
					
				} 

				if(type == GameObject.Type.POPUP){
					m_popUpObjectsList.add(gameObject);
				} else {
					m_gameObjectsList.add(gameObject);
				}
			}
			m_gameObjectsToAddList.clear();
		}
		
		// Uses the literal 3 for the dead dialog, and sets the flag so the dialog opens only once.
		if (m_checkIfDead && !m_playerGameObject.IsAlive() && !m_deadDialogShown) {
			ShowDialog(3);
			m_deadDialogShown = true;
		}
		
		// A result of zero or less marks this tick as a deletion check and restarts the one-second
		// interval.
		m_checkDeletionTimer -= tickTime;
		final boolean checkDeletion = m_checkDeletionTimer <=0;

		if(checkDeletion){
			m_checkDeletionTimer = CHECK_DELETION_INTERVAL;
		}
		
		// Items are pruned and recycled when NeedToRemove reports true. Otherwise they get their
		// deletion check and a tick update.
		if(!m_itemObjectsList.isEmpty()){
			Iterator<ItemObject> iterator = m_itemObjectsList.iterator();
			while (iterator.hasNext()) {
				final ItemObject itemObject = iterator.next();

				// check removal
				if(itemObject.NeedToRemove()){
					iterator.remove();			
					itemObject.Recycle();
				} else {
					if(checkDeletion){
						itemObject.CheckSecondsToDeletion();
					}
					itemObject.Update(tickTime);
				}
			}
		}
		
		// Dig marks follow the same pattern as items, except that they are removed without being
		// recycled.
		if(!m_digObjectsList.isEmpty()){
			Iterator<DigObject> iterator = m_digObjectsList.iterator();
			while (iterator.hasNext()) {
				final DigObject digObject = iterator.next();

				// check removal
				if(digObject.NeedToRemove()){
					iterator.remove();			
				} else {
					if(checkDeletion){
						digObject.CheckSecondsToDeletion();
					}
					digObject.Update(tickTime);
				}
			}
		}
		
        
		Iterator<GameObject> iterator;

		// The iterator allows removal during the walk. Each removal also updates the id maps, the
		// enemy markers and any open dialog about the object.
		iterator = m_gameObjectsList.iterator();
		while (iterator.hasNext()) {
			final GameObject gameObject = iterator.next();
			final GameObject.Type type = gameObject.GetType();
			
			if(checkDeletion){
				if(type == GameObject.Type.CREATURE){
					// check deletion
					((WorldCreatureObject)gameObject).CheckSecondsToDeletion();
				} else if (type == GameObject.Type.HOT_SPOT){
					((HotSpotObject)gameObject).CheckSecondsToDeletion();
				}
			}
			
			// check removal
			if(gameObject.NeedToRemove()){
				// The dialog type and id are read before the object is removed, so an open dialog
				// about it can be told that it is out of sight.
				final long id = gameObject.GetId();
				final GameObject.Type currentDialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
				final long currentDialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
				
				iterator.remove();
				
				if (type == GameObject.Type.CREATURE) {
					m_creaturesIndexMap.remove(id);
					gameObject.Recycle();  
					
					if(currentDialogGameObjectType == GameObject.Type.CREATURE && currentDialogGameObjectId == id){
						m_gameFrameView.SetDialogGameObjectIsOutOfSight();
					}
					removeEnemyObject(GameObject.Type.CREATURE, id);
				} else if (type == GameObject.Type.USER) {
					gameObject.Recycle();  
					
					if(currentDialogGameObjectType == GameObject.Type.USER && currentDialogGameObjectId == id){
						m_gameFrameView.SetDialogGameObjectIsOutOfSight();
					}
					m_usersIndexMap.remove(gameObject.GetId());
					removeEnemyObject(GameObject.Type.USER, id);
				} else if (type == GameObject.Type.HOT_SPOT){
					gameObject.Recycle(); 
					m_hotSpotObjectsList.remove((HotSpotObject)gameObject);					
				}				
				
				continue;
			}
            
			// check movement
			if(gameObject.Update(tickTime)){
				// When the player moves, the map is forced above zoom 13 and re-centred, and all
				// distances are refreshed.
				if (type == GameObject.Type.PLAYER){
					
					if(m_mapView.getZoomLevel() <= 13){
						m_mapView.getController().setZoom(14);
					}
					
					m_gameFrameView.GetCenterButton().performClick();
					OnPlayerLocationChanged();
					
				} else {
					// moved out of the registered viewport
					if (isOutOfRegisterViewPort(gameObject.GetGeoPoint())) {
						
						// A creature or user that moved out of the registered viewport is dropped.
						// A creature is kept while the player counts it as an enemy, and a user is
						// kept while mid-teleport, though an open user dialog still refreshes its
						// distance.
						final GameObject.Type currentDialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
						final long currentDialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
						final long id = gameObject.GetId();
						
						if (type == GameObject.Type.CREATURE && !m_playerGameObject.ContainsCreatureEnemyId(id)) {						
							m_creaturesIndexMap.remove(id);
							
							gameObject.Recycle();

							iterator.remove();
							removeEnemyObject(GameObject.Type.CREATURE, id);
							
							if(currentDialogGameObjectType == GameObject.Type.CREATURE && currentDialogGameObjectId == id){
								m_gameFrameView.SetDialogGameObjectIsOutOfSight();								
							}
							
						} else if(type == GameObject.Type.USER) {		
							if (!((UserObject)gameObject).IsTeleported()) {
								gameObject.Recycle();  						
								iterator.remove();
								m_usersIndexMap.remove(id);
								removeEnemyObject(GameObject.Type.USER, id);
							}
 
							if(currentDialogGameObjectType == GameObject.Type.USER && currentDialogGameObjectId == id){
								m_gameFrameView.UpdateDialogsDistance();								
							}
						}
					} else {
					
						// Still inside the viewport: only the order, the open dialog's distance
						// and the enemy marker's position change.
						m_needToSort = true;

						// If we are here- then our location has changed.. in case we have an enemy:
						final long id = gameObject.GetId();
						final GameObject.Type currentDialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
						final long currentDialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
						
						if(currentDialogGameObjectType == type && currentDialogGameObjectId == id){
							m_gameFrameView.UpdateDialogsDistance();
						}
						
						EnemyObject enemy = getEnemyObject(type, id);
						if(enemy != null) {
							enemy.SetGeoPoint(gameObject.GetGeoPoint());
						}
					}
				}
			}
		}

		// Pop-ups are removed once NeedToRemove reports true and are otherwise advanced by the
		// tick time.
		if(!m_popUpObjectsList.isEmpty()){
			iterator = m_popUpObjectsList.iterator();
			while (iterator.hasNext()) {
				GameObject gameObject =iterator.next();
				// check removal
				if(gameObject.NeedToRemove()){
					iterator.remove();
				} else {
					gameObject.Update(tickTime);					
				}
			}
		}
		
		// update enemies
		if(!m_enemyObjectsList.isEmpty()) {
			// Enemy markers advance on every tick, even when onDraw is not drawing them.
			Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
			while (iter.hasNext()) {
				iter.next().Update(tickTime);
			}
		}
		
		// Keeps the frame view informed on every tick while a scroll is in progress.
		if (m_isScrolling) {
			m_gameFrameView.OnMapScrolled();
		}
	}

	/**
	 * For a known user, a new point outside the registered viewport fades the user out (unless in
	 * combat) and Update removes them later. Otherwise small moves, teleports and arena changes
	 * jump straight to the new point, while larger moves walk toward it. An unknown user is
	 * created and faded in, at alpha 120 when invisible and 255 otherwise. An arena entry or exit
	 * also adds a two-line pop-up.
	 */
	public void UpdateUserLocation(UpdateUserLocation updateUser) {		
		
		final User user = updateUser.getUser();
		GeoPoint biteGeoPoint;
		UserObject userObject = GetUserObject(user.getUserId());
	
		boolean enterLeave = false;
		
		// An arena id, or a leave flag that is true, marks an arena entry or exit. That forces a
		// jump and adds the pop-up at the end.
		if ( updateUser.hasArenaId() || (updateUser.hasLeaveArena() && (updateUser.getLeaveArena() == true)) ) {
			enterLeave = true;
		}

		GeoPoint oldGeoPoint = null;
		
		if (userObject != null) {
			if(enterLeave){
				oldGeoPoint = userObject.GetGeoPoint();
				userObject.CancelTeleport();				
			}
		
			biteGeoPoint = new GeoPoint(user.getLatitude(), user.getLongitude());

			if (isOutOfRegisterViewPort(biteGeoPoint) && !userObject.IsInCombat()) {
				userObject.FadeOutToRemove();
				// all the removal will be done in Update()
			} else {			
				final int distanceFromDestination = userObject.GetGeoPoint().distanceTo(biteGeoPoint);
				final double bearingDegree = LocationCalc.GetBearing(userObject.GetGeoPoint(), biteGeoPoint);
				
				// Example: with a visible diagonal of 4000 m, moves under 200 m jump. A 600 m move
				// instead sets a destination and SetStep(60.0).
				if ((distanceFromDestination < getBoundingBoxDiagonalDistance() * 0.05 || userObject.IsTeleported() || enterLeave)) {
					userObject.SetBearing(LocationCalc.GetBearing(bearingDegree), userObject.GetState());
					userObject.SetGeoPoint(biteGeoPoint);
					
					m_needToSort = true;	
					if(!userObject.IsTeleported()){
						EnemyObject enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
						if(enemy != null){
							enemy.SetGeoPoint(userObject.GetGeoPoint());
						}
					}
				} else {
					// State 1 is passed for a walking user; the jump branch keeps the user's
					// current state.
					userObject.SetBearing(LocationCalc.GetBearing(bearingDegree), 1);
					userObject.SetDestinationGeoPoint(biteGeoPoint);		
					userObject.SetStep(distanceFromDestination/10.0 ); 
				}
			}
			
			if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER &&
					m_gameFrameView.GetCurrentDialogGameObjectId() == userObject.GetId()){
				m_gameFrameView.UpdateDialogsDistance();
			}
		} else {
			userObject = new UserObject(user);						
			AddGameObject(true, userObject);
			
			if(user.hasInvisibleUntil() && user.getInvisibleUntil() > 0){
				userObject.FadeIn(120);
			} else {
				userObject.FadeIn(255);
			}

			
			if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER &&
					m_gameFrameView.GetCurrentDialogGameObjectId() == userObject.GetId()){
				m_gameFrameView.UpdateDialogGameObject(userObject);
			}
			
			EnemyObject enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
			if(enemy != null){
				enemy.SetGeoPoint(userObject.GetGeoPoint());
			}
		}

		// The pop-up is raised by the user's scaled height above the point. For a known user the
		// point before the jump is used, so the text appears where the user stood.
		if(enterLeave){	
			final Point point = new Point();
			m_projection = m_mapView.getProjection();			
			m_screenRect = m_projection.getScreenRect();
			
			if(oldGeoPoint != null){
				m_projection.toMapPixels(oldGeoPoint, point);
			} else {
				m_projection.toMapPixels(userObject.GetGeoPoint(), point);				
			}
			// fromPixels expects view coordinates, hence the screen-rect offset; the height is
			// subtracted so the text sits above the sprite.
			final GeoPoint geoPoint = m_projection.fromPixels(point.x - (int)(m_screenRect.left), point.y - (int)(m_screenRect.top) - userObject.GetScaledHeight());
			
			m_stringBuilder.delete(0, m_stringBuilder.length());			
			m_stringBuilder.append(userObject.GetName());
			
			// The first line is the name plus "left the" or "enter the"; the second line is the
			// arena name followed by Consts.ARENA.
			if(updateUser.hasLeaveArena() && updateUser.getLeaveArena()){
				m_stringBuilder.append(Consts.LEFT_THE);
			} else {
				m_stringBuilder.append(Consts.ENTER_THE);				
			}
			final PopUpObject popUpObject = new PopUpObject(geoPoint, m_stringBuilder.toString());
			
			m_stringBuilder.delete(0, m_stringBuilder.length());			
		    if(updateUser.hasArenaName()){
		    	m_stringBuilder.append(updateUser.getArenaName());
		    }
			m_stringBuilder.append(Consts.ARENA);
			popUpObject.SetSecondMessage(m_stringBuilder.toString());
			popUpObject.SetColor(m_itemPickedTextColor);
			popUpObject.SetWithStroke(true);
			AddGameObject(true, popUpObject);
		}	
	}

    /**
     * Creates or refreshes a creature from a server snapshot. It turns the creature and plays
     * sounds for the angry and chasing states, and records it as an enemy of its target when it
     * chases or attacks. A missing enemy id becomes -1, which matches no one.
     */
    public void WakeUpWorldCreature(WorldCreature worldCreature) {
        int creatureImageId;
        int angryCreatureEnemyId;
        long generatedId = worldCreature.getWorldCreatureId();
        WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(generatedId);
        if (worldCreature.hasEnemyId()) {
            angryCreatureEnemyId = worldCreature.getEnemyId();
        } else {
            angryCreatureEnemyId = -1;
        }
        if (worldCreatureObject != null) {
            worldCreatureObject.WakeUpWorldCreature(worldCreature);
        } else {
            worldCreatureObject = new WorldCreatureObject(worldCreature);
            // Without a server deletion time the creature's deletion timer is reset to its
            // default.
            if (!worldCreature.hasSecondsToDeletion()) {
                worldCreatureObject.ResetTimeToDeletion();
            }
            worldCreatureObject.FadeIn(255);
            this.AddGameObject(true, worldCreatureObject);
        }
        if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && generatedId == m_gameFrameView.GetCurrentDialogGameObjectId()) {
            m_gameFrameView.UpdateDialogGameObject(worldCreatureObject);
        }

        // The image id chooses sounds; it falls back to the creature type id when absent.
        if (worldCreature.hasImageId()) {
            creatureImageId = worldCreature.getImageId();
        } else {
            creatureImageId = worldCreature.getCreatureId();
        }

        if (worldCreatureObject != null) {
            GeoPoint gp;
            boolean forcePlaySound;
            // Sounds aimed at the local player are played without position and as critical
            if (angryCreatureEnemyId == Player.GetInstance().GetId()) {
                gp = null;
                forcePlaySound = true;
            } else {
                gp = worldCreatureObject.GetGeoPoint();
                forcePlaySound = false;
            }
            // An angry creature plays its angry sound and turns toward its target, either the
            // player or a loaded user.
            if (worldCreature.getCreatureState().getState() == WorldCreatureState.CreatureState.Angry) {
                int angrySoundId = Sounds.GetCreatureAngrySound(creatureImageId);
                PlayGameViewSound(angrySoundId, forcePlaySound, gp, forcePlaySound);
                if (forcePlaySound) {
                    double directionAngle = LocationCalc.GetBearing(worldCreatureObject.GetGeoPoint(), m_playerGameObject.GetGeoPoint());
                    worldCreatureObject.SetBearing(LocationCalc.GetBearing(directionAngle), worldCreatureObject.GetState());
                } else {
                    UserObject userObject = GetUserObject(angryCreatureEnemyId);
                    if (userObject != null) {
                        double directionAngle = LocationCalc.GetBearing(worldCreatureObject.GetGeoPoint(), userObject.GetGeoPoint());
                        worldCreatureObject.SetBearing(LocationCalc.GetBearing(directionAngle), worldCreatureObject.GetState());
                    }
                }
            } else if (worldCreature.getCreatureState().getState() == WorldCreatureState.CreatureState.Chasing) {
                // A chase aimed at the player sends its sound straight to MediaManager, so it
                // plays even while the attack dialog is open. Other chases go through
                // PlayGameViewSound.
                if (angryCreatureEnemyId == Player.GetInstance().GetId()) {
                    int attackSoundId = Sounds.GetCreatureStartAttackSound(creatureImageId);
                    MediaManager.GetInstance().PlaySound(attackSoundId, forcePlaySound, gp, forcePlaySound);
                } else {
                    int attackSoundId = Sounds.GetCreatureStartAttackSound(creatureImageId);
                    PlayGameViewSound(attackSoundId, forcePlaySound, gp, forcePlaySound);
                }
            }
        }
        int creatureState = worldCreature.getCreatureState().getState();
        // A chase or attack on the player starts combat mode and creates or refreshes the
        // creature's marker. A chase or attack on a loaded user records the link on that user.
        if (creatureState == WorldCreatureState.CreatureState.Chasing || creatureState == WorldCreatureState.CreatureState.Attacking) {
            if (-1 != angryCreatureEnemyId) {
                if (angryCreatureEnemyId == m_playerGameObject.GetId()) {
                    long currentTime = System.currentTimeMillis();
                    m_playerGameObject.SetCreatureEnemyId(generatedId, currentTime);
                    MediaManager.GetInstance().StartCombatMode();
                    EnemyObject enemyObject = this.getEnemyObject(GameObject.Type.CREATURE, generatedId);
                    if (enemyObject == null) {
                        this.setEnemyObject(GameObject.Type.CREATURE, generatedId, worldCreatureObject.GetGeoPoint(), -1, -1, worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
                    } else {
                        enemyObject.SetTime(currentTime);
                    }
                } else {
                    UserObject userObject = this.GetUserObject(angryCreatureEnemyId);
                    if (userObject != null) {
                        userObject.SetCreatureEnemyId(generatedId, System.currentTimeMillis());
                    }
                }
            }
        }
        // An angry creature targeting the player also gets a marker, but no enemy id is stored on
        // the player.
        if (creatureState == WorldCreatureState.CreatureState.Angry && m_playerGameObject.GetId() == angryCreatureEnemyId) {
            EnemyObject enemyObject = this.getEnemyObject(GameObject.Type.CREATURE, generatedId);
            if (enemyObject == null) {
                this.setEnemyObject(GameObject.Type.CREATURE, generatedId, worldCreatureObject.GetGeoPoint(), -1, -1, worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
            } else {
                enemyObject.SetTime(System.currentTimeMillis());
            }
        }
    }

    public void UpdateWorldCreature(UpdateWorldCreature updateWorldCreature, long currentTime) {
        long generatedId = updateWorldCreature.getWorldCreatureId();
        WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(generatedId);
        if (worldCreatureObject != null) {
            // WanderAround ends pursuit. The creature id is removed from the player's and every
            // user's enemy lists, and its marker is dropped.
            if (updateWorldCreature.hasState() && updateWorldCreature.getState().getState() == WorldCreatureState.CreatureState.WanderAround) {
                m_playerGameObject.RemoveCreatureEnemyId(generatedId);
                int gameObjectsListSize = m_gameObjectsList.size();
                if (gameObjectsListSize > 0) {
                    for (int i = 0; i < gameObjectsListSize; i++) {
                        GameObject proto = m_gameObjectsList.get(i);
                        if (proto != null) {
                            if (proto.GetType() == GameObject.Type.USER) {
                                ((UserObject) proto).RemoveCreatureEnemyId(generatedId);
                            }
                        }
                    }
                }
                removeEnemyObject(GameObject.Type.CREATURE, generatedId);
                boolean hasFocus = false;
                if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && m_gameFrameView.GetCurrentDialogGameObjectId() == worldCreatureObject.GetId()) {
                    hasFocus = true;
                }
                // A non-persistent creature, or one outside the viewport, fades out. The exception
                // is a creature whose dialog is open together with an attack dialog, which stays.
                // A persistent creature inside the viewport only switches state.
                if (!worldCreatureObject.IsPersistent() || isOutOfRegisterViewPort(worldCreatureObject.GetGeoPoint())) {
                    if (!hasFocus) {
                        worldCreatureObject.FadeOut(0);
                    } else if (!m_gameFrameView.IsOneOfAttackDialogsOpened()) {//we don't remove creature if its attack dialog is open
                        worldCreatureObject.FadeOut(0);
                        if (hasFocus) {
                            m_gameFrameView.SetDialogGameObjectIsOutOfSight();
                        }
                    }
                } else {
                    worldCreatureObject.SetCreatureState(WorldCreatureState.CreatureState.WanderAround);
                }
            } else {
                // The start-attack sound plays only when the creature switches into Chasing, not
                // while it is already chasing.
                if (updateWorldCreature.hasState() && updateWorldCreature.getState().getState() == WorldCreatureState.CreatureState.Chasing) {
                    if (worldCreatureObject.GetCreatureState() != WorldCreatureState.CreatureState.Chasing) {
                        MediaManager.GetInstance().PlaySound(Sounds.GetCreatureStartAttackSound(worldCreatureObject.GetImageId()), false, worldCreatureObject.GetGeoPoint(), false);
                    }
                }
                worldCreatureObject.UpdateWorldCreature(updateWorldCreature, currentTime);
                EnemyObject enemyObject = this.getEnemyObject(GameObject.Type.CREATURE, generatedId);
                if (enemyObject != null) {
                    enemyObject.SetGeoPoint(worldCreatureObject.GetGeoPoint());
                }
            }
        }
        // Runs even when the creature is not loaded, so a chase aimed at the player still starts
        // combat mode and records the enemy id.
        if (updateWorldCreature.getState().getState() == WorldCreatureState.CreatureState.Chasing) {
            if (updateWorldCreature.hasEnemyId()) {
                int enemyId = updateWorldCreature.getEnemyId();
                if (enemyId == m_playerGameObject.GetId()) {
                    m_playerGameObject.SetCreatureEnemyId(generatedId, currentTime);
                    MediaManager.GetInstance().StartCombatMode();
                } else {
                    UserObject userObject = this.GetUserObject(enemyId);
                    if (userObject != null) {
                        userObject.SetCreatureEnemyId(generatedId, currentTime);
                    }
                }
            }
        }
    }

    public boolean IsWorldCreatureExists(long generatedId) {
        WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(generatedId);
        return worldCreatureObject != null;
    }

	/**
	 * Resolves attacker and attackee among the player and loaded users, then sends a projectile
	 * whose OnFinish applies HP, sounds, pop-ups and rewards. When only the attackee is loaded,
	 * the projectile starts at the attacker's reported point. When only the attacker is loaded, it
	 * flies to the reported point only if that point is outside both the viewport and the visible
	 * map; a point inside the viewport gets its rewards at once. Finally, enemy links are updated
	 * from the reported remaining HP.
	 */
	public void AddAttackUser(AttackUserResponse attackUserResponse, long timeStamp) {
		MultiBearingGameObject attacker = null;
		MultiBearingGameObject attackee = null;

		int attackerId = attackUserResponse.getAttackerId();
		int attackeeId = attackUserResponse.getAttackeeId();
		long playerId = m_playerGameObject.GetId();

		// Combat mode starts as soon as the player is the target, before the projectile lands.
		if (attackerId == playerId) {
			attacker = m_playerGameObject;
		} else if (attackeeId == playerId) {
			attackee = m_playerGameObject;

			MediaManager.GetInstance().StartCombatMode();
		}

		// Linear scan of loaded users that stops early once both sides are found.
		int size = m_gameObjectsList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				GameObject gameObject = m_gameObjectsList.get(i);
				if (gameObject.GetType() == GameObject.Type.USER) {
					long id = gameObject.GetId();
					if (attackerId == id) {
						attacker = (UserObject) gameObject;
					} else if (attackeeId == id) {
						attackee = (UserObject) gameObject;
					}
				}
				if (attacker != null && attackee != null) {
					break;
				}
			}
		}

		// Final copy so the finish callbacks below can read the attacker.
		final MultiBearingGameObject attackerGameObject = attacker;
		if (attacker != null || attackee != null) {
			if (attacker != null && attackee != null) {
				// Clones are required because makeAttackObject moves the destination point it is
				// given, and the attackee's own point must not change.
				final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();

				PopUpObject damagePopUp = null;
				PopUpObject rewardPopUp = null;
				// Pop-ups are created only above zoom 13, where they are drawn. The damage shown
				// is capped at the attackee's current HP, so 30 damage to an elf with 12 HP shows
				// "-12 HP".
				if (m_mapView.getZoomLevel() > 13) {
					damagePopUp = makeDamagePopUp(destinationGeoPoint, Math.min(attackUserResponse.getDamage(), attackee.GetHp()), attackee.GetScaledHeight());
					int xp = -1;
					int ep = -1;
					if (attackUserResponse.hasXp()) {
						xp = attackUserResponse.getXp();
					}
					if (attackUserResponse.hasEp()) {
						ep = attackUserResponse.getEp();
					}
					// -1 stands for a missing value; a reward pop-up needs XP or EP.
					if (xp != -1 || ep != -1) {
						rewardPopUp = makeRewardPopUp(startGeoPoint, attacker.GetScaledHeight(), false, xp, ep, -1);
					}
				}
				final PopUpObject damagePopUpObject = damagePopUp;
				final PopUpObject rewardPopUpObject = rewardPopUp;
				
				// The attacker turns toward the target before the projectile leaves.
				double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
				attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());

				// Everything in OnFinish runs only when the projectile arrives, so HP and rewards
				// change at impact rather than on receipt.
				MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {
					@Override
					public void OnFinish() {
						int attackeeId = attackUserResponse.getAttackeeId();

						m_gameFrameView.OnAttackUser(attackUserResponse);

						// critical marks events that involve the local player. Their sounds play
						// without a position and as critical, and the player's vibrate flag goes
						// with the hit sound.
						boolean critical = false;

						MultiBearingGameObject attackeeGameObject = null;

						boolean vibrate = false;
						int attackeeGender = Gender.GenderEnum.MALE;
						if (attackeeId == m_playerGameObject.GetId()) {
							attackeeGameObject = m_playerGameObject;
							
							critical = true;
							vibrate = true;
							
							attackeeGender = m_playerGameObject.GetGender();							
							// A red flash of two painted frames within four, only while the view
							// is on screen.
							if (isShown()) {
								m_blinkRedCounter = 4;
							}
						} else {
							attackeeGameObject = GetUserObject(attackeeId);
						}

						int attackerId = attackUserResponse.getAttackerId();
						long playerId = m_playerGameObject.GetId();
						if (attackerId == playerId) {
							critical = true;
						}

						if (attackeeGameObject != null) {
							if (!critical) {
								attackeeGender = ((UserObject) attackeeGameObject).GetGender();								
							}

							int remainHp = attackUserResponse.getRemainHp();
							int damage = attackUserResponse.getDamage();
							
							// HP changes only when damage is positive; blocked or zero-damage hits
							// leave HP untouched.
							if (damage > 0) {
								attackeeGameObject.SetHp(remainHp, timeStamp);

								// Zero or less HP: the hit and death voices play when IsAlive
								// allows. For the player, the dead pin also moves to the shown
								// point while teleported, or otherwise to the real location.
								if (remainHp <= 0) {
									if (attackUserResponse.getAttackeeId() == playerId) {
										if (m_playerGameObject.IsAlive()) {
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
											}
											
											PlayGameViewSound(R.raw.hit, vibrate, null, critical);											
											PlayGameViewSound(soundId, false, null, critical);
											
											if (m_playerGameObject.IsTeleported()){
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											} else {
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
											}
										}
									} else {
										if (attackeeGameObject.IsAlive()){
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
												
											}
											PlayGameViewSound(R.raw.hit, vibrate, null, critical);											
											PlayGameViewSound(soundId, false, null, critical);
										}
									}

									// The kill reaches the last-kills list only if both names are
									// known; see addElfKillElf.
									addElfKillElf(attackerId, attackeeId, playerId, attackerGameObject, attackeeGameObject,
											attackUserResponse);
								}
							}

							// Surviving or unharmed target: a blocked hit plays block plus voice
							// 2, and any other hit plays hit plus voice 3, with the voice chosen
							// by the target's gender.
							if (damage <=0 || remainHp > 0){
								int firstSoundId;
								int secondSoundId;

								if (attackUserResponse.getIsAttackBlocked()) {
									firstSoundId = R.raw.block;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale2;
									} else {
										secondSoundId = R.raw.elf2;
									}
								} else {
									firstSoundId = R.raw.hit;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale3;
									} else {
										secondSoundId = R.raw.elf3;
									}								
								}
								
								if (critical) {
									PlayGameViewSound(firstSoundId, vibrate, null, critical);							
									PlayGameViewSound(secondSoundId, false, null, critical);
								} else {
									PlayGameViewSound(firstSoundId, attackeeId == playerId, destinationGeoPoint, critical);							
									PlayGameViewSound(secondSoundId, false, destinationGeoPoint, critical);
								}
							}

							if (damagePopUpObject != null) {
								AddGameObject(true, damagePopUpObject);
							}
							
							// An open dialog about another user is refreshed with the new HP.
							if (!critical){
								if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == attackeeId){
									m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
								}
							}
						}

						MultiBearingGameObject attackerObject;
						if (attackerId == m_playerGameObject.GetId()) {
							attackerObject = m_playerGameObject;
						} else {
							attackerObject = GetUserObject(attackerId);
						}
						
						// EP goes to whichever attacker is found, while XP goes only to the
						// player; the reward pop-up is shown with them.
						if (attackerObject != null){															
							if (attackUserResponse.hasEp()) {
								attackerObject.AddEp(attackUserResponse.getEp(), timeStamp);
							}
							
							if (attackUserResponse.hasXp() && attackerObject == m_playerGameObject) {
								m_playerGameObject.AddXp(attackUserResponse.getXp(), timeStamp);
							}

							if (rewardPopUpObject != null){
								AddGameObject(true, rewardPopUpObject);
							}
						}
					}
				});

				AddGameObject(true, movingObject);

				// The attacker's voice plays at launch, not on arrival. The player's own attack is
				// unpositioned and critical.
				GeoPoint geoPoint = startGeoPoint;
				int gender = Gender.GenderEnum.MALE;
				
				if (attacker == m_playerGameObject) {
					geoPoint = null;
					gender = m_playerGameObject.GetGender();					
				} else {
					gender = ((UserObject) attacker).GetGender();
				}
				
				int soundId;
				
				if (gender == Gender.GenderEnum.FEMALE) {
					soundId = R.raw.elffemale1;
				} else {
					soundId = R.raw.elf1;					
				}
						
				PlayGameViewSound(soundId, false, geoPoint, geoPoint == null);

			} else if (attacker == null) {
				// The attacker is not loaded, so the projectile starts at the point reported for
				// the attacker.
				final GeoPoint startGeoPoint = new GeoPoint(attackUserResponse.getLatitude(), attackUserResponse.getLongitude());
				final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();

				PopUpObject damagePopUp = null;
				if (m_mapView.getZoomLevel() > 13) {
					damagePopUp = makeDamagePopUp(destinationGeoPoint, Math.min(attackUserResponse.getDamage(), attackee.GetHp()), attackee.GetScaledHeight());
				}
				final PopUpObject damagePopUpObject = damagePopUp;

				double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);

				MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {
					@Override
					public void OnFinish() {
						m_gameFrameView.OnAttackUser(attackUserResponse);

						int attackeeId = attackUserResponse.getAttackeeId();

						int attackeeGender = Gender.GenderEnum.MALE;

						boolean critical = false;

						MultiBearingGameObject attackeeGameObject;
						if (attackeeId == m_playerGameObject.GetId()) {
							attackeeGameObject = m_playerGameObject;
							attackeeGender = m_playerGameObject.GetGender();
							critical = true;
							if (isShown()) {
								m_blinkRedCounter = 4;
							}
						} else {
							attackeeGameObject = GetUserObject(attackeeId);
						}

						if (attackeeGameObject != null) {
							if (!critical) {
								attackeeGender = ((UserObject) attackeeGameObject).GetGender();
							}

							int remainHp = attackUserResponse.getRemainHp();
							int damage = attackUserResponse.getDamage();
							
							if (damage > 0) {
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if (remainHp <= 0) {
									if (attackeeGameObject == m_playerGameObject) {
										if (m_playerGameObject.IsAlive()){
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
												
											}
											PlayGameViewSound(R.raw.hit, true, null, true);
											PlayGameViewSound(soundId, false, null, true);
											
											if (m_playerGameObject.IsTeleported()){
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											} else {
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
											}
										}
									} else {
										if (attackeeGameObject.IsAlive()){
											int soundId;
											if (attackeeGender == Gender.GenderEnum.FEMALE) {
												soundId = R.raw.elffemale4;
											} else {
												soundId = R.raw.elf4;
												
											}
											PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);											
											PlayGameViewSound(soundId, false, destinationGeoPoint, false);
										}
									}

									addElfKillElf(attackerId, attackeeId, playerId, attackerGameObject, attackeeGameObject,
											attackUserResponse);

								}
							}
							
							if (damage <=0 || remainHp > 0){
								int firstSoundId;
								int secondSoundId;

								if (attackUserResponse.getIsAttackBlocked()) {
									firstSoundId = R.raw.block;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale2;
									} else {
										secondSoundId = R.raw.elf2;
									}
								} else {
									firstSoundId = R.raw.hit;
									if (attackeeGender == Gender.GenderEnum.FEMALE) {
										secondSoundId = R.raw.elffemale3;
									} else {
										secondSoundId = R.raw.elf3;
									}								
								}
								
								if (critical) {
									PlayGameViewSound(firstSoundId, critical, null, true);							
									PlayGameViewSound(secondSoundId, false, null, true);
								} else {
									PlayGameViewSound(firstSoundId, critical, destinationGeoPoint, false);							
									PlayGameViewSound(secondSoundId, false, destinationGeoPoint, false);
								}
							}

							if (damagePopUpObject != null) {
								AddGameObject(true, damagePopUpObject);
							}
							
							if (!critical){
								if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == attackeeId){
									m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
								}
							}
						}
					}
				});

				AddGameObject(true, movingObject);

				// The launch voice plays only when the player is hit, using the reported attacker
				// gender with male as the default.
				if (attackee == m_playerGameObject) {
					int gender = Gender.GenderEnum.MALE;
					
					if (attackUserResponse.hasAttackerGender()){
						gender = attackUserResponse.getAttackerGender().getGender();
					}
					
					int soundId;
					
					if (gender == Gender.GenderEnum.FEMALE) {
						soundId = R.raw.elffemale1;
					} else {
						soundId = R.raw.elf1;						
					}
							
					PlayGameViewSound(soundId, false, null, true);
				}
			} else /* attackee == null */{
				
				// The attackee is not loaded, so its reported point is used as the target.
				final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = new GeoPoint(attackUserResponse.getAttackeeLatitude(), attackUserResponse.getAttackeeLongitude());

				// Inside the registered viewport, the outcome is applied at once (see the else
				// branch). Outside the viewport but on the visible map, nothing is animated.
				if (isOutOfRegisterViewPort(destinationGeoPoint)) {
					if (!m_mapView.getBoundingBox().contains(destinationGeoPoint)) {

						PopUpObject rewardPopUp = null;
						if (m_mapView.getZoomLevel() > 13) {

							int xp = -1;
							int ep = -1;
							if (attackUserResponse.hasXp()) {
								xp = attackUserResponse.getXp();
							}
							
							if (attackUserResponse.hasEp()) {
								ep = attackUserResponse.getEp();
							}
							
							if (xp != -1 || ep != -1) {
								rewardPopUp = makeRewardPopUp(startGeoPoint, attacker.GetScaledHeight(), false, xp, ep, -1);
							}
						}
						final PopUpObject rewardPopUpObject = rewardPopUp;
						
						double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
						attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());
						
						MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
						movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {
							@Override
							public void OnFinish() {
								m_gameFrameView.OnAttackUser(attackUserResponse);

								int attackerId = attackUserResponse.getAttackerId();

								MultiBearingGameObject attackerObject;
								if (attackerId == m_playerGameObject.GetId()) {
									attackerObject = m_playerGameObject;
								} else {
									attackerObject = GetUserObject(attackerId);
								}

								if (attackerObject != null) {
									if (attackUserResponse.hasEp()) {
										attackerObject.AddEp(attackUserResponse.getEp(), timeStamp);
									}

									if (attackUserResponse.hasXp() && attackerObject == m_playerGameObject) {
										m_playerGameObject.AddXp(attackUserResponse.getXp(), timeStamp);
									}
									if (rewardPopUpObject != null) {
										AddGameObject(true, rewardPopUpObject);
									}
								}
							}
						});
						
						AddGameObject(true, movingObject);

						GeoPoint geoPoint = startGeoPoint;
						int gender = Gender.GenderEnum.MALE;
						boolean critical = false;
						
						if (attacker == m_playerGameObject) {
							geoPoint = null;
							critical = true;
							gender = m_playerGameObject.GetGender();
						} else {
							gender = ((UserObject) attacker).GetGender();
						}
						
						int soundId;
						
						if (gender == Gender.GenderEnum.FEMALE) {
							soundId = R.raw.elffemale1;
						} else {
							soundId = R.raw.elf1;
						}
								
						PlayGameViewSound(soundId, false, geoPoint, critical);
					}
				} else {
					// Target inside the registered viewport: the frame view and the attacker's
					// rewards are updated at once and the method returns, skipping the enemy
					// bookkeeping.
					m_gameFrameView.OnAttackUser(attackUserResponse);

					if (attackerGameObject != null) {
						if (attackUserResponse.hasEp()) {
							attackerGameObject.AddEp(attackUserResponse.getEp(), timeStamp);
						}
						
						if (attackUserResponse.hasXp() && attackerGameObject == m_playerGameObject) {
							m_playerGameObject.AddXp(attackUserResponse.getXp(), timeStamp);
						}	
					}
					return;
				}
			}
		}

		// Uses the reported values at receipt, not after the animation, so enemy links change
		// before the projectile lands.
		int remainHp = attackUserResponse.getRemainHp();
		// Exactly zero HP with non-zero damage clears all enemy links to the dead elf. A
		// zero-damage reply at zero HP changes nothing.
		if (remainHp == 0) {
			if (attackUserResponse.getDamage() != 0) {
				clearEnemiesAfterElfDeath(attackeeId);
			}
		} else {
			// Otherwise each living side records the other as an elf enemy at timeStamp.
			if (attacker != null) {
				if (attacker.GetHp() > 0) {
					attacker.SetElfEnemyId(attackeeId, timeStamp);
				}
			}

			if (attackee != null) {
				if (attackee.GetHp() > 0) {
					attackee.SetElfEnemyId(attackerId, timeStamp);
					if (attackee == m_playerGameObject) {
						// The player gets one marker per attacker, and its time is refreshed on
						// later hits. Gender defaults to MALE and race to DAY; since both are set,
						// setEnemyObject builds an elf icon and the imageId argument is not used.
						EnemyObject enemy = getEnemyObject(GameObject.Type.USER, attackerId);
						if (enemy == null) {
							GeoPoint geoPoint;
							if (attacker != null){
								geoPoint = attacker.GetGeoPoint();
							} else {
								geoPoint = new GeoPoint(attackUserResponse.getLatitude(), attackUserResponse.getLongitude());
							}

							int gender = Gender.GenderEnum.MALE;
							int race = RaceType.RaceTypeEnum.DAY;
							
							if (attacker != null) {
								UserObject user = (UserObject) attacker;
								gender = user.GetGender();
								race = user.GetRaceType();
							} else {
								if (attackUserResponse.hasAttackerGender()){
									gender = attackUserResponse.getAttackerGender().getGender();
								}
								
								if (attackUserResponse.hasAttackerRaceType()){
									race = attackUserResponse.getAttackerRaceType().getRaceType();
								}								
							}

							setEnemyObject(GameObject.Type.USER, attackerId, geoPoint, gender, race, attackerId, -1L, -1);
						} else {
							enemy.SetTime(timeStamp);
						}
					}
				}
			}
		}
	}
	
	public void SetDeadElfPinGeoPoint(GeoPoint geoPoint) {
		m_deadElfPinObject.SetGeoPoint(geoPoint);
	}
	
	/**
	 * All view sounds pass through here. The geoPoint, vibrate and critical values go to
	 * MediaManager unchanged.
	 */
	public void PlayGameViewSound(int soundId, boolean vibrate, GeoPoint geoPoint, boolean critical){
		AttackDialogView attackDialogView = m_gameFrameView.GetAttackDialogView();
		
		// Sounds are muted while the attack dialog is open
		if (attackDialogView == null || !attackDialogView.isShown()){
			MediaManager.GetInstance().PlaySound(soundId, vibrate, geoPoint, critical);
		}		
	}
	
	/**
	 * Builds a reward pop-up above the player from the given gains, where -1 leaves a value out.
	 * For example, xp 5, ep -1 and hp 3 reads "+5 XP +3 HP".
	 */
	public void AddPopUpObject(boolean levelUp, int xp, int ep, int hp){
		PopUpObject rewardPopUp = makeRewardPopUp((GeoPoint) m_playerGameObject.GetGeoPoint().clone(), m_playerGameObject.GetScaledHeight(), false, xp, ep, hp);
		AddGameObject(true, rewardPopUp);
	}	

    /**
     * Follows the same three-case flow as AddAttackUser, but the target is a creature looked up by
     * world creature id. On arrival it applies creature HP, death or block sounds and corpse
     * items, and afterwards updates enemy links from the reported HP.
     */
    public void AddAttackCreature(final AttackCreatureResponse attackCreatureResponse, final long timeStamp) {
        int attackerId = attackCreatureResponse.getAttackerId();
        final long attackeeId = attackCreatureResponse.getWorldCreatureId();
        long playerId = m_playerGameObject.GetId();
        MultiBearingGameObject attacker = null;
        WorldCreatureObject attackee = m_creaturesIndexMap.get(attackeeId);
        if (attackee != null) {
            // A creature reported dead keeps its object for 1800000 ms (30 minutes); a surviving
            // one has its deletion timer reset.
            if (attackCreatureResponse.getRemainHp() <= 0) {
                attackee.SetTimeToDeletion(1800000L);
            } else {
                attackee.ResetTimeToDeletion();
            }
        }
        if (attackerId == playerId) {
            attacker = m_playerGameObject;
        } else {
            attacker = GetUserObject(attackerId);
        }
        final MultiBearingGameObject finalAttacker = attacker;
        if (attacker != null || attackee != null) {
            if (attacker != null && attackee != null) {
                final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
                final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();
                PopUpObject damagePopUpObject = null;
                PopUpObject rewardPopUpObject = null;
                if (m_mapView.getZoomLevel() > 13) {
                    damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
                            java.lang.Math.min(attackCreatureResponse.getDamage(), attackee.GetHp()),
                            attackee.GetScaledHeight());
                    int xp = -1;
                    int ep = -1;
                    if (attackCreatureResponse.hasXp()) {
                        xp = attackCreatureResponse.getXp();
                    }
                    if (attackCreatureResponse.hasEp()) {
                        ep = attackCreatureResponse.getEp();
                    }
                    if (xp != -1 || ep != -1) {
                        rewardPopUpObject = makeRewardPopUp(startGeoPoint,
                                attacker.GetScaledHeight(),
                                false,
                                xp,
                                ep,
                                -1);
                    }
                }
                final PopUpObject damagePopUp = damagePopUpObject;
                final PopUpObject rewardPopUp = rewardPopUpObject;
                double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
                attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());
                MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
                movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {

                    @Override
                    public void OnFinish() {
                        long attackeeId = attackCreatureResponse.getWorldCreatureId();
                        m_gameFrameView.OnAttackCreature(attackCreatureResponse);
                        WorldCreatureObject attackeeGameObject = m_creaturesIndexMap.get(attackeeId);
                        if (attackeeGameObject != null) {
                            // The player's own attacks are critical, meaning unpositioned, louder
                            // sounds.
                            boolean critical = (attackCreatureResponse.getAttackerId() == m_playerGameObject.GetId());
                            
                            int damage = attackCreatureResponse.getDamage();
                            int remainHp = attackCreatureResponse.getRemainHp();
                            
                            if(damage > 0)
                            {   // Damage!!!!
                                attackeeGameObject.SetHp(remainHp, timeStamp);
                                
                                // The creature died.
                                if(remainHp <= 0)
                                {
                                    if(attackeeGameObject.IsAlive())
                                    {
                                        if(critical)
                                        {
                                            PlayGameViewSound(R.raw.hit, false, null, true);
                                            PlayGameViewSound(Sounds.GetCreatureDeathSound(attackeeGameObject.GetImageId()),
                                            				  false, null, true);
                                        }
                                        else
                                        {
                                            PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);
                                            PlayGameViewSound(Sounds.GetCreatureDeathSound(attackeeGameObject.GetImageId()), 
                    				      					  false, destinationGeoPoint, false);
                                        }
                                    }
                                    
                                    // Here corpse items are spawned only for kills by someone
                                    // other than the player.
                                    if(!critical)   
                                    {   // Add items
                                        Vector<WorldItem> worldItems = attackCreatureResponse.getWorldItems();
                                        if(worldItems != null)
                                        {       		
                                            AddItemsWithAnimation((GeoPoint)attackeeGameObject.GetGeoPoint().clone(), worldItems, false);
                                        }
                                    }
                                    
                                    addElfKillCreature(attackerId, attackeeId, playerId, finalAttacker, attackee);
                                }
                            } 
                            if(damage <= 0 || remainHp > 0)
                            {
                            	// The creature is still alive or attack may have been blocked.
                            	int sound1, sound2;
                            	
                            	if(attackCreatureResponse.getIsAttackBlocked())
                            	{
                            		sound1 = R.raw.block;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	else
                            	{
                            		sound1 = R.raw.hit;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	
                                if(critical)
                                {
                                    PlayGameViewSound(sound1, false, null, true);
                                    PlayGameViewSound(sound2, false, null, true);
                                }
                                else
                                {
                                    PlayGameViewSound(sound1, false, destinationGeoPoint, false);
                                    PlayGameViewSound(sound2, false, destinationGeoPoint, false);
                                }
                            }
                            
                            //  update creature attack panel
                            if(damage <= 0 && remainHp <= 0 && critical && 
                            		m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE &&
                            	    m_gameFrameView.GetCurrentDialogGameObjectId() == attackeeId)
                            {
                    			// Covers a player attack that did nothing to a creature already at
                    			// zero HP: a toast shows, HP is forced to 0, and both attack
                    			// panels close.
                    			TQToast.Show(m_resources.getString(R.string.enemy_already_dead), R.raw.error);
                    			attackeeGameObject.SetHp(0, timeStamp);
                    			m_gameFrameView.CloseAttackPanel();
                    			m_gameFrameView.CloseMiniAttackPanel();
                            }
                            // The damage pop-up appears on arrival, after the sounds.
                            if(damagePopUp != null)
                            {
                                AddGameObject(true, damagePopUp);
                            }
                            if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE &&
                            	attackeeId == m_gameFrameView.GetCurrentDialogGameObjectId())
                            {
                            	m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
                            }
                        }
                        // update attacker
                        MultiBearingGameObject attackerGameObject = null;
                        int attackerId = attackCreatureResponse.getAttackerId();
                        
                        if(attackerId == m_playerGameObject.GetId()) 
                        {
                            attackerGameObject = m_playerGameObject;
                        }
                        else
                        	attackerGameObject = GetUserObject(attackerId);
                        if(attackerGameObject != null)
                        {
                        	if(attackCreatureResponse.hasEp())
                        	{
                        		attackerGameObject.AddEp(attackCreatureResponse.getEp(), timeStamp);
                        	}
                    		if(attackCreatureResponse.hasXp() && attackerGameObject == m_playerGameObject)
                    		{
                    			m_playerGameObject.AddXp(attackCreatureResponse.getXp(), timeStamp);
                    		}
                        	
                        	if(rewardPopUp != null)
                        	{
                        		AddGameObject(true, rewardPopUp);
                        	}
                        }
                    }
                });
                AddGameObject(true, movingObject);
                // The attacker's voice plays at launch, unpositioned and critical when the player
                // attacks.
                boolean critical = false;
                GeoPoint soundGeoPoint = startGeoPoint;
                int attackerGender; // gender of the attacker for playing attack sounds
                if (attacker == m_playerGameObject) {
                    critical = true;
                    soundGeoPoint = null;
                    attackerGender = m_playerGameObject.GetGender();
                } else {
                    attackerGender = ((UserObject) attacker).GetGender();
                }
                int soundId = (attackerGender == Gender.GenderEnum.FEMALE ? R.raw.elffemale1 : R.raw.elf1);
                PlayGameViewSound(soundId, false, soundGeoPoint, critical);
            } else if (attacker == null) { // non visible attacker
                // The attacker is not loaded, so the projectile starts at the reported attacker
                // point and cannot be the player.
                final GeoPoint startGeoPoint = new GeoPoint(attackCreatureResponse.getAttackerLatitude(),
                        attackCreatureResponse.getAttackerLongitude());
                final GeoPoint destinationGeoPoint = (GeoPoint) attackee.GetGeoPoint().clone();
                PopUpObject damagePopUpObject = null;
                if (m_mapView.getZoomLevel() > 13) {
                    damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
                            java.lang.Math.min(attackCreatureResponse.getDamage(), attackee.GetHp()),
                            attackee.GetScaledHeight());
                }
                final PopUpObject damagePopUp = damagePopUpObject;
                double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
                MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
                movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {

                    @Override
                    public void OnFinish() {
                        long attackeeId = attackCreatureResponse.getWorldCreatureId();
                        WorldCreatureObject attackeeGameObject = m_creaturesIndexMap.get(attackeeId);

                        if(attackeeGameObject != null)
                        {
                        	int damage = attackCreatureResponse.getDamage();
                    		int remainHp = attackCreatureResponse.getRemainHp();
                        	
                        	if(damage > 0)
                        	{	// Damage!!!
                            	attackeeGameObject.SetHp(remainHp, timeStamp);
                            	
                            	// The creature died.
                            	if(remainHp <= 0)
                            	{
                            		if(attackeeGameObject.IsAlive())
                            		{
                            			PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);
                            			PlayGameViewSound(Sounds.GetCreatureDeathSound(attackeeGameObject.GetImageId()), 
                            							  false, destinationGeoPoint, false);
                            		}
                            		
                                	// The attacker here is never the player, so corpse items
                                	// always drop on a kill.
                                	Vector<WorldItem> worldItems = attackCreatureResponse.getWorldItems();
                                	if(worldItems != null)
                                	{       		
                                		AddItemsWithAnimation((GeoPoint)attackeeGameObject.GetGeoPoint().clone(), 
                                							  worldItems, 
                                							  false);
                                	}
                            	}
                        	}
                        	if(damage <= 0 || remainHp > 0)
                        	{   // The creature is still alive or attack may have been blocked.
                            	int sound1, sound2;
                            	
                            	if(attackCreatureResponse.getIsAttackBlocked())
                            	{
                            		sound1 = R.raw.block;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	else
                            	{
                            		sound1 = R.raw.hit;
                            		sound2 = Sounds.GetCreatureBlockSound(attackeeGameObject.GetImageId());
                            	}
                            	
                            	PlayGameViewSound(sound1, false, destinationGeoPoint, false);
                            	PlayGameViewSound(sound2, false, destinationGeoPoint, false);
                        	}
                        	// This branch notifies the frame view after the sounds; the other
                        	// branches notify first.
                        	m_gameFrameView.OnAttackCreature(attackCreatureResponse);
                            if(damagePopUp != null)
                            {
                                AddGameObject(true, damagePopUp);
                            }
                            if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE &&
                            	attackeeId == m_gameFrameView.GetCurrentDialogGameObjectId())
                            {
                            	m_gameFrameView.UpdateDialogGameObject(attackeeGameObject);
                            }
                        }
                    }
                });
                AddGameObject(true, movingObject);
            } else { // non visible attackee
                // The attackee creature is not loaded. Unlike the user case, the projectile flies
                // to the reported point with no viewport test.
                final GeoPoint startGeoPoint = (GeoPoint) attacker.GetGeoPoint().clone();
                final GeoPoint destinationGeoPoint = new GeoPoint(attackCreatureResponse.getAttackeeLatitude(),
                        attackCreatureResponse.getAttackeeLongitude());
                PopUpObject rewardPopUpObject = null;
                if (m_mapView.getZoomLevel() > 13) {
                    int xp = -1;
                    int ep = -1;
                    if (attackCreatureResponse.hasXp()) {
                        xp = attackCreatureResponse.getXp();
                    }
                    if (attackCreatureResponse.hasEp()) {
                        ep = attackCreatureResponse.getEp();
                    }
                    if (xp != -1 || ep != -1) {
                        rewardPopUpObject = makeRewardPopUp(startGeoPoint,
                                attacker.GetScaledHeight(),
                                false,
                                xp,
                                ep,
                                -1);
                    }
                }
                final PopUpObject rewardPopUp = rewardPopUpObject;
                double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
                attacker.SetBearing(LocationCalc.GetBearing(bearingDegree), attacker.GetState());
                MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);
                movingObject.SetOnFinishListener(new MovingObject.OnFinishListener() {

                    @Override
                    public void OnFinish() {
                        m_gameFrameView.OnAttackCreature(attackCreatureResponse);
                        MultiBearingGameObject attackerGameObject = null;
                        
                        // update attacker
                        int attackerId = attackCreatureResponse.getAttackerId();
                        
                        if(attackerId == m_playerGameObject.GetId())
                        	attackerGameObject = m_playerGameObject;
                        else
                        	attackerGameObject = GetUserObject(attackerId);
                        
                        if(attackerGameObject != null)
                        {
                        	if(attackCreatureResponse.hasEp())
                        	{
                        		attackerGameObject.AddEp(attackCreatureResponse.getEp(), timeStamp);
                        	}                        	
                    		if(attackCreatureResponse.hasXp() && attackerGameObject == m_playerGameObject)
                    		{
                    			m_playerGameObject.AddXp(attackCreatureResponse.getXp(), timeStamp);
                    		}
                        	
                        	if(rewardPopUp != null)
                        	{
                        		AddGameObject(true, rewardPopUp);
                        	}  
                        }
                    }
                });
                AddGameObject(true, movingObject);
                boolean critical = false;
                GeoPoint soundGeoPoint = startGeoPoint;
                int attackerGender;
                // Compares the response's attacker id, not object identity, to decide whether the
                // player attacked.
                if (attackCreatureResponse.getAttackerId() == m_playerGameObject.GetId()) {
                    attackerGender = m_playerGameObject.GetGender();
                    soundGeoPoint = null;
                    critical = true;
                } else {
                    attackerGender = ((UserObject) attacker).GetGender();
                }
                int soundId = (attackerGender == Gender.GenderEnum.FEMALE ? R.raw.elffemale1 : R.raw.elf1);
                PlayGameViewSound(soundId, false, soundGeoPoint, critical);
            }
        }
        
        // remove killed enemy
        if(attackCreatureResponse.getRemainHp() == 0 && attackCreatureResponse.getDamage() != 0)
        {	// Remove the enemy creature from the player's enemy list.
        	// A kill reported with zero HP and non-zero damage detaches the creature from the
        	// player's and every user's enemy lists and drops its marker. Otherwise a living
        	// attacker records the creature as its enemy.
        	m_playerGameObject.RemoveCreatureEnemyId(attackeeId);
            int sizeGameObjectList = m_gameObjectsList.size();
            if(sizeGameObjectList > 0)
            {
            	for(int index = 0;index < sizeGameObjectList;index++)
                {
                    GameObject gameObject = m_gameObjectsList.get(index);
                    if(gameObject.GetType() == GameObject.Type.USER)   
                    {   // Remove the enemy creature from user's enemy list.
                        UserObject userGameObject = (UserObject)gameObject;
                        userGameObject.RemoveCreatureEnemyId(attackeeId);
                    }
                }
            }
            
            removeEnemyObject(GameObject.Type.CREATURE, attackeeId);
        }
        else if(attacker != null && attacker.GetHp() > 0)
        {
        	attacker.SetCreatureEnemyId(attackeeId, timeStamp);
        }
    }

	/**
	 * Handles a creature hitting an elf. A loaded creature is moved to the reported point and its
	 * deletion timer reset; an unknown one takes colour data from the message. The projectile,
	 * pop-up and sounds follow which sides are loaded, and afterwards enemy links and the player's
	 * marker are updated from the reported HP.
	 */
	public void AddWorldCreatureAttack(final WorldCreatureAttack worldCreatureAttack, final long timeStamp)
	{
		final long worldCreatureId = worldCreatureAttack.getWorldCreatureId();
		final long attackeeId = worldCreatureAttack.getAttackeeId();

		final EnemyObject enemy = getEnemyObject(GameObject.Type.CREATURE, worldCreatureId);

		int imageId;
		// The image id chooses the creature sounds and the enemy marker icon; it falls back to the
		// creature type id.
		if(worldCreatureAttack.hasImageId())
		{
			imageId = worldCreatureAttack.getImageId();
		}
		else
		{
			imageId = worldCreatureAttack.getCreatureId();
		}

		long colorOverlay = -1;
		int hslModifier = -1;

		WorldCreatureObject worldCreatureObject = m_creaturesIndexMap.get(worldCreatureId);

		// An unloaded creature's colour overlay and HSL modifier come from the message and stay -1
		// when absent; a loaded creature supplies its own.
		if(worldCreatureObject == null)
		{
			if(worldCreatureAttack.hasColorOverlay())
				colorOverlay = worldCreatureAttack.getColorOverlay();

			if(worldCreatureAttack.hasHslModifier())
				hslModifier = worldCreatureAttack.getHslModifier();
		}
		else
		{
			colorOverlay = worldCreatureObject.GetColorOverlay();
			hslModifier = worldCreatureObject.GetHslmodifier();

			final GeoPoint geoPoint = worldCreatureObject.GetGeoPoint();
			final double newLatitude = worldCreatureAttack.getLatitude();
			final double newLongitude = worldCreatureAttack.getLongitude();

			// Only a latitude change requests a resort.
			if(geoPoint != null && geoPoint.GetLatitude() != newLatitude)
				m_needToSort = true;

			worldCreatureObject.SetGeoPointCoords(newLatitude, newLongitude);

			if(enemy != null)
				enemy.SetGeoPoint(worldCreatureObject.GetGeoPoint());

			if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && m_gameFrameView.GetCurrentDialogGameObjectId() == worldCreatureId)
				m_gameFrameView.UpdateDialogsDistance();

			// Attacking keeps the creature alive on the map.
			worldCreatureObject.ResetTimeToDeletion();
		}

		MultiBearingGameObject attackeeGameObject = null;

		final long playerId = m_playerGameObject.GetId();

		// Combat mode starts as soon as the player is targeted, before the projectile lands.
		if(attackeeId == playerId)
		{
			attackeeGameObject = m_playerGameObject;

			MediaManager.GetInstance().StartCombatMode();
		}
		else
		{
			attackeeGameObject = GetUserObject(attackeeId);
		}

		if(attackeeGameObject != null || worldCreatureObject != null)
		{
			if(attackeeGameObject != null && worldCreatureObject != null)
			{
				final GeoPoint startGeoPoint = (GeoPoint)worldCreatureObject.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = (GeoPoint)attackeeGameObject.GetGeoPoint().clone();

				// This damage pop-up is created whatever the zoom, unlike in the user-attack
				// paths.
				final PopUpObject damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
						Math.min(worldCreatureAttack.getDamage(), attackeeGameObject.GetHp()),
						attackeeGameObject.GetScaledHeight());

				final double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);

				// State 0 is passed as the creature faces its target.
				worldCreatureObject.SetBearing(LocationCalc.GetBearing(bearingDegree), 0);

				final MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);

				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						m_gameFrameView.OnWorldCreatureAttack(worldCreatureAttack);

						MultiBearingGameObject attackeeGameObject = null;
						boolean isJustAttackerAttacked = false;
						int gender = Gender.GenderEnum.MALE;

						final long attackeeId = worldCreatureAttack.getAttackeeId();

						if(attackeeId == m_playerGameObject.GetId())
						{
							attackeeGameObject = m_playerGameObject;
							isJustAttackerAttacked = true;
							gender = m_playerGameObject.GetGender(); 

							if(isShown())
								m_blinkRedCounter = 4;
						}
						else
						{
							attackeeGameObject = GetUserObject(attackeeId);
						}

						final int remainHp = worldCreatureAttack.getRemainHp();
						final int damage = worldCreatureAttack.getDamage();

						if(attackeeGameObject != null)
						{
							if(isJustAttackerAttacked == false)
								gender = ((UserObject)attackeeGameObject).GetGender();

							if(damage > 0)
							{
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if(remainHp <= 0)
								{
									int soundId = 0;

									if(attackeeGameObject == m_playerGameObject)
									{
										if(m_playerGameObject.IsAlive())
										{
											if(gender == Gender.GenderEnum.FEMALE)
												soundId = R.raw.elffemale4;
											else
												soundId = R.raw.elf4;

// Play hit sound and vibration (player has died)
PlayGameViewSound(R.raw.hit, true, null, true);

// Play elf death voice (player has died)
PlayGameViewSound(soundId, false, null, true);

											// The dead pin goes to the shown point while
											// teleported, and otherwise to the real location.
											if(m_playerGameObject.IsTeleported())
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											else
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
										}
									}
									else
									{
										if(gender == Gender.GenderEnum.FEMALE)
											soundId = R.raw.elffemale4;
										else
											soundId = R.raw.elf4;

										if(attackeeGameObject.IsAlive())
										{
// Play hit sound (Attackee has died)
PlayGameViewSound(R.raw.hit, false, destinationGeoPoint, false);

// Play elf death voice (Attackee has died)
PlayGameViewSound(soundId, false, destinationGeoPoint, false);
										}
									}

									// Records the kill in LastKills when both names are known.
									addCreatureKillElf(worldCreatureObject, attackeeGameObject, worldCreatureId, attackeeId);
								}
							}

							if(damage <= 0 || remainHp > 0)
							{
								int soundId1 = 0;
								int soundId2 = 0;

								if(worldCreatureAttack.getIsAttackBlocked())
								{
// Blocked attack sound
soundId1 = R.raw.block;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale2;
else
	soundId2 = R.raw.elf2;
								}
								else
								{
// Damage attack sound
soundId1 = R.raw.hit;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale3;
else
	soundId2 = R.raw.elf3;
								}

								if(isJustAttackerAttacked)
								{
// Play attack sound and vibration (player has been attacked)
PlayGameViewSound(soundId1, true, null, isJustAttackerAttacked);

// Play elf voice (player has been attacked)
PlayGameViewSound(soundId2, false, null, isJustAttackerAttacked);
								}
								else
								{
// Play attack sound (Attackee has been attacked)
PlayGameViewSound(soundId1, false, destinationGeoPoint, isJustAttackerAttacked);

// Play elf voice (Attackee has been attacked)
PlayGameViewSound(soundId2, false, destinationGeoPoint, isJustAttackerAttacked);
								}
							}

// Show damage number
AddGameObject(true, damagePopUpObject);
						}

						// The attacker is looked up again on arrival, because it may have been
						// removed during the flight.
						final WorldCreatureObject attackerGameObject = m_creaturesIndexMap.get(worldCreatureAttack.getWorldCreatureId());

						if(attackerGameObject != null)
						{
							boolean isDialogOpened = false;

							if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE && m_gameFrameView.GetCurrentDialogGameObjectId() == attackerGameObject.GetId())
								isDialogOpened = true;

							// Once the attackee is killed, a non-persistent attacker fades out
							// unless its dialog is opened with one of the attack dialogs.
							if(worldCreatureAttack.getDamage() > 0 && remainHp <= 0 && attackerGameObject.IsPersistent() == false
							&& (isDialogOpened == false || m_gameFrameView.IsOneOfAttackDialogsOpened() == false))
							{
								attackerGameObject.FadeOut(0);

								// Mark the attacker of the opened dialog as out of sight
								if(isDialogOpened)
									m_gameFrameView.SetDialogGameObjectIsOutOfSight();
							}
						}
					}
				});

				AddGameObject(true, movingObject);

				// The creature's attack sound plays at launch: unpositioned and critical when the
				// player is the target, otherwise at the creature's position.
				GeoPoint geoPoint = null;
				boolean isBeingAttacked = false;

				if(attackeeId == m_playerGameObject.GetId())
				{
					isBeingAttacked = true;
				}
				else
				{
					geoPoint = startGeoPoint;
				}

				PlayGameViewSound(Sounds.GetCreatureAttackSound(worldCreatureObject.GetImageId()), false, geoPoint, isBeingAttacked);
			}
			else if(worldCreatureObject == null)
			{
				// The creature is not loaded, so the projectile starts at the reported creature
				// point.
				final GeoPoint startGeoPoint = new GeoPoint(worldCreatureAttack.getLatitude(), worldCreatureAttack.getLongitude());
				final GeoPoint destinationGeoPoint = (GeoPoint)attackeeGameObject.GetGeoPoint().clone();

				final PopUpObject damagePopUpObject = makeDamagePopUp(destinationGeoPoint,
						Math.min(worldCreatureAttack.getDamage(), attackeeGameObject.GetHp()),
						attackeeGameObject.GetScaledHeight());

				final double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);

				final MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);

				movingObject.SetOnFinishListener(new MovingObject.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						m_gameFrameView.OnWorldCreatureAttack(worldCreatureAttack);

						MultiBearingGameObject attackeeGameObject = null;
						boolean isJustAttackerAttacked = false;
						int gender = Gender.GenderEnum.MALE;

						final long attackeeId = worldCreatureAttack.getAttackeeId();

						if(attackeeId == m_playerGameObject.GetId())
						{
							attackeeGameObject = m_playerGameObject;
							isJustAttackerAttacked = true;
							gender = m_playerGameObject.GetGender(); 

							// blink red on me
							if(isShown()) {
								m_blinkRedCounter = 4;
							}
						}
						else {
							attackeeGameObject = GetUserObject(attackeeId);
						}

						if(attackeeGameObject != null)
						{
							if(isJustAttackerAttacked == false)
								gender = ((UserObject)attackeeGameObject).GetGender();

							int soundId1 = 0;
							int soundId2 = 0;

							final int remainHp = worldCreatureAttack.getRemainHp();
							final int damage = worldCreatureAttack.getDamage();

							if(damage > 0)
							{
								attackeeGameObject.SetHp(remainHp, timeStamp);

								if(remainHp <= 0)
								{
									if(attackeeGameObject == m_playerGameObject)
									{
										if(m_playerGameObject.IsAlive())
										{
											if(gender == Gender.GenderEnum.FEMALE)
												soundId2 = R.raw.elffemale4;
											else
												soundId2 = R.raw.elf4;

// Play hit sound and vibration (player has died)
PlayGameViewSound(R.raw.hit, true, null, true);

// Play elf death voice (player has died)
PlayGameViewSound(soundId2, false, null, true);

											if(m_playerGameObject.IsTeleported())
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetGeoPoint());
											else
												m_deadElfPinObject.SetGeoPoint(m_playerGameObject.GetRealLocation());
										}
									}
									else
									{
										if(gender == Gender.GenderEnum.FEMALE)
											soundId2 = R.raw.elffemale4;
										else
											soundId2 = R.raw.elf4;

										if(attackeeGameObject != null && attackeeGameObject.IsAlive())
										{
// Play hit sound (Attackee has died)
PlayGameViewSound(R.raw.hit, false, attackeeGameObject.GetGeoPoint(), false);

// Play elf death voice (Attackee has died)
PlayGameViewSound(soundId2, false, attackeeGameObject.GetGeoPoint(), false);
										}
									}
								}
							}

							if(damage <= 0 || remainHp > 0)
							{
								if(worldCreatureAttack.getIsAttackBlocked())
								{
// Blocked attack sound
soundId1 = R.raw.block;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale2;
else
	soundId2 = R.raw.elf2;
								}
								else
								{
// Damage attack sound
soundId1 = R.raw.hit;

if(gender == Gender.GenderEnum.FEMALE)
	soundId2 = R.raw.elffemale3;
else
	soundId2 = R.raw.elf3;
								}

								if(isJustAttackerAttacked)
								{
// Play attack sound and vibration (player has been attacked)
PlayGameViewSound(soundId1, true, null, isJustAttackerAttacked);

// Play elf voice (player has been attacked)
PlayGameViewSound(soundId2, false, null, isJustAttackerAttacked);
								}
								else
								{
// Play attack sound (Attackee has been attacked)
PlayGameViewSound(soundId1, false, destinationGeoPoint, isJustAttackerAttacked);

// Play elf voice (Attackee has been attacked)
PlayGameViewSound(soundId2, false, destinationGeoPoint, isJustAttackerAttacked);
								}
							}
						}

// Show damage number
AddGameObject(true, damagePopUpObject);
					}
				});

				AddGameObject(true, movingObject);

				// The launch sound plays only when the player is the target.
				if(attackeeGameObject == m_playerGameObject)
					PlayGameViewSound(Sounds.GetCreatureAttackSound(imageId), false, null, true);
			}
			else
			{
				// The attackee is not loaded. If its reported point is inside the registered
				// viewport, the outcome is applied at once and the method returns, skipping the
				// enemy update below. A projectile is drawn only when the point is also off the
				// visible map.
				final GeoPoint startGeoPoint = (GeoPoint)worldCreatureObject.GetGeoPoint().clone();
				final GeoPoint destinationGeoPoint = new GeoPoint(worldCreatureAttack.getAttackeeLatitude(), worldCreatureAttack.getAttackeeLongitude());

				if(isOutOfRegisterViewPort(destinationGeoPoint) == false)
				{
					updateWorldCreatureAttackWhenAtackeeIsNull(worldCreatureAttack);
					return;
				}

				if(m_mapView.getBoundingBox().contains(destinationGeoPoint) == false)
				{
					final double bearingDegree = startGeoPoint.bearingTo(destinationGeoPoint);
					worldCreatureObject.SetBearing(LocationCalc.GetBearing(bearingDegree), 0);
					final MovingObject movingObject = makeAttackObject(startGeoPoint, destinationGeoPoint, bearingDegree);

					movingObject.SetOnFinishListener(new MovingObject.OnFinishListener()
					{
						@Override
						public void OnFinish()
						{
							updateWorldCreatureAttackWhenAtackeeIsNull(worldCreatureAttack);
						}
					});

					AddGameObject(true, movingObject);

					PlayGameViewSound(Sounds.GetCreatureAttackSound(worldCreatureObject.GetImageId()), false, null, false);
				}
			}
		}

		// Zero HP with damage clears all enemy links to the dead elf. Otherwise a loaded, living
		// attackee keeps the creature as an enemy, and the player gets or refreshes a marker.
		final int remainHp = worldCreatureAttack.getRemainHp();

		if(remainHp == 0)
		{
			if(worldCreatureAttack.getDamage() != 0)
				clearEnemiesAfterElfDeath(attackeeId);
		}
		else
		{
			if(attackeeGameObject != null)
			{
				// Preserve creature enemy Id and update time
				// since attackee is still alive
				attackeeGameObject.SetCreatureEnemyId(worldCreatureId, timeStamp);

				if(attackeeGameObject == m_playerGameObject)
				{
					if(enemy == null)
					{
						GeoPoint geoPoint;

						if(worldCreatureObject != null)
						{
							geoPoint = worldCreatureObject.GetGeoPoint();
						}
						else
						{
							geoPoint = new GeoPoint(worldCreatureAttack.getLatitude(), worldCreatureAttack.getLongitude());
						}

						setEnemyObject(
								GameObject.Type.CREATURE,
								worldCreatureId,
								geoPoint,
								-1,
								-1,
								imageId,
								colorOverlay,
								hslModifier);
					}
					else
					{
						enemy.SetTime(timeStamp);
					}
				}
			}
		}
	}

	/**
	 * Records a kill in LastKills only when both names are known. Gender and race default to 1,
	 * the creature side is passed as 1 and 1, and the creature's image id goes into the image
	 * slot.
	 */
	private void addElfKillCreature(final long attackerId, final long attackeeId, final long playerId, final MultiBearingGameObject attacker, final WorldCreatureObject attackee)
	{
		String attackerName = null;
		String attackeeName = null;

		int attackerGender = 1;
		int attackerRace = 1;

		if(attacker != null)
		{
			attackerName = attacker.GetName();

			if(attackerId == playerId)
			{
				attackerGender = m_playerGameObject.GetGender();
				attackerRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackerGender = ((UserObject)attacker).GetGender();
				attackerRace = ((UserObject)attacker).GetRaceType();
			}
		}

		if(attackee != null)
		{
			attackeeName = attackee.GetName();
		}

		if(attackerName != null && attackeeName != null)
		{
			final int attackeeImageId = attackee.GetImageId();

			// Add kill information to last kill array
			LastKills.GetInstance().AddKill(attackerId, attackerName, attackeeId, attackeeName, false, true, attackeeImageId, attackerGender, attackerRace, 1, 1);

			m_gameFrameView.LastKillsListUpdated();
		}
	}

	/**
	 * Attacker details come from the loaded object, or from the response's name, gender and race
	 * when the attacker is not loaded. The attackee id, cast to int, fills the image slot.
	 */
	private void addElfKillElf(final long attackerId, final long attackeeId, final long playerId, 
			final MultiBearingGameObject attacker, final MultiBearingGameObject attackee, AttackUserResponse attackUserResponse)
	{
		String attackerName = null;
		String attackeeName = null;

		int attackerGender = 1;
		int attackerRace = 1;
		int attackeeGender = 1;
		int attackeeRace = 1;

		if(attacker != null)
		{
			attackerName = attacker.GetName();

			if(attackerId == playerId)
			{
				attackerGender = m_playerGameObject.GetGender();
				attackerRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackerGender = ((UserObject)attacker).GetGender();
				attackerRace = ((UserObject)attacker).GetRaceType();
			}
		}
		else
		{
			if(attackUserResponse.hasAttackerUserName())
				attackerName = attackUserResponse.getAttackerUserName();

			if(attackUserResponse.hasAttackerGender())
				attackerGender = attackUserResponse.getAttackerGender().getGender();

			if(attackUserResponse.hasAttackerRaceType())
				attackerRace = attackUserResponse.getAttackerRaceType().getRaceType();
		}

		if(attackee != null)
		{
			attackeeName = attackee.GetName();

			if(attackeeId == playerId)
			{
				attackeeGender = m_playerGameObject.GetGender();
				attackeeRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackeeGender = ((UserObject)attackee).GetGender();
				attackeeRace = ((UserObject)attackee).GetRaceType();
			}
		}

		if(attackerName != null && attackeeName != null)
		{
			final int attackeeImageId = (int)attackeeId;

			// Add kill information to last kill array
			LastKills.GetInstance().AddKill(attackerId, attackerName, attackeeId, attackeeName, false, false, attackeeImageId, attackerGender, attackerRace, attackeeGender, attackeeRace);

			m_gameFrameView.LastKillsListUpdated();
		}
	}

	/**
	 * Passes true then false for AddKill's two boolean flags, where the elf-kills-creature path
	 * passes false then true, and fills the image slot with the creature's image id.
	 */
	private void addCreatureKillElf(final WorldCreatureObject worldCreatureObject, final MultiBearingGameObject attackeeGameObject, final long worldCreatureId, final long attackeeId)
	{
		String attackerName = null;
		String attackeeName = null;

		int attackerGender = 1;
		int attackerRace = 1;
		int attackeeGender = 1;
		int attackeeRace = 1;

		if(worldCreatureObject != null)
			attackerName = worldCreatureObject.GetName();

		if(attackeeGameObject != null)
		{
			attackeeName = attackeeGameObject.GetName();

			if(attackeeId == Player.GetInstance().GetId())
			{
				attackeeGender = m_playerGameObject.GetGender();
				attackeeRace = m_playerGameObject.GetRaceType();
			}
			else
			{
				attackeeGender = ((UserObject)attackeeGameObject).GetGender();
				attackeeRace = ((UserObject)attackeeGameObject).GetRaceType();
			}
		}

		if(attackerName != null && attackeeName != null)
		{
			final int attackerImageId = worldCreatureObject.GetImageId();

			// Add kill information to last kill array
			LastKills.GetInstance().AddKill(worldCreatureId, attackerName, attackeeId, attackeeName, true, false, attackerImageId, attackerGender, attackerRace, attackeeGender, attackeeRace);

			m_gameFrameView.LastKillsListUpdated();
		}
	}

	/**
	 * Handles the response to entering an arena
	 * @param response
	 */
	private void handleTeleportToArena(TeleportToArenaResponse response)
	{
		// Success needs no error, a success flag and both coordinates. The coordinates are trimmed
		// by ReduceDigitsAfterPoint before the player is moved to the entry point. On failure a
		// toast shows and user info is requested again.
		if (!response.hasError() && response.getSuccess() && response.hasLatitude() && response.hasLongitude())
		{

			int arenaId = response.getArenaId();
			
			double entryDoorLatitude = LocationCalc.ReduceDigitsAfterPoint(response.getLatitude());
			double entryDoorLongtitue = LocationCalc.ReduceDigitsAfterPoint(response.getLongitude());

			m_playerGameObject.SetArenaId(arenaId);
			m_playerGameObject.SetGeoPointCoords(entryDoorLatitude, entryDoorLongtitue);

			// Forces a zoom of 14 so the player and arena are drawn, then re-centres and refreshes
			// distances.
			if (m_mapView.getZoomLevel() <= 13)
				m_mapView.getController().setZoom(14);

			m_gameFrameView.GetCenterButton().performClick();

			OnPlayerLocationChanged();

			PlayGameViewSound(R.raw.teleport, false, null, true);
			m_gameFrameView.SetExitArenaButtonVisible(View.VISIBLE);
			// The exit button always shows, but its 30 cooldown is skipped during the tutorial.
			if (!TutorialManager.GetInstance().IsRunning())
				m_gameFrameView.SetExitArenaButtonCoolDown(30L);

			AdXUtil.getAdXConnectEventInstance(AdXUtil.AD_X_EVENT_ENTER_ARENA);
		}
		else
		{
			TQToast.Show(m_resources.getString(R.string.failed_to_enter_arena), R.raw.error);

			FlurryUtil.OnError("Error.", "TeleportToArenaResponse failed: " + response.toString(), "GameView");

			m_gameFrameView.SendGetUserInfo();
		}
	}
	
	/**
	 * Handles the response to leaving an arena
	 * @param response
	 */
	private void handleLeaveArena(LeaveArenaResponse response)
	{
		// Leaving clears the arena id to -1 and sets both the shown and the real location to the
		// exit point.
		if (!response.hasError() && response.getSuccess() && response.hasLatitude() && response.hasLongitude())
		{
			double latitude = LocationCalc.ReduceDigitsAfterPoint(response.getLatitude());
			double longitude = LocationCalc.ReduceDigitsAfterPoint(response.getLongitude());

			m_playerGameObject.SetArenaId(-1);
			m_playerGameObject.SetGeoPointCoords(latitude, longitude);
			m_playerGameObject.SetRealLocation(new GeoPoint(latitude, longitude));

			if (m_mapView.getZoomLevel() <= 13)
				m_mapView.getController().setZoom(14);

			m_gameFrameView.GetCenterButton().performClick();

			OnPlayerLocationChanged();

			PlayGameViewSound(R.raw.teleport, false, null, true);
		}
		else
		{
			TQToast.Show(m_resources.getString(R.string.failed_to_leave_arena), R.raw.error);

			FlurryUtil.OnError("Error.", "LeaveArenaResponse failed: " + response.toString(), "GameView");

			m_gameFrameView.SendGetUserInfo();
		}
	}
	
	/**
	 * Updates the attacking world creature when a world creature attack arrives and the attackee is null
	 * @param worldCreatureAttack
	 */
	private void updateWorldCreatureAttackWhenAtackeeIsNull(WorldCreatureAttack worldCreatureAttack)
	{
		// Notifies the frame view, then fades out a non-persistent creature that killed its
		// target, unless its own dialog is open alongside an attack dialog.
		m_gameFrameView.OnWorldCreatureAttack(worldCreatureAttack);

		MultiBearingGameObject worldCreatureGameObject = m_creaturesIndexMap.get(worldCreatureAttack.getWorldCreatureId());
		if (worldCreatureGameObject != null)
		{
			boolean isDialogGameObject = false;

			if ((m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE) && m_gameFrameView.GetCurrentDialogGameObjectId() == worldCreatureGameObject.GetId())
				isDialogGameObject = true;

			if ((worldCreatureAttack.getDamage() > 0) && (worldCreatureAttack.getRemainHp() <= 0) && !worldCreatureGameObject.IsPersistent())
			{
				if ((!isDialogGameObject) || (!m_gameFrameView.IsOneOfAttackDialogsOpened()))
				{
					worldCreatureGameObject.FadeOut(0);
					if (isDialogGameObject)
						m_gameFrameView.SetDialogGameObjectIsOutOfSight();
				}
			}
		}
	}

	/**
	 * Removes all region stats objects
	 */
	public void RemoveRegionStatsObjects()
	{
		if (!m_regionStatsObjectsList.isEmpty())
		{
			m_regionStatsObjectsList.clear();
		}
	}

	/** 
	 * Empties all of the game view lists
	 */
	public void Recycle()
	{
		// Recycles the game objects and fog bitmaps, then sets most lists to null, so no other
		// method of this view may run afterwards. Region stats, scans, pop-ups and the id maps are
		// left as they are. The dark layer is recycled too.
		if (!m_gameObjectsList.isEmpty())
		{
			for (GameObject gameObject : m_gameObjectsList)
			{
				gameObject.Recycle();
			}

			m_gameObjectsList.clear();
		}

		m_gameObjectsList = null;

		if (!m_gameObjectsToAddList.isEmpty())
		{
			for (GameObject gameObject : m_gameObjectsToAddList)
			{
				gameObject.Recycle();
			}

			m_gameObjectsToAddList.clear();
		}

		m_gameObjectsToAddList = null;

		if (!m_hotSpotObjectsList.isEmpty())
		{
			for (GameObject gameObject : m_hotSpotObjectsList)
			{
				gameObject.Recycle();
			}

			m_hotSpotObjectsList.clear();
		}

		m_hotSpotObjectsList = null;

		if (!m_itemObjectsList.isEmpty())
		{
			for (GameObject gameObject : m_itemObjectsList)
			{
				gameObject.Recycle();
			}

			m_itemObjectsList.clear();
		}

		m_itemObjectsList = null;

		if (!m_digObjectsList.isEmpty())
		{
			for (GameObject gameObject : m_digObjectsList)
			{
				gameObject.Recycle();
			}

			m_digObjectsList.clear();
		}

		m_digObjectsList = null;

		if (!m_arenaObjectsList.isEmpty())
		{
			m_arenaObjectsList.clear();
		}

		m_arenaObjectsList = null;

		if (m_darkLayer != null)
		{
			m_darkLayer.recycle();
			m_darkLayer = null;
		}

		if (m_fogOverlay != null)
		{
			m_fogOverlay.recycle();
			m_fogOverlay = null;
		}

		if (m_fogTileBitmap != null)
		{
			m_fogTileBitmap.recycle();
			m_fogTileBitmap = null;
		}
		
		// Enemy markers are recycled first, then the list itself is set to null.
		RemoveAllEnemiesObjects();
		m_enemyObjectsList.clear();
		m_enemyObjectsList = null;
	}

	/**
	 * Removes non-persistent objects
	 */
	public void RemoveAllGameObjects(boolean removePersistentCreatures, boolean removeScanObjects)
	{
		// Persistent objects and moving projectiles stay, except that persistent creatures go when
		// removePersistentCreatures is set. Hot spots stay unless removeScanObjects is set. Items,
		// digs, queued adds, pop-ups and the arena list are emptied on every call.
		if (!m_gameObjectsList.isEmpty())
		{
			GameObject.Type attackeeGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
			long attackeeGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
			
			Iterator<GameObject> iterator = m_gameObjectsList.iterator();

			while (iterator.hasNext())
			{
				GameObject gameObject = iterator.next();

				GameObject.Type type = gameObject.GetType();

				// Projectiles count as persistent here, so an attack in flight finishes even
				// across a zoom change.
				if (gameObject.IsPersistent() || type == GameObject.Type.MOVING_OBJECT)
				{
					if (removePersistentCreatures)
					{
						if(type == GameObject.Type.CREATURE)
						{
							m_creaturesIndexMap.remove(gameObject.GetId());

							iterator.remove();
							gameObject.Recycle();
							
							if ((attackeeGameObjectType == type) && attackeeGameObjectId == gameObject.GetId())
							{
								m_gameFrameView.SetDialogGameObjectIsOutOfSight();
							}
						}													
					}
					continue;					
				}

				if (type == GameObject.Type.CREATURE)
				{
					m_creaturesIndexMap.remove(gameObject.GetId());
				}
				else if(type == GameObject.Type.USER)
				{
					m_usersIndexMap.remove(gameObject.GetId());
				}
				else if (type == GameObject.Type.HOT_SPOT)
				{
					if (!removeScanObjects)
					{
						continue;
					}
				}

				iterator.remove();
				gameObject.Recycle();

				if ((attackeeGameObjectType == type) && attackeeGameObjectId == gameObject.GetId())
				{
					m_gameFrameView.SetDialogGameObjectIsOutOfSight();
				}
			}
		}

		// Items are recycled as well as removed.
		if (!m_itemObjectsList.isEmpty())
		{
			Iterator<ItemObject> iterator = m_itemObjectsList.iterator();

			while (iterator.hasNext())
			{
				ItemObject itemObject = iterator.next();

				iterator.remove();
				itemObject.Recycle();
			}
		}

		if (!m_gameObjectsToAddList.isEmpty())
			m_gameObjectsToAddList.clear();

		if (!m_digObjectsList.isEmpty())
			m_digObjectsList.clear();

		if (!m_itemObjectsList.isEmpty())
			m_itemObjectsList.clear();
		if(!m_popUpObjectsList.isEmpty())
			m_popUpObjectsList.clear();

		if (removeScanObjects)
		{
			if (!m_scanObjectsList.isEmpty())
			{
				m_scanObjectsList.clear();
				// The fog is repainted only when scans were actually removed.
				DrawFog();
			}

			if (!m_hotSpotObjectsList.isEmpty())
			{
				m_hotSpotObjectsList.clear();
			}
		}

		if (!m_arenaObjectsList.isEmpty())
		{
			m_arenaObjectsList.clear();
		}

	}

	/**
	 * Adds a region stats object
	 * @param gameObject The game object to be added
	 */
	public void AddRegionStatsObject(RegionStatsObject gameObject)
	{
		m_regionStatsObjectsList.add(gameObject);
	}

	/**
	 * Adds a Hotspot object
	 * @param hotSpotObject The game object to be added
	 */
	public void AddHotSpotObject(HotSpotObject hotSpotObject)
	{
		// Adds to the hot-spot list only, so the spot is drawn as a ring but is not part of
		// m_gameObjectsList's deletion checks or taps.
		m_hotSpotObjectsList.add(hotSpotObject);
	}

	/**
	 * Retrieves a user object from the user index
	 * @param userId The user's ID
	 * @return Returns the user object or null if no such user
	 */
	public UserObject GetUserObject(long userId)
	{
		return m_usersIndexMap.get(userId);
	}

	/** 
	 * Retrieves a world creature object from the creature index
	 * @param creatureId The creature's ID
	 * @return Returns the creature object or null if no such creature
	 */
	public WorldCreatureObject GetWorldCreatureObject(long creatureId)
	{
		return m_creaturesIndexMap.get(creatureId);
	}

	/**
	 * Tests whether a hotspot with the given id exists
	 * @param hotSpotId the id of the hot spot
	 * @return True if the hotspot exists, false otherwise
	 */
	public boolean IsHotSpotExists(long hotSpotId)
	{
		// Linear scan of the hot-spot list by world item id.
		HotSpotObject tempHotSpotObject;

		int size = m_hotSpotObjectsList.size();

		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				tempHotSpotObject = m_hotSpotObjectsList.get(i);

				if (tempHotSpotObject.GetId() == hotSpotId)
					return true;
			}
		}

		return false;
	}


	/**
	 * Adds an item object
	 * @param itemObject The item object to be added
	 */
	public void AddItemObject(ItemObject itemObject)
	{
		// Items are updated, drawn and hit-tested from this list only.
		m_itemObjectsList.add(itemObject);
	}

	/**
	 * This function is called when user level up is arrived
	 */
	public void OnUserLevelUp(UserLeveledUp userLeveledUp)
	{
		// Only loaded users change. The level and maximum EP and HP are set and both values
		// refilled to the maximum, a level-up pop-up is added, and a positioned sound plays while
		// the view is shown.
		int userId = userLeveledUp.getUserId();

		UserObject userObject = GetUserObject(userId);

		if (userObject != null)
		{
			userObject.SetLevel(userLeveledUp.getNewLevel());

			int epMax = userLeveledUp.getMaxEp();
			int hpMax = userLeveledUp.getMaxHp();

			userObject.SetMaxEp(epMax);
			userObject.SetMaxHp(hpMax);
			userObject.SetEp(epMax, System.currentTimeMillis());
			userObject.SetHp(hpMax, System.currentTimeMillis());

			GeoPoint position = (GeoPoint) userObject.GetGeoPoint().clone();

			AddGameObject(true, makeRewardPopUp(position, userObject.GetScaledHeight(), true, -1, -1, -1));

			if (isShown())
				MediaManager.GetInstance().PlaySound(R.raw.level_up, false, position, false);
		}
	}
	
	/**
	 * This function is called when user is arrived
	 * @param viewportUserLoggedIn The logged in user message
	 * @param timeStampMillis The message time stamp
	 */
	public void OnUserLoggedIn(ViewportUserLoggedIn viewportUserLoggedIn, long timeStampMillis)
	{
		// A known user is updated in place, while an unknown one is created and faded in, at alpha
		// 120 when invisible. An open dialog and any enemy marker follow the user.
		User user = viewportUserLoggedIn.getUser();
		
		int userId = user.getUserId();

		UserObject userObject = GetUserObject(userId);

		if (userObject != null)
		{
			userObject.UpdateUser(user, timeStampMillis);
		}
		else
		{
			userObject = new UserObject(user);

			if (user.hasInvisibleUntil() && user.getInvisibleUntil() > 0)
				userObject.FadeIn(120);
			else
				userObject.FadeIn(255);

			AddGameObject(true, userObject);
		}

		if ((m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER) && m_gameFrameView.GetCurrentDialogGameObjectId() == userId)
		{
			m_gameFrameView.UpdateDialogGameObject(userObject);
		}

		// Update the enemy object geo point, if there is an enemy which represents the user
		EnemyObject enemyObject = getEnemyObject(GameObject.Type.USER, user.getUserId());
		if (enemyObject != null)
		{
			enemyObject.SetGeoPoint(userObject.GetGeoPoint());
		}
	}

	/**
	 * This function is called when user is logged out
	 * @param viewportUserLoggedOut The logged out user message
	 */
	public void OnUserLoggedOut(ViewportUserLoggedOut viewportUserLoggedOut)
	{
		// Users in combat stay on the map; others fade out and Update removes them later.
		int userId = viewportUserLoggedOut.getUserId();

		UserObject userObject = GetUserObject(userId);

		if (userObject != null && (!userObject.IsInCombat()))
		{
			userObject.FadeOutToRemove();

			if ((m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER) && m_gameFrameView.GetCurrentDialogGameObjectId() == userId)
			{
				m_gameFrameView.SetDialogGameObjectIsOutOfSight();
			}
		}
	}

	/**
	 * This function handles the ItemPicked response from the server
	 * @param itemPickedResponse - The ItemPicked response
	 */
	public void OnItemPicked(ItemPickedResponse itemPickedResponse)
	{
		// A loaded item is removed, a sound plays, and a "picked by" pop-up is added if the picker
		// is loaded. An item not loaded yet has its id remembered, so a later
		// AddItemsWithAnimation skips it.
		long worldItemId = itemPickedResponse.getItem().getWorldItemId();

		ItemObject itemObject = RemoveItemObject(worldItemId);

		if (itemObject != null)
		{
			PlayGameViewSound(R.raw.item_picked, false, itemObject.GetGeoPoint(), false);

			UserObject userObject = GetUserObject(itemPickedResponse.getPickerId());

			if (userObject != null)
			{
				// The item point is converted to view pixels and back, because fromPixels expects
				// view coordinates.
				Point tempPoint = new Point();

				m_projection = m_mapView.getProjection();
				m_screenRect = m_projection.getScreenRect();

				m_projection.toMapPixels(itemObject.GetGeoPoint(), tempPoint);

				GeoPoint tempGeoPoint = m_projection.fromPixels(tempPoint.x - m_screenRect.left, tempPoint.y - m_screenRect.top);

				m_stringBuilder.delete(0, m_stringBuilder.length());

				m_stringBuilder.append(Consts.ITEM_PICKED_BY_TEXT).append(userObject.GetName());

				PopUpObject itemPickedPopUp = new PopUpObject(tempGeoPoint, m_stringBuilder.toString());
				itemPickedPopUp.SetColor(m_itemPickedTextColor);
				itemPickedPopUp.SetWithStroke(true);

				AddGameObject(true, itemPickedPopUp);
			}
		}
		else
		{
			m_itemsToRemove.add(worldItemId);
		}
	}
	
	/**
	 * Checks whether item is on remove list 
	 * @param worldItemId - The world item id
	 * @return returns true if item is on remove list
	 */
	public boolean IsOnItemsToRemove(long worldItemId)
	{
		// Removes the id when it matches, so a second call with the same id returns false.
		if (!m_itemsToRemove.isEmpty())
		{
			for (Iterator<Long> iter = m_itemsToRemove.iterator(); iter.hasNext();)
			{
				Long tempInt = iter.next();
				if (tempInt.longValue() == worldItemId)
				{
					iter.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes an item from the items list
	 * @param worldItemId The world item id
	 * @return Returns the removed item object
	 */
	public ItemObject RemoveItemObject(long worldItemId)
	{
		// Removes the first match only and returns it without recycling; returns null when the
		// item is not loaded.
		ItemObject itemObject = null;

		for (Iterator<ItemObject> iter = m_itemObjectsList.iterator(); iter.hasNext();)
		{
			ItemObject tempItemObject = iter.next();

			if (tempItemObject.GetId() == worldItemId)
			{
				iter.remove();
				itemObject = tempItemObject;
				break;
			}
		}
		return itemObject;
	}

	/**
	 * This function is called to add vector of world items with animation
	 * @param startGeoPoint The start position of the items
	 * @param worldItems The items vector
	 * @return True if at least one item was added
	 */
	public boolean AddItemsWithAnimation(GeoPoint startGeoPoint, Vector<WorldItem> worldItems, final boolean critical)
	{
		// The first item appears at once, and item n after n*300 ms on the activity handler; three
		// items therefore appear at 0, 300 and 600 ms. Each delayed item is checked against
		// m_itemsToRemove again when it fires. The return is true when any item passed the first
		// check.
		boolean itemsAdded = false;
		
		int size = worldItems.size();

		if (size > 0)
		{
			final long delayMSecs = 300;
			
			for (int itemIndex = 0; itemIndex < size; ++itemIndex)
			{
				WorldItem worldItem = worldItems.get(itemIndex);
				long worldItemId = worldItem.getWorldItemId();
				
				if (!IsOnItemsToRemove(worldItemId))
				{
					final ItemObject itemObject = new ItemObject(worldItem, true);
					itemObject.SetIsGlowing(false);
					itemObject.SetStartGeoPoint((GeoPoint) startGeoPoint.clone());

					if (itemIndex == 0)
					{
						AddItemObject(itemObject);
						PlayGameViewSound(R.raw.itemfound, false, critical ? null : itemObject.GetGeoPoint(), critical);
					}
					else
					{
						// Later items are added one after another with a growing delay
						GameActivity.m_handler.postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								if (!IsOnItemsToRemove(itemObject.GetId()))
								{
									AddItemObject(itemObject);
									PlayGameViewSound(R.raw.itemfound, false, critical ? null : itemObject.GetGeoPoint(), critical);
								}
								else
								{
									itemObject.Recycle();
								}
							}
						}, itemIndex * delayMSecs);
					}
					
					itemsAdded = true;					
				}
			}
		}
		
		return itemsAdded;
	}

    /**
     * Merges a full viewport snapshot with the loaded objects. Both sides are sorted by id and
     * walked together, so each id is updated, added, or removed when it is missing from the reply.
     * Users go first, then creatures, then arenas are rebuilt, then digs and items. New objects
     * are collected and added after the walk, so the live iterator stays valid.
     */
    public void OnRegisterViewPort(RegisterViewportResponse registerViewportResponse, long currentTimeMilliseconds)
    {
        GameObject.Type currentAttackeeType = m_gameFrameView.GetCurrentDialogGameObjectType();
        long currentAttackeeId = m_gameFrameView.GetCurrentDialogGameObjectId();

        Vector<User> users;
        Vector<WorldCreature> creatures;
        Vector<Arena> arenas;
        Vector<WorldItem> items = registerViewportResponse.getItems();

        users = registerViewportResponse.getUsers();
        creatures = registerViewportResponse.getCreatures();
        if(!users.isEmpty())
        {

            Collections.sort(users, m_userComparator);
        }
        if(!creatures.isEmpty())
        {
            Collections.sort(creatures, m_creatureComparator);
        }
        if(!items.isEmpty())
        {
            Collections.sort(items, m_worldItemsComparator);
        }

        // Sorting by type and then id puts users first, then creatures, then arenas, which is the
        // order the walk below expects.
        Collections.sort(m_gameObjectsList, m_gameObjectComparator);
        Collections.sort(m_digObjectsList, m_gameObjectComparator);
        Collections.sort(m_itemObjectsList, m_gameObjectComparator);


        //Now let's merge the existing elements with the new ones
        ArrayList<GameObject> gameObjectsToAddList = new ArrayList<GameObject>();
        Iterator<GameObject> gameObjectsListIterator = m_gameObjectsList.iterator();
        GameObject gameObject = null;
        boolean gameObjectHasNext = gameObjectsListIterator.hasNext();
        if(gameObjectHasNext)
            gameObject = gameObjectsListIterator.next();

        User user = null;

        if(!users.isEmpty())
        {
            Iterator<User> usersIterator = users.iterator();
            boolean usersHasNext = usersIterator.hasNext();
            long oldId;
            UserObject userObject;
            EnemyObject enemy;
            long newId;
            if(usersHasNext)
                user = usersIterator.next();
            // Merge step: a larger incoming id means the loaded user is missing from the reply, a
            // smaller one means a new user, and an equal one means an update. With loaded ids 4, 7
            // and incoming ids 4, 5: 4 updates, 5 is added, and 7 is dropped after this loop.
            while (usersHasNext && gameObjectHasNext && (gameObject.GetType() == GameObject.Type.USER))
            {
                oldId = gameObject.GetId();
                newId = user.getUserId();
                if(newId > oldId)
                {
                    // A missing user is removed unless it is persistent or is still in combat
                    // inside the viewport.
                    if(!gameObject.IsPersistent() && (!((UserObject)gameObject).IsInCombat() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
                    {
                        //remove the old user
                        gameObjectsListIterator.remove();

                        if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == oldId)
                        {
                            m_gameFrameView.SetDialogGameObjectIsOutOfSight();
                        }



                        m_usersIndexMap.remove(oldId);
                        gameObject.Recycle();
                    }
                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;
                }
                else if(newId < oldId)
                {
                    //We are in the new user situation, we have to add this new user
                    if(!IsOutOfRegisterViewPort(user.getLatitude(), user.getLongitude()))
                    {
                        userObject = new UserObject(user);
                        gameObjectsToAddList.add(userObject);

                        if(currentAttackeeType == GameObject.Type.USER && currentAttackeeId == userObject.GetId())
                            m_gameFrameView.UpdateDialogGameObject(userObject);

                        enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
                        if(enemy != null)
                            enemy.SetGeoPoint(userObject.GetGeoPoint());

                    }
                    if(usersIterator.hasNext())
                        user = usersIterator.next();
                    else
                        usersHasNext = false;
                }
                else //newId == oldId (updated object)
                {
                    GeoPoint geoPoint;
                    ((UserObject)gameObject).UpdateUser(user, currentTimeMilliseconds);

                    enemy = getEnemyObject(GameObject.Type.USER, oldId);
                    if(enemy != null)
                    {
                        geoPoint = gameObject.GetGeoPoint();
                        // Compares references; the marker is moved only when it does not already
                        // share the user's GeoPoint object.
                        if(!(enemy.GetGeoPoint() == geoPoint))
                            enemy.SetGeoPoint(geoPoint);
                    }

                    if(currentAttackeeType == GameObject.Type.USER && currentAttackeeId == gameObject.GetId())
                    {
                        m_gameFrameView.UpdateDialogGameObject((UserObject)gameObject);
                    }
                    if(usersIterator.hasNext())
                        user = usersIterator.next();
                    else
                        usersHasNext = false;
                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;
                }
            }
            // Incoming users left over after the walk have ids above every loaded user, so they
            // are all new.
            while(usersHasNext)
            {
                if(!IsOutOfRegisterViewPort(user.getLatitude(), user.getLongitude()))
                {
                    //this is a new user for sure, add it
                    userObject = new UserObject(user);
                    gameObjectsToAddList.add(userObject);

                    if(currentAttackeeType == GameObject.Type.USER && currentAttackeeId == userObject.GetId())
                        m_gameFrameView.UpdateDialogGameObject(userObject);

                    enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
                    if(enemy != null)
                    {
                        enemy.SetGeoPoint(userObject.GetGeoPoint());
                    }
                }
                if(usersIterator.hasNext())
                    user = usersIterator.next();
                else
                    usersHasNext = false;
            }
        }

        // Loaded users left over are missing from the reply and get the same removal test. When
        // the reply has no users, this loop handles every loaded user.
        while (gameObjectHasNext && gameObject.GetType() == GameObject.Type.USER)
        {
            if(!gameObject.IsPersistent() && (!((UserObject)gameObject).IsInCombat() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
            {
                gameObjectsListIterator.remove();
                long id = gameObject.GetId();
                if(m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.USER && m_gameFrameView.GetCurrentDialogGameObjectId() == id)
                    m_gameFrameView.SetDialogGameObjectIsOutOfSight();

                m_usersIndexMap.remove(id);
                gameObject.Recycle();

            }
            if(gameObjectsListIterator.hasNext())
                gameObject = gameObjectsListIterator.next();
            else
                gameObjectHasNext = false;
        }

        if(!creatures.isEmpty())
        {
            Iterator<WorldCreature> creaturesIterator = creatures.iterator();
            WorldCreature creature = null;
            boolean creaturessHasNext = creaturesIterator.hasNext();
            if(creaturessHasNext)
                creature = creaturesIterator.next();

            WorldCreatureObject worldCreatureObject;
            long newId;
            long oldId;

            EnemyObject enemy;
            UserObject userAttacker;
            // Creature merge follows the same rule. A missing creature is kept while it is the
            // player's enemy, or while it is persistent and inside the viewport.
            while (creaturessHasNext && gameObjectHasNext && (gameObject.GetType() == GameObject.Type.CREATURE))
            {
                newId = creature.getWorldCreatureId();
                oldId = gameObject.GetId();
                if(newId > oldId)
                {
                    //keep the creature if it is one of the player's enemies, or if it is persistent and still inside the viewport
                    if(!m_playerGameObject.ContainsCreatureEnemyId(oldId) && (!gameObject.IsPersistent() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
                    {
                        //remove the old creature
                        if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == oldId)
                            m_gameFrameView.SetDialogGameObjectIsOutOfSight();

                            gameObjectsListIterator.remove();
                            gameObject.Recycle();
                            m_creaturesIndexMap.remove(oldId);

                    }
                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;
                }
                else if(newId < oldId)
                {
                   // We are in the new creature situation, we have to add this new creature
                    if(creature.getSecondsToDeletion() > 0)
                    {
                        worldCreatureObject = new WorldCreatureObject(creature);
                        gameObjectsToAddList.add(worldCreatureObject);

                        if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == worldCreatureObject.GetId())
                            m_gameFrameView.UpdateDialogGameObject(worldCreatureObject);

                        int creatureState = creature.getCreatureState().getState();
                        if((creatureState == WorldCreatureState.CreatureState.Chasing || creatureState == WorldCreatureState.CreatureState.Attacking))
                        {
                            // Only living creatures that are chasing or attacking create enemy
                            // links and markers.
                            if(creature.hasEnemyId() && creature.getHp() > 0)
                            {
                                int enemyId =  creature.getEnemyId();
                                if(enemyId == m_playerGameObject.GetId())
                                {
                                    long worldCreatureId = creature.getWorldCreatureId();

                                    m_playerGameObject.SetCreatureEnemyId(worldCreatureId, currentTimeMilliseconds);
                                    enemy = getEnemyObject(GameObject.Type.CREATURE, worldCreatureId);
                                    if(enemy == null)
                                    {
                                        setEnemyObject(GameObject.Type.CREATURE, worldCreatureId,
                                                worldCreatureObject.GetGeoPoint(), -1, -1,
                                                worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(),
                                                worldCreatureObject.GetHslmodifier());
                                    }
                                    else
                                        enemy.SetTime(currentTimeMilliseconds);
                                }
                                else
                                {
                                    userAttacker = GetUserObject(enemyId);
                                    if(userAttacker != null)
                                        userAttacker.SetCreatureEnemyId(creature.getWorldCreatureId(), currentTimeMilliseconds);
                                }
                            }
                        }
                    }
                    if( creaturesIterator.hasNext())
                        creature = creaturesIterator.next();
                    else
                        creaturessHasNext = false;
                }
                else //newId == oldId (updated object)
                {
                    GeoPoint geoPoint = gameObject.GetGeoPoint();
                    ((WorldCreatureObject)gameObject).UpdateWorldCreature(creature, currentTimeMilliseconds);

                    if(geoPoint == null || geoPoint.distanceTo(creature.getLatitude(), creature.getLongitude()) > 0)
                    {
                        EnemyObject enemy1 = getEnemyObject(GameObject.Type.CREATURE, oldId);
                        if(enemy1 != null)
                            enemy1.SetGeoPoint(gameObject.GetGeoPoint());
                    }

                    if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == gameObject.GetId())
                    {
                        m_gameFrameView.UpdateDialogGameObject((WorldCreatureObject)gameObject);
                    }

                    if(gameObjectsListIterator.hasNext())
                        gameObject = gameObjectsListIterator.next();
                    else
                        gameObjectHasNext = false;

                    if(creaturesIterator.hasNext())
                         creature = creaturesIterator.next();
                    else
                        creaturessHasNext = false;
                }
            }


            while(creaturessHasNext )
            {
                if(creature.getSecondsToDeletion() > 0)
                {
                    //this is a new creature for sure, add it
                    worldCreatureObject = new WorldCreatureObject(creature);
                    gameObjectsToAddList.add(worldCreatureObject);

                    if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == worldCreatureObject.GetId())
                        m_gameFrameView.UpdateDialogGameObject(worldCreatureObject);

                    int creatureState = creature.getCreatureState().getState();
                    if((creatureState == WorldCreatureState.CreatureState.Chasing || creatureState == WorldCreatureState.CreatureState.Attacking))
                    {
                        if(creature.hasEnemyId() && creature.getHp() > 0)
                        {
                            int enemyId =  creature.getEnemyId();
                            if(enemyId == m_playerGameObject.GetId())
                            {
                                long worldCreatureId = creature.getWorldCreatureId();

                                m_playerGameObject.SetCreatureEnemyId(worldCreatureId, currentTimeMilliseconds);
                                enemy = getEnemyObject(GameObject.Type.CREATURE, worldCreatureId);
                                if(enemy == null)
                                {
                                    setEnemyObject(GameObject.Type.CREATURE, worldCreatureId, worldCreatureObject.GetGeoPoint(), -1, -1, worldCreatureObject.GetImageId(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
                                }
                                else
                                    enemy.SetTime(currentTimeMilliseconds);
                            }
                            else
                            {
                                userAttacker = GetUserObject(enemyId);
                                if(userAttacker != null)
                                    userAttacker.SetCreatureEnemyId(creature.getWorldCreatureId(), currentTimeMilliseconds);
                            }
                        }
                    }
                }
                    if(creaturesIterator.hasNext())
                        creature = creaturesIterator.next();
                    else
                        creaturessHasNext = false;
            }

        }
        // Loaded creatures left over after the walk are missing from the reply and get the same
        // keep-or-remove test.
        while (gameObjectHasNext && gameObject.GetType() == GameObject.Type.CREATURE)
        {
            long oldId = gameObject.GetId();
            if(!m_playerGameObject.ContainsCreatureEnemyId(oldId) && (!gameObject.IsPersistent() || isOutOfRegisterViewPort(gameObject.GetGeoPoint())))
            {
                //remove the old creature
                gameObjectsListIterator.remove();

                gameObject.Recycle();
                m_creaturesIndexMap.remove(oldId);
                if(currentAttackeeType == GameObject.Type.CREATURE && currentAttackeeId == oldId)
                    m_gameFrameView.SetDialogGameObjectIsOutOfSight();

            }
            if(gameObjectsListIterator.hasNext())
                gameObject = gameObjectsListIterator.next();
            else
                gameObjectHasNext = false;
        }

        // Arenas are not merged: every loaded arena is dropped from the game list, and all arenas
        // in the reply are recreated below. Types after arenas in the order, such as the player
        // and hot spots, are left alone.
        while(gameObjectHasNext && gameObject.GetType() == GameObject.Type.ARENA)
        {
            //remove the old arenas
            gameObjectsListIterator.remove();
            if(gameObjectsListIterator.hasNext())
                gameObject = gameObjectsListIterator.next();
            else
                gameObjectHasNext = false;
        }

        //now let's create all the new arenas from the received server information
        arenas = registerViewportResponse.getArenas();
        m_arenaObjectsList.clear();
        int size = arenas.size();
        int i;
        Arena arena;
        ArenaObject  arenaObject;
        for(i=0; i<size; i++)
        {
            arena = arenas.get(i);
            arenaObject = new ArenaObject(arena);
            m_arenaObjectsList.add(arenaObject);
            AddGameObject(true, arenaObject);

        }

        // AddGameObject indexes the new users and creatures and asks for a resort.
        size = gameObjectsToAddList.size();
        if(size > 0)
        {
            for(i=0; i<size; i++)
            {
                AddGameObject(true, gameObjectsToAddList.get(i));
            }
            gameObjectsToAddList.clear();
        }

        // Item merge: the incoming items start with all item-2 entries (digs), followed by the
        // rest, each group by world item id, which matches the dig and item lists sorted by id.
        Iterator<WorldItem> worldItemsIterator = items.iterator();
        Iterator<DigObject> digObjectsListIterator = m_digObjectsList.iterator();
        Iterator<ItemObject> itemObjectsListIterator = m_itemObjectsList.iterator();


        ArrayList<DigObject> digObjectsListToAdd = new ArrayList<DigObject>();
        ArrayList<ItemObject> itemObjectsListToAdd = new ArrayList<ItemObject>();
        boolean worldItemsHasNext = worldItemsIterator.hasNext();
        boolean digObjectHasNext = digObjectsListIterator.hasNext();
        boolean itemObjectHasNext = itemObjectsListIterator.hasNext();
        WorldItem worldItem = null;
        DigObject digObject = null;
        ItemObject itemObject = null;

        if(worldItemsHasNext)
            worldItem = worldItemsIterator.next();
        if(digObjectHasNext)
            digObject = digObjectsListIterator.next();
        if(itemObjectHasNext)
            itemObject = itemObjectsListIterator.next();

        if(!items.isEmpty())
        {


            //let's start by merging all the digs
            while(worldItemsHasNext && worldItem.getItemId() == 2)
            {
                //let's check if we add or remove digable items (item id = 2)
                if(digObjectHasNext)
                {
                    // Digs use the same larger, smaller or equal rule; a larger incoming id
                    // removes the loaded dig.
                    long newId =  worldItem.getWorldItemId();
                    long oldId = digObject.GetId();
                    //sorting already set up, let's compare
                    if(newId > oldId)
                    {
                        digObjectsListIterator.remove();
                        if(digObjectsListIterator.hasNext())
                            digObject = digObjectsListIterator.next();
                        else
                            digObjectHasNext = false;
                    }
                    else if(newId < oldId)
                    {
                        //add the new dig
                        digObjectsListToAdd.add(new DigObject(new GeoPoint(worldItem.getLatitude(), worldItem.getLongitude()), newId, worldItem.getSecondsToDeletion()));
                        if(worldItemsIterator.hasNext())
                            worldItem = worldItemsIterator.next();
                        else
                            worldItemsHasNext = false;
                    }
                    else
                    {
                        //same dig, keep it
                        if(digObjectsListIterator.hasNext())
                            digObject = digObjectsListIterator.next();
                        else
                            digObjectHasNext = false;
                        if(worldItemsIterator.hasNext())
                            worldItem = worldItemsIterator.next();
                        else
                            worldItemsHasNext = false;
                    }
                }
                else
                {

                    while(worldItemsHasNext  && worldItem.getItemId() == 2)
                    {
                        DigObject newDigObject = new DigObject(new GeoPoint(worldItem.getLatitude(), worldItem.getLongitude()), worldItem.getWorldItemId(), worldItem.getSecondsToDeletion());
                        digObjectsListToAdd.add(newDigObject);
                        if(worldItemsIterator.hasNext())
                            worldItem = worldItemsIterator.next();
                        else
                            worldItemsHasNext = false;
                    }
                    break;
                }

            }

            //we now have to merge all the new items
            while(worldItemsHasNext)
            {
                    // The item merge repeats the rule for non-dig entries, and removed items are
                    // recycled.
                    if(itemObjectHasNext)
                    {
                        long oldId = itemObject.GetId();
                        long newId =  worldItem.getWorldItemId();
                        //sorting already set up, let's compare

                        if(newId > oldId)
                        {
                            //remove the old item
                            itemObjectsListIterator.remove();
                            itemObject.Recycle();

                            if(itemObjectsListIterator.hasNext())
                                itemObject = itemObjectsListIterator.next();
                            else
                                itemObjectHasNext = false;
                        }
                        else if(newId < oldId)
                        {
                            //add the new item
                            itemObjectsListToAdd.add(new ItemObject(worldItem, false));
                            if(worldItemsIterator.hasNext())
                                worldItem = worldItemsIterator.next();
                            else
                                worldItemsHasNext = false;
                        }
                        else
                        {
                            //same item, keep it
                            if(itemObjectsListIterator.hasNext())
                                itemObject = itemObjectsListIterator.next();
                            else
                                itemObjectHasNext = false;
                            if(worldItemsIterator.hasNext())
                                worldItem = worldItemsIterator.next();
                            else
                                worldItemsHasNext = false;
                        }
                    }
                    else
                    {

                        while(worldItemsHasNext  )
                        {
                            itemObjectsListToAdd.add(new ItemObject(worldItem, false));
                            if(worldItemsIterator.hasNext())
                                worldItem = worldItemsIterator.next();
                            else
                                worldItemsHasNext = false;
                        }
                        break;
                    }
            }

        }

            //remove all the remaining dig object
        while(digObjectHasNext )
        {
            // Loaded digs left after the walk are missing from the reply and removed. An empty
            // item list therefore removes every dig and item.
            digObjectsListIterator.remove();
            if(digObjectsListIterator.hasNext())
                digObjectsListIterator.next();
            else
                digObjectHasNext = false;

        }

        // New digs and items are appended after the walks, so the iterators above stay valid.
        for(i=0; i<digObjectsListToAdd.size(); i++)
        {
            m_digObjectsList.add(digObjectsListToAdd.get(i));
        }
        digObjectsListToAdd.clear();


        //remove all the remaining item objects
        while(itemObjectHasNext )
        {
            itemObjectsListIterator.remove();
            itemObject.Recycle();
            if(itemObjectsListIterator.hasNext())
                itemObject = itemObjectsListIterator.next();
            else
                itemObjectHasNext = false;

        }
        for(i=0; i<itemObjectsListToAdd.size(); i++)
        {
            m_itemObjectsList.add(itemObjectsListToAdd.get(i));
        }

        m_needToSort = true;

    }
    /**
     * The player's HP is read as already updated, so the gain is current HP minus
     * previousTargetHp. A gain of zero or less becomes -1 and leaves HP out of the pop-up; for
     * example 40 to 70 shows +30 HP. A resuscitation requests a resort and lets the dead dialog
     * show again.
     */
    public void OnPlayerUseSpell(UseSpellResponse useSpellResponse, MultiBearingGameObject userGameObject, MultiBearingGameObject targetGameObject ,int previousTargetHp, long currentTimeMilliseconds)
    {

        int hp = -1;
        if(userGameObject != null && useSpellResponse.hasNewHp())
        {

            int newHp = userGameObject.GetHp();
            hp = newHp - previousTargetHp;
            if(hp <= 0)
                hp = -1;
            if(useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION)
            {
                m_needToSort = true;
                if(userGameObject.GetType() == GameObject.Type.PLAYER)
                    m_deadDialogShown = false;
            }

        }
        onUseSpell(useSpellResponse, userGameObject, targetGameObject, hp, currentTimeMilliseconds);
    }
    /**
     * Stores the new HP first and then computes the gain the same way; 55 to 80 gives +25.
     */
    public void OnUserUseSpell(UseSpellResponse useSpellResponse, MultiBearingGameObject userGameObject, MultiBearingGameObject targetGameObject, long currentTimeMilliseconds)
    {

        int hp = -1;
        if(userGameObject != null && useSpellResponse.hasNewHp())
        {
            int previousTargetHp = userGameObject.GetHp();
            userGameObject.SetHp(useSpellResponse.getNewHp(), currentTimeMilliseconds);
            int newHp = userGameObject.GetHp();
            hp = newHp - previousTargetHp;
            if(hp <= 0)
                hp = -1;
            if(useSpellResponse.getSpellType().getType() == SpellType.SpellTypeEnum.RESUSCITATION)
            {
                m_needToSort = true;
                if(userGameObject.GetType() == GameObject.Type.PLAYER)
                    m_deadDialogShown = false;
            }

        }
        onUseSpell(useSpellResponse, userGameObject, targetGameObject, hp, currentTimeMilliseconds);
    }

	/**
	 * A reply with a digger id covers someone else's dig: the digger loses 1 EP locally, a one-day
	 * mark is placed, and sounds play. Otherwise it answers the player's own dig. If the progress
	 * animation shows, found items make it finish on the next tick and the reply is applied in the
	 * callback. Without the animation, error replies are dropped.
	 */
	public void OnDigResponse(DigResponse digResponse,
							  long timeStamp)
	{
		if (digResponse.hasDiggerId())
		{
			if (false == digResponse.hasError())
			{
				UserObject user = GetUserObject(digResponse.getDiggerId());
				if (null != user)
				{
					user.AddEp(-DIG_EP_COST,
							   timeStamp);
				}
				
				// Local dig marks have id -1 and a lifetime of 86400 seconds, which is one day.
				DigObject digObject = new DigObject(new GeoPoint(digResponse.getLatitude(),
																 digResponse.getLongitude()),
													-1L,
													86400L);
				m_digObjectsList.add(digObject);
				
				Vector<WorldItem> items = digResponse.getItems();
				if (items.size() > 0)
				{
					for (WorldItem item : items)
					{
						PlayGameViewSound(R.raw.itemfound,
										  false,
										  digObject.GetGeoPoint(),
										  false);
						AddItemObject(new ItemObject(item,
												     true));						
						// The hot spot whose id matches the found item's world item id is removed.
						removeHotSpotObject(item.getWorldItemId());
					}
				}
				else
				{
					// play sound (someone else did)
					PlayGameViewSound(R.raw.dig,
							  		  false,
							  		  digObject.GetGeoPoint(),
							  		  false);
				}
			}
		}
		else if (m_progressAnimation.IsVisible())
		{
			if (digResponse.getItems().size() > 0)
			{
				// Found items end the animation on the next tick; otherwise it runs to its own
				// end.
				m_progressAnimation.SetFinishNextTick();
			}
			
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
			{
				@Override
				public void OnFinish()
				{
					if (digResponse.hasError())
					{
						// Touch is re-enabled for any error. Only "not enough ep" also shows
						// dialog 2.
						m_touchEnabled = true;
						m_gameFrameView.SetTouchEnabled(true);
						// Only the exact error text "not enough ep" opens dialog 2; any error
						// turns touch back on.
						if ("not enough ep".equals(digResponse.getError()))
						{
							ShowDialog(2);
						}
					}                    
	                else
	                {
	                	if (digResponse.getItems().size() <= 0)
	                	{
	                		// nothing found, play the plain dig sound
	                		PlayGameViewSound(R.raw.dig,
	                						  false,
	                						  null,
	                						  false);
	                	}
	                
	                    handleDigResponse(digResponse,
	                    				  timeStamp);
	                }
				}
			});
		}
        else
        {
        	if (false == digResponse.hasError())
        	{
        		handleDigResponse(digResponse,
        						  timeStamp);
        	}
        }
	}
	
	/**
	 * Turns touch back on. On success it adds a mark, then either spawns the found items with 1 XP
	 * and achievements and switches back to cursor mode, or shows a distance pop-up.
	 */
	private void handleDigResponse(DigResponse digResponse,
			   long timeStamp)
	{
		m_touchEnabled = true;
		m_gameFrameView.SetTouchEnabled(true);
		if (digResponse.hasError())
        {
    		FlurryUtil.OnError("Dig", "Failed to dig", "GameView");
        }
        else
        {
    		Map<String, String> map = FlurryUtil.GetClearedMap();
        	DigObject digObject = new DigObject(new GeoPoint(digResponse.getLatitude(),
                                                             digResponse.getLongitude()),
                                                -1L,
                                                86400L);
            m_digObjectsList.add(digObject);
            
            // The pop-up point sits half a dig-mark height above the dig point, converted through
            // view pixels.
            MapView.Projection p = m_mapView.getProjection();
            Rect screenRect = p.getScreenRect();
            GeoPoint g = digObject.GetGeoPoint();
    		Point point = new Point();
    		p.toMapPixels(g, point);
        	g = p.fromPixels(point.x - screenRect.left,
        					 (point.y - screenRect.top) - (digObject.GetScaledHeight() / 2));

            Vector<WorldItem> items = digResponse.getItems();
            if (items.size() != 0)
            {
    			map.put("Found item?", "true");
    			if (false == TutorialManager.GetInstance().IsRunning())
    			{
    				FlurryUtil.LogEvent("Dig",
    									map);
    			}
    			// A fresh map collects item names and amounts for the found-item event.
    			map = FlurryUtil.GetClearedMap();
                // treasure found!
                m_playerGameObject.AddXp(1 /* for finding a treasure */,
                						 timeStamp);
                for (WorldItem item : items)
                {
                    ItemObject itemObject = new ItemObject(item, true);
                    itemObject.SetIsGlowing(false);
                    
                    PlayGameViewSound(R.raw.itemfound,
                    				  false,
                    				  null,
                    				  true);

                    AddItemObject(itemObject);
                    map.put("Item name", itemObject.GetName());
                    if (true == item.hasAmount())
                    {
                        String amount = String.valueOf(item.getAmount());
                        AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.FIND_ITEM,
                        		 					 				  String.valueOf(item.getItemId()),
                        	 					 				  amount);
                        map.put("Amount", amount);
                    }
                    else
                    {
                        AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.FIND_ITEM,
                        							 				  String.valueOf(item.getItemId()));
                    }

                    removeHotSpotObject(item.getWorldItemId());
                }
        
                m_gameFrameView.GetBottomPanelView().SetButtonSelected(GameFrameView.State.CURSOR);
				if (false == TutorialManager.GetInstance().IsRunning())
				{
					FlurryUtil.LogEvent("Found an item.",
										map);         			        
				}
            }
            else
            {
            	String proximityFromItem;
                // treasure not found, warmer/colder
                int distanceToItem = digResponse.getDistanceToItem();
                // Distance bands in the reported units: 120 reads NOT_FAR, and 200 or more reads
                // VERY_FAR.
                if (distanceToItem < 50)
                {
                	proximityFromItem = Consts.VERY_CLOSE;
                }
                else if (distanceToItem < 100)
                {
                	proximityFromItem = Consts.CLOSE;
                }
                else if (distanceToItem < 150)
                {
                	proximityFromItem = Consts.NOT_FAR;
                }
                else if (distanceToItem < 200)
                {
                	proximityFromItem = Consts.FAR;
                }
                else
                {
                	proximityFromItem = Consts.VERY_FAR;
                }
                PopUpObject popUpObject = new PopUpObject(g,
                										  proximityFromItem);
                AddGameObject(true,
                			  popUpObject);

    			map.put("Found item?", "false");
    			map.put("Proximity from item", proximityFromItem);
    			if (false == TutorialManager.GetInstance().IsRunning())
    			{
    				FlurryUtil.LogEvent("Dig",
    									map);         			        
    			}
            }
            
            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.DIG);
        }
	}
	
	/**
	 * Follows the same pattern as the other replies: it waits for the progress animation, turns
	 * touch back on, then applies the reply.
	 */
	public void PickItemFinished(final PickItemResponse response)
	{
		if (m_progressAnimation.IsVisible())
		{
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						m_touchEnabled = true;
						m_gameFrameView.SetTouchEnabled(true);
						handlePickItemResponse(response);
					}
				}
			);
		}
		else
		{
			handlePickItemResponse(response);
		}
	}
	
	/**
	 * Gold is added straight to the player and animated by onPickGold, while any other item moves
	 * into the inventory with its own sound. Gold above 100000, or a total above it, is reported
	 * to FlurryUtil.OnGoldError but still added.
	 */
	private void handlePickItemResponse(PickItemResponse response)
	{
		Map<String, String> map = FlurryUtil.GetClearedMap();
		if (false == response.hasError())
        {
    		map.put("Success?", "true");
			if (response.hasGoldAmount())
			{
				int goldAmount = response.getGoldAmount();
				m_playerGameObject.AddGold(goldAmount);
				if (goldAmount > 100000)
				{
					FlurryUtil.OnGoldError("PickItemResponse.getGoldAmount()");
				}
				else if (m_playerGameObject.GetGold() > 100000)
				{
					FlurryUtil.OnGoldError("PickItemResponse.getGoldAmount() m_player.GetGold() > 100000");
				}
				
				onPickGold(response.getWorldItemId(),
				   		   response.getGoldAmount());
				map.put("Item name", "Gold");
				map.put("Amount", String.valueOf(goldAmount));
			}
			else
			{
				// move it from world item to player
				UserItem userItem = response.getUserItem();
				
				// in any case we need to remove the world item, hence calling this
				RemoveItemObject(response.getWorldItemId());
				
				if (null != userItem)
				{
					// now add it to the player
					m_playerGameObject.GetInventory().AddUserItem(userItem); 
					SpellInfo spellInfo = null;
					if (userItem.hasSpellInfo())
					{
						spellInfo = userItem.getSpellInfo();
					}
					int soundId = MediaManager.GetInstance().GetItemSound(userItem.getItemType().getItemType(),
																		  userItem.getAllowedItemSlot().getItemSlot(),
																		  spellInfo);
					MediaManager.GetInstance().PlaySound(soundId,
														 false,
														 null,
														 true);
					// item went to a real slot that isn't an icon slot:
					// drop the cached player dialog animation files
					int itemSlot = userItem.getItemSlot().getItemSlot();
					if (itemSlot != ItemSlot.ItemSlotEnum.EMPTY_SPOT &&
						itemSlot != ItemSlot.ItemSlotEnum.STORAGE &&
						itemSlot != ItemSlot.ItemSlotEnum.ONLINE_STORAGE &&
						false == m_playerGameObject.GetInventory().CheckIfItemIsIcon(itemSlot))
					{
						ResourceManager.GetInstance().DeletePlayerDialogAnimsFiles();
					}
					map.put("Item name", StringTable.GetInstance().GetString(userItem.getName()));
				}
			}
        }
        else
        {
            // display error
        	String error = response.getError();
        	// Errors are compared without regard to case. For "already picked" and "doesn't exist"
        	// the item is also removed from the map; a full storage keeps it, and other texts show
        	// nothing.
        	if (error.equalsIgnoreCase("No free slot found in storage."))
        	{
        		TQToast.Show(getResources().getString(R.string.pick_item_full_storage_error),
        					 R.raw.error);
        	}
        	else if (error.equalsIgnoreCase("Item already picked."))
        	{
        		TQToast.Show(getResources().getString(R.string.pick_item_already_picked_error),
        					 R.raw.error);
        		RemoveItemObject(response.getWorldItemId());
        	}
        	else if (error.equalsIgnoreCase("Item doesn't exist."))
        	{
        		TQToast.Show(getResources().getString(R.string.pick_item_not_exists_error),
        					 R.raw.error);
        		RemoveItemObject(response.getWorldItemId());
        	}
    		map.put("Success?", "false");
    		map.put("Error", error);
        }
		if (false == TutorialManager.GetInstance().IsRunning())
		{
			FlurryUtil.LogEvent("Pick item.",
								map);         			        
		}
	}
	
	public void DismissLastQuickAction()
	{
		if (null != m_lastQuickAction)
		{
			m_lastQuickAction.dismiss();
		}
	}
	
	/**
	 * The ScanObject is built before any wait, so its point is fixed at receipt. Fog, hot spots,
	 * creatures, the achievement and the log all follow, after the animation when it is visible.
	 */
	public void ScanFinished(final ScanResponse scanResponse)
	{
		final ScanObject scanObject = new ScanObject(new GeoPoint(scanResponse.getLatitude(),
																  scanResponse.getLongitude()),
													 true);
		if (m_progressAnimation.IsVisible())
		{
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						m_touchEnabled = true;
						m_gameFrameView.SetTouchEnabled(true);
						m_scanObjectsList.add(scanObject);
						DrawFog();
						int numOfHotSpots = addHotSpots(scanResponse.getScanItemsResponse().getHotSpots());
						int numOfCreatures = addScanCreatures(scanResponse.getScanCreaturesResponse().getCreatures());
			            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN);
			            logFlurryScan(numOfHotSpots,
			            			  numOfCreatures);
					}
				}
			);
		}
		else
		{
			m_scanObjectsList.add(scanObject);
			DrawFog();
	        int numOfHotSpots = addHotSpots(scanResponse.getScanItemsResponse().getHotSpots());
	        int numOfCreatures = addScanCreatures(scanResponse.getScanCreaturesResponse().getCreatures());
            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN);
            logFlurryScan(numOfHotSpots,
            			  numOfCreatures);
		}
	}
	
	/**
	 * Logging is skipped during the tutorial.
	 */
	private void logFlurryScan(int numOfHotSpots,
							   int numOfCreatures)
	{
		if (false == TutorialManager.GetInstance().IsRunning())
		{
			Map<String, String> map = FlurryUtil.GetClearedMap();
			map.put("Number of hot spots", String.valueOf(numOfHotSpots));
			map.put("Number of creatures", String.valueOf(numOfCreatures));
			FlurryUtil.LogEvent("Scan.", map);         			        
		}			
	}
	
	/**
	 * Like ScanFinished but with hot spots only. The ScanObject flag is true here, as in
	 * ScanFinished, and false for creature scans.
	 */
	public void ScanItemsFinished(final ScanItemsResponse scanItemsResponse)
	{
		final ScanObject scanObject = new ScanObject(new GeoPoint(scanItemsResponse.getLatitude(),
																  scanItemsResponse.getLongitude()),
													 true);
		if (m_progressAnimation.IsVisible())
		{
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
				{
					@Override
					public void OnFinish()
					{
						m_touchEnabled = true;
						m_gameFrameView.SetTouchEnabled(true);
						m_scanObjectsList.add(scanObject);
						DrawFog();
						addHotSpots(scanItemsResponse.getHotSpots());
			            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN_ITEMS);
					}
				}
			);
		}
		else
		{
			m_scanObjectsList.add(scanObject);
			DrawFog();
	        addHotSpots(scanItemsResponse.getHotSpots());
            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN_ITEMS);
		}
	}
	
	/**
	 * For the player, the cloaking timer text is logged before it is set to zero. With the
	 * progress animation showing, the invisibility sound also plays and touch returns; without it,
	 * only the state and timer are reset.
	 */
	public void OnStopInvisibilityResponse(StopInvisibilityResponse stopInvisibilityResponse)
	{
		int userId = stopInvisibilityResponse.getUserId();
		
		if (userId == m_playerGameObject.GetId())
		{
			if (false == TutorialManager.GetInstance().IsRunning())
			{
				Map<String, String> map = FlurryUtil.GetClearedMap();
				map.put("Cloaking remaining time", m_gameFrameView.GetCloakingTimerString());
				FlurryUtil.LogEvent("Stop cloaking spell.", map);         			        
			}
			if (m_progressAnimation.IsVisible())
			{
				m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
					{
						@Override
						public void OnFinish()
						{
							PlayGameViewSound(R.raw.invisibility,
											  false,
											  null,
											  true);
							m_playerGameObject.SetInvisible(0L);
							m_touchEnabled = true;
							m_gameFrameView.SetTouchEnabled(true);
					        
					        m_gameFrameView.SetCloakingTimer(0L);
						}
					}
				);
			}
			else
			{
				m_playerGameObject.SetInvisible(0L);
				m_gameFrameView.SetCloakingTimer(0L);
			}
		}
		else
		{
			UserObject user = GetUserObject(userId);
			if (null != user)
			{
				user.SetInvisible(0L);
				PlayGameViewSound(R.raw.invisibility,
						  		  false,
						  		  user.GetGeoPoint(),
						  		  false);
			}
			m_gameFrameView.OnUserStopInvisibility(userId);
		}
	}
    
    /**
     * Asks every marker to recompute its screen position.
     */
    public void UpdateEnemiesPosition()
    {
        if (false == m_enemyObjectsList.isEmpty())
        {
            Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
    		while (iter.hasNext())
    		{
    			iter.next().SetPosition();
    		}
        }
    }
    
    /**
     * Recycles and removes every marker.
     */
    public void RemoveAllEnemiesObjects()
    {
        if (false == m_enemyObjectsList.isEmpty())
        {
            Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
    		while (iter.hasNext())
    		{
    			EnemyObject enemyObject = iter.next();
				iter.remove();
				enemyObject.Recycle();
    		}
        }
    }
    
    /**
     * Returns the first marker with this type and id, or null.
     */
    private EnemyObject getEnemyObject(GameObject.Type type, long id)
    {
        if (false == m_enemyObjectsList.isEmpty())
        {
            Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
    		while (iter.hasNext())
    		{
    			EnemyObject enemyObject = iter.next();
    			if (enemyObject.GetType() == type &&
    				enemyObject.GetId() == id)
    			{
    				return enemyObject;
    			}
    		}
        }
    	return null;
    }
    
    /**
     * Removes and recycles the first matching marker only.
     */
    private void removeEnemyObject(GameObject.Type type, long id)
    {
        if (false == m_enemyObjectsList.isEmpty())
        {
            Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
    		while (iter.hasNext())
    		{
    			EnemyObject enemyObject = iter.next();
    			if (enemyObject.GetType() == type &&
    				enemyObject.GetId() == id)
    			{
    				iter.remove();
    				enemyObject.Recycle();
    				return;
    			}
    		}
        }
    }
    
    /**
     * Nothing is recorded while the tutorial runs. Elves get an icon from gender and race, while
     * creatures (gender or race -1) get "images/icons/creatures/" plus the image id, so image 17
     * gives "images/icons/creatures/17". Callers check getEnemyObject first to avoid duplicates.
     */
    private void setEnemyObject(GameObject.Type type, long id, GeoPoint geoPoint, int gender, int race, int imageId, long colorOverlay, int hslModifier)
    {
    	if (false == TutorialManager.GetInstance().IsRunning())
    	{
	    	String iconStr;
	        if (-1 != gender &&
	        	-1 != race)
	        {
	        	iconStr = Consts.GetElfIconString(gender, race);
	        }
	        else // for monsters
	        {
	        	iconStr = "images/icons/creatures/" + imageId;
	        }
	        EnemyObject enemyObject = new EnemyObject(m_gameFrameView,
	        										  type,
	        										  id,
	        										  geoPoint,
	        										  iconStr,
	        										  colorOverlay,
	        										  hslModifier);
	    	m_enemyObjectsList.add(enemyObject);
    	}
    }
    
    /**
     * Applies a spell reply to the caster and the target. EP gains are shown only when positive
     * (45 to 50 shows +5 EP). The energy cost shows as a pop-up when positive and is deducted
     * after the new EP is set. A teleport whose target lies outside the viewport fades out a
     * caster that is not in combat.
     */
    private void onUseSpell(UseSpellResponse useSpellResponse,
    						MultiBearingGameObject userGameObject,
    						MultiBearingGameObject targetGameObject,
    						int hp,
    						long timeStamp)
    {
		int ep = -1;
		int xp = -1;
		
		if (null != userGameObject)
		{
	    	// update ep if we got it 
	    	if (true == useSpellResponse.hasNewEp())
	    	{
	    		int oldEp = userGameObject.GetEp();
	    		userGameObject.SetEp(useSpellResponse.getNewEp(),
	    						     timeStamp);
	    		int newEp = userGameObject.GetEp();	    		
    			ep = newEp - oldEp;
	    		ep = ep > 0 ? ep : -1;
	    	}
	    	if (true == useSpellResponse.hasXp())
	    	{
	    		xp = useSpellResponse.getXp();
	    		
	    		// let the player know he got xp
	    		if (userGameObject == m_playerGameObject)
	    		{
		    		m_playerGameObject.AddXp(xp,
		    								 timeStamp);
	    		}
	    	}
	    	
	    	if (hp != -1 ||
	    		ep != -1 ||
	    		xp != -1)
	    	{
	    		AddGameObject(true,
	    					  makeRewardPopUp(userGameObject.GetGeoPoint(),
	    									  userGameObject.GetScaledHeight(),
	    									  false,
	    									  xp,
	    									  ep,
	    									  hp));
	    	}
	    	
	    	if (useSpellResponse.hasEnergyCost())
	    	{
	    		int energyCost = useSpellResponse.getEnergyCost();
	    		if (energyCost > 0)
	    		{
			    	AddGameObject(true,
			    				  MakeEPDecrementPopUp(userGameObject.GetGeoPoint(),
			    						  			   energyCost,
			    						  			   userGameObject.GetScaledHeight()));
	    		}
		    	userGameObject.AddEp(-useSpellResponse.getEnergyCost(),
		    						 timeStamp);
	    	}
	    	
	    	if (useSpellResponse.hasOpUntil())
	    	{
	    		int spellTypeEnum = useSpellResponse.getSpellType().getType();
	    		
		    	if (spellTypeEnum == SpellType.SpellTypeEnum.INVISIBILITY)
		    	{
		    		userGameObject.SetInvisible(useSpellResponse.getOpUntil());
		    	}
		    	else if (spellTypeEnum == SpellType.SpellTypeEnum.TELEPORTATION)
		    	{
		    		double latitude = useSpellResponse.getTargetLatitude();
		    		double longitude = useSpellResponse.getTargetLongitude();
		    		
		    		if (true == IsOutOfRegisterViewPort(latitude,
		    								  		    longitude) &&
		    			false == userGameObject.IsInCombat())
		    		{	    			
		    			userGameObject.FadeOutToRemove();
		    		}
		    		else
		    		{
		    			userGameObject.TeleportToNewLocation(new GeoPoint(latitude,
		    				  											  longitude),
		    				     								 useSpellResponse.getOpUntil());
		    		}
		    	}
	    	}
		}
    	
		if (null != targetGameObject &&
			true == useSpellResponse.hasTargetNewHp())
    	{
    		int newHp = useSpellResponse.getTargetNewHp();
    		// hpDiff is read before SetHp stores newHp, so the damage pop-up appears whenever the
    		// HP changes.
    		int hpDiff = newHp - targetGameObject.GetHp();
    		targetGameObject.SetHp(newHp,
								   timeStamp);
    		
			if (hpDiff != 0)
			{
				AddGameObject(true,
							  makeDamagePopUp(targetGameObject.GetGeoPoint(),
											  hpDiff,
											  targetGameObject.GetScaledHeight()));
			}
    	}
    }
    
	/**
	 * Hot spot ids are world item ids. The second loop removes every entry in m_gameObjectsList
	 * whose id matches, whatever its type.
	 */
	private void removeHotSpotObject(long id)
	{
		boolean found = false;
		int size = m_hotSpotObjectsList.size();
		for (int i = 0; i < size; i++)
		{
			if (m_hotSpotObjectsList.get(i).GetId() == id)
			{
				m_hotSpotObjectsList.remove(i);
				found = true;
				break;
			}
		}
		
		// also drop the matching objects from the game objects list
		if (found)
		{
			Iterator<GameObject> iter = m_gameObjectsList.iterator();
			while (iter.hasNext())
			{
				if (iter.next().GetId() == id)
				{
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Returns only the count of newly added spots, and plays one sound per new spot.
	 */
	private int addHotSpots(Vector<HotSpot> hotSpots)
	{
		int numOfHotSpots = 0;
		if (null != hotSpots &&
			hotSpots.size() > 0)
		{
			for (HotSpot hotSpot : hotSpots)
			{
				// skip hot spots we already show
				if (false == IsHotSpotExists(hotSpot.getWorldItemId()))
				{
					AddGameObject(true,
								  new HotSpotObject(new GeoPoint(hotSpot.getLatitude(),
										  						 hotSpot.getLongitude()),
										  			hotSpot.getRadius(),
										  			hotSpot.getWorldItemId(),
										  			hotSpot.getSecondsToDeletion()));
					PlayGameViewSound(R.raw.hot_spot,
									  false,
									  null,
									  true);
					numOfHotSpots++;
				}
			}
		}
		return numOfHotSpots;
	}

	/**
	 * Like the other scans: the ScanObject is made at receipt, then fog and creatures are applied
	 * after the animation when it shows.
	 */
	public void ScanCreaturesFinished(ScanCreaturesResponse response)
	{	
		final ScanObject scanObject = new ScanObject(new GeoPoint(response.getLatitude(), response.getLongitude()), false);
		if(m_progressAnimation.IsVisible())
		{
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener() {
				
				@Override
				public void OnFinish() {
					m_touchEnabled = true;
					m_gameFrameView.SetTouchEnabled(true);
					// add this scan object to the list
					m_scanObjectsList.add(scanObject);
					// redraw the fog
					DrawFog();
					// add the found creatures to the creatures list
					addScanCreatures(response.getCreatures());
					
					AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN_CREATURES);
				}
			});
		}
		else
		{
			// add this scan object to the list
			m_scanObjectsList.add(scanObject);
			// redraw the fog
			DrawFog();
			// add the found creatures to the creatures list
			addScanCreatures(response.getCreatures());
			
			AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.SCAN_CREATURES);
		}
	}

	/**
	 * Scanned creatures are marked persistent, so viewport merges keep them while they are inside
	 * the viewport. The returned count also includes creatures skipped for an expired deletion
	 * time.
	 */
	private int addScanCreatures(Vector<WorldCreature> worldCreatures)
	{
		int amount = 0;
		if (worldCreatures != null && worldCreatures.size() > 0)
		{
			for (WorldCreature creature : worldCreatures)
			{
				long id = creature.getWorldCreatureId();
				if (!IsWorldCreatureExists(id))
				{
					if (creature.getSecondsToDeletion() > 0)
					{
						WorldCreatureObject creatureObject = new WorldCreatureObject(creature);
						creatureObject.SetPersistent(true);
						AddGameObject(true, creatureObject);

						if (m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE)
						{
							if (m_gameFrameView.GetCurrentDialogGameObjectId() == id)
							{
								m_gameFrameView.UpdateDialogGameObject(creatureObject);
							}
						}
					}
					amount++;
				}
			}
		}
		return amount;
	}	

	/**
	 * Multitouch gets each event first. When it consumes the event, taps are blocked for 200 ms
	 * worth of ticks. While touch is off, events are still consumed, so the map underneath
	 * receives none.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (m_touchEnabled)
		{
			if (m_multiTouchController.onTouchEvent(event))
			{
				m_multitouchDelay = 200;
			}
			else
			{
				return m_gameViewGestureDetector.onTouchEvent(event);
			}
		}
		return true;
	}
	
	public void SetIsScrolling(boolean isScrolling)
	{
		m_isScrolling = isScrolling;
	}	
	
	/**
	 * Example: a cost of 25 gives "-25 EP", shown labelOffset pixels above the point.
	 */
	public PopUpObject MakeEPDecrementPopUp(GeoPoint destinationGeoPoint, int destEP, int labelOffset)
	{
		Point screenCoords = new Point();
		m_projection = m_mapView.getProjection();
		m_screenRect = m_projection.getScreenRect();

		m_projection.toMapPixels(destinationGeoPoint, screenCoords);
		GeoPoint geoPoint = m_projection.fromPixels(screenCoords.x - m_screenRect.left, screenCoords.y - m_screenRect.top - labelOffset);
		m_stringBuilder.delete(0, m_stringBuilder.length());
		m_stringBuilder.append("-").append(destEP).append(" EP");
		PopUpObject popUpObject = new PopUpObject(geoPoint, m_stringBuilder.toString());
		popUpObject.SetColor(Consts.NEGATIVE_COLOR);
		return popUpObject;
	}
	
	/**
	 * On a size change, the progress animation is centred and the dark layer is stretched to the
	 * new bounds. The fog bitmap is created only if the view is shown and none exists yet. An
	 * OutOfMemoryError is logged and leaves the fog null, which turns off fog drawing.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			m_progressAnimation.SetPosition((right - left) / 2, (bottom - top) / 2);
			try
			{
				if(this.isShown() && m_fogOverlay == null)
				{
					m_fogOverlay = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888); 
					m_fogCanvas = new Canvas(m_fogOverlay);
					DrawFog();
				}
			}
			catch(OutOfMemoryError e)
			{
				FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - failed to create m_fogOverlay bitmap. trying to load again after 1 second " + ExceptionUtil.GetStackTraceString(e), "GameView");
				System.gc();
			}
			m_darkLayerRect.set(left, top, right, bottom);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Going GONE frees the fog and dark-layer bitmaps. LoadFogAndDarkLayer must be called before
	 * they are drawn again.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		if (getVisibility() != visibility)
		{
			super.setVisibility(visibility);
			
			if (GONE == visibility)
			{	
				// make sure we free the memory
				// free fog overlay bitmap
				if (m_fogOverlay != null)
				{
					m_fogOverlay.recycle();
					m_fogOverlay = null;
					m_fogCanvas = null;
				}
				
				if (m_darkLayer != null)
				{
					m_darkLayer.recycle();
					m_darkLayer = null;
				}
			}
		}
	}
	
	/**
	 * Creates the fog bitmap at the view size if needed and reloads the dark layer. Each gets one
	 * retry after 1000 ms on failure, and the retry runs only while the view is shown.
	 */
	public void LoadFogAndDarkLayer()
	{
		try
		{
			if(m_fogOverlay == null)
			{
				m_fogOverlay = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); 
				m_fogCanvas = new Canvas(m_fogOverlay);
			}
			
			if (m_mapView.getZoomLevel() > 13)
			{
				DrawFog();
			}
		}
		catch(OutOfMemoryError e)
		{
			FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - failed to create m_fogOverlay bitmap. trying to load again after 1 second " + ExceptionUtil.GetStackTraceString(e), "GameView");
			System.gc();
			GameActivity.m_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(isShown())
					{
						try
						{
							m_fogOverlay = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); 
							m_fogCanvas = new Canvas(m_fogOverlay);
							if (m_mapView.getZoomLevel() > 13)
							{
								DrawFog();
							}
						}
						catch(OutOfMemoryError e)
						{
							FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - m_fogOverlay - failed to create fog bitmap for the second time " + ExceptionUtil.GetStackTraceString(e), "GameView");
							System.gc();
						}
					}
				}
			}, 1000);
		}
		if (ResourceManager.GetInstance().GetDensityScaleFactor() < 1.0d)
		{
			m_darkLayer = m_resourceManager.LoadImage(R.drawable.dark_layer);
		}
		else
		{
			m_darkLayer = m_resourceManager.LoadImageWithoutScale(R.drawable.dark_layer);
		}
		if(m_darkLayer == null)
		{
			FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - failed to create m_darkLayer bitmap. trying to load again after 1 second", "GameView");
			GameActivity.m_handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(isShown())
					{
						if (ResourceManager.GetInstance().GetDensityScaleFactor() < 1.0d)
						{
							m_darkLayer = m_resourceManager.LoadImage(R.drawable.dark_layer);
						}
						else
						{
							m_darkLayer = m_resourceManager.LoadImageWithoutScale(R.drawable.dark_layer);
						}
						if(m_darkLayer == null)
						{
							FlurryUtil.OnError("Out of memory.", "LoadFogAndDarkLayer() - m_darkLayer - failed to create layer bitmap for the second time", "GameView");
						}
					}
				}
			}, 1000);
		}
	}

	/**
	 * shapeScale follows the pinch. Growing with diffs 30 and 20 gives 1 + 50/100 = 1.5, and
	 * shrinking with the same diffs gives 1 - 50/500 = 0.9.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		boolean creaturesNeedToBeUpdated = false;
		
		m_multitouchScale = m_mapView.GetMultiTouchScale();
		m_projection = m_mapView.getProjection();
		m_screenRect = m_projection.getScreenRect();		

		int zoomLevel = m_mapView.getZoomLevel();

		float shapeScale = 1.0f;
		if (m_multitouchScale > 1.0f)
		{
			shapeScale += (m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 100f;
		}
		else if (m_multitouchScale < 1.0f)
		{
			shapeScale -= (m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 500f;
		}

		// Below zoom 14 only region stats and the teleport circle are drawn.
		if (zoomLevel > 13)
		{
			// draw fog
			if (m_fogOverlay != null)
			{
				// The fog is redrawn every frame during a scroll or pinch and once more after it
				// ends. The end of either also refreshes the marker distances below.
				if (m_isScrolling)
				{
					DrawFog();
					// check if scrolling finished
					if (m_mapView.getScroller().isFinished())
					{
						creaturesNeedToBeUpdated = true;
						m_isScrolling = false;
						m_gameFrameView.OnMapScrolled();
					}
				}
				else if (m_multitouchScale != 1.0f)
				{
					m_multitouchScaleFlag = true;
					DrawFog();
				}
				else if (m_multitouchScaleFlag)
				{
					DrawFog();
					m_multitouchScaleFlag = false;
					creaturesNeedToBeUpdated = true;
				}
				
				canvas.drawBitmap(m_fogOverlay, 0, 0, m_fogPaint);
			}
		
			// draw action radius
			if (m_drawActionRadius)
			{
				drawActionRadius(canvas, shapeScale);
			}
			
			// draw hot spots
			int size = m_hotSpotObjectsList.size();
			if (size > 0)
			{
				m_radiusRect.setEmpty();
				for (int i = 0; i < size; i++)
				{
					HotSpotObject hotSpotObject = m_hotSpotObjectsList.get(i);
					GeoPoint gp = hotSpotObject.GetGeoPoint();
					if (gp != null)
					{
						double lat = gp.GetLatitude();
						double radius = hotSpotObject.GetRadius();
						// The hot spot ring is drawn 25 m wider than its radius.
						radius += 25;
						
						float radiusMax = m_projection.metersToEquatorPixels(lat, (float) radius, m_mapView.getMaxZoomLevel());
						float radiusMin = m_projection.metersToEquatorPixels(lat, (float) radius, 14);
						// The pixel radius is clamped between its size at zoom 14 and at maximum
						// zoom, so the ring neither vanishes nor explodes during a pinch.
						float radiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, (float) radius)));
						
						m_projection.toMapPixels(gp, m_curScreenPoint);
						
						if (m_multitouchScale != 1.0f)
						{
							setPosition(m_curScreenPoint);
							if (shapeScale < 1.0f)
							{
								radiusPixels = Math.max(radiusMin, Math.min(radiusMax, 0.8f * shapeScale * m_projection.metersToEquatorPixels(lat, (float) radius)));
							}
						}

						int curScreenX = m_curScreenPoint.x - m_screenRect.left;
						int curScreenY = m_curScreenPoint.y - m_screenRect.top;
						
						// skip when off screen or when covering the whole screen
						float left = curScreenX - radiusPixels;
						float right = curScreenX + radiusPixels;
						float top = curScreenY - radiusPixels;
						float bottom = curScreenY + radiusPixels;
						
						// Skipped when fully off screen, or when it covers the whole screen and no
						// edge would show.
						if (left > GameActivity.m_width || right < 0 || top > GameActivity.m_height || bottom < 0
								|| (left < 0 && right > GameActivity.m_width && top < 0 && bottom > GameActivity.m_height))
						{
							continue;
						}
						
						// Ring count, for example: maximum zoom 18 at zoom 16 gives 10 - 2 = 8
						// rings, and 9 or more levels below gives 1.
						int depth = Math.max(1, 10 - (m_maxZoomLevel - m_mapView.getZoomLevel()));
						drawRectangle(canvas, left, top, right, bottom, HOT_SPOT_COLOR, depth);
						
					}
				}
			}
			
			// draw arena 
			size = m_arenaObjectsList.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					ArenaObject arenaObject = m_arenaObjectsList.get(i);
					GeoPoint gp = arenaObject.GetGeoPoint();
					if (gp != null)
					{
						double lat = gp.GetLatitude();
						m_projection.toMapPixels(gp, m_curScreenPoint);
						
						// Arena half sizes in metres are converted to pixels, clamped only while
						// pinching.
						float longRadiusPixels = arenaObject.GetHalfWidth();
						float latRadiusPixels = arenaObject.GetHalfHeight();
						
						if (m_multitouchScale != 1.0f)
						{
							setPosition(m_curScreenPoint);
							
							float radiusMax = m_projection.metersToEquatorPixels(lat, longRadiusPixels, m_mapView.getMaxZoomLevel());
							float radiusMin = m_projection.metersToEquatorPixels(lat, longRadiusPixels, 14);
							longRadiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, longRadiusPixels)));
							
							radiusMax = m_projection.metersToEquatorPixels(lat, latRadiusPixels, m_mapView.getMaxZoomLevel());
							radiusMin = m_projection.metersToEquatorPixels(lat, latRadiusPixels, 14);
							latRadiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, latRadiusPixels)));
						}
						else
						{
							int zoomLevel2 = m_mapView.getZoomLevel();
							longRadiusPixels = m_projection.metersToEquatorPixels(lat, longRadiusPixels, zoomLevel2);
							latRadiusPixels = m_projection.metersToEquatorPixels(lat, latRadiusPixels, zoomLevel2);
						}
	
						int curScreenX = m_curScreenPoint.x - m_screenRect.left;
						int curScreenY = m_curScreenPoint.y - m_screenRect.top;
						
						// skip when off screen or when covering the whole screen
						float left = curScreenX - longRadiusPixels;
						float right = curScreenX + longRadiusPixels;
						float top = curScreenY - latRadiusPixels;
						float bottom = curScreenY + latRadiusPixels;
						
						if (left > GameActivity.m_width || right < 0 || top > GameActivity.m_height || bottom < 0
								|| (left < 0 && right > GameActivity.m_width && top < 0 && bottom > GameActivity.m_height))
						{
							continue;
						}
						
						int depth = Math.max(1, 10 - (m_maxZoomLevel - m_mapView.getZoomLevel()));
						drawRectangle(canvas, left, top, right, bottom, ARENA_COLOR, depth);
					}
				}
			}
			
			// draw dig "messages"
			size = m_digObjectsList.size();
			if (size > 0)
			{
				// Dig scale uses the first dig's width. A 50 m radius of 40 px against a width of
				// 80 gives a scale of min(0.5, 1) = 0.5.
				GameObject digObject = m_digObjectsList.get(0);
				int width = digObject.GetWidth();
				for (int i = 0; i < size; i++)
				{
					digObject = m_digObjectsList.get(i);
					GeoPoint gp = digObject.GetGeoPoint();
					if (gp != null)
					{
						double lat = gp.GetLatitude();
						
						float radiusMax = m_projection.metersToEquatorPixels(lat, 50.0f, m_mapView.getMaxZoomLevel());
						float radiusMin = m_projection.metersToEquatorPixels(lat, 50.0f, 14);
						float radiusPixels = Math.max(radiusMin, Math.min(radiusMax, shapeScale * m_projection.metersToEquatorPixels(lat, 50.0f)));
						
						double scale = Math.min(radiusPixels / (double) width, 1);
						digObject.SetScale(scale);
						drawObject(canvas, digObject, false);
					}
				}
			}

			// draw items
			boolean needToDrawItemsOnTop = false;
			// Items flagged for the top layer are held back and drawn after the game objects.
			size = m_itemObjectsList.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					ItemObject itemObject = m_itemObjectsList.get(i);
					if (!itemObject.IsDrawOnTopLayer())
					{
						drawObject(canvas, itemObject, true);
					}
					else
					{
						needToDrawItemsOnTop = true;
					}
				}
			}

			// draw game objects
			size = m_gameObjectsList.size();
			if (size > 0)
			{
				// Sorts with GameObject's own ordering, at most once per frame.
				if (m_needToSort)
				{
					Collections.sort(m_gameObjectsList);
					m_needToSort = false;
				}

				for (int i = 0; i < size; i++)
				{
					GameObject gameObject = m_gameObjectsList.get(i);
					drawObject(canvas, gameObject, true);
				}
			}
			
			// Second pass for items drawn above characters.
			if (needToDrawItemsOnTop)
			{
				size = m_itemObjectsList.size();
				if (size > 0)
				{
					for (int i = 0; i < size; i++)
					{
						ItemObject itemObject = m_itemObjectsList.get(i);
						if (itemObject.IsDrawOnTopLayer())
						{
							drawObject(canvas, itemObject, true);
						}
					}
				}
			}
			
			// draw pop ups
			size = m_popUpObjectsList.size();
			for (int i = 0; i < size; i++)
			{
				GameObject gameObject = m_popUpObjectsList.get(i);
				drawObject(canvas, gameObject, true);
			}
		}
		else
		{
			// At low zoom the end of a scroll is still detected, so the frame view is told.
			if (m_isScrolling)
			{
				// check if scrolling finished
				if (m_mapView.getScroller().isFinished())
				{
					m_isScrolling = false;
					m_gameFrameView.OnMapScrolled();
				}
			}
			
			// draw action radius
			if (m_drawActionRadius && m_gameFrameView.GetActionState() == GameFrameView.State.TELEPORT)
			{
				drawActionRadius(canvas, shapeScale);
			}
		
			// draw stats
			int size = m_regionStatsObjectsList.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					GameObject gameObject = m_regionStatsObjectsList.get(i);
					drawObject(canvas, gameObject, true);
				}
			}
		}
		
		// always draw the dark layer
		if(null != m_darkLayer && !m_darkLayer.isRecycled())
		{
			// Drawn at every zoom, stretched to the view bounds.
			canvas.drawBitmap(m_darkLayer, null, m_darkLayerRect, null);
		}
		
		// check if needs to draw enemies off screen
		if (!TutorialManager.GetInstance().IsRunning() && zoomLevel > 13 && m_enemyObjectsList.size() > 0)
		{
			// Markers appear only above zoom 13 outside the tutorial, between the top panel and
			// the screen bottom.
			int topBorder = m_gameFrameView.GetTopPanelVisibleHeight();
			int bottomBorder = GameActivity.m_height;
			long currentTime = System.currentTimeMillis();
			BoundingBoxE6 boundingBox = m_mapView.getBoundingBox();
			for (Iterator<EnemyObject> iter = m_enemyObjectsList.iterator(); iter.hasNext();)
			{
				EnemyObject enemyObject = iter.next();
				// Markers older than 120000 ms (two minutes) are removed here, so this expiry runs
				// only while this block runs.
				if (currentTime - enemyObject.GetTime() >= 120000L)
				{
					iter.remove();
					enemyObject.Recycle();
					continue;
				}
				
				if (creaturesNeedToBeUpdated)
				{
					enemyObject.UpdateDistance();
				}
				
				MultiBearingGameObject multiBearingGameObject = null;
				if (enemyObject.GetType() == GameObject.Type.CREATURE)
				{
					multiBearingGameObject = m_creaturesIndexMap.get(enemyObject.GetId());
				}
				else
				{
					multiBearingGameObject = m_usersIndexMap.get(enemyObject.GetId());
				}

				// An unloaded target gets a marker only when its last point is off the visible
				// map. A loaded one gets a marker when it is invisible, or when its rect is above
				// the top panel or below the bottom border.
				if (multiBearingGameObject == null)
				{
					GeoPoint gp = enemyObject.GetGeoPoint();
					if (gp != null && !boundingBox.contains(gp))
					{
						enemyObject.Draw(canvas);
					}
				}
				else
				{
					if (!multiBearingGameObject.GetIsVisible())
					{
						enemyObject.Draw(canvas);
						continue;
					}
					
					Rect destRect = multiBearingGameObject.GetDestRect();
					int viewBottomBorder = m_gameFrameView.GetBottomBorder(destRect.left, destRect.right);
					if ((destRect.bottom < topBorder || destRect.top > viewBottomBorder))
					{
						enemyObject.Draw(canvas);
					}
				}
			}
		}
		
		// draw progress animation
		if (m_progressAnimation != null)
		{
			if(m_progressAnimation.IsVisible())
			{
				m_progressAnimation.Draw(canvas);
			}
		}
		
		// draw animation
		if (m_tweenAnimation != null)
		{
			// Tween scale example: three levels below maximum gives 0.7, clamped to the range 0.5
			// to 1.
			double scale = 1.0 - (0.1 * (m_maxZoomLevel - m_mapView.getZoomLevel()));
			scale = Math.max(0.5, Math.min(1.0, scale));
			m_tweenAnimation.SetScale(scale);
			m_tweenAnimation.Draw(canvas);
		}
		
		if (m_blinkRedCounter > 0)
		{
			// Even counts paint the translucent red, odd counts skip a frame, and each frame
			// lowers the count.
			if( (m_blinkRedCounter % 2) == 0 )
			{
				canvas.drawColor(m_blinkRedColor);
			}
			--m_blinkRedCounter;
		}		
	}	

	/**
	 * Outside teleport mode the radius converts metres at the current zoom. For teleport, a point
	 * is moved m_actionRadius/1000 toward the map centre and the pixel distance is measured. Both
	 * are clamped between the sizes at minimum and maximum zoom and scaled by the pinch. Under
	 * 9000 px ringed circles are drawn; larger radii use 60 clipped segments.
	 */
	private void drawActionRadius(Canvas canvas, float scale) {

		m_paint.setColor(ACTION_RADIUS_COLOR);
		double radius = m_actionRadius;
		GeoPoint geoPoint = m_playerGameObject.GetGeoPoint();
		
		if (geoPoint != null && radius > 0) {
			double latitude = geoPoint.GetLatitude();
			m_projection.toMapPixels(geoPoint, m_curScreenPoint);
			
			if (m_multitouchScale != 1) {
				
				setPosition(m_curScreenPoint);
			}
			
			Paint paint;
			if (m_state != GameFrameView.State.TELEPORT) {
				radius = m_projection.metersToEquatorPixels(latitude,
						(float) m_actionRadius);
				paint = m_paint;
			} else {
				
				paint = m_teleportRadiusPaint;
				
				GeoPoint geoPoint1 = (GeoPoint) geoPoint.clone();
				LocationCalc.SetNewGeoPoint(geoPoint1,
						m_actionRadius / 1000,
						geoPoint1.bearingTo(m_mapView.getMapCenter()));
				
				Point point2 = m_projection.toMapPixels(geoPoint1, null);
				
				double deltaX = m_curScreenPoint.x - point2.x;
				double deltaY = m_curScreenPoint.y - point2.y;
				radius = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)); 
			}

			float maxRadius = m_projection.metersToEquatorPixels(latitude,
					(float) m_actionRadius, m_mapView.getMaxZoomLevel());
			float minRadius = m_projection.metersToEquatorPixels(latitude,
					(float) m_actionRadius, m_mapView.getMinZoomLevel());
			
			radius = Math.max(minRadius, Math.min(maxRadius, radius * scale));
			
			if (!(m_screenRect.left > (m_curScreenPoint.x + radius) || m_screenRect.right < (m_curScreenPoint.x - radius)
					|| m_screenRect.top > (m_curScreenPoint.y + radius) || m_screenRect.bottom < (m_curScreenPoint.y - radius))) {
				
				// Half the side of the square inscribed in the circle is r/√2, so a 1000 px radius
				// gives about 707 px.
				double innerRectRadius = (radius / Math.sqrt(2));
				
				// screen lies entirely inside the square inscribed in the action zone, nothing to draw
				if (m_screenRect.left >= (m_curScreenPoint.x - innerRectRadius)
						&& m_screenRect.right <= (m_curScreenPoint.x + innerRectRadius)
						&& m_screenRect.top >= (m_curScreenPoint.y - innerRectRadius)
						&& m_screenRect.bottom <= (m_curScreenPoint.y + innerRectRadius))
					
					return;
					
				if (radius < 9000) {

					int outX = m_curScreenPoint.x - m_screenRect.left;
					int outY = m_curScreenPoint.y - m_screenRect.top;

					// Ring count grows near maximum zoom: 10 minus the levels below maximum, with
					// at least 1.
					int width = Math.max(1, 10 - (m_maxZoomLevel - m_mapView.getZoomLevel()));
					drawCircle(canvas, outX, outY, (float)radius, ACTION_RADIUS_COLOR, width);
					
				} else {
					
					drawCircleOptimized(canvas, paint, radius,
							m_curScreenPoint.x - m_screenRect.left,
							m_curScreenPoint.y - m_screenRect.top,
							m_screenRect.left, m_screenRect.top,
							m_screenRect.right, m_screenRect.bottom);
					
				}
			}
		}
	}
	
	/**
	 * Tiles the fog bitmap across the overlay, offset by the map scroll modulo the tile size so
	 * the tiles move with the map. Each on-screen scan then draws its 275 m reveal, and off-screen
	 * scans are marked invisible, which the dig tap test reads. Nothing happens until m_fogCanvas
	 * exists.
	 */
	public void DrawFog() {
		
		if (m_fogCanvas != null) {
		
			int canvasWidth = m_fogCanvas.getWidth();
			int canvasHeight = m_fogCanvas.getHeight();

			int bitmapWidth = m_fogTileBitmap.getWidth();
			int bitmapHeight = m_fogTileBitmap.getHeight();

			// Start off-canvas
			int startY = 0 - (m_mapView.getScrollY() % bitmapHeight);
			// Example with a 64 px tile: scrollX 130 gives 130 % 64 = 2, so startX is -2. scrollX
			// -10 gives startX 10, which the check below moves to -54.
			int startX = 0 - (m_mapView.getScrollX() % bitmapWidth);

			// Make sure that we always tile an area larger than the view
			if (startY > 0)
				startY -= bitmapHeight;

			if (startX > 0)
				startX -= bitmapWidth;
			
			// Tiles start at or above zero offset and run past the right and bottom edges, so the
			// overlay is always fully covered.
			for (int y=startY; y<canvasHeight; y+=bitmapHeight) {
		        for (int x=startX; x<canvasWidth; x+=bitmapWidth) {
		            m_fogCanvas.drawBitmap(m_fogTileBitmap, x, y, null);
		        }
		    }

			float scale = 1;

			if (m_multitouchScale > 1) {

				scale = 1 + ((m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 100.0F);

			} else if (m_multitouchScale < 1){

				scale = 1 - ((m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 500.0F);

			}

			m_projection = m_mapView.getProjection();

			int numObjects = m_scanObjectsList.size();

			if (numObjects > 0) {

				for (int i = 0; i < numObjects; i++) {

					ScanObject item = m_scanObjectsList.get(i);
					GeoPoint geoPoint = item.GetGeoPoint();
					if (geoPoint != null) {
						m_projection.toMapPixels(geoPoint, m_curScreenPoint);
						double latitude = geoPoint.GetLatitude();

						if (m_multitouchScale != 1) {

							setPosition(m_curScreenPoint);
						}

						float maxRadius = m_projection.metersToEquatorPixels(latitude, (float)275, m_mapView.getMaxZoomLevel());
						float minRadius = m_projection.metersToEquatorPixels(latitude, (float)275, 14);

						float radius = Math.max(minRadius, Math.min(maxRadius, m_projection.metersToEquatorPixels(latitude, (float)275) * scale));

						if (!(m_screenRect.left > (m_curScreenPoint.x + radius) || m_screenRect.right < (m_curScreenPoint.x - radius)
								|| m_screenRect.top > (m_curScreenPoint.y + radius) || m_screenRect.bottom < (m_curScreenPoint.y - radius))) {

							item.Draw(m_fogCanvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top, radius);

						} else {

							item.SetIsVisible(false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 2000 is passed to Init together with the text and sound. Touch stays off until a finish
	 * callback, a cancel or a reply handler turns it back on.
	 */
	public void ShowProgressAnimation(String text, int soundId) {
		
		m_progressAnimation.Init(2000, text, soundId);
		m_touchEnabled = false;
		m_gameFrameView.SetTouchEnabled(false);
	}
	
	public int GetLastTeleportEnergyCost() {
		
		return m_lastTeleportEnergyCost;
	}
	
	/**
	 * If the player died, all of the player's enemy links are cleared but markers stay until they
	 * expire. Otherwise the dead elf leaves the player's list and its marker goes. Every loaded
	 * user drops the id, and the dead user clears everything.
	 */
	private void clearEnemiesAfterElfDeath(long elfId) {
		
		if (elfId == m_playerGameObject.GetId()) {

			m_playerGameObject.RemoveAllEnemies();
			
		} else {

			m_playerGameObject.RemoveElfEnemyId(elfId);
			removeEnemyObject(GameObject.Type.USER, elfId);
		}
		
		int numObjects = m_gameObjectsList.size();
		if (numObjects > 0) {
				
			for (int i = 0; i < numObjects; i++) {
				
				GameObject gameObject = m_gameObjectsList.get(i);
					
				if (gameObject.GetType() == GameObject.Type.USER) {
				
					UserObject userObject = (UserObject)gameObject;
					
					if (userObject.GetId() == elfId) 
					
						userObject.RemoveAllEnemies();
					else
						userObject.RemoveElfEnemyId(elfId);
				}
			}
		}
	}
	
	public Dialog GetYouAreDeadDialog() {
		
		return m_youAreDeadDialog;
	}
	
	public void RemoveYouAreDeadDialog() {
		m_youAreDeadDialog = null;
		
	}
	
	/**
	 * Degrees are scaled by 1E6 and truncated for the E6 box, so 32.0851234 becomes 32085123. A
	 * missing box counts as outside.
	 */
	public boolean IsOutOfRegisterViewPort(double latitude, double longitude) {
		BoundingBoxE6 boundingBox = m_tqMapListener.GetBoundingBox();
		
		if (boundingBox == null || !boundingBox.contains((int)(latitude * 1E6), (int)(longitude * 1E6))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Функция рисует круг, имея его центр и радиус, используя метод построения на 60 точках
	 * 
	 * @param canvas
	 * @param paint
	 * @param radius
	 * @param outX
	 * @param outY
	 */
	private void drawCircleOptimized(Canvas canvas, Paint paint, 
			double radius, float outX, float outY, float scrLeft, float scrTop, float scrRight, float scrBottom) {

			// Sixty points at 6° steps, each segment drawn through drawLineOptimized, which skips
			// segments fully off the view. The final call joins the last point back to the first.
			float newX = outX;
			float newY = outY;
			int pointsNumber = 60;
			float prevX = 0;
			float prevY = 0;
			float startX = 0;
			float startY = 0;
			
			for (int i = 1; i <= pointsNumber; i++) {
	
				double angle = (2 * Math.PI / pointsNumber) * i;
				
				newX = (float) (outX + Math.cos(angle) * radius);
				newY = (float) (outY + Math.sin(angle) * radius);
				
				if (i == 1) {
					
					startX = newX;
					startY = newY;
				} else {
					
					drawLineOptimized(canvas, paint, newX, prevX, newY, prevY, scrRight, scrLeft, scrBottom, scrTop);
				}
				
				prevX = newX;
				prevY = newY;
			} 
			
			// замыкаем круг последним отрезком
			drawLineOptimized(canvas, paint, startX, prevX, startY, prevY, scrRight, scrLeft, scrBottom, scrTop);
			
	}

	/**
	 * Arguments arrive as x1, x2, y1, y2. A segment whose bounding box lies fully outside the
	 * screen size is skipped.
	 */
	private void drawLineOptimized(Canvas canvas, Paint paint, final float x1, final float x2, final float y1, final float y2, float scrRight,
			float scrLeft, float scrBottom, float scrTop) {
		
		float lineMaxX = Math.max(x1, x2);
		float lineMinX = Math.min(x1, x2);
		float lineMaxY = Math.max(y1, y2);
		float lineMinY = Math.min(y1, y2);
		
		if (lineMinX > GameActivity.m_width || lineMaxX < 0 || lineMinY > GameActivity.m_height || lineMaxY < 0) {
			
			return;
		}
		
		drawLine(canvas, x1, y1, x2, y2, ACTION_RADIUS_COLOR);		

	}
	
	/**
	 * Draws an outer ring at alpha 120, then width - 1 inner rings inset by delta with alpha 50 -
	 * i*50/width. With width 4 and stroke 5, delta is 2 and the alphas are 38, 25 and 13. The
	 * corner radius shrinks by 5 px per ring.
	 */
	private void drawRectangle(Canvas canvas, float left, float top, float right, float bottom, int color, int width) {
		
		float strokeWidth = m_paintSimple.getStrokeWidth();
		float delta = width * strokeWidth / 10;
		
		m_paintSimple.setStrokeWidth(delta);
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		m_radiusRect.set(left, top, right, bottom);

		canvas.drawRoundRect(m_radiusRect, width * 25.0F / 10, width * 25.0F / 10, m_paintSimple);

		int newAlpha;
		
		for (int i = 1; i < width; i++) {

			newAlpha = 50 - (i * 50 / width);
			m_paintSimple.setAlpha(newAlpha);

			m_radiusRect.inset(delta, delta);

			canvas.drawRoundRect(m_radiusRect, width * 25.0F / 10 - i * 5, width * 25.0F / 10 - i * 5, m_paintSimple);
		}
		
		// restore the value for future use
		m_paintSimple.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Специально для оптимизации отрисовки приблеженным только попадающих в вид частей прямоугольника
	 * @param canvas
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param color
	 * @param width
	 */
	private void drawRectangleOptimized(Canvas canvas, float left, float top, float right, float bottom, int color, int width) {
		
		float strokeWidth = m_paintSimple.getStrokeWidth();
		float delta = width * strokeWidth / 10;
		
		m_paintSimple.setStrokeWidth(delta);
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		m_radiusRect.set(left, top, right, bottom);

		
		if (left >= 0 && top >= 0 && right < GameActivity.m_width && bottom <= GameActivity.m_height) {

			canvas.drawRect(m_radiusRect, m_paintSimple);
		
			int newAlpha;
			
			for (int i = 1; i < width; i++) {
	
				newAlpha = 50 - (i * 50 / width);
				m_paintSimple.setAlpha(newAlpha);
	
				m_radiusRect.inset(delta, delta);
	
				canvas.drawRect(m_radiusRect, m_paintSimple);
			}
		} else {
			
			// Левый блок
			if (left >= 0) {
				
				int newAlpha;
				
				if (top < 0)
					m_radiusRect.top = 0;
				
				if (bottom > GameActivity.m_height) {
					
					m_radiusRect.bottom = GameActivity.m_height;
				}
				
				canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.left, m_radiusRect.bottom, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.left += delta;
					
					canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.left, m_radiusRect.bottom, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
			
			// Нижний блок
			if (bottom <= GameActivity.m_height) {
				
				int newAlpha;
				
				if (right > GameActivity.m_width) {
					
					m_radiusRect.right = GameActivity.m_width;
				}
				
				if (left < 0)
					m_radiusRect.left = 0;
				
				canvas.drawLine(m_radiusRect.left, m_radiusRect.bottom, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.bottom -= delta;

					canvas.drawLine(m_radiusRect.left, m_radiusRect.bottom, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
			
			// Правый блок
			if (right < GameActivity.m_width) {
				
				int newAlpha;
				
				if (top < 0)
					m_radiusRect.top = 0;
				
				if (bottom > GameActivity.m_height) {
					
					m_radiusRect.bottom = GameActivity.m_height;
				}
				
				canvas.drawLine(m_radiusRect.right, m_radiusRect.top, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.right -= delta;
					
					canvas.drawLine(m_radiusRect.right, m_radiusRect.top, m_radiusRect.right, m_radiusRect.bottom, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
			
			// Верхний блок
			if (top >= 0) {
				
				int newAlpha;
				
				if (left < 0)
					m_radiusRect.left = 0;
				
				if (right > GameActivity.m_width) {
					
					m_radiusRect.right = GameActivity.m_width;
				}
				
				canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.right, m_radiusRect.top, m_paintSimple);
				
				for (int i = 1; i < width; i++) {
		
					newAlpha = 50 - (i * 50 / width);
					m_paintSimple.setAlpha(newAlpha);
		
					m_radiusRect.top += delta;
					
					canvas.drawLine(m_radiusRect.left, m_radiusRect.top, m_radiusRect.right, m_radiusRect.top, m_paintSimple);
				}
							
				m_paintSimple.setAlpha(120);
				m_radiusRect.set(left, top, right, bottom);
			}
		}
		
		// restore the value for future use
		m_paintSimple.setStrokeWidth(strokeWidth);
	}

	/**
	 * Like drawRectangle, but each inner ring shrinks the radius by delta and the alpha falls from
	 * 50 toward 0.
	 */
	private void drawCircle(Canvas canvas, float outX, float outY, float radius, int color, int w) {
		
		float strokeWidth = m_paintSimple.getStrokeWidth();
		float delta = w * strokeWidth / 10;
		
		m_paintSimple.setStrokeWidth(delta);
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		canvas.drawCircle(outX, outY, radius, m_paintSimple);

		int newAlpha;
		
		for (int i = 1; i < w; i++) {

			newAlpha = 50 - (i * 50 / w);
			m_paintSimple.setAlpha(newAlpha);

			radius -= delta;

			canvas.drawCircle(outX, outY, radius, m_paintSimple);
		}
		
		// restore the value for future use
		m_paintSimple.setStrokeWidth(strokeWidth);
	}

	/**
	 * Sets colour and alpha 120 on the shared paint before every line.
	 */
	private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, int color) {
		
		m_paintSimple.setColor(color);
		m_paintSimple.setAlpha(120);

		canvas.drawLine(x1, y1, x2, y2, m_paintSimple);
	}

	/**
	 * Removes the picked gold item and starts a tween of its sprite from its screen point toward
	 * 0,0, playing the gold sound at the end. A new pick replaces any tween still running.
	 */
	private void onPickGold(final long worldItemId, final int gold) {

		// Ищем подобранный предмет по ид
		int size = m_itemObjectsList.size();
		if (size > 0) {

			Iterator<ItemObject> iter = m_itemObjectsList.iterator();

			while (iter.hasNext()) {

				ItemObject itemObject = iter.next();

				if (itemObject.GetId() == worldItemId) {

					// Нашли, удаляем
					iter.remove();

					m_projection = m_mapView.getProjection();
					m_screenRect = m_projection.getScreenRect();
					m_projection.toMapPixels(itemObject.GetGeoPoint(), m_curScreenPoint);
					
					m_tweenAnimation = new TweenAnimation(itemObject.GetSprite(), m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top, 0, 0);
					m_tweenAnimation.SetOnFinishListener(new TweenAnimation.OnFinishListener() {

						@Override
						public void OnFinish() {
							
							m_tweenAnimation = null;
							PlayGameViewSound(R.raw.gold, false, null, true);
						}
					});
				}
			}
		}
	}

	/**
	 * Scale is 1 minus 0.1 per level below maximum zoom plus a pinch term, clamped to 0.5 to 1;
	 * two levels below gives 0.8. Hot spots, home, pop-ups and arenas hang from their point at the
	 * bottom edge. Characters and projectiles sit with the point four fifths down the sprite, and
	 * other objects are centred. Off-screen objects are marked invisible, which the tap tests
	 * read.
	 */
	private void drawObject(Canvas canvas, GameObject gameObject, boolean canScale) {
		
		GeoPoint geoPoint = gameObject.GetGeoPoint();
		if (geoPoint != null) {
			
			m_projection.toMapPixels(geoPoint, m_curScreenPoint);

			if (m_multitouchScale != 1) {

				setPosition(m_curScreenPoint);
			}

			if (canScale) {

				double modifier = 0;

				if (m_multitouchScale < 1) {

					modifier = -(m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 1500.0F;

				} else {

					if (m_multitouchScale > 1)
						modifier = (m_mapView.GetDiffY() + m_mapView.GetDiffX()) / 1000.0F;
				}

				modifier = Math.max(0.5, Math.min(1, 1 - 0.1 * (m_maxZoomLevel - m_mapView.getZoomLevel()) + modifier));
				gameObject.SetScale(modifier);
			}

			int widthHalf = gameObject.GetScaledWidth() / 2;
			int height = gameObject.GetScaledHeight();
			GameObject.Type type = gameObject.GetType();

			if (GameObject.Type.HOT_SPOT == type || GameObject.Type.HOME_ICON == type ||
					GameObject.Type.POPUP == type || GameObject.Type.ARENA == type) {
				
				if (m_screenRect.left <= (m_curScreenPoint.x + widthHalf)
						&& m_screenRect.top <= (m_curScreenPoint.y + 0)
						&& m_screenRect.right >= (m_curScreenPoint.x - widthHalf)
						&& m_screenRect.bottom >= (m_curScreenPoint.y - height)) {

					gameObject.SetVisible(true);
					gameObject.Draw(canvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top - (height / 2));

				} else {

					gameObject.SetVisible(false);
				}
				
			} else {

				if ((GameObject.Type.PLAYER == type) || (GameObject.Type.USER == type)
						|| (GameObject.Type.CREATURE == type) || (GameObject.Type.MOVING_OBJECT == type)) {

					final int fifthOfHeight = height / 5;

					if (m_screenRect.left <= (m_curScreenPoint.x + widthHalf)
							&& m_screenRect.top <= (m_curScreenPoint.y + fifthOfHeight)
							&& m_screenRect.right >= (m_curScreenPoint.x - widthHalf)
							&& m_screenRect.bottom >= (m_curScreenPoint.y - height * 4 / 5)) {

						gameObject.SetVisible(true);
						gameObject.Draw(canvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top + fifthOfHeight - (height / 2));

					} else {

						gameObject.SetVisible(false);
					}
				} else {
					
					if (m_screenRect.left <= (m_curScreenPoint.x + widthHalf)
							&& m_screenRect.top <= (m_curScreenPoint.y + height / 2)
							&& m_screenRect.right >= (m_curScreenPoint.x - widthHalf)
							&& m_screenRect.bottom >= (m_curScreenPoint.y - height / 2)) {
						
						gameObject.SetVisible(true);
						gameObject.Draw(canvas, m_curScreenPoint.x - m_screenRect.left, m_curScreenPoint.y - m_screenRect.top);
						
					} else {
						
						gameObject.SetVisible(false);
					}
				}
			}
		}
	}

    /**
     * Dialog 3 builds the full dead dialog. Dialog 1 shows the dead or resurrect message only when
     * death checks are off or the dead dialog was already shown. Dialog 2 offers an EP refill from
     * the inventory or the store. Any open menu is dismissed first.
     */
    public void ShowDialog(int dialogId) {
        if (m_lastQuickAction != null && m_lastQuickAction.IsShowing())
            m_lastQuickAction.dismiss();
        // 3: dead dialog
        if (dialogId == 3) {

            final TQDialog deadDialog = new TQDialog(m_context);
            deadDialog.SetDim(0.65f);
            deadDialog.setContentView(R.layout.dead_dialog_layout);

            // Falls back to a plain background colour when the image cannot be loaded.
            Bitmap deadBitmap = ResourceManager.GetInstance().LoadImage(
                    R.drawable.dead_background);
            if (deadBitmap == null)
                deadDialog.findViewById(R.id.deadDialogLayout)
                        .setBackgroundColor(GameActivity.DEFAULT_BACKGROUND_COLOR);
            else {
                deadDialog
                        .findViewById(R.id.deadDialogLayout)
                        .setBackgroundDrawable(new BitmapDrawable(m_resources, deadBitmap));
            }
            m_stringBuilder.delete(0, m_stringBuilder.length());
            m_deathCooldownTimer = ((TQTextView) deadDialog
                    .findViewById(R.id.resurrectTimer));
            // The countdown starts from the player's remaining wait. With none, the timer is
            // hidden and the text asks the player to resurrect.
            m_cooldownTimer = m_playerGameObject.GetSecondsToWaitForResurrect();
            m_deathCooldownTimer.setText(Formatter
                    .ConvertElapsedTimeToString(m_cooldownTimer / 1000));
            if (m_cooldownTimer <= 0) {
                m_deathCooldownTimer.setVisibility(View.GONE);
                m_stringBuilder
                        .append(m_resources.getString(R.string.click_on_resurrect));
            } else {
                m_stringBuilder
                        .append(m_resources.getString(R.string.wait_for_resurrection));
                m_cooldownTimerLastStrUpdate = m_cooldownTimerLastUpdate = System
                        .currentTimeMillis();
            }

            final ButtonView resurrectButton = ((ButtonView) deadDialog
                    .findViewById(R.id.resurrectButton));
            resurrectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TutorialManager tutorialManager = TutorialManager
                            .GetInstance();
                    // During the tutorial, each button acts only if the tutorial accepts the
                    // event.
                    if (!tutorialManager.IsRunning()
                            || tutorialManager
                            .OnEvent(TutorialManager.Event.OTHER_EVENT)) {
                        deadDialog.dismiss();
                        m_gameFrameView.ClickOnResurrect();
                    }
                }
            });

            final ButtonView closeButton = ((ButtonView) deadDialog
                    .findViewById(R.id.closeButton));
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TutorialManager tutorialManager = TutorialManager
                            .GetInstance();
                    if (!tutorialManager.IsRunning()
                            || tutorialManager
                            .OnEvent(TutorialManager.Event.CLICK_ON_CLOSE)) {
                        deadDialog.dismiss();

                    }
                }
            });
            final ButtonView positiveButton = ((ButtonView) deadDialog
                    .findViewById(R.id.positiveButton));

            final TQTextView message = ((TQTextView) deadDialog
                    .findViewById(R.id.message));
            // With a resuscitation spell the button opens the inventory; otherwise it opens the
            // spell store. When that panel is already open, the button is hidden and another text
            // is used.
            if (m_playerGameObject.GetInventory().HasSpellItem(SpellType.SpellTypeEnum.RESUSCITATION)) {
                if (!m_gameFrameView.IsInventoryOnTop()) {
                    positiveButton.SetButtonBitmap(m_resourceManager
                            .LoadImage(R.drawable.small_inventory_btn));
                    positiveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TutorialManager tutorialManager = TutorialManager
                                    .GetInstance();
                            if (!tutorialManager.IsRunning()
                                    || tutorialManager
                                    .OnEvent(TutorialManager.Event.CLICK_ON_INVENTORY)) {
                                deadDialog.dismiss();
                                m_gameFrameView
                                        .CloseAllDialogsAboveInventory();
                                m_gameFrameView.OpenInventoryPanel("You are dead dialog");
                            }
                        }
                    });
                    m_stringBuilder
                            .append(m_resources
                                    .getString(R.string.you_are_dead_message_inventory));
                } else {
                    positiveButton.setVisibility(View.GONE);
                    m_stringBuilder
                            .append(
                                    m_resources
                                            .getString(R.string.you_are_dead_message_inventory_is_opened));
                }
            } else {
                if (!m_gameFrameView.IsStoreDialogShowing()) {
                    positiveButton.SetButtonBitmap(m_resourceManager
                            .LoadImage(R.drawable.store_btn));
                    positiveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            TutorialManager tutorialManager = TutorialManager
                                    .GetInstance();
                            if (!tutorialManager.IsRunning()
                                    || tutorialManager
                                    .OnEvent(TutorialManager.Event.CLICK_ON_STORE)) {
                                deadDialog.dismiss();
                                m_gameFrameView.ShowStoreDialog(
                                        GetStoreItemsRequest.ItemType.SPELL, "You are dead dialog");
                            }
                        }
                    });
                    m_stringBuilder.append(m_resources
                            .getString(R.string.you_are_dead_message));
                } else {
                    positiveButton.setVisibility(View.GONE);
                    m_stringBuilder
                            .append(m_resources
                                    .getString(R.string.you_are_dead_second_message));
                }
            }
            message.setText(m_stringBuilder.toString());

            // Frees the dialog's bitmaps and clears the timer view, which stops Update from
            // writing to it.
            deadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Recycler.RecycleViewBackground(deadDialog
                            .findViewById(R.id.deadDialogLayout));
                    closeButton.Recycle();
                    positiveButton.Recycle();
                    m_deathCooldownTimer = null;
                    resurrectButton.Recycle();
                }
            });
            // Music stops for the death sound and resumes when it completes.
            MediaManager.GetInstance().StopMusic();
            deadDialog.SetSoundIdAndOnCompletionListener(R.raw.death,
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            MediaManager.GetInstance().PlayMusic();

                        }
                    });
            deadDialog.show();
            m_gameFrameView.CloseTeleportPanel();
            // The frame view's resurrection panel starts with the same countdown.
            m_gameFrameView.OpenResurrectionPanel(m_cooldownTimer);
            // In the tutorial the dialog cannot be cancelled and is kept, and 500 ms later the
            // tutorial is told it was shown.
            if (TutorialManager.GetInstance().IsRunning()) {
                m_gameFrameView.CloseMiniAttackPanel();
                m_youAreDeadDialog = deadDialog;
                m_youAreDeadDialog.setCancelable(false);
                GameActivity.m_handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        TutorialManager.GetInstance().OnEvent(
                                TutorialManager.Event.ON_YOU_ARE_DEAD_DIALOG_SHOWN);
                    }
                }, 500);
            }
        } else { // it's one of the out of hp/ out of ep dialogs:
            TQDialog.Builder builder = new TQDialog.Builder(m_context);

            String title = null;
            String message = null;
            // 1: out of hp dialog
            if (dialogId == 1) {
                // Skipped while the dead dialog is due but not yet shown, so dialog 3 takes
                // precedence.
                if (!m_checkIfDead || m_deadDialogShown) {
                    title = m_resources.getString(R.string.you_are_dead_title);
                    if (m_cooldownTimer > 0) {
                        m_stringBuilder.delete(0, m_stringBuilder.length());
                        m_baseText = m_resources
                                .getString(R.string.you_need_to_wait);
                        m_stringBuilder
                                .append(m_baseText)
                                .append(
                                        Formatter
                                                .ConvertElapsedTimeWithMoreToString(m_cooldownTimer / 1000));
                        if (m_playerGameObject.GetInventory().HasSpellItem
                                (SpellType.SpellTypeEnum.RESUSCITATION)) {
                            builder.SetPositiveButton(
                                    R.drawable.dialog_inventory_btn,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                            m_gameFrameView
                                                    .CloseAllDialogsAboveInventory();
                                            m_gameFrameView.OpenInventoryPanel("You are dead dialog");
                                        }
                                    });
                            m_baseText2 = m_resources
                                    .getString(R.string.you_are_dead_message_inventory_to_resurrect);
                        } else {
                            boolean isAlreadyShowing = m_gameFrameView
                                    .IsStoreDialogShowing();
                            if (!isAlreadyShowing) {
                                builder.SetPositiveButton(
                                        R.drawable.dialog_store_btn,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                m_gameFrameView
                                                        .CloseArenasDialog();
                                                m_gameFrameView
                                                        .ShowStoreDialog(
                                                                GetStoreItemsRequest.ItemType.SPELL,
                                                                "You are dead dialog");
                                            }
                                        });
                                m_baseText2 = m_resources
                                        .getString(R.string.you_are_dead_message_to_resurrect);
                            } else
                                m_baseText2 = m_resources
                                        .getString(R.string.you_are_dead_second_message_to_resurrect);

                        }
                        m_stringBuilder.append(m_baseText2);
                        message = m_stringBuilder.toString();
                    } else {
                        message = m_resources.getString(R.string.you_can_now_resurrect);
                        builder.SetPositiveButton(
                                R.drawable.resurrect_btn,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        m_gameFrameView.ClickOnResurrect();
                                    }
                                });
                    }
                    builder.SetNegativeButton(
                            R.drawable.dialog_close_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).SetOnDismissListener(
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    m_outOfHpDialog = null;

                                }
                            });
                    builder.SetTitle(title);
                    builder.SetMessage(message);
                    // Kept only when Update must refresh the countdown text.
                    if (m_cooldownTimer > 0 && !TutorialManager.GetInstance().IsRunning()) {
                        m_outOfHpDialog = builder.Show();
                    } else {
                        builder.Show();
                    }
                }
            }

            // 2: out of ep dialog
            else if (dialogId == 2) {
                title = m_resources.getString(R.string.out_of_ep_title);
                if (m_playerGameObject.GetInventory().HasSpellItem(SpellType.SpellTypeEnum.ENERGY_REFILL)) {
                    builder.SetPositiveButton(R.drawable.dialog_inventory_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    m_gameFrameView.OpenInventoryPanel("Out of ep dialog");
                                }
                            });
                    message = m_resources.getString(R.string.out_of_ep_inventory_message);
                } else {
                    message = m_resources.getString(R.string.out_of_ep_message);
                    builder.SetPositiveButton(R.drawable.dialog_store_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    m_gameFrameView.ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL, "Out of ep dialog");
                                }
                            });
                }
                builder.SetNegativeButton(R.drawable.dialog_close_btn,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,	int which) {
                                dialog.dismiss();
                            }
                        });
                builder.SetTitle(title);
                builder.SetMessage(message);
                builder.Show();
            }

        }

    }

    /**
     * Starts a cooldown toast. 5400 ms shows 5 s, and anything under 1000 shows 1; Update counts
     * it down and cancels it at zero.
     */
    public void ShowToastWithTimer(long cooldownTimer) {
        m_toastTimer = cooldownTimer;
        m_toastLastStrUpdateTime = m_toastLastUpdateTime = System.currentTimeMillis();
        m_baseText = m_resources.getString(R.string.need_to_cooldown);
        String str = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, m_toastTimer / 1000));
        m_stringBuilder.delete(0, m_stringBuilder.length());
        m_stringBuilder.append(m_baseText).append(str);
        TQToast.Show(m_stringBuilder, R.raw.error);
    }

    /**
     * Text priority: a level-up alone, otherwise XP, EP and HP in that order joined by spaces,
     * each left out when -1. xp 10, ep -1 and hp 5 gives "+10 XP +5 HP", and all -1 without a
     * level-up gives empty text. The point is lifted distance pixels.
     */
    private PopUpObject makeRewardPopUp(GeoPoint geoPoint, int distance, boolean leveledUp,
                                         int xp, int ep, int hp) {
        Point point = new Point();
        m_projection = m_mapView.getProjection();
        m_screenRect = m_projection.getScreenRect();
        m_projection.toMapPixels(geoPoint, point);
        GeoPoint newGeoPoint = m_projection.fromPixels(point.x
                - m_screenRect.left, point.y - m_screenRect.top - distance);

        m_stringBuilder.delete(0, m_stringBuilder.length());
        if ( leveledUp ) {
            m_stringBuilder.append(m_resources.getString(R.string.level_up));
        }
        else if ( xp != -1) {
            m_stringBuilder.append("+").append(xp).append(" XP");
            if ( ep != -1) {
                m_stringBuilder.append(" ").append("+").append(ep).append(" EP");
            }
            if ( hp != -1) {
                m_stringBuilder.append(" ").append("+").append(hp).append(" HP");
            }
        }
        else if ( ep != -1) {
            m_stringBuilder.append("+").append(ep).append(" EP");
            if ( hp != -1) {
                m_stringBuilder.append(" ").append("+").append(hp).append(" HP");
            }
        }
        else if ( hp != -1) {
            m_stringBuilder.append("+").append(hp).append(" HP");
        }

        PopUpObject popUpObject = new PopUpObject(newGeoPoint,
                m_stringBuilder.toString());
        popUpObject.SetColor(Consts.POSITIVE_COLOR);
        return popUpObject;
    }

    /**
     * Positive damage gets a minus sign, so 12 becomes "-12 HP" and 0 stays "0 HP". The text sits
     * distance pixels above the point.
     */
    private PopUpObject makeDamagePopUp(GeoPoint geoPoint, int damage, int distance) {
        Point point = new Point();
        m_projection = m_mapView.getProjection();
        m_screenRect = m_projection.getScreenRect();
        m_projection.toMapPixels(geoPoint, point);
        GeoPoint newGeoPoint = m_projection.fromPixels(point.x
                - m_screenRect.left, point.y - m_screenRect.top - distance);

        m_stringBuilder.delete(0, m_stringBuilder.length());
        if ( damage > 0) {
            m_stringBuilder.append("-");
        }
        
        m_stringBuilder.append(damage).append(" HP");
        PopUpObject popUpObject = new PopUpObject(newGeoPoint,
                m_stringBuilder.toString());
        popUpObject.SetColor(Consts.NEGATIVE_COLOR);
        return popUpObject;
    }

    /**
     * Moves the target 0.002 back along the reverse bearing, so the projectile stops short of it.
     * A bearing of 90 gives 270. This changes the GeoPoint passed in, which is why callers clone
     * it. SetStep gets a third of the distance, so 90 m gives 30.
     */
    private MovingObject makeAttackObject(GeoPoint sourceGeoPoint,
                                          GeoPoint targetGeoPoint, double bearingDegree) {

        LocationCalc.SetNewGeoPoint(targetGeoPoint, 0.002,
                (180 + bearingDegree) % 360);
        MultiAnimatedSprite animObject = new MultiAnimatedSprite();
        animObject.Init(m_resourceManager
                .LoadImage(R.drawable.attack_animation, true), 10, 5, 3);

        MovingObject movingObject = new MovingObject(sourceGeoPoint, animObject);
        movingObject.SetDestinationGeoPoint(targetGeoPoint);

        int distance = sourceGeoPoint.distanceTo(targetGeoPoint);
        movingObject.SetStep((distance / 3));
        return movingObject;
    }

    /**
     * Pinch preview: each point moves away from or toward the map centre by its offset times the
     * average diff / 100. Shrinking pulls it in a third of that without crossing the centre, and
     * growing pushes it out 1.5 times. A point 200 px right with diffs 20 and 30 gets 50: growing
     * moves it 75 px out, shrinking 16 px in.
     */
    private void setPosition(Point point) {

        double xDiff, yDiff;
        Point centerPoint = m_center;
        m_projection.toMapPixels(m_mapView.getMapCenter(), centerPoint);
        xDiff = Math.abs(point.x - centerPoint.x);
        yDiff = Math.abs(point.y - centerPoint.y);
        double avg = (m_mapView.GetDiffX() + m_mapView.GetDiffY()) / 2F;
        xDiff *= (avg / 100);
        yDiff *= (avg / 100);

        if (m_multitouchScale < 1.0F) {
            xDiff /= 3;
            yDiff /= 3;
            if (point.x < centerPoint.x)
                point.x = Math.min(centerPoint.x, point.x + (int) xDiff);
            if (point.x > centerPoint.x)
                point.x = Math.max(centerPoint.x, point.x - (int) xDiff);
            if (point.y < centerPoint.y)
                point.y = Math.min(centerPoint.y, point.y + (int) yDiff);
            if (point.y > centerPoint.y)
                point.y = Math.max(centerPoint.y, point.y - (int) yDiff);
        } else {
            xDiff *= 1.5;
            yDiff *= 1.5;
            if (point.x < centerPoint.x)
                point.x -= (int) xDiff;
            if (point.x > centerPoint.x)
                point.x += (int) xDiff;
            if (point.y < centerPoint.y)
                point.y -= (int) yDiff;
            if (point.y > centerPoint.y)
                point.y += (int) yDiff;
        }

    }

    /**
     * A missing box counts as outside, the same as in IsOutOfRegisterViewPort.
     */
    private boolean isOutOfRegisterViewPort(GeoPoint geoPoint) {

        BoundingBoxE6 registerBoundingBox = m_tqMapListener.GetBoundingBox();
        return registerBoundingBox == null
                || !registerBoundingBox.contains(geoPoint);
    }

    private int getBoundingBoxDiagonalDistance() {

        BoundingBoxE6 boundingBox = this.m_mapView.getBoundingBox();
        return boundingBox.getDiagonalLengthInMeters();
    }

    /**
     * Returns true once the tutorial allows the pick, whatever happens next. Checks run in order:
     * user info, alive, not cloaked, within dig range. Only then is the request sent and the
     * progress animation shown.
     */
    private boolean sendPickItemRequest(GeoPoint geoPoint, int itemId,
                                         long worldItemId,int soundId) {

        boolean res = false;

        TutorialManager tutorialManager = TutorialManager.GetInstance();
        if (!tutorialManager.IsRunning()
                || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_PICK_ITEM)) {
            res = true;
            if (!m_gameFrameView.IsGotUserInfo())
                m_gameFrameView.ShowDialog(6);
            else if (m_playerGameObject.GetHp() <= 0) {
                ShowDialog(1); // not an actual out of hp (= we
                // didnt send a pick item request to the
                // server
            } else if ( Player.GetInstance().IsInvisible())
                m_gameFrameView.ShowDialog(5);
            else if (m_playerGameObject.GetGeoPoint().distanceTo (geoPoint) >=
                    m_playerGameObject.GetDigRange()) {

                m_stringBuilder.delete(0, m_stringBuilder.length());
                m_stringBuilder.append(m_resources
                        .getString(R.string.too_far_away_from_item));
                TQToast.Show(m_stringBuilder, R.raw.error);

            } else {
                PickItemRequest pickItemRequest = PickItemRequest.newBuilder()
                        .setSessionId(m_connectionManager.GetSessionId())
                        .setItemId(itemId)
                        .setItemLatitude(geoPoint.GetLatitude())
                        .setItemlongitude(geoPoint.GetLongitude())
                        .setWorldItemId(worldItemId).build();
                if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.PICK_ITEM_REQUEST,
                        pickItemRequest)) {
                    ShowProgressAnimation(PICKING_ITEM_TEXT, soundId);
                } else {
                    m_gameFrameView
                            .ShowDialog(6);
                }
            }
        }
        return res;
    }

    /**
     * Picks a random index from 0 up to the array length.
     */
    private void showPickArenaFlagError() {
        Random random = new Random();
        int err = random.nextInt(m_pickArenasErrors.length);
        if (err <= m_pickArenasErrors.length) {
            TQToast.Show(m_resources.getString(m_pickArenasErrors[err]),
                    R.raw.error);
        }
    }

	/**
	 * Opens the info view for one tapped object. It returns false when the tutorial rejects the
	 * event or item info is refused. Gold is picked at once instead of showing info.
	 */
	private boolean doAction(GameObject gameObject)
	{
		TutorialManager tutorialManager = TutorialManager.GetInstance();
		
		GameObject.Type type = gameObject.GetType();
		
		switch(type)
		{
			case PLAYER:
			{
				if(tutorialManager.IsRunning())
				{
					if(!tutorialManager.OnEvent(Event.OTHER_EVENT))
					{
						return false;
					}
				}
				
				m_gameFrameView.OpenPlayerInfoDialog("Map");
				
				break;
			}
			
			case HOME_ICON:
			{
				if(tutorialManager.IsRunning())
				{
					if(!tutorialManager.OnEvent(Event.OTHER_EVENT))
					{
						return false;
					}
				}

				StringBuilder stringBuilder = new StringBuilder();
				
				stringBuilder.append(m_resources.getString(R.string.home_loaction_description));	
				stringBuilder.append(m_resources.getString(R.string.you_have_to_be));
				stringBuilder.append(Formatter.ConvertDistanceToFullString(Player.GetInstance().GetHomeRange()));
				stringBuilder.append(m_resources.getString(R.string.meters_at_most_from_your_home_location));
				stringBuilder.append(m_resources.getString(R.string.use_storage_and_sell_items));
				
				TQDialog.Builder alertDialog = new TQDialog.Builder(m_context);
				
				alertDialog.SetNegativeButton(R.drawable.dialog_close_btn, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}
				);
				
				alertDialog.SetMessage(stringBuilder.toString());
				alertDialog.Show();		
				
				break;
			}
			
			case USER:
			{								
				// The dialog opens only if the request was sent.
				if(m_connectionManager.SendGetUserExRequest((int)gameObject.GetId()))
				{				
					m_gameFrameView.OpenUserInfoDialog((UserObject)gameObject, "Map");
				}
				else
				{
					m_gameFrameView.ShowDialog(6);
				}
				
				break;
			}
			
			case CREATURE:
			{
				if(tutorialManager.IsRunning())
				{
					if(!tutorialManager.OnEvent(Event.TAP_ON_CREATURE))
					{	
						return false;
					}
				}
				
				if(m_connectionManager.SendGetWorldCreatureInfoRequest(gameObject.GetId()))
				{
					m_gameFrameView.OpenCreatureInfoDialog((WorldCreatureObject) gameObject, "Map");
				}
				else
				{
					m_gameFrameView.ShowDialog(6);
				}
				
				break;
			}
			
			case ITEM:
			{
				if(tutorialManager.IsRunning())
				{
					if(!tutorialManager.OnEvent(Event.TAP_ON_ITEM))
					{	
						return false;
					}
				}
				
			    // clear the last action quick action
			    m_lastQuickAction = null;
			    
				// Ids and point are captured as finals for the button listeners below.
				final long worldItemId = gameObject.GetId();
				final GeoPoint itemGeoPoint = gameObject.GetGeoPoint();
				final ItemObject itemObject = (ItemObject)gameObject; 
								
				final int itemId = itemObject.GetItemId();
				
				if(itemObject.IsGold())
				{
					sendPickItemRequest(itemGeoPoint, itemId, worldItemId, -1);
				}
				else if(!TutorialManager.GetInstance().IsRunning() || tutorialManager.OnEvent(Event.CLICK_ON_ITEM_INFO))
				{
					GetItemInfoRequest getItemInfoRequest = GetItemInfoRequest.newBuilder()
						.setSessionId(m_connectionManager.GetSessionId())
						.setItemId(itemId)
						.build();
								
					if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ITEM_INFO_REQUEST, getItemInfoRequest))
					{
						ButtonView closeButton = new ButtonView(m_context, R.drawable.dialog_close_btn);
						closeButton.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									TutorialManager tutorialManager = TutorialManager.GetInstance();
									
									if(!tutorialManager.IsRunning() || (tutorialManager.OnEvent(Event.CLICK_ON_CLOSE)))
									{
										m_gameFrameView.CloseCurrentPanel();
									}
								}
							}
						);
						
						ButtonView pickItemButton = new ButtonView(m_context, R.drawable.pick_item_btn);
						pickItemButton.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									TutorialManager tutorialManager = TutorialManager.GetInstance();
									
									if(!tutorialManager.IsRunning() || (tutorialManager.OnEvent(Event.CLICK_ON_PICK_ITEM)))
									{
										if(sendPickItemRequest(itemGeoPoint, itemId, worldItemId, -1))
										{
											m_gameFrameView.CloseCurrentPanel();
										}
									}
								}
							}
						);
						
						m_gameFrameView.OpenItemInfoDialog(gameObject.GetName(), new ButtonView[]{closeButton, pickItemButton}, "Map");
					}
					else
					{
						m_gameFrameView.ShowDialog(6);
					}
				}
				else
				{
					return false;
				}
				
				break;
			}
			
			case ARENA:
			{
				if(tutorialManager.IsRunning())
				{
					if(!tutorialManager.OnEvent(Event.OTHER_EVENT))
					{	
						return false;
					}
				}
				
				ArenaObject arress = (ArenaObject)gameObject;
				
				m_gameFrameView.OpenArenaInfo(m_context, arress.GetArenaId(), arress.GetName(), null);
				
				break;
			}
			
			default: break;
		}
		
		return true;
	}
	
	/**
	 * Returns false only when the tutorial rejects a creature tap; every other path returns true,
	 * including those that show an error. It opens the attack panel after the user-info,
	 * target-alive, target-visible and player-visible checks.
	 */
	private boolean doAttack(MultiBearingGameObject multiBearingGameObject, boolean isActionFromMenuMode)
	{
		TutorialManager tutorialManager = TutorialManager.GetInstance();

		boolean sucsses = true;

		if(tutorialManager.IsRunning())
		{
			GameObject.Type type = multiBearingGameObject.GetType();

			if(type == Type.CREATURE)
			{
				if(!tutorialManager.OnEvent(Event.TAP_ON_CREATURE))
				{	
					return false;
				}
			}
		}
		
		if(!m_gameFrameView.IsGotUserInfo())
		{
			m_gameFrameView.ShowDialog(6);
		}
		else if(multiBearingGameObject.GetHp() <= 0)
		{
			m_stringBuilder.delete(0, m_stringBuilder.length()); // clear the string builder
			m_stringBuilder.append(m_resources.getString(R.string.cant_attack_dead));

			TQToast.Show(m_stringBuilder, R.raw.error);
		}
		else if(multiBearingGameObject.IsInvisible())
		{
			m_stringBuilder.delete(0, m_stringBuilder.length()); // clear the string builder
			m_stringBuilder.append(m_resources.getString(R.string.can_not_attack_elf_using_cloaking_spell));

			TQToast.Show(m_stringBuilder, R.raw.error);
		}
		else if(Player.GetInstance().IsInvisible())
		{
			m_gameFrameView.ShowDialog(5);
		}
		else
		{
			m_gameFrameView.OpenAttackPanel(multiBearingGameObject, "Map");
			
			if(!TutorialManager.GetInstance().IsRunning())
	    	{
	    		Map<String, String> parameters = FlurryUtil.GetClearedMap();
	    		parameters.put("Action",  "Attack");
	    		parameters.put("From menu?", String.valueOf(isActionFromMenuMode));
	    		
	    		FlurryUtil.LogEvent("Perform action on map.", parameters);
	    	}
		}

		return sucsses;
	}
	
	/**
	 * m_clickedObjects must already hold the candidates. One object in attack or action mode is
	 * handled at once, except gold in action mode. Otherwise a menu lists the objects, skipping
	 * dead ones in attack mode; a single survivor is attacked at once, and none shows the dead
	 * toast.
	 */
	private void buildQuickAction(int anchorViewX, int anchorViewY, final boolean isActionMode, final boolean isAttackMode, final boolean isActionFromMenuMode)
	{
	    // clear the last action quick action
	    m_lastQuickAction = null;
		
		int objectsSize = m_clickedObjects.size();
		
		if(objectsSize == 1)
		{		
			if(isAttackMode)
			{
				doAttack((MultiBearingGameObject)m_clickedObjects.get(0), isActionFromMenuMode);
				
				return;
			}
			else if(isActionMode)
			{
				GameObject gameObject = m_clickedObjects.get(0);
				
				Type type = gameObject.GetType();
				
				// True for any non-item and for any item that is not gold.
				if(type != Type.ITEM || type == Type.ITEM && !((ItemObject)gameObject).IsGold())
				{
					doAction(gameObject);
					
					return;
				}
			}
		}
		
		// Built with the application context, like every menu in this view.
		TQQuickAction quickAction = new TQQuickAction(m_context.getApplicationContext());
		
		for(int i = 0; i < objectsSize; ++i)
		{
			GameObject gameObject = m_clickedObjects.get(i);
			
			final GameObject.Type objectType = gameObject.GetType();
				
			// if the mode is attack so dead creature or dead elf are not allowed 
			if(isAttackMode && (objectType == Type.USER || objectType == Type.CREATURE) && ((MultiBearingGameObject)gameObject).GetHp() <= 0)
			{
				continue;
			}
			
			ActionItem actionItem = new ActionItem();           
			actionItem.setTitle(gameObject.GetName());			
			actionItem.SetGameObject(gameObject);
			
			switch(objectType)
			{
				case PLAYER:
				{		
					actionItem.SetIcon(Consts.GetElfIconString(m_playerGameObject.GetGender(), m_playerGameObject.GetRaceType()), -1L, -1);
					
					break;
				}
				
				case USER:
				{
					UserObject playerUserObject = (UserObject)gameObject; 
					
					actionItem.SetIcon(Consts.GetElfIconString(playerUserObject.GetGender(), playerUserObject.GetRaceType()), -1L, -1);
				
					break;
				}
				
				case CREATURE:
				{
					WorldCreatureObject worldCreatureObject = (WorldCreatureObject)gameObject;
					
					actionItem.SetIcon(new StringBuilder("images/icons/creatures/").append(worldCreatureObject.GetImageId()).toString(), worldCreatureObject.GetColorOverlay(), worldCreatureObject.GetHslmodifier());
					
					break;
				}
				
				case ITEM:
				{
					ItemObject itemObject = (ItemObject)gameObject;
					
					WorldItem worldItem = itemObject.GetWorldItem();
					
					int itemId = worldItem.getItemId();
					
					if(worldItem.hasImageId())
					{
						itemId = worldItem.getImageId();
					}
					
					long colorOverlay = -1L;
					int hslModifier = -1;
					
					if(worldItem.hasColorOverlay())
					{
						colorOverlay = worldItem.getColorOverlay();
					}
					
					if(worldItem.hasHslModifier())
					{
						hslModifier = worldItem.getHslModifier();
					}
					
					if(itemObject.IsGold())
					{
						int goldAmount = itemObject.GetWorldItem().getAmount();
						
						m_stringBuilder.delete(0, m_stringBuilder.length()); // clear the string builder
						// The gold entry shows the amount, a newline, then the pick prompt.
						m_stringBuilder.append(goldAmount).append("\n").append(m_resources.getString(R.string.click_to_pick));
						
						actionItem.setTitle(m_stringBuilder.toString());
					}
					
					actionItem.SetIcon(new StringBuilder("images/icons/items/dialog/").append(itemId).toString(), colorOverlay, hslModifier);
					
					if(TutorialManager.GetInstance().IsRunning() && !isAttackMode && !isActionMode)
					{
						actionItem.SetNeedToFlicker(true);
					}
					
					break;
				}
				
				case HOME_ICON:
				{
					actionItem.SetBitmap(m_resourceManager.LoadImage(R.drawable.home_icon));
					actionItem.setTitle(m_resources.getString(R.string.home));
					
					break;
				}
				
				case ARENA:
				{
					actionItem.SetBitmap(m_resourceManager.LoadImage(R.drawable.arena_flag));
					
					break;
				}
				
				default: break;
			}
			
			quickAction.addActionItem(actionItem);           
		}
		
		if(isAttackMode)
		{
			objectsSize = quickAction.GetActionItemsSize();
			
			if(objectsSize == 1)
			{
				doAttack((MultiBearingGameObject)quickAction.getActionItem(0).GetGameObject(), isActionFromMenuMode);
				
				return;
			}
			else if(objectsSize < 1)
			{
				m_stringBuilder.delete(0, m_stringBuilder.length()); // clear the string builder
				m_stringBuilder.append(m_resources.getString(R.string.cant_attack_dead));

				TQToast.Show(m_stringBuilder, R.raw.error);
				
				return;
			}
		}
		
		quickAction.setOnActionItemClickListener(new TQQuickAction.OnActionItemClickListener() {           
			@Override
			public boolean onItemClick(TQQuickAction source, int pos, float motionEventX, float motionEventY, GeoPoint touchedGeoPoint)
			{
				boolean success = true;
				
				GameObject gameObject = source.getActionItem(pos).GetGameObject();
				
				GameObject.Type objectType = gameObject.GetType();
				
				// Anything that is not a creature, user or player counts as an item here, arenas
				// included.
				boolean isGameItemObject = objectType == GameObject.Type.CREATURE || objectType == GameObject.Type.USER || objectType == GameObject.Type.PLAYER ? false : true;
				
			    if(isActionMode)
				{
					success = doAction(gameObject);
				}else if(isGameItemObject){
					if(objectType != GameObject.Type.ARENA)
					{
						ItemObject itemObject = (ItemObject)gameObject;
						
						success = sendPickItemRequest(gameObject.GetGeoPoint(), itemObject.GetItemId(), itemObject.GetId(), -1);
					}else{
						showPickArenaFlagError();
					}
				}
				else
				{
					success = doAttack((MultiBearingGameObject)source.getActionItem(pos).GetGameObject(), isActionFromMenuMode);
				}
				
				return success;
			}
		});
	    
	    m_lastQuickAction = quickAction;
	    
	    quickAction.show(this, anchorViewX, anchorViewY);
	}
	
	/**
	 * A single clicked object opens the message dialog at once, whatever its type. With more, only
	 * users are listed, and a single listed user skips the menu.
	 */
	private void buildMessageQuickAction(int anchorViewX, int anchorViewY)
	{
	    // clear the last action quick action
	    m_lastQuickAction = null;
		
		int objectsSize = m_clickedObjects.size();
		
		if(objectsSize == 1)
		{
			GameObject gameObject = m_clickedObjects.get(0);
			
			m_gameFrameView.OpenSendPrivateMessageDialog((int)gameObject.GetId(), gameObject.GetName());
			
			return;
		}
		else
		{
			TQQuickAction quickAction = new TQQuickAction(m_context.getApplicationContext());
			
			for(int i = 0; i < objectsSize; ++i)
			{
				GameObject gameObject = m_clickedObjects.get(i);
				
				final GameObject.Type objectType = gameObject.GetType();
					
				if(objectType == Type.USER)
				{					
					ActionItem actionItem = new ActionItem();           
					actionItem.setTitle(gameObject.GetName());			
					actionItem.SetGameObject(gameObject);
					
					switch(objectType)
					{
						case USER:
						{
							UserObject playerUserObject = (UserObject)gameObject; 
							
							actionItem.SetIcon(Consts.GetElfIconString(playerUserObject.GetGender(), playerUserObject.GetRaceType()), -1L, -1);
						
							break;
						}
						
						default: break;
					}
					
					quickAction.addActionItem(actionItem);           
				}
			}
				
			if(quickAction.GetActionItemsSize() == 1)
			{
				GameObject gameObject = quickAction.getActionItem(0).GetGameObject();
				
				m_gameFrameView.OpenSendPrivateMessageDialog((int)gameObject.GetId(), gameObject.GetName());
				
				return;
			}
			
			quickAction.setOnActionItemClickListener(new TQQuickAction.OnActionItemClickListener() {           
				@Override
				public boolean onItemClick(TQQuickAction source, int pos, float motionEventX, float motionEventY, GeoPoint touchedGeoPoint)
				{
					GameObject gameObject = source.getActionItem(pos).GetGameObject();
					
					m_gameFrameView.OpenSendPrivateMessageDialog((int)gameObject.GetId(), gameObject.GetName());
					
					return true;
				}
			});
		    
		    m_lastQuickAction = quickAction;
		    
		    quickAction.show(this, anchorViewX, anchorViewY);
		}
	}
	
	/**
	 * The EP pop-up and deduction happen locally and at once; the player then moves toward the
	 * point over the given length.
	 */
	private void startTeleport(double teleportLatitude, double teleportLongtitude, long teleportEstimateLength, int epsCost)
	{
		m_lastTeleportEnergyCost = epsCost;
		
		m_gameFrameView.SetTeleportTimer(teleportEstimateLength);
		
		AddGameObject(true, MakeEPDecrementPopUp(m_playerGameObject.GetGeoPoint(), epsCost, m_playerGameObject.GetScaledHeight()));

		m_playerGameObject.AddEp(-epsCost, System.currentTimeMillis());
		
		GeoPoint newGeoPoint = new GeoPoint(teleportLatitude, teleportLongtitude);
		
		m_playerGameObject.TeleportToNewLocation(newGeoPoint, teleportEstimateLength);
	}

    /**
     * Routes taps, flings and scrolls; long press and show press are ignored.
     */
    private class GameViewGestureListener implements GestureDetector.OnGestureListener
    {
        /**
         * At zoom 13 or below outside teleport mode, taps on region stats centre and zoom in. Then
         * a tap on an enemy marker locates it. In cursor mode a menu is built, and other modes act
         * on the touched point.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // do not handle if user must wait
            if (m_multitouchDelay > 0)
                return false;

            m_projection = m_mapView.getProjection();
            
            int x = (int) e.getX();
            int y = (int) e.getY();
            
            // The tap is consumed even when no region stat is hit.
            if ((m_state != State.TELEPORT) && (m_mapView.getZoomLevel() <= 13))
            {
                int size = m_regionStatsObjectsList.size();
                if (size > 0)
                {
                    GameObject regionStatObject = null;
                    
                    for (int i = 0; i < size; ++i)
                    {
                        regionStatObject = m_regionStatsObjectsList.get(i);
                        
                        if (regionStatObject.IsVisible() && regionStatObject.GetDestRect().contains(x, y))
                        {
                            final GeoPoint geoPoint = regionStatObject.GetGeoPoint();
                            
                            m_gameFrameView.OnMapCenteredOnLocation(geoPoint, false);
                            m_mapView.getController().zoomInFixing(geoPoint);
                        } // end if
                    } // end for
                } // end if

                return true;
            } // end if
            
            
            // At zoom 13 the first block has already returned unless in teleport mode.
            if (m_state == State.TELEPORT || (m_mapView.getZoomLevel() >= 13))
            {
                // never set, so the enemy list quick action below is not built
                boolean locate = false;
                
                ArrayList<EnemyObject> clickedEnemyObjectsList = null;
                EnemyObject clickedEnemyObject = null;
                
                int size = m_enemyObjectsList.size();
                if (size > 0)
                {
                    EnemyObject enemyObject = null;
                    for (Iterator<EnemyObject> iter = m_enemyObjectsList.iterator(); iter.hasNext();)
                    {
                        enemyObject = iter.next();
                        
                        // When markers overlap, the last one in the list wins.
                        if (enemyObject != null && enemyObject.GetDrawingRect().contains(x, y))
                        {
                            clickedEnemyObject = enemyObject;
                        }
                    }
                    
                    if (locate)
                    {
                        if (m_lastQuickAction != null)
                            m_lastQuickAction.dismiss();
                        
                        TQQuickAction quickAction = new TQQuickAction(m_context.getApplicationContext());
                        
                        EnemyObject enemy = null;
                        
                        size = clickedEnemyObjectsList.size();
                        for (int i = 0; i < size; ++i)
                        {
                            enemy = clickedEnemyObjectsList.get(i);
                            
                            ActionItem actionItem = new ActionItem();
                            actionItem.SetBitmap(enemy.GetIcon());
                            actionItem.setTitle(enemy.GetDistance());
                            actionItem.SetRecycleBitmap(false);
                            actionItem.SetGeoPoint(enemy.GetGeoPoint());
                            actionItem.SetType(enemy.GetType());
                            quickAction.addActionItem(actionItem);
                        }
                        
                        quickAction.setOnActionItemClickListener(new OnActionItemClickListener()
                        {
                            public boolean onItemClick(TQQuickAction source, int pos, float motionEventX, float motionEventY, GeoPoint touchedGeoPoint)
                            {
                                final ActionItem actionItem = source.getActionItem(pos);
                                m_gameFrameView.LocateOnMap(actionItem.GetGeoPoint(), false);
                                
                                if (!TutorialManager.GetInstance().IsRunning())
                                {
                                    final Map<String, String> map = FlurryUtil.GetClearedMap();
                                    // [STAT] Locate target
                                    map.put("Target", actionItem.GetType() == Type.USER ? "Elf" : "Creature");
                                    map.put("Action performed from", "Enemy compass");
                                    FlurryUtil.LogEvent("Locate elf/creature.", map);
                                }
                                
                                return true;
                            }
                        });
                        
                        m_lastQuickAction = quickAction;
                        quickAction.show(GameView.this, x, y);
                        return true;
                    } // end if
                    else if (clickedEnemyObject != null)
                    {
                        m_gameFrameView.LocateOnMap(clickedEnemyObject.GetGeoPoint(), false);
                        
                        if (!TutorialManager.GetInstance().IsRunning())
                        {
                            final Map<String, String> map = FlurryUtil.GetClearedMap();
                            // [STAT] Locate target
                            map.put("Action performed from", "Enemy compass");
                            FlurryUtil.LogEvent("Locate elf/creature.", map);
                        }
                        
                        return true;
                    }
                }

                if (m_state == State.CURSOR)
                {
                	final TutorialManager tutorialManager = TutorialManager.GetInstance();
                    if (tutorialManager.IsRunning())
                    {
                        if (!tutorialManager.OnEvent(Event.BUILD_CURSOR_QA))
                            return true;
                    }
                    
                    if (m_lastQuickAction != null)
                        m_lastQuickAction.dismiss();
                    
                    m_lastQuickAction = null;
                    
                    // The shared items are reused, so their flicker flags carry over from earlier
                    // menus unless reset below.
                    ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
                    actionItems.add(m_scan);
                    actionItems.add(m_miniTeleport);
                    
                    // Dig appears only when the tap lies inside a visible item scan.
                    if (!isDigOutOfScan(x, y))
                    {
                        actionItems.add(m_dig);
                    }
                    
                    boolean foundCreatureOrElves = false;
                    
                    boolean foundAliveCreatureOrElves = false;
                    
                    boolean foundItem = false;
                    
                    boolean foundUser = false;
                    
                    if (!m_clickedObjects.isEmpty())
                        m_clickedObjects.clear();
                    
                    // The home icon is hit-tested only outside the tutorial.
                    if (!TutorialManager.GetInstance().IsRunning() && m_homeIconObject != null && m_homeIconObject.IsVisible())
                    {
                        if (m_homeIconObject.GetDestRect().contains(x, y))
                        {
                            m_clickedObjects.add(m_homeIconObject);
                        }
                    }
                    
                    size = m_gameObjectsList.size();
                    if (size > 0)
                    {
                        GameObject gameObject = null;
                        
                        for (int i = 0; i < size; ++i)
                        {
                            gameObject = m_gameObjectsList.get(i);
                            Type type = gameObject.GetType();
                            
                            if (gameObject.IsVisible())
                            {
                                if (type == Type.CREATURE || type == Type.USER || type == Type.PLAYER || type == Type.ARENA)
                                {
                                    if (gameObject.GetDestRect().contains(x, y))
                                    {
                                        // The non-short-circuit | gives the same result on
                                        // booleans.
                                        if ((type == Type.CREATURE) | (type == Type.USER))
                                        {
                                            foundCreatureOrElves = true;
                                            
                                            if (((MultiBearingGameObject) gameObject).GetHp() > 0)
                                            {
                                                foundAliveCreatureOrElves = true;
                                            } // end if
                                            
                                            if (type == Type.USER)
                                            {
                                                foundUser = true;
                                            } // end if
                                        } // end if
                                        
                                        m_clickedObjects.add(gameObject);
                                    }
                                }
                            }
                        }
                    } // end if
                    
                    if (tutorialManager.IsRunning())
                    {
                        if (!foundCreatureOrElves)
                        {
                            if (!tutorialManager.OnEvent(Event.OPEN_CURSOR_QA_WITHOUT_CREATURE_OR_ELVES))
                                return true;
                        }
                    }
                    
                    ItemObject itemObject = null;
                    
                    size = m_itemObjectsList.size();
                    if (size > 0)
                    {
                        for (int i = 0; i < size; ++i)
                        {
                            itemObject = m_itemObjectsList.get(i);
                            if (itemObject.IsVisible())
                            {
                                // Item hit areas grow to twice the drawn size around the same
                                // centre, so a 40x40 item becomes 80x80.
                                m_hitRect.set(itemObject.GetDestRect());
                                m_hitRect.inset(-m_hitRect.width() / 2, -m_hitRect.height() / 2);
                                
                                if (m_hitRect.contains(x, y))
                                {
                                    m_clickedObjects.add(itemObject);
                                    
                                    foundItem = true;
                                } // end if
                            } // end if
                        } // end for
                    } // end if
                    
                    if (tutorialManager.IsRunning())
                    {
                        if (!foundItem)
                        {
                            if (!tutorialManager.OnEvent(Event.OPEN_CURSOR_QA_WITHOUT_ITEM))
                            {
                                return true;
                            }
                        }
                    }
                    
                    // if we have at least one alive creature or elf, attack is enabled
                    if (foundAliveCreatureOrElves)
                    {
                        actionItems.add(m_attack);
                    } // end if
                    
                    if (foundItem)
                    {
                        // Pick flickers only when the tutorial asks for it.
                        if (tutorialManager.IsRunning() && tutorialManager.NeedToFlickerPickActionItem())
                        {
                            m_pick.SetNeedToFlicker(true);
                        } // end if
                        else
                        {
                            m_pick.SetNeedToFlicker(false);
                        } // end else
                        
                        actionItems.add(m_pick);
                    } // end if
                    
                    if (!m_clickedObjects.isEmpty())
                    {
                        if (tutorialManager.IsRunning() && tutorialManager.NeedToFlickerInfoActionItem()
                                && ((foundCreatureOrElves && !foundItem) | (!foundCreatureOrElves && foundItem)))
                        {
                            m_info.SetNeedToFlicker(true);
                        } // end if
                        else if (tutorialManager.IsRunning() && tutorialManager.NeedToFlickerAttackActionItem())
                        {
                            // During the tutorial's attack step, creatures, the player and the
                            // open-dialog object are filtered out. An empty result ends the tap.
                            size = m_clickedObjects.size();
                            if (size > 1)
                            {
                                GameObject tempGameObject = null;
                                Type tempGameObjectType = null;
                                
                                for (Iterator<GameObject> iter = m_clickedObjects.iterator(); iter.hasNext();)
                                {
                                    tempGameObject = iter.next();
                                    tempGameObjectType = tempGameObject.GetType();
                                    
                                    if (tempGameObjectType == Type.CREATURE || tempGameObjectType == Type.PLAYER
                                            || tempGameObject.GetId() == m_gameFrameView.GetCurrentDialogGameObjectId())
                                    {
                                        iter.remove();
                                    } // end if
                                } // end for
                                
                                if (m_clickedObjects.isEmpty())
                                {
                                    tutorialManager.OnEvent(Event.OTHER_EVENT);
                                    return true;
                                }
                            } // end if
                            else
                            {
                                if (m_clickedObjects.get(0).GetId() == m_gameFrameView.GetCurrentDialogGameObjectId())
                                {
                                    tutorialManager.OnEvent(Event.OTHER_EVENT);
                                    return true;
                                }
                            } // end else
                            
                            m_attack.SetNeedToFlicker(true);
                        } // end else
                        else
                        {
                            m_info.SetNeedToFlicker(false);
                            m_attack.SetNeedToFlicker(false);
                        } // end else
                        
                        actionItems.add(m_info);
                        
                        // message
                        if (!tutorialManager.IsRunning() && foundUser)
                        {
                            actionItems.add(m_message);
                        }
                    }
                    
                    TQQuickAction quickAction = new TQQuickAction(m_context.getApplicationContext());
                    for (int i = 0; i < actionItems.size(); ++i)
                        quickAction.addActionItem(actionItems.get(i));
                    
                    quickAction.SetMotionEventX(x);
                    quickAction.SetMotionEventY(y);
                    // The touched point is converted from view pixels now, for later use by the
                    // menu items.
                    quickAction.SetTouchedGeoPoint(m_projection.fromPixels(x, y));
                    
                    quickAction.setOnActionItemClickListener(new OnActionItemClickListener()
                    {
                        public boolean onItemClick(TQQuickAction source, int pos, float motionEventX, float motionEventY, GeoPoint touchedGeoPoint)
                        {
                            ActionItem actionItem = source.getActionItem(pos);
                            GameObject tempGameObject = null;
                            Type tempGameObjectType = null;
                            
                            // Cases use the literal action ids 1 to 7 set in the constructor.
                            switch (actionItem.getActionId())
                            {
                                case 1: // scan
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.OTHER_EVENT))
                                        return false;
                                    
                                    handleScan(touchedGeoPoint, true);
                                    break;
                                    
                                case 2: // mini teleport
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.OTHER_EVENT))
                                        return false;
                                    
                                    handleMiniTeleport(touchedGeoPoint, true);
                                    break;
                                    
                                case 3: // attack
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.OPEN_ATTACK_DIALOG))
                                        return false;
                                    
                                    // Keeps only living creatures and users for the attack menu.
                                    for (Iterator<GameObject> iter = m_clickedObjects.iterator(); iter.hasNext();)
                                    {
                                        tempGameObject = iter.next();
                                        tempGameObjectType = tempGameObject.GetType();
                                        
                                        // if neither creature nor elf, remove it
                                        if (tempGameObjectType != Type.CREATURE && tempGameObjectType != Type.USER)
                                        {
                                            iter.remove();
                                        } // end if
                                        else
                                        {
                                            if (((MultiBearingGameObject) tempGameObject).GetHp() <= 0)
                                                iter.remove();
                                        }
                                    }
                                    
                                    if (m_clickedObjects.isEmpty())
                                    {
                                        m_stringBuilder.delete(0, m_stringBuilder.length());
                                        m_stringBuilder.append(m_resources.getString(R.string.cant_attack_dead));
                                        
                                        TQToast.Show(m_stringBuilder, R.raw.error);
                                    }
                                    
                                    // Rebuilds a menu in attack mode from the filtered objects at
                                    // the original tap point.
                                    buildQuickAction((int) motionEventX, (int) motionEventY, false, true, true);
                                    break;
                                    
                                case 5: // info
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.SELECT_INFO_ACTION))
                                        return false;
                                    
                                    buildQuickAction((int) motionEventX, (int) motionEventY, true, false, true);
                                    break;
                                    
                                case 4: // pick
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.SELECT_PICK_ACTION))
                                        return false;
                                    
                                    // Removes characters and the home icon; arenas stay, and
                                    // picking one shows a random flag error.
                                    for (Iterator<GameObject> iter = m_clickedObjects.iterator(); iter.hasNext();)
                                    {
                                        tempGameObject = iter.next();
                                        tempGameObjectType = tempGameObject.GetType();
                                        
                                        if (tempGameObjectType == Type.CREATURE || tempGameObjectType == Type.USER
                                                || tempGameObjectType == Type.PLAYER || tempGameObjectType == Type.HOME_ICON)
                                        {
                                            iter.remove();
                                        } // end if
                                    } // end for
                                    
                                    buildQuickAction((int) motionEventX, (int) motionEventY, false, false, true);
                                    break;
                                    
                                case 6: // dig
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.OTHER_EVENT))
                                        return false;
                                    
                                    handleDig(touchedGeoPoint, motionEventX, motionEventY, true);
                                    break;
                                    
                                case 7: // message
                                    if (tutorialManager.IsRunning() && !tutorialManager.OnEvent(Event.OTHER_EVENT))
                                        return false;
                                    
                                    buildMessageQuickAction((int) motionEventX, (int) motionEventY);
                                    
                                    break;
                            } // end switch
                            return true;
                        } // end onItemClick
                    });
                    
                    // During the tutorial, the menu shows only if the tutorial accepts
                    // OPEN_CURSOR_QA.
                    if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(Event.OPEN_CURSOR_QA))
                    {
                        quickAction.show(GameView.this, x, y);
                        m_lastQuickAction = quickAction;
                    } // end if
                    
                    return true;
                } // end if
                else
                {
                    // Modes other than cursor act on the touched point directly.
                    GeoPoint touchedGeoPoint = m_projection.fromPixels(e.getX(), e.getY());
                    
                    if (m_state == State.MINI_TELEPORT)
                    {
                        return handleMiniTeleport(touchedGeoPoint, false);
                    } // end if
                    else if (m_state == State.TELEPORT)
                    {
                        return handleTeleport(touchedGeoPoint);
                    } // end if
                    else if (m_state == State.SCAN)
                    {
                        return handleScan(touchedGeoPoint, false);
                    } // end if
                    else if (m_state == State.DIG)
                    {
                        return checkDigOutOfScanAndHandleDig(touchedGeoPoint, x, y);
                    } // end if
                    else if (m_state == State.ATTACK)
                    {
                        return handleAttack(touchedGeoPoint, e, false);
                    } // end if
                }
            } // end if
            
            return false;
        } // end onSingleTapUp

        /**
         * Collects visible creatures and elves under the tap. A dead or cloaked player stops at
         * the first hit with a dialog. Always returns true.
         */
        private boolean handleAttack(GeoPoint touchedGeoPoint, MotionEvent e, boolean fromMenuMode)
        {
            float MotionEventX = e.getX();
            float MotionEventY = e.getY();

            int size = 0;

            if (!m_clickedObjects.isEmpty())
                m_clickedObjects.clear();

            size = m_gameObjectsList.size();
            for (int i = 0; i < size; ++i)
            {
                GameObject gameObject = m_gameObjectsList.get(i);
                Type type = gameObject.GetType();

                if (gameObject.IsVisible() && ((type == Type.CREATURE) | (type == Type.USER)))
                {
                    if (gameObject.GetDestRect().contains((int) MotionEventX, (int) MotionEventY))
                    {
                        if (!m_gameFrameView.IsGotUserInfo())
                            m_gameFrameView.ShowDialog(6);

                        if (m_playerGameObject.GetHp() <= 0)
                        {
                            ShowDialog(1);
                            return true;
                        } // end if
                        else if (m_playerGameObject.IsInvisible())
                        {
                            m_gameFrameView.ShowDialog(5);
                            return true;
                        } // end if

                        m_clickedObjects.add(gameObject);
                    }
                }
            }

            if (!m_clickedObjects.isEmpty())
                buildQuickAction((int) MotionEventX, (int) MotionEventY,
                    false, true, fromMenuMode);

            return true;
        } // end handleAttack()

        /**
         * Digging outside an item scan shows a "scan first" toast and reports the tap as not
         * handled.
         */
        private boolean checkDigOutOfScanAndHandleDig(GeoPoint touchedGeoPoint, float MotionEventX, float MotionEventY)
        {
            boolean handled = false;

            if (!isDigOutOfScan(MotionEventX, MotionEventY))
            {
                handled = handleDig(touchedGeoPoint, MotionEventX, MotionEventY, false);
            } // end if
            else
            {
                m_stringBuilder.delete(0, m_stringBuilder.length());
                m_stringBuilder.append(m_resources.getString(R.string.scan_for_item_first));

                TQToast.Show(m_stringBuilder, R.raw.error);
            }// end else
            return handled;
        } // end checkDigOutOfScanAndHandleDig

		/**
		 * Returning true keeps the detector tracking the gesture, so tap, scroll and fling
		 * callbacks arrive.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * Returns true unless the point lies inside a visible item scan's rect.
		 */
		private boolean isDigOutOfScan(final float MotionEventX, final float MotionEventY) {
			boolean digOutOfScan = true;
			for (int i = 0; i < m_scanObjectsList.size(); i++) {
				ScanObject scanObject = m_scanObjectsList.get(i);
				if(scanObject.IsScanItems() && scanObject.IsVisisble() &&
						scanObject.GetDestRect().contains(MotionEventX, MotionEventY)) {
					digOutOfScan = false;
					break;
				}
			}
			return digOutOfScan;
		}

		/**
		 * Returns false only when the tutorial is running and its TAP_ON_MAP handler rejects the
		 * tap; every other path, including a null teleport spell, returns true.
		 */
		private boolean handleTeleport(GeoPoint touchedGeoPoint) {
			boolean bProcessed = true;
			if (TutorialManager.GetInstance().IsRunning() && 
					!TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bProcessed = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if(m_playerGameObject.GetHp() <= 0) {
				m_gameFrameView.CloseTeleportPanel();
				ShowDialog(1);
			}
			else {
				//Get the teleport user item
				UserItem teleport = m_gameFrameView.GetTeleportSpell();
				
				//trim the targets location.
				double targetLat = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLatitude());
				double targetLong = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLongitude());
				
				//Check if we are too far.
				GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();
				// While a teleport is in progress, range is measured from its destination.
				if (m_playerGameObject.IsTeleporting()) {
					myGeoPoint = m_playerGameObject.GetTeleportGeoPoint();
				}
				int distanceFromTarget = myGeoPoint.distanceTo(targetLat, targetLong);
				if (null != teleport) {
					if (distanceFromTarget >= teleport.getRange()) {
						m_stringBuilder.delete(0, m_stringBuilder.length());
						m_stringBuilder.append(m_resources.getString(R.string.teleport_out_of_range));
						TQToast.Show(m_stringBuilder, R.raw.error);
					}
					else {
					
						UseSpellRequest useSpell = UseSpellRequest.newBuilder().setSessionId(m_connectionManager.GetSessionId()).setTargetUserId((int)m_playerGameObject.GetId()).
								setTargetLatitude(targetLat).setSpellType(SpellType.SpellTypeEnum.TELEPORTATION).
								setTargetLongitude(targetLong).setUserItemId(teleport.getUserItemId()).build();
						
						//Send the server the request.
						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.USE_SPELL_REQUEST, useSpell)) {
							m_gameFrameView.CloseTeleportPanel();
							//Remove the spell from the local inventory.
							m_playerGameObject.GetInventory().RemoveUserItem(teleport.getUserItemId());
							// The spell's operation value times 60 is the teleport length, so 2
							// gives 120.
							int teleportOperationValue = teleport.getSpellInfo().getOpValue() * 60;
							int teleportEpCost = teleport.getSpellInfo().getEnergyCost();
							startTeleport(targetLat, targetLong, teleportOperationValue, teleportEpCost);
						}	
						else {
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
			}
			return bProcessed;
		}
		
		/**
		 * A cooldown over 1000 ms shows the countdown toast. Range is under 500 m from the player
		 * or the teleport destination. Once sent, a cooldown of 10 is set and a teleport of 1200
		 * starts at MINI_TELEPORT_EP_COST.
		 */
		private boolean handleMiniTeleport(GeoPoint touchedGeoPoint, 
				boolean fromMenuMode) {
			boolean bOnEvent = true;
			if (TutorialManager.GetInstance().IsRunning() && !TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bOnEvent = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if (m_playerGameObject.GetHp() <= 0) {
				ShowDialog(1);
			}
			else if (m_playerGameObject.GetEp() < MINI_TELEPORT_EP_COST) {
				ShowDialog(2);
			}
			else {
				
				long cooldown = m_gameFrameView.GetTeleportCooldown();
				// 1000 ms or less counts as finished, so the last second does not block.
				if (cooldown > 1000) {
					ShowToastWithTimer(cooldown);
				}
				else {
					GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();
					double newLatitude = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLatitude());
					double newLongitude = LocationCalc.ReduceDigitsAfterPoint(touchedGeoPoint.GetLongitude());
					
					if (m_playerGameObject.IsTeleporting()) {
						myGeoPoint = m_playerGameObject.GetTeleportGeoPoint();
					}
					
					int distance = myGeoPoint.distanceTo(newLatitude, newLongitude);
					if (distance >= 500) {
						m_gameFrameView.ShowDialog(4);
					}
					else {
						MiniTeleportationRequest miniTeleportRequest = MiniTeleportationRequest.newBuilder().
								setSessionId(m_connectionManager.GetSessionId()).setTargetLatitude(newLatitude).
								setTargetLongitude(newLongitude).build();
						
						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.MINI_TELEPORTATION_REQUEST, miniTeleportRequest)) {
							m_gameFrameView.SetTeleportCoolDown(10);
							startTeleport(newLatitude, newLongitude, 1200, MINI_TELEPORT_EP_COST);
							if (!TutorialManager.GetInstance().IsRunning()) {
								Map<String, String> params = FlurryUtil.GetClearedMap();
								params.put("Action",  "Mini teleport.");
								params.put("From menu?", String.valueOf(fromMenuMode));
								FlurryUtil.LogEvent("Perform action on map.", params);
							}	
						}
						else {
							m_gameFrameView.ShowDialog(6);
						}
					}
				}
			}
			return bOnEvent;
		}
		
		private boolean handleScan(GeoPoint touchedGeoPoint, 
				boolean fromMenuMode) {
			boolean bOnEvent = true;
			if (TutorialManager.GetInstance().IsRunning() && !TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bOnEvent = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if (m_playerGameObject.GetHp() <= 0) {
				ShowDialog(1);
			}
			else if (m_playerGameObject.GetEp() < SCAN_EP_COST) {
				ShowDialog(2);
			}
			else {
			
				// A square around the tap is built by moving copies of the point 0.25 north,
				// south, east and west. All four corners must be strictly within the player's scan
				// range, measured from the player's point even while teleporting.
				float scansize = (float) 0.5;
				GeoPoint northNewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				northNewGeoPoint = LocationCalc.SetNewGeoPoint(northNewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.N));
				
				//southnewGeoPoint
				GeoPoint southnewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				southnewGeoPoint = LocationCalc.SetNewGeoPoint(southnewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.S));
				
				//eastnewGeoPoint
				GeoPoint eastnewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				eastnewGeoPoint = LocationCalc.SetNewGeoPoint(eastnewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.E));
				
				//westnewGeoPoint
				GeoPoint westnewGeoPoint = (GeoPoint) touchedGeoPoint.clone();
				westnewGeoPoint = LocationCalc.SetNewGeoPoint(westnewGeoPoint, scansize/2,LocationCalc.GetBearingDegree(Bearing.bearingEnum.W));
				
				double lonTopLeft = westnewGeoPoint.GetLongitude();
				double latTopLeft = southnewGeoPoint.GetLatitude();
				double lonBottomRight = eastnewGeoPoint.GetLongitude();
				double latBottomRight = northNewGeoPoint.GetLatitude();

				int scanRange = m_playerGameObject.GetScanRange();
				GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();

				int distBottomRight = myGeoPoint.distanceTo(latBottomRight, lonBottomRight);
				// Any corner out of range opens the frame view's dialog 1 and sends nothing.
				if (distBottomRight < scanRange) {
					int distTopLeft = myGeoPoint.distanceTo(latTopLeft, lonTopLeft);
					if (distTopLeft < scanRange) {
						int distBottomLeft = myGeoPoint.distanceTo(latBottomRight, lonTopLeft);
						if (distBottomLeft < scanRange) {
							int distTopRight = myGeoPoint.distanceTo(latTopLeft, lonBottomRight);
							if (distTopRight < scanRange) {
								ScanRequest scanRequest =ScanRequest.newBuilder().setLonTopLeft(lonTopLeft).
										 setLatTopLeft(latTopLeft).setLonBottomRight(lonBottomRight).setLatBottomRight(latBottomRight).
										 setSessionId(m_connectionManager.GetSessionId()).build();
								if(m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SCAN_REQUEST, scanRequest)) {
									m_playerGameObject.AddEp(-SCAN_EP_COST, System.currentTimeMillis());
									MediaManager.GetInstance().PlaySound(R.raw.scan, false, null, true);
									ShowProgressAnimation(SCANINNG_TEXT, -1);
									if (!TutorialManager.GetInstance().IsRunning()) {
										Map<String, String> params = FlurryUtil.GetClearedMap();
										params.put("Action",  "Scan.");
										params.put("From menu?", String.valueOf(fromMenuMode));
										FlurryUtil.LogEvent("Perform action on map.", params);
									}	
								}
								else {
									m_gameFrameView.ShowDialog(6);
								}
							}
							else {
								m_gameFrameView.ShowDialog(1);
							}
						}
						else {
							m_gameFrameView.ShowDialog(1);
						}
					}
					else {
						m_gameFrameView.ShowDialog(1);
					}
				}
				else { //Dont send request
					m_gameFrameView.ShowDialog(1);
				}	
			}
			return bOnEvent;
		}
		
		private boolean handleDig(GeoPoint touchedGeoPoint, 
				float MotionEventX, float MotionEventY, boolean fromMenuMode) {
			boolean bOnEvent = true;
			if (TutorialManager.GetInstance().IsRunning() && !TutorialManager.GetInstance().OnEvent(TutorialManager.Event.TAP_ON_MAP)) {
				bOnEvent = false;
			}
			else if (!m_gameFrameView.IsGotUserInfo()) {
				m_gameFrameView.ShowDialog(6);
			}
			else if(m_playerGameObject.GetHp() <= 0) {
				ShowDialog(1);
			}
			else if (m_playerGameObject.GetEp() < DIG_EP_COST) {
				ShowDialog(2);
			}
			else if (m_playerGameObject.IsInvisible()) {
				m_gameFrameView.ShowDialog(5);
			}
			else {
				GeoPoint myGeoPoint = m_playerGameObject.GetGeoPoint();
				if (m_playerGameObject.IsTeleporting()) {
					myGeoPoint = m_playerGameObject.GetTeleportGeoPoint();
				}
				int touchedPointFromMyLocation = touchedGeoPoint.distanceTo(myGeoPoint);
				// The target must be under dig range minus 25 from the player or the teleport
				// destination; a range of 100 allows up to 74. Out of range opens the frame view's
				// dialog 2.
				if (touchedPointFromMyLocation < m_playerGameObject.GetDigRange() - 25) { //do not include range calculations with error 
						DigRequest digRequest = DigRequest.newBuilder().setLatitude(touchedGeoPoint.GetLatitude()).
								setLongitude(touchedGeoPoint.GetLongitude()).
								setSessionId(m_connectionManager.GetSessionId()).build();
						if (m_connectionManager.Send(ProtocolMessagesIds.ProtocolMessagesIdsEnum.DIG_REQUEST, digRequest)) {
							m_playerGameObject.AddEp(-DIG_EP_COST, System.currentTimeMillis());
							ShowProgressAnimation(DIGGING_TEXT, -1);
							if (!TutorialManager.GetInstance().IsRunning()) {						
								Map<String, String> params = FlurryUtil.GetClearedMap();
								params.put("Action",  "Dig");
								params.put("From menu?", String.valueOf(fromMenuMode));
								FlurryUtil.LogEvent("Perform action on map.", params);
							}	
						}
						else {
							m_gameFrameView.ShowDialog(6);
						}
				}
				else {
					m_gameFrameView.ShowDialog(2);
				}
			}
			return bOnEvent;
		}
		
		/**
		 * Marks scrolling so onDraw redraws the fog, shows the centre button and stops
		 * auto-centring, then forwards to the map's listener.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean bOnEvent = true;
			TutorialManager tutManager =TutorialManager.GetInstance();
			if (!tutManager.IsRunning() || tutManager.OnEvent(TutorialManager.Event.DRAG_MAP)) {
				m_isScrolling = true;
				if (!m_gameFrameView.CenterButtonIsVissible()) {
					m_gameFrameView.ToggleCenterButton(false);
				}
				GameActivity.m_centeringMap = false;
				bOnEvent = m_mapViewOnGestureListener.onFling(e1, e2, velocityX, velocityY);
			}
			return bOnEvent;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Like onFling, but it also restores GameActivity's map listener when auto-centring was
		 * on.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean bOnEvent = true;
			TutorialManager tutManager = TutorialManager.GetInstance();
			if (!tutManager.IsRunning() || tutManager.OnEvent(TutorialManager.Event.DRAG_MAP)) {
				m_isScrolling = true;
				if (!m_gameFrameView.CenterButtonIsVissible()) {
					m_gameFrameView.ToggleCenterButton(false);
				}
				if (GameActivity.m_centeringMap) {
					GameActivity.m_centeringMap = false;
					m_mapView.setMapListener(GameActivity.m_mapListener);
				 }
				bOnEvent = m_mapViewOnGestureListener.onScroll(e1, e2, distanceX, distanceY);
			}
			return bOnEvent;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
    }
}
