/*
 * Exercises NotificationSchedule, NotificationService and ServiceClassResolver together under
 * Robolectric. Scheduling writes WTGameBoostSchedule.dat in the app's files dir and starts the
 * service. The service shows due notifications through GameBoostLib and hands them to the game
 * through GameBoostAndroidPlatform, and it reports the app's return to the foreground. What
 * reaches the game is read back from the "Unity" log tag.
 */
package com.oblario.GameBoost.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Trigger times are in seconds, which is why the alarm check below multiplies by 1000.
	 */
	private final long now = System.currentTimeMillis() / 1000L;

	// The schedule and the foreground state are static and outlive a test under Robolectric
	@Before
	public void resetStatics() throws Exception {
		// A null instance makes the next getInstance build or load the schedule anew.
		field(NotificationSchedule.class, "instance").set(null, null);
		field(NotificationService.class, "wasForeground").set(null, false);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static List<ShadowLog.LogItem> unityLogs() {
		return ShadowLog.getLogsForTag("Unity");
	}

	@Test
	public void scheduleAndCancelAreKeptInTheFile() throws Exception {
		NotificationSchedule schedule = NotificationSchedule.getInstance(app);
		int first = schedule.schedule(now + 3600, "first", "{\"title\":\"One\"}");
		// The first scheduling starts NotificationService.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		int second = schedule.schedule(now + 7200, "second", "{\"title\":\"Two\"}");
		// The second entry triggers after the first, so scheduling it starts nothing.
		assertNull("later than the next check", shadowOf(app).getNextStartedService());
		// Notification ids are counted apart from scheduling ids; the first one allocated is 0.
		assertEquals(0, schedule.allocateNotificationId());
		schedule.cancel(first);

		// The file is read after cancel, so it must already reflect the removal.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "WTGameBoostSchedule.dat").toPath()), "UTF-8"));
		// Two schedule calls were made, so nextID is 2 even though one entry was cancelled.
		assertEquals(2, saved.getInt("nextID"));
		// The single allocateNotificationId call returned 0 and moved the counter to 1.
		assertEquals(1, saved.getInt("nextNotificationID"));
		JSONArray left = saved.getJSONArray("schedulings");
		assertEquals(1, left.length());
		assertEquals(second, left.getJSONObject(0).getInt("ID"));

		// Dropping the instance makes getInstance read the file back.
		resetStatics();
		NotificationSchedule loaded = NotificationSchedule.getInstance(app);
		// Field.get boxes the int, so it compares equal to the Integer 2.
		assertEquals(2, field(NotificationSchedule.class, "nextUniqueId").get(loaded));
		assertEquals(1, field(NotificationSchedule.class, "nextNotificationId").get(loaded));
		List<?> entries = (List<?>) field(NotificationSchedule.class, "schedulings").get(loaded);
		assertEquals(1, entries.size());
		NotificationSchedule.ScheduledNotification entry = (NotificationSchedule.ScheduledNotification) entries.get(0);
		assertEquals(second, entry.id);
		assertEquals(now + 7200, entry.triggerTime);
		assertEquals("second", entry.documentName);
		assertEquals("{\"title\":\"Two\"}", entry.payload);
	}

	@Test
	public void dueNotificationIsShownHandedToTheGameAndTheAlarmSet() throws Exception {
		NotificationSchedule schedule = NotificationSchedule.getInstance(app);
		// Two entries are already past, by 20 s and by 90 s, and one is 600 s ahead.
		schedule.schedule(now - 20, "due", "{\"title\":\"Hello\",\"text\":\"World\"}");
		schedule.schedule(now - 90, "late", "{\"title\":\"Late\",\"text\":\"Late\"}");
		schedule.schedule(now + 600, "future", "{\"title\":\"Later\",\"text\":\"Later\"}");
		// Drops the starts caused by schedule, so the next started service is the one from
		// startService.
		shadowOf(app).clearStartedServices();

		NotificationService.startService(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only one notification appears, although two entries were past due.
		assertEquals(1, shown.size());
		assertEquals("Hello", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("World", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is the app's own icon.
		assertEquals(app.getApplicationInfo().icon, shown.get(0).getSmallIcon().getResId());

		int received = 0;
		for (ShadowLog.LogItem log : unityLogs()) {
			if (log.msg.startsWith("GameBoost.OnLocalNotificationReceived: ")) {
				JSONObject message = new JSONObject(log.msg.substring("GameBoost.OnLocalNotificationReceived: ".length()));
				assertEquals("due", message.getString("documentName"));
				assertEquals("{\"title\":\"Hello\",\"text\":\"World\"}", message.getString("payload"));
				received++;
			}
		}
		// Only "due" reaches the game; "late" is neither shown nor sent.
		assertEquals(1, received);
		assertEquals(now + 600, schedule.getNextTriggerTime());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set 5 s after the next trigger, in milliseconds: (now + 600 + 5) * 1000.
		assertEquals((now + 600 + 5) * 1000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void payloadThatIsNotJsonStillReachesTheGame() {
		// get() without create() calls the method on a service that was never created.
		Robolectric.buildService(NotificationService.class).get().onLocalNotificationReceived(app, "doc", "not json");
		// The payload fails to parse in GameBoostLib, so no notification is shown.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertEquals(1, unityLogs().size());
		// The game still gets the message, with the payload kept as a plain string.
		assertEquals("GameBoost.OnLocalNotificationReceived: {\"documentName\":\"doc\",\"payload\":\"not json\"}", unityLogs().get(0).msg);
	}

	private void setImportance(int importance) {
		// The process list becomes just this app's process, with the given importance.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private int foregroundReports() {
		int reports = 0;
		for (ShadowLog.LogItem log : unityLogs()) {
			// The trailing space comes from the empty message after "OnAppForeground: ".
			reports += log.msg.equals("GameBoost.OnAppForeground: ") ? 1 : 0;
		}
		return reports;
	}

	@Test
	public void comingToTheForegroundIsReportedOnce() {
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Creating the service while the app is foreground reports it at once.
		Robolectric.buildService(NotificationService.class).create();
		assertEquals(1, foregroundReports());
		// Thirty seconds of main-looper time lets delayed work run; staying in the foreground adds
		// no report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("still in the foreground", 1, foregroundReports());

		// onUserPresent brings one more report without the app leaving the foreground.
		NotificationService.onUserPresent();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(2, foregroundReports());

		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Going to the background and back counts as a new arrival: the third report.
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("back from the background", 3, foregroundReports());
	}

	@Test
	public void declaredServiceIsResolvedByItsClassOrASuperclass() {
		// NotificationService is the declared service found for the superclass Service.
		assertEquals(NotificationService.class, ServiceClassResolver.resolveServiceClass(app, Service.class));
		// No declared service extends IntentService, so the result is null.
		assertNull(ServiceClassResolver.resolveServiceClass(app, IntentService.class));
	}
}
