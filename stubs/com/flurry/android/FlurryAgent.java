/* Stand-in for the Flurry Analytics Android SDK class com.flurry.android.FlurryAgent: only the
 * members the game calls; every call does nothing and nothing is recorded or sent. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent
{
	public static void setLogLevel(int logLevel)
	{
	}

	public static void setLogEnabled(boolean enabled)
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
	}

	public static void onEndSession(Context context)
	{
	}

	public static void logEvent(String eventId)
	{
	}

	public static void logEvent(String eventId, boolean timed)
	{
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
	}

	public static void endTimedEvent(String eventId)
	{
	}

	public static void onError(String errorId, String message, String errorClass)
	{
	}
}
