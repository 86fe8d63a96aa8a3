/*
 * Checks how DeviceIdResolver.initialize picks a device id and hands it to the game. The cases are
 * a usable ANDROID_ID, a stored id when the ANDROID_ID is rejected, a vote among services found
 * for the "org.wtudid.GETUDID" intent, and a freshly generated id. Each test reads the reported id
 * back from the "Unity" log tag, where UnityPlayer.UnitySendMessage writes
 * "GameBoost.SetAdvertisingID: <id>". Some tests also read the id kept in the "WtUDID_prefs"
 * preferences under "wtudidDevice".
 */
package com.oblario.GameBoost.WtUDID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdResolverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences the resolver is checked against: writing to them seeds a stored id, and
	 * reading them shows which id the resolver kept.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("WtUDID_prefs", Context.MODE_PRIVATE);
	/**
	 * Any non-null callback turns reporting on; nullCallbackReportsNothing covers the null case.
	 */
	private final DeviceIdCallback callback = new DeviceIdCallback() {};

	// DeviceIdResolver's statics outlive a test under Robolectric
	@Before
	public void resetResolver() throws Exception {
		// Clearing the cached instance, id and resolved flag makes the next initialize resolve
		// from scratch instead of reusing an earlier result.
		setStatic("instance", null);
		setStatic("deviceId", null);
		// false is passed boxed; Field.set unwraps it if the field is a primitive boolean.
		setStatic("deviceIdResolved", false);
	}

	private static void setStatic(String name, Object value) throws Exception {
		// A null target is allowed because every field set here is static.
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		Field field = DeviceIdResolver.class.getDeclaredField(name);
		// setAccessible lets the test write the resolver's private statics.
		field.setAccessible(true);
		return field;
	}

	private void setAndroidId(String id) {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	private static String reportedId() {
		// Exactly one report must be logged: none, or a second one, fails here before the message
		// is parsed.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		String msg = ShadowLog.getLogsForTag("Unity").get(0).msg;
		assertTrue(msg, msg.startsWith("GameBoost.SetAdvertisingID: "));
		// Strips the prefix and leaves just the id, e.g. "0123456789abcdef".
		return msg.substring("GameBoost.SetAdvertisingID: ".length());
	}

	@Test
	public void validAndroidIdReachesTheGame() throws Exception {
		setAndroidId("0123456789abcdef");
		DeviceIdResolver.initialize(app, callback);
		assertEquals("0123456789abcdef", reportedId());
		// Besides being reported, the id is cached in the static deviceId field.
		assertEquals("0123456789abcdef", field("deviceId").get(null));
	}

	@Test
	public void rejectedAndroidIdFallsBackToStoredId() throws Exception {
		// commit writes synchronously, so the stored id is in place before initialize reads it.
		prefs.edit().putString("wtudidDevice", "stored-id").commit();
		// Both values must be rejected as ANDROID_IDs: one is 16 hex digits, the other only 14
		// characters.
		for (String rejected : new String[] { "9774d56d682e549c", "0123456789abcd" }) {
			// Resetting inside the loop gives each pass a fresh resolve and a single log message
			// for reportedId.
			resetResolver();
			ShadowLog.clear();
			setAndroidId(rejected);
			DeviceIdResolver.initialize(app, callback);
			// The rejected id serves as the assertion message, naming the input that failed.
			assertEquals(rejected, "stored-id", reportedId());
		}
	}

	// Answers as a WtUDID service does: the request's int, then its id
	private void serveId(String component, final String id) {
		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.applicationInfo = new ApplicationInfo();
		serviceInfo.applicationInfo.packageName = "org.wtudid." + component;
		serviceInfo.packageName = serviceInfo.applicationInfo.packageName;
		serviceInfo.name = "org.wtudid." + component + ".Service";
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = serviceInfo;
		// Each call adds one more candidate to what a query for the GETUDID action returns.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("org.wtudid.GETUDID"), resolveInfo);
		ComponentName name = new ComponentName(serviceInfo.packageName, serviceInfo.name);
		// Binding an intent aimed at this component hands back the Binder below.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				reply.writeInt(data.readInt());
				reply.writeString(id);
				// The transaction code is ignored, so every call gets the same reply; returning
				// true marks the call as handled.
				return true;
			}
		});
	}

	@Test
	public void servicesVoteWhenNoIdIsKnown() {
		// Two of the three services answer "shared-id", so it wins the vote 2 to 1.
		serveId("a", "shared-id");
		serveId("b", "other-id");
		serveId("c", "shared-id");
		DeviceIdResolver.initialize(app, callback);
		// Service connections are delivered on the main looper, so no id is reported until it
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("shared-id", reportedId());
		// The winning id is also stored for later runs.
		assertEquals("shared-id", prefs.getString("wtudidDevice", null));
	}

	@Test
	public void serviceThatWillNotBindIsSkipped() {
		serveId("a", "a-id");
		serveId("b", "b-id");
		// With service a unbindable, only b answers, so its id is the sole vote.
		shadowOf(app).declareComponentUnbindable(new ComponentName("org.wtudid.a", "org.wtudid.a.Service"));
		DeviceIdResolver.initialize(app, callback);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b-id", reportedId());
	}

	@Test
	public void withoutAnyServiceAnIdIsGeneratedAndStored() {
		DeviceIdResolver.initialize(app, callback);
		String id = reportedId();
		// A generated id must be 1 to 16 lowercase hex digits.
		assertTrue(id, id.matches("[0-9a-f]{1,16}"));
		assertEquals(id, prefs.getString("wtudidDevice", null));
	}

	@Test
	public void nullCallbackReportsNothing() {
		setAndroidId("0123456789abcdef");
		// Even a valid ANDROID_ID produces no report when the callback is null.
		DeviceIdResolver.initialize(app, null);
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}
}
