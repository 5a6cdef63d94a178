/* Stand-in for the Facebook Android SDK 3.x class com.facebook.Settings: only publishInstallAsync
 * (install attribution, analytics), which does nothing here. */
package com.facebook;

import android.content.Context;

public final class Settings
{
	public static void publishInstallAsync(Context context, String applicationId)
	{
	}
}
