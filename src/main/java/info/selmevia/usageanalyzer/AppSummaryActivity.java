/*
 * Shows a full-page summary of one app that was picked elsewhere and handed over through the
 * static App.summaryItem, which finish() clears. onCreate applies the theme and takes that item,
 * finishing when there is none. It then builds the whole screen in populateDetails. The screen has
 * a toolbar with title, icon and menu actions for system app info, permissions and uninstall. A
 * chart-type spinner stores its mode in AppSettings and redraws the bar chart. A table lists usage
 * time, install time and last access. An optional history list keeps only the historyList entries
 * of this package, and ads are set up last.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppSummaryActivity extends BannerAdActivity2
{
	private Context context = this;
	/**
	 * Copied from App.summaryItem in loadSelectedApp; populateDetails reads its packageName,
	 * usageTime and lastTimeUsed.
	 */
	private AppUsageItem appInfo;

    /**
     * When false, the whole list holder and its title are hidden and historyList is not read.
     */
    private boolean showHistory = false;
    
    /**
     * Events for all apps; populateDetails keeps only the entries whose packageName matches
     * appInfo.
     */
    private ArrayList<UsageEntry> historyList = new ArrayList<>();

	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static Hashtable<String, AppInfo> summaryCache = new Hashtable<>();

    private void prepareData()
    {
    }

    private void populateDetails()
    {
    	// The layout is set before the null checks, so an early return leaves an empty page rather
    	// than no content view.
    	setContentView(R.layout.activity_app_summary_full_page);

        if (appInfo == null)
    		return;

		// Null here hides the permissions menu item further down.
		final PackageComponents packageComponents = AppUtils.getPackageComponents(context, appInfo.packageName);

		final AppInfo2 info = AppUtils.getAppInfo(context, appInfo.packageName);

		// When the app info cannot be resolved, the method returns before any toolbar, menu or
		// table is filled.
		if (info == null)
    		return;

		final String title = info.appName;
			
		final String btnOkLabel = context.getString(R.string.ok);
		final String permTitle = context.getString(R.string.permissions);
		
		final DialogInterface.OnClickListener viewPermListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
			}
		};
		
		final DialogInterface.OnClickListener okPermListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
			}
		};
		 
		final String[] type = context.getResources().getStringArray(R.array.chartType);

		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView textviewTitle = toolbar.findViewById(R.id.tvTitle);
		ImageView imageviewLogo = toolbar.findViewById(R.id.logo);
		TextView tvListTitle = findViewById(R.id.tvListTitle);
		ListView lvDetail = findViewById(R.id.lvDetail);
		TextView emptyView = findViewById(R.id.emptyView);
		Spinner typeSpinner = findViewById(R.id.typeSpinner);
		LinearLayout chartHolderLayout = findViewById(R.id.chartHolderLayout);
		RelativeLayout detailListHolder = findViewById(R.id.listHolderLayout);

        ArrayAdapter<String> chartTypeadapter = new ArrayAdapter<String>(context, R.layout.align_right_spinner, type)
        {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				return super.getDropDownView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				return super.getView(position, convertView, parent);
			}
		};

        typeSpinner.setAdapter(chartTypeadapter);

        // The initial spinner position mirrors the stored mode: 0 selects the first entry, and any
        // other value selects the second.
        if (AppSettings.callLogChartDistributionModeDefault == 0)
		{
			typeSpinner.setSelection(0);
		}
		else
		{
			typeSpinner.setSelection(1);
		}

		typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				try {

                    // Positions 0 and 1 store modes 0 and 1, and any other position falls back to
                    // 0. The mode is written before the chart is redrawn. Exceptions are printed
                    // and swallowed, so a failed redraw leaves the screen open.
                    if (position == 0)
                    {
                        AppSettings.getInstance(context).setCallLogChartDistributionMode(0);
                    }
                    else if (position == 1)
                    {
                        AppSettings.getInstance(context).setCallLogChartDistributionMode(1);
                    }
                    else
                    {
                        AppSettings.getInstance(context).setCallLogChartDistributionMode(0);
                    }

					AppTimeFragment.showBarChart(context, chartHolderLayout, appInfo, findViewById(android.R.id.content));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        toolbar.inflateMenu(R.menu.app_summary_menu);
        Menu menu = toolbar.getMenu();

        MenuItem action_app_info = menu.findItem(R.id.action_app_info);

        // The app info action appears only when the full-app or the remove-ad purchase flag is
        // set.
        if (AppSettings.buyFullAppDefault || AppSettings.buyRemoveAdDefault)
        {
            action_app_info.setVisible(true);
        }
        else
        {
            action_app_info.setVisible(false);
        }

        action_app_info.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                AppUtils.openAppInfo(context, info.packageName);

                return false;
            }
        });

        MenuItem action_permission = menu.findItem(R.id.action_permission);

        // Permissions are offered only when the component data could be read for this package.
        if (packageComponents != null) {
            action_permission.setVisible(true);
        }
        else {
            action_permission.setVisible(false);
        }

        action_permission.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Always true here because populateDetails returned earlier on a null info. The
                // check only guards the click.
                if (info != null)
                {
                    AppPermissionActivity.start(context, info.packageName);
                }

                return false;
            }
        });

        MenuItem action_uninstall = menu.findItem(R.id.action_uninstall);
        action_uninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                AppUtils.uninstallApp(context, info.packageName);

                return false;
            }
        });

        boolean isSystemApp = AppUtils.isSystemApp(context, info.packageName);

        // System apps keep the uninstall item in the menu, but it is disabled.
        if (isSystemApp)
            action_uninstall.setEnabled(false);
        else
            action_uninstall.setEnabled(true);

		textviewTitle.setText(title);
		imageviewLogo.setImageDrawable(AppUtils.getAppIcon(context, appInfo.packageName));

        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

		TextView tvInstalledTime = findViewById(R.id.tvInstalledTime);
		TextView tvUsedTime = findViewById(R.id.tvUsedTime);
		TextView tvUsedSpace = findViewById(R.id.tvUsedSpace);
		TextView tvCachedSize = findViewById(R.id.tvCachedSize);
		TextView tvLastAccessTime = findViewById(R.id.tvLastAccess);
		ScrollView sv = findViewById(R.id.scrollView);
		TextView tvTrafficWifi = findViewById(R.id.tvTrafficWifi);
		TextView tvTrafficMobile = findViewById(R.id.tvTrafficMobile);
		TableRow tablerowInstalledTime = findViewById(R.id.tablerowInstalledTime);
		TableRow tablerowUsedTime = findViewById(R.id.tablerowUsedTime);
		TableRow tablerowLastAccessTime = findViewById(R.id.tablerowLastAccess);
		TableRow tablerowTrafficWifi = findViewById(R.id.tablerowTrafficWifi);
		TableRow tablerowTrafficMobile = findViewById(R.id.tablerowTrafficMobile);

		// The traffic rows are always hidden on this screen; nothing below fills them.
		tablerowTrafficWifi.setVisibility(View.GONE);
		tablerowTrafficMobile.setVisibility(View.GONE);
				
		String usedTimeStr = AppUtils.formatDuration(appInfo.usageTime);
		tvUsedTime.setText(usedTimeStr);
		
		long installedTime = AppUtils.getInstallTime(context, info.packageName);
		String installedTimeText = DateUtils.formatDateTime(context, installedTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
		tvInstalledTime.setText(installedTimeText);
		
		// Formatted unconditionally, then the row is hidden when lastTimeUsed is 0, so a zero
		// timestamp is never displayed.
		String lastAccessTimeText = DateUtils.formatDateTime(context, appInfo.lastTimeUsed, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
		tvLastAccessTime.setText(lastAccessTimeText);

		if (appInfo.lastTimeUsed == 0)
		{
			tablerowLastAccessTime.setVisibility(View.GONE);
		}

        if (showHistory)
        {
            List<UsageEntry> historyAppList = new ArrayList<>();

            // Linear filter on exact package-name equality; the entries keep their original order.
            for (int i = 0; i != historyList.size(); ++i)
            {
                UsageEntry item = historyList.get(i);

                if (item.packageName.equals(appInfo.packageName))
                {
                    historyAppList.add(item);
                }
            }

            AppTimeFragment.EventHistoryAdapter adapter = new AppTimeFragment.EventHistoryAdapter(context, R.layout.event_history_dialog_list_row, historyAppList);

            lvDetail.setAdapter(adapter);

            lvDetail.setEmptyView(emptyView);

            AppUtils.fitListViewHeight(lvDetail);

            // With no matching entries, the list, empty view and title are all hidden, but the
            // holder below is still made visible.
            if (historyAppList.size() == 0)
            {
                lvDetail.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                tvListTitle.setVisibility(View.GONE);
            }

            detailListHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            lvDetail.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            tvListTitle.setVisibility(View.GONE);
            detailListHolder.setVisibility(View.GONE);
        }

    }
	
	@Override
	public void finish() {
		super.finish();

		// Cleared after super.finish(). A later launch without a new selection then finishes at
		// once in loadSelectedApp.
		App.summaryItem = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Up finishes the activity but still falls through to super, and that call's result is
	    // what is returned.
	    switch (item.getItemId()) {
	        case android.R.id.home: 
	        	finish();
	        	break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	private void setupActionBar()
	{
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The title is set only when an action bar exists.
            setTitle(getString(R.string.app_name));
        }
	}
	
	private boolean loadSelectedApp()
	{
		// The only input channel is the static App.summaryItem. When it is null, the activity
		// finishes and returns false so onCreate skips all view setup.
		AppUsageItem selectedInfo = App.summaryItem;
		if (selectedInfo != null)
		{
            appInfo = selectedInfo;
            return true;
		}
		else
		{
			this.finish();
			return false;
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        AppUtils.applyTheme(context, this);

        prepareData();

		// Order matters: populateDetails sets the content view, and the ads are attached only
		// after it.
		if (loadSelectedApp())
		{
			setupActionBar();

			populateDetails();

			setupAds(this, MainActivity.appKeyOne);
		}
	}
}
