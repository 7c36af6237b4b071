/*
 * Runs the memory service against a widget created by the widget manager shadow and reads what the
 * service draws into it. Each test sets total memory, a one-second refresh rate and the widget id,
 * then controls available memory and polls the widget in real time until a tick lands. The tests
 * cover the percentage and its colour band, the tap target, a restart at a new rate, the label
 * colour chosen in FreePrefs, and binding to the service.
 */
package com.selvato.freememory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FreeServiceTest {

	// 1000000 kB in all; the low-memory threshold is a tenth of it.
	private static final long TOTAL_KB = 1000000, THRESHOLD = 102400000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(FreeConfig.PREFS_NAME, Context.MODE_PRIVATE);
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ServiceController<FreeService> service = Robolectric.buildService(FreeService.class);
	private int widgetId;

	@Before
	public void addWidget() {
		widgetId = shadowOf(manager).createWidget(FreeMemory.class, R.layout.widget);
		// A one-second rate keeps the polling waits short.
		prefs.edit().putLong(FreeConfig.PREFS_MAX_RAM, TOTAL_KB).putLong(FreeConfig.PREFS_UPDATE_RATE, 1)
				.putInt(FreeConfig.PREFS_WIDGET_ID, widgetId).commit();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	private void setFree(long availMem) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = availMem;
		memory.threshold = THRESHOLD;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	private TextView view(int id) {
		return (TextView) shadowOf(manager).getViewFor(widgetId).findViewById(id);
	}

	// Waits for the service's timer to put the given percentage on the widget. A tick sets the percentage's colour
	// before its text, and the tap last, so a later band's colour is read from the percentage view alone.
	private void awaitPercent(String percent) throws InterruptedException {
		View root = shadowOf(manager).getViewFor(widgetId);
		// Polls every 50 ms for at most 100 rounds, about five seconds of wall clock. The loop
		// sleeps the thread instead of idling the looper, so it waits on the refresh in real time.
		for (int i = 0; i < 100 && !(root.hasOnClickListeners() && percent.equals(view(R.id.widget_textview).getText().toString())); i++) {
			Thread.sleep(50);
		}
		assertEquals(percent, view(R.id.widget_textview).getText().toString());
	}

	@Test
	public void showsFreeMemoryInTheColourOfItsBandAndOpensTheDetailsOnTap() throws InterruptedException {
		// 512000000 / 1024 = 500000 KB of 1000000, hence 50 %.
		setFree(512000000);
		service.create().startCommand(0, 1);
		awaitPercent("50 %");

		assertTrue(prefs.getBoolean(FreeConfig.PREFS_ENABLED, false));
		assertEquals("488 MB", view(R.id.widget_mbview).getText().toString());
		assertEquals(Color.rgb(20, 189, 60), view(R.id.widget_textview).getCurrentTextColor());
		assertEquals(Color.WHITE, view(R.id.widget_freeview).getCurrentTextColor());
		assertEquals(app.getString(R.string.widget_free), view(R.id.widget_freeview).getText().toString());

		// 153600000 / 1024 = 150000 KB, or 15 %, which is asserted orange; at the threshold
		// itself, 10 %, the text is red.
		setFree(153600000);
		awaitPercent("15 %");
		assertEquals(Color.rgb(255, 150, 1), view(R.id.widget_textview).getCurrentTextColor());

		setFree(THRESHOLD);
		awaitPercent("10 %");
		assertEquals(Color.RED, view(R.id.widget_textview).getCurrentTextColor());

		// The click listener checked while polling is what opens the details screen here.
		shadowOf(manager).getViewFor(widgetId).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(FreeIntent.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void aNewStartReplacesTheRefreshAtTheOldRate() throws InterruptedException {
		setFree(512000000);
		service.create().startCommand(0, 1);
		awaitPercent("50 %");
		setFree(153600000);
		awaitPercent("15 %");

		// The new rate is stored before the second start, so that start reads 3600 seconds.
		prefs.edit().putLong(FreeConfig.PREFS_UPDATE_RATE, 3600).commit();
		service.startCommand(0, 2);
		// Half a second lets the restart take hold before memory drops.
		Thread.sleep(500);
		setFree(THRESHOLD);
		Thread.sleep(2000);
		// Still 15 % two seconds later: the one-second refresh was replaced, and the next tick at
		// the new rate is an hour away.
		assertEquals("15 %", view(R.id.widget_textview).getText().toString());
	}

	@Test
	public void aLabelColourPickedInThePreferencesShowsOnTheNextRefresh() throws InterruptedException {
		FreePrefs screen = Robolectric.buildActivity(FreePrefs.class).setup().get();
		RadioGroup colours = (RadioGroup) screen.findViewById(R.id.labelColor);
		// No label is stored yet, so the first button, white, is checked.
		assertTrue(((RadioButton) colours.getChildAt(0)).isChecked());
		// The second button stores LABEL_COLORS[1], yellow, before the service starts.
		colours.getChildAt(1).performClick();

		setFree(512000000);
		service.create().startCommand(0, 1);
		awaitPercent("50 %");
		assertEquals(Color.YELLOW, view(R.id.widget_freeview).getCurrentTextColor());
	}

	@Test
	public void aBoundClientGetsTheService() {
		FreeService created = service.create().get();
		// A local binder hands back the very service instance that was created.
		FreeService.LocalBinder binder = (FreeService.LocalBinder) created.onBind(new Intent(app, FreeService.class));
		assertSame(created, binder.getService());
	}
}
