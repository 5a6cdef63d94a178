/*
 * Bottom toolbar with five toggle buttons (cursor, attack, dig, scan, move) that sets the game
 * view's action state. The constructor loads the button images and spaces them evenly across the
 * screen width. On touch down, onTouchEvent marks a button pressed. On release over that same
 * button, it plays a click and lets a running tutorial veto the choice. If allowed, it selects
 * that button alone and passes the matching state to GameFrameView. SetButtonSelected makes the
 * same selection from code. Update and the cooldown methods go only to the move button, which
 * ignores touches while disabled.
 */
package com.evdarix.tq;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.MeasurementCalc;

public class BottomPanelView extends View
{
	private GameFrameView m_gameFrameView;
	
	private SpriteButton m_cursorButton;
	private SpriteButton m_attackButton;
	private SpriteButton m_digButton;
	private SpriteButton m_scanButton;
	private SpriteButton m_moveButton;

	/**
	 * Button pressed by the last touch down, so that a release elsewhere or a cancel can unpress
	 * it.
	 */
	private SpriteButton m_pressedButton;
	
	public BottomPanelView(Context context, GameFrameView gameFrameView)
	{
		super(context);
		
		m_gameFrameView = gameFrameView;
		
		ResourceManager resourceManager = ResourceManager.GetInstance();
				
		setBackgroundResource(R.drawable.bottom_panel);
		
		Bitmap bitmap =	resourceManager.LoadImage(R.drawable.cursor_toggle_btn);
		m_cursorButton = new SpriteButton(bitmap);
		
		bitmap = resourceManager.LoadImage(R.drawable.attack_toggle_btn);
		m_attackButton = new SpriteButton(bitmap);
		
		bitmap = resourceManager.LoadImage(R.drawable.dig_toggle_btn);
		m_digButton = new SpriteButton(bitmap);
		
		bitmap = resourceManager.LoadImage(R.drawable.scan_toggle_btn);
		m_scanButton = new SpriteButton(bitmap);
		
		bitmap = resourceManager.LoadImage(R.drawable.move_toggle_btn);
		m_moveButton = new SpriteButton(bitmap);
		
		//calc buttons x dst offsets
		int backgroundWidth = getBackground().getMinimumWidth();
		
		double relation;
		// Guards the division; a background with no minimum width leaves the left inset unscaled.
		if (backgroundWidth != 0)
		{
			// Scales the left inset from its dimension resource by the ratio of screen width to
			// background image width.
			relation = (double)GameActivity.m_width / backgroundWidth;
		}
		else
		{
			relation = 1;
		}
		
		Resources res = getResources();
		
		int startOffset = (int)(res.getDimensionPixelOffset(R.dimen.bottom_panel_buttons_left) * relation);
		
		int buttonWidth = m_cursorButton.GetWidth();
		// Splits the leftover width into six equal gaps, one before each button and one after the
		// last. Width 480, inset 20 and 64-pixel buttons give (480-40-320)/6 = 20. All five
		// buttons are laid out as if they were as wide as the cursor button.
		int margin = (int)((GameActivity.m_width - 2*startOffset - 5*buttonWidth) / 6.0); //buttons x offset
		
		// The first button starts after the inset plus one gap. With the numbers above, its left
		// edge is 40 and the last right edge is 40+5*64+4*20 = 440, leaving 40 on the right to
		// match.
		startOffset += margin;
		// Unlike the left inset, the top offset is not scaled by relation.
		int buttonTopOffset = res.getDimensionPixelOffset(R.dimen.bottom_panel_buttons_top);
		int buttonLeftOffset = startOffset;
		int buttonRightOffset = buttonLeftOffset + buttonWidth;
		int buttonBottomOffset = 	buttonTopOffset + m_cursorButton.GetHeight();
		
		m_cursorButton.SetDstRect(new Rect(buttonLeftOffset, buttonTopOffset, buttonRightOffset, buttonBottomOffset));
		
		buttonLeftOffset = buttonRightOffset + margin; //previous button right + margin
		buttonRightOffset = buttonLeftOffset + buttonWidth;
		
		m_attackButton.SetDstRect(new Rect(buttonLeftOffset, buttonTopOffset, buttonRightOffset, buttonBottomOffset));

		buttonLeftOffset = buttonRightOffset + margin; //previous button right + margin
		buttonRightOffset = buttonLeftOffset + buttonWidth;
		
		m_digButton.SetDstRect(new Rect(buttonLeftOffset, buttonTopOffset, buttonRightOffset, buttonBottomOffset));

		buttonLeftOffset = buttonRightOffset + margin; //previous button right + margin
		buttonRightOffset = buttonLeftOffset + buttonWidth;
		
		m_scanButton.SetDstRect(new Rect(buttonLeftOffset, buttonTopOffset, buttonRightOffset, buttonBottomOffset));

		buttonLeftOffset = buttonRightOffset + margin; //previous button right + margin
		buttonRightOffset = buttonLeftOffset + buttonWidth;
		
		m_moveButton.SetDstRect(new Rect(buttonLeftOffset, buttonTopOffset, buttonRightOffset, buttonBottomOffset));
		
		m_cursorButton.SetSelected(true);
	}

	/**
	 * Maps a state to its button and shifts that button's view-local rectangle by the view's
	 * global visible origin.
	 */
	public Rect GetButtonGlobalVisibleRect(GameFrameView.State type)
	{
		Rect rect = new Rect();
		getGlobalVisibleRect(rect);
		int dx = rect.left;
		int dy = rect.top;
		
		switch (type)
		{
			case ATTACK:
				rect = m_attackButton.GetDstRect();
				break;
			case DIG:
				rect = m_digButton.GetDstRect();
				break;
			case SCAN:
				rect = m_scanButton.GetDstRect();
				break;
			case MINI_TELEPORT:
				rect = m_moveButton.GetDstRect();
				break;
			// Any state not listed maps to the cursor button.
			case CURSOR:
			default:
				rect = m_cursorButton.GetDstRect();
				break;
		}
		
		// Copies before offsetting so the button's own destination rectangle stays in view
		// coordinates.
		Rect newRect = new Rect(rect);
		newRect.offset(dx, dy);
		
		return newRect;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable background = getBackground();
		if (background != null)
		{
			// Takes the background image's intrinsic size and reconciles it with each spec through
			// MeasurementCalc.
			int width = MeasurementCalc.GetMeasurement(widthMeasureSpec, background.getIntrinsicWidth());
			int height = MeasurementCalc.GetMeasurement(heightMeasureSpec, background.getIntrinsicHeight());
			setMeasuredDimension(width, height);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		m_cursorButton.Draw(canvas);
		m_attackButton.Draw(canvas);
		m_digButton.Draw(canvas);
		m_scanButton.Draw(canvas);
		m_moveButton.Draw(canvas);
	}
	
	public void SetCoolDown(long cooldown)
	{
		m_moveButton.SetCoolDown(cooldown);
	}
	
	public long GetCoolDown()
	{
		return m_moveButton.GetCoolDown();
	}
	
	public void Update(long tickTime)
	{
		// Only the move button has a cooldown, so only it receives the tick.
		m_moveButton.Update(tickTime);
	}
	
	public void SetButtonSelected(GameFrameView.State type)
	{
		// Clearing all five first keeps exactly one button selected.
		unSelectButtons();
		
		SpriteButton selecetButton;
		switch (type)
		{
			case ATTACK:
				selecetButton = m_attackButton;
				break;
			case DIG:
				selecetButton = m_digButton;
				break;
			case SCAN:
				selecetButton = m_scanButton;
				break;
			case MINI_TELEPORT:
				selecetButton = m_moveButton;
				break;
			case CURSOR:
			default:
				selecetButton = m_cursorButton;				
				break;
		}
		
		selecetButton.SetSelected(true);
		
		// Unlike a tap, this path neither plays the click sound nor consults the tutorial.
		m_gameFrameView.SetActionState(type);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
	    switch (action)
	    {
	    	case MotionEvent.ACTION_DOWN:
	    	{
	    		// Buttons are tested in order, and the first whose rectangle holds the point is
	    		// pressed.
	    		if (m_cursorButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
	    		{
	    			m_cursorButton.SetPressed(true);
	    			m_pressedButton = m_cursorButton;
	    		}
	    		else if (m_attackButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
	    		{
	    			m_attackButton.SetPressed(true);
	    			m_pressedButton = m_attackButton;
	    		}
	    		else if (m_digButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
	    		{
	    			m_digButton.SetPressed(true);
	    			m_pressedButton = m_digButton;
	    		}
	    		else if (m_scanButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
	    		{
	    			m_scanButton.SetPressed(true);
	    			m_pressedButton = m_scanButton;
	    		}
	    		else if (m_moveButton.IsEnabled() && m_moveButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
	    		{
	    			// Reached only when the move button is enabled; a disabled one ignores the
	    			// touch.
	    			m_moveButton.SetPressed(true);
	    			m_pressedButton = m_moveButton;
	    		}
	    		break;
	    	}
	    	case MotionEvent.ACTION_UP:
	    	{
                // A button is chosen only if it was pressed on touch down and the finger is still
                // over it on release. Dragging off a button therefore cancels the tap.
                if (m_cursorButton.IsPressed() && m_cursorButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
                {
    				// The click plays before the tutorial check, so it sounds even when the
    				// tutorial rejects the choice.
    				MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);    
    				
    				TutorialManager tm = TutorialManager.GetInstance();
	    			if (tm.IsRunning())
	    			{
	    				// A running tutorial can reject the selection: the button is unpressed and
	    				// the current state is kept.
	    				if (!tm.OnEvent(TutorialManager.Event.SELECT_CURSOR_STATE))
	    				{
		    				m_cursorButton.SetPressed(false);
		    				return true;
	    				}
	    			}
	    			    				
    				unSelectButtons();
                	m_cursorButton.SetSelected(true);
                	m_gameFrameView.SetActionState(GameFrameView.State.CURSOR);
                }
                else if (m_attackButton.IsPressed() && m_attackButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
                {
    				MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
                	
    				TutorialManager tm = TutorialManager.GetInstance();
	    			if (tm.IsRunning())
	    			{
	    				if (!tm.OnEvent(TutorialManager.Event.SELECT_ATTACK_STATE))
	    				{
		    				m_attackButton.SetPressed(false);
		    				return true;
	    				}
	    			}
	    			
                	unSelectButtons();
                	m_attackButton.SetSelected(true);
                	m_gameFrameView.SetActionState(GameFrameView.State.ATTACK);
                }
                else if (m_digButton.IsPressed() && m_digButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
                {
    				MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);                
    				
    				TutorialManager tm = TutorialManager.GetInstance();
	    			if (tm.IsRunning())
	    			{
	    				if (!tm.OnEvent(TutorialManager.Event.SELECT_DIG_STATE))
	    				{
		    				m_digButton.SetPressed(false);
		    				return true;
	    				}
	    			}
	    			
                	unSelectButtons();
                	m_digButton.SetSelected(true);

                	m_gameFrameView.SetActionState(GameFrameView.State.DIG);
                }
                else if (m_scanButton.IsPressed() && m_scanButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
                {
    				MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
                	
	    			TutorialManager tm = TutorialManager.GetInstance();
	    			if (tm.IsRunning())
	    			{
	    				if (!tm.OnEvent(TutorialManager.Event.SELECT_SCAN_STATE))
	    				{
	    					m_scanButton.SetPressed(false);
		    				return true;
	    				}
	    			}
	    			
                	unSelectButtons();
                	m_scanButton.SetSelected(true);

                	m_gameFrameView.SetActionState(GameFrameView.State.SCAN);
                }
                else if (m_moveButton.IsPressed() && m_moveButton.GetDstRect().contains((int)event.getX(), (int)event.getY()))
                {
        			MediaManager.GetInstance().PlaySound(R.raw.buttoncheckbox, false, null, true);
                
        			TutorialManager tm = TutorialManager.GetInstance();
        			if (tm.IsRunning())
        			{
        				if (!tm.OnEvent(TutorialManager.Event.SELECT_MINI_TELEPORT_STATE))
        				{
    	    				m_moveButton.SetPressed(false);
        					return true;
        				}
        			}
        			
                	unSelectButtons();
                	m_moveButton.SetSelected(true);

                	m_gameFrameView.SetActionState(GameFrameView.State.MINI_TELEPORT);
                }
                else
                {
                	// Release away from the pressed button only unpresses it and leaves the
                	// selection unchanged.
                	if (m_pressedButton != null)
                	{
                		m_pressedButton.SetPressed(false);
                		m_pressedButton = null;
                	}
                }
                break;
	    	}
	    	case MotionEvent.ACTION_CANCEL:
	    	{
            	// A cancelled gesture clears the press and selects nothing.
            	if (m_pressedButton != null)
            	{
            		m_pressedButton.SetPressed(false);
            		m_pressedButton = null;
            	}            		

                break;
	    	}
	    }

		// Always consumes the event. Returning true on touch down is what makes the view receive
		// the matching up or cancel event.
		return true;
	}
	
	private void unSelectButtons()
	{
    	m_cursorButton.SetSelected(false);
    	m_digButton.SetSelected(false);
    	m_attackButton.SetSelected(false);
    	m_scanButton.SetSelected(false);
    	m_moveButton.SetSelected(false);
	}
}
