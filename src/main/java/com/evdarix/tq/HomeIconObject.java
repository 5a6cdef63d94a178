/*
 * Home marker that draws its sprite and then writes the distance from the player over it.
 * UpdateDistanceToPlayer measures from the Player singleton's position and stores the formatted
 * text. Each Draw reuses that text until the next call, so that call has to come before the first
 * Draw that reaches drawText.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.utils.Formatter;

import org.osmdroid.util.GeoPoint;

public class HomeIconObject extends GameObject
{
    private static final int HOME_ICON_TEXT_COLOR = Color.parseColor("#e3f6d5");
    private Paint m_paint;
    private String m_distanceToPlayer;

    public HomeIconObject(GeoPoint point, Sprite sprite)
    {
        super(point, sprite);
        m_paint = new Paint();
        m_paint.setTypeface(Fonts.BOLD_CONDENSED);
        m_paint.setColor(HOME_ICON_TEXT_COLOR);
        m_paint.setAntiAlias(true);
        m_paint.setTextSize(Consts.TEXT_OBJECT_TEXT_SIZE);
        m_paint.setTextAlign(Paint.Align.CENTER);
        m_type = Type.HOME_ICON;
    }

    @Override
    public void SetScale(double scale)
    {
        super.SetScale(scale * 1.15); //Increase the icon size
        // The text size uses the unscaled factor, so it does not get the extra 15%; for example,
        // scale 2 gives the sprite 2.3 and the text 2 × TEXT_OBJECT_TEXT_SIZE.
        m_paint.setTextSize(Consts.TEXT_OBJECT_TEXT_SIZE * (float)scale);
    }

    @Override
    public boolean Draw(Canvas canvas, int screenPosX, int screenPosY)
    {
        m_isVisible = true;
        boolean ret = m_sprite.Draw(canvas, screenPosX, screenPosY);
        if(ret)
        {
            // Text is centered on screenPosX and raised by a quarter of the scaled sprite height,
            // and is drawn only when the sprite reported drawing.
            canvas.drawText(m_distanceToPlayer, screenPosX, screenPosY - m_sprite.GetScaledHeight() / 4, m_paint);
        }
        return ret;
    }

    public void UpdateDistanceToPlayer()
    {
        //Calculate distance to player and then turn it to a string
        GeoPoint playerGeoPoint = Player.GetInstance().GetGeoPoint();
        // The distance is turned into display text once here rather than on every frame.
        int distanceToThisTree = playerGeoPoint.distanceTo(m_geoPoint);
        m_distanceToPlayer = Formatter.ConvertDistanceToString(distanceToThisTree);
    }

    @Override
    public void Recycle() {
        super.Recycle();
    }
}
