/*
 * Delivers due local notifications and keeps an alarm set that restarts this service at the next
 * trigger time. Each start command asks the shared NotificationSchedule to fire due entries and
 * then sets a wall-clock wakeup alarm 5 seconds after the next trigger. The alarm's pending intent
 * starts this service again, which repeats the cycle. While the service lives, a runnable polls
 * the running processes every 30 seconds and tells the platform when the app's process becomes
 * foreground.
 */
package com.oblario.GameBoost.notifications;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.oblario.GameBoost.GameBoostAndroidPlatform;
import com.oblario.GameBoost.GameBoostLib;

import java.util.List;

public class NotificationService extends Service {
	private static final String		TAG		= "com.oblario.GameBoost."
														+ NotificationService.class.getSimpleName();

	/**
	 * Delay in milliseconds passed to postDelayed.
	 */
	private static final int		foregroundCheckInterval	= 30000;
	private static Handler			handler;
	/**
	 * Static, so the last observed state carries over to a new service instance; onUserPresent
	 * clears it so the next foreground poll reports again.
	 */
	private static boolean			wasForeground	= false;
	private Runnable				foregroundChecker;
	
	/**
	 * Shows the received local notification and forwards it to the platform.
	 */
	public void onLocalNotificationReceived(Context context, String documentName, String payload) {
		GameBoostLib.showLocalNotification(context, documentName, payload);
		GameBoostAndroidPlatform.onLocalNotificationReceived(context, documentName, payload);
	}

	/**
	 * Serializes schedule processing and alarm setting across all instances of this service in the
	 * process.
	 */
	private static final Object	lockObject	= new Object();


	/**
	 * Launch the Game Boost Notifications service
	 */
	public static void startService(Context context) {
		if (context != null) {
			Class<?> theService = ServiceClassResolver.resolveServiceClass(context, NotificationService.class);
			if (theService != null) {
				Intent service = new Intent(context, theService);
				try {
					context.startService(service);
				} catch (Throwable t) {
					// starting the service is best effort
				}
			}
		}
	}
	
	public static void onUserPresent() {
		wasForeground = false;
	}

	/**
	 * Handles app backgrounding and foregrounding notifications.
	 */
	public NotificationService() {
		foregroundChecker = new Runnable() {
			
			@Override
			public final void run() {
				ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List< ActivityManager.RunningAppProcessInfo > appProcesses = activityManager.getRunningAppProcesses();

				boolean isForeground = false;
				if(appProcesses != null) {
					final String packageName = getPackageName();
					for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					    if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
					    		appProcess.processName.equals(packageName)) {
					    	isForeground = true;
					        break;
					    }
					}
				}
				
				// Reports only the change from not foreground to foreground, so consecutive
				// foreground polls report once.
				if(!wasForeground && isForeground)
				{
					GameBoostAndroidPlatform.onAppForeground();
				}
				
				wasForeground = isForeground;
				// Re-posts itself after each run; the chain stops only when onDestroy removes the
				// pending callback.
				handler.postDelayed(foregroundChecker, foregroundCheckInterval);
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// A Handler built with no arguments uses the looper of the current thread, which in
		// onCreate is the main thread, so every poll runs there.
		handler = new Handler();
		foregroundChecker.run();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(foregroundChecker);
		super.onDestroy();
	}

	private void UpdateScheduleAndSetAlarm() {
		synchronized (lockObject) {
			NotificationSchedule schedule = NotificationSchedule.getInstance(this.getApplicationContext());
			
			// Fire any due notifications, then get the next trigger
			schedule.fireDueNotifications(this.getApplicationContext(), this);
			long nextTriggerRequest = (schedule.getNextTriggerTime() + 5L) * 1000L;

			// Create intent
			Intent ntfServiceIntent = new Intent(this.getApplicationContext(), this.getClass());
			PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, ntfServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Request the wake up
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, nextTriggerRequest, pendingIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes when the system restarts a sticky service; then the super call is
		// skipped and START_STICKY is returned directly.
		int Result = Service.START_STICKY;
		if (intent != null) {
			Result = super.onStartCommand(intent, flags, startId);
		}

		synchronized (lockObject) {
			NotificationSchedule schedule = NotificationSchedule.getInstance(this.getApplicationContext());
			
			// Fire any due notifications, then get the next trigger
			schedule.fireDueNotifications(this.getApplicationContext(), this);
			// Converts seconds to milliseconds with a 5-second margin: a next trigger of 1000 sets
			// the alarm at 1005000 ms, so the entry is 5 seconds late when it fires, inside the
			// 60-second window of fireDueNotifications.
			long nextTriggerRequest = (schedule.getNextTriggerTime() + 5L) * 1000L;

			// Create intent
			Intent ntfServiceIntent = new Intent(this.getApplicationContext(), this.getClass());
			// Using the same request code with FLAG_CANCEL_CURRENT replaces the earlier pending
			// intent, and set with an equal intent replaces the earlier alarm, so only one wakeup
			// stays pending.
			PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, ntfServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Request the wake up
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, nextTriggerRequest, pendingIntent);
		}
		return Result;
	}

}
