/*
 * Shows a map object whose sprite bitmap is picked by animation state and facing, and which can be
 * teleported, made invisible and tracked for recent combat. setAnimationState turns state and
 * bearing row into an id and a file suffix, then asks ResourceManager for the base image;
 * SetBitmap is the load callback, which commits the new state and, when visible items exist, draws
 * each item image onto a composed bitmap, one load at a time. Update runs each tick: it counts
 * down the invisibility and teleport timers against wall-clock time, moves the object once a
 * teleport fade-out ends, and ends a finished dying animation. Combat is tracked in two
 * id-to-timestamp maps whose entries expire after 35 seconds.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.Formatter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Game object drawn with a separate animation for each bearing and state (standing, walking, dying),
 * which can also teleport and become invisible.
 */
public class MultiBearingGameObject extends GameObject implements BitmapContainer {

    /**
     * Number of facing rows per state; the state id is state * NUM_OF_BEARING + row, so rows 0 to
     * 7 give each state its own block of eight ids.
     */
    protected static final int NUM_OF_BEARING = 8;
    
    protected String m_name;
    
    /**
     * The currently teleporting status (temporary states). 
     */
    protected boolean m_isTeleporting, m_teleportBack, m_teleportationSucceeded;
    
    /**
     * Remaining invisibility in milliseconds (positive means invisible), and the wall-clock time
     * of the last teleport countdown step.
     */
    protected long m_invisibleTimer, m_lastTeleportUpdateTime;
    
    /**
     * Remaining teleport time in milliseconds; when Update counts it to zero or below, the object
     * starts teleporting back.
     */
    protected long m_teleportTimer;
    
    /**
     * Wall-clock time of the last invisibility countdown step, and the teleport timer value at
     * which m_teleportTimerStr was last rebuilt.
     */
    private long m_lastInvisibleUpdateTime, m_lastTeleportStrUpdate;

    private static final String TAG = "MultiBearingGameObject";

    /**
     * Members connected with drawing bubble over the object
     */
    protected int m_bubbleWidth, m_bubbleHeight;

    protected int m_paddingWidth, m_paddingHeight;

    /**
     * Bubble padding and margin are taken from Consts in the constructor.
     */
    protected int m_margin;

    protected static final int TIMER_TEXT_COLOR = Color.parseColor("#c0e2a4");

    protected static final int DARK_RECTANGLE_COLOR = Color.parseColor("#c0e2a4");

    protected static final int HP_COLOR = Color.parseColor("#f23636");

    static protected Bitmap m_bubbleBitmap, m_emptyBitmap, m_hpBarBitmap, m_epBarBitmap;

    static protected Rect m_bubbleRect;

    protected String m_distanceToPlayer;

    protected String m_teleportTimerStr;

    /**
     * -1 means no colour overlay; SetBitmap only runs CreateModifiedBitmap when this or
     * m_hslModifier is above -1.
     */
    protected long m_colorOverlay;

    protected int m_hslModifier;

    protected int m_barsPadding;

    protected int m_level;
    
    /**
     * Set when the server location update for a player's teleport back fails, so the location can
     * be sent again later.
     */
    protected boolean m_needsToUpdateLocation;

    /**
     * Index of the weapon in the visible items
     */
    private static final int WEAPON_ITEM_INDEX = 1;
    
    private static final String UNDERSCORE = "_";
    
    /**
     * Indices in m_visibleItemIds that updateVisibleItemsOrder swaps, so the two hand items are
     * drawn in the other order when the object faces away.
     */
    private static final int LEFT_HAND_SLOT = 0, RIGHT_HAND_SLOT = 4;
    
    private static final int NUM_OF_FRAMES = 8;
    
    private static final int FPS = 10;
    
    /**
     * True while m_visibleItemIds holds the hand items in the order they were given;
     * updateVisibleItemsOrder only swaps them when the wanted order differs from this.
     */
    private boolean m_leftHandIsFirst = true;
    
    /**
     * Item ids drawn over the base image in array order; -1 marks an empty slot that is skipped.
     */
    protected int[] m_visibleItemIds;
    
    /**
     * Sprite row for the current bearing, 0 to 7, from bearingToRow.
     */
    protected int m_currentBearingRow;
    
    enum AnimationState {
        STANDING, WALKING, ATTACKING, DYING
    }
    
    protected String m_baseFilePath;
    
    /**
     * Path of the image now being loaded; non-null means a load chain is in flight, and it is the
     * key passed to CancelLoadImage.
     */
    protected String m_currentImageToLoad;

    /**
     * File suffix for the state being loaded, for example "_13" for state 1 and row 3, added to
     * both the base path and each item path.
     */
    protected String m_stateStrToLoad;

    /**
     * Index of the next m_visibleItemIds slot to load during a composition chain.
     */
    private int m_currentItemIndexToLoad;
    
    /**
     * Canvas over m_bitmapToLoad, which the item images of the current chain are drawn onto.
     */
    private Canvas m_canvas;
    
    private Bitmap m_bitmapToLoad;
    
    /**
     * State to commit once the base bitmap for m_stateIdToLoad arrives; until then m_state keeps
     * the old value.
     */
    private int m_newState;

    /** Current state of this sprite used for updating and changing animation rows **/
    protected int m_state;
    
    /**
     * Id of the state and row now shown; -1 forces the next setAnimationState to reload even if
     * the id is unchanged.
     */
    private int m_stateId;
    
    /**
     * Id of the load in flight; SetBitmap ignores callbacks whose id differs, so results of
     * cancelled or older loads are dropped.
     */
    protected int m_stateIdToLoad;
    
    protected boolean m_isAlive;

    protected int m_hp, m_maxHp;
    
    /**
     * Timestamps of the last applied HP and EP changes; SetHp drops any change that is not newer.
     */
    protected long m_lastSetHpTimeStamp, m_lastSetEpTimeStamp;

    /**
     * Position before the first teleport of a chain, and the teleport target; a non-null target
     * means the object counts as teleported.
     */
    protected GeoPoint m_originalGeoPoint, m_teleportGeoPoint;
    
    /** Current performed bearing **/
    
    protected int m_bearingEnum;
    
    /**
     * State codes used in the state id and as the first digit of the file suffix.
     */
    static final int STANDING = 0;

    static final int WALKING = 1;
    
    static final int DYING = 2;
    
    protected ResourceManager m_resourceManager;
    
    /**
     * Enemy id mapped to the time of last combat in milliseconds, compared with
     * System.currentTimeMillis against a 35000 ms window.
     */
    private HashMap<Long, Long> m_lastCreaturesCombatTimes, m_lastElvesCombatTimes;
    
    public MultiBearingGameObject(GeoPoint geoPoint) {
        super(geoPoint);

        m_paddingWidth = Consts.BUBBLE_WIDTH_PADDING;
        m_paddingHeight = Consts.BUBBLE_HEIGHT_PADDING;
        m_margin = Consts.BUBBLE_MARGIN;
        m_colorOverlay = -1;
        m_hslModifier = -1;
        // Bar padding scales with screen density, for example 2.0 * 5.0 gives 10 pixels.
        m_barsPadding = (int) (ResourceManager.GetInstance().GetDensityScaleFactor() * 5.0);

        m_needsToUpdateLocation = false;
        m_leftHandIsFirst = true;
        m_currentBearingRow = 0;
        m_state = STANDING;
        // -1 matches no state id, so the first setAnimationState always starts a load.
        m_stateId = -1;
        m_resourceManager = ResourceManager.GetInstance();

        m_isTeleporting = false;
        m_teleportBack = false;
        
        m_lastCreaturesCombatTimes = new HashMap<Long, Long>();
        m_lastElvesCombatTimes = new HashMap<Long, Long>();
    }

    @Override
    public String GetName() {
        return m_name;
    }
    
    @Override
    public GeoPoint GetGeoPoint() {
        return m_geoPoint;
    }

    /**
     * While teleported only the original location is updated, and only once the teleportation succeeded.
     */
    @Override
    public void SetGeoPoint(GeoPoint geoPoint) {
        // While a teleport target is set, the shown position is the target, so server positions go
        // only to the stored original; until m_teleportationSucceeded is true they are dropped.
        if(m_teleportGeoPoint != null) {
            if(m_teleportationSucceeded) {
                // The coordinates are changed in place; after a teleport back m_geoPoint is this
                // same object.
                m_originalGeoPoint.SetCoords(geoPoint.GetLatitude(), geoPoint.GetLongitude());
            }
        }
        else {
            m_geoPoint.SetCoords(geoPoint.GetLatitude(), geoPoint.GetLongitude());
        }
    }

    /**
     * Moves the shown point in place without the teleport checks of SetGeoPoint.
     */
    public void SetGeoPointCoords(double latitude, double longitude) {

        m_geoPoint.SetCoords(latitude, longitude);
    }

    /**
     * Stops any teleport at once: the object returns to its original point with no fade and is set
     * straight to full alpha, or to 120 if still invisible.
     */
    public void CancelTeleport() {
        m_teleportationSucceeded = false;
        m_teleportBack = false;
        m_isTeleporting = false;
        if(m_teleportGeoPoint != null) {
            m_teleportGeoPoint = null;
            if(m_originalGeoPoint != null) {
                m_geoPoint = m_originalGeoPoint;
            }
        }
        if(m_sprite != null) {
            int alpha = (m_invisibleTimer > 0) ? 120 : 255;
            m_sprite.SetAlpha(alpha);
            m_sprite.StopFading();
        }
        m_teleportTimer = 0;
    }
    
    @Override
    public boolean Update(long tickTime) {

        // A teleport or return fade-out has ended: move to the target, or back to the original,
        // then fade in; this is the only path that returns true.
        if(m_isTeleporting && m_sprite.FadeOutFinished()) {
            if(m_teleportBack) {
                m_teleportBack = false;
                if(m_originalGeoPoint != null) {
                    m_geoPoint = m_originalGeoPoint;
                }
                m_teleportGeoPoint = null;
            }
            else {
                if(m_teleportGeoPoint != null) {
                    m_geoPoint = m_teleportGeoPoint;
                }
            }
            m_isTeleporting = false;

            // Invisible objects stay half transparent
            if(m_invisibleTimer > 0) {
                FadeIn(120);
            }
            else {
                FadeIn(255);
            }
        }
        else {
            if(m_invisibleTimer > 0) {
                long currentTime = System.currentTimeMillis();
                // The countdown uses elapsed wall-clock time, not tickTime; for example 5000 ms
                // left and 300 ms since the last step leaves 4700.
                m_invisibleTimer -= currentTime - m_lastInvisibleUpdateTime;

                m_lastInvisibleUpdateTime = currentTime;

                // Invisibility expired
                if(m_invisibleTimer <= 0) {
                    m_invisibleTimer = 0;
                    // If the object is mid teleport fade-out, no fade-in is started here; the
                    // fade-in after the move then goes to 255, since the timer is now zero.
                    if (!m_isTeleporting || m_sprite.IsFadingIn()) {
                        FadeIn(255);

                        if(GameObject.Type.PLAYER == m_type) {
                            GameActivity.m_gameView.PlayGameViewSound(R.raw.invisibility, false, null, true);
                        }
                        else {
                            GameActivity.m_gameView.PlayGameViewSound(R.raw.invisibility, false, m_geoPoint, false);
                        }
                    }
                }
            }
            if(m_teleportTimer > 0) {
                long currentTime = System.currentTimeMillis();
                m_teleportTimer -= currentTime - m_lastTeleportUpdateTime;
                
                // For USER objects the timer text is rebuilt once the timer is 1000 ms below its
                // value at the last rebuild; for example 30000 at the last rebuild and 28950 now
                // gives 1050, so the text is rebuilt.
                if((Type.USER == m_type) &&  (m_lastTeleportStrUpdate - m_teleportTimer >= 1000)) {
                    m_lastTeleportStrUpdate = m_teleportTimer;
                    setTeleportTimerStr();
                }

                m_lastTeleportUpdateTime = currentTime;

                // Teleportation time is over, fade out and go back to the original location
                if(m_teleportTimer <= 0) {
                    TutorialManager tutorialManager = TutorialManager.GetInstance();
                    // While a tutorial runs, the return only starts if the tutorial accepts the
                    // TELEPORT_FINISHED event; otherwise the timer stays expired and this check
                    // runs again next tick.
                    if (!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.TELEPORT_FINISHED)) {
                        m_isTeleporting = true;
                        m_teleportBack = true;
                        FadeOut(0);
                        
                        if(GameObject.Type.PLAYER == m_type) {
                            MediaManager.GetInstance().PlaySound(R.raw.teleport, false, null, true);
                            if(m_hp > 0) {
                                // A living player reports the original point to the server at
                                // once; if that fails, the flag records that it must be sent
                                // again.
                                if (!ConnectionManager.GetInstance().UpdateLocation(m_originalGeoPoint.GetLatitude(), m_originalGeoPoint.GetLongitude(), m_bearingEnum)) {
                                    m_needsToUpdateLocation = true;
                                }   
                            }
                        } else {
                            // Get current MapBoundingBox
                            if(GameActivity.m_mapView.getBoundingBox().contains(m_geoPoint.getLatitudeE6(), m_geoPoint.getLongitudeE6())) {
                                GameActivity.m_gameView.PlayGameViewSound(R.raw.teleport, false, m_geoPoint, false);
                            }
                            else if(m_teleportGeoPoint != null) {
                                GameActivity.m_gameView.PlayGameViewSound(R.raw.teleport, false, m_teleportGeoPoint, false);
                            }
                        }
                    }
                }
            }
            
            if(m_isAlive) {
                // Once the dying animation has finished the object is no longer alive, otherwise only update
                
                if (m_state == DYING && m_sprite.FinishedAnimation()) {
                    // Leaving the alive state changes draw order, so the view is told to sort
                    // again.
                    GameView.m_needToSort = true;
                    m_isAlive = false;
                    return false;
                }
                
                m_sprite.Update(tickTime);
            }
            else {
                // Dead objects only animate while a fade is running, so the dying animation stays
                // on its last frame.
                if(m_sprite.IsFadingOut() || m_sprite.IsFadingIn()) {
                    m_sprite.Update(tickTime);
                }
            }

            return false;
            
        }
        
        return true;
    }

    /** Returns the original location while teleporting back, otherwise the teleport target **/
    public GeoPoint GetTeleportGeoPoint() {
        return m_teleportBack ? m_originalGeoPoint : m_teleportGeoPoint;
    }

    /** The teleport GeoPoint stays set until the object has teleported back. **/
    public boolean IsTeleported() {
        return m_teleportGeoPoint != null;
    }
    
    public boolean IsTeleporting() {
        return m_isTeleporting;
    }

    public boolean IsInvisible() {

        return m_invisibleTimer > 0;
    }

    public int GetInvisibleTimer() {
        
        // When positive, returns the remaining milliseconds plus 999; otherwise 0.
        return (m_invisibleTimer > 0) ? (int) (m_invisibleTimer + 999) : 0;
    }

    public void FadeOut(int targetAlpha) {
        if(m_sprite != null) {
            m_sprite.FadeOut(targetAlpha);
        }
    }

    /**
     * Clears teleport and invisibility first so that, by NeedToRemove, the fade to alpha 0 ends in
     * removal instead of a move.
     */
    public void FadeOutToRemove() {

        m_teleportTimer = 0;

        m_teleportBack = false;

        m_isTeleporting = false;

        m_teleportGeoPoint = null;

        m_invisibleTimer = 0;
        
        if(m_sprite != null) {
            m_sprite.FadeOut(0);
        }
    }

    public boolean GetNeedsToUpdateLocation() {

        return m_needsToUpdateLocation;
    }

    public void SetNeedsToUpdateLocation(boolean needs) {

        m_needsToUpdateLocation = needs;
    }
    
    /**
     * Starts a teleport: fades to alpha 0, and Update moves the object once the fade ends;
     * teleportTimer is the stay in seconds before the object returns.
     */
    public void TeleportToNewLocation(GeoPoint newLocation, long teleportTimer) {

        // A fade-out with no teleport and no invisibility is a fade to removal, which a teleport
        // must not interrupt.
        if(m_sprite.IsFadingOut() && !m_isTeleporting && m_invisibleTimer <= 0) {

            // Ignored while the object fades out without teleporting or being invisible
            return;
        }

        if(GameObject.Type.PLAYER == m_type) {
            MediaManager.GetInstance().PlaySound(R.raw.teleport, false, null, true);
        }

        m_teleportationSucceeded = false;

        // Remember where the object was before the first teleport
        if(m_teleportGeoPoint == null) {
            // Kept only on the first teleport, so chained teleports still return to where the
            // object stood before the first one.
            m_originalGeoPoint = (GeoPoint) m_geoPoint.clone();
        }

        m_teleportGeoPoint = newLocation;

        // The teleport timer is given in seconds
        m_teleportTimer = teleportTimer * 1000;

        m_lastTeleportUpdateTime = System.currentTimeMillis();
        
        if(GameObject.Type.USER == m_type) {
            setTeleportTimerStr();
        }

        m_teleportBack = false;
        FadeOut(0);
        m_isTeleporting = true;
        
    }
    
    /**
     * Checks both maps for an entry newer than 35000 ms, removing expired entries met on the way;
     * it returns on the first live entry, so entries after it are not checked.
     */
    public boolean IsInCombat() {
        
        long time = System.currentTimeMillis();

        if(!m_lastCreaturesCombatTimes.isEmpty()) {
            Collection< Long > collection = m_lastCreaturesCombatTimes.values();
            
            Iterator<Long> iter = collection.iterator();
            
            // If value did not expire return true
            while(iter.hasNext()) {
                if(time - iter.next() <= 35000L){
                    return true;
                }
                iter.remove();
            }
        }
        
        if(!m_lastElvesCombatTimes.isEmpty()) {
            Collection< Long > collection = m_lastElvesCombatTimes.values();

            Iterator<Long> iter = collection.iterator();
            // If value did not expire, return true
            while(iter.hasNext()) {
                if(time - iter.next() <= 35000L){
                    return true;
                }
                iter.remove();
            }
        }
        
        return false;
    }
    
    public long GetTeleportTimer() {
        
        return m_teleportTimer;
    }
    
    /**
     * Drops expired entries of both maps before recording, so the maps do not keep old enemies.
     */
    public void SetCreatureEnemyId(long id, long time) {
        
        RemoveOldEnemies();
        m_lastCreaturesCombatTimes.put(id, time);
    }
    
    public void RemoveCreatureEnemyId(long id) {
        
        // For a player the combat music timer is reset even when the id was not in the map.
        m_lastCreaturesCombatTimes.remove(id);
        
        if(GameObject.Type.PLAYER == m_type) {
            MediaManager.GetInstance().ResetCombatMusicTimer();
        }
    }
    
    public void RemoveOldEnemies() {
        
        long time = System.currentTimeMillis();
        if(!m_lastCreaturesCombatTimes.isEmpty()) {
            Collection< Long > collection = m_lastCreaturesCombatTimes.values();
            
            Iterator<Long> iter = collection.iterator();
            
            // Drop expired entries
            while(iter.hasNext()) {
                // For example an entry from 40000 ms ago is removed, one from 10000 ms ago stays.
                if(time - iter.next() > 35000L){
                    iter.remove();
                }
            }
        }
        
        if(!m_lastElvesCombatTimes.isEmpty()) {
            Collection< Long > collection = m_lastElvesCombatTimes.values();

            Iterator<Long> iter = collection.iterator();
            // Drop expired entries
            while(iter.hasNext()) {
                if(time - iter.next() > 35000L){
                    iter.remove();
                }
            }
        }
    }
    
    public void RemoveAllEnemies() {
        
        m_lastCreaturesCombatTimes.clear();
        m_lastElvesCombatTimes.clear();
        
        if(GameObject.Type.PLAYER == m_type) {
            MediaManager.GetInstance().ResetCombatMusicTimer();
        }
    }
    
    public boolean ContainsCreatureEnemyId(long id) {
        
        return m_lastCreaturesCombatTimes.containsKey(id);
    }
    
    public void SetElfEnemyId(long id, long time) {
        
        RemoveOldEnemies();
        m_lastElvesCombatTimes.put(id, time);
    }
    
    public void RemoveElfEnemyId(long id) {
        
        // Unlike RemoveCreatureEnemyId, the music timer is only reset when an entry was actually
        // removed.
        Long removed = m_lastElvesCombatTimes.remove(id);
        
        if(removed != null && GameObject.Type.PLAYER == m_type) {
            MediaManager.GetInstance().ResetCombatMusicTimer();
        }
    }
    
    @Override
    public boolean NeedToRemove() {
        // A fade to alpha 0 during a teleport does not count, since m_isTeleporting is true until
        // the object has moved.
        return m_sprite == null || (!m_persistent && (m_needToRemove || (!m_isTeleporting && m_sprite.FadeOutFinished())));
    }

    @Override
    public void SetScale(double scale) {
        m_sprite.SetScale(scale);
    }

    /**
     * EP is not kept here; these calls do nothing and the getters below return 0.
     */
    public void AddEp(int ep, long timeStamp) {}
    public void SetEp(int ep, long timeStamp) {}

    public int GetEp() {
        return 0;
    }

    public int GetMaxEp() {
        return 0;
    }

    public int GetLevel() {
        return m_level;
    }

    public int GetState() {
        return m_state;
    }

    public int GetBearingEnum() {
        return m_bearingEnum;
    }
    
    public boolean HasWeapon() {
        
        return (null != m_visibleItemIds && m_visibleItemIds.length > 0 && (m_visibleItemIds[WEAPON_ITEM_INDEX] != -1));
    }

    /**
     * time is in seconds; a positive value starts the countdown and fades to alpha 120, zero or
     * less ends invisibility and fades to 255.
     */
    public void SetInvisible(long time) {
        
        // If the character is currently fading out and he is not teleporting, we cancel this routine
        if((m_sprite != null) && m_sprite.IsFadingOut() && !m_isTeleporting && m_invisibleTimer <= 0) {
            return;
        }        

        if(time > 0) {
            
            m_lastInvisibleUpdateTime = System.currentTimeMillis();
            
            m_invisibleTimer = time * 1000;
            FadeOut(120);
        }
        else {
            m_invisibleTimer = 0;
            FadeIn(255);
        }
    }

    /**
     * Restarts the countdown from the given seconds without starting a fade.
     */
    public void UpdateInvisibleTimer(long time) {

        m_lastInvisibleUpdateTime = System.currentTimeMillis();
        m_invisibleTimer = time * 1000;
    }

    public synchronized void SetVisibleItems(Vector<Integer> visibleItems) {
        
        // A load chain built for the old items is cancelled before the items change.
        if(m_currentImageToLoad != null) {
            
            m_resourceManager.CancelLoadImage(m_currentImageToLoad, this, true);
            
            resetLoadVariables();
        }
        
        // A null or empty vector leaves m_visibleItemIds null, so SetBitmap uses the single-image
        // path.
        int[] visibleItemsIds = null;
        if(visibleItems != null) {

            int size = visibleItems.size();
            if(size > 0) {
                
                visibleItemsIds = new int[size];

                for(int i=0; i<size; i++) {
                    visibleItemsIds[i] = visibleItems.get(i);
                
                }
            }
        }
        
        m_visibleItemIds = visibleItemsIds;
        // The new array is in the given order, so the hand-order flag is reset before
        // updateVisibleItemsOrder runs.
        m_leftHandIsFirst = true;
        
        // Clearing both ids makes setAnimationState reload the current state so the new items are
        // drawn.
        m_stateId = -1;
        m_stateIdToLoad = -1;
        setAnimationState(m_state);
    }
    
    /**
     * The row must be set before setAnimationState, which builds the state id and file suffix from
     * it.
     */
    public void SetBearing(int bearingEnum, int state) {

        m_bearingEnum = bearingEnum;
        // Set which row of bitmap (animation) should be displayed
        m_currentBearingRow = bearingToRow(bearingEnum);
        
        setAnimationState(state);
    }

    @Override
    public synchronized void SetBitmap(Bitmap bitmap, int id) {

        if(null != m_sprite && null != bitmap && id == m_stateIdToLoad) {

            if(null != m_visibleItemIds) {

                // If null we just got our base bitmap so setup everything before adding item pieces
                if(m_bitmapToLoad == null) {

                    // The base image is copied into a new ARGB_4444 bitmap that the sprite shows,
                    // so items drawn later on m_canvas appear on it one after another.
                    m_bitmapToLoad = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                    m_canvas = new Canvas(m_bitmapToLoad);
                    m_canvas.drawBitmap(bitmap, 0, 0, null);
                    
                    // After baseBitmap is loaded set new state attributes
                    m_state = m_newState;
                    m_stateId = m_stateIdToLoad;
                    
                    if(m_isAlive) {
                        // Only standing and walking loop; other states play once, and a dead
                        // object jumps to the last frame.
                        m_sprite.SetLoopAnimation(m_state == STANDING || m_state == WALKING);
                    }
                    else {
                        m_sprite.SetLastFrame();
                    }

                    // The item pieces are drawn onto the composed bitmap shown by the sprite
                    bitmap.recycle();
                    bitmap = m_bitmapToLoad;
                    
                    m_sprite.SetBitmap(bitmap, -1);
                }
                else if(m_currentImageToLoad != null) {
                    
                    // Draw the item
                    m_canvas.drawBitmap(bitmap, 0, 0, null);
                    bitmap.recycle();
                }

                // Load next item
                if(m_currentItemIndexToLoad >= m_visibleItemIds.length) {
                    // All loaded
                    resetLoadVariables();
                }
                else {
                    // Skip empty slots
                    while(m_currentItemIndexToLoad < m_visibleItemIds.length && m_visibleItemIds[m_currentItemIndexToLoad] == -1) {
                        
                        m_currentItemIndexToLoad++;
                    }
                    
                    if(m_currentItemIndexToLoad >= m_visibleItemIds.length) {
                        resetLoadVariables();
                    }
                    // Load next file
                    else {
                        
                        // Item images use the same state and row suffix as the base image.
                        m_currentImageToLoad = "images/animations/map/items/" + m_visibleItemIds[m_currentItemIndexToLoad] + m_stateStrToLoad;
                        m_currentItemIndexToLoad++;

                        m_resourceManager.LoadImage(m_currentImageToLoad, this, m_stateIdToLoad, true);
                    }
                }
            } 
            else {
                
                // Set attributes
                m_state = m_newState;
                m_stateId = m_stateIdToLoad;
                if(m_isAlive) {
                    m_sprite.SetLoopAnimation(m_state == STANDING || m_state == WALKING);
                }
                else {
                    m_sprite.SetLastFrame();
                }     
                // Colour changes are applied only on this path, not to images composed with items.
                Bitmap modifiedBitmap = (m_colorOverlay > -1 || m_hslModifier > -1) ? ResourceManager.CreateModifiedBitmap(bitmap, m_colorOverlay, m_hslModifier) : bitmap;
                m_sprite.SetBitmap(modifiedBitmap, -1);
                resetLoadVariables();
            }
        }
        // If loading fails, we should use base bitmap
        else if(null != m_sprite && id == m_stateIdToLoad && (GameObject.Type.CREATURE == m_type)) {
            bitmap = m_resourceManager.LoadImage("images/animations/map/creatures/0" + m_stateStrToLoad);
            
            if(null != bitmap) {
                // Set attributes
                m_state = m_newState;
                m_stateId = m_stateIdToLoad;
                if(m_isAlive) {
                    m_sprite.SetLoopAnimation(m_state == STANDING || m_state == WALKING);
                }
                else {
                    m_sprite.SetLastFrame();
                }     
                m_sprite.SetBitmap(bitmap, -1);
                resetLoadVariables();
            }
        }
    }
    
    @Override
    public synchronized void Recycle() {
        
        super.Recycle();
        
        if(m_currentImageToLoad != null) {
            
            m_resourceManager.CancelLoadImage(m_currentImageToLoad, this, true);
            resetLoadVariables();
        }
        
        m_visibleItemIds = null;
    }
    
    public boolean IsAlive() {

        return m_isAlive;
    }

    public int GetHp() {

        return m_hp;
    }

    public int GetMaxHp() {
        
        return m_maxHp;
    }
    
    public void SetHp(int hp, long timeStamp) {
        
        // Ignore updates older than the last one applied
        if(timeStamp > m_lastSetHpTimeStamp) {
            m_lastSetHpTimeStamp = timeStamp;
            // A revival from 0 HP first restores the alive flag and standing animation.
            if(m_hp <= 0 && hp > 0) {
                m_isAlive = true;
                setAnimationState(STANDING);
            }
            m_hp = hp;
            // Clamped to 0 to m_maxHp; for example 150 with maximum 100 stores 100, and -5 stores
            // 0 and starts DYING.
            m_hp = Math.max(0, Math.min(hp, m_maxHp));
            if(hp <= 0) {
                setAnimationState(DYING);
            }
        }
    }

    public void FadeIn(int targetAlpha) {
        
        if(m_sprite != null) {
            m_sprite.FadeIn(targetAlpha);
        }
    }
    
    protected synchronized void setAnimationState(int state) {

        // For example WALKING (1) facing NW (row 3) gives id 1 * 8 + 3 = 11 and suffix "_13".
        int newStateId = state * NUM_OF_BEARING + m_currentBearingRow;
        
        // If the same id is already loading nothing happens; if not loading, nothing happens when
        // that id is already shown.
        if(m_currentImageToLoad != null) {
            
            if(m_stateIdToLoad == newStateId) {
                return;
            }
            
            // A different animation is requested, so the one still loading is cancelled
            m_resourceManager.CancelLoadImage(m_currentImageToLoad, this, true);
            resetLoadVariables();
        }
        else if(m_stateId == newStateId) {
            return;
        }

        m_newState = state;
        m_stateStrToLoad = UNDERSCORE + state + m_currentBearingRow;
        m_stateIdToLoad = state * NUM_OF_BEARING + m_currentBearingRow;
        
        /** Change the animation state. **/
        m_currentImageToLoad = m_baseFilePath + m_stateStrToLoad;

        // Reorders the hand items for the new bearing before the chain reads m_visibleItemIds.
        updateVisibleItemsOrder();
        
        // The path to load changes with each loading step inside the SetBitmap function which we are using as a callback
        m_resourceManager.LoadImage(m_currentImageToLoad, this, m_stateIdToLoad, true);

    }
    
    /** Left and right hand items swap drawing order when facing SW, W, NW or N **/
    private void updateVisibleItemsOrder() {

        if(m_visibleItemIds != null && m_visibleItemIds.length > 0) {
            
            boolean newLeftHandIsFirst = true;
            // Facing SW, W, NW or N puts the right-hand item first.
            if(Bearing.bearingEnum.SW == m_bearingEnum || 
                    Bearing.bearingEnum.W == m_bearingEnum || 
                    Bearing.bearingEnum.NW == m_bearingEnum || 
                    Bearing.bearingEnum.N == m_bearingEnum) {
                
                newLeftHandIsFirst = false;
            }
            
            if(newLeftHandIsFirst != m_leftHandIsFirst) {
                int tmpId = m_visibleItemIds[LEFT_HAND_SLOT];
                m_visibleItemIds[LEFT_HAND_SLOT] = m_visibleItemIds[RIGHT_HAND_SLOT];
                m_visibleItemIds[RIGHT_HAND_SLOT] = tmpId;
                m_leftHandIsFirst = newLeftHandIsFirst;
            }
        }
    }

    /**
     * Starts loading straight away; a creature that is not alive starts in DYING, so SetBitmap
     * sets its last frame.
     */
    protected void initCreatureSprite(long baseId) {

        m_stateId = -1;
        
        m_baseFilePath = "images/animations/map/creatures/" + baseId;
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.Init(FPS, NUM_OF_FRAMES);
        
        m_sprite = sprite;
                
        if(!m_isAlive) {
            m_state = DYING;
        }
        
        setAnimationState(m_state);
    }
    
    /**
     * Sets up the sprite and base path only; nothing is loaded until setAnimationState runs, for
     * example through SetBearing or SetVisibleItems.
     */
    protected void initElfSprite(int gender, int race) {

        m_stateId = -1;
        
        m_baseFilePath = Consts.GetElfMapAnimString(gender, race);

        AnimatedSprite sprite = new AnimatedSprite();
        sprite.Init(FPS, NUM_OF_FRAMES);

        m_sprite = sprite;
    }

    /**
     * Maps bearings clockwise from S (row 0) to SE (row 7); any other value gives row 0.
     */
    protected int bearingToRow(int bearing) {

        int row = 0;
        
        if(Bearing.bearingEnum.S == bearing) {
            row = 0;
        }
        else if(Bearing.bearingEnum.SW == bearing) {
            row = 1;
        }
        else if(Bearing.bearingEnum.W == bearing) {
            row = 2;
        }
        else if(Bearing.bearingEnum.NW == bearing) {
            row = 3;
        }
        else if(Bearing.bearingEnum.N == bearing) {
            row = 4;
        }
        else if(Bearing.bearingEnum.NE == bearing) {
            row = 5;
        }
        else if(Bearing.bearingEnum.E == bearing) {
            row = 6;
        }
        else if(Bearing.bearingEnum.SE == bearing) {
            row = 7;
        }
        
        return row;
    }

    /**
     * Ends the load chain; m_currentImageToLoad becomes null, so setAnimationState and
     * SetVisibleItems no longer cancel anything.
     */
    protected void resetLoadVariables() {

        m_stateStrToLoad = null;
        m_currentItemIndexToLoad = 0;
        m_currentImageToLoad = null;
        m_bitmapToLoad = null;
        m_canvas = null;
    }
    
    protected void setTeleportTimerStr() {
        // The timer is converted from milliseconds to whole seconds before formatting.
        m_teleportTimerStr = Formatter.ConvertElapsedTimeToString(m_teleportTimer / 1000);
        m_lastTeleportStrUpdate = m_teleportTimer;
    }
    
    /**
     * The bubble and bar bitmaps are static and shared by all instances; a null bubble bitmap
     * means none are loaded yet.
     */
    protected void initBubbleAndBars() {

        // Set the bubble common to all creatures for optimization purposes
        if(m_bubbleBitmap == null) {
            ResourceManager resourceManager = ResourceManager.GetInstance();
            m_bubbleBitmap = resourceManager.LoadImage(R.drawable.bubble);
            m_bubbleRect = new Rect();

            // Set empty color bar default
            m_emptyBitmap = resourceManager.LoadImage(R.drawable.bubble_empty_bar);
            m_hpBarBitmap = resourceManager.LoadImage(R.drawable.bubble_hp_bar);
            m_epBarBitmap = resourceManager.LoadImage(R.drawable.bubble_ep_bar);
        }
    }
   
}
