/*
 * Moves a sprite in a straight line toward an end point by a quarter of the total distance per
 * Update, clamping at the end, and draws it at the current position. Once the end is reached, each
 * later Update calls the finish listener instead of moving.
 */
package com.evdarix.tq;

import android.graphics.Canvas;

public class TweenAnimation
{
	public interface OnFinishListener
	{
		public void OnFinish();
	}
	
    private Sprite m_sprite;
    private float m_x;
    private float m_y;
    private float m_toX;
    private float m_toY;
    private float m_deltaX;
    private float m_deltaY;
    private OnFinishListener m_onFinishListener;

    public TweenAnimation(Sprite sprite, float x1, float y1, float x2, float y2)
    {
        m_sprite = sprite;
        m_x = x1;
        m_y = y1;
        m_toX = x2;
        m_toY = y2;

        float deltaX = Math.abs(m_toX - m_x);
        float deltaY = Math.abs(m_toY - m_y);

        // Step is a fixed quarter of the distance on each axis, so x from 0 to 100 moves 25, 50,
        // 75, 100 over four Updates.
        m_deltaX = 0.25F * deltaX;
        m_deltaY = 0.25F * deltaY;

        // The step's sign points toward the target.
        if (m_toX < m_x) m_deltaX = -m_deltaX;
        if (m_toY < m_y) m_deltaY = -m_deltaY;
    }
    
    public void SetScale(double scale)
    {
    	m_sprite.SetScale(scale);
    }
    
    public void SetOnFinishListener(OnFinishListener listener)
    {
    	m_onFinishListener = listener;
    }

    public void Draw(Canvas canvas)
    {
    	// Position is truncated to whole pixels.
    	m_sprite.Draw(canvas, (int)m_x, (int)m_y);
    }

    public void Update(long tickTime)
    {
        // True on the Update after the last move and on each one after it, so the listener can
        // fire repeatedly; a tween whose start equals its end fires on its first Update.
        if (m_x == m_toX && m_y == m_toY)
        {
        	if (m_onFinishListener != null)
        	{
        		m_onFinishListener.OnFinish();
        	}
        	
            return;
        }

        // min and max clamp the last step so the coordinate lands exactly on the target and the
        // equality test above can succeed.
        if (m_deltaX > 0.0F)
        {
            m_x = Math.min(m_toX, m_x + m_deltaX);
        }
        else
        {
            m_x = Math.max(m_toX, m_x + m_deltaX);
        }

        if (m_deltaY > 0.0F)
        {
            m_y = Math.min(m_toY, m_y + m_deltaY);
        }
        else
        {
            m_y = Math.max(m_toY, m_y + m_deltaY);
        }
    }

}
