/*
 * Extends the platform progress bar to draw a centred "progress/max" label over it. setProgress
 * rebuilds the label and measures it into m_rect, whose height onDraw uses to centre the text
 * vertically. setMax and SetTextAttrs both lead to a remeasure.
 */
package com.evdarix.tq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.evdarix.tq.consts.Fonts;

/**
 * TextProgressBar: Progress bar that draws its progress as "progress/max" text
 */
public class TextProgressBar extends ProgressBar
{

    private String m_text = "";
    private Paint m_paint;
    private Rect m_rect;

    public TextProgressBar(Context context)
    {
        super(context);
        init(context);
    }

    public TextProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets the paint color and size for the progress text   
     */
    public void SetTextAttrs(int color, float textSize)
    {
        m_paint.setColor(color);
        m_paint.setTextSize(textSize);
        // Remeasured because the text size changes the height used for centring.
        m_paint.getTextBounds(m_text, 0, m_text.length(), m_rect);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int x = getWidth() / 2;
        // Adding half the text height lowers the baseline so the label sits centred: a
        // 40-pixel-high bar with 14-pixel text draws at y 27.
        float y = getHeight() / 2 + m_rect.height() / 2;
        canvas.drawText(m_text, x, y, m_paint);
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        m_text = progress + "/" + getMax();
        // m_paint is null while the superclass constructor runs, before init, so calls made then
        // only update the label.
        if (m_paint != null)
        {
            m_paint.getTextBounds(m_text, 0, m_text.length(), m_rect);
        }
    }

    @Override
    public synchronized void setMax(int max)
    {
        super.setMax(max);
        // Rebuilds the label with the new maximum, e.g. progress 3 and setMax(10) give "3/10".
        setProgress(getProgress());
    }

    private void init(Context context)
    {
        m_paint = new Paint();
        m_paint.setTextAlign(Paint.Align.CENTER);
        m_paint.setAntiAlias(true);
        m_rect = new Rect();
        // Measured here before the typeface is set. setProgress and SetTextAttrs remeasure.
        m_paint.getTextBounds(m_text, 0, m_text.length(), m_rect);
        m_paint.setTypeface(Fonts.ROMAN);
    }
}
