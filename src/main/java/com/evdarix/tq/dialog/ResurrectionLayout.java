/*
 * Shows the death-screen panel. It has a countdown until the player may resurrect, a resurrect
 * button and a button that recenters the map. The constructor inflates the layout, wires both
 * buttons and calls UpdateTimer to seed the countdown. The owner then calls Update repeatedly to
 * tick it down, and calls UpdateTimer again when a new wait time arrives. Clicking resurrect while
 * time remains opens a dialog pointing to the inventory or the store, and Update rewrites that
 * dialog each second until it becomes a resurrect prompt at zero. Setting the panel GONE releases
 * its bitmap and buttons.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdarix.tq.ButtonView;
import com.evdarix.tq.GameActivity;
import com.evdarix.tq.GameFrameView;
import com.evdarix.tq.Player;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.protocol.GetStoreItemsRequest;
import com.evdarix.tq.protocol.SpellType;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.FlurryUtil;
import com.evdarix.tq.utils.Formatter;
import com.evdarix.tq.utils.MeasurementCalc;

public class ResurrectionLayout extends RelativeLayout 
{	
	/**
	 * Remaining wait in milliseconds: Update subtracts elapsed wall-clock milliseconds and the
	 * display divides by 1000. Zero or less means resurrection is allowed.
	 */
	private long m_timer;
	/**
	 * Clock time of the last countdown step, so each Update subtracts only the time since the
	 * previous one.
	 */
	private long m_timerLastUpdate;
	/**
	 * Clock time of the last text refresh, so the label and the open dialog are rewritten about
	 * once per second.
	 */
	private long m_timerStrLastUpdate;
	private TQTextView m_deathCoolDown;

	private int m_timerColor;
	private int m_timerOverColor;

	private GameFrameView m_gameFrameView;
	
	private StringBuilder m_stringBuilder;
	/**
	 * The message pieces are kept while the wait dialog is open, so Update can rebuild its text
	 * around the new remaining time; the dismiss listener clears them.
	 */
	private String m_baseText1;
	private String m_baseText2;
	/**
	 * The wait dialog while it exists, or null; Update checks it on each refresh.
	 */
	private TQDialog m_errorDialog;
	
	private ButtonView m_resurrectButton;
	private ButtonView m_centerMapButton;
	private Context m_context;
	private Bitmap m_backgroundBitmap;
	
	public ResurrectionLayout(Context context, GameFrameView gameFrameView , long secondsToWait)
	{
		super(context);
		m_context = context;
		m_gameFrameView = gameFrameView;
		
		m_timerOverColor = Color.parseColor("#149F09");
		
		// Reused for every message so the per-second refresh does not build a new one.
		m_stringBuilder = new StringBuilder();
		
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.resurrection_layout, this, true);
        
        //Setting background
        ResourceManager resourceManager = ResourceManager.GetInstance();	
        // Kept in a field because onMeasure sizes the panel from it and setVisibility(GONE)
        // recycles it.
        m_backgroundBitmap = resourceManager.LoadImage(R.drawable.teleport_view_background);
        setBackgroundDrawable(new BitmapDrawable(m_backgroundBitmap));
		
        m_resurrectButton = (ButtonView)findViewById(R.id.resurrectButton);
        m_resurrectButton.setOnClickListener(new OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			TutorialManager tutorialManager = TutorialManager.GetInstance();
    			// While the tutorial runs, a click only reports an event to it; it neither
    			// resurrects nor opens the dialog.
    			if (tutorialManager.IsRunning())
    			{
    				tutorialManager.OnEvent(TutorialManager.Event.OTHER_EVENT);
    			}
    			else
    			{
	    			// Without the user info loaded, a dialog is shown instead and nothing else
	    			// happens.
	    			if(!m_gameFrameView.IsGotUserInfo())
	    			{
	    				m_gameFrameView.ShowDialog(6);
	    				return;
	    			}
	    			
	    			if(m_timer > 0)
					{
						TQDialog.Builder builder = new TQDialog.Builder(m_context);
						builder.SetNegativeButton(R.drawable.close_btn, new DialogInterface.OnClickListener() 
						{			
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						} );

						m_stringBuilder.delete(0, m_stringBuilder.length());
						Resources resources = getResources();
						m_baseText1 = resources.getString(R.string.you_need_to_wait);
						
						// If a resuscitation spell is already owned, the positive button opens the
						// inventory; otherwise it opens the spell section of the store.
						if (Player.GetInstance().GetInventory().HasSpellItem(SpellType.SpellTypeEnum.RESUSCITATION))
						{
							m_baseText2 = resources.getString(R.string.use_resurrection_for_free_inventory);
							builder.SetPositiveButton(R.drawable.small_inventory_btn, new DialogInterface.OnClickListener() 
							{	
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									TutorialManager tutorialManager = TutorialManager.GetInstance();
									// During the tutorial the dialog stays open unless the
									// tutorial accepts the inventory click.
									if(!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_INVENTORY))
									{
										dialog.dismiss();
										m_gameFrameView.OpenInventoryPanel("Free resurrection dialog");
									}
								}
							});
						}
						else
						{
							m_baseText2 = resources.getString(R.string.use_resurrection_for_free_store);						
							builder.SetPositiveButton(R.drawable.store_btn, new DialogInterface.OnClickListener() {			
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									TutorialManager tutorialManager = TutorialManager.GetInstance();
									if(!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_STORE))
									{
										dialog.dismiss();
										m_gameFrameView.ShowStoreDialog(GetStoreItemsRequest.ItemType.SPELL,"Free resurrection dialog");
									}
								}
							});
						}
						// Example: with m_timer at 90000 the middle part formats 90 seconds
						// between the two text pieces.
						builder.SetMessage(m_stringBuilder.append(m_baseText1)
								.append(Formatter.ConvertElapsedTimeWithMoreToString(m_timer/1000))
								.append(m_baseText2));
						builder.SetOnDismissListener( new DialogInterface.OnDismissListener() 
						{		
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// Clearing these stops Update from rewriting a dialog that is no
								// longer shown.
								m_errorDialog = null;
								m_baseText1 = null;
								m_baseText2 = null;
							}
						});
						m_errorDialog = builder.Show();
						
					}
					else
					{
						// Disabled so that repeated taps send only one request;
						// EnableRessurectButton turns it back on.
						m_resurrectButton.setEnabled(false);
						m_gameFrameView.SendResurrectRequest(); 
					}
    			}
			}
		});
        
        
        
        m_centerMapButton = (ButtonView)findViewById(R.id.centerMapButton);
        m_centerMapButton.setOnClickListener(new OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			TutorialManager tutorialManager = TutorialManager.GetInstance();
    			if(!tutorialManager.IsRunning() || tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CENTER_MAP))
    			{
    				// Delegates to the game view's own center button, so both paths behave the
    				// same.
    				m_gameFrameView.GetCenterButton().performClick();
    				// The analytics event is logged only outside the tutorial.
    				if (!TutorialManager.GetInstance().IsRunning()) FlurryUtil.LogEvent("Center map from mini-attack dialog.");
    			}
			}
		});
		
        m_deathCoolDown = (TQTextView)findViewById(R.id.deathCooldownValue);
		m_timerColor = Color.parseColor("#fd9928");
		UpdateTimer(secondsToWait);
	}
	
	/**
	 * Enables the resurrect button
	 */
	public void EnableRessurectButton()
	{
		// The button is null after the panel has been set GONE, so the call is then ignored.
		if (m_resurrectButton != null && m_resurrectButton.isEnabled() == false)
		{
			m_resurrectButton.setEnabled(true);
		}
	}
	
	/**
	 * Clicks on the resurrect button
	 */
	public void ClickOnResurrect()
	{
		if (m_resurrectButton != null)
		{
			m_resurrectButton.performClick();
		}
	}
	
	/**
	 * Updates the timer after resurrection request
	 * @param secondsToWait
	 */
	public void UpdateTimer(long secondsToWait)
	{
		Player player = Player.GetInstance();
		// A living player no longer needs the countdown, so the panel is closed and the
		// dead-dialog flag is cleared instead.
		if(player.GetHp() > 0)
		{
			m_gameFrameView.CloseResurrectionPanel();
			GameActivity.m_gameView.SetDeadDialogIsShown(false);
		}
		else
		{
			m_timer = secondsToWait;
			m_deathCoolDown.setText(Formatter.ConvertElapsedTimeToString(m_timer/1000));
			// Both timestamps restart from now, so the next Update subtracts only the time after
			// this reset.
			m_timerLastUpdate = m_timerStrLastUpdate = System.currentTimeMillis();
			
			if(m_timer <= 0)
			{
				m_deathCoolDown.setTextColor(m_timerOverColor);				
			}
			else
			{
				m_deathCoolDown.setTextColor(m_timerColor);
			}
		}
	} 
	
	/**
	 * Update method
	 * @param currentTimeMillis
	 */
	public void Update(long currentTimeMillis)
	{
		// Once the countdown reaches zero nothing runs, so the zero-state refresh below happens
		// once.
		if(m_timer > 0)
		{
			long curTime = System.currentTimeMillis();
			// Clamped at zero so a late frame cannot leave a negative remainder; for example, 400
			// ms left and 700 ms elapsed gives 0.
			m_timer = Math.max(0, m_timer - (curTime - m_timerLastUpdate));
			m_timerLastUpdate = curTime;
			
			// Refreshes once a second, plus once more at the moment the timer hits zero, so the
			// final state shows without delay.
			if(curTime - m_timerStrLastUpdate >= 1000 || m_timer <= 0)
			{
				m_deathCoolDown.setText(Formatter.ConvertElapsedTimeToString(m_timer/1000));
				m_timerStrLastUpdate = curTime;
				if (m_errorDialog != null && m_errorDialog.isShowing())
				{
					if(m_timer <=0)
					{
						// At zero the wait dialog becomes a prompt whose button dismisses it and
						// clicks resurrect, which then sends the request because m_timer is no
						// longer positive.
						m_errorDialog.SetMessage(getResources().getString(R.string.you_can_now_resurrect));
						m_errorDialog.SetPositiveButton(R.drawable.resurrect_btn, new DialogInterface.OnClickListener() 
						{							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								ClickOnResurrect();								
							}
						});
					}
					else
					{
						m_stringBuilder.delete(0, m_stringBuilder.length());
						m_errorDialog.SetMessage(m_stringBuilder.append(m_baseText1)
								.append(Formatter.ConvertElapsedTimeWithMoreToString(m_timer/1000))
								.append(m_baseText2).toString());
					}
				}
				
				if(m_timer <= 0)
				{
					m_deathCoolDown.setTextColor(m_timerOverColor);
				}
			}
		}
	}
	
	/**
	 * Sets the visibility
	 * @param visibility
	 */
	public void setVisibility(int visibility)
	{
		// GONE is handled as teardown: the bitmap is recycled and both buttons are released and
		// nulled, so the null-checked methods above then do nothing.
		if (visibility == View.GONE)
		{
			if (m_backgroundBitmap != null)
			{
				m_backgroundBitmap.recycle();
			}
			if (m_resurrectButton != null)
			{
				m_resurrectButton.Recycle();
				m_resurrectButton = null;
			}
			if (m_centerMapButton != null)
			{
				m_centerMapButton.Recycle();
				m_centerMapButton = null;
			}
			m_context = null;
		}
		super.setVisibility(visibility);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The background bitmap's size is the suggestion MeasurementCalc fits against each spec;
		// it is 0 when there is no bitmap.
		int suggestedWidth = 0;
		int suggestedHeight = 0;
		
		if (m_backgroundBitmap != null)
		{
			suggestedWidth = m_backgroundBitmap.getWidth();        		
			suggestedHeight = m_backgroundBitmap.getHeight();
		}
		
		int measuredWidth = MeasurementCalc.GetMeasurement(widthMeasureSpec,suggestedWidth); 
		int measuredHeight = MeasurementCalc.GetMeasurement(heightMeasureSpec, suggestedHeight);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
}
