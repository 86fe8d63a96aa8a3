package com.oblario.GameBoost;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GameBoost's bridge to the game engine: each event is handed to the GameBoost object in the Unity
 * scene.
 */
public final class GameBoostAndroidPlatform {

	/**
	 * This name must match the GameObject in the Unity scene, or the events reach no handler.
	 */
	private static final String GAMEOBJECT_NAME = "GameBoost";

	public static void SetAdvertisingID(String id) {
		UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "SetAdvertisingID", id);
	}

	/**
	 * The message is a JSON object holding "documentName" and "payload".
	 */
	public static void onLocalNotificationReceived(Context context, String documentName, String payload) {
		JSONObject message = new JSONObject();
		try {
			message.put("documentName", documentName);
			message.put("payload", payload);
		} catch (JSONException e) {
			// put only fails on a null name
		}
		UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "OnLocalNotificationReceived", message.toString());
	}

	public static void onAppForeground() {
		UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, "OnAppForeground", "");
	}
}
