package com.TorreVo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.DalveLix.Utils.Utils;
import com.unity3d.player.UnityPlayer;

public class TorreVoController implements Runnable {
	/**
	 * Marks links that carry a command for Unity. HandleCommand strips this prefix before
	 * forwarding, while triggerCommand keeps it in the string it sends.
	 */
	private static final String CALLBACK_KEY = "jcallback://";
	private static final String TAG = "TorreVo";
	private Dialog m_Dialog;
	private WebView m_WebView;
	/**
	 * The base URL given to LoadUrl. The close button, the back key and Reload all return here
	 * with a gate suffix appended.
	 */
	private String m_URL;
	/**
	 * Updated on each main-view page start. IsOwnPage and the back key compare it against m_URL.
	 */
	private String m_CurrentUrl;
	private ImageButton m_DialogButton;
	private TorreVoJs m_TorreVoJs;
	/**
	 * Sent to Unity when back is pressed on the base page. setBackCommand replaces it on the UI
	 * thread.
	 */
	private String m_BackCommand = "command/Close";

	/**
	 * Exposed to page scripts as "TorreVo". Its annotated methods are called on a WebView
	 * background thread, so any change to a view is posted with runOnUiThread.
	 */
	class TorreVoJs {
		private TorreVoController m_WebViewController;
		private String m_Html;

		public TorreVoJs(TorreVoController controller) {
			m_WebViewController = controller;
		}

		/**
		 * Returns the HTML last passed to setHTML, or null before any call.
		 */
		public String GetHTML() {
			return m_Html;
		}

		@JavascriptInterface
		public void hideCloseButton() {
			if (!IsOwnPage()) {
				return;
			}
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					m_DialogButton.setVisibility(View.INVISIBLE);
				}
			});
		}

		/**
		 * Not gated by IsOwnPage, so any page can call it; it always answers true.
		 */
		@JavascriptInterface
		public boolean isWithinUnity() {
			return true;
		}

		@JavascriptInterface
		public void setBackCommand(final String command) {
			if (!IsOwnPage()) {
				return;
			}
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// For example, setBackCommand("Exit") makes the back key send "command/Exit".
					m_BackCommand = "command/" + command;
				}
			});
		}

		@JavascriptInterface
		public void setCloseCommand(final String command) {
			if (!IsOwnPage()) {
				return;
			}
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Replaces the listener set in run, so the button no longer reloads the base
					// URL. It sends, for example, "command/Done" and then hides itself.
					m_DialogButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							UnitySendCommand("command/" + command);
							m_DialogButton.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
		}

		@JavascriptInterface
		public void setHTML(String html) {
			if (!IsOwnPage()) {
				return;
			}
			// Stored before ContinueOnPageFinished reads it back through GetHTML on this same
			// bridge thread.
			m_Html = html;

			if (m_WebViewController != null) {
				m_WebViewController.ContinueOnPageFinished();
			}
		}

		@JavascriptInterface
		public void showCloseButton() {
			if (!IsOwnPage()) {
				return;
			}
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					m_DialogButton.setVisibility(View.VISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void triggerCommand(String command) {
			if (!IsOwnPage()) {
				return;
			}
			UnitySendCommand(CALLBACK_KEY + "command/" + command);
		}

		@JavascriptInterface
		public void zoomOut() {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// zoomOut returns false once the view cannot zoom out further, so the empty
					// loop runs until the minimum scale is reached.
					while (m_WebViewController.m_WebView.zoomOut()) {
					}
				}
			});
		}
	};

	/**
	 * The Unity GameObject that receives HandleCommand messages. Open sets it and Close clears it.
	 */
	private String m_CallbackObjectName;

	/**
	 * The dismissal is posted to the UI thread, but the fields below are cleared at once on the
	 * calling thread. Runnables already queued therefore check m_WebView for null.
	 */
	public void Close() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_Dialog != null) {
					m_Dialog.hide();
					m_Dialog.dismiss();
					m_Dialog = null;
				}
			}
		});

		Utils.ShowSpinner(false, false, m_CallbackObjectName);
		// Must come before the fields are cleared, because UnitySendCommand reads
		// m_CallbackObjectName.
		UnitySendCommand("command/WebViewClosed");

		m_WebView = null;
		m_CallbackObjectName = null;
		m_URL = null;
		m_TorreVoJs = null;
	}

	/**
	 * Reached from setHTML on the bridge thread. The marker may appear anywhere in the HTML.
	 * Either way the spinner is hidden, and Unity gets WebViewLoaded or WebViewError.
	 */
	public void ContinueOnPageFinished() {
		String html = m_TorreVoJs.GetHTML();

		if (html.contains("<!-- OK -->")) {
			// VALID. Show.
			Utils.ShowSpinner(false, false, m_CallbackObjectName);
			UnitySendCommand("command/WebViewLoaded");
			Show();
		} else {
			Utils.ShowSpinner(false, false, m_CallbackObjectName);
			UnitySendCommand("command/WebViewError");
		}
	}

	public void ExecuteJavascript(final String javascript) {
		// A string without the javascript: scheme is logged and dropped. With it, loadUrl runs the
		// script in the current page.
		if (!javascript.contains("javascript:")) {
			Log.e(TAG,
					"Javascript string to execute must start with 'javascript:'");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Close may have run since this was queued.
				if (m_WebView != null) {
					m_WebView.loadUrl(javascript);
				}
			}
		});
	}

	/**
	 * Returns only the suffix and callers append it. "page?a=1" gets "&gate=no", while "page" gets
	 * "?gate=no".
	 */
	public String GetNoAgeGateString(String url) {
		if (url.contains("?")) {
			return "&gate=no";
		} else {
			return "?gate=no";
		}
	}

	public boolean HandleCommand(WebView webView, String url) {
		final boolean jCallback = url.startsWith(CALLBACK_KEY);

		if (jCallback) {
			url = url.substring(CALLBACK_KEY.length());
			if (IsOwnPage()) {
				UnitySendCommand(url);
			}
			return true;
		}

		return false;
	}

	/**
	 * True while the main view shows a page on the loaded URL's host. Pages elsewhere, such as
	 * those a popup opens, may not use the bridge or callback links.
	 */
	public boolean IsOwnPage() {
		// The host comparison ignores case. The result is false when either URL is unset, for
		// example before LoadUrl or after Close.
		String host = m_URL == null ? null : Uri.parse(m_URL).getHost();
		return host != null && m_CurrentUrl != null && host.equalsIgnoreCase(Uri.parse(m_CurrentUrl).getHost());
	}

	public void Hide() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_Dialog.hide();
			}
		});
	}

	public void LoadUrl(final String url) {
		// Both fields are set together so IsOwnPage holds at once, before onPageStarted fires.
		m_URL = url;
		m_CurrentUrl = url;
		Utils.ShowSpinner(false, false, null);
		Utils.ShowSpinner(true, false, m_CallbackObjectName);

		// If Open was called first from the same thread, run is queued ahead of this runnable, so
		// m_WebView already exists when it runs.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_WebView != null) {
					m_WebView.stopLoading();
					m_WebView.loadUrl(url);
				}
			}
		});			
	}

	public void OnPageFinished(WebView view, String url) {
		// Need to wait for html to be loaded and injected into to webview. If valid all thru javascript interface then continue.
	}

	public void Open(String callbackObjectName) {
		m_CallbackObjectName = callbackObjectName;
		// Posts this controller itself. run builds the dialog but does not show it; Show does that
		// later.
		UnityPlayer.currentActivity.runOnUiThread(this);
	}

	public void Reload() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (m_WebView != null) {
					m_WebView.stopLoading();
					m_WebView.loadUrl(m_URL + GetNoAgeGateString(m_URL));
					m_DialogButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void Show() {
		if (m_Dialog != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					m_Dialog.show();
				}
			});
		}
	}

	public void UnitySendCommand(String command) {
		UnityPlayer.UnitySendMessage(m_CallbackObjectName, "HandleCommand",
				command);
	}

	/**
	 * Runs on the UI thread via Open. The layout, views and drawable are looked up by resource
	 * name at runtime.
	 */
	public void run() {
		WindowManager.LayoutParams params;
		int id;

		m_Dialog = new Dialog(UnityPlayer.currentActivity);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		params = new WindowManager.LayoutParams();
		params.copyFrom(m_Dialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		}

		id = UnityPlayer.currentActivity.getResources().getIdentifier(
				"unitywebviewtheme", "layout",
				UnityPlayer.currentActivity.getPackageName());
		m_Dialog.setContentView(id);

		id = UnityPlayer.currentActivity.getResources().getIdentifier(
				"torrevo", "id",
				UnityPlayer.currentActivity.getPackageName());
		m_WebView = (WebView) m_Dialog.findViewById(id);

		id = UnityPlayer.currentActivity.getResources().getIdentifier(
				"webview_btnClose", "id",
				UnityPlayer.currentActivity.getPackageName());
		m_DialogButton = (ImageButton) m_Dialog.findViewById(id);

		id = UnityPlayer.currentActivity
				.getResources()
				.getIdentifier("webview_image_button_selector", "layout",
						UnityPlayer.currentActivity.getPackageName());
		Drawable d = UnityPlayer.currentActivity.getResources().getDrawable(id);
		m_DialogButton.setImageDrawable(d);

		// The default close action reloads the base URL with the gate suffix. setCloseCommand may
		// replace this listener.
		m_DialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_WebView.stopLoading();
				m_WebView.loadUrl(m_URL + GetNoAgeGateString(m_URL));
				m_DialogButton.setVisibility(View.INVISIBLE);				
			}
		});
		
		m_DialogButton.setVisibility(View.INVISIBLE);

		m_WebView.getSettings().setJavaScriptEnabled(true);
		// With multiple windows on, target=_blank links and window.open go through onCreateWindow
		// below.
		m_WebView.getSettings().setSupportMultipleWindows(true);

		m_TorreVoJs = new TorreVoJs(this);
		// Registered here in run, which runs before LoadUrl's first load, so the bridge exists
		// when the page's scripts run.
		m_WebView.addJavascriptInterface(m_TorreVoJs, "TorreVo");

		m_WebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(TAG, cm.message());

				return true;
			}

			@SuppressLint("NewApi")
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean userGesture, Message resultMsg) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN;

					UnityPlayer.currentActivity.getWindow().getDecorView()
							.setSystemUiVisibility(flags);
				}

				// This popup is never displayed. On its first page start it hands the URL to the
				// main view, destroys itself and shows the close button. The main view then leaves
				// the base host, so IsOwnPage turns false.
				WebView popup = new WebView(UnityPlayer.currentActivity);
				popup.setWebViewClient(new WebViewClient() {

					public void onPageStarted(final WebView view,
							final String url, Bitmap bitmap) {						
						// Show our button when a popup opens, load the popup url in the main view and destroy the popup.
						m_DialogButton.setVisibility(View.VISIBLE);
						m_WebView.stopLoading();
						m_WebView.loadUrl(url);
						view.destroy();
					}
				});

				((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
				// Handing the popup through the transport lets the WebView send the new window's
				// navigation to it. Returning true reports that the window was created.
				resultMsg.sendToTarget();
				return true;
			}
		});

		m_WebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The dialog is not shown here; loading is confirmed only when the page calls
				// setHTML.
				OnPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap) {
				// Recorded at each start, including redirects, so IsOwnPage and the back key
				// follow the page being loaded.
				m_CurrentUrl = url;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only notifies Unity; the dialog stays as it is.
				UnitySendCommand("command/WebViewError");
			}
			
			@Override
		    public void onScaleChanged(WebView view, float oldScale, float newScale) {
		        Log.d(TAG, "Scale Change: " + oldScale + " " + newScale);
		    }

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return HandleCommand(webView, url);
			}
		});

		m_WebView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// A substring test. For base "page", the URL "page?gate=no" still counts as
					// the base page and sends m_BackCommand, while any other page returns to the
					// base URL.
					if (m_CurrentUrl.contains(m_URL)){
						UnitySendCommand(m_BackCommand);
					} else {
						m_DialogButton.setVisibility(View.INVISIBLE);
						m_WebView.stopLoading();
						m_WebView.loadUrl(m_URL + GetNoAgeGateString(m_URL));	
					}
					
					// Consumes only ACTION_DOWN, so the activity never acts on that back press
					// itself.
					return true;
				}

				return false;
			}
		});

		m_Dialog.getWindow().setAttributes(params);
		m_WebView.getSettings().setSaveFormData(false);
		m_WebView.getSettings().setLoadWithOverviewMode(true);
		m_WebView.getSettings().setUseWideViewPort(true);

		m_WebView.getSettings().setBuiltInZoomControls(false);
		m_WebView.getSettings().setSupportZoom(false);
		// A scale of 0 leaves the default to the WebView. Together with overview mode and the wide
		// viewport, this fits the page to the screen width.
		m_WebView.setInitialScale(0);
	}

}
