/*
 * Widget provider that ties widget lifecycle events to FreeService through the shared preferences.
 * Enabling or updating clears the enabled flag and starts the service only when a configured
 * widget id is stored. Deleting stops the service and forgets the stored id if it belongs to a
 * deleted widget. Delete broadcasts are routed straight to onDeleted rather than through the base
 * class.
 */
package com.selvato.freememory;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

public class FreeMemory extends AppWidgetProvider {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private int widgetID;

	@Override 
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		prefs = context.getSharedPreferences(FreeConfig.PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		editor.putBoolean(FreeConfig.PREFS_ENABLED, false);
		editor.commit();
		
		if (prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0) != 0) {			
			context.startService(new Intent(context, FreeService.class));
		}
	}

	@Override public void onReceive(Context context, Intent intent) {
		// A delete broadcast carries a single id extra, which is wrapped in an array for
		// onDeleted; every other action goes to the base class dispatch.
		if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			widgetID = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[]{widgetID});
			}
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Only the first id of the batch is checked.
		widgetID = appWidgetIds[0];
		
		if (widgetID != 0) {			
			prefs = context.getSharedPreferences(FreeConfig.PREFS_NAME, Context.MODE_PRIVATE);
			editor = prefs.edit();
			
			editor.putBoolean(FreeConfig.PREFS_ENABLED, false);
			editor.commit();
			
			if (prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0) != 0) {			
				context.startService(new Intent(context, FreeService.class));
			}
		}
		else {
			// An id of 0 ends the whole app process.
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void onDeleted(Context context, int[] widgetIds) {

		super.onDeleted(context, widgetIds);

		prefs = context.getSharedPreferences(FreeConfig.PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();

		editor.putBoolean(FreeConfig.PREFS_ENABLED, false);
		editor.commit();

		// The service is stopped on every deletion, even when the stored id belongs to another
		// widget and is kept.
		context.stopService(new Intent(context, FreeService.class));

		// The deleted widget's id is no longer stored, so Restart and the service leave it.
		for (int wid : widgetIds) {
			if (wid == prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0)) {
				editor.remove(FreeConfig.PREFS_WIDGET_ID);
				editor.commit();
			}
		}
	}
}
