/*
 * Relays hardware key presses and releases to a Unity game object as key-code strings, then lets
 * the base Unity activity handle each event as usual, and keeps the created activity in a static
 * field.
 */
package com.obvaro.pbffactivity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PBFFActivity extends UnityPlayerActivity {

	/**
	 * The Unity object and method names must match a game object and its methods in the loaded
	 * scene for messages to arrive.
	 */
	private static final String INPUT_HANDLER_GAMEOBJECT_NAME = "input_handler";
	private static final String INPUT_HANDLER_KEY_UP_METHOD_NAME = "KeyUp";
	private static final String INPUT_HANDLER_KEY_DOWN_METHOD_NAME = "KeyDown";
	
	/**
	 * Null until onCreate runs; after the activity is recreated it points at the newest instance.
	 */
	protected static Context activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The three toasts queue and show one after another.
		Toast.makeText(this, "Скачано с androeed.ru", Toast.LENGTH_LONG).show();
		Toast.makeText(this, " Скачано с androeed.ru ", Toast.LENGTH_LONG).show();
		Toast.makeText(this, "  Скачано с androeed.ru  ", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);
		Log.d("PBFFProxyActivity", "New: onCreate called!");
		activityContext = this;
	}

	// Forwards the key code to the Unity input handler object
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The key code is sent as decimal text, so a code of 4 arrives as "4", because
		// UnitySendMessage carries a string argument.
		UnityPlayer.UnitySendMessage(INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_KEY_DOWN_METHOD_NAME, ""+keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Mirrors onKeyDown with the release method, so Unity sees each press and release pair.
		UnityPlayer.UnitySendMessage(INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_KEY_UP_METHOD_NAME, ""+keyCode);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Adds nothing, so touch input goes entirely through the base Unity activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}
	
}
