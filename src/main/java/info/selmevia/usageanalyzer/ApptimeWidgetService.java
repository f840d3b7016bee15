/*
 * Background job that rebuilds the app-time widget. Each job first runs updateSettings, which
 * reloads settings, refreshes the usage-access flags, creates the shared AppWidgetManager and may
 * start BGService. It then runs updateWidget, which builds the widget views and pushes them to
 * every instance. Finally it refreshes ApptimeRemoteViewService's shared list and notifies the
 * grid so its factories read the new rows. updateWidget depends on updateSettings having run
 * first, because the static appWidgetManager is created there.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentServiceHuawei;

public class ApptimeWidgetService extends MyJobIntentServiceHuawei {
    private Context context = this;
    /**
     * Static and created lazily in updateSettings; updateWidget uses it without a null check.
     */
    private static AppWidgetManager appWidgetManager;
    private boolean forceRefresh = false;

    private PowerManager powerManager;
    /**
     * enqueueWork needs one fixed job id per service class; 1001 differs from
     * BarchartWidgetService's 1102.
     */
    private static final int JOB_ID = 1001;

    static void enqueue(Context context, Intent work) {
        enqueueWork(context, ApptimeWidgetService.class, JOB_ID, work);
    }

    @NonNull
    private String getRangeLabel() {
        String s = "";
        if(AppSettings.mainUsageQueryRangeDefault == AppTimeFragment.RANGE_YEAR) {
            s = getString(R.string.range_year);
        } else if(AppSettings.mainUsageQueryRangeDefault == AppTimeFragment.RANGE_MONTH) {
            s = getString(R.string.range_month);
        } else if(AppSettings.mainUsageQueryRangeDefault == AppTimeFragment.RANGE_WEEK) {
            s = getString(R.string.range_week);
        } else if(AppSettings.mainUsageQueryRangeDefault == AppTimeFragment.RANGE_DAY) {
            s = getString(R.string.range_day);
        }

        return s;
    }

    private void updateSettings(Intent intent) {
        context = this;

        try {
            // The flag is set from usage access here; ApptimeRemoteViewService.refreshCache reads
            // it and empties the grid's list while it is false.
            BGService.mainActivityShown = AppUtils.isUsageAccessGranted(this);

            // Settings are loaded before anything below reads the AppSettings statics.
            AppSettings.getInstance(context).loadSettings();
            if(ApptimeWidgetService.appWidgetManager == null) {
                ApptimeWidgetService.appWidgetManager = AppWidgetManager.getInstance(this);
            }

            if(powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            // Refreshes BGService.usageAccessGranted, which updateWidget reads to choose its
            // branch.
            BGService.checkUsageAccess(context);

            forceRefresh = intent.getBooleanExtra("bForce", false);

            // Starts BGService when background services are not restricted and BGService has not
            // set its appContext.
            if(!AppUtils.isBackgroundServiceRestricted() && BGService.appContext == null) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, BGService.class);

                startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signals every app-time widget that the grid data changed, which makes each factory run
     * onDataSetChanged and then fetch its rows again.
     */
    public static void notifyDataChanged(Context context) {
        if(context != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ApptimeWidget.class));
            //Now update all widgets
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.gridviewWidget);
        }
    }

    private void updateWidget(Context context) {
        ComponentName widgetComponent = new ComponentName(context, ApptimeWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

        // With no app-time widget placed, nothing is built and the cache is not refreshed.
        if (appWidgetIds.length > 0) {
            RemoteViews remoteViews = null;

            if (BGService.usageAccessGranted) {
                // Updates BGService.hasUsageData as a side effect; every branch here inflates the
                // same layout.
                BGService.hasUsageData = AppUtils.isUsageAccessGranted(context);
                if (BGService.hasUsageData) {
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.apptime_widget);
                } else {
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.apptime_widget);
                }
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.apptime_widget);
            }

            // setup adapter

            // Here we setup the intent which points to the ApptimeRemoteViewService which will
            // provide the views for this collection.
            Intent intent = new Intent(context, ApptimeRemoteViewService.class);
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // tvLoading is shown in place of the grid while the grid has no items.
            remoteViews.setEmptyView(R.id.gridviewWidget, R.id.tvLoading);
            remoteViews.setRemoteAdapter(R.id.gridviewWidget, intent);
            // End of setup adapter

            {
                remoteViews.setTextViewText(R.id.topBar, getRangeLabel());
            }

            if(AppUtils.isNightModeSupported()) {
                // When night mode is supported, the background colour is set on
                // mainFragmentHolder, and the dark theme also turns the loading text white.
                int bgColorDefault = context.getResources().getColor(R.color.night_dark_bg);
                if(AppUtils.isDarkTheme(context)) {
                    bgColorDefault = context.getResources().getColor(R.color.night_dark_bg);
                    remoteViews.setTextColor(R.id.tvLoading, context.getResources().getColor(R.color.white));
                } else {
                    bgColorDefault = context.getResources().getColor(R.color.white);
                }

                {
                    AppUtils.setBackgroundColor(remoteViews, R.id.mainFragmentHolder, bgColorDefault);
                }
            }

            // When user clicks on item, it will send the intent to the activity.
            Intent i = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT, so the pending intent is reused, with its
            // extras replaced, on each update.
            PendingIntent p = PendingIntentFactory.getActivityPendingIntent(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.mainFragmentHolder, p);
            // The template that the grid rows' fill-in intents in ApptimeRemoteViewService are
            // merged into.
            remoteViews.setPendingIntentTemplate(R.id.gridviewWidget, p);

            Intent refreshIntent = new Intent(context, ApptimeWidget.class);
            // The refresh button sends a broadcast to ApptimeWidget with "bForce" set to true. It
            // uses request code 1, apart from the activity intent's 0.
            refreshIntent.putExtra("bForce", true);

            PendingIntent refreshPendingIntent=PendingIntentFactory.getBroadcastPendingIntent(context, 1, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.refreshLayout, refreshPendingIntent);

            remoteViews.setOnClickFillInIntent(R.id.tvAppName, i);

            // Updating through the component name applies the same views to every instance of the
            // widget.
            appWidgetManager.updateAppWidget(widgetComponent, remoteViews);

            // The cache is refreshed before notifyDataChanged, so the factories read the new list
            // when they reload.
            ApptimeRemoteViewService.refreshCache(this.context);
            notifyDataChanged(this.context);
        }
    }

    /**
     * Any exception from either step is printed and dropped, so a failed update ends the job
     * quietly.
     */
    protected void processWork(Intent intent) {
        try {
            updateSettings(intent);

            updateWidget(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        processWork(intent);
    }
}
