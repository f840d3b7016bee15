/*
 * Shows install and update times, storage sizes and component counts for one installed package,
 * named by the "packageName" intent extra. onCreate checks that extra and finishes when it is
 * missing, empty or not installed. loadPackageInfo then fills three fields, which must happen
 * before initLayout. initLayout sets the content view and then runs setupToolbar and
 * bindStorageViews, and both read those fields. Each table row is shown or hidden depending on
 * whether its data could be obtained. Storage sizes come from StorageStatsManager on Android O and
 * later when usage-stats access is granted; otherwise only the APK file size is shown.
 */
package info.selmevia.usageanalyzer;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.UUID;

public class AppSummaryStorageActivity extends BannerAdActivity2
{
	private Context context = this;

	private AppInfo2 summaryInfo;

	/**
	 * Starts as "" but getStringExtra may replace it with null, so later checks test both null and
	 * empty.
	 */
	private String packageName = "";

	private PackageComponents packageComponents;
	/**
	 * Source of the storage figures; when null, the app, data and cache rows are hidden.
	 */
	private ApplicationInfo appInfo;

	private Toolbar toolbar;

	private TextView tvUpdate;
	private TextView tvInstall;
	private TextView tvApp;
	private TextView tvData;
	private TextView tvCache;
	private TextView tvActivity;
	private TextView tvService;
	private TextView tvReceiver;
	private TextView tvPermission;
	private TextView tvTargetSdk;

	private TableRow installRow;
	private TableRow updateRow;
	private TableRow appRow;
	private TableRow cacheRow;
	private TableRow dataRow;
	private LinearLayout storageSplitter;
	private TableRow activityRow;
	private TableRow serviceRow;
	private TableRow receiverRow;
	private TableRow permissionRow;
	private TableRow targetSdkRow;

	private void prepareData()
	{
	}

	/**
	 * setupToolbar and bindStorageViews both look up views, so they must run after setContentView.
	 */
	private void initLayout()
	{
		setContentView(R.layout.activity_app_summary_storage_full_page);

		setupToolbar();

		bindStorageViews();
	}

	private boolean readPackageName()
	{
		Intent intent = getIntent();

		if (intent != null)
		{
			packageName = intent.getStringExtra("packageName");

			// Passes only for a non-empty name of an installed package. Otherwise the activity
			// finishes, and onCreate calls finish again on the false result.
			if (packageName != null && !packageName.equals("") && AppUtils.isPackageInstalled(packageName, this))
			{
				return true;
			}
			else
			{
				finish();
				return false;
			}

		}
		else
		{
			this.finish();
			return false;
		}
	}

	private void loadPackageInfo()
	{
		if (packageName != null && !packageName.equals(""))
		{
			// Any of these three may be null; the binding code hides the matching rows in that
			// case.
			packageComponents = AppUtils.getPackageComponents(context, packageName);
			summaryInfo = AppUtils.getAppInfo(context, packageName);
			appInfo = AppUtils.getApplicationInfo(context, packageName);
		}
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			setTitle(getString(R.string.app_name));
		}
	}

	private void bindStorageViews () {
		tvInstall = findViewById(R.id.tvInstall);
		tvUpdate = findViewById(R.id.tvUpdate);
		tvApp = findViewById(R.id.tvApp);
		tvCache = findViewById(R.id.tvCache);
		tvData = findViewById(R.id.tvData);
		tvActivity = findViewById(R.id.tvActivity);
		tvService = findViewById(R.id.tvService);
		tvReceiver = findViewById(R.id.tvReceiver);
		tvPermission = findViewById(R.id.tvPermission);
		tvTargetSdk = findViewById(R.id.tvTargetSdk);

		installRow = findViewById(R.id.installRow);
		updateRow = findViewById(R.id.updateRow);
		appRow = findViewById(R.id.appRow);
		cacheRow = findViewById(R.id.cacheRow);
		dataRow = findViewById(R.id.dataRow);
		storageSplitter = findViewById(R.id.moreStorageSplitter);
		activityRow = findViewById(R.id.activityRow);
		serviceRow = findViewById(R.id.serviceRow);
		receiverRow = findViewById(R.id.receiverRow);
		permissionRow = findViewById(R.id.permissionRow);
		targetSdkRow = findViewById(R.id.targetSdkRow);

		// When summaryInfo is null nothing is bound, and every row keeps the visibility set in the
		// layout.
		if (summaryInfo != null)
		{
			long installedTime = AppUtils.getInstallTime(context, summaryInfo.packageName);
			String installedTimeText = DateUtils.formatDateTime(context, installedTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
			tvInstall.setText(installedTimeText);
			installRow.setVisibility(View.VISIBLE);

			long updateTime = AppUtils.getUpdateTime(context, summaryInfo.packageName);
			// A package whose update time equals its install time shows only the install row.
			if (updateTime != installedTime) {
				String updateTimeText = DateUtils.formatDateTime(context, updateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
				tvUpdate.setText(updateTimeText);
				updateRow.setVisibility(View.VISIBLE);
			}
			else
			{
				updateRow.setVisibility(View.GONE);
			}

			ApplicationInfo applicationInfo = appInfo;
			if (applicationInfo != null) {
				// StorageStatsManager exists only from API 26, and this branch also requires
				// usage-stats access. The query covers the default storage volume for the current
				// user.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppUtils.hasUsageStatsPermission(context)) {
					StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
					if (storageStatsManager != null) {
						UUID id = StorageManager.UUID_DEFAULT;
						try {
							StorageStats stats = storageStatsManager.queryStatsForPackage(id, applicationInfo.packageName, Process.myUserHandle());

							tvApp.setText(AppUtils.formatSize(stats.getAppBytes(), " "));
							tvData.setText(AppUtils.formatSize(stats.getDataBytes(), " "));
							tvCache.setText(AppUtils.formatSize(stats.getCacheBytes(), " "));

							appRow.setVisibility(View.VISIBLE);
							cacheRow.setVisibility(View.VISIBLE);
							dataRow.setVisibility(View.VISIBLE);
							storageSplitter.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();

							// reduce to app only if exception
							long appSize = new File(applicationInfo.publicSourceDir).length();

							tvApp.setText(AppUtils.formatSize(appSize, " "));
							appRow.setVisibility(View.VISIBLE);
							cacheRow.setVisibility(View.GONE);
							dataRow.setVisibility(View.GONE);
						}
					}
				} else {
					// fall back to the APK size only
					long appSize = new File(applicationInfo.publicSourceDir).length();

					tvApp.setText(AppUtils.formatSize(appSize, " "));
					appRow.setVisibility(View.VISIBLE);
					cacheRow.setVisibility(View.GONE);
					dataRow.setVisibility(View.GONE);
				}
			}
			else
			{
				appRow.setVisibility(View.GONE);
				cacheRow.setVisibility(View.GONE);
				dataRow.setVisibility(View.GONE);
			}

			if (packageComponents != null)
			{
				// The counts become text by concatenation with an empty string.
				tvActivity.setText("" + packageComponents.activityCount);
				activityRow.setVisibility(View.VISIBLE);

				tvService.setText("" + packageComponents.serviceCount);
				serviceRow.setVisibility(View.VISIBLE);

				tvReceiver.setText("" + packageComponents.receiverCount);
				receiverRow.setVisibility(View.VISIBLE);

				// A null permission array hides the permission row instead of showing 0.
				if (packageComponents.requestedPermissions != null) {
					tvPermission.setText("" + packageComponents.requestedPermissions.length);
					permissionRow.setVisibility(View.VISIBLE);
				}
				else
				{
					permissionRow.setVisibility(View.GONE);
				}

				tvTargetSdk.setText(AppUtils.formatSdkVersion(packageComponents.targetSdkVersion));
				targetSdkRow.setVisibility(View.VISIBLE);
			}
			else
			{
				// Only the target SDK and permission rows are hidden here; the activity, service
				// and receiver rows keep their layout visibility.
				targetSdkRow.setVisibility(View.GONE);
				permissionRow.setVisibility(View.GONE);
			}
		}
	}

	private void setupToolbar() {

		toolbar = findViewById(R.id.toolbar);

		// Without summaryInfo the toolbar keeps its default content and no menu is inflated.
		if (toolbar != null && summaryInfo != null) {

			TextView textviewTitle = toolbar.findViewById(R.id.tvTitle);
			ImageView imageviewLogo = toolbar.findViewById(R.id.logo);

			textviewTitle.setText(summaryInfo.appName);
			imageviewLogo.setImageDrawable(AppUtils.getAppIcon(context, packageName));

			toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

			toolbar.inflateMenu(R.menu.storage_app_summary_menu);
			Menu menu = toolbar.getMenu();

			MenuItem actionAppInfo = menu.findItem(R.id.action_app_info);
			actionAppInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {

					AppUtils.openAppInfo(context, summaryInfo.packageName);

					return false;
				}
			});

			MenuItem actionUninstall = menu.findItem(R.id.action_uninstall);
			actionUninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {

					AppUtils.uninstallApp(context, summaryInfo.packageName);

					return false;
				}
			});

			boolean isSystemApp = AppUtils.isSystemApp(context, summaryInfo.packageName);

			// System apps keep the uninstall item visible but disabled.
			if (isSystemApp)
				actionUninstall.setEnabled(false);
			else
				actionUninstall.setEnabled(true);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.applyTheme(context, this);

		prepareData();

		// readPackageName already calls finish on failure, so the else branch finishes a second
		// time.
		boolean canProceed = readPackageName();

		if (canProceed)
		{
			// Package data is loaded before initLayout because both toolbar and table binding read
			// these fields.
			loadPackageInfo();

			setupActionBar();

			initLayout();

			setupAds(this, MainActivity.appKeyOne);
		}
		else {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Up finishes the activity and consumes the event by returning true.
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
