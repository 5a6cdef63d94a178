package com.evdarix.tq.utils;

/**
 * Callbacks for a social network login. In VKConnect, OnLoginComplete fires before the profile
 * fetch, and OnComplete and profile errors arrive on a background thread.
 */
public interface SocialConnectListener
{
	/***
	 * Called Each time when social network 
	 * connection was succesful
	 * @param userId - social network user id
	 * @param name - user name
	 * @param email - user e-mail
	 * @param snType - ID of SNType
	 * @param photoUrl - url of profile picture
	 * @param accessToken - social network access token
	 */
	void OnComplete(String userId, String name, String email, 
					int snType, String photoUrl, String accessToken); 
	
	/***
	 * Called when connection
	 * to a specific SN was successfull
	 */
	void OnLoginComplete();

	/***
	 * Called each time
	 * when connection to
	 * specific SN failed / error
	 * @param error - error message
	 */
	void OnError(String error);
}
