/*
 * Shows a grid of apps with their foreground time for a chosen range, and the dialogs, charts and
 * adapters that go with it. loadApps fills appList on a pool thread from UsageStatsHelper, using
 * the static AppSettings values, and then hands it to AppTimeAdapter on the main thread. Toolbar
 * menu items change those settings and reload the grid. Tapping a cell stores the item in
 * App.summaryItem and opens AppSummaryActivity. The static helpers build summary, permission and
 * history dialogs and draw charts into a dialog's layout. Shared state is the static iconCache,
 * which adapters read and fill, and BGService.mainActivityShown, which decides whether data loads
 * and menu items are enabled.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.safedk.android.utils.Logger;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * One instance owns one inflated grid. Its view fields are all looked up from rootView, so they
 * are only valid after onCreateView has run.
 */
public class AppTimeFragment extends Fragment 
{
	/**
	 * Range codes are stored in AppSettings.mainUsageQueryRangeDefault and are matched by value in
	 * updateTitles, setupToolbarMenu and showUsageSummary. A value outside 0..3 gives an empty
	 * title, a checked month item and daily stats.
	 */
	public static final int RANGE_YEAR = 0;
	public static final int RANGE_MONTH = 1;
	public static final int RANGE_WEEK = 2;
	public static final int RANGE_DAY = 3;
			
	/**
	 * Sort codes are stored in AppSettings.mainGridSortOrderDefault. SORT_DEFAULT gets no checked
	 * menu item and no toolbar subtitle.
	 */
	public static final int SORT_DEFAULT = 0;
	public static final int SORT_APP_TIME = 1;
	public static final int SORT_LAST_USE = 2;
	public static final int SORT_NAME = 3;
	
	////////////////////////////////////////////////////////////////////////////////////////////
	private static int CACHE_SIZE_BYTES = 1024 * 1024 * 4;
	/**
	 * Maps a package name to its loaded name and icon, and is shared by every AppTimeAdapter.
	 * LruCache is not given a sizeOf override here, so each entry counts as one and
	 * CACHE_SIZE_BYTES acts as an entry limit, not a byte limit.
	 */
	public static LruCache<String, AppInfo2> iconCache = new LruCache<String, AppInfo2>(CACHE_SIZE_BYTES);
	
	// tab icon and title
	public static int TAB_ICON = R.drawable.ic_app_time_tab; 
	public static int TAB_TITLE = R.string.apps; 
	////////////////////////////////////////////////////////////////////////////////////////////
	
	private static Hashtable<String, AppInfo> summaryCache = new Hashtable<String, AppInfo>();
	
	/**
	 * Every findViewById in setupToolbarMenu, initGrid and updateEmptyView goes through this view,
	 * so those methods must not run before onCreateView inflates it.
	 */
	private View rootView;
	/**
	 * Set to the hosting activity in onCreateView and null before that. The loader, the menu
	 * handlers and showHistoryDialog all read it.
	 */
	private Context context;
	private Toolbar toolbar;
	private SwipeRefreshLayout swipeRefresh;
	private GridViewWithHeaderAndFooter gridView;
	private AppTimeAdapter gridAdapter;
	private ProgressBar progressBar;
	private TextView emptyView;
	private View footerView;
	/**
	 * The background loader replaces this list with a new object instead of filling it. That is
	 * why onPostExecute passes the new reference to the adapter again.
	 */
	private ArrayList<AppUsageItem> appList = new ArrayList<>();
	/**
	 * Keeps loadApps from starting a second task while one is queued or running. It is set on the
	 * main thread and cleared when the task finishes.
	 */
	private boolean loading = false;
	
	/**
	 * Queues the same scroll-to-top twice, 100 ms and 300 ms later, so the reset lands after views
	 * added just before have been laid out. The later call repeats it in case layout moved the
	 * position again. A null view does nothing.
	 */
	private static void scrollToTop(final ScrollView sv)
    {
        if(sv != null)
        {
            try
            {
                sv.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	if (sv != null)
                    		sv.scrollTo(0, 0);
                    }
                }, 100L);
                            
                sv.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	if (sv != null)
                    		sv.scrollTo(0, 0);
                    }
                }, 300L);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
        
    }//scrollToTop
	
			/**
			 * Builds a plain-text history for one package: one line per event with its time and
			 * the entry's duration formatted as usage, then a last line with the sum of all those
			 * durations.
			 */
			private void showHistory(Context context, AppUsageItem item)
			{
				if (item != null && context != null)
				{
					String packageName = item.packageName;
					
					// Apps that AppUtils cannot resolve produce no dialog at all.
					final AppInfo2 appInfo = AppUtils.getAppInfo(context, packageName);
					if (appInfo == null) return;
					
			    	long totalTime = 0;
			    	// Loops until the index equals events.size(), so the returned list must not be
			    	// null. An empty list still yields a dialog holding only the total line.
			    	List<UsageEntry> events = UsageStatsHelper.getAppEvents(context, packageName, false);
			    	
			    	String s = "";
			    	for (int i = 0; i!= events.size(); i++)
			    	{
			    		UsageEntry entry = events.get(i);			    		
			    		
			    		// Each line is the event's abbreviated date and time, then its duration.
			    		// For example, entries of 60000 ms and 30000 ms add two lines, and 90000
			    		// ms is passed to formatUsage for the last line.
			    		s += DateUtils.formatDateTime(context, entry.event.getTimeStamp(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME) + " " + AppUtils.formatUsage(entry.duration) + "\n";
			    		totalTime += entry.duration;
			    		
			    	}//for i
			    	
			    	s += AppUtils.formatUsage(totalTime);
    		
			    	// The readable app name is passed in, so it becomes the title suffix even
			    	// though the parameter is named packageName.
			    	showHistoryDialog(appInfo.appName, s);
				}//if
				
			}//showHistory
				
			
			/**
			 * Shows the permission dialog for one app. requestedPermissions and
			 * requestedPermissionsFlags are read as parallel arrays, one permission name and one flag
			 * word per index, so the flags must be at least as long as the permissions.
			 */
			private static void showPermissions(Context context, AppInfo2 appInfo, PackageComponents info)
			{
				try
				{
					// A null argument shows nothing. Any exception, such as a null permission
					// array reached through .length, is caught below and also shows nothing.
					if (context != null && appInfo != null && info != null)
					{
						final LayoutInflater layoutInflater = LayoutInflater.from(context);
		                View dialogView = layoutInflater.inflate(R.layout.app_summary_permission, null);
		                
						TextView emptyView = (TextView) dialogView.findViewById(R.id.emptyView);
		                ListView lv = (ListView) dialogView.findViewById(R.id.lvPermission);
		                // The empty view appears when no requested permission starts with the
		                // framework prefix, because only those rows are added.
		                lv.setEmptyView(emptyView);
		                
		                ArrayList<ToggleState> list = new ArrayList<ToggleState>();
		                // Counts granted rows that made it into the list. Permissions outside the
		                // android.permission. namespace are left out of both the count and the
		                // total.
		                int nr = 0;	        
		        		for (int i = 0; i != info.requestedPermissions.length; i++)
		        		{
		        			ToggleState toggle = new ToggleState();
		        			toggle.label = info.requestedPermissions[i]; // permission name
		        			toggle.checked = ((info.requestedPermissionsFlags[i] & 2) != 0); // permission granted
		        			
		        			if (toggle.label.startsWith("android.permission."))
		        			{		        					        			
		        				if (toggle.checked) nr++;
		        				// The label is replaced by its display text before
		        				// isDangerousPermission runs, so the dangerous check and the later
		        				// sort both work on that display text.
		        				toggle.label = AppUtils.getPermissionLabel(context, toggle.label);
		        				toggle.dangerous = AppUtils.isDangerousPermission(toggle.label);
		        			
		        				list.add(toggle);		        				
		        			}//if
				        	
		        		}//for i
		        			 					
		        		// Order: dangerous rows first, then checked rows, then by label text.
		        		Collections.sort(list, new Comparator<ToggleState>() 
		        		{
		        		    @Override
		        		    public int compare(final ToggleState item1, final ToggleState item2) 
		        		    {
		        		    	// For example, a dangerous unchecked row sorts before a safe
		        		    	// checked row. Two safe checked rows fall through to comparing
		        		    	// their labels.
		        		    	if (item1.dangerous && !item2.dangerous) return -1;
		        		    	else if (!item1.dangerous && item2.dangerous) return 1;
		        		    	else
		        		    	{
		        		    		if (item1.checked && !item2.checked) return -1;
			        		    	else if (!item1.checked && item2.checked) return 1;
			        		    	else
			        		    	{
			        		    		String n1 = item1.label;
			        		    		String n2 = item2.label;	
			        		    		
			        		    		// String.compareTo is case-sensitive, so labels starting
			        		    		// with an upper-case letter come before lower-case ones.
			        		    		return n1.compareTo(n2);
			        		    	}
		        		    	}
		        		    	
		        		    }
		        		});
		        		
		        		// The adapter gets the same sorted list plus info, because its rows read
		        		// info.targetSdkVersion to choose their icons.
		        		PermissionAdapter adapter = new PermissionAdapter(context, R.layout.dialog_permission_list_row, list, info);
		                lv.setAdapter(adapter);
		               		        		
		        		////////////////////////////////////////////////////////////////////////////////////////////////
		        		String title = appInfo.appName;
			            String okBtnStr = context.getString(R.string.ok);
						
						Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
						TextView textView = (TextView) toolbar.findViewById(R.id.tvTitle);
						TextView textView2 = (TextView) toolbar.findViewById(R.id.tvSubtitle);
						ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);
						textView.setText(title);
						
						// summary
						if (info.targetSdkVersion < 23)
						{
							textView2.setText(context.getString(R.string.old_permission_model) + ",  " + context.getString(R.string.target_sdk) + ": " + info.targetSdkVersion);
						}
						else
						{
							textView2.setText(context.getString(R.string.permissions) + ": " + nr + " / " + list.size() + ",  " + context.getString(R.string.target_sdk) + ": " + info.targetSdkVersion);
						}
						
						logo.setImageDrawable(AppUtils.getAppIcon(context, appInfo.packageName));
						
						// set the title text color
						toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
						
			            // The OK listener is empty, so pressing the button only closes the dialog.
			            AppUtils.showCustomDialog(context, okBtnStr, new DialogInterface.OnClickListener() 
		                {
		                    public void onClick(DialogInterface dialog, int id) 
		                    {
		                    }

		                }, dialogView);
			            ////////////////////////////////////////////////////////////////////////////////////////////////
					}//if
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}//showPermissions
			
			
			/**
			 * Builds a text dialog with one line per usage-stats bucket for the item's package, in
			 * a granularity chosen by the current range. It reads string resources through the
			 * fragment, so the fragment must be attached.
			 */
			private void showUsageSummary(Context context, AppUsageItem item)
			{				
				if (item != null && context != null)
				{
					ArrayList<UsageStats> stats = new ArrayList<UsageStats>();
													
					// Year reads yearly buckets, month reads weekly buckets, and week, day or any
					// other value reads daily buckets.
					switch (AppSettings.mainUsageQueryRangeDefault)
			        {
			        	case RANGE_YEAR: stats = UsageStatsHelper.getYearlyUsageStats(context, item.packageName); break; 
			        	case RANGE_MONTH: stats = UsageStatsHelper.getWeeklyUsageStats(context, item.packageName); break;
			        	case RANGE_WEEK: stats = UsageStatsHelper.getDailyUsageStats(context, item.packageName); break;
			        	case RANGE_DAY: stats = UsageStatsHelper.getDailyUsageStats(context, item.packageName); break;
			        	default: stats = UsageStatsHelper.getDailyUsageStats(context, item.packageName); break;
			        }
					
					// When there are no buckets at all, no dialog is shown.
					if (stats.size() > 0)
					{
						String packageName = item.packageName;
						
						String title = packageName;
			            String okBtnStr = getString(R.string.ok);
			            String cancelBtnStr = getString(R.string.cancel);
			            
			            Hashtable<String, Long> list = new Hashtable<>();
			            
			            String s = "";
        		    	
        		    	for (int i = 0; i != stats.size(); i++)
    		    		{
        		    		UsageStats stat = stats.get(i);
        		    		
        		    		long time = stat.getTotalTimeInForeground();
        		    		long lastTimeUsed = stat.getLastTimeUsed();
                			// Rounds a nonzero time below one second up to one second. For
                			// example, 450 ms gives 0 s, which becomes 1 s; formatDuration(1) then
                			// returns "00:01", so the line does not show zero.
                			long timeInSecond = time/1000;
                			if (timeInSecond == 0 && time > 0) timeInSecond = 1;
                			
                			// entries without foreground time are skipped
                			if (time != 0)
                			{
                				String formattedDuration = AppTimeFragment.formatDuration(timeInSecond);		        				
	        					
		        				// Each line is the bucket's formatted time range, then " - " and
		        				// the duration.
		        				s += AppUtils.formatTimeRange(context, stat.getFirstTimeStamp(), stat.getLastTimeStamp()) + " - " + formattedDuration + "\n";
                			}
        		    	}
        		    	
        		    	for (String key : list.keySet()) 
        		    	{
        		    		String formattedDuration = AppTimeFragment.formatDuration(list.get(key));		        				
	        				
	        				s += key + " - " + formattedDuration + "\n";
        		    	}
			            
			            // Both buttons have empty listeners, so either one only closes the dialog.
			            AppUtils.showTwoButtonDialog(context, title, s, okBtnStr, cancelBtnStr, new DialogInterface.OnClickListener() 
			            {
		                    public void onClick(DialogInterface dialog, int id) 
		                    {
		                    }

		                }, new DialogInterface.OnClickListener() 
		                {
		                    public void onClick(DialogInterface dialog, int id) 
		                    {
		                    }

		                });	
					}//if
				}//if
	    		
			}//showUsageSummary
			
			/**
			 * Builds the full summary dialog: a header with the app's name and icon, an info
			 * table, a bar chart whose mode is picked with a spinner, and an optional list of this
			 * package's events. It adds a permissions button when the package requests any.
			 * Everything is built synchronously on the calling thread before the dialog is shown.
			 */
			public static void showAppSummary(final Context context, final AppUsageItem item, final boolean showEvents, final List<UsageEntry> events)
			{
				if (context != null && item != null)
				{
					PackageComponents info = AppUtils.getPackageComponents(context, item.packageName);
					final AppInfo2 appInfo = AppUtils.getAppInfo(context, item.packageName);
					// Packages that cannot be resolved get no dialog.
					if (appInfo == null) return;
				               
		            String okBtnStr = context.getString(R.string.ok);
		            String permissionStr = context.getString(R.string.permissions);
		            
		            android.content.DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() 
		            {
	                    public void onClick(DialogInterface dialog, int id) 
	                    {
	                    }
	                };	                
	                
	                // Opens the permission dialog on top of the summary, reusing the
	                // PackageComponents fetched above.
	                android.content.DialogInterface.OnClickListener permissionClick = new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int id) 
	                    {	                    	
	                    	showPermissions(context, appInfo, info);
	                    }
	                };		        
			        
			        // The spinner's entries come from the chartType array. Positions 0 and 1 map
			        // to chart modes 0 and 1.
			        final String[] chartTypes = context.getResources().getStringArray(R.array.chartType); 
					
					final LayoutInflater layoutInflater = LayoutInflater.from(context);
	                final View dialogView = layoutInflater.inflate(R.layout.app_summary_dialog, null);
	                
	                ////////////////////////////////////////////////////////////////////////////////////////////////
                	final Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
					TextView textView = (TextView) toolbar.findViewById(R.id.tvTitle);
					ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);
					TextView tvListTitle = (TextView) dialogView.findViewById(R.id.tvListTitle);
					ListView lv = (ListView) dialogView.findViewById(R.id.lvDetail);
	                TextView emptyView = (TextView) dialogView.findViewById(R.id.emptyView);
	                final Spinner spinner = (Spinner) dialogView.findViewById(R.id.typeSpinner);
	                final LinearLayout chartHolderLayout = (LinearLayout) dialogView.findViewById(R.id.chartHolderLayout);
	                RelativeLayout listHolderLayout = (RelativeLayout) dialogView.findViewById(R.id.listHolderLayout);
	                
	                spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.align_right_spinner, chartTypes) 
	                {
	                    @Override
	                    public View getDropDownView(int position, View convertView, ViewGroup parent)
	                    {
	                        View view = super.getDropDownView(position, convertView,parent);
	                        return view;
	                    }
	                    
	                    @Override
	                    public View getView(int position, View convertView, ViewGroup parent)
	                    {
	                        View view = super.getView(position, convertView,parent);
	                        return view;
	                    }
	                });
	                
	                // Mode 0 selects the first entry and any other stored mode selects the second.
	                // This happens before the listener is attached.
	                if (AppSettings.callLogChartDistributionModeDefault == 0)
	                	spinner.setSelection(0);
	                else spinner.setSelection(1);
                	
                	// A spinner position above 1 falls back to mode 0. The mode is saved before
                	// redrawing, because showBarChart reads it from
                	// AppSettings.callLogChartDistributionModeDefault.
                	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{

						@Override
						public void onItemSelected(AdapterView<?> parent,
										View view, int pos, long id)
						{
							try
							{
								if (pos == 0)
								{
									AppSettings.getInstance(context).setCallLogChartDistributionMode(0);
								}
								else if (pos == 1)
								{
									AppSettings.getInstance(context).setCallLogChartDistributionMode(1);
								}
								else
								{
									AppSettings.getInstance(context).setCallLogChartDistributionMode(0);
								}
								
								showBarChart(context, chartHolderLayout, item, dialogView);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});
                	
					// The summary menu is inflated on the dialog's own toolbar, separate from the
					// grid toolbar.
					toolbar.inflateMenu(R.menu.app_summary_menu);
					Menu menu = toolbar.getMenu();
					MenuItem itemShowInfo = menu.findItem(R.id.action_app_info);
					itemShowInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
	                    @Override
	                    public boolean onMenuItemClick(MenuItem arg0) 
	                    {
	                    	AppUtils.openAppInfo(context, appInfo.packageName);
	                        // Returns false, so the click is reported as not consumed after
	                        // opening the app-info screen.
	                        return false;
	                    }
	                }); 
					
					MenuItem itemUninstall = menu.findItem(R.id.action_uninstall);
					itemUninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
	                    @Override
	                    public boolean onMenuItemClick(MenuItem arg0) 
	                    {
	                    	AppUtils.uninstallApp(context, appInfo.packageName);
	                        return false;
	                    }
	                }); 
					
					// Uninstall is greyed out for system apps and enabled for all others.
					if (AppUtils.isSystemApp(context, appInfo.packageName))
					{
						itemUninstall.setEnabled(false);
					}
					else
					{
						itemUninstall.setEnabled(true);
					}
					
					textView.setText(appInfo.appName);
					logo.setImageDrawable(AppUtils.getAppIcon(context, item.packageName));
					
					// set the title text color
					toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
					
					TextView tvInstalledTime = (TextView) dialogView.findViewById(R.id.tvInstalledTime);
					TextView tvUsedTime = (TextView) dialogView.findViewById(R.id.tvUsedTime);
					TextView tvUsedSpace = (TextView) dialogView.findViewById(R.id.tvUsedSpace);
					TextView tvCachedSize = (TextView) dialogView.findViewById(R.id.tvCachedSize);
					TextView tvLastAccess = (TextView) dialogView.findViewById(R.id.tvLastAccess);
					ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollView);		
					TextView tvTrafficWifi = (TextView) dialogView.findViewById(R.id.tvTrafficWifi);
					TextView tvTrafficMobile = (TextView) dialogView.findViewById(R.id.tvTrafficMobile);
					
					TableRow tablerowInstalledTime = (TableRow) dialogView.findViewById(R.id.tablerowInstalledTime);
					TableRow tablerowUsedTime = (TableRow) dialogView.findViewById(R.id.tablerowUsedTime);
					TableRow tablerowUsedSpace = (TableRow) dialogView.findViewById(R.id.tablerowUsedSpace);
					TableRow tablerowCachedSize = (TableRow) dialogView.findViewById(R.id.tablerowCachedSize);
					TableRow tablerowLastAccess = (TableRow) dialogView.findViewById(R.id.tablerowLastAccess);
					TableRow tablerowTrafficWifi = (TableRow) dialogView.findViewById(R.id.tablerowTrafficWifi);
					TableRow tablerowTrafficMobile = (TableRow) dialogView.findViewById(R.id.tablerowTrafficMobile);
					
					// hide some rows
					tablerowTrafficWifi.setVisibility(View.GONE);
					tablerowTrafficMobile.setVisibility(View.GONE);
					tablerowCachedSize.setVisibility(View.GONE);
					tablerowUsedSpace.setVisibility(View.GONE);		
					
					// These rows are filled from the AppUsageItem itself, so they reflect the
					// range the grid was loaded with.
					tvUsedTime.setText(AppUtils.formatUsage(item.usageTime));
					tvInstalledTime.setText(DateUtils.formatDateTime(context, AppUtils.getInstallTime(context, appInfo.packageName), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME));
					tvLastAccess.setText(DateUtils.formatDateTime(context, item.lastTimeUsed, DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME));
					
					// A lastTimeUsed of 0 would be formatted as the epoch date, so the row is
					// hidden instead.
					if (item.lastTimeUsed == 0) tablerowLastAccess.setVisibility(View.GONE);
	                
	                // Draws the chart once before the dialog opens. Later spinner changes redraw
	                // it into the same holder.
	                showBarChart(context, chartHolderLayout, item, dialogView);
	                
	                // With showEvents, events must be non-null. It is filtered to entries whose
	                // packageName equals the item's, keeping their original order.
	                if (showEvents)
	                {	                		                	
	                	List<UsageEntry> list = new ArrayList<UsageEntry>();
		            	for (int i = 0; i != events.size(); i++)
		            	{			            		
		            		UsageEntry entry = events.get(i);	            		
		            		if (entry.packageName.equals(item.packageName))
		            			list.add(entry);
		            	}
		            	
	            		EventHistoryAdapter adapter = new EventHistoryAdapter(context, R.layout.event_history_dialog_list_row, list);
		                lv.setAdapter(adapter);
		                lv.setEmptyView(emptyView);
		                // The list is resized to fit inside the scroll view, then the scroll view
		                // is reset to the top.
		                AppUtils.fixListViewHeight(lv);
		                AppTimeFragment.scrollToTop(scrollView);
		                
		                // With no matching events, the list, its empty view and its title are
		                // hidden, but the holder stays visible.
		                if (list.size() == 0)
		                {
		                	lv.setVisibility(View.GONE);
		                	emptyView.setVisibility(View.GONE);
		                	tvListTitle.setVisibility(View.GONE);
		                }
		                
		                listHolderLayout.setVisibility(View.VISIBLE);
		            }
	                else 
	                {
	                	lv.setVisibility(View.GONE);
	                	emptyView.setVisibility(View.GONE);
	                	tvListTitle.setVisibility(View.GONE);
	                	listHolderLayout.setVisibility(View.GONE); // 'events' not available
	                }
	                
		            // The two-button dialog with a permissions button is used only when a
		            // requested-permissions array exists.
		            if (info.requestedPermissions != null)
            		{
		            	AppUtils.showCustomDialogWithButtons(context, okBtnStr, permissionStr, okClick, permissionClick, dialogView);	
            		}
        			else AppUtils.showCustomDialog(context, okBtnStr, okClick, dialogView);
	                ////////////////////////////////////////////////////////////////////////////////////////////////
	                
				}//if
				
			}//showAppSummary
			
			/**
			 * Opens AppSummaryActivity for an installed app. The item is handed over through the
			 * static App.summaryItem, not through the intent, so it must be set before the activity
			 * starts. showEvents and events are not read here.
			 */
			public static void openAppSummary(final Context context, final AppUsageItem item, final boolean showEvents, final List<UsageEntry> events)
			{
				if (context != null && item != null)
				{
					try
					{
						AppInfo2 appInfo = AppUtils.getAppInfo(context, item.packageName);
						// Uninstalled or unresolvable packages open nothing.
						if (appInfo == null) return;
						
					    ///////////////////////////////////////////////////////////////////////////////////////////////////
		                App.summaryItem = null;
		                App.summaryItem = item;
		                
		            	final Intent i = new Intent();	        		    
				        i.setClass(context, AppSummaryActivity.class);
						// Any exception from starting the activity is caught below and only
						// printed.
						startActivityLogged(context, i);
						////////////////////////////////////////////////////////////////////////////////////////////////
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				}//if
				
			}//openAppSummary
			
			
			/**
			 * Uses the fragment's context field, so this only works after onCreateView. Both
			 * buttons have empty listeners and only close the dialog.
			 */
			private void showHistoryDialog(String packageName, final String s)
			{
				String title = "History - " + packageName;
	            String okBtnStr = context.getString(R.string.ok);
	            String cancelBtnStr = context.getString(R.string.cancel);
	            
	            android.content.DialogInterface.OnClickListener pick = new DialogInterface.OnClickListener() 
	            {
                    public void onClick(DialogInterface dialog, int id) 
                    {	                    	
                    }
                };	
                
                android.content.DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {	                    	
                    }
                };	

	            AppUtils.showTwoButtonDialog(context, title, s, okBtnStr, cancelBtnStr, pick, cancel);

			}//showHistoryDialog
			
			
			
			/**
			 * Does nothing until onCreateView has set context.
			 */
			private void openSelectApp()
        	{
				if (context != null)
				{
					final Intent i = new Intent();	        		    
			        i.setClass(context, SelectAppActivity.class);
			        // the result is delivered to the hosting activity
			        startActivityForResultLogged(getActivity(), i, 1001);
				}
				
        	}//openSelectApp  
        	
			
			/**
			 * The toolbar is set up first because updateTitles returns early while toolbar is
			 * null. initGrid also starts the first load.
			 */
			private void setupView()
			{
				setupToolbarMenu();
				initGrid();
				updateTitles();
			}
			
			/**
			 * With usage access, the empty view gets the no-info text and no click handler.
			 * Without access, it shows the enable prompt, and a tap asks MainActivity to check the
			 * permission.
			 */
			private void updateEmptyView()
			{
				emptyView = (TextView) rootView.findViewById(R.id.emptyView);
				emptyView.setText(getString(R.string.no_info));
				
				if (BGService.mainActivityShown)
				{
					if (emptyView != null)
					{
				    	emptyView.setText(getString(R.string.no_info));				     				    		
					}
					
					AppUtils.hideView(emptyView);
					emptyView.setOnClickListener(null);
				}
				else
				{
					if (emptyView != null)
					{
						emptyView.setText(getString(R.string.enable_usage_statistics));				    			
					}//if		

					emptyView.setOnClickListener(new View.OnClickListener()
					{
						@Override 
	                    public void onClick(View v)
	                    {	
							// Casts the host to MainActivity. Taps made while the host is gone or
							// finishing are ignored.
							MainActivity mainActivity = (MainActivity) getActivity();
							if (mainActivity == null) return;
							if (mainActivity.isFinishing()) return;
							mainActivity.checkUsagePermission();
							
	                    }
					});
				}
			}//updateEmptyView

			/**
			 * Formats seconds as hours:minutes:seconds, with minutes and seconds padded to two
			 * digits. For example, 3725 gives "1:02:05", and 125 gives "0:02:05", which becomes
			 * "02:05". Hours are not padded, so 36000 gives "10:00:00". The "0:" prefix is removed
			 * only when hours are zero.
			 */
			public static String formatDuration(long durationInSeconds)
			{    		
	    		String durationStr = String.format(Locale.US, "%d:%02d:%02d", 
	    			    durationInSeconds / 3600, 
	    			    (durationInSeconds % 3600) / 60, 
	    			    (durationInSeconds % 60));
	    		
	    		if (durationStr.startsWith("0:"))
	    			durationStr = durationStr.substring(durationStr.indexOf(":") + 1);
	    		
	    		return durationStr;
	    	}
			
			/**
			 * Updates the static flag that the loader, the menu and the empty view all check
			 * before touching usage data.
			 */
			private void refreshServiceState()
			{
				BGService.mainActivityShown = AppUtils.hasUsageAccess(context);
			}
			
			/**
			 * Redraws the two-dimensional chart into parentLayout. The data is a day-by-hour table
			 * from ChartUtils for the stored chart mode. The surrounding section is hidden when
			 * the table is empty, but the chart view is added either way.
			 */
			public static void showDistributionChart(final Context context, 
													 LinearLayout parentLayout,
													 AppUsageItem item,
													 View dialogView)
			{
	    		if (context != null)
	    		{
	    			parentLayout.removeAllViews();
	    			
		    		LinearLayout distributionLayout = (LinearLayout) dialogView.findViewById(R.id.distributionLayout);
	    			Hashtable<String, Long> distribution = ChartUtils.hourWeekdayTotals(context, item.packageName, AppSettings.callLogChartDistributionModeDefault);
					if (distribution.size() == 0) 
					{
						distributionLayout.setVisibility(View.GONE);	
					}
					else
					{
						distributionLayout.setVisibility(View.VISIBLE);
					}
					
					TwoDimensionalDistributionChartView chart = new TwoDimensionalDistributionChartView(context);
			        chart.setLabelsAndUsage("Days", "Hours", distribution);
			        
			        parentLayout.addView(chart, new LinearLayout.LayoutParams(
		        			LinearLayout.LayoutParams.MATCH_PARENT, 
		        			LinearLayout.LayoutParams.WRAP_CONTENT));
	    		}
	    		
			}//showDistributionChart
	    	
			/**
			 * Replaces whatever parentLayout holds with a new BarChart. Because the old one is
			 * removed first, repeated calls from the spinner do not stack charts.
			 */
			public static void showBarChart(final Context context, 
											 LinearLayout parentLayout,
											 AppUsageItem item, 
											 View dialogView)
			{
	    		if (context != null)
	    		{
	    			parentLayout.removeAllViews();
	    			
	    			LinearLayout distributionLayout = (LinearLayout) dialogView.findViewById(R.id.distributionLayout);
	    			// A usageTime under 1000 counts as no usage and hides the distribution section
	    			// even when hourly data exists.
	    			boolean hasUsage = item.usageTime >= 1000;
	    			
					BarChart chart = new BarChart(context);	    		
			        
			        // The chart is attached before it is configured. clear and invalidate give it
			        // an empty, no-data state before any data arrives.
			        parentLayout.addView(chart, new LinearLayout.LayoutParams(
		        			LinearLayout.LayoutParams.MATCH_PARENT, 
		        			LinearLayout.LayoutParams.MATCH_PARENT));
			        
			        chart.clear();
			        chart.setExtraOffsets(10f, 10f, 10f, 10f);
			        chart.invalidate();
			        // Touch is turned off, so the chart cannot be zoomed or dragged inside the
			        // scrolling dialog.
			        chart.setTouchEnabled(false);
			        chart.getXAxis().setGridColor(Color.WHITE);
			        
					TextView tvChartDistributionTitle = (TextView) dialogView.findViewById(R.id.tvChartDistributionTitle);
					
					// Hourly totals come from ChartUtils for the package, in the chart mode saved
					// in AppSettings.
					Hashtable<Integer, Long> hourlyUsage = ChartUtils.hourlyTotals(context, item.packageName, AppSettings.callLogChartDistributionModeDefault);
					
					// draw the usage distribution chart as well
					if (hourlyUsage.size() == 0 || !hasUsage)
					{
						distributionLayout.setVisibility(View.GONE);
					}
					else
					{
						////////////////////////////////////////////////////////
						tvChartDistributionTitle.setText(context.getString(R.string.distribution_week));
						
						// The chart is filled only when data exists and usage passed the
						// threshold. Otherwise it stays empty and its section is hidden.
						ChartUtils.showChart(context, 
							 				 chart, 
							 				 Color.parseColor("#42a5f5"), 
							 				 13,
							 				 hourlyUsage, 
							 				 AppSettings.callLogChartDistributionModeDefault);
						
				        distributionLayout.setVisibility(View.VISIBLE);
					}
	    		}
	    		
			}//showBarChart
	    	
	    	/**
	    	 * Creates the fragment with an empty arguments bundle. No arguments are read back.
	    	 */
	    	public static AppTimeFragment newInstance() 
	    	{
	    		AppTimeFragment mFrag = new AppTimeFragment();
	    		Bundle args = new Bundle();
	    		mFrag.setArguments(args);
	    		return mFrag;
	    	}
	    	
			@Override
		    public void onCreate(Bundle savedInstanceState) 
		    {   	
		        super.onCreate(savedInstanceState);  
		        
		        initEmpty();
		    }//onCreate

			
			private void initEmpty()
			{
			}///initEmpty
			
			@Override
			public View onCreateView(LayoutInflater inflater, 
					@Nullable ViewGroup container,
					@Nullable Bundle savedInstanceState)
			{
				// context must be set first, because refreshServiceState and setupView both use
				// it.
				context = getActivity();
				
				// Read before setupView, so menu enabling and the first load use the current
				// access state.
				refreshServiceState();
				
				rootView = inflater.inflate(R.layout.fragment_apptime, container, false);				
				
				setupView();
				
				return rootView;
			}

			/**
			 * Redraws the sibling fragments held by MainActivity so they reflect a changed
			 * setting. Any failure, including a host that is not a MainActivity, is caught and
			 * printed.
			 */
			private void refreshMainActivity()
			{
				try
				{
					if (getActivity() != null)
					{
						MainActivity activity = (MainActivity) getActivity();
						
						if (activity.pieChartFragment != null)
						{
							activity.pieChartFragment.updateToolbarTitle();
							activity.pieChartFragment.redrawChart();
							activity.pieChartFragment.setupToolbarMenu();
						}
						
						if (activity.interfaceListFragment != null)
						{
							activity.interfaceListFragment.refresh();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}//refreshMainActivity
			
			/**
			 * Binds the grid to appList through a new adapter, sets up tap and pull-to-refresh
			 * handling, and starts the first load.
			 */
			private void initGrid()
			{
	            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
	            emptyView = (TextView) rootView.findViewById(R.id.emptyView);
	            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
	            	            
				gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridviewWidget); // headerview, footerview
				
				footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer_medium, null);
		    	// The footer is added as not selectable, so it does not produce item clicks.
		    	gridView.addFooterView(footerView, null, false);
		    	gridView.setEmptyView(emptyView);
		    			        
		        // The adapter starts with the same list object as appList. The background load
		        // later replaces that object, and onPostExecute passes the new one in.
		        gridAdapter = new AppTimeAdapter(context, R.layout.apptime_grid_cell, appList);        
		        
		        gridAdapter.setItems(appList);   
		        
		        gridView.setAdapter(gridAdapter);
	        
		        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    	{
		            @Override
		            public void onItemClick(final AdapterView<?> parent, 
		            						final View v, 
		            						final int position, 
		            						final long id) 
		            {    	
		    			try
		    			{
		    				if (context != null)
		    				{
			    				// The grid has no header, so the clicked position indexes appList
			    				// directly.
			    				AppUsageItem item = appList.get(position);
			    				
			    				// Only installed apps open a summary. Uninstalled ones only show a
			    				// short toast.
			    				if (AppUtils.isAppInstalled(item.packageName, context))
			    				{
			    					List<UsageEntry> events = new ArrayList<UsageEntry>();
				                    openAppSummary(context, item, false, events);
			    				}
			    				else
			    				{
			    					Toast.makeText(context, context.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
			    				}
		    				 
		    				}//if
		    			}
		    			catch (Exception e)
		    			{
		    				e.printStackTrace();
		    			}
		            }//onItemClick	
		    	});
		    	
		    	swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		        { 
		            @Override 
		            public void onRefresh()
		            {		       
		            	// A pull during a running load is dropped by the loading guard, so the
		            	// spinner stays until that load finishes.
		            	loadApps();
		            }
		        });        
		        
		        loadApps();
			}//initGrid
			
			/**
			 * Sets the toolbar title from the range and the subtitle from the sort order.
			 * SORT_DEFAULT and unknown values leave the subtitle as it was.
			 */
			public void updateTitles()
			{
				if (toolbar == null) return;
				
				String rangeStr = "";
				
		        switch (AppSettings.mainUsageQueryRangeDefault)
		        {
		        	case RANGE_YEAR: rangeStr = getString(R.string.range_year); break;
		        	case RANGE_MONTH: rangeStr = getString(R.string.range_month); break;
		        	case RANGE_WEEK: rangeStr = getString(R.string.range_week); break;
		        	case RANGE_DAY: rangeStr = getString(R.string.range_day); break;
		        }
		        
		        String sortOrderStr = "";
		        
		        switch (AppSettings.mainGridSortOrderDefault)
		        {
		        	case SORT_APP_TIME: sortOrderStr = getString(R.string.sort_time); break;
		        	case SORT_LAST_USE: sortOrderStr = getString(R.string.sort_last_use); break;
		        	case SORT_NAME: sortOrderStr = getString(R.string.sort_name); break;
		        }
		        		                
		        toolbar.setTitle(rangeStr);
				
				if (!sortOrderStr.equals(""))
					toolbar.setSubtitle(sortOrderStr);
			}//updateTitles
			
			public void onReady()
			{
			}
			
			@Override
		    public void onResume() 
		    {	
		        // Usage access is re-read on every resume, so a change made outside the app takes
		        // effect on return.
		        super.onResume();
		        
				BGService.mainActivityShown = AppUtils.hasUsageAccess(context);
				
		        // update toolbar menu before any data-loading
		        setupToolbarMenu();
		        
		        // Reloads only when the list is empty, so returning from another screen keeps the
		        // current grid.
		        if (appList.size() == 0)
		        	loadApps();
		    }
			
			public void onDataChanged()
			{
			}
			
			/**
			 * onPreExecute disables the grid and shows the refresh spinner on the main thread.
			 * doInBackground builds the list, and onPostExecute hands it to the adapter. A call
			 * while loading is true returns at once.
			 */
			public void loadApps()
			{
				// run the task
		        try
		        {   	  
					if (loading) return;
					// Set here, not on the worker, so a second call before the task starts is
					// dropped too.
					loading = true;
					
		        	new AsyncTask<Integer, Void, Void>() 
		        	{
		    		    @Override
		    		    protected Void doInBackground(Integer... arg0) 
		    		    {   
		    		    	long t0 = System.currentTimeMillis();
		    		    	
		    		    	// Without usage access, the list becomes empty, and onPostExecute then
		    		    	// shows the enable prompt.
		    		    	if (BGService.mainActivityShown)
		    		    	{
		    		    		// Reads the filter, sort and range settings as they stand when the
		    		    		// worker runs. Changes made after that apply to the next load.
		    		    		appList = UsageStatsHelper.getAppUsageList(context, 
					    		    										AppSettings.includeUninstalledAppsDefault, 
					    		    										AppSettings.includeSystemAppsDefault, 
					    		    										AppSettings.includeLauncherAppsDefault, 
					    		    										AppSettings.includeGridMeDefault, 
					    		    										AppSettings.mainGridSortOrderDefault, 
					    		    										AppSettings.mainUsageQueryRangeDefault, 
					    		    										"");	
		    		    	}
		    		    	else
		    		    	{
		    		    		appList = new ArrayList<>();
		    		    	}	 
		    		    	
		    		    	// Logs how long the list query took in milliseconds.
		    		    	long t1 = System.currentTimeMillis()-t0;
		    		    	
		    		    	Log.d("usageAnalyzer", "*** UserstatParser.getUserstatList time: " + t1);
		    		    	
		    		    	loading = false;
		    		    	
		    		        return null;
		    		    }//doInBackground
		    		    
		    		    @Override
		    		    protected void onPostExecute(Void result) 
		    		    {	
		    		    	try
					        {
		    		    		// These UI steps run on the main thread after the worker finishes.
		    		    		// They are skipped when the host activity is gone or finishing,
		    		    		// but the progress bar is always hidden.
		    		    		gridView.setEnabled(true);
		    		    		
		    		    		Activity activity = getActivity();
					    		if (activity != null)
					    		{
					    			if (!activity.isFinishing())
					    			{
					    				// setItems also recomputes the total time that every
					    				// cell's progress bar is measured against.
					    				gridAdapter.setItems(appList);
			    		    		
					    				if (gridAdapter != null)
					    					gridAdapter.notifyDataSetChanged();  
			    		    			
			    		    			// Runs after the data arrives so that the empty view's
			    		    			// text and click handler match the current access state.
			    		    			updateEmptyView();
			    		    			swipeRefresh.setRefreshing(false);
			    		    			gridView.smoothScrollToPosition(0);
					    			}
					    		}
		    		    		
		    		    		progressBar.setVisibility(View.GONE);
		    		    		
					        }
					        catch (Exception e)
					        {
					            e.printStackTrace();
					        }
		    		    	
		    		    	// Also cleared here on the main thread, so a new load can start once
		    		    	// the UI has been updated.
		    		    	loading = false;
		    		    	
				        	super.onPostExecute(result);	        	
		    		    }//onPostExecute
		    		    
		    		    @Override
		    		    protected void onPreExecute() 
		    		    {
		    		    	gridView.setEnabled(false);
		    		    	swipeRefresh.setRefreshing(true);
		    		    	emptyView.setText("");
		    		    	
		    		    	super.onPreExecute();	        	
		    		    }
		        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		        }

			}//loadApps
					
		    // add options menu(action bar)
		    public void setupToolbarMenu()
		    {		       		    	
		    	// Clears and re-inflates the menu, so calling this again from onResume does not
		    	// duplicate items. Handlers are rebound each time to the freshly found items.
		    	toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);		    		  	
		        Menu menu = toolbar.getMenu();
		        menu.clear();
		        
		        toolbar.inflateMenu(R.menu.main_grid_menu);
		        menu = toolbar.getMenu();
		        
		        MenuItem itemSortAppTime = menu.findItem(R.id.action_sort_app_time);	 
		        MenuItem itemSortName = menu.findItem(R.id.action_sort_name);	 
		        MenuItem itemSortLastUse = menu.findItem(R.id.action_sort_last_use);	 
		        MenuItem itemExclusionList = menu.findItem(R.id.action_exclusion_list); 
		        
		        MenuItem itemShowSystemApp = menu.findItem(R.id.action_include_system_apps);
		        MenuItem itemShowUnistalledApp = menu.findItem(R.id.action_include_uninstalled_apps);
		        MenuItem itemShowLauncherApp = menu.findItem(R.id.action_include_launcher_apps);		        
		        
		        MenuItem itemRangeYear = menu.findItem(R.id.action_range_year);
		        MenuItem itemRangeMonth = menu.findItem(R.id.action_range_month);
		        MenuItem itemRangeWeek = menu.findItem(R.id.action_range_week);
		        MenuItem itemRangeDay = menu.findItem(R.id.action_range_day);
		        	       
		        try
		        {
					// The count is the number of non-empty parts after splitting on ';'. For
					// example, "a;b;c" shows 3 and "a;b;" shows 2, because trailing empty parts
					// are dropped. A list without any ';' shows 0.
					if (AppSettings.hideListDefault.contains(";"))
					{
			            String[] s = AppSettings.hideListDefault.split(";"); 
			            itemExclusionList.setTitle(context.getString(R.string.exclusion_list) + "   (" + s.length + ")");
					}
					else itemExclusionList.setTitle(context.getString(R.string.exclusion_list) + "   (0)");
		        }
		        catch (Exception e)
		        {
		        	itemExclusionList.setTitle(context.getString(R.string.exclusion_list) + "   (0)");
		        }   
		        
		        // Without usage access, every sort, filter and exclusion item is disabled. Range
		        // items are left enabled.
		        itemSortAppTime.setEnabled(BGService.mainActivityShown);
		        itemSortName.setEnabled(BGService.mainActivityShown);
		        itemSortLastUse.setEnabled(BGService.mainActivityShown);
		        
		        itemExclusionList.setEnabled(BGService.mainActivityShown);
		        itemShowSystemApp.setEnabled(BGService.mainActivityShown);
		        itemShowUnistalledApp.setEnabled(BGService.mainActivityShown);
		        itemShowLauncherApp.setEnabled(BGService.mainActivityShown);
                
		        itemShowSystemApp.setCheckable(true);
		        itemShowUnistalledApp.setCheckable(true);
		        itemShowLauncherApp.setCheckable(true);
		        
		        itemShowSystemApp.setChecked(AppSettings.includeSystemAppsDefault);
		        itemShowUnistalledApp.setChecked(AppSettings.includeUninstalledAppsDefault);
		        itemShowLauncherApp.setChecked(AppSettings.includeLauncherAppsDefault);
                
		        // Only the matching sort item is checked. SORT_DEFAULT just logs the value.
		        switch (AppSettings.mainGridSortOrderDefault)
		        {
		        	case SORT_NAME: itemSortName.setChecked(true); Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":"); break;
		        	case SORT_LAST_USE: itemSortLastUse.setChecked(true); Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":"); break;
		        	case SORT_APP_TIME: itemSortAppTime.setChecked(true); Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":"); break;
		        	case SORT_DEFAULT: Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":"); break;
		        }		        
		        
		        switch (AppSettings.mainUsageQueryRangeDefault)
		        {
		        	case RANGE_YEAR: itemRangeYear.setChecked(true); break;
		        	case RANGE_MONTH: itemRangeMonth.setChecked(true); break;
		        	case RANGE_WEEK: itemRangeWeek.setChecked(true); break;
		        	case RANGE_DAY: itemRangeDay.setChecked(true); break;
		        	// An unknown range value checks the month item.
		        	default: itemRangeMonth.setChecked(true); break;
		        }
		        
		        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() 
		        {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) 
		            {
		            	int itemId = item.getItemId();
		            	
		            	// Without access, a click only refreshes the titles.
		            	if (BGService.mainActivityShown)
		            	{
		            		boolean refreshGrid = false;
		            		
			            	switch (itemId)
			            	{		            		
			            		case R.id.action_sort_app_time:
			            		{
			                    	AppSettings.getInstance(context).setMainGridSortOrder(SORT_APP_TIME);	      
			                    	itemSortAppTime.setChecked(true);
			                    	refreshGrid = true;
			                    	break;
			            		}
			            		case R.id.action_sort_last_use:
			            		{
			                    	AppSettings.getInstance(context).setMainGridSortOrder(SORT_LAST_USE);	      
			                    	itemSortLastUse.setChecked(true);
			                    	refreshGrid = true;
			                    	break;
			            		}
			            		case R.id.action_sort_name:
			            		{
			                    	AppSettings.getInstance(context).setMainGridSortOrder(SORT_NAME);	      
			                    	itemSortName.setChecked(true);
			                    	refreshGrid = true;
			                    	break;
			            		}	            		
			            		case R.id.action_include_launcher_apps:
			                    {		                    	
			                    	// The setter receives the negated static value, and the
			                    	// checkmark is then read back from the same static. The
			                    	// checkmark therefore shows the new state only if the setter
			                    	// updates that field.
			                    	AppSettings.getInstance(context).setIncludeLauncherApps(!AppSettings.includeLauncherAppsDefault);
			                        itemShowLauncherApp.setChecked(AppSettings.includeLauncherAppsDefault);
			                        refreshGrid = true;
			                        break;
			                    }
			                    case R.id.action_include_system_apps:
			                    {		                    	
			                    	AppSettings.getInstance(context).setIncludeSystemApps(!AppSettings.includeSystemAppsDefault);
			                        itemShowSystemApp.setChecked(AppSettings.includeSystemAppsDefault);	
			                        refreshGrid = true;
			                        break;
			                    }
			                    case R.id.action_include_uninstalled_apps:
			                    {		                    	
			                    	AppSettings.getInstance(context).setIncludeUninstalledApps(!AppSettings.includeUninstalledAppsDefault);
			                        itemShowUnistalledApp.setChecked(AppSettings.includeUninstalledAppsDefault);
			                        refreshGrid = true;
			                        break;
			                    }
			                    
			                    case R.id.action_exclusion_list:
			            		{		            			
			            			// Opens the exclusion picker. refreshGrid stays false here,
			            			// but the grid is still reloaded below.
			            			openSelectApp();
			            			break;
			            		}	  
			            		
			            		case R.id.action_range_year:
			                    {		                    	
			                    	AppSettings.getInstance(context).setMainUsageQueryRange(AppTimeFragment.RANGE_YEAR);
			                    	itemRangeYear.setChecked(true);
			                        refreshGrid = true;
			                        break;
			                    }
			            		case R.id.action_range_month:
			                    {		                    	
			                    	AppSettings.getInstance(context).setMainUsageQueryRange(AppTimeFragment.RANGE_MONTH);
			                    	itemRangeMonth.setChecked(true);
			                        refreshGrid = true;
			                        break;
			                    }
			            		case R.id.action_range_week:
			                    {		                    	
			                    	AppSettings.getInstance(context).setMainUsageQueryRange(AppTimeFragment.RANGE_WEEK);
			                    	itemRangeWeek.setChecked(true);
			                        refreshGrid = true;
			                        break;
			                    }
			            		case R.id.action_range_day:
			                    {		                    	
			                    	AppSettings.getInstance(context).setMainUsageQueryRange(AppTimeFragment.RANGE_DAY);
			                    	itemRangeDay.setChecked(true);
			                        refreshGrid = true;
			                        break;
			                    }
			            	}//switch
		            		
			            	// Every item other than action_time_range leads to a reload.
			            	if (itemId != R.id.action_time_range)
			            	{
		            		if (refreshGrid)
		            		{
		            			// Clears the shared list in place and redraws, so old cells
		            			// disappear while the new load runs.
		            			appList.clear();
		            			gridAdapter.items = appList;
		            				    		
		            			if (gridAdapter != null)
		            				gridAdapter.notifyDataSetChanged();
		            		} 
		            		  
		            		// Runs even when no setting changed, but is skipped if a load is
		            		// already under way.
		            		loadApps();	
			            	}
		            		
		            		refreshMainActivity();
		            	}
	            		
	            		updateTitles();
	                	
		            	// Returns false, so the click is reported as not consumed.
		            	return false;
		            }//onMenuItemClick
		        }
		        );//toolbar.setOnMenuItemClickListener
		        
		        
		    }//setupToolbarMenu
		    
		    /**
		     * Logs a fixed marker line, then starts the activity from the given context. A null
		     * intent does nothing.
		     */
		    public static void startActivityLogged(Context context, Intent intent)
		    {
		    	Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		    	if (intent == null) return;
		    	context.startActivity(intent);
		    }
		    
		    /**
		     * Same as startActivityLogged, but starts for a result on the given activity with the
		     * given request code.
		     */
		    public static void startActivityForResultLogged(FragmentActivity activity, Intent intent, int requestCode)
		    {
		    	Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		    	if (intent == null) return;
		    	activity.startActivityForResult(intent, requestCode);
		    }
		    
		    /**
		     * Renders one grid cell per AppUsageItem: name, formatted time, a progress bar showing
		     * the item's share of the total, and an icon taken from iconCache or loaded in the
		     * background.
		     */
		    static class AppTimeAdapter extends ArrayAdapter<AppUsageItem>
		    {
		    	Context context;
		        int layoutRes;
		        private ArrayList<AppUsageItem> items = new ArrayList<>();
		        /**
		         * Sum of usageTime over items, used to size each cell's progress bar. It is
		         * recomputed only in setItems.
		         */
		        private long totalTime = 0;
		        
		        public AppTimeAdapter(Context context, int layoutRes, ArrayList<AppUsageItem> items) 
		        {
		            super(context, layoutRes, items);
		            this.context = context;
		            this.layoutRes = layoutRes;
		            
		            setItems(items);
		        }
		        
		        /**
		         * Adds up usageTime over items. A null list gives 0.
		         */
		        private long sumTime()
		        {
		        	long time = 0;
		        	
		        	try
					{
		        		if (items != null)
		        		{
		        			for (AppUsageItem item : items)
		        			{
		        				time += item.usageTime;
		        			}
		        		}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
		        	
		        	return time;
		        }//sumTime
		        
		        /**
		         * Call this whenever the list object changes, so that totalTime matches the new
		         * list.
		         */
		        public void setItems(ArrayList<AppUsageItem> items) 
		        {
		            this.items = items;	            
		            totalTime = sumTime();	            
		        }

		        @Override
		        public int getCount() 
		        {
		            // The count comes from items, not from the list given to the superclass, so
		            // the grid follows whatever setItems last received.
		            return (items == null ? 0 : items.size());
		        }
				
				@Override
		        public View getView(int position, View convertView, ViewGroup parent) 
		        {	
					AppViewHolder holder;
					
		            // Reuses the recycled cell's holder when there is one. Otherwise it inflates
		            // the layout and tags the new view with a holder.
		            if (convertView == null) 
		            {
		            	convertView = View.inflate(getContext(), layoutRes, null);
		    			
		            	holder = new AppViewHolder(convertView);   
		                convertView.setTag(holder);
		            }
		            else holder = (AppViewHolder) convertView.getTag();
		        	
		        	try
		        	{
		        		AppUsageItem item = items.get(position);
		        		if (item != null)
						{        			        			
		        			holder.nameText.setText(item.packageName);
		        			
		        			long ms = item.usageTime;
		        			// Times above 100 ms use the long formatter. Shorter times use
		        			// formatUsageTime.
		        			if (ms > 100)
		        			{
		        				holder.timeText.setText(AppUtils.formatLongUsageTime(context, ms));
		        			}
		        			else 
		        			{	
		        				holder.timeText.setText(AppUtils.formatUsageTime(context, ms));
		        			}
		        			
		        			// The holder is tagged with this package before any background load,
		        			// so the load can check on completion whether the cell still shows the
		        			// same item.
		        			holder.packageName = item.packageName;
		        			
		        			AppInfo2 cachedInfo = iconCache.get(holder.packageName);
		        			
		        			// progress bar
		        			if (items.size() > 1 && totalTime != 0)
		        			{
		        				if (item.usageTime > 0)
		        				{
				    		        double val = ((double)item.usageTime/ (double) totalTime)*100;			    		        					    		        		        
				    		        holder.progress.setProgress((int)val);
		        				}
		        				else holder.progress.setProgress(0);
			    		        holder.progress.setMax(100);
		        				holder.progress.setVisibility(View.VISIBLE);
		        			}
		        			else
		        			{
		        				holder.progress.setVisibility(View.GONE);
		        			}
		        			
		        			// Items without app info keep the raw package name, the prebuilt
		        			// usageTimeText and the default icon.
		        			if (!item.hasAppInfo)
			        		{		        				
		        				if (item.packageName == holder.packageName)
			        			{		        				
			        				holder.nameText.setText(item.packageName);
									holder.timeText.setText(item.usageTimeText);	
									holder.icon.setImageResource(R.drawable.ic_default_app_icon);
									holder.icon.setVisibility(View.VISIBLE);
			        			}
			        		}//if !item.hasAppInfo
		        			else
			        		{
			        			// On a cache miss, the name and icon are loaded on a pool thread.
			        			// Successful results go into iconCache, so later cells for the
			        			// same package skip the load. Several cells can still start loads
			        			// for one package before the first one finishes.
			        			if (cachedInfo == null)
		            			{
		        					new AsyncTask<AppViewHolder, Void, Void>() 
		        		        	{
		        		            	private AppViewHolder v;
		        		            	private AppInfo2 result = null;
		        		            	
		        				    	@Override
		        				    	protected Void doInBackground(AppViewHolder... arg0) 
		        				    	{	
		        				    		try
		        				    		{											
		        				    			v = arg0[0];
		        				    			AppInfo2 info = AppUtils.getAppInfo(context, item.packageName);
			        		    				result = info;
			        		    				if (info != null)
			        		    				{
			        		    					iconCache.put(item.packageName, info);	
			    	        		    		}
		        				    		}
		        				    		catch (Exception e)
		        				    		{
		        				                e.printStackTrace();
		        				    		}
		        				    		
		        				    		return null;
		        				    	}//doInBackground
		        				    	
		        				    	@Override
		        				        protected void onPostExecute(Void result) 
		        				        {		    		    
	        				            	// the holder may have been recycled for another item
	        				            	if (v.packageName == item.packageName)
					        		    	{
	        				            		if (this.result != null)
	        				            		{
	        				            			v.nameText.setText(this.result.appName);
	        				            			
	        				            			if (this.result.icon != null)
	        				            			{
	        				            				v.icon.setImageDrawable(this.result.icon);		        				            				
	        				            			}
	        				            			else
	        				            			{
	        				            				v.icon.setImageResource(R.drawable.ic_default_app_icon);
	        				            			}
	        				            			
	        				            			v.icon.setVisibility(View.VISIBLE);
	        				            		}	        				                    		
					        		    	}
		        				            	
		        				            super.onPostExecute(result);	        	
		        				        }//onPostExecute
		        		            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AppViewHolder[] { holder });
		            			}
			        			else // we already have a cached appinfo
			        			{
			        				// On a cache hit, the cell is filled at once. A null icon
			        				// falls back to the default drawable.
			        				String title = cachedInfo.appName;		        				
			        				Drawable drawable = cachedInfo.icon;
			        				
			        				holder.nameText.setText(title);
			        				
			        				if (drawable != null)
			        				{
                        				holder.icon.setImageDrawable(drawable);
                        				holder.icon.setVisibility(View.VISIBLE);
                        			}
                        			else
                        			{
                        				holder.icon.setImageResource(R.drawable.ic_default_app_icon);
                        				holder.icon.setVisibility(View.VISIBLE);
                        			}
			        			}//else
			        		}//else				
						}//if
					}
		        	catch (Exception e)
		        	{
		        		e.printStackTrace();
		        	}

		            return convertView;
		        }//getView
		    }//AppTimeAdapter
		    
		    /**
		     * Lists one package's usage entries as rows, adding a date header whenever a row's day
		     * differs from the previous row's day.
		     */
		    static class EventHistoryAdapter extends ArrayAdapter<UsageEntry>
			{
				Context context;
		        int layoutRes;
		        private List<UsageEntry> events = new ArrayList<UsageEntry>();
		        
		        public EventHistoryAdapter(Context context, int layoutRes, List<UsageEntry> events) 
		        {
		            super(context, layoutRes, events);
		            this.context = context;
		            this.layoutRes = layoutRes;
		            
		            this.events = events;
		        }

		        @Override
		        public int getCount() 
		        {
		            return (events == null ? 0 : events.size());
		        }
				
				@Override
		        public View getView(int position, View convertView, ViewGroup parent) 
		        {	
					EventViewHolder holder;
					
		            if (convertView == null) 
		            {
		            	convertView = View.inflate(getContext(), layoutRes, null);
		    			
		            	holder = new EventViewHolder(convertView);   
		                convertView.setTag(holder);
		            }
		            else holder = (EventViewHolder) convertView.getTag();
		        	
	        		UsageEntry entry = events.get(position);
			    	UsageEvents.Event event = entry.event;
			    	
			    	/////////////////////////////////////////////////////////////////
			    	if (position > 0) // ignore the 1st element
			    	{				    		
						// The day key joins the day of the year and the year, so the same day
						// number in two different years counts as different days. The comparison
						// uses endTime, while the texts shown come from the event timestamp.
						Calendar startCal = Calendar.getInstance();
						startCal.setTimeInMillis(entry.endTime);
						int startDay = startCal.get(Calendar.DAY_OF_YEAR);
						int startYear = startCal.get(Calendar.YEAR);
						
						String key1 = startDay + "-" + startYear;
						
						Calendar prevCal = Calendar.getInstance();
						prevCal.setTimeInMillis(events.get(position-1).endTime);
			    		int day = prevCal.get(Calendar.DAY_OF_YEAR);
			    		int year = prevCal.get(Calendar.YEAR);
			    		
			    		String key2 = day + "-" + year;
			    		
			    		// same day as the previous row: no group header
			    		if (key1.equals(key2))
		    		    {
		    		    	String time = DateUtils.formatDateTime(context, event.getTimeStamp(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_TIME);
		    		    	holder.dateText.setText(time);
		    		    	holder.groupText.setText("");
		    		    	holder.groupText.setVisibility(View.GONE);					    		    	
		    		    }
		    		    else
		    		    {
			    		    String group = DateUtils.formatDateTime(context, event.getTimeStamp(), 
			    		    													DateUtils.FORMAT_ABBREV_ALL|
			    		                                                    DateUtils.FORMAT_SHOW_DATE);
			    		    
			    		    String time = DateUtils.formatDateTime(context, event.getTimeStamp(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_TIME);
			    		    
			    		    holder.dateText.setText(time);
			    		    holder.groupText.setText(group);					 
			    		    holder.groupText.setVisibility(View.VISIBLE);
		    		    }
			    	}
			    	else
			    	{
			    		// The first row always shows its date header.
			    		String group = DateUtils.formatDateTime(context, event.getTimeStamp(), 
																DateUtils.FORMAT_ABBREV_ALL|
																DateUtils.FORMAT_SHOW_DATE);
						
						String time = DateUtils.formatDateTime(context, event.getTimeStamp(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_TIME);
						
						holder.dateText.setText(time);
						holder.groupText.setText(group);					 
						holder.groupText.setVisibility(View.VISIBLE);
				    }			    			    	
			    	/////////////////////////////////////////////////////////////////
	        		
			    	holder.key = entry.packageName;
			    			    	
			    	// When the formatted duration starts with "00:", those three characters are
			    	// dropped, so "00:05:12" would show as "05:12".
			    	String s = AppUtils.formatUsageTime(context, entry.duration).toString();
		    		if (s.startsWith("00:"))
		    		{
		    			s = s.substring(3);
		    		}
		    		holder.durationText.setText(s);

		            return convertView;
		        }//getView
			}//EventHistoryAdapter
		    
		    /**
		     * Renders each ToggleState row. The icon, background and text color depend on whether
		     * the row is granted, whether the permission is dangerous, and whether the app's
		     * target SDK is below 23.
		     */
		    public static class PermissionAdapter extends ArrayAdapter<ToggleState>
			{
		    	Context context;
				int layoutRes;
				private final ArrayList<ToggleState> permissions;
				private final PackageComponents permissionInfo;

				public PermissionAdapter(Context context, int layoutRes, ArrayList<ToggleState> list, PackageComponents permissionInfo) 
				{
					super(context, layoutRes, list);
					
					this.context = context;
		            this.layoutRes = layoutRes;
		            this.permissions = list;
					this.permissionInfo = permissionInfo;
				}
				
				@Override
				public int getCount() {
					return (permissions == null ? 0 : permissions.size());
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
						
					PermissionViewHolder holder;

					if (convertView == null) 
			            {    
			    			convertView = View.inflate(getContext(), layoutRes, null);	
			            	holder = new PermissionViewHolder(convertView);   
			                convertView.setTag(holder);
			            }
			            else holder = (PermissionViewHolder) convertView.getTag();
					
					ToggleState permission = permissions.get(position); 
                    String name = permission.label;

                    // Matches only a label equal to "PACKAGE_USAGE_STATS". Such rows get the
                    // old-model icon at the end, whatever their grant state.
                    boolean isOldPermission = (name.equals("PACKAGE_USAGE_STATS"));
                    holder.nameText.setText(AppUtils.getPermissionDescription(context, name));
                    boolean dangerousPermission = AppUtils.isDangerousPermission(name);
                    
                    // For target 23 and above, granted rows get a white background, with red text
                    // when dangerous and gray text otherwise. Ungranted rows get a light-gray
                    // background, with dark orange text when dangerous and light-gray text
                    // otherwise.
                    if (permissionInfo.targetSdkVersion >= 23)
                    {	
	                	if (permission.checked)
	                    {
	                    	holder.icon.setImageResource(R.drawable.ic_permission_granted);	
	                    	holder.holderLayout.setBackgroundColor(Color.WHITE);	
	                    	
	                    	if (dangerousPermission)
		                    {		                    		
		                    	holder.nameText.setTextColor(Color.parseColor("#f44336"));
		                    }
		                    else
		                    {
		                    	holder.nameText.setTextColor(Color.GRAY);
		                    }
	                    }
	                    else
	                    {		                    	
	                    	holder.icon.setImageResource(R.drawable.ic_permission_not_granted);	
	                    	holder.holderLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));		                    	
                    		
	                    	if (dangerousPermission)
		                    {		                    		
		                    	holder.nameText.setTextColor(Color.parseColor("#bf360c"));
		                    }
		                    else
		                    {
		                    	holder.nameText.setTextColor(Color.LTGRAY);
		                    }
	                    }
                    }
                    else
                    {
                    	// For targets below 23, the icon is always the old-model one, and the text
                    	// colors are the same as for ungranted rows.
                    	holder.icon.setImageResource(R.drawable.ic_permission_old_model);	
                    	holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
                    	
                    	if (dangerousPermission)
	                    {		                    		
	                    	holder.nameText.setTextColor(Color.parseColor("#bf360c"));
	                    }
	                    else
	                    {
	                    	holder.nameText.setTextColor(Color.LTGRAY);
	                    }
                    }
                    
                    if (isOldPermission)
                    {
	                    holder.icon.setImageResource(R.drawable.ic_permission_old_model);
                    }
		            
					return convertView;
				}

			}//PermissionAdapter
		
		    /**
		     * Caches the views of one grid cell. packageName holds the item the cell was last
		     * bound to, and background icon loads check it before writing.
		     */
		    static class AppViewHolder
	        {    	
		        public String packageName = "";
	        	public TextView nameText;
	        	public TextView timeText;	        	
	        	public ProgressBar progress;
	        	public ImageView icon;	        	
	        	
	        	public AppViewHolder(View view)
	        	{
	        		nameText = (TextView) view.findViewById(R.id.tvAppName);
	        		timeText = (TextView) view.findViewById(R.id.tvAppTime);	        		
	        		icon = (ImageView) view.findViewById(R.id.image);		        		
	        		progress = (ProgressBar) view.findViewById(R.id.progressBar);	        		
	        	}
	        }//AppViewHolder
	        
	        /**
	         * Caches the date, duration and group-header views of one event row. key holds the
	         * row's package name.
	         */
	        static class EventViewHolder
	        {    	
		        public String key = "";
	        	public TextView dateText;
	        	public TextView durationText;	        	
	        	public TextView groupText;	        	
	        	
	        	public EventViewHolder(View view)
	        	{
	        		dateText = (TextView) view.findViewById(R.id.tvDate);
	        		durationText = (TextView) view.findViewById(R.id.tvDuration);	        		
	        		groupText = (TextView) view.findViewById(R.id.tvGroupTitle);	        		
	        	}
	        }//EventViewHolder
	        
	        /**
	         * Caches the name, icon and background layout of one permission row.
	         */
	        static class PermissionViewHolder
	        {    	
	        	public TextView nameText;
	        	public ImageView icon;	 
	        	public LinearLayout holderLayout;	 
	        	
	        	public PermissionViewHolder(View view)
	        	{
	        		nameText = (TextView) view.findViewById(R.id.tvName);
	        		icon = (ImageView) view.findViewById(R.id.image);
	        		holderLayout = (LinearLayout) view.findViewById(R.id.holderLayout);	
	        	}
	        }//PermissionViewHolder
}
