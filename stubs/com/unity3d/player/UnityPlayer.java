// Stand-in for Unity's player, which is the host engine and is not rebuilt here. A message sent to
// the Unity scene is written to the log, with its GameObject's and method's names, so that what
// reaches the game can be seen.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
