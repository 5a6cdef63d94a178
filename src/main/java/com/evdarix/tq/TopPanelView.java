/*
 * Draws a top bar over the game frame and handles its taps. It shows a menu or close button, HP
 * and XP bars that fill left to right, and an energy bar that fills bottom to top. It also writes
 * text for HP, XP, level, energy percent, gold and the player name. The constructor reads pixel
 * offsets from resources and widens horizontal ones by the ratio of screen width to background
 * width, and onLayout sets the scale factors that onDraw applies to each bar and to the button
 * rect. onDraw reads current values from Player on every pass. A tap on the button or on the area
 * left of it is routed to GameFrameView, subject to the tutorial, and further presses are then
 * ignored for 500 ms.
 */
package com.evdarix.tq;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.tutorial.TutorialManager;
import com.evdarix.tq.utils.MeasurementCalc;

public class TopPanelView extends View
{
	private GameFrameView m_gameFrameView;
	
	/**
	 * Selects which of the two sprites is drawn and which tap action ACTION_UP runs.
	 */
	enum ButtonState
	{
		MENU,
		CLOSE
	}
	
	/**
	 * Cleared after a tap opens a dialog or closes a panel, and set back 500 ms later by
	 * setIsTouchableDelayed; while false, presses mark nothing as pressed, so the following
	 * release does nothing.
	 */
	private boolean m_touchable = true;
	
	/**
	 * Ratios of the laid-out size to the background's intrinsic size, set in onLayout; onDraw
	 * stretches each bar's destination by them, e.g. a factor of 1.5 turns a 50 px wide bar into
	 * 75 px.
	 */
	private double m_widthScalingFactor;
	private double m_heightScalingFactor;
	
	private Bitmap m_fullEnergyBitmap;
	private Bitmap m_fullHpBitmap;
	private Bitmap m_fullXpBitmap;
	
	private SpriteButton m_closeButton;
	private SpriteButton m_menuButton;
	private Rect m_srcRect;
	private Rect m_dstRect;
	private Rect m_buttonRect;
	private ButtonState m_buttonState;
	private Rect m_centerRect;
	/**
	 * Set only by a touchable press inside m_centerRect; ACTION_UP requires it, so a release there
	 * opens player info only when the press also began there.
	 */
	private boolean m_pressedOnCenter;
	
	/**
	 * onTouchEvent reports touches at or below this y as not handled.
	 */
	private int m_visibleHeight;
	/**
	 * Set by SetOnlyClose and cleared at the end of onTouchEvent unless a press returned early;
	 * while set, a press cannot mark the menu button and a release cannot open player info.
	 */
	private boolean m_onlyClose;
	private int m_hpValueTop;
	private int m_epValueLeft;
	private int m_epValueTop;
	private int m_xpTop;
	private int m_levelTop;
	private int m_nameTop;
	private int m_goldLeft;
	private int m_goldTop;
	private int m_hpProgressBarLeft;
	private int m_hpProgressBarTop;
	private int m_epProgressBarLeft;
	/**
	 * The energy bar grows upward from this edge.
	 */
	private int m_epProgressBarBottom;
	private int m_xpProgressBarLeft;
	private int m_xpProgressBarTop;
	private float m_nameMaxSize;
	private int m_textColor;
	private float m_textSize;
	private float m_progressTextSize;
	private String m_playerName;
	
	/**
	 * When false, onDraw keeps the last HP values and text even if Player's values change.
	 */
	private boolean m_updateHp = true;
	private Paint m_paint;
	private TextPaint m_textPaint;
	private String m_hpText;
	private StringBuilder m_stringBuilder;
	/**
	 * Last HP values drawn; compared with Player on each draw so the HP string is rebuilt only on
	 * change, and they also drive the HP bar width.
	 */
	private int m_hp;
	private int m_maxHp;
	
	public void SetButtonState(ButtonState state)
	{
		m_buttonState = state;
	}
	
	public void SetPlayerName(String playerName)
	{
		if (playerName != null)
		{
			// Cuts the name to fit m_nameMaxSize pixels as measured with m_textPaint, the same
			// paint onDraw draws it with, ending in an ellipsis.
			m_playerName = TextUtils.ellipsize(playerName, m_textPaint, m_nameMaxSize, TextUtils.TruncateAt.END).toString();
		}
		else
		{
			m_playerName = "";
		}
	}
	
	public TopPanelView(Context context, GameFrameView gameFrameView)
	{
		super(context);
		
		Resources res = context.getResources();
		
		m_visibleHeight = res.getDimensionPixelSize(R.dimen.top_panel_visible_height);
		m_buttonState = ButtonState.MENU;
		
		m_gameFrameView = gameFrameView;
		
		// The background bitmap is both the view's drawable and the reference width for
		// compatibilityFactor below.
		Bitmap background = ResourceManager.GetInstance().LoadImage(R.drawable.top_panel_background);
		BitmapDrawable d = new BitmapDrawable(background);
		d.setTargetDensity(context.getResources().getDisplayMetrics());
		setBackgroundDrawable(d);
		
		ResourceManager res_mgr = ResourceManager.GetInstance();
		
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setTypeface(Fonts.BOLD_CONDENSED);
		// onDraw resets this paint's size, color and style before each use, so these are only
		// starting values.
		m_paint.setTextSize(res.getDimensionPixelOffset(R.dimen.top_panel_text_size));
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setStrokeWidth(2);
		
		m_textPaint = new TextPaint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_textPaint.setColor(Color.parseColor("#f9eac1"));
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setTextSize(res.getDimension(R.dimen.top_panel_name_text_size));
		
		m_stringBuilder = new StringBuilder();
		
		m_fullHpBitmap = res_mgr.LoadImage(R.drawable.hp_progress_bar);
		m_fullEnergyBitmap = res_mgr.LoadImage(R.drawable.ep_progress_bar);
		m_fullXpBitmap = res_mgr.LoadImage(R.drawable.xp_progress_bar);
		
		Bitmap bm = res_mgr.LoadImage(R.drawable.close_btn);
		m_closeButton = new SpriteButton(bm);
		bm = res_mgr.LoadImage(R.drawable.menu_btn);
		m_menuButton = new SpriteButton(bm);
		
		m_srcRect = new Rect();
		m_dstRect = new Rect();
		
		m_onlyClose = false;
		
		// Screen width over background width, applied only to horizontal offsets while tops stay
		// as given; e.g. 1080/720 = 1.5 turns a 100 px left into 150. A zero-width background
		// leaves offsets unscaled.
		double compatibilityFactor;
		if (background.getWidth() != 0)
		{
			compatibilityFactor = (double)GameActivity.m_width / (double)background.getWidth();
		}
		else
		{
			compatibilityFactor = 1.0;
		}
				
		m_buttonRect = new Rect();
		// Left edge is scaled and top is not; right and bottom come from the close sprite's size,
		// and both sprites are given this rect.
		m_buttonRect.left = (int)(res.getDimensionPixelOffset(R.dimen.top_panel_button_left) * compatibilityFactor);
		m_buttonRect.top = res.getDimensionPixelOffset(R.dimen.top_panel_button_top);
		m_buttonRect.right = m_buttonRect.left + m_closeButton.GetWidth();
		m_buttonRect.bottom = m_buttonRect.top + m_closeButton.GetHeight();
		m_closeButton.SetDstRect(m_buttonRect);
		m_menuButton.SetDstRect(m_buttonRect);
		
		// Tap area for player info: everything left of the button, from the top down to the
		// button's bottom.
		m_centerRect = new Rect(0, 0, m_buttonRect.left, m_buttonRect.bottom);
		
		m_hpValueTop = res.getDimensionPixelOffset(R.dimen.top_panel_hp_value_top);
		m_epValueLeft = (int)(res.getDimensionPixelOffset(R.dimen.top_panel_ep_value_left) * compatibilityFactor);
		m_epValueTop = res.getDimensionPixelOffset(R.dimen.top_panel_ep_value_top);
		m_xpTop = res.getDimensionPixelOffset(R.dimen.top_panel_xp_top);
		m_levelTop = res.getDimensionPixelOffset(R.dimen.top_panel_level_top);
		m_nameTop = res.getDimensionPixelOffset(R.dimen.top_panel_name_top);
		m_goldLeft = res.getDimensionPixelOffset(R.dimen.top_panel_gold_left);
		m_goldLeft = (int)(res.getDimensionPixelOffset(R.dimen.top_panel_gold_left) * compatibilityFactor);
		m_goldTop = res.getDimensionPixelOffset(R.dimen.top_panel_gold_top);
		m_hpProgressBarLeft = (int)(res.getDimensionPixelOffset(R.dimen.top_panel_hp_progress_left) * compatibilityFactor);
		m_hpProgressBarTop = res.getDimensionPixelOffset(R.dimen.top_panel_hp_progress_top);
		m_epProgressBarLeft = (int)(res.getDimensionPixelSize(R.dimen.top_panel_ep_progress_left) * compatibilityFactor); 
		// Stored as a bottom edge, top offset plus bar height, since the energy bar fills upward.
		m_epProgressBarBottom = res.getDimensionPixelSize(R.dimen.top_panel_ep_progress_top) + m_fullEnergyBitmap.getHeight();
		m_xpProgressBarLeft = (int)(res.getDimensionPixelOffset(R.dimen.top_panel_xp_progress_left) * compatibilityFactor);
		m_xpProgressBarTop = res.getDimensionPixelOffset(R.dimen.top_panel_xp_progress_top);
		m_nameMaxSize = res.getDimension(R.dimen.top_panel_name_max_size);
		m_textColor = Color.parseColor("#f5e0aa");
		m_textSize = res.getDimension(R.dimen.top_panel_text_size);
		m_progressTextSize = res.getDimension(R.dimen.top_panel_progress_text_size);
		
		m_playerName = "";
		m_hpText = "";
	}
	
	public void SetOnlyClose()
	{
		m_onlyClose = true;
	}
	
	/**
	 * Passing false freezes the HP text and bar at the last values.
	 */
	public void UpdateHpText(boolean value)
	{
		m_updateHp = value;
	}
	
	/**
	 * Converts the button rect from view coordinates to screen coordinates by offsetting it by the
	 * origin of this view's global visible rect.
	 */
	public void GetButtonGlobalVisibleRect(Rect rect)
	{
		if (m_buttonRect != null)
		{
			getGlobalVisibleRect(rect);
			rect.set(rect.left + m_buttonRect.left, rect.top + m_buttonRect.top,
					rect.left + m_buttonRect.right, rect.top + m_buttonRect.bottom);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		// Sizes the view from the background's intrinsic size, resolved against each measure spec
		// by MeasurementCalc.
		Drawable d = getBackground();
		if (d != null)
		{
			int width = MeasurementCalc.GetMeasurement(widthMeasureSpec, d.getIntrinsicWidth());
	        int height = MeasurementCalc.GetMeasurement(heightMeasureSpec, d.getIntrinsicHeight());
	        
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
		int w = getWidth();
		
		//Draw buttons
		if (m_buttonState == ButtonState.MENU)
		{
			m_menuButton.Draw(canvas);
		}
		else
		{
			m_closeButton.Draw(canvas);
		}
		
		//Draw progress bars
		Player player = Player.GetInstance();
		
		int hp = player.GetHp();
		int maxHp = player.GetMaxHp();
		if ((hp != m_hp || maxHp != m_maxHp)
				&& m_updateHp)
		{
			m_hp = hp;
			m_maxHp = maxHp;
			
			setHpText(hp, maxHp);
		}
		
		int ep = player.GetEp();
		int maxEp = player.GetMaxEp();
		
		int xp = player.GetXP();
		int maxXp = player.GetNextLevelXp();
				
		//HP
		int top = 0;
		int left = 0;
		int bottom = 0;
		int right = 0;
		// Bar width is the HP fraction of the full bitmap in integer math: 30 of 120 HP on a 200
		// px bitmap gives 30*200/120 = 50. With max HP 0 the width stays 0.
		if (m_maxHp > 0)
		{
			right = m_hp * m_fullHpBitmap.getWidth() / m_maxHp;
		}
		m_dstRect.left = left + m_hpProgressBarLeft;
		m_dstRect.top = top + m_hpProgressBarTop;
		m_dstRect.right = m_dstRect.left + right;
		m_dstRect.bottom = m_dstRect.top + m_fullHpBitmap.getHeight();
		// The source is the left part of the bitmap with the same width, so the bar is cropped
		// rather than squeezed.
		m_srcRect.set(left, top, right, m_fullHpBitmap.getHeight());
		if (m_widthScalingFactor != 1.0)
		{
			// Adds (factor - 1) times the width, truncated to int by the compound assignment; e.g.
			// 50 at 1.5 gains 25.
			m_dstRect.right += m_widthScalingFactor * m_dstRect.width() - m_dstRect.width();
		}
		if (m_heightScalingFactor != 1.0)
		{
			m_dstRect.bottom += m_heightScalingFactor * m_dstRect.height() - m_dstRect.height();
		}
		canvas.drawBitmap(m_fullHpBitmap, m_srcRect, m_dstRect, null);
	    
	    //XP
		int userMinXp = player.GetPrevLevelXp();
		// XP is measured within the current level. With previous level 100, next 300 and xp 150,
		// the range is 200 and progress is 50, so a 160 px bitmap gives 50*160/200 = 40.
		maxXp -= userMinXp;
		
		xp -= userMinXp;
		right = maxXp;
		if (maxXp > 0)
		{
			right = xp * m_fullXpBitmap.getWidth() / maxXp;
		}
		
		m_dstRect.left = left + m_xpProgressBarLeft;
		m_dstRect.top = top + m_xpProgressBarTop;
		m_dstRect.right = m_dstRect.left + right;
		m_dstRect.bottom = m_dstRect.top + m_fullXpBitmap.getHeight();
		m_srcRect.set(left, top, right, m_fullXpBitmap.getHeight());
		if (m_widthScalingFactor != 1.0)
		{
			m_dstRect.right += m_widthScalingFactor * m_dstRect.width() - m_dstRect.width();
		}
		if (m_heightScalingFactor != 1.0)
		{
			m_dstRect.bottom += m_heightScalingFactor * m_dstRect.height() - m_dstRect.height();
		}
		canvas.drawBitmap(m_fullXpBitmap, m_srcRect, m_dstRect, null);
	    
	    //EP
	    int epLevel = 0;
	    if (maxEp > 0)
	    {
	    	// Fill height: 25 of 100 energy on an 80 px bitmap gives 20 px.
	    	epLevel = m_fullEnergyBitmap.getHeight() * ep / maxEp;
	    }
	    
	    left = 0;
	    bottom = m_fullEnergyBitmap.getHeight();
	    right = m_fullEnergyBitmap.getWidth();
	    m_dstRect.left = left + m_epProgressBarLeft;
		// Both rects take the bottom epLevel rows, so the bar rises from m_epProgressBarBottom;
		// with 20 px the source spans rows 60 to 80.
		m_dstRect.top = m_epProgressBarBottom - epLevel;
		m_dstRect.right = m_dstRect.left + right;
		m_dstRect.bottom = m_epProgressBarBottom;
		m_srcRect.left = left;
		m_srcRect.bottom = bottom;
		m_srcRect.top = m_srcRect.bottom - epLevel;
		m_srcRect.right = right;
		if (m_widthScalingFactor != 1.0)
		{
			m_dstRect.right += m_widthScalingFactor * m_dstRect.width() - m_dstRect.width();
		}
		if (m_heightScalingFactor != 1.0)
		{
			m_dstRect.bottom += m_heightScalingFactor * m_dstRect.height() - m_dstRect.height();
		}
		canvas.drawBitmap(m_fullEnergyBitmap, m_srcRect, m_dstRect, null);
		
		//Draw text
	    m_paint.setColor(Consts.STROKE_COLOR);
	    m_paint.setTextSize(m_progressTextSize);
	    m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    canvas.drawText(m_hpText, w / 2, m_hpValueTop, m_paint);
	    String progressText = player.GetXPStr();
	    if (progressText == null) progressText = "";
	    canvas.drawText(progressText, w / 2, m_xpTop, m_paint);
	    
	    m_paint.setStyle(Paint.Style.FILL);
	    m_paint.setColor(Color.WHITE);
	    canvas.drawText(m_hpText, w / 2, m_hpValueTop, m_paint);
	    canvas.drawText(progressText, w / 2, m_xpTop, m_paint);
	    
	    // Level text keeps the white fill and progress size set above.
	    progressText = player.GetLevelStr();
	    if (progressText == null) progressText = "";
	    canvas.drawText(progressText, w / 2, m_levelTop, m_paint);
	    
	    // Energy percent and gold use the panel color and normal size, centered on the x positions
	    // computed in the constructor.
	    m_paint.setColor(m_textColor);
	    m_paint.setTextSize(m_textSize);
	    
	    progressText = player.GetEpPercStr();
	    if (progressText == null) progressText = "";
	    canvas.drawText(progressText, m_epValueLeft, m_epValueTop, m_paint);
	    
	    progressText = player.GetGoldStr();
	    if (progressText == null) progressText = "";
	    canvas.drawText(progressText, m_goldLeft, m_goldTop, m_paint);
	    canvas.drawText(m_playerName, w / 2, m_nameTop, m_textPaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			// Factors are recomputed only when bounds change; onDraw keeps using the values from
			// the last change.
			m_widthScalingFactor = (double)(right - left) / (double)getBackground().getIntrinsicWidth();
			m_heightScalingFactor = (double)(bottom - top) / (double)getBackground().getIntrinsicHeight();
			
			// Rebuilt from the unscaled sprite size before scaling, so repeated layouts do not
			// compound the scaling.
			m_buttonRect.right = m_buttonRect.left + m_closeButton.GetWidth();
			m_buttonRect.bottom = m_buttonRect.top + m_closeButton.GetHeight();
			
			if (m_widthScalingFactor != 1.0)
			{
				m_buttonRect.right += m_widthScalingFactor * m_buttonRect.width() - m_buttonRect.width();
			}
			if (m_heightScalingFactor != 1.0)
			{
				m_buttonRect.bottom += m_heightScalingFactor * m_buttonRect.height() - m_buttonRect.height();
			}
		}
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			{
				// A press on the button is consumed even when not touchable, but nothing is marked
				// pressed, so the release triggers nothing.
				if (m_buttonRect.contains((int)event.getX(), (int)event.getY()))
				{
					if (m_touchable)
					{
						// With m_onlyClose set, a press in MENU state marks no button.
						if (!m_onlyClose && m_buttonState == ButtonState.MENU)
						{
							m_menuButton.SetPressed(true);
						}
						else
						if (m_buttonState == ButtonState.CLOSE)
						{
							m_closeButton.SetPressed(true);
						}
					}
					return true;
				}
				
				if (m_centerRect.contains((int)event.getX(), (int)event.getY()))
				{
					if (m_touchable)
					{
						m_pressedOnCenter = true;
					}
					return true;
				}
			}
			// A press outside the button and the center area resets the state like a cancel
		
		case MotionEvent.ACTION_CANCEL:
			{
				m_menuButton.SetPressed(false);
				m_closeButton.SetPressed(false);
				m_pressedOnCenter = false;
				m_onlyClose = false;
			}
			break;
		
		case MotionEvent.ACTION_MOVE:
			break;
		
		case MotionEvent.ACTION_UP:
			{
				// A release acts only when it lands inside the button and a matching press was
				// marked; the button state decides menu versus close.
				if (m_buttonRect.contains((int)event.getX(), (int)event.getY()))
				{
					if (m_buttonState == ButtonState.MENU
						&& m_menuButton.IsPressed())
				    {
				    	MediaManager.GetInstance().PlaySound(R.raw.button, false, null, true);
				    	
						TutorialManager tutorialManager = TutorialManager.GetInstance();
						// While a tutorial runs, the action happens only if the tutorial accepts
						// the event; otherwise the release just clears the press.
						if (!tutorialManager.IsRunning()
								|| tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_MENU_BTN))
						{
							m_gameFrameView.ShowMenuDialog();
							// Blocks new presses for 500 ms after opening the dialog.
							m_touchable = false;
							setIsTouchableDelayed();
						}
				    }
					else
					if (m_closeButton.IsPressed())
					{
						MediaManager.GetInstance().PlaySound(R.raw.button, false, null, true);
						
						TutorialManager tutorialManager = TutorialManager.GetInstance();
						if (!tutorialManager.IsRunning()
								|| tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_CLOSE))
						{
							m_gameFrameView.CloseCurrentPanel();
							m_touchable = false;
							setIsTouchableDelayed();
						}
					}
				}
				else
				if (!m_onlyClose
						&& m_pressedOnCenter && m_centerRect.contains((int)event.getX(), (int)event.getY()))
				{
					TutorialManager tutorialManager = TutorialManager.GetInstance();
					if (!tutorialManager.IsRunning()
							|| tutorialManager.OnEvent(TutorialManager.Event.CLICK_ON_TOP_PANEL))
					{
						m_gameFrameView.OpenPlayerInfoDialog("Top panel");
						m_touchable = false;
						setIsTouchableDelayed();
					}
				}
				
				// Every release clears all press marks, whatever it triggered.
				m_menuButton.SetPressed(false);
				m_closeButton.SetPressed(false);
				m_pressedOnCenter = false;
			}
			break;
		}
		m_onlyClose = false;
		// Touches below m_visibleHeight return false so they reach views beneath; for a press this
		// also means later events of that gesture are not delivered here.
		return ((int)event.getY() < m_visibleHeight);
	}
	
	private void setIsTouchableDelayed()
	{
		// Runs on the shared GameActivity handler after 500 ms; presses in between see m_touchable
		// false.
		GameActivity.m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				m_touchable = true;
			}
		}, 500);
	}
	
	private void setHpText(int hp, int maxHp)
	{
		// Reuses one builder; e.g. 30 and 120 give "30/120".
		m_stringBuilder.delete(0, m_stringBuilder.length());
		m_stringBuilder.append(hp).append("/").append(maxHp);
		m_hpText = m_stringBuilder.toString();
	}
	
}
