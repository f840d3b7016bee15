/*
 * Static queries over Android's usage-stats and network-stats services. They return per-package
 * UsageStats lists, foreground/background sessions paired from the event log, aggregated per-app
 * usage rows with filtering and sorting, and Wi-Fi or mobile NetworkStats for a day, a range or
 * the last week. Each usage query first checks usage access through AppUtils and returns an empty
 * list without it. Usage windows start from the getXStartMillis helpers, which all set 00:15 on
 * the current day, step back a number of days and add the default zone's offset; the windows end
 * at the current time. The NetworkStatsManager is fetched once and kept in a static field shared
 * by all network queries.
 */
package info.selmevia.usageanalyzer;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class UsageStatsHelper {
    /**
     * Pseudo package names given to keyguard hidden and shown events in getAppsEventsWeek, so
     * screen events pass through the same pkg filter and list as apps.
     */
    public static final String SCREEN_ON_KEY = "ANDROID_SCREEN_ON";
    public static final String SCREEN_OFF_KEY = "ANDROID_SCREEN_OFF";
    /**
     * Merge window for getAppsEventsWeek, in seconds: 60 × 60 = 3600.
     */
    private static final int HOUR_SECONDS = 60 * 60;
    /**
     * Gates the merging of nearby sessions in getAppsEventsWeek. It starts true and is static, so
     * a change would affect every later call.
     */
    private static boolean filterEnabled = true;

    /**
     * Fetched from the Context of the first network query and reused by every later call, whatever
     * Context those calls pass.
     */
    private static NetworkStatsManager networkStatsManager;

    /**
     * Returns true unconditionally.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Collects the INTERVAL_BEST buckets from the 365-day window whose package name equals pkg.
     * Without usage access it returns an empty list and skips the query. Several buckets can match
     * one package, so a list is returned.
     */
    public static ArrayList<UsageStats> getBestUsageStats(Context c, String pkg) {
        ArrayList<UsageStats> stats = new ArrayList<UsageStats>();

        if (!AppUtils.hasUsageAccess(c)) {
            return stats;
        }

        List<UsageStats> list = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_BEST, getYearStartMillis(), getNowForYearly());
        // A null pkg matches no bucket, since equals(null) is false.
        for(int i=0; i!=list.size(); i++) {
            UsageStats o = list.get(i);
            if (o.getPackageName().equals(pkg)) {
                stats.add(o);
            }
        }

        return stats;
    }

    /**
     * Same filtering over INTERVAL_DAILY buckets, from yesterday's window start to now.
     */
    public static ArrayList<UsageStats> getDailyUsageStats(Context c, String pkg) {
        ArrayList<UsageStats> stats = new ArrayList<UsageStats>();

        if (!AppUtils.hasUsageAccess(c)) {
            return stats;
        }

        List<UsageStats> list = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, getYesterdayStartMillis(), getNowForDaily());
        for(int i=0; i!=list.size(); i++) {
            UsageStats o = list.get(i);
            if (o.getPackageName().equals(pkg)) {
                stats.add(o);
            }
        }

        return stats;
    }

    /**
     * Same filtering over INTERVAL_MONTHLY buckets in the 30-day window from getMonthStartMillis.
     */
    public static ArrayList<UsageStats> getMonthlyUsageStats(Context c, String pkg) {
        ArrayList<UsageStats> stats = new ArrayList<UsageStats>();

        if (!AppUtils.hasUsageAccess(c)) {
            return stats;
        }

        List<UsageStats> list = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY, getMonthStartMillis(), getNowForMonthly());
        for(int i=0; i!=list.size(); i++) {
            UsageStats o = list.get(i);
            if (o.getPackageName().equals(pkg)) {
                stats.add(o);
            }
        }

        return stats;
    }

    /**
     * Asks for INTERVAL_WEEKLY buckets over the same 30-day window as the monthly query, so
     * several weekly buckets for pkg can come back.
     */
    public static ArrayList<UsageStats> getWeeklyUsageStats(Context c, String pkg) {
        ArrayList<UsageStats> stats = new ArrayList<UsageStats>();

        if (!AppUtils.hasUsageAccess(c)) {
            return stats;
        }

        List<UsageStats> list = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_WEEKLY, getMonthStartMillis(), getNowForMonthly());
        for(int i=0; i!=list.size(); i++) {
            UsageStats o = list.get(i);
            if (o.getPackageName().equals(pkg)) {
                stats.add(o);
            }
        }

        return stats;
    }

    /**
     * Same filtering over INTERVAL_YEARLY buckets in the 365-day window.
     */
    public static ArrayList<UsageStats> getYearlyUsageStats(Context c, String pkg) {
        ArrayList<UsageStats> stats = new ArrayList<UsageStats>();

        if (!AppUtils.hasUsageAccess(c)) {
            return stats;
        }

        List<UsageStats> list = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, getYearStartMillis(), getNowForYearly());
        for(int i=0; i!=list.size(); i++) {
            UsageStats o = list.get(i);
            if (o.getPackageName().equals(pkg)) {
                stats.add(o);
            }
        }

        return stats;
    }

    /**
     * Builds one entry per foreground-to-background session of pkg from the last week's event log.
     * A foreground event stores its timestamp, and the next background event of pkg produces an
     * entry holding that background event. Example: foreground at 1,000 and background at 4,000
     * give a duration of 3,000 ms. Background events seen before any foreground event are skipped
     * because lastMovedTime is still 0.
     */
    public static List<UsageEntry> getAppEvents(Context c, String pkg, boolean includeConfig) {
        List<UsageEntry> list = new ArrayList<UsageEntry>();

        if (!AppUtils.hasUsageAccess(c)) {
            return list;
        }

        UsageEvents stats = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryEvents(getWeekStartMillis(), getNowForWeekly());
        if (stats != null) {
            long lastMovedTime = 0;
            while (stats.hasNextEvent()) {
                UsageEntry appEvent = new UsageEntry();

                // A new Event is needed on each pass because the entry keeps a reference to it;
                // reusing one Event would overwrite the events already stored in the list.
                UsageEvents.Event event = new UsageEvents.Event();
                stats.getNextEvent(event);

                // The configuration is read only when requested; otherwise the entry keeps
                // whatever UsageEntry sets by default.
                if (includeConfig) {
                    appEvent.configuration = event.getConfiguration();
                }
                appEvent.packageName = event.getPackageName();

                // Events of other packages are skipped entirely, so they neither start nor end a
                // session for pkg.
                if (!event.getPackageName().equals(pkg)) {
                    continue;
                }

                if (UsageEvents.Event.MOVE_TO_FOREGROUND == event.getEventType()) {
                    lastMovedTime = event.getTimeStamp();
                    continue;
                } else if (UsageEvents.Event.MOVE_TO_BACKGROUND == event.getEventType()) {
                    if (lastMovedTime != 0) {
                        long timeUsed = event.getTimeStamp() - lastMovedTime;
                        // A non-positive gap leaves duration unset but still adds the entry.
                        if (timeUsed > 0) {
                            appEvent.duration = timeUsed;
                        }
                        appEvent.event = event;
                        list.add(appEvent);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Turns the last week's event log into a timeline list in event order. App sessions come from
     * foreground/background pairs of the same package, and zero-length screen on/off markers come
     * from keyguard events. An empty pkg lists all packages; otherwise only pkg's events, or a
     * screen key given as pkg, survive. The filters (pkg, system packages, non-user apps, hidden
     * apps) run before an event can start or end a session, so a filtered foreground event never
     * sets lastMovedTime. Sessions then pass the ignore list and the one-hour merge before being
     * added.
     */
    public static List<UsageEntry> getAppsEventsWeek(Context c, String pkg, boolean excludeSysApps, boolean showUninstalled, boolean showSystemApps) {
        // Start of the call, used only for the timing logged at the end.
        long startTime = System.currentTimeMillis();
        List<UsageEntry> list = new ArrayList<UsageEntry>();

        if (!AppUtils.hasUsageAccess(c)) {
            return list;
        }

        Log.d("usageAnalyzer", "*** getAppsEventAllPackage_week");
        // Launcher package, compared with each event's package when excludeSysApps is set.
        String launcher = AppUtils.getLauncherPackageName(c);

        UsageEvents stats = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryEvents(getWeekStartMillis(), getNowForWeekly());

        // Timestamp of the last foreground event that passed every filter, paired with
        // lastEventPackageName.
        long lastMovedTime = 0;
        // Timestamp of the most recently added entry. The start value is negative, so it precedes
        // every event timestamp; the merge step only considers entries at or after it.
        long offTime = -99999;
        String lastEventPackageName = "";

        // Per-call caches keyed by package: nonUserApps holds !isUserApp and hiddenApps holds
        // isHiddenFromHistory, so each lookup runs once per package per call.
        Hashtable<String, Boolean> nonUserApps = new Hashtable<String, Boolean>();
        Hashtable<String, Boolean> hiddenApps = new Hashtable<String, Boolean>();

        if (stats != null) {
            while (stats.hasNextEvent()) {
                UsageEntry appEvent = new UsageEntry();

                UsageEvents.Event event = new UsageEvents.Event();
                stats.getNextEvent(event);

                String packageName = event.getPackageName();
                // Marks screen events so the app-type filters below skip their lookups. It is
                // reused later to mark a session merged into an earlier entry, which is possible
                // because foreground/background events always start with it false.
                boolean skipFilter = false;
                // keyguard hidden / shown events are recorded as screen on / off
                int eventType = event.getEventType();
                if (UsageEvents.Event.KEYGUARD_HIDDEN == eventType) {
                    skipFilter = true;
                    packageName = SCREEN_ON_KEY;
                } else if (UsageEvents.Event.KEYGUARD_SHOWN == event.getEventType()) {
                    skipFilter = true;
                    packageName = SCREEN_OFF_KEY;
                }

                // The rewritten name, not the event's own package, is what the filters and the
                // list see.
                appEvent.packageName = packageName;

                // Direct filter
                if (!pkg.equals("")) {
                    // With pkg set, screen events survive only if pkg is one of the two screen
                    // keys, since the comparison uses the rewritten name.
                    if (!appEvent.packageName.equals(pkg)) {
                        continue;
                    }
                }

                // exclude sys apps
                if (excludeSysApps) {
                    // The launcher, system UI, settings and "android" packages are dropped. The
                    // screen keys never equal these names, so screen events pass.
                    if (packageName.equals(launcher)
                            || packageName.equals("com.android.systemui")
                            || packageName.equals("android.systemui")
                            || packageName.equals("com.android.settings")
                            || packageName.equals("android")
                    ) {
                        continue;
                    }
                }

                // uninstalled apps
                if (!showUninstalled && !skipFilter) {
                    // Non-user apps are dropped unless uninstalled apps are shown.
                    if (nonUserApps.containsKey(appEvent.packageName)) {
                        if (nonUserApps.get(appEvent.packageName)) {
                            continue;
                        }
                    } else {
                        // On the first event of a package, AppUtils is asked once and the answer
                        // is cached, false included, so later events of that package skip the
                        // lookup.
                        boolean s = !AppUtils.isUserApp(appEvent.packageName, c);
                        nonUserApps.put(appEvent.packageName, s);
                        if (s) {
                            continue;
                        }
                    }
                }

                // system apps
                if (!showSystemApps && !skipFilter) {
                    // Apps hidden from history are dropped unless system apps are shown.
                    if (hiddenApps.containsKey(appEvent.packageName)) {
                        if (hiddenApps.get(appEvent.packageName)) {
                            continue;
                        }
                    } else {
                        // Same once-per-package caching, here for the hidden-from-history check.
                        boolean s = AppUtils.isHiddenFromHistory(c, appEvent.packageName);
                        hiddenApps.put(appEvent.packageName, s);
                        if (s) {
                            continue;
                        }
                    }
                }

                // A foreground event only records its time and package; nothing is added until the
                // matching background event.
                if (UsageEvents.Event.MOVE_TO_FOREGROUND == event.getEventType()) {
                    lastMovedTime = event.getTimeStamp();
                    lastEventPackageName = packageName;
                } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    // A session ends only on a background event of the package that last came to
                    // the foreground. A background event of another package leaves the pending
                    // start untouched.
                    if (lastMovedTime != 0 && lastEventPackageName.equals(packageName)) {
                        long timeUsed = event.getTimeStamp() - lastMovedTime;
                        if (timeUsed > 0) {
                            appEvent.duration = timeUsed;
                        }
                        appEvent.event = event;

                        // Title formatted from the session's end timestamp.
                        String title = AppUtils.formatEventTime(c, event.getTimeStamp());

                        {
                            // duration holds the session length, endTime its end timestamp and
                            // startTime its start timestamp.
                            appEvent.label = "";
                            appEvent.title = title;
                            appEvent.duration = timeUsed;
                            appEvent.endTime = event.getTimeStamp();
                            appEvent.startTime = lastMovedTime;

                            // A session whose background timestamp equals its foreground timestamp
                            // is not listed.
                            if (timeUsed == 0) {
                                continue;
                            }

                            // The ignore list applies only when listing all packages (pkg empty).
                            // Example: a filter of "a.b;c.d;" is searched as ";a.b;c.d;", which
                            // contains ";c.d;". A single name stored without ';' is matched by the
                            // equality check instead.
                            if (!AppSettings.historyIgnoreFilterDefault.equals("") &&
                                    pkg.equals("")) {
                                if (AppSettings.historyIgnoreFilterDefault.equals(appEvent.packageName)) {
                                    continue;
                                }

                                if ((";" + AppSettings.historyIgnoreFilterDefault).contains(";" + appEvent.packageName + ";")) {
                                    continue;
                                }
                            }

                            // merge into an entry of the same package recorded within the last hour
                            if (filterEnabled) {
                                // offTime is the timestamp of the most recently added entry, and a
                                // candidate must be at or after it, so only the last added entry,
                                // or ones sharing its timestamp, can absorb the session. Example:
                                // app X added at 10:00 sets offTime to 10:00. Another X session
                                // ending at 10:40 is folded into it when isWithinSeconds accepts
                                // the pair for 3600 seconds, and offTime stays at 10:00.
                                if (AppUtils.isWithinSeconds(event.getTimeStamp(), offTime, HOUR_SECONDS)) {
                                    for (int j=0; j!=list.size(); j++) {
                                        UsageEntry a = list.get(j);
                                        if (a.packageName.equals(appEvent.packageName) &&
                                                a.event.getTimeStamp() >= offTime &&
                                                AppUtils.isWithinSeconds(a.event.getTimeStamp(), offTime, HOUR_SECONDS)) {
                                            // Only the duration grows; the entry's start, end and
                                            // title stay those of the first session.
                                            a.duration += timeUsed;
                                            skipFilter = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // A session that was not merged is added and becomes the new merge
                            // anchor through offTime.
                            if (!skipFilter) {
                                list.add(appEvent);
                                offTime = event.getTimeStamp();
                            }
                        }

                    }
                } else {
                    // Keyguard events, now named with the screen keys, become zero-length markers;
                    // any other event type is ignored.
                    if (UsageEvents.Event.KEYGUARD_HIDDEN == event.getEventType() || UsageEvents.Event.KEYGUARD_SHOWN == event.getEventType()) {

                        // Exceptions while building a marker are printed, the marker is not added,
                        // and the loop goes on with the next event.
                        try {
                            if (!AppSettings.historyIgnoreFilterDefault.equals("") &&
                                    pkg.equals("")) {
                                if (AppSettings.historyIgnoreFilterDefault.equals(appEvent.packageName)) {
                                    // The ignore list is checked for markers too, so putting a
                                    // screen key in it hides those markers.
                                    continue;
                                }
                                if ((";" + AppSettings.historyIgnoreFilterDefault).contains(";" + appEvent.packageName + ";")) {
                                    continue;
                                }
                            }

                            appEvent.event = event;
                            appEvent.duration = 0;
                            appEvent.endTime = event.getTimeStamp();
                            appEvent.startTime = event.getTimeStamp();
                            appEvent.label = "";
                            appEvent.title = AppUtils.formatEventTime(c, event.getTimeStamp());
                            list.add(appEvent);

                            // A marker also moves offTime, so sessions after a screen change
                            // cannot merge into entries recorded before it.
                            offTime = event.getTimeStamp();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }

        Log.d("usageAnalyzer", "*** getAppsEventAllPackage_week time: " + (System.currentTimeMillis() - startTime) + "ms");
        return list;
    }

    /**
     * Each getNowFor helper returns the current time; the start of each window comes from the
     * matching start helper.
     */
    private static long getNowForDaily() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private static long getNowForMonthly() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private static long getNowForWeekly() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private static long getNowForYearly() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns per-uid stats for Wi-Fi (networkType 0) or mobile (1), from midnight of fromCal's
     * day to 23:59:59.000 of toCal's day. Any other type, a missing mobile subscriber id or a
     * failed query gives null. Example: fromCal on the 3rd at 14:30 and toCal on the 5th give the
     * 3rd 00:00:00.000 to the 5th 23:59:59.000.
     */
    public static NetworkStats getNetworkStatsForRange(Context context, int networkType, Calendar fromCal, Calendar toCal, int uid) {
        NetworkUsageRecord networkUsageRecord = new NetworkUsageRecord();
        NetworkStats summaryStats = null;
        long fromTime = 0;
        long toTime = 0;

        // Working copy, so fromCal itself is not changed.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(fromCal.getTimeInMillis());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long startTime = now.getTimeInMillis();

        // toCal is changed in place, so the caller's Calendar ends up set to 23:59:59.000 of its
        // day.
        toCal.set(Calendar.HOUR_OF_DAY, 23);
        toCal.set(Calendar.MINUTE, 59);
        toCal.set(Calendar.SECOND, 59);
        toCal.set(Calendar.MILLISECOND, 0);
        long endTime = toCal.getTimeInMillis();

        fromTime = startTime;
        toTime = endTime;

        if (networkStatsManager == null) {
            networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }

        try {
            // Wi-Fi is queried with an empty subscriber id.
            if (networkType == 0) {
                summaryStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", fromTime, toTime, uid);
            } else if (networkType == 1) {
                // When isSubscriberIdRestricted reports true, mobile is queried with a null
                // subscriber id. Otherwise the id comes from BGService, and a null or empty id
                // skips the query and leaves the result null.
                if (AppUtils.isSubscriberIdRestricted()) {
                    summaryStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, null, fromTime, toTime, uid);
                } else {
                    String actualSubscriberId = BGService.getSubscriberId(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    if (actualSubscriberId != null && !actualSubscriberId.equals("")) {
                        summaryStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, actualSubscriberId, fromTime, toTime, uid);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return summaryStats;
    }

    /**
     * Minute used by every window-start helper, so windows begin at 00:15 before the offset is
     * added.
     */
    private static int getStartMinute() {
        return 15;
    }

    /**
     * Yesterday at 00:15 local time, then moved later by the offset from getTimeZoneOffset.
     * Example: on the 10th, with an offset of 3,600,000 ms, the result is the 9th at 01:15 local
     * time.
     */
    private static long getYesterdayStartMillis() {

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, getStartMinute());
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // The day is stepped back after the fields are set, and Calendar carries the change across
        // month and year ends.
        now.add(Calendar.DATE, -1);
        now.add(Calendar.MILLISECOND, getTimeZoneOffset());
        return now.getTimeInMillis();
    }

    /**
     * Same start time stepped back 30 days; the monthly and weekly queries and the month range use
     * it.
     */
    private static long getMonthStartMillis() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, getStartMinute());
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        now.add(Calendar.DATE, -30);
        now.add(Calendar.MILLISECOND, getTimeZoneOffset());
        return now.getTimeInMillis();
    }

    /**
     * Same start time stepped back 7 days; both event queries and the week range of
     * getAppUsageList use it.
     */
    private static long getWeekStartMillis() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, getStartMinute());
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        now.add(Calendar.DATE, -7);
        now.add(Calendar.MILLISECOND, getTimeZoneOffset());
        return now.getTimeInMillis();
    }

    /**
     * Same start time stepped back 365 days; the best and yearly queries and the year range use
     * it.
     */
    private static long getYearStartMillis() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, getStartMinute());
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        now.add(Calendar.DATE, -365);
        now.add(Calendar.MILLISECOND, getTimeZoneOffset());
        return now.getTimeInMillis();
    }

    /**
     * Copies the map's values into a new list in the map's iteration order. A null map gives an
     * empty list, so callers need no null check.
     */
    @NonNull
    private static List<UsageStats> toUsageStatsList(Map<String, UsageStats> statsMap)
    {
        List<UsageStats> list = new ArrayList<>();

        if (statsMap != null) {
            for (Map.Entry<String, UsageStats> entry: statsMap.entrySet()) {
                UsageStats stats = entry.getValue();
                list.add(stats);
            }
        }
        return list;
    }

    /**
     * Builds one row per package with foreground time in the chosen range, drops rows the flags
     * rule out, and sorts the rest by sortType. rangeType picks the aggregate query window and
     * maxSpanMillis; an unknown rangeType leaves ulist null and returns an empty list. A non-empty
     * filterPackageName keeps only that package.
     */
    @SuppressLint("NewApi")
    public static ArrayList<AppUsageItem> getAppUsageList(Context context, boolean showUninstalled,
                                                          boolean showSystemApps, boolean showLaunchers, boolean showUsageAnalyzer,
                                                          int sortType, int rangeType, String filterPackageName)
    {
        ArrayList<AppUsageItem> results = new ArrayList<AppUsageItem>();

        if (!AppUtils.hasUsageAccess(context)) {
            return results;
        }

        UsageStatsManager mUsage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        List<UsageStats> ulist = null;
        // Rows whose last-used time lies after this moment are dropped further down.
        long now = System.currentTimeMillis();

        // The longest bucket span shown unscaled, in milliseconds.
        long maxSpanMillis = 0;

        if (rangeType == AppTimeFragment.RANGE_YEAR) {
            Map<String, UsageStats> statsMap = mUsage.queryAndAggregateUsageStats(getYearStartMillis(), getNowForYearly());
            ulist = toUsageStatsList(statsMap);
            maxSpanMillis = TimeUnit.DAYS.toMillis(1) * 365L;
        }
        else if (rangeType == AppTimeFragment.RANGE_MONTH) {
            Map<String, UsageStats> statsMap = mUsage.queryAndAggregateUsageStats(getMonthStartMillis(), getNowForMonthly());
            ulist = toUsageStatsList(statsMap);
            maxSpanMillis = TimeUnit.DAYS.toMillis(1) * 28L;
        }
        else if (rangeType == AppTimeFragment.RANGE_WEEK) {
            Map<String, UsageStats> statsMap = mUsage.queryAndAggregateUsageStats(getWeekStartMillis(), getNowForWeekly());
            ulist = toUsageStatsList(statsMap);
            maxSpanMillis = TimeUnit.DAYS.toMillis(1) * 7L;
        }
        else if (rangeType == AppTimeFragment.RANGE_DAY) {
            Map<String, UsageStats> statsMap = mUsage.queryAndAggregateUsageStats(getYesterdayStartMillis(), getNowForDaily());
            ulist = toUsageStatsList(statsMap);
            maxSpanMillis = TimeUnit.DAYS.toMillis(1);
        }

        if (ulist != null) {
            for (UsageStats u : ulist) {
                AppUsageItem t = new AppUsageItem();

                if (!filterPackageName.equals(""))
                {
                    if (!filterPackageName.equals(u.getPackageName()))
                    {
                        continue;
                    }
                }

                long lastTimeUsed = u.getLastTimeUsed();

                long usedTime = u.getTotalTimeInForeground();

                // Packages with no foreground time in the range produce no row.
                if (usedTime <= 0) {
                    continue;
                }

                long lastTime = u.getLastTimeUsed();
                long lastTimeStamp = u.getLastTimeStamp();
                long firstTimeStamp = u.getFirstTimeStamp();

                Log.d("usageAnalyzer", "Time:" + AppUtils.formatTimeRange(context, firstTimeStamp, lastTimeStamp));

                String timeText = DateUtils.formatDateTime(context, lastTime,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

                long seconds = (usedTime / 1000L);
                double rawSeconds = seconds;

                // Rounds a sub-second use up to one second so it is not shown as zero. Example:
                // 400 ms gives 0 whole seconds, raised to 1.
                if (seconds == 0 && usedTime > 0) {
                    seconds = 1;
                    rawSeconds = 1;
                }

                t.lastUsedText = timeText;
                t.lastTimeUsed = lastTime;
                t.firstTimeStamp = firstTimeStamp;
                t.lastTimeStamp = lastTimeStamp;
                // usageSeconds keeps the unscaled count; only the displayed text below is scaled.
                t.usageSeconds = seconds;

                // adjust
                long range = lastTimeStamp - firstTimeStamp;

                if (maxSpanMillis != 0) {
                    double times = range / (double) maxSpanMillis;

                    if (times > 1) {
                        rawSeconds = rawSeconds / times;
                    }
                }

                seconds = (long) rawSeconds;

                // Formats as H:MM:SS and drops a leading "0:" under an hour. Example: 125 s gives
                // "0:02:05", shown as "02:05", while 3,725 s stays "1:02:05".
                String formattedTime = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
                if (formattedTime.startsWith("0:")) {
                    formattedTime = formattedTime.substring(2);
                }

                t.usageTimeText = formattedTime;
                t.packageName = u.getPackageName();

                // Unscaled milliseconds, used by the time sort.
                t.usageTime = usedTime;

                if (lastTimeUsed <= now)
                {
                    // Computed for every row that passes the time check; the uninstalled-app check
                    // below uses it.
                    t.userApp = AppUtils.isUserApp(t.packageName, context);
                    boolean hasAppInfo = false;
                    // With sortType 3 the app info supplies the sort name and system flag;
                    // otherwise the stored info decides whether the app is a system app.
                    if (sortType == AppTimeFragment.SORT_NAME) {
                        AppInfo2 appInfo = AppUtils.getAppInfo(context, t.packageName);
                        if (appInfo != null) {
                            t.sortName = appInfo.appName;
                            t.systemApp = appInfo.systemApp;
                            hasAppInfo = true;
                        }
                    }

                    // When the name sort did not supply app info, the stored app info decides, and
                    // a package with no stored info is kept.
                    if (!showSystemApps) {
                        if (!hasAppInfo) {
                            AppInfo2 appInfo = AppUtils.getStoredAppInfo(context, t.packageName);
                            if (appInfo != null && appInfo.systemApp) {
                                continue;
                            }
                        } else {
                            if (t.systemApp) {
                                continue;
                            }
                        }
                    }

                    // Remaining checks: uninstalled apps, launcher apps, this app's own package,
                    // and hideListDefault entries, each stored followed by ';'.
                    if (showUninstalled || t.userApp) {
                        // Example: a hideListDefault of "a.b;c.d;" is searched as ";a.b;c.d;", so
                        // "c.d" is hidden while "c" is not.
                        if (showLaunchers || !AppUtils.isHiddenApp(context, t.packageName)) {
                            if (showUsageAnalyzer || !t.packageName.equals("info.selmevia.usageanalyzer")) {
                                if (!(";" + AppSettings.hideListDefault).contains(";" + t.packageName + ";")) {
                                    results.add(t);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sorts by foreground time, longest first. Equal times compare as 0, and Collections.sort
        // is stable, so ties keep their order in results. If comparing throws, the exception is
        // printed and results are returned as they stand.
        if (sortType == AppTimeFragment.SORT_APP_TIME) {
            try {
                Collections.sort(results, new Comparator<AppUsageItem>() {
                    @Override
                    public int compare(AppUsageItem u1, AppUsageItem u2) {
                        long aTime = u1.usageTime;
                        long bTime = u2.usageTime;
                        if (aTime == bTime) {
                            return 0;
                        } else if (aTime > bTime) {
                            return -1;
                        } else if (aTime < bTime) {
                            return 1;
                        }

                        return u1.packageName.compareTo(u2.packageName);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (sortType == AppTimeFragment.SORT_LAST_USE) {
            // Same ordering by lastTimeUsed, most recent first.
            try {
                Collections.sort(results, new Comparator<AppUsageItem>() {
                    @Override
                    public int compare(AppUsageItem u1, AppUsageItem u2) {
                        long aTime = u1.lastTimeUsed;
                        long bTime = u2.lastTimeUsed;
                        if (aTime == bTime) {
                            return 0;
                        } else if (aTime > bTime) {
                            return -1;
                        } else if (aTime < bTime) {
                            return 1;
                        }

                        return u1.packageName.compareTo(u2.packageName);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (sortType == AppTimeFragment.SORT_NAME) {
            try {
                // sortName is set only in the SORT_NAME branch above, when app info was found.
                Collections.sort(results, new Comparator<AppUsageItem>(){

                    @Override
                    public int compare(AppUsageItem o1, AppUsageItem o2) {
                        return o1.sortName.compareTo(o2.sortName);
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Offset of the default zone at 15 ms after the epoch, so the result does not change with
     * today's daylight-saving state.
     */
    private static int getTimeZoneOffset() {
        TimeZone timezone = TimeZone.getDefault();
        int offset = timezone.getOffset(15L);
        return offset;
    }

    /**
     * Device-wide stats for all uids, from midnight seven days ago to now. networkType works as in
     * getNetworkStatsForRange, but Wi-Fi is queried here with a null subscriber id.
     */
    public static NetworkStats getNetworkStatsLastWeek(Context context, int networkType) {
        NetworkStats summaryStats = null;
        NetworkUsageRecord networkUsageRecord = new NetworkUsageRecord();

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        now.add(Calendar.DATE, -7);

        long startTime = now.getTimeInMillis();
        long endTime = Calendar.getInstance().getTimeInMillis();

        if (networkStatsManager == null) {
            networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }

        try {
            if (networkType == 0) {
                summaryStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_WIFI, null, startTime, endTime);
            } else if (networkType == 1) {
                if (AppUtils.isSubscriberIdRestricted()) {
                    summaryStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, null, startTime, endTime);
                } else {
                    String actualSubscriberId = BGService.getSubscriberId(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    if (actualSubscriberId != null && !actualSubscriberId.equals("")) {
                        summaryStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, actualSubscriberId, startTime, endTime);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return summaryStats;
    }

    /**
     * Per-uid stats for dayCal's calendar day, from midnight to the next midnight; dayCal is only
     * read. Adding one DATE rather than 24 hours keeps the end at midnight on days with a
     * daylight-saving change.
     */
    public static NetworkStats getNetworkStatsForDay(Context context, int networkType, Calendar dayCal, int uid) {
        NetworkUsageRecord networkUsageRecord = new NetworkUsageRecord();
        NetworkStats summaryStats = null;
        long fromTime = 0;
        long toTime = 0;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(dayCal.getTimeInMillis());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long startTime = now.getTimeInMillis();
        now.add(Calendar.DATE, 1);
        long endTime = now.getTimeInMillis();

        fromTime = startTime;
        toTime = endTime;

        if (networkStatsManager == null) {
            networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }

        try {
            if (networkType == 0) {
                summaryStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", fromTime, toTime, uid);
            } else if (networkType == 1) {
                if (AppUtils.isSubscriberIdRestricted()) {
                    summaryStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, null, fromTime, toTime, uid);
                } else {
                    String actualSubscriberId = BGService.getSubscriberId(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                    if (actualSubscriberId != null && !actualSubscriberId.equals("")) {
                        summaryStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, actualSubscriberId, fromTime, toTime, uid);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return summaryStats;
    }
}
