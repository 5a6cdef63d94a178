/*
 * Models a creature shown on the map, built from a WorldCreature server message and kept current
 * by later full (WorldCreature) or partial (UpdateWorldCreature) messages. Position, hp, bearing,
 * remaining walk time and a deletion countdown live in fields. Update moves the creature along its
 * bearing on each game tick while walk time remains. Most paths that move it recompute the
 * distance-to-player text. Draw paints a bubble over the sprite holding an hp bar and that text,
 * sized by SetScale; the paint, hp bar rectangle and player geopoint are static and shared by
 * every instance.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.Bearing;
import com.evdarix.tq.protocol.UpdateWorldCreature;
import com.evdarix.tq.protocol.WorldCreature;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.LocationCalc;

import org.osmdroid.util.GeoPoint;

// -----------------------------------------------------------------------------
/**
 * Holds data about world creatures.
 */
// -----------------------------------------------------------------------------
public class WorldCreatureObject extends MultiBearingGameObject
{
   // Static fields
   private static RectF m_hpBarRect;
   /**
    * Shared by all creatures: each SetScale call resets its text size, and Draw leaves it in FILL
    * style with a white colour, so whichever instance ran last decides its state.
    */
   private static Paint m_paint;
   
   /**
    * Static reference to the player's geopoint, rebound by the constructor, UpdatePlayerGeoPoint
    * and the full UpdateWorldCreature; every distance string is measured against it.
    */
   private static GeoPoint m_playerGeoPoint;
   
   private int m_creatureId;
   /**
    * Distance per second; both walking paths multiply it by time and divide by 1000 before handing
    * the distance to LocationCalc.SetNewGeoPoint.
    */
   private int m_speed;
   /**
    * Milliseconds of walking still left; while it is above zero Update moves the creature, and
    * zero or below means standing.
    */
   private long m_walkTime;
   private int m_imageId;

   /**
    * Creature state taken from the protocol message, kept apart from the animation state in
    * m_state.
    */
   private int m_creatureState;
   /**
    * Wall-clock time of the last movement step; Update measures elapsed time from it, so it is set
    * whenever walking starts.
    */
   private long m_lastUpdateTime;

   
   //-----------------------------------
   /**
    * Constructor.
    */
   //-----------------------------------  
   public WorldCreatureObject(WorldCreature newWorldCreature)
   {
      // Coordinates are rounded by ReduceDigitsAfterPoint here and in every update, so the
      // latitude comparisons in the update methods compare values rounded the same way.
      super(new GeoPoint(LocationCalc.ReduceDigitsAfterPoint(newWorldCreature.getLatitude()), LocationCalc.ReduceDigitsAfterPoint(newWorldCreature.getLongitude())));

      // Update values
      initBubbleAndBars();

      // The player must already have a geopoint; the distance text is filled now so SetScale has a
      // string to measure.
      m_playerGeoPoint = Player.GetInstance().GetGeoPoint();
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));

      m_type = Type.CREATURE;
      m_id = newWorldCreature.getWorldCreatureId();
      m_creatureId = newWorldCreature.getCreatureId();

      // Seconds become milliseconds as a long; a countdown of zero or less means the creature has
      // already expired, so it is flagged for removal and made non-persistent.
      m_miliSecondsToDeletion = newWorldCreature.getSecondsToDeletion() * 1000L;
      m_lastCheckDeletionTime = System.currentTimeMillis();
      if (m_miliSecondsToDeletion <= 0)
      {
         m_needToRemove = true;
         m_persistent = false;
      }

      m_maxHp = newWorldCreature.getMaxHp();
      // Hp is clamped to the range 0..maxHp, e.g. hp 120 with max 100 gives 100, and -5 gives 0.
      m_hp = Math.max(0, Math.min(newWorldCreature.getHp(), m_maxHp));
      m_lastSetHpTimeStamp = System.currentTimeMillis();
      m_isAlive = m_hp > 0;

      m_level = newWorldCreature.getLevel();
      
      m_name = StringTable.GetInstance().GetString(newWorldCreature.getName());

      m_speed = newWorldCreature.getSpeed();
      // Step is a tenth of speed, e.g. speed 25 gives 2.5.
      m_step = m_speed / 10.0;
      
      m_walkTime = 0;
      m_state = STANDING;
      
      m_creatureState = newWorldCreature.getCreatureState().getState();

      if (newWorldCreature.hasBearing())
      {
         m_bearingEnum = newWorldCreature.getBearing().getBearing();
         // Do we need to precalculate walking to alive creatures
         if (m_isAlive)
         {
            if (newWorldCreature.hasWalkTime())
            {
               // Server walk time arrives in seconds. Example: walk time 10, elapsed 4, speed 3
               // leaves 6000 ms to walk and moves the creature 12 / 1000 = 0.012 along its
               // bearing, so it catches up with where the server says it is.
               m_walkTime = newWorldCreature.getWalkTime() * 1000;
               // Update with server speed if there is one.
               if (newWorldCreature.hasWalkTimeElapsed())
               {
                  int timeElapsed = newWorldCreature.getWalkTimeElapsed();
                  if (timeElapsed > 0)
                  {
                     m_walkTime -= timeElapsed * 1000;

                     int distance = timeElapsed * m_speed;
                     
                     LocationCalc.SetNewGeoPoint(m_geoPoint, distance / 1000.0, LocationCalc.GetBearingDegree(m_bearingEnum));
                     m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
                  }
               }
            }
            // Do we have any time to walk?
            if (m_walkTime > 0)
            {
               // Starting the walking clock here makes the first Update measure elapsed time from
               // construction.
               m_lastUpdateTime = System.currentTimeMillis();
               m_state = WALKING;
            }
         }
      }
      else
      {
         // Without a bearing the creature faces south and never walks, since walk time stays 0.
         m_bearingEnum = Bearing.bearingEnum.S;
      }
      // The sprite row is chosen from the bearing, so the creature faces its walking direction.
      m_currentBearingRow = bearingToRow(m_bearingEnum);

      // Check for optionals
      if (newWorldCreature.hasImageId())
      {
         m_imageId = newWorldCreature.getImageId();
      }
      else
      {
         // With no image id given, the creature id selects the sprite.
         m_imageId = newWorldCreature.getCreatureId();
      }
      
      if (newWorldCreature.hasColorOverlay())
      {
         m_colorOverlay = newWorldCreature.getColorOverlay();
      }
      else
      {
         // -1 marks that no colour overlay was sent; the HSL modifier below uses the same marker.
         m_colorOverlay = -1;
      }

      if (newWorldCreature.hasHslModifier())
      {
         m_hslModifier = newWorldCreature.getHslModifier();
      }
      else
      {
          m_hslModifier = -1;
      }

      // Sprite
      initCreatureSprite(m_imageId);
      
      // Static data
      if (m_hpBarRect == null)
      {
         // The static rectangle and paint are created by the first constructed creature only;
         // later instances reuse them.
         m_hpBarRect = new RectF();
         
         // Paint
         m_paint = new Paint();
         m_paint.setTypeface(Fonts.BOLD_CONDENSED);
         m_paint.setTextSize(Consts.DISTANCE_FROM_PLAYER_TEXT_SIZE);
         m_paint.setTextAlign(Paint.Align.CENTER);
         m_paint.setAntiAlias(true);
         // Starts in stroke style; Draw switches to FILL before drawing the distance text.
         m_paint.setStyle(Paint.Style.STROKE);
         m_paint.setStrokeWidth(1);
      }
   }

   //-----------------------------------
   /**
    * Used to wake up dead world creature
    * 
    * @param newWorldCreature
    */
   //-----------------------------------    
   public void WakeUpWorldCreature(WorldCreature newWorldCreature)
   {
      // Without a deletion time the countdown falls back to seven days.
      if (newWorldCreature.hasSecondsToDeletion())
      {
         m_miliSecondsToDeletion = newWorldCreature.getSecondsToDeletion() * 1000L;
      }
      else
      {
         m_miliSecondsToDeletion = 7 * 24 * 60 * 60 * 1000;
      }
      m_lastCheckDeletionTime = System.currentTimeMillis();
      if (m_miliSecondsToDeletion <= 0)
      {
         m_needToRemove = true;
         m_persistent = false;
      }
      
      // The position is replaced in place, and the distance uses the shared player geopoint as
      // last bound, not a fresh one.
      m_geoPoint.SetCoords(LocationCalc.ReduceDigitsAfterPoint(newWorldCreature.getLatitude()), LocationCalc.ReduceDigitsAfterPoint(newWorldCreature.getLongitude()));
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));

      m_id = newWorldCreature.getWorldCreatureId();

      m_maxHp = newWorldCreature.getMaxHp();
      long timeStamp = System.currentTimeMillis(); 
      // Hp is only taken when the clock is later than the last hp timestamp; aliveness is then
      // recomputed from whatever hp stands.
      if (timeStamp > m_lastSetHpTimeStamp)
      {
         m_lastSetHpTimeStamp = timeStamp;
         m_hp = Math.max(0, Math.min(newWorldCreature.getHp(), m_maxHp));
      }
      m_isAlive = m_hp > 0;
      
      m_level = newWorldCreature.getLevel();
      
      m_name = StringTable.GetInstance().GetString(newWorldCreature.getName());

      m_speed = newWorldCreature.getSpeed();
      m_step = m_speed / 10.0;
      
      m_walkTime = 0;
      
      m_creatureState = newWorldCreature.getCreatureState().getState();

      // Without a bearing, walk time stays 0 and the animation state is left as it was.
      if (newWorldCreature.hasBearing())
      {
         m_bearingEnum = newWorldCreature.getBearing().getBearing();
         m_currentBearingRow = bearingToRow(m_bearingEnum);

         if (newWorldCreature.hasWalkTime())
         {
            m_walkTime = newWorldCreature.getWalkTime() * 1000;
            // Update with server speed if there is one.
            if (newWorldCreature.hasWalkTimeElapsed())
            {
               int timeElapsed = newWorldCreature.getWalkTimeElapsed();
               if (timeElapsed > 0)
               {
                  m_walkTime -= timeElapsed * 1000;

                  int distance = timeElapsed * m_speed;
                  
                  LocationCalc.SetNewGeoPoint(m_geoPoint, distance / 1000.0, LocationCalc.GetBearingDegree(m_bearingEnum));
                  m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
               }
            }
         }
         if (m_walkTime > 0)
         {
            m_lastUpdateTime = System.currentTimeMillis();
            m_state = WALKING;
            setAnimationState(m_state);
         }
      }
      
      // Set alpha to full if faded out
      if (m_sprite.IsFadingOut())
      {
         FadeIn(255);
      }
   }

   //-----------------------------------
   /**
    * Resets time to deletion to 7 days ... call after receiving update.
    */
   //-----------------------------------  
   public void ResetTimeToDeletion()
   {
      // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int. Restarting the check
      // time makes the countdown run from now.
      m_miliSecondsToDeletion = 7 * 24 * 60 * 60 * 1000;
      m_lastCheckDeletionTime = System.currentTimeMillis();
   }
   
   //-----------------------------------
   /**
    * Used to set time to deletion.
    * 
    * @param miliSecondsToDeletion
    */
   //-----------------------------------  
   public void SetTimeToDeletion(long miliSecondsToDeletion)
   {
      // Only the countdown is replaced; the last check time is kept, so elapsed time is counted
      // from the previous check.
      m_miliSecondsToDeletion = miliSecondsToDeletion;
   }
   
   //-----------------------------------
   /**
    * Updates world creature.
    * 
    * @param updateWorldCreature
    */
   //-----------------------------------
   public void UpdateWorldCreature(UpdateWorldCreature updateWorldCreature, long timeStamp)
   {
      // Since we got update reset time for deletion
      ResetTimeToDeletion();
      
      // Only speed changes here; m_step keeps the value derived from the last full message.
      m_speed = updateWorldCreature.getSpeed();
      
      double newLatitude = LocationCalc.ReduceDigitsAfterPoint(updateWorldCreature.getLatitude());
      double newLongitude = LocationCalc.ReduceDigitsAfterPoint(updateWorldCreature.getLongitude());
      
      // Sort only if latitude has changed (we could change sort only if longitude changes, but for
      // now they are related!)
      if ((m_geoPoint != null) && (m_geoPoint.GetLatitude() != newLatitude))
      {
         GameView.m_needToSort = true;
      }   
      
      m_geoPoint.SetCoords(newLatitude, newLongitude);
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));

      // NOT_WALKING
      int state = 0;

      m_creatureState = updateWorldCreature.getState().getState();
      // Hp is accepted only when the message timestamp is newer than the last hp change; the
      // result picks STANDING or DYING.
      if (updateWorldCreature.hasNewHp() && (timeStamp > m_lastSetHpTimeStamp))
      {
         m_lastSetHpTimeStamp = timeStamp;
         int newHp = updateWorldCreature.getNewHp();
         m_hp = Math.max(0, Math.min(newHp, m_maxHp));
         m_isAlive = m_hp > 0;
         state = m_isAlive ? STANDING : DYING;
      }

      // Walking
      m_walkTime = 0;
      if (updateWorldCreature.hasBearing())
      {
         int newBearing = updateWorldCreature.getBearing().getBearing();
         if (m_bearingEnum != newBearing)
         {
            m_bearingEnum = newBearing;
            m_currentBearingRow = bearingToRow(m_bearingEnum);
         }

         // This partial update does no elapsed-time catch-up; walking starts from the position
         // just received, and only for living creatures with positive walk time.
         if (m_isAlive && updateWorldCreature.hasWalkTime())
         {
            m_walkTime = updateWorldCreature.getWalkTime() * 1000;
            if (m_walkTime > 0)
            {
               // WALKING
               state = 1;
               m_lastUpdateTime = System.currentTimeMillis();
            }
         }
      }
      setAnimationState(state);
   }
   
   //-----------------------------------
   /**
    * Sets scale to this object.
    * 
    * @param scale
    */
   //-----------------------------------
   @Override
   public void SetScale(double scale)
   {
      // Save scale
      super.SetScale(scale);
      
      // Adding 0.5 before the int cast rounds positive values to nearest, e.g. padding 10 at scale
      // 1.25 gives 12.5 + 0.5 = 13.
      m_paddingHeight = (int) (Consts.BUBBLE_HEIGHT_PADDING * scale + 0.5);
      m_paddingWidth = (int) (Consts.BUBBLE_WIDTH_PADDING * scale + 0.5);
      m_margin = (int) (Consts.BUBBLE_MARGIN * scale + 0.5);
      
      m_paint.setTextSize(Consts.DISTANCE_FROM_PLAYER_TEXT_SIZE * (float)scale);
      // The bubble width follows the distance text at this moment; later changes to that text do
      // not resize the bubble until the next SetScale.
      m_bubbleWidth = (int) (m_paint.measureText(m_distanceToPlayer) + 0.5) + m_paddingWidth;
      // m_bubbleRect is borrowed here to receive the text bounds; Draw overwrites it anyway.
      m_paint.getTextBounds(m_distanceToPlayer, 0, m_distanceToPlayer.length(), m_bubbleRect);
      m_bubbleHeight = m_bubbleRect.height() + m_paddingHeight + m_margin;
      
      // Calculate bubble height and width
      int hpBarWidth = 50 * m_sprite.GetScaledWidth() / Math.max(m_sprite.GetWidth(), 1);
      hpBarWidth += m_barsPadding * 2;
      int hpBarHeight = 9 * m_sprite.GetScaledHeight() / Math.max(m_sprite.GetHeight(), 1);
      m_bubbleHeight = m_bubbleHeight + hpBarHeight;
      // The bubble takes whichever is wider: the distance text or the padded hp bar.
      m_bubbleWidth = Math.max(m_bubbleWidth, m_paddingWidth + hpBarWidth);
   }   

   //-----------------------------------
   /**
    * Checks is creature need move.
    * 
    * @return true - if need to move
    */
   //-----------------------------------
   @Override
   public boolean Update(long gameTickTime)
   {
      // The base update always runs; movement happens only while walk time remains, and the method
      // returns true only when the creature moved.
      super.Update(gameTickTime);
      boolean updated = false;
      if (m_walkTime > 0)
      {
         long currentTimeStamp = System.currentTimeMillis();
         long timeElapsed = (currentTimeStamp - m_lastUpdateTime);
         // Example: speed 2000 and 500 ms elapsed give step 2 * 500 = 1000, passed on as 1.0.
         double step = (m_speed / 1000.0) * timeElapsed;
         LocationCalc.SetNewGeoPoint(m_geoPoint, step / 1000.0, LocationCalc.GetBearingDegree(m_bearingEnum));
         m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));

         // Walk time can go below zero by the overshoot of the last tick; at that point the
         // creature stands and later ticks skip movement.
         m_walkTime -= timeElapsed;
         m_lastUpdateTime = currentTimeStamp;
         if (m_walkTime <= 0)
         {
            setAnimationState(STANDING);
         }
         updated = true;
      }
      return updated;
   }   
   
   //-----------------------------------
   /**
    * Draw world location here ... when overridden always call super()
    * 
    * @param canvas
    * @param x - x location
    * @param y - y location
    * 
    * @return true if object is draw
    */
   //-----------------------------------
   @Override
   public boolean Draw(Canvas canvas, int x, int y)
   {
      boolean isDraw = false;
      // Nothing of the bubble is drawn unless the base draw succeeded and the creature is alive;
      // dead creatures return false.
      if(super.Draw(canvas, x, y))
      {
         // We're drawing only if alive
         if (m_isAlive)
         {
            isDraw = true;

            // Calculate bubble rect edges
            int hpBarHeight = 9 * m_sprite.GetScaledHeight() / Math.max(m_sprite.GetHeight(), 1);
            int hpBarWidth = 50 * m_sprite.GetScaledWidth() / Math.max(m_sprite.GetWidth(), 1);
            
            // The bubble is centred on x and rests directly on the sprite's top edge.
            int bubbleTop = y - m_sprite.GetScaledHeight() / 2;
            m_bubbleRect.set(x - m_bubbleWidth / 2, bubbleTop - m_bubbleHeight, x + m_bubbleWidth / 2, bubbleTop);
            // Draw bubble
            canvas.drawBitmap(m_bubbleBitmap, null, m_bubbleRect, null);
   
            // Calculate position for hp bar
            int top = m_bubbleRect.bottom - m_paddingHeight / 2 - hpBarHeight;
            int left = x - hpBarWidth / 2;
            int bottom = m_bubbleRect.bottom - m_paddingHeight / 2;
            int right = x + hpBarWidth / 2;
            
            // Draw hpbar empty image
            m_hpBarRect.set(left, top, right , bottom);
            canvas.drawBitmap(m_emptyBitmap, null, m_hpBarRect, null);
            
            // Draw hp value
            int width = hpBarWidth * m_hp / m_maxHp;
            if ((m_hp > 0) && (width < 1))
            {
               width = 1;
            }
            m_hpBarRect.right = m_hpBarRect.left + width;
            // The source rectangle crops the bar bitmap to the same fraction, so the image is cut
            // rather than squeezed; m_bubbleRect is reused as that source after the bubble is
            // drawn.
            width = m_hpBarBitmap.getWidth() * m_hp / m_maxHp;
            if ((m_hp > 0) && (width < 1))
            {
               width = 1;
            }
            m_bubbleRect.set(0, 0,
                  width,
                  m_hpBarBitmap.getHeight());
            canvas.drawBitmap(m_hpBarBitmap, m_bubbleRect, m_hpBarRect, null);
            
            // Draw distance from player
            m_paint.setStyle(Paint.Style.FILL);
            m_paint.setColor(Color.WHITE);
            // The text baseline sits m_margin above the hp bar's top.
            int distanceTop = top - m_margin;
            canvas.drawText(m_distanceToPlayer, x, distanceTop, m_paint);
         }
      }
      
      return isDraw;
   }

   //-----------------------------------
   /**
    * Gets creature id.
    * 
    * @return creature id
    */
   //-----------------------------------
   public int GetCreatureId()
   {
      return m_creatureId;
   }
   
   //-----------------------------------
   /**
    * Gets image id.
    * 
    * @return image id
    */
   //-----------------------------------
   public int GetImageId()
   {
      return m_imageId;
   }

   //-----------------------------------
   /**
    * Gets color overlay.
    * 
    * @return color overlay
    */
   //-----------------------------------
   public long GetColorOverlay()
   {
      return m_colorOverlay;
   }
   
   //-----------------------------------
   /**
    * Gets HSL modifier.
    * 
    * @return HSL modifier
    */
   //-----------------------------------
   public int GetHslmodifier()
   {
      return m_hslModifier;
   }

   //-----------------------------------
   /**
    * Updates player geopoint reference.
    */
   //-----------------------------------   
   public void UpdatePlayerGeoPoint()
   {
      // Rebinding the static reference affects every creature, but only this one's distance text
      // is recomputed.
      m_playerGeoPoint = Player.GetInstance().GetGeoPoint();
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
   }
   
   //-----------------------------------
   /**
    * Sets geo point for this object.
    */
   //-----------------------------------
   @Override
   public void SetGeoPoint(GeoPoint geoPoint)
   {
      // The base class stores the point first, so the distance uses the new position.
      super.SetGeoPoint(geoPoint);
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
   }

   //-----------------------------------
   /**
    * Sets geo point coords for this object.
    */
   @Override
   public void SetGeoPointCoords(double latitude, double longitude)
   {
      super.SetGeoPointCoords(latitude, longitude);
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
   }
   
   //-----------------------------------
   /**
    * Sets hp and stops walking when the creature dies.
    * 
    * @param newHp
    * @param timeStamp
    */
   @Override   
   public void SetHp(int newHp, long timeStamp)
   {
      // Call super method
      super.SetHp(newHp, timeStamp);

      // Need to reset walk time when object dies
      if (m_hp <= 0)
      {
         // Clearing walk time makes Update stop moving a dead creature on the next tick.
         m_walkTime = 0;
      }
   }
   
   //-----------------------------------
   /**
    * Updates world creature.
    * 
    * @param newWorldCreature
    */
   //-----------------------------------
   public void UpdateWorldCreature(WorldCreature newWorldCreature, long timeStamp)
   {
      // Unlike ResetTimeToDeletion, the countdown comes from the message, and an expired one flags
      // the creature for removal.
      m_miliSecondsToDeletion = newWorldCreature.getSecondsToDeletion() * 1000L;
      m_lastCheckDeletionTime = System.currentTimeMillis();
      if (m_miliSecondsToDeletion <= 0)
      {
         m_needToRemove = true;
         m_persistent = false;
      }

      double newLatitude = LocationCalc.ReduceDigitsAfterPoint(newWorldCreature.getLatitude());
      double newLongitude = LocationCalc.ReduceDigitsAfterPoint(newWorldCreature.getLongitude());
      
      // Sort only if latitude has changed (we could change sort only if longitude changes, but for
      // now they are related!)
      if ((m_geoPoint != null) && (m_geoPoint.GetLatitude() != newLatitude))
      {
         GameView.m_needToSort = true;
      }   
      
      m_geoPoint.SetCoords(newLatitude, newLongitude);

      m_maxHp = newWorldCreature.getMaxHp();
      // The hp timestamp guard keeps an older message from undoing a newer hp change.
      if (timeStamp > m_lastSetHpTimeStamp)
      {
         m_lastSetHpTimeStamp = timeStamp;
         m_hp = Math.max(0, Math.min(newWorldCreature.getHp(), m_maxHp));
      }
      m_isAlive = m_hp > 0;
      
      m_speed = newWorldCreature.getSpeed();
      m_step = m_speed / 10.0;

      m_walkTime = 0;
      // The default state follows aliveness; it becomes walking only if positive walk time remains
      // after the catch-up below.
      int state = m_isAlive ? STANDING : DYING;

      m_creatureState = newWorldCreature.getCreatureState().getState();

      if (newWorldCreature.hasBearing())
      {
         m_bearingEnum = newWorldCreature.getBearing().getBearing();
         // Do we need to precalculate walking to alive creatures
         if (m_isAlive)
         {
            if (newWorldCreature.hasWalkTime())
            {
               m_walkTime = newWorldCreature.getWalkTime() * 1000;
               // Update with server speed if there is one.
               if (newWorldCreature.hasWalkTimeElapsed())
               {
                  int timeElapsed = newWorldCreature.getWalkTimeElapsed();
                  if (timeElapsed > 0)
                  {
                     m_walkTime -= timeElapsed * 1000;

                     // Example: 4 seconds elapsed at speed 3 moves 12 / 1000 = 0.012 along the
                     // bearing; the distance text is refreshed at the end.
                     int distance = timeElapsed * m_speed;
                     
                     LocationCalc.SetNewGeoPoint(m_geoPoint, distance / 1000.0, LocationCalc.GetBearingDegree(m_bearingEnum));
                  }
               }
            }
            // Do we have any time to walk?
            if (m_walkTime > 0)
            {
               m_lastUpdateTime = System.currentTimeMillis();
               // WALKING
               state = 1;
            }
         }
         // The bearing row is refreshed whenever a bearing is sent, even for dead creatures.
         m_currentBearingRow = bearingToRow(m_bearingEnum);
      }

      // Set correct animation state
      setAnimationState(state);
      
      // Update player reference point
      m_playerGeoPoint = Player.GetInstance().GetGeoPoint();
      // The player reference is rebound first, so this distance reflects both the player's current
      // point and any catch-up move above.
      m_distanceToPlayer = Formatter.ConvertDistanceToString(m_playerGeoPoint.distanceTo(m_geoPoint));
   }

   //-----------------------------------
   /**
    * Gets creature state.
    * 
    * @return creature state.
    */
   //-----------------------------------
   public int GetCreatureState()
   {
      return m_creatureState;
   }

   //-----------------------------------
   /**
    * Sets creature state.
    * 
    * @param creatureState - creature state.
    */
   //-----------------------------------
   public void SetCreatureState(int creatureState)
   {
      m_creatureState = creatureState;
   }

}
