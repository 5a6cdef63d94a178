package com.evdarix.tq.tutorial;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.ResponseAttackTarget;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.utils.LocationCalc;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Drives the scripted tutorial as a phase state machine. OnEvent accepts only the events the
 * current phase expects and moves to the next phase, and some phases also queue a scripted server
 * reply in the m_responseMessage fields.
 */
public class TutorialManager
{
	private static int[] $SWITCH_TABLE$com$evdarix$tq$tutorial$TutorialManager$TutorialPhase;
	
	private long 					m_responseMessageDelay;
	/**
	 * A queued reply is set as a group (message, id and delay) and always gets both an id and a
	 * delay of 300 together.
	 */
	private AbstractOutputWriter 	m_responseMessage;
	private int 					m_responseMessageId;
	
	private GeoPoint 			m_teleportationGeoPoint;
	private GeoPoint			m_creatureGeoPoint;
	private AnimatedSprite		m_animatedArrow;
	
	private Arena   			m_arena;
	private UpdateUserLocation 	m_updateUserLocation;
	private UpdateUserLocation 	m_updateSecondsUserLocation;
	private User.Builder		m_userBuilder;
	private User				m_user;
	private User.Builder		m_secondUserBuilder;
	private User 				m_secondUser;
	
	/**
	 * Cleared each time the tutorial overlay is taken out of its parent (store, buy-and-use and
	 * inventory phases).
	 */
	private boolean				m_needToInvalidateView;
	private boolean				m_buyAndUseFinished;
	private boolean				m_drawArrow;
	
	private TutorialPhase		m_currentPhase;
	private String				m_errorMessage;
	private TutorialView		m_tutorialView;
	private TutorialWindow		m_tutorialWindow;
	
	/**
	 * Returns true when the event may go ahead. With no current phase, every event is allowed and
	 * no toast is shown. An unexpected event returns false and, unless it is on the passive list
	 * at the end, shows m_errorMessage as an error toast.
	 */
	public boolean OnEvent(Event event)
	{
		if (m_currentPhase == null)
		{
			return true;
		}
		
		boolean executed = false;
		
		// Case labels are the values the switch table maps each phase ordinal to
		switch ($SWITCH_TABLE$com$evdarix$tq$tutorial$TutorialManager$TutorialPhase()[m_currentPhase.ordinal()])
		{
			case 2:
			{
				if (event == Event.SELECT_SCAN_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION);
					
					executed = true;
				}
		
				break;
			}
			case 3:
			{
		    	if (event == Event.TAP_ON_MAP)
		    	{
		    		executed = true;
		    	}
		    	
				break;
			}
			case 4:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			case 5:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			case 6:
			{
				if (event == Event.SELECT_CURSOR_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_TAP_ON_CREATURE);
					executed = true;
				}
				
				break;
			}
			case 7:
			{
				// Building the quick-action menu, or opening it without an item, is let through so
				// the UI can react, but only OPEN_CURSOR_QA advances the phase.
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
			case 8:
			{
				if (event == Event.SELECT_INFO_ACTION)
				{
					setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SELECT_CREATURE);
					executed = true;
				}
	
				break;
			}
			case 9:
			{
				if (event == Event.TAP_ON_CREATURE)
				{
					executed = true;
				}
				
				break;
			}
			
			case 10:
			{ 
				if (event == Event.CLICK_ON_CLOSE)
				{
					// Here the phase advances inside onCloseCreatureInfoDialog, not through a
					// direct setCurrentTutorialPhase call.
					onCloseCreatureInfoDialog();
					
					executed = true;
				}
				
				break;
			}
			
			case 11:
			{
				if (event == Event.SELECT_DIG_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.DIG_SELECT_DIG_LOCATION);
					executed = true;
				}
	
				break;
			}
			
			case 12:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
			case 13:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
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
			
			case 15:
			{
				if (event == Event.SELECT_PICK_ACTION)
				{
					setCurrentTutorialPhase(TutorialPhase.PICK_ITEM_SELECT_ITEM);
					executed = true;
				}
	
				break;
			}
			
			case 16:
			{
				if (event == Event.CLICK_ON_PICK_ITEM)
				{
					executed = true;
				}
				
				break;
			}
			
			case 17:
			{
				if (event == Event.SELECT_MINI_TELEPORT_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION);
					executed = true;
				}
	        	
				break;
			}
			
			case 18:
			{
				if (event == Event.TAP_ON_MAP)
				{
					executed = true;
				}
				
				break;
			}
			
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
	            	// Measured from the teleport point, so the point below moves along the line
	            	// toward the creature.
	            	double bearingFromCreature = m_teleportationGeoPoint.bearingTo(m_creatureGeoPoint);
	            	
	            	int distanceFromCreature = m_teleportationGeoPoint.distanceTo(m_creatureGeoPoint);
	            	
	            	// distanceTo gives metres, so this is in kilometres, stays 0.1 short of the
	            	// creature and is capped at 0.5. For example, 2000 m gives min(1.9, 0.5) =
	            	// 0.5, and 400 m gives min(0.3, 0.5) = 0.3.
	            	double newDistance = Math.min((distanceFromCreature / 1000.0) - 0.1, 0.5);
	            	
	        		// The return value is not kept, and the arrow below is placed from
	        		// m_teleportationGeoPoint itself. Elsewhere the arena center is cloned before
	        		// this same call so that it stays unchanged for the second offset.
	        		LocationCalc.SetNewGeoPoint(m_teleportationGeoPoint, newDistance, bearingFromCreature);

	        		MapView.Projection projection = GameActivity.m_mapView.getProjection();
	        		Rect screenRect = projection.getScreenRect();
	        		
	        		Point teleportationPoint = new Point();
	        		
	        		projection.toMapPixels(m_teleportationGeoPoint, teleportationPoint);
	        		// toMapPixels gives map-pixel coordinates, so the screen rectangle's left and
	        		// top are subtracted to get view coordinates. The arrow is then raised by half
	        		// its scaled height.
	        		m_animatedArrow.SetPosition(teleportationPoint.x - screenRect.left, teleportationPoint.y - screenRect.top - m_animatedArrow.GetScaledHeight() / 2);
	
	        		// The arrow stays visible until a later click phase turns m_drawArrow off.
	        		m_drawArrow = true;
	        		
	        		executed = true;
	        	}
	        	
				break;
			}
			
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
			
			case 21:
			{
				if (event == Event.TAP_ON_CREATURE)
				{
					executed = true;
				}
				
				break;
			}
			
			case 23:
			{
				if (event == Event.CLICK_ON_DEFENSE_TARGET_BODY)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_SELECT_ATTACK_TARGET);
					executed = true;
				}
				
				break;
			}
			
			case 24:
			{
				if (event == Event.CLICK_ON_ATTACK_TARGET_LEGS)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_DO_ATTACK);
					executed = true;
				}
				
				break;
			}
			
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
			
			case 26:
			{
				if (event == Event.WORLD_CREATURE_ATTACK_FINISHED)
				{
					setCurrentTutorialPhase(TutorialPhase.INVENTORY_OPEN_INVENTORY);
							
					executed = true;
				}
				
				break;
			}
		    case 27:
		    {
		    	if (event == Event.CLICK_ON_INVENTORY)
		    	{
		    		executed = true;
		    		// The click is allowed and hides the arrow, but the phase advances only once
		    		// the inventory reports its first draw.
		    		m_drawArrow = false;
		    	}
		    	else if (event == Event.INVENTORY_ON_FIRST_DRAW)
		    	{ 
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_OPEN_ONLINE_STORAGE);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
		    case 28:
		    {
		    	if (event == Event.CLICK_ON_ONLINE_STORAGE)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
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
		    
		    case 30:
		    {
		    	if (event == Event.CLICK_ON_OFFLINE_STORAGE)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_MOVE_SPELL);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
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
		    
		    case 32:
		    {
		    	if (event == Event.CLICK_ON_SAVE_INVENTORY)
		    	{
		    		setCurrentTutorialPhase(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE);
		    		executed = true;
		    	}
		    	
		    	break;
		    }
		    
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
		    
			case 35:
			{
				if (event == Event.CLICK_ON_ATTACK_TARGET_HEAD)
				{
					setCurrentTutorialPhase(TutorialPhase.ATTACK_DO_SECOND_ATTACK);
					executed = true;
				}
				
				break;
			}
			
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
			
			case 37:
			{
				if (event == Event.CLICK_ON_CLOSE)
				{
					onCloseWinDialog();
					executed = true;
				}
				
				break;
			}
			case 38:
			{
				if (event == Event.SELECT_CURSOR_STATE)
				{
					setCurrentTutorialPhase(TutorialPhase.ITEM_INFO_SELECT_ITEM);
					executed = true;
				}
				
				break;
			}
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
			
			case 41:
			{
				if (event == Event.CLICK_ON_PICK_ITEM)
				{
					executed = true;
				}
				
				break;
			}
			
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
			
			case 45:
			{
				if (event == Event.CLICK_ON_CLOSE)
				{
					setCurrentTutorialPhase(TutorialPhase.LAST_ATTACKERS);
					executed = true;
				}

				break;
			}
			
			case 46:
			{
				if (event == Event.CLICK_ON_LAST_ATTACKERS)
				{
					// The window is dismissed on the click, and the phase changes only when the
					// last-attackers list reports it is shown.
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
			
			case 48:
			{
				if (event == Event.OPEN_ATTACK_DIALOG)
				{
					m_drawArrow = false;
					executed = true;
				}
				
				break;
			}
			
			case 49:
			{
				if (event == Event.CLICK_ON_MINIMIZE)
				{
					setCurrentTutorialPhase(TutorialPhase.MINI_ATTACK_DIALOG_DESC);
					executed = true;
				}
				
				break;
			}
			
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
			
			case 51:
			{
				if (event == Event.OPEN_ATTACK_DIALOG)
				{
					// Scripted incoming attack from m_user: a critical head hit for 12 damage with
					// cooldown 7. The remaining HP is the player's current HP minus the same 12,
					// so with 30 HP it reports 18.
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
					
					// No phase change here; ON_YOU_ARE_DEAD_DIALOG_SHOWN moves the tutorial on
					// once the queued reply is handled.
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
			
			case 52:
			{
				if (event == Event.CLICK_ON_STORE)
				{
					// The store click tears down the overlay and the dead dialog but sets no new
					// phase.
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
			
			case 53:
			{
				if (event == Event.CLICK_ON_MINOR_RESURRECTION)
				{
					setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG_INSTANT_RESURRECTION_DESC);
					executed = true;
				}
				
				break;
			}
			
			case 54:
			{
				if (event == Event.CLICK_ON_MINOR_INSTANT_RESURRECTION)
				{
					setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG_BUY);
					executed = true;
				}
				
				break;
			}
			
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
						
				        // The arena center is the midpoint of its bounds, for example min 10.0 and
				        // max 12.0 give 11.0.
				        double centerLat = (m_arena.getMinLat() + m_arena.getMaxLat()) / 2.0;
				        double centerLon = (m_arena.getMinLon() + m_arena.getMaxLon()) / 2.0;
				        
				        GeoPoint centerGeoPoint = new GeoPoint(centerLat, centerLon);
				        
				        // Place the two users on opposite sides of the arena center
				        int randomDegree = LocationCalc.GetRandomBearingDegree(); 
				        // The first user goes 0.4 from the center on a random bearing. The clone
				        // keeps centerGeoPoint unchanged so it can still be used for the second
				        // user.
				        GeoPoint firstGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)centerGeoPoint.clone(), 0.4, randomDegree);
				        m_user = m_userBuilder.setLatitude(firstGeoPoint.GetLatitude()).setLongitude(firstGeoPoint.GetLongitude()).build();
				        
				        // The second user goes 0.5 away on the opposite bearing, for example 250
				        // becomes (250 + 180) % 360 = 70.
				        GeoPoint secondGeoPoint = LocationCalc.SetNewGeoPoint(centerGeoPoint, 0.5, (randomDegree + 180) % 360);
				        m_secondUser = m_secondUserBuilder.setLatitude(secondGeoPoint.GetLatitude()).setLongitude(secondGeoPoint.GetLongitude()).build();
				        
				        // One builder serves both messages, so the first message must be built
				        // before setUser replaces the user with m_secondUser.
				        m_updateUserLocation = updateUserLocationBuilder.setUser(m_user).build();
				        m_updateSecondsUserLocation = updateUserLocationBuilder.setUser(m_secondUser).build();

						// Only the first user's location is queued as the reply, and the second
						// message is kept in m_updateSecondsUserLocation.
						m_responseMessage = m_updateUserLocation;
						m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_LOCATION;
						m_responseMessageDelay = 300;
					}
				}
				
				break;
			}
			
			case 56:
			{
				if (event == Event.CLICK_ON_MINOR_TELEPORTATION)
				{
					setCurrentTutorialPhase(TutorialPhase.TELEPORT_BUY_ITEM_BUY);
					executed = true;
				}
				
				break;
			}
			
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
			
			case 60:
			{
				if (event == Event.CLICK_ON_USE_ITEM)
				{
					executed = true;
					m_drawArrow = false;
					// The overlay stays in place here, unlike in the store-inventory phase, and
					// only the window is dismissed.
					m_tutorialWindow.dismiss();
				}
				else if (event == Event.USE_ITEM_FINISHED)
				{
					executed = true;
					{
						// This repeats the arena placement from the buy-and-use phase: the same
						// center, the 0.4 and 0.5 offsets on opposite bearings, and the same
						// reply.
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
			
			case 61:
			{
				if (event == Event.CLICK_ON_ARENAS)
				{
					m_tutorialWindow.dismiss();
					executed = true;
				}
				
				break;
			}
			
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
			
			case 63:
			{
				if (event == Event.CLICK_ON_EXIT_ARENA)
				{
					m_drawArrow = false;
					m_tutorialWindow.dismiss();
					
					// The exit phase starts 500 later on the handler, after the window has been
					// dismissed and the arrow hidden.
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
			
			// Any mapped value without a case here, such as 22 or 47, rejects every event.
			default:
			{
				break;
			}
		}
		
		// These events fire on their own or only move the view, so rejecting them returns false
		// without a toast.
		if (!executed && event != Event.CLICK_ON_CENTER_MAP && event != Event.CLICK_ON_BACK_KEY && 
		    event != Event.DRAG_MAP && event != Event.INVENTORY_ON_FIRST_DRAW && event != Event.ITEM_INFO_ON_LAYOUT &&
		    event != Event.MAP_CENTERED)
		{
			TQToast.Show(m_errorMessage, R.raw.error);
		}
		
	    return executed;
	}

}
