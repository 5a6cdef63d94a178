/*
 * Logs the user in with Facebook by opening the active session with email read permission, and
 * reports results to a SocialConnectListener. Once the session opens, it publishes an install and
 * signals OnLoginComplete, then asks for the user's profile asynchronously. It passes the id,
 * name, email, picture address and access token to OnComplete. After the profile callback the
 * session is closed and its token cleared, so each Connect is a one-shot login. ActivityCallback
 * must be forwarded from the activity's result handler so the login dialog's result reaches the
 * session. RemoveListener nulls the listener, and each listener call checks for null, so results
 * arriving after removal are dropped.
 */
package com.evdarix.tq.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evdarix.tq.R;
import com.evdarix.tq.protocol.SNType;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FBConnect
{
	protected final static long SLEEP_TIMEOUT  = 10000;
	private String m_errorMessage;	
	private SocialConnectListener m_listener;
	
	public void RemoveListener()
	{
		m_listener = null;
	}
	
	public void Connect(final Activity activity, final SocialConnectListener listener)
	{
		// Resolved once per Connect and reused by every error path below.
		m_errorMessage = activity.getApplicationContext().getResources().getString(R.string.facebook_login_failed);
		
	    m_listener = listener;
	    
        final String[] PERMISSION_ARRAY_READ = new String[] { "email" };
        
        final List<String>permissionList = Arrays.asList(PERMISSION_ARRAY_READ);

		Session.StatusCallback statusCallback = new Session.StatusCallback()
        {
			@Override
            public void call(final Session session, SessionState state, Exception exception)
            {
                // An exception reports an error but does not end the callback; if the session is
                // still open, the login flow below runs as well.
                if(exception != null && m_listener != null)
                {
                	m_listener.OnError(m_errorMessage);
                }
                if (session != null && session.isOpened())
                {
                	FBConnect.PublishInstall(activity.getApplicationContext());
                	
                	// OnLoginComplete fires before the user data arrives. OnComplete follows later
                	// from the async request, or OnError if no user comes back.
                	if(m_listener != null)
                		m_listener.OnLoginComplete();
                	
                	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
                	{
                        @Override
                        public void onCompleted(GraphUser user, Response response) throws FacebookError
                        {
                            // With no user, an error is reported and the session is closed.
                            if (user != null)
                            {
                            	try
                            	{
                            		JSONObject jsonObject = user.getInnerJSONObject();
                	            	
                	            	String nickName = jsonObject.optString("id");
                	            	String realName = jsonObject.optString("name");
                	            	String mailName = jsonObject.optString("email");
                	            	
                	            	// The picture address is built from the id field, not from the
                	            	// name.
                	            	String imageAddress = "http://graph.facebook.com/" + nickName + "/picture?type=normal";
                	            	                	            	
                	            	if(m_listener != null)
                	            		m_listener.OnComplete(nickName, realName, mailName, SNType.SNTypeEnum.FACEBOOK, imageAddress, session.getAccessToken());
                            	}
                            	catch(Exception e)
                            	{
                            		if(m_listener != null)
                		            	m_listener.OnError(m_errorMessage);      
                            	}
                            	
                        		// This runs even when building the result failed, so once a user
                        		// is returned the session is closed and its token cleared. Here
                        		// the close happens on a new thread, while the no-user branch
                        		// closes on the callback thread.
                        		Thread thread = new Thread(new Runnable(){
      	                	          public void run()
      	                	          {
      	                	        	session.closeAndClearTokenInformation();
      	                	          }
      	                	        });
      	                	    thread.start();
                            }
                            else
                            {
                            	if(m_listener != null)
                            		m_listener.OnError(m_errorMessage);
                            	session.closeAndClearTokenInformation();
                            }
                        }
                    });
                }                
            }
        };
        
        // Passing true allows the login UI to appear; the callback above receives each change of
        // session state.
        Session.openActiveSession(activity, true, statusCallback, permissionList); 
	}
	
	public static void ActivityCallback(Activity activity, int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
        // With no active session, the activity result is dropped.
        if (session != null)
        	session.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public static void PublishInstall(Context context)
	{
		Settings.publishInstallAsync(context, context.getResources().getString(R.string.app_id));
	}
}
