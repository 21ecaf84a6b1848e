// Stand-in for Unity's UnityPlayer, the host program that loads these classes; Unity itself is not
// rebuilt. It holds the game's activity and logs each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	/**
	 * Only logs; Unity calls the named GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage: " + gameObject + ", " + method + ", " + message);
	}
}
