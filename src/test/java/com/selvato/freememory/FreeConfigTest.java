/*
 * Drives the widget configure screen under Robolectric. Each test launches it with a configure
 * intent for one widget id, fills in the hour, minute and second fields and taps save. The tests
 * then read back the stored rate and widget id, the stopped and restarted service, the activity
 * result and the confirmation dialog. Both activities and these assertions share the one
 * preferences file, read through `prefs`.
 */
package com.selvato.freememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FreeConfigTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screen writes to, so stored values can be read straight back.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(FreeConfig.PREFS_NAME, Activity.MODE_PRIVATE);

	/**
	 * Carries the widget id the way a home screen would; `setup()` runs the screen through create,
	 * start and resume before returning.
	 */
	private ActivityController<FreeConfig> start(int widgetId) {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, FreeConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(FreeConfig.class, configure).setup();
	}

	/**
	 * Fills all three fields before the click, so the save handler reads them as one rate.
	 */
	private void save(FreeConfig screen, String h, String m, String s) {
		((EditText) screen.findViewById(R.id.timeHEdit)).setText(h);
		((EditText) screen.findViewById(R.id.timeMEdit)).setText(m);
		((EditText) screen.findViewById(R.id.timeSEdit)).setText(s);
		screen.findViewById(R.id.save).performClick();
	}

	@Test
	public void saveStoresTheRateAndWidgetRestartsTheServiceAndConfirms() {
		FreeConfig screen = start(42).get();
		// Creating the screen alone is expected to store a positive total-memory value; the
		// seconds field starts at 5.
		assertTrue(prefs.getLong(FreeConfig.PREFS_MAX_RAM, 0) > 0);
		assertEquals("5", ((EditText) screen.findViewById(R.id.timeSEdit)).getText().toString());

		save(screen, "1", "2", "7");

		// 1 hour 2 minutes 7 seconds is 3600 + 120 + 7 = 3727 seconds.
		assertEquals(3727, prefs.getLong(FreeConfig.PREFS_UPDATE_RATE, 0));
		assertEquals(42, prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0));
		// A stop followed by a start, so a running service picks up the new rate.
		assertEquals(FreeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(FreeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(42, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(" 1 hour 2 minutes 7 seconds "));
		// The dialog closes the screen only after its positive button is pressed and the queued
		// work on the main looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anEmptyFieldDoesNothingAZeroRateGivesFiveAndLeavingCancels() {
		FreeConfig screen = start(42).get();

		// With the minute field blank nothing is stored and no dialog appears.
		save(screen, "1", "", "7");
		assertFalse(prefs.contains(FreeConfig.PREFS_UPDATE_RATE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		save(screen, "0", "0", "0");
		// An all-zero rate is stored as 5 seconds rather than 0.
		assertEquals(5, prefs.getLong(FreeConfig.PREFS_UPDATE_RATE, 0));

		FreeConfig left = start(43).get();
		// Leaving through back without saving reports the configuration as cancelled.
		left.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
	}
}
