/*
 * Runs a background service that watches the proximity sensor to turn the screen off while
 * something is near and back on when it moves away, and can lock the device through device admin.
 * onStartCommand reloads settings and handles pause, resume and exclude-app requests from the
 * notification actions. It then registers the call-state listener, the proximity listener and the
 * screen on/off receiver. The sensor listener schedules Runnables on one Handler:
 * proximityWakeRunnable takes the proximity wake lock after smartOffDelay, and lockRunnable locks
 * after a further lockDelay. Far readings cancel these and may post releaseRunnable and
 * wakeUpRunnable. The timestamps, nearProximity and callState are shared state that ties these
 * callbacks together, and settings reload on every preference change.
 */
package alnedex.inceptum.smartscreen.pro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import alnedex.inceptum.utilslib.ScreenBlocker;

import org.json.JSONArray;
import org.json.JSONException;

public class SS_Service extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
		
	private boolean debugEnabled = false;	//only log if true
	private final String logTag = "SS Service";
	final String volumeDotServiceName = "VolumeDotService";
	
	private boolean wakeLockEnabled;
	private boolean waveEnabled;
	/**
	 * Passed as the rate argument of registerListener; values 0 to 3 are the SensorManager
	 * SENSOR_DELAY constants, and the default 3 is SENSOR_DELAY_NORMAL.
	 */
	private int sensorDelay;
	/**
	 * Milliseconds. Used twice in onSensorChanged: as the minimum time since the last screen-off
	 * before a wake, and, with wave off, as the minimum time the sensor must have stayed near.
	 */
	private int screenWakeThreshold;
	/**
	 * Milliseconds; the timeout of the partial wake lock and the delay before wakeUpRunnable runs
	 * after a qualifying far reading.
	 */
	private int screenWakeDelay;
	/**
	 * When true and the screen is off, near readings only cancel a pending wake-up instead of
	 * refreshing lastNearTime and scheduling the blackout.
	 */
	private boolean interruptible;
	private boolean portraitOnly;
	private boolean screenOffWorkaround;
	private boolean screenOnWorkaround;
	private boolean smartScreenOffEnabled;
	private boolean smartScreenOnEnabled;
	private boolean onlyOnHome;
	
	/**
	 * Milliseconds from a near reading to taking the proximity wake lock.
	 */
	private int smartOffDelay;
	/**
	 * Milliseconds after the blackout before locking; 0 turns locking off.
	 */
	private int lockDelay;
	
	private TelephonyManager telephonyManager;
	private static SensorManager sensorManager;
	private static PowerManager powerManager;
	private static PowerManager.WakeLock proximityWakeLock;
		
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	
	public static boolean isRunning;
	
	/**
	 * Time of the latest handled near reading. When it is 0 the far branch runs even without a
	 * preceding near reading.
	 */
	private long lastNearTime = 0;
	private long lastChangeTime = 0;
	/**
	 * Set on ACTION_SCREEN_OFF and left unset until then, so before the first screen-off the
	 * time-since-screen-off test compares against 0.
	 */
	private long lastScreenOffTime;
	
	private ScreenBlocker screenHelper;
	
	/**
	 * Changed only by the notification pause and resume intents; while it is true,
	 * updateSensorListener unregisters the sensor.
	 */
	boolean isPaused = false;
	
	private final int proximityWakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
	
	/**
	 * Created on the main thread, where the service is constructed. All Runnables below therefore
	 * run serially with the sensor and broadcast callbacks.
	 */
	private Handler handler = new Handler();
	
	
	private void showNotificationIcon() {
		Resources res = getResources();
		// Builds the foreground notification. Request codes 1, 2 and 3 keep the three service
		// PendingIntents distinct, because intents that differ only in extras would otherwise map
		// to one PendingIntent.
		int notificationId = 564654;
		Intent resultIntent = new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 4, resultIntent, 0);
		
		Intent resumeIntent = new Intent(this, SS_Service.class);
		resumeIntent.putExtra("paused", false);
		PendingIntent actionPendingIntent = PendingIntent.getService(this, 1, resumeIntent, 0);
		NotificationCompat.Action resume = new NotificationCompat.Action.Builder(0,
				res.getString(R.string.resume),
				actionPendingIntent)
				.build();
		
		Intent pauseIntent = new Intent(this, SS_Service.class);
		pauseIntent.putExtra("paused", true);
		actionPendingIntent = PendingIntent.getService(this, 2, pauseIntent, 0);
		NotificationCompat.Action pause = new NotificationCompat.Action.Builder(0,
				res.getString(R.string.pause),
				actionPendingIntent)
				.build();
		
		Intent excludeIntent = new Intent(this, SS_Service.class);
		excludeIntent.putExtra("excludeAppIntent", true);
		actionPendingIntent = PendingIntent.getService(this, 3, excludeIntent, 0);
		NotificationCompat.Action exclude = new NotificationCompat.Action.Builder(0,
				res.getString(R.string.exclude_app),
				actionPendingIntent)
				.build();
		
		// Only one of resume or pause is added, chosen from isPaused, so the notification is
		// rebuilt after each toggle, as onStartCommand does.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(((isPaused) ? res.getString(R.string.paused) + " " : "") 
						+ res.getString(R.string.app_name))
				.setContentText(res.getString(R.string.slide_down))
				.setSubText(res.getString(R.string.subtext))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(resultPendingIntent)
				.setOngoing(false)
				.addAction((isPaused) ? resume : pause)
				.addAction(exclude);
				
		// Calling startForeground again with the same id replaces the shown notification.
		startForeground(notificationId, mBuilder.build());
	}
	
	/**
	 * Rereads every setting. Numeric settings are stored as strings, so a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException and leaves the later fields unchanged.
	 */
	private void loadSettings(){	
			
		//Sensor Delay
		sensorDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sensor_delay", "3"));
		
		//Wakelock ON
		wakeLockEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("wakelock", false);
				
		//WaveActive
		waveEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("wave", false);
		
		//Screen wake duration
		screenWakeThreshold = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("screen wake threshold", "2000"));
				
		//Screen on duration
		screenWakeDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("screen wake delay", "1000"));
				
		//Interruptible
		interruptible = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("interruptible", false);
		
		//Portrait mode only
		portraitOnly = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("portrait", false);
		
		//ScreenOff Workaround
		screenOffWorkaround = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sOffWorkaround", false);
		
		//ScreenOn Workaround
		screenOnWorkaround = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sOnWorkaround", false);
		
		//Smart Screen Off
		smartScreenOffEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("smart_screen_off", false);
										
		//Smart Screen On
		smartScreenOnEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("smart screen on", false);
		
		//only on home
		onlyOnHome = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("only on home", false);
		
		//sensor blocking duration
		smartOffDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("smart_off_delay", "1500"));
		
		//screen lock delay
		lockDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("screen_lock_delay", "10000"));		
	}
	
		
	@Override
	public void onCreate() {
		/**Initialisieren**/		
		screenHelper = ScreenBlocker.getInstance();
		// vibrator stays null when the service is missing; the vibrate calls in lockRunnable sit
		// inside try blocks that catch any Exception.
		if (getSystemService(Context.VIBRATOR_SERVICE) != null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		proximityWakeLock = powerManager.newWakeLock(proximityWakeLockFlag, "Proximity Wakelock");
		// Not reference counted, so one release undoes any number of acquire calls made by the
		// listeners and runnables.
		proximityWakeLock.setReferenceCounted(false);
		proximityWakeLock.setWorkSource(null);		
	    // From here on, any preference change reloads the settings through
	    // onSharedPreferenceChanged.
	    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	    // Stored in a static field that lockRunnable uses for its admin check.
	    adminComponent = new ComponentName(getApplicationContext(), deviceAdminReceiver.class);
		 
		
				
		super.onCreate();
		
	}
	
	@Override
	public void onDestroy() {
		isRunning = false;
				
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		// Passing 0 (LISTEN_NONE) stops the call-state callbacks.
		telephonyManager.listen(phoneStateListener, 0);
		// Each teardown step has its own try, so a failure, such as unregistering a receiver that
		// was never registered, does not skip the steps after it.
		try
		{
			sensorManager.unregisterListener(proximityListener);
		}catch (Exception e){};
		
		try
		{
			unregisterReceiver(screenReceiver);
		}catch (Exception e){};

		
		try
		{
			proximityWakeLock.release();
		}catch(Exception e)	{};

		super.onDestroy();
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
		// The "fg" key shows or removes the foreground notification at once; every key, "fg"
		// included, then triggers a full settings reload.
		if (key.equals("fg"))
		{
			if (sharedPreferences.getBoolean(key, true))
			{
				showNotificationIcon();
			}else{
				stopForeground(true);
			}
		}
		loadSettings();	
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	
		return null;
	}
	
    @SuppressWarnings("null")
	@SuppressLint("Wakelock")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	
		// Runs on every start request, so the notification actions also refresh the settings.
		loadSettings();
		isRunning = true;
		
    	//pause and resume with notification buttons
    	if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("paused"))
    	{
    		// Set before the sensor is registered further down, so updateSensorListener sees the
    		// new pause state.
    		isPaused = intent.getExtras().getBoolean("paused");
    		showNotificationIcon();
    	}
    	
 		//add package to excluded list
    	if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("excludeAppIntent"))
    	{	
    		JSONArray ja = new JSONArray();
    		boolean alreadyExcluded = false;
    		try { 
    			ja = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("excluded_apps", new JSONArray().toString()));
    		} catch (JSONException e) { 
    			e.printStackTrace();
    		}
    		// A process name, used below both as the excluded entry and as the package name for
    		// the label lookup.
    		String accutalFgApp = getForegroundProcessName();   				
    		// Scans the whole array; a match skips the put, so an entry is added at most once
    		// through this path.
    		for (int i = 0; i < ja.length(); i++) {
    			if (ja.optString(i).equals(accutalFgApp)){
    				alreadyExcluded = true;
    			}
    		}
    		PackageManager pm = getPackageManager();
    		try{
    			ApplicationInfo ai = null;
    			if (alreadyExcluded == false) {
    				ja.put(accutalFgApp);
    				// apply writes in the background but updates the in-memory preferences at
    				// once, so the next isScreenLockAllowed read already sees the entry.
    				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("excluded_apps", ja.toString()).apply();
					ai = pm.getApplicationInfo(accutalFgApp, 0);
					Toast.makeText(this, ai.loadLabel(pm) + " " + getString(R.string.excluded), Toast.LENGTH_SHORT).show();
    			}else{
    				ai = pm.getApplicationInfo(accutalFgApp, 0);
    				Toast.makeText(this, ai.loadLabel(pm) + " " + getString(R.string.already_excluded), Toast.LENGTH_LONG).show();
    			}
    		} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
      	}
    	
    	// Call Listener
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
    	// Sensor Listener
		updateSensorListener();
		
    	//Screen Events start ^^
	    IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
	    // onReceive matches only screen on and off, so this action and ACTION_USER_PRESENT reach
	    // it but change nothing.
	    screenIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	    // Screen on and off broadcasts are delivered only to receivers registered at runtime, so
	    // they cannot come from a manifest entry.
	    registerReceiver(screenReceiver, screenIntentFilter);
	    
	    //show or hide notification
	    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fg", true))
	    	showNotificationIcon();
	    
	    // The base implementation returns START_STICKY (or its compatibility variant), so the
	    // system may restart the service with a null intent, which the null checks above allow.
	    return super.onStartCommand(intent, flags, startId); 
    }
	
	private void updateSensorListener() {
		// The single place where sensor registration follows the pause state: while paused it
		// always unregisters, and otherwise it registers with the current sensorDelay.
		if (isPaused)
		{
			sensorManager.unregisterListener(proximityListener);
		}else{
			sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), sensorDelay);
		}
	}
	
	//Get the package of the topmost activity
	private String getForegroundProcessName() {
	    // Returns the first process listed with IMPORTANCE_FOREGROUND, in the order
	    // getRunningAppProcesses gives, or an empty string if none is found.
	    ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> rs = mActivityManager.getRunningAppProcesses();
	    for (ActivityManager.RunningAppProcessInfo info:rs){
	        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
	            return info.processName;
	        }
	    }
	    return "";
	}
	
	private boolean isScreenLockAllowed(){
				
		// Allows locking only when no call is active and the screen is on, the foreground process
		// is not excluded, it is the home app when onlyOnHome is set, and the orientation passes
		// the portraitOnly check.
		boolean isScreenLockAllowed = true;
		
		if (callState == TelephonyManager.CALL_STATE_IDLE && powerManager.isScreenOn())
		{
		
			JSONArray ja = new JSONArray();
			// Read again on every call, so changes from AppListAdapter or the exclude action apply
			// without a restart.
			try {ja = new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("excluded_apps", new JSONArray().toString()));} catch (JSONException e) { e.printStackTrace();}
			//check if the foreground App is excluded
	    	String foregroundApp = getForegroundProcessName();
	    	if (ja.length() > 0){
	    		for (int i = 0; i < ja.length(); i++) {
	    			if (foregroundApp.equals(ja.optString(i)))
	    				return false;
		    		}
	    	}
	    	
	    	if (onlyOnHome)
	    	{
	    		Intent intent = new Intent(Intent.ACTION_MAIN);
	    		intent.addCategory(Intent.CATEGORY_HOME);
	    		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    		// Compares the foreground process name with the package of the activity that
	    		// resolves the HOME intent.
	    		if (!foregroundApp.equals(resolveInfo.activityInfo.packageName))
	    			return false;
	    	}
	    	
	    	//check for portrait mode and return if landscape
	    	if (portraitOnly)
	    	{
	    		switch (getResources().getConfiguration().orientation) {
	    		
	    			// The cases fall through to the same assignment; ORIENTATION_PORTRAIT is not
	    			// listed, so it keeps the result true.
	    			case Configuration.ORIENTATION_LANDSCAPE: //landscape	
	    			case Configuration.ORIENTATION_UNDEFINED: // unknown
	    			case 4:
	    			
	    			isScreenLockAllowed = false;
	    	
	    		}
	    	}
		}else
		{
			isScreenLockAllowed = false;
		}
		return isScreenLockAllowed;
	}
	
	/**
	 * Handles every proximity reading: near readings schedule the blackout and the lock, and far
	 * readings cancel them and may wake the screen.
	 */
	private final SensorEventListener proximityListener = new SensorEventListener() {
			
	    @SuppressLint("Wakelock")
		@Override
	    public void onSensorChanged(SensorEvent event) {
	      
	        // Proximity CLOSE handling ahead..
					    
	        if(event.values[0] < sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange() || event.values[0] < 1 )
	        {
	        	if (debugEnabled)
	        		Log.d(logTag, "Proximity CLOSE " 
	        							+ sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange() 
	        							+ " "
	        							+ powerManager.isScreenOn());
	        
	        	// Reached for a reading below the maximum range or below 1. For example, with a
	        	// maximum range of 5, a reading of 0 is near and 5 is far.
	        	nearProximity = true;
	        	
	        	// With interruptible off this also runs while the screen is off and refreshes
	        	// lastNearTime; with it on, near readings during screen-off only cancel a pending
	        	// wake-up.
	        	if (!interruptible || powerManager.isScreenOn())
	        	{     	   
	               	lastNearTime = System.currentTimeMillis();
	               	// Cancels a queued release, so a quick far-then-near sequence keeps the
	               	// blackout.
	               	handler.removeCallbacks(releaseRunnable);
	            
	               	if (smartScreenOffEnabled && isScreenLockAllowed())
	               	{
	               		//Time to for blocking the screen
	               		handler.removeCallbacks(proximityWakeRunnable);
	               		// Removing before posting restarts the delay, so the wake lock is taken
	               		// only after smartOffDelay of staying near; any far reading in between
	               		// removes it.
	               		handler.postDelayed(proximityWakeRunnable, smartOffDelay);
	               		
	               		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	               	    ComponentName mAdminName = new ComponentName(getApplicationContext(), deviceAdminReceiver.class);
	               		// Posted without a prior removeCallbacks; a far reading or screen-on
	               		// removes every queued copy. Example: smartOffDelay 1500 and lockDelay
	               		// 10000 lock 11500 ms after the near reading.
	               		if (lockDelay != 0 && mDPM.isAdminActive(mAdminName))
	                	{
	               			//Time to wait until the screen gets locked. 0 = never
	                		handler.postDelayed(lockRunnable, smartOffDelay + lockDelay);
	                	}
	               	}
	        	}else //interruptible and screen off		        		            			
	        		handler.removeCallbacks(wakeUpRunnable);
	        }else{
	        
	        	//Proximity FAR handling ahead..
	        	
		       	if (nearProximity || lastNearTime == 0)
	            {	            
		       		// Entered after a near reading, or whenever lastNearTime is 0. After a wake
		       		// attempt, later far readings are skipped until the next near one.
		       		handler.removeCallbacks(lockRunnable);
	                handler.removeCallbacks(proximityWakeRunnable);
	                // Posted rather than run, so the release happens after this callback on the
	                // same handler.
	                handler.post(releaseRunnable);
	               
	             	if (powerManager.isScreenOn())
	                {
	                		handler.removeCallbacks(lockRunnable);	               
	                }
	             	
	           		nearProximity = false;
	              	lastChangeTime = System.currentTimeMillis();
	                
	                //Execute if delta of last screenOff and now bigger than waketreshold
	                //AND
	                //if waveEnabled -> delta between last nearTime and now less than 1sec
	                //OR
	                //if !waveEnabled -> delta of first nearTime and now longer than waketreshold
	            	if (lastChangeTime - lastScreenOffTime > screenWakeThreshold
	               						&&  (   (waveEnabled && lastChangeTime - lastNearTime < 1000)
	                							||  (!waveEnabled && lastChangeTime - lastNearTime > screenWakeThreshold))
	                							&& smartScreenOnEnabled
	                							&& !powerManager.isScreenOn())
	            	{                 		
	            		// Example with wave off and threshold 2000: screen off at 0, near at 500
	            		// and far at 3000 give 3000 > 2000 and 2500 > 2000, so the wake is
	            		// scheduled. With wave on, the far reading must come within 1000 ms of the
	            		// last near one. A failed check resets lastNearTime to 0.
	            		@SuppressWarnings("deprecation")
						PowerManager.WakeLock mWL = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Partial WakeLock");
	                	// Keeps the CPU awake, with a timeout, until wakeUpRunnable runs
	                	// screenWakeDelay ms later.
	                	mWL.acquire(screenWakeDelay);

	                	handler.postDelayed(wakeUpRunnable, screenWakeDelay);	               	 
	            	}else
	                	lastNearTime = 0;
			}                
    	}
    		
    }
	
	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
};

/**
 * True after a near reading. wakeUpRunnable refuses to wake while it is set, and the far branch
 * clears it.
 */
private boolean nearProximity;
    	
/**
 * On screen-on, keeps the sensor only for smart screen off and cancels pending sleep and lock
 * timers. On screen-off, keeps the sensor only for smart screen on and may drop it after the sleep
 * delay.
 */
protected BroadcastReceiver screenReceiver = new BroadcastReceiver() {

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{		
				if (smartScreenOffEnabled) 
					updateSensorListener();
				else
					sensorManager.unregisterListener(proximityListener);
				
				handler.removeCallbacks(sleepRunnable);
				// Turning the screen on before lockDelay expires therefore prevents the scheduled
				// lock.
				handler.removeCallbacks(lockRunnable);
		}else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			
			// Feeds the time-since-screen-off test in onSensorChanged.
			lastScreenOffTime = System.currentTimeMillis();
			if (smartScreenOnEnabled){			
				updateSensorListener();
				
		    	//sleepmode delay
				int sleepMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sleepmode_delay", "0"));
				// The delay is in milliseconds; 0 keeps the sensor registered for the whole
				// screen-off period.
				if (sleepMode != 0){
					//Will unregister listener in x ms
					handler.postDelayed(sleepRunnable, sleepMode);
				}
			}else
				sensorManager.unregisterListener(proximityListener);
		}
		
	}
};

private final PhoneStateListener phoneStateListener = new PhoneStateListener()  {
    @SuppressLint("Wakelock")
	@Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        
        // Stored for isScreenLockAllowed and lockRunnable, which act only in the idle state.
        callState = state;
        switch(state){
            case TelephonyManager.CALL_STATE_IDLE:             
            	// Returning to idle registers the sensor again unless paused, and drops any wake
            	// lock taken during the call.
            	updateSensorListener();
              	if (proximityWakeLock.isHeld()) { proximityWakeLock.release();}	                    	
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	// The lock is held without a timeout until idle, ringing or another release path
            	// lets it go.
            	if (wakeLockEnabled)
            		proximityWakeLock.acquire();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	// Ringing stops sensor handling until the call ends and runs wakeUpRunnable
            	// directly, which turns the screen on unless the last reading was near.
            	try { sensorManager.unregisterListener(proximityListener); }catch (Exception e){ }        	
            	if (proximityWakeLock.isHeld()) { proximityWakeLock.release();}
            	wakeUpRunnable.run();
                break;
        }
    }
};

private Runnable lockRunnable = new Runnable() { 
	@Override
	public void run() {
		// Removes any other queued copies first, so a single run handles every lock that was
		// posted.
		handler.removeCallbacks(this);
		// Lifts the blackout and releases the proximity lock before locking; the 100 ms sleep
		// blocks the main thread briefly after the release.
		screenHelper.setBlackout(SS_Service.this, false);
		
		try {
			if (proximityWakeLock.isHeld())
				{
				proximityWakeLock.release();
				Thread.sleep(100);
			}
		} catch (Exception e) {}
		
		//check for phone call
		if (callState == TelephonyManager.CALL_STATE_IDLE){
			
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Without active admin, the else branch releases the proximity lock and shows a toast
            // instead.
            if (mDPM.isAdminActive(adminComponent)) {
            	// Lock now
            	mDPM.lockNow();
            	
            	// Calls lockNow three more times at 100 ms intervals, which blocks the main thread
            	// for about 300 ms.
            	try  { 
            		Thread.sleep(100);
                	mDPM.lockNow();
                	Thread.sleep(100);
                	mDPM.lockNow();
                	Thread.sleep(100);
                	mDPM.lockNow();
            	} catch(InterruptedException e) {
            		e.printStackTrace();
            	}
            	
            	//play sound
            	Uri notificationSound = Uri.parse(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("lock_tone", ""));
    			MediaPlayer mp = new MediaPlayer();
    			
    			try {
    				mp.setDataSource(getApplicationContext(), notificationSound);
    				AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    				// Plays only when the notification stream volume is nonzero. The player is
    				// released on completion, on zero volume, or on IOException.
    				if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
    				{
    					mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    	    			mp.prepare();
    	    			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	    				@Override
    	    				public void onCompletion(MediaPlayer player) {
    	    					player.release();
    	    				}
    	    			});
    	    			mp.start();
    				} else
    					mp.release();
    			} catch (IOException e) {
    				mp.release();
    				System.out.println("OOPS");
    				e.printStackTrace();
    			}
            } else {
            	//stop wakelock
            	if (proximityWakeLock.isHeld())
    				proximityWakeLock.release();
	            Toast.makeText(getBaseContext(), getResources().getString(R.string.locking_failed), Toast.LENGTH_LONG).show();
            }
            //play vibration
            try {
            	// A short vibration follows the lock attempt whether or not admin was active.
            	vibrator.vibrate(20);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            
            if (debugEnabled)
				Log.d(logTag, "Locking screen");
		}else{			
            // Reached while a call is active: the pattern array with repeat index -1 plays once,
            // and then the toast is shown.
            try {
            	vibrator.vibrate(new long[] { 0, 40, 60, 40, 60, 40, 60, 40 }, -1);
            }catch(Exception ex){
            	ex.printStackTrace();
            }
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.dev_admin_error), Toast.LENGTH_LONG).show();
		}
	}
};

private Runnable sleepRunnable = new Runnable() { 
@Override
public void run() {
	// Stops sensor handling once the sleep delay has passed during screen-off. A later screen-on
	// with smart screen off enabled, or a new start command, registers it again.
	handler.removeCallbacks(this);
	if (debugEnabled)
		Log.d(logTag, "enterSleepMode");
	sensorManager.unregisterListener(proximityListener);
}
};

private Runnable wakeUpRunnable = new Runnable() { 

	@SuppressLint("Wakelock")
	@Override
	public void run() {
		handler.removeCallbacks(this);
		// Skips the wake if a near reading has arrived since this was scheduled.
		if (!nearProximity)
		{			
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. This local lock is
			// released only by its 10000 ms timeout.
			PowerManager.WakeLock mWL = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK 
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "WakeUp WakeLock");
			mWL.acquire(10000);

			//Wakeup Workaround
			if (screenOnWorkaround)
				screenHelper.launchWakeUp(SS_Service.this);				
			
			// Runs synchronously to drop the proximity lock and blackout so the screen can stay
			// on.
			releaseRunnable.run();
			if (debugEnabled)
				Log.d(logTag, "Waking screen");
		}
	}
};

/**
 * Assigned in onCreate only when the vibrator service exists.
 */
private Vibrator vibrator = null;

private Runnable proximityWakeRunnable = new Runnable() { 

	@SuppressWarnings("deprecation")
	@SuppressLint("Wakelock")
	@Override
	public void run() {
		handler.removeCallbacks(this);
		
		// Recreates the lock with the same settings as onCreate if the static field is null.
		if (proximityWakeLock == null)
        {
			proximityWakeLock = powerManager.newWakeLock(proximityWakeLockFlag, "Proximity Wakelock");
			proximityWakeLock.setReferenceCounted(false);
			proximityWakeLock.setWorkSource(null);
        }
		// Held without a timeout until releaseRunnable, lockRunnable or a call-state change
		// releases it; with the non-counted lock, one release is enough.
		proximityWakeLock.acquire();  
		
		// Cleared again by releaseRunnable and lockRunnable.
		if (screenOffWorkaround)
	    	screenHelper.setBlackout(SS_Service.this, true);
		
		if (debugEnabled)
			Log.d("PWL", "proximityWL aquired");
	}
};

private Runnable releaseRunnable = new Runnable() {
@Override
public void run() {
	// The release is wrapped so that a failure there does not skip clearing the blackout.
	handler.removeCallbacks(this);
	
	try { 
		proximityWakeLock.release(); 
	}catch(Exception ex){};
	
	screenHelper.setBlackout(SS_Service.this, false);
		
	if (debugEnabled)
		Log.d("PWL", "proximityWL released");
}
};

/**
 * Assigned in onCreate and read by lockRunnable for its admin check.
 */
private static ComponentName adminComponent;

//Device admin receiver used for locking the screen
public static class deviceAdminReceiver extends DeviceAdminReceiver {} 

}
