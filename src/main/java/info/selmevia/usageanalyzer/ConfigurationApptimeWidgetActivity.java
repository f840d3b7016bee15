/*
 * Configuration screen shown when an app-time widget is added. It sets a canceled result first,
 * loads settings, reads the widget id, and then checks usage access and premium status. Only when
 * every check passes does it enqueue an ApptimeWidgetService update and return RESULT_OK with the
 * widget id.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ConfigurationApptimeWidgetActivity extends Activity {
    /**
     * Holds the activity itself, for the AppSettings call in initSettings.
     */
    private Context context = this;
    /**
     * Starts at AppWidgetManager.INVALID_APPWIDGET_ID, so a launch with no extras counts as having
     * no id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private void validateAndSetup() {
        // Refreshes BGService.usageAccessGranted before it is read on the next lines.
        BGService.checkUsageAccess(ConfigurationApptimeWidgetActivity.this);
        boolean usageAccessGranted = AppUtils.isUsageAccessGranted(ConfigurationApptimeWidgetActivity.this);

        // When both access checks pass but AppUtils.hasPremium is false, neither inner branch
        // runs, and the method returns with the activity still open and the result still canceled.
        if(!AppUtils.hasPremium() || !BGService.usageAccessGranted || !usageAccessGranted) {
            if(BGService.usageAccessGranted){
                if(!usageAccessGranted) {
                    Toast.makeText(ConfigurationApptimeWidgetActivity.this, getString(R.string.enable_usage_statistics), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }

            if(!BGService.usageAccessGranted){
                Toast.makeText(ConfigurationApptimeWidgetActivity.this, getString(R.string.usage_access_not_enabled_or_not_supported), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            return;
        }

        // A user without the full app gets a rewarded ad if one is available, and the activity
        // stays open with a canceled result. Otherwise the user sees a toast and the activity
        // finishes.
        if(!AppSettings.buyFullAppDefault) {
            if(AppUtils.isRewardedAvailable(ConfigurationApptimeWidgetActivity.this)) {
                AppUtils.showRewardedAd(ConfigurationApptimeWidgetActivity.this);
                return;
            } else {
                Toast.makeText(ConfigurationApptimeWidgetActivity.this, getString(R.string.premium_feature), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        Intent intent = new Intent(ConfigurationApptimeWidgetActivity.this, ApptimeWidgetService.class);
        // The update job is queued before the result is set, so the new widget's views get built.
        ApptimeWidgetService.enqueue(ConfigurationApptimeWidgetActivity.this, intent);

        Intent resultValue = new Intent();
        // The widget host expects the widget id in the result intent along with RESULT_OK.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void readWidgetId() {
        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // Missing extras leave appWidgetId at its invalid starting value, which the check
            // below catches.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish only marks the activity to close; onCreate still goes on to call
            // validateAndSetup.
            finish();
            return;
        }
    }

    private void initSettings() {
        AppSettings.getInstance(context).loadSettings();
    }

    @Override
    public void finish() {
        AppUtils.logDebug(this, "usageAnalyzer", "*** ConfigApptimeWidgetActivity FINISH");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting a canceled result first means that backing out or finishing early tells the host
        // not to add the widget.
        setResult(RESULT_CANCELED);

        initSettings();

        readWidgetId();
        validateAndSetup();
    }
}
