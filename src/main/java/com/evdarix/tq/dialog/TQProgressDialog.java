/*
 * Shows a spinner dialog with a title and an optional image button. The constructor inflates
 * R.layout.progress_dialog_layout, sizes the window to its content and places an AnimationView
 * built from R.drawable.spinner inside it. onStart posts m_animationTask, which advances the
 * animation by 100 and reposts itself every 100 ms; onStop and StopAnimation remove it from the
 * queue. SetButton wires the button to report BUTTON_NEGATIVE.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdarix.tq.AnimationView;
import com.evdarix.tq.ButtonView;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;

//==============================================================================

public class TQProgressDialog extends Dialog
{
  private static final String  TAG             = "TQProgressDialog";  
  private AnimationView        m_animation;
  private TQTextView           m_titleTextView;
  private ButtonView           m_button;
  private View                 m_dialogLayout;
  private DialogInterface.OnClickListener m_onClickListener;
  
  //============================================================================
  
  public TQProgressDialog( Context context )
  {
    super( context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
    
    // Sizes the window to its content instead of filling the screen as the full-screen theme
    // would.
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.width  = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    
    FrameLayout   mainLayout  = new FrameLayout( context.getApplicationContext() );
    
    LayoutInflater inflater   = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    // Inflated against mainLayout for FrameLayout params but not attached, so it is added
    // explicitly; SetButton later looks up the button in this view.
    m_dialogLayout            = inflater.inflate( R.layout.progress_dialog_layout, mainLayout, false );
    mainLayout.addView( m_dialogLayout );

    m_titleTextView           = (TQTextView)m_dialogLayout.findViewById( R.id.title );
    LinearLayout collageLayout = (LinearLayout)m_dialogLayout.findViewById( R.id.content );
    
    ResourceManager resourceManager = ResourceManager.GetInstance();
    
    Bitmap bitmap = resourceManager.LoadImage( R.drawable.spinner );
    m_animation = new AnimationView( context.getApplicationContext(), bitmap, 10, 15 );
    collageLayout.addView( m_animation );
    
    // The window's content is set once here, so the title and button setters only change views
    // inside it.
    setContentView( mainLayout );
  }
  
  //============================================================================
  
  @Override
  public void setTitle( CharSequence title )
  {
    // Unlike TQDialog, null or empty titles are set as text and never hide the view.
    m_titleTextView.setText( title );
  }

  //============================================================================

  @Override
  public void setTitle( int titleId )
  {
    // getText keeps any styling in the string resource, which getString would drop.
    m_titleTextView.setText( getContext().getText( titleId ) );
  }
  
  //============================================================================
  
  public void SetButton( int resourceId, DialogInterface.OnClickListener listener )
  {
    // With -1 or a null listener nothing changes, and m_button stays null if it was never set.
    if( resourceId != -1 && listener != null )
    {
      m_onClickListener = listener;
      m_button          = (ButtonView)m_dialogLayout.findViewById( R.id.button );
      Bitmap bitmap     = ResourceManager.GetInstance().LoadImage( resourceId );

      if( bitmap != null )
      {
        m_button.SetButtonBitmap( bitmap );
        m_button.setOnClickListener( new View.OnClickListener()
        {
	      @Override
	      public void onClick( View arg0 )
	      {
	        // Every press is reported as BUTTON_NEGATIVE, whatever image the button shows.
	        m_onClickListener.onClick( TQProgressDialog.this, DialogInterface.BUTTON_NEGATIVE );
	      }
        });
        m_button.setVisibility( View.VISIBLE );
        // Re-measures the layout now that the button takes space.
        m_button.getParent().requestLayout();
      }
    }
  }

  //============================================================================
  
  public void StopAnimation()
  {
    // Hiding alone would leave the task reposting itself every 100 ms; a later onStart posts it
    // again but the view stays GONE.
    m_animation.removeCallbacks( m_animationTask );
    m_animation.setVisibility( View.GONE );
  }
  
  //============================================================================
  
  @Override
  protected void onStart()
  {
    // The first frame comes 100 ms after start, matching the task's own interval.
    super.onStart();

    // Start the spinner animation loop.
	m_animation.postDelayed( m_animationTask, 100 );
  }

  //============================================================================

  @Override
  protected void onStop()
  {
	// Stops the repost loop before the dialog stops, so frames don't keep running on a view that
	// is no longer shown.
	m_animation.removeCallbacks( m_animationTask );
    super.onStop();
  }

  //============================================================================
  
  private Runnable m_animationTask = new Runnable() 
  {
    // The 100 passed to Update matches the 100 ms repost delay, so each call advances by one
    // interval.
    public void run()
    {
      // Advance the spinner animation and schedule the next frame.
      m_animation.Update( 100 );
      // Forces the view to redraw the new frame.
      m_animation.invalidate();
      // Reposting this same Runnable is what keeps the loop going, and removeCallbacks in
      // StopAnimation and onStop is what ends it.
      m_animation.postDelayed( this, 100 );
    }
  };
  
  //============================================================================
}

//==============================================================================
