/* Stand-in for the Facebook Android SDK 3.x class com.facebook.Response (a Graph API response):
 * the game only receives it as a parameter. */
package com.facebook;

public class Response
{
}
