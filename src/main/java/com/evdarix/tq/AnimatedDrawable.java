/*
 * Plays a frame-strip animation as a Drawable. The bitmap holds equal-width frames side by side.
 * Update moves to the next frame by sliding the source rectangle along the strip. draw copies that
 * frame into a fixed rectangle at the origin.
 */
package com.evdarix.tq;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class AnimatedDrawable extends BitmapDrawable
{
	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{			
		// Ignores the requested bounds, so the drawable always reports one frame's size placed at
		// the origin.
		super.setBounds(0, 0, m_width, m_height);
	}

	private Rect m_dstRect = new Rect();
	private Rect m_srcRect = new Rect();
	
	int m_width;
	int m_height;
	
	int m_frame = 0;
	int m_numOfFrames;

	public AnimatedDrawable(Resources res, Bitmap bitmap, int numOfFrames)
	{
		super(res, bitmap);
		
		m_numOfFrames = numOfFrames;
		
		// Integer division: a 300-pixel strip with 5 frames gives 60-pixel frames, and numOfFrames
		// must be non-zero.
		m_width = bitmap.getWidth() / numOfFrames;
		m_height = bitmap.getHeight();
		
        m_srcRect.set(0, 0, m_width, m_height);
        m_dstRect.set(m_srcRect);
	}
	
    public void Update()
    {
    	Bitmap bitmap = getBitmap();
    	
    	if (bitmap != null)
    	{
        	m_frame++;
        	if (m_frame >= m_numOfFrames)
        	{
        		m_frame = 0;
        	}
    		
        	m_srcRect.left = m_frame * m_width;
            m_srcRect.right = m_srcRect.left + m_width;
    	}
    }

    public int GetWidth()
    {
    	return m_width;
    }
    
    public int GetHeight()
    {
    	return m_height;
    }
	
    @Override
    public void draw(Canvas canvas)
    {
		Bitmap bitmap = getBitmap();

		if(bitmap != null)
    	{
	      	// A recycled bitmap can't be drawn, so the frame is skipped.
	      	if (!bitmap.isRecycled())
	      	{
	      		canvas.drawBitmap(bitmap, m_srcRect, m_dstRect, null);
	      	}
    	}
    }
}
