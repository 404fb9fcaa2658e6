/*
 * Forwards an Intent's data URL to a Unity object as an OnOpenUrl message. Nothing is sent when
 * the Intent has no data or no object name has been registered through RegisterCallback.
 */
package com.DalveLix;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class BudgeUnityInterface extends Activity {

	/**
	 * Empty until RegisterCallback is called, which keeps OpenURL silent.
	 */
	static String m_CallbackGameObjectName = "";

	public static void OpenURL(Intent intent) {
		String relevantURL = "";
        String data = intent.getDataString();
        if(data != null) {
			relevantURL = data;
		}

        if(relevantURL!=null && !relevantURL.isEmpty() && m_CallbackGameObjectName!= null && !m_CallbackGameObjectName.isEmpty() )
			UnityPlayer.UnitySendMessage(m_CallbackGameObjectName, "OnOpenUrl", relevantURL);
	}

	public static void RegisterCallback(String callBackObjectName){
		m_CallbackGameObjectName = callBackObjectName;
	}
}
