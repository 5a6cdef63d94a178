/*
 * Timed world-event marker whose MultiAnimatedSprite plays row 0 and then switches to row 1. Its
 * lifetime in seconds is turned into the base class's millisecond countdown, measured from
 * construction.
 */
package com.evdarix.tq;

import org.osmdroid.util.GeoPoint;

public class HotSpotObject extends GameObject
{
    private double m_radius;

    public HotSpotObject(GeoPoint point, double radius, long worldEventId, long secondsToDeletion)
    {
        super(point);
        MultiAnimatedSprite sprite = new MultiAnimatedSprite();
        sprite.Init(ResourceManager.GetInstance().LoadImage(R.drawable.hot_spot_flag, true), 5, 5, 2);
        sprite.SetCurrentRow(0,false);
        m_sprite = sprite;
        m_type = Type.HOT_SPOT;
        m_radius = radius * 1000; //kilometers to meters
        m_id = worldEventId;
        // For example, 90 seconds becomes 90000 ms for CheckSecondsToDeletion; 0 means no
        // countdown.
        m_miliSecondsToDeletion = secondsToDeletion * 1000;
        m_lastCheckDeletionTime = System.currentTimeMillis();
    }

    public double GetRadius()
    {
        return m_radius;
    }

    @Override
    public boolean Update(long gameTime)
    {
        // Unlike the base Update, this animates regardless of visibility. Row 1 is selected once,
        // after row 0 finishes, because the check only runs while row 0 is current.
        m_sprite.Update(gameTime);
        if(m_sprite.GetCurrentRow() == 0 && m_sprite.FinishedAnimation())
        {
            m_sprite.SetCurrentRow(1,true);
        }
        return false;
    }

    @Override
    public void Recycle() {
    }
}
