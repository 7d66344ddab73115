/*
 * Runs SS_Service through shadows for the proximity sensor, power manager, telephony, keyguard,
 * activity manager and device policy. Settings are written to the default preferences before the
 * service starts. start builds and creates the service, keeps the wake lock that exists after
 * onCreate as the proximity lock, and then starts it; tearDown destroys it. sense sends one
 * proximity reading and drains the main looper, and wait advances the looper clock so delayed
 * tasks fire at exact times. The screen-on tests also sleep in real time, because the service
 * times the cover by the wall clock.
 */
package alnedex.inceptum.smartscreen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alnedex.inceptum.utilslib.WakeUpActivity;

/** The service's jobs, driven through Robolectric's sensor, power, telephony and policy shadows. */
@RunWith(RobolectricTestRunner.class)
public class SS_ServiceTest {
    /**
     * FAR equals the maximum range set on the sensor in setUp; NEAR is the lowest reading.
     */
    private static final float NEAR = 0, FAR = 5;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    private final DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(app, SS_Service.deviceAdminReceiver.class);
    private Sensor proximity;
    private ServiceController<SS_Service> controller;
    private PowerManager.WakeLock proximityLock;

    @Before
    public void setUp() {
        // A fresh proximity sensor for each test, registered so the service can find it by type.
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(FAR);
        shadowOf(sensors).addSensor(proximity);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    /** Stores the settings (key, value pairs), then starts the service as startService does. */
    private SS_Service start(Object... settings) {
        set(settings);
        controller = Robolectric.buildService(SS_Service.class).create();
        // Read between create and startCommand; a wake-up lock taken later becomes the latest, so
        // this one must be kept now.
        proximityLock = ShadowPowerManager.getLatestWakeLock();
        controller.startCommand(0, 1);
        return controller.get();
    }

    private void set(Object... settings) {
        SharedPreferences.Editor editor = prefs.edit();
        // Settings alternate key and value. Booleans are stored as booleans and every other value
        // is cast to String, so numbers must be passed as strings such as "100".
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean)
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else
                editor.putString((String) settings[i], (String) settings[i + 1]);
        }
        editor.commit();
    }

    private void sense(float distance) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {distance}).build());
        ShadowLooper.idleMainLooper();
    }

    private void wait(int ms) {
        // Moves the paused looper clock forward by ms and runs every task that falls due by then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void foregroundApp(String packageName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Makes this package the only running process, marked foreground, which is what the
        // service sees as the current app.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private boolean wokenUp() {
        PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
        // A wake-up counts only if the latest lock carries the "WakeUp WakeLock" tag and is still
        // held.
        return "WakeUp WakeLock".equals(shadowOf(latest).getTag()) && latest.isHeld();
    }

    @Test
    public void coverHoldsProximityLockAndBlackoutThenLocksWithToneAndVibration() throws Exception {
        shadowOf(policy).setActiveAdmin(admin);
        // Registers media info for the tone URI so a MediaPlayer can prepare it; the create
        // listener collects each player the service makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse("content://tones/1")),
                new ShadowMediaPlayer.MediaInfo());
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Off delay 100 and lock delay 1000. After the cover, the lock is not held at 99 ms and is
        // held at 100, with one overlay view added. 1000 ms later the keyguard is locked, the lock
        // is released, the tone is playing and a 20 ms vibration has run.
        SS_Service service = start("smart_screen_off", true, "sOffWorkaround", true, "smart_off_delay", "100",
                "screen_lock_delay", "1000", "lock_tone", "content://tones/1");

        sense(NEAR);
        wait(99);
        assertFalse(proximityLock.isHeld());
        wait(1);
        assertTrue(proximityLock.isHeld());
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size());

        wait(1000);
        assertTrue(locked());
        assertFalse(proximityLock.isHeld());
        assertTrue(players.get(0).isPlaying());
        assertEquals(20, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void uncoverFirstCancelsAndNoGrantMeansNoLock() {
        shadowOf(policy).setActiveAdmin(admin);
        start("smart_screen_off", true, "smart_off_delay", "100", "screen_lock_delay", "1000");
        sense(NEAR);
        // Uncovering at 50 ms, before the 100 ms delay, cancels the blanking, so nothing happens
        // even 2000 ms later.
        wait(50);
        sense(FAR);
        wait(2000);
        assertFalse(proximityLock.isHeld());
        assertFalse(locked());

        // With the grant removed, the cover still takes the proximity lock after the delay, but
        // the keyguard never locks.
        policy.removeActiveAdmin(admin);
        sense(NEAR);
        wait(2000);
        assertTrue(proximityLock.isHeld());
        assertFalse(locked());
    }

    @Test
    public void noBlankingDuringCallInExcludedAppOffHomeOrInLandscape() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, MainActivityTest.handler("com.example.launcher"));
        foregroundApp("com.example.mail");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        start("smart_screen_off", true, "smart_off_delay", "100");
        // Each blocker alone must keep the lock released 200 ms after the cover, past the 100 ms
        // delay: an off-hook call, the foreground app on the excluded list, home-only mode while
        // Mail is in front (home resolves to the launcher), and portrait-only mode in landscape.
        // After each, the cover is lifted and every blocker is undone.
        Runnable[] blockers = {
            () -> shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK),
            () -> set("excluded_apps", "[\"com.example.mail\"]"),
            () -> set("only on home", true),
            () -> { set("portrait", true); RuntimeEnvironment.setQualifiers("land"); },
        };
        for (Runnable blocker : blockers) {
            blocker.run();
            sense(NEAR);
            wait(200);
            assertFalse(proximityLock.isHeld());
            sense(FAR);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            set("excluded_apps", "[]", "only on home", false, "portrait", false);
        }
        // All conditions met, with the launcher in front and a portrait screen, so the same cover
        // takes the lock.
        foregroundApp("com.example.launcher");
        set("only on home", true, "portrait", true);
        RuntimeEnvironment.setQualifiers("port");
        sense(NEAR);
        wait(200);
        assertTrue(proximityLock.isHeld());
    }

    /** Turns the screen off as the system does, then lets some real time pass (the service reads the wall clock). */
    private void screenOff(int ms) throws InterruptedException {
        // Sets the shadow to non-interactive and broadcasts SCREEN_OFF, then sleeps in real time
        // so wall-clock gaps are real.
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        Thread.sleep(ms);
    }

    @Test
    public void uncoverAfterHeldCoverWakesScreenWithWorkaround() throws Exception {
        // Threshold 50 ms and delay 300 ms. The cover is held for 60 ms of real time, which is
        // over the threshold; after the uncover, wake-up comes at exactly 300 ms and starts
        // WakeUpActivity.
        start("smart screen on", true, "screen wake threshold", "50", "screen wake delay", "300", "sOnWorkaround", true);
        screenOff(60);
        sense(NEAR);
        Thread.sleep(60);
        sense(FAR);
        wait(299);
        assertFalse(wokenUp());
        wait(1);
        assertTrue(wokenUp());
        assertEquals(WakeUpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickPassWakesOnlyWithWaveAndNewCoverStopsIt() throws Exception {
        // The threshold is 500 ms, so an instant cover and uncover is too short to wake the
        // screen; with "wave" set it wakes, and with "interruptible" set a new cover before the
        // 100 ms delay cancels the wake-up.
        start("smart screen on", true, "screen wake threshold", "500", "screen wake delay", "100");
        screenOff(600);
        sense(NEAR);
        sense(FAR);
        wait(200);
        assertFalse(wokenUp());

        set("wave", true);
        sense(NEAR);
        sense(FAR);
        wait(200);
        assertTrue(wokenUp());

        set("interruptible", true);
        sense(NEAR);
        sense(FAR);
        sense(NEAR);
        wait(200);
        assertFalse(wokenUp());
    }

    @Test
    public void sleepModeDelayStopsListeningAfterScreenOff() throws Exception {
        start("smart screen on", true, "sleepmode_delay", "1000");
        screenOff(0);
        // The sensor listener stays registered right after the screen goes off and is removed once
        // the 1000 ms sleep-mode delay has passed.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        wait(1000);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void ringingWakesScreenOffHookHoldsProximityLockIdleReleases() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        start("wakelock", true);
        // The shadow delivers call states at once: ringing takes the wake-up lock, off-hook holds
        // the proximity lock, and idle releases it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(wokenUp());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(proximityLock.isHeld());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(proximityLock.isHeld());
    }

    /** Sends the notification's action as the user's tap does, and runs the start it makes. */
    private Notification tap(Notification notification, int action) throws Exception {
        // Sending the action's PendingIntent only records a service start; that intent is fed back
        // as a new start command (startId 2), and the updated foreground notification is returned.
        notification.actions[action].actionIntent.send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    @Test
    public void notificationPausesResumesAndExcludesForegroundAppOnce() throws Exception {
        foregroundApp("com.example.mail");
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        // With no settings the service still runs in the foreground: the title is SS and action 0
        // reads Pause.
        SS_Service service = start();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("SS", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", shown.actions[0].title);

        // Pause unregisters the sensor listeners and switches the title to "Paused SS" and action
        // 0 to Resume; the next tap registers the listeners again.
        shown = tap(shown, 0);
        assertEquals("Paused SS", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals("Resume", shown.actions[0].title);
        shown = tap(shown, 0);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // Action 1 adds the foreground app to the excluded list; a second tap only reports it as
        // already excluded, so the list holds it once.
        tap(shown, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" excluded"));
        tap(shown, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("already excluded"));
        assertEquals("[\"com.example.mail\"]", prefs.getString("excluded_apps", null));

        set("fg", false);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void bootStartsServiceOnlyWhenAScreenFeatureIsOn() {
        // With no feature flag set, boot starts nothing; with smart_screen_off set, boot starts
        // the service and shows the "SS enabled" toast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        set("smart_screen_off", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("SS enabled", ShadowToast.getTextOfLatestToast());
    }
}
