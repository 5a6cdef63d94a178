/*
 * Wraps the AdX tracking SDK in static calls that catch exceptions and report each one to Flurry
 * as an error with its stack trace, so a tracking failure does not reach the caller.
 * getAdXConnectInstance stores the context that getAdXConnectEventInstance needs later; events
 * sent before that call are skipped.
 */
package com.evdarix.tq.utils;

import android.content.Context;

import com.AdX.tag.AdXConnect;

public class AdXUtil
{
	public static String AD_X_EVENT_REGISTRATION	    = "registration";
	public static String AD_X_EVENT_GAME_LAUNCH		    = "game_launch";
	public static String AD_X_EVENT_ENTER_ARENA		    = "enter_arena";
	public static String AD_X_USER_REACHED_LEVEL_2	    = "reached_level_2";
	public static String AD_X_DAY_1_RETENTION		    = "day_1_retention";
	public static String AD_X_DAY_7_RETENTION			= "day_7_retention";
	public static String AD_X_USER_BECAME_DEPOSITOR	    = "new_depositor";

	private static final String TAG       = "AdXUtil";
	
	private static Context		m_context;
	
	public static void getAdXConnectInstance(Context context, boolean isupdate, int loglevel)
	{
		try
		{
			// Stored before the SDK call, so later events are still attempted even if this call
			// throws.
			m_context = context;
			AdXConnect.getAdXConnectInstance(context, isupdate, loglevel);
		}
		catch(Exception e)
		{
			FlurryUtil.OnError(FlurryUtil.ERROR, "ADX: AdXConnect.getAdXConnectInstance : exception caught, stack trace: " + ExceptionUtil.GetStackTraceString(e), TAG);
		}
	}
	
	public static void getAdXConnectEventInstance(String event)
	{
		try
		{
			if(m_context != null)
				AdXConnect.getAdXConnectEventInstance(m_context, event, "", "");
		}
		catch(Exception e)
		{
			FlurryUtil.OnError(FlurryUtil.ERROR, "ADX: AdXConnect.getAdXConnectEventInstance : exception caught, stack trace: " + ExceptionUtil.GetStackTraceString(e), TAG);
		}
	}
}
