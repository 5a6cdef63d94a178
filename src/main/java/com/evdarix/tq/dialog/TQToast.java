package com.evdarix.tq.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.evdarix.tq.MediaManager;
import com.evdarix.tq.R;
import com.evdarix.tq.consts.Fonts;

/**
 * The one game toast: a single message on screen at a time, with an optional sound.
 */
public class TQToast
{
	private static Context		m_context	= null;
	private static Toast		m_toast		= null;
	private static TQTextView	m_textView	= null;

	public static void Init(Context context)
	{
		m_context = context;
	}

	/**
	 * Replaces any toast on screen. soundResId is a R.raw sound, or -1 for none.
	 */
	public static void Show(CharSequence text, int soundResId)
	{
		cancel();
		
		// A new view each time: the cancelled toast may still hold the previous one.
		Resources resources = m_context.getResources();
		m_textView = new TQTextView(m_context);
		int padding = resources.getDimensionPixelSize(R.dimen.toast_padding);
		m_textView.setPadding(padding, padding, padding, padding);
		m_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toast_text_size));
		m_textView.setTypeface(Fonts.BOLD_CONDENSED);
		m_textView.setTextColor(Color.WHITE);
		m_textView.setGravity(Gravity.CENTER);
		m_textView.setBackgroundResource(R.drawable.quick_action_background);
		m_textView.setText(text);
		
		m_toast = new Toast(m_context);
		m_toast.setView(m_textView);
		m_toast.setDuration(Toast.LENGTH_LONG);
		m_toast.show();
		
		MediaManager.GetInstance().PlaySound(soundResId, false, null, true);
	}

	/**
	 * Rewrites the text of the toast on screen without showing it again.
	 */
	public static void UpdateText(CharSequence text)
	{
		if (m_textView != null)
			m_textView.setText(text);
	}

	public static boolean IsShown()
	{
		return m_textView != null && m_textView.isShown();
	}

	public static void cancel()
	{
		if (m_toast != null)
		{
			m_toast.cancel();
			m_toast = null;
			m_textView = null;
		}
	}
}
