/*
 * Persists the app's settings in the default SharedPreferences and mirrors each one in a public
 * static "Default" field declared next to its key. Instance getters read the stored value and fall
 * back to that static field. Instance setters commit the new value through the static put helpers
 * and then copy it into the static field. loadSettings pulls every stored value into the statics
 * and then recomputes the language flags, so other code can read the statics directly afterwards.
 * An instance must come from getInstance before setters or loadSettings run, because they rely on
 * the static application context that the constructor sets.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Settings stored in the default SharedPreferences; the static "Default"
 * fields hold the last loaded or saved value of each setting.
 */
public class AppSettings {
	/**
	 * Preferences that every instance getter reads from. The static put helpers write to the same
	 * default file, so a value a setter commits is visible to the next getter call.
	 */
	private SharedPreferences prefs;
	/**
	 * Static so that instance setters can hand a context to the static put helpers. It is assigned
	 * only when the single instance is built.
	 */
	private static Context appContext;

	/**
	 * Private, so instances come only from getInstance. It keeps the application context, which
	 * outlives any Activity passed in.
	 */
	private AppSettings(Context context) {
		appContext = context.getApplicationContext();
		prefs = AppSettings.getSharedPreferences(context);
	}


	
	/**
	 * Every read and write in this class goes through this one default preferences file.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * True once the cached birthdate is anything other than the Long.MAX_VALUE sentinel. That
	 * happens after loadSettings finds a stored timestamp, or after setAgeCheckBirthdate runs. It
	 * checks the static cache, not the preferences, so before loadSettings it returns false even
	 * when a birthdate is stored.
	 */
	public static boolean hasAgeCheck() {
		return ageCheckBirthdateDefault != Long.MAX_VALUE;
	}


	
	/**
	 * commit writes synchronously, so the value is on disk when this returns. Unlike the instance
	 * setters, the put helpers leave the matching static Default untouched, so that cache keeps
	 * its earlier value until loadSettings runs again.
	 */
	public static void putBoolean2(Context context, String key, boolean value) {
		AppSettings.getSharedPreferences(context).edit()
				.putBoolean(key, value).commit();
	}

	/**
	 * Same test as hasAgeCheck, on the same cached field.
	 */
	public static boolean hasBirthdateRecorded() {
		return ageCheckBirthdateDefault != Long.MAX_VALUE;
	}


	/**
	 * Int variant of putBoolean2, used by the index and mode setters. Calling it directly also
	 * bypasses the static Default cache.
	 */
	public static void putInt2(Context context, String key, int value) {
		AppSettings.getSharedPreferences(context).edit().putInt(key, value)
				.commit();
	}

	/**
	 * Sets exactly one of the five language flags from the language code of the current
	 * configuration's locale. Only the language part is compared, so "zh" with any country selects
	 * isChinese. Any language other than zh, ja, ru or es, for example "pt", sets otherLanguage.
	 */
	public static void applyLocaleFlags(Context context) {
		try {
			Resources resources = context.getResources();
			Configuration configuration = resources.getConfiguration();
			Locale locale = configuration.locale;
			// The branches are checked in order and each one assigns all five flags, so flags left
			// over from an earlier call never survive.
			if (locale.getLanguage().equals("zh")) {
				isChinese = true;
				isJapanese = false;


				isRussian = false;
				isSpanish = false;
				otherLanguage = false;

			} else if (locale.getLanguage().equals("ja")) {
				isChinese = false;
				isJapanese = true;
				isRussian = false;
				isSpanish = false;
				otherLanguage = false;

			} else if (locale.getLanguage().equals("ru")) {
				isChinese = false;
				isJapanese = false;
				isRussian = true;
				isSpanish = false;
				otherLanguage = false;

			} else if (locale.getLanguage().equals("es")) {
				isChinese = false;
				isJapanese = false;
				isRussian = false;
				isSpanish = true;
				otherLanguage = false;

			} else {
				isChinese = false;
				isJapanese = false;
				isRussian = false;
				isSpanish = false;
				otherLanguage = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			isChinese = false;
			isJapanese = false;

			isRussian = false;
			isSpanish = false;
			otherLanguage = true;

		}
	}

	/**
	 * Long variant, used for the birthdate and store-open timestamps.
	 */
	public static void putLong2(Context context, String key, long value) {
		AppSettings.getSharedPreferences(context).edit().putLong(key, value)
				.commit();
	}

	/**
	 * String variant, used for the account name, hide list, history filter and subscriber values.
	 */
	public static void putString2(Context context, String key, String value) {
		AppSettings.getSharedPreferences(context).edit()
				.putString(key, value).commit();
	}


	/**
	 * Lazily created single instance shared by all callers.
	 */
	private static AppSettings instance;

	/**
	 * Only the first call's context is used. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}


	/**
	 * Each key below names a preference entry. Each static field after it starts at the value used
	 * when nothing is stored, then tracks the last loaded or saved value.
	 */
	public static String accountNameKey = "sp_account_name";

	public static String accountNameDefault = "";
	
	public static String mainGridSortOrderKey = "sp_main_grid_sort_order_num";

	public static int mainGridSortOrderDefault = 1;

	
	public static String includeGridMeKey = "sp_include_grid_me";

	public static boolean includeGridMeDefault = false;

	public static String includeSystemAppsKey = "sp_include_system_apps";

	public static boolean includeSystemAppsDefault = true;
	
	public static String includeUninstalledAppsKey = "sp_include_uninstalled_apps";

	public static boolean includeUninstalledAppsDefault = false;

	public static String includeLauncherAppsKey = "sp_include_launcher_apps";

	public static boolean includeLauncherAppsDefault = false;
	

	public static String lastViewPageNumKey = "sp_last_view_page_num";

	public static int lastViewPageNumDefault = 0;
	
	public static String storageModeIndexKey = "sp_storage_mode_index";

	public static int storageModeIndexDefault = 0;

	
	public static String preferSubscriberIdKey = "sp_prefer_subscriber_id";

	public static String subscriberIdDefault = "";


	public static String subscriberIdListKey = "sp_mobile_subscriber_id_list";

	public static String subscriberIdListDefault = "";
	
	
	public static String ageCheckBirthdateKey = "sp_age_check_birthdate_timestamp_num";

	/**
	 * Long.MAX_VALUE means no birthdate is known. hasAgeCheck and hasBirthdateRecorded compare
	 * against it.
	 */
	public static long ageCheckBirthdateDefault = Long.MAX_VALUE;

	public static String outsideEeaKey = "sp_outside_eea";

	public static boolean outsideEeaDefault = true;
	

	public static String askRateKey = "sp_ask_rate";

	public static boolean askRateDefault = true;
	
	/**
	 * The language flags are not stored preferences and are written only by applyLocaleFlags.
	 * Until it runs, otherLanguage stays true and the other four stay false.
	 */
	public static boolean isChinese = false;

	public static boolean isJapanese = false;
	public static boolean isSpanish = false;
	public static boolean isRussian = false;
	
	/**
	 * Starts true so that code reading the flags before loadSettings sees the unmatched-language
	 * state.
	 */
	public static boolean otherLanguage = true;
	
	
	
	public static String askUpgradeKey = "sp_ask_upgrade1";

	public static boolean askUpgradeDefault = true;

	
	public static String firstLaunchKey = "sp_first_launch";

	public static boolean firstLaunchDefault = true;

	public static String mainUsageGridViewKey = "sp_main_usage_grid_view";

	public static boolean mainUsageGridViewDefault = true;

	public static String showStoreIconKey = "sp_show_store_icon";

	public static boolean showStoreIconDefault = true;

	public static String showLockingTimeInHistoryKey = "sp_show_locking_time_in_history";

	public static boolean showLockingTimeDefault = true;
	

	public static String mainUsageQueryRangeIndexKey = "sp_main_usage_query_range_index";

	public static int mainUsageQueryRangeDefault = 1;

	public static String callQueryRangeKey = "sp_call_query_range_index";

	public static int callQueryRangeDefault = 3;

	public static String distributionChartIndexKey = "sp_distribution_chart_index";

	public static int distributionChartIndexDefault = 1;

	public static String distributionCallChartIndexKey = "sp_distribution_call_chart_index";

	public static int distributionCallChartIndexDefault = 1;
	
	
	public static String trafficTypeIndexKey = "sp_traffic_type_index";

	public static int trafficTypeIndexDefault = 0;

	public static String trafficSortIndexKey = "sp_traffic_sort_index";

	public static int trafficSortIndexDefault = 0;

	public static String trafficTimeRangeIndexKey = "sp_traffic_time_range_index";

	public static int trafficTimeRangeIndexDefault = 1;
	

	public static String callLogFilterIndexKey = "sp_call_log_filter_index";

	public static int callLogFilterIndexDefault = 0;

	public static String callLogChartDistributionModeKey = "sp_call_log_chart_distribution_mode_index";

	public static int callLogChartDistributionModeDefault = 0;


	public static String callChartTypeKey = "sp_call_chart_type_index";

	public static int callChartTypeDefault = 0;

	
	public static String hideListKey = "sp_hidelist";

	public static String hideListDefault = "";
	
	public static String historyIgnorePackageFilterKey = "sp_history_ignore_package_filter";

	public static String historyIgnoreFilterDefault = "";


	public static String exitKey = "sp_exit";

	public static boolean exitDefault = false;
	

	public static String indicatorKey = "sp_indicator";

	public static boolean indicatorDefault = true;

	public static String autoStartKey = "sp_auto_start";

	public static boolean autoStartDefault = true;

	public static String buyRemoveAdKey = "sp_buy_remove_ad";

	public static boolean buyRemoveAdDefault = false;

	public static String buyFullAppKey = "sp_buy_full_app";

	public static boolean buyFullAppDefault = false;

	public static String lastTimeOpenStoreTimeKey = "sp_last_time_open_store_time_num";

	/**
	 * getLastTimeOpenStoreTime returns 0 while nothing has been stored.
	 */
	public static long lastTimeOpenStoreTimeDefault = 0;
	

	public static String historyModeNumKey = "sp_history_mode_num";

	public static int historyModeNumDefault = 0;

	public static String appsGridKey = "sp_module_apps_grid";

	public static boolean appsGridDefault = true;

	public static String appsPieChartKey = "sp_module_apps_pie_chart";

	public static boolean appsPieChartDefault = true;

	public static String appsBarChartKey = "sp_module_apps_bar_chart";

	public static boolean appsBarChartDefault = true;

	public static String appsHistoryKey = "sp_module_apps_history";

	public static boolean appsHistoryDefault = true;

	public static String callLogKey = "sp_module_call_log";

	public static boolean callLogDefault = true;

	public static String callChartKey = "sp_module_call_chart";

	public static boolean callChartDefault = true;

	public static String installKey = "sp_module_install";

	public static boolean installDefault = false;

	public static String storageKey = "sp_module_storage";

	public static boolean storageDefault = true;

	public static String appTrafficKey = "sp_module_app_traffic";

	public static boolean appTrafficDefault = true;

	public static String modulePermissionKey = "sp_module_permission";

	public static boolean modulePermissionDefault = true;

	
	
	/**
	 * Reads storage on every call, so a value written directly through putBoolean2 shows up here
	 * even though the static cache is older. On a fresh install this returns true, the initial
	 * indicatorDefault.
	 */
	public boolean isIndicator() {
		return prefs.getBoolean(indicatorKey, indicatorDefault);
	}


	public boolean isIncludeUninstalledApps() {
		return prefs.getBoolean(includeUninstalledAppsKey, includeUninstalledAppsDefault);
	}

	
	/**
	 * Commits first and only then updates the cache, so the static field matches what was just
	 * written.
	 */
	public void setIncludeUninstalledApps(boolean value) {
		AppSettings
				.putBoolean2(appContext, includeUninstalledAppsKey, value);
		includeUninstalledAppsDefault = value;
	}

	
	/**
	 * Returns 0 until setLastTimeOpenStoreTime stores a timestamp.
	 */
	public long getLastTimeOpenStoreTime() {
		return prefs.getLong(lastTimeOpenStoreTimeKey, lastTimeOpenStoreTimeDefault);
	}


	public void setIndicator(boolean value) {
		AppSettings
				.putBoolean2(appContext, indicatorKey, value);
		indicatorDefault = value;
	}


	/**
	 * Returns 0 on a fresh install, then the last page passed to setLastViewPageNum.
	 */
	public int getLastViewPageNum() {
		return prefs.getInt(lastViewPageNumKey, lastViewPageNumDefault);
	}


	public void setLastTimeOpenStoreTime(long lastTimeOpenStoreTime) {
		AppSettings
				.putLong2(appContext, lastTimeOpenStoreTimeKey, lastTimeOpenStoreTime);
		lastTimeOpenStoreTimeDefault = lastTimeOpenStoreTime;
	}

	
	/**
	 * Returns 1 when no order has been stored, the initial mainGridSortOrderDefault.
	 */
	public int getMainGridSortOrder() {
		return prefs.getInt(mainGridSortOrderKey, mainGridSortOrderDefault);
	}


	public void setLastViewPageNum(int lastViewPageNum) {
		AppSettings
				.putInt2(appContext, lastViewPageNumKey, lastViewPageNum);
		lastViewPageNumDefault = lastViewPageNum;
	}


	public boolean isMainUsageGridView() {
		return prefs.getBoolean(mainUsageGridViewKey, mainUsageGridViewDefault);
	}


	/**
	 * Stores the int unchanged; no range is checked here.
	 */
	public void setMainGridSortOrder(int sortOrder) {
		AppSettings
				.putInt2(appContext, mainGridSortOrderKey, sortOrder);
		mainGridSortOrderDefault = sortOrder;
	}

	
	/**
	 * With nothing stored this yields 1. After setMainUsageQueryRange(2) it yields 2, both from
	 * storage and from the cache.
	 */
	public int getMainUsageQueryRange() {
		return prefs.getInt(mainUsageQueryRangeIndexKey, mainUsageQueryRangeDefault);
	}


	public void setMainUsageGridView(boolean mainUsageGridView) {
		AppSettings
				.putBoolean2(appContext, mainUsageGridViewKey, mainUsageGridView);
		mainUsageGridViewDefault = mainUsageGridView;
	}

	
	/**
	 * Returned exactly as stored; this class does not split or parse the list.
	 */
	public String getSubscriberIdList() {
		return prefs.getString(subscriberIdListKey, subscriberIdListDefault);
	}


	public void setMainUsageQueryRange(int range) {
		AppSettings
				.putInt2(appContext, mainUsageQueryRangeIndexKey, range);
		mainUsageQueryRangeDefault = range;
	}


	public boolean isAppTraffic() {
		return prefs.getBoolean(appTrafficKey, appTrafficDefault);
	}


	/**
	 * Writes the whole string at once, replacing any earlier list.
	 */
	public void setSubscriberIdList(String subscriberIdList) {
		AppSettings
				.putString2(appContext, subscriberIdListKey, subscriberIdList);
		subscriberIdListDefault = subscriberIdList;
	}

	
	public boolean isAppsBarChart() {
		return prefs.getBoolean(appsBarChartKey, appsBarChartDefault);
	}


	public void setAppTraffic(boolean value) {
		AppSettings
				.putBoolean2(appContext, appTrafficKey, value);
		appTrafficDefault = value;
	}


	public boolean isAppsGrid() {
		return prefs.getBoolean(appsGridKey, appsGridDefault);
	}


	public void setAppsBarChart(boolean value) {
		AppSettings
				.putBoolean2(appContext, appsBarChartKey, value);
		appsBarChartDefault = value;
	}


	public boolean isAppsHistory() {
		return prefs.getBoolean(appsHistoryKey, appsHistoryDefault);
	}


	public void setAppsGrid(boolean value) {
		AppSettings
				.putBoolean2(appContext, appsGridKey, value);
		appsGridDefault = value;
	}


	public boolean isAppsPieChart() {
		return prefs.getBoolean(appsPieChartKey, appsPieChartDefault);
	}


	public void setAppsHistory(boolean value) {
		AppSettings
				.putBoolean2(appContext, appsHistoryKey, value);
		appsHistoryDefault = value;
	}


	public boolean isCallChart() {
		return prefs.getBoolean(callChartKey, callChartDefault);
	}


	public void setAppsPieChart(boolean value) {
		AppSettings
				.putBoolean2(appContext, appsPieChartKey, value);
		appsPieChartDefault = value;
	}


	public boolean isCallLog() {
		return prefs.getBoolean(callLogKey, callLogDefault);
	}


	public void setCallChart(boolean value) {
		AppSettings
				.putBoolean2(appContext, callChartKey, value);
		callChartDefault = value;
	}


	/**
	 * Unlike the other module flags here, this falls back to false on a fresh install.
	 */
	public boolean isInstall() {
		return prefs.getBoolean(installKey, installDefault);
	}


	public void setCallLog(boolean value) {
		AppSettings
				.putBoolean2(appContext, callLogKey, value);
		callLogDefault = value;
	}


	public boolean isModulePermission() {
		return prefs.getBoolean(modulePermissionKey, modulePermissionDefault);
	}


	public void setInstall(boolean value) {
		AppSettings
				.putBoolean2(appContext, installKey, value);
		installDefault = value;
	}


	public boolean isStorage() {
		return prefs.getBoolean(storageKey, storageDefault);
	}


	public void setModulePermission(boolean value) {
		AppSettings
				.putBoolean2(appContext, modulePermissionKey, value);
		modulePermissionDefault = value;
	}


	/**
	 * Returns true while nothing is stored, the initial outsideEeaDefault.
	 */
	public boolean isOutsideEea() {
		return prefs.getBoolean(outsideEeaKey, outsideEeaDefault);
	}


	public void setStorage(boolean value) {
		AppSettings
				.putBoolean2(appContext, storageKey, value);
		storageDefault = value;
	}


	/**
	 * Reads preferSubscriberIdKey but falls back to subscriberIdDefault, the field that
	 * setPreferSubscriberId and loadSettings keep in step with it.
	 */
	public String getPreferSubscriberId() {
		return prefs.getString(preferSubscriberIdKey, subscriberIdDefault);
	}


	public void setOutsideEea(boolean value) {
		AppSettings.putBoolean2(appContext, outsideEeaKey, value);
		outsideEeaDefault = value;
	}


	public void setPreferSubscriberId(String value) {
		AppSettings.putString2(appContext, preferSubscriberIdKey, value);
		subscriberIdDefault = value;
	}

	
	/**
	 * The key is showLockingTimeInHistoryKey, but the cache field is showLockingTimeDefault.
	 */
	public boolean isShowLockingTimeInHistory() {
		return prefs.getBoolean(showLockingTimeInHistoryKey, showLockingTimeDefault);
	}


	public void setShowLockingTimeInHistory(boolean value) {
		AppSettings.putBoolean2(appContext, showLockingTimeInHistoryKey, value);
		showLockingTimeDefault = value;
	}


	public boolean isShowStoreIcon() {
		return prefs.getBoolean(showStoreIconKey, showStoreIconDefault);
	}


	public void setShowStoreIcon(boolean value) {
		AppSettings.putBoolean2(appContext, showStoreIconKey, value);
		showStoreIconDefault = value;
	}

	
	/**
	 * Returns 0 when no mode has been stored.
	 */
	public int getStorageModeIndex() {
		return prefs.getInt(storageModeIndexKey, storageModeIndexDefault);
	}


	public void setStorageModeIndex(int value) {
		AppSettings.putInt2(appContext, storageModeIndexKey, value);
		storageModeIndexDefault = value;
	}


	public int getTrafficSortIndex() {
		return prefs.getInt(trafficSortIndexKey, trafficSortIndexDefault);
	}


	public void setTrafficSortIndex(int value) {
		AppSettings.putInt2(appContext, trafficSortIndexKey, value);
		trafficSortIndexDefault = value;
	}


	public int getTrafficTimeRangeIndex() {
		return prefs.getInt(trafficTimeRangeIndexKey, trafficTimeRangeIndexDefault);
	}


	public void setTrafficTimeRangeIndex(int value) {
		AppSettings.putInt2(appContext, trafficTimeRangeIndexKey, value);
		trafficTimeRangeIndexDefault = value;
	}


	public int getTrafficTypeIndex() {
		return prefs.getInt(trafficTypeIndexKey, trafficTypeIndexDefault);
	}


	public void setTrafficTypeIndex(int value) {
		AppSettings.putInt2(appContext, trafficTypeIndexKey, value);
		trafficTypeIndexDefault = value;
	}

	
	/**
	 * Account name as stored, falling back to the cached accountNameDefault.
	 */
	public String getAccountName() {
		return prefs.getString(accountNameKey, accountNameDefault);
	}


	/**
	 * Returns Long.MAX_VALUE when no birthdate has been stored and the cache still holds its
	 * initial value.
	 */
	public long getAgeCheckBirthdate() {
		return prefs.getLong(ageCheckBirthdateKey, ageCheckBirthdateDefault);
	}


	/**
	 * Each line stores a getter's result back into the static field that the same getter uses as
	 * its fallback. So a key missing from storage leaves its field unchanged. For example, with no
	 * stored call range, getCallQueryRange returns 3 and callQueryRangeDefault stays 3. Call it on
	 * an instance obtained from getInstance.
	 */
	public void loadSettings()
	{
		AppSettings.firstLaunchDefault = isFirstLaunch();
		AppSettings.askRateDefault = isAskRate();
		AppSettings.askUpgradeDefault = isAskUpgrade();
		AppSettings.accountNameDefault = getAccountName();

		AppSettings.exitDefault = isExit();

		AppSettings.indicatorDefault = isIndicator();

		AppSettings.autoStartDefault = isAutoStart();

		AppSettings.mainGridSortOrderDefault = getMainGridSortOrder();
		
		AppSettings.includeSystemAppsDefault = isIncludeSystemApps();
		AppSettings.includeUninstalledAppsDefault = isIncludeUninstalledApps();
		AppSettings.appsGridDefault = isAppsGrid();
		
		AppSettings.mainUsageQueryRangeDefault = getMainUsageQueryRange();
		AppSettings.includeLauncherAppsDefault = isIncludeLauncherApps();
		AppSettings.includeGridMeDefault = isIncludeGridMe();
		AppSettings.mainUsageGridViewDefault = isMainUsageGridView();
		AppSettings.showStoreIconDefault = isShowStoreIcon();
		AppSettings.distributionChartIndexDefault = getDistributionChartIndex();
		
		AppSettings.lastViewPageNumDefault = getLastViewPageNum();
		AppSettings.callQueryRangeDefault = getCallQueryRange();

		AppSettings.subscriberIdDefault = getPreferSubscriberId();
		AppSettings.subscriberIdListDefault = getSubscriberIdList();
		
		AppSettings.trafficTypeIndexDefault = getTrafficTypeIndex();
		AppSettings.trafficSortIndexDefault = getTrafficSortIndex();
		AppSettings.trafficTimeRangeIndexDefault = getTrafficTimeRangeIndex();

		AppSettings.hideListDefault = getHideList();
		AppSettings.historyIgnoreFilterDefault = getHistoryIgnorePackageFilter();
		AppSettings.storageModeIndexDefault = getStorageModeIndex();
		
		AppSettings.callLogFilterIndexDefault = getCallLogFilterIndex();
		AppSettings.distributionCallChartIndexDefault = getDistributionCallChartIndex();
		AppSettings.historyModeNumDefault = getHistoryModeNum();
		AppSettings.callChartTypeDefault = getCallChartType();
		AppSettings.callLogChartDistributionModeDefault = getCallLogChartDistributionMode();
		AppSettings.appsPieChartDefault = isAppsPieChart();
		AppSettings.callLogDefault = isCallLog();
		AppSettings.appTrafficDefault = isAppTraffic();
		AppSettings.storageDefault = isStorage();
		AppSettings.installDefault = isInstall();
		AppSettings.modulePermissionDefault = isModulePermission();

		AppSettings.buyFullAppDefault = isBuyFullApp();
		AppSettings.lastTimeOpenStoreTimeDefault = getLastTimeOpenStoreTime();
		AppSettings.buyRemoveAdDefault = isBuyRemoveAd();
		AppSettings.appsBarChartDefault = isAppsBarChart();
		AppSettings.appsHistoryDefault = isAppsHistory();
		AppSettings.callChartDefault = isCallChart();
		AppSettings.showLockingTimeDefault = isShowLockingTimeInHistory();
		
		// After this load, hasAgeCheck reflects whether a birthdate is stored.
		AppSettings.ageCheckBirthdateDefault = getAgeCheckBirthdate();
		AppSettings.outsideEeaDefault = isOutsideEea();


		// Runs last and uses the static context. The language flags are recomputed on every load,
		// because they come from the current configuration rather than from storage.
		AppSettings.applyLocaleFlags(appContext);
	}



	/**
	 * True until setAskRate(false) is stored.
	 */
	public boolean isAskRate() {
		return prefs.getBoolean(askRateKey, askRateDefault);
	}


	public void setAccountName(String name) {
		AppSettings
				.putString2(appContext, accountNameKey, name);
		accountNameDefault = name;
	}


	public boolean isAskUpgrade() {
		return prefs.getBoolean(askUpgradeKey, askUpgradeDefault);
	}


	/**
	 * Passing Long.MAX_VALUE makes hasAgeCheck false again, because that value is the sentinel.
	 */
	public void setAgeCheckBirthdate(long ageCheckBirthdate) {
		AppSettings.putLong2(appContext, ageCheckBirthdateKey, ageCheckBirthdate);
		ageCheckBirthdateDefault = ageCheckBirthdate;
	}


	public boolean isAutoStart() {
		return prefs.getBoolean(autoStartKey, autoStartDefault);
	}


	public void setAskRate(boolean value) {
		AppSettings.putBoolean2(appContext, askRateKey, value);
		askRateDefault = value;
	}


	/**
	 * False on a fresh install. True only after setBuyFullApp(true) has been stored.
	 */
	public boolean isBuyFullApp() {
		return prefs.getBoolean(buyFullAppKey, buyFullAppDefault);
	}


	public void setAskUpgrade(boolean value) {
		AppSettings
				.putBoolean2(appContext, askUpgradeKey, value);
		askUpgradeDefault = value;
	}


	public boolean isBuyRemoveAd() {
		return prefs.getBoolean(buyRemoveAdKey, buyRemoveAdDefault);
	}


	public void setAutoStart(boolean value) {
		AppSettings.putBoolean2(appContext, autoStartKey, value);
		autoStartDefault = value;
	}


	/**
	 * Returns 0 when no chart type has been stored.
	 */
	public int getCallChartType() {
		return prefs.getInt(callChartTypeKey, callChartTypeDefault);
	}


	public void setBuyFullApp(boolean value) {
		AppSettings.putBoolean2(appContext, buyFullAppKey, value);
		buyFullAppDefault = value;
	}


	public int getCallLogChartDistributionMode() {
		return prefs.getInt(callLogChartDistributionModeKey, callLogChartDistributionModeDefault);
	}


	public void setBuyRemoveAd(boolean value) {
		AppSettings.putBoolean2(appContext, buyRemoveAdKey, value);
		buyRemoveAdDefault = value;
	}


	public int getCallLogFilterIndex() {
		return prefs.getInt(callLogFilterIndexKey, callLogFilterIndexDefault);
	}


	public void setCallChartType(int callChartType) {
		AppSettings
				.putInt2(appContext, callChartTypeKey, callChartType);
		callChartTypeDefault = callChartType;
	}


	/**
	 * Returns 3 on a fresh install, the initial callQueryRangeDefault.
	 */
	public int getCallQueryRange() {
		return prefs.getInt(callQueryRangeKey, callQueryRangeDefault);
	}


	public void setCallLogChartDistributionMode(int value) {
		AppSettings
				.putInt2(appContext, callLogChartDistributionModeKey, value);
		callLogChartDistributionModeDefault = value;
	}


	public void setCallLogFilterIndex(int value) {
		AppSettings
				.putInt2(appContext, callLogFilterIndexKey, value);
		callLogFilterIndexDefault = value;
	}


	public int getDistributionCallChartIndex() {
		return prefs.getInt(distributionCallChartIndexKey, distributionCallChartIndexDefault);
	}


	/**
	 * Returns 1 when no index has been stored.
	 */
	public int getDistributionChartIndex() {
		return prefs.getInt(distributionChartIndexKey, distributionChartIndexDefault);
	}


	public void setCallQueryRange(int value) {
		AppSettings
				.putInt2(appContext, callQueryRangeKey, value);
		callQueryRangeDefault = value;
	}


	public void setDistributionCallChartIndex(int index) {
		AppSettings
				.putInt2(appContext, distributionCallChartIndexKey, index);
		distributionCallChartIndexDefault = index;
	}


	/**
	 * False until setExit(true) is stored.
	 */
	public boolean isExit() {
		return prefs.getBoolean(exitKey, exitDefault);
	}

	
	public void setDistributionChartIndex(int index) {
		AppSettings
				.putInt2(appContext, distributionChartIndexKey, index);
		distributionChartIndexDefault = index;
	}

	
	/**
	 * True on a fresh install. It stays true until setFirstLaunch(false) is committed, which also
	 * updates the cache.
	 */
	public boolean isFirstLaunch() {
		return prefs.getBoolean(firstLaunchKey, firstLaunchDefault);
	}


	public void setExit(boolean value) {
		AppSettings
				.putBoolean2(appContext, exitKey, value);
		exitDefault = value;
	}

	
	/**
	 * Returned exactly as stored; this class does not parse the hide list.
	 */
	public String getHideList() {
		return prefs.getString(hideListKey, hideListDefault);
	}


	public void setFirstLaunch(boolean value) {
		AppSettings
				.putBoolean2(appContext, firstLaunchKey, value);
		firstLaunchDefault = value;
	}


	/**
	 * Reads historyIgnorePackageFilterKey with historyIgnoreFilterDefault as its fallback.
	 */
	public String getHistoryIgnorePackageFilter() {
		return prefs.getString(historyIgnorePackageFilterKey, historyIgnoreFilterDefault);
	}


	public void setHideList(String hideList) {
		AppSettings
				.putString2(appContext, hideListKey, hideList);
		hideListDefault = hideList;
	}
	
	
	/**
	 * Returns 0 when no history mode has been stored.
	 */
	public int getHistoryModeNum() {
		return prefs.getInt(historyModeNumKey, historyModeNumDefault);
	}


	public void setHistoryIgnorePackageFilter(String value) {
		AppSettings
				.putString2(appContext, historyIgnorePackageFilterKey, value);
		historyIgnoreFilterDefault = value;
	}


	public boolean isIncludeGridMe() {
		return prefs.getBoolean(includeGridMeKey, includeGridMeDefault);
	}


	public void setHistoryModeNum(int value) {
		AppSettings.putInt2(appContext, historyModeNumKey, value);
		historyModeNumDefault = value;
	}


	public boolean isIncludeLauncherApps() {
		return prefs.getBoolean(includeLauncherAppsKey, includeLauncherAppsDefault);
	}


	public void setIncludeGridMe(boolean value) {
		AppSettings
				.putBoolean2(appContext, includeGridMeKey, value);
		includeGridMeDefault = value;
	}


	/**
	 * True on a fresh install, the initial includeSystemAppsDefault.
	 */
	public boolean isIncludeSystemApps() {
		return prefs.getBoolean(includeSystemAppsKey, includeSystemAppsDefault);
	}


	public void setIncludeLauncherApps(boolean value) {
		AppSettings
				.putBoolean2(appContext, includeLauncherAppsKey, value);
		includeLauncherAppsDefault = value;
	}


	/**
	 * Like every instance setter, this commits first and then updates the static cache that
	 * loadSettings also fills.
	 */
	public void setIncludeSystemApps(boolean value) {
		AppSettings
				.putBoolean2(appContext, includeSystemAppsKey, value);
		includeSystemAppsDefault = value;
	}
}
