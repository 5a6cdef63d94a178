package com.evdarix.tq;

import android.graphics.Bitmap;

@Deprecated
public class MultiStateAnimatedSprite extends MultiAnimatedSprite {

	private int m_maxNumOfFrames = 1;
	private int[] m_numOfFramesArray;
	private int[] m_fps;
	private boolean[] m_loopAnimation;
	private boolean[] m_finishedAnimation;
	
	/**
	 * c'tor
	 */
	@Deprecated
	public MultiStateAnimatedSprite() {
		super();
	}

	/**
	 * Initializes the sprite.
	 * @param fps Number of frames per second for each row.
	 * @param numOfFrames Number of frames for each row.
	 * @param loopAnimation Determine if to loop the animation for each row.
	 */
	public void Init(int[] fps, int[] numOfFrames, boolean[] loopAnimation) {
		m_fps = fps;
		m_numOfFramesArray = numOfFrames;
		m_numOfRows = m_numOfFramesArray.length;
		m_loopAnimation = loopAnimation;
		m_finishedAnimation = new boolean[fps.length];
		
		// find max number of frames
		for (int i=0;i < fps.length; i++) {
			// The caller's fps array is converted in place, so it holds milliseconds per frame
			// afterward, e.g. 20 fps becomes 1000 / 20 = 50 ms. An entry of 0 throws
			// ArithmeticException, and rates above 1000 give 0 ms.
			m_fps[i] = 1000 / fps[i];	// save number of milliseconds between frames (instead of frames per second) 
			// Frames start at 1 so the width division never divides by zero. All rows share one
			// frame width, sized by the longest row.
			m_maxNumOfFrames = Math.max(m_maxNumOfFrames, numOfFrames[i]);
			m_finishedAnimation[i] = false;
		}
		
		if (m_bitmap != null) {
			// Example: a 480x200 bitmap with at most 8 frames and 4 rows gives 60x50 pixel frames.
			// An empty numOfFrames array makes the row count 0, and this division throws.
			m_spriteWidth  = m_bitmap.getWidth() / m_maxNumOfFrames;
			m_spriteHeight = m_bitmap.getHeight() / m_numOfRows;
			
			m_sourceRect.set(0, 0, m_spriteWidth, m_spriteHeight);
			
			// it is assumed that the bitmap is already at the common resolution and just needs to scale to this phone's resolution
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
	}
	
	@Override
	public void SetBitmap(Bitmap bitmap, int id) {
		// Before Init, the whole bitmap width is taken as one frame, because the maximum frame
		// count is still 1.
		m_bitmap = bitmap;
		
		if (m_bitmap != null) {
			m_spriteWidth  = m_bitmap.getWidth() / m_maxNumOfFrames;
			m_spriteHeight = m_bitmap.getHeight() / m_numOfRows;
			
			m_sourceRect.set(0, 0, m_spriteWidth, m_spriteHeight);
			
			// it is assumed that the bitmap is already at the common resolution and just needs to scale to this phone's resolution
			m_spriteScaledWidth = m_spriteWidth;
			m_spriteScaledHeight = m_spriteHeight;
		}
	}
	
	/**
	 * Advances at most one frame per call. The leftover time is carried over, e.g. 70 ms elapsed
	 * with a 50 ms interval moves one frame and keeps 20 ms.
	 */
	@Override
	/**
	 * Updates the frame of the sprite. Needs to be called from the Render() method, or the Update() of the parent.
	 * @param tickTime Time passed between frames.
	 */
	public void Update(long tickTime) {
		updateAlpha();
		
		// A finished row stays frozen until SetCurrentRow selects it again.
		if (!m_finishedAnimation[m_currentRow]) {
			m_frameTimer += tickTime;
			if (m_frameTimer >= m_fps[m_currentRow]) {
				m_frameTimer -= m_fps[m_currentRow];
				
				m_currentFrame++;
				if (m_currentFrame >= m_numOfFramesArray[m_currentRow]) {
					if (!m_loopAnimation[m_currentRow]) {
						m_finishedAnimation[m_currentRow] = true;
						m_frameTimer = 0;		// reset frame timer
						// The frame index is now one past the last frame, but the source rectangle
						// is left on the last frame, so that frame stays drawn.
						return;		// not to increase current frame - don't draw next frame
					}
					else {
						m_currentFrame = 0;
					}
				}
					
				m_sourceRect.left = m_currentFrame * m_spriteWidth;
				m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
			}
		}
	}
	
	/**
	 * Checks if animation finished for selected row.
	 * @param row Row number, starting from 0.
	 * @return True, if the animation finished for the row. Otherwise, false
	 */
	@Override
	public boolean FinishedAnimation(int row) {
		// A row outside the arrays throws ArrayIndexOutOfBoundsException.
		return m_finishedAnimation[row];
	}
	
	/**
	 * This sets the current row - the row that is drawn.
	 * @param row Row to draw.
	 * @param loopAnimation Not used by this class.
	 */
	@Override
	public void SetCurrentRow(int row, boolean loopAnimation) {
		// if not looping this state, reset current frame
		if (!m_loopAnimation[row]) {
			// Looping rows keep the current frame index across the row change. If the new row is
			// shorter, the next Update wraps it to 0.
			m_currentFrame = 0;
			m_sourceRect.left = m_currentFrame * m_spriteWidth;
			m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
		}
			
		m_currentRow = row;
		// Clearing the flag lets a finished non-looping row play again. The loopAnimation argument
		// is ignored and the per-row setting from Init is used.
		m_finishedAnimation[row] = false;
		m_sourceRect.top = m_currentRow * m_spriteHeight;
		m_sourceRect.bottom = m_sourceRect.top + m_spriteHeight;
	}
	
	/**
	 * Sets the current frame to the last frame of the current animation.
	 */
	@Override
	public void SetLastFrame() {
		// A row with zero frames gives index -1, which moves the source rectangle left of the
		// bitmap.
		m_currentFrame = m_numOfFramesArray[m_currentRow] - 1;
		m_sourceRect.left = m_currentFrame * m_spriteWidth;
		m_sourceRect.right = m_sourceRect.left + m_spriteWidth;
	}
}
