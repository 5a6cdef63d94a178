package com.evdarix.tq;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.ActionItem;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQQuickAction;
import com.evdarix.tq.dialog.TQTextView;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GameView extends View  {

	/**
	 * Colour used for the death timer once it has run out.
	 */
	static public int TIMER_OVER_COLOR = Color.parseColor("#149F09");
	private long CHECK_DELETION_INTERVAL;
	
	private long m_toastLastUpdateTime;
	private long m_toastLastStrUpdateTime;
	private long m_cooldownTimerLastUpdate;
	private long m_cooldownTimerLastStrUpdate;
	
	private boolean m_checkIfDead;
	
	private long m_toastTimer;
	private long m_cooldownTimer;
	private String m_baseText, m_baseText2;
	
	private TQTextView m_deathCooldownTimer;
	
	private ArrayList<GameObject> m_gameObjectsList;
	/**
	 * This is static, so the sort request is shared by all instances.
	 */
	static boolean m_needToSort = false;
	private ArrayList<GameObject> m_popUpObjectsList;

	private HashMap <Long, WorldCreatureObject> m_creaturesIndexMap;
	private HashMap <Long, UserObject> m_usersIndexMap;
	private ArrayList<HotSpotObject> m_hotSpotObjectsList;
	private ArrayList<ItemObject> m_itemObjectsList;
	private ArrayList<EnemyObject> m_enemyObjectsList;
	private ArrayList<DigObject> m_digObjectsList;

	private ArrayList<GameObject> m_gameObjectsToAddList;
	
	private MapView.Projection m_projection;
	private Rect m_screenRect;
	
	private MapView m_mapView;
	private Player m_playerGameObject;
	
	private HomeIconObject m_homeIconObject;
	
	private Resources m_resources;
	
	private long m_checkDeletionTimer;
	private TweenAnimation m_tweenAnimation;
	
	private boolean m_isScrolling;

	private long m_multitouchDelay;
	
	private StringBuilder m_stringBuilder;
	
	// for teleporting via long click on minimap. 
	private ActionItem m_miniTeleport;
	
	private TQDialog m_outOfHpDialog;
	
	private ProgressAnimation m_progressAnimation;
	private int m_itemPickedTextColor;
	private boolean m_deadDialogShown;
	
	private TQQuickAction m_lastQuickAction;
	private GameFrameView m_gameFrameView;
	
	private boolean m_playerObjectAdded, m_homeObjectAdded;

	public void AddGameObject(boolean direct, GameObject gameObject) {
		// Deferred adds wait for the next Update. Use them whenever the caller may be inside
		// Update's iteration of m_gameObjectsList.
		if(direct == false){
			m_gameObjectsToAddList.add(gameObject);
		} else { 
			final GameObject.Type type = gameObject.GetType();
			// Popups and region stats do not take part in sorting or the id maps. Popups live in
			// their own list.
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

	public void RemovePlayerObject() {
		m_playerObjectAdded = false;
		m_gameObjectsList.remove(m_playerGameObject);
	}
	
	public void RemoveHomeIconObject() {
		m_homeObjectAdded = false;
		m_gameObjectsList.remove(m_homeIconObject);
	}
	
	/**
	 * Assumes the home icon exists, unlike OnPlayerLocationChanged, which checks for null.
	 */
	public void UpdateHomeLocation() {
		m_homeIconObject.SetGeoPoint(m_playerGameObject.GetHomeGeoPoint());
		m_homeIconObject.UpdateDistanceToPlayer();
		m_needToSort = true;
	}
	
	/**
	 * Refreshes every distance that depends on the player's position and requests a re-sort.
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
	 * tickTime is the elapsed milliseconds for this frame. The toast and death cooldowns instead
	 * measure wall-clock time since their last update.
	 */
	public void Update(long tickTime){
		// A last update time of 0 means no toast countdown is active.
		if (m_toastLastUpdateTime != 0) {
			if (m_toastTimer > 0) {
				final long currentTime = System.currentTimeMillis();
				m_toastTimer -= currentTime - m_toastLastUpdateTime;		
				m_toastLastUpdateTime = currentTime;
		        
				if (currentTime - m_toastLastStrUpdateTime >= 1000) {
					// The seconds shown are floored at 1 so the text never reads zero while time
					// remains. For example, 500 ms left gives 500 / 1000 = 0, which is shown as 1.
					String coolDownStr = Formatter.ConvertElapsedTimeWithMoreToString(Math.max(1, m_toastTimer / 1000));
					m_stringBuilder.delete(0, m_stringBuilder.length());
					m_stringBuilder.append(m_baseText).append(coolDownStr);
					if(TQToast.IsShown()){
						TQToast.UpdateText(m_stringBuilder);
						// The last-text time only advances when the toast is visible, so a hidden
						// toast is retried on every frame.
						m_toastLastStrUpdateTime = currentTime;
					}
				}
			} else {
				m_toastLastUpdateTime = 0;
				TQToast.cancel();
			}
		}

		if (m_cooldownTimer > 0) {
			final long currentTime = System.currentTimeMillis();
			// The timer is clamped at 0 so that the pass where it runs out still enters the branch
			// below once. That pass switches the dialog to its resurrect message. After it, the
			// outer check fails and nothing here runs again. If the dialog is hidden at that
			// moment, the switch is never made.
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
 
        final TutorialManager tutorialManager = TutorialManager.GetInstance();
        if(tutorialManager.IsRunning() && m_lastQuickAction != null && !m_lastQuickAction.IsDismissed()){ 
        	m_lastQuickAction.Update(tickTime);	
        }
        
		final long teleportCoolDowm = m_gameFrameView.GetTeleportCooldown();
		if(teleportCoolDowm > 0){
			// Under one second of cooldown left, s is 0, so the label is cleared and the image is
			// set as finished.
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
		
		// This counts down by frame time and may go below zero.
		if (m_multitouchDelay > 0) {
			m_multitouchDelay -= tickTime;
		}
		
		if(m_progressAnimation != null && m_progressAnimation.IsVisible()){
			m_progressAnimation.Update(tickTime);			
		}		
		
		// Objects queued by AddGameObject(false) are merged here, before the main list is iterated
		// below. This lets code running during that loop add objects without changing the list
		// under its iterator. Queued objects get the same indexing and sorting as direct adds.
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
		
		// m_deadDialogShown ensures the death dialog opens only once per death.
		if (m_checkIfDead && !m_playerGameObject.IsAlive() && !m_deadDialogShown) {
			ShowDialog(3);
			m_deadDialogShown = true;
		}
		
		// Deletion checks run at most once per CHECK_DELETION_INTERVAL. The timer is reset to the
		// full interval, so any overshoot is dropped.
		m_checkDeletionTimer -= tickTime;
		final boolean checkDeletion = m_checkDeletionTimer <=0;

		if(checkDeletion){
			m_checkDeletionTimer = CHECK_DELETION_INTERVAL;
		}
		
		if(!m_itemObjectsList.isEmpty()){
			Iterator<ItemObject> iterator = m_itemObjectsList.iterator();
			while (iterator.hasNext()) {
				final ItemObject itemObject = iterator.next();

				// check removal
				if(itemObject.NeedToRemove()){
					iterator.remove();			
					// Removed items are recycled; removed dig objects below are not.
					itemObject.Recycle();
				} else {
					if(checkDeletion){
						itemObject.CheckSecondsToDeletion();
					}
					itemObject.Update(tickTime);
				}
			}
		}
		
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
				// The id and the dialog target are read before the object is recycled and
				// unlinked. They are then used to clear the index map, the enemy list and the open
				// dialog.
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
				
				// Removed objects skip the movement update below.
				continue;
			}
            
			// check movement
			if(gameObject.Update(tickTime)){
				if (type == GameObject.Type.PLAYER){
					
					// A player move at zoom 13 or lower zooms in to 14 before recentering the map.
					if(m_mapView.getZoomLevel() <= 13){
						m_mapView.getController().setZoom(14);
					}
					
					m_gameFrameView.GetCenterButton().performClick();
					OnPlayerLocationChanged();
					
				} else {
					// moved out of the registered viewport
					if (isOutOfRegisterViewPort(gameObject.GetGeoPoint())) {
						
						final GameObject.Type currentDialogGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
						final long currentDialogGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
						final long id = gameObject.GetId();
						
						// Creatures that are on the player's enemy list stay even outside the
						// viewport.
						if (type == GameObject.Type.CREATURE && !m_playerGameObject.ContainsCreatureEnemyId(id)) {						
							m_creaturesIndexMap.remove(id);
							
							gameObject.Recycle();

							iterator.remove();
							removeEnemyObject(GameObject.Type.CREATURE, id);
							
							if(currentDialogGameObjectType == GameObject.Type.CREATURE && currentDialogGameObjectId == id){
								m_gameFrameView.SetDialogGameObjectIsOutOfSight();								
							}
							
						} else if(type == GameObject.Type.USER) {		
							// Teleported users are kept. The open dialog still gets its distance
							// refreshed either way.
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
			Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
			while (iter.hasNext()) {
				iter.next().Update(tickTime);
			}
		}
		
		if (m_isScrolling) {
			m_gameFrameView.OnMapScrolled();
		}
	}

	public void UpdateUserLocation(UpdateUserLocation updateUser) {		
		
		final User user = updateUser.getUser();
		GeoPoint biteGeoPoint;
		UserObject userObject = GetUserObject(user.getUserId());
	
		boolean enterLeave = false;
		
		// An arena id, or an explicit leaveArena of true, marks an arena entry or exit.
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

			// Users leaving the viewport are kept while in combat. Otherwise they fade out, and
			// the later Update pass removes them once NeedToRemove reports true.
			if (isOutOfRegisterViewPort(biteGeoPoint) && !userObject.IsInCombat()) {
				userObject.FadeOutToRemove();
				// all the removal will be done in Update()
			} else {			
				// Distance and bearing are taken from the current position before it is
				// overwritten.
				final int distanceFromDestination = userObject.GetGeoPoint().distanceTo(biteGeoPoint);
				final double bearingDegree = LocationCalc.GetBearing(userObject.GetGeoPoint(), biteGeoPoint);
				
				// The user jumps straight to the new point when it is close, teleported, or
				// entering or leaving an arena. Close means under 5% of the map's diagonal.
				// Otherwise the user walks a tenth of the distance per step. For example, with a
				// 4000 m diagonal the jump limit is 200 m, and a 600 m move walks in steps of 60.
				if ((distanceFromDestination < getBoundingBoxDiagonalDistance() * 0.05 || userObject.IsTeleported() || enterLeave)) {
					userObject.SetBearing(LocationCalc.GetBearing(bearingDegree), userObject.GetState());
					userObject.SetGeoPoint(biteGeoPoint);
					
					m_needToSort = true;	
					// A teleported user's enemy marker keeps its old position.
					if(!userObject.IsTeleported()){
						EnemyObject enemy = getEnemyObject(GameObject.Type.USER, user.getUserId());
						if(enemy != null){
							enemy.SetGeoPoint(userObject.GetGeoPoint());
						}
					}
				} else {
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
			// New users are added directly, so this must not run while Update is iterating the
			// game object list.
			AddGameObject(true, userObject);
			
			if(user.hasInvisibleUntil() && user.getInvisibleUntil() > 0){
				// Users invisible for a time fade in to 120 instead of 255.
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

		if(enterLeave){	
			final Point point = new Point();
			// The projection is refreshed here because the map may have moved since it was last
			// read.
			m_projection = m_mapView.getProjection();			
			m_screenRect = m_projection.getScreenRect();
			
			// For arena events the popup is placed at the user's old position when known. It is
			// then shifted into screen coordinates and raised by the user's scaled height.
			if(oldGeoPoint != null){
				m_projection.toMapPixels(oldGeoPoint, point);
			} else {
				m_projection.toMapPixels(userObject.GetGeoPoint(), point);				
			}
			final GeoPoint geoPoint = m_projection.fromPixels(point.x - (int)(m_screenRect.left), point.y - (int)(m_screenRect.top) - userObject.GetScaledHeight());
			
			m_stringBuilder.delete(0, m_stringBuilder.length());			
			m_stringBuilder.append(userObject.GetName());
			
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
}
