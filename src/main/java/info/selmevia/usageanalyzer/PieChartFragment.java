/*
 * Shows per-app usage time as a pie chart in a tab, with a toolbar menu that changes the filter,
 * sort and range settings. onCreateView inflates the layout and wires the views. loadChartAsync
 * queries usage into appUsages off the main thread, then drawPieChart turns that list into slices
 * on the main thread; it runs on pull-to-refresh, on onResume while the menu is visible, and the
 * first time the menu becomes visible. A menu click writes the choice into AppSettings, redraws
 * synchronously through redrawChart and asks the activity's other fragments to refresh. The static
 * AppSettings defaults and BGService.mainActivityShown act as shared state; when the latter is
 * false the list stays empty and clicks change nothing.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.safedk.android.utils.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PieChartFragment extends Fragment {
	
	/**
	 * Resource ids for this tab's icon and title, read from the class rather than from an
	 * instance.
	 */
	public static int TAB_ICON = R.drawable.ic_pie_chart_tab;
	public static int TAB_TITLE = R.string.chart_name;
	
	/**
	 * Used by drawPieChart only when there are 8 or more items: the first MAX_SLICES items get
	 * their own slice and the rest are summed into one "others" slice. For example, 10 items give
	 * slices for positions 0 to 5 plus one for 6 to 9, seven in all. The "others" entry also uses
	 * MAX_SLICES as its x value.
	 */
	public static final int MAX_SLICES = 6;	
	private View rootView;
	
	// chart
	private PieChart pieChart;
	
	/**
	 * The hosting activity, set in onCreateView. It is null before that, and redrawChart and
	 * launchSelectAppActivity return early while it is.
	 */
	private Context appContext;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Null until the first load finishes; setMenuVisibility treats null as "never loaded". Each
	 * load replaces the list as a whole, and drawPieChart writes display names into its items.
	 */
	private ArrayList<AppUsageItem> appUsages;
	private TextView emptyView;
	
	/**
	 * Set true by doInBackground and redrawChart while a query runs; loadChartAsync returns at
	 * once while it is true.
	 */
	private boolean isLoading = false;
	/**
	 * When true, doInBackground waits 300 ms before it queries.
	 */
	private boolean slowLoad = false;
	/**
	 * Mirrors the last value passed to setMenuVisibility; onResume reloads only while it is true.
	 */
	private boolean menuVisible = false;
	
	private LinearLayout container;
	private ImageView widgetButton;
	
	private Toolbar toolbar;
	
	public PieChartFragment() {}
	
	/**
	 * Must run after rootView is inflated and appContext is set, because setupWidgetButton and
	 * setupToolbarMenu read both. It wires pull-to-refresh to loadChartAsync and shows a grey "-"
	 * while the chart has no data.
	 */
	private void initViews()
	{
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		pieChart = (PieChart) rootView.findViewById(R.id.pieChart);
		widgetButton = (ImageView) rootView.findViewById(R.id.btnWidgetAvailable);
		
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
        {
        	public void onRefresh() 
        	{
        		loadChartAsync();
        	}
        });
		
		pieChart.setNoDataText("-");
		pieChart.setNoDataTextColor(Color.GRAY);
		
		setupWidgetButton();
		
		setupToolbarMenu();
		updateToolbarTitle();
	}
	
	/**
	 * Looks the empty view up again on every call, so it works before the field is first set. With
	 * usage access (mainActivityShown) it shows the no-info text with no click action; without it,
	 * it asks the user to enable usage statistics. The caller decides whether the view is visible.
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
			
			AppUtils.applyEmptyViewStyle(emptyView);
			emptyView.setOnClickListener(null);
		}
		else
		{
			if (emptyView != null)
			{
				emptyView.setText(getString(R.string.enable_usage_statistics));
			}
			
			// A tap casts the host to MainActivity and asks it to check the usage permission,
			// unless the activity is gone or finishing.
			emptyView.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					MainActivity activity = (MainActivity) getActivity();
					if(activity != null && !activity.isFinishing())
					{
						activity.checkUsagePermission();
					}
				}
			});
		}
	}
	
	private void prepareLayout()
	{
		
	}
	
	/**
	 * Runs on the AsyncTask's worker thread when reached from loadChartAsync, and on the caller's
	 * thread when reached from redrawChart. It reads the current AppSettings filters, sort order
	 * and range each time, so a menu change takes effect on the next call. Without usage access it
	 * yields an empty list, which drawPieChart draws as the empty state.
	 */
	private void loadUsageData()
	{
		if (BGService.mainActivityShown)
		{
			appUsages = UsageStatsHelper.getAppUsageList(
					appContext,
					AppSettings.includeUninstalledAppsDefault, 
					AppSettings.includeSystemAppsDefault,
					AppSettings.includeLauncherAppsDefault,
					AppSettings.includeGridMeDefault,
					AppSettings.mainGridSortOrderDefault,
					AppSettings.mainUsageQueryRangeDefault, "");
		}
		else
		{
			appUsages = new ArrayList<AppUsageItem>();
		}
	}
	
	/**
	 * The argument bundle is empty; the fragment reads all of its settings from AppSettings.
	 */
	public static PieChartFragment newInstance() 
    {
		PieChartFragment fragment = new PieChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        
        return fragment;
    }
	
	/**
	 * Keeps the activity's other fragments in step with a setting just changed from this menu.
	 * usageStatsFragment reloads its titles, apps and menu, and interfaceListFragment refreshes;
	 * either is skipped when null. Any exception, including a host that is not a MainActivity, is
	 * printed and swallowed.
	 */
	private void refreshMainActivity()
	{
		try
		{
			if (getActivity() != null)
			{
				MainActivity activity = (MainActivity) getActivity();
				
				if (activity.usageStatsFragment != null)
				{
					activity.usageStatsFragment.updateTitles();
					activity.usageStatsFragment.loadApps();
					activity.usageStatsFragment.setupToolbarMenu();
				}
				
				if (activity.interfaceListFragment != null)
				{
					activity.interfaceListFragment.refresh();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The button shows only when widgets are supported and buyFullAppDefault is false. The click
	 * re-checks the flag at click time, so a purchase made after setup makes the button do
	 * nothing.
	 */
	private void setupWidgetButton()
	{
		widgetButton = (ImageView) rootView.findViewById(R.id.btnWidgetAvailable);

		if(AppUtils.isWidgetSupported(appContext))
		{
			if(AppSettings.buyFullAppDefault)
			{
				widgetButton.setVisibility(View.GONE);
			}
			else
			{
				widgetButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// hide the widget button
			widgetButton.setVisibility(View.GONE);
		}

		widgetButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(!AppSettings.buyFullAppDefault)
				{
					AppUtils.openUpgradeScreen(getActivity());
				}
			}
		});
	}
	
	/**
	 * Builds the chart from items. Returns early on a null context, list or chart. It touches the
	 * chart views, so it runs on the main thread.
	 */
	private void drawPieChart(final Context context, final List<AppUsageItem> items, PieChart mPieChart) 
	{
		if (context == null)
		{
			return;
		}
		
		if (items == null)
		{
			return;
		}
		
		// Callers are on the main thread (onPostExecute of loadChartAsync, or a menu click), so the
		// chart is cleared first.
		final boolean UI_THREAD = (Looper.myLooper() == Looper.getMainLooper());
		
		// A null chart ends the draw here. Clearing happens only on the main thread; on another
		// thread the old data stays until setData replaces it.
		if (mPieChart != null)
		{
			if (UI_THREAD)
			{
				mPieChart.clear();
			}
		}
		else
		{
			return;
		}
		
		// Colors are given to slices in entry order. At most seven entries are ever built (up to 7
		// below 8 items, MAX_SLICES plus one "others" slice otherwise, one when empty), so only
		// the first seven colors are reached.
		int[] partSliceColors = new int[] {
				Color.parseColor("#2196F3"),
				Color.parseColor("#7C4DFF"),
				Color.parseColor("#109618"),
				Color.parseColor("#FF9900"),
				Color.parseColor("#DC3912"),
				Color.parseColor("#64DD17"),
				Color.parseColor("#1804f4"),
				Color.parseColor("#E25668"),
				Color.parseColor("#E28956"),
				Color.parseColor("#E2CF56")
			};
		
		ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
		
		boolean isEmpty = false;
		
		// A copy of the list but not of its items: label writes below change the AppUsageItem
		// objects held in appUsages.
		List<AppUsageItem> itemsX = new ArrayList<AppUsageItem>();
		for (int i=0; i!=items.size(); i++)
		{
			itemsX.add(items.get(i));
		}
		
		long sumMillis = 0;
		
		for (int i=0; i!=itemsX.size(); i++)
		{
			AppUsageItem item = itemsX.get(i);
			sumMillis += item.usageTime;
		}
		
		// Hides the chart when total usage is zero. onPostExecute sets it visible again straight
		// after this call, but redrawChart leaves it hidden.
		if (sumMillis == 0)
		{
			mPieChart.setVisibility(View.GONE);
		}
		
		// The empty state draws one placeholder slice, so only the first color is swapped for that
		// slice's color.
		if (sumMillis == 0)
		{
			isEmpty = true;
			partSliceColors[0] = Color.parseColor("#F5F5F5");
		}
		
		// Label length budget in characters: 35 on large screens, 20 otherwise.
		int nWidth = AppUtils.isLargeScreen(context) ? 35 : 20;
		
		if (sumMillis > 0)
		{
			// With fewer than 8 items every item gets a slice. The label falls back to the package
			// name when the app label is empty, and whatever truncateText returns is cut to its
			// first 19 characters if it is over 20. The entry's data is i, the item's position.
			if (itemsX.size() < 8)
			{
				for (int i=0; i!=itemsX.size(); i++)
				{
					AppUsageItem item = itemsX.get(i);
					item.appName = AppUtils.getAppLabel(context, item.packageName);
					if (item.appName.equals(""))
					{
						item.appName = item.packageName;
					}
					
					String strValue = item.appName;
					strValue = AppUtils.truncateText(strValue, nWidth);
					if (strValue.length() > 20)
					{
						strValue = strValue.substring(0, 19); // safety code
					}
					entries.add(new PieEntry((float) item.usageTime, strValue, i));
				}
			}
			else
			{
				// With 8 or more items, wide-text labels are ellipsized past half the budget and
				// others past the full budget. With a budget of 20, a 12-character wide label is
				// ellipsized but a 12-character Latin one is not.
				String strOthers = "";
				
				long packageSum = 0;
				for (int i=0; i!=itemsX.size(); i++)
				{
					AppUsageItem item = itemsX.get(i);
					
					String strValue = AppUtils.getAppLabel(context, item.packageName);
					
					// ellipsize text
					boolean isJapanese = AppUtils.isWideText(strValue.trim());
					if (isJapanese)
					{
						if (strValue.length() > nWidth/2)
						{
							strValue = AppUtils.ellipsize(strValue, nWidth, isJapanese);
						}
					}
					else
					{
						if (strValue.length() > nWidth)
						{
							strValue = AppUtils.ellipsize(strValue, nWidth, isJapanese);
						}
					}
					
					if (strValue.length() > 20)
					{
						strValue = strValue.substring(0, 19); // safety code
					}
					
					strValue = AppUtils.truncateText(strValue, nWidth);
					if (i < MAX_SLICES)
					{
						PieEntry pieEntry = new PieEntry((float) item.usageTime, "" + strValue, i);
						entries.add(pieEntry);
					}
					else
					{
						packageSum += item.usageTime;
					}
				}
				
				// The "others" slice is added only when the items past MAX_SLICES used some time.
				// For example, if items 6 to 9 all have zero usage, the chart has just six slices.
				if (packageSum > 0)
				{
					strOthers = getString(R.string.others);
					
					entries.add(new PieEntry((float) packageSum, "" + strOthers, MAX_SLICES));
				}
			}
		}
		else
		{
			// A single placeholder entry with value 1 and an empty label fills the whole ring;
			// onValueSelected ignores taps on empty labels.
			PieEntry pieEntry = new PieEntry(1, "", 1);
			entries.add(pieEntry);
		}
		
		float maxValue = -99999;
		
		if (sumMillis > 0)
		{
			for (int i=0; i!=entries.size(); i++)
			{
				float value = (entries.get(i)).getValue();
				
				if (value > maxValue)
				{
					maxValue = value;
				}
			}
		}
		
		PieDataSet pieDataSet = new PieDataSet(
						entries, 
						"");
		
		pieDataSet.setColors(partSliceColors);
		
		pieDataSet.setSliceSpace(0);
		
		// apply styles
		int labelSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
		int valueSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
		
		PieData pieData = new PieData();
		pieData.addDataSet(pieDataSet);
		
		// With percent mode on, the formatter receives each slice's share of the total, not
		// milliseconds. A 40.4% slice prints "40%" and a 3% slice prints nothing. A value of
		// exactly 100, such as a single app or the empty placeholder, also prints nothing.
		mPieChart.setUsePercentValues(true);
		pieData.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry,
                                            int dataSetIndex,
                                            ViewPortHandler viewPortHandler) {
                
                DecimalFormat mFormat = new DecimalFormat("###,###,###");
                if (value == 100)
                {
                	return "";
                }
                else if (value >= 5)
                {
                	// show only values of at least 5%
                	return mFormat.format(value) + "%";
                }
                else
                {
                	return "";
                }
            }
        });
		
		
		pieData.setDrawValues(true);
		pieData.setValueTextColor(Color.WHITE);
		pieData.setValueTextSize(valueSize);
		
		// The legend is the only place app names appear, because slice text is turned off further
		// down. It sits outside the chart, to the left, in one vertical column, and is hidden in
		// the empty state.
		Legend l = mPieChart.getLegend();
        l.setEnabled(true);
        l.setWordWrapEnabled(true);
        l.setTextColor(Color.DKGRAY);
        l.setTextSize(labelSize);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setWordWrapEnabled(true);
        l.setXEntrySpace(0);
        l.setYEntrySpace(0);
        l.setXOffset(0);
        l.setYOffset(-50);
        l.setFormToTextSpace(0); // space between colored square and text
        
		mPieChart.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);
		
		if (isEmpty)
		{
			mPieChart.getLegend().setEnabled(false);
		}
		
		
		// The time line is added only when formatUsageTime returns something other than "-".
		// Japanese text shows the time alone, trimmed of its leading newline; other languages put
		// a caption above it.
		String strUsedTime = AppUtils.formatUsageTime(context, sumMillis); // hour
		
		String strUsedTimeLine = "";
		if(!strUsedTime.equals("-"))
		{
			strUsedTimeLine = "\n" + strUsedTime;
		}
		
		if (!AppSettings.isJapanese)
		{
			mPieChart.setCenterText(getString(R.string.used_time) + strUsedTimeLine);
		}
		else
		{
			mPieChart.setCenterText(strUsedTimeLine.trim());
		}
		
		mPieChart.setCenterTextSize(labelSize);
		mPieChart.setCenterTextColor(Color.DKGRAY);
		
		mPieChart.getDescription().setText("");
		
		// Set after the data set, formatter and legend are configured, so the first draw uses
		// them.
		mPieChart.setData(pieData);
		
		mPieChart.setEntryLabelTextSize(labelSize);
		mPieChart.setEntryLabelColor(Color.WHITE);
		
		mPieChart.setDrawSliceText(false);
		mPieChart.setRotationEnabled(false);
		
		// show details for the selected slice
		mPieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
		
		  @Override
		    public void onValueSelected(Entry e, Highlight h) {
				try
				{
			        PieEntry pieEntry = (PieEntry) e;
			        if (pieEntry == null)
			        {
			        	return;
			        }
			        
			        if (pieEntry.getLabel().equals(""))
			        {
			        	return;
			        }
			        
			        String strLabel = pieEntry.getLabel();
			        // Entry values stay raw usage milliseconds; percent mode changes only the
			        // printed numbers, so this shows the slice's time, not its share.
			        String strValue = AppUtils.formatTimeShort((long)pieEntry.getValue());
			        String strOthers = getString(R.string.others);
			        
			        // An "others" tap only shows its summed time, because it stands for several
			        // apps.
			        if (strLabel.trim().equals(strOthers))
			        {
			        	showMessage(strLabel.trim() + "\n\n" + strValue);
			        	return;
			        }
			        
					// The highlight's x is used as the item's position in items. This matches
					// because entries were added in list order with the "others" slice last, and
					// that slice returns above.
					Integer iIndex = (int) h.getX();
					AppUsageItem item = items.get(iIndex);
					
					if (item != null)
					{
						AppTimeFragment.showAppSummary(appContext, item, false, new ArrayList<>());
					}
					else
					{
						showMessage(strLabel.trim() + "\n\n" + strValue);
					}
			        
				}
				catch(Exception ex)
				{
					
				}
		  }

		  @Override
		    public void onNothingSelected() {

		    }
		});
		
		// Transparent hole with no translucent ring around it, so the center text sits on the
		// background.
		mPieChart.setHoleColor(Color.TRANSPARENT);
		mPieChart.setTransparentCircleRadius(0);
		mPieChart.offsetLeftAndRight(0);
		
		mPieChart.setExtraOffsets(0, 0, 0, 0);
		
		if (sumMillis > 0)
		{
			int nYAxisWidth = AppUtils.dpToPx(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));
			
			Log.d("usageAnalyzer", "*** Pie width: " + (float) mPieChart.getWidth());
		}
		else
		{
			// In the empty state the center text is dimmed to light grey, over the dark grey set
			// earlier.
			mPieChart.setCenterTextColor(Color.LTGRAY);
		}
	}
	
	private void setupState()
	{
	}
	
	public void reset()
	{
	}
	
	/**
	 * Reloads usage and redraws the chart. onPreExecute clears the chart and starts the spinner,
	 * doInBackground loads the usage, and onPostExecute builds and shows the chart along with the
	 * empty view. Does nothing until onCreateView has set rootView.
	 */
	public synchronized void loadChartAsync()
	{
		try
		{
			// isLoading is set while the usage loads (in doInBackground or redrawChart), so a request
			// made during that time is dropped.
			if (isLoading)
			{
				return;
			}
			
			// rootView is null until onCreateView runs; setMenuVisibility can call this method
			// before the view exists.
			if (rootView == null)
			{
				return;
			}
			
			AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() 
			{
				
					@Override
					protected Void doInBackground(Integer... params) 
					{
						// The only delay before the query; with slowLoad false the query starts at
						// once.
						if (slowLoad)
						{
							try 
							{
								Thread.sleep(300);
							}
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
						long startTime = System.currentTimeMillis(); 
						Log.d("usageAnalyzer", "**** doPrepareChartAsync");
						
						// Only the query runs here: the views are touched on the main thread only.
						isLoading = true;
						try
						{
							// A failed query is printed and leaves appUsages as it was: null on
							// the first load, otherwise the previous list.
							loadUsageData();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						isLoading = false;
						
						Log.d("usageAnalyzer", "**** doPrepareChartAsync completed: " 
								+ (System.currentTimeMillis() - startTime) + "ms");
						return null;
					}
					
					
					@Override
					protected void onPostExecute(Void result) 
					{
						try
						{
							// drawPieChart runs first so the view being shown already has new
							// data. It may hide the chart on zero usage, but the chart is made
							// visible right after. invalidate forces a repaint.
							drawPieChart(appContext, appUsages, pieChart);
							pieChart.setVisibility(View.VISIBLE);
							
							pieChart.invalidate();
							
							if (swipeRefreshLayout != null)
							{
								swipeRefreshLayout.setRefreshing(false);
							}
							
							// The empty view is shown only when the list is empty, and then sits
							// over or beside the placeholder chart.
							updateEmptyView();
							// display the empty view or not
							if (appUsages.size() > 0)
							{
								emptyView.setVisibility(View.GONE);
							}
							else
							{
								emptyView.setVisibility(View.VISIBLE);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
						
						super.onPostExecute(result);
					}
			
					@Override
					protected void onPreExecute() 
					{
						super.onPreExecute();
						
						// The chart is looked up again and cleared before the query, so stale
						// slices are gone while the spinner runs. The loading text goes to the
						// empty view only if updateEmptyView has already found it, so on the first
						// load it is skipped.
						pieChart = (PieChart) rootView.findViewById(R.id.pieChart);
						pieChart.clear();
						
						if (emptyView != null)
						{
							if (appContext != null)
							{
								emptyView.setText(appContext.getString(R.string.loading));
							}
						}
						
						pieChart.invalidate();
						
						if (swipeRefreshLayout != null)
						{
							swipeRefreshLayout.setRefreshing(true);
						}
					}
				};
				
				// The integer passed to execute is not read by doInBackground.
				task.execute(0);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setupState();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) 
	{
		// appContext is set before initViews because the widget button and menu setup read it.
		// prepareLayout has no body.
		appContext = getActivity();
		prepareLayout();
        rootView = inflater.inflate(R.layout.fragment_pie_chart, container, false);
        
        initViews();
        
        return rootView;
	}
	
	@Override
	public void onResume()
	{
		// Reloads only while this tab's menu is visible, so a hidden tab does no query when the
		// activity resumes.
		super.onResume();
		if (menuVisible)
		{
			loadChartAsync();
		}
	}
	
	public void onTabHidden()
	{

	}
	
	@Override
	public void setMenuVisibility(boolean visible)
	{
		// Only the first visible call with no data yet triggers a load; later calls just record
		// the flag for onResume.
		super.setMenuVisibility(visible);
		menuVisible = visible;
		
		if (appUsages == null && visible)
		{
			loadChartAsync();
		}
	}
	
	/**
	 * Clears the menu and inflates it again, so repeated calls do not duplicate items. It needs
	 * rootView and appContext to be set.
	 */
	public void setupToolbarMenu()
	{
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.main_grid_menu);
		
		Menu menu = toolbar.getMenu();
		
		final MenuItem sortAppTimeItem = menu.findItem(R.id.action_sort_app_time);
		final MenuItem sortNameItem = menu.findItem(R.id.action_sort_name);
		final MenuItem sortLastUseItem = menu.findItem(R.id.action_sort_last_use);
		final MenuItem exclusionListItem = menu.findItem(R.id.action_exclusion_list);
		final MenuItem includeSystemItem = menu.findItem(R.id.action_include_system_apps);
		final MenuItem includeUninstalledItem = menu.findItem(R.id.action_include_uninstalled_apps);
		final MenuItem includeLauncherItem = menu.findItem(R.id.action_include_launcher_apps);
		final MenuItem rangeYearItem = menu.findItem(R.id.action_range_year);
		final MenuItem rangeMonthItem = menu.findItem(R.id.action_range_month);
		final MenuItem rangeWeekItem = menu.findItem(R.id.action_range_week);
		final MenuItem rangeDayItem = menu.findItem(R.id.action_range_day);
		
		try
		{
			// The title shows how many entries the hide list has. "a;b" and "a;b;" both give 2,
			// because split drops trailing empty strings; a list with no ";" at all shows 0. A
			// split failure also falls back to 0.
			if (AppSettings.hideListDefault.contains(";"))
			{
				String[] tempArr = AppSettings.hideListDefault.split(";");
				exclusionListItem.setTitle(appContext.getString(R.string.exclusion_list) + " (" + tempArr.length + ")");
			}
			else
			{
				exclusionListItem.setTitle(appContext.getString(R.string.exclusion_list) + " (0)");
			}
		}
		catch(Exception ex)
		{
			exclusionListItem.setTitle(appContext.getString(R.string.exclusion_list) + " (0)");
		}
		
		// disable menu options when usage permission is not given
		sortAppTimeItem.setEnabled(BGService.mainActivityShown);
		sortNameItem.setEnabled(BGService.mainActivityShown);
		sortLastUseItem.setEnabled(BGService.mainActivityShown);
		exclusionListItem.setEnabled(BGService.mainActivityShown);
		includeSystemItem.setEnabled(BGService.mainActivityShown);
		includeUninstalledItem.setEnabled(BGService.mainActivityShown);
		includeLauncherItem.setEnabled(BGService.mainActivityShown);
		
		// setup checkable menu options
		includeSystemItem.setCheckable(true);
		includeUninstalledItem.setCheckable(true);
		includeLauncherItem.setCheckable(true);
		
		// set the menu options
		includeSystemItem.setChecked(AppSettings.includeSystemAppsDefault); 
		includeUninstalledItem.setChecked(AppSettings.includeUninstalledAppsDefault); 
		includeLauncherItem.setChecked(AppSettings.includeLauncherAppsDefault); 
		
		// SORT_DEFAULT, or any value not listed, leaves every sort item unchecked.
		switch (AppSettings.mainGridSortOrderDefault)
		{
			case AppTimeFragment.SORT_DEFAULT:
				Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":");
				break;
			case AppTimeFragment.SORT_APP_TIME:
				sortAppTimeItem.setChecked(true);
				Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":");
				break;
			case AppTimeFragment.SORT_LAST_USE:
				sortLastUseItem.setChecked(true);
				Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":");
				break;
			case AppTimeFragment.SORT_NAME:
				sortNameItem.setChecked(true);
				Log.d("usageAnalyzer", AppSettings.mainGridSortOrderDefault + ":");
				break;
		}
		
		// An unknown range checks Month here, while updateToolbarTitle shows an empty title for
		// the same value.
		switch (AppSettings.mainUsageQueryRangeDefault)
		{
			case AppTimeFragment.RANGE_YEAR:
				rangeYearItem.setChecked(true);
				break;
			case AppTimeFragment.RANGE_MONTH:
				rangeMonthItem.setChecked(true);
				break;
			case AppTimeFragment.RANGE_WEEK:
				rangeWeekItem.setChecked(true);
				break;
			case AppTimeFragment.RANGE_DAY:
				rangeDayItem.setChecked(true);
				break;
			default:
				rangeMonthItem.setChecked(true);
				break;
		}
		
		// Each click writes through the AppSettings instance and then reads the static default
		// back for the check mark. The mark therefore shows the stored value, not just the toggle.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() 
		{
		    @Override
		    public boolean onMenuItemClick(MenuItem item) 
		    {
		        int nId = item.getItemId();

		        // disable menu options when usage permission is not given 
		        if(BGService.mainActivityShown)
		        {
			        switch (nId)
			        {
			        	case R.id.action_exclusion_list:
			        	{
			        		launchSelectAppActivity();
			        	}
			        	break;
			        	case R.id.action_include_launcher_apps:
			        	{
			        		AppSettings.getInstance(appContext).setIncludeLauncherApps(!AppSettings.includeLauncherAppsDefault);
			        		includeLauncherItem.setChecked(AppSettings.includeLauncherAppsDefault);
			        	}
			        	break;
			        	case R.id.action_include_system_apps:
			        	{
			        		AppSettings.getInstance(appContext).setIncludeSystemApps(!AppSettings.includeSystemAppsDefault);
			        		includeSystemItem.setChecked(AppSettings.includeSystemAppsDefault);
			        	}
			        	break;
			        	case R.id.action_include_uninstalled_apps:
			        	{
			        		AppSettings.getInstance(appContext).setIncludeUninstalledApps(!AppSettings.includeUninstalledAppsDefault);
			        		includeUninstalledItem.setChecked(AppSettings.includeUninstalledAppsDefault);
			        	}
			        	break;
			        	case R.id.action_range_year:
			        	{
			        		AppSettings.getInstance(appContext).setMainUsageQueryRange(AppTimeFragment.RANGE_YEAR);
			        		rangeYearItem.setChecked(true);
			        	}
			        	break;
			        	case R.id.action_range_month:
			        	{
			        		AppSettings.getInstance(appContext).setMainUsageQueryRange(AppTimeFragment.RANGE_MONTH);
			        		rangeMonthItem.setChecked(true);
			        	}
			        	break;
			        	case R.id.action_range_week:
			        	{
			        		AppSettings.getInstance(appContext).setMainUsageQueryRange(AppTimeFragment.RANGE_WEEK);
			        		rangeWeekItem.setChecked(true);
			        	}
			        	break;
			        	case R.id.action_range_day:
			        	{
			        		AppSettings.getInstance(appContext).setMainUsageQueryRange(AppTimeFragment.RANGE_DAY);
			        		rangeDayItem.setChecked(true);
			        	}
			        	break;
			        	case R.id.action_sort_app_time:
			        	{
			        		AppSettings.getInstance(appContext).setMainGridSortOrder(AppTimeFragment.SORT_APP_TIME);
			        		sortAppTimeItem.setChecked(true);
			        	}
			        	break;
			        	case R.id.action_sort_last_use:
			        	{
			        		AppSettings.getInstance(appContext).setMainGridSortOrder(AppTimeFragment.SORT_LAST_USE);
			        		sortLastUseItem.setChecked(true);
			        	}
			        	break;
			        	case R.id.action_sort_name:
			        	{
			        		AppSettings.getInstance(appContext).setMainGridSortOrder(AppTimeFragment.SORT_NAME);
			        		sortNameItem.setChecked(true);
			        	}
			        	break;
			        }
			        
			        // Every handled click except action_time_range redraws synchronously on the
			        // main thread, query included, and then refreshes the other fragments.
			        if (nId != R.id.action_time_range)
		        	{
			        	redrawChart();
		        	}
			        refreshMainActivity();
		        }
		        
		        // The title updates even without usage access, when nothing else changed.
		        updateToolbarTitle();
		        
		        // Returning false reports the click as not handled.
		        return false;
		    }
		});
	}
	
	/**
	 * Started through the activity, not the fragment, so the result with request code 1001 is
	 * delivered to the activity.
	 */
	private void launchSelectAppActivity()
	{
		if (appContext != null)
		{
			Intent intent = new Intent();
			intent.setClass(appContext, SelectAppActivity.class);
			
			startActivityForResultLogged(getActivity(), intent, 1001);
		}
	}
	
	/**
	 * A synchronous counterpart to loadChartAsync: it queries and draws on the calling thread,
	 * with no spinner and no empty-view update. isLoading is raised for the duration, so a
	 * pull-to-refresh during it is dropped. The flag is also lowered if an exception occurs.
	 */
	public void redrawChart()
	{
		if (appContext == null)
		{
			return;
		}
		
		try
		{
			isLoading = true;
			
			loadUsageData();
			
			if (rootView != null)
			{
				pieChart = (PieChart) rootView.findViewById(R.id.pieChart);
				
				drawPieChart(appContext, appUsages, pieChart);
			}
			
			isLoading = false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			isLoading = false;
		}
	}
	
	/**
	 * An uninstalled app gets a short toast and no summary screen; exceptions are printed and
	 * swallowed.
	 */
	private void openAppDetail(AppUsageItem appUsage) 
	{
		try
		{
			if (appContext == null || appUsage == null)
			{
				return;
			}
			
			// Check if the app is uninstalled
	      	boolean isAppInstalled = AppUtils.isAppInstalled (appUsage.packageName, appContext);
			if (!isAppInstalled)
			{
			   	Toast.makeText(appContext, appContext.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
			   	return;
			}
			
			AppTimeFragment.openAppSummary(appContext, appUsage, false, new ArrayList<>());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses appContext, so it needs onCreateView to have run.
	 */
	private void showMessage(String strValue)
	{
		Toast.makeText(appContext, strValue, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Does nothing until the toolbar is found; an unrecognised range gives an empty title.
	 */
	public void updateToolbarTitle()
	{
		if (toolbar != null)
		{
			String strTitle = "";
			
			switch (AppSettings.mainUsageQueryRangeDefault)
			{
				case AppTimeFragment.RANGE_YEAR:
					strTitle = getString(R.string.range_year);
					break;
				case AppTimeFragment.RANGE_MONTH:
					strTitle = getString(R.string.range_month);
					break;
				case AppTimeFragment.RANGE_WEEK:
					strTitle = getString(R.string.range_week);
					break;
				case AppTimeFragment.RANGE_DAY:
					strTitle = getString(R.string.range_day);
					break;
				default:
					strTitle = "";
					break;
			}
			
			toolbar.setTitle(strTitle);
		}
	}
	
	/**
	 * Logs a fixed line, returns when the intent is null, and otherwise starts the activity for a
	 * result through the given activity.
	 */
	public static void startActivityForResultLogged(FragmentActivity activity, Intent intent, int requestCode)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null)
		{
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
