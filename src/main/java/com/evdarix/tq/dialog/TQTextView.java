package com.evdarix.tq.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The game's text view, made in code or inflated from layouts.
 */
public class TQTextView extends TextView
{
	private boolean m_disableRequestLayout = false;

	public TQTextView(Context context)
	{
		super(context);
	}

	public TQTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * While set, requestLayout does nothing, so a text rewritten every second (the teleport and
	 * cloaking countdowns) keeps its size and does not lay out its parent again.
	 */
	public void DisableRequestLayout(boolean disable)
	{
		m_disableRequestLayout = disable;
	}

	@Override
	public void requestLayout()
	{
		if (!m_disableRequestLayout)
			super.requestLayout();
	}
}
