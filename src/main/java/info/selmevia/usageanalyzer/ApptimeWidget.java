/*
 * Widget provider for the app-time widget. Whenever it receives a broadcast and at least one such
 * widget exists, it enqueues an ApptimeWidgetService job and forwards the "bForce" extra.
 */
package info.selmevia.usageanalyzer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ApptimeWidget extends AppWidgetProvider {
    /**
     * Carries the "bForce" extra from onReceive into onUpdate, where it is put on the job intent.
     */
    private boolean forceRefresh = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        AppWidgetManager am = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, this.getClass());
        int[] appWidgetIds = am.getAppWidgetIds(widgetComponent);

        if(appWidgetIds.length > 0) {
            forceRefresh = intent.getBooleanExtra("bForce", false);
            // onUpdate is called here for any broadcast action, once at least one app-time widget
            // exists.
            onUpdate(context, am, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent intent = new Intent(context, ApptimeWidgetService.class);
        intent.putExtra("bForce", forceRefresh);
        // The widget views are built in the background job, not here.
        ApptimeWidgetService.enqueue(context, intent);
    }
}
