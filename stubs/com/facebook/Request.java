/* Stand-in for the Facebook Android SDK 3.x class com.facebook.Request (Graph API requests): only
 * the "me" request the game calls. It answers on the main Looper, as the SDK does, with the
 * stand-in's one account (id, name, email) while the session is open, and with no user
 * otherwise. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private static final String USER_ID    = "100000000000001";
	private static final String USER_NAME  = "Stand-in User";
	private static final String USER_EMAIL = "standin.user@example.com";

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				GraphUser user = null;
				if (session != null && session.isOpened())
				{
					final JSONObject json = new JSONObject();
					try
					{
						json.put("id", USER_ID).put("name", USER_NAME).put("email", USER_EMAIL);
					}
					catch (JSONException e)
					{
						throw new IllegalStateException(e);
					}
					user = new GraphUser()
					{
						@Override
						public JSONObject getInnerJSONObject()
						{
							return json;
						}
					};
				}
				callback.onCompleted(user, new Response());
			}
		});
	}
}
