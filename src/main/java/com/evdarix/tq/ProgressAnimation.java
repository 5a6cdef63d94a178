/*
 * Draws a timed progress panel and reports when it completes or runs too long. Init starts a run
 * and makes it visible. Update then adds real elapsed time to the timer, and Draw shows the bar
 * filling in proportion to that timer over m_minTime. The run ends only after Finish has been
 * called and at least m_minTime has passed; otherwise reaching MAX_TIME hides the panel and fires
 * the cancel listener. SetPosition rebuilds the same geometry as the constructor, so the two must
 * stay in step.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;

public class ProgressAnimation
{
	private int m_x;
	private int m_y;
	private long m_timer;
	private boolean m_finish;
	private long m_lastUpdateTime;
	private OnFinishListener m_onFinishListener;
	private OnCancelListener m_onCancelListener;
	private String m_text;
	private Paint m_textPaint;
	private Paint m_paint;
	private RectF m_progressRect;
	private Rect m_fillRect;
	/**
	 * Inner width of the bar, kept apart because Draw overwrites m_fillRect.right every frame.
	 */
	private float m_fillWidth;
	private long m_minTime;
	private GradientDrawable m_progressDrawable;
	private boolean m_isVisible;
	private int m_soundId;
	private Drawable m_background;
	private final int FILL_COLOR = Color.parseColor("#4c4326"); 
	private final int STROKE_COLOR = Color.parseColor("#b5a573");
	
	public static final long DEFAULT_MIN_TIME = 2000;
	public static final long QUICK_MIN_TIME = 1000;
	
	private static final long MAX_TIME = 5000;
	
	public ProgressAnimation(int x, int y)
	{
		m_background = ResourceManager.GetInstance().LoadDrawable(R.drawable.frame_background);
		m_isVisible = false;
		m_x = x;
		m_y = y;
		
		m_textPaint = new Paint();
		m_textPaint.setAntiAlias(true);
		m_textPaint.setTextSize(Consts.PROGRESS_ANIMATION_TEXT_SIZE);
		m_textPaint.setTypeface(Fonts.BOLD_CONDENSED);
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setColor(Color.parseColor("#f9eac1"));
		
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setStrokeWidth(1);
		
		int halfWidth = Consts.PROGRESS_ANIMATION_WIDTH / 2;
		int halfHeight = Consts.PROGRESS_ANIMATION_HEIGHT / 2;
		
		int halfbackgroundWidth = Consts.PROGRESS_ANIMATION_BACKGROUND_WIDTH / 2;
		int halfbackgroundHeight = Consts.PROGRESS_ANIMATION_BACKGROUND_HEIGHT / 2;
		
		// The bar hangs PROGRESS_ANIMATION_MARGIN below the centre point and is only half of
		// PROGRESS_ANIMATION_HEIGHT tall.
		m_progressRect = new RectF(
				x - halfWidth, 
				y + Consts.PROGRESS_ANIMATION_MARGIN, 
				x + halfWidth, 
				y + Consts.PROGRESS_ANIMATION_MARGIN + halfHeight);
		
		m_background.setBounds(x - halfbackgroundWidth, 
				y - halfbackgroundHeight, 
				x + halfbackgroundWidth,
				y + halfbackgroundHeight);
		
		m_fillRect = new Rect((int)m_progressRect.left, 
				(int)m_progressRect.top, 
				(int)m_progressRect.right, 
				(int)m_progressRect.bottom);
		// Shrinks each side by 2 pixels so the fill sits inside the outline, making the width 4
		// pixels less than the bar's.
		m_fillRect.inset(2, 2);
		m_fillWidth = m_fillRect.width();
		
		m_minTime = DEFAULT_MIN_TIME;
		
		m_progressDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int [] {Color.parseColor("#ffba00"), Color.parseColor("#ad6b03")});
		m_progressDrawable.setCornerRadius(7);
	}
	
	public void SetPosition(int x, int y)
	{
		m_x = x;
		m_y = y;
		
		int halfWidth = Consts.PROGRESS_ANIMATION_WIDTH / 2;
		int halfHeight = Consts.PROGRESS_ANIMATION_HEIGHT / 2;
		
		int halfbackgroundWidth = Consts.PROGRESS_ANIMATION_BACKGROUND_WIDTH / 2;
		int halfbackgroundHeight = Consts.PROGRESS_ANIMATION_BACKGROUND_HEIGHT / 2;
		
		// Rects are replaced rather than moved, so m_fillRect and m_fillWidth are recomputed from
		// the new bar position.
		m_progressRect = new RectF(
				x - halfWidth, 
				y + Consts.PROGRESS_ANIMATION_MARGIN, 
				x + halfWidth, 
				y + Consts.PROGRESS_ANIMATION_MARGIN + halfHeight);
		
		m_background.setBounds(x - halfbackgroundWidth, 
				y - halfbackgroundHeight, 
				x + halfbackgroundWidth,
				y + halfbackgroundHeight);
		
		m_fillRect = new Rect((int)m_progressRect.left, 
				(int)m_progressRect.top, 
				(int)m_progressRect.right, 
				(int)m_progressRect.bottom);
		m_fillRect.inset(2, 2);
		m_fillWidth = m_fillRect.width();
	}
	
	public void Init(long minTime, String text, int soundId)
	{
		m_minTime = minTime;
		m_text = text;
		m_finish = false;
		m_timer = 0;
		// The timer measures wall-clock time from here, so Update must not be called before Init.
		m_lastUpdateTime = System.currentTimeMillis();
		m_isVisible = true;
		m_soundId = soundId;
	}
	
	public boolean IsVisible()
	{
		return m_isVisible;
	}
	
	public void SetOnCancelListener(OnCancelListener onCancelListener)
	{
		m_onCancelListener = onCancelListener;
	}
	
	// listener is called once at least minTime miliseconds have passed
	public void Finish(OnFinishListener onFinishListener)
	{
		m_onFinishListener = onFinishListener;
		m_finish = true;
	}
	
	// moves the timer close to minTime so the action finishes on an upcoming update
	public void SetFinishNextTick()
	{
		// For example, with m_minTime 2000 the timer becomes 1900, so the bar shows 95% and
		// completes within about 100 ms if Finish has been called.
		m_timer = m_minTime - 100;
	}
	
	public void Update(long tickTime)
	{
		long curTime = System.currentTimeMillis();
		// The tickTime argument is not used; elapsed time comes from the system clock, so time
		// between updates counts even when updates are sparse.
		m_timer += curTime - m_lastUpdateTime;
		m_lastUpdateTime = curTime;
		
		// Completion needs both Finish and enough time; the listener is cleared after one call so
		// it runs only once.
		if (m_timer >= m_minTime && m_finish)
		{
			m_isVisible = false;
			if (m_onFinishListener != null)
			{
				m_onFinishListener.OnFinish();
				m_onFinishListener = null;
			}
		}
		else if (m_timer >= MAX_TIME)
		{
			m_isVisible = false;
			if (m_onCancelListener != null)
				m_onCancelListener.OnCancel();
		}
	}
	
	public void Draw(Canvas canvas)
	{
		if (!m_isVisible)
			return;
		
		int x = m_x;
		int y = m_y;
		
		m_background.draw(canvas);
		
		canvas.drawText(m_text, x, y - 10, m_textPaint);
		
		// fill
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(FILL_COLOR);
		canvas.drawRoundRect(m_progressRect, 7, 7, m_paint);
		
		// progress
		m_paint.setColor(Color.GREEN);
		// Clamping keeps the fill inside the bar. For example, timer 500, m_minTime 2000 and
		// m_fillWidth 200 give right = left + 50.
		long timer = Math.min(m_timer, m_minTime);
		m_fillRect.right = (int)(m_fillRect.left + (timer * m_fillWidth / m_minTime));
		m_progressDrawable.setBounds(m_fillRect);
		m_progressDrawable.draw(canvas);
		
		// stroke
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setColor(STROKE_COLOR);
		canvas.drawRoundRect(m_progressRect, 7, 7, m_paint);
	}

	public int GetSoundId() 
	{
		return m_soundId;
	}

	public interface OnFinishListener
	{
		public void OnFinish();
	}
	
	public interface OnCancelListener
	{
		public void OnCancel();
	}
}
