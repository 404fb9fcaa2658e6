package com.FenriRia.GooglePlay.Utils;

/**
 * Part of the stand-in for Google Play billing (see IabHelper): a failed billing call.
 */
public class IabException extends Exception
{
	/**
	 * Holds only a message, where the library's exception carries an IabResult.
	 */
	public IabException(String message)
	{
		super(message);
	}
}
