/*
 * Checks three plug-ins by the messages they send to Unity. URLs delivered to the running launcher
 * activity reach the object registered with BudgeUnityInterface. NativePopup turns buttons and
 * list items into indexes or a cancel. NetworkReachability reports each connectivity broadcast as
 * reachable or not.
 */
package com.DalveLix;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.Core.CustomUnityPlayerActivity;
import com.Core.UnityHost;
import com.DalveLix.NativePopup.NativePopup;
import com.DalveLix.NetworkReachability.NetworkReachability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DalveLixPluginsTest
{
	@Test
	public void urlsThatReachTheRunningActivityGoToTheRegisteredObject()
	{
		ActivityController<CustomUnityPlayerActivity> launcher = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open/level3"));
		// This link arrives before any object is registered and is not delivered; after
		// registration, an intent with no data is dropped too, so the single message comes from
		// the last link.
		launcher.newIntent(link);
		BudgeUnityInterface.RegisterCallback("Links");
		launcher.newIntent(new Intent(Intent.ACTION_VIEW));
		launcher.newIntent(link);
		assertEquals(Arrays.asList("Links.OnOpenUrl(mygame://open/level3)"), UnityHost.messages());
	}

	private static AlertDialog popup(String others)
	{
		// The labels of the other buttons are split on the "," passed as the separator.
		NativePopup.ShowPopup("Title", "Text", "Cancel", others, ",", "Popup");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void popupButtonsAndListItemsSendTheirIndexAndCancelSendsCancel()
	{
		UnityHost.start();
		// With one other label, that button sits in the positive slot and reports index 0.
		AlertDialog one = popup("OK");
		one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets whatever the click queued on the main thread run before the dialog is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(one.isShowing());

		// With two labels, the neutral button carries the second one, index 1.
		popup("Yes,Maybe").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Three labels turn into a list; clicking the item at position 2 sends index 2 and closes
		// the dialog.
		AlertDialog list = popup("Red,Green,Blue");
		ListView items = (ListView) shadowOf(list).getView();
		items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isShowing());

		// The negative button and cancelling the dialog both send OnNativePopupCancel(0).
		popup("OK").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		popup("OK").cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Popup.OnNativePopupOtherButton(0)", "Popup.OnNativePopupOtherButton(1)",
				"Popup.OnNativePopupOtherButton(2)", "Popup.OnNativePopupCancel(0)", "Popup.OnNativePopupCancel(0)"), UnityHost.messages());
	}

	@Test
	public void connectivityBroadcastsReportWhetherTheInternetIsReachable()
	{
		CustomUnityPlayerActivity activity = UnityHost.start();
		NetworkReachability.InitializeReachabilityWrapper("Network");
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Without EXTRA_NO_CONNECTIVITY the internet counts as reachable, and with it set true as
		// not reachable; idling delivers both broadcasts in order.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Network.InternetIsReachableCallback(true)", "Network.InternetIsReachableCallback(false)"), UnityHost.messages());
	}
}
