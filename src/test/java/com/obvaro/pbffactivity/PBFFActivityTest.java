/*
 * Launches PBFFActivity through the package's launch intent and checks three things: it shows
 * three toasts, it records itself in the static activityContext, and it forwards key events to the
 * "input_handler" object as KeyDown and KeyUp messages, which are read back from the "Unity" log
 * tag.
 */
package com.obvaro.pbffactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PBFFActivityTest {

	@Test
	public void launchedShowsToastsAndForwardsKeysToUnity() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obvaro.pbffactivity");
		// The package's launch intent resolves to PBFFActivity.
		assertEquals(PBFFActivity.class.getName(), launch.getComponent().getClassName());
		PBFFActivity activity = Robolectric.buildActivity(PBFFActivity.class, launch).setup().get();

		// The three toast texts differ only in surrounding spaces.
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("Скачано с androeed.ru"));
		assertTrue(ShadowToast.showedToast(" Скачано с androeed.ru "));
		assertTrue(ShadowToast.showedToast("  Скачано с androeed.ru  "));
		assertSame(activity, PBFFActivity.activityContext);

		// Key code 4 is KEYCODE_BACK; each down and each up yields its own message, in order.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 4));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 4));
		assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
		assertEquals("input_handler.KeyDown: 4", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertEquals("input_handler.KeyUp: 4", ShadowLog.getLogsForTag("Unity").get(1).msg);
	}
}
