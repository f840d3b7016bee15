/*
 * Redraws the pie chart home-screen widgets as queued work. requestUpdate wraps a bForce flag in
 * an Intent and enqueues it, and onHandleWork posts each item to the main looper, where a 500 ms
 * throttle decides whether processWork runs. processWork reloads settings, caches system services
 * and may start BGService, then builds the RemoteViews and pushes them to every PiechartWidget
 * instance.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentServiceHuawei;

public class PiechartWidgetService extends MyJobIntentServiceHuawei {

    /**
     * Static, so the AppWidgetManager obtained by the first readExtras is reused by later service
     * instances; updateWidget depends on readExtras having set it.
     */
    private static AppWidgetManager appWidgetManager ;
    /**
     * Milliseconds of the last processWork run; 0 means none yet, which always lets the first
     * request through the throttle.
     */
    private long lastUpdateTime = 0;
    private PowerManager powerManager;
    private Context context = this;
    private boolean forceUpdate = false;
    private boolean pendingUpdate = false;
    private boolean updateRequested = false;
    /**
     * JobIntentService.enqueueWork needs the same job ID on every call for a given service class,
     * so all requests share this one.
     */
    private static final int JOB_ID = 1101;

    /**
     * A null context is ignored silently; bForce true makes onHandleWork skip the 500 ms check.
     */
    public static void requestUpdate(Context context, boolean bForce) {
        if (context != null) {
            Intent intent = new Intent();
            intent.putExtra("bForce", bForce);

            enqueueUpdate(context, intent);
        }
    }

    static void enqueueUpdate(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, PiechartWidgetService.class, JOB_ID, intent);
    }

    @SuppressWarnings("ConstantConditions")
    private void readExtras(Intent intent) {

        // Any exception is printed and swallowed, so processWork still goes on to updateWidget
        // afterwards.
        try {
            context = this;

            AppSettings.getInstance(this).loadSettings();
            BGService.checkUsageAccess(context);

            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }
            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            forceUpdate = intent.getBooleanExtra("bForce", false);

            // Starts BGService only when its static appContext is null and AppUtils does not
            // report background services as restricted.
            if (!AppUtils.isBackgroundServiceRestricted() && BGService.appContext == null) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, BGService.class);
                this.startService(serviceIntent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one RemoteViews to all PiechartWidget instances at once through the provider
     * ComponentName; exceptions are printed and swallowed without telling the caller.
     */
    private void updateWidget(Context context) {
        try {
            //check if there are widgets of this type, no need to update if none
            Log.d("usageAnalyzer", "PiechartWidgetService: updateWidget");
            ComponentName widgetProvider = new ComponentName(context,PiechartWidget.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
            // With no widgets placed there is nothing to draw, so the chart build is skipped
            // entirely.
            if(widgetIds.length <= 0)
            {
                //No widgets of this type.
                return;
            }

            RemoteViews remoteViews = null;

            // The chart is built only when the cached BGService flag and a fresh AppUtils check
            // both grant usage access; the fresh result is written back to hasUsageData.
            if(BGService.usageAccessGranted)
            {

                Log.d("usageAnalyzer", "*** Update Widget A");
                if (AppUtils.isUsageAccessGranted(context)) {
                    BGService.hasUsageData = true;
                    remoteViews = BGService.buildPieChartViews(context, "", "");
                }
                else {
                    BGService.hasUsageData = false;
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.piechart_widget);
                }
            }
            else
            {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.piechart_widget);
                Log.d("usageAnalyzer", "*** Update Widget B");
            }

            if (remoteViews != null) {
                // Background colors change only where AppUtils reports night mode support;
                // otherwise the layout's own colors stay.
                if(AppUtils.isNightModeSupported())
                {
                    Resources resources = context.getResources();

                    int bgColor = resources.getColor(R.color.night_dark_bg);

                    if (AppUtils.isNightMode(context)) {
                        bgColor = resources.getColor(R.color.night_dark_bg);
                        remoteViews.setTextColor(R.id.tvLoading, resources.getColor(R.color.white));
                    }
                    else
                    {
                        bgColor = resources.getColor(R.color.white);
                    }
                    AppUtils.setBackgroundColor(remoteViews, R.id.mainFragmentHolder, bgColor);
                }

                if (remoteViews != null) {
                    remoteViews.setOnClickPendingIntent(R.id.mainFragmentHolder, PendingIntentFactory.getActivityPendingIntent(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                    appWidgetManager.updateAppWidget(widgetProvider, remoteViews);

                    // The refresh area broadcasts to PiechartWidget with bForce true; the views
                    // are pushed a second time so this extra click target is included.
                    Intent refreshIntent = new Intent(context, PiechartWidget.class);
                    refreshIntent.putExtra("bForce", true);
                    remoteViews.setOnClickPendingIntent(R.id.refreshLayout, PendingIntentFactory.getBroadcastPendingIntent(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    appWidgetManager.updateAppWidget(widgetProvider, remoteViews);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: readExtras sets context and appWidgetManager, which updateWidget then uses.
     */
    protected void processWork(final Intent intent) {
        readExtras(intent);
        updateWidget(context);
    }

    /**
     * Posts the work to the main looper instead of running it on the JobIntentService worker
     * thread, so this method returns right after posting and lastUpdateTime is read and written
     * only on the main thread.
     */
    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An unforced request that falls within 500 ms of the last run is dropped, not
                    // queued. The time is stamped after processWork finishes.
                    if (lastUpdateTime == 0 || intent.getBooleanExtra("bForce", false) || !AppUtils.isWithinInterval(lastUpdateTime, System.currentTimeMillis(), 500L)) { //Limit 500ms
                        processWork(intent);
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
