/* Stand-in for the Facebook Android SDK 3.x enum com.facebook.SessionState (sign-in): the states
 * the stand-in Session goes through. */
package com.facebook;

public enum SessionState
{
	CREATED,
	OPENED,
	CLOSED
}
