/*
 * Exercises the details screen: its memory readout, its refresh-rate text, and its restart and
 * preferences buttons. A fixed available-memory figure is installed before every test. The main
 * looper is then advanced by fake time, so the screen's periodic refresh and its self-closing
 * dialog run without real waiting. The widget id stored in preferences decides whether restart is
 * offered.
 */
package com.selvato.freememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FreeIntentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(FreeConfig.PREFS_NAME, Context.MODE_PRIVATE);

	@Before
	public void setFree() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512000000 bytes / 1024 = 500000 KB, and 500000 / 1024 ≈ 488.3, shown as 488 MB.
		memory.availMem = 512000000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	private FreeIntent start() {
		FreeIntent screen = Robolectric.buildActivity(FreeIntent.class).setup().get();
		// One second of fake time lets the first scheduled refresh fill in the text views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return screen;
	}

	private String text(FreeIntent screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the body text of whichever dialog was shown last.
	 */
	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void showsMemoryAndRateRestartsTheServiceOpensPreferencesAndGoesBack() {
		// A stored widget id enables restart; 3727 seconds should read back as 1 hour 2 minutes 7
		// seconds.
		prefs.edit().putInt(FreeConfig.PREFS_WIDGET_ID, 42).putLong(FreeConfig.PREFS_UPDATE_RATE, 3727).commit();
		FreeIntent screen = start();

		assertEquals("488 MB (500000 KB)", text(screen, R.id.free));
		// The total comes from the emulated device, so only its format is checked.
		assertTrue(text(screen, R.id.maxMemory).matches("\\d+ MB \\(\\d+ KB\\)"));
		assertEquals("1 hour 2 minutes 7 seconds", text(screen, R.id.timeSec));
		assertTrue(screen.findViewById(R.id.restart).isEnabled());

		screen.findViewById(R.id.restart).performClick();
		assertEquals(FreeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(FreeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The message carries a five-second countdown; after six seconds the dialog is expected to
		// have closed itself.
		assertEquals(app.getString(R.string.successRestart) + "\n(5 s)", dialogMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		screen.findViewById(R.id.prefs).performClick();
		assertEquals(FreePrefs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aScreenDestroyedWithoutBackStopsItsRefresh() {
		ActivityController<FreeIntent> controller = Robolectric.buildActivity(FreeIntent.class).setup();
		// The full teardown runs without `onBackPressed`, so only the lifecycle can stop the
		// refresh.
		controller.pause().stop().destroy();
		TextView free = (TextView) controller.get().findViewById(R.id.free);
		// Blanking the view and idling ten seconds shows whether any refresh still writes to it.
		free.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("", free.getText().toString());
	}

	@Test
	public void withoutAStoredWidgetRestartIsOffAndShowsTheError() {
		FreeIntent screen = start();
		// No widget id is stored here, so the restart button starts out disabled.
		assertFalse(screen.findViewById(R.id.restart).isEnabled());

		// `performClick` still runs the listener on a disabled button, which reaches the error
		// path: no service start and the error message with the same countdown.
		screen.findViewById(R.id.restart).performClick();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.errorRestart) + "\n(5 s)", dialogMessage());
	}
}
