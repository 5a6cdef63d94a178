package com.evdarix.tq;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.ItemPickedResponse;
import com.evdarix.tq.protocol.LeaveArenaResponse;
import com.evdarix.tq.protocol.TeleportToArenaResponse;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserLeveledUp;
import com.evdarix.tq.protocol.ViewportUserLoggedIn;
import com.evdarix.tq.protocol.ViewportUserLoggedOut;
import com.evdarix.tq.protocol.WorldCreatureAttack;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.AdXUtil;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.LocationCalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class GameView extends View
{
	private ArrayList<GameObject> m_gameObjectsList;          // Holds all of the game objects

	private ArrayList<GameObject> m_gameObjectsToAddList;     // Holds all of the game objects to add
	private ArrayList<GameObject> m_regionStatsObjectsList;   // Holds region stats objects
	private ArrayList<ScanObject> m_scanObjectsList;          // Holds scan objects
	private ArrayList<HotSpotObject> m_hotSpotObjectsList;    // Holds hot spot objects
	private ArrayList<ItemObject> m_itemObjectsList;          // Holds item objects
	private ArrayList<DigObject> m_digObjectsList;            // Holds dig objects
	private ArrayList<GameObject> m_popUpObjectsList;          // Holds popUp objects
	private ArrayList<ArenaObject> m_arenaObjectsList;        // Holds arena objects
	private ArrayList<EnemyObject> m_enemyObjectsList;        // Holds enemy objects

	private HashMap<Long, WorldCreatureObject> m_creaturesIndexMap;  // Holds the index of all the currently loaded creatures
	private HashMap<Long, UserObject> m_usersIndexMap;               // Holds the index of all the currently loaded users

	private ArrayList<Long> m_itemsToRemove;                 // Ids of picked items that are not loaded yet

	private Player m_playerGameObject;                       // Player object
	
	private MapView m_mapView;                               // The view holding the map

	private Rect m_screenRect;
	private MapView.Projection m_projection;

	private GameFrameView m_gameFrameView;                   // The main game frame view

	private Resources m_resources;

	private StringBuilder m_stringBuilder;

	private int m_itemPickedTextColor;

	private Bitmap m_fogOverlay;
	private Bitmap m_fogTileBitmap;
	private Bitmap m_darkLayer;
	
	/**
	 * Handles the response to entering an arena
	 * @param response
	 */
	private void handleTeleportToArena(TeleportToArenaResponse response)
	{
		// All four conditions must hold. A success without coordinates counts as a failure, and in
		// that case the arena id and position are left unchanged.
		if (!response.hasError() && response.getSuccess() && response.hasLatitude() && response.hasLongitude())
		{

			int arenaId = response.getArenaId();
			
			double entryDoorLatitude = LocationCalc.ReduceDigitsAfterPoint(response.getLatitude());
			double entryDoorLongtitue = LocationCalc.ReduceDigitsAfterPoint(response.getLongitude());

			m_playerGameObject.SetArenaId(arenaId);
			m_playerGameObject.SetGeoPointCoords(entryDoorLatitude, entryDoorLongtitue);

			// Zoom levels of 13 and below are raised to 14 before the map is centered.
			if (m_mapView.getZoomLevel() <= 13)
				m_mapView.getController().setZoom(14);

			// The center button's click handler recenters the map before the location update runs.
			m_gameFrameView.GetCenterButton().performClick();

			OnPlayerLocationChanged();

			PlayGameViewSound(R.raw.teleport, false, null, true);
			m_gameFrameView.SetExitArenaButtonVisible(View.VISIBLE);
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
		if (!response.hasError() && response.getSuccess() && response.hasLatitude() && response.hasLongitude())
		{
			double latitude = LocationCalc.ReduceDigitsAfterPoint(response.getLatitude());
			double longitude = LocationCalc.ReduceDigitsAfterPoint(response.getLongitude());

			// An arena id of -1 is what leaving sets, marking the player as outside any arena.
			m_playerGameObject.SetArenaId(-1);
			m_playerGameObject.SetGeoPointCoords(latitude, longitude);
			// Only leaving resets the real location; entering an arena does not change it.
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
		m_gameFrameView.OnWorldCreatureAttack(worldCreatureAttack);

		MultiBearingGameObject worldCreatureGameObject = m_creaturesIndexMap.get(worldCreatureAttack.getWorldCreatureId());
		if (worldCreatureGameObject != null)
		{
			boolean isDialogGameObject = false;

			if ((m_gameFrameView.GetCurrentDialogGameObjectType() == GameObject.Type.CREATURE) && m_gameFrameView.GetCurrentDialogGameObjectId() == worldCreatureGameObject.GetId())
				isDialogGameObject = true;

			// Only a hit that does damage and leaves the creature at zero or less HP makes it fade
			// out, and persistent creatures are never faded here. A creature shown in the current
			// dialog stays visible while an attack dialog is open.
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
		if (!m_gameObjectsList.isEmpty())
		{
			for (GameObject gameObject : m_gameObjectsList)
			{
				gameObject.Recycle();
			}

			m_gameObjectsList.clear();
		}

		// After Recycle these lists are null, so any later call that uses them, including a second
		// Recycle, throws a NullPointerException. Recycle must be the last call on this view. The
		// region stats, scan and pop-up lists and the index maps are left as they are.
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

		// Each bitmap is set to null after recycling, so a later check skips it.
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
		
		RemoveAllEnemiesObjects();
		// RemoveAllEnemiesObjects runs before the list is cleared and set to null.
		m_enemyObjectsList.clear();
		m_enemyObjectsList = null;
	}

	/**
	 * Removes non-persistent objects
	 */
	public void RemoveAllGameObjects(boolean removePersistentCreatures, boolean removeScanObjects)
	{
		if (!m_gameObjectsList.isEmpty())
		{
			GameObject.Type attackeeGameObjectType = m_gameFrameView.GetCurrentDialogGameObjectType();
			long attackeeGameObjectId = m_gameFrameView.GetCurrentDialogGameObjectId();
			
			Iterator<GameObject> iterator = m_gameObjectsList.iterator();

			while (iterator.hasNext())
			{
				GameObject gameObject = iterator.next();

				GameObject.Type type = gameObject.GetType();

				// Persistent objects and moving objects stay in the list. The only exception is
				// persistent creatures, and only when removePersistentCreatures is set.
				if (gameObject.IsPersistent() || type == GameObject.Type.MOVING_OBJECT)
				{
					if (removePersistentCreatures)
					{
						if(type == GameObject.Type.CREATURE)
						{
							// The index entry is dropped together with the list entry, so
							// GetWorldCreatureObject never returns a recycled creature.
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
					// Hot spots stay in the game list unless scan objects are being removed too.
					if (!removeScanObjects)
					{
						continue;
					}
				}

				iterator.remove();
				gameObject.Recycle();

				// Both type and id are compared, so an object of another type with the same id
				// does not mark the dialog object as out of sight.
				if ((attackeeGameObjectType == type) && attackeeGameObjectId == gameObject.GetId())
				{
					m_gameFrameView.SetDialogGameObjectIsOutOfSight();
				}
			}
		}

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
				// The fog is redrawn only when scan objects were actually removed.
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
		m_itemObjectsList.add(itemObject);
	}

	/**
	 * This function is called when user level up is arrived
	 */
	public void OnUserLevelUp(UserLeveledUp userLeveledUp)
	{
		int userId = userLeveledUp.getUserId();

		UserObject userObject = GetUserObject(userId);

		if (userObject != null)
		{
			userObject.SetLevel(userLeveledUp.getNewLevel());

			int epMax = userLeveledUp.getMaxEp();
			int hpMax = userLeveledUp.getMaxHp();

			userObject.SetMaxEp(epMax);
			userObject.SetMaxHp(hpMax);
			// On level up, EP and HP are refilled to the new maximums, stamped with the current
			// time.
			userObject.SetEp(epMax, System.currentTimeMillis());
			userObject.SetHp(hpMax, System.currentTimeMillis());

			// The position is cloned, so the pop-up and the sound keep the place where the level
			// up happened.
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

			// Users with an invisibility time above zero fade in to 120 instead of 255.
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
			// userObject is never null here, because the branch above either found it or created
			// it.
			enemyObject.SetGeoPoint(userObject.GetGeoPoint());
		}
	}

	/**
	 * This function is called when user is logged out
	 * @param viewportUserLoggedOut The logged out user message
	 */
	public void OnUserLoggedOut(ViewportUserLoggedOut viewportUserLoggedOut)
	{
		int userId = viewportUserLoggedOut.getUserId();

		UserObject userObject = GetUserObject(userId);

		// A user in combat is not removed when logging out.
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
		long worldItemId = itemPickedResponse.getItem().getWorldItemId();

		ItemObject itemObject = RemoveItemObject(worldItemId);

		if (itemObject != null)
		{
			PlayGameViewSound(R.raw.item_picked, false, itemObject.GetGeoPoint(), false);

			UserObject userObject = GetUserObject(itemPickedResponse.getPickerId());

			if (userObject != null)
			{
				Point tempPoint = new Point();

				m_projection = m_mapView.getProjection();
				m_screenRect = m_projection.getScreenRect();

				// toMapPixels gives pixels on the whole map. Subtracting the screen rect's left
				// and top makes them screen-relative, which fromPixels expects. For example, a map
				// x of 10500 with a screen left of 10000 gives 500.
				m_projection.toMapPixels(itemObject.GetGeoPoint(), tempPoint);

				GeoPoint tempGeoPoint = m_projection.fromPixels(tempPoint.x - m_screenRect.left, tempPoint.y - m_screenRect.top);

				// The shared builder is emptied before reuse, so the text of an earlier pop-up
				// does not carry over.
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
			// The picked item is not loaded yet, so its id is kept here; when that item later
			// arrives through AddItemsWithAnimation, it is skipped instead of being shown.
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
		if (!m_itemsToRemove.isEmpty())
		{
			for (Iterator<Long> iter = m_itemsToRemove.iterator(); iter.hasNext();)
			{
				Long tempInt = iter.next();
				if (tempInt.longValue() == worldItemId)
				{
					// A match consumes the id. Each stored id therefore suppresses one later
					// addition of that item, and the list does not grow with ids that are already
					// handled.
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
		ItemObject itemObject = null;

		// Only the first item with a matching id is removed. The result is null when there is
		// none.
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
		boolean itemsAdded = false;
		
		int size = worldItems.size();

		if (size > 0)
		{
			final long delayMSecs = 300;
			
			for (int itemIndex = 0; itemIndex < size; ++itemIndex)
			{
				WorldItem worldItem = worldItems.get(itemIndex);
				long worldItemId = worldItem.getWorldItemId();
				
				// If the item was picked before it loaded, this call also removes its id, and no
				// object is created for it.
				if (!IsOnItemsToRemove(worldItemId))
				{
					final ItemObject itemObject = new ItemObject(worldItem, true);
					itemObject.SetIsGlowing(false);
					itemObject.SetStartGeoPoint((GeoPoint) startGeoPoint.clone());

					if (itemIndex == 0)
					{
						AddItemObject(itemObject);
						// For a critical drop the sound gets no position, and the last flag is set
						// instead.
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
								// The check runs again when the delayed task fires, because the
								// pick may arrive during the delay. A dropped object was never
								// added to any list, so it is recycled here.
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
					
					// This is set as soon as an item is scheduled. A delayed item that is later
					// dropped still counts as added.
					itemsAdded = true;					
				}
			}
		}
		
		return itemsAdded;
	}
}
