/*
 * Shows a native alert dialog requested from Unity and reports the user's choice back to a named
 * Unity object. ShowPopup creates a fresh instance, Init configures its builder on the calling
 * thread, and run then creates and shows the dialog on the UI thread. m_Dialog is assigned only in
 * run, and the click handlers use it to read labels and to dismiss. Other-button labels are split
 * by the separator: one label becomes a positive button, two become positive and neutral buttons,
 * and three or more become a list. A choice is reported as its index in the split labels, and
 * cancel is reported with "0".
 */
package com.DalveLix.NativePopup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class NativePopup implements Runnable {

	private AlertDialog.Builder m_Builder;
	private AlertDialog m_Dialog;
	private String m_CallbackName;
	/**
	 * Stays null when no other-button text is given, so then only the cancel paths run.
	 */
	private String[] m_Buttons;
    
	public static void ShowPopup (String title, String Text, String CancelButtonText, String OtherButtonTexts, String Separator, String CallbackName) {
		NativePopup popup = new NativePopup();
		popup.Init(UnityPlayer.currentActivity, title, Text, CancelButtonText, OtherButtonTexts, Separator, CallbackName);
		// Only creating and showing the dialog are posted to the UI thread; Init has already run
		// on the caller's thread.
		UnityPlayer.currentActivity.runOnUiThread(popup);
	}
	
	public void Init (final Context Context, final String title, String Text, String CancelButtonText, String OtherButtonTexts, String Separator, final String CallbackName) {
		m_CallbackName = CallbackName;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The builder uses currentActivity rather than the Context parameter, which only feeds
			// the list adapter.
			m_Builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, android.R.style.Theme_DeviceDefault_Light_Dialog));
		}else {
			m_Builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
		}
	    
	    // Set Title & Text
	    m_Builder.setTitle(title);
	    m_Builder.setMessage(Text);
	    
	    // Set Cancel Button
	    m_Builder.setNegativeButton(CancelButtonText, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	OnCancelClick();
	        }
	    });
	    
	    // Set Cancel Handler (Android API Level 17+)
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	// Back and a touch outside cancel the dialog; a button tap only dismisses it, so Unity
	    	// gets no cancel message after a button message.
	    	m_Builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
		        	OnCancelClick();
		        }
		    });
		}
		
	    // Add Buttons
		if (!OtherButtonTexts.isEmpty()){
		    
		    // String.split treats the separator as a regular expression. For example, "Yes,No"
		    // with "," gives ["Yes","No"], which is the two-button case.
		    m_Buttons = OtherButtonTexts.split(Separator);
		    
		    if (m_Buttons.length == 1) { // Add Buttons
			    m_Builder.setPositiveButton(m_Buttons[0], new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // The label of the tapped button is looked up again in OnButtonClick to
			        	   // find its index, so "Yes" here becomes "0".
			        	   OnButtonClick(m_Dialog.getButton(id).getText().toString());
			           }
			       });
		    	
		    }else if (m_Buttons.length == 2) {
		    	m_Builder.setPositiveButton(m_Buttons[0], new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   OnButtonClick(m_Dialog.getButton(id).getText().toString());
			           }
			       });
		    	m_Builder.setNeutralButton(m_Buttons[1], new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   OnButtonClick(m_Dialog.getButton(id).getText().toString());
			           }
			       });
		    	
		    }else {
		    	// With three or more labels, the rows show the labels in split order, and tapping
		    	// a row reports that row's text.
		    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(Context, android.R.layout.simple_list_item_1, m_Buttons);
		    	ListView listView = new ListView(Context);
		    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						OnButtonClick(((TextView) view).getText().toString());
					}
				});
		    	listView.setAdapter(adapter);
		    	m_Builder.setView(listView);
		    }
	    }
	    
	}
	
	public void OnButtonClick (String match) {
		
		// The first matching label wins, so for ["OK","OK","Later"] tapping either OK sends "0".
		for (int i = 0; i < m_Buttons.length; i++) {
			if (m_Buttons[i].equals(match)) {
				UnityPlayer.UnitySendMessage(m_CallbackName, "OnNativePopupOtherButton", Integer.toString(i));
				break;
			}
		}
		// The dialog is dismissed even when no label matched and nothing was sent.
		m_Dialog.dismiss();
	}
	
	public void OnCancelClick () {
		// Cancel always sends "0"; Unity tells it apart from button 0 by the method name.
		UnityPlayer.UnitySendMessage(m_CallbackName, "OnNativePopupCancel", Integer.toString(0));
		m_Dialog.dismiss();
	}
	
	@Override
	public void run() {
        // m_Dialog is assigned here, on the UI thread.
        m_Dialog = m_Builder.create();
		m_Dialog.show();
	}

}
