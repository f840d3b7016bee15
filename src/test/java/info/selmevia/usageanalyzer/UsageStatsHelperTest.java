/*
 * Tests for UsageStatsHelper's two queries: the app usage list and the week of usage events. Both
 * run over shadow usage stats that are seeded through helpers and constants imported from
 * UsageTabsTest. apps and sessions turn each result into a '|'-joined string, so filtering and
 * order can be compared in one assertion. AppSettings hide and ignore lists are set partway
 * through a test, and the checks after them show their effect.
 */
package info.selmevia.usageanalyzer;

import static info.selmevia.usageanalyzer.UsageTabsTest.*;
import static org.junit.Assert.assertEquals;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

/** The rules of the two queries every usage tab rests on. */
public class UsageStatsHelperTest extends AppTestBase {
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The flags map in order to uninstalled, system, launcher and self, followed by the sort and
     * range indexes and an empty last argument.
     */
    String apps(boolean uninstalled, boolean system, boolean launcher, boolean self, int sort, int range) {
        StringBuilder s = new StringBuilder();
        for (AppUsageItem i : UsageStatsHelper.getAppUsageList(app, uninstalled, system, launcher, self, sort, range, "")) {
            s.append(i.packageName).append('|');
        }
        return s.toString();
    }

    String sessions(String pkg, boolean uninstalled, boolean system) {
        StringBuilder s = new StringBuilder();
        // An empty package asks for all apps; any other value asks for that package alone.
        List<UsageEntry> list = UsageStatsHelper.getAppsEventsWeek(app, pkg, pkg.equals(""), uninstalled, system);
        for (UsageEntry e : list) {
            // Durations are cut to whole minutes by integer division by MIN.
            s.append(e.packageName).append(' ').append(e.duration / MIN).append('|');
        }
        return s.toString();
    }

    @Test
    public void appListKeepsItsRangeLabelOrderOwnAppAndHideList() {
        seed(app);
        String self = app.getPackageName();
        // The app's own 10-minute use shows up only when the self flag is true, as the third
        // assertion shows.
        stats(app, self, 10 * MIN, at(1, 8, 0));
        install(app, "com.example.old", "Old", false);
        // The old package's stats run from 6 to 5 days ago. It is listed under range 2 and dropped
        // under range 3.
        usm(app).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.old").setFirstTimeStamp(at(6, 0, 0)).setLastTimeStamp(at(5, 0, 0))
                .setTotalTimeInForeground(HOUR).setLastTimeUsed(at(5, 0, 0)).build());
        // by label, not by package name
        assertEquals(ALPHA + "|" + BETA + "|" + GAMMA + "|com.example.old|", apps(false, true, false, false, 3, 2));
        assertEquals(ALPHA + "|" + BETA + "|" + GAMMA + "|", apps(false, true, false, false, 3, 3));
        assertEquals(ALPHA + "|" + GAMMA + "|" + BETA + "|" + self + "|", apps(false, true, false, true, 1, 3));
        // The hide list removes GAMMA and BETA, which leaves only ALPHA.
        AppSettings.getInstance(app).setHideList(GAMMA + ";" + BETA + ";");
        assertEquals(ALPHA + "|", apps(false, true, false, false, 1, 3));
    }

    @Test
    public void weekEventsPairEachAppsOwnForegroundAndMergeWithinTheHour() {
        install(app, ALPHA, "Alpha", false);
        install(app, BETA, "Beta", false);
        ShadowUsageStatsManager usm = usm(app);
        // Types 1 and 2 are foreground and background events. ALPHA's pair runs 8:00 to 8:10 and
        // BETA's runs 8:05 to 8:20, and each app is paired with its own events even though they
        // interleave.
        usm.addEvent(ALPHA, at(1, 8, 0), 1);
        usm.addEvent(BETA, at(1, 8, 5), 1);
        usm.addEvent(ALPHA, at(1, 8, 10), 2);
        usm.addEvent(BETA, at(1, 8, 20), 2);
        session(app, ALPHA, at(1, 9, 0), 10 * MIN);
        session(app, ALPHA, at(1, 9, 30), 10 * MIN);
        // This event on package android comes out as an ANDROID_SCREEN_OFF entry of 0 minutes.
        // ALPHA's 10:00 session after it stays a separate 5-minute entry, and the zero-length
        // 11:00 session does not appear.
        usm.addEvent("android", at(1, 9, 45), 17);
        session(app, ALPHA, at(1, 10, 0), 5 * MIN);
        session(app, ALPHA, at(1, 11, 0), 0);
        assertEquals(BETA + " 15|" + ALPHA + " 20|ANDROID_SCREEN_OFF 0|" + ALPHA + " 5|", sessions("", false, true));
        // The ignore filter drops BETA from the all-apps history, but asking for BETA by name
        // still returns it.
        AppSettings.getInstance(app).setHistoryIgnorePackageFilter(BETA + ";");
        assertEquals(ALPHA + " 20|ANDROID_SCREEN_OFF 0|" + ALPHA + " 5|", sessions("", false, true));
        assertEquals(BETA + " 15|", sessions(BETA, false, true));
    }

    @Test
    public void weekEventsLetInSystemAndUninstalledAppsEachByItsOwnChoice() {
        seed(app);
        session(app, GONE, at(1, 20, 0), 5 * MIN);
        session(app, HOME, at(1, 21, 0), 5 * MIN);
        // Asking by name with both flags on returns GAMMA, the uninstalled GONE and the launcher
        // HOME.
        String both = sessions(GAMMA, true, true) + sessions(GONE, true, true) + sessions(HOME, true, true);
        assertEquals(GAMMA + " 5|" + GONE + " 5|" + HOME + " 5|", both);
        // With the system flag off GAMMA is left out, and with the uninstalled flag off GONE is
        // left out.
        assertEquals(GONE + " 5|", sessions(GAMMA, true, false) + sessions(GONE, true, false));
        assertEquals(GAMMA + " 5|", sessions(GAMMA, false, true) + sessions(GONE, false, true));
        // the history list leaves out the launcher
        assertEquals(-1, sessions("", true, true).indexOf(HOME));
    }
}
