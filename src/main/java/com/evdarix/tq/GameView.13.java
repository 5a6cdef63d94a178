package com.evdarix.tq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import com.evdarix.tq.GameObject.Type;
import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.dialog.ActionItem;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.dialog.TQQuickAction;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.GetItemInfoRequest;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.tutorial.TutorialManager.Event;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;

import java.util.ArrayList;
import java.util.Map;
import org.osmdroid.util.GeoPoint;

public class GameView extends View
{	
	/**
	 * Returns false only when a running tutorial rejects the tap; a failed server request still
	 * returns true after showing dialog 6.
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
			
			case HOME_LOCATION:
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
			
			// Unlike the other cases, tapping another elf is never checked against the tutorial.
			case USER:
			{								
				// The info dialog opens only once the request has been handed to the connection;
				// the ID is narrowed to int for this call.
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
			    
				final long worldItemId = gameObject.GetId();
				final GeoPoint itemGeoPoint = gameObject.GetGeoPoint();
				final ItemObject itemObject = (ItemObject)gameObject; 
								
				final int itemId = itemObject.GetItemId();
				
				// Gold is picked at once with no info dialog. In a tutorial, TAP_ON_ITEM was
				// already accepted above, and a non-gold item must also pass CLICK_ON_ITEM_INFO.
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
									// The tutorial is checked again at click time, since its state
									// may have moved on since the dialog opened.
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
										// The panel stays open if the pick request could not be
										// sent, so the user can try again.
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
		
		// The order matters: missing user info is reported first, then a dead target, then a
		// cloaked target, and only then the player's own invisibility.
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
			
			// Analytics are logged only outside the tutorial.
			if(!TutorialManager.GetInstance().IsRunning())
	    	{
	    		Map<String, String> parameters = FlurryUtil.GetClearedMap();
	    		parameters.put("Action",  "Attack");
	    		parameters.put("From menu?", String.valueOf(isActionFromMenuMode));
	    		
	    		FlurryUtil.LogEvent("Perform action on map.", parameters);
	    	}
		}

		// This is false only when the tutorial rejected the creature tap above.
		return sucsses;
	}
	
	private void buildQuickAction(int anchorViewX, int anchorViewY, final boolean isActionMode, final boolean isAttackMode, final boolean isActionFromMenuMode)
	{
	    // clear the last action quick action
	    m_lastQuickAction = null;
		
		int objectsSize = m_clickedObjects.size();
		
		// A single target skips the popup. In attack mode it must be a MultiBearingGameObject. A
		// gold item in action mode still falls through to the list, so it is shown with its pick
		// title.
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
				
				if(type != Type.ITEM || type == Type.ITEM && !((ItemObject)gameObject).IsGold())
				{
					doAction(gameObject);
					
					return;
				}
			}
		}
		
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
					
					// The image ID overrides the item ID for the icon. A value of -1 marks a
					// missing overlay or HSL modifier.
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
						// The gold amount goes on its own first line, above the pick hint.
						m_stringBuilder.append(goldAmount).append("\n").append(m_resources.getString(R.string.click_to_pick));
						
						actionItem.setTitle(m_stringBuilder.toString());
					}
					
					actionItem.SetIcon(new StringBuilder("images/icons/items/dialog/").append(itemId).toString(), colorOverlay, hslModifier);
					
					// Items flicker only in a running tutorial and only in plain (non-attack,
					// non-action) mode.
					if(TutorialManager.GetInstance().IsRunning() && !isAttackMode && !isActionMode)
					{
						actionItem.SetNeedToFlicker(true);
					}
					
					break;
				}
				
				case HOME_LOCATION:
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
		
		// The count is taken again after filtering: one live target is attacked directly, and none
		// gives the "can't attack dead" toast without a popup.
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
				
				// Anything other than a creature, an elf or the player counts as a pickable object
				// here.
				boolean isGameItemObject = objectType == GameObject.Type.CREATURE || objectType == GameObject.Type.USER || objectType == GameObject.Type.PLAYER ? false : true;
				
			    if(isActionMode)
				{
					success = doAction(gameObject);
				}else if(isGameItemObject){
					// Outside action mode, arena flags cannot be picked and only show an error.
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
	    
	    // Set just before showing, so this only ever refers to a popup that was displayed.
	    m_lastQuickAction = quickAction;
	    
	    quickAction.show(this, anchorViewX, anchorViewY);
	}
	
	/**
	 * A single tapped object is messaged directly. With several, only other elves are listed, and
	 * if exactly one remains the dialog opens without a popup.
	 */
	private void buildMessageQuickAction(int anchorViewX, int anchorViewY)
	{
	    // clear the last action quick action
	    m_lastQuickAction = null;
		
		int objectsSize = m_clickedObjects.size();
		
		if(objectsSize == 1)
		{
			GameObject gameObject = m_clickedObjects.get(0);
			
			// Object IDs are narrowed to int for private messages.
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
	
	private void startTeleport(double teleportLatitude, double teleportLongtitude, long teleportEstimateLength, int epsCost)
	{
		// The cost is kept so it can be looked up after the teleport has started.
		m_lastTeleportEnergyCost = epsCost;
		
		m_gameFrameView.SetTeleportTimer(teleportEstimateLength);
		
		// The EP pop-up is made before the move, so it appears at the departure point, not the
		// destination.
		AddGameObject(true, MakeEPDecrementPopUp(m_playerGameObject.GetGeoPoint(), epsCost, m_playerGameObject.GetScaledHeight()));

		// EP is deducted with the current time as the change timestamp.
		m_playerGameObject.AddEp(-epsCost, System.currentTimeMillis());
		
		GeoPoint newGeoPoint = new GeoPoint(teleportLatitude, teleportLongtitude);
		
		m_playerGameObject.TeleportToNewLocation(newGeoPoint, teleportEstimateLength);
	}
	
	private ArrayList<GameObject> m_clickedObjects;
	private Player m_playerGameObject;
	/**
	 * This builder is shared, so each use clears it first.
	 */
	private StringBuilder m_stringBuilder;
	private ResourceManager m_resourceManager;
	private Resources m_resources;
	private ConnectionManager m_connectionManager;
	private Context m_context;
	private GameFrameView m_gameFrameView;
	
	private int m_lastTeleportEnergyCost;
	
	private TQQuickAction m_lastQuickAction;
}
