/*
 * Exercises MainActivity's three preference tabs, the service start and stop tied to its flags,
 * the Screen Off tab's device-admin flow, the info preferences and the toolbar menu. The static
 * helpers page and tap open a tab and click a row as a user would; AppsListActivityTest and
 * SS_ServiceTest reuse them along with handler. Each step that can post work (tab select, click,
 * dialog button) is followed by idling the main looper, so the next assertion sees its effect.
 * Device-admin state is faked through the DevicePolicyManager shadow, using the admin component
 * built from SS_Service.deviceAdminReceiver.
 */
package alnedex.inceptum.smartscreen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import alnedex.inceptum.utilslib.InfoEditTextPreference;
import alnedex.inceptum.utilslib.InfoListPreference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The component the tests grant or revoke through the policy shadow; the app's checks of admin
     * state see these changes.
     */
    private final ComponentName admin = new ComponentName(app, SS_Service.deviceAdminReceiver.class);
    /**
     * Set by screenOff and by some tests, so that later assertions can read the results and
     * started intents of the activity under test.
     */
    private MainActivity activity;

    /** Opens the tab at this position, as the user's tap on it does, and returns its page. */
    static PreferenceFragment page(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        // Selecting a tab posts the page change; idling lets the ViewPager settle before the
        // adapter is queried.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        PagerAdapter adapter = pager.getAdapter();
        // Asks the adapter for the page at this position; finishUpdate completes any pending
        // change the adapter started, so the returned fragment has its view.
        PreferenceFragment page = (PreferenceFragment) adapter.instantiateItem(pager, position);
        adapter.finishUpdate(pager);
        return page;
    }

    /** Taps the preference in this row of the page's list. */
    static void tap(PreferenceFragment page, int row) {
        // Preference fragments show their rows in android.R.id.list, so a click on that ListView
        // is the same path a user's tap takes.
        shadowOf((ListView) page.getView().findViewById(android.R.id.list)).performItemClick(row);
        ShadowLooper.idleMainLooper();
    }

    private PreferenceFragment screenOff() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is Screen Off. Its rows, as the tests use them: 0 smart_screen_off, 1 devadmin, 2
        // screen_lock_delay, 3 smart_off_delay.
        return page(activity, 1);
    }

    /** Types the text into the edit dialog that the tap on this row opens, and presses OK. */
    private void type(PreferenceFragment page, int row, String text) {
        tap(page, row);
        // The dialog is fetched right after the tap that opened it, before the text changes, so OK
        // is pressed on that same dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((InfoEditTextPreference) page.getPreferenceScreen().getPreference(row)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the warning that the screen shows last. */
    private void answerWarning(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsTitleAndThreePreferenceTabs() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("SS 1.0", activity.getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        String[] titles = {"Screen On", "Screen Off", "Settings"};
        // One key per tab; finding it on each page shows that the right preference screen was
        // loaded there.
        String[] keys = {"smart screen on", "smart_screen_off", "apps_list"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(keys[i], page(activity, i).findPreference(keys[i]));
        }
    }

    @Test
    public void serviceFollowsTheFlags() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Built with no flag set, the activity stops the service at once.
        assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Each flag alone starts the service, and clearing it stops the service again; the started
        // intent is run through a real controller, so the service is alive when the flag is
        // cleared.
        for (String flag : new String[] {"smart screen on", "smart_screen_off", "wakelock"}) {
            prefs.edit().putBoolean(flag, true).commit();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SS_Service.class.getName(), started.getComponent().getClassName());
            ServiceController<SS_Service> service = Robolectric.buildService(SS_Service.class, started).create().startCommand(0, 1);
            prefs.edit().putBoolean(flag, false).commit();
            assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
        }

        prefs.edit().putBoolean("smart screen on", true).commit();
        // Earlier starts are cleared, so the next start comes only from the fresh activity reading
        // the stored flags.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("smart screen on", false).putBoolean("wakelock", true).commit();
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tickingScreenOffConfirmsThenRequestsDeviceAdmin() {
        PreferenceFragment page = screenOff();
        CheckBoxPreference screenOff = (CheckBoxPreference) page.findPreference("smart_screen_off");
        CheckBoxPreference devadmin = (CheckBoxPreference) page.findPreference("devadmin");
        // Tapping the unticked Screen Off box shows a warning; Negative leaves both the box and
        // the stored flag false.
        tap(page, 0);
        answerWarning(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screenOff.isChecked());
        assertFalse(prefs.getBoolean("smart_screen_off", true));

        tap(page, 0);
        // Positive keeps the tick and opens a framework dialog; its OK starts
        // ACTION_ADD_DEVICE_ADMIN with request code 50.
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screenOff.isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(50, request.requestCode);
        // The devadmin box and its stored flag follow the latest result: OK ticks it and stores
        // true, and a later cancel unticks it and stores false.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(devadmin.isChecked());
        assertTrue(prefs.getBoolean("devadmin", false));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(devadmin.isChecked());
        assertFalse(prefs.getBoolean("devadmin", true));
    }

    @Test
    public void untickingDeviceAdminOrScreenOffDropsGrantAndResetsLockDelay() {
        // Row 1 unticks devadmin and row 0 unticks Screen Off. Either way the grant is revoked,
        // devadmin is unticked, and the lock delay falls from the seeded 10000 to 5000, as the
        // title also shows.
        for (int row : new int[] {1, 0}) {
            prefs.edit().putBoolean("smart_screen_off", true).putBoolean("devadmin", true)
                    .putString("screen_lock_delay", "10000").commit();
            shadowOf(policy).setActiveAdmin(admin);
            PreferenceFragment page = screenOff();
            tap(page, row);
            assertFalse(policy.isAdminActive(admin));
            assertFalse(((CheckBoxPreference) page.findPreference("devadmin")).isChecked());
            assertEquals("5000", prefs.getString("screen_lock_delay", null));
            assertEquals("Screen lock delay: 5000 ms", page.findPreference("screen_lock_delay").getTitle().toString());
        }
    }

    @Test
    public void lockDelayNeedsGrantAndZeroAsksForConfirmation() {
        PreferenceFragment page = screenOff();
        // Without the grant, a new lock delay is refused with a toast, and the stored value stays
        // at 10000.
        type(page, 2, "3000");
        assertEquals("Screen lock needs device admin", ShadowToast.getTextOfLatestToast());
        assertEquals("10000", prefs.getString("screen_lock_delay", null));

        shadowOf(policy).setActiveAdmin(admin);
        type(page, 2, "3000");
        assertEquals("3000", prefs.getString("screen_lock_delay", null));
        // Zero needs confirmation. Negative stores 5000 and keeps the grant; Positive stores 0 and
        // revokes the grant.
        type(page, 2, "0");
        answerWarning(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("5000", prefs.getString("screen_lock_delay", null));
        assertTrue(policy.isAdminActive(admin));
        type(page, 2, "0");
        answerWarning(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", prefs.getString("screen_lock_delay", null));
        assertFalse(policy.isAdminActive(admin));
    }

    @Test
    public void infoPreferencesShowTheirValueInTheTitleAndLedOpensStore() {
        PreferenceFragment page = screenOff();
        InfoEditTextPreference offDelay = (InfoEditTextPreference) page.findPreference("smart_off_delay");
        // Info preferences put their current value into the title; 1500 is what the page shows
        // before any edit.
        assertEquals("Screen off delay: 1500 ms", offDelay.getTitle().toString());
        // The window has focus, as on a device, so the input method serves it.
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        type(page, 3, "2500");
        assertEquals("Screen off delay: 2500 ms", offDelay.getTitle().toString());
        // After OK the soft keyboard is hidden; this check needs the window focus set above.
        assertFalse(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // Typing "led" opens a market page instead of saving, so the value stays 2500.
        type(page, 3, "led");
        assertEquals("market://details?id=alnedex.inceptum.ledflashlight", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("2500", offDelay.getText());

        // The list preference on page 2 shows its entry label rather than its value: "1" shows as
        // Game, and "led" again opens the market page and keeps "1".
        InfoListPreference rate = (InfoListPreference) page(activity, 2).findPreference("sensor_delay");
        assertEquals("Sensor rate: Normal", rate.getTitle().toString());
        rate.setValue("1");
        assertEquals("Sensor rate: Game", rate.getTitle().toString());
        rate.setValue("led");
        assertEquals("market://details?id=alnedex.inceptum.ledflashlight", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("1", rate.getValue());
    }

    /** An activity of this package, as the package manager resolves it. */
    static ResolveInfo handler(String packageName) {
        // A minimal ResolveInfo naming packageName + ".Main", used to make the package manager
        // resolve an intent to a chosen package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void menuSharesRatesShowsMoreAppsAndUninstalls() {
        String store = "play.google.com/store/apps/details?id=" + app.getPackageName();
        // Registers a text/plain share target, so the share submenu has an entry at index 0 to
        // pick.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), handler("com.example.chat"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        menu.performIdentifierAction(R.id.menu_item_share, 0);
        menu.findItem(R.id.menu_item_share).getSubMenu().performIdentifierAction(0, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the https store link for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://" + store));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + store));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, handler("com.example.browser"));
        // With activity checks on, the rate action ends on the http store page, which has a
        // registered handler; with checks off, the market link is started directly.
        shadowOf(app).checkActivities(true);
        menu.performIdentifierAction(R.id.rate, 0);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        shadowOf(app).checkActivities(false);
        menu.performIdentifierAction(R.id.rate, 0);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.more_apps, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/developer?id="));

        shadowOf(policy).setActiveAdmin(admin);
        // Uninstall first revokes the grant, then starts ACTION_DELETE for the app's own package.
        menu.performIdentifierAction(R.id.action_uninstall, 0);
        assertFalse(policy.isAdminActive(admin));
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
