/*
 * Animates a frame-strip sprite from elapsed time. Init or SetBitmap slice the bitmap into
 * equal-width frames. Update adds up tick time and moves the source rectangle one frame per
 * interval, then either wraps or stops on the last frame. SetLoopAnimation, SetFirstFrame and
 * SetLastFrame reposition playback, and FinishedAnimation reports when a one-shot run has ended.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;

public class AnimatedSprite extends Sprite
{
	public static final int DONT_RECYCLE_BITMAP = 999999;
	private static final String TAG = "AnimatedSprite";

	protected  int 	m_fps;	
	protected int m_bitmapId;
	private boolean	m_finishedAnimation;
	protected long 	m_frameTimer = 0;
	
	protected int	m_numOfFrames;
	
	protected int	m_currentFrame = 0;
	
	protected boolean m_loopAnimation;
	protected boolean m_setLastFrameFlag = false; 
		
	public void Init(Bitmap bitmap, int fps, int numOfFrames)
	{
		// Stores milliseconds per frame rather than a rate: 5 fps gives 200 ms, and fps must be
		// non-zero.
		m_fps = 1000 / fps;
		
		m_numOfFrames = numOfFrames;
		
		if (bitmap != null)
		{
			m_finishedAnimation = false;
			
			m_bitmap = bitmap;
			m_spriteWidth = m_bitmap.getWidth()/numOfFrames;
			m_spriteHeight = m_bitmap.getHeight();
			m_sourceRect.set(0,0, m_spriteWidth, m_spriteHeight);
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
			
			// Starting at -1 makes the first Update step land on frame 0.
			m_currentFrame = -1;
		}
	}
	
	/**
	 * Sets timing only; SetBitmap later computes the frame size from the numOfFrames stored here.
	 */
	public void Init(int fps, int numOfFrames)
	{
		m_fps = 1000 / fps;
		
		m_numOfFrames = numOfFrames;
	}
	
	@Override
	public void SetLoopAnimation(boolean loop)
	{
		if (!loop)
		{
			// Rewinding to -1 makes a one-shot replay from its first frame.
			m_currentFrame = -1;
		}
		
		m_loopAnimation = loop;
		m_finishedAnimation = false;
		m_setLastFrameFlag = false;
	}
	
	@Override
	public void SetLastFrame()
	{
		m_loopAnimation = false;
		m_setLastFrameFlag = true;
		
		m_currentFrame = m_numOfFrames - 1;
		m_sourceRect.left = m_currentFrame * m_spriteWidth;
		m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
	}

	public void SetFirstFrame()
	{
		m_finishedAnimation = false;
		
		m_currentFrame = 0;
		m_sourceRect.left = m_currentFrame * m_spriteWidth;
		m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
	}
	
	public int getCurrentFrame()
	{
		return m_currentFrame;
	}
	
	@Override
	public void SetBitmap(Bitmap bitmap, int id)
	{
		Bitmap oldBitmap = m_bitmap;
		m_bitmap = bitmap;

		if (bitmap != null)
		{
			m_spriteWidth = m_bitmap.getWidth()/m_numOfFrames;
			m_spriteHeight = m_bitmap.getHeight();
			m_sourceRect.bottom = m_spriteHeight;
				
			// Keeps the current frame across the bitmap swap, with -1 before the first step
			// clamped to frame 0.
			m_sourceRect.left = Math.max(m_currentFrame, 0) * m_spriteWidth;
			m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
			
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
		
		// This check reads the id of the outgoing bitmap, so it must run before m_bitmapId is
		// overwritten below.
		if (m_bitmapId != DONT_RECYCLE_BITMAP && oldBitmap != null)
		{
			oldBitmap.recycle();
		}
		
		m_bitmapId = id;
	}
	
	@Override
	public void Update(long tickTime)
	{
		updateAlpha();
		
		m_frameTimer += tickTime;
		
		if (m_frameTimer >= m_fps)
		{
			// Subtracting instead of zeroing keeps the remainder. With a 200 ms interval, a 250 ms
			// tick advances one frame and leaves 50 ms. At most one frame advances per call.
			m_frameTimer -= m_fps;
				
			m_currentFrame ++;
			
			if (m_currentFrame >= m_numOfFrames)
			{
				if (!m_loopAnimation)
				{
					// A one-shot clamps to the last frame and returns early, so the source
					// rectangle stays on the frame it last showed.
					m_currentFrame = m_numOfFrames - 1;
					m_finishedAnimation = true;
					return;
				}
				else
				{
					m_currentFrame = 0;
				}
			}
			
			m_sourceRect.left = m_currentFrame * m_spriteWidth;
			m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
		}
	}
	
	@Override
	public boolean FinishedAnimation()
	{
		return m_finishedAnimation;
	}
}
