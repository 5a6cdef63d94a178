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

public class TutorialManager {

	private static final String TAG = "TutorialManager";

	private static final int		NUMBER_OF_STEPS 					= 15;
	
	/**
	 * The id constants below are all negative and no two share a value, even though they belong to
	 * different kinds of id.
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
	 * Only these two ids are public, so code outside this class can read them. The other ids stay
	 * private.
	 */
	public static final int 		RESURRECTION_USER_ITEM_ID			= -9;
	public static final int 		TELEPORTATION_USER_ITEM_ID			= -10;

	/**
	 * With 4 frames at 7 frames per second, each frame shows for about 143 ms and one full cycle
	 * takes about 571 ms.
	 */
	private static final int		ARROW_NUM_OF_FRAMES					= 4;
	private static final int 		ARROW_FPS							= 7;
	
	/**
	 * This stays null until the first GetInstance call.
	 */
	protected static TutorialManager 				m_instance = null;
	
	private ConnectionManager.Listener 			 	m_listener;
	
	private boolean								 	m_startedAfterCreate;
	private TutorialPhase							m_currentPhase;
	
	
	private GameActivity 						 	m_gameActivity;	
	private GameFrameView						 	m_gameFrameView;
	private Arena									m_arena;
	private Resources								m_resources;
	private boolean									m_isRunning;
	
	private UpdateUserLocation						m_updateUserLocation;
	private UpdateUserLocation						m_updateSecondsUserLocation;
	
	private User									m_user;
	private User									m_secondUser;
	private User.Builder							m_secondUserBuilder;
	private User.Builder							m_userBuilder;
	
	private GetUserInfoResponse						m_userInfoResponse;
	
	private GetWorldCreatureInfoResponse 			m_worldCreatureInfoResponse;
	private GetWorldCreatureInfoResponse.Builder 	m_worldCreatureInfoResponseBuilder;
	private GetUserStorageResponse.Builder 			m_userStorageResponseBuilder;
	
	private TutorialWindow							m_tutorialWindow;
	private TutorialView							m_tutorialView;
	private int										m_weaponAttackInterval = 5;

	private boolean									m_needToInvalidateView;
	private boolean									m_showMiniAttackDialog;
	private boolean									m_openLastEnemiesTab;

	private WorldCreature.Builder 					m_worldCreatureBuilder;
	private WorldItem.Builder 						m_worldItemBuilder;
	private WorldItem.Builder 						m_secondWorldItemBuilder;
	private UserItem								m_teleportationUserItem;
	private GetItemInfoResponse						m_secondItemInfoResponse;
	private PickItemResponse						m_pickItemResponse;
	private PickItemResponse						m_secondePickItemResponse;
	private UserItem								m_resurrectionUserItem;
	
	private BoundingBoxE6							m_hotSpotBoundingBox;
	private GeoPoint 								m_itemGeoPoint;
	private GeoPoint 								m_secondItemGeoPoint;
	private GeoPoint								m_teleportationGeoPoint;
	private GeoPoint								m_creatureGeoPoint;
	

	private GetUserExInfoResponse.Builder 			m_userExInfoResponseBuilder;
	
	private String									m_creatureName;
	
	private boolean									m_firstDig;
	
	private String									m_errorMessage;
	
	private float									m_rotateAngle;
	
	private Bitmap									m_2dArrow;
	private Bitmap									m_3dArrow;
	private AnimatedSprite							m_animatedArrow;
	private boolean									m_drawArrow;

	private SellItemResponse						m_sellItemResponse;	
	private boolean									m_firstScanRequest;
	private GetStoreItemsResponse					m_getStoreItemsResponse;
	private GetUserExInfoWithItemsResponse			m_userExInfoWithItemsResponse;
	private GeoPoint								m_targetGeoPoint;
	private long 									m_startTime;
	/**
	 * This starts at -1 until a zoom level is assigned.
	 */
	private int 									m_targetZoomLevel = -1;
	private long									m_responseMessageDelay;
	private int										m_responseMessageId;
	private AbstractOutputWriter 								m_responseMessage;
	private GameFrameView.State						m_savedState;	
	private boolean									m_buyAndUseFinished;
	
	private TutorialManager() {
			
		// GetInstance calls this only while m_instance is null, so this check throws only if the
		// constructor is reached with an instance already stored.
		if(m_instance != null) {
			throw new IllegalStateException("Already instantiated");
		}	
	}
	
	/**
	 * The instance is created on the first call and the same object is returned afterwards. No
	 * locking is done around the check and the assignment, so the first call is expected from a
	 * single thread.
	 */
	public static TutorialManager GetInstance() {
		
		if (m_instance == null) {
			m_instance = new TutorialManager();			
		}
		
		return m_instance;
	}

	
}
