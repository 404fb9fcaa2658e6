/*
 * Shows a full-screen dialog holding a WebView over the Unity activity and reports what happens in
 * it to a named Unity object as command strings. Open stores its arguments and posts run to the UI
 * thread, which builds the dialog and starts loading the page. Once a page finishes, injected
 * script sends its markup back through the HTMLOUT bridge, and ContinueOnPageFinished then shows
 * the dialog or reports an error. Links that start with the callback prefix, the close button and
 * the back key are all turned into commands for Unity rather than acting on the dialog directly.
 */
package com.LorsaRex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

public class MoreAppsWebViewController implements Runnable {

	private String m_CallbackObjectName;
	private String m_URL;

	private WebView m_WebView;
	private Dialog m_Dialog;
	
	private static final String CALLBACK_KEY = "jcallback://";
	
	private boolean m_WebViewCaching;
	
	public MoreAppsWebViewController() {	

	}
	
	/**
	 * These fields are read later by run on the UI thread, so they must be set before the post.
	 */
	public void Open(String _eventObjectName, String URL, boolean WebViewCaching) {
		
		m_URL = URL;
		m_CallbackObjectName = _eventObjectName;
		m_WebViewCaching = WebViewCaching;
				
		UnityPlayer.currentActivity.runOnUiThread(this);
		
	}	
		
	/**
	 * Only the dialog teardown is posted to the UI thread; the other fields are cleared at once on
	 * the calling thread.
	 */
	public void Close(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
			
			@Override
			public void run() {
				if(m_Dialog != null)
				{
					m_Dialog.hide();
					m_Dialog.dismiss();
					m_Dialog = null;
				}				
			}
		});
		m_WebView = null;
		m_CallbackObjectName = null;
		m_URL = null;
		// With the bridge cleared, a SetHTML call that arrives later stops in
		// ContinueOnPageFinished.
		m_JavaScriptGetHTML = null;
	}

	class JavaScriptGetHTML
	{
		private String m_Html;
		private MoreAppsWebViewController m_MoreApps;
		
		public JavaScriptGetHTML(MoreAppsWebViewController _moreApps)
		{
			m_MoreApps = _moreApps;
		}
		
		public String GetHTML()
		{
			return m_Html;
		}
				
		/**
		 * Only methods with this annotation can be called from page script; storing the markup
		 * first lets ContinueOnPageFinished read it.
		 */
		@JavascriptInterface
        public void SetHTML(String _html)
        {			
        	m_Html = _html;
            if(m_MoreApps != null)
            {
            	m_MoreApps.ContinueOnPageFinished();
            }
        }
    }
	
	private JavaScriptGetHTML m_JavaScriptGetHTML;

	/**
	 * Runs on the UI thread because Open posts it there; the dialog is built but not shown until
	 * the page markup comes back.
	 */
	@Override
	public void run() {
		
		m_Dialog = new Dialog(UnityPlayer.currentActivity);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_Dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(m_Dialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;		
		m_Dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				
		// Resources are looked up by name at runtime, so the layout and view names must exist in
		// the app package.
		int id = UnityPlayer.currentActivity.getResources().getIdentifier("webviewtheme", "layout", UnityPlayer.currentActivity.getPackageName());
		m_Dialog.setContentView(id);
		id = UnityPlayer.currentActivity.getResources().getIdentifier("webview", "id", UnityPlayer.currentActivity.getPackageName());
		m_WebView = (WebView)m_Dialog.findViewById(id);		
		m_WebView.getSettings().setJavaScriptEnabled(true);	
				
		// Without caching, every Open fetches the page from the network again.
		if (!m_WebViewCaching) {
			m_WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			m_WebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		m_JavaScriptGetHTML = new JavaScriptGetHTML(this);
		// The name HTMLOUT must match the object that the script injected in OnPageFinished calls.
		m_WebView.addJavascriptInterface(m_JavaScriptGetHTML, "HTMLOUT");
		m_WebView.setWebViewClient(new WebViewClient() {
	        // Returning true stops the WebView from trying to load a callback link; any other link
	        // loads as normal.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	return HandleCommand(view, url);	        	
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	
	        	OnPageFinished(view, url);
	        }
	        
	        @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              // A load error sends the same command that missing markup sends.
              HandleCommand("command/moreAppsError");
            }
	    });
		
		id = UnityPlayer.currentActivity.getResources().getIdentifier("webview_btnClose", "id", UnityPlayer.currentActivity.getPackageName());
		ImageButton ibClose = (ImageButton)m_Dialog.findViewById(id);
		
		int buttonImage = UnityPlayer.currentActivity.getResources().getIdentifier("webview_image_button_selector", "layout", UnityPlayer.currentActivity.getPackageName());
		ibClose.setImageDrawable(UnityPlayer.currentActivity.getResources().getDrawable(buttonImage));
		ibClose.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	HandleCommand("command/close");	            
	        }
	    });	
		
		
		// The back key is consumed and passed to Unity as a close command, so Unity decides
		// whether to call Close.
		m_WebView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					HandleCommand("command/close");
					return true;
				}
				return false;
			}			
		});
	    
				
	    m_WebView.loadUrl(m_URL);
				
		// The full-screen size is applied after the content view is set.
		m_Dialog.getWindow().setAttributes(wmlp);
	    
		
	}
	
	/**
	 * If no dialog exists, Show and Hide fall back to Close, which clears the remaining state.
	 */
	public void Show()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
			
			@Override
			public void run() {
				if(m_Dialog != null)
				{
					m_Dialog.show();
				}
				else
				{
					Close();
				}
			}
		});		
	}
	
	public void Hide()
	{		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {			
			
			@Override
			public void run() {
				if(m_Dialog != null)
				{
					m_Dialog.hide();
				}
				else
				{
					Close();
				}
			}
		});
	}
	
	public void HandleCommand(String _command) {
		// Calls the method named HandleCommand on the Unity object whose name was given to Open.
		UnityPlayer.UnitySendMessage(m_CallbackObjectName, "HandleCommand", _command);	
	}
	
	public boolean HandleCommand(WebView view, String url) {
		boolean handled = false;
		
		if (url.startsWith(CALLBACK_KEY)) {
			HandleCommand(url.substring(CALLBACK_KEY.length()));
			
			handled = true;
		}
		
		return handled;
	}
	
	public void OnPageFinished(WebView view, String url)
	{
		// Skipped once Close has cleared the WebView.
		if(m_WebView != null)
		{
			// Sends the page markup back through the HTMLOUT interface
			m_WebView.loadUrl("javascript:HTMLOUT.SetHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}
	
	public void ContinueOnPageFinished()
	{
		// After Close() the interface object is gone, and a late SetHTML callback has nothing to do.
		if(m_JavaScriptGetHTML == null)
		{
			return;
		}
		String html = m_JavaScriptGetHTML.GetHTML();
		// Null means SetHTML never stored any markup, so the page is reported as an error and the
		// dialog stays hidden.
		if(html != null)
		{
			HandleCommand("command/moreAppsLoaded");
			Show();
		}
		else
		{
			HandleCommand("command/moreAppsError");
		}
	}
}
