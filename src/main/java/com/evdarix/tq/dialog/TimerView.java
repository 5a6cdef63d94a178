/*
 * A countdown overlay that slides in and out from the top. It draws the remaining whole seconds
 * and a fill bar that shrinks in proportion to the time left. SetCooldDown starts a countdown,
 * Update advances it from the wall clock on each call, and onDraw renders it only while a cooldown
 * is active. When either slide animation ends, the game view is asked to reposition enemies, and
 * the slide-out also hides the view.
 */
package com.evdarix.tq.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evdarix.tq.GameActivity;
import com.evdarix.tq.R;
import com.evdarix.tq.ResourceManager;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.utils.MeasurementCalc;

public class TimerView extends View
{
	private Bitmap m_fillBitmap;
	
	private Rect m_srcRect, m_dstRect;
	/**
	 * m_coolDown is the full duration in ms and stays nonzero for the whole countdown; m_timer is
	 * the remaining ms.
	 */
	private long m_coolDown, m_timer;
	private boolean m_isOpen;
	private Animation m_slideInAnimation, m_slideOutAnimation;
	
	private Paint m_paint;
	private String m_timerStr;
	
	private long m_lastTimeUpdateTime;
	private long m_lastStringUpdateTime;
	
	public TimerView(Context context)
	{
		super(context);
		
		ResourceManager resManager = ResourceManager.GetInstance();
		
		setBackgroundDrawable(resManager.LoadDrawable(R.drawable.timer_background));
		m_fillBitmap = resManager.LoadImage(R.drawable.timer_fill);
		
		m_srcRect = new Rect();
		m_srcRect.bottom = m_fillBitmap.getHeight();
		
		m_dstRect = new Rect();
		
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setTextSize(context.getResources().getDimension(R.dimen.timer_view_text_size));
		m_paint.setTypeface(Fonts.BOLD_CONDENSED);
		m_paint.setColor(Color.parseColor("#fd9928"));
		m_paint.setTextAlign(Paint.Align.CENTER);
		
		m_slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
		m_slideInAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				GameActivity.m_gameView.UpdateEnemiesPosition();
			}
		});
		m_slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
		m_slideOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				TimerView.this.setVisibility(GONE);
				GameActivity.m_gameView.UpdateEnemiesPosition();
			}
		});
		
		m_isOpen = false;
		m_timerStr = "";
	}
	
	public void Open()
	{
		// The open flag makes repeated Open or Close calls no-ops instead of restarting the slide.
		// After Close, the view stays visible until the slide-out listener sets GONE.
		if (!m_isOpen)
		{
			m_isOpen = true;
			setVisibility(VISIBLE);
			startAnimation(m_slideInAnimation);
		}
	}
	
	public void Close()
	{
		if (m_isOpen)
		{
			m_isOpen = false;
			startAnimation(m_slideOutAnimation);
		}
	}
	
	public void SetCooldDown(int seconds)
	{
		// Non-positive values are ignored, so a running countdown continues unchanged. Multiplying
		// by 1000L does the arithmetic in long.
		if (seconds > 0)
		{
			m_coolDown = seconds * 1000L;
			m_timer = seconds * 1000L;
			m_lastTimeUpdateTime = System.currentTimeMillis();
			m_timerStr = String.valueOf(seconds);
			m_lastStringUpdateTime = m_lastTimeUpdateTime;
		}
	}
	
	public void Update(long tickTime)
	{
		if (m_coolDown > 0)
		{
			long currentTime = System.currentTimeMillis();
			// Elapsed time comes from differences of System.currentTimeMillis, so a late call
			// still subtracts the full real gap.
			m_timer -= currentTime - m_lastTimeUpdateTime;
			m_lastTimeUpdateTime = currentTime;
			
			// Refresh the displayed seconds at most once per second, rounding up
			if(currentTime - m_lastStringUpdateTime >= 1000)
			{
				// Adding 999 rounds up to whole seconds: 4200 ms remaining shows as 5, and 1 ms
				// shows as 1.
				m_timerStr = String.valueOf((m_timer + 999) / 1000);
				m_lastStringUpdateTime = currentTime;
			}
			
			m_timer = Math.max(m_timer, 0);
			
			// Reaching zero clears m_coolDown, which stops further updates and hides the text and
			// bar in onDraw.
			if (m_timer == 0)
			{
				m_coolDown = 0;
				m_lastTimeUpdateTime = 0;
			}
		}
	}
	
	public long GetCoolDownTimer()
	{
		return m_timer;
	}
	
	public long GetFullCoolDownTimer()
	{
		return m_coolDown;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The m_coolDown > 0 check also guarantees a nonzero divisor for the bar width below.
		if (m_coolDown > 0)
		{
			Bitmap bmp = m_fillBitmap;
			if (bmp != null)
			{
				Rect rect = m_dstRect;
				getDrawingRect(rect);
				
				int y = MeasurementCalc.TranslatePixels(35, 55, getBackground().getMinimumHeight());
				canvas.drawText(m_timerStr, rect.centerX(), y, m_paint);
				
				// Fill bar width is proportional to the remaining cooldown
				Rect r = m_srcRect;
				// For example, 15000 ms left of 30000 with a 200px-wide fill image gives 100. The
				// source rect crops the image from its left edge, and the destination starts where
				// a centred full-width bar would start, so the bar shrinks from the right.
				int width = (int)(m_timer * bmp.getWidth() / m_coolDown);
				r.right = width;
				rect.left += rect.centerX() - bmp.getWidth() / 2;
				rect.right = rect.left + width;
				
				rect.top += MeasurementCalc.TranslatePixels(2, 55, getBackground().getMinimumHeight());
				rect.bottom = rect.top + bmp.getHeight();
				
				canvas.drawBitmap(bmp, r, rect, null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = 0, height = 0;
		// Sized from the background drawable's minimum size, then passed through MeasurementCalc
		// with the parent's specs.
		Drawable bitmap = getBackground();
		
		if (bitmap != null)
		{
			width = bitmap.getMinimumWidth();
			height = bitmap.getMinimumHeight();
		}
		
		width = MeasurementCalc.GetMeasurement(widthMeasureSpec, width);
		height = MeasurementCalc.GetMeasurement(heightMeasureSpec, height);
		
		setMeasuredDimension(width, height);
	}
}
