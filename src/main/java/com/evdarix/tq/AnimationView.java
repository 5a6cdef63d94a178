/*
 * Shows one looping AnimatedSprite, drawn at the view's centre point and sized to the sprite's
 * scaled size. The owner must call Update to advance its frames.
 */
package com.evdarix.tq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class AnimationView extends View
{
	private AnimatedSprite m_sprite = new AnimatedSprite();
	
	private int m_x;
	private int m_y;
	
	public AnimationView(Context context, Bitmap bitmap, int fps, int numOfFrames)
	{
		super(context);
		
		m_sprite.SetLoopAnimation(true);
		m_sprite.Init(bitmap, fps, numOfFrames);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_sprite != null)
		{
			m_sprite.Draw(canvas, m_x, m_y);
		}
	}
	
	public void Update(long tickTime)
	{
		if (m_sprite != null)
		{
			m_sprite.Update(tickTime);			
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			m_x = (right - left)/2;
			m_y = (bottom - top)/2;
		}

		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measure specs are ignored; the size comes from the sprite, which Init set to one frame.
		setMeasuredDimension(m_sprite.GetScaledWidth(), m_sprite.GetScaledHeight());
	}
	
	public void Recycle()
	{
		if (m_sprite != null)
		{
			// Recycles the current bitmap unless its id is DONT_RECYCLE_BITMAP. The id is still 0
			// after Init, so the constructor's bitmap gets recycled here.
			m_sprite.SetBitmap(null, -1);
		}
	}
}
