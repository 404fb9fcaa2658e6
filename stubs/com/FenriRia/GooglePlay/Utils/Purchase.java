package com.FenriRia.GooglePlay.Utils;

/**
 * Part of the stand-in for Google Play billing (see IabHelper): a completed purchase.
 */
public class Purchase
{
	private final String m_Sku;

	public Purchase(String sku)
	{
		m_Sku = sku;
	}

	public String getSku()
	{
		return m_Sku;
	}
}
