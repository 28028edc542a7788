// Stand-in for Unity's UnityPlayer, which a Unity project brings: UnitySendMessage only logs the
// message, so that the start and the tests can see what reached Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
