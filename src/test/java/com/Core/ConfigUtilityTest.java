/*
 * Checks that ConfigUtility reads typed values from the application's manifest meta-data. Values
 * added after an earlier read are still found, so the meta-data is looked up on each call rather
 * than kept from the first one.
 */
package com.Core;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilityTest
{
	@Test
	public void valuesComeFromTheApplicationMetaData()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();
		assertEquals("com.Core.sharing", ConfigUtility.GetStringForKey("AUTHORITIES"));

		// Values put into this mutable package info are what the package manager hands out, so
		// later reads see them.
		Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.Core").applicationInfo.metaData;
		metaData.putBoolean("UseCloud", true);
		metaData.putFloat("Volume", 0.5f);
		metaData.putInt("Lives", 3);
		assertTrue(ConfigUtility.GetBoolForKey("UseCloud"));
		assertEquals(0.5f, ConfigUtility.GetFloatForKey("Volume"), 0f);
		assertEquals(3, ConfigUtility.GetIntForKey("Lives"));
	}
}
