/* Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphUser: only the
 * member the game calls. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser
{
	JSONObject getInnerJSONObject();
}
