/* Stand-in for the AdX tracking SDK class com.AdX.tag.AdXConnect (install and event tracking):
 * only the members the game calls; every call does nothing and nothing is sent. */
package com.AdX.tag;

import android.content.Context;

public class AdXConnect
{
	public static void getAdXConnectInstance(Context context, boolean isUpdate, int logLevel)
	{
	}

	public static void getAdXConnectEventInstance(Context context, String event, String data, String currency)
	{
	}
}
