/*
 * Runs a VK login and profile lookup. Connect shows a VkDialog on the OAuth authorize URL. When
 * the dialog reports its redirect URL through onComplete, the token and user id are parsed from
 * the URL fragment, OnLoginComplete fires, and a background thread fetches the profile and calls
 * OnComplete or OnError. m_listener, m_accessToken and m_userId are shared between these steps,
 * and RemoveListener drops the listener so later callbacks go nowhere.
 */
package com.evdarix.tq.utils;

import android.content.Context;

import com.evdarix.tq.R;
import com.evdarix.tq.protocol.SNType;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VKConnect implements VkDialog.VkDialogListener
{
    private final String m_errorMessage;
	private static final String TAG = "VKConnect";
	private Context m_context  = null;
	private SocialConnectListener m_listener = null; 
	private VkDialog m_vkDialog = null;
	private String m_accessToken;
	private String m_userId;
	private final String APP_ID = "YOUR_VK_APP_ID";
	private final String OAUTH_AUTHORIZE_URL = "https://api.vkontakte.ru/oauth/authorize?client_id="
		+ APP_ID +
		"&scope=wall&" +
		"redirect_uri=http://api.vkontakte.ru/blank.html&" +
		"display=touch&" +
		"response_type=token&scope=offline";
	/**
	 * The API base can be set through the tq.vk.api.url system property; otherwise the default URL
	 * is used.
	 */
	private String VK_API_URL = System.getProperty("tq.vk.api.url", "https://api.vkontakte.ru/method/");
	
	public VKConnect(Context context) 
	{
		m_context = context;
		// The message is resolved once here, and every failure path reports this same text rather
		// than the dialog's description.
		m_errorMessage = m_context.getResources().getString(R.string.vk_login_failed);
	}
	
	public void RemoveListener()
	{
		m_listener = null;
		if(m_vkDialog != null)
		{
			m_vkDialog.dismiss();
			m_vkDialog = null;
		}
	}
	
	public void Connect(SocialConnectListener listener)
	{
		m_listener  = listener;
		// The dialog is created on the first Connect and reused by later calls until
		// RemoveListener dismisses and clears it.
		if(m_vkDialog == null)
		{
			m_vkDialog = new VkDialog(m_context, OAUTH_AUTHORIZE_URL, this);
		}
		
		m_vkDialog.show();
	}

	@Override
	public void onComplete(String url)
	{
		getAccessToken(url);
		if(m_accessToken == null || m_userId == null)
		{
			if(m_listener != null)
			{
				m_listener.OnError(m_errorMessage);
			}
		}
		else
		{
			if(m_listener != null)
			{
				m_listener.OnLoginComplete();
			}
			// The profile request runs only after both the token and the user id are set, because
			// its URL embeds both.
			getUserInfo();
		}
	}

	@Override
	public void onError(String description)
	{
		if(m_listener != null)
		{
			m_listener.OnError(m_errorMessage);
		}
		
	}
	
	/**
	 * Expects access_token, expires_in and user_id as the first three &-separated fields after
	 * '#', in that order. For example, "…#access_token=abc&expires_in=0&user_id=42" yields the
	 * token "abc" and the user id "42".
	 */
	private String[] getAccessToken(String url)
	{
		String[] query = url.split("#");
		String[] params = query[1].split("&");
		params[0] = params[0].replace("access_token=", "");
		params[1] = params[1].replace("expires_in=", "");
		params[2] = params[2].replace("user_id=", "");
		fillTokenData(params);
		return params;
	}
	
	private void fillTokenData(String[] params)
	{
		if(params != null)
		{
			m_accessToken = params[0];
			m_userId = params[2];
		}
	}
	
	private void getUserInfo()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				String request = VK_API_URL + "getProfiles?uids=" + m_userId +
                "&fields=photo_medium" + "&access_token=" + m_accessToken;
				HttpClient client = new DefaultHttpClient();
				HttpGet httpRequest = new HttpGet(request);
				try 
				{
					HttpResponse response = client.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					if(entity != null)
					{
						String responseText = EntityUtils.toString(entity);
						try 
						{
							JSONObject jsonObj = new JSONObject(responseText);
							if(jsonObj.has("error"))
							{
								reportError();
							}
							else
							{
								JSONObject jElement = jsonObj.getJSONArray("response").getJSONObject(0);
								// With a null fallback, optString returns null when there is no
								// nickname, so the first and last name are joined instead.
								String fName = jElement.optString("nickname", null);
								if(fName == null)
									fName = jElement.getString("first_name") + " " + jElement.getString("last_name");
								String photoUrl = jElement.optString("photo_medium");
								if(photoUrl == null)
									photoUrl = "";
								
								// The listener is copied to a local first, so a RemoveListener on
								// the UI thread between the check and the call cannot null it
								// mid-use.
								SocialConnectListener listener = m_listener;
								if(listener != null)
								{
									listener.OnComplete(m_userId, fName, "", SNType.SNTypeEnum.VK, photoUrl, m_accessToken);
								}
							}
						} 
						catch (JSONException e) 
						{
							// A malformed response prints the trace and reports OnError.
							e.printStackTrace();
							reportError();
						}
						finally
						{
							// The entity is released whether parsing succeeded or threw.
							entity.consumeContent();
						}
					}
				} 
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
					reportError();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					reportError();
				}
				finally
				{
					// Each request gets its own client, so its connection manager is shut down on
					// every path.
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	private void reportError()
	{
		SocialConnectListener listener = m_listener;
		if(listener != null)
		{
			listener.OnError(m_errorMessage);
		}
	}
}
