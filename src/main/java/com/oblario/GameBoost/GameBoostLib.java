package com.oblario.GameBoost;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.oblario.GameBoost.notifications.NotificationSchedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameBoostLib {

	/**
	 * Shows the payload's "title" and "text" as a system notification under the app's own icon. A
	 * payload that is not JSON shows nothing.
	 */
	public static void showLocalNotification(Context context, String documentName, String payload) {
		JSONObject content;
		try {
			content = new JSONObject(payload);
		} catch (JSONException e) {
			return;
		}
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(content.optString("title"))
				.setContentText(content.optString("text"))
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NotificationSchedule.getExistingInstance().allocateNotificationId(), notification);
	}
}
