package com.evdarix.tq.dialog;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from the min size to the target size, and the next run shrinks it back. It works on
 * height, or on width when SetExpandHeight(false) is set.
 */
public class ExpandAnimation extends Animation {
	View m_view;
	int m_minHeight;
	int m_targetHeight;
	int m_newHeight;
	boolean m_expanded;
	boolean m_expandHeight;
	
	public ExpandAnimation(View v, int minHeight, int targetHeight) {

	    m_view = v;
	    m_expanded = false;
	    m_minHeight = minHeight;
	    // Only the difference is stored. For example, min 40 and target 200 store 160, and the
	    // size then moves from 40 to 200.
	    m_targetHeight = targetHeight - minHeight;
	    m_expandHeight = true;
	   
	}
	
	public void SetExpandHeight(boolean expandHeight) {
		m_expandHeight = expandHeight;
	}

	public void SetTarget(int targetHeight) {
		m_targetHeight = targetHeight - m_minHeight;
	}

	public boolean isEspanded()
	{
	    return m_expanded;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
	    // Do we need to expand or contract?
	    if(!hasEnded())
	    {
	        // The direction flips once the last frame of a run has been applied. Each run
	        // therefore alternates between expanding and collapsing.
	        if(!m_expanded)
	        {
	        	if (m_expandHeight) {
	        		m_view.getLayoutParams().height = m_minHeight + (int)(m_targetHeight * interpolatedTime);
	        	} else {
	        		m_view.getLayoutParams().width = m_minHeight + (int)(m_targetHeight * interpolatedTime);
	        	}
	        } 
	        else{
	        	if (m_expandHeight) {
	        		m_view.getLayoutParams().height = m_minHeight + (int)(m_targetHeight * (1 - interpolatedTime));
	        	} else {
	        		m_view.getLayoutParams().width = m_minHeight + (int)(m_targetHeight * (1 - interpolatedTime));
	        	}
	        }

	        // Force re-layout with the new size.
	        m_view.requestLayout();

	        if(interpolatedTime >= 1.0f)
	        {
	            // The last frame has been applied, invert expanded.
	            m_expanded = !m_expanded; 
	        }
	    }
	}

	public void initalize(int width, int height, int parentWidth, int parentHeight) {
	    super.initialize(width, height, parentWidth, parentHeight);

	}
	

	@Override
	public boolean willChangeBounds() {   
	    // The size is changed through the layout params and requestLayout, not through the
	    // Transformation.
	    return false;
	}

}
