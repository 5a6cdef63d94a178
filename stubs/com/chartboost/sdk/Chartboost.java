/* Stand-in for the Chartboost Android SDK 3.x class com.chartboost.sdk.Chartboost (ads): only the
 * members the game calls; every call does nothing and no ad is shown. */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost
{
	private static Chartboost m_sharedChartboost;

	public static synchronized Chartboost sharedChartboost()
	{
		if (m_sharedChartboost == null)
			m_sharedChartboost = new Chartboost();
		return m_sharedChartboost;
	}

	/** The SDK's last parameter is a ChartboostDelegate; the game passes null. */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate)
	{
	}

	public void startSession()
	{
	}

	public void onStart(Activity activity)
	{
	}

	public void onStop(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
	}
}
