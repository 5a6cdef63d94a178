package com.evdarix.tq.tutorial;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.ConnectionManager;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.Player;
import com.evdarix.tq.protocol.AttackUserResponse;
import com.evdarix.tq.protocol.DigResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.ResponseAttackTarget;
import com.evdarix.tq.protocol.ScanResponse;
import com.evdarix.tq.protocol.UpdateUserLocation;
import com.evdarix.tq.protocol.User;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Drives the tutorial phases. It delivers prepared responses to the listener as if the server sent
 * them, after a delay, and then moves to the next phase based on each response.
 */
public class TutorialManager {

    private TutorialPhase m_currentPhase;

    private boolean m_needToInvalidateView;

    private int m_targetZoomLevel = -1;
    private GeoPoint m_targetGeoPoint = null;
    private GeoPoint m_itemGeoPoint;
    private GeoPoint m_secondItemGeoPoint;

    private Bitmap m_3dArrow;
    private AnimatedSprite m_animatedArrow;
    private boolean m_drawArrow;
    private TutorialWindow m_tutorialWindow;
    private TutorialView m_tutorialView;
    private ConnectionManager.Listener m_listener;
    
    private AbstractOutputWriter m_responseMessage;
    private int m_responseMessageId;
    private long m_responseMessageDelay;
    
    private User m_user;
    
    private UpdateUserLocation m_updateUserLocation;
    private UpdateUserLocation m_updateSecondsUserLocation;

    public void OnKeyBack() {
        if(m_tutorialWindow != null) {
            m_tutorialWindow.OnKeyBack();
        }
    }
    
    public void Update(long deltaTime) {
        // A zoom level of -1 or a null target means no camera move is pending. Both must be set
        // before arrival is checked.
        if(m_targetGeoPoint != null && m_targetZoomLevel != -1) {
            double targetLongitude = m_targetGeoPoint.GetLongitude();
            double targetLatitude = m_targetGeoPoint.GetLatitude();
            double currentLongitude = GameActivity.m_mapView.getMapCenter().GetLongitude();
            double currentLatitude = GameActivity.m_mapView.getMapCenter().GetLatitude();
            
            // Arrival means centre latitude and longitude are each within 0.00001 degrees of the
            // target and the zoom level matches exactly. Until then this block does nothing and is
            // checked again next frame.
            if(Math.abs(targetLongitude - currentLongitude) <= 0.00001d && Math.abs(targetLatitude - currentLatitude) <= 0.00001d 
               && GameActivity.m_mapView.getZoomLevel() == m_targetZoomLevel) {

                if(TutorialPhase.PICK_ITEM_TAP_ON_ITEM == m_currentPhase) {
                    MapView.Projection projection = GameActivity.m_mapView.getProjection();
                    Rect bounds = projection.getScreenRect();
                    Point displayPoint = new Point();
                    projection.toMapPixels(m_itemGeoPoint, displayPoint);
                    m_animatedArrow.Init(m_3dArrow, 7, 4);
                    // toMapPixels gives map-pixel coordinates, so the screen rect origin is
                    // subtracted to get view coordinates. The arrow is then raised by half its
                    // scaled height. For example, a point at map y 1300 with bounds.top 1000 and a
                    // scaled height of 40 places the arrow at y 280.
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
                    GameActivity.m_gameView.DrawFog();
                }
            
                // Clearing the target makes the arrival handling run only once per camera move.
                m_targetGeoPoint = null;
                m_targetZoomLevel = -1;              
            }
        }
        
        // The delay counts down in deltaTime units and may go below zero. Any value at or below
        // zero counts as elapsed.
        if(m_responseMessageDelay > 0l) {
            m_responseMessageDelay -= deltaTime;
        }
        
        // Without a listener the pending message is held, not dropped, and is delivered once a
        // listener is set.
        if(null != m_responseMessage && m_responseMessageDelay <= 0l && null != m_listener) {
            // The listener receives the message before the phase changes.
            m_listener.OnMessageReceived(m_responseMessageId, null, m_responseMessage);
            if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SCAN_RESPONSE == m_responseMessageId) {
                ScanResponse scanResponse = (ScanResponse)m_responseMessage;
                if(TutorialPhase.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION == m_currentPhase) {
                    // If the scan finds no hotspots, the phase stays the same.
                    if(scanResponse.getScanItemsResponse().getHotSpots().size() > 0) {
                        setCurrentTutorialPhase(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION);
                    }
                } else if(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION == m_currentPhase
                          || TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN == m_currentPhase) {
                    if(scanResponse.getScanCreaturesResponse().getCreatures().size() > 0) {
                        setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SELECT_HAND_CURSOR);
                    } else {
                        setCurrentTutorialPhase(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN);
                    }
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_WORLD_CREATURE_INFO_RESPONSE == m_responseMessageId) {
                // Any other phase moves to the attack dialog description.
                if(m_currentPhase == TutorialPhase.CREATURE_INFO_SELECT_CREATURE) {
                    setCurrentTutorialPhase(TutorialPhase.CREATURE_INFO_SENSE_RANGE);
                } else {
                    setCurrentTutorialPhase(TutorialPhase.ATTACK_DIALOG_DESCRIPTION);
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.DIG_RESPONSE == m_responseMessageId) {
                if(TutorialPhase.DIG_SELECT_DIG_LOCATION == m_currentPhase || TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN == m_currentPhase) {
                    DigResponse digResponse = (DigResponse)m_responseMessage;
                    // A dig response without a distance means the dig reached the item.
                    if(!digResponse.hasDistanceToItem()) {
                        setCurrentTutorialPhase(TutorialPhase.PICK_ITEM_TAP_ON_ITEM);                        
                    } else {
                        setCurrentTutorialPhase(TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN);
                    }
                }                    
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.PICK_ITEM_RESPONSE == m_responseMessageId) {
                if(TutorialPhase.PICK_ITEM_SELECT_ITEM == m_currentPhase) {
                    setCurrentTutorialPhase(TutorialPhase.MINI_TELEPORT_SELECT_STATE);
                } else if(TutorialPhase.ITEM_INFO_DIALOG == m_currentPhase) {
                    setCurrentTutorialPhase(TutorialPhase.SELL_ITEM_OPEN_INVENTORY);
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_STORAGE_RESPONSE == m_responseMessageId) {
                if(TutorialPhase.INVENTORY_OPEN_INVENTORY == m_currentPhase) {
                    setCurrentTutorialPhase( TutorialPhase.INVENTORY_OPEN_ONLINE_STORAGE);
                }                    
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.SELL_ITEM_RESPONSE == m_responseMessageId) {
                // After selling, the tutorial simulates an attack by the other user
                int remainHp = Player.GetInstance().GetHp() - 8;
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
                // Returning skips the reset below, so the built attack stays queued and is
                // delivered about 1000 later.
                return;
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_RESPONSE == m_responseMessageId) {
                setCurrentTutorialPhase(TutorialPhase.USER_INFO_DIALOG);
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_USER_EX_INFO_WITH_ITEMS_RESPONSE == m_responseMessageId) {
                setCurrentTutorialPhase(TutorialPhase.SWITCH_TO_MINI_ATTACK_DIALOG);
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_STORE_ITEMS_RESPONSE == m_responseMessageId) {
                setCurrentTutorialPhase(TutorialPhase.STORE_DIALOG);
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.UPDATE_USER_LOCATION == m_responseMessageId) {
                // Identity comparison tells the two location updates apart. The first update
                // queues the second with a 300 delay, and the second update ends the sequence.
                if(m_responseMessage == m_updateUserLocation) {
                    m_responseMessage = m_updateSecondsUserLocation;
                    m_responseMessageDelay = 300l;
                    return;
                } else {
                    // The phase change is posted to the handler, so it runs about 1000 ms later
                    // and not within this frame.
                    GameActivity.m_handler.postDelayed(new Runnable(){                   
                        public void run() {
                            setCurrentTutorialPhase(TutorialPhase.USERS_GO_TO_ARENA);                 
                        }
                    }, 1000l);
                }
            } else if(ProtocolMessagesIds.ProtocolMessagesIdsEnum.GET_ARENAS_RESPONSE == m_responseMessageId) {
                GameActivity.m_handler.postDelayed(new Runnable(){                   
                    public void run() {
                        setCurrentTutorialPhase(TutorialPhase.ARENAS_DIALOG_DESC);                
                    }
                }, 500l);
            }
            // Clearing the message makes each response delivered only once.
            m_responseMessage = null;
            m_responseMessageId = -1;
            m_responseMessageDelay = 0;
        }
        
        if(m_drawArrow) {
            m_animatedArrow.Update(deltaTime);
            // The arrow animates every frame, but the view is redrawn only when this flag is set.
            if(m_needToInvalidateView) {
                m_tutorialView.invalidate();
            }
        }
    }
        
}
