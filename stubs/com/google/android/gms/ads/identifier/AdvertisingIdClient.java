package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Play services advertising id client, an ad service that is not rebuilt here:
 * the id is one random UUID made once per process.
 */
public class AdvertisingIdClient
{
	private static final Info INFO = new Info(UUID.randomUUID().toString());

	/**
	 * Unlike Play services, this never blocks or throws.
	 */
	public static Info getAdvertisingIdInfo(Context context)
	{
		return INFO;
	}

	public static class Info
	{
		private final String m_Id;

		Info(String id)
		{
			m_Id = id;
		}

		public String getId()
		{
			return m_Id;
		}
	}
}
