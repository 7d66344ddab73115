/*
 * Launches the activity the manifest marks as the package's launcher, taking the same path a home
 * screen would, under Robolectric. It runs that activity through its startup lifecycle, then
 * prints the activity's title and the text of each tab in its tab layout.
 */
package alnedex.inceptum.smartscreen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the activity that the manifest names for MAIN/LAUNCHER, as the launcher
 * does, under Robolectric, and prints its title and tabs. Not part of the suite; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the layout and its tabs
        // exist before findViewById.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Launched " + launcher.getSimpleName() + ": " + activity.getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Tabs are printed numbered from 1, although getTabAt counts from zero.
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("  tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
    }
}
