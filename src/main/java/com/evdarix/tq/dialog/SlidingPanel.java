/*
 * Hosts a panel that slides up by its own height, or fades in, when opened, and slides down or
 * fades out when closed before hiding itself. Open and Close flip m_isOpen at once, so a repeated
 * call in the same state does nothing. By default the panel reports its parent's area as its hit
 * rect and absorbs every touch event it receives.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.evdarix.tq.MediaManager;
import com.evdarix.tq.R;

public class SlidingPanel extends FrameLayout 
{	
	private boolean m_allowOutSideTouch = false;
	// speed
	private long m_speed = 200;
	
	// Is the panel visible
	private boolean m_isOpen = false;
	
	// Should we change the alpha channel instead of moving the panel
	private boolean m_isFadeAnimation = false;
	
	public SlidingPanel(Context context) 
	{
		super(context);
		setVisibility(GONE);
	}	

	/**
	 * Is sliding panel open
	 * @return true if open
	 */
	public boolean IsOpen()
	{
		return m_isOpen;
	}
	
	/**
	 * Sets collapse animation listener 
	 * @param listener
	 */
	public void SetCollapseAnimationListener(Animation.AnimationListener listener)
	{
		// Replaces the default listener that hides the panel, so a replacement must hide it itself
		// or the panel stays visible after Close.
		m_collapseListener = listener;
	}
	
	/**
	 * Sets expand animation listener
	 * @param listener
	 */
	public void SetExpandAnimationListener(Animation.AnimationListener listener)
	{
		m_expandListener = listener;
	}
	
	//	By default the hit rect is the parent's one;
	//	after this call the panel uses its own hit rect
	public void AllowOutSideTouch()
	{
		m_allowOutSideTouch = true;
	}
	
	/**
	 * The panel will change the alpha channel instead of moving
	 */
	public void SetIsFadeAnimation()
	{
		m_isFadeAnimation = true;
	}
	
	/**
	 * Sets skip animation
	 * @param skip
	 */
	public void SetSkipCollapseAnimation(boolean skip)
	{
		m_skipCollapseAnimation = skip;
	}
	private boolean m_skipCollapseAnimation;
	
	@Override
	public void getHitRect (Rect outRect)
	{
		if (!m_allowOutSideTouch)
		{
			// Reporting the parent's rect makes touches anywhere in the parent count as hits on
			// this panel.
			View parent = (View)getParent();
			if (parent!=null)
				parent.getHitRect(outRect);
			else
				super.getHitRect(outRect);
		}
		else
			super.getHitRect(outRect);
	}

	//
	//	Open menus
	//
	private Animation.AnimationListener m_expandListener;
	public void Open()
	{
		if(!m_isOpen)
		{		
			int height = getHeight();
			// Before the first layout the height is zero, so the panel measures itself to get a
			// slide distance.
			if( height <= 0 ) 
			{
				measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
				height = getMeasuredHeight();
			}
			m_isOpen = true;
			setVisibility(VISIBLE);
			
			MediaManager.GetInstance().PlaySound(R.raw.quick_action, false, null, true);
			Animation anim;
			if (m_isFadeAnimation)
				anim = new AlphaAnimation(0, 1.1f);
			else
				anim = new TranslateAnimation(0, 0, height, 0);
			if (m_expandListener!=null)
				anim.setAnimationListener(m_expandListener);
			anim.setDuration(m_speed);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
	        startAnimation(anim);
		}
	}
	
	//
	//	Close menus
	//
	private Animation.AnimationListener m_collapseListener = new Animation.AnimationListener()
	{		
		@Override
		public void onAnimationStart(Animation animation){
		}
		
		@Override
		public void onAnimationRepeat(Animation animation){
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			setVisibility(GONE);
		}
	};
	
	public void Close() 
	{	
		if(m_isOpen)
		{
			if (m_skipCollapseAnimation)
			{
				m_isOpen = false;
				// With no animation, the listener's end callback is called directly with a null
				// animation; the default listener then hides the panel.
				if (m_collapseListener != null) m_collapseListener.onAnimationEnd(null);
			}
			else
			{
				final int height;
				if( getHeight() <= 0 ) 
				{
					measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
					height = getMeasuredHeight();
				}
				else
					height = getHeight();
				Animation anim;
				
				if (m_isFadeAnimation)
					anim = new AlphaAnimation(1, 0.1f);
				else
					anim = new TranslateAnimation(0, 0, 0, height);
				
				anim.setAnimationListener(m_collapseListener);
				// Cleared before the animation starts so that a second Close during the animation
				// is ignored.
				m_isOpen = false;	
				anim.setDuration(m_speed);
				anim.setInterpolator(new AccelerateInterpolator(1.0f));
			    startAnimation(anim);
			}
		}	
	}
	
	public boolean dispatchTouchEvent (MotionEvent ev)
	{	
		int i = getChildCount() - 1;
		// Children are offered the event from last to first, stopping at the first that handles
		// it; true is returned even when none did.
		while ( i >= 0 && getChildAt(i).dispatchTouchEvent(ev) == false )
		{
			--i;
		}
		
		return true;
	}
	  
	@Override
	public void setVisibility(int visibility){
		final int childCount = getChildCount();

		// Children take the same visibility so they are hidden or shown together with the panel.
		for( int i = 0 ; i < childCount ; i++ ){
			getChildAt(i).setVisibility(visibility);	
		}
		
		super.setVisibility(visibility);
	}
}
