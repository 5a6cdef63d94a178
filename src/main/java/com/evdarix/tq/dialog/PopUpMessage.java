/*
 * Draws a floating text pop-up that rises and fades with each Update, optionally in two parts with
 * different sizes and colors. Init sets the text, color and position and restarts the fade. Update
 * lowers the alpha and raises the offset. Draw paints the text at m_y minus that offset while the
 * alpha is above zero. One instance can be reused by calling Init again.
 */
package com.evdarix.tq.dialog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evdarix.tq.consts.Consts;
import com.evdarix.tq.consts.Fonts;

public class PopUpMessage {

	private Paint m_paint = new Paint();
	private String m_popUpMessage;
	private String m_popUpMessage2;

	private int m_alpha;
	private int m_xPos;
	/**
	 * The baseline of the first part. m_y2, the second part's baseline, is derived from it.
	 */
	private int m_y;
	private int m_yOffset;

	private Paint m_paint2;
	private int m_xPos2;
	private int m_y2;

	public PopUpMessage(int y) {
		m_paint.setAntiAlias(true);
		m_paint.setTypeface(Fonts.BOLD_CONDENSED);
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setShadowLayer(2.0f, 1, 1, Color.BLACK);

		m_y = y;
	}

	public void Init(int xPos, int yOffset, String message, int color) {
		m_popUpMessage = message;
		m_paint.setColor(color);
		m_paint.setTextSize(Consts.ATTACK_DIALOG_POP_UP_TEXT_SIZE);
		m_alpha = 255;
		m_paint.setAlpha(m_alpha);

		m_xPos = xPos;

		m_yOffset = yOffset;
		m_popUpMessage2 = null;
	}

	public void Init(int xPos, int yOffset, String message, int color,
			String message2, int color2, float scaleTextSizeFactor) {
		Init(xPos, yOffset, message, color);

		m_popUpMessage2 = message2;

		float size = m_paint.measureText(message);
		if (m_paint2 == null) {
			// Created once by copying m_paint, so it inherits the typeface, shadow and centered
			// alignment. Later calls reuse it.
			m_paint2 = new Paint(m_paint);
		}
		m_paint2.setColor(color2);
		m_paint2.setTextSize(Consts.ATTACK_DIALOG_POP_UP_TEXT_SIZE
				* scaleTextSizeFactor);
		m_paint2.setAlpha(m_alpha);
		float size2 = m_paint2.measureText(message2);

		// Places the two parts side by side as centers. For example, xPos 200 with widths 60 and 40
		// gives 180 and 230.
		m_xPos = (int) (xPos - size2 / 2);
		m_xPos2 = (int) (xPos + size / 2);

		// Moves the second part's baseline up by half the size difference. For example, sizes 40
		// and 20 give m_y - 10.
		m_y2 = (int) (m_y - (m_paint.getTextSize() - m_paint2.getTextSize()) / 2);
	}

	public void ScaleTextSize(float scaleTextSizeFactor) {
		// This multiplies the current size, so repeated calls compound. The next Init restores the
		// first part's base size.
		m_paint.setTextSize(m_paint.getTextSize() * scaleTextSizeFactor);
		if (m_paint2 != null) {
			m_paint2.setTextSize(m_paint2.getTextSize() * scaleTextSizeFactor);
			m_y2 = (int) (m_y - (m_paint.getTextSize() - m_paint2.getTextSize()) / 2);
		}
	}

	public void SetColor(int color) {
		m_paint.setColor(color);
	}

	public void Update(long dt) {
		// The fade steps once per call and does not depend on elapsed time. From 255, the 39th
		// call reaches 99, which is at or below 100, so the text is hidden at that point instead
		// of fading further.
		m_alpha -= 4;
		if (m_alpha <= 100) {
			m_alpha = 0;
			m_popUpMessage = "";
			m_popUpMessage2 = "";
		}
		m_paint.setAlpha(m_alpha);
		m_yOffset += 2;
	}

	public int GetYOffset() {
		return m_yOffset;
	}

	public boolean IsVisible() {
		return (m_alpha > 0);
	}

	public void Draw(Canvas c) {
		if (m_alpha > 0) {
			c.drawText(m_popUpMessage, m_xPos, m_y - m_yOffset, m_paint);

			if (m_popUpMessage2 != null) {
				// The second paint's alpha is synced here because Update only changes m_paint.
				m_paint2.setAlpha(m_alpha);
				c.drawText(m_popUpMessage2, m_xPos2, m_y2 - m_yOffset, m_paint2);
			}
		}
	}
}
