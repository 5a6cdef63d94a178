/*
 * Base class for things placed on the map at a GeoPoint and drawn through an optional Sprite;
 * subclasses set m_type and usually m_id. Draw marks the object visible and hands off to the
 * sprite, and Update animates the sprite only once it has been drawn, because m_isVisible starts
 * false. CheckSecondsToDeletion counts down a millisecond lifetime and, when it runs out, clears
 * persistence and fades the sprite out, after which NeedToRemove reports true. compareTo orders
 * objects by type, alive state and latitude.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;

public class GameObject implements Comparable<GameObject>
{
    protected GeoPoint m_geoPoint;
    protected boolean  m_isVisible;
    protected Sprite   m_sprite;
    protected Type     m_type;
    protected long     m_id;
    protected boolean  m_persistent;
    /**
     * Explicit removal flag, read by NeedToRemove together with the sprite's fade-out state.
     */
    protected boolean  m_needToRemove;
    /**
     * Remaining lifetime in milliseconds; zero or less means CheckSecondsToDeletion does nothing.
     */
    protected long     m_miliSecondsToDeletion;
    /**
     * Wall-clock time of the last countdown step; subclasses that set a lifetime also set this at
     * construction so the first step measures from then.
     */
    protected long     m_lastCheckDeletionTime;
    protected double   m_step;

    private static final String TAG = "GameObject";

    public enum Type { PLAYER, USER, CREATURE, MOVING_OBJECT, POPUP, ITEM, REGION_STATS, HOT_SPOT, HOME_ICON, ARENA };

    public GameObject(GeoPoint point)
    {
        this.m_geoPoint = point;
        m_persistent = false;
        m_isVisible = false;
        // -1 marks an object without an id until a subclass assigns one.
        m_id = -1;
        m_step = 0;
        m_needToRemove = false;
    }

    public GameObject(GeoPoint point, Sprite sprite)
    {
        this.m_sprite = sprite;
        this.m_geoPoint = point;
        m_persistent = false;
        m_isVisible = false;
        m_id = -1;
        m_step = 0;
        m_needToRemove = false;
    }

    public void Recycle()
    {
        if(m_sprite != null)
        {
            // The sprite is handed a null bitmap before the reference is dropped, so it gives up
            // its image too.
            m_sprite.SetBitmap(null, -1);
            m_sprite = null;
        }
    }
    /**
     * Sub classes should override
     *
     * @return sub classes name
     */
    public String GetName()
    {
        return "";
    }

    public Type GetType()
    {
        return m_type;
    }

    public void SetPersistent(boolean isPersistent)
    {
        this.m_persistent = isPersistent;
    }

    public boolean IsPersistent()
    {
        return m_persistent;
    }

    public boolean NeedToRemove()
    {
        if(!m_persistent) //if it's persistent return false, we don't want to remove it here
        {
            // A non-persistent object is removed when flagged or once its sprite has finished
            // fading out, for example after the fade started by CheckSecondsToDeletion.
            return m_needToRemove || m_sprite.FadeOutFinished();
        }
        return false;
    }

    public GeoPoint GetGeoPoint()
    {
        return m_geoPoint;
    }

    public void SetGeoPoint(GeoPoint geoPoint)
    {
        m_geoPoint = geoPoint;
    }

    public Sprite GetSprite()
    {
        return m_sprite;
    }

    public int GetWidth()
    {
        return m_sprite.GetWidth();
    }

    public int GetHeight()
    {
        return m_sprite.GetHeight();
    }

    public void SetScale(double scale)
    {
        if(m_sprite != null)
        {
            m_sprite.SetScale(scale);
        }
    }

    public int GetScaledWidth()
    {
        // Returns 0 when no sprite is set.
        return (m_sprite == null ? 0 : m_sprite.GetScaledWidth());
    }  //Return the width of the scaled image

    public int GetScaledHeight()
    {
        return (m_sprite == null ? 0 : m_sprite.GetScaledHeight());
    } //Return the height of the scaled image

    public boolean Draw(Canvas canvas, int screenPosX, int screenPosY)
    {
        // Drawing is what makes an object count as visible; Update checks this flag before
        // animating.
        m_isVisible = true;
        return (m_sprite != null ? m_sprite.Draw(canvas, screenPosX, screenPosY) : false);
    }

    public boolean Update(long gameTime)
    {
        // Objects never drawn, or hidden with SetVisible(false), are not animated.
        if(m_isVisible && m_sprite != null)
        {
            m_sprite.Update(gameTime);
        }
        return false;
    }

    public void SetVisible(boolean isVisible)
    {
        m_isVisible = isVisible;
    }

    public boolean IsVisible()
    {
        // Unlike GetIsVisible, this also reports false while the sprite fades out or when there is
        // no sprite.
        return (m_sprite == null ? false : !m_sprite.IsFadingOut() && m_isVisible);
    }

    public boolean GetIsVisible()
    {
        return m_isVisible;
    }

    public Rect GetDestRect()
    {
        // Returns a new empty Rect when there is no sprite.
        return (m_sprite == null ? new Rect() : m_sprite.GetDestRect());
    }

    public long GetId()
    {
        return m_id;
    }

    public double GetStep()
    {
        return m_step;
    }

    public void SetStep(double step)
    {

    }

    public void CheckSecondsToDeletion()
    {
        // For example, 5000 ms left with 1200 ms since the last check leaves 3800 ms.
        if(m_miliSecondsToDeletion > 0)
        {
            long timeNow = System.currentTimeMillis();
            long timeElapsed = timeNow - m_lastCheckDeletionTime;
            m_miliSecondsToDeletion -= timeElapsed;
            m_lastCheckDeletionTime = timeNow;
            // On expiry the object stops being persistent and starts fading, which lets
            // NeedToRemove return true once the fade finishes.
            if(m_miliSecondsToDeletion <= 0)
            {
                m_persistent = false;
                m_sprite.FadeOut(0);
            }
        }
    }

    @Override
    public int compareTo(GameObject another)
    {
        if(this == another)
        {
            return 0;
        }

        //Moving objects should be always on top
        Type anotherType = another.GetType();
        // A dead PLAYER, USER or CREATURE sorts before everything except another dead one of those
        // types, which compares equal; living ones fall through to the later checks. These three
        // types are cast to MultiBearingGameObject.
        switch(m_type)
        {
            case PLAYER:
            case USER:
            case CREATURE:
                if(!((MultiBearingGameObject)this).IsAlive())
                {
                    if(Type.USER == anotherType || Type.PLAYER == anotherType || Type.CREATURE == anotherType)
                    {
                        if(((MultiBearingGameObject)another).IsAlive() == false)
                        {
                            return 0; //both are dead
                        }
                    }
                    return -1;
                }
                break;
            case MOVING_OBJECT:
                return(anotherType == Type.MOVING_OBJECT ? 0 : 1); //If other is also moving object return 0, else return 1
        }

        // Same rules seen from the other object: a dead character there or a moving object there
        // puts this object first.
        switch(anotherType)
        {
            case PLAYER:
            case USER:
            case CREATURE:
                if(!((MultiBearingGameObject)another).IsAlive())
                {
                    return 1;
                }
                break;
            case MOVING_OBJECT:
                return -1;
        }

        // Higher latitude sorts first; for example, latitudes of 32100000 and 32000000 (E6) give
        // -1 for the first object. On equal latitude HOME_ICON objects come first.
        int lat1 = m_geoPoint.getLatitudeE6();
        int lat2 = another.GetGeoPoint().getLatitudeE6();

        if(lat1 > lat2) //this object is above
        {
            return -1;
        }
        else if(lat1 < lat2) //this object is behind me
        {
            return 1;
        }
        else
        {
            if(m_type == Type.HOME_ICON && anotherType != Type.HOME_ICON) //this object is above
            {
                return -1;
            }
            else if(m_type != Type.HOME_ICON && anotherType == Type.HOME_ICON)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }

}
