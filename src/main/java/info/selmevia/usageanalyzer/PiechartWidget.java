/*
 * Widget provider that forwards each broadcast it receives to PiechartWidgetService as an update
 * request. It does so only while at least one of its widgets is placed, and the request carries
 * the broadcast's "bForce" flag.
 */
package info.selmevia.usageanalyzer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PiechartWidget extends AppWidgetProvider {
    /**
     * Set from each broadcast before onUpdate runs, so onUpdate keeps the previous value when it
     * is reached another way.
     */
    private boolean forceUpdate = false;

    @Override
    public void onReceive(Context c, Intent intent) {
        super.onReceive(c, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(c, getClass()));

        if (appWidgetIds.length > 0) {

            forceUpdate = intent.getBooleanExtra("bForce", false);

            onUpdate(c,appWidgetManager,appWidgetIds);
        }
    }

    @Override
    public void onUpdate(
        Context c,
        AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(c, appWidgetManager, appWidgetIds);

        PiechartWidgetService.requestUpdate(c, forceUpdate);
    }
}
