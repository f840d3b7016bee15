/*
 * Stateless static helpers used across the app for API-level checks, package and permission
 * lookups, formatting, storage, network, views and dialogs. Most helpers wrap one platform call
 * and turn any exception into a neutral result such as false, null, "" or 0, so callers need no
 * try blocks. Many public names are aliases that forward to one shared body, so changing a body
 * changes every alias. All dialog helpers funnel into the private showAlert, and all byte
 * formatters into formatBytes.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers used across the app. Several names share one body (see the one-line methods).
 */
public class AppUtils {

    /**
     * Stripped by getShortPermissionName, so full names can be compared with
     * DANGEROUS_PERMISSIONS.
     */
    private static final String PERMISSION_PREFIX = "android.permission.";

    /**
     * Holds short names, without the prefix. isDangerousPermission strips the prefix before the
     * lookup, so both forms match.
     */
    private static final Set<String> DANGEROUS_PERMISSIONS = new HashSet<String>(Arrays.asList(
            "READ_CALENDAR", "WRITE_CALENDAR", "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS",
            "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
            "ACCESS_BACKGROUND_LOCATION", "ACCESS_MEDIA_LOCATION", "RECORD_AUDIO",
            "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE", "ANSWER_PHONE_CALLS",
            "READ_CALL_LOG", "WRITE_CALL_LOG", "ADD_VOICEMAIL", "USE_SIP", "PROCESS_OUTGOING_CALLS",
            "BODY_SENSORS", "BODY_SENSORS_BACKGROUND", "ACTIVITY_RECOGNITION", "SEND_SMS",
            "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS", "READ_EXTERNAL_STORAGE",
            "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO",
            "READ_MEDIA_VISUAL_USER_SELECTED", "POST_NOTIFICATIONS", "NEARBY_WIFI_DEVICES",
            "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "UWB_RANGING"));

    /**
     * Release names indexed by API level minus one, e.g. index 33 holds "14" for API 34;
     * formatSdkVersion reads it.
     */
    private static final String[] ANDROID_VERSIONS = {"1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1",
            "2.1", "2.2", "2.3", "2.3.3", "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3",
            "4.4", "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12",
            "12L", "13", "14", "15", "16"};

    private static int screenWidthDp = 0;

    // ---------------------------------------------------------------- activity setup

    /** Loads the stored settings (and locale flags) the screen reads, before setContentView. */
    public static void applyTheme(Context context, Activity activity) {
        // Runs on the calling thread. The settings must be loaded before the activity reads them.
        AppSettings.getInstance(context).loadSettings();
    }

    /**
     * This method and the next three setup methods only call applyTheme.
     */
    public static void applyActivityTheme(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    public static void setupActivity(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    public static void initActivity(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    public static void setupBaseActivity(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    // ---------------------------------------------------------------- log

    public static void writeLog(Context context, String tag, String msg) {
        // Writes to logcat first, then appends a row to LogDatabase with the formatted time, the
        // caller's class name as source and the raw epoch millis. The database is opened and
        // closed on every call on the calling thread, and any database error is swallowed, so
        // logging never fails the caller.
        Log.d(tag, msg);
        try {
            long now = System.currentTimeMillis();
            LogEntry entry = new LogEntry();
            // Locale.US keeps ASCII digits, so stored timestamps look the same on every device.
            entry.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
            // Gives e.g. "MainActivity" when called with an activity, or the application class
            // name with the app context.
            entry.setSource(context.getClass().getSimpleName());
            entry.setTag(tag);
            entry.setMessage(msg);
            entry.setTimeMillis(now);
            LogDatabase db = new LogDatabase(context);
            db.insertLog(entry);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * log and logDebug both write to logcat and to the database alike.
     */
    public static void log(Context context, String tag, String msg) {
        writeLog(context, tag, msg);
    }

    public static void logDebug(Context context, String tag, String msg) {
        writeLog(context, tag, msg);
    }

    // ---------------------------------------------------------------- API levels and capabilities

    public static boolean isAndroidMOrAbove() {
        // Android 6.0 (API 23).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsRuntimePermissions() {
        // Runtime permission requests exist from API 23.
        return isAndroidMOrAbove();
    }

    public static boolean isAndroid13OrAbove() {
        // API 33 corresponds to Android 13.
        return Build.VERSION.SDK_INT >= 33;
    }

    /** UsageStatsManager with usage access is available (API 22+). */
    public static boolean isUsageAccessSupported() {
        // Android 5.1 (API 22).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasPremium() {
        // Returns the same as isUsageAccessSupported: true on API 22 and above, with no purchase
        // state consulted.
        return isUsageAccessSupported();
    }

    public static boolean isFullFeatureMode(Context context) {
        // Depends only on the API level, not on the context.
        return isUsageAccessSupported();
    }

    /** True when a background startService is forbidden (API 26+). */
    public static boolean isBackgroundServiceRestricted() {
        // Android 8.0 (API 26).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isSubscriberIdRestricted() {
        // From API 29 reading the subscriber ID is restricted. getSimInfoList still tries it and
        // catches the failure for each SIM.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** KEYGUARD_SHOWN / KEYGUARD_HIDDEN usage events exist from API 28. */
    public static boolean hasLockingSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean useStorageStats() {
        // StorageStatsManager exists from API 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Newer MediaProviders reject " COLLATE LOCALIZED" in a sort order. */
    public static boolean skipCollateLocalized() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean supportsPhotoUri() {
        // Contact photo URI columns such as PHOTO_THUMBNAIL_URI exist from API 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isCachedPhotoUriSupported() {
        return supportsPhotoUri();
    }

    /** The system dark theme (and so widget theming) exists from API 29. */
    public static boolean isNightModeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isNightMode(Context context) {
        // Masks uiMode down to its night bits; UNDEFINED and NO both give false.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkTheme(Context context) {
        return isNightMode(context);
    }

    /** Periodic widget refresh runs as a JobScheduler job (API 21+). */
    public static boolean isWidgetUpdateEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isWidgetSupported(Context context) {
        // False when the system provides no AppWidgetManager for this context.
        return AppWidgetManager.getInstance(context) != null;
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Screen size buckets are ordered small < normal < large < xlarge, so >= LARGE accepts
        // large and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasTelephony() {
        // Uses the application instance, so no context is needed; it returns false until
        // App.instance is set.
        return App.instance != null && App.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The system settings screen can be opened. */
    public static boolean hasAccessibleSettings(Context context) {
        return new Intent(Settings.ACTION_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean hasUsageAccess(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Checks the usage-stats app op for this app's own uid and package.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            // MODE_DEFAULT means the user never chose, so the manifest permission grant decides.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return context.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS")
                        == PackageManager.PERMISSION_GRANTED;
            }
            // Only MODE_ALLOWED grants access; IGNORED or ERRORED deny it. Any exception, e.g. a
            // missing service, is read as no access.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The four aliases below all return hasUsageAccess; storage stats of other apps need the same
     * usage access.
     */
    public static boolean isUsageAccessGranted(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean hasUsagePermission(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean hasStorageStatsPermission(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean hasUsageStatsPermission(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean isCallLogReadable(Context context) {
        // Checks only the runtime grant of READ_CALL_LOG.
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG")
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canQueryCallLog(Context context) {
        return isCallLogReadable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected active network means the link is up; it does not prove the internet is
        // reachable.
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiEnabled(Context context) {
        // Reports whether Wi-Fi is switched on, not whether it is connected; the service is taken
        // from the application context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    // ---------------------------------------------------------------- ads, billing, store

    /** Ads are built into this build. */
    public static boolean isAdAvailable(Context context) {
        return true;
    }

    /** Ads are switched on (there is no switch to turn them off apart from the purchase). */
    public static boolean isAdEnabled(Context context) {
        return true;
    }

    public static boolean isAdsEnabled(Context context) {
        return isAdEnabled(context);
    }

    public static boolean canShowAds(Context context) {
        return isAdEnabled(context);
    }

    public static boolean canRequestAds(Context context) {
        // Ad requests depend only on an active network connection.
        return isNetworkAvailable(context);
    }

    /** The banner views have a fixed height, so no adaptive banner. */
    public static boolean useAdaptiveBanner() {
        return false;
    }

    public static void handleNoConsent(Context context) {
        // GdprConsentManager already stores the refusal; nothing more to do here.
    }

    /** No rewarded ad unit exists in this build. */
    public static boolean isRewardedAvailable(Context context) {
        return false;
    }

    public static void showRewardedAd(Activity activity) {
        // Shows a short toast with the premium-feature text instead of an ad.
        Toast.makeText(activity, activity.getString(R.string.premium_feature), Toast.LENGTH_SHORT).show();
    }

    public static boolean shouldSetupBilling(Context context) {
        // Billing is set up only when Google Play services report SUCCESS; missing, outdated or
        // disabled services skip it.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** SHA1withRSA check of the signed purchase data, as in Google's billing sample. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature returns false before any crypto work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key is Base64 of an X.509 SubjectPublicKeyInfo RSA key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of signedData exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("usageAnalyzer", "verifyPurchase failed", e);
            return false;
        }
    }

    /** The hidden key parts stay hidden: nothing is decoded. */
    public static String decodeKeyPart(String encoded, String seed) {
        return "";
    }

    public static void openUpgradeScreen(Activity activity) {
        // A null activity does nothing.
        if (activity != null) {
            activity.startActivity(new Intent(activity, UpgradeActivity.class));
        }
    }

    public static void showWidgetDialog(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Shows a dialog titled "Widgets" with the premium-feature text; Upgrade opens
        // UpgradeActivity and Cancel only closes it.
        showAlert(activity, "Widgets", activity.getString(R.string.premium_feature), null, -1,
                activity.getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUpgradeScreen(activity);
                    }
                }, activity.getString(R.string.cancel), null, null);
    }

    /** No launch counter is stored. */
    public static int getLaunchCount(Context context) {
        return 0;
    }

    /** No prompt time is stored; the first install time stands in for it. */
    public static long getLastPromptTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            // If the lookup fails, the current time is returned, so the time since the last prompt
            // reads as zero.
            return System.currentTimeMillis();
        }
    }

    public static long daysBetween(Date d1, Date d2) {
        // Whole days apart in either order, truncated, e.g. 47 hours gives 1.
        return Math.abs(d1.getTime() - d2.getTime()) / DateUtils.DAY_IN_MILLIS;
    }

    public static int getStorageModeIndex(Context context) {
        return AppSettings.getInstance(context).getStorageModeIndex();
    }

    // ---------------------------------------------------------------- packages

    public static boolean isAppInstalled(String packageName, Context context) {
        // A null or empty name, or a null context, gives false without a lookup.
        if (packageName == null || packageName.equals("") || context == null) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        return isAppInstalled(packageName, context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isAppInstalled(packageName, context);
    }

    public static boolean isUserApp(String packageName, Context context) {
        // Returns isAppInstalled, so any installed package gives true, system packages included.
        return isAppInstalled(packageName, context);
    }

    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The first package of a uid, or null. */
    public static ApplicationInfo getAppInfo(Context context, long uid) {
        try {
            // The uid is narrowed to int. For a shared uid only the first package listed is used,
            // and an unknown uid gives null.
            String[] packages = context.getPackageManager().getPackagesForUid((int) uid);
            if (packages != null && packages.length > 0) {
                return getApplicationInfo(context, packages[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ApplicationInfo loadApplicationInfo(Context context, int uid) {
        return getAppInfo(context, (long) uid);
    }

    public static ApplicationInfo getApplicationInfoOrNull(Context context, int uid) {
        return getAppInfo(context, (long) uid);
    }

    public static int getAppUid(Context context, String packageName) {
        ApplicationInfo ai = getApplicationInfo(context, packageName);
        // -1 marks a package that could not be found.
        return ai != null ? ai.uid : -1;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        ApplicationInfo ai = getApplicationInfo(context, packageName);
        // A package that can't be found counts as not a system app.
        return ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isHiddenFromHistory(Context context, String packageName) {
        // System apps are the ones hidden from history.
        return isSystemApp(context, packageName);
    }

    /** True for an app with a HOME (launcher) activity. */
    public static boolean isHiddenApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Scans every HOME handler, so any installed launcher matches, not only the default one.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo ri : list) {
            if (ri.activityInfo != null && ri.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY asks for the default HOME handler; "" is returned only when nothing
        // resolves.
        ResolveInfo ri = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri == null || ri.activityInfo == null) {
            return "";
        }
        return ri.activityInfo.packageName;
    }

    /**
     * appName holds the label and systemApp whether it is a system app. Null when the package is
     * not installed.
     */
    public static AppInfo2 getAppInfo(Context context, String packageName) {
        // Returns null when the package can't be found.
        ApplicationInfo ai = getApplicationInfo(context, packageName);
        if (ai == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        AppInfo2 info = new AppInfo2();
        info.appName = pm.getApplicationLabel(ai).toString();
        info.packageName = packageName;
        info.uid = ai.uid;
        // The icon is loaded on every call, so repeated use costs one drawable each time.
        info.icon = pm.getApplicationIcon(ai);
        info.systemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return info;
    }

    /**
     * The four methods below are aliases of getAppInfo(Context, String).
     */
    public static AppInfo2 buildAppInfo(Context context, String packageName) {
        return getAppInfo(context, packageName);
    }

    public static AppInfo2 findAppInfo(Context context, String packageName) {
        return getAppInfo(context, packageName);
    }

    public static AppInfo2 loadAppInfo(Context context, String packageName) {
        return getAppInfo(context, packageName);
    }

    public static AppInfo2 getStoredAppInfo(Context context, String packageName) {
        return getAppInfo(context, packageName);
    }

    public static void refreshPackageState(Context context, String packageName) {
        // Nothing is cached here, so there is nothing to refresh.
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            // Null when the package is missing; PackageManager gives its default icon when the app
            // has none.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable loadIcon(Context context, String packageName) {
        return getAppIcon(context, packageName);
    }

    public static Drawable loadAppIcon(Context context, String packageName) {
        return getAppIcon(context, packageName);
    }

    /** The application label, or "" when unknown. */
    public static String getAppLabel(Context context, String packageName) {
        // Any lookup failure gives "".
        ApplicationInfo ai = getApplicationInfo(context, packageName);
        if (ai == null) {
            return "";
        }
        return context.getPackageManager().getApplicationLabel(ai).toString();
    }

    public static String getAppName(Context context, String packageName) {
        return getAppLabel(context, packageName);
    }

    public static String loadAppLabel(Context context, String packageName) {
        return getAppLabel(context, packageName);
    }

    /**
     * Single lookup point for the package getters; every failure becomes null, which they turn
     * into 0 or "".
     */
    private static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getInstallTime(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName, 0);
        // 0 marks a missing package.
        return pi != null ? pi.firstInstallTime : 0;
    }

    public static long getFirstInstallTime(Context context, String packageName) {
        return getInstallTime(context, packageName);
    }

    public static long getUpdateTime(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName, 0);
        return pi != null ? pi.lastUpdateTime : 0;
    }

    public static long getLastUpdateTime(Context context, String packageName) {
        return getUpdateTime(context, packageName);
    }

    public static String getVersionName(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName, 0);
        // A missing package and a package without a version name both give "".
        return (pi != null && pi.versionName != null) ? pi.versionName : "";
    }

    /**
     * requestedPermissions and requestedPermissionsFlags are never null here; the three counts are
     * the numbers of activities, services and receivers.
     */
    public static PackageComponents getPackageComponents(Context context, String packageName) {
        // The flags request permissions, activities, services and receivers in one lookup; null
        // when the package is missing.
        PackageInfo pi = getPackageInfo(context, packageName, PackageManager.GET_PERMISSIONS
                | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        if (pi == null) {
            return null;
        }
        PackageComponents pc = new PackageComponents();
        // The component arrays are stored as returned and may be null; the counts below are 0 in
        // that case.
        pc.activities = pi.activities;
        pc.services = pi.services;
        pc.receivers = pi.receivers;
        pc.versionName = pi.versionName != null ? pi.versionName : "";
        pc.targetSdkVersion = pi.applicationInfo != null ? pi.applicationInfo.targetSdkVersion : 0;
        pc.requestedPermissions = pi.requestedPermissions != null ? pi.requestedPermissions : new String[0];
        // Missing flags become an array of zeros with the same length as the permissions, so index
        // i always pairs permission i with flag i.
        pc.requestedPermissionsFlags = pi.requestedPermissionsFlags != null ? pi.requestedPermissionsFlags : new int[pc.requestedPermissions.length];
        pc.activityCount = pi.activities != null ? pi.activities.length : 0;
        pc.serviceCount = pi.services != null ? pi.services.length : 0;
        pc.receiverCount = pi.receivers != null ? pi.receivers.length : 0;
        return pc;
    }

    public static ArrayList<PackageDetails> getInstalledPackageDetails(Context context) {
        ArrayList<PackageDetails> list = new ArrayList<PackageDetails>();
        // GET_PERMISSIONS fills both the requested and the declared permissions of each package.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo pi : packages) {
            // Packages without applicationInfo are skipped.
            if (pi.applicationInfo == null) {
                continue;
            }
            PackageDetails pd = new PackageDetails();
            pd.applicationInfo = pi.applicationInfo;
            // When a package requests or declares nothing, those PackageDetails fields keep their
            // defaults.
            if (pi.requestedPermissions != null) {
                pd.requestedPermissions = pi.requestedPermissions;
                pd.permissionFlags = pi.requestedPermissionsFlags != null
                        ? pi.requestedPermissionsFlags : new int[pi.requestedPermissions.length];
            }
            if (pi.permissions != null) {
                pd.permissionInfos = pi.permissions;
            }
            list.add(pd);
        }
        return list;
    }

    public static ArrayList<PackageDetails> getPackageDetailsList(Context context) {
        return getInstalledPackageDetails(context);
    }

    public static void openAppInfo(Context context, String packageName) {
        // fromParts builds the "package:" URI that the App info settings screen expects.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        startActivity(context, intent);
    }

    public static void uninstallApp(Context context, String packageName) {
        // The system asks the user to confirm before it removes the package.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-activity context needs a new task, otherwise
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- permissions

    /** Drops the "android.permission." prefix, e.g. "CAMERA". */
    public static String getShortPermissionName(Context context, String name) {
        if (name == null) {
            return "";
        }
        // Names without the prefix come back unchanged.
        return name.startsWith(PERMISSION_PREFIX) ? name.substring(PERMISSION_PREFIX.length()) : name;
    }

    public static String getPermissionName(Context context, String name) {
        return getShortPermissionName(context, name);
    }

    /**
     * The label and the description both return the same short name; no PermissionInfo lookup is
     * done.
     */
    public static String getPermissionLabel(Context context, String name) {
        return getShortPermissionName(context, name);
    }

    public static String getPermissionDescription(Context context, String name) {
        return getShortPermissionName(context, name);
    }

    public static boolean isDangerousPermission(String name) {
        // Both "android.permission.CAMERA" and "CAMERA" give true; null gives false.
        return name != null && DANGEROUS_PERMISSIONS.contains(getShortPermissionName(null, name));
    }

    // ---------------------------------------------------------------- units

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 4 dp at density 2.625 is 10.5, which gives 11.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int pxToDp(Context context, float px) {
        // e.g. 100 px at density 3 is 33.33, which gives 33 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static void setScreenWidth(Context context, int widthDp) {
        screenWidthDp = widthDp;
    }

    /** DHCP lease seconds to minutes. */
    public static long normalizeLease(int leaseSeconds) {
        // Integer division drops the remainder, e.g. 3599 s gives 59 min.
        return leaseSeconds / 60;
    }

    public static boolean isWithinSeconds(long t1, long t2, int seconds) {
        // Inclusive and works in either order, e.g. with seconds = 5, two times exactly 5000 ms
        // apart count as within.
        return Math.abs(t1 - t2) <= seconds * 1000L;
    }

    public static boolean isWithinInterval(long last, long now, long ms) {
        // One-sided: when ms is positive, a last time later than now always counts as within.
        return now - last < ms;
    }

    // ---------------------------------------------------------------- formatting

    /** Milliseconds as "HH:MM:SS"; "-" when there is nothing to show. */
    public static String formatDuration(long ms) {
        if (ms <= 0) {
            return "-";
        }
        long s = ms / 1000;
        // Hours are not capped at 24, e.g. 90061000 ms gives "25:01:01". Sub-second parts are
        // dropped, so 999 ms gives "00:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    public static String formatDuration(Context context, long ms) {
        return formatDuration(ms);
    }

    public static String formatUsageTime(Context context, long ms) {
        return formatDuration(ms);
    }

    public static String formatAxisDuration(Context context, long ms) {
        return formatDuration(ms);
    }

    public static String formatTimeLabel(long ms) {
        return formatDuration(ms);
    }

    /** Milliseconds as readable text, e.g. "1 h 5 min", "3 min 20 s", "45 s". */
    public static String formatUsage(long ms) {
        // Negative input counts as zero and gives "0 s". Seconds are dropped once hours show, e.g.
        // 3725000 ms gives "1 h 2 min".
        long s = Math.max(ms, 0) / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        if (h > 0) {
            return h + " h " + m + " min";
        }
        if (m > 0) {
            return m + " min " + (s % 60) + " s";
        }
        return (s % 60) + " s";
    }

    public static String formatLongUsageTime(Context context, long ms) {
        return formatUsage(ms);
    }

    public static String formatTimeShort(long ms) {
        return formatUsage(ms);
    }

    /** Date-only day title; used as the grouping key of the history. */
    public static String formatEventTime(Context context, long timestamp) {
        // Leaves out the time of day, so every timestamp of one day gives the same text.
        return DateUtils.formatDateTime(context, timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatTimeRange(Context context, long from, long to) {
        // Shows the date and time of both ends, abbreviated, in the device locale.
        return DateUtils.formatDateRange(context, from, to,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatBytes(long bytes, int decimals, String separator) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int i = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB, using the magnitude so
        // negative counts scale too. For example, 1536 becomes 1.5 KB.
        while (Math.abs(value) >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        if (i == 0) {
            // Plain byte counts skip decimals, e.g. 512 gives "512 B" and 0 gives "0 B".
            return bytes + separator + units[0];
        }
        // decimals sets the format, e.g. 2 gives "%.2f" and then "1.50 KB"; the default locale may
        // use a comma as the decimal mark.
        return String.format(Locale.getDefault(), "%." + decimals + "f", value) + separator + units[i];
    }

    public static String formatBytes(long bytes, int decimals) {
        return formatBytes(bytes, decimals, " ");
    }

    public static String formatBytes(long bytes) {
        return formatBytes(bytes, 2, " ");
    }

    public static String formatSize(long bytes) {
        return formatBytes(bytes, 2, " ");
    }

    public static String formatSize(long bytes, String separator) {
        return formatBytes(bytes, 2, separator);
    }

    public static String formatTraffic(long bytes, int decimals) {
        return formatBytes(bytes, decimals, " ");
    }

    /** e.g. "34 (Android 14)". */
    public static String formatSdkVersion(int sdk) {
        // Only levels 1 to 36 have names; others print just the number, e.g. 40 gives "40".
        if (sdk >= 1 && sdk <= ANDROID_VERSIONS.length) {
            return sdk + " (Android " + ANDROID_VERSIONS[sdk - 1] + ")";
        }
        return String.valueOf(sdk);
    }

    public static String toTwoDigits(String number) {
        // Pads only one-character strings, e.g. "7" gives "07"; "12" and null come back unchanged.
        return (number != null && number.length() == 1) ? "0" + number : number;
    }

    public static String formatHtml(String text) {
        // Only newlines become <br>; other characters, HTML ones included, pass through as they
        // are.
        return text == null ? "" : text.replace("\n", "<br>");
    }

    // ---------------------------------------------------------------- text

    public static boolean isNumeric(String s) {
        // null and "" are not numeric.
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Uses Character.isDigit, so signs, decimal points and spaces fail, while digits of
            // other scripts pass.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int countChar(String s, char c) {
        int n = 0;
        // A null string throws NullPointerException.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /** True when the text holds CJK (or full-width) characters. */
    public static boolean isWideText(String s) {
        if (s == null) {
            return false;
        }
        // Tests each UTF-16 unit, so characters outside the Basic Multilingual Plane never match;
        // one matching character is enough.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Hangul Jamo, CJK radicals to ideographs (with kana), Hangul syllables,
            // compatibility ideographs, full-width forms
            if ((ch >= '\u1100' && ch <= '\u11FF') || (ch >= '\u2E80' && ch <= '\u9FFF')
                    || (ch >= '\uAC00' && ch <= '\uD7AF') || (ch >= '\uF900' && ch <= '\uFAFF')
                    || (ch >= '\uFF00' && ch <= '\uFFEF')) {
                return true;
            }
        }
        return false;
    }

    /**
     * isCjkText and isMultiByte both return isWideText.
     */
    public static boolean isCjkText(String s) {
        return isWideText(s);
    }

    public static boolean isMultiByte(String s) {
        return isWideText(s);
    }

    /** Cuts a label to maxChars (half of it for wide text), ending in "…". */
    public static String truncateText(String s, int maxChars, boolean wideText) {
        // Wide text gets half the budget, e.g. maxChars 20 allows 10, so a 12-character label
        // becomes 9 characters plus "…".
        return fitLabel(s, wideText ? maxChars / 2 : maxChars);
    }

    public static String ellipsize(String s, int maxChars, boolean wideText) {
        return truncateText(s, maxChars, wideText);
    }

    public static String shortenLabel(String s, int maxChars, boolean wideText) {
        return truncateText(s, maxChars, wideText);
    }

    public static String fitLabel(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        // The result is at most maxChars long including the ellipsis, e.g. "Settings" with 5 gives
        // "Sett…". maxChars 0 or below never cuts, and maxChars 1 leaves only "…".
        if (maxChars > 0 && s.length() > maxChars) {
            return s.substring(0, maxChars - 1) + "\u2026";
        }
        return s;
    }

    public static String truncateText(String s, int maxChars) {
        return fitLabel(s, maxChars);
    }

    // ---------------------------------------------------------------- storage

    private static long[] statFs(String path) {
        // Returns {total, available} bytes. Any failure, such as an unreadable path, gives {0, 0},
        // which the getters show as "0 B".
        try {
            StatFs fs = new StatFs(path);
            return new long[]{fs.getTotalBytes(), fs.getAvailableBytes()};
        } catch (Exception e) {
            return new long[]{0, 0};
        }
    }

    private static String internalPath() {
        // The /data partition, where apps and their data live.
        return Environment.getDataDirectory().getPath();
    }

    private static String externalPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getInternalTotal() {
        return formatBytes(statFs(internalPath())[0], 2);
    }

    public static String formatInternalTotal() {
        return getInternalTotal();
    }

    public static String getInternalFree() {
        return formatBytes(statFs(internalPath())[1], 2);
    }

    public static String getExternalTotal() {
        return formatBytes(statFs(externalPath())[0], 2);
    }

    public static String getExternalFree() {
        return formatBytes(statFs(externalPath())[1], 2);
    }

    public static String getExternalUsed() {
        // Used space is total minus available, both taken from one StatFs reading.
        long[] s = statFs(externalPath());
        return formatBytes(s[0] - s[1], 2);
    }

    public static boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    // ---------------------------------------------------------------- network and phone

    /**
     * Interface name -> address text: the IPv4 address, or "ipv6\nipv4" when includeIpv6 is set
     * and both exist.
     */
    public static Hashtable<String, String> loadDescriptions(boolean includeIpv6) {
        // Insertion order is not kept, so callers look entries up by interface name.
        Hashtable<String, String> table = new Hashtable<String, String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return table;
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                String v4 = "";
                String v6 = "";
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Keeps the first IPv4 and the first IPv6 address of each interface; later
                    // ones are ignored.
                    if (address instanceof Inet4Address && v4.equals("")) {
                        v4 = address.getHostAddress();
                    } else if (address instanceof Inet6Address && v6.equals("")) {
                        String s = address.getHostAddress();
                        int scope = s.indexOf('%');
                        // Drops the "%" scope suffix, e.g. "fe80::1%wlan0" becomes "fe80::1".
                        v6 = scope >= 0 ? s.substring(0, scope) : s;
                    }
                }
                // IPv6 is still collected and then discarded when not wanted, leaving the text
                // IPv4 only.
                if (!includeIpv6) {
                    v6 = "";
                }
                String text = (!v6.equals("") && !v4.equals("")) ? v6 + "\n" + v4 : v4 + v6;
                // Interfaces without any address are left out of the table.
                if (!text.equals("")) {
                    table.put(ni.getName(), text);
                }
            }
        } catch (Exception e) {
            // A failure partway through the scan still returns the interfaces gathered so far.
            e.printStackTrace();
        }
        return table;
    }

    public static SimInfo[] getSimInfoList(Context context) {
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The list is returned in SubscriptionManager's order; null means no active
            // subscriptions, and a top-level error, e.g. a missing phone-state permission, also
            // gives null.
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) {
                return null;
            }
            SimInfo[] list = new SimInfo[subs.size()];
            for (int i = 0; i < subs.size(); i++) {
                list[i] = new SimInfo();
                try {
                    // From API 24 each SIM gets a TelephonyManager bound to its subscription.
                    // Older versions read the default SIM's ID, so every entry gets the same
                    // value.
                    String id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? tm.createForSubscriptionId(subs.get(i).getSubscriptionId()).getSubscriberId()
                            : tm.getSubscriberId();
                    list[i].subscriberId = id != null ? id : "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap loadContactThumbnail(Context context, String phoneNumber) {
        Cursor cursor = null;
        try {
            // PhoneLookup matches the number in its different formats; only the first matching
            // contact is used.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String photo = cursor.getString(0);
                if (photo != null) {
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse(photo));
                    if (in != null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        return bitmap;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when there is no contact, no photo, or any error.
        return null;
    }

    // ---------------------------------------------------------------- views and widgets

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned, not a copy, so the caller must not recycle
        // it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn at their intrinsic size, at least 1 by 1, because colors and
        // shapes report -1.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
        // RemoteViews calls view methods by name; this runs setBackgroundColor on the view inside
        // the widget host.
        views.setInt(viewId, "setBackgroundColor", color);
    }

    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void applyEmptyViewStyle(TextView emptyView) {
        // Only hides the view (GONE).
        hideView(emptyView);
    }

    /** Sets the height to the sum of the rows, for a list inside a ScrollView. */
    public static void fitListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no convertView and measured with no width limit, so the
            // cost grows with the row count.
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, e.g. 3 rows of 40 px with a 2 px divider
        // give 124 px; list padding is not added.
        params.height = total + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void fixListViewHeight(ListView listView) {
        fitListViewHeight(listView);
    }

    public static void setHtmlText(TextView textView, String html) {
        textView.setText(Html.fromHtml(html));
    }

    public static void setupLinkTextView(TextView textView) {
        // Only styles the text like a link; clicks are wired by setDialogLink or setUrlLink.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setTextColor(textView.getLinkTextColors());
    }

    public static void setDialogLink(TextView textView, final String linkText, final String dialogMessage,
                                     final Context context, final int textSizeSp) {
        // The link text also becomes the dialog title; the dialog has a single OK button and shows
        // the message at textSizeSp.
        textView.setText(linkText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(context, linkText, dialogMessage, context.getString(R.string.ok), null, textSizeSp);
            }
        });
    }

    public static void setUrlLink(TextView textView, final String url, final Context context) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses any URL; if no app can open it, startActivity swallows the failure.
                startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    public static void showSoftKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        View view = ((Activity) context).getCurrentFocus();
        // Needs an activity with a focused view, otherwise nothing happens; SHOW_IMPLICIT lets the
        // system decline to show the keyboard.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Adds one label / value row per index to the layout, after an optional bold title. */
    public static void showInfoTable(Context context, LinearLayout layout, String title,
                                     ArrayList<String> labels, ArrayList<String> values) {
        // Uses the same 4 dp padding for the title and for every row.
        int pad = dpToPx(context, 4);
        if (title != null && !title.equals("")) {
            TextView tv = new TextView(context);
            tv.setText(title);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(pad, pad, pad, pad);
            layout.addView(tv);
        }
        for (int i = 0; i < labels.size(); i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, pad, pad, pad);
            TextView label = new TextView(context);
            label.setText(labels.get(i));
            label.setTextColor(Color.GRAY);
            TextView value = new TextView(context);
            // A missing value shows as empty, so values may be shorter than labels; extra values
            // are ignored.
            value.setText(i < values.size() ? values.get(i) : "");
            value.setGravity(Gravity.END);
            // Width 0 with weight 1 on both views splits each row evenly between label and value.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.addView(row);
        }
    }

    // ---------------------------------------------------------------- dialogs

    /** One body for every dialog below; null texts leave that part out, spacingDp < 0 none. */
    private static AlertDialog showAlert(Context context, String title, String message, View view, int spacingDp,
                                         String positive, DialogInterface.OnClickListener onPositive,
                                         String negative, DialogInterface.OnClickListener onNegative,
                                         DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // An empty title is treated like null, so the dialog gets no title.
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (view != null) {
            if (spacingDp >= 0) {
                int px = dpToPx(context, spacingDp);
                // Pads the custom view by the same number of pixels on every side.
                builder.setView(view, px, px, px, px);
            } else {
                builder.setView(view);
            }
        }
        if (positive != null) {
            builder.setPositiveButton(positive, onPositive);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative);
        }
        if (onDismiss != null) {
            builder.setOnDismissListener(onDismiss);
        }
        // show() creates and displays the dialog at once, so its views can be looked up right
        // after, as showMessageDialog does.
        return builder.show();
    }

    private static DialogInterface.OnClickListener toListener(final Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null runnable gives a button that only closes the dialog.
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    public static void showDialogWithDismiss(Context context, String title, String message, String yes, String no,
                                             DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo,
                                             DialogInterface.OnDismissListener onDismiss) {
        // A button whose text is null is left out, e.g. no = null gives a one-button dialog.
        showAlert(context, title, message, null, -1, yes, onYes, no, onNo, onDismiss);
    }

    /**
     * The next two methods have the same body as this one.
     */
    public static void showDialog(Context context, String title, String message, String yes, String no,
                                  DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        showDialogWithDismiss(context, title, message, yes, no, onYes, onNo, null);
    }

    public static void showConfirmDialog(Context context, String title, String message, String yes, String no,
                                         DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        showDialogWithDismiss(context, title, message, yes, no, onYes, onNo, null);
    }

    public static void showTwoButtonDialog(Context context, String title, String message, String yes, String no,
                                           DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        showDialogWithDismiss(context, title, message, yes, no, onYes, onNo, null);
    }

    /** One-button message dialog; the message is shown at textSizeSp. */
    public static void showMessageDialog(Context context, String title, String message, String ok,
                                         DialogInterface.OnClickListener onOk, int textSizeSp) {
        AlertDialog dialog = showAlert(context, title, message, null, -1, ok, onOk, null, null, null);
        // The message view exists only after show, which showAlert has already called.
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        // textSizeSp 0 or below keeps the theme's text size.
        if (tv != null && textSizeSp > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
    }

    public static void showCustomDialog(Context context, String ok, DialogInterface.OnClickListener onOk, View view) {
        // The dialog has no title, no message and no padding around the view.
        showAlert(context, null, null, view, -1, ok, onOk, null, null, null);
    }

    public static void showCustomDialogWithButtons(Context context, String ok, String other,
                                                   DialogInterface.OnClickListener onOk,
                                                   DialogInterface.OnClickListener onOther, View view) {
        showAlert(context, null, null, view, -1, ok, onOk, other, onOther, null);
    }

    public static void showDialogWithTwoButtons(Context context, String ok, String other,
                                                DialogInterface.OnClickListener onOk,
                                                DialogInterface.OnClickListener onOther, View view) {
        showCustomDialogWithButtons(context, ok, other, onOk, onOther, view);
    }

    public static AlertDialog showViewDialog(Context context, String ok, DialogInterface.OnClickListener onOk,
                                             int spacingDp, View view) {
        // A spacingDp below 0 adds no padding around the view.
        return showAlert(context, null, null, view, spacingDp, ok, onOk, null, null, null);
    }

    public static AlertDialog showTwoButtonViewDialog(Context context, String ok, String other,
                                                      DialogInterface.OnClickListener onOk,
                                                      DialogInterface.OnClickListener onOther,
                                                      int spacingDp, View view) {
        return showAlert(context, null, null, view, spacingDp, ok, onOk, other, onOther, null);
    }

    public static void showConfirmDialog(Context context, String ok, String cancel,
                                         DialogInterface.OnClickListener onOk,
                                         DialogInterface.OnClickListener onCancel, int spacingDp, View view) {
        showTwoButtonViewDialog(context, ok, cancel, onOk, onCancel, spacingDp, view);
    }

    /** Custom-view dialog: the ok button runs onOk, the action button runs onAction. */
    public static AlertDialog showViewDialog(Context context, String title, String ok, String action,
                                             Runnable onOk, Runnable onAction, View view) {
        // The roles are swapped: action becomes the positive button and ok the negative one, so
        // each Runnable still runs from the button showing its own text.
        return showAlert(context, title, null, view, -1, action, toListener(onAction), ok, toListener(onOk), null);
    }

    public static AlertDialog showDialog(Context context, String title, String ok, Runnable onOk, View view) {
        // Single-button custom-view dialog with a title.
        return showAlert(context, title, null, view, -1, ok, toListener(onOk), null, null, null);
    }

    public static AlertDialog showInfoDialog(Context context, String title, String ok, Runnable onOk, View view) {
        // Alias of the Runnable form of showDialog.
        return showDialog(context, title, ok, onOk, view);
    }
}
