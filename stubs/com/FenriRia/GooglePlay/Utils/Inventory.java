package com.FenriRia.GooglePlay.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for Google Play billing (see IabHelper): the owned SKUs and the details of
 * the products asked for.
 */
public class Inventory
{
	private final List<String> m_OwnedSkus;
	private final Map<String, SkuDetails> m_SkuDetails = new HashMap<String, SkuDetails>();

	Inventory(List<String> ownedSkus)
	{
		m_OwnedSkus = new ArrayList<String>(ownedSkus);
	}

	void addSkuDetails(SkuDetails details)
	{
		m_SkuDetails.put(details.getSku(), details);
	}

	public List<String> getAllOwnedSkus()
	{
		return m_OwnedSkus;
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return m_SkuDetails.get(sku);
	}
}
