/*
 * Shows a full-screen dialog holding a web view that loads a URL requested from Unity. ShowWebView
 * sets a static open flag, stores the activity and URL in a new instance, and posts run() to the
 * UI thread. run() builds the dialog from layout and id resources looked up by name, wires the
 * close button, loads the URL and applies immersive system-UI flags. The close button and the
 * dismiss listener both clear the flag so a later call can open a new dialog. JellyBeanFunctions
 * holds the flag-setting calls used on JELLY_BEAN and later, including a listener that re-applies
 * them.
 */
package com.DalveLix.NativeWebView;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

public class NativeWebViewController implements Runnable
{
	/**
	 * Static, so it is shared by every instance; it is set before the dialog is posted and cleared
	 * only when the dialog closes, so calls made in between are ignored.
	 */
	private static Boolean m_WebViewOpened = false;
	private Context m_Context;
	private String m_URL;

	public static void ShowWebView(String url)
	{
		if (!m_WebViewOpened)
		{
			m_WebViewOpened = true;
			NativeWebViewController nativeWebView = new NativeWebViewController();
			nativeWebView.Init(UnityPlayer.currentActivity, url);
			// Init must come first because run() reads m_Context and m_URL; the dialog and its
			// views are built on the UI thread.
			UnityPlayer.currentActivity.runOnUiThread(nativeWebView);
		}
	}

	public void Init(Context context, String url)
	{
		m_Context = context;
		m_URL = url;
	}

	@Override
	@SuppressLint("NewApi")
	public void run()
	{
		final Dialog dialog = new Dialog(m_Context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The copied attributes are widened to fill the screen here but are applied only after the
		// content view and URL are set.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dialog.getWindow().getAttributes());
	    params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;

		// getIdentifier resolves the layout by name at runtime and returns 0 when no such resource
		// exists.
		dialog.setContentView(m_Context.getResources().getIdentifier
				("webviewtheme", "layout", m_Context.getPackageName()));

		// The immersive-sticky flag exists only from KITKAT on, so older devices skip this block.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			dialog.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		ImageButton btnClose = (ImageButton) dialog.findViewById(m_Context.getResources().getIdentifier("webview_btnClose", "id", m_Context.getPackageName()));
		int imageResource = m_Context.getResources().getIdentifier ("webview_image_button_selector", "layout", m_Context.getPackageName());
		Drawable image = m_Context.getResources().getDrawable(imageResource);
		btnClose.setImageDrawable (image);

		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
				{
					dialog.getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}

				// Cleared here as well as in the dismiss listener, so closing by the button
				// re-enables ShowWebView even before onDismiss runs.
				m_WebViewOpened = false;
				dialog.dismiss();
			}
		});

		final WebView webView = (WebView) dialog.findViewById(m_Context.getResources().getIdentifier("webview", "id", m_Context.getPackageName()));

		webView.getSettings().setJavaScriptEnabled(true);

		// Returning false lets this web view load every followed link itself instead of handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url)
			{
				return false;
			}
		});

		webView.loadUrl(m_URL);

		// Applied after setContentView, so the MATCH_PARENT width and height take effect on the
		// finished window.
		dialog.getWindow().setAttributes(params);

		// JELLY_BEAN and later use a wide viewport and immersive flags on both the web view and
		// the decor view; older devices get far zoom, zoom controls and FLAG_FULLSCREEN instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			webView.getSettings().setUseWideViewPort(true);
			JellyBeanFunctions.SetFullScreenMode(webView);
			JellyBeanFunctions.AddListener(dialog);
			JellyBeanFunctions.HideStatusBar(dialog);
		}
		else
		{
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.getSettings().setBuiltInZoomControls(true);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Covers dismissals that do not go through the close button, such as the back key, so the
		// open flag never stays set after the dialog is gone.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				m_WebViewOpened = false;
			}
		});
	
		dialog.show();
	}

	static class JellyBeanFunctions
	{
		@SuppressLint("NewApi")
		public static void SetFullScreenMode(WebView webView)
		{
			webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
										  View.SYSTEM_UI_FLAG_FULLSCREEN |
										  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
										  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		@SuppressLint("NewApi")
		public static void HideStatusBar(final Dialog dialog)
		{
			dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		/**
		 * Each system-UI visibility change, for example bars shown by a swipe, sets the
		 * full-screen flags again so the dialog returns to immersive mode.
		 */
		@SuppressLint("NewApi")
		public static void AddListener(final Dialog dialog)
		{
			dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);	
				}
			});
		}
	}
}
