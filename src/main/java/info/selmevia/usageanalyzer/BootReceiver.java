/*
 * Reloads settings on each broadcast it receives. Only when auto-start is enabled does it clear
 * the exit flag, update all widgets for full-app buyers and schedule BGService's update job. Any
 * exception is logged and dropped.
 */
package info.selmevia.usageanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;

    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppSettings.getInstance(context).loadSettings();

            // With auto-start off, settings are reloaded but nothing else happens.
            if(AppSettings.autoStartDefault == false) {
                return;
            }

            {
                AppSettings.getInstance(context).setExit(false);

                if(AppSettings.buyFullAppDefault) {
                    // Only buyers of the full app get the widget update; the update job is
                    // scheduled either way.
                    BGService.updateAllWidgets(context, false);
                }

                BGService.scheduleUpdateJob(context);
            }
        } catch (Exception e) {
            Log.d("usageAnalyzer", "*** BOOT Complete exception");
        }
    }
}
