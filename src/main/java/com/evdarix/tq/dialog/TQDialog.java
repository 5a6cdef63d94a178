/*
 * Builds custom game-styled dialogs from an inflated layout and lets callers change their title,
 * message and image buttons after creation. Builder collects settings, and Create wraps
 * R.layout.dialog_layout in a full-window FrameLayout, fills the title, optional content view,
 * message and up to two bitmap buttons, then calls Init so the dialog keeps references to those
 * same views. The dialog's own setTitle, SetMessage and button setters dereference those
 * references, so they need Init to have run first; a dialog built without the Builder must call
 * Init itself. Each time the dialog starts, onStart plays the configured sound unless its id is
 * -1.
 */
package com.evdarix.tq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.MediaManager;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;

//==============================================================================

public class TQDialog extends Dialog
{
  /**
   * View references supplied by Init; they stay null until then, so the setters below would throw
   * before it.
   */
  private TQTextView  								m_message;
  private ButtonView  								m_positiveButton;
  private DialogInterface.OnClickListener			m_positiveButtonOnClickListener;
  private ButtonView  								m_negativeButton;
  private DialogInterface.OnClickListener			m_negativeButtonOnClickListener;
  /**
   * Defaults to R.raw.quick_action, so a dialog plays that sound on start unless the id is
   * replaced; -1 disables it.
   */
  private int                                       m_soundId                           = R.raw.quick_action;
  /**
   * Passed through to MediaManager on each start; null is forwarded as is.
   */
  private MediaPlayer.OnCompletionListener          m_soundOnCompletionListener         = null;

  //============================================================================

 public TQDialog( Context context )
 { 
	 // Full-screen translucent theme without a title bar; this is the constructor the Builder
	 // uses, so the window covers the screen and the FrameLayout backdrop fills it.
	 super( context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
 }

 //============================================================================
  
  protected TQTextView m_title;

  //============================================================================
  
  public TQDialog( Context context, int theme )
  {
    // Uses a caller-chosen theme instead of the full-screen translucent default.
    super( context, theme );
  }

  //============================================================================
  
  public void SetDim( float dim )
  {
    // Makes the window background fully transparent (color 0) and turns on dimming of whatever
    // lies behind the dialog.
    Window window  = getWindow();
    window.setBackgroundDrawable( new ColorDrawable(0) );
    window.addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
    WindowManager.LayoutParams layoutProperties = window.getAttributes();
    // Android reads dimAmount in the range 0 (no dimming) to 1 (fully dark).
    layoutProperties.dimAmount = dim;
  }
  
  //============================================================================

  public void Init( TQTextView title, TQTextView message, ButtonView positiveButton, ButtonView negativeButton )
  {
    // Must run before setTitle, SetMessage or the button setters, because they use these views
    // directly.
    m_title          = title;
    m_message        = message;
    m_positiveButton = positiveButton;
    m_negativeButton = negativeButton;
  }

  //============================================================================

  @Override
  public void setTitle( CharSequence title )
  {
	// A null title hides the view with GONE so it takes no space; any other value, including an
	// empty one, makes it visible again.
	if( title != null ) 
    { 
	  m_title.setText( title );
	  m_title.setVisibility( View.VISIBLE );
    }
	else
		m_title.setVisibility( View.GONE );
  }

  //============================================================================

  @Override
  public void setTitle( int title )
  {
	// -1 is the "no title" value: it routes to setTitle(null) and hides the view, while a real id
	// is resolved to a string and shown through the CharSequence overload.
	if( title != -1 )
    {
    	String strTitle = getContext().getString( title );
    	setTitle(strTitle);
    }
	else
		setTitle(null);
  }

  //============================================================================
  
  public void SetMessage( String message )
  {
    // Same rule as setTitle: null hides the message with GONE, non-null shows it.
    if( message != null ) 
    { 
      m_message.setText( message );
      m_message.setVisibility( View.VISIBLE );
    }
    else
      m_message.setVisibility( View.GONE );
  }

  //============================================================================

  public void SetPositiveButton( int resourceId, DialogInterface.OnClickListener listener )
  {
	// The button changes only when both a resource id other than -1 and a listener are given;
	// otherwise it is hidden.
	if( resourceId != -1 && listener != null )
	{
		// Kept in a field because the click handler reads it when clicked, so a later call
		// replaces the listener for the existing handler too.
		m_positiveButtonOnClickListener = listener;
	    Bitmap positiveButtonBitmap     = ResourceManager.GetInstance().LoadImage( resourceId );
	    // If the bitmap fails to load, the button keeps its previous image, listener and
	    // visibility.
	    if( positiveButtonBitmap != null )
		{
	      m_positiveButton.SetButtonBitmap( positiveButtonBitmap );
	      m_positiveButton.setOnClickListener( new View.OnClickListener()
		  {
	    	@Override
	    	public void onClick( View arg0 ) 
	    	{
	    	  // Reports this dialog and BUTTON_POSITIVE so one listener can serve both buttons.
	    	  m_positiveButtonOnClickListener.onClick( TQDialog.this, DialogInterface.BUTTON_POSITIVE );
	    	}
		  });
  	      m_positiveButton.setVisibility( View.VISIBLE );
		}
	  }
	  else
	  {
		m_positiveButton.setVisibility( View.GONE );
	  }
	  
	  // Asks the button row to re-measure, since switching between VISIBLE and GONE changes how
	  // much space the button takes.
	  m_positiveButton.getParent().requestLayout();
  }

  //============================================================================

  public void SetNegativeButton( int resourceId, DialogInterface.OnClickListener listener )
  {
    // Same rules as SetPositiveButton, for the negative button and BUTTON_NEGATIVE.
    if( resourceId != -1 && listener != null )
    {
	  m_negativeButtonOnClickListener = listener;
	  Bitmap negativeButtonBitmap = ResourceManager.GetInstance().LoadImage( resourceId );
	  if( negativeButtonBitmap != null )
	  {
	    m_negativeButton.SetButtonBitmap( negativeButtonBitmap );
	    m_negativeButton.setOnClickListener( new View.OnClickListener() 
        {
		  @Override
		  public void onClick( View arg0 )
		  {
		    m_negativeButtonOnClickListener.onClick( TQDialog.this, DialogInterface.BUTTON_NEGATIVE );
		  }
        });
        m_negativeButton.setVisibility( View.VISIBLE );
	  }
    }
    else
	{
	  m_negativeButton.setVisibility( View.GONE );
	}
	
	m_positiveButton.getParent().requestLayout();
  }

  //============================================================================
  
  public void GetPositiveButtonGlobalVisibleRect( Rect rect )
  { 
    // Fills the caller's rect with the screen coordinates of the button's visible area; before
    // Init the rect is left untouched.
    if( m_positiveButton != null )
      m_positiveButton.getGlobalVisibleRect( rect );
  }
  
  //============================================================================

  public void SetSoundIdAndOnCompletionListener( int soundId, MediaPlayer.OnCompletionListener listener )
  {
    // Takes effect at the next onStart; -1 stops any sound from playing.
    m_soundId                   = soundId;
    m_soundOnCompletionListener = listener;
  }
  
  //============================================================================

  @Override  
  protected void onStart() 
  {   
    super.onStart();
    // Runs on every start, so showing the same dialog again replays the sound.
    if( -1 != m_soundId )
      MediaManager.GetInstance().PlaySound( m_soundId, false, null, true, m_soundOnCompletionListener );
  }

  //============================================================================

  public static class Builder  
  {
    /**
     * Holds every setting until Create; nothing touches a dialog before then.
     */
    private Context                      m_context;
    private DialogInterface.OnCancelListener m_onCancelListener;
    private DialogInterface.OnDismissListener m_onDismissListener;
    private CharSequence                       m_title;
    private CharSequence                       m_message;
    private View                               m_contentView;
    /**
     * -1 means "no button", matching the checks in Create.
     */
    private int                                m_positiveButtonId          = -1;
    /**
     * Package-private and read by the click handlers in Create at click time, so changing it
     * through the Builder after Create changes what that dialog's button calls.
     */
    DialogInterface.OnClickListener            m_positiveButtonOnClickListener;
    private int                                m_negativeButtonId          = -1;
    DialogInterface.OnClickListener            m_negativeButtonOnClickListener;
    private boolean                            m_dismissOnTap;
    /**
     * -1 means "leave the backdrop uncolored"; since -1 is 0xFFFFFFFF, opaque white cannot be
     * requested.
     */
    private int                                m_backgroundColor           = -1;
    /**
     * -1 leaves the dialog's own default sound in place instead of overriding it.
     */
    private int                                m_soundId                   = -1;
    private MediaPlayer.OnCompletionListener   m_soundOnCompletionListener = null;
    
    //============================================================================
    
    public Builder( Context context )
    {
      m_context = context;
    }

    //============================================================================

    public TQDialog.Builder SetOnCancelListener( DialogInterface.OnCancelListener listener )
    {
      m_onCancelListener = listener;
      return this;
    }

    //============================================================================

    public TQDialog.Builder SetOnDismissListener( DialogInterface.OnDismissListener listener )
    {
      m_onDismissListener = listener;
      return this;
    }
    
    //============================================================================
    
    public TQDialog.Builder SetTitle( CharSequence title )
    {
      m_title = title;
      return this;
    }
	
    //============================================================================
	  
    public TQDialog.Builder SetMessage( CharSequence message )
    {
      m_message = message;
      return this;
    }

    //============================================================================

    public TQDialog.Builder SetContentView( View contentView )
    {
      m_contentView = contentView;
      return this;
    }

    //============================================================================

    public TQDialog.Builder SetPositiveButton( int resourceId, DialogInterface.OnClickListener listener )
    {
      m_positiveButtonId              = resourceId;
      m_positiveButtonOnClickListener = listener;
      return this;
    }

	//============================================================================
    
    public TQDialog.Builder SetNegativeButton( int resourceId, DialogInterface.OnClickListener listener )
	{
	  m_negativeButtonId                = resourceId;
	  m_negativeButtonOnClickListener   = listener;
	  return this;
	}

	//============================================================================
   
    public TQDialog.Builder SetBackroundColor( int color )
    {
      m_backgroundColor = color;
      return this;
    }
    
    //============================================================================

    public Builder SetSoundIdAndOnCompletionListener( int soundId, MediaPlayer.OnCompletionListener listener )
    {
      m_soundId                   = soundId;
      m_soundOnCompletionListener = listener;
      return this;
    }
    
    //============================================================================

    public void SetDismissOnTap( boolean dismissOnTap )
    {
      // Returns void, unlike the other setters, so it cannot sit in a call chain and must be
      // called before Create.
      m_dismissOnTap = dismissOnTap;
    }

    //============================================================================
    
    public TQDialog Show()
    {
      // Builds a fresh dialog on each call, then shows it, which triggers onStart and its sound.
      TQDialog dialog = Create();
      dialog.show();
      
      return dialog;
    }
    
    //============================================================================

    public TQDialog Create()
    {
      // Declared final so the anonymous click handlers below can refer to it.
      final TQDialog dialog = new TQDialog( m_context );
      
      if( m_onCancelListener != null )
        dialog.setOnCancelListener( m_onCancelListener );
      
      if( m_onDismissListener != null )
        dialog.setOnDismissListener( m_onDismissListener );
      
      // Only overrides the dialog's default when a sound was set; with the Builder's -1 the dialog
      // still plays R.raw.quick_action.
      if( m_soundId != -1 )
        dialog.SetSoundIdAndOnCompletionListener( m_soundId, m_soundOnCompletionListener );
      
      // Full-window backdrop that holds the inflated dialog; it is sized FILL_PARENT when set as
      // the content view.
      FrameLayout frameLayout = new FrameLayout( m_context.getApplicationContext() );
      
      if( m_backgroundColor != -1 )
        frameLayout.setBackgroundColor( m_backgroundColor );
      
      // Tapping the backdrop closes the dialog, which also fires any dismiss listener set above.
      if( m_dismissOnTap )
      {
        frameLayout.setOnClickListener( new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            dialog.dismiss();
          }
        });
      }
     
      LayoutInflater inflater     = (LayoutInflater)m_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      // Inflated against frameLayout so the XML layout parameters are resolved as FrameLayout
      // params, but not attached, so it is added explicitly on the next line.
      View dialogView             = inflater.inflate( R.layout.dialog_layout, frameLayout, false );
      frameLayout.addView( dialogView );
    
      // Title
      TQTextView title = (TQTextView)dialogView.findViewById( R.id.title );
      
      // A missing title is set to empty text rather than hidden, unlike a missing message.
      if( m_title != null )
        title.setText( m_title );
      else
        title.setText( "" );
 
      {
        // A View can have only one parent, so calling Create twice with the same content view
        // makes addView throw.
        LinearLayout contentLayout = (LinearLayout)dialogView.findViewById( R.id.contentLayout );
      
        if( m_contentView != null )
          contentLayout.addView( m_contentView );
        else
          contentLayout.setVisibility( View.GONE );
      }
      
      TQTextView message = (TQTextView)dialogView.findViewById( R.id.message );
      
      if( m_message != null )
        message.setText( m_message );
      else 
        message.setVisibility(View.GONE);
      
      // Positive button section.
     
      ResourceManager resourceManager = ResourceManager.GetInstance();
      ButtonView positiveButton       = (ButtonView)dialogView.findViewById( R.id.positiveButton );
      Bitmap positiveButtonBitmap     = null;
      // The button is shown only when an id, a listener and a loaded bitmap are all present; any
      // missing piece hides it.
      if( m_positiveButtonId != -1 && m_positiveButtonOnClickListener != null )
      {
        positiveButtonBitmap = resourceManager.LoadImage( m_positiveButtonId );
      
        if( positiveButtonBitmap != null )
        {
          positiveButton.SetButtonBitmap( positiveButtonBitmap );
          positiveButton.setOnClickListener( new View.OnClickListener()
          {
	        @Override
	        public void onClick( View arg0 )
	        {
	          // Reads the Builder's field at click time, not the value at Create time.
	          m_positiveButtonOnClickListener.onClick( dialog, DialogInterface.BUTTON_POSITIVE );
	        }
          });
        }
        else
          positiveButton.setVisibility( View.GONE );
      }
      else
        positiveButton.setVisibility( View.GONE );
      
      ButtonView negativeButton     = (ButtonView)dialogView.findViewById( R.id.negativeButton );
      if( m_negativeButtonId != -1 && m_negativeButtonOnClickListener != null )
      {
        Bitmap negativeButtonBitmap = resourceManager.LoadImage( m_negativeButtonId );
      
        if( negativeButtonBitmap != null )
        {
          negativeButton.SetButtonBitmap( negativeButtonBitmap );
          negativeButton.setOnClickListener( new View.OnClickListener() 
          {
		    @Override
		    public void onClick( View arg0 ) 
		    {
		      m_negativeButtonOnClickListener.onClick( dialog, DialogInterface.BUTTON_NEGATIVE );
		    }
          });
        }
        else
          negativeButton.setVisibility( View.GONE );
      }
      else
        negativeButton.setVisibility( View.GONE );
 
      // Set the content.
      dialog.setContentView( frameLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
      // Passes the same views the dialog now displays, so its later setters change this layout.
      dialog.Init( title, message, positiveButton, negativeButton );
      
      return dialog;
    }
  }
}

//==============================================================================
