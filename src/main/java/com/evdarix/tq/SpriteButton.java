/*
 * Draws a button from a bitmap strip split into four equal frames, chosen through m_srcRect: frame
 * 0 normal, 1 pressed, 2 selected, 3 disabled. Touch events go through OnTouchEvent into
 * SetPressed and, on a release inside the button, into the click listener. An optional cool-down
 * overlay is a separate bitmap drawn over the button while m_coolDownTimer is positive. Update
 * shrinks it using the wall clock, either downward from a grayscale copy of the current frame or
 * leftward from a trimmed copy of the disabled frame. SetDstRect must be called before either
 * cool-down setter, since both read m_dstRect at call time.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public class SpriteButton
{
    private Bitmap m_bitmap;
    private int m_spriteWidth;
    private int m_spriteHeight;
    private boolean m_isPressed = false;
    private boolean m_isSelected = false;
    private boolean m_isEnabled;
    /**
     * Window into m_bitmap that selects the current frame; SetPressed, SetSelected and SetEnabled
     * move its left and right edges in steps of m_spriteWidth.
     */
    private Rect m_srcRect = new Rect();
    private Rect m_dstRect = new Rect();

    private OnClickListener m_onClickListener;

    /**
     * Full cool-down length in milliseconds; Update divides by it only while m_coolDownTimer is
     * positive, which the setters allow only when this value is positive too.
     */
    private long m_coolDown;
    /**
     * Remaining cool-down in milliseconds; the overlay is drawn while it is above zero, and it can
     * end slightly negative after the last Update.
     */
    private long m_coolDownTimer;
    private long m_coolDownTimerLastUpdate;
    private Bitmap m_coolDownBitmap;
    private Rect m_coolDownSrcRect;
    private Rect m_coolDownDstRect;
    private int m_cooldownSpriteWidth;
    /**
     * Selects how Update shrinks the overlay: false cuts its height, true cuts its width.
     */
    private boolean m_rightToLeftCooldown;

    public SpriteButton(Bitmap bitmap)
    {
        // With a null bitmap the button stays disabled with zero-sized frames, and Draw does
        // nothing.
        if (bitmap != null)
        {
            m_isEnabled = true;
            m_bitmap = bitmap;
            // Rounds to the nearest pixel, e.g. a 402-pixel-wide strip gives 100.5 + 0.5 = 101,
            // while SetBitmap truncates the same strip to 100.
            m_spriteWidth = (int)(bitmap.getWidth() / 4.0 + 0.5);
            m_spriteHeight = bitmap.getHeight();
            m_srcRect.set(0, 0, m_spriteWidth, m_spriteHeight);
        }
    }

    public void SetCoolDown(long coolDownSeconds)
    {
        m_coolDown = coolDownSeconds * 1000; //convert to milliseconds
        m_coolDownTimer = m_coolDown;
        m_coolDownTimerLastUpdate = System.currentTimeMillis();
        // The overlay rectangles and bitmap are created once and reused by later calls; only the
        // timer and destination are refreshed.
        if (m_coolDownSrcRect == null)
        {
            m_coolDownSrcRect = new Rect(0, 0, m_spriteWidth, m_spriteHeight);
        }
        if (m_coolDownDstRect == null)
        {
            // Copies the button's position as it is now, so a later SetDstRect does not move an
            // overlay that is already set.
            m_coolDownDstRect = new Rect(m_dstRect);
        }
        else
        {
            m_coolDownDstRect.set(m_dstRect);
        }
        if (m_coolDownBitmap == null)
        {
            // Grayscale copy of whichever frame m_srcRect shows at this moment, made with a
            // zero-saturation colour filter and kept for later calls.
            m_coolDownBitmap = Bitmap.createBitmap(m_spriteWidth, m_spriteHeight, Bitmap.Config.ARGB_4444);
            Canvas coolDownBitmapCanvas = new Canvas(m_coolDownBitmap);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            coolDownBitmapCanvas.drawBitmap(m_bitmap, m_srcRect, m_coolDownSrcRect, paint);
        }
        m_rightToLeftCooldown = false;
    }

    public void SetCoolDownWithDisabledFrame(long coolDownSeconds)
    {
        m_coolDown = coolDownSeconds * 1000; //convert to milliseconds
        m_coolDownTimer = m_coolDown;
        m_coolDownTimerLastUpdate = System.currentTimeMillis();
        
        // With a density factor of 1.5, paddingRight is 9, so a 100-pixel frame gives a 91-pixel
        // cool-down width taken from x 300 to 391 of the strip.
        double pixelMultiplier = ResourceManager.GetInstance().GetDensityScaleFactor();
        int paddingRight  = (int)(6 * pixelMultiplier);
        int paddingLeft = 0;
        m_cooldownSpriteWidth = m_spriteWidth - paddingRight - paddingLeft;
        if (m_coolDownSrcRect == null)
        {
            m_coolDownSrcRect = new Rect(m_spriteWidth * 3 + paddingLeft, 0, m_spriteWidth * 4 - paddingRight, m_spriteHeight);
        }
        if (m_coolDownDstRect == null)
        {
            // Placed at the canvas origin for the copy below, then moved onto the button.
            m_coolDownDstRect = new Rect(0, 0, m_cooldownSpriteWidth, m_spriteHeight);
        }
        else
        {
            m_coolDownDstRect.set(0, 0, m_cooldownSpriteWidth, m_spriteHeight);
        }
        if (m_coolDownBitmap == null)
        {
            m_coolDownBitmap = Bitmap.createBitmap(m_spriteWidth - paddingRight, m_spriteHeight, Bitmap.Config.ARGB_4444);
            Canvas coolDownBitmapCanvas = new Canvas(m_coolDownBitmap);
            coolDownBitmapCanvas.drawBitmap(m_bitmap, m_coolDownSrcRect, m_coolDownDstRect, null);
        }
        
        // These moves must follow the copy above: the destination now sits over the button, and
        // the source is rewritten to address the trimmed bitmap rather than the strip.
        m_coolDownDstRect.left = m_dstRect.left + paddingLeft;
        m_coolDownDstRect.right = m_coolDownDstRect.left + m_cooldownSpriteWidth;
        m_coolDownDstRect.top = m_dstRect.top;
        m_coolDownDstRect.bottom = m_dstRect.top + m_spriteHeight;
        m_rightToLeftCooldown = true;
        m_coolDownSrcRect.left = 0;         
        m_coolDownSrcRect.right = m_cooldownSpriteWidth;  
    }

    public long GetCoolDown()
    {
        return m_coolDownTimer;
    }

    public void SetBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            // Reapplies the frame for the current enabled and selected state to the new rectangle;
            // a pressed frame is not restored. A null bitmap keeps the old sizes but makes Draw a
            // no-op.
            m_spriteWidth = bitmap.getWidth() / 4;
            m_spriteHeight = bitmap.getHeight();
            m_srcRect = new Rect(0, 0, m_spriteWidth, m_spriteHeight);
            SetEnabled(m_isEnabled);
        }
        m_bitmap = bitmap;
    }

    public Bitmap GetBitmap()
    {
        return m_bitmap;
    }

    public void SetOnClickListener(OnClickListener onClickListener)
    {
        m_onClickListener = onClickListener;
    }

    public void PerformClick()
    {
        if (m_onClickListener != null)
        {
            m_onClickListener.OnClick();
        }
    }

    /**
     * Zeroing the timer stops Draw from reaching the recycled overlay; the button itself is
     * skipped because m_bitmap becomes null.
     */
    public void Recycle()
    {
        if (m_bitmap != null)
        {
            m_bitmap.recycle();
            m_bitmap = null;
        }
        if (m_coolDownBitmap != null)
        {
            m_coolDownTimer = 0;
            m_coolDownBitmap.recycle();
            m_coolDownBitmap = null;
        }
    }

    /**
     * Stores the caller's Rect itself, so later changes to it move both the drawn button and its
     * touch area.
     */
    public void SetDstRect(Rect dstRect)
    {
        m_dstRect = dstRect;
    }
    
    public Rect GetDstRect() 
    {
       return m_dstRect;
    }

    public boolean IsEnabled()
    {
        return m_isEnabled;
    }

    public void Draw(Canvas canvas)
    {
        if (m_bitmap != null && !m_bitmap.isRecycled())
        {
            canvas.drawBitmap(m_bitmap, m_srcRect, m_dstRect, null);
            if (m_coolDownTimer > 0)
            {
                canvas.drawBitmap(m_coolDownBitmap, m_coolDownSrcRect, m_coolDownDstRect, null);
            }
        }
    }
    
    /**
     * Draws a caller-chosen region of the strip in place of the state frame; the overlay still
     * follows the timer.
     */
    public void Draw(Canvas canvas, Rect src)
    {
        if (m_bitmap != null && !m_bitmap.isRecycled())
        {
            canvas.drawBitmap(m_bitmap, src, m_dstRect, null);
            if (m_coolDownTimer > 0)
            {
                canvas.drawBitmap(m_coolDownBitmap, m_coolDownSrcRect, m_coolDownDstRect, null);
            }
        }
    }

    /**
     * tickTime is not used; elapsed time comes from System.currentTimeMillis between calls.
     * Example: a 10000 ms cool-down with 2500 ms left on an 80-pixel-high sprite keeps 2500 * 80 /
     * 10000 = 20 pixels of overlay, and cropping source and destination alike draws that part
     * unscaled.
     */
    public void Update(long tickTime)
    {
        if (m_coolDownTimer > 0)
        {
            long currentTime = System.currentTimeMillis();
            m_coolDownTimer = m_coolDownTimer - (currentTime - m_coolDownTimerLastUpdate);
            m_coolDownTimerLastUpdate = currentTime;
            if (!m_rightToLeftCooldown)
            {
                m_coolDownSrcRect.bottom = (int)(m_coolDownTimer * m_spriteHeight / m_coolDown);
                m_coolDownDstRect.bottom = m_coolDownDstRect.top + (int)(m_coolDownTimer * m_spriteHeight / m_coolDown);
            }
            else
            {
                m_coolDownSrcRect.right = (int)(m_coolDownTimer * m_cooldownSpriteWidth / m_coolDown);
                m_coolDownDstRect.right = m_coolDownDstRect.left + (int)(m_coolDownTimer * m_cooldownSpriteWidth / m_coolDown);
            }
        }
        else if (m_coolDownTimerLastUpdate != 0)
        {
            m_coolDownTimerLastUpdate = 0;
        }
    }

    public boolean IsSelected()
    {
        return m_isSelected;
    }

    /**
     * Ignored while disabled; releasing returns to the selected frame or to the normal one.
     */
    public void SetPressed(boolean isPressed)
    {
        if (m_isEnabled)
        {
            if (isPressed)
            {
                m_srcRect.left = m_spriteWidth;
                m_srcRect.right = m_srcRect.left + m_spriteWidth;
            }
            else
            {
                if (m_isSelected)
                {
                    m_srcRect.left = m_spriteWidth * 2;
                    m_srcRect.right = m_srcRect.left + m_spriteWidth;
                }
                else
                {
                    m_srcRect.left = 0;
                    m_srcRect.right = m_spriteWidth;
                }
            }
            m_isPressed = isPressed;
        }
    }

    public boolean IsPressed()
    {
        return m_isPressed;
    }

    public void SetSelected(boolean isSelected)
    {
        // The flag is stored even while disabled, so a later SetEnabled(true) shows the selected
        // frame.
        m_isSelected = isSelected;
        if (m_isEnabled)
        {
            if (isSelected)
            {
                m_srcRect.left = m_spriteWidth * 2;
                m_srcRect.right = m_srcRect.left + m_spriteWidth;
            }
            else
            {
                m_isSelected = false;
                m_srcRect.left = 0;
                m_srcRect.right = m_spriteWidth;
            }
        }
    }

    /**
     * Enabling picks the selected or normal frame from m_isSelected; disabling shows frame 3
     * whatever the pressed or selected state.
     */
    public void SetEnabled(boolean isEnabled)
    {
        if (isEnabled)
        {
            m_isEnabled = true;
            if (m_isSelected)
            {
                m_srcRect.left = m_spriteWidth * 2;
                m_srcRect.right = m_srcRect.left + m_spriteWidth;
            }
            else
            {
                m_srcRect.left = 0;
                m_srcRect.right = m_spriteWidth;
            }
        }
        else
        {
            m_isEnabled = false;
            m_srcRect.left = m_spriteWidth * 3;
            m_srcRect.right = m_srcRect.left + m_spriteWidth;            
        }
    }

    public int GetWidth()
    {
        return m_spriteWidth;
    }

    public int GetHeight()
    {
        return m_spriteHeight;
    }

    public boolean OnTouchEvent(MotionEvent motionEvent)
    {
        int action = motionEvent.getAction();
        // Inside the enabled button, a down toggles the pressed frame, an up while pressed
        // releases and fires the listener, and any other action such as a move releases without a
        // click; all of these are consumed by returning true.
        if (m_isEnabled && m_dstRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))
        {
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    if (!m_isPressed)
                    {
                        SetPressed(true);
                    }
                    else
                    {
                        SetPressed(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (m_isPressed)
                    {
                        SetPressed(false);
                        PerformClick();
                    }
                    break;
                default:
                    if (m_isPressed)
                    {
                        SetPressed(false);
                    }
                    break;
            }
            return true;
        } 
        else
        {
            // Outside the button or while disabled, an up or cancel only releases the press, so
            // dragging off before lifting gives no click, and the event is not consumed.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && m_isPressed)
            {
                SetPressed(false);
            }
        }
        return false;
    }

    public interface OnClickListener
    {
        void OnClick();
    }
}
