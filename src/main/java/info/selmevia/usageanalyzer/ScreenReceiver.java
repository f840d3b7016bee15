/*
 * Handles screen broadcasts after reloading settings. Screen on asks BGService to refresh every
 * widget without forcing, and screen off calls MainActivity.finishInstance; both then request
 * garbage collection. Other actions do nothing, and any exception is printed and swallowed.
 */
package info.selmevia.usageanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                AppSettings.getInstance(context).loadSettings();

                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    BGService.updateAllWidgets(context, false);
                    System.gc();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    MainActivity.finishInstance();
                    System.gc();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
