/*
 * Both methods read UnityPlayer.currentActivity on each call, so the host must set it first.
 * isActivityAlive answers false for a null or finishing activity, while checkForNotifications
 * needs it to be non-null. Because the extra is removed before sending, later calls find nothing
 * and send nothing.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the game's general plugin. Knows the game's activity and hands it the data of a
 * notification that opened the game.
 */
public class EtceteraPlugin
{
	protected static final String TAG = "EtceteraPlugin";

	public boolean isActivityAlive()
	{
		Activity activity = UnityPlayer.currentActivity;
		return activity != null && !activity.isFinishing();
	}


	/**
	 * Sends the launching notification's data to the game, then removes it so it is sent once.
	 */
	public void checkForNotifications()
	{
		Intent intent = UnityPlayer.currentActivity.getIntent();
		String data = intent.getStringExtra( "notificationData" );
		if( data == null )
			return;

		intent.removeExtra( "notificationData" );
		UnityPlayer.UnitySendMessage( "EtceteraAndroidManager", "notificationReceived", data );
	}
}
