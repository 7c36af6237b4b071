/*
 * Widget configuration screen. It reads total RAM from /proc/meminfo and stores it, shows the
 * saved update interval split into hours, minutes and seconds, and on Save writes the new interval
 * in seconds to the shared preferences. When it was opened for a valid widget id, Save also stores
 * that id, restarts FreeService and returns RESULT_OK; otherwise the result stays the
 * RESULT_CANCELED set at the start. secToHMS is shared with FreeIntent to print an interval as
 * pluralized text.
 */
package com.selvato.freememory;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.FileReader;
import java.io.IOException;

public class FreeConfig extends SherlockActivity {
	
	private EditText timeHEdit, timeMEdit, timeSEdit;
	private Button save;
	private long maxMemory;
	private int widgetID;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public static final String LOG_TAG = "FreeMemory";
	public static final boolean IS_DEBUG = false;
	
	// Preference
	public static final String PREFS_ENABLED = "KEY_Enabled";
	/**
	 * Total RAM in kB as parsed from the MemTotal line; FreeService multiplies it by 1024 before
	 * dividing free bytes by it.
	 */
	public static final String PREFS_MAX_RAM = "KEY_MaxMem";
	/**
	 * Update interval stored as a long number of seconds; FreeService multiplies it by 1000 for
	 * its Timer period.
	 */
	public static final String PREFS_UPDATE_RATE = "KEY_UpdateRate";
	/**
	 * Id of the one widget the service redraws; 0 or an absent key means none is configured, which
	 * FreeIntent and FreeMemory test for.
	 */
	public static final String PREFS_WIDGET_ID = "KEY_WidgetID";
	public static final String PREFS_NAME = "PREFS_FreeMemory";
	/**
	 * Fallback interval in seconds, used when nothing is stored and when Save yields zero or less.
	 */
	public static final long PREFS_UPDATE_RATE_DEFAULT = 5;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
		// Falls back to INVALID_APPWIDGET_ID when the extra is absent; Save binds a widget only
		// when the id is valid.
		this.widgetID = this.getIntent().getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetID);
		// Setting a cancelled result first means that backing out before Save leaves the widget
		// host with RESULT_CANCELED for this id.
		setResult(RESULT_CANCELED, resultValue);
		
        setContentView(R.layout.config);
        
        // The UI fields
        timeHEdit = (EditText) findViewById(R.id.timeHEdit);
        timeMEdit = (EditText) findViewById(R.id.timeMEdit);
        timeSEdit = (EditText) findViewById(R.id.timeSEdit);
        save = (Button) findViewById(R.id.save);
        
        // Preference
    	prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();
		
		
		// Memory size
		int BUFFER = 2048;
		String info = "";
		
		try {
			FileReader reader = new FileReader("/proc/meminfo");
			
			char[] data = new char[BUFFER];
			
			// Each read goes on where the last one ended, until the buffer is full or the file ends.
			int read, length = 0;
            while ((read = reader.read(data, length, BUFFER - length)) > 0)
            	length += read;
            reader.close();
            
            info = String.valueOf(data);
		}
		catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
		
		// The text is cut from the MemTotal label up to the first " kB", e.g. "MemTotal:   1024000
		// kB" becomes "MemTotal:   1024000", then the label and spaces are stripped, leaving
		// "1024000".
		int debut = info.indexOf("MemTotal:");
		int fin = info.indexOf(" kB");
		info = info.substring(debut, fin);
		
		info = info.replaceAll("MemTotal:", "");
		info = info.replaceAll(" kB", "");
		info = info.replaceAll(" ", "");
		
		// Long.valueOf throws NumberFormatException if anything but digits is left.
		maxMemory = Long.valueOf(info);
		
		editor.putLong(PREFS_MAX_RAM, maxMemory);
		editor.commit();
		
		// Shows the stored interval, or the 5 second default when none is stored, in the three
		// fields.
		secToFields(prefs.getLong(PREFS_UPDATE_RATE, PREFS_UPDATE_RATE_DEFAULT));
		
        save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Save does nothing unless all three fields are filled.
				if (timeHEdit.getText().length()>0 && timeMEdit.getText().length()>0 && timeSEdit.getText().length()>0) {
					
					// Example: 1 h, 2 min, 7 s gives 1*3600 + 2*60 + 7 = 3727 seconds.
					long updateRate = Long.valueOf(timeHEdit.getText().toString())*3600 + Long.valueOf(timeMEdit.getText().toString())*60 + Long.valueOf(timeSEdit.getText().toString());
					
					if (updateRate <= 0) {
						updateRate = PREFS_UPDATE_RATE_DEFAULT;
					}
					
					editor.putLong(PREFS_UPDATE_RATE, updateRate);
					editor.commit();
					
					if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) { 
						
						
						editor.putInt(PREFS_WIDGET_ID, widgetID);
						editor.commit();
						
						// Stopping before starting makes the service begin again with the saved
						// rate and id.
						stopService(new Intent(FreeConfig.this, FreeService.class));
						startService(new Intent(FreeConfig.this, FreeService.class));
						
						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
						
						setResult(RESULT_OK, resultValue);
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FreeConfig.this);
					builder.setMessage(getString(R.string.saved) + " " + secToHMS(FreeConfig.this, updateRate) +" "+ getString(R.string.saved2))
					       .setCancelable(true)
					       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           @Override
							   public void onClick(DialogInterface dialog, int id) {
					        	   
					        	   dialog.cancel();
					        	   // Closing the dialog also ends the activity, handing the result
					        	   // set above back to the caller.
					        	   finish();
					           }
					       });
					
					AlertDialog alert = builder.create();
					alert.show();
					

				}
			}
		});
    }
    
	/**
	 * set HH:MM:SS in respective fields
	 * @param timeInt : time in sec
	 */
	private void secToFields(long timeInt) {
		
		// Example: 3727 gives 3727/3600 = 1 hour, (3727 % 3600)/60 = 127/60 = 2 minutes and 127 %
		// 60 = 7 seconds.
		timeHEdit.setText(String.valueOf(timeInt/3600));
		timeMEdit.setText(String.valueOf((timeInt%3600)/60));
		timeSEdit.setText(String.valueOf((timeInt%3600)%60));
	}
	
	/**
	 * convert sec to "h m s"
	 * @param timeInt time in sec
	 * @return time in a String "1 hours 2 mins 7 secs"
	 */
	public static String secToHMS(Context context, long timeInt) {
				
		// Each part picks its plural form by its own quantity, so 3727 seconds gives the hours
		// text for 1, minutes for 2 and seconds for 7, joined by spaces; the long is cast to int
		// before dividing.
		String timeStr = context.getResources().getQuantityString(R.plurals.hours, (int)timeInt / 3600, (int)timeInt / 3600)
				+" "+ context.getResources().getQuantityString(R.plurals.min, (int)timeInt % 3600 / 60, (int)timeInt % 3600 / 60)
				+" "+ context.getResources().getQuantityString(R.plurals.sec, (int)timeInt % 3600 % 60, (int)timeInt % 3600 % 60);
		
		return timeStr;
	}
}
