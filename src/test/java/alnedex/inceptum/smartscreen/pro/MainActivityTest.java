package alnedex.inceptum.smartscreen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTitleAndThreePreferenceTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("SS 1.0", activity.getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        String[] titles = {"Screen On", "Screen Off", "Settings"};
        String[] keys = {"smart screen on", "smart_screen_off", "apps_list"};
        assertEquals(3, tabs.getTabCount());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            PreferenceFragment page = (PreferenceFragment) adapter.instantiateItem(pager, i);
            adapter.finishUpdate(pager);
            assertNotNull(keys[i], page.findPreference(keys[i]));
        }
    }

    @Test
    public void serviceFollowsTheFlags() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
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
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
