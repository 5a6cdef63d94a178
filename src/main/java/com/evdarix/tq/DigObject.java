/*
 * A map object for a dig site: it shows the empty_dig image without scaling and keeps a deletion
 * countdown, converting the given seconds to milliseconds (30 s becomes 30000 ms) measured from
 * construction time.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;

import org.osmdroid.util.GeoPoint;

public class DigObject extends GameObject
{

    public static final int DIG_ID = 2;

    public DigObject(GeoPoint geoPoint, long id, long secondsToDeletion)
    {
        super(geoPoint);

        m_id = id;

        m_sprite = new Sprite();
        Bitmap frames = ResourceManager.GetInstance().LoadImage(R.drawable.empty_dig, true);       
        m_sprite.Init(frames);
        m_sprite.SetNeedToScale(false);

        m_miliSecondsToDeletion = secondsToDeletion * 1000;
        m_lastCheckDeletionTime = System.currentTimeMillis();
        
    }

    @Override
    public void Recycle()
    {
        super.Recycle();
    }
}
