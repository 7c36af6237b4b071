/*
 * Stands in for the home screen when a FreeMemory widget is added. It binds a widget id to the
 * provider, opens the configure screen with the configure action and prints the screen's default
 * rate fields and save-button text. It asserts nothing, so it shows what the screen displays
 * rather than testing it.
 */
package com.selvato.freememory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the home screen's part when a FreeMemory widget is added, under Robolectric, and
 * prints what the configure screen shows. Run it with `mvn test -Dtest=HomeScreen`.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void addWidget() {
		Application app = RuntimeEnvironment.getApplication();
		int widgetId = 1;
		// The id is bound to the provider before the configure screen opens, so the screen sees a
		// widget that is already bound.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, FreeMemory.class));

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, FreeConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// `setup()` runs create, start and resume, so the fields hold their defaults.
		FreeConfig screen = Robolectric.buildActivity(FreeConfig.class, configure).setup().get();

		// The output comes from the three rate fields and the save button, for example "refresh
		// every 0 h 0 min 5 s [...]" if the hour and minute fields start at 0.
		System.out.println("FreeConfig for widget " + widgetId + ": refresh every "
				+ ((EditText) screen.findViewById(R.id.timeHEdit)).getText() + " h "
				+ ((EditText) screen.findViewById(R.id.timeMEdit)).getText() + " min "
				+ ((EditText) screen.findViewById(R.id.timeSEdit)).getText() + " s ["
				+ ((Button) screen.findViewById(R.id.save)).getText() + "]");
	}
}
