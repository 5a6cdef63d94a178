/* Stand-in for the Facebook Android SDK class com.facebook.android.FacebookError: an unchecked
 * error, as in the SDK; the game only names it in a throws clause. */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
}
