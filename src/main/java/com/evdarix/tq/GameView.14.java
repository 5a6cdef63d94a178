package com.evdarix.tq;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.evdarix.tq.GameFrameView.State;
import com.evdarix.tq.GameObject.Type;
import com.evdarix.tq.dialog.ActionItem;
import com.evdarix.tq.dialog.TQQuickAction;
import com.evdarix.tq.dialog.TQQuickAction.OnActionItemClickListener;
import com.evdarix.tq.dialog.TQToast;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.tutorial.TutorialManager.Event;
import com.evdarix.tq.utils.FlurryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;

/**
 * Map overlay view that hit-tests taps against game objects drawn over an osmdroid MapView and
 * opens quick-action menus or runs the action of the current mode. Many lists and the shared
 * ActionItem fields are reused from tap to tap, so menu state carries over unless it is reset.
 */
public class GameView extends View
{
    private Context m_context;
    private Resources m_resources;
    
    private ArrayList<EnemyObject> m_enemyObjectsList;
    private ArrayList<GameObject> m_regionStatsObjectsList;
    private ArrayList<ItemObject> m_itemObjectsList;
    private ArrayList<GameObject> m_gameObjectsList;
    private HomeIconObject m_homeIconObject;
    private Player m_playerGameObject;
    
    private Projection m_projection;
    
    private MapView m_mapView;
    
    private GameFrameView m_gameFrameView;
    
    private State m_state;
    
    private Rect m_hitRect;
    
    private long m_multitouchDelay;
    
    private StringBuilder m_stringBuilder;
    
    private TQQuickAction m_lastQuickAction;
    /************* temp members *************/

    // This member holds clicked gameobjects for handling ACTION_UP event
    private ArrayList<GameObject> m_clickedObjects;
    
    /*************** Action items **************/
    private ActionItem m_scan;
    private ActionItem m_miniTeleport;
    private ActionItem m_dig;
    private ActionItem m_attack;
    private ActionItem m_pick;
    private ActionItem m_info;
    private ActionItem m_message;
    
    /**
     * Turns single taps into game actions. The branch is picked by m_state and the map zoom level.
     * A true return consumes the tap even when no menu was shown.
     */
    private class GameViewGestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // do not handle if user must wait
            if (m_multitouchDelay > 0)
                return false;

            // Refreshed on every tap so that the later fromPixels calls use the map's current pan
            // and zoom.
            m_projection = m_mapView.getProjection();
            
            int x = (int) e.getX();
            int y = (int) e.getY();
            
            // At zoom 13 or below, outside TELEPORT, only region stats respond, and the tap is
            // consumed even on a miss. So the branch below only runs in TELEPORT or above zoom 13,
            // even though its test repeats 13.
            if ((m_state != State.TELEPORT) && (m_mapView.getZoomLevel() <= 13))
            {
                int size = m_regionStatsObjectsList.size();
                if (size > 0)
                {
                    GameObject regionStatObject = null;
                    
                    for (int i = 0; i < size; ++i)
                    {
                        regionStatObject = m_regionStatsObjectsList.get(i);
                        
                        // The loop does not stop at the first hit. Every visible region stat under
                        // the finger recenters the map and zooms in on its point.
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
                        
                        // The assignment overwrites on each hit, so with overlapping enemies the
                        // last one in list order is located.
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

                // CURSOR mode builds a context menu. Scan and mini teleport are always offered;
                // the other actions depend on what lies under the finger.
                if (m_state == State.CURSOR)
                {
                	final TutorialManager tutorialManager = TutorialManager.GetInstance();
                    if (tutorialManager.IsRunning())
                    {
                        // While the tutorial runs it can veto the menu. The tap is still consumed
                        // so that no other mode handles it.
                        if (!tutorialManager.OnEvent(Event.BUILD_CURSOR_QA))
                            return true;
                    }
                    
                    if (m_lastQuickAction != null)
                        m_lastQuickAction.dismiss();
                    
                    // Cleared after dismissing, so a menu the tutorial blocks later leaves no
                    // stale reference.
                    m_lastQuickAction = null;
                    
                    ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
                    actionItems.add(m_scan);
                    actionItems.add(m_miniTeleport);
                    
                    // Dig is offered only when isDigOutOfScan reports the point as inside a scan.
                    if (!isDigOutOfScan(x, y))
                    {
                        actionItems.add(m_dig);
                    }
                    
                    boolean foundCreatureOrElves = false;
                    
                    boolean foundAliveCreatureOrElves = false;
                    
                    boolean foundItem = false;
                    
                    boolean foundUser = false;
                    
                    // Hit results from the previous tap are dropped. The menu listeners below read
                    // this same list when an action is chosen.
                    if (!m_clickedObjects.isEmpty())
                        m_clickedObjects.clear();
                    
                    // The home icon is never hit-tested during the tutorial. When hit, it is the
                    // first entry in m_clickedObjects.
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
                                // PLAYER and ARENA hits are collected but set no flag, so on their
                                // own they only enable info.
                                if (type == Type.CREATURE || type == Type.USER || type == Type.PLAYER || type == Type.ARENA)
                                {
                                    if (gameObject.GetDestRect().contains(x, y))
                                    {
                                        if ((type == Type.CREATURE) | (type == Type.USER))
                                        {
                                            foundCreatureOrElves = true;
                                            
                                            // Assumes every CREATURE and USER object is a
                                            // MultiBearingGameObject; another class with those
                                            // types would throw ClassCastException here.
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
                                // m_hitRect is a scratch rect, overwritten for each item.
                                m_hitRect.set(itemObject.GetDestRect());
                                // Negative insets grow the rect by half its size on each side, so
                                // items get a larger touch target. For example, a 40x40 rect
                                // becomes 80x80.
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
                        // Info flickers only when exactly one of the two categories was hit:
                        // fighters without items, or items without fighters.
                        if (tutorialManager.IsRunning() && tutorialManager.NeedToFlickerInfoActionItem()
                                && ((foundCreatureOrElves && !foundItem) | (!foundCreatureOrElves && foundItem)))
                        {
                            m_info.SetNeedToFlicker(true);
                        } // end if
                        else if (tutorialManager.IsRunning() && tutorialManager.NeedToFlickerAttackActionItem())
                        {
                            // With several hits, creatures, players and the object whose dialog is
                            // open are removed from the shared list. The menu then acts only on
                            // what remains.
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
                                
                                // If nothing remains, the tutorial gets OTHER_EVENT and no menu is
                                // shown.
                                if (m_clickedObjects.isEmpty())
                                {
                                    tutorialManager.OnEvent(Event.OTHER_EVENT);
                                    return true;
                                }
                            } // end if
                            else
                            {
                                // With a single hit that is the object whose dialog is already
                                // open, no menu is shown.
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
                            // The ActionItem fields are shared between menus, so flicker flags
                            // from an earlier tutorial step must be cleared here.
                            m_info.SetNeedToFlicker(false);
                            m_attack.SetNeedToFlicker(false);
                        } // end else
                        
                        // Info is offered for any hit, including the home icon alone. Message
                        // needs a USER hit and is never offered during the tutorial.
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
                    // The touched point is captured now, when the menu opens, and handed back to
                    // onItemClick instead of being recomputed later.
                    quickAction.SetTouchedGeoPoint(m_projection.fromPixels(x, y));
                    
                    quickAction.setOnActionItemClickListener(new OnActionItemClickListener()
                    {
                        public boolean onItemClick(TQQuickAction source, int pos, float motionEventX, float motionEventY, GeoPoint touchedGeoPoint)
                        {
                            ActionItem actionItem = source.getActionItem(pos);
                            GameObject tempGameObject = null;
                            Type tempGameObjectType = null;
                            
                            // These case numbers must match the action ids given to m_scan,
                            // m_miniTeleport, m_attack, m_pick, m_info, m_dig and m_message.
                            switch (actionItem.getActionId())
                            {
                                case 1: // scan
                                    // Returning false when the tutorial rejects the step leaves
                                    // the selection unhandled.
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
                                    
                                    // Filters the shared m_clickedObjects in place so that only
                                    // living creatures and elves reach the attack menu.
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
                                    
                                    // When every hit was dead or was not a creature or elf, the
                                    // player is told that it cannot attack.
                                    if (m_clickedObjects.isEmpty())
                                    {
                                        m_stringBuilder.delete(0, m_stringBuilder.length());
                                        m_stringBuilder.append(m_resources.getString(R.string.cant_attack_dead));
                                        
                                        TQToast.Show(m_stringBuilder, R.raw.error);
                                    }
                                    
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
                                    
                                    // Keeps items and any arena hits. Creatures, elves, the player
                                    // and the home icon are dropped before the pick menu is built.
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
                    
                    // The menu is shown and remembered only if the tutorial is off or accepts
                    // OPEN_CURSOR_QA. Otherwise m_lastQuickAction stays null.
                    if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(Event.OPEN_CURSOR_QA))
                    {
                        quickAction.show(GameView.this, x, y);
                        m_lastQuickAction = quickAction;
                    } // end if
                    
                    return true;
                } // end if
                else
                {
                    // In the remaining modes the tap acts directly on the touched map point, with
                    // no menu.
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
            
            // Reached only when the mode matches none of the states handled above.
            return false;
        } // end onSingleTapUp

        /**
         * Collects the visible creatures and elves under the tap and opens the attack menu for
         * them. touchedGeoPoint is not read here.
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
                        // This dialog is shown without returning, so the checks and collection
                        // below still run.
                        if (!m_gameFrameView.IsGotUserInfo())
                            m_gameFrameView.ShowDialog(6);

                        // A dead or invisible player stops the whole scan at the first hit. The
                        // tap is consumed and no menu is built.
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

            // A tap that hits no target opens nothing but is still consumed.
            if (!m_clickedObjects.isEmpty())
                buildQuickAction((int) MotionEventX, (int) MotionEventY,
                    false, true, fromMenuMode);

            return true;
        } // end handleAttack()

        /**
         * Digs only inside a scanned area. Otherwise it shows a hint to scan first and returns
         * false, so the tap is not consumed.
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
        
    }
}
