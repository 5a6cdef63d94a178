/*
 * A three-choice body-part picker (head, body, legs) that shows only the selected sprite with an
 * arrow while collapsed, and a column of all three while expanded. A tap goes through
 * onTouchEvent, which updates the selection, then performClick. The click listener flips
 * m_expanded and starts an ExpandAnimation on the view. That animation's listener and
 * View.onAnimationEnd clear the m_expanding and m_animating flags. While either flag is set,
 * touches are ignored. onMeasure and onDraw read the same flags to switch between one button
 * height and three.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.evdarix.tq.MediaManager;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.SpriteButton;
import com.evdarix.tq.protocol.AttackTarget;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.MeasurementCalc;

public class TargetView extends View
{
	public enum Target { HEAD, BODY, LEGS };
	
	private static final String TAG = "TargetView";
	
	/**
	 * Built on the first click and reused for every later toggle; Recycle drops it, so the next
	 * click rebuilds it.
	 */
	ExpandAnimation m_expandAnimation;
	
	private Bitmap m_arrowBitmap;
	private float m_arrowLeft, m_arrowTop;
	
	private SpriteButton[] m_buttons;
	private SpriteButton m_pressedButton, m_selectedButton;
	
	/**
	 * m_expanding covers the expand animation's run; m_animating is set on each accepted tap and
	 * cleared only by the View's own onAnimationEnd.
	 */
	private boolean m_expanded, m_expanding, m_isAttackTargetView, m_animating;
	
	private Rect m_dstRect;
	
	public TargetView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public TargetView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TargetView(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * Frees the arrow bitmap and every sprite, then nulls the shared state. Once m_buttons is
	 * null, onDraw, onTouchEvent and onMeasure return early instead of touching the released
	 * sprites.
	 */
	public void Recycle()
	{
		if (m_arrowBitmap != null)
		{
			m_arrowBitmap.recycle();
			m_arrowBitmap = null;
		}
		
		if (m_buttons != null)
		{
			int len = m_buttons.length;
			for (int i = 0; i < len; i++)
				m_buttons[i].Recycle();
			
			m_buttons = null;
		}
		
		m_pressedButton = null;
		m_selectedButton = null;
		m_expandAnimation = null;
		m_dstRect = null;
	}
	
	/**
	 * Maps the selected sprite to an AttackTarget by identity against the array slots; anything
	 * that is neither slot 1 nor slot 2 falls through to HEAD.
	 */
	public AttackTarget GetTarget()
	{
		AttackTarget at;
		if(m_selectedButton == m_buttons[1])
		{
			 at = AttackTarget.newBuilder().setTarget(AttackTarget.AttackTargetEnum.BODY).build();
		}
		else if (m_selectedButton == m_buttons[2])
		{
			at = AttackTarget.newBuilder().setTarget(AttackTarget.AttackTargetEnum.LEGS).build();
		}
		else
		{
			at = AttackTarget.newBuilder().setTarget(AttackTarget.AttackTargetEnum.HEAD).build();
		}
		
		return at;
	}
	
	/**
	 * Clears the old selection flag before moving it, so exactly one sprite stays selected; any
	 * value other than BODY or LEGS selects the head.
	 */
	public void SetTarget(int target)
	{
		m_selectedButton.SetSelected(false);
		if (target == AttackTarget.AttackTargetEnum.BODY)
		{
			m_selectedButton = m_buttons[1];
		}
		else if (target == AttackTarget.AttackTargetEnum.LEGS)
		{
			m_selectedButton = m_buttons[2];
		}
		else
		{
			m_selectedButton = m_buttons[0];
		}
		
		m_selectedButton.SetSelected(true);
	}
	
	@Override
	protected void onAnimationEnd()
	{
		super.onAnimationEnd();
		m_animating = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_buttons == null)
			return;

		Rect dstRect = m_dstRect;
		getDrawingRect(dstRect);
		
		int height = m_buttons[0].GetHeight();
		
		if (m_expanded | m_expanding)
		{
			Rect dst;
			
			// Buttons are stacked bottom-up: legs, body, head
			dst = m_buttons[2].GetDstRect();
			// dst is the legs sprite's own rect, and after drawing it is reused as a cursor moving
			// up one button height per row. The legs rect is reset here at the start of every
			// frame.
			dst.set(dstRect.left, dstRect.bottom - height, dstRect.right, dstRect.bottom);
			m_buttons[2].Draw(canvas);
			
			dst.bottom = dst.top;
			dst.top -= height;
			m_buttons[1].GetDstRect().set(dst);
			m_buttons[1].Draw(canvas);
			
			dst.bottom = dst.top;
			dst.top -= height;
			m_buttons[0].GetDstRect().set(dst);
			m_buttons[0].Draw(canvas);
			
			// While the view is still shorter than the full stack, the upper rows sit partly
			// outside the drawing rect. The selected head is redrawn at the top edge, and the
			// selected body at its stacked slot clamped to the top, so the current choice stays
			// visible during the animation.
			if (m_expanding)
			{
				if (m_selectedButton == m_buttons[0])
				{
					dst = m_selectedButton.GetDstRect();
					dst.top = dstRect.top;
					dst.bottom = dst.top + height;
					m_selectedButton.Draw(canvas);
				}
				else if (m_selectedButton == m_buttons[1])
				{
					dst = m_selectedButton.GetDstRect();
					dst.top = Math.max(dstRect.height() - height * 2, dstRect.top);
					dst.bottom = dst.top + height;
					m_selectedButton.Draw(canvas);
				}
			}
		}
		else
		{
			// Collapsed: the selected sprite fills the whole view, and the arrow is added only
			// when no expansion is running.
			Rect dst = m_selectedButton.GetDstRect();
			dst.set(dstRect);
			m_selectedButton.Draw(canvas);
			
			if (!m_expanding)
				canvas.drawBitmap(m_arrowBitmap, m_arrowLeft, m_arrowTop, null);
		}
	}
	
	public boolean IsExpanded()
	{
		return m_expanded;
	}
	
	public boolean IsExpanding()
	{
		return m_expanding;
	}
	
	public boolean IsAnimating()
	{
		return m_animating;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event is consumed, even the ignored ones, so a tap during an animation can't reach
		// views underneath.
		if (m_buttons == null | m_expanding | m_animating)
			return true;
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (m_expanded)
				{
					// In the expanded column, thirds of the view height pick the row. For example,
					// with a height of 300, y=150 passes the first test (<100) as false and the
					// second (<200) as true, so the body sprite is pressed.
					float y = event.getY();
					int viewHeight = getHeight();
					if (y < viewHeight / 3)
						m_pressedButton = m_buttons[0];
					else if (y < viewHeight * 2 / 3)
						m_pressedButton = m_buttons[1];
					else
						m_pressedButton = m_buttons[2];
				}
				else
					m_pressedButton = m_selectedButton;
				
				m_pressedButton.SetPressed(true);
				invalidate();
				
				break;
			
			case MotionEvent.ACTION_UP:
				m_pressedButton.SetPressed(false);
				invalidate();
				
				TutorialManager tutorial = TutorialManager.GetInstance();
				// While a tutorial runs, the release is only reported to it: the selection stays
				// unchanged and no click or animation starts.
				if (tutorial.IsRunning())
				{
					tutorial.OnEvent(TutorialManager.Event.OTHER_EVENT);
					break;
				}
				
				if (m_expanded)
				{
					m_selectedButton.SetSelected(false);
					m_selectedButton = m_pressedButton;
					m_selectedButton.SetSelected(true);
				}
				
				MediaManager mm = MediaManager.GetInstance();
				mm.PlaySound(R.raw.buttoncheckbox, false, null, true);
				
				// Set before performClick so that further touches are blocked until the View's
				// animation-end callback clears it.
				m_animating = true;
				this.performClick();
				
				break;
				
			case MotionEvent.ACTION_CANCEL:
				m_pressedButton.SetPressed(false);
				invalidate();
				break;
				
			case MotionEvent.ACTION_OUTSIDE:
				m_pressedButton.SetPressed(false);
				invalidate();
				break;
		}

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (m_buttons != null)
		{
			int width = 0, height;
			height = m_buttons[0].GetHeight();
	
			// Expanded or expanding, the view is three button heights tall to hold the full
			// column. The arrow offset is recomputed against whatever size was just measured.
			if (m_expanded | m_expanding)
			{
				height *= 3;
			}
			
			width = MeasurementCalc.GetMeasurement(widthMeasureSpec, m_buttons[0].GetWidth());
			height = MeasurementCalc.GetMeasurement(heightMeasureSpec, height);
	
			m_arrowLeft = MeasurementCalc.TranslatePixels(105, 135, width);
			m_arrowTop = MeasurementCalc.TranslatePixels(5, 47, height);
	
			setMeasuredDimension(width, height);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void init()
	{
		String tag = (String)getTag();
		
		// The tag chooses the image set: "attack" loads the attack sprites, any other tag (or
		// none) loads the defense sprites. Slot order is always 0 = head, 1 = body, 2 = legs,
		// which the drawing and hit-testing code depends on.
		m_buttons = new SpriteButton[3];
		
		ResourceManager resManager = ResourceManager.GetInstance();
		
		m_arrowBitmap = resManager.LoadImage(R.drawable.target_arrow_up);
		
		if ("attack".equals(tag))
		{
			Bitmap bmp = resManager.LoadImage(R.drawable.attack_target_head);
			m_buttons[0] = new SpriteButton(bmp);
			bmp = resManager.LoadImage(R.drawable.attack_target_body);
			m_buttons[1] = new SpriteButton(bmp);
			bmp = resManager.LoadImage(R.drawable.attack_target_legs);
			m_buttons[2] = new SpriteButton(bmp);
			m_isAttackTargetView = true;
		}
		else
		{
			Bitmap bmp = resManager.LoadImage(R.drawable.defense_target_head);
			m_buttons[0] = new SpriteButton(bmp);
			bmp = resManager.LoadImage(R.drawable.defense_target_body);
			m_buttons[1] = new SpriteButton(bmp);
			bmp = resManager.LoadImage(R.drawable.defense_target_legs);
			m_buttons[2] = new SpriteButton(bmp);
			m_isAttackTargetView = false;
		}

		m_buttons[0].SetDstRect(new Rect());
		m_buttons[1].SetDstRect(new Rect());
		m_buttons[2].SetDstRect(new Rect());

		m_selectedButton = m_buttons[0];
		m_selectedButton.SetSelected(true);
		
		m_expanded = false;
		m_expanding = false;
		m_animating = false;
		
		m_dstRect = new Rect();
		
		setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// m_expanded is flipped before the animation starts, so onMeasure and onDraw
				// already use the new state during the transition.
				m_expanded = !m_expanded;
				
				if (m_expandAnimation == null)
				{
					// The animation's two heights are the parent's heights, padding included, for
					// one row and for three rows. It is built while the view is still measured
					// collapsed. For example, a 60px row and 10+10 padding give 80 and 200.
					ViewGroup parent = (ViewGroup)getParent();
					int adjust = parent.getPaddingTop() + parent.getPaddingBottom();
					m_expandAnimation = new ExpandAnimation(parent, TargetView.this.getMeasuredHeight() + adjust,
							TargetView.this.getMeasuredHeight() * 3 + adjust);
					
					m_expandAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							m_expanding = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{						
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							m_expanding = false;
						}
					});
					m_expandAnimation.setDuration(300);
				}
				
				// Set here as well as in onAnimationStart, so touches are blocked and the
				// three-row layout is used from this moment, not from the first animation frame.
				m_expanding = true;
				TargetView.this.startAnimation(m_expandAnimation);
			}
		});
	}
}
