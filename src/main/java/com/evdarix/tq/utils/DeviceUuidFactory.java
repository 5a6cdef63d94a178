package com.evdarix.tq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Ids for the guest (mobile) account: a stable one for this device and fresh ones.
 */
public class DeviceUuidFactory
{
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	
	private UUID m_uuid;
	
	/**
	 * The device id is made once, from ANDROID_ID when there is one or at random, and kept in the
	 * shared preferences from then on.
	 */
	public DeviceUuidFactory(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null)
		{
			m_uuid = UUID.fromString(id);
		}
		else
		{
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			m_uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
			prefs.edit().putString(PREFS_DEVICE_ID, m_uuid.toString()).commit();
		}
	}
	
	public UUID getDeviceUuid()
	{
		return m_uuid;
	}
	
	/**
	 * A new random id on every call.
	 */
	public UUID getGuid()
	{
		return UUID.randomUUID();
	}
}
