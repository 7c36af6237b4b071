/*
 * Sends widget broadcasts to the provider and checks whether it starts or stops the memory
 * service. Each broadcast first sets the enabled flag to true. Finding it false afterwards
 * therefore shows that the provider itself cleared it. Only a widget id already stored in
 * preferences leads to a service start.
 */
package com.selvato.freememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeMemoryTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(FreeConfig.PREFS_NAME, Context.MODE_PRIVATE);

	// The widget host sends its broadcasts to the provider by name.
	private void broadcast(Intent intent) {
		// Reset before every send, so each assertion on the flag reflects that broadcast alone.
		prefs.edit().putBoolean(FreeConfig.PREFS_ENABLED, true).commit();
		app.sendBroadcast(intent.setComponent(new ComponentName(app, FreeMemory.class)));
		// Delivers the queued broadcast on the main looper before the test inspects results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Null when nothing was started, which the no-widget case relies on.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void updateAndEnableStartTheServiceOnlyForAStoredWidget() {
		// Id 7 is not stored yet, so this update must not start the service.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
		assertFalse(prefs.getBoolean(FreeConfig.PREFS_ENABLED, true));
		assertNull(nextStartedService());

		prefs.edit().putInt(FreeConfig.PREFS_WIDGET_ID, 7).commit();
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
		assertFalse(prefs.getBoolean(FreeConfig.PREFS_ENABLED, true));
		assertEquals(FreeService.class.getName(), nextStartedService());

		// The enabled broadcast carries no ids and still starts the service while an id is stored.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertFalse(prefs.getBoolean(FreeConfig.PREFS_ENABLED, true));
		assertEquals(FreeService.class.getName(), nextStartedService());
	}

	@Test
	public void deleteStopsTheService() {
		// Deleting clears the flag and stops the service.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertFalse(prefs.getBoolean(FreeConfig.PREFS_ENABLED, true));
		assertEquals(FreeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
