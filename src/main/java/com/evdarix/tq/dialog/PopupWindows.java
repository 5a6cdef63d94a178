package com.evdarix.tq.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the game's pop-ups (the quick action menu and the tutorial window) around one
 * PopupWindow.
 */
public class PopupWindows
{
	protected PopupWindow m_window;

	public PopupWindows(Context context)
	{
		m_window = new PopupWindow(context);
	}

	/**
	 * Readies the window just before it is shown: transparent background, sized to its content,
	 * focusable and closed by a touch outside it.
	 */
	protected void preShow()
	{
		m_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		m_window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		m_window.setTouchable(true);
		m_window.setFocusable(true);
		m_window.setOutsideTouchable(true);
	}

	public void setContentView(View root)
	{
		m_window.setContentView(root);
	}

	public void dismiss()
	{
		m_window.dismiss();
	}
}
