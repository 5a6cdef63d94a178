/*
 * Holds a map position, a flag for whether the scan is for items, and the on-screen rounded square
 * where it was last drawn. Drawing with a transparent colour under the SRC_OUT mode clears the
 * pixels inside the square, cutting a see-through hole in what is already on the canvas. Draw
 * marks the object visible, and callers reset that flag through SetIsVisible.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import org.osmdroid.util.GeoPoint;

/**
 * 
 * Objects of this class represent scanning objects placed on map. 
 *
 */
public class ScanObject
{
	private RectF m_rect;
	private Paint m_paint;
	private boolean m_isVisible;
	private GeoPoint m_geoPoint;
	private boolean m_isScanItems;
	
	public ScanObject(GeoPoint geoPoint, boolean isScanItems)
	{
		m_geoPoint = geoPoint;
		m_isScanItems = isScanItems;
		m_paint = new Paint();
		// With SRC_OUT and a fully transparent source colour, every covered pixel comes out fully
		// transparent, so the shape erases rather than paints.
		m_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		m_paint.setColor(Color.TRANSPARENT);
		m_rect = new RectF();
	}
	
	public GeoPoint GetGeoPoint()
	{
		return m_geoPoint;
	}
	
	public boolean IsScanItems()
	{
		return m_isScanItems;
	}
	
	// draws a rounded square of half-size scale centered at x, y
	public void Draw(Canvas canvas, int x, int y, float scale)
	{
		m_rect.left = x - scale;
		m_rect.right = x + scale;
		m_rect.top = y - scale;
		m_rect.bottom = y + scale;
		// Corner radius grows with size; for example, scale 100 gives a 200-pixel square with
		// 5-pixel corners.
		canvas.drawRoundRect(m_rect, 0.05f * scale, 0.05f * scale, m_paint);
		m_isVisible = true;
	}
	
	/**
	 * Holds the square from the latest Draw, or an empty rect before any Draw.
	 */
	public RectF GetDestRect()
	{
		return m_rect;
	}
	
	public boolean IsVisisble()
	{
		return m_isVisible;
	}
	
	public void SetIsVisible(boolean value)
	{
		m_isVisible = value;
	}
}
