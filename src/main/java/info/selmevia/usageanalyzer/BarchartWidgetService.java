/*
 * Job that redraws the bar-chart widget. onHandleWork posts the work to the main thread, where a
 * call too close to the previous update is dropped. Otherwise loadSettings refreshes settings and
 * usage access and creates the shared AppWidgetManager. updateWidgets then builds the views, using
 * BGService's chart when usage data is available and the plain layout otherwise, applies the theme
 * and click intents, and pushes the result to every instance.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.MyJobIntentServiceHuawei;

public class BarchartWidgetService extends MyJobIntentServiceHuawei {

    private PowerManager powerManager;
    /**
     * Zero means no update has run yet. As an instance field, the throttle only covers calls
     * handled by the same service instance.
     */
    private long lastUpdateTime = 0;
    private Context context = this;

    /**
     * Static and created lazily in loadSettings; updateWidgets uses it without a null check.
     */
    private static AppWidgetManager appWidgetManager;
    private boolean forceRefresh = false;
    /**
     * Differs from ApptimeWidgetService's 1001, so the two services get separate job ids.
     */
    private static final int JOB_ID = 1102;

    public static void enqueueRefresh(Context context, boolean refresh) {
        // A null context is ignored, and no job is queued.
        if(context == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("bForce", refresh);
        enqueue(context, intent);
    }

    static void enqueue(Context context, Intent work) {
        enqueueWork(context, BarchartWidgetService.class, JOB_ID, work);
    }

    private void loadSettings(Intent intent) {
        try {
            this.context = this;

            AppSettings.getInstance(this).loadSettings();
            BGService.checkUsageAccess(this.context);

            if(appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }

            if(powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            forceRefresh = intent.getBooleanExtra("bForce", false);

            // BGService is started only when background services are not restricted and
            // BGService.appContext is still null.
            if(!AppUtils.isBackgroundServiceRestricted() && BGService.appContext == null) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, BGService.class);

                startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWidgets(Context context) {
        ComponentName widgetComponent = new ComponentName(context, BarchartWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

        if (appWidgetIds.length > 0) {
            RemoteViews remoteViews = null;

            // The chart itself comes from BGService.buildBarChartViews; the null checks below
            // cover a null result from it.
            if (BGService.usageAccessGranted) {
                BGService.hasUsageData = AppUtils.isUsageAccessGranted(context);
                if (BGService.hasUsageData) {
                    remoteViews = BGService.buildBarChartViews(context);
                } else {
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.barchart_widget);
                }
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.barchart_widget);
            }

            if(remoteViews != null) {
                if (AppUtils.isNightModeSupported()) {
                    int bgColorDefault = context.getResources().getColor(R.color.night_dark_bg);
                    if (AppUtils.isDarkTheme(context)) {
                        bgColorDefault = context.getResources().getColor(R.color.night_dark_bg);
                        remoteViews.setTextColor(R.id.tvLoading, context.getResources().getColor(R.color.white));
                    } else {
                        bgColorDefault = context.getResources().getColor(R.color.white);
                    }

                    {
                        AppUtils.setBackgroundColor(remoteViews, R.id.mainFragmentHolder, bgColorDefault);
                    }
                }
            }

            if(remoteViews != null) {
                Intent i = new Intent(context, MainActivity.class);
                PendingIntent p = PendingIntentFactory.getActivityPendingIntent(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.mainFragmentHolder, p);

                // The first push sets only the open-app click handler.
                appWidgetManager.updateAppWidget(widgetComponent, remoteViews);

                Intent refreshIntent = new Intent(context, BarchartWidget.class);
                refreshIntent.putExtra("bForce", true);
                // This request code 0 belongs to a broadcast pending intent, a different kind from
                // the activity pending intent that also uses 0.
                PendingIntent refreshPendingIntent = PendingIntentFactory.getBroadcastPendingIntent(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.refreshLayout, refreshPendingIntent);

                // Pushed again so that the refresh click handler, added after the first push,
                // reaches the widget.
                appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
            }
        }
    }

    protected void runUpdate(Intent intent) {

        loadSettings(intent);

        updateWidgets(context);
    }

    // avoid too frequent refreshes
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // The update runs on the main thread, not on the job's worker thread. onHandleWork
            // returns as soon as the work is posted, so the job ends before the widget is redrawn.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(lastUpdateTime == 0) {
                        // first time, no check
                    } else {
                        // AppUtils.isWithinInterval, given 500, decides whether this call is too
                        // close to the last update; when it is, the update is skipped and
                        // lastUpdateTime stays the same.
                        if(AppUtils.isWithinInterval(lastUpdateTime, System.currentTimeMillis(), 500)) {
                            return;
                        }
                    }

                    runUpdate(intent);
                    // Recorded only after an update has actually run, so skipped calls don't push
                    // the throttle window forward.
                    lastUpdateTime = System.currentTimeMillis();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
