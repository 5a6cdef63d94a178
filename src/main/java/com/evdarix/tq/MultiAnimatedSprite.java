/*
 * Animates a sprite sheet in which columns are frames and rows are separate animations.
 * SetCurrentRow selects a row and whether it loops, and Update steps through the columns of that
 * row. A non-looping row stops on its last frame and sets FinishedAnimation, which a caller can
 * poll before moving to the next row. Frame size is the bitmap size divided by frames and rows.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;

public class MultiAnimatedSprite extends AnimatedSprite
{
	protected int m_currentRow = 0;
	protected int m_numOfRows = 1;
	
	private boolean m_finishedAnimation;
	private boolean m_loopAnimation;
	
	public void Init(Bitmap image, int fps, int numOfFrames, int numOfRows)
	{
		// m_fps holds milliseconds per frame. Example: fps 20 gives 50. An fps of 0 throws
		// ArithmeticException.
		m_fps = 1000 / fps;
		m_numOfFrames = numOfFrames;
		m_numOfRows = numOfRows;
			
		if (image != null)
		{
			m_bitmap = image;
			// Example: a 512x384 bitmap with 8 frames and 3 rows gives 64x128 frames.
			m_spriteWidth = m_bitmap.getWidth() / m_numOfFrames;
			m_spriteHeight = m_bitmap.getHeight() / m_numOfRows;
	
			m_sourceRect.set(0, 0, m_spriteWidth, m_spriteHeight);
			
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
	}
	
	/**
	 * Sets timing only. It must run before SetBitmap, which divides the bitmap size by these
	 * counts.
	 */
	public void Init(int fps, int numOfFrames, int numOfRows)
	{
		m_fps = 1000 / fps;
		m_numOfFrames = numOfFrames;
		m_numOfRows = numOfRows;
	}
	
	@Override
	public void SetBitmap(Bitmap bm,int id)
	{
		m_bitmap = bm;
	
		if(bm != null )
		{
			m_spriteWidth = m_bitmap.getWidth() / m_numOfFrames;
			m_spriteHeight = m_bitmap.getHeight() / m_numOfRows;
	
			m_sourceRect.set(0, 0, m_spriteWidth, m_spriteHeight);
			
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
	}
	
	@Override
	public void Update(long tickTime)
	{
		updateAlpha();
		
		// The leftover time carries over, but only one frame advances per call. Example: m_fps 50,
		// timer 40, tick 30 gives 70, so the frame advances and the timer drops to 20.
		m_frameTimer += tickTime;
		if (m_frameTimer >= m_fps)
		{
			m_frameTimer -= m_fps;
			m_currentFrame++;
			if(m_currentFrame >= m_numOfFrames)
			{
				if (m_loopAnimation == true)
				{
					m_currentFrame = 0;
				}
				else
				{
					// Returns before the rect update. The rect already shows the last frame from
					// the step that reached it.
					m_currentFrame = m_numOfFrames - 1;
					m_finishedAnimation = true;
					return;
				}
			}
			m_sourceRect.left = m_currentFrame * m_spriteWidth;
			m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
			
			m_sourceRect.top = m_currentRow * m_spriteHeight;
			m_sourceRect.bottom = m_sourceRect.top + m_spriteHeight;
		}
	}
	
	@Override
	public boolean FinishedAnimation()
	{
		return m_finishedAnimation;
	}
	
	@Override
	public void SetCurrentRow(int row, boolean loopAnimation)
	{
		m_currentRow = row;
		m_finishedAnimation = false;
		m_loopAnimation = loopAnimation;
		
		// A looping row keeps the current column, so switching to it continues mid-cycle instead
		// of restarting.
		if (m_loopAnimation == false)
			m_currentFrame = 0;
		
		m_sourceRect.left = m_currentFrame * m_spriteWidth;
		m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
		
		m_sourceRect.top = m_currentRow * m_spriteHeight;
		m_sourceRect.bottom = m_sourceRect.top + m_spriteHeight;
	}
	
	@Override
	public int GetCurrentRow()
	{
		return m_currentRow;
	}
	
	@Override
	public void SetLastFrame()
	{
		m_currentFrame = m_numOfFrames - 1;
		m_sourceRect.left = m_currentFrame * m_spriteWidth;
		m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
	}
}
