package com.evdarix.tq.tutorial;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdarix.tq.AnimatedSprite;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.dialog.ArenasDialog;
import com.evdarix.tq.dialog.StoreDialog;
import com.evdarix.tq.dialog.TQDialog;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.protocol.GetUserExInfoResponse;
import com.evdarix.tq.protocol.ProtocolMessagesIds;
import com.evdarix.tq.protocol.User;
import com.evdarix.tq.protocol.ViewportUserLoggedIn;
import com.evdarix.tq.utils.LocationCalc;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Drives the scripted tutorial. Each phase sets a message, points an animated arrow at a control
 * or map spot, and moves the overlay view between the game frame and open dialogs. It also builds
 * fake users and a prepared protocol message for the later phases.
 */
public class TutorialManager
{    
    /**
     * Source of the per-phase message strings.
     */
    private Resources m_resources;

    // The current tutorial phase
    private TutorialPhase m_currentPhase;    
    
    /**
     * Overlay that draws the arrow. Its parent changes between the game frame and various dialogs
     * as phases progress.
     */
    private TutorialView m_tutorialView;
    
    // The Tutorial window
    private TutorialWindow m_tutorialWindow;
    
    // Animated arrow 2D
    private Bitmap m_2dArrow;
    
    // Animated arrow 3D
    private Bitmap m_3dArrow;
    
    // The animated arrow to point on specific point on the phase
    private AnimatedSprite m_animatedArrow;

    /**
     * Arrow rotation in degrees. Phases set 0, 90, 180 or 270.
     */
    private float m_rotateAngle;
    
    /**
     * Whether the arrow is drawn. Many phases leave it unchanged from the phase before.
     */
    private boolean m_drawArrow;

    // The GameFrame View
    private GameFrameView m_gameFrameView;
    
    // Target zoom level of the map
    private int m_targetZoomLevel = -1;
    
    // Map location the tutorial moves to
    private GeoPoint m_targetGeoPoint = null;
    
    // The first item GeoPoint pos
    private GeoPoint m_itemGeoPoint;
    
    // The creature GeoPoint pos
    private GeoPoint m_creatureGeoPoint;

    // UserBuilder to create the user that we are attacking in tutorial
    private User.Builder m_userBuilder;
    /**
     * Built in SELL_ITEM_SELECT_ITEM from m_userBuilder, placed 137 m from the player and facing
     * them.
     */
    private User m_user;
    /**
     * Prepared message together with its id in m_responseMessageId. Both are set only in the
     * SELL_ITEM phases.
     */
    private AbstractOutputWriter m_responseMessage;
    /**
     * Protocol id matching m_responseMessage, always VIEWPORT_USER_LOGGED_IN where set.
     */
    private int m_responseMessageId;
    
    // UserExInfoResponseBuilder to create a user that we are attacking in tutorial
    private GetUserExInfoResponse.Builder m_userExInfoResponseBuilder;
    
    // Flag to tell if we have to notify TutorialView for invalidation. We have to
    // do this when the TutorialView i need to draw over a specific dialog view
    private boolean m_needToInvalidateView;
    
    // The second tutorial user and the second item location
    private User.Builder m_secondUserBuilder;
    /**
     * Built in SELL_ITEM_SELECT_ITEM on the opposite side of the player, 123 m away.
     */
    private User m_secondUser;
    /**
     * Target of the ITEM_INFO phases. The map zooms to maximum and centres on it.
     */
    private GeoPoint m_secondItemGeoPoint;
    
    // Bounding box of the items hot spot
    private BoundingBoxE6 m_hotSpotBoundingBox;

    
    /**
     * Stores the new phase and sets up that phase's message, arrow sprite, arrow angle, map
     * position and the parent of the overlay view. Each branch changes only the fields it names.
     * m_drawArrow, m_rotateAngle and the arrow's bitmap and position carry over from the previous
     * phase, so several phases depend on the phase before them having set them.
     */
    private void setCurrentTutorialPhase(TutorialPhase newPhase)
    {
        m_currentPhase = newPhase;
        
        if(TutorialPhase.WELCOME == m_currentPhase)
        { // Show welcome messages
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.WELCOME));
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            // Bottom panel height is 80 scaled by density; at a factor of 1.5 this is 120 px. The
            // window's y places its bottom edge on the panel's top edge.
            int bottomPanelHeight = (int)(80.0*ResourceManager.GetInstance().GetDensityScaleFactor());
            m_tutorialWindow.Update(0, GameActivity.m_height - m_tutorialWindow.GetHeight() - bottomPanelHeight);
            
            // Update animated arrow
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            // The sprite position is its centre. Adding half the scaled height puts the arrow's
            // top edge on the bottom panel's top edge.
            m_animatedArrow.SetPosition(GameActivity.m_width/2, 
                                        GameActivity.m_height - bottomPanelHeight + m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            // Throughout this method, angle 0 goes with an arrow placed above its target (top -
            // h/2) and 180 with one placed below (bottom + h/2).
            m_rotateAngle = 180;
        }
        else if(TutorialPhase.SCAN_FOR_ITEMS_SELECT_STATE == m_currentPhase)
        { // Select scan button
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_ITEMS_SELECT_STATE));
            
            // Update animated arrow
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            // Global visible rect of the bottom-panel button. The arrow centre goes half its
            // height above the button, so its bottom touches the button's top.
            Rect scanButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.SCAN);
            m_animatedArrow.SetPosition(scanButtonDstRect.centerX(), 
                                        scanButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            m_rotateAngle = 0;
            
            // Show tutorial window
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION == m_currentPhase)
        { // Select point to scan for items

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_ITEMS_SELECT_SCAN_LOCATION));
                                
            // Get location to draw the arrow
            GeoPoint goingTowardsGeoPoint = (GeoPoint)Player.GetInstance().GetGeoPoint().clone();
            // The bearing is drawn from the 90..270 range, so the point differs between runs.
            double randomBearingDegree = LocationCalc.GetRandomBearingDegree(90, 270);
            // SetNewGeoPoint takes its distance in km.
            double magnitude = 0.35; // 0.35 KM = 350m  
            // SetNewGeoPoint moves the point it is given. Its return value is ignored here and the
            // moved clone is used below. The clone keeps the player's own GeoPoint unchanged.
            LocationCalc.SetNewGeoPoint(goingTowardsGeoPoint, magnitude, randomBearingDegree);
            
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(goingTowardsGeoPoint, pt);

            // m_3dArrow is used for targets on the map and in the game view, and m_2dArrow for UI
            // controls. Every Init call uses the same 7, 4 arguments.
            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            // toMapPixels gives map-wide pixels. Subtracting the screen rect's left/top converts
            // them to view coordinates. For example, pt.x 1000 with left 800 gives 200. The arrow
            // is then lifted half its height so its bottom sits on the point.
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            // m_rotateAngle is not set here and keeps the 0 set in SCAN_FOR_ITEMS_SELECT_STATE.
            m_drawArrow = true;
        }
        else if(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION == m_currentPhase)
        { // Select point to scan for creatures
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION));
                                
            // Get location to draw the arrow
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            // m_creatureGeoPoint must be set before this phase. It is used again in the two
            // MINI_TELEPORT phases.
            proj.toMapPixels(m_creatureGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            
            // IncProgress is called only on the phases that open a new section of the tutorial,
            // not on every step.
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN == m_currentPhase)
        { // Select point to scan for creatures again
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SCAN_FOR_CREATURES_SELECT_SCAN_LOCATION_AGAIN));
            // Re-shows the arrow at the position and sprite left by the previous phase.
            m_drawArrow = true;	
        }
        else if(TutorialPhase.CREATURE_INFO_SELECT_HAND_CURSOR == m_currentPhase)
        { // Creature info select hand cursor in bottom panel 
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_SELECT_HAND_CURSOR));
            
            Rect cursorButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.CURSOR);
            
            // Draw the arrow
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(cursorButtonDstRect.centerX(), 
                                        cursorButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.CREATURE_INFO_TAP_ON_CREATURE == m_currentPhase)
        { // Creature info tap on creature
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_TAP_ON_CREATURE));
            
            // Creature object with id -4, the same object targeted in ATTACK_SELECT_TARGET. It
            // must exist in the game view by now, because its rect is read without a null check.
            Rect creatureDstRect = GameActivity.m_gameView.GetWorldCreatureObject(-4L).GetDestRect();
            
            // Draw 3D arrow
            m_animatedArrow.Init(m_3dArrow, 7, 4);
            // m_drawArrow is not set here; it stays true from CREATURE_INFO_SELECT_HAND_CURSOR.
            m_animatedArrow.SetPosition(creatureDstRect.centerX(), 
                                        creatureDstRect.top - m_animatedArrow.GetScaledHeight()/2);
        }
        else if(TutorialPhase.CREATURE_INFO_SELECT_INFO_ACTION == m_currentPhase)
        { // Creature info select info action
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_SELECT_INFO_ACTION));
            m_drawArrow = false;
        }
        else if(TutorialPhase.CREATURE_INFO_SELECT_CREATURE == m_currentPhase)
        { // Creature info select creature: nothing to update
            
        }
        else if(TutorialPhase.CREATURE_INFO_SENSE_RANGE == m_currentPhase)
        { // Creature info sense range
            
            // This phase enables the overlay and shows the Next button. DIG_SELECT_STATE disables
            // the overlay again.
            m_tutorialView.setEnabled(true);
            m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.CREATURE_INFO_SENSE_RANGE));
            
            // Element 0 is x and element 1 is y. The arrow is placed one full scaled width to the
            // right of that point.
            int[] creatureInfo = m_gameFrameView.GetCreatureInfoDialogView().GetSenseRangeStringLocation();
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureInfo[0] + m_animatedArrow.GetScaledWidth(), creatureInfo[1]);
            m_rotateAngle = 90;
            m_drawArrow = true;
        }
        else if(TutorialPhase.DIG_SELECT_STATE == m_currentPhase)
        { // Dig select state
            
            m_tutorialView.setEnabled(false);	
            
            // Zoom out map to show the scan point
            m_targetZoomLevel = GameActivity.m_mapView.getController().zoomToSpanAndGetTargetZoomLevel(m_hotSpotBoundingBox);
            // The map is centred on the middle of the hot-spot box so the scan area is in view.
            m_targetGeoPoint = m_hotSpotBoundingBox.getCenter();
            
            m_gameFrameView.LocateOnMap(m_targetGeoPoint, false);

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.DIG_SELECT_STATE));
            
            // Get the dig button rect
            Rect cursorButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.DIG);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(cursorButtonDstRect.centerX(), cursorButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            // m_drawArrow is left as it was after CREATURE_INFO_SENSE_RANGE set it to true.
            m_rotateAngle = 0;
            
            m_tutorialWindow.IncProgress();
            
        }
        else if(TutorialPhase.DIG_SELECT_DIG_LOCATION == m_currentPhase)
        { // Dig select location
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.DIG_SELECT_DIG_LOCATION));

            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(m_itemGeoPoint, pt);
            
            m_animatedArrow.Init(m_3dArrow, 7, 4);

            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);            
        }
        else if(TutorialPhase.DIG_SELECT_DIG_LOCATION_AGAIN == m_currentPhase)
        { // Dig select location again
            
            m_drawArrow = true;
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.DIG_SELECT_DIG_LOCATION_AGAIN));    
        }
        else if(TutorialPhase.PICK_ITEM_TAP_ON_ITEM == m_currentPhase)
        { // Pick tap on item 
            
            // The target fields are updated to match the map move below: maximum zoom, centred on
            // the first item.
            m_targetGeoPoint = m_itemGeoPoint;
            m_targetZoomLevel = GameActivity.m_mapView.getMaxZoomLevel();    	
            GameActivity.m_mapView.getController().setZoom(m_targetZoomLevel);        

            m_gameFrameView.LocateOnMap(m_itemGeoPoint, false);
                    
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.PICK_ITEM_TAP_ON_ITEM));
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.PICK_ITEM_CLICK_ON_PICK == m_currentPhase)
        { // Pick click on pick
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.PICK_ITEM_CLICK_ON_PICK));
            m_drawArrow = false;
        }
        else if(TutorialPhase.PICK_ITEM_SELECT_ITEM == m_currentPhase)
        { // Select pick item
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.PICK_ITEM_SELECT_ITEM));
        }
        else if(TutorialPhase.MINI_TELEPORT_SELECT_STATE == m_currentPhase)
        { // Select mini teleport state
            
            // Zoom out map 
            GameActivity.m_mapView.getController().setZoom(16);
            
            // Midpoint between creature and player, used as the map centre.
            GeoPoint centerGeoPoint = GeoPoint.fromCenterBetween(m_creatureGeoPoint, Player.GetInstance().GetGeoPoint());
            m_gameFrameView.LocateOnMap(centerGeoPoint, false);    

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_TELEPORT_SELECT_STATE));
            
            // Get the mini teleport button rect
            Rect mtButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.MINI_TELEPORT);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(mtButtonDstRect.centerX(), mtButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);

            m_drawArrow = true;
            m_tutorialWindow.IncProgress();

        }
        else if(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION == m_currentPhase)
        { // Select mini teleport location
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_TELEPORT_SELECT_LOCATION));
            
            // Get location to draw the arrow
            GeoPoint goingTowardsGeoPoint = (GeoPoint)Player.GetInstance().GetGeoPoint().clone();
            double bearingDegree = goingTowardsGeoPoint.bearingTo(m_creatureGeoPoint);
            int distanceFromCreature = goingTowardsGeoPoint.distanceTo(m_creatureGeoPoint);
            // Distance is in metres and magnitude is in km. The point stops 100 m short of the
            // creature and is capped at 500 m from the player. For example, 400 m gives 0.3 km and
            // 900 m gives 0.5 km. A distance under 100 m gives a negative value, which is passed
            // on unchanged.
            double magnitude = Math.min(distanceFromCreature/1000.0 - 0.1, 0.5);
                        
            LocationCalc.SetNewGeoPoint(goingTowardsGeoPoint, magnitude, bearingDegree);
            
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(goingTowardsGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);           
        }
        else if(TutorialPhase.MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE == m_currentPhase)
        { // Select mini teleport location closer to creature
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_TELEPORT_SELECT_LOCATION_CLOSER_TO_CREATURE));   
        }
        else if(TutorialPhase.ATTACK_SELECT_STATE == m_currentPhase)
        { // Select attack state
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_STATE));
            
            Rect attackButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.ATTACK);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(attackButtonDstRect.centerX(), attackButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
            
        }
        else if(TutorialPhase.ATTACK_SELECT_TARGET == m_currentPhase)
        { // Select attack target
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_TARGET));

            // Same creature id -4 as in CREATURE_INFO_TAP_ON_CREATURE, with the 3D arrow placed
            // above it.
            Rect creatureDstRect = GameActivity.m_gameView.GetWorldCreatureObject(-4L).GetDestRect();

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureDstRect.centerX(), creatureDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
        }
        else if(TutorialPhase.ATTACK_DIALOG_DESCRIPTION == m_currentPhase)
        { // Attack dialog description
            
            m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);   
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_DIALOG_DESCRIPTION));
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
                
            // Draw the animated arrow
            m_animatedArrow.SetPosition(GameActivity.m_width / 2, m_tutorialWindow.GetHeight() + m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
            m_rotateAngle = 180;    
        }
        else if(TutorialPhase.ATTACK_SELECT_DEFENSE_TARGET == m_currentPhase)
        { // Select defense and attack target in the attack dialog
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_DEFENSE_TARGET));
            
            // The first argument is true for the defense side. The arrow centre goes half a width
            // left of the body target's middle, at angle 90.
            Point pt = m_gameFrameView.GetAttackDialogView().GetTargetMiddlePoint(true, AttackTarget.AttackTargetEnum.BODY);

            // Draw arrow 
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(pt.x - m_animatedArrow.GetScaledWidth()/2, pt.y);
            
            m_rotateAngle = 90;
            m_drawArrow = true;

        }
        else if(TutorialPhase.ATTACK_SELECT_ATTACK_TARGET == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_ATTACK_TARGET));
            
            Point pt = m_gameFrameView.GetAttackDialogView().GetTargetMiddlePoint(false, AttackTarget.AttackTargetEnum.LEGS);
            
            // No Init call here. The sprite from ATTACK_SELECT_DEFENSE_TARGET is reused and only
            // its position and angle change.
            m_animatedArrow.SetPosition(pt.x + m_animatedArrow.GetScaledWidth()/2, pt.y);         
            m_rotateAngle = 270;      	
        }
        else if(TutorialPhase.ATTACK_DO_ATTACK == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_DO_ATTACK));
            
            Rect attackRectButton = m_gameFrameView.GetAttackDialogView().GetAttackButtonDstRect();
            // Arrow above the attack button, angle back to 0 after the 270 of the previous phase.
            m_animatedArrow.SetPosition(attackRectButton.centerX(), attackRectButton.top - m_animatedArrow.GetScaledHeight()/2);         
            m_rotateAngle = 0;  
        }
        else if(TutorialPhase.ATTACK_TIMER_DESCRIPTION == m_currentPhase)
        { // Timer description
            
            m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_TIMER_DESCRIPTION));
            
            Rect timerDstRect = m_gameFrameView.GetTimerViewGlobalVisibleRect();
            m_animatedArrow.SetPosition(timerDstRect.centerX(), timerDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);                  
            m_drawArrow = true;
            m_rotateAngle = 180;
            // The window is shown below the timer, offset by one arrow height, so the arrow fits
            // between the timer and the window.
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, timerDstRect.bottom + m_animatedArrow.GetScaledHeight());
        }
        else if(TutorialPhase.INVENTORY_OPEN_INVENTORY == m_currentPhase)
        { // Open inventory window after the battle

            Player.GetInstance().GetInventory().SetNotifyFirstDraw(true, false);
            
            // Next is hidden again after ATTACK_TIMER_DESCRIPTION showed it.
            m_tutorialWindow.SetNextButtonVisibility(View.GONE);
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_OPEN_INVENTORY));
            
            // Resets the 180 left by ATTACK_TIMER_DESCRIPTION, because the arrow now sits above
            // its target.
            m_rotateAngle = 0;
            
            Rect inventoryDstRect = m_gameFrameView.GetAttackDialogView().GetInventoryButtonDstRect();
            m_animatedArrow.SetPosition(inventoryDstRect.centerX(), inventoryDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;  
            
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);   
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.INVENTORY_OPEN_ONLINE_STORAGE == m_currentPhase)
        { // Online storage
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_OPEN_ONLINE_STORAGE));
            
            // The rect starts empty and is filled by getGlobalVisibleRect. Unlike later phases,
            // the result is not checked for emptiness before use.
            Rect onlineStorageButtonDstRect = new Rect();
            Player.GetInstance().GetInventory().GetOnlineStorageButton().getGlobalVisibleRect(onlineStorageButtonDstRect);
            m_animatedArrow.SetPosition(onlineStorageButtonDstRect.centerX(),
                                        onlineStorageButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            m_drawArrow = true;
        }
        else if(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL == m_currentPhase)
        { // Select healing spell
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SELECT_HEALING_SPELL));

            // Item id -1 in the online storage (first argument true). The result is used without
            // the null check done in SELL_ITEM_SELECT_ITEM.
            Rect spellDstRect = Player.GetInstance().GetInventory().GetItemDstRect(true, -1L);
            
            m_animatedArrow.SetPosition(spellDstRect.centerX(), spellDstRect.top - m_animatedArrow.GetScaledHeight()/2);
        }
        else if(TutorialPhase.INVENTORY_OPEN_OFFLINE_STORAGE == m_currentPhase)
        { // Offline storage
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_OPEN_OFFLINE_STORAGE));
            
            Rect offlineStorageButtonDstRect = new Rect();
            Player.GetInstance().GetInventory().GetOfflineStorageButton().getGlobalVisibleRect(offlineStorageButtonDstRect);
            m_animatedArrow.SetPosition(offlineStorageButtonDstRect.centerX(), offlineStorageButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);   
        }
        else if(TutorialPhase.INVENTORY_MOVE_SPELL == m_currentPhase)
        { // Move spell from online to offline
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_MOVE_SPELL));
 
            Rect spellDstRect = Player.GetInstance().GetInventory().GetStorageCellRect(2, 0, 1, 1);
            
            m_animatedArrow.SetPosition(spellDstRect.centerX(), spellDstRect.top - m_animatedArrow.GetScaledHeight()/2);
        }
        else if(TutorialPhase.INVENTORY_SAVE == m_currentPhase)
        { // Save user data
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SAVE));
            
            Rect saveButtonDstRect = new Rect();
            ButtonView saveButton = Player.GetInstance().GetInventory().GetSaveButton();
            saveButton.getGlobalVisibleRect(saveButtonDstRect);
            
            m_animatedArrow.SetPosition(saveButtonDstRect.centerX(), saveButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);    
        }
        else if(TutorialPhase.INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE == m_currentPhase)
        { // Select healing spell in offline storage
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SELECT_HEALING_SPELL_IN_OFFLINE));
 
            // Same item id -1, now looked up in the offline storage after the move.
            Rect spellDstRect = Player.GetInstance().GetInventory().GetItemDstRect(false, -1L);
            
            m_animatedArrow.SetPosition(spellDstRect.centerX(), spellDstRect.top - m_animatedArrow.GetScaledHeight()/2);    
        }
        else if(TutorialPhase.INVENTORY_USE_SPELL == m_currentPhase)
        { // Select use button in offline spell
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_USE_SPELL));
 
            Rect useButtonDstRect = new Rect();
            Player.GetInstance().GetInventory().GetUseButton().getGlobalVisibleRect(useButtonDstRect);
            
            m_animatedArrow.SetPosition(useButtonDstRect.centerX(), useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);    
        }
        else if(TutorialPhase.ATTACK_SELECT_OTHER_ATTACK_TARGET == m_currentPhase)
        { // Select other attack target
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_SELECT_OTHER_ATTACK_TARGET));
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            // Head target on the attack side. The arrow centre goes half a width to the right, at
            // angle 270, matching ATTACK_SELECT_ATTACK_TARGET.
            Point pt = m_gameFrameView.GetAttackDialogView().GetTargetMiddlePoint(false, AttackTarget.AttackTargetEnum.HEAD);
            
            m_animatedArrow.SetPosition(pt.x + m_animatedArrow.GetScaledWidth()/2, pt.y);         
            m_rotateAngle = 270;   
            m_drawArrow = true;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.ATTACK_DO_SECOND_ATTACK == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ATTACK_DO_SECOND_ATTACK));
            
            Rect attackRectButton = m_gameFrameView.GetAttackDialogView().GetAttackButtonDstRect();
            m_animatedArrow.SetPosition(attackRectButton.centerX(), attackRectButton.top - m_animatedArrow.GetScaledHeight()/2);         
            m_rotateAngle = 0;  
        }
        else if(TutorialPhase.WIN_BATTLE_DIALOG == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.WIN_BATTLE_DIALOG));    
            
            // If no winning dialog exists, the window stays on the game frame and Next is enabled
            // and shown so the phase can still advance.
            Dialog dialog = m_gameFrameView.GetWinningBattleDialog();
            if(dialog != null)
            {
                ButtonView closeButton = (ButtonView)dialog.findViewById(R.id.closeButton);
                if(closeButton != null)
                {
                    Rect closeRect = new Rect();
                    closeButton.getGlobalVisibleRect(closeRect);
                    
                    // The arrow and overlay are moved only when the close button has a visible
                    // area. An empty rect means the dialog is not laid out yet.
                    if(!closeRect.isEmpty())
                    {
                        m_drawArrow = true;
                        
                        m_rotateAngle = 180;  
                        m_animatedArrow.SetPosition(closeRect.centerX(), closeRect.bottom + m_animatedArrow.GetScaledHeight()/2);         
                        
                        // A view can have only one parent, and Android throws if it is added while
                        // still attached. So the overlay is detached from the game frame before it
                        // goes into the dialog, where it can draw over the dialog's content.
                        m_gameFrameView.removeView(m_tutorialView);
                        dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                        // Records that the overlay now lives inside a dialog. IN_ARENA reads this
                        // flag to move it back into the game frame.
                        m_needToInvalidateView = true;
                    }
                }
                // The window is anchored to the dialog's decor view so it appears with the dialog
                // rather than behind it.
                m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
            }
            else
            {
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0); 
                m_tutorialWindow.SetNextButtonEnabled(true);
                m_tutorialWindow.SetNextButtonVisibility(View.VISIBLE);
            }
        }
        else if(TutorialPhase.ITEM_INFO_SELECT_STATE == m_currentPhase)
        { // Item info select info state

            m_targetGeoPoint = m_secondItemGeoPoint;
            m_targetZoomLevel = GameActivity.m_mapView.getMaxZoomLevel();    	
            GameActivity.m_mapView.getController().setZoom(m_targetZoomLevel);

            m_gameFrameView.LocateOnMap(m_secondItemGeoPoint, false);
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_SELECT_STATE));
            
            // Get the cursor button rect
            Rect cursorButtonDstRect = m_gameFrameView.GetBottomPanelView().GetButtonGlobalVisibleRect(GameFrameView.State.CURSOR);
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            m_animatedArrow.SetPosition(cursorButtonDstRect.centerX(), cursorButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_rotateAngle = 0;
        }
        else if(TutorialPhase.ITEM_INFO_SELECT_ITEM == m_currentPhase)
        { // Item info select item

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_SELECT_ITEM));
            
            MapView.Projection proj = GameActivity.m_mapView.getProjection();
            Rect currentMapViewRect = proj.getScreenRect();
            Point pt = new Point();
            proj.toMapPixels(m_secondItemGeoPoint, pt);

            m_animatedArrow.Init(m_3dArrow, 7, 4);
            
            m_animatedArrow.SetPosition(pt.x - currentMapViewRect.left,
                                        pt.y - currentMapViewRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;	
        }
        else if(TutorialPhase.ITEM_INFO_SELECT_INFO == m_currentPhase)
        { // Item info select info
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_SELECT_INFO));    	
            
            m_drawArrow = false;
        }
        else if(TutorialPhase.ITEM_INFO_DIALOG == m_currentPhase)
        {       
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ITEM_INFO_DIALOG));    
            
            m_animatedArrow.Init(m_2dArrow, 7, 4);
            
            Rect useButtonDstRect = new Rect();
            // Button index 1 of the item info dialog. An empty rect hides the arrow.
            m_gameFrameView.GetItemInfoDialogView().GetButton(1).getGlobalVisibleRect(useButtonDstRect);
            
            if(!useButtonDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(useButtonDstRect.centerX(), useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;	
            }
            else
                m_drawArrow = false;
        }
        else if(TutorialPhase.SELL_ITEM_OPEN_INVENTORY == m_currentPhase)
        {
            // Manage map
            if(m_gameFrameView.getWidth() < 480)
                GameActivity.m_mapView.getController().setZoom(15);
            else
                GameActivity.m_mapView.getController().setZoom(16);
            
            // The map is re-centred on the player so the fake users placed below, about 123 to 137
            // m away, fall in view.
            m_targetGeoPoint = Player.GetInstance().GetGeoPoint();
            m_gameFrameView.LocateOnMap(m_targetGeoPoint, false);
            
            Player.GetInstance().GetInventory().SetNotifyFirstDraw(true, false);  
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SELL_ITEM_OPEN_INVENTORY));
            
            m_gameFrameView.SetLeftPanelButtonsVisibility(View.VISIBLE);
            
            Rect inventoryButtonRect = m_gameFrameView.GetInventoryButtonVisibleRect();
                        
            m_animatedArrow.SetPosition(inventoryButtonRect.right + m_animatedArrow.GetScaledWidth(),
                                        inventoryButtonRect.centerY());
            
            m_drawArrow = true;	  
            
            m_rotateAngle = 90;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.SELL_ITEM_SELECT_ITEM == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SELL_ITEM_SELECT_ITEM));  
            
            Rect itemDstRect = Player.GetInstance().GetInventory().GetItemDstRect(false, -6L);
            
            // GetItemDstRect can return null here. The arrow is hidden instead of placed.
            if(itemDstRect != null)
            {
                m_animatedArrow.SetPosition(itemDstRect.centerX(), itemDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;
            
            m_rotateAngle = 0;
            
            GeoPoint playerGeoPoint = Player.GetInstance().GetGeoPoint();
            double randomBearingDegree = LocationCalc.GetRandomBearingDegree(); 
            
            // 0.137 km is 137 m. The second user is at 0.123 km, 123 m, so the two users stand at
            // different distances.
            double magnitude = 0.137;
            // Both fake users start from clones for the same reason: SetNewGeoPoint changes its
            // argument, and playerGeoPoint is the player's live position.
            GeoPoint userGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)playerGeoPoint.clone(), magnitude, randomBearingDegree);
                        
            // The second user stands on the opposite side of the player
            randomBearingDegree = (180.0 + randomBearingDegree) % 360.0;
            magnitude = 0.123;
            GeoPoint secondUserGeoPoint = LocationCalc.SetNewGeoPoint((GeoPoint)playerGeoPoint.clone(), magnitude, randomBearingDegree);

            // Bearing from the fake user to the player, so the user is built facing the player.
            double bearing = userGeoPoint.bearingTo(playerGeoPoint);
            m_user = m_userBuilder
                    .setLatitude(userGeoPoint.GetLatitude())
                    .setLongitude(userGeoPoint.GetLongitude())
                    .setBearing(Bearing.newBuilder()
                                    .setBearing(LocationCalc.GetBearing(bearing))
                                    .build())
                    .build();
            
            // The ex-info response is given the same coordinates as m_user so the two messages
            // agree on where the user stands.
            m_userExInfoResponseBuilder.setLatitude(userGeoPoint.GetLatitude())
                                       .setLongitude(userGeoPoint.GetLongitude());
                        
            // Load the second user
            bearing = secondUserGeoPoint.bearingTo(playerGeoPoint);
            m_secondUser = m_secondUserBuilder
                    .setLatitude(secondUserGeoPoint.GetLatitude())
                    .setLongitude(secondUserGeoPoint.GetLongitude())
                    .setBearing(Bearing.newBuilder()
                                    .setBearing(LocationCalc.GetBearing(bearing))
                                    .build())
                    .build();
            
            // Prepares a VIEWPORT_USER_LOGGED_IN message for the first fake user. SELL_ITEM_SELL
            // replaces it with one for the second user.
            m_responseMessage = ViewportUserLoggedIn.newBuilder()
                                                    .setUser(m_user)
                                                    .build();
            m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.VIEWPORT_USER_LOGGED_IN;
        }
        else if(TutorialPhase.SELL_ITEM_SELL == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SELL_ITEM_SELL));    
            
            Rect sellButtonDstRect = new Rect();
            Player.GetInstance().GetInventory().GetSellButton().getGlobalVisibleRect(sellButtonDstRect);
            
            if(!sellButtonDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(sellButtonDstRect.centerX(), sellButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;
            
            // Swaps the prepared message to the second fake user built in SELL_ITEM_SELECT_ITEM.
            // That phase must run first, or m_secondUser is still unset.
            m_responseMessage = ViewportUserLoggedIn.newBuilder()
                                                    .setUser(m_secondUser)
                                                    .build();
            m_responseMessageId = ProtocolMessagesIds.ProtocolMessagesIdsEnum.VIEWPORT_USER_LOGGED_IN;
            
        }
        else if(TutorialPhase.UNDER_ATTACK == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.UNDER_ATTACK));   
            
            Rect lastAttackersDstRect = new Rect();
            // The top panel fills the given rect. An empty result means the button is not visible,
            // so the window falls back to the top of the frame.
            m_gameFrameView.GetTopPanelView().GetButtonGlobalVisibleRect(lastAttackersDstRect);
                        
            if(!lastAttackersDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(lastAttackersDstRect.centerX(),
                                            lastAttackersDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                
                m_rotateAngle = 180;
                
                // The window sits below the button plus one arrow height, leaving room for the
                // arrow between them.
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 
                                      lastAttackersDstRect.bottom + m_animatedArrow.GetScaledHeight());
                
                m_drawArrow = true;
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.LAST_ATTACKERS == m_currentPhase)
        {
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.LAST_ATTACKERS));    
            
            Rect lastAttackersDstRect = m_gameFrameView.GetLastAttackersButtonVisibleRect();
            
            m_animatedArrow.SetPosition(lastAttackersDstRect.right + m_animatedArrow.GetScaledWidth(),
                                        lastAttackersDstRect.centerY());
            m_drawArrow = true;
            
            m_rotateAngle = 90;
            
            // Moves the already shown window so its top is at the bottom of the last-attackers
            // button.
            m_tutorialWindow.Update(0, lastAttackersDstRect.bottom);
        }
        else if(TutorialPhase.LAST_ATTACKERS_SELECT_LAST_ATTACKER == m_currentPhase)
        {           
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.LAST_ATTACKERS_SELECT_LAST_ATTACKER));

            m_drawArrow = false;
            m_rotateAngle = 0;
            
            ListView lastAttackersListView;
            
            Dialog dialog = m_gameFrameView.GetLastAttackersDialog(); 
            if(dialog != null)
            {
                lastAttackersListView = (ListView)dialog.findViewById(R.id.lastattackersListView);
                if(lastAttackersListView != null)
                {	
                    Rect lastAttackerdstRect = new Rect();
                    // The first list row is taken as the arrow's target. getChildAt(0) is null
                    // when the list has no rows laid out yet, and each fallback still shows the
                    // window on the dialog.
                    View firstView = lastAttackersListView.getChildAt(0);
                    
                    if(firstView != null)
                    {
                        
                        firstView.getGlobalVisibleRect(lastAttackerdstRect);
                    
                        if(!lastAttackerdstRect.isEmpty())
                        {
                            m_gameFrameView.removeView(m_tutorialView);
                            dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                            m_needToInvalidateView = true;
                            
                            m_animatedArrow.SetPosition(lastAttackerdstRect.centerX(),
                                                        lastAttackerdstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                            m_drawArrow = true;
                            m_rotateAngle = 180;
                            
                            // The window is anchored to the dialog and placed below the first row
                            // plus one arrow height.
                            m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 
                                                  lastAttackerdstRect.bottom + m_animatedArrow.GetScaledHeight());
                        }
                        else
                            m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    }
                    else
                        m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                else
                    m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.USER_INFO_DIALOG == m_currentPhase)
        {
            // Dismissed before Show because the previous phase may have anchored the window to the
            // last-attackers dialog. Show then re-anchors it to the game frame.
            m_tutorialWindow.dismiss();
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.USER_INFO_DIALOG));

            Rect attackRectButton = new Rect();
            m_gameFrameView.GetUserInfoDialogView().GetAttackButtonGlobalVisibleRect(attackRectButton);
            
            m_animatedArrow.SetPosition(attackRectButton.centerX(),
                                        attackRectButton.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
            
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.SWITCH_TO_MINI_ATTACK_DIALOG == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.SWITCH_TO_MINI_ATTACK_DIALOG));
            
            Rect minimizeButtonDstRect = m_gameFrameView.GetAttackDialogView().GetMinimizeButtonDstRect();

            // The minimize rect can be null, in which case no arrow is drawn.
            if(minimizeButtonDstRect != null)
            {
                m_animatedArrow.SetPosition(minimizeButtonDstRect.centerX(), 
                                            minimizeButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.MINI_ATTACK_DIALOG_DESC == m_currentPhase)
        {
            Rect creatureDstRect;
        
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_ATTACK_DIALOG_DESC));
            
            // User object with id -8 is expected in the game view. It is read without a null
            // check.
            creatureDstRect = GameActivity.m_gameView.GetUserObject(-8L).GetDestRect();
            
            m_animatedArrow.Init(m_3dArrow, 7, 4);
            m_animatedArrow.SetPosition(creatureDstRect.centerX(),
                                        creatureDstRect.top - m_animatedArrow.GetScaledHeight()/2);
            
            m_drawArrow = true;
        }
        else if(TutorialPhase.MINI_ATTACK_DIALOG_ATTACK == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.MINI_ATTACK_DIALOG_ATTACK));
            m_drawArrow = false;
        }
        else if(TutorialPhase.YOU_ARE_DEAD == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.YOU_ARE_DEAD));
            
            // Unlike the other dialog phases, neither the dialog nor its positive button is
            // null-checked here. Both must exist when this phase starts.
            Dialog dialog = GameActivity.m_gameView.GetYouAreDeadDialog();
            
            Rect storeRectButton = new Rect();
            
            View storeButton = dialog.findViewById(R.id.positiveButton);
            
            storeButton.getGlobalVisibleRect(storeRectButton);
            
            // The overlay is moved into the dialog only when the button is visible. The window is
            // shown on the dialog either way.
            if(!storeRectButton.isEmpty())
            {
                m_animatedArrow.Init(m_2dArrow, 7, 4);
                m_animatedArrow.SetPosition(storeRectButton.centerX(),
                                            storeRectButton.top - m_animatedArrow.GetScaledHeight()/2);
                m_drawArrow = true;
                
                m_gameFrameView.removeView(m_tutorialView);
                dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                m_needToInvalidateView = true;
            }

            m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.STORE_DIALOG == m_currentPhase)
        {

            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG));
            
            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            
            if(dialog != null)
            {
                // No removeView here, so the overlay must have no parent when this phase starts.
                // Otherwise addContentView throws.
                dialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                m_needToInvalidateView = true;

                Rect spellButtonDstRect = new Rect();
                // The rect is filled for the store item with id 1003. An empty rect hides the
                // arrow.
                dialog.GetStoreItemViewGlobalVisibleRect(spellButtonDstRect, 1003);
                
                if(!spellButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(spellButtonDstRect.centerX(),
                                                spellButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
                
                m_tutorialWindow.Show(dialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.STORE_DIALOG_INSTANT_RESURRECTION_DESC == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG_INSTANT_RESURRECTION_DESC));
            
            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            
            if(dialog != null)
            {
                Rect spellButtonDstRect = new Rect();
                dialog.GetStoreItemViewGlobalVisibleRect(spellButtonDstRect, 1703);
                
                if(!spellButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(spellButtonDstRect.centerX(),
                                                spellButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }
        }
        else if(TutorialPhase.STORE_DIALOG_BUY == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG_BUY));

            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect useButtonDstRect = new Rect();
                // The store dialog fills the rect for its buy-and-use button. An empty rect hides
                // the arrow.
                dialog.GetBuyAndUseButtonGlobalVisibleRect(useButtonDstRect);
                
                if(!useButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(useButtonDstRect.centerX(),
                                                useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }
        }
        else if(TutorialPhase.TELEPORT_BUY_ITEM_SELECT == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.TELEPORT_BUY_ITEM_SELECT));

            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect buyButtonDstRect = new Rect();
                dialog.GetStoreItemViewGlobalVisibleRect(buyButtonDstRect, 1008);
                
                if(!buyButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(buyButtonDstRect.centerX(),
                                                buyButtonDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                    // This is the only store phase that places the arrow below its target, so it
                    // sets 180. TELEPORT_BUY_ITEM_BUY resets the angle to 0.
                    m_rotateAngle = 180;
                }
                else
                    m_drawArrow = false;
            }
        }
        else if(TutorialPhase.TELEPORT_BUY_ITEM_BUY == m_currentPhase)
        {
            // Clears the 180 set by TELEPORT_BUY_ITEM_SELECT before the arrow is placed above the
            // buy button.
            m_rotateAngle = 0;
            
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.TELEPORT_BUY_ITEM_BUY));

            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect buyButtonDstRect = new Rect();
                dialog.GetBuyButtonGlobalVisibleRect(buyButtonDstRect);
                
                if(!buyButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(buyButtonDstRect.centerX(),
                                                buyButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }        	
        }
        else if(TutorialPhase.STORE_DIALOG_INVENTORY == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.STORE_DIALOG_INVENTORY));

            // Inventory first-draw notification is switched on before the inventory is opened from
            // the store, as in the other inventory-opening phases.
            Player.GetInstance().GetInventory().SetNotifyFirstDraw(true, false);
            
            StoreDialog dialog = m_gameFrameView.GetStoreDialog();
            if(dialog != null)
            {
                Rect inventoryButtonDstRect = new Rect();
                dialog.GetInventoryButtonGlobalVisibleRect(inventoryButtonDstRect);
                
                if(!inventoryButtonDstRect.isEmpty())
                {
                    m_animatedArrow.Init(m_2dArrow, 7, 4);
                    m_animatedArrow.SetPosition(inventoryButtonDstRect.centerX(),
                                                inventoryButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                    m_drawArrow = true;
                }
                else
                    m_drawArrow = false;
            }
            
            m_tutorialWindow.IncProgress();
        }
        else if(TutorialPhase.INVENTORY_SELECT_RESURRECTION == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_SELECT_RESURRECTION));

            // Clears the flag and re-attaches the overlay to the game frame, leaving the store
            // dialog.
            m_needToInvalidateView = false;
            // Puts the overlay back into the game frame with RelativeLayout params. The overlay
            // must be detached at this point, and the flag is cleared so IN_ARENA does not move it
            // again.
            m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            
            // Item id -9 in offline storage. A null rect hides the arrow.
            Rect itemDstRect = Player.GetInstance().GetInventory().GetItemDstRect(false, -9L);
            
            if(itemDstRect != null)
            {
                m_animatedArrow.SetPosition(itemDstRect.centerX(),
                                            itemDstRect.top - m_animatedArrow.GetScaledHeight()/2);
                
                m_drawArrow = true;
            }
            else
                m_drawArrow = false;

            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.INVENTORY_USE_RESURRECTION == m_currentPhase)
        { // Use resurrection spell
            
            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.INVENTORY_USE_RESURRECTION));
 
            Rect useButtonDstRect = new Rect();
            Player.GetInstance().GetInventory().GetUseButton().getGlobalVisibleRect(useButtonDstRect);
            
            m_animatedArrow.SetPosition(useButtonDstRect.centerX(), useButtonDstRect.top - m_animatedArrow.GetScaledHeight()/2);   	
        }
        else if(TutorialPhase.USERS_GO_TO_ARENA == m_currentPhase)
        { // Make sure other user go to arena
            // Same re-attach as in INVENTORY_SELECT_RESURRECTION. The overlay must have no parent
            // here.
            m_needToInvalidateView = false;
            m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

            m_tutorialWindow.SetMessage(m_resources.getString(R.string.USERS_GO_TO_ARENA));
            
            Rect arenaButtonDstRect = m_gameFrameView.GetArenasButtonVisibleRect();
            
            if(!arenaButtonDstRect.isEmpty())
            {
                m_animatedArrow.Init(m_2dArrow, 7, 4);
                m_animatedArrow.SetPosition(arenaButtonDstRect.right + m_animatedArrow.GetScaledWidth(),
                                            arenaButtonDstRect.centerY());
                m_drawArrow = true;
                m_rotateAngle = 90;	
            }
            
            m_tutorialWindow.IncProgress();
            // The window is placed at the arena button's bottom even when the rect is empty. In
            // that case the offset is the rect's bottom value, 0 for an empty rect.
            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, arenaButtonDstRect.bottom);
        }
        else if(TutorialPhase.ARENAS_DIALOG_DESC == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.ARENAS_DIALOG_DESC));

            m_drawArrow = false;
            m_rotateAngle = 0;
                            
            ArenasDialog arenasDialog = m_gameFrameView.GetArenasDialog();
            if(arenasDialog != null)
            {
                Rect button2Vs2DstRect = arenasDialog.GetButtonVisibleRect(false);
                if(!button2Vs2DstRect.isEmpty())
                {
                    m_gameFrameView.removeView(m_tutorialView);
                    arenasDialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    m_needToInvalidateView = true;
                    
                    // Unlike other phases, the arrow centre is a full arrow height below the
                    // button's top, with angle 180.
                    m_animatedArrow.SetPosition(button2Vs2DstRect.centerX(), button2Vs2DstRect.top + m_animatedArrow.GetScaledHeight());
                    m_drawArrow = true;
                    m_rotateAngle = 180;
                    // The window is anchored to the arenas dialog, below the 2 vs 2 button plus
                    // one arrow height.
                    m_tutorialWindow.Show(arenasDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 
                                          button2Vs2DstRect.bottom + m_animatedArrow.GetScaledHeight());	        		
                }
                else
                {
                    m_tutorialWindow.Show(arenasDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.IN_ARENA == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.IN_ARENA));
            
            // Only when a previous phase moved the overlay into a dialog is it taken back into the
            // game frame.
            if(m_needToInvalidateView)
            {
                m_needToInvalidateView = false;

                // The overlay's current parent is whichever dialog last took it. It is detached
                // from that parent before being re-added to the game frame.
                ViewGroup parent = (ViewGroup)m_tutorialView.getParent();
                if(parent != null)
                    parent.removeView(m_tutorialView);
            
                m_gameFrameView.addView(m_tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            }
            
            Rect exitArenaButtonDstRect = m_gameFrameView.GetExitArenaButtonVisibleRect();
            if(!exitArenaButtonDstRect.isEmpty())
            {
                m_animatedArrow.SetPosition(exitArenaButtonDstRect.right + m_animatedArrow.GetScaledWidth(),
                        exitArenaButtonDstRect.centerY());
                m_drawArrow = true;
                m_rotateAngle = 90;
            }

            m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.EXIT_ARENA == m_currentPhase)
        {
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.EXIT_ARENA));

            TQDialog exitArenaDialog = m_gameFrameView.GetAlertDialog();
            if(exitArenaDialog != null)
            {
                Rect yesButtonDstRect = new Rect();
                View yesButton = exitArenaDialog.findViewById(R.id.positiveButton);
                if(yesButton != null)
                    yesButton.getGlobalVisibleRect(yesButtonDstRect);
                
                // The rect stays empty if the positive button is missing, which takes the same
                // branch as an invisible button.
                if(!yesButtonDstRect.isEmpty())
                {
                    m_animatedArrow.SetPosition(yesButtonDstRect.centerX(), yesButtonDstRect.bottom + m_animatedArrow.GetScaledHeight()/2);
                    m_rotateAngle = 180;
                    m_drawArrow = true;						        			
                    
                    m_gameFrameView.removeView(m_tutorialView);
                    exitArenaDialog.addContentView(m_tutorialView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    m_needToInvalidateView = true;
                
                    m_tutorialWindow.Show(exitArenaDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                else
                    m_tutorialWindow.Show(exitArenaDialog.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            else
                m_tutorialWindow.Show(m_gameFrameView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        else if(TutorialPhase.FINISH == m_currentPhase)
        {
            // Dismissed before reshowing so the window can move to the centre of the game frame.
            // The progress bar is hidden and Next becomes Start for the last screen.
            m_tutorialWindow.dismiss();
            m_tutorialWindow.SetProgressBarVisibilty(View.GONE);
            
            m_drawArrow = false;

            // Update message
            m_tutorialWindow.SetMessage(m_resources.getString(R.string.FINISH));
            m_tutorialWindow.SwitchNextButtonToStart();
            
            // Show tutorial window
            m_tutorialWindow.Show(m_gameFrameView, Gravity.CENTER, 0, 0);
        }
    }
    
}
