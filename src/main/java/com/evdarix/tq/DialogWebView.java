package com.evdarix.tq;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of webview_dialog_layout, in which HelpDialog shows the help pages.
 */
public class DialogWebView extends WebView
{
	public DialogWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
