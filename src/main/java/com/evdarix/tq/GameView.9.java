package com.evdarix.tq;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.evdarix.tq.achievements.AchievementsManager;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.dialog.TQQuickAction;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.HotSpot;
import com.evdarix.tq.protocol.ItemSlot;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.ScanItemsResponse;
import com.evdarix.tq.protocol.ScanResponse;
import com.evdarix.tq.protocol.SpellInfo;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.StopInvisibilityResponse;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * This is the map overlay that applies server replies for digging, picking, scanning and spells to
 * the game objects it draws. Replies that arrive while the progress animation shows are applied in
 * its finish callback.
 */
public class GameView extends View
{
	/**
	 * This is the EP taken from another user locally for each dig they make.
	 */
	static int DIG_EP_COST = 1;

	private MapView m_mapView;
	private ArrayList<GameObject> m_gameObjectsList;
	private GameFrameView m_gameFrameView;
	private ProgressAnimation m_progressAnimation;
	private TQQuickAction m_lastQuickAction;
	private boolean m_touchEnabled;
	
	private ArrayList<ScanObject> m_scanObjectsList;
	private ArrayList<HotSpotObject> m_hotSpotObjectsList;
	private ArrayList<DigObject> m_digObjectsList;
	private ArrayList<EnemyObject> m_enemyObjectsList;
	
	private Player m_playerGameObject;
	
	public void OnDigResponse(DigResponse digResponse,
							  long timeStamp)
	{
		// A digger id marks another user's dig. Without one, this is the reply to our own dig.
		if (digResponse.hasDiggerId())
		{
			// Errors from other users' digs are ignored.
			if (false == digResponse.hasError())
			{
				UserObject user = GetUserObject(digResponse.getDiggerId());
				if (null != user)
				{
					// The other digger's EP is lowered locally by the fixed dig cost.
					user.AddEp(-DIG_EP_COST,
							   timeStamp);
				}
				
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
						// The hot spot that led to this item is taken off the map.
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
			// When something was found, the progress animation is told to finish on its next tick.
			if (digResponse.getItems().size() > 0)
			{
				m_progressAnimation.SetFinishNextTick();
			}
			
			m_progressAnimation.Finish(new ProgressAnimation.OnFinishListener()
			{
				@Override
				public void OnFinish()
				{
					if (digResponse.hasError())
					{
						// Only "not enough ep" is handled here. It re-enables touch before showing
						// dialog 2.
						if ("not enough ep".equals(digResponse.getError()))
						{
							m_touchEnabled = true;
							m_gameFrameView.SetTouchEnabled(true);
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
        	// With no progress animation showing, a failed dig is dropped with nothing logged.
        	if (false == digResponse.hasError())
        	{
        		handleDigResponse(digResponse,
        						  timeStamp);
        	}
        }
	}
	
	private void handleDigResponse(DigResponse digResponse,
			   long timeStamp)
	{
		// Touch comes back on before the error check, so it is restored even for a failed dig.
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
            
            // This finds the geo point just above the dig mark. The dig point becomes map pixels,
            // then screen pixels once screenRect left and top are subtracted, then moves up half
            // the mark's scaled height. For example, map pixel (1200, 800) with screenRect at
            // (1000, 600) and height 40 gives fromPixels(200, 180).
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
    			// The map is reset so the "Dig" event and the "Found an item." event carry
    			// separate parameters. Each item overwrites "Item name" and "Amount", so only the
    			// last item's values are logged.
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
                // These are the warmer/colder bands: below 50, 50 to 99, 100 to 149, 150 to 199,
                // and 200 or more. A distance of 120 gives NOT_FAR.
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
            
            // The DIG achievement event fires for every successful dig, found or not.
            AchievementsManager.GetInstance().OnGameEvent(AchievementsManager.GameEvent.DIG);
        }
	}
	
	public void PickItemFinished(final PickItemResponse response)
	{
		// Touch is re-enabled only on the animated path. The direct path leaves m_touchEnabled as
		// it is.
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
	
	private void handlePickItemResponse(PickItemResponse response)
	{
		Map<String, String> map = FlurryUtil.GetClearedMap();
		if (false == response.hasError())
        {
    		map.put("Success?", "true");
			if (response.hasGoldAmount())
			{
				int goldAmount = response.getGoldAmount();
				// Gold is added before the checks. The checks only report: a single amount over
				// 100000 first, otherwise a total over 100000.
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
						// The existing comment explains this.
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
        	// Server error texts are matched case-insensitively and must match in full. Any other
        	// error gets no toast but is still logged.
        	if (error.equalsIgnoreCase("No free slot found in storage."))
        	{
        		TQToast.Show(getResources().getString(R.string.pick_item_full_storage_error),
        					 R.raw.error);
        	}
        	else if (error.equalsIgnoreCase("Item already picked."))
        	{
        		// For "already picked" and "doesn't exist" the stale world item is removed. A full
        		// storage keeps it on the map.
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
		// Analytics are suppressed while the tutorial runs. The same rule applies to every event
		// in this class.
		if (false == TutorialManager.GetInstance().IsRunning())
		{
			FlurryUtil.LogEvent("Pick item.",
								map);         			        
		}
	}
	
	/**
	 * This does nothing when no quick action has been shown.
	 */
	public void DismissLastQuickAction()
	{
		if (null != m_lastQuickAction)
		{
			m_lastQuickAction.dismiss();
		}
	}
	
	public void ScanFinished(final ScanResponse scanResponse)
	{
		// This object is built once, before the branch, so the deferred OnFinish adds the same
		// instance.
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
						// The scan is in m_scanObjectsList before DrawFog runs, and only then are
						// hot spots and creatures added.
						m_scanObjectsList.add(scanObject);
						DrawFog();
						// This counts only hot spots not already shown, so the logged number can
						// be 0 for a repeat scan.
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
	 * This is the same flow as ScanFinished without creatures or analytics, and it fires
	 * SCAN_ITEMS instead of SCAN.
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
	
	public void OnStopInvisibilityResponse(StopInvisibilityResponse stopInvisibilityResponse)
	{
		int userId = stopInvisibilityResponse.getUserId();
		
		if (userId == m_playerGameObject.GetId())
		{
			// The remaining cloak time is logged before SetCloakingTimer(0L) clears it.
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
			// The frame view is told even when no local object exists for that user.
			m_gameFrameView.OnUserStopInvisibility(userId);
		}
	}
    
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
    
    public void RemoveAllEnemiesObjects()
    {
        if (false == m_enemyObjectsList.isEmpty())
        {
            Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
    		while (iter.hasNext())
    		{
    			EnemyObject enemyObject = iter.next();
				// The enemy is unlinked from the list before it is recycled. Iterator removal
				// keeps the loop valid while the list shrinks.
				iter.remove();
				enemyObject.Recycle();
    		}
        }
    }
    
    private EnemyObject getEnemyObject(GameObject.Type type, long id)
    {
        if (false == m_enemyObjectsList.isEmpty())
        {
            Iterator<EnemyObject> iter = m_enemyObjectsList.iterator();
    		while (iter.hasNext())
    		{
    			EnemyObject enemyObject = iter.next();
    			// An enemy is keyed by type and id together. The same id under another type is a
    			// different object.
    			if (enemyObject.GetType() == type &&
    				enemyObject.GetId() == id)
    			{
    				return enemyObject;
    			}
    		}
        }
    	return null;
    }
    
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
    				// Only the first match is removed and recycled.
    				iter.remove();
    				enemyObject.Recycle();
    				return;
    			}
    		}
        }
    }
    
    private void setEnemyObject(GameObject.Type type, long id, GeoPoint geoPoint, int gender, int race, int imageId, long colorOverlay, int hslModifier)
    {
    	// During the tutorial no enemies are added. There is no duplicate check, so a repeated
    	// call adds another object.
    	if (false == TutorialManager.GetInstance().IsRunning())
    	{
	    	String iconStr;
	        // An elf icon needs both gender and race. If either is -1, the icon comes from the
	        // creature image id.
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
    
    private void onUseSpell(UseSpellResponse useSpellResponse,
    						MultiBearingGameObject userGameObject,
    						MultiBearingGameObject targetGameObject,
    						int hp,
    						long timeStamp)
    {
		// Here -1 means "nothing to show" for ep, xp and the hp passed in. The reward pop-up
		// appears when any of the three differs from it.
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
    			// Only an EP gain is shown. A drop or no change becomes -1, which leaves EP off
    			// the reward pop-up. For example, 5 to 8 shows 3, and 8 to 5 shows nothing.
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
	    		// The pop-up is limited to a positive cost, but AddEp below still applies a zero
	    		// or negative cost.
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
	    		// opUntil is acted on only for invisibility and teleportation. Other spell types
	    		// ignore it.
	    		int spellTypeEnum = useSpellResponse.getSpellType().getType();
	    		
		    	if (spellTypeEnum == SpellType.SpellTypeEnum.INVISIBILITY)
		    	{
		    		userGameObject.SetInvisible(useSpellResponse.getOpUntil());
		    	}
		    	else if (spellTypeEnum == SpellType.SpellTypeEnum.TELEPORTATION)
		    	{
		    		double latitude = useSpellResponse.getTargetLatitude();
		    		double longitude = useSpellResponse.getTargetLongitude();
		    		
		    		// A teleport that lands outside the register viewport fades the object out,
		    		// unless it is in combat. An object in combat, or one landing inside the
		    		// viewport, is moved and keeps opUntil.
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
    		targetGameObject.SetHp(newHp,
								   timeStamp);
    		// hpDiff is read after SetHp has stored newHp, so the damage pop-up appears only when
    		// GetHp() reports a value other than newHp.
    		int hpDiff = newHp - targetGameObject.GetHp();
    		
			if (hpDiff != 0)
			{
				AddGameObject(true,
							  makeDamagePopUp(targetGameObject.GetGeoPoint(),
											  hpDiff,
											  targetGameObject.GetScaledHeight()));
			}
    	}
    }
    
	private void removeHotSpotObject(long id)
	{
		boolean found = false;
		int size = m_hotSpotObjectsList.size();
		for (int i = 0; i < size; i++)
		{
			// Only the first hot spot with this id is removed. The break keeps the loop off
			// shifted indexes.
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
	
	private int addHotSpots(Vector<HotSpot> hotSpots)
	{
		int numOfHotSpots = 0;
		// A null or empty vector returns 0.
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
					// The sound plays once per hot spot newly added.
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
}
