/*
 * Follows the launch path from the age screen to the main screen and checks the tabs it builds.
 * Other test classes reuse startFromLauncher and tabTitles as their entry point.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    /** Starts the launcher as Android does and follows it to the main screen. */
    static MainActivity startFromLauncher() {
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class).setup().get();
        // Idling lets the age screen finish any posted work, so its start of the main screen has
        // been recorded before it is read.
        idle();
        Intent next = shadowOf(age).getNextStartedActivity();
        assertNotNull("the age check starts the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the recorded intent, so any extras the age screen put on
        // it are kept.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    static String tabTitles(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Every title is followed by '|', so two tabs A and B give "A|B|", and a check for a
            // title plus '|' matches that title whole.
            titles.append(tabs.getTabAt(i).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void launcherReachesMainActivityWithItsTabs() {
        MainActivity main = startFromLauncher();
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager must offer at least nine pages with default settings.
        assertTrue(pager.getAdapter().getCount() >= 9);
        String titles = tabTitles(main);
        assertTrue(titles, titles.startsWith(main.getString(R.string.apps) + "|"));
        assertTrue(titles, titles.contains(main.getString(R.string.phone_call) + "|"));
    }

    @Test
    public void tabSwitchedOffIsNotShown() {
        // The preference is committed synchronously before the launch, so it is already stored
        // when the main screen builds its tabs.
        AppSettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AppSettings.callLogKey, false).commit();
        MainActivity main = startFromLauncher();
        String titles = tabTitles(main);
        assertTrue(titles, titles.contains(main.getString(R.string.apps) + "|"));
        assertTrue(titles, !titles.contains(main.getString(R.string.phone_call) + "|"));
    }
}
