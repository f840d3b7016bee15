/*
 * Shows one app's traffic summary: name and icon in the toolbar, menu actions for app info,
 * permissions and uninstall, Wi-Fi and mobile download/upload totals, and a chart of recent days.
 * onCreate runs prepareLayout and then restoreSelectedApp. It sets up the action bar, binds the UI
 * and starts ads only when an app was handed over. The app arrives through the static
 * App.trafficApp, which finish() clears, so each launch needs a fresh hand-off. The totals come
 * from two NetworkStats queries over the same time window, summed over the buckets whose uid
 * matches the app.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import com.github.mikephil.charting.charts.BarChart;

import java.util.Calendar;
import java.util.List;

/**
 * Shows Wi-Fi and mobile traffic totals and a recent-traffic chart for the app held in
 * App.trafficApp. It closes itself when no app is set.
 */
public class AppSummaryTrafficActivity extends BannerAdActivity2 {
    /**
     * Holds the activity itself; the anonymous menu listeners below use it as their Context.
     */
    private Context context = this;

    /**
     * Set only by restoreSelectedApp; bindUi reads its packageName for the component, info, icon
     * and uid lookups.
     */
    private AppInfo3 selectedApp;

    private void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.app_name));
        }
    }

    /**
     * App.trafficApp is a static hand-off set before this screen opens. When it is null, the activity
     * finishes and returns false so onCreate skips all binding.
     */
    private boolean restoreSelectedApp() {
        if(App.trafficApp != null) {
            selectedApp = App.trafficApp;
        } else {
            finish();
            return false;
        }

        return true;
    }

    private void prepareLayout() {
        // onCreate calls this before restoreSelectedApp, so the base setup also runs when the
        // activity finishes at once for lack of an app.
        AppUtils.setupBaseActivity(context, this);
    }

    private void bindUi() {
        // The layout is set before any lookup, so if AppUtils.getAppInfo finds nothing below, the
        // screen keeps the inflated layout with nothing bound.
        setContentView(R.layout.activity_app_summary_traffic_full_page);

        if(selectedApp != null) {
            PackageComponents packageComponents = AppUtils.getPackageComponents(context, selectedApp.packageName);

            AppInfo2 appInfo = AppUtils.getAppInfo(context, selectedApp.packageName);

            if(appInfo == null)
                return;

            // The uid from AppInfo2 is passed to setupChart as its last argument; the traffic
            // totals further down match buckets against the uid from getAppUid instead.
            int appSortKey = appInfo.uid;

            String appName = appInfo.appName;

            String no = context.getString(R.string.ok);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };

            LayoutInflater inflater = LayoutInflater.from(context);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
            ImageView ivLogo = (ImageView) toolbar.findViewById(R.id.logo);
            TextView tvChartDistributionTitle = (TextView) findViewById(R.id.tvChartDistributionTitle);

            TextView tvDateRange = (TextView) findViewById(R.id.tvDateRange);

            // The menu is inflated straight into the toolbar, so each item below is found by id in
            // toolbar.getMenu() rather than through onCreateOptionsMenu.
            toolbar.inflateMenu(R.menu.app_summary_menu);

            MenuItem item = null;
            Menu menu = toolbar.getMenu();

            {
                item = menu.findItem(R.id.action_app_info);

                // The app-info item is visible only to buyers of the full app or of remove-ads.
                if(AppSettings.buyFullAppDefault || AppSettings.buyRemoveAdDefault) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        AppUtils.openAppInfo(context, appInfo.packageName);
                        // Returning false leaves the click unconsumed, so the toolbar can still
                        // pass it to its own item-click listener.
                        return false;
                    }
                });
            }

            {
                item = menu.findItem(R.id.action_permission);

                // The permissions item is shown only when AppUtils.getPackageComponents returned
                // something for the package.
                if(packageComponents != null) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(appInfo != null) {
                            AppPermissionActivity.start(context, appInfo.packageName);
                        }
                        return false;
                    }
                });
            }

            {
                item = menu.findItem(R.id.action_uninstall);

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        AppUtils.uninstallApp(context, appInfo.packageName);
                        return false;
                    }
                });

                // For a system app the uninstall item stays visible but is disabled.
                if(AppUtils.isSystemApp(context,appInfo.packageName)) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            }

            tvTitle.setText(appName);
            ivLogo.setImageDrawable(AppUtils.getAppIcon(context, selectedApp.packageName));

            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

            // cal2 stays at the current time and is the end of the query window; cal is moved back
            // to become the start. With RANGE_WEEK, for example, cal becomes now minus 7 days, so
            // the window covers the 7 days up to now.
            Calendar cal2 = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();

            // Both NetworkStats queries take this uid, and only buckets carrying it are counted.
            int uid = AppUtils.getAppUid(context, appInfo.packageName);

            String s = "";
            if(AppSettings.trafficTimeRangeIndexDefault == AppTrafficFragment.RANGE_YEAR) { //year
                cal.add(Calendar.DAY_OF_YEAR, -365);
                s = context.getString(R.string.range_year_traffic);
            } else if(AppSettings.trafficTimeRangeIndexDefault == AppTrafficFragment.RANGE_MONTH) { //month
                cal.add(Calendar.DAY_OF_YEAR, -30);
                s = context.getString(R.string.range_month_traffic);
            } else if(AppSettings.trafficTimeRangeIndexDefault == AppTrafficFragment.RANGE_WEEK) { //week
                cal.add(Calendar.DAY_OF_YEAR, -7);
                s = context.getString(R.string.range_week_traffic);
            } else if(AppSettings.trafficTimeRangeIndexDefault == AppTrafficFragment.RANGE_DAY) { //day
                cal.add(Calendar.DAY_OF_YEAR, 0);
                s = context.getString(R.string.range_day_traffic);
            }

            // s keeps its empty initial value when the setting matches none of the four ranges;
            // then "-" is shown and cal has not moved from cal2.
            if(s == null || s.equals(""))
                tvDateRange.setText("-");
            else
                tvDateRange.setText(s);

            // Both queries share the same start, end and uid and differ only in network type, so
            // the Wi-Fi and mobile totals cover the same period.
            NetworkStats statsWifi = UsageStatsHelper.getNetworkStatsForRange(context, AppTrafficFragment.TYPE_WIFI, cal, cal2, uid);
            NetworkStats statsMobile = UsageStatsHelper.getNetworkStatsForRange(context, AppTrafficFragment.TYPE_MOBILE, cal, cal2, uid);

            LinearLayout llContainer = (LinearLayout) findViewById(R.id.distributionLayout);
            List<AppUsageStat> appUsageStats = AppTrafficFragment.getRecentDays(context);

            BarChart chart = (BarChart) findViewById(R.id.barchart);
            // With touch off, the chart is display-only.
            chart.setTouchEnabled(false);
            AppTrafficFragment.setupChart(context, appUsageStats, AppTrafficFragment.chartColors,
                    AppTrafficFragment.chartFontSize, AppTrafficFragment.legendFontSize,
                    chart, appSortKey);

            tvChartDistributionTitle.setText(context.getString(R.string.recent_traffic));
            chart.getXAxis().setGridColor(Color.WHITE);

            int screenWidthInDp = context.getResources().getInteger(R.integer.screen_width_dp);
            AppUtils.setScreenWidth(context, screenWidthInDp);


            // The totals start at zero, so a null NetworkStats result shows as zero traffic rather
            // than leaving the row blank.
            long totalRxBytesWifi = 0;
            long totalTxBytesWifi = 0;
            long totalRxBytesMobile = 0;
            long totalTxBytesMobile = 0;
            if (statsWifi != null) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                while (statsWifi.getNextBucket(bucket)) {
                    // Buckets belonging to other uids are skipped.
                    if (bucket.getUid() == uid) {
                        totalRxBytesWifi += bucket.getRxBytes();
                        totalTxBytesWifi += bucket.getTxBytes();
                    }
                }
                // Each NetworkStats is closed once all its buckets have been read.
                statsWifi.close();
            }
            if (statsMobile != null) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                while (statsMobile.getNextBucket(bucket)) {
                    if (bucket.getUid() == uid) {
                        totalRxBytesMobile += bucket.getRxBytes();
                        totalTxBytesMobile += bucket.getTxBytes();
                    }
                }
                statsMobile.close();
            }

            TextView tvWifi = (TextView) findViewById(R.id.tvTrafficWifi);
            TextView tvMobile = (TextView) findViewById(R.id.tvTrafficMobile);

            TableRow rowWifi = (TableRow) findViewById(R.id.tablerowTrafficWifi);
            TableRow rowMobile = (TableRow) findViewById(R.id.tablerowTrafficMobile);

            // "D" shows received bytes and "U" shows sent bytes, each formatted by
            // AppUtils.formatTraffic with 2 as its second argument.
            tvWifi.setText("D: " + AppUtils.formatTraffic(totalRxBytesWifi, 2) + "\n"
                    + "U: " + AppUtils.formatTraffic(totalTxBytesWifi, 2));
            tvMobile.setText("D: " + AppUtils.formatTraffic(totalRxBytesMobile, 2) + "\n"
                    + "U: " + AppUtils.formatTraffic(totalTxBytesMobile, 2));

            // Both rows are made visible first; the permission check below may then hide the
            // mobile row again.
            rowWifi.setVisibility(View.VISIBLE);
            rowMobile.setVisibility(View.VISIBLE);

            String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

            // The mobile row is hidden only when READ_PHONE_STATE is missing and the device has
            // telephony; without telephony it stays visible.
            if (!PermissionUtils.hasPermissions(context, requiredPermissions)) {
                if(AppUtils.hasTelephony()) {
                    rowMobile.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clearing App.trafficApp after finishing means a later launch never reuses this app. This also
     * runs when restoreSelectedApp finds no app.
     */
    @Override
    public void finish() {
        super.finish();

        App.trafficApp = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareLayout();

        // A false result means finish() has already run, so nothing is bound.
        if(restoreSelectedApp()) {
            setupActionBar();

            bindUi();

            // Ads are set up only after the UI has been bound.
            setupAds(this, MainActivity.adPlacementIdReward);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button finishes the activity, which also clears App.trafficApp; the item is still
        // passed on to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
