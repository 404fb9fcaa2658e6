package com.FenriRia.GooglePlay.Utils;

/**
 * Part of the stand-in for Google Play billing (see IabHelper): one product of the store's
 * catalogue.
 */
public class SkuDetails
{
	private final String m_Sku;
	private final String m_Title;
	private final String m_Description;
	private final String m_Currency;
	private final String m_Price;

	public SkuDetails(String sku, String title, String description, String currency, String price)
	{
		m_Sku = sku;
		m_Title = title;
		m_Description = description;
		m_Currency = currency;
		m_Price = price;
	}

	public String getSku()
	{
		return m_Sku;
	}

	public String getTitle()
	{
		return m_Title;
	}

	public String getDescription()
	{
		return m_Description;
	}

	public String getCurrency()
	{
		return m_Currency;
	}

	public String getPrice()
	{
		return m_Price;
	}
}
