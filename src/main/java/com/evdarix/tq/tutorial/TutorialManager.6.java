package com.evdarix.tq.tutorial;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout.LayoutParams;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.protocol.Arena;
import com.evdarix.tq.protocol.ArenaInfo;
import com.evdarix.tq.protocol.AttackCreatureRequest;
import com.evdarix.tq.protocol.AttackCreatureResponse;
import com.evdarix.tq.protocol.Bearing.bearingEnum;
import com.evdarix.tq.protocol.BuyItemResponse;
import com.evdarix.tq.protocol.Creature;
import com.evdarix.tq.protocol.DigRequest;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.GetArenasResponse;
import com.evdarix.tq.protocol.GetItemInfoResponse;
import com.evdarix.tq.protocol.GetStoreItemsResponse;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.GetUserExInfoWithItemsResponse;
import com.evdarix.tq.protocol.GetUserInfoResponse;
import com.evdarix.tq.protocol.GetUserStorageResponse;
import com.evdarix.tq.protocol.GetWorldCreatureInfoResponse;
import com.evdarix.tq.protocol.HotSpot;
import com.evdarix.tq.protocol.LeaveArenaRequest;
import com.evdarix.tq.protocol.LeaveArenaResponse;
import com.evdarix.tq.protocol.MiniTeleportationRequest;
import com.evdarix.tq.protocol.PickItemResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds.ProtocolMessagesIdsEnum;
import com.evdarix.tq.protocol.RegisterViewportResponse;
import com.evdarix.tq.protocol.ResponseAttackTarget;
import com.evdarix.tq.protocol.ScanCreaturesResponse;
import com.evdarix.tq.protocol.ScanItemsResponse;
import com.evdarix.tq.protocol.ScanRequest;
import com.evdarix.tq.protocol.ScanResponse;
import com.evdarix.tq.protocol.SellItemResponse;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.protocol.SpellType.SpellTypeEnum;
import com.evdarix.tq.protocol.TeleportToArenaResponse;
import com.evdarix.tq.protocol.UpdateStorageResponse;
import com.evdarix.tq.protocol.UseSpellResponse;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.UserItem;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.protocol.WorldItem;
import com.evdarix.tq.utils.LocationCalc;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView.Projection;

public class TutorialManager {
    /**
     * Pending reply: each handled request overwrites these fields. Branches that set no delay
     * reuse the delay of the previous reply.
     */
    private long m_responseMessageDelay;
    private int m_responseMessageId;
    private AbstractOutputWriter m_responseMessage;
    private float m_rotateAngle;
    private boolean m_drawArrow;
    private boolean m_needToInvalidateView;
    private GameFrameView m_gameFrameView;
    private TutorialWindow m_tutorialWindow;
    private ConnectionManager.Listener m_listener;
    private GetStoreItemsResponse m_getStoreItemsResponse;

    private PickItemResponse m_pickItemResponse;
    private PickItemResponse m_secondePickItemResponse;
    private GeoPoint m_itemGeoPoint;
    private WorldItem.Builder m_worldItemBuilder;

    private TutorialPhase m_currentPhase;

    private GeoPoint m_teleportationGeoPoint;
    private GeoPoint m_creatureGeoPoint;

    private GetWorldCreatureInfoResponse m_worldCreatureInfoResponse;
    private GetWorldCreatureInfoResponse.Builder m_worldCreatureInfoResponseBuilder;
    private WorldCreature.Builder m_worldCreatureBuilder;

    private UserItem m_teleportationUserItem;
    private UserItem m_resurrectionUserItem;
    private GetItemInfoResponse m_secondItemInfoResponse;
    private GetUserExInfoResponse.Builder m_userExInfoResponseBuilder;

    private User m_secondUser;
    private User m_user;
    private Arena m_arena;

    private boolean m_firstDig;
    private boolean m_firstScanRequest;
    private TutorialView m_tutorialView;
    private SellItemResponse m_sellItemResponse;
    private GeoPoint m_secondItemGeoPoint;
    private WorldItem.Builder m_secondWorldItemBuilder;

    private GetUserInfoResponse m_userInfoResponse;
    private GetUserExInfoWithItemsResponse m_userExInfoWithItemsResponse;
    private GetUserStorageResponse.Builder m_userStorageResponseBuilder;

    private AnimatedSprite m_animatedArrow;
    private BoundingBoxE6 m_hotSpotBoundingBox;
    /**
     * Sent as the cooldown interval in every tutorial attack reply.
     */
    private int m_weaponAttackInterval = 5;



    // Builds the scripted response for a request made during the tutorial.
    public boolean Send(final int p_messageId, final AbstractOutputWriter p_message )
    {
        // Answered at once through the listener instead of through the pending reply fields. With
        // no listener nothing is delivered, yet the request still counts as handled.
        if ( ProtocolMessagesIdsEnum.GET_USER_INFO_REQUEST == p_messageId )
        {
            if (m_listener != null) {
                m_listener.OnMessageReceived(ProtocolMessagesIdsEnum.GET_USER_INFO_RESPONSE, null, m_userInfoResponse);
            }
            return true;
        }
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
            // Only the first scan places the hotspot, the item, the creature and the second item.
            // Its reply carries the hotspot and no creature.
            if ( m_firstScanRequest )
            {
                m_firstScanRequest = false;
                ScanRequest request = (ScanRequest)p_message;
                double minLon = request.getLonTopLeft();  //west
                double maxLat = request.getLatBottomRight();
                double maxLon = request.getLonBottomRight(); //east
                double minLat = request.getLatTopLeft();

                GeoPoint playerGeoPoint = Player.GetInstance().GetGeoPoint();
                double playerLat = playerGeoPoint.GetLatitude();
                double playerLon = playerGeoPoint.GetLongitude();

                double latitude, longitude, bearing;

                // Picks the viewport corner nearest the player and a diagonal bearing from it.
                // Nearer minLon gives 90, then 135 with maxLat or 45 with minLat. Nearer maxLon
                // gives 270, then 225 with maxLat or 315 with minLat.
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
                if ( Math.abs(playerLat - maxLat) < Math.abs(playerLat - minLat) )
                {
                    latitude = maxLat;
                    // Exact equality holds because longitude was assigned straight from minLon or
                    // maxLon above.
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
                // SetNewGeoPoint moves the point it is given in place, since its return value is
                // ignored here. That is why every edge point below starts from its own clone.
                LocationCalc.SetNewGeoPoint(tutorialItemGeoPoint, 0.177, bearing);
                
                GeoPoint leftMost = (GeoPoint)tutorialItemGeoPoint.clone();
                GeoPoint top = (GeoPoint)tutorialItemGeoPoint.clone();
                GeoPoint right = (GeoPoint)tutorialItemGeoPoint.clone();
                GeoPoint bottom = (GeoPoint)tutorialItemGeoPoint.clone();
                leftMost = LocationCalc.SetNewGeoPoint(leftMost, 0.125, LocationCalc.GetBearingDegree(bearingEnum.W));
                top = LocationCalc.SetNewGeoPoint(top, 0.125, LocationCalc.GetBearingDegree(bearingEnum.N));
                right = LocationCalc.SetNewGeoPoint(right, 0.125, LocationCalc.GetBearingDegree(bearingEnum.E));
                bottom = LocationCalc.SetNewGeoPoint(bottom, 0.125, LocationCalc.GetBearingDegree(bearingEnum.S));
                // The box spans 0.125 each way from the hotspot centre, the same value as the
                // hotspot radius, so it encloses the hotspot circle.
                m_hotSpotBoundingBox = new BoundingBoxE6(top.GetLatitude(), right.GetLongitude(), bottom.GetLatitude(), leftMost.GetLongitude() );
                
                // The item is dropped at a random bearing between 90 and 270 and a random distance
                // from the hotspot centre. It is re-rolled until distanceTo the player is at least
                // 70, so it never lands right beside the player.
                do
                {
                    m_itemGeoPoint = (GeoPoint)tutorialItemGeoPoint.clone();
                    bearing = LocationCalc.GetRandomBearingDegree(90, 270);
                    LocationCalc.SetNewGeoPoint(m_itemGeoPoint, LocationCalc.GetRandomDistance(100)/1000.0, bearing);
                    
                }while ( 70 > m_itemGeoPoint.distanceTo(playerGeoPoint) );

                // 60*60*24*7*1000 is 604,800,000, which still fits in an int.
                HotSpot hotspot = HotSpot.newBuilder()
                						 .setLatitude(tutorialItemGeoPoint.GetLatitude())
                						 .setLongitude(tutorialItemGeoPoint.GetLongitude())
                						 .setRadius(0.125)
                						 .setSecondsToDeletion(60*60*24*7*1000) // 1 week
                						 .setWorldItemId(-3)
                				         .build();
                
                ScanItemsResponse scanItemsResponse = ScanItemsResponse.newBuilder().addElementHotSpots(hotspot).build();
                // The reply is centred on the midpoint of the requested box.
                m_responseMessage = ScanResponse.newBuilder().setLatitude((maxLat+minLat)/2)
                											 .setLongitude((maxLon+minLon)/2)
                    		                                 .setScanItemsResponse(scanItemsResponse)
                                                             .setScanCreaturesResponse(ScanCreaturesResponse.newBuilder().build()).build();
                m_responseMessageId = ProtocolMessagesIdsEnum.SCAN_RESPONSE;
                m_responseMessageDelay = 2000;

                // The item-to-player bearing is kept within 50..310. Below 50 it is re-rolled in
                // 50..90, and above 310 it is re-rolled in 270..310. For example, 20 becomes a
                // random value from 50 to 90.
                int creatureBearing = (int)m_itemGeoPoint.bearingTo(playerGeoPoint);
                if ( 50 > creatureBearing )
                {
                    creatureBearing = LocationCalc.GetRandomBearingDegree(50, 90);
                }
                else if ( 310 < creatureBearing )
                {
                    creatureBearing = LocationCalc.GetRandomBearingDegree(270, 310);
                }

                // The creature sits 0.35 from the player on that bearing, and the second item a
                // further 0.5 along it, 0.85 from the player in all.
                m_creatureGeoPoint =  (GeoPoint) playerGeoPoint.clone();
                LocationCalc.SetNewGeoPoint(m_creatureGeoPoint, 0.35, creatureBearing);

                m_secondItemGeoPoint = (GeoPoint)m_creatureGeoPoint.clone();
                LocationCalc.SetNewGeoPoint(m_secondItemGeoPoint, 0.5, creatureBearing);

                m_secondWorldItemBuilder.setLatitude(m_secondItemGeoPoint.GetLatitude()).setLongitude(m_secondItemGeoPoint.GetLongitude());
                // The creature position and its info reply are set only on this first scan. Later
                // scans, creature info requests and attacks all read state built here, so the
                // first SCAN_REQUEST has to come before any of them.
                m_worldCreatureInfoResponse = m_worldCreatureInfoResponseBuilder.setLatitude(m_creatureGeoPoint.GetLatitude())
        																        .setLongitude(m_creatureGeoPoint.GetLongitude())
        																        .build();
                return true;
            }

            ScanRequest request = (ScanRequest)p_message;
            double minLon = request.getLonTopLeft();
            double maxLat = request.getLatBottomRight();
            double maxLon = request.getLonBottomRight();
            double minLat = request.getLatTopLeft();
            boolean shouldBuildCreatureResponse = false;

            double latitude = m_creatureGeoPoint.GetLatitude();
            double longitude = m_creatureGeoPoint.GetLongitude();

            // Strict comparisons, so a creature exactly on the box edge is left out of the reply.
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
            checkPlayerEpValue();
            m_responseMessageId = ProtocolMessagesIdsEnum.SCAN_RESPONSE;
            m_responseMessageDelay = 2000;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_WORLD_CREATURE_INFO_REQUEST == p_messageId )
        {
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
            GeoPoint digGeoPoint = new GeoPoint(request.getLatitude(), request.getLongitude());
            DigResponse.Builder digResponseBuilder = DigResponse.newBuilder().setLatitude(digGeoPoint.GetLatitude())
            															     .setLongitude(digGeoPoint.GetLongitude());
 
            // A square 0.025 each way around the dig point. A dig counts as around the item when
            // the item lies inside it, edges included.
            GeoPoint leftMost = (GeoPoint)digGeoPoint.clone();
            GeoPoint top = (GeoPoint)digGeoPoint.clone();
            GeoPoint right = (GeoPoint)digGeoPoint.clone();
            GeoPoint bottom = (GeoPoint)digGeoPoint.clone();
            top = LocationCalc.SetNewGeoPoint(top, 0.025, LocationCalc.GetBearingDegree(bearingEnum.N));
            bottom = LocationCalc.SetNewGeoPoint(bottom, 0.025, LocationCalc.GetBearingDegree(bearingEnum.S));
            right = LocationCalc.SetNewGeoPoint(right, 0.025, LocationCalc.GetBearingDegree(bearingEnum.E));
            leftMost = LocationCalc.SetNewGeoPoint(leftMost, 0.025, LocationCalc.GetBearingDegree(bearingEnum.W));
            // Outside the two dig phases the reply carries only the dig coordinates, with no
            // distance and no item.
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
                	// The first close dig never yields the item. It moves the item 0.05 in a
                	// random direction, reports the new distance and places the arrow over the
                	// moved spot.
                	if ( m_firstDig )
                	{
                		LocationCalc.SetNewGeoPoint(m_itemGeoPoint, 0.05, LocationCalc.GetRandomBearingDegree());
                		digResponseBuilder.setDistanceToItem(m_itemGeoPoint.distanceTo(digGeoPoint));
                		
                		Projection projection = GameActivity.m_mapView.getProjection();
                        Rect screenRect = projection.getScreenRect();
                        Point screenPoint = new Point();
                        projection.toMapPixels(m_itemGeoPoint, screenPoint);
                        // toMapPixels gives map-wide pixels, and subtracting the screen
                        // rectangle's top-left makes them view-relative. Half the arrow height is
                        // taken off y.
                        m_animatedArrow.SetPosition(screenPoint.x - screenRect.left, screenPoint.y - screenRect.top - m_animatedArrow.GetScaledHeight()/2);
                		
                	}
                	else
                	{
                        // The item is returned at its stored position, because it moves only in
                        // the first-dig branch.
                        digResponseBuilder.addElementItems(m_worldItemBuilder.setLatitude(latitude)
                				                                             .setLongitude(longitude)
                				                                             .build());
                	}
                }
                else
                {
                    digResponseBuilder.setDistanceToItem(m_itemGeoPoint.distanceTo(digGeoPoint));
                }
                // Cleared after any dig in these phases, hit or miss, so a first dig that misses
                // still uses up the relocation.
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
        	// Outside these two phases m_responseMessage is not set here and still holds the
        	// previous reply.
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
            MiniTeleportationRequest request = (MiniTeleportationRequest)p_message;
            m_teleportationGeoPoint = new GeoPoint(request.getTargetLatitude(), request.getTargetLongitude());
            // Under 200 from the creature moves the tutorial to the attack step; otherwise it asks
            // for a closer spot. No reply fields are set here.
            int distance = m_teleportationGeoPoint.distanceTo(m_creatureGeoPoint);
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
            // Worked example with creature hp 10. In ATTACK_DO_ATTACK the attack is blocked, with
            // damage 2 and 8 remaining. In any other phase it is the killing blow, with damage 8
            // and 0 remaining. The canned hp is never lowered, so repeated blocked attacks report
            // the same remaining hp.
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
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.USE_SPELL_REQUEST == p_messageId )
        {
            // In other phases m_responseMessage is left as the previous reply.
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
            m_responseMessage = UpdateStorageResponse.newBuilder().setSuccess(true).build();
            m_responseMessageId = ProtocolMessagesIdsEnum.UPDATE_STORAGE_RESPONSE;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_ITEM_INFO_REQUEST == p_messageId )
        {
            m_responseMessage = m_secondItemInfoResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_ITEM_INFO_RESPONSE;
            m_responseMessageDelay = 300;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.SELL_ITEM_REQUEST == p_messageId )
        {
            m_responseMessage = m_sellItemResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.SELL_ITEM_RESPONSE;
            m_responseMessageDelay = 2000;
            m_drawArrow = false;
            m_tutorialWindow.dismiss();
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_USER_EX_INFO_REQUEST == p_messageId )
        {
            m_drawArrow = false;
            m_rotateAngle = 0;
            m_tutorialWindow.dismiss();

            // A view that still has a parent cannot be added to another ViewGroup, so it is
            // detached first. Re-adding it appends it as the frame's last child, drawn above the
            // others.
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
            m_responseMessage = m_userExInfoWithItemsResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_USER_EX_INFO_WITH_ITEMS_RESPONSE;
            m_responseMessageDelay = 500;
            return true;
        }
        else if ( ProtocolMessagesIdsEnum.GET_STORE_ITEMS_REQUEST == p_messageId )
        {
            m_responseMessage = m_getStoreItemsResponse;
            m_responseMessageId = ProtocolMessagesIdsEnum.GET_STORE_ITEMS_RESPONSE;
            m_responseMessageDelay = 400;
        }
        else if ( ProtocolMessagesIdsEnum.BUY_ITEM_REQUEST == p_messageId )
        {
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
            // Only m_arena carries real bounds; the other three have all-zero bounds. Teleport and
            // leave below always answer with m_arena's id, whichever arena was requested.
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
            // The spawn point is 0.7 from the centre of m_arena's bounds, at a random bearing.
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
        	// Echoes the request's own position back, so leaving does not move the player.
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

        // False means this message id has no scripted reply here.
        return false;
    }

}
