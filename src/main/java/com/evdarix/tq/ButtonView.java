/*
 * Draws a SpriteButton image over an optional background, with an optional AnimatedSprite on top,
 * and turns touches inside the button's destination rect into a pressed look, a sound and a click.
 * onMeasure sizes the view from the larger of background and button and stores the destination
 * rect that onDraw and onTouchEvent use, so touches are only handled after a measure pass. Update
 * must be called each game frame to advance the overlay, and performClick blocks further clicks
 * for 500 ms through GameActivity's handler.
 */
package com.evdarix.tq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.tq.utils.MeasurementCalc;

public class ButtonView extends View
{
	/**
	 * Null when the XML names no drawable or after Recycle; every method checks for that.
	 */
	private SpriteButton	m_button;
	private AnimatedSprite	m_sprite;
	/**
	 * Raw resource played on a completed press; -1 plays nothing.
	 */
	private int				m_soundId;
	/**
	 * Update calls left before the overlay animation restarts; 0 means it is playing.
	 */
	private int				m_animationDelay;
	private int				m_animationDelayValue;
	/**
	 * When true, SetButtonBitmap recycles the current button before handing it the new bitmap.
	 */
	private boolean			m_recycleOldButton;

	public ButtonView( Context context, Bitmap bitmap )
	{
		super(context);
		m_soundId = R.raw.button;
		m_animationDelayValue = 10;
		m_button = new SpriteButton(bitmap);
		setClickable(true);
		m_recycleOldButton = true;
	}
	
	public ButtonView( Context context, int bitmapId )
	{
		super(context);
		m_soundId = R.raw.button;
		m_animationDelayValue = 10;
		ResourceManager resourceManager = ResourceManager.GetInstance();
		Bitmap bm = resourceManager.LoadImage(bitmapId);
		m_button = new SpriteButton(bm);
		setClickable(true);
		m_recycleOldButton = true;
	}
	
	public ButtonView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		m_soundId = R.raw.button;
		m_animationDelayValue = 10;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonView);
		// Attribute 0 is the background, attribute 1 the name of the button drawable.
		Drawable background = a.getDrawable(0);
		setBackgroundDrawable(background);
		String drawableName = a.getString(1);
		// Without a drawable name m_button stays null until SetButtonBitmap is called.
		if(null != drawableName)
		{
			int attrResId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
			ResourceManager resourceManager = ResourceManager.GetInstance();
			Bitmap attrBm = resourceManager.LoadImage(attrResId);
			m_button = new SpriteButton(attrBm);
		}
		a.recycle();
		setClickable(true);
		m_recycleOldButton = true;
	}
	
	public void SetSoundId(int soundId)
	{
		m_soundId = soundId;
	}
	
	public void SetRecycleOldButton(boolean value)
	{
		m_recycleOldButton = value;
	}
	
	/**
	 * The existing SpriteButton is reused, so its destination rect from the last measure stays
	 * valid, and it is given the view's current enabled state.
	 */
	public void SetButtonBitmap(Bitmap value)
	{
		if(null != m_button)
		{
			if(m_recycleOldButton)
			{
				m_button.Recycle();
			}
			m_button.SetBitmap(value);
		}
		else
		{
			m_button = new SpriteButton(value);
		}
		m_button.SetEnabled(this.isEnabled());
	}
	
	public void SetButtonSound(int value)
	{
		m_soundId = value;
	}
	
	/**
	 * A new sprite is stretched to the view's current drawing rect, which is empty before layout.
	 * Null removes the overlay and recycles its bitmap. Either way the restart pause is reset.
	 */
	public void SetAnimationSprite(AnimatedSprite value)
	{
		m_animationDelay = 0;
		if(null != value)
		{
			Rect drawingRect = new Rect();
			getDrawingRect(drawingRect);
			value.GetDestRect().set(drawingRect);
			m_sprite = value;
		}
		else
		{
			AnimatedSprite oldSprite = m_sprite;
			// The field is cleared before the bitmap is recycled so onDraw stops drawing the old
			// sprite.
			m_sprite = null;
			if(null != oldSprite)
			{
				Bitmap bm = oldSprite.GetBitmap();
				if(null != bm)
				{
					bm.recycle();
				}
			}
		}
	}
	
	/**
	 * The pause is counted in calls, not milliseconds: with the default 10, an animation ending on
	 * call N is reset to its first frame on call N+10 and plays again from call N+11.
	 */
	public void Update(long msSinceLastFrame)
	{
		if(null != m_sprite)
		{
			if(m_animationDelay > 0)
			{
				m_animationDelay--;
				if(0 >= m_animationDelay)
				{
					m_sprite.SetFirstFrame();
				}
			}
			else
			{
				m_sprite.Update(msSinceLastFrame);
				if(m_sprite.FinishedAnimation())
				{
					m_animationDelay = m_animationDelayValue;
				}
			}
		}
	}
	
	public Bitmap GetButtonBitmap()
	{
		return ((null != m_button) ? m_button.GetBitmap() : null);
	}
	
	public SpriteButton GetSpriteButton()
	{
		return m_button;
	}
	
	@Override
	public boolean performClick()
	{
		// During the cooldown the view is unclickable, so a second tap does nothing.
		if(isEnabled() && isClickable())
		{
			setClickable(false);
			if (super.performClick())
			{
				GameActivity.m_handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{	
						setClickable(true);
					}
				}, 500);
				return true;
			}
		}
		return false;
	}

	public void Recycle()
	{
		if(null != m_button)
		{
			m_button.Recycle();
			m_button = null;
		}
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Draw the button.
		if(null != m_button)
		{
			m_button.Draw(canvas);
		}
		
		// Draw the sprite.
		if(null != m_sprite)
		{
			m_sprite.Draw(canvas);
		}
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{	
		// Try for a width based on our minimum.
		int width = 0;
		int height = 0;
		int bkgWidth = 0;
		int bkgHeight = 0;
		
		// Background
		Drawable d = getBackground();
		if(null != d)
		{	
			bkgWidth = d.getMinimumWidth();
			bkgHeight = d.getMinimumHeight();
		}
		
		// Button
		int btnWidth = 0;
		int btnHeight = 0;
		// With no button, width and height stay 0 as the desired size.
		if(null != m_button)
		{
			btnWidth = m_button.GetWidth();
			btnHeight = m_button.GetHeight();
			
			// Use the larger of the background and button sizes.
			width = Math.max(bkgWidth, btnWidth);
			height = Math.max(bkgHeight, btnHeight);
		}
		
		// Get correct width and height.
		width = MeasurementCalc.GetMeasurement(widthMeasureSpec, width);
		height = MeasurementCalc.GetMeasurement(heightMeasureSpec, height);
		
		setMeasuredDimension(width, height);
		
		// Calculate the button's rect.
		if(null != m_button)
		{
			int x1 = getPaddingLeft();
			int y1 = getPaddingTop();
			int x2 = getPaddingRight();
			int y2 = getPaddingBottom();
			// Button size and padding are given in background pixels and scaled by how far the
			// background was stretched: a 100x50 background measured at 200x100 turns an 80x40
			// button into 160x80 and 10 px left padding into 20.
			if(0 < bkgWidth)
			{
				double scaleX = (double) width / bkgWidth;
				double scaleY = (double) height / bkgHeight;
				// Scale the button and padding to the measured size.
				btnWidth		= (int)(btnWidth * scaleX + 0.5);
				btnHeight	= (int)(btnHeight * scaleY + 0.5);
				x1			= (int)(x1 * scaleX + 0.5);
				y1			= (int)(y1 * scaleY + 0.5);
				x2			= (int)(x2 * scaleX + 0.5);
				y2			= (int)(y2 * scaleY + 0.5);
			}
			else
			{
				// No background: the button takes the whole measured size.
				btnWidth = width;
				btnHeight = height;
			}
			// Continuing the example with 10 px right padding, x2 = min(20 + 160, 200 - 20) = 180.
			x2 = Math.min(x1 + btnWidth, width - x2);
			y2 = Math.min(y1 + btnHeight, height - y2);
			Rect dstRect = new Rect(x1, y1, x2, y2);
			m_button.SetDstRect(dstRect);
		}
	}
	
	public void setEnabled(boolean enabled) 
	{
	    super.setEnabled(enabled);
	    if(null != m_button)
	    {
	    	m_button.SetEnabled(enabled);
	    	invalidate();
	    }
	}
	
	@Override
	public void setPressed(boolean pressed) 
	{
	    super.setPressed(pressed);
	    if(null != m_button)
	    {
	    	m_button.SetPressed(pressed);
	    	invalidate();
	    }
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		if(null != m_button)
	    {
	    	m_button.SetSelected(selected);
	    	invalidate();
	    }
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		if(null != m_button)
		{
			if(isEnabled())
			{
				if(null != m_button)
				{
					Rect btnRect = m_button.GetDstRect(); 
					if(btnRect.contains((int)event.getX(), (int)event.getY()))
					{
						// During the click cooldown touches on the button are consumed without
						// changing its state.
						if(!isClickable())
						{
							return true;
						}
						
						switch(event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								{
									// DOWN toggles the pressed state rather than just setting it.
									if(m_button.IsPressed())
									{
										m_button.SetPressed(false);
										invalidate();
									}
									else
									{
										m_button.SetPressed(true);
										invalidate();
									}
									return true;
								}
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_OUTSIDE:
								{
									m_button.SetPressed(false);
									invalidate();
									return true;
								}
							case MotionEvent.ACTION_UP:
								{
									// A release clicks only if the press was not cancelled or
									// dragged off the button.
									if(m_button.IsPressed())
									{
										m_button.SetPressed(false);
										invalidate();
										if(-1 != m_soundId)
										{
											MediaManager mediaManager = MediaManager.GetInstance();
											mediaManager.PlaySound(m_soundId, false, null, true);
										}
										performClick();
									}
									return true;
								}
							default:
								break;
						}
					}
					else
					{
						// Dragging off the button clears the press, so a later release inside does
						// not click.
						if(m_button.IsPressed())
						{
							m_button.SetPressed(false);
							invalidate();
						}
					}
				}
			}
		}
		// Moves inside the button and touches outside it return false and fall through to other
		// handlers.
		return false;
	}
}
