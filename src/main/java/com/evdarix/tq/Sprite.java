/*
 * Draws a single bitmap centred on a point, scaled by a per-sprite factor and, on high-density
 * screens, by the screen density as well. It also runs fades: FadeIn or FadeOut sets a target
 * alpha, and each Update moves the alpha toward it by 50. Animation-related methods such as
 * FinishedAnimation, SetCurrentRow and SetLastFrame do nothing here and return fixed values. Draw
 * with coordinates both positions and draws, while Draw without coordinates reuses the rect from
 * the latest SetPosition or positioned Draw.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Sprite implements BitmapContainer
{
	protected int m_spriteWidth;
	protected int m_spriteHeight;
	protected int m_spriteScaledWidth;
	protected int m_spriteScaledHeight;

	private Rect m_destRect = new Rect();
	protected Rect m_sourceRect = new Rect();
	protected Bitmap m_bitmap;
	private Paint m_paint = new Paint();
	private boolean m_needToScale;
	private boolean m_fadeIn;
	private boolean m_fadeOut;
	
	public int m_alpha = OPAQUE_ALPHA;
	/**
	 * Also acts as the starting alpha for the next FadeIn, so a fade-in after a fade-out to 0
	 * begins from 0.
	 */
	private int m_targetAlpha = TRANSPARENT_ALPHA;
	
	public static final int CLOCKING_ALPHA = 120;
	public static final int OPAQUE_ALPHA = 255;
	public static final int TRANSPARENT_ALPHA = 0;
	
	public Sprite()
	{
		// Density scaling is on only when the density factor is above 1.
		m_needToScale = ResourceManager.GetInstance().GetDensityScaleFactor() > 1;
	}
	
	public void Init(Bitmap bitmap)
	{
		// A null bitmap is ignored, leaving earlier size and bitmap unchanged.
		if (bitmap != null)
		{
			m_bitmap = bitmap;
			m_spriteWidth = m_bitmap.getWidth();
			m_spriteHeight = m_bitmap.getHeight();
			m_sourceRect.set(0, 0, m_spriteWidth, m_spriteHeight);
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
	}
	
	/**
	 * Replaces the bitmap and recycles the previous one.
	 */
	@Override
	public void SetBitmap(final Bitmap bitmap, int id)
	{
		Bitmap oldBitmap = m_bitmap;
		m_bitmap = bitmap;
		
		// When the new bitmap is null the old sizes stay, and Draw returns false until a bitmap is
		// set.
		if (m_bitmap != null)
		{
			m_spriteWidth = m_bitmap.getWidth();
			m_spriteHeight = m_bitmap.getHeight();
			m_sourceRect.set(0, 0, m_spriteWidth, m_spriteHeight);
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
		
		if (oldBitmap != null)
			oldBitmap.recycle();
	}
	
	public Bitmap GetBitmap()
	{
		return m_bitmap;
	}
	
	public boolean Draw(Canvas canvas, int x, int y)
	{
		if (m_bitmap == null || m_bitmap.isRecycled())
			return false;
		
		// Size includes density scaling; halving with integer division makes odd sizes one pixel
		// narrower.
		m_destRect.set(x - GetScaledWidth() / 2, y - GetScaledHeight() / 2, x + GetScaledWidth() / 2, y + GetScaledHeight() / 2);
		
		canvas.drawBitmap(m_bitmap, m_sourceRect, m_destRect, m_paint);
		
		return true;
	}
	
	public boolean Draw(Canvas canvas)
	{
		if (m_bitmap == null || m_bitmap.isRecycled())
			return false;
		
		canvas.drawBitmap(m_bitmap, m_sourceRect, m_destRect, m_paint);
		return true;
	}

	public void SetPosition(int x, int y)
	{
		m_destRect.set(x - GetScaledWidth() / 2, y - GetScaledHeight() / 2, x + GetScaledWidth() / 2, y + GetScaledHeight() / 2);
	}
	
	public void SetScale(double scale)
	{
		if (scale < 1)
		{
			scale = (int)(scale * 20 + 0.25) / 20.0;	// snap scale to a step of 0.05
		}
		// For example, 0.73 gives (int)(14.85) / 20 = 0.70, while 0.79 gives (int)(16.05) / 20 =
		// 0.80.
		m_spriteScaledWidth = (int)(m_spriteWidth * scale);
		m_spriteScaledHeight = (int)(m_spriteHeight * scale);
	}
	
	public void SetLoopAnimation(boolean loop) {}
	
	public void Update(long tickTime)
	{
		updateAlpha();
	}

	public void SetSpriteScaledWidth(int spriteScaledWidth) 
	{
		this.m_spriteScaledWidth = spriteScaledWidth;
	}

	public int GetWidth()
	{
		return m_spriteWidth;
	}
	
	public int GetHeight()
	{
		return m_spriteHeight;
	}
	
	public int GetScaledWidth() 
	{
		if (m_needToScale)
		{
			// Rounds to the nearest pixel; for example, width 40 at density 1.5 gives 60.
			return (int)(ResourceManager.GetInstance().GetDensityScaleFactor() * m_spriteScaledWidth + 0.5);
		}
		else
			return m_spriteScaledWidth;
	}
	
	public int GetScaledHeight() 
	{
		if (m_needToScale)
		{
			return (int)(ResourceManager.GetInstance().GetDensityScaleFactor() * m_spriteScaledHeight + 0.5);
		}
		else
			return m_spriteScaledHeight;
	}
	
	public Rect GetDestRect()
	{
		return m_destRect;
	}
	
	public boolean IsFadingOut()
	{
		// Counts only fades headed to full transparency; a fade out to a partial alpha reports
		// false.
		return m_fadeOut && m_targetAlpha <= TRANSPARENT_ALPHA;
	}
	
	public boolean IsFadingIn()
	{
		return m_fadeIn;
	}
	
	public void FadeIn(int targetAlpha)
	{
		// Starts from the previous target, not the current alpha, so the sprite may jump before
		// fading.
		m_alpha = m_targetAlpha;
		m_targetAlpha = targetAlpha;
		m_fadeIn = true;
		m_fadeOut = false;
		m_paint.setAlpha(m_alpha);
	}
	
	public void FadeOut(int targetAlpha)
	{
		// Unlike FadeIn, this fades from the current alpha.
		m_targetAlpha = targetAlpha;
		m_fadeOut = true;
		m_fadeIn = false;
		m_paint.setAlpha(m_alpha);
	}
	
	public boolean FinishedAnimation(int row)
	{
		return false;
	}
	
	public boolean FinishedAnimation()
	{
		return false;
	}
	
	public boolean FadeOutFinished()
	{
		// Requires alpha to reach exactly 0, so a fade out to a higher target never reports
		// finished.
		return m_fadeOut && m_alpha == TRANSPARENT_ALPHA;
	}
	
	public boolean FadeInFinished()
	{
		return m_fadeIn && m_alpha >= OPAQUE_ALPHA;
	}
	
	public void SetCurrentRow(int row, boolean loopAnimation) {}
	
	public int GetCurrentRow()
	{
		return 0;
	}
	
	public void SetLastFrame() {}
	
	public void SetNeedToScale(boolean needToScale)
	{
		m_needToScale = needToScale;
	}
	
	public void SetAlpha(int alpha)
	{
		// Changes only the paint, not m_alpha, so the next fade step overwrites this value.
		m_paint.setAlpha(alpha);
	}
	
	public void StopFading()
	{
		m_fadeIn = false;
		m_fadeOut = false;
	}
	
	protected void updateAlpha()
	{
		if (m_fadeIn)
		{
			if (m_alpha < m_targetAlpha)
			{
				// Steps of 50 clamped to the target; from 0 to 255 this takes six updates: 50,
				// 100, 150, 200, 250, 255.
				m_alpha = Math.min(m_alpha + 50, m_targetAlpha);
				m_paint.setAlpha(m_alpha);
			}
		}
		else if (m_fadeOut)
		{
			// Fade-in takes priority, but FadeIn and FadeOut each clear the other flag, so only
			// one is set.
			if (m_alpha > m_targetAlpha)
			{
				m_alpha = Math.max(m_alpha - 50, m_targetAlpha);
				m_paint.setAlpha(m_alpha);
			}
		}
	}
}
