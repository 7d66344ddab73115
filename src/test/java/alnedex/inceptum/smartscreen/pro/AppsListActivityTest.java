/*
 * Drives the excluded-apps screen, opened from the main activity's Settings tab, and the SelectApp
 * picker it launches. It checks what both screens write to the default shared preferences. The
 * install helper registers fake packages through the package manager shadow, with a MAIN/LAUNCHER
 * activity when asked, so both screens find them. The first test builds AppsListActivity from the
 * intent that the Settings tap started, removes and adds rows, and checks the saved list after
 * pause. The second test runs the picker once for each action extra and checks the two keys it
 * stores and the result it returns.
 */
package alnedex.inceptum.smartscreen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alnedex.inceptum.utilslib.SelectApp;

/** The excluded-apps screen and the app picker it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppsListActivityTest {
    /**
     * The same default preferences the activities read, so values seeded here are what the screens
     * load.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Installs an app with this label, launchable from the launcher when asked. */
    private void install(String packageName, String label, boolean launchable) throws Exception {
        // The label goes in nonLocalizedLabel, so the package manager returns it as the app's
        // label without any string resource.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only launchable apps get a MAIN/LAUNCHER filter; the picker test relies on this to keep
        // "Daemon" off its list.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void settingsTabOpensExcludedAppsToDeleteAddAndSave() throws Exception {
        install("com.example.mail", "Mail", true);
        install("com.example.maps", "Maps", true);
        // Seeds a one-entry list in the bracketed, quoted form the screen reads, so "Mail" should
        // be the only row.
        prefs.edit().putString("excluded_apps", "[\"com.example.mail\"]").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 0 of page 2 (Settings) is the apps_list preference; tapping it starts
        // AppsListActivity, and the next started intent is used to build that activity.
        MainActivityTest.tap(MainActivityTest.page(main, 2), 0);
        ActivityController<AppsListActivity> controller =
                Robolectric.buildActivity(AppsListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AppsListActivity activity = controller.get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.apps_recyclerview);
        // Reading child 0 works because setup() has already laid out the RecyclerView.
        View row = list.getChildAt(0);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("com.example.mail", ((TextView) row.findViewById(R.id.tvPack)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
        row.findViewById(R.id.ivDeleteIcon).performClick();
        assertEquals(0, list.getAdapter().getItemCount());

        activity.findViewById(R.id.button_add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(555, pick.requestCode);
        assertEquals(SelectApp.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("exclusion_app", pick.intent.getStringExtra("action"));
        // A result with no "result" extra adds nothing, so the list stays empty; only the next
        // result, which carries a package name, adds a row.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("result", "com.example.maps"));
        assertEquals(1, list.getAdapter().getItemCount());

        // The stored list is checked only after pause: Mail was deleted and Maps added, so it
        // holds Maps alone.
        controller.pause();
        assertEquals("[\"com.example.maps\"]", prefs.getString("excluded_apps", null));
    }

    @Test
    public void pickerListsLaunchableAppsByLabelAndReturnsPackageOrLabel() throws Exception {
        install("com.example.zebra", "Zebra", true);
        install("com.example.alpha", "Alpha", true);
        install("com.example.daemon", "Daemon", false);
        // Runs AsyncTask work inline, so the app list is loaded while the picker is built; idling
        // the main looper then delivers the posted result to the UI.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each pair is an action extra and the result expected back: exclusion_app returns the
        // package name, torchApp returns the label.
        String[][] actions = {{"exclusion_app", "com.example.alpha"}, {"torchApp", "Alpha"}};
        for (String[] action : actions) {
            Intent intent = new Intent(app, SelectApp.class).putExtra("action", action[0]);
            SelectApp picker = Robolectric.buildActivity(SelectApp.class, intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, picker.findViewById(R.id.main_select_app).getVisibility());
            ListView apps = (ListView) picker.findViewById(R.id.lvApps);
            List<String> labels = new ArrayList<>();
            // Each row view is inflated fresh (null convertView), so the label is read as the
            // adapter renders it.
            for (int i = 0; i < apps.getAdapter().getCount(); i++)
                labels.add(((TextView) apps.getAdapter().getView(i, null, apps).findViewById(R.id.tvName)).getText().toString());
            // Sorted by label, with Daemon left out because it has no launcher activity; the "SS"
            // entry is not one this test installed.
            assertEquals(Arrays.asList("Alpha", "SS", "Zebra"), labels);

            shadowOf(apps).performItemClick(0);
            // For either action the picker stores the label under action+"Name" and the package
            // under the action key itself.
            assertEquals("Alpha", prefs.getString(action[0] + "Name", null));
            assertEquals("com.example.alpha", prefs.getString(action[0], null));
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals(action[1], shadowOf(picker).getResultIntent().getStringExtra("result"));
        }
    }
}
