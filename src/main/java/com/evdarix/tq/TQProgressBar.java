/*
 * Draws a fixed-size rounded progress bar, 30 by 6 pixels scaled by the screen density, regardless
 * of the view's layout size. A gray track is drawn first, then a yellow fill whose width is
 * setProgress over setMax times the track width. Both fills use vertical gradients across the
 * bar's height.
 */
package com.evdarix.tq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

public class TQProgressBar extends View
{
	private RectF m_yellowRect = new RectF();
	private RectF m_grayRect = new RectF();
	private Paint m_yellowPaint = new Paint();
	private Paint m_grayPaint = new Paint();
	private double m_height = 6 * ResourceManager.GetInstance().GetDensityScaleFactor();
	private double m_width =  30 * ResourceManager.GetInstance().GetDensityScaleFactor();
	
	private float m_radius;
    private int m_currentProgress;
    private int m_maxAmount;
       
	
	public TQProgressBar(Context context, AttributeSet attr)
	{
	 	   super(context, attr);
	 	   // The corner radius is a third of the height, rounded up: at density 2 the height is 12
	 	   // and the radius 4.
	 	   m_radius = FloatMath.ceil((float)(m_height / 3));
	 	   m_yellowPaint.setShader(new LinearGradient(0, 0, 0, (float)m_height,
                 Color.parseColor("#ffba00"), Color.parseColor("#af6c03"),
                 Shader.TileMode.MIRROR));
       
       m_grayPaint.setShader(new LinearGradient(0, 0, 0, (float)m_height,
               Color.parseColor("#6f7754"), Color.parseColor("#858762"),
               Shader.TileMode.MIRROR));

       m_yellowPaint.setAntiAlias(true);
       m_grayPaint.setAntiAlias(true);

       m_grayRect.left = 0;
       m_grayRect.top = 0;
       m_grayRect.right = (float)m_width;
       m_grayRect.bottom = (float)m_height;
	 }

    /**
     * Neither setter invalidates the view, so a new value appears at the next redraw.
     */
    public void setMax(int getAmount)
    {
    	m_maxAmount = getAmount;
    }

	public void setProgress(int getProgress) 
	{
		m_currentProgress = getProgress;
	}
	
	@Override 
    public void draw(Canvas canvas)
	{
         super.draw(canvas);
         // Example: progress 5 of 20 with a 60-pixel track fills 5 * 60 / 20 = 15 pixels; values
         // are not clamped to the track.
         int progressLevel = (int)(m_currentProgress * m_width / m_maxAmount);
         m_yellowRect.left = 0;
         m_yellowRect.top = 0;
         m_yellowRect.right = progressLevel;
         m_yellowRect.bottom = (float)m_height;
         canvas.drawRoundRect(m_grayRect, m_radius, m_radius, m_grayPaint);
         canvas.drawRoundRect(m_yellowRect, m_radius, m_radius, m_yellowPaint);         
	}
}
