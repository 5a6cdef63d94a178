/*
 * Builds a tutorial popup from an inflated layout with a message, a progress bar, a next button
 * and an exit button, and exposes thin setters that tutorial code uses to drive each step. Callers
 * set up the views and listeners, then call Show with an anchor view. Update moves the window only
 * while it is showing. OnKeyBack clicks the exit button, so the back key and the exit button run
 * one shared listener.
 */
package com.evdarix.tq.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.TextProgressBar;
import com.evdarix.tq.dialog.PopupWindows;
import com.evdarix.tq.dialog.TQTextView;

public class TutorialWindow extends PopupWindows
{
	private TQTextView		m_message;
	private ButtonView		m_nextButton;
	private ButtonView		m_exitButton;
	private TextProgressBar m_progressBar;
	
	public TutorialWindow(Context context)
	{
	    super(context);
	    
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With a null parent the root gets no parent layout params; setContentView at the end of
	    // the constructor hands it to the window.
	    View root = inflater.inflate(R.layout.tutorial_window_layout, null);
	    
	    m_message = (TQTextView)root.findViewById(R.id.message);
	    m_nextButton = (ButtonView)root.findViewById(R.id.nextButton);
	    m_exitButton = (ButtonView)root.findViewById(R.id.exitButton);
	    m_progressBar = (TextProgressBar)root.findViewById(R.id.progressBar);
	    // Progress text is drawn white at a size from a dimension resource, which getDimension
	    // returns already scaled to pixels.
	    m_progressBar.SetTextAttrs(Color.WHITE, context.getResources().getDimension(R.dimen.tutorial_progress_text_size));
	    
	    setContentView(root);
    }
	
	public void SetProgressMax(int max)
	{
		m_progressBar.setMax(max);
	}
	
	public void SetProgressBarVisibilty(int visibility)
	{
		m_progressBar.setVisibility(visibility);
	}
	
	public void IncProgress()
	{
		m_progressBar.incrementProgressBy(1);
	}
	
	public int GetCurrentProgress()
	{
		return m_progressBar.getProgress();
	}
	
	public void SetMessage(CharSequence message)
	{
		m_message.setText(message);
	}
	
	public void SetNextButtonVisibility(int visibility)
	{
		m_nextButton.setVisibility(visibility);
	}
	
	public void SetNextButtonEnabled(boolean enabled)
	{
		m_nextButton.setEnabled(enabled);
	}
	
	public void SetNextButtonOnClickListener(OnClickListener listener)
	{
		m_nextButton.setOnClickListener(listener);
	}
	
	public void SwitchNextButtonToStart()
	{
		// GONE removes the exit button from the layout as well as hiding it, so the start button
		// becomes the only way forward.
		m_exitButton.setVisibility(View.GONE);
		m_nextButton.SetButtonBitmap(ResourceManager.GetInstance().LoadImage(R.drawable.tutor_start_btn));
		m_nextButton.setEnabled(true);
		// The button is re-enabled and shown here because earlier steps may have hidden or
		// disabled it.
		m_nextButton.setVisibility(View.VISIBLE);
	}
	
	public void SetExitButtonOnClickListener(OnClickListener listener)
	{
		m_exitButton.setOnClickListener(listener);
	}
	
	/**
	 * Shows the window at the given location; touches outside it are passed on to the anchor view.
	 */
	public void Show(final View anchor, int gravity, int x, int y)
	{
		// Touches outside the popup go to the anchor, so the screen beneath still reacts;
		// returning false for any other event lets the window handle it as usual.
		m_window.setTouchInterceptor(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					return anchor.dispatchTouchEvent(event);
				}	
				return false;
			}
		});
		preShow();
		m_window.setOutsideTouchable(false);
		// A window that is not focusable leaves key events with the activity, which is why back
		// arrives through OnKeyBack and not through the popup.
		m_window.setFocusable(false);
		m_window.showAtLocation(anchor, gravity, x, y);
	}
	
	/**
	 * Moves the window to the given position.
	 */
	public void Update(int x, int y)
	{
		// Width and height of -1 keep the current size; the isShowing check skips moves made
		// before Show or after the window is dismissed.
		if(m_window.isShowing())
			m_window.update(x, y, -1, -1);
	}
	
	public void OnKeyBack()
	{
		// performClick runs the listener that SetExitButtonOnClickListener installed, exactly as a
		// tap would.
		if(m_exitButton != null)
			m_exitButton.performClick();
	}
	
	public boolean IsShowing()
	{
		return m_window.isShowing();
	}
	
	public int GetWidth()
	{
		View root = m_window.getContentView();
		// UNSPECIFIED specs let the content take its natural size, so the size is known before the
		// window is placed; measuring again on each call picks up changes such as a longer
		// message.
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return root.getMeasuredWidth();
	}
	
	public int GetHeight()
	{
		View root = m_window.getContentView();
		root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return root.getMeasuredHeight();
	}
}
