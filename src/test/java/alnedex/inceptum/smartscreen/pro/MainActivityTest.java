package alnedex.inceptum.smartscreen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
