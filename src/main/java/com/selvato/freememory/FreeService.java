/*
 * Background service that redraws one home-screen widget on a fixed period. Each start reads the
 * interval in seconds from the shared preferences, sets the enabled flag, and replaces its daemon
 * Timer with one that calls widgetUpdate at once and then every interval. widgetUpdate reads free
 * memory and the low-memory threshold, turns them into percentages of the stored total RAM, picks
 * green, orange or red, and pushes RemoteViews with a tap action opening FreeIntent to the widget
 * id stored in preferences. onDestroy cancels the timer and ends the process.
 */
package com.selvato.freememory;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

public class FreeService extends Service {

	/**
	 * free and threshold are in bytes, total in kB, and updateRate in milliseconds once onStart
	 * has converted it.
	 */
	private long free, updateRate, total, threshold;
	private double perc, minPerc;
	private int backgroundId, colorText, color, widgetID;
	private String memPerc, memMb;
	String background;
	private Timer timer; 
	private Intent intent;
	private PendingIntent pendingIntent;
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memory;
	private AppWidgetManager manager;
	private RemoteViews remoteView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();


	public FreeService() {
		total = 0;
		minPerc = 0;
		memMb = "";
		backgroundId = R.drawable.glossy;
		colorText = Color.BLACK;
		color = Color.BLACK;
		// Daemon timer created here so that the first onStart has one to cancel.
		timer = new Timer(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {

		prefs = getSharedPreferences(FreeConfig.PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();
		try {
			// A value stored under this key with another type throws ClassCastException; it is
			// then replaced by the default long.
			updateRate = prefs.getLong(FreeConfig.PREFS_UPDATE_RATE, FreeConfig.PREFS_UPDATE_RATE_DEFAULT);
		}
		catch (ClassCastException e) {
			editor.remove(FreeConfig.PREFS_UPDATE_RATE);
			editor.putLong(FreeConfig.PREFS_UPDATE_RATE, FreeConfig.PREFS_UPDATE_RATE_DEFAULT);
			editor.commit();
			updateRate = FreeConfig.PREFS_UPDATE_RATE_DEFAULT;
		}
		// Seconds to milliseconds, e.g. 5 becomes 5000.
		updateRate *= 1000;

		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		editor.putBoolean(FreeConfig.PREFS_ENABLED, true);
		editor.commit();


		//Timer. A new start replaces the task of the one before, so only the current rate runs.
		timer.cancel();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				widgetUpdate();
			}

		}, 0, updateRate);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		onStart(intent, startId);
		return START_STICKY;
	}

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Package-private, so only classes in this package can get the instance through the
    	 * binder.
    	 */
    	FreeService getService() {
            // Return this instance so clients can call public methods
            return FreeService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
    /** 
     * The system calls this method when all clients have disconnected from a
     * particular interface published by the service.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return false, so {@link #onRebind} is not called later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

	@Override
	public void onDestroy() {
		timer.cancel();
		// Ends the app's own process once the timer has been stopped.
		Process.killProcess(Process.myPid());
	}
	

	// Called by the Timer
	private void widgetUpdate() {

		memory = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memory);
		free = memory.availMem;
		threshold = memory.threshold;
		total = prefs.getLong(FreeConfig.PREFS_MAX_RAM, 0);

		// total is in kB, so times 1024 gives bytes; e.g. 262144000 bytes free of 1024000 kB is
		// 262144000/1048576000*100 = 25.
		perc = ((double)free)/(total*1024)*100;
		minPerc = ((double)threshold)/(total*1024)*100;

		// The cast truncates toward zero, so 25.9 shows "25 %".
		memPerc = String.valueOf((int)perc) +" %";
		memMb = String.valueOf(free/1024/1024)+ " MB";
		
		
		// Theme
		backgroundId = R.drawable.glossy;
		colorText = prefs.getInt(FreePrefs.PREFS_LABEL, Color.WHITE);
		// Bands are set relative to the threshold percentage: above twice it is green, above it up
		// to twice is orange, at or below it is red. E.g. with minPerc 8, perc 20 is green, 12
		// orange and 8 red.
		if (perc > minPerc*2) {
			color = Color.rgb(20, 189, 60);
		}
		else if (perc <= minPerc*2 && perc > minPerc) {
			color = Color.rgb(255, 150, 1);
		}
		else if (perc <= minPerc) {
			color = Color.RED;
		}

		remoteView = new RemoteViews(getPackageName(), R.layout.widget);
		remoteView.setImageViewResource(R.id.widget_background, backgroundId);
		remoteView.setTextColor(R.id.widget_freeview, colorText);
		remoteView.setTextViewText(R.id.widget_freeview, getString(R.string.widget_free));
		remoteView.setTextColor(R.id.widget_textview, color);
		remoteView.setTextViewText(R.id.widget_textview, memPerc);
		remoteView.setTextColor(R.id.widget_mbview, color);
		remoteView.setTextViewText(R.id.widget_mbview, memMb);

		//Action
		String activityToLaunch = "com.selvato.freememory.FreeIntent";
		intent = new Intent();
		intent.setClassName("com.selvato.freememory", activityToLaunch);
		// Tapping anywhere on the widget layout opens FreeIntent.
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		remoteView.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

		// The id is read again on every tick, so a newly saved id is used without a restart; it is
		// 0 when none is stored.
		widgetID = prefs.getInt(FreeConfig.PREFS_WIDGET_ID, 0);
		manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(widgetID, remoteView);
	}
	
    /** defines a connection between the Activity and the Service */
    public static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) { }

        @Override
        public void onServiceDisconnected(ComponentName className) { }
    };
}
