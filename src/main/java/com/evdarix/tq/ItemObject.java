/*
 * Map object for a WorldItem. It loads the item's image asynchronously by id, or uses a bundled
 * gold image, may tint it, and adds a looping glow plus optional pulse and slide animations. The
 * constructor starts the load through ResourceManager with this object as the BitmapContainer.
 * SetBitmap receives the result and initializes the sprite, while Recycle cancels a load still
 * pending. Update replays the glow, steps the pulse scale, and moves the item toward its real
 * position after SetStartGeoPoint. SetScale applies the pulse factor on top of the map scale.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evdarix.tq.consts.StringTable;
import com.evdarix.tq.protocol.WorldItem;

import org.osmdroid.util.GeoPoint;

public class ItemObject extends GameObject implements BitmapContainer
{
    /**
     * Pulse step per Update: from 1.0 the scale rises by 0.4 until it reaches MAX_SCALE (1.4, then
     * 1.8), then falls by 0.4 until it is at or below 1.
     */
    private static final double SCALE_DIFF = 0.4;
    private static final double MAX_SCALE = 1.5;
    private WorldItem m_worldItem;
    private String m_name;
    private boolean m_scaleUp;
    private boolean m_scaleDown;
    private double m_scale;
    /**
     * -1 means no overlay; this or a set m_hslModifier makes SetBitmap build a modified copy
     * through CreateModifiedBitmap.
     */
    private long m_colorOverlay;
    private int m_hslModifier;
    /**
     * Path of the pending asynchronous load; cleared when SetBitmap initializes the sprite, and
     * used by Recycle to cancel a load that is still pending.
     */
    private String m_currentImageToLoad;
    private Bitmap m_bitmap;
    private AnimatedSprite m_glowingSprite;
    private boolean m_isGlowing;
    /**
     * Time the glow last finished, which starts the 1000 ms pause before it replays.
     */
    private long m_lastFinishedGlowingTime;
    /**
     * Non-null only while the item slides toward the position it was created at.
     */
    private GeoPoint m_destinationGeoPoint;
    private double m_longitudeStep;
    private double m_latitudeStep;
    private boolean m_drawOnTopLayer;
    public static int GOLD_ID = 1;
    private boolean m_isGold;

    public boolean IsDrawOnTopLayer()
    {
        return m_drawOnTopLayer;
    }

    public ItemObject(WorldItem worldItem, boolean canGetItem)
    {
        super(new GeoPoint(worldItem.getLatitude(), worldItem.getLongitude()));
        m_colorOverlay = -1;
        m_hslModifier = -1;
        m_worldItem = worldItem;
        m_id = worldItem.getWorldItemId();

        m_name = StringTable.GetInstance().GetString(worldItem.getName());
        m_type = Type.ITEM;
        // Multiplying by 1000L makes the product a long.
        m_miliSecondsToDeletion = worldItem.getSecondsToDeletion() * 1000L;
        m_lastCheckDeletionTime = System.currentTimeMillis();

        // Only an item the player can get pulses; otherwise both flags stay false and SetScale
        // ignores m_scale.
        if(canGetItem)
        {
            m_scaleUp = true;
            m_scaleDown = false;
            m_scale = 1.0;
        }
        else
        {
            m_scaleUp = m_scaleDown = false;
        }
        ResourceManager resourceManager = ResourceManager.GetInstance();
        int animationResourceId = m_worldItem.getItemId();
        // An image id, when present, replaces the item id in the image path.
        if(m_worldItem.hasImageId())
        {
            animationResourceId = m_worldItem.getImageId();
        }
        if(m_worldItem.hasColorOverlay())
        {
            m_colorOverlay = m_worldItem.getColorOverlay();
        }
        if(m_worldItem.hasHslModifier())
        {
            m_hslModifier = m_worldItem.getHslModifier();
        }
        m_sprite = new Sprite();
        // Gold gets a bundled drawable directly, so no load is pending and m_currentImageToLoad
        // stays null.
        if(animationResourceId == GOLD_ID)
        {
            m_isGold = true;
            m_sprite.Init(resourceManager.LoadImage(R.drawable.gold));
            m_sprite.SetNeedToScale(false);
        }
        else
        {
            m_isGold = false;
            m_currentImageToLoad = "images/icons/items/map/" + animationResourceId;
            // The result arrives later through SetBitmap.
            resourceManager.LoadImage(m_currentImageToLoad, this, -1, true);
        }
        SetIsGlowing(true);
        m_drawOnTopLayer = false;
    }

    public void SetStartGeoPoint(GeoPoint geoPoint)
    {
        // The created position becomes the destination and the given point the start, and Update
        // moves that same GeoPoint in place. The gap is split into 4 steps; for example, a
        // latitude gap of 0.0004 gives 0.0001 per Update.
        m_destinationGeoPoint = m_geoPoint;
        m_geoPoint = geoPoint;
        double latDiff = m_destinationGeoPoint.GetLatitude() - m_geoPoint.GetLatitude();
        double longDiff = m_destinationGeoPoint.GetLongitude() - m_geoPoint.GetLongitude();
        double counter = 4;
        m_latitudeStep = latDiff / counter;
        m_longitudeStep = longDiff / counter;
        m_drawOnTopLayer = true;
    }

    public void SetIsGlowing(boolean isGlowing)
    {
        m_isGlowing = isGlowing;
        // The glow sprite is created once and kept, even when glowing is turned off.
        if(m_isGlowing && m_glowingSprite == null)
        {
            m_glowingSprite = new AnimatedSprite();
            m_glowingSprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.glow_item, true),10,7);
        }
    }

    public boolean IsGold()
    {
        return m_isGold;
    }

    public int GetItemId()
    {
        return m_worldItem.getItemId();
    }

    @Override
    public String GetName()
    {
        return m_name;
    }

    public WorldItem GetWorldItem()
    {
        return m_worldItem;
    }

    @Override
    public boolean Update(long gameTime)
    {
        if(m_isGlowing && m_glowingSprite != null)
        {
            // After a run finishes, Draw skips the glow until 1000 ms have passed; then it
            // restarts from the first frame.
            if(m_glowingSprite.FinishedAnimation())
            {
                long timeNow = System.currentTimeMillis();
                long timeElapsed = timeNow - m_lastFinishedGlowingTime;
                if(timeElapsed >=1000)
                {
                    m_glowingSprite.SetFirstFrame();
                }
            }
            else
            {
                m_glowingSprite.Update(gameTime);
                if(m_glowingSprite.FinishedAnimation())
                {
                    m_lastFinishedGlowingTime = System.currentTimeMillis();
                }
            }
        }
        if(m_scaleDown || m_scaleUp)
        {
            if(m_scale >= MAX_SCALE)
            {
                m_scaleUp = false;
                m_scaleDown = true;
            }

            if(m_scale <= 1 && m_scaleDown)
            {
                m_scaleDown = false;
                // The glow is switched back on when the pulse ends.
                SetIsGlowing(true);
            }

            if(m_scaleUp)
            {
                m_scale += SCALE_DIFF;
            }
            else if(m_scaleDown)
            {
                m_scale -= SCALE_DIFF;
            }
        }
        if(m_destinationGeoPoint != null)
        {
            // Step towards the destination without overshooting it
            double curLatitude = m_geoPoint.GetLatitude() + m_latitudeStep;
            double curLongtitue = m_geoPoint.GetLongitude() + m_longitudeStep;
            double destLatitude = m_destinationGeoPoint.GetLatitude();
            double destLongitude = m_destinationGeoPoint.GetLongitude();
            // Each coordinate is clamped according to the sign of its step, so the last step lands
            // exactly on the destination instead of passing it.
            if(m_latitudeStep > 0)
            {
                if(curLatitude > destLatitude)
                {
                    curLatitude = destLatitude;
                }
            }
            else if(curLatitude < destLatitude)
            {
                curLatitude = destLatitude;
            }

            if(m_longitudeStep > 0)
            {
                if(curLongtitue > destLongitude)
                {
                    curLongtitue = destLongitude;
                }
            }
            else if(curLongtitue < destLongitude)
            {
                curLongtitue = destLongitude;
            }
            m_geoPoint.SetLatitude(curLatitude);
            m_geoPoint.SetLongitude(curLongtitue);
            // Once the item reaches the destination, the slide ends and the item leaves the top
            // layer.
            if(m_destinationGeoPoint.equals(m_geoPoint))
            {
                m_destinationGeoPoint = null;
                m_drawOnTopLayer = false;
            }
        }
        // The base Update then animates the main sprite if the item has been drawn.
        return super.Update(gameTime);
    }

    @Override
    public boolean Draw(Canvas canvas, int xPos, int yPos)
    {
        boolean ret = super.Draw(canvas, xPos, yPos);
        // The glow is drawn over the item only while its animation is running, and only if the
        // item itself was drawn.
        if(ret && m_isGlowing && m_glowingSprite != null && !m_glowingSprite.FinishedAnimation())
        {
            m_glowingSprite.Draw(canvas, xPos,yPos);
        }
        return ret;
    }

    /**
     * Synchronized on this object, as Recycle is, so a delivered bitmap and a recycle do not
     * interleave.
     */
    @Override
    public synchronized void SetBitmap(Bitmap bitmap, int id)
    {
        //a null bitmap releases the currently held one
        if((bitmap == null) && (m_bitmap != null))
        {
            m_bitmap.recycle();
            m_bitmap = null;
        }
        else
        {
            // A null bitmap while none is held loads the bundled x_map_item image instead and
            // turns off sprite scaling for it.
            if(bitmap == null)
            {
                m_bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.x_map_item);
                if(m_sprite != null)
                {
                    m_sprite.SetNeedToScale(false);
                }
            }
            else
            {
                if(m_colorOverlay != -1 || m_hslModifier != -1)
                {
                    // A tinted or HSL-modified copy is built when either setting is present.
                    m_bitmap = ResourceManager.CreateModifiedBitmap(bitmap, m_colorOverlay, m_hslModifier);
                }
                else
                {
                    m_bitmap = bitmap;
                }
            }
            if(m_sprite!= null)
            {
                m_sprite.Init(m_bitmap);
                // Clearing the path marks the load as done, so Recycle no longer tries to cancel
                // it.
                m_currentImageToLoad = null;
            }
        }
    }

    @Override
    public synchronized void Recycle()
    {
        super.Recycle();
        if(m_currentImageToLoad != null)
        {
            // A load that has not been delivered yet is cancelled so it stops targeting this
            // object.
            ResourceManager.GetInstance().CancelLoadImage(m_currentImageToLoad, this, true);
        }
        m_currentImageToLoad = null;
    }

    @Override
    public void SetScale(double scale)
    {
        // During a pulse the map scale is multiplied by m_scale; for example, 0.8 at m_scale 1.4
        // gives 1.12. The glow gets the same value.
        if(m_scaleDown || m_scaleUp)
        {
            scale *= m_scale;
        }
        super.SetScale(scale);
        if(m_isGlowing && m_glowingSprite != null)
        {
            m_glowingSprite.SetScale(scale);
        }
    }
}
