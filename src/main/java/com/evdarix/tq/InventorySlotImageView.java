/*
 * ImageView for an inventory slot whose background adds a rectangular outline to the slot drawable
 * while the view is selected. Init must run before measuring, because onMeasure sizes the view
 * from the drawable's intrinsic size stored there. Only for the view with id emptySpotView, Init
 * also prepares a translucent fill rectangle. SetFillRectColor switches it between the green and
 * red values. onDraw paints it under the image only after a non-null bitmap has been set.
 */
package com.evdarix.tq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.evdarix.tq.utils.MeasurementCalc;

public class InventorySlotImageView extends ImageView
{
    private int m_height;
    private int m_width;
    private int m_redColor;
    private int m_greenColor;
    private Paint m_fillPaint;
    private Rect m_rect;
    private boolean m_draw;

    public InventorySlotImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // When GameActivity.m_height exceeds 1500 and the density factor exceeds 1.5, the image is
        // scaled to fit. Otherwise CENTER_INSIDE is used, which only shrinks an image and never
        // enlarges it.
        if(GameActivity.m_height > 1500 && ResourceManager.GetInstance().GetDensityScaleFactor() > 1.5)//only for high resolution, high density screens
        {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else
        {
            setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

    }

    public void Init(Drawable drawable)
    {
        // The intrinsic size feeds onMeasure and the fill rectangle; a drawable without one
        // reports -1.
        m_width = drawable.getIntrinsicWidth();
        m_height = drawable.getIntrinsicHeight();

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        Paint rectPaint = shapeDrawable.getPaint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(2);
        rectPaint.setColor(Color.rgb(0xFF, 0x60, 0));

        // Layer order draws the outline on top of the slot image.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable, shapeDrawable});

        StateListDrawable statesDrawable = new StateListDrawable();
        // StateListDrawable matches entries in the order added, so the selected entry must come
        // before WILD_CARD, which matches any state.
        statesDrawable.addState(new int[]{android.R.attr.state_selected}, layerDrawable);
        statesDrawable.addState(StateSet.WILD_CARD,drawable);
        setBackgroundDrawable(statesDrawable);

        int padding = getResources().getDimensionPixelOffset(R.dimen.inventory_slot_padding);
        if(GameActivity.m_height > 1500 && ResourceManager.GetInstance().GetDensityScaleFactor() > 1.5)//only for high resolution, high density screens
        {
            // On the same large screens the padding grows by 10% of the smaller side; for example,
            // a 120×100 drawable adds 10 pixels.
            padding += (int)(Math.min(m_width,m_height) * 0.1);
        }

        setPadding(padding, padding, padding, padding);

        m_draw = false;
        // The padding variable is reused as the fill rectangle's inset. The density factor is cut
        // to an int before multiplying, so a factor of 2.75 gives 2 × 4 = 8 pixels.
        padding = (int) ResourceManager.GetInstance().GetDensityScaleFactor() * 4;
        //Add empty spot drawing
        if(this.getId() == R.id.emptySpotView)
        {
            m_redColor = Color.argb(80, 150, 0, 0);
            m_greenColor = Color.argb(80,0,50,0);
            m_fillPaint = new Paint();
            m_fillPaint.setColor(m_redColor);
            m_fillPaint.setStyle(Paint.Style.FILL);
            // The fill is inset from the drawable's intrinsic bounds, not from the view's measured
            // size.
            m_rect = new Rect(padding,padding, m_width - padding, m_height - padding);
        }
    }

    public void SetFillRectColor(boolean canEquip)
    {
        if(m_fillPaint != null)
        {
            if(canEquip)
            {
                m_fillPaint.setColor(m_greenColor);
            }
            else
            {
                m_fillPaint.setColor(m_redColor);
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // The fill shows only on the empty-spot view, and only while it holds a bitmap; setting
        // null hides it.
        if((m_fillPaint != null) && bitmap != null)
        {
            m_draw = true;
        }
        else
        {
            m_draw = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // MeasurementCalc combines each measure spec with the intrinsic size saved by Init.
        int width = MeasurementCalc.GetMeasurement(widthMeasureSpec, m_width);
        int height = MeasurementCalc.GetMeasurement(heightMeasureSpec, m_height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(m_draw && m_fillPaint != null)
        {
            // The fill is drawn first so the image from super.onDraw lands on top of it.
            canvas.drawRect(m_rect, m_fillPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }
}
