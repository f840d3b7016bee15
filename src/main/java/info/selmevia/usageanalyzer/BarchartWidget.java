/*
 * Widget provider for the bar-chart widget. Whenever it receives a broadcast and at least one such
 * widget exists, it asks BarchartWidgetService to refresh and forwards the "bForce" extra.
 */
package info.selmevia.usageanalyzer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BarchartWidget extends AppWidgetProvider {
    /**
     * Holds the "bForce" value read in onReceive for the onUpdate call that follows.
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

            onUpdate(context, am, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The widget views are built in the background job, not here.
        BarchartWidgetService.enqueueRefresh(context, forceRefresh);
    }
}
