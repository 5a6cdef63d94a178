/*
 * Draws a panel listing three counts (creatures, items, users), each a title followed by its
 * number, on a nine-patch background. Init fixes the text and computes the panel size. Draw then
 * places the panel around the given point and stores that area in m_rect. The size and destination
 * getters report m_rect, so they read an empty rect until the first Draw.
 */
package com.evdarix.tq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;

import org.osmdroid.util.GeoPoint;

public class RegionStatsObject extends GameObject {
	
	private Rect m_rect;
	private String [] m_titles;
	private float [] m_titlesWidth;
	private int [] m_values;
	private Paint m_paint;
	private NinePatch m_background;
	private int m_width;
	private int m_height;
	private int m_paddingWidth;
	private int m_paddingHeight;
	private int m_offset;
	
	private static final int TITLE_COLOR = Color.parseColor("#f5e0aa");
	private static final int VALUE_COLOR = Color.parseColor("#fd9928");

	public RegionStatsObject(GeoPoint geoPoint) {
		// The sprite is an empty placeholder; this object renders its own text and background
		// instead.
		super(geoPoint, new Sprite());
		m_type = Type.REGION_STATS;
		m_rect = new Rect();
		m_paddingWidth = Consts.REGION_STATS_TEXT_WIDTH_PADDING;
		m_paddingHeight = Consts.REGION_STATS_TEXT_HEIGHT_PADDING;
		m_offset = Consts.REGION_STATS_TEXT_HEIGHT_OFFSET;
		
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setTextSize(Consts.REGION_STATS_TEXT_SIZE);
		m_paint.setTextAlign(Paint.Align.LEFT);
		m_paint.setTypeface(Fonts.ROMAN);
		
		Bitmap bitmap = ResourceManager.GetInstance().LoadImage(R.drawable.quick_action_background);
		m_background = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
	}
	
	public void Init(int creatures, int items, int users)
	{
		// Init must run before Draw, because Draw reads these arrays.
		m_values = new int[3];
		m_values[0] = creatures;
		m_values[1] = items;
		m_values[2] = users;

		m_titles = new String [3];
		m_titles [0] = Consts.CREATURES;
		m_titles [1] = Consts.ITEMS;
		m_titles [2] = Consts.USERS;
		
		m_titlesWidth = new float [3];
		for (int i = 0; i < m_titlesWidth.length; ++i)
		{
			// Title widths are kept so Draw can start each value right after its title.
			m_titlesWidth[i] = m_paint.measureText(m_titles[i]); 
		}
		
		float maxLineWidth = 0;
		
		// find max value of (titleWidth + valueWidth) to size the NinePatch background
		for (int i = 0; i < m_values.length; ++i)
		{
			float valWidth = m_paint.measureText(Integer.toString(m_values[i]));
			// For example, a title 60 pixels wide and a value "12" 14 pixels wide give a line
			// width of 74.
			float lineWidth = valWidth + m_titlesWidth[i];
			if (lineWidth > maxLineWidth)
				maxLineWidth = lineWidth;
		}
		
		Rect textBounds = new Rect();
		// the first title's height is used for all lines
		m_paint.getTextBounds(m_titles[0], 0, m_titles[0].length(), textBounds); 
		// Each line takes text height plus m_offset, and m_height is built as an exact multiple of
		// 3 so Draw's m_height / 3 step is exact.
		m_height = (textBounds.height() + m_offset) * 3;		
		// Continuing the example, a widest line of 74 with padding 8 gives a panel width of 90.
		m_width = (int)maxLineWidth + m_paddingWidth * 2;
	}
	
	@Override
	public int GetScaledWidth() {
		return m_rect.width();
	}

	@Override
	public int GetScaledHeight() {
		return m_rect.height();
	}

	@Override
	public Rect GetDestRect() {
		return m_rect;
	}

	@Override
	public boolean Draw(Canvas canvas, int x, int y) {
		// The panel is shifted down by m_paddingHeight relative to the text block; halving with
		// integer division drops a pixel when m_width or m_height is odd.
		m_rect.set(x - m_width / 2, 
				y - m_height / 2 + m_paddingHeight,
				x + m_width / 2,
				y + m_height / 2 + m_paddingHeight);
		
		// The background is drawn first so the text lands on top of it.
		m_background.draw(canvas, m_rect);
		
		int textX = x - m_width / 2 + m_paddingWidth;
		// The first baseline sits on y, and each following line is one text height plus m_offset
		// lower.
		int textY = y;
		for (int i = 0; i < 3; ++i)
		{
			m_paint.setColor(TITLE_COLOR);
			canvas.drawText(m_titles[i], textX, textY, m_paint);
			m_paint.setColor(VALUE_COLOR);
			canvas.drawText(Integer.toString(m_values[i]), textX + m_titlesWidth[i], textY, m_paint);
			// Advances one line height, which equals text height plus m_offset.
			textY += m_height / 3;
		}
		
		return true;
	}
}
