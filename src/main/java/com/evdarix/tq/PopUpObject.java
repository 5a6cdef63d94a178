/*
 * Draws floating text at a map position that fades out and drifts each update until it is removed.
 * It shows one message, or two stacked lines when a second is set. An optional dark outline is
 * drawn under each line. Text size follows the map scale unless SetScaleText(false) is called.
 */
package com.evdarix.tq;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;
import com.evdarix.tq.utils.LocationCalc;

import org.osmdroid.util.GeoPoint;

public class PopUpObject extends GameObject
{

	private String m_popUpMessage;
	private String m_secondPopUpMessage;
	private int m_alpha;
	private Paint m_paint;
	private boolean m_withStroke;
	private int m_strokeColor = Color.BLACK;
	private int m_color;
	private boolean m_scaleText;

	public PopUpObject(GeoPoint geoPoint, String message)
	{
		super(geoPoint);

		m_type = Type.POPUP;

		m_popUpMessage = message;
		m_step = 2.0;
		m_alpha = 255;

		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_color = Consts.NEGATIVE_COLOR;
		m_paint.setColor(Consts.NEGATIVE_COLOR);
		m_paint.setTypeface(Fonts.BOLD_CONDENSED);
		m_paint.setTextSize(Consts.MAP_POP_UP_TEXT_SIZE);

		m_paint.setAlpha(m_alpha);
		m_paint.setTextAlign(Align.CENTER);
		m_paint.setShadowLayer(1, 1, 1, Color.BLACK);
		m_paint.setStyle(Style.FILL);
		m_paint.setStrokeWidth(2);
		
		m_scaleText = true;
	}

	public void SetSecondMessage(String message)
	{
		m_secondPopUpMessage = message;
	}

	public void SetWithStroke(boolean withStroke)
	{
		m_withStroke = withStroke;
	}
	
	public void SetScaleText(boolean scaleText)
	{
		m_scaleText = scaleText;
	}

	/**
	 * The color is also kept in a field so Draw can restore it after the outline pass.
	 */
	public void SetColor(int color)
	{
		m_color = color;
		
		m_paint.setColor(color);
	}

	/**
	 * Only the text size reacts to scale; at scale 0.5 the size is half of MAP_POP_UP_TEXT_SIZE.
	 */
	@Override
	public void SetScale(double scale)
	{
		if (m_scaleText)
		{
			float size = Consts.MAP_POP_UP_TEXT_SIZE * (float)scale;
			
			m_paint.setTextSize(size);
		}
	}

	@Override
	public boolean Update(long msElapsed)
	{
		// Alpha drops by 4 per update; from 255 it reaches 99 after 39 updates, and NeedToRemove
		// then returns true.
		if(m_alpha > 0)
		{
			m_alpha = m_alpha - 4;
			m_paint.setAlpha(m_alpha);
		}
		
		// Drift the pop up upwards
		LocationCalc.SetNewGeoPoint(m_geoPoint, 0.002, 0.0);
		
		return false;
	}

	@Override
	public int GetScaledWidth()
	{
		int width;

		if (m_secondPopUpMessage != null)
		{
			int secondMessageWidth = (int) m_paint.measureText(m_secondPopUpMessage);
			int popUpMessageWidth = (int) m_paint.measureText(m_popUpMessage);

			width = Math.max(secondMessageWidth, popUpMessageWidth);
		}
		else
		{
			width = (int) m_paint.measureText(m_popUpMessage);
		}

		return width;
	}

	@Override
	public int GetScaledHeight()
	{
		int height;

		if (m_secondPopUpMessage != null)
		{
			// Two stacked lines need twice the text size.
			height = (int) m_paint.getTextSize() * 2;
		}
		else
		{
			height = (int) m_paint.getTextSize();
		}

		return height;
	}

	@Override
	public boolean NeedToRemove()
	{
		return (m_alpha <= 100);
	}

	@Override
	public boolean Draw(Canvas canvas, int xPos, int yPos)
	{
		// The second message is drawn at yPos, and the main message one text height above it.
		if (m_secondPopUpMessage != null)
		{					
			// Outline pass in the stroke color, then the fill style and color are restored. The
			// alpha is set again after each setColor because setColor replaces the alpha.
			if (m_withStroke)
			{
				m_paint.setStyle(Style.FILL_AND_STROKE);
				m_paint.setColor(m_strokeColor);
				m_paint.setAlpha(m_alpha);
				canvas.drawText(m_secondPopUpMessage, xPos, yPos, m_paint);
				m_paint.setStyle(Style.FILL);
				m_paint.setColor(m_color);	
				m_paint.setAlpha(m_alpha);
			}
				
			canvas.drawText(m_secondPopUpMessage, xPos, yPos, m_paint);

			yPos = (int) (yPos - m_paint.getTextSize());
		}

		if (m_withStroke)
		{
			m_paint.setStyle(Style.FILL_AND_STROKE);
			m_paint.setColor(m_strokeColor);
			m_paint.setAlpha(m_alpha);
			canvas.drawText(m_popUpMessage, xPos, yPos, m_paint);
			m_paint.setStyle(Style.FILL);
			m_paint.setColor(m_color);
			m_paint.setAlpha(m_alpha);
		}
			
		canvas.drawText(m_popUpMessage, xPos, yPos, m_paint);

		return true;
	}

}
