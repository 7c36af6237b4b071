/*
 * Main screen opened from the widget. It shows free memory and total RAM, refreshed about every 5
 * seconds, plus the stored update interval. Restart clears the enabled flag, stops FreeService,
 * and starts it again only when a widget id is stored, showing a five-second progress dialog with
 * a success or an error message. Preferences opens FreePrefs. Total RAM is parsed from
 * /proc/meminfo as in FreeConfig and saved to the shared preferences, and the Restart button is
 * enabled only while a widget id is stored.
 */
package com.selvato.freememory;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.FileReader;
import java.io.IOException;

public class FreeIntent extends SherlockActivity {
	
	private TextView free, maxM, sec;
	private Button restart, preferences;
	private long maxMemory;
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memory;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Timer of the display refresh; the restart branches declare their own local timers of the
	 * same name, which shadow this field.
	 */
	private CountDownTimer countdown;
	/**
	 * Shared by both restart branches; their timer callbacks update and close whichever dialog was
	 * shown last.
	 */
	private ProgressDialog progressDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intent);
        
        // Memory info
    	activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    	memory = new ActivityManager.MemoryInfo();
    	
    	// The UI fields
        free = (TextView) findViewById(R.id.free); 
        maxM = (TextView) findViewById(R.id.maxMemory); 
        sec = (TextView) findViewById(R.id.timeSec); 
        restart = (Button) findViewById(R.id.restart);
        preferences = (Button) findViewById(R.id.prefs);
        
        // Preference
    	prefs = getSharedPreferences(FreeConfig.PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();
		
		// Buttons actions
        restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The flag is cleared before stopping; FreeService sets it true again in its
				// onStart.
				editor.putBoolean(FreeConfig.PREFS_ENABLED, false);
				editor.commit();
				
				stopService(new Intent(FreeIntent.this, FreeService.class));
				
				
				// A stored id other than 0 means a widget is configured, so the service is started
				// again; otherwise it stays stopped and the error dialog is shown.
				if (prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0) != 0) {
					
					startService(new Intent(FreeIntent.this, FreeService.class));
					
					// Ticks every second for 5 seconds, rewriting the message with the whole
					// seconds left, e.g. 3000 ms remaining gives "(3 s)"; on finish it closes the
					// dialog if it is still showing.
					final CountDownTimer countdown = new CountDownTimer(5000, 1000) {
						@Override
						public void onTick(long remainingTime) {
							progressDialog.setMessage(getString(R.string.successRestart) + "\n" + "("+ remainingTime/1000 +" s)");
						}
						@Override
						public void onFinish() {
							if (progressDialog.isShowing())
							    progressDialog.cancel();
						}
					};
					
					// The dialog is cancelable, and cancelling it stops the countdown so its
					// callbacks stop touching the dialog. It is shown before start() so
					// progressDialog is set when the first tick arrives.
					progressDialog = ProgressDialog.show(FreeIntent.this, "", getString(R.string.successRestart) + "\n(5 s)", false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							countdown.cancel();
						}
					});
					countdown.start();
				}
				else {
					
					// Same countdown as above but with the error message, for when no widget id is
					// stored.
					final CountDownTimer countdown = new CountDownTimer(5000, 1000) {
						@Override
						public void onTick(long remainingTime) {
							progressDialog.setMessage(getString(R.string.errorRestart) + "\n" + "("+ remainingTime/1000 +" s)");
						}
						@Override
						public void onFinish() {
							if (progressDialog.isShowing())
							    progressDialog.cancel();
						}
					};
					
					progressDialog = ProgressDialog.show(FreeIntent.this, "", getString(R.string.errorRestart) + "\n(5 s)", false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							countdown.cancel();
						}
					});
					countdown.start();
				}
			}
		});
        
        preferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FreeIntent.this, FreePrefs.class));
			}
		});
        
        // Initial button state; the refresh timer's onTick checks it again every cycle.
        if (prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0) != 0) {
			restart.setEnabled(true);
		}
		else {
			restart.setEnabled(false);
		}
		
		
		// Memory size
		maxMemory = 0;
		if (maxMemory == 0) {
			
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
			
			int debut = info.indexOf("MemTotal:");
			int fin = info.indexOf(" kB");
			// Same parse as in FreeConfig: the text between the MemTotal label and the first "
			// kB", stripped down to digits.
			info = info.substring(debut, fin);
			
			info = info.replaceAll("MemTotal:", "");
			info = info.replaceAll(" kB", "");
			info = info.replaceAll(" ", "");
			
			maxMemory = Long.valueOf(info);
			
			// Stored so that FreeService has the total it computes percentages against.
			editor.putLong(FreeConfig.PREFS_MAX_RAM, maxMemory);
			editor.commit();
		}
		
		// Shows the stored interval as text, or 5 seconds when none is stored.
		sec.setText(FreeConfig.secToHMS(this, prefs.getLong(FreeConfig.PREFS_UPDATE_RATE, FreeConfig.PREFS_UPDATE_RATE_DEFAULT)));
		
		// onFinish restarts the timer, so the display refreshes about every 5 seconds until
		// onBackPressed or onDestroy cancels it.
		countdown = new CountDownTimer(10000, 5000) {
			@Override
			public void onTick(long millisUntilFinished) {
				
	        	activityManager.getMemoryInfo(memory);
	        	// availMem is in bytes: /1024 gives KB and /1024/1024 gives MB, e.g. 524288000
	        	// bytes shows "500 MB (512000 KB)".
	        	free.setText(String.valueOf(memory.availMem/1024/1024)+" MB ("+String.valueOf(memory.availMem/1024)+" KB)");
	        	// maxMemory is already in kB, so one division gives MB, e.g. 1024000 kB shows
	        	// "1000 MB (1024000 KB)".
	        	maxM.setText(String.valueOf(maxMemory/1024)+" MB ("+String.valueOf(maxMemory)+" KB)");
	        	
	        	if (prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0) != 0) {
					restart.setEnabled(true);
				}
				else {
					restart.setEnabled(false);
				}
			}
			@Override
			public void onFinish() {
				start();
			}
		}.start();
    }
	
	@Override
	public void onBackPressed() {
		// Cancels the repeating refresh before finishing, since its onFinish would otherwise start
		// it again.
		countdown.cancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Left by Home or rotation and then destroyed, the repeating timer is cancelled here.
		countdown.cancel();
		super.onDestroy();
	}
}
