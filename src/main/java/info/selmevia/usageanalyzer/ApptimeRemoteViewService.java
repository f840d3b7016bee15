/*
 * Supplies the rows for the app-time widget's grid. A static list of usage items is filled by
 * refreshCache, and every factory reads rows from it by position. refreshCache swaps in a new list
 * rather than editing the old one, so rows built after a refresh see the new data. Each row shows
 * an app name, its formatted usage time and its icon, with fallbacks when the app can't be
 * resolved.
 */
package info.selmevia.usageanalyzer;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class ApptimeRemoteViewService extends RemoteViewsService {
    /**
     * Shared by all factories. It starts empty, so getCount returns 0 until refreshCache runs.
     */
    private static ArrayList<AppUsageItem> cachedItems = new ArrayList<>();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ApptimeRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * A null context leaves the list as it is. Otherwise the list is rebuilt from the AppSettings
     * filters and sort order with an empty string as the last argument, or replaced with an empty
     * list while BGService.mainActivityShown is false.
     */
    public static void refreshCache(Context context) {
        if(context == null) {

        } else {
            if(BGService.mainActivityShown == true) {
                cachedItems = UsageStatsHelper.getAppUsageList(context, AppSettings.includeUninstalledAppsDefault, AppSettings.includeSystemAppsDefault,
                        AppSettings.includeLauncherAppsDefault, AppSettings.includeGridMeDefault,
                        AppSettings.mainGridSortOrderDefault, AppSettings.mainUsageQueryRangeDefault,
                        "");
            } else {
                cachedItems = new ArrayList<>();
            }
        }
    }

    class ApptimeRemoteViewsFactory implements RemoteViewsFactory {
        private Context context;

        public ApptimeRemoteViewsFactory(Context context, Intent widgetIntent) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        // in onDestroy() you should tear down anything that was setup for your data source,
        // eg. cursors, connections, etc.
        @Override
        public void onDestroy() {
            // The list is shared by every widget's factory, so it is emptied only once no app-time
            // widget is left to read it.
            if(cachedItems != null && AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, ApptimeWidget.class)).length == 0) {
                cachedItems.clear();
            }
        }

        // get the total number of records in our collection
        @Override
        public int getCount() {
            // Reads whichever list refreshCache last stored, so the count follows the latest
            // refresh.
            return cachedItems.size();
        }

        // here you index into your data set using the passed in i value
        // as an indicator of position
        @Override
        public RemoteViews getViewAt(int i) {
            Log.d("usageAnalyzer", "ApptimeRemoteViewsFactory getViewAt:" + i);

            // A new RemoteViews is built for every position; nothing is reused between calls.
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.apptime_grid_widget_item);

            // When user clicks on item, it will send the intent to the activity.
            Intent mainIntent = new Intent(context, MainActivity.class);

            // These fill-in intents are merged with the pending-intent template that
            // ApptimeWidgetService sets on the grid, so a tap on the name, time or icon opens
            // MainActivity.
            row.setOnClickFillInIntent(R.id.tvAppName, mainIntent);
            row.setOnClickFillInIntent(R.id.tvAppTime, mainIntent);
            row.setOnClickFillInIntent(R.id.image, mainIntent);

            // If the position is past the end of the list, for example because the list was
            // swapped for a shorter one after getCount, the exception is caught and the row
            // returns with only its click intents set.
            try {
                AppUsageItem item = cachedItems.get(i);
                if(item != null) {
                    AppInfo2 appInfo = AppUtils.getAppInfo(context, item.packageName);

                    // When the package can't be resolved, the raw package name and the default
                    // icon are shown instead.
                    if (appInfo == null) {
                        row.setTextViewText(R.id.tvAppName, item.packageName);
                        row.setTextViewText(R.id.tvAppTime, AppUtils.formatDuration(context, item.usageTime));
                        row.setImageViewResource(R.id.image, R.drawable.ic_default_app_icon);
                    } else {
                        try {
                            row.setTextViewText(R.id.tvAppName, appInfo.appName);
                            row.setTextViewText(R.id.tvAppTime, AppUtils.formatDuration(context, item.usageTime));
                            row.setImageViewBitmap(R.id.image, AppUtils.drawableToBitmap(appInfo.icon));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    row.setTextViewText(R.id.tvAppName, "-");
                    row.setTextViewText(R.id.tvAppTime, "-");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // In this block only the dark-theme branch changes the row, by setting the app-name
            // text to white.
            if(AppUtils.isNightModeSupported()) {
                int bgColorDefault = context.getResources().getColor(R.color.night_dark_bg);
                if(AppUtils.isDarkTheme(context) == true) {
                    bgColorDefault = context.getResources().getColor(R.color.night_dark_bg);

                    row.setTextColor(R.id.tvAppName, context.getResources().getColor(R.color.white));
                } else {
                    bgColorDefault = context.getResources().getColor(R.color.white);
                }
            }

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host use its default loading view.
            return null;
        }

        // for our widget, we're returning only a single type of layout
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        // return the position as the id
        @Override
        public long getItemId(int i) {
            // The id is just the position, and hasStableIds reports false, so ids are not kept for
            // an app when the list changes order.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Nothing is reloaded here because ApptimeWidgetService calls refreshCache before it
         * notifies the grid of changed data.
         */
        @Override
        public void onDataSetChanged() {
        }

    }
}
