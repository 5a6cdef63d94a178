/* Stand-in for the Facebook Android SDK 3.x class com.facebook.Session (sign-in): only the members
 * the game calls. openActiveSession opens a session at once, with a new access token and without
 * a login screen, and reports each state change to the callback on the main Looper, as the SDK
 * does. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session m_activeSession;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final StatusCallback m_callback;
	private SessionState m_state = SessionState.CREATED;
	private String m_accessToken;

	private Session(StatusCallback callback)
	{
		m_callback = callback;
	}

	public static synchronized Session getActiveSession()
	{
		return m_activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback, List<String> permissions)
	{
		Session session = new Session(callback);
		synchronized (Session.class)
		{
			m_activeSession = session;
		}
		session.setState(SessionState.OPENED, UUID.randomUUID().toString());
		return session;
	}

	public synchronized boolean isOpened()
	{
		return m_state == SessionState.OPENED;
	}

	public synchronized String getAccessToken()
	{
		return m_accessToken;
	}

	public void closeAndClearTokenInformation()
	{
		setState(SessionState.CLOSED, null);
	}

	/** The stand-in opens sessions without a login activity, so no result is ever pending. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	private void setState(final SessionState state, String accessToken)
	{
		synchronized (this)
		{
			m_state = state;
			m_accessToken = accessToken;
		}
		if (m_callback != null)
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					m_callback.call(Session.this, state, null);
				}
			});
		}
	}
}
