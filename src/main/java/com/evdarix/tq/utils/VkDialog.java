package com.evdarix.tq.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows VK's sign-in page and hands the redirect URL, which carries the access token, to its
 * listener.
 */
public class VkDialog extends Dialog
{
	public interface VkDialogListener
	{
		void onComplete(String url);
		void onError(String description);
	}
	
	// The redirect_uri of VKConnect's authorize URL.
	private static final String REDIRECT_URL = "http://api.vkontakte.ru/blank.html";
	
	private final String m_url;
	private final VkDialogListener m_listener;
	private WebView m_webView;
	
	public VkDialog(Context context, String url, VkDialogListener listener)
	{
		super(context);
		m_url = url;
		m_listener = listener;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_webView = new WebView(context);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(REDIRECT_URL))
				{
					// A refused sign-in comes back with error=... instead of the token.
					view.stopLoading();
					dismiss();
					if (url.contains("access_token="))
						m_listener.onComplete(url);
					else
						m_listener.onError(url);
				}
				else
				{
					super.onPageStarted(view, url, favicon);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (isShowing())
				{
					dismiss();
					m_listener.onError(description);
				}
			}
		});
		setContentView(m_webView);
	}
	
	/**
	 * The page is loaded on every show, since VKConnect shows the same dialog again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		m_webView.loadUrl(m_url);
	}
}
